/*
 * Serves read-only HTTP views of analysis sessions. Most endpoints look up an AnalysisSession by
 * id, answer 404 when the manager has none, and otherwise return one of four things: the session
 * map, a provenance graph built by the tracker, a Mermaid diagram, or statistics and hypothesis
 * evidence taken from that graph. One endpoint starts instead from an agent (chat) session, reads
 * the analysis session id stored in its execution view and resolves that. Each missing link there
 * answers 200 with exists:false rather than 404. Graphs are rebuilt on every request, and fetching
 * the provenance graph also writes its node and edge counts back onto the linked agent session.
 */
package com.mivelor.server.controller;

import com.mivelor.server.agent.insight.AnalysisSession;
import com.mivelor.server.agent.insight.AnalysisSessionManager;
import com.mivelor.server.agent.insight.NodeType;
import com.mivelor.server.agent.insight.ProvenanceGraph;
import com.mivelor.server.agent.insight.ProvenanceTracker;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 分析稽核 API 控制器
 * 提供分析会话和溯源图的 REST 接口
 *
 * Session ID 双轨架构：
 * - agentSessionId: 用于前端展示，对应 chat 菜单中的 sessionId
 * - analysisSessionId: 用于内部血缘追踪
 */
@RestController
@RequestMapping("/api/v1/insight")
public class ProvenanceController {

    private static final Logger log = LoggerFactory.getLogger(ProvenanceController.class);

    private final ProvenanceTracker provenanceTracker;
    /**
     * Resolves analysis sessions, the ids used for provenance tracking, and is kept apart from the
     * agent session manager below.
     */
    private final AnalysisSessionManager sessionManager;
    /**
     * Resolves agent (chat) sessions and receives the provenance counts written back by
     * getProvenanceGraph.
     */
    private final SessionManager agentSessionManager;

    public ProvenanceController(ProvenanceTracker provenanceTracker,
                                AnalysisSessionManager sessionManager,
                                SessionManager agentSessionManager) {
        this.provenanceTracker = provenanceTracker;
        this.sessionManager = sessionManager;
        this.agentSessionManager = agentSessionManager;
    }

    /**
     * 获取分析会话详情
     *
     * @param analysisSessionId 分析会话 ID
     * @return 分析会话详情
     */
    @GetMapping("/analysis-sessions/{analysisSessionId}")
    public ResponseEntity<Map<String, Object>> getAnalysisSession(
            @PathVariable String analysisSessionId) {

        // A null result is the only not-found signal checked here, and it becomes an empty 404
        // body.
        AnalysisSession session = sessionManager.getSession(analysisSessionId);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(session.toMap());
    }

    /**
     * 通过 Agent 会话 ID 获取关联的分析会话
     * 仅通过 execution.analysisSessionId 关联
     *
     * @param agentSessionId Agent 会话 ID (chat 菜单中的 sessionId)
     * @return 分析会话详情，如果没有关联返回 {"exists":false}
     */
    @GetMapping("/sessions/{agentSessionId}/analysis")
    public ResponseEntity<Map<String, Object>> getAnalysisSessionByAgentSession(
            @PathVariable String agentSessionId) {

        // Unlike the id-keyed endpoints, this lookup never answers 404: a missing agent session,
        // execution view or link all come back as 200 with exists:false.
        Session agentSession = agentSessionManager.getSession(agentSessionId);
        if (agentSession == null) {
            log.debug("[ProvenanceController] agent session {} not found, returning exists:false", agentSessionId);
            return ResponseEntity.ok(Map.of("exists", false));
        }

        Map<String, Object> executionView = agentSession.getExecutionView();
        if (executionView == null) {
            return ResponseEntity.ok(Map.of("exists", false));
        }

        // The link is read only from the "analysisSessionId" entry, and any value that is not a
        // String counts as no link.
        Object analysisSessionId = executionView.get("analysisSessionId");
        if (analysisSessionId == null || !(analysisSessionId instanceof String)) {
            return ResponseEntity.ok(Map.of("exists", false));
        }

        // pending:true marks the case where the agent session names an analysis session id that
        // the analysis manager does not hold, which differs from having no link at all.
        AnalysisSession session = sessionManager.getSession((String) analysisSessionId);
        if (session == null) {
            return ResponseEntity.ok(Map.of("exists", false, "pending", true));
        }

        return ResponseEntity.ok(session.toMap());
    }

