/*
 * Requires an answer and a quality scorecard before finishing, checked through
 * CompletionPolicySupport under the MISSING_QUALITY_SCORECARD code.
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
 * 数据质量评分卡输出策略
 */
@Component
public class QualityAssessmentRequiredPolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.QUALITY_ASSESSMENT_REQUIRED;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, ReActResult.ReActStep step) {
        // EVIDENCE_SET is not in the required set, yet evidence can still block completion when
        // the profile's evidence requirement or its own deliverables call for it. The fixed
        // suggestions replace the generated ones.
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                CompletionPolicySupport.requiredDeliverables(DeliverableType.ANSWER, DeliverableType.QUALITY_SCORECARD),
                "MISSING_QUALITY_SCORECARD",
                List.of("整理质量检查维度与结论", "形成质量评分卡后再结束")
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        return "需要有口头回答 + 质量评分卡";
    }
}
