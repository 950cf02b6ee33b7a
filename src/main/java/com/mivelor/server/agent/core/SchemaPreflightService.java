/*
 * Statically checks a SQL text against table schemas already fetched, before it is submitted, and
 * returns every finding in a PreflightResult. preflight sanitizes the SQL once and builds a
 * classification context from the raw SQL and the schemas. It then runs four independent checks,
 * each appending to one shared warnings list, so the list order is the check order, which is also
 * the order getBlockingCode scans. Every check emits an error-severity finding, and only
 * MISSING_FROM_CLAUSE and IDENTIFIER_MISCLASSIFICATION make a result blocking. Names with no
 * fetched schema, and text the patterns cannot read, produce no finding.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 表结构预检：在提交 SQL 前，用已通过 getTableSchema 获取的表结构做静态检查。
 *
 * <ul>
 *   <li><b>MISSING_FROM_CLAUSE</b>（阻断）：SELECT 引用了已知表的字段却没有 FROM 子句</li>
 *   <li><b>IDENTIFIER_MISCLASSIFICATION</b>（阻断）：FROM/JOIN 位置放的是字段或函数调用</li>
 *   <li><b>UNKNOWN_COLUMN</b>（错误）：别名.字段 引用的字段不在该表结构中</li>
 *   <li><b>DUPLICATE_COLUMN_ALIAS</b>（错误）：同一 SELECT 列表中重复的列别名</li>
 * </ul>
 *
 * <p>只检查能确定的情况：未获取结构的表、无法解析的写法一律放行，由引擎报错兜底。</p>
 */
@Service
public class SchemaPreflightService {

    private static final Logger log = LoggerFactory.getLogger(SchemaPreflightService.class);

    /**
     * getErrors compares severity strings by exact, case-sensitive equality, and every check in
     * this class creates its findings with SEVERITY_ERROR.
     */
    public static final String SEVERITY_ERROR = "error";
    public static final String SEVERITY_WARNING = "warning";

    /** Codes that block with their own error code instead of the generic SCHEMA_PREFLIGHT. */
    private static final Set<String> BLOCKING_TYPES = Set.of("MISSING_FROM_CLAUSE", "IDENTIFIER_MISCLASSIFICATION");

