/*
 * Holds the per-iteration durations in milliseconds for one benchmark goal, plus a success rate
 * set from outside. calculateStatistics turns the durations into min, max, mean and nearest-rank
 * percentiles. The statistic fields stay 0 until that call, so setDurations must come before it
 * and toReport after it.
 */
package com.mivelor.server.agent.harness;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 单个任务的基准测试结果
 */
public class BenchmarkTaskResult {
    
    private final String goal;
    /**
     * Stored as passed, not copied; calculateStatistics sorts its own copy, so this list keeps run
     * order.
     */
    private List<Long> durations = new ArrayList<>();
    private double successRate;
    
    // 统计指标
    private double minDuration;
    private double maxDuration;
    private double avgDuration;
    private double p50Duration;
    private double p95Duration;
    private double p99Duration;
    
    public BenchmarkTaskResult(String goal) {
        this.goal = goal;
    }
    
    // ==================== Getters ====================
    
    public String getGoal() {
        return goal;
    }
    
    public List<Long> getDurations() {
        return durations;
    }
    
    public void setDurations(List<Long> durations) {
        this.durations = durations;
    }
    
    public double getSuccessRate() {
        return successRate;
    }
    
    public void setSuccessRate(double successRate) {
        this.successRate = successRate;
    }
    
    public double getMinDuration() {
        return minDuration;
    }
    
    public double getMaxDuration() {
        return maxDuration;
    }
    
    public double getAvgDuration() {
        return avgDuration;
    }
    
    public double getP50Duration() {
        return p50Duration;
    }
    
    public double getP95Duration() {
        return p95Duration;
    }
    
    public double getP99Duration() {
        return p99Duration;
    }
    
    /**
     * Returns the same value as getAvgDuration; BenchmarkResult reads it through this name.
     */
    public double getAverageDurationMs() {
        return avgDuration;
    }
    
    /**
     * 计算统计指标
     */
    public void calculateStatistics() {
        // With no durations the method returns before touching any field, so all statistics keep
        // their earlier values, which are 0 on a new instance.
        if (durations.isEmpty()) {
            return;
        }
        
        // 排序
        List<Long> sorted = new ArrayList<>(durations);
        Collections.sort(sorted);
        
        // 计算统计指标
        minDuration = sorted.get(0);
        maxDuration = sorted.get(sorted.size() - 1);
        avgDuration = sorted.stream().mapToLong(Long::longValue).average().orElse(0);
        
        // 计算百分位数
        p50Duration = percentile(sorted, 0.50);
        p95Duration = percentile(sorted, 0.95);
        p99Duration = percentile(sorted, 0.99);
    }
    
    private double percentile(List<Long> sorted, double percentile) {
        if (sorted.isEmpty()) {
            return 0;
        }
        
        // Nearest rank: ceil(p·n) − 1 as a zero-based index. For 10 values, p50 gives index 4 (the
        // fifth value), and p95 and p99 both give index 9, the maximum. For a single value every
        // percentile is that value. The clamp keeps a p near 0 from yielding index -1.
        int index = (int) Math.ceil(percentile * sorted.size()) - 1;
        index = Math.max(0, Math.min(index, sorted.size() - 1));
        
        return sorted.get(index);
    }
    
    /**
     * 生成报告
     */
    public Map<String, Object> toReport() {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("goal", goal);
        // Reports the number of recorded durations, which in AgentHarness equals the requested
        // count because runs that throw are timed too.
        report.put("iterations", durations.size());
        report.put("successRate", successRate);
        report.put("minMs", minDuration);
        report.put("maxMs", maxDuration);
        report.put("avgMs", avgDuration);
        report.put("p50Ms", p50Duration);
        report.put("p95Ms", p95Duration);
        report.put("p99Ms", p99Duration);
        
        return report;
    }
}
