/*
 * Maintains semantic domain packs, which are JSON files kept in the workspace per domain, and
 * builds from them the runtime index and the validation report that sit beside them. compile and
 * compileBuiltInAndPublishedDomains pick which domains to build, and compileDomains turns each one
 * into a runtime entry through compileDomain and validateDomain. It then routes every prompt
 * against the whole ordered list and writes the index only when there are no errors. regenerate,
 * addTablesToDomain and removeTableFromDomain feed table lists to the build service's draft and
 * read or rewrite pack files through readDoc, docOrEmpty and writeDoc. A missing or blank file
 * always reads as null, and one ObjectMapper handles every read and write.
 */
package com.mivelor.server.knowledge;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Semantic packs: compiles the domain pack files (knowledge/semantic/domains/&lt;domain&gt;/) into the
 * runtime index and the validation report, regenerates candidate files for a domain from its
 * MaxCompute tables, and adds tables to or removes tables from a domain.
 *
 * <p>Candidate docs (entities, terms, metrics, joins, …) come from the rule builders of
 * {@link SemanticBuildService}, which is looked up lazily because it depends on this service. With
 * AI suggestions, {@link SemanticExpansionService} asks the LLM for terms per table (regenerate) or
 * for more synonyms of the domain's terms (add tables).</p>
 */
@Service
public class SemanticKnowledgeService {

    private static final Logger log = LoggerFactory.getLogger(SemanticKnowledgeService.class);
    /**
     * The timestamp has second resolution and names the suggestions directory, so two
     * regenerations of one domain within the same second write into the same directory.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Makes Jackson read a top-level JSON object as a string-keyed map. Any other top-level JSON
     * value makes readValue throw, and readJson turns that into an IllegalStateException.
     */
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {};
    /** The read-only domain shipped as a starter pack. */
    static final String BUILTIN_DOMAIN = "information_schema";

    /** Pack file, key of its item list, key of that list in a runtime domain entry. */
    private static final String[][] COMPONENTS = {
            {"terms.json", "terms", "terms"},
            {"entities.json", "entities", "entities"},
            {"entities.json", "interfaces", "interfaces"},
            {"metrics.json", "metrics", "metrics"},
            {"joins.json", "joins", "joins"},
            {"playbooks.json", "scenarios", "playbooks"},
            {"verified-queries.json", "queries", "verifiedQueries"},
            {"causal-templates.json", "templates", "causalTemplates"},
            {"checks.json", "checks", "checks"}
    };
    /** Draft doc key → pack file name, as the build wizard publishes them. */
    private static final String[][] DOC_FILES = {
            {"pack", "pack.json"}, {"terms", "terms.json"}, {"entities", "entities.json"},
            {"metrics", "metrics.json"}, {"joins", "joins.json"}, {"verifiedQueries", "verified-queries.json"},
            {"playbooks", "playbooks.json"}, {"causalTemplates", "causal-templates.json"}
    };

    private final WorkspaceService workspaceService;
    private final SemanticRuntimeRepository runtimeRepository;
    private final MetadataRefreshService metadataRefreshService;
    /**
     * Resolved with getObject at each call rather than at construction, so the two services can
     * depend on each other.
     */
    private final ObjectProvider<SemanticBuildService> buildService;
    private final SemanticExpansionService expansionService;
    /**
     * A default-configured mapper, used for parsing in readJson and for pretty-printed output in
     * toJson.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * compiled is true only when no errors were collected and both writes succeeded;
     * runtimeIndexPath is null otherwise. domains lists every entry that compiled, in index order
     * with starters first, even when the index was not written.
     */
    public record CompileResult(
            boolean compiled,
            String runtimeIndexPath,
            String validationReportPath,
            List<String> domains,
            List<String> warnings,
            List<String> errors) {}

    /**
     * generatedFiles holds file names relative to suggestionsBasePath, in DOC_FILES order, with
     * ai-terms.json last when present.
     */
    public record RegenerateResult(
            String domain,
            String suggestionsBasePath,
            List<String> generatedFiles,
            boolean aiEnhanced,
            List<String> notes) {}

    /**
     * The counts cover only items whose ids were new to the domain. newTerms counts rule-built
     * terms and never the synonyms added by the AI expansion.
     */
    public record AddTablesResult(
            String domain,
            List<String> addedTables,
            int newEntities,
            int newMetrics,
            int newJoins,
            int newTerms,
            String message) {}

    /**
     * success is false, with zero counts and no playbooks, when the domain has no pack.json or the
     * table is not part of the domain. Nothing is written in either case.
     */
    public record RemoveTableResult(
            String domain,
            String removedTable,
            boolean success,
            int removedEntities,
            int removedMetrics,
            int removedJoins,
            List<String> affectedPlaybooks,
            String message) {}

    public SemanticKnowledgeService(WorkspaceService workspaceService,
                                    SemanticRuntimeRepository runtimeRepository,
                                    MetadataRefreshService metadataRefreshService,
                                    ObjectProvider<SemanticBuildService> buildService,
                                    SemanticExpansionService expansionService) {
        this.workspaceService = workspaceService;
        this.runtimeRepository = runtimeRepository;
        this.metadataRefreshService = metadataRefreshService;
        this.buildService = buildService;
        this.expansionService = expansionService;
    }

