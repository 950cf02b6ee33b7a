/*
 * Runs an AgentEngine through test scenarios: one recorded run saved with Java serialization,
 * loading such a record back, a run with a fault flag placed on the context, repeated timed runs
 * per goal, and repeated runs compared for the same outcome and tool order. Every scenario calls
 * engine.execute with a session id, the goal and null. The benchmark and determinism paths build a
 * fresh AgentContext for each run, while the record and fault paths use the caller's context.
 * Timings and comparisons are returned as BenchmarkResult, BenchmarkTaskResult and
 * DeterminismResult objects.
 */
package com.mivelor.server.agent.harness;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.ReActResult;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent 测试执行袋。
 *
 * 功能：
 * 1. 执行记录 - 记录完整的 ReAct 执行过程
 * 2. 重放执行 - 加载记录的执行
 * 3. 故障注入 - 注入各种故障进行测试
 * 4. 性能基准 - Benchmark 不同任务的执行时间
 * 5. 确定性验证 - 验证相同输入是否产生相同输出
 *
 */
public class AgentHarness {
    
    private static final Logger log = LoggerFactory.getLogger(AgentHarness.class);
    
    private final AgentEngine engine;
    private final Path recordingDir;
    /**
     * Created here and used only by recordExecution, which gathers metrics from the caller's
     * context after a run.
     */
    private final MetricsCollector metricsCollector;
    
