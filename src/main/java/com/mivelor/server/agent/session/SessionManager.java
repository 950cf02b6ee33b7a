/*
 * Keeps agent sessions in a concurrent in-memory cache backed by an optional persistence service,
 * and routes every state change through one locked mutate, persist and publish step. Public
 * setters and the plan and interaction services, which call back through the getSession and
 * mutateSession references handed to them, all end in mutateSession. That method locks the
 * session, applies the change, bumps its state version, syncs the execution view, saves it and
 * publishes an update event. A tombstone set of deleted ids stops deleted sessions from being
 * reloaded from disk, and terminal sessions can be evicted from the cache and later reloaded on
 * demand.
 */
package com.mivelor.server.agent.session;

import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.workspace.WorkspaceService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Agent Session 管理器 — 会话生命周期与状态持久化（Facade）
 *
 * 负责管理 Agent 会话的完整生命周期，内存缓存与文件持久化逻辑
 *
 * 职责分离：
 * - 生命周期管理（创建/删除/查询）：本类
 * - 状态更新（计划/确认/补充信息）：本类（薄转发）
 * - 执行状态（executionView/tool events）：EventApplier
 * - 持久化（文件读写/IO）：SessionPersistenceService
 *
 */
@Component
public class SessionManager {

    /**
     * Shared by all instances; messages carry a bracketed class tag so the lines can be filtered.
     */
    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    // ========== 热态保留上限 ==========
    public static final int HOT_MESSAGE_LIMIT = 100;
    public static final int HOT_PLAN_VERSION_LIMIT = 20;
    public static final int HOT_SCHEMA_LIMIT = 100;
    public static final int HOT_QUERY_RESULT_LIMIT = 10;
    public static final int HOT_QUERY_RESULT_PREVIEW_ROWS = 20;
    public static final int HOT_INTERMEDIATE_RESULT_LIMIT = 20;
    public static final int HOT_EXECUTION_STEP_LIMIT = 200;
    public static final int HOT_EXECUTION_TOOL_CALL_LIMIT = 400;
    public static final int HOT_EXECUTION_DIAGNOSTIC_LIMIT = 200;

    // ===== 依赖 =====
    private final WorkspaceService workspaceService;
    /**
     * Never null after construction, because a null argument is replaced with the no-op publisher,
     * so publish calls need no guard.
     */
    private final SessionEventPublisher sessionEventPublisher;
    /**
     * May be null; saveSession, loadSession, listSessions and getMessages each check for this, and
     * without it sessions live only in memory.
     */
    private final SessionPersistenceService persistenceService;
    /**
     * Optional and set only through the setter after construction.
     */
    private AgentRunMetricsService metricsService;
    /**
     * Built inside the constructor rather than injected. Its message callback sends assistant text
     * back through addMessage, so those messages also take the locked persist path.
     */
    private final EventApplier eventApplier;
    private final PlanLifecycleService planLifecycle;
    private final InteractionService interaction;

    // ===== 状态 =====
    private final Map<String, Session> activeSessions = new ConcurrentHashMap<>();
    /**
     * Tombstones for deleted ids. getSession checks them before and after loading from disk, and
     * only createSession removes one again, so a tombstone lasts for the life of this manager.
     */
    private final Set<String> deletedSessionIds = ConcurrentHashMap.newKeySet();

    /**
     * Convenience constructor that wires a no-op publisher and a persistence service over the same
     * workspace, which suits use outside the Spring container.
     */
    public SessionManager(WorkspaceService workspaceService) {
        this(workspaceService, SessionEventPublisher.noop(), new SessionPersistenceService(workspaceService));
    }

    /**
     * The Spring constructor. The sub-services get method references and lambdas that point back
     * at this instance, so their changes share the same locking, versioning and event publishing.
     */
    @Autowired
    public SessionManager(WorkspaceService workspaceService, SessionEventPublisher sessionEventPublisher,
            SessionPersistenceService persistenceService) {
        this.workspaceService = workspaceService;
        this.sessionEventPublisher = sessionEventPublisher != null ? sessionEventPublisher : SessionEventPublisher.noop();
        this.persistenceService = persistenceService;

        // 初始化子组件
        final SessionManager self = this;
        // The self reference lets the lambdas call instance methods. They only run later, after
        // construction has finished.
        this.eventApplier = new EventApplier(
                (sessionId, content) -> self.addMessage(sessionId, "assistant", content)
        );

        // PlanLifecycleService 的函数式接口委托回 SessionManager
        PlanVersionRecorder planVersionRecorder = (session, plan, action) ->
                self.recordPlanVersion(session, plan, action);
        // One persistAndPublish callback is shared by the plan and interaction services, so their
        // updates bump the state version just like local changes do.
        PersistAndPublishFn persistAndPublishFn = (session, type, touch) ->
                self.persistAndPublish(session, type, touch);

        this.planLifecycle = new PlanLifecycleService(
                this::getSession, this::mutateSession, planVersionRecorder, persistAndPublishFn
        );

        this.interaction = new InteractionService(
                this::getSession, this::mutateSession, persistAndPublishFn
        );
    }

    /**
     * 注入指标采集服务（可选依赖）
     */
    public void setMetricsService(AgentRunMetricsService metricsService) {
        // No null check, because the dependency is optional.
        this.metricsService = metricsService;
    }

    // ========== 生命周期管理 ==========

    public Session createSession(String type, String title) {
        // Generated ids carry the type, the date, the hour and minute, and eight random
        // characters; see generateSessionId.
        String sessionId = generateSessionId(type);
        Session session = new Session(sessionId, type, deriveSessionTitle(title));
        // Clears any tombstone first, so a reused id becomes visible to getSession again.
        deletedSessionIds.remove(sessionId);
        activeSessions.put(sessionId, session);
        // Persisted without touching updatedAt, but the CREATED type still bumps the state version
        // and the last-event time before saving and publishing.
        persistAndPublish(session, SessionLifecycleEvent.Type.CREATED, false);

        log.info("[SessionManager] Created session: id={}, type={}", sessionId, type);
        return session;
    }

