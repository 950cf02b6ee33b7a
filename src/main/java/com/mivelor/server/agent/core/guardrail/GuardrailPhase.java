/*
 * Points in the agent loop at which the pipeline runs registered guardrails.
 */
package com.mivelor.server.agent.core.guardrail;

/**
 * Guardrail 执行阶段
 */
public enum GuardrailPhase {
    PRE_ACTION,
    PRE_EXECUTION,
    POST_ITERATION,
    COMPLETION
}
