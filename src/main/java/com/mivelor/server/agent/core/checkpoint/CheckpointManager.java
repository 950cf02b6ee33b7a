/*
 * Captures an agent session's progress as checkpoints, keeps them in the shared in-memory
 * AgentSessionState and also persists them through WorkspaceService, and later loads them back and
 * restores a session from one. Runtime, phase and final saves each build a Checkpoint with a plan
 * snapshot, a contextData map and a copy of the session fields from
 * captureSessionStateIntoCheckpoint. Each save adds to memory first and then tries to persist, so
 * a failed write is only logged. restoreSessionStateFromCheckpoint reverses the capture in three
 * steps: it puts pending confirmations back into the store, applies session fields through one
 * SessionManager mutation, and then restores reasoning state into the AgentContext. Query result
 * snapshots and a text summary of completed steps are built from ReAct step lists for reuse after
 * a resume.
 */
package com.mivelor.server.agent.core.checkpoint;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.Checkpoint;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.ResultFormatter;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.progress.ProgressLedger;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.knowledge.SemanticHintBundle;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 检查点管理器。
 *
 * <p>检查点生命周期管理组件，负责：
 * <ol>
 *   <li>运行时检查点保存（间隔触发）/加载/清除</li>
 *   <li>阶段性检查点保存</li>
 *   <li>最终检查点保存（结束时）</li>
 *   <li>会话状态捕获与恢复</li>
 *   <li>查询结果快照提取与摘要构建</li>
 * </ol>
 *
 * <p>设计为 Spring @Component，通过构造函数注入依赖。
 */
@Component
public class CheckpointManager {

    private static final Logger log = LoggerFactory.getLogger(CheckpointManager.class);

    /** 检查点间隔：每 N 步保存一次 */
    public static final int CHECKPOINT_INTERVAL = 2;

    /** 检查点 TTL（毫秒）：24 小时 */
    public static final long CHECKPOINT_TTL = 24 * 60 * 60 * 1000L;

    private final WorkspaceService workspaceService;
    private final SessionManager sessionManager;
    private final PendingConfirmationStore pendingConfirmationStore;
    /**
     * In-memory checkpoint list per session, shared with other components; this class adds to it,
     * clears it, reads it and asks it for the last checkpoint ID and an estimated step index.
     */
    private final AgentSessionState state;

    public CheckpointManager(WorkspaceService workspaceService,
                             SessionManager sessionManager,
                             PendingConfirmationStore pendingConfirmationStore,
                             AgentSessionState state) {
        this.workspaceService = workspaceService;
        this.sessionManager = sessionManager;
        this.pendingConfirmationStore = pendingConfirmationStore;
        this.state = state;
    }

    // ==================== 运行时检查点 ====================

    /**
     * 按间隔保存检查点（仅在步骤索引为正且为间隔的整数倍时保存）。
     *
     * @param sessionId 会话 ID
     * @param goal 目标描述
     * @param stepIndex 当前步骤索引
     * @param stepsSnapshot 步骤快照列表
     * @param context Agent 上下文（可为 null）
     */
    public void saveRuntimeCheckpoint(String sessionId, String goal, int stepIndex,
                                       List<ReActResult.ReActStep> stepsSnapshot,
                                       AgentContext context) {
        // With an interval of 2, step indexes 2, 4 and 6 save a checkpoint, while 0, 1, 3 and any
        // negative index return at once without touching memory or the workspace.
        if (stepIndex <= 0 || stepIndex % CHECKPOINT_INTERVAL != 0) {
            return;
        }
        Checkpoint checkpoint = new Checkpoint(sessionId, goal, stepIndex);
        // The list is copied so that later appends to the caller's list do not change the
        // checkpoint; the steps inside are shared. A null list becomes an empty one.
        checkpoint.setCompletedSteps(stepsSnapshot != null
                ? new ArrayList<>(stepsSnapshot) : new ArrayList<>());
        checkpoint.setPlanSnapshot(buildCheckpointPlanSnapshot(sessionId, context));
        checkpoint.setStatus(Checkpoint.CheckpointStatus.SAVED);

        // userFeedback is recorded only when a context is given and it has feedback; reasoning
        // state also needs a context.
        Map<String, Object> contextData = new HashMap<>();
        if (context != null && context.getUserFeedback() != null) {
            contextData.put("userFeedback", context.getUserFeedback());
        }
        if (context != null) {
            captureReasoningState(context, contextData);
        }
        checkpoint.setContextData(contextData);
        // Session fields are added last; if the session no longer exists the checkpoint is still
        // saved without them.
        captureSessionStateIntoCheckpoint(sessionId, checkpoint);

        // 提取查询结果快照（精简版）
        checkpoint.setQueryResultSnapshots(extractQueryResultSnapshots(stepsSnapshot));

        // The checkpoint goes into memory before the workspace write, so it stays listed and
        // counts for getLastCheckpointId even if persisting throws.
        state.addCheckpoint(sessionId, checkpoint);
        try {
            workspaceService.saveCheckpoint(checkpoint.toMap());
            log.info("[CheckpointManager] Runtime checkpoint saved: {}", checkpoint.getId());
        } catch (Exception e) {
            log.warn("[CheckpointManager] Failed to persist runtime checkpoint: {}", e.getMessage());
        }
    }

