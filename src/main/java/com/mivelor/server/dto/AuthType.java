/*
 * Names the two ways a stored connection authenticates, and reads a stored code back leniently,
 * falling back to AK_SK.
 */
package com.mivelor.server.dto;

/**
 * How a stored connection authenticates: an AccessKey pair, or AKless credentials fetched from a
 * local process command.
 */
public enum AuthType {
    AK_SK,
    AKLESS;

    /** Unknown or empty codes fall back to AK_SK, the column default. */
    public static AuthType fromCode(String code) {
        if (code != null) {
            for (AuthType type : values()) {
                // Matching trims and ignores case, so " akless " gives AKLESS, while "AK-SK"
                // matches nothing and falls back below.
                if (type.name().equalsIgnoreCase(code.trim())) {
                    return type;
                }
            }
        }
        return AK_SK;
    }
}
