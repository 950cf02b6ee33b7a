/*
 * Spring REST controller under /api/v1/semantic that lists and describes semantic packs, triggers
 * compile and regenerate runs, reads the compiled runtime index, builds suggested-prompt lists,
 * serves analysis-session and provenance views, and adds or removes tables in a domain. Each
 * endpoint answers with an ApiResponse, and most wrap their service calls in try/catch so that an
 * exception becomes an error response carrying its message. The runtime index is reloaded from the
 * repository on every request. Pack listing and prompts walk its "domainsList" list, while domain
 * detail looks up its "domains" map. The provenance endpoint also writes node and edge counts back
 * into the agent session.
 */
package com.mivelor.server.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.insight.AnalysisSession;
import com.mivelor.server.agent.insight.AnalysisSessionManager;
import com.mivelor.server.agent.insight.ProvenanceGraph;
import com.mivelor.server.agent.insight.ProvenanceTracker;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.knowledge.SemanticKnowledgeService;
import com.mivelor.server.knowledge.SemanticRuntimeRepository;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/semantic")
public class SemanticPlatformController {

    private static final Logger log = LoggerFactory.getLogger(SemanticPlatformController.class);

    /**
     * Collaborators injected through the constructor. The repository supplies the compiled runtime
     * index. The knowledge service does compile, regenerate, table edits and filesystem domain
     * discovery. The workspace service backs writeComponentFile. The two session managers resolve
     * analysis sessions and agent sessions.
     */
    private final SemanticRuntimeRepository runtimeRepository;
    private final SemanticKnowledgeService knowledgeService;
    private final WorkspaceService workspaceService;
    private final ProvenanceTracker provenanceTracker;
    private final AnalysisSessionManager analysisSessionManager;
    private final SessionManager agentSessionManager;

    public SemanticPlatformController(SemanticRuntimeRepository runtimeRepository,
                                       SemanticKnowledgeService knowledgeService,
                                       WorkspaceService workspaceService,
                                       ProvenanceTracker provenanceTracker,
                                       AnalysisSessionManager analysisSessionManager,
                                       SessionManager agentSessionManager) {
        this.runtimeRepository = runtimeRepository;
        this.knowledgeService = knowledgeService;
        this.workspaceService = workspaceService;
        this.provenanceTracker = provenanceTracker;
        this.analysisSessionManager = analysisSessionManager;
        this.agentSessionManager = agentSessionManager;
    }

    // ==================== 语义包管理 ====================

    /**
     * 列出所有可用的语义包。
     *
     * @return 语义包列表
     */
    @GetMapping("/packs")
    public ApiResponse<Map<String, Object>> listPacks() {
        // Delegates to the helper that merges domains from the runtime index with domains found on
        // the filesystem that have not been compiled yet.
        return listAvailableDomains();
    }

    /**
     * 获取特定包的详细信息。
     *
     * @param domain 领域名称
     * @return 包详情
     */
    @GetMapping("/packs/{domain}")
    public ApiResponse<Map<String, Object>> getPackDetail(@PathVariable String domain) {
        // Delegates to getDomainDetail, which rejects a blank domain before it loads the index.
        return getDomainDetail(domain);
    }

    // ==================== 语义构建 ====================

    /**
     * 编译语义包成运行时索引。
     *
     * @param request 请求体
     * @return 编译结果
     */
    @PostMapping("/build/compile")
    public ApiResponse<Map<String, Object>> compile(@RequestBody Map<String, Object> request) {
        // stringValue turns a missing domain into "" rather than null. allDomains is true only for
        // a JSON boolean true, so the string "true" or an absent key both give false.
        String domain = stringValue(request.get("domain"));
        boolean allDomains = request.get("allDomains") instanceof Boolean b && b;

        try {
            SemanticKnowledgeService.CompileResult result = knowledgeService.compile(domain, allDomains);
            // A result that reports failure is turned into one error message with its errors
            // joined by "; ". Thrown exceptions are handled separately in the catch block.
            if (!result.compiled()) {
                return ApiResponse.error("语义编译失败: " + String.join("; ", result.errors()));
            }
            // LinkedHashMap keeps insertion order, so the JSON fields come out in the order they
            // are put here.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("runtimeIndexPath", result.runtimeIndexPath());
            payload.put("validationReportPath", result.validationReportPath());
            payload.put("domains", result.domains());
            payload.put("warnings", result.warnings());
            return ApiResponse.ok(payload, "语义编译成功");
        } catch (Exception e) {
            log.error("[SemanticPlatform] Compile failed", e);
            return ApiResponse.error("语义编译失败: " + e.getMessage());
        }
    }

