/*
 * Stores conversation checkpoints, keyed by session id and step, in an in-memory map backed by one
 * Java-serialized file per checkpoint under cacheDir. saveCheckpoint writes both copies and then
 * prunes expired and surplus entries. loadCheckpoint reads memory first and falls back to disk,
 * putting a disk hit back into memory. An entry's expiry is measured from its createdAt against
 * cacheTtlMs, and the size cap evicts the oldest entries by createdAt. I/O failures are logged
 * rather than thrown, so a failed load returns null.
 */
package com.mivelor.server.agent.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromptCacheManager {

    private static final Logger log = LoggerFactory.getLogger(PromptCacheManager.class);

    private final Path cacheDir;
    private final Map<String, CacheEntry> cacheMap = new ConcurrentHashMap<>();
    private final int maxCacheEntries;
    private final long cacheTtlMs;

    public PromptCacheManager(Path cacheDir) {
        // The defaults allow 100 in-memory entries with a TTL of 3,600,000 ms, which is one hour.
        this(cacheDir, 100, 3600000);
    }

    public PromptCacheManager(Path cacheDir, int maxCacheEntries, long cacheTtlMs) {
        this.cacheDir = cacheDir;
        this.maxCacheEntries = maxCacheEntries;
        this.cacheTtlMs = cacheTtlMs;

        try {
            // A failure here is only logged. If the directory is missing, later file writes fail
            // and are logged one by one.
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            log.warn("[PromptCacheManager] Failed to create cache directory: {}", cacheDir, e);
        }

        log.info("[PromptCacheManager] Initialized with maxEntries={}, ttl={}ms", 
            maxCacheEntries, cacheTtlMs);
    }

    public void saveCheckpoint(String sessionId, int step, 
            List<Map<String, Object>> messages, Map<String, Object> metadata) {
        // The key is also the file name stem: session "s1" at step 3 becomes key "s1:3" and file
        // "s1:3.bin".
        String cacheKey = sessionId + ":" + step;

        CacheEntry entry = new CacheEntry(sessionId, step, messages, metadata, System.currentTimeMillis());
        // The memory copy is stored before the disk write. The checkpoint therefore stays loadable
        // from memory even if serialization fails, for example when a message value is not
        // Serializable.
        cacheMap.put(cacheKey, entry);

        Path cacheFile = cacheDir.resolve(cacheKey + ".bin");
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(cacheFile))) {
            out.writeObject(entry);
            log.debug("[PromptCacheManager] Saved checkpoint: {} ({} bytes)", 
                cacheKey, Files.size(cacheFile));
        } catch (IOException e) {
            log.warn("[PromptCacheManager] Failed to save checkpoint: {}", cacheKey, e);
        }

        // Expired entries are removed before the size cap is applied, so they never push live
        // entries out.
        cleanupExpiredCache();
        limitCacheSize();
    }

    public CacheEntry loadCheckpoint(String sessionId, int step) {
        String cacheKey = sessionId + ":" + step;

        CacheEntry entry = cacheMap.get(cacheKey);
        // An expired memory entry is not removed here. The lookup falls through to the disk copy,
        // which carries the same createdAt, so that copy is also found expired and its file is
        // deleted.
        if (entry != null && !entry.isExpired(cacheTtlMs)) {
            log.debug("[PromptCacheManager] Cache hit (memory): {}", cacheKey);
            return entry;
        }

        Path cacheFile = cacheDir.resolve(cacheKey + ".bin");
        if (Files.exists(cacheFile)) {
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(cacheFile))) {
                // A disk entry's expiry uses the createdAt stored inside it, not the file's
                // modification time.
                entry = (CacheEntry) in.readObject();
                if (!entry.isExpired(cacheTtlMs)) {
                    cacheMap.put(cacheKey, entry);
                    log.debug("[PromptCacheManager] Cache hit (disk): {}", cacheKey);
                    return entry;
                } else {
                    Files.delete(cacheFile);
                    log.debug("[PromptCacheManager] Cache expired: {}", cacheKey);
                }
            } catch (IOException | ClassNotFoundException e) {
                log.warn("[PromptCacheManager] Failed to load checkpoint: {}", cacheKey, e);
            }
        }

        return null;
    }

    public void clearSessionCache(String sessionId) {
        // Matching uses the prefix sessionId + ":", so clearing "a" removes "a:1" but leaves
        // "ab:1".
        cacheMap.entrySet().removeIf(e -> e.getKey().startsWith(sessionId + ":"));

        try {
            Files.list(cacheDir)
                .filter(f -> f.getFileName().toString().startsWith(sessionId + ":"))
                .forEach(f -> {
                    try {
                        Files.delete(f);
                    } catch (IOException e) {
                        log.warn("[PromptCacheManager] Failed to delete cache file: {}", f, e);
                    }
                });
        } catch (IOException e) {
            log.warn("[PromptCacheManager] Failed to list cache files", e);
        }

        log.info("[PromptCacheManager] Cleared cache for session: {}", sessionId);
    }

    public void cleanupExpiredCache() {
        int memoryRemoved = cacheMap.entrySet().removeIf(e -> e.getValue().isExpired(cacheTtlMs)) 
            ? 1 : 0;

        int diskRemoved = cleanupDiskCache();

        int totalRemoved = memoryRemoved + diskRemoved;
        if (totalRemoved > 0) {
            log.info("[PromptCacheManager] Cleaned up {} expired cache entries", totalRemoved);
        }
    }

    private int cleanupDiskCache() {
        AtomicInteger count = new AtomicInteger(0);

        // try-with-resources closes the directory stream when the walk ends, even if deleting a
        // file fails partway through.
        try (Stream<Path> files = Files.list(cacheDir)) {
            files
                .filter(f -> f.getFileName().toString().endsWith(".bin"))
                .forEach(f -> {
                    String cacheKey = f.getFileName().toString().replace(".bin", "");
                    // A .bin file whose key is not in memory is deleted only once it is older
                    // than the TTL, so unexpired checkpoints stay loadable from disk.
                    if (!cacheMap.containsKey(cacheKey)) {
                        try {
                            if (System.currentTimeMillis() - Files.getLastModifiedTime(f).toMillis() > cacheTtlMs) {
                                Files.delete(f);
                                count.incrementAndGet();
                            }
                        } catch (IOException e) {
                            log.warn("[PromptCacheManager] Failed to delete cache file: {}", f, e);
                        }
                    }
                });
        } catch (IOException e) {
            log.warn("[PromptCacheManager] Failed to cleanup cache", e);
        }

        return count.get();
    }

    private void limitCacheSize() {
        // Worked example: with maxCacheEntries 100 and 103 entries, toRemove is 3. The three
        // entries with the smallest createdAt are dropped from memory, and their files are deleted
        // if present.
        if (cacheMap.size() <= maxCacheEntries) {
            return;
        }

        // The entries are copied into a list sorted by createdAt in ascending order, so the loop
        // below evicts the oldest first.
        List<Map.Entry<String, CacheEntry>> sortedEntries = cacheMap.entrySet().stream()
            .sorted((a, b) -> Long.compare(a.getValue().getCreatedAt(), b.getValue().getCreatedAt()))
            .toList();

        int toRemove = cacheMap.size() - maxCacheEntries;
        for (int i = 0; i < toRemove; i++) {
            Map.Entry<String, CacheEntry> entry = sortedEntries.get(i);
            cacheMap.remove(entry.getKey());

            Path cacheFile = cacheDir.resolve(entry.getKey() + ".bin");
            try {
                Files.deleteIfExists(cacheFile);
            } catch (IOException e) {
                log.warn("[PromptCacheManager] Failed to delete cache file: {}", cacheFile, e);
            }
        }

        log.info("[PromptCacheManager] Limited cache to {} entries (removed {})", 
            maxCacheEntries, toRemove);
    }

    public Map<String, Object> getCacheStats() {
        int memoryEntries = cacheMap.size();
        int diskEntries = 0;
        long totalSize = 0;

        try {
            List<Path> files = Files.list(cacheDir)
                .filter(f -> f.getFileName().toString().endsWith(".bin"))
                .toList();

            // diskEntries counts every .bin file, including expired files not yet cleaned up, so
            // it can differ from memoryEntries.
            diskEntries = files.size();
            totalSize = files.stream()
                .mapToLong(f -> {
                    try {
                        // A file whose size cannot be read counts as 0 bytes, so one failure does
                        // not abort the whole report.
                        return Files.size(f);
                    } catch (IOException e) {
                        return 0;
                    }
                })
                .sum();
        } catch (IOException e) {
            log.warn("[PromptCacheManager] Failed to get cache stats", e);
        }

        return Map.of(
            "memoryEntries", memoryEntries,
            "diskEntries", diskEntries,
            "totalSizeBytes", totalSize,
            "maxEntries", maxCacheEntries,
            "ttlMs", cacheTtlMs
        );
    }

    /**
     * Serializable snapshot of one checkpoint. The constructor keeps messages and metadata as
     * passed in, so every value inside them must itself be serializable for the disk write to
     * succeed.
     */
    public static class CacheEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String sessionId;
        private final int step;
        private final List<Map<String, Object>> messages;
        private final Map<String, Object> metadata;
        private final long createdAt;

        public CacheEntry(String sessionId, int step, 
                List<Map<String, Object>> messages, 
                Map<String, Object> metadata,
                long createdAt) {
            this.sessionId = sessionId;
            this.step = step;
            this.messages = messages;
            this.metadata = metadata;
            this.createdAt = createdAt;
        }

        public String getSessionId() { return sessionId; }
        public int getStep() { return step; }
        public List<Map<String, Object>> getMessages() { return messages; }
        public Map<String, Object> getMetadata() { return metadata; }
        public long getCreatedAt() { return createdAt; }

        public boolean isExpired(long ttlMs) {
            // An entry whose age exactly equals ttlMs is still live; it expires only once its age
            // is strictly greater.
            return System.currentTimeMillis() - createdAt > ttlMs;
        }

        public long getAgeMs() {
            return System.currentTimeMillis() - createdAt;
        }

        @Override
        public String toString() {
            return String.format("CacheEntry{session=%s, step=%d, age=%dms}", 
                sessionId, step, getAgeMs());
        }
    }
}
