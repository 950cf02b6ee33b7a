/*
 * Turns an analysis session into a provenance graph. The graph links the original question to its
 * hypotheses, each hypothesis to its verification query and evidence, each evidence item to the
 * query that produced it, and hypotheses and evidence to the final conclusion. buildGraph does all
 * the work in one pass over the session's hypotheses. The two public helpers rebuild the graph on
 * every call, then ask it for a Mermaid rendering or for the evidence upstream of one hypothesis.
 * Query nodes are deduplicated through a per-call set of ids, so a query referenced from several
 * places appears once.
 */
package com.mivelor.server.agent.insight;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable instance state; every graph and dedup set lives in locals of buildGraph, so
 * separate calls share nothing but the static logger.
 */
@Service
public class ProvenanceTracker {

    private static final Logger log = LoggerFactory.getLogger(ProvenanceTracker.class);

    /**
     * A null session yields an empty graph. Otherwise the question is fixed at id Q1 and any
     * conclusion at C1, and edges run from cause to effect: question to hypothesis, hypothesis to
     * query, query to evidence, evidence to hypothesis, and several kinds into C1.
     */
    public ProvenanceGraph buildGraph(AnalysisSession session) {
        if (session == null) {
            return ProvenanceGraph.empty();
        }

        ProvenanceGraph graph = new ProvenanceGraph(session.getId());
        // Verification queries and evidence queries share this one QUERY_ id space, so one query
        // id reached from several hypotheses or evidence items gives one node and many edges.
        Set<String> existingQueryNodes = new HashSet<>();

        ProvenanceNode questionNode = ProvenanceNode.builder()
                .id("Q1")
                .type(NodeType.QUESTION)
                .label(session.getOriginalQuestion())
                .detail("分析问题")
                .timestamp(session.getStartedAt())
                .build();
        graph.addNode(questionNode);

        for (Hypothesis h : session.getHypotheses()) {
            String hConfidenceLevel = getConfidenceLevel(h.getConfidence());

            // Calls name() on the hypothesis status, so the status must be non-null here.
            ProvenanceNode hypothesisNode = ProvenanceNode.builder()
                    .id(h.getId())
                    .type(NodeType.HYPOTHESIS)
                    .label(h.getDescription())
                    .detail(buildHypothesisDetail(h))
                    .confidence(h.getConfidence())
                    .status(h.getStatus().name())
                    .confidenceLevel(hConfidenceLevel)
                    .timestamp(session.getStartedAt())
                    .build();
            graph.addNode(hypothesisNode);

            graph.addEdge(ProvenanceEdge.builder()
                    .sourceId("Q1")
                    .targetId(h.getId())
                    .label("生成假设")
                    .type(EdgeType.DERIVES_FROM)
                    .build());

            // Only null is rejected here, while the evidence path below also skips blank ids. A
            // query first reached from a hypothesis is created PENDING with the session start
            // time; if it already exists, only the VERIFIES edge is added and the node keeps its
            // current status.
            if (h.getVerificationQueryId() != null) {
                String queryNodeId = "QUERY_" + h.getVerificationQueryId();
                if (!existingQueryNodes.contains(queryNodeId)) {
                    ProvenanceNode queryNode = ProvenanceNode.builder()
                            .id(queryNodeId)
                            .type(NodeType.QUERY)
                            .label(h.getVerificationQueryId())
                            .detail("验证查询: " + h.getDescription())
                            .status("PENDING")
                            .timestamp(session.getStartedAt())
                            .build();
                    graph.addNode(queryNode);
                    existingQueryNodes.add(queryNodeId);

                    graph.addEdge(ProvenanceEdge.builder()
                            .sourceId(h.getId())
                            .targetId(queryNodeId)
                            .label("验证")
                            .type(EdgeType.VERIFIES)
                            .build());
                } else {
                    graph.addEdge(ProvenanceEdge.builder()
                            .sourceId(h.getId())
                            .targetId(queryNodeId)
                            .label("验证")
                            .type(EdgeType.VERIFIES)
                            .build());
                }
            }

            List<Evidence> hypothesisEvidences = session.getEvidenceForHypothesis(h.getId());
            for (Evidence e : hypothesisEvidences) {
                // The impact score serves as both the node's confidence and its band. The
                // direction must be non-null because name() is called on it.
                ProvenanceNode evidenceNode = ProvenanceNode.builder()
                        .id(e.getId())
                        .type(NodeType.EVIDENCE)
                        .label(e.getJudgmentReason())
                        .detail(buildEvidenceDetail(e))
                        .confidence(e.getImpactScore())
                        .direction(e.getDirection().name())
                        .confidenceLevel(getConfidenceLevel(e.getImpactScore()))
                        .timestamp(e.getCreatedAt())
                        .build();
                graph.addNode(evidenceNode);

                // Any direction other than SUPPORTS or REFUTES falls to the neutral label and
                // NEUTRAL edge type.
                String edgeLabel = e.getDirection() == EvidenceDirection.SUPPORTS ? "支持"
                        : e.getDirection() == EvidenceDirection.REFUTES ? "反驳" : "中立";
                EdgeType edgeType = e.getDirection() == EvidenceDirection.SUPPORTS ? EdgeType.SUPPORTS
                        : e.getDirection() == EvidenceDirection.REFUTES ? EdgeType.REFUTES : EdgeType.NEUTRAL;

                graph.addEdge(ProvenanceEdge.builder()
                        .sourceId(e.getId())
                        .targetId(h.getId())
                        .label(edgeLabel)
                        .type(edgeType)
                        .build());

                if (e.getQueryId() != null && !e.getQueryId().isBlank()) {
                    String queryNodeId = "QUERY_" + e.getQueryId();
                    // A query first reached through evidence is created already EXECUTED, using
                    // that evidence's SQL and creation time.
                    if (!existingQueryNodes.contains(queryNodeId)) {
                        ProvenanceNode queryNode = ProvenanceNode.builder()
                                .id(queryNodeId)
                                .type(NodeType.QUERY)
                                .label(e.getQueryId())
                                .detail(e.getSql())
                                .status("EXECUTED")
                                .timestamp(e.getCreatedAt())
                                .build();
                        graph.addNode(queryNode);
                        existingQueryNodes.add(queryNodeId);
                    } else {
                        // A pending verification query now has evidence: mark it executed
                        ProvenanceNode existingNode = graph.getNode(queryNodeId);
                        // Promotion happens only from PENDING. A node already EXECUTED keeps the
                        // SQL and time of the first evidence that reached it, and a null SQL or
                        // time here leaves the pending value in place.
                        if (existingNode != null && "PENDING".equals(existingNode.getStatus())) {
                            existingNode.setStatus("EXECUTED");
                            if (e.getSql() != null) existingNode.setDetail(e.getSql());
                            if (e.getCreatedAt() != null) existingNode.setTimestamp(e.getCreatedAt());
                        }
                    }

                    // Added whether the query node was new or existing, so a query that produced
                    // several evidence items fans out to each of them.
                    graph.addEdge(ProvenanceEdge.builder()
                            .sourceId(queryNodeId)
                            .targetId(e.getId())
                            .label("产生证据")
                            .type(EdgeType.LEADS_TO)
                            .build());
                }
            }
        }

        AnalysisConclusion conclusion = session.getConclusion();
        if (conclusion != null) {
            // The band is taken from the conclusion as given, not recomputed with
            // getConfidenceLevel from the overall confidence.
            ProvenanceNode conclusionNode = ProvenanceNode.builder()
                    .id("C1")
                    .type(NodeType.CONCLUSION)
                    .label(conclusion.getSummary())
                    .detail(buildConclusionDetail(conclusion))
                    .confidence(conclusion.getOverallConfidence())
                    .confidenceLevel(conclusion.getConfidenceLevel())
                    .timestamp(conclusion.getCreatedAt())
                    .build();
            graph.addNode(conclusionNode);

            Hypothesis primaryCause = conclusion.getPrimaryCause();
            if (primaryCause != null) {
                // Added by id without checking that a node with that id exists, unlike the data
                // support edges below.
                graph.addEdge(ProvenanceEdge.builder()
                        .sourceId(primaryCause.getId())
                        .targetId("C1")
                        .label("主因")
                        .type(EdgeType.LEADS_TO)
                        .build());
            }

            if (conclusion.getSecondaryCauses() != null) {
                for (Hypothesis sec : conclusion.getSecondaryCauses()) {
                    if (sec != null && sec.getId() != null) {
                        graph.addEdge(ProvenanceEdge.builder()
                                .sourceId(sec.getId())
                                .targetId("C1")
                                .label("次因")
                                .type(EdgeType.LEADS_TO)
                                .build());
                    }
                }
            }

            if (conclusion.getDataSupports() != null) {
                for (DataSupport ds : conclusion.getDataSupports()) {
                    if (ds == null || ds.getEvidenceId() == null) continue;
                    // Only evidence that got a node above, meaning it was attached to some
                    // hypothesis of this session, is linked to C1. Other evidence ids are skipped
                    // silently.
                    if (graph.getNode(ds.getEvidenceId()) != null) {
                        graph.addEdge(ProvenanceEdge.builder()
                                .sourceId(ds.getEvidenceId())
                                .targetId("C1")
                                .label("数据支撑")
                                .type(EdgeType.SUPPORTS)
                                .build());
                    }
                }
            }

            // The question-to-answer edge exists only when a conclusion does, so a session without
            // one leaves Q1 connected only to its hypotheses.
            graph.addEdge(ProvenanceEdge.builder()
                    .sourceId("Q1")
                    .targetId("C1")
                    .label("回答")
                    .type(EdgeType.LEADS_TO)
                    .build());
        }

        log.info("[ProvenanceTracker] Built graph with {} nodes and {} edges", graph.getNodes().size(), graph.getEdges().size());
        return graph;
    }

