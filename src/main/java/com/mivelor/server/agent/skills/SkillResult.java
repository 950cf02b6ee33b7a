/*
 * Holds the outcome of a skill run, and is built only through the success and failure factories.
 * Success carries a message, a data map and an optional artifact path; failure carries only an
 * error string. Every path goes through setData, so the data map is always a fresh LinkedHashMap
 * owned by this result.
 */
package com.mivelor.server.agent.skills;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 技能执行结果：成功时带消息、数据与可选的产物路径，失败时带错误信息（也可附数据）。
 */
public class SkillResult {

    private final boolean success;
    private final String message;
    private final String error;
    private final String artifactPath;
    /**
     * Not final because setData replaces it; both the constructor and the setter assign a new map,
     * so getData never returns null.
     */
    private Map<String, Object> data;

    private SkillResult(boolean success, String message, String error, Map<String, Object> data, String artifactPath) {
        this.success = success;
        this.message = message;
        this.error = error;
        this.artifactPath = artifactPath;
        setData(data);
    }

    public static SkillResult success(String message, Map<String, Object> data) {
        return new SkillResult(true, message, null, data, null);
    }

    public static SkillResult success(String message, Map<String, Object> data, String artifactPath) {
        return new SkillResult(true, message, null, data, artifactPath);
    }

    public static SkillResult failure(String error) {
        return new SkillResult(false, null, error, null, null);
    }

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getError() { return error; }
    public String getArtifactPath() { return artifactPath; }
    public Map<String, Object> getData() { return data; }

    /**
     * Copies the map; null gives an empty map.
     */
    public void setData(Map<String, Object> data) {
        this.data = data != null ? new LinkedHashMap<>(data) : new LinkedHashMap<>();
    }
}
