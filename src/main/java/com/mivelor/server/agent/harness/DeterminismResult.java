/*
 * Holds the outcome of running one goal several times: the caller supplies the run count, a
 * deterministic flag it computed itself, and each run's ReActResult. Success count, rate and a
 * one-line summary are derived from that result list.
 */
package com.mivelor.server.agent.harness;

import com.mivelor.server.agent.core.ReActResult;

import java.util.List;

/**
 * 确定性验证结果
 */
public class DeterminismResult {
    private final String goal;
    private final int runs;
    private final boolean deterministic;
    private final List<ReActResult> results;

    public DeterminismResult(String goal, int runs, boolean deterministic, List<ReActResult> results) {
        this.goal = goal;
        this.runs = runs;
        this.deterministic = deterministic;
        this.results = results;
    }

    public String getGoal() { return goal; }
    public int getRuns() { return runs; }
    public boolean isDeterministic() { return deterministic; }
    public List<ReActResult> getResults() { return results; }

    public int getSuccessCount() {
        return (int) results.stream().filter(ReActResult::isSuccess).count();
    }

    public double getSuccessRate() {
        // The rate divides by the stored results, not by runs. Two successes out of three results
        // give 0.67 in the summary, and an empty list gives 0.
        return results.isEmpty() ? 0 : (double) getSuccessCount() / results.size();
    }

    public String getSummary() {
        return String.format(
            "DeterminismResult{goal='%s', runs=%d, deterministic=%s, successRate=%.2f}",
            goal, runs, deterministic, getSuccessRate()
        );
    }
}
