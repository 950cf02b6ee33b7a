/*
 * Describes one diagnostic about a tool call and turns it into a plain map. The factory of covers
 * the common case of code, stage, severity and message, leaving ruleId and matchedText null. toMap
 * writes only the fields that are set, so missing optional fields produce no keys at all.
 */
package com.mivelor.server.agent.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One finding about a tool call: where it was found (stage), how serious it is, what it says, and
 * optionally the rule, the matched text and extra data.
 */
public class ToolDiagnostic {

    /** Where in the tool call the finding was made. */
    public enum Stage {
        PREFLIGHT,
        LINT,
        EXECUTION,
        RESULT_ASSESSMENT,
        ROUTING
    }

    /**
     * Renaming a constant changes the text toMap writes and the name that stored maps must match
     * when read back.
     */
    public enum Severity {
        ERROR,
        WARNING,
        INFO
    }

    private String code;
    private Stage stage;
    private Severity severity;
    private String message;
    private String ruleId;
    private String matchedText;
    /**
     * Never null: the setter turns null into an empty map.
     */
    private Map<String, Object> metadata = new LinkedHashMap<>();

    /**
     * Sets the four core fields through the setters; metadata keeps the empty map from the field
     * initializer.
     */
    public static ToolDiagnostic of(String code, Stage stage, Severity severity, String message) {
        ToolDiagnostic diagnostic = new ToolDiagnostic();
        diagnostic.setCode(code);
        diagnostic.setStage(stage);
        diagnostic.setSeverity(severity);
        diagnostic.setMessage(message);
        return diagnostic;
    }

    /**
     * Null fields and empty metadata are left out; stage and severity are written as enum names,
     * which QueryAssessment.fromMap reads back.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Each field adds its key only when non-null, so a diagnostic made by of with a null
        // message has no message key at all.
        if (code != null) map.put("code", code);
        if (stage != null) map.put("stage", stage.name());
        if (severity != null) map.put("severity", severity.name());
        if (message != null) map.put("message", message);
        if (ruleId != null) map.put("ruleId", ruleId);
        if (matchedText != null) map.put("matchedText", matchedText);
        // The metadata's top-level entries are copied into a new map, so editing the returned map
        // does not change this diagnostic.
        if (metadata != null && !metadata.isEmpty()) map.put("metadata", new LinkedHashMap<>(metadata));
        return map;
    }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public Stage getStage() { return stage; }
    public void setStage(Stage stage) { this.stage = stage; }
    public Severity getSeverity() { return severity; }
    public void setSeverity(Severity severity) { this.severity = severity; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getMatchedText() { return matchedText; }
    public void setMatchedText(String matchedText) { this.matchedText = matchedText; }
    /**
     * Returns the live map, so callers can add entries without going through setMetadata.
     */
    public Map<String, Object> getMetadata() { return metadata; }
    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata != null ? new LinkedHashMap<>(metadata) : new LinkedHashMap<>();
    }
}