    // ==================== 域列表 ====================

    /** Directory names under knowledge/semantic/domains, sorted; empty when unreadable. */
    public List<String> listAvailableDomains() {
        try {
            return workspaceService.listDirectories(WorkspaceKnowledgePaths.SEMANTIC_DOMAINS_ROOT);
        } catch (IOException e) {
            // An unreadable root yields no domains, so a full compile then has nothing to compile.
            log.warn("[SemanticKnowledge] Failed to list domains: {}", e.getMessage());
            return List.of();
        }
    }

    // ==================== 编译 ====================

    /**
     * Compiles one domain into the existing index (the other compiled domains are kept while their
     * directories exist), or rebuilds the index from every domain when allDomains is set or the
     * domain is null or blank. The validation report is always written; the index only when the
     * compile has no errors.
     */
    public CompileResult compile(String domain, boolean allDomains) {
        List<String> targets = new ArrayList<>();
        List<String> available = listAvailableDomains();
        // Single-domain mode needs a non-blank name and allDomains unset; any other combination
        // rebuilds from every listed directory.
        boolean single = !allDomains && domain != null && !domain.isBlank();
        if (single) {
            // Keeps the domains already in the runtime index that still have a directory. Compiled
            // domains whose directories were deleted drop out of the new index.
            for (String existing : compiledDomainIds()) {
                if (available.contains(existing) && !existing.equals(domain)) {
                    targets.add(existing);
                }
            }
            // The requested domain is added even when its directory is not listed. If its
            // pack.json cannot be read, compileDomain throws, and because it is the required
            // domain that becomes an error, so no index is written.
            targets.add(domain);
        } else {
            targets.addAll(available);
        }
        // In full mode requiredDomain is null, so a broken domain only adds a warning and is left
        // out of the index.
        return compileDomains(targets, single ? domain : null);
    }

    /** Rebuilds the index from the built-in/starter domains and the published or enhanced ones. */
    public CompileResult compileBuiltInAndPublishedDomains() {
        List<String> targets = new ArrayList<>();
        for (String id : listAvailableDomains()) {
            Map<String, Object> pack;
            try {
                // readDoc throws only when the file exists but is not a JSON object. Such a domain
                // is logged and skipped instead of aborting the whole rebuild.
                pack = readDoc(id, "pack.json");
            } catch (IllegalStateException e) {
                log.warn("[SemanticKnowledge] Skipping domain {}: {}", id, e.getMessage());
                continue;
            }
            if (pack == null) {
                continue;
            }
            String status = text(pack.get("status"));
            // The raw pack has no packStatus key, so isStarter decides here by starterPackVersion
            // or status. Domains with any other status, drafts for example, are left out, and
            // because the index is rebuilt they also vanish from it.
            if (BUILTIN_DOMAIN.equals(id) || isStarter(pack) || "published".equals(status) || "enhanced".equals(status)) {
                targets.add(id);
            }
        }
        return compileDomains(targets, null);
    }

    /**
     * warnings and errors are shared with compileDomain and validateDomain, which append to them.
     * requiredDomain names the only domain whose failure counts as an error.
     */
    private CompileResult compileDomains(List<String> targets, String requiredDomain) {
        List<String> warnings = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        List<Map<String, Object>> starters = new ArrayList<>();
        List<Map<String, Object>> others = new ArrayList<>();
        for (String id : targets) {
            try {
                // The entry already carries packStatus and starterPackVersion, so isStarter
                // classifies it the same way as the raw pack.
                Map<String, Object> entry = compileDomain(id, warnings);
                (isStarter(entry) ? starters : others).add(entry);
            } catch (Exception e) {
                // The exception message alone goes into the list; the stack trace is not kept.
                String message = "域 " + id + " 编译失败: " + e.getMessage();
                // A broken domain fails the compile only when it was the one asked for.
                (id.equals(requiredDomain) ? errors : warnings).add(message);
            }
        }
        // Starter domains come first, so an identical prompt in a user domain does not take
        // routing away from the built-in scenario.
        List<Map<String, Object>> domainsList = new ArrayList<>(starters);
        domainsList.addAll(others);

        CompiledRouteMatcher matcher = new CompiledRouteMatcher();
        // Coverage is checked over the full ordered list with one matcher. A prompt can therefore
        // fail because another domain's scenario captures it, and that other domain's position in
        // the list matters.
        PromptCoverageValidator.PromptCoverageSummary coverage = new PromptCoverageValidator().validate(domainsList, matcher);
        // Blocking coverage failures become errors and so stop the index from being written; the
        // rest are only warnings.
        for (PromptCoverageValidator.PromptCoverageFailure failure : coverage.blockingFailures()) {
            errors.add(coverageMessage(failure));
        }
        for (PromptCoverageValidator.PromptCoverageFailure failure : coverage.warningFailures()) {
            warnings.add(coverageMessage(failure));
        }

        List<String> domainIds = domainsList.stream().map(d -> text(d.get("domain"))).toList();
        // compiled is decided before the writes and can still turn false below if a write throws.
        boolean compiled = errors.isEmpty();
        String indexPath = WorkspaceKnowledgePaths.semanticRuntimeIndexPath();
        String reportPath = WorkspaceKnowledgePaths.semanticValidationReportPath();
        try {
            if (compiled) {
                Map<String, Object> domainsMap = new LinkedHashMap<>();
                // Keyed by domain id; the LinkedHashMap keeps the starter-first order of
                // domainsList. Ids are unique because targets come from distinct directory names,
                // and single mode excludes the requested id from the kept ones.
                domainsList.forEach(d -> domainsMap.put(text(d.get("domain")), d));
                Map<String, Object> index = new LinkedHashMap<>();
                index.put("schemaVersion", 1);
                index.put("compiledAt", Instant.now().toString());
                index.put("domains", domainsMap);
                // The index stores the same entries twice: by id for lookup and as an ordered list
                // for routing.
                index.put("domainsList", domainsList);
                index.put("promptCoverage", coverage.toMap());
                workspaceService.writeFile(indexPath, toJson(index));
                // invalidate runs only after the new index has been written, never after a failed
                // compile.
                runtimeRepository.invalidate();
            }
            // The report is written whether or not the compile passed, so failures can be
            // inspected. An IOException from this write happens after the report's error list was
            // built, so that error does not appear in it.
            workspaceService.writeFile(reportPath, validationReport(compiled, domainsList, coverage, warnings, errors));
        } catch (IOException e) {
            errors.add("写入运行时索引失败: " + e.getMessage());
            // Any write failure marks the result as not compiled, which also makes
            // runtimeIndexPath null.
            compiled = false;
        }
        log.info("[SemanticKnowledge] Compile {}: domains={}, warnings={}, errors={}",
                compiled ? "ok" : "failed", domainIds, warnings.size(), errors.size());
        return new CompileResult(compiled, compiled ? indexPath : null, reportPath, domainIds, warnings, errors);
    }

