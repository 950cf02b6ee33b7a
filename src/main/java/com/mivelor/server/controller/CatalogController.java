/*
 * Exposes read-only catalog endpoints that resolve an Odps client from a connection id and pass it
 * to CatalogService. Each endpoint looks up the client with ConnectionService.getClient and
 * returns the service result wrapped in ApiResponse.ok. The catalog tree, table paging and column
 * endpoints read the connection id from the X-Connection-Id header. The schema-model check and the
 * schema list take it as a query parameter, so callers must send it differently depending on the
 * endpoint.
 */
package com.mivelor.server.controller;

import com.aliyun.odps.Odps;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.CatalogNodeDTO;
import com.mivelor.server.dto.ColumnDTO;
import com.mivelor.server.service.CatalogService;
import com.mivelor.server.service.ConnectionService;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Catalog 和 Model（表信息）接口控制器
 *
 * 路径:
 * - GET /api/v1/catalog                              获取 Catalog 树
 * - GET /api/v1/tables/{tableName}/columns           获取表列信息
 * - GET /api/v1/tables/{tableName}/schema            获取表结构
 */
@RestController
@RequestMapping("/api/v1")
public class CatalogController {

    private final CatalogService catalogService;
    private final ConnectionService connectionService;

    public CatalogController(CatalogService catalogService, ConnectionService connectionService) {
        this.catalogService = catalogService;
        this.connectionService = connectionService;
    }

    // ==================== Catalog 接口 ====================

    /**
     * 获取 Catalog 树
     * 需要连接ID（X-Connection-Id header）
     */
    @GetMapping("/catalog")
    public ApiResponse<CatalogNodeDTO> getCatalog(
            @RequestHeader("X-Connection-Id") String connectionId,
            @RequestParam(required = false) String project) {
        // The project is optional here and reaches buildCatalogTree as null when the query
        // parameter is absent.
        Odps odps = connectionService.getClient(connectionId);
        CatalogNodeDTO tree = catalogService.buildCatalogTree(odps, project);
        return ApiResponse.ok(tree);
    }

    /**
     * 懒加载：获取更多表（用于项目有超过200张表的情况）
     */
    @GetMapping("/catalog/tables")
    public ApiResponse<Map<String, Object>> loadMoreTables(
            @RequestHeader("X-Connection-Id") String connectionId,
            @RequestParam String project,
            @RequestParam(required = false) String schema,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "200") int pageSize) {
        // Paging defaults are offset 0 and pageSize 200. For example, the third page of 200 tables
        // is requested with offset=400, and both numbers are passed to the service as received.
        Odps odps = connectionService.getClient(connectionId);
        Map<String, Object> result = catalogService.loadMoreTables(odps, project, schema, offset, pageSize);
        return ApiResponse.ok(result);
    }

    // ==================== Model（表）接口 ====================

    /**
     * 获取表的列信息（用于懒加载子节点）
     */
    @GetMapping("/tables/{tableName}/columns")
    public ApiResponse<List<CatalogNodeDTO>> getTableColumns(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam(required = false) String project,
            @RequestParam(required = false) String schema) {
        Odps odps = connectionService.getClient(connectionId);
        // Returns columns shaped as catalog tree nodes for lazy expansion, whereas getTableSchema
        // returns ColumnDTO rows for the same table.
        List<CatalogNodeDTO> columns = catalogService.getTableColumnsAsNodes(odps, project, schema, tableName);
        return ApiResponse.ok(columns);
    }

    /**
     * 获取表结构详情
     */
    @GetMapping("/tables/{tableName}/schema")
    public ApiResponse<java.util.List<ColumnDTO>> getTableSchema(
            @RequestHeader("X-Connection-Id") String connectionId,
            @PathVariable String tableName,
            @RequestParam(required = false) String project,
            @RequestParam(required = false) String schema) {
        Odps odps = connectionService.getClient(connectionId);
        // Both column endpoints take an optional project and schema, which are passed through as
        // null when absent.
        List<ColumnDTO> columns = catalogService.getTableColumns(odps, project, schema, tableName);
        return ApiResponse.ok(columns);
    }

    /**
     * 检测项目是否启用了Schema模型
     */
    @GetMapping("/catalog/check-schema-model")
    public ApiResponse<Map<String, Boolean>> checkSchemaModel(
            @RequestParam String connectionId,
            @RequestParam String project) {
        // Here the connection id arrives as the connectionId query parameter, not as the header
        // used by the endpoints above.
        Odps odps = connectionService.getClient(connectionId);
        boolean enabled = catalogService.isSchemaModelEnabled(odps, project);
        // The boolean is wrapped in a one-entry map, so the payload is {"enabled": true} or
        // {"enabled": false}.
        return ApiResponse.ok(Map.of("enabled", enabled));
    }

    /**
     * 获取项目的Schema列表
     */
    @GetMapping("/catalog/schemas")
    public ApiResponse<List<String>> getSchemas(
            @RequestParam String connectionId,
            @RequestParam String project) {
        Odps odps = connectionService.getClient(connectionId);
        // Uses the query-parameter connection id like checkSchemaModel and returns the service's
        // list of schema names unchanged.
        List<String> schemas = catalogService.getSchemas(odps, project);
        return ApiResponse.ok(schemas);
    }
}
