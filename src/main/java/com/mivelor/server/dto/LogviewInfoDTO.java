/*
 * Holds a job instance's LogView details for the client, filled through setters and read through
 * getters. StageInfo breaks the job down per stage with worker and record counts. The times and
 * counts are primitives, so values that were never set read as 0 rather than null.
 */
package com.mivelor.server.dto;

import java.util.List;

/**
 * LogView information of an instance: status, times (epoch ms), URL, summary, stages and the
 * task detail JSON.
 */
public class LogviewInfoDTO {

    private String instanceId;
    private String status;
    private long startTime;
    private long endTime;
    /**
     * Stored separately from startTime and endTime, and nothing here derives it. It matches them
     * only if the caller sets it that way; for example, a start of 1000 and an end of 4500 should
     * give 3500.
     */
    private long duration;
    private String logviewUrl;
    private String taskSummary;
    /**
     * May be null when unset, because no default list is created.
     */
    private List<StageInfo> stages;
    /**
     * Kept as a raw JSON string and not parsed here, so the client receives it unchanged.
     */
    private String taskDetailJson;

    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }

    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }

    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }

    public String getLogviewUrl() { return logviewUrl; }
    public void setLogviewUrl(String logviewUrl) { this.logviewUrl = logviewUrl; }

    public String getTaskSummary() { return taskSummary; }
    public void setTaskSummary(String taskSummary) { this.taskSummary = taskSummary; }

    public List<StageInfo> getStages() { return stages; }
    public void setStages(List<StageInfo> stages) { this.stages = stages; }

    public String getTaskDetailJson() { return taskDetailJson; }
    public void setTaskDetailJson(String taskDetailJson) { this.taskDetailJson = taskDetailJson; }

    /**
     * Worker and record counts of one stage.
     */
    public static class StageInfo {
        private String name;
        /**
         * The worker counts are set independently of finishedPercentage, and nothing here computes
         * one from the other. So 3 of 4 terminated workers does not by itself produce 75.
         */
        private int totalWorkers;
        private int terminatedWorkers;
        /**
         * The record counts are longs, so large stages do not overflow the way an int would past
         * about 2.1 billion.
         */
        private long inputRecords;
        private long outputRecords;
        private int finishedPercentage;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public int getTotalWorkers() { return totalWorkers; }
        public void setTotalWorkers(int totalWorkers) { this.totalWorkers = totalWorkers; }

        public int getTerminatedWorkers() { return terminatedWorkers; }
        public void setTerminatedWorkers(int terminatedWorkers) { this.terminatedWorkers = terminatedWorkers; }

        public long getInputRecords() { return inputRecords; }
        public void setInputRecords(long inputRecords) { this.inputRecords = inputRecords; }

        public long getOutputRecords() { return outputRecords; }
        public void setOutputRecords(long outputRecords) { this.outputRecords = outputRecords; }

        public int getFinishedPercentage() { return finishedPercentage; }
        public void setFinishedPercentage(int finishedPercentage) { this.finishedPercentage = finishedPercentage; }
    }
}