    /**
     * Same as the generated-id variant, but takes the id from the caller. An existing cached
     * session with that id is replaced without any check.
     */
    public Session createSession(String externalId, String type, String title) {
        Session session = new Session(externalId, type, deriveSessionTitle(title));
        deletedSessionIds.remove(externalId);
        activeSessions.put(externalId, session);
        persistAndPublish(session, SessionLifecycleEvent.Type.CREATED, false);

        log.info("[SessionManager] Created session with external id: {}", externalId);
        return session;
    }

    /**
     * Builds a display title from the first non-blank line, with whitespace runs collapsed to
     * single spaces and the result cut at 30 characters. For example, "\n  Sales
     * by\tregion\nmore" becomes "Sales by region". A null or blank input gives the default title.
     */
    public static String deriveSessionTitle(String rawTitle) {
        if (rawTitle == null || rawTitle.isBlank()) {
            return "新对话";
        }
        // Normalising CRLF first means Windows line endings split the same way as plain newlines.
        String firstNonEmptyLine = Arrays.stream(rawTitle.replace("\r\n", "\n").split("\n"))
                .map(String::trim)
                .filter(line -> !line.isBlank())
                .findFirst()
                .orElse("新对话");
        String collapsed = firstNonEmptyLine.replaceAll("\\s+", " ").trim();
        if (collapsed.isEmpty()) {
            return "新对话";
        }
        // A 31-character line keeps its first 30 characters plus "...", so the title is 33
        // characters long.
        if (collapsed.length() <= 30) {
            return collapsed;
        }
        return collapsed.substring(0, 30) + "...";
    }

    /**
     * 原子化应用会话变更
     *
     * @param sessionId 会话ID
     * @param mutation  变更闭包（在锁内执行）
     * @return 变更后的会话对象，不存在时返回 null
     */
    public Session applySessionMutation(String sessionId, Consumer<Session> mutation) {
        // Public entry to the locked mutation path. It returns null when the session is unknown or
        // tombstoned.
        return mutateSession(sessionId, mutation);
    }

    /**
     * 原子化应用执行事件
     *
     * @param sessionId 会话ID
     * @param type      事件类型
     * @param data      事件数据
     * @return 变更后的会话对象，不存在时返回 null
     */
    public Session applyExecutionEvent(String sessionId, String type, Map<String, Object> data) {
        // Applies the event inside the session lock, so execution-view updates cannot interleave
        // with other changes to the same session.
        return mutateSession(sessionId, session -> applyExecutionEvent(session, type, data));
    }

    /**
     * Looks in the tombstones first, then the cache, then storage, and caches any session it
     * loads.
     */
    public Session getSession(String sessionId) {
        if (deletedSessionIds.contains(sessionId)) {
            return null;
        }

        Session session = activeSessions.get(sessionId);
        if (session != null) {
            return session;
        }

        session = loadSession(sessionId);
        if (session != null) {
            // Checks the tombstone again because a delete can run while the load is in progress.
            // Without this check, a just-deleted session could be put back into the cache.
            if (deletedSessionIds.contains(sessionId)) {
                return null;
            }
            activeSessions.put(sessionId, session);
        }
        return session;
    }

    /**
     * Returns a snapshot list, so callers can iterate while sessions are added or removed.
     */
    public List<Session> getActiveSessions() {
        return new ArrayList<>(activeSessions.values());
    }

    /**
     * Merges cached and stored sessions, newest first. Seeding the map with the cache means the
     * in-memory copy wins over the stored state for the same id.
     */
    public List<Session> listSessions() {
        Map<String, Session> merged = new LinkedHashMap<>(activeSessions);

        try {
            for (Map<String, Object> rawState : workspaceService.listSessionStates()) {
                String sessionId = (String) rawState.get("id");
                // Skips entries without an id, tombstoned ids, and ids already taken from the
                // cache.
                if (sessionId == null || deletedSessionIds.contains(sessionId) || merged.containsKey(sessionId)) {
                    continue;
                }
                // With a persistence service, each session is fully reloaded; without one, it is
                // rebuilt from the raw listing map. These sessions are not added to the cache.
                Session session = persistenceService != null
                        ? persistenceService.loadSession(sessionId)
                        : Session.fromMap(rawState);
                if (session != null) {
                    merged.put(sessionId, session);
                }
            }
        } catch (Exception e) {
            // Any listing failure is logged at debug level and swallowed, so the caller still gets
            // the cached sessions, sorted.
            log.debug("[SessionManager] Failed to list persisted sessions: {}", e.getMessage());
        }

        List<Session> sessions = new ArrayList<>(merged.values());
        sessions.sort(Comparator.comparingLong(Session::getUpdatedAt).reversed());
        return sessions;
    }

