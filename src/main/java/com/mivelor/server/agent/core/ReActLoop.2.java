package com.mivelor.server.agent.core;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.completion.FinishSummarizer;
import com.mivelor.server.agent.core.execution.ActionValidator;
import com.mivelor.server.agent.core.execution.SqlErrorHandler;
import com.mivelor.server.agent.core.guardrail.DefaultGuardrailPipeline;
import com.mivelor.server.agent.core.guardrail.GuardrailResult;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.progress.StagnationGuard;
import com.mivelor.server.agent.core.watchdog.AdvancementWatchdog;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ReAct循环核心 — agent执行引擎。
 * <p>
 * 实现Think-Act-Observe循环，支持工具调用、
 * 自动恢复、错误处理和用户中断。
 * <p>
 * 执行流程: (思考 → 行动 → 观察) × N → 完成
 */
public class ReActLoop {

    private static final Logger log = LoggerFactory.getLogger(ReActLoop.class);

    // ===== 配置 =====
    private final int maxParallelTools;

    // ===== 当前配置 =====
    private final AgentRulesConfig rulesConfig;
    private final AgentFeatureFlags featureFlags;
    private final AgentAdvancedConfig advancedConfig;

    // ===== 组件 =====
    private final SkillRegistry skillRegistry;

    // ===== 执行状态（非final，由execute()每次重置） =====
    private List<ReActResult.ReActStep> steps;
    private int iteration;
    private String sessionId;

    /** 当前执行的起始时间戳 */
    private long turnStartTimeMs;

    /** 当前 turn 内合并决策的轮次计数 */
    private int mergedDecisionTurns;
    private int maxIterations;
    /**
     * These flags are volatile because they are written from outside the executing thread and read
     * in the loop.
     */
    private volatile boolean aborted;
    private volatile boolean completed;
    private volatile boolean pauseRequested;
    private Consumer<Map<String, Object>> eventEmitter;
    /**
     * This queue is shared between the loop head and the consecutive-failure wait and is never
     * cleared between runs.
     */
    private final LinkedBlockingQueue<String> userMessages = new LinkedBlockingQueue<>();
    private ExecutorService parallelExecutor;
    private TurnState turnState = new TurnState();
    private final PlanStepSynchronizer planStepSynchronizer;
    private final AdvancementWatchdog advancementWatchdog = new AdvancementWatchdog();

    // ===== 结果综合器 =====
    private FinishSummarizer finishSummarizer;
    private ActionValidator actionValidator = new ActionValidator();

    // ===== SQL 错误处理 =====
    private SqlErrorHandler sqlErrorHandler;

    // ===== Guardrail =====
    private DefaultGuardrailPipeline guardrailPipeline;

    // ===== Streaming tool execution =====
    private StreamingToolExecutor streamingToolExecutor;

    // ===== Stop Hook =====
    private StopHookOrchestrator stopHookOrchestrator = new StopHookOrchestrator();

