/*
 * Aggregates finished tool executions into three views: global atomic counters, one ToolMetrics
 * per tool name, and a bounded history of recent ToolUseContext objects. recordToolCompletion is
 * the only method that feeds all three, and reset clears them all. Each read method builds a new
 * map or list from the current values or from a copy of the history. The counters are read one at
 * a time, so values taken while records are still arriving need not add up exactly.
 */
package com.mivelor.server.agent.observability;

import com.mivelor.server.agent.core.ToolUseContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Metrics dashboard for tool execution statistics.
 * 
 * <p><b>Tracks:</b></p>
 * <ul>
 *   <li>Tool call counts and success rates</li>
 *   <li>Execution times and latency distribution</li>
 *   <li>Concurrency patterns</li>
 * </ul>
 * 
 * @see ToolUseContext
 */
public class MetricsDashboard {
    
    /**
     * Each recordToolCompletion adds one to this count and one to either the success or the failed
     * count, so with no calls in progress the total equals their sum.
     */
    private final AtomicInteger totalToolCalls = new AtomicInteger(0);
    private final AtomicInteger successfulCalls = new AtomicInteger(0);
    private final AtomicInteger failedCalls = new AtomicInteger(0);
    private final AtomicLong totalDurationMs = new AtomicLong(0);
    
    private final Map<String, ToolMetrics> toolMetricsMap = new ConcurrentHashMap<>();
    private final List<ToolUseContext> recentCalls = Collections.synchronizedList(new ArrayList<>());
    
    /**
     * Upper bound on recentCalls; once it is passed, the oldest entry is removed first.
     */
    private static final int MAX_RECENT_CALLS = 1000;
    
    /**
     * Record a tool execution completion.
     */
    public void recordToolCompletion(ToolUseContext toolCtx) {
        totalToolCalls.incrementAndGet();
        totalDurationMs.addAndGet(toolCtx.getDurationMs());
        
        // Any status other than SUCCESS is counted as a failure.
        if (toolCtx.getStatus() == ToolUseContext.ExecutionStatus.SUCCESS) {
            successfulCalls.incrementAndGet();
        } else {
            failedCalls.incrementAndGet();
        }
        
        // Update per-tool metrics
        ToolMetrics toolMetrics = toolMetricsMap.computeIfAbsent(
            toolCtx.getToolName(),
            k -> new ToolMetrics(k)
        );
        // computeIfAbsent makes sure each tool name maps to a single ToolMetrics that every later
        // call with that name updates.
        toolMetrics.record(toolCtx);
        
        // Keep recent call history (bounded)
        recentCalls.add(toolCtx);
        // Each add is followed by at most one removal from the front, so the 1001st call pushes
        // out the oldest and the size goes back to 1000.
        if (recentCalls.size() > MAX_RECENT_CALLS) {
            recentCalls.remove(0);
        }
    }
    
    /**
     * Get global metrics summary.
     */
    public Map<String, Object> getGlobalSummary() {
        Map<String, Object> summary = new LinkedHashMap<>();
        
        summary.put("totalToolCalls", totalToolCalls.get());
        summary.put("successfulCalls", successfulCalls.get());
        summary.put("failedCalls", failedCalls.get());
        // Rate and average are recomputed from the counters on every call; neither is stored.
        summary.put("successRate", getGlobalSuccessRate());
        summary.put("totalDurationMs", totalDurationMs.get());
        summary.put("averageDurationMs", getGlobalAverageDurationMs());
        summary.put("timestamp", System.currentTimeMillis());
        
        return summary;
    }
    
    /**
     * Get metrics for a specific tool.
     */
    public Map<String, Object> getToolMetrics(String toolName) {
        ToolMetrics metrics = toolMetricsMap.get(toolName);
        if (metrics == null) {
            // An unknown tool name gives an empty map, not null.
            return Collections.emptyMap();
        }
        return metrics.toMap();
    }
    
    /**
     * Get all tool metrics.
     */
    public Map<String, Object> getAllToolMetrics() {
        Map<String, Object> allMetrics = new LinkedHashMap<>();
        // Entries come in the ConcurrentHashMap's iteration order, not the order tools were first
        // recorded.
        for (Map.Entry<String, ToolMetrics> entry : toolMetricsMap.entrySet()) {
            allMetrics.put(entry.getKey(), entry.getValue().toMap());
        }
        return allMetrics;
    }
    
    /**
     * Get recent tool calls.
     */
    public List<Map<String, Object>> getRecentCalls(int limit) {
        List<Map<String, Object>> calls = new ArrayList<>();
        // Copying takes the synchronized list's lock once, so the loop below reads a fixed copy
        // while records keep arriving.
        List<ToolUseContext> snapshot = new ArrayList<>(recentCalls);
        // With 1000 entries and limit 10, start is 990, so the last 10 calls are returned oldest
        // first. A limit above the size starts at 0. A negative limit makes start larger than the
        // size, so the result is empty.
        int start = Math.max(0, snapshot.size() - limit);
        for (int i = start; i < snapshot.size(); i++) {
            calls.add(snapshot.get(i).toMetrics());
        }
        return calls;
    }
    
