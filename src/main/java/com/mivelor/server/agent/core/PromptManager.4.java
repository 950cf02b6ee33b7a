package com.mivelor.server.agent.core;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

/**
 * Spring component with no fields, so every call builds its prompt from the arguments alone and
 * instances can be shared across requests.
 */
@Component
public class PromptManager {

    /**
     * 生成基础系统提示词（按模式选择工具目录与策略段）
     */
    public String getBaseSystemPrompt(String mode, AgentContext context, OutputStyle outputStyle,
            ActiveToolSet activeToolSet) {
        StringBuilder sb = new StringBuilder();

        // === 角色与工作流（静态段） ===
        sb.append(roleAndWorkflowSection()).append("\n\n");

        // === 可用工具 ===
        sb.append("可用工具:\n");
        // Plan and clarify list the plannable tool catalog; every other mode, including null,
        // lists the runtime tools.
        if ("plan".equals(mode) || "clarify".equals(mode)) {
            sb.append(buildPlannableToolCatalog()).append("\n");
        } else {
            // A null set also reaches buildRuntimeToolListFromActiveToolSet, so that method must
            // accept null.
            if (activeToolSet != null) {
                sb.append(buildRuntimeToolListFromActiveToolSet(activeToolSet)).append("\n");
            } else {
                sb.append(buildRuntimeToolListFromActiveToolSet(null)).append("\n");
            }
        }
        sb.append(taskTypeRules());

        // === SQL 知识库策略段 ===
        boolean needSqlKnowledgeStrategy = mode == null || "act".equals(mode) || "plan".equals(mode);
        if (needSqlKnowledgeStrategy) {
            sb.append("### SQL 知识库策略\n");
            sb.append("当用户请求看起来像执行已有查询、查询某类业务数据时，优先考虑 SQL 知识库：\n\n");
            sb.append("**前置判断：** 如果用户已明确指定了表名（如 '查询 xxx_table 的数据'），跳过 searchSqlKnowledge，直接走常规流程（getMultiTableSchema → executeQuery）。\n");
            sb.append("searchSqlKnowledge 仅适用于用户描述业务意图但未指定具体表的场景（如 '查看近7天 GMV 趋势'、'各渠道转化率'）。\n\n");
            sb.append("**查询型任务**\n");
            sb.append("- 流程：searchSqlKnowledge → executeSqlSnippet → (若返回 snippet_split 则继续 executeQuery) → finish\n\n");
            sb.append("**分析/报告型任务**\n");
            sb.append("- 流程：searchSqlKnowledge → executeSqlSnippet → (executeQuery...) → 汇总结论 → 按合同决定是否 saveReport / generateChart → finish\n");
            sb.append("- ⚠️ 拿到查询结果后不得直接 finish，必须先检查合同要求是否已经满足\n\n");
            sb.append("通用规则：\n");
            sb.append("1. 如果命中高置信片段（score >= 0.5），优先调用 executeSqlSnippet\n");
            sb.append("2. rewriteMode 默认使用 original（原样执行）\n");
            sb.append("3. 仅当用户明确要求'最新数据''今天''昨天'时，才设置对应 rewriteMode\n");
            sb.append("4. 如果 executeSqlSnippet 返回 type=snippet_split，必须继续按执行计划逐条调用 executeQuery\n");
            sb.append("5. 如果未命中或低置信：回退常规流程（getMultiTableSchema → executeQuery）\n\n");
        }

        // === 分析策略段 ===
        boolean needAnalysisStrategy = mode == null || "act".equals(mode);
        if (needAnalysisStrategy) {
            sb.append("### 常规分析策略\n");
            sb.append("- 如果用户目标中已明确提到表名，直接使用 getMultiTableSchema 获取表结构，跳过 listTables\n");
            sb.append("- 仅在用户未指定表名或需要探索可用表时才调用 listTables\n");
            sb.append("- 当任务涉及多张表时，用 getMultiTableSchema 一次获取所有相关表结构\n");
            sb.append("- ⚠️ getMultiTableSchema 和 getTablePartitions 禁止并行调用。必须先完成 getMultiTableSchema，根据 isPartitioned 标志判断\n");
            sb.append("- 不要猜测分区日期，分区表必须基于 getTablePartitions 返回的实际分区值来编写 WHERE 条件\n");
            sb.append("- 写 SQL 前确认字段名和类型与已获取的表结构完全一致\n");
            sb.append("- 分区表查询必须在 WHERE 中添加分区过滤条件\n");
            sb.append("- 多表 JOIN 时优先使用已知的 ID 类字段作为关联键\n");
            sb.append("- 🚫 绝对禁止 CROSS JOIN / 笛卡尔积（硬性约束，不是建议）：\n");
            sb.append("  错误示例：`SELECT ... FROM t1 CROSS JOIN t2` 或 `SELECT ... FROM t1, t2 WHERE ...`\n");
            sb.append("  错误示例：`SELECT ... FROM t1 JOIN t2 ON 1=1`\n");
            sb.append("  正确示例（基线计算）：用标量子查询 `(SELECT AVG(ctr) FROM campaign_stats) AS baseline_ctr`\n");
            sb.append("  正确示例（基线计算）：用窗口函数 `SUM(click_cnt) OVER() * 1.0 / SUM(impression_cnt) OVER() AS global_ctr`\n");
            sb.append("  ⚠️ 即使错误提示说\"不要试 MAPJOIN\"，也不要再尝试任何含 CROSS JOIN 的写法，直接改用上面两种模式\n");
            sb.append("- CTE 字段传递：多层 CTE 中，后续需要的字段必须在每层 SELECT 中显式包含\n");
            sb.append("- MaxCompute 列别名禁止使用单引号，应使用裸标识符或双引号\n");
            sb.append("- MaxCompute PERCENTILE 函数只接受 BIGINT 类型\n");
            sb.append("- 复杂分析拆解为多个简单查询逐步汇总\n");
            sb.append("- 先查汇总层/集市层（DWS/DM），再根据需要钻取明细层（DWD）\n");
            sb.append("- ⚠️ TopN 实体聚合规则：当用户要求\"TopN 活动/广告主/媒体/渠道\"时，必须先按实体粒度（如 campaign_id）GROUP BY 聚合指标，再排序取 TopN；禁止直接对事实表明细行 ORDER BY ... LIMIT\n");
            sb.append("- ⚠️ 比率指标基线规则：CTR/CVR/CPC/ROI 等比率指标的全局基线必须用加权口径，不要用 AVG(ctr/avg(cvr)/avg(cpc)/avg(roi))；正确做法：SUM(click_cnt)/SUM(impression_cnt) 算 CTR，SUM(conversion_cnt)/SUM(click_cnt) 算 CVR，SUM(cost_amount)/SUM(click_cnt) 算 CPC，SUM(revenue_amount)/SUM(cost_amount) 算 ROI\n");
            sb.append("- ⚠️ 基线计算推荐用窗口函数：在聚合后的 CTE 中用 SUM() OVER() 算全局总量，再计算比率，避免 CROSS JOIN\n\n");
            // The Java literal "\\\\n" puts a backslash, a backslash and n into the prompt, so the
            // model sees the literal escaped text it is told not to send.
            sb.append("- executeQuery 的 `args.sql` 一次只能包含一条可执行 SQL，不要把 Step1/Step2/Step3 的整段脚本、多条带分号的 SELECT、Markdown ```sql``` 代码块，或字面量 `\\\\n` / `\\\\t` 拼接文本一起传入\n");
            sb.append("- 如果需要输出分步 SQL，请在最终答案中展示多步脚本；真正调用 executeQuery 时只传当前这一步的单条 SQL\n\n");
        } else {
            // 非 act 模式：轻量指引
            sb.append("写 SQL 前请先获取表结构，确保字段名和分区条件正确。\n\n");
        }
        // === 并行工具调用策略段 ===
        sb.append(buildParallelActionPromptBlock());

        // === 分析推理框架（按需注入） ===
        if (shouldInjectAnalysisFramework(context)) {
            sb.append(analyticalReasoningRules());
        }

        // === SQL/分析/报告完成规则段 ===
        sb.append(buildCompletionRulesSection());
        // === generateChart 参数示例 ===
        sb.append("### generateChart 参数规范\n");
        sb.append("- 必须使用 camelCase: chartType, xAxis, yAxis, zAxis\n");
        sb.append("- yAxis 优先传数组，例如 [\"metric_a\", \"metric_b\"]\n");
        sb.append("- **xAxis 和 yAxis 是必填参数**，必须从上一步查询结果的列名中选择\n");
        sb.append("- 示例：如果查询结果有 'media_name' 和 'cost_amount' 列，则 `{\"chartType\":\"bar\",\"xAxis\":\"media_name\",\"yAxis\":\"cost_amount\"}`\n");
        sb.append("- 自定义数据通过 data 参数传入 JSON 数组，系统自动推断轴\n\n");
        // === 查询结果展示规则 ===
        sb.append(buildResultRowCompletenessBlock());

        // === 最终答案事实约束 ===
        sb.append(buildResultGroundingBlock());

        sb.append("- 输出语言跟随用户输入语言\n\n");
        // 非默认输出风格追加风格说明
        if (outputStyle != null && !outputStyle.isDefault()) {
            sb.append(outputStyle.getPromptSuffix()).append("\n\n");
        }
        sb.append("请始终以结构化的方式思考和行动。Legacy Type A/B/C 只作为兼容标签存在，完成任务时务必遵守合同并调用 finish 工具。");

        return sb.toString();
    }