    /**
     * 获取分析会话的血缘图
     *
     * @param sessionId 分析会话 ID
     * @return 血缘图数据（D3.js 格式）
     */
    @GetMapping("/sessions/{sessionId}/provenance")
    public ResponseEntity<Map<String, Object>> getProvenanceGraph(
            @PathVariable String sessionId) {

        AnalysisSession session = sessionManager.getSession(sessionId);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        // The graph is built fresh from the session on each call and is not cached by this
        // controller.
        ProvenanceGraph graph = provenanceTracker.buildGraph(session);

        // getSessionId on the analysis session is used as the agent session key for the backfill,
        // so a null or blank value skips it.
        String agentSessionId = session.getSessionId();
        if (agentSessionId != null && !agentSessionId.isBlank()) {
            // Any failure while storing the counts is logged and swallowed, so the graph is still
            // returned.
            try {
                agentSessionManager.setProvenance(agentSessionId, sessionId, graph.getNodes().size(), graph.getEdges().size());
            } catch (Exception e) {
                log.warn("[ProvenanceController] Provenance backfill failed for session {}: {}", agentSessionId, e.getMessage());
            }
        }

        // The response body is the D3-shaped map from the graph, not the ProvenanceGraph object
        // itself.
        return ResponseEntity.ok(graph.toD3Data());
    }

    /**
     * 获取分析会话的 Mermaid 图表
     *
     * @param sessionId 分析会话 ID
     * @return Mermaid 图表定义
     */
    @GetMapping("/sessions/{sessionId}/mermaid")
    public ResponseEntity<Map<String, String>> getMermaidDiagram(
            @PathVariable String sessionId) {

        AnalysisSession session = sessionManager.getSession(sessionId);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        // Builds the diagram from the session directly rather than from a ProvenanceGraph.
        String mermaid = provenanceTracker.toMermaidDiagram(session);
        return ResponseEntity.ok(Map.of("mermaid", mermaid));
    }

    /**
     * 获取分析会话的统计数据
     *
     * @param sessionId 分析会话 ID
     * @return 统计数据
     */
    @GetMapping("/sessions/{sessionId}/statistics")
    public ResponseEntity<Map<String, Object>> getStatistics(
            @PathVariable String sessionId) {

        AnalysisSession session = sessionManager.getSession(sessionId);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        // Statistics come from a newly built graph, so they reflect the session as it is at
        // request time.
        ProvenanceGraph graph = provenanceTracker.buildGraph(session);
        return ResponseEntity.ok(graph.getStatistics());
    }

    /**
     * 获取特定假设的证据链
     *
     * @param sessionId    分析会话 ID
     * @param hypothesisId 假设 ID
     * @return 假设上游的证据节点
     */
    @GetMapping("/sessions/{sessionId}/hypotheses/{hypothesisId}/evidence-chain")
    public ResponseEntity<Map<String, Object>> getEvidenceChain(
            @PathVariable String sessionId,
            @PathVariable String hypothesisId) {

        AnalysisSession session = sessionManager.getSession(sessionId);
        if (session == null) {
            return ResponseEntity.notFound().build();
        }

        // The hypothesis id is passed to the graph without checking it against the session. The
        // chain is the graph's upstream nodes of type EVIDENCE, echoed back with the id.
        ProvenanceGraph graph = provenanceTracker.buildGraph(session);
        return ResponseEntity.ok(Map.of(
            "hypothesisId", hypothesisId,
            "evidenceChain", graph.getUpstreamNodes(hypothesisId, NodeType.EVIDENCE)
        ));
    }
}
