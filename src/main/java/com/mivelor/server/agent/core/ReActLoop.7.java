package com.mivelor.server.agent.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.agent.core.completion.CompletionGuardResult;
import com.mivelor.server.agent.core.execution.ActionExecutor;
import com.mivelor.server.agent.core.metrics.TurnMetricsRecorder;
import com.mivelor.server.agent.core.policy.CompletionDecision;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowType;
import com.mivelor.server.agent.core.progress.StagnationGuard;
import com.mivelor.server.agent.core.tools.ActivationPurpose;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.core.tools.ToolActivationService;
import com.mivelor.server.agent.core.tools.ToolDefinitionFactory;
import com.mivelor.server.agent.llm.LLMClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReActLoop {
    private static final Logger log = LoggerFactory.getLogger(ReActLoop.class);

    // LLM 调用相关
    private final ThinkingBudgetConfig thinkingBudgetConfig;
    private final LLMClient llmClient;
    private final ObjectMapper objectMapper;

    // 状态跟踪
    private List<ReActResult.ReActStep> steps;
    private int iteration;
    private int maxIterations;
    /**
     * Volatile, so a flag set by another thread is seen by the loop on its next read.
     */
    private volatile boolean aborted;
    private volatile boolean completed;

    // 事件推送
    private Consumer<Map<String, Object>> eventEmitter;
    private TurnState turnState = new TurnState();
    /**
     * -1 never equals a non-negative iteration, so the first ensureNormalActiveToolSet call always
     * builds a set.
     */
    private int activeToolSetIteration = -1;
    private ActiveToolSet currentTurnActiveToolSet;

    private final ToolActivationService toolActivationService;
    private final ToolDefinitionFactory toolDefinitionFactory;
    private TurnMetricsRecorder turnMetricsRecorder;

    // 执行器
    private ActionExecutor actionExecutor;


    private enum TurnProtocol {
        MERGED_NATIVE,
        TWO_STAGE_NATIVE
    }

    /**
     * 判断是否需要走 Turn 0 强制规划路径。
     * 非初始轮次、已有计划、需要图表交付或已有历史查询结果时跳过。
     */
    private boolean shouldBootstrapPlanDecision(AgentContext context) {
        if (iteration != 0) {
            return false;
        }

        if (context == null || context.getPlan() != null) {
            return false;
        }

        TaskProfile profile = context.getTaskProfile();
        if (profile == null) {
            return false;
        }

        if (profile.hasDeliverable(DeliverableType.CHART)) {
            return false;
        }

        // Any non-null value blocks bootstrapping, including an empty list.
        // hasReusablePreviousQueryResults, by contrast, treats empty collections as not reusable.
        if (context.get("previousQueryResults") != null) {
            return false;
        }

        PrimaryIntent primaryIntent = profile.getPrimaryIntent();
        // An analytical intent is enough; the workflow type is consulted only when the intent is
        // missing or not analytical.
        if (primaryIntent != null && primaryIntent.isAnalytical()) {
            return true;
        }

        WorkflowType workflow = profile.getWorkflow();
        return workflow != null && workflow.isAnalysisWorkflow();
    }

    private TurnProtocol decideTurnProtocol(String goal, AgentContext context) {
        if (shouldPreferTwoStageNative(goal, context)) {
            return TurnProtocol.TWO_STAGE_NATIVE;
        }
        return TurnProtocol.MERGED_NATIVE;
    }

    private boolean shouldPreferTwoStageNative(String goal, AgentContext context) {
        // After two or more consecutive failures, the two-stage protocol is forced regardless of
        // task shape.
        if (turnState.getConsecutiveFailures() >= 2) {
            log.info("[ReAct] Merged decision disabled: consecutive failures={}", turnState.getConsecutiveFailures());
            return true;
        }

        if (detectComplexTask(goal, context)) {
            return true;
        }

        if (context == null) {
            return false;
        }

        ExecutionPlan.PlanStep currentStep = context.getPlan() != null ? context.getPlan().getCurrentStep() : null;
        boolean queryLikeStep = currentStep != null && isSchemaOrQueryStep(currentStep.getTool());
        boolean hintOnlyGrounding = isHintOnlyGrounding(context);
        boolean hasKnownSchemas = context.getKnownTableSchemas() != null && !context.getKnownTableSchemas().isEmpty();
        boolean hasPreviousResults = hasReusablePreviousQueryResults(context.get("previousQueryResults"));

        // Hint-only grounding on a query or schema step without known schemas forces two-stage
        // even when earlier results exist. The final check below additionally requires that no
        // reusable results exist.
        if (queryLikeStep && hintOnlyGrounding && !hasKnownSchemas) {
            return true;
        }

        return queryLikeStep && !hasKnownSchemas && !hasPreviousResults;
    }

    private boolean isHintOnlyGrounding(AgentContext context) {
        if (context == null) {
            return false;
        }
        Map<String, Object> templateMatch = context.getTemplateMatch();
        if (templateMatch == null || templateMatch.isEmpty()) {
            return false;
        }
        Object matchType = templateMatch.get("matchType");
        // String.valueOf lets enum or string values match, and the comparison ignores case.
        return matchType != null && "HINT_ONLY".equalsIgnoreCase(String.valueOf(matchType));
    }

    private boolean hasReusablePreviousQueryResults(Object previousQueryResults) {
        // Only non-empty Lists or Maps count as reusable; any other type, including null, does
        // not.
        if (previousQueryResults instanceof List<?> results) {
            return !results.isEmpty();
        }
        if (previousQueryResults instanceof Map<?, ?> resultMap) {
            return !resultMap.isEmpty();
        }
        return false;
    }

    private boolean isSchemaOrQueryStep(String tool) {
        return "executeQuery".equals(tool)
            || "executeSqlSnippet".equals(tool)
            || "getTableSchema".equals(tool)
            || "getMultiTableSchema".equals(tool)
            || "searchSqlKnowledge".equals(tool);
    }

    private boolean detectComplexTask(String goal, AgentContext context) {
        if (goal == null || goal.isBlank()) {
            return false;
        }
        // Lower-casing only affects the English keywords; the Chinese ones match as written.
        String goalLower = goal.toLowerCase();
        boolean hasComplexKeywords = goalLower.contains("diagnose")
            || goalLower.contains("compare")
            || goalLower.contains("对比")
            || goalLower.contains("分析原因")
            || goalLower.contains("诊断")
            || goalLower.contains("找出")
            || goalLower.contains("排查")
            || goalLower.contains("异常")
            || goalLower.contains("交叉")
            || goalLower.contains("健康度")
            || goalLower.contains("综合");

        boolean hasComplexContext = false;
        if (context != null) {
            int stepCount = context.getPlan() != null ? context.getPlan().getSteps().size() : 0;
            // More than 4 plan steps counts as complex. A hint-only template match also counts,
            // but only when the goal is not blank, because a blank goal returns false above.
            hasComplexContext = stepCount > 4;
            if (!hasComplexContext && isHintOnlyGrounding(context)) {
                hasComplexContext = true;
            }
        }

        return hasComplexKeywords || hasComplexContext;
    }

    /**
     * 根据当前上下文动态计算 Planner 思考预算。
     * - 基础预算从配置读取，为 0 时直接返回 0
     * - 最后 3 轮（含）上限 768 tokens
     * - 恢复模式激活时上限 1536 tokens
     */
    private int resolvePlannerBudget(AgentContext context) {
        int base = thinkingBudgetConfig != null ? thinkingBudgetConfig.getPlannerBudget() : 0;
        if (base == 0) {
            return 0;
        }
        // The final three iterations are checked before recovery mode, so they are capped at 768
        // even while recovering. For example, with maxIterations 10 this applies from iteration 7
        // on. With maxIterations 3 or less it applies to every iteration.
        if (iteration >= maxIterations - 3) {
            return Math.min(base, 768);
        }
        if (context != null && Boolean.TRUE.equals(context.get("recoveryModeActive"))) {
            return Math.min(base, 1536);
        }
        return base;
    }

    private int resolveMergedDecisionBudget(String goal, AgentContext context) {
        int baseBudget = 512;
        if (thinkingBudgetConfig != null) {
            // With config, the initial 512 is always replaced by the configured value.
            baseBudget = thinkingBudgetConfig.getMergedDecisionBudget();
            boolean isComplex = detectComplexTask(goal, context);
            if (isComplex) {
                baseBudget = thinkingBudgetConfig.resolveMergedDecisionBudget(true);
            }
        } else {
            // Without config, simple tasks get 512 and complex tasks get 1024.
            baseBudget = detectComplexTask(goal, context) ? 1024 : 512;
        }
        return baseBudget;
    }

    /**
     * This stamps the current iteration but clears the set, so the next ensureNormalActiveToolSet
     * call still rebuilds because the set is null.
     */
    private void resetTurnScopedActiveTools() {
        currentTurnActiveToolSet = null;
        activeToolSetIteration = iteration;
    }

    /**
     * Builds the tool set at most once per iteration and then reuses it, so every request in one
     * turn offers the model the same tools. It rebuilds when nothing is cached or when the cached
     * set belongs to another iteration. A rebuild that yields a set unequal to the previous one
     * only logs a warning; the new set is still used.
     */
    private ActiveToolSet ensureNormalActiveToolSet(AgentContext context) {
        if (currentTurnActiveToolSet == null || activeToolSetIteration != iteration) {
            ActiveToolSet previous = currentTurnActiveToolSet;
            currentTurnActiveToolSet = toolActivationService.activate(
                context,
                ActivationPurpose.NORMAL,
                turnState.getRecentToolCallsSnapshot(),
                null);
            activeToolSetIteration = iteration;
            // [Cache Stability] ActiveToolSet should not change between turns — warn on cache-breaking changes
            if (previous != null && !previous.equals(currentTurnActiveToolSet)) {
                log.warn("[ReAct] ActiveToolSet changed between turns (cache stability risk): prev={}, curr={}",
                    previous, currentTurnActiveToolSet);
            }
            log.info("[ReAct] Active tools: iteration={}, reason={}, tools={}, schema={}",
                iteration,
                currentTurnActiveToolSet.reason(),
                currentTurnActiveToolSet.toolNames(),
                currentTurnActiveToolSet.schemaLevel());
        }
        return currentTurnActiveToolSet;
    }

    private ActiveToolSet resolveActiveToolSet(AgentContext context,
                                               ActivationPurpose purpose,
                                               String candidateToolForRepair) {
        ActiveToolSet active = toolActivationService.activate(
            context,
            purpose,
            turnState.getRecentToolCallsSnapshot(),
            candidateToolForRepair);
        log.debug("[ReAct] Active tools selected: {}", active);
        return active;
    }

    private List<LLMClient.ToolDefinition> buildToolDefinitions(ActiveToolSet activeToolSet) {
        // A null or empty set yields an empty list without calling the factory.
        if (activeToolSet == null || activeToolSet.isEmpty()) {
            return Collections.emptyList();
        }
        return toolDefinitionFactory.build(activeToolSet.toolNames(), activeToolSet.schemaLevel());
    }

    private LLMClient.ChatCompletionResponse requestToolDecision(String systemPrompt,
                                                                 String userPrompt,
                                                                 List<LLMClient.ToolDefinition> tools,
                                                                 LLMClient.RequestOptions options) {
        // Streaming takes priority whenever the client supports it; that path passes options
        // through even when they are null.
        if (shouldUseStreamingToolCalls()) {
            return collectStreamingToolDecision(systemPrompt, userPrompt, tools, options);
        }
        if (options != null) {
            return llmClient.chatWithTools(systemPrompt, userPrompt, tools, options);
        }
        return llmClient.chatWithTools(systemPrompt, userPrompt, tools);
    }

    private LLMClient.ChatCompletionResponse requestToolDecision(PromptEnvelope systemPromptEnvelope,
                                                                 String userPrompt,
                                                                 List<LLMClient.ToolDefinition> tools,
                                                                 LLMClient.RequestOptions options) {
        if (shouldUseStreamingToolCalls()) {
            return collectStreamingToolDecision(systemPromptEnvelope, userPrompt, tools, options);
        }
        if (options != null) {
            return llmClient.chatWithTools(systemPromptEnvelope, userPrompt, tools, options);
        }
        return llmClient.chatWithTools(systemPromptEnvelope, userPrompt, tools);
    }

    private boolean shouldUseStreamingToolCalls() {
        return llmClient != null && llmClient.supportsStreamingToolCalls();
    }

    private LLMClient.ChatCompletionResponse collectStreamingToolDecision(String systemPrompt,
                                                                          String userPrompt,
                                                                          List<LLMClient.ToolDefinition> tools,
                                                                          LLMClient.RequestOptions options) {
        ToolDecisionStreamCollector collector = new ToolDecisionStreamCollector();
        llmClient.chatStreamWithTools(systemPrompt, userPrompt, tools, collector, options);
        return toChatCompletionResponse(collector);
    }

    private LLMClient.ChatCompletionResponse collectStreamingToolDecision(PromptEnvelope systemPromptEnvelope,
                                                                          String userPrompt,
                                                                          List<LLMClient.ToolDefinition> tools,
                                                                          LLMClient.RequestOptions options) {
        ToolDecisionStreamCollector collector = new ToolDecisionStreamCollector();
        llmClient.chatStreamWithTools(systemPromptEnvelope, userPrompt, tools, collector, options);
        return toChatCompletionResponse(collector);
    }

    private LLMClient.ChatCompletionResponse toChatCompletionResponse(ToolDecisionStreamCollector collector) {
        // A stream error is rethrown before any response is built, so callers never receive a
        // partial response from a failed stream.
        if (collector.error != null) {
            throw new RuntimeException("流式工具调用失败: " + collector.error.getMessage(), collector.error);
        }
        LLMClient.ChatCompletionResponse response = new LLMClient.ChatCompletionResponse(
            collector.content.toString(),
            collector.toolCalls
        );
        // The same collected reason fills both the normalized and the provider finish reason.
        response.setFinishReason(collector.stopReason);
        response.setProviderFinishReason(collector.stopReason);
        response.setPromptTokens(collector.promptTokens);
        response.setCompletionTokens(collector.completionTokens);
        response.setCachedPromptTokens(collector.cachedPromptTokens);
        response.setCacheCreationInputTokens(collector.cacheCreationInputTokens);
        // Reasoning content is left unset rather than set to an empty string when no thinking
        // deltas arrived.
        if (collector.reasoning.length() > 0) {
            response.setReasoningContent(collector.reasoning.toString());
        }
        return response;
    }

    private static class ToolDecisionStreamCollector implements LLMClient.StreamHandler {
        private final StringBuilder content = new StringBuilder();
        private final StringBuilder reasoning = new StringBuilder();
        private final List<LLMClient.ToolCall> toolCalls = new ArrayList<>();
        /**
         * Stays "stop" when onComplete never arrives or reports a null or blank reason.
         */
        private String stopReason = "stop";
        private int promptTokens;
        private int completionTokens;
        private int cachedPromptTokens;
        private int cacheCreationInputTokens;
        private Exception error;

        @Override
        public void onTextDelta(String delta) {
            if (delta != null) {
                content.append(delta);
            }
        }

        @Override
        public void onToolUseStart(String toolName, String toolUseId) {
            // no-op
        }

        /**
         * Tool calls are taken only from onCompleteToolCall. Start, input-delta and end events are
         * ignored, so a call that never completes is dropped.
         */
        @Override
        public void onToolUseInputDelta(String delta) {
            // collected through complete tool call callbacks
        }

        @Override
        public void onToolUseEnd(String toolUseId) {
            // no-op
        }

        @Override
        public void onThinkingDelta(String delta) {
            if (delta != null) {
                reasoning.append(delta);
            }
        }

        /**
         * This overload carries no cache-creation count, so that field keeps its earlier value,
         * which is 0 if no other usage event arrived.
         */
        @Override
        public void onUsage(int promptTokens, int completionTokens, int cachedPromptTokens) {
            this.promptTokens = promptTokens;
            this.completionTokens = completionTokens;
            this.cachedPromptTokens = cachedPromptTokens;
        }

        @Override
        public void onUsage(int promptTokens, int completionTokens, int cachedPromptTokens, int cacheCreationInputTokens) {
            this.promptTokens = promptTokens;
            this.completionTokens = completionTokens;
            this.cachedPromptTokens = cachedPromptTokens;
            this.cacheCreationInputTokens = cacheCreationInputTokens;
        }

        @Override
        public void onCompleteToolCall(LLMClient.ToolCall toolCall) {
            if (toolCall != null) {
                toolCalls.add(toolCall);
            }
        }

        @Override
        public void onComplete(String stopReason) {
            if (stopReason != null && !stopReason.isBlank()) {
                this.stopReason = stopReason;
            }
        }

        @Override
        public void onError(Exception e) {
            this.error = e;
        }
    }

    private boolean actionHasMinimalArgs(ReActResult.Action action) {
        if (action == null || action.getTool() == null) {
            return false;
        }
        Map<String, Object> args = action.getArgs();
        return switch (action.getTool()) {
            case "executeQuery", "executeSqlSnippet" -> {
                if (args == null || args.isEmpty()) {
                    yield false;
                }
                Object sql = args.get("sql");
                // Falls back to "query" only when "sql" is absent. A present but blank "sql" is
                // not replaced and fails the check.
                if (sql == null) {
                    sql = args.get("query");
                }
                yield sql != null && !String.valueOf(sql).isBlank();
            }
            case "getTableSchema" -> {
                if (args == null || args.isEmpty()) {
                    yield false;
                }
                Object table = args.get("table");
                if (table == null) {
                    table = args.get("tableName");
                }
                yield table != null && !String.valueOf(table).isBlank();
            }
            case "getMultiTableSchema" -> {
                if (args == null || args.isEmpty()) {
                    yield false;
                }
                Object tables = args.get("tables");
                yield tables instanceof List<?> list && !list.isEmpty();
            }
            case "saveReport" -> {
                if (args == null || args.isEmpty()) {
                    yield false;
                }
                Object content = args.get("content");
                yield content != null && !String.valueOf(content).isBlank();
            }
            // Tools without a listed requirement always pass.
            default -> true;
        };
    }

    private ReActResult.Action mapToolCallToAction(LLMClient.ToolCall tc) {
        ReActResult.Action action = new ReActResult.Action();
        action.setToolCallId(tc.getId());
        action.setTool(tc.getFunction().getName());

        String argsJson = tc.getFunction().getArguments();
        if (argsJson != null && !argsJson.isBlank()) {
            try {
                Map<String, Object> args = objectMapper.readValue(
                    argsJson, new TypeReference<Map<String, Object>>() {});
                action.setArgs(args);
            } catch (Exception e) {
                log.warn("[ReAct] Failed to parse tool call args: {}", argsJson);
                action.setArgs(new LinkedHashMap<>());
            }
        }
        return action;
    }

    /**
     * 检测 LLM 文本是否表达了完成意图。
     * 文本中含有继续执行后续步骤的表达时，不视为完成。
     */
    private boolean looksLikeFinishIntent(String content) {
        if (content == null) return false;
        String lower = content.toLowerCase();
        // 检测到想要继续执行的意图
        if (lower.contains("下一步") || lower.contains("next step")
            || lower.contains("继续执行") || lower.contains("proceed")
            || lower.contains("调用") || lower.contains("execute")
            || lower.contains("执行查询") || lower.contains("run query")) {
            return false;
        }
        // 完成意图的表达
        return lower.contains("任务已完成") || lower.contains("task completed")
            || lower.contains("全部完成") || lower.contains("all done")
            || lower.contains("分析完成") || lower.contains("analysis finished")
            || lower.contains("可以结束") || lower.contains("可以finish")
            || lower.matches(".*\\bfinish\\b.*") || lower.contains("回答完毕")
            || lower.contains("回答完成");
    }

    /**
     * 从 LLM 返回的非结构化文本中提取 summary：超过 500 字符时截取前 500 字符。
     */
    private String extractFinishSummary(String content) {
        if (content == null) return "";
        // An 800-character text becomes its first 500 characters plus "...", which is 503
        // characters in all.
        return content.length() > 500 ? content.substring(0, 500) + "..." : content;
    }

    private void emitToolCallingMetrics(String mode, boolean fallbackUsed, String toolName) {
        if (turnMetricsRecorder != null) {
            turnMetricsRecorder.emitToolCallingMode(mode, fallbackUsed, toolName, iteration, eventEmitter);
        }
    }
    private String buildStagnationHint(StagnationGuard.Decision decision) {
        // Returns an empty string, not null, when there is no stagnation, so callers can append
        // the result unconditionally.
        if (decision == null || !decision.isStagnant()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("系统检测到执行停滞。建议动作: ").append(decision.getAction().name());
        if (decision.getReason() != null && !decision.getReason().isBlank()) {
            sb.append("。原因: ").append(decision.getReason());
        }
        if (decision.getSuggestedActions() != null && !decision.getSuggestedActions().isEmpty()) {
            sb.append("。建议下一步: ").append(String.join("；", decision.getSuggestedActions()));
        }
        return sb.toString();
    }

    private Map<String, Object> buildCompletionGuardPayload(
        CompletionGuardResult guardResult,
        CompletionDecision decision,
        int attempts,
        List<String> suggestedActions
    ) {
        // A LinkedHashMap keeps the payload keys in insertion order. Absent inputs fall back to
        // empty lists or to the default reason and block code.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("reason", guardResult != null ? guardResult.reason : "任务尚未完成");
        payload.put("attempts", attempts);
        payload.put("incompleteItems", guardResult != null && guardResult.incompleteItems != null
            ? guardResult.incompleteItems
            : List.of());
        payload.put("missingDeliverables", decision != null
            ? decision.getMissingDeliverables().stream().map(Enum::name).toList()
            : List.of());
        payload.put("missingEvidence", decision != null && decision.getMissingEvidence() != null
            ? decision.getMissingEvidence()
            : List.of());
        payload.put("blockCode", decision != null && decision.getBlockCode() != null
            ? decision.getBlockCode()
            : "LEGACY_COMPLETION_GUARD_BLOCKED");
        payload.put("suggestedNextActions", suggestedActions != null ? suggestedActions : List.of());
        return payload;
    }

    /**
     * completion_guard 拦截时，若缺失项包含结论标签，追加明确的格式化输出提示。
     */
    static List<String> augmentActionsForMissingConclusion(String guardReason, List<String> suggestedActions) {
        // Works on a copy, so the caller's list is never modified; a null list is treated as
        // empty.
        List<String> augmented = new java.util.ArrayList<>(
            suggestedActions == null ? Collections.emptyList() : suggestedActions);
        // The inserted hint goes to the front, so it is the first suggestion shown. It is added
        // only once: if any existing action already contains "[结论C", nothing is added.
        if (guardReason != null && (guardReason.contains("[结论C") || guardReason.contains("结论"))) {
            if (augmented.stream().noneMatch(a -> a != null && a.contains("[结论C"))) {
                augmented.add(0,
                    "请在下一轮 finish 的 summary 中，用方括号标签形式显式输出结论，"
                        + "格式严格为：`[结论C1] 置信度：高/中/低 | 支持证据：E1 | 要点：<一句话核心结论>`。"
                        + "不要只用章节标题或表格代替；可按需追加 [结论C2]、[结论C3]。");
            }
        }
        return augmented;
    }

    /**
     * 执行单步动作
     */
    private ReActResult.Observation executeAction(ReActResult.Action action, AgentContext context) {
        // The executor gets the current abort/complete flags and emitter before every action, so
        // it never acts on values from an earlier step.
        actionExecutor.setRuntimeState(aborted, completed, eventEmitter);
        return actionExecutor.executeAction(action, context, steps, turnState, iteration);
    }

}
