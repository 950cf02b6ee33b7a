/*
 * Compares two benchmark runs metric by metric and judges the result against thresholds. compare
 * reads accuracy, P50 latency, tokens, SSE bytes, snapshot bytes, native tool-calling rate and
 * average turns from both runs, and fills a ComparisonReport with the baseline value, the current
 * value and the deltas. evaluateGate then reads the deltas already stored in that report, checks
 * four of them against thresholds, records a coded message for each breach and sets the pass flag.
 * The finished report can be rendered as a Markdown table or flattened into a Map. Thresholds come
 * from the feature flags' eval section when it is present and from fixed defaults otherwise.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.dto.BenchmarkRun;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基线对比报告生成器
 *
 * <p>用于将当前指标与基线进行对照，输出 Diff 报告
 *
 * <p>What: 计算各项指标的差异百分比，对照阈值输出 PASS/FAIL
 *
 * <p>How: 计算差异 → 格式化输出 → 返回 PASS/FAIL 结果
 *
 * @see BenchmarkRun
 */
public class BaselineReporter {

    /**
     * May be null when the no-argument constructor is used, so every threshold lookup checks it
     * and its eval section before reading from it.
     */
    private final AgentFeatureFlags featureFlags;

    public BaselineReporter(AgentFeatureFlags featureFlags) {
        this.featureFlags = featureFlags;
    }

    /**
     * With no flags, the gate uses the built-in thresholds: -3 percentage points for accuracy, 10%
     * for latency, 10% for tokens and 50% for SSE size.
     */
    public BaselineReporter() {
        this.featureFlags = null;
    }

    /**
     * 生成对照报告
     *
     * @param baseline 基线数据
     * @param current 当前数据
     * @return 对照报告
     */
    public ComparisonReport compare(BenchmarkRun baseline, BenchmarkRun current) {
        // Both runs are dereferenced without checks, so neither may be null. The timestamp is the
        // time the report was built, not the time of either run.
        ComparisonReport report = new ComparisonReport();
        report.setBaselineRunId(baseline.getRunId());
        report.setCurrentRunId(current.getRunId());
        report.setTimestamp(Instant.now());

        // 准确率对照
        double baselinePass = baseline.getPassRate();
        double currentPass = current.getPassRate();
        report.setBaselinePassRate(baselinePass);
        report.setCurrentPassRate(currentPass);
        // The pass rates are treated as fractions, as toMarkdown also does, so the delta is in
        // percentage points. For example, 0.90 to 0.85 gives (0.85 - 0.90) * 100 = -5.0.
        report.setAccuracyDelta((currentPass - baselinePass) * 100);

        // 延迟对照
        long baselineP50 = baseline.getP50LatencyMs();
        long currentP50 = current.getP50LatencyMs();
        report.setBaselineP50LatencyMs(baselineP50);
        report.setCurrentP50LatencyMs(currentP50);
        report.setLatencyDeltaMs(currentP50 - baselineP50);
        // Percent change is relative to the baseline. For example, 200ms to 230ms gives 30 / 200 *
        // 100 = 15.0. With a zero baseline there is nothing to divide by, so any positive current
        // value is reported as 100 and zero stays 0.
        report.setLatencyDeltaPercent(baselineP50 > 0 ? (double) (currentP50 - baselineP50) / baselineP50 * 100 : currentP50 > 0 ? 100 : 0);

        // Token 数对照
        int baselineTokens = baseline.getTotalTokens();
        int currentTokens = current.getTotalTokens();
        report.setBaselineTotalTokens(baselineTokens);
        report.setCurrentTotalTokens(currentTokens);
        report.setTokenDelta(currentTokens - baselineTokens);
        // Same rule as latency. For example, 1000 to 1150 tokens gives 15.0, and a zero baseline
        // yields 100 or 0.
        report.setTokenDeltaPercent(baselineTokens > 0 ? (double) (currentTokens - baselineTokens) / baselineTokens * 100 : currentTokens > 0 ? 100 : 0);

        // SSE 体积对照
        long baselineSse = baseline.getTotalSseBytes();
        long currentSse = current.getTotalSseBytes();
        report.setBaselineSseBytes(baselineSse);
        report.setCurrentSseBytes(currentSse);
        report.setSseBytesDelta(currentSse - baselineSse);
        // Same rule again. For example, 4000 to 7000 bytes gives 75.0, which exceeds the default
        // SSE threshold of 50.
        report.setSseBytesDeltaPercent(baselineSse > 0 ? (double) (currentSse - baselineSse) / baselineSse * 100 : currentSse > 0 ? 100 : 0);

        // Snapshot 字节数对照
        long baselineSnapshot = baseline.getTotalSnapshotBytes();
        long currentSnapshot = current.getTotalSnapshotBytes();
        report.setBaselineSnapshotBytes(baselineSnapshot);
        report.setCurrentSnapshotBytes(currentSnapshot);
        // Snapshot size gets only an absolute delta. No percentage is computed and the gate does
        // not check it.
        report.setSnapshotBytesDelta(currentSnapshot - baselineSnapshot);

        // Native Tool Calling 对照
        double baselineNativeRate = baseline.getNativeToolCallingRate();
        double currentNativeRate = current.getNativeToolCallingRate();
        report.setBaselineNativeToolCallingRate(baselineNativeRate);
        report.setCurrentNativeToolCallingRate(currentNativeRate);
        // Unlike accuracyDelta, this delta stays a difference of fractions, for example 0.80 to
        // 0.90 gives 0.10. toMarkdown scales it by 100 only when printing.
        report.setNativeToolCallingRateDelta(currentNativeRate - baselineNativeRate);

        // 平均轮数对照
        int baselineAvgTurns = baseline.getAvgTurnCount();
        int currentAvgTurns = current.getAvgTurnCount();
        report.setBaselineAvgTurnCount(baselineAvgTurns);
        report.setCurrentAvgTurnCount(currentAvgTurns);
        report.setTurnCountDelta(currentAvgTurns - baselineAvgTurns);
        // Turn counts are whole numbers, so 4 to 5 gives 25.0. This percentage is reported but not
        // gated.
        report.setTurnCountDeltaPercent(baselineAvgTurns > 0 ? (double) (currentAvgTurns - baselineAvgTurns) / baselineAvgTurns * 100 : currentAvgTurns > 0 ? 100 : 0);

        // 判断 Gate 结果
        report.setGatePassed(evaluateGate(report));

        return report;
    }

