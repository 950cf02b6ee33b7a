/*
 * Exposes REST endpoints under /api/v1/semantic that list, create and delete semantic domains,
 * read or replace their component files and edit single items in them, plus a read-only listing of
 * playbook check definitions. All file I/O goes through WorkspaceService, with paths resolved by
 * domainPath, which rejects ids that are not a single directory name. Item edits load a whole JSON
 * component into a Map, change its list and save the full document back. Delete, replace and
 * item-edit endpoints refuse the builtin domain, and deleting a domain also clears the runtime
 * cache and starts a background recompile. Failures are logged and returned as ApiResponse errors.
 */
package com.mivelor.server.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.knowledge.PlaybookCheckRegistry;
import com.mivelor.server.knowledge.SemanticKnowledgeService;
import com.mivelor.server.knowledge.SemanticRuntimeRepository;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Semantic Domain 独立 CRUD API
 *
 * <p>提供对 knowledge/semantic/domains/ 目录下各 Domain 的独立操作，
 * 支持增删改查 Domain 及其组件文件。</p>
 */
@RestController
@RequestMapping("/api/v1/semantic")
public class SemanticDomainController {

    private static final Logger log = LoggerFactory.getLogger(SemanticDomainController.class);

    private final WorkspaceService workspaceService;
    private final SemanticRuntimeRepository runtimeRepository;
    private final SemanticKnowledgeService knowledgeService;
    /**
     * A single mapper with default settings serves all requests; Jackson mappers can be shared
     * across threads once configured, and this one is never reconfigured. Untyped reads through it
     * produce LinkedHashMap objects and ArrayList arrays, so the item endpoints can add to and
     * remove from the parsed lists in place.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Spring injects the three collaborators through this sole constructor; the workspace service
     * does all file I/O, while the repository and knowledge service are only used when a domain is
     * deleted.
     */
    public SemanticDomainController(WorkspaceService workspaceService,
                                    SemanticRuntimeRepository runtimeRepository,
                                    SemanticKnowledgeService knowledgeService) {
        this.workspaceService = workspaceService;
        this.runtimeRepository = runtimeRepository;
        this.knowledgeService = knowledgeService;
    }

    /** 标准组件文件列表 */
    private static final List<String> COMPONENT_FILES = List.of(
            "pack.json", "terms.json", "entities.json", "metrics.json",
            "joins.json", "verified-queries.json", "playbooks.json",
            "checks.json", "causal-templates.json", "instructions.md"
    );

    /**
     * 内置域白名单：不可删除或修改的系统级语义域。
     */
    private static final Set<String> BUILTIN_DOMAINS = Set.of(
            "information_schema"
    );

    /**
     * 判断给定 domainId 是否为内置域（不可修改/删除）。
     * @param domainId 域 ID
     * @return true if builtin
     */
    private boolean isBuiltinDomain(String domainId) {
        // Exact, case-sensitive match, so only the literal id is protected; reading and creating
        // domains never consult this check, only delete and the write endpoints do.
        return BUILTIN_DOMAINS.contains(domainId);
    }

    // ==================== Domain 级操作 ====================

    /**
     * 列出所有 Semantic Domain
     * GET /api/v1/semantic/domains
     */
    @GetMapping("/domains")
    public ApiResponse<Map<String, Object>> listDomains() {
        try {
            // Each directory name under the domains folder is treated as a domain id, whether or
            // not it holds a pack.json.
            List<String> domainIds = listDomainDirectories();
            List<Map<String, Object>> domains = new ArrayList<>();

            for (String domainId : domainIds) {
                // The inner try keeps one unreadable or malformed pack.json from failing the whole
                // listing; that domain still appears, with its id as name and the exception
                // message under error.
                try {
                    Map<String, Object> pack = loadComponent(domainId, "pack.json");
                    Map<String, Object> summary = new LinkedHashMap<>();
                    summary.put("id", domainId);
                    // Missing pack fields fall back key by key: a pack holding only
                    // {"name":"Sales"} yields description "", status "active" and
                    // starterPackVersion 0.
                    summary.put("name", pack.getOrDefault("name", domainId));
                    summary.put("description", pack.getOrDefault("description", ""));
                    summary.put("status", pack.getOrDefault("status", "active"));
                    summary.put("starterPackVersion", pack.getOrDefault("starterPackVersion", 0));
                    domains.add(summary);
                } catch (Exception e) {
                    log.warn("[SemanticDomain] Failed to load pack.json for domain: {}", domainId);
                    domains.add(Map.of("id", domainId, "name", domainId, "error", e.getMessage()));
                }
            }

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("domains", domains);
            // count is the size of the list built above, so domains whose pack failed to load are
            // counted too.
            result.put("count", domains.size());
            return ApiResponse.ok(result);
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to list domains", e);
            return ApiResponse.error("列出语义域失败: " + e.getMessage());
        }
    }

