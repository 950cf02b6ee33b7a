/*
 * Checks a map of eight named docs and sorts its findings into errors, which make a result
 * invalid, and warnings, which never do. validateDraft looks for all eight keys, checks the
 * required fields of each doc's item list and flags ids repeated across lists. validatePublishable
 * first changes the caller's map by adding placeholder metrics for causal-template trigger metrics
 * that have no match. It then runs the draft checks plus cross-reference checks: template metric
 * and query references are errors, while join entity references are only warnings.
 */
package com.mivelor.server.knowledge.build.rule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A stateless Spring component, so one instance can serve all callers; each call builds its own
 * error and warning lists.
 */
@Component
public class CanonicalDocValidator {

    private static final Logger log = LoggerFactory.getLogger(CanonicalDocValidator.class);

    /**
     * Each per-doc check runs only when its key is present, so a missing doc yields one "Missing
     * required doc" error instead of a null error too. A key that is present but maps to null
     * reaches the "is null" branch of its check. Each value is cast to a Map, so a present non-map
     * value throws ClassCastException. docs itself must not be null.
     */
    public ValidationResult validateDraft(Map<String, Object> docs) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        validateDocPresence(docs, errors);

        if (docs.containsKey("pack")) {
            validatePack((Map<String, Object>) docs.get("pack"), errors, warnings);
        }
        if (docs.containsKey("terms")) {
            validateTerms((Map<String, Object>) docs.get("terms"), errors, warnings);
        }
        if (docs.containsKey("entities")) {
            validateEntities((Map<String, Object>) docs.get("entities"), errors, warnings);
        }
        if (docs.containsKey("metrics")) {
            validateMetrics((Map<String, Object>) docs.get("metrics"), errors, warnings);
        }
        if (docs.containsKey("joins")) {
            validateJoins((Map<String, Object>) docs.get("joins"), errors, warnings);
        }
        if (docs.containsKey("verifiedQueries")) {
            validateVerifiedQueries((Map<String, Object>) docs.get("verifiedQueries"), errors, warnings);
        }
        if (docs.containsKey("playbooks")) {
            validatePlaybooks((Map<String, Object>) docs.get("playbooks"), errors, warnings);
        }
        if (docs.containsKey("causalTemplates")) {
            validateCausalTemplates((Map<String, Object>) docs.get("causalTemplates"), errors, warnings);
        }

        // Duplicate ids are only warned about, so they never make a draft invalid.
        validateUniqueIds(docs, warnings);

        if (!errors.isEmpty()) {
            log.warn("[CanonicalDocValidator] Draft validation failed: {}", errors);
        }

