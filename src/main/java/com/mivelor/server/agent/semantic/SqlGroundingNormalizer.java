package com.mivelor.server.agent.semantic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 基于正确 schema 规范化 SQL 中的字段别名。
 * <p>
 * 职责：
 * <ul>
 *   <li>基于目标表 schema 规范化 SQL 字段别名</li>
 *   <li>在多表候选之间消歧别名</li>
 *   <li>防止跨表别名映射（如 dim_campaign.campaign_name → fact_campaign.campaign_id）</li>
 * </ul>
 * </p>
 *
 * @see ColumnAliasResolver
 */
@Component
public class SqlGroundingNormalizer {

    private static final Logger log = LoggerFactory.getLogger(SqlGroundingNormalizer.class);

    private final ColumnAliasResolver columnAliasResolver;

    /** 字段引用模式：匹配 column / table.column / db.table.column，后面不紧跟 AS */
    private static final Pattern COLUMN_REF_PATTERN = Pattern.compile(
            "\\b([a-zA-Z_][a-zA-Z0-9_]*(?:\\.[a-zA-Z_][a-zA-Z0-9_]*){0,2})\\b" +
                    "(?![\\s]*(?:AS|as))"
    );

    /** SQL 关键字列表（不应被当作字段名替换） */
    private static final Set<String> SQL_KEYWORDS = Set.of(
            "SELECT", "FROM", "WHERE", "JOIN", "ON", "AND", "OR", "GROUP", "BY", "ORDER",
            "HAVING", "LIMIT", "OFFSET", "AS", "IN", "NOT", "IS", "NULL", "LIKE", "BETWEEN",
            "EXISTS", "CASE", "WHEN", "THEN", "ELSE", "END", "COUNT", "SUM", "AVG", "MIN", "MAX",
            "DISTINCT", "ALL", "ANY", "SOME", "UNION", "INTERSECT", "EXCEPT", "WITH", "INSERT",
            "UPDATE", "DELETE", "CREATE", "DROP", "ALTER", "TABLE", "INDEX", "INNER", "LEFT",
            "RIGHT", "FULL", "OUTER", "CROSS", "NATURAL", "USING"
    );

    public SqlGroundingNormalizer(ColumnAliasResolver columnAliasResolver) {
        this.columnAliasResolver = columnAliasResolver;
    }

