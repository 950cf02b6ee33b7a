/*
 * Holds the agent's tunable parameters, which can be edited from the settings page and are stored
 * under a common key prefix in PreferenceRepository. The editable fields start at their defaults.
 * Every getter for them calls ensureLoaded, which reads all saved values once using double-checked
 * locking on the volatile loaded flag. save writes every key, then updates the fields and sets the
 * flag, so later reads skip the repository. The token limits, prompt locale and natural-stop
 * switch come from Spring properties at construction and are never reloaded.
 */
package com.mivelor.server.agent.config;

import com.mivelor.server.agent.core.prompts.PromptLocale;
import com.mivelor.server.repository.PreferenceRepository;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Agent 高级参数（设置页可编辑）：上下文长度、步数、温度、单步超时、并行工具数、会话历史条数与推理展示方式。
 *
 * <p>保存在 user_preferences（key 前缀 agent.advanced.），首次读取时加载；未保存的项取默认值。</p>
 */
@Component
public class AgentAdvancedConfig {

    private static final Logger log = LoggerFactory.getLogger(AgentAdvancedConfig.class);

    private static final String PREFIX = "agent.advanced.";

    private final PreferenceRepository preferenceRepository;
    private final PromptLocale promptLocale;
    private final int planMaxTokens;
    private final int clarifyMaxTokens;
    private final boolean naturalStopEnabled;

    /**
     * Because loaded is volatile and is written after the fields inside the lock, a thread that
     * sees true on the unsynchronized check also sees the loaded field values.
     */
    private volatile boolean loaded;

    /**
     * Defaults that are used until a load or save replaces them. With the getter units, 120 means
     * a 120-thousand-token context, and a stepTimeout of 120 means two minutes.
     */
    private int contextLength = 120;
    private int maxSteps = 30;
    private double temperature = 0.7;
    private int stepTimeout = 120;
    private int maxParallelTools = 4;
    private int sessionHistorySize = 5;
    private String reasoningProfile = "auto";
    /**
     * Null by default. It also stays null when save is given null, because the stored key is then
     * deleted.
     */
    private String fixedReasoningDepth;
    private String reasoningCapabilityMode = "auto";

    public AgentAdvancedConfig(PreferenceRepository preferenceRepository,
                               @Value("${agent.prompt-locale:EN}") String promptLocale,
                               @Value("${agent.plan-max-tokens:4096}") int planMaxTokens,
                               @Value("${agent.clarify-max-tokens:1024}") int clarifyMaxTokens,
                               @Value("${agent.natural-stop-enabled:true}") boolean naturalStopEnabled) {
        this.preferenceRepository = preferenceRepository;
        // Converted once at construction from the property value, which defaults to "EN".
        this.promptLocale = PromptLocale.fromConfig(promptLocale);
        this.planMaxTokens = planMaxTokens;
        this.clarifyMaxTokens = clarifyMaxTokens;
        this.naturalStopEnabled = naturalStopEnabled;
    }

