/*
 * Keeps the latest fetch-phase progress snapshot for each query instance id in a concurrent map.
 * Each set call replaces the whole FetchState with a new one stamped with the current time, and
 * get returns the most recent snapshot. DONE or FAILED entries that have not been rewritten within
 * the configured TTL are removed by a sweep that runs 10 seconds after the previous run finishes,
 * so entries that are never removed explicitly do not pile up.
 */
package com.mivelor.server.service.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 每个 instanceId 对应一份"取结果阶段"的进度快照。
 * <p>
 * 调用方可通过 {@link #remove(String)} 清理；
 * 未清理的终态条目由 {@link #cleanupExpired()} 定时扫 TTL 回收（防内存泄漏）。
 */
@Component
public class FetchProgressTracker {

    private static final Logger log = LoggerFactory.getLogger(FetchProgressTracker.class);

    private final ConcurrentHashMap<String, FetchState> states = new ConcurrentHashMap<>();
    private final FetchProgressProperties props;

    public FetchProgressTracker(FetchProgressProperties props) {
        this.props = props;
    }

    public void set(String instanceId, FetchState.Phase phase, int attempt, int maxAttempts,
                    long rowsRead, long rowsTotal, int boundaryPercent, String message) {
        // Any exception is logged and swallowed so that progress reporting cannot break the fetch,
        // for example a null instanceId, which ConcurrentHashMap.put rejects.
        try {
            FetchState s = new FetchState(phase, attempt, maxAttempts, rowsRead, rowsTotal,
                    boundaryPercent, message, System.currentTimeMillis());
            // The last writer wins. A non-terminal set after DONE makes the entry ineligible for
            // cleanup again.
            states.put(instanceId, s);
        } catch (Exception e) {
            // set 不能影响主流程
            log.warn("FetchProgressTracker.set failed for {}: {}", instanceId, e.getMessage());
        }
    }

    /**
     * Returns null if no state was ever set, or if it was removed or swept.
     */
    public FetchState get(String instanceId) {
        return states.get(instanceId);
    }

    public void remove(String instanceId) {
        states.remove(instanceId);
    }

    // === 定时清理防泄漏 ===

    @Scheduled(fixedDelay = 10_000)
    public void cleanupExpired() {
        long now = System.currentTimeMillis();
        long ttl = props.getStateTtlMs();
        // Iteration over the map view is weakly consistent, so set calls made during the sweep do
        // not throw.
        for (var e : states.entrySet()) {
            FetchState v = e.getValue();
            // Only DONE and FAILED snapshots qualify. A FETCHING entry is never swept, however old
            // it is.
            if (v.isTerminal() && now - v.updatedAt() > ttl) {
                // 原子 remove：值未被替换才删
                states.remove(e.getKey(), v);
            }
        }
    }
}
