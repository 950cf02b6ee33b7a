/*
 * Keeps an agent's execution plan in step with the tool calls it makes, and refuses calls that
 * break the plan. Incoming actions are bound to step indexes, which happens in
 * bindActionsToPlanSteps or when a guard infers one. The blockIf guards can then return a blocked
 * observation instead of letting the tool run. syncPlanStepStart marks a step running, and
 * syncPlanStepComplete moves that running step to completed or failed, then triggers automatic
 * skipping of partition steps and completion of cognitive steps. Tool names are compared after
 * normalizePlanTool maps aliases to canonical names, then by exact name, by TOOL_EQUIVALENTS, or
 * by treating analysis-like tools and steps as interchangeable. Shared state is the plan's steps
 * and currentStepIndex, a few AgentContext keys, and this instance's planStepIndex cursor, which
 * mutating methods change under planStepLock.
 */
package com.mivelor.server.agent.core.plan;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计划步骤管理器
 * 负责绑定、同步与守卫逻辑：
 * - syncPlanStepStart: 步骤开始执行时标记 running
 * - syncPlanStepComplete: 步骤完成时标记 completed/failed
 * - blockIfActionOutOfOrder: 阻止乱序执行
 * - blockIfPlanAlreadyCompleted: 阻止计划完成后的重复调用
 * - blockIfUnexpectedToolCall: 阻止预期外的工具重复调用
 */
public class PlanStepSynchronizer {
    /**
     * Status written when a step is judged not applicable. isTerminalNonBlockingStatus counts it
     * as terminal alongside completed and skipped, so such a step no longer holds back later steps
     * and the cursor moves past it.
     */
    public static final String STATUS_SKIPPED_NOT_APPLICABLE = "skipped_not_applicable";

    private static final Logger log = LoggerFactory.getLogger(PlanStepSynchronizer.class);
    /**
     * Maps a tool to the set of step tool names it may satisfy. Lookups for tools not listed fall
     * back to a set holding only that tool. Example: an action saveReport can start or complete a
     * step whose tool normalizes to generateReport, because generateReport is in saveReport's set.
     */
    public static final Map<String, Set<String>> TOOL_EQUIVALENTS = Map.of(
            "executeQuery", Set.of("executeQuery"),
            "generateSQL", Set.of("generateSQL"),
            "generateChart", Set.of("prepareChart", "generateChart", "createChart"),
            "saveReport", Set.of("writeReport", "saveReport", "generateReport"),
            "generateReport", Set.of("writeReport", "saveReport", "generateReport"),
            "getMultiTableSchema", Set.of("getTableSchema", "getMultiTableSchema"),
            "getTableSchema", Set.of("getTableSchema", "getMultiTableSchema")
    );
    /**
     * Information-gathering tools, compared by normalized name. When no pending step matches one
     * of them, it is still allowed; in recovery mode only the two schema tools pass while a
     * concrete step is waiting.
     */
    private static final Set<String> EXPLORATORY_TOOLS = Set.of(
            "listProjects",
            "listTables",
            "searchSqlKnowledge",
            "getTableSchema",
            "getMultiTableSchema",
            "getTablePartitions",
            "getTableStatistics");
    /**
     * Tools that do real work. They classify steps as non-cognitive, locate the next concrete
     * pending step during recovery, and decide which out-of-plan calls get blocked. finish is
     * included, but several callers exclude it explicitly.
     */
    private static final Set<String> CONCRETE_EXECUTION_PLAN_TOOLS = Set.of(
            "executeSqlSnippet",
            "generateSQL",
            "executeQuery",
            "saveReport",
            "generateChart",
            "finish");
    /**
     * Alias-to-canonical table used by normalizePlanTool, which tries the trimmed name first and
     * then its lowercase form. The lowercase keys therefore cover any casing: "Run_Query"
     * lowercases to "run_query" and maps to executeQuery. Each key must be unique, because
     * Map.ofEntries rejects duplicates when the class loads.
     */
    private static final Map<String, String> TOOL_ALIAS_CANONICAL = Map.ofEntries(
        Map.entry("get_table_info", "getMultiTableSchema"),
        Map.entry("getTableInfo", "getMultiTableSchema"),
        Map.entry("generate_sql", "generateSQL"),
        Map.entry("sql_executor", "generateSQL"),
        Map.entry("sqlexecutor", "generateSQL"),
        Map.entry("SQL_EXECUTOR", "generateSQL"),
        Map.entry("SQLExecutor", "generateSQL"),
        Map.entry("sql_engine", "generateSQL"),
        Map.entry("sqlengine", "generateSQL"),
        Map.entry("sql_generator", "generateSQL"),
        Map.entry("sqlgenerator", "generateSQL"),
        Map.entry("SqlGenerator", "generateSQL"),
        Map.entry("sqlGenerator", "generateSQL"),
        Map.entry("SQLGenerator", "generateSQL"),
        Map.entry("execute_query", "executeQuery"),
        Map.entry("runQuery", "executeQuery"),
        Map.entry("save_report", "saveReport"),
        Map.entry("writeReport", "saveReport"),
        Map.entry("generate_chart", "generateChart"),
        Map.entry("chart_generator", "generateChart"),
        Map.entry("ChartGenerator", "generateChart"),
        Map.entry("chartGenerator", "generateChart"),
        Map.entry("createChart", "generateChart"),
        Map.entry("prepareChart", "generateChart"),
        Map.entry("generate_report", "generateReport"),
        Map.entry("report_generator", "generateReport"),
        Map.entry("ReportGenerator", "generateReport"),
        Map.entry("reportGenerator", "generateReport"),
        Map.entry("generatereport", "generateReport"),
        Map.entry("run_query", "executeQuery"),
        Map.entry("runquery", "executeQuery"),
        Map.entry("write_report", "saveReport"),
        Map.entry("writereport", "saveReport"),
        Map.entry("create_chart", "generateChart"),
        Map.entry("createchart", "generateChart"),
        Map.entry("prepare_chart", "generateChart"),
        Map.entry("preparechart", "generateChart"),
        Map.entry("get_table_schema", "getTableSchema"),
        Map.entry("gettableschema", "getTableSchema"),
        Map.entry("get_multi_table_schema", "getMultiTableSchema"),
        Map.entry("getmultitableschema", "getMultiTableSchema"),
        Map.entry("list_projects", "listProjects"),
        Map.entry("listprojects", "listProjects"),
        Map.entry("list_tables", "listTables"),
        Map.entry("listtables", "listTables"),
        Map.entry("get_table_partitions", "getTablePartitions"),
        Map.entry("gettablepartitions", "getTablePartitions"),
        Map.entry("get_table_statistics", "getTableStatistics"),
        Map.entry("gettablestatistics", "getTableStatistics"),
        Map.entry("add_partition", "addPartition"),
        Map.entry("addpartition", "addPartition"),
        Map.entry("search_sql_knowledge", "searchSqlKnowledge"),
        Map.entry("searchsqlknowledge", "searchSqlKnowledge"),
        Map.entry("execute_sql_snippet", "executeSqlSnippet"),
        Map.entry("executesqlsnippet", "executeSqlSnippet"),
        Map.entry("get_table_relations", "getTableRelations"),
        Map.entry("gettablerelations", "getTableRelations"),
        Map.entry("add_table_relation", "addTableRelation"),
        Map.entry("addtablerelation", "addTableRelation"),
        // 表结构/元数据相关别名 -> getMultiTableSchema
        Map.entry("metadata", "getMultiTableSchema"),
        Map.entry("metaData", "getMultiTableSchema"),
        Map.entry("tablemetadata", "getMultiTableSchema"),
        Map.entry("tableMetadata", "getMultiTableSchema"),
        Map.entry("schemainfo", "getMultiTableSchema"),
        Map.entry("schemaInfo", "getMultiTableSchema"),
        Map.entry("get_metadata", "getMultiTableSchema"),
        Map.entry("getmetadata", "getMultiTableSchema"),
        Map.entry("tableinfo", "getMultiTableSchema"),
        Map.entry("tableInfo", "getMultiTableSchema"),
        Map.entry("schemalookup", "getMultiTableSchema"),
        Map.entry("schemaLookup", "getMultiTableSchema"),
        Map.entry("tableinspector", "getMultiTableSchema"),
        Map.entry("tableInspector", "getMultiTableSchema")
    );

    /**
     * Consulted only to check whether a tool name is a registered skill, which makes it concrete
     * rather than cognitive. When null, that check is simply skipped.
     */
    private final SkillRegistry skillRegistry;
    /**
     * Not final, because setEventEmitter can replace it. While it is null, emitEvent drops every
     * event.
     */
    private Consumer<Map<String, Object>> eventEmitter;

    // 计划步骤游标
    private int planStepIndex = 0;
    /**
     * Monitor held by the methods that change step statuses, the plan's current index and
     * planStepIndex. planStepIndex is the position from which syncPlanStepStart begins its forward
     * search, and it is separate from the plan's own currentStepIndex.
     */
    private final Object planStepLock = new Object();

    // 补充查询上限（方案B：允许Agent在计划完成后补充查询）
    private static final int MAX_SUPPLEMENTARY_QUERIES = 5;
    /**
     * Context key holding how many extra executeQuery calls blockIfUnexpectedToolCall has let
     * through after the concrete work finished. Because the count lives in the AgentContext, it
     * accumulates per context and is capped by MAX_SUPPLEMENTARY_QUERIES.
     */
    private static final String SUPPLEMENTARY_QUERY_COUNT_KEY = "supplementaryQueryCount";

    /**
     * Either argument may be null. A null registry only removes the registered-skill checks, and a
     * null emitter silences events until setEventEmitter supplies one.
     */
    public PlanStepSynchronizer(SkillRegistry skillRegistry, Consumer<Map<String, Object>> eventEmitter) {
        this.skillRegistry = skillRegistry;
        this.eventEmitter = eventEmitter;
    }

    // ── 公开 API ──────────────────────────────────────────────────────────

