package com.mivelor.server.agent.core;
import com.mivelor.server.agent.core.completion.FinalAnswerSynthesizer;
import com.mivelor.server.agent.core.completion.FinishSummarizer;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.execution.ActionValidator;
import com.mivelor.server.agent.core.metrics.TurnMetricsRecorder;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.llm.FailoverLLMClient;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReActLoop {
    
    private static final Logger log = LoggerFactory.getLogger(ReActLoop.class);
    private final LLMClient llmClient;
    
    private final PromptManager promptManager;
    private final SessionManager sessionManager;
    
    private List<ReActResult.ReActStep> steps;
    private int iteration;
    private String sessionId;
    private long turnStartTimeMs;
    private int mergedDecisionTurns;
    private Consumer<Map<String, Object>> eventEmitter;
    private TurnState turnState = new TurnState();
    private TurnMetricsRecorder turnMetricsRecorder;
    private FinishSummarizer finishSummarizer;
    private FinalAnswerSynthesizer finalAnswerSynthesizer;
    private ActionValidator actionValidator = new ActionValidator();

    private final ContextWindowGuard contextWindowGuard = new ContextWindowGuard();
    private final ToolResultBudgetManager toolResultBudgetManager = new ToolResultBudgetManager();

    /**
     * 记录本轮指标，并重置下一轮的起始时间
     */
    private void recordTurnMetrics(ReActResult.ReActStep step, boolean stepSuccess) {
        // The recorder is optional. When it is absent, metrics are skipped but the timer is still
        // reset.
        if (turnMetricsRecorder != null) {
            turnMetricsRecorder.recordTurn(turnState, step, stepSuccess, iteration, turnStartTimeMs,
                    mergedDecisionTurns, eventEmitter);
        }
        // The reset happens after recording, so the next turn's duration starts here.
        turnStartTimeMs = System.currentTimeMillis();
    }

    /**
     * 合并执行结果，处理部分失败
     *
     * 当并行动作部分失败时，整体标记为部分失败（partialFailure=true），
     * 成功的工具结果仍然被合并到 result 字段中。
     */
    private ReActResult.Observation mergeObservations(List<ReActResult.Action> actions,
                                                       List<ReActResult.Observation> observations) {
        // 检查是否有部分失败
        boolean allSuccess = observations.stream().allMatch(ReActResult.Observation::isSuccess);
        // The non-empty check is needed because allMatch returns true on an empty stream. An empty
        // observation list still counts as allSuccess, so it yields a success with an empty map
        // and no guard flags.
        boolean allGuardBlockedFailures = !observations.isEmpty()
                && observations.stream().allMatch(actionValidator::isGuardBlockedFailure);
        // The merged duration is the longest single observation, not the sum, because the actions
        // are treated as concurrent. For durations of 120, 300 and 80 ms, the result is 300.
        long totalDuration = observations.stream()
                .mapToLong(ReActResult.Observation::getDuration)
                .max()
                .orElse(0);

        Map<String, Object> mergedResult = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();

        // Observations are matched to actions by position, so observations must have at least
        // actions.size() entries. Extra observations are left out of the merged map, but they
        // still affect allSuccess and allGuardBlockedFailures.
        for (int i = 0; i < actions.size(); i++) {
            String toolName = actions.get(i).getTool();
            ReActResult.Observation obs = observations.get(i);

            // The 1-based suffix keeps repeated calls to the same tool from overwriting each
            // other. Two query calls become query_1 and query_2. A null tool name produces a key
            // like null_1.
            String key = toolName + "_" + (i + 1);

            if (obs.isSuccess()) {
                mergedResult.put(key, obs.getResult());
            } else {
                // Map.of rejects null values, so a missing error message is replaced by "失败" here.
                // The errors list below still records the raw value, which may print as "null".
                mergedResult.put(key, Map.of("error", obs.getError() != null ? obs.getError() : "失败"));
                errors.add(toolName + ": " + obs.getError());
            }
        }

        if (allSuccess) {
            return ReActResult.Observation.success(mergedResult, totalDuration);
        } else {
            // 部分失败：标记为失败，但包含成功部分的结果
            mergedResult.put("partialFailure", true);
            // This branch also runs when every tool failed. In that case partialFailure is true
            // even though nothing succeeded.
            mergedResult.put("failedTools", errors);
            if (allGuardBlockedFailures) {
                mergedResult.put("guardBlocked", true);
                // The guard type and expected tool are only lifted to the top level when every
                // failure was a guard block.
                copySingleGuardMetadata(mergedResult, observations, "guardType");
                copySingleGuardMetadata(mergedResult, observations, "expectedTool");
            }

            log.warn("[ReAct] Parallel execution partial failure: {}", String.join("; ", errors));

            ReActResult.Observation obs = ReActResult.Observation.failure(
                    "部分工具执行失败: " + String.join("; ", errors), totalDuration);
            obs.setResult(mergedResult);
            return obs;
        }
    }

    private void copySingleGuardMetadata(Map<String, Object> target, List<ReActResult.Observation> observations, String key) {
        if (target == null || observations == null || observations.isEmpty() || key == null || key.isBlank()) {
            return;
        }
        Set<String> values = observations.stream()
                .map(actionValidator::extractObservationResultMap)
                .flatMap(Optional::stream)
                .map(result -> result.get(key))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .filter(value -> !value.isBlank())
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        // A key is copied only when all observations agree on exactly one non-blank string. If the
        // values conflict or none are present, the key is left absent.
        if (values.size() == 1) {
            target.put(key, values.iterator().next());
        }
    }

    /**
     * 构建系统 Prompt
     */
    private PromptEnvelope resolveSystemPromptEnvelope(AgentContext context) {
        return resolveSystemPromptEnvelope(context, null);
    }

    /**
     * The fallback prompt is used when there is no context, no session manager, no session id, or
     * no session for that id. Only a resolved session supplies the checklist for the act prompt.
     */
    private PromptEnvelope resolveSystemPromptEnvelope(AgentContext context, ActiveToolSet activeToolSet) {
        if (context == null || sessionManager == null) {
            return promptManager.buildFallbackSystemPromptEnvelope();
        }

        String sessionId = context.getSessionId();
        if (sessionId == null) {
            return promptManager.buildFallbackSystemPromptEnvelope();
        }

        Session session = sessionManager.getSession(sessionId);
        if (session == null) {
            return promptManager.buildFallbackSystemPromptEnvelope();
        }

        OutputStyle outputStyle = context.getOutputStyle();
        // Pass activeToolSet for dynamic tool list injection
        return promptManager.buildActSystemPrompt(context, session.getChecklist(), outputStyle, activeToolSet);
    }
    
    /**
     * 生成思考，支持上下文压缩和完整追踪
     */
    private ReActResult.Thought generateThought(String goal, AgentContext context) {
        // 如果步骤过多或 token 超限，压缩上下文
        List<ReActResult.ReActStep> promptSteps = steps;
        String compressedSummary = null;

        // The system prompt is built first so its size can be counted against the context window
        // before compression.
        PromptEnvelope systemPromptEnvelope = resolveSystemPromptEnvelope(
                context,
                ensureNormalActiveToolSet(context));
        int systemTokens = contextWindowGuard.estimateTokens(systemPromptEnvelope.getPlainText());

        int otherTokens = estimateOtherPromptTokens(goal, context);

        // Apply tool result budget before compression check
        ToolResultBudgetManager.BudgetResult budgetResult = toolResultBudgetManager.applyBudget(steps);
        if (budgetResult.wasTruncated()) {
            promptSteps = budgetResult.getSteps();
            Map<String, Object> budgetEvent = new LinkedHashMap<>();
            budgetEvent.put("truncatedCount", budgetResult.getTruncatedCount());
            budgetEvent.put("savedChars", budgetResult.getSavedChars());
            budgetEvent.put("originalChars", budgetResult.getOriginalChars());
            AgentEventEmitter.emit(eventEmitter, "tool_result_budget_applied", budgetEvent);
            log.info("[ReAct] Applied tool result budget: truncated {} steps, saved {} chars",
                    budgetResult.getTruncatedCount(), budgetResult.getSavedChars());
        }

        // Compress context when needed
        ContextWindowGuard.CompressionResult compression = contextWindowGuard.compress(
                promptSteps, systemTokens, otherTokens, llmClient);
        if (compression.wasCompressed()) {
            compressedSummary = compression.getSummary();
            promptSteps = compression.getRecentSteps();
            
            Map<String, Object> compressEvent = new LinkedHashMap<>();
            compressEvent.put("layer", compression.getLayer());
            // originalSteps reports the full history size, not the size of the budgeted list that
            // was compressed.
            compressEvent.put("originalSteps", steps.size());
            compressEvent.put("keptSteps", promptSteps.size());
            compressEvent.put("savedTokens", compression.getSavedTokens());
            AgentEventEmitter.emit(eventEmitter, "context_compressed", compressEvent);
        }

        String prompt = promptManager.buildThoughtPrompt(goal, context, promptSteps, compressedSummary);

        LLMClient.RequestOptions thoughtOptions = LLMClient.RequestOptions.forEnhancement()
                .withGroup(LLMClient.RequestGroup.AGENT_THOUGHT)
                .withToolChoice(LLMClient.RequestOptions.ToolChoice.none());
        // A thinking budget is only attached when it is positive. Zero or negative leaves the
        // request options unchanged.
        int plannerBudget = resolvePlannerBudget(context);
        if (plannerBudget > 0) {
            thoughtOptions = thoughtOptions.withThinkingBudget(plannerBudget);
        }

        try {
            long llmStartMs = System.currentTimeMillis();
            // The call count is incremented before the request, so calls that throw are still
            // counted.
            turnState.incrementLlmCallCount();
            LLMClient.ChatCompletionResponse response = llmClient.chatWithMetadata(systemPromptEnvelope, prompt, thoughtOptions);
            long llmLatencyMs = System.currentTimeMillis() - llmStartMs;
            turnState.addLastTurnLlmLatencyMs(llmLatencyMs);
            turnState.addLastTurnInputTokens(response.getPromptTokens());
            turnState.addLastTurnOutputTokens(response.getCompletionTokens());
            turnState.addLastTurnCachedPromptTokens(response.getCachedPromptTokens());
            turnState.addLastTurnCacheCreationInputTokens(response.getCacheCreationInputTokens());

            // Log reasoning_content from thinking model
            if (response.getReasoningContent() != null && !response.getReasoningContent().isEmpty()) {
                log.debug("[ReAct] Planner reasoning content: {} chars",
                        response.getReasoningContent().length());
            }

            // Log prompt cache statistics
            int cachedTokens = response.getCachedPromptTokens();
            int cacheCreationTokens = response.getCacheCreationInputTokens();
            if (cachedTokens > 0 || cacheCreationTokens > 0) {
                log.debug("[ReAct] Prompt cache: hit={} tokens, create={} tokens",
                        cachedTokens, cacheCreationTokens);
                AgentEventEmitter.emit(eventEmitter, "prompt_cache_hit", Map.of(
                        "cachedTokens", cachedTokens,
                        "cacheCreationTokens", cacheCreationTokens,
                        "promptTokens", response.getPromptTokens()
                ));
            }
            String responseText = response.getContent();
            ReActResult.Thought thought = parseThought(responseText, context);
            
            // Merge reasoning_content into Thought for persistence
            mergeReasoningContent(thought, response.getReasoningContent());
            
            // A deterministic finish replaces the parsed thought only when the thought names no
            // action. Otherwise the model's thought is returned unchanged.
            ReActResult.Thought fallback = maybeBuildDeterministicFinishFallback(goal, context, thought);
            return fallback != null ? fallback : thought;
        } catch (FailoverLLMClient.FailoverLLMClientTimeoutException te) {
            // LLM 超时已耗完 failover 的所有重试：基于已完成步骤生成降级 finish 收口，而不是直接失败。
            log.warn("[ReAct] LLM thought generation TIMEOUT exhausted after {} attempts, {}ms total",
                    te.getAttempts(), te.getTotalElapsedMs());

            // 检查是否有足够的已完成步骤可以生成降级结果
            if (finishSummarizer.hasMeaningfulSuccessfulResult(steps)) {
                // These context entries mark the finish as timeout-degraded and carry the partial
                // data built from completed steps.
                context.put("timeoutDegradedFinish", true);
                FinishSummarizer.PartialCompletionData timeoutPartialData =
                        finishSummarizer.buildPartialCompletionData(goal, context, steps,
                                FinishSummarizer.PartialFinalizationTrigger.GENERATE_THOUGHT_TIMEOUT_DEGRADED_FINISH);

                ReActResult.Action finishAction = new ReActResult.Action();
                finishAction.setTool("finish");
                // Map.of rejects a null summary. Copying into a LinkedHashMap keeps the args map
                // mutable.
                finishAction.setArgs(new LinkedHashMap<>(Map.of("summary", timeoutPartialData.getSummary())));

                ReActResult.Thought degradedThought = new ReActResult.Thought(
                        "LLM 推理超时，但已有有效分析结果，系统基于已完成步骤生成降级总结。");
                // reasoning 携带超时耗时与尝试次数
                degradedThought.setReasoning("LLM TIMEOUT 后降级收口："
                        + te.getTotalElapsedMs() + "ms 累计超时，"
                        + te.getAttempts() + " 次尝试均失败");
                degradedThought.setNextAction(finishAction);
                context.put("timeoutPartialData", timeoutPartialData);
                return degradedThought;
            }

            log.error("[ReAct] TIMEOUT exhausted with no meaningful results for degraded finish");
            // With no usable results, a plan-driven finish is still attempted before returning a
            // failure thought that has no action.
            ReActResult.Thought detFallback = tryBuildDeterministicFinishThought(goal, context);
            if (detFallback != null) {
                return detFallback;
            }
            return new ReActResult.Thought("思考生成失败(TIMEOUT): " + te.getMessage());

        } catch (Exception e) {
            // Detect prompt-too-long and trigger emergency compression retry
            if (isPromptTooLongError(e)) {
                log.warn("[ReAct] Prompt too long detected, triggering emergency compression");
                try {
                    // There is exactly one emergency retry. It reuses the same system prompt and
                    // options on the already budgeted steps. If forceAutoCompact cannot compress,
                    // control falls through to the generic fallback.
                    ContextWindowGuard.CompressionResult emergency =
                            contextWindowGuard.forceAutoCompact(promptSteps, systemTokens, otherTokens, llmClient);
                    if (emergency.wasCompressed()) {
                        String retryPrompt = promptManager.buildThoughtPrompt(goal, context,
                                emergency.getRecentSteps(), emergency.getSummary());
                        Map<String, Object> emergencyEvent = new LinkedHashMap<>();
                        emergencyEvent.put("layer", emergency.getLayer());
                        emergencyEvent.put("originalSteps", steps.size());
                        emergencyEvent.put("keptSteps", emergency.getRecentSteps().size());
                        emergencyEvent.put("savedTokens", emergency.getSavedTokens());
                        emergencyEvent.put("emergency", true);
                        AgentEventEmitter.emit(eventEmitter, "context_compressed", emergencyEvent);
                        long retryLlmStartMs = System.currentTimeMillis();
                        turnState.incrementLlmCallCount();
                        LLMClient.ChatCompletionResponse retryResponse =
                                llmClient.chatWithMetadata(systemPromptEnvelope, retryPrompt, thoughtOptions);
                        turnState.addLastTurnLlmLatencyMs(System.currentTimeMillis() - retryLlmStartMs);
                        turnState.addLastTurnInputTokens(retryResponse.getPromptTokens());
                        turnState.addLastTurnOutputTokens(retryResponse.getCompletionTokens());
                        turnState.addLastTurnCachedPromptTokens(retryResponse.getCachedPromptTokens());
                        turnState.addLastTurnCacheCreationInputTokens(retryResponse.getCacheCreationInputTokens());
                        // The retry result is parsed directly. No reasoning merge or deterministic
                        // finish check is applied on this path.
                        return parseThought(retryResponse.getContent(), context);
                    }
                } catch (Exception retryEx) {
                    // A failed retry is only logged. The original exception is what the fallback
                    // message reports.
                    log.error("[ReAct] Emergency compression retry also failed", retryEx);
                }
            }
            log.error("[ReAct] Failed to generate thought", e);
            ReActResult.Thought fallback = tryBuildDeterministicFinishThought(goal, context);
            if (fallback != null) {
                return fallback;
            }
            return new ReActResult.Thought("思考生成失败: " + e.getMessage());
        }
    }

    /**
     * 检测异常是否为 prompt 过长错误（按常见的错误信息文本匹配）。
     */
    private boolean isPromptTooLongError(Exception e) {
        String message = e.getMessage();
        // A null message never counts as prompt-too-long. Matching is case-insensitive substring
        // search.
        if (message == null) return false;
        String lower = message.toLowerCase();
        return lower.contains("prompt is too long")
                || lower.contains("maximum context length")
                || lower.contains("max_tokens")
                || lower.contains("context_length_exceeded")
                || lower.contains("token limit")
                || lower.contains("request too large")
                || lower.contains("input is too long");
    }

    /**
     * 估算非 step-summary 部分的 prompt token 数
     * 包括：goal、previousAnalysis、previousQueryResults、previousSchemas、plan、base template
     */
    private int estimateOtherPromptTokens(String goal, AgentContext context) {
        // This is a rough estimate. With 3 previous query results, 2 schemas and 4 plan steps, the
        // total is goal + analysis + 600 + 300 + 200 + 800 tokens.
        int tokens = 0;
        // goal
        tokens += contextWindowGuard.estimateTokens(goal);
        // previousAnalysis
        if (context != null) {
            // previousAnalysis must be a String when present, or this cast throws.
            String previousAnalysis = (String) context.get("previousAnalysis");
            if (previousAnalysis != null && !previousAnalysis.isBlank()) {
                tokens += contextWindowGuard.estimateTokens(previousAnalysis);
            }
        }
        // previousQueryResults (条数粗算)
        if (context != null) {
            Object prevQR = context.get("previousQueryResults");
            if (prevQR instanceof List<?> list) {
                tokens += list.size() * 200; // 粗算每条 ~200 tokens
            }
        }
        // previousSchemas
        if (context != null) {
            Object prevSchemas = context.get("previousSchemas");
            if (prevSchemas instanceof Map<?, ?> map) {
                tokens += map.size() * 150;
            }
        }
        // plan steps
        if (context != null && context.getPlan() != null && context.getPlan().getSteps() != null) {
            tokens += context.getPlan().getSteps().size() * 50;
        }
        // base ReAct template (粗算)
        tokens += 800;
        return tokens;
    }

    private ReActResult.Thought maybeBuildDeterministicFinishFallback(String goal, AgentContext context, ReActResult.Thought thought) {
        // A null thought goes straight to the deterministic finish attempt. A null return means
        // the caller keeps the original thought.
        if (thought == null) {
            return tryBuildDeterministicFinishThought(goal, context);
        }

        boolean hasConcreteAction = (thought.getNextAction() != null)
                || (thought.getParallelActions() != null && !thought.getParallelActions().isEmpty());
        if (hasConcreteAction) {
            return null;
        }

        return tryBuildDeterministicFinishThought(goal, context);
    }

    private ReActResult.Thought tryBuildDeterministicFinishThought(String goal, AgentContext context) {
        Integer finishPlanStepIndex = finishSummarizer.resolveFinishPlanStepIndex(context);
        // A finish is built only when a finish step exists and no other plan step is still
        // pending.
        if (finishPlanStepIndex == null || hasPendingNonFinishPlanSteps(context)) {
            return null;
        }
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }

        // This assumes the resolved index lies within the plan's step list.
        ExecutionPlan.PlanStep finishStep = context.getPlan().getSteps().get(finishPlanStepIndex);
        if (finishStep == null) {
            return null;
        }

        String status = finishStep.getStatus();
        // A finish step that is already running or terminal is not finished again.
        if (isTerminalNonBlockingPlanStatus(status) || "running".equals(status)) {
            return null;
        }
        // At least one meaningful successful result or one artifact line is required. Otherwise
        // there would be nothing to summarise.
        if (!finishSummarizer.hasMeaningfulSuccessfulResult(steps)
                && finishSummarizer.collectArtifactLines(context, steps).isEmpty()) {
            return null;
        }

        // Check CompletionContract before allowing fast-path finish
        CompletionContract contract = context.getCompletionContract();
        DeliverableTracker tracker = context.getDeliverableTracker();
        // The contract check is skipped when there is no contract, no tracker, or no required
        // deliverables. Otherwise every required deliverable must be satisfied.
        if (contract != null && tracker != null) {
            Set<DeliverableType> required = contract.getRequiredDeliverables();
            if (required != null && !required.isEmpty()) {
                List<DeliverableType> unmet = required.stream()
                        .filter(d -> !tracker.satisfies(d))
                        .toList();
                if (!unmet.isEmpty()) {
                    log.info("[ReAct] fast-path finish skipped: contract deliverables unmet: {}", unmet);
                    return null;
                }
            }
        }

        // 复杂任务优先用 LLM 做最终整合，deterministic 模板作为 fallback。
        String summary;
        if (finalAnswerSynthesizer.shouldUseLLMSynthesis(context, steps)) {
            String synthesis = finalAnswerSynthesizer.synthesizeFinalAnswer(goal, context, steps);
            // A null or blank LLM synthesis falls back to the deterministic summary, so summary is
            // never taken from an empty synthesis.
            if (synthesis != null && !synthesis.isBlank()) {
                summary = synthesis;
                log.info("[ReAct] complex task: using LLM final synthesis (length={})", synthesis.length());
            } else {
                summary = finishSummarizer.buildDeterministicFinishSummary(goal, context, steps);
                log.info("[ReAct] complex task: LLM synthesis failed/null, falling back to deterministic finish");
            }
        } else {
            summary = finishSummarizer.buildDeterministicFinishSummary(goal, context, steps);
        }
        ReActResult.Action finishAction = new ReActResult.Action();
        finishAction.setTool("finish");
        // Unlike the timeout-degraded finish, this action is tied to the finish plan step.
        finishAction.setPlanStepIndex(finishPlanStepIndex);
        // Map.of requires a non-null summary.
        finishAction.setArgs(new LinkedHashMap<>(Map.of("summary", summary)));

        ReActResult.Thought thought = new ReActResult.Thought("所有必要步骤已完成，系统将基于当前结果直接生成最终总结并调用 finish。");
        thought.setReasoning("当前计划仅剩 finish 步骤，直接复用已确认的查询结果、图表和报告产物进行收口，避免额外等待外部 LLM。");
        thought.setNextAction(finishAction);
        return thought;
    }

    /**
     * 从 Thought 构建摘要事件数据
     */
    private Map<String, Object> buildThoughtEventData(ReActResult.Thought thought) {
        Map<String, Object> event = new LinkedHashMap<>();
        // A null thought still yields a content key, so consumers can always read it.
        if (thought == null) {
            event.put("content", "");
            return event;
        }

        event.put("content", thought.getContent() != null ? thought.getContent() : "");

        if (thought.getReasoning() != null && !thought.getReasoning().isBlank()) {
            event.put("reasoning", thought.getReasoning());
        }

        String nextAction = summarizeThoughtNextAction(thought);
        if (nextAction != null && !nextAction.isBlank()) {
            event.put("nextAction", nextAction);
        }
        return event;
    }

    private void appendThoughtPayload(Map<String, Object> target, ReActResult.Thought thought) {
        if (target == null || thought == null) {
            return;
        }

        // putAll overwrites any existing content, reasoning or nextAction entries in the target.
        target.putAll(buildThoughtEventData(thought));
    }

    private String summarizeThoughtNextAction(ReActResult.Thought thought) {
        if (thought == null) {
            return null;
        }

        // Parallel actions take precedence over nextAction. Tool names are de-duplicated in
        // first-seen order.
        if (thought.getParallelActions() != null && !thought.getParallelActions().isEmpty()) {
            List<String> tools = thought.getParallelActions().stream()
                    .map(ReActResult.Action::getTool)
                    .filter(Objects::nonNull)
                    .filter(tool -> !tool.isBlank())
                    .distinct()
                    .toList();
            if (!tools.isEmpty()) {
                return "并行执行：" + String.join("、", tools);
            }
            // This generic label is used when every parallel action lacks a usable tool name.
            return "并行执行多个工具";
        }

        if (thought.getNextAction() != null
                && thought.getNextAction().getTool() != null
                && !thought.getNextAction().getTool().isBlank()) {
            return "调用 " + thought.getNextAction().getTool() + " 工具";
        }

        return null;
    }

}
