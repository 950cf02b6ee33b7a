package com.mivelor.server.agent.core;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一的 Agent 事件发射器
 * 
 * 提供事件发射方法以及构建结构化事件数据的便捷方法。
 * 
 * 事件类型:
 * - plan: ExecutionPlan 结构
 * - planComplete: 计划完成
 * - thought: 思考内容
 * - action: 工具调用参数
 * - observation: 工具执行结果
 * - stepStart: 步骤开始
 * - stepComplete: 步骤完成
 * - error: 错误事件
 */
public final class AgentEventEmitter {

    private static final Logger log = LoggerFactory.getLogger(AgentEventEmitter.class);

    private AgentEventEmitter() {
        // 工具类，禁止实例化
    }

    /**
     * 发射事件
     * 
     * @param emitter 事件发射器（可为 null，此时静默忽略）
     * @param type 事件类型
     * @param data 事件数据
     */
    public static void emit(Consumer<Map<String, Object>> emitter, String type, Object data) {
        // A null emitter, or a null or blank type, drops the event silently.
        if (emitter == null || type == null || type.isBlank()) {
            return;
        }

        // A HashMap is used because data may be null, and Map.of rejects null values.
        Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        event.put("data", data);

        try {
            emitter.accept(event);
        } catch (Exception e) {
            log.warn("[AgentEventEmitter] Failed to emit event: type={}, error={}", type, e.getMessage());
        }
    }

    /**
     * 发射事件（Map 数据）
     * 
     * @param emitter 事件发射器
     * @param type 事件类型
     * @param data 事件数据 Map
     */
    public static void emit(Consumer<Map<String, Object>> emitter, String type, Map<String, Object> data) {
        // The cast picks the Object overload. Without it, this call would resolve to itself and
        // recurse forever.
        emit(emitter, type, (Object) data);
    }

    // ========== 便捷方法 ==========

    /**
     * 构建 plan 事件数据
     * 
     * @param plan 执行计划
     */
    public static Map<String, Object> planEvent(ExecutionPlan plan) {
        if (plan == null) {
            // The result is an immutable empty map, so callers cannot add to it.
            return Map.of();
        }
        return Map.of("plan", plan.toMap());
    }

    /**
     * 构建 planComplete 事件数据
     * 
     * @param plan 执行计划
     */
    public static Map<String, Object> planCompleteEvent(ExecutionPlan plan) {
        if (plan == null) {
            return Map.of();
        }
        return Map.of("plan", plan.toMap());
    }

    /**
     * 构建 thought 事件数据
     * 
     * @param content 思考内容
     * @param reasoning 推理内容（可为 null）
     * @param iteration 迭代次数
     */
    public static Map<String, Object> thoughtEvent(String content, String reasoning, int iteration) {
        Map<String, Object> data = new HashMap<>();
        data.put("content", content != null ? content : "");
        data.put("iteration", iteration);
        if (reasoning != null && !reasoning.isBlank()) {
            data.put("reasoning", reasoning);
        }
        return data;
    }

    /**
     * 构建 action 事件数据
     * 
     * @param tool 工具名称
     * @param args 工具参数
     * @param planStepIndex 计划步骤索引（可为 null）
     * @param iteration 迭代次数
     */
    public static Map<String, Object> actionEvent(String tool, Map<String, Object> args, 
                                                   Integer planStepIndex, int iteration) {
        Map<String, Object> data = new HashMap<>();
        data.put("tool", tool != null ? tool : "unknown");
        // The caller's args map is stored by reference, and a null is replaced with an immutable
        // empty map.
        data.put("args", args != null ? args : Map.of());
        data.put("iteration", iteration);
        if (planStepIndex != null) {
            data.put("planStepIndex", planStepIndex);
        }
        return data;
    }

    /**
     * 构建 observation 事件数据
     * 
     * @param success 是否成功
     * @param result 执行结果
     * @param error 错误信息
     * @param duration 执行时长
     * @param iteration 迭代次数
     */
    public static Map<String, Object> observationEvent(boolean success, Object result, 
                                                        String error, long duration, int iteration) {
        Map<String, Object> data = new HashMap<>();
        data.put("success", success);
        data.put("iteration", iteration);
        data.put("duration", duration);
        // A result is kept only on success and an error only on failure, so a result passed with
        // success false is dropped.
        if (success && result != null) {
            data.put("result", result);
        }
        if (!success && error != null) {
            data.put("error", error);
        }
        return data;
    }

