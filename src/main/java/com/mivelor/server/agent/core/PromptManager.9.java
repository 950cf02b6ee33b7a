package com.mivelor.server.agent.core;
import com.mivelor.server.agent.core.profile.DataAccessMode;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

/**
 * 提示词管理器
 * 负责生成和格式化提示词
 */
@Component
public class PromptManager {

    /**
     * 构建计划阶段的用户消息
     * 明确要求 acceptanceCriteria 字段
     */
    public String buildPlanPrompt(String goal, AgentContext context) {
        // The context must be non-null because it is read directly. A missing project or table is
        // replaced by a placeholder, so the model is told to look it up rather than seeing "null".
        StringBuilder sb = new StringBuilder();
        sb.append("请为以下目标生成执行计划:\n\n");
        sb.append("目标: ").append(goal).append("\n\n");

        sb.append("上下文:\n");
        sb.append("- 可用项目: ").append(
                context.getProjectName() != null ? context.getProjectName() : "需要先查询"
        ).append("\n");
        sb.append("- 当前表: ").append(
                context.getActiveTable() != null ? context.getActiveTable() : "未设置"
        ).append("\n\n");

        // The execution-need lines go between the context list and the JSON template, so the step
        // template they name is read before the output format.
        appendExecutionNeedPromptBlock(sb, context);

        sb.append("请按任务类型选择模板，生成详细步骤。以 JSON 格式返回:\n");
        sb.append("```json\n");
        sb.append("{\n");
        sb.append("  \"steps\": [\n");
        sb.append("    {\"description\": \"步骤描述\", \"tool\": \"工具名称\", \"expectedOutput\": \"预期输出\", \"acceptanceCriteria\": [\"验收条件1\", \"验收条件2\"]}\n");
        sb.append("  ]\n");
        sb.append("}\n");
        sb.append("```\n");
        sb.append("\n重要: 每个步骤必须包含 acceptanceCriteria 字段，描述该步骤成功完成的具体验证条件（如\"查询成功返回结果集\"、\"结果行数 > 0\"等）。\n");

        return sb.toString();
    }

    /**
     * The context must be non-null here too. The JSON fields named at the end (ready / reason /
     * clarification / steps) are the whole reply contract for this prompt.
     */
    public String buildPlanDecisionPrompt(String goal, AgentContext context) {
        StringBuilder sb = new StringBuilder();
        sb.append("请先判断以下目标是否需要继续澄清；如果不需要，请直接生成执行计划。\n\n");
        sb.append("目标: ").append(goal).append("\n\n");

        sb.append("当前上下文:\n");
        sb.append("- 可用项目: ").append(
                context.getProjectName() != null ? context.getProjectName() : "需要先查询"
        ).append("\n");
        sb.append("- 当前表: ").append(
                context.getActiveTable() != null ? context.getActiveTable() : "未设置"
        ).append("\n");
        if (context.getTableContexts() != null && !context.getTableContexts().isEmpty()) {
            sb.append("- 已知表上下文数量: ").append(context.getTableContexts().size()).append("\n");
        }
        // This block is appended after a single line break, so its lines continue the context
        // list.
        appendExecutionNeedPromptBlock(sb, context);

        sb.append("\n判断标准:\n");
        sb.append("1. 若用户已给出明确表名、目标、约束、输出要求中的大部分内容，应直接生成计划\n");
        sb.append("2. 若只是缺少次要信息（例如未写时间范围但任务仍可规划），也应先生成计划\n");
        sb.append("3. 只有在缺少关键信息导致计划会严重失真时，才返回澄清问题\n\n");

        sb.append("请严格按 JSON 输出，字段包含 ready / reason / clarification / steps。\n");
        return sb.toString();
    }

