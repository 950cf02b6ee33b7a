/*
 * Holds a task as the service stores and returns it: target table, operator pipeline, publish
 * strategy, worker hints and the outcome of the last publish. MixComputeService creates it as
 * draft and overlays update requests onto it. It compiles the pipeline into one or two statements
 * chosen by the strategy. After each publish it overwrites status, the latest* fields and
 * executionSteps with the values of that run. The nested types describe pipeline and worker
 * settings and are reused by the create and update requests.
 */
package com.mivelor.server.mixcompute.dto;

import java.util.List;
import java.util.Map;

/**
 * One MixCompute task: a pipeline of operators over a MaxCompute table, compiled to SQL and
 * published back to that table. Mirrors a mixcompute_tasks row; pipeline, executionSteps,
 * workerConfig and pkColumns are stored as JSON columns. Timestamps are epoch milliseconds.
 */
public class MixComputeTaskDto {

    private String id;
    private String name;
    private String connectionId;
    private String project;
    private String tableName;
    private String schemaName;
    /**
     * Version of the operator library that was loaded when the task was created; updates never
     * change it, and compiling always uses the operators loaded now.
     */
    private String operatorLibraryVersion;
    /**
     * draft after creation, then published or failed after each publish; editing the task does not
     * reset it.
     */
    private String status;
    private List<String> pkColumns;
    private Boolean isDeltaTable;
    /**
     * Blank or null is read as update_fallback wherever the service looks at it.
     */
    private String publishStrategy;
    private PipelineDto pipeline;
    /**
     * The latest* fields describe the last statement of the last publish; after a failed UPDATE
     * with update_fallback they belong to the INSERT OVERWRITE that followed.
     */
    private String latestInstanceId;
    private String latestLogviewUrl;
    private String latestSql;
    /**
     * Null after a successful publish, so an earlier error does not linger.
     */
    private String latestError;
    /**
     * Every statement of the last publish in run order, one or two entries, replacing those of the
     * publish before.
     */
    private List<MixComputeExecutionStepDto> executionSteps;
    private WorkerConfigDto workerConfig;
    private long createdAt;
    private long updatedAt;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }

    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }

    public String getSchemaName() { return schemaName; }
    public void setSchemaName(String schemaName) { this.schemaName = schemaName; }

    public String getOperatorLibraryVersion() { return operatorLibraryVersion; }
    public void setOperatorLibraryVersion(String operatorLibraryVersion) { this.operatorLibraryVersion = operatorLibraryVersion; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public List<String> getPkColumns() { return pkColumns; }
    public void setPkColumns(List<String> pkColumns) { this.pkColumns = pkColumns; }

    public Boolean getIsDeltaTable() { return isDeltaTable; }
    public void setIsDeltaTable(Boolean isDeltaTable) { this.isDeltaTable = isDeltaTable; }

    public String getPublishStrategy() { return publishStrategy; }
    public void setPublishStrategy(String publishStrategy) { this.publishStrategy = publishStrategy; }

    public PipelineDto getPipeline() { return pipeline; }
    public void setPipeline(PipelineDto pipeline) { this.pipeline = pipeline; }

    public String getLatestInstanceId() { return latestInstanceId; }
    public void setLatestInstanceId(String latestInstanceId) { this.latestInstanceId = latestInstanceId; }

    public String getLatestLogviewUrl() { return latestLogviewUrl; }
    public void setLatestLogviewUrl(String latestLogviewUrl) { this.latestLogviewUrl = latestLogviewUrl; }

    public String getLatestSql() { return latestSql; }
    public void setLatestSql(String latestSql) { this.latestSql = latestSql; }

    public String getLatestError() { return latestError; }
    public void setLatestError(String latestError) { this.latestError = latestError; }

    public List<MixComputeExecutionStepDto> getExecutionSteps() { return executionSteps; }
    public void setExecutionSteps(List<MixComputeExecutionStepDto> executionSteps) { this.executionSteps = executionSteps; }

    public WorkerConfigDto getWorkerConfig() { return workerConfig; }
    public void setWorkerConfig(WorkerConfigDto workerConfig) { this.workerConfig = workerConfig; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    /**
     * The operators applied to the table, in order. Each step reads a column (as left by the
     * steps before it) and writes its result to outputColumn, or back to the same column.
     */
    public static class PipelineDto {
        /**
         * Steps compile in list order, and a step whose column matches an earlier step's target
         * reads that earlier expression instead of the raw column, so reordering steps changes the
         * SQL.
         */
        private List<PipelineStepDto> steps;

        public List<PipelineStepDto> getSteps() { return steps; }
        public void setSteps(List<PipelineStepDto> steps) { this.steps = steps; }
    }

    /** One operator in the pipeline; params are keyed by the operator's parameter names. */
    public static class PipelineStepDto {
        /**
         * Must match an operator id in the currently loaded libraries, or compiling fails with
         * Unknown operator.
         */
        private String operatorId;
        /**
         * Required; the service lowercases it, so Name and name address the same column.
         */
        private String column;
        /**
         * Blank means the result is written back to column; otherwise it is lowercased, and for
         * INSERT OVERWRITE it must exist in the table.
         */
        private String outputColumn;
        /**
         * Values are turned into text with String.valueOf; a missing key falls back to the
         * parameter's default value.
         */
        private Map<String, Object> params;

        public String getOperatorId() { return operatorId; }
        public void setOperatorId(String operatorId) { this.operatorId = operatorId; }

        public String getColumn() { return column; }
        public void setColumn(String column) { this.column = column; }

        public String getOutputColumn() { return outputColumn; }
        public void setOutputColumn(String outputColumn) { this.outputColumn = outputColumn; }

        public Map<String, Object> getParams() { return params; }
        public void setParams(Map<String, Object> params) { this.params = params; }
    }

    /** Settings for the workers that run the published SQL, passed to the instance as SQL flags. */
    public static class WorkerConfigDto {
        /**
         * Merged over the service's default odps.sql.allow.fullscan=true, so a hint with that key
         * replaces the default.
         */
        private Map<String, String> hints;

        public Map<String, String> getHints() { return hints; }
        public void setHints(Map<String, String> hints) { this.hints = hints; }
    }
}
