/*
 * Lists data access modes; only SCHEMA_FIRST and KNOWLEDGE_FIRST report needing metadata first.
 */
package com.mivelor.server.agent.core.profile;

public enum DataAccessMode {
    NONE,
    QUERY_FIRST,
    SCHEMA_FIRST,
    KNOWLEDGE_FIRST,
    HYBRID;

    public boolean requiresMetadataFirst() {
        return this == SCHEMA_FIRST || this == KNOWLEDGE_FIRST;
    }
}
