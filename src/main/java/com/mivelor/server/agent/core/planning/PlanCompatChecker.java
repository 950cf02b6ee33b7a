/*
 * Decides whether an already approved execution plan, or an existing task profile, still fits a
 * new goal, and supplies the inference helpers that generic plan building uses. The goal text is
 * scanned for chart and report cue words and for underscore tokens taken as table names. These are
 * then checked against the plan's goal, step descriptions, step args and step tools. Intent
 * comparison asks the routing orchestrator to profile the goal alone. Earlier query results are
 * inspected separately, to count result maps and tell whether any of them holds rows that can be
 * charted. The class keeps no mutable state.
 */
package com.mivelor.server.agent.core.planning;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * PLAN 阶段子领域：计划与目标的兼容性判断，以及通用计划构造用到的推断函数。
 *
 * <ul>
 *   <li>已批准计划是否仍适用于新目标（目标表、图表/报告要求是否漂移）</li>
 *   <li>已有 TaskProfile 是否与目标一致；从目标推断主意图、目标表与图表/报告线索</li>
 *   <li>上一轮查询结果能否直接复用出图</li>
 * </ul>
 *
 * <p>意图推断委托 {@link RoutingOrchestrator}（它反向以 @Lazy 注入本类）。</p>
 */
@Component
public class PlanCompatChecker {

    private static final Logger log = LoggerFactory.getLogger(PlanCompatChecker.class);

    /**
     * Cues match as substrings of the lower-cased goal, so "Charts" or "reports" also match;
     * lower() lower-cases the cues too, so "saveReport" still matches.
     */
    private static final String[] CHART_CUES = {
            "图表", "可视化", "画图", "绘图", "画一个", "柱状图", "折线图", "饼图", "趋势图", "散点图",
            "chart", "plot", "visualize", "visualise", "graph"
    };
    private static final String[] REPORT_CUES = {
            "报告", "报表文档", "汇报", "report", "saveReport"
    };
    /**
     * A token ending in one of these suffixes is treated as a column rather than a table:
     * "order_id" is dropped, while "sales_orders" is kept.
     */
    private static final Set<String> COLUMN_SUFFIXES = Set.of(
            "_id", "_name", "_type", "_time", "_date", "_at", "_count", "_num", "_code", "_key",
            "_value", "_status", "_flag");

    private final RoutingOrchestrator routingOrchestrator;

    public PlanCompatChecker(RoutingOrchestrator routingOrchestrator) {
        this.routingOrchestrator = routingOrchestrator;
    }

    // ==================== 已批准计划漂移 ====================

    /**
     * An approved plan still fits the goal when the goal is the plan's own goal, or when it names
     * no table the plan does not touch and asks for no chart or report the plan lacks.
     */
    public boolean isApprovedPlanCompatible(ExecutionPlan plan, String goal, AgentContext context) {
        if (plan == null) {
            return false;
        }
        // && binds tighter than ||, so a blank goal alone is compatible. Goals that differ only in
        // case or whitespace runs count as equal: "Show  Sales" equals "show sales".
        if (goal == null || goal.isBlank() || plan.getGoal() != null
                && normalizeGoal(plan.getGoal()).equals(normalizeGoal(goal))) {
            return true;
        }
        String planText = planText(plan);
        Set<String> goalTables = explicitGoalTables(goal, context);
        // Every named table must appear somewhere in the plan text as a substring; one missing
        // table rejects the plan.
        if (!goalTables.isEmpty() && !goalTables.stream().allMatch(planText::contains)) {
            log.info("[PlanCompat] Goal tables {} not in approved plan {}", goalTables, plan.getId());
            return false;
        }
        // A chart request is met only by a step whose normalized tool is generateChart.
        if (containsChartCue(goal) && !planHasTool(plan, "generateChart")) {
            log.info("[PlanCompat] Goal asks for a chart, approved plan {} has none", plan.getId());
            return false;
        }
        // A report request is met by either report tool.
        if (containsReportCue(goal) && !planHasTool(plan, "saveReport") && !planHasTool(plan, "generateReport")) {
            log.info("[PlanCompat] Goal asks for a report, approved plan {} has none", plan.getId());
            return false;
        }
        return true;
    }

    // ==================== 通用计划推断 ====================

