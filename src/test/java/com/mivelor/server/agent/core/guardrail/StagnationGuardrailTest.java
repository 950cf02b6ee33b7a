/*
 * Drives StagnationGuardrail through DefaultGuardrailPipeline, one simulated iteration at a time.
 * Each turn writes the tool fingerprint, the query fingerprint and a progress or no-progress mark
 * into the shared ProgressLedger. It then runs the post-iteration phase with a rising iteration
 * number, so the guard sees exactly what the ledger holds at that point. The tests pin the
 * escalation steps: repeated failed SQL goes from replan to clarification, and turns without
 * progress go from replan to stopping with a partial result.
 */
package com.mivelor.server.agent.core.guardrail;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.TurnState;
import com.mivelor.server.agent.core.progress.ProgressLedger;
import com.mivelor.server.agent.core.progress.StagnationGuard;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The post-iteration guardrail the ReAct loop registers: it stops a loop that keeps failing or
 * makes no progress.
 */
class StagnationGuardrailTest {

    private final DefaultGuardrailPipeline pipeline = new DefaultGuardrailPipeline();
    private final AgentContext context = new AgentContext();
    private final ProgressLedger ledger = new ProgressLedger();
    private final TurnState turnState = new TurnState();
    /**
     * Counts turns within one test; JUnit builds a new instance per test, so every test starts at
     * zero with an empty ledger and context.
     */
    private int iteration;

    StagnationGuardrailTest() {
        // Only the stagnation guard is registered, so any block seen below comes from it. The
        // ledger is attached to the context that postIteration receives.
        pipeline.registerGuardrail(GuardrailPhase.POST_ITERATION, new StagnationGuardrail(new StagnationGuard()));
        context.setProgressLedger(ledger);
    }

    /** One iteration as the loop records it in the ledger, then the post-iteration check. */
    private GuardrailResult turn(String tool, String sql, boolean success, boolean progress) {
        ReActResult.ReActStep step = new ReActResult.ReActStep();
        // A turn without SQL gets empty arguments.
        step.setAction(new ReActResult.Action(tool, sql != null ? Map.of("sql", sql) : Map.of()));
        step.setObservation(success ? ReActResult.Observation.success(Map.of(), 10L)
                : ReActResult.Observation.failure("ODPS-0130071: Semantic analysis exception", 10L));
        // Tool and SQL are joined with a bar, so a turn without SQL records, for example,
        // listTables|null.
        ledger.recordToolFingerprint(tool + "|" + sql);
        // Query fingerprints, with their outcome, are recorded only for turns that ran SQL.
        if (sql != null) {
            ledger.recordQueryFingerprint(sql, success);
        }
        if (progress) {
            ledger.noteProgress("query_succeeded", tool);
        } else {
            ledger.noteNoProgressTurn();
        }
        // The post-increment passes 0 on the first turn, 1 on the second, and so on.
        return pipeline.postIteration(step, context, turnState, iteration++);
    }

    @Test
    void repeatedSqlFailuresAskForReplanThenForClarification() {
        String sql = "SELECT amount FROM order_id";
        // A single failure passes.
        assertThat(turn("executeQuery", sql, false, false).isPass()).isTrue();

        // The second identical failure is already blocked with stagnation_replan, and the block is
        // also flagged in the metadata.
        GuardrailResult second = turn("executeQuery", sql, false, false);
        assertThat(second.isBlock()).isTrue();
        assertThat(second.getGuardType()).isEqualTo("stagnation_replan");
        assertThat(second.getMetadata()).containsEntry("guardBlocked", true);

        assertThat(turn("executeQuery", sql, false, false).getGuardType()).isEqualTo("stagnation_replan");
        // At the fourth identical failure the guard stops asking for a new plan and asks for
        // clarification instead.
        GuardrailResult fourth = turn("executeQuery", sql, false, false);
        assertThat(fourth.getGuardType()).isEqualTo("stagnation_ask_clarification");
        // the step context keys are removed once the phase ran
        assertThat(context.get(DefaultGuardrailPipeline.CTX_KEY_STEP)).isNull();
    }

    @Test
    void turnsWithoutProgressEndWithThePartialResultAndProgressClearsThem() {
        // The first turn makes progress, so counting starts after it. The second no-progress turn
        // (the third turn) triggers replan, the third no-progress turn does too, and the fourth
        // ends the loop.
        assertThat(turn("getTableSchema", null, true, true).isPass()).isTrue();
        // Every turn uses a different tool without SQL, so a repeated fingerprint cannot be what
        // fires here.
        assertThat(turn("listTables", null, true, false).isPass()).isTrue();
        assertThat(turn("getTablePartitions", null, true, false).getGuardType()).isEqualTo("stagnation_replan");
        assertThat(turn("getTableStatistics", null, true, false).getGuardType()).isEqualTo("stagnation_replan");
        GuardrailResult stop = turn("listProjects", null, true, false);
        assertThat(stop.isBlock()).isTrue();
        assertThat(stop.getGuardType()).isEqualTo("stagnation_stop_with_partial_result");

        // A successful turn that notes progress passes again, showing that progress clears the
        // no-progress count.
        assertThat(turn("executeQuery", "SELECT 1", true, true).isPass()).isTrue();
    }
}
