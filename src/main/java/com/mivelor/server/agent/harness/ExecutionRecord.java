/*
 * Captures one agent run for storage by Java serialization. The constructor fixes the goal and
 * start time. The outcome, end time, success flag and metrics are filled in later through setters.
 * Every field has a Serializable type, and setMetrics converts each metric value so that this
 * stays true.
 */
package com.mivelor.server.agent.harness;

import com.mivelor.server.agent.core.ReActResult;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One recorded agent run, written by AgentHarness with Java serialization. ReActResult is not
 * Serializable, so setResult keeps what a replay needs from it: the answer, the reason, the error
 * and the tool of each step. Metric values that are not Serializable are kept as text.
 */
public class ExecutionRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String goal;
    private final Instant startTime;
    private Instant endTime;
    private boolean success;
    private String result;
    private String reason;
    private String error;
    /**
     * Declared as ArrayList rather than List so that the field's own type is Serializable.
     */
    private ArrayList<String> toolSequence = new ArrayList<>();
    /**
     * Values are limited to Serializable; setMetrics is the only way entries get in, and it
     * converts anything else to text.
     */
    private LinkedHashMap<String, Serializable> metrics = new LinkedHashMap<>();

    public ExecutionRecord(String goal, Instant startTime) {
        this.goal = goal;
        this.startTime = startTime;
    }

    public void setResult(ReActResult reactResult) {
        if (reactResult == null) {
            return;
        }
        this.result = reactResult.getResult();
        this.reason = reactResult.getReason();
        // An error set earlier through setError stays when the result carries none; a non-null
        // error from the result replaces it.
        if (reactResult.getError() != null) {
            this.error = reactResult.getError();
        }
        // The sequence is rebuilt rather than appended, so a second setResult keeps only that
        // result's steps. A step without an action records null, which keeps positions aligned
        // with the steps.
        this.toolSequence = new ArrayList<>();
        if (reactResult.getSteps() != null) {
            for (ReActResult.ReActStep step : reactResult.getSteps()) {
                toolSequence.add(step.getAction() != null ? step.getAction().getTool() : null);
            }
        }
    }

    public void setEndTime(Instant endTime) { this.endTime = endTime; }

    public void setSuccess(boolean success) { this.success = success; }

    /**
     * Replaces all earlier metrics. For example, a Duration value is stored as its toString text,
     * while 42, true or null stay as they are.
     */
    public void setMetrics(Map<String, Object> metrics) {
        this.metrics = new LinkedHashMap<>();
        if (metrics != null) {
            metrics.forEach((key, value) -> this.metrics.put(key,
                    value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                            ? (Serializable) value : String.valueOf(value)));
        }
    }

    public void setError(String error) { this.error = error; }

    public String getGoal() { return goal; }
    public boolean isSuccess() { return success; }
    /** The run's answer text; null for a failed run. */
    public String getResult() { return result; }

    /**
     * Milliseconds from start to end; 0 while the run has not ended.
     */
    public long getDurationMs() {
        // Also returns 0 when startTime was passed as null; an end before the start gives a
        // negative number of milliseconds.
        if (startTime == null || endTime == null) {
            return 0L;
        }
        return Duration.between(startTime, endTime).toMillis();
    }
}
