/*
 * Carries one recommended action as an immutable record and flattens it into a map of its four
 * components.
 */
package com.mivelor.server.agent.insight;

import java.util.HashMap;
import java.util.Map;

/**
 * A follow-up action suggested by a conclusion: what to do, on which target, how urgently
 * (HIGH / MEDIUM / LOW) and why.
 */
public record ActionRecommendation(String action, String target, String priority, String reason) {

    public Map<String, Object> toMap() {
        // A HashMap, so key order is not fixed, and null components are kept as null values.
        Map<String, Object> map = new HashMap<>();
        map.put("action", action);
        map.put("target", target);
        map.put("priority", priority);
        map.put("reason", reason);
        return map;
    }
}
