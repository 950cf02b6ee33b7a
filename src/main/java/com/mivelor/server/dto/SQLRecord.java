/*
 * Holds the run details of one SQL statement, filled through setters and read back through
 * getters.
 */
package com.mivelor.server.dto;

/**
 * A SQL statement run during an agent conversation, with its outcome.
 */
public class SQLRecord {

    private String sql;
    /**
     * These primitive fields default to 0, so an unset time or row count looks the same as a real
     * zero.
     */
    private long executionTime;
    private int rowCount;
    /**
     * Kept as text rather than a number, so it is shown as given, with no unit conversion here.
     */
    private String dataScanned;
    private String status;
    private String errorMessage;

    public String getSql() { return sql; }
    public void setSql(String sql) { this.sql = sql; }

    public long getExecutionTime() { return executionTime; }
    public void setExecutionTime(long executionTime) { this.executionTime = executionTime; }

    public int getRowCount() { return rowCount; }
    public void setRowCount(int rowCount) { this.rowCount = rowCount; }

    public String getDataScanned() { return dataScanned; }
    public void setDataScanned(String dataScanned) { this.dataScanned = dataScanned; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
