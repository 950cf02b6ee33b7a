/*
 * Reports one instance's id, status, termination status and a list of per-stage progress entries.
 * Each nested StageProgressDTO holds worker counts, input and output record counts and a finished
 * percentage. The String and List fields start as null, while the numeric stage fields start at 0,
 * so an unset count reads as zero rather than missing.
 */
package com.mivelor.server.dto;

import java.util.List;

/**
 * 实例状态信息 DTO。
 */
public class InstanceStatusDTO {

    private String instanceId;
    private String status;
    private String terminationStatus;
    /**
     * Stays null until setStages is called, and setStages stores the given list reference without
     * copying it.
     */
    private List<StageProgressDTO> stages;

    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getTerminationStatus() { return terminationStatus; }
    public void setTerminationStatus(String terminationStatus) { this.terminationStatus = terminationStatus; }

    public List<StageProgressDTO> getStages() { return stages; }
    public void setStages(List<StageProgressDTO> stages) { this.stages = stages; }

    /**
     * Being a static nested class, it can be created without an enclosing InstanceStatusDTO.
     */
    public static class StageProgressDTO {
        private String name;
        /**
         * Both worker counts are stored as given; the class does not relate terminatedWorkers to
         * totalWorkers.
         */
        private int totalWorkers;
        private int terminatedWorkers;
        private long inputRecords;
        private long outputRecords;
        /**
         * Stored without a range check, so its scale is whatever the caller passes to the setter.
         */
        private double finishedPercentage;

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

        public double getFinishedPercentage() { return finishedPercentage; }
        public void setFinishedPercentage(double finishedPercentage) { this.finishedPercentage = finishedPercentage; }
    }
}
