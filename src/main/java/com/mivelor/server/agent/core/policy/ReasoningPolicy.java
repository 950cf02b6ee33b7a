package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.profile.ReasoningDepth;
import com.mivelor.server.agent.core.profile.TaskProfile;

/**
 * 推理策略接口
 * <p>
 * 根据 {@link ReasoningDepth} 决定是否激活推理校验。
 * 每个 ReasoningDepth 对应一个策略实现。
 *
 */
public interface ReasoningPolicy {

    /**
     * 支持的推理深度
     *
     * @return ReasoningDepth 枚举值
     */
    ReasoningDepth supports();

    /**
     * 是否应该激活该策略
     *
     * @param profile 任务画像
     * @param context Agent 上下文
     * @return true 表示启用推理校验
     */
    boolean shouldActivate(TaskProfile profile, AgentContext context);

    /**
     * 在结束前校验推理链是否完整
     *
     * @param profile 任务画像
     * @param context Agent 上下文
     * @return 推理决策结果
     */
    ReasoningDecision validateBeforeFinish(TaskProfile profile, AgentContext context);

    /**
     * 校验阶段切换，默认始终允许
     */
    default ReasoningDecision validatePhaseTransition(TaskProfile profile, AgentContext context,
                                                      String fromPhase, String toPhase, String triggerTool) {
        // Every phase change is allowed and the arguments are ignored. Implementations must
        // override this to block a transition.
        return ReasoningDecision.valid();
    }

    /**
     * 获取推理要求说明
     *
     * @param profile 任务画像
     * @return 要求说明
     */
    default String describeRequirements(TaskProfile profile) {
        // Generic text for implementations that do not describe their own requirements.
        return "需要进行推理分析";
    }
}
