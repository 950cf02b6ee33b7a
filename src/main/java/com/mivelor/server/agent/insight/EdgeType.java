package com.mivelor.server.agent.insight;

public enum EdgeType {
    DERIVES_FROM,   // 推导自
    SUPPORTS,       // 支持
    REFUTES,        // 反驳
    NEUTRAL,        // 中立
    LEADS_TO,       // 导致
    VERIFIES        // 验证
}
