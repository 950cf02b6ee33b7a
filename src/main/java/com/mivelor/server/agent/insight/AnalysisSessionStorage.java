/*
 * Keeps each analysis session as a JSON-lines log in the workspace and rebuilds session state from
 * it. appendEntry serializes an entry into a per-session in-memory queue, and a single background
 * thread appends that queue to the session file every 100 ms; appendEntrySync writes straight to
 * the file instead. Deleting one entry appends a tombstone line. loadEntries flushes the session's
 * queue, then reads the file in two passes to drop tombstones and the entries they name, and
 * rebuildSession folds the surviving entries into an AnalysisSession. writeLock guards the queue
 * lists shared between callers and the flush thread.
 */
package com.mivelor.server.agent.insight;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Append-Only 持久化存储
 * 
 * 核心设计:
 * 1. Append-Only 追加写入
 * 2. 批量队列写入，每 100ms 刷一次磁盘
 * 3. Tombstone 标记实现软删除
 */
@Service
public class AnalysisSessionStorage {
    
    private static final Logger log = LoggerFactory.getLogger(AnalysisSessionStorage.class);
    
    private static final long MAX_FILE_BYTES = 50 * 1024 * 1024;  // 50MB
    private static final int FLUSH_INTERVAL_MS = 100;  // 100ms 批量刷写
    
    private final WorkspaceService workspaceService;
    private final ObjectMapper objectMapper;
    
    /**
     * Maps a session id to JSON lines not yet written. Lists are created, appended to and taken
     * out under writeLock, because ArrayList is not thread-safe and the flush thread touches the
     * same lists.
     */
    private final Map<String, List<String>> writeQueues = new ConcurrentHashMap<>();
    private final ScheduledExecutorService flushExecutor;
    private final Object writeLock = new Object();
    
