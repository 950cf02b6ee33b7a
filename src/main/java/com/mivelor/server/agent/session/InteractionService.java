/*
 * Moves a session through its human-in-the-loop states: tool confirmations, result acceptance,
 * plan-edit and checkpoint resume, and widening of the scope contract after an approved
 * confirmation. Each state change apart from the two consume methods happens inside a Consumer
 * passed to the injected mutate function, whose returned Session is handed straight back; the
 * service holds no session state of its own. The two consume methods instead fetch the session,
 * take its stateLock, read and clear a one-shot value, and call the persist-and-publish function
 * themselves only when something was cleared. Pending confirmation ids, status, mode and runState
 * are the fields these methods hand to each other.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.contract.CompletionContractBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 交互服务——处理确认、验收、方案审批等用户交互流程。
 */
public class InteractionService {

    private static final Logger log = LoggerFactory.getLogger(InteractionService.class);

    /**
     * Fetches a session by id; callers here treat a null result as no such session and return
     * early.
     */
    private final Function<String, Session> getSessionFn;
    /**
     * Applies the given changes to the session with that id and returns the session; every
     * transition method returns its result directly.
     */
    private final BiFunction<String, Consumer<Session>, Session> mutateSessionFn;
    /**
     * Called directly only by the consume methods, each time with an UPDATED event and persist set
     * to true.
     */
    private final PersistAndPublishFn persistAndPublishFn;

    public InteractionService(Function<String, Session> getSessionFn,
                                BiFunction<String, Consumer<Session>, Session> mutateSessionFn,
                                PersistAndPublishFn persistAndPublishFn) {
        this.getSessionFn = getSessionFn;
        this.mutateSessionFn = mutateSessionFn;
        this.persistAndPublishFn = persistAndPublishFn;
    }

    /**
     * 新增待确认项。
     */
    public Session addPendingConfirmation(String sessionId, String confirmationId) {
        // Adding an id twice leaves the list unchanged, but the run state is set to
        // awaiting_tool_confirmation either way.
        return mutateSessionFn.apply(sessionId, session -> {
            List<String> ids = session.getPendingConfirmationIds();
            if (!ids.contains(confirmationId)) {
                ids.add(confirmationId);
            }
            session.setRunState("awaiting_tool_confirmation");
        });
    }

    /**
     * 同意确认后处理。
     */
    public Session resolvePendingConfirmation(String sessionId, String confirmationId) {
        return mutateSessionFn.apply(sessionId, session -> {
            session.getPendingConfirmationIds().remove(confirmationId);
            // Execution resumes only when the last pending id is gone and the session was waiting
            // on confirmation or paused. With ids [a, b], resolving a leaves the state as it is,
            // and resolving b then sets executing. Other states, such as awaiting_acceptance, are
            // left alone.
            if (session.getPendingConfirmationIds().isEmpty()
                    && ("awaiting_tool_confirmation".equals(session.getRunState())
                    || "paused".equals(session.getRunState()))) {
                session.setRunState("executing");
            }
        });
    }

    /**
     * 拒绝确认后处理。
     */
    public Session rejectPendingConfirmation(String sessionId, String confirmationId, String reason) {
        return mutateSessionFn.apply(sessionId, session -> {
            session.getPendingConfirmationIds().remove(confirmationId);
            // A rejection pauses the session only once no other confirmations remain; with ids [a,
            // b], rejecting a leaves status, mode and run state unchanged.
            if (session.getPendingConfirmationIds().isEmpty()) {
                session.setStatus("paused");
                session.setMode("act");
                session.setRunState("paused");
            }
            // A null or blank reason adds no message; a non-blank one is added whether or not the
            // session was paused.
            if (reason != null && !reason.isBlank()) {
                session.addMessage("user", "[confirmation_rejected] " + reason);
            }
        });
    }

