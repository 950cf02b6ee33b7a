/*
 * Runs the tool calls of one agent step and returns one result per action in input order.
 * Consecutive actions that may run concurrently are grouped into parallel partitions; all other
 * actions run one by one. executePartitioned is the entry point: it asks buildPartitions to split
 * the list, sends parallel partitions with more than one action through executeParallel to a fixed
 * pool of four daemon threads, and runs everything else inline via executeSingleTool. Safety is
 * decided per action, from fixed name lists for most tools and, for executeQuery and
 * executeSqlSnippet, from a text check of the SQL in the action's args. Every call goes through
 * the replaceable ToolRunner, which by default delegates to the SkillRegistry, and exceptions
 * thrown by a tool run become failure results.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流式工具执行器。
 * <p>
 * 核心思路：主动式分区 -- 连续的安全工具并行执行，遇到不安全工具串行执行。
 * <p>
 * 典型执行流程：
 * 1. LLM 决策返回多个 actions
 * 2. executePartitioned() 按安全性分区
 *    - [listProjects, listTables, getTableSchema] -> 并行
 *    - [executeQuery] -> 只读 SQL 并行，其余串行
 *    - [saveReport, generateChart] -> 串行
 * 3. 每个 action 执行后返回 ToolExecutionResult
 *
 * <p>安全模型：
 * - CONCURRENCY_SAFE_TOOLS：只读工具，可安全并行执行
 * - CONCURRENCY_UNSAFE_TOOLS：写操作工具，必须串行执行
 * - 工具执行内部的 try-catch 保证异常不传播（隔离原则）
 *
 * @see ReActResult.Action 工具调用动作
 * @see AgentContext Agent 共享状态
 * @see SkillRegistry 技能注册中心（作为默认 ToolRunner 的底层）
 */
public class StreamingToolExecutor {

    private static final Logger log = LoggerFactory.getLogger(StreamingToolExecutor.class);

    /** 默认工具执行超时时间（毫秒）。 */
    private static final long DEFAULT_TOOL_TIMEOUT_MS = 120000;

    /** 并行执行线程池大小。 */
    private static final int PARALLEL_POOL_SIZE = 4;

    /** 只读 SQL 动作并发上限：同一并行分区中最多同时执行的只读 executeQuery/executeSqlSnippet 数。 */
    public static final int MAX_READONLY_SQL_CONCURRENCY = 4;

    /** 只读 SQL 前缀集合（用于 executeQuery/executeSqlSnippet 动作感知判定）。 */
    private static final Set<String> READONLY_SQL_PREFIXES = Set.of(
            "SELECT", "WITH", "SHOW", "DESC", "DESCRIBE", "EXPLAIN");

    /** 并发安全的工具 -- 只读操作，可安全并行执行。 */
    private static final Set<String> CONCURRENCY_SAFE_TOOLS = Set.of(
            "listProjects",
            "listTables",
            "getTableSchema",
            "getMultiTableSchema",
            "getTablePartitions",
            "getTableStatistics",
            "searchSqlKnowledge",
            "generateSQL"
    );

    /** 并发不安全的工具 -- 写操作，必须串行执行。 */
    private static final Set<String> CONCURRENCY_UNSAFE_TOOLS = Set.of(
            "saveReport",
            "generateChart",
            "addPartition",
            "finish"
    );

    /** 工具执行器函数式接口。 */
    @FunctionalInterface
    public interface ToolRunner {
        /**
         * Must return a map. executeSingleTool reads its "success" key and treats only
         * Boolean.TRUE as success, so a String "true" or a missing key counts as failure, with the
         * "error" key supplying the message.
         */
        Map<String, Object> run(String toolName, Map<String, Object> args, AgentContext context);
    }

    /** 工具注册中心（作为默认 ToolRunner 的底层）。 */
    private final SkillRegistry skillRegistry;

    /** 并行执行线程池。 */
    private final ExecutorService parallelExecutor;

