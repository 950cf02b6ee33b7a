package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.ReasoningDepth;
import com.mivelor.server.agent.core.profile.ReasoningExecutionMode;
import com.mivelor.server.agent.core.profile.TaskProfile;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.stereotype.Component;

@Component
public class PromptManager {

    private String buildDeliverablePromptBlock(Set<DeliverableType> deliverables) {
        // A null or empty set yields no section at all, not even the header.
        if (deliverables == null || deliverables.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("### 交付要求\n");
        if (deliverables.contains(DeliverableType.REPORT)) {
            sb.append("- **必须调用 saveReport 保存正式报告**\n");
            sb.append("  报告需包含：分析结论（带数据证据）、洞察与建议\n");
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
        // The finish reminder is appended whenever the set is non-empty, so a set holding only
        // ANSWER yields just the header and this line.
        sb.append("\n**重要**: 只有完成所有交付要求后才能调用 finish。\n");
        return sb.toString();
    }

    private String buildReasoningPromptBlock(ReasoningDepth depth, ReasoningExecutionMode executionMode) {
        if (depth == null || depth == ReasoningDepth.NONE) return "";
        // executionMode is not null-checked, so it must be non-null whenever depth is above NONE,
        // because a switch on a null enum throws NullPointerException.
        return switch (executionMode) {
                case MINIMAL -> buildMinimalReasoningPrompt(depth);
                case STRUCTURED -> buildStructuredReasoningPrompt(depth);
                case NATIVE_ASSISTED -> buildNativeAssistedReasoningPrompt(depth);
                };
    }

    private String buildMinimalReasoningPrompt(ReasoningDepth depth) {
        return "\n### 分析指导\n请根据任务需求进行分析和回答，注意数据的准确性和结论的合理性。\n";
    }

    private String buildStructuredReasoningPrompt(ReasoningDepth depth) {
        return analyticalReasoningRules();
    }

    private String buildNativeAssistedReasoningPrompt(ReasoningDepth depth) {
        return "\n### 分析指导\n请深入分析此问题，运用你的推理能力得出结论。可以自由探索不同的分析角度。\n";
    }

    private String buildCompletionConditionBlock(TaskProfile profile, AgentContext context) {
        StringBuilder sb = new StringBuilder();
        sb.append("只有满足以下所有条件时才能调用 finish：\n");

        CompletionContract contract = (context != null) ? context.getCompletionContract() : null;
        boolean hasCustomFinishCondition = contract != null
                && contract.getFinishPreconditions() != null
                && !contract.getFinishPreconditions().isEmpty();
        // Contract preconditions replace the deliverable-based numbered items entirely; they are
        // not merged with them.
        if (hasCustomFinishCondition) {
            int idx = 1;
            for (String precondition : contract.getFinishPreconditions()) {
                sb.append(idx++).append(". ").append(precondition).append("\n");
            }
        } else {
            // profile is only read on this branch, so it must be non-null whenever the contract
            // supplies no preconditions.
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

        // These general conditions are appended in both branches, after any numbered items.
        sb.append("- 所有 Checklist 项状态为 done 或 skipped\n");
        sb.append("- 执行计划中无 pending 步骤\n");
        sb.append("- 无待处理的确认项\n");
        sb.append("否则 finish 会被 CompletionGuard 拒绝。\n");
        return sb.toString();
    }

    private String buildRecoveryToolInstruction(String targetTool) {
        // A null or blank tool name falls back to a generic instruction rather than naming a tool.
        if (targetTool == null || targetTool.isBlank()) {
            return "1. 必须直接调用对应的工具执行此步骤\n";
        }
        return switch (targetTool) {
            case "generateChart" -> "1. 必须直接调用 generateChart 工具生成图表\n";
            case "saveReport" -> "1. 必须直接调用 saveReport 工具生成报告\n";
            case "executeQuery" -> "1. 必须直接调用 executeQuery 工具执行此步骤中的 SQL 查询\n";
            case "executeSqlSnippet" -> "1. 必须直接调用 executeSqlSnippet 工具执行 SQL 片段\n";
            case "generateSQL" -> "1. 必须直接调用 generateSQL 工具生成 SQL\n";
            // Both schema tools share one message, with the actual tool name inserted.
            case "getTableSchema", "getMultiTableSchema" -> "1. 必须直接调用 " + targetTool + " 获取表结构\n";
            default -> "1. 必须直接调用 " + targetTool + " 工具执行此步骤\n";
        };
    }

    /**
     * Like the two lookups below, this switch has no default, so a new enum constant must be added
     * here or compilation fails; null input throws NullPointerException.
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

    private String describeReasoningDepth(ReasoningDepth depth) {
        return switch (depth) {
            case NONE -> "无需推理";
            case LIGHT -> "轻度分析";
            case MEDIUM -> "中度分析";
            case DEEP -> "深度推理（假设驱动）";
            };
    }

    /**
     * An unrecognised mode yields an empty section, while a null mode throws NullPointerException
     * from the string switch.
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

    private String buildChecklistProgressSection(List<Map<String, Object>> checklist) {
        // checklist must be non-null. An entry with no status counts as pending, and an entry with
        // no title is shown under a placeholder title.
        int total = checklist.size();
        int done = 0;
        StringBuilder items = new StringBuilder();
        for (Map<String, Object> item : checklist) {
            String status = item.get("status") != null ? String.valueOf(item.get("status")) : "pending";
            String title = item.get("title") != null ? String.valueOf(item.get("title")) : "未知项";
            // "completed" counts as finished alongside "done" and "skipped", and every other
            // status, including the pending default, is left unchecked.
            boolean isDone = "done".equals(status) || "completed".equals(status) || "skipped".equals(status);
            if (isDone) done++;
            items.append(isDone ? "- [x] " : "- [ ] ").append(title).append("\n");
        }
        // Integer division rounds down, so 2 of 3 done gives 66; an empty checklist gives 0
        // instead of dividing by zero.
        int pct = total > 0 ? (done * 100 / total) : 0;
        return "## 任务进度: " + done + "/" + total + " (" + pct + "%)\n" + items;
    }

    public String buildThoughtPrompt(String goal, AgentContext context,
                                   java.util.List<ReActResult.ReActStep> steps) {
        // Delegates to the four-argument overload with null as the last argument.
        return buildThoughtPrompt(goal, context, steps, null);
    }

}
