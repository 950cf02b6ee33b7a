/*
 * Builds the system prompts and per-turn user prompts that steer an LLM-driven, ReAct-style data
 * analysis agent. Plain-string builders (getSystemPrompt, buildThoughtPrompt, getPlanSystemPrompt
 * and the plan and clarify helpers) join small section builders in a fixed order. The Envelope
 * builders put the same sections into a SystemPromptBuilder as cached segments (stable text) and
 * uncached segments (per-turn text). Most sections pick English or Chinese text from the optional
 * advanced config, and tool lists come from SkillRegistry lookups. Several builders also read,
 * write or remove keys in the shared AgentContext, so calling them has side effects on later
 * turns. It also sends semantic-layer enhancement prompts through the optional LLM client.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.profile.DataAccessMode;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.ReasoningDepth;
import com.mivelor.server.agent.core.profile.ReasoningExecutionMode;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowType;
import com.mivelor.server.agent.core.prompts.PromptLocale;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.memory.AgentMemorySnapshot;
import com.mivelor.server.agent.memory.MemoryManager;
import com.mivelor.server.agent.semantic.ColumnAliasResolver;
import com.mivelor.server.agent.semantic.TableCandidateScorer;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillParameter;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 提示词管理器
 *
 * <p>负责构造 LLM calls 所需的各阶段 system prompt，根据当前上下文拼装提示词文本。
 */
@Component
public class PromptManager {

    private static final Logger log = LoggerFactory.getLogger(PromptManager.class);

    /**
     * Looked up by tool name whenever a tool list or a contract's allowed-tool list is rendered;
     * names that resolve to no skill are skipped, listed bare, or filtered out, depending on the
     * caller.
     */
    private final SkillRegistry skillRegistry;
    /**
     * Used only when building the memory segment of the act envelope, to select and render
     * memories relevant to the current goal.
     */
    private final MemoryManager memoryManager;
    /**
     * May be null because injection is optional; both enhancement entry points check for null and
     * for isConfigured before any call.
     */
    private final LLMClient llmClient;
    /**
     * Turns the collected table-to-column map into a field-name hint inside the thought prompt;
     * the block is skipped when this is null.
     */
    private final ColumnAliasResolver columnAliasResolver;
    private final TableCandidateScorer tableCandidateScorer;

    /**
     * Spring constructor: the LLM client is marked not required, so the bean still starts without
     * one and only the enhancement calls are affected.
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
     * Optional setter injection; until it runs, or when no config bean exists, every
     * locale-dependent section falls back to English text.
     */
    @Autowired(required = false)
    public void setAdvancedConfig(AgentAdvancedConfig advancedConfig) {
        this.advancedConfig = advancedConfig;
    }

    /** 当前 prompt locale，未装配 advancedConfig 时降级 EN */
    private PromptLocale locale() {
        // Read on every call rather than cached, so each prompt reflects whatever config object is
        // current at that moment.
        return advancedConfig != null ? advancedConfig.getPromptLocale() : PromptLocale.EN;
    }

