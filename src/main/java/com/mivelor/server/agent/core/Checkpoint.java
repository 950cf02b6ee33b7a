/*
 * Snapshot of a ReAct run that can be written out and read back to resume it. The constructor
 * stamps a fresh id and time, and the code taking the snapshot fills the remaining state through
 * setters. toMap then flattens the snapshot into JSON-friendly maps and lists. fromMap rebuilds an
 * instance from such a map, tolerating missing or mistyped fields. Nothing here touches storage or
 * validates content.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行检查点：ReAct 运行到某一步时的可恢复快照。
 *
 * <p>保存目标、步骤索引、已完成步骤、计划与 checklist 快照、会话模式/运行态、待确认项、
 * 范围契约、上下文数据与查询结果摘要。{@link #toMap()} 的结果经
 * WorkspaceService.saveCheckpoint 按 "sessionId" 与 "id" 落盘，{@link #fromMap(Map)} 读回。</p>
 */
public class Checkpoint {

    private static final Logger log = LoggerFactory.getLogger(Checkpoint.class);

    /**
     * Shared mapper that turns ReActStep objects into maps and back. Ignoring unknown properties
     * lets steps carrying extra fields still load.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Lifecycle of a checkpoint.
     */
    public enum CheckpointStatus {
        /** Written during or after a run and available for resume. */
        SAVED,
        /** Used to resume a run. */
        RESTORED,
        /** Older than the resume TTL. */
        EXPIRED
    }

    private String id;
    private String sessionId;
    private String goal;
    private int stepIndex;
    private long timestamp;
    private CheckpointStatus status = CheckpointStatus.SAVED;
    private String mode;
    private String runState;
    private Map<String, Object> planSnapshot;
    private List<Map<String, Object>> checklistSnapshot;
    /**
     * The setter and fromMap both keep this list non-null, replacing a null with an empty list, so
     * toMap writes this key even when no step has completed.
     */
    private List<ReActResult.ReActStep> completedSteps = new ArrayList<>();
    private List<Map<String, Object>> pendingConfirmations;
    private List<String> pendingConfirmationIds;
    private Map<String, Object> scopeContractSnapshot;
    private Map<String, Object> contextData;
    private List<Map<String, Object>> queryResultSnapshots;

    /**
     * The id doubles as the file name under the session's checkpoints folder, so it holds only
     * letters, digits and dashes, e.g. "cp-1718000000000-3f2a9c1e".
     */
    public Checkpoint(String sessionId, String goal, int stepIndex) {
        this.timestamp = System.currentTimeMillis();
        // The timestamp is read once and reused, so the id and getTimestamp agree. The first eight
        // characters of a random UUID keep apart checkpoints made in the same millisecond.
        this.id = "cp-" + timestamp + "-" + UUID.randomUUID().toString().substring(0, 8);
        this.sessionId = sessionId;
        this.goal = goal;
        this.stepIndex = stepIndex;
    }

    /**
     * Used only by fromMap, which sets the fields directly; anything it does not set keeps its
     * field default.
     */
    private Checkpoint() {
    }

    public String getId() { return id; }
    public String getSessionId() { return sessionId; }
    public String getGoal() { return goal; }
    public int getStepIndex() { return stepIndex; }
    public long getTimestamp() { return timestamp; }

