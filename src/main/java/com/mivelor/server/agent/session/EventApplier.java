/*
 * Translates each agent execution event into changes on a Session. applyExecutionEvent dispatches
 * on the event type and edits the session's execution view map and session fields. The sync
 * methods copy session-owned state and the effective plan into the same view. Steps and tool calls
 * are matched by id across events, so a start and its completion update one entry. An unrecognized
 * event is recorded only when it is an error or a listed diagnostic type. Assistant text leaves
 * the class only through the sink given at construction.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.ExecutionPlan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Projects the agent's execution events onto a session: the execution view (steps, tool calls,
 * diagnostics, current thought, final summary, completion metadata) and the session fields the
 * events carry (mode, run state, status, checklist, progress, task profile and contract).
 *
 * <p>Every entry in steps, toolCalls and diagnostics has a String id, which is what
 * SessionPersistenceService merges the archived view by. Callers hold the session's lock;
 * SessionManager.mutateSession persists the session after each event.</p>
 */
public class EventApplier {

    /** Keys a finished run writes into the view and the progress snapshot. */
    private static final List<String> COMPLETION_METADATA_KEYS = List.of(
            "completed", "success", "completedAt", "completionMode", "finalizationReason",
            "completionWarnings", "missingDeliverables", "missingEvidence", "canResume", "checkpointId");

    /** Events that only report a problem or a guard decision; each becomes one diagnostic. */
    private static final Set<String> DIAGNOSTIC_EVENTS = Set.of(
            "stagnation_detected", "guardrail_fatal", "completion_guard_blocked",
            "tool_schema_validation_warning", "tool_schema_validation_blocked", "protocol_error",
            "malformed_tool_call_dropped", "remediation_cutoff", "remediation_auto_retry",
            "remediation_auto_fix", "consecutive_failures", "natural_stop_blocked",
            "parallel_finish_blocked", "reuse_mode_blocked_loop_detected", "stop_hook_triggered",
            "replan_failed", "bootstrap_plan_failed", "out_of_plan_tool_blocked",
            "unexpected_tool_blocked", "plan_step_order_blocked", "exploratory_tool_blocked_in_recovery",
            "confirmation_timeout");

    /**
     * Diagnostics of these types get severity error; every other diagnostic is a warning.
     */
    private static final Set<String> ERROR_DIAGNOSTICS = Set.of(
            "error", "guardrail_fatal", "protocol_error", "replan_failed", "bootstrap_plan_failed");

    /** Text kept from a tool result in the view; full results live in the query-result archive. */
    private static final int RESULT_TEXT_LIMIT = 500;

    /**
     * May be null; emitAssistantMessage then drops messages without error.
     */
    private final BiConsumer<String, String> assistantMessageSink;

    /**
     * @param assistantMessageSink receives (sessionId, content) for each assistant message an event
     *                             produces: chat replies and the final answer of a run
     */
    public EventApplier(BiConsumer<String, String> assistantMessageSink) {
        this.assistantMessageSink = assistantMessageSink;
    }

