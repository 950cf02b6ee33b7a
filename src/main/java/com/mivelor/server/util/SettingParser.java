/*
 * Splits a script into statements at top-level semicolons, found by statementEnd() with
 * skipQuoted() stepping over quoted text and the comment branches skipping comments, and sorts
 * each statement: a well-formed SET key=value goes into an insertion-ordered map and is dropped
 * from the script, anything else is copied back with its semicolon. stripLeadingComments() lets a
 * SET preceded by comments still be recognised. Errors are collected rather than thrown, so one
 * call returns settings, errors and the rest of the script together.
 */
package com.mivelor.server.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Takes the {@code SET key=value;} statements out of a SQL script. The settings are returned as a
 * map (a later SET of the same key wins) and the script without them as the remaining query.
 * Semicolons inside quotes, backticks and comments do not end a statement. A SET without "=" (such
 * as SET LABEL ...) is left in the query; a SET with "=" but no key or no value is left in the
 * query and reported as an error.
 */
public final class SettingParser {

    private SettingParser() {
    }

    public static ParseResult parse(String sql) {
        Map<String, String> settings = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        // Null or blank input returns empty settings and errors, with null turned into an empty
        // query.
        if (sql == null || sql.isBlank()) {
            return new ParseResult(settings, errors, sql == null ? "" : sql.trim());
        }

        StringBuilder remaining = new StringBuilder();
        int n = sql.length();
        int start = 0;
        // Each pass handles the text from start up to end and then moves start past the ';'; the
        // loop ends only when statementEnd reaches the end, so "SELECT 1;" yields a final empty
        // statement after the semicolon.
        while (true) {
            // end is the index of the terminating ';', or n for the last statement
            int end = statementEnd(sql, start);
            String statement = sql.substring(start, end);
            String body = stripLeadingComments(statement).trim();
            boolean taken = false;
            // The keyword test needs whitespace right after SET, ignoring case: "set a=1" and
            // "SET\ta=1" match, while "SETTINGS" and a bare "SET" do not.
            if (body.length() > 3 && body.regionMatches(true, 0, "SET", 0, 3)
                    && Character.isWhitespace(body.charAt(3))) {
                String assignment = body.substring(4).trim();
                // Only the first '=' splits, so "SET a=b=c" stores key a with value "b=c"; a key
                // containing whitespace, as in "SET a b=1", is reported as an error.
                int eq = assignment.indexOf('=');
                if (eq >= 0) {
                    String key = assignment.substring(0, eq).trim();
                    String value = assignment.substring(eq + 1).trim();
                    if (key.isEmpty() || key.chars().anyMatch(Character::isWhitespace)) {
                        errors.add("Invalid setting key in: " + body);
                    } else if (value.isEmpty()) {
                        errors.add("Missing value for setting: " + key);
                    } else {
                        settings.put(key, value);
                        taken = true;
                    }
                }
            }
            // Statements not taken keep their original text and the ';' that ended them. Example:
            // "SET a=1; SELECT 1" leaves " SELECT 1", trimmed to "SELECT 1", with settings {a=1}.
            if (!taken) {
                remaining.append(statement);
                if (end < n) {
                    remaining.append(';');
                }
            }
            if (end >= n) {
                break;
            }
            start = end + 1;
        }
        return new ParseResult(settings, errors, remaining.toString().trim());
    }

    /**
     * Index of the next ';' at statement level from position from, or the length when none.
     */
    private static int statementEnd(String sql, int from) {
        int n = sql.length();
        int i = from;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                i = skipQuoted(sql, i, c);
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int nl = sql.indexOf('\n', i);
                i = nl < 0 ? n : nl + 1;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int close = sql.indexOf("*/", i + 2);
                i = close < 0 ? n : close + 2;
            } else if (c == ';') {
                return i;
            } else {
                i++;
            }
        }
        return n;
    }

    private static int skipQuoted(String sql, int open, char quote) {
        int i = open + 1;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            // Inside single or double quotes a backslash skips the next character, so 'it\'s'
            // stays one string; backticks have no escape. A doubled quote as in 'it''s' acts as
            // close then reopen. An unclosed quote runs to the end.
            if (c == '\\' && quote != '`') {
                i += 2;
            } else if (c == quote) {
                return i + 1;
            } else {
                i++;
            }
        }
        return sql.length();
    }

    private static String stripLeadingComments(String statement) {
        String s = statement;
        while (true) {
            String t = s.stripLeading();
            // Repeats because several comments may precede the keyword; an unterminated block
            // comment or a final line comment leaves the statement empty, so it is never taken as
            // a SET.
            if (t.startsWith("--")) {
                int nl = t.indexOf('\n');
                s = nl < 0 ? "" : t.substring(nl + 1);
            } else if (t.startsWith("/*")) {
                int close = t.indexOf("*/");
                s = close < 0 ? "" : t.substring(close + 2);
            } else {
                return t;
            }
        }
    }

    /**
     * Settings, parse errors and the query left after the SET statements are removed.
     */
    public static final class ParseResult {
        private final Map<String, String> settings;
        private final List<String> errors;
        private final String remainingQuery;

        ParseResult(Map<String, String> settings, List<String> errors, String remainingQuery) {
            this.settings = settings;
            this.errors = errors;
            this.remainingQuery = remainingQuery;
        }

        public Map<String, String> getSettings() {
            return settings;
        }

        public List<String> getErrors() {
            return errors;
        }

        public String getRemainingQuery() {
            return remainingQuery;
        }
    }
}
