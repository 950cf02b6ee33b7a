/*
 * Holds the settings for turning data features into explanation text: a dimension, a numeric
 * threshold, and three text patterns for the supporting, refuting and neutral outcomes. It also
 * holds keys naming where the value and comparison figures are recorded, plus an aggregation type.
 * An instance is filled through the setters, the fluent builder, or fromMap, which reads loosely
 * typed map entries. None of these paths check that the fields agree with each other, and unset
 * fields stay null.
 */
package com.mivelor.server.knowledge.model;

import java.util.Map;

/**
 * 解释模板
 * 定义如何基于数据特征生成解释文案
 */
public class InterpretationTemplate {

    private String dimension;
    /**
     * Boxed, so a template built from a map with no threshold entry keeps null here rather than a
     * number.
     */
    private Double threshold;
    private String supportPattern;
    private String refutePattern;
    private String neutralPattern;
    private String valueKey;          // 用于记录 value 的 key
    private String compareKey;        // 用于记录 compare 的 key
    private String aggregationType;   // 聚合类型

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public Double getThreshold() {
        return threshold;
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
    }

    public String getSupportPattern() {
        return supportPattern;
    }

    public void setSupportPattern(String supportPattern) {
        this.supportPattern = supportPattern;
    }

    public String getRefutePattern() {
        return refutePattern;
    }

    public void setRefutePattern(String refutePattern) {
        this.refutePattern = refutePattern;
    }

    public String getNeutralPattern() {
        return neutralPattern;
    }

    public void setNeutralPattern(String neutralPattern) {
        this.neutralPattern = neutralPattern;
    }

    public String getValueKey() {
        return valueKey;
    }

    public void setValueKey(String valueKey) {
        this.valueKey = valueKey;
    }

    public String getCompareKey() {
        return compareKey;
    }

    public void setCompareKey(String compareKey) {
        this.compareKey = compareKey;
    }

    public String getAggregationType() {
        return aggregationType;
    }

    public void setAggregationType(String aggregationType) {
        this.aggregationType = aggregationType;
    }

    public static InterpretationTemplateBuilder builder() {
        return new InterpretationTemplateBuilder();
    }

    public static class InterpretationTemplateBuilder {
        /**
         * Created once with the builder; each chained call writes into it directly, and build
         * hands back this same object, not a copy.
         */
        private InterpretationTemplate instance = new InterpretationTemplate();

        public InterpretationTemplateBuilder dimension(String dimension) {
            instance.dimension = dimension;
            return this;
        }

        public InterpretationTemplateBuilder threshold(Double threshold) {
            instance.threshold = threshold;
            return this;
        }

        public InterpretationTemplateBuilder supportPattern(String supportPattern) {
            instance.supportPattern = supportPattern;
            return this;
        }

        public InterpretationTemplateBuilder refutePattern(String refutePattern) {
            instance.refutePattern = refutePattern;
            return this;
        }

        public InterpretationTemplateBuilder neutralPattern(String neutralPattern) {
            instance.neutralPattern = neutralPattern;
            return this;
        }

        public InterpretationTemplateBuilder valueKey(String valueKey) {
            instance.valueKey = valueKey;
            return this;
        }

        public InterpretationTemplateBuilder compareKey(String compareKey) {
            instance.compareKey = compareKey;
            return this;
        }

        public InterpretationTemplateBuilder aggregationType(String aggregationType) {
            instance.aggregationType = aggregationType;
            return this;
        }

        public InterpretationTemplate build() {
            return instance;
        }
    }

    /**
     * 从 Map 构建模板
     */
    public static InterpretationTemplate fromMap(java.util.Map<String, Object> map) {
        // A null map gives null, not an empty template, so callers must check the result.
        if (map == null) {
            return null;
        }

        InterpretationTemplate template = new InterpretationTemplate();

        // Each key is read only when its value is non-null, and the value is turned into text with
        // toString, so a number or other object stored for a text field still yields its string
        // form. A missing key or null value leaves that field null.
        if (map.get("dimension") != null) {
            template.setDimension(map.get("dimension").toString());
        }
        if (map.get("threshold") != null) {
            try {
                // The value goes through toString first, so numeric and text entries both parse:
                // an Integer 30 or the text "30" both become 30.0, while the text "abc" throws
                // NumberFormatException and falls to the catch.
                template.setThreshold(Double.valueOf(map.get("threshold").toString()));
            } catch (NumberFormatException e) {
                // Only a present but unparseable value reaches this line and gets 20.0; an absent
                // threshold skips the whole block and stays null.
                template.setThreshold(20.0); // 默认值
            }
        }
        if (map.get("supportPattern") != null) {
            template.setSupportPattern(map.get("supportPattern").toString());
        }
        if (map.get("refutePattern") != null) {
            template.setRefutePattern(map.get("refutePattern").toString());
        }
        if (map.get("neutralPattern") != null) {
            template.setNeutralPattern(map.get("neutralPattern").toString());
        }
        if (map.get("valueKey") != null) {
            template.setValueKey(map.get("valueKey").toString());
        }
        if (map.get("compareKey") != null) {
            template.setCompareKey(map.get("compareKey").toString());
        }
        if (map.get("aggregationType") != null) {
            template.setAggregationType(map.get("aggregationType").toString());
        }

        return template;
    }
}
