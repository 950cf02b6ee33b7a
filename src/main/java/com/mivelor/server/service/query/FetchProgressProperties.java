/*
 * Holds the settings bound under the maxquery.query.fetch prefix: an on/off switch, a
 * rows-per-second throughput estimate, how long finished fetch states are kept, a row interval for
 * progress writes, and a nested retry group. FetchProgressTracker reads stateTtlMs in its
 * scheduled sweep to decide which finished entries to drop.
 */
package com.mivelor.server.service.query;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 取结果进度相关配置。
 *
 * @see FetchProgressTracker
 */
@Configuration
@ConfigurationProperties(prefix = "maxquery.query.fetch")
public class FetchProgressProperties {

    /** 全局开关。默认开。 */
    private boolean enabled = true;

    /** 吞吐估算（行/秒）。默认 10000。 */
    private int throughputRowsPerSec = 10000;

    /** 终态 FetchState 条目保留时长（毫秒），到期清理。默认 30s。 */
    private long stateTtlMs = 30_000;

    /** 每拉取多少行回写一次 tracker。默认 1000。 */
    private int rowUpdateInterval = 1000;

    /**
     * This field is final and has no setter, so Spring binding fills the existing object through
     * getRetry(), under keys such as maxquery.query.fetch.retry.max-attempts.
     */
    private final Retry retry = new Retry();

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getThroughputRowsPerSec() { return throughputRowsPerSec; }
    public void setThroughputRowsPerSec(int throughputRowsPerSec) { this.throughputRowsPerSec = throughputRowsPerSec; }
    /**
     * The sweep compares this value against now minus FetchState.updatedAt. With the 30 s default,
     * an entry finished 31 s ago is dropped, while one finished 29 s ago waits for a later sweep.
     */
    public long getStateTtlMs() { return stateTtlMs; }
    public void setStateTtlMs(long stateTtlMs) { this.stateTtlMs = stateTtlMs; }
    public int getRowUpdateInterval() { return rowUpdateInterval; }
    public void setRowUpdateInterval(int rowUpdateInterval) { this.rowUpdateInterval = rowUpdateInterval; }
    public Retry getRetry() { return retry; }

    public static class Retry {
        /** 最大尝试次数。默认 3。 */
        private int maxAttempts = 3;
        /** 退避基数（毫秒）。默认 1000。 */
        private long backoffBaseMs = 1000L;

        public int getMaxAttempts() { return maxAttempts; }
        public void setMaxAttempts(int maxAttempts) { this.maxAttempts = maxAttempts; }
        public long getBackoffBaseMs() { return backoffBaseMs; }
        public void setBackoffBaseMs(long backoffBaseMs) { this.backoffBaseMs = backoffBaseMs; }
    }
}
