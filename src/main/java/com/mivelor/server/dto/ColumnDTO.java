/*
 * Carries one column's name, type, comment and partition flag, all fixed at construction with no
 * setters.
 */
package com.mivelor.server.dto;

/**
 * One column of a table schema; partition columns have isPartition true.
 */
public class ColumnDTO {

    private String name;
    private String type;
    private String comment;
    private boolean isPartition;

    public ColumnDTO(String name, String type, String comment, boolean isPartition) {
        this.name = name;
        this.type = type;
        this.comment = comment;
        this.isPartition = isPartition;
    }

    public String getName() { return name; }

    public String getType() { return type; }

    public String getComment() { return comment; }

    /**
     * Named getIsPartition rather than isPartition, so bean-based serializers expose the property
     * as "isPartition".
     */
    public boolean getIsPartition() { return isPartition; }
}
