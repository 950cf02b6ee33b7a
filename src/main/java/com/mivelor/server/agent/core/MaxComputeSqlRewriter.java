/*
 * Rewrites SQL text into MaxCompute function calls and types with a small character scanner rather
 * than a parser. rewrite runs each rule in a fixed order through rewriteCalls. rewriteCalls finds
 * NAME( calls, locates the matching parenthesis, splits the arguments at top level and asks the
 * rule for a replacement, rescanning after every change. codeMask marks which characters are real
 * code, so calls in comments and quoted text are never touched. The result carries the original
 * text, the rewritten text and one change line per rule that fired.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * MaxCompute SQL 转写器：把其他方言里有确定等价写法的函数与类型改写为 MaxCompute 写法，
 * 在提交前（AgentToolService）与执行失败后（SqlFixer）调用。
 *
 * <p>只做语义不变的安全改写（对应规则文件中 safeRewrite=true 的条目）：</p>
 * <ul>
 *   <li>NOW() → GETDATE()；CURDATE() → TO_CHAR(GETDATE(), 'yyyy-mm-dd')</li>
 *   <li>IFNULL(a, b) / ISNULL(a, b) → NVL(a, b)；ISNULL(a) → (a IS NULL)</li>
 *   <li>GROUP_CONCAT([DISTINCT] c [SEPARATOR s]) / STRING_AGG(c, s) → WM_CONCAT([DISTINCT] s, c)</li>
 *   <li>DATE_FORMAT(d, '%Y-%m-%d') → TO_CHAR(d, 'yyyy-mm-dd')；STR_TO_DATE(s, fmt) → TO_DATE(s, fmt)</li>
 *   <li>JSON_EXTRACT(j, path) → GET_JSON_OBJECT(j, path)</li>
 *   <li>SUBSTRING(s FROM p FOR n) → SUBSTR(s, p, n)</li>
 *   <li>CAST(x AS INT/INTEGER/FLOAT/VARCHAR(n)/TEXT) → BIGINT/DOUBLE/STRING（已开启 odps2 类型系统时不改）</li>
 *   <li>INFORMATION_SCHEMA 上下文中，裸 INFORMATION_SCHEMA.x → SYSTEM_CATALOG.INFORMATION_SCHEMA.x</li>
 * </ul>
 *
 * <p>注释与字符串字面量中的文本不改；无法确定等价的写法（如带 ORDER BY 的 GROUP_CONCAT、
 * 非字面量的日期格式）保持原样，交给 Linter 报告。</p>
 */
@Component
public class MaxComputeSqlRewriter {

    private static final Logger log = LoggerFactory.getLogger(MaxComputeSqlRewriter.class);

