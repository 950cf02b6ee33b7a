package com.mivelor.server.agent.insight;

/**
 * ProvenanceGraph matches SUPPORTED, REFUTED and INCONCLUSIVE by name as strings for styling.
 */
public enum HypothesisStatus {
    PROPOSED,              // 已提出，尚未验证
    TESTING,               // 验证中
    SUPPORTED,             // 被证据支持
    REFUTED,               // 被证据反驳
    INCONCLUSIVE           // 证据不足，无法确定
}
