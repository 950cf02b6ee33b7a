/*
 * Carries the outcome of one agent loop run together with the per-iteration trace of thoughts,
 * actions and observations. Each static factory sets the success flag plus its own subset of the
 * text fields and leaves the rest null. Callers therefore have to read the flag together with the
 * fields that factory fills. Each nested ReActStep holds one Thought, Action and Observation,
 * stamped with its creation time. Observation has its own success, failure and blocked factories.
 */
package com.mivelor.server.agent.core;

import java.util.List;
import java.util.Map;

/** Input: ReActLoop结果. Output: 成功/失败/部分成功 + 步骤. Pos: Agent主循环产出. */
public class ReActResult {
    
    /**
     * True from success, paused and partialSuccess; false from failure and maxIterationsReached.
     */
    private boolean success;
    private String result;
    private String reason;
    private String error;
    private List<ReActStep> steps;
    private String partialResult;
    
    /**
     * Stays null unless partialSuccess stores "partial" here; the three lists below are likewise
     * null unless set.
     */
    private String completionMode;
    private String finalizationReason;
    private List<String> completionWarnings;
    private List<String> missingDeliverables;
    private List<String> missingEvidence;

    /**
     * reason, error and partialResult stay null; steps is stored exactly as passed.
     */
    public static ReActResult success(String result, List<ReActStep> steps) {
        ReActResult r = new ReActResult();
        r.setSuccess(true);
        r.setResult(result);
        r.setSteps(steps);
        return r;
    }

    /**
     * result stays null, and the message goes only into error.
     */
    public static ReActResult failure(String error, List<ReActStep> steps) {
        ReActResult r = new ReActResult();
        r.setSuccess(false);
        r.setError(error);
        r.setSteps(steps);
        return r;
    }

    /**
     * The output so far goes into partialResult rather than result, and reason gets a fixed text;
     * error stays null.
     */
    public static ReActResult maxIterationsReached(String partialResult, List<ReActStep> steps) {
        ReActResult r = new ReActResult();
        r.setSuccess(false);
        r.setReason("达到最大迭代次数");
        r.setPartialResult(partialResult);
        r.setSteps(steps);
        return r;
    }

    /**
     * success is true and result is null, so the reason text is what tells a pause apart from a
     * finished run.
     */
    public static ReActResult paused(List<ReActStep> steps) {
        ReActResult r = new ReActResult();
        r.setSuccess(true);
        r.setReason("PAUSED_FOR_PLAN_EDIT");
        r.setSteps(steps);
        return r;
    }

    /**
     * Starts from a plain success so that the flag, result and steps match success(), then adds
     * the completion fields. The three lists pass through setters that copy them.
     */
    public static ReActResult partialSuccess(String result, List<ReActStep> steps, String finalizationReason, List<String> completionWarnings, List<String> missingDeliverables, List<String> missingEvidence) {
        ReActResult r = success(result, steps);
        r.setCompletionMode("partial");
        r.setFinalizationReason(finalizationReason);
        r.setCompletionWarnings(completionWarnings);
        r.setMissingDeliverables(missingDeliverables);
        r.setMissingEvidence(missingEvidence);
        return r;
    }

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
    public List<ReActStep> getSteps() { return steps; }
    /**
     * Stored by reference, not copied, so this result and the caller share the same list.
     */
    public void setSteps(List<ReActStep> steps) { this.steps = steps; }
    public String getPartialResult() { return partialResult; }
    public void setPartialResult(String partialResult) { this.partialResult = partialResult; }
    public String getCompletionMode() { return completionMode; }
    public void setCompletionMode(String completionMode) { this.completionMode = completionMode; }
    public String getFinalizationReason() { return finalizationReason; }
    public void setFinalizationReason(String finalizationReason) { this.finalizationReason = finalizationReason; }
    public List<String> getCompletionWarnings() { return completionWarnings; }
    /**
     * List.copyOf gives an unmodifiable snapshot and throws NullPointerException if any element is
     * null, while a null list stays null. The other two list setters follow the same rule.
     */
    public void setCompletionWarnings(List<String> completionWarnings) { 
        this.completionWarnings = completionWarnings != null ? List.copyOf(completionWarnings) : null; 
    }
    public List<String> getMissingDeliverables() { return missingDeliverables; }
    public void setMissingDeliverables(List<String> missingDeliverables) { 
        this.missingDeliverables = missingDeliverables != null ? List.copyOf(missingDeliverables) : null; 
    }
    public List<String> getMissingEvidence() { return missingEvidence; }
    public void setMissingEvidence(List<String> missingEvidence) { 
        this.missingEvidence = missingEvidence != null ? List.copyOf(missingEvidence) : null; 
    }

    /**
     * One loop iteration. iteration stays 0 until set, and thought, action and observation start
     * null.
     */
    public static class ReActStep {
        private int iteration;
        private Thought thought;
        private Action action;
        private Observation observation;
        private long timestamp;

