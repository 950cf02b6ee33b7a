/*
 * Completion rule for chart tasks, registered under CHART_REQUIRED. It hands the shared
 * CompletionPolicySupport check an answer plus a chart deliverable, the block code MISSING_CHART
 * and two suggested actions, one of which names the generateChart tool. describeRequirements
 * returns the matching prompt text. The step argument is not passed on, so the outcome rests only
 * on the profile and context.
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
 * ChartRequiredPolicy - 图表必需完成策略
 *
 * 完成条件：
 * - ANSWER 类型交付物
 * - CHART 类型交付物（图表数据）
 */
@Component
public class ChartRequiredPolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.CHART_REQUIRED;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, ReActResult.ReActStep step) {
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                CompletionPolicySupport.requiredDeliverables(
                        DeliverableType.ANSWER,
                        DeliverableType.CHART
                ),
                "MISSING_CHART",
                List.of("调用 generateChart 生成图表", "整理图表所需的坐标轴和数据列")
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        return "需要有口头回答 + 图表";
    }
}
