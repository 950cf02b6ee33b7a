/*
 * Builds a reviewable draft of a semantic package from tables a user has picked. The draft method
 * refreshes column metadata for those tables, and any failure there aborts the whole call. When
 * the request asks for light sampling, it reads up to SAMPLE_ROWS_LIMIT rows per table and turns
 * them into column profiles. Heuristic builders then derive pack, entity, term, metric, join,
 * verified-query, playbook and causal-template documents from the columns and profiles. Documents
 * are nested string-keyed maps that point to each other through ids built by sanitizeName, such as
 * entity_<table> and vq_<table>_trend. Each call keeps its own locals, so the injected
 * collaborators are the only state shared between calls.
 */
package com.mivelor.server.knowledge;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.QueryResultDTO;
import com.mivelor.server.knowledge.build.CheckRecommender;
import com.mivelor.server.knowledge.build.FieldAnalyzer;
import com.mivelor.server.knowledge.build.ScenarioTemplateRegistry;
import com.mivelor.server.workspace.WorkspaceService;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 半自动语义包生成服务
 *
 * 核心功能：
 * 1. 用户选择表后，自动拉取列信息和样例数据
 * 2. 只对单表做轻量特征采样，不做多表全量扫描
 * 3. 基于表结构、注释、样例数据自动生成候选 terms / entities / metrics / joins / verified_queries / playbooks / causal_templates
 * 4. 生成草稿供用户 review、修正、确认
 */
@Service
public class SemanticBuildService {

    private static final Logger log = LoggerFactory.getLogger(SemanticBuildService.class);
    /**
     * Build ids have one-second precision, so two drafts started in the same second get the same
     * buildId.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Caps the rows each sampling query returns. All column profiles are computed over at most
     * this many rows, so their distinct counts can never exceed it.
     */
    private static final int SAMPLE_ROWS_LIMIT = 20;

    private final WorkspaceService workspaceService;
    /**
     * Source of the column metadata. Each column map is read below through the keys table_name,
     * column_name, data_type, comment, is_nullable and is_partition_key.
     */
    private final MetadataRefreshService metadataRefreshService;
    private final SemanticKnowledgeService knowledgeService;
    /**
     * Runs the sampling SQL. Its result map is read for success, rows, columns and errorMessage.
     */
    private final SqlQueryRunner sqlQueryRunner;
    private final ObjectMapper objectMapper = new ObjectMapper();

    // ============ 请求/响应 DTO ============

    public record DraftRequest(
            String domain,
            String name,
            String description,
            String connectionId,
            String project,
            List<String> selectedTables,
            String samplingMode // none, light
    ) {}

    /**
     * docs holds one entry per builder under pack, entities, terms, metrics, joins,
     * verifiedQueries, playbooks and causalTemplates. counts uses the same keys except pack, and
     * warnings and generationLog keep the order in which steps appended to them.
     */
    public record DraftResponse(
            String buildId,
            String domain,
            Map<String, Object> docs,
            MetadataSummary metadataSummary,
            SamplingSummary samplingSummary,
            List<String> warnings,
            List<String> generationLog,
            Map<String, Integer> counts
    ) {}

    /**
     * partitionTables counts the distinct table_name values that have at least one column flagged
     * as a partition key, not the tables whose sampling used a partition.
     */
    public record MetadataSummary(
            int tablesScanned,
            int columnsScanned,
            int partitionTables
    ) {}

    /**
     * When sampling runs, tablesSampled plus tablesFailed equals the number of selected tables.
     * When sampling is skipped or throws as a whole, the summary stays all zeros with an empty
     * perTable list.
     */
    public record SamplingSummary(
            int tablesSampled,
            int tablesFailed,
            int totalRows,
            List<TableSampleResult> perTable
    ) {}

    /**
     * mode is latest_partition or full_table on success, failed when the runner reports no success
     * or returns no row list, and error when an exception was thrown for that table.
     */
    public record TableSampleResult(
            String table,
            boolean sampled,
            int rows,
            String mode,
            List<String> warnings
    ) {}

    /**
     * 列特征画像
     */
    public record ColumnProfile(
            String columnName,
            long totalCount,
            long nullCount,
            double nullRate,
            long distinctCount,
            List<Map.Entry<String, Long>> topValues, // value -> frequency
            Object minValue,
            Object maxValue,
            List<Object> sampleValues,
            boolean isEnumLike,
            boolean isIdLike,
            boolean isTimeLike,
            boolean isNumeric
    ) {}

    /**
     * 表样例数据
     */
    public record TableSample(
            String tableName,
            List<Map<String, Object>> sampleRows,
            Map<String, ColumnProfile> columnProfiles,
            String partitionValue
    ) {}

    /**
     * 采样结果
     */
    public record SamplingResult(
            Map<String, TableSample> samples,
            SamplingSummary summary,
            List<String> warnings
    ) {}

    public SemanticBuildService(
            WorkspaceService workspaceService,
            MetadataRefreshService metadataRefreshService,
            SemanticKnowledgeService knowledgeService,
            SqlQueryRunner sqlQueryRunner
    ) {
        this.workspaceService = workspaceService;
        this.metadataRefreshService = metadataRefreshService;
        this.knowledgeService = knowledgeService;
        this.sqlQueryRunner = sqlQueryRunner;
    }

    /**
     * 生成语义包草稿
     */
    public DraftResponse draft(DraftRequest request) {
        // Steps run in a fixed order: metadata, then optional sampling, then rule generation, then
        // counting. Each later step reads what the earlier ones produced, and only a metadata
        // failure stops the call.
        String buildId = "build_" + TS.format(LocalDateTime.now());
        List<String> warnings = new ArrayList<>();
        List<String> generationLog = new ArrayList<>();

        // The first log entries record the domain and the selected table names, so the user-facing
        // log shows what the draft was built from.
        generationLog.add("开始生成语义包: " + request.domain());
        generationLog.add("用户选择表: " + String.join(", ", request.selectedTables()));

        // Step 1: 元数据同步（如果失败则终止，不生成空草稿）
        MetadataRefreshService.SelectedTablesMetadata metadata = null;
        // Starts empty so the later builders get an empty list rather than null. In practice it is
        // always replaced, because a metadata failure throws before generation.
        List<Map<String, Object>> selectedColumns = new ArrayList<>();
        int partitionTables = 0;

        try {
            // All metadata work happens inside this try. Any exception is logged, then rethrown
            // wrapped, so the warnings and log lines added in the catch are not returned to the
            // caller.
            metadata = metadataRefreshService.refreshSelectedTables(
                    request.connectionId(), request.project(), request.selectedTables());
            selectedColumns = metadata.columns();
            warnings.addAll(metadata.warnings());

            // 统计分区表
            Set<String> tablesWithPartitionKey = selectedColumns.stream()
                    .filter(c -> Boolean.TRUE.equals(c.get("is_partition_key")))
                    .map(c -> stringValue(c.get("table_name")))
                    .collect(Collectors.toSet());
            // Example: if the selected tables are A and B and only A has a column with
            // is_partition_key true, this is 1. Table names are compared as they came from
            // metadata, without changing case.
            partitionTables = tablesWithPartitionKey.size();

            generationLog.add("元数据同步完成: " + metadata.tablesCount() + " 表, "
                    + metadata.columnsCount() + " 列, " + partitionTables + " 分区表");
        } catch (Exception e) {
            warnings.add("元数据同步失败: " + e.getMessage());
            generationLog.add("元数据同步失败: " + e.getMessage());
            log.error("[SemanticBuild] Metadata sync failed: {}", e.getMessage());
            // 元数据同步失败，不生成语义包草稿
            throw new RuntimeException("无法获取表元数据: " + e.getMessage(), e);
        }

        // Step 2: 轻量特征采样（仅当采样模式为 light 且提供了连接）
        Map<String, TableSample> tableSamples = new LinkedHashMap<>();
        // Default summary for the skipped and failed-sampling paths, so the response always
        // carries a non-null SamplingSummary.
        SamplingSummary samplingSummary = new SamplingSummary(0, 0, 0, List.of());
        // Sampling runs only when samplingMode is exactly "light" (case-sensitive) and a
        // connectionId is present. A null mode also skips it and is logged as mode=null.
        if (!"light".equals(request.samplingMode()) || request.connectionId() == null) {
            generationLog.add("轻量抽样: 已跳过 (mode=" + request.samplingMode() + ")");
        } else {
            try {
                // Failures of single tables are absorbed inside performLightSampling. This catch
                // handles only a failure of the whole step, which leaves tableSamples empty so
                // every builder falls back to metadata-only rules.
                SamplingResult samplingResult = performLightSampling(
                        request.connectionId(), request.project(), request.selectedTables(), metadata);
                tableSamples = samplingResult.samples();
                samplingSummary = samplingResult.summary();
                warnings.addAll(samplingResult.warnings());
                generationLog.add("轻量抽样完成: " + samplingSummary.tablesSampled() + " 表, "
                        + samplingSummary.totalRows() + " 行");
            } catch (Exception e) {
                warnings.add("轻量抽样失败: " + e.getMessage());
                generationLog.add("轻量抽样失败: " + e.getMessage() + ", 继续基于元数据生成");
                log.warn("[SemanticBuild] Sampling failed: {}", e.getMessage());
            }
        }

        // Step 3: 生成规则草稿
        Map<String, Object> docs = generateRuleDraft(
                request.domain(),
                request.name(),
                request.description(),
                request.selectedTables(),
                selectedColumns,
                tableSamples
        );
        // The log marks the end of generation before counts are computed, so a counting problem
        // cannot hide that the documents were built.
        generationLog.add("规则初稿生成完成");

        // 统计生成数量
        Map<String, Integer> counts = new LinkedHashMap<>();
        // countItems finds the list in each document by key name, for example the queries list
        // inside verifiedQueries or the scenarios list inside playbooks. The pack document has no
        // such list and is not counted.
        counts.put("terms", countItems(docs.get("terms")));
        counts.put("entities", countItems(docs.get("entities")));
        counts.put("metrics", countItems(docs.get("metrics")));
        counts.put("joins", countItems(docs.get("joins")));
        counts.put("verifiedQueries", countItems(docs.get("verifiedQueries")));
        counts.put("playbooks", countItems(docs.get("playbooks")));
        counts.put("causalTemplates", countItems(docs.get("causalTemplates")));

        // Counts come from the refreshed metadata object itself, while partitionTables comes from
        // the scan of selectedColumns done earlier.
        MetadataSummary metadataSummary = new MetadataSummary(
                metadata != null ? metadata.tablesCount() : 0,
                metadata != null ? metadata.columnsCount() : 0,
                partitionTables
        );

        return new DraftResponse(
                buildId,
                request.domain(),
                docs,
                metadataSummary,
                samplingSummary,
                warnings,
                generationLog,
                counts
        );
    }

