/*
 * Decides whether a chat message explicitly asks to run SQL and extracts the statement.
 * extractExplicitSql tries three forms in order: an execution cue (a Chinese or English
 * "run/execute" phrase followed by SQL), a message that is only a fenced code block, and a message
 * that itself starts with a known SQL keyword. The two intent checks build on its result, and
 * isMutatingSql separates write statements from reads.
 */
package com.mivelor.server.agent.core;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExplicitSqlExecutionDetector {

    private static final Pattern STANDALONE_SQL_FENCE_PATTERN = Pattern.compile(
            "^```(?:sql)?\\s*(.*?)```\\s*$",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE
    );
    private static final Pattern LEADING_SQL_FENCE_PATTERN = Pattern.compile(
            "\\A```(?:sql)?\\s*(.*?)```",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE
    );
    /**
     * Group 1 captures everything after the cue, its optional qualifiers, an optional "sql"/"sql
     * 查询" and an optional ASCII or full-width colon; e.g. "run this sql: select 1;" yields "select
     * 1;".
     */
    private static final Pattern SQL_EXECUTION_CUE_PATTERN = Pattern.compile(
            "(?is)^(?:请|麻烦)?\\s*(?:帮我\\s*)?(?:执行|运行|跑一下|跑下|run|execute|please\\s+run)"
                    + "(?:\\s*(?:这条|以下|如下|下面|一下|this))?(?:\\s*sql(?:\\s*查询)?)?\\s*[:：]?\\s*(.+)$"
    );
    /**
     * Matched by whole leading word, so "desc" does not match "describe x" but "describe" does;
     * "show partitions" is the only multi-word entry, and other SHOW forms are not recognised.
     */
    private static final Set<String> SQL_STATEMENT_PREFIXES = Set.of(
            "select",
            "with",
            "desc",
            "describe",
            "explain",
            "show partitions",
            "insert",
            "update",
            "delete",
            "merge",
            "create",
            "alter",
            "drop",
            "truncate",
            "grant",
            "revoke",
            "replace",
            "rename",
            "msck",
            "use"
    );

    private ExplicitSqlExecutionDetector() {
    }

    public static boolean hasExplicitExecutionIntent(String text) {
        return extractExplicitSql(text) != null;
    }

    /**
     * Only a statement that was actually extracted and that isMutatingSql rejects counts as
     * read-only; no extraction means no intent.
     */
    public static boolean hasExplicitReadOnlyExecutionIntent(String text) {
        String sql = extractExplicitSql(text);
        return sql != null && !isMutatingSql(sql);
    }

    public static String extractExplicitSql(String text) {
        if (text == null) {
            return null;
        }
        String normalized = text.trim();
        if (normalized.isBlank()) {
            return null;
        }

        // Once the cue matches, its remainder decides alone: if that remainder is neither a
        // leading fence nor a SQL statement, the method returns null without trying the fenced or
        // bare-statement checks below.
        var executionCueMatcher = SQL_EXECUTION_CUE_PATTERN.matcher(normalized);
        if (executionCueMatcher.find()) {
            return normalizeSqlCandidate(executionCueMatcher.group(1));
        }

        // Fenced content is returned without checking that it starts with a SQL keyword.
        String fencedSql = extractStandaloneFencedSql(normalized);
        if (fencedSql != null) {
            return stripTrailingPunctuation(fencedSql);
        }

        if (startsWithSqlStatement(normalized)) {
            return stripTrailingPunctuation(normalized);
        }
        return null;
    }

    public static boolean isMutatingSql(String sql) {
        if (sql == null || sql.isBlank()) {
            return false;
        }
        // Lower-casing and collapsing whitespace lets the keyword regex and the phrase checks
        // ignore case and line breaks. The regex tests the start of the text and of any statement
        // after an ASCII or full-width semicolon, so "select 1; drop table t" counts as mutating,
        // while \b keeps "updated_at" from matching "update".
        String normalized = sql.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        // The contains checks catch writes that do not start the statement, e.g. "with t as (...)
        // insert into x ...". They need whitespace on both sides of the phrase.
        return normalized.matches("(?s)^(?:.*[;；])?\\s*(insert|update|delete|merge|create|alter|drop|truncate|grant|revoke|replace|rename|msck|use)\\b.*")
                || normalized.contains(" insert overwrite ")
                || normalized.contains(" insert into ");
    }

    private static String normalizeSqlCandidate(String candidate) {
        if (candidate == null) {
            return null;
        }
        String trimmed = candidate.trim();
        if (trimmed.isBlank()) {
            return null;
        }

        // Unlike the standalone fence, only the first fenced block is taken, and any text after
        // its closing backticks is dropped.
        String fencedSql = extractLeadingFencedSql(trimmed);
        if (fencedSql != null) {
            return stripTrailingPunctuation(fencedSql);
        }
        if (startsWithSqlStatement(trimmed)) {
            return stripTrailingPunctuation(trimmed);
        }
        return null;
    }

    private static String extractStandaloneFencedSql(String text) {
        Matcher matcher = STANDALONE_SQL_FENCE_PATTERN.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(1).trim();
    }

    private static String extractLeadingFencedSql(String text) {
        Matcher matcher = LEADING_SQL_FENCE_PATTERN.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group(1).trim();
    }

    private static boolean startsWithSqlStatement(String text) {
        String lower = text.stripLeading().toLowerCase(Locale.ROOT);
        for (String prefix : SQL_STATEMENT_PREFIXES) {
            if (startsWithCommand(lower, prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithCommand(String text, String command) {
        if (!text.startsWith(command)) {
            return false;
        }
        // Requiring end of text or whitespace after the word stops "selection" from counting as
        // select and "describe" from counting as desc; "select*from t" is also rejected.
        return text.length() == command.length() || Character.isWhitespace(text.charAt(command.length()));
    }

    private static String stripTrailingPunctuation(String value) {
        if (value == null) {
            return null;
        }
        // Removes a run of trailing ASCII or full-width semicolons and ideographic full stops,
        // e.g. "select 1;；" becomes "select 1".
        return value.trim().replaceAll("[。；;]+$", "").trim();
    }
}
