/*
 * Moves a session's plan through drafting, approval, rejection, revision, automatic rebase and a
 * pause-edit-resume cycle. Each transition runs inside the injected mutate callback, so mode, run
 * state, approval status and plan fields change together. Every approval-type transition rebuilds
 * a scope contract map from the plan steps and checklist, and mergeCompletionContractIntoScope can
 * later widen that map with the tools and artifacts a completion contract needs. Most transitions
 * also hand a snapshot to PlanVersionRecorder with a status label. Plan editing needs this order:
 * pauseForPlanEdit, then any number of applyPlanMutation calls, then resumeFromPlanEdit, then
 * executePlanEditResume, which sets the run state back to executing.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.contract.CompletionContractBuilder;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.DeliverableType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计划生命周期管理 — 负责 plan 从 draft → approved → rebased 的状态转换、
 * 拒绝后的 replan 准备、approved plan 基线的 rebase。
 *
 * <p>依赖通过构造器注入，通过回调函数访问 session 存取。</p>
 */
public class PlanLifecycleService {

    private static final Logger log = LoggerFactory.getLogger(PlanLifecycleService.class);

    /**
     * Looks up a session by id without changing it; used for precondition checks and for the
     * unchanged path of the contract merge.
     */
    private final Function<String, Session> getSessionFn;
    /**
     * Applies a change to the session with the given id and returns the resulting session; every
     * state transition below goes through it.
     */
    private final BiFunction<String, Consumer<Session>, Session> mutateSessionFn;
    private final PlanVersionRecorder planVersionRecorder;
    /**
     * Called by applyPlanMutation with the session, an UPDATED event type and true, because that
     * path edits the session directly instead of through mutateSessionFn.
     */
    private final PersistAndPublishFn persistAndPublishFn;

    public PlanLifecycleService(Function<String, Session> getSessionFn,
                                BiFunction<String, Consumer<Session>, Session> mutateSessionFn,
                                PlanVersionRecorder planVersionRecorder,
                                PersistAndPublishFn persistAndPublishFn) {
        this.getSessionFn = getSessionFn;
        this.mutateSessionFn = mutateSessionFn;
        this.planVersionRecorder = planVersionRecorder;
        this.persistAndPublishFn = persistAndPublishFn;
    }

    // ==================== 计划状态转换 ====================

    public Session setDraftPlan(String sessionId, ExecutionPlan draftPlan, List<Map<String, Object>> checklist) {
        // Tool names are normalized before the plan is stored and recorded, so the draft version
        // and later scope contracts see the same tool strings. A null checklist is stored as an
        // empty list.
        return mutateSessionFn.apply(sessionId, session -> {
            normalizePlanTools(draftPlan);
            session.setDraftPlan(draftPlan);
            session.setChecklist(checklist != null ? checklist : new ArrayList<>());
            session.setMode("plan");
            session.setRunState("awaiting_plan_approval");
            session.setPlanApprovalStatus("awaiting_approval");
            planVersionRecorder.record(session, draftPlan, "draft");
        });
    }

    public Session approvePlan(String sessionId) {
        return mutateSessionFn.apply(sessionId, session -> {
            // If no draft exists, the previously approved plan stays in place and the scope
            // contract and the approved version record are built from it. With neither plan,
            // buildScopeContract gets null and yields only the checklist titles as actions.
            if (session.getDraftPlan() != null) {
                session.setApprovedPlan(session.getDraftPlan());
                session.setPlan(session.getDraftPlan());
            }
            session.setScopeContract(buildScopeContract(session.getApprovedPlan(), session.getChecklist()));
            session.setMode("act");
            session.setRunState("executing");
            session.setPlanApprovalStatus("approved");
            planVersionRecorder.record(session, session.getApprovedPlan(), "approved");
        });
    }