    private String buildHypothesisDetail(Hypothesis h) {
        StringBuilder sb = new StringBuilder();
        sb.append("状态: ").append(h.getStatus()).append("\n");
        // Confidence is a fraction shown as a whole percentage. For example, 0.856 times 100 is
        // 85.6, which formats as 86%. A null target dimension is appended as the text null.
        sb.append("置信度: ").append(String.format("%.0f%%", h.getConfidence() * 100)).append("\n");
        sb.append("维度: ").append(h.getTargetDimension()).append("\n");
        if (h.getVerificationQueryId() != null) {
            sb.append("验证查询: ").append(h.getVerificationQueryId());
        }
        return sb.toString();
    }

    private String buildEvidenceDetail(Evidence e) {
        StringBuilder sb = new StringBuilder();
        sb.append("方向: ").append(e.getDirection()).append("\n");
        // Impact score is shown with two decimals, e.g. 0.5 becomes 0.50. The SQL block is omitted
        // when there is none.
        sb.append("影响分: ").append(String.format("%.2f", e.getImpactScore())).append("\n");
        if (e.getSql() != null) {
            sb.append("SQL:\n").append(e.getSql());
        }
        return sb.toString();
    }

    private String buildConclusionDetail(AnalysisConclusion c) {
        StringBuilder sb = new StringBuilder();
        // The overall confidence is rendered as a whole percentage in the same way as in the
        // hypothesis detail. The primary cause line appears only when a primary cause is set.
        sb.append("整体置信度: ").append(String.format("%.0f%%", c.getOverallConfidence() * 100)).append("\n");
        sb.append("置信度等级: ").append(c.getConfidenceLevel()).append("\n");
        if (c.getPrimaryCause() != null) {
            sb.append("主因: ").append(c.getPrimaryCause().getDescription()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Bands are tested from the top, with inclusive lower bounds. For 0.72, the 0.85 test fails
     * and the 0.70 test passes, so it gets the second band; exactly 0.30 gets the fourth. Anything
     * below 0.30, including negatives, gets the last label.
     */
    private String getConfidenceLevel(double confidence) {
        if (confidence >= 0.85) return "高";
        if (confidence >= 0.70) return "较高";
        if (confidence >= 0.50) return "中等";
        if (confidence >= 0.30) return "较低";
        return "不确定";
    }

    /**
     * Rebuilds the whole graph on each call, so the output reflects the session as it is at call
     * time.
     */
    public String toMermaidDiagram(AnalysisSession session) {
        ProvenanceGraph graph = buildGraph(session);
        return graph.toMermaidDiagram();
    }

    /**
     * Evidence edges point into their hypothesis, so a search upstream of hypothesisId that keeps
     * only EVIDENCE nodes yields that hypothesis's evidence. The graph is rebuilt for every call.
     */
    public List<ProvenanceNode> getEvidenceChain(AnalysisSession session, String hypothesisId) {
        ProvenanceGraph graph = buildGraph(session);
        return graph.getUpstreamNodes(hypothesisId, NodeType.EVIDENCE);
    }
}
