/*
 * Turns analytical questions into hypothesis-driven analysis sessions and keeps them in step with
 * the agent's reasoning context and provenance view. A session is created either from
 * engine-generated hypotheses or from playbook check ids. Query results are then attached as
 * evidence one hypothesis at a time, and a conclusion is finally built from the session's primary,
 * secondary and unexplained hypotheses. The mutating paths shown persist through the analysis
 * session manager before calling the provenance sync, which reads the session back by id, so the
 * save must come first. The projection methods copy session state into plain maps on an
 * AgentContext for the reasoning loop.
 */
package com.mivelor.server.agent.insight;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.knowledge.PlaybookCheckRegistry;
import com.mivelor.server.knowledge.SemanticRuntimeRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AipLogicIntegrationService {

    private static final Logger log = LoggerFactory.getLogger(AipLogicIntegrationService.class);

    private final HypothesisEngine hypothesisEngine;
    private final EvidenceService evidenceService;
    /**
     * sessionManager stores analysis sessions with their hypotheses, evidence and conclusion.
     * agentSessionManager is a separate store keyed by agent session id, and this class only sends
     * it provenance node and edge counts.
     */
    private final AnalysisSessionManager sessionManager;
    private final SemanticRuntimeRepository runtimeRepository;
    private final ProvenanceTracker provenanceTracker;
    private final SessionManager agentSessionManager;

    /**
     * Each entry is matched as a lowercase substring anywhere in the question, so both Chinese and
     * English phrasing switch on analysis mode.
     */
    private static final Set<String> ANALYSIS_KEYWORDS = Set.of(
            "为什么", "原因", "分析", "为什么最近", "为什么今天",
            "下降", "上升", "增加", "减少", "异常", "波动",
            "why", "reason", "cause", "analyze", "analysis",
            "increase", "decrease", "drop", "spike", "anomaly"
    );

    public AipLogicIntegrationService(
            HypothesisEngine hypothesisEngine,
            EvidenceService evidenceService,
            AnalysisSessionManager sessionManager,
            SemanticRuntimeRepository runtimeRepository,
            ProvenanceTracker provenanceTracker,
            SessionManager agentSessionManager) {
        this.hypothesisEngine = hypothesisEngine;
        this.evidenceService = evidenceService;
        this.sessionManager = sessionManager;
        this.runtimeRepository = runtimeRepository;
        this.provenanceTracker = provenanceTracker;
        this.agentSessionManager = agentSessionManager;
    }

    /**
     * A null or blank question is never an analysis task. Otherwise the question is lowercased and
     * tested against each keyword as a substring. For example, "Why did revenue DROP?" becomes
     * "why did revenue drop?" and matches "why". Because the first hit returns true, the
     * unspecified iteration order of Set.of cannot change the answer.
     */
    public boolean isAnalysisTask(String question) {
        if (question == null || question.isBlank()) {
            return false;
        }

        String lowerQuestion = question.toLowerCase();
        for (String keyword : ANALYSIS_KEYWORDS) {
            if (lowerQuestion.contains(keyword.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    /**
     * This overload passes no insight context, and the hypotheses come from the HypothesisEngine.
     */
    public AnalysisSession startAnalysis(String question, String domain) {
        return startAnalysis(question, domain, null);
    }

    public AnalysisSession startAnalysisWithPlaybookChecks(String question, String domain, List<String> checks) {
        return startAnalysisWithPlaybookChecks(question, domain, checks, null);
    }

    /**
     * Builds one PROPOSED hypothesis per check id instead of asking the engine, keeping the list
     * order. Ids run H1, H2, ... from the current list size, each hypothesis starts at confidence
     * 0.6, and the weights split evenly: with 4 checks, each gets 1.0 / 4 = 0.25. An empty list
     * yields a session with no hypotheses, and the division is never reached.
     */
    public AnalysisSession startAnalysisWithPlaybookChecks(String question, String domain, List<String> checks, AgentInsightContext context) {
        log.info("[AipLogicIntegrationService] Starting analysis with {} playbook checks for domain: {}", checks.size(), domain);

        AnalysisSession session = sessionManager.createSession(question, domain, context);

        List<Hypothesis> hypotheses = new ArrayList<>();
        for (String checkId : checks) {
            // An unknown check id still produces a hypothesis, whose description falls back to the
            // id plus a fixed suffix. The id doubles as the verification query id, which
            // verifyHypothesis later hands to the evidence service.
            PlaybookCheckRegistry.CheckDefinition def = PlaybookCheckRegistry.get(checkId);
            String description = def != null
                    ? def.title() + "：" + def.stepDescription()
                    : checkId + " 验证";

            Hypothesis hypothesis = Hypothesis.builder()
                    .id("H" + (hypotheses.size() + 1))
                    .description(description)
                    .verificationQueryId(checkId)
                    .expectedEvidence(description)
                    .status(HypothesisStatus.PROPOSED)
                    .confidence(0.6)
                    .weight(1.0 / checks.size())
                    .build();

            hypotheses.add(hypothesis);
        }

        log.info("[AipLogicIntegrationService] Built {} hypotheses from playbook checks", hypotheses.size());

        // The session is created first so it has an id, then the hypotheses are attached. Callers
        // receive the result of updateSession.
        session.setHypotheses(hypotheses);
        return sessionManager.updateSession(session);
    }

    /**
     * Same flow as the playbook variant, but the hypotheses come from generateHypotheses. An empty
     * result is only logged, so a session without hypotheses is still stored and returned.
     */
    public AnalysisSession startAnalysis(String question, String domain, AgentInsightContext context) {
        log.info("[AipLogicIntegrationService] Starting analysis for question: {} in domain: {}", question, domain);

        AnalysisSession session = sessionManager.createSession(question, domain, context);

        List<Hypothesis> hypotheses = hypothesisEngine.generateHypotheses(question, domain, context);

        if (hypotheses.isEmpty()) {
            log.warn("[AipLogicIntegrationService] No hypotheses generated for question: {}", question);
        } else {
            log.info("[AipLogicIntegrationService] Generated {} hypotheses", hypotheses.size());
        }

        session.setHypotheses(hypotheses);

        return sessionManager.updateSession(session);
    }

    public Hypothesis verifyHypothesis(String sessionId, String hypothesisId,
                                        Map<String, Object> queryResult, String sql) {
        return verifyHypothesis(sessionId, hypothesisId, queryResult, sql, null);
    }

    /**
     * Returns null when the session id or hypothesis id is unknown. Returns the hypothesis
     * untouched, with no evidence stored and no sync, when it has no verification query id or when
     * evidence creation yields null. Only the full path adds the evidence, re-evaluates the
     * hypothesis, saves the session and syncs provenance.
     */
    public Hypothesis verifyHypothesis(String sessionId, String hypothesisId,
                                        Map<String, Object> queryResult, String sql, String agentSessionId) {
        AnalysisSession session = sessionManager.getSession(sessionId);
        if (session == null) {
            log.warn("[AipLogicIntegrationService] Session not found: {}", sessionId);
            return null;
        }

        // If hypothesis ids repeat, the first match in session order is the one verified.
        Hypothesis hypothesis = session.getHypotheses().stream()
                .filter(h -> h.getId().equals(hypothesisId))
                .findFirst()
                .orElse(null);

        if (hypothesis == null) {
            log.warn("[AipLogicIntegrationService] Hypothesis not found: {}", hypothesisId);
            return null;
        }

        String queryId = hypothesis.getVerificationQueryId();
        if (queryId == null) {
            log.warn("[AipLogicIntegrationService] No verification query for hypothesis: {}", hypothesisId);
            return hypothesis;
        }

        Evidence evidence = evidenceService.createEvidenceFromQueryResult(
                queryId, sql, queryResult, hypothesis, session.getDomain());

        if (evidence == null) {
            log.warn("[AipLogicIntegrationService] Failed to create evidence for hypothesis: {}", hypothesisId);
            return hypothesis;
        }

        // The evidence is attached before evaluation, so the saved session holds it whatever
        // status the evaluation produces.
        session.addEvidence(evidence);

        Hypothesis updatedHypothesis = hypothesisEngine.evaluateEvidence(hypothesis, evidence);

        // The save must precede the sync, because the sync reloads the session by id and builds
        // the provenance graph from the stored copy.
        sessionManager.updateSession(session);
        syncProvenanceToExecutionView(sessionId, agentSessionId);

        log.info("[AipLogicIntegrationService] Hypothesis {} evaluated: status={}, confidence={}",
                hypothesisId, updatedHypothesis.getStatus(), updatedHypothesis.getConfidence());

        return updatedHypothesis;
    }

    public AnalysisSession getSession(String sessionId) {
        return sessionManager.getSession(sessionId);
    }

    public AnalysisConclusion completeAnalysis(String sessionId) {
        return completeAnalysis(sessionId, null);
    }

    /**
     * The conclusion is built from the session as it stands, then handed to completeSession, so
     * hypotheses or evidence added later are not reflected in it. The sync runs afterwards so the
     * execution view's counts cover the completed session. An unknown session id returns null.
     */
    public AnalysisConclusion completeAnalysis(String sessionId, String agentSessionId) {
        AnalysisSession session = sessionManager.getSession(sessionId);
        if (session == null) {
            log.warn("[AipLogicIntegrationService] Session not found: {}", sessionId);
            return null;
        }

        AnalysisConclusion conclusion = buildConclusion(session);

        sessionManager.completeSession(sessionId, conclusion);
        syncProvenanceToExecutionView(sessionId, agentSessionId);

        log.info("[AipLogicIntegrationService] Analysis completed: sessionId={}, confidence={}",
                sessionId, conclusion.getOverallConfidence());

        return conclusion;
    }

    /**
     * A null or blank id, or a null context, does nothing. An id with no stored session reaches
     * the session overload as null, which also returns early.
     */
    public void projectAnalysisSessionToReasoningContext(String sessionId, AgentContext context) {
        if (sessionId == null || sessionId.isBlank() || context == null) {
            return;
        }
        projectAnalysisSessionToReasoningContext(sessionManager.getSession(sessionId), context);
    }

    /**
     * Overwrites the context's "hypotheses" and "evidenceMap" entries with fresh map snapshots of
     * the session, dropping whatever an earlier projection put there. Reasoning is initialised
     * first if it is not active.
     */
    public void projectAnalysisSessionToReasoningContext(AnalysisSession session, AgentContext context) {
        if (session == null || context == null) {
            return;
        }

        if (!context.isReasoningActive()) {
            context.initReasoning();
        }

        List<Map<String, Object>> projectedHypotheses = new ArrayList<>();
        for (Hypothesis hypothesis : session.getHypotheses()) {
            Map<String, Object> projected = new LinkedHashMap<>();
            projected.put("id", hypothesis.getId());
            projected.put("description", hypothesis.getDescription());
            // Status is mapped to the lowercase vocabulary of the reasoning context. The optional
            // fields are put only when non-null, so consumers can test for the presence of a key.
            projected.put("status", toReasoningHypothesisStatus(hypothesis.getStatus()));
            projected.put("confidence", hypothesis.getConfidence());
            if (hypothesis.getExpectedEvidence() != null) {
                projected.put("expectedEvidence", hypothesis.getExpectedEvidence());
            }
            if (hypothesis.getTargetDimension() != null) {
                projected.put("targetDimension", hypothesis.getTargetDimension());
            }
            if (hypothesis.getVerificationQueryId() != null) {
                projected.put("verificationQueryId", hypothesis.getVerificationQueryId());
            }
            projectedHypotheses.add(projected);
        }

        // Evidence grouped by hypothesis id; evidence without a hypothesis goes under "_unlinked"
        Map<String, List<Map<String, Object>>> projectedEvidenceMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps groups in the order each hypothesis id first appears, and
        // evidence within a group keeps session order.
        for (Evidence evidence : session.getEvidences()) {
            String projectedHypothesisId = evidence.getHypothesisId();
            if (projectedHypothesisId == null || projectedHypothesisId.isBlank()) {
                projectedHypothesisId = "_unlinked";
            }

            List<Map<String, Object>> evidences = projectedEvidenceMap.computeIfAbsent(
                    projectedHypothesisId,
                    ignored -> new ArrayList<>());
            Map<String, Object> projected = new LinkedHashMap<>();
            projected.put("id", evidence.getId());
            projected.put("verdict", toReasoningEvidenceVerdict(evidence.getDirection()));
            projected.put("summary", evidence.getJudgmentReason());
            if (evidence.getQueryId() != null) {
                projected.put("queryId", evidence.getQueryId());
            }
            // Impact scores of zero or below are left out instead of stored.
            if (evidence.getImpactScore() > 0) {
                projected.put("impactScore", evidence.getImpactScore());
            }
            evidences.add(projected);
        }

        context.put("hypotheses", projectedHypotheses);
        context.put("evidenceMap", projectedEvidenceMap);

        // The existing synthesis map is copied, not edited in place. Its other keys survive while
        // "conclusions" is replaced or removed, and a value that is not a Map is discarded in
        // favour of an empty map.
        Map<String, Object> synthesis = context.get("synthesis") instanceof Map<?, ?> currentSynthesis
                ? new LinkedHashMap<>((Map<String, Object>) currentSynthesis)
                : new LinkedHashMap<>();
        List<Map<String, Object>> conclusions = buildProjectedConclusions(session);
        // Removing the key when there is no conclusion stops a conclusion projected earlier from
        // lingering in the copied synthesis.
        if (conclusions.isEmpty()) {
            synthesis.remove("conclusions");
        } else {
            synthesis.put("conclusions", conclusions);
        }
        context.put("synthesis", synthesis);

        // A completed session always moves the phase to "report". Otherwise the phase advances to
        // "evidence" only from null or "hypothesize", and only when at least one hypothesis
        // exists. Any other phase is left unchanged.
        String phase = context.getReasoningPhase();
        if (session.isCompleted()) {
            context.setReasoningPhase("report");
        } else if ((phase == null || "hypothesize".equals(phase)) && !projectedHypotheses.isEmpty()) {
            context.setReasoningPhase("evidence");
        }

        log.debug("[AipLogicIntegrationService] Projected AnalysisSession {} to reasoning context: hypotheses={}, evidences={}",
                session.getId(),
                projectedHypotheses.size(),
                session.getEvidences().size());
    }

    /**
     * A conclusion counts as ready only when it names a primary cause; overall confidence is not
     * checked.
     */
    public boolean isConclusionReady(AnalysisConclusion conclusion) {
        return conclusion != null && conclusion.getPrimaryCause() != null;
    }

    /**
     * Assembles the conclusion purely from the session's getters. Confidences print as whole
     * percentages through "%.0f%%"; for example, 0.734 * 100 = 73.4 prints as "73%". The secondary
     * and unexplained sections are written only when a primary cause exists. Without one, the
     * summary is a single fixed message.
     */
    private AnalysisConclusion buildConclusion(AnalysisSession session) {
        Hypothesis primaryCause = session.getPrimaryCause();
        List<Hypothesis> secondaryCauses = session.getSecondaryCauses();
        List<Hypothesis> unexplained = session.getUnexplainedHypotheses();
        double overallConfidence = session.getOverallConfidence();

        StringBuilder summary = new StringBuilder();
        if (primaryCause != null) {
            summary.append("主要原因：").append(primaryCause.getDescription())
                    .append("（置信度：").append(String.format("%.0f%%", primaryCause.getConfidence() * 100)).append("）");

            if (!secondaryCauses.isEmpty()) {
                summary.append("\n\n次要原因：\n");
                for (Hypothesis h : secondaryCauses) {
                    summary.append("- ").append(h.getDescription())
                            .append("（置信度：").append(String.format("%.0f%%", h.getConfidence() * 100)).append("）\n");
                }
            }

            if (!unexplained.isEmpty()) {
                summary.append("\n\n待进一步验证：\n");
                for (Hypothesis h : unexplained) {
                    summary.append("- ").append(h.getDescription()).append("\n");
                }
            }
        } else {
            summary.append("无法确定主要原因，请提供更多信息或尝试不同的分析角度。");
        }

        // Only SUPPORTS evidence becomes data support, and only when its hypothesis id matches a
        // hypothesis in the session. Each entry copies that hypothesis's description and current
        // confidence.
        List<DataSupport> dataSupports = new ArrayList<>();
        for (Evidence evidence : session.getEvidences()) {
            if (evidence.getDirection() == EvidenceDirection.SUPPORTS) {
                Hypothesis relatedHypothesis = session.getHypotheses().stream()
                        .filter(h -> h.getId().equals(evidence.getHypothesisId()))
                        .findFirst()
                        .orElse(null);

                if (relatedHypothesis != null) {
                    DataSupport support = new DataSupport(
                            relatedHypothesis.getId(),
                            evidence.getJudgmentReason(),
                            evidence.getId(),
                            evidence.getQueryId()
                    );
                    support.setHypothesisDescription(relatedHypothesis.getDescription());
                    support.setConfidence(relatedHypothesis.getConfidence());
                    dataSupports.add(support);
                }
            }
        }

        List<ActionRecommendation> recommendations = new ArrayList<>();
        // At most one recommendation is made: a HIGH-priority check of the primary cause's target
        // dimension, produced only when both the cause and the dimension exist.
        if (primaryCause != null && primaryCause.getTargetDimension() != null) {
            recommendations.add(new ActionRecommendation(
                    "检查" + primaryCause.getTargetDimension() + "维度的数据变化",
                    primaryCause.getTargetDimension(),
                    "HIGH",
                    "主因置信度高，建议优先排查"
            ));
        }

        // primaryCauseConfidence falls back to 0.0 when there is no primary cause, and unexplained
        // hypotheses are reduced to their descriptions. Data supports and recommendations are set
        // after build rather than through the builder.
        AnalysisConclusion conclusion = AnalysisConclusion.builder()
                .primaryCause(primaryCause)
                .primaryCauseConfidence(primaryCause != null ? primaryCause.getConfidence() : 0.0)
                .secondaryCauses(secondaryCauses)
                .unexplained(unexplained.stream().map(Hypothesis::getDescription).toList())
                .overallConfidence(overallConfidence)
                .summary(summary.toString())
                .build();

        conclusion.setDataSupports(dataSupports);
        conclusion.setRecommendations(recommendations);

        return conclusion;
    }

    /**
     * Produces at most one entry, with the fixed id "C1" holding the stored conclusion summary. A
     * missing conclusion or a blank summary yields an empty list, and the projection then removes
     * "conclusions".
     */
    private List<Map<String, Object>> buildProjectedConclusions(AnalysisSession session) {
        if (session == null
                || session.getConclusion() == null
                || session.getConclusion().getSummary() == null
                || session.getConclusion().getSummary().isBlank()) {
            return List.of();
        }

        Map<String, Object> projected = new LinkedHashMap<>();
        projected.put("id", "C1");
        projected.put("content", session.getConclusion().getSummary());
        return List.of(projected);
    }

    /**
     * Null, PROPOSED and any constant not listed all map to "proposed".
     */
    private String toReasoningHypothesisStatus(HypothesisStatus status) {
        if (status == null) {
            return "proposed";
        }
        return switch (status) {
            case SUPPORTED -> "supported";
            case REFUTED -> "refuted";
            case TESTING -> "testing";
            case INCONCLUSIVE -> "inconclusive";
            default -> "proposed";
        };
    }

    /**
     * The switch expression has no default branch, so it must name every EvidenceDirection
     * constant to compile. NEUTRAL, INCONCLUSIVE and null share one label.
     */
    private String toReasoningEvidenceVerdict(EvidenceDirection direction) {
        if (direction == null) {
            return "不确定";
        }
        return switch (direction) {
            case SUPPORTS -> "支持";
            case REFUTES -> "反驳";
            case NEUTRAL, INCONCLUSIVE -> "不确定";
        };
    }

    /**
     * Renders the session as Markdown for a prompt. The question is always included, and the
     * hypothesis and evidence sections appear only when non-empty. A fixed three-step guidance
     * block always comes last. A null session returns an empty string. Status is appended in the
     * enum's string form, unlike the lowercase values used by the projection.
     */
    public String generateAnalysisContextPrompt(AnalysisSession session) {
        if (session == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## 当前分析会话\n\n");
        sb.append("**问题**: ").append(session.getOriginalQuestion()).append("\n\n");

        if (!session.getHypotheses().isEmpty()) {
            sb.append("### 假设列表\n\n");
            for (Hypothesis h : session.getHypotheses()) {
                sb.append("- **").append(h.getId()).append("**: ").append(h.getDescription());
                sb.append(" (状态: ").append(h.getStatus());
                sb.append(", 置信度: ").append(String.format("%.0f%%", h.getConfidence() * 100)).append(")\n");
            }
            sb.append("\n");
        }

        if (!session.getEvidences().isEmpty()) {
            sb.append("### 已收集证据\n\n");
            for (Evidence e : session.getEvidences()) {
                sb.append("- ").append(e.getJudgmentReason()).append("\n");
            }
            sb.append("\n");
        }

        sb.append("### 分析建议\n\n");
        sb.append("1. 对状态为 PROPOSED 的假设，执行验证查询收集证据\n");
        sb.append("2. 根据证据结果更新假设置信度\n");
        sb.append("3. 当主因置信度 >= 70% 时，可以生成结论\n");

        return sb.toString();
    }

    public void addHypothesis(String sessionId, Hypothesis hypothesis) {
        addHypothesis(sessionId, hypothesis, null);
    }

    /**
     * Persists through the session manager, then syncs provenance. The optional agent session id
     * is used only if the analysis session is not yet bound to one.
     */
    public void addHypothesis(String sessionId, Hypothesis hypothesis, String agentSessionId) {
        sessionManager.addHypothesis(sessionId, hypothesis);
        log.debug("[AipLogicIntegrationService] Hypothesis added: sessionId={}, hypothesisId={}",
                sessionId, hypothesis.getId());
        syncProvenanceToExecutionView(sessionId, agentSessionId);
    }

    public void addEvidence(String sessionId, Evidence evidence) {
        addEvidence(sessionId, evidence, null);
    }

    /**
     * Same order as addHypothesis: store the evidence first, so the sync's reload of the session
     * sees it.
     */
    public void addEvidence(String sessionId, Evidence evidence, String agentSessionId) {
        sessionManager.addEvidence(sessionId, evidence);
        log.debug("[AipLogicIntegrationService] Evidence added: sessionId={}, evidenceId={}",
                sessionId, evidence.getId());
        syncProvenanceToExecutionView(sessionId, agentSessionId);
    }

    private void syncProvenanceToExecutionView(String analysisSessionId) {
        syncProvenanceToExecutionView(analysisSessionId, null);
    }

    /**
     * Pushes only the provenance graph's node and edge counts, keyed by both the agent and the
     * analysis session ids. A null collaborator, an unknown session or an unresolvable agent
     * session id makes this a silent no-op. Any exception is logged as a warning rather than
     * thrown, so a sync failure never changes the calling operation's result.
     */
    private void syncProvenanceToExecutionView(String analysisSessionId, String agentSessionIdFallback) {
        if (provenanceTracker == null || agentSessionManager == null) {
            return;
        }
        try {
            AnalysisSession session = sessionManager.getSession(analysisSessionId);
            if (session == null) {
                return;
            }
            // Bind the analysis session to the fallback agent session if it has none yet
            String agentSessionId = session.getSessionId();
            if ((agentSessionId == null || agentSessionId.isBlank())
                    && agentSessionIdFallback != null
                    && !agentSessionIdFallback.isBlank()) {
                // Persisting the binding lets later syncs find the agent session id on the session
                // even when callers pass no fallback.
                session.setSessionId(agentSessionIdFallback);
                sessionManager.updateSession(session);
                agentSessionId = agentSessionIdFallback;
            }
            if (agentSessionId == null || agentSessionId.isBlank()) {
                return;
            }
            // The graph is built from the reloaded session, including the hypotheses and evidence
            // saved just before the sync was called.
            ProvenanceGraph graph = provenanceTracker.buildGraph(session);
            agentSessionManager.setProvenance(agentSessionId,
                    analysisSessionId,
                    graph.getNodes().size(),
                    graph.getEdges().size());
            log.debug("[AipLogicIntegrationService] Provenance synced: nodes={}, edges={}",
                    graph.getNodes().size(), graph.getEdges().size());
        } catch (Exception e) {
            log.warn("[AipLogicIntegrationService] Failed to sync provenance: {}", e.getMessage());
        }
    }

    /**
     * Reports whatever count the analysis session manager treats as active.
     */
    public int getActiveSessionCount() {
        return sessionManager.getActiveSessionCount();
    }
}
