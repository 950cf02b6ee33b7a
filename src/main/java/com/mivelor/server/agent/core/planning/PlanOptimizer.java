/*
 * Reshapes a list of plan steps into an executable ExecutionPlan that fits the task, and supplies
 * the helpers that decide when to ask the user whether SQL should only be written or also run.
 * buildPlanFromSteps is the main path. It normalizes each raw step's tool, infers a tool from the
 * description when the name is missing or not whitelisted, and drops purely cognitive steps. It
 * then passes the list to optimizePlanForContext, which picks one of four templates
 * (visualization, schema-only SQL, execute-required, knowledge-first), and finally appends a
 * finish step and renumbers ids. The class keeps no mutable state of its own; it edits PlanStep
 * objects and the session through injected collaborators, several of which are null-checked before
 * use.
 */
package com.mivelor.server.agent.core.planning;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ExecutionPlan.PlanStep;
import com.mivelor.server.agent.core.ExplicitSqlExecutionDetector;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.completion.ChecklistSyncService;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.DataAccessMode;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowType;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean wired by constructor injection. The factory, session manager, routing orchestrator
 * and checklist service are checked for null where used, so a partly wired instance degrades to
 * blank steps or skipped side effects instead of failing.
 */
@Component
public class PlanOptimizer {
    private static final Logger log = LoggerFactory.getLogger(PlanOptimizer.class);

    /**
     * Whitelist of tool names a plan step may carry. buildPlanFromSteps rewrites names outside it
     * when the description allows. isAbstractCognitivePlanStep returns false at once for any
     * listed name, so a step using a listed tool is never dropped as cognitive there.
     */
    private static final Set<String> ALLOWED_PLAN_TOOLS = Set.of(
            "getMultiTableSchema", "getTableSchema", "getTableInfo", "listTables",
            "listProjects", "getTablePartitions", "getTableStatistics",
            "executeQuery", "generateSQL", "searchSqlKnowledge", "executeSqlSnippet", "saveReport",
            "generateChart", "finish"
    );

    /**
     * Builds and clones steps for every template; without it, clonePlanStep and createPlanStep
     * fall back to a blank PlanStep with no tool or description.
     */
    private final PlanStepFactory planStepFactory;
    private final RoutingOrchestrator routingOrchestrator;
    private final SessionManager sessionManager;
    private final ChecklistSyncService checklistSyncService;
    /**
     * Consulted for reusable previous query results in the visualization template and for whether
     * an existing task profile still fits a new goal.
     */
    private final PlanCompatChecker planCompatChecker;

    public PlanOptimizer(PlanStepFactory planStepFactory,
                         RoutingOrchestrator routingOrchestrator,
                         SessionManager sessionManager,
                         ChecklistSyncService checklistSyncService,
                         PlanCompatChecker planCompatChecker) {
        this.planStepFactory = planStepFactory;
        this.routingOrchestrator = routingOrchestrator;
        this.sessionManager = sessionManager;
        this.checklistSyncService = checklistSyncService;
        this.planCompatChecker = planCompatChecker;
    }

    /**
     * Chooses the template from the task profile, or from the goal text when there is no profile.
     * The visualization check runs before the execution need, so a chart goal never reaches the
     * SQL templates. A null or empty list, an unresolvable need, or AMBIGUOUS returns the input
     * list itself. Example: no profile and the goal "只生成 SQL" gives SCHEMA_ONLY_SQL, so only
     * schema and generateSQL steps survive.
     */
    public List<PlanStep> optimizePlanForContext(String goal, AgentContext context, List<PlanStep> steps) {
        if (steps == null || steps.isEmpty()) {
            return steps;
        }
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (isVisualizationPlan(profile, goal, context)) {
            return optimizeVisualizationPlan(goal, context, steps);
        }
        // Goal inference never yields AMBIGUOUS, only a concrete need or null. A null need leaves
        // the plan untouched.
        ExecutionNeed executionNeed = profile != null
                ? profile.getExecutionNeed()
                : inferExecutionNeedFromGoal(goal);
        if (executionNeed == null) {
            return steps;
        }
        // Knowledge-first only changes the EXECUTE_SQL_REQUIRED branch. It can be triggered by the
        // profile, by search or snippet steps already in the list, or by wording in the goal.
        boolean preferKnowledgeFirst = shouldPreferKnowledgeFirstPlan(goal, context, steps);
        return switch (executionNeed) {
            case SCHEMA_ONLY_SQL -> optimizeSchemaOnlySqlPlan(goal, context, steps);
            case EXECUTE_SQL_REQUIRED -> preferKnowledgeFirst
                    ? optimizeKnowledgeFirstExecutePlan(goal, context, steps)
                    : optimizeExecuteRequiredPlan(goal, context, steps);
            case AMBIGUOUS -> steps;
        };
    }

    /**
     * Rebuilds the plan as an optional schema step, one query, the required chart steps and a new
     * finish step. Other tools such as saveReport or listTables, and any incoming finish, fall
     * outside the three candidate lists and are dropped. When a follow-up goal can reuse a
     * chartable previous dataset, the schema and query steps are left out, so the plan is only
     * charts plus finish.
     */
    private List<PlanStep> optimizeVisualizationPlan(String goal, AgentContext context, List<PlanStep> steps) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        boolean hasReusableResults = isLikelyFollowUpChartPlan(goal, context);
        // A profile that reports zero or a negative chart count still yields one chart step.
        int requiredChartCount = profile != null ? Math.max(1, profile.getRequiredChartCount()) : 1;
        PlanCompatChecker.ReusableQueryContext reusableQueryContext = planCompatChecker != null
                ? planCompatChecker.inspectReusablePreviousQueryResults(context != null ? context.get("previousQueryResults") : null)
                : PlanCompatChecker.ReusableQueryContext.empty();
        // Both conditions are needed: the goal must read as a follow-up chart request, and the
        // stored previousQueryResults must contain a dataset the checker considers chartable.
        boolean canGenerateChartDirectly = hasReusableResults && reusableQueryContext.hasChartableDataset();
        List<PlanStep> schemaCandidates = new ArrayList<>();
        List<PlanStep> queryCandidates = new ArrayList<>();
        List<PlanStep> chartCandidates = new ArrayList<>();

