package com.mivelor.server.agent.core.guardrail;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.TurnState;

/**
 * 护栏接口 — 独立判定、不改写状态的检查单元
 */
public interface Guardrail {

    /** 护栏名称，用于日志和事件 */
    String name();

    /** 护栏所属阶段 */
    GuardrailPhase phase();

    /** 执行检查 */
    GuardrailResult check(ReActResult.Action action, AgentContext context, TurnState turnState);
}