    /**
     * 执行ReAct循环（核心入口）
     * <p>
     * 编排Think-Act-Observe循环：
     * <ol>
     *   <li>Think: LLM推理下一步行动</li>
     *   <li>Act: 执行工具调用</li>
     *   <li>Observe: 收集结果</li>
     * </ol>
     * 带有停滞检测和卡住恢复。
     *
     * @param goal    任务目标描述
     * @param context Agent上下文
     * @return ReAct执行结果，包含各步骤记录
     */
    public ReActResult execute(String goal, AgentContext context) {
        AgentContext safeContext = context != null ? context : new AgentContext();
        if (safeContext.getSessionId() == null && sessionId != null) {
            safeContext.setSessionId(sessionId);
        }
        if (safeContext.getGoal() == null && goal != null) {
            safeContext.setGoal(goal);
        }
        if (safeContext.getEventEmitter() == null && eventEmitter != null) {
            safeContext.setEventEmitter(eventEmitter);
        }
        log.info("[ReAct] Starting execution for goal: {}", goal);

        turnStartTimeMs = System.currentTimeMillis();

        // A new fixed-size pool is created on every execute() call and shut down in the finally
        // block, so each run owns its own pool. The threads are daemons so a stuck tool cannot
        // keep the JVM alive. Names carry a millisecond timestamp and can repeat within one pool.
        parallelExecutor = Executors.newFixedThreadPool(maxParallelTools, r -> {
            Thread t = new Thread(r, "ReAct-exec-" + System.currentTimeMillis());
            t.setDaemon(true);
            return t;
        });

        streamingToolExecutor = new StreamingToolExecutor(skillRegistry);
        streamingToolExecutor.setToolRunner((toolName, args, ctx) -> {
            ReActResult.Action toolAction = new ReActResult.Action(toolName, args);
            return executeActionViaActionExecutor(toolAction, ctx);
        });

        // Restored steps seed the step list, and the starting iteration may be above zero, so a
        // resumed run spends only the remaining budget.
        List<ReActResult.ReActStep> restoredSteps = getRestoredSteps(safeContext);

        this.steps = new ArrayList<>(restoredSteps);
        this.iteration = resolveStartingIteration(safeContext, restoredSteps);
        this.aborted = false;
        this.completed = false;
        this.mergedDecisionTurns = 0;
        this.planStepSynchronizer.setPlanStepIndex(resolvePlanStepIndex(safeContext));
        this.turnState = new TurnState();
        // Clear per-run context flags before the loop starts. Without this, a
        // timeoutDegradedFinish or recovery flag left by an earlier run would end or steer this
        // run on its first iteration.
        safeContext.remove("noSnippetMatchLoopCount");
        safeContext.remove("recoveryModeActive");
        safeContext.remove("restoredSteps");
        safeContext.remove("resumedFromStep");
        safeContext.remove("timeoutDegradedFinish");
        safeContext.remove("timeoutPartialData");
        if (!restoredSteps.isEmpty() || iteration > 0) {
            log.info("[ReAct] Resuming execution from step index {}, restoredSteps={}",
                    iteration, restoredSteps.size());
        }

        loadRestoredQueryResults(safeContext);
        
        this.maxIterations = calculateMaxIterations(goal, safeContext);
        // 简单查询快速路径：限制最大迭代数
        if (Boolean.TRUE.equals(safeContext.get("simpleQueryFastPath"))) {
            // The fast path can only lower the budget, never raise it. When rulesConfig is null
            // the cap falls back to 4.
            this.maxIterations = Math.min(this.maxIterations, rulesConfig != null ? rulesConfig.getSimpleQueryFastPathMaxIterations() : 4);
            log.info("[ReAct] Simple query fast path enabled, max iterations limited to {}", this.maxIterations);
            emitSimpleQueryFastPathTaskTypeIfMissing(safeContext);
        }
        log.info("[ReAct] Max iterations set to: {} based on goal complexity", maxIterations);
        
        ensureTerminalFinishStepOnContext(safeContext);

        registerStopHooks(safeContext);

        try {
            // aborted and completed are volatile so that a stop from another thread takes effect
            // at the next loop check. A step that is already running is not interrupted.
            while (iteration < maxIterations && !aborted && !completed) {
                log.debug("[ReAct] Starting iteration {}", iteration + 1);

                // ===== Stop Hook check =====
                StopHookOrchestrator.StopReason stopReason = stopHookOrchestrator.checkStopConditions();
                // Stop hooks are checked before any work in the iteration, so a triggered hook
                // never runs another step.
                if (stopReason != null) {
                    log.warn("[ReAct] Stop hook triggered: {} - {}", stopReason.getName(), stopReason.getDescription());
                    AgentEventEmitter.emit(eventEmitter, "stop_hook_triggered", stopReason.toMap());
                    return ReActResult.failure(
                            String.format("任务被停止：%s（%s）", stopReason.getDescription(), stopReason.getName()), steps);
                }

                // ===== 用户反馈通道：每轮取一条 =====
                String userMsg = userMessages.poll();
                if (userMsg != null) {
                    safeContext.setUserFeedback(userMsg);
                    log.info("[ReAct] Processing user feedback at iteration {}", iteration + 1);
                    safeContext.emitEvent("user_feedback", Map.of("message", userMsg));
                }

                // 最后一次迭代注入 MAX_STEPS 提醒，让 LLM 知道自己即将被强制收口。
                if (advancedConfig != null && advancedConfig.isNaturalStopEnabled()
                        && iteration >= maxIterations - 1
                        && (safeContext.getUserFeedback() == null || safeContext.getUserFeedback().isBlank())) {
                    String reminder = "[系统提醒] 这是本任务的最后一步迭代预算。请："
                            + "\n1) 如已具备结论：直接输出最终结论文本（含 [结论Cx] 标签和置信度），然后停止调用任何工具——系统会自动收口；"
                            + "\n2) 如需自定义结构化总结：调用 finish 工具；"
                            + "\n3) 继续调用其他工具将无法完成任务，会被强制 partial finish。";
                    safeContext.setUserFeedback(reminder);
                    log.info("[ReAct] Injected MAX_STEPS reminder at iteration {}/{}", iteration + 1, maxIterations);
                }
                // The forced-finish decision and its partial data are computed before the step
                // runs. On that iteration the finish step replaces the normal executeStep call.
                boolean forcePartialFinish = shouldForcePartialFinishOnLastIteration(safeContext);
                FinishSummarizer.PartialCompletionData partialCompletionData = forcePartialFinish
                        ? buildPartialCompletionData(goal, safeContext) : null;

                // 记录 executeStep 前的 planStepIndex，供推进判定使用
                int planIndexBeforeStep = planStepSynchronizer.getPlanStepIndex();
                // 执行当前迭代的Step
                ReActResult.ReActStep step = forcePartialFinish
                        ? executeForcedFinishStep(safeContext, partialCompletionData)
                        : executeStep(goal, safeContext);
                steps.add(step);

                // 推进判定交由 AdvancementWatchdog
                advancementWatchdog.checkAndAdvance(step, planIndexBeforeStep,
                        planStepSynchronizer, safeContext, forcePartialFinish, iteration);
                if (forcePartialFinish && partialCompletionData != null) {
                    log.info("[ReAct] Forced partial finish triggered at iteration {}", iteration + 1);
                    completed = true;
                    if (step.getAction() != null) {
                        planStepSynchronizer.syncPlanStepComplete(step.getAction(), step.getObservation(), safeContext);
                    }
                    safeContext.remove("finishStepDeferred");
                    // A LinkedHashMap keeps the event keys in insertion order. The explicit-finish
                    // event below uses a HashMap and has no fixed key order.
                    Map<String, Object> finalCompleteEvent = new LinkedHashMap<>();
                    finalCompleteEvent.put("stepIndex", iteration);
                    finalCompleteEvent.put("success", true);
                    finalCompleteEvent.put("error", "");
                    finalCompleteEvent.put("tool", "finish");
                    finalCompleteEvent.put("finalized", true);
                    finalCompleteEvent.put("summary", partialCompletionData.getSummary());
                    finishSummarizer.appendCompletionMetadata(finalCompleteEvent, partialCompletionData);
                    Object lastPlanIdx = safeContext.get("lastCompletedPlanStepIndex");
                    if (lastPlanIdx != null) {
                        finalCompleteEvent.put("completedPlanStepIndex", lastPlanIdx);
                    }
                    AgentEventEmitter.emit(eventEmitter, "step_complete", finalCompleteEvent);
                    planStepSynchronizer.markPlanCompleted(safeContext);
                    return ReActResult.partialSuccess(partialCompletionData.getSummary(), steps,
                            "max_iterations_forced_finish", partialCompletionData.getCompletionWarnings(),
                            partialCompletionData.getMissingDeliverables(), partialCompletionData.getMissingEvidence());
                }

                // TIMEOUT 优雅降级：检查是否因 TIMEOUT 注入了强制终结条件
                boolean timeoutDegradedFinish = Boolean.TRUE.equals(safeContext.get("timeoutDegradedFinish"));
                // The timeout path needs both the flag and the partial data in the context. A flag
                // without data falls through to the normal completion checks.
                FinishSummarizer.PartialCompletionData timeoutPartialData = timeoutDegradedFinish
                        ? (FinishSummarizer.PartialCompletionData) safeContext.get("timeoutPartialData") : null;
                if (timeoutDegradedFinish && timeoutPartialData != null) {
                    log.info("[ReAct] TIMEOUT degraded finish triggered at iteration {}", iteration + 1);
                    completed = true;
                    if (step.getAction() != null) {
                        planStepSynchronizer.syncPlanStepComplete(step.getAction(), step.getObservation(), safeContext);
                    }
                    safeContext.remove("finishStepDeferred");
                    Map<String, Object> timeoutFinishEvent = new LinkedHashMap<>();
                    timeoutFinishEvent.put("stepIndex", iteration);
                    timeoutFinishEvent.put("success", true);
                    timeoutFinishEvent.put("error", "");
                    timeoutFinishEvent.put("tool", "finish");
                    timeoutFinishEvent.put("finalized", true);
                    timeoutFinishEvent.put("summary", timeoutPartialData.getSummary());
                    timeoutFinishEvent.put("degradedFinish", true);
                    finishSummarizer.appendCompletionMetadata(timeoutFinishEvent, timeoutPartialData, FinishSummarizer.PartialFinalizationTrigger.GENERATE_THOUGHT_TIMEOUT_DEGRADED_FINISH);
                    Object lastPlanIdx = safeContext.get("lastCompletedPlanStepIndex");
                    if (lastPlanIdx != null) {
                        timeoutFinishEvent.put("completedPlanStepIndex", lastPlanIdx);
                    }
                    AgentEventEmitter.emit(eventEmitter, "step_complete", timeoutFinishEvent);
                    planStepSynchronizer.markPlanCompleted(safeContext);
                    return ReActResult.partialSuccess(timeoutPartialData.getSummary(), steps,
                            "generate_thought_timeout_degraded_finish", timeoutPartialData.getCompletionWarnings(),
                            timeoutPartialData.getMissingDeliverables(), timeoutPartialData.getMissingEvidence());
                }

                // isComplete is only consulted when the step produced an observation. A null
                // observation can never complete the task.
                boolean completedThisIteration = step.getObservation() != null
                        && isComplete(step, goal, safeContext);
                if (completedThisIteration) {
                    log.info("[ReAct] Task completed at iteration {}", iteration + 1);
                    completed = true;
                    // Only an explicit finish tool sends the finalized step_complete event. Other
                    // completing steps return success without it.
                    if (step.getAction() != null && "finish".equals(step.getAction().getTool())) {
                        planStepSynchronizer.syncPlanStepComplete(step.getAction(), step.getObservation(), safeContext);
                        safeContext.remove("finishStepDeferred");
                        Map<String, Object> finalCompleteEvent = new HashMap<>();
                        finalCompleteEvent.put("stepIndex", iteration);
                        finalCompleteEvent.put("success", true);
                        finalCompleteEvent.put("error", "");
                        finalCompleteEvent.put("tool", "finish");
                        finalCompleteEvent.put("finalized", true);
                        if (step.getObservation() != null
                                && step.getObservation().getResult() instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> typedResult =
                                    (Map<String, Object>) step.getObservation().getResult();
                            Object finalAnswer = typedResult.get("finalAnswer");
                            // A non-blank finalAnswer wins and fills summary and result as well.
                            // Otherwise summary and result are copied separately, each only when
                            // it is a non-blank string.
                            if (finalAnswer instanceof String s && !s.isBlank()) {
                                finalCompleteEvent.put("finalAnswer", s);
                                finalCompleteEvent.put("summary", s);
                                finalCompleteEvent.put("result", s);
                            } else {
                                Object summary = typedResult.get("summary");
                                if (summary instanceof String s && !s.isBlank()) {
                                    finalCompleteEvent.put("summary", s);
                                }
                                Object resultText = typedResult.get("result");
                                if (resultText instanceof String s && !s.isBlank()) {
                                    finalCompleteEvent.put("result", s);
                                }
                            }
                            // 完整性字段透传到事件
                            finishSummarizer.copyCompletionMetadataFromPayload(finalCompleteEvent, typedResult);

                            // 自然 stop 收口：标记完成通道，并把产物列表写进 step_complete 事件
                            if (Boolean.TRUE.equals(typedResult.get("naturalStop"))) {
                                finalCompleteEvent.put("completionChannel", "natural_stop");
                                // 透传自然 stop 的 finishReason
                                if (typedResult.get("finishReason") instanceof String fr) {
                                    finalCompleteEvent.put("llmFinishReason", fr);
                                }
                                List<String> artifacts = finishSummarizer.collectArtifactLines(safeContext, steps);
                                if (artifacts != null && !artifacts.isEmpty()) {
                                    finalCompleteEvent.put("artifacts", artifacts);
                                }
                            } else {
                                // 显式 finish 通道标记
                                finalCompleteEvent.put("completionChannel", "explicit_finish");
                            }
                        }
                        // Fall back to the finish call's own summary argument only when the
                        // observation supplied none. getAction() is non-null here because of the
                        // finish check above.
                        if (!finalCompleteEvent.containsKey("summary")
                                && step.getAction().getArgs() instanceof Map) {
                            Map<?, ?> args = (Map<?, ?>) step.getAction().getArgs();
                            if (args.get("summary") instanceof String summary && !summary.isBlank()) {
                                finalCompleteEvent.put("summary", summary);
                                finalCompleteEvent.put("result", summary);
                                finalCompleteEvent.put("finalAnswer", summary);
                            }
                        }
                        Object lastPlanIdx = safeContext.get("lastCompletedPlanStepIndex");
                        if (lastPlanIdx != null) {
                            finalCompleteEvent.put("completedPlanStepIndex", lastPlanIdx);
                        }
                        AgentEventEmitter.emit(eventEmitter, "step_complete", finalCompleteEvent);
                    }
                    planStepSynchronizer.markPlanCompleted(safeContext);
                    return ReActResult.success(formatResult(step.getObservation().getResult()), steps);
                }

                // A structural SQL budget failure is checked before the guardrail and stagnation
                // handling and ends the run at once with partial data.
                ReActResult structuralFailureResult = sqlErrorHandler.maybeFinalizeStructuralSqlBudgetFailure(
                        step, safeContext, steps, getPartialResult());
                if (structuralFailureResult != null) {
                    return structuralFailureResult;
                }

                // Fatal guardrail verdict — 直接 fail 终止会话
                if (step.getObservation() != null
                        && step.getObservation().getResult() instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> gr = (Map<String, Object>) step.getObservation().getResult();
                    // A fatal guard verdict ends the session as a failure. Its message is the
                    // observation error when present, otherwise the guardType, otherwise
                    // "fatal_guard".
                    if (Boolean.TRUE.equals(gr.get("guardFatal"))) {
                        String fatalMsg = step.getObservation().getError() != null
                                ? step.getObservation().getError()
                                : String.valueOf(gr.getOrDefault("guardType", "fatal_guard"));
                        log.error("[ReAct] Fatal guardrail verdict detected: {}", fatalMsg);
                        AgentEventEmitter.emit(eventEmitter, "guardrail_fatal",
                                Map.of("guardType", String.valueOf(gr.getOrDefault("guardType", "fatal_guard")),
                                        "message", fatalMsg,
                                        "iteration", iteration + 1));
                        ReActResult fatal = ReActResult.failure("守卫判定会话不可继续: " + fatalMsg, steps);
                        fatal.setPartialResult(getPartialResult());
                        return fatal;
                    }
                    // Retry guard: inject reprompt message if available
                    if (Boolean.TRUE.equals(gr.get("guardRetry"))) {
                        Object reprompt = gr.get("repromptMessage");
                        if (reprompt instanceof String rs && !rs.isBlank()) {
                            safeContext.setUserFeedback(rs);
                            log.info("[ReAct] Guardrail RETRY reprompt injected for next iteration");
                        }
                    }
                }

                // 刷新进展账本
                refreshProgressLedger(step, safeContext);

                // 复用模式阻断：准备恢复提示，稍后注入 userFeedback
                String reuseModeRecoveryMessage = maybePrepareReuseModeBlockedRecovery(step, safeContext);

                // stagnation handling
                StagnationGuard.Decision stagnationDecision;
                // Use the guardrail pipeline only when it exists and the feature flag allows it.
                // Any exception from the pipeline falls back to direct stagnation evaluation
                // rather than failing the run.
                if (guardrailPipeline != null && featureFlags != null
                        && featureFlags.shouldUseGuardrailPipeline()) {
                    try {
                        GuardrailResult postResult = guardrailPipeline.postIteration(
                                step, safeContext, turnState, iteration);
                        stagnationDecision = stagnationDecisionFromGuardrailResult(postResult);
                    } catch (Exception ex) {
                        log.debug("[Guardrail] postIteration failed, fallback to direct evaluation: {}", ex.getMessage());
                        stagnationDecision = evaluateStagnation(step, safeContext);
                    }
                } else {
                    stagnationDecision = evaluateStagnation(step, safeContext);
                }
                // Stale hints are removed as soon as an iteration is not stagnant, so they never
                // outlive the condition that produced them.
                if (!stagnationDecision.isStagnant()) {
                    safeContext.remove("stagnationHint");
                    safeContext.remove("stagnationAction");
                }

                if (stagnationDecision.isStagnant()) {
                    AgentEventEmitter.emit(eventEmitter, "stagnation_detected", Map.of(
                            "action", stagnationDecision.getAction().name(),
                            "reason", stagnationDecision.getReason(),
                            "suggestedActions", stagnationDecision.getSuggestedActions()
                    ));
                    safeContext.put("stagnationHint", buildStagnationHint(stagnationDecision));
                    safeContext.put("stagnationAction", stagnationDecision.getAction().name());
                    if (stagnationDecision.getAction() == StagnationGuard.Action.REPLAN) {
                        safeContext.setUserFeedback("系统检测到执行停滞，请立即重整剩余计划，切换分析路径或优先补齐缺失交付物，避免重复当前动作。");
                    } else if (stagnationDecision.getAction() == StagnationGuard.Action.ASK_CLARIFICATION) {
                        ReActResult clarification = ReActResult.failure("需要用户澄清后继续：" + stagnationDecision.getReason(), steps);
                        clarification.setPartialResult(getPartialResult());
                        return clarification;
                    } else if (stagnationDecision.getAction() == StagnationGuard.Action.STOP_WITH_PARTIAL_RESULT) {
                        // Stopping with a partial result needs the SQL handler's approval. When
                        // approval is refused the loop continues with a prompt instead.
                        if (sqlErrorHandler.canStopWithPartialResult(
                                safeContext, iteration, maxIterations, ruleMaxFinishAttempts(),
                                safeContext.getTaskProfile())) {
                            ReActResult partial = ReActResult.failure("执行停滞，已返回部分结果：" + stagnationDecision.getReason(), steps);
                            partial.setPartialResult(getPartialResult());
                            return partial;
                        }
                        safeContext.setUserFeedback("系统检测到停滞，但当前合同不允许直接部分完成。请先总结当前缺口，优先向用户澄清或调整方案，不要重复相同行动。");
                    }
                }

                // Blocked steps, whether by a guard or by result assessment, do not count toward
                // the consecutive-failure limit. Only genuine failures pause the run.
                if (step.getObservation() != null && !step.getObservation().isSuccess()) {
                    boolean isGuardBlocked = false;
                    boolean isResultAssessmentBlocked = step.getObservation().isBlocked();
                    Object result = step.getObservation().getResult();
                    if (result instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> resultMap = (Map<String, Object>) result;
                        isGuardBlocked = Boolean.TRUE.equals(resultMap.get("guardBlocked"));
                    }
                    if (!isGuardBlocked && !isResultAssessmentBlocked) {
                        turnState.incrementConsecutiveFailures();
                        if (turnState.getConsecutiveFailures() >= ruleMaxConsecutiveFailures()) {
                            log.warn("[ReAct] {} consecutive failures, pausing for user intervention", turnState.getConsecutiveFailures());
                            AgentEventEmitter.emit(eventEmitter, "consecutive_failures", Map.of(
                                    "count", turnState.getConsecutiveFailures(),
                                    "lastError", step.getObservation().getError() != null ? step.getObservation().getError() : "unknown"
                            ));
                            String userMsg2 = null;
                            long waitStart = System.currentTimeMillis();
                            // Poll in slices of at most 500 ms so that an abort from another
                            // thread is seen within half a second. The wait still ends at the
                            // confirmation timeout. A message taken here is consumed from the same
                            // queue the loop head reads.
                            while (!aborted && System.currentTimeMillis() - waitStart < ruleConfirmationTimeoutMs()) {
                                long remaining = ruleConfirmationTimeoutMs() - (System.currentTimeMillis() - waitStart);
                                if (remaining <= 0) break;
                                try {
                                    userMsg2 = userMessages.poll(Math.min(500, remaining), TimeUnit.MILLISECONDS);
                                } catch (InterruptedException ie) {
                                    Thread.currentThread().interrupt();
                                    return ReActResult.failure("连续失败后等待用户介入时被中断", steps);
                                }
                                if (userMsg2 != null) break;
                            }
                            if (userMsg2 == null) {
                                if (aborted) {
                                    return ReActResult.failure("任务已被用户中断", steps);
                                }
                                return ReActResult.failure("连续 " + ruleMaxConsecutiveFailures() + " 次执行失败，已自动暂停。请检查后重试。", steps);
                            }
                            safeContext.setUserFeedback(userMsg2);
                            turnState.resetConsecutiveFailures();
                        }
                    } else {
                        log.debug("[ReAct] Guard blocked, not counting as consecutive failure");
                    }
                } else if (step.getObservation() != null && step.getObservation().isSuccess()) {
                    turnState.resetConsecutiveFailures();
                    turnState.resetFinishGuardBlockCount();
                }

                // 清空用户反馈，再注入复用模式阻断的恢复提示（如有）
                safeContext.setUserFeedback(null);
                if (reuseModeRecoveryMessage != null && !reuseModeRecoveryMessage.isBlank()) {
                    safeContext.setUserFeedback(reuseModeRecoveryMessage);
                }
                
                // 恢复模式下步骤完成后自动退出恢复态
                if (safeContext.isInRecoveryMode() && safeContext.getPlan() != null) {
                    Integer recoveryIdx = safeContext.getRecoveryPendingStepIndex();
                    if (recoveryIdx != null) {
                        List<ExecutionPlan.PlanStep> planSteps = safeContext.getPlan().getSteps();
                        // The recovery index comes from context and may no longer fit the plan, so
                        // it is bounds-checked before use.
                        if (recoveryIdx >= 0 && recoveryIdx < planSteps.size()) {
                            String status = planSteps.get(recoveryIdx).getStatus();
                            if (isTerminalNonBlockingPlanStatus(status)) {
                                log.info("[ReAct] Recovery step {} completed (status: {}), clearing recovery state",
                                        recoveryIdx, status);
                                safeContext.clearRecoveryState();
                                safeContext.resetNoAdvancementCount();
                                safeContext.remove("recoveryModeActive");
                            }
                        }
                    }
                }

                // finish 阻断后发出 step_complete(blocked) 事件
                if (step.getAction() != null && "finish".equals(step.getAction().getTool()) && Boolean.TRUE.equals(safeContext.get("finishStepDeferred"))) {
                    safeContext.remove("finishStepDeferred");
                    Map<String, Object> blockedEvent = new HashMap<>();
                    blockedEvent.put("stepIndex", iteration);
                    blockedEvent.put("success", false);
                    blockedEvent.put("guardBlocked", true);
                    blockedEvent.put("guardType", "completion_guard_failed");
                    blockedEvent.put("tool", "finish");
                    blockedEvent.put("error", "任务尚未完成，请继续执行");
                        AgentEventEmitter.emit(eventEmitter, "step_complete", blockedEvent);
                    log.info("[ReAct] finish blocked by CompletionGuard at iteration {}", iteration + 1);
                }

                // Pause check (plan edit)
                if (pauseRequested) {
                    log.info("[ReAct] Pause requested, yielding after iteration {}", iteration + 1);
                    AgentEventEmitter.emit(eventEmitter, "execution_paused", Map.of(
                            "reason", "plan_edit",
                            "iteration", iteration + 1
                    ));
                    return ReActResult.paused(steps);
                }

                // Advance the budget only after every early return above. A paused or finished
                // iteration keeps its index, and that index is the stepIndex already sent in
                // events.
                iteration++;
                resetTurnScopedActiveTools();

                // Bounded rollback: guard block cycles don't permanently consume a slot.
                // When plan_step_order_blocked fires we rollback iteration by 1,
                // but without a cap a stuck LLM could prevent maxIterations ever being
                // reached by repeatedly getting blocked. Cap at maxIterations/3.
                if (actionValidator.isGuardBlockedStep(step, "plan_step_order")
                        && turnState.getGuardBlockedRollbackCount() < maxIterations / 3) {
                    iteration--;
                    turnState.incrementGuardBlockedRollbackCount();
                    log.debug("[ReAct] plan_step_order_blocked at iteration {}, not counting (rollback #{}/{})",
                            iteration + 1, turnState.getGuardBlockedRollbackCount(), maxIterations / 3);
                }
            }

            log.warn("[ReAct] Max iterations reached: {}", maxIterations);
            return ReActResult.maxIterationsReached(getPartialResult(), steps);

        } catch (Exception e) {
            log.error("[ReAct] Execution failed", e);
            return ReActResult.failure(e.getMessage(), steps);
        } finally {
            // Allow running tools 10 seconds to finish, then interrupt them and wait 5 seconds
            // more. If this thread is interrupted, the pool is still forced down and the interrupt
            // flag is restored.
            if (parallelExecutor != null) {
                parallelExecutor.shutdown();
                try {
                    if (!parallelExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                        parallelExecutor.shutdownNow();
                        parallelExecutor.awaitTermination(5, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ie) {
                    parallelExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
            if (streamingToolExecutor != null) {
                streamingToolExecutor.shutdown();
            }
        }
    }

}
