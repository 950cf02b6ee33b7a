/*
 * Lets a composite task finish only when every deliverable listed in its own profile is satisfied,
 * plus any evidence the profile demands. It passes the profile's deliverable set to
 * CompletionPolicySupport with no base suggestions, so the suggestions are derived from whatever
 * is missing.
 */
package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * 组合任务完成策略
 * <p>
 * 只有当满足该任务要求的全部交付物后才允许结束。
 */
@Component
public class CompositeCompletionPolicy implements CompletionPolicy {

    @Override
    public CompletionPolicyType supports() {
        return CompletionPolicyType.COMPOSITE;
    }

    @Override
    public CompletionDecision evaluate(TaskProfile profile, AgentContext context, ReActResult.ReActStep step) {
        // The profile must be non-null here; the step argument is not used.
        Set<DeliverableType> deliverables = profile.getDeliverables();
        return CompletionPolicySupport.evaluateRequiredDeliverables(
                profile,
                context,
                deliverables,
                "COMPOSITE_REQUIREMENTS_UNMET",
                null
        );
    }

    @Override
    public String describeRequirements(TaskProfile profile) {
        StringBuilder sb = new StringBuilder("需要: ");
        Set<DeliverableType> deliverables = profile.getDeliverables();
        List<String> items = new ArrayList<>();

        // Only ANSWER, REPORT, CHART and SQL are named, in that fixed order and joined by " + ". A
        // profile with none of them yields just the prefix "需要: ".
        if (deliverables.contains(DeliverableType.ANSWER)) {
            items.add("回答");
        }
        if (deliverables.contains(DeliverableType.REPORT)) {
            items.add("报告");
        }
        if (deliverables.contains(DeliverableType.CHART)) {
            items.add("图表");
        }
        if (deliverables.contains(DeliverableType.SQL)) {
            items.add("SQL");
        }

        sb.append(String.join(" + ", items));
        return sb.toString();
    }
}
