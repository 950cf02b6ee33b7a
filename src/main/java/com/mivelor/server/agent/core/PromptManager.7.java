package com.mivelor.server.agent.core;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.semantic.ColumnAliasResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

/**
 * Builds the per-turn thought prompt for the ReAct agent from the goal, the context and the
 * executed steps.
 */
@Component
public class PromptManager {

    /**
     * Usage below is guarded by a null check, so the field-name hint is simply skipped when no
     * resolver is present.
     */
    private final ColumnAliasResolver columnAliasResolver;

    /**
     * 构建思考提示词
     *
     * @param goal              用户目标
     * @param context           Agent上下文（包含之前对话的上下文信息）
     * @param steps             当前已执行的步骤（可能是压缩后的最近步骤）
     * @param compressedSummary 压缩的历史摘要（可选）
     */
    public String buildThoughtPrompt(String goal, AgentContext context, List<ReActResult.ReActStep> steps, String compressedSummary) {
        // Sections are appended in a fixed order: goal and reused results first, then steps,
        // schemas and plan, then user feedback, system directive and recovery near the end, and
        // finally the reply instructions. Moving a block changes where it sits in the prompt the
        // model reads.
        StringBuilder sb = new StringBuilder();

        sb.append("当前目标: ").append(goal).append("\n\n");

        // ★ 0. 优先注入上轮分析结论，作为本轮推理的起点
        String previousAnalysis = (String) context.get("previousAnalysis");
        // The cast above throws ClassCastException if previousAnalysis holds a non-String value.
        if (previousAnalysis != null && !previousAnalysis.isBlank()) {
            sb.append("## 上轮分析结论（供本轮参考）\n\n");
            sb.append(previousAnalysis).append("\n\n");
        }

        // ★ 前序任务查询结果复用
        Object prevQueryResults = context.get("previousQueryResults");
        if (prevQueryResults instanceof List<?> queryResults && !queryResults.isEmpty()) {
            sb.append("## 已有查询结果（可直接复用，无需重新查询）\n\n");
            sb.append("以下数据已在上轮任务中查询，可直接用于 generateChart 等工具：\n\n");

            int resultIndex = 1;
            for (Object resultObj : queryResults) {
                // Each element must be a non-null Map. Any other element throws ClassCastException
                // here, and a null element throws NullPointerException at qr.get.
                Map<String, Object> qr = (Map<String, Object>) resultObj;
                String sql = qr.get("sql") != null ? String.valueOf(qr.get("sql")) : "未知SQL";
                Object rowCount = qr.get("rowCount");
                Object columns = qr.get("columns");
                Object rows = qr.get("rows");

                sb.append("### 查询结果 ").append(resultIndex).append("\n");
                // SQL longer than 100 characters is cut. A 250-character statement shows its first
                // 100 characters followed by "...".
                sb.append("- SQL: ").append(sql.length() > 100 ? sql.substring(0, 100) + "..." : sql).append("\n");
                sb.append("- 行数: ").append(rowCount != null ? rowCount : "未知").append("\n");

                // 列信息
                if (columns instanceof List) {
                    List<?> colList = (List<?>) columns;
                    List<String> colNames = new ArrayList<>();
                    // Columns may be plain names, maps with a "name" entry, or other objects that
                    // are stringified. Nulls and maps without a name are dropped. If nothing
                    // remains, the column line is omitted.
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
                    // At most 15 rows are shown, each using the row's own toString.
                    int sampleCount = Math.min(15, rowList.size());
                    sb.append("- 数据示例（前").append(sampleCount).append("行）:\n");
                    for (int i = 0; i < sampleCount; i++) {
                        sb.append("  ").append(rowList.get(i)).append("\n");
                    }
                }

                sb.append("\n");
                resultIndex++;
            }

            sb.append("**重要提示**: 如果用户的新需求（如生成图表）可以使用上述已有数据，");
            sb.append("请直接使用 generateChart 工具的 data 参数传入数据，无需重新 executeQuery。\n\n");
        }

        // 无 TaskProfile 时注入完成合同摘要
        TaskProfile taskProfile = context.getTaskProfile();
        // The contract summary is injected only when there is no TaskProfile.
        if (taskProfile == null) {
            CompletionContract contract = context.getCompletionContract();
            if (contract != null) {
                sb.append(buildCompletionContractSummaryBlock(contract));
            }
        }

        // 兼容 legacy type 字段摘要
        String confirmedType = (String) context.get("confirmedTaskType");
        if (confirmedType != null) {
            sb.append("## 兼容标签\n\n");
            sb.append("- Legacy Type ").append(confirmedType).append("（仅供历史兼容，不决定当前执行行为）\n\n");
        }

        // ★ 低进展熔断提示
        String stagnationHint = context.get("stagnationHint") instanceof String
                ? String.valueOf(context.get("stagnationHint")) : null;
        // Only a String value is used. Any other type under this key is ignored rather than
        // stringified.
        if (stagnationHint != null && !stagnationHint.isBlank()) {
            sb.append("## 停滞提示\n\n");
            sb.append(stagnationHint).append("\n\n");
        }

        // L0-L3 上下文摘要
        sb.append(context.buildContextSummary()).append("\n");

        // L4 当前会话内的步骤（可能是压缩后的摘要）
        if (compressedSummary != null && !compressedSummary.isBlank()) {
            sb.append("## 历史步骤摘要（已压缩）\n\n");
            sb.append(compressedSummary).append("\n\n");
        }

        if (steps != null && !steps.isEmpty()) {
            // The heading depends only on compressedSummary being non-null. A blank summary still
            // gets the "recent steps" heading even though no summary block was written above.
            sb.append(compressedSummary != null ? "最近的步骤:\n" : "已完成的步骤:\n");
            int renderedIndex = 1;
            int runEnd;
            // 连续相同失败合并为一条，只渲染最后一步
            for (int i = 0; i < steps.size(); i = runEnd + 1) {
                runEnd = i;
                while (runEnd + 1 < steps.size() && hasSameFailureFingerprint(steps.get(runEnd), steps.get(runEnd + 1))) {
                    runEnd++;
                }

                ReActResult.ReActStep s = steps.get(runEnd);
                sb.append(renderedIndex).append(". ");
                sb.append("行动: ").append(s.getAction() != null ? s.getAction().getTool() : "无").append("\n");
                if (s.getObservation() != null) {
                    // Blocked is checked before success, so a blocked observation never goes
                    // through the success formatting.
                    if (s.getObservation().isBlocked()) {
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
                            // If the formatter throws, the raw result's string form is used, so
                            // one bad result cannot abort the whole prompt.
                            resultSummary = ResultFormatter.formatForLLM(s.getObservation().getResult());
                        } catch (Exception e) {
                            resultSummary = String.valueOf(s.getObservation().getResult());
                        }
                        // ★ 最近步骤（最后3步）保留更多信息（截断到4000字符），其余截断到800字符
                        boolean isRecentStep = steps != null && i >= steps.size() - 3;
                        int maxLen = isRecentStep ? 4000 : 800;
                        // For example, a 5000-character summary on a recent step keeps its first
                        // 4000 characters plus the cache marker.
                        if (resultSummary.length() > maxLen) {
                            resultSummary = resultSummary.substring(0, maxLen) + "...(已截断，完整结果已缓存)";
                        }
                        sb.append("   结果: ").append(resultSummary).append("\n");
                    } else {
                        sb.append("   结果: 失败 - ").append(s.getObservation().getError()).append("\n");
                        // runEnd - i counts the identical failures that were folded into this
                        // entry. In the A, B, B, B, C example this prints 2.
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
            // This scans backwards and stops at the first failed observation that has an error, so
            // only the most recent failure is described.
            for (int i = steps.size() - 1; i >= 0; i--) {
                ReActResult.ReActStep s = steps.get(i);
                if (s.getObservation() != null && !s.getObservation().isSuccess()
                        && s.getObservation().getError() != null) {
                    String error = s.getObservation().getError();
                    String errorCode = OdpsErrorDetector.extractErrorCode(error);
                    String commonCause = OdpsErrorDetector.getCommonCause(error);
                    String suggestion = OdpsErrorDetector.getSuggestion(error);

                    sb.append("## 最近 SQL 失败上下文\n");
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
        // Earlier-round schemas go in first, so tables seen in the current steps replace them.
        // LinkedHashMap keeps a replaced key in its original position, so the output order follows
        // first appearance. The cast is unchecked: a value that is not a Map only fails, with
        // ClassCastException, when read in the loops below.
        if (prevSchemas instanceof Map) {
            collectedSchemas.putAll((Map<String, Map<String, Object>>) prevSchemas);
        }

        // 2. 从当前步骤中提取 schema（覆盖同名表）
        collectedSchemas.putAll(extractSchemasFromSteps(steps));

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
                // A table counts as partitioned only when partitionColumns is a non-empty List.
                // The "do not call getTablePartitions" warning appears only when every known table
                // fails that test.
                if (partCols instanceof List && !((List<?>) partCols).isEmpty()) {
                    allNonPartitioned = false;
                    partSummary.append("- ").append(tName).append(": 分区表 (分区列: ").append(partCols).append(")\n");
                } else {
                    partSummary.append("- ").append(tName).append(": 非分区表\n");
                }
            }
            sb.append("## 已知表分区状态\n\n");
            sb.append(partSummary);
            if (allNonPartitioned) {
                sb.append("\n⚠️ 上述相关表均非分区表，不要调用 getTablePartitions。\n");
            }
            sb.append("\n");
        }

        // ★ 字段名动态提示
        if (!collectedSchemas.isEmpty() && columnAliasResolver != null) {
            // 构建 tableName → columns Map
            Map<String, Collection<String>> schemaColumns = new LinkedHashMap<>();
            for (Map.Entry<String, Map<String, Object>> entry : collectedSchemas.entrySet()) {
                Object columnsObj = entry.getValue().get("columns");
                if (columnsObj instanceof Map) {
                    // Only schemas whose "columns" value is a Map contribute names, taken from its
                    // key set. Any other shape is left out of the alias hint.
                    schemaColumns.put(entry.getKey(), ((Map<String, ?>) columnsObj).keySet());
                }
            }
            String dynamicHint = columnAliasResolver.generateMappingHint(schemaColumns);
            if (dynamicHint != null && !dynamicHint.isEmpty()) {
                sb.append("## 字段名提示\n\n");
                sb.append(dynamicHint);
            }
        }

        // 按需注入 MaxCompute SQL 参考
        if (shouldInjectSqlReference(context, collectedSchemas)) {
            sb.append(getMaxComputeSqlReference()).append("\n");
        }

        // ★ 历史归档索引
        Object manifestObj = context.get("archiveManifest");
        if (manifestObj instanceof String manifestStr && !manifestStr.isBlank()) {
            sb.append("## 历史归档索引\n\n");
            sb.append(manifestStr).append("\n\n");
        }

        // 执行计划
        ExecutionPlan plan = context.getPlan();
        if (plan != null && plan.getSteps() != null) {
            sb.append("## 执行计划（按顺序执行待办步骤，不要跳过）\n\n");
            int completedCount = 0;
            int totalCount = plan.getSteps().size();
            for (int i = 0; i < totalCount; i++) {
                ExecutionPlan.PlanStep ps = plan.getSteps().get(i);
                String stepStatus = ps.getStatus() != null ? ps.getStatus() : "pending";
                // A null status is treated as pending, and any unrecognised status also gets the
                // pending icon.
                String status = switch (stepStatus) {
                    case "completed" -> "✅";
                    case "skipped" -> "⏭️";
                    case "running" -> "🔄";
                    case "failed" -> "❌";
                    default -> "⏳";
                };
                // Both completed and skipped steps count as progress and are shown without
                // description or arguments. For example, 5 steps with 2 completed and 1 skipped
                // print 3/5. Running and failed steps do not count.
                if ("completed".equals(stepStatus) || "skipped".equals(stepStatus)) {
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
                        // The SQL preview is capped at 80 characters plus "...".
                        if (sql.length() > 80) sql = sql.substring(0, 80) + "...";
                        sb.append(" [SQL: ").append(sql).append("]");
                    }
                    // 显示 tables 参数，帮助 LLM 判断 getMultiTableSchema 是否涉及非分区表
                    if (ps.getArgs() != null && ps.getArgs().containsKey("tables")) {
                        Object tablesObj = ps.getArgs().get("tables");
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
            sb.append("\n当前进度: ").append(completedCount).append("/").append(totalCount).append(" 步\n\n");
            sb.append("⚠️ 你必须严格按照执行计划执行，只能调用下一个 ⏳ 步骤对应的工具。");
            sb.append("禁止调用计划中不存在的工具（如计划无 saveReport 则不要调用）。\n");
            sb.append("例外：如果下一个 ⏳ 步骤是 getTablePartitions，但前面 getMultiTableSchema 返回的所有表 isPartitioned=false，");
            sb.append("则跳过该步骤，直接执行再下一步。\n");
            sb.append("若用户紧急输入匹配某个已注册的 native tool 名称（如 listSessionArchive 等），应立即调用该工具而非继续原计划。\n\n");
        } else {
            // ★ 无计划时注入决策指引
            sb.append("## 决策指引\n\n");
            sb.append("本任务未预先生成步骤化执行计划，请根据用户目标与上下文自主判断下一步：\n");
            sb.append("- 简单问答/上下文汇总/单工具任务：直接回答或调用相应工具，无需调用 plan\n");
            sb.append("- 复杂多步任务（先取 schema → 写 SQL → 聚合/可视化）或你对路径不确定：主动调用 plan 工具生成分步计划\n");
            sb.append("- 用户输入**匹配某个已注册的 native tool 名称**（如 listSessionArchive、readSessionArchive、grepSessionArchive 等）：优先调用对应 native function，不要把该名字当作数据库表名、SQL 关键字或代码符号处理\n");
            sb.append("- 当用户意图指向**历史会话 / 之前对话 / 归档内容**（如“之前的”、“上次”、“历史”、“归档”、“检索会话”、“我之前问过…”）：优先调用 listSessionArchive（枚举） / grepSessionArchive（关键词搜索） / readSessionArchive（读取详情）三件套，**不要使用 searchSqlKnowledge**（后者仅检索 SQL 语法知识库，与会话历史无关）\n");
            sb.append("- 任务完成：调用 finish 给出最终回复\n\n");
        }

        // 紧急用户反馈（最高优先级注入）
        String feedback = context.getUserFeedback();
        if (feedback != null && !feedback.isBlank()) {
            sb.append("## 🔴 用户紧急指令（最高优先级）\n\n");
            sb.append("用户要求：").append(feedback).append("\n\n");
            sb.append("**必须立即响应用户的指令，优先于执行计划中的其他步骤。**\n\n");
        }

        // System 指令
        String systemDirective = context.getSystemDirective();
        if (systemDirective != null && !systemDirective.isBlank()) {
            sb.append("\n[System Directive]\n").append(systemDirective).append("\n");
        }

        String recoveryStep = context.getRecoveryPendingStep();
        Integer recoveryStepIndex = context.getRecoveryPendingStepIndex();
        String recoveryTargetTool = context.getRecoveryTargetTool();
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
            sb.append(toolInstruction);
            sb.append("2. 不要进行额外的知识搜索或分析\n");
            sb.append("3. 执行完成后再考虑调用 finish\n\n");
        }

        // 强制恢复提示：连续无进展时的紧急指令
        Boolean forceRecovery = (Boolean) context.get("forceRecoveryPrompt");
        // This flag is one-shot and is removed from the context once rendered. The recovery block
        // above repeats on every call while recoveryPendingStep is set. When both are present,
        // both blocks appear. A null target tool falls back to executeQuery.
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
            sb.append("4. 立即调用 `").append(recoveryTargetTool != null ? recoveryTargetTool : "executeQuery").append("` 完成此步骤\n\n");
            // 一次性消费：注入后立即清除标记
            context.remove("forceRecoveryPrompt");
        }

        // 模板执行引导
        String templateGuidance = buildTemplateExecutionGuidanceBlock(context, steps);
        if (!templateGuidance.isEmpty()) {
            sb.append(templateGuidance).append("\n");
        }

        // 推理阶段提示
        String reasoningPhasePrompt = buildReasoningPhasePrompt(context, steps);
        if (!reasoningPhasePrompt.isEmpty()) {
            sb.append(reasoningPhasePrompt);
        }

        // This counts raw steps, not the merged entries rendered above. Any executed step switches
        // the prompt to the short follow-up instructions.
        int stepCount = steps != null ? steps.size() : 0;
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
            // The conclusion checklist is added only once every plan step is completed and at
            // least one step exists.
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

        // The context may have been changed by this call, since forceRecoveryPrompt is removed
        // when it was rendered.
        return sb.toString();
    }
}