    public void applyExecutionEvent(Session session, String type, Map<String, Object> rawData) {
        // A null or blank type returns before the view is created, so the session is left
        // untouched.
        if (session == null || type == null || type.isBlank()) {
            return;
        }
        // A null payload becomes an empty map, so every case can read keys without null checks.
        Map<String, Object> data = rawData != null ? rawData : Map.of();
        Map<String, Object> view = session.ensureExecutionView();
        // One timestamp per event, so startedAt, finishedAt and diagnostic ids from the same event
        // agree.
        long now = System.currentTimeMillis();

        switch (type) {
            case "thought", "planning_thought" -> {
                // content wins over thought. A payload with neither leaves the previous
                // currentThought in place.
                String content = SessionStateSupport.firstNonBlankString(data.get("content"), data.get("thought"));
                if (content != null) {
                    view.put("currentThought", content);
                }
            }
            case "step_start" -> {
                // Keyed by stepIndex or iteration, so a repeated step_start for the same index
                // reuses the entry, and putIfAbsent keeps its first startedAt.
                Map<String, Object> step = upsertEntry(view, "steps", stepId(data));
                copyIfPresent(data, step, "stepIndex", "iteration", "description", "tool", "toolCallId", "planStepIndex");
                step.put("status", "running");
                step.putIfAbsent("startedAt", now);
                String thought = SessionStateSupport.firstNonBlankString(data.get("content"));
                if (thought != null) {
                    step.put("thought", thought);
                    view.put("currentThought", thought);
                }
                // Marks this step as the running one; step_complete clears it only while it still
                // holds this id.
                view.put("activeStepId", step.get("id"));
            }
            case "action" -> {
                // An action never searches for a running call to reuse. Without toolCallId its id
                // is tool-<stepIndex>-<tool>, e.g. tool-3-run_sql.
                Map<String, Object> call = upsertEntry(view, "toolCalls", toolCallId(view, data, false));
                copyIfPresent(data, call, "tool", "description", "stepIndex", "planStepIndex");
                // args are deep-copied, so later edits by the emitter do not reach the stored
                // view.
                if (data.get("args") instanceof Map<?, ?>) {
                    call.put("args", SessionStateSupport.deepCopyObject(data.get("args")));
                }
                call.put("status", "running");
                call.putIfAbsent("startedAt", now);
            }
            case "observation" -> {
                // An observation without toolCallId attaches to the newest running call of its
                // tool, so results pair with the action that started them even when ids are
                // missing.
                Map<String, Object> call = upsertEntry(view, "toolCalls", toolCallId(view, data, true));
                copyIfPresent(data, call, "tool", "description", "stepIndex", "planStepIndex");
                // Anything but Boolean TRUE counts as failure, including a missing value or the
                // string "true".
                boolean success = Boolean.TRUE.equals(data.get("success"));
                call.put("status", success ? "success" : "failed");
                String error = SessionStateSupport.firstNonBlankString(data.get("error"));
                if (error != null) {
                    call.put("error", error);
                } else {
                    // A later successful observation clears an error left on the same call by an
                    // earlier failure.
                    call.remove("error");
                }
                // A null result leaves any earlier resultSummary in place.
                Object summary = summarizeResult(data.get("result"));
                if (summary != null) {
                    call.put("resultSummary", summary);
                }
                call.put("finishedAt", now);
            }
            case "step_complete" -> {
                // Uses the same id rule as step_start, so the completion updates that step, or
                // creates a new one if no start was seen.
                Map<String, Object> step = upsertEntry(view, "steps", stepId(data));
                copyIfPresent(data, step, "stepIndex", "tool", "completedPlanStepIndex", "startedPlanStepIndex");
                boolean success = Boolean.TRUE.equals(data.get("success"));
                step.put("status", success ? "completed" : "failed");
                String error = SessionStateSupport.firstNonBlankString(data.get("error"));
                if (error != null) {
                    step.put("error", error);
                } else {
                    step.remove("error");
                }
                step.put("finishedAt", now);
                // upsertEntry always sets the id, so it is non-null here. activeStepId is cleared
                // only when this step is the active one, so a newer running step stays marked.
                if (step.get("id").equals(view.get("activeStepId"))) {
                    view.put("activeStepId", null);
                }
                // The finalized step of a run carries the answer the user sees. SessionStateSaver
                // stores it as the assistant message when the run returns.
                if (Boolean.TRUE.equals(data.get("finalized"))) {
                    // Prefers finalAnswer, then summary, then result; the complete event later
                    // copies finalSummary into the session result.
                    String finalText = SessionStateSupport.firstNonBlankString(
                            data.get("finalAnswer"), data.get("summary"), data.get("result"));
                    if (finalText != null) {
                        view.put("finalSummary", finalText);
                    }
                }
            }
            case "complete" -> {
                boolean success = Boolean.TRUE.equals(data.get("success"));
                // Built once, so the same keys go into both the view and the progress snapshot.
                Map<String, Object> completion = new LinkedHashMap<>();
                completion.put("completed", true);
                completion.put("success", success);
                completion.put("completedAt", now);
                copyIfPresent(data, completion, "completionMode", "finalizationReason", "completionWarnings",
                        "missingDeliverables", "missingEvidence", "canResume", "checkpointId");
                // The view gets a deep copy, while the progress snapshot below takes the original
                // values, so the two do not share nested lists.
                view.putAll(SessionStateSupport.castDeepCopyMap(completion));
                // Copied before merging, so the snapshot map the session held is not modified in
                // place.
                Map<String, Object> progress = session.getLatestProgressSnapshot() != null
                        ? new LinkedHashMap<>(session.getLatestProgressSnapshot())
                        : new LinkedHashMap<>();
                progress.putAll(completion);
                session.setLatestProgressSnapshot(progress);

                session.setStatus(success ? "completed" : "failed");
                session.setRunState(success ? "completed" : "failed");
                // Any finished run, successful or not, moves the session to review mode.
                session.setMode("review");
                if (success) {
                    // Without a finalSummary from a finalized step, the earlier session result is
                    // left as it was.
                    if (view.get("finalSummary") != null) {
                        session.setResult(view.get("finalSummary"));
                    }
                    session.setError(null);
                } else {
                    // A missing error falls back to a fixed default message.
                    session.setError(SessionStateSupport.firstNonBlankString(data.get("error"), "执行失败"));
                }
                session.setTerminalAt(now);
                view.put("activeStepId", null);
            }
            case "mode_changed" -> {
                // Each field changes only when the event carries it, so a partial event updates
                // only the fields it carries.
                String mode = SessionStateSupport.firstNonBlankString(data.get("mode"));
                String runState = SessionStateSupport.firstNonBlankString(data.get("runState"));
                String approval = SessionStateSupport.firstNonBlankString(data.get("planApprovalStatus"));
                if (mode != null) session.setMode(mode);
                if (runState != null) session.setRunState(runState);
                if (approval != null) session.setPlanApprovalStatus(approval);
            }
            case "task_type_changed" -> {
                copyIfPresent(data, view, "taskType", "routeCategory");
                // A profile that is not a map is ignored; a map profile is deep-copied before it
                // is stored.
                if (data.get("profile") instanceof Map<?, ?> profile) {
                    session.setTaskProfileSnapshot(asStringMap(profile));
                }
            }
            case "task_contract_built" -> {
                if (data.get("contract") instanceof Map<?, ?> contract) {
                    session.setCompletionContractSnapshot(asStringMap(contract));
                }
                if (data.get("profile") instanceof Map<?, ?> profile) {
                    session.setTaskProfileSnapshot(asStringMap(profile));
                }
            }
            case "progress_updated" -> {
                Map<String, Object> progress = session.getLatestProgressSnapshot() != null
                        ? new LinkedHashMap<>(session.getLatestProgressSnapshot())
                        : new LinkedHashMap<>();
                // Shallow merge: the event's top-level keys replace earlier ones and the other
                // keys remain, while nested values are shared with the event payload.
                progress.putAll(data);
                session.setLatestProgressSnapshot(progress);
            }
            case "checklist_updated", "checklist_restored" -> {
                // The checklist is replaced as a whole. Non-map items are dropped, and a missing
                // or non-list checklist leaves the old one.
                if (data.get("checklist") instanceof List<?> checklist) {
                    List<Map<String, Object>> items = new ArrayList<>();
                    for (Object item : checklist) {
                        if (item instanceof Map<?, ?> m) {
                            items.add(asStringMap(m));
                        }
                    }
                    session.setChecklist(items);
                }
            }
            case "deliverable_updated" -> {
                Object deliverableType = data.get("type");
                if (deliverableType != null) {
                    // Deliverables are keyed by their type as text, so a second update of the same
                    // type replaces the first. The existing map is deep-copied on every update.
                    Map<String, Object> deliverables = view.get("deliverables") instanceof Map<?, ?> existing
                            ? asStringMap(existing) : new LinkedHashMap<>();
                    // The stored entry is the whole event payload, type included.
                    deliverables.put(String.valueOf(deliverableType), SessionStateSupport.castDeepCopyMap(new LinkedHashMap<>(data)));
                    view.put("deliverables", deliverables);
                }
            }
            case "assistant_message" -> {
                // ChatService stores its reply before it emits this event; only a reply not
                // stored yet becomes a message.
                String content = SessionStateSupport.firstNonBlankString(data.get("content"));
                List<Map<String, Object>> messages = session.getMessages();
                Map<String, Object> last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
                // Skips text equal to the last message only when that message is from the
                // assistant. E.g. a last message {role assistant, content Hi} and content Hi emits
                // nothing, while the same text after a user message is emitted.
                if (content != null && !(last != null && "assistant".equals(last.get("role")) && content.equals(last.get("content")))) {
                    emitAssistantMessage(session, content);
                }
            }
            default -> {
                // error is not in DIAGNOSTIC_EVENTS, so it is checked by name; it is also in
                // ERROR_DIAGNOSTICS and gets severity error.
                if ("error".equals(type) || DIAGNOSTIC_EVENTS.contains(type)) {
                    addDiagnostic(view, type, data, now);
                }
            }
        }
    }