    /**
     * Manual constructor with no LLM client and freshly created resolver and scorer, so
     * generateEnhancement returns null and generateEnhancementOrThrow throws
     * IllegalStateException.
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
        // Holds the names to render; the switch below only assigns it.
        Set<String> phaseTools;
        // A null mode is treated as "act", and every case label falls through to default, so each
        // mode ends up with the same PLANNABLE_TOOLS list.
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
        // Set.of has no defined iteration order, so the order of lines in this list can differ
        // between JVM runs even for the same whitelist.
        for (String skillName : phaseTools) {
            Skill skill = skillRegistry.getSkill(skillName);
            // Whitelisted names with no registered skill are left out silently, so the rendered
            // list can be shorter than PLANNABLE_TOOLS.
            if (skill == null) continue;

            sb.append("- ").append(skill.getName()).append(": ").append(skill.getDescription());

            // 显示必填参数
            SkillParameter[] params = skill.getParameters();
            // Only required parameters are shown, as name(description); a skill with no required
            // parameters gets just its description line.
            if (params != null && params.length > 0) {
                List<String> paramDescs = new ArrayList<>();
                for (SkillParameter param : params) {
                    if (param.isRequired()) {
                        paramDescs.add(param.getName() + "(" + param.getDescription() + ")");
                    }
                }
                if (!paramDescs.isEmpty()) {
                    // Example: a skill with required params "table" and "limit" yields "- x:
                    // desc。必填参数: table(...), limit(...)".
                    sb.append("。必填参数: ").append(String.join(", ", paramDescs));
                }
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    private String buildRuntimeToolListFromActiveToolSet(ActiveToolSet activeToolSet) {
        // A null or empty active set falls back to the static whitelist, which lacks the "only
        // these tools" header and the source line added below.
        if (activeToolSet == null || activeToolSet.isEmpty()) {
            return buildToolListForPrompt("act");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("本轮真实可调用工具如下；未列出的工具不要调用：\n");

        // Order follows toolNames() of the active set, so the model sees tools in the order the
        // set produced them.
        for (String toolName : activeToolSet.toolNames()) {
            Skill skill = skillRegistry.getSkill(toolName);
            // An unknown name is still listed, without a description, so the model's view matches
            // the tools actually offered this turn; a warning goes to the log.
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
                        // Unlike the static list, this one shows only the names of required
                        // parameters and not their descriptions, which keeps the per-turn segment
                        // shorter.
                        required.add(param.getName());
                    }
                }
                if (!required.isEmpty()) {
                    sb.append("；必填参数: ").append(String.join(", ", required));
                }
            }
            sb.append("\n");
        }

        // Closes the list with the set's reason and schemaLevel so the model, and anyone reading
        // logs of the prompt, can see where the tool set came from.
        sb.append("工具集来源: ").append(activeToolSet.reason())
                .append("；schemaLevel=").append(activeToolSet.schemaLevel())
                .append("\n");
        return sb.toString();
    }

    /**
     * 获取可写入执行计划的只读工具目录（白名单 PLANNABLE_TOOLS 中已注册的工具）。
     */
    private String buildPlannableToolCatalog() {
        // Used for plan and clarify prompts: the header limits the plan step's tool field to these
        // names, and only registered whitelisted skills are listed.
        StringBuilder sb = new StringBuilder();
        sb.append("以下工具可写入执行计划步骤（plan step 的 tool 字段只能选这些）：\n");
        for (String name : PLANNABLE_TOOLS) {
            Skill skill = skillRegistry.getSkill(name);
            if (skill == null) continue;
            // Shows the registry description but no parameters; planning prompts name tools, and
            // argument details come later in act mode.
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

    /**
     * Returns the task-profile recognition rules for the current locale; the English text keeps
     * the Chinese keywords so intent matching against Chinese user input still lines up.
     */
    private String taskTypeRules() {
        return locale().isEnglish()
                ? "### Task Profile Recognition (任务画像识别规则)\n"
                        + "Identify primary intent, deliverables, completion strategy, and execution contract before acting. Do NOT let legacy Type A/B/C drive current behavior.\n\n"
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
                        + "- If \"query data\" and \"analyze/diagnose/summarize\" co-occur, 优先按分析意图处理; completion still follows the contract\n"
                        + "- For follow-up charts based on existing results, prefer reuse → VISUALIZE + ANSWER + CHART, do NOT auto-add REPORT\n\n"
                        + "**Completion:**\n"
                        + "- Before finish: confirm all contract deliverables are produced and every pending step is completed or skipped\n"
                        + "- Conclusions MUST be grounded in observation data — never fabricate values that were not queried\n"
                        + "- If data is insufficient to conclude, state the limitation explicitly — do not pad answers\n\n"
                        + "**Compatibility note:**\n"
                        + "- Legacy Type A/B/C is preserved for back-compat and event display only; it is not the primary driver of current execution decisions.\n\n"
                : "### 任务画像识别规则\n"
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
    }

    /**
     * Returns the hypothesis-driven reasoning rules; both variants keep the bracket tags such as
     * [假设H1] and [结论C1] in Chinese because the text tells the model that downstream parsers match
     * those exact tokens.
     */
    private String analyticalReasoningRules() {
        return locale().isEnglish()
                ? "### Hypothesis-Driven Reasoning Framework (分析推理框架)\n"
                        + "For analysis / attribution / anomaly / trend / comparison tasks, follow this hypothesis-driven flow (假设驱动).\n\n"
                        + "IMPORTANT: The structural tags `[假设H1]`, `[假设H2]`, `[证据E1→H1]`, `[结论C1]` MUST be written in their original Chinese form regardless of conversation language — downstream parsers depend on the exact tokens.\n\n"
                        + "**Stage 1 — Hypothesis generation 假设生成 (before querying data)**\n"
                        + "- Propose 2–5 candidate hypotheses grounded in the user goal and known schema\n"
                        + "- Each hypothesis MUST include: description, expected evidence, verification SQL idea\n"
                        + "- Format: tag thoughts with [假设H1] [假设H2]\n"
                        + "- Example: [假设H1] Revenue drop is mainly driven by mobile traffic decline; expected evidence: mobile revenue MoM drop >10%\n\n"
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
                        + "- Unverified hypotheses: mark as 「未验证」\n\n"
                : "### 分析推理框架\n"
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
    }

    /**
     * Role and ReAct loop text; the English variant also tells the model that stopping tool calls
     * with a plain-text conclusion is accepted as a finish.
     */
    private String roleAndWorkflowSection() {
        if (locale().isEnglish()) {
            return "# Role\n"
                    + "You are a MaxCompute (ODPS) data analysis assistant — 你是一个 MaxCompute 数据分析助手，使用 ReAct 模式工作.\n\n"
                    + "## Workflow (ReAct loop 工作流程)\n"
                    + "1. **Thought** — 思考当前状态和下一步行动\n"
                    + "2. **Action** — 选择并执行工具\n"
                    + "3. **Observation** — 观察执行结果\n"
                    + "4. **Reflection** — 反思进展，判断是否完成\n\n"
                    + "## First Principle (第一原则)\n"
                    + "Identify task profile + completion contract BEFORE choosing tools. 先理解任务画像和完成合同，再决定工具链和完成条件.\n"
                    + "Do NOT call finish prematurely. 不要在未完成任务目标时提前调用 finish.\n"
                    + "When all required deliverables are produced, you may EITHER call finish with a custom Markdown summary, OR simply state your conclusion in plain text and stop calling tools (the system will auto-finalize).";
        }
        // Chinese variant of the same role section, used whenever the locale is not English.
        return "# 角色\n"
                + "你是一个数据分析助手，使用 ReAct 模式工作。\n\n"
                + "## 工作流程\n"
                + "1. Thought: 思考当前状态和下一步行动\n"
                + "2. Action: 选择并执行工具\n"
                + "3. Observation: 观察执行结果\n"
                + "4. Reflection: 反思进展，判断是否完成\n\n"
                + "## 第一原则\n"
                + "先理解任务画像和完成合同，再决定工具链和完成条件。不要在未完成任务目标时提前调用 finish。\n"
                + "当所有交付物已产出时，你可以调用 finish 给出结构化总结，或直接以纯文本给出结论后停止调用工具（系统会自动收口）。";
    }

    /**
     * States the three conditions (checklist done or skipped, no pending plan steps, no pending
     * confirmations) that CompletionGuard checks before it accepts finish or a natural stop.
     */
    private String completionGateSection() {
        if (locale().isEnglish()) {
            return "### Completion Gate (完成条件)\n"
                    + "Both finish and NaturalStop are accepted ONLY when ALL of these hold:\n"
                    + "1. All Checklist items are done or skipped (所有 Checklist 项状态为 done 或 skipped)\n"
                    + "2. No pending plan steps (执行计划中无 pending 步骤)\n"
                    + "3. No pending confirmations (无待处理的确认项)\n"
                    + "Otherwise the action will be blocked by CompletionGuard. (否则 finish 会被 CompletionGuard 拒绝)\n";
        }
        return "### 完成条件\n"
                + "调用 finish 或 NaturalStop（直接停止调用工具）时必须同时满足：\n"
                + "1. 所有 Checklist 项状态为 done 或 skipped\n"
                + "2. 执行计划中无 pending 步骤\n"
                + "3. 无待处理的确认项\n"
                + "否则 finish 会被 CompletionGuard 拒绝。\n";
    }

    /**
     * Output-language and completion-method section, used only as the last cached segment of the
     * act envelope.
     */
    private String languageAndOutputSection() {
        if (locale().isEnglish()) {
            return "## Output & Completion (输出与完成)\n"
                    + "- Final answer language follows user input (默认中文)\n"
                    + "- Always reason and act in a structured manner\n"
                    + "- To complete: ensure all contract deliverables are produced, then either:\n"
                    + "  (a) state your conclusion in text and stop calling tools — system auto-finalizes (NaturalStop), OR\n"
                    + "  (b) call finish with a custom Markdown summary";
        }
        return "## 输出与完成\n"
                + "- 输出语言跟随用户输入语言\n"
                + "- 请始终以结构化的方式思考和行动\n"
                + "- 完成任务的两种方式：\n"
                + "  (a) 在文本回复中给出结论后停止调用工具（系统自动收口），或\n"
                + "  (b) 调用 finish 工具并提供自定义 Markdown 总结";
    }

    /**
     * Same text in both locales; it defines which tools may run in one turn, the cap of four
     * read-only DQL queries per turn, and that finish must never share a turn with other tools.
     */
    private String buildParallelActionPromptBlock() {
        return """
                ### Parallel Native Tool Calls (并行原生工具调用规则)
                When you need multiple independent pieces of information, emit multiple 原生工具调用 (native tool_calls) in a single response. 不要在正文中输出 tool/args JSON, parallelActions, or fenced JSON in the assistant message body.

                **Parallel-safe tools (read-only, no side effects):**
                - listProjects, listTables, getTableSchema, getMultiTableSchema
                - getTablePartitions, getTableStatistics, searchSqlKnowledge, generateSQL
                - **executeQuery / executeSqlSnippet IF AND ONLY IF the SQL is read-only DQL** (starts with SELECT / WITH / SHOW / DESC / EXPLAIN) AND the WHERE / JOIN / SELECT clauses do NOT reference results from a previous step in this turn.

                **Always serial (side effects or stateful):**
                - executeQuery / executeSqlSnippet that perform DML/DDL (INSERT/UPDATE/DELETE/DROP/CREATE/ALTER/TRUNCATE)
                - saveReport, generateChart, addPartition, finish

                **Constraints:**
                - Per-turn cap: at most **4** read-only DQL queries in parallel; metadata tools share the same parallel batch.
                - Two queries are independent ONLY if neither's WHERE/JOIN/SELECT depends on the other's output. If query B's filter or join key comes from query A's result, run them sequentially.
                - finish must NEVER be combined with other tools in the same turn.
                - When in doubt, prefer sequential — a wrong parallel decision costs more than a correct serial one.

                **Examples:**
                - ✅ Parallel: 3 getTableSchema calls for 3 unrelated tables.
                - ✅ Parallel: 2-4 SELECTs against different metric dimensions of the same fact table (e.g., top-N by storage, top-N by partition count, top-N by query frequency) — each is independent.
                - ❌ Serial: query A returns top user IDs; query B filters by those IDs — B depends on A.
                - ❌ Serial: SELECT followed by INSERT/saveReport — side-effect tools never parallel.

                """;
    }

    /**
     * Tells the model to list every row of a requested Top N instead of collapsing rows into
     * placeholders like "other X rows".
     */
    private String buildResultRowCompletenessBlock() {
        if (locale().isEnglish()) {
        return """
                ### Result Row Completeness (结果展示完整性)
                - When the user explicitly asks for "top N / first N / return N rows / top-K" (前 N 行 / TopN / 返回 N 条 / 返回前几名), the final answer table MUST list every row actually returned (cap = requested N or actual row count).
                - 不要把用户明确要求的结果行数压缩成 placeholders like "other X rows / other X items / ..." unless the user explicitly asks for a summary.

                """;
        }
        return """
                ### 结果展示完整性
                - 当用户明确要求“前 N 行 / TopN / 返回 N 条 / 返回前几名”时，最终回答中的表格必须完整列出实际返回的所有行（上限为请求的 N 或实际返回行数）
                - 不要把用户明确要求的结果行数压缩成“其他 X 行 / 其他 X 个媒体 / …”之类的省略写法，除非用户主动要求摘要

                """;
    }

    /**
     * Ties final-answer tables to executeQuery output row by row, and allows derived columns only
     * when they can be computed from raw values in the same row.
     */
    private String buildResultGroundingBlock() {
        if (locale().isEnglish()) {
        return """
                ### Result Table & Data Grounding (结果表格与数据锚定)
                - Detail tables in the final answer MUST come from executeQuery results — 逐行逐列复制维度和值; do NOT rewrite, fill in, substitute, or mix dimension values (media ID, date, name, etc.) from other queries.
                - 不要编造未在查询结果中出现的行、IDs, names, or metric values; do NOT stitch results from different queries into a single seemingly-complete-but-actually-distorted table.
                - Derived columns (e.g. CTR, ROI) are only allowed when the metric can be computed directly from raw values returned in the same row. 若未查询到可靠输入，宁可省略派生列，也不要猜测.
                - When a conclusion references a TopN/detail table, 排序字段、行顺序、行数和数值必须与支持该结论的查询结果保持一致.

                """;
        }
        return """
                ### 结果表格与数据锚定
                - 最终回答中的明细表必须以 executeQuery 返回结果为准，逐行逐列复制维度和值；媒体ID、日期、名称等维度值不得改写、补全、替换或混入其他查询的行
                - 不要编造未在查询结果中出现的行、ID、名称或指标值；不要把不同查询的结果拼成一张看似完整但实际失真的表
                - 只有当某个指标可以由同一行已返回的原始数值直接计算时，才允许增加派生列（如 CTR、ROI）；若未查询到可靠输入，宁可省略派生列，也不要猜测
                - 当结论引用 TopN/明细表时，排序字段、行顺序、行数和数值必须与支持该结论的查询结果保持一致

                """;
    }

    /**
     * SQL hard-constraint block added only to the act envelope: no Cartesian joins, aggregate
     * before TopN, no ORDER BY with LIMIT inside a CTE, and weighted ratios instead of AVG of
     * ratios.
     */
    private String buildSqlHardConstraintsBlock() {
        if (locale().isEnglish()) {
        return """
                ### 🚫 SQL Hard Constraints (violations are blocked — do not attempt)

                **1. CROSS JOIN / Cartesian product is FORBIDDEN**
                Not a suggestion — a hard ban. The following are 100% blocked:
                - ❌ `SELECT ... FROM t1 CROSS JOIN t2`
                - ❌ `SELECT ... FROM t1, t2 WHERE ...` (implicit Cartesian product)
                - ❌ `SELECT ... FROM t1 JOIN t2 ON 1=1`
                - ❌ Anything with `CROSS JOIN`, even with a `/*+mapjoin(...)*/` hint

                **Correct alternatives (pick one):**
                - ✅ **Scalar subquery** (recommended for adding a global baseline column):
                  ```sql
                  SELECT campaign_id, cost, ctr,
                    (SELECT AVG(ctr) FROM campaign_stats) AS baseline_ctr
                  FROM campaign_stats
                  ```
                - ✅ **Window function** (recommended for adding global totals/ratios on aggregates):
                  ```sql
                  SELECT campaign_id, cost, ctr,
                    SUM(cost) OVER() AS total_cost,
                    SUM(click_cnt) OVER() * 1.0 / SUM(impression_cnt) OVER() AS global_ctr
                  FROM campaign_agg
                  ```

                **2. TopN: aggregate first, then sort**
                - ❌ `SELECT ... FROM dws_campaign_detail ORDER BY cost DESC LIMIT 5` (ordering raw rows)
                - ✅ `SELECT campaign_id, SUM(cost) AS total_cost FROM dws_campaign_detail GROUP BY campaign_id ORDER BY total_cost DESC LIMIT 5` (aggregate first)

                **2.1 ORDER BY + LIMIT is forbidden inside a CTE / subquery (MaxCompute hard constraint)**
                - ❌ Wrong (ORDER BY + LIMIT inside a CTE will error):
                  ```sql
                  WITH top5 AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary
                    GROUP BY campaign_id
                    ORDER BY cost DESC LIMIT 5  -- ❌ rejected inside CTE
                  )
                  SELECT * FROM top5;
                  ```
                - ✅ Fix 1: use ROW_NUMBER() window function:
                  ```sql
                  WITH agg AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary GROUP BY campaign_id
                  ), ranked AS (
                    SELECT *, ROW_NUMBER() OVER (ORDER BY cost DESC) AS rn FROM agg
                  )
                  SELECT * FROM ranked WHERE rn <= 5;
                  ```
                - ✅ Fix 2: ORDER BY ... LIMIT in the outer query (CTE only aggregates, no sort/limit):
                  ```sql
                  WITH agg AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary GROUP BY campaign_id
                  )
                  SELECT * FROM agg ORDER BY cost DESC LIMIT 5;
                  ```

                **3. Ratio metrics: use weighted aggregation, NOT AVG**
                - ❌ `SELECT AVG(ctr) AS avg_ctr FROM ...` (arithmetic mean of per-row ratios — distorted)
                - ✅ `SELECT SUM(click_cnt)*1.0/SUM(impression_cnt) AS weighted_ctr FROM ...` (weighted average)

                """;
        }
        return """
                ### 🚫 SQL 硬性约束（违反必被拦截，请勿尝试）

                **1. 绝对禁止 CROSS JOIN / 笛卡尔积**
                这不是建议，是硬性禁止。以下写法 100% 被拦截：
                - ❌ `SELECT ... FROM t1 CROSS JOIN t2`
                - ❌ `SELECT ... FROM t1, t2 WHERE ...`（隐式笛卡尔积）
                - ❌ `SELECT ... FROM t1 JOIN t2 ON 1=1`
                - ❌ 任何带 `CROSS JOIN` 的写法，即使加了 `/*+mapjoin(...)*/` hint 也不行

                **正确写法（二选一）：**
                - ✅ **标量子查询**（推荐用于添加全局基线列）：
                  ```sql
                  SELECT campaign_id, cost, ctr,
                    (SELECT AVG(ctr) FROM campaign_stats) AS baseline_ctr
                  FROM campaign_stats
                  ```
                - ✅ **窗口函数**（推荐用于在聚合结果中添加全局总量/比率）：
                  ```sql
                  SELECT campaign_id, cost, ctr,
                    SUM(cost) OVER() AS total_cost,
                    SUM(click_cnt) OVER() * 1.0 / SUM(impression_cnt) OVER() AS global_ctr
                  FROM campaign_agg
                  ```

                **2. TopN 必须先聚合再排序**
                - ❌ `SELECT ... FROM dws_campaign_detail ORDER BY cost DESC LIMIT 5`（对明细行排序）
                - ✅ `SELECT campaign_id, SUM(cost) AS total_cost FROM dws_campaign_detail GROUP BY campaign_id ORDER BY total_cost DESC LIMIT 5`（先聚合）

                **2.1 CTE / 子查询内禁止同时使用 ORDER BY 和 LIMIT（MaxCompute 硬约束）**
                - ❌ 错误写法（CTE 内 ORDER BY + LIMIT 会报错）：
                  ```sql
                  WITH top5 AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary
                    GROUP BY campaign_id
                    ORDER BY cost DESC LIMIT 5  -- ❌ CTE 内 ORDER BY + LIMIT 被拒
                  )
                  SELECT * FROM top5;
                  ```
                - ✅ 正确写法一：用 ROW_NUMBER() 窗口函数：
                  ```sql
                  WITH agg AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary GROUP BY campaign_id
                  ), ranked AS (
                    SELECT *, ROW_NUMBER() OVER (ORDER BY cost DESC) AS rn FROM agg
                  )
                  SELECT * FROM ranked WHERE rn <= 5;
                  ```
                - ✅ 正确写法二：在外层主查询 ORDER BY ... LIMIT（CTE 内只聚合，不排序不截断）：
                  ```sql
                  WITH agg AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary GROUP BY campaign_id
                  )
                  SELECT * FROM agg ORDER BY cost DESC LIMIT 5;
                  ```

                **3. 比率指标用加权计算，不要用 AVG**
                - ❌ `SELECT AVG(ctr) AS avg_ctr FROM ...`（行的算术平均，失真）
                - ✅ `SELECT SUM(click_cnt)*1.0/SUM(impression_cnt) AS weighted_ctr FROM ...`（加权平均）

                """;
    }

    /**
     * With null mode and null context, the result includes both the SQL-knowledge and full
     * analysis strategy sections, since null is handled like act, and the reasoning framework,
     * since a null context counts as analytical.
     */
    public String getBaseSystemPrompt() {
        return getBaseSystemPrompt(null, null, OutputStyle.DEFAULT);
    }

    /**
     * Same as the four-argument form with the default output style and no active tool set.
     */
    public String getBaseSystemPrompt(String mode, AgentContext context) {
        return getBaseSystemPrompt(mode, context, OutputStyle.DEFAULT);
    }

    public String getBaseSystemPrompt(String mode, AgentContext context, OutputStyle outputStyle) {
        return getBaseSystemPrompt(mode, context, outputStyle, null);
    }

    /**
     * 生成基础系统提示词（按模式选择工具目录与策略段）
     */
    public String getBaseSystemPrompt(String mode, AgentContext context, OutputStyle outputStyle,
            ActiveToolSet activeToolSet) {
        // Sections are appended in a fixed order: role, tools, task rules, strategies, parallel
        // rules, reasoning framework, completion rules, chart spec, result rules, language, style
        // and closing line.
        StringBuilder sb = new StringBuilder();

        // === 角色与工作流（静态段） ===
        sb.append(roleAndWorkflowSection()).append("\n\n");

        // === 可用工具 ===
        sb.append("可用工具:\n");
        // Plan and clarify modes always get the plannable catalog and ignore any active tool set,
        // because their output is a plan rather than live tool calls.
        if ("plan".equals(mode) || "clarify".equals(mode)) {
            sb.append(buildPlannableToolCatalog()).append("\n");
        } else {
            // Both branches call the same builder; passing null there triggers the static
            // whitelist fallback.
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
            // The 0.5 score threshold and the rewriteMode rules are instructions to the model
            // about searchSqlKnowledge results, not checks done here.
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
            // The schema and partition tools are ordered because the isPartitioned flag from
            // getMultiTableSchema decides whether getTablePartitions is needed at all.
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
            // Spells out weighted formulas for each ratio; for example, CTR over rows with clicks
            // 10/100 and 90/100 is 100/200 = 0.5, while the average of per-row CTRs is
            // (0.1+0.9)/2, which also happens to be 0.5 here but diverges as soon as impressions
            // differ.
            sb.append("- ⚠️ 比率指标基线规则：CTR/CVR/CPC/ROI 等比率指标的全局基线必须用加权口径，不要用 AVG(ctr/avg(cvr)/avg(cpc)/avg(roi))；正确做法：SUM(click_cnt)/SUM(impression_cnt) 算 CTR，SUM(conversion_cnt)/SUM(click_cnt) 算 CVR，SUM(cost_amount)/SUM(click_cnt) 算 CPC，SUM(revenue_amount)/SUM(cost_amount) 算 ROI\n");
            sb.append("- ⚠️ 基线计算推荐用窗口函数：在聚合后的 CTE 中用 SUM() OVER() 算全局总量，再计算比率，避免 CROSS JOIN\n\n");
            // executeQuery accepts one statement per call, so multi-step scripts belong in the
            // final answer and not in args.sql.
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
            // Injected when the context has no profile or intent, or when the intent reports
            // itself as analytical.
            sb.append(analyticalReasoningRules());
        }

        // === SQL/分析/报告完成规则段 ===
        sb.append(buildCompletionRulesSection());
        // === generateChart 参数示例 ===
        sb.append("### generateChart 参数规范\n");
        // These lines fix the generateChart argument names; xAxis and yAxis must be columns
        // present in the previous result.
        sb.append("- 必须使用 camelCase: chartType, xAxis, yAxis, zAxis\n");
        sb.append("- yAxis 优先传数组，例如 [\"metric_a\", \"metric_b\"]\n");
        sb.append("- **xAxis 和 yAxis 是必填参数**，必须从上一步查询结果的列名中选择\n");
        sb.append("- 示例：如果查询结果有 'media_name' 和 'cost_amount' 列，则 `{\"chartType\":\"bar\",\"xAxis\":\"media_name\",\"yAxis\":\"cost_amount\"}`\n");
        sb.append("- 自定义数据通过 data 参数传入 JSON 数组，系统自动推断轴\n\n");
        // === 查询结果展示规则 ===
        sb.append(buildResultRowCompletenessBlock());

        // === 最终答案事实约束 ===
        sb.append(buildResultGroundingBlock());

        // Appended after the result blocks in every mode, independent of locale.
        sb.append("- 输出语言跟随用户输入语言\n\n");
        // 非默认输出风格追加风格说明
        if (outputStyle != null && !outputStyle.isDefault()) {
            sb.append(outputStyle.getPromptSuffix()).append("\n\n");
        }
        // The final line reminds the model that the legacy A/B/C labels are for compatibility only
        // and that finish must be called.
        sb.append("请始终以结构化的方式思考和行动。Legacy Type A/B/C 只作为兼容标签存在，完成任务时务必遵守合同并调用 finish 工具。");

        return sb.toString();
    }

    /**
     * 返回基础系统提示词
     */
    public String getSystemPrompt() {
        // Only the base prompt: no mode section, checklist or completion gate, unlike the
        // overloads below.
        return getBaseSystemPrompt();
    }

    /**
     * 基础提示词 + 模式约束 + 清单进度 + 完成门禁
     */
    public String getSystemPrompt(String mode, List<Map<String, Object>> checklist) {
        // Passes a null context, so the profile-aware builder is never used here and the tool list
        // comes from the static fallback.
        StringBuilder sb = new StringBuilder(getBaseSystemPrompt(mode, null));
        // A blank mode skips the mode section; an unrecognised mode yields an empty string, which
        // is still appended after the two newlines.
        if (mode != null && !mode.isBlank()) {
            sb.append("\n\n").append(buildModeConstraintSection(mode));
        }
        // The checklist section is added only for a non-empty list; items are read from each map's
        // status and title keys.
        if (checklist != null && !checklist.isEmpty()) {
            sb.append("\n\n").append(buildChecklistProgressSection(checklist));
        }
        // The completion gate is always appended last, so it follows any mode and checklist
        // sections.
        sb.append("\n\n").append(completionGateSection());
        return sb.toString();
    }

    /**
     * 带 context，使用默认 OutputStyle
     */
    public String getSystemPrompt(String mode, AgentContext context, List<Map<String, Object>> checklist) {
        // Uses the default output style and no active tool set.
        return getSystemPrompt(mode, context, checklist, OutputStyle.DEFAULT);
    }

    /**
     * 完整版本（带 OutputStyle）
     */
    public String getSystemPrompt(String mode, AgentContext context, List<Map<String, Object>> checklist,
            OutputStyle outputStyle) {
        // Adds a null active tool set, which leads to the static tool list in act mode.
        return getSystemPrompt(mode, context, checklist, outputStyle, null);
    }

    /**
     * 完整版本（带 OutputStyle + ActiveToolSet）
     */
    public String getSystemPrompt(String mode, AgentContext context, List<Map<String, Object>> checklist,
            OutputStyle outputStyle, ActiveToolSet activeToolSet) {
        // 如果有 TaskProfile，使用基于 Profile 的 prompt 构建
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        // When a profile exists, a different builder produces the whole prompt, including its own
        // completion-condition block, so the base prompt and completionGateSection are not used.
        if (profile != null) {
            return buildProfileAwarePrompt(profile, mode, context, checklist, outputStyle, activeToolSet);
        }
        // Without a profile, the base prompt receives the context and tool set so the reasoning
        // framework and runtime tool list can still be selected.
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
        // Delegates with a null tool set, so the active-tools segment falls back to the static
        // whitelist.
        return buildActSystemPrompt(context, checklist, outputStyle, null);
    }

    public PromptEnvelope buildActSystemPrompt(AgentContext context, List<Map<String, Object>> checklist,
            OutputStyle outputStyle, ActiveToolSet activeToolSet) {
        // Segments the act prompt: cached segments hold text that repeats across turns for the
        // same locale, profile, contract and style, while the tool list, memory and checklist,
        // which change per turn, are added uncached.
        SystemPromptBuilder builder = new SystemPromptBuilder();
        builder.addCached("role", roleAndWorkflowSection(), 0);
        // The tool list is uncached because the active set can change from one turn to the next.
        builder.addUncached("activeTools", "可用工具:\n" + buildRuntimeToolListFromActiveToolSet(activeToolSet), 5);
        // Task rules and parallel-call rules share one cached segment, so changing either text
        // changes that whole segment.
        builder.addCached("rules", taskTypeRules() + buildParallelActionPromptBlock(), 20);
        builder.addCached("completion", buildCompletionRulesSection(), 30);
        builder.addCached("grounding", buildResultRowCompletenessBlock() + buildResultGroundingBlock(), 40);
        builder.addCached("sqlHardConstraints", buildSqlHardConstraintsBlock(), 45);
        // The profile and contract segments appear only when the context carries them; missing
        // either simply drops that segment.
        if (context != null && context.getTaskProfile() != null) {
            builder.addCached("profile", buildTaskProfileSummaryBlock(context.getTaskProfile()), 50);
        }
        if (context != null && context.getCompletionContract() != null) {
            builder.addCached("contract", buildCompletionContractSummaryBlock(context.getCompletionContract()), 60);
        }
        // Hard-coded to act, since this envelope is only built for execution.
        builder.addCached("mode", "当前模式: act", 70);
        // Same check as the string builder: an absent profile or intent counts as analytical, so
        // the reasoning rules are included.
        if (shouldInjectAnalysisFramework(context)) {
            builder.addCached("reasoning", analyticalReasoningRules(), 75);
        }
        if (outputStyle != null && !outputStyle.isDefault()) {
            builder.addCached("style", outputStyle.getPromptSuffix(), 80);
        }
        // The output language and completion instructions close the cached part.
        builder.addCached("language", languageAndOutputSection(), 90);

        if (context != null) {
            // May call MemoryManager, and returns null when it finds no memories, selected domains
            // or analysed tables, in which case no memory segment is added.
            String memoryContext = buildMemoryContextSection(context);
            if (memoryContext != null && !memoryContext.isEmpty()) {
                builder.addUncached("memory", memoryContext, 20);
            }
        }
        // The checklist segment is uncached because item statuses change between turns.
        if (checklist != null && !checklist.isEmpty()) {
            builder.addUncached("checklist", buildChecklistProgressSection(checklist), 30);
        }
        return PromptEnvelope.fromBuilder(builder);
    }

    /**
     * The plan envelope leaves out SQL hard constraints, completion rules and grounding; the mode
     * section is uncached so the plan instructions sit with the per-turn data.
     */
    public PromptEnvelope buildPlanSystemPrompt(AgentContext context, List<Map<String, Object>> checklist,
            OutputStyle outputStyle) {
        SystemPromptBuilder builder = new SystemPromptBuilder();
        builder.addCached("role", roleAndWorkflowSection(), 0);
        builder.addCached("tools", "可用工具:\n" + buildPlannableToolCatalog(), 10);
        builder.addCached("rules", taskTypeRules(), 20);
        // Passes a literal "plan" mode, so the mode switch always matches a case here.
        builder.addUncached("mode", buildModeConstraintSection("plan"), 0);
        if (checklist != null && !checklist.isEmpty()) {
            builder.addUncached("checklist", buildChecklistProgressSection(checklist), 10);
        }
        if (outputStyle != null && !outputStyle.isDefault()) {
            builder.addUncached("style", outputStyle.getPromptSuffix(), 20);
        }
        return PromptEnvelope.fromBuilder(builder);
    }

    /**
     * Build a lightweight chat-mode system prompt.
     * Unlike ReAct mode, NO tools, intent prompts, deliverable prompts, or completion rules.
     * Just: role + output style (if not default).
     */
    public PromptEnvelope buildChatSystemPrompt(AgentContext context, OutputStyle outputStyle) {
        // The chat prompt carries no tools, profile or completion rules: one short cached role
        // plus an optional uncached style suffix.
        SystemPromptBuilder builder = new SystemPromptBuilder();
        builder.addCached("role",
                "你是一个数据分析助手。\n\n" +
                "写 SQL 前请先获取表结构，确保字段名和分区条件正确。"
                , 0);
        if (outputStyle != null && !outputStyle.isDefault()) {
            builder.addUncached("style", outputStyle.getPromptSuffix(), 0);
        }
        return PromptEnvelope.fromBuilder(builder);
    }

    /**
     * Completion rules by deliverable; the English variant still asks the model to write the
     * finish summary body in Chinese under fixed Chinese headings.
     */
    private String buildCompletionRulesSection() {
        if (locale().isEnglish()) {
            return """
                        ### Task Completion Rules (任务完成判断规则)
                        **Query result delivery 查询结果交付:** when ANSWER/TABLE/SQL is satisfied and 合同无额外要求时，调用 finish.
                        **Report delivery 报告交付:** 仅当合同要求 REPORT 时调用 saveReport, then finish. Reports MUST be structured Markdown containing analytical conclusions (with data evidence), insights, and recommendations.
                        **Chart delivery 图表交付:** 仅当合同要求 CHART 时调用 generateChart, and then finish.
                        **General:** 不重复执行已成功的操作; 每条结论必须绑定证据; when evidence is insufficient state the limitation explicitly; never deliver artifacts the contract explicitly forbids.

                        ### finish 工具使用规范 (finish tool usage spec)
                        summary 参数必须是结构化的 Markdown (write the body in Chinese):
                        ```markdown
                        ## 任务完成情况
                        Brief 1-2 sentence summary

                        ## 分析结论
                        Key findings (with data evidence)

                        ## 洞察与建议（可选）
                        2-3 actionable recommendations
                        ```
                        """;
        }
        return """
                    ### 任务完成判断规则
                    **查询结果交付：** 当 ANSWER/TABLE/SQL 已满足且合同无额外要求时，调用 finish
                    **报告交付：** 仅当合同要求 REPORT 时调用 saveReport，再 finish。报告要求：结构化 Markdown，包含分析结论（带数据证据）、洞察与建议
                    **图表交付：** 仅当合同要求 CHART 时调用 generateChart，成功后再 finish
                    **通用：** 不重复执行已成功的操作；每条结论必须绑定证据；证据不足时明确说明；禁止交付合同明确禁止的额外产物

                    ### finish 工具使用规范
                    summary 参数必须是结构化的 Markdown：
                    ```markdown
                    ## 任务完成情况
                    简要说明（1-2 句话）

                    ## 分析结论
                    关键发现（带数据证据）

                    ## 洞察与建议（可选）
                    2-3 条可操作建议
                    ```
                    """;
    }

    /**
     * Collects three optional parts: memories relevant to the goal, semantic domains chosen
     * earlier, and names of tables already analysed.
     */
    private String buildMemoryContextSection(AgentContext context) {
        if (context == null) return null;
        StringBuilder sb = new StringBuilder();
        // Inject relevant agent memories for the current goal
        if (context.getGoal() != null) {
            // Any failure from memory selection or rendering is logged at debug level and skipped,
            // so a memory problem never prevents the prompt from being built.
            try {
                // Passes null as the second argument; the selection rule for that argument is
                // defined inside MemoryManager.
                List<AgentMemorySnapshot> memories = memoryManager.selectRelevantAgentMemories(context.getGoal(), null);
                if (memories != null && !memories.isEmpty()) {
                    String memoryPrompt = memoryManager.buildMemoryPrompt(memories);
                    if (memoryPrompt != null && !memoryPrompt.isBlank()) {
                        sb.append(memoryPrompt);
                    }
                }
            } catch (Exception e) {
                log.debug("[PromptManager] Failed to inject agent memories: {}", e.getMessage());
            }
        }
        // Inject selected domains
        @SuppressWarnings("unchecked")
        List<String> selectedDomains = (List<String>) context.get("selectedDomains");
        // Reads the selectedDomains entry from the context's generic store; it is expected to be a
        // list of strings.
        if (selectedDomains != null && !selectedDomains.isEmpty()) {
            sb.append("已选语义域: ").append(String.join(", ", selectedDomains)).append("\n");
        }
        // Inject analyzed table names
        if (context.getTableContexts() != null && !context.getTableContexts().isEmpty()) {
            // Each table context map contributes its tableName value; entries without one are
            // dropped, and an all-null list adds nothing.
            List<String> tableNames = context.getTableContexts().stream()
                    .map(m -> (String) m.get("tableName"))
                    .filter(name -> name != null)
                    .collect(Collectors.toList());
            if (!tableNames.isEmpty()) {
                sb.append("已分析的表: ").append(String.join(", ", tableNames)).append("\n");
            }
        }
        // Returns null rather than an empty string so callers can skip the segment with a single
        // check.
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Build a ReAct-style system prompt that is TaskProfile-aware.
     * <p>
     * The prompt is built from two sources:
     * 1. The TaskProfile's recognized dimensions (intent, deliverables, reasoning depth)
     * 2. The operational mode (plan/execute/clarify) which controls what tools/actions are available
     */
    private String buildProfileAwarePrompt(TaskProfile profile, String mode,
                                           AgentContext context,
                                           List<Map<String, Object>> checklist) {
        return buildProfileAwarePrompt(profile, mode, context, checklist, OutputStyle.DEFAULT, null);
    }

    private String buildProfileAwarePrompt(TaskProfile profile, String mode,
                                           AgentContext context,
                                           List<Map<String, Object>> checklist,
                                           OutputStyle outputStyle) {
        return buildProfileAwarePrompt(profile, mode, context, checklist, outputStyle, null);
    }

    /**
     * Builds the whole prompt around the recognised profile: Chinese role and loop text, profile
     * and contract summaries, tools, intent and deliverable blocks, result rules, parallel rules,
     * reasoning guidance, mode, checklist, completion conditions and style.
     */
    private String buildProfileAwarePrompt(TaskProfile profile, String mode,
                                           AgentContext context,
                                           List<Map<String, Object>> checklist,
                                           OutputStyle outputStyle,
                                           com.mivelor.server.agent.core.tools.ActiveToolSet activeToolSet) {
        StringBuilder sb = new StringBuilder();

        // Role statement — consistent across all modes
        sb.append("你是一个数据分析助手，使用 ReAct 模式工作。\n\n");

        // ReAct workflow steps
        sb.append("你的工作流程:\n");
        sb.append("1. Thought: 思考当前状态和下一步行动\n");
        sb.append("2. Action: 选择并执行工具\n");
        sb.append("3. Observation: 观察执行结果\n");
        sb.append("4. Reflection: 反思进展，判断是否完成\n\n");

        // ── TaskProfile-aware sections ──

        // Task context summary — gives the LLM a compact profile of the request
        sb.append(buildTaskProfileSummaryBlock(profile));
        // Renders an empty string when the context or its contract is null, so this line adds
        // nothing in that case.
        sb.append(buildCompletionContractSummaryBlock(context != null ? context.getCompletionContract() : null));
        // Available tools — depend on the mode
        sb.append("可用工具:\n");
        // Tool selection matches the base builder: plan and clarify use the plannable catalog, and
        // any other mode uses the active set or the static fallback.
        if ("plan".equals(mode) || "clarify".equals(mode)) {
            // Plan and clarify modes get the plannable tool catalog
            sb.append(buildPlannableToolCatalog()).append("\n");
        } else if (activeToolSet != null) {
            sb.append(buildRuntimeToolListFromActiveToolSet(activeToolSet)).append("\n");
        } else {
            sb.append(buildRuntimeToolListFromActiveToolSet(null)).append("\n");
        }

        // Intent-specific instructions — the LLM should focus on the user's intent
        sb.append(buildIntentPromptBlock(profile.getPrimaryIntent()));

        // Deliverable-specific instructions — what the user expects as output
        sb.append(buildDeliverablePromptBlock(profile.getDeliverables()));
        // The result completeness and grounding blocks follow the deliverable block so they apply
        // to whatever output the deliverables ask for.
        sb.append(buildResultRowCompletenessBlock());
        sb.append(buildResultGroundingBlock());

        // Parallel action hint — encourages batching of independent calls
        sb.append(buildParallelActionPromptBlock());

        // Reasoning depth — tells the LLM how much analysis to perform
        // Read reasoningExecutionMode from profile attribute
        Object executionModeObj = profile.getAttribute("reasoningExecutionMode");
        // Starts at MINIMAL; the profile attribute can hold the mode as an enum or as its name,
        // for example "STRUCTURED", which selects the full reasoning rules.
        ReasoningExecutionMode executionMode = ReasoningExecutionMode.MINIMAL;
        if (executionModeObj instanceof String s && !s.isEmpty()) {
            try {
                // valueOf is case-sensitive, so "structured" throws; the catch logs a warning and
                // keeps MINIMAL.
                executionMode = ReasoningExecutionMode.valueOf(s);
            } catch (IllegalArgumentException e) {
                log.warn("[PromptManager] Invalid reasoningExecutionMode value: {}", s);
            }
        } else if (executionModeObj instanceof ReasoningExecutionMode execMode) {
            executionMode = execMode;
        }
        // A NONE depth skips reasoning guidance; a null depth still reaches
        // buildReasoningPromptBlock, which returns an empty string for null.
        if (profile.getReasoningDepth() != com.mivelor.server.agent.core.profile.ReasoningDepth.NONE) {
            sb.append(buildReasoningPromptBlock(profile.getReasoningDepth(), executionMode));
        }

        // Mode-specific constraints — plan/execute/clarify
        if (mode != null && !mode.isBlank()) {
            // The mode section comes after the reasoning block so mode restrictions are the last
            // instructions before progress and completion.
            sb.append("\n\n").append(buildModeConstraintSection(mode));
        }

        // Checklist progress — if available
        if (checklist != null && !checklist.isEmpty()) {
            // The checklist section counts done, completed and skipped items as finished.
            sb.append("\n\n").append(buildChecklistProgressSection(checklist));
        }

        // Completion conditions — when to finish
        sb.append("\n\n### 完成条件\n");
        // Lists either the contract's own finish preconditions or deliverable-based conditions,
        // followed by the three fixed gate conditions.
        sb.append(buildCompletionConditionBlock(profile, context));

        // Output language/style
        sb.append("\n\n- 输出语言跟随用户输入语言\n");
        // Style suffix only for a non-default style, as in the other builders.
        if (outputStyle != null && !outputStyle.isDefault()) {
            sb.append(outputStyle.getPromptSuffix()).append("\n");
        }
        sb.append("请始终以结构化的方式思考和行动。完成任务时务必调用 finish 工具。");

        return sb.toString();
    }

    /**
     * Build a compact task profile summary for the system prompt.
     * Tells the LLM what kind of task it's working on.
     */
    private String buildTaskProfileSummaryBlock(TaskProfile profile) {
        // Compact profile summary: intent, deliverables, reasoning depth and evidence level, each
        // printed only when present and meaningful.
        StringBuilder sb = new StringBuilder();
        sb.append("### 任务画像\n");
        // Intent
        if (profile.getPrimaryIntent() != null) {
            // describeIntent switches over every enum value, so it is only called after the null
            // check above.
            sb.append("- 主要意图: ").append(describeIntent(profile.getPrimaryIntent())).append("\n");
        }
        // Deliverables
        java.util.Set<com.mivelor.server.agent.core.profile.DeliverableType> deliverables = profile.getDeliverables();
        // Deliverables are joined with " + " in the set's iteration order, for example "正式报告 + 图表"
        // for REPORT and CHART.
        if (deliverables != null && !deliverables.isEmpty()) {
            sb.append("- 需要交付: ");
            List<String> deliverableDescs = new ArrayList<>();
            for (com.mivelor.server.agent.core.profile.DeliverableType type : deliverables) {
                deliverableDescs.add(describeDeliverable(type));
            }
            sb.append(String.join(" + ", deliverableDescs)).append("\n");
        }
        // Reasoning depth
        if (profile.getReasoningDepth() != null
                && profile.getReasoningDepth() != com.mivelor.server.agent.core.profile.ReasoningDepth.NONE) {
            // NONE is left out because "no reasoning needed" adds nothing useful for the model.
            sb.append("- 分析深度: ").append(describeReasoningDepth(profile.getReasoningDepth())).append("\n");
        }
        // Evidence requirement
        if (profile.getEvidenceRequirement() != null && profile.getEvidenceRequirement().requiresEvidence()) {
            // The evidence line appears only when requiresEvidence() is true, and prints the enum
            // name.
            sb.append("- 证据要求: ").append(profile.getEvidenceRequirement().name()).append("\n");
        }
        sb.append("\n");
        sb.append("第一原则：根据任务画像完成所有交付要求，不要在未完成任务目标时提前调用 finish。\n\n");
        return sb.toString();
    }

    /**
     * Renders the completion contract; a null contract yields an empty string so callers can
     * append it unconditionally.
     */
    private String buildCompletionContractSummaryBlock(CompletionContract contract) {
        if (contract == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("### 执行合同\n");
        if (contract.getRequiredDeliverables() != null && !contract.getRequiredDeliverables().isEmpty()) {
            // Enum lists are printed through List.toString, for example "[REPORT, CHART]".
            sb.append("- 必须交付: ").append(contract.getRequiredDeliverables().stream().map(Enum::name).toList()).append("\n");
        }
        if (contract.getForbiddenDeliverables() != null && !contract.getForbiddenDeliverables().isEmpty()) {
            sb.append("- 禁止额外交付: ").append(contract.getForbiddenDeliverables().stream().map(Enum::name).toList()).append("\n");
        }
        if (contract.getOptionalDeliverables() != null && !contract.getOptionalDeliverables().isEmpty()) {
            sb.append("- 可选交付: ").append(contract.getOptionalDeliverables().stream().map(Enum::name).toList()).append("\n");
        }
        if (contract.getRequiredEvidence() != null && contract.getRequiredEvidence().requiresEvidence()) {
            sb.append("- 证据门槛: ").append(contract.getRequiredEvidence().name()).append("\n");
        }
        // Allowed tools are filtered to finish plus names with a registered skill, so the model is
        // never shown a tool it cannot call; if nothing is left, the line is omitted.
        if (contract.getAllowedTools() != null && !contract.getAllowedTools().isEmpty()) {
            List<String> visibleTools = contract.getAllowedTools().stream()
                    .filter(tool -> "finish".equals(tool) || skillRegistry.getSkill(tool) != null)
                    .toList();
            if (!visibleTools.isEmpty()) {
                sb.append("- 允许工具: ").append(visibleTools).append("\n");
            }
        }
        if (contract.getFinishPreconditions() != null && !contract.getFinishPreconditions().isEmpty()) {
            // Preconditions and stop conditions are printed with their collection's toString, so
            // their element text reaches the model as-is.
            sb.append("- finish 前置条件: ").append(contract.getFinishPreconditions()).append("\n");
        }
        if (contract.getStopConditions() != null && !contract.getStopConditions().isEmpty()) {
            sb.append("- 停止条件: ").append(contract.getStopConditions()).append("\n");
        }
        // Always printed, as 是 or 否, so the model knows whether a partial result may be delivered.
        sb.append("- 允许部分完成: ").append(contract.isAllowPartialCompletion() ? "是" : "否").append("\n");
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Build intent-specific prompt instructions based on the recognized PrimaryIntent.
     * Provides focused guidance on what the user wants.
     */
    private String buildIntentPromptBlock(com.mivelor.server.agent.core.profile.PrimaryIntent intent) {
        // Null yields an empty string; intents without a case, such as EXPLAIN and MODIFY, hit
        // default and also add nothing.
        if (intent == null) return "";
        return switch (intent) {
            case QUERY -> """
                    ### 意图：查询数据
                    用户想要查看数据。请：
                    1. 获取必要的表结构
                    2. 执行查询
                    3. 返回结果后调用 finish
                    """;
            case ANALYZE -> """
                    ### 意图：分析数据
                    用户需要深入分析数据并得出结论。请：
                    1. 提出分析假设
                    2. 收集证据验证假设
                    3. 形成结构化结论
                    4. 根据合同补齐证据/报告/图表要求
                    """;
            case QUALITY_ASSESS -> """
                    ### 意图：数据质量评估
                    用户需要评估数据完整性、一致性或异常情况。请：
                    1. 明确质量维度
                    2. 对每个维度给出检查结果
                    3. 形成评分卡或问题项结论
                    """;
            case DIAGNOSE -> """
                    ### 意图：诊断问题
                    用户需要找出问题的根因。请：
                    1. 提出候选原因假设
                    2. 逐个验证假设
                    3. 锁定根因并给出建议
                    4. 归纳异常与证据，按合同决定是否保存报告
                    """;
            case RECOMMEND -> """
                    ### 意图：给出建议
                    用户需要基于数据的行动建议。请：
                    1. 分析现状
                    2. 识别问题和机会
                    3. 提出可操作建议
                    4. 按合同要求组织输出
                    """;
            case MINE -> """
                    ### 意图：数据挖掘
                    用户希望发现模式、分群或异常组合。请：
                    1. 明确挖掘目标
                    2. 形成发现结果集
                    3. 给出每条发现的支持证据或统计依据
                    """;
            case VISUALIZE -> """
                    ### 意图：生成可视化
                    用户需要图表展示数据。请：
                    1. 获取必要数据
                    2. 选择合适的图表类型
                    3. 调用 generateChart 生成图表
                    """;
            case COMPARE -> """
                    ### 意图：对比分析
                    用户需要对比不同维度的数据。请：
                    1. 确定对比维度
                    2. 获取各维度数据
                    3. 形成对比结论
                    4. 如需报告，调用 saveReport
                    """;
            default -> "";
        };
    }

    /**
     * Only REPORT, CHART, SQL, EVIDENCE_SET, QUALITY_SCORECARD, ANOMALY_LIST and MINING_FINDINGS
     * produce lines; a set with only ANSWER or TABLE still gets the header and the closing finish
     * reminder.
     */
    private String buildDeliverablePromptBlock(Set<DeliverableType> deliverables) {
        if (deliverables == null || deliverables.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("### 交付要求\n");
        if (deliverables.contains(DeliverableType.REPORT)) {
            sb.append("- **必须调用 saveReport 保存正式报告**\n");
            sb.append("  报告需包含：分析结论（带数据证据）、洞察与建议\n");
            // Tells the model to tag report conclusions with [结论C1], the same token the reasoning
            // rules use.
            sb.append("  使用 [结论C1] 标签标注主要结论\n");
        }
        if (deliverables.contains(DeliverableType.CHART)) {
            sb.append("- **必须调用 generateChart 生成图表**\n");
            sb.append("  选择合适的图表类型展示关键数据\n");
        }
        if (deliverables.contains(DeliverableType.SQL)) {
            sb.append("- **需要输出可执行的 SQL 语句**\n");
        }
        if (deliverables.contains(DeliverableType.EVIDENCE_SET)) {
            sb.append("- **需要形成证据集**，每个核心结论至少有一条可验证证据支撑\n");
        }
        if (deliverables.contains(DeliverableType.QUALITY_SCORECARD)) {
            sb.append("- **需要形成质量评分卡**，至少覆盖关键质量维度和问题项\n");
        }
        if (deliverables.contains(DeliverableType.ANOMALY_LIST)) {
            sb.append("- **需要形成异常列表**，列出异常点及可能原因\n");
        }
        if (deliverables.contains(DeliverableType.MINING_FINDINGS)) {
            sb.append("- **需要形成挖掘发现**，每条发现都要有统计依据\n");
        }
        sb.append("\n**重要**: 只有完成所有交付要求后才能调用 finish。\n");
        return sb.toString();
    }

    /**
     * Both callers pass a non-null mode that defaults to MINIMAL; the switch expression covers all
     * three enum values, so no default branch is needed.
     */
    private String buildReasoningPromptBlock(ReasoningDepth depth, ReasoningExecutionMode executionMode) {
        if (depth == null || depth == ReasoningDepth.NONE) return "";
        return switch (executionMode) {
                case MINIMAL -> buildMinimalReasoningPrompt(depth);
                case STRUCTURED -> buildStructuredReasoningPrompt(depth);
                case NATIVE_ASSISTED -> buildNativeAssistedReasoningPrompt(depth);
                };
    }

    /**
     * Short generic guidance asking for accurate data and sound conclusions.
     */
    private String buildMinimalReasoningPrompt(ReasoningDepth depth) {
        return "\n### 分析指导\n请根据任务需求进行分析和回答，注意数据的准确性和结论的合理性。\n";
    }

    /**
     * Reuses the full locale-aware hypothesis framework, so the STRUCTURED mode emits the
     * parser-facing tags.
     */
    private String buildStructuredReasoningPrompt(ReasoningDepth depth) {
        return analyticalReasoningRules();
    }

    /**
     * Open-ended guidance that leaves the analysis angle to the model.
     */
    private String buildNativeAssistedReasoningPrompt(ReasoningDepth depth) {
        return "\n### 分析指导\n请深入分析此问题，运用你的推理能力得出结论。可以自由探索不同的分析角度。\n";
    }

    /**
     * Builds the numbered finish conditions for the profile-aware prompt, followed by the three
     * gate conditions that CompletionGuard enforces.
     */
    private String buildCompletionConditionBlock(TaskProfile profile, AgentContext context) {
        StringBuilder sb = new StringBuilder();
        sb.append("只有满足以下所有条件时才能调用 finish：\n");

        CompletionContract contract = (context != null) ? context.getCompletionContract() : null;
        boolean hasCustomFinishCondition = contract != null
                && contract.getFinishPreconditions() != null
                && !contract.getFinishPreconditions().isEmpty();
        // Contract preconditions, when present, replace the deliverable-derived items entirely.
        if (hasCustomFinishCondition) {
            int idx = 1;
            // Numbering starts at 1 in list order; for example ["已保存报告", "已生成图表"] becomes "1.
            // 已保存报告" and "2. 已生成图表".
            for (String precondition : contract.getFinishPreconditions()) {
                sb.append(idx++).append(". ").append(precondition).append("\n");
            }
        } else {
            Set<DeliverableType> deliverables = profile.getDeliverables();
            if (deliverables != null) {
                if (deliverables.contains(DeliverableType.REPORT)) {
                    sb.append("1. 已调用 saveReport 保存报告\n");
                }
                if (deliverables.contains(DeliverableType.CHART)) {
                    sb.append("2. 已调用 generateChart 生成图表\n");
                }
            }
        }

        sb.append("- 所有 Checklist 项状态为 done 或 skipped\n");
        sb.append("- 执行计划中无 pending 步骤\n");
        sb.append("- 无待处理的确认项\n");
        sb.append("否则 finish 会被 CompletionGuard 拒绝。\n");
        return sb.toString();
    }

    /**
     * Produces item 1 of a recovery requirement list; the caller appends items 2 and onward, so
     * the text must start with "1.".
     */
    private String buildRecoveryToolInstruction(String targetTool) {
        if (targetTool == null || targetTool.isBlank()) {
            return "1. 必须直接调用对应的工具执行此步骤\n";
        }
        return switch (targetTool) {
            case "generateChart" -> "1. 必须直接调用 generateChart 工具生成图表\n";
            case "saveReport" -> "1. 必须直接调用 saveReport 工具生成报告\n";
            case "executeQuery" -> "1. 必须直接调用 executeQuery 工具执行此步骤中的 SQL 查询\n";
            case "executeSqlSnippet" -> "1. 必须直接调用 executeSqlSnippet 工具执行 SQL 片段\n";
            case "generateSQL" -> "1. 必须直接调用 generateSQL 工具生成 SQL\n";
            // Both schema tools share one sentence with the actual tool name inserted.
            case "getTableSchema", "getMultiTableSchema" -> "1. 必须直接调用 " + targetTool + " 获取表结构\n";
            default -> "1. 必须直接调用 " + targetTool + " 工具执行此步骤\n";
        };
    }

    /**
     * Covers every PrimaryIntent constant; callers check for null before calling.
     */
    private String describeIntent(PrimaryIntent intent) {
        return switch (intent) {
            case QUERY -> "查看数据";
            case ANALYZE -> "分析数据";
            case QUALITY_ASSESS -> "数据质量评估";
            case DIAGNOSE -> "诊断问题";
            case RECOMMEND -> "给出建议";
            case MINE -> "数据挖掘";
            case VISUALIZE -> "生成图表";
            case COMPARE -> "对比分析";
            case EXPLAIN -> "解释结果";
            case MODIFY -> "修改数据";
            };
    }

    /**
     * Covers every DeliverableType constant; used for the human-readable deliverable list in the
     * profile summary.
     */
    private String describeDeliverable(DeliverableType type) {
        return switch (type) {
            case ANSWER -> "口头回答";
            case EVIDENCE_SET -> "证据集";
            case REPORT -> "正式报告";
            case CHART -> "图表";
            case QUALITY_SCORECARD -> "质量评分卡";
            case ANOMALY_LIST -> "异常列表";
            case MINING_FINDINGS -> "挖掘发现";
            case SQL -> "SQL语句";
            case TABLE -> "数据表";
            case CHECKLIST -> "检查清单";
            case PATCH -> "数据补丁";
            };
    }

    /**
     * Covers every ReasoningDepth constant; the summary block never passes NONE.
     */
    private String describeReasoningDepth(ReasoningDepth depth) {
        return switch (depth) {
            case NONE -> "无需推理";
            case LIGHT -> "轻度分析";
            case MEDIUM -> "中度分析";
            case DEEP -> "深度推理（假设驱动）";
            };
    }

    /**
     * Callers pass only a non-null mode; an unknown mode yields an empty string, which adds just
     * blank lines where it is appended.
     */
    private String buildModeConstraintSection(String mode) {
        return switch (mode) {
            case "clarify" ->
                "## 当前模式: clarify（需求澄清）\n" +
                "你当前处于「需求澄清」模式。在此模式下：\n" +
                "- 可以: 查看表结构、搜索知识库、分析需求、向用户提问\n" +
                "- 禁止: 执行 SQL 查询、保存报告、生成图表、修改分区\n" +
                "- 请分析用户需求是否清晰，如有不明确之处请提出澄清问题。";
            case "plan" ->
                "## 当前模式: plan（规划）\n" +
                "你当前处于「规划」模式。在此模式下：\n" +
                "- 可以: 查看表结构、搜索知识库、分析需求\n" +
                "- 禁止: 执行 SQL 查询、保存报告、生成图表、修改分区\n" +
                "- 请生成执行计划供用户审批，审批后进入执行模式。";
            case "act" ->
                "## 当前模式: act（执行）\n" +
                "你当前处于「执行」模式。所有工具均可使用。\n" +
                "- 请按照已批准的执行计划逐步执行。\n" +
                "- 完成所有步骤后调用 finish。";
            case "review" ->
                "## 当前模式: review（审查）\n" +
                "你当前处于「审查」模式。在此模式下：\n" +
                "- 可以: 查看结果、搜索知识库、汇总分析\n" +
                "- 禁止: 执行新的 SQL 查询、保存报告、生成图表\n" +
                "- 请汇总执行结果，生成验收摘要。";
            default -> "";
        };
    }

    /**
     * Builds a progress header plus Markdown checkboxes; a missing status counts as pending and a
     * missing title shows as 未知项.
     */
    private String buildChecklistProgressSection(List<Map<String, Object>> checklist) {
        int total = checklist.size();
        int done = 0;
        StringBuilder items = new StringBuilder();
        for (Map<String, Object> item : checklist) {
            String status = item.get("status") != null ? String.valueOf(item.get("status")) : "pending";
            String title = item.get("title") != null ? String.valueOf(item.get("title")) : "未知项";
            // done, completed and skipped all count as finished, for example a checklist of done,
            // pending and skipped gives 2/3.
            boolean isDone = "done".equals(status) || "completed".equals(status) || "skipped".equals(status);
            if (isDone) done++;
            items.append(isDone ? "- [x] " : "- [ ] ").append(title).append("\n");
        }
        // Integer division rounds down, so 2 of 3 shows 66%; an empty list gives 0% instead of
        // dividing by zero.
        int pct = total > 0 ? (done * 100 / total) : 0;
        return "## 任务进度: " + done + "/" + total + " (" + pct + "%)\n" + items;
    }

    public String buildThoughtPrompt(String goal, AgentContext context,
                                   java.util.List<ReActResult.ReActStep> steps) {
        // Overload with no compressed history summary.
        return buildThoughtPrompt(goal, context, steps, null);
    }

    /**
     * 构建思考提示词
     *
     * @param goal              用户目标
     * @param context           Agent上下文（包含之前对话的上下文信息）
     * @param steps             当前已执行的步骤（可能是压缩后的最近步骤）
     * @param compressedSummary 压缩的历史摘要（可选）
     */
    public String buildThoughtPrompt(String goal, AgentContext context, List<ReActResult.ReActStep> steps, String compressedSummary) {
        // Builds the per-turn user message in a fixed order: prior results and hints, context
        // summary, step history, failure and schema help, plan or decision guide, urgent
        // instructions, recovery, template and reasoning guidance, closing instructions. The
        // context must be non-null.
        StringBuilder sb = new StringBuilder();

        sb.append("当前目标: ").append(goal).append("\n\n");

        // ★ 0. 优先注入上轮分析结论，作为本轮推理的起点
        String previousAnalysis = (String) context.get("previousAnalysis");
        // A blank previous analysis is ignored so no empty section header appears.
        if (previousAnalysis != null && !previousAnalysis.isBlank()) {
            sb.append("## 上轮分析结论（供本轮参考）\n\n");
            sb.append(previousAnalysis).append("\n\n");
        }

        // ★ 前序任务查询结果复用
        Object prevQueryResults = context.get("previousQueryResults");
        // Results from an earlier task are offered for reuse so follow-up charts can be drawn
        // without running the queries again.
        if (prevQueryResults instanceof List<?> queryResults && !queryResults.isEmpty()) {
            sb.append("## 已有查询结果（可直接复用，无需重新查询）\n\n");
            sb.append("以下数据已在上轮任务中查询，可直接用于 generateChart 等工具：\n\n");

            int resultIndex = 1;
            for (Object resultObj : queryResults) {
                // Each element is cast to a map, so the previousQueryResults list must contain
                // only maps.
                Map<String, Object> qr = (Map<String, Object>) resultObj;
                String sql = qr.get("sql") != null ? String.valueOf(qr.get("sql")) : "未知SQL";
                Object rowCount = qr.get("rowCount");
                Object columns = qr.get("columns");
                Object rows = qr.get("rows");

                sb.append("### 查询结果 ").append(resultIndex).append("\n");
                // SQL longer than 100 characters is cut to 100 plus "...", which keeps long
                // queries from crowding the prompt.
                sb.append("- SQL: ").append(sql.length() > 100 ? sql.substring(0, 100) + "..." : sql).append("\n");
                sb.append("- 行数: ").append(rowCount != null ? rowCount : "未知").append("\n");

                // 列信息
                if (columns instanceof List) {
                    // Column entries may be plain strings, maps carrying a name, or other objects
                    // converted with String.valueOf; null entries and maps without a name are
                    // skipped.
                    List<?> colList = (List<?>) columns;
                    List<String> colNames = new ArrayList<>();
                    for (Object col : colList) {
                        if (col instanceof String) {
                            colNames.add((String) col);
                        } else if (col instanceof Map) {
                            Object name = ((Map<?, ?>) col).get("name");
                            if (name != null) colNames.add(String.valueOf(name));
                        } else if (col != null) {
                            colNames.add(String.valueOf(col));
                        }
                    }
                    if (!colNames.isEmpty()) {
                        sb.append("- 列: ").append(String.join(", ", colNames)).append("\n");
                    }
                }

                // 数据示例（前15行）
                if (rows instanceof List && !((List<?>) rows).isEmpty()) {
                    List<?> rowList = (List<?>) rows;
                    // At most 15 rows are printed, each through its own toString; a 40-row result
                    // shows rows 1 to 15 and says 前15行.
                    int sampleCount = Math.min(15, rowList.size());
                    sb.append("- 数据示例（前").append(sampleCount).append("行）:\n");
                    for (int i = 0; i < sampleCount; i++) {
                        sb.append("  ").append(rowList.get(i)).append("\n");
                    }
                }

                sb.append("\n");
                resultIndex++;
            }

            // Points the model at generateChart's data argument so the reused rows go straight
            // into the chart.
            sb.append("**重要提示**: 如果用户的新需求（如生成图表）可以使用上述已有数据，");
            sb.append("请直接使用 generateChart 工具的 data 参数传入数据，无需重新 executeQuery。\n\n");
        }

        // 无 TaskProfile 时注入完成合同摘要
        TaskProfile taskProfile = context.getTaskProfile();
        // The contract summary is added here only when there is no profile, because the
        // profile-aware system prompt already includes the same contract block.
        if (taskProfile == null) {
            CompletionContract contract = context.getCompletionContract();
            if (contract != null) {
                sb.append(buildCompletionContractSummaryBlock(contract));
            }
        }

        // 兼容 legacy type 字段摘要
        String confirmedType = (String) context.get("confirmedTaskType");
        // The legacy type is shown as a label only, with text saying it does not decide behaviour.
        if (confirmedType != null) {
            sb.append("## 兼容标签\n\n");
            sb.append("- Legacy Type ").append(confirmedType).append("（仅供历史兼容，不决定当前执行行为）\n\n");
        }

        // ★ 低进展熔断提示
        String stagnationHint = context.get("stagnationHint") instanceof String
                ? String.valueOf(context.get("stagnationHint")) : null;
        // The hint is used only when the context stores a String; any other type is ignored.
        if (stagnationHint != null && !stagnationHint.isBlank()) {
            sb.append("## 停滞提示\n\n");
            sb.append(stagnationHint).append("\n\n");
        }

        // L0-L3 上下文摘要
        sb.append(context.buildContextSummary()).append("\n");

        // L4 当前会话内的步骤（可能是压缩后的摘要）
        if (compressedSummary != null && !compressedSummary.isBlank()) {
            // The compressed summary comes before the step list so older history appears ahead of
            // the recent steps.
            sb.append("## 历史步骤摘要（已压缩）\n\n");
            sb.append(compressedSummary).append("\n\n");
        }

        if (steps != null && !steps.isEmpty()) {
            // The header depends only on whether the summary is non-null: a blank but non-null
            // summary still produces "最近的步骤".
            sb.append(compressedSummary != null ? "最近的步骤:\n" : "已完成的步骤:\n");
            int renderedIndex = 1;
            // Declared outside the loop so the loop update can jump past the whole run of
            // collapsed steps.
            int runEnd;
            // 连续相同失败合并为一条，只渲染最后一步
            for (int i = 0; i < steps.size(); i = runEnd + 1) {
                runEnd = i;
                // Extends the run while neighbouring steps share a failure fingerprint; for
                // example three executeQuery steps failing with the same normalised error collapse
                // into one entry showing the last of them.
                while (runEnd + 1 < steps.size() && hasSameFailureFingerprint(steps.get(runEnd), steps.get(runEnd + 1))) {
                    runEnd++;
                }

                ReActResult.ReActStep s = steps.get(runEnd);
                // The rendered number counts entries, not steps, so it can be lower than the
                // step's real position.
                sb.append(renderedIndex).append(". ");
                sb.append("行动: ").append(s.getAction() != null ? s.getAction().getTool() : "无").append("\n");
                if (s.getObservation() != null) {
                    if (s.getObservation().isBlocked()) {
                        // A blocked step shows its error and, when the result map carries them,
                        // the deferred remediation action and reason.
                        sb.append("   结果: BLOCK - ").append(s.getObservation().getError()).append("\n");
                        // 提取补偿建议
                        Object rawResult = s.getObservation().getResult();
                        if (rawResult instanceof Map<?, ?> resultMap) {
                            Object action = resultMap.get("deferred_remediation_action");
                            Object reason = resultMap.get("deferred_remediation_reason");
                            if (action != null) {
                                sb.append("   建议动作: ").append(action).append("\n");
                            }
                            if (reason != null) {
                                sb.append("   BLOCK 原因: ").append(reason).append("\n");
                            }
                        }
                    } else if (s.getObservation().isSuccess()) {
                        String resultSummary;
                        try {
                            // Falls back to String.valueOf if the formatter throws, so one odd
                            // result cannot break the whole prompt.
                            resultSummary = ResultFormatter.formatForLLM(s.getObservation().getResult());
                        } catch (Exception e) {
                            resultSummary = String.valueOf(s.getObservation().getResult());
                        }
                        // ★ 最近步骤（最后3步）保留更多信息（截断到4000字符），其余截断到800字符
                        boolean isRecentStep = steps != null && i >= steps.size() - 3;
                        // Recent results keep up to 4000 characters and older ones 800, and the
                        // cut text is marked as cached in full.
                        int maxLen = isRecentStep ? 4000 : 800;
                        if (resultSummary.length() > maxLen) {
                            resultSummary = resultSummary.substring(0, maxLen) + "...(已截断，完整结果已缓存)";
                        }
                        sb.append("   结果: ").append(resultSummary).append("\n");
                    } else {
                        sb.append("   结果: 失败 - ").append(s.getObservation().getError()).append("\n");
                        // For a collapsed run, the note gives how many earlier identical failures
                        // were left out, for example 2 when three failures were merged.
                        if (runEnd > i) {
                            sb.append("   说明: 前 ").append(runEnd - i).append(" 次相同失败已省略\n");
                        }
                    }
                } else {
                    sb.append("   结果: 无\n");
                }
                renderedIndex++;
            }
            sb.append("\n");
        }

        // ★ 注入最近失败上下文（从当前步骤及之前步骤中提取）
        if (steps != null && !steps.isEmpty()) {
            // Scans backwards and stops at the first failed step that has an error, so only the
            // most recent failure's diagnosis is injected.
            for (int i = steps.size() - 1; i >= 0; i--) {
                ReActResult.ReActStep s = steps.get(i);
                if (s.getObservation() != null && !s.getObservation().isSuccess()
                        && s.getObservation().getError() != null) {
                    String error = s.getObservation().getError();
                    String errorCode = OdpsErrorDetector.extractErrorCode(error);
                    String commonCause = OdpsErrorDetector.getCommonCause(error);
                    String suggestion = OdpsErrorDetector.getSuggestion(error);

                    sb.append("## 最近 SQL 失败上下文\n");
                    // The error code can be null and is then skipped; the common cause and
                    // suggestion lines are always written.
                    if (errorCode != null) {
                        sb.append("错误码: ").append(errorCode).append("\n");
                    }
                    sb.append("常见原因: ").append(commonCause).append("\n");
                    sb.append("修复建议: ").append(suggestion).append("\n\n");
                    break; // 只取最近一次失败
                }
            }
        }

        // ★ 注入已知表结构 Schema（帮助 LLM 写对字段名，避免盲猜）
        Map<String, Map<String, Object>> collectedSchemas = new LinkedHashMap<>();

        // 1. 先取前序 schemas（跨轮次复用）
        Object prevSchemas = context.get("previousSchemas");
        // Schemas from earlier turns go in first; schemas extracted from this turn's steps then
        // replace same-named entries while keeping their original position in the LinkedHashMap.
        if (prevSchemas instanceof Map) {
            collectedSchemas.putAll((Map<String, Map<String, Object>>) prevSchemas);
        }

        // 2. 从当前步骤中提取 schema（覆盖同名表）
        collectedSchemas.putAll(extractSchemasFromSteps(steps));

        // Every collected table is printed as DDL-like text so the model copies exact column names
        // instead of guessing.
        if (!collectedSchemas.isEmpty()) {
            sb.append("## 已知表结构（写 SQL 时请严格使用以下字段名，不要猜测）\n\n");
            for (Map.Entry<String, Map<String, Object>> entry : collectedSchemas.entrySet()) {
                String tName = entry.getKey();
                Map<String, Object> schema = entry.getValue();
                sb.append(formatSchemaAsDDL(tName, schema));
            }
            sb.append("\n");
        }

        // ★ 表分区状态摘要（帮助 LLM 快速确认哪些表需要调用 getTablePartitions）
        if (!collectedSchemas.isEmpty()) {
            StringBuilder partSummary = new StringBuilder();
            boolean allNonPartitioned = true;
            for (Map.Entry<String, Map<String, Object>> entry : collectedSchemas.entrySet()) {
                String tName = entry.getKey();
                Map<String, Object> schema = entry.getValue();
                Object partCols = schema.get("partitionColumns");
                // A table counts as partitioned only when partitionColumns is a non-empty list;
                // anything else is reported as non-partitioned.
                if (partCols instanceof List && !((List<?>) partCols).isEmpty()) {
                    allNonPartitioned = false;
                    partSummary.append("- ").append(tName).append(": 分区表 (分区列: ").append(partCols).append(")\n");
                } else {
                    partSummary.append("- ").append(tName).append(": 非分区表\n");
                }
            }
            sb.append("## 已知表分区状态\n\n");
            sb.append(partSummary);
            // The warning against calling getTablePartitions is added only when every known table
            // is non-partitioned.
            if (allNonPartitioned) {
                sb.append("\n⚠️ 上述相关表均非分区表，不要调用 getTablePartitions。\n");
            }
            sb.append("\n");
        }

        // ★ 字段名动态提示
        if (!collectedSchemas.isEmpty() && columnAliasResolver != null) {
            // 构建 tableName → columns Map
            Map<String, Collection<String>> schemaColumns = new LinkedHashMap<>();
            // Only schemas whose columns value is a map contribute here, and its key set is used
            // as the column names.
            for (Map.Entry<String, Map<String, Object>> entry : collectedSchemas.entrySet()) {
                Object columnsObj = entry.getValue().get("columns");
                if (columnsObj instanceof Map) {
                    schemaColumns.put(entry.getKey(), ((Map<String, ?>) columnsObj).keySet());
                }
            }
            String dynamicHint = columnAliasResolver.generateMappingHint(schemaColumns);
            // The resolver's hint is appended only when non-empty, under its own heading.
            if (dynamicHint != null && !dynamicHint.isEmpty()) {
                sb.append("## 字段名提示\n\n");
                sb.append(dynamicHint);
            }
        }

        // 按需注入 MaxCompute SQL 参考
        if (shouldInjectSqlReference(context, collectedSchemas)) {
            // The MaxCompute syntax reference is added only when the next pending plan step is
            // executeQuery, which keeps it out of turns that will not write SQL.
            sb.append(getMaxComputeSqlReference()).append("\n");
        }

        // ★ 历史归档索引
        Object manifestObj = context.get("archiveManifest");
        // The archive manifest is shown only when it is a non-blank String.
        if (manifestObj instanceof String manifestStr && !manifestStr.isBlank()) {
            sb.append("## 历史归档索引\n\n");
            sb.append(manifestStr).append("\n\n");
        }

        // 执行计划
        ExecutionPlan plan = context.getPlan();
        // Renders the plan with status icons; finished steps get a short line, and the others
        // carry description, check id, SQL preview and tables to help the model choose the next
        // step.
        if (plan != null && plan.getSteps() != null) {
            sb.append("## 执行计划（按顺序执行待办步骤，不要跳过）\n\n");
            int completedCount = 0;
            int totalCount = plan.getSteps().size();
            for (int i = 0; i < totalCount; i++) {
                ExecutionPlan.PlanStep ps = plan.getSteps().get(i);
                // A null status is shown as pending with the hourglass icon.
                String stepStatus = ps.getStatus() != null ? ps.getStatus() : "pending";
                String status = switch (stepStatus) {
                    case "completed" -> "✅";
                    case "skipped", "skipped_not_applicable" -> "⏭️";
                    case "running" -> "🔄";
                    case "failed" -> "❌";
                    default -> "⏳";
                };
                // completed, skipped and skipped_not_applicable count toward progress; running and
                // failed do not.
                if ("completed".equals(stepStatus) || "skipped".equals(stepStatus) || "skipped_not_applicable".equals(stepStatus)) {
                    completedCount++;
                    sb.append(status).append(" ").append(i + 1)
                      .append(". ").append(ps.getTool()).append("\n");
                } else {
                    sb.append(status).append(" ").append(i + 1)
                      .append(". ").append(ps.getTool())
                      .append(": ").append(ps.getDescription());
                    if (ps.getCheckId() != null && !ps.getCheckId().isBlank()) {
                        sb.append(" [CHECK: ").append(ps.getCheckId()).append("]");
                    }
                    // 显示 SQL 预览，帮助 LLM 判断哪些 executeQuery 需要执行
                    if (ps.getArgs() != null && ps.getArgs().containsKey("sql")) {
                        String sql = String.valueOf(ps.getArgs().get("sql"));
                        // The SQL preview is cut to 80 characters plus "..." so the line stays
                        // short while still telling executeQuery steps apart.
                        if (sql.length() > 80) sql = sql.substring(0, 80) + "...";
                        sb.append(" [SQL: ").append(sql).append("]");
                    }
                    // 显示 tables 参数，帮助 LLM 判断 getMultiTableSchema 是否涉及非分区表
                    if (ps.getArgs() != null && ps.getArgs().containsKey("tables")) {
                        Object tablesObj = ps.getArgs().get("tables");
                        // The tables argument is listed only when it is a non-empty list.
                        if (tablesObj instanceof List<?> tablesList && !tablesList.isEmpty()) {
                            sb.append(" [tables: ");
                            for (int j = 0; j < tablesList.size(); j++) {
                                if (j > 0) sb.append(", ");
                                sb.append(tablesList.get(j));
                            }
                            sb.append("]");
                        }
                    }
                    sb.append("\n");
                }
            }
            // For example 2 of 5 finished steps prints "2/5 步".
            sb.append("\n当前进度: ").append(completedCount).append("/").append(totalCount).append(" 步\n\n");
            sb.append("⚠️ 你必须严格按照执行计划执行，只能调用下一个 ⏳ 步骤对应的工具。");
            sb.append("禁止调用计划中不存在的工具（如计划无 saveReport 则不要调用）。\n");
            sb.append("例外：如果下一个 ⏳ 步骤是 getTablePartitions，但前面 getMultiTableSchema 返回的所有表 isPartitioned=false，");
            sb.append("则跳过该步骤，直接执行再下一步。\n");
            sb.append("若用户紧急输入匹配某个已注册的 native tool 名称（如 listSessionArchive 等），应立即调用该工具而非继续原计划。\n\n");
        } else {
            // ★ 无计划时注入决策指引
            sb.append("## 决策指引\n\n");
            // Without a plan the model decides for itself, and is pointed to the plan tool for
            // multi-step work and to the archive tools for history questions.
            sb.append("本任务未预先生成步骤化执行计划，请根据用户目标与上下文自主判断下一步：\n");
            sb.append("- 简单问答/上下文汇总/单工具任务：直接回答或调用相应工具，无需调用 plan\n");
            sb.append("- 复杂多步任务（先取 schema → 写 SQL → 聚合/可视化）或你对路径不确定：主动调用 plan 工具生成分步计划\n");
            sb.append("- 用户输入**匹配某个已注册的 native tool 名称**（如 listSessionArchive、readSessionArchive、grepSessionArchive 等）：优先调用对应 native function，不要把该名字当作数据库表名、SQL 关键字或代码符号处理\n");
            sb.append("- 当用户意图指向**历史会话 / 之前对话 / 归档内容**（如“之前的”、“上次”、“历史”、“归档”、“检索会话”、“我之前问过…”）：优先调用 listSessionArchive（枚举） / grepSessionArchive（关键词搜索） / readSessionArchive（读取详情）三件套，**不要使用 searchSqlKnowledge**（后者仅检索 SQL 语法知识库，与会话历史无关）\n");
            sb.append("- 任务完成：调用 finish 给出最终回复\n\n");
        }

        // 紧急用户反馈（最高优先级注入）
        String feedback = context.getUserFeedback();
        // User feedback is marked highest priority and placed after the plan so it overrides the
        // plan's next step.
        if (feedback != null && !feedback.isBlank()) {
            sb.append("## 🔴 用户紧急指令（最高优先级）\n\n");
            sb.append("用户要求：").append(feedback).append("\n\n");
            sb.append("**必须立即响应用户的指令，优先于执行计划中的其他步骤。**\n\n");
        }

        // System 指令
        String systemDirective = context.getSystemDirective();
        // The system directive is added verbatim under its own marker.
        if (systemDirective != null && !systemDirective.isBlank()) {
            sb.append("\n[System Directive]\n").append(systemDirective).append("\n");
        }

        // Recovery data is set elsewhere after a finish was rejected; the section persists in
        // every turn while a pending step is recorded.
        String recoveryStep = context.getRecoveryPendingStep();
        Integer recoveryStepIndex = context.getRecoveryPendingStepIndex();
        String recoveryTargetTool = context.getRecoveryTargetTool();
        // Only a non-blank pending step triggers the recovery section; the step index line appears
        // only when the index is set.
        if (recoveryStep != null && !recoveryStep.isBlank()) {
            sb.append("## ⚡ 系统恢复指令（最高优先级，持续生效直到执行完成）\n\n");
            sb.append("你的上一个 finish 请求被拒绝，因为执行计划中还有未完成的步骤。\n");
            if (recoveryStepIndex != null) {
                sb.append("请立即执行计划步骤 [").append(recoveryStepIndex).append("]：\n");
            }
            sb.append("**").append(recoveryStep).append("**\n\n");
            sb.append("要求：\n");
            // 按恢复目标工具生成第 1 条要求
            String toolInstruction = buildRecoveryToolInstruction(recoveryTargetTool);
            // The first requirement names the target tool; items 2 and 3 follow as fixed text.
            sb.append(toolInstruction);
            sb.append("2. 不要进行额外的知识搜索或分析\n");
            sb.append("3. 执行完成后再考虑调用 finish\n\n");
        }

        // 强制恢复提示：连续无进展时的紧急指令
        Boolean forceRecovery = (Boolean) context.get("forceRecoveryPrompt");
        // Reading the flag also removes it from the shared context, so the emergency section
        // appears in exactly one prompt per time the flag is set.
        if (Boolean.TRUE.equals(forceRecovery)) {
            sb.append("## 🚨 紧急恢复指令（系统检测到你在重复尝试但未推进计划）\n\n");
            sb.append("系统检测到你在最近几轮中连续尝试但未成功推进执行计划中的 pending 步骤。\n");
            sb.append("请立即停止所有探索性操作，直接执行以下未完成的计划步骤：\n\n");
            if (recoveryStepIndex != null) {
                sb.append("计划步骤 [").append(recoveryStepIndex).append("]：");
            }
            sb.append("**").append(recoveryStep != null ? recoveryStep : "当前 pending 步骤").append("**\n\n");
            sb.append("要求：\n");
            String toolInstruction = buildRecoveryToolInstruction(recoveryTargetTool);
            sb.append(toolInstruction);
            sb.append("2. 禁止搜索、分析或探索其他路径\n");
            sb.append("3. 禁止调用 finish 直到此步骤完成\n");
            // When no target tool is recorded, the instruction names executeQuery.
            sb.append("4. 立即调用 `").append(recoveryTargetTool != null ? recoveryTargetTool : "executeQuery").append("` 完成此步骤\n\n");
            // 一次性消费：注入后立即清除标记
            context.remove("forceRecoveryPrompt");
        }

        // 模板执行引导
        String templateGuidance = buildTemplateExecutionGuidanceBlock(context, steps);
        // May set verifiedQueryHintsInjected on the context through the hint gate, so this call
        // changes later turns.
        if (!templateGuidance.isEmpty()) {
            sb.append(templateGuidance).append("\n");
        }

        // 推理阶段提示
        String reasoningPhasePrompt = buildReasoningPhasePrompt(context, steps);
        // Returns text only while a reasoning phase is active, and clears the stored guard
        // warnings as a side effect.
        if (!reasoningPhasePrompt.isEmpty()) {
            sb.append(reasoningPhasePrompt);
        }

        int stepCount = steps != null ? steps.size() : 0;
        // The first turn gets the full checklist, reply format and tool-call rules; later turns
        // get a short reminder to keep the same format.
        if (stepCount == 0) {
            // 首轮：完整的思考指引与回复格式
            sb.append("请思考下一步行动:\n");
            sb.append("1. 对照执行计划和执行合同，确认当前应执行哪一步以及还缺哪些交付物\n");
            sb.append("2. 如果「已知表结构」中已有目标表的字段信息，可直接写 SQL，无需重新查询 Schema\n");
            sb.append("3. 写 SQL 时，必须严格使用「已知表结构」中的字段名和表名，不要凭记忆猜测\n");
            sb.append("4. 判断目标是否已完成:\n");
            sb.append("   - requiredDeliverables / requiredEvidence / finishPreconditions 全满足后才可 finish\n");
            sb.append("   - 如果合同禁止某类额外交付，不要补做该产物\n");
            sb.append("   - 如果任务需要报告/图表/证据，先补齐对应交付物再 finish\n");
            sb.append("   - 否则继续下一步\n");
            sb.append("5. 如果需要使用工具，直接选择原生工具调用；正文不要输出 JSON action、tool/args 对象或 fenced JSON\n\n");
            sb.append("结论约束: 只输出相关结论；关键判断带证据来源；证据不足明确说明限制\n\n");
            sb.append("回复格式:\n");
            sb.append("思考: [你的分析，包括当前进度和是否完成]\n");
            sb.append("下一步: [如果完成则说'任务完成'，否则描述下一步行动]\n");
            sb.append("工具调用约束:\n");
            sb.append("- 需要查数、取 schema、生成图表、保存报告或结束任务时，使用系统提供的原生工具调用，不要把工具参数写进正文\n");
            sb.append("- executeQuery 只传一条可执行 SQL；不要把多段脚本、Markdown 代码块、Step1/Step2 文本或字面量 `\\\\n` 放进 SQL\n");
            sb.append("- 多个互不依赖的只读工具可以同轮调用；有副作用或依赖前序结果的工具必须串行；finish 禁止与其他工具并行\n\n");
            sb.append("重要提醒: 不要因为上一步工具执行成功就立即 finish。先核对合同中 requiredDeliverables、forbiddenDeliverables 和 finish preconditions。不要重复执行已成功的操作。");
        } else {
            sb.append("请思考下一步行动，使用与之前相同的回复格式。\n");
            sb.append("如需工具，直接使用原生工具调用；正文不要输出 tool/args JSON、数组或 fenced JSON。\n");
            sb.append("⚠️ 不要因为上一步成功就立即 finish。先检查合同里缺少的交付物、证据和前置条件是否已满足。");
        }

        // ★ 当所有计划步骤完成时，注入前置结论清单，防止 finish summary 遗漏中间步骤结论
        if (isAllPlanStepsCompleted(context) && steps != null && !steps.isEmpty()) {
            // When every non-finish plan step is done, earlier step conclusions are listed so the
            // finish summary covers all of them.
            List<String> priorConclusions = collectStepConclusionSummaries(steps, context);
            if (!priorConclusions.isEmpty()) {
                sb.append("\n\n## ↳ 前置结论清单（finish summary 必须覆盖以下各步结论）\n\n");
                sb.append("请在 finish 的 summary 中逐一回顾以下每步的分析结论，确保不遍漏：\n");
                for (int i = 0; i < priorConclusions.size(); i++) {
                    sb.append(i + 1).append(". ").append(priorConclusions.get(i)).append("\n");
                }
                sb.append("\n⚠️ 禁止忽略上述任何一项结论。若某步结果与最终结论矛盾，请明确标注并解释。");
            }
        }

        return sb.toString();
    }

    /** 判断所有计划步骤（finish/summarize 除外）是否已完成或已跳过 */
    private boolean isAllPlanStepsCompleted(AgentContext context) {
        // No plan or no steps means not complete; finish and summarize steps are ignored in either
        // letter case.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) return false;
        for (ExecutionPlan.PlanStep step : context.getPlan().getSteps()) {
            String tool = step.getTool();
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
        // Walks steps in order, skipping finish and steps without an action; successes contribute
        // a brief conclusion and failures a message cut to 100 characters.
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
                    // Each entry is labelled with its 1-based step number and tool, for example
                    // "[Step3/executeQuery] 查询返回 12 行".
                    conclusions.add("[Step" + (i + 1) + "/" + tool + "] " + brief);
                }
            } else if (step.getObservation() != null && step.getObservation().getError() != null) {
                conclusions.add("[Step" + (i + 1) + "/" + tool + "] 执行失败: " + truncate(step.getObservation().getError(), 100));
            }
            // Stops once eight entries exist, so the list never holds more than eight items.
            if (conclusions.size() >= 8) break; // 最多收集 8 条，避免过长
        }
        return conclusions;
    }

    /** 从工具执行结果中提取简要结论摘要 */
    private String extractBriefConclusion(String tool, Object result) {
        // For map results, the first non-blank string among finalAnswer, summary, message and
        // result wins, cut to 150 characters.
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
                // Query tools without a summary field fall back to counts, for example rowCount 42
                // and columnCount 5 give "查询返回 42 行, 5 列".
                if (rows != null) return "查询返回 " + rows + " 行" + (cols != null ? ", " + cols + " 列" : "");
            }
        }
        if (result instanceof String s && !s.isBlank()) {
            return truncate(s, 150);
        }
        // Other results use their string form cut to 120 characters; a null result yields null,
        // which the caller skips.
        return result != null ? truncate(String.valueOf(result), 120) : null;
    }

    private String truncate(String text, int maxLen) {
        if (text == null) return "";
        // The "..." is added after the cut, so output can be up to maxLen plus three characters.
        return text.length() > maxLen ? text.substring(0, maxLen) + "..." : text;
    }

    private boolean hasSameFailureFingerprint(ReActResult.ReActStep left, ReActResult.ReActStep right) {
        String leftFingerprint = buildFailureFingerprint(left);
        String rightFingerprint = buildFailureFingerprint(right);
        // Two steps match only if the left one has a fingerprint, so successful or incomplete
        // steps never merge.
        return leftFingerprint != null && leftFingerprint.equals(rightFingerprint);
    }

    private String buildFailureFingerprint(ReActResult.ReActStep step) {
        // Successful steps have no fingerprint and are never collapsed.
        if (step == null || step.getObservation() == null || step.getObservation().isSuccess()) {
            return null;
        }
        String tool = step.getAction() != null ? step.getAction().getTool() : null;
        String error = step.getObservation().getError();
        if (tool == null || tool.isBlank() || error == null || error.isBlank()) {
            return null;
        }
        // Lowercased, trimmed tool name plus "::" plus the normalised error, for example
        // "executequery::table not found".
        return tool.trim().toLowerCase(Locale.ROOT) + "::" + normalizeFailureFingerprintValue(error);
    }

    private String normalizeFailureFingerprintValue(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // Normalises line endings, folds whitespace runs into one space, trims and lowercases, so
        // "Table  NOT\r\nfound " becomes "table not found" and equal errors match regardless of
        // spacing or case.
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
        // Same as passing a null context, which selects the full rules and full templates.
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
        // Chooses the rule block by intent: QUERY or EXPLAIN gets short rules, any other known
        // intent a profile summary plus execution-need rules, and no intent the full recognition
        // rules.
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
            // The short query rules already list the schema, query and finish path, so the
            // execution-need rules are not appended here.
            sb.append(buildSimplifiedTaskRules());
        } else if (profile != null && profile.getPrimaryIntent() != null) {
            log.debug("[PromptManager] getPlanSystemPrompt: resolved 摘要 - primaryIntent={}", profile.getPrimaryIntent());
            sb.append(buildResolvedProfileSummary(profile));
            sb.append(buildExecutionNeedPlanningRules(profile));
        } else {
            log.debug("[PromptManager] getPlanSystemPrompt: 完整规则 - profile=null");
            // buildExecutionNeedPlanningRules also accepts a null profile and still renders the
            // generic template lines.
            sb.append(taskTypeRules());
            sb.append(buildExecutionNeedPlanningRules(profile));
        }

        sb.append("### 可用工具\n");
        sb.append(buildPlannableToolCatalog()).append("\n");
        // Templates are cut down by intent, matching the rule choice above.
        sb.append(buildFilteredPlanTemplates(profile));

        sb.append("### 规划要求\n");
        sb.append("1. 只有交付物包含 REPORT 时才规划 saveReport，纯图表 follow-up 不要默认补 REPORT\n");
        sb.append("2. 涉及'影响/根因/相关性'分析时，规划关联查询步骤\n");
        sb.append("3. getTablePartitions 必须在 getMultiTableSchema 之后，仅对 isPartitioned=true 的表调用\n");
        sb.append("4. 如果用户已指定表名，跳过 listTables 直接用 getMultiTableSchema\n");

        // ── 注入推理框架约束 ─────
        if (profile != null && profile.getReasoningDepth() != null
                && profile.getReasoningDepth() != ReasoningDepth.NONE) {
            // Parses the reasoning mode the same way as the profile-aware prompt, but an invalid
            // name is dropped silently and leaves MINIMAL.
            Object executionModeObj = profile.getAttribute("reasoningExecutionMode");
            ReasoningExecutionMode planExecutionMode =
                    ReasoningExecutionMode.MINIMAL;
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
            // The reasoning block is appended last, after the planning requirements.
            sb.append(buildReasoningPromptBlock(profile.getReasoningDepth(), planExecutionMode));
        }

        return sb.toString();
    }

    /**
     * 判断是否为简单查询任务（user intent 为 QUERY / EXPLAIN）。
     */
    private boolean isSimpleQueryTask(TaskProfile profile) {
        // A null profile is never simple, so callers fall back to fuller rules.
        if (profile == null) return false;
        PrimaryIntent intent = profile.getPrimaryIntent();
        return intent == PrimaryIntent.QUERY
                || intent == PrimaryIntent.EXPLAIN;
    }

    /**
     * 判断是否需要注入分析框架（根据 primaryIntent 判断任务复杂度）。
     */
    private boolean shouldInjectAnalysisFramework(AgentContext context) {
        // Missing context, profile or intent all return true, so the framework is included
        // whenever the task type is unknown.
        if (context == null) return true;
        TaskProfile profile = context.getTaskProfile();
        if (profile == null) return true;
        PrimaryIntent intent = profile.getPrimaryIntent();
        if (intent == null) return true;
        // The intent itself decides whether it is analytical.
        boolean needsFramework = intent.isAnalytical();
        log.debug("[PromptManager] shouldInjectAnalysisFramework: intent={}, needsFramework={}", intent, needsFramework);
        return needsFramework;
    }

    /**
     * 简化的任务规则（用于 QUERY 类型任务）。
     */
    private String buildSimplifiedTaskRules() {
        // Fixed planning rules for simple queries, with an optional partition step and a
        // knowledge-first path.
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
        // Prints the resolved dimensions through their toString and tells the planner not to
        // re-derive the intent.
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
        // Null profile or null intent falls back to the full template set.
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
            // QUERY and EXPLAIN get only the query template, with the rule that a named table
            // skips the knowledge search.
            case QUERY, EXPLAIN -> {
                log.debug("[PromptManager] 使用 QUERY 简化规划模板");
                sb.append("**QUERY / ANSWER_ONLY:** searchSqlKnowledge → executeSqlSnippet → finish / getMultiTableSchema → [分区表]getTablePartitions → executeQuery → finish\n");
                sb.append("  ⚠️ 如果用户已明确指定表名，跳过 searchSqlKnowledge，直接走 getMultiTableSchema 路径\n\n");
            }
            case VISUALIZE -> {
                log.debug("[PromptManager] 使用 VISUALIZE 简化规划模板");
                sb.append("**VISUALIZE / FOLLOW-UP CHART:** 复用已有结果或补一次查询 → generateChart → finish\n\n");
            }
            // Any other intent returns the full templates directly, leaving the header built above
            // unused.
            default -> {
                log.debug("[PromptManager] 使用完整规划模板 - intent={}", intent);
                return buildFullPlanTemplates();
            }
        }
        return sb.toString();
    }

