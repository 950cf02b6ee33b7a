/*
 * Holds the per-run state of an agent: session and project identifiers, the goal, the execution
 * plan, table contexts, and a string-keyed metadata map. Recovery, the no-advancement counter,
 * reasoning, task profile, deliverable tracking, completion contract, progress ledger, analysis
 * session and semantic routing all keep their values in that map through get, put and remove under
 * the KEY_ constants. Replacing the map with setMetadata therefore swaps all of that state at
 * once. Beside the map sit a schema cache keyed by lower-cased table name and a partitioned-table
 * cache keyed by name as given. emitEvent wraps a type and its data into a map for the optional
 * emitter, and buildContextSummary renders the fields and profile as a short text.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.progress.ProgressLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Agent 执行上下文
 * 
 * Contains session metadata, current state, and loop control flags.
 * Provides access to project/table context and planning information.
 */
public class AgentContext {

    /**
     * 统一 metadata key：推理阶段
     */
    public static final String KEY_REASONING_PHASE = "reasoningPhase";

    /**
     * 统一 metadata key：假设列表（List<Map<String,Object>>）
     */
    public static final String KEY_HYPOTHESES = "hypotheses";

    /**
     * 统一 metadata key：证据映射（Map<String, List<Map<String,Object>>>）
     */
    public static final String KEY_EVIDENCE_MAP = "evidenceMap";

    /**
     * 统一 metadata key：综合决策（Map<String,Object>）
     */
    public static final String KEY_SYNTHESIS = "synthesis";

    /**
     * 统一 metadata key：推理模式是否激活
     */
    public static final String KEY_REASONING_ACTIVE = "reasoningActive";

    /**
     * 统一 metadata key：多表分析会话 ID（String）
     */
    public static final String KEY_ANALYSIS_SESSION_ID = "analysisSessionId";

    /**
     * 统一 metadata key：语义路径（String）
     */
    public static final String KEY_SEMANTIC_PATH = "semanticPath";

    /**
     * 统一 metadata key：匹配的数据域（String）
     */
    public static final String KEY_MATCHED_DOMAIN = "matchedDomain";

    /**
     * 统一 metadata key：匹配的业务场景（String）
     */
    public static final String KEY_MATCHED_SCENARIO = "matchedScenario";

    /**
     * 统一 metadata key：结构化任务画像（TaskProfile）
     */
    public static final String KEY_TASK_PROFILE = "taskProfile";

    /**
     * 统一 metadata key：TaskProfile 版本号
     */
    public static final String KEY_TASK_PROFILE_VERSION = "taskProfileVersion";

    /**
     * 统一 metadata key：交付物跟踪器（DeliverableTracker）
     */
    public static final String KEY_DELIVERABLE_TRACKER = "deliverableTracker";

    /**
     * 统一 metadata key：兼容旧式 TaskType 标记
     */
    public static final String KEY_LEGACY_TASK_TYPE = "legacyTaskType";

    /**
     * 统一 metadata key：完成契约（CompletionContract）
     */
    public static final String KEY_COMPLETION_CONTRACT = "completionContract";

    /**
     * 统一 metadata key：进度账本（ProgressLedger）
     */
    public static final String KEY_PROGRESS_LEDGER = "progressLedger";

    /**
     * 统一 metadata key：模板匹配结果
     */
    public static final String KEY_TEMPLATE_MATCH = "templateMatch";

    // ========== 基本字段 ==========

    /** 会话 ID */
    private String sessionId;

    /** 会话类型 */
    private String sessionType;

    /** 连接 ID */
    private String connectionId;

    /** 当前活动项目 */
    private String projectName;

    /** 当前活动表 */
    private String activeTable;

    /** 用户目标 */
    private String goal;

    // ========== Plan 相关 ==========

    /** 执行计划 */
    private ExecutionPlan plan;

    // ========== 上下文信息 ==========

    /** 表上下文列表 */
    private List<Map<String, Object>> tableContexts;

    // ========== 元数据与回调 ==========

    /** 扩展元数据 */
    private Map<String, Object> metadata;

    /** 事件发射器回调 */
    private Consumer<Map<String, Object>> eventEmitter;

    // ========== User Interruption Fields ==========

    /** Last user feedback message */
    private volatile String userFeedback;

