/*
 * Holds a classified user intent: a primary intent, secondary intents, a score per intent and the
 * source of the classification. The constructor copies the secondary set and score map into fresh
 * enum collections, so later changes to the caller's or builder's collections do not reach the
 * result. needsClarification compares the two highest scores to decide whether the top intent
 * stands out. The Builder collects the same four values and defaults source to KEYWORD_MATCH.
 */
package com.mivelor.server.agent.core.profile;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class IntentResult {
    private final PrimaryIntent primary;
    private final Set<PrimaryIntent> secondary;
    private final Map<PrimaryIntent, Double> confidenceScores;
    private final IntentSource source;

    /**
     * EnumSet.copyOf on a general collection throws when the collection is empty, so null or empty
     * input returns a new empty set and non-EnumSet input is added into noneOf instead.
     */
    private static <E extends Enum<E>> EnumSet<E> safeEnumSetCopy(Set<E> source, Class<E> type) {
        if (source == null || source.isEmpty()) {
            return EnumSet.noneOf(type);
        }
        if (source instanceof EnumSet<E> enumSet) {
            return EnumSet.copyOf(enumSet);
        }
        EnumSet<E> result = EnumSet.noneOf(type);
        result.addAll(source);
        return result;
    }

    private static <K extends Enum<K>, V> EnumMap<K, V> safeEnumMapCopy(Map<K, V> source, Class<K> type) {
        EnumMap<K, V> result = new EnumMap<>(type);
        if (source != null) {
            result.putAll(source);
        }
        return result;
    }

    public IntentResult(
            PrimaryIntent primary,
            Set<PrimaryIntent> secondary,
            Map<PrimaryIntent, Double> confidenceScores,
            IntentSource source) {
        this.primary = primary;
        this.secondary = safeEnumSetCopy(secondary, PrimaryIntent.class);
        this.confidenceScores = safeEnumMapCopy(confidenceScores, PrimaryIntent.class);
        this.source = source;
    }

    /**
     * True when the top score beats the runner-up by less than 0.15: scores of 0.6 and 0.5 give a
     * gap of 0.1, so clarification is needed. With no scores both values are 0.0 and the result is
     * also true.
     */
    public boolean needsClarification() {
        double top = getTopScore();
        double second = getSecondScore();
        return (top - second) < 0.15;
    }

    public double getTopScore() {
        return confidenceScores.values().stream()
                .max(Double::compare)
                .orElse(0.0);
    }

    /**
     * Sorts descending and skips one, so tied leaders count twice: scores of 0.7 and 0.7 give a
     * second score of 0.7, while a single score gives 0.0.
     */
    public double getSecondScore() {
        return confidenceScores.values().stream()
                .sorted(Comparator.reverseOrder())
                .skip(1)
                .findFirst()
                .orElse(0.0);
    }

    public PrimaryIntent getPrimary() {
        return primary;
    }

    public Set<PrimaryIntent> getSecondary() {
        return secondary;
    }

    public Map<PrimaryIntent, Double> getConfidenceScores() {
        return confidenceScores;
    }

    public IntentSource getSource() {
        return source;
    }

    public boolean hasSecondaryIntent(PrimaryIntent intent) {
        return secondary != null && secondary.contains(intent);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private PrimaryIntent primary;
        private Set<PrimaryIntent> secondary = EnumSet.noneOf(PrimaryIntent.class);
        private Map<PrimaryIntent, Double> confidenceScores = new EnumMap<>(PrimaryIntent.class);
        private IntentSource source = IntentSource.KEYWORD_MATCH;

        public Builder primary(PrimaryIntent primary) { this.primary = primary; return this; }
        public Builder secondary(Set<PrimaryIntent> secondary) { this.secondary = secondary; return this; }
        public Builder addSecondary(PrimaryIntent intent) { this.secondary.add(intent); return this; }
        public Builder confidenceScores(Map<PrimaryIntent, Double> scores) { this.confidenceScores = scores; return this; }
        public Builder score(PrimaryIntent intent, double score) { this.confidenceScores.put(intent, score); return this; }
        public Builder source(IntentSource source) { this.source = source; return this; }

        public IntentResult build() {
            return new IntentResult(primary, secondary, confidenceScores, source);
        }
    }
}
