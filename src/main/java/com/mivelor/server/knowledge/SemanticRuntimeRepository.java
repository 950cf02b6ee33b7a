/*
 * Lazily parses the compiled runtime index from the workspace into an untyped map, keeps it until
 * invalidate, and answers metric and verified-query lookups by scanning the per-domain maps under
 * the domains key. Every lookup goes through loadRuntimeIndex, so the first call after startup or
 * invalidate reads the file and later calls reuse the parsed map.
 */
package com.mivelor.server.knowledge;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.knowledge.model.MetricDefinition;
import com.mivelor.server.knowledge.model.VerifiedQuery;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Read side of the compiled semantic runtime index (knowledge/semantic/runtime/index.json, written
 * by SemanticKnowledgeService.compile). The parsed index is cached until invalidate().
 *
 * <p>Index layout: "domains" is a map keyed by domain id and "domainsList" holds the same domain
 * maps as a list, in compile order. Each domain map carries domain, packName, packStatus,
 * description, starterPackVersion, keywords, defaultTables…, and the items of its pack files:
 * terms, entities, interfaces, metrics, joins, playbooks (the scenarios), verifiedQueries,
 * causalTemplates, checks.</p>
 */
@Repository
public class SemanticRuntimeRepository {

    private static final Logger log = LoggerFactory.getLogger(SemanticRuntimeRepository.class);

    private final WorkspaceService workspaceService;
    /**
     * Unknown properties are ignored, so index entries carrying fields absent from
     * MetricDefinition or VerifiedQuery still convert.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Volatile so a map parsed or cleared on one thread is visible to others; if two threads parse
     * at once, the last assignment wins.
     */
    private volatile Map<String, Object> cached;

    public SemanticRuntimeRepository(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    /** Empty when nothing has been compiled yet or the index cannot be read. */
    public Map<String, Object> loadRuntimeIndex() {
        Map<String, Object> index = cached;
        if (index != null) {
            return index;
        }
        try {
            String content = workspaceService.readFile(WorkspaceKnowledgePaths.semanticRuntimeIndexPath());
            // A missing or blank file is not cached, so the next call tries the read again; the
            // same holds after a parse failure.
            if (content == null || content.isBlank()) {
                return Collections.emptyMap();
            }
            index = objectMapper.readValue(content, new TypeReference<Map<String, Object>>() {});
            cached = index;
            return index;
        } catch (Exception e) {
            log.warn("[SemanticRuntime] Failed to read runtime index: {}", e.getMessage());
            return Collections.emptyMap();
        }
    }

    public void invalidate() {
        cached = null;
    }

    /** Null when the domain or metric is unknown. */
    public MetricDefinition getMetric(String domain, String metricId) {
        if (metricId == null) {
            return null;
        }
        // Each call converts every metric of the matching domains before searching; with a blank
        // domain the first domain in index order that defines the id wins.
        for (MetricDefinition metric : getMetrics(domain)) {
            if (metricId.equals(metric.getId())) {
                return metric;
            }
        }
        return null;
    }

    /** Metrics of the domain; of every compiled domain when domain is null or blank. */
    public List<MetricDefinition> getMetrics(String domain) {
        List<MetricDefinition> metrics = new ArrayList<>();
        for (Map<String, Object> entry : domainEntries(domain)) {
            for (Object item : listOf(entry.get("metrics"))) {
                metrics.add(objectMapper.convertValue(item, MetricDefinition.class));
            }
        }
        return metrics;
    }

    /** Null when the domain or query is unknown; a null or blank domain searches every domain. */
    public VerifiedQuery getVerifiedQuery(String domain, String queryId) {
        if (queryId == null) {
            return null;
        }
        for (Map<String, Object> entry : domainEntries(domain)) {
            for (Object item : listOf(entry.get("verifiedQueries"))) {
                // Items that are not maps are skipped, and the id comparison is exact and
                // case-sensitive, unlike the domain match.
                if (item instanceof Map<?, ?> map && queryId.equals(map.get("id"))) {
                    return objectMapper.convertValue(map, VerifiedQuery.class);
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> domainEntries(String domain) {
        Map<String, Object> index = loadRuntimeIndex();
        List<Map<String, Object>> entries = new ArrayList<>();
        // Domain keys match ignoring case, and iteration follows the parsed map's order, which for
        // Jackson's default map type is the order in the JSON.
        if (index.get("domains") instanceof Map<?, ?> domains) {
            for (Map.Entry<?, ?> e : domains.entrySet()) {
                if ((domain == null || domain.isBlank() || domain.equalsIgnoreCase(String.valueOf(e.getKey())))
                        && e.getValue() instanceof Map<?, ?> map) {
                    entries.add((Map<String, Object>) map);
                }
            }
        }
        return entries;
    }

    private List<?> listOf(Object value) {
        return value instanceof List<?> list ? list : List.of();
    }
}
