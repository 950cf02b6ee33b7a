/*
 * Carries an import task's state to the client, filled field by field through setters and sent
 * back through the getters. It mirrors ImportTask but leaves out its file path, partition info,
 * import log and connection id. It also names the error field error instead of errorMessage, so
 * the mapping between the two classes has to copy that field across by hand.
 */
package com.mivelor.server.dto;

/**
 * An import task as the client sees it. createdAt and completedAt are epoch millis; completedAt
 * stays null while the task runs. error carries the task's error message.
 */
public class ImportTaskResponse {

    private String id;
    private String fileName;
    private Long fileSize;
    private String fileType;
    private String targetTable;
    private String targetProject;
    private String importMode;
    private String status;
    /**
     * Progress is a plain int; nothing here bounds it, so whatever value the caller sets is
     * reported unchanged.
     */
    private int progress;
    /**
     * Primitive, so a creation time that was never set reads as 0, not null.
     */
    private long createdAt;
    private Long completedAt;
    private String error;
    /**
     * Echoes the task's DDL and may be null, for example for a task that was created without one.
     */
    private String ddl;

    public ImportTaskResponse() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public Long getFileSize() { return fileSize; }
    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }

    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }

    public String getTargetTable() { return targetTable; }
    public void setTargetTable(String targetTable) { this.targetTable = targetTable; }

    public String getTargetProject() { return targetProject; }
    public void setTargetProject(String targetProject) { this.targetProject = targetProject; }

    public String getImportMode() { return importMode; }
    public void setImportMode(String importMode) { this.importMode = importMode; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public Long getCompletedAt() { return completedAt; }
    public void setCompletedAt(Long completedAt) { this.completedAt = completedAt; }

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }

    public String getDdl() { return ddl; }
    public void setDdl(String ddl) { this.ddl = ddl; }
}
