package com.mivelor.server.agent.core;
import com.mivelor.server.agent.core.completion.ReasoningSignalBackfillService;
import com.mivelor.server.agent.core.plan.DeterministicActionResolution;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.plan.PlanDrivenActionResolver;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.core.tools.ToolSchemaLevel;
import com.mivelor.server.agent.llm.LLMClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one ReAct iteration at a time. Each step picks its actions by falling through
 * deterministic plan resolution, a bootstrap plan call, and then merged or two-stage native
 * decisions. It runs them singly or as a parallel batch and reports progress through step_start,
 * action, observation and step_complete events.
 */
public class ReActLoop {

    private static final Logger log = LoggerFactory.getLogger(ReActLoop.class);

    private List<ReActResult.ReActStep> steps;

    /**
     * Used as both stepIndex and iteration in every event this step emits, so the client can group
     * one step's events by it.
     */
    private int iteration;
    /**
     * Counts only merged turns that succeeded; fallback and protocol-error turns are not counted.
     */
    private int mergedDecisionTurns;

    private Consumer<Map<String, Object>> eventEmitter;

    /** Turn-level mutable state. */
    private TurnState turnState = new TurnState();

    private final PlanStepSynchronizer planStepSynchronizer;

    private PendingPlanActionFactory pendingPlanActionFactory;

    private PlanDrivenActionResolver planDrivenActionResolver;

    // Delegates
    private ReasoningSignalBackfillService reasoningSignalBackfillService;
    private StreamingToolExecutor streamingToolExecutor;

    /** Tracks a single turn's outcome for protocol-error recovery. */
    private static class TurnResult {
        ReActResult.Thought thought;
        ReActResult.Action action;
        /**
         * Starts as SUCCESS_TOOL, so a result counts as a success unless a status is set
         * explicitly.
         */
        Status status = Status.SUCCESS_TOOL;

        enum Status {
            SUCCESS_TOOL,
            SUCCESS_FINISH,
            NEEDS_FALLBACK,
            PROTOCOL_ERROR
        }

        boolean isSuccess() {
            return status == Status.SUCCESS_TOOL || status == Status.SUCCESS_FINISH;
        }

        boolean needsFallback() {
            return status == Status.NEEDS_FALLBACK;
        }
    }

    /** Decision protocol used for a turn. */
    private enum TurnProtocol {
        MERGED_NATIVE,
        TWO_STAGE_NATIVE
    }

