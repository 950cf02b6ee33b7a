package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.session.Session;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * <p>
 * Mode validation, guard detection and tool permission checking layer.
 * </p>
 * <p>
 * Provides three categories of functionality:
 * <ul>
 *   <li><b>Mode permission:</b> whether a tool can be called under the current mode</li>
 *   <li><b>Auto-promotion:</b> whether a session tool call triggers auto mode transition to act</li>
 *   <li><b>Guard detection:</b> checking whether a step/observation was blocked by a guard</li>
 * </ul>
 */
public class ActionValidator {

    /**
     * Tools callable in clarify and plan modes, together with "finish". A call to any of these
     * never triggers auto-promotion.
     */
    private static final Set<String> MODE_READ_ONLY_TOOLS = Set.of(
        "listProjects", "listTables", "getTableSchema", "getMultiTableSchema",
        "getTablePartitions", "getTableStatistics", "searchSqlKnowledge"
    );

    /**
     * Tools rejected in review mode. A tool named in neither set is still allowed in review.
     */
    private static final Set<String> MODE_WRITE_TOOLS = Set.of(
        "executeQuery", "saveReport", "generateChart", "addPartition", "executeSqlSnippet"
    );

    /**
     * Plan approval values that permit auto-promotion. A null or blank status also permits it.
     */
    private static final Set<String> MODE_AUTOPROMOTE_ALLOWED_APPROVALS = Set.of(
        "approved", "not_required"
    );

    // ===== Mode permission =====

    /**
     * Checks whether the given tool is allowed to be called under the current mode.
     *
     * @param toolName the tool name
     * @param mode     the current session mode (null = all allowed)
     * @return true if the tool is allowed in the current mode
     */
    public boolean isToolAllowedInMode(String toolName, String mode) {
        // A missing tool or mode means no restriction. Unknown modes are also allowed through the
        // default branch.
        if (toolName == null || mode == null) return true;
        return switch (mode) {
            // Clarify and plan allow only read-only tools and "finish". Write tools and unlisted
            // tools are both rejected.
            case "clarify", "plan" -> MODE_READ_ONLY_TOOLS.contains(toolName)
                    || "finish".equals(toolName);
            case "act" -> true;
            // Review blocks only the listed write tools, so an unlisted tool passes.
            case "review" -> !MODE_WRITE_TOOLS.contains(toolName);
            default -> true;
        };
    }

    // ===== Auto-promotion =====

    /**
     * Determines whether the current session tool call should trigger auto-promotion to act mode.
     *
     * @param session  the current session (can be null)
     * @param toolName the tool about to be called
     * @return true if the session should be promoted to act mode
     */
    public boolean shouldAutoPromoteSessionToAct(Session session, String toolName) {
        if (session == null || toolName == null || toolName.isBlank()) {
            return false;
        }
        String mode = session.getMode();
        // Only clarify or plan sessions can be promoted. Act, review, null and unknown modes
        // return false.
        if (!"clarify".equals(mode) && !"plan".equals(mode)) {
            return false;
        }
        // Calls already allowed in the current mode need no promotion.
        if (MODE_READ_ONLY_TOOLS.contains(toolName) || "finish".equals(toolName)) {
            return false;
        }
        // A pending clarification blocks promotion until it is resolved.
        if (session.getPendingClarification() != null) {
            return false;
        }
        String approvalStatus = session.getPlanApprovalStatus();
        // Any non-blank status other than "approved" or "not_required" blocks promotion.
        if (approvalStatus != null && !approvalStatus.isBlank()
                && !MODE_AUTOPROMOTE_ALLOWED_APPROVALS.contains(approvalStatus)) {
            return false;
        }
        String runState = session.getRunState();
        // A null or blank run state counts as executing. The session status must also be exactly
        // "running".
        boolean executingState = runState == null || runState.isBlank() || "executing".equals(runState);
        return executingState && "running".equals(session.getStatus());
    }

    // ===== Mode constraint message =====

    /**
     * Returns a localized rejection message for the given tool in the specified mode.
     *
     * @param toolName the tool name
     * @param mode     the current session mode
     * @return a localized mode constraint message
     */
    public String getModeConstraintMessage(String toolName, String mode) {
        // The mode must be non-null here, because a switch on a null String throws
        // NullPointerException. An unknown mode is shown as its raw value.
        String modeName = switch (mode) {
            case "clarify" -> "需求澄清";
            case "plan" -> "规划";
            case "review" -> "审查";
            default -> mode;
        };
        return String.format(
                "工具 %s 在「%s」模式下不可用。当前模式仅允许只读工具（查看表结构、搜索知识库等）。"
                + "请完成当前阶段后进入执行模式再调用该工具。", toolName, modeName);
    }

    // ===== Guard detection =====

    /**
     * Checks whether an observation failure was caused by a guard block.
     *
     * @param observation the observation to check
     * @return true if the observation contains a guard block marker
     */
    public boolean isGuardBlockedFailure(ReActResult.Observation observation) {
        // A successful observation is never a guard failure, even if its result map carries the
        // flag.
        if (observation == null || observation.isSuccess()) {
            return false;
        }
        return extractObservationResultMap(observation)
                .map(result -> Boolean.TRUE.equals(result.get("guardBlocked")))
                .orElse(false);
    }

    /**
     * Extracts the result map from an observation, if present.
     *
     * @param observation the observation to extract from
     * @return the result map, or empty if not a Map
     */
    public Optional<Map<String, Object>> extractObservationResultMap(ReActResult.Observation observation) {
        // A non-map result yields empty. The cast is unchecked, so key types are not verified.
        if (observation == null || !(observation.getResult() instanceof Map<?, ?> resultMap)) {
            return Optional.empty();
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> cast = (Map<String, Object>) resultMap;
        return Optional.of(cast);
    }

    /**
     * Checks whether a ReActStep was blocked by a guard of the specified type.
     *
     * @param step           the step to check
     * @param expectedGuardType the expected guard type, or null for any guard block
     * @return true if the step was guard-blocked (optionally of the expected type)
     */
    public boolean isGuardBlockedStep(ReActResult.ReActStep step, String expectedGuardType) {
        if (step == null || step.getObservation() == null || step.getObservation().isSuccess()) {
            return false;
        }
        Object result = step.getObservation().getResult();
        if (result instanceof Map<?, ?> resultMap) {
            // Only Boolean.TRUE counts, so the string "true" is not treated as a block.
            if (!Boolean.TRUE.equals(resultMap.get("guardBlocked"))) {
                return false;
            }
            if (expectedGuardType == null) {
                return true;
            }
            // Compared with equals, so a non-String guardType value never matches.
            return expectedGuardType.equals(resultMap.get("guardType"));
        }
        return false;
    }

    // ===== Accessors for shared state =====

    public static Set<String> getModeReadOnlyTools() {
        // These are Set.of instances and are unmodifiable; callers cannot change the mode rules
        // through them.
        return MODE_READ_ONLY_TOOLS;
    }

    public static Set<String> getModeWriteTools() {
        return MODE_WRITE_TOOLS;
    }

    public static Set<String> getModeAutopromoteAllowedApprovals() {
        return MODE_AUTOPROMOTE_ALLOWED_APPROVALS;
    }
}
