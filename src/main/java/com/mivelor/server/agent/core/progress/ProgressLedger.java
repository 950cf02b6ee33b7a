/*
 * Tracks an agent run's progress state: step counts, de-duplicated sets of completed plan steps,
 * deliverables and validated hypotheses, capped windows of recent query, tool and finish-block
 * fingerprints, and streak counters that the stagnation check reads. The record methods feed the
 * sets and windows. A first-time addition to a set goes through noteProgress, which zeroes the
 * no-progress streak, stamps the progress time and appends an event, while noteNoProgressTurn only
 * increments that streak. toMap and fromMap turn the whole state into plain maps and lists and
 * back, skipping entries of the wrong type, so a ledger can be stored between turns.
 */
package com.mivelor.server.agent.core.progress;

import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ProgressLedger — 进展账本。
 * 记录 agent 执行过程中的进度事件，用于检测停滞和无效重试。
 *
 * 字段：totalSteps, completedSteps, currentPhase
 * 每次 step 完成后更新。
 */
public class ProgressLedger {

    /**
     * Plan size set by bootstrap or setTotalSteps; completedSteps mirrors the size of
     * completedPlanStepIds after each new id, and both feed getProgressPercentage.
     */
    private int totalSteps;
    private int completedSteps;
    /**
     * Name of the profile's workflow when bootstrapped; stays null if none was given, and toMap
     * then omits it.
     */
    private String currentPhase;

    /**
     * 进度事件记录
     */
    public static class ProgressEvent {
        private String type;
        private String detail;
        private long timestamp;
        /**
         * Extra key/value data in insertion order; callers fill it through getAttributes, which
         * returns this live map, and fromMap copies entries with String keys.
         */
        private final Map<String, Object> attributes = new LinkedHashMap<>();

        /**
         * Stamps the creation time, which fromMap relies on: an event read from a map without a
         * numeric timestamp keeps the time it was rebuilt.
         */
        public ProgressEvent() {
            this.timestamp = System.currentTimeMillis();
        }

        public ProgressEvent(String type, String detail) {
            this.type = type;
            this.detail = detail;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Null type and detail are left out rather than stored as null, and attributes are copied,
         * so changing the returned map does not alter the event.
         */
        public Map<String, Object> toMap() {
            var map = new LinkedHashMap<String, Object>();
            if (type != null) map.put("type", type);
            if (detail != null) map.put("detail", detail);
            map.put("timestamp", timestamp);
            if (!attributes.isEmpty()) map.put("attributes", new LinkedHashMap<>(attributes));
            return map;
        }

        /**
         * A null map gives an empty event stamped now; each field is taken only when its value has
         * the expected type, e.g. a timestamp stored as Integer or Double is accepted via
         * Number.longValue, while a String timestamp is ignored.
         */
        public static ProgressEvent fromMap(Map<String, Object> map) {
            var evt = new ProgressEvent();
            if (map == null) return evt;
            if (map.get("type") instanceof String t) evt.type = t;
            if (map.get("detail") instanceof String d) evt.detail = d;
            if (map.get("timestamp") instanceof Number n) evt.timestamp = n.longValue();
            // Attribute entries whose key is not a String are dropped.
            if (map.get("attributes") instanceof Map<?, ?> attrs) {
                attrs.forEach((k, v) -> {
                    if (k instanceof String key) evt.attributes.put(key, v);
                });
            }
            return evt;
        }

        // Getters
        public String getType() { return type; }
        public String getDetail() { return detail; }
        public long getTimestamp() { return timestamp; }
        public Map<String, Object> getAttributes() { return attributes; }
    }
    /**
     * Insertion-ordered so toMap lists step and hypothesis ids in the order first recorded; add
     * returning false is what filters duplicates in the record methods.
     */
    private final Set<String> completedPlanStepIds = new LinkedHashSet<>();
    /**
     * EnumSet keeps deliverables in enum declaration order, which is also their order in toMap.
     */
    private final Set<DeliverableType> acquiredDeliverables = EnumSet.noneOf(DeliverableType.class);
    private final Set<String> validatedHypothesisIds = new LinkedHashSet<>();
    /**
     * Sliding windows of recent entries, oldest first, capped by pushDeque at 6 queries, 8 tools
     * and 6 finish-block reasons.
     */
    private final Deque<String> recentQueryFingerprints = new ArrayDeque<>();
    private final Deque<String> recentToolFingerprints = new ArrayDeque<>();
    private final Deque<String> recentFinishBlockReasons = new ArrayDeque<>();

