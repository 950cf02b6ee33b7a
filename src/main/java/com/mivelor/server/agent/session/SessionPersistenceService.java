/*
 * Stores agent sessions in workspace storage as append-only archives (messages, plan versions,
 * query results, execution view) plus a snapshot state map, and rebuilds sessions from that
 * snapshot. saveSession runs the archive writers in a fixed order and then writes the snapshot.
 * Session counters (persisted message count, persisted plan version count), the pending query
 * result map and the reset flag record what is already written, so each save appends only the new
 * records. loadSession falls back to the previous snapshot, resets those counters from the loaded
 * counts, moves legacy inline data into archives, and rewrites the primary snapshot when it
 * migrated or recovered.
 */
package com.mivelor.server.agent.session;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean built with constructor injection of WorkspaceService, while the metrics service is
 * field-injected and optional.
 */
@Service
public class SessionPersistenceService {
    private static final Logger log = LoggerFactory.getLogger(SessionPersistenceService.class);

    /**
     * Archive name checked during legacy migration so plan versions already held in their own
     * archive are not overwritten.
     */
    private static final String ARCHIVE_PLAN_VERSIONS = "plan-versions.ndjson";
    private static final String ARCHIVE_QUERY_RESULTS = "query-results/";

    private final WorkspaceService workspaceService;
    /**
     * Default-configured mapper used only to measure the snapshot size for metrics, not to write
     * the snapshot.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * With required = false the field stays null when no such bean exists, which is why
     * saveSession checks it before use.
     */
    @Autowired(required = false)
    private AgentRunMetricsService metricsService;