    /**
     * 将本轮 actions 尽量绑定到具体计划步骤索引，保证后续状态可同步。
     */
    public void bindActionsToPlanSteps(List<ReActResult.Action> actions, AgentContext context) {
        // With no actions or no plan there is nothing to bind, and every action keeps whatever
        // planStepIndex it already had.
        if (actions == null || actions.isEmpty() || context == null || context.getPlan() == null) {
            return;
        }

        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        if (steps == null || steps.isEmpty()) {
            return;
        }

        // Binding reads step statuses, so it runs under the same lock the sync methods use to
        // change them.
        synchronized (planStepLock) {
            // Indexes already claimed in this batch, so that two actions for the same tool bind to
            // different steps. Example: with currentStepIndex 0 and pending executeQuery steps at
            // 2 and 4, the first executeQuery gets 2 and the second skips the reserved 2 and gets
            // 4.
            Set<Integer> reserved = new HashSet<>();
            for (ReActResult.Action action : actions) {
                if (action == null || action.getTool() == null) {
                    continue;
                }

                Integer explicitIndex = action.getPlanStepIndex();
                // An in-range explicit index is kept even if that step is no longer pending, and
                // it is reserved only once its action is reached in list order.
                if (explicitIndex != null && explicitIndex >= 0 && explicitIndex < steps.size()) {
                    reserved.add(explicitIndex);
                    continue;
                }

                // The search starts at the plan's current step and wraps back to step 0,
                // considering only pending or failed steps not yet reserved.
                Integer matched = findPendingPlanStepIndexForTool(
                        steps, action.getTool(), context.getPlan().getCurrentStepIndex(), reserved);
                // An action with no matching awaiting step stays unbound, and the guards later
                // infer or judge it by tool name.
                if (matched == null) {
                    continue;
                }

                action.setPlanStepIndex(matched);
                reserved.add(matched);
            }
        }
    }

    /**
     * 同步计划步骤开始状态
     */
    public void syncPlanStepStart(ReActResult.Action action, AgentContext context) {
        // Without a plan or a tool name, nothing is marked running. The later completion sync then
        // finds no running step for this action either.
        if (context == null || context.getPlan() == null) {
            return;
        }

        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        if (steps == null || action == null || action.getTool() == null) {
            return;
        }

        synchronized (planStepLock) {
            // 优先使用显式绑定的 planStepIndex
            Integer explicitIndex = action.getPlanStepIndex();
            // The explicit binding wins when it is in range. A pending or failed step is switched
            // to running, and a step already running is accepted as is. A completed or skipped
            // step falls through to the search by tool name.
            if (explicitIndex != null && explicitIndex >= 0 && explicitIndex < steps.size()) {
                ExecutionPlan.PlanStep explicitStep = steps.get(explicitIndex);
                if (isAwaitingExecutionStep(explicitStep)) {
                    explicitStep.setStatus("running");
                    explicitStep.setStartedAtMs(System.currentTimeMillis());
                }
                if ("running".equals(explicitStep.getStatus())) {
                    context.put("lastStartedPlanStepIndex", explicitIndex);
                    context.getPlan().setCurrentStepIndex(explicitIndex);
                    // Math.max keeps the cursor from moving back when an earlier step is bound
                    // explicitly.
                    planStepIndex = Math.max(planStepIndex, explicitIndex + 1);
                    action.setPlanStepIndex(explicitIndex);
                    log.debug("[PlanStepSync] Plan step {} bound to action {} and marked as running",
                            explicitIndex, action.getTool());
                    return;
                }
            }

            // The equivalence set is looked up with the tool name exactly as the action gives it.
            // Unknown names get a one-element set holding just that name.
            Set<String> equivalentTools = TOOL_EQUIVALENTS.getOrDefault(action.getTool(), Set.of(action.getTool()));

            // 优先在当前计划位置起检索，再回退到全局兜底
            for (int i = planStepIndex; i < steps.size(); i++) {
                ExecutionPlan.PlanStep ps = steps.get(i);
                // 只匹配 pending 或 failed 的步骤；已完成/跳过的不再重新启动
                if (!isAwaitingExecutionStep(ps)) {
                    continue;
                }
                if (toolMatchesPlanStep(action.getTool(), equivalentTools, ps)) {
                    ps.setStatus("running");
                    ps.setStartedAtMs(System.currentTimeMillis());
                    context.put("lastStartedPlanStepIndex", i);
                    context.getPlan().setCurrentStepIndex(i);
                    // The cursor moves to just after the started step, so the next start of the
                    // same tool looks further down the plan.
                    planStepIndex = i + 1;
                    action.setPlanStepIndex(i);
                    log.debug("[PlanStepSync] Plan step {} marked as running: {}", i, ps.getDescription());
                    return;
                }
            }

            // Fallback pass from step 0 reaches matching steps behind the cursor, such as a failed
            // step being retried. If neither pass matches, the plan is unchanged and the action
            // stays unbound.
            for (int i = 0; i < steps.size(); i++) {
                ExecutionPlan.PlanStep ps = steps.get(i);
                // 同样只匹配待执行或失败的步骤
                if (!isAwaitingExecutionStep(ps)) {
                    continue;
                }
                if (toolMatchesPlanStep(action.getTool(), equivalentTools, ps)) {
                    ps.setStatus("running");
                    ps.setStartedAtMs(System.currentTimeMillis());
                    context.put("lastStartedPlanStepIndex", i);
                    context.getPlan().setCurrentStepIndex(i);
                    planStepIndex = i + 1;
                    action.setPlanStepIndex(i);
                    log.debug("[PlanStepSync] Plan step {} marked as running (fallback): {}", i, ps.getDescription());
                    return;
                }
            }
        }
    }

    /**
     * 同步计划步骤完成状态
     */
    public void syncPlanStepComplete(ReActResult.Action action, boolean success, AgentContext context) {
        // Passes no observation, so a successful step's result field is left untouched.
        syncPlanStepComplete(action, null, success, context);
    }

    /**
     * 同步计划步骤完成状态。
     * 当传入 observation 时，会把工具执行结果写入计划步骤结果。
     */
    public void syncPlanStepComplete(ReActResult.Action action,
                                     ReActResult.Observation observation,
                                     AgentContext context) {
        // Success needs an observation that succeeded and was not blocked. A missing observation,
        // or a guard's blocked observation, therefore marks a running step failed.
        boolean success = observation != null && observation.isSuccess() && !observation.isBlocked();
        syncPlanStepComplete(action, observation, success, context);
    }

    /**
     * Completion only acts on a step that is running, or on a bound step already in a terminal
     * status. A call without a preceding syncPlanStepStart usually changes nothing.
     */
    private void syncPlanStepComplete(ReActResult.Action action,
                                      ReActResult.Observation observation,
                                      boolean success,
                                      AgentContext context) {
        if (context == null || context.getPlan() == null) {
            return;
        }

        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        if (steps == null || action == null || action.getTool() == null) {
            return;
        }

        synchronized (planStepLock) {
            Integer matchedIndex = null;
            Integer explicitIndex = action.getPlanStepIndex();
            if (explicitIndex != null && explicitIndex >= 0 && explicitIndex < steps.size()) {
                ExecutionPlan.PlanStep explicitStep = steps.get(explicitIndex);
                // A bound step that is running is the one to finish.
                if ("running".equals(explicitStep.getStatus())) {
                    matchedIndex = explicitIndex;
                } else if (isTerminalNonBlockingStatus(explicitStep.getStatus())) {
                    context.put("lastCompletedPlanStepIndex", explicitIndex);
                    // findNextPlanIndex returns the first non-terminal step from the start of the
                    // plan. explicitIndex + 1 is used only when every step is terminal.
                    context.getPlan().setCurrentStepIndex(findNextPlanIndex(steps, explicitIndex + 1));
                    planStepIndex = Math.max(planStepIndex, context.getPlan().getCurrentStepIndex());
                    action.setPlanStepIndex(explicitIndex);
                    return;
                }
            }

            // Without a usable binding, the first running step from index 0 whose tool matches is
            // chosen. This also covers a bound step that was still pending or failed.
            if (matchedIndex == null) {
                Set<String> equivalentTools = TOOL_EQUIVALENTS.getOrDefault(action.getTool(), Set.of(action.getTool()));
                for (int i = 0; i < steps.size(); i++) {
                    ExecutionPlan.PlanStep ps = steps.get(i);
                    if ("running".equals(ps.getStatus()) && toolMatchesPlanStep(action.getTool(), equivalentTools, ps)) {
                        matchedIndex = i;
                        break;
                    }
                }
            }

            // No running step for this tool means no step was started for it, so nothing is
            // recorded.
            if (matchedIndex == null) {
                return;
            }

            ExecutionPlan.PlanStep ps = steps.get(matchedIndex);
            // A failed step stays non-terminal, so it keeps blocking later steps and can be
            // restarted.
            ps.setStatus(success ? "completed" : "failed");
            // Only a successful call with a non-null result overwrites the step's result.
            if (success && observation != null && observation.getResult() != null) {
                ps.setResult(observation.getResult());
            }
            // An error already recorded on the step is kept. Otherwise a generic "tool execution
            // failed" message is set, so a failed step always carries some error text.
            if (!success && (ps.getError() == null || ps.getError().isBlank())) {
                ps.setError("工具执行失败");
            }
            context.put("lastCompletedPlanStepIndex", matchedIndex);
            // The new current index is the first non-terminal step anywhere in the plan, not
            // necessarily after this one. Example: statuses [completed, failed, running→completed,
            // pending] give index 1.
            context.getPlan().setCurrentStepIndex(findNextPlanIndex(steps, matchedIndex + 1));
            // planStepIndex is only raised here, so the start search never resumes before the
            // plan's new current step.
            planStepIndex = Math.max(planStepIndex, context.getPlan().getCurrentStepIndex());
            action.setPlanStepIndex(matchedIndex);
            log.debug("[PlanStepSync] Plan step {} marked as {}: {}", matchedIndex, success ? "completed" : "failed", ps.getDescription());

            // 方案A：schema步骤完成后，检查分区表并跳过getTablePartitions步骤
            String normalizedTool = normalizePlanTool(action.getTool());
            // A successful schema lookup fills the known schemas. Pending partition steps after
            // this one may then be skipped when no known table is partitioned.
            if (success && ("getMultiTableSchema".equals(normalizedTool) || "getTableSchema".equals(normalizedTool))) {
                autoSkipPartitionStepIfNotNeeded(matchedIndex + 1, steps, context);
            }

            // After a report step succeeds, cognitive steps still pending are closed. The helper
            // re-takes planStepLock, which Java's reentrant monitors allow.
            if (success && isReportTool(action.getTool())) {
                autoCompletePendingCognitiveStepsAfterReport(context, "save_report_completed");
            }

            // 若全部具体计划步骤已完成、仅剩认知步骤仍为 pending，则自动将其标记为 completed。
            if (success) {
                // Called after every success. It only closes cognitive steps once no concrete step
                // is pending, running or failed.
                autoCompletePendingCognitiveStepsWhenConcreteStepsFinished(context,
                        "concrete_step_completed:" + normalizePlanTool(action.getTool()));
            }
        }
    }