    // ============ 规则初稿生成 ============

    private Map<String, Object> generateRuleDraft(
            String domain,
            String name,
            String description,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples
    ) {
        // A LinkedHashMap keeps the documents in build order for whoever serialises the response.
        // The builders do not read each other's output; they stay consistent only because they
        // derive ids with the same sanitizeName rules.
        Map<String, Object> docs = new LinkedHashMap<>();

        // Pack document
        Map<String, Object> pack = buildPack(domain, name, description, selectedTables, selectedColumns, tableSamples);
        docs.put("pack", pack);

        // Entities document
        Map<String, Object> entities = buildEntities(domain, selectedTables, selectedColumns, tableSamples);
        docs.put("entities", entities);

        // Terms document
        Map<String, Object> terms = buildTerms(domain, selectedTables, selectedColumns, tableSamples);
        docs.put("terms", terms);

        // Metrics document
        Map<String, Object> metrics = buildMetrics(domain, selectedTables, selectedColumns, tableSamples);
        docs.put("metrics", metrics);

        // Joins document
        Map<String, Object> joins = buildJoins(domain, selectedTables, selectedColumns, tableSamples);
        docs.put("joins", joins);

        // Verified Queries document
        Map<String, Object> verifiedQueries = buildVerifiedQueries(domain, selectedTables, selectedColumns);
        // Verified queries, playbooks and causal templates are built from names and metadata only;
        // none of them receives the sampled profiles.
        docs.put("verifiedQueries", verifiedQueries);

        // Playbooks document
        Map<String, Object> playbooks = buildPlaybooks(domain, selectedTables, selectedColumns);
        docs.put("playbooks", playbooks);

        // Causal Templates document
        Map<String, Object> causalTemplates = buildCausalTemplates(domain, selectedTables, selectedColumns);
        docs.put("causalTemplates", causalTemplates);

        return docs;
    }

    /**
     * Pack: 语义包描述
     */
    private Map<String, Object> buildPack(
            String domain,
            String name,
            String description,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples
    ) {
        // The pack holds package-level defaults. Every list in it is cut to a small size (3, 5 or
        // 10) so a large selection does not flood the draft.
        Map<String, Object> pack = new LinkedHashMap<>();
        pack.put("schemaVersion", 1);
        pack.put("domain", domain);
        // A null or blank name falls back to the domain display name. Description replaces only
        // null, so a blank description is kept as given.
        pack.put("name", name != null && !name.isBlank() ? name : domainToDisplayName(domain));
        pack.put("description", description != null ? description : "Auto-generated semantic package for " + domain);
        pack.put("status", "draft");
        pack.put("sourceKind", "maxcompute_tables");

        // 关键词（从域名、表名提取）
        List<String> keywords = new ArrayList<>();
        // Keywords are the domain display name followed by one display name per table,
        // deduplicated and cut to 10. For example, dwd_order_di contributes "Order".
        keywords.add(domainToDisplayName(domain));
        selectedTables.forEach(t -> keywords.add(tableToDisplayName(t)));
        pack.put("keywords", keywords.stream().distinct().limit(10).collect(Collectors.toList()));

        // 默认表（ fact 表）
        List<String> defaultTables = selectedTables.stream()
                .filter(this::isFactTable)
                .limit(3)
                .collect(Collectors.toList());
        if (defaultTables.isEmpty()) {
            defaultTables = selectedTables.stream().limit(3).collect(Collectors.toList());
        }
        pack.put("defaultTables", defaultTables);

        // 表注册表
        List<Map<String, Object>> tableRegistry = new ArrayList<>();
        for (String table : selectedTables) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", table);
            // Roles come only from the name prefix; any table without dwd_ or dws_ is registered
            // as a dimension.
            entry.put("role", isFactTable(table) ? "fact" : "dimension");
            entry.put("description", tableToDisplayName(table));
            tableRegistry.add(entry);
        }
        pack.put("tableRegistry", tableRegistry);

        // 默认指标（基于字段特征）
        List<String> defaultMetrics = selectedColumns.stream()
                .filter(c -> isNumericType(stringValue(c.get("data_type"))))
                .map(c -> stringValue(c.get("column_name")))
                .distinct()
                .limit(5)
                .map(col -> "sum_" + sanitizeName(col))
                .collect(Collectors.toList());
        pack.put("defaultMetrics", defaultMetrics);

        // 默认维度（从样例数据识别 enum-like 列）
        List<String> defaultDimensions = new ArrayList<>();
        if (tableSamples != null) {
            for (TableSample sample : tableSamples.values()) {
                for (Map.Entry<String, ColumnProfile> entry : sample.columnProfiles().entrySet()) {
                    if (entry.getValue().isEnumLike() && !entry.getValue().isIdLike()) {
                        defaultDimensions.add(entry.getKey());
                    }
                }
            }
        }
        // Without usable profiles, dimensions fall back to metadata columns that are not numeric,
        // not time-like by name and not key-like by name.
        if (defaultDimensions.isEmpty()) {
            // 从元数据补充
            defaultDimensions = selectedColumns.stream()
                    .filter(c -> !isNumericType(stringValue(c.get("data_type"))))
                    .filter(c -> !isTimeField(stringValue(c.get("column_name"))))
                    .filter(c -> !isPrimaryKeyCandidate(stringValue(c.get("column_name"))))
                    .map(c -> stringValue(c.get("column_name")))
                    .distinct()
                    .limit(10)
                    .collect(Collectors.toList());
        }
        // Deduplicates and caps again because the sample-based branch has no limit of its own.
        pack.put("defaultDimensions", defaultDimensions.stream().distinct().limit(10).collect(Collectors.toList()));

        // 时间字段
        List<String> timeFields = selectedColumns.stream()
                .filter(c -> isTimeField(stringValue(c.get("column_name"))))
                .map(c -> stringValue(c.get("column_name")))
                .distinct()
                .limit(3)
                .collect(Collectors.toList());
        pack.put("defaultTimeFields", timeFields);

        // ISO-8601 UTC instant taken when the pack is built, not when the request started.
        pack.put("createdAt", Instant.now().toString());