    /**
     * 构建重新规划时的目标（包含上一轮计划拒绝信息和用户反馈）
     *
     * @param originalGoal           原始目标描述
     * @param rejectionReason        用户拒绝计划的原因
     * @param feedbackPoints         用户反馈点列表
     * @param previousPlanSnapshot   上一轮计划快照（可选）
     */
    public String buildReplanGoal(String originalGoal, String rejectionReason,
                                   List<String> feedbackPoints,
                                   Map<String, Object> previousPlanSnapshot) {
        StringBuilder sb = new StringBuilder();

        // 说明重新规划的意图
        sb.append("请基于用户反馈重新生成执行计划。\n\n");

        sb.append("原始目标: ").append(originalGoal).append("\n\n");

        // 加入上一轮计划摘要
        if (previousPlanSnapshot != null) {
            sb.append("上一版计划（已被拒绝）:\n");
            // Only a List under "steps" is rendered, and non-Map entries are skipped while
            // numbering follows the list index, so numbers can have gaps: [map, "x", map] renders
            // items 1 and 3.
            Object steps = previousPlanSnapshot.get("steps");
            if (steps instanceof List<?> stepList) {
                for (int i = 0; i < stepList.size(); i++) {
                    if (stepList.get(i) instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> step = (Map<String, Object>) stepList.get(i);
                        // A step with no description renders an empty text, and one with no tool
                        // renders "?", so a partial snapshot never aborts the prompt.
                        sb.append("  ").append(i + 1).append(". ")
                                .append(step.getOrDefault("description", ""))
                                .append(" [工具: ").append(step.getOrDefault("tool", "?")).append("]\n");
                    }
                }
            }
            sb.append("\n");
        }

        // 加入拒绝原因
        sb.append("拒绝原因: ").append(rejectionReason != null && !rejectionReason.isBlank()
                ? rejectionReason : "未说明").append("\n");

        // 加入用户反馈点
        if (feedbackPoints != null && !feedbackPoints.isEmpty()) {
            sb.append("\n用户反馈:\n");
            // A null point is still appended, and StringBuilder writes it as the text "null".
            for (String point : feedbackPoints) {
                sb.append("- ").append(point).append("\n");
            }
        }

        sb.append("\n请根据以上反馈生成改进版计划。注意:\n");
        sb.append("1. 保留原计划中合理的步骤\n");
        sb.append("2. 根据反馈调整或补充步骤\n");
        sb.append("3. 每个步骤必须包含 acceptanceCriteria\n");

        return sb.toString();
    }

    /**
     * This does nothing when the builder, context, profile or execution need is null. In that case
     * the prompt carries no execution-need constraint at all.
     */
    private void appendExecutionNeedPromptBlock(StringBuilder sb, AgentContext context) {
        if (sb == null || context == null) {
            return;
        }
        var profile = context.getTaskProfile();
        if (profile == null) {
            return;
        }
        com.mivelor.server.agent.core.profile.ExecutionNeed executionNeed = profile.getExecutionNeed();
        if (executionNeed == null) {
            return;
        }
        sb.append("- 内部执行需求: ").append(executionNeed.name()).append("\n");
        sb.append(buildExecutionNeedPromptLine(profile)).append("\n");
    }

