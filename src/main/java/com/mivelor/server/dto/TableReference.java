/*
 * Describes a table the agent used: its project and name, the fields read from it, and an optional
 * partition range and comment.
 */
package com.mivelor.server.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A table touched during an agent conversation, with the fields read from it.
 */
public class TableReference {

    private String project;
    private String name;
    /**
     * Starts as an empty list, so fields can be added without a null check. setFields replaces the
     * list, and it accepts null too.
     */
    private List<String> fields = new ArrayList<>();
    private String partitionRange;
    private String comment;

    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public List<String> getFields() { return fields; }
    public void setFields(List<String> fields) { this.fields = fields; }

    public String getPartitionRange() { return partitionRange; }
    public void setPartitionRange(String partitionRange) { this.partitionRange = partitionRange; }

    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
}
