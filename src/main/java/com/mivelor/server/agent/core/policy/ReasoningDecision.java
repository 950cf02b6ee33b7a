/*
 * Carries the outcome of a reasoning check: whether the agent may proceed, an optional reason, a
 * suggested action and any missing evidence items. Instances are made only through the static
 * factories, and their fields are final once built.
 */
package com.mivelor.server.agent.core.policy;

import java.util.List;

/**
 * 推理决策结果
 * <p>
 * 表示推理策略对 Agent 行为的校验结果。
 *
 */
public class ReasoningDecision {

    /**
     * 是否允许继续执行
     */
    private final boolean valid;

    /**
     * 决策原因说明
     */
    private final String reason;

    /**
     * 建议的下一步行动
     */
    private final String suggestedAction;

    /**
     * 缺失的证据列表
     */
    private final List<String> missingEvidence;

    private ReasoningDecision(boolean valid, String reason, String suggestedAction, List<String> missingEvidence) {
        this.valid = valid;
        this.reason = reason;
        this.suggestedAction = suggestedAction;
        this.missingEvidence = missingEvidence;
    }

    /**
     * 创建允许继续的决策
     */
    public static ReasoningDecision valid() {
        // All optional fields stay null, so getReason, getSuggestedAction and getMissingEvidence
        // return null for this form.
        return new ReasoningDecision(true, null, null, null);
    }

    /**
     * 创建允许继续的决策（带原因说明）
     */
    public static ReasoningDecision valid(String reason) {
        return new ReasoningDecision(true, reason, null, null);
    }

    /**
     * 创建不允许继续的决策
     */
    public static ReasoningDecision invalid(String reason, String suggestedAction) {
        // Leaves missingEvidence null, so needsMoreEvidence reports false for this form.
        return new ReasoningDecision(false, reason, suggestedAction, null);
    }

    /**
     * 创建不允许继续的决策（带缺失证据）
     */
    public static ReasoningDecision invalid(String reason, String suggestedAction, List<String> missingEvidence) {
        return new ReasoningDecision(false, reason, suggestedAction, missingEvidence);
    }

    public boolean isValid() {
        return valid;
    }

    public String getReason() {
        return reason;
    }

    public String getSuggestedAction() {
        return suggestedAction;
    }

    public List<String> getMissingEvidence() {
        return missingEvidence;
    }

    /**
     * 是否需要补充证据
     */
    public boolean needsMoreEvidence() {
        // Treats null and empty alike: only a list with at least one item means more evidence is
        // needed.
        return missingEvidence != null && !missingEvidence.isEmpty();
    }

    @Override
    public String toString() {
        // Missing evidence is never printed, and an invalid decision with a null reason prints the
        // word null.
        if (valid) {
            return "ReasoningDecision[VALID" + (reason != null ? ": " + reason : "") + "]";
        }
        return "ReasoningDecision[INVALID: " + reason + ", suggestedAction=" + suggestedAction + "]";
    }
}
