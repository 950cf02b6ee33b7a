/*
 * Keeps per-session run metrics in memory between a start call and a finish call. startSession or
 * ensureSession creates an entry keyed by session id with a start timestamp. recordTurn,
 * recordSseBytes and recordSnapshotBytes then add to that entry, and each logs a warning and does
 * nothing when the id has no entry. finishSession stamps the end time and builds
 * TurnMetrics.SessionAggregates from the collected turns and byte totals, while getAggregates
 * builds the same figures without stamping it. Entries stay in the map after finishing until
 * clearSession removes them.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 代理运行指标收集和聚合服务
 * 
 * 功能：
 * - 收集当前 run 的 TurnMetrics
 * - 聚合会话级别的统计信息
 * - 输出日志和结构化数据
 */
@Service
public class AgentRunMetricsService {

    private static final Logger log = LoggerFactory.getLogger(AgentRunMetricsService.class);

    /**
     * Built locally with default settings, so size estimates reflect Jackson's default
     * serialization rather than any configured mapper.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * 会话运行时指标
     */
    private final Map<String, SessionMetrics> sessionMetricsMap = new ConcurrentHashMap<>();

    /**
     * 开始新会话的指标收集
     */
    public void startSession(final String sessionId) {
        // put replaces any existing entry, so calling this again for a live session discards its
        // recorded turns and byte totals and restarts its clock.
        sessionMetricsMap.put(sessionId, createSessionMetrics(sessionId));
        log.debug("[Metrics] Started session metrics collection: {}", sessionId);
    }

    /**
     * 确保 session 指标已存在（幂等）
     * 
     * 用于 metrics 延迟初始化：如果 sessionId 已存在，则不会覆盖
     */
    public void ensureSession(final String sessionId) {
        // Unlike startSession, null or blank ids are ignored here, and computeIfAbsent builds an
        // entry only when none exists, so a repeat call keeps the first start time and counters.
        if (sessionId != null && !sessionId.isBlank()) {
            sessionMetricsMap.computeIfAbsent(sessionId, this::createSessionMetrics);
        }
    }

    /**
     * 记录单个轮次的指标
     * 
     * @param sessionId 会话ID
     * @param turnMetrics 轮次指标
     */
    public void recordTurn(final String sessionId, final TurnMetrics turnMetrics) {
        // Recording needs a prior startSession or ensureSession; without one the turn is dropped
        // with a warning rather than an entry being created here.
        final SessionMetrics metrics = sessionMetricsMap.get(sessionId);
        if (metrics == null) {
            log.warn("[Metrics] Session not found for turn recording: {}", sessionId);
            return;
        }

        metrics.addTurn(turnMetrics);
        log.debug("[Metrics] Recorded turn {} for session {}: protocol={}, tokens={}, latency={}ms",
                turnMetrics.getTurnNumber(),
                sessionId,
                turnMetrics.getProtocolMode(),
                turnMetrics.getTotalTokens(),
                turnMetrics.getTotalLatencyMs());
    }

    /**
     * 记录 SSE 字节数
     * 
     * @param sessionId 会话ID
     * @param bytes 字节数
     */
    public void recordSseBytes(final String sessionId, final long bytes) {
        final SessionMetrics metrics = sessionMetricsMap.get(sessionId);
        if (metrics == null) {
            log.warn("[Metrics] Session not found for SSE bytes recording: {}", sessionId);
            return;
        }

        metrics.addSseBytes(bytes);
        log.debug("[Metrics] Recorded SSE bytes for session {}: {} bytes (total: {})",
                sessionId, bytes, metrics.getTotalSseBytes());
    }

    /**
     * 记录快照字节数
     * 
     * @param sessionId 会话ID
     * @param bytes 字节数
     */
    public void recordSnapshotBytes(final String sessionId, final long bytes) {
        final SessionMetrics metrics = sessionMetricsMap.get(sessionId);
        if (metrics == null) {
            log.warn("[Metrics] Session not found for snapshot bytes recording: {}", sessionId);
            return;
        }

        metrics.addSnapshotBytes(bytes);
        // Each call counts as one snapshot: calls of 300 and 500 bytes leave a total of 800 and a
        // count of 2.
        metrics.incrementSnapshotCount();
        log.debug("[Metrics] Recorded snapshot bytes for session {}: {} bytes (total: {}, count: {})",
                sessionId, bytes, metrics.getTotalSnapshotBytes(), metrics.getSnapshotCount());
    }

