package com.mivelor.server.agent.semantic;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Column alias resolver — canonicalizes user-facing aliases/synonyms to actual schema field names.
 * 
 * <p>Users use alternative names for the same concept (e.g. "spent" instead of "cost",
 * "impression" instead of "impression_cnt"). This class maintains a synonym dictionary for
 * commonly confused column names and provides:</p>
 * <ol>
 *   <li>Forward mapping: fieldName → canonical name (e.g. "spent" → "cost")</li>
 *   <li>Prompt hints: confirmed column names from known schemas for LLM prompt injection</li>
 * </ol>
 * 
 * <p>Lookups are case-insensitive; if no match is found, the original name is returned unchanged.</p>
 */
@Component
public class ColumnAliasResolver {

    private static final Logger log = LoggerFactory.getLogger(ColumnAliasResolver.class);
    
    /**
     * Candidate field names that warrant schema-aware validation instead of blind replacement.
     *
     * <p>Unlike {@link #ALIAS_TO_CANONICAL}, this is not a mapping table; it only marks names
     * for which schema-aware correction is worth attempting.</p>
     */
    private static final Set<String> SCHEMA_AWARE_CANDIDATES = Set.of(
        // ── 成本字段 ──
        "cost", "spent", "spend", "expense", "费用", "花费",

        // ── 曝光字段 ──
        "impression", "impressions", "imp", "曝光", "展现",

        // ── 点击字段 ──
        "click", "clicks", "clk", "点击", "点击率",

        // ── 点击率/CPC字段 ──
        "ctr", "click_rate", "clickthrough_rate", "cpc", "cost_per_click", "单次点击成本",

        // ── ROI字段 ──
        "roi", "roi_value", "投资回报率",

        // ── 收入字段 ──
        "revenue", "income", "income_amount", "收入", "收益",

        // ── 日期字段 ──
        "date", "day", "ds", "stat_date", "event_date", "日期", "时间"
    );

    /**
     * Alias/synonym map.
     * <p>
     * Structure: lowercase(alias) → canonical(field_name)
     */
    private static final Map<String, String> ALIAS_TO_CANONICAL = new LinkedHashMap<>();
    
    static {
        // ── 成本字段 ──
        ALIAS_TO_CANONICAL.put("spent", "cost");
        ALIAS_TO_CANONICAL.put("spend", "cost");
        ALIAS_TO_CANONICAL.put("expense", "cost");
        ALIAS_TO_CANONICAL.put("费用", "cost");
        ALIAS_TO_CANONICAL.put("花费", "cost");

        // ── 曝光字段 ──
        ALIAS_TO_CANONICAL.put("impression", "impression_cnt");
        ALIAS_TO_CANONICAL.put("impressions", "impression_cnt");
        ALIAS_TO_CANONICAL.put("imp", "impression_cnt");
        ALIAS_TO_CANONICAL.put("exposure", "impression_cnt");
        ALIAS_TO_CANONICAL.put("曝光", "impression_cnt");
        ALIAS_TO_CANONICAL.put("展现", "impression_cnt");
        
        // ── 点击字段 ──
        ALIAS_TO_CANONICAL.put("click", "click_cnt");
        ALIAS_TO_CANONICAL.put("clicks", "click_cnt");
        ALIAS_TO_CANONICAL.put("clk", "click_cnt");
        ALIAS_TO_CANONICAL.put("点击", "click_cnt");

        // ── 点击率字段 ──
        ALIAS_TO_CANONICAL.put("click_rate", "ctr");
        ALIAS_TO_CANONICAL.put("clickthrough_rate", "ctr");
        ALIAS_TO_CANONICAL.put("点击率", "ctr");

        // ── 单次点击成本字段 ──
        ALIAS_TO_CANONICAL.put("cost_per_click", "cpc");
        ALIAS_TO_CANONICAL.put("单次点击成本", "cpc");

        // ── ROI字段 ──
        ALIAS_TO_CANONICAL.put("roi_value", "roi");
        ALIAS_TO_CANONICAL.put("投资回报率", "roi");

        // ── 收入字段 ──
        ALIAS_TO_CANONICAL.put("income", "revenue");
        ALIAS_TO_CANONICAL.put("income_amount", "revenue");
        ALIAS_TO_CANONICAL.put("收入", "revenue");
        ALIAS_TO_CANONICAL.put("收益", "revenue");
    }
    
    /**
     * Resolve an alias or synonym to its canonical field name.
     * 
     * @param fieldName the field name to resolve (may be alias or original)
     * @return canonical field name if found in map, otherwise return original unchanged
     */
    public String resolve(String fieldName) {
        // A null name stays null. A name that is not an alias comes back exactly as given,
        // untrimmed and in its original case; e.g. " Cost " is returned unchanged while " Spent "
        // becomes "cost".
        if (fieldName == null) return null;
        
        // Map keys must be lowercase for this lookup to hit. Lowercasing leaves the Chinese
        // aliases unchanged.
        String normalized = fieldName.toLowerCase().trim();
        String canonical = ALIAS_TO_CANONICAL.get(normalized);
        
        if (canonical != null) {
            log.debug("[ColumnAliasResolver] Resolved alias '{}' → '{}'", fieldName, canonical);
            return canonical;
        }
        
        // No match found — return original (may be correct canonical name already)
        return fieldName;
    }
    
