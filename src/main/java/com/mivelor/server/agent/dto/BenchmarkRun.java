/*
 * Holds the outcome of one benchmark run as a plain bean. The run-level totals, rates and latency
 * percentiles are stored exactly as the caller fills them in; getTotalTokens is the only value
 * derived here. Each case's outcome is a nested CaseResult kept in an ordered list, and free-form
 * extras go in an insertion-ordered metadata map. The collection setters copy their input and turn
 * null into an empty collection. The getters hand out the live collections, so callers can append
 * results or metadata in place.
 */
package com.mivelor.server.agent.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One benchmark run: counts, pass rate, token, SSE and latency totals over its cases, and each
 * case's result. The lists and the metadata map are never null.
 */
public class BenchmarkRun {

    /**
     * The run's overall lifecycle state; the field stays null until a caller sets it, since
     * nothing here gives it a default.
     */
    public enum Status {
        RUNNING,
        COMPLETED,
        FAILED
    }

    private String runId;
    /**
     * Start and end are independent fields; no duration is computed from them, and totalDurationMs
     * is set separately.
     */
    private Instant startTime;
    private Instant endTime;
    private Status status;
    /**
     * The four counts are stored as set; nothing here recomputes them from results or checks that
     * passed, failed and skipped add up to totalCases.
     */
    private int totalCases;
    private int passedCount;
    private int failedCount;
    private int skippedCount;
    /**
     * Stored as given and not derived from the counts, so a caller that changes passedCount must
     * also update this value.
     */
    private double passRate;
    private long totalDurationMs;
    /**
     * Summed with totalOutputTokens by getTotalTokens, so 1200 input and 300 output tokens report
     * 1500 in total.
     */
    private int totalInputTokens;
    private int totalOutputTokens;
    private long totalSseBytes;
    private long totalSnapshotBytes;
    /**
     * An int, so it holds a whole number and any fraction of a mean is lost before it reaches this
     * field.
     */
    private int avgTurnCount;
    private int nativeToolCallingTurns;
    /**
     * Stored independently of nativeToolCallingTurns; nothing here divides the turns by a total.
     */
    private double nativeToolCallingRate;
    /**
     * Precomputed by the caller; nothing here derives the percentiles from the cases' latencyMs
     * values.
     */
    private long p50LatencyMs;
    private long p95LatencyMs;
    /**
     * Insertion-ordered, so entries iterate in the order they were added.
     */
    private Map<String, Object> metadata = new LinkedHashMap<>();
    /**
     * One entry per case, kept in the order the cases were added.
     */
    private List<CaseResult> results = new ArrayList<>();

    /** Input plus output tokens. */
    public int getTotalTokens() { return totalInputTokens + totalOutputTokens; }

    public String getRunId() { return runId; }
    public void setRunId(String runId) { this.runId = runId; }
    public Instant getStartTime() { return startTime; }
    public void setStartTime(Instant startTime) { this.startTime = startTime; }
    public Instant getEndTime() { return endTime; }
    public void setEndTime(Instant endTime) { this.endTime = endTime; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public int getTotalCases() { return totalCases; }
    public void setTotalCases(int totalCases) { this.totalCases = totalCases; }
    public int getPassedCount() { return passedCount; }
    public void setPassedCount(int passedCount) { this.passedCount = passedCount; }
    public int getFailedCount() { return failedCount; }
    public void setFailedCount(int failedCount) { this.failedCount = failedCount; }
    public int getSkippedCount() { return skippedCount; }
    public void setSkippedCount(int skippedCount) { this.skippedCount = skippedCount; }
    public double getPassRate() { return passRate; }
    public void setPassRate(double passRate) { this.passRate = passRate; }
    public long getTotalDurationMs() { return totalDurationMs; }
    public void setTotalDurationMs(long totalDurationMs) { this.totalDurationMs = totalDurationMs; }
    public int getTotalInputTokens() { return totalInputTokens; }
    public void setTotalInputTokens(int totalInputTokens) { this.totalInputTokens = totalInputTokens; }
    public int getTotalOutputTokens() { return totalOutputTokens; }
    public void setTotalOutputTokens(int totalOutputTokens) { this.totalOutputTokens = totalOutputTokens; }
    public long getTotalSseBytes() { return totalSseBytes; }
    public void setTotalSseBytes(long totalSseBytes) { this.totalSseBytes = totalSseBytes; }
    public long getTotalSnapshotBytes() { return totalSnapshotBytes; }
    public void setTotalSnapshotBytes(long totalSnapshotBytes) { this.totalSnapshotBytes = totalSnapshotBytes; }
    public int getAvgTurnCount() { return avgTurnCount; }
    public void setAvgTurnCount(int avgTurnCount) { this.avgTurnCount = avgTurnCount; }
    public int getNativeToolCallingTurns() { return nativeToolCallingTurns; }
    public void setNativeToolCallingTurns(int nativeToolCallingTurns) { this.nativeToolCallingTurns = nativeToolCallingTurns; }
    public double getNativeToolCallingRate() { return nativeToolCallingRate; }
    public void setNativeToolCallingRate(double nativeToolCallingRate) { this.nativeToolCallingRate = nativeToolCallingRate; }
    public long getP50LatencyMs() { return p50LatencyMs; }
    public void setP50LatencyMs(long p50LatencyMs) { this.p50LatencyMs = p50LatencyMs; }
    public long getP95LatencyMs() { return p95LatencyMs; }
    public void setP95LatencyMs(long p95LatencyMs) { this.p95LatencyMs = p95LatencyMs; }
    /**
     * Returns the live map, so callers can add entries directly; replacing the whole map goes
     * through setMetadata, which copies it.
     */
    public Map<String, Object> getMetadata() { return metadata; }
    /**
     * Copies the argument so later changes to the caller's map do not reach this run, and turns
     * null into an empty map so getMetadata never returns null.
     */
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata != null ? new LinkedHashMap<>(metadata) : new LinkedHashMap<>(); }
    /**
     * The live list: adding to it adds a case to this run.
     */
    public List<CaseResult> getResults() { return results; }
    /**
     * Copies the list and turns null into an empty one; the CaseResult objects themselves are
     * shared with the caller, not copied.
     */
    public void setResults(List<CaseResult> results) { this.results = results != null ? new ArrayList<>(results) : new ArrayList<>(); }

