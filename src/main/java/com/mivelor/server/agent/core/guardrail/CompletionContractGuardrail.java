/*
 * Blocks a proposed action in the pre-action phase when it falls outside the completion contract
 * held by the agent context. Three checks run in a fixed order: capability authorization, then the
 * tool allow-list, then whether the deliverable the tool would produce is forbidden. The first
 * check that fails returns a block whose metadata carries the tool name and a block code. A null
 * action, null context or absent contract passes without any check.
 */
package com.mivelor.server.agent.core.guardrail;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.TurnState;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.contract.CompletionContractBuilder;
import com.mivelor.server.agent.core.profile.DeliverableType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 完成契约检查 Guardrail（PRE_ACTION 阶段）
 */
public class CompletionContractGuardrail implements Guardrail {

    private static final Logger log = LoggerFactory.getLogger(CompletionContractGuardrail.class);

    @Override
    public String name() {
        return "completion_contract";
    }

    @Override
    public GuardrailPhase phase() {
        return GuardrailPhase.PRE_ACTION;
    }

    @Override
    public GuardrailResult check(ReActResult.Action action, AgentContext context, TurnState turnState) {
        if (action == null || context == null) return GuardrailResult.pass();

        CompletionContract contract = context.getCompletionContract();
        if (contract == null) return GuardrailResult.pass();

        String tool = action.getTool();
        // A null or empty capability list turns this check off rather than blocking everything.
        // The capability decision also receives the action arguments, so the same tool can pass or
        // fail depending on them.
        if (tool != null
                && contract.getAllowedCapabilities() != null
                && !contract.getAllowedCapabilities().isEmpty()
                && !CompletionContractBuilder.isCapabilityAllowed(
                        contract.getAllowedCapabilities(), tool, action.getArgs())) {
            return GuardrailResult.block(
                    "缺少执行能力授权，当前动作不在 CompletionContract 允许范围内: " + tool,
                    "completion_contract_capability_not_allowed",
                    Map.of("tool", tool, "blockCode", "CONTRACT_CAPABILITY_NOT_ALLOWED")
            );
        }
        // A null or empty allow-list also means no restriction. Capabilities are checked first, so
        // a tool that fails both checks reports the capability block code.
        if (tool != null
                && contract.getAllowedTools() != null
                && !contract.getAllowedTools().isEmpty()
                && !CompletionContractBuilder.isToolAllowed(contract.getAllowedTools(), tool)) {
            return GuardrailResult.block(
                    "工具 " + tool + " 不在当前执行合同允许范围内，请按合同要求继续。",
                    "completion_contract_tool_not_allowed",
                    Map.of("tool", tool, "blockCode", "CONTRACT_TOOL_NOT_ALLOWED")
            );
        }

        // Only three tool names map to a deliverable. Any other tool gives null and skips this
        // check.
        DeliverableType producedDeliverable = inferDeliverableFromTool(tool);
        if (producedDeliverable != null && contract.forbidsDeliverable(producedDeliverable)) {
            return GuardrailResult.block(
                    "当前执行合同禁止交付 " + producedDeliverable.name() + "，请不要执行 " + tool + "。",
                    "completion_contract_forbidden_deliverable",
                    Map.of(
                            "tool", tool,
                            "blockCode", "CONTRACT_FORBIDDEN_DELIVERABLE",
                            "forbiddenDeliverable", producedDeliverable.name())
            );
        }

        return GuardrailResult.pass();
    }

    /**
     * Matching is exact and case-sensitive, so "finish" gives ANSWER but "Finish" gives null.
     */
    private DeliverableType inferDeliverableFromTool(String tool) {
        if (tool == null) return null;
        return switch (tool) {
            case "saveReport" -> DeliverableType.REPORT;
            case "generateChart" -> DeliverableType.CHART;
            case "finish" -> DeliverableType.ANSWER;
            default -> null;
        };
    }
}
