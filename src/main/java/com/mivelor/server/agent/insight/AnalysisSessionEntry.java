/*
 * Builds flat, typed records for an analysis session, each holding a type name from
 * AnalysisSessionEntryType, a uuid, an optional parent uuid, the owning session id, a timestamp
 * and a data map. The static factories fill these fields for each kind. Hypotheses and evidence
 * are converted into maps with a shared Jackson ObjectMapper, while conclusion, metadata and
 * provenance maps are stored as given. A tombstone entry records another entry's uuid under the
 * data key deletedUuid, which isTombstone and getDeletedUuid read back.
 */
package com.mivelor.server.agent.insight;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisSessionEntry {

    /**
     * A shared mapper used only for convertValue; the Jackson annotations on Hypothesis and
     * Evidence decide which of their properties end up in the data map.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private String type;

    private String uuid;

    private String parentUuid;

    private Long timestamp;

    private String sessionId;

    private Map<String, Object> data;

    public AnalysisSessionEntry() {
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getParentUuid() {
        return parentUuid;
    }

    public void setParentUuid(String parentUuid) {
        this.parentUuid = parentUuid;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }


    /**
     * The session id doubles as the uuid, the timestamp is the given start time rather than now,
     * and the meta map is stored by reference.
     */
    public static AnalysisSessionEntry sessionMeta(String sessionId, long startedAt, Map<String, Object> meta) {
        AnalysisSessionEntry entry = new AnalysisSessionEntry();
        entry.setType(AnalysisSessionEntryType.SESSION_META.getTypeName());
        entry.setUuid(sessionId);
        entry.setTimestamp(startedAt);
        entry.setSessionId(sessionId);
        entry.setData(meta);
        return entry;
    }

    /**
     * The uuid is the hypothesis id and the timestamp is the current time. Because the data map
     * comes from a Jackson conversion, later changes to the hypothesis object do not reach it.
     */
    public static AnalysisSessionEntry hypothesis(String sessionId, Hypothesis hypothesis) {
        AnalysisSessionEntry entry = new AnalysisSessionEntry();
        entry.setType(AnalysisSessionEntryType.HYPOTHESIS.getTypeName());
        entry.setUuid(hypothesis.getId());
        entry.setTimestamp(System.currentTimeMillis());
        entry.setSessionId(sessionId);
        entry.setData(OBJECT_MAPPER.convertValue(hypothesis, new TypeReference<Map<String, Object>>() {
        }));
        return entry;
    }

    public static AnalysisSessionEntry evidence(String sessionId, Evidence evidence) {
        AnalysisSessionEntry entry = new AnalysisSessionEntry();
        entry.setType(AnalysisSessionEntryType.EVIDENCE.getTypeName());
        entry.setUuid(evidence.getId());
        entry.setTimestamp(System.currentTimeMillis());
        entry.setSessionId(sessionId);
        entry.setData(OBJECT_MAPPER.convertValue(evidence, new TypeReference<Map<String, Object>>() {
        }));
        return entry;
    }

    /**
     * Keyed by the analysis id rather than the session id, and the conclusion map is stored as
     * given.
     */
    public static AnalysisSessionEntry conclusion(String sessionId, String analysisId, Map<String, Object> conclusionData) {
        AnalysisSessionEntry entry = new AnalysisSessionEntry();
        entry.setType(AnalysisSessionEntryType.CONCLUSION.getTypeName());
        entry.setUuid(analysisId);
        entry.setTimestamp(System.currentTimeMillis());
        entry.setSessionId(sessionId);
        entry.setData(conclusionData);
        return entry;
    }

    /**
     * Reads id and parentUuid from the data map itself. Missing keys leave them null, a non-string
     * value throws ClassCastException, and the whole map, including those keys, is kept as data.
     */
    public static AnalysisSessionEntry provenanceNode(String sessionId, Map<String, Object> provenanceData) {
        AnalysisSessionEntry entry = new AnalysisSessionEntry();
        entry.setType(AnalysisSessionEntryType.PROVENANCE_NODE.getTypeName());
        entry.setUuid((String) provenanceData.get("id"));
        entry.setParentUuid((String) provenanceData.get("parentUuid"));
        entry.setTimestamp(System.currentTimeMillis());
        entry.setSessionId(sessionId);
        entry.setData(provenanceData);
        return entry;
    }

    public static AnalysisSessionEntry tombstone(String sessionId, String deletedUuid) {
        AnalysisSessionEntry entry = new AnalysisSessionEntry();
        entry.setType(AnalysisSessionEntryType.TOMBSTONE.getTypeName());
        // The uuid is built from the current millisecond, so two tombstones created in the same
        // millisecond share a uuid.
        entry.setUuid("tombstone_" + System.currentTimeMillis());
        entry.setTimestamp(System.currentTimeMillis());
        entry.setSessionId(sessionId);
        // Map.of gives an immutable map and throws NullPointerException for a null deletedUuid.
        entry.setData(Map.of("deletedUuid", deletedUuid));
        return entry;
    }


    /**
     * Compares the type name exactly and case-sensitively, unlike fromTypeName, which ignores
     * case.
     */
    public boolean isTombstone() {
        return AnalysisSessionEntryType.TOMBSTONE.getTypeName().equals(type);
    }

    /**
     * Returns null for entries that are not tombstones or that have no data. String.valueOf
     * converts whatever value is stored, such as one read back from JSON.
     */
    public String getDeletedUuid() {
        if (!isTombstone() || data == null) {
            return null;
        }
        Object deletedUuid = data.get("deletedUuid");
        return deletedUuid != null ? String.valueOf(deletedUuid) : null;
    }
}