    /**
     * Always overwrites the status, even with null. Every other field changes only when its key is
     * present, and a key mapped to null clears that field.
     */
    public void updateSession(String sessionId, String status, Map<String, Object> updates) {
        Session session = mutateSession(sessionId, current -> {
            current.setStatus(status);

            if (updates != null) {
                if (updates.containsKey("goal")) {
                    current.setGoal((String) updates.get("goal"));
                }
                if (updates.containsKey("title")) {
                    current.setTitle(deriveSessionTitle((String) updates.get("title")));
                }
                if (updates.containsKey("result")) {
                    current.setResult(updates.get("result"));
                }
                if (updates.containsKey("error")) {
                    Object errorObj = updates.get("error");
                    current.setError(errorObj != null ? errorObj.toString() : null);
                }
                if (updates.containsKey("currentResponseAnchorId")) {
                    Object anchorId = updates.get("currentResponseAnchorId");
                    current.setCurrentResponseAnchorId(anchorId != null ? String.valueOf(anchorId) : null);
                }
                if (updates.containsKey("latestProgressSnapshot")) {
                    // A value that is not a Map clears the snapshot instead of raising a cast
                    // error.
                    Map<String, Object> snapshot = updates.get("latestProgressSnapshot") instanceof Map
                            ? (Map<String, Object>) updates.get("latestProgressSnapshot") : null;
                    current.setLatestProgressSnapshot(snapshot);
                }
                if (updates.containsKey("mode")) {
                    Object mode = updates.get("mode");
                    current.setMode(mode != null ? String.valueOf(mode) : null);
                }
                if (updates.containsKey("runState")) {
                    Object runState = updates.get("runState");
                    current.setRunState(runState != null ? String.valueOf(runState) : null);
                }
                if (updates.containsKey("planApprovalStatus")) {
                    Object planApprovalStatus = updates.get("planApprovalStatus");
                    current.setPlanApprovalStatus(planApprovalStatus != null ? String.valueOf(planApprovalStatus) : null);
                }
                if (updates.containsKey("currentThought")) {
                    String currentThought = updates.get("currentThought") != null
                            ? String.valueOf(updates.get("currentThought")) : null;
                    // The current thought lives in the execution view, which is created if
                    // missing, rather than in a field of its own.
                    current.ensureExecutionView().put("currentThought", currentThought);
                }
            }
        });

        // For an unknown or tombstoned id, this only logs a warning. Nothing is created.
        if (session == null) {
            log.warn("[SessionManager] Session not found: {}", sessionId);
            return;
        }

        log.debug("[SessionManager] Updated session: id={}, status={}", sessionId, status);
    }

    /**
     * Unlike updateSession, a null argument here means "leave unchanged", so callers cannot clear
     * these fields through this method.
     */
    public Session updateRunContext(String sessionId, String mode, String runState, String planApprovalStatus) {
        return mutateSession(sessionId, session -> {
            if (mode != null) {
                session.setMode(mode);
            }
            if (runState != null) {
                session.setRunState(runState);
            }
            if (planApprovalStatus != null) {
                session.setPlanApprovalStatus(planApprovalStatus);
            }
        });
    }

    /**
     * Resets a session for running without a plan. It clears plans, checklist, scope, pending
     * interactions, results and artifacts, and then sets the act, executing and not_required
     * states.
     */
    public Session prepareForDirectExecution(String sessionId,
                                             String goal,
                                             String titleSeed,
                                             String responseAnchorId,
                                             String progressMessage) {
        return mutateSession(sessionId, session -> {
            if (goal != null && !goal.isBlank()) {
                session.setGoal(goal);
            }
            String nextTitle = deriveSessionTitle(titleSeed != null ? titleSeed : goal);
            // The goal has already been replaced when it is non-blank, so the goal comparison can
            // only be true when the passed goal is null or blank and differs from the stored one.
            // In all other cases, only a missing, blank or default title is refreshed.
            boolean shouldRefreshTitle = (session.getTitle() == null || session.getTitle().isBlank()
                    || "新对话".equals(session.getTitle()))
                    || !Objects.equals(session.getGoal(), goal);
            if (shouldRefreshTitle) {
                session.setTitle(nextTitle);
            }
            if (responseAnchorId != null && !responseAnchorId.isBlank()) {
                session.setCurrentResponseAnchorId(responseAnchorId);
            }

            session.setPlan(null);
            session.setDraftPlan(null);
            session.setApprovedPlan(null);
            session.setChecklist(new ArrayList<>());
            session.setScopeContract(null);
            session.setPendingClarification(null);
            // Cleared in place, so this relies on the pending-confirmation collection being
            // mutable.
            session.getPendingConfirmationIds().clear();
            session.setResumeCheckpointId(null);
            session.setResult(null);
            session.setError(null);
            session.setArtifactSummaries(null);

            session.setStatus("running");
            session.setMode("act");
            session.setRunState("executing");
            session.setPlanApprovalStatus("not_required");

            Map<String, Object> progress = new LinkedHashMap<>();
            if (progressMessage != null && !progressMessage.isBlank()) {
                progress.put("message", progressMessage);
            }
            // Stores null instead of an empty map when no progress message is given.
            session.setLatestProgressSnapshot(progress.isEmpty() ? null : progress);

            // Replaces the whole execution view, which drops keys such as provenance that the
            // planning variant keeps.
            Map<String, Object> view = new LinkedHashMap<>();
            view.put("currentThought", progressMessage);
            view.put("finalSummary", null);
            view.put("steps", new ArrayList<Map<String, Object>>());
            view.put("toolCalls", new ArrayList<Map<String, Object>>());
            view.put("diagnostics", new ArrayList<Map<String, Object>>());
            session.setExecutionView(view);
            session.clearPendingArchivedQueryResults();
        });
    }

