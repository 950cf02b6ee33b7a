/*
 * Runs agent goals through an AgentEngine as a regression suite, benchmarks goals through
 * AgentHarness, and compares benchmark results with a stored baseline, writing JSON files under a
 * base directory. runRegressionSuite executes each TestCase in a fresh session, judges it with the
 * case's validator, and saves a timestamped report. runPerformanceBenchmark and
 * compareWithBaseline form a second path, and saveAsBaseline writes the file that
 * compareWithBaseline later reads. The reports and recordings directories are fixed at
 * construction and shared by every call.
 */
package com.mivelor.server.agent.harness;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.ReActResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CI/CD 测试运行器
 *
 * 目标：
 * - 支持自动化回归测试
 * - 性能基准对比
 * - 持续集成流水线支持
 *
 * 功能：
 * - 回归测试套件
 * - 性能基准测试
 * - 结果对比分析
 * - 失败用例记录
 */
public class CiCdTestRunner {

    private static final Logger log = LoggerFactory.getLogger(CiCdTestRunner.class);
    /**
     * findAndRegisterModules picks up Jackson modules on the classpath, which Instant fields need
     * to serialize. Ignoring unknown properties lets a baseline file with extra fields still load.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().findAndRegisterModules()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final AgentEngine engine;
    private final Path reportDir;
    private final Path recordingsDir;

    public CiCdTestRunner(AgentEngine engine, Path baseDir) {
        this.engine = engine;
        // Both directories sit under baseDir. Reports hold regression reports and baseline.json,
        // and recordings is handed to AgentHarness.
        this.reportDir = baseDir.resolve("reports");
        this.recordingsDir = baseDir.resolve("recordings");

        // A failure here is only logged, so the runner is still built; later writes into a missing
        // directory fail and are logged by their own catch blocks.
        try {
            Files.createDirectories(reportDir);
            Files.createDirectories(recordingsDir);
        } catch (IOException e) {
            log.warn("[CiCdTestRunner] Failed to create directories", e);
        }
    }

    /**
     * 运行回归测试套件
     */
    public RegressionTestResult runRegressionSuite(List<TestCase> testCases) {
        log.info("[CiCdTestRunner] Starting regression test suite with {} test cases", testCases.size());

        Instant startTime = Instant.now();
        List<TestCaseResult> results = new ArrayList<>();

        for (TestCase testCase : testCases) {
            log.info("[CiCdTestRunner] Running test case: {}", testCase.getName());

            try {
                // A random session id per case keeps each case's engine session apart from the
                // others.
                String sessionId = UUID.randomUUID().toString();
                Instant testStart = Instant.now();

                ReActResult result = engine.execute(sessionId, testCase.getGoal(), null);

                long duration = java.time.Duration.between(testStart, Instant.now()).toMillis();
                // The validator receives the raw result, which may be null. A null Boolean from it
                // throws on unboxing and is caught below as an error.
                boolean passed = testCase.getValidator().apply(result);

                TestCaseResult testResult = new TestCaseResult(
                        testCase.getName(),
                        passed,
                        duration,
                        result != null ? result.getResult() : "No result",
                        passed ? null : "Validation failed"
                );

                results.add(testResult);

                if (passed) {
                    log.info("[CiCdTestRunner] ✓ Test passed: {} ({}ms)", testCase.getName(), duration);
                } else {
                    log.error("[CiCdTestRunner] ✗ Test failed: {} ({}ms)", testCase.getName(), duration);
                }

            } catch (Exception e) {
                log.error("[CiCdTestRunner] ✗ Test error: {}", testCase.getName(), e);
                results.add(new TestCaseResult(
                        testCase.getName(),
                        false,
                        0,
                        null,
                        e.getMessage()
                ));
            }
        }

        // endTime below is a second clock reading, so it can be slightly later than startTime plus
        // totalDuration.
        long totalDuration = java.time.Duration.between(startTime, Instant.now()).toMillis();

        RegressionTestResult suiteResult = new RegressionTestResult(
                startTime,
                Instant.now(),
                totalDuration,
                testCases.size(),
                results
        );

        // 保存报告
        saveReport(suiteResult);

        // failed is derived from results.size(), so errored cases count as failed.
        long passed = results.stream().filter(TestCaseResult::isPassed).count();
        long failed = results.size() - passed;

        log.info("[CiCdTestRunner] Regression test suite completed:");
        log.info("[CiCdTestRunner]   Total: {}", testCases.size());
        log.info("[CiCdTestRunner]   Passed: {}", passed);
        log.info("[CiCdTestRunner]   Failed: {}", failed);
        log.info("[CiCdTestRunner]   Duration: {}ms", totalDuration);

        return suiteResult;
    }

