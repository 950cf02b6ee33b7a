/*
 * Serves the HTTP API that drives agent sessions. Plain JSON endpoints change session state
 * through SessionManager and answer with the session's live payload. The running endpoints
 * (/messages, /chat, /plan/resume and checkpoint resume) all go through stream. stream runs the
 * work on a virtual thread and sends every event first into SessionManager.applyExecutionEvent and
 * then to the SSE client. The interruptedRuns set links /interrupt to stream: the endpoint adds
 * the id, and stream's finally block removes it and marks the session interrupted after the run
 * returns. A scheduled task drops finished sessions from memory and from the engine's runtime
 * state.
 */
package com.mivelor.server.agent;

import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.planning.DraftPlanPreparation;
import com.mivelor.server.agent.memory.MemoryCommandHandler;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionEventPublisher;
import com.mivelor.server.agent.session.SessionLifecycleEvent;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.dto.ApiResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Agent 会话控制器
 *
 * 会话生命周期、提问执行（SSE）、对话、草稿计划审批与修改、暂停后编辑并恢复计划、工具确认、澄清、中断/注入消息、
 * checkpoint 恢复，以及会话索引的 SSE 推送。运行中的事件同时写入会话（applyExecutionEvent）
 * 并推送到 SSE 流；以 /memory 开头的消息交给 MemoryCommandHandler。
 */
@RestController
@RequestMapping("/api/v1/agent/sessions")
public class AgentSessionController {

    private static final Logger log = LoggerFactory.getLogger(AgentSessionController.class);
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so a running stream closes after one hour even if the work is
     * still going. The session-index stream does not use this value and passes 0 instead.
     */
    private static final long SSE_TIMEOUT_MS = 60 * 60 * 1000L;
    /** Finished sessions stay in the hot cache this long before they are evicted. */
    private static final long FINISHED_SESSION_HOT_MS = 30 * 60 * 1000L;

    private final SessionManager sessionManager;
    private final AgentEngine agentEngine;
    private final PendingConfirmationStore pendingConfirmationStore;
    private final SessionEventPublisher sessionEventPublisher;
    private final MemoryCommandHandler memoryCommandHandler;
    /** Sessions whose running loop was asked to stop. */
    private final Set<String> interruptedRuns = ConcurrentHashMap.newKeySet();

    public AgentSessionController(SessionManager sessionManager, AgentEngine agentEngine,
                                  PendingConfirmationStore pendingConfirmationStore,
                                  SessionEventPublisher sessionEventPublisher,
                                  MemoryCommandHandler memoryCommandHandler) {
        this.sessionManager = sessionManager;
        this.agentEngine = agentEngine;
        this.pendingConfirmationStore = pendingConfirmationStore;
        this.sessionEventPublisher = sessionEventPublisher;
        this.memoryCommandHandler = memoryCommandHandler;
    }

    // ================== 会话生命周期 ==================

    @PostMapping
    @SuppressWarnings("unchecked")
    public ApiResponse<Map<String, Object>> create(@RequestBody Map<String, Object> request) {
        // A missing "type" falls back to "agent". A non-String value fails the cast and the
        // request errors.
        String type = request.get("type") != null ? (String) request.get("type") : "agent";
        Session session = sessionManager.createSession(type, (String) request.get("title"));
        // The mutation result is reassigned so the returned payload already carries the
        // connection, project and domains. Keys missing from the body are set as null.
        session = sessionManager.applySessionMutation(session.getId(), s -> {
            s.setConnectionId((String) request.get("connectionId"));
            s.setProjectName((String) request.get("project"));
            s.setSelectedDomains((List<String>) request.get("selectedDomains"));
        });
        return ApiResponse.ok(session.toLivePayload());
    }

    @GetMapping
    public ApiResponse<List<Map<String, Object>>> list() {
        return ApiResponse.ok(sessionManager.listSessions().stream().map(Session::toLivePayload).toList());
    }

