package com.mivelor.server.agent.core;

import org.springframework.stereotype.Component;

/**
 * The class holds no state of its own. Every section calls locale() each time it is built, so
 * nothing cached here carries the language of an earlier call into a later one.
 */
@Component
public class PromptManager {

    /**
     * Legacy Type A/B/C appears in this text only so the model does not let it drive behaviour.
     * The rules tell the model to treat the contract, not the legacy type, as the source of
     * completion.
     */
    private String taskTypeRules() {
        // The English branch keeps the Chinese keywords next to the English ones so that Chinese
        // user input still matches an intent in English mode. The two branches are written
        // separately rather than translated line for line, so a keyword edited in one is not
        // picked up by the other.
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
     * The rules cap candidate hypotheses at 2 to 5 and require a report containing hypotheses,
     * evidence and confidence. These are instructions to the model, and nothing in this class
     * counts them.
     */
    private String analyticalReasoningRules() {
        // The bracketed tags [假设H1], [证据E1→H1] and [结论C1] are the same Chinese tokens in both
        // branches, and the English text tells the model never to translate them. Change a tag in
        // both branches together, or the model will emit different tokens depending on the
        // language.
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
     * This section and the output section return text with no trailing newline, while the rule
     * sections end in a blank line. Anything appended directly after them would run onto the same
     * line.
     */
    private String roleAndWorkflowSection() {
        // The English branch describes both ways of finishing: calling finish, or stating the
        // conclusion and then calling no more tools. Those options must stay the same as in the
        // completion gate and the output section.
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
     * This text only tells the model the three finish conditions; this method blocks nothing. Keep
     * the list in step with whatever CompletionGuard actually checks, or the model will plan
     * against rules that are not enforced.
     */
    private String completionGateSection() {
        // The English text names finish and NaturalStop as gated alike, and the Chinese text says
        // the same by explaining NaturalStop as simply stopping tool calls.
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
     * Both branches list the same two completion paths as the role section, (a) NaturalStop and
     * (b) finish. Renaming a path here without renaming it there gives the model conflicting
     * instructions.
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
}
