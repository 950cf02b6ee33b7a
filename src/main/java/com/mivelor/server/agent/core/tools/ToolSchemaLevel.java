package com.mivelor.server.agent.core.tools;

/**
 * Levels of detail at which tool schemas are presented to the model.
 * 
 * <p>L0_MINIMAL: Only tool names.</p>
 * 
 * <p>L1_COMPACT: A compact, one-line summary per tool.</p>
 * 
 * <p>L2_FULL: The complete schema text.</p>
 * 
 * <p>REPAIR: Compact summary plus repair hints, for recovering from schema validation errors.</p>
 */
public enum ToolSchemaLevel {
    /** Names only */
    L0_MINIMAL,
    /** Compact one-line summary */
    L1_COMPACT,
    /** Full schema text */
    L2_FULL,
    /** Compact summary plus repair hints */
    REPAIR
}