    /**
     * Starts a planning run while keeping the existing plans. An already approved plan stays
     * approved, and any other approval status goes back to draft.
     */
    public Session prepareForExecution(String sessionId,
                                       String goal,
                                       String titleSeed,
                                       String responseAnchorId,
                                       String progressMessage) {
        return mutateSession(sessionId, session -> {
            if (goal != null && !goal.isBlank()) {
                session.setGoal(goal);
            }
            String nextTitle = deriveSessionTitle(titleSeed != null ? titleSeed : goal);
            boolean shouldRefreshTitle = (session.getTitle() == null || session.getTitle().isBlank()
                    || "新对话".equals(session.getTitle()))
                    || !Objects.equals(session.getGoal(), goal);
            if (shouldRefreshTitle) {
                session.setTitle(nextTitle);
            }
            if (responseAnchorId != null && !responseAnchorId.isBlank()) {
                session.setCurrentResponseAnchorId(responseAnchorId);
            }

            session.setStatus("running");
            session.setMode("plan");
            session.setRunState("planning");
            if (!"approved".equals(session.getPlanApprovalStatus())) {
                session.setPlanApprovalStatus("draft");
            }

            // Copies the snapshot into a new map before clearing completion metadata, so the
            // previous snapshot map is not changed.
            Map<String, Object> progress = session.getLatestProgressSnapshot() != null
                    ? new LinkedHashMap<>(session.getLatestProgressSnapshot())
                    : new LinkedHashMap<>();
            eventApplier.clearCompletionMetadata(progress);
            if (progressMessage != null && !progressMessage.isBlank()) {
                progress.put("message", progressMessage);
            }
            session.setLatestProgressSnapshot(progress.isEmpty() ? null : progress);

            // Reuses the existing view, so keys not reset below, such as provenance, are kept
            // across runs.
            Map<String, Object> view = session.ensureExecutionView();
            eventApplier.clearCompletionMetadata(view);
            view.put("currentThought", progressMessage);
            view.put("finalSummary", null);
            view.put("activeStepId", null);
            view.put("steps", new ArrayList<Map<String, Object>>());
            view.put("toolCalls", new ArrayList<Map<String, Object>>());
            view.put("diagnostics", new ArrayList<Map<String, Object>>());
            session.clearPendingArchivedQueryResults();
        });
    }

    /**
     * Each argument that is null leaves its field as it is, so callers can update any subset.
     */
    public Session updateBridgeState(String sessionId,
                                     Map<String, Object> bridgeMetadata,
                                     Map<String, Object> latestProgressSnapshot,
                                     List<Map<String, Object>> artifactSummaries) {
        return mutateSession(sessionId, session -> {
            if (bridgeMetadata != null) {
                session.setBridgeMetadata(bridgeMetadata);
            }
            if (latestProgressSnapshot != null) {
                session.setLatestProgressSnapshot(latestProgressSnapshot);
            }
            if (artifactSummaries != null) {
                session.setArtifactSummaries(artifactSummaries);
            }
        });
    }

    /**
     * Sets the clarify mode and clarifying run state together with the question.
     * resolveClarification later undoes these.
     */
    public Session setPendingClarification(String sessionId, Map<String, Object> clarification) {
        return mutateSession(sessionId, session -> {
            session.setMode("clarify");
            session.setRunState("clarifying");
            session.setPendingClarification(clarification);
        });
    }

    /**
     * A blank answer still clears the pending question and moves the session to ready_to_plan;
     * only a non-blank answer changes the goal and adds a message.
     */
    public Session resolveClarification(String sessionId, String answer) {
        return mutateSession(sessionId, session -> {
            if (answer != null && !answer.isBlank()) {
                String normalizedAnswer = answer.trim();
                // The merge reads the pending clarification, so it has to run before that field is
                // cleared below.
                session.setGoal(mergeClarificationIntoGoal(
                        session.getGoal(), session.getPendingClarification(), normalizedAnswer));
                session.addMessage("user", "[clarification] " + normalizedAnswer);
            }
            session.setPendingClarification(null);
            session.setMode("plan");
            session.setRunState("ready_to_plan");
        });
    }

    /**
     * 设置会话选中的分析域
     * @param sessionId 会话ID
     * @param selectedDomains 域ID列表
     * @return 更新后的会话
     */
    public Session setSelectedDomains(String sessionId, List<String> selectedDomains) {
        return mutateSession(sessionId, session -> session.setSelectedDomains(selectedDomains));
    }

    private static List<String> canonicalizeSelectedDomains(List<String> selectedDomains) {
        return SessionStateSupport.canonicalizeSelectedDomains(selectedDomains);
    }

    private static String canonicalizeSelectedDomain(String domain) {
        return SessionStateSupport.canonicalizeSelectedDomain(domain);
    }

    /**
     * 设置会话输出风格
     * @param sessionId 会话ID
     * @param outputStyle 输出风格
     * @return 更新后的会话
     */
    public Session setOutputStyle(String sessionId, String outputStyle) {
        return mutateSession(sessionId, session -> session.setOutputStyle(outputStyle));
    }

    public Session setSemanticEnabled(String sessionId, Boolean semanticEnabled) {
        return mutateSession(sessionId, session -> session.setSemanticEnabled(semanticEnabled));
    }

    public Session setSemanticPath(String sessionId, String semanticPath) {
        return mutateSession(sessionId, session -> session.setSemanticPath(semanticPath));
    }

    public Session setMatchedDomain(String sessionId, String matchedDomain) {
        return mutateSession(sessionId, session -> session.setMatchedDomain(matchedDomain));
    }

    public Session setMatchedScenario(String sessionId, String matchedScenario) {
        return mutateSession(sessionId, session -> session.setMatchedScenario(matchedScenario));
    }

    public Session setAnalysisSessionId(String sessionId, String analysisSessionId) {
        return mutateSession(sessionId, session -> session.setAnalysisSessionId(analysisSessionId));
    }

    public Session setConclusionReady(String sessionId, Boolean conclusionReady) {
        return mutateSession(sessionId, session -> session.setConclusionReady(conclusionReady));
    }

    public Session setAnalysisCompleted(String sessionId, Boolean analysisCompleted) {
        return mutateSession(sessionId, session -> session.setAnalysisCompleted(analysisCompleted));
    }

