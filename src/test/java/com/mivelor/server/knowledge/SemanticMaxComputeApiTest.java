/*
 * Drives the server's HTTP API end to end on a random port. One connection to the sm_shop project
 * is created before all tests, and tables are created and filled through the query endpoint, so
 * every test reads the same dwd_orders and dim_users data plus any tables other tests add. Long
 * jobs return a taskId and are polled through runTask, while build-wizard calls answer in the same
 * request; enhancement uses the LlmStub once its URL is stored through the AI config endpoint.
 * Results are checked both in the JSON replies and in files written under the workspace folder of
 * DATA_DIR. The PER_CLASS lifecycle lets the non-static setup and teardown fill and close the
 * shared fields.
 */
package com.mivelor.server.knowledge;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.StandIns;
import com.mivelor.server.TestDataDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import llm.LlmStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;

/**
 * Jobs that read MaxCompute tables (through the MaxCompute stand-in) or call the LLM (through the
 * LLM stand-in): metadata refresh, semantic candidates, the build wizard, adding and removing tables.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SemanticMaxComputeApiTest extends TestDataDir {

    @Autowired
    TestRestTemplate rest;
    /**
     * Set once in shopTables from the id the connection endpoint returns; sql sends it as the
     * X-Connection-Id header, and the tests send it as connectionId in request bodies.
     */
    String connectionId;
    /**
     * Shared by all tests; cancelStopsAStreamedEnhancementAfterTheScopeItIsIn raises its latency
     * and must reset it, or later enhancement calls would slow down.
     */
    LlmStub llm;

    @AfterAll
    void stopLlm() {
        llm.close();
    }

    @BeforeAll
    void shopTables() throws Exception {
        // Started before anything else so that its apiUrl is ready for the tests that store it as
        // the AI config.
        llm = LlmStub.start(0);
        // The created connection comes wrapped in data; if data is missing, this throws and every
        // test fails before it runs.
        Map<?, ?> conn = (Map<?, ?>) rest.postForObject("/api/v1/connections", Map.of("name", "sm", "endpoint",
                StandIns.maxCompute().endpoint(), "project", "sm_shop", "accessKeyId", "stand-in-key-id",
                "accessKeySecret", "stand-in-key-secret"), Map.class).get("data");
        connectionId = (String) conn.get("id");
        // dwd_orders is partitioned by dt, which the metadata test reads back as is_partition_key;
        // dim_users stays empty, so sampling both tables counts only the four dwd_orders rows.
        sql("CREATE TABLE dwd_orders (order_id BIGINT COMMENT '订单ID', user_id BIGINT COMMENT '用户ID', channel STRING COMMENT '渠道',"
                + " pay_amount DOUBLE COMMENT '支付金额', status STRING COMMENT '状态') PARTITIONED BY (dt STRING) COMMENT '订单明细';");
        sql("INSERT INTO dwd_orders PARTITION (dt='2024-01-01') VALUES (1, 10, 'app', 12.5, 'paid'), (2, 11, 'web', 30.0, 'paid'),"
                + " (3, 10, 'app', 8.0, 'refund'), (4, 12, 'mini', 15.0, 'paid');");
        sql("CREATE TABLE dim_users (user_id BIGINT COMMENT '用户ID', city STRING COMMENT '城市', level STRING COMMENT '等级');");
    }

    private void sql(String sql) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Connection-Id", connectionId);
        // Only the success flag of the reply is checked; .as(sql) labels a failure with the
        // statement that caused it.
        Map<?, ?> result = rest.postForObject("/api/v1/queries/execute-async",
                new HttpEntity<>(Map.of("sql", sql, "project", "sm_shop"), headers), Map.class);
        assertThat(result.get("success")).as(sql).isEqualTo(true);
    }

    private Map<?, ?> post(String url, Object body) {
        return rest.postForObject(url, body, Map.class);
    }

    private Object data(String url) {
        return rest.getForObject(url, Map.class).get("data");
    }

    /**
     * Posts the job and takes taskId from data, then polls the task every 100 ms, at most 300
     * times (about 30 seconds). It returns the first snapshot whose status is no longer
     * processing, so a failed task is returned rather than thrown, and callers assert on its
     * status themselves.
     */
    private Map<?, ?> runTask(String url, Object body) throws InterruptedException {
        String taskId = (String) ((Map<?, ?>) rest.postForObject(url, body, Map.class).get("data")).get("taskId");
        for (int i = 0; i < 300; i++) {
            Map<?, ?> task = (Map<?, ?>) data("/api/v1/knowledge/task/" + taskId);
            if (!"processing".equals(task.get("status"))) {
                return task;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + taskId + " did not finish");
    }

    @Test
    void metadataOfAllTablesAndOfSelectedTablesIsWrittenToTheWorkspace() throws Exception {
        // A refresh with no scope reads every table of the project; successViews names the two
        // views written.
        Map<?, ?> all = runTask("/api/v1/knowledge/metadata/refresh", Map.of("connectionId", connectionId, "project", "sm_shop"));
        assertThat(all.get("status")).isEqualTo("completed");
        Map<?, ?> result = (Map<?, ?>) all.get("result");
        assertThat(result.get("successViews")).isEqualTo(List.of("tables", "columns"));
        String base = (String) result.get("basePath");
        // basePath is relative to the workspace folder; columns.json is pretty-printed, hence the
        // spaces around the colons.
        String columns = Files.readString(DATA_DIR.resolve("workspace").resolve(base).resolve("columns.json"));
        assertThat(columns).contains("\"column_name\" : \"pay_amount\"", "\"is_partition_key\" : true");

        // Created after the first refresh, so it reaches tables.json only if the scoped refresh
        // below reads it.
        sql("CREATE TABLE dim_shops (shop_id BIGINT, shop_name STRING);");
        Map<?, ?> selected = runTask("/api/v1/knowledge/metadata/refresh",
                Map.of("connectionId", connectionId, "project", "sm_shop", "scope", "dim_shops,no_such_table"));
        // An unknown table in scope becomes a warning, not a failure; tables.json at the same
        // basePath still lists the tables of the first refresh next to dim_shops.
        assertThat(((Map<?, ?>) selected.get("result")).get("warnings").toString()).contains("no_such_table");
        String tables = Files.readString(DATA_DIR.resolve("workspace").resolve(base).resolve("tables.json"));
        assertThat(tables).contains("dwd_orders", "dim_users", "dim_shops");

        // With an unknown connection the task ends with status failed, which runTask hands back
        // instead of timing out.
        Map<?, ?> failed = runTask("/api/v1/knowledge/metadata/refresh", Map.of("connectionId", "no-such-connection"));
        assertThat(failed.get("status")).isEqualTo("failed");
    }

    @Test
    void regenerateWritesCandidateFilesForADomainAsyncAndSync() throws Exception {
        Map<String, Object> request = Map.of("connectionId", connectionId, "project", "sm_shop", "domain", "sm_candidates");
        // The knowledge task route regenerates asynchronously; the semantic/build route below
        // answers within the same call.
        Map<?, ?> task = runTask("/api/v1/knowledge/semantic/regenerate", request);
        assertThat(task.get("status")).isEqualTo("completed");
        Map<?, ?> result = (Map<?, ?>) task.get("result");
        assertThat(result.get("generatedFiles").toString()).contains("entities.json", "metrics.json", "playbooks.json");
        String entities = Files.readString(DATA_DIR.resolve("workspace")
                .resolve((String) result.get("suggestionsBasePath")).resolve("entities.json"));
        assertThat(entities).contains("entity_dwd_orders", "entity_dim_users");

        Map<?, ?> sync = (Map<?, ?>) post("/api/v1/semantic/build/regenerate", request).get("data");
        assertThat(sync.get("domain")).isEqualTo("sm_candidates");
        // Without project and domain the sync route replies with success false.
        assertThat(post("/api/v1/semantic/build/regenerate", Map.of("connectionId", connectionId)).get("success")).isEqualTo(false);
    }

    @Test
    void buildDraftsFromSampledTablesEnhancesEveryScopePlainAndStreamedAndPublishes() {
        // Drafting samples the chosen tables; totalRows 4 is the four dwd_orders rows, because
        // dim_users has none.
        Map<?, ?> draft = (Map<?, ?>) post("/api/v1/semantic/build/draft", Map.of("domain", "sm_build", "name", "电商",
                "connectionId", connectionId, "project", "sm_shop", "selectedTables", List.of("dwd_orders", "dim_users"))).get("data");
        assertThat(((Map<?, ?>) draft.get("samplingSummary")).get("totalRows")).isEqualTo(4);
        Map<?, ?> docs = (Map<?, ?>) draft.get("docs");
        // The test expects distinct channel values in insert order: app occurs in two rows but is
        // listed once.
        assertThat(docs.get("entities").toString()).contains("exampleValues=[app, web, mini]");

        // Points the server's AI config at the LlmStub; the enhancement calls below depend on it.
        assertThat(post("/api/v1/ai-config", Map.of("apiUrl", llm.apiUrl(), "apiKey", "test-key", "model", "stub-model"))
                .get("success")).isEqualTo(true);
        // All eight scopes: the summary must show every one enhanced by the model and none falling
        // back.
        List<String> scopes = List.of("PACK", "TERMS", "ENTITIES", "METRICS", "JOINS", "VERIFIED_QUERIES", "PLAYBOOKS", "CAUSAL_TEMPLATES");
        Map<String, Object> enhance = Map.of("buildId", draft.get("buildId"), "domain", "sm_build", "connectionId", connectionId,
                "project", "sm_shop", "enhanceScope", scopes, "currentDocs", docs);
        Map<?, ?> enhanced = (Map<?, ?>) post("/api/v1/semantic/build/enhance", enhance).get("data");
        Map<?, ?> summary = (Map<?, ?>) enhanced.get("enhancementSummary");
        assertThat((List<?>) summary.get("enhancedScopes")).hasSize(8);
        assertThat((List<?>) summary.get("fallbackScopes")).isEmpty();
        // every item of the model's reply, a bare array, is merged into the docs
        assertThat(enhanced.get("docs").toString()).contains("实体「Orders」", "实体「Users」", "业务术语「订单」", "业务术语「用户」");

        // Read as one String, so it holds every event of the run; scope names appear in camel case
        // there.
        String stream = rest.postForObject("/api/v1/semantic/build/enhance/stream", enhance, String.class);
        assertThat(stream).contains("\"type\":\"stream_start\"", "\"scope\":\"verifiedQueries\"",
                "\"scope\":\"causalTemplates\"", "\"type\":\"complete\"");

        // Publishes the enhanced docs with compilation; the pack and the suggested prompts are
        // then read back under sm_build, carrying the name given at draft time.
        Map<?, ?> published = (Map<?, ?>) post("/api/v1/semantic/build/publish", Map.of("buildId", draft.get("buildId"),
                "domain", "sm_build", "finalDocs", enhanced.get("docs"), "compileAfterPublish", true)).get("data");
        assertThat(published.get("compiled")).isEqualTo(true);
        assertThat(published.get("writtenFiles").toString()).contains("pack.json", "checks.json", "causal-templates.json");
        assertThat(((Map<?, ?>) data("/api/v1/semantic/packs/sm_build")).get("packName")).isEqualTo("电商");
        assertThat(data("/api/v1/semantic/runtime/suggested-prompts?domains=sm_build").toString()).contains("domainName=电商");
    }

    @Test
    void numericColumnsNamedAfterOrdersGetSumMetrics() {
        // Both numeric columns have order in their names; the draft turns each into a SUM metric.
        sql("CREATE TABLE dws_order_stat (order_amount DOUBLE COMMENT '订单金额', order_count BIGINT COMMENT '订单数');");
        Map<?, ?> draft = (Map<?, ?>) post("/api/v1/semantic/build/draft", Map.of("domain", "sm_stat", "name", "统计",
                "connectionId", connectionId, "project", "sm_shop", "selectedTables", List.of("dws_order_stat"))).get("data");
        assertThat(((Map<?, ?>) draft.get("docs")).get("metrics").toString()).contains("SUM(order_amount)", "SUM(order_count)");
    }

    @Test
    void cancelStopsAStreamedEnhancementAfterTheScopeItIsIn() throws Exception {
        Map<?, ?> draft = (Map<?, ?>) post("/api/v1/semantic/build/draft", Map.of("domain", "sm_cancel", "name", "取消",
                "connectionId", connectionId, "project", "sm_shop", "selectedTables", List.of("dwd_orders"))).get("data");
        post("/api/v1/ai-config", Map.of("apiUrl", llm.apiUrl(), "apiKey", "test-key", "model", "stub-model"));
        // Serialized by hand because this request goes through java.net.http.HttpClient, whose
        // ofLines handler lets the events be read one by one while the stream is still open.
        String body = new ObjectMapper().writeValueAsString(Map.of("buildId", draft.get("buildId"), "domain", "sm_cancel",
                "connectionId", connectionId, "project", "sm_shop", "currentDocs", draft.get("docs"),
                "enhanceScope", List.of("TERMS", "ENTITIES", "METRICS", "PLAYBOOKS", "CAUSAL_TEMPLATES")));
        // A 300 ms delay per LLM reply keeps the stream busy long enough for the cancel request to
        // arrive before the last scope starts.
        llm.setLatency(300);
        try {
            Iterator<String> events = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(rest.getRootUri()
                    + "/api/v1/semantic/build/enhance/stream")).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofLines()).body().iterator();
            // Consumes events until the first scope finishes, so the cancel comes after at least
            // one scope.
            while (!events.next().contains("\"type\":\"scope_complete\"")) {
            }
            assertThat(post("/api/v1/semantic/build/enhance/cancel", Map.of("buildId", draft.get("buildId"))).get("success")).isEqualTo(true);
            // Drains the rest of the same iterator: the run must report Cancelled, still end with
            // complete, and never start causalTemplates, the last of the five scopes.
            assertThat(String.join("\n", (Iterable<String>) () -> events))
                    .contains("Cancelled", "\"type\":\"complete\"").doesNotContain("正在增强 causalTemplates");
        } finally {
            // Reset even when an assertion fails, because the LlmStub is shared with the other
            // tests.
            llm.setLatency(0);
        }
    }

    @Test
    void tablesAreAddedToAndRemovedFromADomain() throws Exception {
        // The reply to domain creation is not checked; the refresh then reads the metadata of the
        // two tables before they are added.
        post("/api/v1/semantic/domains", Map.of("id", "sm_tables", "name", "表管理"));
        runTask("/api/v1/knowledge/metadata/refresh", Map.of("connectionId", connectionId, "project", "sm_shop",
                "scope", "dwd_orders,dim_users"));
        // Of the three names, the unknown one is left out of addedTables and named in the message
        // instead.
        Map<?, ?> added = (Map<?, ?>) post("/api/v1/semantic/build/add-tables",
                Map.of("domain", "sm_tables", "tables", List.of("dwd_orders", "dim_users", "sm_no_such_table"))).get("data");
        assertThat(added.get("addedTables")).isEqualTo(List.of("dwd_orders", "dim_users"));
        assertThat((String) added.get("message")).contains("sm_no_such_table");
        // Adding both tables must produce at least one join.
        assertThat((Integer) added.get("newJoins")).isPositive();
        assertThat(data("/api/v1/semantic/domains/sm_tables/entities").toString()).contains("entity_dwd_orders", "entity_dim_users");

        Map<?, ?> removed = (Map<?, ?>) post("/api/v1/semantic/build/remove-table", Map.of("domain", "sm_tables", "table", "dim_users")).get("data");
        // The domain holds only these two tables, so the test expects every join that was added to
        // go away with dim_users.
        assertThat(removed.get("removedEntities")).isEqualTo(1);
        assertThat(removed.get("removedJoins")).isEqualTo(added.get("newJoins"));
        assertThat(data("/api/v1/semantic/domains/sm_tables/entities").toString()).doesNotContain("entity_dim_users");
        // Removing a table that is already gone fails, and information_schema is refused as a
        // domain.
        assertThat(post("/api/v1/semantic/build/remove-table", Map.of("domain", "sm_tables", "table", "dim_users")).get("success")).isEqualTo(false);
        assertThat(post("/api/v1/semantic/build/add-tables", Map.of("domain", "information_schema", "tables", List.of("dim_users")))
                .get("success")).isEqualTo(false);
    }
}
