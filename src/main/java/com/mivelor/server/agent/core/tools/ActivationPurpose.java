package com.mivelor.server.agent.core.tools;

/**
 * Why {@link ToolActivationService} was asked to pick a tool set.
 *
 * <ul>
 *   <li>{@link #NORMAL} — default activation. Uses plan step / intent /
 *       recent-call heuristics.</li>
 *   <li>{@link #REPAIR} — tool-call repair scenario. Activation short-circuits to Core +
 *       the requested tool, ignoring the throttle.</li>
 * </ul>
 */
public enum ActivationPurpose {
    /**
     * A null purpose passed to activate is handled as NORMAL.
     */
    NORMAL,
    REPAIR
}
