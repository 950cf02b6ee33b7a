/*
 * Turns a StagnationGuard decision into a post-iteration guardrail verdict. The task profile,
 * completion contract and progress ledger from the context, the context itself and the current
 * action are all passed to the guard. A stagnant decision becomes a block, and anything else
 * passes. A missing guard or context passes without evaluation.
 */
package com.mivelor.server.agent.core.guardrail;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.TurnState;
import com.mivelor.server.agent.core.progress.StagnationGuard;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StagnationGuardrail implements Guardrail {

    private static final Logger log = LoggerFactory.getLogger(StagnationGuardrail.class);

    private final StagnationGuard stagnationGuard;

    public StagnationGuardrail(StagnationGuard stagnationGuard) {
        this.stagnationGuard = stagnationGuard;
    }

    @Override
    public String name() {
        return "stagnation_detection";
    }

    @Override
    public GuardrailPhase phase() {
        return GuardrailPhase.POST_ITERATION;
    }

    @Override
    public GuardrailResult check(ReActResult.Action action, AgentContext context, TurnState turnState) {
        if (stagnationGuard == null || context == null) {
            return GuardrailResult.pass();
        }

        // The action can be null here, because postIteration passes null when the step has no
        // action.
        StagnationGuard.Decision decision = stagnationGuard.evaluate(
                context.getTaskProfile(),
                context.getCompletionContract(),
                context.getProgressLedger(),
                context,
                action);

        if (decision.isStagnant()) {
            // This is logged at debug level only; the pipeline logs the resulting block at warn
            // level.
            log.debug("[Guardrail] Stagnation observation: action={}, reason={}",
                    decision.getAction(), decision.getReason());
            // guardType is built from the decision's action name in lower case, so a constant
            // named FOO gives "stagnation_foo". The metadata keeps the original upper-case name
            // under "stagnationAction".
            return GuardrailResult.block(
                    "执行停滞检测: " + decision.getReason(),
                    "stagnation_" + decision.getAction().name().toLowerCase(),
                    Map.of(
                            "guardBlocked", true,
                            "blockType", "stagnation",
                            "stagnationAction", decision.getAction().name(),
                            "stagnationReason", decision.getReason(),
                            "suggestedActions", decision.getSuggestedActions()
                    )
            );
        }

        return GuardrailResult.pass();
    }
}
