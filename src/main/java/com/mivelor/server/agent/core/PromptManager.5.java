package com.mivelor.server.agent.core;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.ReasoningDepth;
import com.mivelor.server.agent.core.profile.ReasoningExecutionMode;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.memory.AgentMemorySnapshot;
import com.mivelor.server.agent.memory.MemoryManager;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PromptManager {

    private static final Logger log = LoggerFactory.getLogger(PromptManager.class);
    private final SkillRegistry skillRegistry;
    private final MemoryManager memoryManager;

    /**
     * Build a lightweight chat-mode system prompt.
     * Unlike ReAct mode, NO tools, intent prompts, deliverable prompts, or completion rules.
     * Just: role + output style (if not default).
     */
    public PromptEnvelope buildChatSystemPrompt(AgentContext context, OutputStyle outputStyle) {
        // Chat mode gets only the role and, optionally, the output style. No tools, intent or
        // completion rules are added, unlike the ReAct prompt.
        SystemPromptBuilder builder = new SystemPromptBuilder();
        builder.addCached("role",
                "你是一个数据分析助手。\n\n" +
                "写 SQL 前请先获取表结构，确保字段名和分区条件正确。"
                , 0);
        // The style section is added only for a non-null, non-default style, so the default style
        // leaves the envelope with the role alone.
        if (outputStyle != null && !outputStyle.isDefault()) {
            builder.addUncached("style", outputStyle.getPromptSuffix(), 0);
        }
        return PromptEnvelope.fromBuilder(builder);
    }

    private String buildCompletionRulesSection() {
        // Both language variants must carry the same rules. The English one still asks for the
        // summary body in Chinese, so it uses the same headings as the Chinese variant.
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

    private String buildMemoryContextSection(AgentContext context) {
        if (context == null) return null;
        StringBuilder sb = new StringBuilder();
        // Inject relevant agent memories for the current goal
        if (context.getGoal() != null) {
            // A failed memory lookup is logged at debug level and swallowed, so the prompt is
            // still built with only the domain and table lines.
            try {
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
        if (selectedDomains != null && !selectedDomains.isEmpty()) {
            sb.append("已选语义域: ").append(String.join(", ", selectedDomains)).append("\n");
        }
        // Inject analyzed table names
        if (context.getTableContexts() != null && !context.getTableContexts().isEmpty()) {
            // Table contexts without a "tableName" entry are dropped, so the line is omitted when
            // none of them carry one.
            List<String> tableNames = context.getTableContexts().stream()
                    .map(m -> m.get("tableName"))
                    .filter(name -> name != null)
                    .collect(Collectors.toList());
            if (!tableNames.isEmpty()) {
                sb.append("已分析的表: ").append(String.join(", ", tableNames)).append("\n");
            }
        }
        // Returns null rather than an empty string when there is no memory, domain or table text,
        // so callers must null-check.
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
        // Defaults to the DEFAULT output style and no active tool set, so the runtime tool list is
        // built from null.
        return buildProfileAwarePrompt(profile, mode, context, checklist, OutputStyle.DEFAULT, null);
    }

    private String buildProfileAwarePrompt(TaskProfile profile, String mode,
                                           AgentContext context,
                                           List<Map<String, Object>> checklist,
                                           OutputStyle outputStyle) {
        // Same as the full overload with no active tool set.
        return buildProfileAwarePrompt(profile, mode, context, checklist, outputStyle, null);
    }

    private String buildProfileAwarePrompt(TaskProfile profile, String mode,
                                           AgentContext context,
                                           List<Map<String, Object>> checklist,
                                           OutputStyle outputStyle,
                                           com.mivelor.server.agent.core.tools.ActiveToolSet activeToolSet) {
        // The profile must be non-null because its intent, deliverables and attributes are read
        // directly. The context may be null and then contributes no contract block. Sections are
        // appended in a fixed order, and the finish reminder always comes last.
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
        sb.append(buildCompletionContractSummaryBlock(context != null ? context.getCompletionContract() : null));
        // Available tools — depend on the mode
        sb.append("可用工具:\n");
        // Plan and clarify modes always use the plannable catalog and ignore activeToolSet. Every
        // other mode, including a null mode, gets the runtime tool list.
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
        sb.append(buildResultRowCompletenessBlock());
        sb.append(buildResultGroundingBlock());

        // Parallel action hint — encourages batching of independent calls
        sb.append(buildParallelActionPromptBlock());

        // Reasoning depth — tells the LLM how much analysis to perform
        // Read reasoningExecutionMode from profile attribute
        Object executionModeObj = profile.getAttribute("reasoningExecutionMode");
        // The execution mode falls back to MINIMAL when the attribute is missing, an empty string,
        // another type, or a string that is not an exact constant name. The match is
        // case-sensitive, so "minimal" logs a warning and still ends up as MINIMAL.
        ReasoningExecutionMode executionMode = ReasoningExecutionMode.MINIMAL;
        if (executionModeObj instanceof String s && !s.isEmpty()) {
            try {
                executionMode = ReasoningExecutionMode.valueOf(s);
            } catch (IllegalArgumentException e) {
                log.warn("[PromptManager] Invalid reasoningExecutionMode value: {}", s);
            }
        } else if (executionModeObj instanceof ReasoningExecutionMode execMode) {
            executionMode = execMode;
        }
        // The reasoning block is skipped only for NONE. The execution mode resolved above is used
        // only inside that block.
        if (profile.getReasoningDepth() != com.mivelor.server.agent.core.profile.ReasoningDepth.NONE) {
            sb.append(buildReasoningPromptBlock(profile.getReasoningDepth(), executionMode));
        }

        // Mode-specific constraints — plan/execute/clarify
        if (mode != null && !mode.isBlank()) {
            sb.append("\n\n").append(buildModeConstraintSection(mode));
        }

        // Checklist progress — if available
        if (checklist != null && !checklist.isEmpty()) {
            sb.append("\n\n").append(buildChecklistProgressSection(checklist));
        }

        // Completion conditions — when to finish
        sb.append("\n\n### 完成条件\n");
        sb.append(buildCompletionConditionBlock(profile, context));

        // Output language/style
        sb.append("\n\n- 输出语言跟随用户输入语言\n");
        // A non-default style suffix goes after the language rule and before the closing finish
        // reminder.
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
        StringBuilder sb = new StringBuilder();
        sb.append("### 任务画像\n");
        // Intent
        if (profile.getPrimaryIntent() != null) {
            sb.append("- 主要意图: ").append(describeIntent(profile.getPrimaryIntent())).append("\n");
        }
        // Deliverables
        java.util.Set<com.mivelor.server.agent.core.profile.DeliverableType> deliverables = profile.getDeliverables();
        if (deliverables != null && !deliverables.isEmpty()) {
            sb.append("- 需要交付: ");
            List<String> deliverableDescs = new ArrayList<>();
            for (com.mivelor.server.agent.core.profile.DeliverableType type : deliverables) {
                deliverableDescs.add(describeDeliverable(type));
            }
            // Deliverables are joined with " + " in the set's iteration order.
            sb.append(String.join(" + ", deliverableDescs)).append("\n");
        }
        // Reasoning depth
        if (profile.getReasoningDepth() != null
                && profile.getReasoningDepth() != com.mivelor.server.agent.core.profile.ReasoningDepth.NONE) {
            sb.append("- 分析深度: ").append(describeReasoningDepth(profile.getReasoningDepth())).append("\n");
        }
        // Evidence requirement
        if (profile.getEvidenceRequirement() != null && profile.getEvidenceRequirement().requiresEvidence()) {
            // The raw enum constant name is emitted, and only when the requirement reports that
            // evidence is needed.
            sb.append("- 证据要求: ").append(profile.getEvidenceRequirement().name()).append("\n");
        }
        sb.append("\n");
        // This rule is always appended, so the block is never just a heading even when every
        // profile field is null or empty.
        sb.append("第一原则：根据任务画像完成所有交付要求，不要在未完成任务目标时提前调用 finish。\n\n");
        return sb.toString();
    }

    private String buildCompletionContractSummaryBlock(CompletionContract contract) {
        // Returns an empty string for a missing contract so the caller can append it
        // unconditionally.
        if (contract == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("### 执行合同\n");
        if (contract.getRequiredDeliverables() != null && !contract.getRequiredDeliverables().isEmpty()) {
            // Deliverable sets are printed with List.toString on their enum names, so two entries
            // render as "[X, Y]".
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
        if (contract.getAllowedTools() != null && !contract.getAllowedTools().isEmpty()) {
            // Allowed tools are shown only if they are "finish" or a name the skill registry
            // resolves, so the model never sees a tool it cannot call. If none survive, the whole
            // line is left out.
            List<String> visibleTools = contract.getAllowedTools().stream()
                    .filter(tool -> "finish".equals(tool) || skillRegistry.getSkill(tool) != null)
                    .toList();
            if (!visibleTools.isEmpty()) {
                sb.append("- 允许工具: ").append(visibleTools).append("\n");
            }
        }
        if (contract.getFinishPreconditions() != null && !contract.getFinishPreconditions().isEmpty()) {
            sb.append("- finish 前置条件: ").append(contract.getFinishPreconditions()).append("\n");
        }
        if (contract.getStopConditions() != null && !contract.getStopConditions().isEmpty()) {
            sb.append("- 停止条件: ").append(contract.getStopConditions()).append("\n");
        }
        // This line is always written once a contract exists, even when every other field is
        // empty, so the block always has a heading and this line.
        sb.append("- 允许部分完成: ").append(contract.isAllowPartialCompletion() ? "是" : "否").append("\n");
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Build intent-specific prompt instructions based on the recognized PrimaryIntent.
     * Provides focused guidance on what the user wants.
     */
    private String buildIntentPromptBlock(com.mivelor.server.agent.core.profile.PrimaryIntent intent) {
        // A null intent adds nothing. The default branch also gives no block for any intent
        // without its own case, so a new constant needs a case here to get instructions.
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

}
