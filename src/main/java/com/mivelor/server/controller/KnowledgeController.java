/*
 * Serves REST endpoints over the knowledge store: table relations and table knowledge held by the
 * depositor, plus semantic domain packs read from a compiled runtime index with a per-domain pack
 * file fallback. Metadata refresh, semantic regeneration and compilation each return a task id at
 * once and run on a background thread, which writes its outcome into a per-task map in asyncTasks;
 * clients then poll the task endpoint with that id. Each submit and each poll first prunes
 * finished tasks more than ten minutes old. Domain listing, suggested prompts and domain detail
 * read the runtime index first. For domains the index does not cover, they fall back to
 * loadDomainFromFileSystem, which rebuilds a runtime-shaped map from the domain's JSON files.
 */
package com.mivelor.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.KnowledgeDepositor;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.knowledge.MetadataRefreshService;
import com.mivelor.server.knowledge.SemanticKnowledgeService;
import com.mivelor.server.knowledge.SemanticRuntimeRepository;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;
import com.mivelor.server.workspace.WorkspaceService;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Routes under /api/v1/knowledge. Most endpoints wrap results in ApiResponse, while the
 * /agent/relations pair return plain maps carrying a boolean "success" key and, on failure, an
 * "error" text.
 */
@RestController
@RequestMapping("/api/v1/knowledge")
public class KnowledgeController {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeController.class);
    /**
     * One shared mapper, used by loadDomainFromFileSystem to parse each domain JSON file into a
     * generic map.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Status records of background tasks, keyed by the random UUID handed back to the client. The
     * submitting request thread creates each entry. Its background worker later writes status,
     * result or error, and completedAt into that same map object, and getTaskStatus returns it by
     * reference.
     */
    private final ConcurrentHashMap<String, Map<String, Object>> asyncTasks = new ConcurrentHashMap<>();

    private final KnowledgeDepositor knowledgeDepositor;
    private final MetadataRefreshService metadataRefreshService;
    private final SemanticKnowledgeService semanticKnowledgeService;
    private final SemanticRuntimeRepository runtimeRepository;
    private final WorkspaceService workspaceService;

    public KnowledgeController(
            KnowledgeDepositor knowledgeDepositor,
            MetadataRefreshService metadataRefreshService,
            SemanticKnowledgeService semanticKnowledgeService,
            SemanticRuntimeRepository runtimeRepository,
            WorkspaceService workspaceService
    ) {
        this.knowledgeDepositor = knowledgeDepositor;
        this.metadataRefreshService = metadataRefreshService;
        this.semanticKnowledgeService = semanticKnowledgeService;
        this.runtimeRepository = runtimeRepository;
        this.workspaceService = workspaceService;
    }

    /**
     * Runs once after construction. The work is handed to CompletableFuture.runAsync so bean
     * initialization and startup are not held up by compilation.
     */
    @PostConstruct
    public void autoCompileStarterPacksIfNeeded() {
        CompletableFuture.runAsync(() -> {
            try {
                // Waits two seconds before touching the workspace. Interruption during this wait
                // skips the whole compile.
                Thread.sleep(2000);

                // Starter packs are completed before compiling, so the built-in domains exist on
                // disk when the compile reads them.
                workspaceService.ensureStarterPacksComplete();
                log.info("[KnowledgeController] Ensured starter packs before auto-compile");

                SemanticKnowledgeService.CompileResult result =
                        semanticKnowledgeService.compileBuiltInAndPublishedDomains();

                // A result that is not compiled does not throw. It only logs its error list, and
                // the server keeps running without a fresh runtime index.
                if (result.compiled()) {
                    log.info("[KnowledgeController] Auto-compiled built-in + published domains: {}", result.domains());
                } else {
                    log.warn("[KnowledgeController] Auto-compile failed: {}", result.errors());
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the sleep cleared, so the pool thread still
                // reports the interruption.
                Thread.currentThread().interrupt();
                log.debug("[KnowledgeController] Auto-compile interrupted");
            } catch (Exception e) {
                // Any other failure is only logged. No task entry is created for this startup
                // compile, so it cannot be polled.
                log.warn("[KnowledgeController] Auto-compile failed, manual compile required: {}", e.getMessage());
            }
        });
    }

    /**
     * Returns every stored relation object as-is, with "count" taken from the size of the
     * depositor's relation map.
     */
    @GetMapping("/relations")
    public ApiResponse<Map<String, Object>> getAllRelations() {
        KnowledgeDepositor.TableRelations relations = knowledgeDepositor.getTableRelations();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("relations", relations.getRelations().values());
        result.put("count", relations.getRelations().size());
        return ApiResponse.ok(result);
    }

    /**
     * The tableName match is a substring test on either side of each relation. For example,
     * "order" matches both "orders" and "order_item", so the result can include more tables than
     * the exact name.
     */
    @GetMapping("/relations/{tableName}")
    public ApiResponse<Map<String, Object>> getTableRelations(@PathVariable String tableName) {
        KnowledgeDepositor.TableRelations allRelations = knowledgeDepositor.getTableRelations();
        List<Map<String, Object>> relatedTables = new ArrayList<>();

        for (KnowledgeDepositor.TableRelation relation : allRelations.getRelations().values()) {
            // Either table name being null would throw here, and the exception is not caught in
            // this method.
            if (relation.getTable1().contains(tableName) || relation.getTable2().contains(tableName)) {
                Map<String, Object> rel = new LinkedHashMap<>();
                rel.put("table1", relation.getTable1());
                rel.put("table2", relation.getTable2());
                rel.put("joinConditions", relation.getJoinConditions());
                rel.put("usageCount", relation.getUsageCount());
                rel.put("lastUsed", relation.getLastUsed());
                relatedTables.add(rel);
            }
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("table", tableName);
        result.put("relations", relatedTables);
        result.put("count", relatedTables.size());
        return ApiResponse.ok(result);
    }

    /**
     * Only table1 and table2 must be non-blank. joinCondition may be missing and is passed on as
     * null.
     */
    @PostMapping("/relations")
    public ApiResponse<Map<String, Object>> addRelation(@RequestBody Map<String, String> request) {
        String table1 = request.get("table1");
        String table2 = request.get("table2");
        String joinCondition = request.get("joinCondition");

        if (table1 == null || table1.isBlank()) {
            return ApiResponse.error("table1 不能为空");
        }
        if (table2 == null || table2.isBlank()) {
            return ApiResponse.error("table2 不能为空");
        }

        // Recorded with the source label "manual", while the agent endpoint uses "agent" for the
        // same operation.
        knowledgeDepositor.updateTableRelations("manual", table1, table2, joinCondition);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("table1", table1);
        result.put("table2", table2);
        result.put("joinCondition", joinCondition);
        result.put("message", "表关系添加成功");
        return ApiResponse.ok(result, "表关系已保存");
    }

    @GetMapping("/tables")
    public ApiResponse<Map<String, Object>> getAllTableKnowledge() {
        // The depositor is called with an empty string argument, and the list it returns is
        // reshaped here into summary rows.
        List<KnowledgeDepositor.TableKnowledge> knowledgeList = knowledgeDepositor.getRelatedTableKnowledge("");

        // Entries without a table name are dropped. Each remaining one becomes a flat summary with
        // a column count (0 when columns are null), and rows are sorted by lastQueried in
        // descending order, so the most recently queried table comes first.
        List<Map<String, Object>> tables = knowledgeList.stream()
                .filter(k -> k.getTableName() != null)
                .map(k -> {
                    Map<String, Object> t = new LinkedHashMap<>();
                    t.put("project", k.getProject());
                    t.put("tableName", k.getTableName());
                    t.put("comment", k.getComment());
                    t.put("columnCount", k.getColumns() != null ? k.getColumns().size() : 0);
                    t.put("isPartitioned", k.isPartitioned());
                    t.put("queryCount", k.getQueryCount());
                    t.put("lastQueried", k.getLastQueried());
                    return t;
                })
                .sorted((a, b) -> Long.compare(
                        (Long) b.getOrDefault("lastQueried", 0L),
                        (Long) a.getOrDefault("lastQueried", 0L)))
                .collect(Collectors.toList());

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("tables", tables);
        result.put("count", tables.size());
        return ApiResponse.ok(result);
    }

    /**
     * Looks up one table by project and name and returns the depositor's object unchanged.
     */
    @GetMapping("/tables/{project}/{tableName}")
    public ApiResponse<KnowledgeDepositor.TableKnowledge> getTableKnowledge(
            @PathVariable String project,
            @PathVariable String tableName) {
        KnowledgeDepositor.TableKnowledge knowledge = knowledgeDepositor.getTableKnowledge(project, tableName);

        // A returned object whose table name is null counts as not found. The depositor call
        // itself is not null-checked here.
        if (knowledge.getTableName() == null) {
            return ApiResponse.error("未找到表知识: " + project + "." + tableName);
        }

        return ApiResponse.ok(knowledge);
    }

    @GetMapping("/patterns")
    public ApiResponse<Map<String, Object>> getSQLPatterns() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("patterns", Collections.emptyList());
        result.put("count", 0);
        result.put("message", "SQL 模式功能开发中");
        return ApiResponse.ok(result);
    }

    @GetMapping("/insights")
    public ApiResponse<Map<String, Object>> getInsights(
            @RequestParam(required = false) String table) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("insights", Collections.emptyList());
        result.put("count", 0);
        if (table != null && !table.isBlank()) {
            result.put("filter", table);
        }
        return ApiResponse.ok(result);
    }

    /**
     * Agent-facing version of the relation lookup. With a non-blank table, it filters by substring
     * on either side and adds a message whose wording depends on whether any match was found.
     * Without one, it lists all relations. Rows omit lastUsed, and any exception becomes
     * success=false with the message text instead of propagating.
     */
    @GetMapping("/agent/relations")
    public Map<String, Object> queryRelationsForAgent(
            @RequestParam(required = false) String table) {
        Map<String, Object> result = new LinkedHashMap<>();

        try {
            KnowledgeDepositor.TableRelations allRelations = knowledgeDepositor.getTableRelations();

            if (table != null && !table.isBlank()) {
                List<Map<String, Object>> relatedTables = new ArrayList<>();

                for (KnowledgeDepositor.TableRelation relation : allRelations.getRelations().values()) {
                    if (relation.getTable1().contains(table) || relation.getTable2().contains(table)) {
                        Map<String, Object> rel = new LinkedHashMap<>();
                        rel.put("table1", relation.getTable1());
                        rel.put("table2", relation.getTable2());
                        rel.put("joinConditions", relation.getJoinConditions());
                        rel.put("usageCount", relation.getUsageCount());
                        relatedTables.add(rel);
                    }
                }

                result.put("success", true);
                result.put("table", table);
                result.put("relations", relatedTables);
                result.put("count", relatedTables.size());
                result.put("message", relatedTables.isEmpty()
                        ? "未找到表 " + table + " 的关联关系"
                        : "找到 " + relatedTables.size() + " 个关联表");
            } else {
                List<Map<String, Object>> allRelationsList = allRelations.getRelations().values().stream()
                        .map(r -> {
                            Map<String, Object> rel = new LinkedHashMap<>();
                            rel.put("table1", r.getTable1());
                            rel.put("table2", r.getTable2());
                            rel.put("joinConditions", r.getJoinConditions());
                            rel.put("usageCount", r.getUsageCount());
                            return rel;
                        })
                        .collect(Collectors.toList());

                result.put("success", true);
                result.put("relations", allRelationsList);
                result.put("count", allRelationsList.size());
            }

        } catch (Exception e) {
            result.put("success", false);
            result.put("error", "查询表关系失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * Agent-facing insert that reports validation errors and exceptions through the success/error
     * keys rather than ApiResponse.
     */
    @PostMapping("/agent/relations")
    public Map<String, Object> addRelationForAgent(@RequestBody Map<String, String> request) {
        Map<String, Object> result = new LinkedHashMap<>();
        String table1 = request.get("table1");
        String table2 = request.get("table2");
        String joinCondition = request.get("joinCondition");

        if (table1 == null || table1.isBlank()) {
            result.put("success", false);
            result.put("error", "table1 不能为空");
            return result;
        }
        if (table2 == null || table2.isBlank()) {
            result.put("success", false);
            result.put("error", "table2 不能为空");
            return result;
        }

        try {
            // A missing joinCondition is stored as "JOIN". The response below still echoes the
            // request value, which may be null.
            knowledgeDepositor.updateTableRelations("agent", table1, table2, joinCondition != null ? joinCondition : "JOIN");

            result.put("success", true);
            result.put("table1", table1);
            result.put("table2", table2);
            result.put("joinCondition", joinCondition);
            result.put("message", "表关系保存成功");
            return result;

        } catch (Exception e) {
            result.put("success", false);
            result.put("error", "保存表关系失败: " + e.getMessage());
            return result;
        }
    }

    /**
     * Submits an asynchronous metadata refresh. Missing request fields become empty strings
     * through stringValue, and the call returns only the task id.
     */
    @PostMapping("/metadata/refresh")
    public ApiResponse<Map<String, Object>> refreshMetadata(@RequestBody Map<String, Object> request) {
        String connectionId = stringValue(request.get("connectionId"));
        String project = stringValue(request.get("project"));
        String scope = stringValue(request.get("scope"));

        // Pruning at submit time keeps the task map from growing without bound, because finished
        // entries are otherwise never removed.
        cleanupOldTasks();
        String taskId = java.util.UUID.randomUUID().toString();
        Map<String, Object> taskEntry = new LinkedHashMap<>();
        taskEntry.put("taskId", taskId);
        taskEntry.put("type", "metadata");
        taskEntry.put("status", "processing");
        taskEntry.put("createdAt", System.currentTimeMillis());
        taskEntry.put("result", null);
        taskEntry.put("error", null);
        // The entry is registered before the worker starts, so a poll sent right after this
        // response already finds the task in "processing".
        asyncTasks.put(taskId, taskEntry);

        // Runs on the common fork-join pool. The worker flattens the refresh result into a payload
        // and marks the entry completed, or it records the exception message as failed. Either way
        // it stamps completedAt, which cleanup relies on.
        CompletableFuture.runAsync(() -> {
            try {
                MetadataRefreshService.RefreshResult result = metadataRefreshService.refresh(connectionId, project, scope);
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("basePath", result.basePath());
                payload.put("manifest", result.manifest());
                payload.put("warnings", result.warnings());
                payload.put("successViews", result.successViews());
                payload.put("failedViews", result.failedViews());

                taskEntry.put("status", "completed");
                taskEntry.put("result", payload);
                taskEntry.put("completedAt", System.currentTimeMillis());
                log.info("[Knowledge] Async metadata refresh completed, taskId={}", taskId);
            } catch (Exception e) {
                taskEntry.put("status", "failed");
                taskEntry.put("error", e.getMessage());
                taskEntry.put("completedAt", System.currentTimeMillis());
                log.error("[Knowledge] Async metadata refresh failed, taskId={}", taskId, e);
            }
        });

        // Only the task id is returned here. The refresh outcome must be fetched from
        // /task/{taskId}.
        return ApiResponse.ok(Map.of("taskId", taskId), "元数据刷新任务已提交");
    }

    /**
     * Submits an asynchronous semantic regeneration, using the same task lifecycle as the metadata
     * refresh.
     */
    @PostMapping("/semantic/regenerate")
    public ApiResponse<Map<String, Object>> regenerateSemantic(@RequestBody Map<String, Object> request) {
        String connectionId = stringValue(request.get("connectionId"));
        String project = stringValue(request.get("project"));
        String domain = stringValue(request.get("domain"));
        // Only a JSON boolean true enables AI suggestions. A string such as "true", or an absent
        // key, yields false.
        boolean useAiSuggestions = request.get("useAiSuggestions") instanceof Boolean b && b;

        cleanupOldTasks();
        String taskId = java.util.UUID.randomUUID().toString();
        Map<String, Object> taskEntry = new LinkedHashMap<>();
        taskEntry.put("taskId", taskId);
        taskEntry.put("type", "semantic");
        taskEntry.put("status", "processing");
        taskEntry.put("createdAt", System.currentTimeMillis());
        taskEntry.put("result", null);
        taskEntry.put("error", null);
        asyncTasks.put(taskId, taskEntry);

        CompletableFuture.runAsync(() -> {
            try {
                SemanticKnowledgeService.RegenerateResult result =
                        semanticKnowledgeService.regenerate(connectionId, project, domain, useAiSuggestions);
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("domain", result.domain());
                payload.put("suggestionsBasePath", result.suggestionsBasePath());
                payload.put("generatedFiles", result.generatedFiles());
                payload.put("aiEnhanced", result.aiEnhanced());
                payload.put("notes", result.notes());

                taskEntry.put("status", "completed");
                taskEntry.put("result", payload);
                taskEntry.put("completedAt", System.currentTimeMillis());
                log.info("[Knowledge] Async semantic regenerate completed, taskId={}", taskId);
            } catch (Exception e) {
                taskEntry.put("status", "failed");
                taskEntry.put("error", e.getMessage());
                taskEntry.put("completedAt", System.currentTimeMillis());
                log.error("[Knowledge] Async semantic regenerate failed, taskId={}", taskId, e);
            }
        });

        return ApiResponse.ok(Map.of("taskId", taskId), "语义候选生成任务已提交");
    }

    /**
     * Submits an asynchronous compile for one domain, or for all of them when allDomains is a JSON
     * boolean true.
     */
    @PostMapping("/semantic/compile")
    public ApiResponse<Map<String, Object>> compileSemantic(@RequestBody Map<String, Object> request) {
        String domain = stringValue(request.get("domain"));
        boolean allDomains = request.get("allDomains") instanceof Boolean b && b;

        cleanupOldTasks();
        String taskId = java.util.UUID.randomUUID().toString();
        Map<String, Object> taskEntry = new LinkedHashMap<>();
        taskEntry.put("taskId", taskId);
        taskEntry.put("type", "compile");
        taskEntry.put("status", "processing");
        taskEntry.put("createdAt", System.currentTimeMillis());
        taskEntry.put("result", null);
        taskEntry.put("error", null);
        asyncTasks.put(taskId, taskEntry);

        CompletableFuture.runAsync(() -> {
            try {
                SemanticKnowledgeService.CompileResult result =
                        semanticKnowledgeService.compile(domain, allDomains);
                // A compile that reports compiled=false is marked failed, with its error list
                // joined by "; ". The early return skips the completed branch but still sets
                // completedAt, so cleanup can remove the entry.
                if (!result.compiled()) {
                    taskEntry.put("status", "failed");
                    taskEntry.put("error", "语义编译失败: " + String.join("; ", result.errors()));
                    taskEntry.put("completedAt", System.currentTimeMillis());
                    log.warn("[Knowledge] Async semantic compile failed: {}, taskId={}", result.errors(), taskId);
                    return;
                }

                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("runtimeIndexPath", result.runtimeIndexPath());
                payload.put("validationReportPath", result.validationReportPath());
                payload.put("domains", result.domains());
                payload.put("warnings", result.warnings());

                taskEntry.put("status", "completed");
                taskEntry.put("result", payload);
                taskEntry.put("completedAt", System.currentTimeMillis());
                log.info("[Knowledge] Async semantic compile completed, taskId={}", taskId);
            } catch (Exception e) {
                taskEntry.put("status", "failed");
                taskEntry.put("error", e.getMessage());
                taskEntry.put("completedAt", System.currentTimeMillis());
                log.error("[Knowledge] Async semantic compile failed, taskId={}", taskId, e);
            }
        });

        return ApiResponse.ok(Map.of("taskId", taskId), "语义编译任务已提交");
    }

    /**
     * Maps null to an empty string and anything else to String.valueOf. Callers therefore always
     * get a non-null value, and a number such as 5 becomes "5".
     */
    private String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Returns the live task map, with status "processing", "completed" or "failed". A task pruned
     * by cleanup, or never created, yields the not-found error.
     */
    @GetMapping("/task/{taskId}")
    public ApiResponse<Map<String, Object>> getTaskStatus(@PathVariable String taskId) {
        // Pruning before the lookup means a task finished more than ten minutes ago is reported as
        // not found, even if no newer task was submitted.
        cleanupOldTasks();
        Map<String, Object> task = asyncTasks.get(taskId);
        if (task == null) {
            return ApiResponse.error("Task not found: " + taskId);
        }
        return ApiResponse.ok(task);
    }

    /**
     * Removes only finished tasks whose completedAt is more than 600,000 ms (ten minutes) old. For
     * example, completedAt 1,000 and now 601,001 gives 600,001 > 600,000, so the task is removed,
     * while a gap of exactly 600,000 keeps it. Entries still in "processing" are never removed
     * here.
     */
    private void cleanupOldTasks() {
        long now = System.currentTimeMillis();
        asyncTasks.entrySet().removeIf(entry -> {
            Map<String, Object> task = entry.getValue();
            String status = (String) task.get("status");
            if ("completed".equals(status) || "failed".equals(status)) {
                Long completedAt = (Long) task.get("completedAt");
                // A finished entry without completedAt is kept.
                return completedAt != null && (now - completedAt > 600_000);
            }
            return false;
        });
    }

    /**
     * Builds the domain picker list. It takes id, name, description and status from each map in
     * the runtime index's "domainsList", then appends any domain directory that the index lacks.
     */
    @GetMapping("/semantic/available-domains")
    public ApiResponse<Map<String, Object>> getAvailableDomains() {
        try {
            Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
            List<Map<String, Object>> simplifiedDomains = new ArrayList<>();
            Set<String> runtimeDomainIds = new java.util.HashSet<>();

            // An empty or missing runtime index is not an error here. The filesystem pass alone
            // then supplies the list.
            if (runtimeIndex != null && !runtimeIndex.isEmpty()) {
                Object domainsObj = runtimeIndex.get("domainsList");
                if (domainsObj instanceof List<?> domainsList) {
                    for (Object domainMap : domainsList) {
                        if (domainMap instanceof Map<?, ?> rawMap) {
                            Map<String, Object> domain = (Map<String, Object>) domainMap;
                            Map<String, Object> simplified = new LinkedHashMap<>();
                            // Ids are collected exactly as written. The filesystem comparison
                            // below is case-sensitive, unlike the one in getSuggestedPrompts.
                            String domainId = stringValue(domain.get("domain"));
                            simplified.put("id", domainId);
                            simplified.put("name", stringValue(domain.get("packName")));
                            simplified.put("description", stringValue(domain.get("description")));
                            String status = stringValue(domain.get("packStatus"));
                            simplified.put("status", status != null ? status : "user");
                            simplifiedDomains.add(simplified);
                            runtimeDomainIds.add(domainId);
                        }
                    }
                }
            }

            // The filesystem scan has its own catch, so a failure there still returns the
            // runtime-index domains that were already collected.
            try {
                List<String> fsDomains = semanticKnowledgeService.listAvailableDomains();
                for (String fsDomain : fsDomains) {
                    if (!runtimeDomainIds.contains(fsDomain)) {
                        Map<String, Object> fallback = new LinkedHashMap<>();
                        fallback.put("id", fsDomain);
                        try {
                            // Reads the domain's pack.json for display fields. An empty file or a
                            // parse error leaves the name as the domain id, the description empty
                            // and the status "user".
                            String packPath = WorkspaceKnowledgePaths.semanticDomainPath(fsDomain) + "/pack.json";
                            String packContent = workspaceService.readFile(packPath);
                            if (packContent != null && !packContent.isBlank()) {
                                Map<String, Object> pack = new ObjectMapper().readValue(packContent, new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                                // A pack without name shows the domain id as its name.
                                fallback.put("name", stringValue(pack.getOrDefault("name", fsDomain)));
                                fallback.put("description", stringValue(pack.getOrDefault("description", "")));
                                String status = stringValue(pack.get("status"));
                                fallback.put("status", status != null ? status : "user");
                            } else {
                                fallback.put("name", fsDomain);
                                fallback.put("description", "");
                                fallback.put("status", "user");
                            }
                        } catch (Exception e) {
                            fallback.put("name", fsDomain);
                            fallback.put("description", "");
                            fallback.put("status", "user");
                        }
                        simplifiedDomains.add(fallback);
                        log.info("[KnowledgeController] Domain '{}' not in runtime index, added from filesystem fallback", fsDomain);
                    }
                }
            } catch (Exception e) {
                log.warn("[KnowledgeController] Failed to scan domains directory for fallback: {}", e.getMessage());
            }

            log.info("[KnowledgeController] Returning {} available domains", simplifiedDomains.size());

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domains", simplifiedDomains);
            payload.put("count", simplifiedDomains.size());
            return ApiResponse.ok(payload);
        } catch (Exception e) {
            log.error("[KnowledgeController] Failed to get available domains", e);
            return ApiResponse.error("获取可用语义域失败: " + e.getMessage());
        }
    }

    /**
     * Collects example prompts per domain, optionally limited to the requested domain ids.
     * Runtime-index domains come first. The filesystem adds domains not yet covered, and only when
     * their pack status is "published" or "enhanced".
     */
    @GetMapping("/semantic/suggested-prompts")
    public ApiResponse<Map<String, Object>> getSuggestedPrompts(
            @RequestParam(required = false) List<String> domains) {
        try {
            // The filter is matched case-insensitively, so ?domains=Sales matches a domain id of
            // "sales". A null filter means every domain.
            Set<String> domainFilter = (domains != null && !domains.isEmpty())
                    ? domains.stream().map(String::toLowerCase).collect(Collectors.toSet())
                    : null;

            List<Map<String, Object>> resultDomains = new ArrayList<>();
            Set<String> coveredDomainIds = new LinkedHashSet<>();

            Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
            if (runtimeIndex != null && !runtimeIndex.isEmpty()) {
                Object domainsObj = runtimeIndex.get("domainsList");
                if (domainsObj instanceof List<?> domainsList) {
                    for (Object domainObj : domainsList) {
                        if (domainObj instanceof Map<?, ?> domainMap) {
                            Map<String, Object> domain = (Map<String, Object>) domainMap;
                            String domainId = stringValue(domain.get("domain"));

                            if (domainFilter != null && !domainFilter.contains(domainId.toLowerCase())) {
                                continue;
                            }

                            String domainName = stringValue(domain.get("packName"));

                            List<Map<String, Object>> scenarios = extractScenariosFromDomainMap(domain);
                            // A runtime domain with no usable scenarios is neither returned nor
                            // marked covered, so the filesystem pass below may still add it from
                            // its own files.
                            if (!scenarios.isEmpty()) {
                                Map<String, Object> resultDomain = new LinkedHashMap<>();
                                resultDomain.put("domainId", domainId);
                                resultDomain.put("domainName", domainName);
                                resultDomain.put("scenarios", scenarios);
                                resultDomains.add(resultDomain);
                                // Covered ids are stored in lower case to match the lowercased
                                // comparison in the fallback loop.
                                coveredDomainIds.add(domainId.toLowerCase());
                            }
                        }
                    }
                }
            }

            try {
                List<String> availableDomains = semanticKnowledgeService.listAvailableDomains();
                for (String domainId : availableDomains) {
                    // Skips domains already served from the runtime index, then applies the same
                    // optional filter.
                    if (coveredDomainIds.contains(domainId.toLowerCase())) continue;
                    if (domainFilter != null && !domainFilter.contains(domainId.toLowerCase())) continue;

                    Map<String, Object> domainData = loadDomainFromFileSystem(domainId);
                    if (domainData == null) continue;

                    String packStatus = stringValue(domainData.get("packStatus"));
                    // Filesystem-only domains must be explicitly "published" or "enhanced". A
                    // missing status reads as "" and is skipped.
                    if (!"published".equals(packStatus) && !"enhanced".equals(packStatus)) continue;

                    List<Map<String, Object>> scenarios = extractScenariosFromDomainMap(domainData);
                    if (!scenarios.isEmpty()) {
                        Map<String, Object> resultDomain = new LinkedHashMap<>();
                        resultDomain.put("domainId", domainId);
                        resultDomain.put("domainName", stringValue(domainData.get("packName")));
                        resultDomain.put("scenarios", scenarios);
                        resultDomains.add(resultDomain);
                        log.info("[KnowledgeController] Domain '{}' not in runtime index, added from filesystem fallback", domainId);
                    }
                }
            } catch (Exception e) {
                log.warn("[KnowledgeController] Failed to scan filesystem for fallback domains: {}", e.getMessage());
            }

            log.info("[KnowledgeController] Returning suggested prompts for {} domains", resultDomains.size());

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domains", resultDomains);
            return ApiResponse.ok(payload);
        } catch (Exception e) {
            log.error("[KnowledgeController] Failed to get suggested prompts", e);
            return ApiResponse.error("获取推荐 Prompts 失败: " + e.getMessage());
        }
    }

    /**
     * Turns a domain's "playbooks" list into scenarios of the form {scenarioId, scenarioName,
     * prompts}. Playbooks and prompts that are not maps are ignored, and a missing or non-list
     * "playbooks" gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> extractScenariosFromDomainMap(Map<String, Object> domain) {
        Object playbooksObj = domain.get("playbooks");
        if (!(playbooksObj instanceof List<?> playbooksList)) {
            return List.of();
        }

        List<Map<String, Object>> scenarios = new ArrayList<>();
        for (Object playbookObj : playbooksList) {
            if (playbookObj instanceof Map<?, ?> playbookMap) {
                Map<String, Object> playbook = (Map<String, Object>) playbookMap;
                String scenarioId = stringValue(playbook.get("id"));
                String scenarioName = stringValue(playbook.get("name"));

                Object promptsObj = playbook.get("suggestedPrompts");
                // Falls back to "fallbackPrompts" when "suggestedPrompts" is not a list or is
                // empty. For example, suggestedPrompts [] with fallbackPrompts [{"text":"Top 10"}]
                // yields one prompt, "Top 10".
                if (!(promptsObj instanceof List) || ((List<?>) promptsObj).isEmpty()) {
                    promptsObj = playbook.get("fallbackPrompts");
                }

                List<Map<String, Object>> prompts = new ArrayList<>();
                if (promptsObj instanceof List<?> promptsList) {
                    for (Object promptObj : promptsList) {
                        if (promptObj instanceof Map<?, ?> promptMap) {
                            Map<String, Object> prompt = (Map<String, Object>) promptMap;
                            String promptText = stringValue(prompt.get("prompt"));
                            // Each prompt's text comes from "prompt", or from "text" when "prompt"
                            // is missing or empty. Prompts with no text at all are dropped.
                            if (promptText.isEmpty()) {
                                promptText = stringValue(prompt.get("text"));
                            }
                            if (!promptText.isEmpty()) {
                                prompts.add(Map.of("prompt", promptText));
                            }
                        }
                    }
                }

                // A playbook with no usable prompts does not appear as a scenario.
                if (!prompts.isEmpty()) {
                    Map<String, Object> scenario = new LinkedHashMap<>();
                    scenario.put("scenarioId", scenarioId);
                    scenario.put("scenarioName", scenarioName);
                    scenario.put("prompts", prompts);
                    scenarios.add(scenario);
                }
            }
        }

        return scenarios;
    }

    /**
     * Returns the full runtime entry for one domain. The index's "domains" value may be a list of
     * maps carrying a "domain" key, or a map keyed by domain id. A domain found in neither falls
     * back to the pack files on disk.
     */
    @GetMapping("/semantic/domain-detail")
    public ApiResponse<Map<String, Object>> getDomainDetail(@RequestParam String domain) {
        if (domain == null || domain.isBlank()) {
            return ApiResponse.error("参数 domain 不能为空");
        }

        try {
            Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
            // Without a runtime index this reports an error and does not try the filesystem
            // fallback.
            if (runtimeIndex == null || runtimeIndex.isEmpty()) {
                log.debug("[KnowledgeController] Runtime index is empty or not exists");
                return ApiResponse.error("Runtime index 不存在，请先执行 compile");
            }

            // This reads "domains", while the listing and prompt endpoints read "domainsList" from
            // the same index.
            Object domainsObj = runtimeIndex.get("domains");
            
            if (domainsObj instanceof List<?> domainsList) {
                for (Object item : domainsList) {
                    if (item instanceof Map<?, ?> rawMap) {
                        Object domainId = rawMap.get("domain");
                        // The id comparison ignores case, and the first matching entry is
                        // returned.
                        if (domainId != null && (domainId.toString().equalsIgnoreCase(domain) || domainId.toString().equals(domain))) {
                            Map<String, Object> result = (Map<String, Object>) rawMap;
                            log.info("[KnowledgeController] Returning domain detail for: {}", domain);
                            return ApiResponse.ok(result);
                        }
                    }
                }
                
                // The list form reaches the fallback only after no entry matched.
                log.info("[KnowledgeController] Domain '{}' not in runtime index, trying filesystem fallback", domain);
                Map<String, Object> fallbackResult = loadDomainFromFileSystem(domain);
                if (fallbackResult != null) {
                    return ApiResponse.ok(fallbackResult);
                }
                
                log.warn("[KnowledgeController] Domain not found in array or filesystem: {}", domain);
                return ApiResponse.error("域不存在: " + domain);
            }
            
            // Any other shape of "domains", including a missing key, is reported as a format
            // error.
            if (!(domainsObj instanceof Map<?, ?> domainsMap)) {
                log.warn("[KnowledgeController] Runtime index 'domains' is not a map or array");
                return ApiResponse.error("Runtime index 格式错误");
            }

            // In the map form, the lowercased key is tried first and then the key as given. For
            // example, "Sales" looks up "sales" and then "Sales".
            String domainLower = domain.toLowerCase();
            Object domainData = domainsMap.get(domainLower);
            
            if (domainData == null) {
                domainData = domainsMap.get(domain);
            }

            // A missing key, or a value that is not a map, goes to the filesystem fallback.
            if (!(domainData instanceof Map)) {
                log.info("[KnowledgeController] Domain '{}' not in runtime index (map format), trying filesystem fallback", domain);
                Map<String, Object> fallbackResult = loadDomainFromFileSystem(domain);
                if (fallbackResult != null) {
                    return ApiResponse.ok(fallbackResult);
                }
                log.warn("[KnowledgeController] Domain not found: {}", domain);
                return ApiResponse.error("域不存在: " + domain);
            }

            Map<String, Object> result = (Map<String, Object>) domainData;
            log.info("[KnowledgeController] Returning domain detail for: {}", domain);
            return ApiResponse.ok(result);
        } catch (Exception e) {
            log.error("[KnowledgeController] Failed to get domain detail", e);
            return ApiResponse.error("获取域详情失败: " + e.getMessage());
        }
    }

    /**
     * Accepts only a non-blank id with no slash, backslash or NUL character that is not "." or
     * "..", so the id stays a single path segment when appended to the semantic domain path.
     */
    private boolean isSingleDomainSegment(String domainId) {
        return domainId != null
                && !domainId.isBlank()
                && !domainId.contains("/")
                && !domainId.contains("\\")
                && domainId.indexOf('\0') < 0
                && !".".equals(domainId)
                && !"..".equals(domainId);
    }

    /**
     * Rebuilds a domain entry from its JSON files, using the same keys as runtime index entries so
     * the detail and prompt code can read either source. It returns null for an invalid id, a
     * missing or empty pack.json, or any read or parse error.
     */
    private Map<String, Object> loadDomainFromFileSystem(String domainId) {
        if (!isSingleDomainSegment(domainId)) {
            log.warn("[KnowledgeController] Invalid domain id for filesystem lookup: {}", domainId);
            return null;
        }
        try {
            String domainPath = WorkspaceKnowledgePaths.semanticDomainPath(domainId);
            
            String packPath = domainPath + "/pack.json";
            String packContent = workspaceService.readFile(packPath);
            
            // pack.json is required. Every other file below is optional, and a missing file simply
            // leaves its key out.
            if (packContent == null || packContent.isBlank()) {
                log.debug("[KnowledgeController] Domain pack.json does not exist or is empty: {}", packPath);
                return null;
            }
            
            Map<String, Object> result = new LinkedHashMap<>();
            // The id is taken from the argument, not from pack.json.
            result.put("domain", domainId);
            
            // Pack fields are renamed to match the runtime index: name becomes packName and status
            // becomes packStatus. A missing field is stored as a null value, not left out.
            Map<String, Object> pack = objectMapper.readValue(packContent, new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
            result.put("packName", pack.get("name"));
            result.put("description", pack.get("description"));
            result.put("packStatus", pack.get("status"));
            result.put("keywords", pack.get("keywords"));
            result.put("defaultTables", pack.get("defaultTables"));
            result.put("defaultMetrics", pack.get("defaultMetrics"));
            result.put("defaultDimensions", pack.get("defaultDimensions"));
            
            // Each optional file contributes one top-level list under a fixed key, added only when
            // that key is present in the file.
            String termsPath = domainPath + "/terms.json";
            String termsContent = workspaceService.readFile(termsPath);
            if (termsContent != null && !termsContent.isBlank()) {
                Map<String, Object> termsDoc = objectMapper.readValue(termsContent, new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                if (termsDoc.get("terms") != null) {
                    result.put("terms", termsDoc.get("terms"));
                }
            }
            
            String entitiesPath = domainPath + "/entities.json";
            String entitiesContent = workspaceService.readFile(entitiesPath);
            if (entitiesContent != null && !entitiesContent.isBlank()) {
                Map<String, Object> entitiesDoc = objectMapper.readValue(entitiesContent, new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                if (entitiesDoc.get("entities") != null) {
                    result.put("entities", entitiesDoc.get("entities"));
                }
                if (entitiesDoc.get("interfaces") != null) {
                    result.put("interfaces", entitiesDoc.get("interfaces"));
                }
            }
            
            String metricsPath = domainPath + "/metrics.json";
            String metricsContent = workspaceService.readFile(metricsPath);
            if (metricsContent != null && !metricsContent.isBlank()) {
                Map<String, Object> metricsDoc = objectMapper.readValue(metricsContent, new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                if (metricsDoc.get("metrics") != null) {
                    result.put("metrics", metricsDoc.get("metrics"));
                }
            }
            
            String joinsPath = domainPath + "/joins.json";
            String joinsContent = workspaceService.readFile(joinsPath);
            if (joinsContent != null && !joinsContent.isBlank()) {
                Map<String, Object> joinsDoc = objectMapper.readValue(joinsContent, new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                if (joinsDoc.get("joins") != null) {
                    result.put("joins", joinsDoc.get("joins"));
                }
            }
            
            // Playbooks are read from the file's "scenarios" key and stored as "playbooks", which
            // is the key extractScenariosFromDomainMap reads.
            String playbooksPath = domainPath + "/playbooks.json";
            String playbooksContent = workspaceService.readFile(playbooksPath);
            if (playbooksContent != null && !playbooksContent.isBlank()) {
                Map<String, Object> playbooksDoc = objectMapper.readValue(playbooksContent, new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                if (playbooksDoc.get("scenarios") != null) {
                    result.put("playbooks", playbooksDoc.get("scenarios"));
                }
            }
            
            // The file's "queries" list is stored as verifiedQueries, and in the same way
            // templates becomes causalTemplates below.
            String vqPath = domainPath + "/verified-queries.json";
            String vqContent = workspaceService.readFile(vqPath);
            if (vqContent != null && !vqContent.isBlank()) {
                Map<String, Object> vqDoc = objectMapper.readValue(vqContent, new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                if (vqDoc.get("queries") != null) {
                    result.put("verifiedQueries", vqDoc.get("queries"));
                }
            }
            
            String ctPath = domainPath + "/causal-templates.json";
            String ctContent = workspaceService.readFile(ctPath);
            if (ctContent != null && !ctContent.isBlank()) {
                Map<String, Object> ctDoc = objectMapper.readValue(ctContent, new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                if (ctDoc.get("templates") != null) {
                    result.put("causalTemplates", ctDoc.get("templates"));
                }
            }
            
            String checksPath = domainPath + "/checks.json";
            String checksContent = workspaceService.readFile(checksPath);
            if (checksContent != null && !checksContent.isBlank()) {
                Map<String, Object> checksDoc = objectMapper.readValue(checksContent, new com.fasterxml.jackson.core.type.TypeReference<Map<String, Object>>() {});
                if (checksDoc.get("checks") != null) {
                    result.put("checks", checksDoc.get("checks"));
                }
            }
            
            log.info("[KnowledgeController] Loaded domain '{}' from filesystem fallback", domainId);
            return result;
        } catch (Exception e) {
            // A malformed optional file also lands here, so one bad file makes the whole domain
            // unavailable through this fallback.
            log.warn("[KnowledgeController] Failed to load domain '{}' from filesystem: {}", domainId, e.getMessage());
            return null;
        }
    }
}
