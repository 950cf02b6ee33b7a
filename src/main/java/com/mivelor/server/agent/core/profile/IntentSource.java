/*
 * Records which mechanism produced an IntentResult; its builder defaults to KEYWORD_MATCH.
 */
package com.mivelor.server.agent.core.profile;

public enum IntentSource {
    DEFAULT,
    KEYWORD_MATCH,
    CONTEXT_ENHANCED,
    PLAN_DERIVED,
    USER_CLARIFICATION,
    REFINEMENT
}
