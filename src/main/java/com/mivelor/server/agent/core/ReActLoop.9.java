package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReActLoop {

    private static final Logger log = LoggerFactory.getLogger(ReActLoop.class);
    /**
     * A successful call to one of these tools on the simple-query fast path ends the run.
     */
    private static final Set<String> SIMPLE_QUERY_TERMINAL_TOOLS = Set.of(
            "executeQuery",
            "executeSqlSnippet",
            "getTableSchema",
            "getMultiTableSchema",
            "listTables",
            "getTablePartitions",
            "getTableStatistics"
    );

    private final ObjectMapper objectMapper;
    private final SessionManager sessionManager;
    private final ReasoningGuard reasoningGuard = new ReasoningGuard();

    /**
     * Unknown statuses, and null or blank ones, map to pending.
     */
    private String mapPlanStepStatusToChecklistStatus(String status) {
        if (status == null || status.isBlank()) {
            return "pending";
        }
        return switch (status) {
            case "completed" -> "done";
            case "failed" -> "blocked";
            case "skipped", "skipped_not_applicable" -> "skipped";
            case "running" -> "in_progress";
            default -> "pending";
        };
    }

    private void syncSessionPlanAndChecklist(AgentContext context) {
        if (context == null || sessionManager == null || context.getSessionId() == null) {
            return;
        }
        Object checklistObj = context.get("checklist");
        // A missing or non-list checklist writes an empty list to the session rather than leaving
        // the old one.
        List<Map<String, Object>> checklist = checklistObj instanceof List<?> ? (List<Map<String, Object>>) checklistObj : List.of();
        sessionManager.applySessionMutation(context.getSessionId(), session -> {
            session.setPlan(context.getPlan());
            session.setChecklist(checklist);
        });
    }

    /**
     * An existing map is returned as-is, so callers share and mutate the cache in the context. A
     * new map is created only when createIfAbsent is set; otherwise the result is null.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> getQueryResultCache(AgentContext context, boolean createIfAbsent) {
        if (context == null) {
            return null;
        }
        Object existing = context.get("queryResultCache");
        if (existing instanceof Map<?, ?> map) {
            return (Map<String, Map<String, Object>>) map;
        }
        if (!createIfAbsent) {
            return null;
        }
        Map<String, Map<String, Object>> cache = new LinkedHashMap<>();
        context.put("queryResultCache", cache);
        return cache;
    }

    @SuppressWarnings("unchecked")
    private void loadRestoredQueryResults(AgentContext context) {
        if (context == null) {
            return;
        }
        Object restoredObj = context.get("restoredQueryResults");
        if (!(restoredObj instanceof List<?> restoredList)) {
            return;
        }
        if (restoredList.isEmpty()) {
            return;
        }
        // Each result is copied before the flags are added, so the checkpoint snapshot itself is
        // not changed. Entries with a blank sql, a blank key or a non-map result are skipped.
        Map<String, Map<String, Object>> cache = getQueryResultCache(context, true);
        int loaded = 0;
        for (Object obj : restoredList) {
            Map<String, Object> snapshot = (Map<String, Object>) obj;
            String sql = snapshot.get("sql") != null ? String.valueOf(snapshot.get("sql")) : "";
            if (sql.isBlank()) {
                continue;
            }
            String cacheKey = buildQueryResultCacheKey(context, sql);
            if (cacheKey.isBlank()) {
                continue;
            }
            Object result = snapshot.get("result");
            if (result instanceof Map<?, ?>) {
                Map<String, Object> resultMap = new LinkedHashMap<>((Map<String, Object>) result);
                resultMap.put("cache_hit", true);
                resultMap.put("restored_from_checkpoint", true);
                cache.put(cacheKey, resultMap);
                loaded++;
            }
        }
        // The list is removed even when nothing loaded, so restored results are applied at most
        // once per context.
        context.remove("restoredQueryResults");
        if (loaded > 0) {
            log.info("[ReAct] Loaded {} cached query results from checkpoint", loaded);
        }
    }
    /**
     * The summary is compared after trim and lower-casing, so " DONE " is weak but "done." is not.
     * Only an exact match against the fixed set of bare acknowledgements counts as weak.
     */
    public boolean isWeakFinishSummary(String summary) {
        if (summary == null) {
            return true;
        }
        String normalized = summary.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isBlank()) {
            return true;
        }
        return Set.of("任务完成", "完成任务", "已完成", "done", "ok", "完成").contains(normalized);
    }

    public static boolean isMutatingSql(String sql) {
        if (sql == null || sql.isBlank()) {
            return false;
        }
        String normalized = sql.trim().toLowerCase(java.util.Locale.ROOT);
        // The keyword must start the trimmed, lower-cased text, and \b keeps names like
        // "updated_at" from matching. The two contains checks need a leading space, so they catch
        // an insert that follows a prefix such as a WITH clause. Null or blank counts as not
        // mutating.
        return normalized.matches("^(insert|update|delete|merge|create|alter|drop|truncate|grant|revoke|replace|rename|msck|use)\\b.*")
                || normalized.contains(" insert overwrite ")
                || normalized.contains(" insert into ");
    }

    /**
     * A fresh list is returned, and elements that are not ReActStep are dropped silently.
     */
    @SuppressWarnings("unchecked")
    private List<ReActResult.ReActStep> getRestoredSteps(AgentContext context) {
        if (context == null) {
            return Collections.emptyList();
        }
        Object restoredSteps = context.get("restoredSteps");
        if (restoredSteps instanceof List<?> restoredList) {
            List<ReActResult.ReActStep> snapshot = new ArrayList<>();
            for (Object item : restoredList) {
                if (item instanceof ReActResult.ReActStep step) {
                    snapshot.add(step);
                }
            }
            return snapshot;
        }
        return Collections.emptyList();
    }

    /**
     * The larger of resumedFromStep and the restored step count is used, so numbering never falls
     * behind the restored steps. For example, 3 restored steps with resumedFromStep 5 gives 5, and
     * with resumedFromStep 1 gives 3.
     */
    private int resolveStartingIteration(AgentContext context, List<ReActResult.ReActStep> restoredSteps) {
        int restoredCount = restoredSteps != null ? restoredSteps.size() : 0;
        if (context == null) {
            return restoredCount;
        }
        Object resumedFromStep = context.get("resumedFromStep");
        if (resumedFromStep instanceof Number number) {
            return Math.max(number.intValue(), restoredCount);
        }
        return restoredCount;
    }

    /**
     * This also writes the result into the plan's currentStepIndex. If every step is terminal, the
     * index is steps.size(), which is one past the last step.
     */
    private int resolvePlanStepIndex(AgentContext context) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return 0;
        }
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep step = planSteps.get(i);
            // Steps with a terminal, non-blocking status are passed over. The first step that is
            // still open becomes current.
            if (!isTerminalNonBlockingPlanStatus(step.getStatus())) {
                context.getPlan().setCurrentStepIndex(i);
                return i;
            }
        }
        context.getPlan().setCurrentStepIndex(planSteps.size());
        return planSteps.size();
    }

    private String resolveExecutionStepDescription(ReActResult.Action action, AgentContext context, String fallback) {
        if (action == null) {
            return fallback;
        }
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return fallback;
        }
        Integer planStepIndex = action.getPlanStepIndex();
        if (planStepIndex == null || planStepIndex < 0 || planStepIndex >= context.getPlan().getSteps().size()) {
            return fallback;
        }
        ExecutionPlan.PlanStep planStep = context.getPlan().getSteps().get(planStepIndex);
        if (planStep == null || planStep.getDescription() == null || planStep.getDescription().isBlank()) {
            return fallback;
        }
        return planStep.getDescription();
    }

    /**
     * A single description is returned unchanged. If no description is usable, the text falls back
     * to the count of actions.
     */
    private String resolveParallelExecutionStepDescription(List<ReActResult.Action> actions, AgentContext context) {
        if (actions == null || actions.isEmpty()) {
            return "并行执行多个工具";
        }
        List<String> descriptions = new ArrayList<>();
        for (ReActResult.Action action : actions) {
            String description = resolveExecutionStepDescription(
                    action,
                    context,
                    action != null && action.getTool() != null ? "调用 " + action.getTool() + " 工具" : "执行工具"
            );
            if (description != null && !description.isBlank()) {
                descriptions.add(description);
            }
        }
        if (descriptions.isEmpty()) {
            return "并行调用 " + actions.size() + " 个工具";
        }
        if (descriptions.size() == 1) {
            return descriptions.get(0);
        }
        return "并行执行：" + String.join("；", descriptions);
    }

    /**
     * The precedence is plan, then goal, then thought. resolveTaskTypeSource must check the
     * sources in the same order to report the matching origin.
     */
    private String resolveTaskType(String goal, AgentContext context, String thoughtContent) {
        String fromPlan = inferTaskTypeFromPlan(context);
        if (fromPlan != null) {
            return fromPlan;
        }

        String fromGoal = inferTaskTypeFromGoal(goal);
        if (fromGoal != null) {
            return fromGoal;
        }

        return inferTaskType(thoughtContent);
    }

    /**
     * The first step that uses generateChart or a report tool decides the type. executeQuery only
     * yields A when neither appears anywhere in the plan.
     */
    private String inferTaskTypeFromPlan(AgentContext context) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }

        boolean hasExecuteQuery = false;
        for (ExecutionPlan.PlanStep step : context.getPlan().getSteps()) {
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if ("generateChart".equals(tool)) {
                return "C";
            }
            if (isReportTool(tool)) {
                return "B";
            }
            if ("executeQuery".equals(tool)) {
                hasExecuteQuery = true;
            }
        }
        return hasExecuteQuery ? "A" : null;
    }

    /**
     * Chart keywords are checked before analysis keywords, which are checked before query
     * keywords, so a goal mentioning both a chart and an analysis is C. "select " requires a
     * trailing space to match.
     */
    private String inferTaskTypeFromGoal(String goal) {
        if (goal == null || goal.isBlank()) {
            return null;
        }

        String lower = goal.toLowerCase(java.util.Locale.ROOT);
        boolean chartIntent = containsAny(lower, "图表", "可视化", "柱状图", "折线图", "饼图", "chart", "dashboard");
        if (chartIntent) {
            return "C";
        }

        boolean analysisIntent = containsAny(
                lower,
                "分析", "报告", "总结", "洞察", "建议", "根因", "归因", "趋势", "对比", "影响",
                "异常", "评估", "诊断", "预警", "挖掘", "画像", "ranking", "insight", "report", "analyze"
        );
        if (analysisIntent) {
            return "B";
        }

        boolean queryIntent = containsAny(
                lower,
                "查看", "查询", "显示", "列出", "获取", "预览", "执行sql", "执行 sql",
                "show", "list", "query", "select ", "schema", "表结构"
        );
        if (queryIntent) {
            return "A";
        }

        return null;
    }

    private boolean containsAny(String text, String... keywords) {
        for (String keyword : keywords) {
            if (text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Explicit type markers are checked before loose tool mentions. The bare "chart" check comes
     * after the B markers, so an explicit B marker wins over a passing mention of a chart.
     */
    private String inferTaskType(String thoughtContent) {
        if (thoughtContent == null) return null;
        String lower = thoughtContent.toLowerCase(Locale.ROOT);
        if (lower.contains("类型c") || lower.contains("type c") || lower.contains("生成图表") || lower.contains("generatechart")) {
            return "C";
        }
        if (lower.contains("类型b") || lower.contains("type b") || lower.contains("分析报告") || lower.contains("savereport") || lower.contains("保存报告")) {
            return "B";
        }
        if (lower.contains("类型a") || lower.contains("type a") || lower.contains("查询型") || lower.contains("直接查询")) {
            return "A";
        }
        if (lower.contains("generatechart") || lower.contains("调用 generatechart") || lower.contains("chart")) {
            return "C";
        }
        if (lower.contains("savereport") || lower.contains("调用 savereport") || lower.contains("save report")) {
            return "B";
        }
        return null;
    }

    private String resolveTaskTypeSource(String goal, AgentContext context, String thoughtContent) {
        if (inferTaskTypeFromPlan(context) != null) {
            return "plan";
        }
        if (inferTaskTypeFromGoal(goal) != null) {
            return "goal";
        }
        if (inferTaskType(thoughtContent) != null) {
            return "thought";
        }
        return "unknown";
    }

    // ════════════════════════════════════════════════════════════════
    // 推理阶段推进逻辑
    // ════════════════════════════════════════════════════════════════

    /**
     * 假设-证据-结论闭环校验
     *
     * 在真正推进 reasoningPhase 之前引入 ReasoningGuard 校验：
     * - 假设阶段开始查询前校验假设
     * - 证据阶段推进前校验证据并检测矛盾
     * - 综合阶段出报告前校验结论
     *
     * 警告记录到上下文；存在阻断项时不推进阶段。
     */
    private void advanceReasoningPhase(AgentContext context, String tool) {
        // finish moves any active phase straight to report without running a guard. Any other
        // transition runs its guard first. If the guard returns blockers, the phase stays
        // unchanged and only the warnings are stored, so the same tool call can retry the
        // transition later.
        if (context == null || !context.isReasoningActive()) {
            return;
        }
        String phase = context.getReasoningPhase();
        if (phase == null) {
            return;
        }

        // 无论在哪个阶段，finish 都表示推理结束，需要先推进到 report
        if ("finish".equals(tool)) {
            String oldPhase = phase;
            context.setReasoningPhase("report");
            log.info("[ReAct] Reasoning phase: {} → report (finish called)", oldPhase);
            return;
        }

        switch (phase) {
            case "hypothesize" -> {
                if ("executeQuery".equals(tool)) {
                    // 假设阶段开始执行查询 → 推进到 evidence 前先校验假设
                    ReasoningGuard.GuardVerdict verdict = reasoningGuard.validateHypothesisPhase(context);
                    storeGuardWarnings(context, verdict);
                    if (verdict.hasBlockers()) {
                        log.info("[ReAct] Reasoning phase transition blocked (hypothesize → evidence): {}", verdict.getBlockers());
                        return; // 不推进，让 Agent 先修复假设
                    }
                    context.setReasoningPhase("evidence");
                    log.info("[ReAct] Reasoning phase: hypothesize → evidence");
                }
            }
            case "evidence" -> {
                if (isReportTool(tool)) {
                    // 证据阶段准备出报告/表格/HTML → 推进前先校验证据
                    ReasoningGuard.GuardVerdict verdict = reasoningGuard.validateEvidencePhase(context);
                    // 顺带检测矛盾
                    reasoningGuard.detectContradictions(context);
                    storeGuardWarnings(context, verdict);
                    if (verdict.hasBlockers()) {
                        log.info("[ReAct] Reasoning phase transition blocked (evidence → report): {}", verdict.getBlockers());
                        return; // 不推进，让 Agent 先补证据
                    }
                    context.setReasoningPhase("report");
                    log.info("[ReAct] Reasoning phase: evidence → report");
                } else {
                    // 检测是否所有 Plan 的 executeQuery 步骤都已执行
                    ExecutionPlan plan = context.getPlan();
                    if (plan != null && plan.getSteps() != null) {
                        // allMatch on an empty stream is true, so a plan with no executeQuery
                        // steps advances from evidence to synthesize on the first non-report tool.
                        boolean allQueriesDone = plan.getSteps().stream()
                                .filter(s -> "executeQuery".equals(s.getTool()))
                                .allMatch(s -> isTerminalNonBlockingPlanStatus(s.getStatus()));
                        if (allQueriesDone) {
                            // 证据收集完成 → 推进到 synthesize 前校验
                            ReasoningGuard.GuardVerdict verdict = reasoningGuard.validateEvidencePhase(context);
                            // 顺带检测矛盾
                            reasoningGuard.detectContradictions(context);
                            storeGuardWarnings(context, verdict);
                            if (verdict.hasBlockers()) {
                                log.info("[ReAct] Reasoning phase transition blocked (evidence → synthesize): {}", verdict.getBlockers());
                                return;
                            }
                            context.setReasoningPhase("synthesize");
                            log.info("[ReAct] Reasoning phase: evidence → synthesize (all queries done)");
                        }
                    }
                }
            }
            case "synthesize" -> {
                if (isReportTool(tool)) {
                    // 综合阶段 → 报告阶段，校验 findings 质量
                    ReasoningGuard.GuardVerdict verdict = reasoningGuard.validateSynthesisPhase(context);
                    storeGuardWarnings(context, verdict);
                    if (verdict.hasBlockers()) {
                        log.info("[ReAct] Reasoning phase transition blocked (synthesize → report): {}", verdict.getBlockers());
                        return;
                    }
                    context.setReasoningPhase("report");
                    log.info("[ReAct] Reasoning phase: synthesize → report");
                }
            }
        }
    }

    /** 将 guard 的警告/阻止信息存入上下文 */
    private void storeGuardWarnings(AgentContext context, ReasoningGuard.GuardVerdict verdict) {
        // This overwrites the previous summary. A verdict with no warnings and no blockers leaves
        // the earlier value in place rather than clearing it.
        if (verdict.hasWarnings() || verdict.hasBlockers()) {
            context.put("reasoningGuard.lastWarnings", verdict.toSummary());
        }
    }

    // ════════════════════════════════════════════════════════════════
    // 指标提取逻辑
    // ════════════════════════════════════════════════════════════════

    /**
     * 自动从 executeQuery 结果中提取关键指标。
     *
     * 仅在 reasoningActive=true 且 tool=executeQuery 且 observation 成功时触发。
     * 提取结果累积到 context 的 reasoningGuard.metricStore 中。
     */
    private void extractMetricsIfApplicable(String tool, ReActResult.Observation observation,
                                            AgentContext context, int stepIndex,
                                            ReActResult.Thought thought) {
        // Metrics are extracted only for successful executeQuery observations while reasoning is
        // active. A String result is parsed as JSON, and other result types are ignored.
        if (!"executeQuery".equals(tool) || !observation.isSuccess()
                || context == null || !context.isReasoningActive()) {
            return;
        }

        // Everything is wrapped so that a failed extraction is only logged and never fails the
        // step.
        try {
            Object resultObj = observation.getResult();
            Map<String, Object> queryResult = null;
            if (resultObj instanceof Map) {
                queryResult = (Map<String, Object>) resultObj;
            } else if (resultObj instanceof String) {
                try {
                    queryResult = objectMapper.readValue((String) resultObj, Map.class);
                } catch (Exception parseEx) {
                    // 解析失败，静默跳过
                    return;
                }
            }
            if (queryResult == null) {
                return;
            }

            // 从 Thought 中提取假设 ID
            String hypothesisId = null;
            if (thought != null && thought.getContent() != null) {
                // The lazy match takes the first H-number after the verification marker. For
                // example, text naming H2 and then H3 yields "H2".
                Matcher hm = Pattern.compile(
                    "验证.*?(H\\d+)"
                ).matcher(thought.getContent());
                if (hm.find()) {
                    hypothesisId = hm.group(1);
                }
            }

            // For stepIndex 4 this gives "step-4".
            String queryId = "step-" + stepIndex;
            List<ReasoningGuard.MetricDataPoint> points =
                reasoningGuard.extractMetrics(queryResult, queryId, hypothesisId);

            if (!points.isEmpty()) {
                @SuppressWarnings("unchecked")
                List<ReasoningGuard.MetricDataPoint> store =
                    (List<ReasoningGuard.MetricDataPoint>) context.get("reasoningGuard.metricStore");
                // The store is created on first use and keeps accumulating across steps.
                if (store == null) {
                    store = new ArrayList<>();
                    context.put("reasoningGuard.metricStore", store);
                }
                store.addAll(points);
                log.debug("[ReAct] Extracted {} metric data points from step {}", points.size(), stepIndex);
            }
        } catch (Exception e) {
            log.warn("[ReAct] Failed to extract metrics from step {}: {}", stepIndex, e.getMessage());
        }
    }

    private boolean isReasoningDisabled(AgentContext context) {
        return context != null && Boolean.TRUE.equals(context.get("reasoningDisabled"));
    }

    /**
     * When any non-finish step is still open, every non-terminal step, including finish steps, is
     * marked skipped. The method returns true whether or not anything was skipped.
     */
    private boolean shouldAutoCompleteSimpleFastPath(ReActResult.ReActStep step, AgentContext context) {
        if (context == null || step == null || step.getAction() == null || step.getObservation() == null) {
            return false;
        }
        if (!Boolean.TRUE.equals(context.get("simpleQueryFastPath")) || !step.getObservation().isSuccess()) {
            return false;
        }
        String tool = step.getAction().getTool();
        if (tool == null || !SIMPLE_QUERY_TERMINAL_TOOLS.contains(tool)) {
            return false;
        }
        if (hasPendingNonFinishPlanSteps(context)) {
            if (context.getPlan() != null && context.getPlan().getSteps() != null) {
                context.getPlan().getSteps().stream()
                        .filter(s -> !isTerminalNonBlockingPlanStatus(s.getStatus()))
                        .forEach(s -> {
                            log.info("[ReAct] Fast path auto-skipping plan step: {} (was: {})", s.getTool(), s.getStatus());
                            s.setStatus("skipped");
                        });
            }
        }
        return true;
    }

    private boolean hasPendingNonFinishPlanSteps(AgentContext context) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return false;
        }
        return context.getPlan().getSteps().stream()
                .filter(step -> !"finish".equals(PlanStepSynchronizer.normalizePlanTool(step.getTool())))
                .map(ExecutionPlan.PlanStep::getStatus)
                .anyMatch(status -> !isTerminalNonBlockingPlanStatus(status));
    }

    /**
     * Order matters here: comments are stripped before whitespace is collapsed, because a line
     * comment ends at a newline and collapsing first would let "--" swallow the rest of the
     * statement. String and quoted-identifier contents are then blanked so queries that differ
     * only in literals normalize the same. For example, "SELECT * FROM t WHERE a = 'X'; -- note"
     * becomes "select * from t where a = ''". Null gives "".
     */
    public String normalizeSql(String sql) {
        if (sql == null) return "";
        return sql.trim()
                .replaceAll("--[^\n]*", " ")
                .replaceAll("/\\*[^*]*\\*+(?:[^/*][^*]*\\*+)*/", " ")
                .replaceAll("\\s+", " ")
                .replaceAll("'[^']*'", "''")
                .replaceAll("\"[^\"]*\"", "\"\"")
                .trim()
                .toLowerCase()
                .replaceAll(";$", "")
                .trim();
    }

}
