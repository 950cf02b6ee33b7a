/*
 * Describes one node for two renderers. getColor picks a D3 fill from the node's type together
 * with its status, direction or confidence level. The two Mermaid methods give the matching
 * opening and closing brackets of the node's shape. Nodes are created through
 * ProvenanceNodeBuilder; after that, only detail, status and timestamp can change.
 */
package com.mivelor.server.agent.insight;

/**
 * One node of a provenance graph: the question, a hypothesis, a query, a piece of evidence or the
 * conclusion. status holds HypothesisStatus names for hypotheses and PENDING / EXECUTED for
 * queries; direction holds EvidenceDirection names for evidence. confidence stays null for nodes
 * that carry none (question, query).
 */
public class ProvenanceNode {
    private String id;
    private NodeType type;
    private String label;
    private String detail;
    private String status;
    /**
     * A boxed Double, so unset means null; the builder's confidence(double) boxes whatever it is
     * given, including 0.0.
     */
    private Double confidence;
    private String confidenceLevel;
    private String direction;
    private Long timestamp;

    public String getId() { return id; }
    public NodeType getType() { return type; }
    public String getLabel() { return label; }
    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public Double getConfidence() { return confidence; }
    public String getConfidenceLevel() { return confidenceLevel; }
    public String getDirection() { return direction; }
    public Long getTimestamp() { return timestamp; }
    public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }

    /**
     * Fill color for D3, the same palette and rules as the Mermaid classDefs in ProvenanceGraph.
     */
    public String getColor() {
        // Checks run by type. An executed query shares the question's color, while a pending query
        // gets a separate one.
        if (type == NodeType.QUESTION) return "#3b82f6";
        if (type == NodeType.QUERY) return "EXECUTED".equals(status) ? "#3b82f6" : "#94a3b8";
        // An explicit status wins. A hypothesis with any other status falls back to its confidence
        // level, so one labelled 中等 gets the same color as INCONCLUSIVE.
        if (type == NodeType.HYPOTHESIS) {
            if ("SUPPORTED".equals(status)) return "#22c55e";
            if ("REFUTED".equals(status)) return "#ef4444";
            if ("INCONCLUSIVE".equals(status)) return "#eab308";
            return colorForLevel(confidenceLevel);
        }
        if (type == NodeType.EVIDENCE) {
            if ("SUPPORTS".equals(direction)) return "#22c55e";
            // Refuting evidence gets the same value as the final fallback, not the one used for
            // refuted hypotheses.
            if ("REFUTES".equals(direction)) return "#6b7280";
            return colorForLevel(confidenceLevel);
        }
        if (type == NodeType.CONCLUSION) {
            // A conclusion without a level gets a color used by no other rule; with a level, it
            // follows the same scale as evidence.
            return confidenceLevel == null ? "#8b5cf6" : colorForLevel(confidenceLevel);
        }
        // Reached for INFERENCE nodes and for a null type.
        return "#6b7280";
    }

    private static String colorForLevel(String level) {
        // The labels 高 and 较高 share the SUPPORTED color, and 中等 shares the INCONCLUSIVE one; any
        // other label, and null, get the fallback.
        if (level == null) return "#6b7280";
        return switch (level) {
            case "高", "较高" -> "#22c55e";
            case "中等" -> "#eab308";
            default -> "#6b7280";
        };
    }

    /**
     * Opening bracket of the Mermaid node shape for this type; getMermaidEndShape closes it.
     */
    public String getMermaidShape() {
        // A null type draws as a plain rectangle, with the same brackets as EVIDENCE.
        if (type == null) return "[";
        return switch (type) {
            case QUESTION -> "((";
            case HYPOTHESIS -> "{";
            case QUERY -> "[(";
            case EVIDENCE -> "[";
            // Mermaid's asymmetric shape opens with > and closes with ], which is why
            // getMermaidEndShape returns ] for this type.
            case INFERENCE -> ">";
            case CONCLUSION -> "[[";
        };
    }

    public String getMermaidEndShape() {
        if (type == null) return "]";
        return switch (type) {
            case QUESTION -> "))";
            case HYPOTHESIS -> "}";
            case QUERY -> ")]";
            case EVIDENCE -> "]";
            case INFERENCE -> "]";
            case CONCLUSION -> "]]";
        };
    }

    public static ProvenanceNodeBuilder builder() {
        return new ProvenanceNodeBuilder();
    }

    public static class ProvenanceNodeBuilder {
        /**
         * build returns this one instance, so builder calls made after build still change that
         * node.
         */
        private ProvenanceNode instance = new ProvenanceNode();

        public ProvenanceNodeBuilder id(String id) { instance.id = id; return this; }
        public ProvenanceNodeBuilder type(NodeType type) { instance.type = type; return this; }
        public ProvenanceNodeBuilder label(String label) { instance.label = label; return this; }
        public ProvenanceNodeBuilder detail(String detail) { instance.detail = detail; return this; }
        public ProvenanceNodeBuilder status(String status) { instance.status = status; return this; }
        public ProvenanceNodeBuilder confidence(double confidence) { instance.confidence = confidence; return this; }
        public ProvenanceNodeBuilder confidenceLevel(String confidenceLevel) { instance.confidenceLevel = confidenceLevel; return this; }
        public ProvenanceNodeBuilder direction(String direction) { instance.direction = direction; return this; }
        public ProvenanceNodeBuilder timestamp(Long timestamp) { instance.timestamp = timestamp; return this; }

        public ProvenanceNode build() { return instance; }
    }
}
