/*
 * Exposes plan-step skipping as an agent tool. execute turns the loosely typed stepIndex and
 * reason arguments into an Integer and a String. It passes them, with the context's event emitter,
 * to PlanStepSynchronizer.skipPlanStepByIndex and turns the map that call returns into a
 * SkillResult.
 */
package com.mivelor.server.agent.skills.builtin;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillParameter;
import com.mivelor.server.agent.skills.SkillResult;

import java.util.Map;

/**
 * agent 将不适用的计划步骤标记为跳过的工具。
 *
 * <p>参数只说明跳过哪一步、为什么；字段修改、cursor 推进与事件由
 * {@link PlanStepSynchronizer#skipPlanStepByIndex} 统一执行。
 */
public class SkipPlanStepSkill implements Skill {

    public static final String NAME = "skipPlanStep";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "跳过当前（或指定下标的）计划步骤，标记为不适用并推进到下一个待执行步骤。" +
               "适用场景：步骤已被前序结果覆盖、所需数据不存在或与当前目标无关。";
    }

    @Override
    public SkillParameter[] getParameters() {
        // Both parameters are declared as optional strings, so the index reaches execute as text
        // and is parsed there rather than by the caller.
        return new SkillParameter[]{
                SkillParameter.string("stepIndex", "要跳过的步骤下标（从 0 开始，留空表示当前步骤）", false),
                SkillParameter.string("reason", "跳过原因", false)
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // Left null when no index is given, so the synchronizer decides which step is the current
        // one.
        Integer stepIndex = null;
        // The model may send the index as a number or as text; blank means the current step.
        String indexText = SkillArgUtils.asString(args != null ? args.get("stepIndex") : null, null);
        if (indexText != null) {
            try {
                // Surrounding spaces are tolerated, so " 2 " gives 2; text such as "abc" fails
                // with the raw text echoed back to the model.
                stepIndex = Integer.parseInt(indexText.trim());
            } catch (NumberFormatException e) {
                return SkillResult.failure("stepIndex 不是整数: " + indexText);
            }
        }
        String reason = SkillArgUtils.asString(args != null ? args.get("reason") : null, null);

        Map<String, Object> result = PlanStepSynchronizer.skipPlanStepByIndex(
                context, stepIndex, reason, context != null ? context.getEventEmitter() : null);
        // Success must be exactly Boolean.TRUE, so a missing or non-Boolean "success" entry also
        // counts as failure; the "error" entry, or "skip failed" when it is absent, becomes the
        // failure message.
        if (!Boolean.TRUE.equals(result.get("success"))) {
            return SkillResult.failure(String.valueOf(result.getOrDefault("error", "skip failed")));
        }
        // The whole result map from the synchronizer is returned as the result data, next to its
        // message or the default text.
        return SkillResult.success(String.valueOf(result.getOrDefault("message", "步骤已跳过")), result);
    }
}
