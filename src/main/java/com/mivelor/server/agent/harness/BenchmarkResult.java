/*
 * Collects the per-goal BenchmarkTaskResult objects of one benchmark run together with its timing
 * and sizes, and derives totals and averages from them on demand. toReport flattens all of this
 * into an ordered map that embeds each task's own report.
 */
package com.mivelor.server.agent.harness;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 基准测试结果
 */
public class BenchmarkResult {
    
    private Instant startTime;
    private Instant endTime;
    private int goalCount;
    private int iterations;
    private final List<BenchmarkTaskResult> taskResults = new ArrayList<>();
    
    // ==================== Getters/Setters ====================
    
    public Instant getStartTime() {
        return startTime;
    }
    
    public void setStartTime(Instant startTime) {
        this.startTime = startTime;
    }
    
    public Instant getEndTime() {
        return endTime;
    }
    
    public void setEndTime(Instant endTime) {
        this.endTime = endTime;
    }
    
    public int getGoalCount() {
        return goalCount;
    }
    
    public void setGoalCount(int goalCount) {
        this.goalCount = goalCount;
    }
    
    public int getIterations() {
        return iterations;
    }
    
    public void setIterations(int iterations) {
        this.iterations = iterations;
    }
    
    /**
     * Read-only view over the internal list; results are added only through addTaskResult.
     */
    public List<BenchmarkTaskResult> getTaskResults() {
        return Collections.unmodifiableList(taskResults);
    }
    
    public void addTaskResult(BenchmarkTaskResult result) {
        taskResults.add(result);
    }
    
    /**
     * Returns -1 until endTime is set. Once it is set, startTime must also be set, because
     * Duration.between rejects null.
     */
    public long getTotalDurationMs() {
        if (endTime == null) {
            return -1;
        }
        return Duration.between(startTime, endTime).toMillis();
    }
    
    /**
     * Unweighted mean of the task averages: tasks averaging 100 ms and 300 ms give 200 ms whatever
     * their iteration counts. Returns 0 when there are no tasks.
     */
    public double getAverageDurationMs() {
        if (taskResults.isEmpty()) {
            return 0;
        }
        
        return taskResults.stream()
            .mapToDouble(BenchmarkTaskResult::getAverageDurationMs)
            .average()
            .orElse(0);
    }
    
    /**
     * The same unweighted mean over task success rates, so a NaN rate from a task with zero
     * iterations makes the result NaN.
     */
    public double getOverallSuccessRate() {
        if (taskResults.isEmpty()) {
            return 0;
        }
        
        return taskResults.stream()
            .mapToDouble(BenchmarkTaskResult::getSuccessRate)
            .average()
            .orElse(0);
    }
    
    /**
     * 生成基准测试报告
     */
    public Map<String, Object> toReport() {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("goalCount", goalCount);
        report.put("iterations", iterations);
        // Computed at call time, so a report made before setEndTime shows -1.
        report.put("totalDurationMs", getTotalDurationMs());
        report.put("averageDurationMs", getAverageDurationMs());
        report.put("overallSuccessRate", getOverallSuccessRate());
        
        List<Map<String, Object>> taskReports = new ArrayList<>();
        for (BenchmarkTaskResult task : taskResults) {
            taskReports.add(task.toReport());
        }
        report.put("tasks", taskReports);
        
        return report;
    }
}
