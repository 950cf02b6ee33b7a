/*
 * Holds the timing, token and tool figures of one agent turn in a mutable bean, and combines a
 * session's turns into an immutable SessionAggregates. The per-turn values are set one by one
 * through setters. getTotalTokens and getTotalLatencyMs are computed when read, so they always
 * match the stored fields. SessionAggregates.fromMetrics adds up the turns, counts the turns that
 * used native tool calling and picks the lower-median latency. Both toMap methods return
 * insertion-ordered maps whose keys follow the getters.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 单轮（一次 Think-Act-Observe）的性能指标，由 TurnMetricsRecorder 填充，
 * AgentRunMetricsService 按会话收集并聚合为 {@link SessionAggregates}。
 */
public class TurnMetrics {

    /**
     * How the model's action was obtained in this turn.
     */
    public enum ProtocolMode {
        /** Native tool calls (tools / tool_calls in the chat API). */
        NATIVE_TOOL_CALLING,
        /** The action was parsed out of plain response text. */
        TEXT_PARSING
    }

    /**
     * Stored exactly as given; nothing here checks turnNumber against other turns.
     */
    private String turnId;
    private int turnNumber;
    /**
     * Millisecond stamps; getTotalLatencyMs is their difference, and an end at or before the start
     * reads as 0.
     */
    private long startTimeMs;
    private long endTimeMs;
    /**
     * May stay null. toMap then writes null, and fromMetrics counts the turn as not native.
     */
    private ProtocolMode protocolMode;

    /**
     * LLM latency and tool latency are kept separately from the wall-clock span, so the two need
     * not add up to getTotalLatencyMs.
     */
    private long llmLatencyMs;
    private long toolLatencyMs;
    private int inputTokens;
    private int outputTokens;
    /**
     * Cached counts and cache-creation counts are kept apart from inputTokens and are not part of
     * getTotalTokens.
     */
    private int cachedPromptTokens;
    private int cacheCreationInputTokens;
    private int llmCallCount;

    /**
     * Only one tool name is stored, even when toolCallCount is above one.
     */
    private String primaryToolName;
    private int toolCallCount;
    private String finishReason;
    private boolean mergedDecisionUsed;
    private boolean thinkingEnabled;

    public String getTurnId() { return turnId; }
    public void setTurnId(String turnId) { this.turnId = turnId; }

    public int getTurnNumber() { return turnNumber; }
    public void setTurnNumber(int turnNumber) { this.turnNumber = turnNumber; }

    public long getStartTimeMs() { return startTimeMs; }
    public void setStartTimeMs(long startTimeMs) { this.startTimeMs = startTimeMs; }

    public long getEndTimeMs() { return endTimeMs; }
    public void setEndTimeMs(long endTimeMs) { this.endTimeMs = endTimeMs; }

    public ProtocolMode getProtocolMode() { return protocolMode; }
    public void setProtocolMode(ProtocolMode protocolMode) { this.protocolMode = protocolMode; }

    public long getLlmLatencyMs() { return llmLatencyMs; }
    public void setLlmLatencyMs(long llmLatencyMs) { this.llmLatencyMs = llmLatencyMs; }

    public long getToolLatencyMs() { return toolLatencyMs; }
    public void setToolLatencyMs(long toolLatencyMs) { this.toolLatencyMs = toolLatencyMs; }

    public int getInputTokens() { return inputTokens; }
    public void setInputTokens(int inputTokens) { this.inputTokens = inputTokens; }

    public int getOutputTokens() { return outputTokens; }
    public void setOutputTokens(int outputTokens) { this.outputTokens = outputTokens; }

    public int getCachedPromptTokens() { return cachedPromptTokens; }
    public void setCachedPromptTokens(int cachedPromptTokens) { this.cachedPromptTokens = cachedPromptTokens; }

    public int getCacheCreationInputTokens() { return cacheCreationInputTokens; }
    public void setCacheCreationInputTokens(int cacheCreationInputTokens) { this.cacheCreationInputTokens = cacheCreationInputTokens; }

    public int getLlmCallCount() { return llmCallCount; }
    public void setLlmCallCount(int llmCallCount) { this.llmCallCount = llmCallCount; }

    public String getPrimaryToolName() { return primaryToolName; }
    public void setPrimaryToolName(String primaryToolName) { this.primaryToolName = primaryToolName; }

