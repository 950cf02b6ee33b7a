/*
 * Returns the statements previewSql has just built and cached for a task, which publish then runs
 * unchanged.
 */
package com.mivelor.server.mixcompute.dto;

/**
 * The SQL a publish would run: sql first, and fallbackSql (null when the strategy has none) if
 * sql fails.
 */
public class PreviewSqlResponse {

    private String taskId;
    private String publishStrategy;
    private String sql;
    /**
     * Set only for update_fallback, where it holds the INSERT OVERWRITE; with overwrite alone that
     * statement is in sql.
     */
    private String fallbackSql;

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }

    public String getPublishStrategy() { return publishStrategy; }
    public void setPublishStrategy(String publishStrategy) { this.publishStrategy = publishStrategy; }

    public String getSql() { return sql; }
    public void setSql(String sql) { this.sql = sql; }

    public String getFallbackSql() { return fallbackSql; }
    public void setFallbackSql(String fallbackSql) { this.fallbackSql = fallbackSql; }
}
