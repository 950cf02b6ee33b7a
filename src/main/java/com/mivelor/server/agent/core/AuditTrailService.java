/*
 * Appends audit events for a session as one JSON object per line to
 * sessions/<sessionId>/audit/events.ndjson through WorkspaceService, and reads them back as maps.
 * record builds each event with timestamp, sessionId, eventType and details in that order; the
 * typed helpers only pick an event type and a details map. A failed write or read is logged rather
 * than thrown to the caller.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditTrailService {

    private static final Logger log = LoggerFactory.getLogger(AuditTrailService.class);

    private final WorkspaceService workspaceService;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public AuditTrailService(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    public void record(final String sessionId, final String eventType, final Map<String, Object> details) {
        // LinkedHashMap keeps the four keys in insertion order in the written line.
        final Map<String, Object> event = new LinkedHashMap<>();
        event.put("timestamp", System.currentTimeMillis());
        event.put("sessionId", sessionId);
        event.put("eventType", eventType);
        // Null details become an empty object so every line carries a details field.
        event.put("details", details != null ? details : Collections.emptyMap());

        try {
            // Jackson's compact output escapes newlines inside strings, so each event fills
            // exactly one line and getEvents can split on newline characters.
            final String line = objectMapper.writeValueAsString(event) + "\n";
            workspaceService.appendFile("sessions/" + sessionId + "/audit/events.ndjson", line);
            log.debug("[AuditTrail] Recorded: sessionId={}, event={}", sessionId, eventType);
        } catch (Exception e) {
            log.warn("[AuditTrail] Failed to record event: {}", e.getMessage());
        }
    }

    public void recordPlanEvent(final String sessionId, final String action, final String planId) {
        // Map.of rejects null values, hence the empty-string substitutions; the event type gets a
        // prefix, so action created becomes plan_created.
        record(sessionId, "plan_" + action, Map.of(
            "planId", planId != null ? planId : "",
            "action", action
        ));
    }

    public void recordToolConfirmation(final String sessionId, final String tool, final String confirmationId, final boolean approved) {
        record(sessionId, "tool_confirmation", Map.of(
            "tool", tool != null ? tool : "",
            "confirmationId", confirmationId != null ? confirmationId : "",
            "approved", Boolean.valueOf(approved)
        ));
    }

    public void recordScopeChange(final String sessionId, final String tool, final boolean approved) {
        record(sessionId, "scope_change", Map.of(
            "tool", tool != null ? tool : "",
            "approved", Boolean.valueOf(approved)
        ));
    }

    public void recordAcceptance(final String sessionId, final boolean accepted, final String feedback) {
        record(sessionId, "acceptance", Map.of(
            "accepted", Boolean.valueOf(accepted),
            "feedback", feedback != null ? feedback : ""
        ));
    }

    public void recordCheckpoint(final String sessionId, final String checkpointId, final String reason) {
        record(sessionId, "checkpoint", Map.of(
            "checkpointId", checkpointId != null ? checkpointId : "",
            "reason", reason != null ? reason : ""
        ));
    }

    public List<Map<String, Object>> getEvents(final String sessionId) {
        try {
            // Null or blank content, like any exception from the read, yields an empty list.
            final String content = workspaceService.readFile("sessions/" + sessionId + "/audit/events.ndjson");
            if (content == null || content.isBlank()) {
                return Collections.emptyList();
            }
            final List<Map<String, Object>> events = new ArrayList<>();
            for (final String line : content.split("\n")) {
                if (line.isBlank()) continue;
                try {
                    // Each line is parsed on its own and a line that fails is skipped, so one
                    // corrupt line does not hide the other events; LinkedHashMap keeps field order
                    // as written.
                    events.add(objectMapper.readValue(line, LinkedHashMap.class));
                } catch (Exception e) {
                    // Skip malformed lines
                }
            }
            return events;
        } catch (Exception e) {
            log.debug("[AuditTrail] No audit events for session: {}", sessionId);
            return Collections.emptyList();
        }
    }
}