    /**
     * Marks the action's bound step, or else the first pending or failed step matching its tool,
     * as not applicable, then binds the action to that index. It does nothing if neither can be
     * found.
     */
    public void markPlanStepSkippedNotApplicable(ReActResult.Action action,
                                                 AgentContext context,
                                                 String skipReason) {
        if (action == null || context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return;
        }

        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        synchronized (planStepLock) {
            Integer index = action.getPlanStepIndex();
            if (index == null || index < 0 || index >= steps.size()) {
                // An empty exclusion set is passed, so any awaiting matching step can be chosen,
                // searching from the current step with wrap-around.
                index = findPendingPlanStepIndexForTool(steps, action.getTool(), context.getPlan().getCurrentStepIndex(), Collections.emptySet());
            }
            if (index == null) {
                return;
            }

            markPlanStepSkippedNotApplicable(index, normalizePlanTool(action.getTool()), context, skipReason);
            action.setPlanStepIndex(index);
        }
    }

    /**
     * 将已被当前证据正式跳过的计划步骤标记为“不适用/跳过”，
     * 避免后续动作在乱序守卫下长期卡住。
     */
    public Integer markPendingPlanStepSkippedNotApplicable(String tool,
                                                           AgentContext context,
                                                           String skipReason) {
        // Returns the index that was skipped, or null when the tool has no pending or failed step.
        // Callers can use the null to tell that nothing changed.
        if (tool == null || context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }

        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        synchronized (planStepLock) {
            // Uses the same wrap-around search as the other lookups, starting at the plan's
            // current step.
            Integer index = findPendingPlanStepIndexForTool(steps, tool, context.getPlan().getCurrentStepIndex(), Collections.emptySet());
            if (index == null) {
                return null;
            }
            markPlanStepSkippedNotApplicable(index, normalizePlanTool(tool), context, skipReason);
            return index;
        }
    }

    /**
     * 方案D：乱序执行直接阻止
     * 如果agent跳过前置步骤，直接返回blocked observation，不执行工具
     */
    public ReActResult.Observation blockIfActionOutOfOrder(ReActResult.Action action, AgentContext context) {
        // A null return lets the tool run; a non-null blocked observation replaces the tool's
        // execution.
        if (action == null || context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }

        // The plan tool is never blocked here, so replanning stays possible.
        if ("plan".equals(action.getTool())) {
            return null;
        }

        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        Integer targetIndex = action.getPlanStepIndex();

        // 如果action没有绑定计划步骤索引，通过工具名推断区分探索性工具和执行性工具
        if (targetIndex == null || targetIndex >= planSteps.size()) {
            targetIndex = findPendingPlanStepIndexForTool(
                    planSteps, action.getTool(), context.getPlan().getCurrentStepIndex(), Collections.emptySet());
            if (targetIndex != null) {
                action.setPlanStepIndex(targetIndex);
            }
        }

        // No pending step matches this tool, so the decision rests on the tool's category instead
        // of on step order.
        if (targetIndex == null) {
            // 查找下一个待执行的 concrete 步骤（用于恢复模式下的拦截）
            ExecutionPlan.PlanStep nextConcretePending = planSteps.stream()
                    .filter(this::isAwaitingExecutionStep)
                    .filter(s -> normalizePlanTool(s.getTool()) != null
                            && CONCRETE_EXECUTION_PLAN_TOOLS.contains(normalizePlanTool(s.getTool())))
                    .findFirst()
                    .orElse(null);
            
            // Category checks use the normalized name, so aliases such as list_tables count as
            // their canonical tool.
            String normalizedTool = normalizePlanTool(action.getTool());
            // Recovery mode is on if either the context flag is TRUE or the context reports it.
            boolean isInRecoveryMode = Boolean.TRUE.equals(context.get("recoveryModeActive"))
                || context.isInRecoveryMode();
            
            // While recovering with a concrete step still waiting, exploratory calls are refused
            // except schema lookups. Example: listTables is blocked, getTableSchema passes.
            if (nextConcretePending != null && isInRecoveryMode && EXPLORATORY_TOOLS.contains(normalizedTool)) {
                boolean isSchemaRepairTool = "getMultiTableSchema".equals(normalizedTool) || "getTableSchema".equals(normalizedTool);
                
                if (!isSchemaRepairTool) {
                    // The message names the waiting step by id and description, falling back to
                    // its id when there is no description.
                    String message = String.format(
                        "系统恢复模式：当前有待执行的计划步骤 [%s]：%s。\nfinish 请求已被拒绝，请优先执行该步骤，不要进行额外的探索性操作。\n完成该步骤后，恢复状态会自动清除，你可以自由调用探索工具。",
                        nextConcretePending.getId(),
                        nextConcretePending.getDescription() != null ? nextConcretePending.getDescription() : nextConcretePending.getId());

                    emitEvent("exploratory_tool_blocked_in_recovery", Map.of(
                        "tool", action.getTool(),
                        "pendingStep", nextConcretePending.getId(),
                        "pendingStepDescription", nextConcretePending.getDescription() != null ? nextConcretePending.getDescription() : "",
                        "recoveryMode", true));

                    // The blocked payload repeats the event's key facts under guardType
                    // exploratory_tool_blocked_in_recovery, so callers can tell which guard fired.
                    return ReActResult.Observation.blocked(Map.of(
                        "guardBlocked", true,
                        "guardType", "exploratory_tool_blocked_in_recovery",
                        "tool", action.getTool(),
                        "pendingStep", nextConcretePending.getId(),
                        "recoveryMode", true), message, 0L);
                }
            }
            
            // 若工具为探索/信息类工具，则不拦截
            if (EXPLORATORY_TOOLS.contains(normalizedTool)) {
                // An exploratory tool outside recovery, or a schema tool during recovery, is
                // allowed without any plan step.
                log.debug("[PlanStepSynchronizer] Exploratory tool {} allowed without plan step match", action.getTool());
                return null;
            }
            // 若是 concrete 工具且已存在同名工具的完成步骤，则允许补充性操作
            if (CONCRETE_EXECUTION_PLAN_TOOLS.contains(normalizedTool)) {
                // A concrete tool that already has a completed step is treated as a supplementary
                // call and allowed. Matching is by exact name, by equivalence, or by the cognitive
                // rule.
                boolean hasCompletedStepForTool = planSteps.stream()
                        .anyMatch(step -> toolMatchesPlanStepExactOrEquivalent(normalizedTool, step)
                            && "completed".equals(step.getStatus()));
                // Returning null here leaves any limit on repeated calls to
                // blockIfUnexpectedToolCall.
                if (hasCompletedStepForTool) {
                    return null;
                }
                
                // 否则阻断计划外的 concrete 工具
                ExecutionPlan.PlanStep nextPending = planSteps.stream()
                        .filter(this::isAwaitingExecutionStep)
                        .findFirst()
                        .orElse(null);
                
                // When no step of any kind is pending or failed, there is nothing to point the
                // agent to, so the call falls through and is allowed.
                if (nextPending != null) {
                    // The message tells the agent that the plan has no step for this tool, and
                    // names the first awaiting step to run instead.
                    String message = String.format("当前计划中没有 '%s' 的待执行步骤。请先执行步骤 [%s]：%s", 
                        action.getTool(), 
                        nextPending.getId(), 
                        nextPending.getDescription() != null ? nextPending.getDescription() : nextPending.getId());
                    
                    emitEvent("out_of_plan_tool_blocked", Map.of(
                        "tool", action.getTool(),
                        "nextPendingStep", nextPending.getId(),
                        "nextPendingDescription", nextPending.getDescription() != null ? nextPending.getDescription() : "",
                        "reason", message));
                    
                    // Blocked under guardType out_of_plan_concrete_tool, carrying the id of the
                    // step the agent should run next.
                    return ReActResult.Observation.blocked(Map.of(
                        "guardBlocked", true,
                        "guardType", "out_of_plan_concrete_tool",
                        "tool", action.getTool(),
                        "nextPendingStep", nextPending.getId()), message, 0L);
                }
            }
            
            // 其它情况允许执行（包括无法判断的工具）
            return null;
        }

        // Before the order check, awaiting schema steps whose tables are all known are marked not
        // applicable, so they stop blocking the target.
        autoSkipSchemaStepIfAlreadyKnown(planSteps, context);

        // Finds the earliest step before the target that must run first. Steps at or after the
        // target are never considered.
        Integer earliestPendingIndex = findEarliestBlockingPendingPlanIndex(context, action, targetIndex);
        // Nothing earlier blocks, so the bound step may run now.
        if (earliestPendingIndex == null || targetIndex.equals(earliestPendingIndex)) {
            return null;
        }

        // Example: target 3 with a pending getTableSchema step at 1 gives a block whose
        // expectedPlanStepIndex is 1.
        ExecutionPlan.PlanStep blockingStep = planSteps.get(earliestPendingIndex);
        ExecutionPlan.PlanStep targetStep = planSteps.get(targetIndex);
        // The message names both steps by description or id, so the agent learns which step it
        // must run before the requested one.
        String message = String.format(
            "当前应先执行计划步骤 [%d] %s，不能提前执行步骤 [%d] %s。",
            earliestPendingIndex,
            blockingStep.getDescription() != null ? blockingStep.getDescription() : blockingStep.getId(),
            targetIndex,
            targetStep.getDescription() != null ? targetStep.getDescription() : targetStep.getId());

        emitEvent("plan_step_order_blocked", Map.of(
            "tool", action.getTool(),
            "requestedPlanStepIndex", targetIndex,
            "expectedPlanStepIndex", earliestPendingIndex,
            "expectedDescription", blockingStep.getDescription() != null ? blockingStep.getDescription() : "",
            "requestedDescription", targetStep.getDescription() != null ? targetStep.getDescription() : "",
            "reason", message));

        // Blocked under guardType plan_step_order; the payload holds both indexes and the expected
        // step's description.
        return ReActResult.Observation.blocked(Map.of(
            "guardBlocked", true,
            "guardType", "plan_step_order",
            "tool", action.getTool(),
            "requestedPlanStepIndex", targetIndex,
            "expectedPlanStepIndex", earliestPendingIndex,
            "expectedDescription", blockingStep.getDescription() != null ? blockingStep.getDescription() : ""), message, 0L);
    }

