/*
 * Holds in-memory, per-session agent state in six concurrent maps keyed by session id: the running
 * ReActLoop, checkpoints, AgentContext, current ConversationRecord, turn history and cached
 * schemas. Each kind has its own get, put or compute, and remove methods, so callers decide when
 * each piece is created and dropped, and evictAll drops every piece for one session at once.
 * Getters return null for unknown sessions, except getCheckpoints, which returns an empty list.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.dto.ConversationRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * 代理会话状态管理器
 * 
 * 按会话管理：
 * - ReActLoop 活动循环
 * - Checkpoint 存储
 * - Agent 上下文、对话记录、会话历史和 schema 缓存
 */
@Component
public class AgentSessionState {

    private final Map<String, ReActLoop> activeLoops = new ConcurrentHashMap<>();
    private final Map<String, List<Checkpoint>> sessionCheckpoints = new ConcurrentHashMap<>();
    private final Map<String, AgentContext> sessionContexts = new ConcurrentHashMap<>();
    private final Map<String, ConversationRecord> currentConversations = new ConcurrentHashMap<>();
    private final Map<String, List<SessionTurnRecord>> sessionHistory = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> sessionSchemas = new ConcurrentHashMap<>();

    // ═══════════════════════════════════════════════════════════════════
    // REACT LOOP
    // ═══════════════════════════════════════════════════════════════════

    public ReActLoop getActiveLoop(final String sessionId) {
        return activeLoops.get(sessionId);
    }

    public void putActiveLoop(final String sessionId, final ReActLoop loop) {
        activeLoops.put(sessionId, loop);
    }

    /**
     * Two-argument remove deletes the entry only if it still maps to this exact loop, so a loop
     * finishing after a newer one was registered for the same session cannot remove the newer one;
     * the result says whether anything was removed.
     */
    public boolean removeActiveLoop(final String sessionId, final ReActLoop loop) {
        return activeLoops.remove(sessionId, loop);
    }

    public boolean containsActiveLoop(final String sessionId) {
        return activeLoops.containsKey(sessionId);
    }

    // ═══════════════════════════════════════════════════════════════════
    // CHECKPOINT
    // ═══════════════════════════════════════════════════════════════════

    public List<Checkpoint> getCheckpoints(final String sessionId) {
        // Returns an immutable empty list for unknown sessions, so callers can iterate without a
        // null check but cannot add to it; addCheckpoint is the way to append.
        return sessionCheckpoints.getOrDefault(sessionId, Collections.emptyList());
    }

    public void addCheckpoint(final String sessionId, final Checkpoint cp) {
        // CopyOnWriteArrayList lets readers iterate a session's checkpoints while another thread
        // appends, at the cost of copying the array on each add; insertion order is kept, which
        // the last-checkpoint lookups below rely on.
        sessionCheckpoints.computeIfAbsent(sessionId, k -> new CopyOnWriteArrayList<>()).add(cp);
    }

    public List<Checkpoint> getCheckpointList(final String sessionId) {
        // Unlike getCheckpoints, this returns null when the session has no list, and otherwise
        // returns the stored list itself.
        return sessionCheckpoints.get(sessionId);
    }

    public void removeCheckpoints(final String sessionId) {
        sessionCheckpoints.remove(sessionId);
    }

    public int estimateCheckpointStepIndex(final String sessionId) {
        final List<Checkpoint> existing = sessionCheckpoints.get(sessionId);
        if (existing == null || existing.isEmpty()) return 0;
        // Takes the step index of the most recently added checkpoint, not the largest: checkpoints
        // added with steps 2, 5, 3 give 3; a session with none gives 0.
        return existing.get(existing.size() - 1).getStepIndex();
    }

    public String getLastCheckpointId(final String sessionId) {
        final List<Checkpoint> checkpoints = sessionCheckpoints.get(sessionId);
        if (checkpoints != null && !checkpoints.isEmpty()) {
            return checkpoints.get(checkpoints.size() - 1).getId();
        }
        // Null when the session has no checkpoints, mirroring the 0 default above.
        return null;
    }

    // ═══════════════════════════════════════════════════════════════════
    // AGENT CONTEXT
    // ═══════════════════════════════════════════════════════════════════

    public AgentContext getSessionContext(final String sessionId) {
        return sessionContexts.get(sessionId);
    }

    public void putSessionContext(final String sessionId, final AgentContext ctx) {
        sessionContexts.put(sessionId, ctx);
    }

    public void removeSessionContext(final String sessionId) {
        sessionContexts.remove(sessionId);
    }

    // ═══════════════════════════════════════════════════════════════════
    // CONVERSATION
    // ═══════════════════════════════════════════════════════════════════

    public ConversationRecord getConversation(final String sessionId) {
        return currentConversations.get(sessionId);
    }

    public void putConversation(final String sessionId, final ConversationRecord conv) {
        currentConversations.put(sessionId, conv);
    }

    public void removeConversation(final String sessionId) {
        currentConversations.remove(sessionId);
    }

    // ═══════════════════════════════════════════════════════════════════
    // SESSION HISTORY
    // ═══════════════════════════════════════════════════════════════════

    public List<SessionTurnRecord> getSessionHistory(final String sessionId) {
        return sessionHistory.get(sessionId);
    }

    public List<SessionTurnRecord> computeSessionHistory(final String sessionId) {
        // Each single add or get on the synchronized list takes the list's lock, but iteration is
        // not covered, so code that loops over the history must synchronize on the list itself.
        return sessionHistory.computeIfAbsent(sessionId,
            k -> Collections.synchronizedList(new ArrayList<>()));
    }

    public void removeSessionHistory(final String sessionId) {
        sessionHistory.remove(sessionId);
    }

    // ═══════════════════════════════════════════════════════════════════
    // SCHEMA CACHE
    // ═══════════════════════════════════════════════════════════════════

    public Map<String, Map<String, Object>> getSessionSchemas(final String sessionId) {
        return sessionSchemas.get(sessionId);
    }

    public Map<String, Map<String, Object>> computeSessionSchemas(final String sessionId) {
        // The inner map is concurrent so schema entries can be added and read from several
        // threads; the same instance is returned on every call until removeSessionSchemas or
        // evictAll.
        return sessionSchemas.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<>());
    }

    public void removeSessionSchemas(final String sessionId) {
        sessionSchemas.remove(sessionId);
    }

    // ═══════════════════════════════════════════════════════════════════
    // CLEANUP
    // ═══════════════════════════════════════════════════════════════════

    public void evictAll(final String sessionId) {
        // Unlike removeActiveLoop, this removes whatever loop is registered, and the six removals
        // are separate steps, so a concurrent reader can see some maps already cleared and others
        // not yet.
        activeLoops.remove(sessionId);
        currentConversations.remove(sessionId);
        sessionContexts.remove(sessionId);
        sessionSchemas.remove(sessionId);
        sessionHistory.remove(sessionId);
        sessionCheckpoints.remove(sessionId);
    }
}