    public AnalysisSessionStorage(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
        this.objectMapper = new ObjectMapper();
        // The flush thread is a daemon, so it never keeps the JVM alive; lines still queued at
        // exit reach disk only if shutdown or flushAll runs first.
        this.flushExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "analysis-session-flush");
            t.setDaemon(true);
            return t;
        });
        
        // The first run is after 100 ms and then one run every 100 ms, so a queued entry normally
        // reaches the file within about one interval.
        flushExecutor.scheduleAtFixedRate(
            this::flushAllQueues,
            FLUSH_INTERVAL_MS,
            FLUSH_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        );
        log.info("[AnalysisSessionStorage] Initialized with flush interval {}ms", FLUSH_INTERVAL_MS);
    }
    
    /**
     * 追加条目到会话文件 (批量写入)
     */
    public void appendEntry(String sessionId, AnalysisSessionEntry entry) {
        try {
            // Serialization happens outside the lock to keep the lock short; if it fails, the
            // entry is logged and dropped and the caller gets no exception.
            String line = objectMapper.writeValueAsString(entry);
            
            synchronized (writeLock) {
                // computeIfAbsent runs inside the lock, so a flush that has just removed this
                // session's list cannot lose the line; a fresh list is started for the next flush.
                writeQueues.computeIfAbsent(sessionId, k -> new ArrayList<>()).add(line);
            }
            
            log.debug("[AnalysisSessionStorage] Entry queued: sessionId={}, type={}", 
                    sessionId, entry.getType());
                    
        } catch (JsonProcessingException e) {
            log.error("[AnalysisSessionStorage] Failed to serialize entry: {}", entry, e);
        }
    }
    
    /**
     * 立即追加写入 (同步，不经过队列)
     */
    public void appendEntrySync(String sessionId, AnalysisSessionEntry entry) {
        try {
            String line = objectMapper.writeValueAsString(entry);
            String path = WorkspaceKnowledgePaths.analysisSessionPath(sessionId);
            // This write skips the queue, so lines queued earlier for the same session land after
            // this one in the file. Failures are logged and not thrown.
            workspaceService.appendFile(path, line + "\n");
            
            log.debug("[AnalysisSessionStorage] Entry written: sessionId={}, type={}", 
                    sessionId, entry.getType());
                    
        } catch (Exception e) {
            log.error("[AnalysisSessionStorage] Failed to write entry: sessionId={}", sessionId, e);
        }
    }
    
    /**
     * 加载整个会话的所有条目
     */
    public List<AnalysisSessionEntry> loadEntries(String sessionId) {
        String path = WorkspaceKnowledgePaths.analysisSessionPath(sessionId);
        
        try {
            // Flushing first writes entries still waiting in the queue to disk, so a read right
            // after appendEntry or deleteEntry sees them.
            flushQueue(sessionId);
            
            String content;
            try {
                // Any read error, such as a missing file, is treated as "no session" and gives an
                // empty list.
                content = workspaceService.readFile(path);
            } catch (Exception e) {
                log.debug("[AnalysisSessionStorage] No file for session: {}", sessionId);
                return Collections.emptyList();
            }
            
            if (content == null || content.isEmpty()) {
                log.debug("[AnalysisSessionStorage] Empty content for session: {}", sessionId);
                return Collections.emptyList();
            }
            
            List<AnalysisSessionEntry> entries = new ArrayList<>();
            Set<String> tombstoned = new HashSet<>();
            
            // 第一遍: 收集所有被 tombstone 标记删除的条目 uuid
            for (String line : content.split("\n")) {
                if (line.trim().isEmpty()) continue;
                // This cheap substring test avoids fully parsing every line; it matches the
                // compact form ObjectMapper writes here, with no spaces around the colon.
                if (!line.contains("\"type\":\"tombstone\"")) continue;
                
                try {
                    AnalysisSessionEntry entry = objectMapper.readValue(line, AnalysisSessionEntry.class);
                    String deletedUuid = entry.getDeletedUuid();
                    // A tombstone with no deletedUuid hides nothing.
                    if (deletedUuid != null) {
                        tombstoned.add(deletedUuid);
                    }
                } catch (Exception e) {
                    log.warn("[AnalysisSessionStorage] Failed to parse tombstone: {}", line);
                }
            }
            
            // 第二遍: 过滤掉 tombstone 及已删除条目
            for (String line : content.split("\n")) {
                if (line.trim().isEmpty()) continue;
                
                try {
                    AnalysisSessionEntry entry = objectMapper.readValue(line, AnalysisSessionEntry.class);
                    
                    // Example: lines A, B, then a tombstone naming A produce just [B]. The
                    // tombstone itself is never returned, and a tombstone hides a matching uuid
                    // anywhere in the file, even on a line written after it.
                    if (!entry.isTombstone() && !tombstoned.contains(entry.getUuid())) {
                        if (AnalysisSessionEntryType.SESSION_META.getTypeName().equals(entry.getType())) {
                            // session_meta also holds embedded hypothesis and evidence lists;
                            // filtering them keeps a deleted item from coming back through the
                            // fallback merge in rebuildSession.
                            entry.setData(filterSessionMetaSnapshot(entry.getData(), tombstoned));
                        }
                        entries.add(entry);
                    }
                } catch (Exception e) {
                    // A malformed line is skipped and the rest of the file still loads.
                    log.warn("[AnalysisSessionStorage] Failed to parse entry: {}", line);
                }
            }
            
            log.info("[AnalysisSessionStorage] Loaded {} entries for session {}", entries.size(), sessionId);
            return entries;
            
        } catch (Exception e) {
            log.error("[AnalysisSessionStorage] Failed to load session: {}", sessionId, e);
            return Collections.emptyList();
        }
    }
    
    /**
     * 从条目列表重建会话状态
     */
    public AnalysisSession rebuildSession(List<AnalysisSessionEntry> entries) {
        // Returns null for an empty list, and also when no SESSION_META entry converts, because
        // nothing else creates the session object.
        if (entries.isEmpty()) return null;
        
        AnalysisSession session = null;
        List<Hypothesis> hypotheses = new ArrayList<>();
        List<Evidence> evidences = new ArrayList<>();
        List<Hypothesis> fallbackHypotheses = Collections.emptyList();
        List<Evidence> fallbackEvidences = Collections.emptyList();
        List<Map<String, Object>> provenanceNodes = new ArrayList<>();
        Map<String, Object> conclusionData = null;
        
        for (AnalysisSessionEntry entry : entries) {
            try {
                // Entries are applied in file order. A later SESSION_META replaces the session and
                // its fallback lists, and a later CONCLUSION replaces an earlier one.
                switch (AnalysisSessionEntryType.fromTypeName(entry.getType())) {
                    case SESSION_META:
                        session = objectMapper.convertValue(entry.getData(), AnalysisSession.class);
                        fallbackHypotheses = extractEmbeddedEntries(
                                entry.getData(),
                                "hypotheses",
                                new TypeReference<List<Hypothesis>>() {});
                        fallbackEvidences = extractEmbeddedEntries(
                                entry.getData(),
                                "evidences",
                                new TypeReference<List<Evidence>>() {});
                        break;
                        
                    case HYPOTHESIS:
                        Hypothesis hypothesis = objectMapper.convertValue(entry.getData(), Hypothesis.class);
                        hypotheses.add(hypothesis);
                        break;
                        
                    case EVIDENCE:
                        Evidence evidence = objectMapper.convertValue(entry.getData(), Evidence.class);
                        evidences.add(evidence);
                        break;
                        
                    case CONCLUSION:
                        conclusionData = entry.getData();
                        break;
                        
                    case PROVENANCE_NODE:
                        provenanceNodes.add(entry.getData());
                        break;
                }
            } catch (Exception e) {
                // A failing entry is skipped so one bad record does not block the rebuild.
                log.warn("[AnalysisSessionStorage] Failed to rebuild entry: type={}", entry.getType(), e);
            }
        }
        
        if (session != null) {
            // 合并 session_meta 内嵌的假设/证据，独立条目中已有的 id 优先
            if (!fallbackHypotheses.isEmpty()) {
                // Example: standalone [h1] and embedded [h1, h2] give [h1 from its own entry, h2
                // from the embedded list]. Embedded items with a null id are dropped.
                Set<String> standaloneHypothesisIds = hypotheses.stream()
                        .map(Hypothesis::getId)
                        .collect(Collectors.toSet());
                for (Hypothesis fh : fallbackHypotheses) {
                    if (fh != null && fh.getId() != null && !standaloneHypothesisIds.contains(fh.getId())) {
                        hypotheses.add(fh);
                    }
                }
            }
            session.setHypotheses(hypotheses);

            if (!fallbackEvidences.isEmpty()) {
                Set<String> standaloneEvidenceIds = evidences.stream()
                        .map(Evidence::getId)
                        .collect(Collectors.toSet());
                for (Evidence fe : fallbackEvidences) {
                    if (fe != null && fe.getId() != null && !standaloneEvidenceIds.contains(fe.getId())) {
                        evidences.add(fe);
                    }
                }
            }
            session.setEvidences(evidences);
            
            // Counters are derived again from the merged lists, not taken from the stored meta.
            recomputeStatistics(session);
            
            if (conclusionData != null) {
                AnalysisConclusion conclusion = objectMapper.convertValue(conclusionData, AnalysisConclusion.class);
                session.setConclusion(conclusion);
            }
        }
        
        return session;
    }

    private Map<String, Object> filterSessionMetaSnapshot(Map<String, Object> sessionData, Set<String> tombstoned) {
        // With nothing to filter, the original map is returned unchanged.
        if (sessionData == null || sessionData.isEmpty() || tombstoned == null || tombstoned.isEmpty()) {
            return sessionData;
        }

        // Works on a copy. Both keys are always written, as an empty list when absent or
        // unconvertible, so the result may gain keys the stored data lacked.
        Map<String, Object> filtered = new LinkedHashMap<>(sessionData);
        filtered.put("hypotheses", filterEmbeddedEntryMaps(sessionData.get("hypotheses"), tombstoned));
        filtered.put("evidences", filterEmbeddedEntryMaps(sessionData.get("evidences"), tombstoned));
        return filtered;
    }

    private List<Map<String, Object>> filterEmbeddedEntryMaps(Object rawEntries, Set<String> tombstoned) {
        if (rawEntries == null) {
            return Collections.emptyList();
        }

        try {
            List<Map<String, Object>> embeddedEntries = objectMapper.convertValue(
                    rawEntries,
                    new TypeReference<List<Map<String, Object>>>() {});

            if (embeddedEntries == null) {
                return Collections.emptyList();
            }

            return embeddedEntries.stream()
                    .filter(Objects::nonNull)
                    .filter(entry -> !tombstoned.contains(extractEmbeddedEntryId(entry)))
                    .toList();
        } catch (IllegalArgumentException e) {
            // If the raw value is not a list of objects, the whole embedded list is dropped.
            log.warn("[AnalysisSessionStorage] Failed to filter embedded session_meta entries", e);
            return Collections.emptyList();
        }
    }

    private String extractEmbeddedEntryId(Map<String, Object> entry) {
        if (entry == null) {
            return null;
        }

        // Prefers "id" and falls back to "uuid". String.valueOf lets a numeric id 42 match the
        // tombstoned string "42".
        Object id = entry.get("id");
        if (id == null) {
            id = entry.get("uuid");
        }
        return id != null ? String.valueOf(id) : null;
    }

    private <T> List<T> extractEmbeddedEntries(Map<String, Object> sessionData, String fieldName, TypeReference<List<T>> typeReference) {
        if (sessionData == null || !sessionData.containsKey(fieldName)) {
            return Collections.emptyList();
        }

        try {
            List<T> entries = objectMapper.convertValue(sessionData.get(fieldName), typeReference);
            // A JSON null for the field becomes an empty list, never null.
            return entries != null ? entries : Collections.emptyList();
        } catch (IllegalArgumentException e) {
            log.warn("[AnalysisSessionStorage] Failed to restore embedded {} from session_meta", fieldName, e);
            return Collections.emptyList();
        }
    }
    
    /**
     * Example: three evidences, two linked to a known hypothesis (one SUPPORTS, one NEUTRAL) and
     * one linked to no known hypothesis, give queries 3, tested 2, supported 1, refuted 0. tested
     * counts evidence, not distinct hypotheses.
     */
    private void recomputeStatistics(AnalysisSession session) {
        int totalQueries = 0, tested = 0, supported = 0, refuted = 0;
        
        for (Evidence evidence : session.getEvidences()) {
            totalQueries++;
            String hypothesisId = evidence.getHypothesisId();
            for (Hypothesis h : session.getHypotheses()) {
                if (h.getId().equals(hypothesisId)) {
                    tested++;
                    if (evidence.getDirection() == EvidenceDirection.SUPPORTS) supported++;
                    else if (evidence.getDirection() == EvidenceDirection.REFUTES) refuted++;
                    // Stops at the first matching hypothesis, so duplicate hypothesis ids do not
                    // count one evidence twice.
                    break;
                }
            }
        }
        
        session.setTotalQueriesExecuted(totalQueries);
        session.setHypothesesTested(tested);
        session.setHypothesesSupported(supported);
        session.setHypothesesRefuted(refuted);
    }
    
    /**
     * 软删除条目 (标记为 tombstone)
     */
    public void deleteEntry(String sessionId, String entryUuid) {
        // Soft delete: the original line stays in the file. The tombstone goes through the queue,
        // and loadEntries flushes before reading, so the deletion shows in the next load.
        AnalysisSessionEntry tombstone = AnalysisSessionEntry.tombstone(sessionId, entryUuid);
        appendEntry(sessionId, tombstone);
        log.info("[AnalysisSessionStorage] Entry tombstoned: sessionId={}, entryUuid={}", sessionId, entryUuid);
    }
    
    /**
     * 删除整个会话文件
     */
    public void deleteSession(String sessionId) {
        try {
            String path = WorkspaceKnowledgePaths.analysisSessionPath(sessionId);
            // If deleting the file throws, the queue is left as it is. Otherwise the queued lines
            // are dropped after the file is gone.
            workspaceService.deleteFile(path);
            writeQueues.remove(sessionId);
            log.info("[AnalysisSessionStorage] Session deleted: {}", sessionId);
        } catch (Exception e) {
            log.error("[AnalysisSessionStorage] Failed to delete session: {}", sessionId, e);
        }
    }
    
    /**
     * 列出所有会话
     */
    public List<SessionSummary> listSessions() {
        try {
            // Each directory name under the sessions root is used as a session id.
            List<String> sessionDirs = workspaceService.listDirectories(WorkspaceKnowledgePaths.sessionsRoot());
            
            if (sessionDirs == null) return Collections.emptyList();
            
            return sessionDirs.stream()
                    .map(sessionId -> {
                        String analysisPath = WorkspaceKnowledgePaths.analysisSessionPath(sessionId);
                        try {
                            // This read only skips missing or empty files; readSessionSummary
                            // reads the file again through loadEntries.
                            String content = workspaceService.readFile(analysisPath);
                            if (content == null || content.isEmpty()) return null;
                            return readSessionSummary(sessionId);
                        } catch (Exception e) {
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .sorted((a, b) -> Long.compare(b.getUpdatedAt(), a.getUpdatedAt()))
                    .toList();
                    
        } catch (Exception e) {
            log.error("[AnalysisSessionStorage] Failed to list sessions", e);
            return Collections.emptyList();
        }
    }
    
    /**
     * 读取会话摘要 (取第一个 session_meta 条目)
     */
    public SessionSummary readSessionSummary(String sessionId) {
        try {
            List<AnalysisSessionEntry> entries = loadEntries(sessionId);
            if (entries.isEmpty()) return null;
            
            for (AnalysisSessionEntry entry : entries) {
                if (AnalysisSessionEntryType.SESSION_META.getTypeName().equals(entry.getType())) {
                    Map<String, Object> data = entry.getData();
                    // createdAt comes from the entry timestamp, or 0 if it has none. updatedAt is
                    // the time of this read. A non-string question or domain throws
                    // ClassCastException, which the catch below turns into null.
                    return new SessionSummary(
                            sessionId,
                            (String) data.get("originalQuestion"),
                            (String) data.get("domain"),
                            entry.getTimestamp() != null ? entry.getTimestamp() : 0,
                            System.currentTimeMillis());
                }
            }
            
            return null;
            
        } catch (Exception e) {
            log.warn("[AnalysisSessionStorage] Failed to read session summary: {}", sessionId, e);
            return null;
        }
    }
    
    private void flushAllQueues() {
        List<String> sessionIds;
        
        synchronized (writeLock) {
            // The keys are copied under the lock so the file I/O below runs without holding it.
            sessionIds = new ArrayList<>(writeQueues.keySet());
        }
        
        for (String sessionId : sessionIds) {
            flushQueue(sessionId);
        }
    }
    
    private void flushQueue(String sessionId) {
        List<String> lines;
        
        synchronized (writeLock) {
            // Removing the list under the lock hands the batch to exactly one flusher, so the
            // timer and loadEntries never write the same lines twice.
            lines = writeQueues.remove(sessionId);
        }
        
        if (lines == null || lines.isEmpty()) return;
        
        try {
            String path = WorkspaceKnowledgePaths.analysisSessionPath(sessionId);
            StringBuilder content = new StringBuilder();
            for (String line : lines) {
                content.append(line).append("\n");
            }
            
            // The whole batch is written in one append call.
            workspaceService.appendFile(path, content.toString());
            
            log.debug("[AnalysisSessionStorage] Flushed {} entries for session {}", lines.size(), sessionId);
            
        } catch (Exception e) {
            log.error("[AnalysisSessionStorage] Failed to flush queue: sessionId={}", sessionId, e);
            // 写入失败时把条目放回队列头部，保持顺序
            synchronized (writeLock) {
                // addAll at index 0 puts the failed lines ahead of any queued in the meantime; the
                // next tick retries them.
                writeQueues.computeIfAbsent(sessionId, k -> new ArrayList<>()).addAll(0, lines);
            }
        }
    }
    
    public void flushAll() {
        flushAllQueues();
        log.info("[AnalysisSessionStorage] All queues flushed");
    }
    
    public void shutdown() {
        // Pending lines are flushed before the executor stops. A tick that runs at the same time
        // is harmless, because each batch is taken only once.
        flushAll();
        flushExecutor.shutdown();
        try {
            // Waits up to 5 seconds for a running flush, then interrupts it.
            if (!flushExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                flushExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            flushExecutor.shutdownNow();
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        log.info("[AnalysisSessionStorage] Shutdown complete");
    }
    
    /**
     * Immutable listing row built by readSessionSummary; createdAt and updatedAt are
     * epoch-millisecond values as set there.
     */
    public static class SessionSummary {
        private final String sessionId;
        private final String question;
        private final String domain;
        private final long createdAt;
        private final long updatedAt;
        
        public SessionSummary(String sessionId, String question, String domain, long createdAt, long updatedAt) {
            this.sessionId = sessionId;
            this.question = question;
            this.domain = domain;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
        }
        
        public String getSessionId() { return sessionId; }
        public String getQuestion() { return question; }
        public String getDomain() { return domain; }
        public long getCreatedAt() { return createdAt; }
        public long getUpdatedAt() { return updatedAt; }
    }
}