    /**
     * Tables the goal names (underscore identifiers that do not look like columns and are not
     * known columns), in order of appearance; when it names none, the context's active table.
     */
    public List<String> resolveGenericPlanTables(String goal, AgentContext context) {
        // Explicit tables keep their first-appearance order without duplicates, because
        // explicitGoalTables fills a LinkedHashSet.
        List<String> tables = new ArrayList<>(explicitGoalTables(goal, context));
        // The active table is only a fallback, used when the goal names no table; it is trimmed
        // before use.
        if (tables.isEmpty() && context != null && context.getActiveTable() != null
                && !context.getActiveTable().isBlank()) {
            tables.add(context.getActiveTable().trim());
        }
        return tables;
    }

    /**
     * A profile fits the goal when its intent matches the intent routed from the goal (two
     * analytical intents count as matching) and it carries any chart or report the goal asks
     * for.
     */
    public boolean isGenericPlanProfileCompatible(TaskProfile profile, String goal) {
        if (profile == null || profile.getPrimaryIntent() == null) {
            return false;
        }
        // A null inference (blank goal, no router, or a router failure) skips the intent check,
        // leaving only the deliverable checks.
        PrimaryIntent inferred = inferGenericPrimaryIntent(goal);
        // Two different intents are still accepted when both are analytical.
        if (inferred != null && inferred != profile.getPrimaryIntent()
                && !(inferred.isAnalytical() && profile.getPrimaryIntent().isAnalytical())) {
            return false;
        }
        if (containsChartCue(goal) && !profile.hasDeliverable(DeliverableType.CHART)) {
            return false;
        }
        // True when the goal has no report cue; otherwise the profile must carry a REPORT
        // deliverable.
        return !containsReportCue(goal) || profile.hasDeliverable(DeliverableType.REPORT);
    }

