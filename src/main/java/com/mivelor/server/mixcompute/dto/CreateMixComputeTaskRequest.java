/*
 * Carries the JSON body for creating a task. MixComputeService.createTask rejects a blank name,
 * connectionId or project and copies the rest onto a new task. It also gives the task a random id,
 * draft status and the current operator library version. A null isDeltaTable becomes false and a
 * null publishStrategy becomes update_fallback; any other field left null stays null on the stored
 * task.
 */
package com.mivelor.server.mixcompute.dto;

import java.util.List;

/** Body of POST /tasks. name, connectionId and project are required. */
public class CreateMixComputeTaskRequest {

    private String name;
    private String connectionId;
    private String project;
    /**
     * Optional at creation, but compiling the pipeline fails later while the task has no table
     * name.
     */
    private String tableName;
    private String schemaName;
    private List<String> pkColumns;
    private Boolean isDeltaTable;
    /**
     * Expected to be update_fallback, update or overwrite; any other value is saved as given and
     * rejected only when SQL is built.
     */
    private String publishStrategy;
    /**
     * Uses the task DTO's nested types, so the stored pipeline has exactly the shape sent here.
     */
    private MixComputeTaskDto.PipelineDto pipeline;
    private MixComputeTaskDto.WorkerConfigDto workerConfig;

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

    public List<String> getPkColumns() { return pkColumns; }
    public void setPkColumns(List<String> pkColumns) { this.pkColumns = pkColumns; }

    public Boolean getIsDeltaTable() { return isDeltaTable; }
    public void setIsDeltaTable(Boolean isDeltaTable) { this.isDeltaTable = isDeltaTable; }

    public String getPublishStrategy() { return publishStrategy; }
    public void setPublishStrategy(String publishStrategy) { this.publishStrategy = publishStrategy; }

    public MixComputeTaskDto.PipelineDto getPipeline() { return pipeline; }
    public void setPipeline(MixComputeTaskDto.PipelineDto pipeline) { this.pipeline = pipeline; }

    public MixComputeTaskDto.WorkerConfigDto getWorkerConfig() { return workerConfig; }
    public void setWorkerConfig(MixComputeTaskDto.WorkerConfigDto workerConfig) { this.workerConfig = workerConfig; }
}