    /**
     * 构建 stepStart 事件数据
     * 
     * @param iteration 迭代次数
     * @param tool 工具名称
     * @param planStepIndex 计划步骤索引
     */
    public static Map<String, Object> stepStartEvent(int iteration, String tool, Integer planStepIndex) {
        Map<String, Object> data = new HashMap<>();
        data.put("iteration", iteration);
        if (tool != null) {
            data.put("tool", tool);
        }
        if (planStepIndex != null) {
            data.put("planStepIndex", planStepIndex);
        }
        return data;
    }

    /**
     * 构建 stepComplete 事件数据
     * 
     * @param iteration 迭代次数
     * @param success 是否成功
     * @param tool 工具名称
     * @param duration 执行时长
     */
    public static Map<String, Object> stepCompleteEvent(int iteration, boolean success, 
                                                         String tool, long duration) {
        Map<String, Object> data = new HashMap<>();
        data.put("iteration", iteration);
        data.put("success", success);
        data.put("duration", duration);
        if (tool != null) {
            data.put("tool", tool);
        }
        return data;
    }

    /**
     * 构建错误事件数据
     * 
     * @param message 错误消息
     * @param details 错误详情
     */
    public static Map<String, Object> errorEvent(String message, String details) {
        Map<String, Object> data = new HashMap<>();
        data.put("message", message != null ? message : "Unknown error");
        if (details != null && !details.isBlank()) {
            data.put("details", details);
        }
        return data;
    }

    /**
     * 构建进度更新事件数据
     * 
     * @param completedSteps 已完成步骤数
     * @param totalSteps 总步骤数
     * @param currentPhase 当前阶段
     */
    public static Map<String, Object> progressEvent(int completedSteps, int totalSteps, 
                                                    String currentPhase) {
        Map<String, Object> data = new HashMap<>();
        data.put("completedSteps", completedSteps);
        data.put("totalSteps", totalSteps);
        // This is a fraction, not a percentage, for example 3 of 4 steps gives 0.75. A total of 0
        // or less gives 0.0 instead of NaN or Infinity. The value is not capped, so completed
        // above total exceeds 1.
        data.put("progress", totalSteps > 0 ? (double) completedSteps / totalSteps : 0.0);
        if (currentPhase != null) {
            data.put("currentPhase", currentPhase);
        }
        return data;
    }

    // ========== User Interruption Events ==========

    /**
     * 构建 UserFeedbackEvent 事件数据
     * 
     * @param message 用户反馈消息
     */
    public static Map<String, Object> userFeedbackEvent(String message) {
        // Map.of gives an immutable map, and a null message becomes an empty string.
        return Map.of("message", message != null ? message : "");
    }

    /**
     * 构建 ModeChangedEvent 事件数据
     * 
     * @param mode 新模式
     * @param previousMode 之前模式
     */
    public static Map<String, Object> modeChangedEvent(String mode, String previousMode) {
        Map<String, Object> data = new HashMap<>();
        data.put("mode", mode != null ? mode : "unknown");
        if (previousMode != null) {
            data.put("previousMode", previousMode);
        }
        return data;
    }

    // ========== Task Type Change Events ==========

    /**
     * 构建 task_type_changed 事件数据
     *
     * @param taskType 新的 taskType
     * @param source 修正源
     * @param reason 修正原因（可选）
     */
    public static Map<String, Object> taskTypeChangedEvent(String taskType, String source, String reason) {
        Map<String, Object> data = new HashMap<>();
        data.put("taskType", taskType != null ? taskType : "unknown");
        if (source != null) {
            data.put("source", source);
        }
        if (reason != null) {
            data.put("reason", reason);
        }
        return data;
    }

    // ========== 透明度事件方法 ==========

    /**
     * 构建 CompletionGuard 阻止事件数据
     *
     * @param reason 阻止原因
     * @param attempts 尝试次数（可为 null）
     */
    public static Map<String, Object> completionGuardBlockedEvent(String reason, Integer attempts) {
        Map<String, Object> data = new HashMap<>();
        data.put("reason", reason != null ? reason : "unknown");
        if (attempts != null) {
            data.put("attempts", attempts);
        }
        return data;
    }

    /**
     * 构建 DeliverableUpdated 事件数据
     *
     * @param type 交付物类型
     * @param status 交付物状态（为 null 时为 "pending"）
     */
    public static Map<String, Object> deliverableUpdatedEvent(String type, String status) {
        Map<String, Object> data = new HashMap<>();
        data.put("type", type != null ? type : "unknown");
        // A null status is reported as "pending".
        data.put("status", status != null ? status : "pending");
        return data;
    }
}
