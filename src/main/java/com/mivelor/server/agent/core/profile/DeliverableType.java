/*
 * Enumerates the kinds of output an agent run can deliver, with predicates that group them into
 * persisted, visual and evidence-like kinds.
 */
package com.mivelor.server.agent.core.profile;

public enum DeliverableType {
    ANSWER,
    EVIDENCE_SET,
    REPORT,
    CHART,
    QUALITY_SCORECARD,
    ANOMALY_LIST,
    MINING_FINDINGS,
    SQL,
    TABLE,
    CHECKLIST,
    PATCH;

    public boolean requiresPersistence() {
        return this == REPORT || this == PATCH || this == QUALITY_SCORECARD;
    }

    public boolean isVisualization() {
        return this == CHART;
    }

    /**
     * These four are the types DeliverableTracker checks through its per-type records rather than
     * through boolean flags.
     */
    public boolean isEvidenceLike() {
        return this == EVIDENCE_SET
                || this == QUALITY_SCORECARD
                || this == ANOMALY_LIST
                || this == MINING_FINDINGS;
    }
}
