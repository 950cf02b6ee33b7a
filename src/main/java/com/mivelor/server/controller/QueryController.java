/*
 * Drives the MaxCompute query lifecycle over HTTP: submit, poll status and stage progress, read
 * fetch progress, fetch results, cancel, get the logview and stream backend logs. Most endpoints
 * resolve an Odps client from the X-Connection-Id header through ConnectionService and then
 * delegate to QueryService. The intended client flow is execute, which returns an instance id,
 * then status and progress polling, then result. DESC statements skip submission: execute returns
 * a synthetic id, and the result endpoint runs the statement itself when that id arrives with the
 * sql parameter. A history record is written at submit time and updated at result time, and
 * failures there are only logged.
 */
package com.mivelor.server.controller;

import com.aliyun.odps.Odps;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.ExecuteSQLRequest;
import com.mivelor.server.dto.FetchStatusDTO;
import com.mivelor.server.dto.InstanceStatusDTO;
import com.mivelor.server.dto.LogviewInfoDTO;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.service.AsyncQueryService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;
import com.mivelor.server.service.SqlFileSystemService;
import com.mivelor.server.service.query.FetchProgressTracker;
import com.mivelor.server.service.query.FetchState;
import com.mivelor.server.service.query.InstanceLogStreamer;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/api/v1/queries")
@Tag(name = "查询管理", description = "MaxCompute SQL 查询管理 API")
public class QueryController {

    private static final Logger log = LoggerFactory.getLogger(QueryController.class);

    private final QueryService queryService;
    private final ConnectionService connectionService;
    /**
     * Backs the blocking execute-async endpoint. The other endpoints use the submit-then-poll flow
     * through QueryService.
     */
    private final AsyncQueryService asyncQueryService;
    private final SqlFileSystemService sqlFileSystemService;

    /**
     * These two are field-injected, unlike the constructor-injected services, so Spring sets them
     * after the constructor has run.
     */
    @Autowired
    private FetchProgressTracker fetchTracker;

    @Autowired
    private InstanceLogStreamer logStreamer;

    public QueryController(QueryService queryService, ConnectionService connectionService,
                           AsyncQueryService asyncQueryService,
                           SqlFileSystemService sqlFileSystemService) {
        this.queryService = queryService;
        this.connectionService = connectionService;
        this.asyncQueryService = asyncQueryService;
        this.sqlFileSystemService = sqlFileSystemService;
    }