    /** Builds the runtime entry of one domain from its pack files; pack.json is required. */
    private Map<String, Object> compileDomain(String id, List<String> warnings) {
        Map<String, Object> pack = readDoc(id, "pack.json");
        if (pack == null) {
            // Only pack.json is mandatory; every other component file may be missing and becomes
            // an empty list.
            throw new IllegalStateException("缺少 pack.json");
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("domain", id);
        // Missing name falls back to the domain id, and a missing status defaults to active.
        entry.put("packName", pack.get("name") != null ? pack.get("name") : id);
        entry.put("description", text(pack.get("description")));
        entry.put("packStatus", pack.get("status") != null ? pack.get("status") : "active");
        // A non-numeric starterPackVersion becomes 0, which isStarter treats as not a starter.
        entry.put("starterPackVersion", pack.get("starterPackVersion") instanceof Number n ? n.intValue() : 0);
        entry.put("sourceKind", pack.get("sourceKind"));
        for (String key : List.of("keywords", "defaultTables", "defaultMetrics", "defaultDimensions",
                "defaultTimeFields", "tableRegistry")) {
            // Any of these pack keys that is missing or not a list becomes an empty list, so
            // runtime readers always find a list.
            entry.put(key, pack.get(key) instanceof List<?> list ? list : List.of());
        }
        // COMPONENTS rows map a file and its list key onto a runtime key. For example, the row for
        // playbooks.json copies its scenarios list into the entry's playbooks. entities.json is
        // read twice, once for entities and once for interfaces.
        for (String[] component : COMPONENTS) {
            Map<String, Object> doc = readDoc(id, component[0]);
            entry.put(component[2], doc != null && doc.get(component[1]) instanceof List<?> list ? list : List.of());
        }
        try {
            // instructions.md is optional: null content and read errors both yield an empty
            // string.
            String instructions = workspaceService.readFile(WorkspaceKnowledgePaths.semanticDomainPath(id) + "/instructions.md");
            entry.put("instructions", instructions == null ? "" : instructions);
        } catch (IOException e) {
            entry.put("instructions", "");
        }
        // Validation only appends warnings; it never rejects a domain.
        validateDomain(id, entry, warnings);
        return entry;
    }

    private void validateDomain(String id, Map<String, Object> entry, List<String> warnings) {
        Set<String> domainChecks = new LinkedHashSet<>();
        // Check ids defined by the domain itself, which playbooks may reference besides the ones
        // in PlaybookCheckRegistry.
        listOfMaps(entry.get("checks")).forEach(c -> domainChecks.add(text(c.get("id"))));
        List<Map<String, Object>> playbooks = listOfMaps(entry.get("playbooks"));
        if (playbooks.isEmpty()) {
            warnings.add("域 " + id + " 没有场景 (playbooks)");
        }
        for (Map<String, Object> playbook : playbooks) {
            for (Object check : listOf(playbook.get("checks"))) {
                // A playbook check is either an object with checkId or a plain string.
                String checkId = check instanceof Map<?, ?> m ? text(m.get("checkId")) : text(check);
                // Only the part before the first colon names the check, so "abc:x" is looked up as
                // "abc". A blank base is not reported.
                String base = checkId.split(":", 2)[0].trim();
                if (!base.isEmpty() && PlaybookCheckRegistry.get(base) == null && !domainChecks.contains(base)) {
                    warnings.add("域 " + id + " 场景 " + text(playbook.get("id")) + " 引用了未知 check: " + checkId);
                }
            }
        }
        // Duplicate ids are reported once per extra copy, and items without an id are ignored. For
        // example, three terms sharing one id give two warnings.
        for (String key : List.of("terms", "entities", "metrics", "joins", "playbooks", "verifiedQueries")) {
            Set<String> seen = new LinkedHashSet<>();
            for (Map<String, Object> item : listOfMaps(entry.get(key))) {
                String itemId = text(item.get("id"));
                if (!itemId.isEmpty() && !seen.add(itemId)) {
                    warnings.add("域 " + id + " 的 " + key + " 中 id 重复: " + itemId);
                }
            }
        }
        // A verified query whose sql is missing or only whitespace is reported, but it still goes
        // into the index.
        for (Map<String, Object> query : listOfMaps(entry.get("verifiedQueries"))) {
            if (text(query.get("sql")).isBlank()) {
                warnings.add("域 " + id + " 的 verified query " + text(query.get("id")) + " 没有 sql");
            }
        }
    }

    private String coverageMessage(PromptCoverageValidator.PromptCoverageFailure failure) {
        // An empty actualDomainId means no scenario matched at all, and the message says so
        // instead of naming a target.
        return "Prompt 路由未回到自身场景: " + failure.domainId() + "/" + failure.scenarioId()
                + " \"" + failure.prompt() + "\" -> "
                + (failure.actualDomainId().isEmpty() ? "未匹配" : failure.actualDomainId() + "/" + failure.actualScenarioId())
                + " (" + failure.reason() + ")";
    }

    /**
     * Renders a Markdown report with one table row per compiled domain, the coverage totals, and
     * the error and warning lists. Empty lists are shown as None.
     */
    private String validationReport(boolean compiled, List<Map<String, Object>> domains,
                                     PromptCoverageValidator.PromptCoverageSummary coverage,
                                     List<String> warnings, List<String> errors) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Semantic Validation Report\n\n");
        sb.append("- Compiled at: ").append(Instant.now()).append("\n");
        sb.append("- Result: ").append(compiled ? "OK" : "FAILED").append("\n");
        sb.append("- Domains: ").append(domains.size()).append("\n\n");
        sb.append("## Domains\n\n| domain | name | status | terms | entities | metrics | joins | playbooks | verified queries |\n");
        sb.append("|---|---|---|---|---|---|---|---|---|\n");
        for (Map<String, Object> d : domains) {
            sb.append("| ").append(d.get("domain")).append(" | ").append(d.get("packName")).append(" | ")
                    .append(d.get("packStatus"));
            for (String key : List.of("terms", "entities", "metrics", "joins", "playbooks", "verifiedQueries")) {
                // Counts come from the compiled entry's lists, so a missing file shows as 0.
                sb.append(" | ").append(listOf(d.get(key)).size());
            }
            sb.append(" |\n");
        }
        sb.append("\n## Prompt coverage\n\n- Total: ").append(coverage.total())
                .append("\n- Passed: ").append(coverage.passed())
                .append("\n- Failed: ").append(coverage.failed()).append("\n");
        sb.append("\n## Errors\n\n");
        if (errors.isEmpty()) {
            sb.append("None\n");
        }
        errors.forEach(e -> sb.append("- ").append(e).append("\n"));
        sb.append("\n## Warnings\n\n");
        if (warnings.isEmpty()) {
            sb.append("None\n");
        }
        warnings.forEach(w -> sb.append("- ").append(w).append("\n"));
        return sb.toString();
    }

