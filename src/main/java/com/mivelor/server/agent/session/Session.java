/*
 * Holds one agent session's in-memory state: the conversation messages, mode and run state, plans
 * and plan versions, accumulated table schemas, query results, and the execution view. It also
 * converts that state to and from plain maps for persistence. Most setters copy what they receive,
 * into synchronized lists or through SessionStateSupport. List-like "hot" state is capped by
 * dropping its oldest entries. toPersistedStateMap applies those caps and fills in missing message
 * ids before it takes a snapshot. fromMap rebuilds a session and marks what it loaded as already
 * persisted, so trimHotMessagesAfterPersistence removes only messages that have been saved.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.ExecutionPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session {
    private static final Logger log = LoggerFactory.getLogger(Session.class);

    private String id;
    private String type;
    private String title;
    private String status;
    private String goal;
    private Object result;
    private String error;
    private String checkpoint;
    private long createdAt;
    private long updatedAt;
    private long stateVersion;
    private Long lastEventAt;
    private Long terminalAt;

    // 消息历史
    private List<Map<String, Object>> messages;
    /**
     * Counts every message added, and is restored from the persisted map. Trimming removes entries
     * from messages without lowering this count, so it can be larger than messages.size().
     * ensureMessageIds relies on that gap to number the messages still held.
     */
    private long messageCount;

    // ──── 状态机核心字段 ────
    private String mode;
    private String runState;
    private String planApprovalStatus;
    /**
     * Three plan slots. When the session is persisted, the "plan" key falls back to approvedPlan
     * and then to draftPlan if this field is null.
     */
    private ExecutionPlan plan;
    private ExecutionPlan draftPlan;
    private ExecutionPlan approvedPlan;
    private List<Map<String, Object>> checklist;
    private Map<String, Object> pendingClarification;
    private List<String> pendingConfirmationIds;
    private Map<String, Object> scopeContract;
    private String resumeCheckpointId;
    private boolean planEditResumeIntent;
    private List<Map<String, Object>> planVersions;
    /**
     * Highest plan version number seen, not the list size. planVersions keeps at most
     * MAX_HOT_PLAN_VERSIONS entries, so this value can exceed planVersions.size().
     */
    private int planVersionCount;
    private String confirmationPolicy;

    // 连接上下文
    private String connectionId;
    private String projectName;

    // 累积的Schema和结果
    private Map<String, Map<String, Object>> accumulatedSchemas;
    /**
     * Holds the summaries built by addQueryResult, each with at most 20 preview rows. The list is
     * capped at MAX_HOT_QUERY_RESULTS; the full results go to pendingArchivedQueryResults.
     */
    private List<Map<String, Object>> queryResults;
    private List<Map<String, Object>> intermediateResults;

    private List<String> selectedDomains;
    private Map<String, Object> bridgeMetadata;

    private Map<String, Object> latestProgressSnapshot;
    private List<Map<String, Object>> artifactSummaries;
    private Map<String, Object> executionView;
    private String currentResponseAnchorId;
    private Map<String, Object> taskProfileSnapshot;
    private Map<String, Object> completionContractSnapshot;
    private String outputStyle;
    private Map<String, Object> semanticHintSnapshot;
    private Boolean semanticEnabled;
    private String semanticPath;
    private String matchedDomain;
    private String matchedScenario;
    private String analysisSessionId;
    private Boolean conclusionReady;
    private Boolean analysisCompleted;

    // 持久化进度（不参与序列化）
    private transient int persistedMessageCount;
    private transient int persistedPlanVersionCount;
    /**
     * 标记执行视图是否已被整体替换，替换后归档需要重置。
     */
    private transient boolean resetExecutionViewArchive;
    /** 待归档的完整查询结果，按 resultRef 索引 */
    private transient Map<String, Map<String, Object>> pendingArchivedQueryResults;

    /**
     * Stored and emitted as the same reference, with no copy, unlike the other map-valued fields.
     */
    private Map<String, Object> metricsAggregates;

    // session 级别 feature flags
    private Boolean runtimeSqlVerifier;
    private Boolean runtimeGroundingValidator;
    private Boolean sessionTransportV2;
    private Boolean sessionIncremental;
    private Boolean memorySemanticV2;
    private Boolean memoryEmbeddingEnabled;
    private Boolean evalGate;

    // 线程安全锁
    final transient java.util.concurrent.locks.ReentrantLock stateLock = new java.util.concurrent.locks.ReentrantLock();

    /**
     * Sets the same defaults that fromMap uses when a key is absent ("active", "clarify", "idle",
     * "not_required"). updatedAt and lastEventAt start equal to createdAt. The list fields start
     * as empty synchronized lists, but fields such as selectedDomains, artifactSummaries and
     * bridgeMetadata start null.
     */
    public Session(String id, String type, String title) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.status = "active";
        this.mode = "clarify";
        this.runState = "idle";
        this.planApprovalStatus = "not_required";
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = this.createdAt;
        this.stateVersion = 0L;
        this.lastEventAt = this.createdAt;
        this.terminalAt = null;
        this.messages = Collections.synchronizedList(new ArrayList<>());
        this.messageCount = 0;
        this.checklist = Collections.synchronizedList(new ArrayList<>());
        this.pendingConfirmationIds = Collections.synchronizedList(new ArrayList<>());
        this.planVersions = Collections.synchronizedList(new ArrayList<>());
        this.planVersionCount = 0;
        this.accumulatedSchemas = new LinkedHashMap<>();
        this.queryResults = Collections.synchronizedList(new ArrayList<>());
        this.intermediateResults = Collections.synchronizedList(new ArrayList<>());
        this.executionView = new LinkedHashMap<>();
        this.persistedMessageCount = 0;
        this.persistedPlanVersionCount = 0;
        this.resetExecutionViewArchive = false;
        this.pendingArchivedQueryResults = new LinkedHashMap<>();
    }

    // Getters and Setters
    public String getId() { return id; }
    public String getType() { return type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getGoal() { return goal; }
    public void setGoal(String goal) { this.goal = goal; }
    public Object getResult() { return result; }
    public void setResult(Object result) { this.result = result; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public String getCheckpoint() { return checkpoint; }
    public void setCheckpoint(String checkpoint) { this.checkpoint = checkpoint; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public long getStateVersion() { return stateVersion; }
    public void setStateVersion(long stateVersion) { this.stateVersion = stateVersion; }
    public Long getLastEventAt() { return lastEventAt; }
    public void setLastEventAt(Long lastEventAt) { this.lastEventAt = lastEventAt; }
    public Long getTerminalAt() { return terminalAt; }
    public void setTerminalAt(Long terminalAt) { this.terminalAt = terminalAt; }
    public List<Map<String, Object>> getMessages() { return messages; }
    /**
     * Copies each message through copyObjectMapList and turns null items into empty maps. Unlike
     * the other list setters it does not trim, because messages are capped only after persistence.
     */
    public void setMessages(List<Map<String, Object>> messages) {
        this.messages = copyObjectMapList(messages);
    }
    public long getMessageCount() { return messageCount; }
    /**
     * Negative input is clamped to zero; the same rule applies to planVersionCount and to the
     * persisted counters below.
     */
    public void setMessageCount(long messageCount) { this.messageCount = Math.max(0L, messageCount); }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    public String getRunState() { return runState; }
    public void setRunState(String runState) { this.runState = runState; }
    public String getPlanApprovalStatus() { return planApprovalStatus; }
    public void setPlanApprovalStatus(String planApprovalStatus) { this.planApprovalStatus = planApprovalStatus; }
    public ExecutionPlan getPlan() { return plan; }
    public void setPlan(ExecutionPlan plan) { this.plan = plan; }
    public ExecutionPlan getDraftPlan() { return draftPlan; }
    public void setDraftPlan(ExecutionPlan draftPlan) { this.draftPlan = draftPlan; }
    public ExecutionPlan getApprovedPlan() { return approvedPlan; }
    public void setApprovedPlan(ExecutionPlan approvedPlan) { this.approvedPlan = approvedPlan; }
    public List<Map<String, Object>> getChecklist() { return checklist; }
    public void setChecklist(List<Map<String, Object>> checklist) {
        // Copies the list itself, but the element maps are shared with the caller. A null argument
        // becomes an empty synchronized list rather than null.
        this.checklist = checklist != null ? Collections.synchronizedList(new ArrayList<>(checklist)) : Collections.synchronizedList(new ArrayList<>());
    }
    public Map<String, Object> getPendingClarification() { return pendingClarification; }
    public void setPendingClarification(Map<String, Object> pendingClarification) {
        this.pendingClarification = pendingClarification != null ? castDeepCopyMap(pendingClarification) : null;
    }
    public List<String> getPendingConfirmationIds() { return pendingConfirmationIds; }
    public void setPendingConfirmationIds(List<String> pendingConfirmationIds) {
        this.pendingConfirmationIds = pendingConfirmationIds != null ? Collections.synchronizedList(new ArrayList<>(pendingConfirmationIds)) : Collections.synchronizedList(new ArrayList<>());
    }
    public Map<String, Object> getScopeContract() { return scopeContract; }
    public void setScopeContract(Map<String, Object> scopeContract) {
        this.scopeContract = scopeContract != null ? castDeepCopyMap(scopeContract) : null;
    }
    public String getResumeCheckpointId() { return resumeCheckpointId; }
    public void setResumeCheckpointId(String resumeCheckpointId) { this.resumeCheckpointId = resumeCheckpointId; }
    public boolean isPlanEditResumeIntent() { return planEditResumeIntent; }
    public void setPlanEditResumeIntent(boolean planEditResumeIntent) { this.planEditResumeIntent = planEditResumeIntent; }
    public List<Map<String, Object>> getPlanVersions() { return planVersions; }
    /**
     * Copies the versions and then keeps only the newest 20. planVersionCount is not changed here,
     * so callers set it separately, as fromMap does.
     */
    public void setPlanVersions(List<Map<String, Object>> planVersions) { this.planVersions = copyObjectMapList(planVersions); trimHotPlanVersions(); }
    public int getPlanVersionCount() { return planVersionCount; }
    public void setPlanVersionCount(int planVersionCount) { this.planVersionCount = Math.max(0, planVersionCount); }
    public String getConfirmationPolicy() { return confirmationPolicy; }
    public void setConfirmationPolicy(String confirmationPolicy) { this.confirmationPolicy = confirmationPolicy; }
    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }
    public String getProjectName() { return projectName; }
    public void setProjectName(String projectName) { this.projectName = projectName; }

    public Map<String, Map<String, Object>> getAccumulatedSchemas() { return accumulatedSchemas; }
    /**
     * Always starts from a fresh LinkedHashMap, so a null argument leaves an empty map. Entries
     * with a null key or null value are skipped, and insertion order is kept so trimming later
     * drops the earliest tables first.
     */
    public void setAccumulatedSchemas(Map<String, Map<String, Object>> accumulatedSchemas) {
        // 深拷贝，避免共享引用导致数据污染
        this.accumulatedSchemas = new LinkedHashMap<>();
        if (accumulatedSchemas != null) {
            for (Map.Entry<String, Map<String, Object>> entry : accumulatedSchemas.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    this.accumulatedSchemas.put(entry.getKey(), castDeepCopyMap(entry.getValue()));
                }
            }
        }
        trimHotSchemas();
    }
    public List<Map<String, Object>> getQueryResults() { return queryResults; }
    /**
     * Stores the given entries as they are, without building summaries or filling
     * pendingArchivedQueryResults as addQueryResult does. It then trims to the newest 10.
     */
    public void setQueryResults(List<Map<String, Object>> queryResults) {
        this.queryResults = copyObjectMapList(queryResults);
        trimHotQueryResults();
    }

    public List<Map<String, Object>> getIntermediateResults() { return intermediateResults; }
    public void setIntermediateResults(List<Map<String, Object>> intermediateResults) {
        this.intermediateResults = copyObjectMapList(intermediateResults);
        trimHotIntermediateResults();
    }

    public List<String> getSelectedDomains() { return selectedDomains; }
    public void setSelectedDomains(List<String> selectedDomains) {
        // Stores whatever SessionStateSupport.canonicalizeSelectedDomains returns for the list.
        this.selectedDomains = SessionStateSupport.canonicalizeSelectedDomains(selectedDomains);
    }

    public String getOutputStyle() { return outputStyle; }
    public void setOutputStyle(String outputStyle) { this.outputStyle = outputStyle; }

    public Map<String, Object> getSemanticHintSnapshot() { return semanticHintSnapshot; }
    public void setSemanticHintSnapshot(Map<String, Object> semanticHintSnapshot) {
        this.semanticHintSnapshot = semanticHintSnapshot != null ? castDeepCopyMap(semanticHintSnapshot) : null;
    }

    public Boolean getSemanticEnabled() { return semanticEnabled; }
    public void setSemanticEnabled(Boolean semanticEnabled) { this.semanticEnabled = semanticEnabled; }

    public String getSemanticPath() { return semanticPath; }
    public void setSemanticPath(String semanticPath) { this.semanticPath = semanticPath; }

    public String getMatchedDomain() { return matchedDomain; }
    public void setMatchedDomain(String matchedDomain) { this.matchedDomain = matchedDomain; }

    public String getMatchedScenario() { return matchedScenario; }
    public void setMatchedScenario(String matchedScenario) { this.matchedScenario = matchedScenario; }

    public String getAnalysisSessionId() { return analysisSessionId; }
    public void setAnalysisSessionId(String analysisSessionId) { this.analysisSessionId = analysisSessionId; }

    public Boolean getConclusionReady() { return conclusionReady; }
    public void setConclusionReady(Boolean conclusionReady) { this.conclusionReady = conclusionReady; }

    public Boolean getAnalysisCompleted() { return analysisCompleted; }
    public void setAnalysisCompleted(Boolean analysisCompleted) { this.analysisCompleted = analysisCompleted; }

    public Map<String, Object> getBridgeMetadata() { return bridgeMetadata; }
    public void setBridgeMetadata(Map<String, Object> bridgeMetadata) {
        this.bridgeMetadata = bridgeMetadata != null ? castDeepCopyMap(bridgeMetadata) : null;
    }

    public Map<String, Object> getLatestProgressSnapshot() { return latestProgressSnapshot; }
    public void setLatestProgressSnapshot(Map<String, Object> latestProgressSnapshot) {
        this.latestProgressSnapshot = latestProgressSnapshot != null ? castDeepCopyMap(latestProgressSnapshot) : null;
    }

    public List<Map<String, Object>> getArtifactSummaries() { return artifactSummaries; }
    public void setArtifactSummaries(List<Map<String, Object>> artifactSummaries) {
        this.artifactSummaries = copyObjectMapList(artifactSummaries);
    }

    public Map<String, Object> getExecutionView() { return executionView; }
    /**
     * The public one-argument form always raises resetExecutionViewArchive. fromMap calls the
     * package-private form with false, so a view that was just loaded is not flagged.
     */
    public void setExecutionView(Map<String, Object> executionView) { setExecutionView(executionView, true); }

    public String getCurrentResponseAnchorId() { return currentResponseAnchorId; }
    public void setCurrentResponseAnchorId(String currentResponseAnchorId) { this.currentResponseAnchorId = currentResponseAnchorId; }

    public Map<String, Object> getMetricsAggregates() { return metricsAggregates; }
    public void setMetricsAggregates(Map<String, Object> metricsAggregates) { this.metricsAggregates = metricsAggregates; }

    public Boolean getRuntimeSqlVerifier() { return runtimeSqlVerifier; }
    public void setRuntimeSqlVerifier(Boolean runtimeSqlVerifier) { this.runtimeSqlVerifier = runtimeSqlVerifier; }
    public Boolean getRuntimeGroundingValidator() { return runtimeGroundingValidator; }
    public void setRuntimeGroundingValidator(Boolean runtimeGroundingValidator) { this.runtimeGroundingValidator = runtimeGroundingValidator; }
    public Boolean getSessionTransportV2() { return sessionTransportV2; }
    public void setSessionTransportV2(Boolean sessionTransportV2) { this.sessionTransportV2 = sessionTransportV2; }
    public Boolean getSessionIncremental() { return sessionIncremental; }
    public void setSessionIncremental(Boolean sessionIncremental) { this.sessionIncremental = sessionIncremental; }
    public Boolean getMemorySemanticV2() { return memorySemanticV2; }
    public void setMemorySemanticV2(Boolean memorySemanticV2) { this.memorySemanticV2 = memorySemanticV2; }
    public Boolean getMemoryEmbeddingEnabled() { return memoryEmbeddingEnabled; }
    public void setMemoryEmbeddingEnabled(Boolean memoryEmbeddingEnabled) { this.memoryEmbeddingEnabled = memoryEmbeddingEnabled; }
    public Boolean getEvalGate() { return evalGate; }
    public void setEvalGate(Boolean evalGate) { this.evalGate = evalGate; }

    public int getPersistedMessageCount() { return persistedMessageCount; }
    public void setPersistedMessageCount(int persistedMessageCount) {
        this.persistedMessageCount = Math.max(0, persistedMessageCount);
    }

    public int getPersistedPlanVersionCount() { return persistedPlanVersionCount; }
    public void setPersistedPlanVersionCount(int persistedPlanVersionCount) {
        this.persistedPlanVersionCount = Math.max(0, persistedPlanVersionCount);
    }

    /**
     * 执行视图被整体替换后为 true，表示其归档需要重置。
     */
    public boolean isResetExecutionViewArchive() { return resetExecutionViewArchive; }
    public void setResetExecutionViewArchive(boolean resetExecutionViewArchive) {
        this.resetExecutionViewArchive = resetExecutionViewArchive;
    }

    /**
     * 获取待归档的完整查询结果（按 resultRef 索引）。
     */
    public Map<String, Map<String, Object>> getPendingArchivedQueryResults() { return pendingArchivedQueryResults; }
    /**
     * Empties the map in place, so any reference obtained from getPendingArchivedQueryResults sees
     * it empty too.
     */
    public void clearPendingArchivedQueryResults() { pendingArchivedQueryResults.clear(); }

    public Map<String, Object> getTaskProfileSnapshot() { return taskProfileSnapshot; }
    public void setTaskProfileSnapshot(Map<String, Object> taskProfileSnapshot) {
        this.taskProfileSnapshot = taskProfileSnapshot != null ? castDeepCopyMap(taskProfileSnapshot) : null;
    }

    public Map<String, Object> getCompletionContractSnapshot() { return completionContractSnapshot; }
    public void setCompletionContractSnapshot(Map<String, Object> completionContractSnapshot) {
        this.completionContractSnapshot = completionContractSnapshot != null ? castDeepCopyMap(completionContractSnapshot) : null;
    }

    /**
     * Makes sure the view exists and that "steps", "toolCalls" and "diagnostics" each hold a List.
     * A missing key, or one holding a value that is not a List, is replaced with an empty
     * ArrayList. The lists are then trimmed to their caps and the live map is returned, so callers
     * mutate the session's own view.
     */
    public Map<String, Object> ensureExecutionView() {
        if (executionView == null) {
            executionView = new LinkedHashMap<>();
        }
        if (!(executionView.get("steps") instanceof List)) {
            executionView.put("steps", new ArrayList<Map<String, Object>>());
        }
        if (!(executionView.get("toolCalls") instanceof List)) {
            executionView.put("toolCalls", new ArrayList<Map<String, Object>>());
        }
        if (!(executionView.get("diagnostics") instanceof List)) {
            executionView.put("diagnostics", new ArrayList<Map<String, Object>>());
        }
        trimHotExecutionView();
        return executionView;
    }

    /**
     * Null or empty input is ignored. Otherwise a full copy is filed under its resultRef for
     * archiving, and only a summary is appended to queryResults. Adding the same resultRef twice
     * overwrites the pending entry but appends a second summary.
     */
    public void addQueryResult(Map<String, Object> queryResult) {
        if (queryResult == null || queryResult.isEmpty()) {
            return;
        }
        if (queryResults == null) {
            queryResults = Collections.synchronizedList(new ArrayList<>());
        }
        Map<String, Object> fullResult = castDeepCopyMap(queryResult);
        // A resultRef that is null or blank after String.valueOf is replaced by a random UUID. The
        // chosen value is written back into the copy, so the archived entry and its summary carry
        // the same ref.
        String resultRef = fullResult.get("resultRef") != null && !String.valueOf(fullResult.get("resultRef")).isBlank()
                ? String.valueOf(fullResult.get("resultRef"))
                : UUID.randomUUID().toString();
        fullResult.put("resultRef", resultRef);
        // An existing timestamp is kept; otherwise the current time is added.
        // buildQueryResultSummary then copies it into the summary.
        fullResult.putIfAbsent("timestamp", System.currentTimeMillis());
        pendingArchivedQueryResults.put(resultRef, fullResult);
        queryResults.add(buildQueryResultSummary(fullResult, resultRef));
        trimHotQueryResults();
    }

    /**
     * Replaces any earlier schema for the same table name with a copy of the new one, then trims
     * to MAX_HOT_SCHEMAS.
     */
    public void addSchema(String tableName, Map<String, Object> schema) {
        if (accumulatedSchemas == null) accumulatedSchemas = new LinkedHashMap<>();
        // Removing before putting moves the key to the end of the LinkedHashMap's insertion order.
        // A put alone would keep the old position, and the refreshed table could then be the first
        // one trimmed.
        accumulatedSchemas.remove(tableName);
        accumulatedSchemas.put(tableName, castDeepCopyMap(schema));
        trimHotSchemas();
    }

    /**
     * Null or empty versions are ignored. Each accepted version is copied and appended, and the
     * list is trimmed to the newest 20.
     */
    public void addPlanVersion(Map<String, Object> version) {
        if (version == null || version.isEmpty()) {
            return;
        }
        if (planVersions == null) {
            planVersions = Collections.synchronizedList(new ArrayList<>());
        }
        planVersions.add(castDeepCopyMap(version));
        // The count always grows by at least one and jumps forward to a larger explicit version.
        // With a count of 3: a version of 7 or "7" gives 7, a version of 2 gives 4, and a missing
        // or unparseable version gives 4.
        planVersionCount = Math.max(planVersionCount + 1, asInt(version.get("version"), planVersionCount + 1));
        trimHotPlanVersions();
    }

    /**
     * Appends a message with a string timestamp and an id built from the next ordinal. For
     * example, with messageCount at 4 the new id ends in "-msg-5-user" when the role is "user".
     */
    public void addMessage(String role, String content) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("role", role);
        msg.put("content", content);
        msg.put("timestamp", String.valueOf(System.currentTimeMillis()));
        msg.put("id", buildMessageId(role, messageCount + 1L));
        messages.add(msg);
        messageCount++;
    }

    public void addMessage(String role, String content, Map<String, Object> metadata) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("role", role);
        msg.put("content", content);
        msg.put("timestamp", String.valueOf(System.currentTimeMillis()));
        if (metadata != null) {
            // Metadata is merged after the defaults, so it can override role, content and
            // timestamp. The id is merged as well.
            msg.putAll(metadata);
        }
        // A non-blank String id from the metadata is kept. Any other value, or no id at all, is
        // replaced by a generated id using messageCount + 1.
        if (!(msg.get("id") instanceof String existingId) || existingId.isBlank()) {
            msg.put("id", buildMessageId(role, messageCount + 1L));
        }
        messages.add(msg);
        messageCount++;
    }

    /**
     * Applies every hot-state cap except the one on messages. Messages are trimmed only by
     * trimHotMessagesAfterPersistence, once persistedMessageCount shows they are saved.
     */
    public void enforceHotStateLimits() {
        // messages 不在此裁剪
        trimHotPlanVersions();
        trimHotSchemas();
        trimHotQueryResults();
        trimHotIntermediateResults();
        trimHotExecutionView();
    }

    /**
     * Not read-only: it first trims the hot state and assigns missing message ids on the live
     * session, then builds the snapshot. Most collections are copied, but pendingClarification,
     * scopeContract, selectedDomains and metricsAggregates are put in by reference.
     */
    public Map<String, Object> toPersistedStateMap() {
        enforceHotStateLimits();
        ensureMessageIds();
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("type", type);
        map.put("title", title);
        map.put("status", status);
        map.put("goal", goal);
        map.put("result", result);
        map.put("error", error);
        map.put("checkpoint", checkpoint);
        map.put("createdAt", createdAt);
        map.put("updatedAt", updatedAt);
        map.put("stateVersion", stateVersion);
        map.put("lastEventAt", lastEventAt);
        map.put("terminalAt", terminalAt);
        // copyObjectMapList takes the list under its own lock, so this copy is consistent even
        // while other threads append messages.
        map.put("messages", copyObjectMapList(messages));
        map.put("messageCount", messageCount);
        map.put("mode", mode);
        map.put("runState", runState);
        map.put("planApprovalStatus", planApprovalStatus);
        // plan 字段回退顺序：plan > approvedPlan > draftPlan
        map.put("plan", plan != null ? plan.toMap()
                : (approvedPlan != null ? approvedPlan.toMap() : (draftPlan != null ? draftPlan.toMap() : null)));
        // Draft and approved plans are written even when they also fill the "plan" key. fromMap
        // therefore restores each of the three slots separately.
        map.put("draftPlan", draftPlan != null ? draftPlan.toMap() : null);
        map.put("approvedPlan", approvedPlan != null ? approvedPlan.toMap() : null);
        // safeCopyList copies only the list, so the element maps are still shared with the
        // session.
        map.put("checklist", safeCopyList(checklist));
        map.put("pendingClarification", pendingClarification);
        map.put("pendingConfirmationIds", safeCopyList(pendingConfirmationIds));
        map.put("scopeContract", scopeContract);
        map.put("resumeCheckpointId", resumeCheckpointId);
        map.put("planEditResumeIntent", planEditResumeIntent);
        map.put("planVersions", safeCopyList(planVersions));
        map.put("planVersionCount", planVersionCount);
        map.put("confirmationPolicy", confirmationPolicy);
        // Schemas go through SessionStateSupport.deepCopyOrderedMap. A null field is written as
        // null rather than as an empty map.
        map.put("accumulatedSchemas", accumulatedSchemas != null ? deepCopyOrderedMap(accumulatedSchemas) : null);
        map.put("queryResults", safeCopyList(queryResults));
        map.put("intermediateResults", safeCopyList(intermediateResults));
        map.put("bridgeMetadata", bridgeMetadata != null ? castDeepCopyMap(bridgeMetadata) : null);
        map.put("latestProgressSnapshot", latestProgressSnapshot != null ? castDeepCopyMap(latestProgressSnapshot) : null);
        map.put("artifactSummaries", safeCopyList(artifactSummaries));
        map.put("executionView", deepCopyObject(executionView));
        map.put("currentResponseAnchorId", currentResponseAnchorId);
        map.put("connectionId", connectionId);
        map.put("projectName", projectName);
        map.put("outputStyle", outputStyle);
        map.put("confirmationPolicy", confirmationPolicy);
        map.put("taskProfileSnapshot", taskProfileSnapshot != null ? castDeepCopyMap(taskProfileSnapshot) : null);
        map.put("completionContractSnapshot", completionContractSnapshot != null ? castDeepCopyMap(completionContractSnapshot) : null);
        map.put("runtimeSqlVerifier", runtimeSqlVerifier);
        map.put("runtimeGroundingValidator", runtimeGroundingValidator);
        map.put("sessionTransportV2", sessionTransportV2);
        map.put("sessionIncremental", sessionIncremental);
        map.put("memorySemanticV2", memorySemanticV2);
        map.put("memoryEmbeddingEnabled", memoryEmbeddingEnabled);
        map.put("evalGate", evalGate);
        map.put("semanticHintSnapshot", semanticHintSnapshot != null ? castDeepCopyMap(semanticHintSnapshot) : null);
        map.put("semanticEnabled", semanticEnabled);
        map.put("semanticPath", semanticPath);
        map.put("selectedDomains", selectedDomains);
        map.put("matchedDomain", matchedDomain);
        map.put("matchedScenario", matchedScenario);
        map.put("analysisSessionId", analysisSessionId);
        map.put("conclusionReady", conclusionReady);
        map.put("analysisCompleted", analysisCompleted);
        map.put("metricsAggregates", metricsAggregates);
        return map;
    }

    /**
     * Same content as the persisted snapshot, plus detailStatus "partial". It has the same side
     * effects of trimming and id assignment.
     */
    public Map<String, Object> toLivePayload() {
        Map<String, Object> payload = toPersistedStateMap();
        payload.put("detailStatus", "partial");
        return payload;
    }

    public Map<String, Object> toMap() {
        return toPersistedStateMap();
    }

    // 逐元素 instanceof 检查，只保留 Map 元素并浅拷贝
    private static List<Map<String, Object>> safeCastListOfMap(Object raw) {
        // Converts a List into a list of maps, making a shallow LinkedHashMap copy of each Map
        // element. Elements that are not maps are dropped, and any input that is not a List
        // returns null.
        if (raw instanceof List<?> list) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) {
                    result.add(new LinkedHashMap(m));
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Keeps only the String elements of a List; any input that is not a List returns null.
     */
    private static List<String> safeCastListOfString(Object raw) {
        if (raw instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof String s) {
                    result.add(s);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * A shallow LinkedHashMap copy of any Map, or null for anything else. Keys are not checked to
     * be Strings.
     */
    private static Map<String, Object> safeCastMap(Object raw) {
        if (raw instanceof Map<?, ?> m) {
            return new LinkedHashMap(m);
        }
        return null;
    }

    /**
     * Keeps only entries whose key is a String and whose value is a Map, copying each inner map
     * shallowly. Input that is not a Map returns null.
     */
    private static Map<String, Map<String, Object>> safeCastMapOfMap(Object raw) {
        if (raw instanceof Map<?, ?> m) {
            Map<String, Map<String, Object>> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : m.entrySet()) {
                if (entry.getKey() instanceof String key && entry.getValue() instanceof Map<?, ?> val) {
                    result.put(key, new LinkedHashMap(val));
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Rebuilds a session from a map shaped like toPersistedStateMap's output; map must be
     * non-null. Most fields are applied only when their value has the expected type, so missing or
     * mistyped keys leave the constructor defaults in place.
     */
    public static Session fromMap(Map<String, Object> map) {
        // These direct String casts expect a String or null under id, type, title, status, goal,
        // checkpoint, mode, runState, planApprovalStatus and resumeCheckpointId.
        Session session = new Session((String) map.get("id"), (String) map.get("type"), (String) map.get("title"));
        session.setStatus((String) map.get("status"));
        session.setGoal((String) map.get("goal"));
        session.setResult(map.get("result"));
        Object errorObj = map.get("error");
        // error is accepted as any object and stored as its toString().
        session.setError(errorObj != null ? errorObj.toString() : null);
        session.setCheckpoint((String) map.get("checkpoint"));
        // Timestamps and the version are taken from any Number, for example an Integer or Double
        // produced by a JSON parser, and narrowed with longValue().
        if (map.get("createdAt") instanceof Number) session.setCreatedAt(((Number) map.get("createdAt")).longValue());
        if (map.get("updatedAt") instanceof Number) session.setUpdatedAt(((Number) map.get("updatedAt")).longValue());
        if (map.get("stateVersion") instanceof Number) session.setStateVersion(((Number) map.get("stateVersion")).longValue());
        if (map.get("lastEventAt") instanceof Number) session.setLastEventAt(((Number) map.get("lastEventAt")).longValue());
        if (map.get("terminalAt") instanceof Number) session.setTerminalAt(((Number) map.get("terminalAt")).longValue());
        if (map.get("messages") instanceof List) {
            List<Map<String, Object>> loadedMessages = safeCastListOfMap(map.get("messages"));
            if (loadedMessages != null) {
                // The count is first set to the loaded size. An explicit messageCount, read below,
                // then overrides it, because earlier trimming may have made the true total larger
                // than the stored list.
                session.setMessageCount(loadedMessages.size());
                session.setMessages(loadedMessages);
            }
        }
        if (map.get("messageCount") instanceof Number) session.setMessageCount(((Number) map.get("messageCount")).longValue());
        // Runs after both the messages and messageCount are set, so generated ids use the correct
        // ordinal offset.
        session.ensureMessageIds();
        // getOrDefault applies the default only when the key is absent. A key that is present but
        // holds null leaves the field null.
        session.setMode((String) map.getOrDefault("mode", "clarify"));
        session.setRunState((String) map.getOrDefault("runState", "idle"));
        session.setPlanApprovalStatus((String) map.getOrDefault("planApprovalStatus", "not_required"));
        session.setPlan(SessionStateSupport.executionPlanFromMap(safeCastMap(map.get("plan"))));
        session.setDraftPlan(SessionStateSupport.executionPlanFromMap(safeCastMap(map.get("draftPlan"))));
        session.setApprovedPlan(SessionStateSupport.executionPlanFromMap(safeCastMap(map.get("approvedPlan"))));
        if (map.get("checklist") instanceof List) session.setChecklist(safeCastListOfMap(map.get("checklist")));
        if (map.get("pendingClarification") instanceof Map) session.setPendingClarification(safeCastMap(map.get("pendingClarification")));
        if (map.get("pendingConfirmationIds") instanceof List) session.setPendingConfirmationIds(safeCastListOfString(map.get("pendingConfirmationIds")));
        if (map.get("scopeContract") instanceof Map) session.setScopeContract(safeCastMap(map.get("scopeContract")));
        session.setResumeCheckpointId((String) map.get("resumeCheckpointId"));
        if (map.get("planEditResumeIntent") instanceof Boolean) session.setPlanEditResumeIntent((Boolean) map.get("planEditResumeIntent"));
        if (map.get("planVersions") instanceof List) {
            List<Map<String, Object>> loadedPlanVersions = safeCastListOfMap(map.get("planVersions"));
            if (loadedPlanVersions != null) {
                // The count is seeded from the list size before setPlanVersions trims the list to
                // 20, and an explicit planVersionCount overrides it afterwards. With 25 loaded
                // versions and no explicit count, the count is 25 while the list holds the last
                // 20.
                session.setPlanVersionCount(loadedPlanVersions.size());
                session.setPlanVersions(loadedPlanVersions);
            }
        }
        if (map.get("planVersionCount") instanceof Number) session.setPlanVersionCount(((Number) map.get("planVersionCount")).intValue());
        if (map.get("accumulatedSchemas") instanceof Map) session.setAccumulatedSchemas(safeCastMapOfMap(map.get("accumulatedSchemas")));
        if (map.get("queryResults") instanceof List) session.setQueryResults(safeCastListOfMap(map.get("queryResults")));
        if (map.get("intermediateResults") instanceof List) session.setIntermediateResults(safeCastListOfMap(map.get("intermediateResults")));
        if (map.get("bridgeMetadata") instanceof Map) session.setBridgeMetadata(safeCastMap(map.get("bridgeMetadata")));
        if (map.get("latestProgressSnapshot") instanceof Map) session.setLatestProgressSnapshot(safeCastMap(map.get("latestProgressSnapshot")));
        if (map.get("artifactSummaries") instanceof List) session.setArtifactSummaries(safeCastListOfMap(map.get("artifactSummaries")));
        // Passing false keeps a restored view from being flagged as replaced. A missing or non-Map
        // view gets the empty default with its three lists.
        if (map.get("executionView") instanceof Map) session.setExecutionView(safeCastMap(map.get("executionView")), false);
        else session.ensureExecutionView();
        // Any non-null anchor is accepted and turned into text with String.valueOf.
        Object currentResponseAnchorId = map.get("currentResponseAnchorId");
        if (currentResponseAnchorId != null) {
            session.setCurrentResponseAnchorId(String.valueOf(currentResponseAnchorId));
        }
        if (map.get("connectionId") instanceof String) session.setConnectionId((String) map.get("connectionId"));
        if (map.get("projectName") instanceof String) session.setProjectName((String) map.get("projectName"));
        if (map.get("outputStyle") instanceof String) session.setOutputStyle((String) map.get("outputStyle"));
        if (map.get("confirmationPolicy") instanceof String) session.setConfirmationPolicy((String) map.get("confirmationPolicy"));
        if (map.get("taskProfileSnapshot") instanceof Map) session.setTaskProfileSnapshot(safeCastMap(map.get("taskProfileSnapshot")));
        if (map.get("completionContractSnapshot") instanceof Map) session.setCompletionContractSnapshot(safeCastMap(map.get("completionContractSnapshot")));
        // session 级别 feature flags 恢复
        if (map.get("runtimeSqlVerifier") instanceof Boolean) session.setRuntimeSqlVerifier((Boolean) map.get("runtimeSqlVerifier"));
        if (map.get("runtimeGroundingValidator") instanceof Boolean) session.setRuntimeGroundingValidator((Boolean) map.get("runtimeGroundingValidator"));
        if (map.get("sessionTransportV2") instanceof Boolean) session.setSessionTransportV2((Boolean) map.get("sessionTransportV2"));
        if (map.get("sessionIncremental") instanceof Boolean) session.setSessionIncremental((Boolean) map.get("sessionIncremental"));
        if (map.get("memorySemanticV2") instanceof Boolean) session.setMemorySemanticV2((Boolean) map.get("memorySemanticV2"));
        if (map.get("memoryEmbeddingEnabled") instanceof Boolean) session.setMemoryEmbeddingEnabled((Boolean) map.get("memoryEmbeddingEnabled"));
        if (map.get("evalGate") instanceof Boolean) session.setEvalGate((Boolean) map.get("evalGate"));
        // semantic 相关字段恢复
        if (map.get("semanticHintSnapshot") instanceof Map) session.setSemanticHintSnapshot(safeCastMap(map.get("semanticHintSnapshot")));
        if (map.get("semanticEnabled") instanceof Boolean) session.setSemanticEnabled((Boolean) map.get("semanticEnabled"));
        if (map.get("semanticPath") instanceof String) session.setSemanticPath((String) map.get("semanticPath"));
        if (map.get("selectedDomains") instanceof List) session.setSelectedDomains(safeCastListOfString(map.get("selectedDomains")));
        if (map.get("matchedDomain") instanceof String) session.setMatchedDomain((String) map.get("matchedDomain"));
        if (map.get("matchedScenario") instanceof String) session.setMatchedScenario((String) map.get("matchedScenario"));
        if (map.get("analysisSessionId") instanceof String) session.setAnalysisSessionId((String) map.get("analysisSessionId"));
        if (map.get("conclusionReady") instanceof Boolean) session.setConclusionReady((Boolean) map.get("conclusionReady"));
        if (map.get("analysisCompleted") instanceof Boolean) session.setAnalysisCompleted((Boolean) map.get("analysisCompleted"));
        // 加载进来的数据视为已持久化
        session.setPersistedMessageCount((int) session.getMessageCount());
        session.setPersistedPlanVersionCount(session.getPlanVersionCount());
        session.setResetExecutionViewArchive(false);
        if (map.get("metricsAggregates") instanceof Map) session.setMetricsAggregates(safeCastMap(map.get("metricsAggregates")));
        return session;
    }

    void setExecutionView(Map<String, Object> executionView, boolean resetArchive) {
        this.executionView = executionView != null ? castDeepCopyMap(executionView) : new LinkedHashMap<>();
        trimHotExecutionView();
        if (resetArchive) {
            // 标记视图已被替换，归档需要重置
            this.resetExecutionViewArchive = true;
        }
    }

    /**
     * Caps on hot in-memory state. Each trim removes the oldest entries until the size is at or
     * below its cap.
     */
    private static final int MAX_HOT_MESSAGES = 100;
    private static final int MAX_HOT_PLAN_VERSIONS = 20;
    private static final int MAX_HOT_SCHEMAS = 100;
    private static final int MAX_HOT_QUERY_RESULTS = 10;
    private static final int MAX_HOT_INTERMEDIATE_RESULTS = 20;
    private static final int MAX_HOT_STEP_COUNT = 200;
    private static final int MAX_HOT_TOOL_CALL_COUNT = 400;
    private static final int MAX_HOT_DIAGNOSTIC_COUNT = 200;

    private void trimHotMessages() {
        int trimmed = trimTailWithCount(messages, MAX_HOT_MESSAGES);
        if (trimmed > 0) {
            log.debug("[Session] Hot messages trimmed: sessionId={}, count={}, limit={}", id, trimmed, MAX_HOT_MESSAGES);
        }
    }

    /**
     * 持久化完成后清理热内存中的消息。
     * 只移除已持久化的最早消息，至少保留 MAX_HOT_MESSAGES 条。
     */
    void trimHotMessagesAfterPersistence() {
        if (messages == null || messages.size() <= MAX_HOT_MESSAGES) {
            return;
        }
        int persistedCount = this.persistedMessageCount;
        // Keeps the larger of the cap and the number of unpersisted messages. With 150 messages
        // and 120 persisted, minKeep is 100 and 50 are removed. With 20 persisted, minKeep is 130
        // and only 20 are removed.
        int minKeep = Math.max(MAX_HOT_MESSAGES, messages.size() - persistedCount);
        if (messages.size() <= minKeep) {
            return;
        }
        int toTrim = messages.size() - minKeep;
        // The lock is held across the whole removal loop so no other thread's add or read on the
        // synchronized list interleaves with it.
        synchronized (messages) {
            for (int i = 0; i < toTrim; i++) {
                if (!messages.isEmpty()) messages.remove(0);
            }
        }
        log.debug("[Session] Trimmed {} persisted messages from hot memory: sessionId={}", toTrim, id);
    }

    private void trimHotPlanVersions() {
        int trimmed = trimTailWithCount(planVersions, MAX_HOT_PLAN_VERSIONS);
        if (trimmed > 0) {
            log.debug("[Session] Hot plan versions trimmed: sessionId={}, count={}, limit={}", id, trimmed, MAX_HOT_PLAN_VERSIONS);
        }
    }

    private void trimHotSchemas() {
        int trimmed = trimOrderedMapTailWithCount(accumulatedSchemas, MAX_HOT_SCHEMAS);
        if (trimmed > 0) {
            log.debug("[Session] Hot schemas trimmed: sessionId={}, count={}, limit={}", id, trimmed, MAX_HOT_SCHEMAS);
        }
    }

    private void trimHotQueryResults() {
        int trimmed = trimTailWithCount(queryResults, MAX_HOT_QUERY_RESULTS);
        if (trimmed > 0) {
            log.debug("[Session] Hot query results trimmed: sessionId={}, count={}, limit={}", id, trimmed, MAX_HOT_QUERY_RESULTS);
        }
    }

    private void trimHotIntermediateResults() {
        int trimmed = trimTailWithCount(intermediateResults, MAX_HOT_INTERMEDIATE_RESULTS);
        if (trimmed > 0) {
            log.debug("[Session] Hot intermediate results trimmed: sessionId={}, count={}, limit={}", id, trimmed, MAX_HOT_INTERMEDIATE_RESULTS);
        }
    }

    /**
     * Caps the steps, tool calls and diagnostics lists separately. Keys that are missing or not
     * Lists are left untouched.
     */
    private void trimHotExecutionView() {
        if (executionView == null) {
            return;
        }
        Object steps = executionView.get("steps");
        if (steps instanceof List<?> stepList) {
            trimTail(stepList, MAX_HOT_STEP_COUNT);
        }
        Object toolCalls = executionView.get("toolCalls");
        if (toolCalls instanceof List<?> toolCallList) {
            trimTail(toolCallList, MAX_HOT_TOOL_CALL_COUNT);
        }
        Object diagnostics = executionView.get("diagnostics");
        if (diagnostics instanceof List<?> diagnosticList) {
            trimTail(diagnosticList, MAX_HOT_DIAGNOSTIC_COUNT);
        }
    }

    /**
     * Gives every message without a non-blank String id a generated one. Existing ids are kept.
     */
    void ensureMessageIds() {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        // Numbers the messages still held as the last ones of the running total. With messageCount
        // 150 and 100 messages held, the first gets ordinal 51. The floor of 1 covers a count
        // smaller than the list size.
        long ordinal = Math.max(1L, messageCount - messages.size() + 1L);
        synchronized (messages) {
            for (Map<String, Object> message : messages) {
                // A null entry still uses up an ordinal, so the messages after it keep their
                // positions.
                if (message == null) {
                    ordinal++;
                    continue;
                }
                Object existingId = message.get("id");
                if (!(existingId instanceof String s) || s.isBlank()) {
                    // A missing role becomes the text "assistant" in the generated id; the
                    // message's role field is not changed.
                    String role = message.get("role") != null ? String.valueOf(message.get("role")) : "assistant";
                    message.put("id", buildMessageId(role, ordinal));
                }
                ordinal++;
            }
        }
    }

    /**
     * An id has the form sessionId-msg-ordinal-role, for example "s1-msg-3-user". A null or blank
     * role becomes "assistant".
     */
    private String buildMessageId(String role, long ordinal) {
        String safeRole = role != null && !role.isBlank() ? role : "assistant";
        return id + "-msg-" + ordinal + "-" + safeRole;
    }

    /**
     * Keeps resultRef, sql, columns, rowCount and timestamp, plus a preview of the rows. The full
     * row list stays only in the archived copy.
     */
    private static Map<String, Object> buildQueryResultSummary(Map<String, Object> fullResult, String resultRef) {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("resultRef", resultRef);
        summary.put("sql", fullResult.get("sql"));
        summary.put("columns", deepCopyObject(fullResult.get("columns")));
        summary.put("rowCount", fullResult.get("rowCount"));
        summary.put("timestamp", fullResult.getOrDefault("timestamp", System.currentTimeMillis()));
        summary.put("rows", buildQueryResultPreview(fullResult.get("rows")));
        return summary;
    }

    private static List<Map<String, Object>> buildQueryResultPreview(Object rows) {
        if (!(rows instanceof List<?> rowList) || rowList.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> preview = new ArrayList<>();
        // Previews the first 20 rows. Rows that are not maps are skipped rather than replaced, so
        // the preview can hold fewer than 20 even when more rows exist. A missing or empty rows
        // list gives an immutable empty list.
        int limit = Math.min(20, rowList.size());
        for (int index = 0; index < limit; index++) {
            Object row = rowList.get(index);
            if (row instanceof Map<?, ?> rowMap) {
                preview.add((Map<String, Object>) deepCopyObject(rowMap));
            }
        }
        return preview;
    }

    /**
     * Takes intValue() of a Number, parses a String, and falls back for any other value or text
     * that does not parse.
     */
    private static int asInt(Object value, int fallback) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String stringValue) {
            try {
                return Integer.parseInt(stringValue);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Copies under the source's own lock; that is the mutex Collections.synchronizedList uses, so
     * the copy cannot race with writers. A null source stays null.
     */
    private static <T> List<T> safeCopyList(List<T> source) {
        if (source == null) return null;
        synchronized (source) {
            return new ArrayList<>(source);
        }
    }

    /**
     * Like copyObjectMapList, but for String-valued maps, with shallow copies of each map.
     */
    private static List<Map<String, String>> copyStringMapList(List<Map<String, String>> source) {
        if (source == null) return Collections.synchronizedList(new ArrayList<Map<String, String>>());
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> item : safeCopyList(source)) {
            copy.add(item != null ? new LinkedHashMap<>(item) : new LinkedHashMap<String, String>());
        }
        return Collections.synchronizedList(copy);
    }

    /**
     * Returns a new synchronized list. A null source gives an empty list, and null elements become
     * empty maps, so later code can iterate without null checks.
     */
    private static List<Map<String, Object>> copyObjectMapList(List<Map<String, Object>> source) {
        if (source == null) return Collections.synchronizedList(new ArrayList<Map<String, Object>>());
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> item : safeCopyList(source)) {
            copy.add(item != null ? (Map<String, Object>) deepCopyObject(item) : new LinkedHashMap<String, Object>());
        }
        return Collections.synchronizedList(copy);
    }

    private static Map<String, Map<String, Object>> deepCopyOrderedMap(Map<String, Map<String, Object>> source) {
        return SessionStateSupport.deepCopyOrderedMap(source);
    }

    private static <T> void trimTail(List<T> list, int limit) {
        trimTailWithCount(list, limit);
    }

    /**
     * Removes from index 0 until the list is at or below the limit, keeping the newest entries,
     * and returns how many were removed. For example, 13 query results with limit 10 lose the 3
     * oldest. A null list or a non-positive limit removes nothing.
     */
    private static <T> int trimTailWithCount(List<T> list, int limit) {
        if (list == null || limit <= 0) {
            return 0;
        }
        int trimmed = 0;
        // 复合操作（size检查 + 循环删除）在 synchronizedList 上需要显式同步
        synchronized (list) {
            while (list.size() > limit) {
                list.remove(0);
                trimmed++;
            }
        }
        return trimmed;
    }

    private static <K, V> void trimOrderedMapTail(Map<K, V> map, int limit) {
        trimOrderedMapTailWithCount(map, limit);
    }

    private static <K, V> int trimOrderedMapTailWithCount(Map<K, V> map, int limit) {
        if (map == null || limit <= 0) {
            return 0;
        }
        int trimmed = 0;
        // Each pass removes the first key in iteration order, which for a LinkedHashMap is the
        // earliest inserted. The loop stops early if the map reports entries but yields none.
        while (map.size() > limit) {
            Iterator<K> iterator = map.keySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            iterator.next();
            iterator.remove();
            trimmed++;
        }
        return trimmed;
    }

    /**
     * Both helpers delegate to SessionStateSupport; every copy made in this class relies on them
     * for its depth.
     */
    private static Map<String, Object> castDeepCopyMap(Map<String, Object> source) {
        return SessionStateSupport.castDeepCopyMap(source);
    }

    private static Object deepCopyObject(Object value) {
        return SessionStateSupport.deepCopyObject(value);
    }

}
