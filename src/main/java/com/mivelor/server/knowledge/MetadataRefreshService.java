/*
 * Reads MaxCompute table and column metadata through the ODPS SDK for one connection and project,
 * and stores it in the workspace as two JSON view files plus a manifest. Both public entry points
 * resolve a client, default the project, and pass names to readTables or readTable. Those reload
 * each table and append its table row and column rows to lists the caller owns, turning per-table
 * failures into warnings. A full refresh overwrites the views with writeView. A selective refresh
 * goes through mergeView, which keeps stored rows for other tables and replaces those for the
 * tables just read. The manifest is written after the views.
 */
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
    /**
     * The order of VIEWS fixes the order of successViews, failedViews and the manifest's views
     * summary.
     */
    private static final List<String> VIEWS = List.of("tables", "columns");
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {};

    private final ConnectionService connectionService;
    private final WorkspaceService workspaceService;
    /**
     * Used both to parse stored view files in mergeView and to pretty-print every file written.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * successViews and failedViews are all-or-nothing: refresh puts both views in one list and
     * leaves the other empty.
     */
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
     * Refreshes the snapshot of the project (the connection's default project when blank). A blank
     * scope or "all" reads every table and rewrites both views; otherwise scope is a
     * comma-separated list of tables, which are read and merged into the existing views. Tables
     * that cannot be read become warnings; when nothing could be read the views are reported as
     * failed and left as they were.
     */
    public RefreshResult refresh(String connectionId, String project, String scope) throws IOException {
        // client rejects a null or blank connectionId before any table is read.
        Odps odps = client(connectionId);
        String proj = project == null || project.isBlank() ? odps.getDefaultProject() : project;
        // Scope is trimmed and compared without case, so " ALL " also means a full refresh.
        boolean all = scope == null || scope.isBlank() || "all".equalsIgnoreCase(scope.trim());
        List<String> warnings = new ArrayList<>();
        List<Map<String, Object>> tableRows = new ArrayList<>();
        List<Map<String, Object>> columnRows = new ArrayList<>();
        if (all) {
            try {
                // If listing fails partway, rows read before the failure are kept alongside the
                // warning.
                Iterator<Table> it = odps.tables().iterator(proj);
                while (it.hasNext()) {
                    readTable(it.next(), null, tableRows, columnRows, warnings);
                }
            } catch (Exception e) {
                warnings.add("列出项目 " + proj + " 的表失败: " + e.getMessage());
                log.warn("[MetadataRefresh] Listing tables of {} failed: {}", proj, e.getMessage());
            }
        } else {
            // A scope such as "a, b,,c" splits on commas; readTables trims each part and skips the
            // empty one.
            readTables(odps, proj, List.of(scope.split(",")), tableRows, columnRows, warnings);
        }

        String basePath = WorkspaceKnowledgePaths.metadataBasePath(connectionId, proj);
        // Something counts as read when at least one table row exists, or when a full listing
        // finished without any warning. For example, an empty project lists cleanly and gets both
        // views rewritten with zero rows, while a scope whose every table fails gets read=false.
        boolean read = !tableRows.isEmpty() || (all && warnings.isEmpty());
        List<String> successViews = read ? new ArrayList<>(VIEWS) : List.of();
        List<String> failedViews = read ? List.of() : new ArrayList<>(VIEWS);
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("connectionId", connectionId);
        manifest.put("project", proj);
        // A selective refresh records the scope string exactly as passed, untrimmed.
        manifest.put("scope", all ? "all" : scope);
        manifest.put("refreshedAt", Instant.now().toString());
        manifest.put("successViews", successViews);
        manifest.put("failedViews", failedViews);
        manifest.put("warnings", warnings);
        // When nothing was read, no file is touched and the manifest exists only in the returned
        // result.
        if (read) {
            if (all) {
                writeView(basePath, "tables", tableRows);
                writeView(basePath, "columns", columnRows);
            } else {
                mergeView(basePath, "tables", tableRows);
                mergeView(basePath, "columns", columnRows);
            }
            Map<String, Object> viewSummary = new LinkedHashMap<>();
            for (String view : VIEWS) {
                // Row counts are for this run only. Merging 2 tables into a view that already
                // holds 10 still reports 2.
                viewSummary.put(view, Map.of("file", view + ".json", "rows", "tables".equals(view) ? tableRows.size() : columnRows.size()));
            }
            manifest.put("views", viewSummary);
            workspaceService.writeFile(basePath + "/manifest.json", toJson(manifest));
        }
        log.info("[MetadataRefresh] {}/{} scope={}: {} tables, {} columns, {} warnings",
                connectionId, proj, manifest.get("scope"), tableRows.size(), columnRows.size(), warnings.size());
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
        readTables(odps, proj, tables, tableRows, columns, warnings);
        // An empty list passes this check and the merges rewrite the views unchanged. A list of
        // only blank names reaches the throw with an empty message.
        if (tableRows.isEmpty() && !tables.isEmpty()) {
            throw new IllegalStateException(String.join("; ", warnings));
        }
        String basePath = WorkspaceKnowledgePaths.metadataBasePath(connectionId, proj);
        mergeView(basePath, "tables", tableRows);
        mergeView(basePath, "columns", columns);
        // An existing manifest is left untouched, so its refreshedAt and scope stay those of the
        // run that wrote it.
        if (workspaceService.readFile(basePath + "/manifest.json") == null) {
            Map<String, Object> manifest = new LinkedHashMap<>();
            manifest.put("connectionId", connectionId);
            manifest.put("project", proj);
            manifest.put("scope", String.join(",", tables));
            manifest.put("refreshedAt", Instant.now().toString());
            workspaceService.writeFile(basePath + "/manifest.json", toJson(manifest));
        }
        // Counts and columns cover this call's tables only, not the merged view.
        return new SelectedTablesMetadata(columns, warnings, tableRows.size(), columns.size());
    }

    /** Rows are keyed by the name as given, so callers find them under their own spelling. */
    private void readTables(Odps odps, String proj, List<String> names, List<Map<String, Object>> tableRows,
                            List<Map<String, Object>> columnRows, List<String> warnings) {
        // Each name resolves by its dot-separated parts: two parts mean project.table, three mean
        // project.schema.table, and any other count is looked up in proj under the whole name. For
        // example, "sales.orders" calls get("sales", "orders") and its rows carry table_name
        // "sales.orders". Failures from readTable are caught inside it, so this catch covers
        // failures of the lookup itself.
        for (String raw : names) {
            String name = raw.trim();
            if (name.isEmpty()) {
                continue;
            }
            String[] parts = name.split("\\.");
            try {
                Table table = switch (parts.length) {
                    case 2 -> odps.tables().get(parts[0], parts[1]);
                    case 3 -> odps.tables().get(parts[0], parts[1], parts[2]);
                    default -> odps.tables().get(proj, name);
                };
                readTable(table, name, tableRows, columnRows, warnings);
            } catch (Exception e) {
                warnings.add("表 " + name + " 元数据读取失败: " + e.getMessage());
            }
        }
    }

    private void readTable(Table table, String name, List<Map<String, Object>> tableRows,
                           List<Map<String, Object>> columnRows, List<String> warnings) {
        // From a full listing name is null, so the SDK's table name is used.
        String tableName = name != null ? name : table.getName();
        try {
            // reload runs before any getter is read, so a failed reload skips the table with no
            // rows at all.
            table.reload();
            Map<String, Object> row = tableRow(table);
            // The table_name set by tableRow is replaced by the caller's spelling, matching the
            // key used in the column rows and by mergeView.
            row.put("table_name", tableName);
            tableRows.add(row);
            // If reading the schema fails here, the table row already added stays, and the warning
            // is recorded as well.
            columnRows.addAll(columnRows(tableName, table.getSchema()));
        } catch (Exception e) {
            warnings.add("表 " + tableName + " 元数据读取失败: " + e.getMessage());
        }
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
        // A view is tested before external, so only non-view tables can be reported as
        // EXTERNAL_TABLE.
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
        // Positions run on from data columns into partition columns. Three data columns and one
        // partition key give positions 1 to 3, then 4.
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
        // A missing column comment is stored as an empty string rather than null.
        row.put("comment", col.getComment() == null ? "" : col.getComment());
        row.put("is_nullable", col.isNullable());
        row.put("is_partition_key", partitionKey);
        return row;
    }

    private String iso(Date date) {
        // Instant.toString gives UTC ISO-8601, and a missing date stays null in the JSON.
        return date == null ? null : date.toInstant().toString();
    }

    private void writeView(String basePath, String view, List<Map<String, Object>> rows) throws IOException {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("view", view);
        doc.put("rows", rows);
        // Overwrites the whole view file with a {"view", "rows"} document.
        workspaceService.writeFile(basePath + "/" + view + ".json", toJson(doc));
    }

    /** Replaces the rows of the same tables (by table_name, ignoring case) and keeps the rest. */
    private void mergeView(String basePath, String view, List<Map<String, Object>> rows) throws IOException {
        Set<String> replaced = new LinkedHashSet<>();
        // Keys are lowercased with Locale.ROOT. A row without table_name is keyed by the string
        // "null".
        rows.forEach(r -> replaced.add(String.valueOf(r.get("table_name")).toLowerCase(Locale.ROOT)));
        List<Map<String, Object>> merged = new ArrayList<>();
        String existing = workspaceService.readFile(basePath + "/" + view + ".json");
        if (existing != null && !existing.isBlank()) {
            // Invalid JSON throws IOException and the view is not rewritten. A missing or non-list
            // "rows" entry drops the old rows.
            Object old = objectMapper.readValue(existing, MAP).get("rows");
            if (old instanceof List<?> list) {
                for (Object item : list) {
                    // Stored items that are not objects are dropped during the merge.
                    if (item instanceof Map<?, ?> map
                            && !replaced.contains(String.valueOf(map.get("table_name")).toLowerCase(Locale.ROOT))) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> typed = (Map<String, Object>) map;
                        merged.add(typed);
                    }
                }
            }
        }
        // Fresh rows go after the kept ones, so refreshed tables move to the end of the view.
        merged.addAll(rows);
        writeView(basePath, view, merged);
    }

    private String toJson(Object value) throws IOException {
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }
}