    /**
     * 创建新的 Semantic Domain
     * POST /api/v1/semantic/domains
     * Body: {"id": "my_domain", "name": "...", "description": "..."}
     */
    @PostMapping("/domains")
    public ApiResponse<Map<String, Object>> createDomain(@RequestBody Map<String, Object> request) {
        // stringValue maps a missing or null field to an empty string, so an absent id is caught
        // by the blank check below and an absent name falls back to the id.
        String domainId = stringValue(request.get("id"));
        String name = stringValue(request.get("name"));
        String description = stringValue(request.get("description"));

        if (domainId.isBlank()) {
            return ApiResponse.error("域 ID 不能为空");
        }

        // Validation runs before domainPath so a bad id gets this specific message instead of the
        // IllegalArgumentException domainPath would throw; for example "a/b" and ".." are rejected
        // here.
        if (!isValidDomainId(domainId)) {
            return ApiResponse.error("非法的域 ID: " + domainId);
        }

        String basePath = domainPath(domainId);

        // 检查域是否已存在
        try {
            // Presence of pack.json is the existence marker; a directory that holds other files
            // but no pack.json does not block creation.
            String existing = workspaceService.readFile(basePath + "/pack.json");
            if (existing != null) {
                return ApiResponse.error("域已存在: " + domainId);
            }
        } catch (Exception ignored) {
            // 读取失败视为不存在，继续创建
        }

        // 创建域目录结构
        try {
            // Insertion order of this LinkedHashMap fixes the key order in the written pack.json,
            // and the same map is returned to the caller as the response data.
            Map<String, Object> pack = new LinkedHashMap<>();
            pack.put("schemaVersion", 1);
            pack.put("starterPackVersion", 0);
            pack.put("domain", domainId);
            pack.put("sourceKind", "user_created");
            // A blank name is replaced by the id, so a body of {"id":"sales"} gives name "sales".
            pack.put("name", name.isBlank() ? domainId : name);
            pack.put("description", description);
            pack.put("status", "active");
            pack.put("keywords", Collections.emptyList());
            pack.put("defaultTables", Collections.emptyList());
            pack.put("defaultMetrics", Collections.emptyList());
            pack.put("defaultDimensions", Collections.emptyList());
            pack.put("defaultTimeFields", Collections.emptyList());
            pack.put("tableRegistry", Collections.emptyList());

            // pack.json is written before the other component files, so if a later write fails the
            // request returns an error while pack.json is already on disk.
            workspaceService.writeFile(basePath + "/pack.json", toPrettyJson(pack));

            // 创建空组件文件
            createEmptyComponentFiles(domainId);

            log.info("[SemanticDomain] Created domain: {}", domainId);
            return ApiResponse.ok(pack, "域创建成功");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to create domain: {}", domainId, e);
            return ApiResponse.error("创建域失败: " + e.getMessage());
        }
    }

