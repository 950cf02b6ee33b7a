/*
 * Decides whether a finished agent run needs an LLM-written summary and, if so, writes it from the
 * evidence the run recorded. shouldUseLLMSynthesis reads the task profile and the step list.
 * synthesizeFinalAnswer then builds one prompt from the goal, the successful executeQuery steps,
 * the supported or refuted hypotheses with their evidence, the stored synthesis conclusions and
 * the saved chart or report artifacts, and sends it with thinking forced off. The helpers only
 * read the context and the steps, and each helper that takes the step list returns empty or false
 * when that list is null. Exceptions from the LLM call itself are caught and become a null result,
 * as do empty replies.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.ResultFormatter;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.ReasoningDepth;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowType;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.llm.OpenAICompatibleClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 最终总结合成器。<p>
 *
 * 当任务属于分析链路、需要推理、要求报告，或要求图表且存在多步查询证据时，
 * 使用非思考 LLM 通道将多步查询和推理结果合成为结构化业务结论。<p>
 *
 * 设计原则：
 * <ul>
 *   <li>LLM 调用失败时降级返回 null，由调用方使用原 answer</li>
 *   <li>只基于已有查询结果合成，不杜撰数据</li>
 *   <li>最终结论使用非思考通道</li>
 * </ul>
 */
public class FinalAnswerSynthesizer {

    private static final Logger log = LoggerFactory.getLogger(FinalAnswerSynthesizer.class);

    /**
     * Budget for the single synthesis request: at most 4096 output tokens, a 30-second timeout and
     * temperature 0.3.
     */
    private static final int SYNTHESIS_MAX_TOKENS = 4096;
    private static final int SYNTHESIS_TIMEOUT_MS = 30000;
    private static final double SYNTHESIS_TEMPERATURE = 0.3;
    /**
     * The cap applies separately to the query-evidence list and to the hypothesis list, and it is
     * checked after entries are added.
     */
    private static final int MAX_EVIDENCE_ENTRIES = 12;

    /**
     * An OpenAICompatibleClient instance gets the dedicated final-answer lane, and any other
     * client gets the generic chat call.
     */
    private final LLMClient llmClient;

    public FinalAnswerSynthesizer(LLMClient llmClient) {
        this.llmClient = llmClient;
    }

    /**
     * 判断是否满足触发条件（任一满足即可）：
     * <ol>
     *   <li>workflow 属于分析链路</li>
     *   <li>reasoningDepth 需要激活推理</li>
     *   <li>要求 REPORT 交付物</li>
     *   <li>要求 CHART 交付物且存在多步查询证据</li>
     * </ol>
     */
    public boolean shouldUseLLMSynthesis(AgentContext context,
                                          List<ReActResult.ReActStep> steps) {
        // Without a context or a task profile there is nothing to decide on, so synthesis is
        // skipped.
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile == null) {
            return false;
        }

        // 条件1: 分析链路
        WorkflowType workflow = profile.getWorkflow();
        if (workflow != null && workflow.isAnalysisWorkflow()) {
            return true;
        }

        // 条件2: reasoningDepth 允许 reasoning
        ReasoningDepth depth = profile.getReasoningDepth();
        if (depth != null && depth.shouldActivateReasoning()) {
            return true;
        }

        // 条件3: 有 REPORT deliverable
        if (profile.hasDeliverable(DeliverableType.REPORT)) {
            return true;
        }

        // 条件4: 有 CHART deliverable 且存在多步证据（executeQuery 成功 >= 2 次）
        if (profile.hasDeliverable(DeliverableType.CHART) && hasMultiStepEvidence(steps)) {
            return true;
        }

