/*
 * Completion rule for anomaly-analysis tasks, registered under ANOMALY_ANALYSIS_REQUIRED. It hands
 * the shared CompletionPolicySupport check three required deliverables: an answer, an anomaly list
 * and an evidence set. Along with them go the block code MISSING_ANOMALY_ANALYSIS and two
 * suggested actions. describeRequirements returns the matching prompt text, and the step argument
 * is not passed on.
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
 * AnomalyAnalysisRequiredPolicy - 异常分析完成策略
 *
 * 完成条件：
 * - ANSWER 类型交付物
 * - ANOMALY_LIST 类型交付物（异常列表）
 * - EVIDENCE_SET 类型交付物（证据集）
 */
@Component
public class AnomalyAnalysisRequiredPolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.ANOMALY_ANALYSIS_REQUIRED;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, ReActResult.ReActStep step) {
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                CompletionPolicySupport.requiredDeliverables(
                        DeliverableType.ANSWER,
                        DeliverableType.ANOMALY_LIST,
                        DeliverableType.EVIDENCE_SET
                ),
                "MISSING_ANOMALY_ANALYSIS",
                List.of("归纳异常点并形成异常列表", "补充异常判断的支撑证据")
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        return "需要有口头回答 + 异常列表 + 证据集";
    }
}
