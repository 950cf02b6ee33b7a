/*
 * Immutable result of a completion check, created only through its static factories because the
 * constructor is private. pass() leaves every detail empty. The two short fail() forms tag the
 * result with LEGACY_COMPLETION_GUARD_BLOCKED and carry only a reason and blockers. The
 * six-argument fail() lets a policy supply missing deliverables, evidence, its own block code and
 * suggested actions. Callers read the outcome through isPassed() and the has* checks, and
 * toString() gives a one-line summary for logs.
 */
package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.profile.DeliverableType;

import java.util.List;

/**
 * CompletionDecision - 完成决策结果
 *
 * 封装 CompletionGuard 的判断结果
 */
public class CompletionDecision {

    /**
     * Block code given to every decision made by the two short fail() factories, which sets them
     * apart from policy-specific codes such as MISSING_CHART.
     */
    public static final String LEGACY_COMPLETION_GUARD_BLOCKED = "LEGACY_COMPLETION_GUARD_BLOCKED";

    /**
     * 是否通过检查
     */
    private final boolean passed;

    /**
     * 通过/失败的原因描述
     */
    private final String reason;

    /**
     * 阻止完成的具体原因（失败时使用）
     */
    private final List<String> blockers;

    /**
     * 缺失的交付物类型
     */
    private final List<DeliverableType> missingDeliverables;

    /**
     * 缺失的证据描述
     */
    private final List<String> missingEvidence;

    /**
     * 阻断码
     */
    private final String blockCode;

    /**
     * 建议的下一步操作
     */
    private final List<String> suggestedActions;

    private CompletionDecision(boolean passed, String reason, List<String> blockers,
                               List<DeliverableType> missingDeliverables, List<String> missingEvidence,
                               String blockCode, List<String> suggestedActions) {
        this.passed = passed;
        this.reason = reason;
        // Blockers stay null when none are given, unlike the other lists, which become empty. So
        // getBlockers() can return null, and hasBlockers() checks for it. List.copyOf gives an
        // unmodifiable snapshot and throws on null elements.
        this.blockers = blockers != null ? List.copyOf(blockers) : null;
        this.missingDeliverables = missingDeliverables != null ? List.copyOf(missingDeliverables) : List.of();
        this.missingEvidence = missingEvidence != null ? List.copyOf(missingEvidence) : List.of();
        this.blockCode = blockCode;
        this.suggestedActions = suggestedActions != null ? List.copyOf(suggestedActions) : List.of();
    }

    /**
     * 创建通过决策
     */
    public static CompletionDecision pass() {
        return new CompletionDecision(true, null, null, null, null, null, null);
    }

    /**
     * 创建通过决策（带原因）
     */
    public static CompletionDecision pass(String reason) {
        return new CompletionDecision(true, reason, null, null, null, null, null);
    }

    /**
     * 创建失败决策
     */
    public static CompletionDecision fail(String reason, List<String> blockers) {
        return new CompletionDecision(
                false,
                reason,
                blockers,
                null,
                null,
                LEGACY_COMPLETION_GUARD_BLOCKED,
                null
        );
    }

    /**
     * 创建失败决策
     */
    public static CompletionDecision fail(String reason, String blocker) {
        // blocker must be non-null, because List.of rejects null elements.
        return new CompletionDecision(
                false,
                reason,
                List.of(blocker),
                null,
                null,
                LEGACY_COMPLETION_GUARD_BLOCKED,
                null
        );
    }

    /**
     * Full failure form, used when a policy knows which deliverables are missing. Null lists
     * become empty, and blockCode is kept as given, including null.
     */
    public static CompletionDecision fail(String reason,
                                          List<String> blockers,
                                          List<DeliverableType> missingDeliverables,
                                          List<String> missingEvidence,
                                          String blockCode,
                                          List<String> suggestedActions) {
        return new CompletionDecision(
                false,
                reason,
                blockers,
                missingDeliverables,
                missingEvidence,
                blockCode,
                suggestedActions
        );
    }

    // Getters

    public boolean isPassed() {
        return passed;
    }

    public String getReason() {
        return reason;
    }

    public List<String> getBlockers() {
        return blockers;
    }

    public List<DeliverableType> getMissingDeliverables() {
        return missingDeliverables;
    }

    public List<String> getMissingEvidence() {
        return missingEvidence;
    }

    public String getBlockCode() {
        return blockCode;
    }

    public List<String> getSuggestedActions() {
        return suggestedActions;
    }

    /**
     * 是否有阻止完成的原因
     */
    public boolean hasBlockers() {
        return blockers != null && !blockers.isEmpty();
    }

    public boolean hasMissingDeliverables() {
        return !missingDeliverables.isEmpty();
    }

    public boolean hasMissingEvidence() {
        return !missingEvidence.isEmpty();
    }

    @Override
    public String toString() {
        if (passed) {
            // A pass prints only its optional reason, e.g. CompletionDecision[PASS]. A failure
            // prints every field, so null values show as the text null.
            return "CompletionDecision[PASS" + (reason != null ? ": " + reason : "") + "]";
        }
        return "CompletionDecision[FAIL: " + reason + ", blockers=" + blockers
                + ", missingDeliverables=" + missingDeliverables
                + ", missingEvidence=" + missingEvidence
                + ", blockCode=" + blockCode
                + ", suggestedActions=" + suggestedActions + "]";
    }
}