    /**
     * Builds and runs one step. Caught exceptions become a failed observation instead of escaping.
     * Exactly one of finish_deferred or step_complete is emitted in finally, except when an
     * already-deferred finish is repeated. Turn metrics are recorded on every non-throwing exit.
     */
    private ReActResult.ReActStep executeStep(String goal, AgentContext context) {
        ReActResult.ReActStep step = new ReActResult.ReActStep();
        step.setIteration(iteration);

        boolean stepSuccess = true;
        String stepError = null;
        // Reset first so the latency and token counters below hold only this turn's calls.
        turnState.resetTurnMetrics();
        boolean reasoningDisabled = isReasoningDisabled(context);

        TaskProfile routedProfile = context != null ? context.getTaskProfile() : null;
        boolean shouldActivateReasoning = routedProfile != null
                && routedProfile.shouldActivateReasoning();

        // Resolved before any LLM call; when it yields an action, the bootstrap and native
        // decision paths are skipped entirely.
        DeterministicActionResolution deterministic =
                planDrivenActionResolver.resolveDeterministicAction(goal, context, steps);

        try {
            ReActResult.Thought thought;
            List<ReActResult.Action> actions;
            String actionSource = "unknown";

            if (deterministic.isDetermined()) {
                actions = List.of(deterministic.getAction());
                // The source enum name is lowercased into the action source, so downstream checks
                // see values such as "deterministic_" plus the lowercase enum name, never the raw
                // enum name.
                actionSource = "deterministic_" + deterministic.getSource().name().toLowerCase(Locale.ROOT);
                log.info("[ReAct] Deterministic action resolved: tool={}, source={}, reason={}",
                        deterministic.getAction().getTool(),
                        deterministic.getSource(),
                        deterministic.getReason());
                AgentEventEmitter.emit(eventEmitter, "deterministic_action_selected", Map.of(
                        "tool", deterministic.getAction().getTool(),
                        "source", deterministic.getSource().name(),
                        "planStepIndex", deterministic.getAction().getPlanStepIndex() != null
                                ? deterministic.getAction().getPlanStepIndex() : -1,
                        "reason", deterministic.getReason(),
                        "iteration", iteration));
                thought = new ReActResult.Thought(
                        "Deterministic route: executing pending approved plan step "
                                + deterministic.getAction().getTool());
                thought.setReasoning("Pre-LLM deterministic resolution: " + deterministic.getReason());
                thought.setNextAction(deterministic.getAction());
                step.setThought(thought);
                AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));
                // No model call happens on this path, so thinking is marked off for the turn
                // metrics.
                turnState.setNativeToolCallingUsed(true);
                turnState.setThinkingEnabled(false);
            } else if (shouldBootstrapPlanDecision(context)) {
                log.info("[ReAct] Bootstrap plan decision: complex profile detected, no plan present, "
                        + "forcing plan tool call on turn {}", iteration + 1);
                thought = new ReActResult.Thought(
                        "Complex analytical task detected. Generating structured execution plan.");
                thought.setReasoning("Bootstrap: complex task profile without plan, "
                        + "forcing plan tool decision to avoid multi-turn drift.");
                step.setThought(thought);
                AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));

                // Only the plan tool is offered, in compact schema form, so the single call can do
                // nothing but plan.
                ActiveToolSet planOnlySet = new ActiveToolSet(
                        List.of("plan"), false, "bootstrap_plan_decision", ToolSchemaLevel.L1_COMPACT);
                List<LLMClient.ToolDefinition> planTools = buildToolDefinitions(planOnlySet);
                String bootstrapSystemPrompt = "你是一个任务规划助手。用户提出了复杂分析任务，你必须调用 plan 工具生成结构化执行计划。"
                        + "不要解释、不要思考、直接调用 plan 工具。";
                String bootstrapUserPrompt = "用户目标: " + goal
                        + "\n\n请立即调用 plan 工具，为该任务生成分步执行计划。";
                // Latency and token usage are added to the turn counters just as for normal
                // decisions, so bootstrap turns are metered too.
                long llmStartMs = System.currentTimeMillis();
                turnState.incrementLlmCallCount();
                LLMClient.RequestOptions bootstrapPlanOptions =
                        LLMClient.RequestOptions.withRequestGroup(LLMClient.RequestGroup.TOOL_CALL)
                                .withToolChoice(LLMClient.RequestOptions.ToolChoice.named("plan"));
                LLMClient.ChatCompletionResponse response =
                        requestToolDecision(bootstrapSystemPrompt, bootstrapUserPrompt, planTools, bootstrapPlanOptions);
                turnState.addLastTurnLlmLatencyMs(System.currentTimeMillis() - llmStartMs);
                turnState.addLastTurnInputTokens(response.getPromptTokens());
                turnState.addLastTurnOutputTokens(response.getCompletionTokens());
                turnState.addLastTurnCachedPromptTokens(response.getCachedPromptTokens());
                turnState.addLastTurnCacheCreationInputTokens(response.getCacheCreationInputTokens());

                if (response.hasToolCalls() && response.getToolCalls() != null
                        && !response.getToolCalls().isEmpty()) {
                    // Only the first tool call is used; any further calls in the response are
                    // ignored.
                    LLMClient.ToolCall primary = response.getToolCalls().get(0);
                    ReActResult.Action bootstrapAction = mapToolCallToAction(primary);
                    actions = List.of(bootstrapAction);
                    actionSource = "bootstrap_plan";
                    turnState.setNativeToolCallingUsed(true);
                    turnState.addRecentToolCall("plan");
                    log.info("[ReAct] Bootstrap plan decision succeeded: plan tool called in 1 LLM call");
                    AgentEventEmitter.emit(eventEmitter, "bootstrap_plan_triggered", Map.of(
                            "iteration", iteration,
                            "llmCalls", 1));
                } else {
                    log.warn("[ReAct] Bootstrap plan decision failed: model did not return tool_calls, "
                            + "falling back to decideActionNative");
                    AgentEventEmitter.emit(eventEmitter, "bootstrap_plan_failed", Map.of(
                            "iteration", iteration,
                            "reason", "no_tool_calls_in_response",
                            "fallback", "two_stage_native"));
                    // On failure this falls back to the two-stage flow (thought, then
                    // decideAction). A turn with a failed bootstrap therefore makes up to three
                    // LLM calls.
                    thought = generateThought(goal, context);
                    turnState.setThinkingEnabled(true);
                    step.setThought(thought);
                    AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));
                    ReActResult.Action fallbackAction = decideAction(goal, thought, context);
                    // A null decision yields an empty action list, which is reported as a step
                    // with no tool rather than as an error.
                    actions = fallbackAction != null ? List.of(fallbackAction) : List.of();
                    actionSource = fallbackAction != null ? "bootstrap_fallback_llm" : "bootstrap_fallback_none";
                }
            } else {
                TurnProtocol turnProtocol = decideTurnProtocol(goal, context);
                boolean useMergedDecision = turnProtocol == TurnProtocol.MERGED_NATIVE;

                if (useMergedDecision) {
                    TurnResult turnResult = generateTurnWithMergedDecision(goal, context);
                    if (turnResult.isSuccess()) {
                        mergedDecisionTurns++;
                        turnState.setMergedDecisionUsed(true);
                        turnState.setThinkingEnabled(true);
                        thought = turnResult.thought;
                        step.setThought(thought);
                        AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));
                        log.debug("[ReAct] Thought (merged): {}", thought.getContent());
                        // Multiple tool calls in a single merged turn run as a parallel batch
                        if (thought != null && thought.getParallelActions() != null && thought.getParallelActions().size() > 1) {
                            actions = thought.getParallelActions();
                            actionSource = "merged_native_parallel";
                            log.info("[ReAct] Merged decision returned {} parallel tool_calls", actions.size());
                        } else if (turnResult.action != null) {
                            actions = List.of(turnResult.action);
                            actionSource = "merged_decision";
                        } else {
                            actions = List.of();
                            actionSource = "merged_none";
                        }
                    } else if (turnResult.needsFallback()) {
                        useMergedDecision = false;
                        thought = generateThought(goal, context);
                        turnState.setThinkingEnabled(true);
                        step.setThought(thought);
                        AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));
                        log.debug("[ReAct] Thought (fallback): {}", thought.getContent());
                        // Null is the signal that routes this turn into the shared two-stage block
                        // below, which will fill actions.
                        actions = null;
                        actionSource = "two_stage_after_merged";
                    } else {
                        log.error("[ReAct] Merged decision protocol error");
                        AgentEventEmitter.emit(eventEmitter, "protocol_error", Map.of(
                                "iteration", iteration,
                                "reason", "merged_decision_protocol_error"
                        ));
                        // A protocol error does not throw. The turn ends with a synthetic finish
                        // action carrying the error message. No thought event is emitted for this
                        // turn.
                        ReActResult.Action errorAction = buildProtocolErrorFinishAction(
                                "协议错误：无法完成 native tool calling 决策。请检查模型工具调用能力或重试。",
                                "merged_decision_protocol_error");
                        thought = new ReActResult.Thought("协议错误状态：合并 native 决策失败。");
                        thought.setNextAction(errorAction);
                        step.setThought(thought);
                        actions = List.of(errorAction);
                        actionSource = "native_protocol_error_finish";
                    }
                } else {
                    thought = generateThought(goal, context);
                    turnState.setThinkingEnabled(true);
                    step.setThought(thought);
                    AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));
                    log.debug("[ReAct] Thought: {}", thought.getContent());
                    actions = null;
                }

                if (actions == null) {
                    // The task type is confirmed at most once per context. A non-null value
                    // already present is never overwritten here.
                    if (context != null && context.get("confirmedTaskType") == null) {
                        String taskType = resolveTaskType(goal, context, thought.getContent());
                        if (taskType != null) {
                            context.put("confirmedTaskType", taskType);
                            log.info("[ReAct] Confirmed task type: {}", taskType);
                            AgentEventEmitter.emit(eventEmitter, "task_type_changed", Map.of(
                                    "taskType", taskType,
                                    "source", resolveTaskTypeSource(goal, context, thought.getContent()),
                                    "routeCategory", "profile_route",
                                    "directSkillRoute", false,
                                    "simpleQueryFastPath", Boolean.TRUE.equals(context.get("simpleQueryFastPath"))
                            ));
                        }
                    }
                    // Activate analytical reasoning for profile-driven tasks
                    if (!reasoningDisabled
                            && context != null
                            && shouldActivateReasoning
                            && !context.isReasoningActive()) {
                        // Guarded by isReasoningActive, so reasoning state is initialised once and
                        // not reset on later turns.
                        context.initReasoning();
                        log.info("[ReAct] Analytical reasoning activated for profile-driven task");
                    }

                    // Parse reasoning output from thought content and store in context
                    if (!reasoningDisabled
                            && context != null && context.isReasoningActive() && thought.getContent() != null) {
                        // Runs on every two-stage turn while reasoning is active, not only on the
                        // turn that activated it.
                        reasoningSignalBackfillService.parseAndStoreReasoningOutput(context, thought.getContent());
                    }

                    // Priority order: the model's parallel actions, then its single next action,
                    // then pending plan steps, and only then an extra decideAction LLM call.
                    if (thought.getParallelActions() != null && thought.getParallelActions().size() > 1) {
                        actions = thought.getParallelActions();
                        actionSource = "native_parallel";
                    } else if (thought.getNextAction() != null) {
                        actions = List.of(thought.getNextAction());
                        actionSource = "structured_next";
                    } else {
                        List<ReActResult.Action> planBatch = pendingPlanActionFactory.tryCreatePlanBatch(context);
                        if (planBatch != null && !planBatch.isEmpty()) {
                            actions = planBatch;
                            // This source label matters below: "plan_parallel_batch" exempts the
                            // batch from plan-group expansion, while a single "plan_fallback"
                            // action can still be expanded.
                            actionSource = planBatch.size() > 1 ? "plan_parallel_batch" : "plan_fallback";
                            log.info("[ReAct] Plan-driven fallback: created {} action(s) from pending plan steps (source: {})",
                                    planBatch.size(), actionSource);
                            AgentEventEmitter.emit(eventEmitter, "plan_driven_fallback", Map.of(
                                    "tool", planBatch.get(0).getTool(),
                                    "batchSize", planBatch.size(),
                                    "planStepIndex", planBatch.get(0).getPlanStepIndex() != null
                                            ? planBatch.get(0).getPlanStepIndex() : -1,
                                    "iteration", iteration));
                        } else {
                            ReActResult.Action llmAction = decideAction(goal, thought, context);
                            actions = llmAction != null ? List.of(llmAction) : List.of();
                            actionSource = llmAction != null ? "llm_decide" : "none";
                        }
                    }
                }
            }

            // Clear stale step-complete tracking vars before processing actions
            if (context != null) {
                context.remove("lastCompletedPlanStepIndex");
                context.remove("lastStartedPlanStepIndex");
            }

            // Expand a single action into its plan parallel group, unless it already came from a parallel source
            if (actions != null && actions.size() == 1
                    && !"native_parallel".equals(actionSource)
                    && !"merged_native_parallel".equals(actionSource)
                    && !"plan_parallel_batch".equals(actionSource)
                    && pendingPlanActionFactory != null) {
                ReActResult.Action headAction = actions.get(0);
                log.info("[ReAct] Attempting plan-group expansion for single action: tool={}, source={}, planStepIndex={}",
                        headAction.getTool(), actionSource, headAction.getPlanStepIndex());
                List<ReActResult.Action> expanded = pendingPlanActionFactory.expandIntoParallelGroupBatch(headAction, context);
                if (expanded != null && expanded.size() > 1) {
                    log.info("[ReAct] ✓ Expanded single action '{}' into parallel batch of {} via parallelGroup",
                            headAction.getTool(), expanded.size());
                    actions = expanded;
                    actionSource = actionSource + "+plan_group_expanded";
                    AgentEventEmitter.emit(eventEmitter, "plan_group_expanded", Map.of(
                            "headTool", expanded.get(0).getTool(),
                            "batchSize", expanded.size(),
                            "iteration", iteration));
                } else {
                    log.info("[ReAct] ✗ Plan-group expansion did NOT produce a batch (returned {} action(s)) — head likely lacks parallelGroup peers with executable args",
                            expanded == null ? 0 : expanded.size());
                }
            } else {
                log.debug("[ReAct] Plan-group expansion skipped: actions.size={}, source={}",
                        actions == null ? 0 : actions.size(), actionSource);
            }

            // Every path above leaves actions non-null by this point; the two-stage block fills
            // any null left by the merged branch.
            log.debug("[ReAct] Action source: {}, tool: {}", actionSource,
                    actions.isEmpty() ? "none" : actions.get(0).getTool());

            // finish cannot be combined with other tools in parallel
            if (actions.size() > 1) {
                boolean hasFinish = actions.stream().anyMatch(a -> "finish".equals(a.getTool()));
                if (hasFinish) {
                    log.warn("[ReAct] finish cannot be combined with other actions in parallel, blocking");
                    actions = actions.stream()
                            .filter(a -> "finish".equals(a.getTool()))
                            .collect(Collectors.toList());
                    if (actions.isEmpty()) {
                        actions = List.of(thought.getNextAction() != null ? thought.getNextAction() : actions.get(0));
                    }
                    AgentEventEmitter.emit(eventEmitter, "parallel_finish_blocked", Map.of(
                            "reason", "finish 不能与其他工具并行执行，请单独调用 finish",
                            "iteration", iteration));
                }
            }

            if (actions.isEmpty()) {
                // With no action, no observation is set. finally then emits a normal step_complete
                // with a null tool, and the deferred-finish path is not taken.
                step.setAction(null);
                // Emit step_start even when no action is chosen
                Map<String, Object> stepStartEvent = new LinkedHashMap<>();
                stepStartEvent.put("stepIndex", iteration);
                stepStartEvent.put("iteration", iteration);
                stepStartEvent.put("description", "思考下一步行动");
                stepStartEvent.put("tool", "");
                appendThoughtPayload(stepStartEvent, thought);
                AgentEventEmitter.emit(eventEmitter, "step_start", stepStartEvent);
            } else if (actions.size() == 1) {
                ReActResult.Action action = actions.get(0);
                // Binding runs before the tool call id is assigned and before any event is built,
                // so the events read the action as it stands after binding.
                planStepSynchronizer.bindActionsToPlanSteps(actions, context);

                // Assign tool_call_id for linking step_start → observation
                if (action.getToolCallId() == null || action.getToolCallId().isBlank()) {
                    // An id supplied by the model is kept. Only a missing or blank id gets the
                    // "tc-<millis>-0" form.
                    action.setToolCallId("tc-" + System.currentTimeMillis() + "-0");
                }
                step.setAction(action);

                String stepDescription = resolveExecutionStepDescription(action, context,
                        String.format("调用 %s 工具", action.getTool()));

                // Emit step_start before execution
                Map<String, Object> stepStartEvent = new LinkedHashMap<>();
                stepStartEvent.put("stepIndex", iteration);
                stepStartEvent.put("iteration", iteration);
                stepStartEvent.put("description", stepDescription);
                stepStartEvent.put("tool", action.getTool());
                stepStartEvent.put("toolCallId", action.getToolCallId());
                stepStartEvent.put("args", action.getArgs() != null ? action.getArgs() : Collections.emptyMap());
                if (action.getPlanStepIndex() != null) {
                    stepStartEvent.put("planStepIndex", action.getPlanStepIndex());
                }
                appendThoughtPayload(stepStartEvent, thought);
                AgentEventEmitter.emit(eventEmitter, "step_start", stepStartEvent);

                // Emit action — execution is about to begin
                Map<String, Object> actionEvent = new LinkedHashMap<>();
                actionEvent.put("tool", action.getTool());
                actionEvent.put("args", action.getArgs() != null ? action.getArgs() : Collections.emptyMap());
                actionEvent.put("toolCallId", action.getToolCallId());
                actionEvent.put("description", stepDescription);
                actionEvent.put("stepIndex", iteration);
                if (action.getPlanStepIndex() != null) {
                    actionEvent.put("planStepIndex", action.getPlanStepIndex());
                }
                AgentEventEmitter.emit(eventEmitter, "action", actionEvent);

                // Execute action
                ReActResult.Observation observation = executeAction(action, context);
                step.setObservation(observation);

                // Sync plan step completion (skip finish)
                boolean isFinishAction = "finish".equals(action.getTool());
                if (!isFinishAction) {
                    planStepSynchronizer.syncPlanStepComplete(action, observation, context);
                }

                // Update DeliverableTracker
                if (observation.isSuccess()) {
                    updateDeliverableTracker(action, observation, context);
                }

                // When reasoning is disabled, both metric extraction and phase advancement are
                // skipped; execution and events are unaffected.
                if (!reasoningDisabled) {
                    // Extract skill-specific metrics
                    extractMetricsIfApplicable(action.getTool(), observation, context, iteration, step.getThought());

                    // Advance analytical reasoning phase based on tool execution
                    advanceReasoningPhase(context, action.getTool());

                }

                // Emit observation with unified identifiers
                Map<String, Object> obsEvent = new java.util.HashMap<>();
                obsEvent.put("success", observation.isSuccess());
                obsEvent.put("result", observation.getResult());
                // Error is always a string in the event, empty on success, never null.
                obsEvent.put("error", (Object) (observation.getError() != null ? observation.getError() : ""));
                obsEvent.put("tool", action.getTool());
                obsEvent.put("toolCallId", action.getToolCallId());
                obsEvent.put("stepIndex", iteration);
                obsEvent.put("description", stepDescription);
                if (action.getPlanStepIndex() != null) {
                    obsEvent.put("planStepIndex", action.getPlanStepIndex());
                }
                AgentEventEmitter.emit(eventEmitter, "observation", obsEvent);

                // A failed observation fails the step without throwing, so step_complete still
                // reports it with the tool's error text.
                if (!observation.isSuccess()) {
                    stepSuccess = false;
                    stepError = observation.getError();
                }
            } else {
                log.info("[ReAct] Parallel execution: {} tools", actions.size());
                planStepSynchronizer.bindActionsToPlanSteps(actions, context);

                // Assign a toolCallId to each parallel action
                ReActResult.Action primaryAction = actions.get(0);
                step.setAction(primaryAction);

                for (int i = 0; i < actions.size(); i++) {
                    ReActResult.Action action = actions.get(i);
                    // Unlike the single-action path, every parallel action gets a fresh id,
                    // replacing any id it already had. The index suffix keeps ids distinct within
                    // the batch even when all are created in the same millisecond, e.g.
                    // "tc-<millis>-0", "tc-<millis>-1".
                    String toolCallId = "tc-" + System.currentTimeMillis() + "-" + i;
                    action.setToolCallId(toolCallId);
                }

                String parallelDescription = resolveParallelExecutionStepDescription(actions, context);
                Map<String, Object> parallelStepStart = new LinkedHashMap<>();
                parallelStepStart.put("stepIndex", iteration);
                parallelStepStart.put("iteration", iteration);
                parallelStepStart.put("description", parallelDescription);
                parallelStepStart.put("tool", primaryAction.getTool());
                parallelStepStart.put("toolCallId", primaryAction.getToolCallId());
                parallelStepStart.put("args", primaryAction.getArgs() != null ? primaryAction.getArgs() : Collections.emptyMap());
                if (primaryAction.getPlanStepIndex() != null) {
                    parallelStepStart.put("planStepIndex", primaryAction.getPlanStepIndex());
                }
                appendThoughtPayload(parallelStepStart, thought);
                AgentEventEmitter.emit(eventEmitter, "step_start", parallelStepStart);

                // Emit action events for each parallel tool with unified identifiers
                for (int i = 0; i < actions.size(); i++) {
                    ReActResult.Action action = actions.get(i);
                    Map<String, Object> actionEvent = new java.util.HashMap<>();
                    actionEvent.put("tool", action.getTool());
                    actionEvent.put("args", action.getArgs() != null ? action.getArgs() : Collections.emptyMap());
                    actionEvent.put("toolCallId", action.getToolCallId());
                    // planStepIndex is put even when null here. This is allowed because this event
                    // map is a HashMap.
                    actionEvent.put("planStepIndex", action.getPlanStepIndex());
                    actionEvent.put("description", (Object) resolveExecutionStepDescription(
                            action,
                            context,
                            String.format("调用 %s 工具", action.getTool())));
                    actionEvent.put("stepIndex", iteration);
                    AgentEventEmitter.emit(eventEmitter, "action", actionEvent);
                }

                // Execute the parallel actions
                List<StreamingToolExecutor.ToolExecutionResult> toolResults =
                        streamingToolExecutor.executePartitioned(actions, context);
                List<ReActResult.Observation> observations = new ArrayList<>();
                for (int i = 0; i < toolResults.size(); i++) {
                    StreamingToolExecutor.ToolExecutionResult tr = toolResults.get(i);
                    ReActResult.Observation obs;
                    if (tr.isSuccess()) {
                        obs = ReActResult.Observation.success(tr.getResult(), tr.getDurationMs());
                    } else {
                        obs = ReActResult.Observation.failure(tr.getError(), tr.getDurationMs());
                    }
                    observations.add(obs);
                }
                // The merged observation alone decides step success and the error reported in
                // step_complete; per-tool failures surface only in their own observation events.
                ReActResult.Observation merged = mergeObservations(actions, observations);
                step.setObservation(merged);

                // Warn when the parallel batch includes finish
                boolean hasFinishInParallel = actions.stream()
                        .anyMatch(a -> "finish".equals(a.getTool()));
                // After the earlier finish filter, reaching here means the batch holds only finish
                // calls. Commit is still governed by the deferral logic in finally.
                if (hasFinishInParallel) {
                    log.warn("[ReAct] finish in parallel actions detected, will defer commit");
                }

                // Emit per-tool observations
                for (int i = 0; i < observations.size(); i++) {
                    ReActResult.Observation obs = observations.get(i);
                    ReActResult.Action action = actions.get(i);
                    boolean isFinishAction = "finish".equals(action.getTool());
                    if (!isFinishAction) {
                        planStepSynchronizer.syncPlanStepComplete(action, obs, context);
                    }

                    // Update DeliverableTracker for parallel actions
                    if (obs.isSuccess()) {
                        updateDeliverableTracker(action, obs, context);
                    }

                    if (!reasoningDisabled) {
                        // Extract metrics from parallel observations
                        extractMetricsIfApplicable(action.getTool(), obs, context, iteration, step.getThought());
                        advanceReasoningPhase(context, action.getTool());
                    }
                    Map<String, Object> obsEvent = new java.util.HashMap<>();
                    obsEvent.put("success", obs.isSuccess());
                    obsEvent.put("result", obs.getResult());
                    obsEvent.put("error", (Object) (obs.getError() != null ? obs.getError() : ""));
                    obsEvent.put("toolIndex", i);
                    obsEvent.put("toolCallId", action.getToolCallId());
                    obsEvent.put("tool", action.getTool());
                    obsEvent.put("stepIndex", iteration);
                    obsEvent.put("description", (Object) resolveExecutionStepDescription(
                            action,
                            context,
                            String.format("调用 %s 工具", action.getTool())));
                    if (action.getPlanStepIndex() != null) {
                        obsEvent.put("planStepIndex", action.getPlanStepIndex());
                    }
                    AgentEventEmitter.emit(eventEmitter, "observation", obsEvent);
                }

                if (!merged.isSuccess()) {
                    stepSuccess = false;
                    stepError = merged.getError();
                }
            }

        } catch (Exception e) {
            // Any exception from decision or execution lands here. The step still returns, with a
            // failed observation and zero duration, so the loop can continue.
            stepSuccess = false;
            stepError = e.getMessage();
            log.error("[ReAct] Step execution failed", e);
            step.setObservation(ReActResult.Observation.failure(
                    "步骤执行失败: " + (e.getMessage() != null ? e.getMessage() : "未知错误"), 0L));

        } finally {
            // Check if this is a successful finish action — defer step_complete to CompletionGuard
            String toolName = step.getAction() != null ? step.getAction().getTool() : null;
            boolean isFinishAction = "finish".equals(toolName);
            boolean finishDeferred = context != null && Boolean.TRUE.equals(context.get("finishStepDeferred"));

            // The first successful finish is not reported as complete. It sets the deferral flag
            // and emits finish_deferred with profile and deliverable snapshots instead. A failed
            // finish falls through to a normal step_complete.
            if (isFinishAction && stepSuccess && !finishDeferred) {
                // Defer step_complete for finish action — CompletionGuard will confirm
                if (context != null) {
                    // This flag is set here but never cleared in this method, so later finish
                    // steps in the same context take the skip branch below.
                    context.put("finishStepDeferred", true);
                }
                log.debug("[ReAct] finish step deferred, waiting for CompletionGuard");
                Map<String, Object> deferredEvent = new HashMap<>();
                deferredEvent.put("stepIndex", iteration);
                deferredEvent.put("tool", "finish");
                deferredEvent.put("toolExecutionSuccess", true);
                deferredEvent.put("deferred", true);
                // Include TaskProfile snapshot if available
                TaskProfile profile = context != null ? context.getTaskProfile() : null;
                if (profile != null) {
                    // primaryIntent may be null, so an immutable Map.of cannot hold it
                    Map<String, Object> profileSnapshot = new LinkedHashMap<>();
                    profileSnapshot.put("primaryIntent", profile.getPrimaryIntent() != null
                            ? profile.getPrimaryIntent().name() : null);
                    profileSnapshot.put("deliverables",
                            profile.getDeliverables() != null
                                    ? profile.getDeliverables().stream().map(Enum::name).toList()
                                    : List.of());
                    deferredEvent.put("taskProfile", profileSnapshot);
                }
                // Include DeliverableStatus snapshot if available
                DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
                if (tracker != null) {
                    // Map.of is safe here because all three values are primitive booleans and
                    // cannot be null.
                    deferredEvent.put("deliverableStatus", Map.of(
                            "answerReady", tracker.isAnswerReady(),
                            "reportSaved", tracker.isReportSaved(),
                            "chartReady", tracker.isChartReady()
                    ));
                }
                AgentEventEmitter.emit(eventEmitter, "finish_deferred", deferredEvent);
            } else if (finishDeferred && isFinishAction) {
                // Already deferred — skip duplicate step_complete emission
                log.debug("[ReAct] finish step already deferred, skipping step_complete in finally");
            } else {
                // Normal path: emit step_complete
                Map<String, Object> completeEvent = new HashMap<>();
                completeEvent.put("stepIndex", iteration);
                completeEvent.put("success", stepSuccess);
                // Error is always a string, empty when the step succeeded.
                completeEvent.put("error", (Object) (stepError != null ? stepError : ""));
                completeEvent.put("tool", toolName);
                // Include plan step indices for step status tracking
                if (context != null) {
                    // These indices exist only if plan sync set them during this step, since both
                    // keys were removed before the actions ran.
                    Object lastPlanIdx = context.get("lastCompletedPlanStepIndex");
                    if (lastPlanIdx != null) {
                        completeEvent.put("completedPlanStepIndex", lastPlanIdx);
                    }
                    Object startedPlanIdx = context.get("lastStartedPlanStepIndex");
                    if (startedPlanIdx != null) {
                        completeEvent.put("startedPlanStepIndex", startedPlanIdx);
                    }
                }
                // Include guard blocking info
                if (step.getObservation() != null && step.getObservation().getResult() instanceof Map<?, ?> resultMap) {
                    Object guardBlocked = resultMap.get("guardBlocked");
                    if (Boolean.TRUE.equals(guardBlocked)) {
                        completeEvent.put("guardBlocked", true);
                        if (resultMap.get("guardType") != null) {
                            completeEvent.put("guardType", resultMap.get("guardType"));
                        }
                    }
                }
                // Include blocked info
                if (step.getObservation() != null && step.getObservation().isBlocked()) {
                    completeEvent.put("blocked", true);
                }
                AgentEventEmitter.emit(eventEmitter, "step_complete", completeEvent);
            }
        }

        // Record turn metrics
        recordTurnMetrics(step, stepSuccess);

        return step;
    }

}
