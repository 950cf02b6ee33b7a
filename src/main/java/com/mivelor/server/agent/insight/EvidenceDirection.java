package com.mivelor.server.agent.insight;

/**
 * Only SUPPORTS and REFUTES feed the supported and refuted session counters.
 */
public enum EvidenceDirection {
    SUPPORTS,   // 支持假设
    REFUTES,    // 反驳假设
    NEUTRAL,    // 中立
    INCONCLUSIVE // 结论不确定
}