    /**
     * 重新生成语义候选。
     *
     * @param request 请求体
     * @return 生成结果
     */
    @PostMapping("/build/regenerate")
    public ApiResponse<Map<String, Object>> regenerate(@RequestBody Map<String, Object> request) {
        // Missing fields become empty strings and are passed to the service unchecked. Any
        // validation happens inside regenerate.
        String connectionId = stringValue(request.get("connectionId"));
        String project = stringValue(request.get("project"));
        String domain = stringValue(request.get("domain"));
        boolean useAiSuggestions = request.get("useAiSuggestions") instanceof Boolean b && b;

        try {
            SemanticKnowledgeService.RegenerateResult result = knowledgeService.regenerate(
                    connectionId, project, domain, useAiSuggestions);
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domain", result.domain());
            payload.put("suggestionsBasePath", result.suggestionsBasePath());
            payload.put("generatedFiles", result.generatedFiles());
            payload.put("aiEnhanced", result.aiEnhanced());
            payload.put("notes", result.notes());
            return ApiResponse.ok(payload, "语义候选生成成功");
        } catch (Exception e) {
            log.error("[SemanticPlatform] Regenerate failed", e);
            return ApiResponse.error("语义候选生成失败: " + e.getMessage());
        }
    }

    // ==================== 运行时索引 ====================

    /**
     * 获取运行时索引。
     */
    @GetMapping("/runtime/index")
    public ApiResponse<Map<String, Object>> getRuntimeIndex() {
        try {
            Map<String, Object> index = runtimeRepository.loadRuntimeIndex();
            // A null index and an empty index are treated alike, as "not compiled yet".
            if (index == null || index.isEmpty()) {
                return ApiResponse.error("运行时索引不存在，请先执行编译");
            }
            return ApiResponse.ok(index);
        } catch (Exception e) {
            log.error("[SemanticPlatform] Failed to load runtime index", e);
            return ApiResponse.error("加载运行时索引失败: " + e.getMessage());
        }
    }