    /**
     * Structural gate for the current pending concrete plan step.
     */
    public boolean isToolAllowedForCurrentPlanStep(String tool, AgentContext context) {
        // Without a plan or with no steps, every tool passes.
        if (context == null || context.getPlan() == null) return true;
        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        if (steps == null || steps.isEmpty()) return true;
        String normalizedTool = normalizePlanTool(tool);

        // Exploratory tools, and any tool outside the concrete set such as an unknown skill, pass
        // without a step check.
        if (EXPLORATORY_TOOLS.contains(normalizedTool)) return true;
        if (!CONCRETE_EXECUTION_PLAN_TOOLS.contains(normalizedTool)) return true;

        // A concrete tool passes only if some pending or failed step anywhere in the plan matches
        // it. finish, for example, passes only while a finish step awaits.
        Integer pendingIndex = findPendingPlanStepIndexForTool(
            steps, tool, context.getPlan().getCurrentStepIndex(), Collections.emptySet());
        return pendingIndex != null;
    }

    /**
     * 计划完成后阻止重复调用（除了plan）
     */
    public ReActResult.Observation blockIfPlanAlreadyCompleted(ReActResult.Action action, AgentContext context) {
        if (action == null || context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }

        // plan stays callable after completion, so a new plan can still be made.
        if ("plan".equals(action.getTool())) {
            return null;
        }

        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();

        // Either a completed finish step or a plan status of "completed" in any letter case ends
        // the task. After that, every non-plan call is refused.
        boolean finishCompleted = planSteps.stream()
            .anyMatch(step -> "finish".equals(normalizePlanTool(step.getTool())) && "completed".equals(step.getStatus()));

        boolean planMarkedCompleted = "completed".equalsIgnoreCase(context.getPlan().getStatus());

        if (!finishCompleted && !planMarkedCompleted) {
            return null;
        }

        // The message tells the agent the task is over and names the ignored tool.
        String message = "任务已完成，计划已结束，忽略额外工具调用: " + action.getTool();

        emitEvent("plan_already_completed", Map.of(
            "tool", action.getTool(),
            "reason", message));

        // Blocked under guardType plan_already_completed with the tool name, after the matching
        // event has been sent.
        return ReActResult.Observation.blocked(Map.of(
            "guardBlocked", true,
            "guardType", "plan_already_completed",
            "tool", action.getTool()), message, 0L);
    }

    /**
     * 方案A（收紧）：合法工具在其计划步骤完成后再次被调用时，阻止并提示对应的下一步骤
     * 
     * 支持"补充查询"机制：
     * - 如果关键步骤已完成但 agent 认为需要额外查询（如需要其他维度数据），允许执行
     * - 最多允许 MAX_SUPPLEMENTARY_QUERIES 次补充查询，防止无限循环
     */
    public ReActResult.Observation blockIfUnexpectedToolCall(ReActResult.Action action, AgentContext context) {
        if (action == null || context == null || context.getPlan() == null) {
            return null;
        }

        // plan and finish are never treated as repeats.
        if ("plan".equals(action.getTool())) {
            return null;
        }

        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        if (planSteps == null || planSteps.isEmpty()) {
            return null;
        }

        String tool = action.getTool();
        if (tool == null) {
            return null;
        }

        if ("finish".equals(normalizePlanTool(tool))) {
            return null;
        }

        Integer targetIndex = action.getPlanStepIndex();
        // A bound step that is still pending, running or failed is legitimate work, so it passes.
        // A bound step that is already terminal goes on to the repeat checks.
        if (targetIndex != null && targetIndex >= 0 && targetIndex < planSteps.size()) {
            ExecutionPlan.PlanStep boundStep = planSteps.get(targetIndex);
            if (!isTerminalNonBlockingStatus(boundStep.getStatus())) {
                return null;
            }
        } else {
            // An unbound tool with an awaiting step is bound to it and allowed.
            targetIndex = findPendingPlanStepIndexForTool(
                planSteps, tool, context.getPlan().getCurrentStepIndex(), Collections.emptySet());
            if (targetIndex != null) {
                action.setPlanStepIndex(targetIndex);
                return null;
            }
        }

        // 检查该工具是否已在计划中有已完成步骤
        boolean hasCompletedStepForTool = planSteps.stream()
            .anyMatch(step -> toolMatchesPlanStepExactOrEquivalent(tool, step)
                && "completed".equals(step.getStatus()));

        // A tool with no completed step is not a repeat, so this guard lets it through.
        if (!hasCompletedStepForTool) {
            return null;
        }

        // First pending or failed step in plan order, of any kind.
        ExecutionPlan.PlanStep nextPending = planSteps.stream()
            .filter(this::isAwaitingExecutionStep)
            .findFirst()
            .orElse(null);

        // Nothing is left to run, so any repeat is refused, including executeQuery. The agent is
        // told to call finish.
        if (nextPending == null) {
            // 所有步骤已完成，阻止重复调用
            String toolLabel = getToolLabel(tool);
            // The label comes from getToolLabel, so common tools are named in Chinese and others
            // by their raw name.
            String message = String.format("「%s」已执行完毕，计划已无下一步，请调用 finish 结束任务。", toolLabel);

            log.info("[PlanStepSync] Blocking repeat tool call after plan completion: tool={}, reason=no pending steps", tool);

            emitEvent("plan_completed_tool_repeat_blocked", Map.of(
                "tool", tool,
                "reason", message));

            // Blocked under guardType plan_completed_repeat, with no tool or expected-step fields
            // in the payload.
            return ReActResult.Observation.blocked(Map.of(
                "guardBlocked", true,
                "guardType", "plan_completed_repeat"), message, 0L);
        }

        // 方案B：计划步骤已完成，但 agent 想补充查询 → 检查补充查询次数
        String nextTool = normalizePlanTool(nextPending.getTool());
        
        // 只有当 nextPending 是 finish 或认知步骤时才继续判断，否则放行
        if (!"finish".equals(nextTool) && !isCognitivePlanStep(nextPending)) {
            // If the next awaiting step is concrete work, the repeat is allowed. Only when finish
            // or a cognitive step is next are repeats limited.
            return null;
        }

        // 检查是否是 executeQuery（允许补充查询）
        if ("executeQuery".equals(normalizePlanTool(tool))) {
            // 检查补充查询次数
            Object countObj = context.get(SUPPLEMENTARY_QUERY_COUNT_KEY);
            // A missing or non-numeric count is read as 0.
            int supplementaryCount = countObj instanceof Number ? ((Number) countObj).intValue() : 0;

            // Counts 0 through 4 pass and are incremented, so at most five supplementary queries
            // run. With a stored count of 5 the call is blocked.
            if (supplementaryCount < MAX_SUPPLEMENTARY_QUERIES) {
                // 允许补充查询
                context.put(SUPPLEMENTARY_QUERY_COUNT_KEY, supplementaryCount + 1);
                // The log shows the 1-based number of this query against the maximum.
                log.info("[PlanStepSync] Allowing supplementary executeQuery #{} (max {})", 
                    supplementaryCount + 1, MAX_SUPPLEMENTARY_QUERIES);

                emitEvent("supplementary_query_allowed", Map.of(
                    "count", supplementaryCount + 1,
                    "max", MAX_SUPPLEMENTARY_QUERIES,
                    "reason", "Agent needs additional data before finish"));

                // Allowed; only the context counter and an event record that a supplementary query
                // ran.
                return null; // 放行
            } else {
                // 补充查询次数已达上限
                String message = String.format("补充查询次数已达上限（%d次），请基于已有数据完成任务或调用 finish。", 
                    MAX_SUPPLEMENTARY_QUERIES);

                // The event reports the count reached, which equals the limit, without
                // incrementing it further.
                emitEvent("supplementary_query_limit_reached", Map.of(
                    "count", supplementaryCount,
                    "max", MAX_SUPPLEMENTARY_QUERIES));

                // Blocked under guardType supplementary_query_limit; the payload carries the count
                // that hit the limit.
                return ReActResult.Observation.blocked(Map.of(
                    "guardBlocked", true,
                    "guardType", "supplementary_query_limit",
                    "tool", tool,
                    "supplementaryCount", supplementaryCount), message, 0L);
            }
        }

        // 非 executeQuery 的重复调用仍然阻止
        String toolLabel = getToolLabel(tool);
        // Falls back to the word finish when the expected step has no description.
        String message = String.format("「%s」已完成，当前应执行「%s」，无需重复调用 %s。",
                toolLabel, nextPending.getDescription() != null ? nextPending.getDescription() : "finish", toolLabel);

        // A mutable map is used because nextTool may be null, and Map.of rejects null values.
        Map<String, Object> eventPayload = new LinkedHashMap<>();
        eventPayload.put("tool", tool);
        if (nextTool != null) {
            eventPayload.put("expectedTool", nextTool);
        }
        eventPayload.put("expectedDescription", nextPending.getDescription() != null ? nextPending.getDescription() : "");
        eventPayload.put("reason", message);
        emitEvent("unexpected_tool_blocked", eventPayload);

        // The result payload omits expectedTool when nextTool is null, for the same reason as the
        // event payload.
        Map<String, Object> resultPayload = new LinkedHashMap<>();
        resultPayload.put("guardBlocked", true);
        resultPayload.put("guardType", "unexpected_tool_repeat");
        resultPayload.put("tool", tool);
        if (nextTool != null) {
            resultPayload.put("expectedTool", nextTool);
        }

        // The payload marks this as an unexpected repeat and, when known, which tool the plan
        // expects next.
        return ReActResult.Observation.blocked(resultPayload, message, 0L);
    }

