/*
 * Holds the outcome of an analysis: a primary cause with its own confidence, a list of secondary
 * causes, lists of unexplained points and contradictions, an overall confidence, supporting data,
 * recommendations and a summary. An instance comes either from the no-argument constructor plus
 * setters, as Jackson uses them, or from the nested builder, whose build() stamps createdAt. The
 * builder does not set supporting data or recommendations; those are appended afterwards through
 * the add methods. toMap flattens the object and its nested parts into plain maps and adds a text
 * confidence band derived from overallConfidence.
 */
package com.mivelor.server.agent.insight;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Jackson serialization skips null fields, whereas toMap below still writes null scalar values as
 * keys. Unknown properties in incoming JSON are ignored on read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisConclusion {

    private Hypothesis primaryCause;

    private double primaryCauseConfidence;

    private List<Hypothesis> secondaryCauses = new ArrayList<>();

    private List<String> unexplained = new ArrayList<>();

    private List<String> contradictions = new ArrayList<>();

    private double overallConfidence;

    private List<DataSupport> dataSupports = new ArrayList<>();

    private List<ActionRecommendation> recommendations = new ArrayList<>();

    private String summary;

    /**
     * Epoch milliseconds set by build(); an object made through the constructor keeps null until
     * setCreatedAt is called.
     */
    private Long createdAt;

    public AnalysisConclusion() {
    }

    public Hypothesis getPrimaryCause() {
        return primaryCause;
    }

    public void setPrimaryCause(Hypothesis primaryCause) {
        this.primaryCause = primaryCause;
    }

    public double getPrimaryCauseConfidence() {
        return primaryCauseConfidence;
    }

    public void setPrimaryCauseConfidence(double primaryCauseConfidence) {
        this.primaryCauseConfidence = primaryCauseConfidence;
    }

    public List<Hypothesis> getSecondaryCauses() {
        return secondaryCauses;
    }

    public void setSecondaryCauses(List<Hypothesis> secondaryCauses) {
        this.secondaryCauses = secondaryCauses;
    }

    public List<String> getUnexplained() {
        return unexplained;
    }

    public void setUnexplained(List<String> unexplained) {
        this.unexplained = unexplained;
    }

    public List<String> getContradictions() {
        return contradictions;
    }

    public void setContradictions(List<String> contradictions) {
        this.contradictions = contradictions;
    }

    public double getOverallConfidence() {
        return overallConfidence;
    }

    public void setOverallConfidence(double overallConfidence) {
        this.overallConfidence = overallConfidence;
    }

    public List<DataSupport> getDataSupports() {
        return dataSupports;
    }

    public void setDataSupports(List<DataSupport> dataSupports) {
        this.dataSupports = dataSupports;
    }

    public List<ActionRecommendation> getRecommendations() {
        return recommendations;
    }

    public void setRecommendations(List<ActionRecommendation> recommendations) {
        this.recommendations = recommendations;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * A null argument is silently dropped. The method appends to whatever list is current; that
     * list starts empty but setDataSupports can replace it, and a null list would make this throw.
     */
    public void addDataSupport(DataSupport support) {
        if (support != null) {
            this.dataSupports.add(support);
        }
    }

    /**
     * Follows the same rule as addDataSupport: null is skipped, and the list last given to
     * setRecommendations is the one appended to.
     */
    public void addRecommendation(ActionRecommendation recommendation) {
        if (recommendation != null) {
            this.recommendations.add(recommendation);
        }
    }

    /**
     * Maps overallConfidence, not primaryCauseConfidence, to one of five fixed labels using
     * inclusive lower bounds of 0.85, 0.7, 0.5 and 0.3. For example, 0.72 fails the first test and
     * returns the second label, while anything below 0.3, including negatives or NaN, falls to the
     * last.
     */
    public String getConfidenceLevel() {
        if (overallConfidence >= 0.85) {
            return "高";
        } else if (overallConfidence >= 0.7) {
            return "较高";
        } else if (overallConfidence >= 0.5) {
            return "中等";
        } else if (overallConfidence >= 0.3) {
            return "较低";
        } else {
            return "不确定";
        }
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // Scalar entries are always present even when null, since HashMap accepts null values. The
        // two string lists are put by reference and appear even when empty.
        map.put("primaryCauseConfidence", primaryCauseConfidence);
        map.put("overallConfidence", overallConfidence);
        map.put("confidenceLevel", getConfidenceLevel());
        map.put("unexplained", unexplained);
        map.put("contradictions", contradictions);
        map.put("summary", summary);
        map.put("createdAt", createdAt);

        // Nested objects and lists are converted only when present, and empty lists are left out,
        // so a consumer must read a missing key as no items.
        if (primaryCause != null) {
            map.put("primaryCause", primaryCause.toMap());
        }

        if (secondaryCauses != null && !secondaryCauses.isEmpty()) {
            List<Map<String, Object>> secMaps = secondaryCauses.stream()
                    .map(Hypothesis::toMap)
                    .collect(Collectors.toList());
            map.put("secondaryCauses", secMaps);
        }

        if (dataSupports != null && !dataSupports.isEmpty()) {
            List<Map<String, Object>> dsMaps = dataSupports.stream()
                    .map(DataSupport::toMap)
                    .collect(Collectors.toList());
            map.put("dataSupports", dsMaps);
        }

        if (recommendations != null && !recommendations.isEmpty()) {
            List<Map<String, Object>> recMaps = recommendations.stream()
                    .map(ActionRecommendation::toMap)
                    .collect(Collectors.toList());
            map.put("recommendations", recMaps);
        }

        return map;
    }

    public static AnalysisConclusionBuilder builder() {
        return new AnalysisConclusionBuilder();
    }

    /**
     * Fluent builder that writes straight into one AnalysisConclusion created with the builder. It
     * has no methods for dataSupports or recommendations, which keep their empty initial lists.
     */
    public static class AnalysisConclusionBuilder {
        private AnalysisConclusion instance = new AnalysisConclusion();

        public AnalysisConclusionBuilder primaryCause(Hypothesis primaryCause) {
            instance.primaryCause = primaryCause;
            return this;
        }

        public AnalysisConclusionBuilder primaryCauseConfidence(double confidence) {
            instance.primaryCauseConfidence = confidence;
            return this;
        }

        public AnalysisConclusionBuilder secondaryCauses(List<Hypothesis> secondaryCauses) {
            // The caller's list is stored as is, so later changes to it show through the
            // conclusion, and passing null replaces the empty default.
            instance.secondaryCauses = secondaryCauses;
            return this;
        }

        public AnalysisConclusionBuilder unexplained(List<String> unexplained) {
            instance.unexplained = unexplained;
            return this;
        }

        public AnalysisConclusionBuilder contradictions(List<String> contradictions) {
            instance.contradictions = contradictions;
            return this;
        }

        public AnalysisConclusionBuilder overallConfidence(double overallConfidence) {
            instance.overallConfidence = overallConfidence;
            return this;
        }

        public AnalysisConclusionBuilder summary(String summary) {
            instance.summary = summary;
            return this;
        }

        /**
         * Sets createdAt to the current time and returns the same instance on every call. Calling
         * build twice re-stamps and returns one shared object, and builder calls made after build
         * still change it.
         */
        public AnalysisConclusion build() {
            instance.createdAt = System.currentTimeMillis();
            return instance;
        }
    }
}
