/*
 * Carries the fields needed to create a connection, each with Jakarta Bean Validation constraints
 * for non-blank values and length bounds. The constraints only apply when a validator checks the
 * object, and the message strings are what it reports for each failed rule.
 */
package com.mivelor.server.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * 连接请求 DTO
 */
public class ConnectionRequest {

    @NotBlank(message = "连接名称不能为空")
    @Size(min = 1, max = 100, message = "连接名称长度必须在 1-100 个字符之间")
    private String name;

    /**
     * Only non-blank is required here; no length or format limit is set.
     */
    @NotBlank(message = "Endpoint 不能为空")
    private String endpoint;

    @NotBlank(message = "项目名称不能为空")
    @Size(min = 1, max = 256, message = "项目名称长度必须在 1-256 个字符之间")
    private String project;

    @NotBlank(message = "AccessKey ID 不能为空")
    @Size(min = 10, max = 100, message = "AccessKey ID 格式不正确")
    private String accessKeyId;

    @NotBlank(message = "AccessKey Secret 不能为空")
    @Size(min = 10, max = 200, message = "AccessKey Secret 格式不正确")
    private String accessKeySecret;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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