    /**
     * Batch-translate a list of field names.
     * 
     * @param fieldNames list of potentially aliased field names
     * @return new list with canonicalized names (originals preserved where no match)
     */
    public List<String> resolveAll(List<String> fieldNames) {
        // A null list gives an empty list. Null elements inside the list stay null.
        if (fieldNames == null) return Collections.emptyList();
        
        return fieldNames.stream()
            .map(this::resolve)
            .collect(Collectors.toList());
    }
    
    /**
     * Check if a field name is a known alias that should be replaced.
     */
    public boolean isAlias(String fieldName) {
        if (fieldName == null) return false;
        return ALIAS_TO_CANONICAL.containsKey(fieldName.toLowerCase().trim());
    }

    /**
     * Check whether a field name should be passed through schema-aware validation.
     *
     * <p>This is broader than {@link #isAlias(String)}: it covers both known high-frequency candidates
     * and mapped aliases so callers can defer the final decision to the currently discovered schema.</p>
     */
    public boolean shouldAttemptSchemaAwareCorrection(String fieldName) {
        // Blank names are rejected here, though resolve and isAlias accept them. This covers
        // canonical names such as "cost" or "ds" that are not alias keys, and aliases such as
        // "exposure" that are absent from the candidate set.
        if (fieldName == null || fieldName.isBlank()) return false;
        String normalized = fieldName.toLowerCase().trim();
        return ALIAS_TO_CANONICAL.containsKey(normalized) || SCHEMA_AWARE_CANDIDATES.contains(normalized);
    }
    
    /**
     * Get canonical name for a known alias.
     * Returns null if not found (case-insensitive lookup).
     */
    public String getCanonicalName(String alias) {
        if (alias == null) return null;
        return ALIAS_TO_CANONICAL.get(alias.toLowerCase().trim());
    }
    
    /**
     * Replace all known aliases in a SQL string with their canonical forms.
     * Uses word-boundary matching to avoid partial replacements.
     * 
     * @param sql original SQL string possibly containing aliases
     * @return SQL with aliases replaced by canonical names
     */
    public String resolveInSql(String sql) {
        if (sql == null || sql.isBlank()) return sql;
        
        String result = sql;
        // Sort by length descending to avoid partial replacements (e.g., "impression" before "imp")
        List<String> aliases = ALIAS_TO_CANONICAL.keySet().stream()
            .sorted((a, b) -> b.length() - a.length())
            .toList();
        
        // Aliases of equal length keep the map's insertion order, because the sort is stable.
        for (String alias : aliases) {
            String canonical = ALIAS_TO_CANONICAL.get(alias);
            
            // Word boundary replacement — only replace whole words, not substrings
            Pattern pattern = Pattern.compile(
                "\\b" + alias + "\\b", 
                Pattern.CASE_INSENSITIVE
            );
            // Each alias is compiled verbatim as a regex and each canonical name is used as
            // replacement text. Keys must therefore hold no regex metacharacters, and values no
            // "$" or "\". Matching is purely textual, so whole-word hits inside quoted literals or
            // qualified names like t.spend are rewritten too.
            Matcher matcher = pattern.matcher(result);
            
            // find only decides whether to log; replaceAll rescans from the start.
            if (matcher.find()) {
                result = matcher.replaceAll(canonical);
                log.debug("[ColumnAliasResolver] Replaced '{}' → '{}' in SQL", alias, canonical);
            }
        }
        
        return result;
    }
    
    /**
     * Validate and auto-fix a column name based on available schema columns.
     * Performs fuzzy matching when exact match fails.
     * 
     * @param fieldName the field name to validate (may be alias)
     * @param availableColumns list of actual column names from database schema
     * @return validated/corrected column name, or the resolved name if no good match found
     */
    public String validateAndCorrect(String fieldName, List<String> availableColumns) {
        if (fieldName == null || availableColumns == null || availableColumns.isEmpty()) {
            return fieldName;
        }
        
        // 1. Resolve known aliases
        String resolved = resolve(fieldName);
        
        // 2. Exact match (case-insensitive)
        Set<String> availableLower = availableColumns.stream()
            .map(c -> c.toLowerCase())
            .collect(Collectors.toSet());
        
        // A real column named like an alias stays as written. Otherwise the alias-resolved name
        // is taken, and both win over fuzzy matching. An exact hit returns the caller's spelling,
        // not the schema's casing.
        if (availableLower.contains(fieldName.toLowerCase())) {
            return fieldName; // Original field name exists as-is
        }
        
        if (availableLower.contains(resolved.toLowerCase())) {
            return resolved; // Perfect match, no correction needed
        }
        
        // 3. Fuzzy match — column and field name contain one another as substring
        for (String column : availableColumns) {
            // Fuzzy matching uses the original name, not the resolved one, and the first column in
            // list order wins. For example, "cost" with columns ["total_cost"] returns
            // "total_cost", spelled as in the schema.
            if (column.toLowerCase().contains(fieldName.toLowerCase()) || 
                fieldName.toLowerCase().contains(column.toLowerCase())) {
                log.debug("[ColumnAliasResolver] Fuzzy matched '{}' → '{}'", fieldName, column);
                return column;
            }
        }
        
        log.warn("[ColumnAliasResolver] No match found for '{}' in available columns: {}", 
            fieldName, availableColumns);
        // This result may not exist in the schema, so callers cannot assume it names a real
        // column.
        return resolved; // Return best resolved name even if not found in schema
    }
    
