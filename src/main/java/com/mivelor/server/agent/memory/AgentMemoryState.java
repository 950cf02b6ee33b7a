/*
 * Keeps lifetime counters of the agent memory as a Jackson bean and updates them through two
 * calls. incrementSessionCount runs when a session ends. recordConsolidation runs when a
 * consolidation finishes and resets the per-consolidation session counter to zero. The derived
 * getters are marked JsonIgnore, so they are never written back as fields.
 */
package com.mivelor.server.agent.memory;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;

/**
 * Counters of the agent memory, kept in memory/agent/state.json. Sessions are counted as they end;
 * consolidation is gated on the sessions seen since the last one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentMemoryState {

    private int totalSessions;
    private long totalEvents;
    private int consolidationCount;
    /** ISO-8601 instant of the last consolidation; null until the first one. */
    private String lastConsolidationTime;
    /** Null in a state written before this counter existed. */
    private Integer sessionsSinceLastConsolidation;

    public int getTotalSessions() { return totalSessions; }
    public void setTotalSessions(int totalSessions) { this.totalSessions = totalSessions; }

    public long getTotalEvents() { return totalEvents; }
    public void setTotalEvents(long totalEvents) { this.totalEvents = totalEvents; }

    public int getConsolidationCount() { return consolidationCount; }
    public void setConsolidationCount(int consolidationCount) { this.consolidationCount = consolidationCount; }

    public String getLastConsolidationTime() { return lastConsolidationTime; }
    public void setLastConsolidationTime(String lastConsolidationTime) { this.lastConsolidationTime = lastConsolidationTime; }

    public Integer getSessionsSinceLastConsolidation() { return sessionsSinceLastConsolidation; }
    public void setSessionsSinceLastConsolidation(Integer sessionsSinceLastConsolidation) {
        this.sessionsSinceLastConsolidation = sessionsSinceLastConsolidation;
    }

    /**
     * Sessions since the last consolidation. A state without that counter has never reset it, so
     * every session counts.
     */
    @JsonIgnore
    public int getEffectiveSessionsSinceConsolidation() {
        return sessionsSinceLastConsolidation != null ? sessionsSinceLastConsolidation : totalSessions;
    }

    public void incrementSessionCount() {
        // Reads the effective count before totalSessions changes. For an older state with a null
        // counter and totalSessions 4, since is 4, and the counter becomes 5 alongside
        // totalSessions 5.
        int since = getEffectiveSessionsSinceConsolidation();
        totalSessions++;
        sessionsSinceLastConsolidation = since + 1;
    }

    public void recordConsolidation(int eventCount) {
        // Negative counts are clamped to zero, so the total never decreases.
        totalEvents += Math.max(0, eventCount);
        consolidationCount++;
        lastConsolidationTime = Instant.now().toString();
        // From here on the counter is non-null, so the fallback to totalSessions no longer
        // applies.
        sessionsSinceLastConsolidation = 0;
    }

    @JsonIgnore
    public String getSummary() {
        // A fixed Chinese display line listing the five counters; a fixed fallback text replaces a
        // null lastConsolidationTime.
        return "记忆系统状态：总会话数 " + totalSessions
                + "，总事件数 " + totalEvents
                + "，合并次数 " + consolidationCount
                + "，最后合并 " + (lastConsolidationTime != null ? lastConsolidationTime : "从未")
                + "，距上次合并会话数 " + getEffectiveSessionsSinceConsolidation();
    }
}
