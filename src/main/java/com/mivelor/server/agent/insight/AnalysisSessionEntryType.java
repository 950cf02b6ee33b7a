/*
 * Fixed set of entry kinds, each carrying the lowercase name stored in an entry's type field.
 */
package com.mivelor.server.agent.insight;

public enum AnalysisSessionEntryType {

    SESSION_META("session_meta"),

    HYPOTHESIS("hypothesis"),

    EVIDENCE("evidence"),

    CONCLUSION("conclusion"),

    PROVENANCE_NODE("provenance_node"),

    TOMBSTONE("tombstone");

    private final String typeName;

    AnalysisSessionEntryType(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Searches the values in order, ignoring case. A null or unknown name throws
     * IllegalArgumentException instead of returning null.
     */
    public static AnalysisSessionEntryType fromTypeName(String typeName) {
        for (AnalysisSessionEntryType type : values()) {
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown entry type: " + typeName);
    }
}
