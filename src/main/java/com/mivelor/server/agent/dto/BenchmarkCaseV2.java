/*
 * Describes one benchmark case: a question with its connection, project, domain and feature-flag
 * context, plus expected routing results. It also holds optional expectations about SQL, row
 * counts, columns, turns, clarifications, final answer text, stream size, latency, tokens and
 * schema size. Apart from requiresEndToEnd, all members are plain getters and setters.
 * requiresEndToEnd uses the run mode and which expectations are set to decide whether the case
 * needs a full session run rather than a routing check alone.
 */
package com.mivelor.server.agent.dto;

import java.util.List;
import java.util.Map;

public class BenchmarkCaseV2 {
    /**
     * ROUTING_ONLY is the field default; SESSION_E2E makes requiresEndToEnd true whatever else is
     * set.
     */
    public enum RunMode { ROUTING_ONLY, SESSION_E2E }

    private String id;
    private String category;
    private String description;
    private String question;
    private String connectionId;
    private String project;
    private List<String> selectedDomains;
    private Map<String, Object> featureFlags;

    /**
     * requiresEndToEnd never reads expectedRouteKind or expectedSkill, so a case that sets only
     * these two stays routing-only.
     */
    private String expectedRouteKind;
    private String expectedSkill;
    private String expectedSqlPattern;
    /**
     * Numeric expectations use 0 to mean unset. The defaults are 0 and requiresEndToEnd tests each
     * with > 0, so a negative value also counts as unset.
     */
    private int expectedMinRowCount;
    private int expectedMaxRowCount;
    private List<String> expectedColumns;
    private String expectedBehavior;
    private int expectedTurnCount;
    private int expectedMaxTurns;
    private int expectedClarificationCount;
    private List<String> expectedFinalAnswerContains;
    private int expectedMaxSseBytes;
    private long latencyBudgetMs;
    private int tokenBudget;
    private int schemaTableCount;
    /**
     * Tags, selectedDomains, featureFlags, category and description play no part in
     * requiresEndToEnd.
     */
    private List<String> tags;
    /**
     * setRunMode accepts null. The mode test is then false, and the expectation checks alone
     * decide.
     */
    private RunMode runMode = RunMode.ROUTING_ONLY;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getQuestion() { return question; }
    public void setQuestion(String question) { this.question = question; }
    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }
    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }
    public List<String> getSelectedDomains() { return selectedDomains; }
    public void setSelectedDomains(List<String> selectedDomains) { this.selectedDomains = selectedDomains; }
    public Map<String, Object> getFeatureFlags() { return featureFlags; }
    public void setFeatureFlags(Map<String, Object> featureFlags) { this.featureFlags = featureFlags; }
    public String getExpectedRouteKind() { return expectedRouteKind; }
    public void setExpectedRouteKind(String expectedRouteKind) { this.expectedRouteKind = expectedRouteKind; }
    public String getExpectedSkill() { return expectedSkill; }
    public void setExpectedSkill(String expectedSkill) { this.expectedSkill = expectedSkill; }
    public String getExpectedSqlPattern() { return expectedSqlPattern; }
    public void setExpectedSqlPattern(String expectedSqlPattern) { this.expectedSqlPattern = expectedSqlPattern; }
    public int getExpectedMinRowCount() { return expectedMinRowCount; }
    public void setExpectedMinRowCount(int expectedMinRowCount) { this.expectedMinRowCount = expectedMinRowCount; }
    public int getExpectedMaxRowCount() { return expectedMaxRowCount; }
    public void setExpectedMaxRowCount(int expectedMaxRowCount) { this.expectedMaxRowCount = expectedMaxRowCount; }
    public List<String> getExpectedColumns() { return expectedColumns; }
    public void setExpectedColumns(List<String> expectedColumns) { this.expectedColumns = expectedColumns; }
    public String getExpectedBehavior() { return expectedBehavior; }
    public void setExpectedBehavior(String expectedBehavior) { this.expectedBehavior = expectedBehavior; }
    public int getExpectedTurnCount() { return expectedTurnCount; }
    public void setExpectedTurnCount(int expectedTurnCount) { this.expectedTurnCount = expectedTurnCount; }
    public int getExpectedMaxTurns() { return expectedMaxTurns; }
    public void setExpectedMaxTurns(int expectedMaxTurns) { this.expectedMaxTurns = expectedMaxTurns; }
    public int getExpectedClarificationCount() { return expectedClarificationCount; }
    public void setExpectedClarificationCount(int expectedClarificationCount) { this.expectedClarificationCount = expectedClarificationCount; }
    public List<String> getExpectedFinalAnswerContains() { return expectedFinalAnswerContains; }
    public void setExpectedFinalAnswerContains(List<String> expectedFinalAnswerContains) { this.expectedFinalAnswerContains = expectedFinalAnswerContains; }
    public int getExpectedMaxSseBytes() { return expectedMaxSseBytes; }
    public void setExpectedMaxSseBytes(int expectedMaxSseBytes) { this.expectedMaxSseBytes = expectedMaxSseBytes; }
    public long getLatencyBudgetMs() { return latencyBudgetMs; }
    public void setLatencyBudgetMs(long latencyBudgetMs) { this.latencyBudgetMs = latencyBudgetMs; }
    public int getTokenBudget() { return tokenBudget; }
    public void setTokenBudget(int tokenBudget) { this.tokenBudget = tokenBudget; }
    public int getSchemaTableCount() { return schemaTableCount; }
    public void setSchemaTableCount(int schemaTableCount) { this.schemaTableCount = schemaTableCount; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }
    public RunMode getRunMode() { return runMode; }
    public void setRunMode(RunMode runMode) { this.runMode = runMode; }

    /**
     * Returns true when any end-to-end expectation is present: strings only when non-blank, lists
     * only when non-empty, numbers only when positive. For example, with ROUTING_ONLY,
     * expectedSqlPattern "  ", an empty expectedColumns list and latencyBudgetMs 500, the result
     * is true because of the latency budget alone; with latencyBudgetMs 0 it is false.
     */
    public boolean requiresEndToEnd() {
        return runMode == RunMode.SESSION_E2E
            || (expectedSqlPattern != null && !expectedSqlPattern.isBlank())
            || expectedMinRowCount > 0 || expectedMaxRowCount > 0
            || (expectedColumns != null && !expectedColumns.isEmpty())
            || (expectedBehavior != null && !expectedBehavior.isBlank())
            || expectedTurnCount > 0 || expectedMaxTurns > 0
            || expectedClarificationCount > 0
            || (expectedFinalAnswerContains != null && !expectedFinalAnswerContains.isEmpty())
            || expectedMaxSseBytes > 0 || latencyBudgetMs > 0 || tokenBudget > 0 || schemaTableCount > 0;
    }
}
