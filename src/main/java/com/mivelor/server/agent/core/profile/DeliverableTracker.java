/*
 * Records which deliverables an agent run has produced and decides whether a required set of them
 * is satisfied. State lives in two places: boolean flags plus last-source fields for answer,
 * report, chart, SQL and table, and an EnumMap holding one DeliverableRecord per type with ready
 * state, source, artifact id, item count and confidence. The flagged mark methods set their flag
 * and update the matching record, while the evidence-like ones touch only records. satisfies and
 * getMissingDeliverables read the flags for flagged types and the records for evidence-like types,
 * and toMap/fromMap persist everything as nested plain maps.
 */
package com.mivelor.server.agent.core.profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeliverableTracker {

    /**
     * Per-type state for one deliverable. Every setter refreshes updatedAt to the current time, so
     * updatedAt shows the last change to any field; attributes can be changed through
     * getAttributes without touching the timestamp.
     */
    public static class DeliverableRecord {
        private boolean ready;
        private String source;
        private String artifactId;
        private Integer itemCount;
        private Double confidence;
        /**
         * Starts at construction time; fromMap overwrites it only when the map carries a numeric
         * updatedAt.
         */
        private long updatedAt = System.currentTimeMillis();
        private final Map<String, Object> attributes = new LinkedHashMap<>();

        /**
         * Null fields are left out rather than stored as null, and attributes are copied into a
         * new map so the result does not share the record's live map; fromMap reads this shape
         * back.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("ready", ready);
            if (source != null) map.put("source", source);
            if (artifactId != null) map.put("artifactId", artifactId);
            if (itemCount != null) map.put("itemCount", itemCount);
            if (confidence != null) map.put("confidence", confidence);
            map.put("updatedAt", updatedAt);
            if (!attributes.isEmpty()) {
                map.put("attributes", new LinkedHashMap<>(attributes));
            }
            return map;
        }

        /**
         * Assigns fields directly instead of through the setters, which keeps the persisted
         * updatedAt instead of resetting it to now. Wrong-typed values are skipped, numbers are
         * narrowed (an itemCount of 3.0 becomes 3), and attribute entries with non-String keys are
         * dropped.
         */
        public static DeliverableRecord fromMap(Map<String, Object> map) {
            DeliverableRecord record = new DeliverableRecord();
            if (map == null) return record;
            if (map.get("ready") instanceof Boolean b) record.ready = b;
            if (map.get("source") instanceof String s) record.source = s;
            if (map.get("artifactId") instanceof String s) record.artifactId = s;
            if (map.get("itemCount") instanceof Number n) record.itemCount = n.intValue();
            if (map.get("confidence") instanceof Number n) record.confidence = n.doubleValue();
            if (map.get("updatedAt") instanceof Number n) record.updatedAt = n.longValue();
            if (map.get("attributes") instanceof Map<?, ?> attrs) attrs.forEach((k, v) -> {
                if (k instanceof String key) {
                    record.attributes.put(key, v);
                }
            });
            return record;
        }

        public boolean isReady() {
            return ready;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
            this.updatedAt = System.currentTimeMillis();
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
            this.updatedAt = System.currentTimeMillis();
        }

        public String getArtifactId() {
            return artifactId;
        }

        public void setArtifactId(String artifactId) {
            this.artifactId = artifactId;
            this.updatedAt = System.currentTimeMillis();
        }

        public Integer getItemCount() {
            return itemCount;
        }

        public void setItemCount(Integer itemCount) {
            this.itemCount = itemCount;
            this.updatedAt = System.currentTimeMillis();
        }

        public Double getConfidence() {
            return confidence;
        }

        public void setConfidence(Double confidence) {
            this.confidence = confidence;
            this.updatedAt = System.currentTimeMillis();
        }

        public long getUpdatedAt() {
            return updatedAt;
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }
    }

    private boolean answerReady;
    private boolean reportDraftReady;
    private boolean reportSaved;
    private boolean chartReady;
    private boolean sqlReady;
    private boolean tableReady;
    private String lastAnswerSource;
    private String lastReportArtifact;
    private String lastChartArtifact;
    private String lastSqlSource;
    private Map<String, Object> attributes = new LinkedHashMap<>();
    /**
     * Keyed by enum constant; toMap writes each record under the constant's name and fromMap reads
     * it back with valueOf, so renaming a constant drops its persisted record on load.
     */
    private final EnumMap<DeliverableType, DeliverableRecord> records = new EnumMap<>(DeliverableType.class);

    public void markAnswerReady(String source) {
        this.answerReady = true;
        this.lastAnswerSource = source;
        markDeliverableReady(DeliverableType.ANSWER, source, null, null, null);
    }

    /**
     * Marks only the draft: the REPORT record gets the source but is not set ready, and
     * satisfies(REPORT) still depends on markReportSaved.
     */
    public void markReportDraftReady(String source) {
        this.reportDraftReady = true;
        DeliverableRecord record = records.computeIfAbsent(DeliverableType.REPORT, k -> new DeliverableRecord());
        record.setSource(source);
    }

    /**
     * Sets reportSaved, the flag satisfies(REPORT) reads, and marks the REPORT record ready with
     * source saveReport, replacing any draft source.
     */
    public void markReportSaved(String artifactId) {
        this.reportSaved = true;
        this.lastReportArtifact = artifactId;
        markDeliverableReady(DeliverableType.REPORT, "saveReport", artifactId, null, null);
    }

    public void markChartReady(String artifactId) {
        markChartReady(artifactId, 1);
    }

    /**
     * Chart counts accumulate rather than take a maximum: each call adds max(1, deltaCount), so a
     * record at 2 becomes 5 with a delta of 3, and a delta of 0 or below still adds 1. A null
     * artifactId keeps the record's previous artifact but sets lastChartArtifact to null.
     */
    public void markChartReady(String artifactId, int deltaCount) {
        this.chartReady = true;
        this.lastChartArtifact = artifactId;
        DeliverableRecord record = records.computeIfAbsent(DeliverableType.CHART, k -> new DeliverableRecord());
        record.setReady(true);
        record.setSource("generateChart");
        if (artifactId != null) {
            record.setArtifactId(artifactId);
        }
        int existing = record.getItemCount() != null ? record.getItemCount() : 0;
        record.setItemCount(existing + Math.max(1, deltaCount));
    }

    public void markSqlReady(String source) {
        this.sqlReady = true;
        this.lastSqlSource = source;
        markDeliverableReady(DeliverableType.SQL, source, null, null, null);
    }

    public void markTableReady() {
        this.tableReady = true;
        markDeliverableReady(DeliverableType.TABLE, "table", null, null, null);
    }

    public void markEvidenceSetReady(String source, Integer itemCount, Double confidence) {
        markDeliverableReady(DeliverableType.EVIDENCE_SET, source, null, itemCount, confidence);
    }

    public void markQualityScorecardReady(String source, String artifactId, Integer itemCount, Double confidence) {
        markDeliverableReady(DeliverableType.QUALITY_SCORECARD, source, artifactId, itemCount, confidence);
    }

    public void markAnomalyListReady(String source, Integer itemCount, Double confidence) {
        markDeliverableReady(DeliverableType.ANOMALY_LIST, source, null, itemCount, confidence);
    }

    public void markMiningFindingsReady(String source, Integer itemCount, Double confidence) {
        markDeliverableReady(DeliverableType.MINING_FINDINGS, source, null, itemCount, confidence);
    }

    /**
     * Creates the record on first use and merges into it. Null arguments leave existing values
     * alone, and item count keeps the larger value, so 4 then 2 stays 4. A non-null confidence
     * replaces the old one, and a null type is ignored.
     */
    public void markDeliverableReady(DeliverableType type, String source, String artifactId,
                                    Integer itemCount, Double confidence) {
        if (type == null) return;
        DeliverableRecord record = records.computeIfAbsent(type, k -> new DeliverableRecord());
        record.setReady(true);
        if (source != null) {
            record.setSource(source);
        }
        if (artifactId != null) {
            record.setArtifactId(artifactId);
        }
        if (itemCount != null) {
            Integer existingItemCount = record.getItemCount();
            record.setItemCount(existingItemCount == null
                    ? itemCount
                    : Math.max(existingItemCount, itemCount));
        }
        if (confidence != null) {
            record.setConfidence(confidence);
        }
    }

    /**
     * A null or empty set falls back to requiring only the answer; otherwise every listed type
     * must pass satisfies(DeliverableType).
     */
    public boolean satisfies(Set<DeliverableType> deliverables) {
        if (deliverables == null || deliverables.isEmpty()) {
            return answerReady;
        }
        for (DeliverableType deliverable : deliverables) {
            if (!satisfies(deliverable)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null counts as satisfied, and CHECKLIST and PATCH always pass even when no record exists.
     * The switch has no default, so a new DeliverableType constant will not compile until a case
     * is added here.
     */
    public boolean satisfies(DeliverableType type) {
        if (type == null) {
            return true;
        }
        return switch (type) {
            case ANSWER -> answerReady;
            case REPORT -> reportSaved;
            case CHART -> chartReady;
            case SQL -> sqlReady;
            case TABLE -> tableReady;
            case EVIDENCE_SET -> isReady(DeliverableType.EVIDENCE_SET);
            case QUALITY_SCORECARD -> isReady(DeliverableType.QUALITY_SCORECARD);
            case ANOMALY_LIST -> isReady(DeliverableType.ANOMALY_LIST);
            case MINING_FINDINGS -> isReady(DeliverableType.MINING_FINDINGS);
            case CHECKLIST, PATCH -> true;
        };
    }

    /**
     * Keeps the iteration order of the required set and returns an empty list for null. Unlike
     * satisfies(Set), an empty set yields nothing missing rather than checking the answer.
     */
    public List<DeliverableType> getMissingDeliverables(Set<DeliverableType> required) {
        List<DeliverableType> missing = new ArrayList<>();
        if (required == null) {
            return missing;
        }
        for (DeliverableType deliverable : required) {
            if (!satisfies(deliverable)) {
                missing.add(deliverable);
            }
        }
        return missing;
    }

    /**
     * Writes every flag even when false but omits null last-source fields and empty records or
     * attributes. Records appear in enum declaration order because EnumMap iterates that way.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("answerReady", answerReady);
        map.put("reportDraftReady", reportDraftReady);
        map.put("reportSaved", reportSaved);
        map.put("chartReady", chartReady);
        map.put("sqlReady", sqlReady);
        map.put("tableReady", tableReady);
        if (lastAnswerSource != null) map.put("lastAnswerSource", lastAnswerSource);
        if (lastReportArtifact != null) map.put("lastReportArtifact", lastReportArtifact);
        if (lastChartArtifact != null) map.put("lastChartArtifact", lastChartArtifact);
        if (lastSqlSource != null) map.put("lastSqlSource", lastSqlSource);
        if (!records.isEmpty()) {
            Map<String, Object> recordMaps = new LinkedHashMap<>();
            records.forEach((type, record) -> recordMaps.put(type.name(), record.toMap()));
            map.put("records", recordMaps);
        }
        if (!attributes.isEmpty()) {
            map.put("attributes", new LinkedHashMap<>(attributes));
        }
        return map;
    }

    /**
     * Restores flags and records independently, so a persisted map whose flags and records
     * disagree keeps that disagreement. Record entries with unknown type names or non-map values
     * are skipped instead of failing the whole load. The unchecked cast is tolerated because
     * DeliverableRecord.fromMap reads values only through instanceof checks.
     */
    public static DeliverableTracker fromMap(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return new DeliverableTracker();
        }
        DeliverableTracker tracker = new DeliverableTracker();
        if (map.get("answerReady") instanceof Boolean b) tracker.answerReady = b;
        if (map.get("reportDraftReady") instanceof Boolean b) tracker.reportDraftReady = b;
        if (map.get("reportSaved") instanceof Boolean b) tracker.reportSaved = b;
        if (map.get("chartReady") instanceof Boolean b) tracker.chartReady = b;
        if (map.get("sqlReady") instanceof Boolean b) tracker.sqlReady = b;
        if (map.get("tableReady") instanceof Boolean b) tracker.tableReady = b;
        if (map.get("lastAnswerSource") instanceof String s) tracker.lastAnswerSource = s;
        if (map.get("lastReportArtifact") instanceof String s) tracker.lastReportArtifact = s;
        if (map.get("lastChartArtifact") instanceof String s) tracker.lastChartArtifact = s;
        if (map.get("lastSqlSource") instanceof String s) tracker.lastSqlSource = s;
        if (map.get("records") instanceof Map<?, ?> recordMap) {
            recordMap.forEach((k, v) -> {
                if (k instanceof String key && v instanceof Map<?, ?> rawRecord) {
                    try {
                        DeliverableType type = DeliverableType.valueOf(key);
                        @SuppressWarnings("unchecked")
                        Map<String, Object> typedRecord = (Map<String, Object>) rawRecord;
                        tracker.records.put(type, DeliverableRecord.fromMap(typedRecord));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            });
        }
        if (map.get("attributes") instanceof Map<?, ?> attrs) attrs.forEach((k, v) -> {
            if (k instanceof String ks) {
                tracker.attributes.put(ks, v);
            }
        });
        return tracker;
    }

    public boolean isAnswerReady() { return answerReady; }
    public boolean isReportDraftReady() { return reportDraftReady; }
    public boolean isReportSaved() { return reportSaved; }
    public boolean isChartReady() { return chartReady; }
    /**
     * Returns the accumulated chart count from the CHART record, or 0 when no chart has been
     * marked.
     */
    public int getChartItemCount() {
        DeliverableRecord record = records.get(DeliverableType.CHART);
        return record != null && record.getItemCount() != null ? record.getItemCount() : 0;
    }
    public boolean isSqlReady() { return sqlReady; }
    public boolean isTableReady() { return tableReady; }
    public boolean isEvidenceSetReady() { return isReady(DeliverableType.EVIDENCE_SET); }
    public boolean isQualityScorecardReady() { return isReady(DeliverableType.QUALITY_SCORECARD); }
    public boolean isAnomalyListReady() { return isReady(DeliverableType.ANOMALY_LIST); }
    public boolean isMiningFindingsReady() { return isReady(DeliverableType.MINING_FINDINGS); }
    public String getLastAnswerSource() { return lastAnswerSource; }
    public String getLastReportArtifact() { return lastReportArtifact; }
    public String getLastChartArtifact() { return lastChartArtifact; }
    public String getLastSqlSource() { return lastSqlSource; }
    public Map<String, Object> getAttributes() { return attributes; }
    /**
     * The view blocks adding or removing records, but each returned DeliverableRecord is the live
     * instance and can still be changed.
     */
    public Map<DeliverableType, DeliverableRecord> getRecords() {
        return Collections.unmodifiableMap(records);
    }

    public DeliverableRecord getRecord(DeliverableType type) {
        return type != null ? records.get(type) : null;
    }

    /**
     * Reads only the record's ready state, not the flags, so it can disagree with satisfies for
     * flagged types. For example, markDeliverableReady(REPORT, ...) makes isReady(REPORT) true
     * while satisfies(REPORT) stays false until markReportSaved.
     */
    public boolean isReady(DeliverableType type) {
        DeliverableRecord record = type != null ? records.get(type) : null;
        return record != null && record.isReady();
    }

    /**
     * Clears attributes in place rather than replacing the map, so a map obtained earlier from
     * getAttributes stays linked and ends up empty.
     */
    public void reset() {
        this.answerReady = false;
        this.reportDraftReady = false;
        this.reportSaved = false;
        this.chartReady = false;
        this.sqlReady = false;
        this.tableReady = false;
        this.lastAnswerSource = null;
        this.lastReportArtifact = null;
        this.lastChartArtifact = null;
        this.lastSqlSource = null;
        this.attributes.clear();
        this.records.clear();
    }
}
