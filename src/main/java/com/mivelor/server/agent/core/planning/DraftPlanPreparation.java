/*
 * Holds the outcome of preparing a draft plan: either an execution plan or a clarification map for
 * the user. Only the two factory methods create it, and each fills just one field, so callers test
 * requiresClarification before reading the plan.
 */
package com.mivelor.server.agent.core.planning;

import com.mivelor.server.agent.core.ExecutionPlan;

import java.util.Map;

/**
 * 草稿计划预处理结果：要么是 ExecutionPlan，要么是 clarification Map。
 *
 * 静态工厂 {@link #withPlan} 与 {@link #withClarification} 是仅有的两种构造路径，
 * 每种路径只设置其中一个字段。
 */
public final class DraftPlanPreparation {
    private final ExecutionPlan plan;
    private final Map<String, Object> clarification;

    private DraftPlanPreparation(ExecutionPlan plan, Map<String, Object> clarification) {
        this.plan = plan;
        this.clarification = clarification;
    }

    public static DraftPlanPreparation withPlan(ExecutionPlan plan) {
        return new DraftPlanPreparation(plan, null);
    }

    public static DraftPlanPreparation withClarification(Map<String, Object> clarification) {
        return new DraftPlanPreparation(null, clarification);
    }

    public ExecutionPlan getPlan() {
        return plan;
    }

    public Map<String, Object> getClarification() {
        return clarification;
    }

    /**
     * True only when a clarification map was given; withPlan(null) leaves both fields null and
     * still reports false here.
     */
    public boolean requiresClarification() {
        return clarification != null;
    }
}
