/*
 * Defines two shared Spring executor beans. Both use daemon threads named by a prefix and a
 * counter, and both are stopped with shutdownNow, which interrupts running work, when the context
 * closes.
 */
package com.mivelor.server.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Shared thread pools.
 */
@Configuration
public class ExecutorConfig {

    /**
     * Polls running MaxCompute instances once a second and fetches their results when they end
     * (AsyncQueryService, AgentToolService). Shut down with the context. Being the only
     * ScheduledExecutorService bean, it also runs the @Scheduled jobs.
     */
    @Bean(name = "queryPollingExecutor", destroyMethod = "shutdownNow")
    public ScheduledExecutorService queryPollingExecutor() {
        // At least 4 threads, else one per processor: 2 processors give 4 threads, 16 give 16.
        return Executors.newScheduledThreadPool(
                Math.max(4, Runtime.getRuntime().availableProcessors()), namedDaemon("query-polling-"));
    }

    /**
     * Runs import tasks (ImportService) in the background, a few at a time; further tasks wait in
     * the queue with status pending.
     */
    @Bean(name = "importTaskExecutor", destroyMethod = "shutdownNow")
    public ExecutorService importTaskExecutor() {
        // Two threads and the unbounded queue of a fixed pool: a third task waits until one of the
        // two finishes.
        return Executors.newFixedThreadPool(2, namedDaemon("import-task-"));
    }

    private static ThreadFactory namedDaemon(String prefix) {
        // Each factory has its own counter, so names run query-polling-1, query-polling-2 and
        // import-task-1, import-task-2.
        AtomicInteger seq = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + seq.incrementAndGet());
            // Daemon threads do not keep the JVM alive if the context is never closed.
            t.setDaemon(true);
            return t;
        };
    }
}