    public CheckpointStatus getStatus() { return status; }
    public void setStatus(CheckpointStatus status) { this.status = status; }

    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }

    public String getRunState() { return runState; }
    public void setRunState(String runState) { this.runState = runState; }

    public Map<String, Object> getPlanSnapshot() { return planSnapshot; }
    public void setPlanSnapshot(Map<String, Object> planSnapshot) { this.planSnapshot = planSnapshot; }

    public List<Map<String, Object>> getChecklistSnapshot() { return checklistSnapshot; }
    public void setChecklistSnapshot(List<Map<String, Object>> checklistSnapshot) { this.checklistSnapshot = checklistSnapshot; }

    public List<ReActResult.ReActStep> getCompletedSteps() { return completedSteps; }
    public void setCompletedSteps(List<ReActResult.ReActStep> completedSteps) {
        this.completedSteps = completedSteps != null ? completedSteps : new ArrayList<>();
    }

    public List<Map<String, Object>> getPendingConfirmations() { return pendingConfirmations; }
    public void setPendingConfirmations(List<Map<String, Object>> pendingConfirmations) { this.pendingConfirmations = pendingConfirmations; }

    public List<String> getPendingConfirmationIds() { return pendingConfirmationIds; }
    public void setPendingConfirmationIds(List<String> pendingConfirmationIds) { this.pendingConfirmationIds = pendingConfirmationIds; }

    public Map<String, Object> getScopeContractSnapshot() { return scopeContractSnapshot; }
    public void setScopeContractSnapshot(Map<String, Object> scopeContractSnapshot) { this.scopeContractSnapshot = scopeContractSnapshot; }

    public Map<String, Object> getContextData() { return contextData; }
    public void setContextData(Map<String, Object> contextData) { this.contextData = contextData; }

    public List<Map<String, Object>> getQueryResultSnapshots() { return queryResultSnapshots; }
    public void setQueryResultSnapshots(List<Map<String, Object>> queryResultSnapshots) { this.queryResultSnapshots = queryResultSnapshots; }

    /**
     * JSON-ready form: completed steps become plain maps. Keys holding null are left out.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("sessionId", sessionId);
        map.put("goal", goal);
        map.put("stepIndex", stepIndex);
        map.put("timestamp", timestamp);
        // The enum is stored by its name, the form fromMap reads back with valueOf.
        map.put("status", status != null ? status.name() : null);
        map.put("mode", mode);
        map.put("runState", runState);
        map.put("planSnapshot", planSnapshot);
        map.put("checklistSnapshot", checklistSnapshot);
        // Steps go through the mapper so the output holds only maps, lists and scalars, the same
        // shape fromMap later converts back into ReActStep objects.
        map.put("completedSteps", MAPPER.convertValue(completedSteps,
                new TypeReference<List<Map<String, Object>>>() {}));
        map.put("pendingConfirmations", pendingConfirmations);
        map.put("pendingConfirmationIds", pendingConfirmationIds);
        map.put("scopeContractSnapshot", scopeContractSnapshot);
        map.put("contextData", contextData);
        map.put("queryResultSnapshots", queryResultSnapshots);
        // Removing null values makes an unset optional field absent from the output instead of
        // present as null. fromMap treats both cases the same way.
        map.values().removeIf(v -> v == null);
        return map;
    }

    /**
     * Reads a map written by {@link #toMap()}. Missing fields keep their defaults; an unknown
     * status reads as SAVED, and steps that cannot be read back leave the list empty.
     */
    @SuppressWarnings("unchecked")
    public static Checkpoint fromMap(Map<String, Object> map) {
        Checkpoint cp = new Checkpoint();
        // The id and goal become strings whatever their stored type, while a missing entry stays
        // null.
        cp.id = map.get("id") != null ? String.valueOf(map.get("id")) : null;
        cp.sessionId = map.get("sessionId") != null ? String.valueOf(map.get("sessionId")) : null;
        cp.goal = map.get("goal") != null ? String.valueOf(map.get("goal")) : null;
        // Accepts any Number subtype a JSON round trip may produce and narrows it. A non-number
        // leaves 0.
        cp.stepIndex = map.get("stepIndex") instanceof Number n ? n.intValue() : 0;
        cp.timestamp = map.get("timestamp") instanceof Number n ? n.longValue() : 0L;
        // A missing or non-string status also keeps the field's SAVED default.
        if (map.get("status") instanceof String s) {
            try {
                cp.status = CheckpointStatus.valueOf(s);
            } catch (IllegalArgumentException e) {
                cp.status = CheckpointStatus.SAVED;
            }
        }
        // Mode and run state are taken only when stored as strings; any other type reads as null.
        cp.mode = map.get("mode") instanceof String s ? s : null;
        cp.runState = map.get("runState") instanceof String s ? s : null;
        // The casts check only that the value is a Map or a List. Element types are not inspected,
        // and the stored objects are reused as they are rather than copied.
        cp.planSnapshot = map.get("planSnapshot") instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
        cp.checklistSnapshot = map.get("checklistSnapshot") instanceof List<?> l ? (List<Map<String, Object>>) l : null;
        // A step list the mapper cannot convert is logged, and the empty list from the field
        // initializer is kept, so one bad step does not stop the rest of the checkpoint from
        // loading.
        if (map.get("completedSteps") instanceof List<?> steps) {
            try {
                cp.completedSteps = MAPPER.convertValue(steps,
                        new TypeReference<List<ReActResult.ReActStep>>() {});
            } catch (IllegalArgumentException e) {
                log.warn("[Checkpoint] Failed to read completed steps of {}: {}", cp.id, e.getMessage());
            }
        }
        cp.pendingConfirmations = map.get("pendingConfirmations") instanceof List<?> l ? (List<Map<String, Object>>) l : null;
        cp.pendingConfirmationIds = map.get("pendingConfirmationIds") instanceof List<?> l ? (List<String>) l : null;
        cp.scopeContractSnapshot = map.get("scopeContractSnapshot") instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
        cp.contextData = map.get("contextData") instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
        cp.queryResultSnapshots = map.get("queryResultSnapshots") instanceof List<?> l ? (List<Map<String, Object>>) l : null;
        return cp;
    }
}
