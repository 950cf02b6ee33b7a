/*
 * Records the reasoning chain of one session as a directed graph and renders it as Mermaid text or
 * as maps for a D3 force layout. Nodes and edges are kept in insertion-order lists for rendering.
 * A hash index by id and forward and reverse adjacency lists of ids are kept for traversal, and
 * addNode and addEdge keep all of these in step. Edges may name ids that were never added as
 * nodes; traversal skips ids with no node.
 */
package com.mivelor.server.agent.insight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 执行图/证据溯源图
 *
 * 记录推理链：问题 -> 假设 -> 查询 -> 证据 -> 结论
 * 支持生成 Mermaid 图和 D3.js 数据用于前端可视化
 */
public class ProvenanceGraph {
    private String sessionId;                                    // 会话ID
    private List<ProvenanceNode> nodes;                          // 节点列表
    private List<ProvenanceEdge> edges;                          // 边列表
    /**
     * For duplicate node ids the index keeps the last node added, while the nodes list keeps both.
     */
    private Map<String, ProvenanceNode> nodeIndex;               // 节点索引（内部用）
    /**
     * Maps each source id to its target ids in edge order; parallel edges leave repeated ids.
     */
    private Map<String, List<String>> adjacencyList;             // 邻接表（内部用，用于遍历）
    private Map<String, List<String>> reverseAdjacencyList;      // 反向邻接表（内部用，用于反向遍历）

    public ProvenanceGraph() {
        this.nodes = new ArrayList<>();
        this.edges = new ArrayList<>();
        this.nodeIndex = new HashMap<>();
        this.adjacencyList = new HashMap<>();
        this.reverseAdjacencyList = new HashMap<>();
    }

    /**
     * Only this constructor sets sessionId; the no-arg constructor and empty() leave it null.
     */
    public ProvenanceGraph(String sessionId) {
        this();
        this.sessionId = sessionId;
    }

    /**
     * 创建空图（用于初始化）
     */
    public static ProvenanceGraph empty() {
        return new ProvenanceGraph();
    }

    // Getters
    public String getSessionId() { return sessionId; }
    /**
     * These return the live lists, so changes made through them bypass the index and adjacency
     * maps.
     */
    public List<ProvenanceNode> getNodes() { return nodes; }
    public List<ProvenanceEdge> getEdges() { return edges; }

    /**
     * 添加节点
     */
    public void addNode(ProvenanceNode node) {
        // Nodes without an id are dropped silently.
        if (node == null || node.getId() == null) {
            return;
        }
        nodes.add(node);
        nodeIndex.put(node.getId(), node);
        // computeIfAbsent keeps any adjacency entries already created by edges added before this
        // node.
        adjacencyList.computeIfAbsent(node.getId(), k -> new ArrayList<>());
        reverseAdjacencyList.computeIfAbsent(node.getId(), k -> new ArrayList<>());
    }

    /**
     * 添加边
     */
    public void addEdge(ProvenanceEdge edge) {
        // An edge needs both endpoint ids, but the endpoint nodes do not have to exist yet.
        if (edge == null || edge.getSourceId() == null || edge.getTargetId() == null) {
            return;
        }
        edges.add(edge);
        adjacencyList.computeIfAbsent(edge.getSourceId(), k -> new ArrayList<>())
                     .add(edge.getTargetId());
        reverseAdjacencyList.computeIfAbsent(edge.getTargetId(), k -> new ArrayList<>())
                              .add(edge.getSourceId());
    }

    /**
     * 获取节点
     */
    public ProvenanceNode getNode(String nodeId) {
        return nodeIndex.get(nodeId);
    }

