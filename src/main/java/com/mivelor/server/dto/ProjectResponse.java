/*
 * Immutable holder for a project's name, owner, status and comment, set once through the
 * constructor and read through getters.
 */
package com.mivelor.server.dto;

/**
 * The project a connection test reached.
 */
public class ProjectResponse {

    /**
     * The fields are final and have no setters, so a built response cannot change afterwards.
     */
    private final String name;
    private final String owner;
    private final String status;
    private final String comment;

    public ProjectResponse(String name, String owner, String status, String comment) {
        this.name = name;
        this.owner = owner;
        this.status = status;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public String getStatus() {
        return status;
    }

    public String getComment() {
        return comment;
    }
}
