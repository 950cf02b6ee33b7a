/*
 * Reads MaxCompute table information through the ODPS SDK: metadata, DDL text, a data preview and
 * grants. Metadata and the manual DDL fallback load a Table object and call reload before reading
 * its getters. The DDL, preview and grants methods build SQL, submit it through the async query
 * service and block on the returned future with a time limit. Every table and schema name placed
 * into that SQL passes through quoteIdentifier first. getTableDDL calls buildDDLManually when SHOW
 * CREATE TABLE times out, throws or yields no value.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.dto.TableMetadataDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Table service for MaxCompute table metadata and operations.
 */
@Service
public class TableService {

    private static final Logger log = LoggerFactory.getLogger(TableService.class);

    private final QueryService queryService;
    /**
     * Runs the SQL for DDL, preview and grants; each call passes a timeout in seconds, and the
     * caller then waits on the future itself.
     */
    private final AsyncQueryService asyncQueryService;

    public TableService(QueryService queryService, AsyncQueryService asyncQueryService) {
        this.queryService = queryService;
        this.asyncQueryService = asyncQueryService;
    }

    /**
     * Get detailed table metadata including statistics and configuration.
     */
    public TableMetadataDTO getTableMetadata(Odps odps, String project, String schemaName, String tableName) {
        try {
            Table table;
            // A null or empty schema name selects the two-part project lookup; the same test
            // decides whether the SQL-building methods below qualify the name with a schema.
            if (schemaName != null && !schemaName.isEmpty()) {
                table = odps.tables().get(project, schemaName, tableName);
            } else {
                table = odps.tables().get(project, tableName);
            }

            // Lookup and reload errors are caught by the outer catch and rethrown as a
            // RuntimeException with the original as cause.
            table.reload();

            // Core fields
            TableMetadataDTO dto = new TableMetadataDTO();
            dto.setName(table.getName());
            dto.setOwner(table.getOwner());
            dto.setComment(table.getComment());
            dto.setSize(table.getSize());
            dto.setRecordNum(table.getRecordNum());
            dto.setLifecycle((int) table.getLife());

            // A null date leaves the DTO field unset rather than storing a string; Date.toString
            // formats in the JVM's default time zone.
            Date createdTime = table.getCreatedTime();
            if (createdTime != null) {
                dto.setCreatedTime(createdTime.toString());
            }

            Date lastModifiedTime = table.getLastDataModifiedTime();
            if (lastModifiedTime != null) {
                dto.setLastModifiedTime(lastModifiedTime.toString());
            }

            // Type detection
            dto.setVirtualView(table.isVirtualView());
            dto.setExternalTable(table.isExternalTable());
            boolean isMaterializedView = table.isMaterializedView();
            dto.setMaterializedView(isMaterializedView);
            // Outdated status is queried only for materialized views; if that query throws, the
            // field keeps whatever default the DTO has.
            if (isMaterializedView) {
                try {
                    dto.setMaterializedViewOutdated(table.isMaterializedViewOutdated());
                } catch (Exception ignored) {}
            } else {
                dto.setMaterializedViewOutdated(false);
            }
            dto.setTransactional(table.isTransactional());
            dto.setArchived(table.isArchived());

            // Labels are chosen in order: view first, then external, then materialized view. A
            // table reporting more than one flag gets the first matching label.
            if (table.isVirtualView()) {
                dto.setTableType("view");
            } else if (table.isExternalTable()) {
                dto.setTableType("external");
            } else if (table.isMaterializedView()) {
                dto.setTableType("materialized_view");
            } else {
                dto.setTableType("table");
            }

            // Extended fields - failures are ignored and the field is left unset
            try { dto.setFileNum(table.getFileNum()); } catch (Exception ignored) {}
            try { dto.setPhysicalSize(table.getPhysicalSize()); } catch (Exception ignored) {}

            try {
                Date lastMetaModified = table.getLastMetaModifiedTime();
                if (lastMetaModified != null) {
                    dto.setLastMetaModifiedTime(lastMetaModified.toString());
                }
            } catch (Exception ignored) {}

            try { dto.setHubLifecycle((int) table.getHubLifecycle()); } catch (Exception ignored) {}
            try { dto.setTableId(table.getTableID()); } catch (Exception ignored) {}
            try { dto.setViewText(table.getViewText()); } catch (Exception ignored) {}
            try { dto.setClusterInfo(table.getClusterInfo()); } catch (Exception ignored) {}
            try { dto.setShard(table.getShard()); } catch (Exception ignored) {}
            try { dto.setStorageHandler(table.getStorageHandler()); } catch (Exception ignored) {}
            try { dto.setLocation(table.getLocation()); } catch (Exception ignored) {}
            try { dto.setResourcesRaw(table.getResources()); } catch (Exception ignored) {}
            try { dto.setSerDePropertiesRaw(table.getSerDeProperties()); } catch (Exception ignored) {}
            try { dto.setTagsRaw(table.getSimpleTags()); } catch (Exception ignored) {}
            try { dto.setTableLabel(table.getTableLabel()); } catch (Exception ignored) {}
            try { dto.setCryptoAlgoName(table.getCryptoAlgoName()); } catch (Exception ignored) {}

            return dto;
        } catch (Exception e) {
            throw new RuntimeException("获取表元数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * Get the DDL (CREATE TABLE statement) for a table.
     * Uses MaxCompute's SHOW CREATE TABLE command.
     */
    public String getTableDDL(Odps odps, String project, String schemaName, String tableName) {
        // Both parts are backtick-quoted, so schema s and table a`b become `s`.`a``b`.
        String qualifiedTableName = (schemaName != null && !schemaName.isEmpty())
                ? quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName)
                : quoteIdentifier(tableName);
        try {
            String sql = "SHOW CREATE TABLE " + qualifiedTableName + ";";
            java.util.concurrent.CompletableFuture<QueryResultDTO> future =
                asyncQueryService.submitAndExecute(odps, sql, project, 5);
            // The service is given 5 seconds and the wait allows 6, leaving a second of slack
            // before a TimeoutException.
            QueryResultDTO result = future.get(6, java.util.concurrent.TimeUnit.SECONDS);

            if (result.getRows() != null && !result.getRows().isEmpty()) {
                java.util.Map<String, Object> row = result.getRows().get(0);
                // The first column of the first row is taken as the DDL text, whatever that column
                // is named.
                Object ddlValue = row.values().iterator().next();
                if (ddlValue != null) {
                    return ddlValue.toString();
                }
            }
        } catch (java.util.concurrent.TimeoutException te) {
            log.debug("SHOW CREATE TABLE timeout, falling back to manual DDL");
        } catch (Exception e) {
            log.debug("SHOW CREATE TABLE failed, falling back to manual DDL: {}", e.getMessage());
        }
        // Fallback: build DDL manually from schema
        return buildDDLManually(odps, project, schemaName, tableName);
    }

    /**
     * Fallback method to build DDL manually from table schema.
     */
    private String buildDDLManually(Odps odps, String project, String schemaName, String tableName) {
        try {
            Table table;
            if (schemaName != null && !schemaName.isEmpty()) {
                table = odps.tables().get(project, schemaName, tableName);
            } else {
                table = odps.tables().get(project, tableName);
            }
            // Reloads so getSchema and getLife reflect the service's current definition.
            table.reload();
            TableSchema schema = table.getSchema();

            StringBuilder ddl = new StringBuilder();
            // The table name is written as passed in, with no schema prefix and no quoting; column
            // types come from each column's TypeInfo name.
            ddl.append("CREATE TABLE ").append(tableName).append(" (\n");

            // Regular columns
            List<Column> columns = schema.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                Column col = columns.get(i);
                ddl.append("  ").append(col.getName())
                   .append(" ").append(col.getTypeInfo().getTypeName());
                if (col.getComment() != null && !col.getComment().isEmpty()) {
                    // Single quotes inside a comment are backslash-escaped so the COMMENT literal
                    // is not closed early.
                    ddl.append(" COMMENT '").append(col.getComment().replace("'", "\\'")).append("'");
                }
                // A comma follows every column except the last, so columns a, b and c each get
                // their own line, with commas after a and b only.
                if (i < columns.size() - 1) {
                    ddl.append(",");
                }
                ddl.append("\n");
            }
            ddl.append(")");

            // Partition columns
            List<Column> partCols = schema.getPartitionColumns();
            // The PARTITIONED BY clause is emitted only when the schema has at least one partition
            // column.
            if (partCols != null && !partCols.isEmpty()) {
                ddl.append("\nPARTITIONED BY (\n");
                for (int i = 0; i < partCols.size(); i++) {
                    Column col = partCols.get(i);
                    ddl.append("  ").append(col.getName())
                       .append(" ").append(col.getTypeInfo().getTypeName());
                    if (col.getComment() != null && !col.getComment().isEmpty()) {
                        ddl.append(" COMMENT '").append(col.getComment().replace("'", "\\'")).append("'");
                    }
                    if (i < partCols.size() - 1) {
                        ddl.append(",");
                    }
                    ddl.append("\n");
                }
                ddl.append(")");
            }

            // Lifecycle
            if (table.getLife() > 0) {
                ddl.append("\nLIFECYCLE ").append(table.getLife());
            }

            ddl.append(";");
            return ddl.toString();

        } catch (Exception e) {
            // Schema or lookup failures propagate to getTableDDL's caller, since the fallback
            // itself has no further fallback.
            throw new RuntimeException("构建 DDL 失败: " + e.getMessage(), e);
        }
    }

    /**
     * Preview table data with a limit (uses SQL execution).
     */
    public QueryResultDTO previewTableData(Odps odps, String project, String schemaName, String tableName, int limit) {
        // Out-of-range limits are reset to 100, not clamped: 0 and 5000 both become 100, while
        // 1000 stays 1000.
        if (limit <= 0 || limit > 1000) {
            limit = 100; // default and cap
        }

        String qualifiedTableName = (schemaName != null && !schemaName.isEmpty())
                ? quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName)
                : quoteIdentifier(tableName);

        try {
            String sql = "SELECT * FROM " + qualifiedTableName + " LIMIT " + limit + ";";
            java.util.concurrent.CompletableFuture<QueryResultDTO> future =
                asyncQueryService.submitAndExecute(odps, sql, project, 120);
            // The service limit and the wait limit are both 120 seconds.
            return future.get(120, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            throw new RuntimeException("数据预览超时", e);
        } catch (java.util.concurrent.CancellationException e) {
            throw new RuntimeException("查询已被取消", e);
        } catch (Exception e) {
            // RuntimeExceptions pass through unchanged; checked ones such as ExecutionException or
            // InterruptedException are wrapped with their message.
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new RuntimeException("数据预览失败：" + e.getMessage(), e);
        }
    }

    /**
     * Get ACL (Access Control List) metadata for a table.
     * Executes SHOW GRANTS SQL and maps each result row to an entry.
     * Falls back to empty ACL on failure.
     */
    public TableMetadataDTO.TableACLDTO getTableACL(Odps odps, String project, String schemaName, String tableName) {
        String qualifiedTableName = (schemaName != null && !schemaName.isEmpty())
                ? quoteIdentifier(schemaName) + "." + quoteIdentifier(tableName)
                : quoteIdentifier(tableName);
        try {
            String sql = "SHOW GRANTS ON TABLE " + qualifiedTableName + ";";
            java.util.concurrent.CompletableFuture<QueryResultDTO> future =
                asyncQueryService.submitAndExecute(odps, sql, project, 30);
            QueryResultDTO result = future.get(30, java.util.concurrent.TimeUnit.SECONDS);

            List<TableMetadataDTO.TableACLDTO.ACLEntry> entries = new ArrayList<>();
            if (result.getRows() != null) {
                for (java.util.Map<String, Object> row : result.getRows()) {
                    // The principal comes from the user column, or else from the first column's
                    // value. That fallback is evaluated even when user exists, so an empty row
                    // throws and ends in the empty-ACL branch.
                    String principal = String.valueOf(row.getOrDefault("user", row.values().iterator().next()));
                    // The "privileges" column lists the granted actions, comma-separated.
                    List<String> privileges = List.of(String.valueOf(row.getOrDefault("privileges", "")).split("\\s*,\\s*"));
                    // Every entry is typed as user, whatever kind of principal the row describes.
                    entries.add(new TableMetadataDTO.TableACLDTO.ACLEntry(
                        principal, "user", privileges));
                }
            }
            return new TableMetadataDTO.TableACLDTO(entries);
        } catch (Exception e) {
            // Fall back to an empty ACL when the query fails
            log.debug("Failed to get ACL for {}: {}", tableName, e.getMessage());
            // Any failure, including a timeout, returns an empty entry list instead of throwing,
            // so callers cannot tell it apart from a table with no grants.
            return new TableMetadataDTO.TableACLDTO(List.of());
        }
    }

    /**
     * Quotes an identifier with backticks so it cannot alter the surrounding SQL.
     */
    private static String quoteIdentifier(String identifier) {
        // Embedded backticks are doubled so the quoted name cannot end early; a null identifier
        // becomes `null` through String.valueOf.
        return "`" + String.valueOf(identifier).replace("`", "``") + "`";
    }

}