    /**
     * Streak counters read by the stagnation check; each record method defines how its own streak
     * grows and resets.
     */
    private int consecutiveNoProgressTurns;
    private int consecutiveSameActionTurns;
    private int consecutiveSameSqlFailures;
    private int consecutiveSameFinishBlocks;
    /**
     * Wall-clock millis of the last noteProgress call, or of construction if there was none.
     */
    private long lastMeaningfulProgressAt;

    private final List<ProgressEvent> progressEvents = new ArrayList<>();
    /**
     * Free-form state that survives toMap/fromMap; the stagnation guard keeps its replan count
     * here.
     */
    private final Map<String, Object> progressData = new LinkedHashMap<>();

    public ProgressLedger() {
        this.lastMeaningfulProgressAt = System.currentTimeMillis();
    }

    /**
     * Either argument may be null; then the phase stays null and totalSteps stays 0, which makes
     * getProgressPercentage return 0.
     */
    public static ProgressLedger bootstrap(TaskProfile profile, ExecutionPlan plan) {
        ProgressLedger ledger = new ProgressLedger();
        if (profile != null && profile.getWorkflow() != null) {
            ledger.currentPhase = profile.getWorkflow().name();
        }
        if (plan != null && plan.getSteps() != null) {
            ledger.totalSteps = plan.getSteps().size();
        }
        return ledger;
    }

    /**
     * Every path that counts as real progress ends here: the no-progress streak drops to 0 and an
     * event is logged, while the other streaks are left untouched.
     */
    public void noteProgress(String eventType, String detail) {
        this.consecutiveNoProgressTurns = 0;
        this.lastMeaningfulProgressAt = System.currentTimeMillis();
        progressEvents.add(new ProgressEvent(eventType, detail));
    }

    /**
     * Only grows; it returns to 0 only through noteProgress, setConsecutiveNoProgressTurns or
     * fromMap.
     */
    public void noteNoProgressTurn() {
        this.consecutiveNoProgressTurns++;
    }

    public void recordCompletedStep(String stepId) {
        // A null or already recorded id changes nothing, so replaying the same step neither
        // inflates completedSteps nor resets the no-progress streak.
        if (stepId != null && completedPlanStepIds.add(stepId)) {
            this.completedSteps = completedPlanStepIds.size();
            noteProgress("plan_step_completed", stepId);
        }
    }

    public void recordDeliverable(DeliverableType type, String detail) {
        // Only the first of each type counts as progress; the event detail falls back to the enum
        // name when detail is null.
        if (type != null && acquiredDeliverables.add(type)) {
            noteProgress("deliverable_acquired", detail != null ? detail : type.name());
        }
    }

    public void recordValidatedHypothesis(String hypothesisId) {
        if (hypothesisId != null && validatedHypothesisIds.add(hypothesisId)) {
            noteProgress("hypothesis_validated", hypothesisId);
        }
    }

    /**
     * The window stores the fingerprint but the failure streak does not compare it: any failure
     * adds one and any success resets to 0, e.g. fail, fail, success gives 1, 2, 0. A null or
     * blank fingerprint is not stored yet still updates the streak.
     */
    public void recordQueryFingerprint(String fingerprint, boolean success) {
        pushDeque(recentQueryFingerprints, fingerprint, 6);
        if (!success) {
            consecutiveSameSqlFailures++;
        } else {
            consecutiveSameSqlFailures = 0;
        }
    }

    public void recordToolFingerprint(String fingerprint) {
        // The previous entry must be read before the push, since afterwards peekLast would return
        // the new value itself.
        String previous = recentToolFingerprints.peekLast();
        pushDeque(recentToolFingerprints, fingerprint, 8);
        // Counts repeats, not occurrences: tool A, A, A gives 0, 1, 2; a different or null
        // fingerprint resets to 0.
        if (fingerprint != null && fingerprint.equals(previous)) {
            consecutiveSameActionTurns++;
        } else {
            consecutiveSameActionTurns = 0;
        }
    }

