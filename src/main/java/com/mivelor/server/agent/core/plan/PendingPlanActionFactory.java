/*
 * Turns pending steps of an agent's execution plan into tool actions without calling a model: a
 * single fallback action, a parallel batch grown from an existing head action, or a batch built
 * directly from the leading steps of one parallel group. Each path skips steps that are completed,
 * skipped, skipped_not_applicable or running, normalizes the tool name through
 * PlanStepSynchronizer, checks it against the skill registry, and rewrites stored args into a
 * canonical per-tool shape. Steps whose required args are missing after that rewrite are rejected.
 * A separate finish-time pass marks pending steps as not applicable when query evidence exists and
 * keyword rules say the step does not match the goal.
 */
package com.mivelor.server.agent.core.plan;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PendingPlanActionFactory —— 待执行计划步骤 → 推断行动；
 * 兼容上游 fallback / 并发批次生成；
 * 不接触 LLM，不读取 plan JSON。
 */
public class PendingPlanActionFactory {

    private static final Logger log = LoggerFactory.getLogger(PendingPlanActionFactory.class);

    /**
     * Queried for the set of available skill names every time a step is considered, so registry
     * changes take effect on the next call.
     */
    private final SkillRegistry skillRegistry;
    /**
     * Used only by asTrimmedString, to render map or list arg values as JSON text.
     */
    private final ObjectMapper objectMapper;

    public PendingPlanActionFactory(SkillRegistry skillRegistry, ObjectMapper objectMapper) {
        this.skillRegistry = skillRegistry;
        this.objectMapper = objectMapper;
    }

    // ---- 从待执行计划步骤推断单个行动（fallback）----

