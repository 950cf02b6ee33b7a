/*
 * Waits for a submitted MaxCompute SQL instance to finish without blocking the caller.
 * executeQueryAsync returns a CompletableFuture and schedules two tasks on one scheduler: a
 * one-second status poll and a one-shot timeout. The poll completes the future with the instance's
 * result or failure, and the timeout fails it with TimeoutException. Whichever completion comes
 * first cancels both tasks. submitAndExecute submits the SQL through QueryService, picks the
 * timeout and whether a Logview link is recorded for long runs, then attaches history saving and
 * error logging to the future.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.mivelor.server.dto.InstanceStatusDTO;
import com.mivelor.server.dto.LogviewInfoDTO;
import com.mivelor.server.dto.QueryResultDTO;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 异步查询服务
 * 支持长时间查询的异步执行
 * <p>
 * 使用共享线程池，避免每次查询创建新的线程池
 */
@Service
public class AsyncQueryService {

    private static final Logger log = LoggerFactory.getLogger(AsyncQueryService.class);

    // 最大查询时间：300秒（5分钟）
    private static final int MAX_POLLING_TIME = 300;

    // Logview 降级阈值：5分钟（300秒）
    private static final int LOGVIEW_THRESHOLD = 300;

    private final QueryService queryService;
    
    /**
     * 共享调度线程池，避免每次查询创建新线程池
     */
    private final ScheduledExecutorService scheduler;
    /**
     * True only when this instance built its own scheduler; shutdown acts only in that case.
     */
    private final boolean ownsScheduler;

    @Autowired
    public AsyncQueryService(QueryService queryService,
                             @Qualifier("queryPollingExecutor") ScheduledExecutorService scheduler) {
        this.queryService = queryService;
        this.scheduler = scheduler;
        this.ownsScheduler = false;
    }

    protected AsyncQueryService(QueryService queryService) {
        this.queryService = queryService;
        // A single thread runs the poll and timeout tasks of every query on this instance.
        this.scheduler = Executors.newScheduledThreadPool(1, r -> new Thread(r, "query-status-checker-test"));
        this.ownsScheduler = true;
    }

    /**
     * 异步执行 SQL 查询
     *
     * @param instanceId     实例 ID
     * @param sql            SQL 语句
     * @param timeoutSeconds 超时时间（秒）
     * @return CompletableFuture 包含查询结果
     */
    public CompletableFuture<QueryResultDTO> executeQueryAsync(Odps odps, String instanceId, String sql, long timeoutSeconds) {
        return executeQueryAsync(odps, instanceId, sql, timeoutSeconds, false);
    }

    public CompletableFuture<QueryResultDTO> executeQueryAsync(Odps odps, String instanceId, String sql, long timeoutSeconds, boolean enableLogviewFallback) {
        CompletableFuture<QueryResultDTO> future = new CompletableFuture<>();
        
        long startTime = System.currentTimeMillis();
        // One-element arrays let the lambdas read the task handles and flip the Logview flag,
        // since captured locals can't be reassigned.
        ScheduledFuture<?>[] scheduledCheckRef = new ScheduledFuture<?>[1];
        ScheduledFuture<?>[] timeoutTaskRef = new ScheduledFuture<?>[1];
        boolean[] logviewGenerated = new boolean[]{false};

        // Registered before scheduling, so any completion (result, failure, cancellation or
        // timeout) stops both tasks; a handle still null is skipped by cancelScheduledTask.
        future.whenComplete((ignored, throwable) -> {
            cancelScheduledTask(scheduledCheckRef[0]);
            cancelScheduledTask(timeoutTaskRef[0]);
        });

        // First check after 1 s, then every second; runs of a fixed-rate task never overlap, so
        // only one poll touches the flag at a time.
        scheduledCheckRef[0] = scheduler.scheduleAtFixedRate(() -> {
            try {
                // Whole seconds since the call, e.g. 299999 ms → 299.
                long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;

                // Logview 降级链接生成（仅在开启时执行一次）
                if (enableLogviewFallback && elapsedSeconds >= LOGVIEW_THRESHOLD && !logviewGenerated[0]) {
                    // Set before the lookup so a failing Logview request is not retried on later
                    // polls.
                    logviewGenerated[0] = true;
                    try {
                        LogviewInfoDTO logviewInfo = queryService.getLogviewInfo(odps, instanceId);
                        if (logviewInfo.getLogviewUrl() != null) {
                            log.info("查询超过5分钟未完成，生成 Logview URL: instanceId={}", instanceId);
                            queryService.updateHistoryLogview(instanceId, logviewInfo.getLogviewUrl());
                        }
                    } catch (Exception e) {
                        log.warn("生成 Logview URL 失败: {}", e.getMessage());
                    }
                }

                InstanceStatusDTO statusDTO = queryService.getInstanceStatus(odps, instanceId);
                String status = statusDTO.getStatus();

                log.debug("查询状态检查：instanceId={}, status={}, elapsed={}s", instanceId, status, elapsedSeconds);

                // Any non-terminated status just returns and waits for the next poll.
                if ("TERMINATED".equalsIgnoreCase(status) || "Terminated".equals(status)) {
                    String terminationStatus = statusDTO.getTerminationStatus();
                    if ("Failed".equalsIgnoreCase(terminationStatus)) {
                        future.completeExceptionally(new RuntimeException("查询执行失败"));
                        return;
                    } else if ("Cancelled".equalsIgnoreCase(terminationStatus)) {
                        future.completeExceptionally(new CancellationException("查询已被取消"));
                        return;
                    }

                    // Any other termination status, including null, counts as success and the
                    // result is fetched.
                    log.info("查询完成：instanceId={}, elapsed={}s", instanceId, elapsedSeconds);
                    QueryResultDTO result = queryService.getQueryResult(odps, instanceId);
                    future.complete(result);
                    return;
                }

            } catch (Exception e) {
                // Any error in a check, including fetching the result, fails the future, which
                // stops further polling through whenComplete.
                log.error("查询状态检查异常：instanceId={}", instanceId, e);
                future.completeExceptionally(e);
            }
        }, 1, 1, TimeUnit.SECONDS);
            
        timeoutTaskRef[0] = scheduler.schedule(
            () -> {
                // If the poll has already completed the future, this is skipped, and a
                // completeExceptionally arriving after completion would leave the result unchanged
                // anyway.
                if (!future.isDone()) {
                    log.warn("查询超时：instanceId={}, timeout={}s", instanceId, timeoutSeconds);
                    future.completeExceptionally(new TimeoutException("查询超时：" + timeoutSeconds + "秒"));
                }
            },
            timeoutSeconds,
            TimeUnit.SECONDS
        );

        return future;
    }

