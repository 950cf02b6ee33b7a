/*
 * Drives the MixCompute REST API end to end through TestRestTemplate. Each test first registers a
 * connection to the MaxCompute endpoint from StandIns, then creates tasks whose pipeline is a list
 * of operator steps on one table. The tests cover listing, update, delete, the operator
 * catalogues, table context, generated SQL and publishing. Raw SQL goes through the async query
 * endpoint with the connection id in a header, so tables are made and read the way the app does
 * it. An LlmStub started once for the class answers the AI operator during publish.
 */
package com.mivelor.server.mixcompute;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StandIns;
import com.mivelor.server.TestDataDir;

import java.util.List;
import java.util.Map;

import llm.LlmStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * MixCompute tasks over a table in the MaxCompute stand-in: CRUD, operator libraries, table context, SQL preview,
 * publish (an AI operator through the LLM stand-in).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MixComputeApiTest extends TestDataDir {

    private static final String API = "/api/v1/mixcompute";

    @Autowired
    TestRestTemplate rest;

    /**
     * Shared by every test in the class. Starting it on port 0 lets it take a free port, and its
     * apiUrl is what the publish test stores as the AI config.
     */
    static LlmStub llm;

    private String connectionId;

    @BeforeAll
    static void startLlm() throws Exception {
        llm = LlmStub.start(0);
    }

    @AfterAll
    static void stopLlm() {
        llm.close();
    }

    /**
     * Runs before every test, so each test works on a fresh connection id; all tasks and SQL below
     * use project mixcompute_test on it.
     */
    @BeforeEach
    void connect() {
        Map<?, ?> conn = (Map<?, ?>) post("/api/v1/connections", Map.of("name", "mixcompute", "endpoint", StandIns.maxCompute().endpoint(),
                "project", "mixcompute_test", "accessKeyId", "stand-in-key", "accessKeySecret", "stand-in-secret")).get("data");
        connectionId = (String) conn.get("id");
    }

    private Map<?, ?> post(String url, Object body) {
        return rest.postForObject(url, body, Map.class);
    }

    private Object data(String url) {
        return rest.getForObject(url, Map.class).get("data");
    }

    /** The values of one key over the listed items. */
    private List<Object> values(String url, String key) {
        // Expects data to be a JSON array of objects; any other shape fails the test with a
        // ClassCastException in the cast.
        return ((List<?>) data(url)).stream().<Object>map(item -> ((Map<?, ?>) item).get(key)).toList();
    }

    private List<?> sql(String sql) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Connection-Id", connectionId);
        // The connection travels in the X-Connection-Id header, not the body. The rows are read
        // straight from this response's data, and a failure prints the server message through
        // as().
        Map<?, ?> response = rest.postForObject("/api/v1/queries/execute-async",
                new HttpEntity<>(Map.of("sql", sql, "project", "mixcompute_test"), headers), Map.class);
        assertThat(response.get("success")).as(String.valueOf(response.get("message"))).isEqualTo(true);
        return (List<?>) ((Map<?, ?>) response.get("data")).get("rows");
    }

    private Map<?, ?> createTask(String table, Object steps) {
        // Names the task after the table and wraps the given steps as pipeline.steps; callers read
        // the id and the server's defaults from the returned data.
        return (Map<?, ?>) post(API + "/tasks", Map.of("name", "clean " + table, "connectionId", connectionId,
                "project", "mixcompute_test", "tableName", table, "pipeline", Map.of("steps", steps))).get("data");
    }

    @Test
    void tasksAreCreatedListedReadUpdatedAndDeleted() {
        // createdAt must fall between this moment and the assertion, so the server stamps it in
        // epoch milliseconds when the task is created.
        long before = System.currentTimeMillis();
        Map<?, ?> task = createTask("crud_t", List.of(Map.of("operatorId", "trim", "column", "name")));
        String id = (String) task.get("id");
        assertThat(task.get("status")).isEqualTo("draft");
        // These are the values a new task gets without asking: draft status and the
        // update_fallback publish strategy.
        assertThat(task.get("publishStrategy")).isEqualTo("update_fallback");
        assertThat(((Number) task.get("createdAt")).longValue()).isBetween(before, System.currentTimeMillis());

        assertThat(values(API + "/tasks", "id")).contains(id);
        // The PUT sends only name and pkColumns. The read below still finds the trim step set at
        // creation, so an update keeps the fields it does not name.
        Map<?, ?> updated = (Map<?, ?>) rest.exchange(API + "/tasks/" + id, HttpMethod.PUT,
                new HttpEntity<>(Map.of("name", "renamed", "pkColumns", List.of("id"))), Map.class).getBody().get("data");
        assertThat(updated.get("name")).isEqualTo("renamed");
        Map<?, ?> read = (Map<?, ?>) data(API + "/tasks/" + id);
        assertThat(read.get("pkColumns")).isEqualTo(List.of("id"));
        // Steps come back as maps, so their toString shows key=value pairs.
        assertThat(((Map<?, ?>) read.get("pipeline")).get("steps").toString()).contains("operatorId=trim", "column=name");

        rest.delete(API + "/tasks/" + id);
        assertThat(rest.getForObject(API + "/tasks/" + id, Map.class).get("message")).isEqualTo("Task not found: " + id);
        // A task with no connectionId is refused with success false in the body.
        assertThat(post(API + "/tasks", Map.of("name", "no connection")).get("success")).isEqualTo(false);
    }

    @Test
    void operatorCataloguesAndCustomLibraryUpload() {
        assertThat(values(API + "/operators/builtin", "id")).contains("trim", "upper");
        assertThat(values(API + "/operators/ai", "category")).containsOnly("ai").isNotEmpty();
        // The default operator path is workspace/knowledge under the test data directory.
        assertThat((String) data(API + "/operators/default-path")).isEqualTo(DATA_DIR.resolve("workspace/knowledge").toString());

        String dir = DATA_DIR.resolve("operator-libs").toString();
        // Sets the folder that uploads write to; the GET below must return exactly the path that
        // was set.
        assertThat(post(API + "/operators/custom-path", Map.of("path", dir)).get("success")).isEqualTo(true);
        assertThat(data(API + "/operators/custom-path")).isEqualTo(dir);

        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        // An operator without a name is rejected, and so is text that is not JSON. Neither leaves
        // an entry, which the empty custom list below confirms.
        Map<?, ?> bad = post(API + "/operators/upload", new HttpEntity<>("{\"operators\": [{\"id\": \"no_name\"}]}", json));
        assertThat(bad.get("success")).isEqualTo(false);
        assertThat(post(API + "/operators/upload", new HttpEntity<>("{not json", json)).get("success")).isEqualTo(false);
        assertThat((List<?>) data(API + "/operators/custom")).isEmpty();

        // A valid library holds one operator with a required number parameter n. In its SQL
        // template, ${input} stands for the column expression and ${n} for the parameter.
        Map<?, ?> ok = post(API + "/operators/upload", new HttpEntity<>("""
                {"version": "1", "operators": [{"id": "keep_first", "name": "Keep first",
                 "params": [{"name": "n", "type": "number", "required": true}], "sqlTemplate": "SUBSTR(${input}, 1, ${n})"}]}
                """, json));
        // The upload is stored as mixcompute-operators.json in the custom path. Afterwards the
        // combined /operators list holds built-in and custom entries together.
        assertThat(((Map<?, ?>) ok.get("data")).get("path")).isEqualTo(dir + "/mixcompute-operators.json");
        assertThat(values(API + "/operators/custom", "id")).containsExactly("keep_first");
        assertThat(values(API + "/operators", "id")).contains("trim", "keep_first");
    }

    @Test
    void tableContextAndSqlPreviewOfATask() {
        // A partitioned table, so the context must flag dt as a partition column.
        sql("CREATE TABLE ctx_t (id BIGINT, name STRING) PARTITIONED BY (dt STRING);");
        Map<?, ?> context = (Map<?, ?>) data(API + "/tables/ctx_t/context?connectionId=" + connectionId + "&project=mixcompute_test");
        assertThat(context.get("columns").toString()).contains("name=id", "name=name", "name=dt, type=STRING, comment=, isPartition=true");
        assertThat(context.get("isDeltaTable")).isEqualTo(false);

        // Two steps write the same column, so the second wraps the first. The pattern o' also
        // tests quote escaping.
        String id = (String) createTask("ctx_t", List.of(
                Map.of("operatorId", "trim", "column", "name"),
                Map.of("operatorId", "regexp_replace", "column", "name", "params", Map.of("pattern", "o'"), "outputColumn", "name"))).get("id");
        Map<?, ?> preview = (Map<?, ?>) post(API + "/tasks/" + id + "/preview-sql", null).get("data");
        // Worked case: trim, then regexp_replace on name, gives REGEXP_REPLACE(TRIM(`name`),
        // 'o\'', ''). The quote in the pattern is escaped with a backslash, and the replacement is
        // empty because none was given. The UPDATE writes the result back into name.
        assertThat(preview.get("sql")).isEqualTo("UPDATE `mixcompute_test`.`ctx_t` SET `name` = REGEXP_REPLACE(TRIM(`name`), 'o\\'', '');");
        // The fallback rewrites the whole table with INSERT OVERWRITE and a dynamic partition on
        // dt. It selects every column in table order, puts the changed column under its own name
        // and keeps the partition column last.
        assertThat(preview.get("fallbackSql")).isEqualTo("INSERT OVERWRITE TABLE `mixcompute_test`.`ctx_t` PARTITION (`dt`) SELECT `id`, "
                + "REGEXP_REPLACE(TRIM(`name`), 'o\\'', '') AS `name`, `dt` FROM `mixcompute_test`.`ctx_t`;");

        // Creating a task with an unknown operator id succeeds; the id is refused only when SQL is
        // built from it.
        String unknown = (String) createTask("ctx_t", List.of(Map.of("operatorId", "nosuch", "column", "name"))).get("id");
        assertThat(post(API + "/tasks/" + unknown + "/preview-sql", null).get("message")).isEqualTo("Unknown operator: nosuch");
    }

    @Test
    void publishRunsTheSqlAndStoresInstanceAndLogview() {
        // Points the AI config at the LlmStub, so the ai_classify step gets its SQL expression
        // from LlmReplies.
        assertThat(post("/api/v1/ai-config", Map.of("apiUrl", llm.apiUrl(), "apiKey", "test-key", "model", "stub-model")).get("success")).isEqualTo(true);
        sql("CREATE TABLE pub_t (id BIGINT, name STRING, kind STRING);");
        // The spaces around ann and the NULL kinds are what trim, upper and the classifier must
        // change.
        sql("INSERT INTO pub_t VALUES (1, '  ann ', NULL), (2, 'bob', NULL);");
        // LlmReplies turns the labels "ann, other" into CASE WHEN LOWER(x) LIKE '%ann%' THEN 'ann'
        // ELSE 'other' END. So ANN gets ann and BOB gets other, as the assertion below expects.
        String id = (String) createTask("pub_t", List.of(
                Map.of("operatorId", "trim", "column", "name"), Map.of("operatorId", "upper", "column", "name"),
                Map.of("operatorId", "ai_classify", "column", "name", "outputColumn", "kind", "params", Map.of("labels", "ann, other")))).get("id");

        Map<?, ?> result = (Map<?, ?>) post(API + "/tasks/" + id + "/publish", null).get("data");
        assertThat(result.get("success")).as(String.valueOf(result.get("error"))).isEqualTo(true);
        assertThat(sql("SELECT name, kind FROM pub_t ORDER BY id;")).isEqualTo(List.of(
                Map.of("name", "ANN", "kind", "ann"), Map.of("name", "BOB", "kind", "other")));

        Map<?, ?> task = (Map<?, ?>) data(API + "/tasks/" + id);
        assertThat(task.get("status")).isEqualTo("published");
        // Publish stores the instance id it ran on the task, and the stored logview URL contains
        // that id.
        assertThat(task.get("latestInstanceId")).isEqualTo(result.get("instanceId")).isNotNull();
        assertThat((String) task.get("latestLogviewUrl")).contains((String) result.get("instanceId"));
        // Only the start of the SQL is fixed. The kind expression comes from the LLM, so the check
        // stops at its opening parenthesis.
        assertThat((String) task.get("latestSql")).startsWith("UPDATE `mixcompute_test`.`pub_t` SET `name` = UPPER(TRIM(`name`)), `kind` = (");
    }
}