    /**
     * 获取推荐的 Prompts（按领域分组）。
     *
     * 从运行时索引中提取 suggestedPrompts，用于前端渲染推荐问题列表。
     *
     * @param domains 可选的领域过滤列表（empty = 全部）
     * @return 按领域分组的推荐 prompts
     */
    @GetMapping("/runtime/suggested-prompts")
    @SuppressWarnings("unchecked")
    public ApiResponse<Map<String, Object>> getSuggestedPrompts(
            @RequestParam(required = false) List<String> domains) {
        try {
            Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
            // Unlike getRuntimeIndex, a missing index here is a success with an empty domains
            // list, so the front end can render an empty prompt list instead of an error.
            if (runtimeIndex == null || runtimeIndex.isEmpty()) {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("domains", Collections.emptyList());
                return ApiResponse.ok(payload, "暂无推荐 Prompts");
            }

            Object domainsObj = runtimeIndex.get("domainsList");
            // A missing or non-list domainsList also gives an empty success, without a message.
            if (!(domainsObj instanceof List<?> domainsList)) {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("domains", Collections.emptyList());
                return ApiResponse.ok(payload);
            }

            // The filter is lowercased and compared against lowercased domain ids, so matching
            // ignores case. A null filter means every domain passes. Example:
            // domains=Sales,finance becomes {sales, finance}, and an index domain "SALES" matches.
            Set<String> domainFilter = (domains != null && !domains.isEmpty())
                    ? new HashSet<>(domains.stream().map(String::toLowerCase).toList())
                    : null;

            List<Map<String, Object>> resultDomains = new ArrayList<>();
            for (Object domainObj : domainsList) {
                // Entries that are not maps are skipped silently rather than failing the request.
                if (!(domainObj instanceof Map<?, ?> domainMap)) continue;
                Map<String, Object> domain = (Map<String, Object>) domainMap;
                String domainId = stringValue(domain.get("domain"));
                // A domain without a "domain" key gets id "". Such a domain passes only when no
                // filter is given.
                if (domainFilter != null && !domainFilter.contains(domainId.toLowerCase())) continue;

                Object playbooksObj = domain.get("playbooks");
                // Domains whose playbooks value is absent or not a list are left out of the result
                // entirely.
                if (!(playbooksObj instanceof List<?> playbooksList)) continue;

                List<Map<String, Object>> scenarios = new ArrayList<>();
                for (Object playbookObj : playbooksList) {
                    if (!(playbookObj instanceof Map<?, ?> playbookMap)) continue;
                    Map<String, Object> playbook = (Map<String, Object>) playbookMap;
                    String scenarioId = stringValue(playbook.get("id"));
                    String scenarioName = stringValue(playbook.get("name"));

                    // 优先使用 suggestedPrompts，降级使用 fallbackPrompts
                    Object promptsObj = playbook.get("suggestedPrompts");
                    // Fallback applies only when suggestedPrompts is absent, not a list, or an
                    // empty list. If suggestedPrompts has entries but none of them yields text,
                    // the scenario ends up with no prompts and fallbackPrompts is not consulted.
                    if (!(promptsObj instanceof List<?>) || ((List<?>) promptsObj).isEmpty()) {
                        promptsObj = playbook.get("fallbackPrompts");
                    }

                    List<Map<String, Object>> prompts = extractPrompts(promptsObj);
                    // Playbooks that produce no prompts are dropped, so every scenario returned
                    // has at least one prompt.
                    if (!prompts.isEmpty()) {
                        Map<String, Object> scenario = new LinkedHashMap<>();
                        scenario.put("scenarioId", scenarioId);
                        scenario.put("scenarioName", scenarioName);
                        scenario.put("prompts", prompts);
                        scenarios.add(scenario);
                    }
                }

                // A domain appears in the output only if at least one of its playbooks contributed
                // a scenario.
                if (!scenarios.isEmpty()) {
                    Map<String, Object> resultDomain = new LinkedHashMap<>();
                    resultDomain.put("domainId", domainId);
                    resultDomain.put("domainName", stringValue(domain.get("packName")));
                    resultDomain.put("scenarios", scenarios);
                    resultDomains.add(resultDomain);
                }
            }

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domains", resultDomains);
            return ApiResponse.ok(payload);
        } catch (Exception e) {
            log.error("[SemanticPlatform] Failed to get suggested prompts", e);
            return ApiResponse.error("获取推荐 Prompts 失败: " + e.getMessage());
        }
    }

    // ==================== 证据链查询 ====================

    /**
     * 获取分析会话数据
     */
    @GetMapping("/insight/sessions/{analysisSessionId}")
    public ApiResponse<Map<String, Object>> getAnalysisSession(@PathVariable String analysisSessionId) {
        // A null from the manager means an unknown id and is reported as an error naming that id.
        AnalysisSession session = analysisSessionManager.getSession(analysisSessionId);
        if (session == null) {
            return ApiResponse.error("AnalysisSession 不存在: " + analysisSessionId);
        }
        return ApiResponse.ok(session.toMap());
    }

    /**
     * 从 Agent Session 跳转证据链 — 从 executionView.analysisSessionId 获取证据链数据。
     */
    @GetMapping("/insight/agent-sessions/{agentSessionId}")
    public ApiResponse<Map<String, Object>> getAnalysisSessionByAgentSession(@PathVariable String agentSessionId) {
        // Resolution takes two hops: agent session, then its executionView map, then the
        // analysisSessionId stored there. Each missing hop returns its own error message.
        Session agentSession = agentSessionManager.getSession(agentSessionId);
        if (agentSession == null) {
            return ApiResponse.error("Agent Session 不存在: " + agentSessionId);
        }
        Map<String, Object> executionView = agentSession.getExecutionView();
        if (executionView == null) {
            return ApiResponse.error("executionView 不存在");
        }
        Object analysisSessionId = executionView.get("analysisSessionId");
        // Only a String id is accepted. A missing key or a value of any other type falls through
        // to the final error.
        if (analysisSessionId instanceof String id) {
            AnalysisSession session = analysisSessionManager.getSession(id);
            if (session == null) {
                return ApiResponse.error("AnalysisSession 不存在: " + id);
            }
            return ApiResponse.ok(session.toMap());
        }
        return ApiResponse.error("analysisSessionId 不存在");
    }