    /**
     * 运行性能基准测试
     */
    public BenchmarkResult runPerformanceBenchmark(List<String> goals, int iterations) {
        log.info("[CiCdTestRunner] Starting performance benchmark: {} goals, {} iterations",
                goals.size(), iterations);

        // A new harness is built on each call, sharing this runner's engine and recordings
        // directory.
        AgentHarness harness = new AgentHarness(engine, recordingsDir);
        return harness.runBenchmark(goals, iterations);
    }

    /**
     * 比较当前结果与基线
     */
    public PerformanceComparison compareWithBaseline(BenchmarkResult currentResult) {
        // 加载基线结果
        BenchmarkResult baseline = loadBaseline();

        // A missing or unreadable baseline gives zero changes, isRegression false, and the "No
        // baseline found" message.
        if (baseline == null) {
            return new PerformanceComparison(
                    currentResult,
                    null,
                    "No baseline found"
            );
        }

        double currentAvgDuration = calculateAverageDuration(currentResult);
        double baselineAvgDuration = calculateAverageDuration(baseline);

        double durationChange = currentAvgDuration - baselineAvgDuration;
        // A zero baseline average yields 0% to avoid dividing by zero. For example, baseline 200
        // ms and current 230 ms give +30 ms, which is +15%.
        double durationChangePercent = baselineAvgDuration == 0 ? 0 :
                (durationChange / baselineAvgDuration) * 100;

        double currentSuccessRate = currentResult.getOverallSuccessRate();
        double baselineSuccessRate = baseline.getOverallSuccessRate();
        double successRateChange = currentSuccessRate - baselineSuccessRate;

        // 检查是否退化
        boolean isRegression = durationChangePercent > 10 || successRateChange < -0.05;

        String message = isRegression ?
                String.format("Performance regression: duration +%.1f%%, success rate %.1f%%",
                        durationChangePercent, successRateChange * 100) :
                String.format("Performance OK: duration %.1f%%, success rate %.1f%%",
                        durationChangePercent, successRateChange * 100);

        return new PerformanceComparison(
                currentResult,
                baseline,
                durationChangePercent,
                successRateChange,
                isRegression,
                message
        );
    }

    /**
     * Returns the mean of per-task means, unweighted by how many durations each task has. Tasks
     * with no durations count as 0 and pull the mean down: task A [100, 300] averages 200 and task
     * B [] counts 0, giving (200 + 0) / 2 = 100.
     */
    private double calculateAverageDuration(BenchmarkResult result) {
        if (result == null || result.getTaskResults() == null || result.getTaskResults().isEmpty()) {
            return 0;
        }

        return result.getTaskResults().stream()
                .mapToDouble(task -> {
                    if (task.getDurations() == null || task.getDurations().isEmpty()) return 0;
                    return task.getDurations().stream().mapToLong(Long::longValue).average().orElse(0);
                })
                .average()
                .orElse(0);
    }

    /**
     * 保存基线结果
     */
    public void saveAsBaseline(BenchmarkResult result) {
        // The fixed file name means each save replaces the previous baseline, and loadBaseline
        // reads this same path.
        Path baselineFile = reportDir.resolve("baseline.json");
        try {
            objectMapper.writeValue(baselineFile.toFile(), result);
            log.info("[CiCdTestRunner] Baseline saved to {}", baselineFile);
        } catch (IOException e) {
            log.error("[CiCdTestRunner] Failed to save baseline", e);
        }
    }

    private BenchmarkResult loadBaseline() {
        Path baselineFile = reportDir.resolve("baseline.json");
        // Null, whether from a missing file or from a parse failure, is the signal
        // compareWithBaseline checks.
        if (!Files.exists(baselineFile)) {
            return null;
        }

        try {
            return objectMapper.readValue(baselineFile.toFile(), BenchmarkResult.class);
        } catch (IOException e) {
            log.warn("[CiCdTestRunner] Failed to load baseline", e);
            return null;
        }
    }

    private void saveReport(RegressionTestResult result) {
        // The name has second resolution, so two suites finishing in the same second write the
        // same file, the later replacing the earlier.
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
                .format(LocalDateTime.now());
        Path reportFile = reportDir.resolve("regression_" + timestamp + ".json");

        try {
            // Jackson serializes the result through its getters, not toReport, so passedCount,
            // failedCount and passRate appear as computed properties.
            objectMapper.writeValue(reportFile.toFile(), result);
            log.info("[CiCdTestRunner] Report saved to {}", reportFile);
        } catch (IOException e) {
            log.error("[CiCdTestRunner] Failed to save report", e);
        }
    }

    // ==================== 数据类 ====================

    /**
     * 测试用例
     */
    public static class TestCase {
        private final String name;
        private final String goal;
        private final Function<ReActResult, Boolean> validator;

