/*
 * Builds the AgentContext that an agent run works on, keyed by session id. resolveExecutionContext
 * first checks the shared AgentSessionState for a cached context flagged "resumePrepared" and
 * hands it out once. Otherwise it calls buildContext, which picks a connection and loads memory
 * data, and then copies the state saved on the Session into the new context. Saved schemas are
 * also merged into the per-session schema cache kept in AgentSessionState, so that cache is state
 * shared with other users of the same bean. resolveAgentLlmTimeoutMs is separate and turns the
 * configured step timeout into an int millisecond value.
 */
package com.mivelor.server.agent.core.context;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.OutputStyle;
import com.mivelor.server.agent.core.checkpoint.CheckpointManager;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.memory.MemoryManager;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.service.ConnectionService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds the {@link AgentContext} for an execution and restores saved session state into it.
 */
@Component
public class ExecutionContextBuilder {
    private static final Logger log = LoggerFactory.getLogger(ExecutionContextBuilder.class);

    /**
     * Every collaborator except state is null-checked before use, so those may be absent and the
     * matching restore or lookup step is skipped; state is dereferenced directly whenever the
     * session id is not blank.
     */
    private final SessionManager sessionManager;
    private final ConnectionService connectionService;
    private final MemoryManager memoryManager;
    /**
     * Shared per-session store: read for a cached resume context and written through its schema
     * cache when saved schemas are restored.
     */
    private final AgentSessionState state;
    private final AgentAdvancedConfig advancedConfig;
    /**
     * Used only to rebuild a template match from a saved semantic hint snapshot; when null, no
     * template match is restored.
     */
    private final CheckpointManager checkpointManager;

    public ExecutionContextBuilder(
            SessionManager sessionManager,
            ConnectionService connectionService,
            MemoryManager memoryManager,
            AgentSessionState state,
            AgentAdvancedConfig advancedConfig,
            CheckpointManager checkpointManager) {
        this.sessionManager = sessionManager;
        this.connectionService = connectionService;
        this.memoryManager = memoryManager;
        this.state = state;
        this.advancedConfig = advancedConfig;
        this.checkpointManager = checkpointManager;
    }

    /**
     * Resolves the execution context for a session.
     * <p>A context prepared for resuming is reused once; otherwise a fresh context is built
     * and the state saved on the session is restored into it.
     * </p>
     */
    public AgentContext resolveExecutionContext(String sessionId) {
        // A null or blank id gets a context from buildContext alone, with no cache lookup and no
        // session state restored.
        if (sessionId == null || sessionId.isBlank()) {
            return buildContext(sessionId);
        }

        AgentContext cachedContext = state.getSessionContext(sessionId);
        // The flag must be exactly Boolean.TRUE; any other value, including the string "true",
        // falls through to a fresh build.
        if (cachedContext != null && Boolean.TRUE.equals(cachedContext.get("resumePrepared"))) {
            log.info("[ExecutionContextBuilder] Reusing prepared resume context for session: {}", sessionId);
            // Clearing the flag makes the prepared context single-use: the next call for this
            // session builds a new context. The cached object is returned as is, so none of the
            // session restore below is applied to it.
            cachedContext.remove("resumePrepared");
            return cachedContext;
        }

        // buildContext looks the session up again on its own; the lookup below reads schemas,
        // results and routing state from that same session id.
        AgentContext context = buildContext(sessionId);

        // Restore saved schemas and results from the session
        if (sessionManager != null) {
            Session session = sessionManager.getSession(sessionId);
            if (session != null) {
                Map<String, Map<String, Object>> savedSchemas = session.getAccumulatedSchemas();
                if (savedSchemas != null && !savedSchemas.isEmpty()) {
                    context.put("previousSchemas", savedSchemas);
                    // The saved schemas go both into the context and into the session's schema
                    // cache; putAll replaces any cached entry under the same key with the saved
                    // one.
                    Map<String, Map<String, Object>> schemaCache = state.computeSessionSchemas(sessionId);
                    schemaCache.putAll(savedSchemas);
                    log.info("[ExecutionContextBuilder] Loaded {} saved schema(s) from session",
                            Integer.valueOf(savedSchemas.size()));
                }

                List<Map<String, Object>> qr = session.getQueryResults();
                if (qr != null && !qr.isEmpty()) {
                    context.put("previousQueryResults", qr);
                    log.info("[ExecutionContextBuilder] Loaded {} saved query result(s) from session",
                            Integer.valueOf(qr.size()));
                }

                List<Map<String, Object>> ir = session.getIntermediateResults();
                if (ir != null && !ir.isEmpty()) {
                    context.put("previousIntermediateResults", ir);
                    log.info("[ExecutionContextBuilder] Loaded {} saved intermediate result(s) from session",
                            Integer.valueOf(ir.size()));
                }

                List<String> sd = session.getSelectedDomains();
                // Unlike the lists above, selectedDomains is restored even when empty, so an empty
                // saved selection is carried over; only null is skipped.
                if (sd != null) {
                    context.put("selectedDomains", sd);
                    log.info("[ExecutionContextBuilder] Loaded selectedDomains from session: {}", sd);
                }

                // Restore semantic routing state
                if (session.getSemanticPath() != null && !session.getSemanticPath().isBlank()) {
                    context.setSemanticPath(session.getSemanticPath());
                    log.info("[ExecutionContextBuilder] Restored semanticPath from session: {}", session.getSemanticPath());
                }
                if (session.getMatchedDomain() != null && !session.getMatchedDomain().isBlank()) {
                    context.setMatchedDomain(session.getMatchedDomain());
                    log.info("[ExecutionContextBuilder] Restored matchedDomain from session: {}", session.getMatchedDomain());
                }
                if (session.getMatchedScenario() != null && !session.getMatchedScenario().isBlank()) {
                    context.setMatchedScenario(session.getMatchedScenario());
                    log.info("[ExecutionContextBuilder] Restored matchedScenario from session: {}", session.getMatchedScenario());
                }
                if (session.getAnalysisSessionId() != null && !session.getAnalysisSessionId().isBlank()) {
                    context.setAnalysisSessionId(session.getAnalysisSessionId());
                    log.info("[ExecutionContextBuilder] Restored analysisSessionId from session: {}", session.getAnalysisSessionId());
                }
                if (session.getSemanticHintSnapshot() != null && !session.getSemanticHintSnapshot().isEmpty()) {
                    // The snapshot is placed in the context as a new LinkedHashMap rather than as
                    // the session's own map.
                    context.put("semanticHintSnapshot", new LinkedHashMap<>(session.getSemanticHintSnapshot()));
                    Map<String, Object> restoredTemplateMatch = checkpointManager != null
                            ? checkpointManager.buildTemplateMatchFromHintSnapshot(session.getSemanticHintSnapshot())
                            : Map.of();
                    // An empty result, including the Map.of() used when checkpointManager is null,
                    // leaves the template match unset.
                    if (!restoredTemplateMatch.isEmpty()) {
                        context.setTemplateMatch(restoredTemplateMatch);
                    }
                    log.info("[ExecutionContextBuilder] Restored semanticHintSnapshot from session");
                }
                // Task profile and contract are filled only when the context has none yet, so a
                // value already present is not overwritten by the snapshot.
                if (context.getTaskProfile() == null && session.getTaskProfileSnapshot() != null) {
                    context.setTaskProfile(TaskProfile.fromMap(session.getTaskProfileSnapshot()));
                    log.info("[ExecutionContextBuilder] Restored TaskProfile from session snapshot");
                }
                if (context.getCompletionContract() == null && session.getCompletionContractSnapshot() != null) {
                    context.setCompletionContract(CompletionContract.fromMap(session.getCompletionContractSnapshot()));
                    log.info("[ExecutionContextBuilder] Restored CompletionContract from session snapshot");
                }

                // Restore output style from session
                String styleName = session.getOutputStyle();
                // A null or blank style name leaves the context's default output style.
                if (styleName != null && !styleName.isBlank()) {
                    OutputStyle style = OutputStyle.fromName(styleName);
                    context.setOutputStyle(style);
                    log.debug("[ExecutionContextBuilder] Loaded output style from session: {}", styleName);
                }
            }
        }

        return context;
    }

