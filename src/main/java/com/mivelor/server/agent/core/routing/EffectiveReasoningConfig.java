/*
 * Immutable result of ReasoningConfigResolver.resolve, carrying both the inferred and the applied
 * reasoning depth. It also carries the normalized profile string, the capability, the final
 * execution mode and whether that mode was lowered.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.profile.ModelReasoningCapability;
import com.mivelor.server.agent.core.profile.ReasoningDepth;
import com.mivelor.server.agent.core.profile.ReasoningExecutionMode;

/**
 * The reasoning settings a run uses: the depth routing inferred (auto), the depth in effect after
 * the user's reasoning profile, the model's reasoning capability and the execution mode, and
 * whether the mode had to be lowered for that capability.
 */
public class EffectiveReasoningConfig {

    /**
     * The depth routing inferred, with null already replaced by NONE; it can differ from
     * effectiveDepth when the profile is "off" or "fixed".
     */
    private final ReasoningDepth autoDepth;
    private final ReasoningDepth effectiveDepth;
    /**
     * Lower-cased and trimmed by the resolver, or "auto" when unset.
     */
    private final String reasoningProfile;
    private final ModelReasoningCapability capability;
    private final ReasoningExecutionMode executionMode;
    /**
     * True only when DEEP asked for native-assisted reasoning and the capability was not
     * SUPPORTED.
     */
    private final boolean downgraded;
    private final String downgradeReason;

    public EffectiveReasoningConfig(ReasoningDepth autoDepth, ReasoningDepth effectiveDepth, String reasoningProfile,
                                    ModelReasoningCapability capability, ReasoningExecutionMode executionMode,
                                    boolean downgraded, String downgradeReason) {
        this.autoDepth = autoDepth;
        this.effectiveDepth = effectiveDepth;
        this.reasoningProfile = reasoningProfile;
        this.capability = capability;
        this.executionMode = executionMode;
        this.downgraded = downgraded;
        this.downgradeReason = downgradeReason;
    }

    public ReasoningDepth getAutoDepth() { return autoDepth; }
    public ReasoningDepth getEffectiveDepth() { return effectiveDepth; }
    public String getReasoningProfile() { return reasoningProfile; }
    public ModelReasoningCapability getCapability() { return capability; }
    public ReasoningExecutionMode getExecutionMode() { return executionMode; }
    public boolean isDowngraded() { return downgraded; }
    /** Null unless downgraded. */
    public String getDowngradeReason() { return downgradeReason; }
}