    public Session setSemanticState(String sessionId,
                                    Boolean semanticEnabled,
                                    String semanticPath,
                                    String matchedDomain,
                                    String matchedScenario,
                                    String analysisSessionId) {
        return mutateSession(sessionId, session -> {
            session.setSemanticEnabled(semanticEnabled);
            session.setSemanticPath(semanticPath);
            session.setMatchedDomain(matchedDomain);
            session.setMatchedScenario(matchedScenario);
            session.setAnalysisSessionId(analysisSessionId);
        });
    }

    /**
     * 设置溯源信息到会话的执行视图中
     * @param sessionId 会话ID
     * @param analysisSessionId 分析会话ID
     * @param nodeCount 溯源节点数
     * @param edgeCount 溯源边数
     * @return 更新后的会话
     */
    public Session setProvenance(String sessionId, String analysisSessionId, int nodeCount, int edgeCount) {
        // Creates an execution view when none exists, and otherwise replaces only the provenance
        // entry in the existing one.
        return mutateSession(sessionId, session -> {
            Map<String, Object> executionView = session.getExecutionView();
            if (executionView == null) {
                executionView = new LinkedHashMap<>();
            }

            Map<String, Object> provenance = new LinkedHashMap<>();
            provenance.put("analysisSessionId", analysisSessionId);
            provenance.put("nodeCount", nodeCount);
            provenance.put("edgeCount", edgeCount);

            executionView.put("provenance", provenance);
            session.setExecutionView(executionView);
        });
    }

    /**
     * Appends the labelled answer below the goal after a blank line. For example, goal "Q" and
     * answer "a" give "Q", a blank line, and then the supplement label with "a". The text is not
     * added again if the goal already contains it, so repeated answers do not pile up.
     */
    private String mergeClarificationIntoGoal(String currentGoal, Map<String, Object> pendingClarification, String answer) {
        if (answer == null || answer.isBlank()) {
            return currentGoal;
        }
        if (currentGoal == null || currentGoal.isBlank()) {
            return canonicalizeClarificationAnswer(pendingClarification, answer);
        }
        String addition = buildClarificationGoalSuffix(pendingClarification, answer);
        if (currentGoal.contains(addition)) {
            return currentGoal;
        }
        return currentGoal + "\n\n" + addition;
    }

    private String buildClarificationGoalSuffix(Map<String, Object> pendingClarification, String answer) {
        String normalizedAnswer = canonicalizeClarificationAnswer(pendingClarification, answer);
        // String.valueOf turns a missing type into "null", so this compares safely without a null
        // check.
        if (pendingClarification != null && "executionNeed".equals(String.valueOf(pendingClarification.get("clarificationType")))) {
            return "执行方式：" + normalizedAnswer;
        }
        return "补充信息：" + normalizedAnswer;
    }

    private String canonicalizeClarificationAnswer(Map<String, Object> pendingClarification, String answer) {
        if (pendingClarification != null && "executionNeed".equals(String.valueOf(pendingClarification.get("clarificationType")))) {
            // Lower-casing lets the SQL keyword match whatever case the answer uses.
            String normalized = answer.toLowerCase(Locale.ROOT);
            // The phrase for not running the query contains the phrase for running it, so this
            // SQL-only test has to come first. If the order were swapped, a "do not run the query"
            // answer would be read as a request to run it.
            if (normalized.contains("只生成") || normalized.contains("不执行查询") || normalized.contains("仅输出sql")) {
                return "只生成sql，不需要执行查询";
            }
            if (normalized.contains("执行查询") || normalized.contains("分析结果") || normalized.contains("返回结果")) {
                return "执行查询并返回分析结果";
            }
        }
        // Answers to other clarification types, or answers that match no keyword, are returned as
        // they are after trimming by the caller.
        return answer;
    }

    // ========== 委托：计划生命周期 ==========

    public Session setDraftPlan(String sessionId, ExecutionPlan draftPlan, List<Map<String, Object>> checklist) {
        return planLifecycle.setDraftPlan(sessionId, draftPlan, checklist);
    }

    public Session approvePlan(String sessionId) {
        return planLifecycle.approvePlan(sessionId);
    }

    public Session autoApprovePlan(String sessionId, ExecutionPlan plan, List<Map<String, Object>> checklist) {
        return planLifecycle.autoApprovePlan(sessionId, plan, checklist);
    }

    public Session rebaseApprovedPlan(String sessionId, ExecutionPlan plan, List<Map<String, Object>> checklist) {
        return planLifecycle.rebaseApprovedPlan(sessionId, plan, checklist);
    }

    public Session mergeCompletionContractIntoScope(String sessionId, CompletionContract contract) {
        return planLifecycle.mergeCompletionContractIntoScope(sessionId, contract);
    }

    public Session rejectPlan(String sessionId, String reason) {
        return planLifecycle.rejectPlan(sessionId, reason);
    }

    /**
     * 拒绝执行计划，打开重规划入口
     *
     * @param sessionId 会话ID
     * @param rejectionReason 拒绝原因
     * @param feedbackPoints 反馈要点列表
     * @return 更新后的会话
     */
    public Session rejectPlanAndPrepareReplan(String sessionId, String rejectionReason, List<String> feedbackPoints) {
        return planLifecycle.rejectPlanAndPrepareReplan(sessionId, rejectionReason, feedbackPoints);
    }

