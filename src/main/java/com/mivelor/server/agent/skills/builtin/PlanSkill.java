/*
 * Exposes plan generation as an LLM-callable tool. execute takes the goal from the arguments or
 * the context, then tries the semantic router, the generic profile builder and the LLM plan
 * generator in that order, stopping at the first non-null plan. The chosen plan is stored on the
 * AgentContext; then the execution contract is refreshed, the session copy is updated and a plan
 * event is emitted, each only when its collaborator is present. Finally a system directive names
 * the first non-finish step, and the result carries a zero-based summary of the steps. Only the
 * PlanGenerator is taken by every constructor; when any of the other four collaborators is null,
 * its stage is skipped.
 */
package com.mivelor.server.agent.skills.builtin;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.contract.ExecutionContractRefresher;
import com.mivelor.server.agent.core.contract.ToolCapability;
import com.mivelor.server.agent.core.planning.GenericPlanBuilder;
import com.mivelor.server.agent.core.planning.PlanGenerator;
import com.mivelor.server.agent.core.planning.SemanticPlanRouter;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillParameter;
import com.mivelor.server.agent.skills.SkillResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 规划工具（LLM 可调用）
 *
 * <p>在复杂多步任务中由 LLM 按需主动调用，生成步骤化执行计划。
 *
 * <p><b>何时调用</b>：
 * <ul>
 *   <li>需要先取 schema，再写 SQL，再聚合 / 可视化</li>
 *   <li>用户明确要求"先规划再执行"</li>
 *   <li>LLM 自己对路径不确定时</li>
 * </ul>
 *
 * <p><b>何时不调用</b>（直接动手即可）：
 * <ul>
 *   <li>单条 SQL</li>
 *   <li>简单问答、上下文汇总</li>
 * </ul>
 *
 * <p>调用后的系统反馈会要求 Agent 按步骤逐一执行、未完成前禁止 finish。
 */
public class PlanSkill implements Skill {

    private static final String NAME = "plan";
    /**
     * Returned unchanged by getDescription, so this text is the tool description the caller sees;
     * it repeats the call and no-call rules from the class comment.
     */
    private static final String DESCRIPTION =
            "为复杂多步任务生成步骤化执行计划。" +
            "仅在任务涉及多阶段协作（先取 schema → 写 SQL → 聚合/可视化）、" +
            "用户明确要求 '先规划再执行'、或你自身对路径不确定时调用；" +
            "对单条 SQL、简单问答、上下文汇总等任务请直接动手，不要调用本工具。";

    /**
     * Last-resort planner and the only collaborator that every constructor takes as a parameter.
     */
    private final PlanGenerator planGenerator;
    /**
     * Optional; when null, the contract refresh after a new plan is skipped.
     */
    private final ExecutionContractRefresher contractRefresher;
    /**
     * Optional; used together with the context's session id to persist the plan and its approval
     * status.
     */
    private final SessionManager sessionManager;
    /**
     * Optional deterministic plan sources that are tried before the LLM generator:
     * semanticPlanRouter first, then genericPlanBuilder.
     */
    private final GenericPlanBuilder genericPlanBuilder;
    private final SemanticPlanRouter semanticPlanRouter;

    /**
     * The shorter constructors delegate to the five-argument one and pass null for each
     * collaborator they do not take.
     */
    public PlanSkill(PlanGenerator planGenerator) {
        this(planGenerator, null, null, null, null);
    }

    public PlanSkill(PlanGenerator planGenerator, ExecutionContractRefresher contractRefresher) {
        this(planGenerator, contractRefresher, null, null, null);
    }

    public PlanSkill(PlanGenerator planGenerator, ExecutionContractRefresher contractRefresher,
                     SessionManager sessionManager) {
        this(planGenerator, contractRefresher, sessionManager, null, null);
    }

    public PlanSkill(PlanGenerator planGenerator, ExecutionContractRefresher contractRefresher,
                     SessionManager sessionManager, GenericPlanBuilder genericPlanBuilder) {
        this(planGenerator, contractRefresher, sessionManager, genericPlanBuilder, null);
    }