    @GetMapping("/{sessionId}")
    public ApiResponse<Map<String, Object>> get(@PathVariable String sessionId) {
        // Uses the Map overload of payload, so a null full payload becomes a "Session not found"
        // error instead of ok(null).
        return payload(sessionManager.buildFullSessionPayload(sessionId), sessionId);
    }

    @DeleteMapping("/{sessionId}")
    public ApiResponse<Boolean> delete(@PathVariable String sessionId) {
        // The engine's runtime state for the id is dropped before the session itself is deleted.
        // The response carries only deleteSession's boolean.
        agentEngine.evictSessionRuntimeState(sessionId);
        return ApiResponse.ok(sessionManager.deleteSession(sessionId));
    }

    /**
     * 会话索引 SSE：每个生命周期事件推送 {type, sessionId, timestamp, session}，session 为轻量载荷。
     */
    @GetMapping(value = "/events", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter sessionIndexEvents() {
        // A timeout of 0 keeps this index stream open under servlet async semantics. It ends only
        // when the client goes or the stream errors.
        SseEmitter emitter = new SseEmitter(0L);
        // A listener that throws (the client is gone) is removed by the publisher.
        Runnable unsubscribe = sessionEventPublisher.subscribe(event -> {
            // LinkedHashMap keeps the JSON keys in the order type, sessionId, timestamp, session.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("type", event.type().name());
            data.put("sessionId", event.sessionId());
            data.put("timestamp", event.timestamp());
            // Only CREATED and UPDATED events include a session payload. Every other event type
            // sends just the type, id and timestamp.
            if (event.type() == SessionLifecycleEvent.Type.CREATED || event.type() == SessionLifecycleEvent.Type.UPDATED) {
                data.put("session", sessionManager.buildLiveSessionPayload(event.sessionId()));
            }
            try {
                emitter.send(SseEmitter.event().data(data, MediaType.APPLICATION_JSON));
            } catch (IOException e) {
                // The listener lambda cannot throw the checked IOException, so the exception is
                // rethrown unchecked to signal the failure to the publisher.
                throw new IllegalStateException(e);
            }
        });
        // The same unsubscribe runs on completion, timeout or error, so the listener is removed
        // whichever way the stream ends.
        emitter.onCompletion(unsubscribe);
        emitter.onTimeout(unsubscribe);
        emitter.onError(e -> unsubscribe.run());
        try {
            // a comment commits the response, so the client knows it is subscribed before the first event
            emitter.send(SseEmitter.event().comment("subscribed"));
        } catch (IOException e) {
            // The callbacks above are registered before this first send, so they are already in
            // place if this send fails.
            emitter.completeWithError(e);
        }
        return emitter;
    }

    // ================== 提问 / 对话（SSE） ==================

    /**
     * 提问并执行：事件流推送到 SSE，直到 complete。以 /memory 开头的消息执行记忆命令。
     * 带 selectedDomains 时先更新会话选中的语义域。
     */
    @PostMapping(value = "/{sessionId}/messages", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @SuppressWarnings("unchecked")
    public SseEmitter sendMessage(@PathVariable String sessionId, @RequestBody Map<String, Object> request) {
        String message = (String) request.get("message");
        // The raw message is passed to stream so that the user turn is recorded and /memory is
        // checked before any of the work below runs.
        return stream(sessionId, message, events -> {
            // containsKey means that an explicit null list is also passed on. When the key is
            // absent, the session's current domains stay as they are.
            if (request.containsKey("selectedDomains")) {
                sessionManager.setSelectedDomains(sessionId, (List<String>) request.get("selectedDomains"));
            }
            // The session is prepared for the new question before the engine starts, so the events
            // from execute are applied to the prepared state.
            sessionManager.prepareForExecution(sessionId, message, null, null, null);
            agentEngine.execute(sessionId, message, events);
        });
    }

    @PostMapping(value = "/{sessionId}/chat", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter chat(@PathVariable String sessionId, @RequestBody Map<String, String> request) {
        String message = request.get("message");
        // agentEngine.chat returns a String. errorIfSilent streams that text as the error only
        // when chat emitted no event of its own.
        return stream(sessionId, message, events -> errorIfSilent(events, e -> agentEngine.chat(sessionId, message, e)));
    }

    // ================== 草稿计划 ==================

    /**
     * 生成草稿计划（goal 为空时沿用会话目标，如澄清后的目标）；需要澄清时记录待澄清项。
     */
    @PostMapping("/{sessionId}/plan/draft")
    public ApiResponse<Map<String, Object>> prepareDraftPlan(@PathVariable String sessionId,
                                                             @RequestBody(required = false) Map<String, String> request) {
        String goal = request != null ? request.get("goal") : null;
        // A non-blank goal resets the plan before the session is read, so session.getGoal() below
        // returns the new goal. A blank or missing goal keeps the goal already on the session.
        if (goal != null && !goal.isBlank()) {
            sessionManager.resetPlanForNewGoal(sessionId, goal);
        }
        Session session = sessionManager.getSession(sessionId);
        if (session == null) {
            return ApiResponse.error("Session not found: " + sessionId);
        }
        // sessionEvents only updates the session and sends nothing to a client, because this
        // endpoint answers with a plain JSON response.
        DraftPlanPreparation preparation = agentEngine.prepareDraftPlan(sessionId, session.getGoal(), sessionEvents(sessionId));
        // Exactly one of the two outcomes is stored: either a pending clarification or a draft
        // plan together with its checklist.
        if (preparation.requiresClarification()) {
            sessionManager.setPendingClarification(sessionId, preparation.getClarification());
        } else {
            ExecutionPlan plan = preparation.getPlan();
            sessionManager.setDraftPlan(sessionId, plan, agentEngine.buildChecklist(plan, session.getGoal()));
        }
        return payload(sessionManager.buildLiveSessionPayload(sessionId), sessionId);
    }

    @PostMapping("/{sessionId}/plan/approve")
    public ApiResponse<Map<String, Object>> approvePlan(@PathVariable String sessionId) {
        return payload(sessionManager.approvePlan(sessionId), sessionId);
    }

    @PostMapping("/{sessionId}/plan/reject")
    @SuppressWarnings("unchecked")
    public ApiResponse<Map<String, Object>> rejectPlan(@PathVariable String sessionId,
                                                       @RequestBody(required = false) Map<String, Object> request) {
        // A missing body becomes an empty map, so reason and feedbackPoints are then passed as
        // null.
        Map<String, Object> body = request != null ? request : Map.of();
        return payload(sessionManager.rejectPlanAndPrepareReplan(sessionId, (String) body.get("reason"),
                (List<String>) body.get("feedbackPoints")), sessionId);
    }

    /**
     * 对草稿计划提出修改意见（记录版本与意见，审批状态转为 revising）。
     */
    @PostMapping("/{sessionId}/plan/revise")
    public ApiResponse<Map<String, Object>> revisePlan(@PathVariable String sessionId, @RequestBody Map<String, String> request) {
        return payload(sessionManager.revisePlan(sessionId, request.get("revisionRequest")), sessionId);
    }

    @PostMapping("/{sessionId}/plan/replan")
    public ApiResponse<Map<String, Object>> replan(@PathVariable String sessionId) {
        // A null plan from the engine is reported as an error. On success the response is rebuilt
        // from the session, not from the returned plan.
        ExecutionPlan plan = agentEngine.replan(sessionId, sessionEvents(sessionId));
        if (plan == null) {
            return ApiResponse.error("Replan failed: " + sessionId);
        }
        return payload(sessionManager.buildLiveSessionPayload(sessionId), sessionId);
    }

    /**
     * 请求运行中的循环在本轮后暂停，以便编辑计划。
     */
    @PostMapping("/{sessionId}/plan/pause")
    public ApiResponse<Void> pauseForPlanEdit(@PathVariable String sessionId) {
        // Always answers ok. The call only records the request, and the running loop acts on it
        // itself.
        agentEngine.requestPauseForPlanEdit(sessionId);
        return ApiResponse.ok(null);
    }

    /**
     * 编辑已暂停的计划：跳过、插入（afterStepId/description/tool/args）、重排待执行步骤。
     */
    @PostMapping("/{sessionId}/plan/edit")
    @SuppressWarnings("unchecked")
    public ApiResponse<Map<String, Object>> editPlan(@PathVariable String sessionId, @RequestBody Map<String, Object> request) {
        // applyPlanMutation returns null when the session is not paused for editing. The edits run
        // in a fixed order: skips, then inserts, then the reorder. For example, if pendingOrder is
        // sent together with insertSteps, the reorder is applied to the plan after the new steps
        // have been added.
        ExecutionPlan plan = sessionManager.applyPlanMutation(sessionId, p -> {
            for (String stepId : (List<String>) request.getOrDefault("skipStepIds", List.of())) {
                p.skipStep(stepId);
            }
            for (Map<String, Object> step : (List<Map<String, Object>>) request.getOrDefault("insertSteps", List.of())) {
                // Each inserted step is anchored after afterStepId. Its args may be absent, in
                // which case null is passed.
                p.insertStep((String) step.get("afterStepId"), (String) step.get("description"),
                        (String) step.get("tool"), (Map<String, Object>) step.get("args"));
            }
            if (request.get("pendingOrder") != null) {
                p.reorderPendingSteps((List<String>) request.get("pendingOrder"));
            }
        });
        if (plan == null) {
            return ApiResponse.error("Session not paused for plan edit: " + sessionId);
        }
        return payload(sessionManager.buildLiveSessionPayload(sessionId), sessionId);
    }

    /**
     * 编辑完成后恢复：编辑后的计划成为已批准计划并执行，事件流同 /messages。
     */
    @PostMapping(value = "/{sessionId}/plan/resume", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter resumeFromPlanEdit(@PathVariable String sessionId) {
        // A null message means no user turn is added and no /memory check takes place.
        return stream(sessionId, null, events -> {
            // The || short-circuits, so the resume intent is consumed only after
            // resumeFromPlanEdit succeeded. The thrown exception reaches the client as an error
            // event through stream's catch block.
            if (sessionManager.resumeFromPlanEdit(sessionId) == null || !sessionManager.consumePlanEditResumeIntent(sessionId)) {
                throw new IllegalStateException("Session not paused for plan edit: " + sessionId);
            }
            // The goal passed to execute comes from the session returned by executePlanEditResume.
            agentEngine.execute(sessionId, sessionManager.executePlanEditResume(sessionId).getGoal(), events);
        });
    }

    // ================== 澄清 / 工具确认 ==================

    @PostMapping("/{sessionId}/clarification")
    public ApiResponse<Map<String, Object>> answerClarification(@PathVariable String sessionId,
                                                                @RequestBody Map<String, String> request) {
        return payload(sessionManager.resolveClarification(sessionId, request.get("answer")), sessionId);
    }

    @PostMapping("/{sessionId}/confirmations/{confirmationId}/approve")
    @SuppressWarnings("unchecked")
    public ApiResponse<Map<String, Object>> approveConfirmation(@PathVariable String sessionId,
                                                                @PathVariable String confirmationId,
                                                                @RequestBody(required = false) Map<String, Object> request) {
        // Args are read only from a present body. Without one, the store receives null.
        Map<String, Object> args = request != null ? (Map<String, Object>) request.get("args") : null;
        // The confirmation store is resolved first. Only when it knows the id is the session's
        // pending confirmation cleared, so an unknown id leaves the session unchanged.
        Map<String, Object> confirmation = pendingConfirmationStore.approve(confirmationId, args);
        if (confirmation == null) {
            return ApiResponse.error("Confirmation not found: " + confirmationId);
        }
        sessionManager.resolvePendingConfirmation(sessionId, confirmationId);
        return ApiResponse.ok(confirmation);
    }

    @PostMapping("/{sessionId}/confirmations/{confirmationId}/reject")
    public ApiResponse<Map<String, Object>> rejectConfirmation(@PathVariable String sessionId,
                                                               @PathVariable String confirmationId,
                                                               @RequestBody(required = false) Map<String, String> request) {
        String reason = request != null ? request.get("reason") : null;
        // Same order as approval. The optional reason goes both to the store and into the session
        // record.
        Map<String, Object> confirmation = pendingConfirmationStore.reject(confirmationId, reason);
        if (confirmation == null) {
            return ApiResponse.error("Confirmation not found: " + confirmationId);
        }
        sessionManager.rejectPendingConfirmation(sessionId, confirmationId, reason);
        return ApiResponse.ok(confirmation);
    }

    // ================== 运行控制 / Checkpoint ==================

    @PostMapping("/{sessionId}/interrupt")
    public ApiResponse<Void> interrupt(@PathVariable String sessionId) {
        // The session is marked interrupted once the aborted run has returned (see stream).
        if (agentEngine.hasActiveLoop(sessionId)) {
            // The id is added before the engine is told to stop, so the flag is already set when
            // the aborted run returns into stream's finally block. Without an active loop the call
            // does nothing and still answers ok.
            interruptedRuns.add(sessionId);
            agentEngine.interrupt(sessionId);
        }
        return ApiResponse.ok(null);
    }

    /**
     * 向运行中的循环注入一条用户消息（下一轮读取）。
     */
    @PostMapping("/{sessionId}/inject")
    public ApiResponse<Void> injectMessage(@PathVariable String sessionId, @RequestBody Map<String, String> request) {
        // Answers ok without checking whether a loop is currently running to pick the message up.
        agentEngine.injectMessage(sessionId, request.get("message"));
        return ApiResponse.ok(null);
    }

    @GetMapping("/{sessionId}/checkpoints")
    public ApiResponse<List<Map<String, Object>>> checkpoints(@PathVariable String sessionId) {
        return ApiResponse.ok(agentEngine.getCheckpoints(sessionId));
    }

    @PostMapping(value = "/{sessionId}/checkpoints/{checkpointId}/resume", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter resume(@PathVariable String sessionId, @PathVariable String checkpointId,
                             @RequestBody(required = false) Map<String, String> request) {
        String input = request != null ? request.get("input") : null;
        // A blank input is treated like no input and uses the overload without input. The result's
        // getError() becomes the error text when the resume emitted nothing.
        return stream(sessionId, null, events -> errorIfSilent(events, e -> (input != null && !input.isBlank()
                ? agentEngine.resumeFromCheckpoint(sessionId, checkpointId, input, e)
                : agentEngine.resumeFromCheckpoint(sessionId, checkpointId, e)).getError()));
    }

    // ================== 终态会话驱逐 ==================

    @Scheduled(fixedDelay = 60_000, initialDelay = 60_000)
    public void evictFinishedSessions() {
        // The cutoff is now minus 30 minutes. For example, at now = 5,000,000 ms the cutoff is
        // 3,200,000 ms. The task first runs 60 s after startup, and each later run starts 60 s
        // after the previous one finished.
        for (String sessionId : sessionManager.findEvictableTerminalSessionIds(System.currentTimeMillis() - FINISHED_SESSION_HOT_MS)) {
            // The session is removed from memory first and the engine's runtime state afterwards,
            // the same two steps that delete performs in reverse order.
            sessionManager.evictSessionFromMemory(sessionId);
            agentEngine.evictSessionRuntimeState(sessionId);
        }
    }

    // ================== 内部 ==================

    /**
     * Runs the work off the request thread. Each event goes to the session and then to the SSE
     * stream; the stream ends when the work returns. An interrupted session is resumed first, and
     * a run stopped through /interrupt marks it interrupted. A /memory message is answered by
     * MemoryCommandHandler instead.
     */
    private SseEmitter stream(String sessionId, String message, Consumer<Consumer<Map<String, Object>>> work) {
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_MS);
        // andThen applies each event to the session before it is sent. If applyExecutionEvent
        // throws, that event never reaches the client.
        Consumer<Map<String, Object>> events = sessionEvents(sessionId).andThen(event -> send(emitter, event));
        // The emitter is returned at once while the virtual thread produces events. The request
        // thread never waits for the run.
        Thread.ofVirtual().start(() -> {
            try {
                // A missing session throws into the catch block below, so the client still gets
                // one error event and a completed stream.
                if (sessionManager.getSession(sessionId) == null) {
                    throw new IllegalArgumentException("Session not found: " + sessionId);
                }
                // The session is resumed before the user message is added, so a run after an
                // interruption starts from a resumed state.
                sessionManager.resumeSession(sessionId);
                if (message != null) {
                    sessionManager.addMessage(sessionId, "user", message);
                }
                // A /memory message is answered here in place of the work. The reply goes through
                // events as an assistant_message, so it is both stored and streamed.
                if (memoryCommandHandler.isMemoryCommand(message)) {
                    String reply = memoryCommandHandler.handleCommand(memoryCommandHandler.extractArgs(message));
                    events.accept(Map.of("type", "assistant_message", "data", Map.of("content", reply)));
                } else {
                    work.accept(events);
                }
            } catch (Exception e) {
                log.error("[AgentSession] Run failed: session={}", sessionId, e);
                // When the exception has no message, its simple class name is sent instead. For
                // example, a bare NullPointerException arrives as "NullPointerException".
                events.accept(Map.of("type", "error", "data",
                        Map.of("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())));
            } finally {
                // remove returns true only for a run stopped through /interrupt, and it clears the
                // flag so the next run on the session starts unmarked. The last checkpoint id is
                // taken from the engine and stored on the session.
                if (interruptedRuns.remove(sessionId)) {
                    sessionManager.interruptSession(sessionId, agentEngine.getLastCheckpointId(sessionId));
                }
                // The stream completes in every case, including after an error or an interruption.
                emitter.complete();
            }
        });
        return emitter;
    }

    /**
     * Runs work that may return without an event (no AI config, an unknown checkpoint) and then
     * puts its returned text on the stream as the error.
     */
    private void errorIfSilent(Consumer<Map<String, Object>> events, Function<Consumer<Map<String, Object>>, String> work) {
        AtomicBoolean sent = new AtomicBoolean();
        // The wrapper sets the flag after each forwarded event. If the work emits at least one
        // event, the returned string is discarded. For example, a resume with an unknown
        // checkpoint that emits nothing and returns its error text produces exactly one error
        // event carrying that text.
        String answer = work.apply(events.andThen(event -> sent.set(true)));
        if (!sent.get()) {
            events.accept(Map.of("type", "error", "data", Map.of("error", answer)));
        }
    }

    @SuppressWarnings("unchecked")
    private Consumer<Map<String, Object>> sessionEvents(String sessionId) {
        // data is passed only when it is a Map. For example, {"type":"error","data":"x"} is
        // applied with null data.
        return event -> sessionManager.applyExecutionEvent(sessionId, (String) event.get("type"),
                event.get("data") instanceof Map ? (Map<String, Object>) event.get("data") : null);
    }

    private void send(SseEmitter emitter, Map<String, Object> event) {
        try {
            emitter.send(SseEmitter.event().data(event, MediaType.APPLICATION_JSON));
        } catch (IllegalStateException | IOException e) {
            log.debug("[AgentSession] SSE send skipped: {}", e.getMessage());
        }
    }

    private ApiResponse<Map<String, Object>> payload(Session session, String sessionId) {
        // A null session maps to the same "Session not found" error as a null payload.
        return payload(session != null ? session.toLivePayload() : null, sessionId);
    }

    private ApiResponse<Map<String, Object>> payload(Map<String, Object> payload, String sessionId) {
        return payload != null ? ApiResponse.ok(payload) : ApiResponse.error("Session not found: " + sessionId);
    }
}