    /**
     * Matches qualifier.column with optional spaces around the dot, e.g. "o . amount". The
     * trailing word boundary stops the engine from shortening the second name to get past the
     * lookahead, so "t.fn(" yields no match at all rather than "t.f".
     */
    private static final Pattern QUALIFIED_COLUMN_PATTERN =
            Pattern.compile("\\b([A-Za-z_]\\w*)\\s*\\.\\s*([A-Za-z_]\\w*)\\b(?!\\s*\\()");
    private static final Pattern SELECT_PATTERN = Pattern.compile("\\bSELECT\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern FROM_PATTERN = Pattern.compile("\\bFROM\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("\\b([A-Za-z_]\\w*)\\b");
    /**
     * Matches the alias at the very end of one trimmed select item, made of letters, digits,
     * underscore or CJK characters. Because of the end anchor, "CAST(x AS STRING)" gives nothing,
     * while "CAST(x AS STRING) AS s" gives s.
     */
    private static final Pattern TRAILING_ALIAS_PATTERN =
            Pattern.compile("\\bAS\\s+([A-Za-z_\\u4e00-\\u9fff][\\w\\u4e00-\\u9fff]*)\\s*$", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 is the raw FROM/JOIN name, including any project prefix and backticks;
     * isInsideTableRef uses only its span.
     */
    private static final Pattern TABLE_REF_PATTERN = Pattern.compile(
            "\\b(FROM|JOIN)\\s+([A-Za-z_`][\\w.`]*)", Pattern.CASE_INSENSITIVE);

    private final SqlIdentifierClassifier classifier;
    private final SqlTextSanitizer sanitizer = new SqlTextSanitizer();

    /**
     * Each instance owns a classifier and calls init at once, because classify needs the built-in
     * function names that init loads.
     */
    public SchemaPreflightService() {
        this.classifier = new SqlIdentifierClassifier();
        this.classifier.init();
    }

    // ==================== 结果类型 ====================

    public static class PreflightWarning {
        private final String type;
        private final String message;
        private final String suggestion;
        private final String severity;

        public PreflightWarning(String type, String message, String suggestion, String severity) {
            this.type = type;
            this.message = message;
            this.suggestion = suggestion;
            this.severity = severity;
        }

        public String getType() { return type; }
        public String getMessage() { return message; }
        public String getSuggestion() { return suggestion; }
        public String getSeverity() { return severity; }
    }

    public static class PreflightResult {
        private final List<PreflightWarning> warnings;

        public PreflightResult(List<PreflightWarning> warnings) {
            // A null list becomes an empty immutable list, so hasWarnings, getErrors and
            // formatWarnings never see null.
            this.warnings = warnings != null ? warnings : List.of();
        }

        public boolean hasWarnings() { return !warnings.isEmpty(); }

        /** Every finding, errors included. */
        public List<PreflightWarning> getWarnings() { return warnings; }

        public List<PreflightWarning> getErrors() {
            return warnings.stream().filter(w -> SEVERITY_ERROR.equals(w.getSeverity())).toList();
        }

        /** True when an error carries one of the structural codes. */
        public boolean isBlocking() {
            return getBlockingCode() != null;
        }

        /** The first structural error code, or null. */
        public String getBlockingCode() {
            // Scans errors in list order, so when several blocking findings exist, the one
            // appended earliest wins.
            return getErrors().stream()
                    .map(PreflightWarning::getType)
                    .filter(BLOCKING_TYPES::contains)
                    .findFirst()
                    .orElse(null);
        }

        public String formatWarnings() {
            if (warnings.isEmpty()) return "";
            StringBuilder sb = new StringBuilder("表结构预检发现以下问题:\n\n");
            for (int i = 0; i < warnings.size(); i++) {
                PreflightWarning w = warnings.get(i);
                // Items are numbered from 1 and the severity is upper-cased with the root locale,
                // e.g. "1. [ERROR] UNKNOWN_COLUMN: ...". The suggestion line is added only when
                // its text is not blank.
                sb.append(i + 1).append(". [").append(w.getSeverity().toUpperCase(Locale.ROOT)).append("] ")
                  .append(w.getType()).append(": ").append(w.getMessage()).append("\n");
                if (w.getSuggestion() != null && !w.getSuggestion().isBlank()) {
                    sb.append("   建议: ").append(w.getSuggestion()).append("\n");
                }
            }
            return sb.toString();
        }
    }

    // ==================== 预检入口 ====================

    public PreflightResult preflight(String sql, Map<String, AgentContext.TableSchema> knownSchemas) {
        List<PreflightWarning> warnings = new ArrayList<>();
        // Without any known schema no check can be certain, so the result is empty rather than a
        // guess.
        if (sql == null || sql.isBlank() || knownSchemas == null || knownSchemas.isEmpty()) {
            return new PreflightResult(warnings);
        }
        // The checks read the sanitized text, while buildContext is given the raw SQL and
        // sanitizes it itself.
        String text = sanitizer.sanitize(sql);
        SqlIdentifierClassifier.ClassificationContext ctx = classifier.buildContext(sql, knownSchemas);

        // Order matters: findings are appended in this order, and getBlockingCode returns the
        // first blocking one.
        checkMissingFrom(text, ctx, warnings);
        checkMisclassifiedTableRefs(text, ctx, warnings);
        checkQualifiedColumns(text, ctx, knownSchemas, warnings);
        checkDuplicateAliases(text, warnings);

        if (!warnings.isEmpty()) {
            log.info("[SchemaPreflight] {} finding(s): {}", warnings.size(),
                    warnings.stream().map(PreflightWarning::getType).toList());
        }
        return new PreflightResult(warnings);
    }

    /**
     * A query with no FROM anywhere whose select list names known columns, e.g.
     * "SELECT order_id, amount WHERE ds = '20240101'". "SELECT 1" or "SELECT GETDATE()" pass.
     */
    private void checkMissingFrom(String text, SqlIdentifierClassifier.ClassificationContext ctx,
                                  List<PreflightWarning> warnings) {
        // Runs only for SQL that has a SELECT and no FROM anywhere. A FROM inside EXTRACT(YEAR
        // FROM ds) also counts and skips this check.
        if (!SELECT_PATTERN.matcher(text).find() || FROM_PATTERN.matcher(text).find()) {
            return;
        }
        Set<String> columns = new HashSet<>();
        Matcher id = IDENTIFIER_PATTERN.matcher(text);
        while (id.find()) {
            // Every word of the text is looked up, lower-cased, against the known columns and
            // partition columns. With order_id and amount known, the example above collects both.
            String name = id.group(1).toLowerCase(Locale.ROOT);
            if (ctx.getKnownColumns().containsKey(name)) {
                columns.add(name);
            }
        }
        if (!columns.isEmpty()) {
            // The suggested table comes from whichever collected column the HashSet iterates
            // first, so when the columns belong to two tables, which table is named is not fixed.
            String table = ctx.getKnownColumns().get(columns.iterator().next());
            warnings.add(new PreflightWarning("MISSING_FROM_CLAUSE",
                    "SELECT 引用了字段 " + columns + "，但 SQL 中没有 FROM 子句",
                    "请补上 FROM " + table + "（字段所属的表）后再执行",
                    SEVERITY_ERROR));
        }
    }

    /**
     * A FROM/JOIN target that is a known column or a called function. Known tables, CTEs, aliases
     * and unknown names pass: a table that was never fetched may share its name with an alias.
     */
    private void checkMisclassifiedTableRefs(String text, SqlIdentifierClassifier.ClassificationContext ctx,
                                             List<PreflightWarning> warnings) {
        Set<String> reported = new HashSet<>();
        for (String target : ctx.getReferencedTables()) {
            if (!reported.add(target)) {
                continue;
            }
            SqlIdentifierClassifier.IdentifierType type = classifier.classify(target, ctx);
            // A table may share its name with a function ("log", "day"), so a function name counts
            // only when it is called in the FROM/JOIN position, e.g. "FROM generate_series(1, 7)".
            boolean calledAsTable = Pattern.compile("\\b(?:FROM|JOIN)\\s+" + Pattern.quote(target) + "\\s*\\(",
                    Pattern.CASE_INSENSITIVE).matcher(text).find();
            // A known column is always reported; a function name only when it is called right
            // after FROM/JOIN. Example: "FROM generate_series(1, 7)" puts generate_series into the
            // referenced tables, classify finds it in the built-in list, and the call pattern
            // matches, giving one error.
            if (type == SqlIdentifierClassifier.IdentifierType.COLUMN
                    || (type == SqlIdentifierClassifier.IdentifierType.FUNCTION && calledAsTable)) {
                warnings.add(new PreflightWarning("IDENTIFIER_MISCLASSIFICATION",
                        "FROM/JOIN 位置的 '" + target + "' 不是表（识别为 " + type + "）",
                        classifier.buildMisclassificationSuggestion(target, ctx),
                        SEVERITY_ERROR));
            }
        }
    }

    /**
     * alias.column where the alias (or table name) resolves to a known schema with columns and
     * the column is neither a column nor a partition column of it.
     */
    private void checkQualifiedColumns(String text, SqlIdentifierClassifier.ClassificationContext ctx,
                                       Map<String, AgentContext.TableSchema> knownSchemas,
                                       List<PreflightWarning> warnings) {
        Set<String> reported = new HashSet<>();
        Matcher m = QUALIFIED_COLUMN_PATTERN.matcher(text);
        while (m.find()) {
            // Skips a dotted name that is itself a FROM/JOIN target, such as proj.orders.
            if (isInsideTableRef(text, m.start())) {
                continue;
            }
            String qualifier = m.group(1).toLowerCase(Locale.ROOT);
            String column = m.group(2).toLowerCase(Locale.ROOT);
            // The qualifier resolves through the alias map first, and otherwise to itself when it
            // is a FROM/JOIN target. For "SELECT o.amt FROM orders o", o maps to orders. A
            // qualifier that resolves to nothing passes.
            String table = ctx.getTableAliases().getOrDefault(qualifier,
                    ctx.getReferencedTables().contains(qualifier) ? qualifier : null);
            if (table == null) {
                continue;
            }
            // The schema is looked up under the lower-cased last name segment. A schema that is
            // not found, or has no columns, cannot prove anything, so the reference passes.
            AgentContext.TableSchema schema = knownSchemas.get(table);
            if (schema == null || schema.getColumns() == null || schema.getColumns().isEmpty()) {
                continue;
            }
            // A partition column is accepted even when it is absent from the column map; this
            // match ignores case.
            boolean isPartition = schema.getPartitionColumns() != null
                    && schema.getPartitionColumns().stream().anyMatch(p -> p != null && p.equalsIgnoreCase(column));
            // Each distinct qualifier.column is reported once, however often it appears in the
            // text.
            if (schema.hasColumn(column) || isPartition || !reported.add(qualifier + "." + column)) {
                continue;
            }
            // Suggestions are stored column names that contain the lower-cased name or are
            // contained in it, at most five, in map key order; e.g. amt suggests order_amt.
            List<String> similar = schema.getColumns().keySet().stream()
                    .filter(c -> c.contains(column) || column.contains(c))
                    .limit(5)
                    .toList();
            warnings.add(new PreflightWarning("UNKNOWN_COLUMN",
                    "字段 " + qualifier + "." + column + " 不在表 " + schema.getTableName() + " 的结构中",
                    similar.isEmpty()
                            ? "请对照 getTableSchema 返回的字段列表修正字段名"
                            : "可能的字段: " + String.join(", ", similar),
                    SEVERITY_ERROR));
        }
    }

    /**
     * Explicit "AS alias" names repeated within one top-level select list.
     */
    private void checkDuplicateAliases(String text, List<PreflightWarning> warnings) {
        // Each select list is judged on its own, so the same alias in a subquery and in its outer
        // query is allowed.
        for (List<String> items : selectLists(text)) {
            Set<String> seen = new HashSet<>();
            Set<String> duplicates = new java.util.LinkedHashSet<>();
            for (String item : items) {
                // Only an explicit trailing "AS name" counts; an implicit alias such as "sum(x)
                // total" is not seen.
                Matcher alias = TRAILING_ALIAS_PATTERN.matcher(item.trim());
                if (alias.find()) {
                    String name = alias.group(1).toLowerCase(Locale.ROOT);
                    // The comparison ignores case: "a AS X, b AS x" reports x once, and duplicates
                    // keep the order in which they first repeat.
                    if (!seen.add(name)) {
                        duplicates.add(name);
                    }
                }
            }
            if (!duplicates.isEmpty()) {
                warnings.add(new PreflightWarning("DUPLICATE_COLUMN_ALIAS",
                        "SELECT 列表中存在重复的列别名: " + duplicates,
                        "请为每个输出列使用不同的别名",
                        SEVERITY_ERROR));
            }
        }
    }

    /**
     * The items of each SELECT list: the text between SELECT and the FROM at the same depth,
     * split on top-level commas.
     */
    private List<List<String>> selectLists(String text) {
        List<List<String>> lists = new ArrayList<>();
        Matcher select = SELECT_PATTERN.matcher(text);
        // Every SELECT, nested ones too, starts its own scan. A nested subquery's parentheses
        // raise the depth, so the outer scan passes over that subquery's FROM and commas.
        while (select.find()) {
            int depth = 0;
            int start = select.end();
            List<String> items = new ArrayList<>();
            int itemStart = start;
            for (int i = start; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    // An unmatched ')' ends a subquery whose list reached no FROM at this depth.
                    // That list is dropped, as are lists cut off by ';' or by the end of the text.
                    if (depth == 0) break;
                    depth--;
                } else if (depth == 0 && c == ',') {
                    items.add(text.substring(itemStart, i));
                    itemStart = i + 1;
                } else if (depth == 0 && c == ';') {
                    break;
                } else if (depth == 0 && startsWithWord(text, i, "from")) {
                    items.add(text.substring(itemStart, i));
                    lists.add(items);
                    break;
                }
            }
        }
        return lists;
    }

    private static boolean startsWithWord(String text, int i, String word) {
        if (i + word.length() > text.length()) return false;
        // A match counts only with no letter or digit directly before or after it, and the word
        // itself is compared case-insensitively.
        if (i > 0 && Character.isLetterOrDigit(text.charAt(i - 1))) return false;
        if (!text.regionMatches(true, i, word, 0, word.length())) return false;
        int end = i + word.length();
        return end == text.length() || !Character.isLetterOrDigit(text.charAt(end));
    }

    /**
     * "FROM proj.orders" is a table name, not alias.column.
     */
    private static boolean isInsideTableRef(String text, int pos) {
        // Rescans from the start on each call and stops once a reference begins past pos; it
        // returns true only when pos falls inside a referenced name.
        Matcher ref = TABLE_REF_PATTERN.matcher(text);
        while (ref.find()) {
            if (pos >= ref.start(2) && pos < ref.end(2)) {
                return true;
            }
            if (ref.start() > pos) {
                break;
            }
        }
        return false;
    }
}