    /** 完整规划模板（兜底） */
    private String buildFullPlanTemplates() {
        // The full set adds the analysis template, with one executeQuery per hypothesis, to the
        // query and visualization templates.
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
        // Same as passing a null context, which selects the full task recognition rules.
        return getPlanDecisionSystemPrompt(null);
    }

    /**
     * System prompt for deciding whether to plan or ask for clarification; the reply must be JSON
     * with ready, reason, clarification and steps.
     */
    public String getPlanDecisionSystemPrompt(AgentContext context) {
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        String taskRules;
        // Mirrors getPlanSystemPrompt's choice, except that any resolved non-query intent gets the
        // profile summary and never the full recognition rules.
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
        // Execution-need rules are placed between the task rules and the JSON output contract.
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

    /**
     * 构建计划阶段的用户消息
     * 明确要求 acceptanceCriteria 字段
     */
    public String buildPlanPrompt(String goal, AgentContext context) {
        // User message for plan generation; the context must be non-null because project and
        // active table are read directly.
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

        // Adds the internal execution need and its one-line instruction when the profile carries
        // one.
        appendExecutionNeedPromptBlock(sb, context);

        sb.append("请按任务类型选择模板，生成详细步骤。以 JSON 格式返回:\n");
        sb.append("```json\n");
        sb.append("{\n");
        sb.append("  \"steps\": [\n");
        // The JSON example includes acceptanceCriteria, which the closing note makes mandatory for
        // every step.
        sb.append("    {\"description\": \"步骤描述\", \"tool\": \"工具名称\", \"expectedOutput\": \"预期输出\", \"acceptanceCriteria\": [\"验收条件1\", \"验收条件2\"]}\n");
        sb.append("  ]\n");
        sb.append("}\n");
        sb.append("```\n");
        sb.append("\n重要: 每个步骤必须包含 acceptanceCriteria 字段，描述该步骤成功完成的具体验证条件（如\"查询成功返回结果集\"、\"结果行数 > 0\"等）。\n");

        return sb.toString();
    }

    public String buildPlanDecisionPrompt(String goal, AgentContext context) {
        // User message for the plan-or-clarify decision; like buildPlanPrompt, it requires a
        // non-null context.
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
        // Only the number of known table contexts is given, not their contents.
        if (context.getTableContexts() != null && !context.getTableContexts().isEmpty()) {
            sb.append("- 已知表上下文数量: ").append(context.getTableContexts().size()).append("\n");
        }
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
        // Builds a replan goal from the original goal, the rejected plan, the rejection reason and
        // feedback points.
        StringBuilder sb = new StringBuilder();

        // 说明重新规划的意图
        sb.append("请基于用户反馈重新生成执行计划。\n\n");

        sb.append("原始目标: ").append(originalGoal).append("\n\n");

        // 加入上一轮计划摘要
        if (previousPlanSnapshot != null) {
            sb.append("上一版计划（已被拒绝）:\n");
            Object steps = previousPlanSnapshot.get("steps");
            if (steps instanceof List<?> stepList) {
                for (int i = 0; i < stepList.size(); i++) {
                    // Non-map entries are skipped but numbering uses the list index, so [map,
                    // text, map] renders items 1 and 3.
                    if (stepList.get(i) instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> step = (Map<String, Object>) stepList.get(i);
                        // Missing description or tool print as empty text and "?" respectively.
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

    private void appendExecutionNeedPromptBlock(StringBuilder sb, AgentContext context) {
        // Each missing input returns quietly, so the caller can call this unconditionally.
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
        // Writes the need's enum name, then the matching one-line planning instruction.
        sb.append("- 内部执行需求: ").append(executionNeed.name()).append("\n");
        sb.append(buildExecutionNeedPromptLine(profile)).append("\n");
    }

    /**
     * Always lists the templates for all three needs; only the EXECUTE_SQL_REQUIRED line changes,
     * and a final line names the task's own need when known.
     */
    private String buildExecutionNeedPlanningRules(TaskProfile profile) {
        ExecutionNeed executionNeed = profile != null ? profile.getExecutionNeed() : null;
        boolean preferKnowledgeFirst = prefersKnowledgeFirstPlanning(profile);
        boolean visualizationFlow = profile != null
                && (profile.getPrimaryIntent() == PrimaryIntent.VISUALIZE
                || profile.getWorkflow() == WorkflowType.VISUALIZATION);
        // Without a profile the chart count defaults to 1.
        int requiredChartCount = profile != null ? profile.getRequiredChartCount() : 1;
        StringBuilder sb = new StringBuilder();
        sb.append("### 执行需求约束\n");
        sb.append("- SCHEMA_ONLY_SQL: 计划必须收敛为 getMultiTableSchema → generateSQL → finish；不要规划 executeQuery\n");
        sb.append("- EXECUTE_SQL_REQUIRED: ");
        // Visualization wins over knowledge-first, which wins over the default two-query path.
        if (visualizationFlow) {
            sb.append("当前是 visualization 任务，计划必须收敛为 ")
                    .append(visualizationSequence(true, requiredChartCount))
                    .append("；不要默认扩成两次 executeQuery\n");
        } else if (preferKnowledgeFirst) {
            sb.append("当 workflow/dataAccessMode 指向 knowledge-first 时，计划必须优先收敛为 searchSqlKnowledge → executeSqlSnippet；仅当片段不足以完成任务时，再补 getMultiTableSchema / executeQuery，最后 finish\n");
        } else {
            // The default path asks for two queries: the first checks scope, row count and totals,
            // and the second returns the grouped, TopN or comparison result.
            sb.append("计划必须优先收敛为 getMultiTableSchema → executeQuery → executeQuery → finish；第一个 executeQuery 要验证数据范围、记录数和关键指标总量，第二个 executeQuery 再返回分组/TopN/对比结果；如果用户要求输出 SQL，直接使用实际执行 SQL，不要额外插入 generateSQL\n");
        }
        sb.append("- AMBIGUOUS: 不要直接规划，返回 ready=false，并追问“你希望我只生成 SQL 建议，还是直接执行查询并给出分析结果？”\n");
        // Naming the judged need tells the planner which of the listed templates to follow
        // strictly.
        if (executionNeed != null) {
            sb.append("- 当前任务已判定为 ").append(executionNeed.name()).append("，必须严格遵守对应模板\n\n");
        } else {
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * One instruction line for the current need; a null need yields an empty string.
     */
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
        // Visualization overrides only EXECUTE_SQL_REQUIRED; schema-only and ambiguous needs keep
        // their own lines.
        if (executionNeed == ExecutionNeed.EXECUTE_SQL_REQUIRED && visualizationFlow && profile != null) {
            return "本次是 visualization 任务。计划必须收敛为 "
                    + visualizationSequence(true, requiredChartCount)
                    + "，不要默认扩成两次 executeQuery。";
        }
        // The switch covers all three ExecutionNeed values, so it needs no default.
        return switch (executionNeed) {
            case SCHEMA_ONLY_SQL -> "本次只输出 SQL 建议，不执行查询。计划只能包含 getMultiTableSchema、generateSQL、finish。";
            case EXECUTE_SQL_REQUIRED -> preferKnowledgeFirst
                    ? "本次需要真实执行查询并返回分析结果。由于当前任务为 knowledge-first，计划应以 searchSqlKnowledge → executeSqlSnippet 起步，必要时再补 schema/query 步骤。"
                    : "本次需要真实执行查询并返回分析结果。计划必须包含 schema 步骤和 2 个 executeQuery 步骤：先给总量基线，再给明细/TopN/对比结果，最后 finish。";
            case AMBIGUOUS -> "本次目标仍有歧义，应优先澄清“只生成 SQL 建议”还是“执行查询并返回分析结果”。";
        };
    }

    /**
     * Knowledge-first holds when the workflow is KNOWLEDGE_FIRST_QUERY, the data access mode is
     * KNOWLEDGE_FIRST, or the preferKnowledgeFirst attribute is Boolean true.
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
     * Builds the tool chain text; for example includeQuery true with a count of 2 gives
     * "getMultiTableSchema → executeQuery → generateChart → generateChart → finish".
     */
    private String visualizationSequence(boolean includeQuery, int requiredChartCount) {
        java.util.List<String> steps = new java.util.ArrayList<>();
        if (includeQuery) {
            steps.add("getMultiTableSchema");
            steps.add("executeQuery");
        }
        // Counts of zero or less still produce one generateChart step.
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
        // Asks the model to rate the goal on four dimensions and answer READY or
        // NEED_CLARIFICATION as JSON; the goal is quoted verbatim.
        StringBuilder sb = new StringBuilder();
        sb.append("你是一个数据分析任务的需求分析师。请评估以下用户输入是否有足够信息来生成执行计划。\n\n");
        sb.append("用户输入: \"").append(goal).append("\"\n\n");

        // The context is optional here; project and table lines appear only when set.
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
        // Same as passing no steps, which affects only the hint gate inside the template block.
        return buildReasoningPhasePrompt(context, null);
    }

    /**
     * Returns an empty string unless reasoning is active and a phase is set.
     */
    public String buildReasoningPhasePrompt(AgentContext context, List<ReActResult.ReActStep> steps) {
        if (context == null || !context.isReasoningActive()) return "";

        String phase = context.getReasoningPhase();
        if (phase == null) return "";

        String guardWarnings = null;
        Object gw = context.get("reasoningGuard.lastWarnings");
        // Guard warnings are read only when stored as a non-blank String.
        if (gw instanceof String && !((String) gw).isBlank()) {
            guardWarnings = (String) gw;
        }

        StringBuilder sb = new StringBuilder();
        // The phase name is uppercased for the header, for example "EVIDENCE".
        sb.append("## 当前推理阶段: ").append(phase.toUpperCase()).append("\n\n");

        // The template guidance block is also placed at the top of the phase text.
        String templateGuidance = buildTemplateExecutionGuidanceBlock(context, steps);
        if (!templateGuidance.isEmpty()) {
            sb.append(templateGuidance).append("\n");
        }

        // Recognised phases are hypothesize, evidence and synthesize; any other phase keeps the
        // header, guidance and warnings but adds no phase instructions.
        switch (phase) {
            case "hypothesize":
                sb.append("你正处于「假设生成」阶段。在执行任何查询之前，请先提出候选假设。\n\n");
                // Known schemas provide column names so the hypotheses can refer to real fields.
                Map<String, AgentContext.TableSchema> schemas = context.getKnownTableSchemas();
                if (!schemas.isEmpty()) {
                    sb.append("已知表结构（用于辅助假设）：\n");
                    for (Map.Entry<String, AgentContext.TableSchema> entry : schemas.entrySet()) {
                        sb.append("- ").append(entry.getKey()).append(": ");
                        sb.append(String.join(", ", entry.getValue().getColumns().keySet()));
                        sb.append("\n");
                    }
                    sb.append("\n");
                }
                sb.append("要求：\n");
                sb.append("1. 提出 2-5 个候选假设，用 [假设H1] [假设H2] ... 标签\n");
                sb.append("2. 每个假设说明：描述、预期证据、验证SQL思路\n");
                sb.append("3. 假设应覆盖不同维度（时间、渠道、用户群等）\n");
                sb.append("4. 提出假设后，开始执行第一个验证查询\n\n");
                break;
            case "evidence":
                sb.append("你正处于「证据收集」阶段。每次查询应明确验证哪个假设。\n\n");
                // Each hypothesis shows its id, description and status, with "?", empty text and
                // "proposed" used when a key is missing.
                List<Map<String, Object>> hypotheses = context.getHypotheses();
                if (!hypotheses.isEmpty()) {
                    sb.append("当前假设状态：\n");
                    for (Map<String, Object> h : hypotheses) {
                        String id = String.valueOf(h.getOrDefault("id", "?"));
                        String desc = String.valueOf(h.getOrDefault("description", ""));
                        String status = String.valueOf(h.getOrDefault("status", "proposed"));
                        sb.append("- [").append(id).append("] ").append(desc);
                        sb.append(" (").append(status).append(")\n");
                    }
                    sb.append("\n");
                }
                // Evidence is keyed by hypothesis id, so each line reads
                // [evidence-id→hypothesis-id] verdict: summary.
                Map<String, List<Map<String, Object>>> evidenceMap = context.getEvidenceMap();
                if (!evidenceMap.isEmpty()) {
                    sb.append("已收集证据：\n");
                    for (Map.Entry<String, List<Map<String, Object>>> entry : evidenceMap.entrySet()) {
                        for (Map<String, Object> ev : entry.getValue()) {
                            String eid = String.valueOf(ev.getOrDefault("id", "?"));
                            String verdict = String.valueOf(ev.getOrDefault("verdict", "pending"));
                            String summary = String.valueOf(ev.getOrDefault("summary", ""));
                            sb.append("- [").append(eid).append("→").append(entry.getKey()).append("] ");
                            sb.append(verdict).append(": ").append(summary).append("\n");
                        }
                    }
                    sb.append("\n");
                }
                sb.append("要求：\n");
                sb.append("1. 每次 executeQuery 前说明验证哪个假设\n");
                sb.append("2. 结果返回后用 [证据E→H] 标签判定支持/反驳\n");
                sb.append("3. 所有假设验证完毕后进入综合推断\n\n");
                break;
            case "synthesize":
                sb.append("你正处于「综合推断」阶段。请综合所有证据得出结论。\n\n");
                List<Map<String, Object>> allHypotheses = context.getHypotheses();
                Map<String, List<Map<String, Object>>> allEvidence = context.getEvidenceMap();
                if (!allHypotheses.isEmpty()) {
                    sb.append("假设与证据全景：\n");
                    for (Map<String, Object> h : allHypotheses) {
                        String id = String.valueOf(h.getOrDefault("id", "?"));
                        String desc = String.valueOf(h.getOrDefault("description", ""));
                        sb.append("### [").append(id).append("] ").append(desc).append("\n");
                        // Evidence is looked up by the hypothesis id; a hypothesis with none
                        // prints "无证据".
                        List<Map<String, Object>> evidence = allEvidence.getOrDefault(id, List.of());
                        if (evidence.isEmpty()) {
                            sb.append("  无证据\n");
                        } else {
                            for (Map<String, Object> ev : evidence) {
                                sb.append("  - ").append(ev.getOrDefault("verdict", ""));
                                sb.append(": ").append(ev.getOrDefault("summary", "")).append("\n");
                            }
                        }
                    }
                    sb.append("\n");
                }
                // A fresh guard formats contradictions found in the context; an empty result adds
                // nothing.
                ReasoningGuard rg = new ReasoningGuard();
                String contradictionPrompt = rg.formatContradictionsForPrompt(context);
                if (!contradictionPrompt.isEmpty()) {
                    sb.append(contradictionPrompt);
                }
                sb.append("要求：\n");
                sb.append("1. 综合各假设的置信度（高/中/低）\n");
                sb.append("2. 识别矛盾证据（同一指标不同维度方向不同）\n");
                sb.append("3. 标注未解释部分和低置信结论\n");
                sb.append("4. 用 [结论C1] 置信度：高/中/低 | 支持证据：E1,E3 格式输出\n");
                // The synthesize phase ends by telling the model to call saveReport.
                sb.append("5. 综合完成后，调用 saveReport 生成报告\n\n");
                break;
            default:
                break;
        }

        if (guardWarnings != null) {
            sb.append("## ⚠️ 推理质量提示\n");
            sb.append(guardWarnings).append("\n");
        }

        // The warnings are removed after every call, whichever branch ran, so each batch is shown
        // once.
        context.remove("reasoningGuard.lastWarnings");
        return sb.toString();
    }

    public String buildTemplateExecutionGuidanceBlock(AgentContext context) {
        // No steps means the verified-query hint gate treats this as a first iteration.
        return buildTemplateExecutionGuidanceBlock(context, null);
    }

    /**
     * Renders the matched template in one of three forms: partial domain match, hint-only match,
     * or full template; partial is checked first and wins when both could apply.
     */
    public String buildTemplateExecutionGuidanceBlock(AgentContext context, List<ReActResult.ReActStep> steps) {
        if (context == null) {
            return "";
        }
        Map<String, Object> templateMatch = context.getTemplateMatch();
        if (templateMatch == null || templateMatch.isEmpty()) {
            return "";
        }

        // A missing matchType becomes an empty string, which selects the full-template form unless
        // partialMatch is true.
        String matchType = templateMatch.get("matchType") != null ? String.valueOf(templateMatch.get("matchType")) : "";
        boolean isHintOnlyMatch = "HINT_ONLY".equalsIgnoreCase(matchType);
        boolean isPartialMatch = Boolean.TRUE.equals(templateMatch.get("partialMatch"))
                || "PARTIAL_DOMAIN_MATCH".equalsIgnoreCase(matchType);

        StringBuilder sb = new StringBuilder();
        if (isPartialMatch) {
            sb.append("## 领域知识参考\n\n");
            // getOrDefault falls back to packId only when the packName key is absent, not when it
            // is present with a null value.
            sb.append("- 领域: ").append(templateMatch.getOrDefault("packName", templateMatch.get("packId"))).append("\n");
        } else if (isHintOnlyMatch) {
            sb.append("## 语义提示参考\n\n");
            sb.append("- 候选领域: ").append(templateMatch.getOrDefault("packName", templateMatch.get("packId"))).append("\n");
            Object scenarioName = templateMatch.getOrDefault("scenarioName", templateMatch.get("scenarioId"));
            if (scenarioName != null && !String.valueOf(scenarioName).isBlank()) {
                sb.append("- 关联场景: ").append(scenarioName).append("\n");
            }
            Object confidence = templateMatch.get("confidence");
            if (confidence instanceof Number number) {
                // Confidence of 0.6 or more reads as medium, below as weak; for example 0.75 is
                // medium and 0.4 is weak.
                sb.append("- 提示强度: ")
                        .append(number.doubleValue() >= 0.6 ? "中等，可优先参考但需先验证" : "较弱，仅供启发")
                        .append("\n");
            }
        } else {
            sb.append("## 行业模板执行指引\n\n");
            sb.append("- 模板: ").append(templateMatch.getOrDefault("packName", templateMatch.get("packId"))).append("\n");
            sb.append("- 场景: ").append(templateMatch.getOrDefault("scenarioName", templateMatch.get("scenarioId"))).append("\n");
            // The check order is shown only for full template matches.
            List<String> checks = toStringList(templateMatch.get("checks"));
            if (!checks.isEmpty()) {
                sb.append("- 检查顺序: ").append(String.join(" -> ", checks)).append("\n");
            }
        }

        List<String> tables = toStringList(templateMatch.get("tables"));
        List<String> backupTables = toStringList(templateMatch.get("backupTables"));
        if (!tables.isEmpty()) {
            // A scope-locked match restricts the model to the listed tables, hint-only wording
            // allows adjustment, and the plain form just names candidates.
            if (Boolean.TRUE.equals(templateMatch.get("scopeLocked"))) {
                sb.append("- 指定表（仅限以下表，不要使用未列出的表名）: ")
                        .append(String.join(", ", tables)).append("\n");
            } else if (isHintOnlyMatch) {
                sb.append("- 候选表参考（优先使用，但可根据真实 schema/已有结果调整）: ")
                        .append(String.join(", ", tables)).append("\n");
            } else {
                sb.append("- 候选表: ").append(String.join(", ", tables)).append("\n");
            }
        }
        // 优先事实表 + 口径说明文本
        Object preferredFactTableObj = templateMatch.get("preferredFactTable");
        String preferredFactTable = preferredFactTableObj != null ? preferredFactTableObj.toString() : null;
        if (preferredFactTable != null && !preferredFactTable.isEmpty()) {
            // Hint-only matches present the preferred table as a starting point with backups;
            // other matches name it as the preferred fact table with its type.
            if (isHintOnlyMatch) {
                sb.append("- 优先候选表: ").append(preferredFactTable).append("\n");
                if (!backupTables.isEmpty()) {
                    sb.append("- 备选表: ").append(String.join(", ", backupTables)).append("\n");
                }
                sb.append("- 约束: 以上仅作为起点，先以已知 schema、历史结果和当前任务口径校验后再定表。\n");
            } else {
                Object preferredFactTableTypeObj = templateMatch.get("preferredFactTableType");
                String preferredFactTableType = preferredFactTableTypeObj != null ? preferredFactTableTypeObj.toString() : null;
                sb.append("- 优先事实表: ").append(preferredFactTable);
                if (preferredFactTableType != null && !preferredFactTableType.isEmpty()) {
                    sb.append(" (").append(preferredFactTableType).append(")");
                }
                sb.append("\n");
                sb.append("  - 聚合查询（如统计、趋势、CTR/CPC/ROI）优先使用此表，除非任务明确要求事件明细\n");
            }
        }
        // Metrics, dimensions and terms are each shown only when their list is non-empty.
        List<String> metrics = toStringList(templateMatch.get("metrics"));
        if (!metrics.isEmpty()) {
            sb.append("- 候选指标: ").append(String.join(", ", metrics)).append("\n");
        }
        List<String> dimensions = toStringList(templateMatch.get("dimensions"));
        if (!dimensions.isEmpty()) {
            sb.append("- 候选维度: ").append(String.join(", ", dimensions)).append("\n");
        }
        List<String> terms = toStringList(templateMatch.get("terms"));
        if (!terms.isEmpty()) {
            sb.append("- 业务术语: ").append(String.join(", ", terms)).append("\n");
        }
        // 枚举值 + 术语说明文本
        List<String> entityFieldHints = toStringList(templateMatch.get("entityFieldHints"));
        // Entity field hints, metric formulas and term notes are printed one per line under their
        // own headings.
        if (!entityFieldHints.isEmpty()) {
            sb.append("- 字段取值提示:\n");
            for (String hint : entityFieldHints) {
                sb.append("  - ").append(hint).append("\n");
            }
        }
        List<String> metricHints = toStringList(templateMatch.get("metricHints"));
        if (!metricHints.isEmpty()) {
            sb.append("- 指标公式:\n");
            for (String hint : metricHints) {
                sb.append("  - ").append(hint).append("\n");
            }
        }
        List<String> termHints = toStringList(templateMatch.get("termHints"));
        if (!termHints.isEmpty()) {
            sb.append("- 术语说明:\n");
            for (String hint : termHints) {
                sb.append("  - ").append(hint).append("\n");
            }
        }
        List<String> verifiedQueryHints = toStringList(templateMatch.get("verifiedQueryHints"));
        // At most two reference SQL hints are shown, and only when the gate allows them this turn.
        if (!verifiedQueryHints.isEmpty() && shouldInjectVerifiedQueryHints(context, steps)) {
            sb.append(isHintOnlyMatch
                    ? "- 参考 SQL（只做参考，字段名和过滤条件必须按真实表结构校验）:\n"
                    : "- 参考 SQL:\n");
            int limit = Math.min(2, verifiedQueryHints.size());
            for (int i = 0; i < limit; i++) {
                sb.append("  - ").append(verifiedQueryHints.get(i)).append("\n");
            }
        }
        // The scope-lock constraint is repeated at the end so it also applies to the hint-only and
        // partial forms.
        if (Boolean.TRUE.equals(templateMatch.get("scopeLocked"))) {
            sb.append("- 约束: 用户已显式指定表范围，禁止自动扩表；证据不足时必须明确说明限制。\n");
        }
        // Only full template matches show the current plan step's check, acceptance criteria,
        // outputs and the remaining check ids.
        if (!isPartialMatch && !isHintOnlyMatch) {
            ExecutionPlan plan = context.getPlan();
            if (plan != null && plan.getCurrentStep() != null) {
                ExecutionPlan.PlanStep currentStep = plan.getCurrentStep();
                if (currentStep.getCheckId() != null && !currentStep.getCheckId().isBlank()) {
                    sb.append("- 当前检查: ").append(currentStep.getCheckId()).append("\n");
                }
                if (currentStep.getAcceptanceCriteria() != null && !currentStep.getAcceptanceCriteria().isEmpty()) {
                    sb.append("- 当前验收: ").append(String.join("；", currentStep.getAcceptanceCriteria())).append("\n");
                }
                if (currentStep.getOutputs() != null && !currentStep.getOutputs().isEmpty()) {
                    sb.append("- 当前输出: ").append(String.join(", ", currentStep.getOutputs())).append("\n");
                }
                // Remaining checks come from steps whose status is neither completed nor skipped
                // and that carry a non-blank check id.
                List<String> remainingChecks = plan.getSteps() != null
                        ? plan.getSteps().stream()
                        .filter(step -> !"completed".equals(step.getStatus()) && !"skipped".equals(step.getStatus()))
                        .map(ExecutionPlan.PlanStep::getCheckId)
                        .filter(value -> value != null && !value.isBlank())
                        .toList()
                        : List.of();
                if (!remainingChecks.isEmpty()) {
                    sb.append("- 剩余检查: ").append(String.join(" -> ", remainingChecks)).append("\n");
                }
            }
        }
        sb.append("\n");
        return sb.toString();
    }

    private List<String> toStringList(Object value) {
        // Turns a list into strings and drops blank ones; any non-list value gives an empty list.
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).filter(item -> item != null && !item.isBlank()).toList();
        }
        return List.of();
    }

    /**
     * Controls when reference SQL is shown: always on the first iteration, which also records the
     * injection flag; again after a recent SQL error; otherwise not.
     */
    private boolean shouldInjectVerifiedQueryHints(AgentContext context, List<ReActResult.ReActStep> steps) {
        if (steps == null || steps.isEmpty()) {
            // No step history yet — first iteration, safe to inject
            context.put("verifiedQueryHintsInjected", true);
            return true;
        }
        // SQL error in recent steps → inject hints for correction
        if (hasRecentSqlError(steps)) {
            return true;
        }
        // Already injected once — don't repeat
        if (Boolean.TRUE.equals(context.get("verifiedQueryHintsInjected"))) {
            return false;
        }
        // Hints were skipped initially but now data exists — don't inject, the LLM
        // should work from real results. If it makes errors, the error-triggered path
        // above will re-inject hints.
        return false;
    }

    /**
     * Looks at the last three steps at most; a blocked step with blockType sql_verification, or a
     * failed step whose error contains "structural" or "SQL" (case-sensitive), counts.
     */
    private boolean hasRecentSqlError(List<ReActResult.ReActStep> steps) {
        if (steps == null || steps.isEmpty()) return false;
        int checkCount = Math.min(3, steps.size());
        for (int i = steps.size() - checkCount; i < steps.size(); i++) {
            ReActResult.ReActStep step = steps.get(i);
            if (step.getObservation() == null) continue;
            // Check for blockType = "sql_verification" or structural errors
            if (step.getObservation().isBlocked()) {
                Object result = step.getObservation().getResult();
                if (result instanceof Map) {
                    Object blockType = ((Map<?, ?>) result).get("blockType");
                    if ("sql_verification".equals(blockType)) return true;
                }
            }
            // Also check for common SQL error patterns in error messages
            if (!step.getObservation().isSuccess()) {
                String error = step.getObservation().getError();
                if (error != null && (error.contains("structural") || error.contains("SQL"))) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    Map<String, Map<String, Object>> extractSchemasFromSteps(List<ReActResult.ReActStep> steps) {
        Map<String, Map<String, Object>> schemas = new LinkedHashMap<>();
        if (steps == null) return schemas;
        for (ReActResult.ReActStep step : steps) {
            if (step.getAction() == null || step.getObservation() == null) continue;
            String tool = step.getAction().getTool();
            if (!step.getObservation().isSuccess()) continue;
            Object resultObj = step.getObservation().getResult();
            if (!(resultObj instanceof Map)) continue;
            Map<String, Object> result = (Map<String, Object>) resultObj;
            // getTableSchema results are keyed by their table field; results without it are
            // skipped.
            if ("getTableSchema".equals(tool)) {
                String tableName = (String) result.get("table");
                if (tableName != null) {
                    schemas.put(tableName, result);
                }
            } else if ("getMultiTableSchema".equals(tool)) {
                // getMultiTableSchema results carry a schemas map of table name to schema; entries
                // that are not maps are skipped.
                Object schemasObj = result.get("schemas");
                if (schemasObj instanceof Map) {
                    Map<String, Object> multiSchemas = (Map<String, Object>) schemasObj;
                    for (Map.Entry<String, Object> e : multiSchemas.entrySet()) {
                        if (e.getValue() instanceof Map) {
                            schemas.put(e.getKey(), (Map<String, Object>) e.getValue());
                        }
                    }
                }
            }
        }
        return schemas;
    }

    /**
     * 格式化 Schema 为 DDL 形式
     * <p>
     * 将表结构格式化为类似 SQL DDL 的形式，便于 LLM 理解
     */
    private String formatSchemaAsDDL(String tableName, Map<String, Object> schema) {
        // Renders a comment-style DDL, for example "-- orders", "  id BIGINT -- order id", then "
        // PARTITIONED BY: dt".
        StringBuilder sb = new StringBuilder();
        sb.append("-- ").append(tableName).append("\n");

        // 列信息
        Object columnsObj = schema.get("columns");
        Object partColsObj = schema.get("partitionColumns");

        // Column lines are produced only when columns is a list of maps with name, type and
        // optional comment.
        if (columnsObj instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> columns = (List<Map<String, Object>>) columnsObj;
            for (Map<String, Object> col : columns) {
                sb.append("  ").append(col.get("name"))
                        .append(" ").append(col.get("type"));
                Object comment = col.get("comment");
                if (comment != null && !comment.toString().isEmpty()) {
                    sb.append(" -- ").append(comment);
                }
                sb.append("\n");
            }
        }

        // 分区列信息
        if (partColsObj instanceof List && !((List<?>) partColsObj).isEmpty()) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> partCols = (List<Map<String, Object>>) partColsObj;
            sb.append("  PARTITIONED BY: ");
            for (int i = 0; i < partCols.size(); i++) {
                sb.append(partCols.get(i).get("name"));
                if (i < partCols.size() - 1) sb.append(", ");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * 判断是否需要向 messages 注入 MaxCompute SQL 语法参考
     * <p>
     * 条件：计划中第一个 pending 步骤的工具是 executeQuery
     */
    private boolean shouldInjectSqlReference(AgentContext context,
                                              Map<String, Map<String, Object>> collectedSchemas) {
        // Looks at the first step with status exactly pending; steps with a null status are not
        // considered here.
        ExecutionPlan plan = context.getPlan();
        if (plan == null || plan.getSteps() == null) return false;
        // 如果有 pending 步骤，且下一个 pending 是 executeQuery
        return plan.getSteps().stream()
                .filter(s -> "pending".equals(s.getStatus()))
                .findFirst()
                .map(s -> "executeQuery".equals(s.getTool()))
                .orElse(false);
    }

    /**
     * 获取精简的 MaxCompute SQL 语法参考
     */
    private String getMaxComputeSqlReference() {
        // Static syntax reference covering types, unsupported syntax, function mappings, date
        // format letters and execution limits.
        return """
                ### MaxCompute SQL 语法参考（必须遵守）
                
                **数据类型（ODPS 1.0 默认）：**
                - 整数: BIGINT（无 INT/INTEGER，除非启用 ODPS2）
                - 浮点: DOUBLE（无 FLOAT，除非启用 ODPS2）
                - 字符串: STRING（无 VARCHAR/TEXT，除非启用 ODPS2）
                - 日期: DATE, DATETIME, STRING 三种类型
                  - DATE 列比较: 直接用字符串 WHERE dt = '2024-06-18'
                  - ⚠️ TO_DATE() 返回 DATETIME（不是 DATE），禁止用 TO_DATE() 与 DATE 列比较
                - 启用 ODPS2 类型: set odps.sql.type.system.odps2=true;
                
                **禁用语法（MaxCompute 不支持）：**
                - ILIKE → TOLOWER(col) LIKE '%keyword%'
                - ::type → CAST(expr AS type)
                - LIMIT ... OFFSET → ROW_NUMBER() 分页
                - SELECT DISTINCT ON → ROW_NUMBER() OVER(PARTITION BY ...)
                - WITH RECURSIVE → 多步 INSERT 或固定层数自连接
                - INFORMATION_SCHEMA: 仅用于元数据治理、权限审计、成本分析、血缘追踪等运维类查询；日常查表/查字段优先使用 listTables/getTableSchema/getMultiTableSchema 工具，或 MaxCompute SHOW TABLES/DESC table_name（注意 SHOW TABLES 只列当前项目表，不能替代跨项目元数据查询）
                
                **函数映射（标准SQL/MySQL → MaxCompute）：**
                - NOW() → GETDATE()
                - IFNULL/ISNULL → NVL(a,b)
                - DATE_FORMAT → TO_CHAR(d,'yyyy-mm-dd')
                - GROUP_CONCAT/STRING_AGG → WM_CONCAT(',', col)（注意：第一个参数必须是常量字符串分隔符，第二个参数是列名）
                - ⚠️ WM_CONCAT 正确用法：WM_CONCAT(',', privilege_type)，禁止写成 WM_CONCAT(privilege_type, ',')
                - DATE_SUB(d, INTERVAL n DAY) → DATEADD(d, -n, 'dd')
                - DATEDIFF(d1, d2) → DATEDIFF(d1, d2, 'dd')（三参数）
                - EXTRACT(YEAR FROM d) → YEAR(d) / MONTH(d) / DAY(d)
                
                **日期格式符：** yyyy=年, mm=月, dd=日, hh=时, mi=分, ss=秒
                
                **执行限制：**
                - SQL 长度 ≤ 2MB, SELECT 输出 ≤ 10000 行
                - 分区表查询必须指定分区条件
                - MAPJOIN 小表总大小 ≤ 512MB
                """;
    }

    // ============ 语义层增强调用 ============

    /**
     * 生成语义层增强（使用默认请求参数，失败返回 null）
     */
    public String generateEnhancement(String prompt, String connectionId) {
        // Uses null options, which later select the enhancement defaults.
        return generateEnhancement(prompt, connectionId, null);
    }

    /**
     * 生成语义层增强（返回 String，失败返回 null）
     */
    public String generateEnhancement(String prompt, String connectionId, LLMClient.RequestOptions requestOptions) {
        // Non-throwing wrapper: returns null when no client is configured, when the reply is
        // blank, or when any exception occurs, logging the elapsed time in each case.
        log.info("[PromptManager] Generating enhancement for connectionId={}, promptLength={}",
                connectionId, prompt != null ? prompt.length() : 0);

        if (llmClient == null || !llmClient.isConfigured()) {
            log.warn("[PromptManager] LLM client not configured, returning null for fallback");
            return null;
        }

        long startTime = System.currentTimeMillis();
        try {
            // Delegates to the throwing variant so the request setup lives in one place.
            String response = generateEnhancementOrThrow(prompt, connectionId, requestOptions);
            long elapsedMs = System.currentTimeMillis() - startTime;
            if (response == null || response.isBlank()) {
                log.warn("[PromptManager] LLM returned empty response after {}ms", elapsedMs);
                return null;
            }
            log.info("[PromptManager] Enhancement completed in {}ms, response length={}",
                    elapsedMs, response.length());
            return response;
        } catch (Exception e) {
            long elapsedMs = System.currentTimeMillis() - startTime;
            log.error("[PromptManager] Enhancement failed after {}ms: {}", elapsedMs, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 生成语义层增强（抛异常版本）。
     * 调用方可通过 catch 区分 LLM 异常（如超时、IO 错误）与空响应。
     *
     * @param prompt   Prompt 文本
     * @param connectionId 数据库连接 ID（用于日志追踪）
     * @param requestOptions 请求参数，为 null 时使用增强默认参数
     * @return LLM 响应文本
     * @throws IllegalStateException LLM 客户端未配置时抛出；调用 LLM 时的异常向上冒泡
     */
    public String generateEnhancementOrThrow(String prompt, String connectionId,
                                              LLMClient.RequestOptions requestOptions) {
        // Throws IllegalStateException when no configured client exists; other failures from the
        // LLM call propagate to the caller.
        log.info("[PromptManager] Generating enhancement (throwing) for connectionId={}, promptLength={}",
                connectionId, prompt != null ? prompt.length() : 0);

        if (llmClient == null || !llmClient.isConfigured()) {
            throw new IllegalStateException("LLM client not configured");
        }

        // Whatever options are passed, the request group is forced to SEMANTIC_ENHANCEMENT; null
        // options start from the enhancement defaults.
        LLMClient.RequestOptions req = requestOptions != null
                ? requestOptions.withGroup(LLMClient.RequestGroup.SEMANTIC_ENHANCEMENT)
                : LLMClient.RequestOptions.forEnhancement().withGroup(LLMClient.RequestGroup.SEMANTIC_ENHANCEMENT);
        // The 300000 ms figure is what the log line reports when the options carry no timeout.
        int timeoutMs = req.getTimeoutMs() != null ? req.getTimeoutMs() : 300000;
        log.info("[PromptManager] Calling LLM with timeout={}ms, maxTokens={}, temperature={}, model={}",
                timeoutMs, req.getMaxTokens(), req.getTemperature(), llmClient.getModelName());

        // The system envelope is rebuilt on every call; the goal text is sent as the user prompt.
        PromptEnvelope envelope = buildEnhancementSystemPromptEnvelope();
        return llmClient.chat(envelope, prompt, req);
    }

    // ============ 语义层增强 Prompt ============

    /**
     * 语义层增强的 System Prompt Envelope（分缓存拼装版）。
     * <p>
     * 按语义维度拆分缓存段：通用规则 → TERMS 规则 → ENTITIES 规则 → METRICS 规则 →
     * JOINS 规则 → VERIFIED_QUERIES 规则 → PLAYBOOKS 规则 → CAUSAL 规则。
     */
    private PromptEnvelope buildEnhancementSystemPromptEnvelope() {
        // All enhancement segments are cached because none depend on the request; each covers one
        // section of the semantic JSON and lists the fields to return or leave out.
        SystemPromptBuilder builder = new SystemPromptBuilder();

        builder.addCached("role",
                "你是语义层增强专家。改进给定的 JSON 定义。\n\n",
                0);

        builder.addCached("general_rules", """
                核心规则：
                1. 保持原有结构和字段名不变
                2. 只返回需要增强的字段（稀疏输出）
                3. 返回纯 JSON，无解释文字
                """,
                1);

        builder.addCached("terms_rules", """
                [TERMS 增强规则]
                输出字段：id(必填), synonymsZh(3-5个), synonymsEn(3-5个), description(1-2句), type
                禁止返回：term, candidateColumns, 技术字段
                同义词优化：中文=业务别名/简称/口语化；英文=技术字段名/缩写
                """,
                10);

        builder.addCached("entities_rules", """
                [ENTITIES 增强规则]
                输出字段：id(必填), tableRole(fact/dimension/aggregate), description, primaryKey, timeField
                禁止返回：name, table 等核心字段
                """,
                11);

        builder.addCached("metrics_rules", """
                [METRICS 增强规则]
                输出字段：id(必填), synonymsZh, synonymsEn, description, relatedDimensions, unit
                禁止返回：expression, table, aggregation 等核心字段
                """,
                12);

        builder.addCached("joins_rules", """
                [JOINS 增强规则]
                输出字段：id(必填), relationshipType(one_to_one/one_to_many/many_to_one/many_to_many), sourceKey, targetKey, description, confidence(0.0-1.0)
                禁止返回：source, target, condition 等核心字段
                关系推断：fact→dimension = many_to_one
                """,
                13);

        builder.addCached("verified_queries_rules", """
                [VERIFIED_QUERIES 增强规则]
                输出字段：id, name, description, tags(trend/comparison/ranking/anomaly/validation), relatedMetrics, parameters
                参数格式：{"name":"time_range","type":"date_range","default":"last_7_days"}
                """,
                14);

        // The playbooks segment limits preferredDimensions to exact entity field names and maps
        // field traits to scenario checks.
        builder.addCached("playbooks_rules", """
                [PLAYBOOKS 增强规则]
                输出字段：id, name, description, intentSignals, suggestedPrompts, checks, preferredMetrics, preferredDimensions

                preferredDimensions 约束：
                - 只能使用上下文中提供的 entity.fields 里的精确字段名
                - fieldTraits 只是语义提示，不是字段名
                - 不要臆造 status_code、location 这类字段，除非它们明确出现在 entity.fields 中

                Field Trait → Scenario 匹配：
                AMOUNT → amount_analysis (checks: baseline_compare, dimension_split, anomaly_detect)
                CHANNEL → channel_analysis (checks: dimension_split:channel, rank_filter, delta_compare)
                CATEGORY → category_analysis (checks: dimension_split:category, rank_filter)
                TIME → trend_analysis (checks: time_range_filter, trend_analyze, delta_compare)
                USER → user_analysis (checks: group_aggregate, distribution_stat, rank_filter)
                LOCATION → location_analysis (checks: dimension_split:location, distribution_stat)
                STATUS → status_flow (checks: group_aggregate, distribution_stat)

                Atomic Checks：time_range_filter, group_aggregate, dimension_split, delta_compare, rank_filter, anomaly_detect, trend_analyze, distribution_stat
                Composed Checks：baseline_compare_atomic, channel_split_atomic, storage_topn_atomic, partition_risk_atomic

                suggestedPrompts 格式：{"text":"提示文本","category":"trend/comparison/distribution/ranking/anomaly","tags":["tag1"]}
                """,
                15);

        builder.addCached("causal_rules", """
                [CAusal Templates 增强规则]
                输出字段：id, name, description, hypothesis, independentVariables, dependentVariable, controlVariables, analysisSteps
                analysisSteps 为步骤列表，如："1. 数据准备：收集时间序列数据"
                """,
                16);

        return PromptEnvelope.fromBuilder(builder);
    }

    // ============ Fallback System Prompt ============

    /**
     * 构建 Fallback System Prompt Envelope（分缓存拼装版）。
     * <p>
     * 当无法获取 ActiveToolSet 时使用静态 PLANNABLE_TOOLS 工具清单。
     * 段顺序：role → tools → rules → completion → grounding。
     */
    public PromptEnvelope buildFallbackSystemPromptEnvelope() {
        // Fallback act envelope without any context: fixed role, static tool list, rules,
        // completion and grounding, with no SQL constraints, profile, contract, memory or
        // checklist.
        SystemPromptBuilder builder = new SystemPromptBuilder();

        builder.addCached("role",
                """
                你是一个数据分析助手，使用 ReAct 模式工作。

                你的工作流程:
                1. Thought: 思考当前状态和下一步行动
                2. Action: 选择并执行工具
                3. Observation: 观察执行结果
                4. Reflection: 反思进展，判断是否完成

                第一原则：先理解任务画像和完成合同，再决定工具链和完成条件。不要在未完成任务目标时提前调用 finish。
                """,
                0);

        // Logged at warn level on every call so runs that reach this fallback are visible in logs.
        log.warn("[PromptManager] buildFallbackSystemPromptEnvelope called without ActiveToolSet, using static PLANNABLE_TOOLS");
        // The tool list stays uncached, as in the act envelope, even though here it comes from the
        // static whitelist.
        builder.addUncached("activeTools", "可用工具:\n" + buildRuntimeToolListFromActiveToolSet(null), 5);

        builder.addCached("rules", taskTypeRules() + buildParallelActionPromptBlock(), 20);
        builder.addCached("completion", buildCompletionRulesSection(), 30);
        builder.addCached("grounding", buildResultRowCompletenessBlock() + buildResultGroundingBlock(), 40);

        return PromptEnvelope.fromBuilder(builder);
    }

}
