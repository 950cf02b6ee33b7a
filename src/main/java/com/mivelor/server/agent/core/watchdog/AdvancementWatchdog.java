package com.mivelor.server.agent.core.watchdog;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p><b>AdvancementWatchdog</b> tracks plan progression while the agent is in recovery mode
 * to detect loops that make no progress.</p>
 * 
 * <p>It evaluates every execution turn to determine:
 * <ul>
 *   <li>Has any plan step advanced?</li>
 *   <li>Is the agent looping without making progress?</li>
 *   <li>Is forcing a recovery prompt necessary?</li>
 * </ul>
 * </p>
 * 
 * @see AgentContext
 */
public class AdvancementWatchdog {

    private static final Logger log = LoggerFactory.getLogger(AdvancementWatchdog.class);

    /**
     * Evaluates whether advancement was achieved this turn, and handles recovery checks.
     *
     * @param step              The step executed in the current turn.
     * @param planIndexBeforeStep The plan step index before execution.
     * @param planStepSynchronizer The plan step synchronizer tracker.
     * @param context           The agent context.
     * @param forcePartialFinish Whether a partial finish is being forced.
     * @param iteration         The turn number (0-indexed).
     */
    public void checkAndAdvance(ReActResult.ReActStep step, int planIndexBeforeStep,
                                PlanStepSynchronizer planStepSynchronizer, AgentContext context,
                                boolean forcePartialFinish, int iteration) {
        // Outside recovery mode, with a null context, or during a forced partial finish, the
        // counter is never touched.
        if (context == null || !context.isInRecoveryMode() || forcePartialFinish) {
            return;
        }

        // ── [Recovery] Finish-block turn detection ────────────────
        // If this IS the finish-block turn itself (guard just fired),
        // skip the watchdog observation entirely.
        boolean justEnteredRecovery = step.getObservation() != null
                && step.getObservation().getResult() instanceof Map
                && "finish_pending_steps".equals(((Map<?, ?>) step.getObservation().getResult()).get("guardType"));

        // The finish-block turn leaves the counter untouched, neither reset nor incremented.
        if (justEnteredRecovery) {
            // Logs a 1-based turn number, so iteration 0 appears as 1.
            log.debug("[ReAct][AdvancementWatchdog] Skipping finish-block turn at iteration {}", iteration + 1);
            return;
        }

        String usedTool = step.getAction() != null ? step.getAction().getTool() : null;
        // Read after the step ran. Only a strictly higher index counts as advancement, so an
        // unchanged or lower index is treated as no progress.
        int planIndexAfterStep = planStepSynchronizer.getPlanStepIndex();

        // ── Recovery advancement tracking ──────────────────────────
        // If the plan index advanced, reset the counter.
        // Otherwise, increment the no-advancement counter.
        // Neutral tools (getTableSchema, getMultiTableSchema) and turns without a tool
        // don't increment the counter.
        boolean advancedThisIteration = planIndexAfterStep > planIndexBeforeStep;
        if (advancedThisIteration) {
            context.resetNoAdvancementCount();
            log.debug("[ReAct][AdvancementWatchdog] Advancement detected at iteration {}, counter reset", iteration + 1);
        } else {
            // Neutral turns neither reset nor increment the counter. A null tool means the step
            // took no action.
            boolean isNeutral = usedTool == null ||
                    "getTableSchema".equals(usedTool) ||
                    "getMultiTableSchema".equals(usedTool);

            if (isNeutral) {
                log.debug("[ReAct][AdvancementWatchdog] Neutral turn (usedTool={}) at iteration {}", usedTool, iteration + 1);
            } else {
                context.incrementNoAdvancementCount();
                int count = context.getNoAdvancementCount();
                log.warn("[ReAct][AdvancementWatchdog] No advancement at iteration {}, count={}", iteration + 1, count);
                // Force a recovery prompt if stuck for too long
                if (context.shouldForceRecovery(2)) {
                    log.error("[ReAct][AdvancementWatchdog] Forcing recovery prompt after {} iterations", count);
                    // The flag is stored in the context rather than acted on here.
                    context.put("forceRecoveryPrompt", true);
                    // The counter restarts from zero after the flag is set, so another forced
                    // prompt needs a new run of non-advancing turns.
                    context.resetNoAdvancementCount(); // reset after requesting the forced prompt
                }
            }
        }
    }
}
