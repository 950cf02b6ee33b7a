/*
 * Builds repair context from table schemas already fetched after a query fails, chosen by the kind
 * of error. enrich sorts the error message into column, table or partition. A missing-table error
 * returns the names of all known tables; other kinds list each referenced table that has a schema,
 * with columns for column errors and partition columns always. formatHint turns that map into one
 * paragraph of text, or null when the map is empty.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * SQL 错误上下文补充：executeQuery 失败后，按错误类别从已获取的表结构中取出修复所需的信息
 * （相关表的字段、分区列、已知表名），附在工具结果里，让下一轮不必再查一次表结构。
 */
@Component
public class SqlErrorContextEnricher {

    /** At most this many columns are listed per table. */
    private static final int MAX_COLUMNS = 40;

    private final SqlIdentifierClassifier classifier;

    /**
     * The classifier is initialised here, before any use, as its own documentation requires.
     */
    public SqlErrorContextEnricher() {
        this.classifier = new SqlIdentifierClassifier();
        this.classifier.init();
    }

    /**
     * Builds the error context for a failed SQL. Keys: "category" (column / table / partition),
     * "tables" (per referenced known table: name, columns, partitionColumns) and, for a missing
     * table, "knownTables". Empty when the error is of another kind or no schema is known.
     */
    public Map<String, Object> enrich(String sql, String errorMessage, AgentContext context) {
        Map<String, Object> enriched = new LinkedHashMap<>();
        if (errorMessage == null || errorMessage.isBlank() || context == null) {
            return enriched;
        }
        Map<String, AgentContext.TableSchema> schemas = context.getKnownTableSchemas();
        if (schemas == null || schemas.isEmpty()) {
            return enriched;
        }
        // The message is lower-cased once here, so categorize can match plain substrings.
        String category = categorize(errorMessage.toLowerCase(Locale.ROOT));
        if (category == null) {
            return enriched;
        }
        enriched.put("category", category);

        // A missing-table error needs no SQL parsing: it lists every known table name, skipping
        // null schemas and null names.
        if ("table".equals(category)) {
            List<String> knownTables = new ArrayList<>();
            for (AgentContext.TableSchema schema : schemas.values()) {
                if (schema != null && schema.getTableName() != null) {
                    knownTables.add(schema.getTableName());
                }
            }
            enriched.put("knownTables", knownTables);
            return enriched;
        }

        // Referenced tables are lower-cased last name segments, and a schema stored under any
        // other key form is not found and is skipped.
        SqlIdentifierClassifier.ClassificationContext ctx = classifier.buildContext(sql, schemas);
        List<Map<String, Object>> tables = new ArrayList<>();
        for (String table : ctx.getReferencedTables()) {
            AgentContext.TableSchema schema = schemas.get(table);
            if (schema == null) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("table", schema.getTableName());
            if ("column".equals(category) && schema.getColumns() != null) {
                List<String> columns = new ArrayList<>(schema.getColumns().keySet());
                // A column list longer than 40 keeps the first 40 in the map's key order, as a
                // subList view of the copied list.
                entry.put("columns", columns.size() > MAX_COLUMNS ? columns.subList(0, MAX_COLUMNS) : columns);
            }
            entry.put("partitionColumns", schema.getPartitionColumns() != null ? schema.getPartitionColumns() : List.of());
            tables.add(entry);
        }
        // When no referenced table has a schema, the category is removed too, so the caller gets
        // an empty map and formatHint returns null.
        if (tables.isEmpty()) {
            enriched.clear();
            return enriched;
        }
        enriched.put("tables", tables);
        return enriched;
    }

    /**
     * One-paragraph text of the context for the model, or null when there is nothing to add.
     */
    public String formatHint(Map<String, Object> enriched) {
        if (enriched == null || enriched.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Known tables come first, then one sentence per table, e.g. "表 orders 的字段: [id, amt]；分区列:
        // [ds]。".
        if (enriched.get("knownTables") instanceof List<?> known) {
            sb.append("已获取结构的表: ").append(known).append("。");
        }
        if (enriched.get("tables") instanceof List<?> tables) {
            for (Object item : tables) {
                if (!(item instanceof Map<?, ?> entry)) continue;
                sb.append("表 ").append(entry.get("table"));
                if (entry.get("columns") != null) {
                    sb.append(" 的字段: ").append(entry.get("columns"));
                }
                Object partitions = entry.get("partitionColumns");
                if (partitions instanceof List<?> p && !p.isEmpty()) {
                    sb.append("；分区列: ").append(p);
                }
                sb.append("。");
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private String categorize(String lower) {
        // Checked in the order column, table, partition, so a message that mentions both a column
        // and a partition counts as a column error. && binds tighter than ||, so the last test
        // needs both "column" and "cannot be resolved".
        if (lower.contains("column not found") || lower.contains("invalid column")
                || lower.contains("column") && lower.contains("cannot be resolved")) {
            return "column";
        }
        if (lower.contains("table not found") || lower.contains("table or view not found")) {
            return "table";
        }
        if (lower.contains("partition")) {
            return "partition";
        }
        return null;
    }
}