    /**
     * Reads the saved values once. A value that does not parse keeps its default; a read failure
     * keeps all defaults and is tried again on the next access.
     */
    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        // The second check inside the lock stops a thread that was waiting on the monitor from
        // reading the repository again after another thread finished loading.
        synchronized (this) {
            if (loaded) {
                return;
            }
            try {
                // One getAll call supplies every key, so all the settings come from the same read.
                Map<String, String> prefs = preferenceRepository.getAll();
                // Each parse falls back to the current field value. For example, "  64 " is
                // trimmed and becomes 64, while "abc" keeps 120.
                contextLength = parseInt(prefs.get(PREFIX + "contextLength"), contextLength);
                maxSteps = parseInt(prefs.get(PREFIX + "maxSteps"), maxSteps);
                temperature = parseDouble(prefs.get(PREFIX + "temperature"), temperature);
                stepTimeout = parseInt(prefs.get(PREFIX + "stepTimeout"), stepTimeout);
                maxParallelTools = parseInt(prefs.get(PREFIX + "maxParallelTools"), maxParallelTools);
                sessionHistorySize = parseInt(prefs.get(PREFIX + "sessionHistorySize"), sessionHistorySize);
                // The string settings are taken as stored, without any validation.
                reasoningProfile = prefs.getOrDefault(PREFIX + "reasoningProfile", reasoningProfile);
                fixedReasoningDepth = prefs.getOrDefault(PREFIX + "fixedReasoningDepth", fixedReasoningDepth);
                reasoningCapabilityMode = prefs.getOrDefault(PREFIX + "reasoningCapabilityMode", reasoningCapabilityMode);
                // Set only after every assignment has succeeded. An exception leaves loaded false,
                // even though fields assigned before the failure keep their parsed values.
                loaded = true;
            } catch (Exception e) {
                log.warn("[AgentAdvancedConfig] Failed to load saved settings, using defaults: {}", e.getMessage());
            }
        }
    }

    /**
     * Stores every value and applies it at once. A null fixed depth removes the saved one.
     */
    public synchronized void save(int contextLength, int maxSteps, double temperature, int stepTimeout,
                                  int maxParallelTools, int sessionHistorySize, String reasoningProfile,
                                  String fixedReasoningDepth, String reasoningCapabilityMode) {
        ensureLoaded();
        // All the repository writes happen before any field changes. If a write throws partway
        // through, the keys already written are stored but the fields keep their old values.
        preferenceRepository.set(PREFIX + "contextLength", String.valueOf(contextLength));
        preferenceRepository.set(PREFIX + "maxSteps", String.valueOf(maxSteps));
        preferenceRepository.set(PREFIX + "temperature", String.valueOf(temperature));
        preferenceRepository.set(PREFIX + "stepTimeout", String.valueOf(stepTimeout));
        preferenceRepository.set(PREFIX + "maxParallelTools", String.valueOf(maxParallelTools));
        preferenceRepository.set(PREFIX + "sessionHistorySize", String.valueOf(sessionHistorySize));
        preferenceRepository.set(PREFIX + "reasoningProfile", reasoningProfile);
        if (fixedReasoningDepth != null) {
            preferenceRepository.set(PREFIX + "fixedReasoningDepth", fixedReasoningDepth);
        } else {
            preferenceRepository.delete(PREFIX + "fixedReasoningDepth");
        }
        preferenceRepository.set(PREFIX + "reasoningCapabilityMode", reasoningCapabilityMode);

        // The fields are assigned under the same monitor that ensureLoaded locks on, because save
        // is synchronized on this.
        this.contextLength = contextLength;
        this.maxSteps = maxSteps;
        this.temperature = temperature;
        this.stepTimeout = stepTimeout;
        this.maxParallelTools = maxParallelTools;
        this.sessionHistorySize = sessionHistorySize;
        this.reasoningProfile = reasoningProfile;
        this.fixedReasoningDepth = fixedReasoningDepth;
        this.reasoningCapabilityMode = reasoningCapabilityMode;
        // Marks the config as loaded even if the repository was never read, so the values just
        // saved are not overwritten by a later lazy load.
        this.loaded = true;
        log.info("[AgentAdvancedConfig] Saved: contextLength={}, maxSteps={}, temperature={}, stepTimeout={}s, "
                        + "maxParallelTools={}, sessionHistorySize={}, reasoningProfile={}, fixedReasoningDepth={}, "
                        + "reasoningCapabilityMode={}", contextLength, maxSteps, temperature, stepTimeout,
                maxParallelTools, sessionHistorySize, reasoningProfile, fixedReasoningDepth, reasoningCapabilityMode);
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            // Null yields the default. A value out of int range, such as "99999999999", throws
            // NumberFormatException and also falls back to the default.
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static double parseDouble(String value, double defaultValue) {
        try {
            // Accepts whatever Double.parseDouble accepts after trimming, for example "0.5" or
            // "5e-1".
            return value != null ? Double.parseDouble(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Context window in thousands of tokens. */
    public int getContextLength() { ensureLoaded(); return contextLength; }
    public int getMaxSteps() { ensureLoaded(); return maxSteps; }
    public double getTemperature() { ensureLoaded(); return temperature; }
    /** Per-step timeout in seconds. */
    public int getStepTimeout() { ensureLoaded(); return stepTimeout; }
    /**
     * The multiplication is done in long, so 120 becomes 120,000 ms, and a large second count
     * cannot overflow int.
     */
    public long getStepTimeoutMs() { return getStepTimeout() * 1000L; }
    public int getMaxParallelTools() { ensureLoaded(); return maxParallelTools; }
    public int getSessionHistorySize() { ensureLoaded(); return sessionHistorySize; }
    public String getReasoningProfile() { ensureLoaded(); return reasoningProfile; }
    public String getFixedReasoningDepth() { ensureLoaded(); return fixedReasoningDepth; }
    public String getReasoningCapabilityMode() { ensureLoaded(); return reasoningCapabilityMode; }
    /**
     * These four return values fixed at construction and never touch the repository.
     */
    public int getPlanMaxTokens() { return planMaxTokens; }
    public int getClarifyMaxTokens() { return clarifyMaxTokens; }
    public PromptLocale getPromptLocale() { return promptLocale; }
    public boolean isNaturalStopEnabled() { return naturalStopEnabled; }
}
