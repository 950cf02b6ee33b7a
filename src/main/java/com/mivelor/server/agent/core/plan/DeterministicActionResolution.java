/*
 * Immutable outcome of trying to fix the agent's next action without asking the model. It is
 * either DETERMINED, carrying the action and the Source rule that chose it, or NOT_DETERMINED,
 * carrying only a reason. The constructor is private, so instances come only from the two
 * factories.
 */
package com.mivelor.server.agent.core.plan;

import com.mivelor.server.agent.core.ReActResult;

public final class DeterministicActionResolution {

    public enum Status {
        DETERMINED,
        NOT_DETERMINED
    }

    public enum Source {
        APPROVED_PLAN_STEP,
        PENDING_PLAN_SINGLE_TOOL,
        FOLLOW_UP_REUSE,
        FORCED_SCHEMA_FALLBACK,
        FIRST_STEP_SCHEMA
    }

    /**
     * action and source are null when not determined, so callers check isDetermined before using
     * them.
     */
    private final Status status;
    private final ReActResult.Action action;
    private final Source source;
    private final String reason;

    private DeterministicActionResolution(Status status, ReActResult.Action action, Source source, String reason) {
        this.status = status;
        this.action = action;
        this.source = source;
        this.reason = reason;
    }

    public boolean isDetermined() {
        return status == Status.DETERMINED;
    }

    public Status getStatus() {
        return status;
    }

    public ReActResult.Action getAction() {
        return action;
    }

    public Source getSource() {
        return source;
    }

    public String getReason() {
        return reason;
    }

    public static DeterministicActionResolution determined(ReActResult.Action action, Source source, String reason) {
        return new DeterministicActionResolution(Status.DETERMINED, action, source, reason);
    }

    /**
     * The reason is the only field set; it records why no action could be fixed.
     */
    public static DeterministicActionResolution notDetermined(String reason) {
        return new DeterministicActionResolution(Status.NOT_DETERMINED, null, null, reason);
    }
}
