/*
 * Holds the editable advanced AI settings, grouped as LLM call limits, tool parallelism, session
 * history size and three reasoning-display strings. Every field is a boxed type, so a setting that
 * is never set stays null instead of turning into 0. The no-argument constructor and the setters
 * let the object be filled field by field. The six-argument constructor sets the numeric settings,
 * and the nine-argument one builds on it to add the reasoning strings.
 */
package com.mivelor.server.dto;

/**
 * AI 高级配置 DTO — 可编辑的参数配置。
 */
public class AIAdvancedConfigDTO {

    // === LLM 调用 ===
    private Integer contextLength;      // 上下文窗口大小 Token
    private Integer maxSteps;           // 最大推理步骤
    private Double temperature;         // LLM 温度参数
    private Integer stepTimeout;        // 单步超时参数

    // === 工具执行 ===
    private Integer maxParallelTools;   // 最大并行工具数

    // === 搜索/会话 ===
    private Integer sessionHistorySize; // 会话历史条数

    // === LLM 推理展示 ===
    private String reasoningProfile;
    /**
     * The class checks none of the values in these reasoning strings; they are stored exactly as
     * given.
     */
    private String fixedReasoningDepth;
    private String reasoningCapabilityMode;

    /**
     * Leaves every field null; the setters fill them one at a time.
     */
    public AIAdvancedConfigDTO() {}

    /**
     * Leaves reasoningProfile, fixedReasoningDepth and reasoningCapabilityMode null.
     */
    public AIAdvancedConfigDTO(Integer contextLength, Integer maxSteps,
                                Double temperature,
                                Integer stepTimeout,
                                Integer maxParallelTools,
                                Integer sessionHistorySize) {
        this.contextLength = contextLength;
        this.maxSteps = maxSteps;
        this.temperature = temperature;
        this.stepTimeout = stepTimeout;
        this.maxParallelTools = maxParallelTools;
        this.sessionHistorySize = sessionHistorySize;
    }

    public AIAdvancedConfigDTO(Integer contextLength, Integer maxSteps,
                                Double temperature,
                                Integer stepTimeout,
                                Integer maxParallelTools,
                                Integer sessionHistorySize,
                                String reasoningProfile,
                                String fixedReasoningDepth,
                                String reasoningCapabilityMode) {
        // Delegating keeps the six shared assignments in one place; Java requires this() to be the
        // first statement, so the reasoning fields are set after it.
        this(contextLength, maxSteps, temperature, stepTimeout, maxParallelTools, sessionHistorySize);
        this.reasoningProfile = reasoningProfile;
        this.fixedReasoningDepth = fixedReasoningDepth;
        this.reasoningCapabilityMode = reasoningCapabilityMode;
    }

    /**
     * Getters return boxed values that may be null; unboxing one into a plain int or double throws
     * NullPointerException.
     */
    public Integer getContextLength() { return contextLength; }
    public void setContextLength(Integer contextLength) { this.contextLength = contextLength; }
    public Integer getMaxSteps() { return maxSteps; }
    public void setMaxSteps(Integer maxSteps) { this.maxSteps = maxSteps; }
    public Double getTemperature() { return temperature; }
    public void setTemperature(Double temperature) { this.temperature = temperature; }
    public Integer getStepTimeout() { return stepTimeout; }
    public void setStepTimeout(Integer stepTimeout) { this.stepTimeout = stepTimeout; }
    public Integer getMaxParallelTools() { return maxParallelTools; }
    public void setMaxParallelTools(Integer maxParallelTools) { this.maxParallelTools = maxParallelTools; }
    public Integer getSessionHistorySize() { return sessionHistorySize; }
    public void setSessionHistorySize(Integer sessionHistorySize) { this.sessionHistorySize = sessionHistorySize; }
    public String getReasoningProfile() { return reasoningProfile; }
    public void setReasoningProfile(String reasoningProfile) { this.reasoningProfile = reasoningProfile; }
    public String getFixedReasoningDepth() { return fixedReasoningDepth; }
    public void setFixedReasoningDepth(String fixedReasoningDepth) { this.fixedReasoningDepth = fixedReasoningDepth; }
    public String getReasoningCapabilityMode() { return reasoningCapabilityMode; }
    public void setReasoningCapabilityMode(String reasoningCapabilityMode) { this.reasoningCapabilityMode = reasoningCapabilityMode; }
}
