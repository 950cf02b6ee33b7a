/*
 * Keeps human-in-the-loop confirmations as mutable maps in a concurrent in-memory registry, writes
 * each change to a JSON file in the workspace, and reads that file back when an id is not in
 * memory. create builds and stores a pending entry; approve or reject change its status, rewrite
 * the file and complete any future a caller got from awaitDecision. The session id is encoded in
 * the confirmation id, which is how get finds the file and how cleanup matches futures. restore
 * and cleanupResolvedInMemory touch only the in-memory maps.
 */
package com.mivelor.server.agent.session;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * 待确认项注册表。
 * 管理 Human-in-the-Loop 确认流程中的待确认项，支持异步等待用户决策。
 * 确认项以 JSON 文件持久化到工作区 sessions/{sessionId}/confirmations/{id}.json。
 */
@Component
public class PendingConfirmationStore {

    private final Map<String, Map<String, Object>> confirmations = new ConcurrentHashMap<>();
    /**
     * Holds one waiting future per confirmation id; approve and reject remove an entry when they
     * complete it.
     */
    private final Map<String, CompletableFuture<Map<String, Object>>> decisionFutures = new ConcurrentHashMap<>();
    private final WorkspaceService workspaceService;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Makes ids created within the same millisecond distinct in this instance.
     */
    private final AtomicLong idCounter = new AtomicLong(0);