    /**
     * This lists all three need templates. Only the EXECUTE_SQL_REQUIRED line varies, and the
     * visualization flow takes priority over knowledge-first.
     */
    private String buildExecutionNeedPlanningRules(TaskProfile profile) {
        ExecutionNeed executionNeed = profile != null ? profile.getExecutionNeed() : null;
        boolean preferKnowledgeFirst = prefersKnowledgeFirstPlanning(profile);
        boolean visualizationFlow = profile != null
                && (profile.getPrimaryIntent() == PrimaryIntent.VISUALIZE
                || profile.getWorkflow() == WorkflowType.VISUALIZATION);
        // With no profile, the chart count defaults to 1.
        int requiredChartCount = profile != null ? profile.getRequiredChartCount() : 1;
        StringBuilder sb = new StringBuilder();
        sb.append("### 执行需求约束\n");
        sb.append("- SCHEMA_ONLY_SQL: 计划必须收敛为 getMultiTableSchema → generateSQL → finish；不要规划 executeQuery\n");
        sb.append("- EXECUTE_SQL_REQUIRED: ");
        if (visualizationFlow) {
            sb.append("当前是 visualization 任务，计划必须收敛为 ")
                    .append(visualizationSequence(true, requiredChartCount))
                    .append("；不要默认扩成两次 executeQuery\n");
        } else if (preferKnowledgeFirst) {
            sb.append("当 workflow/dataAccessMode 指向 knowledge-first 时，计划必须优先收敛为 searchSqlKnowledge → executeSqlSnippet；仅当片段不足以完成任务时，再补 getMultiTableSchema / executeQuery，最后 finish\n");
        } else {
            sb.append("计划必须优先收敛为 getMultiTableSchema → executeQuery → executeQuery → finish；第一个 executeQuery 要验证数据范围、记录数和关键指标总量，第二个 executeQuery 再返回分组/TopN/对比结果；如果用户要求输出 SQL，直接使用实际执行 SQL，不要额外插入 generateSQL\n");
        }
        sb.append("- AMBIGUOUS: 不要直接规划，返回 ready=false，并追问“你希望我只生成 SQL 建议，还是直接执行查询并给出分析结果？”\n");
        if (executionNeed != null) {
            sb.append("- 当前任务已判定为 ").append(executionNeed.name()).append("，必须严格遵守对应模板\n\n");
        } else {
            sb.append("\n");
        }
        return sb.toString();
    }

    private String buildExecutionNeedPromptLine(TaskProfile profile) {
        ExecutionNeed executionNeed = profile != null ? profile.getExecutionNeed() : null;
        if (executionNeed == null) {
            return "";
        }
        boolean preferKnowledgeFirst = prefersKnowledgeFirstPlanning(profile);
        boolean visualizationFlow = profile != null
                && (profile.getPrimaryIntent() == PrimaryIntent.VISUALIZE
                || profile.getWorkflow() == WorkflowType.VISUALIZATION);
        int requiredChartCount = profile != null ? profile.getRequiredChartCount() : 1;
        // This check runs before the switch, so a visualization task overrides the knowledge-first
        // wording for EXECUTE_SQL_REQUIRED.
        if (executionNeed == ExecutionNeed.EXECUTE_SQL_REQUIRED && visualizationFlow && profile != null) {
            return "本次是 visualization 任务。计划必须收敛为 "
                    + visualizationSequence(true, requiredChartCount)
                    + "，不要默认扩成两次 executeQuery。";
        }
        // This switch has no default branch. Adding an ExecutionNeed constant needs a new case
        // here, or the class stops compiling.
        return switch (executionNeed) {
            case SCHEMA_ONLY_SQL -> "本次只输出 SQL 建议，不执行查询。计划只能包含 getMultiTableSchema、generateSQL、finish。";
            case EXECUTE_SQL_REQUIRED -> preferKnowledgeFirst
                    ? "本次需要真实执行查询并返回分析结果。由于当前任务为 knowledge-first，计划应以 searchSqlKnowledge → executeSqlSnippet 起步，必要时再补 schema/query 步骤。"
                    : "本次需要真实执行查询并返回分析结果。计划必须包含 schema 步骤和 2 个 executeQuery 步骤：先给总量基线，再给明细/TopN/对比结果，最后 finish。";
            case AMBIGUOUS -> "本次目标仍有歧义，应优先澄清“只生成 SQL 建议”还是“执行查询并返回分析结果”。";
        };
    }