    public PlanSkill(PlanGenerator planGenerator, ExecutionContractRefresher contractRefresher,
                     SessionManager sessionManager, GenericPlanBuilder genericPlanBuilder,
                     SemanticPlanRouter semanticPlanRouter) {
        this.planGenerator = planGenerator;
        this.contractRefresher = contractRefresher;
        this.sessionManager = sessionManager;
        this.genericPlanBuilder = genericPlanBuilder;
        this.semanticPlanRouter = semanticPlanRouter;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public SkillParameter[] getParameters() {
        // The only parameter is optional; execute falls back to the context goal when it is
        // missing or blank.
        return new SkillParameter[]{
                SkillParameter.string("goal", "要规划的目标（可选，省略则沿用当前会话目标）", false)
        };
    }

    @Override
    public Set<ToolCapability> getRequiredCapabilities() {
        // An empty set: this tool declares no ToolCapability requirements.
        return Collections.emptySet();
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // Checked first because the fallback goal, plan storage and event emitter all come from
        // the context.
        if (context == null) {
            return SkillResult.failure("AgentContext 不可用，无法生成计划");
        }

        String goal = SkillArgUtils.asString(args != null ? args.get("goal") : null, null);
        // A blank argument counts as absent, so a goal of only spaces also falls back to
        // context.getGoal().
        if (goal == null || goal.isBlank()) {
            goal = context.getGoal();
        }
        // Fails before any planner is called when neither source gives a non-blank goal.
        if (goal == null || goal.isBlank()) {
            return SkillResult.failure("缺少目标描述，无法生成计划");
        }

        try {
            // 规划三级入口：①确定性 playbook 语义计划 → ②通用 profile 确定性计划 → ③LLM 计划兜底
            ExecutionPlan plan = null;
            // Records which tier produced the plan; it is sent as plan_source in the plan event.
            String planSource = "llm";
            if (semanticPlanRouter != null) {
                // Tier one; a null return means no deterministic semantic plan was built for this
                // goal, and the next tier is tried.
                plan = semanticPlanRouter.tryBuildDeterministicSemanticPlan(goal, context, context.getEventEmitter());
                if (plan != null) planSource = "playbook";
            }
            if (plan == null && genericPlanBuilder != null) {
                plan = genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, context);
                if (plan != null) planSource = "deterministic";
            }
            if (plan == null) {
                // Reached only when both deterministic tiers are absent or returned null.
                plan = planGenerator.generatePlan(goal, context, context.getEventEmitter());
                planSource = "llm";
            }
            // A plan with a null or empty step list counts as a failure and is neither stored in
            // the context nor synced to the session.
            if (plan == null || plan.getSteps() == null || plan.getSteps().isEmpty()) {
                return SkillResult.failure("计划生成失败或返回空步骤");
            }

            // 写入上下文
            context.setPlan(plan);

            // 刷新 ExecutionContract
            if (contractRefresher != null) {
                // Runs after setPlan, so the context passed in already holds the new plan.
                contractRefresher.refresh(context, context.getEventEmitter(), true);
            }

            // 同步到持久化会话
            if (sessionManager != null && context.getSessionId() != null) {
                // The lambda needs an effectively final variable, and plan is reassigned above.
                ExecutionPlan finalPlan = plan;
                sessionManager.applySessionMutation(context.getSessionId(), session -> {
                    session.setPlan(finalPlan);
                    // Plans from this tool skip approval; the same not_required status is sent in
                    // the event payload.
                    session.setPlanApprovalStatus("not_required");
                });
            }

            // 推送 plan 事件，带上 plan_source 标明计划来源
            if (context.getEventEmitter() != null) {
                Map<String, Object> planPayload = new LinkedHashMap<>();
                planPayload.put("plan", plan.toMap());
                // source is always plan_tool, while plan_source changes with the tier, e.g.
                // playbook when the semantic router built the plan.
                planPayload.put("source", "plan_tool");
                planPayload.put("planApprovalStatus", "not_required");
                planPayload.put("plan_source", planSource);
                AgentEventEmitter.emit(context.getEventEmitter(), "plan", planPayload);
            }

            // 反馈给 Agent：首步 hint + 逐步执行约束
            ExecutionPlan.PlanStep firstStep = findFirstExecutableStep(plan);
            // Stays null when every step is null or a finish step; then no directive is set and
            // nextStepHint is left out of the data.
            String nextStepHint = null;
            if (firstStep != null) {
                // Falls back to the step id when the description is null; this same text becomes
                // nextStepHint.
                String desc = firstStep.getDescription() != null ? firstStep.getDescription() : firstStep.getId();
                String tool = firstStep.getTool();
                StringBuilder feedback = new StringBuilder();
                // For a 4-step plan whose first step reads "load schema" with tool getSchema, the
                // directive says the plan has 4 steps, that step 1/4 "load schema" (expected tool
                // getSchema) must run now, and that finish is forbidden until every step is done.
                feedback.append("计划已生成（共 ").append(plan.getSteps().size()).append(" 步）。")
                        .append("必须立即执行步骤 1/")
                        .append(plan.getSteps().size())
                        .append("：").append(desc);
                if (tool != null && !tool.isBlank()) {
                    feedback.append("（预期工具：").append(tool).append("）");
                }
                feedback.append("。未完成所有计划步骤前禁止调用 finish。");
                context.setSystemDirective(feedback.toString());
                nextStepHint = desc;
            }

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("planId", plan.getId());
            data.put("goal", plan.getGoal());
            data.put("stepCount", plan.getSteps().size());
            data.put("steps", summarizeSteps(plan));
            if (nextStepHint != null) {
                data.put("nextStepHint", nextStepHint);
            }

            return SkillResult.success("已生成 " + plan.getSteps().size() + " 步计划，接下来按步骤依次执行", data);
        } catch (Exception e) {
            // Any exception from a planner, the refresh, the session mutation or the emitter
            // becomes a failure result; a plan already stored by setPlan stays in the context.
            return SkillResult.failure("生成计划时发生异常: " + e.getMessage());
        }
    }

    /**
     * 跳过空步骤和 finish 步骤，找到首个真正可执行的步骤。
     */
    private ExecutionPlan.PlanStep findFirstExecutableStep(ExecutionPlan plan) {
        if (plan == null || plan.getSteps() == null) return null;
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            if (step == null) continue;
            String tool = step.getTool();
            // Steps with a null tool count as executable; a tool written as " Finish " is still
            // skipped because of the trim and the case-insensitive match.
            if (tool != null && "finish".equalsIgnoreCase(tool.trim())) continue;
            return step;
        }
        return null;
    }

    /**
     * Builds one map per step with a zero-based index, id, description and, only when it is
     * non-null, tool; this index differs from the one-based numbering used in the directive.
     */
    private List<Map<String, Object>> summarizeSteps(ExecutionPlan plan) {
        List<Map<String, Object>> summaries = new ArrayList<>();
        int idx = 0;
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("index", idx++);
            entry.put("id", step.getId());
            entry.put("description", step.getDescription());
            if (step.getTool() != null) {
                entry.put("tool", step.getTool());
            }
            summaries.add(entry);
        }
        return summaries;
    }
}