        for (PlanStep step : steps) {
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            // Uses isCognitivePlanTool, which tests cognitive tool names before the whitelist, so
            // analysis-only steps never become chart queries.
            if (isCognitivePlanTool(tool, step.getDescription())) {
                continue;
            }
            if ("getMultiTableSchema".equals(tool) || "getTableSchema".equals(tool)) {
                schemaCandidates.add(clonePlanStep(step, "getMultiTableSchema"));
                continue;
            }
            // generateSQL, executeSqlSnippet and steps whose description hints at SQL all become
            // executeQuery, because a chart needs an actual result set and not just SQL text.
            if ("executeQuery".equals(tool) || "executeSqlSnippet".equals(tool) || "generateSQL".equals(tool)
                    || inferSqlPlanningStep(step)) {
                queryCandidates.add(clonePlanStep(step, "executeQuery"));
                continue;
            }
            if ("generateChart".equals(tool)) {
                chartCandidates.add(clonePlanStep(step, "generateChart"));
            }
        }

        List<PlanStep> optimized = new ArrayList<>();
        if (!canGenerateChartDirectly) {
            // Only the first schema candidate is kept, and a default is created when none exists,
            // but only if requiresSchemaStep finds uncached tables or an active table.
            if (requiresSchemaStep(goal, context)) {
                optimized.add(!schemaCandidates.isEmpty()
                        ? schemaCandidates.get(0)
                        : createPlanStep("step-schema", "获取相关表结构并确认可视化字段口径", "getMultiTableSchema"));
            }
            // The last query candidate is kept, on the view that the final query is the one that
            // produces the chart data. A default query is created when no candidate exists.
            optimized.add(!queryCandidates.isEmpty()
                    ? queryCandidates.get(queryCandidates.size() - 1)
                    : createPlanStep("step-query-1", "执行明细/对比查询，返回图表所需结果集", "executeQuery"));
        }
        List<PlanStep> selectedCharts = selectRequiredChartSteps(chartCandidates, requiredChartCount, canGenerateChartDirectly);
        optimized.addAll(selectedCharts);
        // A fresh finish step is always appended here, so ensureTerminalFinishStep later finds one
        // and adds nothing.
        optimized.add(createPlanStep("step-finish", "总结图表结论并完成任务", "finish"));
        log.info("[PlanOptimizer] Optimized visualization plan from {} to {} step(s), canGenerateChartDirectly={}, charts={}",
                steps.size(), optimized.size(), canGenerateChartDirectly, requiredChartCount);
        return optimized;
    }

    /**
     * Keeps only schema and SQL-writing steps, because nothing will be executed. finish,
     * executeQuery and getTablePartitions are dropped outright. Unlisted steps are kept as
     * generateSQL only if they are not cognitive and their description hints at SQL. No finish is
     * added here; buildPlanFromSteps appends one afterwards.
     */
    private List<PlanStep> optimizeSchemaOnlySqlPlan(String goal, AgentContext context, List<PlanStep> steps) {
        List<PlanStep> optimized = new ArrayList<>();
        for (PlanStep step : steps) {
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if ("finish".equals(tool) || "executeQuery".equals(tool) || "getTablePartitions".equals(tool)) {
                continue;
            }
            if ("getMultiTableSchema".equals(tool) || "getTableSchema".equals(tool)) {
                optimized.add(clonePlanStep(step, "getMultiTableSchema"));
                continue;
            }
            // This check sits before the cognitive filter, so an explicit generateSQL step
            // survives even with an analysis-style description.
            if ("generateSQL".equals(tool)) {
                optimized.add(clonePlanStep(step, "generateSQL"));
                continue;
            }
            if (isAbstractCognitivePlanStep(tool, step.getDescription())) {
                continue;
            }
            if (inferSqlPlanningStep(step)) {
                optimized.add(clonePlanStep(step, "generateSQL"));
            }
        }

        // The schema step is inserted at index 0 so the tables are described before any SQL is
        // drafted. This only happens when none of the kept steps is already a schema step.
        if (requiresSchemaStep(goal, context)
                && optimized.stream().noneMatch(step -> "getMultiTableSchema".equals(PlanStepSynchronizer.normalizePlanTool(step.getTool())))) {
            optimized.add(0, createPlanStep("step-schema", "获取相关表结构并确认字段口径", "getMultiTableSchema"));
        }
        // A schema-only plan must still end up with SQL text, so a default generateSQL step is
        // appended when none survived.
        if (optimized.stream().noneMatch(step -> "generateSQL".equals(PlanStepSynchronizer.normalizePlanTool(step.getTool())))) {
            optimized.add(createPlanStep("step-sql", "生成 SQL 建议并说明关联路径", "generateSQL"));
        }
        log.info("[PlanOptimizer] Optimized plan to SCHEMA_ONLY_SQL template with {} step(s)", optimized.size());
        return optimized;
    }

    /**
     * Keeps schema steps and turns every SQL-related step (executeQuery, generateSQL, or a
     * description that hints at SQL) into executeQuery. Other tools, including incoming finish,
     * chart and report steps, are dropped. It then guarantees at least one query, adds a second
     * query for analytic goals, and rewrites generic query descriptions. Example: input
     * [getTableSchema, generateSQL] with goal "对比各渠道转化" gives schema plus one executeQuery.
     * Because "对比" is present, step-query-2 is appended.
     */
    private List<PlanStep> optimizeExecuteRequiredPlan(String goal, AgentContext context, List<PlanStep> steps) {
        List<PlanStep> optimized = new ArrayList<>();
        for (PlanStep step : steps) {
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if ("finish".equals(tool)) {
                continue;
            }
            if ("getMultiTableSchema".equals(tool) || "getTableSchema".equals(tool)) {
                optimized.add(clonePlanStep(step, "getMultiTableSchema"));
                continue;
            }
            if ("executeQuery".equals(tool) || "generateSQL".equals(tool) || inferSqlPlanningStep(step)) {
                optimized.add(clonePlanStep(step, "executeQuery"));
            }
        }
        if (requiresSchemaStep(goal, context)
                && optimized.stream().noneMatch(step -> "getMultiTableSchema".equals(PlanStepSynchronizer.normalizePlanTool(step.getTool())))) {
            optimized.add(0, createPlanStep("step-schema", "获取相关表结构并确认可执行字段", "getMultiTableSchema"));
        }
        long executeQueryCount = optimized.stream()
                .filter(step -> "executeQuery".equals(PlanStepSynchronizer.normalizePlanTool(step.getTool())))
                .count();
        // Incrementing the count lets the next check treat the default query as the single
        // existing one, so an analytic goal with no queries ends up with two.
        if (executeQueryCount == 0) {
            optimized.add(createPlanStep("step-query-1", "执行基础查询并构建宽表/指标结果", "executeQuery"));
            executeQueryCount++;
        }
        // The second query is added only when exactly one exists; plans that already carry two or
        // more queries are left at their size.
        if (executeQueryCount == 1 && shouldForceSecondExecuteQuery(goal, context)) {
            optimized.add(createPlanStep("step-query-2", "执行筛选、对比或归因验证查询", "executeQuery"));
        }
        strengthenExecuteRequiredQuerySteps(goal, context, optimized);
        log.info("[PlanOptimizer] Optimized plan to EXECUTE_SQL_REQUIRED template with {} step(s)", optimized.size());
        return optimized;
    }

    /**
     * Like the execute-required template, but it also keeps searchSqlKnowledge and
     * executeSqlSnippet steps and guarantees one of each. It does not prepend a schema step, add a
     * second query or rewrite descriptions.
     */
    private List<PlanStep> optimizeKnowledgeFirstExecutePlan(String goal, AgentContext context, List<PlanStep> steps) {
        List<PlanStep> optimized = new ArrayList<>();
        boolean hasSearchStep = false;
        boolean hasSnippetStep = false;
        for (PlanStep step : steps) {
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if ("finish".equals(tool)) {
                continue;
            }
            if ("searchSqlKnowledge".equals(tool)) {
                optimized.add(clonePlanStep(step, "searchSqlKnowledge"));
                hasSearchStep = true;
                continue;
            }
            if ("executeSqlSnippet".equals(tool)) {
                optimized.add(clonePlanStep(step, "executeSqlSnippet"));
                hasSnippetStep = true;
                continue;
            }
            if ("getMultiTableSchema".equals(tool) || "getTableSchema".equals(tool)) {
                optimized.add(clonePlanStep(step, "getMultiTableSchema"));
                continue;
            }
            if ("executeQuery".equals(tool) || "generateSQL".equals(tool) || inferSqlPlanningStep(step)) {
                optimized.add(clonePlanStep(step, "executeQuery"));
            }
        }
        if (!hasSearchStep) {
            // A missing search step is prepended so knowledge lookup happens before anything else.
            optimized.add(0, createPlanStep("step-search", "搜索相关 SQL 片段或知识", "searchSqlKnowledge"));
        }
        if (!hasSnippetStep) {
            // At this point the list holds at least one element, either the kept search step or
            // the one just prepended, so the snippet always lands at position 1. When the search
            // step came from the input at a later position, the snippet still goes to index 1.
            int insertIndex = Math.min(1, optimized.size());
            optimized.add(insertIndex, createPlanStep("step-snippet", "执行命中的 SQL 片段并获取初始结果", "executeSqlSnippet"));
        }
        log.info("[PlanOptimizer] Optimized plan to KNOWLEDGE_FIRST + EXECUTE_SQL_REQUIRED template with {} step(s)", optimized.size());
        return optimized;
    }

    /**
     * Used by buildPlanFromSteps and the schema-only template to drop steps that only reason and
     * call no tool. A whitelisted tool always returns false. A name the synchronizer knows as
     * cognitive returns true. Anything else is decided by the description, and the final
     * expression reaches descriptionLooksCognitive in both branches because listed tools have
     * already returned.
     */
    public boolean isAbstractCognitivePlanStep(String tool, String description) {
        if (tool != null && ALLOWED_PLAN_TOOLS.contains(tool)) {
            return false;
        }
        if (PlanStepSynchronizer.isCognitiveToolName(tool)) {
            return true;
        }
        return tool == null || tool.isBlank()
                ? descriptionLooksCognitive(description)
                : !ALLOWED_PLAN_TOOLS.contains(tool) && descriptionLooksCognitive(description);
    }

    /**
     * Differs from isAbstractCognitivePlanStep in order. The cognitive-name check runs before the
     * whitelist, and a null or blank tool goes straight to the description check.
     */
    public boolean isCognitivePlanTool(String tool, String description) {
        if (PlanStepSynchronizer.isCognitiveToolName(tool)) {
            return true;
        }
        if (tool != null && !tool.isBlank() && ALLOWED_PLAN_TOOLS.contains(tool)) {
            return false;
        }
        return descriptionLooksCognitive(description);
    }

    /**
     * A concrete execution signal found by the synchronizer overrides the analytic keywords, so a
     * step that both runs something and analyses is not treated as cognitive. The English stems
     * such as "analy" match analyze, analysis and analytics after lowercasing.
     */
    public boolean descriptionLooksCognitive(String description) {
        if (description == null || description.isBlank()) {
            return false;
        }
        String lower = description.toLowerCase(Locale.ROOT);
        if (PlanStepSynchronizer.hasConcreteExecutionSignal(description)) {
            return false;
        }
        return AgentUtils.containsAny(
                lower,
                "分析", "识别", "推荐", "判断", "总结", "洞察", "归因", "结论", "评估",
                "analy",
                "recommend",
                "identify",
                "insight",
                "summary",
                "conclusion",
                "evaluate"
        );
    }

    /**
     * Maps a free-text description to a whitelisted tool, or returns null. The order of checks
     * sets precedence: result-producing query wording wins over schema wording. "查询表结构" contains
     * "查询" and becomes executeQuery, while "获取表结构" has no query keyword and becomes
     * getMultiTableSchema.
     */
    public String inferToolFromDescription(String description) {
        if (description == null || description.isBlank()) {
            return null;
        }
        String lower = description.toLowerCase(Locale.ROOT);
        if (looksLikeResultProducingQueryStep(lower)) {
            return "executeQuery";
        }
        if (looksLikeSchemaInspectionStep(lower)) {
            return "getMultiTableSchema";
        }
        if (AgentUtils.containsAny(lower, "编写 sql", "生成 sql", "构建 sql", "撰写 sql", "写 sql")) {
            return "generateSQL";
        }
        if (!descriptionLooksCognitive(description)
                && !AgentUtils.containsAny(lower, "查询结果", "基于查询结果", "根据查询结果")
                && AgentUtils.containsAny(lower, "查询", "执行sql", "执行 sql", "run query", "execute query")) {
            return "executeQuery";
        }
        // Report and chart wording is tested after all query and schema cues, so a description
        // that mentions both a query and a chart resolves to executeQuery.
        if (AgentUtils.containsAny(lower, "报告", "保存报告", "save report", "write report")) {
            return "saveReport";
        }
        if (AgentUtils.containsAny(lower, "图表", "可视化", "生成图表", "create chart", "generate chart")) {
            return "generateChart";
        }
        return null;
    }

    /**
     * Because && binds tighter than ||, the not-a-query exclusion applies only to the second
     * keyword group (metadata, 表信息, 获取表). The first group counts as schema inspection on its own.
     */
    private boolean looksLikeSchemaInspectionStep(String lower) {
        return AgentUtils.containsAny(lower,
                "表结构", "schema", "字段信息", "字段口径", "列信息", "列类型", "表定义", "表元数据")
                || AgentUtils.containsAny(lower,
                "metadata", "表信息", "获取表")
                && !looksLikeResultProducingQueryStep(lower);
    }

    /**
     * Substring match against already lowercased text, covering execution verbs, aggregation and
     * ranking wording, and size or count measurements.
     */
    private boolean looksLikeResultProducingQueryStep(String lower) {
        return AgentUtils.containsAny(lower,
                "执行 sql", "执行sql", "execute query", "run query",
                "查询", "统计", "聚合", "筛选", "排序", "排行", "top", "topn", "top n",
                "返回结果", "明细查询", "结果集", "存储大小", "存储占用", "storage size", "storage usage", "space usage",
                "行数", "record count", "数据量", "记录规模", "分区数量", "partition count",
                "任务消耗", "资源消耗", "成本排行", "明细结果");
    }

    /**
     * A finish step anywhere in the list, not necessarily last, leaves the input list returned as
     * is. Otherwise a new list is returned with a pending finish step whose description depends on
     * the profile. The new step has no id; callers assign one.
     */
    public List<PlanStep> ensureTerminalFinishStep(List<PlanStep> steps, AgentContext context) {
        if (steps == null || steps.isEmpty()) {
            return steps;
        }
        boolean hasFinish = steps.stream()
                .anyMatch(step -> "finish".equals(PlanStepSynchronizer.normalizePlanTool(step.getTool())));
        if (hasFinish) {
            return steps;
        }
        List<PlanStep> withFinish = new ArrayList<>(steps);
        PlanStep finishStep = new PlanStep();
        finishStep.setTool("finish");
        finishStep.setStatus("pending");
        finishStep.setDescription(inferFinishStepDescription(context));
        withFinish.add(finishStep);
        log.info("[PlanOptimizer] Appended terminal finish step to plan with {} existing step(s)", steps.size());
        return withFinish;
    }

    /**
     * Used for plans built elsewhere and then approved. Plans marked for the simple query fast
     * path are left without a finish step. A change is detected by comparing sizes, because
     * ensureTerminalFinishStep only ever appends one step. Example: three steps with ids plus an
     * appended finish keep their ids, and the finish becomes "step-4".
     */
    public void ensureExecutablePlanHasTerminalFinishStep(String sessionId,
                                                           ExecutionPlan plan,
                                                           AgentContext context) {
        if (plan == null || Boolean.TRUE.equals(context.get("simpleQueryFastPath"))) {
            return;
        }
        List<PlanStep> originalSteps = plan.getSteps();
        int originalSize = originalSteps != null ? originalSteps.size() : 0;
        List<PlanStep> ensuredSteps = ensureTerminalFinishStep(originalSteps, context);
        if (ensuredSteps == null || ensuredSteps.size() == originalSize) {
            return;
        }
        // Only blank ids are filled, by position, so ids already referenced by checklist items or
        // events stay stable.
        for (int i = 0; i < ensuredSteps.size(); i++) {
            PlanStep step = ensuredSteps.get(i);
            if (step.getId() == null || step.getId().isBlank()) {
                step.setId("step-" + (i + 1));
            }
        }
        plan.setSteps(ensuredSteps);
        // The plan object is updated in place even when there is no session to persist it to.
        if (sessionId == null || sessionManager == null) {
            return;
        }
        // The approved plan is replaced only when one already exists, so appending a finish never
        // marks a plan as approved. The checklist gets a matching item in the same mutation.
        sessionManager.applySessionMutation(sessionId, session -> {
            session.setPlan(plan);
            if (session.getApprovedPlan() != null) {
                session.setApprovedPlan(plan);
            }
            appendMissingFinishChecklistItemIfNeeded(session, ensuredSteps);
        });
    }

    /**
     * Without a checklist service the session checklist is left untouched.
     */
    private void appendMissingFinishChecklistItemIfNeeded(Session session, List<PlanStep> steps) {
        if (checklistSyncService != null) {
            checklistSyncService.appendMissingFinishChecklistItemIfNeeded(session, steps);
        }
    }

    /**
     * Checks run in order: schema-only SQL first, then chart without report, then any report
     * (including chart plus report), and a generic summary when no profile or deliverable matches.
     */
    public String inferFinishStepDescription(AgentContext context) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile != null && profile.getExecutionNeed() == ExecutionNeed.SCHEMA_ONLY_SQL) {
            return "总结关联路径/字段口径并输出 SQL 建议";
        }
        if (profile != null && profile.hasDeliverable(DeliverableType.CHART)
                && !profile.hasDeliverable(DeliverableType.REPORT)) {
            return "总结图表结论并完成任务";
        }
        if (profile != null && profile.hasDeliverable(DeliverableType.REPORT)) {
            return "整理结论并完成任务";
        }
        return "完成任务总结";
    }

    /**
     * Requires chart wording plus either a follow-up phrase in the goal or earlier query results
     * or schemas stored in the context. Example: "画图" with only previousSchemas in the context
     * returns true, even with no stored query results. "生成" and "图" may appear anywhere in the
     * goal, not necessarily together.
     */
    public boolean isLikelyFollowUpChartPlan(String goal, AgentContext context) {
        if (goal == null || context == null) {
            return false;
        }
        String lower = goal.toLowerCase(Locale.ROOT);
        boolean hasChartKeyword = lower.contains("图表")
                || lower.contains("可视化")
                || lower.contains("画图")
                || lower.contains("柱状图")
                || lower.contains("条形图")
                || lower.contains("折线图")
                || lower.contains("饼图")
                || lower.contains("散点图")
                || lower.contains("面积图")
                || lower.contains("bar chart")
                || lower.contains("line chart")
                || lower.contains("pie chart")
                || lower.contains("scatter plot")
                || (lower.contains("生成") && lower.contains("图"));
        boolean hasFollowUpMarker = lower.contains("基于上文")
                || lower.contains("已有结果")
                || lower.contains("之前的")
                || lower.contains("刚才")
                || lower.contains("上一次")
                || lower.contains("上述分析结果");
        boolean hasPreviousResults = context.get("previousQueryResults") != null
                || context.get("previousSchemas") != null;
        return hasChartKeyword && (hasFollowUpMarker || hasPreviousResults);
    }

    /**
     * The profile's intent or workflow decides first; without a matching profile, a follow-up
     * chart request still counts as visualization.
     */
    private boolean isVisualizationPlan(TaskProfile profile, String goal, AgentContext context) {
        if (profile != null
                && (profile.getPrimaryIntent() == PrimaryIntent.VISUALIZE
                || profile.getWorkflow() == WorkflowType.VISUALIZATION)) {
            return true;
        }
        return isLikelyFollowUpChartPlan(goal, context);
    }

    /**
     * Precedence: a strict SQL-only phrase beats even an explicit execution request, explicit
     * execution comes next, and plain SQL-writing wording yields schema-only only when no
     * execution cue is present. Example: "生成 sql 并统计 top 10" matches both sqlOnly and execute
     * ("统计", "top"), so the result is EXECUTE_SQL_REQUIRED. Returns null when nothing matches,
     * never AMBIGUOUS.
     */
    public ExecutionNeed inferExecutionNeedFromGoal(String goal) {
        if (goal == null) {
            return null;
        }
        String lower = goal.toLowerCase(Locale.ROOT);
        boolean strictSqlOnly = AgentUtils.containsAny(
                lower,
                "只生成sql", "只生成 sql", "不需要执行查询", "无需执行查询", "不执行查询",
                "只要sql", "仅需sql", "仅输出sql", "仅输出 sql"
        );
        boolean sqlOnly = AgentUtils.containsAny(
                lower,
                "sql建议", "sql 建议", "生成sql", "生成 sql", "给出sql", "给出 sql", "写sql", "写 sql",
                "只要sql", "仅需sql", "只生成sql", "只生成 sql"
        );
        boolean execute = AgentUtils.containsAny(
                lower,
                "统计", "计算", "找出", "比较", "洞察", "结论", "执行查询", "返回结果",
                "top", "排序", "筛选", "ctr", "cvr", "cpc", "roi"
        );
        if (strictSqlOnly) {
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }
        if (ExplicitSqlExecutionDetector.hasExplicitExecutionIntent(goal)) {
            return ExecutionNeed.EXECUTE_SQL_REQUIRED;
        }
        if (sqlOnly && !execute) {
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }
        if (execute) {
            return ExecutionNeed.EXECUTE_SQL_REQUIRED;
        }
        return null;
    }

    /**
     * A question is asked only when the profile already marks the need as AMBIGUOUS and the goal
     * looks like a real data task; a missing profile never asks.
     */
    public boolean requiresExecutionNeedClarification(String goal, AgentContext context) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        return profile != null
                && profile.getExecutionNeed() == ExecutionNeed.AMBIGUOUS
                && isExecutionNeedClarificationCandidate(goal, context, profile);
    }

    /**
     * Greetings and capability questions are ruled out first. A goal must then mention SQL; since
     * "sql" alone is in that list, any goal containing it passes. A goal that carries both
     * SQL-writing and execution cues is a candidate outright. Otherwise it needs a table reference
     * (structured tokens or an active table) and a data-task keyword.
     */
    private boolean isExecutionNeedClarificationCandidate(String goal, AgentContext context, TaskProfile profile) {
        if (goal == null || goal.isBlank()) {
            return false;
        }
        String lower = goal.toLowerCase(Locale.ROOT);
        boolean conversationalMetaCue = AgentUtils.containsAny(
                lower,
                "你好", "您好", "hello",
                "早上好", "下午好", "晚上好",
                "支持什么", "支持哪些", "你会什么", "你能做什么", "有哪些能力",
                "怎么用", "help", "帮助", "介绍一下", "自我介绍", "你是谁"
        ) || Pattern.compile("(?<![a-z])(?:hi|hey)(?![a-z])").matcher(lower).find();
        if (conversationalMetaCue) {
            return false;
        }
        boolean hasExplicitSqlKeyword = AgentUtils.containsAny(
                lower,
                "sql", "sql建议", "sql 建议", "生成sql", "生成 sql", "写sql", "写 sql",
                "给出sql", "给出 sql", "sql语句", "sql 语句"
        );
        if (!hasExplicitSqlKeyword) {
            return false;
        }
        boolean hasSchemaOnlyCue = AgentUtils.containsAny(
                lower,
                "sql建议", "sql 建议", "生成sql", "生成 sql", "给出sql", "给出 sql",
                "写sql", "写 sql", "只生成sql", "只生成 sql", "无需执行", "不执行查询"
        );
        boolean hasExecutionCue = AgentUtils.containsAny(
                lower,
                "查询", "执行查询", "执行 sql", "执行SQL", "跑一下", "跑数",
                "返回结果", "查询结果", "统计", "计算", "分析结果", "洞察"
        );
        if (hasSchemaOnlyCue && hasExecutionCue) {
            return true;
        }
        boolean hasStructuredTableCue = !AgentUtils.extractStructuredTokens(goal).isEmpty();
        boolean hasSchemaContext = context != null
                && context.getActiveTable() != null
                && !context.getActiveTable().isBlank();
        boolean hasDataTaskCue = AgentUtils.containsAny(
                lower,
                "查询", "分析", "统计", "关联", "字段", "表结构", "表", "分区",
                "指标", "跑数", "处理", "方案", "join", "cte"
        );
        // Without a concrete table in the goal or the context, the goal is treated as too vague to
        // justify an execution-mode question.
        if (!hasStructuredTableCue && !hasSchemaContext) {
            return false;
        }
        if (!hasDataTaskCue) {
            return false;
        }
        return true;
    }

    /**
     * Reports whether the execution need is already settled, so no clarification is needed.
     * Without a profile, only the strict SQL-only phrases or an explicit execution intent settle
     * it. The looser cues used by inferExecutionNeedFromGoal are not applied here. AMBIGUOUS or an
     * unresolved need returns false.
     */
    public boolean shouldSkipClarificationForResolvedExecutionNeed(String goal, AgentContext context) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        ExecutionNeed executionNeed = profile != null ? profile.getExecutionNeed() : null;
        if (executionNeed == null && goal != null) {
            String lower = goal.toLowerCase(Locale.ROOT);
            boolean strictSqlOnly = AgentUtils.containsAny(
                    lower,
                    "只生成sql", "只生成 sql", "不需要执行查询", "无需执行查询", "不执行查询",
                    "只要sql", "仅需sql", "仅输出sql", "仅输出 sql"
            );
            if (strictSqlOnly) {
                executionNeed = ExecutionNeed.SCHEMA_ONLY_SQL;
            } else if (ExplicitSqlExecutionDetector.hasExplicitExecutionIntent(goal)) {
                executionNeed = ExecutionNeed.EXECUTE_SQL_REQUIRED;
            }
        }
        return executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL
                || executionNeed == ExecutionNeed.EXECUTE_SQL_REQUIRED;
    }

    /**
     * Builds the clarification payload sent to the client. The id joins the session id with the
     * current time in milliseconds, and the two options line up with SCHEMA_ONLY_SQL and
     * EXECUTE_SQL_REQUIRED.
     */
    public Map<String, Object> buildExecutionNeedClarification(String sessionId, String goal, AgentContext context) {
        Map<String, Object> clarification = new LinkedHashMap<>();
        clarification.put("id", sessionId + "-clarification-" + System.currentTimeMillis());
        clarification.put("question", "你希望我只生成 SQL 建议，还是直接执行查询并给出分析结果？");
        clarification.put("reason", "当前目标同时包含 SQL 设计和结果分析信号，需要先明确执行方式。");
        clarification.put("contextSummary", goal);
        clarification.put("options", List.of("只生成 SQL 建议（不执行查询）", "执行查询并返回分析结果"));
        clarification.put("clarificationType", "executionNeed");
        return clarification;
    }

    /**
     * Makes sure a task profile exists before planning. An existing profile is kept when the
     * compat checker finds it still fits the goal; otherwise the routing orchestrator resolves a
     * new one and it replaces the old. A deliverable tracker is created only when absent, so an
     * existing tracker keeps its progress.
     */
    public void enrichPlanningContext(String goal, AgentContext context) {
        if (context == null || routingOrchestrator == null) {
            return;
        }
        TaskProfile existing = context.getTaskProfile();
        if (existing != null) {
            if (planCompatChecker.isGenericPlanProfileCompatible(existing, goal)) {
                return;
            }
        }
        TaskProfile profile = routingOrchestrator.resolveTaskProfile(goal, context);
        context.setTaskProfile(profile);
        if (context.getDeliverableTracker() == null) {
            context.setDeliverableTracker(new DeliverableTracker());
        }
    }

    /**
     * Skips clarification only for long, tightly specified prompts; a trimmed goal under 30
     * characters never qualifies. Three patterns qualify. The first needs two or more tables,
     * numbered requirements and a SQL dialect. The second needs a table, a dialect, output-field
     * constraints and analysis intent. The third needs an active table, numbered requirements and
     * output constraints. Vague phrases veto the skip unless numbered requirements are present.
     */
    public boolean shouldSkipClarification(String goal, AgentContext context) {
        if (goal == null) {
            return false;
        }
        String normalized = goal.trim();
        if (normalized.isBlank() || normalized.length() < 30) {
            return false;
        }
        String lower = normalized.toLowerCase(Locale.ROOT);
        int explicitTableCount = AgentUtils.extractStructuredTokens(normalized).size();
        // Matches a line that starts with optional whitespace and an optional "-" or "*" bullet,
        // followed by a number and ")", "）" or ".", as in "1) ..." or "- 2. ...".
        boolean hasOrderedRequirements = Pattern.compile("(?m)^\\s*(?:[-*]\\s*)?\\d+[\\)）.]", Pattern.MULTILINE)
                .matcher(normalized)
                .find();
        boolean hasDialectConstraint = AgentUtils.containsAny(lower, "maxcompute sql", "odps sql");
        boolean hasOutputConstraint = AgentUtils.containsAny(
                lower,
                "cte", "输出字段", "字段要包含", "字段需包含", "return fields", "output fields"
        );
        boolean hasAnalysisIntent = AgentUtils.containsAny(
                lower,
                "分析", "对比", "洞察", "建议", "报告", "统计", "查询", "sql"
        );
        boolean hasActiveTable = context != null
                && context.getActiveTable() != null
                && !context.getActiveTable().isBlank();
        boolean isQuestionLikeAmbiguous = AgentUtils.containsAny(
                lower,
                "帮我看看", "分析一下", "随便看看", "大概", "相关情况"
        ) && !hasOrderedRequirements;

        boolean strongStructuredPrompt = explicitTableCount >= 2
                && hasOrderedRequirements
                && hasDialectConstraint;
        boolean richConstrainedPrompt = explicitTableCount >= 1
                && hasDialectConstraint
                && hasOutputConstraint
                && hasAnalysisIntent;
        boolean contextBackedPrompt = hasActiveTable
                && hasOrderedRequirements
                && hasOutputConstraint;

        return !isQuestionLikeAmbiguous && (strongStructuredPrompt || richConstrainedPrompt || contextBackedPrompt);
    }

    /**
     * Without table tokens in the goal and without an active table there is nothing to describe,
     * so false. Cached previousSchemas covering every token also yield false. Edge case: no
     * tokens, an active table and any cached schemas give false, because allMatch on an empty
     * token set is true.
     */
    public boolean requiresSchemaStep(String goal, AgentContext context) {
        Set<String> tokens = AgentUtils.extractStructuredTokens(goal);
        if (tokens.isEmpty() && (context == null || context.getActiveTable() == null || context.getActiveTable().isBlank())) {
            return false;
        }
        if (context != null && context.get("previousSchemas") != null) {
            @SuppressWarnings("unchecked")
            Map<String, ?> cachedSchemas = (Map<String, ?>) context.get("previousSchemas");
            boolean allCovered = tokens.stream().allMatch(cachedSchemas::containsKey);
            if (allCovered) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any analysis, attribution, ranking or comparison keyword in the goal, or an evidence-set
     * deliverable, calls for a second query to verify or break down the first result.
     */
    private boolean shouldForceSecondExecuteQuery(String goal, AgentContext context) {
        String lower = goal != null ? goal.toLowerCase(Locale.ROOT) : "";
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        return AgentUtils.containsAny(
                lower,
                "分析", "归因", "原因", "洞察", "结论", "优化", "建议", "top", "筛选", "比较", "对比"
        ) || (profile != null && profile.hasDeliverable(DeliverableType.EVIDENCE_SET));
    }

    /**
     * Rewrites descriptions on the same PlanStep objects held in optimized. The filtered list is a
     * view for selection only, and changes show up in the plan. The first query gets a
     * metric-baseline wording when the task is analytic and mentions business metrics, or a
     * validation wording when its description is already generic. The second query is rewritten
     * only if its description is generic. Later queries are never touched.
     */
    private void strengthenExecuteRequiredQuerySteps(String goal,
                                                     AgentContext context,
                                                     List<PlanStep> optimized) {
        if (optimized == null || optimized.isEmpty()) {
            return;
        }
        List<PlanStep> querySteps = optimized.stream()
                .filter(step -> "executeQuery".equals(PlanStepSynchronizer.normalizePlanTool(step.getTool())))
                .toList();
        if (querySteps.isEmpty()) {
            return;
        }

        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        boolean analysisLike = profile != null
                && (profile.getPrimaryIntent() == PrimaryIntent.ANALYZE
                || profile.getWorkflow() == WorkflowType.MULTI_STEP_ANALYSIS
                || profile.hasDeliverable(DeliverableType.EVIDENCE_SET));

        if (analysisLike && goalRequiresMetricBaseline(goal)) {
            querySteps.get(0).setDescription(
                    "执行基础验证查询，确认目标范围内的数据记录数、关键指标总量和维度覆盖情况，"
                            + "为后续分析提供总量基线"
            );
        } else if (isGenericValidationQueryDescription(querySteps.get(0).getDescription())) {
            querySteps.get(0).setDescription("执行基础验证查询，确认目标范围内的数据存在性和记录规模");
        }

        if (querySteps.size() > 1 && isGenericGroupingQueryDescription(querySteps.get(1).getDescription())) {
            querySteps.get(1).setDescription("执行核心分组/筛选查询，返回满足目标的明细、TopN 或对比结果");
        }
    }

    private boolean goalRequiresMetricBaseline(String goal) {
        String lower = goal != null ? goal.toLowerCase(Locale.ROOT) : "";
        return AgentUtils.containsAny(
                lower,
                "曝光", "点击", "消耗", "花费", "成本", "收入", "转化",
                "roi", "ctr", "cvr", "gmv", "金额", "订单", "销量"
        );
    }

    private boolean isGenericValidationQueryDescription(String description) {
        String lower = description != null ? description.toLowerCase(Locale.ROOT) : "";
        return AgentUtils.containsAny(
                lower,
                "验证", "基础查询", "数据量", "存在", "非空", "规模", "count", "record_count"
        );
    }

    private boolean isGenericGroupingQueryDescription(String description) {
        String lower = description != null ? description.toLowerCase(Locale.ROOT) : "";
        return AgentUtils.containsAny(
                lower,
                "执行查询", "准备查询", "查询表", "返回结果", "获取后续分析所需数据"
        );
    }

    /**
     * Decides whether a step without a recognised SQL tool still reads as SQL work, by keywords in
     * its description. A null description never counts.
     */
    private boolean inferSqlPlanningStep(PlanStep step) {
        if (step == null) {
            return false;
        }
        String description = step.getDescription() != null
                ? step.getDescription().toLowerCase(Locale.ROOT)
                : "";
        return AgentUtils.containsAny(
                description,
                "sql", "查询", "统计", "筛选", "聚合", "join", "cte", "宽表", "排序", "排行", "top", "topn",
                "存储", "storage", "行数", "分区数量", "记录规模"
        );
    }

    /**
     * Three sources are checked in order: the profile's workflow, data-access mode or
     * preferKnowledgeFirst attribute; then existing search or snippet steps; then the goal naming
     * those tools or an SQL knowledge base or snippet. Tool names are matched on the lowercased
     * goal, while the Chinese phrases are matched on the original text in both letter cases.
     */
    private boolean shouldPreferKnowledgeFirstPlan(String goal, AgentContext context, List<PlanStep> steps) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile != null
                && (profile.getWorkflow() == WorkflowType.KNOWLEDGE_FIRST_QUERY
                || profile.getDataAccessMode() == DataAccessMode.KNOWLEDGE_FIRST
                || Boolean.TRUE.equals(profile.getAttribute("preferKnowledgeFirst")))) {
            return true;
        }
        if (steps != null) {
            boolean hasKnowledgeStep = steps.stream()
                    .map(PlanStep::getTool)
                    .map(PlanStepSynchronizer::normalizePlanTool)
                    .anyMatch(tool -> "searchSqlKnowledge".equals(tool) || "executeSqlSnippet".equals(tool));
            if (hasKnowledgeStep) {
                return true;
            }
        }
        if (goal == null || goal.isBlank()) {
            return false;
        }
        String lower = goal.toLowerCase(Locale.ROOT);
        return lower.contains("searchsqlknowledge")
                || lower.contains("executesqlsnippet")
                || goal.contains("SQL知识库")
                || goal.contains("SQL 知识库")
                || goal.contains("sql知识库")
                || goal.contains("sql 知识库")
                || goal.contains("SQL片段")
                || goal.contains("SQL 片段")
                || goal.contains("sql片段")
                || goal.contains("sql 片段");
    }

    private PlanStep clonePlanStep(PlanStep original, String toolOverride) {
        return planStepFactory != null ? planStepFactory.clonePlanStep(original, toolOverride) : new PlanStep();
    }

    private PlanStep createPlanStep(String id, String description, String tool) {
        return planStepFactory != null ? planStepFactory.createPlanStep(id, description, tool) : new PlanStep();
    }

    /**
     * Keeps the last requiredChartCount candidates and pads with generated steps up to the count.
     * Example: one candidate with two required gives startIndex max(0, 1 − 2) = 0, keeping the
     * candidate and adding "step-chart-2". Three candidates with two required start at index 1 and
     * keep the last two.
     */
    private List<PlanStep> selectRequiredChartSteps(List<PlanStep> chartCandidates, int requiredChartCount, boolean canGenerateChartDirectly) {
        List<PlanStep> selected = new ArrayList<>();
        if (chartCandidates != null && !chartCandidates.isEmpty()) {
            int startIndex = Math.max(0, chartCandidates.size() - requiredChartCount);
            selected.addAll(chartCandidates.subList(startIndex, chartCandidates.size()));
        }
        while (selected.size() < requiredChartCount) {
            int chartIndex = selected.size() + 1;
            // A single chart gets a generic description; several get "第 n 张（共 N 张）" numbering. The
            // prefix tells whether existing results are reused or new query results are awaited.
            String description = requiredChartCount == 1
                    ? chartStepDescriptionPrefix(canGenerateChartDirectly) + "生成图表，直观展示关键指标和差异"
                    : chartStepDescriptionPrefix(canGenerateChartDirectly) + "生成第 " + chartIndex + " 张图表（共 " + requiredChartCount + " 张）";
            selected.add(createPlanStep("step-chart-" + chartIndex, description, "generateChart"));
        }
        return selected;
    }

    private String chartStepDescriptionPrefix(boolean canGenerateChartDirectly) {
        return canGenerateChartDirectly ? "复用已有查询结果" : "基于查询结果";
    }

    /**
     * Copies completion details from a ReAct result into an outgoing payload. Blank strings and
     * empty collections are omitted, so clients see only keys that carry data.
     */
    public void appendCompletionMetadata(Map<String, Object> payload, ReActResult result) {
        if (payload == null || result == null) {
            return;
        }
        putIfPresent(payload, "completionMode", result.getCompletionMode());
        putIfPresent(payload, "finalizationReason", result.getFinalizationReason());
        if (result.getCompletionWarnings() != null && !result.getCompletionWarnings().isEmpty()) {
            payload.put("completionWarnings", result.getCompletionWarnings());
        }
        if (result.getMissingDeliverables() != null && !result.getMissingDeliverables().isEmpty()) {
            payload.put("missingDeliverables", result.getMissingDeliverables());
        }
        if (result.getMissingEvidence() != null && !result.getMissingEvidence().isEmpty()) {
            payload.put("missingEvidence", result.getMissingEvidence());
        }
    }

    private void putIfPresent(Map<String, Object> payload, String key, String value) {
        if (payload == null || key == null || value == null || value.isBlank()) {
            return;
        }
        payload.put(key, value);
    }

    /**
     * Delegates to the checklist service when present. The fallback builds a minimal pending item
     * from the description and does not use planStepIndex.
     */
    public Map<String, Object> buildChecklistItem(PlanStep step, int planStepIndex, String checklistId) {
        if (checklistSyncService != null) {
            return checklistSyncService.buildChecklistItem(step, planStepIndex, checklistId);
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", checklistId);
        item.put("title", step.getDescription());
        item.put("status", "pending");
        return item;
    }

    /**
     * Fallback mapping when no checklist service exists: completed becomes done, running becomes
     * in_progress, and anything else, including null or blank, becomes pending.
     */
    public String mapPlanStepStatusToChecklistStatus(String status) {
        if (checklistSyncService != null) {
            return checklistSyncService.mapPlanStepStatusToChecklistStatus(status);
        }
        if (status == null || status.isBlank()) {
            return "pending";
        }
        if ("completed".equals(status)) {
            return "done";
        }
        if ("running".equals(status)) {
            return "in_progress";
        }
        return "pending";
    }

    /**
     * Emits one plan_step event per step with a 1-based index. Status is reported as pending
     * whatever the step's own status. Acceptance criteria and outputs are copied into new lists
     * for the payload.
     */
    public void emitPlanSteps(Consumer<Map<String, Object>> eventEmitter, ExecutionPlan plan) {
        if (eventEmitter == null || plan == null || plan.getSteps() == null) {
            return;
        }
        for (int i = 0; i < plan.getSteps().size(); i++) {
            PlanStep step = plan.getSteps().get(i);
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("index", i + 1);
            payload.put("description", step.getDescription() != null ? step.getDescription() : "");
            payload.put("tool", step.getTool() != null ? step.getTool() : "");
            payload.put("status", "pending");
            if (step.getCheckId() != null && !step.getCheckId().isBlank()) {
                payload.put("checkId", step.getCheckId());
            }
            if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
                payload.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
            }
            if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
                payload.put("outputs", new ArrayList<>(step.getOutputs()));
            }
            AgentEventEmitter.emit(eventEmitter, "plan_step", payload);
        }
    }

    /**
     * Blank or null content emits nothing, so callers can pass optional text without checking it.
     */
    public void emitPlanningThought(Consumer<Map<String, Object>> emitter, String content) {
        if (emitter == null || content == null || content.isBlank()) {
            return;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("type", "planning_thought");
        payload.put("content", content);
        AgentEventEmitter.emit(emitter, "planning_thought", payload);
    }

    /**
     * A null plan yields an empty map; otherwise the map holds the plan's steps, goal and status
     * in that insertion order.
     */
    public Map<String, Object> planToMap(ExecutionPlan plan) {
        if (plan == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("steps", plan.getSteps());
        map.put("goal", plan.getGoal());
        map.put("status", plan.getStatus());
        return map;
    }

    /**
     * Main entry that turns raw step maps into a plan. Each map's tool is normalized; a missing or
     * unlisted tool is replaced by one inferred from the description, or kept with a warning when
     * nothing is inferred. Cognitive steps are dropped, then the list is optimized, finished and
     * renumbered. Example: an unlisted tool with the description "获取表结构" becomes
     * getMultiTableSchema. If every step is dropped, the plan is returned with an empty step list.
     */
    public ExecutionPlan buildPlanFromSteps(String goal, List<Map<String, Object>> stepsData, AgentContext context) {
        if (stepsData == null || stepsData.isEmpty()) {
            return null;
        }
        ExecutionPlan plan = new ExecutionPlan();
        plan.setId("plan-" + System.currentTimeMillis());
        plan.setGoal(goal);
        List<PlanStep> steps = new ArrayList<>();
        for (int i = 0; i < stepsData.size(); i++) {
            Map<String, Object> stepData = stepsData.get(i);
            PlanStep step = new PlanStep();
            step.setId("step-" + (i + 1));
            step.setDescription((String) stepData.get("description"));
            String normalizedTool = PlanStepSynchronizer.normalizePlanTool((String) stepData.get("tool"));
            if (normalizedTool == null || !ALLOWED_PLAN_TOOLS.contains(normalizedTool)) {
                String rewrittenTool = inferToolFromDescription(step.getDescription());
                if (rewrittenTool != null) {
                    if (normalizedTool == null) {
                        log.info("[PlanOptimizer] Inferred missing plan tool '{}' from description: {}", rewrittenTool, step.getDescription());
                    } else {
                        log.warn("[PlanOptimizer] Rewriting unknown plan tool '{}' to '{}' based on description: {}", normalizedTool, rewrittenTool, step.getDescription());
                    }
                    normalizedTool = rewrittenTool;
                } else if (normalizedTool != null) {
                    log.warn("[PlanOptimizer] Unknown plan tool '{}' not in whitelist, description: {}. Will proceed but may cause step matching issues.", normalizedTool, step.getDescription());
                }
            }
            // The cognitive check runs after tool inference, so a step rescued by inference to a
            // whitelisted tool is never dropped here.
            if (isAbstractCognitivePlanStep(normalizedTool, step.getDescription())) {
                log.info("[PlanOptimizer] Dropping abstract cognitive plan step '{}' to keep plans executable-only: {}", normalizedTool, step.getDescription());
                continue;
            }
            step.setTool(normalizedTool);
            if (stepData.get("args") instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> args = (Map<String, Object>) stepData.get("args");
                step.setArgs(args);
            }
            steps.add(step);
        }
        // Templates insert steps with fixed ids such as "step-schema", and
        // ensureTerminalFinishStep adds a finish step without an id. The loop that follows
        // therefore overwrites every id with "step-1" to "step-n" by final position.
        steps = optimizePlanForContext(goal, context, steps);
        steps = ensureTerminalFinishStep(steps, context);
        for (int i = 0; i < steps.size(); i++) {
            steps.get(i).setId("step-" + (i + 1));
        }
        plan.setSteps(steps);
        return plan;
    }
}
