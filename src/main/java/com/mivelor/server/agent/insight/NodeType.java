package com.mivelor.server.agent.insight;

/**
 * Constant names reach D3 data and statistics output through name().
 */
public enum NodeType {
    QUESTION,       // 问题节点
    HYPOTHESIS,     // 假设节点
    QUERY,          // 查询节点
    EVIDENCE,       // 证据节点
    INFERENCE,      // 推理节点
    CONCLUSION      // 结论节点
}
