package com.mivelor.server.agent.core.profile;

/**
 * Execution mode used for reasoning.
 */
public enum ReasoningExecutionMode {
    /** Minimal reasoning */
    MINIMAL,
    /** Structured reasoning */
    STRUCTURED,
    /** Reasoning assisted by native tool calling */
    NATIVE_ASSISTED
}