    /**
     * 应用已批准的范围变更到会话的能力协议中。
     */
    public Session applyApprovedScopeChange(String sessionId, Map<String, Object> confirmation) {
        // The contract is built and written back inside one mutate call, from the session's
        // contract as it is at that moment.
        Session session = getSessionFn.apply(sessionId);
        // A missing session returns null, and a null confirmation returns the session unchanged;
        // in both cases the mutate function is not called.
        if (session == null || confirmation == null) return session;
        // Working on copies keeps the session's own contract and lists untouched until the end of
        // the mutate call.
        return mutateSessionFn.apply(sessionId, current -> {
        Map<String, Object> scopeContract = current.getScopeContract() != null
                ? new LinkedHashMap<>(current.getScopeContract()) : new LinkedHashMap<>();
        // Each list is copied only when the stored value is a List; any other type, or no value,
        // starts an empty list, and the unchecked cast assumes string elements.
        List<String> allowedTools = scopeContract.get("allowedTools") instanceof List
                ? new ArrayList<>((List<String>) scopeContract.get("allowedTools")) : new ArrayList<>();
        List<String> allowedCapabilities = scopeContract.get("allowedCapabilities") instanceof List
                ? new ArrayList<>((List<String>) scopeContract.get("allowedCapabilities")) : new ArrayList<>();
        List<String> allowedActions = scopeContract.get("allowedActions") instanceof List
                ? new ArrayList<>((List<String>) scopeContract.get("allowedActions")) : new ArrayList<>();
        List<String> declaredArtifacts = scopeContract.get("declaredArtifacts") instanceof List
                ? new ArrayList<>((List<String>) scopeContract.get("declaredArtifacts")) : new ArrayList<>();
        // Missing or non-numeric values fall back to zero; the write count is only read here, to
        // size the new limit.
        int maxWriteOperations = scopeContract.get("maxWriteOperations") instanceof Number
                ? ((Number) scopeContract.get("maxWriteOperations")).intValue() : 0;
        int currentWriteCount = scopeContract.get("_writeOpCount") instanceof Number
                ? ((Number) scopeContract.get("_writeOpCount")).intValue() : 0;
        String tool = confirmation.get("tool") != null ? String.valueOf(confirmation.get("tool")) : null;
        // Args that are absent or not a Map become an empty map, so the flag lookups below never
        // see null.
        Map<String, Object> args = confirmation.get("args") instanceof Map ? (Map<String, Object>) confirmation.get("args") : Collections.emptyMap();
        boolean approvedWriteExpansion = false;
        // The tool is appended only when CompletionContractBuilder.isToolAllowed rejects it
        // against the current list, so a tool that is already permitted is not added again.
        if (tool != null && !tool.isBlank() && !CompletionContractBuilder.isToolAllowed(new LinkedHashSet<>(allowedTools), tool)) {
            allowedTools.add(tool);
        }
        // Capability codes are looked up for this tool and its args and appended only if the
        // current capabilities do not already allow the call.
        if (tool != null && !tool.isBlank() && !CompletionContractBuilder.isCapabilityAllowed(new LinkedHashSet<>(allowedCapabilities), tool, args)) {
            allowedCapabilities.addAll(CompletionContractBuilder.resolveCapabilityCodesForTool(tool, args));
        }
        // The confirmation's message text itself becomes an allowed action; a blank message adds
        // nothing.
        if (confirmation.get("message") != null) {
            String action = String.valueOf(confirmation.get("message"));
            if (!action.isBlank()) {
                allowedActions.add(action);
            }
        }
        // Each write-type grant sets its flag and marks the approval as a write expansion; a file
        // write also declares a report artifact, once.
        if (Boolean.TRUE.equals(args.get("allowFileWrite"))) {
            scopeContract.put("allowFileWrite", true);
            if (!declaredArtifacts.contains("report")) declaredArtifacts.add("report");
            approvedWriteExpansion = true;
        }
        // addPartition grants schema mutation even without the explicit arg.
        if (Boolean.TRUE.equals(args.get("allowSchemaMutation")) || "addPartition".equals(tool)) {
            scopeContract.put("allowSchemaMutation", true);
            approvedWriteExpansion = true;
        }
        // An arg of mutatingSql set to true also counts as a data mutation grant.
        if (Boolean.TRUE.equals(args.get("allowDataMutation")) || Boolean.TRUE.equals(args.get("mutatingSql"))) {
            scopeContract.put("allowDataMutation", true);
            approvedWriteExpansion = true;
        }
        // saveReport is handled like allowFileWrite, and the contains check keeps report from
        // being declared twice.
        if ("saveReport".equals(tool)) {
            scopeContract.put("allowFileWrite", true);
            if (!declaredArtifacts.contains("report")) declaredArtifacts.add("report");
            approvedWriteExpansion = true;
        }
        // Chart generation declares an artifact but is not a write expansion, so it does not raise
        // the limit.
        if ("generateChart".equals(tool) && !declaredArtifacts.contains("chart")) {
            declaredArtifacts.add("chart");
        }
        // The limit is raised to at least one above the writes already counted and is never
        // lowered: a max of 2 with a count of 5 becomes 6, while a max of 10 with a count of 3
        // stays 10.
        if (approvedWriteExpansion) {
            maxWriteOperations = Math.max(maxWriteOperations, currentWriteCount + 1);
        }
        scopeContract.put("allowedTools", allowedTools);
        scopeContract.put("allowedCapabilities", allowedCapabilities);
        scopeContract.put("allowedActions", allowedActions);
        scopeContract.put("declaredArtifacts", declaredArtifacts);
        scopeContract.put("maxWriteOperations", maxWriteOperations);
        // putIfAbsent fills defaults only for keys that neither the old contract nor the steps
        // above set, so a flag granted true is not reset to false.
        scopeContract.putIfAbsent("forbiddenActions", new ArrayList<>());
        scopeContract.putIfAbsent("requiresApprovalOnScopeChange", true);
        scopeContract.putIfAbsent("allowFileWrite", false);
        scopeContract.putIfAbsent("allowSchemaMutation", false);
        scopeContract.putIfAbsent("allowDataMutation", false);
        // The finished copy replaces the session's contract in one assignment.
        current.setScopeContract(scopeContract);
        });
    }