    /**
     * 提交并异步执行 SQL 查询（一站式方法）
     *
     * @param sql            SQL 语句
     * @param project        项目名称
     * @param timeoutSeconds 超时时间（秒）
     * @return CompletableFuture 包含查询结果
     */
    public CompletableFuture<QueryResultDTO> submitAndExecute(Odps odps, String sql, String project, long timeoutSeconds) {
        // Zero or negative means the default: timeout 0 → 300 s, which also turns Logview on
        // because 300 ≥ LOGVIEW_THRESHOLD, while 120 → 120 s with Logview off.
        long actualTimeout = timeoutSeconds > 0 ? timeoutSeconds : MAX_POLLING_TIME;

        // 超时时间 >= 300 秒时才开启 Logview 降级
        boolean enableLogview = actualTimeout >= LOGVIEW_THRESHOLD;

        // 提交 SQL 并获取 instanceId（同步操作）
        String instanceId = queryService.submitSQL(odps, sql, project);
        // Submission above runs on the caller's thread, so its exceptions are thrown directly
        // rather than through the future.
        log.info("SQL 提交成功：instanceId={}, project={}", instanceId, project);

        // 异步执行查询
        return executeQueryAsync(odps, instanceId, sql, actualTimeout, enableLogview)
            .thenApply(result -> {
                // 保存查询历史（异步）
                CompletableFuture.runAsync(() -> {
                    try {
                        // Runs on CompletableFuture's default async executor and is not awaited,
                        // so the caller gets the result before history is saved and a save failure
                        // is only logged.
                        queryService.saveHistoryResult(instanceId, sql, null);
                    } catch (Exception e) {
                        log.warn("保存查询历史失败：{}", e.getMessage());
                    }
                });
                return result;
            })
            .exceptionally(ex -> {
                log.error("异步查询失败：instanceId={}, error={}", instanceId, ex.getMessage());
                // Rethrowing keeps the returned future failed after logging; an existing
                // CompletionException is rethrown as is so the cause isn't wrapped twice.
                if (ex instanceof CompletionException) {
                    throw (CompletionException) ex;
                }
                throw new CompletionException(ex);
            });
    }

    /**
     * 关闭线程池
     * <p>
     * 仅关闭本实例自行创建的线程池，共享线程池不在此处关闭
     */
    public void shutdown() {
        if (!ownsScheduler) {
            return;
        }
        scheduler.shutdown();
        try {
            // Gives running tasks 5 s to finish before interrupting them.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag for the caller after forcing shutdown.
            Thread.currentThread().interrupt();
        }
    }

    private void cancelScheduledTask(ScheduledFuture<?> task) {
        // Null covers a handle not yet assigned; cancel(true) also interrupts a poll that is
        // mid-run.
        if (task != null && !task.isDone()) {
            task.cancel(true);
        }
    }
}
