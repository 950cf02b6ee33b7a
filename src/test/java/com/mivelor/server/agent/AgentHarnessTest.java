/*
 * Runs AgentHarness and CiCdTestRunner against the real AgentEngine, with the LLM stub as the
 * active model and a connection whose bench_orders table AgentRun fills. One goal is recorded to a
 * file under the test's temporary directory and read back. It then runs again as a one-case
 * regression suite, whose JSON report lands under reports/. Finally it is benchmarked, saved as
 * the baseline, and compared against that same baseline.
 */
package com.mivelor.server.agent;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.TestDataDir;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.harness.AgentHarness;
import com.mivelor.server.agent.harness.BenchmarkResult;
import com.mivelor.server.agent.harness.CiCdTestRunner;
import com.mivelor.server.agent.harness.ExecutionRecord;
import com.mivelor.server.service.AIConfigService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

/** Harness: one goal run by the real engine is recorded, replayed from its file, and checked by the CI runner. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AgentHarnessTest extends TestDataDir {

    @Autowired
    AgentEngine engine;

    @Autowired
    AIConfigService aiConfig;

    @Autowired
    ConnectionService connections;

    @Autowired
    QueryService queries;

    @Test
    void goalIsRecordedReplayedAndPassesTheRegressionSuite(@TempDir Path dir) throws Exception {
        AgentRun.useLlmStandIn(aiConfig);
        AgentRun.connectWithOrders(connections, queries, "harness");
        String goal = "执行 SQL: SELECT region, SUM(amount) AS total_amount FROM bench_orders GROUP BY region ORDER BY region";

        // The recordings directory handed to the harness is the parent of the file recordExecution
        // writes below.
        AgentHarness harness = new AgentHarness(engine, dir.resolve("recordings"));
        AgentContext context = new AgentContext();
        context.setSessionId("harness-record");
        context.setGoal(goal);
        Path recording = dir.resolve("recordings/orders.bin");
        ExecutionRecord recorded = harness.recordExecution(goal, context, recording);
        assertThat(recorded.isSuccess()).isTrue();

        // replayExecution reads only the file, so every check on replayed is a check on what was
        // written.
        ExecutionRecord replayed = harness.replayExecution(recording);
        assertThat(replayed.getGoal()).isEqualTo(goal);
        assertThat(replayed.isSuccess()).isTrue();
        // The replayed duration must equal the recorded one, which shows it comes from the file
        // and not from a new run; isPositive rules out an unset duration.
        assertThat(replayed.getDurationMs()).isEqualTo(recorded.getDurationMs()).isPositive();
        // 15.5 is the east total, 10.5 + 5.0 from the two east rows AgentRun inserts; west has the
        // single 20.0 row.
        assertThat(replayed.getResult()).contains("east", "15.5", "west");

        CiCdTestRunner runner = new CiCdTestRunner(engine, dir);
        CiCdTestRunner.RegressionTestResult suite = runner.runRegressionSuite(List.of(
                new CiCdTestRunner.TestCase("orders-by-region", goal, r -> r.isSuccess() && r.getResult().contains("west"))));
        // 1.0 means the only case passed: its predicate wants a successful run whose result
        // mentions west.
        assertThat(suite.getPassRate()).isEqualTo(1.0);
        // The runner writes its report under reports/ in the base directory it was given;
        // Files.list holds a directory handle, hence the try-with-resources.
        try (var reports = Files.list(dir.resolve("reports"))) {
            Path report = reports.findFirst().orElseThrow();
            assertThat(report.getFileName().toString()).startsWith("regression_");
            assertThat(new ObjectMapper().readTree(report.toFile()).at("/results/0/passed").asBoolean()).isTrue();
        }
        BenchmarkResult benchmark = runner.runPerformanceBenchmark(List.of(goal), 1);
        runner.saveAsBaseline(benchmark);
        // The benchmark is compared with the baseline just saved from it, so the comparison must
        // report Performance OK.
        assertThat(runner.compareWithBaseline(benchmark).getMessage()).startsWith("Performance OK");
    }
}