    public ReActResult.Action tryCreateActionFromPendingPlanStep(AgentContext context) {
        // A null return means no action could be inferred; callers get no partial result.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }

        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep planStep = planSteps.get(i);
            String status = planStep.getStatus();

            // 跳过已终结或运行中的步骤 -> 找下一个
            if (isTerminalNonBlockingPlanStatus(status) || "running".equals(status)) continue;

            // Steps without a tool are passed over, so the loop looks further down the plan for
            // one that has a tool.
            String tool = planStep.getTool();
            if (tool == null || tool.isBlank()) continue;

            // Normalization must precede the registry lookup, because registry names are compared
            // with the normalized form.
            tool = PlanStepSynchronizer.normalizePlanTool(tool);

            // 校验技能是否注册（防止 Plan 出现白日梦工具）
            if (!skillRegistry.getAvailableSkills().contains(tool)) {
                // Unlike an empty tool, an unregistered tool on the first pending step ends the
                // whole search; later steps are not tried.
                log.warn("[PendingPlanAction] Plan-driven fallback: tool {} not available in skill registry", tool);
                return null;
            }

            ReActResult.Action action = new ReActResult.Action();
            action.setTool(tool);
            action.setPlanStepIndex(i);
            // The step index is part of the id, so ids stay distinct even when several are built
            // in the same millisecond.
            action.setToolCallId("tc-plan-" + System.currentTimeMillis() + "-" + i);

            // 携带 plan 步骤里存储的参数
            Map<String, Object> planArgs = planStep.getArgs() != null && !planStep.getArgs().isEmpty()
                    ? new LinkedHashMap<>(planStep.getArgs()) : null;
            // The result can be null even when the step has args; for example, executeQuery with
            // only a blank "sql" yields null.
            Map<String, Object> effectiveArgs = normalizePlanArgsForTool(tool, planArgs);
            // A missing required argument also aborts the fallback rather than moving on to the
            // next step.
            if (requiresMeaningfulArgs(tool) && !hasMeaningfulActionArgs(tool, effectiveArgs)) {
                log.warn("[PendingPlanAction] Plan-driven fallback: skip tool {} at step {} because no usable plan args are available",
                        tool, i);
                return null;
            }
            // Empty arg maps are never attached, so the action's args stay unset.
            if (effectiveArgs != null && !effectiveArgs.isEmpty()) {
                action.setArgs(effectiveArgs);
            }
            log.info("[PendingPlanAction] Plan-driven fallback: inferred action {} from plan step {} (status: {})",
                    tool, i, status);
            return action;
        }
        return null;
    }

    // ---- 并发组批次：首个 Action + 同 parallelGroup 中尚未执行的安全工具──

    /**
     * 若 head action 对应的 plan step 标记了 parallelGroup，
     * 则把同组的其它待执行步骤扩展为并行批次。
     *
     * 安全性约束：仅对白名单中的工具做扩展；
     * 批次最多 4 个。
     *
     * 即使 planStepIndex 缺失，也会按工具名回溯匹配 plan step，避免并发组被意外串行。
     */
    public List<ReActResult.Action> expandIntoParallelGroupBatch(ReActResult.Action head, AgentContext context) {
        if (head == null || context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            // With no usable plan, the head is returned alone; a null head gives an empty list.
            return head == null ? List.of() : List.of(head);
        }

        String headTool = head.getTool();
        // The head must itself be on the batch whitelist, or no peers are added.
        if (!isSafeForBatchExpansion(headTool)) {
            return List.of(head);
        }

        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        // A negative index means the head cannot be tied to any plan step, so there is no group to
        // expand from.
        int headIdx = resolveHeadPlanStepIndex(head, planSteps);
        if (headIdx < 0) {
            return List.of(head);
        }
        ExecutionPlan.PlanStep headStep = planSteps.get(headIdx);
        String headGroup = headStep.getParallelGroup();
        if (headGroup == null || headGroup.isBlank()) {
            return List.of(head);
        }

        // 若头部 action 没带 planStepIndex，回填一次，方便下游 sync 状态
        if (head.getPlanStepIndex() == null) {
            // Mutates the caller's head action in place.
            head.setPlanStepIndex(headIdx);
        }

        List<ReActResult.Action> batch = new ArrayList<>();
        batch.add(head);
        // The cap counts the head, so at most three peers are added.
        int maxBatch = 4;

        // The scan covers the whole plan in order, so peers may come before the head's index.
        for (int i = 0; i < planSteps.size() && batch.size() < maxBatch; i++) {
            if (i == headIdx) continue;
            ExecutionPlan.PlanStep step = planSteps.get(i);
            if (isTerminalNonBlockingPlanStatus(step.getStatus())
                    || "running".equals(step.getStatus())) continue;
            // Exact string match; steps with a null or blank group never match, because headGroup
            // is non-blank here.
            if (!headGroup.equals(step.getParallelGroup())) continue;
            String tool = step.getTool();
            if (tool == null || tool.isBlank()) continue;
            String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
            // Here an unregistered or non-whitelisted peer is skipped on its own, while the rest
            // of the group can still join.
            if (!skillRegistry.getAvailableSkills().contains(normalized)) continue;
            if (!isSafeForBatchExpansion(normalized)) continue;

            Map<String, Object> planArgs = step.getArgs() != null && !step.getArgs().isEmpty()
                    ? new LinkedHashMap<>(step.getArgs()) : null;
            Map<String, Object> effectiveArgs = normalizePlanArgsForTool(normalized, planArgs);
            if (requiresMeaningfulArgs(normalized) && !hasMeaningfulActionArgs(normalized, effectiveArgs)) {
                continue;
            }

            ReActResult.Action peer = new ReActResult.Action();
            peer.setTool(normalized);
            peer.setPlanStepIndex(i);
            // The "tc-plan-expand-" prefix distinguishes expanded peers from ids made by the
            // fallback path and by buildActionForStep.
            peer.setToolCallId("tc-plan-expand-" + System.currentTimeMillis() + "-" + i);
            if (effectiveArgs != null && !effectiveArgs.isEmpty()) {
                peer.setArgs(effectiveArgs);
            }
            batch.add(peer);
        }
        return batch;
    }

    private int resolveHeadPlanStepIndex(ReActResult.Action head, List<ExecutionPlan.PlanStep> planSteps) {
        Integer explicitIdx = head.getPlanStepIndex();
        // An in-range explicit index wins even if that step is already terminal or running.
        if (explicitIdx != null && explicitIdx >= 0 && explicitIdx < planSteps.size()) {
            return explicitIdx;
        }
        // Without a valid index, the head is matched to the first pending step with the same
        // normalized tool. Example: head executeQuery, steps [completed executeQuery, pending
        // getTableSchema, pending executeQuery] gives 2.
        String headTool = head.getTool();
        if (headTool == null) return -1;
        String normalizedHeadTool = PlanStepSynchronizer.normalizePlanTool(headTool);
        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep step = planSteps.get(i);
            if (isTerminalNonBlockingPlanStatus(step.getStatus())
                    || "running".equals(step.getStatus())) {
                continue;
            }
            String stepTool = step.getTool();
            if (stepTool == null || stepTool.isBlank()) continue;
            String normalizedStepTool = PlanStepSynchronizer.normalizePlanTool(stepTool);
            if (normalizedHeadTool.equals(normalizedStepTool)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Case-sensitive whitelist of ten tool names; saveReport, generateChart and finish are absent,
     * so they are never added by expansion and never act as an expanding head.
     */
    private boolean isSafeForBatchExpansion(String tool) {
        if (tool == null) return false;
        return switch (tool) {
            case "listProjects", "listTables",
                 "getTableSchema", "getMultiTableSchema", "getTablePartitions", "getTableStatistics",
                 "searchSqlKnowledge",
                 "generateSQL",
                 "executeQuery", "executeSqlSnippet" -> true;
            default -> false;
        };
    }

    /**
     * 基于当前上下文构造下一轮可并行执行的 action 批次。
     */
    public List<ReActResult.Action> tryCreatePlanBatch(AgentContext context) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return List.of();
        }

        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        List<ReActResult.Action> batch = new ArrayList<>();
        // Set by the first usable pending step; while it is null, no action has been added yet.
        String currentGroup = null;

        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep planStep = planSteps.get(i);
            String status = planStep.getStatus();
            if (isTerminalNonBlockingPlanStatus(status) || "running".equals(status)) {
                continue;
            }

            String tool = planStep.getTool();
            if (tool == null || tool.isBlank()) {
                continue;
            }
            tool = PlanStepSynchronizer.normalizePlanTool(tool);
            // An unregistered tool ends the batch and returns what has been collected so far,
            // which may be empty.
            if (!skillRegistry.getAvailableSkills().contains(tool)) {
                return batch;
            }

            Map<String, Object> planArgs = planStep.getArgs() != null && !planStep.getArgs().isEmpty()
                    ? new LinkedHashMap<>(planStep.getArgs()) : null;
            Map<String, Object> effectiveArgs = normalizePlanArgsForTool(tool, planArgs);
            // A step lacking required args likewise ends the batch rather than being skipped.
            if (requiresMeaningfulArgs(tool) && !hasMeaningfulActionArgs(tool, effectiveArgs)) {
                return batch;
            }

            String stepGroup = planStep.getParallelGroup();
            // Example: steps [A group g1, B completed, C group g1, D group g2] give [A, C]. B is
            // passed over without breaking the run, and D ends it. An ungrouped first usable step
            // is returned alone.
            if (currentGroup == null) {
                if (stepGroup == null || stepGroup.isBlank()) {
                    if (batch.isEmpty()) {
                        batch.add(buildActionForStep(tool, i, effectiveArgs));
                    }
                    return batch;
                }
                currentGroup = stepGroup;
            } else if (stepGroup == null || !stepGroup.equals(currentGroup)) {
                return batch;
            }

            // Same cap of four as expandIntoParallelGroupBatch.
            if (batch.size() >= 4) {
                return batch;
            }
            batch.add(buildActionForStep(tool, i, effectiveArgs));
        }

        return batch;
    }

    private ReActResult.Action buildActionForStep(String tool, int planStepIndex, Map<String, Object> args) {
        ReActResult.Action action = new ReActResult.Action();
        action.setTool(tool);
        action.setPlanStepIndex(planStepIndex);
        // Uses the same "tc-plan-" prefix and index suffix as the single fallback action.
        action.setToolCallId("tc-plan-" + System.currentTimeMillis() + "-" + planStepIndex);
        if (args != null && !args.isEmpty()) {
            action.setArgs(args);
        }
        return action;
    }

    /**
     * 当已经拿到了成功的查询证据（executeQuery/executeSqlSnippet 成功观察或上一轮查询结果可复用）时，
     * 若 finish 前仍残留明显与当前目标无关的 pending plan steps，自动统一跳过。
     *
     * 这是一条 deterministic 收尾护栏：
     * - 不依赖 LLM 再次决策；
     * - 只处理"已有有效查询证据，但 plan 还挂着明显 stale 的旧步骤"这一最小闭环。
     */
    public int autoSkipStalePendingPlanStepsBeforeFinish(AgentContext context,
                                                          PlanStepSynchronizer planStepSynchronizer,
                                                          List<ReActResult.ReActStep> steps) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return 0;
        }
        // Evidence comes either from a successful query observation in this run or from non-empty
        // previousQueryResults in the context.
        if (!hasSuccessfulQueryEvidence(context, steps)) {
            return 0;
        }

        // Staleness is judged only from keywords in the goal, so without a goal nothing can be
        // classified.
        String goal = context.getGoal();
        if (goal == null || goal.isBlank()) {
            return 0;
        }

        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        int skipped = 0;
        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep step = planSteps.get(i);
            // Null steps are tolerated in this loop.
            if (step == null || isTerminalNonBlockingPlanStatus(step.getStatus())
                    || "running".equals(step.getStatus())) {
                continue;
            }

            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            // A finish step is never auto-skipped, even if its text matches the stale rules.
            if ("finish".equals(tool) || !isObviouslyStalePendingStep(step, goal)) {
                continue;
            }

            // The synthetic action carries only the tool and step index, which is what the
            // synchronizer gets to locate the step; it is never executed.
            ReActResult.Action synthetic = new ReActResult.Action();
            synthetic.setTool(tool);
            synthetic.setPlanStepIndex(i);
            planStepSynchronizer.markPlanStepSkippedNotApplicable(
                    synthetic, context, "stale_plan_step_after_runtime_rebase");
            skipped++;
        }

        if (skipped > 0) {
            log.warn("[PendingPlanAction] Auto-skipped {} stale pending plan step(s) before finish for goal: {}", skipped, goal);
        }
        // Returns the number of steps marked, which is 0 when any precondition fails.
        return skipped;
    }

    // ---- 状态判定 ----

    public static boolean isTerminalNonBlockingPlanStatus(String status) {
        // "running" is deliberately not terminal; callers test it separately. A null or unknown
        // status counts as pending.
        return "completed".equals(status) || "skipped".equals(status) || "skipped_not_applicable".equals(status);
    }

    /**
     * A separate vocabulary: accepts "done" but not "skipped_not_applicable".
     */
    public static boolean isChecklistTerminalStatus(String status) {
        return "done".equals(status) || "completed".equals(status) || "skipped".equals(status);
    }

    /**
     * 返回第一个既未终结也未运行中的 plan step 下标，没有则返回 -1。
     */
    public int findPendingPlanStepIndex(List<ExecutionPlan.PlanStep> planSteps) {
        if (planSteps == null) {
            return -1;
        }
        for (int i = 0; i < planSteps.size(); i++) {
            String status = planSteps.get(i).getStatus();
            // Only the status is checked; unlike the action builders, a step without a tool still
            // counts as pending.
            if (!isTerminalNonBlockingPlanStatus(status) && !"running".equals(status)) {
                return i;
            }
        }
        return -1;
    }

    // ---- 工具判定（全部集中在此）----

    private boolean requiresMeaningfulArgs(String tool) {
        // Listed tools must pass hasMeaningfulActionArgs after normalization. For
        // searchSqlKnowledge, generateSQL and generateChart, normalizePlanArgsForTool keeps the
        // full map.
        return switch (tool) {
            case "executeQuery", "executeSqlSnippet", "generateSQL", "searchSqlKnowledge",
                 "getTableSchema", "getMultiTableSchema",
                 "saveReport", "generateChart", "finish" -> true;
            default -> false;
        };
    }

    /**
     * Receives already normalized args, so for executeQuery only "sql" can be present, and for
     * saveReport the title may already be derived from the content.
     */
    private boolean hasMeaningfulActionArgs(String tool, Map<String, Object> args) {
        if (args == null || args.isEmpty()) {
            return false;
        }

        return switch (tool) {
            case "executeQuery", "executeSqlSnippet" ->
                    asTrimmedString(args.get("sql")) != null || asTrimmedString(args.get("query")) != null;
            case "getTableSchema" ->
                    asTrimmedString(args.get("table")) != null || asTrimmedString(args.get("tableName")) != null;
            case "getMultiTableSchema" ->
                    !SkillArgUtils.asStringList(args.get("tables")).isEmpty();
            case "generateSQL" ->
                    asTrimmedString(args.get("description")) != null || !SkillArgUtils.asStringList(args.get("tables")).isEmpty();
            case "saveReport" ->
                    asTrimmedString(args.get("title")) != null && asTrimmedString(args.get("content")) != null;
            case "generateChart" ->
                    asTrimmedString(args.get("chartType")) != null || args.get("data") != null;
            // searchSqlKnowledge and finish land here, so for them any non-empty normalized map
            // passes.
            default -> true;
        };
    }

    /**
     * Copies instead of altering the input. For the named tools, every key except the canonical
     * one is dropped. Example: executeQuery {"query":" select 1 ","limit":10} becomes
     * {"sql":"select 1"}.
     */
    private Map<String, Object> normalizePlanArgsForTool(String tool, Map<String, Object> args) {
        if (tool == null) {
            return null;
        }

        Map<String, Object> normalized = args != null ? new LinkedHashMap<>(args) : new LinkedHashMap<>();
        switch (tool) {
            case "executeQuery", "executeSqlSnippet" -> {
                String sql = asTrimmedString(normalized.get("sql"));
                if (sql == null) {
                    sql = asTrimmedString(normalized.get("query"));
                }
                // Map.of is wrapped in a LinkedHashMap so the returned map can be changed
                // downstream.
                return sql == null || sql.isBlank() ? null : new LinkedHashMap<>(Map.of("sql", sql));
            }
            case "getTableSchema" -> {
                String table = asTrimmedString(normalized.get("table"));
                if (table == null) {
                    table = asTrimmedString(normalized.get("tableName"));
                }
                return table == null || table.isBlank() ? null : new LinkedHashMap<>(Map.of("table", table));
            }
            case "getMultiTableSchema" -> {
                List<String> tables = SkillArgUtils.asStringList(normalized.get("tables"));
                return tables.isEmpty() ? null : new LinkedHashMap<>(Map.of("tables", tables));
            }
            case "saveReport" -> {
                String title = asTrimmedString(normalized.get("title"));
                String content = asTrimmedString(normalized.get("content"));
                // A missing title is derived from the content, but missing content still rejects
                // the step below.
                title = normalizeReportTitle(title, content);
                if (title == null || title.isBlank() || content == null || content.isBlank()) {
                    return null;
                }
                return new LinkedHashMap<>(Map.of(
                        "title", title,
                        "content", content
                ));
            }
            case "finish" -> {
                String summary = asTrimmedString(normalized.get("summary"));
                return summary == null || summary.isBlank() ? null : new LinkedHashMap<>(Map.of("summary", summary));
            }
            // Other tools keep every stored key, and an empty map becomes null.
            default -> {
                return normalized.isEmpty() ? null : normalized;
            }
        }
    }

    /**
     * Only one leading '#' is removed. "# Summary\nbody" gives "Summary", while "## Summary\nbody"
     * gives "# Summary".
     */
    private String normalizeReportTitle(String title, String content) {
        if (title != null && !title.isBlank()) {
            return title;
        }
        if (content == null || content.isBlank()) {
            return "报告";
        }
        String trimmed = content.trim();
        if (trimmed.startsWith("#")) {
            int newline = trimmed.indexOf('\n');
            // A heading on the first line only. When there is no newline, the whole trimmed
            // content after '#' is used.
            if (newline > 0) {
                String heading = trimmed.substring(1, newline).trim();
                if (!heading.isBlank()) {
                    return heading;
                }
            }
            // Also reached when the first line after '#' is blank. Content of just "#" falls
            // through to the default title.
            String heading = trimmed.substring(1).trim();
            if (!heading.isBlank()) {
                return heading;
            }
        }
        return "报告";
    }

    /**
     * Tool names in past steps are compared raw, without normalizePlanTool.
     */
    private boolean hasSuccessfulQueryEvidence(AgentContext context, List<ReActResult.ReActStep> steps) {
        if (steps != null) {
            for (ReActResult.ReActStep step : steps) {
                if (step == null || step.getAction() == null || step.getObservation() == null) {
                    continue;
                }
                String tool = step.getAction().getTool();
                if (("executeQuery".equals(tool) || "executeSqlSnippet".equals(tool))
                        && step.getObservation().isSuccess()) {
                    return true;
                }
            }
        }
        // Checked only after no successful query step is found in this run.
        return hasReusablePreviousQueryResults(context != null ? context.get("previousQueryResults") : null);
    }

    private boolean isObviouslyStalePendingStep(ExecutionPlan.PlanStep step, String goal) {
        String goalLower = goal != null ? goal.toLowerCase(Locale.ROOT) : "";
        String stepText = ((step.getDescription() != null ? step.getDescription() : "") + " "
                + (step.getCheckId() != null ? step.getCheckId() : "")).toLowerCase(Locale.ROOT);

        // Rule one: a media or channel efficiency goal makes trade-diagnosis steps stale. Example:
        // goal "improve channel ctr" and step "refund check by category" match.
        boolean goalMediaEfficiency = containsAny(goalLower,
                "媒体", "渠道", "投放", "曝光", "点击", "转化", "roi", "ctr", "cvr", "cpc",
                "media", "channel", "impression", "click", "conversion");
        boolean stepTradeDiagnosis = containsAny(stepText,
                "退款", "新老客", "客单价", "订单频次", "类目", "refund", "customer_mix",
                "customer", "category_split", "refund_check", "baseline_compare", "aov");

        if (goalMediaEfficiency && stepTradeDiagnosis) {
            return true;
        }

        // Rule two: a storage or partition goal makes media-efficiency steps stale.
        boolean goalStorage = containsAny(goalLower,
                "存储", "分区", "storage", "partition");
        boolean stepMediaEfficiency = containsAny(stepText,
                "媒体", "渠道", "曝光", "点击", "转化", "media", "channel", "impression", "click", "conversion");
        return goalStorage && stepMediaEfficiency;
    }

    /**
     * Plain substring test, so "click" also matches "clicks". Both callers pass non-null
     * lowercased text.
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
     * Only a non-empty List or Map counts; any other type, including a non-empty String, does not.
     */
    private boolean hasReusablePreviousQueryResults(Object previousQueryResults) {
        if (previousQueryResults instanceof List<?> list) {
            return !list.isEmpty();
        }
        if (previousQueryResults instanceof Map<?, ?> map) {
            return !map.isEmpty();
        }
        return false;
    }

    /**
     * Whitespace-only strings become null, which is how every caller detects an absent argument.
     */
    private String asTrimmedString(Object value) {
        if (value == null) return null;
        if (value instanceof String text) {
            String trimmed = text.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        // Structured values become JSON text; if serialization throws, the value falls through to
        // String.valueOf.
        if (value instanceof Map || value instanceof List) {
            try {
                String json = objectMapper.writeValueAsString(value).trim();
                return json.isEmpty() ? null : json;
            } catch (Exception e) {
                log.debug("[PendingPlanAction] Failed to stringify complex field: {}", e.getMessage());
            }
        }
        // Numbers and other scalars become text, so 42 gives "42".
        String converted = String.valueOf(value).trim();
        return converted.isEmpty() ? null : converted;
    }
}
