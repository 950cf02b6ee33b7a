/*
 * Tracks token use against a budget that is split into an API share and a tool share, with atomic
 * counters so that several threads can record usage on one instance. Callers check a planned
 * request with checkBeforeApiCall, report actual use with recordApiUsage and recordToolUsage, and
 * read getDegradationStrategy to scale back work as the API share fills. Only API usage drives the
 * check, the utilization rate and the strategy. Tool usage is counted and reported but gates
 * nothing. reset zeroes both counters and leaves the budgets unchanged.
 */
package com.mivelor.server.agent.budget;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenBudgetTracker {

    private static final Logger log = LoggerFactory.getLogger(TokenBudgetTracker.class);

    /**
     * Tokens held back from the API share for the reply. A request is allowed only if it fits in
     * what remains after this amount is subtracted.
     */
    private static final int RESERVED_FOR_RESPONSE = 50000;

    private final long totalBudget;
    private final long apiBudget;
    private final long toolBudget;

    private final AtomicLong apiUsed = new AtomicLong(0);
    private final AtomicLong toolUsed = new AtomicLong(0);

    public TokenBudgetTracker(long totalBudget) {
        this.totalBudget = totalBudget;
        // The default split is 80/20. With totalBudget 1,000,000, that gives apiBudget 800,000 and
        // toolBudget 200,000.
        this.apiBudget = (long)(totalBudget * 0.8);
        this.toolBudget = (long)(totalBudget * 0.2);

        log.info("[TokenBudgetTracker] Initialized with totalBudget={}, apiBudget={}, toolBudget={}", 
            totalBudget, apiBudget, toolBudget);
    }

    public TokenBudgetTracker(long totalBudget, double apiRatio) {
        this.totalBudget = totalBudget;
        this.apiBudget = (long)(totalBudget * apiRatio);
        // Each share is truncated on its own, so the two can sum to less than totalBudget: a total
        // of 7 with ratio 0.5 gives 3 and 3. apiRatio is not range-checked.
        this.toolBudget = (long)(totalBudget * (1 - apiRatio));

        log.info("[TokenBudgetTracker] Initialized with custom ratio: totalBudget={}, apiBudget={}, toolBudget={}", 
            totalBudget, apiBudget, toolBudget);
    }

    /**
     * Levels returned by getDegradationStrategy, ordered from least to most severe as API
     * utilization rises.
     */
    public enum GracefulDegradation {
        NORMAL,
        REDUCE_CONTEXT,
        SKIP_SCHEMA,
        FORCE_FINISH
    }

    public static class BudgetCheckResult {
        private final boolean canProceed;
        private final long remainingBudget;
        private final double utilizationRate;
        private final int estimatedRequestSize;

        public BudgetCheckResult(boolean canProceed, long remainingBudget, 
                double utilizationRate, int estimatedRequestSize) {
            this.canProceed = canProceed;
            this.remainingBudget = remainingBudget;
            this.utilizationRate = utilizationRate;
            this.estimatedRequestSize = estimatedRequestSize;
        }

        public boolean canProceed() { return canProceed; }
        public long getRemainingBudget() { return remainingBudget; }
        public double getUtilizationRate() { return utilizationRate; }
        public int getEstimatedRequestSize() { return estimatedRequestSize; }

        public Map<String, Object> toMap() {
            return Map.of(
                "canProceed", canProceed,
                "remainingBudget", remainingBudget,
                "utilizationRate", utilizationRate,
                "estimatedRequestSize", estimatedRequestSize
            );
        }
    }

    public BudgetCheckResult checkBeforeApiCall(int estimatedRequestSize) {
        long remaining = apiBudget - apiUsed.get();
        // Worked example: apiBudget 800,000 and apiUsed 730,000 leave remaining 70,000 and
        // availableForRequest 20,000, so a 30,000-token request is refused. Once usage is within
        // 50,000 of the budget, even a zero-size request fails. remaining goes negative if usage
        // overruns the budget.
        long availableForRequest = remaining - RESERVED_FOR_RESPONSE;

        boolean canProceed = availableForRequest >= estimatedRequestSize;

        // The result carries remaining before the reserve is subtracted, so remainingBudget can be
        // positive while canProceed is false.
        double utilizationRate = utilizationRate();

        BudgetCheckResult result = new BudgetCheckResult(
            canProceed, 
            remaining, 
            utilizationRate, 
            estimatedRequestSize
        );

        if (!canProceed) {
            log.warn("[TokenBudgetTracker] Budget check failed: remaining={}, required={}, utilization={}%", 
                remaining, estimatedRequestSize, String.format("%.1f", utilizationRate * 100));
        }

        return result;
    }

    public void recordApiUsage(long tokens) {
        // Usage is added even past the budget, so the rate can exceed 1.0. The warning then fires
        // on every call for as long as the rate stays above 0.9.
        apiUsed.addAndGet(tokens);

        double rate = utilizationRate();
        if (rate > 0.9) {
            log.warn("[TokenBudgetTracker] API budget usage high: {}% ({} tokens used)", 
                String.format("%.1f", rate * 100), apiUsed.get());
        }
    }

    public void recordToolUsage(long tokens) {
        toolUsed.addAndGet(tokens);
    }

    public GracefulDegradation getDegradationStrategy() {
        double rate = utilizationRate();

        // The bands are half-open: exactly 0.70 yields REDUCE_CONTEXT, 0.85 yields SKIP_SCHEMA,
        // and 0.95 or above yields FORCE_FINISH. For example, 730,000 of 800,000 is 0.9125, which
        // yields SKIP_SCHEMA.
        if (rate < 0.7) {
            return GracefulDegradation.NORMAL;
        } else if (rate < 0.85) {
            return GracefulDegradation.REDUCE_CONTEXT;
        } else if (rate < 0.95) {
            return GracefulDegradation.SKIP_SCHEMA;
        } else {
            return GracefulDegradation.FORCE_FINISH;
        }
    }

    public double utilizationRate() {
        // A zero API share, from a zero total or a zero ratio, reports 0 instead of dividing by
        // zero, which keeps the strategy at NORMAL.
        if (apiBudget == 0) {
            return 0;
        }
        return (double) apiUsed.get() / apiBudget;
    }

    public long getRemainingBudget() {
        return apiBudget - apiUsed.get();
    }

    public long getTotalBudget() {
        return totalBudget;
    }

    public long getApiBudget() {
        return apiBudget;
    }

    public long getApiUsed() {
        return apiUsed.get();
    }

    public long getToolUsed() {
        return toolUsed.get();
    }

    public void reset() {
        apiUsed.set(0);
        toolUsed.set(0);
        log.info("[TokenBudgetTracker] Budget tracker reset");
    }

    public Map<String, Object> getBudgetReport() {
        // Each counter is read separately, so under concurrent recording the figures in one report
        // can come from different moments.
        return Map.of(
            "totalBudget", totalBudget,
            "apiBudget", apiBudget,
            "toolBudget", toolBudget,
            "apiUsed", apiUsed.get(),
            "toolUsed", toolUsed.get(),
            "remaining", getRemainingBudget(),
            "utilizationRate", utilizationRate(),
            "degradationStrategy", getDegradationStrategy().name()
        );
    }
}