    public AgentHarness(AgentEngine engine, Path recordingDir) {
        this.engine = engine;
        this.recordingDir = recordingDir;
        this.metricsCollector = new MetricsCollector();
        
        // createDirectories succeeds when the directory already exists; any other I/O failure
        // stops construction with an unchecked exception.
        try {
            Files.createDirectories(recordingDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create recording directory", e);
        }
    }
    
    /**
     * 记录执行过程
     * 
     * @param goal 执行目标
     * @param context Agent 上下文
     * @param outputPath 输出路径
     * @return 执行记录
     */
    public ExecutionRecord recordExecution(String goal, AgentContext context, Path outputPath) {
        // The file at outputPath is written on both paths: after a completed run with the result,
        // success flag and metrics, and after a thrown exception with only the message and end
        // time, before the exception is rethrown. outputPath is used as given, independent of
        // recordingDir.
        log.info("[AgentHarness] Starting execution recording: {}", goal);
        
        Instant startTime = Instant.now();
        ExecutionRecord record = new ExecutionRecord(goal, startTime);
        
        try {
            // 执行 ReAct 循环
            ReActResult result = engine.execute(context.getSessionId(), goal, null);
            
            record.setResult(result);
            record.setEndTime(Instant.now());
            record.setSuccess(result.isSuccess());
            // Collected after execute returns, so the metrics reflect the context's state once the
            // run has finished.
            record.setMetrics(metricsCollector.collect(context));
            
            // 保存记录
            saveRecord(record, outputPath);
            
            log.info("[AgentHarness] Recording completed: {} (success={}, duration={}ms)",
                goal, result.isSuccess(), record.getDurationMs());
            
            return record;
            
        } catch (Exception e) {
            record.setError(e.getMessage());
            record.setEndTime(Instant.now());
            // If this save fails, its UncheckedIOException propagates in place of the original
            // exception.
            saveRecord(record, outputPath);
            
            log.error("[AgentHarness] Recording failed: {}", e.getMessage());
            throw e;
        }
    }
    
    /**
     * 重放执行
     * 
     * @param inputPath 输入路径
     * @return 重放结果
     */
    public ExecutionRecord replayExecution(Path inputPath) {
        log.info("[AgentHarness] Starting execution replay: {}", inputPath);
        
        try {
            // loadRecord already wraps its errors in a RuntimeException, so a bad file surfaces as
            // Replay failed with that exception as its cause.
            ExecutionRecord record = loadRecord(inputPath);
            
            // 重放执行
            // 注意：这里应该重新执行记录中的步骤，而不是重新调用 LLM
            // 这里简化处理，直接返回记录
            
            log.info("[AgentHarness] Replay completed: {} (original success={})",
                record.getGoal(), record.isSuccess());
            
            return record;
            
        } catch (Exception e) {
            log.error("[AgentHarness] Replay failed: {}", e.getMessage());
            throw new RuntimeException("Replay failed", e);
        }
    }
    
    /**
     * 故障注入测试
     * 
     * @param goal 执行目标
     * @param context Agent 上下文
     * @param faultType 故障类型
     * @return 执行结果
     */
    public ReActResult testWithFault(String goal, AgentContext context, FaultType faultType) {
        log.info("[AgentHarness] Testing with fault injection: {} ({})", goal, faultType);
        
        // 注入故障
        FaultInjector injector = new FaultInjector(faultType);
        // The fault is a flag put on the caller's context before execution; engine.execute itself
        // receives only the session id and the goal.
        injector.inject(engine, context);
        
        try {
            // 执行测试
            return engine.execute(context.getSessionId(), goal, null);
            
        } finally {
            // 清理故障注入
            injector.cleanup();
        }
    }
    
    /**
     * 性能基准测试
     * 
     * @param goals 测试目标列表
     * @param iterations 每个目标的迭代次数
     * @return 基准测试结果
     */
    public BenchmarkResult runBenchmark(List<String> goals, int iterations) {
        log.info("[AgentHarness] Starting benchmark: {} goals, {} iterations each", goals.size(), iterations);
        
        // Goals run one after another, each for the full iteration count, so the start and end
        // times span every iteration of every goal.
        BenchmarkResult benchmark = new BenchmarkResult();
        benchmark.setStartTime(Instant.now());
        benchmark.setGoalCount(goals.size());
        benchmark.setIterations(iterations);
        
        for (String goal : goals) {
            BenchmarkTaskResult taskResult = benchmarkTask(goal, iterations);
            benchmark.addTaskResult(taskResult);
        }
        
        benchmark.setEndTime(Instant.now());
        
        // The logged figure is the mean of the per-goal averages, not of all iterations pooled.
        log.info("[AgentHarness] Benchmark completed: {} tasks, avg duration={}ms",
            goals.size(), benchmark.getAverageDurationMs());
        
        return benchmark;
    }
    
    /**
     * 确定性验证
     * 
     * @param goal 执行目标
     * @param runs 运行次数
     * @return 验证结果
     */
    public DeterminismResult verifyDeterminism(String goal, int runs) {
        log.info("[AgentHarness] Verifying determinism: {} ({} runs)", goal, runs);
        
        List<ReActResult> results = new ArrayList<>();
        // Runs that throw are counted but add nothing to results. In the verdict, the completed
        // runs must agree, and a thrown run passes only when the first completed run failed. With
        // 3 runs where 2 return failure and 1 throws, the result is deterministic; if those 2 had
        // succeeded, it is not. With no completed runs, areResultsConsistent returns false, which
        // also keeps results.get(0) from being reached.
        int thrownRuns = 0;
        
        for (int i = 0; i < runs; i++) {
            AgentContext context = new AgentContext();
            context.setSessionId("determinism_" + i);
            context.setGoal(goal);
            
            try {
                ReActResult result = engine.execute(context.getSessionId(), goal, null);
                results.add(result);
            } catch (Exception e) {
                log.warn("[AgentHarness] Determinism test run {} failed: {}", i, e.getMessage());
                thrownRuns++;
            }
        }
        
        // 分析结果一致性
        boolean deterministic = areResultsConsistent(results)
            && (thrownRuns == 0 || !results.get(0).isSuccess());
        
        DeterminismResult determinismResult = new DeterminismResult(goal, runs, deterministic, results);
        
        log.info("[AgentHarness] Determinism test completed: {} (deterministic={})",
            goal, deterministic);
        
        return determinismResult;
    }
    
    // ==================== 内部方法 ====================
    
    private BenchmarkTaskResult benchmarkTask(String goal, int iterations) {
        // Each iteration gets a fresh context with session id benchmark_<goal>_<i>. Time is
        // measured around execute on both the success path and the exception path, so runs that
        // throw still count toward the statistics but not toward successCount.
        BenchmarkTaskResult taskResult = new BenchmarkTaskResult(goal);
        List<Long> durations = new ArrayList<>();
        int successCount = 0;
        
        for (int i = 0; i < iterations; i++) {
            AgentContext context = new AgentContext();
            context.setSessionId("benchmark_" + goal + "_" + i);
            context.setGoal(goal);
            
            Instant startTime = Instant.now();
            try {
                ReActResult result = engine.execute(context.getSessionId(), goal, null);
                long duration = Duration.between(startTime, Instant.now()).toMillis();
                durations.add(duration);
                
                if (result.isSuccess()) {
                    successCount++;
                }
            } catch (Exception e) {
                long duration = Duration.between(startTime, Instant.now()).toMillis();
                durations.add(duration);
                log.warn("[AgentHarness] Benchmark iteration {} failed: {}", i, e.getMessage());
            }
        }
        
        taskResult.setDurations(durations);
        // Divides by the requested iteration count. With 3 iterations and 2 successes the rate is
        // 0.666…; with 0 iterations it is NaN, and calculateStatistics leaves every statistic at
        // 0.
        taskResult.setSuccessRate((double) successCount / iterations);
        taskResult.calculateStatistics();
        
        return taskResult;
    }
    
    /**
     * Every run is checked against the first. Failed runs only have to match its success flag, and
     * tool sequences are compared only when both runs succeeded. An empty list counts as
     * inconsistent.
     */
    private boolean areResultsConsistent(List<ReActResult> results) {
        if (results.isEmpty()) {
            return false;
        }
        
        ReActResult first = results.get(0);
        
        for (ReActResult result : results) {
            // 检查成功状态一致性
            if (result.isSuccess() != first.isSuccess()) {
                return false;
            }
            
            // 检查工具调用序列一致性
            if (result.isSuccess() && first.isSuccess()) {
                if (!hasSameToolSequence(result, first)) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Compares only the tool name of each step, in order, and treats a step with no action as a
     * null tool. Two runs with the same tools in the same order match even if their steps differ
     * in anything else.
     */
    private boolean hasSameToolSequence(ReActResult r1, ReActResult r2) {
        List<ReActResult.ReActStep> steps1 = r1.getSteps();
        List<ReActResult.ReActStep> steps2 = r2.getSteps();
        
        if (steps1.size() != steps2.size()) {
            return false;
        }
        
        for (int i = 0; i < steps1.size(); i++) {
            String tool1 = steps1.get(i).getAction() != null ? 
                steps1.get(i).getAction().getTool() : null;
            String tool2 = steps2.get(i).getAction() != null ? 
                steps2.get(i).getAction().getTool() : null;
            
            if (!Objects.equals(tool1, tool2)) {
                return false;
            }
        }
        
        return true;
    }
    
    private void saveRecord(ExecutionRecord record, Path path) {
        // Files.newOutputStream creates or truncates the file. writeObject needs ExecutionRecord
        // and everything it references to be Serializable; a NotSerializableException surfaces
        // here as an UncheckedIOException.
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(path))) {
            out.writeObject(record);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to save execution record", e);
        }
    }
    
    private ExecutionRecord loadRecord(Path path) {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(path))) {
            // The cast throws a ClassCastException, which is not caught here, if the file holds
            // another type of object.
            return (ExecutionRecord) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("Failed to load execution record", e);
        }
    }
    
