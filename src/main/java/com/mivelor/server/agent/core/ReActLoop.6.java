package com.mivelor.server.agent.core;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.completion.FinishSummarizer;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.llm.LLMClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReActLoop {
    private static final Logger log = LoggerFactory.getLogger(ReActLoop.class);
    private final AgentAdvancedConfig advancedConfig;

    private final LLMClient llmClient;
    private final PromptManager promptManager;

    private List<ReActResult.ReActStep> steps;
    private int iteration;
    private Consumer<Map<String, Object>> eventEmitter;

    private TurnState turnState = new TurnState();
    private FinishSummarizer finishSummarizer;

    private final ContextWindowGuard contextWindowGuard = new ContextWindowGuard();
    private final ToolResultBudgetManager toolResultBudgetManager = new ToolResultBudgetManager();

    /**
     * 解析思考内容
     */
    private ReActResult.Thought parseThought(String response, AgentContext context) {
        ReActResult.Thought thought = new ReActResult.Thought();
        thought.setContent(response);

        // Both markers are three UTF-16 chars long, so +3 skips the colon in either form.
        // Reasoning is set only when a newline follows the marker with text before it. A marker on
        // the last line, or one followed directly by "\n" (end == start), leaves reasoning unset.
        if (response.contains("思考:") || response.contains("思考：")) {
            int start = response.contains("思考:") ?
                    response.indexOf("思考:") + 3 :
                    response.indexOf("思考：") + 3;
            int end = response.indexOf("\n", start);
            if (end > start) {
                thought.setReasoning(response.substring(start, end).trim());
            }
        }

        return thought;
    }

    private void mergeReasoningContent(ReActResult.Thought thought, String reasoningContent) {
        if (thought == null || reasoningContent == null || reasoningContent.isBlank()) {
            return;
        }
        // Caps native reasoning at 8000 chars plus a marker suffix. A 9000-char input keeps its
        // first 8000 chars followed by "...(truncated)".
        String normalized = reasoningContent.length() > 8000
            ? reasoningContent.substring(0, 8000) + "...(truncated)"
            : reasoningContent;
        String nativeReasoning = "[模型原生推理]\n" + normalized;
        if (thought.getReasoning() == null || thought.getReasoning().isBlank()) {
            thought.setReasoning(nativeReasoning);
            return;
        }
        // The contains check makes repeated merges of the same reasoning idempotent. Only new
        // native reasoning is appended, separated by a blank line.
        if (!thought.getReasoning().contains(nativeReasoning)) {
            thought.setReasoning(thought.getReasoning() + "\n\n" + nativeReasoning);
        }
    }

    /**
     * 决定行动（LLM 自主决策）
     */
    private ReActResult.Action decideAction(String goal, ReActResult.Thought thought, AgentContext context) {
        // Always goes through native tool calling. There is no text-parsed action path here.
        return decideActionNative(goal, thought, context);
    }

    /**
     * Scans plan for pending or awaiting steps sharing a parallelGroup that has ≥2 members
     * and returns a text block for injection into the next prompt.
     */
    private String buildParallelGroupHint(AgentContext context) {
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return "";
        }
        // LinkedHashMap keeps groups in the order they first appear in the plan, so hints are
        // emitted in plan order.
        java.util.Map<String, java.util.List<Integer>> groupToIndexes = new java.util.LinkedHashMap<>();
        java.util.List<com.mivelor.server.agent.core.ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        for (int i = 0; i < steps.size(); i++) {
            var s = steps.get(i);
            // Only steps that are not yet done count. Finished steps in the same group never
            // trigger the hint.
            if ("pending".equals(s.getStatus()) || "awaiting".equals(s.getStatus())) {
                String group = s.getParallelGroup();
                if (group != null && !group.isBlank()) {
                    groupToIndexes.computeIfAbsent(group, k -> new ArrayList<>()).add(i);
                }
            }
        }
        StringBuilder hint = new StringBuilder();
        for (var e : groupToIndexes.entrySet()) {
            java.util.List<Integer> idxs = e.getValue();
            // A group with a single open step is not a fanout and produces no block. An empty
            // result therefore means no group has two or more open steps.
            if (idxs.size() < 2) continue;
            // The requested batch is capped at 4 per response. For 6 open steps in one group the
            // hint lists all six indexes but asks for 4 tool_calls and cites "3x" wasted time.
            int batchSize = Math.min(idxs.size(), 4);
            hint.append("\n=== PARALLEL EXECUTION REQUIRED ===\n");
            hint.append("Plan steps ");
            for (int j = 0; j < idxs.size(); j++) {
                if (j > 0) hint.append(", ");
                // Indexes are 0-based positions in the plan's step list, not step ids.
                hint.append('#').append(idxs.get(j));
            }
            hint.append(" share parallelGroup '").append(e.getKey()).append("' and are MUTUALLY INDEPENDENT.\n\n");
            hint.append("**You MUST emit ").append(batchSize).append(" tool_calls in THIS SINGLE response** — one executeQuery per step, ")
                .append("each with its own SQL.\n");
            hint.append("Do NOT call them sequentially across multiple turns. ")
                .append("Sequential execution wastes ").append(batchSize - 1).append("x time and is explicitly forbidden for this fanout group.\n");
            hint.append("Each tool_call's SQL MUST satisfy the corresponding plan step's checkId requirements.\n");
            hint.append("=== END PARALLEL REQUIREMENT ===\n\n");
        }
        return hint.toString();
    }

    private boolean hasPendingParallelGroup(AgentContext context) {
        // Builds the full hint text just to test emptiness. It agrees with buildParallelGroupHint
        // by construction.
        return !buildParallelGroupHint(context).isEmpty();
    }

    private ReActResult.Action decideActionNative(String goal, ReActResult.Thought thought, AgentContext context) {
        ActiveToolSet activeToolSet = ensureNormalActiveToolSet(context);
        List<String> availableTools = activeToolSet.toolNames();
        List<LLMClient.ToolDefinition> tools = buildToolDefinitions(activeToolSet);

        // With no tool definitions the request cannot be made. The turn ends as an error finish
        // instead of calling the LLM.
        if (tools.isEmpty()) {
            log.warn("[ReAct] No tools available for native tool calling");
            emitToolCallingMetrics("native_protocol_error", false, null);
            return buildProtocolErrorFinishAction("协议错误：当前没有可用工具定义，无法完成 native tool calling 决策。", "no_tools_available");
        }

        String parallelGroupHint = buildParallelGroupHint(context);
        String userPrompt = "Select the appropriate tool to execute based on the following thought.\n\n"
                + "Thought: " + thought.getContent() + "\n\n" + parallelGroupHint + "Pick the most suitable tool and provide its arguments.";
        String systemPrompt = "You are a tool dispatcher. Choose the most appropriate tool based on the thought. Available tools: " + String.join(", ", availableTools);

        try {
            long llmStartMs = System.currentTimeMillis();
            turnState.incrementLlmCallCount();
            LLMClient.RequestOptions actionOptions = LLMClient.RequestOptions
                    .withRequestGroup(LLMClient.RequestGroup.TOOL_CALL)
                    .withToolChoice(LLMClient.RequestOptions.ToolChoice.auto());
            LLMClient.ChatCompletionResponse response = requestToolDecision(systemPrompt, userPrompt, tools, actionOptions);
            // These accumulate with add, unlike the merged path, which overwrites the last-turn
            // figures with set.
            turnState.addLastTurnLlmLatencyMs(System.currentTimeMillis() - llmStartMs);
            turnState.addLastTurnInputTokens(response.getPromptTokens());
            turnState.addLastTurnOutputTokens(response.getCompletionTokens());
            turnState.addLastTurnCachedPromptTokens(response.getCachedPromptTokens());
            turnState.addLastTurnCacheCreationInputTokens(response.getCacheCreationInputTokens());

            if (response.hasToolCalls()) {
                List<LLMClient.ToolCall> toolCalls = response.getToolCalls();
                if (toolCalls != null && !toolCalls.isEmpty()) {
                    // Only the first tool_call is acted on in this path. Any further calls in the
                    // response are ignored.
                    LLMClient.ToolCall primary = toolCalls.get(0);
                    ReActResult.Action action = mapToolCallToAction(primary);
                    if (action != null && action.getTool() != null) {
                        turnState.addRecentToolCall(action.getTool());
                        // Once the window exceeds ruleRecentCallLimit(), it restarts holding only
                        // the current tool. It never holds more than the limit.
                        if (turnState.getRecentToolCallSize() > ruleRecentCallLimit()) {
                            turnState.clearRecentToolCalls();
                            turnState.addRecentToolCall(action.getTool());
                        }
                    }
                    turnState.setNativeToolCallingUsed(true);
                    emitToolCallingMetrics("native", false, action != null ? action.getTool() : null);
                    return action;
                }
            }

            // Detect NaturalStop: treat natural stop as implicit finish
            ReActResult.Action naturalStop = tryBuildNaturalStopAction(response);
            if (naturalStop != null) {
                return naturalStop;
            }

            // Detect finish intent via content keywords (fallback)
            String content = response.getContent();
            if (content != null && looksLikeFinishIntent(content)) {
                ReActResult.Action finishAction = new ReActResult.Action();
                finishAction.setTool("finish");
                Map<String, Object> args = new LinkedHashMap<>();
                args.put("summary", extractFinishSummary(content));
                finishAction.setArgs(args);
                turnState.setNativeToolCallingUsed(true);
                emitToolCallingMetrics("native_finish", false, "finish");
                return finishAction;
            }

            log.warn("[ReAct] Native tool calling returned no tool_calls");
            emitToolCallingMetrics("native_protocol_error", false, null);
            // A missing tool_call is reported as a finish action with error=true rather than as an
            // exception. The caller sees every outcome as an Action.
            return buildProtocolErrorFinishAction("协议错误：模型未返回 tool_calls。请重试或检查模型工具调用能力。", "no_tool_calls");
        } catch (Exception e) {
            log.error("[ReAct] Native tool calling failed: {}", e.getMessage());
            emitToolCallingMetrics("native_protocol_error", false, null);
            // Any failure, including in the request itself, becomes an error finish. The reason
            // carries the exception's simple class name, e.g. "exception:IllegalStateException".
            return buildProtocolErrorFinishAction("协议错误：native tool calling 调用失败：" + e.getMessage(), "exception:" + e.getClass().getSimpleName());
        }
    }

    private ReActResult.Action buildProtocolErrorFinishAction(String summary, String reason) {
        // Marks native calling as used even on error, so error finishes are counted under the
        // native protocol.
        turnState.setNativeToolCallingUsed(true);
        ReActResult.Action finishAction = new ReActResult.Action();
        finishAction.setTool("finish");
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("summary", summary);
        args.put("error", true);
        args.put("reason", reason);
        args.put("toolProtocol", "native_tool_calling");
        finishAction.setArgs(args);
        return finishAction;
    }

    /**
     * Attempts to detect NaturalStop: LLM returned content without tool_calls and a non-tool_calls
     * finish_reason. Returns a synthesized finish action if NaturalStop is enabled
     * and gated conditions are met, otherwise null.
     */
    private ReActResult.Action tryBuildNaturalStopAction(LLMClient.ChatCompletionResponse response) {
        if (advancedConfig == null || !advancedConfig.isNaturalStopEnabled()) return null;
        if (response == null || response.hasToolCalls()) return null;
        String finishReason = response.getFinishReason();
        if (finishReason == null || finishReason.isBlank()) return null;
        // "tool_calls" in any case means the model intended tool calls. Such a response is not
        // treated as a stop even though none arrived.
        if ("tool_calls".equalsIgnoreCase(finishReason)) return null;
        String content = response.getContent();
        if (content == null || content.isBlank()) return null;
        // Gate: require at least one completed iteration before accepting natural stop
        if (iteration < 1) return null;
        // Gate: require a successful step with meaningful result
        if (finishSummarizer != null && finishSummarizer.hasMeaningfulSuccessfulResult(steps)) {
            ReActResult.Action action = new ReActResult.Action();
            action.setTool("finish");
            Map<String, Object> args = new LinkedHashMap<>();
            args.put("summary", content.trim());
            args.put("naturalStop", true);
            args.put("finishReason", finishReason);
            action.setArgs(args);
            // The id is derived from the current millisecond. Two natural stops in the same
            // millisecond would share it.
            action.setToolCallId("tc-natstop-" + System.currentTimeMillis());
            log.info("[ReAct] NaturalStop accepted: finishReason={}, contentLen={}, iteration={}",
                    finishReason, content.length(), iteration);
            turnState.setNativeToolCallingUsed(true);
            emitToolCallingMetrics("native_natural_stop", false, "finish");
            return action;
        }
        return null;
    }

    /**
     * 合并 turn：一次 LLM 调用返回 tool_calls (thought = content)，省去第二次决策调用。
     */
    private TurnResult generateTurnWithMergedDecision(String goal, AgentContext context) {
        ActiveToolSet activeToolSet = ensureNormalActiveToolSet(context);
        List<LLMClient.ToolDefinition> tools = buildToolDefinitions(activeToolSet);
        if (tools.isEmpty()) {
            log.warn("[ReAct] No tools available for merged decision");
            TurnResult result = new TurnResult();
            result.status = TurnResult.Status.PROTOCOL_ERROR;
            return result;
        }

        // Apply tool result budget: truncate oversized results before context preparation
        ToolResultBudgetManager.BudgetResult budgetResult = toolResultBudgetManager.applyBudget(steps);
        List<ReActResult.ReActStep> promptSteps;
        if (budgetResult.wasTruncated()) {
            promptSteps = budgetResult.getSteps();
            Map<String, Object> budgetEvent = new LinkedHashMap<>();
            budgetEvent.put("truncatedCount", budgetResult.getTruncatedCount());
            budgetEvent.put("savedChars", budgetResult.getSavedChars());
            budgetEvent.put("originalChars", budgetResult.getOriginalChars());
            AgentEventEmitter.emit(eventEmitter, "tool_result_budget_applied", budgetEvent);
            log.info("[ReAct][MergedDecision] Applied tool result budget: truncated {} steps, saved {} chars",
                budgetResult.getTruncatedCount(), budgetResult.getSavedChars());
        } else {
            // Nothing was truncated, so the prompt uses the live step list.
            promptSteps = steps;
        }

        PromptEnvelope systemPromptEnvelope = resolveSystemPromptEnvelope(context, activeToolSet);
        int systemTokens = contextWindowGuard.estimateTokens(systemPromptEnvelope.getPlainText());
        int otherTokens = estimateOtherPromptTokens(goal, context);
        String compressedSummary = null;

        ContextWindowGuard.CompressionResult compression =
            contextWindowGuard.compress(promptSteps, systemTokens, otherTokens, llmClient);
        if (compression.wasCompressed()) {
            compressedSummary = compression.getSummary();
            promptSteps = compression.getRecentSteps();
            Map<String, Object> compressEvent = new LinkedHashMap<>();
            compressEvent.put("layer", compression.getLayer());
            // originalSteps reports the full step list, not the budgeted one, so it counts all
            // steps taken.
            compressEvent.put("originalSteps", steps.size());
            compressEvent.put("keptSteps", promptSteps.size());
            compressEvent.put("savedTokens", compression.getSavedTokens());
            compressEvent.put("mergedPath", true);
            AgentEventEmitter.emit(eventEmitter, "context_compressed", compressEvent);
        }

        String prompt = promptManager.buildThoughtPrompt(goal, context, promptSteps, compressedSummary);

        // Check for pending parallelGroup in plan steps; if found, inject instruction
        // in user prompt and force tool_choice=required to enforce parallel execution.
        String parallelGroupHint = buildParallelGroupHint(context);
        if (!parallelGroupHint.isEmpty()) {
            // Prepend the hint at the very top so the model sees it before anything else
            prompt = parallelGroupHint + "\n" + prompt;
            // Also amplify the per-user-prompt instruction
            prompt = prompt + "\n\n请按照上方 PARALLEL EXECUTION REQUIRED 区块要求，**在本次响应中同时发起多个 tool_calls**（不要分多轮顺序调用）。";
            log.info("[ReAct] parallelGroupHint injected into merged decision prompt (length={} chars)", parallelGroupHint.length());
        } else {
            prompt = prompt + "\n\n请思考后选择工具执行，或给出 finish 摘要结束任务。";
        }

        try {
            long llmStartMs = System.currentTimeMillis();
            turnState.incrementLlmCallCount();
            int budget = resolveMergedDecisionBudget(goal, context);
            // The merged call always forces thinking on with a per-turn budget. Its content
            // doubles as the thought.
            LLMClient.RequestOptions mergedOptions =
                    LLMClient.RequestOptions.withThinkingBudget(budget, LLMClient.RequestOptions.ThinkingMode.FORCE_ON);
            if (!parallelGroupHint.isEmpty()) {
                // tool_choice is forced to required only when a fanout group is open. Otherwise
                // the model may answer with content and finish.
                mergedOptions = mergedOptions.withToolChoice(LLMClient.RequestOptions.ToolChoice.required());
            }
            LLMClient.ChatCompletionResponse response = requestToolDecision(systemPromptEnvelope, prompt, tools, mergedOptions);
            // set overwrites the last-turn figures, so a later two-stage call in the same turn
            // adds on top of them.
            turnState.setLastTurnLlmLatencyMs(System.currentTimeMillis() - llmStartMs);
            turnState.setLastTurnInputTokens(response.getPromptTokens());
            turnState.setLastTurnOutputTokens(response.getCompletionTokens());
            turnState.setLastTurnCachedPromptTokens(response.getCachedPromptTokens());
            turnState.setLastTurnCacheCreationInputTokens(response.getCacheCreationInputTokens());

            TurnResult result = new TurnResult();
            if (response.hasToolCalls()) {
                List<LLMClient.ToolCall> toolCalls = response.getToolCalls();
                log.info("[ReAct] Merged decision: LLM returned {} tool_call(s), parallelGroupHint={}",
                    toolCalls.size(), parallelGroupHint.isEmpty() ? "none" : "PRESENT");

                // Primary action, also stored as thought.nextAction
                LLMClient.ToolCall primary = toolCalls.get(0);
                ReActResult.Action action = mapToolCallToAction(primary);
                if (action != null && action.getTool() != null) {
                    turnState.addRecentToolCall(action.getTool());
                    if (turnState.getRecentToolCallSize() > ruleRecentCallLimit()) {
                        turnState.clearRecentToolCalls();
                        turnState.addRecentToolCall(action.getTool());
                    }
                }
                turnState.setNativeToolCallingUsed(true);

                String thoughtContent = response.getContent() != null ? response.getContent() : "";
                ReActResult.Thought thought = new ReActResult.Thought(thoughtContent);
                thought.setNextAction(action);

                // Populate parallelActions if multi-tool-call response
                if (toolCalls.size() > 1) {
                    List<ReActResult.Action> rawActions = toolCalls.stream()
                        .map(this::mapToolCallToAction)
                        .collect(java.util.stream.Collectors.toList());
                    int rawSize = rawActions.size();
                    // Drop malformed tool_calls that lack minimal args
                    List<ReActResult.Action> parallelActions = rawActions.stream()
                        .filter(this::actionHasMinimalArgs)
                        .collect(java.util.stream.Collectors.toList());
                    int dropped = rawSize - parallelActions.size();
                    if (dropped > 0) {
                        log.warn("[ReAct] Dropped {} malformed tool_call(s) from merged decision parallel batch (empty args)", dropped);
                        AgentEventEmitter.emit(eventEmitter, "malformed_tool_call_dropped",
                            Map.of("droppedCount", dropped, "keptCount", parallelActions.size(),
                                "iteration", iteration));
                    }
                    // Only keep parallel semantics if ≥2 valid actions remain; otherwise single
                    if (parallelActions.size() > 1) {
                        thought.setParallelActions(parallelActions);
                    } else if (parallelActions.size() == 1 && action != null) {
                        // A single remaining valid action that differs from the primary replaces it
                        if (!parallelActions.get(0).getTool().equals(action.getTool())
                                || (parallelActions.get(0).getArgs() != null && !parallelActions.get(0).getArgs().equals(action.getArgs()))) {
                            action = parallelActions.get(0);
                            thought.setNextAction(action);
                        }
                    }
                }

                result.thought = thought;
                result.action = action;
                emitToolCallingMetrics("native_merged", false, action.getTool());
                log.debug("[ReAct] Merged turn: thought={}, action={}",
                        thoughtContent.substring(0, Math.min(100, thoughtContent.length())),
                        action.getTool());
                return result;
            }

            // Detect NaturalStop: treat natural stop as implicit finish
            ReActResult.Action naturalStop = tryBuildNaturalStopAction(response);
            if (naturalStop != null) {
                String content = response.getContent();
                ReActResult.Thought thought = new ReActResult.Thought(content != null ? content : "");
                thought.setNextAction(naturalStop);
                result.thought = thought;
                result.action = naturalStop;
                // A natural stop ends the turn as a finish, not as a tool step.
                result.status = TurnResult.Status.SUCCESS_FINISH;
                return result;
            }

            // Detect finish intent via content keywords (fallback)
            String content = response.getContent();
            if (content != null && looksLikeFinishIntent(content)) {
                ReActResult.Action finishAction = new ReActResult.Action();
                finishAction.setTool("finish");
                Map<String, Object> args = new LinkedHashMap<>();
                args.put("summary", extractFinishSummary(content));
                finishAction.setArgs(args);
                turnState.setNativeToolCallingUsed(true);
                ReActResult.Thought thought = new ReActResult.Thought(content);
                thought.setNextAction(finishAction);
                result.thought = thought;
                result.action = finishAction;
                result.status = TurnResult.Status.SUCCESS_FINISH;
                emitToolCallingMetrics("native_merged_finish", false, "finish");
                return result;
            }

            // No tool_calls — fallback to two-stage native
            log.warn("[ReAct] Merged decision returned no tool_calls; falling back to two-stage native");
            emitToolCallingMetrics("native_merged_to_two_stage_native", false, null);
            result.status = TurnResult.Status.NEEDS_FALLBACK;
            return result;
        } catch (Exception e) {
            log.error("[ReAct] Merged decision failed: {}", e.getMessage());
            TurnResult result = new TurnResult();
            emitToolCallingMetrics("native_merged_exception_to_two_stage_native", false, null);
            result.status = TurnResult.Status.NEEDS_FALLBACK;
            return result;
        }
    }

    /** Encapsulates the merged decision turn's outcome and status. */
    private static class TurnResult {
        ReActResult.Thought thought;
        ReActResult.Action action;
        /** Turn outcome status. */
        Status status = Status.SUCCESS_TOOL;

        enum Status {
            /** Action is a business tool. */
            SUCCESS_TOOL,
            /** Action is a finish. */
            SUCCESS_FINISH,
            /** Merged path produced no actionable result; caller should fall back. */
            NEEDS_FALLBACK,
            /** Protocol error, e.g. no tool definitions. */
            PROTOCOL_ERROR
        }

        /** Returns true if the turn produced a usable action (tool or finish). */
        boolean isSuccess() { return status == Status.SUCCESS_TOOL || status == Status.SUCCESS_FINISH; }

        /** Returns true if the turn should fall back to two-stage execution. */
        boolean needsFallback() { return status == Status.NEEDS_FALLBACK; }
    }

    /** Defines the decision protocol for a turn. */
    private enum TurnProtocol {
        /** One LLM call returns both thought (content) and action (tool_calls) together. */
        MERGED_NATIVE,
        /** Two-step: first generate reasoning text, then dispatch a tool call. */
        TWO_STAGE_NATIVE
    }

}
