/*
 * Maps tool names to default acceptance-criteria texts and checks one criterion against a tool
 * result by keyword matching. getDefaults falls back to one generic criterion for unknown tools,
 * while hasDefaults tells whether a tool has its own entry. isCriterionMet lowercases the
 * criterion, tests it for Chinese keyword pairs in a fixed order and inspects known keys of a map
 * result; the first rule that decides returns. The tool argument plays no part in the check.
 */
package com.mivelor.server.agent.core.plan;

import java.util.List;
import java.util.Map;

/**
 * 工具级别的默认验收标准.
 */
public class AcceptanceCriteriaDefaults {

    /**
     * Keys must match tool names exactly, including case.
     */
    private static final Map<String, List<String>> TOOL_DEFAULTS = Map.ofEntries(
        Map.entry("executeQuery", List.of("查询成功返回结果集")),
        Map.entry("executeSqlSnippet", List.of("SQL 片段执行成功", "返回预期结果")),
        Map.entry("getTableSchema", List.of("成功获取表结构", "字段列表非空")),
        Map.entry("getMultiTableSchema", List.of("成功获取多表结构", "至少一个表的字段列表非空")),
        Map.entry("listProjects", List.of("成功获取项目列表")),
        Map.entry("listTables", List.of("成功获取表列表", "表数量 > 0")),
        Map.entry("getTablePartitions", List.of("成功获取分区信息")),
        Map.entry("getTableStatistics", List.of("成功获取表统计信息")),
        Map.entry("searchSqlKnowledge", List.of("搜索完成")),
        Map.entry("saveReport", List.of("报告成功保存", "返回报告 ID")),
        Map.entry("generateChart", List.of("图表成功生成", "返回图表配置")),
        Map.entry("addPartition", List.of("分区添加成功")),
        Map.entry("finish", List.of("所有前置步骤已完成", "总结内容非空"))
    );

    public static List<String> getDefaults(String tool) {
        // An unknown tool gets the single generic "step completed successfully" criterion, so the
        // returned list is never empty.
        return TOOL_DEFAULTS.getOrDefault(tool, List.of("步骤成功完成"));
    }

    public static boolean hasDefaults(String tool) {
        return TOOL_DEFAULTS.containsKey(tool);
    }

    @SuppressWarnings("unchecked")
    public static boolean isCriterionMet(String tool, String criterion, Object result) {
        // A null result fails every criterion.
        if (result == null) return false;

        // Lowercasing affects only Latin letters, such as the "id" test below; the Chinese
        // keywords are unaffected.
        String normalizedCriterion = criterion.toLowerCase();
        if (result instanceof Map<?, ?> rawResultMap) {
            // The cast is unchecked. Only get calls follow, so keys that are not strings simply
            // never match.
            Map<String, Object> resultMap = (Map<String, Object>) rawResultMap;

            Object success = resultMap.get("success");
            // An explicit success=false fails any criterion. A missing success key does not.
            if (Boolean.FALSE.equals(success)) {
                return false;
            }

            // A row-count criterion reads rowCount, then totalRows, then count. If that gives a
            // number it decides alone, so rowCount 0 fails even when data holds rows. If no number
            // is found, a data list is checked; failing both, later rules apply.
            if (normalizedCriterion.contains("行数") && normalizedCriterion.contains("> 0")) {
                Object rowCount = resultMap.get("rowCount");
                if (rowCount == null) rowCount = resultMap.get("totalRows");
                if (rowCount == null) rowCount = resultMap.get("count");
                if (rowCount instanceof Number) {
                    return ((Number) rowCount).intValue() > 0;
                }
                Object data = resultMap.get("data");
                if (data instanceof List) {
                    return !((List<?>) data).isEmpty();
                }
            }

            if (normalizedCriterion.contains("字段") && normalizedCriterion.contains("非空")) {
                // A multi-table criterion passes when any table in schemas has a non-empty columns
                // list. For example, {a:{columns:[]}, b:{columns:[id]}} passes. If schemas is
                // missing or is not a map, the single-table keys below are tried.
                if (normalizedCriterion.contains("表")) {
                    Object schemasObj = resultMap.get("schemas");
                    if (schemasObj instanceof Map<?, ?> rawSchemas) {
                        Map<String, Object> schemas = (Map<String, Object>) rawSchemas;
                        for (Map.Entry<String, Object> entry : schemas.entrySet()) {
                            if (entry.getValue() instanceof Map<?, ?> rawTableSchema) {
                                Map<String, Object> tableSchema = (Map<String, Object>) rawTableSchema;
                                Object columns = tableSchema.get("columns");
                                if (columns instanceof List && !((List<?>) columns).isEmpty()) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                }
                // The keys columns, fields and schema are tried in that order. A list or map
                // passes when it is non-empty; any other type falls through.
                Object columns = resultMap.get("columns");
                if (columns == null) columns = resultMap.get("fields");
                if (columns == null) columns = resultMap.get("schema");
                if (columns instanceof List) {
                    return !((List<?>) columns).isEmpty();
                } else if (columns instanceof Map) {
                    return !((Map<?, ?>) columns).isEmpty();
                }
            }

            // For "表数量 > 0", only a tables list is checked. If it is absent, no later rule
            // matches, and the criterion passes through the final return.
            if (normalizedCriterion.contains("表") && normalizedCriterion.contains("> 0")) {
                Object tables = resultMap.get("tables");
                if (tables instanceof List) {
                    return !((List<?>) tables).isEmpty();
                }
            }

            // Because the first non-null key wins, reportId "" fails even when an id key is
            // present.
            if (normalizedCriterion.contains("报告") && normalizedCriterion.contains("id")) {
                Object reportId = resultMap.get("reportId");
                if (reportId == null) reportId = resultMap.get("id");
                return reportId != null && !String.valueOf(reportId).isBlank();
            }

            if (normalizedCriterion.contains("图表") && normalizedCriterion.contains("配置")) {
                Object chartConfig = resultMap.get("chartConfig");
                if (chartConfig == null) chartConfig = resultMap.get("config");
                // Any non-null config passes, even an empty one.
                return chartConfig != null;
            }

            if (normalizedCriterion.contains("成功")) {
                // success cannot be FALSE here, since that case already returned, so this branch
                // always passes.
                return !Boolean.FALSE.equals(success);
            }

            if (normalizedCriterion.contains("非空")) {
                // A criterion that only asks for "non-empty" passes when the result map has at
                // least one entry.
                return !resultMap.isEmpty();
            }
        }

        // Both remaining paths return true, so non-map results and unrecognised criteria always
        // pass once the result is non-null.
        if (normalizedCriterion.contains("成功") || normalizedCriterion.contains("完成")) {
            return true;
        }

        return true;
    }
}