    /** 可注入的并发策略（外部传入时优先使用，null 则回落到静态白名单）。 */
    private final ConcurrencyPolicy concurrencyPolicy;

    /** 可替换的工具执行器。 */
    private ToolRunner toolRunner;

    public StreamingToolExecutor(SkillRegistry skillRegistry) {
        // The default constructor always supplies a non-null policy. The static name lists in the
        // name-based isConcurrencySafe are therefore consulted only when null is passed to the
        // two-argument constructor.
        this(skillRegistry, new ConcurrencyPolicy(PARALLEL_POOL_SIZE));
    }

    public StreamingToolExecutor(SkillRegistry skillRegistry, ConcurrencyPolicy concurrencyPolicy) {
        this.skillRegistry = skillRegistry;
        this.concurrencyPolicy = concurrencyPolicy;
        // With four threads, a parallel partition larger than four queues its extra tasks. The
        // threads are daemons, so a pool that is never shut down does not keep the JVM alive, and
        // all of them share one thread name.
        this.parallelExecutor = Executors.newFixedThreadPool(PARALLEL_POOL_SIZE, r -> {
                    Thread t = new Thread(r, "StreamingToolExecutor-worker");
                    t.setDaemon(true);
                    return t;
                }
        );
        this.toolRunner = (toolName, args, ctx) -> skillRegistry.executeSkill(toolName, args, ctx);
    }

    /**
     * 设置工具执行拦截器（null 时忽略，保留当前执行器）。
     */
    public void setToolRunner(ToolRunner toolRunner) {
        // Passing null keeps the current runner rather than clearing it, so executeSingleTool
        // always has a runner to call.
        if (toolRunner != null) {
            this.toolRunner = toolRunner;
        }
    }

    /**
     * 按工具名判断工具是否可安全并行执行。
     * <p>action-aware 工具（executeQuery / executeSqlSnippet）在本重载下保持保守默认 false
     * （无 action 上下文无法判定只读 SQL），请使用 {@link #isConcurrencySafe(ReActResult.Action)}。
     *
     * @param toolName 工具名称
     * @return true 表示并发安全
     */
    public boolean isConcurrencySafe(String toolName) {
        if (toolName == null) {
            return false;
        }
        // action-aware 工具没有 action 上下文，无法按 SQL 语义判定；保守默认 false（串行）。
        if (ACTION_AWARE_TOOL_NAMES.contains(toolName)) {
            // Returning false here means a caller that knows only the name runs these SQL tools
            // serially, even for a plain SELECT.
            log.debug("[StreamingToolExecutor] '{}' is action-aware; name-only check returns false. Use Action overload.", toolName);
            return false;
        }
        // When a policy is present it answers for every remaining name, and the static lists below
        // are skipped entirely.
        if (concurrencyPolicy != null) {
            return concurrencyPolicy.isParallelSafe(toolName);
        }
        if (CONCURRENCY_SAFE_TOOLS.contains(toolName)) {
            return true;
        }
        if (CONCURRENCY_UNSAFE_TOOLS.contains(toolName)) {
            return false;
        }
        log.debug("[StreamingToolExecutor] Unknown tool '{}' treated as concurrency-unsafe", toolName);
        // Names absent from both lists fall through to false, so a newly added tool runs serially
        // until it is listed or the policy allows it.
        return false;
    }

    /**
     * 并发安全性取决于具体 SQL 语义的工具名集合（SELECT 类安全、DDL/DML 类不安全）。
     */
    private static final Set<String> ACTION_AWARE_TOOL_NAMES = Set.of(
            "executeQuery", "executeSqlSnippet");

