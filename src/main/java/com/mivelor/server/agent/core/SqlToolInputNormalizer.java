/*
 * Cleans SQL text that a tool call may deliver inside a Markdown code fence, inside quotes, or
 * with literal backslash escapes in place of line breaks, and splits it into statements. normalize
 * applies fence extraction, quote unwrapping and escape decoding in that order, each pass working
 * on the previous pass's output, and records in a Result which passes changed the text. Each pass
 * keeps its candidate only when looksLikeSqlDocument accepts it, which skips leading comments and
 * checks for a known first keyword. splitExecutableStatements tracks quote and comment state so
 * that semicolons inside them don't split.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Normalizes SQL-like tool inputs that may arrive wrapped in code fences,
 * quoted strings, or escaped-layout text.
 */
public final class SqlToolInputNormalizer {

    /**
     * Matched with startsWith on upper-cased text, so any word beginning with one of these counts,
     * e.g. DESCRIBE via DESC.
     */
    private static final Set<String> SQL_START_KEYWORDS = Set.of(
        "SELECT", "WITH", "INSERT", "UPDATE", "DELETE",
        "CREATE", "ALTER", "DROP", "SET", "DESC", "SHOW"
    );
    /**
     * SET is also a start keyword, so SET statements survive splitting and are flagged separately
     * by isNonExecutableStatement.
     */
    private static final Set<String> NON_EXECUTABLE_PREFIXES = Set.of("SET");

    private SqlToolInputNormalizer() {
    }

    /**
     * Null input gives a Result with both texts null and no flags. A flag is set only when its
     * pass actually changed the text. Example: SELECT 1 wrapped in single quotes has no fence, is
     * unwrapped because the inner text looks like SQL, and has no escapes, so only
     * unwrappedQuotedString is true.
     */
    public static Result normalize(String rawSql) {
        if (rawSql == null) {
            return new Result(null, null, false, false, false);
        }

        String current = rawSql;
        boolean strippedCodeFence = false;
        boolean unwrappedQuotedString = false;
        boolean decodedEscapes = false;

        String extractedFence = extractSqlFromCodeFence(current);
        if (!Objects.equals(extractedFence, current)) {
            current = extractedFence;
            strippedCodeFence = true;
        }

        String unwrapped = unwrapQuotedSqlPayload(current);
        if (!Objects.equals(unwrapped, current)) {
            current = unwrapped;
            unwrappedQuotedString = true;
        }

        String decoded = maybeDecodeEscapedLayout(current);
        if (!Objects.equals(decoded, current)) {
            current = decoded;
            decodedEscapes = true;
        }

        // Stripping here means isChanged can be true from surrounding whitespace alone, with all
        // three flags false.
        String normalizedSql = current != null ? current.strip() : null;
        return new Result(rawSql, normalizedSql, strippedCodeFence, unwrappedQuotedString, decodedEscapes);
    }

    /**
     * Null or blank input gives an empty list, and the result is unmodifiable. Comments stay
     * inside statement text, and the semicolons used to split are dropped. Example: SELECT 'a;b';
     * followed by a -- x comment line and then SET y=1; yields SELECT 'a;b' and the comment line
     * followed by SET y=1, and the empty tail is discarded.
     */
    public static List<String> splitExecutableStatements(String sql) {
        if (sql == null || sql.isBlank()) {
            return List.of();
        }

        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        boolean inBacktick = false;
        boolean inLineComment = false;
        boolean inBlockComment = false;

        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            // '\0' stands for past-the-end, so two-character checks need no bounds test.
            char next = i + 1 < sql.length() ? sql.charAt(i + 1) : '\0';

            if (inLineComment) {
                current.append(ch);
                if (ch == '\n' || ch == '\r') {
                    inLineComment = false;
                }
                continue;
            }

            // An unclosed block comment absorbs the rest of the input into the current statement.
            if (inBlockComment) {
                current.append(ch);
                if (ch == '*' && next == '/') {
                    current.append(next);
                    i++;
                    inBlockComment = false;
                }
                continue;
            }

            if (!inSingleQuote && !inDoubleQuote && !inBacktick) {
                if (ch == '-' && next == '-') {
                    current.append(ch).append(next);
                    i++;
                    inLineComment = true;
                    continue;
                }
                if (ch == '/' && next == '*') {
                    current.append(ch).append(next);
                    i++;
                    inBlockComment = true;
                    continue;
                }
            }

            // Inside a quoted literal, a doubled quote, as in 'it''s', is copied as an escaped
            // quote and keeps the literal open. Double quotes below follow the same rule, while
            // backticks have no escape form.
            if (ch == '\'' && !inDoubleQuote && !inBacktick) {
                current.append(ch);
                if (inSingleQuote && next == '\'') {
                    current.append(next);
                    i++;
                    continue;
                }
                inSingleQuote = !inSingleQuote;
                continue;
            }
            if (ch == '"' && !inSingleQuote && !inBacktick) {
                current.append(ch);
                if (inDoubleQuote && next == '"') {
                    current.append(next);
                    i++;
                    continue;
                }
                inDoubleQuote = !inDoubleQuote;
                continue;
            }
            if (ch == '`' && !inSingleQuote && !inDoubleQuote) {
                current.append(ch);
                inBacktick = !inBacktick;
                continue;
            }

            // Pieces that fail the SQL check, such as ones holding only whitespace or comments,
            // are dropped.
            if (ch == ';' && !inSingleQuote && !inDoubleQuote && !inBacktick) {
                addExecutableStatement(statements, current.toString());
                current.setLength(0);
                continue;
            }

            current.append(ch);
        }

