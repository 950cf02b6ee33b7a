/*
 * Exposes MaxCompute operations to an agent as tools returning plain maps: listing projects and
 * tables, reading schemas, partitions and statistics, adding partitions, managing join relations
 * and SQL snippets, and running SQL. executeQuery normalizes input, runs a chain of guards,
 * submits through QueryService, polls the instance on the shared scheduled executor, and routes
 * every exit through finalizeExecuteQueryResult for diagnostics, remediation, assessment, cost and
 * a cache key. getTableSchema fills the AgentContext with schemas and partition columns, so
 * executeQuery's preflight and partition checks act only after schemas are fetched in that same
 * context. submitQuery and getQueryStatus share the instance-to-SQL map.
 */
package com.mivelor.server.agent;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Partition;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ErrorDetectionResult;
import com.mivelor.server.agent.core.ErrorType;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.FailureAnalyticsService;
import com.mivelor.server.agent.core.KnowledgeDepositor;
import com.mivelor.server.agent.core.MaxComputeSqlLinter;
import com.mivelor.server.agent.core.MaxComputeSqlRewriter;
import com.mivelor.server.agent.core.OdpsErrorDetector;
import com.mivelor.server.agent.core.SchemaPreflightService;
import com.mivelor.server.agent.core.SqlToolInputNormalizer;
import com.mivelor.server.agent.core.TableNameResolver;
import com.mivelor.server.agent.core.TopNAggregationGuard;
import com.mivelor.server.agent.dto.AgentToolResponseV2;
import com.mivelor.server.agent.dto.QueryAssessment;
import com.mivelor.server.agent.dto.ToolDiagnostic;
import com.mivelor.server.agent.dto.ToolRemediation;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetModel;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetRewriter;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.dto.InstanceStatusDTO;
import com.mivelor.server.dto.LogviewInfoDTO;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.dto.TableMetadataDTO;
import com.mivelor.server.service.CatalogService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;
import com.mivelor.server.service.TableService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Agent 内部工具集.
 * 封装对 MaxCompute SDK/API 的重操作工具调用.
 * 
 * - 查询执行委托给 QueryService
 * - 表统计信息委托给 TableService
 * - 错误检测委托给 OdpsErrorDetector
 */
@Service
public class AgentToolService {

    private static final Logger log = LoggerFactory.getLogger(AgentToolService.class);

    // ========== 轮询常量 ==========
    /** 默认轮询间隔（毫秒），每 2 秒检查一次 */
    private static final long POLL_INTERVAL_MS_FALLBACK = 2000L;
    /** 轮询进度最小日志间隔（秒），避免刷屏 */
    private static final long POLL_INFO_LOG_INTERVAL_SEC_FALLBACK = 30L;

    /** 防护正则：如果查询参数不包含任何 SQL 关键字，拒绝执行并提示用户先用 generateSQL */
    private static final Pattern SQL_KEYWORD_GUARD = Pattern.compile(
            "\\b(SELECT|WITH|INSERT|UPDATE|DELETE|MERGE|UPSERT|REPLACE|"
                    + "CREATE|DROP|ALTER|TRUNCATE|SHOW|DESC|DESCRIBE|USE|SET|"
                    + "EXPLAIN|GRANT|REVOKE|CALL|LOAD)\\b",
            Pattern.CASE_INSENSITIVE);

    // ========== 依赖注入 ==========
    private final ConnectionService connectionService;
    private final CatalogService catalogService;
    private final QueryService queryService;
    private final TableService tableService;
    /**
     * Used only inside extractFailureDetails, which hands it the failure message read from the
     * instance plus the known schemas of the context, when there is one.
     */
    private final OdpsErrorDetector errorDetector;
    private final KnowledgeDepositor knowledgeDepositor;
    private final SqlSnippetSearchService snippetSearchService;
    private final SqlSnippetRewriter snippetRewriter;
    private final MaxComputeSqlLinter sqlLinter;
    private final MaxComputeSqlRewriter sqlRewriter;
    /**
     * Consulted by executeQuery only when the context already holds table schemas; with no
     * context, or before any getTableSchema call in it, preflight is skipped entirely.
     */
    private final SchemaPreflightService schemaPreflightService;
    /**
     * Receives recordExecution once per SQL actually submitted by executeQuery and recordFailure
     * from buildFailedResult, so SQL blocked by a guard before submission appears in neither
     * count.
     */
    private final FailureAnalyticsService failureAnalyticsService;

    // ========== 异步轮询执行器 ==========
    private final ScheduledExecutorService queryPollingExecutor;

    /**
     * May be null; each rule accessor below then falls back to a hard-coded default instead of
     * dereferencing it.
     */
    private final AgentRulesConfig rulesConfig;

    /**
     * Read once to set the polling period when a poll task is scheduled and again on every tick to
     * turn the tick count into elapsed seconds, so both stay in step only while the configured
     * value does not change mid-query.
     */
    private long rulePollIntervalMs() {
        return rulesConfig != null ? rulesConfig.getPollIntervalMs() : POLL_INTERVAL_MS_FALLBACK;
    }

    /**
     * Minimum gap in seconds between INFO-level poll logs for an unchanged status;
     * shouldLogPollProgressInfo compares elapsed seconds against it.
     */
    private long rulePollInfoLogIntervalSec() {
        return rulesConfig != null ? rulesConfig.getPollInfoLogIntervalSec() : POLL_INFO_LOG_INTERVAL_SEC_FALLBACK;
    }

    /**
     * The default of 1000 equals the LIMIT that executeQuery appends to bare SELECTs, so an
     * auto-limited query that fills its cap reaches the threshold and is flagged ROW_EXPLOSION by
     * assessQueryResult.
     */
    private int ruleRowExplosionThreshold() {
        return rulesConfig != null ? rulesConfig.getRowExplosionThreshold() : 1000;
    }

    /**
     * A partition date literal older than this many days (90 by default) makes
     * detectStalePartitionCondition return a warning.
     */
    private long ruleStalePartitionDays() {
        return rulesConfig != null ? rulesConfig.getStalePartitionDays() : 90L;
    }

    // ========== 实例级缓存 ==========
    /** 实例级分区表缓存：tableName → 分区列表 */
    @Deprecated
    private final Map<String, List<String>> knownPartitionedTables = new ConcurrentHashMap<>();

    /** instanceId -> SQL 映射，供异步 getQueryStatus 返回结果时使用 */
    private final Map<String, String> asyncQuerySqlCache = new ConcurrentHashMap<>();

    /**
     * Stores every collaborator as given; rulesConfig may be null because the rule accessors check
     * it, but the other collaborators are dereferenced without null checks in the tool methods.
     */
    public AgentToolService(
            ConnectionService connectionService,
            CatalogService catalogService,
            QueryService queryService,
            TableService tableService,
            OdpsErrorDetector errorDetector,
            KnowledgeDepositor knowledgeDepositor,
            SqlSnippetSearchService snippetSearchService,
            SqlSnippetRewriter snippetRewriter,
            MaxComputeSqlLinter sqlLinter,
            MaxComputeSqlRewriter sqlRewriter,
            SchemaPreflightService schemaPreflightService,
            FailureAnalyticsService failureAnalyticsService,
            ScheduledExecutorService queryPollingExecutor,
            AgentRulesConfig rulesConfig) {
        this.connectionService = connectionService;
        this.catalogService = catalogService;
        this.queryService = queryService;
        this.tableService = tableService;
        this.errorDetector = errorDetector;
        this.knowledgeDepositor = knowledgeDepositor;
        this.snippetSearchService = snippetSearchService;
        this.snippetRewriter = snippetRewriter;
        this.sqlLinter = sqlLinter;
        this.sqlRewriter = sqlRewriter;
        this.schemaPreflightService = schemaPreflightService;
        this.failureAnalyticsService = failureAnalyticsService;
        this.queryPollingExecutor = queryPollingExecutor;
        this.rulesConfig = rulesConfig;
    }

    // ========== 工具方法 ==========

