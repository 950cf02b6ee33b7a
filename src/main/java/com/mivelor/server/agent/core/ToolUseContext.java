/*
 * Records one tool invocation: its identity, a copy of its arguments, timing, status, retry count,
 * outcome and free-form metadata. Callers move it from PENDING through markStarted to markSuccess
 * or markFailed, and the class does not enforce that order. Status, error and result are volatile
 * and the maps are concurrent, so one thread can update a context while another reads its state,
 * metrics or log line.
 */
package com.mivelor.server.agent.core;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolUseContext {

    private static final Logger log = LoggerFactory.getLogger(ToolUseContext.class);

    /**
     * Shared by every instance in the process, so each new context gets a distinct sequence
     * number.
     */
    private static final AtomicInteger globalCallCounter = new AtomicInteger(0);

    private final String callId;
    private final String toolName;
    private final Map<String, Object> parameters;

    private final Instant startTime;
    private Instant endTime;

    private volatile ExecutionStatus status;
    private final AtomicInteger retryCount;
    private volatile String errorMessage;
    private volatile Object result;

    private final Map<String, Object> metadata = new ConcurrentHashMap<>();

    public ToolUseContext(String toolName, Map<String, Object> parameters) {
        this.status = ExecutionStatus.PENDING;
        this.retryCount = new AtomicInteger(0);
        // Joins the counter value and the current milliseconds, as in tool_call_7_ followed by the
        // clock value; the counter alone keeps ids distinct within one run.
        this.callId = "tool_call_" + globalCallCounter.incrementAndGet() + "_" + System.currentTimeMillis();
        this.toolName = toolName;
        // The arguments are copied so later changes to the caller's map do not show up here;
        // ConcurrentHashMap rejects null keys and values, so a map holding either makes the
        // constructor throw.
        this.parameters = parameters != null ? new ConcurrentHashMap<>(parameters) : new ConcurrentHashMap<>();
        this.startTime = Instant.now();
    }

    /**
     * Sets RUNNING only; startTime was already fixed at construction, so durations include any
     * wait before this call.
     */
    public void markStarted() {
        this.status = ExecutionStatus.RUNNING;
        log.debug("[ToolUseContext] {} started (callId={})", toolName, callId);
    }

    /**
     * Both terminal methods set endTime, which freezes getDurationMs at that moment.
     */
    public void markSuccess(Object result) {
        this.status = ExecutionStatus.SUCCESS;
        this.result = result;
        this.endTime = Instant.now();
        log.debug("[ToolUseContext] {} succeeded in {}ms (callId={})", toolName, getDurationMs(), callId);
    }

    public void markFailed(String errorMessage) {
        this.status = ExecutionStatus.FAILED;
        this.errorMessage = errorMessage;
        this.endTime = Instant.now();
        log.debug("[ToolUseContext] {} failed in {}ms: {} (callId={})", toolName, getDurationMs(), errorMessage, callId);
    }

    /**
     * Only counts attempts; status, endTime and the error are left as they are.
     */
    public void incrementRetry() {
        retryCount.incrementAndGet();
        log.debug("[ToolUseContext] {} retry #{} (callId={})", toolName, retryCount.get(), callId);
    }

    public String getCallId() {
        return callId;
    }

    public String getToolName() {
        return toolName;
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot change the stored arguments.
     */
    public Map<String, Object> getParameters() {
        return Map.copyOf(parameters);
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public ExecutionStatus getStatus() {
        return status;
    }

    public int getRetryCount() {
        return retryCount.get();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Object getResult() {
        return result;
    }

    /**
     * While the call is unfinished the duration is measured up to now, so repeated calls return
     * growing values until endTime is set.
     */
    public long getDurationMs() {
        if (endTime == null) {
            return Duration.between(startTime, Instant.now()).toMillis();
        }
        return Duration.between(startTime, endTime).toMillis();
    }

    public Map<String, Object> getMetadata() {
        return Map.copyOf(metadata);
    }

    /**
     * Null keys or values are ignored silently, which also keeps them out of the ConcurrentHashMap
     * that would reject them.
     */
    public void putMetadata(String key, Object value) {
        if (key != null && value != null) {
            metadata.put(key, value);
        }
    }

    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    /**
     * Builds a new map on each call; endTime and error appear only once they are set.
     */
    public Map<String, Object> toMetrics() {
        Map<String, Object> metrics = new ConcurrentHashMap<>();
        metrics.put("callId", callId);
        metrics.put("tool", toolName);
        metrics.put("status", status.name());
        metrics.put("durationMs", getDurationMs());
        metrics.put("retryCount", retryCount.get());
        metrics.put("startTime", startTime.toString());
        if (endTime != null) {
            metrics.put("endTime", endTime.toString());
        }
        if (errorMessage != null) {
            metrics.put("error", errorMessage);
        }
        return metrics;
    }

    public String toLogString() {
        return String.format("[ToolUseContext] %s: %s in %dms (retries=%d, callId=%s)",
                toolName, status.name(), getDurationMs(), retryCount.get(), callId);
    }

    @Override
    public String toString() {
        return toLogString();
    }

    public enum ExecutionStatus {
        PENDING,
        RUNNING,
        SUCCESS,
        FAILED
    }
}
