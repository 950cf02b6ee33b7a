/*
 * Decides whether the next agent action can be taken straight from the approved plan instead of
 * asking the LLM. It first checks the context for a plan, recovery mode and pending confirmations.
 * It then scans the plan steps for ones still waiting to run, and succeeds only when exactly one
 * such step exists, its tool is not finish, it is a registered skill, and it carries enough
 * arguments for tools that need them. Every failed check returns a not-determined result whose
 * reason code tells the caller why the LLM path is still needed.
 */
package com.mivelor.server.agent.core.plan;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计划驱动的确定性动作决策器。
 *
 * 当存在"已审批计划中唯一明确的 pending step"时，直接构造 Action 跳过 LLM。
 * 未命中时返回 not-determined，由调用方继续走常规 LLM 流程。
 *
 * 边界：
 * - 不是 skill 路由器；真正的 skill 选择仍然由 LLM 负责
 * - 仅对"单一 pending approved plan step"做快速路径优化
 * - 多个 pending step 时返回 not-determined
 */
public class PlanDrivenActionResolver {

    /**
     * Logs one info line each time a deterministic action is produced.
     */
    private static final Logger log = LoggerFactory.getLogger(PlanDrivenActionResolver.class);

    /**
     * Source of the skill names accepted for a deterministic action.
     */
    private final SkillRegistry skillRegistry;

    public PlanDrivenActionResolver(SkillRegistry skillRegistry) {
        this.skillRegistry = skillRegistry;
    }

    /**
     * 尝试从当前计划解析出唯一前沿步骤，构造确定性 Action。
     *
     * @param goal    用户目标
     * @param context Agent 上下文
     * @param steps   当前 ReAct 步骤历史
     * @return determined 表示可直接执行；not-determined 表示需要继续 LLM 流程
     */
    public DeterministicActionResolution resolveDeterministicAction(String goal, AgentContext context,
                                                                     List<ReActResult.ReActStep> steps) {
        // The guards run in order, so the reason returned is that of the first failing check.
        if (context == null) {
            return DeterministicActionResolution.notDetermined("no_context");
        }
        if (context.getPlan() == null || context.getPlan().getSteps() == null) {
            return DeterministicActionResolution.notDetermined("no_plan");
        }
        // Boolean.TRUE.equals treats a missing key or a non-Boolean value as inactive, so only a
        // real TRUE blocks.
        if (Boolean.TRUE.equals(context.get("recoveryModeActive"))) {
            return DeterministicActionResolution.notDetermined("recovery_mode_active");
        }
        // Any non-null value under this key blocks the fast path, even an empty collection.
        if (context.get("pendingConfirmationIds") != null) {
            return DeterministicActionResolution.notDetermined("pending_confirmation");
        }

        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        ExecutionPlan.PlanStep frontierStep = null;
        int frontierIndex = -1;
        int pendingCount = 0;

        // A step counts as pending when its status is neither terminal-non-blocking nor "running"
        // and it names a tool; the first pending step becomes the frontier, but all of them are
        // counted.
        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep step = planSteps.get(i);
            String status = step.getStatus();
            if (PendingPlanActionFactory.isTerminalNonBlockingPlanStatus(status) || "running".equals(status)) {
                continue;
            }
            String tool = step.getTool();
            if (tool == null || tool.isBlank()) {
                continue;
            }
            String normalizedTool = PlanStepSynchronizer.normalizePlanTool(tool);
            // A finish step returns at once wherever it sits, so [done getMultiTableSchema,
            // pending executeQuery, pending finish] yields finish_step_requires_llm before the
            // count check runs.
            if ("finish".equals(normalizedTool)) {
                return DeterministicActionResolution.notDetermined("finish_step_requires_llm");
            }
            pendingCount++;
            if (frontierStep == null) {
                frontierStep = step;
                frontierIndex = i;
            }
        }