    /**
     * 将当前计划标记为已取代：记录计划版本后清空计划、范围与清单。
     */
    public Session markPlanSuperseded(String sessionId, String reason) {
        // Runs inside the session lock, so the version is recorded and the plans are cleared as
        // one step.
        return mutateSession(sessionId, session -> {
            // Picks the approved plan first, then the current plan, then the draft, so the most
            // advanced plan is the one recorded.
            ExecutionPlan existing = session.getApprovedPlan() != null ? session.getApprovedPlan()
                    : session.getPlan() != null ? session.getPlan()
                    : session.getDraftPlan();
            // When there is no plan, nothing changes, but mutateSession still saves the session,
            // bumps its version and publishes an update.
            if (existing == null) return;
            // A blank or null reason is recorded as "superseded:incompatible_goal".
            String action = "superseded:" + (reason != null && !reason.isBlank() ? reason : "incompatible_goal");
            recordPlanVersion(session, existing, action);
            session.setApprovedPlan(null);
            session.setPlan(null);
            session.setDraftPlan(null);
            session.setPlanApprovalStatus("not_required");
            session.setScopeContract(null);
            session.setChecklist(new ArrayList<Map<String, Object>>());
        });
    }

    public Session revisePlan(String sessionId, String revisionRequest) {
        return planLifecycle.revisePlan(sessionId, revisionRequest);
    }

    public Session pauseForPlanEdit(String sessionId) {
        return planLifecycle.pauseForPlanEdit(sessionId);
    }

    public Session resumeFromPlanEdit(String sessionId) {
        return planLifecycle.resumeFromPlanEdit(sessionId);
    }

    public Session executePlanEditResume(String sessionId) {
        return planLifecycle.executePlanEditResume(sessionId);
    }

    public ExecutionPlan applyPlanMutation(String sessionId, Consumer<ExecutionPlan> mutation) {
        return planLifecycle.applyPlanMutation(sessionId, mutation);
    }

    // ========== 委托：交互 ==========

    public Session addPendingConfirmation(String sessionId, String confirmationId) {
        return interaction.addPendingConfirmation(sessionId, confirmationId);
    }

    public Session resolvePendingConfirmation(String sessionId, String confirmationId) {
        return interaction.resolvePendingConfirmation(sessionId, confirmationId);
    }

    public Session rejectPendingConfirmation(String sessionId, String confirmationId, String reason) {
        return interaction.rejectPendingConfirmation(sessionId, confirmationId, reason);
    }

    public Session applyApprovedScopeChange(String sessionId, Map<String, Object> confirmation) {
        return interaction.applyApprovedScopeChange(sessionId, confirmation);
    }

    public Session setResumeCheckpoint(String sessionId, String checkpointId) {
        return interaction.setResumeCheckpoint(sessionId, checkpointId);
    }

    /**
     * 消费 resume checkpoint
     */
    public String consumeResumeCheckpointId(String sessionId) {
        return interaction.consumeResumeCheckpointId(sessionId);
    }

    public boolean consumePlanEditResumeIntent(String sessionId) {
        return interaction.consumePlanEditResumeIntent(sessionId);
    }

    public Session setAwaitingAcceptance(String sessionId, String confirmationId) {
        return interaction.setAwaitingAcceptance(sessionId, confirmationId);
    }

    public Session acceptResult(String sessionId, String confirmationId) {
        return interaction.acceptResult(sessionId, confirmationId);
    }

    public Session rejectAcceptance(String sessionId, String confirmationId, String reason) {
        return interaction.rejectAcceptance(sessionId, confirmationId, reason);
    }

    // ===== 生命周期：目标重置、中断、恢复、删除 =====

    public Session resetPlanForNewGoal(String sessionId, String goal) {
        // Clears every plan, semantic, analysis, interaction and result field, so nothing from the
        // old goal carries over. The session then returns to planning with a draft status and an
        // empty execution view.
        return mutateSession(sessionId, session -> {
            String previousGoal = session.getGoal();
            session.setGoal(goal);
            session.setTitle(deriveSessionTitle(goal));
            session.setPlan(null);
            session.setDraftPlan(null);
            session.setApprovedPlan(null);
            session.setChecklist(new ArrayList<Map<String, Object>>());
            session.setScopeContract(null);
            session.setTaskProfileSnapshot(null);
            session.setCompletionContractSnapshot(null);
            session.setSemanticHintSnapshot(null);
            session.setSemanticPath(null);
            session.setMatchedDomain(null);
            session.setMatchedScenario(null);
            session.setAnalysisSessionId(null);
            session.setConclusionReady(null);
            session.setAnalysisCompleted(null);
            session.setPendingClarification(null);
            session.getPendingConfirmationIds().clear();
            session.setResumeCheckpointId(null);
            session.setResult(null);
            session.setError(null);
            session.setLatestProgressSnapshot(null);
            session.setArtifactSummaries(null);
            session.setCurrentResponseAnchorId(null);
            session.setExecutionView(new LinkedHashMap<String, Object>());
            session.clearPendingArchivedQueryResults();
            session.setMode("plan");
            session.setRunState("planning");
            session.setPlanApprovalStatus("draft");
            session.setStatus("active");

            // Adds a goal-update message only when a non-blank earlier goal existed and the new
            // goal differs, so the first goal or an unchanged goal adds nothing.
            if (previousGoal != null && !previousGoal.isBlank() && goal != null && !goal.equals(previousGoal)) {
                session.addMessage("user", "[goal_updated] " + goal);
            }
        });
    }

    /**
     * Stores the checkpoint and pauses the run. An unknown session is ignored without logging.
     */
    public void interruptSession(String sessionId, String checkpoint) {
        Session session = mutateSession(sessionId, current -> {
            current.setStatus("interrupted");
            current.setRunState("paused");
            current.setCheckpoint(checkpoint);
        });
        if (session == null) {
            return;
        }
        log.info("[SessionManager] Interrupted session: id={}", sessionId);
    }

    /**
     * Only interrupted sessions become active again. Any other status is returned unchanged, and
     * the stored checkpoint stays in place for the caller to read.
     */
    public Session resumeSession(String sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            log.warn("[SessionManager] Session not found for resume: {}", sessionId);
            return null;
        }