    /**
     * Builds a new AgentContext for the session and binds it to a connection.
     */
    public AgentContext buildContext(String sessionId) {
        AgentContext context = new AgentContext();
        context.setSessionId(sessionId);

        // Prefer the connection bound to the session
        Session session = (sessionManager != null) ? sessionManager.getSession(sessionId) : null;
        if (session != null && session.getConnectionId() != null) {
            context.setConnectionId(session.getConnectionId());
            // The project name is taken from the session as it is, even when null, once a
            // connection id is bound.
            context.setProjectName(session.getProjectName());
            log.info("[ExecutionContextBuilder] Session {} using bound context: connectionId={}, project={}", 
                     sessionId, session.getConnectionId(), session.getProjectName());
        } else {
            // Otherwise fall back to the first connected connection
            if (connectionService != null) {
                // isEmpty is called directly on the result, so listConnections must not return
                // null here.
                List<ConnectionResponse> connections = connectionService.listConnections();
                if (!connections.isEmpty()) {
                    ConnectionResponse conn = connections.stream()
                            .filter(c -> c.isConnected())
                            .findFirst()
                            .orElse(null);
                    if (conn != null) {
                        context.setConnectionId(conn.getId());
                        context.setProjectName(conn.getProject());
                        log.debug("[ExecutionContextBuilder] Session {} using default connection: {}, project: {}", 
                                 sessionId, conn.getId(), conn.getProject());
                    } else {
                        log.warn("[ExecutionContextBuilder] No active connection found for session {}", sessionId);
                    }
                } else {
                    log.warn("[ExecutionContextBuilder] No connections available for session {}", sessionId);
                }
            }
        }

        // Load user preferences and table contexts from memory
        if (memoryManager != null) {
            // Any exception from memory is logged at debug and swallowed, so the context is still
            // returned; preferences set before a failing table lookup stay in the context.
            try {
                String pref = memoryManager.getPreferences();
                if (pref != null) context.put("preferences", pref);

                List<Map<String, Object>> tables = memoryManager.getTableContexts();
                // A null or empty table list leaves the context's table contexts untouched.
                if (tables != null && !tables.isEmpty()) context.setTableContexts(tables);
            } catch (Exception e) {
                log.debug("[ExecutionContextBuilder] Failed to load memory context: {}", e.getMessage());
            }
        }

        return context;
    }

    /**
     * Returns the step timeout in milliseconds, defaulting to 120000 when no config is present or
     * the configured value is zero or negative. Example: 0 gives 120000, 30000 stays 30000, and
     * 3000000000 is clamped to 2147483647 before the cast so it cannot wrap negative.
     */
    public int resolveAgentLlmTimeoutMs() {
        long configuredTimeoutMs = advancedConfig != null ? advancedConfig.getStepTimeoutMs() : 120000L;
        if (configuredTimeoutMs <= 0) {
            configuredTimeoutMs = 120000L;
        }
        return (int) Math.min(Integer.MAX_VALUE, configuredTimeoutMs);
    }
}
