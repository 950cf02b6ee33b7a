package com.mivelor.server.agent.core;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.completion.CompletionGuard;
import com.mivelor.server.agent.core.completion.CompletionGuardResult;
import com.mivelor.server.agent.core.completion.ReasoningSignalBackfillService;
import com.mivelor.server.agent.core.execution.ActionValidator;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.policy.CompletionDecision;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.progress.StagnationGuard;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReActLoop {

    private static final Logger log = LoggerFactory.getLogger(ReActLoop.class);

    private final ObjectMapper objectMapper;

    private List<ReActResult.ReActStep> steps;












    /**
     * Volatile because the confirmation wait loop reads it while another thread may set it.
     */
    private volatile boolean aborted;
    private Consumer<Map<String, Object>> eventEmitter;


    /**
     * Drained by the confirmation wait; the first message ends the wait and becomes user feedback.
     */
    private final java.util.concurrent.LinkedBlockingQueue<String> userMessages = new java.util.concurrent.LinkedBlockingQueue<>();





    private TurnState turnState = new TurnState();

    private final PlanStepSynchronizer planStepSynchronizer;


    private CompletionGuard completionGuard;
    private ReasoningSignalBackfillService reasoningSignalBackfillService;

    private ActionValidator actionValidator = new ActionValidator();



    private final StagnationGuard stagnationGuard = new StagnationGuard();

    /**
     * Decides whether this step ends the run; only a successful step with an action can. It can
     * change plan step statuses, user feedback, the step's observation and ledger state, and it
     * can block while waiting for a user message after repeated refused finishes.
     */
    private boolean isComplete(ReActResult.ReActStep step, String goal, AgentContext context) {
        if (step.getAction() == null || step.getObservation() == null) {
            return false;
        }

        if (!step.getObservation().isSuccess()) {
            return false;
        }

        if (shouldAutoCompleteSimpleFastPath(step, context)) {
            log.info("[ReAct] Simple query fast path completed via tool {}", step.getAction().getTool());
            return true;
        }

        // 检查计划步骤状态（如果有），但 finish 工具会被特殊处理
        // 处理 AI 完成任务后未同步 planSteps 状态导致的死锁
        if (context != null && context.getPlan() != null) {
            // These run before the pending check so cognitive steps left pending after the
            // concrete work is done cannot block completion forever.
            planStepSynchronizer.autoCompletePendingCognitiveStepsAfterReport(context, "completion_check");
            planStepSynchronizer.autoCompletePendingCognitiveStepsWhenConcreteStepsFinished(context, "completion_check");

            java.util.List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
            if (planSteps != null) {
                // 修复 planSteps/checklist 状态不同步
                java.util.Set<Integer> completedChecklistIndices = new java.util.HashSet<>();
                Object checklistObj = context.get("checklist");
                if (checklistObj instanceof java.util.List) {
                    @SuppressWarnings("unchecked")
                    java.util.List<Map<String, Object>> checklist = (java.util.List<Map<String, Object>>) checklistObj;
                    for (int idx = 0; idx < checklist.size(); idx++) {
                        // A missing checklist status counts as "pending".
                        String checklistStatus = checklist.get(idx).get("status") != null ?
                                String.valueOf(checklist.get(idx).get("status")) : "pending";
                        if (isChecklistTerminalStatus(checklistStatus)) {
                            completedChecklistIndices.add(idx);
                        }
                    }
                }
                // 同步 checklist 中已完成但 planSteps 还是 pending 的步骤
                for (int idx = 0; idx < planSteps.size(); idx++) {
                    ExecutionPlan.PlanStep ps = planSteps.get(idx);
                    if ("pending".equals(ps.getStatus()) && completedChecklistIndices.contains(idx)) {
                        ps.setStatus("completed");
                        log.warn("[ReAct] Plan step {} desync fixed (checklist done but plan pending)", idx);
                    }
                }

                // 如果当前工具是 finish 且 planSteps 中的其他步骤也都已完成，允许完成
                String currentTool = step.getAction() != null ? step.getAction().getTool() : null;
                boolean isCurrentFinish = "finish".equals(currentTool);

                // Only steps whose status is exactly "pending" block completion; any other status
                // does not. When the current tool is finish, pending steps whose own tool is
                // finish are ignored, so a plan ending in a finish step can still complete.
                // Example: [query completed, finish pending] passes with current tool finish but
                // fails with current tool executeQuery.
                boolean hasOtherPending = planSteps.stream()
                        .anyMatch(s -> "pending".equals(s.getStatus())
                            && (!isCurrentFinish || !"finish".equals(s.getTool())));
                if (hasOtherPending) {
                    // 还有其他非 finish 步骤未完成，禁止完成
                    return false;
                }
            }
        }

        // finish 和 saveReport 的完成判断逻辑
        String tool = step.getAction().getTool();
        if ("finish".equals(tool)) {
            boolean isNaturalStop = step.getAction().getArgs() instanceof Map
                    && Boolean.TRUE.equals(((Map<?, ?>) step.getAction().getArgs()).get("naturalStop"));
            if (isNaturalStop) {
                if (step.getObservation() != null && step.getObservation().isSuccess()) {
                    updateDeliverableTracker(step.getAction(), step.getObservation(), context);
                }
                if (step.getAction().getArgs() instanceof Map) {
                    String llmText = extractFinishSummaryFromActionArgs((Map<?, ?>) step.getAction().getArgs());
                    if (llmText != null && !llmText.isBlank()) {
                        reasoningSignalBackfillService.backfillFinishSummarySignals(llmText, context, null);
                    }
                }
                // A natural stop skips the completion policy and the attempt counter, so only the
                // hard contract decides. A null decision counts as passed.
                CompletionDecision hard = completionGuard.evaluateCompletionContract(
                        context != null ? context.getTaskProfile() : null,
                        context != null ? context.getCompletionContract() : null,
                        context);
                if (hard != null && !hard.isPassed()) {
                    log.info("[ReAct] NaturalStop blocked by hard CompletionContract: {}", hard.getReason());
                    String missingDeliverables = hard.getMissingDeliverables() != null && !hard.getMissingDeliverables().isEmpty()
                            ? hard.getMissingDeliverables().stream().map(Enum::name).collect(Collectors.joining("、")) : "";
                    String missingEvidence = hard.getMissingEvidence() != null && !hard.getMissingEvidence().isEmpty()
                            ? String.join("；", hard.getMissingEvidence()) : "";
                    StringBuilder hint = new StringBuilder("你已停止调用工具，但任务尚未完成（CompletionContract 未满足）：");
                    hint.append(hard.getReason() != null ? hard.getReason() : "");
                    if (!missingDeliverables.isEmpty()) {
                        hint.append("\n缺失交付物: ").append(missingDeliverables);
                    }
                    if (!missingEvidence.isEmpty()) {
                        hint.append("\n缺失证据: ").append(missingEvidence);
                    }
                    hint.append("\n请继续调用必要工具补齐，或调用 finish 工具自定义总结。");
                    if (context != null) {
                        context.setUserFeedback(hint.toString());
                    }
                    AgentEventEmitter.emit(eventEmitter, "natural_stop_blocked", Map.of(
                            "reason", hard.getReason() != null ? hard.getReason() : "hard_contract_failed",
                            "missingDeliverables", hard.getMissingDeliverables() != null
                                    ? hard.getMissingDeliverables().stream().map(Enum::name).toList()
                                    : List.of(),
                            "missingEvidence", hard.getMissingEvidence() != null ? hard.getMissingEvidence() : List.of()
                    ));
                    // Replacing the observation with a failure makes the step read as failed, so
                    // the next turn shows the model the hint.
                    step.setObservation(ReActResult.Observation.failure(hint.toString(), 0));
                    return false;
                }
                log.info("[ReAct] NaturalStop accepted by hard CompletionContract, task complete");
                return true;
            }
            // 更新交付物追踪器（finish 结果绑定为交付物）
            if (step.getObservation() != null && step.getObservation().isSuccess()) {
                updateDeliverableTracker(step.getAction(), step.getObservation(), context);
            }
            // 从 finish 的 summary 回填推理信号
            if (step.getAction() != null && step.getAction().getArgs() instanceof Map) {
                Map<?, ?> finishArgs = (Map<?, ?>) step.getAction().getArgs();
                String finishPreSummary = extractFinishSummaryFromActionArgs(finishArgs);
                if (finishPreSummary != null && !finishPreSummary.isBlank()) {
                    reasoningSignalBackfillService.backfillFinishSummarySignals(finishPreSummary, context, null);
                }
            }
            // 强制要求：finish 工具调用必须通过 CompletionGuard 检查
            turnState.incrementFinishAttempts();
            CompletionDecision decision = completionGuard.evaluateCompletionPolicy(step, context);
            if (!decision.isPassed()) {
                // Drops the success marker so a blocked finish is not later read as a completed
                // one.
                clearPendingFinishSuccessMarker(context);
                java.util.List<String> decisionSuggestedActions = decision.getSuggestedActions();
                CompletionGuardResult guardResult = new CompletionGuardResult(
                        false,
                        decision.getReason(),
                        decision.getBlockers()
                );
                com.mivelor.server.agent.core.progress.ProgressLedger ledger =
                        context != null ? context.getProgressLedger() : null;
                // The stored block reason stays until a finish passes and clears it.
                if (ledger != null) {
                    ledger.recordFinishBlockReason(completionGuard.normalizeFinishBlockReason(decision));
                }


                // 超过最大次数 -> 触发用户确认暂停
                if (turnState.getFinishAttempts() >= ruleMaxFinishAttempts()) {
                    log.warn("[ReAct] CompletionGuard blocked finish {} times, pausing for user intervention. Reason: {}", turnState.getFinishAttempts(), guardResult.reason);

                    // 发射事件
                    AgentEventEmitter.emit(eventEmitter, "completion_guard_blocked",
                            buildCompletionGuardPayload(guardResult, decision, turnState.getFinishAttempts(), decisionSuggestedActions));

                    // 阻塞等待用户
                    String userMsg = null;
                    long waitStart = System.currentTimeMillis();
                    // Polls in slices of at most 500 ms so a set abort flag is noticed within
                    // about half a second instead of after the whole timeout.
                    while (!aborted && System.currentTimeMillis() - waitStart < ruleConfirmationTimeoutMs()) {
                        long remaining = ruleConfirmationTimeoutMs() - (System.currentTimeMillis() - waitStart);
                        if (remaining <= 0) break;
                        try {
                            userMsg = userMessages.poll(Math.min(500, remaining), java.util.concurrent.TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag that poll cleared, so callers further up
                            // can still see the interruption.
                            Thread.currentThread().interrupt();
                            step.setObservation(ReActResult.Observation.failure("等待用户介入时被中断", 0));
                            return false;
                        }
                        if (userMsg != null) {
                            break;
                        }
                    }

                    if (userMsg != null) {
                        if (context != null) {
                            context.setUserFeedback(userMsg);
                        }
                        turnState.resetFinishAttempts();
                        // 注入用户反馈，告诉 LLM 继续执行，不要调 finish

                        step.setObservation(ReActResult.Observation.failure("任务尚未完成，用户反馈：" + userMsg, 0));
                        return false;
                    }

                    // On abort the step keeps its original observation; stopping the run is left
                    // to the caller's abort handling.
                    if (aborted) {
                        return false;
                    }

                    // 超时未收到用户消息，继续停止
                    step.setObservation(ReActResult.Observation.failure("任务尚未完成（等待用户介入超时）：" + guardResult.reason, 0));
                    return false;
                }

                // 如果 finish 被阻止，返回 false（继续执行）
                log.warn("[ReAct] CompletionGuard blocked finish (attempt {}/{}): 还有 {} 项未完成",
                        turnState.getFinishAttempts(), ruleMaxFinishAttempts(), guardResult.incompleteItems.size());

                // 记录详细的未完成项
                log.debug("[ReAct] CompletionGuard blocked - detailed items:\n{}", guardResult.reason);

                // 创建 blocked observation，告诉 LLM 为什么被阻止

                String enhancedMessage = "任务尚未完成，无法结束：" + guardResult.reason;

                // 优先使用策略给出的建议操作
                List<String> suggestedActions = !decisionSuggestedActions.isEmpty()
                        ? decisionSuggestedActions
                        : completionGuard.getSuggestedActionsForGuardFailure(context, guardResult);

                // 如果缺少结论，添加明确的提示
                List<String> augmentedActions =
                        augmentActionsForMissingConclusion(guardResult.reason, suggestedActions);

                if (!augmentedActions.isEmpty()) {
                    enhancedMessage += "\n\n建议下一步操作：\n" + augmentedActions.stream().map(a -> "- " + a).collect(Collectors.joining("\n"));
                }

                ReActResult.Observation blockedObs = ReActResult.Observation.failure(enhancedMessage, 0);
                Map<String, Object> blockedPayload =
                        buildCompletionGuardPayload(guardResult, decision, turnState.getFinishAttempts(), augmentedActions);
                blockedPayload.put("guardBlocked", true);
                blockedPayload.put("guardType", "completion_guard_failed");
                blockedObs.setResult(blockedPayload);

                step.setObservation(blockedObs);

                // 首次被阻止时发射事件

                if (turnState.getFinishAttempts() == 1) {
                    AgentEventEmitter.emit(eventEmitter, "completion_guard_blocked",
                            buildCompletionGuardPayload(guardResult, decision, turnState.getFinishAttempts(), augmentedActions));
                }

                return false;
            }
            com.mivelor.server.agent.core.progress.ProgressLedger ledger =
                    context != null ? context.getProgressLedger() : null;
            if (ledger != null) {
                ledger.clearFinishBlockReason();
            }
            log.info("[ReAct] finish tool called, CompletionGuard passed, task complete");
            return true;
        }

        // A saved report never ends the run by itself; a finish call must follow.
        if (isReportTool(tool)) {
            log.info("[ReAct] saveReport completed, waiting for finish");
            return false;
        }

        // With a non-empty plan, only finish can end the run; taskComplete or finalAnswer in a
        // tool result are ignored.
        boolean hasPlan = context != null && context.getPlan() != null &&
                context.getPlan().getSteps() != null && !context.getPlan().getSteps().isEmpty();
        if (hasPlan) {
            return false;
        }

        // Without a plan, a result map ends the run if taskComplete is true or a finalAnswer or
        // final_result key is present, even one holding null.
        Object result = step.getObservation().getResult();
        if (result instanceof Map) {
            Map<?, ?> resultMap = (Map<?, ?>) result;
            if (Boolean.TRUE.equals(resultMap.get("taskComplete"))) {
                log.info("[ReAct] taskComplete flag set, task complete");
                return true;
            }
            if (resultMap.containsKey("finalAnswer") || resultMap.containsKey("final_result")) {
                log.info("[ReAct] final answer detected, task complete");
                return true;
            }
        }

        return false;
    }

    /**
     * A null context is a no-op.
     */
    private void clearPendingFinishSuccessMarker(AgentContext context) {
        if (context == null) {
            return;
        }
        context.remove("lastFinishSuccess");
        context.remove("lastFinishTime");
    }

    private String getPartialResult() {
        // Scans backward so the newest successful result wins; returns null when no step
        // succeeded.
        for (int i = steps.size() - 1; i >= 0; i--) {
            ReActResult.ReActStep step = steps.get(i);
            if (step.getObservation() != null && step.getObservation().isSuccess()) {
                return formatResult(step.getObservation().getResult());
            }
        }
        return null;
    }

    /**
     * Map results prefer finalAnswer, then result; a key holding null falls through. Other objects
     * are written as JSON, falling back to toString when that throws.
     */
    private String formatResult(Object result) {
        if (result == null) return "";
        if (result instanceof String) return (String) result;
        if (result instanceof Map) {
            Object finalAnswer = ((Map<?, ?>) result).get("finalAnswer");
            if (finalAnswer != null) return String.valueOf(finalAnswer);
            Object resultVal = ((Map<?, ?>) result).get("result");
            if (resultVal != null) return String.valueOf(resultVal);
        }
        try {
            return objectMapper.writeValueAsString(result);
        } catch (Exception e) {
            return String.valueOf(result);
        }
    }

    private void refreshProgressLedger(ReActResult.ReActStep step, AgentContext context) {
        if (context == null || step == null) {
            return;
        }
        com.mivelor.server.agent.core.progress.ProgressLedger ledger = context.getProgressLedger();
        if (ledger == null) {
            return;
        }

        ExecutionPlan plan = context.getPlan();
        if (plan != null && plan.getSteps() != null) {
            ledger.setTotalSteps(plan.getSteps().size());
            for (ExecutionPlan.PlanStep planStep : plan.getSteps()) {
                if (planStep.getId() != null && isTerminalNonBlockingPlanStatus(planStep.getStatus())) {
                    ledger.recordCompletedStep(planStep.getId());
                }
            }
        }
        if (context.getReasoningPhase() != null) {
            ledger.setCurrentPhase(context.getReasoningPhase());
        }

        ReActResult.Action action = step.getAction();
        if (action != null) {
            ledger.recordToolFingerprint(buildActionFingerprint(action));
            // Only the two query tools get a query fingerprint, tagged with whether the step
            // succeeded.
            if ("executeQuery".equals(action.getTool()) || "executeSqlSnippet".equals(action.getTool())) {
                ledger.recordQueryFingerprint(
                        buildQueryFingerprint(action),
                        step.getObservation() != null && step.getObservation().isSuccess());
            }
        }

        DeliverableTracker tracker = context.getDeliverableTracker();
        boolean hasProgress = false;
        if (tracker != null) {
            // Only a deliverable that became ready and was not already acquired counts as
            // progress. Completed plan steps and new fingerprints do not.
            for (java.util.Map.Entry<DeliverableType, DeliverableTracker.DeliverableRecord> entry : tracker.getRecords().entrySet()) {
                if (entry.getValue() != null && entry.getValue().isReady()
                        && !ledger.getAcquiredDeliverables().contains(entry.getKey())) {
                    ledger.recordDeliverable(entry.getKey(), entry.getKey().name());
                    hasProgress = true;
                }
                if (entry.getValue() != null) {
                    Map<String, Object> deliverableData = new java.util.LinkedHashMap<>();
                    if (entry.getValue().getArtifactId() != null) {
                        deliverableData.put("artifactId", entry.getValue().getArtifactId());
                    }
                    if (entry.getValue().getItemCount() != null) {
                        deliverableData.put("itemCount", entry.getValue().getItemCount());
                    }
                    if (entry.getValue().getSource() != null) {
                        deliverableData.put("source", entry.getValue().getSource());
                    }
                    if (!deliverableData.isEmpty()) {
                        ledger.putProgressData("deliverable:" + entry.getKey().name(), deliverableData);
                    }
                }
            }
        }

        // The first refresh finds no stored count and compares against 0, so any evidence then
        // counts as progress. Example: stored 4, now 6 is progress; now 4 is not.
        int evidenceCount = countEvidenceItems(context, tracker);
        Object previousEvidenceCount = ledger.getProgressData().get("evidenceCount");
        int oldEvidenceCount = previousEvidenceCount instanceof Number ? ((Number) previousEvidenceCount).intValue() : 0;
        // The new count is stored even when it dropped, so a later rise from the lower value
        // counts as progress again.
        ledger.putProgressData("evidenceCount", evidenceCount);
        if (evidenceCount > oldEvidenceCount) {
            ledger.noteProgress("evidence_grew", "evidenceCount=" + evidenceCount);
            hasProgress = true;
        }
        // A turn counts as no progress unless a deliverable was acquired or evidence grew.
        if (!hasProgress) {
            ledger.noteNoProgressTurn();
        }

        java.util.Map<String, Object> progressEvent = new java.util.LinkedHashMap<>();
        progressEvent.put("completedSteps", ledger.getCompletedSteps());
        progressEvent.put("totalSteps", ledger.getTotalSteps());
        progressEvent.put("acquiredDeliverables", ledger.getAcquiredDeliverables().stream().map(Enum::name).toList());
        progressEvent.put("evidenceCount", evidenceCount);
        progressEvent.put("noProgressTurns", ledger.getConsecutiveNoProgressTurns());
        if (ledger.getCurrentPhase() != null) {
            progressEvent.put("phase", ledger.getCurrentPhase());
        }
        AgentEventEmitter.emit(eventEmitter, "progress_updated", progressEvent);
    }

    /**
     * Without a context there is nothing to measure, so the run continues.
     */
    private StagnationGuard.Decision evaluateStagnation(ReActResult.ReActStep step, AgentContext context) {
        if (context == null) {
            return StagnationGuard.Decision.continueRun();
        }
        return stagnationGuard.evaluate(
                context.getTaskProfile(),
                context.getCompletionContract(),
                context.getProgressLedger(),
                context,
                step != null ? step.getAction() : null);
    }

    /**
     * 从 GuardrailResult 的 metadata 中重建停滞 Decision
     */
    @SuppressWarnings("unchecked")
    private StagnationGuard.Decision stagnationDecisionFromGuardrailResult(
            com.mivelor.server.agent.core.guardrail.GuardrailResult result) {
        // Non-blocking results, blocks of another type, and metadata whose action name does not
        // parse all yield continueRun, so a malformed block never stops the run here.
        if (result == null || !result.isBlock()) {
            return StagnationGuard.Decision.continueRun();
        }
        java.util.Map<String, Object> meta = result.getMetadata();
        if (meta != null && "stagnation".equals(meta.get("blockType"))) {
            try {
                String actionName = String.valueOf(meta.get("stagnationAction"));
                StagnationGuard.Action action = StagnationGuard.Action.valueOf(actionName);
                // Falls back to the guardrail message when no stagnation reason is stored.
                String reason = meta.get("stagnationReason") != null
                        ? String.valueOf(meta.get("stagnationReason"))
                        : result.getMessage();
                List<String> suggestedActions = meta.get("suggestedActions") instanceof java.util.List<?> list
                        ? (List<String>) list
                        : java.util.List.of();
                return StagnationGuard.Decision.of(action, reason, suggestedActions);
            } catch (IllegalArgumentException | ClassCastException ex) {
                log.warn("[Guardrail] Failed to rebuild stagnation decision from metadata: {}", ex.getMessage());
            }
        }
        return StagnationGuard.Decision.continueRun();
    }

    /**
     * 作用：当最新一步是“复用模式下被程序防护拦截的取数/计算步骤”时，
     * 记录连续拦截次数并在必要时返回一条强制恢复提示，阻止模型继续原地重试。
     * 输入：当前 step 与 context。
     * 输出：恢复提示字符串；若未命中重试循环规则则返回 null。
     */
    private String maybePrepareReuseModeBlockedRecovery(ReActResult.ReActStep step, AgentContext context) {
        // Any step that is not a reuse-mode block resets the count, so only consecutive blocks
        // reach the threshold.
        if (!isReuseModeBlockedDataFetchStep(step)) {
            turnState.resetReuseModeBlocked();
            return null;
        }

        String normalizedTool = PlanStepSynchronizer.normalizePlanTool(step.getAction().getTool());
        String guardType = actionValidator.extractObservationResultMap(step.getObservation())
                .map(result -> result.get("guardType"))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .orElse("result_reuse");
        // The key joins the guard type and the normalized tool; a missing guard type defaults to
        // result_reuse.
        int blockedCount = turnState.recordReuseModeBlocked(guardType + "|" + normalizedTool);
        // Blocks 1 and 2 return null; the third and each later one return the recovery message.
        if (blockedCount < 3) {
            return null;
        }

        // 连续拦截后清空进展账本中的循环计数，给下一轮强制恢复留出干净状态。
        com.mivelor.server.agent.core.progress.ProgressLedger ledger =
                context != null ? context.getProgressLedger() : null;
        if (ledger != null) {
            ledger.setConsecutiveSameActionTurns(0);
            ledger.setConsecutiveNoProgressTurns(0);
        }

        String nextTool = resolveReuseModeRecoveryTool(context);
        String message = buildReuseModeRecoveryMessage(normalizedTool, guardType, nextTool);
        // suggestedTool falls back to finish when no recovery tool is resolved.
        AgentEventEmitter.emit(eventEmitter, "reuse_mode_blocked_loop_detected", java.util.Map.of(
                "tool", normalizedTool != null ? normalizedTool : "",
                "guardType", guardType,
                "count", blockedCount,
                "suggestedTool", nextTool != null ? nextTool : "finish"
        ));
        log.warn("[ReAct] Reuse-mode block loop detected for tool={} guardType={} count={}, forcing correction toward {}",
                normalizedTool, guardType, blockedCount, nextTool);
        return message;
    }

}
