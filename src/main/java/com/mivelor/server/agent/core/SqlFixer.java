/*
 * Tries to repair a failed SQL statement using the engine's error message. tryFix runs a fixed
 * chain of checks on the trimmed SQL and returns the first FixResult that reports a change. Some
 * checks prepend a `set` statement when the message matches a known pattern. Others append a
 * semicolon, hand the SQL to the injected rewriter, split a keyword glued between underscores, or
 * strip backticks. preValidateAndFix runs only the keyword-spacing repair before execution, while
 * canAutoFix and hasKeywordSpacingIssue only test messages or SQL against the static patterns.
 */
package com.mivelor.server.agent.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * SQL 修复器
 *
 * 职责：
 * 1. 根据错误信息尝试自动修复 SQL
 * 2. 常用错误的模式匹配修复
 */
@Component
public class SqlFixer {

    private static final Logger log = LoggerFactory.getLogger(SqlFixer.class);

    /**
     * Injected rewriter, used only by tryFixWithRewriter once the error message points at an
     * unsupported function or type.
     */
    private final MaxComputeSqlRewriter sqlRewriter;

    public SqlFixer(MaxComputeSqlRewriter sqlRewriter) {
        this.sqlRewriter = sqlRewriter;
    }

    /**
     * 修复结果
     */
    public static class FixResult {
        /**
         * When fixed is false, as from noFix, fixedSql and fixDescription are null, so callers
         * must check isFixed before reading them.
         */
        private final boolean fixed;
        private final String fixedSql;
        private final String fixDescription;
        /**
         * fixed() sets this to true and fixedButManual() sets it to false; every repair in this
         * class builds its result with fixed().
         */
        private final boolean canAutoRetry;

        public FixResult(boolean fixed, String fixedSql, String fixDescription, boolean canAutoRetry) {
            this.fixed = fixed;
            this.fixedSql = fixedSql;
            this.fixDescription = fixDescription;
            this.canAutoRetry = canAutoRetry;
        }

        public static FixResult noFix() {
            return new FixResult(false, null, null, false);
        }

        public static FixResult fixed(String fixedSql, String description) {
            return new FixResult(true, fixedSql, description, true);
        }

        public static FixResult fixedButManual(String fixedSql, String description) {
            return new FixResult(true, fixedSql, description, false);
        }

        public boolean isFixed() { return fixed; }
        public String getFixedSql() { return fixedSql; }
        public String getFixDescription() { return fixDescription; }
        public boolean canAutoRetry() { return canAutoRetry; }
    }

    // 错误模式匹配
    private static final Pattern SEMICOLON_PATTERN = Pattern.compile(
            "expect\\s+['\"]SEMICOLON['\"]",
            Pattern.CASE_INSENSITIVE
    );


    // 关键字前后缺少空格的模式
    // 匹配：前面是空白或分隔符的单个字母数字字符 + 下划线 + 关键字 + 下划线（如：" a_FROM_ "）
    private static final Pattern KEYWORD_SPACING_PATTERN = Pattern.compile(
        "(?<=[\\s,)\\]\\n])(\\p{Alnum})_(FROM|JOIN|WHERE|GROUP|ORDER|HAVING|LIMIT|UNION|SELECT|ON|AND|OR|AS)_(?=\\s|[,;)\\n\\r]|$)",
        Pattern.CASE_INSENSITIVE
    );

