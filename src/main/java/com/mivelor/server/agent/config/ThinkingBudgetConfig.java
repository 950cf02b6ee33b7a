/*
 * Holds the reasoning token budget for each agent step, bound from agent.thinking-budget
 * properties, with the field defaults used when a property is unset. Callers read the budget for
 * the step they are about to run. The merged thought-and-action step chooses between its simple
 * and complex values through resolveMergedDecisionBudget.
 */
package com.mivelor.server.agent.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 思考预算（reasoning budget tokens），绑定 agent.thinking-budget.* 属性。0 表示该环节不开启思考预算。
 * 只有支持思考预算的模型会收到这些值。
 */
@Component
@ConfigurationProperties(prefix = "agent.thinking-budget")
public class ThinkingBudgetConfig {

    /** SQL verifier; sent only when the verifier asks for no structured response format. */
    private int verifierBudget = 0;
    /** Thought step of the ReAct loop. */
    private int plannerBudget = 1024;
    /** Merged thought-and-action call on a simple task. */
    private int mergedDecisionBudget = 512;
    /** Merged thought-and-action call on a complex task. */
    private int complexMergedDecisionBudget = 1024;

    /**
     * Picks the budget by task complexity. With the defaults a complex task gets 1024 and a simple
     * one 512, and a configured 0 turns thinking off for that case.
     */
    public int resolveMergedDecisionBudget(boolean complexTask) {
        return complexTask ? complexMergedDecisionBudget : mergedDecisionBudget;
    }

    public int getVerifierBudget() { return verifierBudget; }
    public void setVerifierBudget(int verifierBudget) { this.verifierBudget = verifierBudget; }
    public int getPlannerBudget() { return plannerBudget; }
    public void setPlannerBudget(int plannerBudget) { this.plannerBudget = plannerBudget; }
    public int getMergedDecisionBudget() { return mergedDecisionBudget; }
    public void setMergedDecisionBudget(int mergedDecisionBudget) { this.mergedDecisionBudget = mergedDecisionBudget; }
    public int getComplexMergedDecisionBudget() { return complexMergedDecisionBudget; }
    public void setComplexMergedDecisionBudget(int complexMergedDecisionBudget) { this.complexMergedDecisionBudget = complexMergedDecisionBudget; }
}
