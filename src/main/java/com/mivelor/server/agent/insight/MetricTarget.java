/*
 * Pairs a metric id with a change direction and writes both to a map whose keys match the property
 * names, so Jackson can rebuild the object from that map.
 */
package com.mivelor.server.agent.insight;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * The metric a question asks about and the direction of change it names. Stored inside the
 * session snapshot through toMap and read back by Jackson.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetricTarget {

    private String metricId;
    private ChangeType changeType;

    /**
     * Used by Jackson when it reads a snapshot; both fields stay null until they are set.
     */
    public MetricTarget() {}

    public MetricTarget(String metricId, ChangeType changeType) {
        this.metricId = metricId;
        this.changeType = changeType;
    }

    public String getMetricId() { return metricId; }
    public void setMetricId(String metricId) { this.metricId = metricId; }

    public ChangeType getChangeType() { return changeType; }
    public void setChangeType(ChangeType changeType) { this.changeType = changeType; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("metricId", metricId);
        // Written as the enum name; a null change type is kept as a null value rather than
        // dropped.
        map.put("changeType", changeType != null ? changeType.name() : null);
        return map;
    }
}