    public int getToolCallCount() { return toolCallCount; }
    public void setToolCallCount(int toolCallCount) { this.toolCallCount = toolCallCount; }

    public String getFinishReason() { return finishReason; }
    public void setFinishReason(String finishReason) { this.finishReason = finishReason; }

    public boolean isMergedDecisionUsed() { return mergedDecisionUsed; }
    public void setMergedDecisionUsed(boolean mergedDecisionUsed) { this.mergedDecisionUsed = mergedDecisionUsed; }

    public boolean isThinkingEnabled() { return thinkingEnabled; }
    public void setThinkingEnabled(boolean thinkingEnabled) { this.thinkingEnabled = thinkingEnabled; }

    /**
     * Only input plus output: 1200 input and 300 output give 1500, whatever the cached counts are.
     */
    public int getTotalTokens() {
        return inputTokens + outputTokens;
    }

    /**
     * Wall-clock span of the turn; 0 while the end time is unset.
     */
    public long getTotalLatencyMs() {
        // A start of 1000 and an end of 1450 give 450. An end of 0, meaning not yet set, gives 0
        // rather than a negative span.
        return endTimeMs > startTimeMs ? endTimeMs - startTimeMs : 0L;
    }

    /**
     * Keys come out in this fixed insertion order. The derived totals are computed at call time,
     * so they match the current field values.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("turnId", turnId);
        map.put("turnNumber", turnNumber);
        map.put("startTimeMs", startTimeMs);
        map.put("endTimeMs", endTimeMs);
        map.put("totalLatencyMs", getTotalLatencyMs());
        // The enum is written by name, so the map holds a plain string or null.
        map.put("protocolMode", protocolMode != null ? protocolMode.name() : null);
        map.put("llmLatencyMs", llmLatencyMs);
        map.put("toolLatencyMs", toolLatencyMs);
        map.put("inputTokens", inputTokens);
        map.put("outputTokens", outputTokens);
        map.put("totalTokens", getTotalTokens());
        map.put("cachedPromptTokens", cachedPromptTokens);
        map.put("cacheCreationInputTokens", cacheCreationInputTokens);
        map.put("llmCallCount", llmCallCount);
        map.put("primaryToolName", primaryToolName);
        map.put("toolCallCount", toolCallCount);
        map.put("finishReason", finishReason);
        map.put("mergedDecisionUsed", mergedDecisionUsed);
        map.put("thinkingEnabled", thinkingEnabled);
        return map;
    }

    /**
     * 会话级聚合指标：轮数、token 总量、原生工具调用比例、轮次延迟 P50 与传输字节数。
     */
    public static class SessionAggregates {
        /**
         * The sums are long although each turn's counts are int, so adding many turns does not
         * overflow an int.
         */
        private final String sessionId;
        private final int totalTurns;
        private final int nativeToolCallingTurns;
        private final long totalInputTokens;
        private final long totalOutputTokens;
        private final long totalCachedPromptTokens;
        private final long totalLlmLatencyMs;
        private final long totalToolLatencyMs;
        /**
         * Lower median of each turn's wall-clock latency, not of its LLM latency.
         */
        private final long p50LatencyMs;
        /**
         * The byte and snapshot figures are passed through from the caller unchanged; no turn adds
         * to them.
         */
        private final long sessionSseBytes;
        private final long snapshotBytes;
        private final int snapshotCount;

        /**
         * Private, so instances are only created by fromMetrics.
         */
        private SessionAggregates(String sessionId, int totalTurns, int nativeToolCallingTurns,
                                  long totalInputTokens, long totalOutputTokens, long totalCachedPromptTokens,
                                  long totalLlmLatencyMs, long totalToolLatencyMs, long p50LatencyMs,
                                  long sessionSseBytes, long snapshotBytes, int snapshotCount) {
            this.sessionId = sessionId;
            this.totalTurns = totalTurns;
            this.nativeToolCallingTurns = nativeToolCallingTurns;
            this.totalInputTokens = totalInputTokens;
            this.totalOutputTokens = totalOutputTokens;
            this.totalCachedPromptTokens = totalCachedPromptTokens;
            this.totalLlmLatencyMs = totalLlmLatencyMs;
            this.totalToolLatencyMs = totalToolLatencyMs;
            this.p50LatencyMs = p50LatencyMs;
            this.sessionSseBytes = sessionSseBytes;
            this.snapshotBytes = snapshotBytes;
            this.snapshotCount = snapshotCount;
        }

