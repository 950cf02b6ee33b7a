/*
 * Holds one SQL run request: the statement text, the project it targets and, optionally, the
 * editor file it came from.
 */
package com.mivelor.server.dto;

/**
 * Body of the execute endpoints. filePath and fileContent are set when the SQL comes from an
 * editor file, for the pre-execution snapshot.
 */
public class ExecuteSQLRequest {

    private String sql;
    private String project;
    /**
     * Both stay null for SQL that does not come from an editor file, so readers must treat them as
     * optional.
     */
    private String filePath;
    private String fileContent;

    public String getSql() { return sql; }
    public void setSql(String sql) { this.sql = sql; }

    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }

    public String getFileContent() { return fileContent; }
    public void setFileContent(String fileContent) { this.fileContent = fileContent; }
}
