/*
 * Request holding a file name, sample rows and a target table name for DDL generation; no field is
 * validated here.
 */
package com.mivelor.server.dto;

import java.util.List;

public class GenerateDDLRequest {
    private String fileName;
    /**
     * Each inner list is one row, and its cells are typed Object, so mixed value types are kept as
     * given.
     */
    private List<List<Object>> sampleData;
    private String targetTable;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public List<List<Object>> getSampleData() { return sampleData; }
    public void setSampleData(List<List<Object>> sampleData) { this.sampleData = sampleData; }

    public String getTargetTable() { return targetTable; }
    public void setTargetTable(String targetTable) { this.targetTable = targetTable; }
}
