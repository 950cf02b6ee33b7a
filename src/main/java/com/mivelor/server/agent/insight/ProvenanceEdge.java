/*
 * A directed edge between two node ids in the provenance graph, with a label and an EdgeType. The
 * type chooses the Mermaid arrow and the D3 colour. It is built by a builder that supplies a
 * default id.
 */
package com.mivelor.server.agent.insight;

public class ProvenanceEdge {
    private String id;              // 边ID
    private String sourceId;        // 起点节点ID
    private String targetId;        // 终点节点ID
    private String label;           // 边标签
    private EdgeType type;          // 边类型

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getSourceId() { return sourceId; }
    public void setSourceId(String sourceId) { this.sourceId = sourceId; }
    public String getTargetId() { return targetId; }
    public void setTargetId(String targetId) { this.targetId = targetId; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public EdgeType getType() { return type; }
    public void setType(EdgeType type) { this.type = type; }

    /**
     * 获取 Mermaid 语法中的边类型
     */
    public String getMermaidStyle() {
        // Only SUPPORTS, REFUTES and VERIFIES get their own arrows; any other type, including
        // null, falls back to a plain arrow.
        if (type == EdgeType.SUPPORTS) return "==>";      // 粗线
        if (type == EdgeType.REFUTES) return "--x";       // 末端带叉号的线
        if (type == EdgeType.VERIFIES) return "-.->";     // 虚线
        return "-->";
    }

    /**
     * 获取边的颜色（用于 D3.js）
     */
    public String getColor() {
        // Only SUPPORTS and REFUTES are coloured; every other type, including null, is grey.
        if (type == EdgeType.SUPPORTS) return "#22c55e";
        if (type == EdgeType.REFUTES) return "#ef4444";
        return "#6b7280";
    }

    // Builder
    public static ProvenanceEdgeBuilder builder() {
        return new ProvenanceEdgeBuilder();
    }

    public static class ProvenanceEdgeBuilder {
        /**
         * The builder fills one instance, and build returns that same object, so any setter called
         * after build also changes the edge already returned.
         */
        private ProvenanceEdge instance = new ProvenanceEdge();

        public ProvenanceEdgeBuilder id(String id) {
            instance.id = id;
            return this;
        }

        public ProvenanceEdgeBuilder sourceId(String sourceId) {
            instance.sourceId = sourceId;
            return this;
        }

        public ProvenanceEdgeBuilder targetId(String targetId) {
            instance.targetId = targetId;
            return this;
        }

        public ProvenanceEdgeBuilder label(String label) {
            instance.label = label;
            return this;
        }

        public ProvenanceEdgeBuilder type(EdgeType type) {
            instance.type = type;
            return this;
        }

        public ProvenanceEdge build() {
            // The default id is source + "_" + target, e.g. "Q1_E1". Two edges between the same
            // pair therefore share an id.
            if (instance.id == null) {
                instance.id = instance.sourceId + "_" + instance.targetId;
            }
            return instance;
        }
    }
}