    public Session autoApprovePlan(String sessionId, ExecutionPlan plan, List<Map<String, Object>> checklist) {
        // Reaches the same end state as approvePlan but skips the draft, so the given plan becomes
        // both the approved and the live plan. The scope contract is built from the raw checklist
        // argument, which buildScopeContract also accepts as null.
        return mutateSessionFn.apply(sessionId, session -> {
            normalizePlanTools(plan);
            session.setApprovedPlan(plan);
            session.setPlan(plan);
            session.setChecklist(checklist != null ? checklist : new ArrayList<>());
            session.setScopeContract(buildScopeContract(plan, checklist));
            session.setMode("act");
            session.setRunState("executing");
            session.setPlanApprovalStatus("approved");
            planVersionRecorder.record(session, plan, "approved");
        });
    }

    public Session rebaseApprovedPlan(String sessionId, ExecutionPlan plan, List<Map<String, Object>> checklist) {
        // Differs from autoApprovePlan only in clearing any pending draft and recording the
        // version as auto_rebased.
        return mutateSessionFn.apply(sessionId, session -> {
            normalizePlanTools(plan);
            session.setDraftPlan(null);
            session.setApprovedPlan(plan);
            session.setPlan(plan);
            session.setChecklist(checklist != null ? checklist : new ArrayList<>());
            session.setScopeContract(buildScopeContract(plan, checklist));
            session.setMode("act");
            session.setRunState("executing");
            session.setPlanApprovalStatus("approved");
            planVersionRecorder.record(session, plan, "auto_rebased");
        });
    }

    public Session mergeCompletionContractIntoScope(String sessionId, CompletionContract contract) {
        // A null contract changes nothing, so the session is only read, not mutated.
        if (contract == null) {
            return getSessionFn.apply(sessionId);
        }
        return mutateSessionFn.apply(sessionId, session -> {
            // The existing scope map is copied before merging, so the session's previous map
            // object is not edited in place. Without one, a fresh contract is built from the
            // approved plan, or from the live plan if none was approved.
            Map<String, Object> scopeContract = session.getScopeContract() != null
                    ? new LinkedHashMap<>(session.getScopeContract())
                    : buildScopeContract(session.getApprovedPlan() != null ? session.getApprovedPlan() : session.getPlan(),
                                         session.getChecklist());
            mergeCompletionContractIntoScope(scopeContract, contract);
            session.setScopeContract(scopeContract);
        });
    }

    public Session rejectPlan(String sessionId, String reason) {
        return mutateSessionFn.apply(sessionId, session -> {
            // The draft is recorded as rejected but kept on the session; a blank or null reason
            // adds no message.
            planVersionRecorder.record(session, session.getDraftPlan(), "rejected");
            session.setMode("plan");
            session.setRunState("planning");
            session.setPlanApprovalStatus("rejected");
            if (reason != null && !reason.isBlank()) {
                session.addMessage("user", "[plan_rejected] " + reason);
            }
        });
    }

    public Session rejectPlanAndPrepareReplan(String sessionId, String rejectionReason, List<String> feedbackPoints) {
        return mutateSessionFn.apply(sessionId, session -> {
            // Unlike rejectPlan, this builds a structured replanContext, stores it in bridge
            // metadata (creating that map when absent) and sets the run state to replanning. A
            // null reason and null feedback become an empty string and an empty list in the
            // context.
            planVersionRecorder.record(session, session.getDraftPlan(), "rejected");
            Map<String, Object> replanContext = new LinkedHashMap<>();
            replanContext.put("rejectionReason", rejectionReason != null ? rejectionReason : "");
            replanContext.put("feedbackPoints", feedbackPoints != null ? feedbackPoints : List.of());
            if (session.getDraftPlan() != null) {
                replanContext.put("previousPlanSnapshot", session.getDraftPlan().toMap());
            }
            replanContext.put("replanRequestedAt", System.currentTimeMillis());
            // Read after the rejected version has been recorded.
            replanContext.put("planVersion", session.getPlanVersionCount());
            // For reason "too broad" and feedback ["a", "b"] the message is "[plan_replan] 拒绝原因:
            // too broad | 反馈: a; b". A null reason shows 未说明 instead, and empty feedback drops the
            // feedback part.
            StringBuilder replanMsg = new StringBuilder("[plan_replan] 拒绝原因: ");
            replanMsg.append(rejectionReason != null ? rejectionReason : "未说明");
            if (feedbackPoints != null && !feedbackPoints.isEmpty()) {
                replanMsg.append(" | 反馈: ");
                for (int i = 0; i < feedbackPoints.size(); i++) {
                    if (i > 0) replanMsg.append("; ");
                    replanMsg.append(feedbackPoints.get(i));
                }
            }
            session.addMessage("user", replanMsg.toString());
            session.setMode("plan");
            session.setRunState("replanning");
            session.setPlanApprovalStatus("rejected");
            if (session.getBridgeMetadata() == null) {
                session.setBridgeMetadata(new LinkedHashMap<>());
            }
            session.getBridgeMetadata().put("replanContext", replanContext);
        });
    }

