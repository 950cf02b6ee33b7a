/*
 * Holds numeric limits for the agent's run rules. Spring Boot binds agent.rules.* properties into
 * these fields through the setters, using relaxed names such as agent.rules.max-iterations-cap for
 * maxIterationsCap. Any property that is not set keeps the initializer shown here. The class
 * contains no logic: it only stores values for other components to read. Units follow the name
 * suffix: Ms is milliseconds, Sec is seconds and Days is days.
 */
package com.mivelor.server.agent.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Agent 运行规则的数值限额，绑定 agent.rules.* 属性；未配置的项取下面的默认值。
 */
@Component
@ConfigurationProperties(prefix = "agent.rules")
public class AgentRulesConfig {
    /**
     * Nothing here checks ranges or how values relate to each other. The ordering minIterations 8
     * ≤ defaultMaxIterations 15 ≤ maxIterationsCap 30 holds only for the defaults, and a
     * configured zero or negative value is stored as given.
     */
    private int defaultMaxIterations = 15;
    private int minIterations = 8;
    private int simpleQueryFastPathMaxIterations = 4;
    private int reasoningBaseIterations = 20;
    /**
     * 1000 ms, that is one second.
     */
    private long retryDelayBaseMs = 1000L;
    private int maxFinishAttempts = 3;
    private int recentCallLimit = 3;
    private int maxSameSqlFailures = 2;
    private int maxConsecutiveFailures = 3;
    /**
     * 120,000 ms, that is two minutes.
     */
    private long confirmationTimeoutMs = 120000L;
    /**
     * 300,000 ms, that is five minutes.
     */
    private long globalTimeoutMs = 300000L;
    private int remediationReExecuteLimit = 1;
    private int noSnippetMatchLoopCutoff = 2;
    private int maxIterationsCap = 30;
    /**
     * 2000 ms, that is two seconds. The next field is in seconds, not milliseconds.
     */
    private long pollIntervalMs = 2000L;
    private long pollInfoLogIntervalSec = 30L;
    private int rowExplosionThreshold = 1000;
    /**
     * Counted in days, as a long.
     */
    private long stalePartitionDays = 90L;

    /**
     * The setters are what property binding calls. Removing one means that property can no longer
     * be configured and always keeps its default.
     */
    public int getDefaultMaxIterations() { return defaultMaxIterations; }
    public void setDefaultMaxIterations(int defaultMaxIterations) { this.defaultMaxIterations = defaultMaxIterations; }
    public int getMinIterations() { return minIterations; }
    public void setMinIterations(int minIterations) { this.minIterations = minIterations; }
    public int getSimpleQueryFastPathMaxIterations() { return simpleQueryFastPathMaxIterations; }
    public void setSimpleQueryFastPathMaxIterations(int simpleQueryFastPathMaxIterations) { this.simpleQueryFastPathMaxIterations = simpleQueryFastPathMaxIterations; }
    public int getReasoningBaseIterations() { return reasoningBaseIterations; }
    public void setReasoningBaseIterations(int reasoningBaseIterations) { this.reasoningBaseIterations = reasoningBaseIterations; }
    public long getRetryDelayBaseMs() { return retryDelayBaseMs; }
    public void setRetryDelayBaseMs(long retryDelayBaseMs) { this.retryDelayBaseMs = retryDelayBaseMs; }
    public int getMaxFinishAttempts() { return maxFinishAttempts; }
    public void setMaxFinishAttempts(int maxFinishAttempts) { this.maxFinishAttempts = maxFinishAttempts; }
    public int getRecentCallLimit() { return recentCallLimit; }
    public void setRecentCallLimit(int recentCallLimit) { this.recentCallLimit = recentCallLimit; }
    public int getMaxSameSqlFailures() { return maxSameSqlFailures; }
    public void setMaxSameSqlFailures(int maxSameSqlFailures) { this.maxSameSqlFailures = maxSameSqlFailures; }
    public int getMaxConsecutiveFailures() { return maxConsecutiveFailures; }
    public void setMaxConsecutiveFailures(int maxConsecutiveFailures) { this.maxConsecutiveFailures = maxConsecutiveFailures; }
    public long getConfirmationTimeoutMs() { return confirmationTimeoutMs; }
    public void setConfirmationTimeoutMs(long confirmationTimeoutMs) { this.confirmationTimeoutMs = confirmationTimeoutMs; }
    public long getGlobalTimeoutMs() { return globalTimeoutMs; }
    public void setGlobalTimeoutMs(long globalTimeoutMs) { this.globalTimeoutMs = globalTimeoutMs; }
    public int getRemediationReExecuteLimit() { return remediationReExecuteLimit; }
    public void setRemediationReExecuteLimit(int remediationReExecuteLimit) { this.remediationReExecuteLimit = remediationReExecuteLimit; }
    public int getNoSnippetMatchLoopCutoff() { return noSnippetMatchLoopCutoff; }
    public void setNoSnippetMatchLoopCutoff(int noSnippetMatchLoopCutoff) { this.noSnippetMatchLoopCutoff = noSnippetMatchLoopCutoff; }
    public int getMaxIterationsCap() { return maxIterationsCap; }
    public void setMaxIterationsCap(int maxIterationsCap) { this.maxIterationsCap = maxIterationsCap; }
    public long getPollIntervalMs() { return pollIntervalMs; }
    public void setPollIntervalMs(long pollIntervalMs) { this.pollIntervalMs = pollIntervalMs; }
    public long getPollInfoLogIntervalSec() { return pollInfoLogIntervalSec; }
    public void setPollInfoLogIntervalSec(long pollInfoLogIntervalSec) { this.pollInfoLogIntervalSec = pollInfoLogIntervalSec; }
    public int getRowExplosionThreshold() { return rowExplosionThreshold; }
    public void setRowExplosionThreshold(int rowExplosionThreshold) { this.rowExplosionThreshold = rowExplosionThreshold; }
    public long getStalePartitionDays() { return stalePartitionDays; }
    public void setStalePartitionDays(long stalePartitionDays) { this.stalePartitionDays = stalePartitionDays; }
}
