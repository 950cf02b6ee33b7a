/*
 * Exposes benchmark execution and lookup over HTTP under /api/benchmark, passing every request to
 * BenchmarkService and wrapping its results in ResponseEntity. The controller is registered only
 * when the property benchmark.enabled equals "true"; with the flag absent or set to anything else,
 * none of these routes exist. The POST endpoints start runs and return their results, and the GET
 * endpoints read cases and stored runs back from the service. The controller keeps no state of its
 * own.
 */
package com.mivelor.server.agent;

import com.mivelor.server.agent.core.BenchmarkService;
import com.mivelor.server.agent.dto.BenchmarkCaseV2;
import com.mivelor.server.agent.dto.BenchmarkRun;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Benchmark 控制器
 * 
 * 提供 Benchmark 执行和查询的 REST API
 */
@RestController
@RequestMapping("/api/benchmark")
@ConditionalOnProperty(prefix = "benchmark", name = "enabled", havingValue = "true")
public class BenchmarkController {

    private final BenchmarkService benchmarkService;

    public BenchmarkController(BenchmarkService benchmarkService) {
        this.benchmarkService = benchmarkService;
    }

    /**
     * 执行完整 benchmark 评测
     * POST /api/benchmark/run
     * 
     * @param tag 可选的标签
     * @return 评测结果摘要
     */
    @PostMapping("/run")
    public ResponseEntity<BenchmarkRun> runAll(
            @RequestParam(required = false) String tag) {
        // The tag is null when the query parameter is omitted and is passed through unchanged. The
        // run comes back with status 200 once the service call returns.
        BenchmarkRun run = benchmarkService.runAll(tag);
        return ResponseEntity.ok(run);
    }

    /**
     * 按 ID 执行指定 case
     * POST /api/benchmark/run-by-ids
     * Body: {"ids": [...]}
     */
    @PostMapping("/run-by-ids")
    public ResponseEntity<BenchmarkRun> runByIds(@RequestBody Map<String, List<String>> body) {
        // A body without an "ids" key falls back to an empty list. Both {} and {"ids": []} are
        // therefore answered with 400 and never reach the service.
        List<String> ids = body.getOrDefault("ids", List.of());
        if (ids.isEmpty()) {
            return ResponseEntity.badRequest().build();
        }
        BenchmarkRun run = benchmarkService.runByIds(ids);
        return ResponseEntity.ok(run);
    }

    /**
     * 列出所有测试 case
     * GET /api/benchmark/cases
     */
    @GetMapping("/cases")
    public ResponseEntity<Map<String, Object>> listCases() {
        List<BenchmarkCaseV2> cases = benchmarkService.getLoadedCasesV2();
        // LinkedHashMap keeps insertion order, so the JSON lists totalCases, dataset, source and
        // cases in that sequence. The source value is a fixed label, not read from the service.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("totalCases", cases.size());
        result.put("dataset", benchmarkService.getAuthoritativeDatasetPath());
        result.put("source", "authoritative_v2");
        result.put("cases", cases);
        return ResponseEntity.ok(result);
    }

    /**
     * 获取指定 run 的结果
     * GET /api/benchmark/runs/{runId}
     */
    @GetMapping("/runs/{runId}")
    public ResponseEntity<BenchmarkRun> getRun(@PathVariable String runId) {
        BenchmarkRun run = benchmarkService.getRun(runId);
        // A null from the service means the run id is unknown, and it is mapped to 404 with an
        // empty body.
        if (run == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(run);
    }

    /**
     * 列出所有已执行的 run 摘要
     * GET /api/benchmark/runs
     */
    @GetMapping("/runs")
    public ResponseEntity<List<BenchmarkRun>> listRuns() {
        return ResponseEntity.ok(benchmarkService.listRuns());
    }
}