    /**
     * The primary intent the router gives the goal alone; null for a blank goal or without a
     * router.
     */
    public PrimaryIntent inferGenericPrimaryIntent(String goal) {
        if (goal == null || goal.isBlank() || routingOrchestrator == null) {
            return null;
        }
        // Any router exception is logged and treated as an unknown intent, so a routing failure
        // never by itself makes a profile incompatible.
        try {
            TaskProfile profile = routingOrchestrator.resolveTaskProfile(goal, null);
            return profile != null ? profile.getPrimaryIntent() : null;
        } catch (Exception e) {
            log.warn("[PlanCompat] Intent inference failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The first matching case wins, in this order: schema-only SQL, report, chart, analytical
     * intent, default. A profile with both a report and a chart gets the report text.
     */
    public String inferGenericFinishDescription(TaskProfile profile) {
        if (profile == null) {
            return "基于查询结果回答问题并完成任务";
        }
        if (profile.getExecutionNeed() == ExecutionNeed.SCHEMA_ONLY_SQL) {
            return "总结字段口径并给出 SQL 建议";
        }
        if (profile.hasDeliverable(DeliverableType.REPORT)) {
            return "确认报告已保存，总结结论并完成任务";
        }
        if (profile.hasDeliverable(DeliverableType.CHART)) {
            return "结合图表总结关键结论并完成任务";
        }
        if (profile.getPrimaryIntent() != null && profile.getPrimaryIntent().isAnalytical()) {
            return "汇总分析结论与支撑证据并完成任务";
        }
        return "基于查询结果回答问题并完成任务";
    }

    public boolean containsChartCue(String goal) {
        // lower() builds a fresh lower-cased cue array on every call.
        return goal != null && AgentUtils.containsAny(goal.toLowerCase(Locale.ROOT), lower(CHART_CUES));
    }

    public boolean containsReportCue(String goal) {
        return goal != null && AgentUtils.containsAny(goal.toLowerCase(Locale.ROOT), lower(REPORT_CUES));
    }

    // ==================== 查询结果复用 ====================

    /**
     * Inspects the session's earlier query results (a list of result summaries, or one map).
     */
    public ReusableQueryContext inspectReusablePreviousQueryResults(Object previousQueryResults) {
        List<Map<?, ?>> results = new ArrayList<>();
        // Non-map list items are skipped. A single empty map is ignored, so it yields a count of
        // 0, the same as null or any other type.
        if (previousQueryResults instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    results.add(map);
                }
            }
        } else if (previousQueryResults instanceof Map<?, ?> map && !map.isEmpty()) {
            results.add(map);
        }
        // The context is chartable if at least one result qualifies.
        boolean chartable = results.stream().anyMatch(PlanCompatChecker::isChartable);
        return new ReusableQueryContext(results.size(), chartable);
    }

    /**
     * A result can be charted when it holds rows with at least two fields, one of them numeric:
     * a label and a value.
     */
    private static boolean isChartable(Map<?, ?> result) {
        // Rows are preferred; previewRows is read only when rows is absent or null.
        Object rows = result.get("rows") != null ? result.get("rows") : result.get("previewRows");
        // Only the first row is inspected. For example, {region: "east", amount: "12.5"} is
        // chartable because it has two fields and "12.5" parses as a number.
        if (!(rows instanceof List<?> rowList) || rowList.isEmpty() || !(rowList.get(0) instanceof Map<?, ?> first)) {
            return false;
        }
        return first.size() >= 2 && first.values().stream().anyMatch(PlanCompatChecker::isNumeric);
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        // Blank strings are not numeric; anything Double.parseDouble accepts after trimming is,
        // such as "1e3".
        if (value instanceof String s && !s.isBlank()) {
            try {
                Double.parseDouble(s.trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public static final class ReusableQueryContext {
        /**
         * One shared instance, since the object is immutable.
         */
        private static final ReusableQueryContext EMPTY = new ReusableQueryContext(0, false);

        private final int resultCount;
        private final boolean chartableDataset;

        private ReusableQueryContext(int resultCount, boolean chartableDataset) {
            this.resultCount = resultCount;
            this.chartableDataset = chartableDataset;
        }

        public static ReusableQueryContext empty() {
            return EMPTY;
        }

        public int getResultCount() { return resultCount; }

        public boolean hasChartableDataset() { return chartableDataset; }
    }

    // ==================== 私有助手 ====================

    private Set<String> explicitGoalTables(String goal, AgentContext context) {
        Set<String> tables = new LinkedHashSet<>();
        Map<String, AgentContext.TableSchema> known = context != null ? context.getKnownTableSchemas() : Map.of();
        // A token that is a known table is kept even when it ends in a column suffix; for example,
        // a known table "user_id" stays.
        for (String token : AgentUtils.extractStructuredTokens(goal)) {
            if (known.containsKey(token)) {
                tables.add(token);
                continue;
            }
            // Schemas that are null or have no columns are skipped when looking for a matching
            // column.
            boolean knownColumn = known.values().stream()
                    .anyMatch(schema -> schema != null && schema.getColumns() != null && schema.hasColumn(token));
            if (!knownColumn && COLUMN_SUFFIXES.stream().noneMatch(token::endsWith)) {
                tables.add(token);
            }
        }
        return tables;
    }

    private static boolean planHasTool(ExecutionPlan plan, String tool) {
        // Tool names are normalized by PlanStepSynchronizer before comparing, and null steps lists
        // mean no tool.
        return plan.getSteps() != null && plan.getSteps().stream()
                .anyMatch(step -> tool.equals(PlanStepSynchronizer.normalizePlanTool(step.getTool())));
    }

    /**
     * Goal, step descriptions and step args of the plan as one lower-cased text.
     */
    private static String planText(ExecutionPlan plan) {
        StringBuilder sb = new StringBuilder();
        if (plan.getGoal() != null) {
            sb.append(plan.getGoal()).append('\n');
        }
        if (plan.getSteps() != null) {
            for (ExecutionPlan.PlanStep step : plan.getSteps()) {
                if (step.getDescription() != null) {
                    sb.append(step.getDescription()).append('\n');
                }
                if (step.getArgs() != null) {
                    // Args are appended in their string form, so table names inside step args
                    // count toward the table check.
                    sb.append(step.getArgs()).append('\n');
                }
            }
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private static String normalizeGoal(String goal) {
        return goal.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static String[] lower(String[] cues) {
        String[] lowered = new String[cues.length];
        for (int i = 0; i < cues.length; i++) {
            lowered[i] = cues[i].toLowerCase(Locale.ROOT);
        }
        return lowered;
    }
}