    /**
     * 评估 Gate 结果
     */
    private boolean evaluateGate(ComparisonReport report) {
        // Each threshold is looked up on its own with the same null checks. The accuracy threshold
        // is negative because it bounds a drop in percentage points rather than a rise.
        double accuracyThreshold = featureFlags != null && featureFlags.getEval() != null
                ? featureFlags.getEval().getAccuracyThreshold() : -3;
        double latencyThreshold = featureFlags != null && featureFlags.getEval() != null
                ? featureFlags.getEval().getLatencyThreshold() : 10;
        double tokenThreshold = featureFlags != null && featureFlags.getEval() != null
                ? featureFlags.getEval().getTokenThreshold() : 10;
        double sseThreshold = featureFlags != null && featureFlags.getEval() != null
                ? featureFlags.getEval().getSseThreshold() : 50;

        // All four checks run even after one fails, so the report lists every breach, not just the
        // first.
        boolean passed = true;

        // 准确率检查
        if (report.getAccuracyDelta() < accuracyThreshold) {
            report.addGateFailure("ACCURACY_THRESHOLD",
                    String.format("准确率回退超过阈值: %.2f个百分点 < %.1f个百分点 (baseline=%.2f%%, current=%.2f%%)",
                            report.getAccuracyDelta(), accuracyThreshold,
                            report.getBaselinePassRate() * 100, report.getCurrentPassRate() * 100));
            passed = false;
        }

        // 延迟检查
        if (report.getBaselineP50LatencyMs() > 0 && report.getLatencyDeltaPercent() > latencyThreshold) {
            report.addGateFailure("LATENCY_THRESHOLD",
                    String.format("延迟上升超过阈值: %.1f%% > %.1f%% (baseline=%dms, current=%dms)",
                            report.getLatencyDeltaPercent(), latencyThreshold,
                            report.getBaselineP50LatencyMs(), report.getCurrentP50LatencyMs()));
            passed = false;
        }

        // Token 检查
        if (report.getBaselineTotalTokens() > 0 && report.getTokenDeltaPercent() > tokenThreshold) {
            report.addGateFailure("TOKEN_THRESHOLD",
                    String.format("Token 上升超过阈值: %.1f%% > %.1f%% (baseline=%d, current=%d)",
                            report.getTokenDeltaPercent(), tokenThreshold,
                            report.getBaselineTotalTokens(), report.getCurrentTotalTokens()));
            passed = false;
        }

        // SSE 体积检查
        if (report.getBaselineSseBytes() > 0 && report.getSseBytesDeltaPercent() > sseThreshold) {
            report.addGateFailure("SSE_THRESHOLD",
                    String.format("SSE 体积上升超过阈值: %.1f%% > %.1f%% (baseline=%d bytes, current=%d bytes)",
                            report.getSseBytesDeltaPercent(), sseThreshold,
                            report.getBaselineSseBytes(), report.getCurrentSseBytes()));
            passed = false;
        }

        // The flag is stored here as well as returned, so the report is complete even if the
        // caller ignores the return value.
        report.setGatePassed(passed);
        return passed;
    }

