/*
 * Packages a query result for the client as a column list, a list of row maps and a row count, all
 * set together in the constructor.
 */
package com.mivelor.server.dto;

import java.util.List;
import java.util.Map;

/**
 * Rows of a query result: columns in schema order, and one map per row keyed by column name.
 */
public class QueryResultDTO {

    private List<ColumnInfo> columns;
    private List<Map<String, Object>> rows;
    /**
     * Stored as given and not derived from rows, so nothing here keeps it equal to the size of the
     * rows list.
     */
    private int rowCount;

    public QueryResultDTO(List<ColumnInfo> columns, List<Map<String, Object>> rows, int rowCount) {
        this.columns = columns;
        this.rows = rows;
        this.rowCount = rowCount;
    }

    public List<ColumnInfo> getColumns() { return columns; }

    public List<Map<String, Object>> getRows() { return rows; }

    public int getRowCount() { return rowCount; }

    /**
     * One result column. type is the display type (INT, STRING, TIMESTAMP...); odpsType is the
     * MaxCompute type name when known.
     */
    public static class ColumnInfo {
        private String name;
        private String type;
        /**
         * The two-argument constructor leaves this null.
         */
        private String odpsType;

        public ColumnInfo(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public ColumnInfo(String name, String type, String odpsType) {
            this.name = name;
            this.type = type;
            this.odpsType = odpsType;
        }

        public String getName() { return name; }

        public String getType() { return type; }
        /**
         * type is the only mutable field. The display type can be changed after the column is
         * built, while name and odpsType stay fixed.
         */
        public void setType(String type) { this.type = type; }

        public String getOdpsType() { return odpsType; }
    }
}