    /**
     * Any one of three signals is enough. The attribute counts only when it is Boolean.TRUE, so a
     * String "true" does not qualify.
     */
    private boolean prefersKnowledgeFirstPlanning(TaskProfile profile) {
        if (profile == null) {
            return false;
        }
        if (profile.getWorkflow() == WorkflowType.KNOWLEDGE_FIRST_QUERY) {
            return true;
        }
        if (profile.getDataAccessMode() == DataAccessMode.KNOWLEDGE_FIRST) {
            return true;
        }
        return Boolean.TRUE.equals(profile.getAttribute("preferKnowledgeFirst"));
    }

    private void appendVisualizationSequence(StringBuilder sb, boolean includeQuery, int requiredChartCount) {
        sb.append(visualizationSequence(includeQuery, requiredChartCount));
    }

    /**
     * The chart count is clamped to at least 1. For example, includeQuery=true with a count of 2
     * gives "getMultiTableSchema → executeQuery → generateChart → generateChart → finish", while a
     * count of 0 or less still yields one generateChart.
     */
    private String visualizationSequence(boolean includeQuery, int requiredChartCount) {
        java.util.List<String> steps = new java.util.ArrayList<>();
        if (includeQuery) {
            steps.add("getMultiTableSchema");
            steps.add("executeQuery");
        }
        for (int index = 0; index < Math.max(1, requiredChartCount); index++) {
            steps.add("generateChart");
        }
        steps.add("finish");
        return String.join(" → ", steps);
    }

    /**
     * 构建 LLM 驱动的需求分析 prompt 模板
     */
    public String buildClarificationAnalysisPrompt(String goal, AgentContext context) {
        // Unlike the planning prompts, a null context is allowed here, and project or table lines
        // appear only when those values are present.
        StringBuilder sb = new StringBuilder();
        sb.append("你是一个数据分析任务的需求分析师。请评估以下用户输入是否有足够信息来生成执行计划。\n\n");
        sb.append("用户输入: \"").append(goal).append("\"\n\n");

        if (context != null) {
            String project = context.getProjectName();
            String table = context.getActiveTable();
            if (project != null) {
                sb.append("当前项目: ").append(project).append("\n");
            }
            if (table != null) {
                sb.append("当前活动表: ").append(table).append("\n");
            }
        }

        sb.append("\n请从以下维度评估用户输入的完整性:\n");
        sb.append("1. **目标明确性**: 用户想做什么？是查询、分析、报告、还是图表？\n");
        sb.append("2. **数据范围**: 涉及哪些表/项目？是否已指定？\n");
        sb.append("3. **时间范围**: 是否涉及时间条件但未指定？\n");
        sb.append("4. **输出期望**: 用户期望什么格式的输出？\n\n");

        sb.append("评估规则:\n");
        // These rules bias the model toward READY, and clarification is reserved for missing key
        // information, matching the criteria in the plan-decision prompt.
        sb.append("- 如果用户已明确指定了表名和操作目标，判为 READY\n");
        sb.append("- 如果用户说了'帮我分析/看看'但没有指定任何表或范围，判为 NEED_CLARIFICATION\n");
        sb.append("- 如果上下文中已有活动表，且用户目标可以基于该表执行，判为 READY\n");
        sb.append("- 简短但明确的指令（如'查看orders表前10条'）判为 READY\n");
        sb.append("- 仅当缺失关键信息导致无法生成有意义的计划时，才判为 NEED_CLARIFICATION\n\n");

        sb.append("以 JSON 格式返回:\n");
        sb.append("```json\n");
        sb.append("{\n");
        sb.append("  \"ready\": true/false,\n");
        sb.append("  \"question\": \"（仅 ready=false 时）需要用户补充的最关键问题\",\n");
        sb.append("  \"reason\": \"（仅 ready=false 时）为什么需要追问\",\n");
        sb.append("  \"options\": [\"选项1\", \"选项2\", \"选项3\"]\n");
        sb.append("}\n");
        sb.append("```\n");

        return sb.toString();
    }

    /**
     * 构建思考阶段提示词。
     */
    public String buildReasoningPhasePrompt(AgentContext context) {
        return buildReasoningPhasePrompt(context, null);
    }

}
