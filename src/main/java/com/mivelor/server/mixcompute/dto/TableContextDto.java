/*
 * Built by getTableContext from a live MaxCompute lookup so the task editor can show columns,
 * primary key and table flags. A blank connection or project falls back to the first connection
 * and that client's default project.
 */
package com.mivelor.server.mixcompute.dto;

import com.mivelor.server.dto.ColumnDTO;

import java.util.List;

/** What the task editor needs to know about a table: its columns, primary key and table kind. */
public class TableContextDto {

    /**
     * The project actually used, which may be the default project when none was asked for.
     */
    private String project;
    private String schemaName;
    /**
     * The name the table reports, not necessarily the text the caller passed.
     */
    private String tableName;
    private String comment;
    private List<ColumnDTO> columns;
    /**
     * Empty, never null, when the table has no primary key.
     */
    private List<String> pkColumns;
    /**
     * Copied from the table itself, not from any task setting.
     */
    private Boolean isDeltaTable;
    private boolean transactional;

    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }

    public String getSchemaName() { return schemaName; }
    public void setSchemaName(String schemaName) { this.schemaName = schemaName; }

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }

    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }

    public List<ColumnDTO> getColumns() { return columns; }
    public void setColumns(List<ColumnDTO> columns) { this.columns = columns; }

    public List<String> getPkColumns() { return pkColumns; }
    public void setPkColumns(List<String> pkColumns) { this.pkColumns = pkColumns; }

    public Boolean getIsDeltaTable() { return isDeltaTable; }
    public void setIsDeltaTable(Boolean isDeltaTable) { this.isDeltaTable = isDeltaTable; }

    public boolean isTransactional() { return transactional; }
    public void setTransactional(boolean transactional) { this.transactional = transactional; }
}
