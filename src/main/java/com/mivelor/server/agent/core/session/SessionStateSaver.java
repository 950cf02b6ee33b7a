/*
 * Records the outcome of a finished ReAct run in the session store. saveSessionState first sets
 * the status ("completed" or "failed") with goal, result and error through updateSession. It then
 * applies one session mutation that merges the schemas held in AgentSessionState, copies
 * successful executeQuery observations that carry rows, stores the summaries from
 * extractIntermediateResultSummaries and appends the result text as an assistant message. A
 * successful run with a non-null result is then handed to MemoryManager. Null sessionManager or
 * memoryManager skips their steps, and any exception is logged and swallowed, so steps already
 * applied stay applied.
 */
package com.mivelor.server.agent.core.session;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.memory.MemoryManager;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Session state persistence for the agent.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li>Save session state (schemas, query results, intermediate results) after ReAct execution</li>
 *   <li>Extract intermediate result summaries from ReAct steps</li>
 *   <li>Extract and save memory from successful execution</li>
 * </ul>
 */
@Component
public class SessionStateSaver {

    private static final Logger log = LoggerFactory.getLogger(SessionStateSaver.class);

    private final SessionManager sessionManager;
    private final AgentSessionState state;
    private final MemoryManager memoryManager;

    public SessionStateSaver(SessionManager sessionManager,
                            AgentSessionState state,
                            MemoryManager memoryManager) {
        this.sessionManager = sessionManager;
        this.state = state;
        this.memoryManager = memoryManager;
    }

    /**
     * Save session state after ReAct execution completes.
     * Persists all discovered schemas and execution results to the session.
     *
     * <p>Also extracts query results and intermediate results from ReAct steps.</p>
     *
     * @param sessionId Session identifier
     * @param context Agent context
     * @param result ReAct execution result
     */
    public void saveSessionState(String sessionId, AgentContext context, ReActResult result) {
        // A null result or context throws inside this block and ends up only as a warning, so
        // callers never see a failure from this method.
        try {
            // Update session status and result
            String status = result.isSuccess() ? "completed" : "failed";
            // The "error" key is added only when the result has an error, so successful runs do
            // not write a null error into the session update.
            Map<String, Object> updates = new HashMap<>();
            updates.put("goal", context.getGoal());
            updates.put("result", result.getResult());

            if (result.getError() != null) {
                updates.put("error", result.getError());
            }

            if (sessionManager != null) {
                sessionManager.updateSession(sessionId, status, updates);
            }

            // Also save all discovered schemas from session state
            Map<String, Map<String, Object>> schemas = state.getSessionSchemas(sessionId);
            // Computed before the mutation so the same list is both stored in the session and
            // counted in the log below.
            List<Map<String, Object>> intermediateSummaries = extractIntermediateResultSummaries(result);

            if (sessionManager != null) {
                // All session edits go through one mutation callback; the log lines below run only
                // when it returns a non-null session.
                Session session = sessionManager.applySessionMutation(sessionId, current -> {
                    if (schemas != null && !schemas.isEmpty()) {
                        for (Map.Entry<String, Map<String, Object>> entry : schemas.entrySet()) {
                            current.addSchema(entry.getKey(), entry.getValue());
                        }
                    }

                    if (result.getSteps() != null) {
                        for (ReActResult.ReActStep step : result.getSteps()) {
                            // Steps with no observation or a failed one are skipped, the same
                            // filter used by extractIntermediateResultSummaries.
                            if (step.getObservation() == null || !step.getObservation().isSuccess()) {
                                continue;
                            }

                            Object obsResult = step.getObservation().getResult();
                            // Only map observations can be checked for the "rows" key; any other
                            // result type is ignored here.
                            if (!(obsResult instanceof Map)) {
                                continue;
                            }

                            @SuppressWarnings("unchecked")
                            Map<String, Object> resultMap = (Map<String, Object>) obsResult;
                            // With no action the tool is null, which never equals "executeQuery",
                            // so such steps are never stored as query results.
                            String tool = step.getAction() != null ? step.getAction().getTool() : null;

                            // The copy always has the same five keys plus a timestamp; a missing
                            // key is stored as null, e.g. a result with sql and rows but no
                            // columns gives "columns" = null.
                            if ("executeQuery".equals(tool) && resultMap.containsKey("rows")) {
                                Map<String, Object> queryResult = new LinkedHashMap<>();
                                queryResult.put("sql", resultMap.get("sql"));
                                queryResult.put("columns", resultMap.get("columns"));
                                queryResult.put("rows", resultMap.get("rows"));
                                queryResult.put("rowCount", resultMap.get("rowCount"));
                                // This is the save time, not the time the query ran.
                                queryResult.put("timestamp", System.currentTimeMillis());
                                current.addQueryResult(queryResult);
                            }
                        }
                    }

                    // The list replaces the session's intermediate results only when non-empty, so
                    // a run with no successful steps leaves earlier ones in place.
                    if (!intermediateSummaries.isEmpty()) {
                        current.setIntermediateResults(intermediateSummaries);
                    }

                    // Null or blank result text adds no assistant message.
                    if (result.getResult() != null && !result.getResult().isBlank()) {
                        current.addMessage("assistant", result.getResult());
                    }
                });

                if (session != null) {
                    if (schemas != null && !schemas.isEmpty()) {
                        log.info("[SessionStateSaver] Saved {} schema(s) to session", schemas.size());
                    }

                    if (!intermediateSummaries.isEmpty()) {
                        log.info("[SessionStateSaver] Saved {} intermediate result summaries to session",
                            intermediateSummaries.size());
                    }
                }
            }

            // Extract and save memory after successful execution
            if (memoryManager != null && result.isSuccess() && result.getResult() != null) {
                // Only runs on success; a failed run or null result saves no memory.
                memoryManager.extractAndSaveMemory(sessionId, context.getGoal(), String.valueOf(result.getResult()));
            }

        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            log.warn("[SessionStateSaver] Failed to save session state: {}", e.getMessage());
        }
    }

    /**
     * Extract summaries of intermediate results from ReAct steps,
     * without storing full datasets.
     *
     * @param result ReAct execution result
     * @return List of lightweight result summaries
     */
    public List<Map<String, Object>> extractIntermediateResultSummaries(ReActResult result) {
        // Always returns a mutable list, empty when the result has no steps.
        List<Map<String, Object>> summaries = new ArrayList<>();
        if (result.getSteps() == null) {
            return summaries;
        }

        for (ReActResult.ReActStep step : result.getSteps()) {
            if (step.getObservation() == null || !step.getObservation().isSuccess()) {
                continue;
            }

            Map<String, Object> summary = new LinkedHashMap<>();
            // Here a missing action is recorded as "unknown", while saveSessionState treats it as
            // null.
            String tool = step.getAction() != null ? step.getAction().getTool() : "unknown";
            summary.put("tool", tool);
            // Always true, since failed observations were skipped above.
            summary.put("success", true);

            Object obsResult = step.getObservation().getResult();
            if (obsResult instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = (Map<String, Object>) obsResult;
                // Only rowCount, tableName and sql are copied and only when present; rows
                // themselves are never copied, keeping summaries small.
                if (resultMap.containsKey("rowCount")) {
                    summary.put("rowCount", resultMap.get("rowCount"));
                }
                if (resultMap.containsKey("tableName")) {
                    summary.put("tableName", resultMap.get("tableName"));
                }
                if (resultMap.containsKey("sql")) {
                    summary.put("sql", resultMap.get("sql"));
                }
            }

            // A successful step with a non-map result still yields a summary holding just tool and
            // success.
            summaries.add(summary);
        }

        return summaries;
    }

}
