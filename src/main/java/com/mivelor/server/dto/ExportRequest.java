/*
 * Holds data to export as two lists: rows keyed by column name, and column definitions that give
 * the order and type.
 */
package com.mivelor.server.dto;

import java.util.List;
import java.util.Map;

/**
 * Result rows to export, with the column names and types in order.
 */
public class ExportRequest {

    /**
     * Nothing here ties the row keys to the names in columns; a row that lacks a key simply has no
     * entry for that column.
     */
    private List<Map<String, Object>> rows;
    private List<ColumnDef> columns;

    public List<Map<String, Object>> getRows() { return rows; }
    public void setRows(List<Map<String, Object>> rows) { this.rows = rows; }

    public List<ColumnDef> getColumns() { return columns; }
    public void setColumns(List<ColumnDef> columns) { this.columns = columns; }

    /**
     * Name and type of one exported column.
     */
    public static class ColumnDef {
        private String name;
        private String type;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
    }
}
