/*
 * Requires an answer, a saved report and a chart before a task may finish, checked through
 * CompletionPolicySupport under the MISSING_REPORT_OR_CHART code.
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
 * 正式报告 + 图表输出策略
 */
@Component
public class ReportAndChartRequiredPolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.REPORT_AND_CHART_REQUIRED;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, ReActResult.ReActStep step) {
        // The two fixed suggestions replace the generated ones on every failure, even when only
        // the chart is missing. Evidence can still block completion if the profile demands it.
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                CompletionPolicySupport.requiredDeliverables(DeliverableType.ANSWER, DeliverableType.REPORT, DeliverableType.CHART),
                "MISSING_REPORT_OR_CHART",
                List.of("先形成正式结论并保存报告", "再生成支撑结论的图表")
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        return "需要有口头回答 + 正式报告 + 图表";
    }
}
