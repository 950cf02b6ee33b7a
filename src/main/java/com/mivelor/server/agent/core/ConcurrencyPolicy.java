/*
 * Answers how many calls of a named tool may run at once. The constructor fills a shared
 * ConcurrentHashMap from fixed name sets. getMaxConcurrency reads that map first, then falls back
 * to substring rules on the name, then to the constructor's default. setToolConcurrency can change
 * entries at any time, and isParallelSafe builds on the same lookup.
 */
package com.mivelor.server.agent.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 并发策略 — 控制工具级别的最大并发数。
 * <p>
 * 定义哪些工具可以安全并行、哪些必须串行执行。
 *
 * @see AgentContext
 */
public class ConcurrencyPolicy {

    private static final Set<String> READ_ONLY_TOOLS = Set.of(
        "listProjects", "listTables", "getTableSchema", "getMultiTableSchema",
        "getTablePartitions", "getTableStatistics", "searchSqlKnowledge",
        "listFiles", "readFile", "getFileInfo"
    );

    private static final Set<String> WRITE_TOOLS = Set.of(
        "saveReport", "generateChart", "addPartition",
        "deleteFile", "writeFile", "createTable", "dropTable"
    );

    // executeQuery / executeSqlSnippet：并发上限单独配置
    private static final Set<String> ACTION_AWARE_TOOLS = Set.of(
        "executeQuery", "executeSqlSnippet"
    );

    // action-aware 工具的乐观并发上限
    private static final int ACTION_AWARE_OPTIMISTIC_CONCURRENCY = 4;

    private static final Set<String> EXPENSIVE_TOOLS = Set.of(
        "generateChart", "saveReport", "getMultiTableSchema"
    );

    /**
     * Explicit per-tool limits. A ConcurrentHashMap rejects null keys, so a null tool name throws
     * NullPointerException in getMaxConcurrency, isParallelSafe and setToolConcurrency.
     */
    private final Map<String, Integer> toolConcurrencyMap = new ConcurrentHashMap<>();
    private final int defaultMaxConcurrency;

    /**
     * The default is not checked the way setToolConcurrency checks its value, so a value of 0 or
     * less is returned as is for names that no rule matches.
     */
    public ConcurrencyPolicy(int defaultMaxConcurrency) {
        this.defaultMaxConcurrency = defaultMaxConcurrency;
        initializeDefaultPolicies();
    }

    /**
     * Order matters: a name in more than one set keeps the value of the last loop that writes it.
     * The expensive-tool loop only fills names not already placed, giving them 2.
     */
    private void initializeDefaultPolicies() {
        for (String tool : READ_ONLY_TOOLS) {
            toolConcurrencyMap.put(tool, 5);
        }
        for (String tool : WRITE_TOOLS) {
            toolConcurrencyMap.put(tool, 1);
        }
        // action-aware 工具：乐观并发上限
        for (String tool : ACTION_AWARE_TOOLS) {
            toolConcurrencyMap.put(tool, ACTION_AWARE_OPTIMISTIC_CONCURRENCY);
        }
        for (String tool : EXPENSIVE_TOOLS) {
            if (!toolConcurrencyMap.containsKey(tool)) {
                toolConcurrencyMap.put(tool, 2);
            }
        }
    }

    /**
     * Name rules run in this order, the first match wins, and matching is case-sensitive. Unlisted
     * names resolve like this: "listUsers" gets 5, "createView" 1, and "executeBatch" 1 because
     * the write rule sees "execute" before the expensive rule does. "generateSummary" gets 2 and
     * "ping" gets the default.
     */
    public int getMaxConcurrency(String toolName, AgentContext context) {
        Integer configured = toolConcurrencyMap.get(toolName);
        if (configured != null) {
            return configured;
        }

        if (isReadOnlyTool(toolName)) {
            return 5;
        }
        if (isWriteTool(toolName)) {
            return 1;
        }
        if (isExpensiveTool(toolName)) {
            return 2;
        }

        return defaultMaxConcurrency;
    }

    /**
     * True only for a limit above 1, so write tools and any tool limited to 1 count as serial.
     */
    public boolean isParallelSafe(String toolName) {
        return getMaxConcurrency(toolName, null) > 1;
    }

    private boolean isReadOnlyTool(String toolName) {
        return toolName != null && (
            toolName.contains("get") ||
            toolName.contains("list") ||
            toolName.contains("search") ||
            toolName.contains("read")
        );
    }

    private boolean isWriteTool(String toolName) {
        return toolName != null && (
            toolName.contains("execute") ||
            toolName.contains("save") ||
            toolName.contains("create") ||
            toolName.contains("delete") ||
            toolName.contains("write") ||
            toolName.contains("add") ||
            toolName.contains("drop")
        );
    }

    private boolean isExpensiveTool(String toolName) {
        return toolName != null && (
            toolName.contains("execute") ||
            toolName.contains("generate") ||
            toolName.contains("multi")
        );
    }

    public void setToolConcurrency(String toolName, int maxConcurrency) {
        if (maxConcurrency < 1) {
            throw new IllegalArgumentException("并发数必须 >= 1");
        }
        toolConcurrencyMap.put(toolName, maxConcurrency);
    }

    /**
     * Returns an unmodifiable snapshot of explicit entries only; limits that come from name rules
     * or the default are not in it.
     */
    public Map<String, Integer> getAllPolicies() {
        return Map.copyOf(toolConcurrencyMap);
    }

    public int getDefaultMaxConcurrency() {
        return defaultMaxConcurrency;
    }
}
