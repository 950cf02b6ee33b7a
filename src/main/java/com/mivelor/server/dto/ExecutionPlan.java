package com.mivelor.server.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The plan of an agent conversation as recorded with it: the plan's id, goal and status and, per
 * step, what it does and where it stands. Built from the agent's own plan with fromCore.
 */
public class ExecutionPlan {

    private String id;
    private String goal;
    private String status;
    private int currentStepIndex;
    private List<Step> steps = new ArrayList<>();

    public static ExecutionPlan fromCore(com.mivelor.server.agent.core.ExecutionPlan core) {
        if (core == null) {
            return null;
        }
        ExecutionPlan plan = new ExecutionPlan();
        plan.setId(core.getId());
        plan.setGoal(core.getGoal());
        plan.setStatus(core.getStatus());
        plan.setCurrentStepIndex(core.getCurrentStepIndex());
        if (core.getSteps() != null) {
            for (com.mivelor.server.agent.core.ExecutionPlan.PlanStep coreStep : core.getSteps()) {
                if (coreStep == null) {
                    continue;
                }
                Step step = new Step();
                step.setId(coreStep.getId());
                step.setDescription(coreStep.getDescription());
                step.setTool(coreStep.getTool());
                step.setStatus(coreStep.getStatus());
                plan.getSteps().add(step);
            }
        }
        return plan;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getGoal() { return goal; }
    public void setGoal(String goal) { this.goal = goal; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public int getCurrentStepIndex() { return currentStepIndex; }
    public void setCurrentStepIndex(int currentStepIndex) { this.currentStepIndex = currentStepIndex; }

    public List<Step> getSteps() { return steps; }
    public void setSteps(List<Step> steps) { this.steps = steps; }

    public static class Step {
        private String id;
        private String description;
        private String tool;
        private String status;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }

        public String getTool() { return tool; }
        public void setTool(String tool) { this.tool = tool; }

        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }
    }
}