    public Session revisePlan(String sessionId, String revisionRequest) {
        return mutateSessionFn.apply(sessionId, session -> {
            // Records the current draft as revised and returns to planning with status revising;
            // the draft itself is left unchanged.
            planVersionRecorder.record(session, session.getDraftPlan(), "revised");
            session.setMode("plan");
            session.setRunState("planning");
            session.setPlanApprovalStatus("revising");
            if (revisionRequest != null && !revisionRequest.isBlank()) {
                session.addMessage("user", "[plan_revision] " + revisionRequest);
            }
        });
    }

    public Session pauseForPlanEdit(String sessionId) {
        // Snapshots the live plan, not the draft, before editing starts. The paused_for_plan_edit
        // run state is what applyPlanMutation and resumeFromPlanEdit require.
        Session session = mutateSessionFn.apply(sessionId, current -> {
            planVersionRecorder.record(current, current.getPlan(), "pre_edit_snapshot");
            current.setMode("plan");
            current.setRunState("paused_for_plan_edit");
            current.setPlanApprovalStatus("editing");
        });
        // The mutate callback may return null; in that case nothing is logged.
        if (session == null) return null;
        log.info("[PlanLifecycle] Session {} paused for plan edit", sessionId);
        return session;
    }

    public Session resumeFromPlanEdit(String sessionId) {
        Session existing = getSessionFn.apply(sessionId);
        // Only a session paused for plan edit can resume; otherwise null is returned and nothing
        // changes.
        if (existing == null || !"paused_for_plan_edit".equals(existing.getRunState())) {
            return null;
        }
        // The edited live plan becomes the approved plan and the scope contract is rebuilt from
        // it, but the run state stays paused_for_plan_edit. Only the resume intent flag marks the
        // session as ready, and executePlanEditResume completes the switch.
        Session session = mutateSessionFn.apply(sessionId, current -> {
            planVersionRecorder.record(current, current.getPlan(), "post_edit");
            current.setScopeContract(buildScopeContract(current.getPlan(), current.getChecklist()));
            current.setMode("act");
            current.setPlanEditResumeIntent(true);
            current.setApprovedPlan(current.getPlan());
            current.setPlanApprovalStatus("approved");
        });
        log.info("[PlanLifecycle] Session {} plan edit resume intent set", sessionId);
        return session;
    }

    public Session executePlanEditResume(String sessionId) {
        Session existing = getSessionFn.apply(sessionId);
        if (existing == null) {
            return null;
        }
        // Checks only that the session exists, not its run state or intent flag; it sets executing
        // and clears the intent.
        Session session = mutateSessionFn.apply(sessionId, current -> {
            current.setRunState("executing");
            current.setPlanEditResumeIntent(false);
        });
        log.info("[PlanLifecycle] Session {} executing from plan edit resume", sessionId);
        return session;
    }