    /**
     * 删除 Semantic Domain
     * DELETE /api/v1/semantic/domains/{domainId}
     */
    @DeleteMapping("/domains/{domainId}")
    public ApiResponse<Map<String, Object>> deleteDomain(@PathVariable String domainId) {
        // The builtin check runs before any file access; other invalid ids are rejected by
        // domainPath inside the try and come back as an error response.
        if (isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止删除内置域: " + domainId);
        }
        try {
            String basePath = domainPath(domainId);
            // A false result only logs a warning; cache invalidation and recompilation still run,
            // and the response still reports deleted as true.
            boolean deleted = workspaceService.deleteDirectory(basePath);
            if (!deleted) {
                log.warn("[SemanticDomain] Domain directory not found or already deleted: {}", domainId);
            }

            // 清除 runtime 缓存
            runtimeRepository.invalidate();
            log.info("[SemanticDomain] Invalidated runtime index cache for domain: {}", domainId);

            // 异步触发重编译（不阻塞当前请求）
            final String deletedDomainId = domainId;
            // runAsync without an executor runs on the common ForkJoinPool; the response is sent
            // without waiting for it, and compile failures are only logged, never reported to the
            // client.
            CompletableFuture.runAsync(() -> {
                try {
                    log.info("[SemanticDomain] Starting async recompile after domain deletion: {}",
                            deletedDomainId);
                    knowledgeService.compile(null, true);
                    log.info("[SemanticDomain] Async recompile completed after domain deletion: {}",
                            deletedDomainId);
                } catch (Exception e) {
                    log.warn("[SemanticDomain] Failed to recompile after delete domain {}: {}",
                            deletedDomainId, e.getMessage());
                }
            });

            log.info("[SemanticDomain] Deleted domain: {}", domainId);
            return ApiResponse.ok(Map.of("id", domainId, "deleted", true), "域已删除");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to delete domain: {}", domainId, e);
            return ApiResponse.error("删除域失败: " + e.getMessage());
        }
    }

    // ==================== 组件级操作 ====================

    /**
     * 读取 Domain 组件内容
     * GET /api/v1/semantic/domains/{domainId}/{component}
     */
    @GetMapping("/domains/{domainId}/{component}")
    public ApiResponse<Object> getComponent(@PathVariable String domainId,
                                             @PathVariable String component) {
        // Names are matched case-insensitively and with or without extension, so "Terms" maps to
        // terms.json; anything else is rejected before any file is read.
        String fileName = normalizeComponentName(component);
        if (fileName == null) {
            return ApiResponse.error("不支持的组件: " + component);
        }

        try {
            // An invalid domain id makes domainPath throw here, and the catch below turns that
            // into an error response.
            String content = loadComponentRaw(domainId, fileName);
            if (fileName.endsWith(".json")) {
                // JSON components must have an object at the top level; a file holding an array or
                // a scalar fails to parse and is reported as a load error.
                Map<String, Object> data = objectMapper.readValue(
                        content, new TypeReference<Map<String, Object>>() {});
                return ApiResponse.ok(data);
            }
            // instructions.md 等文本文件以 Map 包装返回
            return ApiResponse.ok(Map.of("content", content));
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to load component: {}/{}", domainId, component, e);
            return ApiResponse.error("加载组件失败: " + e.getMessage());
        }
    }

