/*
 * Ordered reasoning levels, each with a base iteration budget: NONE and LIGHT share 15, MEDIUM has
 * 20 and DEEP has 25.
 */
package com.mivelor.server.agent.core.profile;

/**
 * 推理深度：决定提示词里的分析指导、是否进入假设-证据推理模式，以及迭代预算的基数。
 */
public enum ReasoningDepth {
    /** No analysis framework: lookups, listings and plain queries. */
    NONE(15),
    /** Short explanation or comparison, no hypothesis tracking. */
    LIGHT(15),
    /** Analytical task: hypotheses and evidence are tracked. */
    MEDIUM(20),
    /** Root-cause or multi-factor analysis. */
    DEEP(25);

    private final int baseIterations;

    ReasoningDepth(int baseIterations) {
        this.baseIterations = baseIterations;
    }

    /**
     * Iteration budget before the task-complexity bonus is added.
     */
    public int getBaseIterations() {
        return baseIterations;
    }

    /**
     * Only MEDIUM and DEEP switch the run into reasoning mode.
     */
    public boolean shouldActivateReasoning() {
        // NONE and LIGHT differ only in the prompt guidance chosen elsewhere, not in budget or
        // reasoning mode.
        return this == MEDIUM || this == DEEP;
    }
}
