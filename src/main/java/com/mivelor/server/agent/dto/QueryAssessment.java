/*
 * Records the verdict of checking a query as PASS, WARN or BLOCK, together with diagnostic signals
 * and recommended action strings. Factories build each status, and toMap writes the verdict as an
 * ordered map. fromMap reads such a map back leniently: anything unreadable falls back to PASS or
 * is skipped instead of throwing. Setters never store null; a null status becomes PASS and a null
 * list becomes an empty copy.
 */
package com.mivelor.server.agent.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryAssessment {
    public enum Status { PASS, WARN, BLOCK }

    private Status status = Status.PASS;
    private List<ToolDiagnostic> signals = new ArrayList<>();
    private List<String> recommendedActions = new ArrayList<>();

    /**
     * Signals and actions stay empty, so toMap gives only {"status": "PASS"}.
     */
    public static QueryAssessment pass() {
        QueryAssessment assessment = new QueryAssessment();
        assessment.setStatus(Status.PASS);
        return assessment;
    }

    public static QueryAssessment warn(List<ToolDiagnostic> signals, List<String> recommendedActions) {
        QueryAssessment assessment = new QueryAssessment();
        assessment.setStatus(Status.WARN);
        assessment.setSignals(signals);
        assessment.setRecommendedActions(recommendedActions);
        return assessment;
    }

    public static QueryAssessment block(List<ToolDiagnostic> signals, List<String> recommendedActions) {
        QueryAssessment assessment = new QueryAssessment();
        assessment.setStatus(Status.BLOCK);
        assessment.setSignals(signals);
        assessment.setRecommendedActions(recommendedActions);
        return assessment;
    }

    public boolean isPass() { return status == Status.PASS; }
    public boolean isWarn() { return status == Status.WARN; }
    public boolean isBlock() { return status == Status.BLOCK; }

    public Map<String, Object> toMap() {
        Map<String, Object> mapped = new LinkedHashMap<>();
        // name() writes the constant text, the same form that fromMap parses with valueOf, so the
        // status round-trips.
        mapped.put("status", status.name());
        if (signals != null && !signals.isEmpty()) {
            mapped.put("signals", signals.stream().map(ToolDiagnostic::toMap).toList());
        }
        if (recommendedActions != null && !recommendedActions.isEmpty()) {
            mapped.put("recommendedActions", new ArrayList<>(recommendedActions));
        }
        return mapped;
    }

    public static QueryAssessment fromMap(Object value) {
        // Any value that is not a map, including null, yields a PASS assessment rather than an
        // error.
        if (!(value instanceof Map<?, ?> m)) {
            return pass();
        }
        QueryAssessment assessment = new QueryAssessment();
        Object statusValue = m.get("status");
        // valueOf is case-sensitive, so "WARN" maps to WARN but "warn" throws and falls back to
        // PASS. A missing or non-string status keeps the default PASS.
        if (statusValue instanceof String s) {
            try {
                assessment.setStatus(Status.valueOf(s));
            } catch (IllegalArgumentException ignored) {
                assessment.setStatus(Status.PASS);
            }
        }
        Object actions = m.get("recommendedActions");
        if (actions instanceof List<?> list) {
            // Each action becomes String.valueOf(item), so the number 3 becomes "3" and a null
            // element becomes the text "null".
            assessment.setRecommendedActions(list.stream().map(String::valueOf).toList());
        }
        Object signals = m.get("signals");
        if (signals instanceof List<?> list) {
            List<ToolDiagnostic> parsed = new ArrayList<>();
            for (Object item : list) {
                // Entries in signals that are not maps are dropped silently, so the parsed list
                // can be shorter than the input.
                if (item instanceof Map<?, ?> itemMap) {
                    ToolDiagnostic diagnostic = new ToolDiagnostic();
                    Object code = itemMap.get("code");
                    if (code != null) diagnostic.setCode(String.valueOf(code));
                    Object stage = itemMap.get("stage");
                    if (stage instanceof String stageValue) {
                        try {
                            // An unknown stage or severity name is swallowed and setStage or
                            // setSeverity is simply not called for that signal.
                            diagnostic.setStage(ToolDiagnostic.Stage.valueOf(stageValue));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    Object severity = itemMap.get("severity");
                    if (severity instanceof String severityValue) {
                        try {
                            diagnostic.setSeverity(ToolDiagnostic.Severity.valueOf(severityValue));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    Object message = itemMap.get("message");
                    if (message != null) diagnostic.setMessage(String.valueOf(message));
                    Object ruleId = itemMap.get("ruleId");
                    if (ruleId != null) diagnostic.setRuleId(String.valueOf(ruleId));
                    Object matchedText = itemMap.get("matchedText");
                    if (matchedText != null) diagnostic.setMatchedText(String.valueOf(matchedText));
                    Object metadata = itemMap.get("metadata");
                    if (metadata instanceof Map<?, ?> metaMap) {
                        Map<String, Object> converted = new LinkedHashMap<>();
                        // Keys are turned into strings, so a key 1 becomes "1"; values are kept as
                        // they are.
                        metaMap.forEach((k, v) -> converted.put(String.valueOf(k), v));
                        diagnostic.setMetadata(converted);
                    }
                    parsed.add(diagnostic);
                }
            }
            assessment.setSignals(parsed);
        }
        return assessment;
    }

    public Status getStatus() { return status; }
    /**
     * A null status is stored as PASS, so isPass, isWarn and isBlock always see a real value.
     */
    public void setStatus(Status status) { this.status = status != null ? status : Status.PASS; }
    public List<ToolDiagnostic> getSignals() { return signals; }
    /**
     * Copies into a new mutable list, so later changes to the caller's list do not reach this
     * object.
     */
    public void setSignals(List<ToolDiagnostic> signals) { this.signals = signals != null ? new ArrayList<>(signals) : new ArrayList<>(); }
    public List<String> getRecommendedActions() { return recommendedActions; }
    public void setRecommendedActions(List<String> recommendedActions) {
        this.recommendedActions = recommendedActions != null ? new ArrayList<>(recommendedActions) : new ArrayList<>();
    }
}
