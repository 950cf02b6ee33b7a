/*
 * Rewrites quoted date literals in partition filters such as dt = '…' to today's, yesterday's or a
 * caller-given date. rewrite and rewriteWithDate work out the target date and a label. Then
 * doRewrite scans the SQL with the regex from buildDatePattern, replaces each qualifying literal
 * and collects a reason text. parseMode turns a string setting into a RewriteMode. RewriteResult
 * returns the input, the output, the reason and a flag; when nothing changes, the output equals
 * the input and the reason is null.
 */
package com.mivelor.server.agent.sqlknowledge;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class SqlSnippetRewriter {

    /**
     * Used as regex alternatives; a configured partition field outside this list is put in front
     * of them.
     */
    private static final String DEFAULT_FIELDS = "dt|ds|pt|day|biz_date";

    /** 标准日期格式 yyyy-MM-dd */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /** 紧凑日期格式 yyyyMMdd */
    private static final DateTimeFormatter DATE_FORMAT_COMPACT = DateTimeFormatter.ofPattern("yyyyMMdd");

    public enum RewriteMode {
        ORIGINAL,       // 不改写
        TODAY,          // 当前自然日
        YESTERDAY,      // 昨日
        LATEST_PARTITION // 最新分区
    }

    public RewriteResult rewrite(String sql, RewriteMode mode, String partitionField) {
        if (sql == null || sql.isBlank()) {
            return new RewriteResult(sql, sql, null, false);
        }
        // The null test must come before the switch, since switching on a null enum throws
        // NullPointerException.
        if (mode == RewriteMode.ORIGINAL || mode == null) {
            return new RewriteResult(sql, sql, null, false);
        }

        LocalDate targetDate;
        String modeDesc;
        switch (mode) {
            case TODAY:
                targetDate = LocalDate.now();
                modeDesc = "今日";
                break;
            case YESTERDAY:
                targetDate = LocalDate.now().minusDays(1);
                modeDesc = "昨日";
                break;
            case LATEST_PARTITION:
                // No partition is looked up here; this mode takes yesterday's date like YESTERDAY
                // and differs only in its label.
                targetDate = LocalDate.now().minusDays(1);
                modeDesc = "昨日（最新分区降级）";
                break;
            default:
                return new RewriteResult(sql, sql, null, false);
        }

        return doRewrite(sql, partitionField, targetDate, modeDesc);
    }

    public RewriteResult rewriteWithDate(String sql, String partitionField, LocalDate targetDate, String modeDesc) {
        if (sql == null || sql.isBlank()) {
            return new RewriteResult(sql, sql, null, false);
        }
        // A null date leaves the SQL unchanged, and a null label falls back to a generic one.
        if (targetDate == null) {
            return new RewriteResult(sql, sql, null, false);
        }
        return doRewrite(sql, partitionField, targetDate, modeDesc != null ? modeDesc : "指定日期");
    }

    /**
     * 执行改写：使用正则匹配日期分区赋值
     */
    private RewriteResult doRewrite(String sql, String partitionField, LocalDate targetDate, String modeDesc) {
        Pattern pattern = buildDatePattern(partitionField);
        Matcher matcher = pattern.matcher(sql);

        StringBuilder sb = new StringBuilder();
        StringBuilder reasonBuilder = new StringBuilder();
        boolean rewritten = false;

        while (matcher.find()) {
            String field = matcher.group(1);
            String operator = matcher.group(2);
            String originalDate = matcher.group(3);

            // With a configured field, matches on other names are skipped. Their text still
            // reaches the output, because the next appendReplacement or appendTail copies all text
            // since the last replacement.
            if (partitionField != null && !partitionField.isEmpty()
                    && !field.equalsIgnoreCase(partitionField)) {
                continue;
            }

            String newDate;
            // Keeps the literal's shape: a hyphenated value gets yyyy-MM-dd, an unhyphenated one
            // gets yyyyMMdd.
            if (originalDate.contains("-")) {
                newDate = targetDate.format(DATE_FORMAT);
            } else {
                newDate = targetDate.format(DATE_FORMAT_COMPACT);
            }

            // The field and the spacing around '=' stay as written; quoteReplacement keeps '$' or
            // '\' in a configured field from being read as group references.
            matcher.appendReplacement(sb,
                    Matcher.quoteReplacement(field + operator + "'" + newDate + "'"));

            if (!reasonBuilder.isEmpty()) reasonBuilder.append("; ");
            reasonBuilder.append("已将 ").append(field)
                    .append(" 从 ").append(originalDate)
                    .append(" 改为 ").append(newDate)
                    .append("（").append(modeDesc).append("）");

            rewritten = true;
        }
        matcher.appendTail(sb);

        if (rewritten) {
            return new RewriteResult(sql, sb.toString(), reasonBuilder.toString(), true);
        }
        return new RewriteResult(sql, sql, null, false);
    }

    /**
     * 构建分区字段匹配正则：支持用户配置的字段优先，默认 dt|ds|pt|day|biz_date
     */
    static Pattern buildDatePattern(String partitionField) {
        String fields = DEFAULT_FIELDS;
        if (partitionField != null && !partitionField.isEmpty()) {
            String lower = partitionField.toLowerCase();
            // A name already among the defaults is not added twice; otherwise it is regex-quoted
            // and put first, so stat_date gives \Qstat_date\E|dt|ds|pt|day|biz_date.
            if (!Arrays.asList(fields.split("\\|")).contains(lower)) {
                fields = Pattern.quote(partitionField) + "|" + fields;
            }
        }
        // The lookbehind rejects a name preceded by a word character, so dt inside a longer
        // identifier such as odt does not match.
        String captureGroup = "(?<!\\w)(" + fields + ")";
        // Only single-quoted eight-digit values match, with an optional hyphen after the year and
        // after the month; the whole pattern, field names included, ignores case.
        return Pattern.compile(captureGroup + "(\\s*=\\s*)'(\\d{4}-?\\d{2}-?\\d{2})'",
                Pattern.CASE_INSENSITIVE);
    }

    public static RewriteMode parseMode(String mode) {
        if (mode == null || mode.isBlank() || "original".equalsIgnoreCase(mode)) {
            return RewriteMode.ORIGINAL;
        }
        // Unrecognised values fall back to ORIGINAL, so they turn rewriting off instead of
        // failing.
        switch (mode.toLowerCase()) {
            case "today": return RewriteMode.TODAY;
            case "yesterday": return RewriteMode.YESTERDAY;
            case "latestpartition":
            case "latest_partition": return RewriteMode.LATEST_PARTITION;
            default: return RewriteMode.ORIGINAL;
        }
    }

    public static class RewriteResult {
        private final String originalSql;
        private final String rewrittenSql;
        private final String rewriteReason;
        private final boolean wasRewritten;

        public RewriteResult(String originalSql, String rewrittenSql,
                             String rewriteReason, boolean wasRewritten) {
            this.originalSql = originalSql;
            this.rewrittenSql = rewrittenSql;
            this.rewriteReason = rewriteReason;
            this.wasRewritten = wasRewritten;
        }

        public String getOriginalSql() { return originalSql; }
        public String getRewrittenSql() { return rewrittenSql; }
        public String getRewriteReason() { return rewriteReason; }
        public boolean isWasRewritten() { return wasRewritten; }
    }
}
