/*
 * Answers capability questions about one loaded model configuration by matching substrings in the
 * lowercased URL and model name. isValid decides whether the config can be used at all. The model
 * check and the endpoint check combine, so supportsReasoningBudget holds only when both the model
 * and the endpoint match.
 */
package com.mivelor.server.service;

import java.util.Locale;

/**
 * An immutable view of the active model settings, taken when the config was loaded.
 * normalizedApiUrl is the full chat-completions URL the agent posts to.
 */
public record AIConfigSnapshot(String originalApiUrl, String normalizedApiUrl, String apiKey,
                               String modelName, long loadedAt) {

    /**
     * Usable only with a URL, a key and a model.
     */
    public boolean isValid() {
        return notBlank(normalizedApiUrl) && notBlank(apiKey) && notBlank(modelName);
    }

    /**
     * The endpoint is Alibaba Cloud DashScope (its OpenAI-compatible mode).
     */
    public boolean isDashScopeEndpoint() {
        // Case-insensitive substring match on the normalized URL only, and Locale.ROOT keeps the
        // lowercasing independent of the server locale.
        return normalizedApiUrl != null && normalizedApiUrl.toLowerCase(Locale.ROOT).contains("dashscope");
    }

    /**
     * A Qwen model, or any model served by DashScope.
     */
    public boolean isQwenDashScope() {
        return isQwenModel() || isDashScopeEndpoint();
    }

    /**
     * A Qwen model that takes the enable_thinking switch (Qwen3 and QwQ families, and the hybrid
     * qwen-plus / qwen-turbo / qwen-flash).
     */
    public boolean isQwenReasoningModel() {
        if (!isQwenModel()) {
            return false;
        }
        // modelName is non-null here because isQwenModel has just returned true.
        String m = modelName.toLowerCase(Locale.ROOT);
        // For example, qwen-max passes isQwenModel but none of these tests, so it is not counted
        // as a reasoning model.
        return m.contains("qwen3") || m.contains("qwq") || m.startsWith("qwen-plus")
                || m.startsWith("qwen-turbo") || m.startsWith("qwen-flash");
    }

    /**
     * A thinking budget can be sent only to a Qwen reasoning model on DashScope.
     */
    public boolean supportsReasoningBudget() {
        return isQwenReasoningModel() && isDashScopeEndpoint();
    }

    private boolean isQwenModel() {
        if (modelName == null) {
            return false;
        }
        String m = modelName.toLowerCase(Locale.ROOT);
        return m.contains("qwen") || m.contains("qwq");
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