    public void recordFinishBlockReason(String reason) {
        String previous = recentFinishBlockReasons.peekLast();
        pushDeque(recentFinishBlockReasons, reason, 6);
        // Unlike the tool streak this one counts occurrences: reason R, R, R gives 1, 2, 3, and a
        // new reason restarts at 1.
        if (reason != null && reason.equals(previous)) {
            consecutiveSameFinishBlocks++;
        } else {
            consecutiveSameFinishBlocks = 1;
        }
    }

    /**
     * Only the counter is zeroed; the last reason stays in the window, so if that same reason
     * comes again the streak becomes 1, not 2.
     */
    public void clearFinishBlockReason() {
        consecutiveSameFinishBlocks = 0;
    }

    /**
     * Serializes this ProgressLedger instance into a flat Map representation.
     */
    public Map<String, Object> toMap() {
        // Collections are copied into plain lists and deliverables into their names, so the map
        // holds only strings, numbers, lists and maps and shares no state with the ledger.
        var map = new LinkedHashMap<String, Object>();
        map.put("totalSteps", totalSteps);
        map.put("completedSteps", completedSteps);
        if (currentPhase != null) map.put("currentPhase", currentPhase);
        map.put("completedPlanStepIds", new ArrayList<>(completedPlanStepIds));
        map.put("acquiredDeliverables", acquiredDeliverables.stream().map(Enum::name).toList());
        map.put("validatedHypothesisIds", new ArrayList<>(validatedHypothesisIds));
        map.put("recentQueryFingerprints", new ArrayList<>(recentQueryFingerprints));
        map.put("recentToolFingerprints", new ArrayList<>(recentToolFingerprints));
        map.put("recentFinishBlockReasons", new ArrayList<>(recentFinishBlockReasons));
        map.put("consecutiveNoProgressTurns", consecutiveNoProgressTurns);
        map.put("consecutiveSameActionTurns", consecutiveSameActionTurns);
        map.put("consecutiveSameSqlFailures", consecutiveSameSqlFailures);
        map.put("consecutiveSameFinishBlocks", consecutiveSameFinishBlocks);
        map.put("lastMeaningfulProgressAt", lastMeaningfulProgressAt);
        // Empty events and data are omitted; fromMap treats a missing key as empty, so the round
        // trip gives the same state.
        if (!progressEvents.isEmpty()) {
            map.put("progressEvents", progressEvents.stream().map(ProgressEvent::toMap).toList());
        }
        if (!progressData.isEmpty()) map.put("progressData", new LinkedHashMap<>(progressData));
        return map;
    }

