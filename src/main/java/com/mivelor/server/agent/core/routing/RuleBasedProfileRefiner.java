/*
 * Adjusts a task profile after a tool step, based on the step's observation. shouldRefine decides
 * whether refine is worth calling: once the interface's default check passes, it says yes only for
 * results mentioning row counts or errors. refine works on a copy and returns it only when one of
 * its two rules changes the profile; otherwise it returns the unchanged input.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.ReasoningDepth;
import com.mivelor.server.agent.core.profile.RoutingContext;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RuleBasedProfileRefiner implements ProfileRefiner {

    private static final Logger log = LoggerFactory.getLogger(RuleBasedProfileRefiner.class);

    @Override
    public TaskProfile refine(TaskProfile current, RoutingContext routingContext,
                               AgentContext agentContext, ReActResult.Action action,
                               ReActResult.Observation observation) {
        // Null in, null out; no copy is made.
        if (current == null) {
            return null;
        }

        TaskProfile refined = current.copy();

        // 根据观测结果调整
        if (observation != null) {
            Object result = observation.getResult();
            if (result != null) {
                String resultStr = result.toString().toLowerCase();

                // 数据量过低（0 < rowCount < 10）→ 降级为简单查询
                if (shouldDowngradeToSimpleQuery(resultStr, observation)) {
                    // This rule runs before the simplify rule and returns at once, setting intent,
                    // depth and completion policy together.
                    refined.setPrimaryIntent(PrimaryIntent.QUERY);
                    refined.setReasoningDepth(ReasoningDepth.NONE);
                    refined.setCompletionPolicy(CompletionPolicyType.ANSWER_COMPLETE);
                    refined.setRefinementReason("数据量不足，无需深度分析");
                    log.debug("[ProfileRefiner] Downgraded to simple query: data insufficient for deep analysis");
                    return refined;
                }

                // 用户明确要求简化
                if (resultStr.contains("简化") || resultStr.contains("简单")) {
                    // Matched on the lowercased observation text, not the goal; only reasoning
                    // depth changes, while intent and policy stay as copied.
                    refined.setReasoningDepth(ReasoningDepth.NONE);
                    refined.setRefinementReason("用户要求简化分析");
                    return refined;
                }
            }
        }

        // 根据行为记录交付物
        if (action != null) {
            // Tool names are only logged here; neither branch changes the profile.
            String tool = action.getTool();

            // 生成报告后仅记录日志
            if ("saveReport".equals(tool) || "generateReport".equals(tool)) {
                log.debug("[ProfileRefiner] Report generated, deliverable updated");
            }

            // 生成图表后类似处理
            if ("generateChart".equals(tool)) {
                log.debug("[ProfileRefiner] Chart generated, deliverable updated");
            }
        }

        // Reached when no rule fired, so the copy is dropped and the caller gets the original
        // instance.
        return current;
    }

    @Override
    public boolean shouldRefine(TaskProfile current, RoutingContext routingContext,
                                 AgentContext agentContext, ReActResult.Action action,
                                 ReActResult.Observation observation) {
        // The interface default runs first and can veto refinement outright.
        if (!ProfileRefiner.super.shouldRefine(current, routingContext, agentContext, action, observation)) {
            return false;
        }

        // 结果涉及数据量或错误时要求微调，以便触发 shouldDowngradeToSimpleQuery 的降级逻辑
        if (observation != null) {
            Object result = observation.getResult();
            if (result != null) {
                String resultStr = result.toString();
                // These checks are case-sensitive, unlike refine's lowercased text, so 'Error' or
                // 'rowcount' do not trigger.
                if (resultStr.contains("rowCount") || resultStr.contains("数据量")) {
                    return true;
                }
                if (resultStr.contains("error") || resultStr.contains("失败")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断是否应该降级为简单查询。
     * 观测结果为 Map 且其中 rowCount 在 1 到 9 之间时返回 true。
     */
    private boolean shouldDowngradeToSimpleQuery(String content, ReActResult.Observation observation) {
        // Only Map results can trigger, and intValue truncates fractions, so a rowCount of 9.7
        // counts as 9 and downgrades, while 0 or 10 do not.
        Object result = observation.getResult();
        if (result instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) result;
            Object rowCount = map.get("rowCount");
            if (rowCount instanceof Number) {
                int count = ((Number) rowCount).intValue();
                return count < 10 && count > 0;
            }
        }
        return false;
    }

}
