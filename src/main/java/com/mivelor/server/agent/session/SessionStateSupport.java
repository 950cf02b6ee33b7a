/*
 * Stateless helpers for session state. Domain id lists are trimmed and deduplicated, and a session
 * counts as terminal when its status or run state is in one fixed set. deepCopyObject rebuilds
 * nested maps and lists so that state can be stored or handed out without sharing its containers.
 * castDeepCopyMap and deepCopyOrderedMap are typed wrappers around it that keep null as null.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.ExecutionPlan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers shared by Session, SessionManager and EventApplier: deep copies of the JSON-like
 * session state, domain id normalisation and the terminal-state test.
 */
public final class SessionStateSupport {

    /** Session statuses and run states after which nothing more runs. */
    private static final Set<String> TERMINAL_STATES = Set.of("completed", "failed", "cancelled");

    private SessionStateSupport() {
    }

    /**
     * Trims each id, drops null and blank ones and keeps the first of any duplicates, in order.
     * Null input stays null.
     */
    public static List<String> canonicalizeSelectedDomains(List<String> selectedDomains) {
        if (selectedDomains == null) {
            return null;
        }
        // A LinkedHashSet drops repeats after trimming and keeps the first-seen order, so [" a",
        // "a ", "", "b"] gives [a, b].
        Set<String> canonical = new LinkedHashSet<>();
        for (String domain : selectedDomains) {
            String normalized = canonicalizeSelectedDomain(domain);
            if (normalized != null) {
                canonical.add(normalized);
            }
        }
        // A fresh ArrayList is always returned, never the input list, even when nothing changed.
        return new ArrayList<>(canonical);
    }

    /**
     * The trimmed id, or null when it is null or blank.
     */
    public static String canonicalizeSelectedDomain(String domain) {
        if (domain == null || domain.isBlank()) {
            return null;
        }
        return domain.trim();
    }

    /**
     * Either field is enough: a non-terminal status with run state cancelled still counts as
     * terminal, and a null session never does.
     */
    public static boolean isTerminalSession(Session session) {
        if (session == null) {
            return false;
        }
        return TERMINAL_STATES.contains(session.getStatus()) || TERMINAL_STATES.contains(session.getRunState());
    }

    /**
     * The first candidate whose text is not blank, as text; null when there is none.
     */
    public static String firstNonBlankString(Object... candidates) {
        if (candidates == null) {
            return null;
        }
        for (Object candidate : candidates) {
            if (candidate != null) {
                // String.valueOf lets non-text candidates count, so a number 0 gives "0", which is
                // not blank and is returned.
                String text = String.valueOf(candidate);
                if (!text.isBlank()) {
                    return text;
                }
            }
        }
        return null;
    }

    /**
     * Copies maps and lists recursively (maps as LinkedHashMap with String keys, lists as
     * ArrayList); every other value is shared.
     */
    public static Object deepCopyObject(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are turned into text, so an Integer key 1 becomes "1". A null key stays
                // null. Keys with the same text collapse into one entry: the later value wins and
                // the first position is kept.
                copy.put(entry.getKey() != null ? String.valueOf(entry.getKey()) : null, deepCopyObject(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            // Iteration holds the list's own monitor, which is the lock a
            // Collections.synchronizedList wrapper uses for its methods.
            synchronized (list) {
                for (Object item : list) {
                    copy.add(deepCopyObject(item));
                }
            }
            return copy;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> castDeepCopyMap(Map<String, Object> source) {
        // The unchecked cast holds because deepCopyObject always returns a LinkedHashMap for a Map
        // input.
        return source != null ? (Map<String, Object>) deepCopyObject(source) : null;
    }

    /**
     * Keeps the key order of the source.
     */
    public static Map<String, Map<String, Object>> deepCopyOrderedMap(Map<String, Map<String, Object>> source) {
        if (source == null) {
            return null;
        }
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : source.entrySet()) {
            // Each inner map is copied deeply, and a null inner map stays null under its key.
            copy.put(entry.getKey(), castDeepCopyMap(entry.getValue()));
        }
        return copy;
    }

    /**
     * Null for a missing or empty map, so an absent plan in stored state stays absent.
     */
    public static ExecutionPlan executionPlanFromMap(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        return ExecutionPlan.fromMap(map);
    }
}