    /**
     * Deserializes a ProgressLedger instance from a flat Map representation
     * previously produced by {@link #toMap()}.
     */
    @SuppressWarnings("unchecked")
    public static ProgressLedger fromMap(Map<String, Object> map) {
        var ledger = new ProgressLedger();
        // Null or empty input gives a fresh ledger whose lastMeaningfulProgressAt is the current
        // time.
        if (map == null || map.isEmpty()) return ledger;

        // Scalars are read through Number so Integer, Long or Double values all load; a key
        // holding another type leaves the field at its default.
        if (map.get("totalSteps") instanceof Number n) ledger.totalSteps = n.intValue();
        if (map.get("completedSteps") instanceof Number n) ledger.completedSteps = n.intValue();
        if (map.get("currentPhase") instanceof String s) ledger.currentPhase = s;

        // completedSteps was read on its own above and is not recomputed from this set.
        readStringSet(map.get("completedPlanStepIds"), ledger.completedPlanStepIds);
        if (map.get("acquiredDeliverables") instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String name) {
                    // Names not in DeliverableType are skipped one by one instead of failing the
                    // whole load.
                    try { ledger.acquiredDeliverables.add(DeliverableType.valueOf(name)); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
        }
        readStringSet(map.get("validatedHypothesisIds"), ledger.validatedHypothesisIds);
        // Deques are refilled in stored order without the size cap; the cap applies again at the
        // next pushDeque.
        readStringDeque(map.get("recentQueryFingerprints"), ledger.recentQueryFingerprints);
        readStringDeque(map.get("recentToolFingerprints"), ledger.recentToolFingerprints);
        readStringDeque(map.get("recentFinishBlockReasons"), ledger.recentFinishBlockReasons);

        if (map.get("consecutiveNoProgressTurns") instanceof Number n) ledger.consecutiveNoProgressTurns = n.intValue();
        if (map.get("consecutiveSameActionTurns") instanceof Number n) ledger.consecutiveSameActionTurns = n.intValue();
        if (map.get("consecutiveSameSqlFailures") instanceof Number n) ledger.consecutiveSameSqlFailures = n.intValue();
        if (map.get("consecutiveSameFinishBlocks") instanceof Number n) ledger.consecutiveSameFinishBlocks = n.intValue();
        if (map.get("lastMeaningfulProgressAt") instanceof Number n) ledger.lastMeaningfulProgressAt = n.longValue();

        if (map.get("progressEvents") instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) {
                    // The cast is unchecked; ProgressEvent.fromMap reads only its known keys, so
                    // other entries are ignored.
                    ledger.progressEvents.add(ProgressEvent.fromMap((Map<String, Object>) m));
                }
            }
        }
        if (map.get("progressData") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> {
                if (k instanceof String key) ledger.progressData.put(key, v);
            });
        }
        return ledger;
    }

    private static void readStringSet(Object value, Set<String> target) {
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String s) target.add(s);
            }
        }
    }

    private static void readStringDeque(Object value, Deque<String> target) {
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String s) target.addLast(s);
            }
        }
    }

    /**
     * Null or blank values are ignored; otherwise the oldest entries are dropped until at most
     * maxSize remain, e.g. a seventh query with maxSize 6 evicts the first.
     */
    private static void pushDeque(Deque<String> deque, String value, int maxSize) {
        if (value == null || value.isBlank()) return;
        deque.addLast(value);
        while (deque.size() > maxSize) {
            deque.removeFirst();
        }
    }

    // ===== Getters & Setters =====

    public int getTotalSteps() { return totalSteps; }
    public void setTotalSteps(int totalSteps) { this.totalSteps = totalSteps; }
    public int getCompletedSteps() { return completedSteps; }
    public void setCompletedSteps(int completedSteps) { this.completedSteps = completedSteps; }
    public String getCurrentPhase() { return currentPhase; }
    public void setCurrentPhase(String currentPhase) { this.currentPhase = currentPhase; }
    /**
     * These getters return the live collections, so changes made through them alter the ledger
     * directly and bypass the streak bookkeeping.
     */
    public Set<String> getCompletedPlanStepIds() { return completedPlanStepIds; }
    public Set<DeliverableType> getAcquiredDeliverables() { return acquiredDeliverables; }
    public Set<String> getValidatedHypothesisIds() { return validatedHypothesisIds; }
    public Deque<String> getRecentQueryFingerprints() { return recentQueryFingerprints; }
    public Deque<String> getRecentToolFingerprints() { return recentToolFingerprints; }
    public Deque<String> getRecentFinishBlockReasons() { return recentFinishBlockReasons; }
    public int getConsecutiveNoProgressTurns() { return consecutiveNoProgressTurns; }
    public void setConsecutiveNoProgressTurns(int turns) { this.consecutiveNoProgressTurns = turns; }
    public int getConsecutiveSameActionTurns() { return consecutiveSameActionTurns; }
    public void setConsecutiveSameActionTurns(int turns) { this.consecutiveSameActionTurns = turns; }
    public int getConsecutiveSameSqlFailures() { return consecutiveSameSqlFailures; }
    public void setConsecutiveSameSqlFailures(int failures) { this.consecutiveSameSqlFailures = failures; }
    public int getConsecutiveSameFinishBlocks() { return consecutiveSameFinishBlocks; }
    public void setConsecutiveSameFinishBlocks(int blocks) { this.consecutiveSameFinishBlocks = blocks; }
    public long getLastMeaningfulProgressAt() { return lastMeaningfulProgressAt; }
    public void setLastMeaningfulProgressAt(long lastMeaningfulProgressAt) { this.lastMeaningfulProgressAt = lastMeaningfulProgressAt; }
    public List<ProgressEvent> getProgressEvents() { return progressEvents; }
    public Map<String, Object> getProgressData() { return progressData; }

    /**
     * Null keys are ignored; a null value is stored.
     */
    public void putProgressData(String key, Object value) {
        if (key != null) {
            progressData.put(key, value);
        }
    }

    public double getProgressPercentage() {
        // Avoids division by zero when no plan size is known; e.g. 3 of 4 steps gives 75.0.
        if (totalSteps <= 0) return 0.0;
        return (completedSteps * 100.0) / totalSteps;
    }
}
