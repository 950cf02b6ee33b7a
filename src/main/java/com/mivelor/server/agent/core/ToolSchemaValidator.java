/*
 * Checks a tool name and its argument map before the tool runs, and returns a ValidationResult
 * that either blocks the call with errors or lets it through with or without warnings. validate
 * dispatches on the tool name to per-tool checks that append to shared error and warning lists,
 * then runs the time-range check for every tool. Missing required arguments become errors, while
 * odd formats (table names, snippet ids, time strings) only become warnings. quickValidate is a
 * lighter path that stops at the first missing required argument and never produces warnings. Both
 * accept unknown tool names, which get no tool-specific checks.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ToolSchemaValidator {

    private static final Logger log = LoggerFactory.getLogger(ToolSchemaValidator.class);

    private static final Pattern EMPTY_OR_COMMENT_ONLY =
            Pattern.compile("^\\s*(/\\*.*?\\*/\\s*)*$", Pattern.DOTALL);

    /**
     * One to three dot-separated identifiers, each starting with a letter or underscore: "t",
     * "s.t" and "p.s.t" match, while "p.s.t.x" or "1t" do not.
     */
    private static final Pattern TABLE_NAME_PATTERN =
            Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*(\\.[a-zA-Z_][a-zA-Z0-9_]*){0,2}$");

    /**
     * Both branches must cover the whole string because it is used with matches(): a date alone, a
     * date plus a space and a time, or a date and time joined by "T". A trailing zone or
     * fractional seconds therefore does not match.
     */
    private static final Pattern DATETIME_PATTERN =
            Pattern.compile("^\\d{4}-\\d{2}-\\d{2}(\\s\\d{2}:\\d{2}:\\d{2})?$|^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}");

    /**
     * Immutable outcome of a validation; pass stays true when only warnings exist, so callers
     * decide blocking from isPass or hasErrors, not from hasWarnings.
     */
    public static class ValidationResult {
        private final boolean pass;
        private final List<String> errors;
        private final List<String> warnings;

        public ValidationResult(boolean pass, List<String> errors, List<String> warnings) {
            this.pass = pass;
            this.errors = errors;
            this.warnings = warnings;
        }

        public static ValidationResult pass() {
            return new ValidationResult(true, Collections.emptyList(), Collections.emptyList());
        }

        public static ValidationResult fail(List<String> errors) {
            return new ValidationResult(false, errors, Collections.emptyList());
        }

        /**
         * Warnings never block: the result still reports pass as true.
         */
        public static ValidationResult warn(List<String> warnings) {
            return new ValidationResult(true, Collections.emptyList(), warnings);
        }

        public boolean isPass() {
            return pass;
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }

        public List<String> getErrors() {
            return errors;
        }

        public List<String> getWarnings() {
            return warnings;
        }

        /**
         * Returns only the first error as the reason to show, or null when nothing blocks the
         * call.
         */
        public String getBlockReason() {
            if (errors.isEmpty()) {
                return null;
            }
            return errors.get(0);
        }
    }

    /**
     * Runs every check that applies and gathers all problems at once, so a blocked call reports
     * every error rather than only the first.
     */
    public ValidationResult validate(String toolName, Map<String, Object> args) {
        if (toolName == null || toolName.isBlank()) {
            return ValidationResult.fail(List.of("\u5de5\u5177\u540d\u79f0\u4e3a\u7a7a"));
        }

        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // The name checks are separate ifs rather than a chain, and each name matches at most one
        // branch; other names fall through to only the time-range check.
        if ("executeQuery".equals(toolName)) {
            validateExecuteQuery(args, errors, warnings);
        }

        if ("executeSqlSnippet".equals(toolName)) {
            validateExecuteSqlSnippet(args, errors, warnings);
        }

        if ("getTableSchema".equals(toolName)
                || "getTablePartitions".equals(toolName)) {
            validateTableParam(args, errors, warnings);
        }

        if ("getMultiTableSchema".equals(toolName)) {
            validateMultiTableSchema(args, errors, warnings);
        }

        // Runs for every tool, including unknown names, because startTime and endTime may appear
        // in any tool's arguments.
        validateTimeRangeParams(args, warnings);

        // Errors take priority: when both lists have entries the result carries only the errors
        // and the gathered warnings are dropped.
        if (!errors.isEmpty()) {
            log.warn("[ToolSchemaValidator] Tool '{}' blocked: {}", toolName, errors);
            return ValidationResult.fail(errors);
        }

        if (!warnings.isEmpty()) {
            log.info("[ToolSchemaValidator] Tool '{}' warnings: {}", toolName, warnings);
            return ValidationResult.warn(warnings);
        }

        return ValidationResult.pass();
    }

    /**
     * Rejects a missing or blank sql and one holding only block comments; it does not inspect the
     * statement itself.
     */
    private void validateExecuteQuery(Map<String, Object> args,
                                       List<String> errors,
                                       List<String> warnings) {
        String sql = extractStringArg(args, "sql");

        if (sql == null || sql.isBlank()) {
            errors.add("SQL \u53c2\u6570\u4e3a\u7a7a");
            return;
        }

        if (EMPTY_OR_COMMENT_ONLY.matcher(sql).matches()) {
            errors.add("SQL \u53ea\u5305\u542b\u6ce8\u91ca\uff0c\u7f3a\u5c11\u5b9e\u9645\u67e5\u8be2\u8bed\u53e5");
            return;
        }

    }

    /**
     * A missing or blank snippetId blocks the call; an id with a space only warns.
     */
    private void validateExecuteSqlSnippet(Map<String, Object> args,
                                            List<String> errors,
                                            List<String> warnings) {
        String snippetId = extractStringArg(args, "snippetId");

        if (snippetId == null || snippetId.isBlank()) {
            errors.add("snippetId \u53c2\u6570\u4e3a\u7a7a");
            return;
        }

        if (snippetId.contains(" ")) {
            warnings.add("snippetId \u5305\u542b\u7a7a\u683c\uff0c\u53ef\u80fd\u683c\u5f0f\u4e0d\u6807\u51c6");
        }
    }

    /**
     * Unlike validateTableParam, a missing tables key is checked with a direct map lookup before
     * parsing, so a value that parses to no names gets its own error message.
     */
    private void validateMultiTableSchema(Map<String, Object> args,
                                           List<String> errors,
                                           List<String> warnings) {
        Object tablesValue = args.get("tables");

        if (tablesValue == null) {
            errors.add("tables \u53c2\u6570\u4e3a\u7a7a");
            return;
        }

        List<String> tablesList = extractTablesList(tablesValue);

        if (tablesList.isEmpty()) {
            errors.add("tables \u53c2\u6570\u4e3a\u7a7a\u6216\u89e3\u6790\u5931\u8d25");
            return;
        }

        // Each parsed name is checked separately, so a list with two odd names yields two warnings
        // while the call still passes.
        for (String table : tablesList) {
            if (!TABLE_NAME_PATTERN.matcher(table).matches()) {
                warnings.add("\u8868\u540d\u683c\u5f0f\u53ef\u80fd\u4e0d\u6807\u51c6: " + table);
            }
        }

        log.debug("[ToolSchemaValidator] getMultiTableSchema validated {} tables: {}", tablesList.size(), tablesList);
    }

    /**
     * Turns a tables argument given as a list, a string, an object array or any other object into
     * trimmed non-blank names; an empty list means nothing usable was found.
     */
    @SuppressWarnings("unchecked")
    private List<String> extractTablesList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<>();

        // List elements that are not strings are turned into text with toString; null and blank
        // elements are skipped.
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                if (item instanceof String) {
                    String str = ((String) item).trim();
                    if (!str.isBlank()) {
                        result.add(str);
                    }
                } else if (item != null) {
                    String str = item.toString().trim();
                    if (!str.isBlank()) {
                        result.add(str);
                    }
                }
            }
            return result;
        }

        if (value instanceof String) {
            String str = ((String) value).trim();
            if (str.isBlank()) {
                return Collections.emptyList();
            }

            // A string that looks like a JSON array is split on commas and surrounding double
            // quotes are stripped, so "[\"s.a\", \"b\"]" gives s.a and b, and "[]" gives an empty
            // list.
            if (str.startsWith("[") && str.endsWith("]")) {
                try {
                    String inner = str.substring(1, str.length() - 1).trim();
                    if (inner.isEmpty()) {
                        return result;
                    }

                    String[] parts = inner.split(",");
                    for (String part : parts) {
                        String cleaned = part.trim();
                        if (cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
                            cleaned = cleaned.substring(1, cleaned.length() - 1);
                        }
                        if (!cleaned.isBlank()) {
                            result.add(cleaned);
                        }
                    }
                    return result;
                } catch (Exception e) {
                    // fall through to comma split
                }
            }

            // A plain string is read as a comma-separated list: "a, b,,c" gives a, b and c.
            String[] parts = str.split(",");
            for (String part : parts) {
                String cleaned = part.trim();
                if (!cleaned.isBlank()) {
                    result.add(cleaned);
                }
            }
            return result;
        }

        // Object arrays are handled like lists, skipping null and blank items.
        if (value.getClass().isArray()) {
            Object[] array = (Object[]) value;
            for (Object item : array) {
                if (item != null) {
                    String str = item.toString().trim();
                    if (!str.isBlank()) {
                        result.add(str);
                    }
                }
            }
            return result;
        }

        // Any other value counts as a single table name taken from its text.
        String str = value.toString().trim();
        if (!str.isBlank()) {
            result.add(str);
        }
        return result;
    }

    /**
     * Shared by getTableSchema and getTablePartitions, which both take one table argument; a
     * missing name blocks, an odd name only warns and the warning shows the expected shapes.
     */
    private void validateTableParam(Map<String, Object> args,
                                     List<String> errors,
                                     List<String> warnings) {
        String table = extractStringArg(args, "table");

        if (table == null || table.isBlank()) {
            errors.add("table \u53c2\u6570\u4e3a\u7a7a");
            return;
        }

        if (!TABLE_NAME_PATTERN.matcher(table).matches()) {
            warnings.add("\u8868\u540d\u683c\u5f0f\u53ef\u80fd\u4e0d\u6807\u51c6: " + table
                    + "\uff08\u5e94\u4e3a project.schema.table \u6216 schema.table \u6216 table\uff09");
        }
    }

    /**
     * Only adds warnings, so a bad or reversed time range never blocks a call.
     */
    private void validateTimeRangeParams(Map<String, Object> args,
                                          List<String> warnings) {
        String startTime = extractStringArg(args, "startTime");
        String endTime = extractStringArg(args, "endTime");

        if (startTime != null && !DATETIME_PATTERN.matcher(startTime).matches()) {
            warnings.add("startTime \u683c\u5f0f\u53ef\u80fd\u4e0d\u6807\u51c6: " + startTime);
        }

        if (endTime != null && !DATETIME_PATTERN.matcher(endTime).matches()) {
            warnings.add("endTime \u683c\u5f0f\u53ef\u80fd\u4e0d\u6807\u51c6: " + endTime);
        }

        // The order check compares the strings character by character, not as parsed times; for
        // two values in the same date format this order matches time order.
        if (startTime != null && endTime != null) {
            if (startTime.compareTo(endTime) > 0) {
                warnings.add("startTime \u5927\u4e8e endTime\uff0c\u65f6\u95f4\u8303\u56f4\u53ef\u80fd\u65e0\u6548");
            }
        }
    }

    /**
     * Returns null when args is null, the key is absent or the value is null, and otherwise the
     * value as text, so numbers and other objects are checked through their toString form.
     */
    private String extractStringArg(Map<String, Object> args, String key) {
        if (args == null || !args.containsKey(key)) {
            return null;
        }
        Object value = args.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        return value != null ? value.toString() : null;
    }

    /**
     * Checks only that the required argument for the named tool is present and non-blank,
     * returning at the first failure with a single error; format warnings and time-range checks
     * are skipped.
     */
    public ValidationResult quickValidate(String toolName, Map<String, Object> args) {
        if (toolName == null || toolName.isBlank()) {
            return ValidationResult.fail(List.of("\u5de5\u5177\u540d\u79f0\u4e3a\u7a7a"));
        }

        if ("executeQuery".equals(toolName)) {
            String sql = extractStringArg(args, "sql");
            if (sql == null || sql.isBlank()) {
                return ValidationResult.fail(List.of("SQL \u53c2\u6570\u4e3a\u7a7a"));
            }
        }

        if ("executeSqlSnippet".equals(toolName)) {
            String snippetId = extractStringArg(args, "snippetId");
            if (snippetId == null || snippetId.isBlank()) {
                return ValidationResult.fail(List.of("snippetId \u53c2\u6570\u4e3a\u7a7a"));
            }
        }

        if ("getTableSchema".equals(toolName)
                || "getTablePartitions".equals(toolName)) {
            String table = extractStringArg(args, "table");
            if (table == null || table.isBlank()) {
                return ValidationResult.fail(List.of("table \u53c2\u6570\u4e3a\u7a7a"));
            }
        }

        // An empty parse result fails here just as a missing key does, since extractTablesList
        // returns an empty list for null.
        if ("getMultiTableSchema".equals(toolName)) {
            Object tablesValue = args.get("tables");
            List<String> tablesList = extractTablesList(tablesValue);
            if (tablesList.isEmpty()) {
                return ValidationResult.fail(List.of("tables \u53c2\u6570\u4e3a\u7a7a\u6216\u89e3\u6790\u5931\u8d25"));
            }
        }

        return ValidationResult.pass();
    }
}
