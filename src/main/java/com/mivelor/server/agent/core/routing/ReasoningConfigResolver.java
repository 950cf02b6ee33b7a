/*
 * Combines an inferred depth with the advanced config to produce an EffectiveReasoningConfig.
 * Profile, capability and mode are resolved in that order, and each step reads the result of the
 * one before. A null config behaves like all-"auto" settings.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.profile.ModelReasoningCapability;
import com.mivelor.server.agent.core.profile.ReasoningDepth;
import com.mivelor.server.agent.core.profile.ReasoningExecutionMode;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Turns the depth that routing inferred into the reasoning settings of a run, from the advanced
 * settings: reasoningProfile "auto" keeps the inferred depth, "fixed" uses fixedReasoningDepth,
 * "off" uses NONE; reasoningCapabilityMode "supported"/"unsupported" states whether the model
 * reasons natively ("auto" leaves it UNKNOWN). MEDIUM runs structured reasoning; DEEP runs
 * native-assisted reasoning, lowered to structured when the model is not known to support it.
 */
@Component
public class ReasoningConfigResolver {

    private static final Logger log = LoggerFactory.getLogger(ReasoningConfigResolver.class);

    private final AgentAdvancedConfig advancedConfig;

    public ReasoningConfigResolver(AgentAdvancedConfig advancedConfig) {
        this.advancedConfig = advancedConfig;
    }

    public EffectiveReasoningConfig resolve(ReasoningDepth autoDepth, TaskProfile profile) {
        // A null depth counts as NONE, so the later switch never sees null.
        ReasoningDepth inferred = autoDepth != null ? autoDepth : ReasoningDepth.NONE;
        String reasoningProfile = normalize(advancedConfig != null ? advancedConfig.getReasoningProfile() : null, "auto");

        ReasoningDepth effective = switch (reasoningProfile) {
            case "off" -> ReasoningDepth.NONE;
            // advancedConfig is non-null here, since "fixed" can only come from it. A blank or
            // unknown fixed depth falls back to the inferred depth.
            case "fixed" -> parseDepth(advancedConfig.getFixedReasoningDepth(), inferred);
            default -> inferred;
        };

        ModelReasoningCapability capability = switch (normalize(
                advancedConfig != null ? advancedConfig.getReasoningCapabilityMode() : null, "auto")) {
            case "supported" -> ModelReasoningCapability.SUPPORTED;
            case "unsupported" -> ModelReasoningCapability.UNSUPPORTED;
            default -> ModelReasoningCapability.UNKNOWN;
        };

        // The switch covers every depth, so no default case is needed.
        ReasoningExecutionMode mode = switch (effective) {
            case NONE, LIGHT -> ReasoningExecutionMode.MINIMAL;
            case MEDIUM -> ReasoningExecutionMode.STRUCTURED;
            case DEEP -> ReasoningExecutionMode.NATIVE_ASSISTED;
        };
        boolean downgraded = false;
        String downgradeReason = null;
        // UNKNOWN also lowers the mode. For example, with the "auto" capability mode and a DEEP
        // depth, the result is STRUCTURED with downgraded set to true.
        if (mode == ReasoningExecutionMode.NATIVE_ASSISTED && capability != ModelReasoningCapability.SUPPORTED) {
            mode = ReasoningExecutionMode.STRUCTURED;
            downgraded = true;
            downgradeReason = "model reasoning capability is " + capability + "; native-assisted reasoning lowered to structured";
        }

        // A log line is written only when the profile changed the depth or the mode was lowered.
        if (effective != inferred || downgraded) {
            log.debug("[ReasoningConfig] auto={}, effective={}, profile={}, capability={}, mode={}, downgraded={}",
                    inferred, effective, reasoningProfile, capability, mode, downgraded);
        }
        return new EffectiveReasoningConfig(inferred, effective, reasoningProfile, capability, mode,
                downgraded, downgradeReason);
    }

    private static String normalize(String value, String defaultValue) {
        return value == null || value.isBlank() ? defaultValue : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching is case-insensitive: " deep " gives DEEP, and "max" gives the fallback.
     */
    private static ReasoningDepth parseDepth(String value, ReasoningDepth fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return ReasoningDepth.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