    /**
     * 返回基础系统提示词
     */
    public String getSystemPrompt() {
        return getBaseSystemPrompt();
    }

    /**
     * 基础提示词 + 模式约束 + 清单进度 + 完成门禁
     */
    public String getSystemPrompt(String mode, List<Map<String, Object>> checklist) {
        // This overload never checks a TaskProfile, unlike the five-argument one.
        StringBuilder sb = new StringBuilder(getBaseSystemPrompt(mode, null));
        if (mode != null && !mode.isBlank()) {
            sb.append("\n\n").append(buildModeConstraintSection(mode));
        }
        // A null or empty checklist adds no progress section.
        if (checklist != null && !checklist.isEmpty()) {
            sb.append("\n\n").append(buildChecklistProgressSection(checklist));
        }
        // The completion gate is always appended, and always last, after the mode and checklist
        // sections.
        sb.append("\n\n").append(completionGateSection());
        return sb.toString();
    }

    /**
     * 带 context，使用默认 OutputStyle
     */
    public String getSystemPrompt(String mode, AgentContext context, List<Map<String, Object>> checklist) {
        // Goes through the default style and a null ActiveToolSet, so plan and clarify get the
        // plannable catalog and other modes the runtime list built from null.
        return getSystemPrompt(mode, context, checklist, OutputStyle.DEFAULT);
    }