        return false;
    }

    /**
     * 合成最终总结。<p>
     *
     * 调用 LLM 非思考通道，基于多步查询结果和推理证据生成结构化总结。<br/>
     * 失败时返回 null，由调用方使用原 answer。
     *
     * @param goal    原始任务目标
     * @param context Agent 上下文
     * @param steps   ReAct 执行步骤列表（含所有 observation）
     * @return 合成的最终总结文本，失败时返回 null
     */
    public String synthesizeFinalAnswer(String goal, AgentContext context,
                                         List<ReActResult.ReActStep> steps) {
        // The prompt is built before the try block, so an exception while collecting evidence
        // propagates to the caller instead of becoming null.
        String synthesisPrompt = buildSynthesisPrompt(goal, context, steps);

        // The same options object, with thinking set to FORCE_OFF under the AGENT_THOUGHT group,
        // is passed on both client paths.
        LLMClient.RequestOptions options = new LLMClient.RequestOptions(
            SYNTHESIS_MAX_TOKENS, SYNTHESIS_TEMPERATURE, SYNTHESIS_TIMEOUT_MS, false,
            LLMClient.RequestGroup.AGENT_THOUGHT, 0,
            LLMClient.RequestOptions.ThinkingMode.FORCE_OFF);
        try {
            LLMClient.ChatCompletionResponse response;
            // The OpenAI-compatible client takes an explicit message list, here a single user
            // turn, routed on the FINAL_ANSWER lane. Other clients get the system prompt and the
            // user text directly.
            if (llmClient instanceof OpenAICompatibleClient openaiClient) {
                response = openaiClient.chatWithMetadata(
                    buildSynthesisSystemPrompt(),
                    List.of(Map.of("role", "user", "content", synthesisPrompt)),
                    options,
                    OpenAICompatibleClient.RequestLane.FINAL_ANSWER
                );
            } else {
                response = llmClient.chatWithMetadata(
                    buildSynthesisSystemPrompt(),
                    synthesisPrompt,
                    options
                );
            }
            String synthesis = response != null ? response.getContent() : null;
            // A null response, null content and whitespace-only content all count as failure, so
            // the caller never receives a blank summary.
            if (synthesis == null || synthesis.isBlank()) {
                log.warn("[FinalAnswerSynthesizer] LLM returned empty response, falling back to deterministic finish");
                return null;
            }
            // The logged length is that of the untrimmed text, and only surrounding whitespace is
            // removed before returning.
            log.info("[FinalAnswerSynthesizer] LLM synthesis succeeded, length={}", synthesis.length());
            return synthesis.trim();
        } catch (Exception e) {
            log.warn("[FinalAnswerSynthesizer] LLM call failed: {}, falling back to deterministic finish",
                e.getMessage());
            return null;
        }
    }

    // ---- Private helpers ----

    private String buildSynthesisSystemPrompt() {
        // Fixed instructions: stay with the supplied evidence and answer in Chinese whatever
        // language the goal uses.
        return "You are a data analysis assistant. Synthesize multi-step query and reasoning results into "
            + "structured business insights. Ground every conclusion in the provided evidence and data — "
            + "never fabricate numbers or speculate. Output should be concise, professional, and "
            + "business-actionable. Always write the final answer in Chinese (中文输出).";
    }

    /**
     * Sections run in this order: goal, query evidence, verified conclusions, artifacts, output
     * rules. The query section is always present, with a placeholder line when empty, while the
     * conclusions and artifacts sections appear only when they have lines.
     */
    private String buildSynthesisPrompt(String goal, AgentContext context,
                                         List<ReActResult.ReActStep> steps) {
        StringBuilder sb = new StringBuilder();

        // 任务目标
        sb.append("Task goal: ").append(goal != null ? goal : "(not provided)").append("\n\n");

        // 执行的查询及结果
        sb.append("Executed queries and results:\n");
        List<String> queryEvidence = collectQueryEvidence(steps);
        if (queryEvidence.isEmpty()) {
            sb.append("- (no successfully executed queries)\n");
        } else {
            for (String entry : queryEvidence) {
                sb.append("- ").append(entry).append("\n");
            }
        }
        sb.append("\n");

        // 推理证据（如果存在已验证的 hypothesis）
        if (context != null && context.isReasoningActive()) {
            List<String> verifiedHypotheses = collectVerifiedHypothesisEvidence(context);
            if (!verifiedHypotheses.isEmpty()) {
                sb.append("Verified conclusions:\n");
                for (String h : verifiedHypotheses) {
                    sb.append("- ").append(h).append("\n");
                }
                sb.append("\n");
            }
        }

        // 报告/图表的引用
        List<String> artifactLines = collectArtifactReferences(context, steps);
        if (!artifactLines.isEmpty()) {
            sb.append("Delivered artifacts:\n");
            for (String a : artifactLines) {
                sb.append("- ").append(a).append("\n");
            }
            sb.append("\n");
        }

        // 输出要求
        sb.append("Output requirements (write the final answer in Chinese):\n");
        sb.append("1. Lead with 2-3 core conclusions.\n");
        sb.append("2. Follow with a key-metric table or ranking summary.\n");
        sb.append("3. Close with business insights and recommendations.\n");
        sb.append("Do NOT output execution play-by-play (e.g. \"plan generated\", \"query returned N rows\").\n");
        sb.append("Do NOT present unverified hypotheses as conclusions.\n");

        return sb.toString();
    }

    /**
     * Counts steps whose observation succeeded and whose tool is exactly executeQuery. Failed
     * queries and other tools are not counted.
     */
    private boolean hasMultiStepEvidence(List<ReActResult.ReActStep> steps) {
        if (steps == null) {
            return false;
        }
        long successfulQueryCount = steps.stream()
            .filter(s -> s != null && s.getObservation() != null && s.getObservation().isSuccess())
            .filter(s -> s.getAction() != null
                && "executeQuery".equals(s.getAction().getTool()))
            .count();
        return successfulQueryCount >= 2;
    }

    private List<String> collectQueryEvidence(List<ReActResult.ReActStep> steps) {
        if (steps == null) {
            return List.of();
        }
        List<String> evidence = new ArrayList<>();
        // Qualifying steps are taken in step order, so once 12 entries are collected any later
        // queries are dropped.
        for (ReActResult.ReActStep step : steps) {
            if (step == null || step.getObservation() == null
                || !step.getObservation().isSuccess()) {
                continue;
            }
            String tool = step.getAction() != null ? step.getAction().getTool() : null;
            if (!"executeQuery".equals(tool)) {
                continue;
            }

            String sql = extractSqlFromStep(step);
            String summary = summarizeQueryResult(step);
            // With SQL, the entry pairs the SQL cut to 200 characters with the result summary or a
            // fixed success label. For example, a 250-character query shows its first 200
            // characters plus "...". Without SQL only the summary is used, and a step with neither
            // adds nothing.
            if (sql != null && !sql.isBlank()) {
                evidence.add("SQL: " + truncate(sql, 200) + " → " + firstNonBlank(summary, "查询成功"));
            } else if (summary != null) {
                evidence.add(summary);
            }

            if (evidence.size() >= MAX_EVIDENCE_ENTRIES) {
                break;
            }
        }
        return evidence;
    }

    private String extractSqlFromStep(ReActResult.ReActStep step) {
        if (step.getAction() == null || step.getAction().getArgs() == null) {
            return null;
        }
        // A non-string "sql" argument is rendered with String.valueOf.
        Object sqlObj = step.getAction().getArgs().get("sql");
        return sqlObj != null ? String.valueOf(sqlObj) : null;
    }

    @SuppressWarnings("unchecked")
    private String summarizeQueryResult(ReActResult.ReActStep step) {
        Object result = step.getObservation().getResult();
        if (result instanceof Map) {
            Map<String, Object> typedResult = (Map<String, Object>) result;
            // The shared formatter is tried first, and the hand-built text below is used only when
            // it returns null or blank.
            String summary = ResultFormatter.formatSummary("executeQuery", typedResult);
            if (summary != null && !summary.isBlank()) {
                return summary;
            }
            // 兜底：提取关键信息
            Object rowCount = typedResult.get("rowCount");
            Object summaryField = typedResult.get("summary");
            Object dataPreview = typedResult.get("dataPreview");

            // Parts are appended only when present. For example, rowCount 37, a summary field and
            // a 20-row dataPreview give "返回 37 行 — <summary>（前 5 行可见）", with the visible count
            // capped at 5.
            StringBuilder sb = new StringBuilder();
            if (rowCount instanceof Number n) {
                sb.append("返回 ").append(n.intValue()).append(" 行");
            }
            if (summaryField != null) {
                sb.append(" — ").append(truncate(String.valueOf(summaryField), 100));
            }
            if (dataPreview instanceof List) {
                List<?> preview = (List<?>) dataPreview;
                if (!preview.isEmpty()) {
                    sb.append("（前 ").append(Math.min(preview.size(), 5)).append(" 行可见）");
                }
            }
            // If none of the three fields produced text, null is returned so that
            // collectQueryEvidence can use the SQL-only form.
            return sb.length() > 0 ? sb.toString() : null;
        }
        // Non-map results are turned into a string and cut to 150 characters, and a null result
        // gives null.
        return result != null ? truncate(String.valueOf(result), 150) : null;
    }

    @SuppressWarnings("unchecked")
    private List<String> collectVerifiedHypothesisEvidence(AgentContext context) {
        List<String> results = new ArrayList<>();
        List<Map<String, Object>> hypotheses = context.getHypotheses();
        if (hypotheses == null) {
            return results;
        }

        Map<String, List<Map<String, Object>>> evidenceMap = context.getEvidenceMap();

        for (Map<String, Object> h : hypotheses) {
            // The id is turned into a string, defaulting to "?", and that same string is the key
            // used to look up evidence.
            String id = String.valueOf(h.getOrDefault("id", "?"));
            String desc = String.valueOf(h.getOrDefault("description", ""));
            String status = String.valueOf(h.getOrDefault("status", "proposed"));

            if ("supported".equals(status) || "refuted".equals(status)) {
                String statusLabel = "supported".equals(status) ? "支持" : "反驳";
                results.add("[H" + id + "] " + statusLabel + ": " + truncate(desc, 100));

                // 附上证据摘要
                if (evidenceMap != null) {
                    List<Map<String, Object>> evList = evidenceMap.get(id);
                    if (evList != null) {
                        for (Map<String, Object> ev : evList) {
                            String verdict = String.valueOf(ev.getOrDefault("verdict", ""));
                            String evSummary = String.valueOf(ev.getOrDefault("summary", ""));
                            if (!evSummary.isBlank()) {
                                results.add("  证据: " + truncate(evSummary, 80));
                            }
                        }
                    }
                }
                // The cap is checked only after a hypothesis and all its evidence lines are added,
                // so one hypothesis with many evidence entries can push the list past 12.
                if (results.size() >= MAX_EVIDENCE_ENTRIES) {
                    break;
                }
            }
        }

        // 也收集 synthesis conclusions
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        // A "conclusions" value that is not a list is ignored, and each element is cast to a map
        // without a check.
        if (synthesis != null && synthesis.get("conclusions") instanceof List) {
            List<Map<String, Object>> conclusions = (List<Map<String, Object>>) synthesis.get("conclusions");
            for (Map<String, Object> c : conclusions) {
                String content = String.valueOf(c.getOrDefault("content", ""));
                if (!content.isBlank()) {
                    results.add("[结论] " + truncate(content, 120));
                }
                if (results.size() >= MAX_EVIDENCE_ENTRIES) {
                    break;
                }
            }
        }

        return results;
    }

    private List<String> collectArtifactReferences(AgentContext context,
                                                    List<ReActResult.ReActStep> steps) {
        // Tracker entries come first, then artifacts found in step results, so the same file can
        // be listed from both sources.
        List<String> artifacts = new ArrayList<>();

        // 从 DeliverableTracker 获取
        if (context != null) {
            DeliverableTracker tracker = context.getDeliverableTracker();
            if (tracker != null) {
                if (tracker.getLastReportArtifact() != null && !tracker.getLastReportArtifact().isBlank()) {
                    artifacts.add("报告: " + tracker.getLastReportArtifact());
                }
                if (tracker.getLastChartArtifact() != null && !tracker.getLastChartArtifact().isBlank()) {
                    artifacts.add("图表: " + tracker.getLastChartArtifact());
                }
            }
        }

        if (steps == null) {
            return artifacts;
        }

        // 也从 steps 中查找 artifact 支撑信息
        for (ReActResult.ReActStep step : steps) {
            if (step == null || step.getObservation() == null || !step.getObservation().isSuccess()) {
                continue;
            }
            String tool = step.getAction() != null ? step.getAction().getTool() : null;
            Object result = step.getObservation().getResult();
            if (result instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) result;
                // The first non-blank of path, savedPath, outputPath or artifactId names the
                // artifact. For example, a blank path with savedPath set uses savedPath. Results
                // with none of these are skipped.
                String path = firstNonBlank(
                    map.get("path"), map.get("savedPath"),
                    map.get("outputPath"), map.get("artifactId"));
                if (path == null) {
                    continue;
                }
                // Only generateChart counts as a chart, report tools are matched by their
                // normalized name, and other tools that have a path are ignored.
                if ("generateChart".equals(tool)) {
                    artifacts.add("图表: " + path);
                } else if (isReportTool(tool)) {
                    artifacts.add("报告: " + path);
                }
            }
        }

        return artifacts;
    }

    /**
     * Null becomes an empty string. Longer text keeps maxLen characters plus "...", so the result
     * can be up to maxLen + 3 characters long.
     */
    private String truncate(String text, int maxLen) {
        if (text == null) {
            return "";
        }
        if (text.length() <= maxLen) {
            return text;
        }
        return text.substring(0, maxLen) + "...";
    }

    /**
     * Accepts any objects, turns each non-null one into a trimmed string and returns the first
     * that is not blank. It returns null when all values are null or blank.
     */
    private String firstNonBlank(Object... values) {
        for (Object v : values) {
            if (v != null) {
                String s = String.valueOf(v).trim();
                if (!s.isBlank()) {
                    return s;
                }
            }
        }
        return null;
    }

    private boolean isReportTool(String tool) {
        // Tool names pass through PlanStepSynchronizer.normalizePlanTool before being matched
        // against saveReport or generateReport.
        String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
        return "saveReport".equals(normalized) || "generateReport".equals(normalized);
    }
}
