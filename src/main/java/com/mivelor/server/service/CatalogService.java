/*
 * Builds a lazily loaded catalog tree of CatalogNodeDTO nodes for an ODPS project and serves the
 * follow-up requests that fill it in. buildCatalogTree picks a two-layer shape (project, table
 * group, tables) or a three-layer shape (project, schemas, table groups, tables) from the
 * project's schema-model property. Table lists stop at TABLE_PAGE_SIZE and end with a load-more
 * node whose metadata carries the offset that loadMoreTables expects next; column lists are
 * fetched separately per table. Node ids join project, schema and table names with colons, and the
 * schema part appears only in the three-layer shape.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Project;
import com.aliyun.odps.Schema;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.mivelor.server.dto.CatalogNodeDTO;
import com.mivelor.server.dto.ColumnDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CatalogService {

    private static final Logger log = LoggerFactory.getLogger(CatalogService.class);
    /**
     * Project property read by isSchemaModelEnabled; only the value "true", in any letter case,
     * selects the three-layer tree.
     */
    private static final String SCHEMA_MODEL_ENABLED = "odps.schema.model.enabled";
    private static final int TABLE_PAGE_SIZE = 200;  // 首次加载200条，超出显示"加载更多"

    // ==================== 懒加载树 ====================

    /**
     * 构建目录树（懒加载）
     *
     * @param odps ODPS 客户端
     * @param project 项目名（可为 null 使用默认项目）
     * @return 树根节点（CatalogNodeDTO）
     */
    public CatalogNodeDTO buildCatalogTree(Odps odps, String project) {
        // A null or empty project falls back to the client's default project, so the root id and
        // every child id use that name.
        if (project == null || project.isEmpty()) {
            project = odps.getDefaultProject();
        }

        // 创建项目根节点
        CatalogNodeDTO projectNode = new CatalogNodeDTO("project:" + project, project, "project");
        projectNode.setIsExpanded(true);

        try {
            // 检查 Schema Model 是否启用
            boolean isSchemaModel = isSchemaModelEnabled(odps, project);
            log.debug("Project {} schema model enabled: {}", project, isSchemaModel);
            // Set before the children are built, so the flag is present even when building them
            // fails below.
            projectNode.setMetadata(Map.of("schemaModelEnabled", isSchemaModel));

            if (isSchemaModel) {
                // 三层结构: 项目 → Schema → 表
                projectNode.setChildren(buildSchemaModelTree(odps, project));
            } else {
                // 两层结构: 项目 → 表
                projectNode.setChildren(buildTwoLayerTree(odps, project));
            }
        } catch (Exception e) {
            log.error("Failed to build catalog tree for project: {}", project, e);
            // A failure anywhere in tree building becomes a single error child under the root
            // rather than an exception, so the caller always gets a project node back.
            CatalogNodeDTO errorNode = new CatalogNodeDTO(project + ":error", "加载失败: " + e.getMessage(),
                    "table-group");
            errorNode.setChildren(List.of());
            projectNode.setChildren(List.of(errorNode));
        }

        return projectNode;
    }

    /**
     * 检查项目是否启用了 Schema Model
     */
    public boolean isSchemaModelEnabled(Odps odps, String projectName) {
        try {
            Project project = odps.projects().get(projectName);
            // reload is called before the property is read, so the value comes from freshly loaded
            // project metadata; any failure returns false, which sends the caller down the
            // two-layer path.
            project.reload();
            String schemaEnabled = project.getProperty(SCHEMA_MODEL_ENABLED);
            return "true".equalsIgnoreCase(schemaEnabled);
        } catch (Exception e) {
            log.warn("Failed to check schema model for project {}: {}", projectName, e.getMessage());
            return false;
        }
    }

    /**
     * 获取项目下的 Schema 列表 (Schema Model 启用时)
     */
    public List<String> getSchemas(Odps odps, String project) {
        List<String> schemaNames = new ArrayList<>();
        try {
            Iterator<Schema> schemaIter = odps.schemas().iterator(project);
            int count = 0;
            // Stops after 50 schemas, the same cap buildSchemaModelTree uses; a failure
            // mid-iteration returns the names read so far.
            while (schemaIter.hasNext() && count < 50) {
                Schema schema = schemaIter.next();
                schemaNames.add(schema.getName());
                count++;
            }
            log.debug("Loaded {} schemas for project {}", count, project);
        } catch (Exception e) {
            log.warn("Failed to load schemas for project {}: {}", project, e.getMessage());
        }
        return schemaNames;
    }

    /**
     * 构建两层结构: 项目 → 表组 → 表
     */
    private List<CatalogNodeDTO> buildTwoLayerTree(Odps odps, String project) {
        // 1. 加载前 N 张表
        List<CatalogNodeDTO> tableNodes = new ArrayList<>();
        Iterator<Table> iter = odps.tables().iterator(project);
        int count = 0;
        boolean hasMore = false;

        // The loop reads one table past the page to learn whether more exist without counting them
        // all. With 201 tables, 200 nodes are added, the 201st sets hasMore, and the load-more
        // offset is 200; with exactly 200 tables the iterator ends and no load-more node appears.
        while (iter.hasNext() && count <= TABLE_PAGE_SIZE) {
            Table table = iter.next();
            if (count == TABLE_PAGE_SIZE) {
                hasMore = true;
                break;
            }
            CatalogNodeDTO tableNode = new CatalogNodeDTO(
                project + ":table:" + table.getName(),
                table.getName(),
                "table"
            );
            tableNode.setMetadata(Map.of("tableType", "table"));
            tableNodes.add(tableNode);
            count++;
        }

        // 2. 如果有更多表，添加"加载更多"节点
        CatalogNodeDTO tablesGroup = new CatalogNodeDTO(project + ":tables", "表", "table-group");
        tablesGroup.setIsExpanded(true);

        if (hasMore) {
            CatalogNodeDTO loadMoreNode = new CatalogNodeDTO(
                project + ":tables:load-more",
                "加载更多...",
                "load-more"
            );
            // offset equals the number of tables shown, which loadMoreTables skips before it reads
            // the next page.
            loadMoreNode.setMetadata(Map.of("project", project, "offset", count));
            tableNodes.add(loadMoreNode);
            tablesGroup.setMetadata(Map.of("hasMore", true, "loadedCount", count));
        }

        tablesGroup.setChildren(tableNodes);
        log.debug("Catalog loaded (two-layer): project={}, tables={}, hasMore={}", project, count, hasMore);

        // Returned as a single group node, so both tree shapes hang their tables under a
        // table-group node.
        return List.of(tablesGroup);
    }

    /**
     * 构建三层结构: 项目 → Schema → 表
     */
    private List<CatalogNodeDTO> buildSchemaModelTree(Odps odps, String project) {
        List<CatalogNodeDTO> schemaNodes = new ArrayList<>();

        try {
            // 获取项目下的 Schema
            Iterator<Schema> schemaIter = odps.schemas().iterator(project);
            int schemaCount = 0;

            // Tables for each schema are loaded eagerly while the schema list is walked, with one
            // listing call per schema and at most 50 schemas.
            while (schemaIter.hasNext() && schemaCount < 50) {  // 最多 50 个 schema
                Schema schema = schemaIter.next();
                String schemaName = schema.getName();

                // 创建 Schema 节点
                CatalogNodeDTO schemaNode = new CatalogNodeDTO(
                    project + ":schema:" + schemaName,
                    schemaName,
                    "schema"
                );

                // 加载该 Schema 下的表
                List<CatalogNodeDTO> tableNodes = loadTablesForSchema(odps, project, schemaName);

                // 创建表组
                CatalogNodeDTO tablesGroup = new CatalogNodeDTO(
                    project + ":" + schemaName + ":tables",
                    "表",
                    "table-group"
                );
                tablesGroup.setChildren(tableNodes);
                tablesGroup.setIsExpanded(true);

                schemaNode.setChildren(List.of(tablesGroup));

                // 默认 schema 展开
                if ("default".equalsIgnoreCase(schemaName)) {
                    // Only a schema named default, in any letter case, is marked expanded.
                    schemaNode.setIsExpanded(true);
                }

                schemaNodes.add(schemaNode);
                schemaCount++;
            }

            log.debug("Catalog loaded (three-layer): project={}, schemas={}", project, schemaCount);

        } catch (Exception e) {
            // On failure the schema nodes built so far are discarded and the project is shown as a
            // two-layer tree; if that listing also throws, buildCatalogTree turns it into the
            // error node.
            log.error("Failed to load schemas for project {}: {}", project, e.getMessage());
            // 降级到两层结构
            return buildTwoLayerTree(odps, project);
        }

        return schemaNodes;
    }

    /**
     * 加载指定 Schema 下的表
     */
    private List<CatalogNodeDTO> loadTablesForSchema(Odps odps, String project, String schemaName) {
        List<CatalogNodeDTO> tableNodes = new ArrayList<>();

        try {
            // 尝试加载该 schema 下的表
            Iterator<Table> iter = odps.tables().iterator(project, schemaName, null, false);
            int count = 0;
            boolean hasMore = false;

            // Uses the same one-past-the-page read as the two-layer loop, scoped here to one
            // schema, with the schema name added to each node id and to its metadata.
            while (iter.hasNext() && count <= TABLE_PAGE_SIZE) {
                Table table = iter.next();
                if (count == TABLE_PAGE_SIZE) {
                    hasMore = true;
                    break;
                }

                CatalogNodeDTO tableNode = new CatalogNodeDTO(
                    project + ":" + schemaName + ":table:" + table.getName(),
                    table.getName(),
                    "table"
                );
                Map<String, Object> meta = new HashMap<>();
                meta.put("tableType", "table");
                meta.put("schema", schemaName);
                tableNode.setMetadata(meta);
                tableNodes.add(tableNode);
                count++;
            }

            if (hasMore) {
                CatalogNodeDTO loadMoreNode = new CatalogNodeDTO(
                    project + ":" + schemaName + ":tables:load-more",
                    "加载更多...",
                    "load-more"
                );
                Map<String, Object> loadMoreMeta = new HashMap<>();
                loadMoreMeta.put("project", project);
                loadMoreMeta.put("schema", schemaName);
                // The schema goes into the load-more metadata so that loadMoreTables lists the
                // same schema's tables.
                loadMoreMeta.put("offset", count);
                loadMoreNode.setMetadata(loadMoreMeta);
                tableNodes.add(loadMoreNode);
            }

        } catch (Exception e) {
            // A failure is logged and the tables read before it are returned without a load-more
            // node, so one bad schema leaves the others intact.
            log.warn("Failed to load tables for schema {}.{}: {}", project, schemaName, e.getMessage());
            // Schema 加载失败，返回已加载的表
        }

        return tableNodes;
    }

    /**
     * 分页加载更多表（支持两层和三层结构）
     */
    public Map<String, Object> loadMoreTables(Odps odps, String project, String schema, int offset, int pageSize) {
        Iterator<Table> iter;

        // A non-empty schema lists that schema's tables; a null or empty one lists the project's
        // tables, as in the two-layer tree.
        if (schema != null && !schema.isEmpty()) {
            // 三层结构: 加载指定 schema 下的表
            iter = odps.tables().iterator(project, schema, null, false);
        } else {
            // 两层结构: 加载项目下的表
            iter = odps.tables().iterator(project);
        }

        // 跳过前 offset 个表
        for (int skipped = 0; iter.hasNext() && skipped < offset; skipped++) {
            // Skipping walks the listing from its start, so the cost of a page grows with offset;
            // an offset past the end leaves the iterator exhausted and yields an empty page.
            iter.next();
        }

        // 加载下一页
        List<CatalogNodeDTO> tableNodes = new ArrayList<>();
        int count = 0;
        boolean hasMore = false;

        // Reads one table past pageSize to detect more. E.g. offset 200, pageSize 200 and 250
        // tables: 200 are skipped, 50 added, hasMore is false and nextOffset is 250. A pageSize of
        // 0 returns no tables and sets hasMore if any remain.
        while (iter.hasNext() && count <= pageSize) {
            Table table = iter.next();
            if (count == pageSize) {
                hasMore = true;
                break;
            }

            // Ids follow the same pattern as those from buildTwoLayerTree and loadTablesForSchema,
            // so appended nodes fit the existing tree.
            String nodeIdPrefix = schema != null && !schema.isEmpty()
                ? project + ":" + schema + ":table:" + table.getName()
                : project + ":table:" + table.getName();

            CatalogNodeDTO tableNode = new CatalogNodeDTO(
                nodeIdPrefix,
                table.getName(),
                "table"
            );
            Map<String, Object> meta = new HashMap<>();
            meta.put("tableType", "table");
            if (schema != null && !schema.isEmpty()) {
                meta.put("schema", schema);
            }
            tableNode.setMetadata(meta);
            tableNodes.add(tableNode);
            count++;
        }

        // 如果还有更多表，返回 hasMore 标志
        Map<String, Object> result = new HashMap<>();
        result.put("tables", tableNodes);
        result.put("hasMore", hasMore);
        // nextOffset counts only tables actually returned, so passing it back as offset continues
        // right after this page.
        result.put("nextOffset", offset + count);
        return result;
    }

    /**
     * 获取表的 Schema 名称
     */
    private String getTableSchemaName(Table table) {
        try {
            String schemaName = table.getSchemaName();
            // A null schema name, or any failure while reading it, yields "default".
            return schemaName != null ? schemaName : "default";
        } catch (Exception e) {
            return "default";
        }
    }

    /**
     * 获取表的列信息（返回 CatalogNodeDTO 列表用于懒加载）
     *
     * @param odps ODPS 客户端
     * @param project 项目名
     * @param schemaName Schema 名（三层结构）
     * @param tableName 表名
     * @return 列节点列表
     */
    public List<CatalogNodeDTO> getTableColumnsAsNodes(Odps odps, String project, String schemaName, String tableName) {
        if (project == null || project.isEmpty()) {
            project = odps.getDefaultProject();
        }

        try {
            Table table;
            // A non-empty schema name uses the three-part lookup; otherwise the table is resolved
            // by project and name only.
            if (schemaName != null && !schemaName.isEmpty()) {
                // 三层结构: 需要指定 schema
                table = odps.tables().get(project, schemaName, tableName);
            } else {
                // 两层结构或默认: 直接获取
                table = odps.tables().get(project, tableName);
            }
            // reload is called before reading the schema, so the columns come from freshly loaded
            // metadata.
            table.reload();
            TableSchema tableSchema = table.getSchema();

            List<CatalogNodeDTO> nodes = new ArrayList<>();
            // Column ids extend this prefix with :col: or :part:, so a column and a partition
            // column with the same name still get distinct ids.
            String nodeIdPrefix = schemaName != null && !schemaName.isEmpty()
                ? project + ":" + schemaName + ":" + tableName
                : project + ":" + tableName;

            // 普通列
            for (Column col : tableSchema.getColumns()) {
                CatalogNodeDTO node = new CatalogNodeDTO(
                    nodeIdPrefix + ":col:" + col.getName(),
                    col.getName(),
                    "column"
                );
                // A HashMap holds these entries because Map.of would throw on a null comment.
                Map<String, Object> meta = new HashMap<>();
                meta.put("dataType", col.getTypeInfo().getTypeName());
                meta.put("comment", col.getComment());
                meta.put("isPartition", false);
                node.setMetadata(meta);
                nodes.add(node);
            }

            // 分区列
            List<Column> partCols = tableSchema.getPartitionColumns();
            // Partition columns go after the regular ones, inside one partition-group node that is
            // added only when the table has any.
            if (!partCols.isEmpty()) {
                List<CatalogNodeDTO> partNodes = new ArrayList<>();
                for (Column col : partCols) {
                    CatalogNodeDTO node = new CatalogNodeDTO(
                        nodeIdPrefix + ":part:" + col.getName(),
                        col.getName(),
                        "partition-column"
                    );
                    Map<String, Object> meta = new HashMap<>();
                    meta.put("dataType", col.getTypeInfo().getTypeName());
                    meta.put("comment", col.getComment());
                    meta.put("isPartition", true);
                    node.setMetadata(meta);
                    partNodes.add(node);
                }
                CatalogNodeDTO partGroup = new CatalogNodeDTO(
                    nodeIdPrefix + ":partitions",
                    "分区列",
                    "partition-group"
                );
                partGroup.setChildren(partNodes);
                nodes.add(partGroup);
            }

            return nodes;
        } catch (Exception e) {
            // Errors come back as one column node with dataType ERROR instead of an exception, so
            // the tree shows the failure where the columns would be.
            log.error("Failed to load columns for {}.{}.{}", project, schemaName, tableName, e);
            // 返回错误节点而不是抛异常，让用户看到错误信息
            CatalogNodeDTO errorNode = new CatalogNodeDTO(
                project + ":" + tableName + ":error",
                "加载列信息失败",
                "column"
            );
            errorNode.setMetadata(Map.of("dataType", "ERROR"));
            return List.of(errorNode);
        }
    }

    /**
     * 获取表的列信息（返回 ColumnDTO 列表）
     */
    public List<ColumnDTO> getTableColumns(Odps odps, String project, String schemaName, String tableName) {
        if (project == null || project.isEmpty()) {
            project = odps.getDefaultProject();
        }

        try {
            Table table;
            if (schemaName != null && !schemaName.isEmpty()) {
                table = odps.tables().get(project, schemaName, tableName);
            } else {
                table = odps.tables().get(project, tableName);
            }
            table.reload();
            TableSchema tableSchema = table.getSchema();
            List<ColumnDTO> columns = new ArrayList<>();

            // Regular columns come first, then partition columns with the last ColumnDTO argument
            // set to true, all in one flat list.
            for (Column col : tableSchema.getColumns()) {
                columns.add(new ColumnDTO(
                        col.getName(),
                        col.getTypeInfo().getTypeName(),
                        col.getComment(),
                        false
                ));
            }
            for (Column col : tableSchema.getPartitionColumns()) {
                columns.add(new ColumnDTO(
                        col.getName(),
                        col.getTypeInfo().getTypeName(),
                        col.getComment(),
                        true
                ));
            }

            return columns;
        } catch (Exception e) {
            // Unlike getTableColumnsAsNodes, any failure here propagates as a RuntimeException
            // carrying the cause's message.
            throw new RuntimeException("获取表列信息失败: " + e.getMessage(), e);
        }
    }
}
