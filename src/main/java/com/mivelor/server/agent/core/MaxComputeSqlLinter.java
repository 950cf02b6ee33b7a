/*
 * Checks MaxCompute SQL text for constructs from other SQL dialects and returns a list of
 * LintWarning entries. lint first strips SET statements through extractMainSql and runs the
 * JoinCompatibilityValidator on the original text. It then applies a fixed sequence of precompiled
 * regex checks, a few on the text produced by SqlTextSanitizer and most on the stripped text.
 * Last, it runs loader-supplied regex rules whose IDs are neither in HARDCODED_RULE_IDS nor
 * already reported. hasBlockingErrors and formatWarnings take that list afterwards. The instance
 * keeps only its collaborators, and each lint call builds its own warning list.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SQL 方言兼容性语法层检查器
 * <p>
 * 检测 SQL 中混入的其他方言特性，这些特性会导致 MaxCompute 运行错误。
 * <p>
 * <b>双层检测架构：</b>
 * <ol>
 *   <li><b>硬编码规则</b>：覆盖常见错误模式（ILIKE/NOW()/||/JSON 箭头等）</li>
 *   <li><b>动态规则</b>：通过 {@link MaxComputeRuleLoader} 加载的规则，
 *       只执行硬编码规则未覆盖的条目</li>
 * </ol>
 * <p>
 * <b>设计原则：</b>
 * <ul>
 *   <li><b>注释/字符串跳过</b>：部分检查使用 {@link SqlTextSanitizer#sanitize(String)} 处理后的文本</li>
 *   <li><b>Fail Silently</b>：动态规则中的非法正则不影响其余检查</li>
 * </ul>
 */
@Component
public class MaxComputeSqlLinter {

    private static final Logger log = LoggerFactory.getLogger(MaxComputeSqlLinter.class);

    /* ==================== 动态规则加载器（可选） ==================== */

    private MaxComputeRuleLoader ruleLoader;

    /* ==================== IoC 注入的验证器 ==================== */

    private JoinCompatibilityValidator joinValidator;

    private SqlTextSanitizer textSanitizer;

    /**
     * Fills joinValidator and textSanitizer with directly built instances so lint also works
     * outside Spring; the optional setters below replace them when matching beans exist.
     * ruleLoader stays null unless injected, and a null loader turns the dynamic-rule pass off.
     */
    public MaxComputeSqlLinter() {
        this.joinValidator = new JoinCompatibilityValidator();
        this.textSanitizer = new SqlTextSanitizer();
    }

    /**
     * With required = false, Spring skips this setter when no MaxComputeRuleLoader bean exists, so
     * ruleLoader remains null and lint leaves out lintWithDynamicRules.
     */
    @Autowired(required = false)
    public void setRuleLoader(MaxComputeRuleLoader ruleLoader) {
        this.ruleLoader = ruleLoader;
        // The logged count reflects the rules at injection time only; lintWithDynamicRules calls
        // getAllRules again on every lint call.
        if (ruleLoader != null) {
            log.info("[MaxComputeSqlLinter] Dynamic rule loader injected, {} rules available",
                    ruleLoader.getAllRules().size());
        }
    }

    /**
     * When a bean is injected it replaces the constructor's default instance; without a bean the
     * default built in the constructor stays in use.
     */
    @Autowired(required = false)
    public void setJoinValidator(JoinCompatibilityValidator joinValidator) {
        this.joinValidator = joinValidator;
    }

    /**
     * Same replacement rule as the join validator: the injected sanitizer, if any, produces the
     * sanitizedSql that several lint checks read.
     */
    @Autowired(required = false)
    public void setTextSanitizer(SqlTextSanitizer textSanitizer) {
        this.textSanitizer = textSanitizer;
    }
    /* ==================== 校验结果 ==================== */

    public static class LintWarning {
        /**
         * Immutable result of one matched rule. The ruleId links it to HARDCODED_RULE_IDS or a
         * dynamic rule, and lint collects these IDs for deduplication and logging; the severity
         * decides blocking in hasBlockingErrors.
         */
        private final String ruleId;
        private final String severity;   // "error" | "warning"，动态规则可自定义
        private final String message;     // 可读的错误描述
        private final String suggestion;  // 修复建议

        public LintWarning(String ruleId, String severity, String message, String suggestion) {
            this.ruleId = ruleId;
            this.severity = severity;
            this.message = message;
            this.suggestion = suggestion;
        }

        public String getRuleId() { return ruleId; }
        public String getSeverity() { return severity; }
        public String getMessage() { return message; }
        public String getSuggestion() { return suggestion; }

        /**
         * Renders as "[error] mc.func.ifnull_to_nvl: <message> → <suggestion>"; formatWarnings
         * builds its own layout and does not call this.
         */
        @Override
        public String toString() {
            return "[" + severity + "] " + ruleId + ": " + message + " → " + suggestion;
        }
    }

    /* ==================== 编译好的 Patterns ==================== */