    /**
     * 规范化 SQL 中的字段别名，确保与 schema 匹配。
     * <p>
     * 通过跳过非 SELECT 语句和歧义替换来保持 SQL 语义安全。
     * </p>
     *
     * @param sql         待规范化的 SQL
     * @param tableSchema 目标表 schema（含 "columns" 列表）
     * @param tableName   表名，用于日志记录
     * @return 规范化结果
     */
    public NormalizationResult normalize(String sql, Map<String, Object> tableSchema, String tableName) {
        // Null or blank input returns the SQL as given with no replacements, so callers can always
        // read getNormalizedSql.
        if (sql == null || sql.isBlank() || tableSchema == null || tableName == null) {
            return new NormalizationResult(sql, Collections.emptyMap(), false, "Invalid input");
        }

        // 只规范化 SELECT 语句
        if (!sql.trim().toUpperCase().startsWith("SELECT")) {
            // Only the leading keyword is checked, after trim and upper-casing, so a statement
            // opening with WITH is returned unchanged.
            return new NormalizationResult(sql, Collections.emptyMap(), false, "Not a SELECT statement");
        }

        // Column names come back lower-cased, so every membership test below lower-cases the
        // candidate first.
        Set<String> canonicalColumns = extractCanonicalColumns(tableSchema);
        if (canonicalColumns.isEmpty()) {
            return new NormalizationResult(sql, Collections.emptyMap(), false, "No columns in schema");
        }

        List<String> availableColumns = new ArrayList<>(canonicalColumns);
        Map<String, String> replacements = new LinkedHashMap<>();
        List<String> ambiguousAliases = new ArrayList<>();
        List<String> skippedKeywords = new ArrayList<>();

        Matcher matcher = COLUMN_REF_PATTERN.matcher(sql);
        // The pattern matches identifiers with up to two dots that are not directly followed by AS
        // or as; keywords and function names also match and are filtered below.
        while (matcher.find()) {
            String fullRef = matcher.group(1);
            String[] parts = fullRef.split("\\.");
            // For table.column or db.table.column, only the last segment is resolved; the
            // qualifier is kept.
            String columnName = parts[parts.length - 1]; // 取最后部分（处理 table.column）

            // 跳过 SQL 关键字
            if (SQL_KEYWORDS.contains(columnName.toUpperCase())) {
                skippedKeywords.add(columnName);
                continue;
            }

            // 仅在 schema 感知修正有意义时尝试
            if (!columnAliasResolver.shouldAttemptSchemaAwareCorrection(columnName)) {
                continue;
            }

            // 解析为目标表 schema 中的规范列名
            String corrected = columnAliasResolver.validateAndCorrect(columnName, availableColumns);

            // A null result or the same name in another case means the resolver had nothing to
            // change.
            if (corrected != null && !corrected.equalsIgnoreCase(columnName)) {
                // 检查修正名是否真的在当前 schema 中
                if (!canonicalColumns.contains(corrected.toLowerCase())) {
                    log.debug("[SqlGroundingNormalizer] Corrected '{}' -> '{}' but target column not in table '{}'",
                            columnName, corrected, tableName);
                    continue;
                }

                // 检查歧义：原始列名是否可能映射到多个列？
                if (columnAliasResolver.isAlias(columnName) && isAmbiguousAlias(columnName, corrected, tableSchema)) {
                    ambiguousAliases.add(columnName + " -> " + corrected);
                    log.warn("[SqlGroundingNormalizer] Ambiguous alias detected: {} -> {}", columnName, corrected);
                    continue; // 歧义——不替换
                }

                // 安全——加入替换列表
                replacements.put(fullRef, fullRef.replace(columnName, corrected));
                log.debug("[SqlGroundingNormalizer] Schema-aware replacement: {} -> {}", fullRef, fullRef.replace(columnName, corrected));
            }
        }

        if (replacements.isEmpty()) {
            String reason = ambiguousAliases.isEmpty() ? "No aliases to normalize" : "Ambiguous aliases: " + ambiguousAliases;
            // hasAmbiguity is true only on this no-replacement path; once any replacement is made,
            // the result below reports false even if some aliases were skipped.
            return new NormalizationResult(sql, Collections.emptyMap(), !ambiguousAliases.isEmpty(), reason);
        }

        // 应用替换
        String normalizedSql = sql;
        // Substitution is plain text over the whole SQL, in map order, so a later key can also
        // match text produced by an earlier replacement.
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            normalizedSql = normalizedSql.replace(entry.getKey(), entry.getValue());
        }

        log.info("[SqlGroundingNormalizer] Normalized {} aliases in SQL for table '{}': {}", replacements.size(), tableName, replacements.keySet());

