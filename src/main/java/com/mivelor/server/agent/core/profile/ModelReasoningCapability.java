/*
 * Three-state flag for model reasoning support: supported, unsupported or unknown.
 */
package com.mivelor.server.agent.core.profile;

public enum ModelReasoningCapability {
    SUPPORTED,
    UNSUPPORTED,
    UNKNOWN
}
