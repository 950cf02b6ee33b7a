/*
 * Runs benchmark cases from a JSON dataset against the agent and keeps a bounded history of run
 * reports. Cases are loaded from a classpath resource when the service is built, and
 * loadV2FromStream can replace them later. Each public run method filters the current case list
 * and passes it to runCasesV2Unified. That method sends each case either to full end-to-end
 * evaluation in a temporary session or to routing-only evaluation, then counts verdicts and adds
 * up metrics. The agent engine, session manager and connection service are optional: without the
 * first two, end-to-end cases are skipped, and without the connection service, routing evaluation
 * treats every question as a PLAN route.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;
import com.mivelor.server.agent.dto.BenchmarkCaseV2;
import com.mivelor.server.agent.dto.BenchmarkRun;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.service.ConnectionService;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

/**
 * Spring creates this bean only when the property benchmark.enabled equals "true".
 */
@Service
@ConditionalOnProperty(prefix = "benchmark", name = "enabled", havingValue = "true")
public class BenchmarkService {

    private static final Logger log = LoggerFactory.getLogger(BenchmarkService.class);
    /**
     * Classpath path from the root. It is written into every run's metadata even after
     * loadV2FromStream has replaced the cases.
     */
    private static final String AUTHORITATIVE_BENCHMARK_DATASET = "/benchmark/dev-env-benchmark.json";

    private final RoutingOrchestrator routingOrchestrator;
    /**
     * Null when no ConnectionService bean exists. In that case fastRequestRouter is also null and
     * the project lookup by connection id is skipped.
     */
    @Nullable
    private final ConnectionService connectionService;
    /**
     * Built once in the constructor and null exactly when connectionService is null. Routing
     * evaluation then labels every case PLAN.
     */
    private final FastRequestRouter fastRequestRouter;
    private final BenchmarkDatasetLoader datasetLoader;
    /**
     * Shared with every BenchmarkEventStats instance, which uses it to measure events as
     * serialized JSON bytes.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Injected through a setter and optional. End-to-end cases need both this and sessionManager,
     * otherwise they are skipped.
     */
    @Nullable
    private AgentEngine agentEngine;
    @Nullable
    private SessionManager sessionManager;

    /**
     * Keyed by the short runId. trimAndStoreRun keeps it at no more than MAX_RUN_HISTORY entries
     * by evicting the run with the earliest start time.
     */
    private final Map<String, BenchmarkRun> runHistory = new ConcurrentHashMap<>();
    private static final int MAX_RUN_HISTORY = 20;
    /**
     * Volatile so a list swapped in by loadV2FromStream becomes visible to other threads. Each run
     * streams over whichever reference it reads at its start.
     */
    private volatile List<BenchmarkCaseV2> loadedCasesV2 = List.of();

    public BenchmarkService(
            RoutingOrchestrator routingOrchestrator,
            @Nullable ConnectionService connectionService,
            BenchmarkDatasetLoader datasetLoader) {
        this.routingOrchestrator = routingOrchestrator;
        this.connectionService = connectionService;
        this.fastRequestRouter = connectionService != null ? new FastRequestRouter(connectionService) : null;
        this.datasetLoader = datasetLoader;
        // Loading in the constructor makes cases available before any run. A missing or broken
        // dataset leaves an empty list rather than failing bean creation.
        loadAuthoritativeCases();
    }

    @Autowired(required = false)
    public void setAgentEngine(AgentEngine agentEngine) {
        this.agentEngine = agentEngine;
    }

    @Autowired(required = false)
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * A missing resource and any loading exception both end with an empty case list and a warning,
     * never an exception.
     */
    private void loadAuthoritativeCases() {
        try {
            // try-with-resources closes the stream. getResourceAsStream returns null when the
            // resource is absent, which the next check handles.
            try (InputStream is = getClass().getResourceAsStream(AUTHORITATIVE_BENCHMARK_DATASET)) {
                if (is == null) {
                    log.warn("[Benchmark] 权威数据集不存在: {}", AUTHORITATIVE_BENCHMARK_DATASET);
                    loadedCasesV2 = List.of();
                    return;
                }
                loadedCasesV2 = datasetLoader.loadV2Format(is);
                log.info("[Benchmark] 加载 {} 条权威 V2 用例（source={}）", loadedCasesV2.size(), AUTHORITATIVE_BENCHMARK_DATASET);
            }
        } catch (Exception e) {
            log.warn("[Benchmark] 加载权威 benchmark 数据集失败: {}", e.getMessage());
            loadedCasesV2 = List.of();
        }
    }

    /**
     * The field is assigned only after loadV2Format returns, so a parse failure keeps the previous
     * cases and returns 0. This method does not close the stream.
     */
    public int loadV2FromStream(InputStream inputStream) {
        try {
            loadedCasesV2 = datasetLoader.loadV2Format(inputStream);
            log.info("[Benchmark] 重新加载 {} 条 V2 评测用例", loadedCasesV2.size());
            return loadedCasesV2.size();
        } catch (Exception e) {
            log.error("[Benchmark] 解析 V2 评测用例 JSON 失败", e);
            return 0;
        }
    }

    /**
     * Read-only view of the list current at call time. A later reload replaces the field, so an
     * earlier view keeps the old cases.
     */
    public List<BenchmarkCaseV2> getLoadedCasesV2() {
        return Collections.unmodifiableList(loadedCasesV2);
    }

    public String getAuthoritativeDatasetPath() {
        return AUTHORITATIVE_BENCHMARK_DATASET;
    }