    private List<String> compiledDomainIds() {
        // Reads whatever index the repository currently holds. If it has no domains map, a
        // single-domain compile keeps no other domains and the index ends up containing only the
        // requested one.
        Map<String, Object> index = runtimeRepository.loadRuntimeIndex();
        List<String> ids = new ArrayList<>();
        if (index.get("domains") instanceof Map<?, ?> domains) {
            domains.keySet().forEach(k -> ids.add(String.valueOf(k)));
        }
        return ids;
    }

    private boolean isStarter(Map<String, Object> packOrEntry) {
        // Accepts both a raw pack (status) and a compiled entry (packStatus, starterPackVersion).
        // && binds tighter than ||, so the number check is a single alternative.
        return packOrEntry.get("starterPackVersion") instanceof Number n && n.intValue() > 0
                || "starter".equalsIgnoreCase(text(packOrEntry.get("packStatus")))
                || "starter".equalsIgnoreCase(text(packOrEntry.get("status")));
    }

    // ==================== 候选生成 ====================

    /**
     * Generates candidate pack files for the domain into
     * knowledge/semantic/suggestions/&lt;domain&gt;/&lt;timestamp&gt;/ from the MaxCompute tables: the
     * domain's own tables (pack tableRegistry and defaultTables) when it has any, otherwise every
     * table of the project's metadata snapshot (refreshed first when missing). With useAi the LLM
     * terms for each table go to ai-terms.json beside them.
     */
    public RegenerateResult regenerate(String connectionId, String project, String domain, boolean useAi) throws IOException {
        if (domain == null || domain.isBlank()) {
            throw new IllegalArgumentException("domain 不能为空");
        }
        List<String> notes = new ArrayList<>();
        Map<String, Object> pack = readDoc(domain, "pack.json");
        // packTables returns a fresh mutable list, which the snapshot branch below adds to.
        List<String> tables = pack != null ? packTables(pack) : new ArrayList<>();
        if (tables.isEmpty()) {
            // The metadata snapshot is used only when the pack names no tables. It is refreshed
            // only when tables.json is absent, and then the path returned by the refresh replaces
            // the computed one.
            String basePath = WorkspaceKnowledgePaths.metadataBasePath(connectionId, project);
            if (workspaceService.readFile(basePath + "/tables.json") == null) {
                MetadataRefreshService.RefreshResult refreshed = metadataRefreshService.refresh(connectionId, project, "");
                basePath = refreshed.basePath();
                notes.add("已刷新元数据快照: " + basePath);
            }
            // A blank tables.json reads as null and contributes no tables, which leads to the
            // exception below.
            Map<String, Object> tablesDoc = readJson(basePath + "/tables.json");
            for (Map<String, Object> row : listOfMaps(tablesDoc != null ? tablesDoc.get("rows") : null)) {
                tables.add(text(row.get("table_name")));
            }
        }
        if (tables.isEmpty()) {
            throw new IllegalStateException("没有可用于生成候选的表");
        }

        // Without a pack, name and description go to the draft as null. The build service is
        // resolved here, at call time.
        SemanticBuildService.DraftResponse draft = buildService.getObject().draft(new SemanticBuildService.DraftRequest(
                domain, pack != null ? text(pack.get("name")) : null, pack != null ? text(pack.get("description")) : null,
                connectionId, project, tables, "none"));
        notes.add("基于 " + tables.size() + " 张表生成候选");
        // Warnings from the rule builders are passed through as notes rather than failing the
        // call.
        notes.addAll(draft.warnings());

        String suggestionsBase = WorkspaceKnowledgePaths.semanticSuggestionsBasePath(domain, TS.format(LocalDateTime.now()));
        List<String> generatedFiles = new ArrayList<>();
        // Only docs present in the draft are written; a missing key simply produces no file.
        for (String[] mapping : DOC_FILES) {
            Object doc = draft.docs().get(mapping[0]);
            if (doc != null) {
                workspaceService.writeFile(suggestionsBase + "/" + mapping[1], toJson(doc));
                generatedFiles.add(mapping[1]);
            }
        }
        boolean aiEnhanced = false;
        if (useAi) {
            List<Map<String, Object>> aiTerms = new ArrayList<>();
            Object entitiesDoc = draft.docs().get("entities");
            // Makes one expansion call per drafted entity, describing its table and fields.
            // Entities without fields still produce a call with an empty column list.
            for (Map<String, Object> entity : listOfMaps(entitiesDoc instanceof Map<?, ?> d ? d.get("entities") : null)) {
                List<Map<String, Object>> columns = new ArrayList<>();
                for (Map<String, Object> field : listOfMaps(entity.get("fields"))) {
                    // text() turns absent values into empty strings, which matters because Map.of
                    // rejects null values.
                    columns.add(Map.of("name", text(field.get("name")), "type", text(field.get("type")),
                            "comment", text(field.get("description"))));
                }
                aiTerms.addAll(expansionService.generateTermsFromSchema(domain,
                        Map.of("tableName", text(entity.get("table")), "columns", columns)));
            }
            // No ai-terms.json is written when the LLM returned nothing, and aiEnhanced then stays
            // false.
            if (!aiTerms.isEmpty()) {
                Map<String, Object> aiDoc = new LinkedHashMap<>();
                aiDoc.put("schemaVersion", 1);
                aiDoc.put("domain", domain);
                aiDoc.put("terms", aiTerms);
                workspaceService.writeFile(suggestionsBase + "/ai-terms.json", toJson(aiDoc));
                generatedFiles.add("ai-terms.json");
                aiEnhanced = true;
                notes.add("AI 生成术语 " + aiTerms.size() + " 个");
            } else {
                notes.add("AI 未返回术语，仅生成规则候选");
            }
        }
        return new RegenerateResult(domain, suggestionsBase, generatedFiles, aiEnhanced, notes);
    }

