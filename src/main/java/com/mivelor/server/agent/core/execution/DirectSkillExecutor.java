/*
 * Runs one skill picked by the fast router without the planning loop, and reports it through the
 * same event sequence a normal run uses: mode change, task type, thought, action, observation and
 * step completion. The skill's result map drives everything after the call. It decides success and
 * error text, builds the summary, and records an assistant message that carries a one-step
 * execution trace. The session is then marked completed or failed. Before that message is written,
 * results shaped like query output or table schemas are copied into session state, where later
 * turns can read them.
 */
package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEngine;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.FastRequestRouter;
import com.mivelor.server.agent.core.ResultFormatter;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class DirectSkillExecutor {

    private static final Logger log = LoggerFactory.getLogger(DirectSkillExecutor.class);

    private final SkillRegistry skillRegistry;
    private final SessionManager sessionManager;
    private final AgentEngine agentEngine;

    public DirectSkillExecutor(SkillRegistry skillRegistry, SessionManager sessionManager, @Lazy AgentEngine agentEngine) {
        this.skillRegistry = skillRegistry;
        this.sessionManager = sessionManager;
        this.agentEngine = agentEngine;
    }

    /**
     * The returned DirectSkillResult carries success, summary, error and the raw skill result.
     * decision and decision.getArgs() must be non-null, since the map copy below throws on a null
     * map.
     */
    public AgentEngine.DirectSkillResult execute(String sessionId, String goal,
                                                 FastRequestRouter.FastRouteDecision decision,
                                                 Consumer<Map<String, Object>> eventEmitter) {
        String skillName = decision.getSkillName();
        // The skill receives this copy rather than the router's own map, and the same copy is the
        // one echoed in events and in the trace.
        Map<String, Object> args = new LinkedHashMap<>(decision.getArgs());
        // This one id links the action, observation and step_complete events with the trace entry,
        // so a client can match them.
        String toolCallId = "direct-skill-" + UUID.randomUUID();

        log.info("[DirectSkillExecutor] Direct skill execution: session={}, skill={}, args={}", sessionId, skillName, args);

        // ── Events ──────────────────────────────────────────
        AgentEventEmitter.emit(eventEmitter, "mode_changed", Map.of(
                "mode", "act",
                "runState", "executing",
                "planApprovalStatus", "not_required"
        ));
        // Map.of rejects null values, so a null skill name or null decision reason throws here,
        // before the skill has run.
        AgentEventEmitter.emit(eventEmitter, "task_type_changed", Map.of(
                "taskType", "A",
                "source", "direct_skill_router",
                "routeCategory", "direct_skill",
                "directSkillRoute", true,
                "directSkillName", skillName,
                "workflow", "DIRECT_SKILL",
                "primaryIntent", "QUERY",
                "reasoningDepth", "NONE",
                "mutationRisk", "READ_ONLY",
                "reason", decision.getReason()
        ));
        String thought = "已识别为可直接执行的只读请求，正在调用 " + skillName + "…";
        AgentEventEmitter.emit(eventEmitter, "thought", Map.of("content", thought, "phase", "execution"));
        // stepIndex is fixed at 0 because a direct run always has exactly one step.
        AgentEventEmitter.emit(eventEmitter, "action", Map.of(
                "tool", skillName,
                "args", args,
                "toolCallId", toolCallId,
                "stepIndex", 0,
                "description", "Direct skill execution: " + skillName
        ));

        // ── Execute ─────────────────────────────────────────
        AgentContext context = agentEngine.createFastRouteContext(sessionId, goal, event -> {});
        // The context above was built with a listener that drops its events, so only the events
        // emitted in this method reach eventEmitter. The skill must return a non-null map, because
        // the next lines call get on it.
        Map<String, Object> result = skillRegistry.executeSkill(skillName, args, context);
        // Only an explicit Boolean.FALSE counts as failure. A missing key, null, or the string
        // "false" all give success = true.
        boolean success = !Boolean.FALSE.equals(result.get("success"));
        // The "error" key takes precedence over "errorMessage". Values are trimmed, and blank ones
        // are skipped, so {"error":" ","errorMessage":"timeout"} gives "timeout".
        String error = extractFirstNonBlank(result.get("error"), result.get("errorMessage"));
        String summary = formatDirectSkillSummary(skillName, result, success, error);
        Map<String, Object> observationData = new LinkedHashMap<>();
        observationData.put("tool", skillName);
        observationData.put("toolCallId", toolCallId);
        observationData.put("stepIndex", 0);
        observationData.put("success", success);
        observationData.put("result", result);
        // The error key is added only when a non-blank error exists, so consumers should test for
        // it rather than for null.
        if (error != null) observationData.put("error", error);
        AgentEventEmitter.emit(eventEmitter, "observation", observationData);

        Map<String, Object> stepCompleteData = new LinkedHashMap<>();
        stepCompleteData.put("stepIndex", 0);
        stepCompleteData.put("toolCallId", toolCallId);
        stepCompleteData.put("tool", skillName);
        stepCompleteData.put("success", success);
        stepCompleteData.put("status", success ? "completed" : "failed");
        // A summary is attached only to successful steps and an error only to failed ones, so the
        // two are never sent together.
        if (success && summary != null && !summary.isBlank()) stepCompleteData.put("summary", summary);
        if (!success && error != null && !error.isBlank()) stepCompleteData.put("error", error);
        AgentEventEmitter.emit(eventEmitter, "step_complete", stepCompleteData);

        // This runs before the assistant message and the status update, so the session already
        // holds the schemas and rows when it is marked completed.
        persistDirectSkillArtifacts(sessionId, skillName, result);

        // ── Build structured execution trace ────────────────────
        String toolResultText = success ? ResultFormatter.format(skillName, result)
                : (error != null ? error : String.valueOf(result));
        // Capped at 500 characters plus "...", so an 800-character result is stored as 503
        // characters. On failure with no error text, the whole map's toString is used instead.
        if (toolResultText != null && toolResultText.length() > 500) {
            toolResultText = toolResultText.substring(0, 500) + "...";
        }

        Map<String, Object> toolCallData = new LinkedHashMap<>();
        toolCallData.put("name", skillName);
        toolCallData.put("input", args);
        toolCallData.put("result", toolResultText);
        toolCallData.put("status", success ? "success" : "error");
        toolCallData.put("toolCallId", toolCallId);

        Map<String, Object> stepData = new LinkedHashMap<>();
        stepData.put("description", "Direct skill execution: " + skillName);
        stepData.put("status", success ? "completed" : "error");
        stepData.put("toolCalls", List.of(toolCallData));

        Map<String, Object> trace = new LinkedHashMap<>();
        trace.put("status", success ? "completed" : "error");
        trace.put("steps", List.of(stepData));

        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("executionTrace", trace);
        metadata.put("taskType", Map.of(
                "taskType", "A",
                "source", "direct_skill_router",
                "directSkillRoute", true,
                "directSkillName", skillName,
                "reason", decision.getReason()
        ));
        // On failure the stored message is the error text or the fixed fallback, because the
        // summary helper returns that in the failure case.
        sessionManager.addMessage(sessionId, "assistant", summary, metadata);

        if (success) {
            // summary is never null on this path, because the helper always falls back to a fixed
            // string, so Map.of cannot throw here.
            AgentEventEmitter.emit(eventEmitter, "complete", Map.of(
                    "success", true,
                    "result", summary,
                    "summary", summary
            ));
            // A LinkedHashMap is used because currentThought is set to null, which Map.of would
            // reject.
            Map<String, Object> updates = new LinkedHashMap<>();
            updates.put("result", summary);
            updates.put("mode", "review");
            updates.put("runState", "completed");
            updates.put("planApprovalStatus", "not_required");
            updates.put("currentThought", null);
            updates.put("latestProgressSnapshot", Map.of("message", "Direct Skill 执行完成", "summary", summary));
            sessionManager.updateSession(sessionId, "completed", updates);
        } else {
            // The same text goes to the error event, the session's error field and the progress
            // snapshot.
            String failMsg = error != null ? error : "直达 skill 执行失败";
            AgentEventEmitter.emit(eventEmitter, "error", Map.of("error", failMsg));
            Map<String, Object> updates = new LinkedHashMap<>();
            updates.put("error", failMsg);
            updates.put("mode", "review");
            updates.put("runState", "failed");
            updates.put("planApprovalStatus", "not_required");
            updates.put("currentThought", null);
            updates.put("latestProgressSnapshot", Map.of("message", "Direct Skill 执行失败", "error", failMsg));
            sessionManager.updateSession(sessionId, "failed", updates);
        }

        return new AgentEngine.DirectSkillResult(success, summary, error, result);
    }

    /**
     * Returns the first non-blank of: the formatted summary, then the full formatted result, then
     * a fixed completion message. It never returns null on success.
     */
    private String formatDirectSkillSummary(String skillName, Map<String, Object> result, boolean success, String error) {
        if (!success) {
            return error != null ? error : "直达 skill 执行失败";
        }
        String summary = ResultFormatter.formatSummary(skillName, result);
        if (summary != null && !summary.isBlank()) {
            return summary;
        }
        String formatted = ResultFormatter.format(skillName, result);
        if (formatted != null && !formatted.isBlank()) {
            return formatted;
        }
        return "Direct Skill 执行完成";
    }

    private void persistDirectSkillArtifacts(String sessionId, String skillName, Map<String, Object> result) {
        // The method does nothing when there is no session id or result, or when the skill
        // explicitly reported failure. A missing success flag still persists.
        if (sessionId == null || sessionId.isBlank() || result == null || Boolean.FALSE.equals(result.get("success"))) {
            return;
        }
        sessionManager.applySessionMutation(sessionId, session -> {
            if (session == null) return;
            // All three keys must have the right types. For example, rows and columns without a
            // numeric rowCount are not stored as a query result.
            boolean queryLike = result.get("rows") instanceof List<?>
                    && result.get("columns") instanceof List<?>
                    && result.get("rowCount") instanceof Number;
            if (queryLike) {
                // A copy is stored, so the session entry does not share the map later placed in
                // the returned DirectSkillResult.
                session.addQueryResult(new LinkedHashMap<>(result));
            }
            // A single-table schema is stored under its trimmed "table" value and skipped when
            // that value is blank or absent.
            if ("getTableSchema".equals(skillName)) {
                String tableName = extractFirstNonBlank(result.get("table"));
                if (tableName != null) {
                    session.addSchema(tableName, new LinkedHashMap<>(result));
                }
            } else if ("getMultiTableSchema".equals(skillName)) {
                Object schemasValue = result.get("schemas");
                if (schemasValue instanceof Map<?, ?> schemas) {
                    for (Map.Entry<?, ?> entry : schemas.entrySet()) {
                        // Each map-valued entry is stored under String.valueOf of its key. Entries
                        // with null keys or non-map values are ignored.
                        if (entry.getKey() != null && entry.getValue() instanceof Map<?, ?> schema) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> schemaMap = new LinkedHashMap<>((Map<String, Object>) schema);
                            session.addSchema(String.valueOf(entry.getKey()), schemaMap);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the trimmed string form of the first candidate that is non-null and non-blank, or
     * null. For example, (null, "  ", " x ") gives "x", and non-string objects are converted with
     * String.valueOf.
     */
    private String extractFirstNonBlank(Object... candidates) {
        if (candidates == null) {
            return null;
        }
        for (Object candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            String value = String.valueOf(candidate).trim();
            if (!value.isBlank()) {
                return value;
            }
        }
        return null;
    }
}
