package com.mivelor.server.agent.core.profile;

/**
 * 执行工作流类型。
 */
public enum WorkflowType {

    /**
     * 直接查询 — 跳过 schema，直接执行 SQL。
     * 适用：简单 QUERY (如 "看看30天格款数")
     */
    DIRECT_QUERY,

    /**
     * Schema 优先查询 — 先 describe 表结构再查询。
     * 适用：中等复杂度 QUERY 或模糊意图
     */
    SCHEMA_FIRST_QUERY,

    /**
     * 知识库优先查询 — 先搜索知识库再决策。
     * 适用：业务术语模糊 ("P0货盘怎么查")
     */
    KNOWLEDGE_FIRST_QUERY,

    /**
     * 多步分析 — schema + query + interpret 编排。
     * 适用：ANALYZE 任务需要多维度拆解
     */
    MULTI_STEP_ANALYSIS,

    /**
     * 质量审计 — 数据质量检查流程。
     */
    QUALITY_AUDIT,

    /**
     * 异常诊断 — 异常检测与根因分析。
     */
    ANOMALY_DIAGNOSIS,

    /**
     * 数据挖掘流水线 — 全局画像、模式发现、预测分析。
     */
    MINING_PIPELINE,

    /**
     * 根因分析 — 影响因子分析、下钻分析、归因分析。
     */
    ROOT_CAUSE_ANALYSIS,

    /**
     * 报告生成 — 结构化内容生成 + 格式化输出。
     */
    REPORT_GENERATION,

    /**
     * 可视化流 — 图表生成工作流。
     */
    VISUALIZATION,

    /**
     * 变更操作流 — 需要 HITL 审批的写操作。
     */
    WRITE_WITH_APPROVAL;

    /**
     * 是否是查询类工作流。
     */
    public boolean isQueryWorkflow() {
        // Only these three constants count as query workflows.
        return this == DIRECT_QUERY || this == SCHEMA_FIRST_QUERY || this == KNOWLEDGE_FIRST_QUERY;
    }

    /**
     * 是否需要 schema 上下文。
     */
    public boolean requiresSchema() {
        // DIRECT_QUERY, KNOWLEDGE_FIRST_QUERY, REPORT_GENERATION, VISUALIZATION and
        // WRITE_WITH_APPROVAL return false here.
        return this == SCHEMA_FIRST_QUERY
                || this == MULTI_STEP_ANALYSIS
                || this == QUALITY_AUDIT
                || this == ANOMALY_DIAGNOSIS
                || this == MINING_PIPELINE
                || this == ROOT_CAUSE_ANALYSIS;
    }

    /**
     * 是否是分析类工作流。
     */
    public boolean isAnalysisWorkflow() {
        // This includes REPORT_GENERATION, even though requiresSchema excludes it. VISUALIZATION
        // and WRITE_WITH_APPROVAL fall into none of the three groups.
        return this == MULTI_STEP_ANALYSIS
                || this == REPORT_GENERATION
                || this == QUALITY_AUDIT
                || this == ANOMALY_DIAGNOSIS
                || this == MINING_PIPELINE
                || this == ROOT_CAUSE_ANALYSIS;
    }
}