    // ==================== 表管理 ====================

    /**
     * Adds tables to an existing domain. Each table is looked up in the workspace metadata
     * snapshots (metadata refresh or a build draft puts it there), which also name its connection
     * and project; the rule builders then draft it together with the domain's tables from the same
     * snapshot, and the entities, metrics and joins of the new tables plus terms not yet in the
     * domain are merged into the pack files. Tables already in the domain or in no snapshot are
     * skipped. With useAi the LLM adds synonyms to the domain's terms in view of the new tables.
     */
    public AddTablesResult addTablesToDomain(String domain, List<String> tables, boolean useAi) throws IOException {
        // Fails before any reading, so the built-in domain is never touched.
        requireEditable(domain);
        Map<String, Object> pack = readDoc(domain, "pack.json");
        if (pack == null) {
            throw new IllegalArgumentException("域不存在: " + domain);
        }
        // The domain's tables are the pack's registry and default tables plus every entity table,
        // all lowercased, so membership tests ignore case.
        Set<String> domainTables = lowerSet(packTables(pack));
        Map<String, Object> entitiesDoc = docOrEmpty(domain, "entities.json", "entities");
        listOfMaps(entitiesDoc.get("entities")).forEach(e -> domainTables.add(text(e.get("table")).toLowerCase(Locale.ROOT)));

        List<String> skipped = new ArrayList<>();
        Map<String, List<String>> newBySnapshot = new LinkedHashMap<>();
        Map<String, Map<String, Object>> manifests = new LinkedHashMap<>();
        for (String table : tables) {
            if (domainTables.contains(table.toLowerCase(Locale.ROOT))) {
                skipped.add(table + "(已在域中)");
                continue;
            }
            // Snapshots are searched in directory order, and the first one listing the table wins.
            // Its manifest is cached under the snapshot path for use below.
            String snapshot = locateTable(table, manifests);
            if (snapshot == null) {
                skipped.add(table + "(未找到元数据，请先刷新元数据)");
                continue;
            }
            // Grouping by snapshot gives each draft a single connection and project.
            newBySnapshot.computeIfAbsent(snapshot, k -> new ArrayList<>()).add(table);
        }

        List<String> added = new ArrayList<>();
        // The docs are loaded once and accumulate the merges of every group before being written
        // together.
        Map<String, Object> termsDoc = docOrEmpty(domain, "terms.json", "terms");
        Map<String, Object> metricsDoc = docOrEmpty(domain, "metrics.json", "metrics");
        Map<String, Object> joinsDoc = docOrEmpty(domain, "joins.json", "joins");
        int newEntities = 0, newMetrics = 0, newJoins = 0, newTerms = 0;
        for (Map.Entry<String, List<String>> group : newBySnapshot.entrySet()) {
            Map<String, Object> manifest = manifests.get(group.getKey());
            Set<String> newTables = lowerSet(group.getValue());
            List<String> draftTables = new ArrayList<>();
            // Existing domain tables that resolve to the same snapshot are drafted alongside the
            // new ones, so joins between old and new tables can be built. Each check rescans the
            // workspace through locateTable.
            for (String existing : domainTables) {
                if (group.getKey().equals(locateTable(existing, manifests))) {
                    draftTables.add(existing);
                }
            }
            draftTables.addAll(group.getValue());
            SemanticBuildService.DraftResponse draft = buildService.getObject().draft(new SemanticBuildService.DraftRequest(
                    domain, text(pack.get("name")), text(pack.get("description")),
                    text(manifest.get("connectionId")), text(manifest.get("project")), draftTables, "none"));
            Map<String, Object> docs = draft.docs();
            // Entities and metrics are taken only when they belong to a new table. Items for
            // existing tables, which the draft rebuilds too, are discarded.
            newEntities += mergeItems(entitiesDoc, "entities", docs.get("entities"),
                    item -> newTables.contains(text(item.get("table")).toLowerCase(Locale.ROOT)));
            newMetrics += mergeItems(metricsDoc, "metrics", docs.get("metrics"),
                    item -> newTables.contains(text(item.get("table")).toLowerCase(Locale.ROOT)));
            // A join is taken when either end is a new table, so joins from an existing table to a
            // new one are included.
            newJoins += mergeItems(joinsDoc, "joins", docs.get("joins"),
                    item -> newTables.contains(text(item.get("source")).toLowerCase(Locale.ROOT))
                            || newTables.contains(text(item.get("target")).toLowerCase(Locale.ROOT)));
            // Every drafted term is offered, but mergeItems keeps only ids not already present.
            newTerms += mergeItems(termsDoc, "terms", docs.get("terms"), item -> true);
            // Registry entries for the new tables are appended from the draft pack. The other pack
            // fields, defaultTables among them, are left unchanged.
            List<Object> registry = new ArrayList<>(listOf(pack.get("tableRegistry")));
            Object draftPack = docs.get("pack");
            for (Map<String, Object> reg : listOfMaps(draftPack instanceof Map<?, ?> p ? p.get("tableRegistry") : null)) {
                if (newTables.contains(text(reg.get("name")).toLowerCase(Locale.ROOT))) {
                    registry.add(reg);
                }
            }
            pack.put("tableRegistry", registry);
            added.addAll(group.getValue());
        }

        boolean aiExpanded = false;
        // The expansion runs once over the merged terms and only when at least one table was
        // added.
        if (useAi && !added.isEmpty()) {
            List<Map<String, Object>> before = listOfMaps(termsDoc.get("terms"));
            List<Map<String, Object>> expanded = expansionService.expandTermsWithContext(domain, before,
                    "新增表: " + String.join(", ", added));
            // The expansion hands back the id-bearing terms even when the LLM added nothing.
            if (!expanded.isEmpty() && !expanded.equals(before)) {
                // Replaces the whole terms list with the expanded one.
                termsDoc.put("terms", expanded);
                aiExpanded = true;
            }
        }
        // When nothing was added, no file is written. The files are written one at a time with
        // pack.json first, so an IOException partway leaves the earlier files already rewritten.
        if (!added.isEmpty()) {
            writeDoc(domain, "pack.json", pack);
            writeDoc(domain, "entities.json", entitiesDoc);
            writeDoc(domain, "metrics.json", metricsDoc);
            writeDoc(domain, "joins.json", joinsDoc);
            writeDoc(domain, "terms.json", termsDoc);
        }
        String message = "已添加 " + added.size() + " 个表" + (skipped.isEmpty() ? "" : "，跳过: " + String.join(", ", skipped))
                + (aiExpanded ? "；已用 AI 扩展术语同义词" : "");
        return new AddTablesResult(domain, added, newEntities, newMetrics, newJoins, newTerms, message);
    }

