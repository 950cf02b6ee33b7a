/*
 * Chooses, for a user goal, between a semantic plan built from hints over the context's selected
 * domains and no plan at all, and records the outcome on the AgentContext. The light path asks
 * SemanticPlanBuilder for hints and a plan, and it keeps only plans with at most one query step.
 * The full path also syncs the chosen semantic path into the session through
 * SemanticHintSyncService. It may start an AipLogic analysis session and record its provenance,
 * and it emits planning events through the event consumer and PlanOptimizer. Both methods return
 * null when no semantic plan applies.
 */
package com.mivelor.server.agent.core.planning;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.session.SemanticHintSyncService;
import com.mivelor.server.agent.insight.AgentInsightContext;
import com.mivelor.server.agent.insight.AipLogicIntegrationService;
import com.mivelor.server.agent.insight.AnalysisSession;
import com.mivelor.server.agent.insight.ProvenanceGraph;
import com.mivelor.server.agent.insight.ProvenanceTracker;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.knowledge.SemanticHintBundle;
import com.mivelor.server.knowledge.SemanticPlanBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Semantic Plan Router - 语义计划路由器
 *
 * 职责：
 * - tryBuildSemanticSimpleDirectPlan() 语义优先简单问题快车道
 * - tryBuildDeterministicSemanticPlan() PlayBook 结构化计划路由（含 AipLogic 集成）
 */
@Component
public class SemanticPlanRouter {

    private static final Logger log = LoggerFactory.getLogger(SemanticPlanRouter.class);

    private final SemanticPlanBuilder semanticPlanBuilder;
    private final SemanticHintSyncService semanticHintSyncService;
    private final AipLogicIntegrationService aipLogicService;
    private final ProvenanceTracker provenanceTracker;
    private final SessionManager sessionManager;
    private final PlanOptimizer planOptimizer;

    /**
     * All collaborators are injected. The builder, AipLogic, provenance and session manager are
     * null-checked later. semanticHintSyncService and planOptimizer are called unconditionally in
     * the full path, so they must be present.
     */
    public SemanticPlanRouter(
            SemanticPlanBuilder semanticPlanBuilder,
            SemanticHintSyncService semanticHintSyncService,
            AipLogicIntegrationService aipLogicService,
            ProvenanceTracker provenanceTracker,
            SessionManager sessionManager,
            PlanOptimizer planOptimizer) {
        this.semanticPlanBuilder = semanticPlanBuilder;
        this.semanticHintSyncService = semanticHintSyncService;
        this.aipLogicService = aipLogicService;
        this.provenanceTracker = provenanceTracker;
        this.sessionManager = sessionManager;
        this.planOptimizer = planOptimizer;
    }

