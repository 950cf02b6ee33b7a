/*
 * Requires an answer and a saved report before finishing, and delegates the check to
 * CompletionPolicySupport under the MISSING_REPORT code.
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
 * 正式报告输出策略
 */
@Component
public class ReportRequiredPolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.REPORT_REQUIRED;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, ReActResult.ReActStep step) {
        // With no tracker in the context, both ANSWER and REPORT are reported missing. The fixed
        // suggestions always replace the generated ones, profile evidence demands still apply, and
        // the step argument is unused.
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                CompletionPolicySupport.requiredDeliverables(DeliverableType.ANSWER, DeliverableType.REPORT),
                "MISSING_REPORT",
                List.of("调用 saveReport 保存正式报告", "补充报告所需的结论与证据")
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        return "需要有口头回答 + 正式报告";
    }
}
