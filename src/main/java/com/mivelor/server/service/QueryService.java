/*
 * Submits SQL to ODPS through the SDK's SQLExecutor, later reads back its rows, and answers
 * status, progress, Logview and DESC requests, besides writing query history records. submitSQL
 * keeps each executor in activeExecutors under its instance id, and keeps the project in
 * instanceProjects when it is not the connection's default. getQueryResult later takes that
 * executor out exactly once and streams the result set, with optional retries and progress written
 * to fetchTracker. It falls back to parsing the task's CSV result when no executor is held or
 * fetching keeps failing on transient network errors. A scheduled job closes executors never
 * fetched within the TTL, and every lookup by instance id goes through getInstance so the recorded
 * project applies.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.LogView;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Blob;
import com.aliyun.odps.data.ResultSet;
import com.aliyun.odps.data.converter.OdpsRecordConverter;
import com.aliyun.odps.sqa.ExecuteMode;
import com.aliyun.odps.sqa.SQLExecutor;
import com.aliyun.odps.sqa.SQLExecutorBuilder;
import com.aliyun.odps.type.TypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.InstanceStatusDTO;
import com.mivelor.server.dto.LogLineDTO;
import com.mivelor.server.dto.LogviewInfoDTO;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.exception.QueryCancelledException;
import com.mivelor.server.repository.QueryHistoryRepository;
import com.mivelor.server.service.query.FetchProgressMath;
import com.mivelor.server.service.query.FetchProgressProperties;
import com.mivelor.server.service.query.FetchProgressTracker;
import com.mivelor.server.service.query.FetchState;
import com.mivelor.server.service.query.InstanceLogAppender;
import com.mivelor.server.util.SettingParser;
import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class QueryService {

    private static final Logger log = LoggerFactory.getLogger(QueryService.class);
    /**
     * Every lookup of task results, status, summary, progress or detail JSON keys on this name
     * first, and several of them then fall back to the instance's other task names.
     */
    private static final String TASK_NAME = "sqlrt_fallback_task";
    /**
     * Shared by all calls and used only to turn columns and rows into JSON text for history
     * records.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Compared with each entry's createdAt by cleanupStaleExecutors, which runs every five
     * minutes, so an executor that is never fetched can linger up to about 35 minutes after
     * submission.
     */
    private static final long EXECUTOR_TTL_MS = 1800000; // 30min

    /**
     * Executors between submission and result fetch, keyed by instance id; getQueryResult removes
     * an entry before using it so each executor serves one fetch, and the scheduled cleanup closes
     * those left behind.
     */
    private final ConcurrentHashMap<String, ExecutorEntry> activeExecutors = new ConcurrentHashMap<>();

    /**
     * Project of each instance submitted to a project other than the connection's default, so
     * lookups by instance id go to the project the SQL ran in.
     */
    private final ConcurrentHashMap<String, String> instanceProjects = new ConcurrentHashMap<>();

    private final QueryHistoryRepository queryHistoryRepository;
    /**
     * Turns CSV cell text into typed values in parseCSV.
     */
    private final OdpsTypeConverter typeConverter;
    /**
     * Per-instance fetch phase, attempt and row counts, written by the fetch code while results
     * are read.
     */
    private final FetchProgressTracker fetchTracker;
    /**
     * Supplies the tracking switch, retry count and backoff base, throughput rate and row update
     * interval.
     */
    private final FetchProgressProperties fetchProps;

    public QueryService(QueryHistoryRepository queryHistoryRepository, OdpsTypeConverter typeConverter,
                        FetchProgressTracker fetchTracker, FetchProgressProperties fetchProps) {
        this.queryHistoryRepository = queryHistoryRepository;
        this.typeConverter = typeConverter;
        this.fetchTracker = fetchTracker;
        this.fetchProps = fetchProps;
    }

    /**
     * Pairs an executor with the time it was registered so stale ones can be found by age.
     */
    private static class ExecutorEntry {
        final SQLExecutor executor;
        final long createdAt;

        ExecutorEntry(SQLExecutor executor) {
            this.executor = executor;
            // Set at construction, which submitSQL does right after run returns, so age counts
            // from submission.
            this.createdAt = System.currentTimeMillis();
        }
    }

    /**
     * Case-insensitive prefix check after trimming; the keyword must be followed by a space, so a
     * bare "DESC" or "DESC" followed by a tab gives false. Example: "  describe t" gives true.
     */
    public boolean isDescStatement(String sql) {
        String trimmed = sql.trim().toUpperCase();
        return trimmed.startsWith("DESC ") || trimmed.startsWith("DESCRIBE ");
    }

    /**
     * Strips one trailing semicolon, the DESC or DESCRIBE keyword and an optional EXTENDED
     * keyword, returning the rest with its case kept; returns null when the text does not start
     * with either keyword plus a space. Example: "desc extended proj.t;" becomes "proj.t".
     */
    public String parseDescTableName(String sql) {
        String trimmed = sql.trim();
        if (trimmed.endsWith(";")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        String upper = trimmed.toUpperCase();
        // The offsets 9 and 5 are the lengths of each keyword including its trailing space.
        if (upper.startsWith("DESCRIBE ")) {
            trimmed = trimmed.substring(9).trim();
        } else if (upper.startsWith("DESC ")) {
            trimmed = trimmed.substring(5).trim();
        } else {
            return null;
        }
        upper = trimmed.toUpperCase();
        // EXTENDED is dropped only when a space follows it, so a table named like "extended_t" is
        // kept whole.
        if (upper.startsWith("EXTENDED ")) {
            trimmed = trimmed.substring(9).trim();
        }
        return trimmed;
    }

    /**
     * Answers DESC by reading table metadata through the SDK instead of running SQL, and returns
     * Category/Field/Value string rows in a fixed order: basic, time, storage, columns, partition
     * columns, then extended info when requested. The invalid-statement error is thrown as is,
     * while any failure after it is rethrown wrapped with its cause.
     */
    public QueryResultDTO executeDescStatement(Odps odps, String sql, String project) {
        String upperSql = sql.trim().toUpperCase();
        // The lookahead keeps "DESCRIBE EXTENDED" from matching the first pattern, and the second
        // pattern covers it; both need the keyword at the start of the trimmed, upper-cased text.
        boolean extended = upperSql.matches("^DESC(?!RIBE)\\s+EXTENDED\\s+.*") || upperSql.matches("^DESCRIBE\\s+EXTENDED\\s+.*");
        
        String tableName = parseDescTableName(sql);
        // An empty name comes from text such as "DESC ;", where nothing follows the keyword once
        // the semicolon is gone.
        if (tableName == null || tableName.isEmpty()) {
            throw new RuntimeException("无效的 DESC 语句: " + sql);
        }

        try {
            String actualProject = project;
            String actualTable = tableName;
            // Only a name with exactly one dot overrides the project; with more dots the whole
            // text stays the table name under the given project. Example: "p1.t1" reads table t1
            // in project p1.
            if (tableName.contains(".")) {
                String[] parts = tableName.split("\\.");
                if (parts.length == 2) {
                    actualProject = parts[0];
                    actualTable = parts[1];
                }
            }

            // Applied after the split, so an explicit prefix wins over both the argument and the
            // default.
            if (actualProject == null || actualProject.isEmpty()) {
                actualProject = odps.getDefaultProject();
            }

            Table table = odps.tables().get(actualProject, actualTable);
            // Loads the table's metadata before the getters below are read.
            table.reload();
            TableSchema schema = table.getSchema();

            List<QueryResultDTO.ColumnInfo> columns = new ArrayList<>();
            // These three names must match the keys createRow writes, since rows are keyed by
            // column name.
            columns.add(new QueryResultDTO.ColumnInfo("Category", "STRING"));
            columns.add(new QueryResultDTO.ColumnInfo("Field", "STRING"));
            columns.add(new QueryResultDTO.ColumnInfo("Value", "STRING"));

            List<Map<String, Object>> rows = new ArrayList<>();

            rows.add(createRow("Basic Info", "Owner", table.getOwner() != null ? table.getOwner() : ""));
            rows.add(createRow("Basic Info", "Project", actualProject));
            rows.add(createRow("Basic Info", "TableName", actualTable));
            rows.add(createRow("Basic Info", "TableComment", table.getComment() != null ? table.getComment() : ""));

            Date createdTime = table.getCreatedTime();
            Date lastModifiedTime = table.getLastDataModifiedTime();
            rows.add(createRow("Time Info", "CreateTime", createdTime != null ? createdTime.toString() : ""));
            rows.add(createRow("Time Info", "LastModifiedTime", lastModifiedTime != null ? lastModifiedTime.toString() : ""));

            // View is checked before external, so each table gets exactly one label; TableType
            // below uses the same order.
            rows.add(createRow("Storage Info", "InternalTable", table.isVirtualView() ? "NO (View)" : (table.isExternalTable() ? "NO (External)" : "YES")));
            rows.add(createRow("Storage Info", "Size", formatSize(table.getSize())));
            rows.add(createRow("Storage Info", "RecordNum", String.valueOf(table.getRecordNum())));
            rows.add(createRow("Storage Info", "Lifecycle", String.valueOf(table.getLife())));
            rows.add(createRow("Storage Info", "TableType", table.isVirtualView() ? "VIEW" : (table.isExternalTable() ? "EXTERNAL" : "MANAGED")));

            List<Column> regularCols = schema.getColumns();
            // One row per column, with Field holding the column name and Value the type name, plus
            // " | comment" only when the comment is non-empty. Example: a BIGINT column id with
            // comment key gives Value "BIGINT | key".
            for (Column col : regularCols) {
                String colInfo = col.getName() + " | " + col.getTypeInfo().getTypeName();
                if (col.getComment() != null && !col.getComment().isEmpty()) {
                    colInfo += " | " + col.getComment();
                }
                rows.add(createRow("Column", col.getName(), col.getTypeInfo().getTypeName() + 
                    (col.getComment() != null && !col.getComment().isEmpty() ? " | " + col.getComment() : "")));
            }

            List<Column> partCols = schema.getPartitionColumns();
            // Partition columns get their own category in the same format; a table without
            // partitions adds no rows here.
            if (partCols != null && !partCols.isEmpty()) {
                for (Column col : partCols) {
                    rows.add(createRow("Partition Column", col.getName(), col.getTypeInfo().getTypeName() +
                        (col.getComment() != null && !col.getComment().isEmpty() ? " | " + col.getComment() : "")));
                }
            }

            if (extended) {
                // Extended rows are best-effort: a failure logs at debug and keeps the rows
                // already added instead of failing the whole DESC.
                try {
                    rows.add(createRow("Extended Info", "IsArchived", String.valueOf(table.isArchived())));
                    Object storageHandler = table.getStorageHandler();
                    if (storageHandler != null) {
                        rows.add(createRow("Extended Info", "StorageHandler", storageHandler.toString()));
                    }
                    if (table.isExternalTable()) {
                        String location = table.getLocation();
                        if (location != null) {
                            rows.add(createRow("Extended Info", "Location", location));
                        }
                    }
                } catch (Exception e) {
                    log.debug("Failed to get extended info: {}", e.getMessage());
                }
            }

            // The row count is the number of metadata rows built, not the table's record count.
            return new QueryResultDTO(columns, rows, rows.size());
        } catch (Exception e) {
            throw new RuntimeException("获取表结构失败: " + e.getMessage(), e);
        }
    }

    /**
     * A LinkedHashMap keeps the keys in the same order as the three declared columns.
     */
    private Map<String, Object> createRow(String category, String field, String value) {
        Map<String, Object> row = new java.util.LinkedHashMap<>();
        row.put("Category", category);
        row.put("Field", field);
        row.put("Value", value);
        return row;
    }

    /**
     * Picks the largest unit the size reaches, using powers of 1024 and two decimals. Example:
     * 1536 gives "1.50 KB" and 3221225472 gives "3.00 GB". The int products stay in range because
     * 1024^3 is below 2^31.
     */
    private String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", size / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * Adds only the full-scan hint on top of the full overload; a SET for the same key in the SQL
     * still overrides it.
     */
    public String submitSQL(Odps odps, String sql, String project) {
        Map<String, String> defaultHints = new HashMap<>();
        defaultHints.put("odps.sql.allow.fullscan", "true");
        return submitSQL(odps, sql, project, defaultHints);
    }

    /**
     * Submits the SQL offline through a new SQLExecutor, registers the executor for a later
     * getQueryResult, and returns the instance id. A null or empty project means the connection's
     * default. Any failure is rethrown wrapped and registers nothing.
     */
    public String submitSQL(Odps odps, String sql, String project, Map<String, String> extraHints) {
        if (project == null || project.isEmpty()) {
            project = odps.getDefaultProject();
        }

        try {
            Map<String, String> hints = new HashMap<>();
            hints.put("odps.sql.submit.mode", "script");
            if (extraHints != null) {
                hints.putAll(extraHints);
            }

            // Hint precedence rises from the script submit mode, to extraHints, to SET statements
            // parsed out of the SQL, since each later putAll overwrites earlier keys.
            String submitSql = extractSetStatementsAsHints(sql, hints);

            // Clone odps with the target project so SQLExecutor submits
            // the instance to the correct project (cross-project support)
            Odps executorOdps = odps;
            // The caller's client is not changed; a clone carries the other project, so other
            // users of the same odps keep their default.
            if (!project.equals(odps.getDefaultProject())) {
                executorOdps = odps.clone();
                executorOdps.setDefaultProject(project);
            }

            // Rows are read later through the instance tunnel rather than from the task's result
            // text.
            SQLExecutor executor = SQLExecutorBuilder.builder()
                    .odps(executorOdps)
                    .executeMode(ExecuteMode.OFFLINE)
                    .useInstanceTunnel(true)
                    .build();

            // Use a temporary MDC key to capture any early logs, then move them
            // under the real instanceId once it's known.
            String tempMdcKey = "_pending_" + Thread.currentThread().getId() + "_" + System.nanoTime();
            // MDC is per-thread, so this key only tags logs written on this thread while run
            // executes.
            MDC.put("instanceId", tempMdcKey);

            executor.run(submitSql, hints);

            // The instance id becomes the key for the executor map, the log buffer and every later
            // call the caller makes.
            Instance instance = executor.getInstance();
            String instanceId = instance.getId();

            // Transfer any logs captured on the temp key to the real instanceId key
            MDC.put("instanceId", instanceId);
            // When no appender is registered nothing is copied, and the temporary buffer is
            // evicted only when it held lines.
            InstanceLogAppender appender = InstanceLogAppender.getInstance();
            if (appender != null) {
                List<LogLineDTO> pendingLogs = appender.snapshot(tempMdcKey);
                if (!pendingLogs.isEmpty()) {
                    for (LogLineDTO line : pendingLogs) {
                        appender.appendDirect(instanceId, line);
                    }
                    appender.evict(tempMdcKey);
                }
            }

            // Registration happens only after run succeeds, so a failed submit leaves nothing for
            // the cleanup to close.
            activeExecutors.put(instanceId, new ExecutorEntry(executor));
            // The reference comparison tells whether a clone was made; only then does getInstance
            // need a project entry for this id.
            if (executorOdps != odps) {
                instanceProjects.put(instanceId, project);
            }

            log.info("SQL submitted via SQLExecutor: instanceId={}, project={}", instanceId, project);
            return instanceId;
        } catch (Exception e) {
            MDC.remove("instanceId");
            throw new RuntimeException("SQL 提交失败: " + e.getMessage(), e);
        } finally {
            // Clearing the key in every outcome keeps later logs on this thread, which may be
            // pooled, from being filed under this instance.
            MDC.remove("instanceId");
        }
    }

    /**
     * Extract SET statements from SQL and add them as hints.
     * SET statements are parsed and added to the hints map,
     * the remaining SQL (with SET statements removed) is returned.
     *
     * Parsing is done by {@link SettingParser}.
     * Reported parsing issues are logged but do not block execution.
     */
    private String extractSetStatementsAsHints(String sql, Map<String, String> hints) {
        // Settings from the parser overwrite any hint with the same key, and the SQL sent for
        // execution is the parser's remaining query, not the original text.
        SettingParser.ParseResult result = SettingParser.parse(sql);

        // Add parsed settings to hints
        Map<String, String> settings = result.getSettings();
        if (!settings.isEmpty()) {
            hints.putAll(settings);
            if (log.isDebugEnabled()) {
                settings.forEach((k, v) -> log.debug("Extracted SET statement as hint: {}={}", k, v));
            }
        }

        // Log validation warnings (non-blocking)
        List<String> errors = result.getErrors();
        if (errors != null && !errors.isEmpty()) {
            log.warn("SET statement parsing reported {} issue(s): {}", errors.size(), errors);
        }

        return result.getRemainingQuery();
    }

    /**
     * Ids recorded in instanceProjects are looked up in their own project and all others in the
     * connection's default. Every lookup by instance id in this class goes through here.
     */
    Instance getInstance(Odps odps, String instanceId) {
        return odps.instances().get(instanceProjects.getOrDefault(instanceId, odps.getDefaultProject()), instanceId);
    }

    /**
     * Status holds the instance status, and terminationStatus is filled only once TERMINATED: from
     * the named task, or else from the first task with a status in the map's iteration order. Any
     * failure is rethrown wrapped.
     */
    public InstanceStatusDTO getInstanceStatus(Odps odps, String instanceId) {
        try {
            Instance instance = getInstance(odps, instanceId);
            Instance.Status status = instance.getStatus();

            InstanceStatusDTO dto = new InstanceStatusDTO();
            dto.setInstanceId(instanceId);
            dto.setStatus(status.toString());

            if (status == Instance.Status.TERMINATED) {
                // Use getTaskStatus() to get per-task TerminationStatus (Success/Failed/Cancelled)
                Map<String, Instance.TaskStatus> taskStatuses = instance.getTaskStatus();
                // When the named task is absent, the fallback below can report another task's
                // result.
                Instance.TaskStatus taskStatus = taskStatuses.get(TASK_NAME);
                if (taskStatus != null && taskStatus.getStatus() != null) {
                    dto.setTerminationStatus(taskStatus.getStatus().toString());
                } else {
                    // Fallback: pick the first task's status
                    for (Instance.TaskStatus ts : taskStatuses.values()) {
                        if (ts != null && ts.getStatus() != null) {
                            dto.setTerminationStatus(ts.getStatus().toString());
                            break;
                        }
                    }
                }
            }

            return dto;
        } catch (Exception e) {
            throw new RuntimeException("获取实例状态失败: " + e.getMessage(), e);
        }
    }

    /**
     * Get real-time stage-level progress from ODPS Instance.
     * Returns empty list if progress is not available (e.g. instance not started yet).
     */
    public List<InstanceStatusDTO.StageProgressDTO> getInstanceProgress(Odps odps, String instanceId) {
        try {
            Instance instance = getInstance(odps, instanceId);
            // Only the named task is asked. Any lookup error is logged at debug and answered with
            // an empty immutable list, so polling callers see no progress instead of an error.
            java.util.List<Instance.StageProgress> stageProgresses = instance.getTaskProgress(TASK_NAME);
            if (stageProgresses == null || stageProgresses.isEmpty()) {
                return java.util.List.of();
            }
            List<InstanceStatusDTO.StageProgressDTO> stages = new ArrayList<>();
            for (Instance.StageProgress sp : stageProgresses) {
                InstanceStatusDTO.StageProgressDTO dto = new InstanceStatusDTO.StageProgressDTO();
                dto.setName(sp.getName());
                dto.setTotalWorkers(sp.getTotalWorkers());
                dto.setTerminatedWorkers(sp.getTerminatedWorkers());
                dto.setInputRecords(sp.getInputRecords());
                dto.setOutputRecords(sp.getOutputRecords());
                dto.setFinishedPercentage(sp.getFinishedPercentage());
                stages.add(dto);
            }
            return stages;
        } catch (Exception e) {
            log.debug("Failed to get progress for instance {}: {}", instanceId, e.getMessage());
            return java.util.List.of();
        }
    }

    /**
     * Clears earlier tracker state and takes the executor out of activeExecutors, so a repeated
     * call for the same id goes the CSV way; the executor is always closed afterwards. With
     * tracking off it tries once and falls back to CSV only on a transient network error. With
     * tracking on it uses fetchWithRetry and marks the tracker FAILED on other runtime failures.
     */
    public QueryResultDTO getQueryResult(Odps odps, String instanceId) {
        // Clean up tracker at the start of each query
        fetchTracker.remove(instanceId);

        ExecutorEntry entry = activeExecutors.remove(instanceId);
        // No entry means the id was submitted elsewhere, was already fetched, or was removed by
        // the cleanup after the TTL.
        if (entry == null) {
            // Fallback to old CSV parsing for instances not executed via SQLExecutor
            return getQueryResultLegacy(odps, instanceId);
        }

        // Progress tracking disabled — single attempt, CSV fallback on transient error
        if (!fetchProps.isEnabled()) {
            try {
                // Attempt 1 of 1 in phase FETCHING; with tracking off these values only pass
                // through, because the method then writes nothing to the tracker.
                return getQueryResultFromExecutor(entry.executor, instanceId, 1, 1, FetchState.Phase.FETCHING);
            } catch (Exception e) {
                if (isTransientNetworkError(e)) {
                    log.warn("getQueryResult: transient error (retry disabled), CSV fallback for {}: {}", instanceId, e.getMessage());
                    try {
                        // The CSV path looks the instance up again and repeats the Failed and
                        // Cancelled checks before parsing.
                        return getQueryResultLegacy(odps, instanceId);
                    } catch (Exception csvEx) {
                        throw new RuntimeException("获取查询结果失败（已尝试降级）: " + csvEx.getMessage(), csvEx);
                    }
                }
                throw new RuntimeException("获取查询结果失败: " + e.getMessage(), e);
            } finally {
                closeExecutorQuietly(entry.executor);
            }
        }

        try {
            return fetchWithRetry(entry.executor, odps, instanceId);
        } catch (QueryCancelledException e) {
            // Cancellation skips the FAILED marking below and reaches the caller unchanged.
            throw e;
        } catch (RuntimeException e) {
            FetchState curr = fetchTracker.get(instanceId);
            // A terminal state already written, for example by fetchWithRetry, is left as is;
            // otherwise the last attempt and row counts are kept and the phase becomes FAILED with
            // the error message.
            if (curr != null && !curr.isTerminal()) {
                fetchTracker.set(instanceId, FetchState.Phase.FAILED,
                        curr.attempt(), curr.maxAttempts(),
                        curr.rowsRead(), curr.rowsTotal(), curr.boundaryPercent(),
                        "拉取失败: " + e.getMessage());
            }
            throw e;
        } finally {
            closeExecutorQuietly(entry.executor);
        }
    }

    /**
     * Retry wrapper for transient network errors during result fetching.
     * Only retries on transient network errors; other errors propagate immediately.
     * Falls back to CSV legacy parsing if all SDK retries fail.
     */
    QueryResultDTO fetchWithRetry(SQLExecutor executor, Odps odps, String instanceId) {
        // Tries the SDK fetch up to maxAttempts times, reporting FETCHING on the first try and
        // RETRYING after. A non-transient error fails at once and cancellation passes through. A
        // transient error sleeps with doubling backoff before the next try, and no sleep follows
        // the last one. With maxAttempts of zero or less the loop is skipped and the CSV fallback
        // runs at once.
        int maxAttempts = fetchProps.getRetry().getMaxAttempts();
        long backoffBase = fetchProps.getRetry().getBackoffBaseMs();
        Exception lastTransient = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            FetchState.Phase attemptPhase = (attempt == 1) ? FetchState.Phase.FETCHING : FetchState.Phase.RETRYING;
            try {
                return getQueryResultFromExecutor(executor, instanceId, attempt, maxAttempts, attemptPhase);
            } catch (QueryCancelledException e) {
                throw e;
            } catch (Exception e) {
                if (!isTransientNetworkError(e)) {
                    // A non-transient error, such as the SQL failure raised by the status check,
                    // ends the retries immediately without trying CSV.
                    fetchTracker.set(instanceId, FetchState.Phase.FAILED, attempt, maxAttempts,
                            0, -1, 60, "拉取失败");
                    throw new RuntimeException("获取查询结果失败: " + e.getMessage(), e);
                }
                lastTransient = e;
                if (attempt < maxAttempts) {
                    int nextAttempt = attempt + 1;
                    fetchTracker.set(instanceId, FetchState.Phase.RETRYING, nextAttempt, maxAttempts,
                            0, -1, 60, FetchProgressMath.formatFetchMsg(FetchState.Phase.RETRYING, nextAttempt, maxAttempts, 0, -1));
                    try {
                        // The shift gives 2^(attempt-1). Example: with a base of 500 ms, attempt 1
                        // waits 500 ms, attempt 2 waits 1000 ms and attempt 3 waits 2000 ms.
                        long backoffMs = backoffBase * (1L << (attempt - 1));
                        Thread.sleep(backoffMs);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag so callers further up can still see it, then
                        // gives up without the CSV fallback.
                        Thread.currentThread().interrupt();
                        fetchTracker.set(instanceId, FetchState.Phase.FAILED, attempt, maxAttempts, 0, -1, 60, "拉取被中断");
                        throw new RuntimeException("拉取被中断", ie);
                    }
                }
            }
        }

        // SDK fetch retries exhausted -> CSV fallback
        log.warn("fetchWithRetry: all {} attempts failed for {}, falling back to CSV: {}",
                maxAttempts, instanceId, lastTransient != null ? lastTransient.getMessage() : "unknown");
        // Reached only after every attempt failed transiently. On success, DONE records the parsed
        // row count as both rows read and total.
        fetchTracker.set(instanceId, FetchState.Phase.CSV_FALLBACK, maxAttempts, maxAttempts,
                0, -1, 60, "降级到 CSV 通道...");
        try {
            QueryResultDTO r = getQueryResultLegacy(odps, instanceId);
            fetchTracker.set(instanceId, FetchState.Phase.DONE, maxAttempts, maxAttempts,
                    r.getRowCount(), r.getRowCount(), 98, "完成");
            return r;
        } catch (Exception csvEx) {
            fetchTracker.set(instanceId, FetchState.Phase.FAILED, maxAttempts, maxAttempts,
                    0, -1, 60, "拉取失败");
            throw new RuntimeException("获取查询结果失败（已重试 " + maxAttempts + " 次，CSV 降级也失败）: " + csvEx.getMessage(), csvEx);
        }
    }

    /**
     * Check if an exception is a transient network error that should be retried.
     * Walks the full cause chain, matching on exception class names and messages.
     */
    private boolean isTransientNetworkError(Exception e) {
        // Checks each throwable in the cause chain, by simple class name and by lower-cased
        // message substring. Any message mentioning eof or timeout therefore counts. Example: an
        // IOException whose message is "Connection reset by peer" matches through the message, and
        // a wrapped SocketTimeoutException matches through its class name.
        Throwable cause = e;
        while (cause != null) {
            String message = cause.getMessage();
            String className = cause.getClass().getSimpleName();
            if (className.contains("EOFException") || className.contains("ConnectionReset")
                    || className.contains("SocketTimeout") || className.contains("SocketException")) {
                return true;
            }
            if (message != null) {
                String lowerMsg = message.toLowerCase();
                if (lowerMsg.contains("eof") || lowerMsg.contains("connection reset")
                        || lowerMsg.contains("timeout") || lowerMsg.contains("timed out")
                        || lowerMsg.contains("broken pipe")) {
                    return true;
                }
            }
            cause = cause.getCause();
        }
        return false;
    }

    QueryResultDTO getQueryResultFromExecutor(SQLExecutor executor, String instanceId,
                                              int attempt, int maxAttempts, FetchState.Phase phase) throws OdpsException, IOException, Exception {
        // Reads status from the executor's own instance. A Failed task throws with the extracted
        // message and a Cancelled one throws QueryCancelledException, so error text is never read
        // as rows. A still-running instance, or any other or unknown termination status, goes on
        // to read.
        Instance instance = executor.getInstance();
        Instance.Status status = instance.getStatus();
        if (status == Instance.Status.TERMINATED) {
            String terminationStatus = getTaskTerminationStatus(instance);
            if (terminationStatus != null) {
                if ("Failed".equalsIgnoreCase(terminationStatus)) {
                    log.warn("getQueryResult: task FAILED for instance {}", instanceId);
                    String errorMessage = extractFailureMessage(instance);
                    throw new RuntimeException("SQL 执行失败: " +
                            (errorMessage != null && !errorMessage.isBlank() ? errorMessage : "请检查 SQL 或查看 LogView 了解详情"));
                } else if ("Cancelled".equalsIgnoreCase(terminationStatus)) {
                    log.warn("getQueryResult: task CANCELLED for instance {}", instanceId);
                    throw new QueryCancelledException("SQL 执行被取消");
                }
            }
        }

        // With tracking off, every tracker write in this method is skipped.
        boolean trackProgress = fetchProps.isEnabled();

        // A statement without a result set (the SDK gives one to queries only) yields its task
        // result when that is CSV, as for SHOW GRANTS; otherwise an empty result with no columns
        // and a row count of 0.
        if (!executor.hasResultSet()) {
            if (trackProgress) {
                fetchTracker.set(instanceId, FetchState.Phase.DONE, attempt, maxAttempts,
                        0, 0, 98, "完成");
            }
            Instance.Result taskResult = instance.getTaskResultsWithFormat().get(TASK_NAME);
            return taskResult != null && "csv".equalsIgnoreCase(taskResult.getFormat()) ? parseCSV(taskResult.getString()) : new QueryResultDTO(List.of(), List.of(), 0);
        }

        // Try-with-resources closes the result set even when a row conversion throws, and each
        // retry asks the executor for a new one.
        try (ResultSet rs = executor.getResultSet(null, 10000L, null, true)) {
            // The total and the execution time feed the boundary value sent with every progress
            // update; computeExecMillis keeps the time at 1 ms or more.
            long total = FetchProgressMath.safeGetRecordCount(rs);
            long tExec = computeExecMillis(instance);
            int boundary = FetchProgressMath.computeBoundary(tExec, total,
                    fetchProps.getThroughputRowsPerSec());

            if (trackProgress) {
                fetchTracker.set(instanceId, phase, attempt, maxAttempts,
                        0, total, boundary,
                        FetchProgressMath.formatFetchMsg(phase, attempt, maxAttempts, 0, total));
            }

            TableSchema schema = rs.getTableSchema();
            List<QueryResultDTO.ColumnInfo> columns = new ArrayList<>();
            List<TypeInfo> typeInfos = new ArrayList<>();

            // A null schema yields no columns, so each record becomes an empty map but is still
            // counted as a row.
            if (schema != null) {
                for (Column col : schema.getColumns()) {
                    TypeInfo typeInfo = col.getTypeInfo();
                    // A column without type info is labeled STRING, and its null TypeInfo is
                    // passed on to the converter as is.
                    String odpsTypeName = typeInfo != null ? typeInfo.getTypeName() : "STRING";
                    String displayType = mapOdpsTypeToDisplayType(odpsTypeName);
                    columns.add(new QueryResultDTO.ColumnInfo(col.getName(), displayType, odpsTypeName));
                    typeInfos.add(typeInfo);
                }
            }

            // One default converter per fetch formats every cell that is not passed through
            // unchanged.
            OdpsRecordConverter converter = OdpsRecordConverter.defaultConverter();
            List<Map<String, Object>> rows = new ArrayList<>();
            long rowsRead = 0;
            int updateInterval = fetchProps.getRowUpdateInterval();

            for (com.aliyun.odps.data.Record record : rs) {
                Map<String, Object> row = new LinkedHashMap<>();
                // Values are read by position, which matches the order in which columns and
                // typeInfos were filled.
                for (int i = 0; i < columns.size(); i++) {
                    Object value = record.get(i);
                    Object formattedValue = toJsonSafeValue(value, typeInfos.get(i), converter);
                    row.put(columns.get(i).getName(), formattedValue);
                }
                rows.add(row);
                rowsRead++;
                // Progress is written every updateInterval rows rather than per row. Example: an
                // interval of 1000 over 2500 rows writes at 1000 and 2000, then DONE with 2500.
                if (trackProgress && rowsRead % updateInterval == 0) {
                    fetchTracker.set(instanceId, phase, attempt, maxAttempts,
                            rowsRead, total, boundary,
                            FetchProgressMath.formatFetchMsg(phase, attempt, maxAttempts, rowsRead, total));
                }
            }

            log.info("getQueryResult via SQLExecutor: instanceId={}, columns={}, rows={}",
                    instanceId, columns.size(), rows.size());

            if (trackProgress) {
                fetchTracker.set(instanceId, FetchState.Phase.DONE, attempt, maxAttempts,
                        rowsRead, total, boundary, "完成");
            }

            return new QueryResultDTO(columns, rows, rows.size());
        }
    }

    /**
     * Wall time from instance start to end in ms, never below 1; a missing time or a lookup error
     * also gives 1. Example: a start and end 5 seconds apart give 5000.
     */
    private long computeExecMillis(Instance instance) {
        try {
            Date start = instance.getStartTime();
            Date end = instance.getEndTime();
            if (start == null || end == null) return 1;
            return Math.max(end.getTime() - start.getTime(), 1);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Folds ODPS type names into a smaller set of display types. The match is case-insensitive but
     * covers the whole name, so any name not listed, such as a complex type or one carrying
     * parameters, shows as STRING. Example: SMALLINT gives INT and TIMESTAMP_NTZ gives TIMESTAMP.
     */
    private String mapOdpsTypeToDisplayType(String odpsTypeName) {
        if (odpsTypeName == null) return "STRING";
        switch (odpsTypeName.toUpperCase()) {
            case "TINYINT": case "SMALLINT": case "INT": return "INT";
            case "BIGINT": return "BIGINT";
            case "FLOAT": return "FLOAT";
            case "DOUBLE": return "DOUBLE";
            case "DECIMAL": return "DECIMAL";
            case "BOOLEAN": return "BOOLEAN";
            case "DATE": return "DATE";
            case "DATETIME": case "TIMESTAMP": case "TIMESTAMP_NTZ": return "TIMESTAMP";
            case "BLOB": return "BLOB";
            case "BINARY": return "BINARY";
            default: return "STRING";
        }
    }

    /**
     * Leaves null, strings, booleans and non-decimal numbers as they are, and returns a blob's
     * reference. A BigDecimal is written as plain text, so 1E+3 becomes "1000" and no digits are
     * lost to a JSON double. Everything else, such as dates or complex values, is formatted by the
     * SDK converter using the column's type.
     */
    private Object toJsonSafeValue(Object value, TypeInfo typeInfo, OdpsRecordConverter converter) {
        if (value == null) return null;
        if (value instanceof Blob blob) return blob.getReference();
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
            return value;
        }
        return converter.formatObject(value, typeInfo);
    }

    /**
     * Parses the named task's result text as CSV, after the same Failed and Cancelled checks as
     * the executor path; a missing or blank result gives an empty result with no columns. Every
     * exception thrown inside, the cancellation one included, leaves wrapped in a
     * RuntimeException.
     */
    QueryResultDTO getQueryResultLegacy(Odps odps, String instanceId) {
        try {
            Instance instance = getInstance(odps, instanceId);
            
            // Check task termination status
            Instance.Status status = instance.getStatus();
            if (status == Instance.Status.TERMINATED) {
                String terminationStatus = getTaskTerminationStatus(instance);
                if (terminationStatus != null) {
                    if ("Failed".equalsIgnoreCase(terminationStatus)) {
                        log.warn("getQueryResult: task FAILED for instance {}, refusing to parse error text as CSV", instanceId);
                        String errorMessage = extractFailureMessage(instance);
                        throw new RuntimeException(
                            "SQL 执行失败: " + (errorMessage != null && !errorMessage.isBlank() ? errorMessage : "请检查 SQL 或查看 LogView 了解详情")
                        );
                    } else if ("Cancelled".equalsIgnoreCase(terminationStatus)) {
                        log.warn("getQueryResult: task CANCELLED for instance {}", instanceId);
                        throw new QueryCancelledException("SQL 执行被取消");
                    }
                }
            }

            Map<String, String> results = instance.getTaskResults();
            String csv = results.get(TASK_NAME);
            if (csv == null || csv.isBlank()) {
                log.info("getQueryResultLegacy: no CSV result for instance {}", instanceId);
                return new QueryResultDTO(List.of(), List.of(), 0);
            }
            QueryResultDTO result = parseCSV(csv);
            log.info("getQueryResultLegacy: instanceId={}, columns={}, rows={}",
                    instanceId, result.getColumns().size(), result.getRowCount());
            return result;
        } catch (Exception e) {
            throw new RuntimeException("获取查询结果失败: " + e.getMessage(), e);
        }
    }

    /**
     * The private overload reports its own failures as null, so this wrap only sees errors from
     * looking the instance up by id.
     */
    public String getTaskTerminationStatus(Odps odps, String instanceId) {
        try {
            Instance instance = getInstance(odps, instanceId);
            return getTaskTerminationStatus(instance);
        } catch (Exception e) {
            throw new RuntimeException("获取任务终止状态失败: " + e.getMessage(), e);
        }
    }

    /**
     * Extract failure message from ODPS Instance.
     * Tries multiple sources: task results, task summary, task status details.
     */
    public String extractFailureMessage(Odps odps, String instanceId) {
        // Resolves the instance by id and defers to the private overload, which returns a message
        // in every case.
        try {
            Instance instance = getInstance(odps, instanceId);
            return extractFailureMessage(instance);
        } catch (Exception e) {
            throw new RuntimeException("提取失败信息失败: " + e.getMessage(), e);
        }
    }

    /**
     * Cancel/terminate a running or pending ODPS instance.
     */
    public void cancelInstance(Odps odps, String instanceId) {
        try {
            Instance instance = getInstance(odps, instanceId);
            instance.stop();
            log.info("Instance cancelled: {}", instanceId);
        } catch (Exception e) {
            // ODPS-0424151: Task is already terminated — treat as success
            String msg = e.getMessage();
            if (msg != null && msg.contains("ODPS-0424151")) {
                log.debug("Instance already terminated, skip cancel: {}", instanceId);
                return;
            }
            // Any other failure, a missing instance included, is rethrown with its message.
            throw new RuntimeException("取消查询失败: " + msg, e);
        }
    }

    /**
     * Get Logview info for an instance: URL, status, timing, task summary, and stage progress.
     * If a single part fails, returns whatever info is available without throwing.
     */
    public LogviewInfoDTO getLogviewInfo(Odps odps, String instanceId) {
        // Only the instance lookup and the status read can fail the whole call; each later section
        // has its own catch and leaves its fields unset on error. For a terminated instance the
        // status shows the task-level result, such as Failed, instead of TERMINATED whenever that
        // can be read.
        try {
            Instance instance = getInstance(odps, instanceId);
            LogviewInfoDTO dto = new LogviewInfoDTO();
            dto.setInstanceId(instanceId);

            // Status
            Instance.Status status = instance.getStatus();
            String displayStatus = status.toString();

            // If terminated, get task-level termination status for more accurate state
            if (status == Instance.Status.TERMINATED) {
                String taskStatus = getTaskTerminationStatus(instance);
                if (taskStatus != null) {
                    displayStatus = taskStatus;
                }
            }
            dto.setStatus(displayStatus);

            // Timing — safe access, wrapped individually
            try {
                java.util.Date startDate = instance.getStartTime();
                java.util.Date endDate = instance.getEndTime();
                // Duration is set only when both times exist, so a running instance gets a start
                // time alone.
                if (startDate != null) {
                    dto.setStartTime(startDate.getTime());
                }
                if (endDate != null) {
                    dto.setEndTime(endDate.getTime());
                    if (startDate != null) {
                        dto.setDuration(endDate.getTime() - startDate.getTime());
                    }
                }
            } catch (Exception e) {
                log.debug("Failed to get timing for {}: {}", instanceId, e.getMessage());
            }

            // Logview URL
            try {
                LogView logView = new LogView(odps);
                String logviewUrl = logView.generateLogView(instance, 24);
                dto.setLogviewUrl(logviewUrl);
            } catch (Exception e) {
                log.debug("Failed to generate logview URL: {}", e.getMessage());
            }

            // Task summary: default task name first
            try {
                // The JSON summary is preferred, with the plain summary text as fallback, and
                // blank values count as absent. Other tasks are tried in map order only when the
                // named task gave nothing, and the first non-blank one wins.
                Instance.TaskSummary summary = instance.getTaskSummary(TASK_NAME);
                if (summary != null) {
                    String summaryText = summary.getJsonSummary();
                    if (summaryText == null || summaryText.isBlank()) {
                        summaryText = summary.getSummaryText();
                    }
                    if (summaryText != null && !summaryText.isBlank()) {
                        dto.setTaskSummary(summaryText);
                    }
                }
                if (dto.getTaskSummary() == null) {
                    // Fallback: iterate all task names
                    Map<String, Instance.TaskStatus> taskStatuses = instance.getTaskStatus();
                    if (taskStatuses != null) {
                        for (String taskName : taskStatuses.keySet()) {
                            if (TASK_NAME.equals(taskName)) continue;
                            try {
                                Instance.TaskSummary ts = instance.getTaskSummary(taskName);
                                if (ts != null) {
                                    String summaryText = ts.getJsonSummary();
                                    if (summaryText == null || summaryText.isBlank()) {
                                        summaryText = ts.getSummaryText();
                                    }
                                    if (summaryText != null && !summaryText.isBlank()) {
                                        dto.setTaskSummary(summaryText);
                                        break;
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception e) {
                log.debug("Failed to get task summary for {}: {}", instanceId, e.getMessage());
            }

            // Stage progress (per-stage worker progress + record counts)
            try {
                // Falls back to the first other task with a non-empty stage list; if none has one,
                // stages stays unset.
                List<Instance.StageProgress> stageProgresses = instance.getTaskProgress(TASK_NAME);
                if (stageProgresses == null || stageProgresses.isEmpty()) {
                    // Fallback: iterate all task names
                    Map<String, Instance.TaskStatus> taskStatuses = instance.getTaskStatus();
                    if (taskStatuses != null) {
                        for (String taskName : taskStatuses.keySet()) {
                            if (TASK_NAME.equals(taskName)) continue;
                            try {
                                stageProgresses = instance.getTaskProgress(taskName);
                                if (stageProgresses != null && !stageProgresses.isEmpty()) break;
                            } catch (Exception ignored) {}
                        }
                    }
                }

                if (stageProgresses != null && !stageProgresses.isEmpty()) {
                    java.util.List<LogviewInfoDTO.StageInfo> stages = new java.util.ArrayList<>();
                    for (Instance.StageProgress sp : stageProgresses) {
                        LogviewInfoDTO.StageInfo si = new LogviewInfoDTO.StageInfo();
                        si.setName(sp.getName());
                        si.setTotalWorkers(sp.getTotalWorkers());
                        si.setTerminatedWorkers(sp.getTerminatedWorkers());
                        si.setInputRecords(sp.getInputRecords());
                        si.setOutputRecords(sp.getOutputRecords());
                        si.setFinishedPercentage(sp.getFinishedPercentage());
                        stages.add(si);
                    }
                    dto.setStages(stages);
                }
            } catch (Exception e) {
                log.debug("Failed to get stage progress for {}: {}", instanceId, e.getMessage());
                // Don't throw — other Logview info should still return
            }

            // Task detail JSON
            try {
                // Try default task name first, then fallback to iterating task statuses
                String taskDetailJson = instance.getTaskDetailJson(TASK_NAME);
                if (taskDetailJson != null && !taskDetailJson.isBlank()) {
                    dto.setTaskDetailJson(taskDetailJson);
                }
                // Same fallback as the summary: other tasks in map order, the first non-blank JSON
                // wins, and each task's own error is ignored.
                if (dto.getTaskDetailJson() == null) {
                    Map<String, Instance.TaskStatus> taskStatuses = instance.getTaskStatus();
                    if (taskStatuses != null) {
                        for (String taskName : taskStatuses.keySet()) {
                            if (TASK_NAME.equals(taskName)) continue;
                            try {
                                taskDetailJson = instance.getTaskDetailJson(taskName);
                                if (taskDetailJson != null && !taskDetailJson.isBlank()) {
                                    dto.setTaskDetailJson(taskDetailJson);
                                    break;
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception e) {
                log.debug("Failed to get task detail json for {}: {}", instanceId, e.getMessage());
            }

            return dto;
        } catch (Exception e) {
            throw new RuntimeException("获取 Logview 信息失败: " + e.getMessage(), e);
        }
    }

    /**
     * Get task termination status for a TERMINATED instance.
     * Returns "Success", "Failed", "Cancelled", or null if cannot be determined.
     *
     * Falls back to the first task with a status when the default task name has none.
     */
    private String getTaskTerminationStatus(Instance instance) {
        // Returns the named task's status, else the first non-null status in map order, else null.
        // Errors are logged at debug and also give null, and callers treat null as neither Failed
        // nor Cancelled and go on.
        try {
            // Use getTaskStatus() for reliable per-task TerminationStatus
            Map<String, Instance.TaskStatus> taskStatuses = instance.getTaskStatus();
            if (taskStatuses == null || taskStatuses.isEmpty()) {
                return null;
            }
            // First try the default task name
            Instance.TaskStatus taskStatus = taskStatuses.get(TASK_NAME);
            if (taskStatus != null && taskStatus.getStatus() != null) {
                return taskStatus.getStatus().toString();
            }
            // Fallback: pick the first task's status
            for (Instance.TaskStatus ts : taskStatuses.values()) {
                if (ts != null && ts.getStatus() != null) {
                    return ts.getStatus().toString();
                }
            }
        } catch (Exception e) {
            log.debug("Failed to get task termination status: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Extract the actual failure/error message from a failed ODPS instance.
     * Tries task results, task summary, and task status details as fallbacks.
     */
    private String extractFailureMessage(Instance instance) {
        // 1. Try task results (may contain the error message)
        try {
            // Sources are tried in order, each in its own try so one failing lookup does not stop
            // the next: task results (named task, then any other), the named task's summary, other
            // tasks' summaries, a line naming the first FAILED task, then a generic text with the
            // instance id. The result is never null.
            Map<String, String> taskResults = instance.getTaskResults();
            if (taskResults != null) {
                // Check default task name first
                String resultText = taskResults.get(TASK_NAME);
                if (resultText != null && !resultText.isBlank()) {
                    return resultText;
                }
                // Check all task results
                for (Map.Entry<String, String> entry : taskResults.entrySet()) {
                    if (!TASK_NAME.equals(entry.getKey()) && entry.getValue() != null
                            && !entry.getValue().isBlank()) {
                        return entry.getValue();
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to extract failure message from task results: {}", e.getMessage());
        }

        // 2. Try task summary of the default task
        try {
            Instance.TaskSummary summary = instance.getTaskSummary(TASK_NAME);
            if (summary != null) {
                String summaryText = summary.getJsonSummary();
                if (summaryText == null || summaryText.isBlank()) {
                    summaryText = summary.getSummaryText();
                }
                if (summaryText != null && !summaryText.isBlank()) {
                    return summaryText;
                }
            }
        } catch (Exception e) {
            log.debug("Failed to extract failure message from task summary: {}", e.getMessage());
        }

        // 3. Try iterating all task summaries
        try {
            Map<String, Instance.TaskStatus> taskStatuses = instance.getTaskStatus();
            if (taskStatuses != null) {
                for (Map.Entry<String, Instance.TaskStatus> entry : taskStatuses.entrySet()) {
                    String taskName = entry.getKey();
                    if (TASK_NAME.equals(taskName)) continue;
                    try {
                        Instance.TaskSummary summary = instance.getTaskSummary(taskName);
                        if (summary != null) {
                            String text = summary.getJsonSummary();
                            if (text == null || text.isBlank()) text = summary.getSummaryText();
                            if (text != null && !text.isBlank()) return text;
                        }
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            log.debug("Failed to iterate task statuses for error extraction: {}", e.getMessage());
        }

        // 4. Try to get error from instance status details
        try {
            Map<String, Instance.TaskStatus> taskStatuses = instance.getTaskStatus();
            if (taskStatuses != null) {
                for (Map.Entry<String, Instance.TaskStatus> entry : taskStatuses.entrySet()) {
                    Instance.TaskStatus ts = entry.getValue();
                    // The status text is compared ignoring case.
                    if (ts != null && ts.getStatus() != null
                            && "FAILED".equalsIgnoreCase(ts.getStatus().toString())) {
                        return "Task '" + entry.getKey() + "' terminated with status: FAILED (instanceId: " + instance.getId() + ")";
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to get task status details: {}", e.getMessage());
        }

        // 5. All fallbacks exhausted — return a friendly generic message
        log.warn("extractFailureMessage: all fallbacks exhausted for instance {}", instance.getId());
        return "SQL execution failed. No detailed error message available from ODPS instance "
                + instance.getId() + ". Please check LogView for details.";
    }


    /**
     * The first CSV record names the columns, and each later record becomes a row keyed by those
     * names, with cell text passed through smartConvert. Column types start as STRING and are
     * refined from the values seen. Parse errors are logged and rethrown wrapped.
     */
    private QueryResultDTO parseCSV(String csv) {
        if (csv == null || csv.isBlank()) {
            return new QueryResultDTO(List.of(), List.of(), 0);
        }

        try (CSVReader reader = new CSVReader(new StringReader(csv))) {
            // Read header
            String[] headerNames = reader.readNext();
            if (headerNames == null) {
                return new QueryResultDTO(List.of(), List.of(), 0);
            }

            List<QueryResultDTO.ColumnInfo> columns = new ArrayList<>();
            for (String name : headerNames) {
                // Header names are trimmed; two columns with the same name share one key, so the
                // later one's value replaces the earlier one in each row map.
                columns.add(new QueryResultDTO.ColumnInfo(name != null ? name.trim() : "", "STRING"));
            }

            List<Map<String, Object>> rows = new ArrayList<>();
            String[] values;
            
            // Track data types for each column by scanning all rows
            String[] detectedTypes = new String[columns.size()];
            Arrays.fill(detectedTypes, "STRING"); // Default to STRING
            
            while ((values = reader.readNext()) != null) {
                Map<String, Object> row = new LinkedHashMap<>();
                
                for (int j = 0; j < columns.size(); j++) {
                    // Short records are padded with empty text for missing cells, and cells beyond
                    // the header are dropped, so each row holds only the header's keys.
                    String val = (j < values.length) ? values[j].trim() : "";
                    Object convertedValue = typeConverter.smartConvert(val);
                    row.put(columns.get(j).getName(), convertedValue);
                    
                    // Detect type from each non-null value
                    if (convertedValue != null) {
                        // Null values leave the detected type alone, so a column holding only
                        // nulls stays STRING.
                        String javaType = convertedValue.getClass().getSimpleName();
                        String odpsType = mapJavaTypeToOdpsType(javaType);
                        
                        // Upgrade from STRING or to a wider numeric type
                        if (shouldUpgradeType(detectedTypes[j], odpsType)) {
                            // Example: values converting to Integer, then Long, then Double take
                            // the column from STRING to INT, to BIGINT, to DOUBLE. A later value
                            // that converts to String does not bring it back to STRING.
                            detectedTypes[j] = odpsType;
                        }
                    }
                }
                rows.add(row);
            }
            
            // Apply detected types to columns
            for (int i = 0; i < columns.size(); i++) {
                // Types are applied only after all rows are read, so each column reflects every
                // value seen.
                columns.get(i).setType(detectedTypes[i]);
            }

            return new QueryResultDTO(columns, rows, rows.size());
            
        } catch (Exception e) {
            log.error("Failed to parse CSV", e);
            throw new RuntimeException("CSV 解析失败：" + e.getMessage(), e);
        }
    }

    /**
     * Map Java type names to ODPS/JDBC type names.
     */
    private String mapJavaTypeToOdpsType(String javaType) {
        // Matches simple class names, so java.util.Date and java.sql.Date both map to DATE and
        // byte arrays appear as "byte[]"; any other class, String included, maps to STRING.
        return switch (javaType) {
            case "Byte", "Short", "Integer" -> "INT";
            case "Long" ->  "BIGINT";
            case "Float" ->  "FLOAT";
            case "Double" ->  "DOUBLE";
            case "BigDecimal" ->  "DECIMAL";
            case "Boolean" ->  "BOOLEAN";
            case "Date" ->  "DATE";
            case "Timestamp" ->  "TIMESTAMP";
            case "byte[]" ->  "BINARY";
            default -> "STRING";
        };
    }

    /**
     * Check if we should upgrade the column type.
     * Upgrades from STRING to more specific types.
     * Upgrades from narrower to wider numeric types.
     */
    private boolean shouldUpgradeType(String currentType, String newType) {
        // Always upgrade from STRING
        if (currentType.equals("STRING")) {
            // From STRING any type is taken, so the first non-null value sets the starting type.
            return true;
        }
        
        // Numeric widening
        if (currentType.equals("BIGINT")) {
            // Widening moves only along these steps: INT to BIGINT, DOUBLE or DECIMAL; BIGINT to
            // FLOAT, DOUBLE or DECIMAL; FLOAT to DOUBLE. Nothing moves a DOUBLE, DECIMAL, BOOLEAN,
            // DATE, TIMESTAMP or BINARY column.
            if (newType.equals("DOUBLE") || newType.equals("DECIMAL") || newType.equals("FLOAT")) {
                return true;
            }
        }
        
        if (currentType.equals("INT")) {
            if (newType.equals("BIGINT") || newType.equals("DOUBLE") || newType.equals("DECIMAL")) {
                return true;
            }
        }
        
        if (currentType.equals("FLOAT")) {
            if (newType.equals("DOUBLE")) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Save query result to history
     */
    public void saveHistoryResult(String instanceId, String sql, String connectionId) {
        // Writes a success record with empty result JSON, zero rows and zero duration, so no
        // result data is stored here. Failures only log a warning.
        try {
            QueryHistoryRepository.QueryHistoryEntity entity = new QueryHistoryRepository.QueryHistoryEntity();
            entity.setId(instanceId);
            entity.setSqlText(sql);
            entity.setColumnsJson("[]");
            entity.setRowsJson("[]");
            entity.setRowCount(0);
            entity.setDuration(0);
            entity.setTimestamp(System.currentTimeMillis());
            entity.setStatus("success");
            entity.setConnectionId(connectionId);  // Set connection ID
            entity.setLogviewUrl(null);

            queryHistoryRepository.save(entity);
            log.debug("Query history saved: instanceId={}, connectionId={}", instanceId, connectionId);
        } catch (Exception e) {
            log.warn("Failed to save query history: {}", e.getMessage());
            // Don't throw - history save failure shouldn't block the query
        }
    }

    /**
     * Save query result to history with logview URL
     */
    public void saveHistoryResultWithLogview(String instanceId, String sql, String connectionId, String logviewUrl) {
        // Same record as saveHistoryResult, except that the Logview URL is stored at once.
        try {
            QueryHistoryRepository.QueryHistoryEntity entity = new QueryHistoryRepository.QueryHistoryEntity();
            entity.setId(instanceId);
            entity.setSqlText(sql);
            entity.setColumnsJson("[]");
            entity.setRowsJson("[]");
            entity.setRowCount(0);
            entity.setDuration(0);
            entity.setTimestamp(System.currentTimeMillis());
            entity.setStatus("success");
            entity.setConnectionId(connectionId);
            entity.setLogviewUrl(logviewUrl);  // Set logview URL immediately

            queryHistoryRepository.save(entity);
            log.debug("Query history saved with logview: instanceId={}, connectionId={}, logviewUrl={}",
                    instanceId, connectionId, logviewUrl != null ? "present" : "null");
        } catch (Exception e) {
            log.warn("Failed to save query history: {}", e.getMessage());
            // Don't throw - history save failure shouldn't block the query
        }
    }

    /**
     * Update history record with logview URL
     */
    public void updateHistoryLogview(String instanceId, String logviewUrl) {
        try {
            // A missing record is skipped without a log line, unlike the result and failure
            // updates, which warn.
            QueryHistoryRepository.QueryHistoryEntity entity = queryHistoryRepository.findById(instanceId);
            if (entity != null) {
                entity.setLogviewUrl(logviewUrl);
                queryHistoryRepository.save(entity);
                log.debug("Query history logview updated: instanceId={}", instanceId);
            }
        } catch (Exception e) {
            log.warn("Failed to update query history logview: {}", e.getMessage());
        }
    }

    /**
     * Save initial history record
     * Includes: instanceId, sql_text, logview_url, connectionId, status="running"
     */
    public void saveInitialHistoryRecord(String instanceId, String sql, String connectionId, String logviewUrl) {
        // Starts a running record whose timestamp is later used by updateHistoryWithResult and
        // updateHistoryFailure to compute duration, so it has to be saved before either of them
        // runs.
        try {
            QueryHistoryRepository.QueryHistoryEntity entity = new QueryHistoryRepository.QueryHistoryEntity();
            entity.setId(instanceId);
            entity.setSqlText(sql);
            entity.setColumnsJson("[]");  // Initial values
            entity.setRowsJson("[]");
            entity.setRowCount(0);
            entity.setDuration(0);  // Will be updated on completion
            entity.setTimestamp(System.currentTimeMillis());
            entity.setStatus("running");  // Initial status
            entity.setConnectionId(connectionId);
            entity.setLogviewUrl(logviewUrl);

            queryHistoryRepository.save(entity);
            // The log line shows at most the first 50 characters of the SQL.
            log.debug("Initial history record saved: instanceId={}, sql={}", instanceId, sql.substring(0, Math.min(50, sql.length())));
        } catch (Exception e) {
            log.warn("Failed to save initial history record: {}", e.getMessage());
        }
    }

    /**
     * Update history record with query result
     * Includes: status="success" and actual duration/execution time
     * Both timing and status are saved in the same update
     */
    public void updateHistoryWithResult(String instanceId, QueryResultDTO result) {
        try {
            QueryHistoryRepository.QueryHistoryEntity entity = queryHistoryRepository.findById(instanceId);
            if (entity != null) {
                // Calculate execution time from timestamp to now
                long startTime = entity.getTimestamp();
                // Duration runs from when the record was saved to now, so it includes result
                // fetching as well as execution. Example: saved at 1000 ms and updated at 6500 ms
                // gives 5500.
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;

                // Serialize column info and rows
                String columnsJson = objectMapper.writeValueAsString(result.getColumns());
                // A serialization error jumps to the catch below before save, so the stored record
                // stays as it was.
                String rowsJson = objectMapper.writeValueAsString(result.getRows());

                // Update entity with result data
                entity.setColumnsJson(columnsJson);
                entity.setRowsJson(rowsJson);
                entity.setRowCount(result.getRowCount());
                entity.setDuration(duration);  // Save execution time
                entity.setStatus("success");   // Update status

                queryHistoryRepository.save(entity);
                log.debug("History record updated with result: instanceId={}, rowCount={}, duration={}ms",
                        instanceId, result.getRowCount(), duration);
            } else {
                log.warn("History record not found for update: instanceId={}", instanceId);
            }
        } catch (Exception e) {
            log.warn("Failed to update history record with result: {}", e.getMessage());
        }
    }

    /**
     * Update history record with failure status and error message.
     */
    public void updateHistoryFailure(String instanceId, String errorMessage, String logviewUrl) {
        // Computes duration from the saved timestamp as updateHistoryWithResult does, and leaves
        // the stored result JSON as it was. The Logview URL is replaced only by a non-blank one.
        try {
            QueryHistoryRepository.QueryHistoryEntity entity = queryHistoryRepository.findById(instanceId);
            if (entity != null) {
                long startTime = entity.getTimestamp();
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;

                entity.setDuration(duration);
                entity.setStatus("failed");
                entity.setError(errorMessage);
                // Update logview URL if provided
                if (logviewUrl != null && !logviewUrl.isBlank()) {
                    entity.setLogviewUrl(logviewUrl);
                }

                queryHistoryRepository.save(entity);
                log.debug("History record updated with failure: instanceId={}, duration={}ms", instanceId, duration);
            } else {
                log.warn("History record not found for failure update: instanceId={}", instanceId);
            }
        } catch (Exception e) {
            log.warn("Failed to update history record with failure: {}", e.getMessage());
        }
    }

    /**
     * Close errors are logged at debug and dropped, so they never hide the fetch result or its
     * exception.
     */
    private void closeExecutorQuietly(SQLExecutor executor) {
        try {
            if (executor != null) {
                executor.close();
            }
        } catch (Exception e) {
            log.debug("Failed to close SQLExecutor: {}", e.getMessage());
        }
    }

    /**
     * Every five minutes, closes and drops executors that are older than the TTL and were never
     * fetched. Removing through the iterator is allowed on ConcurrentHashMap, whose weakly
     * consistent iteration tolerates submits and fetches running at the same time.
     */
    @Scheduled(fixedRate = 300000)
    public void cleanupStaleExecutors() {
        long now = System.currentTimeMillis();
        var it = activeExecutors.entrySet().iterator();
        int cleaned = 0;
        while (it.hasNext()) {
            var entry = it.next();
            // The comparison is strictly greater than, so an entry exactly at the TTL waits for
            // the next run.
            if (now - entry.getValue().createdAt > EXECUTOR_TTL_MS) {
                closeExecutorQuietly(entry.getValue().executor);
                it.remove();
                cleaned++;
                log.info("Cleaned up stale executor: instanceId={}", entry.getKey());
            }
        }
        if (cleaned > 0) {
            log.info("Cleaned up {} stale executors, {} remaining", cleaned, activeExecutors.size());
        }
    }
}
