/*
 * Holds the repair plan for a failed tool call: a chosen Action, a reason, whether it may run
 * without a person, and an optional replacement tool, arguments and replan hint. Instances are
 * built with of() and the setters, then toMap flattens them into an ordered map that leaves out
 * unset fields.
 */
package com.mivelor.server.agent.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Structured repair plan attached to a failed tool observation.
 */
public class ToolRemediation {

    /**
     * toMap emits the constant's name() string, so renaming a constant changes the serialized
     * value.
     */
    public enum Action {
        AUTO_FIX,
        AUTO_RETRY,
        REPLAN,
        SKIP_STEP,
        FALLBACK_SCHEMA_FIRST,
        ASK_LLM_REWRITE,
        ASK_USER
    }

    private Action action;
    private String reason;
    private boolean autoExecutable;
    /**
     * Starts empty and is never null, because setReplacementArgs copies its argument and turns
     * null into a new empty map.
     */
    private Map<String, Object> replacementArgs = new LinkedHashMap<>();
    private String replacementTool;
    private String replanHint;

    public static ToolRemediation of(Action action, String reason, boolean autoExecutable) {
        ToolRemediation remediation = new ToolRemediation();
        remediation.setAction(action);
        remediation.setReason(reason);
        remediation.setAutoExecutable(autoExecutable);
        return remediation;
    }

    /**
     * Keys come out in insertion order: action, reason, autoExecutable, replacementTool,
     * replacementArgs, replanHint. Null fields and an empty argument map are left out, but
     * autoExecutable is always present; for example, of(SKIP_STEP, null, false) gives
     * {action=SKIP_STEP, autoExecutable=false}.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (action != null) {
            map.put("action", action.name());
        }
        if (reason != null) {
            map.put("reason", reason);
        }
        map.put("autoExecutable", autoExecutable);
        if (replacementTool != null) {
            map.put("replacementTool", replacementTool);
        }
        if (replacementArgs != null && !replacementArgs.isEmpty()) {
            map.put("replacementArgs", new LinkedHashMap<>(replacementArgs));
        }
        if (replanHint != null) {
            map.put("replanHint", replanHint);
        }
        return map;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isAutoExecutable() {
        return autoExecutable;
    }

    public void setAutoExecutable(boolean autoExecutable) {
        this.autoExecutable = autoExecutable;
    }

    /**
     * Returns the live map, so callers can add arguments in place, and toMap will pick them up.
     */
    public Map<String, Object> getReplacementArgs() {
        return replacementArgs;
    }

    public void setReplacementArgs(Map<String, Object> replacementArgs) {
        this.replacementArgs = replacementArgs != null ? new LinkedHashMap<>(replacementArgs) : new LinkedHashMap<>();
    }

    public String getReplacementTool() {
        return replacementTool;
    }

    public void setReplacementTool(String replacementTool) {
        this.replacementTool = replacementTool;
    }

    public String getReplanHint() {
        return replanHint;
    }

    public void setReplanHint(String replanHint) {
        this.replanHint = replanHint;
    }
}
