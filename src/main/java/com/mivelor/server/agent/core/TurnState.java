/*
 * Keeps the mutable counters that one ReAct run needs across turns, plus the per-turn LLM figures
 * that are set back to zero at the start of each turn. The cross-turn counters only grow, through
 * their increment methods, until the matching reset is called. The reuse-mode key and count
 * together track consecutive blocks on a single key. Between calls to resetTurnMetrics, the
 * per-turn fields are either set directly or added to with the add methods.
 */
package com.mivelor.server.agent.core;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * ReAct 循环的轮次级可变状态。
 *
 * <p>一次 execute 调用持有一个实例：跨轮累计的计数（finish 尝试、连续失败、守卫回滚、
 * 复用模式拦截、最近工具调用），以及每轮开头由 {@link #resetTurnMetrics()} 清零的本轮
 * LLM 指标（延迟、token、调用次数、协议标记）。只在循环线程上读写。</p>
 */
public class TurnState {

    // ===== 跨轮计数 =====

    private int finishAttempts;
    /**
     * Grows until resetConsecutiveFailures is called; no upper limit is applied here.
     */
    private int consecutiveFailures;
    /**
     * Only ever increases, and nothing here resets it, so it counts over the whole run.
     */
    private int guardBlockedRollbackCount;
    private int finishGuardBlockCount;

    /** Insertion-ordered, so the snapshot lists tools in the order they were first called. */
    private final Set<String> recentToolCalls = new LinkedHashSet<>();

    /** Key of the last reuse-mode block and how many times in a row it has been hit. */
    private String reuseModeBlockedKey;
    /**
     * Has meaning only together with reuseModeBlockedKey; both are cleared by
     * resetReuseModeBlocked.
     */
    private int reuseModeBlockedCount;

    // ===== 本轮指标 =====

    private long lastTurnLlmLatencyMs;
    /**
     * The token figures are int and can be added to with the add methods, so several model calls
     * in one turn sum here.
     */
    private int lastTurnInputTokens;
    private int lastTurnOutputTokens;
    private int lastTurnCachedPromptTokens;
    private int lastTurnCacheCreationInputTokens;
    private int llmCallCount;
    private boolean nativeToolCallingUsed;
    private boolean mergedDecisionUsed;
    private boolean thinkingEnabled;

    // ===== finish 尝试 =====

    public int getFinishAttempts() { return finishAttempts; }

    public void incrementFinishAttempts() { finishAttempts++; }

    public void resetFinishAttempts() { finishAttempts = 0; }

    public void resetFinishGuardBlockCount() { finishGuardBlockCount = 0; }

    // ===== 连续失败 =====

    public int getConsecutiveFailures() { return consecutiveFailures; }

    public void incrementConsecutiveFailures() { consecutiveFailures++; }

    public void resetConsecutiveFailures() { consecutiveFailures = 0; }

    // ===== 守卫拦截回滚 =====

    public int getGuardBlockedRollbackCount() { return guardBlockedRollbackCount; }

    public void incrementGuardBlockedRollbackCount() { guardBlockedRollbackCount++; }

    // ===== 最近工具调用 =====

    public void addRecentToolCall(String tool) {
        // Null and blank names are ignored. A tool that is called again keeps its first position,
        // because the set ignores duplicates.
        if (tool != null && !tool.isBlank()) {
            recentToolCalls.add(tool);
        }
    }

    /**
     * Clearing also brings getRecentToolCallSize back to 0, while snapshots taken earlier keep
     * their contents.
     */
    public void clearRecentToolCalls() { recentToolCalls.clear(); }

    public int getRecentToolCallSize() { return recentToolCalls.size(); }

    /**
     * A copy, so the tool activation service can keep it while the loop goes on adding calls.
     */
    public Set<String> getRecentToolCallsSnapshot() { return new LinkedHashSet<>(recentToolCalls); }

    // ===== 复用模式拦截 =====

    /**
     * Counts consecutive blocks of the same guard/tool key: the same key as last time adds one,
     * another key starts again at 1. For example "result_reuse|executeQuery" three times in a row
     * returns 1, 2, 3.
     */
    public int recordReuseModeBlocked(String key) {
        // A null key never matches, so repeated null keys always return 1.
        if (key != null && key.equals(reuseModeBlockedKey)) {
            reuseModeBlockedCount++;
        } else {
            reuseModeBlockedKey = key;
            // Changing key drops the earlier count: A, A, B, A returns 1, 2, 1, 1.
            reuseModeBlockedCount = 1;
        }
        return reuseModeBlockedCount;
    }

    public void resetReuseModeBlocked() {
        reuseModeBlockedKey = null;
        reuseModeBlockedCount = 0;
    }

    // ===== 本轮 LLM 指标 =====

    /**
     * Called at the start of each turn, so the figures below describe one turn only.
     */
    public void resetTurnMetrics() {
        // The cross-turn counters, the recent tool calls and the reuse-mode pair are left as they
        // are.
        lastTurnLlmLatencyMs = 0L;
        lastTurnInputTokens = 0;
        lastTurnOutputTokens = 0;
        lastTurnCachedPromptTokens = 0;
        lastTurnCacheCreationInputTokens = 0;
        llmCallCount = 0;
        nativeToolCallingUsed = false;
        mergedDecisionUsed = false;
        thinkingEnabled = false;
    }

    public long getLastTurnLlmLatencyMs() { return lastTurnLlmLatencyMs; }
    public void setLastTurnLlmLatencyMs(long value) { this.lastTurnLlmLatencyMs = value; }
    /**
     * set replaces the value and add accumulates it: two calls of 400 ms and 250 ms, added, give
     * 650.
     */
    public void addLastTurnLlmLatencyMs(long value) { this.lastTurnLlmLatencyMs += value; }

    public int getLastTurnInputTokens() { return lastTurnInputTokens; }
    public void setLastTurnInputTokens(int value) { this.lastTurnInputTokens = value; }
    public void addLastTurnInputTokens(int value) { this.lastTurnInputTokens += value; }

    public int getLastTurnOutputTokens() { return lastTurnOutputTokens; }
    public void setLastTurnOutputTokens(int value) { this.lastTurnOutputTokens = value; }
    public void addLastTurnOutputTokens(int value) { this.lastTurnOutputTokens += value; }

    public int getLastTurnCachedPromptTokens() { return lastTurnCachedPromptTokens; }
    public void setLastTurnCachedPromptTokens(int value) { this.lastTurnCachedPromptTokens = value; }
    public void addLastTurnCachedPromptTokens(int value) { this.lastTurnCachedPromptTokens += value; }

    public int getLastTurnCacheCreationInputTokens() { return lastTurnCacheCreationInputTokens; }
    public void setLastTurnCacheCreationInputTokens(int value) { this.lastTurnCacheCreationInputTokens = value; }
    public void addLastTurnCacheCreationInputTokens(int value) { this.lastTurnCacheCreationInputTokens += value; }

    public int getLlmCallCount() { return llmCallCount; }
    public void incrementLlmCallCount() { llmCallCount++; }

    public boolean isNativeToolCallingUsed() { return nativeToolCallingUsed; }
    /**
     * Stays false unless it is set during the turn, since resetTurnMetrics clears it each time.
     */
    public void setNativeToolCallingUsed(boolean value) { this.nativeToolCallingUsed = value; }

    public boolean isMergedDecisionUsed() { return mergedDecisionUsed; }
    public void setMergedDecisionUsed(boolean value) { this.mergedDecisionUsed = value; }

    public boolean isThinkingEnabled() { return thinkingEnabled; }
    public void setThinkingEnabled(boolean value) { this.thinkingEnabled = value; }
}