    /**
     * Removes a table from a domain: its entities, the metrics on it and the joins touching it,
     * plus its pack tableRegistry/defaultTables entries. Scenarios that require the table are
     * reported, not changed.
     */
    public RemoveTableResult removeTableFromDomain(String domain, String table) throws IOException {
        requireEditable(domain);
        Map<String, Object> pack = readDoc(domain, "pack.json");
        if (pack == null) {
            // A missing domain is reported in the result rather than thrown, unlike
            // addTablesToDomain.
            return new RemoveTableResult(domain, table, false, 0, 0, 0, List.of(), "域不存在: " + domain);
        }
        // Every comparison below is case-insensitive through this lowercased key.
        String key = table.toLowerCase(Locale.ROOT);
        Map<String, Object> entitiesDoc = docOrEmpty(domain, "entities.json", "entities");
        Set<String> removedEntityIds = new LinkedHashSet<>();
        List<Map<String, Object>> entities = new ArrayList<>(listOfMaps(entitiesDoc.get("entities")));
        // Ids of the removed entities are collected so that metrics and joins referring to them by
        // entity id are removed too.
        entities.removeIf(e -> {
            boolean match = key.equals(text(e.get("table")).toLowerCase(Locale.ROOT));
            if (match) {
                removedEntityIds.add(text(e.get("id")));
            }
            return match;
        });
        boolean inPack = lowerSet(packTables(pack)).contains(key);
        // The table counts as part of the domain when it has an entity or is listed in the pack.
        // Otherwise nothing is written.
        if (removedEntityIds.isEmpty() && !inPack) {
            return new RemoveTableResult(domain, table, false, 0, 0, 0, List.of(), "表不在域中: " + table);
        }
        entitiesDoc.put("entities", entities);

        Map<String, Object> metricsDoc = docOrEmpty(domain, "metrics.json", "metrics");
        List<Map<String, Object>> metrics = new ArrayList<>(listOfMaps(metricsDoc.get("metrics")));
        int metricsBefore = metrics.size();
        // A metric goes when its table matches or its entity is one of those removed, even if its
        // table field names something else.
        metrics.removeIf(m -> key.equals(text(m.get("table")).toLowerCase(Locale.ROOT))
                || removedEntityIds.contains(text(m.get("entity"))));
        metricsDoc.put("metrics", metrics);

        Map<String, Object> joinsDoc = docOrEmpty(domain, "joins.json", "joins");
        List<Map<String, Object>> joins = new ArrayList<>(listOfMaps(joinsDoc.get("joins")));
        int joinsBefore = joins.size();
        // A join goes when either end matches by table name or by removed entity id.
        joins.removeIf(j -> key.equals(text(j.get("source")).toLowerCase(Locale.ROOT))
                || key.equals(text(j.get("target")).toLowerCase(Locale.ROOT))
                || removedEntityIds.contains(text(j.get("sourceEntity")))
                || removedEntityIds.contains(text(j.get("targetEntity"))));
        joinsDoc.put("joins", joins);

        List<Object> registry = new ArrayList<>(listOf(pack.get("tableRegistry")));
        // Entries that are not objects are kept as they are.
        registry.removeIf(r -> r instanceof Map<?, ?> m && key.equals(text(m.get("name")).toLowerCase(Locale.ROOT)));
        pack.put("tableRegistry", registry);
        List<Object> defaults = new ArrayList<>(listOf(pack.get("defaultTables")));
        defaults.removeIf(t -> key.equals(text(t).toLowerCase(Locale.ROOT)));
        pack.put("defaultTables", defaults);

        List<String> affected = new ArrayList<>();
        Map<String, Object> playbooksDoc = readDoc(domain, "playbooks.json");
        // Scenarios are only reported, never edited. A missing playbooks.json yields no affected
        // scenarios.
        for (Map<String, Object> scenario : listOfMaps(playbooksDoc != null ? playbooksDoc.get("scenarios") : null)) {
            if (lowerSet(listOf(scenario.get("requiredTables")).stream().map(SemanticKnowledgeService::text).toList()).contains(key)) {
                affected.add(text(scenario.get("id")));
            }
        }

        // terms.json and playbooks.json are not rewritten. Terms that refer to the table stay in
        // place.
        writeDoc(domain, "pack.json", pack);
        writeDoc(domain, "entities.json", entitiesDoc);
        writeDoc(domain, "metrics.json", metricsDoc);
        writeDoc(domain, "joins.json", joinsDoc);
        // Counts come from size differences, because removeIf does not return how many items it
        // removed.
        int removedMetrics = metricsBefore - metrics.size();
        int removedJoins = joinsBefore - joins.size();
        return new RemoveTableResult(domain, table, true, removedEntityIds.size(), removedMetrics, removedJoins, affected,
                "已移除表 " + table + ": " + removedEntityIds.size() + " 个实体, " + removedMetrics + " 个指标, "
                        + removedJoins + " 个关联");
    }