    // ==================== 内部类 ====================
    
    /**
     * 故障类型枚举
     */
    public enum FaultType {
        /**
         * Each constant maps to exactly one context flag set in FaultInjector.inject.
         */
        NETWORK_TIMEOUT,      // 网络超时
        DATABASE_ERROR,       // 数据库错误
        DISK_FULL,           // 磁盘已满
        MEMORY_PRESSURE,     // 内存压力
        CONCURRENT_MODIFICATION  // 并发修改
    }
    
    /**
     * 故障注入器
     */
    private static class FaultInjector {
        private final FaultType faultType;
        
        FaultInjector(FaultType faultType) {
            this.faultType = faultType;
        }
        
        /**
         * Puts true under a key chosen by fault type; for example, DISK_FULL puts
         * simulateDiskFull. The switch has no default, and a null faultType throws
         * NullPointerException before any flag is set.
         */
        void inject(AgentEngine engine, AgentContext context) {
            log.info("[FaultInjector] Injecting fault: {}", faultType);
            
            // 根据故障类型注入相应的故障
            switch (faultType) {
                case NETWORK_TIMEOUT:
                    // 模拟网络超时
                    context.put("simulateNetworkTimeout", true);
                    break;
                    
                case DATABASE_ERROR:
                    // 模拟数据库错误
                    context.put("simulateDatabaseError", true);
                    break;
                    
                case DISK_FULL:
                    // 模拟磁盘已满
                    context.put("simulateDiskFull", true);
                    break;
                    
                case MEMORY_PRESSURE:
                    // 模拟内存压力
                    context.put("simulateMemoryPressure", true);
                    break;
                    
                case CONCURRENT_MODIFICATION:
                    // 模拟并发修改
                    context.put("simulateConcurrentModification", true);
                    break;
            }
        }
        
        /**
         * Only logs; the flag that inject put on the context stays there, so a reused context
         * still carries it.
         */
        void cleanup() {
            log.info("[FaultInjector] Cleaning up fault injection");
        }
    }
}
