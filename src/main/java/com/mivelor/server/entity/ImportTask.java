/*
 * Mirrors one stored import task, read and written field by field through setters and getters.
 * Compared with ImportTaskResponse, it also keeps the file path, partition info, import log and
 * connection id, and it calls its error field errorMessage. filePath and partitionInfo change
 * meaning depending on fileType.
 */
package com.mivelor.server.entity;

/**
 * A row of import_tasks. createdAt and completedAt are epoch millis. For blob tasks filePath holds
 * the comma-joined upload file ids and partitionInfo the blob column mapping as JSON.
 */
public class ImportTask {

    private String id;
    private String fileName;
    /**
     * For a blob task, ids a and b are stored together as "a,b"; for any other task it holds a
     * single path.
     */
    private String filePath;
    private Long fileSize;
    private String fileType;
    private String targetProject;
    private String targetTable;
    private String importMode;
    private String ddl;
    /**
     * Blob tasks keep the column mapping here as JSON text, so readers must check fileType before
     * parsing it.
     */
    private String partitionInfo;
    private String status;
    /**
     * A primitive int, and nothing here checks its bounds.
     */
    private int progress;
    /**
     * createdAt is primitive and reads 0 if never set, while completedAt is boxed and stays null
     * until it is set.
     */
    private long createdAt;
    private Long completedAt;
    private String errorMessage;
    /**
     * A single string that nothing here appends to, so any log that grows is built by the caller
     * and set in one piece.
     */
    private String importLog;
    /**
     * A nullable reference to the connection the task used; it is kept on the stored task but not
     * on ImportTaskResponse.
     */
    private String connectionId;

    public ImportTask() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public Long getFileSize() { return fileSize; }
    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }

    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }

    public String getTargetProject() { return targetProject; }
    public void setTargetProject(String targetProject) { this.targetProject = targetProject; }

    public String getTargetTable() { return targetTable; }
    public void setTargetTable(String targetTable) { this.targetTable = targetTable; }

    public String getImportMode() { return importMode; }
    public void setImportMode(String importMode) { this.importMode = importMode; }

    public String getDdl() { return ddl; }
    public void setDdl(String ddl) { this.ddl = ddl; }

    public String getPartitionInfo() { return partitionInfo; }
    public void setPartitionInfo(String partitionInfo) { this.partitionInfo = partitionInfo; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public Long getCompletedAt() { return completedAt; }
    public void setCompletedAt(Long completedAt) { this.completedAt = completedAt; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public String getImportLog() { return importLog; }
    public void setImportLog(String importLog) { this.importLog = importLog; }

    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }
}
