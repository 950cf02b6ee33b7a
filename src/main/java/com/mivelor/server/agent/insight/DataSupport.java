/*
 * Mutable bean that ties a hypothesis to the evidence and query backing it, with a text summary
 * and a confidence value. toMap turns it into a flat map keyed by field name.
 */
package com.mivelor.server.agent.insight;

import java.util.HashMap;
import java.util.Map;

public class DataSupport {
    private String hypothesisId;
    private String hypothesisDescription;
    private String summary;
    private String evidenceId;
    private String queryId;
    private double confidence;
    
    public DataSupport() {}
    
    /**
     * Leaves hypothesisDescription null and confidence 0.0 until the setters are called.
     */
    public DataSupport(String hypothesisId, String summary, String evidenceId, String queryId) {
        this.hypothesisId = hypothesisId;
        this.summary = summary;
        this.evidenceId = evidenceId;
        this.queryId = queryId;
    }
    
    public String getHypothesisId() { return hypothesisId; }
    public void setHypothesisId(String hypothesisId) { this.hypothesisId = hypothesisId; }
    
    public String getHypothesisDescription() { return hypothesisDescription; }
    public void setHypothesisDescription(String hypothesisDescription) { this.hypothesisDescription = hypothesisDescription; }
    
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    
    public String getEvidenceId() { return evidenceId; }
    public void setEvidenceId(String evidenceId) { this.evidenceId = evidenceId; }
    
    public String getQueryId() { return queryId; }
    public void setQueryId(String queryId) { this.queryId = queryId; }
    
    public double getConfidence() { return confidence; }
    public void setConfidence(double confidence) { this.confidence = confidence; }
    
    public Map<String, Object> toMap() {
        // HashMap keeps no key order. Null fields are still put as keys, and confidence is boxed
        // to a Double.
        Map<String, Object> map = new HashMap<>();
        map.put("hypothesisId", hypothesisId);
        map.put("hypothesisDescription", hypothesisDescription);
        map.put("summary", summary);
        map.put("evidenceId", evidenceId);
        map.put("queryId", queryId);
        map.put("confidence", confidence);
        return map;
    }
}
