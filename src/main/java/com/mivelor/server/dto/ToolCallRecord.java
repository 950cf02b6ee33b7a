/*
 * Tracks one tool call from creation to outcome. The record stamps its own start time when it is
 * built, and markSuccess or markFailed later fills in the outcome and the elapsed time.
 */
package com.mivelor.server.dto;

import java.util.Map;

/**
 * A tool call made during an agent conversation. success stays null while the call is pending and
 * is set when its result arrives.
 */
public class ToolCallRecord {

    private String name;
    private Map<String, Object> parameters;
    private Boolean success;
    private Object result;
    private String error;
    /**
     * Set at construction, so duration is measured from when the record was created, not from when
     * the call started, unless setStartTime is called first.
     */
    private long startTime = System.currentTimeMillis();
    private Long duration;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public Map<String, Object> getParameters() { return parameters; }
    public void setParameters(Map<String, Object> parameters) { this.parameters = parameters; }

    public Boolean getSuccess() { return success; }
    public void setSuccess(Boolean success) { this.success = success; }

    public Object getResult() { return result; }
    public void setResult(Object result) { this.result = result; }

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }

    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }

    /** Milliseconds from creation to the result; null while pending. */
    public Long getDuration() { return duration; }
    public void setDuration(Long duration) { this.duration = duration; }

    /**
     * Clears any earlier error so the record never shows both a result and an error. For example,
     * a record created at 1000 and marked at 1250 gets a duration of 250.
     */
    public void markSuccess(Object result) {
        this.success = Boolean.TRUE;
        this.result = result;
        this.error = null;
        this.duration = System.currentTimeMillis() - startTime;
    }

    /**
     * Unlike markSuccess, this leaves any earlier result in place.
     */
    public void markFailed(String error) {
        this.success = Boolean.FALSE;
        this.error = error;
        this.duration = System.currentTimeMillis() - startTime;
    }
}
