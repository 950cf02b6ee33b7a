package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.TaskProfile;

/**
 * CompletionPolicy - 完成策略接口
 *
 * 根据任务类型定义不同的完成条件
 */
public interface CompletionPolicy {

    /**
     * 获取支持的完成策略类型
     */
    CompletionPolicyType supports();

    /**
     * 评估是否满足完成条件
     *
     * @param profile 任务画像
     * @param context Agent上下文
     * @param step    当前步骤
     * @return 完成决策
     */
    CompletionDecision evaluate(TaskProfile profile, AgentContext context, ReActResult.ReActStep step);

    /**
     * 获取该策略的描述（用于提示）
     */
    default String describeRequirements(TaskProfile profile) {
        // Used as prompt text for policies that do not override it.
        return "任务需要满足特定完成条件";
    }
}
