/*
 * Requires an answer, mining findings and an evidence set before a task may finish, and delegates
 * the check to CompletionPolicySupport under the MISSING_MINING_FINDINGS code.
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
 * 数据挖掘发现输出策略
 */
@Component
public class MiningFindingsRequiredPolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.MINING_FINDINGS_REQUIRED;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, ReActResult.ReActStep step) {
        // The fixed suggestions always replace the per-type defaults. Blockers come out in
        // DeliverableType declaration order, not in argument order, because the set is an EnumSet.
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                CompletionPolicySupport.requiredDeliverables(DeliverableType.ANSWER, DeliverableType.MINING_FINDINGS, DeliverableType.EVIDENCE_SET),
                "MISSING_MINING_FINDINGS",
                List.of("整理模式发现或分群结果", "补充发现结论的统计证据")
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        return "需要有口头回答 + 挖掘发现 + 证据集";
    }
}
