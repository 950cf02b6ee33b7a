/*
 * Builds rule-based execution plans from the goal text and the task profile, without the LLM. The
 * main entry point reuses or infers a profile, rejects goals that ask to run explicit SQL, need
 * only schema work, or explain or modify something, and then picks a knowledge-first plan or a
 * generic one. A generic plan covers one or two target tables: a schema step when cached schemas
 * do not cover them, one or two executeQuery steps depending on intent, one chart step per
 * required chart, an optional report step, and a final finish step. A null return tells the caller
 * that no generic plan applies. The profile is written back into the context only when a plan is
 * returned.
 */
package com.mivelor.server.agent.core.planning;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ExplicitSqlExecutionDetector;
import com.mivelor.server.agent.core.profile.DataAccessMode;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * PLAN 阶段子领域：通用 profile 计划构造。
 *
 * 根据 profile 生成通用计划骨架（schema → query → chart → report → finish）。
 *
 * 依赖：{@link PlanCompatChecker}（工具函数）、{@link PlanStepFactory}（步骤工厂）
 */
@Component
public class GenericPlanBuilder {

    private static final Logger log = LoggerFactory.getLogger(GenericPlanBuilder.class);

    /**
     * Supplies table resolution, intent and cue detection, profile compatibility and finish-step
     * wording.
     */
    private final PlanCompatChecker compatChecker;
    /**
     * Creates each plan step from an id, a description and a tool name.
     */
    private final PlanStepFactory stepFactory;

    public GenericPlanBuilder(PlanCompatChecker compatChecker, PlanStepFactory stepFactory) {
        this.compatChecker = compatChecker;
        this.stepFactory = stepFactory;
    }