        addExecutableStatement(statements, current.toString());
        return List.copyOf(statements);
    }

    /**
     * Takes the text between the first two triple-backtick markers and discards anything outside
     * them. A first line of exactly sql, or sql followed by a space, is removed as the language
     * tag. If the body doesn't look like SQL even after one escape-decoding attempt, the untouched
     * input is returned, which normalize treats as no fence stripped.
     */
    private static String extractSqlFromCodeFence(String text) {
        if (text == null) {
            return null;
        }

        String trimmed = text.strip();
        if (!trimmed.contains("```")) {
            return text;
        }

        int fenceStart = trimmed.indexOf("```");
        int fenceEnd = trimmed.indexOf("```", fenceStart + 3);
        if (fenceStart < 0 || fenceEnd < 0) {
            return text;
        }

        String fencedBody = trimmed.substring(fenceStart + 3, fenceEnd).strip();
        if (fencedBody.isEmpty()) {
            return text;
        }

        int lineBreak = findFirstLineBreak(fencedBody);
        if (lineBreak >= 0) {
            String firstLine = fencedBody.substring(0, lineBreak).trim().toLowerCase(Locale.ROOT);
            // Example: a fence whose body is sql on one line and SELECT 1 on the next returns
            // SELECT 1.
            if ("sql".equals(firstLine) || firstLine.startsWith("sql ")) {
                fencedBody = fencedBody.substring(lineBreak + 1).stripLeading();
            }
        }

        if (looksLikeSqlDocument(fencedBody)) {
            return fencedBody;
        }

        String decoded = maybeDecodeEscapedLayout(fencedBody);
        return looksLikeSqlDocument(decoded) ? decoded : text;
    }

    /**
     * A CRLF pair is found at its CR; callers skip one character and rely on stripLeading to drop
     * the LF.
     */
    private static int findFirstLineBreak(String text) {
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (current == '\n' || current == '\r') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Needs at least two characters after stripping, starting and ending with the same single or
     * double quote. The inner text is returned as is when it looks like SQL or still holds
     * escapes, which the escape pass then decodes. Otherwise a decode attempt must yield SQL, or
     * the input is returned.
     */
    private static String unwrapQuotedSqlPayload(String text) {
        if (text == null) {
            return null;
        }

        String trimmed = text.strip();
        if (trimmed.length() < 2) {
            return text;
        }

        char quote = trimmed.charAt(0);
        if ((quote != '"' && quote != '\'') || trimmed.charAt(trimmed.length() - 1) != quote) {
            return text;
        }

        String candidate = trimmed.substring(1, trimmed.length() - 1);
        if (looksLikeSqlDocument(candidate) || containsEscapedLayout(candidate)) {
            return candidate;
        }

        String decoded = maybeDecodeEscapedLayout(candidate);
        return looksLikeSqlDocument(decoded) ? decoded : text;
    }

    /**
     * Runs up to three decoding rounds, so text escaped twice (backslash, backslash, n) becomes
     * backslash-n and then a newline. Once real line breaks exist, decoding continues only while
     * the text still shows escaped-layout structure, which leaves escape-like sequences inside
     * laid-out SQL alone. Example: SELECT 1, backslash-n, FROM t decodes in one round to two lines
     * and returns at once.
     */
    private static String maybeDecodeEscapedLayout(String text) {
        if (text == null || text.isBlank() || !containsEscapedLayout(text)) {
            return text;
        }

        String current = text;
        for (int i = 0; i < 3 && containsEscapedLayout(current); i++) {
            boolean hasActualLineBreak = current.indexOf('\n') >= 0 || current.indexOf('\r') >= 0;
            if (hasActualLineBreak && !looksLikeEscapedLayoutStructure(current)) {
                break;
            }
            String decoded = decodeCommonEscapes(current);
            if (Objects.equals(decoded, current)) {
                break;
            }
            current = decoded;
            if (looksLikeSqlDocument(current) && !containsEscapedLayout(current)) {
                return current;
            }
        }

        return looksLikeSqlDocument(current) || looksLikeEscapedLayoutStructure(current)
            ? current
            : text;
    }

    private static boolean containsEscapedLayout(String text) {
        return text.contains("\\n") || text.contains("\\r") || text.contains("\\t");
    }

    /**
     * Upper-casing turns backslash-n into backslash-N, so the escaped forms are tested in that
     * shape. A real or escaped newline before SELECT, WITH, FROM, JOIN or -- counts, as does a
     * leading escaped newline.
     */
    private static boolean looksLikeEscapedLayoutStructure(String text) {
        String upper = text.toUpperCase(Locale.ROOT);
        return upper.startsWith("\\N")
            || upper.contains("\\NSELECT")
            || upper.contains("\\NWITH")
            || upper.contains("\\NFROM")
            || upper.contains("\\NJOIN")
            || upper.contains("\\N--")
            || upper.contains("\nSELECT")
            || upper.contains("\nWITH")
            || upper.contains("\nFROM")
            || upper.contains("\nJOIN")
            || upper.contains("\n--");
    }

    /**
     * One left-to-right pass: a backslash before n, r, t, a backslash or either quote becomes that
     * single character. Any other backslash, including a trailing one, is copied, and the next
     * character is handled normally.
     */
    private static String decodeCommonEscapes(String text) {
        StringBuilder decoded = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (current != '\\' || i + 1 >= text.length()) {
                decoded.append(current);
                continue;
            }

            char next = text.charAt(i + 1);
            switch (next) {
                case 'n' -> {
                    decoded.append('\n');
                    i++;
                }
                case 'r' -> {
                    decoded.append('\r');
                    i++;
                }
                case 't' -> {
                    decoded.append('\t');
                    i++;
                }
                case '\\' -> {
                    decoded.append('\\');
                    i++;
                }
                case '"' -> {
                    decoded.append('"');
                    i++;
                }
                case '\'' -> {
                    decoded.append('\'');
                    i++;
                }
                default -> decoded.append(current);
            }
        }
        return decoded.toString();
    }

    private static boolean looksLikeSqlDocument(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }

        String remaining = stripLeadingCommentsAndWhitespace(text);
        if (remaining.isEmpty()) {
            return false;
        }

        String upper = remaining.toUpperCase(Locale.ROOT);
        return SQL_START_KEYWORDS.stream().anyMatch(upper::startsWith);
    }

    private static String stripLeadingCommentsAndWhitespace(String text) {
        String remaining = text.stripLeading();
        while (!remaining.isEmpty()) {
            if (remaining.startsWith("--")) {
                int lineBreak = findFirstLineBreak(remaining);
                if (lineBreak < 0) {
                    return "";
                }
                remaining = remaining.substring(lineBreak + 1).stripLeading();
                continue;
            }
            if (remaining.startsWith("/*")) {
                int commentEnd = remaining.indexOf("*/");
                if (commentEnd < 0) {
                    return "";
                }
                remaining = remaining.substring(commentEnd + 2).stripLeading();
                continue;
            }
            return remaining;
        }
        return remaining;
    }

    private static void addExecutableStatement(List<String> statements, String candidate) {
        if (looksLikeSqlDocument(candidate)) {
            statements.add(candidate.strip());
        }
    }

    public static boolean isNonExecutableStatement(String statement) {
        if (statement == null || statement.isBlank()) {
            return false;
        }
        String remaining = stripLeadingCommentsAndWhitespace(statement);
        String upper = remaining.toUpperCase(Locale.ROOT);
        return NON_EXECUTABLE_PREFIXES.stream().anyMatch(upper::startsWith);
    }

    public static final class Result {
        private final String originalSql;
        private final String normalizedSql;
        private final boolean strippedCodeFence;
        private final boolean unwrappedQuotedString;
        private final boolean decodedEscapes;

        private Result(String originalSql, String normalizedSql, boolean strippedCodeFence,
                       boolean unwrappedQuotedString, boolean decodedEscapes) {
            this.originalSql = originalSql;
            this.normalizedSql = normalizedSql;
            this.strippedCodeFence = strippedCodeFence;
            this.unwrappedQuotedString = unwrappedQuotedString;
            this.decodedEscapes = decodedEscapes;
        }

        public String getOriginalSql() {
            return originalSql;
        }

        public String getNormalizedSql() {
            return normalizedSql;
        }

        public boolean isStrippedCodeFence() {
            return strippedCodeFence;
        }

        public boolean isUnwrappedQuotedString() {
            return unwrappedQuotedString;
        }

        public boolean isDecodedEscapes() {
            return decodedEscapes;
        }

        /**
         * Null input leaves both texts null, so this returns false for it.
         */
        public boolean isChanged() {
            return !Objects.equals(originalSql, normalizedSql);
        }
    }
}