    /**
     * 获取证据链图 — 返回 D3.js 可视化数据。
     */
    @GetMapping("/insight/sessions/{analysisSessionId}/provenance")
    public ApiResponse<Map<String, Object>> getProvenanceGraph(@PathVariable String analysisSessionId) {
        AnalysisSession session = analysisSessionManager.getSession(analysisSessionId);
        if (session == null) {
            return ApiResponse.error("AnalysisSession 不存在: " + analysisSessionId);
        }
        // The graph is built fresh from the session on every call and then converted to the D3
        // node/link shape that is returned.
        ProvenanceGraph graph = provenanceTracker.buildGraph(session);
        Map<String, Object> d3Data = graph.toD3Data();
        // 将证据链摘要（节点数、边数）反写到 Agent Session
        String agentSessionId = session.getSessionId();
        // Backfill runs only when the analysis session carries a non-blank agent session id. A
        // failure is logged as a warning and does not change the response, so the graph is still
        // returned.
        if (agentSessionId != null && !agentSessionId.isBlank()) {
            try {
                agentSessionManager.setProvenance(agentSessionId, analysisSessionId,
                        graph.getNodes().size(), graph.getEdges().size());
            } catch (Exception e) {
                log.warn("[SemanticPlatformController] Provenance backfill failed for session {}: {}",
                        agentSessionId, e.getMessage());
            }
        }
        return ApiResponse.ok(d3Data);
    }

    /**
     * 获取 Mermaid 格式证据链图。
     */
    @GetMapping("/insight/sessions/{analysisSessionId}/mermaid")
    public ApiResponse<Map<String, Object>> getMermaidDiagram(@PathVariable String analysisSessionId) {
        AnalysisSession session = analysisSessionManager.getSession(analysisSessionId);
        if (session == null) {
            return ApiResponse.error("AnalysisSession 不存在: " + analysisSessionId);
        }
        // The Mermaid text is wrapped in a single-key map so the response keeps the same Map
        // payload type as the other endpoints.
        String mermaid = provenanceTracker.toMermaidDiagram(session);
        return ApiResponse.ok(Map.of("mermaid", mermaid));
    }

    // ==================== 语义包辅助方法 ====================