    /**
     * 保存阶段性检查点。
     *
     * @param sessionId 会话 ID
     * @param reason 保存原因
     */
    public void savePhaseCheckpoint(String sessionId, String reason) {
        Session session = sessionManager.getSession(sessionId);
        // With no session there is no goal or state to capture, so nothing is saved or logged.
        if (session == null) return;

        String goal = session.getGoal() != null ? session.getGoal() : "";
        // A phase checkpoint has no step list of its own, so its step index comes from the shared
        // state's estimate.
        int stepIndex = estimateCurrentStepIndex(sessionId);

        Checkpoint checkpoint = new Checkpoint(sessionId, goal, stepIndex);
        // A null context makes the plan snapshot fall back to the session's approved or current
        // plan.
        checkpoint.setPlanSnapshot(buildCheckpointPlanSnapshot(sessionId, null));
        checkpoint.setStatus(Checkpoint.CheckpointStatus.SAVED);

        Map<String, Object> contextData = new HashMap<>();
        // Only the reason goes into contextData; phase checkpoints carry no completed steps and no
        // query result snapshots.
        contextData.put("phaseCheckpointReason", reason);
        checkpoint.setContextData(contextData);
        captureSessionStateIntoCheckpoint(sessionId, checkpoint);

        state.addCheckpoint(sessionId, checkpoint);
        try {
            workspaceService.saveCheckpoint(checkpoint.toMap());
            log.info("[CheckpointManager] Phase checkpoint saved: reason={}, id={}", reason, checkpoint.getId());
        } catch (Exception e) {
            log.warn("[CheckpointManager] Failed to persist phase checkpoint: {}", e.getMessage());
        }
    }

    /**
     * 保存最终检查点。
     *
     * @param sessionId 会话 ID
     * @param goal 目标描述
     * @param result ReAct 执行结果
     */
    public void saveFinalCheckpoint(String sessionId, String goal, ReActResult result) {
        // The result and its step list are used without null checks, and the step count becomes
        // the checkpoint's step index.
        Checkpoint checkpoint = new Checkpoint(sessionId, goal, result.getSteps().size());
        checkpoint.setCompletedSteps(result.getSteps());
        // 无上下文，使用会话中的批准计划或当前计划
        checkpoint.setPlanSnapshot(buildCheckpointPlanSnapshot(sessionId, null));
        checkpoint.setStatus(Checkpoint.CheckpointStatus.SAVED);

        Map<String, Object> contextData = new HashMap<>();
        // error and reason are stored even when null, which a HashMap accepts.
        contextData.put("error", result.getError());
        contextData.put("reason", result.getReason());
        checkpoint.setContextData(contextData);
        captureSessionStateIntoCheckpoint(sessionId, checkpoint);

        state.addCheckpoint(sessionId, checkpoint);
        try {
            workspaceService.saveCheckpoint(checkpoint.toMap());
            log.info("[CheckpointManager] Final checkpoint saved for potential resume: {}", checkpoint.getId());
        } catch (Exception e) {
            log.warn("[CheckpointManager] Failed to persist final checkpoint: {}", e.getMessage());
        }
    }