    /**
     * Removes what a finished run left in the map (view or progress snapshot), so a new run starts
     * without a stale completion.
     */
    public void clearCompletionMetadata(Map<String, Object> target) {
        if (target == null) {
            return;
        }
        for (String key : COMPLETION_METADATA_KEYS) {
            target.remove(key);
        }
    }

    /**
     * Mirrors the session's own state into the view, so a reader of the view alone (the archived
     * execution-view.json, the insight endpoints) sees status, run context and the linked
     * analysis session. Null fields are removed rather than written as null.
     */
    public void syncExecutionViewMetadata(Session session) {
        if (session == null) {
            return;
        }
        Map<String, Object> view = session.ensureExecutionView();
        putOrRemove(view, "sessionId", session.getId());
        putOrRemove(view, "status", session.getStatus());
        putOrRemove(view, "mode", session.getMode());
        putOrRemove(view, "runState", session.getRunState());
        putOrRemove(view, "planApprovalStatus", session.getPlanApprovalStatus());
        putOrRemove(view, "goal", session.getGoal());
        putOrRemove(view, "semanticEnabled", session.getSemanticEnabled());
        putOrRemove(view, "semanticPath", session.getSemanticPath());
        putOrRemove(view, "matchedDomain", session.getMatchedDomain());
        putOrRemove(view, "matchedScenario", session.getMatchedScenario());
        putOrRemove(view, "analysisSessionId", session.getAnalysisSessionId());
        putOrRemove(view, "conclusionReady", session.getConclusionReady());
        putOrRemove(view, "analysisCompleted", session.getAnalysisCompleted());
        // Written with put rather than putOrRemove, so these two keys are always present in the
        // view.
        view.put("stateVersion", session.getStateVersion());
        view.put("updatedAt", session.getUpdatedAt());
    }

