/*
 * Records one statement run by MixComputeService.runStep: its step name (update or overwrite), the
 * SQL, the MaxCompute instance id, the Logview link and either success or a failure message.
 */
package com.mivelor.server.mixcompute.dto;

/**
 * One SQL statement run by a publish: the UPDATE, or the INSERT OVERWRITE it falls back to.
 * status is "success" or "failed"; times are epoch milliseconds.
 */
public class MixComputeExecutionStepDto {

    private String name;
    private String sql;
    private String status;
    /**
     * Null when submitting the SQL threw, because the id is set only after submission returns.
     */
    private String instanceId;
    /**
     * Null when the Logview lookup failed; that failure alone does not make the step fail.
     */
    private String logviewUrl;
    private String error;
    /**
     * startedAt is taken before submission and finishedAt after the wait ends or fails, so their
     * difference covers submit, run and wait.
     */
    private long startedAt;
    private long finishedAt;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getSql() { return sql; }
    public void setSql(String sql) { this.sql = sql; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

    public String getLogviewUrl() { return logviewUrl; }
    public void setLogviewUrl(String logviewUrl) { this.logviewUrl = logviewUrl; }

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }

    public long getStartedAt() { return startedAt; }
    public void setStartedAt(long startedAt) { this.startedAt = startedAt; }

    public long getFinishedAt() { return finishedAt; }
    public void setFinishedAt(long finishedAt) { this.finishedAt = finishedAt; }
}
