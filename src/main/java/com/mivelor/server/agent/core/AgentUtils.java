/*
 * Static helpers shared by the agent: keyword checks, pulling one JSON object out of a free-form
 * model reply, collecting underscore identifiers, building a short conversation title and picking
 * an error text. Every method is stateless and tolerates null input, answering false, null, an
 * empty set or a default instead of throwing. The two compiled patterns are the only shared state,
 * and they are immutable.
 */
package com.mivelor.server.agent.core;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Agent 公共静态工具：关键字匹配、LLM 回复中的 JSON 提取、结构化表名 token、标题与错误文案。
 */
public final class AgentUtils {

    /**
     * Underscore identifiers such as "dwd_order_detail", the same shape FastRequestRouter treats
     * as table names.
     */
    private static final Pattern STRUCTURED_TOKEN_PATTERN =
            Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9]*_[a-zA-Z0-9_]{2,}\\b");

    /** A fenced block, with or without a json tag. */
    private static final Pattern CODE_FENCE_PATTERN =
            Pattern.compile("```(?:json|JSON)?\\s*\\n?(.*?)```", Pattern.DOTALL);

    /**
     * Limit on title characters before the ellipsis, so a title is at most 33 characters long.
     */
    private static final int TITLE_MAX_LENGTH = 30;

    private AgentUtils() {}

    /**
     * True when the text contains any keyword. The match is case-sensitive, so callers pass
     * lower-cased text and keywords; a null text never matches.
     */
    public static boolean containsAny(String text, String... keywords) {
        if (text == null || keywords == null) {
            return false;
        }
        for (String keyword : keywords) {
            if (keyword != null && !keyword.isEmpty() && text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extracts the JSON object from an LLM reply: the content of a fenced block if there is one,
     * otherwise the text from the first '{' to its matching '}'. Braces inside string literals are
     * skipped. Returns null when no complete object is found.
     */
    public static String extractJson(String response) {
        if (response == null || response.isBlank()) {
            return null;
        }
        String text = response;
        Matcher fence = CODE_FENCE_PATTERN.matcher(response);
        // Only the first fenced block is checked, and it is used only when its body contains a
        // brace. Otherwise the whole reply is scanned, which covers a fenced SQL block followed by
        // a bare object.
        if (fence.find() && fence.group(1).contains("{")) {
            text = fence.group(1);
        }
        int start = text.indexOf('{');
        if (start < 0) {
            return null;
        }
        // Scans from the first brace, tracking nesting depth and whether the cursor is inside a
        // double-quoted string, so in {"a":"}"} the quoted brace is ignored and the whole object
        // is returned.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                // A backslash inside a string escapes the next character, so an escaped quote does
                // not end the string.
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                // Depth returns to zero at the brace that closes the first object, so any text or
                // further objects after it are ignored.
                if (depth == 0) {
                    return text.substring(start, i + 1);
                }
            }
        }
        // Reached when the braces never balance, for example when a reply is cut off mid-object.
        return null;
    }

    /**
     * Underscore identifiers in the text, lower-cased, in order of first appearance. For example
     * "对比 ODS_Order_Log 和 dim_user" gives [ods_order_log, dim_user].
     */
    public static Set<String> extractStructuredTokens(String text) {
        // An insertion-ordered set drops repeats after lower-casing, so Dim_User and dim_user
        // count once.
        Set<String> tokens = new LinkedHashSet<>();
        if (text == null || text.isBlank()) {
            return tokens;
        }
        Matcher matcher = STRUCTURED_TOKEN_PATTERN.matcher(text);
        while (matcher.find()) {
            tokens.add(matcher.group().toLowerCase(Locale.ROOT));
        }
        return tokens;
    }

    /**
     * The first candidate whose string form is non-blank, trimmed; null when there is none.
     */
    public static String firstNonBlankString(Object... candidates) {
        if (candidates == null) {
            return null;
        }
        for (Object candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            // String.valueOf lets any object be a candidate, and a whitespace-only value is
            // skipped in favour of the next one.
            String value = String.valueOf(candidate).trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * The first non-null candidate, or null.
     */
    public static Object firstNonNull(Object... candidates) {
        if (candidates == null) {
            return null;
        }
        for (Object candidate : candidates) {
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Conversation title from the goal: its first line, whitespace collapsed, cut to 30
     * characters with "..." appended. A blank goal gives "新对话".
     */
    public static String generateTitle(String goal) {
        if (goal == null || goal.isBlank()) {
            return "新对话";
        }
        // Only the text before the first line break is kept, and runs of whitespace become one
        // space. For example "  销量  分析\n细节" gives "销量 分析".
        String firstLine = goal.strip().split("\\R", 2)[0].replaceAll("\\s+", " ").trim();
        if (firstLine.length() <= TITLE_MAX_LENGTH) {
            return firstLine;
        }
        // Cuts at 30 Java chars, so a 45-character line becomes its first 30 characters plus
        // "...".
        return firstLine.substring(0, TITLE_MAX_LENGTH) + "...";
    }

    /**
     * Error text for the client: the error if non-blank, else the reason, else the default.
     */
    public static String safeErrorMessage(String error, String reason, String defaultMessage) {
        if (error != null && !error.isBlank()) {
            return error;
        }
        if (reason != null && !reason.isBlank()) {
            return reason;
        }
        return defaultMessage;
    }
}
