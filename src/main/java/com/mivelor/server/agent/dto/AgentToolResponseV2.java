/*
 * Extends the tool-call result of AgentToolResponse with an error subtype, diagnostics,
 * remediation entries, a retry policy, cost figures, a cache key and a query assessment.
 * Collection fields start empty rather than null, and each collection setter copies its argument,
 * turning null into an empty list or map. toMap flattens everything into an ordered map. It hands
 * nested items to ToolDiagnostic.toMap, ToolRemediation.toMap and QueryAssessment.toMap and leaves
 * out every empty collection.
 */
package com.mivelor.server.agent.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AgentToolResponseV2 {
    private boolean success;
    private String summary;
    private AgentDisplay display;
    /**
     * Raw starts empty and setRaw never stores null. The getter returns the live map, so entries
     * added through it after construction still reach toMap.
     */
    private Map<String, Object> raw = new LinkedHashMap<>();
    private String error;
    private String errorCode;
    private String errorType;
    private String errorSubtype;
    private boolean needsSqlFix;
    private boolean needsRetry;
    private List<ToolDiagnostic> diagnostics = new ArrayList<>();
    private List<ToolRemediation> remediation = new ArrayList<>();
    private Map<String, Object> retryPolicy = new LinkedHashMap<>();
    private Map<String, Object> cost = new LinkedHashMap<>();
    private String cacheKey;
    private QueryAssessment assessment;

    /**
     * Unlike AgentToolResponse.success this takes no display; call setDisplay separately.
     */
    public static AgentToolResponseV2 success(String summary, Map<String, Object> raw) {
        AgentToolResponseV2 response = new AgentToolResponseV2();
        response.setSuccess(true);
        response.setSummary(summary);
        response.setRaw(raw);
        return response;
    }

    public static AgentToolResponseV2 failure(String error, Map<String, Object> raw) {
        AgentToolResponseV2 response = new AgentToolResponseV2();
        response.setSuccess(false);
        response.setError(error);
        response.setRaw(raw);
        return response;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success);
        if (summary != null) m.put("summary", summary);
        if (display != null) {
            Map<String, Object> dm = new LinkedHashMap<>();
            dm.put("type", display.getType());
            if (display.getTitle() != null) dm.put("title", display.getTitle());
            if (display.getPayload() != null) dm.put("payload", display.getPayload());
            if (display.getActions() != null) dm.put("actions", display.getActions());
            m.put("display", dm);
        }
        // An empty raw map adds no "rawResult" key.
        if (raw != null && !raw.isEmpty()) {
            m.put("rawResult", new LinkedHashMap<>(raw));
            // Raw entries are also lifted to the top level. putIfAbsent keeps keys already
            // written, so on a success response raw {"success": false, "rows": 3} leaves "success"
            // true and adds "rows" 3. Keys written later with put, such as error, errorCode or
            // needsSqlFix, overwrite raw values of the same name.
            raw.forEach(m::putIfAbsent);
        }
        if (error != null) {
            m.put("error", error);
            // "errorMessage" mirrors error only when raw did not already supply that key.
            m.putIfAbsent("errorMessage", error);
        }
        if (errorCode != null) m.put("errorCode", errorCode);
        if (errorType != null) m.put("errorType", errorType);
        if (errorSubtype != null) m.put("errorSubtype", errorSubtype);
        m.put("needsSqlFix", needsSqlFix);
        m.put("needsRetry", needsRetry);
        if (diagnostics != null && !diagnostics.isEmpty()) {
            // Stream.toList gives unmodifiable lists in the output.
            m.put("diagnostics", diagnostics.stream().map(ToolDiagnostic::toMap).toList());
        }
        if (remediation != null && !remediation.isEmpty()) {
            m.put("remediation", remediation.stream().map(ToolRemediation::toMap).toList());
        }
        if (retryPolicy != null && !retryPolicy.isEmpty()) {
            m.put("retryPolicy", new LinkedHashMap<>(retryPolicy));
        }
        if (cost != null && !cost.isEmpty()) {
            m.put("cost", new LinkedHashMap<>(cost));
            // Cost is written under two keys as two separate copies, so changing one in the output
            // map leaves the other as it was.
            m.put("cost_breakdown", new LinkedHashMap<>(cost));
        }
        if (cacheKey != null) {
            m.put("cacheKey", cacheKey);
        }
        if (assessment != null) {
            m.put("assessment", assessment.toMap());
        }
        return m;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public AgentDisplay getDisplay() { return display; }
    public void setDisplay(AgentDisplay display) { this.display = display; }
    public Map<String, Object> getRaw() { return raw; }
    /**
     * Copying means later changes to the caller's map do not reach this response, and a null
     * argument becomes an empty map.
     */
    public void setRaw(Map<String, Object> raw) { this.raw = raw != null ? new LinkedHashMap<>(raw) : new LinkedHashMap<>(); }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public String getErrorType() { return errorType; }
    public void setErrorType(String errorType) { this.errorType = errorType; }
    public String getErrorSubtype() { return errorSubtype; }
    public void setErrorSubtype(String errorSubtype) { this.errorSubtype = errorSubtype; }
    public boolean isNeedsSqlFix() { return needsSqlFix; }
    public void setNeedsSqlFix(boolean needsSqlFix) { this.needsSqlFix = needsSqlFix; }
    public boolean isNeedsRetry() { return needsRetry; }
    public void setNeedsRetry(boolean needsRetry) { this.needsRetry = needsRetry; }
    public List<ToolDiagnostic> getDiagnostics() { return diagnostics; }
    public void setDiagnostics(List<ToolDiagnostic> diagnostics) { this.diagnostics = diagnostics != null ? new ArrayList<>(diagnostics) : new ArrayList<>(); }
    public List<ToolRemediation> getRemediation() { return remediation; }
    public void setRemediation(List<ToolRemediation> remediation) { this.remediation = remediation != null ? new ArrayList<>(remediation) : new ArrayList<>(); }
    public Map<String, Object> getRetryPolicy() { return retryPolicy; }
    public void setRetryPolicy(Map<String, Object> retryPolicy) { this.retryPolicy = retryPolicy != null ? new LinkedHashMap<>(retryPolicy) : new LinkedHashMap<>(); }
    public Map<String, Object> getCost() { return cost; }
    public void setCost(Map<String, Object> cost) { this.cost = cost != null ? new LinkedHashMap<>(cost) : new LinkedHashMap<>(); }
    public String getCacheKey() { return cacheKey; }
    public void setCacheKey(String cacheKey) { this.cacheKey = cacheKey; }
    public QueryAssessment getAssessment() { return assessment; }
    public void setAssessment(QueryAssessment assessment) { this.assessment = assessment; }
}
