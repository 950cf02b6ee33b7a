/*
 * Reads loosely typed tool-call arguments as strings, string lists, booleans and row maps. Each
 * reader accepts several shapes and parses JSON text with one shared ObjectMapper when the input
 * looks like JSON. On unusable input each reader falls back to a default or an empty result rather
 * than throwing. List items and field names are also stripped of the quotes and brackets a model
 * tends to wrap around them.
 */
package com.mivelor.server.agent.skills;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 技能参数的宽松读取：模型给出的参数类型不固定（字符串、数字、列表、JSON 文本），这里统一转换。
 */
public final class SkillArgUtils {

    /**
     * The one mapper is shared by every method here and is used only to read text.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SkillArgUtils() {
    }

    /**
     * Null and blank text give the default. Whole floating-point numbers lose their ".0", so a
     * topK of 5.0 reads as "5".
     */
    public static String asString(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String text;
        // The rint test keeps 2.5 as "2.5", and the infinity test stops Infinity from turning into
        // a long. NaN fails the rint test and reads as "NaN".
        if ((value instanceof Double || value instanceof Float)
                && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())
                && !Double.isInfinite(((Number) value).doubleValue())) {
            text = String.valueOf(((Number) value).longValue());
        } else {
            text = String.valueOf(value);
        }
        // The text is not trimmed, so " a " is returned with its spaces.
        return text.isBlank() ? defaultValue : text;
    }

    /**
     * The first key, in the given order, whose value is not null or blank.
     */
    public static String asString(Map<String, Object> args, List<String> keys, String defaultValue) {
        if (args == null || keys == null) {
            return defaultValue;
        }
        for (String key : keys) {
            // A null default makes a null or blank value count as missing, so the next key is
            // tried.
            String value = asString(args.get(key), null);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    /**
     * Accepts a list or array, JSON array text ("[\"a\",\"b\"]") or comma-separated text ("a, b").
     * Items are trimmed; blank ones are dropped.
     */
    public static List<String> asStringList(Object value) {
        List<String> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        if (value instanceof Collection<?> items) {
            for (Object item : items) {
                addTrimmed(result, item);
            }
            return result;
        }
        if (value instanceof Object[] items) {
            for (Object item : items) {
                addTrimmed(result, item);
            }
            return result;
        }
        // Any other value, such as a number, is read through its text, so 5 gives ["5"].
        String text = String.valueOf(value).trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            try {
                List<Object> parsed = MAPPER.readValue(text, new TypeReference<List<Object>>() {});
                for (Object item : parsed) {
                    addTrimmed(result, item);
                }
                return result;
            } catch (Exception ignored) {
                // not JSON: read it as comma-separated text without the brackets
                text = text.substring(1, text.length() - 1);
            }
        }
        // Empty text splits into one empty part, which addTrimmed drops. So "" gives [] and the
        // non-JSON "[a, b]" gives [a, b].
        for (String part : text.split(",")) {
            addTrimmed(result, part);
        }
        return result;
    }

    private static void addTrimmed(List<String> target, Object item) {
        if (item == null) {
            return;
        }
        String text = String.valueOf(item).trim();
        // Only one outer pair of matching quotes is removed, so 'a' gives a. A mismatched pair
        // such as "a' is kept as it is.
        if (text.length() >= 2 && (text.startsWith("\"") && text.endsWith("\"")
                || text.startsWith("'") && text.endsWith("'"))) {
            text = text.substring(1, text.length() - 1).trim();
        }
        if (!text.isEmpty()) {
            target.add(text);
        }
    }

    /**
     * Booleans as they are; "true/false", "yes/no", "1/0" (any case) and numbers (non-zero is
     * true). Anything else gives the default.
     */
    public static boolean asBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            // Any non-zero value is true, so 0.5 is true. NaN is also true, because NaN != 0.
            return n.doubleValue() != 0;
        }
        if (value instanceof String s) {
            switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "true", "yes", "y", "1" -> { return true; }
                case "false", "no", "n", "0" -> { return false; }
                default -> { return defaultValue; }
            }
        }
        return defaultValue;
    }

    /**
     * Rows as maps: a list of maps, one map, or the same as JSON text. Other items are skipped and
     * unreadable input gives an empty list. Each row is a copy with string keys.
     */
    public static List<Map<String, Object>> asRowList(Object value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Object source = value;
        // Text may be any JSON value. A parsed object or array then takes the same map and
        // collection branches below as Java input would.
        if (source instanceof String text) {
            String trimmed = text.trim();
            if (trimmed.isEmpty()) {
                return rows;
            }
            try {
                source = MAPPER.readValue(trimmed, Object.class);
            } catch (Exception e) {
                return rows;
            }
        }
        if (source instanceof Map<?, ?> single) {
            rows.add(copyRow(single));
        } else if (source instanceof Collection<?> items) {
            for (Object item : items) {
                if (item instanceof Map<?, ?> row) {
                    rows.add(copyRow(row));
                }
            }
        }
        return rows;
    }

    private static Map<String, Object> copyRow(Map<?, ?> row) {
        Map<String, Object> copy = new LinkedHashMap<>();
        // Keys become text, but values are not copied, so nested maps and lists are still shared
        // with the input.
        row.forEach((k, v) -> copy.put(String.valueOf(k), v));
        return copy;
    }

    /**
     * A field name as the model may quote it: surrounding whitespace, backquotes, quotes and
     * brackets are removed ("`dt`" and " \"dt\" " give "dt"). Null stays null.
     */
    public static String sanitizeFieldName(String name) {
        if (name == null) {
            return null;
        }
        String text = name.trim();
        boolean changed = true;
        // One matching pair is peeled off per pass until none is left, so "[`dt`]" gives dt. A
        // lone or mismatched mark stops the loop, so "`dt" stays unchanged.
        while (changed && text.length() >= 2) {
            changed = false;
            char first = text.charAt(0);
            char last = text.charAt(text.length() - 1);
            if ((first == '`' && last == '`') || (first == '"' && last == '"')
                    || (first == '\'' && last == '\'') || (first == '[' && last == ']')) {
                text = text.substring(1, text.length() - 1).trim();
                changed = true;
            }
        }
        return text;
    }
}