    private void requireEditable(String domain) {
        if (BUILTIN_DOMAIN.equals(domain)) {
            throw new IllegalArgumentException("禁止修改内置域: " + domain);
        }
    }

    /** Snapshot directory (workspace path) whose tables.json lists the table, or null. */
    private String locateTable(String table, Map<String, Map<String, Object>> manifests) throws IOException {
        // Only snapshots under the maxcompute folder, laid out as connection then project, are
        // searched.
        String root = WorkspaceKnowledgePaths.METADATA_ROOT + "/maxcompute";
        for (String connection : workspaceService.listDirectories(root)) {
            for (String project : workspaceService.listDirectories(root + "/" + connection)) {
                String base = root + "/" + connection + "/" + project;
                Map<String, Object> manifest = readJson(base + "/manifest.json");
                Map<String, Object> tablesDoc = readJson(base + "/tables.json");
                // A snapshot needs both manifest.json and tables.json, because the manifest
                // supplies the connection and project for the draft.
                if (manifest == null || tablesDoc == null) {
                    continue;
                }
                for (Map<String, Object> row : listOfMaps(tablesDoc.get("rows"))) {
                    // Matching ignores case, so the returned snapshot may spell the table
                    // differently from the request.
                    if (table.equalsIgnoreCase(text(row.get("table_name")))) {
                        manifests.put(base, manifest);
                        return base;
                    }
                }
            }
        }
        return null;
    }

