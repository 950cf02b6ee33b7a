package com.mivelor.server.service.query;

import com.aliyun.odps.data.ResultSet;

/**
 * 取结果进度的纯函数工具：边界公式 + 行数兜底。
 */
public final class FetchProgressMath {

    private FetchProgressMath() {}

    /**
     * 边界公式：supervisor execute 阶段结束时刻（= tExecMs）对应百分比。
     *
     * <pre>
     *   k     = tExec / (tExec + tFetch)
     *   bRaw  = 5 + 93 * k
     *   boundary = clamp(round(bRaw), 60, 95)
     * </pre>
     *
     * <p>行数未知时 tFetch 用兜底：{@code tExec * 0.5}，相当于 k = 2/3，边界约 67%。
     *
     * @param tExecMs         supervisor execute 阶段耗时（毫秒）
     * @param totalRows       结果总行数（&lt;= 0 表示未知）
     * @param rowsPerSec      每秒拉行速率（用来估算 tFetch_ms = totalRows / rowsPerSec * 1000）
     */
    public static int computeBoundary(long tExecMs, long totalRows, int rowsPerSec) {
        // A zero execute time with unknown rows would make k = 0/0 = NaN. Flooring at 1 ms keeps k
        // defined.
        long safeTExec = Math.max(tExecMs, 1L);
        // Example: 10,000 rows at 10,000 rows/s gives 1,000 ms. With tExec = 2,000 ms, k = 2/3 and
        // bRaw ≈ 67. A rowsPerSec of 0 makes tFetch infinite, so k is 0 and the result clamps to
        // 60.
        double tFetchMs = totalRows > 0
                ? (double) totalRows / rowsPerSec * 1000.0
                : safeTExec * 0.5;
        double k = safeTExec / (safeTExec + tFetchMs);
        double bRaw = 5.0 + 93.0 * k;
        int boundary = (int) Math.round(bRaw);
        // Example: tExec = 1,000 ms against a 10,000 ms fetch gives bRaw ≈ 13, which is returned
        // as 60.
        return Math.max(60, Math.min(95, boundary));
    }

    /**
     * 安全的 ResultSet.getRecordCount：SDK 可能抛异常。
     * 返回 -1 表示未知。
     */
    public static long safeGetRecordCount(ResultSet rs) {
        try {
            long n = rs.getRecordCount();
            // A count of zero is also reported as -1, so an empty result reads the same as an
            // unknown one or a failed SDK call.
            return n > 0 ? n : -1L;
        } catch (Throwable t) {
            return -1L;
        }
    }

    /** 组装各阶段的可读文案。 */
    public static String formatFetchMsg(FetchState.Phase phase, int attempt, int maxAttempts,
                                        long rowsRead, long rowsTotal) {
        // This switch expression has no default, so a new Phase value will not compile until it
        // gets a case here.
        return switch (phase) {
            case FETCHING -> rowsTotal > 0
                    ? "拉取结果 " + rowsRead + " / " + rowsTotal + " 行"
                    : "拉取结果 " + rowsRead + " 行...";
            case RETRYING -> "拉取失败，重试 " + attempt + "/" + maxAttempts + "...";
            case CSV_FALLBACK -> "降级到 CSV 通道...";
            case DONE -> "完成";
            case FAILED -> "拉取失败";
        };
    }
}