    /** System directive */
    private volatile String systemDirective;

    /** Recovery pending step */
    public static final String KEY_RECOVERY_PENDING_STEP = "recoveryPendingStep";

    /** Recovery pending step index */
    public static final String KEY_RECOVERY_PENDING_STEP_INDEX = "recoveryPendingStepIndex";

    /** Recovery target tool */
    public static final String KEY_RECOVERY_TARGET_TOOL = "recoveryTargetTool";

    /** Recovery trigger source */
    public static final String KEY_RECOVERY_TRIGGER = "recoveryTrigger";

    /** Consecutive no-advancement count */
    public static final String KEY_NO_ADVANCEMENT_COUNT = "noAdvancementCount";

    // ========== Known Partitioned Tables ==========

    /**
     * 已知分区表缓存
     * <p>
     * key: table name, value: partition column list
     */
    private final Map<String, List<String>> knownPartitionedTables = new ConcurrentHashMap<>();

    // ========== Table Schema Cache ==========

    /**
     * 已知表 Schema 缓存
     * <p>
     * key: lower-case table name, value: TableSchema object
     */
    private final Map<String, TableSchema> knownTableSchemas = new ConcurrentHashMap<>();

    /**
     * 表 Schema 定义
     */
    public static class TableSchema {
        private final String tableName;
        private final Map<String, String> columns;  // columnName -> columnType
        private final List<String> partitionColumns;
        
        /**
         * The map and list are kept as references, so later changes the caller makes to them show
         * through this schema.
         */
        public TableSchema(String tableName, Map<String, String> columns, List<String> partitionColumns) {
            this.tableName = tableName;
            this.columns = columns;
            this.partitionColumns = partitionColumns;
        }
        
        public String getTableName() { return tableName; }
        public Map<String, String> getColumns() { return columns; }
        public List<String> getPartitionColumns() { return partitionColumns; }
        
        /**
         * Only the lookup name is lower-cased, so a match needs the columns map to have lower-case
         * keys. A key stored as OrderId would never be found. A null column name throws.
         */
        public boolean hasColumn(String columnName) {
            return columns.containsKey(columnName.toLowerCase());
        }
        
        public String getColumnType(String columnName) {
            return columns.get(columnName.toLowerCase());
        }
    }

    /**
     * 默认构造函数
     */
    public AgentContext() {
        // Metadata starts as a ConcurrentHashMap, which rejects null keys and values. While this
        // map is in place, a put with a null value, such as setRecoveryTargetTool(null), throws
        // NullPointerException, so unset keys with remove or the clear methods instead.
        this.metadata = new ConcurrentHashMap<>();
    }