    /**
     * A null or blank filterTag selects every case. Otherwise a case is kept if any tag contains
     * filterTag as a case-sensitive substring: "sql" matches "sql-basic" but not "SQL". Cases with
     * null tags are dropped when a filter is given.
     */
    public BenchmarkRun runAll(String filterTag) {
        List<BenchmarkCaseV2> cases = loadedCasesV2.stream()
                .filter(c -> filterTag == null || filterTag.isBlank()
                        || (c.getTags() != null && c.getTags().stream().anyMatch(t -> t.contains(filterTag))))
                .toList();
        return runCasesV2Unified(cases, "FULL");
    }

    /**
     * Selects cases whose run mode is exactly runMode. runMode must be non-null because its name
     * becomes the run's mode label.
     */
    public BenchmarkRun runV2(BenchmarkCaseV2.RunMode runMode) {
        List<BenchmarkCaseV2> cases = loadedCasesV2.stream()
                .filter(c -> c.getRunMode() == runMode)
                .toList();
        return runCasesV2Unified(cases, runMode.name());
    }

    /**
     * Evaluates the cases in list order, counts verdicts, sums the per-case metric aggregates,
     * computes percentiles, then stores the run in history before returning it.
     */
    private BenchmarkRun runCasesV2Unified(List<BenchmarkCaseV2> cases, String modeLabel) {
        BenchmarkRun run = new BenchmarkRun();
        // The first 8 characters of a random UUID become the run id and history key.
        run.setRunId(UUID.randomUUID().toString().substring(0, 8));
        run.setStartTime(Instant.now());
        run.setTotalCases(cases.size());
        run.getMetadata().put("dataset", AUTHORITATIVE_BENCHMARK_DATASET);
        run.getMetadata().put("source", "authoritative_v2");
        run.getMetadata().put("mode", modeLabel);

        // Every verdict lands in exactly one counter: FAIL and TIMEOUT count as failed, SKIP and
        // ERROR as skipped. So passed + failed + skipped equals the number of cases.
        int passed = 0, failed = 0, skipped = 0;
        List<BenchmarkRun.CaseResult> results = new ArrayList<>();

        long totalInputTokens = 0, totalOutputTokens = 0, totalSseBytes = 0, totalSnapshotBytes = 0;
        long totalTurns = 0;
        int nativeToolCallingTurns = 0;
        List<Long> turnLatencies = new ArrayList<>();

        for (BenchmarkCaseV2 bc : cases) {
            // The case decides its own path: requiresEndToEnd selects full agent execution,
            // otherwise only routing is checked.
            BenchmarkRun.CaseResult result = bc.requiresEndToEnd()
                    ? evaluateCaseV2SessionE2E(bc)
                    : evaluateCaseV2Routing(bc);
            results.add(result);
            switch (result.getVerdict()) {
                case PASS -> passed++;
                case FAIL, TIMEOUT -> failed++;
                case SKIP, ERROR -> skipped++;
            }

            // Only end-to-end results set metric aggregates, so routing cases add nothing to the
            // token, byte and turn totals.
            if (result.getMetricsAggregates() != null) {
                Map<String, Object> agg = result.getMetricsAggregates();
                totalInputTokens += getLong(agg, "totalInputTokens", 0L);
                totalOutputTokens += getLong(agg, "totalOutputTokens", 0L);
                totalSseBytes += getLong(agg, "sessionSseBytes", 0L);
                totalSnapshotBytes += getLong(agg, "snapshotBytes", 0L);
                totalTurns += getLong(agg, "totalTurns", 0L);
                nativeToolCallingTurns += getInt(agg, "nativeToolCallingTurns", 0);
                // Collects each case's own p50 only when it is positive. The run's percentiles are
                // therefore taken over per-case medians, not over individual turns.
                long p50 = getLong(agg, "p50LatencyMs", 0L);
                if (p50 > 0) {
                    turnLatencies.add(p50);
                }
            }
        }

        run.setEndTime(Instant.now());
        run.setStatus(BenchmarkRun.Status.COMPLETED);
        run.setPassedCount(passed);
        run.setFailedCount(failed);
        run.setSkippedCount(skipped);
        // Skipped cases still count in the denominator: 3 passed, 1 failed and 1 skipped gives 3/5
        // = 0.6. An empty selection gives 0.0 instead of dividing by zero.
        run.setPassRate(cases.isEmpty() ? 0.0 : (double) passed / cases.size());
        run.setTotalDurationMs(run.getEndTime().toEpochMilli() - run.getStartTime().toEpochMilli());
        run.setResults(results);

        run.setTotalInputTokens((int) totalInputTokens);
        run.setTotalOutputTokens((int) totalOutputTokens);
        run.setTotalSseBytes(totalSseBytes);
        run.setTotalSnapshotBytes(totalSnapshotBytes);
        // Divides by all selected cases, including routing cases with no turns, using integer
        // division: 13 turns over 4 cases gives 3. Math.max(1, ...) avoids dividing by zero on an
        // empty run.
        run.setAvgTurnCount((int) (totalTurns / Math.max(1, cases.size())));
        run.setNativeToolCallingTurns(nativeToolCallingTurns);
        // Share of all counted turns that used native tool calling, or 0.0 when no turns were
        // recorded.
        run.setNativeToolCallingRate(totalTurns > 0 ? (double) nativeToolCallingTurns / totalTurns : 0.0);
        if (!turnLatencies.isEmpty()) {
            Collections.sort(turnLatencies);
            // Index size/2 takes the upper middle value for even sizes: [100, 200, 300, 400] gives
            // index 2, so 300.
            run.setP50LatencyMs(turnLatencies.get(turnLatencies.size() / 2));
            // Nearest-rank p95: n=10 gives ceil(9.5)-1 = 9, the largest value, and n=1 gives
            // ceil(0.95)-1 = 0. The clamp keeps the index inside the list.
            int p95Index = (int) Math.ceil(turnLatencies.size() * 0.95) - 1;
            p95Index = Math.max(0, Math.min(p95Index, turnLatencies.size() - 1));
            run.setP95LatencyMs(turnLatencies.get(p95Index));
        }

        // Stored before returning so getRun and listRuns can find it immediately.
        trimAndStoreRun(run);
        log.info("[Benchmark] Unified Run {} ({}) 完成: {}/{} passed ({}%), {} failed, {} skipped, source={}",
                run.getRunId(), modeLabel, passed, cases.size(),
                String.format("%.1f", run.getPassRate() * 100), failed, skipped, AUTHORITATIVE_BENCHMARK_DATASET);
        return run;
    }