    /**
     * Projects the session's effective plan (current, else approved, else draft) into the view as
     * planId, planStatus, currentPlanStepIndex and one planSteps entry per step. Without a plan
     * these keys are removed.
     */
    public void syncExecutionViewPlanProjection(Session session) {
        if (session == null) {
            return;
        }
        Map<String, Object> view = session.ensureExecutionView();
        ExecutionPlan plan = session.getPlan() != null ? session.getPlan()
                : session.getApprovedPlan() != null ? session.getApprovedPlan()
                : session.getDraftPlan();
        if (plan == null) {
            view.remove("planId");
            view.remove("planStatus");
            view.remove("currentPlanStepIndex");
            view.remove("planSteps");
            return;
        }
        putOrRemove(view, "planId", plan.getId());
        putOrRemove(view, "planStatus", plan.getStatus());
        // Written with put, so this key stays even when the index is null, unlike planId and
        // planStatus.
        view.put("currentPlanStepIndex", plan.getCurrentStepIndex());
        List<Map<String, Object>> planSteps = new ArrayList<>();
        if (plan.getSteps() != null) {
            for (int i = 0; i < plan.getSteps().size(); i++) {
                ExecutionPlan.PlanStep step = plan.getSteps().get(i);
                // Null steps are skipped, but index keeps the position in the plan list, so
                // indexes can have gaps; steps [a, null, c] project as index 0 and 2.
                if (step == null) {
                    continue;
                }
                Map<String, Object> projected = new LinkedHashMap<>();
                projected.put("index", i);
                projected.put("id", step.getId());
                projected.put("description", step.getDescription());
                projected.put("tool", step.getTool());
                projected.put("status", step.getStatus());
                if (step.getSkipReason() != null) projected.put("skipReason", step.getSkipReason());
                if (step.getError() != null) projected.put("error", step.getError());
                planSteps.add(projected);
            }
        }
        // A plan whose step list is null still gets an empty planSteps list.
        view.put("planSteps", planSteps);
    }

    // ---- helpers ----

    private void emitAssistantMessage(Session session, String content) {
        if (assistantMessageSink != null) {
            assistantMessageSink.accept(session.getId(), content);
        }
    }

    private static String stepId(Map<String, Object> data) {
        // stepIndex takes priority over iteration; stepIndex 2 gives step-2. Events with neither
        // all share the entry step-unknown.
        Object index = data.get("stepIndex") != null ? data.get("stepIndex") : data.get("iteration");
        return "step-" + (index != null ? String.valueOf(index) : "unknown");
    }

