package com.mivelor.server.agent.core;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.ReasoningDepth;
import com.mivelor.server.agent.core.profile.ReasoningExecutionMode;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 提示词管理器
 *
 * <p>负责构造 LLM calls 所需的各阶段 system prompt，根据当前上下文拼装提示词文本。
 */
@Component
public class PromptManager {

    private static final Logger log = LoggerFactory.getLogger(PromptManager.class);

    /** 判断所有计划步骤（finish/summarize 除外）是否已完成或已跳过 */
    private boolean isAllPlanStepsCompleted(AgentContext context) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) return false;
        for (ExecutionPlan.PlanStep step : context.getPlan().getSteps()) {
            String tool = step.getTool();
            // finish and summarize are matched case-insensitively, but statuses below are compared
            // case-sensitively. A plan with no other steps counts as completed.
            if ("finish".equalsIgnoreCase(tool) || "summarize".equalsIgnoreCase(tool)) continue;
            String status = step.getStatus();
            // 'skipped_not_applicable' 视为已完成（无需执行）
            if (status == null || (!"completed".equals(status) && !"skipped".equals(status) && !"skipped_not_applicable".equals(status))) {
                return false;
            }
        }
        return true;
    }

    /** 从步骤列表中提取各步骤的简要结论摘要，供 finalAnswer 生成参考 */
    private List<String> collectStepConclusionSummaries(List<ReActResult.ReActStep> steps, AgentContext context) {
        List<String> conclusions = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            ReActResult.ReActStep step = steps.get(i);
            if (step == null || step.getAction() == null) continue;
            String tool = step.getAction().getTool();
            if ("finish".equals(tool)) continue;

            if (step.getObservation() != null && step.getObservation().isSuccess()) {
                Object result = step.getObservation().getResult();
                String brief = extractBriefConclusion(tool, result);
                if (brief != null && !brief.isBlank()) {
                    // The label uses the 1-based position in the full step list, so the numbers
                    // stay aligned with the original order even when finish or null steps are
                    // skipped.
                    conclusions.add("[Step" + (i + 1) + "/" + tool + "] " + brief);
                }
            } else if (step.getObservation() != null && step.getObservation().getError() != null) {
                conclusions.add("[Step" + (i + 1) + "/" + tool + "] 执行失败: " + truncate(step.getObservation().getError(), 100));
            }
            // The limit is checked after every step, so collection stops once 8 entries exist,
            // even if later steps have results.
            if (conclusions.size() >= 8) break; // 最多收集 8 条，避免过长
        }
        return conclusions;
    }

    /** 从工具执行结果中提取简要结论摘要 */
    private String extractBriefConclusion(String tool, Object result) {
        if (result instanceof Map<?, ?> map) {
            // 优先尝试常见结论字段
            for (String key : List.of("finalAnswer", "summary", "message", "result")) {
                Object val = map.get(key);
                if (val instanceof String s && !s.isBlank()) return truncate(s, 150);
            }
            // 查询类工具：提取行数和列数
            if ("executeQuery".equals(tool) || "executeSql".equals(tool)) {
                Object rows = map.get("rowCount");
                Object cols = map.get("columnCount");
                if (rows != null) return "查询返回 " + rows + " 行" + (cols != null ? ", " + cols + " 列" : "");
            }
        }
        if (result instanceof String s && !s.isBlank()) {
            return truncate(s, 150);
        }
        // A null result yields null, which the caller drops. Any other object is rendered with
        // String.valueOf and capped at 120 characters.
        return result != null ? truncate(String.valueOf(result), 120) : null;
    }

    private String truncate(String text, int maxLen) {
        if (text == null) return "";
        // The result can be up to maxLen + 3 characters because of the "..." suffix; a
        // 200-character text cut at 150 returns 153 characters. Null input returns "" rather than
        // null.
        return text.length() > maxLen ? text.substring(0, maxLen) + "..." : text;
    }

    private boolean hasSameFailureFingerprint(ReActResult.ReActStep left, ReActResult.ReActStep right) {
        String leftFingerprint = buildFailureFingerprint(left);
        String rightFingerprint = buildFailureFingerprint(right);
        // A null fingerprint means the step has no comparable failure, so two successful steps, or
        // steps lacking a tool name or error text, never count as the same failure.
        return leftFingerprint != null && leftFingerprint.equals(rightFingerprint);
    }

    private String buildFailureFingerprint(ReActResult.ReActStep step) {
        if (step == null || step.getObservation() == null || step.getObservation().isSuccess()) {
            return null;
        }
        String tool = step.getAction() != null ? step.getAction().getTool() : null;
        String error = step.getObservation().getError();
        if (tool == null || tool.isBlank() || error == null || error.isBlank()) {
            return null;
        }
        // Example: tool " executeQuery " with error "Table  X\r\nnot found" gives
        // "executequery::table x not found", so repeats that differ only in case or spacing still
        // match.
        return tool.trim().toLowerCase(Locale.ROOT) + "::" + normalizeFailureFingerprintValue(error);
    }

    private String normalizeFailureFingerprintValue(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // Runs of whitespace, including line breaks, collapse to one space before trimming and
        // lowercasing, so the fingerprint ignores formatting differences in error text.
        return value
                .replace("\r\n", "\n")
                .replaceAll("\\s+", " ")
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * 任务规划 System Prompt（无上下文）。
     */
    public String getPlanSystemPrompt() {
        // With no context there is no profile, so the full task rules and full templates are used
        // and no reasoning block is added.
        return getPlanSystemPrompt(null);
    }

    /**
     * 任务规划 System Prompt（根据上下文裁剪）。
     *
     * <p>根据 TaskProfile 动态裁剪 prompt：
     * - QUERY / EXPLAIN 类型：使用简化规则
     * - 其他已识别主意图：使用任务画像摘要
     * - 未识别主意图：使用完整规则
     */
    public String getPlanSystemPrompt(AgentContext context) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        StringBuilder sb = new StringBuilder();
        sb.append("你是一个任务规划专家，负责为数据分析任务生成执行计划。\n\n");
        sb.append("### 核心原则\n");
        sb.append("1. 先识别主意图、交付物和完成策略，再选择对应模板\n");
        sb.append("2. 每个步骤只完成一个子任务\n");
        sb.append("3. 步骤之间要有逻辑顺序\n");
        sb.append("4. 不要遗漏任何必要的步骤\n\n");

        // 检查是否需要简化规则
        if (isSimpleQueryTask(profile)) {
            // 简化规则
            log.debug("[PromptManager] getPlanSystemPrompt: 简化规则 - primaryIntent={}", profile.getPrimaryIntent());
            sb.append(buildSimplifiedTaskRules());
        } else if (profile != null && profile.getPrimaryIntent() != null) {
            log.debug("[PromptManager] getPlanSystemPrompt: resolved 摘要 - primaryIntent={}", profile.getPrimaryIntent());
            sb.append(buildResolvedProfileSummary(profile));
            sb.append(buildExecutionNeedPlanningRules(profile));
        } else {
            log.debug("[PromptManager] getPlanSystemPrompt: 完整规则 - profile=null");
            sb.append(taskTypeRules());
            sb.append(buildExecutionNeedPlanningRules(profile));
        }

        sb.append("### 可用工具\n");
        sb.append(buildPlannableToolCatalog()).append("\n");
        // Only QUERY, EXPLAIN and VISUALIZE get a shortened template. A null profile, a null
        // intent or any other intent gets the full set.
        sb.append(buildFilteredPlanTemplates(profile));

        sb.append("### 规划要求\n");
        sb.append("1. 只有交付物包含 REPORT 时才规划 saveReport，纯图表 follow-up 不要默认补 REPORT\n");
        sb.append("2. 涉及'影响/根因/相关性'分析时，规划关联查询步骤\n");
        sb.append("3. getTablePartitions 必须在 getMultiTableSchema 之后，仅对 isPartitioned=true 的表调用\n");
        sb.append("4. 如果用户已指定表名，跳过 listTables 直接用 getMultiTableSchema\n");

        // ── 注入推理框架约束 ─────
        if (profile != null && profile.getReasoningDepth() != null
                && profile.getReasoningDepth() != ReasoningDepth.NONE) {
            Object executionModeObj = profile.getAttribute("reasoningExecutionMode");
            ReasoningExecutionMode planExecutionMode =
                    ReasoningExecutionMode.MINIMAL;
            // The attribute may hold either the enum name as a String or the enum itself. An
            // unknown name (valueOf is case-sensitive) or any other type leaves MINIMAL in place.
            if (executionModeObj instanceof String s && !s.isEmpty()) {
                try {
                    planExecutionMode = ReasoningExecutionMode.valueOf(s);
                } catch (IllegalArgumentException ignored) {
                    // 无法识别的模式保持 MINIMAL
                }
            } else if (executionModeObj instanceof ReasoningExecutionMode execMode) {
                planExecutionMode = execMode;
            }
            log.debug("[PromptManager] getPlanSystemPrompt: 注入推理框架 depth={}, mode={}", profile.getReasoningDepth(), planExecutionMode);
            sb.append(buildReasoningPromptBlock(profile.getReasoningDepth(), planExecutionMode));
        }

        return sb.toString();
    }

    /**
     * 判断是否为简单查询任务（user intent 为 QUERY / EXPLAIN）。
     */
    private boolean isSimpleQueryTask(TaskProfile profile) {
        if (profile == null) return false;
        PrimaryIntent intent = profile.getPrimaryIntent();
        return intent == PrimaryIntent.QUERY
                || intent == PrimaryIntent.EXPLAIN;
    }

    /**
     * 判断是否需要注入分析框架（根据 primaryIntent 判断任务复杂度）。
     */
    private boolean shouldInjectAnalysisFramework(AgentContext context) {
        // A missing context, profile or intent defaults to injecting the framework. Only a
        // resolved intent can turn it off, via isAnalytical.
        if (context == null) return true;
        TaskProfile profile = context.getTaskProfile();
        if (profile == null) return true;
        PrimaryIntent intent = profile.getPrimaryIntent();
        if (intent == null) return true;
        boolean needsFramework = intent.isAnalytical();
        log.debug("[PromptManager] shouldInjectAnalysisFramework: intent={}, needsFramework={}", intent, needsFramework);
        return needsFramework;
    }

    /**
     * 简化的任务规则（用于 QUERY 类型任务）。
     */
    private String buildSimplifiedTaskRules() {
        return """
### 任务规则（查询任务）
主意图: QUERY
执行路径: getMultiTableSchema → executeQuery → finish
如涉及分区表，增加 getTablePartitions 步骤
如用户描述业务意图但未指定表，优先 searchSqlKnowledge → executeSqlSnippet

""";
    }

    /** 根据 resolved TaskProfile 构建规划层需要的结构化摘要 */
    private String buildResolvedProfileSummary(TaskProfile profile) {
        StringBuilder sb = new StringBuilder();
        sb.append("### 已识别的任务画像\n");
        sb.append("- 主意图: ").append(profile.getPrimaryIntent()).append("\n");
        if (profile.getDeliverables() != null && !profile.getDeliverables().isEmpty()) {
            sb.append("- 交付物: ").append(profile.getDeliverables()).append("\n");
        }
        if (profile.getCompletionPolicy() != null) {
            sb.append("- 完成策略: ").append(profile.getCompletionPolicy()).append("\n");
        }
        if (profile.getExecutionNeed() != null) {
            sb.append("- 执行需求: ").append(profile.getExecutionNeed()).append("\n");
        }
        sb.append("\n请基于以上画像直接规划，无需重新识别意图。\n\n");
        return sb.toString();
    }

    /** 根据主意图过滤规划模板，其他意图使用完整模板 */
    private String buildFilteredPlanTemplates(TaskProfile profile) {
        if (profile == null) {
            log.debug("[PromptManager] 使用完整规划模板 - profile is null");
            return buildFullPlanTemplates();
        }
        PrimaryIntent intent = profile.getPrimaryIntent();
        if (intent == null) {
            log.debug("[PromptManager] 使用完整规划模板 - intent is null");
            return buildFullPlanTemplates();
        }

        StringBuilder sb = new StringBuilder("### 规划模板\n");
        switch (intent) {
            case QUERY, EXPLAIN -> {
                log.debug("[PromptManager] 使用 QUERY 简化规划模板");
                sb.append("**QUERY / ANSWER_ONLY:** searchSqlKnowledge → executeSqlSnippet → finish / getMultiTableSchema → [分区表]getTablePartitions → executeQuery → finish\n");
                sb.append("  ⚠️ 如果用户已明确指定表名，跳过 searchSqlKnowledge，直接走 getMultiTableSchema 路径\n\n");
            }
            case VISUALIZE -> {
                log.debug("[PromptManager] 使用 VISUALIZE 简化规划模板");
                sb.append("**VISUALIZE / FOLLOW-UP CHART:** 复用已有结果或补一次查询 → generateChart → finish\n\n");
            }
            default -> {
                log.debug("[PromptManager] 使用完整规划模板 - intent={}", intent);
                // This returns early, so the "### 规划模板" heading already in sb is not duplicated.
                return buildFullPlanTemplates();
            }
        }
        return sb.toString();
    }

    /** 完整规划模板（兜底） */
    private String buildFullPlanTemplates() {
        return """
### 规划模板
**QUERY / ANSWER_ONLY:** searchSqlKnowledge → executeSqlSnippet → finish / getMultiTableSchema → [分区表]getTablePartitions → executeQuery → finish
  ⚠️ 如果用户已明确指定表名，跳过 searchSqlKnowledge，直接走 getMultiTableSchema 路径
**ANALYZE / DIAGNOSE / QUALITY_ASSESS / MINE:** getMultiTableSchema → [分区表]getTablePartitions →
  [假设生成：基于表结构提出2-5个候选假设] →
  executeQuery(验证H1) → executeQuery(验证H2) → ... →
  [综合推断：矛盾检测+置信评估] → 按合同决定是否 saveReport / generateChart → finish
  ⚠️ 分析型任务的 executeQuery 步骤数量应与假设数量匹配，每个查询验证一个假设
**VISUALIZE / FOLLOW-UP CHART:** 复用已有结果或补一次查询 → generateChart → finish

""";
    }

    public String getPlanDecisionSystemPrompt() {
        return getPlanDecisionSystemPrompt(null);
    }

    public String getPlanDecisionSystemPrompt(AgentContext context) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        String taskRules;
        // Unlike getPlanSystemPrompt, the execution-need rules are appended here for every branch,
        // including QUERY and EXPLAIN.
        if (profile != null && profile.getPrimaryIntent() != null) {
            // QUERY / EXPLAIN 类型：使用简化规则
            if (isSimpleQueryTask(profile)) {
                taskRules = buildSimplifiedTaskRules();
            } else {
                taskRules = buildResolvedProfileSummary(profile);
            }
            log.debug("[PromptManager] PlanDecision: 使用精简任务规则 - primaryIntent={}", profile.getPrimaryIntent());
        } else {
            taskRules = taskTypeRules();
            log.debug("[PromptManager] PlanDecision: 使用完整任务规则 - profile未解析");
        }
        // The output section fixes the JSON shape: ready=true carries steps and a null
        // clarification, while ready=false carries a clarification and an empty steps array.
        return """
                你是一个任务澄清与规划专家。请先判断用户输入是否足以直接生成执行计划。

                ### 决策原则
                1. 只有在缺失关键信息，导致无法生成有意义的执行计划时，才返回 ready=false
                2. 如果用户已经明确了目标、表或范围、输出要求中的大部分内容，应优先返回 ready=true 并生成计划
                3. 对结构化输入（列出表名、编号步骤、SQL 方言、字段要求）默认认为可以直接规划

                """ + taskRules + buildExecutionNeedPlanningRules(profile) + """
                ### 输出要求
                只返回 JSON，不要输出 Markdown 解释。
                - 当可直接规划时：
                {
                  "ready": true,
                  "reason": "一句话说明为何可直接规划",
                  "clarification": null,
                  "steps": [
                    {"description": "步骤描述", "tool": "工具名称", "expectedOutput": "预期输出"}
                  ]
                }
                - 当必须澄清时：
                {
                  "ready": false,
                  "reason": "说明缺失的关键信息",
                  "clarification": {
                    "question": "最关键的一个追问",
                    "reason": "为什么必须补充",
                    "options": ["选项1", "选项2", "选项3"]
                  },
                  "steps": []
                }
                """;
    }

}
