/*
 * Turns an agent's internal plan into a read-only copy for the client. fromCore walks the core
 * plan and its steps and copies each field into this class and its nested Step.
 */
package com.mivelor.server.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The plan an agent conversation executed, as recorded on the conversation: the plan's id, goal
 * and status and, per step, its id, description, tool and status.
 */
public class ExecutionPlan {

    private String id;
    private String goal;
    private String status;
    /**
     * Starts as an empty list, so a plan whose core steps are null still serializes with an empty
     * step list, not null.
     */
    private List<Step> steps = new ArrayList<>();

    /**
     * A snapshot of the agent's plan at the time of the call; later changes to the plan are not
     * reflected. Null gives null.
     */
    public static ExecutionPlan fromCore(com.mivelor.server.agent.core.ExecutionPlan plan) {
        if (plan == null) {
            return null;
        }
        ExecutionPlan dto = new ExecutionPlan();
        dto.id = plan.getId();
        dto.goal = plan.getGoal();
        dto.status = plan.getStatus();
        // A null step list on the core plan is skipped instead of throwing, which leaves steps
        // empty.
        if (plan.getSteps() != null) {
            for (com.mivelor.server.agent.core.ExecutionPlan.PlanStep step : plan.getSteps()) {
                Step s = new Step();
                s.id = step.getId();
                s.description = step.getDescription();
                s.tool = step.getTool();
                s.status = step.getStatus();
                dto.steps.add(s);
            }
        }
        return dto;
    }

    public String getId() { return id; }
    public String getGoal() { return goal; }
    public String getStatus() { return status; }
    public List<Step> getSteps() { return steps; }

    /**
     * Step has no setters. Only fromCore fills its fields, which it can do because it sits in the
     * enclosing class and can reach the private fields.
     */
    public static class Step {
        private String id;
        private String description;
        private String tool;
        private String status;

        public String getId() { return id; }
        public String getDescription() { return description; }
        public String getTool() { return tool; }
        public String getStatus() { return status; }
    }
}