    /**
     * 列出所有可用的语义领域（运行时索引 + 文件系统中尚未编译的领域）。
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<Map<String, Object>> listAvailableDomains() {
        try {
            // Index domains come first, in index order, followed by filesystem-only domains.
            // Example: the index holds "sales" and the filesystem lists "sales" and "hr". The
            // result is sales (with index name and description), then hr (name "hr", empty
            // description), and count is 2.
            Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
            List<Map<String, Object>> simplifiedDomains = new ArrayList<>();
            // Ids seen in the index are collected so filesystem names are not listed twice. The
            // comparison is exact, so a different case counts as a different domain.
            Set<String> runtimeDomainIds = new HashSet<>();

            if (runtimeIndex != null && !runtimeIndex.isEmpty()) {
                Object domainsObj = runtimeIndex.get("domainsList");
                if (domainsObj instanceof List<?> domainsList) {
                    for (Object domainMap : domainsList) {
                        if (domainMap instanceof Map<?, ?> domainEntry) {
                            Map<String, Object> domain = (Map<String, Object>) domainEntry;
                            Map<String, Object> simplified = new LinkedHashMap<>();
                            String domainId = stringValue(domain.get("domain"));
                            simplified.put("id", domainId);
                            simplified.put("name", stringValue(domain.get("packName")));
                            simplified.put("description", stringValue(domain.get("description")));
                            simplifiedDomains.add(simplified);
                            runtimeDomainIds.add(domainId);
                        }
                    }
                }
            }

            // The inner try keeps a filesystem failure from discarding the index domains. The
            // failure is only logged at debug level, and the index results are still returned.
            try {
                List<String> fsDomains = knowledgeService.listAvailableDomains();
                for (String fsDomain : fsDomains) {
                    if (!runtimeDomainIds.contains(fsDomain)) {
                        Map<String, Object> fallback = new LinkedHashMap<>();
                        fallback.put("id", fsDomain);
                        fallback.put("name", fsDomain);
                        fallback.put("description", "");
                        simplifiedDomains.add(fallback);
                    }
                }
            } catch (Exception e) {
                log.debug("[SemanticPlatform] Filesystem fallback failed: {}", e.getMessage());
            }

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domains", simplifiedDomains);
            payload.put("count", simplifiedDomains.size());
            return ApiResponse.ok(payload);
        } catch (Exception e) {
            log.error("[SemanticPlatform] Failed to list domains", e);
            return ApiResponse.error("获取语义包列表失败: " + e.getMessage());
        }
    }

    /**
     * 获取领域详情（从运行时索引）。
     */
    @SuppressWarnings("unchecked")
    private ApiResponse<Map<String, Object>> getDomainDetail(String domain) {
        if (domain == null || domain.isBlank()) {
            return ApiResponse.error("参数 domain 不能为空");
        }
        try {
            Map<String, Object> runtimeIndex = runtimeRepository.loadRuntimeIndex();
            if (runtimeIndex == null || runtimeIndex.isEmpty()) {
                return ApiResponse.error("运行时索引不存在，请先执行编译");
            }
            // Detail lookup reads the "domains" map keyed by domain id, not the "domainsList" list
            // used for listing.
            Object domainsObj = runtimeIndex.get("domains");
            if (!(domainsObj instanceof Map<?, ?> domainsMap)) {
                return ApiResponse.error("运行时索引格式错误");
            }
            String domainLower = domain.toLowerCase();
            // The lowercase key is tried first and the original spelling second. Example: "Sales"
            // looks up "sales", then "Sales".
            Object domainData = domainsMap.get(domainLower);
            if (domainData == null) {
                domainData = domainsMap.get(domain);
            }
            // A value that is not a map is treated the same as a missing domain.
            if (domainData instanceof Map<?, ?> domainMap) {
                return ApiResponse.ok((Map<String, Object>) domainMap);
            }
            return ApiResponse.error("域不存在: " + domain);
        } catch (Exception e) {
            log.error("[SemanticPlatform] Failed to get domain detail", e);
            return ApiResponse.error("获取域详情失败: " + e.getMessage());
        }
    }

    // ==================== 表管理 ====================

    /**
     * 向现有领域添加新表。
     *
     * @param request 请求体，包含 domain 和 tables
     * @return 添加结果
     */
    @SuppressWarnings("unchecked")
    @PostMapping("/build/add-tables")
    public ApiResponse<Map<String, Object>> addTablesToDomain(@RequestBody Map<String, Object> request) {
        String domain = stringValue(request.get("domain"));
        // tables is expected to be a JSON array of table names. Below, it is only checked for
        // being null or empty.
        List<String> tables = (List<String>) request.get("tables");
        boolean useAiEnhancement = request.get("useAiEnhancement") instanceof Boolean b && b;

        // domain is checked before tables, so a request missing both reports only the domain
        // error.
        if (domain.isEmpty()) {
            return ApiResponse.error("domain is required");
        }

        if (tables == null || tables.isEmpty()) {
            return ApiResponse.error("tables is required");
        }

        try {
            SemanticKnowledgeService.AddTablesResult result = knowledgeService.addTablesToDomain(
                    domain, tables, useAiEnhancement);

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domain", result.domain());
            payload.put("addedTables", result.addedTables());
            payload.put("newEntities", result.newEntities());
            payload.put("newMetrics", result.newMetrics());
            payload.put("newJoins", result.newJoins());
            payload.put("newTerms", result.newTerms());
            payload.put("message", result.message());

            // The count in the message comes from the service's addedTables, which can differ from
            // the number of tables requested.
            return ApiResponse.ok(payload, "成功添加 " + result.addedTables().size() + " 个表");
        } catch (Exception e) {
            log.error("[SemanticPlatform] Add tables failed", e);
            return ApiResponse.error("添加表失败: " + e.getMessage());
        }
    }

