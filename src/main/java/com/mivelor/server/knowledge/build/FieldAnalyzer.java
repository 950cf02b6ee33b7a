/*
 * Assigns each column one trait by substring-matching its lowercased name and comment against
 * keyword lists. If nothing matches, a numeric data type gives METRIC and anything else gives
 * DIMENSION. analyzeTable runs this over a list of column maps into a TableFieldProfile, and
 * analyzeTables does the same for each table. aggregateTraits unions all profiles' trait sets into
 * the kind of set CheckRecommender's methods take. A profile keeps the trait for each column name
 * plus the set of distinct traits.
 */
package com.mivelor.server.knowledge.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 字段特征分析器
 * 基于字段名和注释识别字段的统计特征，用于 Check 推荐
 */
public class FieldAnalyzer {

    /**
     * 字段特征枚举
     */
    public enum FieldTrait {
        // 数量度量
        AMOUNT,      // 金额/价格/费用
        COUNT,       // 数量/次数
        RATIO,       // 比率/比例

        // 时间维度
        TIME,        // 日期/时间

        // 分类维度
        CHANNEL,     // 渠道/来源/平台
        CATEGORY,    // 类目/类型/分类
        USER,        // 用户/客户
        LOCATION,    // 地区/城市/省份
        STATUS,      // 状态/标志

        // 通用
        DIMENSION,   // 通用维度字段
        /**
         * DIMENSION and METRIC have no keyword list, so analyzeField returns them only as
         * fallbacks.
         */
        METRIC       // 通用度量字段
    }

    /** 特征识别规则 */
    private static final Map<FieldTrait, List<String>> TRAIT_PATTERNS = new LinkedHashMap<>();

    static {
        // 金额类
        TRAIT_PATTERNS.put(FieldTrait.AMOUNT, Arrays.asList(
                "amount", "price", "cost", "payment", "fee", "money",
                "revenue", "gmv", "sales", "pay_amt", "order_amt", "total_amt",
                "trans_amt", "金额", "价格", "费用", "收入"
        ));

        // 数量类
        TRAIT_PATTERNS.put(FieldTrait.COUNT, Arrays.asList(
                "count", "quantity", "num", "cnt", "qty", "number",
                "total_num", "数量", "次数"
        ));

        // 比率类
        TRAIT_PATTERNS.put(FieldTrait.RATIO, Arrays.asList(
                "rate", "ratio", "percent", "pct", "percentage",
                "比例", "占比", "比率"
        ));

        // 时间类
        TRAIT_PATTERNS.put(FieldTrait.TIME, Arrays.asList(
                "dt", "date", "time", "day", "created_at", "updated_at",
                "create_time", "update_time", "partition", "ds",
                "日期", "时间"
        ));

        // 渠道类
        TRAIT_PATTERNS.put(FieldTrait.CHANNEL, Arrays.asList(
                "channel", "source", "platform", "app", "terminal",
                "渠道", "来源", "平台"
        ));

        // 类目类
        TRAIT_PATTERNS.put(FieldTrait.CATEGORY, Arrays.asList(
                "category", "type", "kind", "class", "grade", "level",
                "cate", "类目", "类型", "分类"
        ));

        // 用户类
        TRAIT_PATTERNS.put(FieldTrait.USER, Arrays.asList(
                "user_id", "customer_id", "uid", "member_id",
                "buyer_id", "user_name", "用户", "客户"
        ));

        // 地区类
        TRAIT_PATTERNS.put(FieldTrait.LOCATION, Arrays.asList(
                "city", "province", "country", "region", "area", "district",
                "城市", "省份", "地区"
        ));

        // 状态类
        TRAIT_PATTERNS.put(FieldTrait.STATUS, Arrays.asList(
                "status", "state", "flag", "is_", "has_", "状态", "标志"
        ));
    }

    /** 数值类型判断 */
    private static final Set<String> NUMERIC_TYPES = Set.of(
            "bigint", "int", "smallint", "tinyint", "integer",
            "double", "float", "decimal", "numeric", "long", "number"
    );

    /**
     * 分析单个字段的特征
     */
    public FieldTrait analyzeField(String columnName, String comment, String dataType) {
        // A null or empty name returns DIMENSION at once, without looking at the comment or the
        // type.
        if (columnName == null || columnName.isEmpty()) {
            return FieldTrait.DIMENSION;
        }

        String lowerName = columnName.toLowerCase();
        String lowerComment = comment != null ? comment.toLowerCase() : "";

        // 按规则顺序依次匹配字段名和注释
        for (Map.Entry<FieldTrait, List<String>> entry : TRAIT_PATTERNS.entrySet()) {
            for (String pattern : entry.getValue()) {
                if (lowerName.contains(pattern.toLowerCase())) {
                    return entry.getKey();
                }
                // 注释也尝试匹配
                if (lowerComment.contains(pattern.toLowerCase())) {
                    return entry.getKey();
                }
            }
        }

        // 根据数据类型判断
        if (isNumericType(dataType)) {
            return FieldTrait.METRIC;
        }

        return FieldTrait.DIMENSION;
    }

