/*
 * Outcome of a single guardrail check, created only through the static factories. Each factory
 * fixes which fields can be set: only BLOCK can be fatal, only MODIFY carries a replacement
 * action, and only RETRY carries a reprompt message. MODIFY never has metadata. The pipeline stops
 * a phase on BLOCK or RETRY and continues on MODIFY.
 */
package com.mivelor.server.agent.core.guardrail;

import com.mivelor.server.agent.core.ReActResult;

import java.util.Collections;
import java.util.Map;

/**
 * Guardrail 检查结果
 */
public class GuardrailResult {

    /**
     * BLOCK and RETRY both stop a pipeline phase at the guard that returned them. MODIFY replaces
     * the action that later guards in the same phase see.
     */
    public enum Verdict {
        PASS,
        BLOCK,
        MODIFY,
        RETRY
    }

    private final Verdict verdict;
    private final String message;
    private final String guardType;
    private final ReActResult.Action modifiedAction;
    private final Map<String, Object> metadata;
    /**
     * In the pipeline shown, fatal only raises the log level to error and adds "fatal" to the
     * emitted event; the result is still returned as an ordinary BLOCK.
     */
    private final boolean fatal;
    private final String repromptMessage;

    private GuardrailResult(Verdict verdict, String message, String guardType,
                             ReActResult.Action modifiedAction, Map<String, Object> metadata,
                             boolean fatal, String repromptMessage) {
        this.verdict = verdict;
        this.message = message;
        this.guardType = guardType;
        this.modifiedAction = modifiedAction;
        // The map is stored as passed, without copying, so changes the creator makes afterwards
        // show through getMetadata().
        this.metadata = metadata;
        this.fatal = fatal;
        this.repromptMessage = repromptMessage;
    }

    public static GuardrailResult pass() {
        return new GuardrailResult(Verdict.PASS, null, null, null, null, false, null);
    }

    public static GuardrailResult block(String message, String guardType) {
        return new GuardrailResult(Verdict.BLOCK, message, guardType, null, null, false, null);
    }

    public static GuardrailResult block(String message, String guardType, Map<String, Object> metadata) {
        return new GuardrailResult(Verdict.BLOCK, message, guardType, null, metadata, false, null);
    }

    public static GuardrailResult blockFatal(String message, String guardType) {
        return new GuardrailResult(Verdict.BLOCK, message, guardType, null, null, true, null);
    }

    public static GuardrailResult blockFatal(String message, String guardType, Map<String, Object> metadata) {
        return new GuardrailResult(Verdict.BLOCK, message, guardType, null, metadata, true, null);
    }

    public static GuardrailResult modify(ReActResult.Action modifiedAction, String message, String guardType) {
        return new GuardrailResult(Verdict.MODIFY, message, guardType, modifiedAction, null, false, null);
    }

    public static GuardrailResult retry(String message, String guardType) {
        return new GuardrailResult(Verdict.RETRY, message, guardType, null, null, false, null);
    }

    public static GuardrailResult retry(String message, String guardType, String repromptMessage) {
        return new GuardrailResult(Verdict.RETRY, message, guardType, null, null, false, repromptMessage);
    }

    public static GuardrailResult retry(String message, String guardType, String repromptMessage, Map<String, Object> metadata) {
        return new GuardrailResult(Verdict.RETRY, message, guardType, null, metadata, false, repromptMessage);
    }

    public Verdict getVerdict() {
        return verdict;
    }

    public String getMessage() {
        return message;
    }

    public String getGuardType() {
        return guardType;
    }

    public ReActResult.Action getModifiedAction() {
        return modifiedAction;
    }

    /**
     * Returns a read-only view rather than a copy. The view reflects later changes to the stored
     * map, and null stays null.
     */
    public Map<String, Object> getMetadata() {
        return metadata != null ? Collections.unmodifiableMap(metadata) : null;
    }

    public boolean isFatal() {
        return fatal;
    }

    public String getRepromptMessage() {
        return repromptMessage;
    }

    public boolean isPass() {
        return verdict == Verdict.PASS;
    }

    public boolean isBlock() {
        return verdict == Verdict.BLOCK;
    }

    public boolean isModify() {
        return verdict == Verdict.MODIFY;
    }

    public boolean isRetry() {
        return verdict == Verdict.RETRY;
    }

    /**
     * BLOCK + RETRY 等短路判定
     */
    public boolean isShortCircuit() {
        // This is the same condition on which DefaultGuardrailPipeline.runPhase stops a phase,
        // although runPhase tests isBlock and isRetry separately.
        return isBlock() || isRetry();
    }

    @Override
    public String toString() {
        // Leaves out the metadata, modified action and reprompt message, and shows fatal only when
        // it is true.
        return "GuardrailResult{verdict=" + verdict + (fatal ? ", fatal=true" : "") + ", guardType=" + guardType + ", message=" + message + "}";
    }
}
