/*
 * Removes comments and empties quoted literals in one left-to-right scan, so that regex checks see
 * only the structure of the SQL. sanitize moves through the text one character at a time and
 * copies it to the output. When it meets an opening quote, it asks findLiteralEnd where the
 * literal ends; that method treats doubled quotes and backslash-escaped quotes as part of the
 * literal's content.
 */
package com.mivelor.server.agent.core;

import org.springframework.stereotype.Component;

/**
 * SQL 文本净化：去掉注释、清空字符串字面量内容，供只关心 SQL 结构的正则检查使用，
 * 避免注释或字符串里的关键字（如 '-- commit'、'ILIKE'）造成误报。
 *
 * <p>行注释（-- …）与块注释（/* … *&#47;）替换为一个空格；单引号、双引号字面量保留引号、
 * 清空内容（'abc' → ''）；反引号标识符原样保留。转义的引号（'' 或 \'）视为字面量内容。</p>
 */
@Component
public class SqlTextSanitizer {

    /**
     * For example "SELECT 'a--b' AS x -- note\nFROM t /* c *&#47;" becomes
     * "SELECT '' AS x  \nFROM t  ". Null gives "".
     */
    public String sanitize(String sql) {
        if (sql == null || sql.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            // At the last character the lookahead is '\0', which matches neither '-' nor '*', so a
            // lone trailing '-' or '/' is copied as plain text.
            char next = i + 1 < n ? sql.charAt(i + 1) : '\0';
            if (c == '-' && next == '-') {
                // Line comment: drop up to, but not including, the line break.
                int end = sql.indexOf('\n', i);
                out.append(' ');
                // A line comment with no line break runs to the end of the input. Otherwise the
                // '\n' is left for the next pass, which copies it, so the line layout is kept.
                i = end < 0 ? n : end;
            } else if (c == '/' && next == '*') {
                int end = sql.indexOf("*/", i + 2);
                out.append(' ');
                // A block comment that is never closed takes the rest of the input with it.
                i = end < 0 ? n : end + 2;
            } else if (c == '\'' || c == '"') {
                int end = findLiteralEnd(sql, i, c);
                out.append(c).append(c);
                // Both quote characters are written even when the literal has no closing quote;
                // such a literal then uses up the rest of the text.
                i = end < 0 ? n : end + 1;
            } else if (c == '`') {
                int end = sql.indexOf('`', i + 1);
                int stop = end < 0 ? n : end + 1;
                out.append(sql, i, stop);
                i = stop;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Index of the closing quote, or -1 for an unterminated literal. A doubled quote or a
     * backslash-escaped quote stays inside the literal.
     */
    private int findLiteralEnd(String sql, int start, char quote) {
        int i = start + 1;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\\') {
                // The escaped character is skipped without being checked. In 'it\'s', the quote
                // after the backslash does not close the literal, and the final quote does.
                i += 2;
                continue;
            }
            if (c == quote) {
                // In 'it''s', the two quotes at the apostrophe are taken together as content, so
                // only the last quote ends the literal.
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i += 2;
                    continue;
                }
                return i;
            }
            i++;
        }
        return -1;
    }
}
