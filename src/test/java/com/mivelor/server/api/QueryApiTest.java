/*
 * Runs SQL through the query endpoints: async submit and status polling, result fetch, progress,
 * logview, cancel with log streaming, queries in a second project, and file snapshots taken at
 * execution. All calls share one connection and a nums table holding 1, 2 and 3, set up lazily
 * before the first test. The helpers in StandInApi add the X-Connection-Id header and unwrap the
 * "data" envelope.
 */
package com.mivelor.server.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;

/** SQL run through the query endpoints against the MaxCompute stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class QueryApiTest extends StandInApi {

    /**
     * Static so the connection and seed table survive the new test instance that JUnit creates for
     * each test.
     */
    private static String cid;

    /**
     * Runs before each test but does its work only while cid is null, so the table is created and
     * seeded only once.
     */
    @BeforeEach
    void project() {
        if (cid == null) {
            cid = connect("queries", "qry_p");
            run(cid, "CREATE TABLE nums (n BIGINT);", null);
            run(cid, "INSERT INTO nums VALUES (1), (2), (3);", null);
        }
    }

    /**
     * Submits without waiting and returns the instance id used by the per-instance endpoints.
     */
    private String submit(Map<String, Object> body) {
        return (String) data(call(HttpMethod.POST, "/api/v1/queries/execute", cid, body)).get("instanceId");
    }

    /**
     * Sleeps 50 ms before each poll and stops only on the status "Terminated"; it has no deadline
     * of its own.
     */
    private Map<?, ?> awaitStatus(String id) throws InterruptedException {
        Map<?, ?> status;
        do {
            Thread.sleep(50);
            status = data(get("/api/v1/queries/" + id + "/status", cid));
        } while (!"Terminated".equals(status.get("status")));
        return status;
    }

    @Test
    void submittedQueryIsFollowedAndFetched() throws Exception {
        // A SET statement before the SELECT checks that a script with a settings line still runs
        // and returns the SELECT's rows.
        String id = submit(Map.of("sql", "SET odps.sql.type.system.odps2=true;\nSELECT n FROM nums ORDER BY n;"));
        assertThat(awaitStatus(id).get("terminationStatus")).isEqualTo("SUCCESS");
        // progress is read under the task name the SDK submits
        assertThat(list(get("/api/v1/queries/" + id + "/progress", cid))).hasSize(1);

        // Rows come back as column-to-value maps in ORDER BY order.
        Map<?, ?> result = data(get("/api/v1/queries/" + id + "/result", cid));
        assertThat(result.get("rows")).isEqualTo(List.of(Map.of("n", 1), Map.of("n", 2), Map.of("n", 3)));
        assertThat(data(get("/api/v1/queries/" + id + "/fetch-status", cid)).get("phase")).isEqualTo("DONE");
        // a second fetch has no executor left and reads the task's CSV result
        assertThat(data(get("/api/v1/queries/" + id + "/result", cid)).get("rowCount")).isEqualTo(3);

        // Logview takes the connection as a query parameter instead of the header.
        Map<?, ?> logview = data(rest.getForObject("/api/v1/queries/" + id + "/logview?connectionId=" + cid, Map.class));
        assertThat(logview.get("status")).isEqualTo("SUCCESS");
        assertThat((String) logview.get("logviewUrl")).contains("i=" + id);
        // Execution history is stored under the instance id and records the row count.
        assertThat(data(rest.getForObject("/api/v1/storage/history/" + id, Map.class)).get("rowCount")).isEqualTo(3);
    }

    @Test
    void asyncRunReturnsRowsAndASyntaxErrorFails() throws Exception {
        assertThat(data(run(cid, "SELECT count(*) AS c FROM nums;", null)).get("rows")).isEqualTo(List.of(Map.of("c", 3)));
        // A synchronous run of bad SQL gives an envelope whose message ends with the server's
        // failure text instead of rows.
        assertThat((String) run(cid, "SELEC oops;", null).get("message")).endsWith("查询执行失败");

        String id = submit(Map.of("sql", "SELEC oops;"));
        assertThat(awaitStatus(id).get("terminationStatus")).isEqualTo("FAILED");
        // exchange with the helper's headers is used here because the whole body is read,
        // including its message on failure.
        Map<?, ?> failed = rest.exchange("/api/v1/queries/" + id + "/result", HttpMethod.GET,
                new org.springframework.http.HttpEntity<>(headers()), Map.class).getBody();
        // The message carries the error code and echoes the faulty SQL.
        assertThat((String) failed.get("message")).contains("SQL 执行失败: ODPS-0130071", "SELEC oops");
    }

    @Test
    void runningQueryIsCancelledAndItsLogLinesAreStreamed() throws Exception {
        // The recursive count to 100000000 keeps the instance running long enough for the cancel
        // that follows to hit it.
        String id = submit(Map.of("sql", "WITH RECURSIVE r(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM r WHERE n < 100000000) SELECT count(*) AS c FROM r;"));
        call(HttpMethod.POST, "/api/v1/queries/" + id + "/cancel", cid, null);
        assertThat(awaitStatus(id).get("terminationStatus")).isEqualTo("CANCELLED");

        // the stream stays open; read the snapshot's lines only
        HttpResponse<Stream<String>> stream = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(rest.getRootUri() + "/api/v1/queries/" + id + "/logs/stream")).build(),
                HttpResponse.BodyHandlers.ofLines());
        // Only the first two lines are read, the event name and the snapshot data line, and
        // closing the stream ends the request.
        try (Stream<String> lines = stream.body()) {
            assertThat(lines.limit(2).toList()).satisfiesExactly(
                    event -> assertThat(event).isEqualTo("event:snapshot"),
                    snapshot -> assertThat(snapshot).contains("Instance cancelled: " + id));
        }
    }

    @Test
    void queryInAnotherProjectIsFollowedThere() throws Exception {
        // The third argument runs the CREATE in project qry_other instead of the connection's
        // default project.
        run(cid, "CREATE TABLE other_t (k STRING);", "qry_other");
        String id = submit(Map.of("sql", "SELECT count(*) AS c FROM other_t;", "project", "qry_other"));
        assertThat(awaitStatus(id).get("terminationStatus")).isEqualTo("SUCCESS");
        // The logview URL names the project the query ran in, not the connection's default.
        assertThat((String) data(get("/api/v1/queries/" + id + "/logview", cid)).get("logviewUrl")).contains("p=qry_other&i=" + id);
        assertThat(data(get("/api/v1/queries/" + id + "/result", cid)).get("rows")).isEqualTo(List.of(Map.of("c", 0)));
        // Table preview takes the project as a query parameter.
        assertThat(data(get("/api/v1/tables/other_t/preview?project=qry_other", cid)).get("rowCount")).isEqualTo(0);
    }

    @Test
    void executionSnapshotsAreListedRestoredDiffedAndDeleted() {
        // filePath and fileContent make the submit store a pre-execution snapshot of the file.
        submit(Map.of("sql", "SELECT 1;", "filePath", "snap/q.sql", "fileContent", "SELECT 1;"));
        rest.postForObject("/api/v1/storage/files/save", Map.of("path", "snap/q.sql", "content", "SELECT 2;"), Map.class);

        // Element 0 of the version list is expected to be the pre-execution snapshot even after
        // the save.
        Map<?, ?> v1 = (Map<?, ?>) list(rest.getForObject("/api/v1/storage/files/versions?path=snap/q.sql", Map.class)).get(0);
        assertThat(v1.get("snapshotType")).isEqualTo("pre-execution");
        // Restoring v1 puts its content back and adds a new version, which becomes element 0.
        rest.postForObject("/api/v1/storage/files/versions/restore/" + v1.get("id"), null, Map.class);
        assertThat(rest.getForObject("/api/v1/storage/files/content?path=snap/q.sql", Map.class).get("data")).isEqualTo("SELECT 1;");

        List<?> versions = list(rest.getForObject("/api/v1/storage/files/versions?path=snap/q.sql", Map.class));
        Map<?, ?> v2 = (Map<?, ?>) versions.get(0);
        assertThat(v2.get("description")).isEqualTo("Restored from v1");
        // The "right" side of the diff holds the second id's content, the restored text.
        Map<?, ?> diff = data(rest.getForObject("/api/v1/storage/files/versions/diff?id1=" + v1.get("id") + "&id2=" + v2.get("id"), Map.class));
        assertThat(((Map<?, ?>) diff.get("right")).get("content")).isEqualTo("SELECT 1;");
        // Deleting the restore version leaves only the original snapshot.
        rest.delete("/api/v1/storage/files/versions/" + v2.get("id"));
        assertThat(list(rest.getForObject("/api/v1/storage/files/versions?path=snap/q.sql", Map.class))).hasSize(1);
    }

    /**
     * Fully qualified because only HttpMethod is imported in this file.
     */
    private org.springframework.http.HttpHeaders headers() {
        org.springframework.http.HttpHeaders h = new org.springframework.http.HttpHeaders();
        h.set("X-Connection-Id", cid);
        return h;
    }
}