    /**
     * 对照报告
     */
    public static class ComparisonReport {
        // 基本信息
        private String baselineRunId;
        private String currentRunId;
        private Instant timestamp;

        // 准确率
        private double baselinePassRate;
        private double currentPassRate;
        /**
         * This value is in percentage points, not a fraction, because compare multiplies it by
         * 100.
         */
        private double accuracyDelta;

        // 延迟
        private long baselineP50LatencyMs;
        private long currentP50LatencyMs;
        private long latencyDeltaMs;
        private double latencyDeltaPercent;

        // Token
        private int baselineTotalTokens;
        private int currentTotalTokens;
        private int tokenDelta;
        private double tokenDeltaPercent;

        // SSE 体积
        private long baselineSseBytes;
        private long currentSseBytes;
        private long sseBytesDelta;
        private double sseBytesDeltaPercent;

        // Snapshot 字节数
        private long baselineSnapshotBytes;
        private long currentSnapshotBytes;
        private long snapshotBytesDelta;

        // Native Tool Calling
        private double baselineNativeToolCallingRate;
        private double currentNativeToolCallingRate;
        /**
         * This value is a difference of fractions, unlike accuracyDelta.
         */
        private double nativeToolCallingRateDelta;

        // 平均轮数
        private int baselineAvgTurnCount;
        private int currentAvgTurnCount;
        private int turnCountDelta;
        private double turnCountDeltaPercent;

        // Gate 结果
        private boolean gatePassed;
        /**
         * Starts as an empty list so addGateFailure works on a freshly built report. Each entry
         * has the form "CODE: message".
         */
        private List<String> gateFailures = new ArrayList<>();

        // Getter & Setter
        public String getBaselineRunId() { return baselineRunId; }
        public void setBaselineRunId(String baselineRunId) { this.baselineRunId = baselineRunId; }

        public String getCurrentRunId() { return currentRunId; }
        public void setCurrentRunId(String currentRunId) { this.currentRunId = currentRunId; }

        public Instant getTimestamp() { return timestamp; }
        public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }

        public double getBaselinePassRate() { return baselinePassRate; }
        public void setBaselinePassRate(double baselinePassRate) { this.baselinePassRate = baselinePassRate; }

        public double getCurrentPassRate() { return currentPassRate; }
        public void setCurrentPassRate(double currentPassRate) { this.currentPassRate = currentPassRate; }

        public double getAccuracyDelta() { return accuracyDelta; }
        public void setAccuracyDelta(double accuracyDelta) { this.accuracyDelta = accuracyDelta; }

        public long getBaselineP50LatencyMs() { return baselineP50LatencyMs; }
        public void setBaselineP50LatencyMs(long baselineP50LatencyMs) { this.baselineP50LatencyMs = baselineP50LatencyMs; }

        public long getCurrentP50LatencyMs() { return currentP50LatencyMs; }
        public void setCurrentP50LatencyMs(long currentP50LatencyMs) { this.currentP50LatencyMs = currentP50LatencyMs; }

        public long getLatencyDeltaMs() { return latencyDeltaMs; }
        public void setLatencyDeltaMs(long latencyDeltaMs) { this.latencyDeltaMs = latencyDeltaMs; }

        public double getLatencyDeltaPercent() { return latencyDeltaPercent; }
        public void setLatencyDeltaPercent(double latencyDeltaPercent) { this.latencyDeltaPercent = latencyDeltaPercent; }

