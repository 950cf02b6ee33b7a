/*
 * Builds one TurnMetrics record per agent turn from the TurnState and the ReAct step, stores it
 * through the metrics service and then emits it as a "turn_metrics" event. A second method emits a
 * smaller "tool_calling_metrics" event for the tool-calling mode. The recorder holds only the
 * session id and service given at construction. recordTurn does nothing when either of them is
 * null, but emitToolCallingMode does not check them. Token and latency figures are read from the
 * TurnState's last-turn getters as they stand at the moment of the call.
 */
package com.mivelor.server.agent.core.metrics;

import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentRunMetricsService;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.TurnMetrics;
import com.mivelor.server.agent.core.TurnState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Turn 级别指标记录器.
 *
 * <p>负责记录和发射 Turn 级别的性能指标.
 */
public class TurnMetricsRecorder {

    private final String sessionId;
    private final AgentRunMetricsService metricsService;

    public TurnMetricsRecorder(String sessionId, AgentRunMetricsService metricsService) {
        this.sessionId = sessionId;
        this.metricsService = metricsService;
    }

    /**
     * 记录 Turn 级别的性能指标.
     *
     * @param turnState       Turn 状态
     * @param step            ReAct 步骤
     * @param stepSuccess     步骤是否成功
     * @param iteration       当前迭代次数
     * @param turnStartTimeMs Turn 开始时间
     * @param mergedDecisionTurns 合并决策轮数
     * @param eventEmitter    事件发射器
     */
    public void recordTurn(TurnState turnState, ReActResult.ReActStep step, boolean stepSuccess,
                          int iteration, long turnStartTimeMs, int mergedDecisionTurns,
                          Consumer<Map<String, Object>> eventEmitter) {
        // Without a session id or a service there is nowhere to store the record, so the method
        // returns early and no event is emitted either.
        if (metricsService == null || sessionId == null) {
            return;
        }

        ReActResult.Observation observation = step.getObservation();
        // A blocked observation overrides the caller's flag, so a blocked step never counts as
        // successful.
        if (observation != null && observation.isBlocked()) {
            stepSuccess = false;
        }

        TurnMetrics metrics = new TurnMetrics();
        // Each call draws a fresh random UUID, so recording the same turn twice yields two records
        // with different ids.
        metrics.setTurnId(UUID.randomUUID().toString());
        metrics.setTurnNumber(iteration);
        metrics.setStartTimeMs(turnStartTimeMs);
        // The end time is taken when this method runs, so the recorded span also covers any caller
        // work done between the turn and this call.
        metrics.setEndTimeMs(System.currentTimeMillis());
        // The protocol mode is fixed here, whatever mode is reported separately through
        // emitToolCallingMode.
        metrics.setProtocolMode(TurnMetrics.ProtocolMode.NATIVE_TOOL_CALLING);

        metrics.setLlmLatencyMs(turnState.getLastTurnLlmLatencyMs());
        metrics.setInputTokens(turnState.getLastTurnInputTokens());
        metrics.setOutputTokens(turnState.getLastTurnOutputTokens());
        metrics.setCachedPromptTokens(turnState.getLastTurnCachedPromptTokens());
        metrics.setCacheCreationInputTokens(turnState.getLastTurnCacheCreationInputTokens());
        metrics.setLlmCallCount(turnState.getLlmCallCount());

        ReActResult.Action action = step.getAction();
        // A step carries at most one action, so the tool count is 1 when there is an action.
        // Otherwise the tool name and count keep their TurnMetrics defaults.
        if (action != null) {
            metrics.setPrimaryToolName(action.getTool());
            metrics.setToolCallCount(1);
        }

        if (observation != null) {
            metrics.setToolLatencyMs(observation.getDuration());
        }

        // "blocked" wins over success or error. Because of the earlier override, a blocked step
        // would otherwise have been reported as "error".
        if (observation != null && observation.isBlocked()) {
            metrics.setFinishReason("blocked");
        } else {
            metrics.setFinishReason(stepSuccess ? "success" : "error");
        }

        metrics.setMergedDecisionUsed(turnState.isMergedDecisionUsed());
        metrics.setThinkingEnabled(turnState.isThinkingEnabled());

        // The record is stored before the event goes out, so listeners only see turns that have
        // already been recorded.
        metricsService.recordTurn(sessionId, metrics);

        AgentEventEmitter.emit(eventEmitter, "turn_metrics", metrics.toMap());
    }

    /**
     * 发射工具调用模式事件.
     *
     * @param mode            调用模式
     * @param fallbackUsed    是否使用 fallback
     * @param toolName        工具名称
     * @param iteration       迭代次数
     * @param eventEmitter    事件发射器
     */
    public void emitToolCallingMode(String mode, boolean fallbackUsed, String toolName, int iteration,
                                   Consumer<Map<String, Object>> eventEmitter) {
        // LinkedHashMap keeps the event keys in insertion order: toolCallingMode,
        // parserFallbackUsed, iteration, then toolName.
        Map<String, Object> metricsEvent = new LinkedHashMap<>();
        metricsEvent.put("toolCallingMode", mode);
        metricsEvent.put("parserFallbackUsed", fallbackUsed);
        metricsEvent.put("iteration", iteration);
        // When there is no tool name, the key is left out rather than set to null.
        if (toolName != null) {
            metricsEvent.put("toolName", toolName);
        }
        AgentEventEmitter.emit(eventEmitter, "tool_calling_metrics", metricsEvent);
    }
}