    /**
     * 加载检查点。
     *
     * @param checkpointId 检查点 ID
     * @return Checkpoint 对象，不存在或加载失败返回 null
     */
    public Checkpoint loadCheckpoint(String checkpointId) {
        try {
            Map<String, Object> data = workspaceService.loadCheckpoint(checkpointId);
            // A missing checkpoint and a failed load both return null, so the caller cannot tell
            // them apart.
            if (data == null) return null;
            return Checkpoint.fromMap(data);
        } catch (Exception e) {
            log.warn("[CheckpointManager] Failed to load checkpoint: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 清除会话的所有检查点。
     *
     * @param sessionId 会话 ID
     */
    public void clearCheckpoints(String sessionId) {
        // Memory is cleared before the workspace call, so the in-memory list is empty even when
        // removing the persisted copies fails; that failure is only logged at debug level.
        state.removeCheckpoints(sessionId);
        try {
            workspaceService.clearSessionCheckpoints(sessionId);
        } catch (Exception e) {
            log.debug("[CheckpointManager] Failed to clear checkpoints: {}", e.getMessage());
        }
    }

    /**
     * 仅清除内存中会话的所有检查点。
     *
     * @param sessionId 会话 ID
     */
    public void evictSessionCheckpoints(String sessionId) {
        // Persisted checkpoints are left in the workspace, so loadCheckpoint can still read them
        // after this call.
        state.removeCheckpoints(sessionId);
    }

    /**
     * 获取所有已保存的检查点列表。
     *
     * @param sessionId 会话 ID
     * @return 检查点 Map 列表
     */
    public List<Map<String, Object>> getCheckpoints(String sessionId) {
        // Each checkpoint is turned into a map with toMap, in the order the shared state returns
        // them.
        List<Checkpoint> checkpoints = state.getCheckpoints(sessionId);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Checkpoint cp : checkpoints) {
            result.add(cp.toMap());
        }
        return result;
    }

    /**
     * 获取最近一个检查点 ID。
     *
     * @param sessionId 会话 ID
     * @return 检查点 ID
     */
    public String getLastCheckpointId(String sessionId) {
        return state.getLastCheckpointId(sessionId);
    }

    // ==================== 会话状态捕获与恢复 ====================

    /**
     * 捕获当前会话状态（模式、运行态、待确认列表、清单等）到检查点。
     *
     * <p>在保存检查点时调用，确保恢复时能还原完整的会话运行状态。
     *
     * @param sessionId  会话 ID
     * @param checkpoint 检查点对象
     */
    public void captureSessionStateIntoCheckpoint(String sessionId, Checkpoint checkpoint) {
        Session session = sessionManager.getSession(sessionId);
        // Without a session the checkpoint keeps whatever mode, run state and snapshots it already
        // had.
        if (session == null) return;

        // 捕获模式
        checkpoint.setMode(session.getMode());

        // 捕获运行态
        checkpoint.setRunState(session.getRunState());

        // 捕获待确认ID列表及完整 PendingConfirmation 对象
        if (session.getPendingConfirmationIds() != null && !session.getPendingConfirmationIds().isEmpty()) {
            // All IDs are copied, but a snapshot is kept only for confirmations the store still
            // holds, so the two lists can differ in length. Each snapshot is a shallow copy of the
            // stored map.
            checkpoint.setPendingConfirmationIds(new ArrayList<>(session.getPendingConfirmationIds()));
            List<Map<String, Object>> confirmationSnapshots = new ArrayList<>();
            for (String confirmId : session.getPendingConfirmationIds()) {
                Map<String, Object> confirmation = pendingConfirmationStore.get(confirmId);
                if (confirmation != null) {
                    confirmationSnapshots.add(new LinkedHashMap<>(confirmation));
                }
            }
            checkpoint.setPendingConfirmations(confirmationSnapshots);
        }

        // 捕获检查清单
        if (session.getChecklist() != null && !session.getChecklist().isEmpty()) {
            // Each checklist item is copied shallowly; an empty or null checklist leaves the
            // snapshot unset.
            List<Map<String, Object>> checklistCopy = new ArrayList<>();
            for (Map<String, Object> item : session.getChecklist()) {
                checklistCopy.add(new LinkedHashMap<>(item));
            }
            checkpoint.setChecklistSnapshot(checklistCopy);
        }

        // 捕获范围契约
        if (session.getScopeContract() != null) {
            checkpoint.setScopeContractSnapshot(new LinkedHashMap<>(session.getScopeContract()));
        }
    }

    /**
     * 从检查点恢复会话状态。
     *
     * <p>将会话恢复到检查点时的运行状态。
     *
     * @param sessionId       会话 ID
     * @param checkpoint      检查点对象
     * @param context         Agent 上下文
     */
    public void restoreSessionStateFromCheckpoint(String sessionId, Checkpoint checkpoint, AgentContext context) {
        Session session = sessionManager.getSession(sessionId);
        // The steps below depend on each other's order: confirmations go back into the store
        // before the session's pending IDs are restored, and reasoning state is restored only
        // after the session mutation.
        if (session == null) return;

        // 恢复 PendingConfirmation 对象到内存 Store
        if (checkpoint.getPendingConfirmations() != null) {
            for (Map<String, Object> confirmSnapshot : checkpoint.getPendingConfirmations()) {
                // Only entries with an ID and status "pending" are restored, and only if the store
                // has no entry under that ID. For example, {id: "c1", status: "resolved"} is
                // skipped, and a live "c1" is never overwritten.
                String confirmId = (String) confirmSnapshot.get("id");
                String status = (String) confirmSnapshot.get("status");
                if (confirmId != null && "pending".equals(status)) {
                    if (pendingConfirmationStore.get(confirmId) == null) {
                        pendingConfirmationStore.restore(confirmSnapshot);
                    }
                }
            }
        }

        // 通过 mutation 恢复会话字段
        sessionManager.applySessionMutation(sessionId, current -> {
            // Each field below is applied only when the checkpoint holds a usable value; a blank
            // goal, a null mode or an empty checklist leaves the session's current value in place.
            if (checkpoint.getGoal() != null && !checkpoint.getGoal().isBlank()) {
                current.setGoal(checkpoint.getGoal());
            }

            if (checkpoint.getMode() != null) {
                current.setMode(checkpoint.getMode());
            }
            if (checkpoint.getRunState() != null) {
                current.setRunState(checkpoint.getRunState());
            }

            if (checkpoint.getChecklistSnapshot() != null && !checkpoint.getChecklistSnapshot().isEmpty()) {
                current.setChecklist(new ArrayList<>(checkpoint.getChecklistSnapshot()));
            }

            if (checkpoint.getScopeContractSnapshot() != null) {
                current.setScopeContract(new LinkedHashMap<>(checkpoint.getScopeContractSnapshot()));
            }

            if (checkpoint.getPendingConfirmationIds() != null && !checkpoint.getPendingConfirmationIds().isEmpty()) {
                current.setPendingConfirmationIds(new ArrayList<>(checkpoint.getPendingConfirmationIds()));
            }

            if (checkpoint.getPlanSnapshot() != null && !checkpoint.getPlanSnapshot().isEmpty()) {
                // The plan is rebuilt from its map form and set as current plan; it also becomes
                // the approved plan when the session already reports approval status "approved" or
                // the checkpoint mode equals "act".
                ExecutionPlan plan = ExecutionPlan.fromMap(checkpoint.getPlanSnapshot());
                current.setPlan(plan);
                if ("approved".equals(current.getPlanApprovalStatus()) || "act".equals(checkpoint.getMode())) {
                    current.setApprovedPlan(plan);
                }
            }
        });

        // 恢复推理状态到 AgentContext
        if (context != null && checkpoint.getContextData() != null) {
            // Reasoning state is only restored when the caller passes a context.
            restoreReasoningState(context, checkpoint.getContextData());
        }

        log.info("[CheckpointManager] Restored session state from checkpoint: mode={}, runState={}, pendingConfirmations={}, checklistItems={}",
                checkpoint.getMode(), checkpoint.getRunState(),
                checkpoint.getPendingConfirmationIds() != null ? checkpoint.getPendingConfirmationIds().size() : 0,
                checkpoint.getChecklistSnapshot() != null ? checkpoint.getChecklistSnapshot().size() : 0);
    }

    // ==================== 查询结果快照 ====================

    /**
     * 从步骤快照中提取成功的 executeQuery 查询结果摘要（精简版）。
     *
     * <p>保存 SQL、SQL 指纹、步骤索引、执行时间，以及截断的结果元数据（最多 5 行样本数据），不保存完整数据集。
     */
    public List<Map<String, Object>> extractQueryResultSnapshots(List<ReActResult.ReActStep> steps) {
        List<Map<String, Object>> snapshots = new ArrayList<>();
        // Null or empty input gives an empty list rather than null.
        if (steps == null || steps.isEmpty()) return snapshots;

        for (int i = 0; i < steps.size(); i++) {
            ReActResult.ReActStep step = steps.get(i);
            // Only successful executeQuery steps produce a snapshot; every other step is skipped.
            if (step.getAction() == null || !"executeQuery".equals(step.getAction().getTool())) continue;
            if (step.getObservation() == null || !step.getObservation().isSuccess()) continue;

            Map<String, Object> snapshot = new LinkedHashMap<>();
            Map<String, Object> args = step.getAction().getArgs();
            // A missing sql argument gives "", but a key mapped to null gives the text "null"
            // through String.valueOf.
            String sql = args != null ? String.valueOf(args.getOrDefault("sql", "")) : "";
            snapshot.put("sql", sql);
            snapshot.put("sqlFingerprint", normalizeSqlFingerprint(sql));
            // stepIndex is the zero-based position in the given list, and executedAt is the time
            // of extraction, not when the query ran.
            snapshot.put("stepIndex", i);
            snapshot.put("executedAt", System.currentTimeMillis());

            Object result = step.getObservation().getResult();
            if (result instanceof Map<?, ?>) {
                Map<String, Object> resultMap = (Map<String, Object>) result;
                Map<String, Object> truncated = new LinkedHashMap<>();
                if (resultMap.containsKey("columns")) truncated.put("columns", resultMap.get("columns"));
                if (resultMap.containsKey("rowCount")) truncated.put("rowCount", resultMap.get("rowCount"));
                if (resultMap.containsKey("totalRows")) truncated.put("totalRows", resultMap.get("totalRows"));
                if (resultMap.containsKey("success")) truncated.put("success", resultMap.get("success"));
                Object data = resultMap.get("data");
                if (data instanceof List<?>) {
                    List<?> rows = (List<?>) data;
                    // With 12 rows, data holds the first 5 as a subList view of the original list,
                    // sampleRowCount is 5 and totalDataRows is 12; with 3 rows all 3 stay and both
                    // counts are 3.
                    truncated.put("data", rows.size() > 5 ? rows.subList(0, 5) : rows);
                    truncated.put("sampleRowCount", Math.min(rows.size(), 5));
                    truncated.put("totalDataRows", rows.size());
                }
                snapshot.put("result", truncated);
            } else {
                // Results that are not maps are stored unchanged.
                snapshot.put("result", result);
            }
            snapshots.add(snapshot);
        }

        log.debug("[CheckpointManager] Extracted {} query result snapshots for checkpoint", snapshots.size());
        return snapshots;
    }

    // ==================== 摘要构建 ====================

    /**
     * 构建已完成步骤的语义摘要。
     *
     * @param completedSteps 已完成步骤
     * @return 步骤摘要字符串，无则返回 null
     */
    public String buildIntermediateResultsSummary(List<ReActResult.ReActStep> completedSteps) {
        if (completedSteps == null || completedSteps.isEmpty()) {
            // Returns null, not an empty string, so the caller can skip the summary entirely.
            return null;
        }

        StringBuilder summary = new StringBuilder();
        summary.append("以下是之前执行中已完成的步骤摘要（从检查点恢复）：\n\n");

        // The 2000-character budget covers only the step lines; the header line is not counted.
        int maxSummaryChars = 2000;
        int currentChars = 0;

        for (int i = 0; i < completedSteps.size(); i++) {
            ReActResult.ReActStep step = completedSteps.get(i);
            StringBuilder stepSummary = new StringBuilder();

            // Steps are numbered from 1, and a step with no action is labelled with the thinking
            // text instead of a tool name.
            stepSummary.append(i + 1).append(". ");
            if (step.getAction() != null) {
                stepSummary.append(step.getAction().getTool());
            } else {
                stepSummary.append("思考");
            }

            if (step.getObservation() != null) {
                if (step.getObservation().isSuccess()) {
                    Object result = step.getObservation().getResult();
                    String resultStr;
                    if (result instanceof Map) {
                        // Map results are summarised by ResultFormatter with the tool name, which
                        // is null when there is no action.
                        resultStr = ResultFormatter.summarizeForLLM(
                                step.getAction() != null ? step.getAction().getTool() : null,
                                (Map) result);
                    } else {
                        resultStr = String.valueOf(result);
                    }
                    // Success text is cut to 300 characters plus "..."; an error further down is
                    // cut to 100 in the same way.
                    if (resultStr != null && resultStr.length() > 300) {
                        resultStr = resultStr.substring(0, 300) + "...";
                    }
                    // A null summary is shown as the success label.
                    stepSummary.append(" → ").append(resultStr != null ? resultStr : "成功");
                } else {
                    String error = step.getObservation().getError();
                    if (error != null && error.length() > 100) {
                        error = error.substring(0, 100) + "...";
                    }
                    // A null error is appended as the text "null".
                    stepSummary.append(" → 失败: ").append(error);
                }
            }
            stepSummary.append("\n");

            // Each step line is built first and then checked against the budget. If earlier lines
            // total 1900 characters and the next is 150, 2050 exceeds 2000, so a note with the
            // total step count is appended and the loop stops.
            if (currentChars + stepSummary.length() > maxSummaryChars) {
                summary.append("... (共 ").append(completedSteps.size()).append(" 步，已省略后续)\n");
                break;
            }
            summary.append(stepSummary);
            currentChars += stepSummary.length();
        }

        return summary.toString();
    }

    // ==================== 辅助方法 ====================

    /**
     * 构建检查点计划快照。
     *
     * <p>优先使用当前执行的 {@link AgentContext#getPlan()}，
     * 只有在缺失时才退化到会话中的批准计划或当前计划。
     */
    public Map<String, Object> buildCheckpointPlanSnapshot(String sessionId, AgentContext context) {
        // The running context's plan wins over anything stored in the session.
        if (context != null && context.getPlan() != null) {
            return new LinkedHashMap<>(context.getPlan().toMap());
        }

        Session session = sessionManager.getSession(sessionId);
        if (session == null) {
            // An unknown session gives an immutable empty map; callers must not write to it.
            return Collections.emptyMap();
        }

        // The approved plan is preferred over the current plan, and the result is a copy of the
        // plan's map form.
        ExecutionPlan plan = session.getApprovedPlan() != null
                ? session.getApprovedPlan()
                : session.getPlan();
        return plan != null ? new LinkedHashMap<>(plan.toMap()) : Collections.emptyMap();
    }

    /**
     * 标准化 SQL 指纹（合并空白并转为小写）。
     */
    public String normalizeSqlFingerprint(String sql) {
        if (sql == null || sql.isBlank()) {
            return "";
        }
        // Runs of whitespace become one space, then the text is trimmed and lowercased, so "SELECT
        // *\n FROM t " becomes "select * from t". Text inside string literals is lowercased too.
        return sql.replaceAll("\\s+", " ").trim().toLowerCase();
    }

    /**
     * 估算当前步骤索引。
     */
    private int estimateCurrentStepIndex(String sessionId) {
        return state.estimateCheckpointStepIndex(sessionId);
    }

    /**
     * 捕获推理状态到检查点 contextData。
     */
    @SuppressWarnings("unchecked")
    private void captureReasoningState(AgentContext context, Map<String, Object> contextData) {
        // 保存任务类型确认状态
        if (context.get("confirmedTaskType") != null) {
            // The task type, profile, completion contract and progress ledger are each stored only
            // when present, and the objects are stored as maps.
            contextData.put("confirmedTaskType", context.get("confirmedTaskType"));
        }
        if (context.getTaskProfile() != null) {
            contextData.put("taskProfile", context.getTaskProfile().toMap());
        }
        if (context.getCompletionContract() != null) {
            contextData.put("completionContract", context.getCompletionContract().toMap());
        }
        if (context.getProgressLedger() != null) {
            contextData.put("progressLedger", context.getProgressLedger().toMap());
        }

        // Hypotheses, evidence and synthesis are saved only while reasoning is active, which
        // matches the restore step checking for reasoningActive true.
        if (context.isReasoningActive()) {
            contextData.put("reasoningActive", true);
            contextData.put("reasoningPhase", context.getReasoningPhase());
            contextData.put("hypotheses", context.getHypotheses());
            contextData.put("evidenceMap", context.getEvidenceMap());
            contextData.put("synthesis", context.get("synthesis"));
        }

        // The hint snapshot is copied only when it is a Map; on restore it takes precedence over
        // the templateMatch saved below.
        if (context.get("semanticHintSnapshot") instanceof Map<?, ?> hintSnapshot) {
            contextData.put("semanticHintSnapshot", new LinkedHashMap<>((Map<String, Object>) hintSnapshot));
        }
        Map<String, Object> templateMatch = context.getTemplateMatch();
        if (templateMatch != null && !templateMatch.isEmpty()) {
            contextData.put("templateMatch", new LinkedHashMap<>(templateMatch));
        }
    }

    /**
     * 从检查点 contextData 恢复推理状态。
     */
    @SuppressWarnings("unchecked")
    private void restoreReasoningState(AgentContext ctx, Map<String, Object> ctxData) {
        // 恢复任务类型确认状态
        if (ctxData.containsKey("confirmedTaskType")) {
            // Capture stores this key only when it is non-null, so the key is present here only if
            // a value was saved.
            ctx.put("confirmedTaskType", ctxData.get("confirmedTaskType"));
        }
        // Each pattern match skips entries that are missing or not maps, so older or partial
        // contextData restores without errors.
        if (ctxData.get("taskProfile") instanceof Map<?, ?> profileMap) {
            ctx.setTaskProfile(TaskProfile.fromMap((Map<String, Object>) profileMap));
        }
        if (ctxData.get("completionContract") instanceof Map<?, ?> contractMap) {
            ctx.setCompletionContract(CompletionContract.fromMap((Map<String, Object>) contractMap));
        }
        if (ctxData.get("progressLedger") instanceof Map<?, ?> ledgerMap) {
            ctx.setProgressLedger(ProgressLedger.fromMap((Map<String, Object>) ledgerMap));
        }

        // Only a Boolean true switches reasoning back on; the phase is put even when it is null,
        // while the other entries are put only when present.
        if (Boolean.TRUE.equals(ctxData.get("reasoningActive"))) {
            ctx.put("reasoningActive", true);
            ctx.put("reasoningPhase", ctxData.get("reasoningPhase"));
            if (ctxData.get("hypotheses") != null) {
                ctx.put("hypotheses", ctxData.get("hypotheses"));
            }
            if (ctxData.get("evidenceMap") != null) {
                ctx.put("evidenceMap", ctxData.get("evidenceMap"));
            }
            if (ctxData.get("synthesis") != null) {
                ctx.put("synthesis", ctxData.get("synthesis"));
            }
            log.info("[CheckpointManager] Restored reasoning state: phase={}", ctxData.get("reasoningPhase"));
        }

        if (ctxData.get("semanticHintSnapshot") instanceof Map<?, ?> hintSnapshotMap) {
            Map<String, Object> hintSnapshot = (Map<String, Object>) hintSnapshotMap;
            ctx.put("semanticHintSnapshot", new LinkedHashMap<>(hintSnapshot));
            // When a hint snapshot exists, the template match is rebuilt from it and any saved
            // templateMatch is ignored; if the rebuilt map is empty, the context keeps its current
            // template match.
            Map<String, Object> restoredTemplateMatch = buildTemplateMatchFromHintSnapshot(hintSnapshot);
            if (!restoredTemplateMatch.isEmpty()) {
                ctx.setTemplateMatch(restoredTemplateMatch);
            }
        } else if (ctxData.get("templateMatch") instanceof Map<?, ?> templateMatchMap) {
            Map<String, Object> templateMatch = (Map<String, Object>) templateMatchMap;
            if (!templateMatch.isEmpty()) {
                ctx.setTemplateMatch(templateMatch);
            }
        }
    }

    /**
     * Converts a hint snapshot map into a template match through SemanticHintBundle; null, empty
     * input or an empty conversion all give an immutable empty map, which callers test with
     * isEmpty.
     */
    public Map<String, Object> buildTemplateMatchFromHintSnapshot(Map<String, Object> snapshot) {
        if (snapshot == null || snapshot.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Object> templateMatch = SemanticHintBundle.fromMap(snapshot).toTemplateMatch();
        return templateMatch.isEmpty() ? Collections.emptyMap() : templateMatch;
    }
}
