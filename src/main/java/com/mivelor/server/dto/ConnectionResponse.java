/*
 * Describes a saved connection for the client. Its id, name, project and connection state are
 * fixed by the constructor. The endpoint and auth type are optional extras set afterwards and stay
 * null when not set.
 */
package com.mivelor.server.dto;

/**
 * A saved connection as the client sees it; connected means a client is held in memory.
 */
public class ConnectionResponse {

    private String id;
    private String name;
    private String project;
    private boolean connected;
    private String endpoint;
    /**
     * Kept as plain text rather than the AuthType enum, so whatever string is set is sent
     * unchanged.
     */
    private String authType;

    public ConnectionResponse(String id, String name, String project, boolean connected) {
        this.id = id;
        this.name = name;
        this.project = project;
        this.connected = connected;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProject() {
        return project;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }
}
