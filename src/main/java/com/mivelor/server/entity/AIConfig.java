/*
 * Holds one AI endpoint configuration row: the API address, key and model name, plus the row id
 * and timestamps.
 */
package com.mivelor.server.entity;

/**
 * A row of ai_config. createdAt and updatedAt are epoch seconds.
 */
public class AIConfig {

    /**
     * Boxed, so a config that has not been stored yet has a null id; the three-argument
     * constructor leaves it null.
     */
    private Long id;
    private String apiUrl;
    /**
     * Held as a plain string with a public getter, so any serialization of this object includes
     * it.
     */
    private String apiKey;
    private String modelName;
    /**
     * Primitives, so the three-argument constructor leaves both at 0 until they are set.
     */
    private long createdAt;
    private long updatedAt;

    public AIConfig() {
    }

    public AIConfig(String apiUrl, String apiKey, String modelName) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        this.modelName = modelName;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }

    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }

    public String getModelName() { return modelName; }
    public void setModelName(String modelName) { this.modelName = modelName; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
}
