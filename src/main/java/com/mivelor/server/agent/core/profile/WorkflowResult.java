/*
 * Immutable carrier of one routing decision: the chosen workflow type, an optional reason and an
 * integer priority, all fixed at construction.
 */
package com.mivelor.server.agent.core.profile;

/**
 * 工作流路由结果。
 */
public class WorkflowResult {

    private final WorkflowType type;
    private final String reason;
    private final int priority;

    /**
     * Defaults priority to 0; the one-argument factory additionally leaves the reason null.
     */
    public WorkflowResult(WorkflowType type, String reason) {
        this(type, reason, 0);
    }

    public WorkflowResult(WorkflowType type, String reason, int priority) {
        this.type = type;
        this.reason = reason;
        this.priority = priority;
    }

    public WorkflowType getType() { return type; }
    public String getReason() { return reason; }
    public int getPriority() { return priority; }

    // ── 便捷工厂方法 ─────────────────────────────────────────────
    public static WorkflowResult of(WorkflowType type) {
        return new WorkflowResult(type, null);
    }

    public static WorkflowResult of(WorkflowType type, String reason) {
        return new WorkflowResult(type, reason);
    }
}
