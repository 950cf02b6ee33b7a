/*
 * Holds connection details supplied for a one-off test. Bean Validation checks each field when the
 * request is validated.
 */
package com.mivelor.server.dto;

import jakarta.validation.constraints.NotBlank;

/**
 * Credentials to try against a project without saving a connection.
 */
public class TestConnectionRequest {

    /**
     * NotBlank rejects null, empty and whitespace-only values. Each field carries its own message,
     * which is returned when that check fails.
     */
    @NotBlank(message = "Endpoint 不能为空")
    private String endpoint;

    @NotBlank(message = "项目名称不能为空")
    private String project;

    @NotBlank(message = "AccessKey ID 不能为空")
    private String accessKeyId;

    /**
     * Held as a plain string with a public getter, so any serialization of this object includes
     * it.
     */
    @NotBlank(message = "AccessKey Secret 不能为空")
    private String accessKeySecret;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }
}