    /**
     * Get concurrency metrics.
     */
    public Map<String, Object> getConcurrencyMetrics() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        
        // Count active executions
        List<ToolUseContext> snapshot = new ArrayList<>(recentCalls);
        // Counts only history entries whose status reads RUNNING when the copy is taken.
        long activeCalls = snapshot.stream()
            .filter(ctx -> ctx.getStatus() == ToolUseContext.ExecutionStatus.RUNNING)
            .count();
        metrics.put("activeCalls", activeCalls);
        
        // Count by tool
        Map<String, Long> concurrencyByTool = new LinkedHashMap<>();
        for (ToolUseContext ctx : snapshot) {
            if (ctx.getStatus() == ToolUseContext.ExecutionStatus.RUNNING) {
                // merge starts each tool at 1 and adds 1 for every further running entry of the
                // same tool.
                concurrencyByTool.merge(ctx.getToolName(), 1L, Long::sum);
            }
        }
        metrics.put("concurrencyByTool", concurrencyByTool);
        
        return metrics;
    }
    
    /**
     * Reset all metrics.
     */
    public void reset() {
        // Each field is cleared separately, so a record running at the same time can land partly
        // before and partly after the reset.
        totalToolCalls.set(0);
        successfulCalls.set(0);
        failedCalls.set(0);
        totalDurationMs.set(0);
        toolMetricsMap.clear();
        recentCalls.clear();
    }
    
    private double getGlobalSuccessRate() {
        int total = totalToolCalls.get();
        // Guards against division by zero; with no calls the rate is 0.0.
        return total == 0 ? 0.0 : (double) successfulCalls.get() / total;
    }
    
    private double getGlobalAverageDurationMs() {
        int total = totalToolCalls.get();
        return total == 0 ? 0.0 : (double) totalDurationMs.get() / total;
    }
    
    /**
     * Per-tool metrics tracking.
     */
    private static class ToolMetrics {
        private final String toolName;
        private final AtomicInteger callCount = new AtomicInteger(0);
        private final AtomicInteger successCount = new AtomicInteger(0);
        private final AtomicInteger failureCount = new AtomicInteger(0);
        private final AtomicLong totalDuration = new AtomicLong(0);
        /**
         * Holds only the 100 most recent durations, so percentiles describe recent calls while the
         * totals cover every call.
         */
        private final List<Long> durations = Collections.synchronizedList(new ArrayList<>());
        
        ToolMetrics(String toolName) {
            this.toolName = toolName;
        }
        
        void record(ToolUseContext ctx) {
            callCount.incrementAndGet();
            totalDuration.addAndGet(ctx.getDurationMs());
            // The duration is appended before the trim below, so the window is back to 100 right
            // after the 101st value.
            durations.add(ctx.getDurationMs());
            
            if (ctx.getStatus() == ToolUseContext.ExecutionStatus.SUCCESS) {
                successCount.incrementAndGet();
            } else {
                failureCount.incrementAndGet();
            }
            
            // Keep only recent durations for percentile calculation
            if (durations.size() > 100) {
                durations.remove(0);
            }
        }
        
        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("toolName", toolName);
            map.put("callCount", callCount.get());
            map.put("successCount", successCount.get());
            map.put("failureCount", failureCount.get());
            map.put("successRate", callCount.get() == 0 ? 0.0 : 
                   (double) successCount.get() / callCount.get());
            map.put("totalDurationMs", totalDuration.get());
            map.put("averageDurationMs", callCount.get() == 0 ? 0.0 : 
                   (double) totalDuration.get() / callCount.get());
            
            // With no durations, the p50Ms, p95Ms and p99Ms keys are left out of the map entirely.
            if (!durations.isEmpty()) {
                List<Long> sorted = new ArrayList<>(durations);
                Collections.sort(sorted);
                map.put("p50Ms", percentile(sorted, 0.50));
                map.put("p95Ms", percentile(sorted, 0.95));
                map.put("p99Ms", percentile(sorted, 0.99));
            }
            
            return map;
        }
        
        private double percentile(List<Long> sorted, double percentile) {
            if (sorted.isEmpty()) return 0.0;
            // Nearest-rank method: with 20 sorted values, p95 gives ceil(19) − 1 = 18, the 19th
            // smallest, and p50 gives ceil(10) − 1 = 9, the 10th.
            int index = (int) Math.ceil(percentile * sorted.size()) - 1;
            // Clamps the index into range, so a single value gives index 0 for every percentile.
            index = Math.max(0, Math.min(index, sorted.size() - 1));
            return sorted.get(index);
        }
    }

}