    /**
     * Returns as soon as the job is submitted; results are fetched later through the
     * instance-scoped endpoints.
     */
    @PostMapping("/execute")
    @Operation(summary = "同步执行查询", description = "提交 SQL 查询并返回实例 ID（异步轮询模式）")
    public ApiResponse<Map<String, String>> executeSQL(@RequestHeader("X-Connection-Id") String connectionId,
                                                        @RequestBody ExecuteSQLRequest req) {
        // Execution snapshot: save current file state before execution
        if (req.getFilePath() != null && !req.getFilePath().isEmpty()) {
            // Snapshot errors are caught and logged, so a snapshot problem never stops the query
            // from being submitted.
            try {
                if (req.getFileContent() != null) {
                    // Frontend provided content upfront — write to disk + save snapshot
                    String desc = "执行前: " + req.getSql().substring(0, Math.min(60, req.getSql().length()));
                    // The description keeps only the first 60 characters of the SQL, with Math.min
                    // guarding shorter text; a 200-character statement contributes characters 0 to
                    // 59.
                    sqlFileSystemService.writeFileAndSnapshot(req.getFilePath(), req.getFileContent(), "pre-execution", desc);
                } else {
                    // No content from frontend — read from disk (fallback)
                    String content = sqlFileSystemService.readFile(req.getFilePath());
                    // When the file cannot be read (null content), no snapshot is taken and
                    // execution continues.
                    if (content != null) {
                        String desc = "执行前: " + req.getSql().substring(0, Math.min(60, req.getSql().length()));
                        sqlFileSystemService.createSnapshot(req.getFilePath(), content, "pre-execution", desc);
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to create pre-execution snapshot for {}: {}", req.getFilePath(), e.getMessage());
            }
        }

        Odps odps = connectionService.getClient(connectionId);

        // DESC 语句不提交实例，返回伪实例 ID，结果在获取时直接执行
        if (queryService.isDescStatement(req.getSql())) {
            // The id is "DESC-" plus the first 8 characters of a random UUID string. Nothing is
            // stored under it, so getResult must be sent the SQL again to produce the output.
            String instanceId = "DESC-" + java.util.UUID.randomUUID().toString().substring(0, 8);
            return ApiResponse.ok(Map.of("instanceId", instanceId, "type", "desc"));
        }

        // Only non-DESC statements reach here and become a real instance whose id the client polls
        // with.
        String instanceId = queryService.submitSQL(odps, req.getSql(), req.getProject());

        // 将实例 ID 放入 MDC，后续日志自动携带
        org.slf4j.MDC.put("instanceId", instanceId);

        // The finally block clears the MDC entry put just above, so the id does not stay on this
        // request thread after it returns.
        try {
            // Get logview URL
            String logviewUrl = null;
            // A failed logview lookup leaves logviewUrl null, which saves the history record
            // without it and omits the key from the response.
            try {
                com.mivelor.server.dto.LogviewInfoDTO logviewInfo = queryService.getLogviewInfo(odps, instanceId);
                logviewUrl = logviewInfo.getLogviewUrl();
            } catch (Exception e) {
                log.warn("Failed to get logview URL for instanceId={}: {}", instanceId, e.getMessage());
            }

            // Save initial history record immediately (synchronous, no delay)
            try {
                // The history row is saved synchronously before the response, so it already exists
                // when getResult later updates it with the result.
                queryService.saveInitialHistoryRecord(instanceId, req.getSql(), connectionId, logviewUrl);
                log.info("Initial history record saved: instanceId={}, sql={}", instanceId, req.getSql().substring(0, Math.min(50, req.getSql().length())));
            } catch (Exception e) {
                log.warn("Failed to save initial history record for instanceId={}: {}", instanceId, e.getMessage());
            }

            // A mutable HashMap is used so logviewUrl is added only when present, because Map.of
            // rejects null values.
            Map<String, String> result = new java.util.HashMap<>();
            result.put("instanceId", instanceId);
            if (logviewUrl != null) {
                result.put("logviewUrl", logviewUrl);
            }

            return ApiResponse.ok(result);
        } finally {
            // 执行完成后清除 MDC
            org.slf4j.MDC.remove("instanceId");
        }
    }

    @PostMapping("/execute-async")
    @Operation(summary = "异步执行查询", description = "提交 SQL 查询并等待结果返回（使用 CompletableFuture，默认超时 300 秒）")
    public CompletableFuture<ApiResponse<Map<String, Object>>> executeSQLAsync(
            @RequestHeader("X-Connection-Id") String connectionId,
            @RequestBody ExecuteSQLRequest req) {

        Odps odps = connectionService.getClient(connectionId);

        // The 300 passed here is the timeout named in the operation description, and the HTTP
        // response waits until the future completes.
        return asyncQueryService.submitAndExecute(odps, req.getSql(), req.getProject(), 300L)
                .thenApply(result -> ApiResponse.ok(Map.of(
                    "columns", result.getColumns(),
                    "rows", result.getRows(),
                    "rowCount", result.getRowCount()
                )))
                .exceptionally(ex -> {
                    // Any exceptional completion of the future becomes an error ApiResponse, so
                    // the returned future itself completes normally.
                    log.error("异步查询失败", ex);
                    return ApiResponse.error(ex.getMessage());
                });
    }

    @GetMapping("/{instanceId}/status")
    public ApiResponse<InstanceStatusDTO> getStatus(@RequestHeader("X-Connection-Id") String connectionId,
                                                      @PathVariable String instanceId) {
        // Same MDC put/remove pattern as executeSQL, so log lines from the status lookup carry the
        // instance id.
        org.slf4j.MDC.put("instanceId", instanceId);
        try {
            Odps odps = connectionService.getClient(connectionId);
            InstanceStatusDTO status = queryService.getInstanceStatus(odps, instanceId);
            return ApiResponse.ok(status);
        } finally {
            org.slf4j.MDC.remove("instanceId");
        }
    }

    @GetMapping("/{instanceId}/progress")
    public ApiResponse<List<InstanceStatusDTO.StageProgressDTO>> getProgress(@RequestHeader("X-Connection-Id") String connectionId,
                                                                                 @PathVariable String instanceId) {
        org.slf4j.MDC.put("instanceId", instanceId);
        try {
            Odps odps = connectionService.getClient(connectionId);
            List<InstanceStatusDTO.StageProgressDTO> progress = queryService.getInstanceProgress(odps, instanceId);
            return ApiResponse.ok(progress);
        } finally {
            org.slf4j.MDC.remove("instanceId");
        }
    }

    @GetMapping("/{instanceId}/fetch-status")
    public ApiResponse<FetchStatusDTO> getFetchStatus(@PathVariable String instanceId) {
        org.slf4j.MDC.put("instanceId", instanceId);
        try {
            // Fetch progress needs no connection: it reads only the tracker's state for this id. A
            // null state, meaning nothing is tracked, is returned as a successful empty payload.
            FetchState state = fetchTracker.get(instanceId);
            if (state == null) {
                return ApiResponse.ok(null);
            }
            // Copies the FetchState components into the DTO, sending the phase as its enum
            // constant name.
            return ApiResponse.ok(new FetchStatusDTO(
                    state.phase().name(),
                    state.attempt(),
                    state.rowsRead(),
                    state.rowsTotal(),
                    state.boundaryPercent(),
                    state.message()
            ));
        } finally {
            org.slf4j.MDC.remove("instanceId");
        }
    }

    @GetMapping("/{instanceId}/result")
    public ApiResponse<QueryResultDTO> getResult(@RequestHeader("X-Connection-Id") String connectionId,
                                                   @PathVariable String instanceId,
                                                   @RequestParam(required = false) String sql,
                                                   @RequestParam(required = false) String project) {
        org.slf4j.MDC.put("instanceId", instanceId);
        try {
            Odps odps = connectionService.getClient(connectionId);

            // DESC 语句在获取结果时直接执行
            if (instanceId.startsWith("DESC-") && sql != null && !sql.isEmpty()) {
                QueryResultDTO result = queryService.executeDescStatement(odps, sql, project);
                return ApiResponse.ok(result);
            }

            QueryResultDTO result = queryService.getQueryResult(odps, instanceId);

            // Update history record with result data (synchronous)
            try {
                // Runs after the result is in hand, and a failed history update does not affect
                // the result returned.
                queryService.updateHistoryWithResult(instanceId, result);
                log.debug("History record updated with result: instanceId={}, rowCount={}", instanceId, result.getRowCount());
            } catch (Exception e) {
                log.warn("Failed to update history record for instanceId={}: {}", instanceId, e.getMessage());
            }

            return ApiResponse.ok(result);
        } finally {
            org.slf4j.MDC.remove("instanceId");
        }
    }

    @PostMapping("/{instanceId}/cancel")
    public ApiResponse<Void> cancelQuery(@RequestHeader("X-Connection-Id") String connectionId,
                                           @PathVariable String instanceId) {
        org.slf4j.MDC.put("instanceId", instanceId);
        try {
            Odps odps = connectionService.getClient(connectionId);
            // Delegates the cancel to QueryService and returns a fixed confirmation message with
            // no data.
            queryService.cancelInstance(odps, instanceId);
            return ApiResponse.ok(null, "查询已取消");
        } finally {
            org.slf4j.MDC.remove("instanceId");
        }
    }

    @GetMapping("/{instanceId}/logview")
    public ApiResponse<LogviewInfoDTO> getLogview(@RequestHeader(value = "X-Connection-Id", required = false) String connectionId,
                                                     @RequestParam(value = "connectionId", required = false) String queryConnectionId,
                                                     @PathVariable String instanceId) {
        // The query parameter takes precedence over the header, so a request carrying both uses
        // the query parameter. Neither present is rejected just below.
        String effectiveConnectionId = queryConnectionId != null ? queryConnectionId : connectionId;
        if (effectiveConnectionId == null) {
            throw new IllegalArgumentException("Connection ID is required");
        }
        Odps odps = connectionService.getClient(effectiveConnectionId);
        LogviewInfoDTO info = queryService.getLogviewInfo(odps, instanceId);
        return ApiResponse.ok(info);
    }

    @GetMapping("/{instanceId}/logs/stream")
    @io.swagger.v3.oas.annotations.Operation(summary = "订阅实例后端日志流", description = "SSE 推送：先发 snapshot 事件回放缓冲，再实时发 line 事件")
    public SseEmitter streamLogs(@PathVariable String instanceId) {
        // Keyed only by instance id, so no connection header is read; the returned emitter stays
        // open and is not closed by this handler.
        return logStreamer.subscribe(instanceId);
    }
}
