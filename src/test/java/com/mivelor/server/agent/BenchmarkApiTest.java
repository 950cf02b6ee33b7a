/*
 * Exercises the benchmark HTTP endpoints end to end in one test, with benchmark.enabled=true set
 * on the context. It first points the AI config at the model used by AgentRun and creates a
 * connection holding an orders table. It then lists the dataset's cases, runs all of them, runs
 * one by id, and reads the stored runs back. The order matters because the later lookups use the
 * run ids returned by the earlier runs.
 */
package com.mivelor.server.agent;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

import com.mivelor.server.TestDataDir;
import com.mivelor.server.service.AIConfigService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

/** Benchmark: the dataset's cases run through the agent loop (LLM and MaxCompute stand-ins) and are kept as runs. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "benchmark.enabled=true")
class BenchmarkApiTest extends TestDataDir {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    AIConfigService aiConfig;

    @Autowired
    ConnectionService connections;

    @Autowired
    QueryService queries;

    @Test
    @SuppressWarnings("unchecked")
    void casesRunAllAndByIdAndRunsAreKept() throws Exception {
        // Every case is expected to reach PASS, which rests on the model configuration and the
        // orders data set up by these two calls before any run.
        AgentRun.useLlmStandIn(aiConfig);
        AgentRun.connectWithOrders(connections, queries, "bench");

        Map<String, Object> cases = rest.getForObject("/api/benchmark/cases", Map.class);
        // containsExactly fixes both the three case ids and their order. Adding or reordering
        // dataset cases breaks this line, and index 1 further down is the orders-by-region case.
        assertThat((List<Map<String, Object>>) cases.get("cases")).extracting(c -> c.get("id"))
                .containsExactly("orders-count", "orders-by-region", "list-projects-route");

        Map<String, Object> all = rest.postForObject("/api/benchmark/run", null, Map.class);
        List<Map<String, Object>> results = (List<Map<String, Object>>) all.get("results");
        assertThat(results).extracting(r -> r.get("verdict")).containsOnly("PASS");
        // results.get(1) assumes the results keep the order of the case list, so this is the
        // orders-by-region answer with both regions and the 15.5 value.
        assertThat(results.get(1).get("result")).asString().contains("east", "15.5", "west");

        Map<String, Object> byId = rest.postForObject("/api/benchmark/run-by-ids", Map.of("ids", List.of("orders-by-region")), Map.class);
        assertThat(byId.get("totalCases")).isEqualTo(1);
        assertThat(byId.get("passedCount")).isEqualTo(1);
        // An empty id list is rejected with 400 rather than producing an empty run.
        assertThat(rest.postForEntity("/api/benchmark/run-by-ids", Map.of("ids", List.of()), Map.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);

        List<Map<String, Object>> runs = rest.getForObject("/api/benchmark/runs", List.class);
        // contains is used rather than containsExactly, so the list may also hold runs other than
        // the two made here.
        assertThat(runs).extracting(r -> r.get("runId")).contains(all.get("runId"), byId.get("runId"));
        // The single-case run passed its one case, so its stored pass rate reads back as 1.0. An
        // unknown run id gives 404.
        assertThat(rest.getForObject("/api/benchmark/runs/" + byId.get("runId"), Map.class).get("passRate")).isEqualTo(1.0);
        assertThat(rest.getForEntity("/api/benchmark/runs/nope", Map.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}