    /**
     * Same three rules as toolMatchesPlanStep, but it looks up equivalents itself and logs
     * nothing. The tool argument must not be null.
     */
    private boolean toolMatchesPlanStepExactOrEquivalent(String tool, ExecutionPlan.PlanStep step) {
        if (step == null) {
            return false;
        }
        String stepTool = normalizePlanTool(step.getTool());
        if (stepTool == null) {
            return false;
        }
        if (tool.equals(stepTool)) {
            return true;
        }
        // 认知工具可以完成认知步骤（真正的"分析"/"总结"步骤）
        if (isCognitiveToolName(tool) && isCognitivePlanStep(step)) {
            return true;
        }
        // A plain get suffices here, since the exact-name case was already handled above.
        Set<String> equivalents = TOOL_EQUIVALENTS.get(tool);
        return equivalents != null && equivalents.contains(stepTool);
    }

    /**
     * Gives friendly names for user-facing messages. Both schema tools share one label, and
     * unknown tools are shown by their raw name.
     */
    private String getToolLabel(String tool) {
        if (tool == null) return "工具";
        return switch (tool) {
            case "generateChart" -> "图表生成";
            case "executeQuery" -> "查询执行";
            case "saveReport" -> "报告保存";
            case "getTableSchema" -> "获取表结构";
            case "getMultiTableSchema" -> "获取表结构";
            default -> tool;
        };
    }

    /**
     * Returns the indexes it completed, and an empty list when the action is not a report tool.
     * The called method also requires an already completed report step, so this only takes effect
     * after an earlier report.
     */
    public List<Integer> autoCompletePendingCognitiveStepsBeforeAction(ReActResult.Action action, AgentContext context) {
        if (action == null) {
            return List.of();
        }
        if (isReportTool(action.getTool())) {
            return autoCompletePendingCognitiveStepsAfterReport(context, "before_execute_" + action.getTool());
        }
        return List.of();
    }

    /**
     * Returns the first pending or failed step matching the tool, searching from preferredStart to
     * the end and then from 0 up to preferredStart. Excluded indexes are never returned.
     */
    private Integer findPendingPlanStepIndexForTool(List<ExecutionPlan.PlanStep> steps,
                                                    String tool,
                                                    int preferredStart,
                                                    Set<Integer> excludedIndices) {
        if (steps == null || steps.isEmpty() || tool == null) {
            return null;
        }

        Set<String> equivalentTools = TOOL_EQUIVALENTS.getOrDefault(tool, Set.of(tool));
        // Clamps the start into 0..size. Example: preferredStart 7 with 5 steps gives 5, so the
        // first loop is empty and the second scans steps 0 to 4.
        int normalizedStart = Math.max(0, Math.min(preferredStart, steps.size()));

        for (int i = normalizedStart; i < steps.size(); i++) {
            if (excludedIndices != null && excludedIndices.contains(i)) {
                continue;
            }
            ExecutionPlan.PlanStep step = steps.get(i);
            if (!isAwaitingExecutionStep(step)) {
                continue;
            }
            if (toolMatchesPlanStep(tool, equivalentTools, step)) {
                return i;
            }
        }

        // Wrap-around pass covers steps before the preferred start, such as an earlier failed
        // step.
        for (int i = 0; i < normalizedStart; i++) {
            if (excludedIndices != null && excludedIndices.contains(i)) {
                continue;
            }
            ExecutionPlan.PlanStep step = steps.get(i);
            if (!isAwaitingExecutionStep(step)) {
                continue;
            }
            if (toolMatchesPlanStep(tool, equivalentTools, step)) {
                return i;
            }
        }

        return null;
    }

    /**
     * Rules are tried in order: exact normalized name, cognitive tool against cognitive step, then
     * equivalence. The tool argument must not be null.
     */
    private boolean toolMatchesPlanStep(String tool, Set<String> equivalentTools, ExecutionPlan.PlanStep step) {
        if (step == null || step.getTool() == null) {
            return false;
        }
        String stepTool = normalizePlanTool(step.getTool());
        // 直接匹配（优先，精确工具名匹配）
        if (tool.equals(stepTool)) {
            return true;
        }
        // 认知工具可以完成认知步骤（真正的"分析"/"总结"步骤）
        if (isCognitiveToolName(tool) && isCognitivePlanStep(step)) {
            log.debug("[PlanStepSync] Cognitive tool '{}' matched cognitive plan step '{}'", tool, stepTool);
            return true;
        }
        // 等价工具集合匹配（仅当步骤工具本身也在等价集中时）
        if (stepTool != null && equivalentTools.contains(stepTool)) {
            log.debug("[PlanStepSync] Tool '{}' matched equivalent plan step tool '{}'", tool, stepTool);
            return true;
        }
        return false;
    }

