/*
 * Drives the agent session HTTP API end to end on a random port. Each test creates a session, then
 * either calls JSON endpoints that wrap results in a success/data envelope, unwrapped and checked
 * by ok, or opens an SSE request through the Sse helper and waits for typed events. A static
 * connection id is created once by the @BeforeEach method, which also seeds an orders table with
 * three rows. The AI config is posted again before every test, so tests that delete or change it
 * do not leak into later ones. SQL is run directly through QueryService to count rows before and
 * after runs, which lets tests check whether a write reached the table.
 */
package com.mivelor.server.agent;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;

import com.aliyun.odps.Odps;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.StandIns;
import com.mivelor.server.TestDataDir;
import com.mivelor.server.agent.memory.MemoryManager;
import com.mivelor.server.dto.ConnectionRequest;
import com.mivelor.server.entity.AIConfig;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;
import com.mivelor.server.service.AIConfigService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;
import com.mivelor.server.workspace.WorkspaceService;

/**
 * The interactive agent through /api/v1/agent/sessions, with the MaxCompute and LLM stand-ins:
 * session lifecycle, runs followed over SSE, chat, draft plans, selected domains, plan edit and
 * resume, confirmations, clarification, interrupt/inject/resume, /memory commands and the
 * session-index feed.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@SuppressWarnings("unchecked")
class AgentSessionApiTest extends TestDataDir {

    /**
     * One mapper serves both the request bodies written by post and the data lines parsed inside
     * Sse.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Shared client for streamed requests: postForObject returns only once a response is complete,
     * so SSE events are read through this asynchronous client instead.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Static so it survives across test instances, because JUnit makes a new instance per test
     * method; once set, standIns skips creating the connection and the orders table.
     */
    private static String connectionId;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    ConnectionService connections;

    @Autowired
    QueryService queries;

    @Autowired
    MemoryManager memory;

    @Autowired
    AIConfigService aiConfig;

    @LocalServerPort
    int port;

    @BeforeEach
    void standIns() throws Exception {
        // Posted before every test, not just the first, because one test deletes all AI configs
        // and then calls this method again in its finally block to get one back.
        rest.postForObject("/api/v1/ai-config", Map.of("apiUrl", StandIns.llm().apiUrl(), "apiKey", "sk-stand-in", "model", "stub"), Map.class);
        // Only the first test takes this branch. Later tests reuse the connection and whatever
        // rows earlier tests inserted, so row counts are compared with a before value rather than
        // assumed to be three.
        if (connectionId == null) {
            ConnectionRequest req = new ConnectionRequest();
            req.setName("agent-sessions");
            req.setEndpoint(StandIns.maxCompute().endpoint());
            req.setProject("agent_test");
            req.setAccessKeyId("stand-in-key-id");
            req.setAccessKeySecret("stand-in-key-secret");
            connectionId = connections.createConnection(req).getId();
            // The table must exist before the insert, and both run through sql, which waits for
            // each statement to terminate.
            sql("CREATE TABLE orders (id BIGINT, region STRING, amount DOUBLE);");
            sql("INSERT INTO orders VALUES (1, 'east', 10.5), (2, 'west', 20.0), (3, 'east', 7.25);");
        }
    }

    @Test
    void sessionIsCreatedListedReadAndDeleted() {
        // The create response echoes the project back as projectName, and a new session starts
        // with status active.
        Map<String, Object> created = ok(rest.postForObject("/api/v1/agent/sessions",
                Map.of("connectionId", connectionId, "project", "agent_test", "title", "订单分析"), Map.class));
        String id = (String) created.get("id");
        assertThat(created).containsEntry("connectionId", connectionId).containsEntry("projectName", "agent_test")
                .containsEntry("title", "订单分析").containsEntry("status", "active");

        // The list call's data is cast straight to a list without going through ok; ids are
        // compared so other tests' sessions in the list do not matter.
        List<Map<String, Object>> listed = (List<Map<String, Object>>) rest.getForObject("/api/v1/agent/sessions", Map.class).get("data");
        assertThat(listed).extracting(s -> s.get("id")).contains(id);
        assertThat(ok(rest.getForObject("/api/v1/agent/sessions/" + id, Map.class)))
                .containsEntry("detailStatus", "full").containsKeys("messages", "planVersions", "executionView");

        // After delete, reading the session answers with success false in the envelope, and the
        // list no longer holds its id.
        rest.delete("/api/v1/agent/sessions/" + id);
        assertThat(rest.getForObject("/api/v1/agent/sessions/" + id, Map.class)).containsEntry("success", false);
        assertThat((List<Map<String, Object>>) rest.getForObject("/api/v1/agent/sessions", Map.class).get("data"))
                .extracting(s -> s.get("id")).doesNotContain(id);
    }

    @Test
    void queryResultSummariesOfAStoredSessionSurviveRepeatedLoads(@Autowired WorkspaceService workspace) throws Exception {
        Map<String, Object> summary = Map.of("resultRef", "r1", "sql", "SELECT region FROM orders;", "rowCount", 1,
                "columns", List.of(Map.of("name", "region", "type", "STRING")), "rows", List.of(Map.of("region", "east")));
        // Writes a session state with one query result summary directly into the workspace,
        // bypassing the API.
        workspace.saveSessionState("stored-session", Map.of("id", "stored-session", "title", "stored", "queryResults", List.of(summary)));
        // The two list calls are the repeated loads; afterwards the stored queryResults must still
        // equal exactly what was saved.
        for (int load = 0; load < 2; load++) {
            rest.getForObject("/api/v1/agent/sessions", Map.class);
        }
        assertThat(workspace.loadSessionState("stored-session").get("queryResults")).isEqualTo(List.of(summary));
    }

    @Test
    void analyticalQuestionRunsToItsFinalAnswerWhileTheIndexFeedShowsTheStatus() throws Exception {
        // connected() blocks until the response headers arrive, so the index subscription exists
        // before the session is created and its first status event is not missed.
        Sse index = get("/api/v1/agent/sessions/events").connected();
        String id = newSession();
        String question = "统计 orders 表每个 region 的订单金额合计";
        Sse run = post("/api/v1/agent/sessions/" + id + "/messages", Map.of("message", question));

        // Planned, then the baseline query and the grouped query; the finish carries the [结论C1] conclusion
        // the reasoning check asks for, so the completion guard lets it through at once.
        assertThat(run.await("observation", d -> "executeQuery".equals(d.get("tool")))).containsEntry("success", true);
        // The same predicate is awaited twice: the first await consumes the baseline query's
        // observation, the second the grouped query's.
        assertThat(run.await("observation", d -> "executeQuery".equals(d.get("tool")))).containsEntry("success", true);
        // Waits for the step whose data has finalized true; its summary must list the result
        // columns and carry the conclusion marker.
        assertThat((String) run.await("step_complete", d -> Boolean.TRUE.equals(d.get("finalized"))).get("summary"))
                .contains("列: region, total_amount", "[结论C1]");
        assertThat(run.await("complete")).containsEntry("success", true);
        // types() records every event consumed so far, so this only covers events up to complete.
        assertThat(run.types()).contains("plan").doesNotContain("completion_guard_blocked");

        Map<String, Object> session = ok(rest.getForObject("/api/v1/agent/sessions/" + id, Map.class));
        assertThat(session).containsEntry("status", "completed").containsEntry("goal", question);
        // One run produces exactly one user message and one assistant message in the stored
        // session.
        assertThat((List<Map<String, Object>>) session.get("messages")).extracting(m -> m.get("role")).containsExactly("user", "assistant");
        assertThat((Map<String, Object>) session.get("executionView")).containsEntry("success", true).containsKey("finalSummary");

        // The index feed carries events for all sessions; only events for this session with a
        // session payload count, and repeated statuses are collapsed, so active, running, running,
        // completed is recorded as active, running, completed.
        List<String> statuses = new ArrayList<>();
        // Loops until completed is seen; next fails the test after 60 seconds without an event.
        while (!statuses.contains("completed")) {
            Map<String, Object> event = index.next();
            if (id.equals(event.get("sessionId")) && event.get("session") != null) {
                String status = (String) ((Map<String, Object>) event.get("session")).get("status");
                if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status)) {
                    statuses.add(status);
                }
            }
        }
        // Ends the index request so the server drops this subscription.
        index.close();
        assertThat(statuses).containsExactly("active", "running", "completed");
    }

    @Test
    void savedContextLengthIsTheWindowTheRunCompressesItsContextTo() throws Exception {
        // Sets the saved context length to 1, far below any real prompt, so the run has to
        // compress its context and emit context_compressed naming a layer.
        rest.postForObject("/api/v1/ai-config/advanced", Map.of("contextLength", 1), Map.class);
        try {
            Sse run = post("/api/v1/agent/sessions/" + newSession() + "/messages", Map.of("message", "统计 orders 表每个 region 的订单金额合计"));
            assertThat(run.await("context_compressed")).containsKey("layer");
            // Waits for completion so the run finishes before the setting is reset in the finally
            // block.
            run.await("complete");
        } finally {
            // Runs even when an assertion fails, so later tests are not left with a context length
            // of 1.
            rest.postForObject("/api/v1/ai-config/advanced", Map.of(), Map.class);
        }
    }

    @Test
    void chatAnswersWithoutARun() throws Exception {
        String id = newSession();
        // Chat must yield an assistant message and a successful complete with no step_start or
        // plan events, and the session stores exactly the question and the reply.
        Sse chat = post("/api/v1/agent/sessions/" + id + "/chat", Map.of("message", "MaxCompute 的分区表有什么用？"));
        String reply = (String) chat.await("assistant_message").get("content");
        assertThat(chat.await("complete")).containsEntry("success", true);
        assertThat(chat.types()).doesNotContain("step_start", "plan");
        assertThat(messages(id)).containsExactly("MaxCompute 的分区表有什么用？", reply);
    }

    @Test
    void draftPlanIsPreparedRevisedRejectedReplannedAndApproved() {
        String id = newSession();
        // Drafting leaves the session awaiting approval; the first plan id is kept to prove later
        // that replan produced a different plan.
        Map<String, Object> drafted = call(id, "/plan/draft", Map.of("goal", "分析 orders 表各 region 的订单金额分布，并给出结论"));
        assertThat(drafted).containsEntry("runState", "awaiting_plan_approval").containsEntry("planApprovalStatus", "awaiting_approval");
        Object firstPlanId = ((Map<String, Object>) drafted.get("draftPlan")).get("id");
        // A revision request is stored as a user message prefixed with [plan_revision], and it is
        // the only message in the session.
        assertThat(call(id, "/plan/revise", Map.of("revisionRequest", "只看 east"))).containsEntry("planApprovalStatus", "revising");
        assertThat(messages(id)).containsExactly("[plan_revision] 只看 east");

        // Rejection carries a reason and feedback points; replan with an empty body then yields a
        // new draft awaiting approval.
        Map<String, Object> rejected = call(id, "/plan/reject", Map.of("reason", "按金额排序", "feedbackPoints", List.of("amount 降序")));
        assertThat(rejected).containsEntry("planApprovalStatus", "rejected");
        Map<String, Object> replanned = call(id, "/plan/replan", Map.of());
        assertThat(replanned).containsEntry("planApprovalStatus", "awaiting_approval");
        assertThat(((Map<String, Object>) replanned.get("draftPlan")).get("id")).isNotEqualTo(firstPlanId);

        // Approval switches mode to act, and the approved plan is the replanned draft, not the
        // first one.
        Map<String, Object> approved = call(id, "/plan/approve", Map.of());
        assertThat(approved).containsEntry("planApprovalStatus", "approved").containsEntry("mode", "act");
        assertThat(((Map<String, Object>) approved.get("approvedPlan")).get("id")).isEqualTo(((Map<String, Object>) replanned.get("draftPlan")).get("id"));
    }

    @Test
    void approvedKnowledgeFirstPlanSearchesTheSnippetsAndRunsTheHit() throws Exception {
        // Saves a SQL file under agent/ in storage so the knowledge search has a snippet to find;
        // its first comment line repeats the wording used in the goal.
        rest.postForObject("/api/v1/storage/files/save", Map.of("path", "agent/orders_region_rank.sql",
                "content", "-- orders 区域营收榜\nSELECT region, SUM(amount) AS total_amount FROM orders GROUP BY region;\n"), Map.class);
        try {
            String id = newSession();
            // The run must search the knowledge base and then execute the snippet it found, both
            // observations succeeding.
            Sse run = runApprovedPlan(id, "从 SQL 知识库查找 orders 区域营收榜的 SQL 片段并执行");

            // The plan's search step carries no arguments: the model's call supplies the query.
            assertThat(run.await("observation", d -> "searchSqlKnowledge".equals(d.get("tool")))).containsEntry("success", true);
            assertThat(run.await("observation", d -> "executeSqlSnippet".equals(d.get("tool")))).containsEntry("success", true);
            assertThat(run.await("complete")).containsEntry("success", true);
        } finally {
            // The snippet index is shared with the other test classes.
            rest.delete("/api/v1/storage/files?path=agent/orders_region_rank.sql");
        }
    }

    @Test
    void clarificationAnswerGoesIntoTheGoal() {
        String id = newSession();
        // This goal makes drafting stop in clarifying with an executionNeed question instead of
        // producing a plan.
        Map<String, Object> asked = call(id, "/plan/draft", Map.of("goal", "生成sql方案并统计订单数"));
        assertThat(asked).containsEntry("runState", "clarifying");
        assertThat((Map<String, Object>) asked.get("pendingClarification")).containsEntry("clarificationType", "executionNeed");

        // Answering clears pendingClarification, moves to ready_to_plan and appends the answer to
        // the goal after a label.
        Map<String, Object> answered = call(id, "/clarification", Map.of("answer", "执行查询并返回分析结果"));
        assertThat(answered).containsEntry("runState", "ready_to_plan").containsEntry("pendingClarification", null);
        assertThat((String) answered.get("goal")).endsWith("执行方式：执行查询并返回分析结果");
        // A draft request with no goal in its body works from the stored, enlarged goal and now
        // reaches approval.
        assertThat(call(id, "/plan/draft", Map.of())).containsEntry("runState", "awaiting_plan_approval");
    }

    @Test
    void approvedStatementRunsAndAnInjectedMessageReachesTheLoop() throws Exception {
        // Row count before the run; the write must not land until its confirmation is approved.
        long before = orderCount();
        String id = newSession();
        // A goal naming an INSERT makes the run ask for confirmation before executing it.
        Sse run = runApprovedPlan(id, "执行 SQL: INSERT INTO orders VALUES (4, 'north', 3.5)");
        String confirmationId = (String) run.await("tool_confirmation_required").get("confirmationId");
        // While waiting, the session reports the awaiting state and lists exactly this
        // confirmation id, and the table is still unchanged.
        assertThat(ok(rest.getForObject("/api/v1/agent/sessions/" + id, Map.class)))
                .containsEntry("runState", "awaiting_tool_confirmation").containsEntry("pendingConfirmationIds", List.of(confirmationId));
        assertThat(orderCount()).isEqualTo(before);

        // The message is injected while the run waits. Because await discards events it skips, the
        // observation must come before user_feedback, or the second await would fail.
        rest.postForObject("/api/v1/agent/sessions/" + id + "/inject", Map.of("message", "写完后汇报一下"), Map.class);
        assertThat(call(id, "/confirmations/" + confirmationId + "/approve", Map.of())).containsEntry("status", "approved");
        assertThat(run.await("observation")).containsEntry("tool", "executeQuery").containsEntry("success", true);
        assertThat(run.await("user_feedback")).containsEntry("message", "写完后汇报一下");
        assertThat(run.await("complete")).containsEntry("success", true);
        // Exactly one row was added by the approved INSERT.
        assertThat(orderCount()).isEqualTo(before + 1);
    }

    @Test
    void rejectedStatementDoesNotRun() throws Exception {
        long before = orderCount();
        String id = newSession();
        Sse run = runApprovedPlan(id, "执行 SQL: INSERT INTO orders VALUES (5, 'south', 1.5)");
        // Every request to run it is rejected, until the run gives up.
        while (true) {
            // Events are read one by one rather than with await because the number of confirmation
            // requests is not fixed; each is rejected until complete arrives, which must report
            // failure.
            Map<String, Object> event = run.next();
            if ("tool_confirmation_required".equals(event.get("type"))) {
                call(id, "/confirmations/" + ((Map<String, Object>) event.get("data")).get("confirmationId") + "/reject", Map.of("reason", "不要写入"));
            } else if ("complete".equals(event.get("type"))) {
                assertThat((Map<String, Object>) event.get("data")).containsEntry("success", false);
                break;
            }
        }
        // No query_status event and an unchanged count show the INSERT was never submitted.
        assertThat(run.types()).doesNotContain("query_status");
        assertThat(orderCount()).isEqualTo(before);
    }

    @Test
    void interruptedRunResumesFromItsCheckpoint() throws Exception {
        String id = newSession();
        Sse run = runApprovedPlan(id, "执行 SQL: INSERT INTO orders VALUES (6, 'west', 2.5)");
        String confirmationId = (String) run.await("tool_confirmation_required").get("confirmationId");
        // The interrupt goes in while the run waits on confirmation; rejecting the confirmation
        // afterwards lets the run end, and complete must report failure with canResume true and a
        // checkpointId.
        rest.postForObject("/api/v1/agent/sessions/" + id + "/interrupt", null, Map.class);
        call(id, "/confirmations/" + confirmationId + "/reject", Map.of("reason", "先停下"));
        Map<String, Object> stopped = run.await("complete");
        assertThat(stopped).containsEntry("success", false).containsEntry("canResume", true);
        assertThat(run.types()).doesNotContain("query_status");
        // Waits until the server ends the stream, so the session is read only after the run has
        // stopped.
        run.ended();
        assertThat(ok(rest.getForObject("/api/v1/agent/sessions/" + id, Map.class)))
                .containsEntry("status", "interrupted").containsEntry("checkpoint", stopped.get("checkpointId"));

        List<Map<String, Object>> checkpoints = (List<Map<String, Object>>) rest.getForObject(
                "/api/v1/agent/sessions/" + id + "/checkpoints", Map.class).get("data");
        // The checkpoint from the complete event must appear in the session's checkpoint list.
        assertThat(checkpoints).extracting(c -> c.get("id")).contains(stopped.get("checkpointId"));

        // Resuming opens a new stream that first reports the checkpoint; the INSERT asks for
        // confirmation again, and this time approval lets the run complete.
        Sse resumed = post("/api/v1/agent/sessions/" + id + "/checkpoints/" + stopped.get("checkpointId") + "/resume", Map.of());
        assertThat(resumed.await("resumed")).containsEntry("checkpointId", stopped.get("checkpointId"));
        call(id, "/confirmations/" + resumed.await("tool_confirmation_required").get("confirmationId") + "/approve", Map.of());
        assertThat(resumed.await("complete")).containsEntry("success", true);
        assertThat(ok(rest.getForObject("/api/v1/agent/sessions/" + id, Map.class))).containsEntry("status", "completed");
    }

    @Test
    void selectedDomainsGivenAtCreationRouteTheRunToTheDomainsPlaybook() throws Exception {
        // The built-in information_schema domain is compiled in the background at start-up.
        Path runtimeIndex = DATA_DIR.resolve("workspace").resolve(WorkspaceKnowledgePaths.semanticRuntimeIndexPath());
        // Polls up to 300 times at 100 ms, about 30 seconds; if the index never appears the loop
        // ends and the test carries on regardless.
        for (int i = 0; i < 300 && !Files.exists(runtimeIndex); i++) {
            Thread.sleep(100);
        }
        // The domain is chosen when the session is created, not with the message.
        String id = (String) ok(rest.postForObject("/api/v1/agent/sessions", Map.of("connectionId", connectionId,
                "project", "agent_test", "selectedDomains", List.of("information_schema")), Map.class)).get("id");
        Sse run = post("/api/v1/agent/sessions/" + id + "/messages", Map.of("message", "当前项目存储占用最大的 20 张表是哪些？"));
        // The stand-in has no SYSTEM_CATALOG: the run is stopped where it would wait for the user.
        run.await("consecutive_failures");
        // Interrupts, then waits for complete so the run has ended before its analysis is read.
        rest.postForObject("/api/v1/agent/sessions/" + id + "/interrupt", null, Map.class);
        run.await("complete");
        // The session's insight analysis must name the information_schema domain, showing the run
        // was routed to it.
        Map<String, Object> analysis = rest.getForObject("/api/v1/insight/sessions/{id}/analysis", Map.class, id);
        assertThat(analysis).containsEntry("domain", "information_schema").containsEntry("sessionId", id);
    }

    @Test
    void pausedPlanIsEditedAndResumedAndAnAnswerInjectedIntoTheFinishWaitIsActedOn() throws Exception {
        String id = newSession();
        Sse run = post("/api/v1/agent/sessions/" + id + "/messages", Map.of("message", "统计 orders 表每个 region 的订单金额合计"));
        // Pause is requested once a step has started; the plan_paused_for_edit event carries the
        // plan whose executeQuery step ids are collected for skipping.
        run.await("step_start");
        rest.postForObject("/api/v1/agent/sessions/" + id + "/plan/pause", null, Map.class);
        List<Map<String, Object>> steps = (List<Map<String, Object>>) ((Map<String, Object>) run.await("plan_paused_for_edit").get("plan")).get("steps");
        List<Object> queries = steps.stream().filter(s -> "executeQuery".equals(s.get("tool"))).map(s -> s.get("id")).toList();
        assertThat(queries).isNotEmpty();

        // Without its queries the plan cannot meet the contract, so finish is blocked until the user answers.
        Map<String, Object> edited = call(id, "/plan/edit", Map.of("skipStepIds", queries));
        // Each skipped step must report status skipped in the edited plan.
        assertThat((List<Map<String, Object>>) ((Map<String, Object>) edited.get("plan")).get("steps"))
                .filteredOn(s -> queries.contains(s.get("id"))).extracting(s -> s.get("status")).containsOnly("skipped");
        Sse resumed = post("/api/v1/agent/sessions/" + id + "/plan/resume", Map.of());
        // Waits for the third blocked finish attempt, then injects an answer; the run must act on
        // it with a new executeQuery and complete successfully.
        resumed.await("completion_guard_blocked", d -> Integer.valueOf(3).equals(d.get("attempts")));
        rest.postForObject("/api/v1/agent/sessions/" + id + "/inject", Map.of("message", "先按 region 汇总 amount 再结束"), Map.class);
        assertThat(resumed.await("observation", d -> "executeQuery".equals(d.get("tool")))).containsEntry("success", true);
        assertThat(resumed.await("complete")).containsEntry("success", true);
    }

    @Test
    void chatWithoutAnAiConfigAndAnUnknownCheckpointSayWhatWentWrongOnTheStream() throws Exception {
        String id = newSession();
        // An unknown checkpoint is reported as an error event on the stream, with the id in its
        // text.
        assertThat(post("/api/v1/agent/sessions/" + id + "/checkpoints/no-such-checkpoint/resume", Map.of()).await("error"))
                .containsEntry("error", "Checkpoint not found: no-such-checkpoint");
        try {
            // Deletes every AI config through the API so chat has none to use.
            for (AIConfig c : aiConfig.getAllConfigs()) {
                rest.delete("/api/v1/ai-config/" + c.getId());
            }
            assertThat(post("/api/v1/agent/sessions/" + id + "/chat", Map.of("message", "你好")).await("error"))
                    .containsEntry("error", "请先在设置中配置 AI API。");
        } finally {
            // Re-creates the AI config; connectionId is already set, so table setup is skipped.
            standIns();
        }
    }

    @Test
    void memoryCommandsListShowAndConsolidate() throws Exception {
        String id = newSession();
        // The chat names agent_test.orders, and flushInboxWrites is called before the commands so
        // the table topic can be listed and shown.
        post("/api/v1/agent/sessions/" + id + "/chat", Map.of("message", "agent_test.orders 里有哪些字段？")).await("complete");
        memory.flushInboxWrites();

        assertThat(memoryCommand(id, "/memory consolidate")).startsWith("✅ 记忆合并已触发");
        assertThat(memoryCommand(id, "/memory list")).contains("`table:agent_test.orders`");
        assertThat(memoryCommand(id, "/memory show table:agent_test.orders")).contains("**TopicId**: `table:agent_test.orders`", "table_discovered");
        // The command text itself is kept as a session message.
        assertThat(messages(id)).contains("/memory list");
    }

    // ---------------------------------------------------------------- helpers

    private String newSession() {
        // Creates a session on the shared connection and returns its id; a failing envelope fails
        // the test.
        return (String) ok(rest.postForObject("/api/v1/agent/sessions",
                Map.of("connectionId", connectionId, "project", "agent_test"), Map.class)).get("id");
    }

    /** Drafts a plan for the goal, approves it and starts the run. */
    private Sse runApprovedPlan(String id, String goal) throws Exception {
        // The draft and approve results are not inspected here, but a failing envelope still fails
        // the test through call.
        call(id, "/plan/draft", Map.of("goal", goal));
        call(id, "/plan/approve", Map.of());
        return post("/api/v1/agent/sessions/" + id + "/messages", Map.of("message", goal));
    }

    private String memoryCommand(String id, String command) throws Exception {
        // Memory commands go through the messages endpoint; the reply is the content of the first
        // assistant_message event.
        return (String) post("/api/v1/agent/sessions/" + id + "/messages", Map.of("message", command)).await("assistant_message").get("content");
    }

    private Map<String, Object> call(String id, String path, Map<String, Object> body) {
        // Posts to a sub-path of the session and returns data, failing the test unless success is
        // true.
        return ok(rest.postForObject("/api/v1/agent/sessions/" + id + path, body, Map.class));
    }

    private List<Object> messages(String id) {
        // Returns message contents in stored order, so tests can compare the conversation with
        // containsExactly.
        return ((List<Map<String, Object>>) ok(rest.getForObject("/api/v1/agent/sessions/" + id, Map.class)).get("messages"))
                .stream().map(m -> m.get("content")).toList();
    }

    /**
     * Checks the success flag of the API envelope and returns its data map; a null response also
     * fails the check.
     */
    private static Map<String, Object> ok(Map<String, Object> response) {
        assertThat(response).containsEntry("success", true);
        return (Map<String, Object>) response.get("data");
    }

    private long orderCount() throws Exception {
        // COUNT(*) may come back as any Number type, so it is read through longValue.
        return ((Number) sql("SELECT COUNT(*) AS n FROM orders;").get(0).get("n")).longValue();
    }

    private List<Map<String, Object>> sql(String sql) throws Exception {
        // Submits the statement, then polls its instance status every 100 ms until it reads
        // TERMINATED in any case; the rows are maps keyed by column name.
        Odps odps = connections.getClient(connectionId);
        String instanceId = queries.submitSQL(odps, sql, "agent_test");
        while (!"TERMINATED".equalsIgnoreCase(queries.getInstanceStatus(odps, instanceId).getStatus())) {
            Thread.sleep(100);
        }
        return queries.getQueryResult(odps, instanceId).getRows();
    }

    private Sse get(String path) {
        // Used only for the session-index feed.
        return new Sse(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET().build());
    }

    private Sse post(String path, Map<String, Object> body) throws Exception {
        // The body is sent as JSON, so the server reads it the same way as TestRestTemplate's map
        // bodies.
        return new Sse(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build());
    }

    /** An SSE stream read in the background; each data line is one JSON event. */
    private static final class Sse {
        /**
         * Filled by the reader thread and drained by next; types is touched only by the test
         * thread.
         */
        private final BlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<>();
        private final List<String> types = new ArrayList<>();
        /**
         * Completes when the headers arrive, while read completes only when the body stream ends.
         */
        private final CompletableFuture<HttpResponse<Stream<String>>> response;
        private final CompletableFuture<Void> read;

        Sse(HttpRequest request) {
            // ofLines exposes the body as a lazy stream of lines, so events are handled while the
            // server keeps the connection open.
            response = HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofLines());
            // Keeps only data: lines and drops the five-character prefix, so
            // data:{"type":"complete"} becomes a map with type complete; a parse failure ends the
            // read future exceptionally.
            read = response.thenAcceptAsync(r -> r.body()
                    .filter(line -> line.startsWith("data:"))
                    .forEach(line -> {
                        try {
                            queue.add(JSON.readValue(line.substring(5), Map.class));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }), Thread.ofVirtual()::start); // the stream is read on its own thread, never the caller's
        }

        /** Waits for the response headers: the server has subscribed the stream by then. */
        Sse connected() throws Exception {
            // Gives up after 10 seconds; the body keeps being read in the background.
            response.get(10, TimeUnit.SECONDS);
            return this;
        }

        Map<String, Object> next() throws InterruptedException {
            // Waits up to 60 seconds per event; on timeout the assertion message lists the types
            // seen so far. Each event's type is recorded, including events await skips.
            Map<String, Object> event = queue.poll(60, TimeUnit.SECONDS);
            assertThat(event).as("next event (seen: %s)", types).isNotNull();
            types.add((String) event.get("type"));
            return event;
        }

        /** The data of the next event of this type. */
        Map<String, Object> await(String type) throws InterruptedException {
            return await(type, data -> true);
        }

        Map<String, Object> await(String type, java.util.function.Predicate<Map<String, Object>> match) throws InterruptedException {
            while (true) {
                Map<String, Object> event = next();
                // Skipped events are discarded, so awaiting a type that was already passed over
                // waits until timeout.
                if (type.equals(event.get("type")) && match.test((Map<String, Object>) event.get("data"))) {
                    return (Map<String, Object>) event.get("data");
                }
            }
        }

        /** Waits until the server has ended the stream. */
        void ended() throws Exception {
            // A parse error in the reader surfaces here as an ExecutionException, and a stream
            // still open after 60 seconds as a TimeoutException.
            read.get(60, TimeUnit.SECONDS);
        }

        /** Ends the request, so the server drops the subscription. */
        void close() {
            // Chained on the response future, so it runs once the headers have arrived and the
            // caller does not wait.
            response.thenAccept(r -> r.body().close());
        }

        List<String> types() {
            // The live list, not a copy; it grows with each call to next.
            return types;
        }
    }
}