    // 非标准函数/语法检测
    private static final Pattern ILIKE_PATTERN =
            Pattern.compile("\\bILIKE\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a double colon followed by a word, as in amount::bigint; lint runs it on mainSql
     * rather than the sanitized text.
     */
    private static final Pattern PG_TYPE_CAST_PATTERN =
            Pattern.compile("::\\s*\\w+", Pattern.CASE_INSENSITIVE);
    /**
     * Both values must be numeric literals, so LIMIT 10 OFFSET 20 matches, while LIMIT n OFFSET m
     * with identifiers does not.
     */
    private static final Pattern LIMIT_OFFSET_PATTERN =
            Pattern.compile("\\bLIMIT\\s+\\d+\\s+OFFSET\\s+\\d+", Pattern.CASE_INSENSITIVE);
    /**
     * The optional group accepts one LEFT, RIGHT, INNER or FULL between NATURAL and JOIN, so
     * NATURAL LEFT JOIN matches as well as plain NATURAL JOIN.
     */
    private static final Pattern NATURAL_JOIN_PATTERN =
            Pattern.compile("\\bNATURAL\\s+(LEFT\\s+|RIGHT\\s+|INNER\\s+|FULL\\s+)?JOIN\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern WITH_RECURSIVE_PATTERN =
            Pattern.compile("\\bWITH\\s+RECURSIVE\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern DISTINCT_ON_PATTERN =
            Pattern.compile("\\bSELECT\\s+DISTINCT\\s+ON\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * [^;]* lets USING( follow its JOIN anywhere later in the same statement, but the match stops
     * at a semicolon. extractMainSql separates statements with semicolons, so a JOIN in one
     * statement is never paired with a USING in the next.
     */
    private static final Pattern USING_JOIN_PATTERN =
            Pattern.compile("\\bJOIN\\b[^;]*\\bUSING\\s*\\(", Pattern.CASE_INSENSITIVE);

    // MaxCompute 函数替代
    private static final Pattern NOW_PATTERN =
            Pattern.compile("\\bNOW\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CURDATE_PATTERN =
            Pattern.compile("\\bCURDATE\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern IFNULL_PATTERN =
            Pattern.compile("\\bIFNULL\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * Requires ISNULL written as one word before a parenthesis, so the predicate col IS NULL does
     * not match.
     */
    private static final Pattern ISNULL_FUNC_PATTERN =
            Pattern.compile("\\bISNULL\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_FORMAT_PATTERN =
            Pattern.compile("\\bDATE_FORMAT\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern STR_TO_DATE_PATTERN =
            Pattern.compile("\\bSTR_TO_DATE\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern GROUP_CONCAT_PATTERN =
            Pattern.compile("\\bGROUP_CONCAT\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern STRING_AGG_PATTERN =
            Pattern.compile("\\bSTRING_AGG\\s*\\(", Pattern.CASE_INSENSITIVE);

    // 类型系统检测（MaxCompute 1.0 无 INT/FLOAT/VARCHAR）
    private static final Pattern CAST_INT_PATTERN =
            Pattern.compile("\\bCAST\\s*\\([^)]*\\bAS\\s+(INT|INTEGER)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern CAST_FLOAT_PATTERN =
            Pattern.compile("\\bCAST\\s*\\([^)]*\\bAS\\s+FLOAT\\b", Pattern.CASE_INSENSITIVE);
    /**
     * lint reports VARCHAR and TEXT casts with severity warning, unlike the INT and FLOAT casts,
     * which are errors and therefore blocking.
     */
    private static final Pattern CAST_VARCHAR_PATTERN =
            Pattern.compile("\\bCAST\\s*\\([^)]*\\bAS\\s+(VARCHAR|TEXT)\\b", Pattern.CASE_INSENSITIVE);

    // MySQL 方言检测
    private static final Pattern BACKTICK_PATTERN =
            Pattern.compile("`[^`]+`");
    /**
     * LIMIT 10, 20 matches; LIMIT 10 alone does not, because a comma and a second number are
     * required.
     */
    private static final Pattern MYSQL_LIMIT_COMMA_PATTERN =
            Pattern.compile("\\bLIMIT\\s+\\d+\\s*,\\s*\\d+", Pattern.CASE_INSENSITIVE);
    private static final Pattern ON_DUPLICATE_KEY_PATTERN =
            Pattern.compile("\\bON\\s+DUPLICATE\\s+KEY\\s+UPDATE\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Needs INTO right after REPLACE, so the REPLACE( string function does not match.
     */
    private static final Pattern REPLACE_INTO_PATTERN =
            Pattern.compile("\\bREPLACE\\s+INTO\\b", Pattern.CASE_INSENSITIVE);

    // DDL 不支持
    private static final Pattern AUTO_INCREMENT_PATTERN =
            Pattern.compile("\\bAUTO_INCREMENT\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern FOREIGN_KEY_PATTERN =
            Pattern.compile("\\bFOREIGN\\s+KEY\\b", Pattern.CASE_INSENSITIVE);
    /**
     * The optional UNIQUE group makes CREATE UNIQUE INDEX match as well as CREATE INDEX.
     */
    private static final Pattern CREATE_INDEX_PATTERN =
            Pattern.compile("\\bCREATE\\s+(UNIQUE\\s+)?INDEX\\b", Pattern.CASE_INSENSITIVE);

    // 事务控制（MaxCompute 每条 SQL 独立执行）
    private static final Pattern BEGIN_COMMIT_PATTERN =
            Pattern.compile("\\b(BEGIN|COMMIT|ROLLBACK|START\\s+TRANSACTION)\\b", Pattern.CASE_INSENSITIVE);

    // 列别名单引号检测
    private static final Pattern ALIAS_SINGLE_QUOTE_PATTERN =
            Pattern.compile("\\bAS\\s+'[^']*'", Pattern.CASE_INSENSITIVE);
    private static final Pattern INFO_SCHEMA_PATTERN =
            Pattern.compile("\\bINFORMATION_SCHEMA\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Whitespace is allowed around the dot, so SYSTEM_CATALOG . INFORMATION_SCHEMA is also treated
     * as the permitted qualified form by checkInformationSchemaUsage.
     */
    private static final Pattern QUALIFIED_INFO_SCHEMA_PATTERN =
            Pattern.compile("\\bSYSTEM_CATALOG\\s*\\.\\s*INFORMATION_SCHEMA\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 captures the word directly before the comparison operator. For a.ds >= DATEADD( the
     * word boundary after the dot makes the capture ds, which checkDateColumnDatetimeComparison
     * then tests against DATE_COLUMN_HINT_LINT_PATTERN.
     */
    private static final Pattern DATE_COL_VS_DATEADD_LINT_PATTERN =
            Pattern.compile("\\b(\\w+)\\s*(>=|<=|>|<|=)\\s*DATEADD\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_COL_VS_GETDATE_LINT_PATTERN =
            Pattern.compile("\\b(\\w+)\\s*(>=|<=|>|<|=)\\s*GETDATE\\s*\\(", Pattern.CASE_INSENSITIVE);
    /**
     * Used with matches() on one captured word, so only an exact name from this list, in any case,
     * counts; ds_hour or stat_date2 do not.
     */
    private static final Pattern DATE_COLUMN_HINT_LINT_PATTERN = Pattern.compile(
            "\\b(ds|dt|stat_date|date|day_date|biz_date|event_date|create_date|update_date)\\b",
            Pattern.CASE_INSENSITIVE);

    // 隐式笛卡尔积（多表逗号连接）→ ODPS-0130252 风险
    private static final Pattern IMPLICIT_CARTESIAN_PATTERN =
            Pattern.compile("\\bFROM\\s+\\w+\\s*,\\s*\\w+", Pattern.CASE_INSENSITIVE);

    // SELECT 别名含空格（如 AS 基准 CTR）
    private static final Pattern ALIAS_SPACE_PATTERN =
            Pattern.compile("\\bAS\\s+([\\u4e00-\\u9fff\\w]+)\\s+(?!(?:LEFT|RIGHT|INNER|CROSS|FULL|OUTER|JOIN)\\b)([\\u4e00-\\u9fff\\w]+)(?=\\s*[,\\)\\n\\r]|\\s+(?:FROM|WHERE|ORDER|GROUP|HAVING|LIMIT|UNION|JOIN|ON|LEFT|RIGHT|INNER|OUTER|CROSS|AND|OR)\\b|$)",
                    Pattern.CASE_INSENSITIVE);

    // 仅在日期函数上下文中检测 MySQL 格式字符（避免 WHERE ds LIKE '%Y%' 等误判）
    private static final Pattern MYSQL_DATE_FORMAT_CHARS = Pattern.compile(
            "(?:TO_CHAR|TO_DATE|DATE_FORMAT|STR_TO_DATE|FROM_UNIXTIME)\\s*\\([^)]*'%[YyMmDdHhIiSs]",
            Pattern.CASE_INSENSITIVE);

    // 检测 SQL 中是否包含日期函数（快速预判，不含日期函数时跳过格式字符检查）
    private static final Pattern DATE_FUNC_HINT_PATTERN = Pattern.compile(
            "\\b(?:TO_CHAR|TO_DATE|DATE_FORMAT|STR_TO_DATE|FROM_UNIXTIME)\\s*\\(",
            Pattern.CASE_INSENSITIVE);

    // INTERVAL N UNIT 语法，需要 set odps.sql.type.system.odps2=true; 否则应改用 DATEADD()
    private static final Pattern INTERVAL_SYNTAX_PATTERN =
            Pattern.compile(
                    "\\bINTERVAL\\s+\\d+\\s+(?:DAY|HOUR|MINUTE|SECOND|MONTH|YEAR)\\b",
                    Pattern.CASE_INSENSITIVE);

    // PostgreSQL 高级特性
    private static final Pattern SIMILAR_TO_PATTERN =
            Pattern.compile("\\bSIMILAR\\s+TO\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern GENERATE_SERIES_PATTERN =
            Pattern.compile("\\bGENERATE_SERIES\\s*\\(", Pattern.CASE_INSENSITIVE);
    // || 字符串拼接
    private static final Pattern CONCAT_PIPE_PATTERN =
            Pattern.compile("\\w+\\s*\\|\\|\\s*\\w+|'[^']*'\\s*\\|\\|");
    // JSON 箭头操作符
    private static final Pattern JSON_ARROW_PATTERN =
            Pattern.compile("->>?\\s*'");
    // SUBSTRING(str FROM pos FOR len) 语法（应使用 SUBSTR）
    private static final Pattern SUBSTRING_FROM_PATTERN =
            Pattern.compile("\\bSUBSTRING\\s*\\([^)]+\\bFROM\\b", Pattern.CASE_INSENSITIVE);
    // UNION ALL 计数（MaxCompute 上限 256 个）
    private static final Pattern UNION_ALL_PATTERN =
            Pattern.compile("\\bUNION\\s+ALL\\b", Pattern.CASE_INSENSITIVE);

    // DML（仅对事务表生效）
    private static final Pattern UPDATE_PATTERN =
            Pattern.compile("^\\s*UPDATE\\s+\\w+\\s+SET\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * With MULTILINE, ^ anchors at the start of any line. A DELETE FROM, like the UPDATE ... SET
     * above, counts only when it opens mainSql or begins a line inside it, not when it appears in
     * the middle of a line.
     */
    private static final Pattern DELETE_PATTERN =
            Pattern.compile("^\\s*DELETE\\s+FROM\\s+\\w+", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    // 硬编码规则 ID 集合，用于动态规则去重
    private static final Set<String> HARDCODED_RULE_IDS = Set.of(
            "mc.dql.ilike",
            "mc.dql.pg_type_cast",
            "mc.dql.limit_offset",
            "mc.dql.natural_join",
            "mc.dql.cte_recursive",
            "mc.dql.distinct_on",
            "mc.dql.using_join",
            "mc.func.now_to_getdate",
            "mc.func.curdate_to_getdate",
            "mc.func.ifnull_to_nvl",
            "mc.func.isnull_to_nvl",
            "mc.func.date_format",
            "mc.func.str_to_date",
            "mc.func.group_concat",
            "mc.dialect.pg_string_agg",
            "mc.type.int_to_bigint",
            "mc.type.float_to_double",
            "mc.type.varchar_to_string",
            "mc.dialect.mysql_backtick_quote",
            "mc.dialect.mysql_limit_comma",
            "mc.dialect.mysql_on_duplicate_key",
            "mc.dialect.mysql_replace_into",
            "mc.ddl.auto_increment",
            "mc.ddl.foreign_key",
            "mc.ddl.create_index",
            "mc.dialect.mysql_auto_commit",
            "mc.dql.alias_single_quote",
            "mc.dialect.standard_information_schema",
            "mc.func.format_pattern",
            "mc.func.interval_syntax",
            "mc.dialect.pg_similar_to",
            "mc.dialect.pg_generate_series",
            "mc.func.concat_pipe",
            "mc.func.json_arrow",
            "mc.func.substring_from_for",
            "mc.limit.union_all_max_256",
            "mc.limit.sql_length_2mb",
            "mc.dml.update_delete_transactional",
            "mc.dql.cross_join_no_mapjoin",
            "mc.dql.implicit_cartesian",
            "mc.dql.join_without_on",
            "mc.dql.join_on_constant",
            "mc.dql.alias_with_space",
            "mc.type.date_datetime_comparison"
    );

    /* ==================== 校验入口 ==================== */

    /**
     * 对 SQL 执行方言兼容性检查。
     *
     * @param sql 待校验的 SQL
     * @param schemaContext schema 上下文，当前未使用，可为 null
     * @return 警告列表（可能为空）
     */
    public List<LintWarning> lint(String sql, Map<String, Map<String, Object>> schemaContext) {
        // The output order is fixed: join validator warnings first, then the hardcoded checks in
        // the sequence below, then dynamic rules. Each checkPattern call adds at most one warning
        // however often its pattern matches.
        List<LintWarning> warnings = new ArrayList<>();
        // Null or whitespace-only input returns an empty mutable list before the validator, the
        // sanitizer or the loader is touched.
        if (sql == null || sql.isBlank()) return warnings;

        // 提取主 SQL（排除 SET 语句）
        String mainSql = extractMainSql(sql);

        // ==================== JOIN 字段兼容性校验 ====================
        String sanitizedSql = textSanitizer.sanitize(mainSql);
        // The join validator receives the original sql, SET statements included, while the regex
        // checks below read mainSql or its sanitized form.
        List<LintWarning> joinWarnings = joinValidator.validate(sql);
        // The rule IDs of these warnings later join coveredRuleIds, so a dynamic rule that shares
        // one of them is not evaluated.
        warnings.addAll(joinWarnings);

        // 1. 非标准 SQL 语法
        checkPattern(sanitizedSql, ILIKE_PATTERN, warnings,
                "mc.dql.ilike", "error",
                "MaxCompute 不支持 ILIKE 语法",
                "请使用 LIKE + TOLOWER() 替代，例如: TOLOWER(col) LIKE '%keyword%'");

        // From here on, most checks read mainSql, which has not gone through the sanitizer. Only
        // the ILIKE, transaction-keyword, INFORMATION_SCHEMA and implicit-cartesian checks use
        // sanitizedSql.
        checkPattern(mainSql, PG_TYPE_CAST_PATTERN, warnings,
                "mc.dql.pg_type_cast", "error",
                "MaxCompute 不支持 PostgreSQL 风格 ::type 类型强转",
                "请使用 CAST(expr AS type) 替代");

        checkPattern(mainSql, LIMIT_OFFSET_PATTERN, warnings,
                "mc.dql.limit_offset", "error",
                "MaxCompute 不支持 LIMIT ... OFFSET ... 语法",
                "请使用窗口函数 ROW_NUMBER() 实现分页");

        checkPattern(mainSql, NATURAL_JOIN_PATTERN, warnings,
                "mc.dql.natural_join", "error",
                "MaxCompute 不支持 NATURAL JOIN",
                "请使用显式 JOIN ... ON 条件");

        checkPattern(mainSql, WITH_RECURSIVE_PATTERN, warnings,
                "mc.dql.cte_recursive", "error",
                "MaxCompute 不支持递归 CTE (WITH RECURSIVE)",
                "请改写为多步 INSERT 或固定层数自连接");

        checkPattern(mainSql, DISTINCT_ON_PATTERN, warnings,
                "mc.dql.distinct_on", "error",
                "MaxCompute 不支持 SELECT DISTINCT ON(...)",
                "请使用 ROW_NUMBER() OVER(PARTITION BY ... ORDER BY ...) 替代");

        // Reported as a warning rather than an error, so a USING join on its own does not make
        // hasBlockingErrors return true.
        checkPattern(mainSql, USING_JOIN_PATTERN, warnings,
                "mc.dql.using_join", "warning",
                "MaxCompute 的 JOIN USING() 支持有限，可能导致运行错误",
                "建议改为显式 JOIN ... ON a.col = b.col");

        // 2. MaxCompute 函数替代
        checkPattern(mainSql, NOW_PATTERN, warnings,
                "mc.func.now_to_getdate", "error",
                "MaxCompute 不支持 NOW() 函数",
                "请使用 GETDATE() 替代");

        checkPattern(mainSql, CURDATE_PATTERN, warnings,
                "mc.func.curdate_to_getdate", "error",
                "MaxCompute 不支持 CURDATE() 函数",
                "请使用 TO_CHAR(GETDATE(),'yyyy-mm-dd') 替代");

        checkPattern(mainSql, IFNULL_PATTERN, warnings,
                "mc.func.ifnull_to_nvl", "error",
                "MaxCompute 不支持 IFNULL() 函数",
                "请使用 NVL(a, b) 替代");

        checkPattern(mainSql, ISNULL_FUNC_PATTERN, warnings,
                "mc.func.isnull_to_nvl", "error",
                "MaxCompute 不支持 ISNULL() 函数",
                "请使用 NVL(a, b) 替代");

        checkPattern(mainSql, DATE_FORMAT_PATTERN, warnings,
                "mc.func.date_format", "error",
                "MaxCompute 不支持 MySQL DATE_FORMAT() 函数",
                "请使用 TO_CHAR(date, 'yyyy-mm-dd') 替代");

        checkPattern(mainSql, STR_TO_DATE_PATTERN, warnings,
                "mc.func.str_to_date", "error",
                "MaxCompute 不支持 MySQL STR_TO_DATE() 函数",
                "请使用 TO_DATE(str, 'yyyy-mm-dd') 替代");

        checkPattern(mainSql, GROUP_CONCAT_PATTERN, warnings,
                "mc.func.group_concat", "error",
                "MaxCompute 不支持 GROUP_CONCAT() 函数",
                "请使用 WM_CONCAT(',', col) 替代");

        checkPattern(mainSql, STRING_AGG_PATTERN, warnings,
                "mc.dialect.pg_string_agg", "error",
                "MaxCompute 不支持 STRING_AGG() 函数",
                "请使用 WM_CONCAT(',', col) 替代");

        // 3. 类型系统（MaxCompute 1.0）
        checkPattern(mainSql, CAST_INT_PATTERN, warnings,
                "mc.type.int_to_bigint", "error",
                "MaxCompute 1.0 数据类型无 INT/INTEGER，需使用 BIGINT",
                "请使用 CAST(x AS BIGINT) 替代，或添加 set odps.sql.type.system.odps2=true;");

        checkPattern(mainSql, CAST_FLOAT_PATTERN, warnings,
                "mc.type.float_to_double", "error",
                "MaxCompute 1.0 数据类型无 FLOAT，需使用 DOUBLE",
                "请使用 CAST(x AS DOUBLE) 替代，或添加 set odps.sql.type.system.odps2=true;");

        checkPattern(mainSql, CAST_VARCHAR_PATTERN, warnings,
                "mc.type.varchar_to_string", "warning",
                "MaxCompute 建议使用 STRING 替代 VARCHAR/TEXT",
                "请使用 CAST(x AS STRING) 替代");

        // 4. MySQL 方言混用
        checkPattern(mainSql, BACKTICK_PATTERN, warnings,
                "mc.dialect.mysql_backtick_quote", "warning",
                "反引号 ` 在 MaxCompute 中用于引用标识符（列名、表名、别名）",
                "保留反引号即可；不要改用双引号，双引号在 MaxCompute 中是字符串常量");

        checkPattern(mainSql, MYSQL_LIMIT_COMMA_PATTERN, warnings,
                "mc.dialect.mysql_limit_comma", "error",
                "MaxCompute 不支持 MySQL 风格 LIMIT m,n 分页",
                "请使用窗口函数 ROW_NUMBER() 实现分页");

        checkPattern(mainSql, ON_DUPLICATE_KEY_PATTERN, warnings,
                "mc.dialect.mysql_on_duplicate_key", "error",
                "MaxCompute 不支持 ON DUPLICATE KEY UPDATE",
                "请使用 MERGE INTO ... WHEN MATCHED THEN UPDATE（仅事务表）");

        checkPattern(mainSql, REPLACE_INTO_PATTERN, warnings,
                "mc.dialect.mysql_replace_into", "error",
                "MaxCompute 不支持 REPLACE INTO",
                "请使用 INSERT OVERWRITE 或 MERGE INTO");

        // 5. DDL 不支持
        checkPattern(mainSql, AUTO_INCREMENT_PATTERN, warnings,
                "mc.ddl.auto_increment", "error",
                "MaxCompute 不支持 AUTO_INCREMENT",
                "请使用 ROW_NUMBER() 窗口函数或 UUID() 生成唯一标识");

        checkPattern(mainSql, FOREIGN_KEY_PATTERN, warnings,
                "mc.ddl.foreign_key", "error",
                "MaxCompute 不支持 FOREIGN KEY 约束",
                "请移除 FOREIGN KEY 定义");

        checkPattern(mainSql, CREATE_INDEX_PATTERN, warnings,
                "mc.ddl.create_index", "error",
                "MaxCompute 不支持 CREATE INDEX",
                "MaxCompute 使用分区和分桶(CLUSTERED BY)优化查询性能");

        // 6. 事务控制（MaxCompute 每条 SQL 独立执行）
        // 用 sanitized SQL，避免注释中的 BEGIN/COMMIT 误判
        checkPattern(sanitizedSql, BEGIN_COMMIT_PATTERN, warnings,
                "mc.dialect.mysql_auto_commit", "error",
                "MaxCompute 不支持 BEGIN/COMMIT/ROLLBACK 事务控制",
                "MaxCompute 每条 SQL 独立执行，不支持手动事务管理");

        // 7. 列别名单引号（MaxCompute 不支持 AS '列名'）
        checkPattern(mainSql, ALIAS_SINGLE_QUOTE_PATTERN, warnings,
                "mc.dql.alias_single_quote", "error",
                "MaxCompute 列别名不能使用单引号",
                "请使用裸标识符（AS col_name）或双引号（AS \"col_name\"）");

        // 7.5 INFORMATION_SCHEMA：只允许带 SYSTEM_CATALOG 限定前缀的用法
        checkInformationSchemaUsage(sanitizedSql, warnings);

        // 7.6 DATE 与 DATETIME 类型比较（ds/dt 等日期列与 DATEADD/GETDATE 直接比较）
        checkDateColumnDatetimeComparison(mainSql, warnings);

        // 8. 日期格式（仅在确认为日期函数上下文中才检测 %Y 等 MySQL 格式字符）
        // 先用轻量 hint 预判，不含日期函数时直接跳过
        if (DATE_FUNC_HINT_PATTERN.matcher(mainSql).find()) {
            // Reached only when DATE_FUNC_HINT_PATTERN has found a date function. For example,
            // TO_CHAR(dt, '%Y-%m-%d') produces this warning, while ds LIKE '%Y%' with no date
            // function never reaches the check.
            checkPattern(mainSql, MYSQL_DATE_FORMAT_CHARS, warnings,
                    "mc.func.format_pattern", "warning",
                    "检测到 MySQL 风格日期格式符（%Y-%m-%d），MaxCompute 使用 Java 风格",
                    "请使用 yyyy-MM-dd HH:mm:ss 格式");
        }

        // 9. INTERVAL 语法
        checkPattern(mainSql, INTERVAL_SYNTAX_PATTERN, warnings,
                "mc.func.interval_syntax", "warning",
                "INTERVAL n UNIT 语法需要 ODPS2 类型系统",
                "请在 SQL 前添加 set odps.sql.type.system.odps2=true; 或改用 DATEADD()");

        // ==================== SIMILAR TO 检测（PostgreSQL） ====================
        checkPattern(mainSql, SIMILAR_TO_PATTERN, warnings,
                "mc.dialect.pg_similar_to", "error",
                "MaxCompute 不支持 SIMILAR TO 运算符",
                "请使用 RLIKE (正则匹配) 替代");

        // ==================== GENERATE_SERIES 检测 ====================
        checkPattern(mainSql, GENERATE_SERIES_PATTERN, warnings,
                "mc.dialect.pg_generate_series", "error",
                "MaxCompute 不支持 GENERATE_SERIES()",
                "请使用 SEQUENCE() 生成数组后 LATERAL VIEW EXPLODE 展开");

        // ==================== || 字符串拼接 ====================
        checkPattern(mainSql, CONCAT_PIPE_PATTERN, warnings,
                "mc.func.concat_pipe", "error",
                "MaxCompute 不支持 || 字符串拼接操作符",
                "请使用 CONCAT(a, b) 函数替代");

        // ==================== JSON 箭头操作符 ====================
        checkPattern(mainSql, JSON_ARROW_PATTERN, warnings,
                "mc.func.json_arrow", "error",
                "MaxCompute 不支持 JSON 箭头操作符 -> / ->>",
                "请使用 GET_JSON_OBJECT(json_str, '$.path') 替代");

        // ==================== SUBSTRING FROM 语法 ====================
        checkPattern(mainSql, SUBSTRING_FROM_PATTERN, warnings,
                "mc.func.substring_from_for", "error",
                "MaxCompute 不支持 SUBSTRING(str FROM pos FOR len) 语法",
                "请使用 SUBSTR(str, start, length) 替代");

        // ==================== UNION ALL 上限检测 ====================
        java.util.regex.Matcher unionMatcher = UNION_ALL_PATTERN.matcher(mainSql);
        // Counts every UNION ALL across all statements left in mainSql. A warning appears only
        // from 201 occurrences up: 201 gives a message reporting 201, and 200 adds nothing.
        int unionCount = 0;
        while (unionMatcher.find()) unionCount++;
        if (unionCount > 200) {
            warnings.add(new LintWarning(
                    "mc.limit.union_all_max_256",
                    "warning",
                    "检测到 " + unionCount + " 个 UNION ALL，接近 256 上限",
                    "请拆分为多条 SQL 或使用临时表中转"));
        }

        // ==================== SQL 长度检测 ====================
        if (sql.length() > 1_500_000) {
            // Fires when the raw sql, SET statements included, exceeds 1,500,000 Java chars, not
            // encoded bytes. The size in the message uses integer division, so 1,600,000 chars is
            // reported as 1562KB.
            warnings.add(new LintWarning(
                    "mc.limit.sql_length_2mb",
                    "warning",
                    "SQL 文本长度 " + (sql.length() / 1024) + "KB，接近 2MB 上限",
                    "请拆分为多条较短的 SQL 执行"));
        }

        // ==================== UPDATE / DELETE 事务表限制 ====================
        checkPattern(mainSql, UPDATE_PATTERN, warnings,
                "mc.dml.update_delete_transactional", "warning",
                "UPDATE 语句仅对事务表（Transactional Table）生效",
                "请确认目标表已设置 tblproperties('transactional'='true')");
        // Shares its rule ID with the UPDATE check, so text containing both statements gets two
        // warnings under the same ID.
        checkPattern(mainSql, DELETE_PATTERN, warnings,
                "mc.dml.update_delete_transactional", "warning",
                "DELETE 语句仅对事务表（Transactional Table）生效",
                "请确认目标表已设置 tblproperties('transactional'='true')");

        // ==================== 隐式笛卡尔积（ODPS-0130252 风险） ====================
        checkPattern(sanitizedSql, IMPLICIT_CARTESIAN_PATTERN, warnings,
                "mc.dql.implicit_cartesian", "warning",
                "检测到多表逗号连接（FROM a, b），可能产生笛卡尔积（ODPS-0130252）",
                "请改为显式 JOIN ... ON 语法，或使用 /*+mapjoin(小表)*/ 提示。"
                + "替代方案：窗口函数 AVG(col) OVER() 可替代 CROSS JOIN 聚合关联");

        // ==================== 别名含空格检测 ====================
        checkPattern(mainSql, ALIAS_SPACE_PATTERN, warnings,
                "mc.dql.alias_with_space", "warning",
                "检测到列别名包含空格（如 AS 基准 CTR），会导致 SQL 解析失败",
                "请使用下划线连接（AS 基准_CTR）或反引号包裹（AS `基准 CTR`）");

        // ==================== 动态规则校验（补充硬编码未覆盖的规则） ====================
        // 已由硬编码规则或本次已产生的警告覆盖的规则 ID 不再重复检查
        if (ruleLoader != null) {
            // Seeding from HARDCODED_RULE_IDS skips a dynamic rule with one of those IDs even when
            // its hardcoded check did not match. IDs of warnings already produced, including the
            // join validator's, are added as well, so no ID is reported by both layers.
            Set<String> coveredRuleIds = new HashSet<>(HARDCODED_RULE_IDS);
            warnings.stream().map(w -> w.ruleId).forEach(coveredRuleIds::add);

            // Dynamic rules match against mainSql, not against the sanitized text.
            lintWithDynamicRules(mainSql, warnings, coveredRuleIds);
        }

        if (!warnings.isEmpty()) {
            // Logs only the rule IDs, in list order, so one ID can appear more than once, as with
            // the UPDATE and DELETE warnings.
            log.info("[MaxComputeSqlLinter] Found {} issues in SQL: {}",
                    warnings.size(),
                    warnings.stream().map(w -> w.ruleId).toList());
        }

        // Returns the ArrayList built here; an empty list means no check and no dynamic rule
        // matched.
        return warnings;
    }

    /**
     * 判断警告列表中是否包含 severity=error 的阻塞性错误。
     */
    public boolean hasBlockingErrors(List<LintWarning> warnings) {
        // Only the exact lowercase string "error" counts. A dynamic rule whose severity is "ERROR"
        // or any other value is treated as non-blocking.
        return warnings.stream().anyMatch(w -> "error".equals(w.severity));
    }

    /**
     * 将警告格式化为可读文本
     */
    public String formatWarnings(List<LintWarning> warnings) {
        // An empty list gives an empty string. Otherwise the text is a header followed by entries
        // numbered from 1, each showing the upper-cased severity and message plus an indented
        // suggestion line; rule IDs are left out.
        if (warnings.isEmpty()) return "";
        StringBuilder sb = new StringBuilder("SQL 兼容性检查发现以下问题:\n\n");
        for (int i = 0; i < warnings.size(); i++) {
            LintWarning w = warnings.get(i);
            sb.append(i + 1).append(". [").append(w.severity.toUpperCase()).append("] ")
              .append(w.message).append("\n");
            sb.append("   建议: ").append(w.suggestion).append("\n");
        }
        return sb.toString();
    }

    /* ==================== 内部工具 ==================== */

    /**
     * 动态规则校验：遍历规则加载器中的规则，
     * 对尚未被硬编码规则覆盖的条目执行 regex 匹配。
     */
    @SuppressWarnings("unchecked")
    private void lintWithDynamicRules(String sql, List<LintWarning> warnings,
                                       Set<String> coveredRuleIds) {
        // The counter only feeds the summary log line after the loop.
        int dynamicCount = 0;
        // The rule list is fetched from the loader on every call. Each rule is a map whose ruleId,
        // pattern.regex, severity, title and explanation entries are read below.
        for (Map<String, Object> rule : ruleLoader.getAllRules()) {
            String ruleId = (String) rule.get("ruleId");
            // Rules without an ID, or whose ID is already covered, are skipped before any regex
            // work.
            if (ruleId == null || coveredRuleIds.contains(ruleId)) continue;

            Object patternObj = rule.get("pattern");
            // A pattern entry that is not a map, or a missing or blank regex, skips the rule
            // without a log entry.
            if (!(patternObj instanceof Map)) continue;
            String regex = (String) ((Map<String, Object>) patternObj).get("regex");
            if (regex == null || regex.isBlank()) continue;

            try {
                // The regex is compiled on every lint call with CASE_INSENSITIVE always applied;
                // unlike the static patterns, nothing is cached between calls.
                Pattern compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                java.util.regex.Matcher matcher = compiledPattern.matcher(sql);
                // At most one warning per rule, added on the first match.
                if (matcher.find()) {
                    // The severity defaults to warning and the title falls back to the ruleId. The
                    // explanation becomes the suggestion, or a generic pointer to the MaxCompute
                    // documentation when it is absent.
                    String severity = (String) rule.getOrDefault("severity", "warning");
                    String title = (String) rule.getOrDefault("title", ruleId);
                    String explanation = (String) rule.get("explanation");
                    String suggestion = explanation != null ? explanation : "请查阅 MaxCompute 文档";

                    warnings.add(new LintWarning(ruleId, severity, title, suggestion));
                    dynamicCount++;
                }
            } catch (Exception e) {
                // Any exception inside the try, such as a PatternSyntaxException or a severity
                // value that is not a String, drops only this rule. It is logged at debug level
                // and the loop continues with the next rule.
                log.debug("[MaxComputeSqlLinter] Invalid regex in rule {}: {}",
                        ruleId, e.getMessage());
            }
        }

        if (dynamicCount > 0) {
            log.info("[MaxComputeSqlLinter] Dynamic rules matched: {}", dynamicCount);
        }
    }

    /**
     * Adds at most one warning, on the first find() anywhere in the text; the match position and
     * the number of matches are not recorded.
     */
    private void checkPattern(String sql, Pattern pattern,
                               List<LintWarning> warnings,
                               String ruleId, String severity,
                               String message, String suggestion) {
        java.util.regex.Matcher matcher = pattern.matcher(sql);
        if (matcher.find()) {
            warnings.add(new LintWarning(ruleId, severity, message, suggestion));
        }
    }

    /**
     * 裸 INFORMATION_SCHEMA 不被支持；
     * SYSTEM_CATALOG.INFORMATION_SCHEMA 需先从检测文本中移除再检查裸模式。
     */
    private void checkInformationSchemaUsage(String sanitizedSql, List<LintWarning> warnings) {
        // Guards against null or blank input itself, so the method does not depend on the check
        // lint makes first.
        if (sanitizedSql == null || sanitizedSql.isBlank()) return;
        // Each qualified occurrence is replaced with a placeholder that no longer contains the
        // word INFORMATION_SCHEMA, leaving only bare uses.
        // SYSTEM_CATALOG.INFORMATION_SCHEMA.tables then yields no warning, FROM
        // information_schema.columns yields the error, and a text with both forms still gets the
        // error.
        String sqlWithoutQualified = QUALIFIED_INFO_SCHEMA_PATTERN.matcher(sanitizedSql)
                .replaceAll("SYSTEM_CATALOG_ALLOWED_INFO_SCHEMA");
        // Reported with severity error, so any bare use makes hasBlockingErrors true.
        checkPattern(sqlWithoutQualified, INFO_SCHEMA_PATTERN, warnings,
                "mc.dialect.standard_information_schema", "error",
                "MaxCompute 不支持裸 INFORMATION_SCHEMA",
                "运维/治理/成本分析请使用 SYSTEM_CATALOG.INFORMATION_SCHEMA.<表名>；"
                        + "日常查表/查字段请使用 listTables/getTableSchema/getMultiTableSchema "
                        + "或 SHOW TABLES/DESC 当前项目表，SHOW TABLES 不能替代跨项目元数据查询");
    }

    /**
     * ds/dt 等列常为 DATE 类型，与 DATETIME 表达式（DATEADD/GETDATE）直接比较时给出警告；
     * 每条 SQL 最多报告一次。
     */
    private void checkDateColumnDatetimeComparison(String sql, List<LintWarning> warnings) {
        // The DATEADD pass runs first and returns on its first hinted column, so at most one
        // warning is added, and the GETDATE pass runs only when no DATEADD comparison involved a
        // hinted column. For example, ds >= DATEADD(GETDATE(), -7, 'dd') yields one warning naming
        // ds and DATEADD.
        if (sql == null || sql.isBlank()) return;
        java.util.regex.Matcher dateaddMatcher = DATE_COL_VS_DATEADD_LINT_PATTERN.matcher(sql);
        // Comparisons on other columns, such as amount > DATEADD(, are skipped, and the search
        // moves on to the next comparison in the text.
        while (dateaddMatcher.find()) {
            String column = dateaddMatcher.group(1);
            if (DATE_COLUMN_HINT_LINT_PATTERN.matcher(column).matches()) {
                warnings.add(new LintWarning(
                        "mc.type.date_datetime_comparison", "warning",
                        "列 " + column + " 可能是 DATE 类型，不能与 DATETIME 表达式（DATEADD）直接比较",
                        "请使用 TO_CHAR(" + column + ", 'yyyy-mm-dd') 转为字符串比较，"
                                + "或使用 DATE 字面量"));
                return;
            }
        }
        // Reached only when no hinted column was compared with DATEADD; dt = GETDATE() then
        // produces the warning naming dt and GETDATE.
        java.util.regex.Matcher getdateMatcher = DATE_COL_VS_GETDATE_LINT_PATTERN.matcher(sql);
        while (getdateMatcher.find()) {
            String column = getdateMatcher.group(1);
            if (DATE_COLUMN_HINT_LINT_PATTERN.matcher(column).matches()) {
                warnings.add(new LintWarning(
                        "mc.type.date_datetime_comparison", "warning",
                        "列 " + column + " 可能是 DATE 类型，不能与 DATETIME 表达式（GETDATE）直接比较",
                        "请使用 TO_CHAR(" + column + ", 'yyyy-mm-dd') 转为字符串比较，"
                                + "或使用 DATE 字面量"));
                return;
            }
        }
    }

    /**
     * 提取主 SQL：去掉 SET 语句，其余语句以 "; " 重新连接
     */
    private String extractMainSql(String sql) {
        // Splits on every semicolon, including any inside string literals or comments, then drops
        // empty pieces and those starting with "set " in any case. For example, "set
        // odps.sql.type.system.odps2=true;\nSELECT 1" becomes "SELECT 1; ". A SET followed by a
        // tab or newline instead of a space is kept.
        String[] parts = sql.split(";");
        StringBuilder main = new StringBuilder();
        for (String part : parts) {
            String trimmed = part.trim();
            // The lower-casing only serves the prefix test; the piece itself is appended with its
            // original case, trimmed.
            if (!trimmed.isEmpty() && !trimmed.toLowerCase().startsWith("set ")) {
                main.append(trimmed).append("; ");
            }
        }
        // A non-empty result always ends with "; ". When every piece was blank or a SET statement,
        // the result is empty and the hardcoded checks over mainSql find nothing, while the join
        // validator and the length check still read the original sql.
        return main.toString();
    }

}
