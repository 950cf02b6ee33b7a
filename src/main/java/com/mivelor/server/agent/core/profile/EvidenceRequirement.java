/*
 * Grades how much evidence is required; only NONE requires none.
 */
package com.mivelor.server.agent.core.profile;

public enum EvidenceRequirement {
    NONE,
    BASIC,
    STRICT;

    public boolean requiresEvidence() {
        return this == BASIC || this == STRICT;
    }
}
