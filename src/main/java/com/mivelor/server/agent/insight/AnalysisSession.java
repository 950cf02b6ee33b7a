/*
 * Tracks one analysis: the question, the target metric, the hypotheses proposed for it, the
 * evidence gathered about them and an optional conclusion. addEvidence stores each piece of
 * evidence and updates running counters by matching its hypothesis id against hypotheses already
 * added, so a hypothesis must be added before its evidence to be counted. Primary and secondary
 * causes, open hypotheses and the overall confidence are not stored; each call recomputes them
 * from the hypotheses' statuses and confidences. completedAt doubles as the completion flag, and
 * toMap exports both the raw state and these derived values.
 */
package com.mivelor.server.agent.insight;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisSession {

    private String id;

    private String originalQuestion;

    private String domain;

    private Long startedAt;

    private Long completedAt;

    private MetricTarget targetMetric;

    private String changeType;

    private List<Hypothesis> hypotheses = new ArrayList<>();

    private List<Evidence> evidences = new ArrayList<>();

    private AnalysisConclusion conclusion;

    /**
     * These counters are changed only by addEvidence or the setters. They count pieces of
     * evidence, not distinct hypotheses, so two pieces of evidence for one hypothesis add 2 to
     * hypothesesTested.
     */
    private int totalQueriesExecuted = 0;

    private int hypothesesTested = 0;

    private int hypothesesSupported = 0;

    private int hypothesesRefuted = 0;

    private String sessionId;

    private String userId;

    public AnalysisSession() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOriginalQuestion() {
        return originalQuestion;
    }

    public void setOriginalQuestion(String originalQuestion) {
        this.originalQuestion = originalQuestion;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Long getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(Long startedAt) {
        this.startedAt = startedAt;
    }

    public Long getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Long completedAt) {
        this.completedAt = completedAt;
    }

    public MetricTarget getTargetMetric() {
        return targetMetric;
    }

    public void setTargetMetric(MetricTarget targetMetric) {
        this.targetMetric = targetMetric;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public List<Hypothesis> getHypotheses() {
        return hypotheses;
    }

    public void setHypotheses(List<Hypothesis> hypotheses) {
        this.hypotheses = hypotheses;
    }

    public List<Evidence> getEvidences() {
        return evidences;
    }

    public void setEvidences(List<Evidence> evidences) {
        this.evidences = evidences;
    }

    public AnalysisConclusion getConclusion() {
        return conclusion;
    }

    public void setConclusion(AnalysisConclusion conclusion) {
        this.conclusion = conclusion;
    }

    public int getTotalQueriesExecuted() {
        return totalQueriesExecuted;
    }

    public void setTotalQueriesExecuted(int totalQueriesExecuted) {
        this.totalQueriesExecuted = totalQueriesExecuted;
    }

    public int getHypothesesTested() {
        return hypothesesTested;
    }

    public void setHypothesesTested(int hypothesesTested) {
        this.hypothesesTested = hypothesesTested;
    }

    public int getHypothesesSupported() {
        return hypothesesSupported;
    }

    public void setHypothesesSupported(int hypothesesSupported) {
        this.hypothesesSupported = hypothesesSupported;
    }

    public int getHypothesesRefuted() {
        return hypothesesRefuted;
    }

    public void setHypothesesRefuted(int hypothesesRefuted) {
        this.hypothesesRefuted = hypothesesRefuted;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Picks the SUPPORTED hypothesis with the highest confidence, or returns null when none is
     * SUPPORTED. Stream.max keeps the earlier element on a tie, so list order breaks ties, and
     * hypotheses with other statuses are ignored however confident they are.
     */
    public Hypothesis getPrimaryCause() {
        return hypotheses.stream()
                .filter(h -> h.getStatus() == HypothesisStatus.SUPPORTED)
                .max(Comparator.comparingDouble(Hypothesis::getConfidence))
                .orElse(null);
    }

    /**
     * Returns at most three SUPPORTED hypotheses other than the primary, highest confidence first.
     * Exclusion is by id, so any hypothesis sharing the primary's id is dropped too, and once a
     * primary exists every supported hypothesis needs a non-null id. Example: supported
     * confidences 0.9, 0.8, 0.7, 0.6 and 0.5 give a primary of 0.9 and secondaries of 0.8, 0.7 and
     * 0.6.
     */
    public List<Hypothesis> getSecondaryCauses() {
        Hypothesis primary = getPrimaryCause();
        return hypotheses.stream()
                .filter(h -> h.getStatus() == HypothesisStatus.SUPPORTED)
                .filter(h -> primary == null || !h.getId().equals(primary.getId()))
                .sorted(Comparator.comparingDouble(Hypothesis::getConfidence).reversed())
                .limit(3)
                .collect(Collectors.toList());
    }

    /**
     * Returns the hypotheses that are still open, meaning PROPOSED, TESTING or INCONCLUSIVE;
     * SUPPORTED and REFUTED ones are left out. The size of this list drives the deduction in
     * getOverallConfidence.
     */
    public List<Hypothesis> getUnexplainedHypotheses() {
        return hypotheses.stream()
                .filter(h -> h.getStatus() == HypothesisStatus.PROPOSED
                        || h.getStatus() == HypothesisStatus.INCONCLUSIVE
                        || h.getStatus() == HypothesisStatus.TESTING)
                .collect(Collectors.toList());
    }

    public List<Hypothesis> getRefutedHypotheses() {
        return hypotheses.stream()
                .filter(h -> h.getStatus() == HypothesisStatus.REFUTED)
                .collect(Collectors.toList());
    }

    /**
     * Null is ignored, but duplicates are not checked, so the same hypothesis added twice appears
     * twice and, while open, counts twice as unexplained.
     */
    public void addHypothesis(Hypothesis hypothesis) {
        if (hypothesis != null) {
            this.hypotheses.add(hypothesis);
        }
    }

    /**
     * Every non-null evidence is stored and increments totalQueriesExecuted, whether or not its
     * hypothesis is known.
     */
    public void addEvidence(Evidence evidence) {
        if (evidence != null) {
            this.evidences.add(evidence);
            this.totalQueriesExecuted++;

            String hypothesisId = evidence.getHypothesisId();
            // A null hypothesisId matches nothing because equals(null) is false, but a hypothesis
            // with a null id in the list would throw here.
            Hypothesis h = hypotheses.stream()
                    .filter(hh -> hh.getId().equals(hypothesisId))
                    .findFirst()
                    .orElse(null);

            // Counters move only for evidence tied to a hypothesis already in the list. Directions
            // other than SUPPORTS and REFUTES count only as tested, and the hypothesis's own
            // status is not changed here.
            if (h != null) {
                hypothesesTested++;
                if (evidence.getDirection() == EvidenceDirection.SUPPORTS) {
                    hypothesesSupported++;
                } else if (evidence.getDirection() == EvidenceDirection.REFUTES) {
                    hypothesesRefuted++;
                }
            }
        }
    }

    /**
     * Returns evidence with an exact id match. Passing null yields an empty list, because entries
     * with a null id are skipped first.
     */
    public List<Evidence> getEvidenceForHypothesis(String hypothesisId) {
        return evidences.stream()
                .filter(e -> e.getHypothesisId() != null && e.getHypothesisId().equals(hypothesisId))
                .collect(Collectors.toList());
    }

    /**
     * Weights the primary cause at 0.7 and the best secondary at 0.3, subtracts 0.05 per open
     * hypothesis, and clamps the result to [0, 1]. Example: a primary of 0.8, a best secondary of
     * 0.6 and two open hypotheses give 0.56 + 0.18 − 0.10 = 0.64. With no SUPPORTED hypothesis the
     * result is 0.0, whatever the others hold.
     */
    public double getOverallConfidence() {
        if (hypotheses.isEmpty()) {
            return 0.0;
        }

        Hypothesis primary = getPrimaryCause();
        if (primary == null) {
            return 0.0;
        }

        double primaryConfidence = primary.getConfidence();
        double secondaryWeight = 0.3;

        List<Hypothesis> secondary = getSecondaryCauses();
        // Secondaries arrive sorted in descending order, so max is their first element. With no
        // secondaries this term is 0, which caps the overall value at 0.7 times the primary.
        double secondaryConfidence = secondary.stream()
                .mapToDouble(Hypothesis::getConfidence)
                .max()
                .orElse(0.0);

        double overall = primaryConfidence * 0.7 + secondaryConfidence * secondaryWeight;

        int unexplained = getUnexplainedHypotheses().size();
        double deduction = unexplained * 0.05;

        return Math.max(0.0, Math.min(1.0, overall - deduction));
    }

    /**
     * Overwrites completedAt on every call, so a second call moves the completion time;
     * isCompleted only checks that this field is non-null.
     */
    public void complete() {
        this.completedAt = System.currentTimeMillis();
    }

    public boolean isCompleted() {
        return this.completedAt != null;
    }

    /**
     * Exports the stored fields, keeping null values as keys, plus values derived at call time.
     * overallConfidence, primaryCause and secondaryCauses are recomputed from the hypotheses and
     * can differ from what the stored conclusion holds.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("originalQuestion", originalQuestion);
        map.put("domain", domain);
        map.put("startedAt", startedAt);
        map.put("completedAt", completedAt);
        map.put("changeType", changeType);
        map.put("totalQueriesExecuted", totalQueriesExecuted);
        map.put("hypothesesTested", hypothesesTested);
        map.put("hypothesesSupported", hypothesesSupported);
        map.put("hypothesesRefuted", hypothesesRefuted);
        map.put("sessionId", sessionId);
        map.put("userId", userId);
        map.put("overallConfidence", getOverallConfidence());

        if (targetMetric != null) {
            map.put("targetMetric", targetMetric.toMap());
        }

        // Hypotheses and evidence are written only when non-empty, so a missing key means there
        // are none.
        if (hypotheses != null && !hypotheses.isEmpty()) {
            List<Map<String, Object>> hypMaps = hypotheses.stream()
                    .map(Hypothesis::toMap)
                    .collect(Collectors.toList());
            map.put("hypotheses", hypMaps);
        }

        if (evidences != null && !evidences.isEmpty()) {
            List<Map<String, Object>> evMaps = evidences.stream()
                    .map(Evidence::toMap)
                    .collect(Collectors.toList());
            map.put("evidences", evMaps);
        }

        if (conclusion != null) {
            map.put("conclusion", conclusion.toMap());
        }

        Hypothesis primaryCause = getPrimaryCause();
        if (primaryCause != null) {
            map.put("primaryCause", primaryCause.toMap());
        }

        List<Hypothesis> secondaryCauses = getSecondaryCauses();
        if (secondaryCauses != null && !secondaryCauses.isEmpty()) {
            List<Map<String, Object>> secMaps = secondaryCauses.stream()
                    .map(Hypothesis::toMap)
                    .collect(Collectors.toList());
            map.put("secondaryCauses", secMaps);
        }

        return map;
    }

    public static AnalysisSessionBuilder builder() {
        return new AnalysisSessionBuilder();
    }

    /**
     * Builder that writes into a single session instance. Hypotheses, evidence and the conclusion
     * cannot be set through it and must be added to the built session.
     */
    public static class AnalysisSessionBuilder {
        private AnalysisSession instance = new AnalysisSession();

        public AnalysisSessionBuilder id(String id) {
            instance.id = id;
            return this;
        }

        public AnalysisSessionBuilder originalQuestion(String originalQuestion) {
            instance.originalQuestion = originalQuestion;
            return this;
        }

        public AnalysisSessionBuilder domain(String domain) {
            instance.domain = domain;
            return this;
        }

        public AnalysisSessionBuilder startedAt(Long startedAt) {
            instance.startedAt = startedAt;
            return this;
        }

        public AnalysisSessionBuilder targetMetric(MetricTarget targetMetric) {
            instance.targetMetric = targetMetric;
            return this;
        }

        public AnalysisSessionBuilder changeType(String changeType) {
            instance.changeType = changeType;
            return this;
        }

        public AnalysisSessionBuilder sessionId(String sessionId) {
            instance.sessionId = sessionId;
            return this;
        }

        public AnalysisSessionBuilder userId(String userId) {
            instance.userId = userId;
            return this;
        }

        /**
         * Fills startedAt with the current time only when the caller gave none. Like the
         * conclusion builder, it returns the same instance on every call.
         */
        public AnalysisSession build() {
            if (instance.startedAt == null) {
                instance.startedAt = System.currentTimeMillis();
            }
            return instance;
        }
    }
}