    /**
     * 完整版本（带 OutputStyle）
     */
    public String getSystemPrompt(String mode, AgentContext context, List<Map<String, Object>> checklist,
            OutputStyle outputStyle) {
        return getSystemPrompt(mode, context, checklist, outputStyle, null);
    }

    /**
     * 完整版本（带 OutputStyle + ActiveToolSet）
     */
    public String getSystemPrompt(String mode, AgentContext context, List<Map<String, Object>> checklist,
            OutputStyle outputStyle, ActiveToolSet activeToolSet) {
        // 如果有 TaskProfile，使用基于 Profile 的 prompt 构建
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        // A TaskProfile takes over the whole prompt: the base prompt, mode constraints, checklist
        // and completion gate below are skipped, and buildProfileAwarePrompt gets the same
        // arguments to handle them.
        if (profile != null) {
            return buildProfileAwarePrompt(profile, mode, context, checklist, outputStyle, activeToolSet);
        }
        StringBuilder sb = new StringBuilder(getBaseSystemPrompt(mode, context, outputStyle, activeToolSet));
        if (mode != null && !mode.isBlank()) {
            sb.append("\n\n").append(buildModeConstraintSection(mode));
        }
        if (checklist != null && !checklist.isEmpty()) {
            sb.append("\n\n").append(buildChecklistProgressSection(checklist));
        }
        sb.append("\n\n").append(completionGateSection());
        return sb.toString();
    }