    /**
     * 设置等待验收状态。
     */
    public Session setAwaitingAcceptance(String sessionId, String confirmationId) {
        // The acceptance id goes into the same pending id list; acceptResult and rejectAcceptance
        // remove it again.
        return mutateSessionFn.apply(sessionId, session -> {
            List<String> ids = session.getPendingConfirmationIds();
            if (!ids.contains(confirmationId)) {
                ids.add(confirmationId);
            }
            session.setStatus("active");
            session.setMode("review");
            session.setRunState("awaiting_acceptance");
        });
    }

    /**
     * 接受 Agent 结果。
     */
    public Session acceptResult(String sessionId, String confirmationId) {
        // The session completes even if other ids are still pending.
        return mutateSessionFn.apply(sessionId, session -> {
            session.getPendingConfirmationIds().remove(confirmationId);
            session.setStatus("completed");
            session.setMode("review");
            session.setRunState("completed");
        });
    }

    /**
     * 拒绝 Agent 结果。
     */
    public Session rejectAcceptance(String sessionId, String confirmationId, String reason) {
        return mutateSessionFn.apply(sessionId, session -> {
            session.getPendingConfirmationIds().remove(confirmationId);
            session.setStatus("paused");
            session.setMode("act");
            session.setRunState("paused");
            // Plan approval status is set to approved on a rejected result, whatever it was
            // before.
            session.setPlanApprovalStatus("approved");
            if (reason != null && !reason.isBlank()) {
                session.addMessage("user", "[acceptance_rejected] " + reason);
            }
        });
    }

    /**
     * 设置恢复检查点。
     */
    public Session setResumeCheckpoint(String sessionId, String checkpointId) {
        return mutateSessionFn.apply(sessionId, session -> {
            // Pauses in act mode with a checkpoint id that consumeResumeCheckpointId later reads
            // once and clears.
            session.setResumeCheckpointId(checkpointId);
            session.setStatus("active");
            session.setMode("act");
            session.setRunState("paused");
        });
    }

    /**
     * 消费恢复检查点 ID。
     */
    public String consumeResumeCheckpointId(String sessionId) {
        Session session = getSessionFn.apply(sessionId);
        if (session == null) return null;
        // The read and the clear happen under the session's lock, so of two consume calls only the
        // first gets the id and the second gets null.
        session.stateLock.lock();
        try {
            String checkpointId = session.getResumeCheckpointId();
            if (checkpointId != null) {
                session.setResumeCheckpointId(null);
                // Persisting and publishing happen only when an id was actually cleared; a null id
                // returns without an event.
                persistAndPublishFn.apply(session, SessionLifecycleEvent.Type.UPDATED, true);
            }
            return checkpointId;
        } finally {
            session.stateLock.unlock();
        }
    }

    /**
     * 消费方案编辑恢复意图。
     */
    public boolean consumePlanEditResumeIntent(String sessionId) {
        Session session = getSessionFn.apply(sessionId);
        if (session == null) return false;
        session.stateLock.lock();
        try {
            // Follows the same one-shot pattern as the checkpoint: true is returned once, and the
            // flag is cleared and saved before the lock is released.
            boolean intent = session.isPlanEditResumeIntent();
            if (intent) {
                session.setPlanEditResumeIntent(false);
                persistAndPublishFn.apply(session, SessionLifecycleEvent.Type.UPDATED, true);
            }
            return intent;
        } finally {
            session.stateLock.unlock();
        }
    }
}
