package com.mivelor.server.agent.core;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class PromptManager {

    /**
     * Builds the phase block for the current reasoning phase. It returns "" when there is no
     * context, reasoning is inactive or the phase is null, and in those cases any pending guard
     * warning is left in the context.
     */
    public String buildReasoningPhasePrompt(AgentContext context, List<ReActResult.ReActStep> steps) {
        if (context == null || !context.isReasoningActive()) return "";

        String phase = context.getReasoningPhase();
        if (phase == null) return "";

        // Only a non-blank String counts as a warning. Any other value in this slot is ignored,
        // but the slot is still removed at the end.
        String guardWarnings = null;
        Object gw = context.get("reasoningGuard.lastWarnings");
        if (gw instanceof String && !((String) gw).isBlank()) {
            guardWarnings = (String) gw;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## 当前推理阶段: ").append(phase.toUpperCase()).append("\n\n");

        // Template guidance goes above the phase text. It is passed the step history so it can
        // decide whether to repeat the reference SQL.
        String templateGuidance = buildTemplateExecutionGuidanceBlock(context, steps);
        if (!templateGuidance.isEmpty()) {
            sb.append(templateGuidance).append("\n");
        }

        // Phase names are case-sensitive. An unknown phase still gets the header, the template
        // block and any warnings, but no phase text.
        switch (phase) {
            case "hypothesize":
                sb.append("你正处于「假设生成」阶段。在执行任何查询之前，请先提出候选假设。\n\n");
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
                        // Evidence is matched by the string form of the hypothesis id. Evidence
                        // stored under a key that matches no hypothesis is not listed here,
                        // although the evidence phase lists every key.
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
                // A new guard is created on every call, so contradiction formatting can only
                // depend on the context passed in.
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
                sb.append("5. 综合完成后，调用 saveReport 生成报告\n\n");
                break;
            default:
                break;
        }

        if (guardWarnings != null) {
            sb.append("## ⚠️ 推理质量提示\n");
            sb.append(guardWarnings).append("\n");
        }

        // The warning is removed even when nothing was appended, so each stored warning shows in
        // at most one phase prompt.
        context.remove("reasoningGuard.lastWarnings");
        return sb.toString();
    }

    /**
     * Overload without step history. With null steps, reference SQL counts as a first iteration
     * and sets the injected flag.
     */
    public String buildTemplateExecutionGuidanceBlock(AgentContext context) {
        return buildTemplateExecutionGuidanceBlock(context, null);
    }

    public String buildTemplateExecutionGuidanceBlock(AgentContext context, List<ReActResult.ReActStep> steps) {
        if (context == null) {
            return "";
        }
        Map<String, Object> templateMatch = context.getTemplateMatch();
        if (templateMatch == null || templateMatch.isEmpty()) {
            return "";
        }

        String matchType = templateMatch.get("matchType") != null ? String.valueOf(templateMatch.get("matchType")) : "";
        // Match types are compared ignoring case. A missing matchType means a full template match
        // unless partialMatch is true.
        boolean isHintOnlyMatch = "HINT_ONLY".equalsIgnoreCase(matchType);
        boolean isPartialMatch = Boolean.TRUE.equals(templateMatch.get("partialMatch"))
                || "PARTIAL_DOMAIN_MATCH".equalsIgnoreCase(matchType);

        StringBuilder sb = new StringBuilder();
        // Partial match wins over hint-only when both apply. Partial blocks show only the domain,
        // with no scenario or checks.
        if (isPartialMatch) {
            sb.append("## 领域知识参考\n\n");
            sb.append("- 领域: ").append(templateMatch.getOrDefault("packName", templateMatch.get("packId"))).append("\n");
        } else if (isHintOnlyMatch) {
            sb.append("## 语义提示参考\n\n");
            sb.append("- 候选领域: ").append(templateMatch.getOrDefault("packName", templateMatch.get("packId"))).append("\n");
            Object scenarioName = templateMatch.getOrDefault("scenarioName", templateMatch.get("scenarioId"));
            if (scenarioName != null && !String.valueOf(scenarioName).isBlank()) {
                sb.append("- 关联场景: ").append(scenarioName).append("\n");
            }
            Object confidence = templateMatch.get("confidence");
            // The strength line needs a numeric confidence. Values of 0.6 and above read as
            // medium, so 0.6 gives medium and 0.59 gives weak. A non-number confidence prints no
            // line.
            if (confidence instanceof Number number) {
                sb.append("- 提示强度: ")
                        .append(number.doubleValue() >= 0.6 ? "中等，可优先参考但需先验证" : "较弱，仅供启发")
                        .append("\n");
            }
        } else {
            sb.append("## 行业模板执行指引\n\n");
            sb.append("- 模板: ").append(templateMatch.getOrDefault("packName", templateMatch.get("packId"))).append("\n");
            sb.append("- 场景: ").append(templateMatch.getOrDefault("scenarioName", templateMatch.get("scenarioId"))).append("\n");
            List<String> checks = toStringList(templateMatch.get("checks"));
            if (!checks.isEmpty()) {
                sb.append("- 检查顺序: ").append(String.join(" -> ", checks)).append("\n");
            }
        }

        List<String> tables = toStringList(templateMatch.get("tables"));
        List<String> backupTables = toStringList(templateMatch.get("backupTables"));
        if (!tables.isEmpty()) {
            // The scope lock takes priority over hint-only wording. Locked tables are shown as the
            // only allowed tables, whatever the match type.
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
            // Backup tables are listed only for hint-only matches that have a preferred fact
            // table. Otherwise they are read but never printed.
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
        // The list must be non-empty before the decision runs, because that decision can set the
        // injected flag as a side effect.
        if (!verifiedQueryHints.isEmpty() && shouldInjectVerifiedQueryHints(context, steps)) {
            sb.append(isHintOnlyMatch
                    ? "- 参考 SQL（只做参考，字段名和过滤条件必须按真实表结构校验）:\n"
                    : "- 参考 SQL:\n");
            // At most two reference queries are shown, in their stored order. For example, 5 hints
            // show indices 0 and 1.
            int limit = Math.min(2, verifiedQueryHints.size());
            for (int i = 0; i < limit; i++) {
                sb.append("  - ").append(verifiedQueryHints.get(i)).append("\n");
            }
        }
        if (Boolean.TRUE.equals(templateMatch.get("scopeLocked"))) {
            sb.append("- 约束: 用户已显式指定表范围，禁止自动扩表；证据不足时必须明确说明限制。\n");
        }
        // Plan progress applies only to full template matches. Domain and hint matches never show
        // the current or remaining checks.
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
                // Remaining checks include the current step and every step whose status is neither
                // "completed" nor "skipped". Steps with a blank check id are left out.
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
        // Every non-empty block ends with a blank line. The block is empty only when there is no
        // context or no template match.
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Anything other than a List gives an empty, immutable list. Entries are turned into strings
     * and blank ones are dropped.
     */
    private List<String> toStringList(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).filter(item -> item != null && !item.isBlank()).toList();
        }
        return List.of();
    }

    private boolean shouldInjectVerifiedQueryHints(AgentContext context, List<ReActResult.ReActStep> steps) {
        // The first iteration always injects hints and records that, so later clean steps do not
        // repeat them.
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

    private boolean hasRecentSqlError(List<ReActResult.ReActStep> steps) {
        if (steps == null || steps.isEmpty()) return false;
        // Only the last three steps are examined. For example, with 5 steps it checks indices 2, 3
        // and 4, and with 2 steps it checks both.
        int checkCount = Math.min(3, steps.size());
        for (int i = steps.size() - checkCount; i < steps.size(); i++) {
            ReActResult.ReActStep step = steps.get(i);
            if (step.getObservation() == null) continue;
            // Check for blockType = "sql_verification" or structural errors
            if (step.getObservation().isBlocked()) {
                Object result = step.getObservation().getResult();
                if (result instanceof Map) {
                    Object blockType = ((Map<?, ?>) result).get("blockType");
                    // A blocked observation counts only when its result map has blockType
                    // "sql_verification". Other blocked results fall through to the error check.
                    if ("sql_verification".equals(blockType)) return true;
                }
            }
            // Also check for common SQL error patterns in error messages
            if (!step.getObservation().isSuccess()) {
                String error = step.getObservation().getError();
                // This is a case-sensitive substring test on the error text of a failed step.
                // "structural" or "SQL" anywhere in it counts.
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
            if ("getTableSchema".equals(tool)) {
                // The "table" value is cast to String, so a non-String value throws here instead
                // of being skipped.
                String tableName = (String) result.get("table");
                if (tableName != null) {
                    schemas.put(tableName, result);
                }
            } else if ("getMultiTableSchema".equals(tool)) {
                Object schemasObj = result.get("schemas");
                if (schemasObj instanceof Map) {
                    Map<String, Object> multiSchemas = (Map<String, Object>) schemasObj;
                    for (Map.Entry<String, Object> e : multiSchemas.entrySet()) {
                        // Entries whose value is not a Map are skipped. The rest are stored by
                        // reference, not copied.
                        if (e.getValue() instanceof Map) {
                            schemas.put(e.getKey(), (Map<String, Object>) e.getValue());
                        }
                    }
                }
            }
        }
        return schemas;
    }

}