    /** Appends the items of draftDoc[listKey] that pass the filter and whose id is new; returns how many. */
    private int mergeItems(Map<String, Object> target, String listKey, Object draftDoc,
                           java.util.function.Predicate<Map<String, Object>> filter) {
        // Works on a copy and puts it back, so the target doc always ends up with a mutable list
        // even if the key was missing. An existing item without an id reserves the empty id, so
        // id-less draft items are then dropped.
        List<Map<String, Object>> items = new ArrayList<>(listOfMaps(target.get(listKey)));
        Set<String> ids = new LinkedHashSet<>();
        items.forEach(i -> ids.add(text(i.get("id"))));
        int added = 0;
        for (Map<String, Object> item : listOfMaps(draftDoc instanceof Map<?, ?> d ? d.get(listKey) : null)) {
            // The filter runs first, so a rejected item does not reserve its id. Among id-less
            // draft items, at most the first is added.
            if (filter.test(item) && ids.add(text(item.get("id")))) {
                items.add(item);
                added++;
            }
        }
        target.put(listKey, items);
        return added;
    }

    private List<String> packTables(Map<String, Object> pack) {
        // Duplicates are removed by exact spelling only, so names differing only in case both
        // remain; callers lowercase when they compare.
        Set<String> tables = new LinkedHashSet<>();
        for (Map<String, Object> reg : listOfMaps(pack.get("tableRegistry"))) {
            if (!text(reg.get("name")).isBlank()) {
                tables.add(text(reg.get("name")));
            }
        }
        for (Object t : listOf(pack.get("defaultTables"))) {
            if (!text(t).isBlank()) {
                tables.add(text(t));
            }
        }
        return new ArrayList<>(tables);
    }

    // ==================== 文件读写 ====================

    /** Null when the file is missing or blank; throws when it is not a JSON object. */
    private Map<String, Object> readDoc(String domain, String file) {
        return readJson(WorkspaceKnowledgePaths.semanticDomainPath(domain) + "/" + file);
    }

    private Map<String, Object> readJson(String path) {
        try {
            String content = workspaceService.readFile(path);
            // A blank file counts as missing, just like null content.
            return content == null || content.isBlank() ? null : objectMapper.readValue(content, MAP);
        } catch (IOException e) {
            // Both read failures and parse failures are wrapped with the path, which is why
            // callers catch IllegalStateException and not IOException.
            throw new IllegalStateException(path + " 解析失败: " + e.getMessage(), e);
        }
    }

    /**
     * A missing file becomes a fresh doc with schemaVersion 1, the domain and an empty list under
     * listKey. It is written only if the caller calls writeDoc.
     */
    private Map<String, Object> docOrEmpty(String domain, String file, String listKey) {
        Map<String, Object> doc = readDoc(domain, file);
        if (doc == null) {
            doc = new LinkedHashMap<>();
            doc.put("schemaVersion", 1);
            doc.put("domain", domain);
            doc.put(listKey, new ArrayList<>());
        }
        return doc;
    }

    private void writeDoc(String domain, String file, Map<String, Object> doc) throws IOException {
        workspaceService.writeFile(WorkspaceKnowledgePaths.semanticDomainPath(domain) + "/" + file, toJson(doc));
    }

    private String toJson(Object value) throws IOException {
        // Pretty-printed so pack files stay readable and diffable in the workspace.
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }

    private static Set<String> lowerSet(Collection<String> values) {
        Set<String> set = new LinkedHashSet<>();
        values.forEach(v -> set.add(v.toLowerCase(Locale.ROOT)));
        return set;
    }

    private static List<?> listOf(Object value) {
        return value instanceof List<?> list ? list : List.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> listOfMaps(Object value) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (Object item : listOf(value)) {
            if (item instanceof Map<?, ?> map) {
                maps.add((Map<String, Object>) map);
            }
        }
        return maps;
    }

    private static String text(Object value) {
        // null becomes an empty string, so callers can test isEmpty or isBlank without null
        // checks.
        return value == null ? "" : String.valueOf(value);
    }
}
