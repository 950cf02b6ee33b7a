package com.mivelor.server.agent.core;

/**
 * 确认策略 — 控制 Agent 对哪些类型的写操作触发用户确认。
 *
 * <p>三种级别：{@link #CAUTIOUS}、{@link #NORMAL}、{@link #AUTONOMOUS}。
 */
public enum ConfirmationPolicy {

    CAUTIOUS,

    NORMAL,

    AUTONOMOUS;

    /**
     * 判断指定工具和操作是否需要确认。
     *
     * @param toolName    工具名
     * @param isMutatingSql 是否为 mutating SQL
     * @return true 表示需要确认
     */
    public boolean requiresConfirmation(String toolName, boolean isMutatingSql) {
        // AUTONOMOUS never asks. Under CAUTIOUS and NORMAL, addPartition always needs
        // confirmation, executeQuery only for mutating SQL, and any other tool never does.
        if (this == AUTONOMOUS) {
            return false;
        }

        if ("addPartition".equals(toolName)) {
            return true;
        }

        if ("executeQuery".equals(toolName)) {
            return isMutatingSql;
        }

        return false;
    }

    /**
     * 从字符串解析策略，失败返回 {@link #CAUTIOUS}。
     */
    public static ConfirmationPolicy fromString(String value) {
        if (value == null || value.isBlank()) {
            return CAUTIOUS;
        }
        try {
            // Matching ignores case, so "normal" parses to NORMAL.
            return ConfirmationPolicy.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return CAUTIOUS;
        }
    }
}