    /**
     * 判断动作是否可放入 executePartitioned 的并行分区。
     * <p>静态白名单（{@link #CONCURRENCY_SAFE_TOOLS}）命中的直接返回 true；写操作工具返回 false；
     * executeQuery / executeSqlSnippet 按 {@link #isReadOnlySqlAction} 判定；其余保守返回 false。
     *
     * @param action 工具动作
     * @return true 表示可安全用于并行分区
     */
    public boolean isConcurrencySafe(ReActResult.Action action) {
        if (action == null) {
            return false;
        }
        // Unlike the name-based overload, this one never consults the injected ConcurrencyPolicy.
        // It decides from the static lists and, for the two SQL tools, from the SQL text.
        String toolName = action.getTool();
        // 静态白名单命中 -> 只读，可参与并行分区
        if (CONCURRENCY_SAFE_TOOLS.contains(toolName)) {
            return true;
        }
        // 静态黑名单 -> 写操作，无条件串行
        if ("saveReport".equals(toolName) || "generateChart".equals(toolName)
                || "addPartition".equals(toolName) || "finish".equals(toolName)) {
            return false;
        }
        // Any other tool name falls through to false and is placed in its own serial partition.
        if ("executeQuery".equals(toolName) || "executeSqlSnippet".equals(toolName)) {
            return isReadOnlySqlAction(action);
        }
        // 未知工具 -> 保守默认（串行执行）
        return false;
    }

    /**
     * 判定 executeQuery / executeSqlSnippet 提取的 SQL 是否为只读动作。
     * <p>规则:
     * <ol>
     *   <li>去掉前导的 SET ...; 语句；</li>
     *   <li>首词必须属于 READONLY_SQL_PREFIXES，否则判 false；</li>
     *   <li>去掉单引号字符串字面量；</li>
     *   <li>正则扫描 DDL/DML 关键字（词边界形式）-- 出现则判 false
     *       （如 `SELECT 1; DROP TABLE x` 中的 DROP 会被命中）。</li>
     * </ol>
     * 提取不到 SQL 时默认 false（保守走串行）。
     */
    public boolean isReadOnlySqlAction(ReActResult.Action action) {
        if (action == null || action.getArgs() == null) {
            return false;
        }
        String sql = extractSqlFromArgs(action.getArgs());
        if (sql == null || sql.isBlank()) {
            return false;
        }
        // Leading SET statements are dropped, so "SET a=1; SELECT * FROM t" is judged by its
        // SELECT. A SET with no semicolon is left in place and then fails the prefix check.
        String mainSql = stripSetPrefixes(sql).trim();
        if (mainSql.isEmpty()) {
            return false;
        }
        // Upper-casing makes both the prefix check and the keyword scan case-insensitive, so
        // "select" and "Drop" match like their upper-case forms.
        String upper = mainSql.toUpperCase();
        if (!startsWithReadOnlyKeyword(upper)) {
            return false;
        }
        // 字符串字面量内容可能含关键字（如 SELECT 'DROP'），先去除字面量内容再扫描
        String noStringLiterals = upper.replaceAll("'[^']*'", "");
        // Word boundaries keep column names such as UPDATED_AT or CREATED_BY from matching,
        // because the underscore is a word character. Example: "SET a=1; SELECT 'DROP' FROM t"
        // becomes "SELECT  FROM T" after stripping and passes, while "SELECT 1; DROP TABLE x"
        // keeps DROP and fails.
        if (DDL_DML_KEYWORD_PATTERN.matcher(noStringLiterals).find()) {
            return false;
        }
        return true;
    }

    /**
     * 预编译正则：词边界形式匹配常见写操作关键字。
     */
    private static final Pattern DDL_DML_KEYWORD_PATTERN = Pattern.compile(
            "\\b(INSERT|UPDATE|DELETE|DROP|CREATE|ALTER|TRUNCATE|MERGE|REPLACE|GRANT|REVOKE)\\b");

