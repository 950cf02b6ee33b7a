/*
 * Blocks a "finish" action when the context records that an earlier finish succeeded within the
 * last five seconds. Any other action, or a finish with no recorded success, passes. The guard
 * only reads "lastFinishSuccess" and "lastFinishTime" from the context and never writes them.
 */
package com.mivelor.server.agent.core.guardrail;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.TurnState;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 重复 finish 调用拦截
 */
public class DuplicateFinishGuardrail implements Guardrail {

    private static final Logger log = LoggerFactory.getLogger(DuplicateFinishGuardrail.class);

    @Override
    public String name() {
        return "duplicate_finish";
    }

    @Override
    public GuardrailPhase phase() {
        return GuardrailPhase.PRE_ACTION;
    }

    @Override
    public GuardrailResult check(ReActResult.Action action, AgentContext context, TurnState turnState) {
        if (action == null || !"finish".equals(action.getTool()) || context == null) {
            return GuardrailResult.pass();
        }

        Object lastFinishSuccess = context.get("lastFinishSuccess");
        Object lastFinishTime = context.get("lastFinishTime");
        if (Boolean.TRUE.equals(lastFinishSuccess)) {
            long now = System.currentTimeMillis();
            // A missing or non-numeric time counts as 0, which makes the difference huge, so the
            // block does not apply. Example: a finish recorded 1000 ms ago gives 1000 < 5000, so
            // the action is blocked; one recorded 6000 ms ago passes.
            long lastTime = lastFinishTime instanceof Number n ? n.longValue() : 0;
            // 上次 finish 成功后 5 秒内再次 finish 视为重复调用
            if (now - lastTime < 5000) {
                log.warn("[Guardrail] Duplicate finish blocked within 5s");
                return GuardrailResult.block(
                        "finish 已成功执行，正在等待完成策略验证",
                        "duplicate_finish",
                        Map.of(
                                "guardBlocked", true,
                                "guardType", "duplicate_finish"
                        )
                );
            }
        }

        return GuardrailResult.pass();
    }
}
