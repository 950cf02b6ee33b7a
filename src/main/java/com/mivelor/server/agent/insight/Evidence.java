/*
 * Single result tied to a hypothesis by hypothesisId, with a direction, the query and SQL that
 * produced it, raw result data and a score. Jackson reads it from stored session maps, toMap gives
 * a flat map, and the builder fills one instance field by field.
 */
package com.mivelor.server.agent.insight;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.Map;

/**
 * NON_NULL leaves null fields out of the JSON; ignoreUnknown lets older or richer stored maps
 * convert without failing.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Evidence {
    
    private String id;
    private String hypothesisId;
    private EvidenceDirection direction;
    private String queryId;
    private String sql;
    private Map<String, Object> resultData;
    /**
     * Primitive, so it defaults to 0.0 and is always written, even under NON_NULL.
     */
    private double impactScore;
    private String judgmentReason;
    private Long createdAt;
    
    public Evidence() {}
    
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    
    public String getHypothesisId() { return hypothesisId; }
    public void setHypothesisId(String hypothesisId) { this.hypothesisId = hypothesisId; }
    
    public EvidenceDirection getDirection() { return direction; }
    public void setDirection(EvidenceDirection direction) { this.direction = direction; }
    
    public String getQueryId() { return queryId; }
    public void setQueryId(String queryId) { this.queryId = queryId; }
    
    public String getSql() { return sql; }
    public void setSql(String sql) { this.sql = sql; }
    
    public Map<String, Object> getResultData() { return resultData; }
    public void setResultData(Map<String, Object> resultData) { this.resultData = resultData; }
    
    public double getImpactScore() { return impactScore; }
    public void setImpactScore(double impactScore) { this.impactScore = impactScore; }
    
    public String getJudgmentReason() { return judgmentReason; }
    public void setJudgmentReason(String judgmentReason) { this.judgmentReason = judgmentReason; }
    
    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }
    
    /**
     * Unlike the JSON form, null fields appear here as keys with null values.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("hypothesisId", hypothesisId);
        // The direction is stored as its enum name, e.g. "SUPPORTS", or null when unset.
        map.put("direction", direction != null ? direction.name() : null);
        map.put("queryId", queryId);
        map.put("sql", sql);
        map.put("resultData", resultData);
        map.put("impactScore", impactScore);
        map.put("judgmentReason", judgmentReason);
        map.put("createdAt", createdAt);
        return map;
    }
    
    public static EvidenceBuilder builder() {
        return new EvidenceBuilder();
    }
    
    public static class EvidenceBuilder {
        /**
         * Each setter writes into this one instance, and build returns that same object, so
         * calling the builder after build changes the Evidence already returned.
         */
        private Evidence instance = new Evidence();
        
        public EvidenceBuilder id(String id) { instance.id = id; return this; }
        public EvidenceBuilder hypothesisId(String hypothesisId) { instance.hypothesisId = hypothesisId; return this; }
        public EvidenceBuilder direction(EvidenceDirection direction) { instance.direction = direction; return this; }
        public EvidenceBuilder queryId(String queryId) { instance.queryId = queryId; return this; }
        public EvidenceBuilder sql(String sql) { instance.sql = sql; return this; }
        public EvidenceBuilder resultData(Map<String, Object> resultData) { instance.resultData = resultData; return this; }
        public EvidenceBuilder impactScore(double impactScore) { instance.impactScore = impactScore; return this; }
        public EvidenceBuilder judgmentReason(String judgmentReason) { instance.judgmentReason = judgmentReason; return this; }
        public EvidenceBuilder createdAt(Long createdAt) { instance.createdAt = createdAt; return this; }
        public Evidence build() { return instance; }
    }
}
