/*
 * Opens an MCP client over SSE against the running server and checks the skills it exposes. First
 * the test creates a connection to StandIns.maxCompute() and builds a partitioned mcp_sales table
 * with two rows. It then writes one named SQL snippet under the data directory and indexes it
 * synchronously, so every tool has data to return. Each tool is called through call(), which
 * parses the first text content of the result as JSON; names() and specs() pull one field out of
 * each listed entry. run() submits a statement and waits until its instance reports TERMINATED.
 */
package com.mivelor.server.agent;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;

import com.aliyun.odps.Odps;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.StandIns;
import com.mivelor.server.TestDataDir;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetIndexer;
import com.mivelor.server.dto.ConnectionRequest;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

/** MCP: a client on /mcmcp/sse lists the allowlisted skills and calls each against the MaxCompute stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class McpToolsTest extends TestDataDir {

    @LocalServerPort
    int port;

    @Autowired
    ConnectionService connections;

    @Autowired
    QueryService queries;

    @Autowired
    SqlSnippetIndexer indexer;

    @Autowired
    TestRestTemplate rest;

    /**
     * Set inside the test rather than injected, and call() uses it, so call() works only after
     * initialize().
     */
    McpSyncClient client;

    @Test
    void clientListsAndCallsTheExposedSkills() throws Exception {
        ConnectionRequest req = new ConnectionRequest();
        req.setName("mcp");
        req.setEndpoint(StandIns.maxCompute().endpoint());
        req.setProject("mcp_test");
        req.setAccessKeyId("stand-in-key-id");
        req.setAccessKeySecret("stand-in-key-secret");
        String cid = connections.createConnection(req).getId();
        Odps odps = connections.getClient(cid);
        // Two rows with amounts 9.5 and 0.5 in partition dt='2024-01-01', so the sum checked later
        // is 9.5 + 0.5 = 10.0.
        run(odps, "CREATE TABLE mcp_sales (id BIGINT, amount DOUBLE) COMMENT '销售表' PARTITIONED BY (dt STRING);");
        run(odps, "INSERT INTO mcp_sales PARTITION (dt='2024-01-01') VALUES (1, 9.5), (2, 0.5);");
        Path sqlFile = DATA_DIR.resolve("SQL/mcp/sales.sql");
        Files.createDirectories(sqlFile.getParent());
        // The first comment line gives the snippet its name, which searchSqlKnowledge is expected
        // to return as snippetName.
        Files.writeString(sqlFile, "-- name: mcp_sales_total\n-- 说明：mcp_sales 当日销售额\nSELECT sum(amount) AS total FROM mcp_sales WHERE dt = '2024-01-01';\n");
        // Indexing runs synchronously so the snippet is searchable before the MCP calls begin.
        indexer.initSync();

        // The base URL uses the random port of this test's server, and the SSE endpoint is set
        // explicitly to /mcmcp/sse; requests may take up to 60 seconds.
        client = McpClient.sync(HttpClientSseClientTransport.builder("http://127.0.0.1:" + port).sseEndpoint("/mcmcp/sse").build())
                .requestTimeout(Duration.ofSeconds(60)).build();
        client.initialize();
        // The try/finally closes the client even when an assertion fails, so the SSE session does
        // not outlive the test.
        try {
            // containsExactlyInAnyOrder pins the exposed set: a skill added to or dropped from the
            // list fails here.
            assertThat(client.listTools().tools()).extracting(McpSchema.Tool::name).containsExactlyInAnyOrder(
                    "listProjects", "listTables", "getTableSchema", "getMultiTableSchema", "getTablePartitions",
                    "getTableStatistics", "addPartition", "executeQuery", "searchSqlKnowledge", "executeSqlSnippet",
                    "generateChart", "saveReport");

            Map<String, Object> table = Map.of("connectionId", cid, "project", "mcp_test", "table", "mcp_sales");
            assertThat(names(call("listProjects", Map.of()).get("projects"))).contains("mcp_test");
            assertThat(names(call("listTables", Map.of("connectionId", cid, "project", "mcp_test")).get("tables"))).containsExactly("mcp_sales");
            Map<String, Object> schema = call("getTableSchema", table);
            assertThat(names(schema.get("columns"))).containsExactly("id", "amount");
            assertThat(names(schema.get("partitionColumns"))).containsExactly("dt");
            assertThat(rest.getForObject("/api/v1/knowledge/tables/mcp_test/mcp_sales", Map.class).toString())
                    .contains("comment=销售表", "name=id", "name=amount", "partitioned=true");
            // A record count of 2 matches the two inserted rows.
            assertThat(call("getTableStatistics", table).get("recordCount")).isEqualTo(2);
            Map<String, Object> query = call("executeQuery", Map.of("connectionId", cid,
                    "sql", "SELECT sum(amount) AS total FROM mcp_sales WHERE dt = '2024-01-01'"));
            assertThat(query.get("rows")).isEqualTo(List.of(Map.of("total", 10.0)));

            assertThat(call("addPartition", Map.of("connectionId", cid, "project", "mcp_test", "table", "mcp_sales",
                    "partitionSpec", "dt='2024-01-02'")).get("success")).isEqualTo(true);
            // A spec on region, a column the table is not partitioned by, is expected to come back
            // with success false.
            assertThat(call("addPartition", Map.of("connectionId", cid, "project", "mcp_test", "table", "mcp_sales",
                    "partitionSpec", "region='cn'")).get("success")).isEqualTo(false);
            // The added dt='2024-01-02' partition is listed after the original one.
            assertThat(specs(call("getTablePartitions", table).get("partitions"))).containsExactly("dt='2024-01-01'", "dt='2024-01-02'");

            // The first match is expected to be the indexed snippet. Its id feeds
            // executeSqlSnippet, which runs the same sum and returns 10.0.
            Map<?, ?> snippet = (Map<?, ?>) ((List<?>) call("searchSqlKnowledge", Map.of("query", "mcp_sales 销售额")).get("matches")).get(0);
            assertThat(snippet.get("snippetName")).isEqualTo("mcp_sales_total");
            assertThat(call("executeSqlSnippet", Map.of("connectionId", cid, "snippetId", snippet.get("id"))).get("rows"))
                    .isEqualTo(List.of(Map.of("total", 10.0)));

            Path root = DATA_DIR.resolve("workspace");
            // data is passed as a JSON string. With one string column and one numeric column, dt
            // is expected as the x axis and total as the only y series.
            Map<String, Object> chart = call("generateChart", Map.of("chartType", "bar", "title", "销售额",
                    "data", "[{\"dt\":\"2024-01-01\",\"total\":10.0}]"));
            assertThat(chart.get("xAxis")).isEqualTo("dt");
            assertThat(chart.get("yAxis")).isEqualTo(List.of("total"));
            assertThat((String) chart.get("artifactPath")).startsWith("outputs/charts/");
            Map<String, Object> report = call("saveReport", Map.of("title", "MCP 报告", "content", "# 销售额\n合计 10.0"));
            // The report path is relative to the workspace root, so it is resolved against
            // DATA_DIR/workspace before the file is read.
            assertThat(Files.readString(root.resolve((String) report.get("path")))).contains("合计 10.0");

            // This call goes straight to client.callTool because its result is an error whose
            // text, not JSON, is checked. Leaving out the required table argument must yield
            // isError and a message naming table.
            McpSchema.CallToolResult missing = client.callTool(new McpSchema.CallToolRequest("getTableSchema", Map.of("connectionId", cid)));
            assertThat(missing.isError()).isTrue();
            assertThat(((McpSchema.TextContent) missing.content().get(0)).text()).contains("缺少必需参数: table");
        } finally {
            client.closeGracefully();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String tool, Map<String, Object> args) throws Exception {
        McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest(tool, args));
        // Assumes the first content item is text holding a JSON object, which is why the error
        // case above does not go through this helper.
        return new ObjectMapper().readValue(((McpSchema.TextContent) result.content().get(0)).text(), Map.class);
    }

    private static List<Object> names(Object entries) {
        // Each entry is read as a map and its name field kept; the cast to Object makes the
        // stream's result a List<Object>.
        return ((List<?>) entries).stream().map(e -> (Object) ((Map<?, ?>) e).get("name")).toList();
    }

    private static List<Object> specs(Object entries) {
        return ((List<?>) entries).stream().map(e -> (Object) ((Map<?, ?>) e).get("spec")).toList();
    }

    private void run(Odps odps, String sql) throws InterruptedException {
        String instanceId = queries.submitSQL(odps, sql, null);
        // The status comparison ignores case, and the loop ends only when the instance reports
        // TERMINATED, checking every 100 ms.
        while (!"TERMINATED".equalsIgnoreCase(queries.getInstanceStatus(odps, instanceId).getStatus())) {
            Thread.sleep(100);
        }
    }
}