    /**
     * 完成会话并获取聚合指标
     * 
     * @param sessionId 会话ID
     * @return 会话聚合指标
     */
    public TurnMetrics.SessionAggregates finishSession(final String sessionId) {
        final SessionMetrics metrics = sessionMetricsMap.get(sessionId);
        if (metrics == null) {
            log.warn("[Metrics] Session not found for finishing: {}", sessionId);
            return null;
        }

        // Latency is wall-clock time from entry creation to this call, for example start 1000 and
        // end 4500 give 3500 ms; finishing again moves the end time and recomputes it.
        metrics.setEndTimeMs(System.currentTimeMillis());
        metrics.setTotalSessionLatencyMs(metrics.getEndTimeMs() - metrics.getStartTimeMs());

        // The stored turn list itself is passed in, so the aggregates cover every turn recorded up
        // to this point.
        final TurnMetrics.SessionAggregates aggregates = TurnMetrics.SessionAggregates.fromMetrics(
                sessionId,
                metrics.getTurnMetrics(),
                metrics.getTotalSseBytes(),
                metrics.getTotalSnapshotBytes(),
                metrics.getSnapshotCount()
        );

        log.info("[Metrics] Session finished: {} - turns={}, nativeRate={}, p50Latency={}ms, sseBytes={}, snapshotBytes={}",
                sessionId,
                aggregates.getTotalTurns(),
                aggregates.getNativeToolCallingRate(),
                aggregates.getP50LatencyMs(),
                aggregates.getSessionSseBytes(),
                aggregates.getSnapshotBytes());

        return aggregates;
    }

    /**
     * 获取会话当前聚合指标（不结束会话）
     */
    public TurnMetrics.SessionAggregates getAggregates(final String sessionId) {
        // Returns null for an unknown session without logging, and leaves the end time and session
        // latency untouched, so it can be called repeatedly mid-run.
        final SessionMetrics metrics = sessionMetricsMap.get(sessionId);
        if (metrics == null) {
            return null;
        }

        return TurnMetrics.SessionAggregates.fromMetrics(
                sessionId,
                metrics.getTurnMetrics(),
                metrics.getTotalSseBytes(),
                metrics.getTotalSnapshotBytes(),
                metrics.getSnapshotCount()
        );
    }

    /**
     * 清理会话指标
     */
    public void clearSession(final String sessionId) {
        // The only path that removes an entry; finishSession leaves it in the map.
        sessionMetricsMap.remove(sessionId);
        log.debug("[Metrics] Cleared session metrics: {}", sessionId);
    }

    /**
     * 创建新的会话指标对象
     */
    private SessionMetrics createSessionMetrics(final String sessionId) {
        final SessionMetrics metrics = new SessionMetrics();
        metrics.setSessionId(sessionId);
        // Baseline that finishSession subtracts from the end time to get total session latency.
        metrics.setStartTimeMs(System.currentTimeMillis());
        return metrics;
    }

    /**
     * 估算对象序列化为 JSON 后的字节大小
     */
    public long estimateSerializedSize(final Object obj) {
        try {
            // Counts UTF-8 bytes of the JSON text, not characters: the string é serializes to
            // three characters with its quotes but four bytes.
            final String json = objectMapper.writeValueAsString(obj);
            return json.getBytes(StandardCharsets.UTF_8).length;
        } catch (Exception e) {
            log.warn("[Metrics] Failed to estimate serialized size: {}", e.getMessage());
            // Zero marks a failed estimate, since anything that does serialize yields at least one
            // byte, for example the number 0 becomes the text 0.
            return 0;
        }
    }

    /**
     * 会话运行时指标收集器
     */
    private static class SessionMetrics {
        private String sessionId;
        private long startTimeMs;
        private long endTimeMs;
        /**
         * Stays zero until finishSession sets it.
         */
        private long totalSessionLatencyMs;
        /**
         * Turns in the order recordTurn received them; getTurnMetrics returns this list itself,
         * not a copy.
         */
        private final List<TurnMetrics> turnMetrics = new ArrayList<>();
        /**
         * Running sums over every record call for the session.
         */
        private long totalSseBytes = 0;
        private long totalSnapshotBytes = 0;
        private int snapshotCount = 0;

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public long getStartTimeMs() {
            return startTimeMs;
        }

        public void setStartTimeMs(long startTimeMs) {
            this.startTimeMs = startTimeMs;
        }

        public long getEndTimeMs() {
            return endTimeMs;
        }

        public void setEndTimeMs(long endTimeMs) {
            this.endTimeMs = endTimeMs;
        }

        public long getTotalSessionLatencyMs() {
            return totalSessionLatencyMs;
        }

        public void setTotalSessionLatencyMs(long totalSessionLatencyMs) {
            this.totalSessionLatencyMs = totalSessionLatencyMs;
        }

        public List<TurnMetrics> getTurnMetrics() {
            return turnMetrics;
        }

        public void addTurn(TurnMetrics turn) {
            this.turnMetrics.add(turn);
        }

        public long getTotalSseBytes() {
            return totalSseBytes;
        }

        public void addSseBytes(long bytes) {
            this.totalSseBytes += bytes;
        }

        public long getTotalSnapshotBytes() {
            return totalSnapshotBytes;
        }

        public void addSnapshotBytes(long bytes) {
            this.totalSnapshotBytes += bytes;
        }

        public int getSnapshotCount() {
            return snapshotCount;
        }

        public void incrementSnapshotCount() {
            this.snapshotCount++;
        }
    }
}
