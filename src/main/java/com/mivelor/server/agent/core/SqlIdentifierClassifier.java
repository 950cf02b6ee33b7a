/*
 * Decides what role a name plays in one SQL text: built-in function, column of a known table,
 * table, table alias, CTE name or select-list alias. buildContext scans the sanitized SQL once and
 * records in a ClassificationContext the CTE names, the FROM/JOIN targets with their aliases, the
 * AS aliases and the called names, plus every column of the supplied schemas. classify then checks
 * a name against that context in a fixed order, and buildMisclassificationSuggestion turns the
 * result into a fix hint for a name used as a table. init must run before classify, or built-in
 * functions are not recognised.
 */
package com.mivelor.server.agent.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL 标识符分类器：判断一个标识符在给定 SQL 与已知表结构下是函数、字段、表、表别名、
 * CTE 名还是 SELECT 列别名。
 *
 * <p>用于识别"把非表名当成表"的误用：ODPS 报 "table not found: 'x'" 时，若 x 其实是函数、
 * 字段或别名，修复方向是改 SQL 结构，而不是继续找表。使用前须调用 {@link #init()}。</p>
 */
public class SqlIdentifierClassifier {

    /**
     * classify returns exactly one of these, taking the first that applies in its check order.
     */
    public enum IdentifierType {
        UNKNOWN,
        FUNCTION,
        COLUMN,
        TABLE,
        TABLE_ALIAS,
        CTE_NAME,
        SELECT_ALIAS
    }

    /**
     * MaxCompute built-in functions, plus functions of other dialects that models often write.
     * Either way the name is a function, never a table.
     */
    private static final List<String> KNOWN_FUNCTIONS = List.of(
            // 日期
            "getdate", "current_timestamp", "current_date", "dateadd", "datediff", "datepart", "datetrunc",
            "date_add", "date_sub", "date_format", "to_date", "to_char", "from_unixtime", "unix_timestamp",
            "weekday", "weekofyear", "year", "quarter", "month", "day", "dayofmonth", "hour", "minute", "second",
            "last_day", "add_months", "months_between", "trunc", "isdate", "lastday", "now", "curdate",
            "str_to_date", "date_trunc", "extract", "to_millis", "from_utc_timestamp",
            // 字符串
            "concat", "concat_ws", "substr", "substring", "length", "lengthb", "lower", "upper", "tolower",
            "toupper", "trim", "ltrim", "rtrim", "replace", "regexp_replace", "regexp_extract", "regexp_substr",
            "regexp_instr", "regexp_count", "split", "split_part", "instr", "locate", "lpad", "rpad", "reverse",
            "repeat", "space", "ascii", "char_matchcount", "md5", "sha1", "sha2", "base64", "unbase64",
            "get_json_object", "json_tuple", "json_extract", "parse_url", "url_decode", "url_encode", "keyvalue",
            "format_number", "initcap", "translate", "string_agg", "group_concat", "wm_concat",
            // 数学
            "abs", "ceil", "floor", "round", "pow", "power", "sqrt", "exp", "ln", "log", "log2", "log10",
            "mod", "rand", "sign", "greatest", "least", "conv", "bin", "hex", "unhex",
            // 聚合
            "count", "sum", "avg", "min", "max", "median", "stddev", "stddev_samp", "variance", "var_samp",
            "percentile", "percentile_approx", "collect_list", "collect_set", "approx_distinct", "any_value",
            "array_agg", "arg_max", "arg_min", "count_if", "bool_and", "bool_or",
            // 窗口
            "row_number", "rank", "dense_rank", "percent_rank", "cume_dist", "ntile", "lag", "lead",
            "first_value", "last_value", "nth_value",
            // 条件与类型
            "if", "nvl", "nvl2", "coalesce", "nullif", "ifnull", "isnull", "decode", "case", "cast",
            "explode", "posexplode", "inline", "stack", "sequence", "generate_series", "unnest",
            "array", "map", "struct", "named_struct", "size", "array_contains", "sort_array", "map_keys",
            "map_values", "uuid", "hash", "crc32"
    );

    /**
     * Words that the FROM/JOIN, alias and call patterns can catch but that are never names. In
     * "FROM t LEFT JOIN u", the alias group takes LEFT, which this set drops, and "JOIN u" is
     * matched next.
     */
    private static final Set<String> SQL_KEYWORDS = Set.of(
            "select", "from", "where", "join", "left", "right", "inner", "outer", "full", "cross", "semi",
            "anti", "on", "using", "group", "order", "by", "having", "limit", "union", "all", "as", "with",
            "and", "or", "not", "in", "is", "null", "case", "when", "then", "else", "end", "distinct",
            "lateral", "view", "insert", "into", "overwrite", "table", "partition", "values", "set",
            "window", "over", "asc", "desc", "natural", "between", "like", "rlike", "exists"
    );

    /**
     * The name may follow WITH or a comma, so every CTE in "WITH a AS (...), b AS (...)" is found.
     */
    private static final Pattern CTE_PATTERN = Pattern.compile(
            "(?:\\bWITH|,)\\s*([A-Za-z_][\\w]*)\\s+AS\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the target, possibly project-qualified and backticked; group 2 is an optional
     * alias, written with or without AS.
     */
    private static final Pattern TABLE_REF_PATTERN = Pattern.compile(
            "\\b(?:FROM|JOIN)\\s+([A-Za-z_`][\\w.`]*)(?:\\s+(?:AS\\s+)?([A-Za-z_][\\w]*))?",
            Pattern.CASE_INSENSITIVE);
    /**
     * The alias may be wrapped in backticks or double quotes and may contain CJK characters.
     */
    private static final Pattern SELECT_ALIAS_PATTERN = Pattern.compile(
            "\\bAS\\s+[`\"]?([A-Za-z_\\u4e00-\\u9fff][\\w\\u4e00-\\u9fff]*)[`\"]?", Pattern.CASE_INSENSITIVE);
    /**
     * Any word followed by '(' counts as a call, including keywords such as IN or AS, which
     * buildContext drops.
     */
    private static final Pattern FUNCTION_CALL_PATTERN = Pattern.compile("\\b([A-Za-z_][\\w]*)\\s*\\(");

    /**
     * Empty until init fills it.
     */
    private final Set<String> knownFunctions = new HashSet<>();
    private final SqlTextSanitizer sanitizer = new SqlTextSanitizer();

    /**
     * Loads the built-in function names. classify() and buildContext() rely on them.
     */
    public void init() {
        // Clearing first means running init again gives the same set.
        knownFunctions.clear();
        knownFunctions.addAll(KNOWN_FUNCTIONS);
    }

    /**
     * What one SQL text defines: CTE names, table references (alias → table), SELECT aliases,
     * functions it calls, and the columns of the known table schemas.
     */
    public static class ClassificationContext {
        /**
         * These fields are filled only by buildContext; the getters below hand out read-only
         * views.
         */
        private final Set<String> cteNames = new LinkedHashSet<>();
        /** Lower-cased alias → lower-cased table name (last segment). */
        private final Map<String, String> tableAliases = new LinkedHashMap<>();
        /** Lower-cased FROM/JOIN targets in order, last name segment only. */
        private final Set<String> referencedTables = new LinkedHashSet<>();
        private final Set<String> selectAliases = new LinkedHashSet<>();
        private final Set<String> calledFunctions = new LinkedHashSet<>();
        /** Lower-cased column → table display name. */
        private final Map<String, String> knownColumns = new LinkedHashMap<>();
        private final Set<String> knownTables = new LinkedHashSet<>();

        Set<String> getCteNames() { return Collections.unmodifiableSet(cteNames); }
        Map<String, String> getTableAliases() { return Collections.unmodifiableMap(tableAliases); }
        Set<String> getReferencedTables() { return Collections.unmodifiableSet(referencedTables); }
        Set<String> getSelectAliases() { return Collections.unmodifiableSet(selectAliases); }
        Map<String, String> getKnownColumns() { return Collections.unmodifiableMap(knownColumns); }
        Set<String> getKnownTables() { return Collections.unmodifiableSet(knownTables); }
    }

    /**
     * Reads the SQL with comments and literals blanked. Either argument may be null or empty.
     */
    public ClassificationContext buildContext(String sql, Map<String, AgentContext.TableSchema> knownSchemas) {
        ClassificationContext ctx = new ClassificationContext();
        if (knownSchemas != null) {
            for (Map.Entry<String, AgentContext.TableSchema> entry : knownSchemas.entrySet()) {
                // knownTables holds the lower-cased last segments of the map keys, so a key
                // "proj.Orders" is matched as orders.
                if (entry.getKey() != null) {
                    ctx.knownTables.add(lastSegment(entry.getKey()));
                }
                AgentContext.TableSchema schema = entry.getValue();
                if (schema == null) {
                    continue;
                }
                String tableLabel = schema.getTableName() != null ? schema.getTableName() : entry.getKey();
                if (schema.getColumns() != null) {
                    for (String column : schema.getColumns().keySet()) {
                        // For a column name shared by several tables, putIfAbsent keeps the first
                        // schema in map order; partition columns join the same map.
                        ctx.knownColumns.putIfAbsent(column.toLowerCase(Locale.ROOT), tableLabel);
                    }
                }
                if (schema.getPartitionColumns() != null) {
                    for (String column : schema.getPartitionColumns()) {
                        if (column != null) {
                            ctx.knownColumns.putIfAbsent(column.toLowerCase(Locale.ROOT), tableLabel);
                        }
                    }
                }
            }
        }
        // With no SQL, the context still carries the schema tables and columns, which is all
        // classify needs for TABLE and COLUMN.
        if (sql == null || sql.isBlank()) {
            return ctx;
        }
        String text = sanitizer.sanitize(sql);

        // CTE names are collected first because the alias and call scans below filter against
        // them.
        Matcher cte = CTE_PATTERN.matcher(text);
        while (cte.find()) {
            ctx.cteNames.add(cte.group(1).toLowerCase(Locale.ROOT));
        }
        Matcher ref = TABLE_REF_PATTERN.matcher(text);
        while (ref.find()) {
            // Skips a FROM inside function parentheses, e.g. EXTRACT(YEAR FROM ds).
            if (!isQueryClause(text, ref.start())) {
                continue;
            }
            // Targets are kept as lower-cased last segments: "FROM proj.orders o" adds orders and
            // maps o to orders.
            String table = lastSegment(ref.group(1));
            if (table.isEmpty() || SQL_KEYWORDS.contains(table)) {
                continue;
            }
            ctx.referencedTables.add(table);
            String alias = ref.group(2) != null ? ref.group(2).toLowerCase(Locale.ROOT) : null;
            if (alias != null && !SQL_KEYWORDS.contains(alias)) {
                // A later alias with the same name replaces the earlier mapping, so an alias
                // reused at two query levels resolves to the last table.
                ctx.tableAliases.put(alias, table);
            }
        }
        Matcher selectAlias = SELECT_ALIAS_PATTERN.matcher(text);
        while (selectAlias.find()) {
            String alias = selectAlias.group(1).toLowerCase(Locale.ROOT);
            // "WITH x AS (" and "CAST(a AS STRING)" also match "AS name": CTE names are kept
            // apart, and type names are skipped by checking what follows.
            if (!ctx.cteNames.contains(alias) && !isTypeName(alias)) {
                ctx.selectAliases.add(alias);
            }
        }
        // Recorded calls exclude keywords and CTE names; classify uses a call only when the name
        // is not also a FROM/JOIN target.
        Matcher call = FUNCTION_CALL_PATTERN.matcher(text);
        while (call.find()) {
            String name = call.group(1).toLowerCase(Locale.ROOT);
            if (!SQL_KEYWORDS.contains(name) && !ctx.cteNames.contains(name)) {
                ctx.calledFunctions.add(name);
            }
        }
        return ctx;
    }

    /**
     * Classifies a token such as the name in "table not found: 'x'". A project prefix and quotes
     * are ignored. With a null context only function names are recognised.
     */
    public IdentifierType classify(String token, ClassificationContext ctx) {
        // Quotes and a project prefix are stripped, and case is folded, before any lookup.
        String name = lastSegment(token);
        if (name.isEmpty()) {
            return IdentifierType.UNKNOWN;
        }
        if (ctx != null) {
            // The order decides ties: a CTE, a known table or an alias wins over a built-in
            // function of the same name, so a known table named day classifies as TABLE.
            if (ctx.cteNames.contains(name)) {
                return IdentifierType.CTE_NAME;
            }
            if (ctx.knownTables.contains(name)) {
                return IdentifierType.TABLE;
            }
            // An alias equal to its table, as in "FROM orders orders", is not treated as an alias.
            if (ctx.tableAliases.containsKey(name) && !ctx.tableAliases.get(name).equals(name)) {
                return IdentifierType.TABLE_ALIAS;
            }
            if (ctx.selectAliases.contains(name)) {
                return IdentifierType.SELECT_ALIAS;
            }
        }
        // Built-in functions rank above known columns, so a column named year classifies as
        // FUNCTION.
        if (knownFunctions.contains(name)) {
            return IdentifierType.FUNCTION;
        }
        if (ctx != null) {
            if (ctx.knownColumns.containsKey(name)) {
                return IdentifierType.COLUMN;
            }
            // A name that is both called and used as a FROM/JOIN target stays UNKNOWN.
            if (ctx.calledFunctions.contains(name) && !ctx.referencedTables.contains(name)) {
                return IdentifierType.FUNCTION;
            }
        }
        return IdentifierType.UNKNOWN;
    }

    /**
     * Fix hint for a token the engine took for a table.
     */
    public String buildMisclassificationSuggestion(String token, ClassificationContext ctx) {
        String name = lastSegment(token);
        IdentifierType type = classify(token, ctx);
        // The switch covers every enum value. COLUMN and TABLE_ALIAS are only returned with a
        // non-null context, so those branches can read ctx.
        return switch (type) {
            case FUNCTION -> "'" + name + "' 是函数而不是表，不能放在 FROM/JOIN 位置。"
                    + "请把它写进 SELECT/WHERE 表达式中，并在 FROM 中使用真实的数据表。";
            case COLUMN -> "'" + name + "' 是字段名（属于表 " + ctx.knownColumns.get(name) + "），不是表。"
                    + "请在 FROM 中使用该字段所属的表，并通过 表别名." + name + " 引用它。";
            case TABLE_ALIAS -> "'" + name + "' 是表 " + ctx.tableAliases.get(name) + " 的别名，不是表。"
                    + "别名只在定义它的查询层级内可见，请在当前层级的 FROM 中使用真实表名，或把引用移到别名所在的层级。";
            case CTE_NAME -> "'" + name + "' 是 WITH 子句定义的 CTE，只能在同一条 SQL 内引用。"
                    + "请把 WITH 定义与使用它的 SELECT 放在同一条语句中执行。";
            case SELECT_ALIAS -> "'" + name + "' 是 SELECT 列别名，不是表。"
                    + "请在 FROM 中使用真实表名；列别名不能作为表或在同层 WHERE 中引用。";
            case TABLE -> "表 '" + name + "' 在已知表结构中存在，请检查项目名前缀与访问权限。";
            case UNKNOWN -> "'" + name + "' 无法识别为已知的表，请用 listTables 确认表名。";
        };
    }

    /**
     * True when the FROM/JOIN at this position belongs to a query: at the top level, or inside a
     * parenthesis that opens a subquery. EXTRACT(YEAR FROM ds) or SUBSTRING(s FROM 2) sit inside a
     * function's parentheses and are not table references.
     */
    private static boolean isQueryClause(String text, int pos) {
        // Walks left from the FROM/JOIN, counting closing parentheses so that balanced groups are
        // passed over.
        int depth = 0;
        for (int i = pos - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c == ')') {
                depth++;
            } else if (c == '(') {
                if (depth == 0) {
                    // The first unmatched '(' decides: "(SELECT a FROM t)" gives "select a" and
                    // counts, while "EXTRACT(YEAR FROM ds)" gives "year" and does not.
                    String after = text.substring(i + 1, pos).trim().toLowerCase(Locale.ROOT);
                    return after.startsWith("select") || after.startsWith("with");
                }
                depth--;
            }
        }
        // No enclosing parenthesis means the FROM/JOIN is at the statement's top level.
        return true;
    }

    private static boolean isTypeName(String name) {
        // Type names that follow AS in CAST(a AS STRING); the name is already lower-cased by the
        // caller.
        return Set.of("string", "bigint", "int", "integer", "double", "float", "decimal", "boolean",
                "datetime", "date", "timestamp", "varchar", "char", "tinyint", "smallint", "binary").contains(name);
    }

    /**
     * "proj.`Orders`" gives "orders"; null gives "".
     */
    static String lastSegment(String token) {
        if (token == null) {
            return "";
        }
        // Quotes are removed anywhere in the token before splitting, so "'p.X'" gives x and
        // "a.b.c" gives c.
        String cleaned = token.replace("`", "").replace("\"", "").replace("'", "").trim();
        int dot = cleaned.lastIndexOf('.');
        if (dot >= 0) {
            cleaned = cleaned.substring(dot + 1);
        }
        return cleaned.toLowerCase(Locale.ROOT);
    }
}