        public TestCase(String name, String goal, Function<ReActResult, Boolean> validator) {
            this.name = name;
            this.goal = goal;
            this.validator = validator;
        }

        public String getName() { return name; }
        public String getGoal() { return goal; }
        public Function<ReActResult, Boolean> getValidator() { return validator; }
    }

    /**
     * 测试用例结果
     */
    public static class TestCaseResult {
        private final String name;
        private final boolean passed;
        private final long durationMs;
        private final String summary;
        private final String error;

        public TestCaseResult(String name, boolean passed, long durationMs,
                              String summary, String error) {
            this.name = name;
            this.passed = passed;
            this.durationMs = durationMs;
            this.summary = summary;
            this.error = error;
        }

        public String getName() { return name; }
        public boolean isPassed() { return passed; }
        public long getDurationMs() { return durationMs; }
        public String getSummary() { return summary; }
        public String getError() { return error; }
    }

    /**
     * 回归测试结果
     */
    public static class RegressionTestResult {
        private final Instant startTime;
        private final Instant endTime;
        private final long totalDurationMs;
        private final int totalTests;
        private final List<TestCaseResult> results;

        public RegressionTestResult(Instant startTime, Instant endTime, long totalDurationMs,
                                    int totalTests, List<TestCaseResult> results) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.totalDurationMs = totalDurationMs;
            this.totalTests = totalTests;
            this.results = results;
        }

        public long getPassedCount() {
            return results.stream().filter(TestCaseResult::isPassed).count();
        }

        public long getFailedCount() {
            return results.stream().filter(r -> !r.isPassed()).count();
        }

        public double getPassRate() {
            // With 3 passed out of 4 tests this gives 0.75; an empty suite gives 0 rather than
            // dividing by zero.
            return totalTests == 0 ? 0 : (double) getPassedCount() / totalTests;
        }

        public Instant getStartTime() { return startTime; }
        public Instant getEndTime() { return endTime; }
        public long getTotalDurationMs() { return totalDurationMs; }
        public int getTotalTests() { return totalTests; }
        public List<TestCaseResult> getResults() { return results; }

        /**
         * Builds a plain ordered map with computed counts alongside the stored fields, as an
         * explicit alternative to getter-based serialization.
         */
        public Map<String, Object> toReport() {
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("startTime", startTime.toString());
            report.put("endTime", endTime.toString());
            report.put("totalDurationMs", totalDurationMs);
            report.put("totalTests", totalTests);
            report.put("passedCount", getPassedCount());
            report.put("failedCount", getFailedCount());
            report.put("passRate", getPassRate());
            // summary / error 可能为 null，故不使用 Map.of
            report.put("results", results.stream()
                    .map(r -> {
                        Map<String, Object> entry = new LinkedHashMap<>();
                        entry.put("name", r.getName());
                        entry.put("passed", r.isPassed());
                        entry.put("durationMs", r.getDurationMs());
                        entry.put("summary", r.getSummary());
                        entry.put("error", r.getError());
                        return entry;
                    })
                    .toList());
            return report;
        }
    }

    /**
     * 性能比较结果
     */
    public static class PerformanceComparison {
        private final BenchmarkResult current;
        private final BenchmarkResult baseline;
        private final double durationChangePercent;
        private final double successRateChange;
        private final boolean isRegression;
        private final String message;

        public PerformanceComparison(BenchmarkResult current, BenchmarkResult baseline, String message) {
            this(current, baseline, 0, 0, false, message);
        }

        public PerformanceComparison(BenchmarkResult current, BenchmarkResult baseline,
                                     double durationChangePercent, double successRateChange,
                                     boolean isRegression, String message) {
            this.current = current;
            this.baseline = baseline;
            this.durationChangePercent = durationChangePercent;
            this.successRateChange = successRateChange;
            this.isRegression = isRegression;
            this.message = message;
        }

        public BenchmarkResult getCurrent() { return current; }
        public BenchmarkResult getBaseline() { return baseline; }
        public double getDurationChangePercent() { return durationChangePercent; }
        public double getSuccessRateChange() { return successRateChange; }
        public boolean isRegression() { return isRegression; }
        public String getMessage() { return message; }

        public Map<String, Object> toReport() {
            // current / baseline 可能为 null，故不使用 Map.of
            Map<String, Object> report = new LinkedHashMap<>();
            // Each side is rendered through BenchmarkResult.toReport, and a missing baseline stays
            // null.
            report.put("current", current != null ? current.toReport() : null);
            report.put("baseline", baseline != null ? baseline.toReport() : null);
            report.put("durationChangePercent", durationChangePercent);
            report.put("successRateChange", successRateChange);
            report.put("isRegression", isRegression);
            report.put("message", message);
            return report;
        }
    }
}
