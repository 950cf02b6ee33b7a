/*
 * Executes one SQL script on a connection and reduces the outcome to a plain map, so callers
 * branch on the success flag instead of catching exceptions.
 */
package com.mivelor.server.knowledge;

import com.aliyun.odps.Odps;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.service.AsyncQueryService;
import com.mivelor.server.service.ConnectionService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Runs one SQL script for the semantic build (light sampling) through the server's query path:
 * ConnectionService for the client, AsyncQueryService to submit (SET lines become hints), poll and
 * fetch the result. The answer has the shape of the agent's executeQuery: success, rows, columns
 * (QueryResultDTO.ColumnInfo), rowCount, and errorMessage on failure. It never throws.
 */
@Service
public class SqlQueryRunner {

    private static final Logger log = LoggerFactory.getLogger(SqlQueryRunner.class);
    /**
     * Used both as the timeout given to the async service and as the wait on the returned future.
     */
    private static final long TIMEOUT_SECONDS = 120;

    private final ConnectionService connectionService;
    private final AsyncQueryService asyncQueryService;

    public SqlQueryRunner(ConnectionService connectionService, AsyncQueryService asyncQueryService) {
        this.connectionService = connectionService;
        this.asyncQueryService = asyncQueryService;
    }

    public Map<String, Object> execute(String connectionId, String sql) {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            Odps odps = connectionService.getClient(connectionId);
            // Runs in the connection's default project and blocks the calling thread until the
            // future completes or the wait times out.
            QueryResultDTO dto = asyncQueryService.submitAndExecute(odps, sql, odps.getDefaultProject(), TIMEOUT_SECONDS)
                    .get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            result.put("success", true);
            result.put("rows", dto.getRows());
            result.put("columns", dto.getColumns());
            result.put("rowCount", dto.getRowCount());
        } catch (Exception e) {
            // Failures inside the async task arrive wrapped in ExecutionException, and unwrapping
            // reports the underlying error. Timeouts, interruption and client lookup failures are
            // reported as they are.
            Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            log.warn("[SqlQueryRunner] Query failed on {}: {}", connectionId, cause.getMessage());
            result.put("success", false);
            // Falls back to the exception's simple class name when it has no message, so
            // errorMessage is never null.
            result.put("errorMessage", cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName());
        }
        return result;
    }
}