    /**
     * The outcome of one case: a routing check fills the expected/actual route fields, an
     * end-to-end run fills result, duration and the session's metrics aggregates.
     */
    public static class CaseResult {

        /**
         * Per-case outcome; unlike the run's Status, it separates a timeout, a skip and an error
         * from a plain failure.
         */
        public enum Verdict {
            PASS,
            FAIL,
            TIMEOUT,
            SKIP,
            ERROR
        }

        private String caseId;
        private String question;
        private Verdict verdict;
        private String result;
        private String error;
        private String errorMessage;
        /**
         * durationMs and latencyMs are set independently; nothing here relates one to the other.
         */
        private long durationMs;
        private long latencyMs;
        /**
         * Kept apart from verdict, and nothing here ties the two together, so a case can carry
         * timedOut alongside any verdict.
         */
        private boolean timedOut;
        /**
         * Route, skill, intent and workflow are plain strings rather than enums, so any name can
         * be stored without changing this class.
         */
        private String expectedRouteKind;
        private String actualRouteKind;
        private String expectedSkill;
        private String actualSkill;
        private String actualIntent;
        private String actualWorkflow;
        /**
         * Never null: the field starts empty and the setter replaces null with an empty list.
         */
        private List<String> mismatches = new ArrayList<>();
        private Map<String, Object> metricsAggregates;

        public String getCaseId() { return caseId; }
        public void setCaseId(String caseId) { this.caseId = caseId; }
        public String getQuestion() { return question; }
        public void setQuestion(String question) { this.question = question; }
        public Verdict getVerdict() { return verdict; }
        public void setVerdict(Verdict verdict) { this.verdict = verdict; }
        public String getResult() { return result; }
        public void setResult(String result) { this.result = result; }
        public String getError() { return error; }
        public void setError(String error) { this.error = error; }
        public String getErrorMessage() { return errorMessage; }
        public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
        public long getDurationMs() { return durationMs; }
        public void setDurationMs(long durationMs) { this.durationMs = durationMs; }
        public long getLatencyMs() { return latencyMs; }
        public void setLatencyMs(long latencyMs) { this.latencyMs = latencyMs; }
        public boolean isTimedOut() { return timedOut; }
        public void setTimedOut(boolean timedOut) { this.timedOut = timedOut; }
        public String getExpectedRouteKind() { return expectedRouteKind; }
        public void setExpectedRouteKind(String expectedRouteKind) { this.expectedRouteKind = expectedRouteKind; }
        public String getActualRouteKind() { return actualRouteKind; }
        public void setActualRouteKind(String actualRouteKind) { this.actualRouteKind = actualRouteKind; }
        public String getExpectedSkill() { return expectedSkill; }
        public void setExpectedSkill(String expectedSkill) { this.expectedSkill = expectedSkill; }
        public String getActualSkill() { return actualSkill; }
        public void setActualSkill(String actualSkill) { this.actualSkill = actualSkill; }
        public String getActualIntent() { return actualIntent; }
        public void setActualIntent(String actualIntent) { this.actualIntent = actualIntent; }
        public String getActualWorkflow() { return actualWorkflow; }
        public void setActualWorkflow(String actualWorkflow) { this.actualWorkflow = actualWorkflow; }
        public List<String> getMismatches() { return mismatches; }
        /**
         * Copies the list so the case does not share it with the caller.
         */
        public void setMismatches(List<String> mismatches) { this.mismatches = mismatches != null ? new ArrayList<>(mismatches) : new ArrayList<>(); }
        /** Null for routing-only cases. */
        public Map<String, Object> getMetricsAggregates() { return metricsAggregates; }
        /**
         * Stores the map as passed, without copying, and keeps null, which marks a case without
         * session metrics.
         */
        public void setMetricsAggregates(Map<String, Object> metricsAggregates) { this.metricsAggregates = metricsAggregates; }
    }
}