    /**
     * 列出可用的项目（从连接列表中获取）
     */
    public Map<String, Object> listProjects() {
        // LinkedHashMap keeps keys in insertion order, so success, projects and count appear in
        // the order they are put.
        Map<String, Object> result = new LinkedHashMap<>();

        try {
            List<ConnectionResponse> connections = connectionService.listConnections();
            List<Map<String, Object>> projects = new ArrayList<>();

            // Only connections reporting isConnected are listed; the same project name can appear
            // several times if several connections point at it, each with its own connectionId.
            for (ConnectionResponse conn : connections) {
                if (conn.isConnected()) {
                    Map<String, Object> project = new LinkedHashMap<>();
                    project.put("name", conn.getProject());
                    project.put("connectionId", conn.getId());
                    project.put("connectionName", conn.getName());
                    projects.add(project);
                }
            }

            result.put("success", true);
            result.put("projects", projects);
            result.put("count", projects.size());

            log.info("[Agent] listProjects: found {} projects", projects.size());

        } catch (Exception e) {
            log.error("[Agent] listProjects failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }

        return result;
    }

    /**
     * 列出指定项目下的表（最多 100 张）
     */
    public Map<String, Object> listTables(String connectionId, String projectName) {
        Map<String, Object> result = new LinkedHashMap<>();

        // A blank connection id returns before any client is requested, so no ODPS call happens
        // without a connection.
        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "❌ 请先连接 MaxCompute 数据源后再查看表列表。");
            log.warn("[Agent] listTables: no connection available");
            return result;
        }

        try {
            Odps odps = connectionService.getClient(connectionId);

            // Only null or empty triggers the default project; a whitespace-only name is passed to
            // the iterator unchanged.
            if (projectName == null || projectName.isEmpty()) {
                projectName = odps.getDefaultProject();
            }

            List<Map<String, Object>> tables = new ArrayList<>();

            // Iterate through tables
            Iterator<Table> iter = odps.tables().iterator(projectName);

            int count = 0;
            // Stops after 100 tables; count then equals 100 and the result carries no flag telling
            // whether more tables exist.
            while (iter.hasNext() && count < 100) {
                Table table = iter.next();
                Map<String, Object> tableInfo = new LinkedHashMap<>();
                tableInfo.put("name", table.getName());
                // The type is written as the constant TABLE for every entry; the actual kind of
                // the table object is not read.
                tableInfo.put("type", "TABLE");
                tables.add(tableInfo);
                count++;
            }

            result.put("success", true);
            result.put("project", projectName);
            result.put("tables", tables);
            result.put("count", count);

            log.info("[Agent] listTables: found {} tables in project {}", count, projectName);

        } catch (Exception e) {
            log.error("[Agent] listTables failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }

        return result;
    }

    /**
     * 获取表的 Schema
     */
    public Map<String, Object> getTableSchema(String connectionId, String projectName, String tableName) {
        // Without a context the call neither reads nor fills the schema result cache and leaves
        // the context's schema and partition maps untouched.
        return getTableSchema(connectionId, projectName, tableName, null);
    }

    public Map<String, Object> getTableSchema(String connectionId, String projectName, String tableName,
            AgentContext ctx) {
        Map<String, Object> result = new LinkedHashMap<>();

        // Both guards return before the cache lookup, so an invalid call never hits or fills the
        // cache.
        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "❌ 请先连接 MaxCompute 数据源后再查看表结构。");
            log.warn("[Agent] getTableSchema: no connection available");
            return result;
        }

        if (tableName == null || tableName.isBlank()) {
            result.put("success", false);
            result.put("error", "缺少必需参数: table (表名不能为空)");
            return result;
        }

        // 工具级缓存：检查 Schema 结果缓存，命中则直接返回（避免重复 Odps API 调用）
        if (ctx != null) {
            // The lookup key is the argument lowercased as given, while writes below use the
            // resolved table name and the display name; so a call with a qualified name such as
            // proj.orders misses an entry stored earlier under orders and goes to the service.
            String cacheKey = tableName.toLowerCase();
            Map<String, Object> cached = getSchemaResultFromCache(ctx, cacheKey);
            if (cached != null) {
                log.debug("[Agent] getTableSchema: cache hit for {}", tableName);
                // 返回缓存副本，避免上下文状态污染
                Map<String, Object> cachedCopy = new LinkedHashMap<>(cached);
                cachedCopy.put("schema_cache_hit", true);
                return cachedCopy;
            }
        }

        try {
            Odps odps = connectionService.getClient(connectionId);

            if (projectName == null || projectName.isEmpty()) {
                projectName = odps.getDefaultProject();
            }

            // 使用 TableNameResolver 解析表名
            TableNameResolver.TableReference ref = TableNameResolver.resolve(tableName, projectName);
            String actualProject = ref.hasProject() ? ref.getProject() : projectName;
            String schemaName = ref.getSchema();
            String actualTable = ref.getTable();

            // 获取表对象
            Table table;
            // A schema part selects the three-level lookup; otherwise the table is looked up
            // directly under the project.
            if (schemaName != null) {
                table = odps.tables().get(actualProject, schemaName, actualTable);
            } else {
                table = odps.tables().get(actualProject, actualTable);
            }
            // reload fetches the table's metadata from the service so that getSchema and
            // getComment below reflect its current definition.
            table.reload();

            // 获取 Schema
            TableSchema schema = table.getSchema();

            // 构建 columns 列表
            List<Map<String, Object>> columns = new ArrayList<>();
            // Regular columns carry isPartition false; partition columns are gathered separately
            // below, so columnCount counts regular columns only.
            for (Column col : schema.getColumns()) {
                Map<String, Object> colInfo = new LinkedHashMap<>();
                colInfo.put("name", col.getName());
                colInfo.put("type", col.getTypeInfo().getTypeName());
                colInfo.put("comment", col.getComment());
                colInfo.put("isPartition", false);
                columns.add(colInfo);
            }

            // 构建 partitionColumns 列表
            List<Map<String, Object>> partitionColumns = new ArrayList<>();
            for (Column col : schema.getPartitionColumns()) {
                Map<String, Object> colInfo = new LinkedHashMap<>();
                colInfo.put("name", col.getName());
                colInfo.put("type", col.getTypeInfo().getTypeName());
                colInfo.put("comment", col.getComment());
                colInfo.put("isPartition", true);
                partitionColumns.add(colInfo);
            }

            result.put("success", true);
            result.put("project", actualProject);
            if (schemaName != null) {
                result.put("schema", schemaName);
            }
            result.put("table", actualTable);
            result.put("comment", table.getComment());
            result.put("columns", columns);
            result.put("partitionColumns", partitionColumns);
            result.put("columnCount", columns.size());
            // Derived from partition columns alone; a table with columns but no partition columns
            // reports false.
            result.put("isPartitioned", !partitionColumns.isEmpty());

            log.info("[Agent] getTableSchema: {} has {} columns, {} partition columns",
                    ref.getFullName(), columns.size(), partitionColumns.size());
            // Passes a null session id when called without a context; the full result map,
            // including success and column lists, is handed over.
            knowledgeDepositor.depositTableSchemaKnowledge(ctx != null ? ctx.getSessionId() : null, result);

            // 记录分区表信息到实例缓存（保持向后兼容）
            // 仅在表有分区列时记录，避免不必要的缓存
            if (!partitionColumns.isEmpty()) {
                // This instance-wide map is keyed by the bare table name and shared by every
                // caller of the service; executeQuery reads it only when it receives no context.
                List<String> partColNames = partitionColumns.stream()
                        .map(c -> (String) c.get("name"))
                        .collect(Collectors.toList());
                knownPartitionedTables.put(actualTable, partColNames);
                // 双写到上下文缓存
                if (ctx != null) {
                    // The context copy is what executeQuery's partition-filter check uses whenever
                    // a context is present.
                    ctx.addKnownPartitionedTable(actualTable, partColNames);
                }
            }

            // 写入上下文 Schema 缓存（供 lint/preflight 使用）
            // 仅在 ctx 非空时写入，使用实际列名和分区列进行缓存
            // 即使列列表为空也要缓存（标记已调用，避免重复）
            if (ctx != null) {
                // 构建列名→类型映射
                Map<String, String> colMap = new LinkedHashMap<>();
                // Column names are lowercased as keys while types keep their original text, so
                // preflight can match names case-insensitively.
                for (Map<String, Object> col : columns) {
                    colMap.put(((String) col.get("name")).toLowerCase(), (String) col.get("type"));
                }
                List<String> partCols = partitionColumns.stream()
                        .map(c -> (String) c.get("name"))
                        .collect(Collectors.toList());
                // 对 INFORMATION_SCHEMA 系统表，使用 SYSTEM_CATALOG.INFORMATION_SCHEMA 前缀作为显示名
                String displayName = actualTable;
                // Tables of the INFORMATION_SCHEMA schema in the SYSTEM_CATALOG project get a
                // fully qualified display name; every other table keeps its bare name.
                if ("INFORMATION_SCHEMA".equalsIgnoreCase(schemaName) && "SYSTEM_CATALOG".equalsIgnoreCase(actualProject)) {
                    displayName = "SYSTEM_CATALOG.INFORMATION_SCHEMA." + actualTable;
                }
                // The known-schema entry is keyed by the bare table name, so two tables with the
                // same name in different projects or schemas overwrite each other here.
                ctx.addKnownTableSchema(actualTable,
                        new AgentContext.TableSchema(displayName, colMap, partCols));
                // 同时写入 Schema 结果缓存（以实际表名小写为 key）
                putSchemaResultToCache(ctx, actualTable.toLowerCase(), result);
                // 若显示名不同，也用显示名写入
                if (!actualTable.equalsIgnoreCase(displayName)) {
                    // A second entry under the display name lets later lookups with the qualified
                    // INFORMATION_SCHEMA name hit as well.
                    putSchemaResultToCache(ctx, displayName.toLowerCase(), result);
                }
            }

        } catch (Exception e) {
            // Failures are not cached, so a retry with the same name calls the service again.
            log.error("[Agent] getTableSchema failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }

        return result;
    }

    /**
     * 批量获取多个表的 Schema
     * 支持多表 JOIN 场景，无需循环调用 getTableSchema
     * 按批次并发获取，单表超时保护，并上报进度
     */
    public Map<String, Object> getMultiTableSchema(String connectionId, String projectName,
            List<String> tableNames) {
        // Runs without a context, so no progress events are sent and no per-table schema caching
        // happens.
        return getMultiTableSchema(connectionId, projectName, tableNames, null);
    }

    public Map<String, Object> getMultiTableSchema(String connectionId, String projectName,
            List<String> tableNames, AgentContext ctx) {
        long startedAt = System.currentTimeMillis();
        Map<String, Object> result = new LinkedHashMap<>();

        // An empty list is rejected, but a list holding only blanks passes this check and ends in
        // the failure branch with no table processed.
        if (tableNames == null || tableNames.isEmpty()) {
            result.put("success", false);
            result.put("error", "缺少必需参数: tables (表名列表不能为空)");
            return result;
        }

        // Pool size is min(4, requested count), taken before normalization: 2 names give 2
        // threads, 25 names give 4, and each batch of up to 10 shares those threads.
        final int BATCH_SIZE = 10;
        final int maxConcurrency = Math.min(4, Math.max(1, tableNames.size()));
        // Names are trimmed, blanks and nulls dropped and duplicates removed by exact text, so "
        // a", "a" and "A" become ["a", "A"].
        List<String> normalizedTables = tableNames.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .distinct()
                .toList();

        Map<String, Object> schemas = new LinkedHashMap<>();
        List<String> failedTables = new ArrayList<>();
        // A fresh pool is created per call and shut down in the finally block, so threads never
        // outlive the request.
        ExecutorService executor = Executors.newFixedThreadPool(maxConcurrency);
        Consumer<Map<String, Object>> eventEmitter = ctx != null ? ctx.getEventEmitter() : null;

        try {
            int completed = 0;
            for (int batchStart = 0; batchStart < normalizedTables.size(); batchStart += BATCH_SIZE) {
                List<String> batch = normalizedTables.subList(batchStart,
                        Math.min(batchStart + BATCH_SIZE, normalizedTables.size()));
                // 每个批次的 Future 各自带超时，避免单个慢表拖累整批
                List<CompletableFuture<Map.Entry<String, Map<String, Object>>>> futures = batch.stream()
                        .map(t -> CompletableFuture.supplyAsync(() -> Map.entry(t, getTableSchema(connectionId, projectName, t, ctx)), executor))
                        .toList();

                // Futures are awaited in submission order; each get has its own 30 second budget
                // starting when that wait begins, so one batch can take longer than 30 seconds in
                // total.
                for (CompletableFuture<Map.Entry<String, Map<String, Object>>> future : futures) {
                    try {
                        Map.Entry<String, Map<String, Object>> entry = future.get(30, TimeUnit.SECONDS);
                        String tableName = entry.getKey();
                        Map<String, Object> schema = entry.getValue();
                        // A schema result with success false is recorded as "name: error" rather
                        // than as an exception.
                        if (Boolean.TRUE.equals(schema.get("success"))) {
                            schemas.put(tableName, schema);
                        } else {
                            failedTables.add(tableName + ": " + schema.getOrDefault("error", "unknown"));
                        }
                    } catch (TimeoutException te) {
                        // 单表超时保护：记录失败并继续处理其他表
                        failedTables.add("timeout after 30s");
                        // CompletableFuture.cancel does not interrupt the running task, so the
                        // schema call may still finish on the pool thread and write into the
                        // context.
                        future.cancel(true);
                    } catch (Exception ex) {
                        failedTables.add(ex.getMessage() != null ? ex.getMessage() : "unknown error");
                    }
                    // Counts every awaited future, including timeouts and failures, so progress
                    // reaches the full total even when tables fail.
                    completed++;
                }

                // 进度上报
                if (eventEmitter != null) {
                    // Progress is reported once per batch, not per table: 25 tables give events at
                    // 10, 20 and 25.
                    emitEvent(eventEmitter, "tool_progress", Map.of(
                            "tool", "getMultiTableSchema",
                            "completed", completed,
                            "total", normalizedTables.size(),
                            "message", "已获取 " + completed + "/" + normalizedTables.size() + " 张表的结构信息"));
                }
            }
        } finally {
            // shutdown stops new tasks but does not wait for or interrupt running ones.
            executor.shutdown();
        }

        // 部分失败兜底：即使部分表失败也返回已成功的结果
        if (schemas.isEmpty()) {
            result.put("success", false);
            result.put("error", "未能获取任何表结构: " + String.join(", ", failedTables));
            result.put("tableCount", 0);
            result.put("failedTables", failedTables);
            // The elapsed time is used for both duration and execution time in the cost, with zero
            // queue time and zero rows.
            result.put("cost", buildCost(System.currentTimeMillis() - startedAt, 0L, System.currentTimeMillis() - startedAt, 0, null, null));
            log.warn("[Agent] getMultiTableSchema: failed to retrieve any table schemas, requested: {}", tableNames);
            return result;
        }

        // 结果聚合，附带并发元数据
        result.put("success", true);
        result.put("schemas", schemas);
        result.put("tableCount", schemas.size());
        result.put("batchSize", BATCH_SIZE);
        result.put("maxConcurrency", maxConcurrency);

        if (!failedTables.isEmpty()) {
            result.put("partialFailure", true);
            result.put("failedTables", failedTables);
        }

        // The rows figure in the cost is the number of schemas retrieved.
        result.put("cost", buildCost(System.currentTimeMillis() - startedAt, 0L, System.currentTimeMillis() - startedAt, schemas.size(), null, null));

        // Logs the raw requested size, which can exceed the number of distinct tables actually
        // fetched.
        log.info("[Agent] getMultiTableSchema: retrieved {} of {} tables",
                schemas.size(), tableNames.size());
        return result;
    }

    /**
     * 执行 SQL 查询
     *
     * @param connectionId 连接 ID
     * @param sql SQL 语句
     * @param checker 中断检查器
     * @return 查询结果
     */
    public Map<String, Object> executeQuery(String connectionId, String sql, InterruptChecker checker) {
        // Passes a null emitter and, through the next overload, a null context, so no events are
        // sent and no context-based checks run.
        return executeQuery(connectionId, sql, checker, null);
    }

    public Map<String, Object> executeQuery(String connectionId, String sql, InterruptChecker checker,
            Consumer<Map<String, Object>> eventEmitter) {
        return executeQuery(connectionId, sql, checker, eventEmitter, null);
    }

    /**
     * Every exit, guard rejections included, returns through finalizeExecuteQueryResult, so
     * callers always receive the same structured shape with diagnostics and remediation.
     */
    public Map<String, Object> executeQuery(String connectionId, String sql, InterruptChecker checker,
            Consumer<Map<String, Object>> eventEmitter, AgentContext ctx) {
        // Start time feeds the duration in the cost; finalizeExecuteQueryResult takes the larger
        // of this elapsed time and the reported duration.
        long startedAt = System.currentTimeMillis();
        Map<String, Object> result = new LinkedHashMap<>();
        // Keeps the caller's text before normalization, reported back as requestedSql when the
        // normalizer changed it.
        String requestedSql = sql;

        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "❌ 请先连接 MaxCompute 数据源。\n\n" +
                    "连接步骤：\n" +
                    "1. 点击左侧边栏的「连接」按钮\n" +
                    "2. 填写 Access ID、Access Key 和 Project\n" +
                    "3. 点击「连接」建立连接\n" +
                    "4. 重新发送您的问题");
            log.warn("[Agent] executeQuery: no connection available");
            // A missing connection is the only guard that passes the possibly null sql as executed
            // SQL; cache key and diagnostics then see null.
            return finalizeExecuteQueryResult(connectionId, requestedSql, sql, result, ctx, startedAt);
        }

        // 防护：拒绝空 SQL
        if (sql == null || sql.isBlank()) {
            result.put("success", false);
            result.put("error", "SQL 语句不能为空");
            return finalizeExecuteQueryResult(connectionId, requestedSql, requestedSql, result, ctx, startedAt);
        }

        // The normalizer may strip a code fence, unwrap a quoted string or decode escape
        // sequences, as its result flags report.
        SqlToolInputNormalizer.Result normalizedInput = SqlToolInputNormalizer.normalize(sql);
        String normalizedSql = normalizedInput.getNormalizedSql();
        // Normalization can leave nothing, for example a code fence with an empty body; that is
        // reported like empty SQL but with the normalization details attached.
        if (normalizedSql == null || normalizedSql.isBlank()) {
            result.put("success", false);
            result.put("error", "SQL 语句不能为空");
            recordSqlInputNormalization(result, requestedSql, normalizedInput);
            return finalizeExecuteQueryResult(connectionId, requestedSql, requestedSql, result, ctx, startedAt);
        }
        sql = normalizedSql;
        // Only a changed input is recorded in the result and announced as a sql_input_normalized
        // event; unchanged input adds neither.
        if (normalizedInput.isChanged()) {
            recordSqlInputNormalization(result, requestedSql, normalizedInput);
            emitSqlInputNormalized(eventEmitter, requestedSql, normalizedInput);
        }

        // 防护：检查 SQL 是否包含任何已知 SQL 关键字，如果完全不包含则拒绝执行
        if (!SQL_KEYWORD_GUARD.matcher(sql).find()) {
            result.put("success", false);
            result.put("sql", sql);
            result.put("errorCode", "NON_SQL_INPUT");
            result.put("errorType", "SQL_ERROR");
            result.put("needsSqlFix", true);
            String errorMessage =
                    "executeQuery 的 sql 参数不包含任何 SQL 关键字（SELECT/INSERT/WITH/CREATE/SHOW/DESC/USE/SET 等），" +
                    "疑似把自然语言意图误作 SQL 提交。请先用 generateSQL 生成合法 SQL，再调用 executeQuery。";
            result.put("error", errorMessage);
            result.put("errorMessage", errorMessage);
            result.put("sqlFixSuggestion",
                    "正确流程：1) 使用 generateSQL({description:\"...\"}) 生成 SQL；" +
                    "2) 把返回的 SQL 作为 executeQuery 的 sql 参数。不要把用户问题原文或自然语言摘要塞进 sql 参数。");
            // Logs at most the first 80 characters of the rejected text.
            log.warn("[Agent] executeQuery: non-SQL input blocked, first 80 chars: {}", sql.length() > 80 ? sql.substring(0, 80) : sql);
            return finalizeExecuteQueryResult(connectionId, requestedSql, sql, result, ctx, startedAt);
        }

        // Rejection happens only when more than one statement counts as executable; text whose
        // extra pieces the normalizer marks non-executable continues, and the whole string, not
        // one piece, is processed further.
        List<String> executableStatements = SqlToolInputNormalizer.splitExecutableStatements(sql);
        if (executableStatements.size() > 1) {
            long nonExecutableCount = executableStatements.stream()
                    .filter(SqlToolInputNormalizer::isNonExecutableStatement)
                    .count();
            long executableCount = executableStatements.size() - nonExecutableCount;
            // For example three detected statements with one non-executable leave two executable
            // ones, which returns MULTI_STATEMENT_SQL with the detected list for the caller to
            // split.
            if (executableCount > 1) {
                result.put("success", false);
                result.put("sql", sql);
                result.put("errorCode", "MULTI_STATEMENT_SQL");
                result.put("errorType", "SQL_ERROR");
                result.put("statementCount", executableStatements.size());
                result.put("detectedStatements", executableStatements);
                result.put("needsSqlFix", true);
                String errorMessage = "executeQuery 一次只能执行一条 SQL，请将 Step1/Step2/Step3 分别单独调用。";
                result.put("error", errorMessage);
                result.put("errorMessage", errorMessage);
                result.put("sqlFixSuggestion",
                        "请只把当前这一步的单条 SQL 放进 executeQuery.args.sql。" +
                        "不要传入整段多步脚本、Markdown 代码块或包含字面量 \\n 的拼接文本。");
                return finalizeExecuteQueryResult(connectionId, requestedSql, sql, result, ctx, startedAt);
            }
        }

        try {
            Odps odps = connectionService.getClient(connectionId);

            // Submission always uses the client's default project; a project name held in the
            // context is not used here.
            String project = odps.getDefaultProject();

            // ===== 检测 DESC 语句 =====
            if (queryService.isDescStatement(sql)) {
                QueryResultDTO descResult = queryService.executeDescStatement(odps, sql, project);

                result.put("success", true);
                result.put("sql", sql);
                result.put("type", "DESC");

                // 转换 columns 为 Map 格式
                List<Map<String, Object>> columnMaps = new ArrayList<>();
                for (QueryResultDTO.ColumnInfo col : descResult.getColumns()) {
                    Map<String, Object> colMap = new LinkedHashMap<>();
                    colMap.put("name", col.getName());
                    colMap.put("type", col.getType());
                    columnMaps.add(colMap);
                }
                result.put("columns", columnMaps);
                result.put("rows", descResult.getRows());
                result.put("rowCount", descResult.getRowCount());

                log.info("[Agent] executeQuery (DESC): returned {} rows", descResult.getRowCount());
                // The same text is passed as original and executed SQL because nothing was
                // rewritten on this path.
                return finalizeExecuteQueryResult(connectionId, sql, sql, result, ctx, startedAt);
            }

            // ===== 确保 SQL 以分号结尾 =====
            String processedSql = sql.trim();
            if (!processedSql.endsWith(";")) {
                processedSql = processedSql + ";";
                log.info("[Agent] executeQuery: auto-added semicolon to SQL");
            }

            // ===== SQL 重写 =====
            // 仅在 INFORMATION_SCHEMA 上下文或 SQL 中出现不带 SYSTEM_CATALOG 前缀的 INFORMATION_SCHEMA 时启用限定
            boolean isInfoSchemaContext = isInformationSchemaContext(ctx);
            if (!isInfoSchemaContext) {
                // Plain substring test on the uppercased SQL: FROM INFORMATION_SCHEMA.TABLES
                // enables qualification, while any occurrence of SYSTEM_CATALOG.INFORMATION_SCHEMA
                // anywhere suppresses auto-detection for the whole statement.
                String sqlUpper = processedSql.toUpperCase();
                // 直接检测 SQL 中是否包含 INFORMATION_SCHEMA 表引用（如 FROM INFORMATION_SCHEMA.TABLES）
                // 且该引用不带 SYSTEM_CATALOG 前缀
                if (sqlUpper.contains("INFORMATION_SCHEMA") && !sqlUpper.contains("SYSTEM_CATALOG.INFORMATION_SCHEMA")) {
                    isInfoSchemaContext = true;
                    log.info("[AgentToolService] Auto-detected bare INFORMATION_SCHEMA table reference, enabling qualification");
                }
            }
            // The rewriter's output replaces the SQL for every later step, so lint, preflight and
            // submission all see the rewritten text.
            MaxComputeSqlRewriter.RewriteResult rewriteResult = sqlRewriter.rewrite(processedSql, isInfoSchemaContext);
            processedSql = rewriteResult.getSql();
            // Rewrite details are added only when something changed, so originalSql in the result
            // means the submitted SQL differs from the input.
            if (rewriteResult.hasChanges()) {
                log.info("[Agent] executeQuery: SQL rewritten with {} changes: {}",
                        rewriteResult.getChanges().size(), rewriteResult.getChangesSummary());
                result.put("sqlRewritten", true);
                result.put("rewriteChanges", rewriteResult.getChanges());
                result.put("originalSql", rewriteResult.getOriginalSql());
            }

            // ===== 自动注入 INFORMATION_SCHEMA 命名空间 SET 语句 =====
            // SQL 引用 SYSTEM_CATALOG.INFORMATION_SCHEMA 但未设置 odps.namespace.schema 时，自动前置 SET 语句
            String upperSqlAfterRewrite = processedSql.toUpperCase();
            // The SET line is prepended only when the namespace property is not already mentioned;
            // afterwards the SQL no longer starts with SELECT, so the auto-LIMIT step below does
            // not apply to such queries.
            if (upperSqlAfterRewrite.contains("SYSTEM_CATALOG") 
                    && upperSqlAfterRewrite.contains("INFORMATION_SCHEMA")
                    && !upperSqlAfterRewrite.contains("ODPS.NAMESPACE.SCHEMA")) {
                processedSql = "SET odps.namespace.schema=true;\n" + processedSql;
                log.info("[AgentToolService] Auto-injected SET odps.namespace.schema=true for INFORMATION_SCHEMA query");
            }

            // ===== 执行前 Lint 检查 =====
            List<MaxComputeSqlLinter.LintWarning> lintWarnings = sqlLinter.lint(processedSql, null);
            if (!lintWarnings.isEmpty()) {
                List<String> warningMessages = lintWarnings.stream()
                        .map(MaxComputeSqlLinter.LintWarning::toString)
                        .toList();
                // Non-blocking warnings are kept in the result and travel with a successful
                // execution as well.
                result.put("lintWarnings", warningMessages);
                // 存在阻塞级错误时阻止提交
                if (sqlLinter.hasBlockingErrors(lintWarnings)) {
                    log.warn("[Agent] executeQuery: SQL blocked by linter with {} errors",
                            lintWarnings.stream().filter(w -> "error".equals(w.getSeverity())).count());
                    result.put("success", false);
                    result.put("sql", processedSql);
                    result.put("errorCode", "LINT_BLOCKED");
                    result.put("error", sqlLinter.formatWarnings(lintWarnings));
                    result.put("errorMessage", sqlLinter.formatWarnings(lintWarnings));
                    result.put("needsSqlFix", true);
                    // Passes the normalized input as original SQL and the rewritten text as
                    // executed SQL, so the cache key and diagnostics use the rewritten form.
                    return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
                }
            }

            // ===== 表结构预检（Schema Preflight） =====
            // 校验 SQL 字段是否在已知表结构中，检测重复列别名等静态错误
            Map<String, AgentContext.TableSchema> knownSchemas = ctx != null ? ctx.getKnownTableSchemas() : Map.of();
            if (!knownSchemas.isEmpty()) {
                SchemaPreflightService.PreflightResult preflightResult =
                        schemaPreflightService.preflight(processedSql, knownSchemas);
                // Warnings alone are attached but do not block; blocking happens only through
                // isBlocking or a non-empty error list below.
                if (preflightResult.hasWarnings()) {
                    List<String> preflightMessages = preflightResult.getWarnings().stream()
                            .map(w -> "[" + w.getType() + "] " + w.getMessage() +
                                    (w.getSuggestion() != null ? " → " + w.getSuggestion() : ""))
                            .toList();
                    result.put("schemaPreflightWarnings", preflightMessages);
                    // 支持不同严重级别的阻塞逻辑
                    if (preflightResult.isBlocking()) {
                        log.warn("[Agent] executeQuery: SQL blocked by schema preflight: code={}", preflightResult.getBlockingCode());
                        result.put("success", false);
                        result.put("sql", processedSql);
                        String blockingCode = preflightResult.getBlockingCode() != null
                                ? preflightResult.getBlockingCode() : "SCHEMA_PREFLIGHT";
                        result.put("errorCode", blockingCode);
                        result.put("errorType", "SQL_ERROR");
                        // Only MISSING_FROM_CLAUSE and IDENTIFIER_MISCLASSIFICATION are copied as
                        // errorSubtype, which structuredResponse then sets on the response.
                        if (isStructuralSqlErrorCode(blockingCode)) {
                            result.put("errorSubtype", blockingCode);
                        }
                        result.put("error", preflightResult.formatWarnings());
                        result.put("errorMessage", preflightResult.formatWarnings());
                        // The first non-blank suggestion among the preflight errors becomes
                        // sqlFixSuggestion; if none has one, the key is omitted.
                        String sqlFixSuggestion = preflightResult.getErrors().stream()
                                .map(SchemaPreflightService.PreflightWarning::getSuggestion)
                                .filter(Objects::nonNull)
                                .filter(s -> !s.isBlank())
                                .findFirst()
                                .orElse(null);
                        if (sqlFixSuggestion != null) {
                            result.put("sqlFixSuggestion", sqlFixSuggestion);
                        }
                        result.put("needsSqlFix", true);
                        return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
                    }

                    // Errors without the blocking flag still stop the query, always under the
                    // generic SCHEMA_PREFLIGHT code.
                    if (!preflightResult.getErrors().isEmpty()) {
                        log.warn("[Agent] executeQuery: SQL blocked by schema preflight with {} errors",
                                preflightResult.getErrors().size());
                        result.put("success", false);
                        result.put("sql", processedSql);
                        result.put("errorCode", "SCHEMA_PREFLIGHT");
                        result.put("errorType", "SQL_ERROR");
                        result.put("error", preflightResult.formatWarnings());
                        result.put("errorMessage", preflightResult.formatWarnings());
                        String sqlFixSuggestion = preflightResult.getErrors().stream()
                                .map(SchemaPreflightService.PreflightWarning::getSuggestion)
                                .filter(Objects::nonNull)
                                .filter(s -> !s.isBlank())
                                .findFirst()
                                .orElse(null);
                        if (sqlFixSuggestion != null) {
                            result.put("sqlFixSuggestion", sqlFixSuggestion);
                        }
                        result.put("needsSqlFix", true);
                        return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
                    }
                }
            }

            // ===== TopN 聚合错混检测 =====
            // 从 AgentContext 获取当前步骤描述
            String planStepDesc = ctx != null ? ctx.getPlanStepDescriptionForCurrentStep() : null;
            // The guard returns a message to block with, or null to let the query continue.
            String topNError = TopNAggregationGuard.checkTopNAggregation(processedSql, planStepDesc);
            if (topNError != null) {
                log.warn("[Agent] executeQuery: TopN aggregation guard triggered");
                result.put("success", false);
                result.put("sql", processedSql);
                result.put("errorCode", "TOPN_AGGREGATION_ERROR");
                result.put("errorType", "SQL_ERROR");
                result.put("error", topNError);
                result.put("errorMessage", topNError);
                result.put("needsSqlFix", true);
                return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
            }

            // ===== Ratio 口径基线检查（仅提示，不阻塞） =====
            String baselineWarning = TopNAggregationGuard.checkRatioBaseline(processedSql);
            if (baselineWarning != null) {
                log.info("[Agent] executeQuery: Ratio baseline warning: {}", baselineWarning);
                result.put("ratioBaselineWarning", baselineWarning);
            }

            // 自动添加 LIMIT（如果 SQL 是 SELECT 且没有 LIMIT）
            if (processedSql.toUpperCase().startsWith("SELECT") && !processedSql.toUpperCase().contains("LIMIT")) {
                processedSql = processedSql.replaceAll(";\\s*$", "") + " LIMIT 1000;";
            }

            // 安全检查：防止对分区表进行全表扫描
            // 优先从 AgentContext 读取分区表信息（实例级隔离）
            Map<String, List<String>> partitionedTables = (ctx != null)
                    ? ctx.getKnownPartitionedTables()
                    : knownPartitionedTables;
            String sqlLower = processedSql.toLowerCase();

            // 检查 SQL 中是否引用了已知的分区表
            for (Map.Entry<String, List<String>> entry : partitionedTables.entrySet()) {
                String tableName = entry.getKey();
                // Table and partition column matches are plain substring tests on the lowercased
                // SQL, so a known table named order also matches orders, and a partition column
                // named anywhere, even only in the select list, counts as a filter.
                if (sqlLower.contains(tableName.toLowerCase())) {
                    // 检查是否有分区过滤条件
                    boolean hasPartitionFilter = entry.getValue().stream()
                            .anyMatch(partCol -> sqlLower.contains(partCol.toLowerCase()));

                    // The first matching table without a filter ends the method; later tables are
                    // not checked.
                    if (!hasPartitionFilter) {
                        String partCols = String.join(", ", entry.getValue());
                        log.warn("[Agent] executeQuery: missing partition filter for table {}, partition columns: {}",
                                tableName, partCols);

                        result.put("success", false);
                        result.put("sql", processedSql);
                        result.put("errorCode", "MISSING_PARTITION");
                        result.put("error",
                                "表 " + tableName + " 是分区表（分区列: " + partCols + "），必须在 WHERE 中指定分区条件，避免全表扫描");
                        result.put("suggestion",
                                "请添加分区过滤条件，如 WHERE " + entry.getValue().get(0) + " = 'value'");
                        result.put("needsSqlFix", true);
                        return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
                    }
                }
            }

            // ===== CROSS JOIN 策略（不允许） =====
            // 当前策略不允许 CROSS JOIN，即使有 MAPJOIN hint 也不可接受。
            // 引导 LLM 使用窗口函数（AVG() OVER()/SUM() OVER()）或标量子查询替代笛卡尔积。
            String sqlUpper = processedSql.toUpperCase();
            // Rejected regardless of hints; error is set to Boolean true here, so the error text
            // later comes from errorMessage through deriveExecuteQueryError.
            if (sqlUpper.contains("CROSS JOIN")) {
                log.warn("[Agent] executeQuery: CROSS JOIN blocked by agent policy, rejecting SQL");
                result.put("success", false);
                result.put("sql", processedSql);
                result.put("errorCode", "CROSS_JOIN_BLOCKED");
                result.put("errorMessage", "当前代理策略不允许 CROSS JOIN 语法。请改用窗口函数（如 AVG(col) OVER()、SUM(col) OVER()）或标量子查询替代笛卡尔积。不要再尝试通过 MAPJOIN hint 规避。");
                result.put("error", true);
                result.put("sqlFixSuggestion", "改用窗口函数（如 AVG(col) OVER()、SUM(col) OVER()）替代 CROSS JOIN 聚合行关联，或使用标量子查询。当前策略下 CROSS JOIN 始终被禁止。");
                result.put("needsSqlFix", true);
                result.put("errorType", "SQL_ERROR");
                return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
            }

            // ===== 注入查询级 hints（仅针对 INFORMATION_SCHEMA 查询自动开启 fullscan）=====
            Map<String, String> submitHints = new HashMap<>();
            // Full-scan permission is added only for INFORMATION_SCHEMA queries; every other query
            // is submitted with an empty hint map.
            if (processedSql.toUpperCase().contains("INFORMATION_SCHEMA")) {
                submitHints.put("odps.sql.allow.fullscan", "true");
                log.info("[Agent] executeQuery: auto-enabled fullscan for INFORMATION_SCHEMA query");
            }

            // 提交 SQL（带 hints）
            String instanceId = queryService.submitSQL(odps, processedSql, project, submitHints);
            result.put("instanceId", instanceId);

            // 记录一次执行（用于失败率统计）
            failureAnalyticsService.recordExecution();

            log.info("[Agent] executeQuery: submitted SQL, instanceId={}", instanceId);

            // 获取初始 logview
            String initialLogviewUrl = null;
            // A missing logview at this point is tolerated; the history record is then saved
            // without one.
            try {
                LogviewInfoDTO logviewInfo = queryService.getLogviewInfo(odps, instanceId);
                initialLogviewUrl = logviewInfo.getLogviewUrl();
            } catch (Exception e) {
                log.debug("[Agent] Failed to get initial logview: {}", e.getMessage());
            }

            // 保存初始历史记录
            try {
                queryService.saveInitialHistoryRecord(instanceId, processedSql, connectionId, initialLogviewUrl);
                log.debug("[Agent] executeQuery: saved initial history record, instanceId={}", instanceId);
            } catch (Exception e) {
                log.warn("[Agent] Failed to save initial history record: {}", e.getMessage());
            }

            // ===== 发送执行开始事件 =====
            if (eventEmitter != null) {
                // Map.of rejects null values, which is why missing tool call id and plan step
                // index default to an empty string and -1.
                emitEvent(eventEmitter, "query_status", Map.of(
                        "status", "submitted",
                        "instanceId", instanceId,
                        "connectionId", connectionId,
                        "message", "查询已提交，等待执行...",
                        "toolCallId", ctx != null && ctx.get("currentToolCallId") != null ? ctx.get("currentToolCallId") : "",
                        "planStepIndex", ctx != null && ctx.get("currentPlanStepIndex") != null ? ctx.get("currentPlanStepIndex") : -1));
            }

            // 轮询查询状态：使用 queryPollingExecutor 定时轮询
            // 等待上限 = stepTimeoutMs - 15s（为后处理流程预留缓冲时间）
            long stepTimeoutMs = getStepTimeoutFromContext(ctx);
            long maxWaitMs = stepTimeoutMs - 15_000L; // 预留15秒给后处理

            // 使用 CompletableFuture 等待异步轮询完成
            CompletableFuture<Map<String, Object>> pollFuture = new CompletableFuture<>();
            AtomicInteger pollCount = new AtomicInteger(0);
            // Set only on successful termination; after the wait it separates success from a
            // timeout, both of which leave the early result null.
            AtomicBoolean completedFlag = new AtomicBoolean(false);
            AtomicReference<String> lastLoggedStatus = new AtomicReference<>("");
            AtomicInteger lastInfoLoggedSec = new AtomicInteger(-1);

            // An effectively final copy is needed because processedSql is reassigned above and
            // lambdas may only capture final values.
            final String finalProcessedSql = processedSql;
            // Initial delay equals the period, so the first status check happens one interval
            // after submission, not immediately.
            ScheduledFuture<?> pollTask = queryPollingExecutor.scheduleAtFixedRate(
                    () -> {
                        try {
                            // 检查中断
                            if (checker != null && checker.isInterrupted()) {
                                Map<String, Object> interrupted = new LinkedHashMap<>();
                                interrupted.put("success", false);
                                interrupted.put("error", "任务已被用户中断");
                                interrupted.put("interrupted", true);
                                interrupted.put("instanceId", instanceId);
                                log.info("[Agent] executeQuery: interrupted by user, instanceId={}", instanceId);
                                pollFuture.complete(interrupted);
                                return;
                            }

                            InstanceStatusDTO status = queryService.getInstanceStatus(odps, instanceId);
                            String statusStr = status.getStatus();
                            int count = pollCount.incrementAndGet();
                            // Elapsed time is estimated from the tick count, not the clock: with a
                            // 2000 ms interval the 15th tick reports 30 seconds.
                            long elapsedSec = (long) count * (rulePollIntervalMs() / 1000L);

                            // 检查查询是否完成
                            if ("TERMINATED".equalsIgnoreCase(statusStr)) {
                                String terminationStatus = status.getTerminationStatus();
                                log.info("[Agent] executeQuery: query TERMINATED, instanceId={}, terminationStatus={}", instanceId, terminationStatus);
                                // Only the Success termination status leads to fetching results;
                                // Cancelled and every other status end with a prepared result map.
                                if ("Success".equalsIgnoreCase(terminationStatus)) {
                                    // 查询成功完成，退出轮询后继续处理
                                    completedFlag.set(true);
                                    pollFuture.complete(null); // 返回 null 表示正常完成
                                } else if ("Cancelled".equalsIgnoreCase(terminationStatus)) {
                                    log.info("[Agent] executeQuery: instance CANCELLED, instanceId={}", instanceId);
                                    pollFuture.complete(buildCancelledResult(instanceId, finalProcessedSql));
                                } else {
                                    // Failed 或其他非成功状态
                                    log.warn("[Agent] executeQuery: instance FAILED/unknown, instanceId={}, terminationStatus={}", instanceId, terminationStatus);
                                    // Rewrite details are passed only when the rewriter changed
                                    // something, so failed results show originalSql only for
                                    // rewritten queries.
                                    pollFuture.complete(buildFailedResult(odps, instanceId, finalProcessedSql, rewriteResult.hasChanges() ? rewriteResult.getOriginalSql() : null, rewriteResult.hasChanges() ? rewriteResult.getChanges() : null, ctx));
                                }
                                return;
                            } else {
                                // Status changes and every rule-interval of unchanged status log
                                // at INFO; the ticks in between log at DEBUG.
                                if (shouldLogPollProgressInfo(statusStr, elapsedSec, lastLoggedStatus, lastInfoLoggedSec)) {
                                    log.info("[Agent] executeQuery: polling status, instanceId={}, status={}, elapsedSec={}/{}",
                                            instanceId, statusStr, elapsedSec, maxWaitMs / 1000);
                                } else {
                                    log.debug("[Agent] executeQuery: polling status, instanceId={}, status={}, elapsedSec={}/{}",
                                            instanceId, statusStr, elapsedSec, maxWaitMs / 1000);
                                }
                            }

                            // 发送轮询状态事件
                            if (eventEmitter != null && count % 5 == 0) {
                                emitEvent(eventEmitter, "query_status", Map.of(
                                        "status", "running",
                                        "instanceId", instanceId,
                                        "connectionId", connectionId,
                                        "elapsedSeconds", (long) count * (rulePollIntervalMs() / 1000L),
                                        "message", "查询执行中，已等待 " + (count * rulePollIntervalMs() / 1000) + " 秒...",
                                        "toolCallId", ctx != null && ctx.get("currentToolCallId") != null ? ctx.get("currentToolCallId") : "",
                                        "planStepIndex", ctx != null && ctx.get("currentPlanStepIndex") != null ? ctx.get("currentPlanStepIndex") : -1));
                            }

                        } catch (Exception e) {
                            // The exception is caught so the scheduled task is not suppressed
                            // silently; the waiting thread rethrows it.
                            log.error("[Agent] executeQuery: polling error, instanceId={}", instanceId, e);
                            pollFuture.completeExceptionally(e);
                        }
                    },
                    rulePollIntervalMs(),
                    rulePollIntervalMs(),
                    TimeUnit.MILLISECONDS);

            // 等待异步轮询完成或超时
            Map<String, Object> earlyResult;
            try {
                // A timeout is not an error: the query is reported as still running with its
                // instanceId.
                earlyResult = pollFuture.get(maxWaitMs, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // 异步轮询超时，将查询明确标记为运行中而不是假成功
                earlyResult = null;
            } catch (ExecutionException e) {
                // The poll error's cause is rethrown to the outer catch, which records the failure
                // and updates history for the submitted instance.
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            } finally {
                // 防止超时后遗留任务在 queryPollingExecutor 线程池中无限轮询
                pollTask.cancel(false);
            }

            // 如果轮询结果已经有值，直接返回（取消/失败/中断）
            if (earlyResult != null) {
                return finalizeExecuteQueryResult(connectionId, sql, processedSql, earlyResult, ctx, startedAt);
            }

            boolean completed = completedFlag.get();
            // Reaching the wait cap returns success with status running; this path does not add
            // the SQL to asyncQuerySqlCache, so a later getQueryStatus for this instance reports
            // no sql.
            if (!completed) {
                String logviewUrl = null;
                try {
                    LogviewInfoDTO logviewInfo = queryService.getLogviewInfo(odps, instanceId);
                    logviewUrl = logviewInfo.getLogviewUrl();
                } catch (Exception e) {
                    log.debug("[Agent] Failed to get logview: {}", e.getMessage());
                }

                result.put("success", true);
                result.put("status", "running");
                result.put("instanceId", instanceId);
                result.put("logviewUrl", logviewUrl);
                result.put("message", "查询正在执行中，可能需要较长时间。您可以使用 instanceId 查询结果。");
                log.info("[Agent] executeQuery: query still running, instanceId={}", instanceId);
                return finalizeExecuteQueryResult(connectionId, sql, processedSql, result, ctx, startedAt);
            }

            // 查询完成，获取结果
            QueryResultDTO queryResult = queryService.getQueryResult(odps, instanceId);

            // 获取 logview 和执行时间
            String logviewUrl = null;
            // Duration stays 0 when the logview cannot be read; finalize then uses the measured
            // elapsed time instead.
            long duration = 0;
            try {
                LogviewInfoDTO logviewInfo = queryService.getLogviewInfo(odps, instanceId);
                logviewUrl = logviewInfo.getLogviewUrl();
                duration = logviewInfo.getDuration();
            } catch (Exception e) {
                log.debug("[Agent] Failed to get logview: {}", e.getMessage());
            }

            result.put("success", true);
            result.put("sql", processedSql);
            result.put("instanceId", instanceId);

            // 转换 columns 为 Map 格式
            List<Map<String, Object>> columnMaps = new ArrayList<>();
            for (QueryResultDTO.ColumnInfo col : queryResult.getColumns()) {
                Map<String, Object> colMap = new LinkedHashMap<>();
                colMap.put("name", col.getName());
                colMap.put("type", col.getType());
                columnMaps.add(colMap);
            }
            result.put("columns", columnMaps);
            // Rows come from QueryService in whatever form it returns; the result assessment later
            // reads them as lists of column-name maps.
            result.put("rows", queryResult.getRows());
            result.put("rowCount", queryResult.getRowCount());
            result.put("logviewUrl", logviewUrl);
            result.put("duration", duration);

            // 更新历史记录
            try {
                // History is updated with the result and, when available, the logview; failures
                // here are logged and do not change the tool result.
                queryService.updateHistoryWithResult(instanceId, queryResult);
                if (logviewUrl != null) {
                    queryService.updateHistoryLogview(instanceId, logviewUrl);
                }
                log.debug("[Agent] executeQuery: updated history record, instanceId={}", instanceId);
            } catch (Exception e) {
                log.warn("[Agent] Failed to update history record: {}", e.getMessage());
            }

            // 根据 SQL 类型添加 type 字段
            String sqlType = detectSqlType(processedSql);
            result.put("sqlType", sqlType);
            result.put("type", "query_result");

            log.info("[Agent] executeQuery: completed ({}), returned {} rows", sqlType, queryResult.getRowCount());

        } catch (Exception e) {
            // The outer catch reports the normalized input as sql, so the executed SQL passed to
            // finalize is that text rather than the rewritten one.
            log.error("[Agent] executeQuery failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
            result.put("sql", sql);

            // 失败时获取 logview 和更新历史记录
            if (result.containsKey("instanceId")) {
                try {
                    var odps = connectionService.getClient(connectionId);
                    var logviewInfo = queryService.getLogviewInfo(odps, (String) result.get("instanceId"));
                    result.put("logviewUrl", logviewInfo.getLogviewUrl());
                } catch (Exception ex) {
                    log.debug("[Agent] Failed to get logview for failed query: {}", ex.getMessage());
                }
                // 更新历史记录为失败状态
                try {
                    queryService.updateHistoryFailure((String) result.get("instanceId"), e.getMessage(),
                            (String) result.get("logviewUrl"));
                } catch (Exception ex) {
                    log.warn("[Agent] Failed to update history record after exception: {}", ex.getMessage());
                }
            }
        }

        // The executed SQL is whatever string the result holds under sql, falling back to the
        // normalized input when there is none.
        return finalizeExecuteQueryResult(connectionId, sql, result.get("sql") instanceof String executed ? executed : sql, result, ctx, startedAt);
    }

    /**
     * Wraps the payload as {type, data}; a null emitter makes the call a no-op.
     */
    private void emitEvent(Consumer<Map<String, Object>> emitter, String type, Object data) {
        if (emitter != null) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("type", type);
            event.put("data", data);
            emitter.accept(event);
        }
    }

    private void recordSqlInputNormalization(Map<String, Object> result,
            String requestedSql,
            SqlToolInputNormalizer.Result normalizedInput) {
        // Nothing is recorded when normalization left the input unchanged.
        if (result == null || requestedSql == null || normalizedInput == null || !normalizedInput.isChanged()) {
            return;
        }

        result.put("requestedSql", requestedSql);
        result.put("sqlInputNormalized", true);

        Map<String, Object> details = new LinkedHashMap<>();
        details.put("strippedCodeFence", normalizedInput.isStrippedCodeFence());
        details.put("unwrappedQuotedString", normalizedInput.isUnwrappedQuotedString());
        details.put("decodedEscapes", normalizedInput.isDecodedEscapes());
        result.put("sqlInputNormalization", details);
    }

    private void emitSqlInputNormalized(Consumer<Map<String, Object>> eventEmitter,
            String requestedSql,
            SqlToolInputNormalizer.Result normalizedInput) {
        // Previews of both texts are sent rather than full SQL, each capped by previewSql.
        if (eventEmitter == null || requestedSql == null || normalizedInput == null || !normalizedInput.isChanged()) {
            return;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("requestedSqlPreview", previewSql(requestedSql));
        payload.put("normalizedSqlPreview", previewSql(normalizedInput.getNormalizedSql()));
        payload.put("strippedCodeFence", normalizedInput.isStrippedCodeFence());
        payload.put("unwrappedQuotedString", normalizedInput.isUnwrappedQuotedString());
        payload.put("decodedEscapes", normalizedInput.isDecodedEscapes());
        emitEvent(eventEmitter, "sql_input_normalized", payload);
    }

    /**
     * Strips surrounding whitespace and caps at 300 characters plus an ellipsis, so a
     * 500-character query is previewed as 303 characters.
     */
    private String previewSql(String sql) {
        if (sql == null) {
            return null;
        }
        String trimmed = sql.strip();
        return trimmed.length() <= 300 ? trimmed : trimmed.substring(0, 300) + "...";
    }

    /**
     * A status change always logs at INFO; an unchanged status logs at INFO again only after the
     * interval: RUNNING first seen at 2 s logs, ticks up to 30 s do not, 32 s does with a 30
     * second interval.
     */
    private boolean shouldLogPollProgressInfo(String status, long elapsedSec,
            AtomicReference<String> lastLoggedStatus,
            AtomicInteger lastInfoLoggedSec) {
        // The first call compares against the empty string seeded by executeQuery, so the first
        // polled status always counts as a change.
        String previousStatus = lastLoggedStatus.getAndSet(status);
        if (!status.equalsIgnoreCase(previousStatus)) {
            lastInfoLoggedSec.set((int) elapsedSec);
            return true;
        }

        int previousInfoSec = lastInfoLoggedSec.get();
        if (previousInfoSec < 0 || (elapsedSec - previousInfoSec) >= rulePollInfoLogIntervalSec()) {
            lastInfoLoggedSec.set((int) elapsedSec);
            return true;
        }

        return false;
    }

    /**
     * 执行 SQL 查询（无事件推送）
     */
    public Map<String, Object> executeQuery(String connectionId, String sql) {
        // Runs with no interrupt checker, emitter or context.
        return executeQuery(connectionId, sql, null);
    }

    /**
     * 异步提交 SQL 查询
     * 只提交后立即返回 instanceId，不等待执行完成。
     * Agent 通过 getQueryStatus(instanceId) 轮询获取结果。
     *
     * @param connectionId 连接 ID
     * @param sql SQL 语句
     * @return 包含 instanceId 的结果
     */
    public Map<String, Object> submitQuery(String connectionId, String sql) {
        // Submits the SQL exactly as given: none of the normalization, guards, rewriting, lint or
        // partition checks of executeQuery apply here, and no connection check precedes getClient.
        Map<String, Object> result = new LinkedHashMap<>();

        try {
            Odps odps = connectionService.getClient(connectionId);

            String project = odps.getDefaultProject();

            // 提交 SQL（不等待完成）
            String instanceId = queryService.submitSQL(odps, sql, project);
            // 缓存 SQL 映射，供 getQueryStatus 在后续获取结果时使用
            asyncQuerySqlCache.put(instanceId, sql);

            // 获取 logview
            String logviewUrl = null;
            try {
                LogviewInfoDTO logviewInfo = queryService.getLogviewInfo(odps, instanceId);
                logviewUrl = logviewInfo.getLogviewUrl();
            } catch (Exception e) {
                log.debug("[Agent] Failed to get logview: {}", e.getMessage());
            }

            result.put("success", true);
            result.put("sql", sql);
            result.put("instanceId", instanceId);
            result.put("logviewUrl", logviewUrl);
            // Status is uppercase RUNNING here, whereas executeQuery's timeout path reports
            // lowercase running.
            result.put("status", "RUNNING");
            result.put("message", "查询已提交，请使用 instanceId 查询结果");

            log.info("[Agent] submitQuery: submitted, instanceId={}", instanceId);

        } catch (Exception e) {
            log.error("[Agent] submitQuery failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }

        return result;
    }

    /**
     * 查询 SQL 执行状态并获取结果
     * 根据 instanceId 查询实例状态，如果执行完成则返回查询结果。
     *
     * @param connectionId 连接 ID
     * @param instanceId 实例 ID
     * @return 执行状态和结果
     */
    public Map<String, Object> getQueryStatus(String connectionId, String instanceId) {
        // Returns the current state, results on success, and the shared failed or cancelled shapes
        // on those terminal states.
        Map<String, Object> result = new LinkedHashMap<>();

        try {
            Odps odps = connectionService.getClient(connectionId);

            // 获取实例状态
            InstanceStatusDTO status = queryService.getInstanceStatus(odps, instanceId);

            result.put("success", true);
            result.put("instanceId", instanceId);
            result.put("status", status.getStatus());
            result.put("terminationStatus", status.getTerminationStatus());

            // 如果状态是 TERMINATED，尝试获取结果
            if ("TERMINATED".equalsIgnoreCase(status.getStatus())) {
                String terminationStatus = status.getTerminationStatus();
                // 清理异步 SQL 缓存，确保不会泄漏
                String cachedSql = asyncQuerySqlCache.remove(instanceId);
                if ("Success".equalsIgnoreCase(terminationStatus)) {
                    // 执行成功，获取结果
                    QueryResultDTO queryResult = queryService.getQueryResult(odps, instanceId);
                    result.put("columns", queryResult.getColumns());
                    result.put("rows", queryResult.getRows());
                    result.put("rowCount", queryResult.getRowCount());
                    // 使用缓存的 SQL，保持与同步 executeQuery 返回字段一致
                    if (cachedSql != null) {
                        result.put("sql", cachedSql);
                    }
                } else if ("Failed".equalsIgnoreCase(terminationStatus)) {
                    // 执行失败：复用 buildFailedResult 统一处理，包括 needsSqlFix / sqlFixSuggestion 等字段
                    return buildFailedResult(odps, instanceId, cachedSql);
                } else if ("Cancelled".equalsIgnoreCase(terminationStatus)) {
                    return buildCancelledResult(instanceId, cachedSql);
                }
            }

            // 获取 logview
            try {
                LogviewInfoDTO logviewInfo = queryService.getLogviewInfo(odps, instanceId);
                result.put("logviewUrl", logviewInfo.getLogviewUrl());
                result.put("duration", logviewInfo.getDuration());
            } catch (Exception e) {
                log.debug("[Agent] Failed to get logview: {}", e.getMessage());
            }

        } catch (Exception e) {
            log.error("[Agent] getQueryStatus failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }

        return result;
    }

    /**
     * 根据 SQL 语句前缀检测 SQL 类型（DQL/DML/DDL/DCL）
     */
    private String detectSqlType(String sql) {
        // Only a few leading keywords are classified: SELECT, WITH and DESC count as DQL, so SHOW
        // or SET fall through to UNKNOWN.
        if (sql == null || sql.isBlank()) {
            return "UNKNOWN";
        }
        String upper = sql.trim().toUpperCase();

        if (upper.startsWith("SELECT") || upper.startsWith("WITH") || upper.startsWith("DESC")) {
            return "DQL";
        }
        if (upper.startsWith("INSERT") || upper.startsWith("UPDATE") || upper.startsWith("DELETE")) {
            return "DML";
        }
        if (upper.startsWith("CREATE") || upper.startsWith("ALTER") || upper.startsWith("DROP") || upper.startsWith("TRUNCATE")) {
            return "DDL";
        }
        if (upper.startsWith("GRANT") || upper.startsWith("REVOKE")) {
            return "DCL";
        }
        return "UNKNOWN";
    }

    /**
     * 构建执行失败的结构化结果
     * 包含 errorCode, errorMessage, rawError, needsSqlFix, retryable 等字段
     * 用于 Agent 决策和历史记录
     */
    private Map<String, Object> buildFailedResult(Odps odps, String instanceId, String sql) {
        // Runs without rewrite information or context, as used by getQueryStatus.
        return buildFailedResult(odps, instanceId, sql, null, null, null);
    }

    /**
     * 构建执行失败的结构化结果（带重写信息）
     * @param odps ODPS 客户端
     * @param instanceId 实例 ID
     * @param sql 执行的 SQL
     * @param originalSql 原始 SQL（如果有重写）
     * @param rewriteChanges 重写内容
     * @param context Agent 上下文（用于错误分类）
     */
    private Map<String, Object> buildFailedResult(Odps odps, String instanceId, String sql,
                                                   String originalSql, List<String> rewriteChanges,
                                                   AgentContext context) {
        // error is the Boolean true rather than text, so consumers read the message from
        // errorMessage.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("error", true);
        result.put("instanceId", instanceId);
        // A null SQL is stored as an empty string; buildCancelledResult, by contrast, stores it as
        // given.
        result.put("sql", sql != null ? sql : "");
        result.put("status", "TERMINATED");
        result.put("terminationStatus", "Failed");

        // 平铺 logview 和 duration 字段，与同步路径一致
        String logviewUrl = null;
        // logview and duration are placed at the top level, matching the fields of a successful
        // synchronous result.
        try {
            LogviewInfoDTO logviewInfo = queryService.getLogviewInfo(odps, instanceId);
            logviewUrl = logviewInfo.getLogviewUrl();
            result.put("logviewUrl", logviewUrl);
            result.put("duration", logviewInfo.getDuration());
        } catch (Exception e) {
            log.debug("[Agent] Failed to get logview: {}", e.getMessage());
        }

        // 提取详细错误信息
        try {
            // Falls back to the pre-rewrite SQL only when the executed SQL is null or blank.
            String classificationSql = (sql != null && !sql.isBlank()) ? sql : originalSql;
            // extractFailureDetails catches its own exceptions and returns an UNKNOWN result, so
            // the catch below is reached only by failures while reading that result.
            ErrorDetectionResult failure = extractFailureDetails(odps, instanceId, classificationSql, context);

            result.put("errorCode", failure.getFullErrorCode());
            result.put("errorType", failure.getErrorType() != null ? failure.getErrorType().getCode() : "UNKNOWN");
            if (failure.getErrorSubtype() != null) {
                result.put("errorSubtype", failure.getErrorSubtype());
            }

            // 如果 rawError 是 "未知错误"，使用 instanceId + LogView 作为详细提示
            String errorMsg = failure.getRawMessage();
            // A null or placeholder message is replaced by a text naming the instance and, when
            // known, its logview.
            if (errorMsg == null || "未知错误".equals(errorMsg)) {
                errorMsg = "SQL 执行失败 (instanceId: " + instanceId + ")";
                if (logviewUrl != null) {
                    errorMsg += ". LogView: " + logviewUrl;
                }
            }
            // errorMessage is capped at 500 characters while rawError keeps the full text.
            result.put("errorMessage", truncateMessage(errorMsg, 500));
            result.put("rawError", failure.getRawMessage());
            result.put("needsSqlFix", failure.isNeedsSqlFix());
            // Only TRANSIENT_ERROR is marked retryable.
            result.put("retryable", isRetryableError(failure.getErrorType()));
            result.put("sqlFixSuggestion", failure.getSuggestion());
        } catch (Exception e) {
            log.warn("[Agent] Failed to extract error details: {}", e.getMessage());
            // 兜底：从异常信息中提取错误码
            String exMsg = e.getMessage() != null ? e.getMessage() : "";
            // The fallback takes the first ODPS- code with seven digits found in the exception
            // text, such as ODPS-1234567; without a match errorCode is left unset.
            Matcher m = Pattern.compile("ODPS-\\d{7}").matcher(exMsg);
            if (m.find()) {
                result.put("errorCode", m.group());
            }
            String fallbackMsg = exMsg.isEmpty()
                    ? "SQL 执行失败 (instanceId: " + instanceId + ")"
                    : exMsg;
            if (logviewUrl != null) {
                fallbackMsg += ". LogView: " + logviewUrl;
            }
            result.put("errorMessage", fallbackMsg);
            result.put("errorType", "UNKNOWN");
            result.put("needsSqlFix", true);
            result.put("retryable", false);
        }

        // 如果有重写，添加重写信息
        if (originalSql != null && !originalSql.equals(sql)) {
            result.put("sqlRewritten", true);
            result.put("originalSql", originalSql);
            if (rewriteChanges != null) {
                result.put("rewriteChanges", rewriteChanges);
            }
        }

        // 持久化失败到历史记录
        try {
            // History is always asked to mark the instance failed here, whichever path produced
            // this result.
            String failureMessage = (String) result.get("errorMessage");
            queryService.updateHistoryFailure(instanceId, failureMessage, logviewUrl);
        } catch (Exception e) {
            log.warn("[Agent] Failed to persist failed history record: {}", e.getMessage());
        }

        log.warn("[Agent] executeQuery: returning failed result, instanceId={}, error={}",
                instanceId, result.get("errorCode"));

        // 记录失败到分析服务
        try {
            // Recorded with the submitted flag true, since this method is only reached for
            // instances that were submitted.
            failureAnalyticsService.recordFailure(
                    sql,
                    (String) result.get("errorCode"),
                    (String) result.get("errorMessage"),
                    null,
                    result.containsKey("sqlRewritten"),
                    true,  // 提交成功
                    rewriteChanges
            );
        } catch (Exception e) {
            log.debug("[Agent] Failed to record failure analytics: {}", e.getMessage());
        }

        return result;
    }

    /**
     * Neither logview nor history is touched for cancelled instances; the SQL is stored as given,
     * null included.
     */
    private Map<String, Object> buildCancelledResult(String instanceId, String sql) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("cancelled", true);
        result.put("instanceId", instanceId);
        result.put("sql", sql);
        result.put("status", "TERMINATED");
        result.put("terminationStatus", "Cancelled");
        result.put("message", "任务已被取消");
        return result;
    }

    /**
     * 提取失败详细信息（保留向后兼容）
     */
    private ErrorDetectionResult extractFailureDetails(Odps odps, String instanceId) {
        // Classifies without SQL or schemas, so the detector has only the message.
        return extractFailureDetails(odps, instanceId, null, null);
    }

    /**
     * 提取失败详细信息（带 SQL 和上下文，用于精确错误分类）
     */
    private ErrorDetectionResult extractFailureDetails(Odps odps, String instanceId,
                                                        String sql, AgentContext context) {
        // Reads the instance's failure text and classifies it with the SQL and the context's known
        // schemas, or an empty map without a context.
        try {
            String errorMsg = queryService.extractFailureMessage(odps, instanceId);
            return errorDetector.detectFromMessage(errorMsg, sql,
                    context != null ? context.getKnownTableSchemas() : Map.of());

        } catch (Exception e) {
            log.error("[Agent] Failed to extract failure details: {}", e.getMessage());

            // Any failure to read or classify yields an UNKNOWN result that still says an error
            // happened, so callers get a usable object.
            ErrorDetectionResult result = new ErrorDetectionResult();
            result.setHasError(true);
            result.setErrorType(ErrorType.UNKNOWN);
            result.setRawMessage("无法获取错误详情: " + e.getMessage());
            result.setSuggestion("执行失败，请查看 LogView 了解详情");

            return result;
        }
    }

    /**
     * 判断错误是否可重试
     */
    private boolean isRetryableError(ErrorType errorType) {
        // Null is treated as not retryable.
        if (errorType == null) {
            return false;
        }
        return errorType == ErrorType.TRANSIENT_ERROR;
    }

    /**
     * 截断错误消息
     */
    private String truncateMessage(String message, int maxLength) {
        // Null becomes an empty string; a 600-character message becomes its first 500 characters
        // plus "...", 503 in total.
        if (message == null) {
            return "";
        }
        if (message.length() <= maxLength) {
            return message;
        }
        return message.substring(0, maxLength) + "...";
    }

    /**
     * 获取表的分区列表
     * @param connectionId 连接 ID
     * @param projectName 项目名称
     * @param tableName 表名称
     * @return 分区列表
     */
    public Map<String, Object> getTablePartitions(String connectionId, String projectName, String tableName) {
        // Default sample of up to 100 partitions.
        return getTablePartitions(connectionId, projectName, tableName, 100, "sample");
    }

    public Map<String, Object> getTablePartitions(String connectionId, String projectName, String tableName, int limit) {
        return getTablePartitions(connectionId, projectName, tableName, limit, "sample");
    }

    /**
     * @param limit 返回的分区数量限制
     * @param mode 查询模式：sample（默认，最多返回limit个）、full（尽可能全量计数）、countOnly（仅返回分区数量）
     */
    public Map<String, Object> getTablePartitions(String connectionId, String projectName, String tableName,
            int limit, String mode) {
        Map<String, Object> result = new LinkedHashMap<>();

        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "请先连接 MaxCompute 数据源");
            return result;
        }

        if (tableName == null || tableName.isBlank()) {
            result.put("success", false);
            result.put("error", "表名称不能为空");
            return result;
        }

        // The limit is clamped to 1..1000: 0 becomes 1 and 5000 becomes 1000.
        int effectiveLimit = Math.min(Math.max(1, limit), 1000);
        // Unknown mode strings behave like sample because only countOnly, count and full are
        // recognized below.
        String normalizedMode = (mode == null || mode.isBlank()) ? "sample" : mode.trim();
        boolean countOnly = "countOnly".equalsIgnoreCase(normalizedMode)
                || "count".equalsIgnoreCase(normalizedMode);
        boolean fullMode = "full".equalsIgnoreCase(normalizedMode);
        // The 10 second budget starts before the client and reload calls, so slow metadata loading
        // shortens the time left for counting.
        long countBudgetDeadlineMs = System.currentTimeMillis() + 10_000L;

        try {
            Odps odps = connectionService.getClient(connectionId);

            if (projectName == null || projectName.isEmpty()) {
                projectName = odps.getDefaultProject();
            }

            // 使用 TableNameResolver 解析表名
            TableNameResolver.TableReference ref = TableNameResolver.resolve(tableName, projectName);
            String actualProject = ref.hasProject() ? ref.getProject() : projectName;
            String schemaName = ref.getSchema();
            String actualTable = ref.getTable();

            // 获取表对象以读取分区列信息
            Table table;
            if (schemaName != null) {
                table = odps.tables().get(actualProject, schemaName, actualTable);
            } else {
                table = odps.tables().get(actualProject, actualTable);
            }
            table.reload();

            // 检查表是否为分区表
            if (table.getSchema().getPartitionColumns().isEmpty()) {
                result.put("success", true);
                result.put("project", actualProject);
                if (schemaName != null) {
                    result.put("schema", schemaName);
                }
                result.put("table", actualTable);
                result.put("isPartitioned", false);
                result.put("message", ref.getFullName() + " 不是分区表，无需查询分区信息");
                result.put("partitionColumns", Collections.emptyList());
                result.put("partitions", Collections.emptyList());
                result.put("partitionCount", 0);
                result.put("mode", normalizedMode);
                log.info("[Agent] getTablePartitions: {} is not a partitioned table, skipped", ref.getFullName());
                return result;
            }

            // 构建分区列列表
            List<Map<String, Object>> partitionColumns = new ArrayList<>();
            for (Column col : table.getSchema().getPartitionColumns()) {
                Map<String, Object> colInfo = new LinkedHashMap<>();
                colInfo.put("name", col.getName());
                colInfo.put("type", col.getTypeInfo().getTypeName());
                colInfo.put("comment", col.getComment());
                partitionColumns.add(colInfo);
            }

            // 遍历分区（根据 mode 控制扫描量）
            List<Map<String, Object>> partitions = new ArrayList<>();
            int count = 0;
            int totalCount = 0;
            boolean truncated = false;
            boolean estimated = false;
            // totalCount is incremented before any mode check, so it counts every partition seen,
            // including the one at which a loop stops.
            for (Partition p : table.getPartitions()) {
                totalCount++;

                // countOnly collects nothing and only checks the time budget, stopping with
                // estimated true once it is used up.
                if (countOnly) {
                    if (System.currentTimeMillis() > countBudgetDeadlineMs) {
                        estimated = true;
                        break;
                    }
                    continue;
                }

                // sample 模式：只收集前 effectiveLimit 个分区
                if (count < effectiveLimit) {
                    Map<String, Object> partInfo = new LinkedHashMap<>();
                    partInfo.put("spec", p.getPartitionSpec().toString());
                    partInfo.put("size", p.getSize());
                    partInfo.put("recordCount", p.getRecordNum());
                    partitions.add(partInfo);
                    count++;
                    continue;
                }

                // 达到 limit 后检查时间预算与额外计数上限（sample 模式每次检查，full 模式仅首次检查）
                if (!truncated || !fullMode) {
                    truncated = true;
                    // 已超过 10 秒时间预算，停止计数并标记为 estimated
                    if (System.currentTimeMillis() > countBudgetDeadlineMs) {
                        estimated = true;
                        break;
                    }
                    // full 模式：继续遍历以获取准确总数
                    if (fullMode) {
                        continue;
                    }
                    // sample 模式：超过 limit + 10000 时停止并估算
                    if (totalCount > effectiveLimit + 10000) {
                        estimated = true;
                        break;
                    }
                }
            }

            if (truncated) {
                log.info("[Agent] getTablePartitions: {} has {}+ partitions, returning {} (limited)",
                        ref.getFullName(), totalCount, partitions.size());
            }

            result.put("success", true);
            result.put("project", actualProject);
            if (schemaName != null) {
                result.put("schema", schemaName);
            }
            result.put("table", actualTable);
            result.put("mode", normalizedMode);
            result.put("isPartitioned", !partitionColumns.isEmpty());
            result.put("partitionColumns", partitionColumns);
            // countOnly returns no partition details even though partitionCount is still the size
            // of the collected list, which is zero in that mode.
            result.put("partitions", countOnly ? Collections.emptyList() : partitions);
            result.put("partitionCount", partitions.size());
            result.put("totalCount", totalCount);
            result.put("truncated", truncated);
            result.put("estimated", estimated);
            result.put("limit", effectiveLimit);
            // lowerBoundCount marks an incomplete count: the table has at least this many
            // partitions.
            if (countOnly && estimated) {
                result.put("lowerBoundCount", totalCount);
            }

            if (countOnly) {
                if (estimated) {
                    result.put("message",
                            String.format("分区表 %s 的分区数量超过当前快速统计时间预算，至少为 %d 个分区。", ref.getFullName(), totalCount));
                } else {
                    result.put("message",
                            String.format("分区表 %s 共有 %d 个分区。", ref.getFullName(), totalCount));
                }
            } else if (truncated) {
                result.put("message",
                        String.format(
                                "分区表 %s 共有 %d%s 个分区，当前返回前 %d 个。如需更多分区，请指定更大的 limit 参数（最大1000）。",
                                ref.getFullName(), totalCount, estimated ? "+" : "", partitions.size()));
            }

            log.info("[Agent] getTablePartitions: {} has {} partitions (total: {}, truncated: {})",
                    ref.getFullName(), partitions.size(), totalCount, truncated);

        } catch (Exception e) {
            log.error("[Agent] getTablePartitions failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }

        return result;
    }

    /**
     * 获取表的统计信息
     * 委托给 TableService，并使用 TableNameResolver 处理 schema 和表名
     */
    public Map<String, Object> getTableStatistics(String connectionId, String projectName, String tableName) {
        Map<String, Object> result = new LinkedHashMap<>();

        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "请先连接 MaxCompute 数据源");
            return result;
        }

        if (tableName == null || tableName.isBlank()) {
            result.put("success", false);
            result.put("error", "表名称不能为空");
            return result;
        }

        try {
            Odps odps = connectionService.getClient(connectionId);

            if (projectName == null || projectName.isEmpty()) {
                projectName = odps.getDefaultProject();
            }

            // 使用 TableNameResolver 解析表名（支持 project.schema.table 等形式）
            TableNameResolver.TableReference ref = TableNameResolver.resolve(tableName, projectName);
            String actualProject = ref.hasProject() ? ref.getProject() : projectName;
            String schemaName = ref.getSchema();
            String actualTable = ref.getTable();

            // 使用 TableService 获取表统计信息
            TableMetadataDTO metadata = tableService.getTableMetadata(
                    odps, actualProject, schemaName, actualTable);

            // A negative record count from the metadata is treated as unknown: -1 yields no
            // recordCount and recordCountKnown false.
            Long normalizedRecordCount = normalizeNonNegativeCount(metadata.getRecordNum());

            result.put("success", true);
            result.put("project", actualProject);
            if (schemaName != null) {
                result.put("schema", schemaName);
            }
            result.put("table", actualTable);

            // 基础信息
            result.put("tableId", metadata.getTableId());
            result.put("owner", metadata.getOwner());
            result.put("tableType", metadata.getTableType());
            result.put("comment", metadata.getComment());

            // 特殊表类型标识
            result.put("isVirtualView", metadata.isVirtualView());
            result.put("isExternalTable", metadata.isExternalTable());
            result.put("isMaterializedView", metadata.isMaterializedView());
            result.put("isMaterializedViewOutdated", metadata.isMaterializedViewOutdated());
            result.put("isTransactional", metadata.isTransactional());
            result.put("isArchived", metadata.isArchived());

            // 统计信息
            if (normalizedRecordCount != null) {
                result.put("recordCount", normalizedRecordCount);
            }
            result.put("recordCountKnown", normalizedRecordCount != null);
            result.put("sizeBytes", metadata.getSize());
            // Human-readable sizes come from formatSize, so 1536 bytes read as "1.50 KB".
            result.put("sizeReadable", formatSize(metadata.getSize()));
            result.put("physicalSizeBytes", metadata.getPhysicalSize());
            result.put("physicalSizeReadable", formatSize(metadata.getPhysicalSize()));
            result.put("fileNum", metadata.getFileNum());
            result.put("lifecycle", metadata.getLifecycle());
            if (metadata.getHubLifecycle() != null) {
                result.put("hubLifecycle", metadata.getHubLifecycle());
            }

            // 时间信息
            result.put("createdTime", metadata.getCreatedTime());
            result.put("lastModifiedTime", metadata.getLastModifiedTime());
            result.put("lastMetaModifiedTime", metadata.getLastMetaModifiedTime());

            // 视图和存储信息
            if (metadata.getViewText() != null) {
                result.put("viewText", metadata.getViewText());
            }
            if (metadata.getStorageHandler() != null) {
                result.put("storageHandler", metadata.getStorageHandler());
            }
            if (metadata.getLocation() != null) {
                result.put("location", metadata.getLocation());
            }

            // 可选的详细信息
            if (metadata.getResourcesRaw() != null) {
                result.put("resources", metadata.getResourcesRaw());
            }
            if (metadata.getSerDePropertiesRaw() != null) {
                result.put("serDeProperties", metadata.getSerDePropertiesRaw());
            }
            if (metadata.getClusterInfo() != null) {
                result.put("clusterInfo", metadata.getClusterInfo());
            }
            if (metadata.getShard() != null) {
                result.put("shard", metadata.getShard());
            }
            if (metadata.getTagsRaw() != null) {
                result.put("tags", metadata.getTagsRaw());
            }
            if (metadata.getTableLabel() != null) {
                result.put("tableLabel", metadata.getTableLabel());
            }
            if (metadata.getCryptoAlgoName() != null) {
                result.put("cryptoAlgoName", metadata.getCryptoAlgoName());
            }

            // Logs the argument names rather than the resolved project and table.
            log.info("[Agent] getTableStatistics: {}.{} has {} records, {} bytes",
                    projectName, tableName,
                    normalizedRecordCount != null ? normalizedRecordCount : "unknown",
                    metadata.getSize());

        } catch (Exception e) {
            log.error("[Agent] getTableStatistics failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }

        return result;
    }

    /**
     * 添加分区
     * @param connectionId 连接 ID
     * @param projectName 项目名称
     * @param tableName 表名称
     * @param partitionSpec 分区规格（如 "pt=20240101"）
     * @return 执行结果
     */
    public Map<String, Object> addPartition(String connectionId, String projectName, String tableName,
            String partitionSpec) {
        // Validates, submits ALTER TABLE ... ADD IF NOT EXISTS PARTITION, then waits up to 60
        // seconds for the instance to finish.
        Map<String, Object> result = new LinkedHashMap<>();

        if (connectionId == null || connectionId.isBlank()) {
            result.put("success", false);
            result.put("error", "请先连接 MaxCompute 数据源");
            return result;
        }

        if (tableName == null || tableName.isBlank()) {
            result.put("success", false);
            result.put("error", "表名称不能为空");
            return result;
        }

        if (partitionSpec == null || partitionSpec.isBlank()) {
            result.put("success", false);
            result.put("error", "分区规格不能为空，例如: pt=20240101");
            return result;
        }

        try {
            Odps odps = connectionService.getClient(connectionId);

            if (projectName == null || projectName.isEmpty()) {
                projectName = odps.getDefaultProject();
            }

            // 验证表存在
            Table table = odps.tables().get(projectName, tableName);
            table.reload();

            // The SQL is built by string concatenation, so only table names of word characters and
            // specs of key=value pairs pass; "pt=1; x" is rejected because a semicolon fits none
            // of the allowed value forms.
            if (!ADD_PARTITION_TABLE_NAME.matcher(tableName).matches()
                    || !ADD_PARTITION_SPEC.matcher(partitionSpec).matches()) {
                result.put("success", false);
                result.put("error", "表名或分区规格格式不合法，例如: pt=20240101 或 pt='20240101',region='cn'");
                return result;
            }

            // 构建添加分区 SQL
            String addPartitionSql = "ALTER TABLE " + tableName + " ADD IF NOT EXISTS PARTITION (" + partitionSpec
                    + ")";

            // 执行添加分区
            String instanceId = queryService.submitSQL(odps, addPartitionSql, projectName);

            // 使用 queryPollingExecutor 异步轮询，直到实例结束
            CompletableFuture<Boolean> partitionFuture = new CompletableFuture<>();
            final String fInstanceId = instanceId;

            ScheduledFuture<?> partitionPollTask = queryPollingExecutor.scheduleAtFixedRate(
                    () -> {
                        try {
                            InstanceStatusDTO status = queryService.getInstanceStatus(odps, fInstanceId);
                            if ("TERMINATED".equalsIgnoreCase(status.getStatus())) {
                                if ("Success".equalsIgnoreCase(status.getTerminationStatus())) {
                                    partitionFuture.complete(true);
                                } else {
                                    partitionFuture.completeExceptionally(new IllegalStateException(
                                            "添加分区失败 (instanceId: " + fInstanceId + ", terminationStatus: "
                                                    + status.getTerminationStatus() + ")"));
                                }
                            }
                        } catch (Exception e) {
                            partitionFuture.completeExceptionally(e);
                        }
                    },
                    rulePollIntervalMs(),
                    rulePollIntervalMs(),
                    TimeUnit.MILLISECONDS);

            try {
                boolean completed;
                try {
                    // A timeout is reported as "add partition timed out" while the submitted
                    // instance may still finish afterwards.
                    completed = partitionFuture.get(60, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    completed = false;
                } catch (ExecutionException e) {
                    // The failure's cause reaches the outer catch, so a failed termination yields
                    // success false with the termination status in the message.
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
                if (!completed) {
                    result.put("success", false);
                    result.put("error", "添加分区超时");
                    return result;
                }
            } finally {
                // The poll task is cancelled on every exit so it does not keep polling the
                // finished instance.
                partitionPollTask.cancel(false);
            }

            result.put("success", true);
            result.put("project", projectName);
            result.put("table", tableName);
            result.put("partition", partitionSpec);
            result.put("message", "分区 " + partitionSpec + " 创建成功");

            log.info("[Agent] addPartition: {}.{} partition {} created", projectName, tableName, partitionSpec);

        } catch (Exception e) {
            log.error("[Agent] addPartition failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }

        return result;
    }

    /**
     * Table names for addPartition must consist only of word characters, so dots and quotes are
     * rejected.
     */
    private static final Pattern ADD_PARTITION_TABLE_NAME = Pattern.compile("\\w+");

    /**
     * One pair: a word key, equals, and a value that is single-quoted or double-quoted without
     * backslash or semicolon, or a bare run of word characters, dots and dashes; spaces are
     * allowed around each part.
     */
    private static final String ADD_PARTITION_PAIR =
            "\\s*\\w+\\s*=\\s*(?:'[^'\\\\;]*'|\"[^\"\\\\;]*\"|[\\w.\\-]+)\\s*";

    /**
     * One or more pairs separated by commas: pt=20 and pt='20',region='cn' match, an empty spec
     * does not.
     */
    private static final Pattern ADD_PARTITION_SPEC =
            Pattern.compile(ADD_PARTITION_PAIR + "(?:," + ADD_PARTITION_PAIR + ")*");

    /**
     * 格式化文件大小
     */
    private String formatSize(long bytes) {
        // Thresholds are 1024, 1048576 and 1073741824 bytes, the last still within int range;
        // 3145728 bytes yields "3.00 MB".
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format("%.2f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024)
            return String.format("%.2f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Negative counts, as a sentinel for unknown, become null.
     */
    private Long normalizeNonNegativeCount(long value) {
        return value >= 0 ? value : null;
    }

    // ========== 表关系工具 ==========

    /**
     * 获取表关系列表
     * @param tableName 表名（可选，空则返回所有）
     * @return 表关系列表
     */
    public Map<String, Object> getTableRelations(String tableName) {
        Map<String, Object> result = new LinkedHashMap<>();

        try {
            KnowledgeDepositor.TableRelations relations = knowledgeDepositor.getTableRelations();

            List<Map<String, Object>> relatedTables = new ArrayList<>();
            for (KnowledgeDepositor.TableRelation relation : relations.getRelations().values()) {
                // The filter is a case-sensitive substring test on either side, so order also
                // matches order_items; a null or empty name returns every relation.
                if (tableName == null || tableName.isEmpty() ||
                        relation.getTable1().contains(tableName) ||
                        relation.getTable2().contains(tableName)) {

                    Map<String, Object> rel = new LinkedHashMap<>();
                    rel.put("table1", relation.getTable1());
                    rel.put("table2", relation.getTable2());
                    rel.put("joinConditions", relation.getJoinConditions());
                    rel.put("usageCount", relation.getUsageCount());
                    rel.put("lastUsed", relation.getLastUsed());

                    relatedTables.add(rel);
                }
            }

            result.put("success", true);
            result.put("tableName", tableName);
            result.put("relations", relatedTables);
            result.put("count", relatedTables.size());

            if (tableName != null && !tableName.isEmpty()) {
                result.put("message", relatedTables.isEmpty() ? "未找到表 " + tableName + " 的关联关系。知识库可能暂无该表的关联信息。"
                        : "找到 " + relatedTables.size() + " 个与 " + tableName + " 相关的表关系");
            } else {
                result.put("message", "共找到 " + relatedTables.size() + " 个表关系");
            }

            log.info("[Agent] getTableRelations: found {} relations for table: {}",
                    relatedTables.size(), tableName != null ? tableName : "all");

        } catch (Exception e) {
            log.error("[Agent] getTableRelations failed", e);
            result.put("success", false);
            result.put("error", "查询表关系失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * 添加表关系
     * 委托给 KnowledgeDepositor.updateTableRelations() 保存
     * @param table1 第一个表名
     * @param table2 第二个表名
     * @param joinCondition 关联条件（可选）
     * @return 执行结果
     */
    public Map<String, Object> addTableRelation(String table1, String table2, String joinCondition) {
        Map<String, Object> result = new LinkedHashMap<>();

        if (table1 == null || table1.isBlank()) {
            result.put("success", false);
            result.put("error", "table1 不能为空");
            return result;
        }

        if (table2 == null || table2.isBlank()) {
            result.put("success", false);
            result.put("error", "table2 不能为空");
            return result;
        }

        try {
            // Relations added here are stored with the source manual, and a missing join condition
            // is stored as the word JOIN.
            knowledgeDepositor.updateTableRelations("manual", table1, table2, 
                    joinCondition != null ? joinCondition : "JOIN");

            result.put("success", true);
            result.put("table1", table1);
            result.put("table2", table2);
            result.put("joinCondition", joinCondition);
            result.put("message", "表关系已保存到知识库");

            log.info("[Agent] addTableRelation: {} <-> {} saved", table1, table2);

        } catch (Exception e) {
            log.error("[Agent] addTableRelation failed", e);
            result.put("success", false);
            result.put("error", "保存表关系失败: " + e.getMessage());
        }

        return result;
    }

    public Map<String, Object> searchSqlKnowledge(String query, int topK) {
        long startedAt = System.currentTimeMillis();
        try {
            // topK is clamped to 1..10: 0 becomes 1 and 50 becomes 10.
            int normalizedTopK = Math.max(1, Math.min(topK, 10));

            // 使用带 explain 的检索，获取 tokensUsed/rejected 等诊断信息
            SqlSnippetSearchService.SearchOutcome outcome = snippetSearchService.searchWithExplain(query, normalizedTopK);
            List<SqlSnippetSearchService.SearchResult> results = outcome.getResults();
            SqlSnippetSearchService.SearchExplain explain = outcome.getExplain();

            // No match still counts as success; the response carries a warning diagnostic and a
            // remediation pointing at getMultiTableSchema.
            if (results.isEmpty()) {
                Map<String, Object> raw = new LinkedHashMap<>();
                raw.put("matches", List.of());
                raw.put("count", 0);
                raw.put("requestedTopK", normalizedTopK);
                raw.put("message", "未找到匹配的 SQL 片段，建议走常规 schema 查询流程");
                if (explain != null) {
                    raw.put("tokensUsed", explain.getTokensUsed());
                    raw.put("normalizedIntent", explain.getNormalizedIntent());
                    raw.put("matchedSignals", explain.getMatchedSignals());
                    raw.put("rejectedByThreshold", explain.isRejectedByThreshold());
                }
                List<ToolDiagnostic> diagnostics = List.of(diagnostic(
                        "NO_SNIPPET_MATCH",
                        ToolDiagnostic.Stage.ROUTING,
                        ToolDiagnostic.Severity.WARNING,
                        "SQL 片段检索未命中，建议回退到 schema-first 查询路径。",
                        "sql_knowledge.no_match",
                        query,
                        Map.of(
                                "requestedTopK", normalizedTopK,
                                "rejectedByThreshold", explain != null && explain.isRejectedByThreshold()
                        )
                ));
                // Marked auto-executable with empty arguments, leaving the caller to supply the
                // table names.
                List<ToolRemediation> remediation = List.of(remediation(
                        ToolRemediation.Action.FALLBACK_SCHEMA_FIRST,
                        "知识库未命中，跳过 SQL 片段执行步骤并回退到 schema-first。",
                        true,
                        "getMultiTableSchema",
                        Collections.emptyMap(),
                        "如暂无明确表名，先探索候选表或受约束重规划剩余步骤"
                ));
                return structuredResponse(
                        true,
                        "SQL 片段未命中，已建议回退到 schema-first。",
                        null,
                        null,
                        null,
                        false,
                        false,
                        raw,
                        diagnostics,
                        remediation,
                        null,
                        buildCost(System.currentTimeMillis() - startedAt, 0L, System.currentTimeMillis() - startedAt, 0, null, explain != null ? explain.getTokensUsed().size() : 0),
                        null);
            }

            List<Map<String, Object>> matches = new ArrayList<>();
            for (var r : results) {
                var s = r.getSnippet();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", s.getId());
                // Scores are rounded to two decimals: 0.8765 becomes 0.88.
                m.put("score", Math.round(r.getScore() * 100.0) / 100.0);
                // 富化输出：包含 LLM 格式化和 UI 展示所需的完整字段
                m.put("snippetName", s.getSnippetName());
                m.put("description", s.getDescription());
                m.put("usageSummary", buildSnippetUsageSummary(s, r));
                m.put("filePath", s.getFilePath());
                m.put("sql", s.getSqlText());
                m.put("sqlPreview", buildSqlPreview(s.getSqlText()));
                m.put("tables", s.getTables());
                m.put("matchReason", r.getMatchReason());
                // Map.of rejects nulls, so a missing rewrite policy is sent as an empty string;
                // the policy value is what resolveLatestPartitionAndRewrite also treats as the
                // partition field.
                m.put("rewriteHints", Map.of(
                        "hasDateLiteral", s.isHasDateLiteral(),
                        "partitionField", s.getRewritePolicy() != null ? s.getRewritePolicy() : ""
                ));
                matches.add(m);
            }

            Map<String, Object> raw = new LinkedHashMap<>();
            raw.put("matches", matches);
            raw.put("count", matches.size());
            raw.put("requestedTopK", normalizedTopK);
            if (explain != null) {
                raw.put("tokensUsed", explain.getTokensUsed());
                raw.put("normalizedIntent", explain.getNormalizedIntent());
                raw.put("matchedSignals", explain.getMatchedSignals());
                raw.put("rejectedByThreshold", explain.isRejectedByThreshold());
            }
            return structuredResponse(
                    true,
                    "已找到 " + matches.size() + " 条 SQL 片段候选。",
                    null,
                    null,
                    null,
                    false,
                    false,
                    raw,
                    List.of(),
                    List.of(),
                    null,
                    buildCost(System.currentTimeMillis() - startedAt, 0L, System.currentTimeMillis() - startedAt, matches.size(), null, explain != null ? explain.getTokensUsed().size() : 0),
                    null);
        } catch (Exception e) {
            // Failures return a structured failure with a REPLAN remediation instead of throwing,
            // so the agent can change course.
            log.error("[Agent] searchSqlKnowledge failed", e);
            Map<String, Object> raw = new LinkedHashMap<>();
            raw.put("query", query);
            raw.put("requestedTopK", Math.max(1, Math.min(topK, 10)));
            return structuredResponse(
                    false,
                    null,
                    "SQL 知识库搜索失败: " + e.getMessage(),
                    "SQL_KNOWLEDGE_SEARCH_FAILED",
                    "TOOL_ERROR",
                    false,
                    false,
                    raw,
                    List.of(diagnostic(
                            "SQL_KNOWLEDGE_SEARCH_FAILED",
                            ToolDiagnostic.Stage.EXECUTION,
                            ToolDiagnostic.Severity.ERROR,
                            "SQL 知识库搜索失败: " + e.getMessage(),
                            "sql_knowledge.search_failed",
                            query,
                            Map.of()
                    )),
                    List.of(remediation(
                            ToolRemediation.Action.REPLAN,
                            "检索服务异常，建议走 schema-first 查询路径或稍后重试。",
                            false,
                            null,
                            Collections.emptyMap(),
                            "切换到 schema-first 或重试检索"
                    )),
                    null,
                    buildCost(System.currentTimeMillis() - startedAt, 0L, System.currentTimeMillis() - startedAt, 0, null, null),
                    null);
        }
    }

    /**
     * Picks the snippet description first, then up to three non-blank table names, then the match
     * reason, and finally an empty string.
     */
    private String buildSnippetUsageSummary(SqlSnippetModel snippet,
            SqlSnippetSearchService.SearchResult searchResult) {
        if (snippet != null && snippet.getDescription() != null && !snippet.getDescription().isBlank()) {
            return snippet.getDescription().trim();
        }
        if (snippet != null && snippet.getTables() != null && !snippet.getTables().isEmpty()) {
            List<String> tables = snippet.getTables().stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(table -> !table.isEmpty())
                    .limit(3)
                    .toList();
            if (!tables.isEmpty()) {
                return "适用于表: " + String.join(", ", tables);
            }
        }
        return searchResult != null && searchResult.getMatchReason() != null
                ? searchResult.getMatchReason()
                : "";
    }

    /**
     * Collapses whitespace and caps the preview at 180 characters: longer text keeps 177
     * characters plus "...".
     */
    private String buildSqlPreview(String sql) {
        if (sql == null || sql.isBlank()) {
            return "";
        }
        String normalized = sql.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= 180) {
            return normalized;
        }
        return normalized.substring(0, 177) + "...";
    }

    /**
     * 执行 SQL 片段（重写 + 执行）
     */
    public Map<String, Object> executeSqlSnippet(String connectionId, String projectName,
                                                   String snippetId, String rewriteMode,
                                                   InterruptChecker checker,
                                                   Consumer<Map<String, Object>> emitter,
                                                   AgentContext context) {
        SqlSnippetModel snippet = snippetSearchService.getById(snippetId);
        if (snippet == null) {
            // An unknown id returns an immutable two-key map rather than the structured response
            // shape used by executeQuery.
            return Map.of("success", false, "error", "SQL 片段未找到: " + snippetId);
        }

        SqlSnippetRewriter.RewriteMode mode = SqlSnippetRewriter.parseMode(rewriteMode);

        // latestPartition 模式需要先查询分区获取最新日期
        SqlSnippetRewriter.RewriteResult rewrite;
        // Only the latest-partition mode needs a partition lookup; every other mode is handled by
        // the rewriter alone.
        if (mode == SqlSnippetRewriter.RewriteMode.LATEST_PARTITION) {
            rewrite = resolveLatestPartitionAndRewrite(connectionId, projectName, snippet);
        } else {
            rewrite = snippetRewriter.rewrite(snippet.getSqlText(), mode, snippet.getRewritePolicy());
        }

        log.info("[Agent] executeSqlSnippet: {} (rewrite={})", snippet.getSnippetName(), rewrite.isWasRewritten());

        // 拆分多条SQL为独立步骤，动态更新执行计划
        String rewrittenSql = rewrite.getRewrittenSql();
        List<String> statements = splitSqlStatements(rewrittenSql);

        // 多条SQL：动态拆分为独立步骤，在当前步骤后插入N个子步骤
        if (statements.size() > 1 && context != null && context.getPlan() != null) {
            return handleMultiStatementSnippet(statements, rewrite, snippet, context, emitter);
        }

        // 单条SQL或无计划上下文：直接执行
        String singleSql = statements.isEmpty() ? rewrittenSql : statements.get(0);
        // No context is passed, so schema preflight is skipped and the partition check uses the
        // instance-wide map.
        Map<String, Object> queryResult = executeQuery(connectionId, singleSql, checker, emitter);

        // The structured executeQuery response is copied and snippet fields are added at its top
        // level.
        Map<String, Object> result = new LinkedHashMap<>(queryResult);
        result.put("snippetName", snippet.getSnippetName());
        result.put("snippetId", snippet.getId());
        result.put("originalSql", rewrite.getOriginalSql());
        result.put("rewrittenSql", rewrite.getRewrittenSql());
        result.put("rewriteReason", rewrite.getRewriteReason());
        result.put("wasRewritten", rewrite.isWasRewritten());
        result.put("sourceFile", snippet.getFilePath());

        return result;
    }

    /**
     * 处理多条SQL的知识库片段：将当前步骤标记为完成，并在其后插入N个独立的 executeQuery 子步骤
     * 只做计划编排，不自动执行
     */
    private Map<String, Object> handleMultiStatementSnippet(
            List<String> statements,
            SqlSnippetRewriter.RewriteResult rewrite,
            SqlSnippetModel snippet,
            AgentContext context,
            Consumer<Map<String, Object>> emitter) {

        log.info("[Agent] executeSqlSnippet: 检测到 {} 条SQL，拆分注入执行计划", statements.size());

        ExecutionPlan plan = context.getPlan();
        List<ExecutionPlan.PlanStep> steps = plan.getSteps();

        // 找到当前正在执行的 executeSqlSnippet 步骤索引
        int insertIndex = -1;
        // The first running executeSqlSnippet step is taken as the current one and marked
        // completed so the runtime does not run it again.
        for (int i = 0; i < steps.size(); i++) {
            ExecutionPlan.PlanStep step = steps.get(i);
            if ("executeSqlSnippet".equals(step.getTool()) && "running".equals(step.getStatus())) {
                insertIndex = i;
                // 将当前步骤标记为拆分完成，避免被当作可执行步骤重复执行
                step.setStatus("completed");
                step.setResult(Map.of(
                    "action", "split",
                    "message", "片段包含 " + statements.size() + " 条SQL，已拆分为独立执行步骤"
                ));
                break;
            }
        }

        // When no running step is found the plan stays unchanged, but the split response below is
        // still returned.
        if (insertIndex >= 0) {
            // 重写策略说明（如最新分区/昨天等）
            String rewriteNote = rewrite.isWasRewritten()
                ? "（" + rewrite.getRewriteReason() + "）" : "";
            // 从后往前插入，保证执行顺序与定义顺序一致
            for (int i = statements.size() - 1; i >= 0; i--) {
                ExecutionPlan.PlanStep newStep = new ExecutionPlan.PlanStep();
                // Step ids are derived from the position alone, so splitting two snippets in one
                // plan produces repeated ids.
                newStep.setId("snippet-sql-" + (i + 1));
                newStep.setTool("executeQuery");
                newStep.setDescription("执行片段SQL第 " + (i + 1) + "/" + statements.size() + " 条" + rewriteNote);
                newStep.setArgs(Map.of("sql", statements.get(i)));
                newStep.setStatus("pending");
                steps.add(insertIndex + 1, newStep); // 在当前步骤之后依次插入
            }

            // Bumping the timestamp marks the plan as modified for whoever reads it next.
            plan.setUpdatedAt(System.currentTimeMillis());

            // 推送计划更新到前端
            if (emitter != null) {
                // Same {type, data} shape as emitEvent, carrying the whole updated plan.
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("type", "plan");
                event.put("data", Map.of("plan", plan.toMap()));
                emitter.accept(event);
            }
        }

        // 返回引导信息，告诉LLM按计划依次执行拆分后的SQL
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("type", "snippet_split");
        result.put("snippetName", snippet.getSnippetName());
        result.put("snippetId", snippet.getId());
        result.put("sourceFile", snippet.getFilePath());
        result.put("totalStatements", statements.size());
        result.put("statements", statements);
        result.put("wasRewritten", rewrite.isWasRewritten());
        result.put("rewriteReason", rewrite.getRewriteReason());
        result.put("message", "SQL片段「" + snippet.getSnippetName() + "」包含 " + statements.size()
            + " 条SQL，已自动拆分并加入执行计划，请按计划依次执行 executeQuery");
        return result;
    }

    /**
     * 将SQL文本按分号拆分为多条独立SQL
     * 跳过空块和不可执行的块（如仅含注释）
     */
    private List<String> splitSqlStatements(String sql) {
        // Splits on every semicolon, including those inside string literals or comments, so 'a;b'
        // ends up in two pieces.
        if (sql == null || sql.isBlank()) {
            return List.of();
        }
        // 按 ; 拆分
        String[] parts = sql.split(";");
        return Arrays.stream(parts)
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .filter(this::isExecutableSql)
            .collect(Collectors.toList());
    }

    /**
     * 判断一段SQL文本是否为可执行的SQL语句
     */
    private boolean isExecutableSql(String text) {
        // 去掉注释行后按空格拼接，再检查首个关键字
        String[] lines = text.split("\n");
        // Lines starting with -- are dropped before the keyword test; block comments are not
        // removed.
        StringBuilder sqlPart = new StringBuilder();
        for (String line : lines) {
            String trimmed = line.trim();
            // 跳过以 -- 开头的注释行
            if (!trimmed.startsWith("--")) {
                sqlPart.append(trimmed).append(" ");
            }
        }
        String clean = sqlPart.toString().trim().toUpperCase();
        if (clean.isEmpty()) return false;
        // The accepted keywords are fewer than executeQuery's guard accepts: pieces starting with
        // SET, SHOW or DESC are dropped as not executable.
        return clean.startsWith("SELECT") || clean.startsWith("WITH")
            || clean.startsWith("INSERT") || clean.startsWith("UPDATE")
            || clean.startsWith("DELETE") || clean.startsWith("CREATE")
            || clean.startsWith("ALTER") || clean.startsWith("DROP");
    }

    /**
     * latestPartition 模式：查询分区表获取最新日期并重写 SQL
     * 使用 getTablePartitions 查询分区，降级策略：查询失败则用 YESTERDAY
     */
    private SqlSnippetRewriter.RewriteResult resolveLatestPartitionAndRewrite(
            String connectionId, String projectName, SqlSnippetModel snippet) {

        // 提取第一个表名
        String tableName = null;
        // Only the first table is used, with qualifiers stripped: proj.schema.orders becomes
        // orders.
        if (snippet.getTables() != null && !snippet.getTables().isEmpty()) {
            tableName = snippet.getTables().get(0);
            if (tableName.contains(".")) {
                tableName = tableName.substring(tableName.lastIndexOf('.') + 1);
            }
        }

        // The snippet's rewrite policy is the partition field name; without it no lookup is tried
        // and the rewrite falls back to yesterday.
        String partitionField = snippet.getRewritePolicy();

        if (tableName != null && partitionField != null) {
            try {
                // 使用 getTablePartitions 查询分区（limit=500）
                Map<String, Object> partResult = getTablePartitions(connectionId, projectName, tableName, 500);
                if (Boolean.TRUE.equals(partResult.get("success"))) {
                    // 如果分区数被 limit 截断，latestPartition 可能不准确，降级为昨天
                    Boolean truncated = (Boolean) partResult.get("truncated");

                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> partitions =
                        (List<Map<String, Object>>) partResult.get("partitions");

                    if (partitions != null && !partitions.isEmpty()) {
                        if (Boolean.TRUE.equals(truncated)) {
                            log.warn("[Agent] latestPartition: 分区表 {} 分区数超过限制，latestPartition 可能不准确，降级为 YESTERDAY",
                                tableName);
                        } else {
                            // 取最后一个分区（按名称排序，最新的分区在最后）
                            String spec = (String) partitions.get(partitions.size() - 1).get("spec");
                            LocalDate latestDate = parseDateFromSpec(spec, partitionField);
                            if (latestDate != null) {
                                log.info("[Agent] latestPartition: {} 最新分区 {}={}", tableName, partitionField, latestDate);
                                return snippetRewriter.rewriteWithDate(snippet.getSqlText(),
                                        partitionField, latestDate,
                                        "最新分区（" + partitionField + "=" + latestDate + "）");
                            }
                        }
                    }
                }
                log.warn("[Agent] latestPartition: 查询分区失败或无分区，降级为 YESTERDAY");
            } catch (Exception e) {
                log.warn("[Agent] latestPartition: 查询分区异常，降级为 YESTERDAY: {}", e.getMessage());
            }

            // Every path that does not find a usable date, whether no partitions, a truncated
            // list, an unparsable spec or an exception, ends in the yesterday rewrite.
            return snippetRewriter.rewrite(snippet.getSqlText(), SqlSnippetRewriter.RewriteMode.YESTERDAY, partitionField);
        }

        log.warn("[Agent] latestPartition: 无法确定表名或分区字段，降级为 YESTERDAY");
        return snippetRewriter.rewrite(snippet.getSqlText(), SqlSnippetRewriter.RewriteMode.YESTERDAY, partitionField);
    }


    /**
     * 从分区规格中解析指定分区字段的日期值
     * 支持格式：pt=20240115、dt=2024-01-15 等
     */
    private LocalDate parseDateFromSpec(String spec, String partitionField) {
        // Accepts specs joined by / or , and returns the first value of the given field that
        // parses as an ISO date or as eight digits in yyyyMMdd form.
        if (spec == null || spec.isEmpty()) return null;
        // spec 格式可能为 "pt=20240115/region=cn" 或 "pt=20240115,region=cn"
        // 先按 / 和 , 分割各分区键值对
        String[] parts = spec.split("[/,]");
        for (String part : parts) {
            String[] kv = part.split("=", 2);
            // The field name is compared case-insensitively and only the first = splits key from
            // value.
            if (kv.length == 2 && kv[0].strip().equalsIgnoreCase(partitionField)) {
                String dateStr = kv[1].strip();
                try {
                    // 带 - 的按 ISO 格式解析，8 位数字按 yyyyMMdd 解析
                    if (dateStr.contains("-")) {
                        return LocalDate.parse(dateStr);
                    }
                    // Values that contain no dash and are not exactly eight characters are skipped
                    // without error, and the scan moves on to the next pair.
                    if (dateStr.length() == 8) {
                        return LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("yyyyMMdd"));
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 从上下文获取步骤超时时间（毫秒）
     */
    private long getStepTimeoutFromContext(AgentContext ctx) {
        // Only a Number under stepTimeoutMs is accepted; anything else falls back to 120000 ms.
        if (ctx != null) {
            Object val = ctx.get("stepTimeoutMs");
            if (val instanceof Number) {
                return ((Number) val).longValue();
            }
        }
        return 120_000L; // 默认 2 分钟
    }

    private Map<String, Object> structuredResponse(boolean success,
                                                   String summary,
                                                   String error,
                                                   String errorCode,
                                                   String errorType,
                                                   boolean needsSqlFix,
                                                   boolean needsRetry,
                                                   Map<String, Object> raw,
                                                   java.util.List<ToolDiagnostic> diagnostics,
                                                   java.util.List<ToolRemediation> remediation,
                                                   QueryAssessment assessment,
                                                   Map<String, Object> cost,
                                                   String cacheKey) {
        // The error is set explicitly afterwards, so success responses carry a null error whatever
        // the factory sets.
        AgentToolResponseV2 response = success
                ? AgentToolResponseV2.success(summary, raw)
                : AgentToolResponseV2.failure(error, raw);
        response.setError(error);
        response.setErrorCode(errorCode);
        response.setErrorType(errorType);
        // An errorSubtype string in the raw map is lifted onto the response itself.
        if (raw != null && raw.get("errorSubtype") instanceof String errorSubtype) {
            response.setErrorSubtype(errorSubtype);
        }
        response.setNeedsSqlFix(needsSqlFix);
        response.setNeedsRetry(needsRetry);
        response.setDiagnostics(diagnostics);
        response.setRemediation(remediation);
        response.setAssessment(assessment);
        response.setCost(cost);
        response.setCacheKey(cacheKey);
        return response.toMap();
    }

    private ToolDiagnostic diagnostic(String code,
                                      ToolDiagnostic.Stage stage,
                                      ToolDiagnostic.Severity severity,
                                      String message,
                                      String ruleId,
                                      String matchedText,
                                      Map<String, Object> metadata) {
        // Rule id, matched text and metadata may be null and are stored as given.
        ToolDiagnostic diagnostic = ToolDiagnostic.of(code, stage, severity, message);
        diagnostic.setRuleId(ruleId);
        diagnostic.setMatchedText(matchedText);
        diagnostic.setMetadata(metadata);
        return diagnostic;
    }

    private ToolRemediation remediation(ToolRemediation.Action action,
                                        String reason,
                                        boolean autoExecutable,
                                        String replacementTool,
                                        Map<String, Object> replacementArgs,
                                        String replanHint) {
        // Replacement tool, arguments and hint are set after construction and may be null.
        ToolRemediation remediation = ToolRemediation.of(action, reason, autoExecutable);
        remediation.setReplacementTool(replacementTool);
        remediation.setReplacementArgs(replacementArgs);
        remediation.setReplanHint(replanHint);
        return remediation;
    }

    /**
     * Negative durations and row counts are clamped to 0; bytes scanned and token estimate are
     * included only when given.
     */
    private Map<String, Object> buildCost(long durationMs,
                                          long queueMs,
                                          long executionMs,
                                          int rows,
                                          Long bytesScanned,
                                          Integer tokenEstimate) {
        Map<String, Object> cost = new LinkedHashMap<>();
        cost.put("durationMs", Math.max(durationMs, 0));
        cost.put("queueMs", Math.max(queueMs, 0));
        cost.put("executionMs", Math.max(executionMs, 0));
        cost.put("rows", Math.max(rows, 0));
        if (bytesScanned != null) {
            cost.put("bytesScanned", bytesScanned);
        }
        if (tokenEstimate != null) {
            cost.put("tokenEstimate", tokenEstimate);
        }
        return cost;
    }

    /**
     * 检查当前查询是否处于 INFORMATION_SCHEMA 上下文。
     * 仅当 Template Pack 匹配到 information_schema 时返回 true。
     */
    private boolean isInformationSchemaContext(AgentContext ctx) {
        // True only when the context's template match has packId information_schema; no context or
        // no match returns false.
        if (ctx == null) return false;
        // 检查 Template Pack 匹配
        java.util.Map<String, Object> tm = ctx.getTemplateMatch();
        if (tm == null) return false;
        return "information_schema".equals(tm.get("packId"));
    }

    private Map<String, Object> finalizeExecuteQueryResult(String connectionId,
                                                           String originalSql,
                                                           String executedSql,
                                                           Map<String, Object> rawResult,
                                                           AgentContext context,
                                                           long startedAt) {
        // Works on a copy so the caller's map is not modified by the fields added here.
        Map<String, Object> raw = rawResult != null ? new LinkedHashMap<>(rawResult) : new LinkedHashMap<>();
        boolean success = Boolean.TRUE.equals(raw.get("success"));
        String status = raw.get("status") instanceof String statusValue ? statusValue : null;
        // A running query is successful but has no rows yet, so it gets no assessment and a
        // running summary.
        boolean running = "running".equalsIgnoreCase(status);

        if (connectionId != null && !connectionId.isBlank()) {
            raw.put("connectionId", connectionId);
        }

        // An existing assessment is reused; otherwise one is computed only for finished successful
        // results with rows or rowCount, which includes DESC results.
        QueryAssessment assessment = null;
        if (raw.get("assessment") != null) {
            assessment = QueryAssessment.fromMap(raw.get("assessment"));
        } else if (success && !running && (raw.containsKey("rows") || raw.containsKey("rowCount"))) {
            assessment = assessQueryResult(executedSql != null && !executedSql.isBlank() ? executedSql : originalSql, raw, context);
            raw.put("assessment", assessment.toMap());
        }

        List<ToolDiagnostic> diagnostics = deriveExecuteQueryDiagnostics(raw, originalSql, executedSql, assessment);
        List<ToolRemediation> remediation = deriveExecuteQueryRemediation(raw, assessment);
        // The key is built from the executed SQL, so rewritten and original texts that differ
        // yield different keys.
        String cacheKey = buildExecuteQueryCacheKey(connectionId, executedSql, context);
        if (cacheKey != null && !cacheKey.isBlank()) {
            raw.put("cacheKey", cacheKey);
        }

        String summary = deriveExecuteQuerySummary(raw);
        String error = deriveExecuteQueryError(raw);
        String errorCode = raw.get("errorCode") instanceof String value ? value : null;
        String errorType = raw.get("errorType") instanceof String typeValue ? typeValue : null;
        boolean needsSqlFix = Boolean.TRUE.equals(raw.get("needsSqlFix"));
        boolean needsRetry = Boolean.TRUE.equals(raw.get("needsRetry"));
        // rows in the cost is rowCount clamped at 0; missing counts become 0.
        int rows = raw.get("rowCount") instanceof Number number
                ? Math.max(number.intValue(), 0)
                : 0;
        Long bytesScanned = raw.get("bytesScanned") instanceof Number bytesValue
                ? bytesValue.longValue()
                : null;
        // The larger of the reported duration and the measured elapsed time is used: 3000 reported
        // and 5200 measured give 5200.
        long durationMs = raw.get("duration") instanceof Number durationValue
                ? Math.max(durationValue.longValue(), System.currentTimeMillis() - startedAt)
                : System.currentTimeMillis() - startedAt;

        // Summary is passed only on success and error text only on failure.
        return structuredResponse(
                success,
                success ? summary : null,
                success ? null : error,
                errorCode,
                errorType,
                needsSqlFix,
                needsRetry,
                raw,
                diagnostics,
                remediation,
                assessment,
                buildCost(durationMs, 0L, durationMs, rows, bytesScanned, null),
                cacheKey);
    }

    private List<ToolDiagnostic> deriveExecuteQueryDiagnostics(Map<String, Object> raw,
                                                               String originalSql,
                                                               String executedSql,
                                                               QueryAssessment assessment) {
        java.util.List<ToolDiagnostic> diagnostics = new java.util.ArrayList<>();
        String errorCode = raw.get("errorCode") instanceof String value ? value : null;
        String errorMessage = deriveExecuteQueryError(raw);
        String sql = executedSql != null && !executedSql.isBlank() ? executedSql : originalSql;

        // Codes with a dedicated branch get their stage and rule id; any other failure code, such
        // as TOPN_AGGREGATION_ERROR, CROSS_JOIN_BLOCKED or NON_SQL_INPUT, lands in the generic
        // execution branch.
        if ("MULTI_STATEMENT_SQL".equals(errorCode)) {
            diagnostics.add(diagnostic(
                    "MULTI_STATEMENT_SQL",
                    ToolDiagnostic.Stage.PREFLIGHT,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    "sql_input.single_statement_required",
                    sql,
                    Map.of(
                            "statementCount", raw.getOrDefault("statementCount", 0),
                            "detectedStatements", raw.getOrDefault("detectedStatements", java.util.List.of())
                    )
            ));
        } else if ("LINT_BLOCKED".equals(errorCode)) {
            diagnostics.add(diagnostic(
                    "LINT_BLOCKED",
                    ToolDiagnostic.Stage.LINT,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    "sql_lint.blocked",
                    sql,
                    Map.of("lintWarnings", raw.getOrDefault("lintWarnings", java.util.List.of()))
            ));
        } else if ("SCHEMA_PREFLIGHT".equals(errorCode)) {
            diagnostics.add(diagnostic(
                    "SCHEMA_PREFLIGHT",
                    ToolDiagnostic.Stage.PREFLIGHT,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    "schema_preflight.blocked",
                    sql,
                    Map.of("schemaPreflightWarnings", raw.getOrDefault("schemaPreflightWarnings", java.util.List.of()))
            ));
        } else if ("MISSING_PARTITION".equals(errorCode)) {
            diagnostics.add(diagnostic(
                    "MISSING_PARTITION",
                    ToolDiagnostic.Stage.PREFLIGHT,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    "partition_filter.missing",
                    sql,
                    Map.of("suggestion", raw.getOrDefault("suggestion", ""))
            ));
        } else if ("CROSS_JOIN_NO_HINT".equals(errorCode)) {
            diagnostics.add(diagnostic(
                    "CROSS_JOIN_NO_HINT",
                    ToolDiagnostic.Stage.LINT,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    "cross_join.mapjoin_required",
                    sql,
                    Map.of("suggestion", raw.getOrDefault("sqlFixSuggestion", ""))
            ));
        } else if (!Boolean.TRUE.equals(raw.get("success"))) {
            // In the generic branch the rule id is the error code itself, which may be null when
            // only an exception message is known.
            diagnostics.add(diagnostic(
                    errorCode != null ? errorCode : "SQL_EXECUTION_ERROR",
                    ToolDiagnostic.Stage.EXECUTION,
                    ToolDiagnostic.Severity.ERROR,
                    errorMessage,
                    errorCode,
                    sql,
                    Map.of(
                            "instanceId", raw.getOrDefault("instanceId", ""),
                            "logviewUrl", raw.getOrDefault("logviewUrl", "")
                    )
            ));
        }

        // Assessment signals are appended after the error diagnostic, so a successful result
        // carries only its assessment signals.
        if (assessment != null && assessment.getSignals() != null && !assessment.getSignals().isEmpty()) {
            diagnostics.addAll(assessment.getSignals());
        }
        return diagnostics;
    }

    private List<ToolRemediation> deriveExecuteQueryRemediation(Map<String, Object> raw, QueryAssessment assessment) {
        java.util.List<ToolRemediation> remediation = new java.util.ArrayList<>();
        String errorCode = raw.get("errorCode") instanceof String value ? value : null;
        String errorType = raw.get("errorType") instanceof String typeValue ? typeValue : null;

        // 查询结果校验阻塞：基于结果异常信号生成针对性修复建议
        if (assessment != null && assessment.isBlock() && Boolean.TRUE.equals(raw.get("success"))) {
            java.util.List<String> recommendedActions = assessment.getRecommendedActions();
            String blockReason = assessment.getSignals().stream()
                    .filter(s -> s.getSeverity() == com.mivelor.server.agent.dto.ToolDiagnostic.Severity.ERROR)
                    .map(com.mivelor.server.agent.dto.ToolDiagnostic::getMessage)
                    .findFirst()
                    .orElse("查询结果异常");

            if (recommendedActions != null && !recommendedActions.isEmpty()) {
                String firstAction = recommendedActions.get(0);
                // The action is chosen by words in the first recommended action; the blocking
                // action from assessQueryResult contains none of these words contiguously, so it
                // reaches the final else, which also gives ASK_LLM_REWRITE.
                if (firstAction.contains("重写") || firstAction.contains("改写") || firstAction.contains("检查字段")) {
                    remediation.add(remediation(
                            ToolRemediation.Action.ASK_LLM_REWRITE,
                            "查询结果校验异常：" + blockReason,
                            false,
                            "executeQuery",
                            java.util.Collections.emptyMap(),
                            "根据结果校验诊断改写 SQL，" + firstAction
                    ));
                } else if (firstAction.contains("用户") || firstAction.contains("确认")) {
                    remediation.add(remediation(
                            ToolRemediation.Action.ASK_USER,
                            "查询结果需要用户确认：" + blockReason,
                            false,
                            null,
                            java.util.Collections.emptyMap(),
                            firstAction
                    ));
                } else if (firstAction.contains("重规划") || firstAction.contains("调整计划")) {
                    remediation.add(remediation(
                            ToolRemediation.Action.REPLAN,
                            "查询结果表明执行计划需要调整：" + blockReason,
                            false,
                            null,
                            java.util.Collections.emptyMap(),
                            firstAction
                    ));
                } else {
                    remediation.add(remediation(
                            ToolRemediation.Action.ASK_LLM_REWRITE,
                            "查询结果校验异常：" + blockReason,
                            false,
                            "executeQuery",
                            java.util.Collections.emptyMap(),
                            recommendedActions.stream().findFirst().orElse("改写 SQL 以解决结果异常")
                    ));
                }
            } else {
                remediation.add(remediation(
                        ToolRemediation.Action.ASK_LLM_REWRITE,
                        "查询结果校验异常：" + blockReason,
                        false,
                        "executeQuery",
                        java.util.Collections.emptyMap(),
                        "改写 SQL 以解决结果异常"
                ));
            }
            return remediation;
        }

        // All guard rejections except the partition check share one generic rewrite remediation.
        if ("MULTI_STATEMENT_SQL".equals(errorCode) || "LINT_BLOCKED".equals(errorCode)
                || "SCHEMA_PREFLIGHT".equals(errorCode) || "CROSS_JOIN_NO_HINT".equals(errorCode)
                || "CROSS_JOIN_BLOCKED".equals(errorCode)
                || "TOPN_AGGREGATION_ERROR".equals(errorCode)) {
            remediation.add(remediation(
                    ToolRemediation.Action.ASK_LLM_REWRITE,
                    "SQL 需要根据 lint/schema 诊断改写后再执行。",
                    false,
                    "executeQuery",
                    java.util.Collections.emptyMap(),
                    "根据具体规则改写 SQL，保留业务目标不变"
            ));
        } else if ("MISSING_PARTITION".equals(errorCode)) {
            remediation.add(remediation(
                    ToolRemediation.Action.ASK_LLM_REWRITE,
                    "补充分区过滤条件后再执行，避免全表扫描。",
                    false,
                    "executeQuery",
                    java.util.Collections.emptyMap(),
                    "优先查询表分区或最新分区，再重写 SQL"
            ));
        } else if (!Boolean.TRUE.equals(raw.get("success"))) {
            // Retry, rewrite and permission remedies are independent checks, so one failure can
            // produce several remediations.
            if (Boolean.TRUE.equals(raw.get("needsRetry")) || "TRANSIENT_ERROR".equals(errorType)) {
                remediation.add(remediation(
                        ToolRemediation.Action.AUTO_RETRY,
                        "检测到临时性执行错误，可自动重试。",
                        true,
                        "executeQuery",
                        java.util.Collections.emptyMap(),
                        "保留当前 SQL，等待 runtime 自动重试"
                ));
            }
            if (Boolean.TRUE.equals(raw.get("needsSqlFix"))) {
                remediation.add(remediation(
                        ToolRemediation.Action.ASK_LLM_REWRITE,
                        "执行引擎已返回可修复 SQL 线索，需要改写后重试。",
                        false,
                        "executeQuery",
                        java.util.Collections.emptyMap(),
                        "结合 errorCode 与 sqlFixSuggestion 生成改写后的 SQL"
                ));
            }
            if ("PERMISSION_ERROR".equals(errorType)) {
                remediation.add(remediation(
                        ToolRemediation.Action.ASK_USER,
                        "当前账号权限不足，需要用户或管理员介入。",
                        false,
                        null,
                        java.util.Collections.emptyMap(),
                        "提示用户确认权限或切换连接"
                ));
            }
        }

        return remediation;
    }

    /**
     * Variant without an assessment, so only the error-code rules apply.
     */
    private List<ToolRemediation> deriveExecuteQueryRemediation(Map<String, Object> raw) {
        return deriveExecuteQueryRemediation(raw, null);
    }

    private String deriveExecuteQuerySummary(Map<String, Object> raw) {
        if (!Boolean.TRUE.equals(raw.get("success"))) {
            return null;
        }
        // A running query's own message is preferred, with a fixed fallback when it has none.
        if ("running".equalsIgnoreCase(String.valueOf(raw.get("status")))) {
            return raw.get("message") instanceof String message && !message.isBlank()
                    ? message
                    : "查询已提交，仍在执行中。";
        }
        // Any non-blank message wins over the computed row-count summary.
        if (raw.get("message") instanceof String message && !message.isBlank()) {
            return message;
        }

        int rowCount = raw.get("rowCount") instanceof Number number ? number.intValue() : 0;
        // DESC results get a wording of their own; every other success is summarized by its row
        // count.
        if ("DESC".equals(raw.get("type"))) {
            return "表结构查询完成，共返回 " + rowCount + " 行。";
        }
        return "查询执行完成，共返回 " + rowCount + " 行。";
    }

    /**
     * Takes error when it is text, then errorMessage, then message for failures only, else a
     * generic text; buildFailedResult's Boolean error resolves to errorMessage, and a cancelled
     * result resolves to its message.
     */
    private String deriveExecuteQueryError(Map<String, Object> raw) {
        Object error = raw.get("error");
        if (error instanceof String message && !message.isBlank()) {
            return message;
        }
        if (raw.get("errorMessage") instanceof String errorMessageValue && !errorMessageValue.isBlank()) {
            return errorMessageValue;
        }
        if (raw.get("message") instanceof String messageValue && !messageValue.isBlank() && !Boolean.TRUE.equals(raw.get("success"))) {
            return messageValue;
        }
        return "查询执行失败";
    }

    /**
     * These codes mark structural SQL errors whose code is also exposed as errorSubtype.
     */
    private boolean isStructuralSqlErrorCode(String errorCode) {
        return "MISSING_FROM_CLAUSE".equals(errorCode)
                || "IDENTIFIER_MISCLASSIFICATION".equals(errorCode);
    }

    /**
     * Format connectionId|project|semanticVersion|normalizedSql with empty strings for missing
     * parts: "c1|proj||select a from t" for a context without a semantic version.
     */
    private String buildExecuteQueryCacheKey(String connectionId, String sql, AgentContext context) {
        if (connectionId == null || connectionId.isBlank() || sql == null || sql.isBlank()) {
            return null;
        }
        String normalizedSql = normalizeSqlForCacheKey(sql);
        if (normalizedSql.isBlank()) {
            return null;
        }
        String project = context != null && context.getProjectName() != null && !context.getProjectName().isBlank()
                ? context.getProjectName()
                : "";
        Object semanticVersion = context != null ? context.get("semanticVersion") : null;
        // The SQL is the last field, which is why extractTableNames splits cache keys into at most
        // four parts.
        return connectionId + "|" + project + "|" + String.valueOf(semanticVersion != null ? semanticVersion : "") + "|" + normalizedSql;
    }

    private String normalizeSqlForCacheKey(String sql) {
        if (sql == null) {
            return "";
        }
        // Line and block comments become spaces, whitespace collapses and text is lowercased:
        // "SELECT  a -- x\nFROM T;" becomes "select a from t" after the single trailing semicolon
        // is dropped.
        String normalized = sql.replaceAll("--[^\\n]*", " ")
                .replaceAll("/\\*[^*]*\\*+(?:[^/*][^*]*\\*+)*/", " ")
                .replaceAll("\\s+", " ")
                .trim()
                .toLowerCase(java.util.Locale.ROOT);
        return normalized.endsWith(";") ? normalized.substring(0, normalized.length() - 1).trim() : normalized;
    }

    /**
     * Warnings accumulate in a fixed order; ALL_METRICS_NULL returns a block at once, skipping the
     * GROUP BY and duplicate-tuple checks.
     */
    private QueryAssessment assessQueryResult(String sql, Map<String, Object> result, AgentContext context) {
        int rowCount = result.get("rowCount") instanceof Number number ? number.intValue() : 0;
        List<ToolDiagnostic> diagnostics = new ArrayList<>();
        List<String> actions = new ArrayList<>();
        // Zero rows is only a warning, because an empty result can itself be the answer.
        if (rowCount == 0) {
            diagnostics.add(diagnostic(
                    "ZERO_ROWS_DIAGNOSIS",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    "查询返回 0 行，请检查过滤条件、分区日期或确认“无数据”是否本身就是答案。",
                    "result.zero_rows",
                    null,
                    Map.of("rowCount", 0, "sql", sql != null ? sql : "")
            ));
            actions.add("检查分区日期或时间范围是否过窄");
            actions.add("放宽过滤条件后重试");
        }
        // With the default threshold of 1000 an auto-limited query that returns its full cap is
        // flagged.
        if (rowCount >= ruleRowExplosionThreshold()) {
            diagnostics.add(diagnostic(
                    "ROW_EXPLOSION",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    "查询返回结果达到当前行数上限，可能存在结果过大或被 LIMIT 截断。",
                    "result.row_explosion",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("增加聚合或过滤条件，缩小结果规模");
        }
        // Sorted queries at the cap additionally get TOPN_INCOMPLETE, since rows past the cap were
        // cut off.
        if (rowCount >= ruleRowExplosionThreshold() && sql != null && sql.toUpperCase(Locale.ROOT).contains("ORDER BY")) {
            diagnostics.add(diagnostic(
                    "TOPN_INCOMPLETE",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    "排序查询命中结果上限，TopN 结果可能不完整。",
                    "result.topn_incomplete",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("显式添加更小的 LIMIT，或改为分层聚合");
        }

        // STALE_PARTITION — 检测查询中是否包含过时的分区日期
        String stalePartitionWarning = detectStalePartitionCondition(sql, context);
        if (stalePartitionWarning != null) {
            diagnostics.add(diagnostic(
                    "STALE_PARTITION",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    stalePartitionWarning,
                    "result.stale_partition",
                    null,
                    Map.of("sql", sql != null ? sql : "")
            ));
            actions.add("检查分区日期是否与当前日期过远，考虑使用最新分区");
        }

        // KEY_METRIC_OUTLIER — 检测查询结果中的关键指标是否异常
        String metricOutlierWarning = detectKeyMetricOutlier(result);
        if (metricOutlierWarning != null) {
            diagnostics.add(diagnostic(
                    "KEY_METRIC_OUTLIER",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    metricOutlierWarning,
                    "result.key_metric_outlier",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("检查过滤条件是否导致数据异常，确认关键指标值的合理性");
        }

        // SELF_CONTRADICTORY_RESULT — 检测查询结果中可能存在的自我矛盾数据
        String contradictionWarning = detectSelfContradiction(result);
        if (contradictionWarning != null) {
            diagnostics.add(diagnostic(
                    "SELF_CONTRADICTORY_RESULT",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    contradictionWarning,
                    "result.self_contradictory",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("检查聚合逻辑是否正确，排除数据逻辑矛盾");
        }

        // CROSS_QUERY_INCONSISTENT — 检测同一上下文中多次查询结果的矛盾
        String crossQueryWarning = detectCrossQueryInconsistency(result, context);
        if (crossQueryWarning != null) {
            diagnostics.add(diagnostic(
                    "CROSS_QUERY_INCONSISTENT",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    crossQueryWarning,
                    "result.cross_query_inconsistent",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("检查多次查询间的数据一致性，确认查询条件是否对齐");
        }

        // === 结构性规则检测 ===
        // 以下检测针对结构性 SQL 错误（字段名引用错误、聚合逻辑错误），
        // 这些错误不会导致 SQL 执行失败，但会导致返回逻辑错误或无意义的结果。

        // 结构性检测1: 聚合查询中所有数值指标全为 NULL —— 阻断级错误
        String allMetricsNullWarning = detectAllMetricsNullBlock(sql, result);
        // The only check that blocks; its ERROR severity is what deriveExecuteQueryRemediation
        // picks as the block reason.
        if (allMetricsNullWarning != null) {
            diagnostics.add(diagnostic(
                    "ALL_METRICS_NULL",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.ERROR,
                    allMetricsNullWarning,
                    "result.all_metrics_null",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("检查 SELECT 中的字段名是否与表结构一致，字段名可能引用错误");
            return QueryAssessment.block(diagnostics, actions);
        }

        // 结构性检测2: GROUP BY 查询仅返回1行数据
        String groupBySingletonWarning = detectGroupBySingleton(sql, result);
        if (groupBySingletonWarning != null) {
            diagnostics.add(diagnostic(
                    "GROUP_BY_SINGLETON",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    groupBySingletonWarning,
                    "result.group_by_singleton",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("检查 GROUP BY 维度是否正确，确认是否缺少分组字段或 WHERE 条件过窄");
        }

        // 结构性检测3: TopN 查询维度组合重复（JOIN 条件可能错误）
        String duplicateDimensionWarning = detectDuplicateDimensionTuples(sql, result);
        if (duplicateDimensionWarning != null) {
            diagnostics.add(diagnostic(
                    "DUPLICATE_DIMENSION_TUPLES",
                    ToolDiagnostic.Stage.RESULT_ASSESSMENT,
                    ToolDiagnostic.Severity.WARNING,
                    duplicateDimensionWarning,
                    "result.duplicate_dimension_tuples",
                    null,
                    Map.of("rowCount", rowCount)
            ));
            actions.add("检查 JOIN 条件是否导致行膨胀，确认维度列组合是否唯一");
        }
        
        // No findings gives pass; any findings without the null-metric block give warn with the
        // collected actions.
        if (diagnostics.isEmpty()) {
            return QueryAssessment.pass();
        }
        return QueryAssessment.warn(diagnostics, actions);
    }

    /**
     * KEY_METRIC_OUTLIER 检测
     * 检查查询结果中的关键指标是否异常（如数值列全为空/零、计数列有负值、空值比例过高等）
     * 仅在结果集至少 2 行时执行
     * 
     * @param result 查询结果
     * @return 警告消息，无异常则返回 null
     */
    private String detectKeyMetricOutlier(Map<String, Object> result) {
        // Rows must be lists of column-name maps; fewer than two rows skip the check.
        List<Map<String, Object>> rows = result.get("rows") instanceof List<?> list
                ? (List<Map<String, Object>>) list : null;
        if (rows == null || rows.size() < 2) {
            return null;
        }
        
        // 统计每列的空值率和数值特征
        Map<String, int[]> colStats = new java.util.LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                String colName = entry.getKey();
                Object value = entry.getValue();
                // Counts per column: nulls, zeros, negatives and total occurrences.
                int[] stats = colStats.computeIfAbsent(colName, k -> new int[4]);
                // [0] = nullCount, [1] = zeroCount, [2] = negativeCount, [3] = totalCount
                stats[3]++;
                if (value == null) {
                    stats[0]++;
                } else if (value instanceof Number num) {
                    if (num.doubleValue() == 0) stats[1]++;
                    if (num.doubleValue() < 0) stats[2]++;
                }
            }
        }
        
        List<String> warnings = new ArrayList<>();
        for (Map.Entry<String, int[]> entry : colStats.entrySet()) {
            int[] stats = entry.getValue();
            if (stats[3] == 0) continue;
            
            double nullRate = (double) stats[0] / stats[3];
            double zeroRate = (double) stats[1] / stats[3];
            
            // Both rules need more than three values: five rows with four nulls give exactly 0.8
            // and no warning.
            if (nullRate > 0.8 && stats[3] > 3) {
                warnings.add("列 " + entry.getKey() + " 空值率超过 80%");
            }
            // A null counts toward the total but not toward zeros, so four zeros warn while three
            // zeros and one null give a zero rate of 0.75 and do not.
            if (zeroRate >= 1.0 && stats[3] > 3 && (stats[1] + stats[0]) == stats[3]) {
                warnings.add("列 " + entry.getKey() + " 所有数值均为零或空");
            }
            if (stats[2] > 0) {
                String lower = entry.getKey().toLowerCase(Locale.ROOT);
                // Negative values are flagged only in columns whose names look like counts, such
                // as order_cnt holding -2.
                if (lower.contains("count") || lower.contains("cnt") || lower.contains("num")
                        || lower.contains("数量") || lower.contains("次数")) {
                    warnings.add("计数列 " + entry.getKey() + " 存在负值");
                }
            }
        }
        
        return warnings.isEmpty() ? null : String.join("；", warnings) + "。请确认数据是否合理。";
    }

    /**
     * 检测 SQL 带聚合函数但所有数值列为 NULL 的"阻断级"错误
     * 典型场景：SELECT 中使用了不存在的字段名，导致返回 NULL 值。
     * 
     * 判定逻辑：
     * 1. SQL 包含聚合函数（SUM/AVG/MAX/MIN/COUNT）
     * 2. 结果只有 1 行
     * 3. 所有"数值型列"的值都是 NULL（列名含有数值语义关键词：sum/avg/max/min/count/cnt/
     *    amount/qty/value/total/num/数值/金额/数量）
     * 
     * @param sql 执行的 SQL
     * @param result 查询结果
     * @return 阻断原因字符串，不满足条件返回 null
     */
    private String detectAllMetricsNullBlock(String sql, Map<String, Object> result) {
        List<Map<String, Object>> rows = result.get("rows") instanceof List<?> list
                ? (List<Map<String, Object>>) list : null;
        // Applies only to single-row results.
        if (rows == null || rows.isEmpty() || rows.size() != 1) {
            return null;
        }
        
        if (sql == null || sql.isBlank()) {
            return null;
        }
        
        String upperSql = sql.toUpperCase(Locale.ROOT);
        
        // 仅对包含聚合函数（SUM/AVG/MAX/MIN/COUNT）的 SQL 应用此规则
        boolean hasAggregation = upperSql.contains("SUM(")
                || upperSql.contains("AVG(")
                || upperSql.contains("MAX(")
                || upperSql.contains("MIN(")
                || upperSql.contains("COUNT(");
        
        if (!hasAggregation) {
            return null;
        }
        
        Map<String, Object> row = rows.get(0);
        List<String> numericNullColumns = new ArrayList<>();
        int numericColumnCount = 0;
        
        // Null columns count as numeric only by name keyword, while non-null columns count as
        // numeric by value type: {total_amt: null, cnt: 5} has two numeric columns and one null,
        // so no block; {sum_x: null, region: "a"} blocks.
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                String colName = entry.getKey().toLowerCase(Locale.ROOT);
                // 判断该列是否为数值型列（根据列名中包含的数值语义关键词）
                if (colName.contains("sum") || colName.contains("avg") || colName.contains("max")
                        || colName.contains("min") || colName.contains("count") || colName.contains("cnt")
                        || colName.contains("amount") || colName.contains("qty") || colName.contains("value")
                        || colName.contains("total") || colName.contains("num")
                        || colName.contains("数值") || colName.contains("金额") || colName.contains("数量")) {
                    numericNullColumns.add(entry.getKey());
                    numericColumnCount++;
                }
            } else {
                // 非 NULL 的数值列也计入数值列总数
                if (value instanceof Number num) {
                    numericColumnCount++;
                }
            }
        }
        
        // 仅当所有数值列都是 NULL 且至少有一个被检测到时，才认为字段名引用错误
        if (numericNullColumns.size() >= 1
                && numericNullColumns.size() == numericColumnCount) {
            return String.format(
                    "聚合查询结果中数值列 %s 均为 NULL，很可能字段名引用错误。",
                    numericNullColumns.stream().collect(Collectors.joining(", ")));
        }
        
        return null;
    }

    /**
     * GROUP_BY_SINGLETON 检测
     * 检测带 GROUP BY 的查询是否仅返回1行数据
     * 典型原因：GROUP BY 维度列缺失、WHERE 条件过窄
     * 
     * @param sql 执行的 SQL
     * @param result 查询结果
     * @return 警告消息，无异常则返回 null
     */
    private String detectGroupBySingleton(String sql, Map<String, Object> result) {
        // Applies only when exactly one row came back and the SQL contains GROUP BY.
        List<Map<String, Object>> rows = result.get("rows") instanceof List<?> list
                ? (List<Map<String, Object>>) list : null;
        if (rows == null || rows.size() != 1) {
            return null; // 行数不是1，不符合GROUP_BY_SINGLETON条件
        }
        
        if (sql == null || sql.isBlank()) {
            return null;
        }
        
        String upperSql = sql.toUpperCase(Locale.ROOT);
        
        // 检查是否包含 GROUP BY
        boolean hasGroupBy = upperSql.contains("GROUP BY");
        if (!hasGroupBy) {
            return null; // 无 GROUP BY 的查询不适用此规则
        }
        
        // 以 SELECT COUNT( 开头且不含 SUM/AVG/MAX/MIN 的查询视为纯计数
        boolean hasCountOnly = upperSql.matches(".*SELECT\\s+COUNT\\s*\\(.*") 
                && !upperSql.contains("SUM") 
                && !upperSql.contains("AVG")
                && !upperSql.contains("MAX")
                && !upperSql.contains("MIN");
        
        if (hasCountOnly) {
            return null; // 纯计数查询不告警
        }
        
        return "GROUP BY 查询仅返回 1 行，可能缺少分组维度或 WHERE 条件过窄。";
    }

    /**
     * DUPLICATE_DIMENSION_TUPLES 检测
     * 检测 TopN 查询是否存在维度列组合重复
     * 典型原因：JOIN 条件错误导致行膨胀
     * 
     * @param sql 执行的 SQL
     * @param result 查询结果（前 N 行）
     * @return 警告消息，无异常则返回 null
     */
    private String detectDuplicateDimensionTuples(String sql, Map<String, Object> result) {
        // Needs at least three rows and an ORDER BY in the SQL.
        List<Map<String, Object>> rows = result.get("rows") instanceof List<?> list
                ? (List<Map<String, Object>>) list : null;
        if (rows == null || rows.size() < 3) {
            return null; // 行数太少，不适用
        }
        
        if (sql == null) {
            return null;
        }
        
        // 仅对包含 ORDER BY 的查询（TopN）检查
        String upperSql = sql.toUpperCase(Locale.ROOT);
        if (!upperSql.contains("ORDER BY")) {
            return null; // 无 ORDER BY 的查询不适用
        }
        
        // 找出维度列（非数值类型的列）
        List<String> dimensionCols = new ArrayList<>();
        if (!rows.isEmpty()) {
            Map<String, Object> firstRow = rows.get(0);
            // Dimension columns are those whose first-row value is not a Number, nulls included.
            for (Map.Entry<String, Object> entry : firstRow.entrySet()) {
                Object value = entry.getValue();
                // 假设维度列多为非数值类型（String 或其他）
                if (!(value instanceof Number)) {
                    dimensionCols.add(entry.getKey());
                }
            }
        }
        
        if (dimensionCols.isEmpty()) {
            return null;
        }
        
        // 计算维度列组合的唯一性
        Set<String> seen = new HashSet<>();
        int duplicateCount = 0;
        // Duplicates count repeated dimension tuples: keys a,a,a,b give 2 of 4, exactly 0.5 and no
        // warning, while a,a,a,a give 3 of 4 and warn.
        for (Map<String, Object> row : rows) {
            String key = dimensionCols.stream()
                    .map(col -> String.valueOf(row.get(col)))
                    .collect(Collectors.joining("|"));
            if (!seen.add(key)) {
                duplicateCount++;
            }
        }
        
        double duplicateRate = (double) duplicateCount / rows.size();
        if (duplicateRate > 0.5) {
            return String.format("TopN 结果中 %d/%d 行维度组合重复，可能 JOIN 条件导致行膨胀。",
                    duplicateCount, rows.size());
        }
        
        return null;
    }

    /**
     * 分区日期字面量匹配（如 pt = '20200101'、ds=2020-01-01）
     */
    private static final Pattern PARTITION_DATE_LITERAL_PATTERN =
            Pattern.compile("(?<!\\w)(?:pt|ds|dt|partition|p_date|bizdate|biz_date)\\s*[=<>!]+\\s*['\"]?(\\d{4}[\\-/]?\\d{2}[\\-/]?\\d{2})['\"]?",
                    Pattern.CASE_INSENSITIVE);

    /**
     * 检测查询中的过时分区日期
     * 扫描 SQL 中的分区条件，检查日期是否远早于当前日期
     * @param sql 待检查的 SQL 语句
     * @param context Agent 上下文
     * @return 警告消息，无异常则返回 null
     */
    private String detectStalePartitionCondition(String sql, AgentContext context) {
        // Returns on the first stale literal found; later literals are not examined.
        if (sql == null || sql.isBlank()) {
            return null;
        }
        
        Matcher matcher = PARTITION_DATE_LITERAL_PATTERN.matcher(sql);
        LocalDate today = LocalDate.now();
        long staleDaysThreshold = ruleStalePartitionDays();
        
        // Dashes and slashes are removed before parsing, so both compact and dashed forms become
        // yyyyMMdd; anything else that fails to parse is skipped.
        while (matcher.find()) {
            String dateStr = matcher.group(1);
            try {
                // 标准化日期格式
                String normalized = dateStr.replaceAll("[\\-/]", "");
                if (normalized.length() == 8) {
                    java.time.LocalDate partDate = java.time.LocalDate.parse(
                            normalized, DateTimeFormatter.ofPattern("yyyyMMdd"));
                    long daysBetween = ChronoUnit.DAYS.between(partDate, today);
                    // A literal dated 120 days before today exceeds the 90-day default and
                    // produces the warning; one dated 90 days before does not.
                    if (daysBetween > staleDaysThreshold) {
                        return String.format("查询中分区日期 %s 距今已超过 %d 天，数据可能不再时效。请确认是否应该使用更新的分区。",
                                dateStr, daysBetween);
                    }
                }
            } catch (Exception e) {
                // 日期解析失败，跳过
            }
        }
        return null;
    }

    /**
     * 检测查询结果中可能存在的自我矛盾数据
     * 检查比率/百分比类列的值是否超出 [0, 1] 范围
     * @param result 查询结果
     * @return 警告消息，无异常则返回 null
     */
    private String detectSelfContradiction(Map<String, Object> result) {
        // Checks every row and every numeric column whose name suggests a rate, ratio or
        // percentage.
        List<Map<String, Object>> rows = result.get("rows") instanceof List<?> list 
                ? (List<Map<String, Object>>) list : null;
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        
        List<String> warnings = new ArrayList<>();
        
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                String colName = entry.getKey().toLowerCase(Locale.ROOT);
                Object value = entry.getValue();
                
                if (value instanceof Number num) {
                    double val = num.doubleValue();
                    
                    // 检测百分比/比率超出 [0, 1] 范围（带少量容差）
                    if ((colName.contains("rate") || colName.contains("ratio") || colName.contains("率")
                            || colName.contains("pct") || colName.contains("percent")) 
                            && (val > 1.01 || val < -0.001)) {
                        warnings.add("列 " + entry.getKey() + " 值为 " 
                                + String.format("%.4f", val) + "，超出百分比合理范围");
                    }
                }
            }
        }
        
        return warnings.isEmpty() ? null : String.join("；", warnings) + "。建议检查聚合逻辑是否正确。";
    }

    /**
     * 检测多次查询结果间的矛盾/不一致
     * 对同一 AgentContext 中的查询结果缓存，检查同表查询的行数是否差异过大
     * @param currentResult 当前查询结果
     * @param context Agent 上下文
     * @return 警告消息，无异常则返回 null
     */
    private String detectCrossQueryInconsistency(Map<String, Object> currentResult, AgentContext context) {
        // Compares only against entries under the context key queryResultCache, which this class
        // reads but never writes.
        if (context == null) {
            return null;
        }
        
        int currentRowCount = currentResult.get("rowCount") instanceof Number n ? n.intValue() : -1;
        if (currentRowCount < 0) {
            return null;
        }
        
        // context 中缓存的历史查询结果
        Object cacheObj = context.get("queryResultCache");
        if (!(cacheObj instanceof Map<?, ?> cacheMap) || cacheMap.isEmpty()) {
            return null;
        }
        
        List<String> warnings = new ArrayList<>();
        // Tables come from the result's tableName or table fields, else from FROM and JOIN names
        // in its sql or cacheKey.
        String currentTables = extractTableNames(currentResult);
        
        for (Object cachedObj : cacheMap.values()) {
            if (!(cachedObj instanceof Map<?, ?> cached)) {
                continue;
            }
            String cachedTables = extractTableNames((Map<String, Object>) cached);
            
            // 仅在查询相同表时检查行数矛盾
            if (currentTables != null && currentTables.equals(cachedTables)) {
                int cachedRowCount = cached.get("rowCount") instanceof Number cn ? cn.intValue() : -1;
                if (cachedRowCount > 0 && currentRowCount > 0) {
                    // Ratio of larger to smaller count: 50 versus 600 rows gives 12.0, above 10,
                    // and stops the scan with one warning.
                    double ratio = (double) Math.max(cachedRowCount, currentRowCount) 
                            / Math.min(cachedRowCount, currentRowCount);
                    if (ratio > 10) {
                        warnings.add(String.format("同表查询行数差异显著：历史查询 %d 行 vs 当前 %d 行（%.1fx）", 
                                cachedRowCount, currentRowCount, ratio));
                        break; // 一次缓存比较足够
                    }
                }
            }
        }
        
        return warnings.isEmpty() ? null : String.join("；", warnings) + "。请确认查询条件是否对齐。";
    }

    /**
     * Captures a dotted word sequence after FROM or JOIN; subqueries and quoted names give no
     * match.
     */
    private static final Pattern FROM_JOIN_TABLE_PATTERN =
            Pattern.compile("(?:from|join)\\s+([\\w]+(?:\\.[\\w]+)*)", Pattern.CASE_INSENSITIVE);

    /**
     * Tables are kept lowercase, distinct and in order of appearance, so "FROM a JOIN b" gives
     * "a,b" while "FROM b JOIN a" gives "b,a", and the two do not compare equal.
     */
    private String extractTableNames(Map<String, Object> result) {
        if (result.get("tableName") instanceof String tn) return tn;
        if (result.get("table") instanceof String tableValue) return tableValue;
        String sql = result.get("sql") instanceof String s ? s : null;
        if (sql == null && result.get("cacheKey") instanceof String key) {
            // 从 cacheKey 的 SQL 部分提取表名：格式 connectionId|project|version|normalizedSql
            String[] parts = key.split("\\|", 4);
            if (parts.length >= 4) sql = parts[3];
        }
        if (sql == null) return null;
        Set<String> tables = new LinkedHashSet<>();
        Matcher m = FROM_JOIN_TABLE_PATTERN.matcher(sql);
        while (m.find()) {
            tables.add(m.group(1).toLowerCase());
        }
        return tables.isEmpty() ? null : String.join(",", tables);
    }

    /**
     * Context key under which schema result maps are stored, keyed by lowercased table name.
     */
    private static final String SCHEMA_RESULT_CACHE_KEY = "schemaResultCache";

    /**
     * A missing cache or a value that is not a map counts as a miss.
     */
    private Map<String, Object> getSchemaResultFromCache(AgentContext ctx, String tableNameLower) {
        Object cache = ctx.get(SCHEMA_RESULT_CACHE_KEY);
        if (cache instanceof Map<?, ?> map) {
            Object cached = map.get(tableNameLower);
            if (cached instanceof Map<?, ?> cachedMap) {
                return (Map<String, Object>) cachedMap;
            }
        }
        return null;
    }

    /**
     * The cache map is created on first write as a plain LinkedHashMap stored in the context, and
     * each entry is a shallow copy of the result.
     */
    private void putSchemaResultToCache(AgentContext ctx, String tableNameLower, Map<String, Object> result) {
        Object cache = ctx.get(SCHEMA_RESULT_CACHE_KEY);
        Map<String, Map<String, Object>> schemaCache;
        if (cache instanceof Map<?, ?> existing) {
            schemaCache = (Map<String, Map<String, Object>>) existing;
        } else {
            schemaCache = new LinkedHashMap<>();
            ctx.put(SCHEMA_RESULT_CACHE_KEY, schemaCache);
        }
        // 浅拷贝缓存，避免上下文状态污染
        schemaCache.put(tableNameLower, new LinkedHashMap<>(result));
    }

    /**
     * 中断检查接口
     */
    @FunctionalInterface
    public interface InterruptChecker {
        /**
         * Polled once per tick by executeQuery's poll task; returning true ends the wait with an
         * interrupted result.
         */
        boolean isInterrupted();
    }
}
