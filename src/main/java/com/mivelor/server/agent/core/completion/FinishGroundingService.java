/*
 * Thin adapter over ReActQueryGroundingService for the finish step, where each method delegates
 * with the same arguments. Only maybeGroundFinishSummary adds behaviour: it re-emits grounding
 * events through the emitter held in a mutable field. That field is read each time an event fires,
 * so whatever emitter setEventEmitter last stored receives the event.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.ReActQueryGroundingService;
import com.mivelor.server.agent.core.ReActResult;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class FinishGroundingService {

    private final ReActQueryGroundingService queryGroundingService;
    /**
     * Not set by the constructor, so it stays null until setEventEmitter is called.
     */
    private Consumer<Map<String, Object>> eventEmitter;

    public FinishGroundingService(ReActQueryGroundingService queryGroundingService) {
        this.queryGroundingService = queryGroundingService;
    }

    public void setEventEmitter(Consumer<Map<String, Object>> eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    public ReActQueryGroundingService.FinishSummaryGrounding maybeGroundFinishSummary(
            ReActResult.Action action, AgentContext context, List<ReActResult.ReActStep> steps) {
        // Each event map is split into its "type" string and its "data" map, both cast without
        // checks, and passed to AgentEventEmitter.emit with the current emitter.
        return queryGroundingService.maybeGroundFinishSummary(action, context, steps, event -> {
            String type = (String) event.get("type");
            Map<String, Object> data = (Map<String, Object>) event.get("data");
            AgentEventEmitter.emit(eventEmitter, type, data);
        });
    }

    public Map<String, Object> alignFinishResultWithGroundedSummary(
            Map<String, Object> result, ReActQueryGroundingService.FinishSummaryGrounding grounding) {
        return queryGroundingService.alignFinishResultWithGroundedSummary(result, grounding);
    }

    public String groundFinishSummaryWithQueryResults(
            String summary, AgentContext context, List<ReActResult.ReActStep> steps) {
        return queryGroundingService.groundFinishSummaryWithQueryResults(summary, context, steps);
    }
}