    /**
     * 根据 profile 生成通用计划（schema → query → chart → report → finish）。
     *
     * @param goal    用户意图
     * @param context 代理上下文（含 taskProfile，将被写入/更新）
     * @return 执行计划，若不满足条件则返回 null
     */
    public ExecutionPlan buildGenericProfilePlanIfEligible(String goal, AgentContext context) {
        if (goal == null || goal.isBlank() || context == null) {
            return null;
        }
        // Goals that ask to run given SQL are left to other handling, so no generic plan is built.
        if (ExplicitSqlExecutionDetector.hasExplicitExecutionIntent(goal)) {
            return null;
        }

        // Either the context's own compatible profile or a fresh inferred one; null, or a profile
        // with no intent, means no generic plan applies.
        TaskProfile profile = resolveGenericPlanProfile(goal, context);
        if (profile == null || profile.getPrimaryIntent() == null) {
            return null;
        }
        if (profile.getExecutionNeed() == ExecutionNeed.SCHEMA_ONLY_SQL) {
            return null;
        }
        if (profile.getPrimaryIntent() == PrimaryIntent.EXPLAIN
                || profile.getPrimaryIntent() == PrimaryIntent.MODIFY) {
            return null;
        }

        // 从目标文本中提取用户显式要求的图表数量
        int existingChartCount = profile.getRequiredChartCount();
        // Only a count of 1 or less is replaced, because extraction returns 1 when the goal names
        // no number. When the profile is the context's own object, this change stays even if a
        // later check returns null.
        if (existingChartCount <= 1) {
            profile.setRequiredChartCount(extractRequiredChartCount(goal));
        }

        // KNOWLEDGE_FIRST 意图：仅在无显式表目标时走 knowledge-first plan
        if (profile.getDataAccessMode() == DataAccessMode.KNOWLEDGE_FIRST) {
            // The knowledge-first plan is used only when no tables can be resolved; with tables, a
            // KNOWLEDGE_FIRST profile falls through to the generic plan, and the tables are
            // resolved a second time below.
            List<String> kfTables = compatChecker.resolveGenericPlanTables(goal, context);
            if (kfTables.isEmpty()) {
                context.setTaskProfile(profile);
                log.debug("[GenericPlanBuilder] KNOWLEDGE_FIRST without explicit tables, building knowledge-first plan");
                return buildKnowledgeFirstPlan(goal, profile);
            }
        }
        List<String> targetTables = compatChecker.resolveGenericPlanTables(goal, context);
        // The generic plan only supports one or two tables; three resolved tables give null.
        if (targetTables.isEmpty() || targetTables.size() > 2) {
            return null;
        }

        ExecutionPlan plan = new ExecutionPlan();
        plan.setId("plan-generic-" + System.currentTimeMillis());
        plan.setGoal(goal);
        plan.setStatus("planning");

        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();

        // schema-first：优先使用缓存 schema，未缓存时才生成 schema 步骤
        boolean needsSchema;
        // A schema step is added when any target table is missing from the cached schema keys; for
        // example, targets [orders, users] with only orders cached still need a schema step.
        if (context.get("previousSchemas") != null) {
            @SuppressWarnings("unchecked")
            Map<String, ?> cached = (Map<String, ?>) context.get("previousSchemas");
            needsSchema = !targetTables.stream().allMatch(cached::containsKey);
        } else {
            // Target tables are known to be non-empty here, so this branch always asks for a
            // schema step.
            needsSchema = !targetTables.isEmpty();
        }
        if (needsSchema) {
            ExecutionPlan.PlanStep schemaStep = stepFactory.createPlanStep(
                    "step-" + (steps.size() + 1),
                    "获取目标表结构，确认关键字段、指标列和时间范围列",
                    "getMultiTableSchema");
            // The args are copied into a LinkedHashMap so that later code can still change them.
            schemaStep.setArgs(new LinkedHashMap<>(Map.of(
                    "tables", targetTables, "scopeLocked", true)));
            steps.add(schemaStep);
        }

        PrimaryIntent intent = profile.getPrimaryIntent();
        // QUERY and VISUALIZE both get one executeQuery step with the same args; only the
        // description differs.
        if (intent == PrimaryIntent.QUERY) {
            ExecutionPlan.PlanStep queryStep = stepFactory.createPlanStep(
                    "step-" + (steps.size() + 1),
                    "执行目标查询并返回结果",
                    "executeQuery");
            LinkedHashMap<String, Object> queryArgs = new LinkedHashMap<>();
            queryArgs.put("tableHints", targetTables);
            queryArgs.put("metricKeywords", extractMetricKeywords(goal));
            queryArgs.put("scopeLocked", true);
            queryStep.setArgs(queryArgs);
            steps.add(queryStep);
        } else if (intent == PrimaryIntent.VISUALIZE) {
            ExecutionPlan.PlanStep queryStep = stepFactory.createPlanStep(
                    "step-" + (steps.size() + 1),
                    "执行查询并返回可视化所需结果集",
                    "executeQuery");
            LinkedHashMap<String, Object> queryArgs = new LinkedHashMap<>();
            queryArgs.put("tableHints", targetTables);
            queryArgs.put("metricKeywords", extractMetricKeywords(goal));
            queryArgs.put("scopeLocked", true);
            queryStep.setArgs(queryArgs);
            steps.add(queryStep);
        } else if (intent.isAnalytical()
                || intent == PrimaryIntent.COMPARE
                || intent == PrimaryIntent.RECOMMEND) {
            ExecutionPlan.PlanStep baseQueryStep = stepFactory.createPlanStep(
                    "step-" + (steps.size() + 1),
                    "执行基础验证查询，确认数据规模和关键指标总量",
                    "executeQuery");
            LinkedHashMap<String, Object> baseQueryArgs = new LinkedHashMap<>();
            baseQueryArgs.put("tableHints", targetTables);
            baseQueryArgs.put("metricKeywords", extractMetricKeywords(goal));
            baseQueryArgs.put("scopeLocked", true);
            baseQueryStep.setArgs(baseQueryArgs);
            steps.add(baseQueryStep);

            ExecutionPlan.PlanStep coreQueryStep = stepFactory.createPlanStep(
                    "step-" + (steps.size() + 1),
                    "执行核心分析查询，返回分组、TopN 或对比结果",
                    "executeQuery");
            LinkedHashMap<String, Object> coreQueryArgs = new LinkedHashMap<>();
            coreQueryArgs.put("tableHints", targetTables);
            coreQueryArgs.put("metricKeywords", extractMetricKeywords(goal));
            coreQueryArgs.put("scopeLocked", true);
            coreQueryStep.setArgs(coreQueryArgs);
            steps.add(coreQueryStep);
        } else {
            // Any other intent gets no generic plan.
            return null;
        }

        // Step ids follow the steps already added, so the query is step-1 when no schema step was
        // needed.
        int nextStepNumber = steps.size() + 1;
        if (profile.hasDeliverable(DeliverableType.CHART)) {
            // One chart step per required chart; for example, schema and query as step-1 and
            // step-2 with a count of 3 give step-3 to step-5, described "第 1 张" to "第 3 张" of 3. A
            // count of 0 or less adds no chart step.
            for (int chartIndex = 1; chartIndex <= profile.getRequiredChartCount(); chartIndex++) {
                steps.add(stepFactory.createPlanStep(
                        "step-" + nextStepNumber,
                        buildGenerateChartDescription(profile.getRequiredChartCount(), chartIndex, false),
                        "generateChart"));
                nextStepNumber++;
            }
        }
        if (profile.hasDeliverable(DeliverableType.REPORT)) {
            steps.add(stepFactory.createPlanStep(
                    "step-" + nextStepNumber,
                    "整理结论、证据和建议并生成报告",
                    "saveReport"));
            nextStepNumber++;
        }

        // Every generic plan ends with a finish step.
        steps.add(stepFactory.createPlanStep(
                "step-" + nextStepNumber,
                compatChecker.inferGenericFinishDescription(profile),
                "finish"));

        context.setTaskProfile(profile);
        plan.setSteps(steps);
        return plan;
    }

