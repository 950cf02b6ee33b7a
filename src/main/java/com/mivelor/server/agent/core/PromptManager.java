package com.mivelor.server.agent.core;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.prompts.PromptLocale;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.memory.MemoryManager;
import com.mivelor.server.agent.semantic.ColumnAliasResolver;
import com.mivelor.server.agent.semantic.TableCandidateScorer;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillParameter;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PromptManager {

    private static final Logger log = LoggerFactory.getLogger(PromptManager.class);

    private final SkillRegistry skillRegistry;
    private final MemoryManager memoryManager;
    private final LLMClient llmClient;
    private final ColumnAliasResolver columnAliasResolver;
    private final TableCandidateScorer tableCandidateScorer;

    /**
     * The LLM client is optional, so llmClient may be null when no such bean is present.
     */
    @Autowired
    public PromptManager(SkillRegistry skillRegistry, MemoryManager memoryManager,
            @Autowired(required = false) LLMClient llmClient,
            ColumnAliasResolver columnAliasResolver,
            TableCandidateScorer tableCandidateScorer) {
        this.skillRegistry = skillRegistry;
        this.memoryManager = memoryManager;
        this.llmClient = llmClient;
        this.columnAliasResolver = columnAliasResolver;
        this.tableCandidateScorer = tableCandidateScorer;
    }

    // 可选的高级配置（提供 prompt locale）
    private AgentAdvancedConfig advancedConfig;

    /**
     * Optional setter injection: when no AgentAdvancedConfig bean exists, the field stays null and
     * locale() returns EN.
     */
    @Autowired(required = false)
    public void setAdvancedConfig(AgentAdvancedConfig advancedConfig) {
        this.advancedConfig = advancedConfig;
    }

    /** 当前 prompt locale，未装配 advancedConfig 时降级 EN */
    private PromptLocale locale() {
        // Without an injected advancedConfig, prompts fall back to the English locale.
        return advancedConfig != null ? advancedConfig.getPromptLocale() : PromptLocale.EN;
    }

    /**
     * Convenience constructor for use outside Spring: it passes no LLM client and creates its own
     * resolver and scorer. advancedConfig stays null unless the setter is called, so the locale is
     * EN.
     */
    public PromptManager(SkillRegistry skillRegistry, MemoryManager memoryManager) {
        this(skillRegistry, memoryManager, null, new ColumnAliasResolver(), new TableCandidateScorer());
    }

    /**
     * 动态构建工具列表描述
     *
     * 所有阶段（clarify/plan/review/act）目前都只展示可写入计划的只读工具，
     * 每个工具附带其必填参数说明。
     *
     * @param mode 当前阶段模式（act/clarify/plan/review），为 null 时按 act 处理
     */
    private String buildToolListForPrompt(String mode) {
        Set<String> phaseTools;
        // Every mode, including null (treated as "act") and any unknown value, currently resolves
        // to the same PLANNABLE_TOOLS set, so the mode argument does not change the output.
        switch (mode != null ? mode : "act") {
            case "clarify":
            case "plan":
            case "review":
            default:
                // 各阶段均只展示只读工具
                phaseTools = PLANNABLE_TOOLS;
                break;
        }

        StringBuilder sb = new StringBuilder();
        // PLANNABLE_TOOLS is built with Set.of, whose iteration order is unspecified, so tool
        // order in the prompt can differ between JVM runs and should not be relied on.
        for (String skillName : phaseTools) {
            Skill skill = skillRegistry.getSkill(skillName);
            // Whitelisted names that are not registered are skipped silently, so the list only
            // ever shows registered skills.
            if (skill == null) continue;

            sb.append("- ").append(skill.getName()).append(": ").append(skill.getDescription());

            // 显示必填参数
            SkillParameter[] params = skill.getParameters();
            if (params != null && params.length > 0) {
                List<String> paramDescs = new ArrayList<>();
                for (SkillParameter param : params) {
                    // Only required parameters are listed, written as name(description); optional
                    // ones are left out of the prompt.
                    if (param.isRequired()) {
                        paramDescs.add(param.getName() + "(" + param.getDescription() + ")");
                    }
                }
                if (!paramDescs.isEmpty()) {
                    // When no parameter is required, or getParameters() is null or empty, the line
                    // ends right after the description.
                    sb.append("。必填参数: ").append(String.join(", ", paramDescs));
                }
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Describes exactly the tools callable this turn. When an active set is supplied, this list
     * replaces the plannable whitelist, and the model is told not to call anything unlisted.
     */
    private String buildRuntimeToolListFromActiveToolSet(ActiveToolSet activeToolSet) {
        // A null or empty active set falls back to the whitelist list, which has no header line
        // and no source/schemaLevel trailer.
        if (activeToolSet == null || activeToolSet.isEmpty()) {
            return buildToolListForPrompt("act");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("本轮真实可调用工具如下；未列出的工具不要调用：\n");

        for (String toolName : activeToolSet.toolNames()) {
            Skill skill = skillRegistry.getSkill(toolName);
            // Unlike the whitelist builders, an unknown name is still emitted (name only) with a
            // warning, so the model sees every tool in the active set even when no skill backs it.
            if (skill == null) {
                log.warn("[PromptManager] ActiveToolSet contains unknown tool: {}", toolName);
                sb.append("- ").append(toolName).append("\n");
                continue;
            }
            sb.append("- ").append(skill.getName()).append(": ").append(skill.getDescription());

            SkillParameter[] params = skill.getParameters();
            if (params != null && params.length > 0) {
                List<String> required = new ArrayList<>();
                for (SkillParameter param : params) {
                    if (param.isRequired()) {
                        // Required parameters appear by name only here, without descriptions,
                        // unlike the whitelist list.
                        required.add(param.getName());
                    }
                }
                if (!required.isEmpty()) {
                    sb.append("；必填参数: ").append(String.join(", ", required));
                }
            }
            sb.append("\n");
        }

        // The trailer exposes why this tool set was chosen and at which schema level; it is only
        // written for a non-empty active set.
        sb.append("工具集来源: ").append(activeToolSet.reason())
                .append("；schemaLevel=").append(activeToolSet.schemaLevel())
                .append("\n");
        return sb.toString();
    }

    /**
     * 获取可写入执行计划的只读工具目录（白名单 PLANNABLE_TOOLS 中已注册的工具）。
     */
    private String buildPlannableToolCatalog() {
        StringBuilder sb = new StringBuilder();
        sb.append("以下工具可写入执行计划步骤（plan step 的 tool 字段只能选这些）：\n");
        for (String name : PLANNABLE_TOOLS) {
            Skill skill = skillRegistry.getSkill(name);
            if (skill == null) continue;
            sb.append("- ").append(name).append(": ").append(skill.getDescription()).append("\n");
        }
        return sb.toString();
    }

    /** 可写入计划的只读工具白名单 */
    private static final Set<String> PLANNABLE_TOOLS = Set.of(
            "listTables", "getTableSchema", "getMultiTableSchema", "getTablePartitions",
            "getTableStatistics",
            "searchSqlKnowledge", "executeSqlSnippet", "executeQuery",
            "generateChart", "saveReport",
            "finish");

    /** 任务画像识别段（中文版）：主意图 + 交付物 + 优先级 + 完成规则 */
    private static final String TASK_TYPE_RULES_CN = "### 任务画像识别规则\n"
            + "执行前先识别主意图、交付物、完成策略和执行合同，不要让 legacy A/B/C 决定当前行为。\n\n"
            + "**主意图判断**：\n"
            + "- QUERY：查看/查询/显示/列出/获取/执行 SQL\n"
            + "- ANALYZE / DIAGNOSE / COMPARE / RECOMMEND：分析/总结/趋势/归因/异常/诊断/建议/比较/推荐/筛选/找出/扫描/穿透/评估/预警\n"
            + "- VISUALIZE：图表/柱状图/折线图/饼图/可视化\n"
            + "- QUALITY_ASSESS：质量/完整性/一致性/准确性/空值/异常值\n"
            + "- MINE：挖掘/模式/分群/异常组合/发现\n\n"
            + "**交付物判断**：\n"
            + "- 只需要结果时，优先交付 ANSWER / TABLE / SQL\n"
            + "- 只有用户明确要求正式报告或合同要求时，才交付 REPORT\n"
            + "- 用户要求可视化或 follow-up 画图时，交付 ANSWER + CHART，不要默认补 REPORT\n"
            + "- 当任务需要证据链、质量评分卡、异常列表、挖掘发现时，按合同补齐对应交付物\n\n"
            + "**优先级规则**：\n"
            + "- 如果同时存在“查询数据”和“分析/诊断/总结”诉求，优先按分析意图处理，但完成方式仍由合同决定\n"
            + "- follow-up chart 或基于已有结果画图时，优先复用历史结果，按 VISUALIZE + ANSWER + CHART 处理，不要默认补 REPORT\n\n"
            + "**完成规则**：\n"
            + "- finish 前必须确认所有合同要求的交付物已产出，所有 pending 步骤已完成或跳过\n"
            + "- 结论必须基于 observation 中的实际数据，不得编造未查询的数据\n"
            + "- 如果数据不足以给出结论，明确说明限制，不要凑答案\n\n"
            + "**兼容说明**：\n"
            + "- Legacy Type A/B/C 仅用于历史兼容与事件展示，不作为当前执行行为的主决策依据\n\n";

    /** 任务画像识别段（英文版）：主意图 + 交付物 + 优先级 + 完成规则 */
    private static final String TASK_TYPE_RULES_EN = "### Task Profile Recognition (任务画像识别规则)\n"
            + "Identify primary intent, deliverables, completion strategy, and execution contract before acting. "
            + "Do NOT let legacy Type A/B/C drive current behavior.\n\n"
            + "**Primary intent (Chinese keywords kept for direct user-intent matching):**\n"
            + "- QUERY: view / query / show / list / fetch / run SQL (查看/查询/显示/列出/获取/执行 SQL)\n"
            + "- ANALYZE / DIAGNOSE / COMPARE / RECOMMEND: analyze / summarize / trend / attribution / anomaly / diagnose / advise / compare / recommend / filter / find / scan / drill-down / assess / alert / mine / 识别 / 推荐 / 评估 / 诊断 / 预警 / 挖掘 / 筛选 / 比较 / 找出 / 扫描 / 穿透\n"
            + "- VISUALIZE: chart / bar / line / pie / dashboard (图表/柱状图/折线图/饼图/可视化)\n"
            + "- QUALITY_ASSESS: quality / completeness / consistency / accuracy / nulls / outliers (质量/完整性/一致性/准确性/空值/异常值)\n"
            + "- MINE: mining / pattern / clustering / anomaly combo / discovery (挖掘/模式/分群/异常组合/发现)\n\n"
            + "**Deliverables:**\n"
            + "- Result-only requests → ANSWER / TABLE / SQL\n"
            + "- REPORT only when user explicitly requests a formal report or the contract requires it\n"
            + "- For visualization or follow-up charts → ANSWER + CHART (do NOT auto-add REPORT)\n"
            + "- For evidence chains, quality scorecards, anomaly lists, mining findings → fulfill per contract\n\n"
            + "**Priority (优先级规则):**\n"
            + "- If \"query data\" and \"analyze/diagnose/summarize\" co-occur, 优先按分析意图处理; "
            + "completion still follows the contract\n"
            + "- For follow-up charts based on existing results, prefer reuse → VISUALIZE + ANSWER + CHART, do NOT auto-add REPORT\n\n"
            + "**Completion:**\n"
            + "- Before finish: confirm all contract deliverables are produced and every pending step is completed or skipped\n"
            + "- Conclusions MUST be grounded in observation data — never fabricate values that were not queried\n"
            + "- If data is insufficient to conclude, state the limitation explicitly — do not pad answers\n\n"
            + "**Compatibility note:**\n"
            + "- Legacy Type A/B/C is preserved for back-compat and event display only; "
            + "it is not the primary driver of current execution decisions.\n\n";

    /** 分析推理框架段（中文版）：假设驱动 4 阶段流程 */
    private static final String ANALYTICAL_REASONING_RULES_CN = "### 分析推理框架\n"
            + "对于分析/归因/异常/趋势/对比类任务，请遵循假设驱动的分析流程：\n\n"
            + "**阶段1 - 假设生成（在查询数据之前）**\n"
            + "- 基于用户目标和已知表结构，提出 2-5 个候选假设\n"
            + "- 每个假设必须包含：描述、预期证据、验证 SQL 思路\n"
            + "- 格式：在思考中用 [假设H1] [假设H2] 标签标注\n"
            + "- 示例：[假设H1] 收入下降的主因是移动端流量减少，预期证据：移动端收入环比下降>10%\n\n"
            + "**阶段2 - 证据收集**\n"
            + "- 每次 executeQuery 前，说明该查询验证哪个假设\n"
            + "- 查询结果返回后，判定对假设的支持或反驳\n"
            + "- 格式：[证据E1→H1] 支持/反驳：具体数据说明\n\n"
            + "**阶段3 - 综合推断**\n"
            + "- 所有证据收集完毕后，综合判断各假设的置信度\n"
            + "- 识别矛盾证据（同一指标在不同维度上方向不同）\n"
            + "- 标注未解释部分和低置信结论\n"
            + "- 格式：[结论C1] 置信度：高/中/低 | 支持证据：E1,E3 | 矛盾证据：E2\n\n"
            + "**阶段4 - 报告输出**\n"
            + "- saveReport 时的报告必须包含：假设列表、证据链、置信评估\n"
            + "- 低置信结论标注为「待进一步验证」\n"
            + "- 未验证的假设标注为「未验证」\n\n";

    /** 分析推理框架段（英文版）：假设驱动 4 阶段流程。结构化标签保留中文，下游 parser 依赖。 */
    private static final String ANALYTICAL_REASONING_RULES_EN = "### Hypothesis-Driven Reasoning Framework (分析推理框架)\n"
            + "For analysis / attribution / anomaly / trend / comparison tasks, "
            + "follow this hypothesis-driven flow (假设驱动).\n\n"
            + "IMPORTANT: The structural tags `[假设H1]`, `[假设H2]`, `[证据E1→H1]`, `[结论C1]` MUST be written "
            + "in their original Chinese form regardless of conversation language — downstream parsers depend on the exact tokens.\n\n"
            + "**Stage 1 — Hypothesis generation 假设生成 (before querying data)**\n"
            + "- Propose 2–5 candidate hypotheses grounded in the user goal and known schema\n"
            + "- Each hypothesis MUST include: description, expected evidence, verification SQL idea\n"
            + "- Format: tag thoughts with [假设H1] [假设H2]\n"
            + "- Example: [假设H1] Revenue drop is mainly driven by mobile traffic decline; "
            + "expected evidence: mobile revenue MoM drop >10%\n\n"
            + "**Stage 2 — Evidence collection 证据收集**\n"
            + "- Before each executeQuery, state which hypothesis it verifies\n"
            + "- After results return, judge whether the data supports or refutes the hypothesis\n"
            + "- Format: [证据E1→H1] supports/refutes: concrete numbers\n\n"
            + "**Stage 3 — Synthesis 综合推断**\n"
            + "- After all evidence is collected, assess confidence per hypothesis\n"
            + "- Flag contradicting evidence (same metric pointing different ways across dimensions)\n"
            + "- Mark unexplained portions and low-confidence conclusions\n"
            + "- Format: [结论C1] confidence: 高/中/低 | supporting evidence: E1,E3 | conflicting evidence: E2\n\n"
            + "**Stage 4 — Report output**\n"
            + "- saveReport content MUST include: hypothesis list, evidence chain, confidence assessment\n"
            + "- Low-confidence conclusions: mark as 「待进一步验证」\n"
            + "- Unverified hypotheses: mark as 「未验证」\n\n";

}
