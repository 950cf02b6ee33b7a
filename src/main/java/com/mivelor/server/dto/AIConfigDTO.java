/*
 * Carries the model endpoint settings as a mutable bean. The no-argument constructor and setters
 * let it be filled field by field, and the three-argument constructor builds it in one step.
 * Nothing here validates or fills in the values.
 */
package com.mivelor.server.dto;

/**
 * The model endpoint settings as the client sends and reads them: {apiUrl, apiKey, model}.
 */
public class AIConfigDTO {

    private String apiUrl;
    private String apiKey;
    private String model;

    public AIConfigDTO() {
    }

    public AIConfigDTO(String apiUrl, String apiKey, String model) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        this.model = model;
    }

    public String getApiUrl() { return apiUrl; }
    public void setApiUrl(String apiUrl) { this.apiUrl = apiUrl; }

    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }

    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
}