    /**
     * Builds a fixed plan: knowledge search, snippet execution, then finish, with no step args. It
     * does not touch the context.
     */
    public ExecutionPlan buildKnowledgeFirstPlan(String goal, TaskProfile profile) {
        ExecutionPlan plan = new ExecutionPlan();
        plan.setId("plan-knowledge-first-" + System.currentTimeMillis());
        plan.setGoal(goal);
        plan.setStatus("planning");

        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();
        steps.add(stepFactory.createPlanStep("step-1",
                "搜索相关 SQL 知识和历史模式", "searchSqlKnowledge"));
        steps.add(stepFactory.createPlanStep("step-2",
                "执行匹配的 SQL 片段", "executeSqlSnippet"));
        steps.add(stepFactory.createPlanStep("step-3",
                compatChecker.inferGenericFinishDescription(profile), "finish"));

        plan.setSteps(steps);
        return plan;
    }

    /**
     * Builds a fixed two-step plan (schema lookup, then finish) with no table args, using a plain
     * "plan-" id prefix.
     */
    public ExecutionPlan buildFallbackPlan(String goal) {
        ExecutionPlan fallback = new ExecutionPlan();
        fallback.setId("plan-" + System.currentTimeMillis());
        fallback.setGoal(goal);
        fallback.setStatus("planning");

        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();
        steps.add(stepFactory.createPlanStep("step-1", "获取相关表结构", "getMultiTableSchema"));
        steps.add(stepFactory.createPlanStep("step-2", "执行任务并整理最终结论", "finish"));
        fallback.setSteps(steps);
        return fallback;
    }

    // ==================== 私有助手 ====================

    /**
     * 解析或推断通用计划的 TaskProfile。
     */
    private TaskProfile resolveGenericPlanProfile(String goal, AgentContext context) {
        // An existing profile is kept only when it has an intent and the checker finds it
        // compatible with this goal.
        TaskProfile existing = context != null ? context.getTaskProfile() : null;
        if (existing != null && existing.getPrimaryIntent() != null
                && compatChecker.isGenericPlanProfileCompatible(existing, goal)) {
            return existing;
        }

        PrimaryIntent inferredIntent = compatChecker.inferGenericPrimaryIntent(goal);
        if (inferredIntent == null) {
            // When no intent can be inferred, the existing profile is returned as it is, and may
            // be null or have no intent, which the caller treats as no plan.
            return existing;
        }

        // Inferred profiles are always SCHEMA_FIRST with SQL required, so they never take the
        // knowledge-first or schema-only exits. Chart and report deliverables are added only on
        // cues found in the goal.
        TaskProfile inferred = new TaskProfile();
        inferred.setPrimaryIntent(inferredIntent);
        inferred.setDataAccessMode(DataAccessMode.SCHEMA_FIRST);
        inferred.setExecutionNeed(ExecutionNeed.EXECUTE_SQL_REQUIRED);
        inferred.addDeliverable(DeliverableType.ANSWER);
        if (compatChecker.containsChartCue(goal)) {
            inferred.addDeliverable(DeliverableType.CHART);
        }
        if (compatChecker.containsReportCue(goal)) {
            inferred.addDeliverable(DeliverableType.REPORT);
        }
        // 继承已有 profile 中大于 1 的 requiredChartCount，否则从目标文本提取
        if (existing != null && existing.getRequiredChartCount() > 1) {
            inferred.setRequiredChartCount(existing.getRequiredChartCount());
        } else if (inferred.hasDeliverable(DeliverableType.CHART)) {
            inferred.setRequiredChartCount(extractRequiredChartCount(goal));
        }
        return inferred;
    }

