package com.mivelor.server.knowledge;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Snapshot of a connection's MaxCompute table metadata in the workspace, under
 * {@link WorkspaceKnowledgePaths#metadataBasePath}: one JSON file per view, shaped after the
 * Information Schema views of the same name ({"view", "rows"}), and manifest.json.
 * <ul>
 *   <li>tables.json: table_name, table_comment, table_type, is_partitioned, owner_name, create_time,
 *   last_modified_time, data_length, life_cycle</li>
 *   <li>columns.json: table_name, column_name, ordinal_position, data_type, comment, is_nullable,
 *   is_partition_key</li>
 * </ul>
 * The metadata is read through the SDK (one table reload per table), the same way the catalog
 * browser reads columns.
 */
@Service
public class MetadataRefreshService {

    private static final Logger log = LoggerFactory.getLogger(MetadataRefreshService.class);
    public static final List<String> VIEWS = List.of("tables", "columns");
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {};

    private final ConnectionService connectionService;
    private final WorkspaceService workspaceService;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public record RefreshResult(
            String basePath,
            Map<String, Object> manifest,
            List<String> warnings,
            List<String> successViews,
            List<String> failedViews) {}

    /** columns holds one row per column of the tables that could be read, partition keys last. */
    public record SelectedTablesMetadata(
            List<Map<String, Object>> columns,
            List<String> warnings,
            int tablesCount,
            int columnsCount) {}

    public MetadataRefreshService(ConnectionService connectionService, WorkspaceService workspaceService) {
        this.connectionService = connectionService;
        this.workspaceService = workspaceService;
    }

    /**
     * Reads every table of the project (the connection's default project when blank) and writes
     * the views named by scope: blank or "all" means every view, otherwise a comma-separated list
     * of view names. Unknown view names and views that could not be read are reported as failed.
     */
    public RefreshResult refresh(String connectionId, String project, String scope) throws IOException {
        Odps odps = client(connectionId);
        String proj = project == null || project.isBlank() ? odps.getDefaultProject() : project;
        List<String> warnings = new ArrayList<>();
        List<String> failedViews = new ArrayList<>();
        Set<String> views = new LinkedHashSet<>();
        if (scope == null || scope.isBlank() || "all".equalsIgnoreCase(scope.trim())) {
            views.addAll(VIEWS);
        } else {
            for (String part : scope.split(",")) {
                String view = part.trim().toLowerCase(Locale.ROOT);
                if (VIEWS.contains(view)) {
                    views.add(view);
                } else if (!view.isEmpty()) {
                    failedViews.add(view);
                    warnings.add("未知的元数据视图: " + view);
                }
            }
        }

        List<Map<String, Object>> tableRows = new ArrayList<>();
        List<Map<String, Object>> columnRows = new ArrayList<>();
        boolean listed = true;
        try {
            Iterator<Table> it = odps.tables().iterator(proj);
            while (it.hasNext()) {
                Table table = it.next();
                try {
                    table.reload();
                    tableRows.add(tableRow(table));
                    columnRows.addAll(columnRows(table.getName(), table.getSchema()));
                } catch (Exception e) {
                    warnings.add("表 " + table.getName() + " 元数据读取失败: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            listed = false;
            warnings.add("列出项目 " + proj + " 的表失败: " + e.getMessage());
            log.warn("[MetadataRefresh] Listing tables of {} failed: {}", proj, e.getMessage());
        }

        String basePath = WorkspaceKnowledgePaths.metadataBasePath(connectionId, proj);
        List<String> successViews = new ArrayList<>();
        Map<String, Object> viewSummary = new LinkedHashMap<>();
        for (String view : views) {
            if (!listed) {
                failedViews.add(view);
                continue;
            }
            List<Map<String, Object>> rows = "tables".equals(view) ? tableRows : columnRows;
            writeView(basePath, view, rows);
            successViews.add(view);
            viewSummary.put(view, Map.of("file", view + ".json", "rows", rows.size()));
        }

        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("connectionId", connectionId);
        manifest.put("project", proj);
        manifest.put("scope", scope == null ? "" : scope);
        manifest.put("refreshedAt", Instant.now().toString());
        manifest.put("views", viewSummary);
        manifest.put("successViews", successViews);
        manifest.put("failedViews", failedViews);
        manifest.put("warnings", warnings);
        if (!successViews.isEmpty()) {
            workspaceService.writeFile(basePath + "/manifest.json", toJson(manifest));
        }
        log.info("[MetadataRefresh] {}/{}: {} tables, {} columns, views ok={} failed={}",
                connectionId, proj, tableRows.size(), columnRows.size(), successViews, failedViews);
        return new RefreshResult(basePath, manifest, warnings, successViews, failedViews);
    }

    /**
     * Reads the named tables ("table", "project.table" or "project.schema.table") and merges them
     * into the snapshot. Fails when none of them can be read.
     */
    public SelectedTablesMetadata refreshSelectedTables(String connectionId, String project, List<String> tables) throws IOException {
        Odps odps = client(connectionId);
        String proj = project == null || project.isBlank() ? odps.getDefaultProject() : project;
        List<String> warnings = new ArrayList<>();
        List<Map<String, Object>> tableRows = new ArrayList<>();
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String name : tables) {
            String[] parts = name.split("\\.");
            try {
                Table table = switch (parts.length) {
                    case 2 -> odps.tables().get(parts[0], parts[1]);
                    case 3 -> odps.tables().get(parts[0], parts[1], parts[2]);
                    default -> odps.tables().get(proj, name);
                };
                table.reload();
                Map<String, Object> row = tableRow(table);
                row.put("table_name", name);
                tableRows.add(row);
                columns.addAll(columnRows(name, table.getSchema()));
            } catch (Exception e) {
                warnings.add("表 " + name + " 元数据读取失败: " + e.getMessage());
            }
        }
        if (tableRows.isEmpty() && !tables.isEmpty()) {
            throw new IllegalStateException(String.join("; ", warnings));
        }
        String basePath = WorkspaceKnowledgePaths.metadataBasePath(connectionId, proj);
        mergeView(basePath, "tables", tableRows);
        mergeView(basePath, "columns", columns);
        if (workspaceService.readFile(basePath + "/manifest.json") == null) {
            Map<String, Object> manifest = new LinkedHashMap<>();
            manifest.put("connectionId", connectionId);
            manifest.put("project", proj);
            manifest.put("scope", "selected");
            manifest.put("refreshedAt", Instant.now().toString());
            workspaceService.writeFile(basePath + "/manifest.json", toJson(manifest));
        }
        return new SelectedTablesMetadata(columns, warnings, tableRows.size(), columns.size());
    }

    private Odps client(String connectionId) {
        if (connectionId == null || connectionId.isBlank()) {
            throw new IllegalArgumentException("connectionId 不能为空");
        }
        return connectionService.getClient(connectionId);
    }

    private Map<String, Object> tableRow(Table table) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("table_name", table.getName());
        row.put("table_comment", table.getComment());
        row.put("table_type", table.isVirtualView() ? "VIEW" : table.isExternalTable() ? "EXTERNAL_TABLE" : "MANAGED_TABLE");
        row.put("is_partitioned", table.isPartitioned());
        row.put("owner_name", table.getOwner());
        row.put("create_time", iso(table.getCreatedTime()));
        row.put("last_modified_time", iso(table.getLastDataModifiedTime()));
        row.put("data_length", table.getSize());
        row.put("life_cycle", table.getLife());
        return row;
    }

    private List<Map<String, Object>> columnRows(String tableName, TableSchema schema) {
        List<Map<String, Object>> rows = new ArrayList<>();
        int position = 1;
        for (Column col : schema.getColumns()) {
            rows.add(columnRow(tableName, col, position++, false));
        }
        for (Column col : schema.getPartitionColumns()) {
            rows.add(columnRow(tableName, col, position++, true));
        }
        return rows;
    }

    private Map<String, Object> columnRow(String tableName, Column col, int position, boolean partitionKey) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("table_name", tableName);
        row.put("column_name", col.getName());
        row.put("ordinal_position", position);
        row.put("data_type", col.getTypeInfo().getTypeName());
        row.put("comment", col.getComment() == null ? "" : col.getComment());
        row.put("is_nullable", col.isNullable());
        row.put("is_partition_key", partitionKey);
        return row;
    }

    private String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }

    private void writeView(String basePath, String view, List<Map<String, Object>> rows) throws IOException {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("view", view);
        doc.put("rows", rows);
        workspaceService.writeFile(basePath + "/" + view + ".json", toJson(doc));
    }

    /** Replaces the rows of the same tables (by table_name, ignoring case) and keeps the rest. */
    private void mergeView(String basePath, String view, List<Map<String, Object>> rows) throws IOException {
        Set<String> replaced = new LinkedHashSet<>();
        rows.forEach(r -> replaced.add(String.valueOf(r.get("table_name")).toLowerCase(Locale.ROOT)));
        List<Map<String, Object>> merged = new ArrayList<>();
        String existing = workspaceService.readFile(basePath + "/" + view + ".json");
        if (existing != null && !existing.isBlank()) {
            Object old = objectMapper.readValue(existing, MAP).get("rows");
            if (old instanceof List<?> list) {
                for (Object item : list) {
                    if (item instanceof Map<?, ?> map
                            && !replaced.contains(String.valueOf(map.get("table_name")).toLowerCase(Locale.ROOT))) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> typed = (Map<String, Object>) map;
                        merged.add(typed);
                    }
                }
            }
        }
        merged.addAll(rows);
        writeView(basePath, view, merged);
    }

    private String toJson(Object value) throws IOException {
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }
}
