/*
 * Keeps a session's checklist, which mirrors the execution plan step by step, in line with the
 * plan's progress, and sends checklist_updated and plan_updated events. buildChecklist and
 * buildChecklistItem create the items from plan steps. The two update methods both go through
 * mutateChecklist, which edits a copy of the checklist inside a session mutation and stores it
 * only if a status changed. An event is sent only in that case. findItem finds items by
 * planStepIndex, and setStatus stops done or skipped items from moving back to an earlier status.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Checklist 同步：checklist 是计划步骤的视图，每项对应一个 plan step（planStepIndex 从 0 起，
 * id 为 checklist-N 从 1 起）。本服务从计划构建 checklist，并在执行中按 step_complete /
 * 自动跳过事件更新会话里的 checklist 状态、推送 checklist_updated 与 plan_updated 事件。
 *
 * <p>状态映射：completed→done，failed→blocked，skipped/skipped_not_applicable→skipped，
 * running→in_progress，其余→pending。</p>
 */
@Service
public class ChecklistSyncService {

    private static final Logger log = LoggerFactory.getLogger(ChecklistSyncService.class);

    /**
     * Used for every read and write of the session checklist and plan. Each public update first
     * checks that it is not null.
     */
    private final SessionManager sessionManager;

    public ChecklistSyncService(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    // ==================== 构建 ====================

    /**
     * One item per plan step. A plan without steps gives a single item titled with the goal.
     */
    public List<Map<String, Object>> buildChecklist(ExecutionPlan plan, String goal) {
        List<Map<String, Object>> checklist = new ArrayList<>();
        if (plan == null || plan.getSteps() == null || plan.getSteps().isEmpty()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", "checklist-1");
            // A null or blank goal gives a fixed title. This item has no planStepIndex, so it can
            // still be found by position, because findItem falls back to position when no item is
            // indexed.
            item.put("title", goal != null && !goal.isBlank() ? goal : "执行任务");
            item.put("status", "pending");
            checklist.add(item);
            return checklist;
        }
        for (int i = 0; i < plan.getSteps().size(); i++) {
            // Step i gets planStepIndex i and id checklist-(i+1); the third step, for example, is
            // index 2 with id checklist-3.
            checklist.add(buildChecklistItem(plan.getSteps().get(i), i, "checklist-" + (i + 1)));
        }
        return checklist;
    }

    public Map<String, Object> buildChecklistItem(ExecutionPlan.PlanStep step, int planStepIndex, String checklistId) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", checklistId);
        // title, tool and stepId are put in even when they are null. The optional keys below are
        // added only when they have a value.
        item.put("title", step.getDescription());
        item.put("tool", step.getTool());
        item.put("stepId", step.getId());
        item.put("planStepIndex", planStepIndex);
        item.put("status", mapPlanStepStatusToChecklistStatus(step.getStatus()));
        if (step.getCheckId() != null && !step.getCheckId().isBlank()) {
            item.put("checkId", step.getCheckId());
        }
        if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
            // The lists are copied into new ArrayLists, so adding to or removing from the step's
            // lists later does not change the item.
            item.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
        }
        if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
            item.put("outputs", new ArrayList<>(step.getOutputs()));
        }
        if (step.getSkipReason() != null && !step.getSkipReason().isBlank()) {
            item.put("skipReason", step.getSkipReason());
        }
        return item;
    }

    public String mapPlanStepStatusToChecklistStatus(String status) {
        if (status == null || status.isBlank()) {
            return "pending";
        }
        // The match is exact, so 'Completed' and any unknown string map to pending.
        return switch (status) {
            case "completed" -> "done";
            case "failed" -> "blocked";
            case "skipped", "skipped_not_applicable" -> "skipped";
            case "running" -> "in_progress";
            default -> "pending";
        };
    }

    /**
     * Adds a checklist item for the plan's finish step when the session checklist has none, so a
     * finish step appended to the plan also shows in the checklist. Runs inside the caller's
     * session mutation.
     */
    public void appendMissingFinishChecklistItemIfNeeded(Session session, List<ExecutionPlan.PlanStep> steps) {
        if (session == null || steps == null || steps.isEmpty()) {
            return;
        }
        int finishIndex = -1;
        // Searching from the end means the last finish step in the plan is the one used.
        for (int i = steps.size() - 1; i >= 0; i--) {
            if ("finish".equals(PlanStepSynchronizer.normalizePlanTool(steps.get(i).getTool()))) {
                finishIndex = i;
                break;
            }
        }
        if (finishIndex < 0) {
            return;
        }
        List<Map<String, Object>> checklist = session.getChecklist() != null
                ? new ArrayList<>(session.getChecklist()) : new ArrayList<>();
        boolean hasFinish = checklist.stream().anyMatch(item ->
                "finish".equals(PlanStepSynchronizer.normalizePlanTool(asString(item.get("tool")))));
        if (hasFinish) {
            return;
        }
        // The new id follows the current item count, and planStepIndex is the finish step's
        // position in steps. Four items and a finish at index 5 give checklist-5 with
        // planStepIndex 5.
        checklist.add(buildChecklistItem(steps.get(finishIndex), finishIndex, "checklist-" + (checklist.size() + 1)));
        session.setChecklist(checklist);
        log.debug("[ChecklistSync] Appended finish checklist item for plan step {}", finishIndex);
    }

    // ==================== 执行中更新 ====================

    /**
     * Applies one step_complete event. The plan step the step completed becomes done; a step that
     * only started its plan step marks it in_progress, or blocked when the step failed (guard
     * blocks excepted). Without plan step indices, a final successful finish marks the items that
     * belong to no plan step as done.
     *
     * @param stepIndex zero-based count of completed ReAct steps, used for logging
     */
    public void updateChecklistFromStep(String sessionId, int stepIndex, boolean success,
                                        Map<String, Object> stepData, Consumer<Map<String, Object>> eventEmitter) {
        if (sessionId == null || sessionManager == null) {
            return;
        }
        // Missing step data acts like an event with no indices: nothing changes and no event is
        // sent.
        Map<String, Object> data = stepData != null ? stepData : Map.of();
        Integer completedIndex = asInteger(data.get("completedPlanStepIndex"));
        Integer startedIndex = asInteger(data.get("startedPlanStepIndex"));
        boolean guardBlocked = Boolean.TRUE.equals(data.get("guardBlocked"));
        // Requires all three: success, the tool "finish", and finalized set to Boolean TRUE.
        boolean finalizedFinish = success && "finish".equals(data.get("tool")) && Boolean.TRUE.equals(data.get("finalized"));

        List<Map<String, Object>> updated = mutateChecklist(sessionId, checklist -> {
            boolean changed = false;
            if (completedIndex != null) {
                // The completed index is applied first, so one event can finish one step and start
                // another.
                changed |= setStatus(checklist, completedIndex, "done");
            }
            // When the started and completed indices name the same step, done wins and the started
            // rule is skipped.
            if (startedIndex != null && !startedIndex.equals(completedIndex)) {
                // Success gives in_progress and a plain failure gives blocked. A failure caused by
                // a guard block leaves the started item as it was.
                String status = success ? "in_progress" : guardBlocked ? null : "blocked";
                if (status != null) {
                    changed |= setStatus(checklist, startedIndex, status);
                }
            }
            if (finalizedFinish) {
                for (Map<String, Object> item : checklist) {
                    // Items that are already done or skipped keep their status; for example, a
                    // skipped goal item stays skipped.
                    if (item.get("planStepIndex") == null && !isTerminal(asString(item.get("status")))) {
                        item.put("status", "done");
                        changed = true;
                    }
                }
            }
            return changed;
        });
        // updated is null when the session had no checklist or no status changed, and then no
        // event is sent.
        if (updated != null) {
            log.debug("[ChecklistSync] Step {} applied to checklist: completed={}, started={}, success={}",
                    stepIndex, completedIndex, startedIndex, success);
            AgentEventEmitter.emit(eventEmitter, "checklist_updated", Map.of("checklist", updated));
        }
    }

    /**
     * Marks the plan step named by an auto-skip event (its planStepIndex) as skipped.
     */
    public void updateChecklistFromAutoSkippedStep(String sessionId, Map<String, Object> stepData,
                                                   Consumer<Map<String, Object>> eventEmitter) {
        if (sessionId == null || sessionManager == null || stepData == null) {
            return;
        }
        Integer planStepIndex = asInteger(stepData.get("planStepIndex"));
        if (planStepIndex == null) {
            return;
        }
        Object reason = stepData.get("reason");
        List<Map<String, Object>> updated = mutateChecklist(sessionId, checklist -> {
            Map<String, Object> item = findItem(checklist, planStepIndex);
            // An item that is already skipped returns false, so a repeated auto-skip sends no
            // second event. Unlike setStatus, this path sets skipped from any other status,
            // including done.
            if (item == null || "skipped".equals(item.get("status"))) {
                return false;
            }
            item.put("status", "skipped");
            if (reason != null) {
                // The reason is stored as text. Without a reason, any earlier skipReason on the
                // item is kept.
                item.put("skipReason", String.valueOf(reason));
            }
            return true;
        });
        if (updated != null) {
            AgentEventEmitter.emit(eventEmitter, "checklist_updated", Map.of("checklist", updated));
        }
    }

    /**
     * Re-emits the context plan after steps were skipped, so the plan panel shows them, and
     * stores it on the session.
     */
    public void emitUpdatedPlanAfterAutoSkip(String sessionId, AgentContext context,
                                             Consumer<Map<String, Object>> eventEmitter) {
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (plan == null) {
            return;
        }
        if (sessionId != null && sessionManager != null) {
            // Without a session id or manager the session write is skipped, but the plan_updated
            // event is still sent.
            sessionManager.applySessionMutation(sessionId, session -> session.setPlan(plan));
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("reason", "auto_skip");
        event.put("plan", plan.toMap());
        AgentEventEmitter.emit(eventEmitter, "plan_updated", event);
    }

    // ==================== 私有助手 ====================

    private interface ChecklistMutation {
        /**
         * Returns true when the list was changed, and that decides whether mutateChecklist stores
         * it.
         */
        boolean apply(List<Map<String, Object>> checklist);
    }

    /**
     * Runs the mutation on a copy of the session checklist (items copied too) and stores the copy
     * when something changed. Returns the new checklist, or null when nothing changed.
     */
    private List<Map<String, Object>> mutateChecklist(String sessionId, ChecklistMutation mutation) {
        // The lambda cannot assign a local variable, so this list carries the stored copy out. It
        // stays empty when the session has no checklist or the mutation changed nothing.
        List<List<Map<String, Object>>> holder = new ArrayList<>();
        sessionManager.applySessionMutation(sessionId, session -> {
            if (session.getChecklist() == null || session.getChecklist().isEmpty()) {
                return;
            }
            List<Map<String, Object>> copy = new ArrayList<>();
            for (Map<String, Object> item : session.getChecklist()) {
                // Each item map is copied one level deep, so changing a status does not affect the
                // maps in the checklist that was replaced.
                copy.add(new LinkedHashMap<>(item));
            }
            if (mutation.apply(copy)) {
                session.setChecklist(copy);
                holder.add(copy);
            }
        });
        return holder.isEmpty() ? null : holder.get(0);
    }

    private boolean setStatus(List<Map<String, Object>> checklist, int planStepIndex, String status) {
        Map<String, Object> item = findItem(checklist, planStepIndex);
        // Setting the status an item already has counts as no change.
        if (item == null || status.equals(item.get("status"))) {
            return false;
        }
        // A done or skipped item is not moved back by a later failure or start.
        if (isTerminal(asString(item.get("status"))) && !"done".equals(status)) {
            // Done is still allowed here, so a step that was skipped earlier and later completed
            // becomes done.
            return false;
        }
        item.put("status", status);
        return true;
    }

    /**
     * The item with this planStepIndex; when no item carries a planStepIndex, the item at that
     * position.
     */
    private Map<String, Object> findItem(List<Map<String, Object>> checklist, int planStepIndex) {
        boolean anyIndexed = false;
        for (Map<String, Object> item : checklist) {
            Integer index = asInteger(item.get("planStepIndex"));
            if (index != null) {
                anyIndexed = true;
                // index unboxes to an int here, so the comparison is by value.
                if (index == planStepIndex) {
                    return item;
                }
            }
        }
        // The position fallback applies only when no item has an index. In a mixed list, an index
        // with no match gives null.
        if (!anyIndexed && planStepIndex >= 0 && planStepIndex < checklist.size()) {
            return checklist.get(planStepIndex);
        }
        return null;
    }

    private static boolean isTerminal(String status) {
        return "done".equals(status) || "skipped".equals(status);
    }

    private static Integer asInteger(Object value) {
        if (value instanceof Number n) {
            // Fractional numbers are cut toward zero, so 2.9 becomes 2.
            return n.intValue();
        }
        if (value instanceof String s && !s.isBlank()) {
            try {
                // The string is trimmed before parsing, so ' 3 ' gives 3, while 'x' gives null.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static String asString(Object value) {
        return value != null ? String.valueOf(value) : null;
    }
}
