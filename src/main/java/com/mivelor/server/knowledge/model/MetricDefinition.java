/*
 * Holds one metric entry as Jackson builds it through the setters, with unknown JSON keys skipped
 * by the class annotation. Any field missing from the JSON stays null, lists and maps included, so
 * readers must check for null before iterating or looking up a dimension.
 */
package com.mivelor.server.knowledge.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * 指标定义：一个语义域 metrics.json 中 metrics[] 的一项（运行时索引中同样的结构）。
 * 未列出的字段在反序列化时忽略。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricDefinition {

    /**
     * Free-form text copied from the JSON; the class does no checks for blanks or duplicates.
     */
    private String id;
    private String name;
    /**
     * Null, not empty, when the JSON has no synonyms key.
     */
    private List<String> synonyms;
    /** 可用于拆解该指标的维度字段 */
    private List<String> relatedDimensions;
    /** 维度 → 拆解该维度的 verified query id */
    private Map<String, String> dimensionDecompositionQueries;
    /** 维度 → 历史上该维度解释指标波动的权重 */
    private Map<String, Double> historicalFactorWeights;

    /**
     * Getters return the stored list or map itself, so a caller that changes it changes this
     * object.
     */
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getSynonyms() { return synonyms; }
    public void setSynonyms(List<String> synonyms) { this.synonyms = synonyms; }
    public List<String> getRelatedDimensions() { return relatedDimensions; }
    public void setRelatedDimensions(List<String> relatedDimensions) { this.relatedDimensions = relatedDimensions; }
    public Map<String, String> getDimensionDecompositionQueries() { return dimensionDecompositionQueries; }
    public void setDimensionDecompositionQueries(Map<String, String> dimensionDecompositionQueries) {
        this.dimensionDecompositionQueries = dimensionDecompositionQueries;
    }
    public Map<String, Double> getHistoricalFactorWeights() { return historicalFactorWeights; }
    public void setHistoricalFactorWeights(Map<String, Double> historicalFactorWeights) {
        this.historicalFactorWeights = historicalFactorWeights;
    }
}