        // The read happens outside the lock, so the status can still change before the mutation
        // below takes it.
        if (!"interrupted".equals(session.getStatus())) {
            log.debug("[SessionManager] Session is not interrupted: {}", sessionId);
            return session;
        }

        session = mutateSession(sessionId, current -> current.setStatus("active"));
        log.info("[SessionManager] Resumed session: id={}, checkpoint={}", sessionId, session.getCheckpoint());
        return session;
    }

    /**
     * Removes the session's directory and then tombstones the id either way. The return value only
     * reports whether the disk removal succeeded, and the event published differs between the two
     * cases.
     */
    public boolean deleteSession(String sessionId) {
        boolean diskDeleted = false;
        try {
            // The directory path is formed from the raw id, so the id selects the folder under the
            // sessions root.
            workspaceService.deleteDirectory("sessions/" + sessionId);
            diskDeleted = true;
            log.info("[SessionManager] Deleted session: id={}", sessionId);
        } catch (Exception e) {
            log.warn("[SessionManager] Failed to delete session file: {}", e.getMessage());
        }

        if (diskDeleted) {
            deletedSessionIds.add(sessionId);
            activeSessions.remove(sessionId);
            sessionEventPublisher.publishDeleted(sessionId);
            return true;
        }

        // 磁盘删除失败时仍将 session 从内存中移除并标记为已删除，
        // 避免 getSession() 从磁盘重新加载。
        deletedSessionIds.add(sessionId);
        activeSessions.remove(sessionId);
        sessionEventPublisher.publishDeleteFailed(sessionId);
        log.error("[SessionManager] Session {} disk deletion failed — marked as deleted in memory, file may still exist on disk", sessionId);
        return false;
    }

    // ========== 消息管理（薄转发，保留公开API契约） ==========

    /**
     * 添加消息（自动持久化）
     */
    public void addMessage(String sessionId, String role, String content) {
        // Goes through mutateSession, so each message saves the whole session and publishes an
        // update event.
        mutateSession(sessionId, session -> session.addMessage(role, content));
    }

    /**
     * 添加消息（自动持久化，带元数据）
     */
    public void addMessage(String sessionId, String role, String content, Map<String, Object> metadata) {
        mutateSession(sessionId, session -> session.addMessage(role, content, metadata));
    }

    /**
     * 获取全量消息（包括已归档的）
     */
    public List<Map<String, Object>> getMessages(String sessionId) {
        // Fetching the session first means tombstoned or unknown ids give an empty list, not a
        // storage read.
        Session session = getSession(sessionId);
        if (session == null) {
            return Collections.emptyList();
        }
        if (persistenceService != null) {
            return persistenceService.getMessages(sessionId, session);
        }
        // Without persistence, only the in-memory messages can be returned, and they come back as
        // a copy.
        return new ArrayList<>(session.getMessages());
    }

    /**
     * 获取计划版本：优先返回归档版本，归档为空或读取失败时返回内存中的版本
     */
    public List<Map<String, Object>> getPlanVersions(String sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            return Collections.emptyList();
        }
        try {
            List<Map<String, Object>> archived = workspaceService.loadSessionPlanVersions(sessionId);
            // An empty archive is treated as "not archived yet", and the in-memory versions are
            // returned as a copy instead.
            return archived.isEmpty() ? new ArrayList<Map<String, Object>>(session.getPlanVersions()) : archived;
        } catch (Exception e) {
            log.debug("[SessionManager] Failed to load plan versions for session {}: {}", sessionId, e.getMessage());
            return new ArrayList<Map<String, Object>>(session.getPlanVersions());
        }
    }

    /**
     * 构建完整会话载荷（包含全量消息）
     */
    public Map<String, Object> buildFullSessionPayload(String sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            return null;
        }
        return buildFullSessionPayload(session);
    }

    /**
     * 获取轻量会话载荷
     */
    public Map<String, Object> buildLiveSessionPayload(String sessionId) {
        Session session = getSession(sessionId);
        if (session == null) {
            return null;
        }
        return session.toLivePayload();
    }

    /**
     * 查找可驱逐的终态会话
     */
    public List<String> findEvictableTerminalSessionIds(long cutoffMillis) {
        // Collects terminal sessions whose terminal time is at or before the cutoff. For example,
        // with a cutoff of 1000, a session that ended at 1000 is included and one that ended at
        // 1001 is not.
        List<String> evictable = new ArrayList<>();
        for (Session session : activeSessions.values()) {
            // Sessions without a terminal time are skipped before the terminal-state check runs.
            if (session == null || session.getTerminalAt() == null || session.getTerminalAt() > cutoffMillis) {
                continue;
            }
            if (!isTerminalSession(session)) {
                continue;
            }
            evictable.add(session.getId());
        }
        return evictable;
    }

    /**
     * 将已终结的会话从热缓存中驱逐
     */
    public void evictSessionFromMemory(String sessionId) {
        // Checks again whether the session is terminal, because it may have been revived after
        // findEvictableTerminalSessionIds listed it.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        Session session = activeSessions.get(sessionId);
        if (session == null || !isTerminalSession(session)) {
            return;
        }
        // The two-argument remove deletes the entry only while it still maps to this same
        // instance, so a session put back in the meantime is kept. An evicted session is not
        // tombstoned, so getSession can load it again from storage.
        activeSessions.remove(sessionId, session);
    }

    // ========== 内部方法 ==========

    /**
     * 原子化状态变更入口：获取会话 → 加锁变更 → 持久化 → 发布生命周期事件。
     * 所有状态变更公共方法必须通过此方法进入，不得旁路直连 session.stateLock。
     */
    private Session mutateSession(String sessionId, Consumer<Session> mutation) {
        // Loading through getSession means a cache miss is filled from storage, and tombstoned ids
        // return null without running the mutation.
        Session session = getSession(sessionId);
        if (session == null) {
            return null;
        }
        // Saving and publishing happen while the lock is still held, so two changes to the same
        // session are saved in the order they were applied.
        session.stateLock.lock();
        try {
            mutation.accept(session);
            persistAndPublish(session, SessionLifecycleEvent.Type.UPDATED, true);
            return session;
        } finally {
            session.stateLock.unlock();
        }
    }

    /**
     * Called both under the session lock and, from createSession, without it.
     */
    private void persistAndPublish(Session session, SessionLifecycleEvent.Type eventType, boolean touchTimestamp) {
        if (session == null) {
            return;
        }
        if (touchTimestamp) {
            session.setUpdatedAt(System.currentTimeMillis());
        }
        if (eventType == SessionLifecycleEvent.Type.CREATED || eventType == SessionLifecycleEvent.Type.UPDATED) {
            // Every created or updated event raises the state version by one, for example from 4
            // to 5. The delete and keepalive types do not.
            session.setStateVersion(session.getStateVersion() + 1L);
            session.setLastEventAt(System.currentTimeMillis());
        }
        // The execution-view metadata and plan projection are synced before saving, so the stored
        // state includes them.
        eventApplier.syncExecutionViewMetadata(session);
        eventApplier.syncExecutionViewPlanProjection(session);
        saveSession(session);
        publishLifecycleEvent(session, eventType);
    }

    /**
     * Turns the event type into the matching publisher call. A null type publishes nothing.
     */
    private void publishLifecycleEvent(Session session, SessionLifecycleEvent.Type eventType) {
        if (eventType == null) {
            return;
        }
        if (eventType == SessionLifecycleEvent.Type.CREATED) {
            sessionEventPublisher.publishCreated(session.getId());
            return;
        }
        if (eventType == SessionLifecycleEvent.Type.UPDATED) {
            sessionEventPublisher.publishUpdated(session.getId());
            return;
        }
        if (eventType == SessionLifecycleEvent.Type.DELETED) {
            sessionEventPublisher.publishDeleted(session.getId());
            return;
        }
        if (eventType == SessionLifecycleEvent.Type.KEEPALIVE) {
            // The keepalive event carries no session id, even though a session is passed in.
            sessionEventPublisher.publish(SessionLifecycleEvent.keepalive());
        }
    }

    /**
     * 记录计划版本
     */
    private void recordPlanVersion(Session session, ExecutionPlan plan, String action) {
        // Numbers versions from the session's count, so the first version is 1 and a session with
        // 3 versions records 4. The plan snapshot is stored as its map form, and the approval
        // status is read at the time of recording.
        if (plan == null) {
            return;
        }

        Map<String, Object> version = new LinkedHashMap<>();
        version.put("version", session.getPlanVersionCount() + 1);
        version.put("action", action);
        version.put("timestamp", System.currentTimeMillis());
        version.put("planSnapshot", plan.toMap());
        version.put("planApprovalStatus", session.getPlanApprovalStatus());
        session.addPlanVersion(version);

        log.debug("[SessionManager] Plan version recorded: v{}, action={}", version.get("version"), action);
    }

    private void applyExecutionEvent(Session session, String type, Map<String, Object> rawData) {
        eventApplier.applyExecutionEvent(session, type, rawData);
    }

    private boolean isTerminalSession(Session session) {
        return SessionStateSupport.isTerminalSession(session);
    }

    private String firstNonBlankString(Object... candidates) {
        return SessionStateSupport.firstNonBlankString(candidates);
    }

    private Object deepCopyObject(Object value) {
        return SessionStateSupport.deepCopyObject(value);
    }

    /**
     * 生成会话ID
     */
    private String generateSessionId(String type) {
        // LocalDateTime uses the server's default time zone for the date and minute parts.
        LocalDateTime now = LocalDateTime.now();
        String datePart = now.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String timePart = now.format(DateTimeFormatter.ofPattern("HHmm"));
        // Only the first 8 characters of the random UUID are used, so two ids created in the same
        // minute for the same type differ only by those characters.
        return type + "-" + datePart + "-" + timePart + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * 构建完整会话载荷
     */
    private Map<String, Object> buildFullSessionPayload(Session session) {
        // Starts from the live payload and adds the full message history, the plan versions and
        // the execution view.
        Map<String, Object> payload = session.toLivePayload();
        payload.put("detailStatus", "full");
        payload.put("messageCount", session.getMessageCount());
        payload.put("messages", getMessages(session.getId()));
        payload.put("planVersions", getPlanVersions(session.getId()));

        try {
            // Prefers the archived execution view and falls back to the in-memory view when the
            // archive is null or cannot be read. Either source goes through deepCopyObject before
            // it is put into the payload.
            Map<String, Object> archivedExecutionView = workspaceService.loadSessionExecutionView(session.getId());
            payload.put("executionView",
                    archivedExecutionView != null ? deepCopyObject(archivedExecutionView) : deepCopyObject(session.getExecutionView()));
        } catch (Exception e) {
            log.debug("[SessionManager] Failed to load execution view archive for session {}: {}", session.getId(), e.getMessage());
            payload.put("executionView", deepCopyObject(session.getExecutionView()));
        }
        return payload;
    }

    /**
     * Does nothing without a persistence service, so changes then stay only in memory.
     */
    private void saveSession(Session session) {
        if (persistenceService != null) {
            persistenceService.saveSession(session);
        }
    }

    /**
     * Without a persistence service this returns null, so getSession can only find cached
     * sessions.
     */
    private Session loadSession(String sessionId) {
        if (persistenceService != null) {
            return persistenceService.loadSession(sessionId);
        }
        return null;
    }
}
