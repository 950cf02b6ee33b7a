/*
 * Carries one agent-memory inbox event as a Jackson-mapped bean. The no-arg constructor and the
 * setters let a reader fill it from one inbox line. The four-argument constructor and
 * tableDiscovered build new events stamped with the current instant. Unknown properties in a line
 * are ignored, so extra fields do not fail a read.
 */
package com.mivelor.server.agent.memory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One line of the memory inbox (memory/agent/inbox/<date>.ndjson). Consolidation groups events by
 * topicId, whose prefix before ':' names the memory type, e.g. "table:sales.orders".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentMemoryEvent {

    private String topicId;
    private String event;
    private Map<String, Object> data;
    private String sessionId;
    /** ISO-8601 instant the event was created. */
    private String timestamp;

    /**
     * Used when deserializing; timestamp stays null until a setter or the JSON fills it.
     */
    public AgentMemoryEvent() {}

    public AgentMemoryEvent(String topicId, String event, Map<String, Object> data, String sessionId) {
        this.topicId = topicId;
        this.event = event;
        this.data = data;
        this.sessionId = sessionId;
        // Instant.toString gives the UTC ISO-8601 form, ending in Z, which matches the field's
        // contract.
        this.timestamp = Instant.now().toString();
    }

    /**
     * A table seen during a session. data carries project, table and schema, the keys consolidation
     * reads to name and describe the table topic.
     */
    public static AgentMemoryEvent tableDiscovered(String project, String table, Map<String, Object> schema, String sessionId) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("project", project);
        data.put("table", table);
        // A null schema is stored as an empty immutable map, so a reader of data never finds null
        // under this key.
        data.put("schema", schema != null ? schema : Map.of());
        // The id is table:<project>.<table>; e.g. project sales and table orders give
        // table:sales.orders. A null project or table is concatenated as the text null.
        return new AgentMemoryEvent("table:" + project + "." + table, "table_discovered", data, sessionId);
    }

    public String getTopicId() { return topicId; }
    public void setTopicId(String topicId) { this.topicId = topicId; }

    public String getEvent() { return event; }
    public void setEvent(String event) { this.event = event; }

    public Map<String, Object> getData() { return data; }
    public void setData(Map<String, Object> data) { this.data = data; }

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
}