    public SessionPersistenceService(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    /**
     * Messages are appended before trimHotMessagesAfterPersistence so the hot list is trimmed only
     * after its new entries have been sent to the archive. The archive writers log their own write
     * failures instead of throwing, so a failed archive does not stop the snapshot write.
     */
    public void saveSession(Session session) {
        persistMessageArchiveWithPerRecordCommit(session);
        session.trimHotMessagesAfterPersistence();
        persistPlanVersionArchiveWithPerRecordCommit(session);
        persistQueryResultArchives(session);
        persistExecutionViewArchive(session);

        // The state map is built once and used both for the size metric and for the write, so both
        // see the same content.
        Map<String, Object> state = session.toPersistedStateMap();
        // AgentRunMetricsService: 记录快照 JSON 序列化字节数
        if (metricsService != null && session.getId() != null) {
            // Serialization here only estimates the byte size, and a failure is logged at debug
            // level without affecting the save.
            try {
                String json = objectMapper.writeValueAsString(state);
                long bytes = json.getBytes(StandardCharsets.UTF_8).length;
                metricsService.recordSnapshotBytes(session.getId(), bytes);
            } catch (Exception e) {
                log.debug("[SessionPersistence] Failed to estimate snapshot bytes: {}", e.getMessage());
            }
        }
        // A snapshot write failure is logged and swallowed, so callers get no signal that the save
        // failed.
        try {
            workspaceService.saveSessionState(session.getId(), state);
        } catch (Exception e) {
            log.error("[SessionPersistence] Failed to write snapshot for session {}: {}",
                session.getId(), e.getMessage());
        }
    }

    /**
     * Returns null when neither snapshot yields a non-empty map, or when rebuilding or migration
     * throws.
     */
    public Session loadSession(String sessionId) {
        Map<String, Object> state = null;
        boolean primaryFailed = false;
        try {
            state = workspaceService.loadSessionState(sessionId);
            // An empty primary map is treated like a corrupt one: primaryFailed is set so the
            // fallback is logged as a recovery.
            if (state != null && state.isEmpty()) {
                primaryFailed = true;
                state = null;
            }
        } catch (Exception e) {
            primaryFailed = true;
            log.warn("[SessionPersistence] Primary snapshot corrupted for session {}, falling back to previous: {}",
                sessionId, e.getMessage());
        }
        boolean recoveredFromPrev = false;
        // Fall back to the previous snapshot when the primary one is missing, empty or unreadable
        if (state == null) {
            try {
                state = workspaceService.loadPreviousSessionState(sessionId);
                if (state != null && state.isEmpty()) {
                    state = null;
                }
            } catch (Exception e) {
                log.warn("[SessionPersistence] Previous snapshot also unavailable for session {}: {}",
                    sessionId, e.getMessage());
            }
            if (state == null) return null;
            recoveredFromPrev = true;
            // primaryFailed separates an unreadable or empty primary from a primary that simply
            // returned null.
            if (primaryFailed) {
                log.warn("[SessionPersistence] Recovered session {} from previous snapshot (data may be slightly stale)",
                    sessionId);
            } else {
                log.info("[SessionPersistence] Session {} only has previous snapshot, recovering from prev", sessionId);
            }
        }
        try {
            Session session = Session.fromMap(state);
            // Persisted counters are set to the loaded counts, so the next save appends only
            // records added after load; with a messageCount of 40, only message 41 and later are
            // appended.
            session.setPersistedMessageCount((int) session.getMessageCount());
            session.setPersistedPlanVersionCount(session.getPlanVersionCount());
            // Clearing the flag makes the next execution view save merge into the stored archive
            // instead of replacing it.
            session.setResetExecutionViewArchive(false);
            // Migration may replace messages, plan versions, execution view and query results on
            // the session, and any exception it throws ends in the catch below.
            boolean migrated = migrateLegacySessionState(sessionId, state, session);
            // Runs after migration so the rewritten snapshot carries the migrated state.
            repairPersistedSnapshotBestEffort(session, migrated, recoveredFromPrev);
            return session;
        } catch (Exception e) {
            log.warn("[SessionPersistence] Failed to reconstruct session {}: {}", sessionId, e.getMessage());
            return null;
        }
    }

    /**
     * Does nothing unless the session was migrated or recovered. Recovery takes precedence: a
     * recovered session goes through restorePrimarySessionState even if it was also migrated. A
     * failure is only logged, so loadSession still returns the session.
     */
    void repairPersistedSnapshotBestEffort(Session session, boolean migrated, boolean recoveredFromPrev) {
        if (session == null || (!migrated && !recoveredFromPrev)) return;
        try {
            if (recoveredFromPrev) {
                workspaceService.restorePrimarySessionState(session.getId(), session.toPersistedStateMap());
            } else {
                workspaceService.saveSessionState(session.getId(), session.toPersistedStateMap());
            }
        } catch (Exception e) {
            log.warn("[SessionPersistence] Session {} reconstructed but failed to repair primary snapshot: {}",
                session.getId(), e.getMessage());
        }
    }

    /**
     * Appends the pending tail of the hot message list one record at a time. Example: messageCount
     * 50, persisted 45, hot list 10 gives pending 5, start 5, so indexes 5 to 9 are appended. If
     * pending is 12 but only 10 are hot, start is 0 and only those 10 can be written.
     */
    public void persistMessageArchiveWithPerRecordCommit(Session session) {
        long pendingCount = session.getMessageCount() - session.getPersistedMessageCount();
        if (pendingCount <= 0) return;
        // Ids are assigned before appending so archived records carry the ids that getMessages
        // merges on.
        session.ensureMessageIds();
        List<Map<String, Object>> hotMessages = session.getMessages();
        int hotSize = hotMessages != null ? hotMessages.size() : 0;
        int delta = (int) Math.min(pendingCount, hotSize);
        int start = Math.max(0, hotSize - delta);
        long committedCount = session.getPersistedMessageCount();
        for (int index = start; index < hotSize; index++) {
            try {
                workspaceService.appendSessionMessage(session.getId(), hotMessages.get(index));
                committedCount += 1L;
                // The counter advances after every successful append, so a failure leaves it at
                // the last committed record and the next save resumes from there.
                session.setPersistedMessageCount((int) committedCount);
            } catch (Exception e) {
                log.error("[SessionPersistence] Failed to append message {} for session {}: {}",
                    index, session.getId(), e.getMessage());
                // Returning here skips the final assignment, keeping the counter at the failed
                // position.
                return;
            }
        }
        // Sets the counter to the full total, which also covers pending messages that were no
        // longer in the hot list.
        session.setPersistedMessageCount((int) session.getMessageCount());
    }

    /**
     * Same per-record commit scheme as the message archive. A null plan version list returns
     * without changing the counter.
     */
    public void persistPlanVersionArchiveWithPerRecordCommit(Session session) {
        int pendingCount = session.getPlanVersionCount() - session.getPersistedPlanVersionCount();
        if (pendingCount <= 0) return;
        List<Map<String, Object>> hotPlanVersions = session.getPlanVersions();
        if (hotPlanVersions == null) return;
        int hotSize = hotPlanVersions.size();
        int delta = Math.min(pendingCount, hotSize);
        int start = Math.max(0, hotSize - delta);
        int committed = session.getPersistedPlanVersionCount();
        for (int index = start; index < hotSize; index++) {
            try {
                workspaceService.appendSessionPlanVersion(session.getId(), hotPlanVersions.get(index));
                committed += 1;
                session.setPersistedPlanVersionCount(committed);
            } catch (Exception e) {
                log.error("[SessionPersistence] Failed to append plan version {} for session {}: {}",
                    index, session.getId(), e.getMessage());
                return;
            }
        }
        session.setPersistedPlanVersionCount(session.getPlanVersionCount());
    }

    /**
     * The pending map is cleared only when every entry was written. A failure leaves the whole map
     * in place, so entries written before it are written again on the next save.
     */
    public void persistQueryResultArchives(Session session) {
        if (session.getPendingArchivedQueryResults().isEmpty()) return;
        for (Map.Entry<String, Map<String, Object>> entry : session.getPendingArchivedQueryResults().entrySet()) {
            try {
                workspaceService.saveSessionQueryResult(session.getId(), entry.getKey(), entry.getValue());
            } catch (Exception e) {
                log.error("[SessionPersistence] Failed to archive query result {} for session {}: {}",
                    entry.getKey(), session.getId(), e.getMessage());
                return;
            }
        }
        session.clearPendingArchivedQueryResults();
    }

    /**
     * A non-empty current view is merged into the stored archive, or into an empty base when the
     * reset flag is set, then saved. A null or empty view writes an empty archive only when the
     * reset flag is set.
     */
    public void persistExecutionViewArchive(Session session) {
        Map<String, Object> currentView = session.getExecutionView();
        if (currentView != null && !currentView.isEmpty()) {
            try {
                Map<String, Object> base = session.isResetExecutionViewArchive()
                    ? new LinkedHashMap<>()
                    : workspaceService.loadSessionExecutionView(session.getId());
                Map<String, Object> merged = mergeExecutionViewArchive(base, currentView);
                workspaceService.saveSessionExecutionView(session.getId(), merged);
                // The flag is cleared only after a successful save, so a failed reset is retried
                // by the next save.
                session.setResetExecutionViewArchive(false);
            } catch (Exception e) {
                log.error("[SessionPersistence] Failed to persist execution view archive for session {}: {}",
                    session.getId(), e.getMessage());
            }
            // Returning here keeps a failed merge from falling through to the reset branch. The
            // flag stays set for the next attempt.
            return;
        }
        if (session.isResetExecutionViewArchive()) {
            try {
                workspaceService.saveSessionExecutionView(session.getId(), Collections.emptyMap());
                session.setResetExecutionViewArchive(false);
            } catch (Exception e) {
                log.error("[SessionPersistence] Failed to reset execution view archive for session {}: {}",
                    session.getId(), e.getMessage());
            }
        }
    }

    /**
     * Copies data that a legacy snapshot held inline into separate archives, each only when that
     * archive does not exist yet, so repeated loads do not overwrite archives. Empty message and
     * plan version lists are not migrated. Returns true when anything was rewritten, which
     * triggers the snapshot repair.
     */
    public boolean migrateLegacySessionState(String sessionId, Map<String, Object> state, Session session) throws Exception {
        boolean migrated = false;
        if (state.get("messages") instanceof List<?> messages && !workspaceService.sessionArchiveExists(sessionId, "messages.ndjson")) {
            // Inline messages get missing ids numbered from ordinal 1, since they are the whole
            // history.
            List<Map<String, Object>> fullMessages = normalizePersistedMessages(sessionId, new ArrayList<>((List<Map<String, Object>>) messages), 1L);
            if (!fullMessages.isEmpty()) {
                workspaceService.saveSessionMessages(sessionId, fullMessages);
                // The count becomes the inline list size because every inline message is now
                // archived.
                session.setMessageCount(fullMessages.size());
                session.setMessages(fullMessages);
                session.setPersistedMessageCount((int) session.getMessageCount());
                migrated = true;
            }
        }
        if (state.get("planVersions") instanceof List<?> planVersions && !workspaceService.sessionArchiveExists(sessionId, ARCHIVE_PLAN_VERSIONS)) {
            List<Map<String, Object>> fullPlanVersions = new ArrayList<>((List<Map<String, Object>>) planVersions);
            if (!fullPlanVersions.isEmpty()) {
                workspaceService.saveSessionPlanVersions(sessionId, fullPlanVersions);
                session.setPlanVersions(fullPlanVersions);
                session.setPersistedPlanVersionCount(fullPlanVersions.size());
                migrated = true;
            }
        }
        if (state.get("executionView") instanceof Map<?, ?> executionView && !workspaceService.sessionArchiveExists(sessionId, "execution-view.json")) {
            Map<String, Object> fullExecutionView = new LinkedHashMap<>((Map<String, Object>) executionView);
            workspaceService.saveSessionExecutionView(sessionId, fullExecutionView);
            session.setExecutionView(fullExecutionView);
            session.setResetExecutionViewArchive(false);
            migrated = true;
        }
        // Each non-null entry takes one of three paths. If it has no resultRef but has rows, the
        // full result is archived under a generated ref and replaced by its summary. If it has a
        // resultRef, it is kept as it is. Otherwise it is summarized without a ref. Example: entry
        // 0 with two columns and 30 rows becomes ref "legacy-0-<millis>" with columnCount 2,
        // rowCount 30 and 20 preview rows.
        if (state.get("queryResults") instanceof List<?> queryResults) {
            List<Map<String, Object>> rawQueryResults = new ArrayList<>((List<Map<String, Object>>) queryResults);
            List<Map<String, Object>> normalized = new ArrayList<>();
            boolean queryResultsMigrated = false;
            int legacyIndex = 0;
            for (Map<String, Object> queryResult : rawQueryResults) {
                // Null entries are dropped and do not advance legacyIndex.
                if (queryResult == null) continue;
                String resultRef = queryResult.get("resultRef") != null ? String.valueOf(queryResult.get("resultRef")) : null;
                if ((resultRef == null || resultRef.isBlank()) && queryResult.containsKey("rows")) {
                    resultRef = "legacy-" + legacyIndex + "-" + System.currentTimeMillis();
                    Map<String, Object> fullResult = new LinkedHashMap<>(queryResult);
                    fullResult.put("resultRef", resultRef);
                    workspaceService.saveSessionQueryResult(sessionId, resultRef, fullResult);
                    normalized.add(buildQueryResultSummary(fullResult, resultRef));
                    queryResultsMigrated = true;
                } else if (resultRef != null && !resultRef.isBlank()) {
                    // An entry with a resultRef is already a stored summary and is kept as it is,
                    // so repeated loads do not summarize it again and drop its fields.
                    normalized.add(queryResult);
                } else {
                    Map<String, Object> summary = buildQueryResultSummary(queryResult, resultRef);
                    normalized.add(summary);
                }
                // The index counts every non-null entry, so refs generated in the same millisecond
                // still differ.
                legacyIndex += 1;
            }
            // Any non-empty summary list sets migrated, so every load of a snapshot with query
            // results also rewrites the primary snapshot, with the stored summaries unchanged.
            if (queryResultsMigrated || !normalized.isEmpty()) {
                session.setQueryResults(normalized);
                migrated = true;
            }
        }
        // Trimming again because migration may have replaced the hot list with the full message
        // history.
        if (migrated) session.trimHotMessagesAfterPersistence();
        return migrated;
    }

    /**
     * Both inputs are deep-copied, so neither is mutated. Top-level keys from current overwrite
     * existing ones, except steps, toolCalls and diagnostics. Those three are removed from the
     * copy before putAll and merged by id instead. A non-list value for one of them counts as
     * empty. The result always contains all three keys.
     */
    public Map<String, Object> mergeExecutionViewArchive(Map<String, Object> existing, Map<String, Object> current) {
        Map<String, Object> merged = existing != null ? deepCopyObject(existing) : new LinkedHashMap<>();
        if (current == null || current.isEmpty()) return merged;
        Map<String, Object> currentCopy = deepCopyObject(current);
        List<Map<String, Object>> existingSteps = merged.get("steps") instanceof List
            ? (List<Map<String, Object>>) merged.get("steps") : new ArrayList<>();
        List<Map<String, Object>> currentSteps = currentCopy.get("steps") instanceof List
            ? (List<Map<String, Object>>) currentCopy.remove("steps") : new ArrayList<>();
        List<Map<String, Object>> existingToolCalls = merged.get("toolCalls") instanceof List
            ? (List<Map<String, Object>>) merged.get("toolCalls") : new ArrayList<>();
        List<Map<String, Object>> currentToolCalls = currentCopy.get("toolCalls") instanceof List
            ? (List<Map<String, Object>>) currentCopy.remove("toolCalls") : new ArrayList<>();
        List<Map<String, Object>> existingDiagnostics = merged.get("diagnostics") instanceof List
            ? (List<Map<String, Object>>) merged.get("diagnostics") : new ArrayList<>();
        List<Map<String, Object>> currentDiagnostics = currentCopy.get("diagnostics") instanceof List
            ? (List<Map<String, Object>>) currentCopy.remove("diagnostics") : new ArrayList<>();
        merged.putAll(currentCopy);
        merged.put("steps", mergeExecutionViewEntries(existingSteps, currentSteps));
        merged.put("toolCalls", mergeExecutionViewEntries(existingToolCalls, currentToolCalls));
        merged.put("diagnostics", mergeExecutionViewEntries(existingDiagnostics, currentDiagnostics));
        return merged;
    }

    /**
     * Returns existing when current is null or empty, and current when existing is null or empty,
     * so id-less entries survive only in those cases. Otherwise entries are keyed by id. A current
     * entry replaces an existing one with the same id in its original position. Example: [A1,B1]
     * and [B2,C2] give [A1,B2,C2]. An id that is not a String throws ClassCastException.
     */
    public List<Map<String, Object>> mergeExecutionViewEntries(List<Map<String, Object>> existing, List<Map<String, Object>> current) {
        if (current == null || current.isEmpty()) return existing != null ? existing : new ArrayList<>();
        if (existing == null || existing.isEmpty()) return current;
        Map<String, Map<String, Object>> byId = new LinkedHashMap<>();
        for (Map<String, Object> step : existing) {
            String id = (String) step.get("id");
            if (id != null) byId.put(id, step);
        }
        for (Map<String, Object> step : current) {
            String id = (String) step.get("id");
            if (id != null) byId.put(id, step);
        }
        return new ArrayList<>(byId.values());
    }

    /**
     * Fills missing ids in place and returns the same list. The ordinal advances for every
     * message, including ones that already have ids, so a generated id matches the message's
     * position. Example: with start 41, an id-less third message gets sessionId-role-43.
     */
    public List<Map<String, Object>> normalizePersistedMessages(String sessionId, List<Map<String, Object>> messages, Long startOrdinal) {
        if (messages == null || messages.isEmpty()) return messages;
        long ordinal = startOrdinal != null ? startOrdinal : 1L;
        for (Map<String, Object> msg : messages) {
            if (msg.get("id") == null) {
                msg.put("id", buildPersistedMessageId(sessionId, (String) msg.get("role"), ordinal));
            }
            ordinal += 1L;
        }
        return messages;
    }

    public String buildPersistedMessageId(String sessionId, String role, long ordinal) {
        // A null role becomes the text "null" through string concatenation.
        return sessionId + "-" + role + "-" + ordinal;
    }

    /**
     * An explicit numeric rowCount takes precedence over the length of rows. The ref is added only
     * when it is non-null. Missing or empty rows add no preview keys. A null input yields an empty
     * map.
     */
    public Map<String, Object> buildQueryResultSummary(Map<String, Object> fullResult, String explicitResultRef) {
        Map<String, Object> summary = new LinkedHashMap<>();
        if (fullResult == null) return summary;
        Object columns = fullResult.get("columns");
        Object rows = fullResult.get("rows");
        Object rowCount = fullResult.get("rowCount");
        if (columns instanceof List<?> colList) {
            summary.put("columnCount", colList.size());
        }
        if (rowCount instanceof Number) {
            summary.put("rowCount", ((Number) rowCount).intValue());
        } else if (rows instanceof List<?> rowList) {
            summary.put("rowCount", rowList.size());
        }
        if (explicitResultRef != null) {
            summary.put("resultRef", explicitResultRef);
        }
        if (rows instanceof List<?> rowList && !rowList.isEmpty()) {
            summary.put("previewRows", extractQueryResultPreviewRows(rows));
            // previewRows and rows are two separate lists holding the same row maps.
            summary.put("rows", extractQueryResultPreviewRows(rows));
        }
        return summary;
    }

    /**
     * Only the first 20 entries are examined and non-map entries are skipped, so a preview can
     * hold fewer than 20 rows even when more exist. Row maps are not copied. Input that is not a
     * non-empty list yields an immutable empty list.
     */
    public List<Map<String, Object>> extractQueryResultPreviewRows(Object rows) {
        if (rows instanceof List<?> rowList && !rowList.isEmpty()) {
            int limit = Math.min(20, rowList.size());
            List<Map<String, Object>> preview = new ArrayList<>();
            for (int i = 0; i < limit; i++) {
                Object row = rowList.get(i);
                if (row instanceof Map<?, ?> map) {
                    preview.add((Map<String, Object>) map);
                }
            }
            return preview;
        }
        return List.of();
    }

    /**
     * Recursively copies maps and lists into LinkedHashMap and ArrayList, keeping their order.
     * Entries with non-String keys are dropped, and leaf values are shared. A null or non-map
     * value yields an empty map.
     */
    public Map<String, Object> deepCopyObject(Object value) {
        if (value == null) return new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                Object val = entry.getValue();
                if (key instanceof String strKey) {
                    if (val instanceof Map<?, ?> nested) {
                        copy.put(strKey, deepCopyObject(nested));
                    } else if (val instanceof List<?> list) {
                        copy.put(strKey, deepCopyList(list));
                    } else {
                        copy.put(strKey, val);
                    }
                }
            }
            return copy;
        }
        return new LinkedHashMap<>();
    }

    /**
     * Null items and scalar leaves are kept as they are, so the copied list has the same length as
     * the original.
     */
    private List<Object> deepCopyList(List<?> list) {
        List<Object> copy = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> map) {
                copy.add(deepCopyObject(map));
            } else if (item instanceof List<?> nestedList) {
                copy.add(deepCopyList(nestedList));
            } else {
                copy.add(item);
            }
        }
        return copy;
    }

    /**
     * Builds the full message history by overlaying the hot tail on the archive. The hot list
     * holds the last messages, so its first ordinal is total minus hot size plus 1. Example: 50
     * messages with 10 hot gives 41, clamped to at least 1.
     */
    public List<Map<String, Object>> getMessages(String sessionId, Session session) {
        long hotStartOrdinal = Math.max(1L, session.getMessageCount() - session.getMessages().size() + 1L);
        // The list is copied, but generated ids are written into the message maps the session
        // still holds.
        List<Map<String, Object>> normalizedHot = normalizePersistedMessages(sessionId, new ArrayList<>(session.getMessages()), hotStartOrdinal);
        try {
            List<Map<String, Object>> archived = workspaceService.loadSessionMessages(sessionId);
            // With an empty archive, or if loading fails, only the hot messages are returned, and
            // they are not deep-copied.
            if (archived.isEmpty()) return normalizedHot;
            List<Map<String, Object>> normalizedArchived = normalizePersistedMessages(sessionId, archived, 1L);
            LinkedHashMap<String, Map<String, Object>> mergedById = new LinkedHashMap<>();
            for (Map<String, Object> m : normalizedArchived) {
                if (m != null && m.get("id") != null) {
                    mergedById.put(String.valueOf(m.get("id")), deepCopyObject(m));
                }
            }
            // A hot message with an archived id replaces the archived copy in place, and new ids
            // are appended after the archived ones.
            for (Map<String, Object> m : normalizedHot) {
                if (m != null && m.get("id") != null) {
                    mergedById.put(String.valueOf(m.get("id")), deepCopyObject(m));
                }
            }
            return new ArrayList<>(mergedById.values());
        } catch (Exception e) {
            log.debug("[SessionPersistence] Failed to load messages for session {}: {}", sessionId, e.getMessage());
            return normalizedHot;
        }
    }
}