    /**
     * 更新 Domain 组件内容
     * PUT /api/v1/semantic/domains/{domainId}/{component}
     * Body: 组件内容（JSON 文件为 JSON Map，markdown 文件为 {"content": "..."}）
     */
    @PutMapping("/domains/{domainId}/{component}")
    public ApiResponse<Map<String, Object>> updateComponent(@PathVariable String domainId,
                                                             @PathVariable String component,
                                                             @RequestBody Map<String, Object> data) {
        // Unlike the item endpoints, which merge, this replaces the whole file with the request
        // body.
        if (isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        String fileName = normalizeComponentName(component);
        if (fileName == null) {
            return ApiResponse.error("不支持的组件: " + component);
        }

        try {
            String content;
            // JSON bodies are re-serialised with pretty printing, so formatting and key order
            // follow the submitted map; for markdown all other keys are ignored and a missing
            // content field writes an empty file.
            if (fileName.endsWith(".json")) {
                content = toPrettyJson(data);
            } else {
                // 文本文件只取 content 字段
                content = stringValue(data.get("content"));
            }

            String basePath = domainPath(domainId);
            workspaceService.writeFile(basePath + "/" + fileName, content);

            log.info("[SemanticDomain] Updated component: {}/{}", domainId, component);
            // The response echoes the component exactly as given in the path, e.g. "Terms" rather
            // than terms.json.
            return ApiResponse.ok(Map.of(
                    "domain", domainId,
                    "component", component,
                    "updated", true
            ), "组件已更新");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to update component: {}/{}", domainId, component, e);
            return ApiResponse.error("更新组件失败: " + e.getMessage());
        }
    }

    // ==================== 条目级操作 ====================

    /**
     * 在 Domain 中新增术语
     * POST /api/v1/semantic/domains/{domainId}/terms
     */
    @PostMapping("/domains/{domainId}/terms")
    public ApiResponse<Map<String, Object>> addTerm(@PathVariable String domainId,
                                                     @RequestBody Map<String, Object> term) {
        if (isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            // Item endpoints use a read-modify-write cycle: load the whole terms.json, change its
            // list, then write the full document back, so other top-level keys such as
            // schemaVersion and domain are preserved.
            Map<String, Object> terms = loadComponent(domainId, "terms.json");
            // The unchecked cast relies on terms being a JSON array of objects; when the key is
            // missing a fresh list is used and stored back, so the saved file gains the key.
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> termList = (List<Map<String, Object>>) terms.getOrDefault("terms", new ArrayList<>());

            // 生成或使用已有 ID
            if (!term.containsKey("id") || stringValue(term.get("id")).isBlank()) {
                // Generated ids are term_ followed by the first 8 characters of a random UUID; a
                // caller-supplied id is kept as is and not checked against existing ids, so
                // duplicates can be stored.
                term.put("id", "term_" + UUID.randomUUID().toString().substring(0, 8));
            }
            // Only terms get a default status of active; entities and metrics are stored without
            // one.
            term.put("status", term.getOrDefault("status", "active"));
            termList.add(term);
            terms.put("terms", termList);

            saveComponent(domainId, "terms.json", terms);
            log.info("[SemanticDomain] Added term to domain {}: {}", domainId, term.get("id"));
            // The returned map is the request body itself, now carrying id and status, so the
            // client learns a generated id from this response.
            return ApiResponse.ok(term, "术语已添加");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to add term to domain: {}", domainId, e);
            return ApiResponse.error("添加术语失败: " + e.getMessage());
        }
    }

    /**
     * 更新 Domain 中的术语
     * PUT /api/v1/semantic/domains/{domainId}/terms/{termId}
     */
    @PutMapping("/domains/{domainId}/terms/{termId}")
    public ApiResponse<Map<String, Object>> updateTerm(@PathVariable String domainId,
                                                        @PathVariable String termId,
                                                        @RequestBody Map<String, Object> updates) {
        if (isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            Map<String, Object> terms = loadComponent(domainId, "terms.json");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> termList = (List<Map<String, Object>>) terms.getOrDefault("terms", new ArrayList<>());

            boolean found = false;
            for (int i = 0; i < termList.size(); i++) {
                // Ids are compared with String.equals, so an entry whose id was stored as the JSON
                // number 5 never matches the path value "5"; only the first matching entry is
                // updated.
                if (termId.equals(termList.get(i).get("id"))) {
                    // The merge is shallow: keys in updates replace existing ones and absent keys
                    // are kept, so fields cannot be removed this way. Example:
                    // {id:t1,name:A,status:active} with {name:B,id:x} becomes
                    // {id:t1,name:B,status:active}.
                    Map<String, Object> existing = new LinkedHashMap<>(termList.get(i));
                    existing.putAll(updates);
                    existing.put("id", termId); // 保持 ID 不变
                    termList.set(i, existing);
                    found = true;
                    break;
                }
            }

            if (!found) {
                // An unknown id returns before saveComponent, leaving terms.json untouched.
                return ApiResponse.error("术语不存在: " + termId);
            }

            terms.put("terms", termList);
            saveComponent(domainId, "terms.json", terms);
            log.info("[SemanticDomain] Updated term {} in domain {}", termId, domainId);
            return ApiResponse.ok(Map.of("id", termId, "updated", true), "术语已更新");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to update term: {}/{}", domainId, termId, e);
            return ApiResponse.error("更新术语失败: " + e.getMessage());
        }
    }

    /**
     * 删除 Domain 中的术语
     * DELETE /api/v1/semantic/domains/{domainId}/terms/{termId}
     */
    @DeleteMapping("/domains/{domainId}/terms/{termId}")
    public ApiResponse<Map<String, Object>> deleteTerm(@PathVariable String domainId,
                                                        @PathVariable String termId) {
        if (isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            Map<String, Object> terms = loadComponent(domainId, "terms.json");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> termList = (List<Map<String, Object>>) terms.getOrDefault("terms", new ArrayList<>());

            // removeIf drops every entry with this id, so duplicated ids are all removed at once,
            // while the update endpoint changes only the first.
            boolean removed = termList.removeIf(t -> termId.equals(t.get("id")));
            if (!removed) {
                return ApiResponse.error("术语不存在: " + termId);
            }

            terms.put("terms", termList);
            saveComponent(domainId, "terms.json", terms);
            log.info("[SemanticDomain] Deleted term {} from domain {}", termId, domainId);
            return ApiResponse.ok(Map.of("id", termId, "deleted", true), "术语已删除");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to delete term: {}/{}", domainId, termId, e);
            return ApiResponse.error("删除术语失败: " + e.getMessage());
        }
    }

    /**
     * 在 Domain 中新增实体
     * POST /api/v1/semantic/domains/{domainId}/entities
     */
    @PostMapping("/domains/{domainId}/entities")
    public ApiResponse<Map<String, Object>> addEntity(@PathVariable String domainId,
                                                       @RequestBody Map<String, Object> entity) {
        if (isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            // Same cycle as addTerm; rewriting the whole document keeps other keys such as the
            // interfaces list that createEmptyComponentFiles puts in entities.json.
            Map<String, Object> entities = loadComponent(domainId, "entities.json");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entityList = (List<Map<String, Object>>) entities.getOrDefault("entities", new ArrayList<>());

            // Same id rule as terms with an entity_ prefix; no status default is added here.
            if (!entity.containsKey("id") || stringValue(entity.get("id")).isBlank()) {
                entity.put("id", "entity_" + UUID.randomUUID().toString().substring(0, 8));
            }
            entityList.add(entity);
            entities.put("entities", entityList);

            saveComponent(domainId, "entities.json", entities);
            log.info("[SemanticDomain] Added entity to domain {}: {}", domainId, entity.get("id"));
            return ApiResponse.ok(entity, "实体已添加");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to add entity to domain: {}", domainId, e);
            return ApiResponse.error("添加实体失败: " + e.getMessage());
        }
    }

    /**
     * 更新 Domain 中的实体
     * PUT /api/v1/semantic/domains/{domainId}/entities/{entityId}
     */
    @PutMapping("/domains/{domainId}/entities/{entityId}")
    public ApiResponse<Map<String, Object>> updateEntity(@PathVariable String domainId,
                                                          @PathVariable String entityId,
                                                          @RequestBody Map<String, Object> updates) {
        if (isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            Map<String, Object> entities = loadComponent(domainId, "entities.json");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entityList = (List<Map<String, Object>>) entities.getOrDefault("entities", new ArrayList<>());

            boolean found = false;
            for (int i = 0; i < entityList.size(); i++) {
                // Same first-match, string-only id comparison and shallow merge as updateTerm; the
                // path id is written back after the merge.
                if (entityId.equals(entityList.get(i).get("id"))) {
                    Map<String, Object> existing = new LinkedHashMap<>(entityList.get(i));
                    existing.putAll(updates);
                    existing.put("id", entityId);
                    entityList.set(i, existing);
                    found = true;
                    break;
                }
            }

            if (!found) {
                return ApiResponse.error("实体不存在: " + entityId);
            }

            entities.put("entities", entityList);
            saveComponent(domainId, "entities.json", entities);
            log.info("[SemanticDomain] Updated entity {} in domain {}", entityId, domainId);
            return ApiResponse.ok(Map.of("id", entityId, "updated", true), "实体已更新");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to update entity: {}/{}", domainId, entityId, e);
            return ApiResponse.error("更新实体失败: " + e.getMessage());
        }
    }

    /**
     * 删除 Domain 中的实体
     * DELETE /api/v1/semantic/domains/{domainId}/entities/{entityId}
     */
    @DeleteMapping("/domains/{domainId}/entities/{entityId}")
    public ApiResponse<Map<String, Object>> deleteEntity(@PathVariable String domainId,
                                                          @PathVariable String entityId) {
        if (isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            Map<String, Object> entities = loadComponent(domainId, "entities.json");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entityList = (List<Map<String, Object>>) entities.getOrDefault("entities", new ArrayList<>());

            // Removes all entries with this id, as deleteTerm does; an unknown id leaves the file
            // unchanged.
            boolean removed = entityList.removeIf(e -> entityId.equals(e.get("id")));
            if (!removed) {
                return ApiResponse.error("实体不存在: " + entityId);
            }

            entities.put("entities", entityList);
            saveComponent(domainId, "entities.json", entities);
            log.info("[SemanticDomain] Deleted entity {} from domain {}", entityId, domainId);
            return ApiResponse.ok(Map.of("id", entityId, "deleted", true), "实体已删除");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to delete entity: {}/{}", domainId, entityId, e);
            return ApiResponse.error("删除实体失败: " + e.getMessage());
        }
    }

    /**
     * 在 Domain 中新增指标
     * POST /api/v1/semantic/domains/{domainId}/metrics
     */
    @PostMapping("/domains/{domainId}/metrics")
    public ApiResponse<Map<String, Object>> addMetric(@PathVariable String domainId,
                                                       @RequestBody Map<String, Object> metric) {
        if (isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            // Metrics follow the term pattern against the metrics key of metrics.json, with a
            // metric_ prefix for generated ids and no status default.
            Map<String, Object> metrics = loadComponent(domainId, "metrics.json");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> metricList = (List<Map<String, Object>>) metrics.getOrDefault("metrics", new ArrayList<>());

            if (!metric.containsKey("id") || stringValue(metric.get("id")).isBlank()) {
                metric.put("id", "metric_" + UUID.randomUUID().toString().substring(0, 8));
            }
            metricList.add(metric);
            metrics.put("metrics", metricList);

            saveComponent(domainId, "metrics.json", metrics);
            log.info("[SemanticDomain] Added metric to domain {}: {}", domainId, metric.get("id"));
            return ApiResponse.ok(metric, "指标已添加");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to add metric to domain: {}", domainId, e);
            return ApiResponse.error("添加指标失败: " + e.getMessage());
        }
    }

    /**
     * 更新 Domain 中的指标
     * PUT /api/v1/semantic/domains/{domainId}/metrics/{metricId}
     */
    @PutMapping("/domains/{domainId}/metrics/{metricId}")
    public ApiResponse<Map<String, Object>> updateMetric(@PathVariable String domainId,
                                                          @PathVariable String metricId,
                                                          @RequestBody Map<String, Object> updates) {
        if (isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            Map<String, Object> metrics = loadComponent(domainId, "metrics.json");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> metricList = (List<Map<String, Object>>) metrics.getOrDefault("metrics", new ArrayList<>());

            boolean found = false;
            for (int i = 0; i < metricList.size(); i++) {
                // Only the first matching metric is merged, shallowly, and the path id overrides
                // any id in the body.
                if (metricId.equals(metricList.get(i).get("id"))) {
                    Map<String, Object> existing = new LinkedHashMap<>(metricList.get(i));
                    existing.putAll(updates);
                    existing.put("id", metricId);
                    metricList.set(i, existing);
                    found = true;
                    break;
                }
            }

            if (!found) {
                return ApiResponse.error("指标不存在: " + metricId);
            }

            metrics.put("metrics", metricList);
            saveComponent(domainId, "metrics.json", metrics);
            log.info("[SemanticDomain] Updated metric {} in domain {}", metricId, domainId);
            return ApiResponse.ok(Map.of("id", metricId, "updated", true), "指标已更新");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to update metric: {}/{}", domainId, metricId, e);
            return ApiResponse.error("更新指标失败: " + e.getMessage());
        }
    }

    /**
     * 删除 Domain 中的指标
     * DELETE /api/v1/semantic/domains/{domainId}/metrics/{metricId}
     */
    @DeleteMapping("/domains/{domainId}/metrics/{metricId}")
    public ApiResponse<Map<String, Object>> deleteMetric(@PathVariable String domainId,
                                                          @PathVariable String metricId) {
        if (isBuiltinDomain(domainId)) {
            return ApiResponse.error("禁止修改内置域: " + domainId);
        }
        try {
            Map<String, Object> metrics = loadComponent(domainId, "metrics.json");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> metricList = (List<Map<String, Object>>) metrics.getOrDefault("metrics", new ArrayList<>());

            // Every metric with this id is removed; an unknown id returns before anything is
            // written.
            boolean removed = metricList.removeIf(m -> metricId.equals(m.get("id")));
            if (!removed) {
                return ApiResponse.error("指标不存在: " + metricId);
            }

            metrics.put("metrics", metricList);
            saveComponent(domainId, "metrics.json", metrics);
            log.info("[SemanticDomain] Deleted metric {} from domain {}", metricId, domainId);
            return ApiResponse.ok(Map.of("id", metricId, "deleted", true), "指标已删除");
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to delete metric: {}/{}", domainId, metricId, e);
            return ApiResponse.error("删除指标失败: " + e.getMessage());
        }
    }

    // ==================== 内部工具方法 ====================

    /**
     * 列出所有 Domain 目录
     */
    private List<String> listDomainDirectories() throws IOException {
        String domainsPath = "knowledge/semantic/domains";
        // The listing reads this fixed relative folder, while single-domain access resolves its
        // directory through WorkspaceKnowledgePaths.
        return workspaceService.listDirectories(domainsPath);
    }

    /**
     * 加载指定组件文件（解析为 Map）
     */
    private Map<String, Object> loadComponent(String domainId, String fileName) throws IOException {
        String content = loadComponentRaw(domainId, fileName);
        // Parses into an untyped map; Jackson's JsonProcessingException extends IOException, so
        // parse errors propagate through the same throws clause as read errors.
        return objectMapper.readValue(content, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * 加载指定组件文件（原始文本）
     */
    private String loadComponentRaw(String domainId, String fileName) throws IOException {
        String basePath = domainPath(domainId);
        // The path is the domain directory, a slash and the file name; callers pass file names
        // from fixed literals or from normalizeComponentName, not raw request text.
        return workspaceService.readFile(basePath + "/" + fileName);
    }

    /**
     * 保存组件文件
     */
    private void saveComponent(String domainId, String fileName, Map<String, Object> data) throws IOException {
        String basePath = domainPath(domainId);
        // Overwrites the whole component with pretty-printed JSON, so callers pass the full
        // document they loaded, not a fragment.
        workspaceService.writeFile(basePath + "/" + fileName, toPrettyJson(data));
    }

    /**
     * 创建空组件文件
     */
    private void createEmptyComponentFiles(String domainId) throws IOException {
        String basePath = domainPath(domainId);
        Map<String, Object> emptyDoc = new LinkedHashMap<>();
        emptyDoc.put("schemaVersion", 1);
        emptyDoc.put("domain", domainId);

        // Map.of has unspecified iteration order, so key order in these seed files can vary,
        // unlike pack.json. Each file names its list after its content, e.g. queries in
        // verified-queries.json and scenarios in playbooks.json; the item endpoints only read the
        // terms, entities and metrics keys.
        workspaceService.writeFile(basePath + "/terms.json",
                toPrettyJson(Map.of("schemaVersion", 1, "domain", domainId, "terms", Collections.emptyList())));
        workspaceService.writeFile(basePath + "/entities.json",
                toPrettyJson(Map.of("schemaVersion", 1, "domain", domainId, "entities", Collections.emptyList(),
                        "interfaces", Collections.emptyList())));
        workspaceService.writeFile(basePath + "/metrics.json",
                toPrettyJson(Map.of("schemaVersion", 1, "domain", domainId, "metrics", Collections.emptyList())));
        workspaceService.writeFile(basePath + "/joins.json",
                toPrettyJson(Map.of("schemaVersion", 1, "domain", domainId, "joins", Collections.emptyList())));
        workspaceService.writeFile(basePath + "/verified-queries.json",
                toPrettyJson(Map.of("schemaVersion", 1, "domain", domainId, "queries", Collections.emptyList())));
        workspaceService.writeFile(basePath + "/playbooks.json",
                toPrettyJson(Map.of("schemaVersion", 1, "domain", domainId, "scenarios", Collections.emptyList())));
        workspaceService.writeFile(basePath + "/checks.json",
                toPrettyJson(Map.of("schemaVersion", 1, "domain", domainId, "checks", Collections.emptyList())));
        // The markdown file is seeded with a heading naming the domain, e.g. "# sales Domain
        // Instructions", followed by a placeholder line.
        workspaceService.writeFile(basePath + "/instructions.md",
                "# " + domainId + " Domain Instructions\n\n编辑此文件添加域级别的指导说明。\n");
    }

    /**
     * 标准化组件名称到文件名
     */
    private String normalizeComponentName(String component) {
        if (component == null) return null;
        // Lower-casing first makes matching case-insensitive: "Verified-Queries" and
        // "verified-queries.json" both yield verified-queries.json; unknown names yield null,
        // which callers turn into an unsupported-component error.
        return switch (component.toLowerCase()) {
            case "pack", "pack.json" -> "pack.json";
            case "terms", "terms.json" -> "terms.json";
            case "entities", "entities.json" -> "entities.json";
            case "metrics", "metrics.json" -> "metrics.json";
            case "joins", "joins.json" -> "joins.json";
            case "verified-queries", "verified-queries.json" -> "verified-queries.json";
            case "playbooks", "playbooks.json" -> "playbooks.json";
            case "checks", "checks.json" -> "checks.json";
            case "causal-templates", "causal-templates.json" -> "causal-templates.json";
            case "instructions", "instructions.md" -> "instructions.md";
            default -> null;
        };
    }

    /**
     * JSON 格式化输出
     */
    private String toPrettyJson(Object value) throws IOException {
        // Uses Jackson's default pretty printer, so JSON files written through this method are
        // indented over multiple lines.
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }

    private String stringValue(Object value) {
        // Null becomes an empty string and anything else its String.valueOf form, so a numeric id
        // 42 is read as "42".
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * 域 ID 必须是 domains 目录下的单级目录名
     */
    private boolean isValidDomainId(String domainId) {
        // Rejects blank ids, the . and .. names, either path separator and the NUL character, so
        // the id names a single directory level; "sales_v2" passes while "../x" and "a\b" fail.
        return domainId != null && !domainId.isBlank()
                && !domainId.equals(".") && !domainId.equals("..")
                && domainId.indexOf('/') < 0 && domainId.indexOf('\\') < 0
                && domainId.indexOf('\0') < 0;
    }

    /**
     * 解析域目录路径
     */
    private String domainPath(String domainId) {
        // Every domain file access in this controller resolves its path here, so an invalid id
        // throws IllegalArgumentException, which the calling endpoint's catch converts into an
        // error response.
        if (!isValidDomainId(domainId)) {
            throw new IllegalArgumentException("非法的域 ID: " + domainId);
        }
        return WorkspaceKnowledgePaths.semanticDomainPath(domainId);
    }

    // ==================== Playbook Check 定义 ====================

    /**
     * 获取所有已知 Playbook Check 定义。
     * GET /api/v1/semantic/check-definitions
     *
     * <p>返回 Check 列表及其元信息（标题、步骤描述、验收标准、输出）。</p>
     */
    @GetMapping("/check-definitions")
    public ApiResponse<List<Map<String, Object>>> getCheckDefinitions() {
        try {
            List<Map<String, Object>> definitions = new ArrayList<>();
            // Ids whose definition lookup returns null are skipped, so the result can be shorter
            // than the list of known ids.
            for (String checkId : PlaybookCheckRegistry.knownChecks()) {
                PlaybookCheckRegistry.CheckDefinition def = PlaybookCheckRegistry.get(checkId);
                if (def != null) {
                    // A LinkedHashMap keeps id, title, stepDescription, acceptanceCriteria and
                    // outputs in that order in the JSON response.
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("id", checkId);
                    map.put("title", def.title());
                    map.put("stepDescription", def.stepDescription());
                    map.put("acceptanceCriteria", def.acceptanceCriteria());
                    map.put("outputs", def.outputs());
                    definitions.add(map);
                }
            }
            return ApiResponse.ok(definitions);
        } catch (Exception e) {
            log.error("[SemanticDomain] Failed to get check definitions", e);
            return ApiResponse.error("获取 Check 定义失败: " + e.getMessage());
        }
    }
}
