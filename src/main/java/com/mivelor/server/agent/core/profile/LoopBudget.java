/*
 * Holds the iteration and retry limits for an agent loop as a mutable value object. A fresh
 * instance, or one from defaults(), starts at 15 iterations, 2 same-action retries, 2 same-SQL
 * failures, 3 finish attempts and a stagnation threshold of 2. copy() gives an independent
 * instance to tune, and toMap/fromMap round-trip all five fields under their field names.
 */
package com.mivelor.server.agent.core.profile;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoopBudget {
    private int maxIterations = 15;
    private int maxSameActionRetries = 2;
    private int maxSameSqlFailures = 2;
    private int maxFinishAttempts = 3;
    private int stagnationThreshold = 2;

    public static LoopBudget defaults() {
        return new LoopBudget();
    }

    /**
     * Copies field by field; keep this in step with toMap and fromMap when adding a limit, or the
     * new field silently resets to its default.
     */
    public LoopBudget copy() {
        LoopBudget copy = new LoopBudget();
        copy.maxIterations = this.maxIterations;
        copy.maxSameActionRetries = this.maxSameActionRetries;
        copy.maxSameSqlFailures = this.maxSameSqlFailures;
        copy.maxFinishAttempts = this.maxFinishAttempts;
        copy.stagnationThreshold = this.stagnationThreshold;
        return copy;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("maxIterations", maxIterations);
        map.put("maxSameActionRetries", maxSameActionRetries);
        map.put("maxSameSqlFailures", maxSameSqlFailures);
        map.put("maxFinishAttempts", maxFinishAttempts);
        map.put("stagnationThreshold", stagnationThreshold);
        return map;
    }

    /**
     * Each key is read only when it holds a Number, so missing or mistyped keys keep the default.
     * Fractional values truncate (2.9 for maxFinishAttempts becomes 2), and a null map gives plain
     * defaults.
     */
    public static LoopBudget fromMap(Map<String, Object> map) {
        LoopBudget budget = new LoopBudget();
        if (map == null) return budget;
        if (map.get("maxIterations") instanceof Number n) budget.maxIterations = n.intValue();
        if (map.get("maxSameActionRetries") instanceof Number n) budget.maxSameActionRetries = n.intValue();
        if (map.get("maxSameSqlFailures") instanceof Number n) budget.maxSameSqlFailures = n.intValue();
        if (map.get("maxFinishAttempts") instanceof Number n) budget.maxFinishAttempts = n.intValue();
        if (map.get("stagnationThreshold") instanceof Number n) budget.stagnationThreshold = n.intValue();
        return budget;
    }

    public int getMaxIterations() { return maxIterations; }
    /**
     * Setters take any int without range checks, so zero or negative limits are stored as given.
     */
    public void setMaxIterations(int maxIterations) { this.maxIterations = maxIterations; }
    public int getMaxSameActionRetries() { return maxSameActionRetries; }
    public void setMaxSameActionRetries(int maxSameActionRetries) { this.maxSameActionRetries = maxSameActionRetries; }
    public int getMaxSameSqlFailures() { return maxSameSqlFailures; }
    public void setMaxSameSqlFailures(int maxSameSqlFailures) { this.maxSameSqlFailures = maxSameSqlFailures; }
    public int getMaxFinishAttempts() { return maxFinishAttempts; }
    public void setMaxFinishAttempts(int maxFinishAttempts) { this.maxFinishAttempts = maxFinishAttempts; }
    public int getStagnationThreshold() { return stagnationThreshold; }
    public void setStagnationThreshold(int stagnationThreshold) { this.stagnationThreshold = stagnationThreshold; }
}