    /**
     * Looks only at steps before targetIndex, so steps after the target never block it.
     */
    private Integer findEarliestBlockingPendingPlanIndex(AgentContext context,
                                                         ReActResult.Action currentAction,
                                                         int targetIndex) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }

        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        // Computed once per scan. Equivalents count, so a completed generateReport or writeReport
        // step also satisfies it.
        boolean saveReportCompleted = hasCompletedPlanStepForTool("saveReport", context);

        for (int i = 0; i < targetIndex && i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep step = planSteps.get(i);
            if (isBlockingPendingPlanStep(step, saveReportCompleted, currentAction)) {
                return i;
            }
        }
        return null;
    }

    private boolean isBlockingPendingPlanStep(ExecutionPlan.PlanStep step,
                                              boolean saveReportCompleted,
                                              ReActResult.Action currentAction) {
        // Only pending or failed steps can block; running, completed and skipped steps never do.
        if (step == null || !isAwaitingExecutionStep(step)) {
            return false;
        }

        String tool = normalizePlanTool(step.getTool());
        // A waiting finish step never holds back other tools.
        if ("finish".equals(tool)) {
            return false;
        }

        // 已明确标注为不适用/跳过的步骤不阻塞后续执行。
        if (STATUS_SKIPPED_NOT_APPLICABLE.equals(step.getStatus())) {
            return false;
        }

        // 等价工具步骤：允许直接执行（视同直接执行该步骤）
        if (currentAction != null && isEquivalentToolStep(currentAction.getTool(), step)) {
            return false;
        }

        // 认知类步骤（分析/总结）可能暂时停留在 pending，不阻塞后续具体动作。
        boolean currentActionIsConcrete = currentAction != null && isConcreteActionTool(currentAction.getTool());
        // Cognitive steps may stay pending while concrete work continues, so they never block a
        // concrete action.
        if (currentActionIsConcrete && isCognitivePlanStep(step)) {
            return false;
        }

        boolean currentActionIsSaveReport = currentAction != null && isReportTool(currentAction.getTool());
        // Extends the rule above to generateReport, which is a report tool but is not in the
        // concrete set.
        if (currentActionIsSaveReport && isCognitivePlanStep(step)) {
            return false;
        }

        // Once a report has been saved, leftover cognitive steps no longer block anything.
        if (saveReportCompleted && isCognitivePlanStep(step)) {
            return false;
        }

        // Any other awaiting step before the target blocks it.
        return true;
    }

    /**
     * Failed steps count as awaiting, which lets them be restarted and lets them block later steps
     * until handled.
     */
    private boolean isAwaitingExecutionStep(ExecutionPlan.PlanStep step) {
        if (step == null) {
            return false;
        }
        String status = step.getStatus();
        return "pending".equals(status) || "failed".equals(status);
    }

    /**
     * 判断当前工具是否与计划步骤的工具等价（反向匹配）
     */
    private boolean isEquivalentToolStep(String currentTool, ExecutionPlan.PlanStep step) {
        if (currentTool == null || step == null || step.getTool() == null) {
            return false;
        }
        // A plain get, so tools without an entry fall back to comparing names directly.
        Set<String> equivalents = TOOL_EQUIVALENTS.get(currentTool);
        if (equivalents == null) {
            // In that fallback the step's raw tool string is compared without normalization.
            return currentTool.equals(step.getTool());
        }
        String stepTool = normalizePlanTool(step.getTool());
        return stepTool != null && equivalents.contains(stepTool);
    }

    /**
     * saveReport 步骤完成后，将仍为 pending 的认知步骤自动标记为 completed。
     */
    public List<Integer> autoCompletePendingCognitiveStepsAfterReport(AgentContext context, String trigger) {
        // Returns the indexes it completed, and an empty list when nothing changed.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return List.of();
        }
        // Does nothing until some report step is completed.
        if (!hasCompletedPlanStepForTool("saveReport", context)) {
            return List.of();
        }

        List<Integer> completedIndices = new ArrayList<>();
        List<String> completedDescriptions = new ArrayList<>();
        // Reentrant monitor: the lock is taken again even when syncPlanStepComplete already holds
        // it.
        synchronized (planStepLock) {
            List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
            for (int i = 0; i < steps.size(); i++) {
                ExecutionPlan.PlanStep ps = steps.get(i);
                // Only pending cognitive steps are closed. Failed ones keep their failure.
                if ("pending".equals(ps.getStatus()) && isCognitivePlanStep(ps)) {
                    ps.setStatus("completed");
                    // Any stale error on the step is cleared when it is closed.
                    ps.setError(null);
                    completedIndices.add(i);
                    completedDescriptions.add(ps.getDescription() != null ? ps.getDescription() : ps.getId());
                }
            }
            if (!completedIndices.isEmpty()) {
                // After closing steps, the current index is recomputed to the first step still not
                // terminal.
                context.getPlan().setCurrentStepIndex(findNextPlanIndex(steps, context.getPlan().getCurrentStepIndex()));
            }
        }

        // The log and event run after the lock is released. They fire only when at least one step
        // was closed.
        if (!completedIndices.isEmpty()) {
            log.info("[PlanStepSync] Auto-completed {} cognitive plan step(s) after saveReport via {}: {}",
                    completedIndices.size(), trigger, completedDescriptions);
            emitEvent("plan_steps_auto_completed_after_report", Map.of(
                    "trigger", trigger,
                    "completedPlanStepIndices", completedIndices,
                    "completedPlanStepDescriptions", completedDescriptions));
        }
        return completedIndices;
    }

    /**
     * 当计划中所有具体（非认知）步骤均已处于终态后，自动将剩余的 pending 认知步骤标记为 completed。
     *
     * 典型场景：
     *   步骤A（SQL生成）→ 步骤B（SQL执行）→ 步骤C（认知，如"综合分析结果"）
     * 步骤A/B 完成后，步骤C 自动完成。
     *
     * 触发时机：任意一个具体步骤（如 generateSQL / executeQuery / generateChart）完成后。
     * @return 本次自动完成的认知步骤索引列表
     */
    public List<Integer> autoCompletePendingCognitiveStepsWhenConcreteStepsFinished(AgentContext context,
                                                                                      String trigger) {
        // Returns the indexes it completed, and an empty list when nothing was done.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return List.of();
        }
        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();

        // 检查是否存在任何尚未终态的具体步骤（含 running、pending、failed）。
        // 只要还有一个具体步骤尚未终态，就不自动完成认知步骤。
        // 注意：failed 状态不能视为"完成"——它意味着该步骤需要重试/处理。
        boolean hasConcretePlanStep = false;
        boolean hasPendingConcretePlanStep = false;
        // Concrete here means any step that is neither finish nor cognitive, including registered
        // skills and unknown tools.
        for (ExecutionPlan.PlanStep step : steps) {
            String tool = normalizePlanTool(step.getTool());
            if ("finish".equals(tool) || isCognitivePlanStep(step)) {
                continue;
            }
            hasConcretePlanStep = true;
            String status = step.getStatus();
            // Any concrete step still pending, running or failed stops the scan, and no cognitive
            // step is closed.
            if (!isTerminalNonBlockingStatus(status)) {
                hasPendingConcretePlanStep = true;
                break;
            }
        }

        // A plan with only cognitive and finish steps is left alone. Example: [generateSQL
        // completed, executeQuery completed, cognitive pending, finish pending] closes only index
        // 2.
        if (!hasConcretePlanStep || hasPendingConcretePlanStep) {
            return List.of();
        }

        // 所有具体步骤已完成，将剩余 pending 认知步骤标记为 completed
        List<Integer> completedIndices = new ArrayList<>();
        List<String> completedDescriptions = new ArrayList<>();
        // The status checks above run without the lock. Only the closing of steps is guarded, and
        // it re-enters safely when called from syncPlanStepComplete.
        synchronized (planStepLock) {
            for (int i = 0; i < steps.size(); i++) {
                ExecutionPlan.PlanStep step = steps.get(i);
                // Only pending cognitive steps are closed, the same rule as after a report.
                if ("pending".equals(step.getStatus()) && isCognitivePlanStep(step)) {
                    step.setStatus("completed");
                    step.setError(null);
                    completedIndices.add(i);
                    completedDescriptions.add(step.getDescription() != null ? step.getDescription() : step.getId());
                }
            }
            if (!completedIndices.isEmpty()) {
                // The current index is recomputed from the start of the plan once any step is
                // closed.
                context.getPlan().setCurrentStepIndex(findNextPlanIndex(steps, context.getPlan().getCurrentStepIndex()));
            }
        }

        if (!completedIndices.isEmpty()) {
            log.info("[PlanStepSync] Auto-completed {} cognitive plan step(s) after concrete steps finished via {}: {}",
                    completedIndices.size(), trigger, completedDescriptions);
            emitEvent("plan_steps_auto_completed_after_concrete", Map.of(
                    "trigger", trigger,
                    "completedPlanStepIndices", completedIndices,
                    "completedPlanStepDescriptions", completedDescriptions));
        }
        // An empty list means no cognitive step was closed by this call.
        return completedIndices;
    }

    /**
     * Example: "write_report" normalizes to saveReport, so any completed step whose tool is
     * saveReport or generateReport counts.
     */
    public boolean hasCompletedPlanStepForTool(String tool, AgentContext context) {
        if (tool == null || context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return false;
        }
        String normalizedTool = normalizePlanTool(tool);
        if (normalizedTool == null) {
            return false;
        }
        Set<String> equivalentTools = TOOL_EQUIVALENTS.getOrDefault(normalizedTool, Set.of(normalizedTool));
        return context.getPlan().getSteps().stream().anyMatch(step -> {
            String stepTool = normalizePlanTool(step.getTool());
            return stepTool != null && equivalentTools.contains(stepTool) && "completed".equals(step.getStatus());
        });
    }

    /**
     * Aliases count too, such as write_report or report_generator, since the name is normalized
     * first.
     */
    private boolean isReportTool(String tool) {
        String normalized = normalizePlanTool(tool);
        return "saveReport".equals(normalized) || "generateReport".equals(normalized);
    }

    /**
     * Checks run in order: missing name or finish, cognitive name, concrete set, registered skill.
     * Anything else is not concrete.
     */
    private boolean isConcreteActionTool(String tool) {
        String normalized = normalizePlanTool(tool);
        if (normalized == null || "finish".equals(normalized)) {
            return false;
        }
        if (isCognitiveToolName(normalized)) {
            return false;
        }
        if (CONCRETE_EXECUTION_PLAN_TOOLS.contains(normalized)) {
            return true;
        }
        return skillRegistry != null && skillRegistry.hasSkill(normalized);
    }

    /**
     * 判断计划步骤是否属于认知类（分析/总结/推理等）。
     *
     * 检测顺序：
     * 1. 工具名为空时，仅靠描述语义判断
     * 2. 工具名是否为认知类（analyzeData/summarize/reason等）→ 认知步骤
     * 3. 工具名是否为具体执行类或已注册技能 → 非认知步骤
     * 4. 描述语义兜底 → 关键词判断
     */
    public boolean isCognitivePlanStep(ExecutionPlan.PlanStep step) {
        if (step == null) {
            return false;
        }

        // The step's tool is normalized first, so aliases are classified as their canonical tool.
        String tool = normalizePlanTool(step.getTool());

        // finish 工具显式排除
        if ("finish".equals(tool)) {
            return false;
        }

        // 工具名为空时，仅靠描述语义判断
        if (tool == null || tool.isBlank()) {
            return descriptionLooksCognitive(step.getDescription());
        }

        // 工具名是认知类（analyzeData/summarize/reason等）→ 认知步骤
        if (isCognitiveToolName(tool)) {
            return true;
        }

        // 工具名是具体执行类 → 非认知步骤
        if (CONCRETE_EXECUTION_PLAN_TOOLS.contains(tool)) {
            return false;
        }

        // 已注册的技能工具 → 非认知步骤
        if (skillRegistry != null && skillRegistry.hasSkill(tool)) {
            return false;
        }

        // 兜底用描述语义判断（仅对工具名不在任何已知列表的情况）
        return descriptionLooksCognitive(step.getDescription());
    }

    // 认知工具名片段
    private static final Set<String> ABSTRACT_COGNITIVE_TOOL_FRAGMENTS = Set.of(
            "analy", "summary", "summar", "synthes", "reason", "reflect", "finding", "insight",
            "conclusion", "review"
    );

    /**
     * Static so other classes can classify names. Concrete and report tools are ruled out before
     * the keyword test.
     */
    public static boolean isCognitiveToolName(String tool) {
        String normalized = normalizePlanTool(tool);
        if (normalized == null || normalized.isBlank()) {
            return false;
        }
        // 具体执行工具不算认知
        if (CONCRETE_EXECUTION_PLAN_TOOLS.contains(normalized)
                || "saveReport".equals(normalized)
                || "generateReport".equals(normalized)
                || "finish".equals(normalized)) {
            return false;
        }
        // Matching is by substring after lowercasing and dropping underscores. Example:
        // "analyze_data" becomes "analyzedata", which contains "analy". Any name containing
        // "review", such as reviewSql, also counts as cognitive.
        String lower = normalized.toLowerCase(Locale.ROOT).replace("_", "");
        // 检查是否包含认知关键词片段
        for (String fragment : ABSTRACT_COGNITIVE_TOOL_FRAGMENTS) {
            if (lower.contains(fragment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for null or blank input. Known aliases map to canonical names, and anything
     * else comes back trimmed with its case kept. Examples: " SQLExecutor " gives generateSQL,
     * "GetTableSchema" gives getTableSchema through its lowercase key, and "fooBar" stays fooBar.
     */
    public static String normalizePlanTool(String tool) {
        if (tool == null) {
            return null;
        }
        String trimmed = tool.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        String canonical = TOOL_ALIAS_CANONICAL.get(trimmed);
        if (canonical != null) {
            return canonical;
        }
        String lowerKey = trimmed.toLowerCase(Locale.ROOT);
        canonical = TOOL_ALIAS_CANONICAL.get(lowerKey);
        if (canonical != null) {
            return canonical;
        }
        return trimmed;
    }

    /**
     * A description is cognitive when it has an analysis keyword and no sign of concrete
     * execution. Example: "执行查询并分析结果" contains 分析 but starts with 执行, so it is not cognitive.
     */
    private boolean descriptionLooksCognitive(String description) {
        if (description == null || description.isBlank()) {
            return false;
        }
        // Lowercasing only affects the English keywords; the Chinese ones match unchanged.
        String lower = description.toLowerCase(Locale.ROOT);

        boolean hasStrongCognitiveKeyword = containsAny(lower,
                "分析", "原因", "归因", "根因", "洞察", "总结", "结论", "综合", "推断", "判断",
                "评估", "诊断", "建议", "识别", "推荐", "比较", "对比", "analy", "reason",
                "insight", "summary", "summar", "synthes", "conclusion", "finding", "reflect",
                "recommend", "compare", "identify");

        if (!hasStrongCognitiveKeyword) {
            return false;
        }

        return !isExecutionDominant(lower);
    }

    /**
     * Thin wrapper so the description rule reads as execution outweighing analysis.
     */
    private boolean isExecutionDominant(String lower) {
        return hasConcreteExecutionSignal(lower);
    }

    /**
     * Public and static for other callers. It checks prefixes and then contained phrases on the
     * lowercased text. English phrases need a space: "run query for totals" matches, but
     * "generatesql" does not match "generate sql".
     */
    public static boolean hasConcreteExecutionSignal(String description) {
        if (description == null || description.isBlank()) {
            return false;
        }
        String lower = description.toLowerCase(Locale.ROOT);
        return lower.startsWith("执行")
                || lower.startsWith("查询表")
                || lower.startsWith("获取表")
                || lower.startsWith("获取相关表")
                || lower.startsWith("查看表")
                || lower.startsWith("拉取表")
                || lower.startsWith("编写 sql")
                || lower.startsWith("生成 sql")
                || lower.startsWith("构建 sql")
                || lower.startsWith("撰写 sql")
                || lower.startsWith("execute")
                || lower.startsWith("run query")
                || containsAnyFragment(lower,
                "执行 sql", "执行查询", "执行查询语句",
                "获取表结构", "获取相关表结构", "查看表结构", "拉取表结构",
                "编写 sql", "生成 sql", "构建 sql", "撰写 sql", "写 sql",
                "generate sql", "write sql",
                "生成图表", "生成图表配置",
                "保存报告", "保存报告到文件",
                "write report", "save report");
    }

    /**
     * Case-sensitive substring test, so callers pass text that is already lowercased.
     */
    private static boolean containsAnyFragment(String text, String... keywords) {
        for (String keyword : keywords) {
            if (text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first step, counting from 0, whose status is not completed, skipped or
     * skipped_not_applicable. That includes unknown statuses. When all steps are terminal it
     * returns fallbackIndex capped at the size, e.g. 4 terminal steps with fallback 5 give 4. An
     * empty list gives 0.
     */
    private int findNextPlanIndex(List<ExecutionPlan.PlanStep> steps, int fallbackIndex) {
        if (steps == null || steps.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < steps.size(); i++) {
            String status = steps.get(i).getStatus();
            if (!isTerminalNonBlockingStatus(status)) {
                return i;
            }
        }
        return Math.min(fallbackIndex, steps.size());
    }

    /**
     * 方案A：schema步骤完成后，检查分区表并跳过getTablePartitions步骤
     * 作用时机：getMultiTableSchema/getTableSchema 完成后立即触发
     */
    private void autoSkipPartitionStepIfNotNeeded(int fromIndex, List<ExecutionPlan.PlanStep> steps,
                                                   AgentContext context) {
        // 若 context 中已有分区表信息则不跳过
        Map<String, List<String>> knownPart = context.getKnownPartitionedTables();
        // Recorded partition information means partitions are needed, so nothing is skipped.
        if (knownPart != null && !knownPart.isEmpty()) {
            return; // context 中已有分区信息，说明需要查分区
        }
        // 若 knownTableSchemas 有数据，通过所有表结构判断是否有分区表
        Map<String, AgentContext.TableSchema> knownSchemas = context.getKnownTableSchemas();
        if (knownSchemas != null && !knownSchemas.isEmpty()) {
            // A single known table with partition columns keeps every partition step.
            boolean hasAnyPartitionedTable = knownSchemas.values().stream()
                    .anyMatch(schema -> schema != null
                            && schema.getPartitionColumns() != null
                            && !schema.getPartitionColumns().isEmpty());
            if (hasAnyPartitionedTable) {
                log.debug("[PlanStepSync] Found partitioned tables in known schemas, not skipping getTablePartitions steps");
                return;
            }
            // 所有已知表均非分区表，跳过后续 getTablePartitions 步骤
            boolean skippedAny = false;
            // Skips pending getTablePartitions steps from fromIndex on, passing over terminal
            // steps. It stops at the first other step still pending, running or failed. Example
            // from index 2: step 2 partitions is skipped, step 3 completed is passed, step 4
            // executeQuery pending stops the scan. A partitions step at 6 then stays pending.
            for (int i = fromIndex; i < steps.size(); i++) {
                ExecutionPlan.PlanStep ps = steps.get(i);
                String status = ps.getStatus();
                String tool = normalizePlanTool(ps.getTool());
                if ("pending".equals(status) && "getTablePartitions".equals(tool)) {
                    // Uses plain "skipped" rather than skipped_not_applicable; both count as
                    // terminal.
                    ps.setStatus("skipped");
                    skippedAny = true;
                    log.info("[PlanStepSync] Auto-skipped getTablePartitions step {}: all known tables are non-partitioned", i);
                    // One event is sent per skipped step, carrying its index, tool and reason.
                    Map<String, Object> skipEvent = new HashMap<>();
                    skipEvent.put("planStepIndex", i);
                    skipEvent.put("reason", "all known tables are non-partitioned");
                    skipEvent.put("tool", "getTablePartitions");
                    emitEvent("plan_step_auto_skipped", skipEvent);
                } else if ("pending".equals(status) || !isTerminalNonBlockingStatus(status)) {
                    // 遇到其它未终态的步骤，停止跳过
                    break;
                }
            }
            // The plan index and cursor move only when something was skipped.
            if (skippedAny && context.getPlan() != null) {
                context.getPlan().setCurrentStepIndex(findNextPlanIndex(steps, fromIndex));
                planStepIndex = Math.max(planStepIndex, context.getPlan().getCurrentStepIndex());
            }
            // Known schemas were examined, so the no-information log below is not reached.
            return;
        }
        // 无任何 schema 信息，默认不跳过
        log.debug("[PlanStepSync] No table schema info available, not skipping getTablePartitions steps");
    }

    /**
     * Same test as containsAnyFragment, kept as an instance helper for the description checks.
     */
    private boolean containsAny(String text, String... keywords) {
        for (String keyword : keywords) {
            if (text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the payload as {type, data}. Exceptions from the emitter are not caught here, unlike
     * in the static helpers.
     */
    private void emitEvent(String type, Map<String, Object> data) {
        if (eventEmitter != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("type", type);
            event.put("data", data);
            eventEmitter.accept(event);
        }
    }

    /**
     * Shared by the public skip methods and the schema auto-skip. Out-of-range indexes are
     * ignored.
     */
    private void markPlanStepSkippedNotApplicable(int index,
                                                  String tool,
                                                  AgentContext context,
                                                  String skipReason) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return;
        }

        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        if (index < 0 || index >= steps.size()) {
            return;
        }

        ExecutionPlan.PlanStep step = steps.get(index);
        step.setStatus(STATUS_SKIPPED_NOT_APPLICABLE);
        step.setSkipReason(skipReason);
        // Clears any earlier failure, so a failed step that turns out not to apply leaves no error
        // behind.
        step.setError(null);

        // A skipped step is recorded as the last completed one, just as a finished step is.
        context.put("lastCompletedPlanStepIndex", index);
        context.getPlan().setCurrentStepIndex(findNextPlanIndex(steps, index + 1));
        // Only ever raises the cursor, in step with the plan's new current index.
        planStepIndex = Math.max(planStepIndex, context.getPlan().getCurrentStepIndex());

        Map<String, Object> event = new LinkedHashMap<>();
        event.put("planStepIndex", index);
        event.put("tool", tool);
        // When no reason is given, the event carries not_applicable.
        event.put("reason", skipReason != null ? skipReason : "not_applicable");
        event.put("status", STATUS_SKIPPED_NOT_APPLICABLE);
        emitEvent("plan_step_skipped_not_applicable", event);
    }

    /**
     * Only these three statuses count as done for ordering. pending, running and failed do not.
     */
    private boolean isTerminalNonBlockingStatus(String status) {
        return "completed".equals(status)
                || "skipped".equals(status)
            || STATUS_SKIPPED_NOT_APPLICABLE.equals(status);
    }

    /**
     * 计划完成时调用
     */
    public void markPlanCompleted(AgentContext context) {
        // Even without a plan, the context is flagged as taskCompleted.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            if (context != null) {
                context.put("taskCompleted", true);
            }
            return;
        }

        synchronized (planStepLock) {
            List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
            // 将所有 pending 的 finish 步骤标记为 completed，其他 pending 步骤保持原状
            for (ExecutionPlan.PlanStep step : planSteps) {
                // Only pending finish steps are completed; other pending steps keep their status.
                if ("finish".equals(normalizePlanTool(step.getTool())) && "pending".equals(step.getStatus())) {
                    step.setStatus("completed");
                }
            }
            // Both indexes move past the last step, so no further step is current.
            context.getPlan().setCurrentStepIndex(planSteps.size());
            context.getPlan().setStatus("completed");
            planStepIndex = planSteps.size();
        }
        // The flag is set after the lock is released, on both the plan and no-plan paths.
        context.put("taskCompleted", true);
    }

    /**
     * 设置事件发射器
     */
    public void setEventEmitter(Consumer<Map<String, Object>> eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    /**
     * 获取当前计划步骤索引
     */
    public int getPlanStepIndex() {
        return planStepIndex;
    }

    /**
     * 设置计划步骤索引
     */
    public void setPlanStepIndex(int planStepIndex) {
        // Writes the cursor without the lock and without range checks. A value past the end
        // empties syncPlanStepStart's first pass, so only its fallback pass can match.
        this.planStepIndex = planStepIndex;
    }

    /**
     * 方案A自动跳过：扫描所有已知 schema 信息，
     * 若已知表均为非分区表，则自动跳过 getTablePartitions 步骤。
     */
    public void autoSkipPendingPartitionStepsIfNotNeeded(AgentContext context) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return;
        }
        // Scans from step 0, so pending partition steps anywhere in the plan can be skipped, not
        // only those after a schema step.
        autoSkipPartitionStepIfNotNeeded(0, context.getPlan().getSteps(), context);
    }

    /**
     * 若 schema 步骤所需的表都已在 context 中已知，则将该步骤标记为不适用/跳过。
     */
    private void autoSkipSchemaStepIfAlreadyKnown(List<ExecutionPlan.PlanStep> planSteps, AgentContext context) {
        if (context == null || planSteps == null) {
            return;
        }

        Map<String, AgentContext.TableSchema> knownSchemas = context.getKnownTableSchemas();
        // With no known schemas, no schema step can be proven redundant.
        if (knownSchemas == null || knownSchemas.isEmpty()) {
            return;
        }

        // Every pending or failed schema step is checked, wherever it sits in the plan.
        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep step = planSteps.get(i);
            if (!isAwaitingExecutionStep(step)) {
                continue;
            }

            String tool = normalizePlanTool(step.getTool());
            // 仅处理 getMultiTableSchema/getTableSchema 步骤
            if (!("getMultiTableSchema".equals(tool) || "getTableSchema".equals(tool))) {
                continue;
            }

            // 尝试从步骤args中提取表名列表
            List<String> requiredTables = extractTablesFromStepArgs(step);
            // A step that names no tables in its args is never auto-skipped.
            if (requiredTables == null || requiredTables.isEmpty()) {
                // 无法从args中提取表名，不自动跳过
                continue;
            }

            // 检查所有required表是否已在context中
            boolean allKnown = requiredTables.stream().allMatch(table -> knownSchemas.containsKey(table.toLowerCase()));

            // Table names are lowercased before lookup, so known-schema keys are expected in
            // lowercase. Example: tables [Orders, users] with known keys {orders, users} skip the
            // step.
            if (allKnown) {
                // The log lists every table the step asked for, which the context already holds.
                log.info("[PlanStepSync] Auto-skipping schema step [{}] '{}': all {} tables already known in context (tables={})",
                        i, step.getDescription(), requiredTables.size(), requiredTables);
                
                // 标记为被跳过（等价完成）
                markPlanStepSkippedNotApplicable(i, tool, context, "schema_already_known_in_context: " + String.join(", ", requiredTables));
            }
        }
    }

    /**
     * 从步骤的args中提取表名列表。
     * 支持 args.tables 为列表。
     */
    private List<String> extractTablesFromStepArgs(ExecutionPlan.PlanStep step) {
        // Returns null when the step has no args or no usable table list.
        if (step == null || step.getArgs() == null) {
            return null;
        }
        Object tablesObj = step.getArgs().get("tables");
        // Only a List under "tables" is read; a single string value gives null.
        if (tablesObj instanceof List<?> list) {
            // 将数组元素转为字符串列表
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                // Non-string and blank entries are dropped.
                if (item instanceof String s && !s.isBlank()) {
                    result.add(s);
                }
            }
            // A list with no usable names is reported as null, just like a missing list.
            return result.isEmpty() ? null : result;
        }
        return null;
    }

    // ── 步骤级编辑的静态辅助方法 ─────────────────────────────────

    /**
     * 将指定（或当前 cursor 处）的计划步骤标记为不适用/跳过。
     *
     * <p>本方法只做字段修改（status / skipReason / error），并推进 cursor；
     * 不调用 {@code syncPlanStepComplete}。</p>
     *
     * @param context   当前会话上下文
     * @param stepIndex 显式指定的步骤下标；为 null 时取当前 cursor
     * @param reason    跳过原因（写入 skipReason）
     * @param eventEmitter 事件推送器（用于发射 plan_step_skipped_by_tool 事件）
     * @return  响应 Map（success / error / skippedIndex / reason / nextStepIndex / message）
     */
    public static Map<String, Object> skipPlanStepByIndex(AgentContext context, Integer stepIndex,
                                                    String reason,
                                                    Consumer<Map<String, Object>> eventEmitter) {
        // Static, so it changes the plan and context but never an instance's planStepIndex.
        // Failures are reported in the returned map rather than thrown.
        Map<String, Object> resp = new LinkedHashMap<>();
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            resp.put("success", false);
            resp.put("error", "当前会话没有可用的执行计划");
            return resp;
        }
        ExecutionPlan plan = context.getPlan();
        List<ExecutionPlan.PlanStep> steps = plan.getSteps();
        if (steps.isEmpty()) {
            resp.put("success", false);
            resp.put("error", "执行计划为空，无步骤可跳过");
            return resp;
        }

        // With no explicit index, the plan's current step is the target.
        int target = stepIndex != null ? stepIndex : plan.getCurrentStepIndex();
        if (target < 0 || target >= steps.size()) {
            resp.put("success", false);
            resp.put("error", String.format("stepIndex 越界: %d (合法范围 0..%d)", target, steps.size() - 1));
            return resp;
        }

        ExecutionPlan.PlanStep step = steps.get(target);
        String currentStatus = step.getStatus();
        // Completed, failed and skipped_not_applicable steps are refused. Pending, running and
        // plain skipped steps can be skipped.
        if ("completed".equals(currentStatus)
                || "failed".equals(currentStatus)
                || STATUS_SKIPPED_NOT_APPLICABLE.equals(currentStatus)) {
            resp.put("success", false);
            resp.put("error", String.format("步骤 %d 已处于终态 %s，无法跳过", target, currentStatus));
            return resp;
        }

        // A null or blank reason becomes skipped_by_tool.
        String effectiveReason = (reason == null || reason.isBlank())
                ? "skipped_by_tool"
                : reason;

        // ── 字段修改 ──
        step.setStatus(STATUS_SKIPPED_NOT_APPLICABLE);
        step.setSkipReason(effectiveReason);
        step.setError(null);

        // The skipped step is recorded as the last completed one.
        context.put("lastCompletedPlanStepIndex", target);
        // 推进 cursor 到下一个 pending / running
        int nextIndex = target + 1;
        // Advances to the next pending or running step only, passing over failed and skipped ones,
        // so it can end at steps.size(). Example: target 1, step 2 failed, step 3 pending gives 3.
        while (nextIndex < steps.size()) {
            String st = steps.get(nextIndex).getStatus();
            if ("pending".equals(st) || "running".equals(st)) break;
            nextIndex++;
        }
        plan.setCurrentStepIndex(nextIndex);

        // ── 仅发 plan_step_skipped_by_tool 事件 ──
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("planStepIndex", target);
        event.put("tool", step.getTool());
        event.put("reason", effectiveReason);
        event.put("status", STATUS_SKIPPED_NOT_APPLICABLE);
        event.put("source", "skipPlanStep");
        // The event is a flat map with its type inside, not the {type, data} wrapper emitEvent
        // builds. Emitter exceptions are swallowed so the skip still succeeds.
        if (eventEmitter != null) {
            Map<String, Object> withType = new LinkedHashMap<>(event);
            withType.put("type", "plan_step_skipped_by_tool");
            try { eventEmitter.accept(withType); } catch (Exception ignored) {}
        }

        log.info("[PlanNotebook] skipPlanStep index={} reason={}", target, effectiveReason);
        // Reports success with the skipped index, the reason used and the new current index.
        resp.put("success", true);
        resp.put("skippedIndex", target);
        resp.put("reason", effectiveReason);
        resp.put("nextStepIndex", nextIndex);
        resp.put("message", String.format("已跳过计划步骤 [%d]，原因：%s", target, effectiveReason));
        return resp;
    }

    /**
     * 当前 pending 步骤修订：允许就地替换当前步骤的 description / tool / args，而不必删除重建。
     *
     * <p>本方法只做 Step 字段修订（description / tool / args），不改动步骤状态。</p>
     *
     * <p>变更作用于从当前 cursor 起第一个 pending / running 步骤；为 null 的字段保持原值。</p>
     *
     * @param context        当前会话上下文
     * @param newDescription 新描述（null 表示不改）
     * @param newTool        新工具名（null 表示不改）
     * @param newArgs        新参数（null 表示不改）
     * @param eventEmitter   事件推送器
     * @return               响应 Map(success / before / after / message)
     */
    public static Map<String, Object> reviseCurrentPlanStep(AgentContext context,
                                                            String newDescription,
                                                            String newTool,
                                                            Map<String, Object> newArgs,
                                                            Consumer<Map<String, Object>> eventEmitter) {
        // Static and status-neutral: it edits the first pending or running step at or after the
        // current index.
        Map<String, Object> resp = new LinkedHashMap<>();
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            resp.put("success", false);
            resp.put("error", "当前会话没有可用的执行计划");
            return resp;
        }
        ExecutionPlan plan = context.getPlan();
        List<ExecutionPlan.PlanStep> steps = plan.getSteps();
        if (steps.isEmpty()) {
            resp.put("success", false);
            resp.put("error", "执行计划为空，无步骤可修订");
            return resp;
        }

        int target = plan.getCurrentStepIndex();
        // 找到第一个仍处于 pending / running 的步骤
        while (target < steps.size()) {
            // Failed and skipped steps are passed over, so they are never revised.
            String st = steps.get(target).getStatus();
            if ("pending".equals(st) || "running".equals(st)) break;
            target++;
        }
        // Reached when no step at or after the current index is pending or running.
        if (target >= steps.size()) {
            resp.put("success", false);
            resp.put("error", "计划已无可修订的待执行步骤");
            return resp;
        }

        ExecutionPlan.PlanStep step = steps.get(target);

        // Blank strings count as no change, while an empty args map counts as one.
        boolean anyChange = (newDescription != null && !newDescription.isBlank())
                || (newTool != null && !newTool.isBlank())
                || newArgs != null;
        if (!anyChange) {
            resp.put("success", false);
            resp.put("error", "至少提供 description / tool / args 之一");
            return resp;
        }

        // The before snapshot holds the step's original args map. It matches the after snapshot
        // when args are not replaced.
        Map<String, Object> before = new LinkedHashMap<>();
        before.put("description", step.getDescription());
        before.put("tool", step.getTool());
        before.put("args", step.getArgs());

        // ── 仅字段修改 ──
        if (newDescription != null && !newDescription.isBlank()) {
            step.setDescription(newDescription);
        }
        if (newTool != null && !newTool.isBlank()) {
            // Aliases are stored under their canonical name, e.g. run_query becomes executeQuery.
            String canonical = normalizePlanTool(newTool);
            step.setTool(canonical != null ? canonical : newTool);
        }
        if (newArgs != null) {
            // Copied into a new map, so later changes to the caller's map do not reach the step.
            step.setArgs(new LinkedHashMap<>(newArgs));
        }

        Map<String, Object> after = new LinkedHashMap<>();
        after.put("description", step.getDescription());
        after.put("tool", step.getTool());
        after.put("args", step.getArgs());

        // As in skipPlanStepByIndex, the event is flat with its type inside, and emitter
        // exceptions are swallowed.
        if (eventEmitter != null) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("type", "plan_step_revised");
            event.put("planStepIndex", target);
            event.put("before", before);
            event.put("after", after);
            try { eventEmitter.accept(event); } catch (Exception ignored) {}
        }
        log.info("[PlanNotebook] reviseCurrentPlanStep index={} after={}", target, after);
        // The response returns the revised index with before and after snapshots of description,
        // tool and args.
        resp.put("success", true);
        resp.put("revisedIndex", target);
        resp.put("before", before);
        resp.put("after", after);
        resp.put("message", String.format("已修订计划步骤 [%d]", target));
        return resp;
    }
}