    /**
     * Runs one case through the agent in a temporary session, then judges the result. Returns SKIP
     * without executing when the engine or session manager is missing.
     */
    private BenchmarkRun.CaseResult evaluateCaseV2SessionE2E(BenchmarkCaseV2 bc) {
        BenchmarkRun.CaseResult result = new BenchmarkRun.CaseResult();
        result.setCaseId(bc.getId());
        result.setQuestion(bc.getQuestion());

        if (agentEngine == null || sessionManager == null) {
            result.setVerdict(BenchmarkRun.CaseResult.Verdict.SKIP);
            result.setError("AgentEngine/SessionManager not available");
            return result;
        }

        // A fresh random id per case, so cases never share session state.
        String sessionId = "benchmark-" + UUID.randomUUID().toString().substring(0, 8);
        Session session = sessionManager.createSession(sessionId, "benchmark", "Benchmark E2E: " + bc.getId());

        if (bc.getConnectionId() != null) {
            session.setConnectionId(bc.getConnectionId());
        }
        // An explicit project on the case wins. Otherwise the project comes from the connection
        // whose id matches; if none matches, no project is set.
        if (bc.getProject() != null) {
            session.setProjectName(bc.getProject());
        } else if (bc.getConnectionId() != null && connectionService != null) {
            connectionService.listConnections().stream()
                    .filter(c -> bc.getConnectionId().equals(c.getId()))
                    .findFirst()
                    .ifPresent(conn -> session.setProjectName(conn.getProject()));
        }

        if (bc.getSelectedDomains() != null && !bc.getSelectedDomains().isEmpty()) {
            session.setSelectedDomains(bc.getSelectedDomains());
        }
        session.setPlanApprovalStatus("approved");

        // Feature flags are applied after the connection, project and domain settings, just before
        // execution.
        if (bc.getFeatureFlags() != null && !bc.getFeatureFlags().isEmpty()) {
            applyFeatureFlagsToSession(session, bc.getFeatureFlags());
        }

        long startTime = System.currentTimeMillis();
        // A new recorder per case keeps clarification counts and byte totals per execution.
        // eventStats::record is the callback that receives each emitted event map.
        BenchmarkEventStats eventStats = new BenchmarkEventStats(objectMapper);
        try {
            ReActResult reactResult = agentEngine.execute(
                    sessionId,
                    bc.getQuestion(),
                    eventStats::record
            );
            // Measures only agent execution, not session setup. This duration is checked against
            // the case's latency budget.
            long duration = System.currentTimeMillis() - startTime;
            result.setDurationMs(duration);

            // Fetches the session again after execution to read its metric aggregates and pending
            // clarification. A null session is tolerated, and the checks that follow get no
            // metrics.
            Session finalSession = sessionManager.getSession(sessionId);
            Map<String, Object> metricsAggregates = finalSession != null ? finalSession.getMetricsAggregates() : null;
            if (metricsAggregates != null) {
                result.setMetricsAggregates(metricsAggregates);
            }

            // On success every expectation is checked by collectSessionE2EViolations, and any
            // violation turns the verdict into FAIL.
            if (reactResult.isSuccess()) {
                result.setResult(reactResult.getResult() != null ? String.valueOf(reactResult.getResult()) : null);
                List<String> violations = collectSessionE2EViolations(
                        bc, reactResult, duration, metricsAggregates, eventStats, finalSession);

                if (violations.isEmpty()) {
                    result.setVerdict(BenchmarkRun.CaseResult.Verdict.PASS);
                } else {
                    result.setVerdict(BenchmarkRun.CaseResult.Verdict.FAIL);
                    result.setMismatches(violations);
                }
            } else {
                // A failed execution can still PASS when the case expects SHOULD_CLARIFY_OR_FAIL
                // or SHOULD_RECOVER_WITH_PARTITION and recovery is shown. For example, an error
                // containing "ambiguous" with no expected clarification count passes.
                List<String> violations = new ArrayList<>();
                if (bc.getExpectedClarificationCount() > 0) {
                    int clarificationCount = resolveClarificationCount(eventStats, finalSession);
                    if (clarificationCount != bc.getExpectedClarificationCount()) {
                        violations.add("澄清次数不匹配: expected=" + bc.getExpectedClarificationCount()
                                + " actual=" + clarificationCount);
                    }
                }

                if ("SHOULD_CLARIFY_OR_FAIL".equals(bc.getExpectedBehavior())
                        || "SHOULD_RECOVER_WITH_PARTITION".equals(bc.getExpectedBehavior())) {
                    if (hasRecoveryIndication(reactResult, bc, eventStats, finalSession)) {
                        result.setVerdict(violations.isEmpty()
                                ? BenchmarkRun.CaseResult.Verdict.PASS
                                : BenchmarkRun.CaseResult.Verdict.FAIL);
                    } else {
                        violations.add("未满足预期恢复行为: " + bc.getExpectedBehavior());
                        result.setVerdict(BenchmarkRun.CaseResult.Verdict.FAIL);
                    }
                } else {
                    violations.add("执行失败: " + (reactResult.getError() != null ? reactResult.getError() : "unknown"));
                    result.setVerdict(BenchmarkRun.CaseResult.Verdict.FAIL);
                }

                // Mismatches and the engine's error are recorded only when a violation exists, so
                // a failure that is accepted as expected behavior stores neither.
                if (!violations.isEmpty()) {
                    result.setMismatches(violations);
                    result.setError(reactResult.getError());
                }
            }
        } catch (Exception e) {
            // Exceptions give ERROR, which runCasesV2Unified counts as skipped rather than failed.
            result.setVerdict(BenchmarkRun.CaseResult.Verdict.ERROR);
            result.setError(e.getMessage());
            log.error("[Benchmark] SESSION_E2E {} execution error: {}", bc.getId(), e.getMessage());
        } finally {
            // In finally, so the temporary session is deleted whether the case passed, failed or
            // threw.
            sessionManager.deleteSession(sessionId);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private int extractRowCount(ReActResult result) {
        if (result == null || result.getSteps() == null) return 0;
        for (ReActResult.ReActStep step : result.getSteps()) {
            if (step.getObservation() != null && step.getObservation().getResult() instanceof Map) {
                Map<String, Object> obsResult = (Map<String, Object>) step.getObservation().getResult();
                if (obsResult.get("rowCount") instanceof Number) {
                    return ((Number) obsResult.get("rowCount")).intValue();
                }
                if (obsResult.get("rows") instanceof List) {
                    return ((List<?>) obsResult.get("rows")).size();
                }
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private List<String> extractColumnNames(ReActResult result) {
        if (result == null || result.getSteps() == null) return List.of();
        for (ReActResult.ReActStep step : result.getSteps()) {
            if (step.getObservation() != null && step.getObservation().getResult() instanceof Map) {
                Map<String, Object> obsResult = (Map<String, Object>) step.getObservation().getResult();
                if (obsResult.get("columns") instanceof List) {
                    return ((List<?>) obsResult.get("columns")).stream()
                            .map(c -> c instanceof Map<?, ?> column && column.get("name") != null ? column.get("name") : c)
                            .map(String::valueOf)
                            .map(String::toLowerCase)
                            .toList();
                }
                if (obsResult.get("schema") instanceof Map<?, ?> schema
                        && schema.get("columnNames") instanceof List<?> names) {
                    return names.stream()
                            .map(String::valueOf)
                            .map(String::toLowerCase)
                            .toList();
                }
            }
        }
        return List.of();
    }

    /**
     * Applies every check and collects all failures, so one case can report several mismatches at
     * once.
     */
    private List<String> collectSessionE2EViolations(BenchmarkCaseV2 bc,
                                                     ReActResult reactResult,
                                                     long duration,
                                                     Map<String, Object> metricsAggregates,
                                                     BenchmarkEventStats eventStats,
                                                     Session session) {
        List<String> violations = new ArrayList<>();

        if (!checkSqlPattern(bc, reactResult)) {
            violations.add("SQL pattern 不匹配");
        }

        int actualRowCount = extractRowCount(reactResult);
        // A bound of 0 or less turns that row-count check off.
        if (bc.getExpectedMinRowCount() > 0 && actualRowCount < bc.getExpectedMinRowCount()) {
            violations.add("行数不足: min=" + bc.getExpectedMinRowCount() + " actual=" + actualRowCount);
        }
        if (bc.getExpectedMaxRowCount() > 0 && actualRowCount > bc.getExpectedMaxRowCount()) {
            violations.add("行数超出: max=" + bc.getExpectedMaxRowCount() + " actual=" + actualRowCount);
        }

        if (bc.getExpectedColumns() != null && !bc.getExpectedColumns().isEmpty()) {
            List<String> actualColumns = extractColumnNames(reactResult);
            for (String expectedCol : bc.getExpectedColumns()) {
                // Both sides are lowercased, so expected column names match regardless of case.
                if (!actualColumns.contains(expectedCol.toLowerCase(Locale.ROOT))) {
                    violations.add("缺少列: " + expectedCol);
                }
            }
        }

        // Uses the session's recorded turn total, or the number of steps when that total is
        // missing or zero.
        int actualTurnCount = resolveActualTurnCount(metricsAggregates, reactResult);
        int maxAllowedTurns = resolveMaxAllowedTurns(bc);
        if (maxAllowedTurns > 0 && actualTurnCount > maxAllowedTurns) {
            violations.add("Turn 数超出: max=" + maxAllowedTurns + " actual=" + actualTurnCount);
        }

        if (bc.getLatencyBudgetMs() > 0 && duration > bc.getLatencyBudgetMs()) {
            violations.add("超时: budget=" + bc.getLatencyBudgetMs() + "ms actual=" + duration + "ms");
        }

        // Input and output tokens from the session metrics. With no metrics the total is 0, so a
        // token budget never fails.
        long totalTokens = getTotalTokensFromMetrics(metricsAggregates);
        if (bc.getTokenBudget() > 0 && totalTokens > bc.getTokenBudget()) {
            violations.add("Token 超限: budget=" + bc.getTokenBudget() + " actual=" + totalTokens);
        }

        long sseBytes = getSseBytes(metricsAggregates, eventStats);
        if (bc.getExpectedMaxSseBytes() > 0 && sseBytes > bc.getExpectedMaxSseBytes()) {
            violations.add("SSE 超限: max=" + bc.getExpectedMaxSseBytes() + " actual=" + sseBytes);
        }

        // The reported mismatch lists the whole keyword list, even though only one keyword needs
        // to match.
        if (!checkAnswerContentImproved(bc, reactResult)) {
            violations.add("回答缺少期望关键词: " + bc.getExpectedFinalAnswerContains());
        }

        // An expected clarification count of 0 or less means the count is not checked.
        int clarificationCount = resolveClarificationCount(eventStats, session);
        if (bc.getExpectedClarificationCount() > 0
                && clarificationCount != bc.getExpectedClarificationCount()) {
            violations.add("澄清次数不匹配: expected=" + bc.getExpectedClarificationCount()
                    + " actual=" + clarificationCount);
        }
        return violations;
    }

    /**
     * Check SQL pattern using extractGeneratedSql.
     */
    private boolean checkSqlPattern(BenchmarkCaseV2 bc, ReActResult result) {
        if (bc.getExpectedSqlPattern() == null || bc.getExpectedSqlPattern().isEmpty()) {
            return true; // No pattern to check
        }
        // A required pattern fails when the steps contain no SQL at all.
        String generatedSql = extractGeneratedSql(result);
        if (generatedSql == null) {
            return false;
        }
        try {
            // Compiled on every call and matched with find(), ignoring case, anywhere in the SQL.
            // For example "select .* from orders" matches "SELECT id FROM orders WHERE x=1". An
            // invalid regex fails the check instead of throwing.
            Pattern pattern = Pattern.compile(bc.getExpectedSqlPattern(), Pattern.CASE_INSENSITIVE);
            return pattern.matcher(generatedSql).find();
        } catch (PatternSyntaxException e) {
            log.warn("[Benchmark] Invalid SQL pattern for case {}: {}", bc.getId(), bc.getExpectedSqlPattern());
            return false;
        }
    }

    /**
     * Check that the final answer contains at least one of the expected keywords.
     */
    private boolean checkAnswerContentImproved(BenchmarkCaseV2 bc, ReActResult result) {
        if (bc.getExpectedFinalAnswerContains() == null || bc.getExpectedFinalAnswerContains().isEmpty()) {
            return true; // No content to check
        }
        // A null result or a null payload counts as an empty answer. Keyword matching is a
        // case-sensitive substring test.
        String answer = result != null && result.getResult() != null ? String.valueOf(result.getResult()) : "";
        if (answer.isEmpty()) {
            return false; // Empty answer fails when content check is required
        }
        return bc.getExpectedFinalAnswerContains().stream().anyMatch(answer::contains);
    }

    /**
     * Resolve the maximum allowed turns: the stricter of expected turn count and max turns when both are set.
     */
    private int resolveMaxAllowedTurns(BenchmarkCaseV2 bc) {
        // With 5 and 8 the result is 5. If only one is positive, Math.max returns it. If neither
        // is positive, the result is at most 0 and the turn check is off.
        int expectedTurnCount = bc.getExpectedTurnCount();
        int expectedMaxTurns = bc.getExpectedMaxTurns();
        if (expectedTurnCount > 0 && expectedMaxTurns > 0) {
            return Math.min(expectedTurnCount, expectedMaxTurns);
        }
        return Math.max(expectedTurnCount, expectedMaxTurns);
    }

    private int resolveActualTurnCount(Map<String, Object> metrics, ReActResult result) {
        // A missing, non-numeric or zero metric falls through to the step count.
        int turnCount = getInt(metrics, "totalTurns", 0);
        if (turnCount > 0) {
            return turnCount;
        }
        return result != null && result.getSteps() != null ? result.getSteps().size() : 0;
    }

    /**
     * Get total tokens from metrics (input + output).
     */
    private long getTotalTokensFromMetrics(Map<String, Object> metrics) {
        long input = getLong(metrics, "totalInputTokens", 0L);
        long output = getLong(metrics, "totalOutputTokens", 0L);
        return input + output;
    }

    private long getSseBytes(Map<String, Object> metrics, BenchmarkEventStats eventStats) {
        long metricBytes = getLong(metrics, "sessionSseBytes", 0L);
        // Prefers the session's own SSE byte metric and falls back to the bytes this benchmark
        // recorded when the metric is absent or zero.
        return metricBytes > 0 ? metricBytes : eventStats.getEmittedBytes();
    }

    private int resolveClarificationCount(BenchmarkEventStats eventStats, Session session) {
        int clarificationCount = eventStats.getClarificationCount();
        // When no clarification event was seen, a pending clarification left on the session counts
        // as exactly one.
        if (clarificationCount == 0 && session != null && session.getPendingClarification() != null) {
            return 1;
        }
        return clarificationCount;
    }

    /**
     * Check if behavior includes recovery indication (e.g., partition filter fixed).
     * Verifies that:
     * 1. The error matches expectations (e.g., a partition error)
     * 2. Some step produced a successful query result
     */
    private boolean hasRecoveryIndication(ReActResult result, BenchmarkCaseV2 bc,
                                          BenchmarkEventStats eventStats, Session session) {
        // Only the two listed behaviors can succeed here, and any other behavior returns false.
        if (result == null) return false;

        // For partition recovery: check error type and a successful execution
        if ("SHOULD_RECOVER_WITH_PARTITION".equals(bc.getExpectedBehavior())) {
            String error = result.getError();
            // Substring checks, case-sensitive, for either partition keyword or either of two
            // specific error codes.
            boolean hasPartitionError = error != null &&
                    (error.contains("partition") || error.contains("分区") ||
                     error.contains("ODPS-0130071") || error.contains("ODPS-0130016"));

            boolean hasSuccessfulRetry = hasSuccessfulRetryAfterError(result);

            // Both conditions are required: a matching error alone, or result rows alone, is not
            // enough.
            return hasPartitionError && hasSuccessfulRetry;
        }

        // For SHOULD_CLARIFY_OR_FAIL: check if clarification was triggered or error is clarification-related
        if ("SHOULD_CLARIFY_OR_FAIL".equals(bc.getExpectedBehavior())) {
            // Either clarification counting from events or the session state, or a clarification
            // marker in the error text, is enough.
            int clarificationCount = resolveClarificationCount(eventStats, session);
            if (clarificationCount > 0) {
                return true;
            }
            // Or: error message indicates clarification is needed
            String error = result.getError();
            return error != null && (
                    error.contains("clarif") || error.contains("澄清") ||
                    error.contains("需要用户") || error.contains("无法确定") ||
                    error.contains("ambiguous") || error.contains("不明确")
            );
        }

        return false;
    }

    /**
     * Check if any step has an observation with query rows, taken as a sign
     * that the agent recovered.
     */
    private boolean hasSuccessfulRetryAfterError(ReActResult result) {
        // Any step counts, whatever its position. Having the rowCount or rows key is enough, so a
        // rowCount of 0 or an empty rows list still returns true.
        if (result == null || result.getSteps() == null) return false;

        for (ReActResult.ReActStep step : result.getSteps()) {
            var observation = step.getObservation();
            if (observation != null) {
                if (observation.getResult() instanceof Map<?, ?> obsResult) {
                    // Check for success indicators in the result
                    boolean hasRows = obsResult.containsKey("rowCount") || obsResult.containsKey("rows");
                    if (hasRows) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private String extractGeneratedSql(ReActResult result) {
        if (result == null || result.getSteps() == null) return null;
        for (ReActResult.ReActStep step : result.getSteps()) {
            if (step.getAction() != null && step.getAction().getArgs() instanceof Map<?, ?> actionArgs) {
                Object sql = actionArgs.get("sql");
                if (sql instanceof String sqlText && !sqlText.isBlank()) {
                    return sqlText;
                }
            }
            if (step.getObservation() != null && step.getObservation().getResult() instanceof Map) {
                Map<String, Object> obsResult = (Map<String, Object>) step.getObservation().getResult();
                if (obsResult.get("sql") instanceof String) {
                    return (String) obsResult.get("sql");
                }
            }
        }
        return null;
    }

    private long getLong(Map<String, Object> map, String key, long defaultVal) {
        // Accepts any Number, so Integer, Long or Double values read from JSON all work, with
        // Double truncated. A null map or key, a missing value or a non-number gives the default.
        if (map == null || key == null) return defaultVal;
        Object val = map.get(key);
        return val instanceof Number ? ((Number) val).longValue() : defaultVal;
    }

    private int getInt(Map<String, Object> map, String key, int defaultVal) {
        // Same rules as getLong, narrowed with intValue.
        if (map == null || key == null) return defaultVal;
        Object val = map.get(key);
        return val instanceof Number ? ((Number) val).intValue() : defaultVal;
    }

    /**
     * Per-execution counters filled by the agent's event callback: how many clarification events
     * arrived and about how many bytes all events would take when serialized.
     */
    private static class BenchmarkEventStats {
        private final ObjectMapper objectMapper;
        private long emittedBytes;
        private int clarificationCount;

        private BenchmarkEventStats(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        /**
         * Every non-null event adds to the byte total. A missing "type" becomes the string "null"
         * through String.valueOf and is never counted as a clarification.
         */
        void record(Map<String, Object> event) {
            if (event == null) {
                return;
            }
            if ("clarification_required".equals(String.valueOf(event.get("type")))) {
                clarificationCount++;
            }
            emittedBytes += estimateBytes(event);
        }

        long getEmittedBytes() {
            return emittedBytes;
        }

        int getClarificationCount() {
            return clarificationCount;
        }

        /**
         * Uses the JSON size when serialization works, otherwise the UTF-8 length of toString(),
         * so estimation never throws.
         */
        private long estimateBytes(Map<String, Object> event) {
            try {
                return objectMapper.writeValueAsBytes(event).length;
            } catch (Exception ignored) {
                return event.toString().getBytes(StandardCharsets.UTF_8).length;
            }
        }
    }

    /**
     * Apply feature flags from benchmark case to session.
     *
     * Note: Flat keys (runtimeSqlVerifier / runtimeGroundingValidator) use last-win semantics —
     * the nested "runtime" sub-map overrides flat keys when both are present. Prefer using only
     * one style per case file to avoid ambiguity.
     */
    private void applyFeatureFlagsToSession(Session session, Map<String, Object> featureFlags) {
        // Each group is applied flat keys first and then its nested map, so nested values win. For
        // example {"evalGate":true,"eval":{"gate":false}} leaves evalGate false. Values that are
        // not Boolean are ignored.
        applyFlatRuntimeFeatureFlagsToSession(session, featureFlags);

        Object runtimeFlags = featureFlags.get("runtime");
        if (runtimeFlags instanceof Map<?, ?> runtime) {
            warnIfFlatAndNestedRuntimeOverlap(featureFlags, runtime);
            applyRuntimeFeatureFlagsToSession(session, runtime);
        }

        // Session transport flags
        if (featureFlags.get("sessionTransportV2") instanceof Boolean v2) {
            session.setSessionTransportV2(v2);
        }
        if (featureFlags.get("sessionIncremental") instanceof Boolean incremental) {
            session.setSessionIncremental(incremental);
        }
        // Nested "session" sub-map
        Object sessionFlags = featureFlags.get("session");
        if (sessionFlags instanceof Map<?, ?> sessFlags) {
            if (sessFlags.get("transportV2") instanceof Boolean v2) {
                session.setSessionTransportV2(v2);
            }
            if (sessFlags.get("incremental") instanceof Boolean incremental) {
                session.setSessionIncremental(incremental);
            }
        }

        // Memory flags
        if (featureFlags.get("memorySemanticV2") instanceof Boolean v2) {
            session.setMemorySemanticV2(v2);
        }
        if (featureFlags.get("memoryEmbeddingEnabled") instanceof Boolean emb) {
            session.setMemoryEmbeddingEnabled(emb);
        }
        Object memoryFlags = featureFlags.get("memory");
        if (memoryFlags instanceof Map<?, ?> memFlags) {
            if (memFlags.get("semanticV2") instanceof Boolean v2) {
                session.setMemorySemanticV2(v2);
            }
            if (memFlags.get("embeddingEnabled") instanceof Boolean emb) {
                session.setMemoryEmbeddingEnabled(emb);
            }
        }

        // Eval gate flag
        if (featureFlags.get("evalGate") instanceof Boolean eg) {
            session.setEvalGate(eg);
        }
        Object evalFlags = featureFlags.get("eval");
        if (evalFlags instanceof Map<?, ?> evFlags) {
            if (evFlags.get("gate") instanceof Boolean eg) {
                session.setEvalGate(eg);
            }
        }

        log.debug("[Benchmark] Applied featureFlags to session {}: {}", session.getId(), featureFlags.keySet());
    }

    /**
     * Warns only when both values are Booleans and differ. Equal values, or a key present on only
     * one side, produce no warning.
     */
    private void warnIfFlatAndNestedRuntimeOverlap(Map<?, ?> featureFlags, Map<?, ?> runtime) {
        Map<String, String> flatToNested = Map.of(
                "runtimeSqlVerifier", "sqlVerifier",
                "runtimeGroundingValidator", "groundingValidator"
        );
        for (Map.Entry<String, String> e : flatToNested.entrySet()) {
            String flatKey = e.getKey();
            String nestedKey = e.getValue();
            if (featureFlags.get(flatKey) instanceof Boolean flatVal
                    && runtime.get(nestedKey) instanceof Boolean nestedVal
                    && !flatVal.equals(nestedVal)) {
                log.warn("[Benchmark] flat featureFlags[{}]={} 被 nested runtime.{}={} 覆盖，请统一使用其一以避免歧义",
                        flatKey, flatVal, nestedKey, nestedVal);
            }
        }
    }

    /**
     * Sets each runtime switch only when its flat key holds a Boolean, and leaves the session
     * default otherwise.
     */
    private void applyFlatRuntimeFeatureFlagsToSession(Session session, Map<?, ?> featureFlags) {
        if (featureFlags.get("runtimeSqlVerifier") instanceof Boolean verifier) {
            session.setRuntimeSqlVerifier(verifier);
        }
        if (featureFlags.get("runtimeGroundingValidator") instanceof Boolean validator) {
            session.setRuntimeGroundingValidator(validator);
        }
    }

    /**
     * Applied after the flat keys, so these nested values override them.
     */
    private void applyRuntimeFeatureFlagsToSession(Session session, Map<?, ?> runtime) {
        if (runtime.get("sqlVerifier") instanceof Boolean verifier) {
            session.setRuntimeSqlVerifier(verifier);
        }
        if (runtime.get("groundingValidator") instanceof Boolean validator) {
            session.setRuntimeGroundingValidator(validator);
        }
    }

    /**
     * caseIds must be non-null. Unknown ids are ignored and duplicates collapse, and cases run in
     * dataset order, not request order.
     */
    public BenchmarkRun runByIds(List<String> caseIds) {
        Set<String> idSet = new HashSet<>(caseIds);
        List<BenchmarkCaseV2> cases = loadedCasesV2.stream()
                .filter(c -> idSet.contains(c.getId()))
                .toList();
        return runCasesV2Unified(cases, "BY_IDS");
    }

    /**
     * Selects and runs cases exactly as runByIds does, with the same BY_IDS label.
     */
    public BenchmarkRun runV2ByIds(List<String> caseIds) {
        Set<String> idSet = new HashSet<>(caseIds);
        List<BenchmarkCaseV2> cases = loadedCasesV2.stream()
                .filter(c -> idSet.contains(c.getId()))
                .toList();
        return runCasesV2Unified(cases, "BY_IDS");
    }

    /**
     * At capacity it evicts the single run with the earliest start time before inserting. With 20
     * stored, one is removed and the put brings the count back to 20.
     */
    private void trimAndStoreRun(BenchmarkRun run) {
        if (run == null) {
            return;
        }
        if (runHistory.size() >= MAX_RUN_HISTORY) {
            runHistory.entrySet().stream()
                    .min(Comparator.comparing(e -> e.getValue().getStartTime()))
                    .ifPresent(e -> runHistory.remove(e.getKey()));
        }
        runHistory.put(run.getRunId(), run);
    }

    /**
     * Checks only the routing decision for a case, never executing the agent, and compares route
     * kind, skill and workflow with the case's expectations.
     */
    private BenchmarkRun.CaseResult evaluateCaseV2Routing(BenchmarkCaseV2 bc) {
        BenchmarkRun.CaseResult result = new BenchmarkRun.CaseResult();
        result.setCaseId(bc.getId());
        result.setQuestion(bc.getQuestion());
        result.setExpectedRouteKind(bc.getExpectedRouteKind());
        result.setExpectedSkill(bc.getExpectedSkill());

        long start = System.currentTimeMillis();
        // Without a positive budget the deadline is Long.MAX_VALUE and never passes. The deadline
        // is checked only between steps, so a slow call is not interrupted, and the timeout shows
        // only after it returns.
        long deadline = bc.getLatencyBudgetMs() > 0 ? start + bc.getLatencyBudgetMs() : Long.MAX_VALUE;

        try {
            // One new context per case, shared by the fast router and the routing orchestrator.
            AgentContext ctx = new AgentContext();

            FastRequestRouter.FastRouteDecision fastDecision =
                    fastRequestRouter != null ? fastRequestRouter.route(bc.getQuestion(), ctx) : null;

            String actualRouteKind;
            String actualSkill = null;

            // Checked in order: direct skill, lightweight chat, then a meta route named by its
            // kind enum. Everything else, including a missing router or decision, is PLAN.
            if (fastDecision != null && fastDecision.isDirectSkillRoute()) {
                actualRouteKind = "DIRECT_SKILL";
                actualSkill = fastDecision.getSkillName();
            } else if (fastDecision != null && fastDecision.isLightweightChatRoute()) {
                actualRouteKind = "LIGHTWEIGHT_CHAT";
            } else if (fastDecision != null && fastDecision.isMetaRoute()) {
                actualRouteKind = fastDecision.getKind().name();
            } else {
                actualRouteKind = "PLAN";
            }
            result.setActualRouteKind(actualRouteKind);
            result.setActualSkill(actualSkill);

            if (System.currentTimeMillis() > deadline) {
                result.setTimedOut(true);
                result.setVerdict(BenchmarkRun.CaseResult.Verdict.TIMEOUT);
                result.setLatencyMs(System.currentTimeMillis() - start);
                return result;
            }

            // Task profile intent and workflow are resolved only for PLAN routes, so they stay
            // null for fast routes.
            if ("PLAN".equals(actualRouteKind)) {
                TaskProfile profile = routingOrchestrator.resolveTaskProfile(bc.getQuestion(), ctx);
                result.setActualIntent(profile.getPrimaryIntent() != null ? profile.getPrimaryIntent().name() : null);
                result.setActualWorkflow(profile.getWorkflow() != null ? profile.getWorkflow().name() : null);
            }

            if (System.currentTimeMillis() > deadline) {
                result.setTimedOut(true);
                result.setVerdict(BenchmarkRun.CaseResult.Verdict.TIMEOUT);
                result.setLatencyMs(System.currentTimeMillis() - start);
                return result;
            }

            List<String> mismatches = new ArrayList<>();
            // A null expected route kind turns off the route check.
            if (bc.getExpectedRouteKind() != null && !bc.getExpectedRouteKind().equals(actualRouteKind)) {
                mismatches.add("routeKind: expected=" + bc.getExpectedRouteKind() + " actual=" + actualRouteKind);
            }
            // The skill is compared only when the case expects DIRECT_SKILL and names a skill.
            if ("DIRECT_SKILL".equals(bc.getExpectedRouteKind())
                    && bc.getExpectedSkill() != null
                    && !bc.getExpectedSkill().equals(actualSkill)) {
                mismatches.add("skill: expected=" + bc.getExpectedSkill() + " actual=" + actualSkill);
            }
            // The case category is compared with the workflow enum name only when both the
            // expected and actual routes are PLAN.
            if ("PLAN".equals(actualRouteKind) && "PLAN".equals(bc.getExpectedRouteKind())) {
                String actualCategory = result.getActualWorkflow();
                if (bc.getCategory() != null && !bc.getCategory().equals(actualCategory)) {
                    mismatches.add("category: expected=" + bc.getCategory() + " actual=" + actualCategory);
                }
            }

            result.setMismatches(mismatches);
            result.setVerdict(mismatches.isEmpty() ? BenchmarkRun.CaseResult.Verdict.PASS : BenchmarkRun.CaseResult.Verdict.FAIL);
        } catch (Exception e) {
            // Unlike the end-to-end path, the exception class name is recorded together with its
            // message.
            result.setVerdict(BenchmarkRun.CaseResult.Verdict.ERROR);
            result.setErrorMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        // Pass, fail and error results get their latency here. Timeouts returned earlier with
        // their own latency.
        result.setLatencyMs(System.currentTimeMillis() - start);
        return result;
    }

    public BenchmarkRun getRun(String runId) {
        // Returns null for an unknown id or one already evicted from history.
        return runHistory.get(runId);
    }

    public List<BenchmarkRun> listRuns() {
        // Newest run first, ordered by start time.
        return runHistory.values().stream()
                .sorted(Comparator.comparing(BenchmarkRun::getStartTime).reversed())
                .toList();
    }
}
