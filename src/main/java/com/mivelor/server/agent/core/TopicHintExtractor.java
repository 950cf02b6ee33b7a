/*
 * Builds a short topic line for a group of ReAct steps from the tables the steps touch and the
 * kinds of tool they ran. generateGroupSummary looks at each step's action and maps the tool name
 * through TOOL_TOPICS. It then calls collectTables to gather table names from the action's
 * arguments into an insertion-ordered set. Finally it joins the table part and the topic part with
 * '；', leaving out any part that is empty.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从一组 ReAct 步骤中提取主题提示（涉及的表与做过的事），用于上下文压缩时的摘要标题。
 */
public final class TopicHintExtractor {

    /** Returned when the steps name no table and run no known tool. */
    public static final String GENERIC_HINT = "分析步骤";

    /**
     * Upper limit on the number of table names printed; any further names are replaced by a
     * trailing ' 等'.
     */
    private static final int MAX_TABLES = 5;

    /**
     * Captures the name after FROM or JOIN. Dots are allowed, so schema.table stays one name; a
     * subquery such as "FROM (SELECT" does not match, because '(' cannot start a name.
     */
    private static final Pattern SQL_TABLE_PATTERN = Pattern.compile(
            "\\b(?:FROM|JOIN)\\s+([A-Za-z_][\\w.]*)", Pattern.CASE_INSENSITIVE);

    /**
     * Several tools share one topic. The LinkedHashSet in generateGroupSummary keeps each topic
     * only once, in the order it was first seen.
     */
    private static final Map<String, String> TOOL_TOPICS = Map.of(
            "getTableSchema", "表结构",
            "getMultiTableSchema", "表结构",
            "listTables", "表列表",
            "getTablePartitions", "分区",
            "getTableStatistics", "表统计",
            "executeQuery", "数据查询",
            "executeSqlSnippet", "数据查询",
            "searchSqlKnowledge", "SQL 知识",
            "generateChart", "图表",
            "saveReport", "报告");

    private TopicHintExtractor() {}

    /**
     * For example a schema lookup of orders and two queries on orders and users give
     * "表: orders, users；表结构、数据查询". Null or empty steps give {@value #GENERIC_HINT}.
     */
    public static String generateGroupSummary(List<ReActResult.ReActStep> steps) {
        if (steps == null || steps.isEmpty()) {
            return GENERIC_HINT;
        }
        Set<String> tables = new LinkedHashSet<>();
        Set<String> topics = new LinkedHashSet<>();
        for (ReActResult.ReActStep step : steps) {
            // A null step, a step without an action, or an action without a tool adds neither a
            // topic nor any tables.
            ReActResult.Action action = step != null ? step.getAction() : null;
            if (action == null || action.getTool() == null) {
                continue;
            }
            String topic = TOOL_TOPICS.get(action.getTool());
            if (topic != null) {
                topics.add(topic);
            }
            collectTables(action.getArgs(), tables);
        }
        List<String> parts = new ArrayList<>();
        if (!tables.isEmpty()) {
            // With seven distinct tables, the first five in first-seen order are printed, followed
            // by ' 等'.
            List<String> shown = new ArrayList<>(tables).subList(0, Math.min(MAX_TABLES, tables.size()));
            parts.add("表: " + String.join(", ", shown) + (tables.size() > MAX_TABLES ? " 等" : ""));
        }
        if (!topics.isEmpty()) {
            parts.add(String.join("、", topics));
        }
        return parts.isEmpty() ? GENERIC_HINT : String.join("；", parts);
    }

    /**
     * Tables named in the usual argument keys, plus FROM/JOIN targets of a sql/query argument.
     */
    private static void collectTables(Map<String, Object> args, Set<String> tables) {
        if (args == null) {
            return;
        }
        for (String key : List.of("table", "tableName", "table_name")) {
            // Names are trimmed but keep their case, so 'Orders' and 'orders' count as two tables.
            if (args.get(key) instanceof String s && !s.isBlank()) {
                tables.add(s.trim());
            }
        }
        Object many = args.get("tables");
        if (many instanceof List<?> list) {
            for (Object item : list) {
                // String.valueOf lets list items that are not strings, such as numbers, through as
                // their text form.
                if (item != null && !String.valueOf(item).isBlank()) {
                    tables.add(String.valueOf(item).trim());
                }
            }
        } else if (many instanceof String s && !s.isBlank()) {
            for (String part : s.split(",")) {
                if (!part.isBlank()) {
                    tables.add(part.trim());
                }
            }
        }
        // 'sql' takes precedence over 'query'. A non-null 'sql' value that is not a String means
        // neither argument is scanned.
        Object sql = args.get("sql") != null ? args.get("sql") : args.get("query");
        if (sql instanceof String text) {
            Matcher m = SQL_TABLE_PATTERN.matcher(text);
            while (m.find()) {
                // Names found in the SQL are added as matched, without trimming; the character
                // class already excludes whitespace.
                tables.add(m.group(1));
            }
        }
    }
}
