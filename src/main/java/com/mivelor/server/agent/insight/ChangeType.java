package com.mivelor.server.agent.insight;

public enum ChangeType {
    RISE,       // 上升
    DROP,       // 下降
    ANOMALY,    // 异常
    TREND,      // 趋势
    UNKNOWN     // 未知
}