    /**
     * The event's toolCallId. An observation without one completes the newest running call of the
     * same tool; an action without one gets an id from its step and tool.
     */
    private static String toolCallId(Map<String, Object> view, Map<String, Object> data, boolean completing) {
        String id = SessionStateSupport.firstNonBlankString(data.get("toolCallId"));
        if (id != null) {
            return id;
        }
        String tool = SessionStateSupport.firstNonBlankString(data.get("tool"));
        if (completing) {
            List<Map<String, Object>> calls = entries(view, "toolCalls");
            // Searches from the end, so the most recent running call wins; a null tool matches any
            // running call.
            for (int i = calls.size() - 1; i >= 0; i--) {
                Map<String, Object> call = calls.get(i);
                if ("running".equals(call.get("status")) && (tool == null || tool.equals(call.get("tool")))) {
                    return String.valueOf(call.get("id"));
                }
            }
        }
        // An observation that finds no running call also lands here and may create a new entry.
        // Unlike stepId, iteration is not consulted, and an explicit null stepIndex appears as the
        // text null.
        return "tool-" + data.getOrDefault("stepIndex", "unknown") + "-" + (tool != null ? tool : "unknown");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(Map<String, Object> view, String key) {
        Object value = view.get(key);
        // Any non-list value under the key is discarded in favour of a new empty list. The cast
        // does not check that the elements are maps.
        if (value instanceof List<?>) {
            return (List<Map<String, Object>>) value;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // The new list is stored in the view, so entries added to it persist.
        view.put(key, list);
        return list;
    }

    /**
     * The entry with this id in view[key], appended when missing.
     */
    private static Map<String, Object> upsertEntry(Map<String, Object> view, String key, String id) {
        List<Map<String, Object>> list = entries(view, key);
        for (Map<String, Object> entry : list) {
            // Null entries are skipped. An id stored as a non-String never matches, so a new entry
            // with the same id text is appended.
            if (entry != null && id.equals(entry.get("id"))) {
                return entry;
            }
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", id);
        list.add(entry);
        return entry;
    }

    private static void addDiagnostic(Map<String, Object> view, String type, Map<String, Object> data, long now) {
        List<Map<String, Object>> diagnostics = entries(view, "diagnostics");
        Map<String, Object> diagnostic = new LinkedHashMap<>();
        // Ids combine position and event time; with two diagnostics already present the id is
        // diag-3- followed by now.
        diagnostic.put("id", "diag-" + (diagnostics.size() + 1) + "-" + now);
        diagnostic.put("type", type);
        diagnostic.put("severity", ERROR_DIAGNOSTICS.contains(type) ? "error" : "warning");
        String message = SessionStateSupport.firstNonBlankString(
                data.get("message"), data.get("reason"), data.get("error"));
        if (message != null) {
            diagnostic.put("message", message);
        }
        copyIfPresent(data, diagnostic, "stepIndex", "tool");
        diagnostic.put("timestamp", now);
        diagnostics.add(diagnostic);
    }

    /**
     * A compact form of a tool result: row and column counts and short fields of a map result, or
     * the first RESULT_TEXT_LIMIT characters of a text result.
     */
    private static Object summarizeResult(Object result) {
        if (result == null) {
            return null;
        }
        if (result instanceof Map<?, ?> map) {
            Map<String, Object> summary = new LinkedHashMap<>();
            // Only these keys are kept and their string values are truncated; other fields, such
            // as the rows themselves, are dropped.
            for (String key : List.of("message", "rowCount", "resultRef", "artifactPath", "status", "sql")) {
                Object value = map.get(key);
                if (value != null) {
                    summary.put(key, value instanceof String s ? truncate(s) : value);
                }
            }
            if (map.get("columns") instanceof List<?> columns) {
                summary.put("columnCount", columns.size());
            }
            // An explicit rowCount wins; otherwise the rows list is counted, e.g. 120 rows give
            // rowCount 120.
            if (!summary.containsKey("rowCount") && map.get("rows") instanceof List<?> rows) {
                summary.put("rowCount", rows.size());
            }
            return summary;
        }
        // Non-map results, lists included, are turned into text and then truncated.
        return truncate(String.valueOf(result));
    }

    private static String truncate(String text) {
        // A 600-character text becomes its first 500 characters plus ..., 503 characters in all.
        return text.length() > RESULT_TEXT_LIMIT ? text.substring(0, RESULT_TEXT_LIMIT) + "..." : text;
    }

    private static void copyIfPresent(Map<String, Object> from, Map<String, Object> to, String... keys) {
        for (String key : keys) {
            Object value = from.get(key);
            // Null values are not copied, so an absent key never overwrites an existing value in
            // the target.
            if (value != null) {
                to.put(key, value);
            }
        }
    }

    private static void putOrRemove(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        } else {
            map.remove(key);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asStringMap(Map<?, ?> map) {
        // The deep copy keeps the session from sharing nested maps with the event payload. The
        // cast does not check that the keys are strings.
        return (Map<String, Object>) SessionStateSupport.deepCopyObject(map);
    }
}
