/*
 * Lets the agent change the pending plan step's description, tool or arguments. It normalizes the
 * call arguments and hands them to PlanStepSynchronizer.reviseCurrentPlanStep, which performs the
 * update. The returned map decides the outcome: a true success key gives a success result carrying
 * the whole map, and anything else gives a failure with its error text.
 */
package com.mivelor.server.agent.skills.builtin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillParameter;
import com.mivelor.server.agent.skills.SkillResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * agent 修订当前计划步骤的工具。
 *
 * <p>参数只说明改什么、改成什么；具体的同步由
 * {@link PlanStepSynchronizer#reviseCurrentPlanStep} 统一执行。
 */
public class ReviseCurrentPlanSkill implements Skill {

    public static final String NAME = "reviseCurrentPlan";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "修订当前待执行的计划步骤，可调整 description / tool / args。" +
               "适用场景：执行前发现步骤描述不准确、工具选错、参数需要按新信息更新。" +
               "至少提供三者之一。";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.string("description", "新的步骤描述（留空保持原值）", false),
                SkillParameter.string("tool", "新的工具名称（留空保持原值）", false),
                SkillParameter.string("argsJson", "新的参数 JSON（如 {\"table\":\"t1\"}），留空保持原值", false)
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        String description = SkillArgUtils.asString(args != null ? args.get("description") : null, null);
        String tool = SkillArgUtils.asString(args != null ? args.get("tool") : null, null);
        // Stays null when no arguments are supplied and is passed to the synchronizer as null.
        Map<String, Object> newArgs = null;
        Object argsField = args != null ? args.get("args") : null;
        // A map under the undeclared args key takes precedence over argsJson; its keys are turned
        // into strings and null keys are dropped. An args value that is not a map falls through to
        // argsJson.
        if (argsField instanceof Map<?, ?> m) {
            newArgs = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (e.getKey() != null) newArgs.put(String.valueOf(e.getKey()), e.getValue());
            }
        } else {
            // 兼容字符串形式的 argsJson 字段
            String argsJson = SkillArgUtils.asString(args != null ? args.get("argsJson") : null, null);
            if (argsJson != null && !argsJson.isBlank()) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    // Parses into a raw Map; malformed JSON or a non-object value such as [1]
                    // throws, which turns into a failure before the synchronizer is called.
                    newArgs = mapper.readValue(argsJson, Map.class);
                } catch (Exception e) {
                    return SkillResult.failure("argsJson 解析失败: " + e.getMessage());
                }
            }
        }

        Map<String, Object> result = PlanStepSynchronizer.reviseCurrentPlanStep(context, description, tool, newArgs, null);
        // Only a Boolean true under success counts; a missing key or the string "true" is treated
        // as failure.
        boolean ok = Boolean.TRUE.equals(result.get("success"));
        if (!ok) {
            // Uses the map's error text, or "revise failed" when the map has no error key.
            return SkillResult.failure(String.valueOf(result.getOrDefault("error", "revise failed")));
        }
        return SkillResult.success(String.valueOf(result.getOrDefault("message", "步骤已修订")), result);
    }
}
