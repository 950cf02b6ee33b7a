/*
 * Maps an intent result and a routing context to a workflow type with a reason string. select
 * dispatches on the primary intent. QUERY, ANALYZE and VISUALIZE go to helpers that check goal
 * cues, explicit table names, business intent, existing results and secondary intents in a fixed
 * priority order. The other intents map to one workflow each, except DIAGNOSE, which chooses by
 * existing results. Context must be non-null wherever a branch calls it directly.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.profile.IntentResult;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.RoutingContext;
import com.mivelor.server.agent.core.profile.WorkflowResult;
import com.mivelor.server.agent.core.profile.WorkflowType;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RuleBasedWorkflowSelector implements WorkflowSelector {

    private static final Logger log = LoggerFactory.getLogger(RuleBasedWorkflowSelector.class);

    @Override
    public WorkflowResult select(IntentResult intentResult, RoutingContext context) {
        // A missing intent or primary falls back to schema-first querying instead of failing.
        if (intentResult == null || intentResult.getPrimary() == null) {
            return WorkflowResult.of(WorkflowType.SCHEMA_FIRST_QUERY, "默认工作流");
        }

        PrimaryIntent primary = intentResult.getPrimary();

        // The switch expression has no default, so it must cover every PrimaryIntent constant;
        // adding a constant stops compilation until it gets a case here.
        WorkflowResult result = switch (primary) {
            case QUERY -> selectQueryWorkflow(context);
            case ANALYZE -> selectAnalysisWorkflow(intentResult, context);
            // 有已有结果用根因分析，否则异常定位
            case DIAGNOSE -> WorkflowResult.of(context.hasExistingQueryResults()
                    ? WorkflowType.ROOT_CAUSE_ANALYSIS
                    : WorkflowType.ANOMALY_DIAGNOSIS,
                "诊断任务需要异常定位或根因分析");
            case COMPARE -> WorkflowResult.of(WorkflowType.MULTI_STEP_ANALYSIS, "对比任务需要多步骤分析");
            case VISUALIZE -> selectVisualizationWorkflow(intentResult, context);
            // 需要先找表结构
            case EXPLAIN -> WorkflowResult.of(WorkflowType.SCHEMA_FIRST_QUERY, "解释任务优先获取表结构");
            // 需要深度分析
            case RECOMMEND -> WorkflowResult.of(WorkflowType.MULTI_STEP_ANALYSIS, "建议任务需要深度分析");
            case MODIFY -> WorkflowResult.of(WorkflowType.WRITE_WITH_APPROVAL, "修改操作需要审批");
            case QUALITY_ASSESS -> WorkflowResult.of(WorkflowType.QUALITY_AUDIT, "质量评估使用质量审计工作流");
            case MINE -> WorkflowResult.of(WorkflowType.MINING_PIPELINE, "数据挖掘使用挖掘流水线");
        };

        log.debug("[WorkflowSelector] Intent: {}, Selected: {}, Reason: {}",
            primary, result.getType(), result.getReason());

        return result;
    }

    private WorkflowResult selectQueryWorkflow(RoutingContext context) {
        // Order sets priority: a knowledge cue beats an explicit table name, which beats business
        // intent, with schema-first as the last resort.
        if (hasExplicitKnowledgeCue(context)) {
            return WorkflowResult.of(WorkflowType.KNOWLEDGE_FIRST_QUERY, "显式要求使用 SQL 知识库");
        }
        if (context.hasExplicitTableName()) {
            return WorkflowResult.of(WorkflowType.DIRECT_QUERY, "已指定表名，直接查询");
        }
        if (context.hasBusinessIntent()) {
            return WorkflowResult.of(WorkflowType.KNOWLEDGE_FIRST_QUERY,
                "未指定表名且目标偏业务查询，优先 SQL 知识库");
        }
        return WorkflowResult.of(WorkflowType.SCHEMA_FIRST_QUERY, "未指定表名，先获取表结构");
    }

    private WorkflowResult selectAnalysisWorkflow(IntentResult intentResult, RoutingContext context) {
        // 如果有VISUALIZE次意图，需要多步骤
        if (intentResult.hasSecondaryIntent(PrimaryIntent.VISUALIZE)) {
            return WorkflowResult.of(WorkflowType.MULTI_STEP_ANALYSIS, "分析+可视化任务");
        }

        if (hasExplicitKnowledgeCue(context)) {
            return WorkflowResult.of(WorkflowType.KNOWLEDGE_FIRST_QUERY, "显式要求使用 SQL 知识库");
        }

        // 有明确表名则多步骤分析
        if (context.hasExplicitTableName()) {
            return WorkflowResult.of(WorkflowType.MULTI_STEP_ANALYSIS, "有明确表名，多步骤分析");
        }

        // 有已有查询结果则优先使用
        if (context.hasExistingQueryResults()) {
            // Existing results lead to knowledge-first only when there is neither a knowledge cue
            // nor a table name.
            return WorkflowResult.of(WorkflowType.KNOWLEDGE_FIRST_QUERY, "有已有查询结果，优先使用");
        }

        return WorkflowResult.of(WorkflowType.MULTI_STEP_ANALYSIS, "默认多步骤分析");
    }

    private boolean hasExplicitKnowledgeCue(RoutingContext context) {
        // A null context or goal yields false instead of throwing, but the query branch still
        // calls the context right after.
        if (context == null || context.getGoal() == null) {
            return false;
        }
        String goal = context.getGoal();
        String lower = goal.toLowerCase(Locale.ROOT);
        // Tool names match in any casing through the Locale.ROOT lowercase copy, such as
        // 'SearchSQLKnowledge', while the Chinese phrases match only in the eight spellings
        // listed.
        return goal.contains("searchSqlKnowledge")
            || goal.contains("executeSqlSnippet")
            || lower.contains("searchsqlknowledge")
            || lower.contains("executesqlsnippet")
            || goal.contains("SQL知识库")
            || goal.contains("SQL 知识库")
            || goal.contains("sql知识库")
            || goal.contains("sql 知识库")
            || goal.contains("SQL片段")
            || goal.contains("SQL 片段")
            || goal.contains("sql片段")
            || goal.contains("sql 片段");
    }

    private WorkflowResult selectVisualizationWorkflow(IntentResult intentResult, RoutingContext context) {
        // 如果已有数据，只需要图表生成
        if (context.hasExistingQueryResults() && !intentResult.hasSecondaryIntent(PrimaryIntent.ANALYZE)) {
            return WorkflowResult.of(WorkflowType.VISUALIZATION, "已有数据，直接生成图表");
        }

        // 有分析次意图时走多步骤分析
        if (intentResult.hasSecondaryIntent(PrimaryIntent.ANALYZE)) {
            return WorkflowResult.of(WorkflowType.MULTI_STEP_ANALYSIS, "分析+可视化组合任务");
        }

        return WorkflowResult.of(WorkflowType.VISUALIZATION, "可视化任务");
    }

}
