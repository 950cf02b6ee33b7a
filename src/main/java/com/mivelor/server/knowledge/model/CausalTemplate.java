/*
 * Holds a causal reasoning template: a trigger metric and condition, a list of weighted hypothesis
 * templates, and a map of verification queries keyed by string. Values are set either through the
 * setters or through the fluent builder, which writes straight into the private fields of one
 * instance it creates up front. Nothing is validated, so any field left unset stays null.
 */
package com.mivelor.server.knowledge.model;

import java.util.List;
import java.util.Map;

/**
 * 因果推演模板
 * 记录"指标异常"对应的可能原因假设
 */
public class CausalTemplate {

    private String id;
    private String triggerMetric;
    private String triggerCondition;
    /**
     * The list reference is stored and returned as given, so a change a caller makes through
     * either reference is seen through both.
     */
    private List<HypothesisTemplate> generatedHypotheses;
    private Map<String, String> verificationQueries;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTriggerMetric() {
        return triggerMetric;
    }

    public void setTriggerMetric(String triggerMetric) {
        this.triggerMetric = triggerMetric;
    }

    public String getTriggerCondition() {
        return triggerCondition;
    }

    public void setTriggerCondition(String triggerCondition) {
        this.triggerCondition = triggerCondition;
    }

    public List<HypothesisTemplate> getGeneratedHypotheses() {
        return generatedHypotheses;
    }

    public void setGeneratedHypotheses(List<HypothesisTemplate> generatedHypotheses) {
        this.generatedHypotheses = generatedHypotheses;
    }

    public Map<String, String> getVerificationQueries() {
        return verificationQueries;
    }

    public void setVerificationQueries(Map<String, String> verificationQueries) {
        this.verificationQueries = verificationQueries;
    }

    public static CausalTemplateBuilder builder() {
        return new CausalTemplateBuilder();
    }

    public static class CausalTemplateBuilder {
        /**
         * The single instance is created when the builder is made, and each chained call fills it
         * in place.
         */
        private CausalTemplate instance = new CausalTemplate();

        public CausalTemplateBuilder id(String id) {
            instance.id = id;
            return this;
        }

        public CausalTemplateBuilder triggerMetric(String triggerMetric) {
            instance.triggerMetric = triggerMetric;
            return this;
        }

        public CausalTemplateBuilder triggerCondition(String triggerCondition) {
            instance.triggerCondition = triggerCondition;
            return this;
        }

        public CausalTemplateBuilder generatedHypotheses(List<HypothesisTemplate> generatedHypotheses) {
            instance.generatedHypotheses = generatedHypotheses;
            return this;
        }

        public CausalTemplateBuilder verificationQueries(Map<String, String> verificationQueries) {
            instance.verificationQueries = verificationQueries;
            return this;
        }

        /**
         * Returns that same instance rather than a copy, so calling build twice yields one object,
         * and builder calls made after build still change it.
         */
        public CausalTemplate build() {
            return instance;
        }
    }

    /**
     * 假设模板
     */
    public static class HypothesisTemplate {
        private String dimension;
        private String template;
        /**
         * Boxed, so a hypothesis made with the no-arg constructor has a null weight rather than
         * 0.0, and readers must handle null.
         */
        private Double weight;

        /**
         * Leaves all three fields null for the setters to fill later.
         */
        public HypothesisTemplate() {}

        public HypothesisTemplate(String dimension, String template, Double weight) {
            this.dimension = dimension;
            this.template = template;
            this.weight = weight;
        }

        public String getDimension() {
            return dimension;
        }

        public void setDimension(String dimension) {
            this.dimension = dimension;
        }

        public String getTemplate() {
            return template;
        }

        public void setTemplate(String template) {
            this.template = template;
        }

        public Double getWeight() {
            return weight;
        }

        public void setWeight(Double weight) {
            this.weight = weight;
        }
    }
}
