/*
 * Runs registered guardrails phase by phase and reduces their verdicts to a single result. Guards
 * are kept per phase in registration order, and each public entry point delegates to runPhase.
 * runPhase stops at the first BLOCK or RETRY, passes any MODIFY's replacement action on to later
 * guards, and skips guards that throw. postIteration and completion hand extra data to guards
 * through the shared AgentContext under the CTX_KEY constants, which are removed once the phase
 * finishes. Each BLOCK, RETRY or MODIFY is also sent to the optional event emitter as a
 * "guardrail_verdict" envelope.
 */
package com.mivelor.server.agent.core.guardrail;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.TurnState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultGuardrailPipeline implements GuardrailPipeline {

    private static final Logger log = LoggerFactory.getLogger(DefaultGuardrailPipeline.class);

    /**
     * Guards read the current step, the step list and the iteration number from the context under
     * these keys. Each key is present only while its phase runs.
     */
    public static final String CTX_KEY_STEP = "_guardrail_step";
    public static final String CTX_KEY_STEPS = "_guardrail_steps";
    public static final String CTX_KEY_ITERATION = "_guardrail_iteration";

    /**
     * The order of each list is the order in which guards run. Registering the same guard twice
     * makes it run twice.
     */
    private final Map<GuardrailPhase, List<Guardrail>> guardrails = new LinkedHashMap<>();
    private Consumer<Map<String, Object>> eventEmitter;

    /**
     * The phase argument decides where the guard runs, even if it differs from the guard's own
     * phase() value.
     */
    public void registerGuardrail(GuardrailPhase phase, Guardrail guardrail) {
        guardrails.computeIfAbsent(phase, k -> new ArrayList<>()).add(guardrail);
    }

    public void registerGuardrails(GuardrailPhase phase, List<Guardrail> guards) {
        guardrails.computeIfAbsent(phase, k -> new ArrayList<>()).addAll(guards);
    }

    public void setEventEmitter(Consumer<Map<String, Object>> eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    /**
     * For a registered phase this returns the internal list itself, so changes made through it
     * alter the pipeline. An unregistered phase gives an immutable empty list.
     */
    public List<Guardrail> getGuardrails(GuardrailPhase phase) {
        return guardrails.getOrDefault(phase, List.of());
    }

    @Override
    public GuardrailResult preAction(ReActResult.Action action, AgentContext context, TurnState turnState) {
        return runPhase(GuardrailPhase.PRE_ACTION, action, context, turnState);
    }

    @Override
    public GuardrailResult preExecution(ReActResult.Action action, AgentContext context, TurnState turnState) {
        return runPhase(GuardrailPhase.PRE_EXECUTION, action, context, turnState);
    }

    @Override
    public GuardrailResult postIteration(ReActResult.ReActStep step, AgentContext context,
                                          TurnState turnState, int iteration) {
        // runPhase catches exceptions thrown by guards, so the cleanup after it is still reached
        // when a guard fails.
        if (context != null) {
            context.put(CTX_KEY_STEP, step);
            context.put(CTX_KEY_ITERATION, iteration);
        }
        // Guards in this phase receive the step's action, or null when there is no step or the
        // step has no action.
        ReActResult.Action action = (step != null && step.getAction() != null) ? step.getAction() : null;
        GuardrailResult result = runPhase(GuardrailPhase.POST_ITERATION, action, context, turnState);
        if (context != null) {
            context.remove(CTX_KEY_STEP);
            context.remove(CTX_KEY_ITERATION);
        }
        return result;
    }

    @Override
    public GuardrailResult completion(ReActResult.Action action, AgentContext context,
                                       List<ReActResult.ReActStep> steps, TurnState turnState) {
        if (context != null) {
            // The step list is put into the context as the same reference, without copying, and is
            // visible only during the COMPLETION phase.
            context.put(CTX_KEY_STEPS, steps);
        }
        GuardrailResult result = runPhase(GuardrailPhase.COMPLETION, action, context, turnState);
        if (context != null) {
            context.remove(CTX_KEY_STEPS);
        }
        return result;
    }

    private GuardrailResult runPhase(GuardrailPhase phase, ReActResult.Action action,
                                      AgentContext context, TurnState turnState) {
        List<Guardrail> phaseGuards = guardrails.getOrDefault(phase, List.of());
        if (phaseGuards.isEmpty()) {
            return GuardrailResult.pass();
        }

        GuardrailResult modified = null;
        for (Guardrail guard : phaseGuards) {
            try {
                // If a guard returns null, result.isBlock() throws; the catch below then handles
                // it like any other exception from a guard.
                GuardrailResult result = guard.check(action, context, turnState);
                if (result.isBlock()) {
                    if (result.isFatal()) {
                        log.error("[Guardrail] {} FATAL-blocked in {}: {}",
                                guard.name(), phase, result.getMessage());
                    } else {
                        log.warn("[Guardrail] {} blocked in {}: {}",
                                guard.name(), phase, result.getMessage());
                    }
                    emitEvent(phase, guard, result);
                    return result;
                }
                if (result.isRetry()) {
                    log.info("[Guardrail] {} requested RETRY in {}: {}",
                            guard.name(), phase, result.getMessage());
                    emitEvent(phase, guard, result);
                    return result;
                }
                // MODIFY does not stop the loop. Later guards check the replaced action, and a
                // phase ending without BLOCK or RETRY returns the last MODIFY result, if any.
                if (result.isModify()) {
                    log.info("[Guardrail] {} modified action in {}: {}",
                            guard.name(), phase, result.getMessage());
                    emitEvent(phase, guard, result);
                    action = result.getModifiedAction();
                    modified = result;
                }
            } catch (Exception e) {
                log.error("[Guardrail] {} threw exception in {}: {}",
                        guard.name(), phase, e.getMessage(), e);
            }
        }

        // Callers must take the replacement action from getModifiedAction(), because reassigning
        // the local action variable does not change the caller's copy.
        return modified != null ? modified : GuardrailResult.pass();
    }

    /**
     * Does nothing when no emitter is set. Metadata is merged last, so a metadata key that matches
     * a standard field, such as "message", overwrites that field.
     */
    private void emitEvent(GuardrailPhase phase, Guardrail guard, GuardrailResult result) {
        if (eventEmitter != null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("guardrailPhase", phase.name());
            data.put("guardrailName", guard.name());
            data.put("verdict", result.getVerdict().name());
            data.put("guardType", result.getGuardType());
            // Optional fields are left out rather than written as null, and "fatal" appears only
            // when it is true.
            if (result.isFatal()) {
                data.put("fatal", true);
            }
            if (result.getRepromptMessage() != null) {
                data.put("repromptMessage", result.getRepromptMessage());
            }
            if (result.getMessage() != null) {
                data.put("message", result.getMessage());
            }
            if (result.getMetadata() != null) {
                data.putAll(result.getMetadata());
            }

            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("type", "guardrail_verdict");
            envelope.put("data", data);
            eventEmitter.accept(envelope);
        }
    }
}
