/*
 * Requires an answer and an evidence set before finishing. It delegates to CompletionPolicySupport
 * with that fixed pair of deliverables, the MISSING_EVIDENCE code and fixed suggestions.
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
 * 证据要求任务完成策略
 */
@Component
public class EvidenceRequiredPolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.EVIDENCE_REQUIRED;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, ReActResult.ReActStep step) {
        // The suggestion list is non-null, so it replaces the generated defaults on every failure.
        // The profile still drives the extra evidence check, and the step is ignored.
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                CompletionPolicySupport.requiredDeliverables(DeliverableType.ANSWER, DeliverableType.EVIDENCE_SET),
                "MISSING_EVIDENCE",
                List.of("补充支撑结论的证据查询", "整理证据集后再 finish")
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        return "需要有口头回答 + 证据集";
    }
}