    // act 模式的分段 prompt 构建（缓存段 + 非缓存段）
    public PromptEnvelope buildActSystemPrompt(AgentContext context, List<Map<String, Object>> checklist,
            OutputStyle outputStyle) {
        return buildActSystemPrompt(context, checklist, outputStyle, null);
    }

    public PromptEnvelope buildActSystemPrompt(AgentContext context, List<Map<String, Object>> checklist,
            OutputStyle outputStyle, ActiveToolSet activeToolSet) {
        // Cached segments hold text that is identical on every call with the same context; the
        // tool list, memory and checklist change from call to call and go in uncached segments.
        SystemPromptBuilder builder = new SystemPromptBuilder();
        builder.addCached("role", roleAndWorkflowSection(), 0);
        builder.addUncached("activeTools", "可用工具:\n" + buildRuntimeToolListFromActiveToolSet(activeToolSet), 5);
        builder.addCached("rules", taskTypeRules() + buildParallelActionPromptBlock(), 20);
        builder.addCached("completion", buildCompletionRulesSection(), 30);
        builder.addCached("grounding", buildResultRowCompletenessBlock() + buildResultGroundingBlock(), 40);
        // The act envelope uses this block in place of the inline SQL knowledge, analysis and
        // generateChart text in getBaseSystemPrompt, so wording changed there does not reach
        // act-mode envelopes.
        builder.addCached("sqlHardConstraints", buildSqlHardConstraintsBlock(), 45);
        if (context != null && context.getTaskProfile() != null) {
            builder.addCached("profile", buildTaskProfileSummaryBlock(context.getTaskProfile()), 50);
        }
        if (context != null && context.getCompletionContract() != null) {
            builder.addCached("contract", buildCompletionContractSummaryBlock(context.getCompletionContract()), 60);
        }
        // The act envelope states its mode as a fixed line and does not call
        // buildModeConstraintSection.
        builder.addCached("mode", "当前模式: act", 70);
        if (shouldInjectAnalysisFramework(context)) {
            builder.addCached("reasoning", analyticalReasoningRules(), 75);
        }
        if (outputStyle != null && !outputStyle.isDefault()) {
            builder.addCached("style", outputStyle.getPromptSuffix(), 80);
        }
        builder.addCached("language", languageAndOutputSection(), 90);

        if (context != null) {
            String memoryContext = buildMemoryContextSection(context);
            // Memory is left out when the section is null or empty.
            if (memoryContext != null && !memoryContext.isEmpty()) {
                builder.addUncached("memory", memoryContext, 20);
            }
        }
        if (checklist != null && !checklist.isEmpty()) {
            builder.addUncached("checklist", buildChecklistProgressSection(checklist), 30);
        }
        return PromptEnvelope.fromBuilder(builder);
    }

    /**
     * The plan envelope carries no completion, grounding, SQL constraint or language segments, and
     * its mode constraint is uncached while role, tools and rules are cached.
     */
    public PromptEnvelope buildPlanSystemPrompt(AgentContext context, List<Map<String, Object>> checklist,
            OutputStyle outputStyle) {
        SystemPromptBuilder builder = new SystemPromptBuilder();
        builder.addCached("role", roleAndWorkflowSection(), 0);
        builder.addCached("tools", "可用工具:\n" + buildPlannableToolCatalog(), 10);
        builder.addCached("rules", taskTypeRules(), 20);
        builder.addUncached("mode", buildModeConstraintSection("plan"), 0);
        if (checklist != null && !checklist.isEmpty()) {
            builder.addUncached("checklist", buildChecklistProgressSection(checklist), 10);
        }
        // Style goes in uncached here but in cached in the act envelope.
        if (outputStyle != null && !outputStyle.isDefault()) {
            builder.addUncached("style", outputStyle.getPromptSuffix(), 20);
        }
        return PromptEnvelope.fromBuilder(builder);
    }

}