        return new NormalizationResult(normalizedSql, replacements, false, "Normalized " + replacements.size() + " aliases");
    }

    /**
     * 规范化多个表引用的 SQL（JOIN 场景），无 schema 上下文。
     * <p>
     * 没有表 schema 时无法安全地判断哪个表拥有哪个列，因此不修改 SQL——
     * 请使用带 schema 的 {@link #normalizeMultiTable(String, Map)}。
     * </p>
     *
     * @param sql          待规范化的 SQL
     * @param involvedTables 所有涉及的表
     * @return 未修改的 SQL 及原因
     */
    public NormalizationResult normalizeMultiTable(String sql, Set<String> involvedTables) {
        // This overload never changes the SQL; it only reports why.
        if (sql == null || sql.isBlank() || involvedTables == null || involvedTables.isEmpty()) {
            return new NormalizationResult(sql, Collections.emptyMap(), false, "Invalid input");
        }

        // 无 schema 上下文时，故意跳过 SQL 修改
        return new NormalizationResult(sql, Collections.emptyMap(), false, "Skipped multi-table normalization without schema context");
    }

    /**
     * 使用完整 schema 上下文的多表规范化。
     *
     * @param sql          待规范化的 SQL
     * @param schemas      表名→schema 的映射
     * @return 规范化后的 SQL
     */
    public NormalizationResult normalizeMultiTable(String sql, Map<String, Map<String, Object>> schemas) {
        // Without a preferred table, only corrections that land in exactly one table are applied.
        return normalizeMultiTable(sql, schemas, null);
    }

    /**
     * 使用完整 schema 上下文和优先事实表的多表规范化。
     * <p>
     * 规范化策略：
     * <ol>
     *   <li>对每个字段尝试在优先表（fact table）中匹配</li>
     *   <li>如果优先表无匹配，回退到其他表</li>
     *   <li>如果多表匹配且无法消歧，跳过替换</li>
     * </ol>
     * </p>
     *
     * @param sql                待规范化的 SQL
     * @param schemas            表名→schema 的映射
     * @param preferredFactTable 目标事实表名，用于优先匹配；可为 null
     * @return 规范化后的 SQL
     */
    public NormalizationResult normalizeMultiTable(String sql, Map<String, Map<String, Object>> schemas, String preferredFactTable) {
        if (sql == null || sql.isBlank() || schemas == null || schemas.isEmpty()) {
            return new NormalizationResult(sql, Collections.emptyMap(), false, "Invalid input");
        }

        Map<String, String> replacements = new LinkedHashMap<>();
        List<String> ambiguousSkipped = new ArrayList<>();

        // 预构建每个表的规范列集合
        Map<String, Set<String>> perTableColumns = new LinkedHashMap<>();
        Set<String> allCanonicalColumns = new LinkedHashSet<>();
        Set<String> preferredColumns = new LinkedHashSet<>();

        // Column sets are kept per schema key. If several keys match the preferred table, their
        // columns are merged into preferredColumns.
        for (Map.Entry<String, Map<String, Object>> entry : schemas.entrySet()) {
            Set<String> cols = extractCanonicalColumns(entry.getValue());
            perTableColumns.put(entry.getKey(), cols);
            allCanonicalColumns.addAll(cols);
            // 判断是否为优先事实表（支持短表名和完整名匹配）
            if (preferredFactTable != null && isTableNameMatch(entry.getKey(), preferredFactTable)) {
                preferredColumns.addAll(cols);
            }
        }

        // 记录优先表匹配信息（用于调试）
        if (preferredFactTable != null) {
            log.debug("[SqlGroundingNormalizer] preferredFactTable={}, preferredColumns={}, totalColumns={}",
                    preferredFactTable, preferredColumns.size(), allCanonicalColumns.size());
        }

        Matcher matcher = COLUMN_REF_PATTERN.matcher(sql);
        while (matcher.find()) {
            String fullRef = matcher.group(1);
            String[] parts = fullRef.split("\\.");

            // 带限定名的引用（table.column）不处理
            if (parts.length > 1) {
                continue;
            }

            String columnName = parts[0];

            // 跳过 SQL 关键字
            if (SQL_KEYWORDS.contains(columnName.toUpperCase())) {
                continue;
            }

            if (!columnAliasResolver.shouldAttemptSchemaAwareCorrection(columnName)) {
                continue;
            }

            // 优先在目标事实表中匹配
            String corrected = resolveSchemaAwareMultiTableColumn(columnName, preferredColumns, perTableColumns);

            if (corrected != null && !corrected.equalsIgnoreCase(columnName)) {
                // 统计该列在多少张表中出现
                long tableCount = perTableColumns.values().stream()
                        .filter(cols -> cols.contains(corrected.toLowerCase()))
                        .count();

                // 多表匹配且没有优先事实表时，跳过替换
                if (tableCount > 1 && preferredColumns.isEmpty()) {
                    ambiguousSkipped.add(columnName + " -> " + corrected + " (in " + tableCount + " tables)");
                    log.warn("[SqlGroundingNormalizer] Ambiguous multi-table correction: {} -> {} exists in {} tables, skipping",
                            columnName, corrected, tableCount);
                    continue;
                }

                // The key is a bare name, so the value is just the corrected column with no
                // qualifier.
                replacements.put(fullRef, corrected);
            }
        }

        if (replacements.isEmpty()) {
            String reason = ambiguousSkipped.isEmpty()
                    ? "No aliases to normalize"
                    : "Ambiguous: " + ambiguousSkipped;
            return new NormalizationResult(sql, Collections.emptyMap(), !ambiguousSkipped.isEmpty(), reason);
        }

        String normalizedSql = sql;
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            normalizedSql = normalizedSql.replace(entry.getKey(), entry.getValue());
        }

        log.info("[SqlGroundingNormalizer] Normalized {} aliases across {} tables (preferred={}): {}",
                replacements.size(), schemas.size(), preferredFactTable, replacements.keySet());

        // Unlike the single-table path, hasAmbiguity stays true here even when some replacements
        // were applied.
        return new NormalizationResult(normalizedSql, replacements, !ambiguousSkipped.isEmpty(),
                "Normalized " + replacements.size() + " aliases across " + schemas.size() + " tables" +
                        (ambiguousSkipped.isEmpty() ? "" : ", skipped ambiguous: " + ambiguousSkipped));
    }

    /**
     * 判断 schema key 与优先事实表名是否匹配（支持短表名和完整名）。
     * <p>
     * 匹配规则：
     * <ul>
     *   <li>schemaKey 精确等于 preferredFactTable（忽略大小写）</li>
     *   <li>schemaKey 以 "." + preferredFactTable 结尾</li>
     *   <li>preferredFactTable 以 "." + schemaKey 结尾</li>
     *   <li>短名匹配：取最后一段后比较</li>
     * </ul>
     * </p>
     *
     * @param schemaKey          schema map 中的表名（可能是完整数据库名.表名）
     * @param preferredFactTable 优先事实表名（可能是完整数据库名.表名或短名）
     * @return true 表示匹配
     */
    private boolean isTableNameMatch(String schemaKey, String preferredFactTable) {
        // Example: db.fact_order matches fact_order through the suffix rule. a.t and b.t also
        // match through the short-name rule, because different qualifiers are ignored.
        if (schemaKey == null || preferredFactTable == null) {
            return false;
        }
        // 精确匹配（忽略大小写）
        if (schemaKey.equalsIgnoreCase(preferredFactTable)) {
            return true;
        }
        // 一方以另一方结尾（处理 db.schemaKey vs table 的场景）
        if (schemaKey.toLowerCase().endsWith("." + preferredFactTable.toLowerCase())) {
            return true;
        }
        if (preferredFactTable.toLowerCase().endsWith("." + schemaKey.toLowerCase())) {
            return true;
        }
        // 短表名匹配：取最后一段
        String shortKey = schemaKey.contains(".") ? schemaKey.substring(schemaKey.lastIndexOf('.') + 1) : schemaKey;
        String shortPref = preferredFactTable.contains(".") ? preferredFactTable.substring(preferredFactTable.lastIndexOf('.') + 1) : preferredFactTable;
        return shortKey.equalsIgnoreCase(shortPref);
    }

    /**
     * 多表场景下，优先在目标事实表中解析规范列名。
     * <p>
     * 策略：
     * <ol>
     *   <li>若 preferredColumns 非空，先在优先表中尝试解析</li>
     *   <li>若优先表无匹配且 perTableColumns 中有多表匹配，返回 null（跳过替换）</li>
     *   <li>若仅一张表匹配到，使用该映射</li>
     * </ol>
     * </p>
     */
    private String resolveSchemaAwareMultiTableColumn(String columnName,
            Set<String> preferredColumns,
            Map<String, Set<String>> perTableColumns) {
        // 1. 优先在目标事实表中解析
        List<String> preferredAvailable = new ArrayList<>(preferredColumns);
        // A match in the preferred table wins even if the same column also exists in other tables.
        if (!preferredAvailable.isEmpty()) {
            String corrected = columnAliasResolver.validateAndCorrect(columnName, preferredAvailable);
            if (corrected != null && !corrected.equalsIgnoreCase(columnName)
                    && preferredColumns.contains(corrected.toLowerCase())) {
                return corrected;
            }
        }

        // 2. 回退到跨表查找
        List<String> allAvailable = perTableColumns.values().stream()
                .flatMap(Collection::stream)
                .distinct()
                .toList();

        // The fallback is tried even when a preferred table was given but had no match. Its answer
        // is accepted only if exactly one table owns the column.
        String corrected = columnAliasResolver.validateAndCorrect(columnName, allAvailable);
        if (corrected != null && !corrected.equalsIgnoreCase(columnName)) {
            // 检查是否仅在一张表中出现
            long tableCount = perTableColumns.values().stream()
                    .filter(cols -> cols.contains(corrected.toLowerCase()))
                    .count();
            return tableCount == 1 ? corrected : null;
        }
        return null;
    }

    /**
     * 从 schema map 中提取规范列名（小写）。
     * "columns" 列表的元素可以是带 "name" 的 Map，也可以是列名字符串。
     */
    private Set<String> extractCanonicalColumns(Map<String, Object> tableSchema) {
        Set<String> columns = new LinkedHashSet<>();
        // A missing or non-list columns entry yields an empty set. Map items without name and
        // items of other types are skipped, and duplicates collapse after lower-casing.
        Object columnsObj = tableSchema.get("columns");
        if (columnsObj instanceof List<?>) {
            for (Object col : (List<?>) columnsObj) {
                if (col instanceof Map<?,?> map) {
                    Object name = map.get("name");
                    if (name != null) columns.add(name.toString().toLowerCase());
                } else if (col instanceof String s) {
                    columns.add(s.toLowerCase());
                }
            }
        }
        return columns;
    }

    /**
     * 检查别名是否可能映射到多个规范列：
     * schema 中有多个列以该别名开头时视为歧义。
     */
    private boolean isAmbiguousAlias(String alias, String canonical, Map<String, Object> tableSchema) {
        Set<String> columns = extractCanonicalColumns(tableSchema);
        int matchCount = 0;
        for (String col : columns) {
            // A column equal to the alias also counts as a prefix match.
            if (col.startsWith(alias.toLowerCase())) {
                matchCount++;
            }
        }
        return matchCount > 1;
    }

    /**
     * SQL 规范化结果。
     *
     * @param normalizedSql  经过别名修复的 SQL
     * @param replacements   从原始字段到修正字段的映射
     * @param hasAmbiguity   是否检测到任何歧义别名
     * @param reason         规范化结果的说明
     */
    public static class NormalizationResult {
        private final String normalizedSql;
        private final Map<String, String> replacements;
        private final boolean hasAmbiguity;
        private final String reason;

        /**
         * The replacements map is kept as passed; both wasNormalized and hasReplacements test only
         * whether it is non-empty.
         */
        public NormalizationResult(String normalizedSql, Map<String, String> replacements,
                                   boolean hasAmbiguity, String reason) {
            this.normalizedSql = normalizedSql;
            this.replacements = replacements;
            this.hasAmbiguity = hasAmbiguity;
            this.reason = reason;
        }

        public String getNormalizedSql() { return normalizedSql; }
        public Map<String, String> getReplacements() { return replacements; }
        public boolean hasAmbiguity() { return hasAmbiguity; }
        public String getReason() { return reason; }
        public boolean wasNormalized() { return !replacements.isEmpty(); }
        public boolean hasReplacements() { return !replacements.isEmpty(); }
    }
}
