package com.mivelor.server.agent.core.guardrail;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.TurnState;

import java.util.List;

/**
 * Guardrail 流水线 — 按阶段编排护栏
 */
public interface GuardrailPipeline {

    /** 动作发出前检查 */
    GuardrailResult preAction(ReActResult.Action action, AgentContext context, TurnState turnState);

    /** 工具执行前检查 */
    GuardrailResult preExecution(ReActResult.Action action, AgentContext context, TurnState turnState);

    /** 每轮迭代后检查（如停滞检测） */
    GuardrailResult postIteration(ReActResult.ReActStep step, AgentContext context, TurnState turnState, int iteration);

    /** 完成阶段检查 */
    GuardrailResult completion(ReActResult.Action action, AgentContext context, List<ReActResult.ReActStep> steps, TurnState turnState);
}
