/*
 * Decides how the agent loop responds to structural SQL errors. Error codes are filtered against a
 * fixed whitelist, and a counter key is built per plan step, tool or iteration. When a failed
 * observation reports that the structural budget is exceeded, a failure result is built that
 * returns partial output or asks for replanning and clarification. A separate check decides
 * whether the turn may stop with a partial result. Turn state is fetched through a supplier on
 * every call, and the event emitter can be swapped between uses.
 */
package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.TurnState;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.progress.StagnationGuard;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * 结构性 SQL 错误处理器：结构性错误子类型解析、预算 key 构建、
 * 预算耗尽终止与部分结果终止判定。
 */
public class SqlErrorHandler {

    /** 结构性 SQL 错误码集合 */
    private static final Set<String> STRUCTURAL_ERROR_CODES = Set.of(
            "MISSING_FROM_CLAUSE",
            "IDENTIFIER_MISCLASSIFICATION"
    );

    /**
     * Not final, so setEventEmitter can point later events at a different consumer.
     */
    private Consumer<Map<String, Object>> eventEmitter;
    /**
     * Read on each call, so the finish-attempt count always reflects the current turn's TurnState.
     */
    private final Supplier<TurnState> turnStateSupplier;

    public SqlErrorHandler(Consumer<Map<String, Object>> eventEmitter,
                           Supplier<TurnState> turnStateSupplier) {
        this.eventEmitter = eventEmitter;
        this.turnStateSupplier = turnStateSupplier;
    }

    /**
     * Nothing checks for null here. canStopWithPartialResult dereferences the result, so the
     * supplier must yield a TurnState whenever a context is passed.
     */
    private TurnState currentTurnState() {
        return turnStateSupplier.get();
    }

