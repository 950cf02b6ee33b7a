/*
 * Serves read-only table endpoints for metadata, DDL, a data preview and ACL information against
 * ODPS. Each handler resolves an Odps client from the required X-Connection-Id header through
 * ConnectionService, then passes it with the project, the optional schema and the table name to
 * TableService, and wraps the result in ApiResponse. No handler catches exceptions, so failures
 * from the client lookup or the table service reach the caller unhandled here.
 */
package com.mivelor.server.controller;

import com.aliyun.odps.Odps;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.dto.TableMetadataDTO;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.TableService;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表管理接口。
 */
@RestController
@RequestMapping("/api/v1/tables")
public class TableController {

    /**
     * TableService performs the table operations, and ConnectionService maps a connection id to a
     * ready Odps client.
     */
    private final TableService tableService;
    private final ConnectionService connectionService;

    public TableController(TableService tableService, ConnectionService connectionService) {
        this.tableService = tableService;
        this.connectionService = connectionService;
    }

    /**
     * 获取表元数据。
     */
    @GetMapping("/{tableName}/metadata")
    public ApiResponse<TableMetadataDTO> getMetadata(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema
    ) {
        // The client is looked up anew on each request from the header; Spring rejects a request
        // without the header before this method runs.
        Odps odps = connectionService.getClient(connectionId);
        // The schema is null when the query parameter is omitted, and it is passed on unchanged.
        TableMetadataDTO metadata = tableService.getTableMetadata(odps, project, schema, tableName);
        return ApiResponse.ok(metadata);
    }

    /**
     * 获取建表 DDL。
     */
    @GetMapping("/{tableName}/ddl")
    public ApiResponse<Map<String, String>> getDDL(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema
    ) {
        Odps odps = connectionService.getClient(connectionId);
        String ddl = tableService.getTableDDL(odps, project, schema, tableName);
        // Map.of rejects null values, so this relies on getTableDDL returning a non-null string.
        return ApiResponse.ok(Map.of("ddl", ddl));
    }

    /**
     * 预览表数据（前 N 行）。
     */
    @GetMapping("/{tableName}/preview")
    public ApiResponse<QueryResultDTO> previewData(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema,
            @RequestParam(defaultValue = "100") int limit
    ) {
        Odps odps = connectionService.getClient(connectionId);
        // The row limit defaults to 100 and is passed to the service without bounds checks.
        QueryResultDTO result = tableService.previewTableData(odps, project, schema, tableName, limit);
        return ApiResponse.ok(result);
    }

    /**
     * 获取表鉴权信息。
     */
    @GetMapping("/{tableName}/acl")
    public ApiResponse<TableMetadataDTO.TableACLDTO> getACL(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam String project,
            @RequestParam(required = false) String schema
    ) {
        Odps odps = connectionService.getClient(connectionId);
        // Uses the same client, project, schema and table arguments as the other endpoints; only
        // the returned ACL shape differs.
        TableMetadataDTO.TableACLDTO acl = tableService.getTableACL(odps, project, schema, tableName);
        return ApiResponse.ok(acl);
    }
}
