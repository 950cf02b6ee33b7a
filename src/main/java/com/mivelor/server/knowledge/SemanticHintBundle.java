/*
 * Carries one question's semantic match as a mutable bean: pack and scenario ids, confidence,
 * match type and the hint lists. Scalars are set through setters, while list fields have no
 * setters and are filled through the live lists their getters return. Whether the bundle means
 * anything depends on packId alone; hasUsefulHints and canBuildDeterministicPlan gate how much the
 * agent may rely on it. toMap and fromMap serialise the full state, whereas toTemplateMatch emits
 * a trimmed copy with empty parts left out.
 */
package com.mivelor.server.knowledge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the semantic layer suggests for one question: the matched pack (domain) and scenario, how
 * sure the match is, and the tables, metrics, terms, checks and reference SQL to steer the agent.
 * Built by {@link SemanticPlanBuilder}; stored as a map (toMap/fromMap) in session snapshots and
 * checkpoints, and turned into the agent's templateMatch by toTemplateMatch.
 *
 * <p>matchType: {@value #SCENARIO_MATCH} (a scenario matched with enough confidence to plan from
 * its checks), {@value #HINT_ONLY} (a weak scenario match, hints only) or
 * {@value #PARTIAL_DOMAIN_MATCH} (a domain without a scenario).</p>
 */
public class SemanticHintBundle {

    /**
     * matchType is stored as free text, and these constants are the values the code compares
     * against.
     */
    public static final String SCENARIO_MATCH = "SCENARIO_MATCH";
    public static final String HINT_ONLY = "HINT_ONLY";
    public static final String PARTIAL_DOMAIN_MATCH = "PARTIAL_DOMAIN_MATCH";
    /** Below this confidence a scenario match only gives hints. */
    public static final double PLAN_CONFIDENCE = 0.6;

    private String packId;
    private String packName;
    private String scenarioId;
    private String scenarioName;
    /**
     * Defaults to 0, which is also what fromMap uses when the stored confidence is missing or not
     * a number.
     */
    private double confidence;
    private String matchType;
    /**
     * A set, so a domain added twice is kept once. toMap turns it into a list.
     */
    private Set<String> effectiveDomains = new LinkedHashSet<>();
    private List<String> checks = new ArrayList<>();
    private List<String> terms = new ArrayList<>();
    private List<String> tables = new ArrayList<>();
    private List<String> backupTables = new ArrayList<>();
    private String preferredFactTable;
    private String preferredFactTableType;
    private List<String> tableSelectionReasons = new ArrayList<>();
    private List<String> metrics = new ArrayList<>();
    private List<String> dimensions = new ArrayList<>();
    private List<String> metricHints = new ArrayList<>();
    private List<String> termHints = new ArrayList<>();
    private List<String> entityFieldHints = new ArrayList<>();
    private List<String> verifiedQueryHints = new ArrayList<>();

    public static SemanticHintBundle empty() {
        return new SemanticHintBundle();
    }

    public boolean isEmpty() {
        // A bundle with a blank packId counts as empty whatever else it holds.
        return packId == null || packId.isBlank();
    }

    public boolean hasUsefulHints() {
        // A scenarioId alone is enough. Checks, dimensions and hint lists other than
        // verifiedQueryHints do not count.
        return !isEmpty() && (scenarioId != null || !tables.isEmpty() || !metrics.isEmpty()
                || !terms.isEmpty() || !verifiedQueryHints.isEmpty());
    }

    public boolean canBuildDeterministicPlan() {
        // The bound is inclusive: a SCENARIO_MATCH at 0.6 with at least one check qualifies, and
        // the same match at 0.59 does not.
        return !isEmpty() && SCENARIO_MATCH.equals(matchType) && scenarioId != null
                && !checks.isEmpty() && confidence >= PLAN_CONFIDENCE;
    }

    /**
     * The keys the agent's templateMatch reads; terms and tableSelectionReasons are left to the
     * caller. Empty for an empty bundle.
     */
    public Map<String, Object> toTemplateMatch() {
        // Names fall back to ids, and scenario keys appear only when scenarioId is set.
        // preferredFactTableType is written whenever a preferred table exists, even if the type is
        // null. effectiveDomains, terms and tableSelectionReasons are never emitted here.
        Map<String, Object> match = new LinkedHashMap<>();
        if (isEmpty()) {
            return match;
        }
        match.put("packId", packId);
        match.put("packName", packName != null ? packName : packId);
        if (scenarioId != null) {
            match.put("scenarioId", scenarioId);
            match.put("scenarioName", scenarioName != null ? scenarioName : scenarioId);
        }
        match.put("matchType", matchType);
        // partialMatch is derived from matchType rather than stored.
        match.put("partialMatch", PARTIAL_DOMAIN_MATCH.equals(matchType));
        match.put("confidence", confidence);
        putIfAny(match, "checks", checks);
        putIfAny(match, "tables", tables);
        putIfAny(match, "backupTables", backupTables);
        if (preferredFactTable != null) {
            match.put("preferredFactTable", preferredFactTable);
            match.put("preferredFactTableType", preferredFactTableType);
        }
        putIfAny(match, "metrics", metrics);
        putIfAny(match, "dimensions", dimensions);
        putIfAny(match, "metricHints", metricHints);
        putIfAny(match, "termHints", termHints);
        putIfAny(match, "entityFieldHints", entityFieldHints);
        putIfAny(match, "verifiedQueryHints", verifiedQueryHints);
        return match;
    }

    public Map<String, Object> toMap() {
        // Every key is written, nulls included. The list values are the bundle's own lists, not
        // copies, so changing one changes the other; only effectiveDomains is copied.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("packId", packId);
        map.put("packName", packName);
        map.put("scenarioId", scenarioId);
        map.put("scenarioName", scenarioName);
        map.put("confidence", confidence);
        map.put("matchType", matchType);
        map.put("effectiveDomains", new ArrayList<>(effectiveDomains));
        map.put("checks", checks);
        map.put("terms", terms);
        map.put("tables", tables);
        map.put("backupTables", backupTables);
        map.put("preferredFactTable", preferredFactTable);
        map.put("preferredFactTableType", preferredFactTableType);
        map.put("tableSelectionReasons", tableSelectionReasons);
        map.put("metrics", metrics);
        map.put("dimensions", dimensions);
        map.put("metricHints", metricHints);
        map.put("termHints", termHints);
        map.put("entityFieldHints", entityFieldHints);
        map.put("verifiedQueryHints", verifiedQueryHints);
        return map;
    }

    /** Missing or mistyped keys read as absent; a null map gives an empty bundle. */
    public static SemanticHintBundle fromMap(Map<String, Object> map) {
        SemanticHintBundle bundle = new SemanticHintBundle();
        if (map == null) {
            return bundle;
        }
        bundle.packId = text(map.get("packId"));
        bundle.packName = text(map.get("packName"));
        bundle.scenarioId = text(map.get("scenarioId"));
        bundle.scenarioName = text(map.get("scenarioName"));
        // Only a Number is accepted, so a stored "0.8" string reads as 0.
        bundle.confidence = map.get("confidence") instanceof Number n ? n.doubleValue() : 0;
        bundle.matchType = text(map.get("matchType"));
        // A non-collection value gives an empty set, and duplicates collapse.
        bundle.effectiveDomains = new LinkedHashSet<>(strings(map.get("effectiveDomains")));
        bundle.checks = strings(map.get("checks"));
        bundle.terms = strings(map.get("terms"));
        bundle.tables = strings(map.get("tables"));
        bundle.backupTables = strings(map.get("backupTables"));
        bundle.preferredFactTable = text(map.get("preferredFactTable"));
        bundle.preferredFactTableType = text(map.get("preferredFactTableType"));
        bundle.tableSelectionReasons = strings(map.get("tableSelectionReasons"));
        bundle.metrics = strings(map.get("metrics"));
        bundle.dimensions = strings(map.get("dimensions"));
        bundle.metricHints = strings(map.get("metricHints"));
        bundle.termHints = strings(map.get("termHints"));
        bundle.entityFieldHints = strings(map.get("entityFieldHints"));
        bundle.verifiedQueryHints = strings(map.get("verifiedQueryHints"));
        return bundle;
    }

    private static void putIfAny(Map<String, Object> map, String key, List<String> values) {
        // Empty lists are omitted, and non-empty ones are copied so the result does not change
        // when the bundle does.
        if (!values.isEmpty()) {
            map.put(key, new ArrayList<>(values));
        }
    }

    private static String text(Object value) {
        // Unlike CheckBinding's helper, this does not trim: " a " stays " a ", and only
        // whitespace-only text becomes null.
        return value == null || String.valueOf(value).isBlank() ? null : String.valueOf(value);
    }

    private static List<String> strings(Object value) {
        // Null elements are dropped and others stringified, so [1, null, "x"] gives ["1", "x"].
        // Any non-collection value gives an empty list.
        List<String> list = new ArrayList<>();
        if (value instanceof Collection<?> collection) {
            for (Object item : collection) {
                if (item != null) {
                    list.add(String.valueOf(item));
                }
            }
        }
        return list;
    }

    public String getPackId() { return packId; }
    public void setPackId(String packId) { this.packId = packId; }
    public void setPackName(String packName) { this.packName = packName; }
    public String getScenarioId() { return scenarioId; }
    public void setScenarioId(String scenarioId) { this.scenarioId = scenarioId; }
    public void setScenarioName(String scenarioName) { this.scenarioName = scenarioName; }
    public double getConfidence() { return confidence; }
    public void setConfidence(double confidence) { this.confidence = confidence; }
    public String getMatchType() { return matchType; }
    public void setMatchType(String matchType) { this.matchType = matchType; }
    /**
     * The collection getters return the bundle's own collections, which is how callers add checks,
     * tables and hints.
     */
    public Set<String> getEffectiveDomains() { return effectiveDomains; }
    public List<String> getChecks() { return checks; }
    public List<String> getTerms() { return terms; }
    public List<String> getTables() { return tables; }
    public List<String> getBackupTables() { return backupTables; }
    public String getPreferredFactTable() { return preferredFactTable; }
    public void setPreferredFactTable(String preferredFactTable) { this.preferredFactTable = preferredFactTable; }
    public void setPreferredFactTableType(String preferredFactTableType) { this.preferredFactTableType = preferredFactTableType; }
    public List<String> getTableSelectionReasons() { return tableSelectionReasons; }
    public List<String> getMetrics() { return metrics; }
    public List<String> getDimensions() { return dimensions; }
    public List<String> getMetricHints() { return metricHints; }
    public List<String> getTermHints() { return termHints; }
    public List<String> getEntityFieldHints() { return entityFieldHints; }
    public List<String> getVerifiedQueryHints() { return verifiedQueryHints; }
}