    public PendingConfirmationStore(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    public Map<String, Object> create(String sessionId, String type, String title, String message,
                                       String tool, Map<String, Object> args) {
        // The id carries the session id before the -confirmation- marker. For example, session s1
        // with counter 7 yields s1-confirmation-<millis>-7, and extractSessionId recovers s1 from
        // it.
        String confirmationId = sessionId + "-confirmation-" + System.currentTimeMillis() + "-" + idCounter.incrementAndGet();
        Map<String, Object> confirmation = new LinkedHashMap<>();
        confirmation.put("id", confirmationId);
        confirmation.put("sessionId", sessionId);
        confirmation.put("type", type);
        confirmation.put("title", title);
        confirmation.put("message", message);
        confirmation.put("tool", tool);
        // Null args are stored as an empty map, so readers always find a map here.
        confirmation.put("args", args != null ? args : new LinkedHashMap<>());
        confirmation.put("status", "pending");
        confirmation.put("createdAt", System.currentTimeMillis());
        confirmations.put(confirmationId, confirmation);
        // The entry is in memory before the write, so a failed write still leaves it usable in
        // this process.
        persist(sessionId, confirmationId, confirmation);
        return confirmation;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> get(String confirmationId) {
        // The stored map itself is returned, so approve and reject change the same instance that
        // other callers hold.
        Map<String, Object> inMemory = confirmations.get(confirmationId);
        if (inMemory != null) return inMemory;

        String sessionId = extractSessionId(confirmationId);
        if (sessionId == null) return null;
        // Both parts go into a file path, so values such as .. or ones holding a slash, backslash
        // or NUL character return null instead of being read.
        if (!isPathSegment(sessionId) || !isPathSegment(confirmationId)) return null;
        try {
            String content = workspaceService.readFile(
                    "sessions/" + sessionId + "/confirmations/" + confirmationId + ".json");
            Map<String, Object> loaded = objectMapper.readValue(content,
                    new TypeReference<LinkedHashMap<String, Object>>() {});
            // A loaded file is cached, so later lookups and status changes work on the one map.
            confirmations.put(confirmationId, loaded);
            return loaded;
        } catch (Exception e) {
            return null;
        }
    }

    public Map<String, Object> approve(String confirmationId, Map<String, Object> modifiedArgs) {
        Map<String, Object> confirmation = get(confirmationId);
        if (confirmation == null) return null;
        confirmation.put("status", "approved");
        confirmation.put("resolvedAt", System.currentTimeMillis());
        // A null or empty map keeps the original args.
        if (modifiedArgs != null && !modifiedArgs.isEmpty()) {
            confirmation.put("args", modifiedArgs);
        }
        persist((String) confirmation.get("sessionId"), confirmationId, confirmation);
        // Removing the future before completing it means each future is completed at most once,
        // and a later decision finds none.
        CompletableFuture<Map<String, Object>> future = decisionFutures.remove(confirmationId);
        if (future != null) {
            future.complete(confirmation);
        }
        return confirmation;
    }

    public Map<String, Object> reject(String confirmationId, String reason) {
        Map<String, Object> confirmation = get(confirmationId);
        if (confirmation == null) return null;
        confirmation.put("status", "rejected");
        confirmation.put("resolvedAt", System.currentTimeMillis());
        if (reason != null && !reason.isBlank()) {
            confirmation.put("reason", reason);
        }
        persist((String) confirmation.get("sessionId"), confirmationId, confirmation);
        CompletableFuture<Map<String, Object>> future = decisionFutures.remove(confirmationId);
        if (future != null) {
            future.complete(confirmation);
        }
        return confirmation;
    }

    /**
     * 等待确认决策。
     */
    public CompletableFuture<Map<String, Object>> awaitDecision(String confirmationId) {
        // A confirmation that is already decided gets a completed future, and nothing is
        // registered.
        Map<String, Object> existing = get(confirmationId);
        if (existing != null) {
            String status = String.valueOf(existing.getOrDefault("status", "pending"));
            if ("approved".equals(status) || "rejected".equals(status)) {
                return CompletableFuture.completedFuture(existing);
            }
        }

        CompletableFuture<Map<String, Object>> future = new CompletableFuture<>();
        decisionFutures.put(confirmationId, future);

        // The status is checked again after registering. A decision made between the first check
        // and the put found no future to complete, and without this check the returned future
        // would never finish.
        existing = get(confirmationId);
        if (existing != null) {
            String status = String.valueOf(existing.getOrDefault("status", "pending"));
            if ("approved".equals(status) || "rejected".equals(status)) {
                decisionFutures.remove(confirmationId);
                future.complete(existing);
            }
        }
        return future;
    }

    public void restore(Map<String, Object> confirmationSnapshot) {
        if (confirmationSnapshot == null) return;
        String id = (String) confirmationSnapshot.get("id");
        if (id == null || id.isBlank()) return;
        // A copy is stored, and nothing is written to disk or completed; a snapshot without an id
        // is ignored.
        confirmations.put(id, new LinkedHashMap<>(confirmationSnapshot));
    }

    public List<Map<String, Object>> getPendingBySession(String sessionId) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Only in-memory entries are scanned, so confirmations that exist only as files are not
        // returned.
        for (Map<String, Object> confirmation : confirmations.values()) {
            if (sessionId.equals(confirmation.get("sessionId"))
                    && "pending".equals(confirmation.get("status"))) {
                result.add(confirmation);
            }
        }
        return result;
    }

    public void cleanupResolvedInMemory(String sessionId) {
        // Resolved entries of the session are dropped first, so their futures fall into the null
        // branch below.
        confirmations.entrySet().removeIf(entry ->
                sessionId.equals(entry.getValue().get("sessionId"))
                        && isResolvedStatus(entry.getValue().get("status")));
        decisionFutures.entrySet().removeIf(entry -> {
            Map<String, Object> confirmation = confirmations.get(entry.getKey());
            // With no in-memory entry, a future is dropped if it is done or if its id names this
            // session, pending or not.
            if (confirmation == null) {
                return entry.getValue().isDone()
                        || extractSessionId(entry.getKey()) != null && sessionId.equals(extractSessionId(entry.getKey()));
            }
            // A future whose confirmation is still in memory is dropped only if it belongs to this
            // session and is either done or resolved.
            return sessionId.equals(confirmation.get("sessionId"))
                    && (entry.getValue().isDone() || isResolvedStatus(confirmation.get("status")));
        });
    }

    private void persist(String sessionId, String confirmationId, Map<String, Object> confirmation) {
        try {
            // Uses the same path layout that get reads from.
            workspaceService.writeFile(
                    "sessions/" + sessionId + "/confirmations/" + confirmationId + ".json",
                    objectMapper.writeValueAsString(confirmation));
        } catch (IOException e) {
            // 持久化失败不影响内存中的确认状态
        }
    }

    private String extractSessionId(String confirmationId) {
        int idx = confirmationId.indexOf("-confirmation-");
        // A missing marker, or one at position zero, yields null, so an id with an empty session
        // part is never looked up.
        if (idx <= 0) return null;
        return confirmationId.substring(0, idx);
    }

    private boolean isPathSegment(String value) {
        return !value.isEmpty()
                && !".".equals(value)
                && !"..".equals(value)
                && value.indexOf('/') < 0
                && value.indexOf('\\') < 0
                && value.indexOf('\0') < 0;
    }

    private boolean isResolvedStatus(Object status) {
        // A null status is treated as empty and therefore as unresolved.
        String value = status != null ? String.valueOf(status) : "";
        return "approved".equals(value) || "rejected".equals(value);
    }
}