        return pack;
    }

    /**
     * Entities: 实体定义
     */
    private Map<String, Object> buildEntities(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples
    ) {
        // One entity is emitted per selected table that has metadata columns, in selection order.
        List<Map<String, Object>> entities = new ArrayList<>();

        // 按表分组列
        Map<String, List<Map<String, Object>>> columnsByTable = selectedColumns.stream()
                .collect(Collectors.groupingBy(c -> stringValue(c.get("table_name")).toLowerCase(),
                        LinkedHashMap::new, Collectors.toList()));

        for (String table : selectedTables) {
            List<Map<String, Object>> tableColumns = columnsByTable.getOrDefault(table.toLowerCase(), List.of());
            // A table with no metadata columns is dropped entirely, so it gets no entity and no
            // fields.
            if (tableColumns.isEmpty()) continue;

            // Samples are keyed by the exact selected name, so the profile lookup here is
            // case-sensitive.
            TableSample sample = tableSamples != null ? tableSamples.get(table) : null;
            Map<String, ColumnProfile> profiles = sample != null ? sample.columnProfiles() : Map.of();

            // 判断表角色
            String tableRole = isFactTable(table) ? "fact" : "dimension";

            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("id", "entity_" + sanitizeName(table));
            entity.put("name", tableToDisplayName(table));
            entity.put("description", tableToDisplayName(table) + "实体");
            entity.put("table", table);
            entity.put("tableRole", tableRole);
            entity.put("status", "draft");

            // 主键识别
            String primaryKey = "id";
            if (!profiles.isEmpty()) {
                // 从样例数据中找 ID-like 列
                primaryKey = profiles.entrySet().stream()
                        .filter(e -> e.getValue().isIdLike())
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse("id");
            } else {
                // 从元数据找
                primaryKey = tableColumns.stream()
                        .filter(c -> isPrimaryKeyCandidate(stringValue(c.get("column_name"))))
                        .map(c -> stringValue(c.get("column_name")))
                        .findFirst()
                        .orElse("id");
            }
            entity.put("primaryKey", primaryKey);

            // 时间字段识别
            String timeField = tableColumns.stream()
                    .filter(c -> isTimeFieldCandidate(stringValue(c.get("column_name")),
                            Boolean.TRUE.equals(c.get("is_partition_key"))))
                    .map(c -> stringValue(c.get("column_name")))
                    .findFirst()
                    .orElse("dt");
            entity.put("timeField", timeField);

            // 数据粒度推断
            entity.put("grain", "one_row_per_" + sanitizeName(table.replaceFirst("^(dwd|dws|dim|ods)_", "")));

            // 字段特征
            List<Map<String, Object>> fields = new ArrayList<>();
            for (Map<String, Object> col : tableColumns) {
                String colName = stringValue(col.get("column_name"));
                String dataType = stringValue(col.get("data_type"));
                // Profiles are keyed by the column names the sampling query returned. A metadata
                // name that differs in case finds no profile.
                ColumnProfile profile = profiles.get(colName);

                Map<String, Object> field = new LinkedHashMap<>();
                field.put("name", colName);
                field.put("type", dataType);
                field.put("description", stringValue(col.get("comment")));
                // A missing is_nullable counts as nullable; only an explicit FALSE marks the field
                // as not nullable.
                field.put("nullable", !Boolean.FALSE.equals(col.get("is_nullable")));
                field.put("partitionKey", Boolean.TRUE.equals(col.get("is_partition_key")));

                // 语义角色推断
                String semanticRole = inferSemanticRole(colName, dataType, profile,
                        colName.equals(primaryKey), colName.equals(timeField));
                field.put("semanticRole", semanticRole);

                // Example values are copied only when sampling produced at least one non-blank
                // value, and they are capped at five.
                if (profile != null && profile.sampleValues() != null && !profile.sampleValues().isEmpty()) {
                    field.put("exampleValues", profile.sampleValues().stream()
                            .limit(5)
                            .collect(Collectors.toList()));
                }

                fields.add(field);
            }
            entity.put("fields", fields);

            // 置信度
            double confidence = calculateEntityConfidence(tableColumns, profiles, primaryKey, timeField);
            entity.put("confidence", confidence);

            entities.add(entity);
        }

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("entities", entities);
        return doc;
    }

    private String inferSemanticRole(String colName, String dataType, ColumnProfile profile,
                                     boolean isPrimaryKey, boolean isTimeField) {
        // Checks run in precedence order, so a numeric key column is an identifier and a numeric
        // time column is time, never a metric. Dimension needs a profile, so unsampled text
        // columns become attributes.
        if (isPrimaryKey) return "identifier";
        if (isTimeField) return "time";
        if (isNumericType(dataType)) return "metric";
        if (profile != null && profile.isEnumLike()) return "dimension";
        return "attribute";
    }

    private double calculateEntityConfidence(List<Map<String, Object>> columns,
                                             Map<String, ColumnProfile> profiles,
                                             String primaryKey, String timeField) {
        // Starts at 0.5, adds 0.2 when the chosen key really exists among the columns, 0.15 when
        // the time field exists, and 0.15 when profiles exist. Example: fallback "id" and "dt"
        // that are both absent, with no sample, score 0.5.
        double score = 0.5;
        if (columns.stream().anyMatch(c -> stringValue(c.get("column_name")).equals(primaryKey))) score += 0.2;
        if (columns.stream().anyMatch(c -> stringValue(c.get("column_name")).equals(timeField))) score += 0.15;
        if (!profiles.isEmpty()) score += 0.15;
        return Math.min(score, 1.0);
    }

    /**
     * Terms: 业务术语
     */
    private Map<String, Object> buildTerms(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples
    ) {
        // Terms are gathered from four sources in a fixed order: column keywords, column comments,
        // sampled enum values, then table names.
        List<Map<String, Object>> terms = new ArrayList<>();
        // Deduplication is case-insensitive across all sources, so the first source to produce a
        // text keeps it. A column keyword therefore beats the same text arriving later as a
        // comment, enum value or table term.
        Set<String> seenTerms = new HashSet<>();

        // 从字段名提取
        for (Map<String, Object> column : selectedColumns) {
            String colName = stringValue(column.get("column_name"));
            String comment = stringValue(column.get("comment"));
            String type = stringValue(column.get("data_type"));
            String tableName = stringValue(column.get("table_name"));

            // 提取字段名中的业务词
            String termFromName = extractTermFromColumnName(colName);
            if (termFromName != null && !seenTerms.contains(termFromName.toLowerCase())) {
                seenTerms.add(termFromName.toLowerCase());
                terms.add(createTerm(termFromName, colName, type, tableName, "column_name",
                        isNumericType(type) ? "metric" : "dimension"));
            }

            // 从注释提取
            if (comment != null && !comment.isBlank() && comment.length() > 2) {
                if (!seenTerms.contains(comment.toLowerCase())) {
                    seenTerms.add(comment.toLowerCase());
                    terms.add(createTerm(comment, colName, type, tableName, "comment",
                            isNumericType(type) ? "metric" : "attribute"));
                }
            }
        }

        // 从样例数据提取 enum 值
        if (tableSamples != null) {
            for (TableSample sample : tableSamples.values()) {
                for (Map.Entry<String, ColumnProfile> entry : sample.columnProfiles().entrySet()) {
                    ColumnProfile profile = entry.getValue();
                    if (profile.isEnumLike() && !profile.isIdLike()) {
                        // Enum values are taken from the top-value list in frequency order. Keys
                        // shorter than 2 or longer than 19 characters are skipped, which keeps
                        // single codes and long free text out.
                        for (Map.Entry<String, Long> topVal : profile.topValues()) {
                            String valStr = topVal.getKey() != null ? topVal.getKey() : "";
                            if (valStr.length() > 1 && valStr.length() < 20 && !seenTerms.contains(valStr.toLowerCase())) {
                                seenTerms.add(valStr.toLowerCase());
                                Map<String, Object> term = new LinkedHashMap<>();
                                term.put("id", "term_" + sanitizeName(valStr));
                                term.put("term", valStr);
                                term.put("type", "dimension_value");
                                term.put("description", "枚举值: " + entry.getKey());
                                term.put("synonyms", List.of());
                                term.put("mappedColumns", List.of(sample.tableName() + "." + entry.getKey()));
                                term.put("status", "draft");
                                term.put("confidence", 0.7);
                                term.put("evidence", List.of("enum_value:" + entry.getKey(), "freq:" + topVal.getValue()));
                                terms.add(term);
                            }
                        }
                    }
                }
            }
        }

        // 从表名提取实体词
        for (String table : selectedTables) {
            String tableTerm = tableToDisplayName(table);
            if (!seenTerms.contains(tableTerm.toLowerCase())) {
                seenTerms.add(tableTerm.toLowerCase());
                Map<String, Object> term = new LinkedHashMap<>();
                term.put("id", "term_" + sanitizeName(table));
                term.put("term", tableTerm);
                term.put("type", "entity");
                term.put("description", "实体: " + table);
                term.put("synonyms", List.of());
                term.put("mappedEntities", List.of("entity_" + sanitizeName(table)));
                term.put("status", "draft");
                term.put("confidence", 0.9);
                term.put("evidence", List.of("table:" + table));
                terms.add(term);
            }
        }

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("terms", terms);
        // Records how many metadata columns were scanned, including those that produced no term.
        doc.put("observedColumnCount", selectedColumns.size());
        return doc;
    }

    private Map<String, Object> createTerm(String term, String colName, String type, String tableName,
                                           String source, String termType) {
        Map<String, Object> t = new LinkedHashMap<>();
        // The id comes from the term text, not the column. A term in non-Latin script loses every
        // character in sanitizeName, so its id becomes term_hash_ followed by the hex hash code of
        // the term.
        t.put("id", "term_" + sanitizeName(term));
        t.put("term", term);
        t.put("type", termType);
        t.put("description", "来自字段 " + colName + " (" + source + ")");
        t.put("synonyms", List.of());
        t.put("mappedColumns", List.of(tableName + "." + colName));
        t.put("status", "draft");
        // Column-keyword terms get 0.85 and comment terms get 0.75, based only on the source tag.
        t.put("confidence", source.equals("column_name") ? 0.85 : 0.75);
        t.put("evidence", List.of(source + ":" + colName));
        return t;
    }

    /**
     * Metrics: 指标定义
     * 每个表的字段指标最多 15 个，避免指标爆炸
     */
    private Map<String, Object> buildMetrics(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples
    ) {
        // Metrics are built per metadata table group, in first-seen order of lowercased table
        // names.
        List<Map<String, Object>> metrics = new ArrayList<>();
        // The cap counts only per-column metrics. The COUNT(*) metric added after the loop comes
        // on top, so a table can end with 16.
        int maxMetricsPerTable = 15;

        // 按表分组列
        Map<String, List<Map<String, Object>>> columnsByTable = selectedColumns.stream()
                .collect(Collectors.groupingBy(c -> stringValue(c.get("table_name")).toLowerCase(),
                        LinkedHashMap::new, Collectors.toList()));

        for (Map.Entry<String, List<Map<String, Object>>> entry : columnsByTable.entrySet()) {
            String table = entry.getKey();
            List<Map<String, Object>> cols = entry.getValue();
            int tableMetricCount = 0;

            TableSample sample = tableSamples != null ? tableSamples.get(table) : null;
            Map<String, ColumnProfile> profiles = sample != null ? sample.columnProfiles() : Map.of();

            // 查找时间字段
            String timeField = cols.stream()
                    .filter(c -> isTimeFieldCandidate(stringValue(c.get("column_name")), false))
                    .map(c -> stringValue(c.get("column_name")))
                    .findFirst()
                    .orElse("dt");

            // 查找关联维度（基于样例数据中的 enum-like 字段）
            List<String> relatedDimensions = new ArrayList<>();
            if (!profiles.isEmpty()) {
                for (Map.Entry<String, ColumnProfile> profEntry : profiles.entrySet()) {
                    if (profEntry.getValue().isEnumLike() && !profEntry.getValue().isIdLike()) {
                        relatedDimensions.add(profEntry.getKey());
                    }
                }
            }

            // 按优先级生成指标
            for (Map<String, Object> col : cols) {
                // The cap is checked before each column, so once it is reached the remaining
                // columns of this table produce no metrics at all.
                if (tableMetricCount >= maxMetricsPerTable) {
                    log.debug("[SemanticBuild] Reached max metrics limit for table: {}", table);
                    break;
                }

                String colName = stringValue(col.get("column_name"));
                String dataType = stringValue(col.get("data_type"));
                String comment = stringValue(col.get("comment"));
                ColumnProfile profile = profiles.get(colName);

                // 优先级1: 数值型业务字段（排除 ID、版本号、标志位）
                if (isNumericType(dataType)) {
                    // The continue also skips the status-ratio check below, so a skip-listed
                    // column never yields a ratio metric.
                    if (shouldSkipForAggregation(colName)) {
                        // ID 字段生成计数指标
                        if (isIdField(colName)) {
                            metrics.add(createMetric("count_distinct_" + sanitizeName(colName),
                                    extractDisplayName(colName, comment) + "数量",
                                    "字段 " + colName + " 的去重计数",
                                    table,
                                    "COUNT(DISTINCT " + colName + ")",
                                    "count_distinct", "count", timeField,
                                    relatedDimensions, "draft",
                                    0.88, List.of("id_column:" + colName)));
                            tableMetricCount++;
                        }
                        continue;
                    }

                    // 优先级2: 关键指标字段（包含 amount, price, qty 等）
                    if (isKeyMetricField(colName)) {
                        // SUM 指标
                        metrics.add(createMetric("sum_" + sanitizeName(colName),
                                extractDisplayName(colName, comment) + "总和",
                                "数值字段 " + colName + " 的总和",
                                table,
                                "SUM(" + colName + ")",
                                "sum", "number", timeField,
                                relatedDimensions, "draft",
                                0.92, List.of("key_metric:" + colName)));
                        tableMetricCount++;

                        if (tableMetricCount < maxMetricsPerTable) {
                            // AVG 指标
                            metrics.add(createMetric("avg_" + sanitizeName(colName),
                                    extractDisplayName(colName, comment) + "平均值",
                                    "数值字段 " + colName + " 的平均值",
                                    table,
                                    "AVG(" + colName + ")",
                                    "avg", "number", timeField,
                                    relatedDimensions, "draft",
                                    0.88, List.of("key_metric:" + colName)));
                            tableMetricCount++;
                        }
                    }
                    // 优先级3: 比率字段（rate, ratio, percent, score）
                    else if (isRatioField(colName)) {
                        metrics.add(createMetric("avg_" + sanitizeName(colName),
                                extractDisplayName(colName, comment) + "平均值",
                                "比率字段 " + colName + " 的平均值",
                                table,
                                "AVG(" + colName + ")",
                                "avg", "ratio", timeField,
                                relatedDimensions, "draft",
                                0.85, List.of("ratio_field:" + colName)));
                        tableMetricCount++;
                    }
                    // 其他数值字段：默认生成 SUM
                    else {
                        metrics.add(createMetric("sum_" + sanitizeName(colName),
                                extractDisplayName(colName, comment) + "总和",
                                "数值字段 " + colName + " 的总和",
                                table,
                                "SUM(" + colName + ")",
                                "sum", "number", timeField,
                                relatedDimensions, "draft",
                                0.85, List.of("numeric_column:" + colName)));
                        tableMetricCount++;
                    }
                }

                // 特殊指标：比率计算（状态字段）
                if (profile != null && profile.isEnumLike() && !profile.isIdLike()
                        && profile.topValues() != null && profile.topValues().size() >= 2
                        && tableMetricCount < maxMetricsPerTable) {

                    // Takes the first top value, in frequency order, that looks like a positive
                    // outcome, and creates one ratio at most per column. Example: status values
                    // PAID (12) and CANCELLED (8) give ratio_status_paid, and the CASE keeps the
                    // original PAID.
                    for (Map.Entry<String, Long> topVal : profile.topValues()) {
                        String valStr = topVal.getKey() != null ? topVal.getKey().toLowerCase() : "";
                        if (valStr.contains("success") || valStr.contains("完成") ||
                            valStr.contains("win") || valStr.equals("1") || valStr.equals("true") ||
                            valStr.contains("paid")) {

                            metrics.add(createMetric("ratio_" + sanitizeName(colName) + "_" + sanitizeName(valStr),
                                    extractDisplayName(colName, comment) + valStr + "比率",
                                    "状态 " + valStr + " 的占比",
                                    table,
                                    "SUM(CASE WHEN " + colName + " = '" + topVal.getKey() + "' THEN 1 ELSE 0 END) / COUNT(*)",
                                    "ratio", "ratio", timeField,
                                    relatedDimensions, "draft",
                                    0.75, List.of("status_column:" + colName, "status_value:" + valStr)));
                            tableMetricCount++;
                            break;
                        }
                    }
                }
            }

            // 每个表都生成 COUNT 指标
            metrics.add(createMetric("count_" + sanitizeName(table),
                    tableToDisplayName(table) + "记录数",
                    table + " 表的记录总数",
                    table,
                    "COUNT(*)",
                    "count", "count", timeField,
                    relatedDimensions, "draft",
                    0.95, List.of("table:" + table)));
        }

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("metrics", metrics);

        log.info("[SemanticBuild] Generated {} metrics for domain {}", metrics.size(), domain);

        return doc;
    }

    /**
     * 判断字段是否应该跳过 SUM/AVG 计算
     */
    private boolean shouldSkipForAggregation(String colName) {
        // Rules are checked in order and the first match wins. The id rule matches any name ending
        // in id, such as user_id or uid. The order rule spares names that isKeyMetricField
        // accepts, so order_amount is still summed. The code rule spares names that contain count.
        String lower = colName.toLowerCase();

        // ID 字段
        if (lower.equals("id") || lower.endsWith("_id") || lower.endsWith("id")) {
            return true;
        }

        // 版本号字段
        if (lower.contains("version") || lower.equals("ver")) {
            return true;
        }

        // 标志位字段
        if (lower.endsWith("_flag") || lower.endsWith("_type") || lower.contains("is_")) {
            return true;
        }

        // 时间戳字段
        if (lower.contains("time") && (lower.contains("stamp") || lower.endsWith("_at"))) {
            return true;
        }

        // 排序/顺序字段
        if (lower.contains("sort") || (lower.contains("order") && !isKeyMetricField(colName)) || lower.contains("seq")) {
            return true;
        }

        // 代码字段
        if (lower.contains("code") && !lower.contains("count")) {
            return true;
        }

        return false;
    }

    /**
     * 判断是否为 ID 字段
     */
    private boolean isIdField(String colName) {
        // Uses the same suffix rule as the first check in shouldSkipForAggregation. Inside that
        // branch, id columns become distinct counts and every other skipped column is dropped.
        String lower = colName.toLowerCase();
        return lower.equals("id") || lower.endsWith("_id") || lower.endsWith("id");
    }

    /**
     * 判断是否为关键指标字段
     */
    private boolean isKeyMetricField(String colName) {
        // The three groups are money, quantity and revenue words, matched as substrings of the
        // lowercased name.
        String lower = colName.toLowerCase();

        // 金额/价格/费用
        if (lower.contains("amount") || lower.contains("amt") || lower.contains("price") ||
            lower.contains("cost") || lower.contains("fee") || lower.contains("money") ||
            (lower.contains("pay") && lower.contains("amount"))) {
            return true;
        }

        // 数量/计数
        if (lower.contains("quantity") || lower.contains("qty") || lower.contains("count") && !lower.contains("discount") ||
            lower.contains("num") || lower.contains("number")) {
            return true;
        }

        // GMV/收入
        if (lower.contains("gmv") || lower.contains("revenue") || lower.contains("profit") ||
            lower.contains("income")) {
            return true;
        }

        return false;
    }

    /**
     * 判断是否为比率字段
     */
    private boolean isRatioField(String colName) {
        // A score column counts as a ratio only when its name does not contain id.
        String lower = colName.toLowerCase();
        return lower.contains("rate") || lower.contains("ratio") || lower.contains("percent") ||
               lower.contains("pct") || (lower.contains("score") && !lower.contains("id"));
    }

    /**
     * 创建指标定义
     */
    private Map<String, Object> createMetric(String id, String name, String description,
                                             String table, String expression, String aggregation,
                                             String unit, String timeField,
                                             List<String> relatedDimensions, String status,
                                             double confidence, List<String> evidence) {
        // Ids get a sanitised table prefix unless they already have it. Example: sum_pay_amount on
        // dwd_order_di becomes dwd_order_di_sum_pay_amount.
        String tablePrefix = sanitizeName(table) + "_";
        if (!id.startsWith(tablePrefix)) {
            id = tablePrefix + id;
        }
        Map<String, Object> metric = new LinkedHashMap<>();
        metric.put("id", id);
        metric.put("name", name);
        metric.put("description", description);
        metric.put("synonyms", List.of());
        metric.put("table", table);
        metric.put("expression", expression);
        metric.put("aggregation", aggregation);
        metric.put("unit", unit);
        metric.put("timeField", timeField);
        metric.put("relatedDimensions", relatedDimensions.stream().limit(10).collect(Collectors.toList()));
        metric.put("filters", List.of());
        metric.put("status", status);
        metric.put("confidence", confidence);
        metric.put("evidence", evidence);
        return metric;
    }

    /**
     * Joins: 表关联
     */
    private Map<String, Object> buildJoins(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns,
            Map<String, TableSample> tableSamples
    ) {
        // Joins are proposed only between tables that share a key-like column name; the column
        // values themselves are not compared here.
        List<Map<String, Object>> joins = new ArrayList<>();

        // 识别可能的 join 关系（基于列命名模式）
        Map<String, List<String>> idColumnsByTable = new HashMap<>();
        // The grouping uses an unordered map, which is fine because it is only looked up by
        // lowercased table name.
        Map<String, List<Map<String, Object>>> columnsByTable = selectedColumns.stream()
                .collect(Collectors.groupingBy(c -> stringValue(c.get("table_name")).toLowerCase()));

        for (Map.Entry<String, List<Map<String, Object>>> entry : columnsByTable.entrySet()) {
            List<String> ids = entry.getValue().stream()
                    .filter(c -> isPrimaryKeyCandidate(stringValue(c.get("column_name"))))
                    .map(c -> stringValue(c.get("column_name")))
                    .collect(Collectors.toList());
            idColumnsByTable.put(entry.getKey(), ids);
        }

        // 查找可能的 join 关系
        for (int i = 0; i < selectedTables.size(); i++) {
            for (int j = i + 1; j < selectedTables.size(); j++) {
                String source = selectedTables.get(i);
                String target = selectedTables.get(j);

                List<String> idsSource = idColumnsByTable.getOrDefault(source.toLowerCase(), List.of());
                List<String> idsTarget = idColumnsByTable.getOrDefault(target.toLowerCase(), List.of());

                // 查找相同名称的 ID 列
                boolean joinAdded = false;
                // At most one join per pair: the first shared key name, matched case-insensitively
                // and in the source's column order. Example: dwd_order_di and dim_user both having
                // user_id give join_dwd_order_di_to_dim_user, typed many_to_one.
                for (String idSource : idsSource) {
                    for (String idTarget : idsTarget) {
                        if (idSource.equalsIgnoreCase(idTarget) && !joinAdded) {
                            // 判断关系类型
                            String relationshipType = inferRelationshipType(source, target);

                            // 计算置信度
                            double confidence = calculateJoinConfidence(source, target, idSource, tableSamples);

                            if (confidence >= 0.65) {
                                Map<String, Object> join = createJoin(
                                        "join_" + sanitizeName(source) + "_to_" + sanitizeName(target),
                                        source, target,
                                        "entity_" + sanitizeName(source),
                                        "entity_" + sanitizeName(target),
                                        "left",
                                        relationshipType,
                                        source + "." + idSource + " = " + target + "." + idTarget,
                                        idSource, idTarget,
                                        "draft",
                                        confidence,
                                        List.of("same_key_name:" + idSource)
                                );
                                joins.add(join);
                                joinAdded = true;
                                break;
                            }
                        }
                    }
                    if (joinAdded) break;
                }
            }
        }

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("joins", joins);
        return doc;
    }

    /**
     * 推断关系类型
     */
    private String inferRelationshipType(String source, String target) {
        // 简单启发式：fact 表 -> dimension 表 通常是 many-to-one
        boolean sourceIsFact = isFactTable(source);
        boolean targetIsFact = isFactTable(target);

        if (sourceIsFact && !targetIsFact) {
            return "many_to_one";
        } else if (!sourceIsFact && targetIsFact) {
            return "one_to_many";
        } else if (sourceIsFact && targetIsFact) {
            return "many_to_many";
        }
        return "one_to_one";
    }

    /**
     * 计算 join 置信度
     */
    private double calculateJoinConfidence(String source, String target, String keyColumn,
                                           Map<String, TableSample> tableSamples) {
        // Starts at 0.70 and adds up to 0.20 from overlap in sampled key values. Example: source
        // {1,2,3,4,5} against target {4,5,6} overlap in 2, rate 2/5 = 0.4, giving 0.78.
        double confidence = 0.70;

        // 如果有样例数据，检查数据重叠度
        if (tableSamples != null) {
            TableSample sourceSample = tableSamples.get(source);
            TableSample targetSample = tableSamples.get(target);

            if (sourceSample != null && targetSample != null) {
                // Both profiles are looked up by the source column name, which matched the target
                // only case-insensitively. The sample values are at most five distinct values per
                // side.
                ColumnProfile sourceProfile = sourceSample.columnProfiles().get(keyColumn);
                ColumnProfile targetProfile = targetSample.columnProfiles().get(keyColumn);

                if (sourceProfile != null && targetProfile != null) {
                    // 检查样例值重叠
                    Set<Object> sourceValues = sourceProfile.sampleValues().stream()
                            .collect(Collectors.toSet());
                    Set<Object> targetValues = targetProfile.sampleValues().stream()
                            .collect(Collectors.toSet());

                    long overlap = sourceValues.stream()
                            .filter(targetValues::contains)
                            .count();

                    if (overlap > 0) {
                        double overlapRate = (double) overlap / Math.max(sourceValues.size(), targetValues.size());
                        confidence += overlapRate * 0.20;
                    }
                }
            }
        }

        return Math.min(confidence, 1.0);
    }

    private Map<String, Object> createJoin(String id, String source, String target,
                                           String sourceEntity, String targetEntity,
                                           String joinType, String relationshipType,
                                           String condition, String sourceColumn, String targetColumn,
                                           String status, double confidence, List<String> evidence) {
        // keys is a one-element list of an immutable map, kept alongside the readable condition
        // string.
        Map<String, Object> join = new LinkedHashMap<>();
        join.put("id", id);
        join.put("source", source);
        join.put("target", target);
        join.put("sourceEntity", sourceEntity);
        join.put("targetEntity", targetEntity);
        join.put("joinType", joinType);
        join.put("relationshipType", relationshipType);
        join.put("condition", condition);
        join.put("keys", List.of(Map.of(
                "sourceColumn", sourceColumn,
                "targetColumn", targetColumn
        )));
        join.put("status", status);
        join.put("confidence", confidence);
        join.put("evidence", evidence);
        return join;
    }

    /**
     * Verified Queries: 推荐查询
     */
    private Map<String, Object> buildVerifiedQueries(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns
    ) {
        // Each selected table gets three fixed-shape queries with ids vq_<table>_preview, _trend
        // and _topn. The causal template refers to the trend query by this id.
        List<Map<String, Object>> queries = new ArrayList<>();

        for (String table : selectedTables) {
            // 预览查询
            Map<String, Object> previewQuery = new LinkedHashMap<>();
            previewQuery.put("id", "vq_" + sanitizeName(table) + "_preview");
            previewQuery.put("name", tableToDisplayName(table) + " 预览");
            previewQuery.put("description", "查看 " + table + " 的样例数据");
            previewQuery.put("sql", "SELECT * FROM " + table + " LIMIT 100");
            previewQuery.put("parameters", List.of());
            previewQuery.put("tags", List.of("preview", "exploratory"));
            previewQuery.put("relatedEntities", List.of("entity_" + sanitizeName(table)));
            previewQuery.put("status", "draft");
            previewQuery.put("confidence", 0.95);
            queries.add(previewQuery);

            // 趋势查询（按 dt 分组）
            Map<String, Object> trendQuery = new LinkedHashMap<>();
            trendQuery.put("id", "vq_" + sanitizeName(table) + "_trend");
            trendQuery.put("name", tableToDisplayName(table) + " 趋势");
            trendQuery.put("description", "查看 " + table + " 近30天的数据趋势");
            // The trend SQL always groups by a column named dt, whatever time field the entity
            // builder picked, and its declared days parameter defaults to the 30 written into the
            // SQL.
            trendQuery.put("sql", "SELECT dt, COUNT(*) as cnt FROM " + table +
                    " WHERE dt >= DATE_SUB(CURRENT_DATE, 30) GROUP BY dt ORDER BY dt DESC");
            trendQuery.put("parameters", List.of(Map.of("name", "days", "type", "INTEGER", "required", false, "defaultValue", "30")));
            trendQuery.put("tags", List.of("trend", "time_series"));
            trendQuery.put("relatedEntities", List.of("entity_" + sanitizeName(table)));
            trendQuery.put("relatedMetrics", List.of("count_" + sanitizeName(table)));
            trendQuery.put("status", "draft");
            trendQuery.put("confidence", 0.90);
            queries.add(trendQuery);

            // TOP N 查询
            Map<String, Object> topNQuery = new LinkedHashMap<>();
            topNQuery.put("id", "vq_" + sanitizeName(table) + "_topn");
            topNQuery.put("name", tableToDisplayName(table) + " TOP10");
            topNQuery.put("description", "查看 " + table + " 的 TOP10 分布");
            // The Top-N SQL counts rows grouped on every column and ranks them by that count,
            // keeping rank 10 or better.
            topNQuery.put("sql", "SELECT * FROM (SELECT *, ROW_NUMBER() OVER (ORDER BY cnt DESC) as rn " +
                    "FROM (SELECT *, COUNT(*) as cnt FROM " + table + " GROUP BY ALL) t) WHERE rn <= 10");
            topNQuery.put("parameters", List.of(Map.of("name", "limit", "type", "INTEGER", "required", false, "defaultValue", "10")));
            topNQuery.put("tags", List.of("topn", "distribution"));
            topNQuery.put("relatedEntities", List.of("entity_" + sanitizeName(table)));
            topNQuery.put("status", "draft");
            topNQuery.put("confidence", 0.80);
            queries.add(topNQuery);
        }

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("queries", queries);
        return doc;
    }

    /**
     * Playbooks: 业务场景剧本
     */
    private Map<String, Object> buildPlaybooks(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns
    ) {
        // Column groups feed FieldAnalyzer. Its per-table profiles are merged into one trait set,
        // which selects scenario templates; CheckRecommender then picks checks for each template.
        List<Map<String, Object>> scenarios = new ArrayList<>();

        // 初始化字段分析器
        FieldAnalyzer fieldAnalyzer = new FieldAnalyzer();

        // 按表分组列
        Map<String, List<Map<String, Object>>> columnsByTable = groupColumnsByTable(selectedColumns);

        // 分析表字段特征
        Map<String, FieldAnalyzer.TableFieldProfile> profiles = fieldAnalyzer.analyzeTables(columnsByTable);

        // 聚合所有特征
        Set<FieldAnalyzer.FieldTrait> allTraits = fieldAnalyzer.aggregateTraits(profiles);

        // 推断业务域类型
        String domainType = inferDomainType(domain, selectedTables);

        // 匹配场景模板
        List<ScenarioTemplateRegistry.ScenarioTemplate> matchedTemplates =
                ScenarioTemplateRegistry.matchTemplates(allTraits, domainType, 5);

        // 为每个匹配的模板推荐检查并生成场景
        CheckRecommender recommender = new CheckRecommender();
        for (ScenarioTemplateRegistry.ScenarioTemplate template : matchedTemplates) {
            CheckRecommender.RecommendationResult recommendation =
                    recommender.recommendByScenario(template, allTraits);

            Map<String, Object> scenario = buildScenarioFromTemplate(
                    domain, template, selectedTables, profiles, recommendation.recommendedChecks());

            scenarios.add(scenario);
        }

        // 如果没有匹配到足够的场景，添加默认场景
        if (scenarios.size() < 3) {
            // 概览分析场景
            Map<String, Object> overviewScenario = buildOverviewScenario(domain, selectedTables, domainType);
            // containsScenario matches by substring of the id, so any template id containing
            // overview also blocks the default overview.
            if (!containsScenario(scenarios, "overview")) {
                scenarios.add(0, overviewScenario);
            }

            // 趋势分析场景（如果有时间字段）
            if (allTraits.contains(FieldAnalyzer.FieldTrait.TIME)) {
                if (!containsScenario(scenarios, "trend_analysis")) {
                    Map<String, Object> trendScenario = buildTrendScenario(domain, selectedTables, profiles);
                    scenarios.add(trendScenario);
                }
            }
        }

        // 按置信度降序排序
        scenarios.sort((a, b) -> Double.compare(
                (Double) b.getOrDefault("confidence", 0.7),
                (Double) a.getOrDefault("confidence", 0.7)));

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("scenarios", scenarios);
        // Traits are exported by enum name so a reviewer can see why the templates matched.
        doc.put("fieldTraits", allTraits.stream().map(Enum::name).collect(Collectors.toList()));
        doc.put("domainType", domainType);
        return doc;
    }

    /**
     * 从模板构建场景
     */
    private Map<String, Object> buildScenarioFromTemplate(
            String domain,
            ScenarioTemplateRegistry.ScenarioTemplate template,
            List<String> selectedTables,
            Map<String, FieldAnalyzer.TableFieldProfile> profiles,
            List<String> recommendedChecks) {

        Map<String, Object> scenario = new LinkedHashMap<>();
        // Scenario ids combine the sanitised domain with the template's own id, so the same
        // template used in two domains gives distinct ids.
        scenario.put("id", "playbook_" + sanitizeName(domain) + "_" + template.id());
        scenario.put("name", template.name());
        scenario.put("description", template.description());
        scenario.put("intentSignals", new ArrayList<>(template.intentSignals()));

        // 所需表 - 基于模板的 required_traits 选择包含对应特征的表
        List<String> requiredTables = selectTablesByTraits(selectedTables, profiles, template.requiredTraits());
        scenario.put("requiredTables", requiredTables);

        // 推荐指标 - 基于识别到的字段特征
        scenario.put("preferredMetrics", findMetricsByTraits(profiles, template.requiredTraits()));

        // 推荐维度 - 基于可选特征
        scenario.put("preferredDimensions", findDimensionsByTraits(profiles, template.optionalTraits()));

        // 推荐检查
        scenario.put("checks", recommendedChecks);

        // 示例
        List<String> examples = new ArrayList<>();
        // The example and the suggested prompts reuse the intent signals, with the same suffix
        // added to each.
        if (!template.intentSignals().isEmpty()) {
            examples.add(template.intentSignals().get(0) + "分析");
        }
        scenario.put("examples", examples);

        // 建议提问
        List<Map<String, Object>> suggestedPrompts = new ArrayList<>();
        for (String signal : template.intentSignals()) {
            suggestedPrompts.add(Map.of(
                "text", signal + "分析",
                "category", template.id()
            ));
        }
        scenario.put("suggestedPrompts", suggestedPrompts);

        scenario.put("status", "draft");
        // Confidence rises with template priority. Example: a priority of 0.5 gives 0.85 + 0.05 =
        // 0.90.
        scenario.put("confidence", 0.85 + template.priority() * 0.10);

        return scenario;
    }

    /**
     * 构建默认概览场景
     */
    private Map<String, Object> buildOverviewScenario(
            String domain,
            List<String> selectedTables,
            String domainType) {

        // The overview lists up to three tables and no metrics or dimensions; only its checks
        // depend on domainType.
        Map<String, Object> overviewScenario = new LinkedHashMap<>();
        overviewScenario.put("id", "playbook_" + sanitizeName(domain) + "_overview");
        overviewScenario.put("name", domainToDisplayName(domain) + " 概览");
        overviewScenario.put("description", domainToDisplayName(domain) + " 的数据概览分析");
        overviewScenario.put("intentSignals", List.of("概览", "概要", "总览", "数据怎么样"));

        // 按场景类型选择检查项
        List<String> overviewChecks;
        // Only the domain type information_schema gets metadata-oriented checks; every other value
        // gets the generic set.
        if ("information_schema".equals(domainType)) {
            // INFORMATION_SCHEMA 场景使用元数据完整性和存储检查
            overviewChecks = List.of("freshness_gap", "metadata_completeness", "storage_topn");
        } else {
            overviewChecks = List.of("freshness_gap", "distribution_stat", "group_aggregate");
        }
        overviewScenario.put("checks", overviewChecks);
        overviewScenario.put("requiredTables", selectedTables.stream().limit(3).collect(Collectors.toList()));
        overviewScenario.put("preferredMetrics", List.of());
        overviewScenario.put("preferredDimensions", List.of());
        overviewScenario.put("examples", List.of("展示今日" + domainToDisplayName(domain) + "概览"));
        overviewScenario.put("suggestedPrompts", List.of(
            Map.of("text", "展示今日" + domainToDisplayName(domain) + "数据概览", "category", "overview"),
            Map.of("text", "对比昨日" + domainToDisplayName(domain) + "数据变化", "category", "comparison")
        ));
        overviewScenario.put("status", "draft");
        overviewScenario.put("confidence", 0.85);
        return overviewScenario;
    }

    /**
     * 构建默认趋势场景
     */
    private Map<String, Object> buildTrendScenario(
            String domain,
            List<String> selectedTables,
            Map<String, FieldAnalyzer.TableFieldProfile> profiles) {

        // Confidence 0.82 places the default trend scenario after any 0.85 scenario once sorted.
        Map<String, Object> trendScenario = new LinkedHashMap<>();
        trendScenario.put("id", "playbook_" + sanitizeName(domain) + "_trend");
        trendScenario.put("name", domainToDisplayName(domain) + " 趋势分析");
        trendScenario.put("description", domainToDisplayName(domain) + " 的时间趋势分析");
        trendScenario.put("intentSignals", List.of("趋势", "走势", "变化", "涨跌"));

        // Uses the first time field any table profile reports, and dt when none does.
        String timeField = findTimeField(profiles);
        trendScenario.put("preferredDimensions", timeField != null ? List.of(timeField) : List.of("dt"));
        trendScenario.put("checks", List.of("time_range_filter", "trend_analyze", "delta_compare"));
        trendScenario.put("requiredTables", selectedTables.stream().limit(3).collect(Collectors.toList()));
        trendScenario.put("preferredMetrics", List.of());
        trendScenario.put("examples", List.of("分析最近7天" + domainToDisplayName(domain) + "趋势"));
        trendScenario.put("suggestedPrompts", List.of(
            Map.of("text", "分析最近7天" + domainToDisplayName(domain) + "趋势", "category", "trend"),
            Map.of("text", domainToDisplayName(domain) + "最近30天的变化", "category", "trend")
        ));
        trendScenario.put("status", "draft");
        trendScenario.put("confidence", 0.82);
        return trendScenario;
    }

    /**
     * 推断业务域类型
     */
    private String inferDomainType(String domain, List<String> selectedTables) {
        // 返回空串，由 ScenarioTemplateRegistry 仅按字段特征匹配
        return "";
    }

    /**
     * 按表分组字段
     */
    private Map<String, List<Map<String, Object>>> groupColumnsByTable(
            List<Map<String, Object>> selectedColumns) {

        // Reads table_name first, then tableName. Columns with neither are left out of playbook
        // analysis.
        Map<String, List<Map<String, Object>>> columnsByTable = new LinkedHashMap<>();
        for (Map<String, Object> col : selectedColumns) {
            String tableName = (String) col.get("table_name");
            if (tableName == null) {
                tableName = (String) col.get("tableName");
            }
            if (tableName != null) {
                columnsByTable.computeIfAbsent(tableName, k -> new ArrayList<>()).add(col);
            }
        }
        return columnsByTable;
    }

    /**
     * 根据特征选择相关表
     */
    private List<String> selectTablesByTraits(
            List<String> allTables,
            Map<String, FieldAnalyzer.TableFieldProfile> profiles,
            List<String> requiredTraits) {

        // A table matches when it has any one of the required traits, not all of them. Unknown
        // trait names are ignored, an empty trait list or no match falls back to the first three
        // tables, and matches are capped at five.
        if (requiredTraits.isEmpty()) {
            return allTables.stream().limit(3).collect(Collectors.toList());
        }

        // 找到包含所需特征的表
        List<String> matchedTables = new ArrayList<>();
        for (String table : allTables) {
            FieldAnalyzer.TableFieldProfile profile = profiles.get(table);
            if (profile != null) {
                for (String traitStr : requiredTraits) {
                    try {
                        FieldAnalyzer.FieldTrait trait = FieldAnalyzer.FieldTrait.valueOf(traitStr);
                        if (profile.hasTrait(trait)) {
                            matchedTables.add(table);
                            break;
                        }
                    } catch (IllegalArgumentException ignored) {
                        // 特征名称无效，跳过
                    }
                }
            }
        }

        if (matchedTables.isEmpty()) {
            return allTables.stream().limit(3).collect(Collectors.toList());
        }
        return matchedTables.stream().limit(5).collect(Collectors.toList());
    }

    /**
     * 根据特征查找相关指标
     */
    private List<String> findMetricsByTraits(
            Map<String, FieldAnalyzer.TableFieldProfile> profiles,
            List<String> traits) {

        // Names are formed as <table>_<field> after sanitising, iterating traits first and then
        // tables, and the first five are kept.
        List<String> metrics = new ArrayList<>();
        for (String traitStr : traits) {
            try {
                FieldAnalyzer.FieldTrait trait = FieldAnalyzer.FieldTrait.valueOf(traitStr);
                for (Map.Entry<String, FieldAnalyzer.TableFieldProfile> entry : profiles.entrySet()) {
                    List<String> fields = entry.getValue().findFieldsByTrait(trait);
                    for (String field : fields) {
                        metrics.add(sanitizeName(entry.getKey()) + "_" + sanitizeName(field));
                    }
                }
            } catch (IllegalArgumentException ignored) {
                // 特征名称无效，跳过
            }
        }
        return metrics.stream().limit(5).collect(Collectors.toList());
    }

    /**
     * 根据特征查找相关维度
     */
    private List<String> findDimensionsByTraits(
            Map<String, FieldAnalyzer.TableFieldProfile> profiles,
            List<String> traits) {

        // Dimensions are raw field names with no table prefix; a name found in several tables can
        // repeat within the five.
        List<String> dimensions = new ArrayList<>();
        for (String traitStr : traits) {
            try {
                FieldAnalyzer.FieldTrait trait = FieldAnalyzer.FieldTrait.valueOf(traitStr);
                for (FieldAnalyzer.TableFieldProfile profile : profiles.values()) {
                    List<String> fields = profile.findFieldsByTrait(trait);
                    dimensions.addAll(fields);
                }
            } catch (IllegalArgumentException ignored) {
                // 特征名称无效，跳过
            }
        }
        return dimensions.stream().limit(5).collect(Collectors.toList());
    }

    /**
     * 查找时间字段
     */
    private String findTimeField(Map<String, FieldAnalyzer.TableFieldProfile> profiles) {
        // Returns the first time field in the profile map's iteration order, or null so the caller
        // can fall back to dt.
        for (FieldAnalyzer.TableFieldProfile profile : profiles.values()) {
            String timeField = profile.findTimeField();
            if (timeField != null) {
                return timeField;
            }
        }
        return null;
    }

    /**
     * 检查场景列表是否包含特定场景
     */
    private boolean containsScenario(List<Map<String, Object>> scenarios, String scenarioId) {
        // Ids are matched by substring rather than equality, so this also finds ids that merely
        // contain the given text.
        for (Map<String, Object> scenario : scenarios) {
            String id = (String) scenario.get("id");
            if (id != null && id.contains(scenarioId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Causal Templates: 归因模板
     */
    private Map<String, Object> buildCausalTemplates(
            String domain,
            List<String> selectedTables,
            List<Map<String, Object>> selectedColumns
    ) {
        // A single count-anomaly template is produced, tied to the first selected table.
        List<Map<String, Object>> templates = new ArrayList<>();

        // 默认归因模板
        String firstTable = sanitizeName(selectedTables.get(0));

        Map<String, Object> countAnomalyTemplate = new LinkedHashMap<>();
        countAnomalyTemplate.put("id", "causal_" + sanitizeName(domain) + "_count_anomaly");
        countAnomalyTemplate.put("name", domainToDisplayName(domain) + " 记录数异常归因");
        countAnomalyTemplate.put("description", "当" + domainToDisplayName(domain) + "记录数出现异常波动时的归因分析");
        // Matches the COUNT(*) metric id that buildMetrics produces through createMetric's prefix.
        // Example: dwd_order_di gives dwd_order_di_count_dwd_order_di.
        countAnomalyTemplate.put("triggerMetric", firstTable + "_count_" + firstTable);
        // Trigger values are fixed: operator less_than, value -0.2, baseline window 7d. The
        // interpretation below uses the same 0.2 threshold.
        countAnomalyTemplate.put("triggerCondition", Map.of(
                "type", "threshold",
                "operator", "less_than",
                "value", -0.2,
                "baselineWindow", "7d"
        ));
        // Two hypotheses weighted 0.4 and 0.3. Only the time hypothesis names a verification
        // query, the table's trend query; the source hypothesis carries an empty query id.
        countAnomalyTemplate.put("generatedHypotheses", List.of(
                Map.of("dimension", "time", "template", "特定时间段的记录缺失导致总量下滑",
                        "verificationQuery", "vq_" + sanitizeName(selectedTables.get(0)) + "_trend", "weight", 0.4),
                Map.of("dimension", "source", "template", "特定数据源贡献下降导致总量下滑",
                        "verificationQuery", "", "weight", 0.3)
        ));
        countAnomalyTemplate.put("verificationQueries", Map.of(
                "time", "vq_" + sanitizeName(selectedTables.get(0)) + "_trend"
        ));
        countAnomalyTemplate.put("interpretationTemplate", Map.of(
                "supportPattern", "若某维度贡献变化超过 {{threshold}}，则支持假设",
                "refutePattern", "若各维度分布稳定，则反驳假设",
                "threshold", 0.2
        ));
        countAnomalyTemplate.put("recommendationTemplates", List.of(
                Map.of("condition", "primary_cause_supported", "template", "优先检查 {{primary_dimension}} 的数据采集和处理链路")
        ));
        countAnomalyTemplate.put("status", "draft");
        countAnomalyTemplate.put("confidence", 0.72);
        templates.add(countAnomalyTemplate);

        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("schemaVersion", 1);
        doc.put("domain", domain);
        doc.put("templates", templates);
        return doc;
    }

    // ============ 轻量特征采样 ============

    /**
     * 执行轻量特征采样
     * 仅对单表做抽样，不做多表全量扫描
     */
    private SamplingResult performLightSampling(
            String connectionId,
            String project,
            List<String> selectedTables,
            MetadataRefreshService.SelectedTablesMetadata metadata
    ) {
        // Tables are sampled one at a time, and a failure in one is recorded without stopping the
        // rest.
        Map<String, TableSample> samples = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        List<TableSampleResult> perTableResults = new ArrayList<>();

        int tablesSampled = 0;
        int tablesFailed = 0;
        int totalRows = 0;

        // 从元数据中提取最新分区值（用于分区表抽样）
        Map<String, String> latestPartitions = extractLatestPartitions(metadata);

        for (String table : selectedTables) {
            List<String> tableWarnings = new ArrayList<>();
            try {
                // Partition values are looked up by lowercased table name. With no entry the value
                // is null and the plain LIMIT query is used.
                String partitionValue = latestPartitions.get(table.toLowerCase());
                String sampleSql = buildSampleSql(table, partitionValue);

                log.debug("[SemanticBuild] Sampling table {} with SQL: {}", table, sampleSql);

                // Success requires the result's success entry to be Boolean TRUE and rows to be a
                // List; anything else counts as a failure.
                Map<String, Object> result = sqlQueryRunner.execute(connectionId, sampleSql);
                boolean success = Boolean.TRUE.equals(result.get("success"));

                if (success && result.get("rows") instanceof List<?> rows) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> sampleRows = (List<Map<String, Object>>) rows;

                    // 构建列特征画像
                    List<String> columnNames = extractColumnNames(result.get("columns"));
                    Map<String, ColumnProfile> profiles = buildColumnProfiles(sampleRows, columnNames);

                    TableSample sample = new TableSample(table, sampleRows, profiles, partitionValue);
                    // Samples are keyed by the exact selected name. The builders look them up with
                    // that name or, in buildMetrics, with the lowercased metadata name.
                    samples.put(table, sample);

                    tablesSampled++;
                    totalRows += sampleRows.size();

                    perTableResults.add(new TableSampleResult(table, true, sampleRows.size(),
                            partitionValue != null ? "latest_partition" : "full_table", tableWarnings));
                } else {
                    // A reported failure goes only into this table's own warnings. A thrown
                    // exception below is added to both the per-table and the top-level warnings.
                    tablesFailed++;
                    tableWarnings.add("Sampling failed: " + result.get("errorMessage"));
                    perTableResults.add(new TableSampleResult(table, false, 0, "failed", tableWarnings));
                }
            } catch (Exception e) {
                tablesFailed++;
                String errorMsg = "Sampling error for " + table + ": " + e.getMessage();
                warnings.add(errorMsg);
                tableWarnings.add(errorMsg);
                perTableResults.add(new TableSampleResult(table, false, 0, "error", tableWarnings));
                log.warn("[SemanticBuild] {}", errorMsg);
            }
        }

        SamplingSummary summary = new SamplingSummary(tablesSampled, tablesFailed, totalRows, perTableResults);
        return new SamplingResult(samples, summary, warnings);
    }

    /**
     * 从元数据中提取每个表的最新分区值
     */
    private Map<String, String> extractLatestPartitions(MetadataRefreshService.SelectedTablesMetadata metadata) {
        // 目前不提取分区值，返回空 Map（所有表按 LIMIT 抽样）
        return new HashMap<>();
    }

    /**
     * 构建抽样 SQL
     */
    private String buildSampleSql(String table, String partitionValue) {
        // Both forms send a SET statement and a SELECT separated by a newline. Example:
        // proj.dwd_order gives SELECT * FROM `proj`.`dwd_order` LIMIT 20 after the SET line.
        if (partitionValue != null && !partitionValue.isBlank()) {
            // 分区表：只抽样最新分区
            return String.format(
                    "SET odps.sql.allow.fullscan=true;\nSELECT * FROM %s WHERE dt = '%s' LIMIT %d",
                    quoteTableName(table), escapeStringLiteral(partitionValue), SAMPLE_ROWS_LIMIT);
        } else {
            // 非分区表或未知分区：LIMIT 抽样
            return String.format(
                    "SET odps.sql.allow.fullscan=true;\nSELECT * FROM %s LIMIT %d",
                    quoteTableName(table), SAMPLE_ROWS_LIMIT);
        }
    }

    /**
     * 以反引号引用表名（支持 project.table 形式）
     */
    private String quoteTableName(String table) {
        // Splitting with limit -1 keeps empty segments, so names like a..b or proj. are rejected.
        // Any backtick is refused so a part cannot close its own quoting.
        if (table == null || table.isBlank()) {
            throw new IllegalArgumentException("Invalid table name: " + table);
        }
        String[] parts = table.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty() || part.contains("`")) {
                throw new IllegalArgumentException("Invalid table name: " + table);
            }
            if (sb.length() > 0) sb.append('.');
            sb.append('`').append(part).append('`');
        }
        return sb.toString();
    }

    /**
     * 转义字符串字面量中的反斜杠和单引号
     */
    private String escapeStringLiteral(String value) {
        // Backslashes are doubled before quotes are escaped. Doing it the other way round would
        // double the backslash just added in front of each quote. Example: O'Brien becomes
        // O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 提取列名列表
     */
    private List<String> extractColumnNames(Object columnsObj) {
        // Accepts column lists given as plain names, maps with a name key, or ColumnInfo objects.
        // Other entries are skipped, and a non-list gives no names, so no profiles are built.
        List<String> names = new ArrayList<>();
        if (columnsObj instanceof List<?> list) {
            for (Object col : list) {
                if (col instanceof String name) {
                    names.add(name);
                } else if (col instanceof Map<?, ?> map) {
                    Object nameObj = map.get("name");
                    if (nameObj != null) {
                        names.add(String.valueOf(nameObj));
                    }
                } else if (col instanceof QueryResultDTO.ColumnInfo ci) {
                    names.add(ci.getName());
                }
            }
        }
        return names;
    }

    /**
     * 构建列特征画像
     */
    private Map<String, ColumnProfile> buildColumnProfiles(
            List<Map<String, Object>> sampleRows,
            List<String> columns
    ) {
        Map<String, ColumnProfile> profiles = new LinkedHashMap<>();
        // An empty sample or missing column list returns no profiles, which also keeps totalRows
        // above zero for the division below.
        if (sampleRows == null || sampleRows.isEmpty() || columns == null) {
            return profiles;
        }

        int totalRows = sampleRows.size();

        for (String colName : columns) {
            try {
                // A column absent from a row reads as null and is counted as missing.
                List<Object> values = sampleRows.stream()
                        .map(row -> safeConvertValue(row.get(colName)))
                        .collect(Collectors.toList());

                // 统计 null
                long nullCount = values.stream()
                        .filter(v -> v == null || (v instanceof String && ((String) v).isBlank()))
                        .count();
                double nullRate = (double) nullCount / totalRows;

                // 统计 distinct
                long distinctCount = values.stream()
                        .filter(v -> v != null && (!(v instanceof String) || !((String) v).isBlank()))
                        .distinct()
                        .count();

                // Top values
                Map<String, Long> freq = values.stream()
                        .filter(v -> v != null && (!(v instanceof String) || !((String) v).isBlank()))
                        .collect(Collectors.groupingBy(
                                v -> v instanceof String ? (String) v : String.valueOf(v),
                                Collectors.counting()));
                // Highest frequency first, up to ten. The order among equal counts is whatever the
                // hash map gives.
                List<Map.Entry<String, Long>> topValues = freq.entrySet().stream()
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .limit(10)
                        .collect(Collectors.toList());

                // Sample values (去重后的前几个非空值)
                List<Object> sampleValues = values.stream()
                        .filter(v -> v != null && (!(v instanceof String) || !((String) v).isBlank()))
                        .distinct()
                        .limit(5)
                        .collect(Collectors.toList());

                // 判定特征
                boolean isEnumLike = distinctCount > 1 && distinctCount <= 20;
                boolean isIdLike = colName.toLowerCase().endsWith("_id") ||
                                  colName.toLowerCase().equals("id") ||
                                  (distinctCount == totalRows && totalRows > 1);
                boolean isTimeLike = isTimeField(colName);
                // A column counts as numeric if any of its first five distinct values is a Number,
                // even when other values are strings.
                boolean isNumeric = sampleValues.stream().anyMatch(v -> v instanceof Number);

                // min/max (仅数值型)
                Object minValue = null;
                Object maxValue = null;
                // Min and max are taken only over those five sample values, as doubles, not over
                // every sampled row.
                if (isNumeric && !sampleValues.isEmpty()) {
                    try {
                        minValue = sampleValues.stream()
                                .filter(v -> v instanceof Number)
                                .map(v -> ((Number) v).doubleValue())
                                .min(Double::compare)
                                .orElse(null);
                        maxValue = sampleValues.stream()
                                .filter(v -> v instanceof Number)
                                .map(v -> ((Number) v).doubleValue())
                                .max(Double::compare)
                                .orElse(null);
                    } catch (Exception ignored) {}
                }

                ColumnProfile profile = new ColumnProfile(
                        colName, totalRows, nullCount, nullRate, distinctCount,
                        topValues, minValue, maxValue, sampleValues,
                        isEnumLike, isIdLike, isTimeLike, isNumeric);

                profiles.put(colName, profile);
            } catch (Exception e) {
                log.warn("[SemanticBuild] Failed to build profile for column {}: {}", colName, e.getMessage());
            }
        }

        return profiles;
    }

    /**
     * 安全转换值（处理不同类型）
     */
    private Object safeConvertValue(Object value) {
        // Byte arrays are replaced by a length placeholder. Other unknown types become their
        // toString text, so they are profiled as strings.
        if (value == null) return null;
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof byte[]) {
            return "[BLOB:" + ((byte[]) value).length + " bytes]";
        }
        return value.toString();
    }

    // ============ 工具方法 ============

    private String stringValue(Object obj) {
        // Null becomes an empty string, so name-based checks never see null.
        return obj != null ? obj.toString() : "";
    }

    private int countItems(Object obj) {
        // Returns the size of the first list found among the known keys, checked in a fixed order.
        // A document without any of them counts as 0.
        if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            // 尝试各种可能的 key
            Object items = map.get("terms");
            if (items instanceof List) return ((List<?>) items).size();
            items = map.get("entities");
            if (items instanceof List) return ((List<?>) items).size();
            items = map.get("metrics");
            if (items instanceof List) return ((List<?>) items).size();
            items = map.get("joins");
            if (items instanceof List) return ((List<?>) items).size();
            items = map.get("queries");
            if (items instanceof List) return ((List<?>) items).size();
            items = map.get("scenarios");
            if (items instanceof List) return ((List<?>) items).size();
            items = map.get("templates");
            if (items instanceof List) return ((List<?>) items).size();
        }
        return 0;
    }

    /**
     * Example: DWD.Order-Info becomes dwd_order_info. A blank or null name gives unknown, and a
     * name with no ASCII letters or digits gives hash_ plus the hex hash code.
     */
    private String sanitizeName(String name) {
        if (name == null || name.isBlank()) return "unknown";
        // 仅保留字母数字和下划线
        String sanitized = name.toLowerCase().replaceAll("[^a-z0-9_]", "_");
        // 移除连续下划线
        sanitized = sanitized.replaceAll("_+", "_");
        // 移除首尾下划线
        sanitized = sanitized.replaceAll("^_+|_+$", "");
        // 如果结果为空，使用 hash
        if (sanitized.isBlank() || sanitized.equals("_")) {
            return "hash_" + Integer.toHexString(name.hashCode());
        }
        return sanitized;
    }

    /**
     * Appends a fixed suffix character to the raw domain text, with no other change.
     */
    private String domainToDisplayName(String domain) {
        // domain -> "domain域"
        return domain + "域";
    }

    /**
     * Strips one layer prefix and one load suffix, then capitalises each word. Example:
     * dws_user_pay_di becomes User Pay. The result is used for entity names and is compared when
     * deduplicating terms.
     */
    private String tableToDisplayName(String table) {
        // 去除前缀后缀，转换为更可读的形式
        String base = table.toLowerCase()
                .replaceAll("^(dwd|dws|dim|ods)_", "")
                .replaceAll("_(di|df|da)$", "");
        // snake_case -> Sentence Case
        String[] parts = base.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" ");
            sb.append(part.substring(0, 1).toUpperCase()).append(part.substring(1));
        }
        return sb.toString();
    }

    /**
     * Only the dwd_ and dws_ prefixes mark fact tables; every other name, including ods_, is
     * treated as a dimension.
     */
    private boolean isFactTable(String tableName) {
        String lower = tableName.toLowerCase();
        return lower.startsWith("dwd_") || lower.startsWith("dws_");
    }

    /**
     * Substring matching, so INT also covers BIGINT, SMALLINT and TINYINT. A null type counts as
     * non-numeric.
     */
    private boolean isNumericType(String type) {
        if (type == null) return false;
        String upper = type.toUpperCase();
        return upper.contains("INT") || upper.contains("DOUBLE") || upper.contains("FLOAT")
                || upper.contains("DECIMAL") || upper.contains("BIGINT") || upper.contains("NUMBER");
    }

    /**
     * Matches id, pk, any name ending in _id or _pk, or starting with pk_. A bare suffix like uid
     * is not matched.
     */
    private boolean isPrimaryKeyCandidate(String colName) {
        String lower = colName.toLowerCase();
        return lower.equals("id") || lower.endsWith("_id") || lower.endsWith("_pk")
                || lower.equals("pk") || lower.startsWith("pk_");
    }

    /**
     * The partition flag only adds the exact names date and day. In practice only day is new,
     * since dt and date already pass the substring rules.
     */
    private boolean isTimeFieldCandidate(String colName, boolean isPartitionKey) {
        String lower = colName.toLowerCase();
        if (isPartitionKey && (lower.equals("dt") || lower.equals("date") || lower.equals("day"))) {
            return true;
        }
        return lower.contains("date") || lower.contains("time") || lower.endsWith("_date")
                || lower.endsWith("_time") || lower.equals("dt");
    }

    /**
     * A looser test than isTimeFieldCandidate, with no partition rule, used where only the column
     * name is known.
     */
    private boolean isTimeField(String colName) {
        String lower = colName.toLowerCase();
        return lower.contains("date") || lower.contains("time") || lower.equals("dt");
    }

    private String extractTermFromColumnName(String colName) {
        String lower = colName.toLowerCase();

        // The map is rebuilt on every call, and its insertion order is the match priority.
        Map<String, String> bizTerms = new LinkedHashMap<>();
        bizTerms.put("user", "用户");
        bizTerms.put("order", "订单");
        bizTerms.put("product", "商品");
        bizTerms.put("pay", "支付");
        bizTerms.put("refund", "退款");
        bizTerms.put("amount", "金额");
        bizTerms.put("price", "价格");
        bizTerms.put("qty", "数量");
        bizTerms.put("count", "计数");
        bizTerms.put("status", "状态");
        bizTerms.put("channel", "渠道");
        bizTerms.put("category", "类目");
        bizTerms.put("gmv", "GMV");
        bizTerms.put("revenue", "收入");

        for (Map.Entry<String, String> e : bizTerms.entrySet()) {
            if (lower.contains(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Takes the comment text before the first ASCII comma, full-width comma or full stop. Without
     * a comment, the column name is formatted like a table name, so pay_amount gives Pay Amount.
     */
    private String extractDisplayName(String colName, String comment) {
        if (comment != null && !comment.isBlank()) {
            // 提取注释的第一部分
            return comment.split("[,，。]")[0];
        }
        return tableToDisplayName(colName);
    }
}