    /**
     * Generate a compact column-name hint string for LLM prompt injection.
     * Only shows hints for columns that appear in collectedSchemas.
     * 
     * @param collectedSchemas discovered table schemas (table → available columns)
     * @return formatted hint block or empty string if no relevant columns
     */
    public String generateMappingHint(Map<String, ? extends Collection<String>> collectedSchemas) {
        // Build set of all known column names from collected schemas (case-insensitive)
        Set<String> knownColumns = new HashSet<>();
        // Column names are lowercased so the candidate checks below are case-insensitive. Null
        // column collections are skipped.
        if (collectedSchemas != null) {
            for (Map.Entry<String, ? extends Collection<String>> entry : collectedSchemas.entrySet()) {
                if (entry.getValue() != null) {
                    for (String col : entry.getValue()) {
                        knownColumns.add(col.toLowerCase());
                    }
                }
            }
        }
        
        // If no schema data available, return empty (don't inject hints when we can't confirm correctness)
        if (knownColumns.isEmpty()) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("**字段名提示（基于已知表结构）**:\n");
        
        // ── 成本相关 ──
        appendColumnHintIfExists(sb, "成本", knownColumns, "cost", "cost_amount", "total_cost");
        
        // ── 曝光相关 ──
        appendColumnHintIfExists(sb, "曝光", knownColumns, "impression_cnt", "impressions", "impression");
        
        // ── 点击相关 ──
        appendColumnHintIfExists(sb, "点击", knownColumns, "click_cnt", "clicks", "click");
        
        // ── 点击率 ──
        appendColumnHintIfExists(sb, "点击率", knownColumns, "ctr", "click_rate", "clickthrough_rate");
        
        // ── 单次点击成本 ──
        appendColumnHintIfExists(sb, "CPC", knownColumns, "cpc", "cost_per_click");
        
        // ── ROI ──
        appendColumnHintIfExists(sb, "ROI", knownColumns, "roi", "roi_value", "roi_rate");
        
        // ── 收入 ──
        appendColumnHintIfExists(sb, "收入", knownColumns, "revenue", "revenue_amount", "income", "income_amount");
        
        // ── 日期相关 ──
        appendColumnHintIfExists(sb, "日期", knownColumns, "ds", "stat_date", "event_date", "dt", "register_date");
        
        // ── 转化相关 ──
        appendColumnHintIfExists(sb, "转化", knownColumns, "conversion_cnt", "conversions", "convert_cnt");
        
        // Checks whether any hint line followed the header. This literal must stay identical to
        // the header appended above.
        if (sb.length() > "**字段名提示（基于已知表结构）**:\n".length()) {
            sb.append("\n请严格使用上述已确认的字段名，不要猜测别名。\n");
            return sb.toString();
        }
        
        return "";
    }
    
    /**
     * Helper method: append the first candidate that exists in knownColumns, if any.
     */
    private void appendColumnHintIfExists(StringBuilder sb, String label, Set<String> knownColumns, String... candidates) {
        // Candidates are in preference order. Only the first one present is emitted, one line per
        // label, spelled as the candidate rather than as in the schema.
        for (String col : candidates) {
            if (knownColumns.contains(col.toLowerCase())) {
                sb.append("- ").append(label).append(": **").append(col).append("**\n");
                return;
            }
        }
        // If none exists, skip this hint entirely
    }

    /**
     * Generate mapping hint without schema context; this yields an empty string.
     * Prefer the version with collectedSchemas parameter.
     */
    public String generateMappingHint() {
        // Passing null leaves knownColumns empty, so this always returns "".
        return generateMappingHint(null);
    }
    
    /**
     * Get all known mappings for debugging/diagnostics.
     */
    public Map<String, String> getAllMappings() {
        // Read-only view of the static map, which is filled once in the static initializer and not
        // modified afterwards. Iteration follows insertion order.
        return Collections.unmodifiableMap(ALIAS_TO_CANONICAL);
    }
}