    private static final Pattern FULL_SCAN_PATTERN = Pattern.compile(
            "full\\s+scan|specify\\s+partition\\s+predicates",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern TYPE_SYSTEM_PATTERN = Pattern.compile(
            "type\\s+is\\s+not\\s+enabled",
            Pattern.CASE_INSENSITIVE
    );

    private static final Pattern INSTANCE_LIMIT_PATTERN = Pattern.compile(
            "instance\\s+count\\s+exceeds\\s+limit",
            Pattern.CASE_INSENSITIVE
    );

    // 函数不存在模式 - 触发转写尝试
    private static final Pattern FUNCTION_NOT_FOUND_PATTERN = Pattern.compile(
            "(?:function|udf)\\s+['\"]?(\\w+)['\"]?\\s+(?:not found|does not exist|is not supported)",
            Pattern.CASE_INSENSITIVE
    );

    // 语法错误通用模式 - 需要检查是否可转写
    private static final Pattern SYNTAX_ERROR_NEAR_PATTERN = Pattern.compile(
            "(?:unexpected|near|syntax error).*?['\"]?(\\w+)['\"]?",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * 尝试自动修复 SQL
     *
     * @param sql 原始 SQL
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     * @return 修复结果
     */
    public FixResult tryFix(String sql, String errorCode, String errorMessage) {
        // Null or blank SQL returns no fix before any pattern is tried; every check below receives
        // the trimmed SQL.
        if (sql == null || sql.trim().isEmpty()) {
            return FixResult.noFix();
        }

        String trimmedSql = sql.trim();
        // The logged message is cut to at most 100 characters; Math.min keeps substring in range
        // for shorter messages.
        log.info("[SqlFixer] Attempting to fix SQL, errorCode={}, errorMessage={}",
                errorCode, errorMessage != null ? errorMessage.substring(0, Math.min(100, errorMessage.length())) : "null");

        // 1. 检查缺失分号
        FixResult result = tryFixMissingSemicolon(trimmedSql, errorMessage);
        // The first check that reports a fix wins, so a message that matches several patterns gets
        // only the earliest repair. For example, a message asking for a semicolon and mentioning
        // full scan gets only the semicolon, unless the SQL already ends with one.
        if (result.isFixed()) {
            return result;
        }

        // 2. 检查全表扫描限制
        result = tryFixFullScan(trimmedSql, errorMessage);
        if (result.isFixed()) {
            return result;
        }

        // 3. 检查类型系统问题
        result = tryFixTypeSystem(trimmedSql, errorMessage);
        if (result.isFixed()) {
            return result;
        }

        // 4. 检查实例限制
        result = tryFixInstanceLimit(trimmedSql, errorMessage);
        if (result.isFixed()) {
            return result;
        }

        // 5. 尝试使用 MaxComputeSqlRewriter 进行智能转写
        result = tryFixWithRewriter(trimmedSql, errorMessage);
        if (result.isFixed()) {
            return result;
        }

        // 6. 修复关键字前后缺少空格的问题（必须在通用修复之前）
        result = tryFixKeywordSpacing(trimmedSql, errorMessage);
        // The spacing repair ignores errorMessage, so at this step any SQL containing a glued
        // keyword is fixed, whatever the error was. Only the backtick step comes after it.
        if (result.isFixed()) {
            return result;
        }

        // 7. 检查其他常见问题
        result = tryFixCommonIssues(trimmedSql, errorMessage);
        if (result.isFixed()) {
            return result;
        }

        log.info("[SqlFixer] No automatic fix available for this error");
        return FixResult.noFix();
    }

    /**
     * 尝试修复缺失的分号
     */
    private FixResult tryFixMissingSemicolon(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        Matcher matcher = SEMICOLON_PATTERN.matcher(errorMessage);
        // If the SQL already ends with ';', no fix is returned even when the message asks for a
        // semicolon, and tryFix moves on to the later checks.
        if (matcher.find() && !sql.endsWith(";")) {
            String fixedSql = sql + ";";
            log.info("[SqlFixer] Fixed missing semicolon");
            return FixResult.fixed(fixedSql, "已自动添加缺失的分号");
        }

        return FixResult.noFix();
    }

    /**
     * 尝试修复全表扫描限制
     */
    private FixResult tryFixFullScan(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        Matcher matcher = FULL_SCAN_PATTERN.matcher(errorMessage);
        if (matcher.find()) {
            // 检查是否已经添加了 set 语句
            if (!sql.toLowerCase().contains("odps.sql.allow.fullscan")) {
                // The case-insensitive containment check stops the setting from being prepended
                // twice when the same error comes back after a retry. The newline keeps the
                // original statement on its own line.
                String fixedSql = "set odps.sql.allow.fullscan=true;\n" + sql;
                log.info("[SqlFixer] Added full scan setting");
                return FixResult.fixed(fixedSql, "已自动添加全表扫描设置: set odps.sql.allow.fullscan=true;");
            }
        }

        return FixResult.noFix();
    }

    /**
     * 尝试修复类型系统问题
     */
    private FixResult tryFixTypeSystem(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        Matcher matcher = TYPE_SYSTEM_PATTERN.matcher(errorMessage);
        if (matcher.find()) {
            if (!sql.toLowerCase().contains("odps.sql.type.system.odps2")) {
                // As with the full-scan repair, if the setting name appears anywhere in the SQL
                // nothing is added and the chain continues.
                String fixedSql = "set odps.sql.type.system.odps2=true;\n" + sql;
                log.info("[SqlFixer] Added type system setting");
                return FixResult.fixed(fixedSql, "已自动添加数据类型设置: set odps.sql.type.system.odps2=true;");
            }
        }

        return FixResult.noFix();
    }

    /**
     * 尝试修复实例限制问题
     */
    private FixResult tryFixInstanceLimit(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        Matcher matcher = INSTANCE_LIMIT_PATTERN.matcher(errorMessage);
        if (matcher.find()) {
            if (!sql.toLowerCase().contains("odps.sql.mapper.split.size")) {
                // The split size 4096 is a fixed value here, added at most once because of the
                // containment guard above.
                String fixedSql = "set odps.sql.mapper.split.size=4096;\n" + sql;
                log.info("[SqlFixer] Added mapper split size setting");
                return FixResult.fixed(fixedSql, "已自动添加并发控制设置: set odps.sql.mapper.split.size=4096;");
            }
        }

        return FixResult.noFix();
    }

    /**
     * 使用 MaxComputeSqlRewriter 进行智能转写
     * 当检测到不支持的函数或语法错误时，尝试转写 SQL
     */
    private FixResult tryFixWithRewriter(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        // Two independent triggers set this flag, and either one alone is enough to attempt a
        // rewrite.
        boolean shouldTryRewrite = false;

        // 检查函数不存在错误
        if (FUNCTION_NOT_FOUND_PATTERN.matcher(errorMessage).find()) {
            shouldTryRewrite = true;
        }

        // 检查语法错误模式（可能涉及不支持的函数）
        if (SYNTAX_ERROR_NEAR_PATTERN.matcher(errorMessage).find()) {
            // A syntax-style message is not enough on its own; it must also mention one of the
            // listed names. For example, 'syntax error near ifnull' triggers a rewrite, while
            // 'syntax error near foo' does not.
            String lower = errorMessage.toLowerCase();
            // 检查错误信息是否涉及可转写的函数或类型
            if (lower.contains("now(") || lower.contains("ifnull") || lower.contains("isnull")
                    || lower.contains("group_concat") || lower.contains("string_agg")
                    || lower.contains("date_format") || lower.contains("str_to_date")
                    || lower.contains("json_extract") || lower.contains("curdate")
                    || lower.contains("varchar") || lower.contains("integer")) {
                shouldTryRewrite = true;
            }
        }

        if (!shouldTryRewrite) {
            return FixResult.noFix();
        }

        // 尝试转写 SQL
        MaxComputeSqlRewriter.RewriteResult rewriteResult = sqlRewriter.rewrite(sql);
        // The rewriter runs over the whole SQL, not just the named function. If it changes
        // nothing, no fix is reported even though the message matched.
        if (rewriteResult.hasChanges()) {
            log.info("[SqlFixer] Post-failure rewrite applied: {}", rewriteResult.getChangesSummary());
            return FixResult.fixed(rewriteResult.getSql(), "Post-failure 转写修复: " + rewriteResult.getChangesSummary());
        }

        return FixResult.noFix();
    }

    /**
     * 修复关键字前后缺少空格的问题
     * 
     * <p>示例：
     * <pre>
     * 输入：SELECT a_FROM_ t
     * 输出：SELECT a FROM t
     * </pre>
     * 
     * <p>修复只在粘连的关键字两侧补空格，其余空白（含换行和字符串字面量内的空白）保持不变。
     * 
     * @param sql SQL 语句
     * @param errorMessage 错误信息（未使用）
     * @return 修复结果
     */
    private FixResult tryFixKeywordSpacing(String sql, String errorMessage) {
        if (sql == null) {
            return FixResult.noFix();
        }

        // 检查是否匹配关键字粘连模式
        Matcher matcher = KEYWORD_SPACING_PATTERN.matcher(sql);
        // A first find tests whether anything matches; reset then rewinds the matcher so the loop
        // below scans from the start.
        if (!matcher.find()) {
            return FixResult.noFix();
        }

        // 执行修复：在关键字前后添加空格
        matcher.reset();
        StringBuilder fixedSql = new StringBuilder();
        // lastEnd is the index in sql up to which text has already been copied into fixedSql.
        int lastEnd = 0;
        
        while (matcher.find()) {
            // Both underscores are dropped from the output. Because the pattern is
            // case-insensitive, the keyword keeps its original case, so 'a_from_' becomes 'a
            // from'.
            String identifier = matcher.group(1);  // 关键字前的字符
            String keyword = matcher.group(2);       // 关键字
            
            // 追加匹配位置之前的内容
            fixedSql.append(sql, lastEnd, matcher.start());
            
            // 添加修复后的内容：字符 + 空格 + 关键字（后面紧跟非空白字符时再补一个空格）
            fixedSql.append(identifier).append(" ").append(keyword);
            // The lookahead also accepts ',', ';' or ')' right after the trailing underscore, so '
            // a_AND_,y' becomes ' a AND ,y'. The extra space is added only when a non-whitespace
            // character follows the match.
            if (matcher.end() < sql.length() && !Character.isWhitespace(sql.charAt(matcher.end()))) {
                fixedSql.append(" ");
            }
            
            // lastEnd marks the end of the previous match, so text between matches is copied
            // exactly once. For example, "SELECT a_FROM_ t" becomes "SELECT a FROM t", since no
            // extra space is added before existing whitespace. "SELECT ab_FROM_ t" does not match,
            // because only one character may sit between the separator and the underscore.
            lastEnd = matcher.end();
            
            log.debug("[SqlFixer] Fixed keyword spacing: _{} -> _{}_", keyword, keyword);
        }
        
        // 追加剩余的内容
        fixedSql.append(sql, lastEnd, sql.length());
        
        // 去除首尾空白，语句内部的空白保持原样
        String result = fixedSql.toString().trim();
        
        // Only leading and trailing whitespace is removed; newlines and spaces inside quoted
        // literals are kept as they were.
        log.info("[SqlFixer] Fixed keyword spacing issues in SQL");
        return FixResult.fixed(result, "已自动修复 SQL 关键字粘连问题（关键字前后缺少空格）");
    }

    /**
     * 尝试修复常见问题
     */
    private FixResult tryFixCommonIssues(String sql, String errorMessage) {
        if (errorMessage == null) {
            return FixResult.noFix();
        }

        // Lowercasing lets 'Unexpected' or 'PARSE' in any case trigger backtick removal.
        String lowerMessage = errorMessage.toLowerCase();

        // 1. 修复反引号问题
        if (sql.contains("`") && (lowerMessage.contains("unexpected") || lowerMessage.contains("parse"))) {
            // String.replace removes every backtick in the statement, wherever it appears.
            String fixedSql = sql.replace("`", "");
            if (!fixedSql.equals(sql)) {
                log.info("[SqlFixer] Removed backticks from SQL");
                return FixResult.fixed(fixedSql, "已去除 MySQL 反引号");
            }
        }

        return FixResult.noFix();
    }

    /**
     * 预验证并自动修复 SQL 语法问题
     * 在执行 SQL 前检查并修复关键字前后缺少空格的问题
     * 
     * @param sql 原始 SQL
     * @return 修复结果
     */
    public FixResult preValidateAndFix(String sql) {
        // Only the keyword-spacing repair runs here, on the untrimmed SQL; the literal passed as
        // errorMessage is ignored by that method.
        if (sql == null || sql.trim().isEmpty()) {
            return FixResult.noFix();
        }
        
        // 1. 检查并修复关键字前后缺少空格
        FixResult spacingResult = tryFixKeywordSpacing(sql, "pre-validation");
        if (spacingResult.isFixed()) {
            log.info("[SqlFixer] Pre-validation fixed keyword spacing");
            return spacingResult;
        }
        
        return FixResult.noFix();
    }

    /**
     * 检查是否可以自动修复
     */
    public boolean canAutoFix(String errorCode, String errorMessage) {
        // errorCode is never consulted. Unlike tryFix, this method also answers true for messages
        // containing 'cannot be resolved' or 'Semantic analysis', matched case-sensitively. It
        // does not test the syntax-error, keyword-spacing or backtick paths.
        if (errorMessage == null) {
            return false;
        }

        // 检查是否匹配任何已知的可修复模式
        if (SEMICOLON_PATTERN.matcher(errorMessage).find()) return true;
        if (FULL_SCAN_PATTERN.matcher(errorMessage).find()) return true;
        if (TYPE_SYSTEM_PATTERN.matcher(errorMessage).find()) return true;
        if (INSTANCE_LIMIT_PATTERN.matcher(errorMessage).find()) return true;
        if (FUNCTION_NOT_FOUND_PATTERN.matcher(errorMessage).find()) return true;

        // 语义分析类错误也视为可修复
        if (errorMessage.contains("cannot be resolved") || errorMessage.contains("Semantic analysis")) {
            return true;
        }

        return false;
    }

    /**
     * 检查 SQL 中是否存在关键字粘连问题
     * 
     * @param sql SQL 语句
     * @return true 如果存在粘连问题
     */
    public boolean hasKeywordSpacingIssue(String sql) {
        if (sql == null || sql.isEmpty()) {
            return false;
        }
        // Uses the same pattern as tryFixKeywordSpacing, so it is true exactly when that method
        // would fix the same string. A keyword glued at the very start, as in 'a_FROM_ t', returns
        // false because the lookbehind needs a preceding whitespace, comma, ')' or ']'.
        return KEYWORD_SPACING_PATTERN.matcher(sql).find();
    }
}