    /** 更新事件发射器 */
    public void setEventEmitter(Consumer<Map<String, Object>> eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    // ── 结构性 SQL 错误子类型解析 ────────────────────────────────

    /**
     * 解析结构性 SQL 错误子类型。
     * 优先匹配 errorSubtype，再匹配 errorCode，
     * 仅当命中 {@link #STRUCTURAL_ERROR_CODES} 白名单时返回该子类型。
     *
     * @return 白名单内的结构性错误子类型，或 null
     */
    public String resolveStructuralSqlErrorSubtype(String errorCode, String errorSubtype) {
        // When both arguments are whitelisted the subtype wins. For example, code
        // MISSING_FROM_CLAUSE with subtype IDENTIFIER_MISCLASSIFICATION returns
        // IDENTIFIER_MISCLASSIFICATION.
        if (errorSubtype != null && STRUCTURAL_ERROR_CODES.contains(errorSubtype)) {
            return errorSubtype;
        }
        if (errorCode != null && STRUCTURAL_ERROR_CODES.contains(errorCode)) {
            return errorCode;
        }
        return null;
    }

    /**
     * 构建结构性预算计数器的 key。
     * key 由 stepKey（planStep、tool 或 iteration）与 subtype 拼接而成，
     * 保证相同计划步骤 + 相同错误子类型共享一个计数器。
     */
    public String buildStructuralBudgetKey(ReActResult.Action action, String structuralSubtype, int iteration) {
        // For example, plan step 2 with MISSING_FROM_CLAUSE gives "planStep:2|MISSING_FROM_CLAUSE"
        // whatever tool ran. A null subtype makes the key end in "|null".
        String stepKey;
        if (action != null && action.getPlanStepIndex() != null) {
            stepKey = "planStep:" + action.getPlanStepIndex();
        } else if (action != null && action.getTool() != null && !action.getTool().isBlank()) {
            stepKey = "tool:" + action.getTool();
        } else {
            stepKey = "iteration:" + iteration;
        }
        return stepKey + "|" + structuralSubtype;
    }

    /**
     * 结构性预算耗尽后终止 SQL 推进。
     * 当失败观察结果标记 structuralBudgetExceeded 时拦截，
     * 终止动作为部分结果回显或 ASK_CLARIFICATION。
     *
     * @return 构造好的 ReActResult 失败结果，未触发时为 null
     */
    public ReActResult maybeFinalizeStructuralSqlBudgetFailure(ReActResult.ReActStep step,
                                                                AgentContext context,
                                                                List<ReActResult.ReActStep> steps,
                                                                String partialResult) {
        // A missing step or observation, or a successful observation, never ends the loop here.
        if (step == null || step.getObservation() == null || step.getObservation().isSuccess()) {
            return null;
        }
        Object result = step.getObservation().getResult();
        // Only a Boolean.TRUE flag triggers. A string "true" or a missing key returns null.
        if (!(result instanceof Map<?, ?> resultMap)
                || !Boolean.TRUE.equals(resultMap.get("structuralBudgetExceeded"))) {
            return null;
        }

        String reason = step.getObservation().getError() != null
                ? step.getObservation().getError()
                : "同一计划步骤连续触发结构性 SQL 错误";
        List<String> suggestedActions = List.of(
                "不要继续把当前标识符当表名修复",
                "补齐真实 FROM / CTE / alias 关系后再重写 SQL",
                "必要时先重整计划或等待用户补充约束"
        );

        // A blank partial result is treated as absent, so the loop falls through to the
        // clarification path.
        if (partialResult != null && !partialResult.isBlank()) {
            AgentEventEmitter.emit(eventEmitter, "stagnation_detected", Map.of(
                    "action", StagnationGuard.Action.STOP_WITH_PARTIAL_RESULT.name(),
                    "reason", reason,
                    "suggestedActions", suggestedActions
            ));
            // The partial path leaves the context's user feedback untouched. Only the
            // clarification path below writes it.
            ReActResult partial = ReActResult.failure("结构性 SQL 连续失败，已返回部分结果：" + reason, steps);
            partial.setPartialResult(partialResult);
            return partial;
        }

        AgentEventEmitter.emit(eventEmitter, "stagnation_detected", Map.of(
                "action", StagnationGuard.Action.ASK_CLARIFICATION.name(),
                "reason", reason,
                "suggestedActions", suggestedActions
        ));
        if (context != null) {
            // This feedback is written into the context, which the next reasoning round can see.
            context.setUserFeedback("系统检测到同一计划步骤连续出现结构性 SQL 错误，请先重整计划或等待用户介入，不要继续重复修复当前 SQL。");
        }
        return ReActResult.failure("结构性 SQL 连续失败，已暂停待重整计划/用户介入：" + reason, steps);
    }

    /**
     * 判断当前是否允许以部分结果终止。
     * 条件：任一（CompletionContract.allowPartialCompletion == true / finishAttempts 达到上限 / 已是最后一轮迭代）。
     */
    public boolean canStopWithPartialResult(AgentContext context, int iteration, int maxIterations,
                                            int maxFinishAttempts, TaskProfile profile) {
        if (context == null) {
            // Without a context only the last-iteration rule applies. For example, iteration 9
            // with maxIterations 10 gives true.
            return iteration + 1 >= maxIterations;
        }
        CompletionContract contract = context.getCompletionContract();
        if (contract != null && contract.isAllowPartialCompletion()) {
            return true;
        }
        int finishLimit = maxFinishAttempts;
        if (profile != null && profile.getLoopBudget() != null) {
            // The profile can only lower the limit, and never below 1. For example,
            // maxFinishAttempts 3 with a profile value of 0 gives min(3, max(1, 0)) = 1.
            finishLimit = Math.min(finishLimit, Math.max(1, profile.getLoopBudget().getMaxFinishAttempts()));
        }
        // 最后一轮或已达最大 finish 尝试：回合结束
        return iteration + 1 >= maxIterations
                || currentTurnState().getFinishAttempts() >= finishLimit;
    }
}
