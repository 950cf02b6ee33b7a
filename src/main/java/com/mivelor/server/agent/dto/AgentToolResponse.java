/*
 * Carries the outcome of one agent tool call: a success flag, a summary or error text, an optional
 * display, a raw result map and two SQL error flags. Three static factories fill the fields for
 * success, plain failure and SQL failure. toMap then flattens the object into an insertion-ordered
 * map. Every field keeps a setter, so a caller can adjust a factory result before calling toMap.
 */
package com.mivelor.server.agent.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentToolResponse {

    private boolean success;
    private String summary;
    private AgentDisplay display;
    private Map<String, Object> raw;
    private String error;
    private String errorCode;
    private String errorType;
    private boolean needsSqlFix;
    private boolean needsRetry;

    /**
     * Leaves error, errorCode and errorType null and both flags false, so toMap still emits
     * needsSqlFix and needsRetry, as false.
     */
    public static AgentToolResponse success(String summary, AgentDisplay display, Map<String, Object> raw) {
        AgentToolResponse r = new AgentToolResponse();
        r.setSuccess(true);
        r.setSummary(summary);
        r.setDisplay(display);
        r.setRaw(raw);
        return r;
    }

    /**
     * Sets error but not summary, so toMap has an "error" key and no "summary" key.
     */
    public static AgentToolResponse failure(String error, AgentDisplay display, Map<String, Object> raw) {
        AgentToolResponse r = new AgentToolResponse();
        r.setSuccess(false);
        r.setError(error);
        r.setDisplay(display);
        r.setRaw(raw);
        return r;
    }

    /**
     * 构建 SQL 错误响应（包含错误码、修复建议等字段）。
     */
    public static AgentToolResponse sqlError(String errorCode, String errorType, String errorMessage,
                                             String sql, String suggestion,
                                             boolean needsSqlFix, boolean needsRetry,
                                             Map<String, Object> raw) {
        // sqlError takes no display argument and always builds its own display of type "error".
        AgentToolResponse r = new AgentToolResponse();
        r.setSuccess(false);
        r.setError(errorMessage);
        r.setErrorCode(errorCode);
        r.setErrorType(errorType);
        r.setNeedsSqlFix(needsSqlFix);
        r.setNeedsRetry(needsRetry);
        r.setRaw(raw);

        // 构建 error display
        AgentDisplay errorDisplay = AgentDisplay.error("SQL 执行失败", java.util.Map.of(
            "errorCode", errorCode != null ? errorCode : "",
            "errorMessage", errorMessage != null ? errorMessage : "",
            "sql", sql != null ? sql : "",
            "suggestion", suggestion != null ? suggestion : ""
        ));
        // Map.of throws NullPointerException on null values, so each null argument is replaced by
        // "" first. For example, sql = null gives "sql" -> "" in the payload. The sql and
        // suggestion text are kept only in this display payload, not in any field.
        r.setDisplay(errorDisplay);
        return r;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public AgentDisplay getDisplay() { return display; }
    public void setDisplay(AgentDisplay display) { this.display = display; }
    public Map<String, Object> getRaw() { return raw; }
    public void setRaw(Map<String, Object> raw) { this.raw = raw; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public String getErrorType() { return errorType; }
    public void setErrorType(String errorType) { this.errorType = errorType; }
    public boolean isNeedsSqlFix() { return needsSqlFix; }
    public void setNeedsSqlFix(boolean needsSqlFix) { this.needsSqlFix = needsSqlFix; }
    public boolean isNeedsRetry() { return needsRetry; }
    public void setNeedsRetry(boolean needsRetry) { this.needsRetry = needsRetry; }

    /** 转为 Map。 */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so keys come out as success, summary, display,
        // rawResult, error, errorCode, errorType, needsSqlFix, needsRetry, with absent ones
        // skipped.
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("success", success);
        if (summary != null) m.put("summary", summary);
        if (display != null) {
            // The display is rebuilt as a nested plain map. Type is put even when null, while
            // title, payload and actions are skipped when null.
            Map<String, Object> dm = new java.util.LinkedHashMap<>();
            dm.put("type", display.getType());
            if (display.getTitle() != null) dm.put("title", display.getTitle());
            if (display.getPayload() != null) dm.put("payload", display.getPayload());
            if (display.getActions() != null) dm.put("actions", display.getActions());
            m.put("display", dm);
        }
        // Raw is emitted under the key "rawResult", not "raw".
        if (raw != null) m.put("rawResult", raw);
        if (error != null) m.put("error", error);
        if (errorCode != null) m.put("errorCode", errorCode);
        if (errorType != null) m.put("errorType", errorType);
        // The two flags are always present, whereas the string fields are omitted when null.
        m.put("needsSqlFix", needsSqlFix);
        m.put("needsRetry", needsRetry);
        return m;
    }
}
