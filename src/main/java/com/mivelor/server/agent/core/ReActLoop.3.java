package com.mivelor.server.agent.core;
import com.mivelor.server.agent.core.completion.FinishSummarizer;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.TaskProfile;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReActLoop {
    private static final Logger log = LoggerFactory.getLogger(ReActLoop.class);

    private List<ReActResult.ReActStep> steps;
    private int iteration;
    private int maxIterations;

    /**
     * These flags are volatile because abort and requestPause may be called from another thread
     * than the one running the loop.
     */
    private volatile boolean aborted;

    private volatile boolean pauseRequested;

    private Consumer<Map<String, Object>> eventEmitter;
    /**
     * The queue is unbounded, so offer never blocks the caller or drops a message.
     */
    private final java.util.concurrent.LinkedBlockingQueue<String> userMessages = new java.util.concurrent.LinkedBlockingQueue<>();
    private TurnState turnState = new TurnState();
    private final PlanStepSynchronizer planStepSynchronizer;

    private FinishSummarizer finishSummarizer;

    private void ensureTerminalFinishStepOnContext(AgentContext context) {
        finishSummarizer.ensureTerminalFinishStepOnContext(context);
    }

    private void emitSimpleQueryFastPathTaskTypeIfMissing(AgentContext context) {
        if (context == null) {
            return;
        }
        if (!Boolean.TRUE.equals(context.get("simpleQueryFastPath"))) {
            return;
        }
        // An existing confirmedTaskType is never overwritten. Because it is set below, this event
        // is emitted at most once per context.
        if (context.get("confirmedTaskType") != null) {
            return;
        }
        // Resolve taskType from profile if available, otherwise default to "A"
        TaskProfile profile = context.getTaskProfile();
        // Falls back to "A" when there is no profile or the profile has no legacy type.
        String taskType = (profile != null && profile.getLegacyType() != null)
                ? profile.getLegacyType().code()
                : "A";
        context.put("confirmedTaskType", taskType);
        Map<String, Object> event = new java.util.LinkedHashMap<>();
        event.put("taskType", taskType);
        // The source is "profile_router" whenever a profile exists, even if its legacy type was
        // null and "A" was used.
        event.put("source", profile != null ? "profile_router" : "simple_query_fast_path");
        event.put("routeCategory", "profile_route");
        event.put("directSkillRoute", false);
        event.put("simpleQueryFastPath", true);
        event.put("reason", "简单查询 Fast Path");
        if (profile != null) {
            event.put("profile", profile.toMap());
        }
        AgentEventEmitter.emit(eventEmitter, "task_type_changed", event);
    }

    private boolean shouldForcePartialFinishOnLastIteration(AgentContext context) {
        // Rollbacks from guard blocks count as used iterations. For example, with maxIterations
        // 10, iteration 7 and 2 rollbacks, 7 + 2 == 9 triggers the forced finish. It only applies
        // outside the fast path and when a non-empty plan exists.
        int effectiveIteration = iteration + turnState.getGuardBlockedRollbackCount();
        return effectiveIteration == maxIterations - 1
                && context != null
                && !Boolean.TRUE.equals(context.get("simpleQueryFastPath"))
                && context.getPlan() != null
                && context.getPlan().getSteps() != null
                && !context.getPlan().getSteps().isEmpty();
    }

    private ReActResult.ReActStep executeForcedFinishStep(AgentContext context,
                                                    FinishSummarizer.PartialCompletionData partialCompletionData) {
        ReActResult.ReActStep step = new ReActResult.ReActStep();
        step.setIteration(iteration);

        String forcedThought = "已达到最大迭代上限，系统正在生成部分完成总结并结束任务。";
        ReActResult.Thought thought = new ReActResult.Thought(forcedThought);
        thought.setReasoning("系统保留最后一个 iteration 用于 finish 收口，避免任务长时间停留在执行中。");
        step.setThought(thought);
        AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));

        ReActResult.Action action = new ReActResult.Action();
        action.setTool("finish");
        // Map.of rejects null values, so the partial summary must be non-null here.
        action.setArgs(java.util.Map.of("summary", partialCompletionData.getSummary()));
        action.setToolCallId("tc-forced-finish-" + System.currentTimeMillis());

        Integer finishPlanStepIndex = finishSummarizer.resolveFinishPlanStepIndex(context);
        if (finishPlanStepIndex != null) {
            action.setPlanStepIndex(finishPlanStepIndex);
        }
        step.setAction(action);
        // The plan step is marked started before any step_start, action or observation event goes
        // out.
        planStepSynchronizer.syncPlanStepStart(action, context);

        String stepDescription = resolveExecutionStepDescription(action, context, "达到迭代上限，系统输出部分完成总结");
        Map<String, Object> stepStartEvent = new java.util.LinkedHashMap<>();
        stepStartEvent.put("stepIndex", iteration);
        stepStartEvent.put("iteration", iteration);
        stepStartEvent.put("description", stepDescription);
        stepStartEvent.put("tool", "finish");
        stepStartEvent.put("toolCallId", action.getToolCallId());
        stepStartEvent.put("args", action.getArgs());
        if (action.getPlanStepIndex() != null) {
            stepStartEvent.put("planStepIndex", action.getPlanStepIndex());
        }
        appendThoughtPayload(stepStartEvent, thought);
        AgentEventEmitter.emit(eventEmitter, "step_start", stepStartEvent);

        Map<String, Object> actionEvent = new java.util.LinkedHashMap<>();
        actionEvent.put("tool", "finish");
        actionEvent.put("args", action.getArgs());
        actionEvent.put("toolCallId", action.getToolCallId());
        actionEvent.put("description", stepDescription);
        actionEvent.put("stepIndex", iteration);
        if (action.getPlanStepIndex() != null) {
            actionEvent.put("planStepIndex", action.getPlanStepIndex());
        }
        AgentEventEmitter.emit(eventEmitter, "action", actionEvent);

        Map<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("success", true);
        result.put("result", partialCompletionData.getSummary());
        result.put("summary", partialCompletionData.getSummary());
        result.put("taskComplete", true);
        result.put("finalAnswer", partialCompletionData.getSummary());
        // The same completion metadata is added to the stored result and to the observation event,
        // so both carry matching fields.
        finishSummarizer.appendCompletionMetadata(result, partialCompletionData);

        // A duration of 0 is recorded because no tool actually runs; the summary is already built.
        ReActResult.Observation observation = ReActResult.Observation.success(result, 0L);
        step.setObservation(observation);
        updateDeliverableTracker(action, observation, context);
        // The reasoning phase moves to finish only when reasoning is enabled for this context.
        if (!isReasoningDisabled(context)) {
            advanceReasoningPhase(context, "finish");
        }

        Map<String, Object> obsEvent = new java.util.LinkedHashMap<>();
        obsEvent.put("success", true);
        obsEvent.put("result", result);
        obsEvent.put("error", "");
        obsEvent.put("tool", "finish");
        obsEvent.put("toolCallId", action.getToolCallId());
        obsEvent.put("stepIndex", iteration);
        obsEvent.put("description", stepDescription);
        if (action.getPlanStepIndex() != null) {
            obsEvent.put("planStepIndex", action.getPlanStepIndex());
        }
        finishSummarizer.appendCompletionMetadata(obsEvent, partialCompletionData);
        AgentEventEmitter.emit(eventEmitter, "observation", obsEvent);
        return step;
    }

    private FinishSummarizer.PartialCompletionData buildPartialCompletionData(String goal, AgentContext context) {
        return finishSummarizer.buildPartialCompletionData(goal, context, steps);
    }

    public void abort() {
        this.aborted = true;
        log.info("[ReAct] Execution aborted");
    }

    public void requestPause() {
        this.pauseRequested = true;
        log.info("[ReAct] Pause requested for plan edit");
    }

    public void injectUserMessage(String message) {
        userMessages.offer(message);
        // Only the first 50 characters go to the log.
        log.info("[ReAct] User message injected: {}", message.length() > 50 ? message.substring(0, 50) + "..." : message);
    }

}
