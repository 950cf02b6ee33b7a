/*
 * Keeps analysis sessions in an in-memory map and mirrors changes made through its methods into
 * AnalysisSessionStorage as appended entries, so a session can be rebuilt after it leaves the map.
 * Creation, update and completion each append a full serialized snapshot as a meta entry;
 * hypotheses and evidence are appended as their own entries, and completion adds a conclusion
 * entry. Lookups check the map first and fall back to loading and rebuilding from storage, caching
 * the result. Write failures are logged and swallowed, so memory can hold state that storage
 * lacks. Cleanup and clearCache shrink only the map; persisted data stays until deleteSession.
 */
package com.mivelor.server.agent.insight;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 分析会话管理器
 *
 * <p>管理分析会话的生命周期，使用 AnalysisSessionStorage 进行持久化存储。</p>
 *
 */
@Service
public class AnalysisSessionManager {

    private static final Logger log = LoggerFactory.getLogger(AnalysisSessionManager.class);

    private final AnalysisSessionStorage storage;
    /**
     * Built here rather than injected, so it carries Jackson defaults; it turns sessions and
     * conclusions into Map<String, Object> payloads for entries.
     */
    private final ObjectMapper objectMapper;

    /**
     * 活跃会话缓存
     *
     * <p>内存中的会话对象，用于快速访问正在进行的会话。</p>
     * <p>会话完成后仍会缓存一段时间（默认1小时）。</p>
     */
    private final Map<String, AnalysisSession> activeSessions = new ConcurrentHashMap<>();

