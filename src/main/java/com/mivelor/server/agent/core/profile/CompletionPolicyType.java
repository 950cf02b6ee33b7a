/*
 * Enumerates completion policies and answers, for each one, whether it needs a report, a chart or
 * evidence.
 */
package com.mivelor.server.agent.core.profile;

public enum CompletionPolicyType {
    ANSWER_COMPLETE,
    REPORT_REQUIRED,
    CHART_REQUIRED,
    EVIDENCE_REQUIRED,
    QUALITY_ASSESSMENT_REQUIRED,
    ANOMALY_ANALYSIS_REQUIRED,
    MINING_FINDINGS_REQUIRED,
    REPORT_AND_CHART_REQUIRED,
    COMPOSITE;

    public boolean requiresReport() {
        return this == REPORT_REQUIRED || this == REPORT_AND_CHART_REQUIRED;
    }

    public boolean requiresChart() {
        return this == CHART_REQUIRED || this == REPORT_AND_CHART_REQUIRED;
    }

    /**
     * COMPOSITE counts as evidence-requiring, while ANSWER_COMPLETE and the report or chart
     * policies return false here.
     */
    public boolean requiresEvidence() {
        return this == EVIDENCE_REQUIRED
                || this == QUALITY_ASSESSMENT_REQUIRED
                || this == ANOMALY_ANALYSIS_REQUIRED
                || this == MINING_FINDINGS_REQUIRED
                || this == COMPOSITE;
    }
}
