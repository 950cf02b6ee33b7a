/*
 * Returned by publish and mirrors what publish saved on the task. success and status come from the
 * last statement only, and steps lists every statement that ran.
 */
package com.mivelor.server.mixcompute.dto;

import java.util.List;

/**
 * Outcome of a publish. instanceId, logviewUrl and sql are those of the last statement run, as
 * stored on the task.
 */
public class PublishResult {

    private String taskId;
    /**
     * True when the last statement succeeded, so a failed UPDATE followed by a successful fallback
     * still counts as success.
     */
    private boolean success;
    private String status;
    private String instanceId;
    private String logviewUrl;
    private String sql;
    /**
     * Null on success; otherwise the instance's own failure message or, when that is unavailable,
     * the exception's message.
     */
    private String error;
    private List<MixComputeExecutionStepDto> steps;

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

    public String getLogviewUrl() { return logviewUrl; }
    public void setLogviewUrl(String logviewUrl) { this.logviewUrl = logviewUrl; }

    public String getSql() { return sql; }
    public void setSql(String sql) { this.sql = sql; }

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }

    public List<MixComputeExecutionStepDto> getSteps() { return steps; }
    public void setSteps(List<MixComputeExecutionStepDto> steps) { this.steps = steps; }
}