        public int getBaselineTotalTokens() { return baselineTotalTokens; }
        public void setBaselineTotalTokens(int baselineTotalTokens) { this.baselineTotalTokens = baselineTotalTokens; }

        public int getCurrentTotalTokens() { return currentTotalTokens; }
        public void setCurrentTotalTokens(int currentTotalTokens) { this.currentTotalTokens = currentTotalTokens; }

        public int getTokenDelta() { return tokenDelta; }
        public void setTokenDelta(int tokenDelta) { this.tokenDelta = tokenDelta; }

        public double getTokenDeltaPercent() { return tokenDeltaPercent; }
        public void setTokenDeltaPercent(double tokenDeltaPercent) { this.tokenDeltaPercent = tokenDeltaPercent; }

        public long getBaselineSseBytes() { return baselineSseBytes; }
        public void setBaselineSseBytes(long baselineSseBytes) { this.baselineSseBytes = baselineSseBytes; }

        public long getCurrentSseBytes() { return currentSseBytes; }
        public void setCurrentSseBytes(long currentSseBytes) { this.currentSseBytes = currentSseBytes; }

        public long getSseBytesDelta() { return sseBytesDelta; }
        public void setSseBytesDelta(long sseBytesDelta) { this.sseBytesDelta = sseBytesDelta; }

        public double getSseBytesDeltaPercent() { return sseBytesDeltaPercent; }
        public void setSseBytesDeltaPercent(double sseBytesDeltaPercent) { this.sseBytesDeltaPercent = sseBytesDeltaPercent; }

        public long getBaselineSnapshotBytes() { return baselineSnapshotBytes; }
        public void setBaselineSnapshotBytes(long baselineSnapshotBytes) { this.baselineSnapshotBytes = baselineSnapshotBytes; }

        public long getCurrentSnapshotBytes() { return currentSnapshotBytes; }
        public void setCurrentSnapshotBytes(long currentSnapshotBytes) { this.currentSnapshotBytes = currentSnapshotBytes; }

        public long getSnapshotBytesDelta() { return snapshotBytesDelta; }
        public void setSnapshotBytesDelta(long snapshotBytesDelta) { this.snapshotBytesDelta = snapshotBytesDelta; }

        public double getBaselineNativeToolCallingRate() { return baselineNativeToolCallingRate; }
        public void setBaselineNativeToolCallingRate(double baselineNativeToolCallingRate) { this.baselineNativeToolCallingRate = baselineNativeToolCallingRate; }

        public double getCurrentNativeToolCallingRate() { return currentNativeToolCallingRate; }
        public void setCurrentNativeToolCallingRate(double currentNativeToolCallingRate) { this.currentNativeToolCallingRate = currentNativeToolCallingRate; }

        public double getNativeToolCallingRateDelta() { return nativeToolCallingRateDelta; }
        public void setNativeToolCallingRateDelta(double nativeToolCallingRateDelta) { this.nativeToolCallingRateDelta = nativeToolCallingRateDelta; }

        public int getBaselineAvgTurnCount() { return baselineAvgTurnCount; }
        public void setBaselineAvgTurnCount(int baselineAvgTurnCount) { this.baselineAvgTurnCount = baselineAvgTurnCount; }

        public int getCurrentAvgTurnCount() { return currentAvgTurnCount; }
        public void setCurrentAvgTurnCount(int currentAvgTurnCount) { this.currentAvgTurnCount = currentAvgTurnCount; }

        public int getTurnCountDelta() { return turnCountDelta; }
        public void setTurnCountDelta(int turnCountDelta) { this.turnCountDelta = turnCountDelta; }

        public double getTurnCountDeltaPercent() { return turnCountDeltaPercent; }
        public void setTurnCountDeltaPercent(double turnCountDeltaPercent) { this.turnCountDeltaPercent = turnCountDeltaPercent; }

        public boolean isGatePassed() { return gatePassed; }
        public void setGatePassed(boolean gatePassed) { this.gatePassed = gatePassed; }

        public List<String> getGateFailures() { return gateFailures; }
        /**
         * Replaces the list that addGateFailure appends to and that toMarkdown and toMap read.
         */
        public void setGateFailures(List<String> gateFailures) { this.gateFailures = gateFailures; }