    /**
     * 获取节点的所有直接下游节点
     */
    public List<ProvenanceNode> getDownstreamNodes(String nodeId) {
        // Ids that have no node are filtered out; parallel edges make the same node appear more
        // than once.
        List<String> downstreamIds = adjacencyList.getOrDefault(nodeId, Collections.emptyList());
        return downstreamIds.stream()
            .map(nodeIndex::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * 获取节点的所有直接上游节点
     */
    public List<ProvenanceNode> getUpstreamNodes(String nodeId) {
        List<String> upstreamIds = reverseAdjacencyList.getOrDefault(nodeId, Collections.emptyList());
        return upstreamIds.stream()
            .map(nodeIndex::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    /**
     * 根据节点类型递归获取上游节点
     */
    public List<ProvenanceNode> getUpstreamNodes(String nodeId, NodeType type) {
        // Walks reverse edges depth first and collects every ancestor of the given type, passing
        // through nodes of other types. E.g. with Question→Hypothesis→Query→Evidence, asking for
        // HYPOTHESIS from the evidence id returns the hypothesis even though a query lies between
        // them.
        List<ProvenanceNode> result = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        collectUpstreamNodes(nodeId, type, visited, result);
        return result;
    }

    private void collectUpstreamNodes(String nodeId, NodeType type, Set<String> visited, List<ProvenanceNode> result) {
        // The visited set stops cycles from looping. A node is added to the result before its own
        // visited check, so a node reached along two paths, or the start node on a cycle, can
        // appear more than once.
        if (visited.contains(nodeId)) {
            return;
        }
        visited.add(nodeId);

        List<String> upstreamIds = reverseAdjacencyList.getOrDefault(nodeId, Collections.emptyList());
        for (String upstreamId : upstreamIds) {
            ProvenanceNode node = nodeIndex.get(upstreamId);
            if (node != null && node.getType() == type) {
                result.add(node);
            }
            collectUpstreamNodes(upstreamId, type, visited, result);
        }
    }

    /**
     * 生成 Mermaid 图表代码
     */
    public String toMermaidDiagram() {
        // The output is wrapped in a markdown mermaid fence with a top-down layout.
        StringBuilder sb = new StringBuilder();
        sb.append("```mermaid\n");
        sb.append("graph TD\n");

        // 添加节点
        for (ProvenanceNode node : nodes) {
            String shape = node.getMermaidShape();
            String endShape = node.getMermaidEndShape();
            String label = escapeMermaidLabel(node.getLabel());
            // Each node line is the raw id, the shape opener, the quoted escaped label and the
            // shape closer. Node ids are emitted unescaped, so they must be valid Mermaid
            // identifiers.
            sb.append("  ")
              .append(node.getId())
              .append(shape)
              .append("\"").append(label).append("\"")
              .append(endShape)
              .append("\n");
        }

        // 添加边
        for (ProvenanceEdge edge : edges) {
            String style = edge.getMermaidStyle();
            String label = escapeMermaidLabel(edge.getLabel());
            // A null or empty label gives "A --> B"; otherwise the label sits between pipes after
            // the arrow, e.g. "Q1 ==>|text| E1".
            if (label.isEmpty()) {
                sb.append("  ").append(edge.getSourceId()).append(" ").append(style).append(" ")
                  .append(edge.getTargetId()).append("\n");
            } else {
                sb.append("  ").append(edge.getSourceId()).append(" ").append(style).append("|")
                  .append(label).append("| ").append(edge.getTargetId()).append("\n");
            }
        }

        // 添加样式
        sb.append("  classDef confidenceHigh fill:#22c55e,stroke:#16a34a,stroke-width:2px,color:#fff\n");
        sb.append("  classDef confidenceMedium fill:#eab308,stroke:#ca8a04,stroke-width:2px,color:#fff\n");
        sb.append("  classDef confidenceLow fill:#6b7280,stroke:#4b5563,stroke-width:2px,color:#fff\n");
        sb.append("  classDef confidenceUncertain fill:#6b7280,stroke:#4b5563,stroke-width:1px,color:#fff\n");
        sb.append("  classDef hypothesisRefuted fill:#ef4444,stroke:#dc2626,stroke-width:2px,color:#fff\n");
        sb.append("  classDef queryPending fill:#94a3b8,stroke:#64748b,stroke-width:1px,color:#fff\n");
        sb.append("  classDef queryExecuted fill:#3b82f6,stroke:#2563eb,stroke-width:2px,color:#fff\n");
        sb.append("  classDef question fill:#3b82f6,stroke:#2563eb,stroke-width:2px,color:#fff\n");
        sb.append("  classDef conclusionDefault fill:#8b5cf6,stroke:#7c3aed,stroke-width:2px,color:#fff\n");

        // 应用样式到节点
        for (ProvenanceNode node : nodes) {
            // Each node gets exactly one class line; the classDef names above must match the names
            // returned by getConfidenceClassName.
            String className = getConfidenceClassName(node);
            sb.append("  class ").append(node.getId()).append(" ").append(className).append("\n");
        }

        sb.append("```\n");
        return sb.toString();
    }

    /**
     * 获取节点的置信度样式类名
     */
    private String getConfidenceClassName(ProvenanceNode node) {
        // The node type is checked first, then status or direction, then confidence level. Status
        // and direction are compared as strings, so they must spell the enum names exactly.
        if (node.getType() == NodeType.QUESTION) {
            return "question";
        }
        if (node.getType() == NodeType.QUERY) {
            return "EXECUTED".equals(node.getStatus()) ? "queryExecuted" : "queryPending";
        }
        if (node.getType() == NodeType.HYPOTHESIS) {
            if ("SUPPORTED".equals(node.getStatus())) return "confidenceHigh";
            if ("REFUTED".equals(node.getStatus())) return "hypothesisRefuted";
            if ("INCONCLUSIVE".equals(node.getStatus())) return "confidenceMedium";
            return getClassNameForLevel(node.getConfidenceLevel());
        }
        if (node.getType() == NodeType.EVIDENCE) {
            // Supporting evidence is green and refuting evidence uses the thin grey class; any
            // other direction falls back to the confidence level.
            if ("SUPPORTS".equals(node.getDirection())) return "confidenceHigh";
            if ("REFUTES".equals(node.getDirection())) return "confidenceUncertain";
            return getClassNameForLevel(node.getConfidenceLevel());
        }
        if (node.getType() == NodeType.CONCLUSION) {
            // A conclusion with no level gets the purple default. Types not handled here, such as
            // INFERENCE, fall through to confidenceLow.
            if (node.getConfidenceLevel() == null) return "conclusionDefault";
            return getClassNameForLevel(node.getConfidenceLevel());
        }
        return "confidenceLow";
    }

    /**
     * 根据置信度等级获取样式类名
     */
    private String getClassNameForLevel(String level) {
        // A null or unrecognised level is styled as low.
        if (level == null) return "confidenceLow";
        return switch (level) {
            case "高", "较高" -> "confidenceHigh";
            case "中等" -> "confidenceMedium";
            case "较低" -> "confidenceLow";
            case "不确定" -> "confidenceUncertain";
            default -> "confidenceLow";
        };
    }

    /**
     * 转义 Mermaid 标签中的特殊字符
     */
    private String escapeMermaidLabel(String label) {
        // Labels are cut to 60 characters plus "...", so at most 63 characters; e.g. a
        // 75-character label keeps its first 60. The replacements then change double quotes
        // (labels are quoted), newlines, pipes (the edge-label delimiter) and angle brackets. Each
        // one replaces a single character with a single character, so the length set by the cut
        // does not change.
        if (label == null) return "";
        // 限制长度以避免图表过大
        String truncated = label.length() > 60 ? label.substring(0, 60) + "..." : label;
        // 转义特殊字符
        return truncated.replace("\"", "'")
                       .replace("\n", " ")
                       .replace("|", "｜")
                       .replace("<", "＜")
                       .replace(">", "＞");
    }

    /**
     * 生成 D3.js 力导向图数据
     */
    public Map<String, Object> toD3Data() {
        // LinkedHashMap keeps keys in insertion order, which fixes their order when serialized.
        Map<String, Object> data = new LinkedHashMap<>();

        // 转换节点为 D3.js 格式
        List<Map<String, Object>> nodesData = nodes.stream().map(node -> {
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("id", node.getId());
            // Every node needs a non-null type, since name() is called on it directly.
            n.put("type", node.getType().name());
            n.put("label", node.getLabel());
            n.put("detail", node.getDetail());
            n.put("confidence", node.getConfidence());
            n.put("status", node.getStatus());
            n.put("direction", node.getDirection());
            n.put("confidenceLevel", node.getConfidenceLevel());
            n.put("color", node.getColor());
            return n;
        }).collect(Collectors.toList());

        // 转换边为 D3.js 格式
        List<Map<String, Object>> edgesData = edges.stream().map(edge -> {
            Map<String, Object> e = new LinkedHashMap<>();
            // Links refer to nodes by id through source and target; the edge id itself is not
            // emitted.
            e.put("source", edge.getSourceId());
            e.put("target", edge.getTargetId());
            e.put("label", edge.getLabel());
            e.put("type", edge.getType().name());
            e.put("color", edge.getColor());
            return e;
        }).collect(Collectors.toList());

        data.put("sessionId", sessionId);
        data.put("nodes", nodesData);
        // Edges go under "links" rather than "edges".
        data.put("links", edgesData);

        return data;
    }

    /**
     * 获取图的统计信息
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("totalNodes", nodes.size());
        stats.put("totalEdges", edges.size());

        // groupingBy returns a map with no fixed key order, and it contains only the types that
        // are present.
        Map<String, Long> nodeTypeCounts = nodes.stream()
            .collect(Collectors.groupingBy(
                n -> n.getType().name(),
                Collectors.counting()
            ));
        stats.put("nodeTypeCounts", nodeTypeCounts);

        // 统计被支持/被反驳的假设数量
        long supportedHypotheses = nodes.stream()
            .filter(n -> n.getType() == NodeType.HYPOTHESIS)
            .filter(n -> "SUPPORTED".equals(n.getStatus()))
            .count();
        long refutedHypotheses = nodes.stream()
            .filter(n -> n.getType() == NodeType.HYPOTHESIS)
            .filter(n -> "REFUTED".equals(n.getStatus()))
            .count();
        // Only hypothesis nodes whose status string is exactly "SUPPORTED" or "REFUTED" are
        // counted; other statuses are in neither count.
        stats.put("supportedHypotheses", supportedHypotheses);
        stats.put("refutedHypotheses", refutedHypotheses);

        return stats;
    }
}
