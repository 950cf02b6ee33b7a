/*
 * Least demanding completion rule, registered under ANSWER_COMPLETE. It asks the shared
 * CompletionPolicySupport check for a single answer deliverable, with block code MISSING_ANSWER
 * and one suggested action, and describeRequirements returns the matching prompt text. It differs
 * from the registry's fallback policy, which reads the tracker's answer-ready flag directly
 * instead of going through the shared helper.
 */
package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * AnswerCompletePolicy - 纯答案完成策略
 *
 * 完成条件：
 * - 存在 ANSWER 类型交付物（仅口头回答）
 */
@Component
public class AnswerCompletePolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.ANSWER_COMPLETE;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, ReActResult.ReActStep step) {
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                CompletionPolicySupport.requiredDeliverables(DeliverableType.ANSWER),
                "MISSING_ANSWER",
                List.of("提供明确回答或结果摘要")
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        return "需要有口头回答";
    }
}