        /**
         * The timestamp is wall-clock milliseconds taken at construction, so it marks when the
         * step object was made; setTimestamp can overwrite it.
         */
        public ReActStep() { this.timestamp = System.currentTimeMillis(); }
        public int getIteration() { return iteration; }
        public void setIteration(int iteration) { this.iteration = iteration; }
        public Thought getThought() { return thought; }
        public void setThought(Thought thought) { this.thought = thought; }
        public Action getAction() { return action; }
        public void setAction(Action action) { this.action = action; }
        public Observation getObservation() { return observation; }
        public void setObservation(Observation observation) { this.observation = observation; }
        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    }

    /**
     * Holds both a single nextAction and a list of parallelActions. Nothing here keeps the two
     * consistent, and either may be null.
     */
    public static class Thought {
        private String content;
        private String reasoning;
        private Action nextAction;
        private List<Action> parallelActions;

        public Thought() {}
        public Thought(String content) { this.content = content; }
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public String getReasoning() { return reasoning; }
        public void setReasoning(String reasoning) { this.reasoning = reasoning; }
        public Action getNextAction() { return nextAction; }
        public void setNextAction(Action nextAction) { this.nextAction = nextAction; }
        public List<Action> getParallelActions() { return parallelActions; }
        public void setParallelActions(List<Action> parallelActions) { this.parallelActions = parallelActions; }
    }

    /**
     * One tool invocation. args is kept by reference, confirmationApproved defaults to false, and
     * planStepIndex is boxed so it can be null, unlike the primitive flag.
     */
    public static class Action {
        private String tool;
        private Map<String, Object> args;
        private String thought;
        private String toolCallId;
        private Integer planStepIndex;
        private boolean confirmationApproved;
        private String confirmationId;

        public Action() {}
        public Action(String tool, Map<String, Object> args) { this.tool = tool; this.args = args; }
        public String getTool() { return tool; }
        public void setTool(String tool) { this.tool = tool; }
        public Map<String, Object> getArgs() { return args; }
        public void setArgs(Map<String, Object> args) { this.args = args; }
        public String getThought() { return thought; }
        public void setThought(String thought) { this.thought = thought; }
        public String getToolCallId() { return toolCallId; }
        public void setToolCallId(String toolCallId) { this.toolCallId = toolCallId; }
        public Integer getPlanStepIndex() { return planStepIndex; }
        public void setPlanStepIndex(Integer planStepIndex) { this.planStepIndex = planStepIndex; }
        public boolean isConfirmationApproved() { return confirmationApproved; }
        public void setConfirmationApproved(boolean confirmationApproved) { this.confirmationApproved = confirmationApproved; }
        public String getConfirmationId() { return confirmationId; }
        public void setConfirmationId(String confirmationId) { this.confirmationId = confirmationId; }
    }

    /**
     * Outcome of one action. success, blocked and needsIntervention default to false and duration
     * to 0 until a factory or setter sets them.
     */
    public static class Observation {
        private boolean success;
        private Object result;
        private String error;
        private long duration;
        private boolean needsIntervention;
        private boolean blocked;

        public static Observation success(Object result, long duration) {
            Observation o = new Observation();
            o.setSuccess(true);
            o.setResult(result);
            o.setDuration(duration);
            return o;
        }
        /**
         * result stays null, and the failure text goes only into error.
         */
        public static Observation failure(String error, long duration) {
            Observation o = new Observation();
            o.setSuccess(false);
            o.setError(error);
            o.setDuration(duration);
            return o;
        }
        /**
         * A blocked outcome is a failure with blocked set that still carries a result; this
         * overload leaves error null.
         */
        public static Observation blocked(Object result, long duration) {
            Observation o = new Observation();
            o.setSuccess(false);
            o.setResult(result);
            o.setDuration(duration);
            o.setBlocked(true);
            return o;
        }
        /**
         * Same as the two-argument overload but also records an error text.
         */
        public static Observation blocked(Object result, String error, long duration) {
            Observation o = new Observation();
            o.setSuccess(false);
            o.setResult(result);
            o.setError(error);
            o.setDuration(duration);
            o.setBlocked(true);
            return o;
        }
        public boolean isSuccess() { return success; }
        public void setSuccess(boolean success) { this.success = success; }
        public Object getResult() { return result; }
        public void setResult(Object result) { this.result = result; }
        public String getError() { return error; }
        public void setError(String error) { this.error = error; }
        public long getDuration() { return duration; }
        public void setDuration(long duration) { this.duration = duration; }
        /**
         * No factory sets this flag, so it stays false unless setNeedsIntervention is called.
         */
        public boolean needsIntervention() { return needsIntervention; }
        public void setNeedsIntervention(boolean needsIntervention) { this.needsIntervention = needsIntervention; }
        public boolean isBlocked() { return blocked; }
        public void setBlocked(boolean blocked) { this.blocked = blocked; }
    }
}