        /**
         * The code is joined to the text, for example "TOKEN_THRESHOLD: Token 上升超过阈值: ...", so the
         * list holds plain strings with no separate code field.
         */
        public void addGateFailure(String code, String message) {
            this.gateFailures.add(code + ": " + message);
        }

        /**
         * 格式化为 Markdown 报告
         *
         * @return Markdown 格式报告
         */
        public String toMarkdown() {
            // Builds a header with both run IDs and the timestamp, then a metric table, then the
            // gate section. Snapshot bytes are not shown in the table.
            StringBuilder sb = new StringBuilder();
            sb.append("# Benchmark 对照报表\n\n");
            sb.append("> 基线 Run ID: ").append(baselineRunId).append("\n");
            sb.append("> 当前 Run ID: ").append(currentRunId).append("\n");
            sb.append("> 时间: ").append(timestamp).append("\n\n");

            sb.append("## 指标对比\n\n");
            sb.append("| 指标 | 基线 | 当前 | 变化 |\n");
            sb.append("|------|------|------|------|\n");
            // The change column prints accuracyDelta, which is already in percentage points, with
            // a % sign and no scaling. The other rows print relative percentages.
            sb.append(String.format("| 准确率 | %.2f%% | %.2f%% | %.2f%% |\n",
                    baselinePassRate * 100, currentPassRate * 100, accuracyDelta));
            sb.append(String.format("| P50 延迟 | %dms | %dms | %.1f%% |\n",
                    baselineP50LatencyMs, currentP50LatencyMs, latencyDeltaPercent));
            sb.append(String.format("| Token 数 | %d | %d | %.1f%% |\n",
                    baselineTotalTokens, currentTotalTokens, tokenDeltaPercent));
            sb.append(String.format("| SSE 体积 | %d bytes | %d bytes | %.1f%% |\n",
                    baselineSseBytes, currentSseBytes, sseBytesDeltaPercent));
            sb.append(String.format("| 平均轮数 | %d | %d | %.1f%% |\n",
                    baselineAvgTurnCount, currentAvgTurnCount, turnCountDeltaPercent));
            // This is the only row that scales its change column by 100, because
            // nativeToolCallingRateDelta is stored as a fraction.
            sb.append(String.format("| Native Tool Calling 率 | %.2f%% | %.2f%% | %.2f%% |\n",
                    baselineNativeToolCallingRate * 100, currentNativeToolCallingRate * 100, nativeToolCallingRateDelta * 100));

            sb.append("\n## Gate 结果\n\n");
            // Failure reasons are printed only on FAIL. A report that never went through the gate
            // has gatePassed false and an empty list, so it shows the FAIL heading with no items.
            if (gatePassed) {
                sb.append("**✅ PASS** - 所有指标符合阈值要求\n");
            } else {
                sb.append("**❌ FAIL** - Gate 失败原因:\n");
                for (String failure : gateFailures) {
                    sb.append("- ").append(failure).append("\n");
                }
            }

            return sb.toString();
        }

        /**
         * 转换为 Map
         *
         * @return Map 格式数据
         */
        public Map<String, Object> toMap() {
            // Holds only the IDs, timestamp, deltas and gate outcome. The raw baseline and current
            // values, the snapshot fields and accuracy as absolute values are not included.
            Map<String, Object> map = new HashMap<>();
            map.put("baselineRunId", baselineRunId);
            map.put("currentRunId", currentRunId);
            // Calls toString on the timestamp, so the timestamp must be set, as compare does,
            // before this method is called.
            map.put("timestamp", timestamp.toString());
            map.put("accuracyDelta", accuracyDelta);
            map.put("latencyDeltaMs", latencyDeltaMs);
            map.put("latencyDeltaPercent", latencyDeltaPercent);
            map.put("tokenDelta", tokenDelta);
            map.put("tokenDeltaPercent", tokenDeltaPercent);
            map.put("sseBytesDelta", sseBytesDelta);
            map.put("sseBytesDeltaPercent", sseBytesDeltaPercent);
            map.put("turnCountDelta", turnCountDelta);
            map.put("turnCountDeltaPercent", turnCountDeltaPercent);
            map.put("nativeToolCallingRateDelta", nativeToolCallingRateDelta);
            map.put("gatePassed", gatePassed);
            // Puts the report's own failure list into the map rather than a copy, so later
            // additions to the report also appear through the map.
            map.put("gateFailures", gateFailures);
            return map;
        }
    }
}
