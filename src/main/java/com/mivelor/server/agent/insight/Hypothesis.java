/*
 * Models a candidate cause with its confidence, status and evidence links. It is created through
 * HypothesisBuilder and then updated through setters as evidence comes in. toMap and the bean
 * properties form a round trip: a map written by toMap converts back through Jackson, because its
 * keys match the property names and the status is written as the enum name Jackson reads. Both
 * evidence-id lists are non-null on every path, through the field initializers and the
 * null-replacing setters.
 */
package com.mivelor.server.agent.insight;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A candidate cause in an analysis session. It is stored as a Jackson bean (session_meta snapshots
 * and hypothesis entries) and read back with convertValue, so its property names match the keys of
 * toMap and unknown keys are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hypothesis {

    private String id;
    private String description;
    /**
     * A double stored as given; nothing here clamps it to a range or ties it to weight.
     */
    private double confidence;
    /**
     * Null until set. toMap then writes the key with a null value, while the NON_NULL setting
     * leaves it out when Jackson serializes the bean itself.
     */
    private HypothesisStatus status;
    private String expectedEvidence;
    private String verificationQueryId;
    private double weight;
    private String targetDimension;
    /**
     * Live lists: HypothesisEngine adds evidence ids to them directly.
     */
    private List<String> supportingEvidenceIds = new ArrayList<>();
    /**
     * Follows the same non-null rule as the supporting list.
     */
    private List<String> refutingEvidenceIds = new ArrayList<>();

    /**
     * Needed by Jackson's convertValue, which creates the object before filling its properties.
     */
    public Hypothesis() {}

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public double getConfidence() { return confidence; }
    public void setConfidence(double confidence) { this.confidence = confidence; }

    public HypothesisStatus getStatus() { return status; }
    public void setStatus(HypothesisStatus status) { this.status = status; }

    public String getExpectedEvidence() { return expectedEvidence; }
    public void setExpectedEvidence(String expectedEvidence) { this.expectedEvidence = expectedEvidence; }

    public String getVerificationQueryId() { return verificationQueryId; }
    public void setVerificationQueryId(String verificationQueryId) { this.verificationQueryId = verificationQueryId; }

    public double getWeight() { return weight; }
    public void setWeight(double weight) { this.weight = weight; }

    public String getTargetDimension() { return targetDimension; }
    public void setTargetDimension(String targetDimension) { this.targetDimension = targetDimension; }

    public List<String> getSupportingEvidenceIds() { return supportingEvidenceIds; }
    public void setSupportingEvidenceIds(List<String> supportingEvidenceIds) {
        // Null from stored JSON becomes an empty list, because evaluation adds to it in place.
        this.supportingEvidenceIds = supportingEvidenceIds != null ? new ArrayList<>(supportingEvidenceIds) : new ArrayList<>();
    }

    public List<String> getRefutingEvidenceIds() { return refutingEvidenceIds; }
    public void setRefutingEvidenceIds(List<String> refutingEvidenceIds) {
        this.refutingEvidenceIds = refutingEvidenceIds != null ? new ArrayList<>(refutingEvidenceIds) : new ArrayList<>();
    }

    public Map<String, Object> toMap() {
        // Keys match the bean properties, so a session snapshot built from toMap converts back into
        // Hypothesis objects. The status is stored as its enum name.
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("description", description);
        // confidence and weight are primitives, so they are always written, as 0.0 when never set.
        map.put("confidence", confidence);
        map.put("status", status != null ? status.name() : null);
        map.put("expectedEvidence", expectedEvidence);
        map.put("verificationQueryId", verificationQueryId);
        map.put("weight", weight);
        map.put("targetDimension", targetDimension);
        // The lists are copied, so evidence added to this hypothesis later does not change a
        // snapshot map already taken.
        map.put("supportingEvidenceIds", new ArrayList<>(supportingEvidenceIds));
        map.put("refutingEvidenceIds", new ArrayList<>(refutingEvidenceIds));
        return map;
    }

    public static HypothesisBuilder builder() {
        return new HypothesisBuilder();
    }

    public static class HypothesisBuilder {
        /**
         * build returns this same instance, so calling build twice, or using the builder after
         * build, yields and changes one shared object.
         */
        private Hypothesis instance = new Hypothesis();

        /**
         * The builder writes fields directly; the evidence lists are not builder options and start
         * empty.
         */
        public HypothesisBuilder id(String id) { instance.id = id; return this; }
        public HypothesisBuilder description(String description) { instance.description = description; return this; }
        public HypothesisBuilder confidence(double confidence) { instance.confidence = confidence; return this; }
        public HypothesisBuilder status(HypothesisStatus status) { instance.status = status; return this; }
        public HypothesisBuilder expectedEvidence(String expectedEvidence) { instance.expectedEvidence = expectedEvidence; return this; }
        public HypothesisBuilder verificationQueryId(String verificationQueryId) { instance.verificationQueryId = verificationQueryId; return this; }
        public HypothesisBuilder weight(double weight) { instance.weight = weight; return this; }
        public HypothesisBuilder targetDimension(String targetDimension) { instance.targetDimension = targetDimension; return this; }

        public Hypothesis build() { return instance; }
    }
}