    /**
     * 从领域中移除表。
     *
     * @param request 请求体，包含 domain 和 table
     * @return 移除结果
     */
    @PostMapping("/build/remove-table")
    public ApiResponse<Map<String, Object>> removeTableFromDomain(@RequestBody Map<String, Object> request) {
        String domain = stringValue(request.get("domain"));
        String table = stringValue(request.get("table"));

        if (domain.isEmpty()) {
            return ApiResponse.error("domain is required");
        }

        if (table.isEmpty()) {
            return ApiResponse.error("table is required");
        }

        try {
            SemanticKnowledgeService.RemoveTableResult result = knowledgeService.removeTableFromDomain(
                    domain, table);

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("domain", result.domain());
            payload.put("removedTable", result.removedTable());
            payload.put("success", result.success());
            payload.put("removedEntities", result.removedEntities());
            payload.put("removedMetrics", result.removedMetrics());
            payload.put("removedJoins", result.removedJoins());
            payload.put("affectedPlaybooks", result.affectedPlaybooks());
            payload.put("message", result.message());

            // When the service reports failure, the payload built above is discarded and only the
            // service message is returned as an error.
            if (result.success()) {
                // 如果有受影响的 playbooks，在提示信息中说明
                if (!result.affectedPlaybooks().isEmpty()) {
                    return ApiResponse.ok(payload, "表已移除，但 " + result.affectedPlaybooks().size() + " 个场景受影响");
                }
                return ApiResponse.ok(payload, "表已成功移除");
            } else {
                return ApiResponse.error(result.message());
            }
        } catch (Exception e) {
            log.error("[SemanticPlatform] Remove table failed", e);
            return ApiResponse.error("移除表失败: " + e.getMessage());
        }
    }

    // ==================== 文件写入辅助方法 ====================

    private void writeComponentFile(String domainPath, String fileName, Object data,
                                    ObjectMapper mapper, List<String> writtenFiles) throws Exception {
        // A null wrapperKey means list data is wrapped under the "items" key.
        writeComponentFile(domainPath, fileName, data, mapper, writtenFiles, null);
    }

    @SuppressWarnings("unchecked")
    private void writeComponentFile(String domainPath, String fileName, Object data,
                                    ObjectMapper mapper, List<String> writtenFiles, String wrapperKey) throws Exception {
        // Null data, or data that is neither a Map nor a List, writes nothing and leaves
        // writtenFiles unchanged.
        if (data == null) {
            return;
        }

        Map<String, Object> doc;
        // A Map is written as it is. A List is wrapped in a document with schemaVersion 1.
        // Example: the list [a, b] with wrapperKey "metrics" is written as
        // {"schemaVersion":1,"metrics":[a,b]}.
        if (data instanceof Map) {
            doc = (Map<String, Object>) data;
        } else if (data instanceof List) {
            doc = new LinkedHashMap<>();
            doc.put("schemaVersion", 1);
            doc.put(wrapperKey != null ? wrapperKey : "items", data);
        } else {
            return;
        }

        // The path is joined with "/". writtenFiles records only the bare file name, and only
        // after writeFile returns without throwing.
        String filePath = domainPath + "/" + fileName;
        workspaceService.writeFile(filePath, mapper.writerWithDefaultPrettyPrinter().writeValueAsString(doc));
        writtenFiles.add(fileName);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> extractPrompts(Object promptsObj) {
        // Each prompt entry takes its text from "prompt", or from "text" if "prompt" is missing or
        // empty. Entries with neither, and entries that are not maps, are skipped. Output entries
        // always have the single key "prompt". Example: {"text":"Q"} becomes {"prompt":"Q"}.
        List<Map<String, Object>> prompts = new ArrayList<>();
        if (promptsObj instanceof List<?> promptsList) {
            for (Object promptObj : promptsList) {
                if (promptObj instanceof Map<?, ?> promptMap) {
                    Map<String, Object> prompt = (Map<String, Object>) promptMap;
                    String promptText = stringValue(prompt.get("prompt"));
                    if (promptText.isEmpty()) {
                        promptText = stringValue(prompt.get("text"));
                    }
                    if (!promptText.isEmpty()) {
                        prompts.add(Map.of("prompt", promptText));
                    }
                }
            }
        }
        return prompts;
    }

    /**
     * Never returns null, which lets callers call isEmpty and toLowerCase without checks.
     * Non-string values become their text form, so the number 42 gives "42".
     */
    private String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