    /**
     * 分析表的所有字段特征
     * @param columns 字段列表，每个元素包含 column_name, comment, data_type
     * @return 字段特征映射：字段名 -> 字段特征
     */
    public TableFieldProfile analyzeTable(List<Map<String, Object>> columns) {
        // Missing keys read as empty strings, so a map without column_name is stored under "" as
        // DIMENSION. A repeated column name overwrites the earlier trait in the per-column map,
        // but both traits stay in the trait set.
        TableFieldProfile profile = new TableFieldProfile();

        if (columns == null || columns.isEmpty()) {
            return profile;
        }

        for (Map<String, Object> col : columns) {
            String name = stringValue(col.get("column_name"));
            String comment = stringValue(col.get("comment"));
            String type = stringValue(col.get("data_type"));

            FieldTrait trait = analyzeField(name, comment, type);
            profile.addTrait(name, trait);
        }

        return profile;
    }

    /**
     * 批量分析多个表的字段特征
     * @param columnsByTable 按表分组的字段列表
     * @return 表名 -> 表的字段特征
     */
    public Map<String, TableFieldProfile> analyzeTables(Map<String, List<Map<String, Object>>> columnsByTable) {
        Map<String, TableFieldProfile> profiles = new LinkedHashMap<>();

        // A null map gives an empty result. Tables keep the input map's iteration order.
        if (columnsByTable == null) {
            return profiles;
        }

        for (Map.Entry<String, List<Map<String, Object>>> entry : columnsByTable.entrySet()) {
            TableFieldProfile profile = analyzeTable(entry.getValue());
            profiles.put(entry.getKey(), profile);
        }

        return profiles;
    }

    /**
     * 聚合所有表的特征
     */
    public Set<FieldTrait> aggregateTraits(Map<String, TableFieldProfile> profiles) {
        // Collects the union in first-seen order. A null argument gives an empty set.
        Set<FieldTrait> allTraits = new LinkedHashSet<>();

        if (profiles == null) {
            return allTraits;
        }

        for (TableFieldProfile profile : profiles.values()) {
            allTraits.addAll(profile.getAllTraits());
        }

        return allTraits;
    }

    /**
     * Uses a substring test, so "decimal(10,2)" and "bigint" both count, as does any type
     * containing "int". A null type is false.
     */
    private boolean isNumericType(String dataType) {
        if (dataType == null) {
            return false;
        }
        String lowerType = dataType.toLowerCase();
        return NUMERIC_TYPES.stream().anyMatch(lowerType::contains);
    }

    private String stringValue(Object value) {
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    /**
     * 表字段特征描述
     */
    public static class TableFieldProfile {
        /**
         * The find methods scan this map in insertion order. allTraits is never reduced when a
         * name is overwritten.
         */
        private final Map<String, FieldTrait> fieldTraits = new LinkedHashMap<>();
        private final Set<FieldTrait> allTraits = new LinkedHashSet<>();

        public void addTrait(String fieldName, FieldTrait trait) {
            fieldTraits.put(fieldName, trait);
            allTraits.add(trait);
        }

        /**
         * Both getters return read-only views that still reflect later addTrait calls.
         */
        public Map<String, FieldTrait> getFieldTraits() {
            return Collections.unmodifiableMap(fieldTraits);
        }

        public Set<FieldTrait> getAllTraits() {
            return Collections.unmodifiableSet(allTraits);
        }

        /**
         * 查找特定特征的字段
         */
        public List<String> findFieldsByTrait(FieldTrait trait) {
            // Comparing with == is enough because enum constants are singletons. Matches come back
            // in column insertion order.
            List<String> fields = new ArrayList<>();
            for (Map.Entry<String, FieldTrait> entry : fieldTraits.entrySet()) {
                if (entry.getValue() == trait) {
                    fields.add(entry.getKey());
                }
            }
            return fields;
        }

        /**
         * 查找用户相关字段
         */
        public String findUserField() {
            // Returns the first column in insertion order with the trait, or null if none has it.
            // The three finders below work the same way.
            List<String> userFields = findFieldsByTrait(FieldTrait.USER);
            return userFields.isEmpty() ? null : userFields.get(0);
        }

        /**
         * 查找渠道字段
         */
        public String findChannelField() {
            List<String> channelFields = findFieldsByTrait(FieldTrait.CHANNEL);
            return channelFields.isEmpty() ? null : channelFields.get(0);
        }

        /**
         * 查找类目字段
         */
        public String findCategoryField() {
            List<String> categoryFields = findFieldsByTrait(FieldTrait.CATEGORY);
            return categoryFields.isEmpty() ? null : categoryFields.get(0);
        }

        /**
         * 查找时间字段
         */
        public String findTimeField() {
            List<String> timeFields = findFieldsByTrait(FieldTrait.TIME);
            return timeFields.isEmpty() ? null : timeFields.get(0);
        }

        public boolean hasTrait(FieldTrait trait) {
            return allTraits.contains(trait);
        }

        @Override
        public String toString() {
            return "TableFieldProfile{fieldCount=" + fieldTraits.size() +
                    ", traits=" + allTraits + "}";
        }
    }
}