        return new ValidationResult(errors.isEmpty(), errors, warnings);
    }

    /**
     * Applies exactly the draft rules, with no extra checks for enhanced docs.
     */
    public ValidationResult validateEnhanced(Map<String, Object> docs) {
        return validateDraft(docs);
    }

    /**
     * Changes the caller's map before anything else, so metrics created here are counted by the
     * metrics checks, by the missing-doc check and by the trigger-metric reference check. The map
     * must therefore be mutable.
     */
    public ValidationResult validatePublishable(Map<String, Object> docs) {
        autoFixMissingReferences(docs);

        ValidationResult baseResult = validateDraft(docs);
        List<String> errors = new ArrayList<>(baseResult.errors());
        List<String> warnings = new ArrayList<>(baseResult.warnings());

        // Both template reference checks add errors, which block publishing, while the join entity
        // check adds only warnings.
        validateCausalTemplateMetricReferences(docs, errors);
        validateCausalTemplateQueryReferences(docs, errors);
        validateJoinEntityReferences(docs, warnings);

        if (!errors.isEmpty()) {
            log.error("[CanonicalDocValidator] Publish validation failed: {}", errors);
        }

        return new ValidationResult(errors.isEmpty(), errors, warnings);
    }

    /**
     * Gathers existing metric ids, then creates a draft COUNT(*) metric for each non-null template
     * triggerMetric that has no match. Adding each new id to existingMetricIds means two templates
     * sharing one trigger create only one metric. The metrics doc and its list are created only
     * when at least one metric is added, and an absent metrics doc is then put into docs. A value
     * of the wrong type under these keys throws ClassCastException.
     */
    private void autoFixMissingReferences(Map<String, Object> docs) {
        Set<String> existingMetricIds = new HashSet<>();
        Map<String, Object> metricsDoc = (Map<String, Object>) docs.get("metrics");
        List<Map<String, Object>> metricsList = null;

        if (metricsDoc != null) {
            metricsList = (List<Map<String, Object>>) metricsDoc.get("metrics");
            if (metricsList != null) {
                for (Map<String, Object> metric : metricsList) {
                    Object id = metric.get("id");
                    if (id != null) {
                        existingMetricIds.add(id.toString());
                    }
                }
            }
        }

        Map<String, Object> causalDoc = (Map<String, Object>) docs.get("causalTemplates");
        if (causalDoc == null) {
            return;
        }

        List<Map<String, Object>> templates = (List<Map<String, Object>>) causalDoc.get("templates");
        if (templates == null) {
            return;
        }

        List<Map<String, Object>> newMetrics = new ArrayList<>();
        
        for (Map<String, Object> template : templates) {
            Object triggerMetric = template.get("triggerMetric");
            if (triggerMetric == null) {
                continue;
            }
            String metricId = triggerMetric.toString();
            
            if (!existingMetricIds.contains(metricId)) {
                Map<String, Object> newMetric = new LinkedHashMap<>();
                newMetric.put("id", metricId);
                newMetric.put("name", inferMetricName(metricId));
                // template.get("name") is concatenated as-is, so a template without a name gives a
                // description ending in "null".
                newMetric.put("description", "Auto-generated metric for causal template: " + template.get("name"));
                newMetric.put("type", "count");
                // A trigger id without an underscore gets table "" here. Such a metric still fails
                // the later "metrics[i].table is required" check.
                newMetric.put("table", inferTableFromMetricId(metricId));
                newMetric.put("expression", "COUNT(*)");
                newMetric.put("aggregation", "count");
                newMetric.put("synonyms", List.of());
                newMetric.put("relatedDimensions", List.of());
                newMetric.put("filters", List.of());
                newMetric.put("status", "draft");
                newMetric.put("confidence", 0.7);
                newMetric.put("evidence", List.of("auto_generated_from:triggerMetric"));
                newMetric.put("autoGenerated", true);
                
                newMetrics.add(newMetric);
                // Recording the id here stops a later template with the same trigger from adding a
                // second copy.
                existingMetricIds.add(metricId);
                log.info("[CanonicalDocValidator] Auto-created missing metric: {} for triggerMetric reference", metricId);
            }
        }

        if (!newMetrics.isEmpty()) {
            if (metricsList == null) {
                metricsList = new ArrayList<>();
                if (metricsDoc == null) {
                    metricsDoc = new LinkedHashMap<>();
                    docs.put("metrics", metricsDoc);
                }
                metricsDoc.put("metrics", metricsList);
            }
            metricsList.addAll(newMetrics);
            log.info("[CanonicalDocValidator] Auto-created {} missing metrics", newMetrics.size());
        }
    }

    /**
     * Splits on "_", drops a layer prefix (ods, dwd, dws, dim, fact) at position 0 and dim or fact
     * at position 1, then rejoins the rest. For example, "dwd_fact_order_count" becomes
     * "order_count". An id with one segment, or one where every segment is dropped, such as
     * "dim_fact", comes back unchanged.
     */
    private String inferMetricName(String metricId) {
        if (metricId == null || metricId.isEmpty()) return metricId;
        String[] parts = metricId.split("_");
        if (parts.length >= 2) {
            StringBuilder name = new StringBuilder();
            boolean foundAgg = false;
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (i == 0 && (part.equals("ods") || part.equals("dwd") || part.equals("dws") || part.equals("dim") || part.equals("fact"))) {
                    continue;
                }
                if (i == 1 && (part.equals("dim") || part.equals("fact"))) {
                    continue;
                }
                if (name.length() > 0) name.append("_");
                name.append(part);
                foundAgg = true;
            }
            // foundAgg is set whenever any segment was kept, so it decides whether the rebuilt
            // name or the original id is returned.
            return foundAgg ? name.toString() : metricId;
        }
        return metricId;
    }

    /**
     * Joins segments from the start until it reaches an aggregate word, which it excludes. From
     * position 2 on, it also stops after a di, df, fact or dim segment, which it keeps. For
     * example, "dwd_order_detail_di_count" gives "dwd_order_detail_di" and "ods_user_count" gives
     * "ods_user". An id with fewer than two segments, or one starting with "count", gives "".
     */
    private String inferTableFromMetricId(String metricId) {
        if (metricId == null || metricId.isEmpty()) return "";
        String[] parts = metricId.split("_");
        if (parts.length < 2) return "";
        
        StringBuilder tableName = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.equals("count") || part.equals("sum") || part.equals("avg") || 
                part.equals("min") || part.equals("max") || part.equals("ratio") ||
                part.equals("distinct")) {
                break;
            }
            if (tableName.length() > 0) tableName.append("_");
            tableName.append(part);
            if (i >= 2 && (part.equals("di") || part.equals("df") || part.equals("fact") || part.equals("dim"))) {
                break;
            }
        }
        return tableName.toString();
    }

    /**
     * Tests only whether each key exists. A key mapped to null passes here and is reported by that
     * doc's own check instead.
     */
    private void validateDocPresence(Map<String, Object> docs, List<String> errors) {
        String[] requiredDocs = {"pack", "terms", "entities", "metrics", "joins", "verifiedQueries",
        "playbooks", "causalTemplates"};
        for (String docName : requiredDocs) {
            if (!docs.containsKey(docName)) {
                errors.add("Missing required doc: " + docName);
            }
        }
    }

    /**
     * Only name and domain are required. An empty defaultTables list warns, while a missing or
     * non-list defaultTables is ignored.
     */
    private void validatePack(Map<String, Object> pack, List<String> errors, List<String> warnings) {
        if (pack == null) {
            errors.add("pack is null");
            return;
        }
        requireNonBlank(pack, "name", "pack.name is required", errors);
        requireNonBlank(pack, "domain", "pack.domain is required", errors);
        if (pack.get("defaultTables") instanceof List<?> tables && tables.isEmpty()) {
            warnings.add("pack.defaultTables is empty");
        }
    }

    /**
     * A missing or non-list "terms" value reads as null through extractList, so it gets the same
     * empty-list warning as [] and stops further checks. The index puts the item's position into
     * each error message.
     */
    private void validateTerms(Map<String, Object> termsDoc, List<String> errors, List<String> warnings) {
        if (termsDoc == null) {
            errors.add("terms is null");
            return;
        }
        List<Map<String, Object>> terms = extractList(termsDoc, "terms");
        if (terms == null || terms.isEmpty()) {
            warnings.add("terms list is empty");
            return;
        }
        int index = 0;
        for (Map<String, Object> term : terms) {
            requireNonBlank(term, "id", "terms[" + index + "].id is required", errors);
            requireNonBlank(term, "term", "terms[" + index + "].term is required", errors);
            requireNonBlank(term, "type", "terms[" + index + "].type is required", errors);
            index++;
        }
    }

    /**
     * Requires id, table and primaryKey on each entity. An empty fields list adds a warning, while
     * a missing fields key adds nothing.
     */
    private void validateEntities(Map<String, Object> entitiesDoc, List<String> errors, List<String> warnings) {
        if (entitiesDoc == null) {
            errors.add("entities is null");
            return;
        }
        List<Map<String, Object>> entities = extractList(entitiesDoc, "entities");
        if (entities == null || entities.isEmpty()) {
            warnings.add("entities list is empty");
            return;
        }
        int index = 0;
        for (Map<String, Object> entity : entities) {
            requireNonBlank(entity, "id", "entities[" + index + "].id is required", errors);
            requireNonBlank(entity, "table", "entities[" + index + "].table is required", errors);
            requireNonBlank(entity, "primaryKey", "entities[" + index + "].primaryKey is required", errors);
            if (entity.get("fields") instanceof List<?> fields && fields.isEmpty()) {
                warnings.add("entities[" + index + "].fields is empty");
            }
            index++;
        }
    }

    private void validateMetrics(Map<String, Object> metricsDoc, List<String> errors, List<String> warnings) {
        if (metricsDoc == null) {
            errors.add("metrics is null");
            return;
        }
        List<Map<String, Object>> metrics = extractList(metricsDoc, "metrics");
        if (metrics == null || metrics.isEmpty()) {
            warnings.add("metrics list is empty");
            return;
        }
        int index = 0;
        for (Map<String, Object> metric : metrics) {
            requireNonBlank(metric, "id", "metrics[" + index + "].id is required", errors);
            requireNonBlank(metric, "name", "metrics[" + index + "].name is required", errors);
            requireNonBlank(metric, "expression", "metrics[" + index + "].expression is required", errors);
            requireNonBlank(metric, "table", "metrics[" + index + "].table is required", errors);
            index++;
        }
    }

    /**
     * Unlike terms, an empty or absent joins list adds no warning. A join is flagged when its
     * numeric confidence is below 0.65, so 0.6 gives "joins[0].confidence=0.6 is below threshold
     * 0.65" while exactly 0.65 passes. A confidence that is not a Number is ignored.
     */
    private void validateJoins(Map<String, Object> joinsDoc, List<String> errors, List<String> warnings) {
        if (joinsDoc == null) {
            errors.add("joins is null");
            return;
        }
        List<Map<String, Object>> joins = extractList(joinsDoc, "joins");
        if (joins == null || joins.isEmpty()) {
            return;
        }
        int index = 0;
        for (Map<String, Object> join : joins) {
            requireNonBlank(join, "id", "joins[" + index + "].id is required", errors);
            requireNonBlank(join, "source", "joins[" + index + "].source is required", errors);
            requireNonBlank(join, "target", "joins[" + index + "].target is required", errors);
            requireNonBlank(join, "condition", "joins[" + index + "].condition is required", errors);
            Object confidence = join.get("confidence");
            if (confidence instanceof Number num && num.doubleValue() < 0.65) {
                warnings.add("joins[" + index + "].confidence=" + num.doubleValue() + " is below threshold 0.65");
            }
            index++;
        }
    }

    /**
     * Reads its items from the "queries" key rather than a key named after the doc.
     */
    private void validateVerifiedQueries(Map<String, Object> queriesDoc, List<String> errors, List<String> warnings) {
        if (queriesDoc == null) {
            errors.add("verifiedQueries is null");
            return;
        }
        List<Map<String, Object>> queries = extractList(queriesDoc, "queries");
        if (queries == null || queries.isEmpty()) {
            warnings.add("verifiedQueries.queries is empty");
            return;
        }
        int index = 0;
        for (Map<String, Object> query : queries) {
            requireNonBlank(query, "id", "queries[" + index + "].id is required", errors);
            requireNonBlank(query, "sql", "queries[" + index + "].sql is required", errors);
            index++;
        }
    }

    /**
     * Reads its items from the "scenarios" key and requires only id and name on each.
     */
    private void validatePlaybooks(Map<String, Object> playbooksDoc, List<String> errors, List<String> warnings) {
        if (playbooksDoc == null) {
            errors.add("playbooks is null");
            return;
        }
        List<Map<String, Object>> scenarios = extractList(playbooksDoc, "scenarios");
        if (scenarios == null || scenarios.isEmpty()) {
            warnings.add("playbooks.scenarios is empty");
            return;
        }
        int index = 0;
        for (Map<String, Object> scenario : scenarios) {
            requireNonBlank(scenario, "id", "scenarios[" + index + "].id is required", errors);
            requireNonBlank(scenario, "name", "scenarios[" + index + "].name is required", errors);
            index++;
        }
    }

    /**
     * An empty or absent templates list adds no warning, as with joins.
     */
    private void validateCausalTemplates(Map<String, Object> causalDoc, List<String> errors, List<String> warnings) {
        if (causalDoc == null) {
            errors.add("causalTemplates is null");
            return;
        }
        List<Map<String, Object>> templates = extractList(causalDoc, "templates");
        if (templates == null || templates.isEmpty()) {
            return;
        }
        int index = 0;
        for (Map<String, Object> template : templates) {
            requireNonBlank(template, "id", "templates[" + index + "].id is required", errors);
            requireNonBlank(template, "triggerMetric", "templates[" + index + "].triggerMetric is required", errors);
            requireNonBlank(template, "name", "templates[" + index + "].name is required", errors);
            index++;
        }
    }

    /**
     * Uses one id set shared by all seven lists, so the same id under terms and metrics counts as
     * a duplicate. Pack ids are never collected. Each repeated id appears once in the warning,
     * however often it recurs.
     */
    private void validateUniqueIds(Map<String, Object> docs, List<String> warnings) {
        Set<String> allIds = new HashSet<>();
        Set<String> duplicates = new HashSet<>();

        // These four use the overload that derives the list key; for them it equals the doc key.
        collectIds(docs, "terms", allIds, duplicates);
        collectIds(docs, "entities", allIds, duplicates);
        collectIds(docs, "metrics", allIds, duplicates);
        collectIds(docs, "joins", allIds, duplicates);
        collectIds(docs, "verifiedQueries", "queries", allIds, duplicates);
        collectIds(docs, "playbooks", "scenarios", allIds, duplicates);
        collectIds(docs, "causalTemplates", "templates", allIds, duplicates);

        if (!duplicates.isEmpty()) {
            warnings.add("Duplicate IDs found: " + duplicates);
        }
    }

    /**
     * Ids are compared with toString() on both sides, the same form autoFixMissingReferences uses,
     * so a trigger it has just added matches here. Docs that are not maps are skipped through
     * instanceof rather than throwing.
     */
    private void validateCausalTemplateMetricReferences(Map<String, Object> docs, List<String> errors) {
        Set<String> metricIds = new HashSet<>();
        if (docs.get("metrics") instanceof Map<?, ?> metricsDoc) {
            List<Map<String, Object>> metrics = extractList((Map<String, Object>) metricsDoc, "metrics");
            if (metrics != null) {
                for (Map<String, Object> metric : metrics) {
                    Object id = metric.get("id");
                    if (id != null) metricIds.add(id.toString());
                }
            }
        }

        if (docs.get("causalTemplates") instanceof Map<?, ?> causalDoc) {
            List<Map<String, Object>> templates = extractList((Map<String, Object>) causalDoc, "templates");
            if (templates != null) {
                int index = 0;
                for (Map<String, Object> template : templates) {
                    Object triggerMetric = template.get("triggerMetric");
                    if (triggerMetric != null && !metricIds.contains(triggerMetric.toString())) {
                        errors.add("templates[" + index + "].triggerMetric='" + triggerMetric + "' does not exist in metrics");
                    }
                    index++;
                }
            }
        }
    }

    /**
     * verificationQueries is read as a map of label to query id. Null values become "" and are
     * skipped, and a non-map value is ignored. For example, {"check":"q1"} with no query q1 gives
     * "templates[0].verificationQueries.check='q1' does not exist in verifiedQueries".
     */
    private void validateCausalTemplateQueryReferences(Map<String, Object> docs, List<String> errors) {
        Set<String> queryIds = new HashSet<>();
        if (docs.get("verifiedQueries") instanceof Map<?, ?> queriesDoc) {
            List<Map<String, Object>> queries = extractList((Map<String, Object>) queriesDoc, "queries");
            if (queries != null) {
                for (Map<String, Object> query : queries) {
                    Object id = query.get("id");
                    if (id != null) queryIds.add(id.toString());
                }
            }
        }

        if (docs.get("causalTemplates") instanceof Map<?, ?> causalDoc) {
            List<Map<String, Object>> templates = extractList((Map<String, Object>) causalDoc, "templates");
            if (templates != null) {
                int index = 0;
                for (Map<String, Object> template : templates) {
                    Object vq = template.get("verificationQueries");
                    if (vq instanceof Map<?, ?> vqMap) {
                        for (Map.Entry<?, ?> entry : vqMap.entrySet()) {
                            String queryId = entry.getValue() != null ? entry.getValue().toString() : "";
                            if (!queryId.isBlank() && !queryIds.contains(queryId)) {
                                errors.add("templates[" + index + "].verificationQueries." + entry.getKey()
                                        + "='" + queryId + "' does not exist in verifiedQueries");
                            }
                        }
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Checks the optional sourceEntity and targetEntity fields, not the required source and target
     * checked in validateJoins. A mismatch only adds a warning, and the message carries no join
     * index.
     */
    private void validateJoinEntityReferences(Map<String, Object> docs, List<String> warnings) {
        Set<String> entityIds = new HashSet<>();
        if (docs.get("entities") instanceof Map<?, ?> entitiesDoc) {
            List<Map<String, Object>> entities = extractList((Map<String, Object>) entitiesDoc, "entities");
            if (entities != null) {
                for (Map<String, Object> entity : entities) {
                    Object id = entity.get("id");
                    if (id != null) entityIds.add(id.toString());
                }
            }
        }

        if (docs.get("joins") instanceof Map<?, ?> joinsDoc) {
            List<Map<String, Object>> joins = extractList((Map<String, Object>) joinsDoc, "joins");
            if (joins != null) {
                for (Map<String, Object> join : joins) {
                    Object sourceEntity = join.get("sourceEntity");
                    Object targetEntity = join.get("targetEntity");
                    if (sourceEntity != null && !entityIds.contains(sourceEntity.toString())) {
                        warnings.add("join sourceEntity='" + sourceEntity + "' does not exist in entities");
                    }
                    if (targetEntity != null && !entityIds.contains(targetEntity.toString())) {
                        warnings.add("join targetEntity='" + targetEntity + "' does not exist in entities");
                    }
                }
            }
        }
    }

    /**
     * Only null or a blank String fails. Non-string values, such as 0 or an empty list, always
     * pass.
     */
    private void requireNonBlank(Map<String, Object> map, String key, String errorMessage, List<String> errors) {
        Object value = map.get(key);
        if (value == null || (value instanceof String str && str.isBlank())) {
            errors.add(errorMessage);
        }
    }

    /**
     * The cast is unchecked, so its elements are not verified. Callers that loop over the result
     * as maps throw ClassCastException on a non-map element.
     */
    private List<Map<String, Object>> extractList(Map<String, Object> doc, String key) {
        Object value = doc.get(key);
        if (value instanceof List<?> list) {
            return (List<Map<String, Object>>) list;
        }
        return null;
    }

    /**
     * Maps the three docs whose list key differs from the doc key; every other doc uses its own
     * name as the list key.
     */
    private void collectIds(Map<String, Object> docs, String docKey, Set<String> allIds, Set<String> duplicates) {
        String listKey = docKey;
        if (docKey.equals("verifiedQueries")) {
            listKey = "queries";
        } else if (docKey.equals("playbooks")) {
            listKey = "scenarios";
        } else if (docKey.equals("causalTemplates")) {
            listKey = "templates";
        }
        collectIds(docs, docKey, listKey, allIds, duplicates);
    }

    /**
     * Skips non-map docs, non-list items, non-map elements and null ids without error. A false
     * return from allIds.add marks an id already seen.
     */
    private void collectIds(Map<String, Object> docs, String docKey, String listKey, Set<String> allIds, Set<String> duplicates) {
        if (docs.get(docKey) instanceof Map<?, ?> doc) {
            Object items = doc.get(listKey);
            if (items instanceof List<?> list) {
                for (Object item : list) {
                    if (item instanceof Map<?, ?> map) {
                        Object id = map.get("id");
                        if (id != null) {
                            String idStr = id.toString();
                            if (!allIds.add(idStr)) {
                                duplicates.add(idStr);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * valid is true exactly when errors is empty, so warnings alone never make a result invalid.
     */
    public record ValidationResult(boolean valid, List<String> errors, List<String> warnings) {}
}
