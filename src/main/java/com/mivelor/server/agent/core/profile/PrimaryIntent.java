package com.mivelor.server.agent.core.profile;

/**
 * 用户目标的主要意图
 */
public enum PrimaryIntent {
    /** 普通元数据查询/查询意图 */
    QUERY,

    /** 执行解释/分析 SQL 执行计划 */
    EXPLAIN,

    /** 数据分析 */
    ANALYZE,

    /** SQL质量评估 */
    QUALITY_ASSESS,

    /** 执行诊断/性能分析 */
    DIAGNOSE,

    /** 对比分析 */
    COMPARE,

    /** 优化建议 */
    RECOMMEND,

    /** 数据挖掘 */
    MINE,

    /** 数据可视化 */
    VISUALIZE,

    /** 修改操作（DDL/DML 写操作） */
    MODIFY;

    /** 是否为分析型意图 */
    public boolean isAnalytical() {
        // QUERY, EXPLAIN, VISUALIZE and MODIFY are the only non-analytical intents.
        return this == ANALYZE || this == DIAGNOSE || this == COMPARE || this == RECOMMEND || this == QUALITY_ASSESS || this == MINE;
    }

    /** 是否需要深度推理 */
    public boolean requiresDeepReasoning() {
        // Every intent that needs deep reasoning is also analytical.
        return this == DIAGNOSE || this == RECOMMEND || this == MINE;
    }
}