    /**
     * 首词命中只读前缀集合。前缀后须为结尾、空白、'('、'/' 或 '-'，
     * 避免 SELECT_INTO 等以只读前缀开头的其他词被误判。
     */
    private boolean startsWithReadOnlyKeyword(String upper) {
        if (upper == null || upper.isEmpty()) {
            return false;
        }
        // Set.of has no fixed iteration order, so a prefix that matches but is followed by a
        // letter must not end the search. For "DESCRIBE t", the DESC prefix is rejected because
        // 'R' follows it, and the loop goes on to DESCRIBE.
        for (String prefix : READONLY_SQL_PREFIXES) {
            if (upper.startsWith(prefix)) {
                // 前缀后紧跟允许的分隔字符才判只读，否则继续尝试其他前缀
                int n = prefix.length();
                // A statement that is exactly the keyword, such as "SHOW", counts as read-only.
                if (upper.length() == n) return true;
                char next = upper.charAt(n);
                if (Character.isWhitespace(next) || next == '(' || next == '/' || next == '-') {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 从动作 args 提取 SQL 文本，依次尝试 sql、query、verifiedQuerySql 键。
     * 值经 String.valueOf 转换，结果为 "null" 时返回 null。
     */
    private String extractSqlFromArgs(Map<String, Object> args) {
        if (args == null) return null;
        // Keys are tried in order, and the first non-null value wins even if it is blank. A blank
        // "sql" value therefore hides a "query" value, and the action is judged not read-only.
        Object sqlObj = args.get("sql");
        if (sqlObj == null) sqlObj = args.get("query");
        if (sqlObj == null) sqlObj = args.get("verifiedQuerySql");
        if (sqlObj == null) return null;
        // String.valueOf turns any non-String value into text. A value whose text is "null" is
        // treated as no SQL, which keeps the action serial.
        String s = String.valueOf(sqlObj);
        return "null".equals(s) ? null : s;
    }

    /**
     * 剥离前导的 `SET xxx = value;` 语句。
     */
    private String stripSetPrefixes(String sql) {
        String remaining = sql == null ? "" : sql.trim();
        // Loops so that several leading SET statements are removed: "SET a=1; SET b=2; WITH x AS
        // (...) SELECT ..." leaves the WITH statement.
        while (remaining.toUpperCase().startsWith("SET ")) {
            int semi = remaining.indexOf(';');
            if (semi < 0) break;
            remaining = remaining.substring(semi + 1).trim();
        }
        return remaining;
    }

    /**
     * 判断工具是否为只读操作（按静态白名单判定）。
     * @param toolName 工具名称
     * @return true 表示只读操作
     */
    public boolean isReadOnly(String toolName) {
        // Looks only at the static list, so executeQuery is never reported read-only here, even
        // for a SELECT, and any injected policy is ignored.
        return CONCURRENCY_SAFE_TOOLS.contains(toolName);
    }

    /**
     * 获取工具的风险等级。
     * @param toolName 工具名称
     * @return 风险等级
     */
    public RiskLevel getRiskLevel(String toolName) {
        // Checks run in this order. The SQL tools, addPartition and unknown names come out
        // MODERATE; the listed read-only tools, saveReport and generateChart come out SAFE; this
        // method never returns DANGEROUS.
        if ("executeQuery".equals(toolName) || "executeSqlSnippet".equals(toolName)
                || "addPartition".equals(toolName)) {
            return RiskLevel.MODERATE;
        }
        if ("saveReport".equals(toolName)
                || "generateChart".equals(toolName)) {
            return RiskLevel.SAFE;
        }
        if (CONCURRENCY_SAFE_TOOLS.contains(toolName)) {
            return RiskLevel.SAFE;
        }
        return RiskLevel.MODERATE;
    }

    /**
     * 执行分区工具 -- 安全工具并行，不安全工具串行（主动式分区）。
     * <p>按照安全性连续分组：
     * <ul>
     *   <li>连续的安全工具组 -> 并行执行</li>
     *   <li>不安全工具 -> 串行执行</li>
     * </ul>
     *
     * @param actions ReAct 已解析的 actions
     * @param context 共享上下文
     * @return 执行结果列表
     */
    public List<ToolExecutionResult> executePartitioned(List<ReActResult.Action> actions, AgentContext context) {
        // A null or empty input yields an immutable empty list.
        if (actions == null || actions.isEmpty()) {
            return Collections.emptyList();
        }

        // 单个 action 直接执行（无需分区）
        if (actions.size() == 1) {
            // A single action skips partitioning and runs inline even if it is unsafe. The
            // returned list is immutable here, unlike the ArrayList returned for several actions.
            ToolExecutionResult result = executeSingleTool(actions.get(0), context);
            return List.of(result);
        }

        // 按安全性连续分组；只读 SQL 可入并行分区，每个并行分区最多
        // MAX_READONLY_SQL_CONCURRENCY 个只读 SQL，超出时切新分区。
        List<Partition> partitions = buildPartitions(actions);
        log.info("[StreamingToolExecutor] Built {} partitions for {} actions", partitions.size(), actions.size());

        List<ToolExecutionResult> allResults = new ArrayList<>();
        for (Partition partition : partitions) {
            // A parallel partition holding one action gains nothing from the pool and runs inline,
            // like a serial partition.
            if (partition.isParallel() && partition.getActions().size() > 1) {
                log.info("[StreamingToolExecutor] Executing {} tools in parallel", partition.getActions().size());
                // executeParallel returns results in submission order, so allResults stays aligned
                // with the input actions.
                List<ToolExecutionResult> partitionResults = executeParallel(partition.getActions(), context);
                allResults.addAll(partitionResults);
            } else {
                for (ReActResult.Action action : partition.getActions()) {
                    ToolExecutionResult result = executeSingleTool(action, context);
                    allResults.add(result);
                }
            }
        }

        return allResults;
    }

    /**
     * 按 Action 列表构建分区。
     * <ol>
     *   <li>连续的安全工具 -> 同入并行分区</li>
     *   <li>每个不安全工具 -> 单独成一个串行分区（保持原有顺序）</li>
     *   <li>并行分区中的只读 SQL 达到 {@link #MAX_READONLY_SQL_CONCURRENCY} 个后，下一条只读 SQL 切入新并行分区</li>
     * </ol>
     *
     * @param actions ReAct 已解析的 Action 列表
     * @return 分区列表
     */
    List<Partition> buildPartitions(List<ReActResult.Action> actions) {
        // Example with read-only SQL actions q1 to q5: [listTables, q1, q2, q3, q4, q5,
        // saveReport, finish] gives [listTables, q1-q4] parallel, [q5] parallel, [saveReport]
        // serial and [finish] serial. listTables does not count toward the cap. q5 finds the count
        // already at four and starts a new batch. Each unsafe action closes the current batch and
        // starts its own.
        List<Partition> partitions = new ArrayList<>();
        List<ReActResult.Action> currentBatch = new ArrayList<>();
        // Starts as parallel so that a leading safe action opens a parallel batch; a leading
        // unsafe action still takes the else branch because safe is false.
        boolean currentParallel = true;
        int currentReadonlySqlCount = 0; // 当前并行 batch 中已累积的只读 SQL 计数

        for (ReActResult.Action action : actions) {
            // For the SQL tools, the SQL text is checked here and again just below, so each SQL
            // action is parsed twice.
            boolean safe = isConcurrencySafe(action);
            // 仅只读 SQL 动作计入上限；静态安全类工具不占额。
            boolean isReadonlySql = ACTION_AWARE_TOOL_NAMES.contains(action.getTool())
                    && isReadOnlySqlAction(action);
            // 只读 SQL 累积（加入前）已达上限时，切当前 batch 起新的并行块
            boolean capHit = safe && isReadonlySql
                    && currentReadonlySqlCount >= MAX_READONLY_SQL_CONCURRENCY;
            // The cap is checked before the action is added, so the fifth read-only SQL in a batch
            // is the one that opens a new batch.
            if (capHit) {
                if (!currentBatch.isEmpty()) {
                    partitions.add(new Partition(new ArrayList<>(currentBatch), currentParallel));
                    currentBatch.clear();
                }
                currentParallel = true;
                currentReadonlySqlCount = 0;
            }
            // A safe action joins only a parallel batch. After an unsafe action currentParallel is
            // false, so the next action, safe or not, closes that one-action batch.
            if (safe && currentParallel) {
                currentBatch.add(action);
                if (isReadonlySql) currentReadonlySqlCount++;
            } else {
                if (!currentBatch.isEmpty()) {
                    // The batch is copied before being stored because currentBatch is cleared and
                    // reused.
                    partitions.add(new Partition(new ArrayList<>(currentBatch), currentParallel));
                    currentBatch.clear();
                }
                currentBatch.add(action);
                currentParallel = safe;
                currentReadonlySqlCount = isReadonlySql ? 1 : 0;
            }
        }

        if (!currentBatch.isEmpty()) {
            // The final batch is stored without a copy because the list is not touched again.
            partitions.add(new Partition(currentBatch, currentParallel));
        }

        return partitions;
    }

    /**
     * 并行执行多个安全工具。
     */
    private List<ToolExecutionResult> executeParallel(List<ReActResult.Action> actions, AgentContext context) {
        List<CompletableFuture<ToolExecutionResult>> futures = new ArrayList<>();

        for (ReActResult.Action action : actions) {
            // All tasks are submitted before any result is awaited, so they run concurrently up to
            // the pool size.
            CompletableFuture<ToolExecutionResult> future = CompletableFuture.supplyAsync(
                    () -> executeSingleTool(action, context),
                    parallelExecutor
            );
            futures.add(future);
        }

        // 按提交顺序收集结果（即使部分超时，已完成的结果也会被收集）
        List<ToolExecutionResult> results = new ArrayList<>();
        for (int i = 0; i < futures.size(); i++) {
            try {
                // Results are awaited in submission order, and each wait gets its own full timeout
                // starting when get is called. A slow early task therefore delays collecting later
                // tasks that have already finished. A timed-out task is left running, and its slot
                // gets a failure result.
                ToolExecutionResult result = futures.get(i).get(DEFAULT_TOOL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                results.add(result);
            } catch (TimeoutException e) {
                log.warn("[StreamingToolExecutor] Tool '{}' timed out", actions.get(i).getTool());
                results.add(ToolExecutionResult.failure(actions.get(i).getTool(), "工具执行超时", actions.get(i).getArgs()));
            } catch (Exception e) {
                log.error("[StreamingToolExecutor] Tool '{}' execution failed", actions.get(i).getTool(), e);
                results.add(ToolExecutionResult.failure(
                        actions.get(i).getTool(), "执行失败: " + e.getMessage(), actions.get(i).getArgs()));
            }
        }
        return results;
    }

    /**
     * 执行单个工具。
     */
    public ToolExecutionResult executeSingleTool(ReActResult.Action action, AgentContext context) {
        String toolName = action.getTool();
        Map<String, Object> args = action.getArgs();

        long startTime = System.currentTimeMillis();

        try {
            // Null args are replaced with an empty map for the call, but the recorded result keeps
            // the original args, which may be null.
            Map<String, Object> result = toolRunner.run(toolName, args != null ? args : new HashMap<>(), context);
            long duration = System.currentTimeMillis() - startTime;

            // A null map from the runner makes this line throw, and the catch turns that into a
            // failure result.
            boolean success = Boolean.TRUE.equals(result.get("success"));
            if (success) {
                log.info("[StreamingToolExecutor] Tool '{}' succeeded in {}ms", toolName, duration);
                return ToolExecutionResult.success(toolName, result, args, duration);
            } else {
                String error = result.get("error") != null ? result.get("error").toString() : "Unknown error";
                log.warn("[StreamingToolExecutor] Tool '{}' failed: {}", toolName, error);
                return ToolExecutionResult.failure(toolName, error, args, duration);
            }
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            log.error("[StreamingToolExecutor] Tool '{}' threw exception", toolName, e);
            // getMessage can be null, so the failure's error may be null; toMap then omits the
            // error key.
            return ToolExecutionResult.failure(toolName, e.getMessage(), args, duration);
        }
    }

    /**
     * 关闭线程池（最多等待 5 秒，超时则强制关闭）。
     */
    public void shutdown() {
        // Stops new submissions, waits up to five seconds for running tools, then interrupts them.
        // If the wait itself is interrupted, it interrupts the tools at once and restores the
        // caller's interrupt flag.
        parallelExecutor.shutdown();
        try {
            if (!parallelExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                parallelExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            parallelExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    // ==================== 内部类 ====================

    /** 执行分区 -- 一组工具及其执行模式。 */
    public static class Partition {
        private final List<ReActResult.Action> actions;
        private final boolean parallel;

        public Partition(List<ReActResult.Action> actions, boolean parallel) {
            this.actions = actions;
            this.parallel = parallel;
        }

        public List<ReActResult.Action> getActions() { return actions; }
        public boolean isParallel() { return parallel; }
    }

    /** 风险等级枚举。 */
    public enum RiskLevel {
        SAFE,
        MODERATE,
        DANGEROUS
    }

    /**
     * 单次工具执行结果 -- 包含成功/失败状态 + 原始结果。
     */
    public static class ToolExecutionResult {
        private final String toolName;
        private final boolean success;
        private final Map<String, Object> result;
        private final String error;
        private final Map<String, Object> args;
        private final long durationMs;

        /**
         * Private constructor: instances come only from the factories, so success results carry a
         * null error and failure results carry a null result map.
         */
        private ToolExecutionResult(String toolName, boolean success, Map<String, Object> result,
                                     String error, Map<String, Object> args, long durationMs) {
            this.toolName = toolName;
            this.success = success;
            this.result = result;
            this.error = error;
            this.args = args;
            this.durationMs = durationMs;
        }

        public static ToolExecutionResult success(String toolName, Map<String, Object> result,
                                                   Map<String, Object> args, long durationMs) {
            return new ToolExecutionResult(toolName, true, result, null, args, durationMs);
        }

        /** 3 参重载 -- durationMs 为 0L。 */
        public static ToolExecutionResult success(String toolName, Map<String, Object> result,
                                                   Map<String, Object> args) {
            return success(toolName, result, args, 0L);
        }

        public static ToolExecutionResult failure(String toolName, String error, Map<String, Object> args,
                                                   long durationMs) {
            return new ToolExecutionResult(toolName, false, null, error, args, durationMs);
        }

        /** 3 参重载 -- durationMs 为 0L。 */
        public static ToolExecutionResult failure(String toolName, String error, Map<String, Object> args) {
            return failure(toolName, error, args, 0L);
        }

        // Getters
        public String getToolName() { return toolName; }
        public boolean isSuccess() { return success; }
        public Map<String, Object> getResult() { return result; }
        public String getError() { return error; }
        public Map<String, Object> getArgs() { return args; }
        public long getDurationMs() { return durationMs; }

        /**
         * Insertion order fixes the key order in serialized output. result and error are left out
         * when null, and args are never included.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("tool", toolName);
            map.put("success", success);
            if (result != null) {
                map.put("result", result);
            }
            if (error != null) {
                map.put("error", error);
            }
            map.put("durationMs", durationMs);
            return map;
        }
    }

    /** 工具元数据。 */
    public static class SkillMetadata {
        private final boolean concurrencySafe;
        private final boolean readOnly;
        private final RiskLevel riskLevel;

        public SkillMetadata(boolean concurrencySafe, boolean readOnly, RiskLevel riskLevel) {
            this.concurrencySafe = concurrencySafe;
            this.readOnly = readOnly;
            this.riskLevel = riskLevel;
        }

        public boolean isConcurrencySafe() { return concurrencySafe; }
        public boolean isReadOnly() { return readOnly; }
        public RiskLevel getRiskLevel() { return riskLevel; }
    }
}