    public AnalysisSessionManager(AnalysisSessionStorage storage) {
        this.storage = storage;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * 创建分析会话
     *
     * <p>立即持久化会话元数据。</p>
     *
     * @param question 问题
     * @param domain   业务域
     * @return 分析会话
     */
    public AnalysisSession createSession(String question, String domain) {
        String sessionId = generateSessionId();
        long now = System.currentTimeMillis();

        AnalysisSession session = AnalysisSession.builder()
                .id(sessionId)
                .originalQuestion(question)
                .domain(domain)
                .startedAt(now)
                .build();

        // 持久化会话元数据
        try {
            // The empty TypeReference infers Map<String, Object> from the target, giving a
            // snapshot of the session as it is at this moment.
            Map<String, Object> sessionData = objectMapper.convertValue(session, new TypeReference<>() {});
            AnalysisSessionEntry entry = AnalysisSessionEntry.sessionMeta(
                    sessionId, now, sessionData);
            // Persisting happens before caching; if it fails the session is still cached and
            // returned, so it works in this process but cannot be restored once evicted.
            storage.appendEntrySync(sessionId, entry);
        } catch (Exception e) {
            log.error("[AnalysisSessionManager] Failed to persist session: {}", sessionId, e);
        }

        activeSessions.put(sessionId, session);

        log.info("[AnalysisSessionManager] Session created: id={}, domain={}, question={}",
                sessionId, domain, question);
        return session;
    }

    /**
     * 创建分析会话（带 InsightContext）
     *
     * @param question 问题
     * @param domain   业务域
     * @param insightContext 洞察上下文
     * @return 分析会话
     */
    public AnalysisSession createSession(String question, String domain,
                                          AgentInsightContext insightContext) {
        // The plain overload has already appended a meta entry without sessionId or userId, so
        // with a context a second full snapshot follows through updateSession.
        AnalysisSession session = createSession(question, domain);
        if (insightContext != null) {
            // sessionId is a separate field from id; the generated id stays the cache and storage
            // key, while userId set here is what getSessionsByUser filters on.
            session.setSessionId(insightContext.getSessionId());
            session.setUserId(insightContext.getUserId());
            updateSession(session);
        }
        return session;
    }

    /**
     * 获取分析会话
     *
     * <p>先从内存缓存查找，未命中则尝试从持久化存储恢复。</p>
     *
     * @param sessionId 会话ID
     * @return 分析会话（可能为null）
     */
    public AnalysisSession getSession(String sessionId) {
        AnalysisSession session = activeSessions.get(sessionId);
        if (session != null) {
            return session;
        }
        // A cache miss goes to storage, and restoreSession returns null when nothing is persisted.
        return restoreSession(sessionId);
    }

    /**
     * 更新分析会话
     *
     * <p>持久化会话状态变更。</p>
     *
     * @param session 分析会话
     * @return 更新后的会话
     */
    public AnalysisSession updateSession(AnalysisSession session) {
        // A null session returns null; a session without id is returned unchanged and is neither
        // cached nor persisted.
        if (session == null || session.getId() == null) {
            log.warn("[AnalysisSessionManager] Cannot update session: null or missing id");
            return session;
        }

        // Replaces whatever object was cached under this id, so the passed instance becomes the
        // one later lookups return.
        activeSessions.put(session.getId(), session);

        try {
            Map<String, Object> sessionData = objectMapper.convertValue(session, new TypeReference<>() {});
            AnalysisSessionEntry entry = AnalysisSessionEntry.sessionMeta(
                    session.getId(), System.currentTimeMillis(), sessionData);
            storage.appendEntrySync(session.getId(), entry);
        } catch (Exception e) {
            log.error("[AnalysisSessionManager] Failed to persist session update: {}", session.getId(), e);
        }

        log.debug("[AnalysisSessionManager] Session updated: id={}", session.getId());
        return session;
    }

    /**
     * 添加假设到会话
     *
     * <p>持久化假设条目。</p>
     *
     * @param sessionId  会话ID
     * @param hypothesis 假设
     */
    public void addHypothesis(String sessionId, Hypothesis hypothesis) {
        // getSession may rebuild the session from storage, so adding to an evicted session first
        // restores it.
        AnalysisSession session = getSession(sessionId);
        if (session == null) {
            log.warn("[AnalysisSessionManager] Session not found: {}", sessionId);
            return;
        }

        // Memory is updated before the write, so a failed append leaves the hypothesis in memory
        // only.
        session.addHypothesis(hypothesis);

        try {
            // Only the hypothesis itself is appended, not a fresh meta snapshot.
            AnalysisSessionEntry entry = AnalysisSessionEntry.hypothesis(sessionId, hypothesis);
            storage.appendEntrySync(sessionId, entry);
        } catch (Exception e) {
            log.error("[AnalysisSessionManager] Failed to persist hypothesis: {}", hypothesis.getId(), e);
        }

        log.debug("[AnalysisSessionManager] Hypothesis added: sessionId={}, hypothesisId={}",
                sessionId, hypothesis.getId());
    }

    /**
     * 添加证据到会话
     *
     * <p>持久化证据条目。</p>
     *
     * @param sessionId 会话ID
     * @param evidence  证据
     */
    public void addEvidence(String sessionId, Evidence evidence) {
        AnalysisSession session = getSession(sessionId);
        if (session == null) {
            log.warn("[AnalysisSessionManager] Session not found: {}", sessionId);
            return;
        }

        session.addEvidence(evidence);

        try {
            // As with hypotheses, only the evidence entry is written; the in-memory session
            // already holds it.
            AnalysisSessionEntry entry = AnalysisSessionEntry.evidence(sessionId, evidence);
            storage.appendEntrySync(sessionId, entry);
        } catch (Exception e) {
            log.error("[AnalysisSessionManager] Failed to persist evidence: {}", evidence.getId(), e);
        }

        log.debug("[AnalysisSessionManager] Evidence added: sessionId={}, evidenceId={}",
                sessionId, evidence.getId());
    }

    /**
     * 完成分析会话
     *
     * <p>持久化最终状态和结论。</p>
     *
     * @param sessionId    会话ID
     * @param conclusion   结论
     * @return 完成后的会话
     */
    public AnalysisSession completeSession(String sessionId, AnalysisConclusion conclusion) {
        AnalysisSession session = getSession(sessionId);
        if (session == null) {
            log.warn("[AnalysisSessionManager] Session not found: {}", sessionId);
            return null;
        }

        // The conclusion is set before complete() so the snapshot below captures both the
        // conclusion and the completed state.
        session.setConclusion(conclusion);
        session.complete();

        // 持久化最终状态
        try {
            // Separate try blocks mean a failed meta write does not stop the conclusion entry from
            // being appended.
            Map<String, Object> sessionData = objectMapper.convertValue(session, new TypeReference<>() {});
            AnalysisSessionEntry metaEntry = AnalysisSessionEntry.sessionMeta(
                    sessionId, System.currentTimeMillis(), sessionData);
            storage.appendEntrySync(sessionId, metaEntry);
        } catch (Exception e) {
            log.error("[AnalysisSessionManager] Failed to persist session state: {}", sessionId, e);
        }

        // 持久化结论条目
        try {
            Map<String, Object> conclusionData = objectMapper.convertValue(conclusion, new TypeReference<>() {});
            AnalysisSessionEntry entry = AnalysisSessionEntry.conclusion(
                    sessionId, "conclusion_" + System.currentTimeMillis(), conclusionData);
            storage.appendEntrySync(sessionId, entry);
        } catch (Exception e) {
            log.error("[AnalysisSessionManager] Failed to persist conclusion: {}", sessionId, e);
        }

        log.info("[AnalysisSessionManager] Session completed: id={}, hypotheses={}, evidences={}, confidence={}",
                sessionId, session.getHypotheses().size(), session.getEvidences().size(),
                session.getOverallConfidence());
        return session;
    }

    /**
     * 删除分析会话
     *
     * <p>删除内存缓存和持久化数据。</p>
     *
     * @param sessionId 会话ID
     */
    public void deleteSession(String sessionId) {
        // The map entry goes first; storage.deleteSession is not wrapped, so if it throws the
        // session is gone from memory but getSession could still restore it.
        activeSessions.remove(sessionId);
        storage.deleteSession(sessionId);
        log.info("[AnalysisSessionManager] Session deleted: id={}", sessionId);
    }

    /**
     * 从持久化存储恢复会话
     *
     * @param sessionId 会话ID
     * @return 恢复的会话（可能为null）
     */
    public AnalysisSession restoreSession(String sessionId) {
        // 如果已在缓存中，直接返回
        if (activeSessions.containsKey(sessionId)) {
            return activeSessions.get(sessionId);
        }

        // 从持久化存储恢复
        List<AnalysisSessionEntry> entries = storage.loadEntries(sessionId);
        // No entries means nothing to rebuild, so null is returned without caching.
        if (entries.isEmpty()) {
            log.debug("[AnalysisSessionManager] No persisted session found: {}", sessionId);
            return null;
        }

        // rebuildSession may yield null; then nothing is cached and null is returned.
        AnalysisSession session = storage.rebuildSession(entries);
        if (session != null) {
            // Cached under the requested id, not session.getId().
            activeSessions.put(sessionId, session);
            log.info("[AnalysisSessionManager] Session restored: id={}, hypotheses={}, evidences={}",
                    sessionId, session.getHypotheses().size(), session.getEvidences().size());
        }
        return session;
    }

    /**
     * 获取指定用户的所有活跃会话
     *
     * @param userId 用户ID
     * @return 会话列表
     */
    public List<AnalysisSession> getSessionsByUser(String userId) {
        // Only cached sessions are searched; persisted sessions not in the map are left out.
        // userId must be non-null.
        return activeSessions.values().stream()
                .filter(s -> userId.equals(s.getUserId()))
                .toList();
    }

    /**
     * 获取指定业务域的所有活跃会话
     *
     * @param domain 业务域
     * @return 会话列表
     */
    public List<AnalysisSession> getSessionsByDomain(String domain) {
        // Same as by user: map only, and domain must be non-null.
        return activeSessions.values().stream()
                .filter(s -> domain.equals(s.getDomain()))
                .toList();
    }

    /**
     * 列出所有持久化会话
     *
     * @return 会话摘要列表
     */
    public List<AnalysisSessionStorage.SessionSummary> listAllSessions() {
        // Reads storage, so it also covers sessions already evicted from the cache.
        return storage.listSessions();
    }

    /**
     * 清理过期会话缓存
     *
     * <p>移除完成超过1小时的会话，以及开始超过2小时仍未完成的会话。</p>
     */
    public void cleanupExpiredSessions() {
        long now = System.currentTimeMillis();
        // 3600000 ms is 60 × 60 × 1000, one hour.
        long expirationThreshold = 3600000; // 1小时

        // removeIf on a ConcurrentHashMap entry set removes entries in place.
        activeSessions.entrySet().removeIf(entry -> {
            AnalysisSession session = entry.getValue();
            if (session.getCompletedAt() != null) {
                // The comparison is strict: a session completed at time T is kept at T + 3600000
                // and removed at T + 3600001.
                return (now - session.getCompletedAt()) > expirationThreshold;
            }
            // 未完成的会话超过2小时也清理
            return (now - session.getStartedAt()) > (expirationThreshold * 2);
        });

        log.info("[AnalysisSessionManager] Cleanup completed, active sessions: {}",
                activeSessions.size());
    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        // Only the map is emptied; later getSession calls rebuild sessions from storage.
        activeSessions.clear();
    }

    /**
     * 获取活跃会话数量
     *
     * @return 数量
     */
    public int getActiveSessionCount() {
        return activeSessions.size();
    }

    /**
     * 同步刷新所有缓冲数据
     */
    public void flushAll() {
        // Delegates to storage.flushAll.
        storage.flushAll();
    }

    /**
     * 生成会话ID
     *
     * @return 会话ID
     */
    private String generateSessionId() {
        // Ids look like "AS_<millis>_<n>" with n from 0 to 9999; they are not checked against
        // existing sessions.
        return "AS_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000);
    }
}
