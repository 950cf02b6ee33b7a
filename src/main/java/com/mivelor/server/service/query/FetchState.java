/*
 * Immutable progress snapshot of one fetch phase, created by FetchProgressTracker.set. isTerminal
 * marks DONE and FAILED, the only phases the tracker's TTL sweep removes.
 */
package com.mivelor.server.service.query;

/**
 * 取结果阶段的进度快照。
 */
public record FetchState(
        FetchState.Phase phase,
        int attempt,
        int maxAttempts,
        long rowsRead,
        long rowsTotal,        // 未知时为 -1
        int boundaryPercent,   // execute 结束时对应的进度百分比
        String message,
        long updatedAt) {

    public boolean isTerminal() {
        return phase == Phase.DONE || phase == Phase.FAILED;
    }

    public enum Phase { FETCHING, RETRYING, CSV_FALLBACK, DONE, FAILED }
}