    // ========== Getter/Setter ==========

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionType() {
        return sessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getActiveTable() {
        return activeTable;
    }

    public void setActiveTable(String activeTable) {
        this.activeTable = activeTable;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public ExecutionPlan getPlan() {
        return plan;
    }

    public void setPlan(ExecutionPlan plan) {
        this.plan = plan;
    }

    /**
     * Get the description of the currently active plan step (pending or running).
     */
    public String getPlanStepDescriptionForCurrentStep() {
        // Scans steps in list order and returns the description of the first one whose status is
        // exactly pending or running. It returns null when there is no plan, no step list, or no
        // such step.
        if (plan == null || plan.getSteps() == null) return null;
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            if ("pending".equals(step.getStatus()) || "running".equals(step.getStatus())) {
                return step.getDescription();
            }
        }
        return null;
    }

    public List<Map<String, Object>> getTableContexts() {
        return tableContexts;
    }

    public void setTableContexts(List<Map<String, Object>> tableContexts) {
        this.tableContexts = tableContexts;
    }

    /**
     * 检查是否有表上下文
     */
    public boolean hasTableContexts() {
        return tableContexts != null && !tableContexts.isEmpty();
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Replacing the map drops every metadata-backed value, such as recovery state, reasoning
     * state, profile and trackers. From then on, the new map's handling of nulls applies.
     */
    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public Consumer<Map<String, Object>> getEventEmitter() {
        return eventEmitter;
    }

    public void setEventEmitter(Consumer<Map<String, Object>> eventEmitter) {
        // While this is null, emitEvent silently does nothing.
        this.eventEmitter = eventEmitter;
    }

    // ========== User Interruption Getters/Setters ==========

    public String getUserFeedback() {
        return userFeedback;
    }

    /**
     * The field is volatile, so a value set on another thread is seen by the next read.
     */
    public void setUserFeedback(String userFeedback) {
        this.userFeedback = userFeedback;
    }

    public String getSystemDirective() {
        return systemDirective;
    }

    public void setSystemDirective(String systemDirective) {
        this.systemDirective = systemDirective;
    }

    // ========== 动态恢复上下文 Getters/Setters ==========

    public String getRecoveryPendingStep() {
        // Recovery values live in metadata rather than in fields, so clearRecoveryState removes
        // them and they also vanish if setMetadata replaces the map.
        return stringValue(get(KEY_RECOVERY_PENDING_STEP));
    }

    public void setRecoveryPendingStep(String step) {
        put(KEY_RECOVERY_PENDING_STEP, step);
    }

    public Integer getRecoveryPendingStepIndex() {
        Object v = get(KEY_RECOVERY_PENDING_STEP_INDEX);
        // Any stored Number is narrowed to int; an absent or non-numeric value yields null.
        return v instanceof Number ? ((Number) v).intValue() : null;
    }

    public void setRecoveryPendingStepIndex(Integer idx) {
        put(KEY_RECOVERY_PENDING_STEP_INDEX, idx);
    }

    public String getRecoveryTargetTool() {
        return stringValue(get(KEY_RECOVERY_TARGET_TOOL));
    }

    public void setRecoveryTargetTool(String tool) {
        put(KEY_RECOVERY_TARGET_TOOL, tool);
    }

    public String getRecoveryTrigger() {
        return stringValue(get(KEY_RECOVERY_TRIGGER));
    }

    public void setRecoveryTrigger(String trigger) {
        put(KEY_RECOVERY_TRIGGER, trigger);
    }

    public boolean isInRecoveryMode() {
        // Only the pending step decides recovery mode, and it must be non-blank: a stored value of
        // two spaces reports false. The index, tool and trigger are not checked.
        return getRecoveryPendingStep() != null && !getRecoveryPendingStep().isBlank();
    }

    /**
     * 清除恢复模式状态
     */
    public void clearRecoveryState() {
        // All four recovery keys are removed. The no-advancement counter is a separate key, is
        // kept here, and needs resetNoAdvancementCount.
        remove(KEY_RECOVERY_PENDING_STEP);
        remove(KEY_RECOVERY_PENDING_STEP_INDEX);
        remove(KEY_RECOVERY_TARGET_TOOL);
        remove(KEY_RECOVERY_TRIGGER);
    }

    // ========== 连续无进展计数器 ==========

    public int getNoAdvancementCount() {
        Object v = get(KEY_NO_ADVANCEMENT_COUNT);
        // An absent or non-numeric value counts as 0, so the counter needs no initialisation.
        return v instanceof Number n ? n.intValue() : 0;
    }

    public void setNoAdvancementCount(int count) {
        put(KEY_NO_ADVANCEMENT_COUNT, count);
    }

    public void incrementNoAdvancementCount() {
        // This is a read-then-write through metadata: a stored 2 becomes 3, and an absent key
        // becomes 1.
        setNoAdvancementCount(getNoAdvancementCount() + 1);
    }

    public void resetNoAdvancementCount() {
        // Removing the key rather than storing 0 gives the same reading of 0 through
        // getNoAdvancementCount.
        remove(KEY_NO_ADVANCEMENT_COUNT);
    }

    /**
     * Check if no-advancement threshold is reached (enhanced stuck detection).
     */
    public boolean shouldForceRecovery(int threshold) {
        // Returns true once the count reaches the threshold. With threshold 3 it trips on the
        // third increment after a reset, and a threshold of 0 or less is always true.
        return getNoAdvancementCount() >= threshold;
    }

    private String stringValue(Object v) {
        // Strings pass through, other non-null values go through String.valueOf, and null stays
        // null. For example, an Integer 5 reads back as "5".
        return v instanceof String s ? s : v != null ? String.valueOf(v) : null;
    }

    // ========== Output Style ==========

    /** 用户选择的输出风格 */
    private OutputStyle outputStyle = OutputStyle.DEFAULT;

    public OutputStyle getOutputStyle() {
        return outputStyle;
    }

    public void setOutputStyle(OutputStyle outputStyle) {
        // Null falls back to DEFAULT, so getOutputStyle never returns null.
        this.outputStyle = outputStyle != null ? outputStyle : OutputStyle.DEFAULT;
    }

    public Map<String, List<String>> getKnownPartitionedTables() {
        return knownPartitionedTables;
    }

    public void addKnownPartitionedTable(String tableName, List<String> partitionColumns) {
        // Unlike the schema cache, the name is stored exactly as given, so lookups must use the
        // same case. The concurrent map also rejects a null name or a null column list.
        knownPartitionedTables.put(tableName, partitionColumns);
    }

    // ========== Table Schema Cache Methods ==========

    public Map<String, TableSchema> getKnownTableSchemas() {
        return knownTableSchemas;
    }

    public void addKnownTableSchema(String tableName, TableSchema schema) {
        // Keys are lower-cased on both write and read, so Orders and orders hit the same entry. A
        // later add for the same name replaces the earlier schema, and a null name throws.
        knownTableSchemas.put(tableName.toLowerCase(), schema);
    }

    public TableSchema getTableSchema(String tableName) {
        return knownTableSchemas.get(tableName.toLowerCase());
    }

    // ========== Metadata Methods ==========

    public Object get(String key) {
        return metadata.get(key);
    }

    public void put(String key, Object value) {
        metadata.put(key, value);
    }

    public Object remove(String key) {
        return metadata.remove(key);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getTemplateMatch() {
        Object value = metadata.get(KEY_TEMPLATE_MATCH);
        // A match stored in metadata takes precedence. Otherwise the plan's own template match is
        // used, or null when there is no plan.
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        return plan != null ? plan.getTemplateMatch() : null;
    }

    public void setTemplateMatch(Map<String, Object> templateMatch) {
        // Null or empty input clears the key instead of storing it. Non-empty input is copied into
        // a LinkedHashMap, so later edits by the caller do not show through and the insertion
        // order is kept.
        if (templateMatch == null || templateMatch.isEmpty()) {
            metadata.remove(KEY_TEMPLATE_MATCH);
            return;
        }
        metadata.put(KEY_TEMPLATE_MATCH, new LinkedHashMap<>(templateMatch));
    }

    // ========== Event Emitter Methods ==========

    /**
     * 发射事件
     * 
     * @param type 事件类型
     * @param data 事件数据
     */
    public void emitEvent(String type, Object data) {
        // With no emitter, the event is dropped. Unlike AgentEventEmitter.emit, this does not
        // catch exceptions thrown by the consumer; they reach the caller.
        if (eventEmitter != null) {
            // A new HashMap is built for each event, so a null data value is allowed here.
            Map<String, Object> event = new HashMap<>();
            event.put("type", type);
            event.put("data", data);
            eventEmitter.accept(event);
        }
    }

    // ========== Context Summary ==========

    /**
     * 构建上下文摘要
     */
    public String buildContextSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("当前上下文:\n");
        // An unset session type, project or table is shown as placeholder text instead of null.
        sb.append("- 会话类型: ").append(sessionType != null ? sessionType : "未知").append("\n");
        sb.append("- 活动项目: ").append(projectName != null ? projectName : "未设置").append("\n");
        sb.append("- 活动表: ").append(activeTable != null ? activeTable : "未设置").append("\n");

        if (goal != null) {
            sb.append("- 当前目标: ").append(goal).append("\n");
        }

        // Only the number of cached schemas is listed, not their names.
        if (!knownTableSchemas.isEmpty()) {
            sb.append("- 已知表 Schema: ").append(knownTableSchemas.size()).append(" 张表\n");
        }

        // The profile and contract lines appear only when those objects are stored in metadata.
        // The deliverables and contract lines are also skipped when their lists are null or empty.
        TaskProfile profile = getTaskProfile();
        if (profile != null) {
            sb.append("- 任务意图: ").append(profile.getPrimaryIntent()).append("\n");
            sb.append("- 工作流: ").append(profile.getWorkflow()).append("\n");
            if (profile.getDeliverables() != null && !profile.getDeliverables().isEmpty()) {
                sb.append("- 产物要求: ").append(profile.getDeliverables()).append("\n");
            }
            if (profile.getEvidenceRequirement() != null) {
                sb.append("- 证据要求: ").append(profile.getEvidenceRequirement()).append("\n");
            }
        }

        CompletionContract contract = getCompletionContract();
        if (contract != null && contract.getRequiredDeliverables() != null && !contract.getRequiredDeliverables().isEmpty()) {
            sb.append("- 完成合同: ").append(contract.getRequiredDeliverables()).append("\n");
        }

        return sb.toString();
    }

    // ========== 推理模式方法 ==========

    /**
     * 初始化推理状态
     */
    public void initReasoning() {
        // Calling this again resets the phase to hypothesize and replaces hypotheses, evidence and
        // synthesis with empty containers, discarding the earlier reasoning state.
        put(KEY_REASONING_ACTIVE, true);
        put(KEY_REASONING_PHASE, "hypothesize");
        put(KEY_HYPOTHESES, new ArrayList<Map<String, Object>>());
        put(KEY_EVIDENCE_MAP, new HashMap<String, List<Map<String, Object>>>());
        put(KEY_SYNTHESIS, new HashMap<String, Object>());
    }

    /**
     * 推理模式是否激活
     */
    public boolean isReasoningActive() {
        // Only a stored Boolean TRUE counts; a missing key or the string "true" reads as inactive.
        return Boolean.TRUE.equals(get(KEY_REASONING_ACTIVE));
    }

    /**
     * 获取当前推理阶段
     */
    public String getReasoningPhase() {
        Object phase = get(KEY_REASONING_PHASE);
        // Any non-null value is returned as its string form.
        return phase != null ? String.valueOf(phase) : null;
    }

    /**
     * 设置推理阶段
     */
    public void setReasoningPhase(String phase) {
        put(KEY_REASONING_PHASE, phase);
    }

    /**
     * 获取假设列表
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getHypotheses() {
        Object h = get(KEY_HYPOTHESES);
        // When the key is missing or holds another type, a new empty list is returned but not
        // stored, so anything added to it is lost. Call initReasoning first to get a list that
        // persists.
        return h instanceof List ? (List<Map<String, Object>>) h : new ArrayList<>();
    }

    /**
     * 获取证据映射
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<Map<String, Object>>> getEvidenceMap() {
        Object e = get(KEY_EVIDENCE_MAP);
        // Same rule as the hypotheses list: a fallback map is not stored, so entries written into
        // it are lost until initReasoning has stored a real map.
        return e instanceof Map ? (Map<String, List<Map<String, Object>>>) e : new HashMap<>();
    }

    public TaskProfile getTaskProfile() {
        Object profile = get(KEY_TASK_PROFILE);
        return profile instanceof TaskProfile ? (TaskProfile) profile : null;
    }

    public void setTaskProfile(TaskProfile profile) {
        // With the default concurrent map, storing a null profile throws. When the profile has a
        // legacy type, its code is also written under legacyTaskType and under the literal key
        // confirmedTaskType. A profile without one leaves both keys as they were.
        put(KEY_TASK_PROFILE, profile);
        if (profile != null && profile.getLegacyType() != null) {
            String code = profile.getLegacyType().code();
            put(KEY_LEGACY_TASK_TYPE, code);
            put("confirmedTaskType", code);
        }
    }

    public Integer getTaskProfileVersion() {
        Object version = get(KEY_TASK_PROFILE_VERSION);
        // A stored Number is narrowed to int; anything else gives null.
        return version instanceof Number ? ((Number) version).intValue() : null;
    }

    public void setTaskProfileVersion(int version) {
        put(KEY_TASK_PROFILE_VERSION, version);
    }

    public DeliverableTracker getDeliverableTracker() {
        Object tracker = get(KEY_DELIVERABLE_TRACKER);
        // The first access creates and stores a tracker, so repeated calls return the same
        // instance.
        if (tracker instanceof DeliverableTracker) {
            return (DeliverableTracker) tracker;
        }
        DeliverableTracker newTracker = new DeliverableTracker();
        put(KEY_DELIVERABLE_TRACKER, newTracker);
        return newTracker;
    }

    public void setDeliverableTracker(DeliverableTracker tracker) {
        put(KEY_DELIVERABLE_TRACKER, tracker);
    }

    public CompletionContract getCompletionContract() {
        Object contract = get(KEY_COMPLETION_CONTRACT);
        // Only a stored CompletionContract is returned. An absent key or another type gives null,
        // and nothing is created.
        return contract instanceof CompletionContract ? (CompletionContract) contract : null;
    }

    public void setCompletionContract(CompletionContract contract) {
        put(KEY_COMPLETION_CONTRACT, contract);
    }

    public ProgressLedger getProgressLedger() {
        Object ledger = get(KEY_PROGRESS_LEDGER);
        if (ledger instanceof ProgressLedger progressLedger) {
            return progressLedger;
        }
        // The first access creates and stores a ledger in the same way as the deliverable tracker,
        // so callers always get a non-null, shared instance.
        ProgressLedger newLedger = new ProgressLedger();
        put(KEY_PROGRESS_LEDGER, newLedger);
        return newLedger;
    }

    public void setProgressLedger(ProgressLedger ledger) {
        put(KEY_PROGRESS_LEDGER, ledger);
    }

    public String getLegacyTaskTypeCode() {
        Object value = get(KEY_LEGACY_TASK_TYPE);
        // Any stored value is returned as its string form. This is the same key that
        // setTaskProfile fills from the profile's legacy type.
        return value != null ? String.valueOf(value) : null;
    }

    public void setLegacyTaskTypeCode(String code) {
        put(KEY_LEGACY_TASK_TYPE, code);
    }

    // ========== 多表分析会话方法 ==========

    /**
     * 获取活跃的多表分析会话 ID
     */
    public String getAnalysisSessionId() {
        Object id = get(KEY_ANALYSIS_SESSION_ID);
        // Only a String counts. Another type reads as null, which hasActiveAnalysisSession treats
        // as no active session.
        return id instanceof String ? (String) id : null;
    }

    /**
     * 设置多表分析会话 ID
     */
    public void setAnalysisSessionId(String sessionId) {
        put(KEY_ANALYSIS_SESSION_ID, sessionId);
    }

    /**
     * 是否有活跃的多表分析会话
     */
    public boolean hasActiveAnalysisSession() {
        return getAnalysisSessionId() != null;
    }

    // ========== 语义路径方法 ==========

    /**
     * 获取语义路径标识
     */
    public String getSemanticPath() {
        Object path = get(KEY_SEMANTIC_PATH);
        return path instanceof String ? (String) path : null;
    }

    /**
     * 设置语义路径标识
     */
    public void setSemanticPath(String path) {
        put(KEY_SEMANTIC_PATH, path);
    }

    /**
     * 是否走 SemanticAgent 路径
     */
    public boolean isSemanticAgentPath() {
        // Needs an exact, case-sensitive match with semantic_agent_path; null or any other value
        // is false.
        return "semantic_agent_path".equals(getSemanticPath());
    }

    /**
     * 获取匹配的数据域
     */
    public String getMatchedDomain() {
        Object domain = get(KEY_MATCHED_DOMAIN);
        return domain instanceof String ? (String) domain : null;
    }

    /**
     * 设置匹配的数据域
     */
    public void setMatchedDomain(String domain) {
        put(KEY_MATCHED_DOMAIN, domain);
    }

    /**
     * 获取匹配的业务场景
     */
    public String getMatchedScenario() {
        Object scenario = get(KEY_MATCHED_SCENARIO);
        return scenario instanceof String ? (String) scenario : null;
    }

    /**
     * 设置匹配的业务场景
     */
    public void setMatchedScenario(String scenario) {
        put(KEY_MATCHED_SCENARIO, scenario);
    }

    // ========== 用户选中域 ==========

    /**
     * 获取用户选中的数据域
     */
    public String getSelectedDomain() {
        // Uses a literal key that has no KEY_ constant, so other code must spell selectedDomain
        // exactly the same way.
        Object domain = get("selectedDomain");
        return domain instanceof String ? (String) domain : null;
    }

    /**
     * 设置用户选中的数据域
     */
    public void setSelectedDomain(String domain) {
        put("selectedDomain", domain);
    }

}
