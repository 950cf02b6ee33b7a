package com.mivelor.server.agent.core.session;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.insight.AgentInsightContext;
import com.mivelor.server.agent.insight.AnalysisSession;
import com.mivelor.server.agent.insight.Hypothesis;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.knowledge.SemanticHintBundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Semantic hint synchronization between {@link SemanticHintBundle} and AgentContext.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li>Inject hint bundle into AgentContext (templateMatch, verifiedQueryHints)</li>
 *   <li>Sync hint path / generic path to Session metadata</li>
 *   <li>Clear semantic hint state from AgentContext</li>
 *   <li>Persist semanticHintSnapshot to Session</li>
 *   <li>Link investigation hypotheses to plan steps via check IDs</li>
 * </ul>
 */
@Component
public class SemanticHintSyncService {

    private static final Logger log = LoggerFactory.getLogger(SemanticHintSyncService.class);

    private final SessionManager sessionManager;

    public SemanticHintSyncService(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Inject semantic hint bundle into AgentContext for downstream consumption.
     * Sets templateMatch and semanticHintSnapshot in AgentContext.
     */
    public void injectHintsToContext(SemanticHintBundle hints, AgentContext context) {
        // A missing bundle or context leaves both the context and the session untouched.
        if (hints == null || context == null) {
            return;
        }

        // Inject into templateMatch
        java.util.Map<String, Object> templateMatch = hints.toTemplateMatch();
        // Empty term and reason lists are left out of templateMatch rather than stored as empty
        // entries.
        if (!hints.getTerms().isEmpty()) {
            templateMatch.put("terms", hints.getTerms());
        }
        if (!hints.getTableSelectionReasons().isEmpty()) {
            templateMatch.put("tableSelectionReasons", hints.getTableSelectionReasons());
        }
        context.setTemplateMatch(templateMatch);

        // The same snapshot also goes to the session below; buildTemplateMatchFromHintSnapshot
        // turns such a snapshot back into a templateMatch.
        context.put("semanticHintSnapshot", hints.toMap());
        // Absent fields leave any earlier hintPreferredTable or verifiedQueryHints value in place;
        // only clearSemanticHintState removes these keys.
        if (hints.getPreferredFactTable() != null) {
            context.put("hintPreferredTable", hints.getPreferredFactTable());
        }
        if (hints.getVerifiedQueryHints() != null && !hints.getVerifiedQueryHints().isEmpty()) {
            context.put("verifiedQueryHints", hints.getVerifiedQueryHints());
        }

        persistSemanticHintSnapshot(context, hints.toMap());
    }

    /**
     * Sync semantic hint path to Session metadata.
     */
    public void syncHintPathToSession(AgentContext context, SemanticHintBundle hints) {
        // Without a session manager or session id there is nothing to update. Failures are logged
        // and never reach the caller.
        if (sessionManager == null || context == null || context.getSessionId() == null) {
            return;
        }
        try {
            // true marks the hint path; the pack and scenario ids come from the bundle.
            sessionManager.setSemanticState(
                    context.getSessionId(),
                    true,
                    "semantic_hint_path",
                    hints.getPackId(),
                    hints.getScenarioId(),
                    null
            );
        } catch (Exception e) {
            log.warn("[SemanticHintSync] Failed to sync hint path: {}", e.getMessage());
        }
    }

    /**
     * Sync generic path (no hint) to Session metadata.
     */
    public void syncGenericPathToSession(AgentContext context) {
        if (sessionManager == null || context == null || context.getSessionId() == null) {
            return;
        }
        try {
            // Generic path: flag false and no pack or scenario id.
            sessionManager.setSemanticState(
                    context.getSessionId(),
                    false,
                    "generic_agent_path",
                    null,
                    null,
                    null
            );
            log.debug("[SemanticHintSync] Synced generic path to session: sessionId={}", context.getSessionId());
        } catch (Exception e) {
            log.warn("[SemanticHintSync] Failed to sync generic path to session: {}", e.getMessage());
        }
    }

    /**
     * Clear semantic hint state from the context and the persisted session snapshot.
     */
    public void clearSemanticHintState(AgentContext context) {
        if (context == null) {
            return;
        }

        // Removes exactly the keys injectHintsToContext may set, then resets templateMatch to an
        // empty map instead of dropping the key.
        context.remove("semanticHintSnapshot");
        context.remove("hintPreferredTable");
        context.remove("verifiedQueryHints");
        context.put("templateMatch", new LinkedHashMap<String, Object>());
        // A null snapshot clears the copy stored on the session.
        persistSemanticHintSnapshot(context, null);
    }

    /**
     * Persist semantic hint snapshot to Session.
     */
    public void persistSemanticHintSnapshot(AgentContext context, Map<String, Object> snapshot) {
        // Same guard as the sync methods: no manager, context or session id means no write, and
        // write errors are only logged.
        if (sessionManager == null || context == null || context.getSessionId() == null) {
            return;
        }
        try {
            // The change goes through the manager's mutation callback rather than replacing the
            // session.
            sessionManager.applySessionMutation(context.getSessionId(), session ->
                    session.setSemanticHintSnapshot(snapshot));
        } catch (Exception e) {
            log.warn("[SemanticHintSync] Failed to persist semanticHintSnapshot: {}", e.getMessage());
        }
    }

    /**
     * Build template match context from an existing semantic hint snapshot.
     */
    public Map<String, Object> buildTemplateMatchFromHintSnapshot(Map<String, Object> snapshot) {
        // Returns an empty immutable map for null or empty input, and also when the snapshot
        // yields no template fields.
        if (snapshot == null || snapshot.isEmpty()) {
            return Collections.emptyMap();
        }

        SemanticHintBundle hints = SemanticHintBundle.fromMap(snapshot);
        Map<String, Object> templateMatch = hints.toTemplateMatch();
        if (templateMatch.isEmpty()) {
            return Collections.emptyMap();
        }
        return templateMatch;
    }

    // ═══════════════════════════════════════════════════════════════
    // Investigation Hypothesis ↔ Plan Step Linking
    // ═══════════════════════════════════════════════════════════════

    /**
     * Link investigation hypotheses to plan steps via verificationQueryId ↔ checkId mapping.
     *
     * <p>Populates the hypothesisId field in PlanStep by matching:
     * <ul>
     *   <li>Hypothesis.verificationQueryId → PlanStep.checkId</li>
     * </ul>
     * </p>
     *
     * @param plan The execution plan with steps (containing checkId from verificationQueryId)
     * @param investigation The analysis session investigation with hypotheses
     */
    public void linkHypothesesToPlanSteps(ExecutionPlan plan, AnalysisSession investigation) {
        // A missing plan, investigation, hypothesis list or step list makes this a no-op, and
        // existing step links stay as they are.
        if (plan == null || investigation == null || investigation.getHypotheses() == null) {
            return;
        }

        List<ExecutionPlan.PlanStep> steps = plan.getSteps();
        if (steps == null) {
            return;
        }

        // Build mapping from checkId (verificationQueryId) to hypothesisId
        Map<String, String> checkToHypothesis = new HashMap<>();
        // Hypotheses without a verificationQueryId cannot be linked. If two share one id, the
        // later hypothesis in the list wins.
        for (Hypothesis h : investigation.getHypotheses()) {
            if (h.getVerificationQueryId() != null) {
                checkToHypothesis.put(h.getVerificationQueryId(), h.getId());
            }
        }

        // Link steps to hypotheses
        int linked = 0;
        // Steps whose checkId has no matching hypothesis keep their current hypothesisId.
        for (ExecutionPlan.PlanStep step : steps) {
            if (step.getCheckId() != null && checkToHypothesis.containsKey(step.getCheckId())) {
                step.setHypothesisId(checkToHypothesis.get(step.getCheckId()));
                linked++;
                log.debug("[SemanticHintSync] Linked hypothesis {} to step {} via checkId {}",
                        step.getHypothesisId(), step.getId(), step.getCheckId());
            }
        }

        // "total checks" counts distinct verificationQueryIds and can be lower than the hypothesis
        // count. For example, 3 hypotheses, one without an id and two sharing one id, give 1
        // check.
        log.info("[SemanticHintSync] Linked {} hypotheses to plan steps (total hypotheses: {}, total checks: {})",
                linked, investigation.getHypotheses().size(), checkToHypothesis.size());
    }

    /**
     * Build AgentInsightContext from AgentContext.
     *
     * <p>Copies session, connection, and project info from AgentContext
     * into a new AgentInsightContext.</p>
     *
     * @param context The agent context
     * @return AgentInsightContext, or null if context is null
     */
    public AgentInsightContext buildInsightContext(AgentContext context) {
        if (context == null) {
            return null;
        }

        // Only session, connection and project are copied; every other insight field keeps its
        // default.
        AgentInsightContext insightContext = new AgentInsightContext();
        insightContext.setSessionId(context.getSessionId());
        insightContext.setConnectionId(context.getConnectionId());
        insightContext.setProject(context.getProjectName());

        return insightContext;
    }
}
