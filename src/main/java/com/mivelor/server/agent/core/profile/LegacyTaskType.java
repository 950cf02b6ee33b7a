/*
 * Maps legacy task codes to the constants A, B and C by name.
 */
package com.mivelor.server.agent.core.profile;

public enum LegacyTaskType {
    A,
    B,
    C;

    public String code() {
        return name();
    }

    /**
     * Case-insensitive, so "b" yields B; null, blank or unknown codes yield null instead of
     * throwing.
     */
    public static LegacyTaskType fromCode(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        try {
            return valueOf(code.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