    /**
     * Apply a plan mutation under session state lock.
     * The mutation is applied to the live plan graph, the checklist is rebuilt
     * and the session is persisted and published.
     *
     * @param sessionId the target session ID
     * @param mutation  the mutation to apply (accepts the live ExecutionPlan)
     * @return the mutated plan, or null if session not in paused_for_plan_edit state or has no plan
     */
    public ExecutionPlan applyPlanMutation(String sessionId, Consumer<ExecutionPlan> mutation) {
        // The paused state is checked on the session as read here, before the state lock is taken.
        Session session = getSessionFn.apply(sessionId);
        if (session == null || !"paused_for_plan_edit".equals(session.getRunState())) {
            return null;
        }
        session.stateLock.lock();
        try {
            ExecutionPlan plan = session.getPlan();
            if (plan == null) {
                return null;
            }
            // The mutation edits the live plan object in place, so the returned plan is the same
            // instance the session holds.
            mutation.accept(plan);
            // The checklist is regenerated from the edited steps, replacing the previous checklist
            // items entirely.
            rebuildChecklistFromPlan(session, plan);
            persistAndPublishFn.apply(session, SessionLifecycleEvent.Type.UPDATED, true);
            return plan;
        } finally {
            session.stateLock.unlock();
        }
    }

    /**
     * Rebuild the checklist from the current live plan graph.
     * The checklist is a view derived from the plan steps.
     */
    private void rebuildChecklistFromPlan(Session session, ExecutionPlan plan) {
        if (plan == null || plan.getSteps() == null) {
            return;
        }
        // Items are numbered from 1 while planStepIndex keeps the zero-based position, so the
        // third step gets id checklist-3 and planStepIndex 2.
        List<Map<String, Object>> checklist = new ArrayList<>();
        for (int i = 0; i < plan.getSteps().size(); i++) {
            ExecutionPlan.PlanStep step = plan.getSteps().get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", "checklist-" + (i + 1));
            item.put("title", step.getDescription());
            item.put("tool", step.getTool());
            item.put("stepId", step.getId());
            item.put("planStepIndex", i);
            // Optional fields are added only when present and non-empty. Lists are copied, so
            // later edits to the step's lists do not change the checklist item.
            if (step.getCheckId() != null && !step.getCheckId().isBlank()) {
                item.put("checkId", step.getCheckId());
            }
            if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
                item.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
            }
            if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
                item.put("outputs", new ArrayList<>(step.getOutputs()));
            }
            // Maps step statuses onto checklist statuses. Completed becomes done, both skip
            // variants become skipped, running becomes in_progress, failed stays failed, and any
            // other value becomes pending.
            item.put("status", switch (step.getStatus()) {
                case "completed" -> "done";
                case "skipped", "skipped_not_applicable" -> "skipped";
                case "running" -> "in_progress";
                case "failed" -> "failed";
                default -> "pending";
            });
            checklist.add(item);
        }
        session.setChecklist(checklist);
    }

    /**
     * Rewrites each non-null step tool in place through PlanStepSynchronizer.normalizePlanTool; a
     * plan without steps is left as is.
     */
    private void normalizePlanTools(ExecutionPlan plan) {
        if (plan == null || plan.getSteps() == null) {
            return;
        }
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            if (step.getTool() != null) {
                step.setTool(PlanStepSynchronizer.normalizePlanTool(step.getTool()));
            }
        }
    }

    /**
     * Derives the permission map for execution from the checklist and plan steps. allowedActions
     * is a list, so a checklist title that matches a step description appears twice. Tools and
     * capabilities go through ordered sets, so repeats collapse while first-seen order is kept.
     */
    private Map<String, Object> buildScopeContract(ExecutionPlan approvedPlan, List<Map<String, Object>> checklist) {
        Map<String, Object> scopeContract = new LinkedHashMap<>();
        List<String> allowedActions = new ArrayList<>();
        LinkedHashSet<String> allowedTools = new LinkedHashSet<>();
        LinkedHashSet<String> allowedCapabilities = new LinkedHashSet<>();
        List<String> declaredArtifacts = new ArrayList<>();
        boolean allowFileWrite = false;
        boolean allowSchemaMutation = false;
        boolean allowDataMutation = false;
        int writeOperations = 0;

        if (checklist != null) {
            for (Map<String, Object> item : checklist) {
                Object title = item.get("title");
                if (title != null && !String.valueOf(title).isBlank()) {
                    allowedActions.add(String.valueOf(title));
                }
            }
        }
        if (approvedPlan != null && approvedPlan.getSteps() != null) {
            for (ExecutionPlan.PlanStep step : approvedPlan.getSteps()) {
                if (step.getDescription() != null && !step.getDescription().isBlank()) {
                    allowedActions.add(step.getDescription());
                }
                String tool = step.getTool();
                if (tool == null || tool.isBlank()) {
                    continue;
                }
                // Tool descriptor expansion and capability lookup are delegated to
                // CompletionContractBuilder; a step with a blank tool contributes only its
                // description.
                allowedTools.addAll(CompletionContractBuilder.expandAllowedToolDescriptor(tool));
                allowedCapabilities.addAll(CompletionContractBuilder.resolveCapabilityCodesForTool(tool, step.getArgs()));
                // Counts writes per step. Two saveReport steps plus one executeQuery whose SQL is
                // an UPDATE give maxWriteOperations 3, declare report once and set allowFileWrite
                // and allowDataMutation. generateChart declares an artifact but counts no write.
                switch (tool) {
                    case "saveReport" -> {
                        allowFileWrite = true;
                        writeOperations++;
                        if (!declaredArtifacts.contains("report")) {
                            declaredArtifacts.add("report");
                        }
                    }
                    case "generateChart" -> {
                        if (!declaredArtifacts.contains("chart")) {
                            declaredArtifacts.add("chart");
                        }
                    }
                    case "addPartition" -> {
                        allowSchemaMutation = true;
                        writeOperations++;
                    }
                    case "executeQuery" -> {
                        // The SQL text comes from the sql argument, falls back to query when sql
                        // is absent, and otherwise is an empty string, which isMutatingSql treats
                        // as not mutating.
                        String sql = step.getArgs() != null
                                ? String.valueOf(step.getArgs().getOrDefault("sql", step.getArgs().getOrDefault("query", "")))
                                : "";
                        if (isMutatingSql(sql)) {
                            allowDataMutation = true;
                            writeOperations++;
                        }
                    }
                    default -> {
                    }
                }
            }
        }

        scopeContract.put("allowedActions", allowedActions);
        // In a freshly built contract, forbiddenActions starts empty and scope changes always
        // require approval.
        scopeContract.put("forbiddenActions", new ArrayList<>());
        scopeContract.put("allowedTools", new ArrayList<>(allowedTools));
        scopeContract.put("allowedCapabilities", new ArrayList<>(allowedCapabilities));
        scopeContract.put("maxWriteOperations", writeOperations);
        scopeContract.put("requiresApprovalOnScopeChange", true);
        scopeContract.put("declaredArtifacts", declaredArtifacts);
        scopeContract.put("allowFileWrite", allowFileWrite);
        scopeContract.put("allowSchemaMutation", allowSchemaMutation);
        scopeContract.put("allowDataMutation", allowDataMutation);
        return scopeContract;
    }

    /**
     * Widens a scope map with what a completion contract needs. Tools and capabilities are unioned
     * with the existing ones, keeping the existing order first, and required report or chart
     * deliverables add the matching tools, capabilities and artifacts.
     */
    private void mergeCompletionContractIntoScope(Map<String, Object> scopeContract, CompletionContract contract) {
        if (scopeContract == null || contract == null) {
            return;
        }
        // Values that are missing or not lists start from empty collections, and a non-numeric
        // maxWriteOperations counts as 0.
        List<String> allowedTools = scopeContract.get("allowedTools") instanceof List<?> list
                ? new ArrayList<>((List<String>) list)
                : new ArrayList<>();
        LinkedHashSet<String> mergedAllowedTools = new LinkedHashSet<>(allowedTools);
        if (contract.getAllowedTools() != null) {
            for (String tool : contract.getAllowedTools()) {
                mergedAllowedTools.addAll(CompletionContractBuilder.expandAllowedToolDescriptor(tool));
            }
        }
        List<String> allowedCapabilities = scopeContract.get("allowedCapabilities") instanceof List<?> capabilitiesList
                ? new ArrayList<>((List<String>) capabilitiesList)
                : new ArrayList<>();
        LinkedHashSet<String> mergedAllowedCapabilities = new LinkedHashSet<>(allowedCapabilities);
        if (contract.getAllowedCapabilities() != null) {
            mergedAllowedCapabilities.addAll(contract.getAllowedCapabilities());
        }
        List<String> declaredArtifacts = scopeContract.get("declaredArtifacts") instanceof List<?> artifactsList
                ? new ArrayList<>((List<String>) artifactsList)
                : new ArrayList<>();
        int maxWriteOperations = scopeContract.get("maxWriteOperations") instanceof Number number
                ? number.intValue()
                : 0;

        // A required report enables file writes and raises the write limit to at least 1, so a
        // limit of 0 becomes 1 while a limit of 3 stays 3.
        if (contract.requiresDeliverable(DeliverableType.REPORT)) {
            mergedAllowedTools.addAll(CompletionContractBuilder.expandAllowedToolDescriptor("saveReport"));
            mergedAllowedCapabilities.addAll(CompletionContractBuilder.resolveCapabilityCodesForTool("saveReport", Collections.emptyMap()));
            scopeContract.put("allowFileWrite", true);
            maxWriteOperations = Math.max(maxWriteOperations, 1);
            if (!declaredArtifacts.contains("report")) {
                declaredArtifacts.add("report");
            }
        }
        // A required chart adds tools and an artifact but leaves write permissions and the limit
        // untouched.
        if (contract.requiresDeliverable(DeliverableType.CHART)) {
            mergedAllowedTools.addAll(CompletionContractBuilder.expandAllowedToolDescriptor("generateChart"));
            mergedAllowedCapabilities.addAll(CompletionContractBuilder.resolveCapabilityCodesForTool("generateChart", Collections.emptyMap()));
            if (!declaredArtifacts.contains("chart")) {
                declaredArtifacts.add("chart");
            }
        }

        scopeContract.put("allowedTools", new ArrayList<>(mergedAllowedTools));
        scopeContract.put("allowedCapabilities", new ArrayList<>(mergedAllowedCapabilities));
        scopeContract.put("declaredArtifacts", declaredArtifacts);
        scopeContract.put("maxWriteOperations", maxWriteOperations);
        // putIfAbsent fills in keys a scope map may lack without overriding flags already set,
        // including the allowFileWrite set above.
        scopeContract.putIfAbsent("forbiddenActions", new ArrayList<>());
        scopeContract.putIfAbsent("requiresApprovalOnScopeChange", true);
        scopeContract.putIfAbsent("allowFileWrite", false);
        scopeContract.putIfAbsent("allowSchemaMutation", false);
        scopeContract.putIfAbsent("allowDataMutation", false);
    }

    private boolean isMutatingSql(String sql) {
        if (sql == null || sql.isBlank()) {
            return false;
        }
        // Collapses case and whitespace before matching, so "  INSERT\n  INTO t" becomes "insert
        // into t". The statement counts as mutating when it starts with one of the listed keywords
        // as a whole word, or when insert overwrite or insert into appears after earlier text,
        // such as a WITH clause; a plain select returns false.
        String normalized = sql.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        return normalized.matches("(?s)^(insert|update|delete|merge|create|alter|drop|truncate|grant|revoke|replace|rename|msck|use)\\b.*")
                || normalized.contains(" insert overwrite ")
                || normalized.contains(" insert into ");
    }
}