    private static final Pattern ODPS2_TYPE_SYSTEM =
            Pattern.compile("odps\\.sql\\.type\\.system\\.odps2\\s*=\\s*true", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a whole CAST argument that ends in one of the listed types. Group 1 keeps everything
     * up to and including AS with its original spacing, so "price AS FLOAT" gives "price AS " and
     * FLOAT.
     */
    private static final Pattern CAST_TYPE_PATTERN = Pattern.compile(
            "^(.*\\bAS\\s+)(INTEGER|INT|FLOAT|VARCHAR\\s*\\(\\s*\\d+\\s*\\)|VARCHAR|TEXT)\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * The separator must be a single-quoted literal at the end of the argument, with '' allowed
     * inside it.
     */
    private static final Pattern SEPARATOR_PATTERN =
            Pattern.compile("^(.*)\\s+SEPARATOR\\s+('(?:[^']|'')*')\\s*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DISTINCT_PREFIX = Pattern.compile("^DISTINCT\\s+(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ORDER_BY = Pattern.compile("\\bORDER\\s+BY\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUBSTRING_FROM_FOR = Pattern.compile(
            "^(.*?)\\s+FROM\\s+(.*?)(?:\\s+FOR\\s+(.*))?$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern BARE_INFO_SCHEMA = Pattern.compile("\\bINFORMATION_SCHEMA\\s*\\.", Pattern.CASE_INSENSITIVE);
    private static final Pattern STRING_LITERAL = Pattern.compile("^'((?:[^'\\\\]|\\\\.|'')*)'$", Pattern.DOTALL);

    /** MySQL format specifiers with a MaxCompute equivalent. */
    private static final String[][] DATE_FORMAT_TOKENS = {
            {"%Y", "yyyy"}, {"%m", "mm"}, {"%d", "dd"}, {"%H", "hh"}, {"%i", "mi"}, {"%s", "ss"}, {"%S", "ss"}
    };

    /**
     * 转写结果。无变化时 getSql() 与原 SQL 相同。
     */
    public static class RewriteResult {
        private final String originalSql;
        private final String sql;
        private final List<String> changes;

        public RewriteResult(String originalSql, String sql, List<String> changes) {
            this.originalSql = originalSql;
            this.sql = sql;
            // Changes are copied into an immutable list, so later edits to the caller's list do
            // not show here. Null means no changes.
            this.changes = changes != null ? List.copyOf(changes) : List.of();
        }

        public String getSql() { return sql; }
        public String getOriginalSql() { return originalSql; }
        public List<String> getChanges() { return changes; }
        public boolean hasChanges() { return !changes.isEmpty(); }

        /** The changes joined with "; ", or "" when nothing changed. */
        public String getChangesSummary() { return String.join("; ", changes); }
    }

    public RewriteResult rewrite(String sql) {
        return rewrite(sql, false);
    }

    /**
     * @param informationSchemaContext when true, bare INFORMATION_SCHEMA references (not already
     *                                 prefixed by a catalog) are qualified with SYSTEM_CATALOG
     */
    public RewriteResult rewrite(String sql, boolean informationSchemaContext) {
        if (sql == null || sql.isBlank()) {
            return new RewriteResult(sql, sql, List.of());
        }
        List<String> changes = new ArrayList<>();
        String current = sql;

        // Rules run in this order, each on the previous rule's output, and the change list follows
        // the same order. NOW and CURDATE fire only with no arguments, because rewriteCalls passes
        // an empty list for "()".
        current = rewriteCalls(current, "NOW", args -> args.isEmpty() ? "GETDATE()" : null,
                "NOW() → GETDATE()", changes);
        current = rewriteCalls(current, "CURDATE", args -> args.isEmpty() ? "TO_CHAR(GETDATE(), 'yyyy-mm-dd')" : null,
                "CURDATE() → TO_CHAR(GETDATE(), 'yyyy-mm-dd')", changes);
        current = rewriteCalls(current, "IFNULL", args -> args.size() == 2 ? "NVL(" + join(args) + ")" : null,
                "IFNULL → NVL", changes);
        // The argument count picks the form, and three or more arguments keep the call as written.
        current = rewriteCalls(current, "ISNULL", args -> switch (args.size()) {
                    case 1 -> "(" + args.get(0) + " IS NULL)";
                    case 2 -> "NVL(" + join(args) + ")";
                    default -> null;
                }, "ISNULL → NVL / IS NULL", changes);
        current = rewriteCalls(current, "GROUP_CONCAT", this::groupConcatToWmConcat,
                "GROUP_CONCAT → WM_CONCAT", changes);
        // STRING_AGG puts the separator second while WM_CONCAT takes it first, so STRING_AGG(name,
        // '|') becomes WM_CONCAT('|', name). An ORDER BY in the second argument keeps the call.
        current = rewriteCalls(current, "STRING_AGG",
                args -> args.size() == 2 && !ORDER_BY.matcher(args.get(1)).find()
                        ? "WM_CONCAT(" + args.get(1) + ", " + args.get(0) + ")" : null,
                "STRING_AGG → WM_CONCAT", changes);
        current = rewriteCalls(current, "DATE_FORMAT", args -> dateFunction("TO_CHAR", args),
                "DATE_FORMAT → TO_CHAR", changes);
        current = rewriteCalls(current, "STR_TO_DATE", args -> dateFunction("TO_DATE", args),
                "STR_TO_DATE → TO_DATE", changes);
        current = rewriteCalls(current, "JSON_EXTRACT",
                args -> args.size() == 2 ? "GET_JSON_OBJECT(" + join(args) + ")" : null,
                "JSON_EXTRACT → GET_JSON_OBJECT", changes);
        current = rewriteCalls(current, "SUBSTRING", this::substringFromFor,
                "SUBSTRING(s FROM p FOR n) → SUBSTR(s, p, n)", changes);
        // When the text sets the odps2 type-system flag to true anywhere, the CAST type rule is
        // skipped entirely.
        if (!ODPS2_TYPE_SYSTEM.matcher(current).find()) {
            current = rewriteCalls(current, "CAST", this::castType,
                    "CAST 类型 INT/FLOAT/VARCHAR → BIGINT/DOUBLE/STRING", changes);
        }
        if (informationSchemaContext) {
            current = qualifyInformationSchema(current, changes);
        }

        if (!changes.isEmpty()) {
            log.info("[MaxComputeSqlRewriter] Applied {} rewrite(s): {}", changes.size(), changes);
        }
        return new RewriteResult(sql, current, changes);
    }

    // ==================== 单项转写 ====================

    private String groupConcatToWmConcat(List<String> args) {
        // More than one top-level argument, or any ORDER BY, keeps the call unchanged.
        if (args.size() != 1 || ORDER_BY.matcher(args.get(0)).find()) {
            return null;
        }
        // GROUP_CONCAT(DISTINCT name SEPARATOR '|') has its separator peeled off first, then
        // DISTINCT, and becomes WM_CONCAT(DISTINCT '|', name). Without a SEPARATOR the separator
        // defaults to ','.
        String body = args.get(0).trim();
        String separator = "','";
        Matcher sep = SEPARATOR_PATTERN.matcher(body);
        if (sep.matches()) {
            body = sep.group(1).trim();
            separator = sep.group(2);
        }
        String distinct = "";
        Matcher d = DISTINCT_PREFIX.matcher(body);
        if (d.matches()) {
            distinct = "DISTINCT ";
            body = d.group(1).trim();
        }
        // WM_CONCAT takes a single column; GROUP_CONCAT(a, b) concatenates several.
        if (splitTopLevel(body, ',').size() != 1) {
            return null;
        }
        return "WM_CONCAT(" + distinct + separator + ", " + body + ")";
    }

    /**
     * Only a literal format made of known specifiers is converted; anything else stays.
     */
    private String dateFunction(String target, List<String> args) {
        // DATE_FORMAT(dt, '%Y-%m-%d %H:%i') becomes TO_CHAR(dt, 'yyyy-mm-dd hh:mi'). A column or
        // expression as the format fails the literal match and keeps the call.
        if (args.size() != 2) {
            return null;
        }
        Matcher literal = STRING_LITERAL.matcher(args.get(1).trim());
        if (!literal.matches()) {
            return null;
        }
        String format = literal.group(1);
        String converted = format;
        // Specifiers are replaced in table order by plain text replacement; %s and %S both map to
        // ss.
        for (String[] token : DATE_FORMAT_TOKENS) {
            converted = converted.replace(token[0], token[1]);
        }
        // A leftover % means a specifier with no mapping, such as %b, so the call is kept instead
        // of being half converted.
        if (converted.contains("%")) {
            return null;
        }
        return target + "(" + args.get(0).trim() + ", '" + converted + "')";
    }

    private String substringFromFor(List<String> args) {
        if (args.size() != 1) {
            return null;
        }
        // SUBSTRING(name FROM 2 FOR 3) arrives as one argument and becomes SUBSTR(name, 2, 3). The
        // comma form SUBSTRING(name, 2, 3) has three arguments and is left alone, as is a single
        // argument with no FROM.
        Matcher m = SUBSTRING_FROM_FOR.matcher(args.get(0).trim());
        if (!m.matches()) {
            return null;
        }
        return "SUBSTR(" + m.group(1).trim() + ", " + m.group(2).trim()
                + (m.group(3) != null ? ", " + m.group(3).trim() : "") + ")";
    }

    private String castType(List<String> args) {
        if (args.size() != 1) {
            return null;
        }
        Matcher m = CAST_TYPE_PATTERN.matcher(args.get(0));
        if (!m.matches()) {
            return null;
        }
        String type = m.group(2).toUpperCase(Locale.ROOT);
        // INT and INTEGER map to BIGINT, FLOAT maps to DOUBLE, and VARCHAR, VARCHAR(n) and TEXT
        // map to STRING. For example CAST(code AS VARCHAR(20)) becomes CAST(code AS STRING).
        String mapped = type.startsWith("INT") ? "BIGINT" : "FLOAT".equals(type) ? "DOUBLE" : "STRING";
        return "CAST(" + m.group(1) + mapped + ")";
    }

    private String qualifyInformationSchema(String sql, List<String> changes) {
        // Matches in literals or comments are skipped through the mask, and copying resumes after
        // each match. So "FROM INFORMATION_SCHEMA.TABLES" becomes "FROM
        // SYSTEM_CATALOG.INFORMATION_SCHEMA.TABLES", keeping the original casing of the name.
        boolean[] code = codeMask(sql);
        StringBuilder out = new StringBuilder();
        Matcher m = BARE_INFO_SCHEMA.matcher(sql);
        int last = 0;
        int count = 0;
        while (m.find()) {
            if (!code[m.start()] || isQualified(sql, m.start())) {
                continue;
            }
            out.append(sql, last, m.start()).append("SYSTEM_CATALOG.").append(m.group());
            last = m.end();
            count++;
        }
        // Returning the input here records no change line when nothing was qualified. Otherwise
        // one line is added, however many references changed.
        if (count == 0) {
            return sql;
        }
        out.append(sql.substring(last));
        changes.add("INFORMATION_SCHEMA → SYSTEM_CATALOG.INFORMATION_SCHEMA");
        return out.toString();
    }

    /**
     * "SYSTEM_CATALOG.INFORMATION_SCHEMA" or any other "x.INFORMATION_SCHEMA" already names its
     * catalog and is left alone.
     */
    private static boolean isQualified(String sql, int pos) {
        return sql.substring(0, pos).stripTrailing().endsWith(".");
    }

    // ==================== 调用解析 ====================

    /**
     * Rewrites each call NAME(...) found outside comments and literals. The replacer gets the
     * top-level arguments (trimmed) and returns the new call text, or null to keep the call. One
     * change line is recorded per rule when at least one call was rewritten.
     */
    private String rewriteCalls(String sql, String name, Function<List<String>, String> replacer,
                                String description, List<String> changes) {
        // The \b before the name stops matches inside longer identifiers such as MY_NOW(, and
        // spaces are allowed before the parenthesis.
        Pattern call = Pattern.compile("\\b" + name + "\\s*\\(", Pattern.CASE_INSENSITIVE);
        String current = sql;
        int from = 0;
        int count = 0;
        while (true) {
            // The mask is rebuilt on every pass because each replacement shifts the text and the
            // positions of its literals.
            boolean[] code = codeMask(current);
            Matcher m = call.matcher(current);
            if (!m.find(from)) {
                break;
            }
            int start = m.start();
            int open = m.end() - 1;
            // A name preceded by '.' is a qualified column or UDF (t.now), not the builtin.
            boolean qualified = start > 0 && current.charAt(start - 1) == '.';
            int close = findClosingParen(current, open);
            // Calls in comments or literals, qualified names, and calls without a matching ')' are
            // passed over by moving the search past this match.
            if (!code[start] || qualified || close < 0) {
                from = m.end();
                continue;
            }
            String inner = current.substring(open + 1, close);
            // A blank argument list becomes an empty list, because splitTopLevel would return one
            // empty part. The rules rely on this to tell NOW() from NOW(x).
            List<String> args = inner.isBlank() ? List.of() : splitTopLevel(inner, ',');
            String replacement = replacer.apply(args);
            if (replacement == null) {
                from = m.end();
                continue;
            }
            // Nested calls are handled outside in. IFNULL(IFNULL(a, b), c) first becomes
            // NVL(IFNULL(a, b), c), then the search restarts inside it and the inner call becomes
            // NVL(a, b). Both are recorded as one change line with a count of 2.
            current = current.substring(0, start) + replacement + current.substring(close + 1);
            // Resume just after the start, so calls nested in the arguments are rewritten too.
            // Each rewrite removes a match (the name or the mapped type changes), so this ends.
            from = start + 1;
            count++;
        }
        if (count > 0) {
            changes.add(count > 1 ? description + " (" + count + " 处)" : description);
        }
        return current;
    }

    private static String join(List<String> args) {
        return String.join(", ", args);
    }

    /**
     * Index of the ')' matching the '(' at open, skipping literals and comments; -1 if none.
     */
    private static int findClosingParen(String sql, int open) {
        // Depth counts from the opening parenthesis itself, so the first ')' that brings depth
        // back to zero is its match. Parentheses in literals or comments are ignored, and
        // unbalanced text gives -1.
        boolean[] code = codeMask(sql);
        int depth = 0;
        for (int i = open; i < sql.length(); i++) {
            if (!code[i]) continue;
            char c = sql.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) return i;
            }
        }
        return -1;
    }

    /**
     * Splits on separators at parenthesis depth 0 outside literals; parts are trimmed.
     */
    private static List<String> splitTopLevel(String text, char separator) {
        // Always returns at least one part: empty text gives one empty string, and "a, f(b, c)"
        // gives [a, f(b, c)] because the inner comma is at depth 1.
        boolean[] code = codeMask(text);
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (!code[i]) continue;
            char c = text.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == separator && depth == 0) {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(text.substring(start).trim());
        return parts;
    }

    /**
     * code[i] is false inside string literals (quotes included) and comments.
     */
    private static boolean[] codeMask(String sql) {
        // Comments and literals are found in one left-to-right pass, so a quote inside a comment,
        // or a -- inside a literal, does not start anything new.
        boolean[] code = new boolean[sql.length()];
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            char next = i + 1 < n ? sql.charAt(i + 1) : '\0';
            int end;
            // A line comment runs up to the newline, which itself stays code. An unterminated
            // block comment masks the rest of the text.
            if (c == '-' && next == '-') {
                end = sql.indexOf('\n', i);
                end = end < 0 ? n : end;
            } else if (c == '/' && next == '*') {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
            } else if (c == '\'' || c == '"') {
                end = i + 1;
                while (end < n) {
                    char e = sql.charAt(end);
                    if (e == '\\') {
                        end += 2;
                        continue;
                    }
                    if (e == c) {
                        if (end + 1 < n && sql.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                end = Math.min(end + 1, n);
            } else {
                code[i] = true;
                i++;
                continue;
            }
            i = end;
        }
        return code;
    }
}