        if (frontierStep == null) {
            return DeterministicActionResolution.notDetermined("no_pending_steps");
        }
        // For example, two pending executeQuery steps give pendingCount 2 and defer to the LLM,
        // even though the first was already chosen as frontier.
        if (pendingCount > 1) {
            return DeterministicActionResolution.notDetermined("multiple_pending_candidates");
        }

        String normalizedTool = PlanStepSynchronizer.normalizePlanTool(frontierStep.getTool());
        // The normalized name is checked, so the tool is matched in the same form as the one in
        // the finish test.
        if (!skillRegistry.getAvailableSkills().contains(normalizedTool)) {
            return DeterministicActionResolution.notDetermined("tool_not_available:" + normalizedTool);
        }

        ReActResult.Action action = new ReActResult.Action();
        action.setTool(normalizedTool);
        action.setPlanStepIndex(frontierIndex);
        // The id joins the current millisecond time and the step index, for example
        // tc-det-<millis>-2 for plan step 2.
        action.setToolCallId("tc-det-" + System.currentTimeMillis() + "-" + frontierIndex);
        // Null or empty step args are not copied, so the Action keeps whatever args it was built
        // with.
        if (frontierStep.getArgs() != null && !frontierStep.getArgs().isEmpty()) {
            action.setArgs(frontierStep.getArgs());
        }

        // Only the tools listed in requiresMeaningfulArgs get their args checked; any other
        // registered tool passes with no args at all.
        if (requiresMeaningfulArgs(normalizedTool) && !hasUsableArgs(normalizedTool, action.getArgs())) {
            return DeterministicActionResolution.notDetermined("no_usable_args:" + normalizedTool);
        }

        log.info("[PlanDrivenResolver] Deterministic action resolved: tool={}, stepIndex={}, source=APPROVED_PLAN_STEP",
                normalizedTool, frontierIndex);

        return DeterministicActionResolution.determined(action,
                DeterministicActionResolution.Source.APPROVED_PLAN_STEP,
                "single_pending_approved_plan_step:" + normalizedTool);
    }

    /**
     * 判断工具是否依赖实际参数才能确定性执行。
     */
    private boolean requiresMeaningfulArgs(String tool) {
        // These tools cannot run from a plan step alone, because their inputs (table, SQL, chart
        // data, report text) must come from the step args.
        return switch (tool) {
            case "getTableSchema", "getMultiTableSchema", "generateSQL",
                    "executeQuery", "executeSqlSnippet",
                    "generateChart", "saveReport" -> true;
            default -> false;
        };
    }

    /**
     * 判断参数是否足以执行对应工具。
     */
    private boolean hasUsableArgs(String tool, Map<String, Object> args) {
        // Each tool needs at least one of its key arguments, except saveReport, which needs both
        // title and content; for example {"sql": "  "} fails because the blank SQL trims to null
        // and there is no query.
        if (args == null || args.isEmpty()) {
            return false;
        }
        return switch (tool) {
            case "getTableSchema" -> asTrimmedString(args.get("table")) != null
                    || asTrimmedString(args.get("tableName")) != null;
            case "getMultiTableSchema" -> !SkillArgUtils.asStringList(args.get("tables")).isEmpty();
            case "generateSQL" -> asTrimmedString(args.get("description")) != null
                    || !SkillArgUtils.asStringList(args.get("tables")).isEmpty();
            case "executeQuery", "executeSqlSnippet" -> asTrimmedString(args.get("sql")) != null
                    || asTrimmedString(args.get("query")) != null;
            case "generateChart" -> asTrimmedString(args.get("chartType")) != null
                    || args.get("data") != null;
            case "saveReport" -> asTrimmedString(args.get("title")) != null
                    && asTrimmedString(args.get("content")) != null;
            default -> true;
        };
    }

    /**
     * Returns the trimmed text, or null for null or blank input; non-String values go through
     * String.valueOf, so Integer 42 becomes "42".
     */
    private String asTrimmedString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String str) {
            String trimmed = str.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? null : text;
    }

}