    /**
     * 尝试生成语义优先的简单路由计划。
     * 轻量级路径：不触发 AipLogic 会话创建/重型规划集成。
     */
    public ExecutionPlan tryBuildSemanticSimpleDirectPlan(String goal, AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        // Returns null whenever no plan is produced: no builder, no selected domains, hints that
        // are empty or not useful, no plan, more than one query step, or an exception inside the
        // try block. Unlike the full path it never clears earlier semantic state.
        if (semanticPlanBuilder == null) {
            return null;
        }

        // selectedDomains is read from the context map with an unchecked cast. Copying it into a
        // HashSet drops duplicates, e.g. [sales, sales] becomes {sales}.
        List<String> selectedDomains = context != null ? (List<String>) context.get("selectedDomains") : null;
        Set<String> selectedDomainsSet = (selectedDomains != null) ? new HashSet<>(selectedDomains) : null;
        if (selectedDomainsSet == null || selectedDomainsSet.isEmpty()) {
            log.debug("[SemanticPlan] tryBuildSemanticSimpleDirectPlan: No selected domains, skip semantic planning");
            return null;
        }

        try {
            SemanticHintBundle hints = semanticPlanBuilder.suggestHints(goal, context, selectedDomainsSet);
            if (hints == null || hints.isEmpty() || !hints.hasUsefulHints()) {
                return null;
            }

            // The snapshot, semantic path and matched pack/scenario are written before the plan is
            // built, so they stay on the context even when a later check returns null.
            if (context != null && hints.hasUsefulHints()) {
                context.put("semanticHintSnapshot", hints.toMap());
                context.setSemanticPath("semantic_agent_path");
                context.setMatchedDomain(hints.getPackId());
                context.setMatchedScenario(hints.getScenarioId());
            }

            ExecutionPlan plan = semanticPlanBuilder.buildDeterministicPlanFromHints(goal, context, hints);
            if (plan == null) {
                return null;
            }

            // Counts steps whose tool, after normalization by PlanStepSynchronizer, is
            // executeQuery. For example, steps executeQuery, generateChart, executeQuery give 2,
            // which exceeds the limit of one and yields null.
            int dataQuerySteps = (int) plan.getSteps().stream()
                    .filter(s -> "executeQuery".equals(PlanStepSynchronizer.normalizePlanTool(s.getTool())))
                    .toList().size();
            if (dataQuerySteps > 1) {
                log.info("[SemanticPlan] Simple direct path: too many query steps ({}), falling back to full deterministic", dataQuerySteps);
                return null;
            }

            log.info("[SemanticPlan] Semantic simple direct plan: packId={}, scenarioId={}, steps={}, querySteps={}",
                    hints.getPackId(), hints.getScenarioId(), plan.getSteps().size(), dataQuerySteps);
            return plan;
        } catch (Exception e) {
            log.warn("[SemanticPlan] Simple direct path failed, falling back: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 尝试构建确定性的语义 PlayBook 结构化计划。
     */
    public ExecutionPlan tryBuildDeterministicSemanticPlan(String goal, AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        // Without a builder the context is moved to generic_agent_path, and that path is synced to
        // the session before null is returned. The same reset is repeated for no domains, empty
        // hints and exceptions.
        if (semanticPlanBuilder == null) {
            if (context != null) {
                semanticHintSyncService.clearSemanticHintState(context);
                context.setSemanticPath("generic_agent_path");
                semanticHintSyncService.syncGenericPathToSession(context);
            }
            return null;
        }

        List<String> selectedDomains = context != null ? (List<String>) context.get("selectedDomains") : null;
        Set<String> selectedDomainsSet = (selectedDomains != null) ? new HashSet<>(selectedDomains) : null;

        try {
            // Hint state is cleared before routing, so hints left on the context by an earlier
            // call cannot survive into this call's outcome.
            semanticHintSyncService.clearSemanticHintState(context);
            if (selectedDomainsSet == null || selectedDomainsSet.isEmpty()) {
                if (context != null) {
                    context.setSemanticPath("generic_agent_path");
                    semanticHintSyncService.syncGenericPathToSession(context);
                }
                log.info("[SemanticPlan] No selected semantic domains, skip deterministic semantic routing");
                return null;
            }

            SemanticHintBundle hints = semanticPlanBuilder.suggestHints(goal, context, selectedDomainsSet);

            // A useful snapshot is stored on the context and persisted before the emptiness check.
            // The empty branch below clears it again.
            if (context != null && hints != null && hints.hasUsefulHints()) {
                context.put("semanticHintSnapshot", hints.toMap());
                semanticHintSyncService.persistSemanticHintSnapshot(context, hints.toMap());
                log.debug("[SemanticPlan] Stored semanticHintSnapshot: matchType={}, confidence={}",
                        hints.getMatchType(), hints.getConfidence());
            }

            if (hints == null || hints.isEmpty()) {
                if (context != null) {
                    semanticHintSyncService.clearSemanticHintState(context);
                    context.setSemanticPath("generic_agent_path");
                    semanticHintSyncService.syncGenericPathToSession(context);
                }
                log.info("[SemanticPlan] suggestHints returned empty, using generic_agent_path");
                return null;
            }

            // HINT_ONLY outcome: the hints can guide the agent but cannot drive a fixed plan. They
            // are injected into the context, and the session is marked as semantic_hint_path.
            if (!hints.canBuildDeterministicPlan()) {
                if (context != null) {
                    context.setSemanticPath("semantic_hint_path");
                    semanticHintSyncService.injectHintsToContext(hints, context);
                    semanticHintSyncService.syncHintPathToSession(context, hints);
                }
                log.info("[SemanticPlan] suggestHints returned HINT_ONLY: packId={}, confidence={}",
                        hints.getPackId(), hints.getConfidence());
                return null;
            }

            // Captured here for the domain label shown in the planning thought below.
            Set<String> effectiveDomains = hints.getEffectiveDomains();

            // A null plan falls back to the same semantic_hint_path handling as HINT_ONLY, not to
            // the generic path, since the hints themselves were usable.
            ExecutionPlan plan = semanticPlanBuilder.buildDeterministicPlanFromHints(goal, context, hints);
            if (plan == null) {
                if (context != null) {
                    context.setSemanticPath("semantic_hint_path");
                    semanticHintSyncService.injectHintsToContext(hints, context);
                    semanticHintSyncService.syncHintPathToSession(context, hints);
                }
                log.info("[SemanticPlan] buildDeterministicPlanFromHints failed, fallback to semantic_hint_path");
                return null;
            }

            if (context != null) {
                context.setSemanticPath("semantic_agent_path");
                // Missing pack or scenario ids become empty strings. These values feed the
                // context, the AipLogic session and the session semantic state alike.
                String matchedDomain = hints.getPackId() != null ? hints.getPackId() : "";
                String matchedScenario = hints.getScenarioId() != null ? hints.getScenarioId() : "";

                context.setMatchedDomain(matchedDomain);
                context.setMatchedScenario(matchedScenario);

                String analysisSessionId = null;
                // The analysis session is optional. When the hints carry scenario checks they seed
                // the analysis; otherwise a plain analysis is started. Any exception here is only
                // logged, and the plan is still returned.
                if (aipLogicService != null) {
                    try {
                        List<String> scenarioChecks = hints.getChecks();
                        AgentInsightContext insightContext =
                                semanticHintSyncService.buildInsightContext(context);

                        AnalysisSession analysisSession;
                        if (scenarioChecks != null && !scenarioChecks.isEmpty()) {
                            analysisSession = aipLogicService.startAnalysisWithPlaybookChecks(
                                    goal, matchedDomain, scenarioChecks, insightContext);
                        } else {
                            analysisSession = aipLogicService.startAnalysis(
                                    goal, matchedDomain, insightContext);
                        }

                        if (analysisSession != null) {
                            analysisSessionId = analysisSession.getId();
                            context.setAnalysisSessionId(analysisSessionId);
                            log.info("[SemanticPlan] Created AnalysisSession {}", analysisSessionId);

                            // Links the analysis hypotheses to plan steps and projects the session
                            // into the context's reasoning state. Provenance is recorded only as
                            // node and edge counts for the session id. Its failure is caught
                            // separately, so it does not undo the analysis session id already set
                            // on the context.
                            semanticHintSyncService.linkHypothesesToPlanSteps(plan, analysisSession);
                            aipLogicService.projectAnalysisSessionToReasoningContext(analysisSession, context);

                            if (provenanceTracker != null && sessionManager != null && context.getSessionId() != null) {
                                try {
                                    ProvenanceGraph graph = provenanceTracker.buildGraph(analysisSession);
                                    sessionManager.setProvenance(context.getSessionId(), analysisSessionId,
                                            graph.getNodes().size(), graph.getEdges().size());
                                } catch (Exception e) {
                                    log.warn("[SemanticPlan] Failed to sync provenance: {}", e.getMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.warn("[SemanticPlan] Failed to create AnalysisSession: {}", e.getMessage());
                    }
                }

                // The session's semantic state is set even when no analysis session was created;
                // in that case analysisSessionId is passed as null.
                if (sessionManager != null && context.getSessionId() != null) {
                    try {
                        sessionManager.setSemanticState(context.getSessionId(), true,
                                "semantic_agent_path", matchedDomain, matchedScenario, analysisSessionId);
                    } catch (Exception e) {
                        log.warn("[SemanticPlan] Failed to sync semantic state: {}", e.getMessage());
                    }
                }
            }

            // Events are emitted only once a plan exists. First comes the mode change to a draft
            // plan. Then, when both a task profile and a consumer exist, comes the task type
            // change, whose taskType falls back to B when the profile has no legacy type.
            AgentEventEmitter.emit(eventEmitter, "mode_changed", Map.of(
                    "mode", "plan",
                    "runState", "planning",
                    "planApprovalStatus", "draft"));
            TaskProfile profile = context != null ? context.getTaskProfile() : null;
            if (profile != null && eventEmitter != null) {
                AgentEventEmitter.emit(eventEmitter, "task_type_changed", Map.of(
                        "taskType", profile.getLegacyType() != null ? profile.getLegacyType().code() : "B",
                        "source", "playbook_match",
                        "routeCategory", "semantic_plan",
                        "directSkillRoute", Boolean.FALSE,
                        "simpleQueryFastPath", Boolean.FALSE,
                        "reason", "通过 Semantic View Playbook 匹配生成确定性计划",
                        "domain", plan.getTemplateMatch() != null ? plan.getTemplateMatch().getOrDefault("packId", "") : "",
                        "scenario", plan.getTemplateMatch() != null ? plan.getTemplateMatch().getOrDefault("scenarioId", "") : "",
                        "profile", profile.toMap()
                ));
            }

            // Prefers the hint's effective domains. For example, empty effective domains with
            // selected domains [sales] give the label [sales].
            String domainDisplay = effectiveDomains != null && !effectiveDomains.isEmpty()
                    ? effectiveDomains.toString()
                    : (selectedDomains != null ? selectedDomains.toString() : "auto-selected");
            planOptimizer.emitPlanningThought(eventEmitter,
                    "正在使用语义域 " + domainDisplay + " 生成确定性计划..."
            );
            // Plan steps are emitted only when a consumer exists. The planning thought above is
            // handed the consumer whatever its value.
            if (eventEmitter != null) {
                planOptimizer.emitPlanSteps(eventEmitter, plan);
            }
            log.info("[SemanticPlan] Using deterministic plan: pack={}, scenario={}, domains={}",
                    plan.getTemplateMatch() != null ? plan.getTemplateMatch().get("packId") : null,
                    plan.getTemplateMatch() != null ? plan.getTemplateMatch().get("scenarioId") : null,
                    domainDisplay);

            return plan;
        } catch (Exception e) {
            // An exception anywhere on the full path, outside the inner catches, resets the
            // context to generic_agent_path, discarding hint state already written, and returns
            // null.
            if (context != null) {
                semanticHintSyncService.clearSemanticHintState(context);
                context.setSemanticPath("generic_agent_path");
                semanticHintSyncService.syncGenericPathToSession(context);
            }
            log.warn("[SemanticPlan] Semantic planning failed: {}", e.getMessage());
            return null;
        }
    }
}