        /**
         * The turn list is copied first, since the collector may still be appending to it. The
         * P50 is the lower median of the turns' total latencies: 100, 300 and 200 ms give 200;
         * 100 and 300 give 100.
         */
        public static SessionAggregates fromMetrics(String sessionId, List<TurnMetrics> turns,
                                                    long sseBytes, long snapshotBytes, int snapshotCount) {
            // A null list gives an aggregate with zero turns, all sums at 0 and a p50 of 0.
            List<TurnMetrics> copy = turns != null ? new ArrayList<>(turns) : new ArrayList<>();
            int nativeTurns = 0;
            long input = 0;
            long output = 0;
            long cached = 0;
            long llmLatency = 0;
            long toolLatency = 0;
            List<Long> latencies = new ArrayList<>();
            for (TurnMetrics turn : copy) {
                // Null entries are skipped and are not counted in totalTurns, because that count
                // is the number of latencies added.
                if (turn == null) {
                    continue;
                }
                if (turn.getProtocolMode() == ProtocolMode.NATIVE_TOOL_CALLING) {
                    nativeTurns++;
                }
                input += turn.getInputTokens();
                output += turn.getOutputTokens();
                cached += turn.getCachedPromptTokens();
                llmLatency += turn.getLlmLatencyMs();
                toolLatency += turn.getToolLatencyMs();
                // A turn whose end time is still unset adds 0 here, which pulls the median down.
                latencies.add(turn.getTotalLatencyMs());
            }
            long p50 = 0L;
            if (!latencies.isEmpty()) {
                latencies.sort(Long::compareTo);
                // For the sorted values 50, 80, 120 and 400, (4 - 1) / 2 is index 1, so the p50 is
                // 80.
                p50 = latencies.get((latencies.size() - 1) / 2);
            }
            // latencies.size() counts only non-null turns, so a list [t1, null, t2] reports two
            // turns.
            return new SessionAggregates(sessionId, latencies.size(), nativeTurns, input, output, cached,
                    llmLatency, toolLatency, p50, sseBytes, snapshotBytes, snapshotCount);
        }

        public String getSessionId() { return sessionId; }
        public int getTotalTurns() { return totalTurns; }
        public int getNativeToolCallingTurns() { return nativeToolCallingTurns; }
        public long getTotalInputTokens() { return totalInputTokens; }
        public long getTotalOutputTokens() { return totalOutputTokens; }
        public long getP50LatencyMs() { return p50LatencyMs; }
        public long getSessionSseBytes() { return sessionSseBytes; }
        public long getSnapshotBytes() { return snapshotBytes; }
        public int getSnapshotCount() { return snapshotCount; }

        /**
         * Share of turns that used native tool calling, 0.0 for a session without turns.
         */
        public double getNativeToolCallingRate() {
            // Three native turns out of four give 0.75. The cast to double avoids integer
            // division, which would give 0.
            return totalTurns == 0 ? 0.0 : (double) nativeToolCallingTurns / totalTurns;
        }

        /**
         * totalTokens is recomputed from the two long sums; cached prompt tokens are listed
         * separately and are not added in.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("sessionId", sessionId);
            map.put("totalTurns", totalTurns);
            map.put("nativeToolCallingTurns", nativeToolCallingTurns);
            map.put("nativeToolCallingRate", getNativeToolCallingRate());
            map.put("totalInputTokens", totalInputTokens);
            map.put("totalOutputTokens", totalOutputTokens);
            map.put("totalTokens", totalInputTokens + totalOutputTokens);
            map.put("totalCachedPromptTokens", totalCachedPromptTokens);
            map.put("totalLlmLatencyMs", totalLlmLatencyMs);
            map.put("totalToolLatencyMs", totalToolLatencyMs);
            map.put("p50LatencyMs", p50LatencyMs);
            map.put("sessionSseBytes", sessionSseBytes);
            map.put("snapshotBytes", snapshotBytes);
            map.put("snapshotCount", snapshotCount);
            return map;
        }
    }
}
