/*
 * Checks the knowledge, semantic and insight endpoints on one running server, mixing HTTP calls
 * with direct calls to injected beans. KnowledgeDepositor writes table knowledge and SQL patterns
 * that the HTTP views then read. SessionManager and AipLogicIntegrationService build an analysis
 * session whose evidence-chain views are then fetched both by analysis id and through the linked
 * agent session. Compile requests run as async tasks, which runTask polls by task id until the
 * status leaves processing. The helpers return the whole response map so that success flags can be
 * checked.
 */
package com.mivelor.server.knowledge;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.TestDataDir;
import com.mivelor.server.agent.core.KnowledgeDepositor;
import com.mivelor.server.agent.insight.AgentInsightContext;
import com.mivelor.server.agent.insight.AipLogicIntegrationService;
import com.mivelor.server.agent.insight.AnalysisSession;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/**
 * /api/v1/knowledge, /api/v1/semantic and /api/v1/insight: relations, table knowledge, domains,
 * compile and the runtime views, evidence-chain views.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class KnowledgeApiTest extends TestDataDir {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    KnowledgeDepositor depositor;
    @Autowired
    AipLogicIntegrationService aipLogic;
    @Autowired
    SessionManager sessions;

    private Map<?, ?> post(String url, Object body) {
        return rest.postForObject(url, body, Map.class);
    }

    /**
     * exchange is used because TestRestTemplate.put returns nothing, and the success flag of the
     * reply is needed.
     */
    private Map<?, ?> put(String url, Object body) {
        return rest.exchange(url, HttpMethod.PUT, new HttpEntity<>(body), Map.class).getBody();
    }

    /**
     * exchange with a null entity sends a DELETE and still returns the response body, which
     * TestRestTemplate.delete does not.
     */
    private Map<?, ?> delete(String url) {
        return rest.exchange(url, HttpMethod.DELETE, null, Map.class).getBody();
    }

    /**
     * Returns only the data payload of a GET, or null when the reply has none.
     */
    private Object data(String url) {
        return rest.getForObject(url, Map.class).get("data");
    }

    /** Runs an async knowledge task and returns its finished entry. */
    private Map<?, ?> runTask(String url, Object body) throws InterruptedException {
        // The POST answers with a taskId inside data, and that id is then polled.
        String taskId = (String) ((Map<?, ?>) post(url, body).get("data")).get("taskId");
        // The wait is bounded at 300 polls of 100 ms, about 30 seconds, after which an
        // AssertionError names the task.
        for (int i = 0; i < 300; i++) {
            Map<?, ?> task = (Map<?, ?>) data("/api/v1/knowledge/task/" + taskId);
            // Any status other than processing is treated as an end state, so both completed and
            // failed tasks are returned to the caller.
            if (!"processing".equals(task.get("status"))) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + taskId + " did not finish");
    }

    @Test
    void relationsAndLearnedTableKnowledgeAreSavedAndRead() {
        assertThat(post("/api/v1/knowledge/relations", Map.of("table1", "kt_orders", "table2", "kt_users",
                "joinCondition", "kt_orders.user_id = kt_users.id")).get("success")).isEqualTo(true);
        // The agent endpoint stores a relation without a join condition, and it is later listed
        // with joinConditions=[JOIN].
        assertThat(post("/api/v1/knowledge/agent/relations", Map.of("table1", "kt_orders", "table2", "kt_items"))
                .get("success")).isEqualTo(true);
        // A relation without table2 is refused with success false.
        assertThat(post("/api/v1/knowledge/relations", Map.of("table1", "kt_orders")).get("success")).isEqualTo(false);

        Map<?, ?> related = (Map<?, ?>) data("/api/v1/knowledge/relations/kt_orders");
        // count is 2 because both relations stored above involve kt_orders, one from each
        // endpoint.
        assertThat(related.get("count")).isEqualTo(2);
        Map<?, ?> agent = rest.getForObject("/api/v1/knowledge/agent/relations?table=kt_items", Map.class);
        assertThat(agent.toString()).contains("joinConditions=[JOIN]");

        // Schema knowledge is written directly for project kp, which supplies the comment and the
        // single column behind columnCount=1.
        depositor.depositTableSchemaKnowledge("s1", Map.of("success", true, "project", "kp", "table", "kt_orders",
                "comment", "订单", "columns", List.of(Map.of("name", "id", "type", "BIGINT"))));
        // One query deposit for the same table gives queryCount=1 in the table list.
        depositor.depositTableKnowledge("s1", "kp", "kt_orders", List.of("id"), "统计订单");
        assertThat(data("/api/v1/knowledge/tables").toString()).contains("tableName=kt_orders", "columnCount=1", "queryCount=1");
        assertThat(((Map<?, ?>) data("/api/v1/knowledge/tables/kp/kt_orders")).get("comment")).isEqualTo("订单");
        // A table with no deposited knowledge answers with success false.
        assertThat(rest.getForObject("/api/v1/knowledge/tables/kp/none", Map.class).get("success")).isEqualTo(false);
    }

    @Test
    void sqlPatternsAddUpAcrossDeposits(@Autowired WorkspaceService workspace) throws Exception {
        depositor.depositSQLPattern("s1", "SELECT * FROM kt_orders WHERE id = 1", true);
        // The two statements differ only in a literal and add up to one pattern: usageCount 2,
        // with successCount 1 because the second deposit reports failure.
        depositor.depositSQLPattern("s1", "SELECT * FROM kt_orders WHERE id = 2", false);
        assertThat(workspace.readFile("knowledge/patterns/sql-patterns.json")).contains("\"usageCount\":2", "\"successCount\":1");
        // a file that does not parse is left as it is, not replaced by the newest pattern alone
        workspace.writeFile("knowledge/patterns/sql-patterns.json", "{\"patterns\":{");
        // Once the file is unparseable, a new deposit must leave its contents exactly as written.
        depositor.depositSQLPattern("s1", "SELECT 1", true);
        assertThat(workspace.readFile("knowledge/patterns/sql-patterns.json")).isEqualTo("{\"patterns\":{");
    }

    @Test
    void domainsAndTheirTermsEntitiesAndMetricsAreEditedButTheBuiltInDomainIsNot() {
        assertThat(post("/api/v1/semantic/domains", Map.of("id", "kt_sales", "name", "销售")).get("success")).isEqualTo(true);
        // A second POST with the same id and no name is refused.
        assertThat(post("/api/v1/semantic/domains", Map.of("id", "kt_sales")).get("success")).isEqualTo(false);
        assertThat(data("/api/v1/semantic/domains").toString()).contains("id=kt_sales, name=销售");

        // The term id is generated by the server and read from the reply, and the update below
        // uses it.
        String termId = (String) ((Map<?, ?>) post("/api/v1/semantic/domains/kt_sales/terms", Map.of("term", "GMV")).get("data")).get("id");
        put("/api/v1/semantic/domains/kt_sales/terms/" + termId, Map.of("synonyms", List.of("成交额")));
        post("/api/v1/semantic/domains/kt_sales/entities", Map.of("id", "entity_orders", "table", "orders"));
        post("/api/v1/semantic/domains/kt_sales/metrics", Map.of("id", "gmv", "expression", "SUM(amount)"));
        put("/api/v1/semantic/domains/kt_sales/metrics/gmv", Map.of("unit", "CNY"));
        assertThat(data("/api/v1/semantic/domains/kt_sales/terms").toString()).contains("synonyms=[成交额]");
        assertThat(data("/api/v1/semantic/domains/kt_sales/metrics").toString()).contains("unit=CNY", "SUM(amount)");
        assertThat(delete("/api/v1/semantic/domains/kt_sales/entities/entity_orders").get("success")).isEqualTo(true);
        assertThat(data("/api/v1/semantic/domains/kt_sales/entities").toString()).doesNotContain("entity_orders");
        put("/api/v1/semantic/domains/kt_sales/instructions", Map.of("content", "# 说明"));
        // Instructions saved through PUT are read back as a map under the instructions.md path.
        assertThat(data("/api/v1/semantic/domains/kt_sales/instructions.md")).isEqualTo(Map.of("content", "# 说明"));

        // information_schema is the built-in domain. Adding a term, replacing its pack and
        // deleting it are all refused.
        assertThat(post("/api/v1/semantic/domains/information_schema/terms", Map.of("term", "x")).get("success")).isEqualTo(false);
        assertThat(put("/api/v1/semantic/domains/information_schema/pack", Map.of("name", "x")).get("success")).isEqualTo(false);
        assertThat(delete("/api/v1/semantic/domains/information_schema").get("success")).isEqualTo(false);

        assertThat(delete("/api/v1/semantic/domains/kt_sales").get("success")).isEqualTo(true);
        assertThat(data("/api/v1/semantic/domains").toString()).doesNotContain("kt_sales");
    }

    @Test
    void compileWritesTheRuntimeIndexThatDomainsPromptsAndDetailRead() throws InterruptedException {
        // the starter pack is installed and compiled 2 s after startup
        for (int i = 0; i < 100 && !data("/api/v1/semantic/domains").toString().contains("information_schema"); i++) {
            // At most 100 polls of 100 ms. The loop stops early once information_schema is listed,
            // and it falls through without failing if it never appears.
            Thread.sleep(100);
        }
        post("/api/v1/semantic/domains", Map.of("id", "kt_ads", "name", "广告"));
        // One scenario with a suggested prompt, which later shows up in suggested-prompts under
        // the domain's name.
        put("/api/v1/semantic/domains/kt_ads/playbooks", Map.of("scenarios", List.of(Map.of("id", "ctr_trend",
                "name", "CTR 趋势", "checks", List.of("trend_analyze"), "suggestedPrompts", List.of(Map.of("text", "最近 30 天点击率走势"))))));

        // allDomains compiles every domain, and the result lists the compiled ones, including the
        // built-in domain and kt_ads.
        Map<?, ?> task = runTask("/api/v1/knowledge/semantic/compile", Map.of("allDomains", true));
        assertThat(task.get("status")).isEqualTo("completed");
        assertThat(((Map<?, ?>) task.get("result")).get("domains")).asList().contains("information_schema", "kt_ads");

        assertThat(data("/api/v1/knowledge/semantic/available-domains").toString())
                .contains("id=information_schema, name=MaxCompute 元数据", "id=kt_ads, name=广告");
        assertThat(data("/api/v1/knowledge/semantic/suggested-prompts?domains=kt_ads").toString())
                .contains("domainName=广告", "scenarioId=ctr_trend", "prompt=最近 30 天点击率走势");
        Map<?, ?> detail = (Map<?, ?>) data("/api/v1/knowledge/semantic/domain-detail?domain=information_schema");
        // The built-in domain's pack is reported as published and comes with playbooks.
        assertThat(detail.get("packStatus")).isEqualTo("published");
        assertThat((List<?>) detail.get("playbooks")).isNotEmpty();
        assertThat(data("/api/v1/semantic/domains/kt_ads/pack").toString()).contains("name=广告");

        // This compile is synchronous and returns its result in data. Although only kt_ads is
        // named, the result also lists information_schema.
        Map<?, ?> sync = post("/api/v1/semantic/build/compile", Map.of("domain", "kt_ads"));
        assertThat(((Map<?, ?>) sync.get("data")).get("domains")).asList().contains("information_schema", "kt_ads");
        Map<?, ?> index = (Map<?, ?>) data("/api/v1/semantic/runtime/index");
        assertThat(((Map<?, ?>) index.get("domains")).containsKey("kt_ads")).isTrue();
        assertThat(data("/api/v1/semantic/packs").toString()).contains("id=kt_ads, name=广告");
        assertThat(((Map<?, ?>) data("/api/v1/semantic/packs/information_schema")).get("packName")).isEqualTo("MaxCompute 元数据");
        // storage_analysis is a scenario of the built-in domain, so the runtime prompts include
        // the built-in playbooks.
        assertThat(data("/api/v1/semantic/runtime/suggested-prompts").toString()).contains("scenarioId=storage_analysis");

        // a domain that is not there fails the compile of that domain
        Map<?, ?> failed = runTask("/api/v1/knowledge/semantic/compile", Map.of("domain", "kt_missing"));
        // Compiling an unknown domain ends the task as failed, with an error that names the
        // domain.
        assertThat(failed.get("status")).isEqualTo("failed");
        assertThat((String) failed.get("error")).contains("kt_missing");
    }

    @Test
    void evidenceChainOfAnAnalysisSessionIsViewedDirectlyAndThroughItsAgentSession() {
        // The agent session is created first so that the analysis can be linked to its id.
        String agentSessionId = sessions.createSession("agent", "存储分析").getId();
        AgentInsightContext context = new AgentInsightContext();
        context.setSessionId(agentSessionId);
        // The analysis starts with two playbook checks, whose display names are what the session
        // view must contain.
        AnalysisSession analysis = aipLogic.startAnalysisWithPlaybookChecks("哪些表存储占用最大",
                "information_schema", List.of("table_meta_query", "storage_topn"), context);
        // This links the agent session to the analysis id. The lookups through the agent session
        // below depend on this link.
        sessions.setSemanticState(agentSessionId, true, "semantic_agent_path", "information_schema", "storage_analysis", analysis.getId());

        Map<?, ?> session = rest.getForObject("/api/v1/insight/analysis-sessions/" + analysis.getId(), Map.class);
        assertThat(session.toString()).contains("表元数据查询", "存储 TopN");
        assertThat(rest.getForObject("/api/v1/insight/sessions/" + agentSessionId + "/analysis", Map.class).get("id"))
                .isEqualTo(analysis.getId());
        // An unknown agent session gives a bare exists false instead of a data envelope.
        assertThat(rest.getForObject("/api/v1/insight/sessions/none/analysis", Map.class)).isEqualTo(Map.of("exists", false));
        // Provenance, Mermaid, statistics and evidence-chain views are keyed by the analysis id,
        // not by the agent session id.
        assertThat((List<?>) rest.getForObject("/api/v1/insight/sessions/" + analysis.getId() + "/provenance", Map.class)
                .get("nodes")).isNotEmpty();
        assertThat((String) rest.getForObject("/api/v1/insight/sessions/" + analysis.getId() + "/mermaid", Map.class)
                .get("mermaid")).isNotBlank();
        assertThat(rest.getForObject("/api/v1/insight/sessions/" + analysis.getId() + "/statistics", Map.class)).isNotEmpty();
        assertThat(rest.getForObject("/api/v1/insight/sessions/" + analysis.getId() + "/hypotheses/H1/evidence-chain", Map.class))
                .isNotEmpty();

        // The semantic insight routes return the same session wrapped in a data envelope.
        assertThat(((Map<?, ?>) data("/api/v1/semantic/insight/agent-sessions/" + agentSessionId)).get("id")).isEqualTo(analysis.getId());
        assertThat((List<?>) ((Map<?, ?>) data("/api/v1/semantic/insight/sessions/" + analysis.getId() + "/provenance")).get("nodes"))
                .isNotEmpty();
        // By this point the agent session's execution view mentions provenance.
        assertThat(sessions.getSession(agentSessionId).getExecutionView().toString()).contains("provenance");
        assertThat(data("/api/v1/semantic/insight/sessions/" + analysis.getId() + "/mermaid").toString()).contains("mermaid=");
        // An unknown analysis id under the semantic route gives success false.
        assertThat(rest.getForObject("/api/v1/semantic/insight/sessions/none", Map.class).get("success")).isEqualTo(false);
    }
}
