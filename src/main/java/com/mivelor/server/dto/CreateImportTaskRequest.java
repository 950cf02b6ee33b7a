/*
 * Holds the fields a client sends to create an import task, filled through the setters and read
 * through the getters. Every field is a plain nullable holder. A file import fills fileId and
 * fileName. A blob import fills fileIds, fileSize and blobMapping instead. The remaining fields
 * name the connection, target and mode that both kinds share.
 */
package com.mivelor.server.dto;

import java.util.List;
import java.util.Map;

/**
 * Body of POST /api/v1/import/tasks. A file import names one upload (fileId, fileName) and, for a
 * partitioned table, the partitionSpec it goes into (e.g. ds=20240101); a blob
 * import (fileType "blob") names several uploads (fileIds), their total fileSize and the
 * blobMapping of table columns (contentColumn, fileNameColumn, mimeTypeColumn, fileSizeColumn).
 * importMode is "new_table" (ddl required) or "existing_table". No field is validated here.
 */
public class CreateImportTaskRequest {

    /**
     * Names the saved connection the task runs against; nothing here checks that it exists.
     */
    private String connectionId;
    private String targetProject;
    private String targetTable;
    private String importMode;
    private String ddl;
    private String fileType;
    private String fileId;
    private String fileName;
    /**
     * Used only by blob imports; a null list and an empty list are both kept exactly as given.
     */
    private List<String> fileIds;
    /**
     * Boxed, so an absent size stays null instead of reading as zero bytes.
     */
    private Long fileSize;
    /**
     * Keys are the mapping roles and values are table column names. The setter stores the caller's
     * map by reference, so later changes to that map show through here.
     */
    private Map<String, String> blobMapping;
    private String partitionSpec;

    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }

    public String getTargetProject() { return targetProject; }
    public void setTargetProject(String targetProject) { this.targetProject = targetProject; }

    public String getTargetTable() { return targetTable; }
    public void setTargetTable(String targetTable) { this.targetTable = targetTable; }

    public String getImportMode() { return importMode; }
    public void setImportMode(String importMode) { this.importMode = importMode; }

    public String getDdl() { return ddl; }
    public void setDdl(String ddl) { this.ddl = ddl; }

    public String getFileType() { return fileType; }
    public void setFileType(String fileType) { this.fileType = fileType; }

    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public List<String> getFileIds() { return fileIds; }
    public void setFileIds(List<String> fileIds) { this.fileIds = fileIds; }

    public Long getFileSize() { return fileSize; }
    public void setFileSize(Long fileSize) { this.fileSize = fileSize; }

    public Map<String, String> getBlobMapping() { return blobMapping; }
    public void setBlobMapping(Map<String, String> blobMapping) { this.blobMapping = blobMapping; }

    public String getPartitionSpec() { return partitionSpec; }
    public void setPartitionSpec(String partitionSpec) { this.partitionSpec = partitionSpec; }
}