    /**
     * 构建 generateChart 步骤描述。
     *
     * @param requiredChartCount 需要的图表总数
     * @param chartIndex         当前是第几张图（1-based）
     * @param reuseOnly          是否仅复用已有查询结果
     */
    private String buildGenerateChartDescription(int requiredChartCount, int chartIndex, boolean reuseOnly) {
        // With one chart or fewer, the index is ignored; otherwise, for example, (2, 1, false)
        // gives "基于查询结果生成第 1 张图表（共 2 张）".
        if (requiredChartCount <= 1) {
            return reuseOnly ? "复用已有查询结果生成图表" : "基于查询结果生成图表，直观展示关键指标和差异";
        }
        String prefix = reuseOnly ? "复用已有查询结果" : "基于查询结果";
        return prefix + "生成第 " + chartIndex + " 张图表（共 " + requiredChartCount + " 张）";
    }

    /**
     * 从 goal 中提取指标关键词列表，用于 executeQuery 步骤的 metricKeywords 参数
     */
    private List<String> extractMetricKeywords(String goal) {
        // Plain substring matching on the lowercased goal, returned in array order rather than
        // text order; for example, "ROI 和 CTR 趋势" gives [roi, ctr, 趋势], and short keys like "uv"
        // also match inside longer words.
        if (goal == null || goal.isBlank()) {
            return Collections.emptyList();
        }
        String lower = goal.toLowerCase(Locale.ROOT);
        List<String> keywords = new ArrayList<>();
        String[] metrics = {"roi", "ctr", "cvr", "转化率", "点击量", "曝光量", "消耗", "gmv", "cost", "revenue",
                "趋势", "环比", "同比", "增长率", "留存率", "arpu", "dau", "mau", "uv", "pv"};
        for (String m : metrics) {
            if (lower.contains(m)) {
                keywords.add(m);
            }
        }
        return keywords;
    }

    // 预编译的图表数量提取正则：要求"数字+单位+图表相关词"结构
    private static final Pattern CHART_COUNT_PATTERN = Pattern.compile(
            "([2-9]|10)(?=(个|张|幅)?(配套)?(图表|可视化|图))"
    );
    /**
     * Checked only after the digit pattern fails, and before the three-chart list; "2个配套" counts
     * even with no chart word after it.
     */
    private static final String[] TWO_CHART_WORDS = {"两个图", "2个图", "两张图", "2张图", "两幅图", "2幅图",
            "两个可视化", "2个可视化", "两个配套图表", "2个配套图表", "2个配套"};
    private static final String[] THREE_CHART_WORDS = {"三个图", "3个图", "三张图", "3张图",
            "三个可视化", "3个可视化", "三个配套图表", "3个配套图表"};

    /**
     * 从用户 goal 中提取显式要求的图表数量
     *
     * @param goal 用户目标文本
     * @return 图表数量，未找到时返回 1
     */
    private int extractRequiredChartCount(String goal) {
        if (goal == null || goal.isBlank()) {
            return 1;
        }
        // All whitespace is removed first, so "3 个 图表" becomes "3个图表" and yields 3.
        String normalized = goal.replaceAll("\\s+", "");
        // 匹配"N个/N张/N幅 图表/可视化/图"模式（N 为 2-10）
        Matcher digitMatcher = CHART_COUNT_PATTERN.matcher(normalized);
        if (digitMatcher.find()) {
            return Integer.parseInt(digitMatcher.group(1));
        }
        // 匹配中文数字 + 图表语义
        for (String word : TWO_CHART_WORDS) {
            if (normalized.contains(word)) {
                return 2;
            }
        }
        for (String word : THREE_CHART_WORDS) {
            if (normalized.contains(word)) {
                return 3;
            }
        }
        return 1;
    }

}
