/*
 * Decides whether an agent may finish a task by running up to three checks in order: a completion
 * policy looked up by the task profile's policy name, a declarative contract over tracked
 * deliverables, evidence and finish preconditions, and a legacy scan of checklist, plan steps,
 * pending confirmations, acceptance criteria, reasoning and the finish action itself.
 * evaluateCompletionPolicy chains them and returns the first failing decision. The legacy scan
 * changes shared plan state in the AgentContext: it first lets PlanStepSynchronizer auto-skip or
 * auto-complete steps, then marks overdue running steps failed and heals pending steps whose
 * checklist entry is terminal. The remaining public methods turn failures into remedy suggestions
 * and a compact block-reason string.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.ReasoningGuard;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.plan.AcceptanceCriteriaDefaults;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.policy.CompletionDecision;
import com.mivelor.server.agent.core.policy.CompletionPolicy;
import com.mivelor.server.agent.core.policy.CompletionPolicyRegistry;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务完成条件校验器：评估完成策略（Strategy+Registry / CompletionContract / checklist / plan / reasoning），
 * 做出通过/拦截决策。
 *
 * <p>三层决策链：
 * <ol>
 *   <li>{@link #evaluateCompletionPolicy} – Strategy + Registry（按 TaskProfile.completionPolicy 取）</li>
 *   <li>{@link #evaluateCompletionContract} – 声明式交付物/证据门槛</li>
 *   <li>{@link #runCompletionGuard} – 兼容旧路径，硬校验 checklist/plan/reasoning 完成度</li>
 * </ol>
 *
 * <p>只要某层失败即拦截并返回该层的决策。
 *
 * <p>{@link #runCompletionGuard} 集中实现了 CG-1..CG-7 七条规则：
 * <ul>
 *   <li>CG-1 正在执行 finish 的 currentAction 自身不参与判定（{@code currentIsFinish}）</li>
 *   <li>CG-2/CG-3 checklist 终态（done/completed/skipped）或对应计划步骤已终态算完成，其余阻塞</li>
 *   <li>CG-4 running 计划步骤 5 分钟超时自动 failed</li>
 *   <li>CG-5 checklist + plan 状态畸变自愈（checklist done 而 plan pending → plan 自愈为 completed）</li>
 *   <li>CG-6 推理完整性调用，规则外化在 ReasoningGuard</li>
 *   <li>CG-7 finish 字段空（无 finalAnswer/summary/message/content 也无实质交付物）→ 拦截</li>
 * </ul>
 */
public class CompletionGuard {

    private static final Logger log = LoggerFactory.getLogger(CompletionGuard.class);

    private final PlanStepSynchronizer planStepSynchronizer;
    /**
     * May be null, in which case the policy stage is skipped and only the contract and legacy
     * checks decide.
     */
    private final CompletionPolicyRegistry completionPolicyRegistry;
    /**
     * Consulted only when the context does not carry reasoningDisabled set to Boolean.TRUE.
     */
    private final ReasoningGuard reasoningGuard;

    public CompletionGuard(PlanStepSynchronizer planStepSynchronizer,
                           CompletionPolicyRegistry completionPolicyRegistry,
                           ReasoningGuard reasoningGuard) {
        this.planStepSynchronizer = planStepSynchronizer;
        this.completionPolicyRegistry = completionPolicyRegistry;
        this.reasoningGuard = reasoningGuard;
    }

    // =====================================================================
    // 静态终态判定
    // =====================================================================

    static boolean isTerminalNonBlockingPlanStatus(String status) {
        // Used for plan steps that back a checklist entry. "failed" and "running" are not terminal
        // here, so a failed step never rescues a checklist item.
        return "completed".equals(status) || "skipped".equals(status) || "skipped_not_applicable".equals(status);
    }

    /**
     * Unlike the plan set, "skipped_not_applicable" is not terminal for checklist items.
     */
    static boolean isChecklistTerminalStatus(String status) {
        return "done".equals(status) || "completed".equals(status) || "skipped".equals(status);
    }

    /**
     * 检查是否需要禁用推理完整性检查
     */
    private boolean isReasoningDisabled(AgentContext context) {
        // A missing context counts as disabled, so no reasoning items can be added without one.
        if (context == null) {
            return true;
        }
        Object disabled = context.get("reasoningDisabled");
        // Only a real Boolean.TRUE disables the check; a String "true" leaves it enabled.
        return Boolean.TRUE.equals(disabled);
    }

    // =====================================================================
    // 三层决策入口
    // =====================================================================

    /**
     * 完成策略评估（Strategy+Registry）+ CompletionContract 二次校验。
     *
     * <p>若 profile.completionPolicy 命中注册表则先交给对应策略；
     * 策略通过后再经合同 + 旧 runCompletionGuard 判定。
     */
    public CompletionDecision evaluateCompletionPolicy(ReActResult.ReActStep step, AgentContext context) {
        // A null context yields a null profile and contract, so the policy stage is skipped and
        // the contract stage passes at once.
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        CompletionContract contract = context != null ? context.getCompletionContract() : null;

        if (profile != null && profile.getCompletionPolicy() != null && completionPolicyRegistry != null) {
            CompletionPolicy policy = completionPolicyRegistry.get(profile.getCompletionPolicy());
            log.debug("[CompletionGuard] Using CompletionPolicy: {}", profile.getCompletionPolicy());
            CompletionDecision policyDecision = policy.evaluate(profile, context, step);
            // A policy failure short-circuits, so neither the contract nor the legacy guard runs
            // and their side effects on plan state are skipped.
            if (!policyDecision.isPassed()) {
                return policyDecision;
            }
        }

        // Runs whether the policy passed or no policy was configured.
        CompletionDecision contractDecision = evaluateCompletionContract(profile, contract, context);
        if (!contractDecision.isPassed()) {
            return contractDecision;
        }

        // 同时跑旧 Guard 合并兜底
        CompletionGuardResult legacy = runCompletionGuard(context, step.getAction());
        if (legacy.passed) {
            return CompletionDecision.pass();
        }
        // Legacy failures carry the joined reason text and the item list, with no deliverable or
        // evidence detail.
        return CompletionDecision.fail(legacy.reason, legacy.incompleteItems);
    }

    /**
     * CompletionContract 二次校验：交付物门槛、证据要求、禁止交付物、完成前置条件。
     *
     * <p>任一条不满足即返回 fail，blockCode 按 forbidden 优先、否则 requirements 兜底。
     */
    public CompletionDecision evaluateCompletionContract(TaskProfile profile,
                                                          CompletionContract contract,
                                                          AgentContext context) {
        if (profile == null && contract == null) {
            // With neither profile nor contract there is nothing to demand, so the tracker is not
            // consulted.
            return CompletionDecision.pass();
        }

        DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
        // Contract deliverables take precedence; the profile's deliverables apply only when there
        // is no contract at all.
        Set<DeliverableType> requiredDeliverables = contract != null
                ? contract.getRequiredDeliverables()
                : (profile != null ? profile.getDeliverables() : Set.of());
        List<String> blockers = new ArrayList<>();
        List<DeliverableType> missingDeliverables = new ArrayList<>();
        List<String> missingEvidence = new ArrayList<>();
        List<DeliverableType> forbiddenDeliverables = new ArrayList<>();

        for (DeliverableType deliverableType : requiredDeliverables) {
            // Without a tracker every required deliverable counts as missing.
            if (tracker == null || !tracker.satisfies(deliverableType)) {
                missingDeliverables.add(deliverableType);
                blockers.add("缺少交付物: " + deliverableType.name());
            }
        }

        // Forbidden deliverables can only be detected through a tracker; with none, this check is
        // silently skipped.
        if (contract != null && tracker != null && contract.getForbiddenDeliverables() != null) {
            for (DeliverableType forbidden : contract.getForbiddenDeliverables()) {
                if (tracker.satisfies(forbidden)) {
                    forbiddenDeliverables.add(forbidden);
                    blockers.add("出现合同禁止的交付物: " + forbidden.name());
                }
            }
        }

        // Each named precondition is tested by isFinishPreconditionSatisfied; unknown names pass.
        if (contract != null && contract.getFinishPreconditions() != null) {
            for (String precondition : contract.getFinishPreconditions()) {
                if (!isFinishPreconditionSatisfied(precondition, tracker, context)) {
                    blockers.add("未满足完成前置条件: " + precondition);
                }
            }
        }

        // Evidence is demanded if either the contract or the profile requires it. The count comes
        // from the tracker's EVIDENCE_SET record, or else the context's evidence map.
        if ((contract != null && contract.getRequiredEvidence() != null && contract.getRequiredEvidence().requiresEvidence())
                || (profile != null && profile.getEvidenceRequirement() != null && profile.getEvidenceRequirement().requiresEvidence())) {
            int evidenceCount = countEvidenceItems(context, tracker);
            if (evidenceCount <= 0) {
                missingEvidence.add("证据要求未满足");
                blockers.add("尚未形成足够证据");
            }
        }

        if (blockers.isEmpty()) {
            return CompletionDecision.pass();
        }

        // A forbidden deliverable outranks missing items. Example: REPORT missing and CHART
        // forbidden gives CONTRACT_FORBIDDEN_DELIVERABLE, while both blockers are still listed.
        String blockCode = !forbiddenDeliverables.isEmpty()
                ? "CONTRACT_FORBIDDEN_DELIVERABLE"
                : "CONTRACT_REQUIREMENTS_UNMET";
        return CompletionDecision.fail(
                "任务尚未满足完成合同",
                blockers,
                missingDeliverables,
                missingEvidence,
                blockCode,
                buildSuggestionsFromMissingContractItems(missingDeliverables, missingEvidence));
    }

    // =====================================================================
    // 核心：runCompletionGuard 7 条规则（CG-1..CG-7）
    // =====================================================================

    /**
     * 运行完成条件检查（兼容旧路径）。
     *
     * <p>检查项：
     * <ol>
     *   <li>Checklist 是否全部完成（CG-2/CG-3）</li>
     *   <li>有没有待确认项（pendingConfirmationIds）</li>
     *   <li>checklist 已完成而计划步骤仍 pending 的自愈（CG-5）</li>
     *   <li>计划步骤是否超时（CG-4）</li>
     *   <li>已完成步骤的验收条件</li>
     *   <li>推理完整性（CG-6）</li>
     *   <li>finish 动作本身实质性（CG-7）</li>
     * </ol>
     */
    public CompletionGuardResult runCompletionGuard(AgentContext context, ReActResult.Action currentAction) {
        if (context == null) {
            // Without a context nothing is checked and the synchronizer is not called.
            return CompletionGuardResult.pass();
        }

        // Drives the CG-1 exemptions below and gates the CG-7 substance check.
        boolean currentIsFinish = currentAction != null && "finish".equals(currentAction.getTool());

        // 先根据已完成事实自动纠偏计划状态。
        planStepSynchronizer.autoSkipPendingPartitionStepsIfNotNeeded(context);
        planStepSynchronizer.autoCompletePendingCognitiveStepsAfterReport(context, "completion_guard");
        // 仅在具体执行型步骤全部完成后自动收口认知型步骤。
        planStepSynchronizer.autoCompletePendingCognitiveStepsWhenConcreteStepsFinished(context, "completion_guard");

        List<String> incompleteItems = new ArrayList<>();

        // 1. 检查 Checklist
        Object checklistObj = context.get("checklist");
        // A checklist that is not a List is ignored. Its elements are assumed to be maps with
        // optional "status" and "title" keys.
        if (checklistObj instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> checklist = (List<Map<String, Object>>) checklistObj;

            int total = checklist.size();
            int completed = 0;
            ExecutionPlan guardPlan = context.getPlan();
            List<ExecutionPlan.PlanStep> guardPlanSteps = guardPlan != null ? guardPlan.getSteps() : null;
            // Checklist items are paired with plan steps by position only: item idx is matched
            // with plan step idx, so lists out of step pair the wrong entries.
            for (int idx = 0; idx < checklist.size(); idx++) {
                Map<String, Object> item = checklist.get(idx);
                // A missing status is treated as "pending".
                String status = item.get("status") != null ? String.valueOf(item.get("status")) : "pending";
                if (isChecklistTerminalStatus(status)) {
                    completed++;
                    continue;
                }
                // 当前动作若已进入 finish，则其对应的 checklist “结束任务”项应视为完成。
                if (currentIsFinish && isCurrentFinishChecklistItem(item, guardPlanSteps, idx)) {
                    completed++;
                    log.debug("[CompletionGuard] Skipping current finish checklist item in guard check");
                    continue;
                }
                // 检查对应 plan step 是否已完成，同步 checklist 状态
                boolean planStepDone = false;
                if (guardPlanSteps != null && idx < guardPlanSteps.size()) {
                    String planStatus = guardPlanSteps.get(idx).getStatus();
                    planStepDone = isTerminalNonBlockingPlanStatus(planStatus);
                }
                // Only the count is adjusted; the checklist item's own status is left unchanged.
                if (planStepDone) {
                    completed++;
                    log.warn("[CompletionGuard] Checklist item {} desync: plan step is done but checklist is '{}', treating as done",
                            idx, status);
                } else {
                    String title = item.get("title") != null ? String.valueOf(item.get("title")) : "未知项";
                    incompleteItems.add("Checklist 未完成: " + title);
                }
            }

            // Logging only; blocking depends on incompleteItems. Example: 3 of 4 done logs 75
            // using integer division.
            if (completed < total) {
                log.info("[CompletionGuard] Checklist progress: {}/{} ({}%)", completed, total,
                        total > 0 ? (completed * 100 / total) : 0);
            }
        }

        // 2. 检查待确认项
        Object pendingIds = context.get("pendingConfirmationIds");
        // Any non-empty list adds a single item that reports the count rather than the ids.
        if (pendingIds instanceof List && !((List<?>) pendingIds).isEmpty()) {
            incompleteItems.add("有 " + ((List<?>) pendingIds).size() + " 个待确认项未处理");
        }

        // 3. 收集已完成的 checklist 下标，供计划步骤状态自愈使用（CG-5）
        Set<Integer> completedChecklistIndices = new HashSet<>();
        if (checklistObj instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> checklist = (List<Map<String, Object>>) checklistObj;
            for (int idx = 0; idx < checklist.size(); idx++) {
                String status = checklist.get(idx).get("status") != null ?
                        String.valueOf(checklist.get(idx).get("status")) : "pending";
                if (isChecklistTerminalStatus(status)) {
                    completedChecklistIndices.add(idx);
                }
            }
        }

        // 4. 检查计划步骤（含超时检测）
        ExecutionPlan plan = context.getPlan();
        if (plan != null && plan.getSteps() != null) {
            List<ExecutionPlan.PlanStep> planSteps = plan.getSteps();
            for (int idx = 0; idx < planSteps.size(); idx++) {
                ExecutionPlan.PlanStep planStep = planSteps.get(idx);
                String status = planStep.getStatus();
                if ("running".equals(status)) {
                    // 当前动作若是该 running 计划步骤对应的 finish，则放行。
                    boolean isCurrentRunningFinish = currentIsFinish
                            && "finish".equals(planStep.getTool());
                    if (isCurrentRunningFinish) {
                        log.debug("[CompletionGuard] Skipping current running finish step in guard check");
                        continue;
                    }
                    // A start time of 0 or less means unknown and never times out. The limit is
                    // 300000 ms; a step started 301000 ms ago is marked failed and still blocks
                    // this call, but as "failed" it no longer blocks later calls.
                    long startedAt = planStep.getStartedAtMs();
                    if (startedAt > 0 && System.currentTimeMillis() - startedAt > 5 * 60 * 1000) {
                        // Mutates the shared plan step, so the failure persists in the context
                        // after this method returns.
                        planStep.setStatus("failed");
                        planStep.setError("执行超时（5分钟），请检查");
                        log.warn("[CompletionGuard] Plan step '{}' timed out after 5 min, marking as failed",
                                planStep.getDescription());
                        incompleteItems.add("计划步骤执行超时: " + (planStep.getDescription() != null ? planStep.getDescription() : planStep.getId()));
                    } else {
                        incompleteItems.add("计划步骤执行中: " + (planStep.getDescription() != null ? planStep.getDescription() : planStep.getId()));
                    }
                } else if ("pending".equals(status)) {
                    // 当前动作若是该 pending 计划步骤对应的 finish，则放行。
                    boolean isCurrentPendingFinish = currentIsFinish
                            && "finish".equals(PlanStepSynchronizer.normalizePlanTool(planStep.getTool()));
                    if (isCurrentPendingFinish) {
                        log.debug("[CompletionGuard] Skipping current pending finish step in guard check");
                        continue;
                    }
                    // CG-5：checklist 已完成而计划步骤仍 pending 时自愈为 completed。
                    if (completedChecklistIndices.contains(idx)) {
                        log.warn("[CompletionGuard] Plan step {} desync: checklist done but plan step is 'pending', auto-fixing to completed", idx);
                        planStep.setStatus("completed");
                    } else {
                        incompleteItems.add("计划步骤未完成: " + (planStep.getDescription() != null ? planStep.getDescription() : planStep.getId()));
                    }
                }
                // 其他状态不阻塞完成
            }
        }

        // 5. 检查验收条件是否满足
        if (plan != null && plan.getSteps() != null) {
            for (ExecutionPlan.PlanStep acStep : plan.getSteps()) {
                if ("completed".equals(acStep.getStatus()) && acStep.getAcceptanceCriteria() != null) {
                    for (String criterion : acStep.getAcceptanceCriteria()) {
                        if (!AcceptanceCriteriaDefaults.isCriterionMet(acStep.getTool(), criterion, acStep.getResult())) {
                            incompleteItems.add("步骤 "
                                    + (acStep.getDescription() != null ? acStep.getDescription() : acStep.getId())
                                    + " 的验收条件未满足: " + criterion);
                        }
                    }
                }
            }
        }

        // 6. 检查推理完整性（CG-6）
        if (!isReasoningDisabled(context)) {
            // Items returned by ReasoningGuard are appended verbatim and each counts toward the
            // block.
            List<String> reasoningIncomplete = reasoningGuard.validateReasoningCompleteness(context);
            incompleteItems.addAll(reasoningIncomplete);
        }

        // 7. finish 动作本身必须带实质性回答（CG-7）；纯空 finish（既无 args 也无 thought 实质）不能放行。
        if (plan == null && currentIsFinish && !isFinishActionSubstantive(currentAction, context)) {
            incompleteItems.add("finish 未携带实质性回答（finalAnswer / summary / message / thought 均为空），"
                    + "请先给出结论或调用相应工具填充结果");
        }

        // 结果构建
        if (incompleteItems.isEmpty()) {
            return CompletionGuardResult.pass();
        }

        // Example: two items build "还有 2 项未完成：" followed by one "- " line per item and the closing
        // instruction.
        StringBuilder reason = new StringBuilder();
        reason.append("还有 ").append(incompleteItems.size()).append(" 项未完成：\n");
        for (String item : incompleteItems) {
            reason.append("- ").append(item).append("\n");
        }
        reason.append("请先完成以上未完成项，全部完成后再调用 finish。");

        log.info("[CompletionGuard] Blocked: {} incomplete items", incompleteItems.size());
        return CompletionGuardResult.fail(reason.toString(), incompleteItems);
    }

    // =====================================================================
    // 内部判定工具
    // =====================================================================

    /**
     * 识别当前正在执行的 finish 对应 checklist 项（CG-1）。
     *
     * <p>匹配顺序：plan step 的 tool 字段 → checklist title 中的"结束任务"/"finish"/"完成任务"关键词。
     */
    private boolean isCurrentFinishChecklistItem(Map<String, Object> item, List<ExecutionPlan.PlanStep> guardPlanSteps, int idx) {
        // The positional plan step's normalized tool is checked first; the title keywords apply
        // even when no plan step matches.
        if (guardPlanSteps != null && idx < guardPlanSteps.size()) {
            String planTool = PlanStepSynchronizer.normalizePlanTool(guardPlanSteps.get(idx).getTool());
            if ("finish".equals(planTool)) {
                return true;
            }
        }
        String title = item != null && item.get("title") != null ? String.valueOf(item.get("title")) : "";
        // Whitespace is removed and the text lowercased, so a title of "Finish Task" becomes
        // "finishtask" and matches.
        String normalizedTitle = title.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        return normalizedTitle.contains("结束任务")
                || normalizedTitle.contains("finish")
                || normalizedTitle.contains("完成任务");
    }

    private boolean isFinishPreconditionSatisfied(String precondition,
                                                    DeliverableTracker tracker,
                                                    AgentContext context) {
        // Blank names pass, and so does any name not listed in the switch below.
        if (precondition == null || precondition.isBlank()) {
            return true;
        }
        return switch (precondition) {
            case "reportSaved" -> tracker != null && tracker.isReportSaved();
            // Charts must reach requiredChartCount, which is never below 1.
            case "chartReady" -> tracker != null && tracker.getChartItemCount() >= requiredChartCount(context);
            case "sqlReady" -> tracker != null && tracker.isSqlReady();
            case "tableReady" -> tracker != null && tracker.isTableReady();
            case "evidenceSatisfied" -> countEvidenceItems(context, tracker) > 0;
            case "answerReady" -> tracker != null && tracker.isAnswerReady();
            case "qualityScorecardReady" -> tracker != null && tracker.isQualityScorecardReady();
            case "anomalyListReady" -> tracker != null && tracker.isAnomalyListReady();
            case "miningFindingsReady" -> tracker != null && tracker.isMiningFindingsReady();
            default -> true;
        };
    }

    /**
     * The contract is consulted before the profile and the result is clamped to at least 1; a
     * contract asking for 0 charts still needs 1, one asking for 3 needs 3.
     */
    private int requiredChartCount(AgentContext context) {
        if (context != null && context.getCompletionContract() != null) {
            return Math.max(1, context.getCompletionContract().getRequiredChartCount());
        }
        if (context != null && context.getTaskProfile() != null) {
            return Math.max(1, context.getTaskProfile().getRequiredChartCount());
        }
        return 1;
    }

    private int countEvidenceItems(AgentContext context, DeliverableTracker tracker) {
        // A tracker record with a non-null count wins even when that count is 0; the evidence map
        // is used only if there is no record or its count is null.
        if (tracker != null) {
            DeliverableTracker.DeliverableRecord record = tracker.getRecord(DeliverableType.EVIDENCE_SET);
            if (record != null && record.getItemCount() != null) {
                return record.getItemCount();
            }
        }
        if (context == null) {
            return 0;
        }
        // Sums the sizes of all evidence lists; for example two keys holding 2 and 3 items give 5.
        return context.getEvidenceMap().values().stream().mapToInt(List::size).sum();
    }

    /**
     * 检查即将执行的 finish 是否携带实质性回答（CG-7）。
     *
     * <p>以下任一成立即"实质"：
     * <ol>
     *   <li>args 的 finalAnswer/answer/summary/message/content/response/reply 任一非空（容器非空）</li>
     *   <li>action.thought 去空白后至少 10 个字符且不是占位符（"thinking..." / 纯点号 / 纯数字等）</li>
     *   <li>deliverableTracker 已有 answerReady/reportSaved/tableReady/chartItems > 0</li>
     *   <li>agentContext 的 finalAnswer 已被填充</li>
     * </ol>
     */
    private boolean isFinishActionSubstantive(ReActResult.Action action, AgentContext context) {
        if (action == null) {
            // A missing action is never substantive, so a finish without an action always blocks
            // under CG-7.
            return false;
        }
        Map<String, Object> args = action.getArgs();
        if (args != null) {
            // Keys are checked in this order and the first non-empty value wins.
            String[] answerKeys = {"finalAnswer", "answer", "summary", "message", "content", "response", "reply"};
            for (String key : answerKeys) {
                Object value = args.get(key);
                if (isNonEmptyAnswerValue(value)) {
                    return true;
                }
            }
        }
        String thought = action.getThought();
        if (thought != null) {
            String trimmed = thought.trim();
            // Needs at least 10 characters after trimming; "ok, done" at 8 characters does not
            // count however meaningful it is.
            if (trimmed.length() >= 10 && !isThoughtPlaceholder(trimmed)) {
                return true;
            }
        }
        DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
        // Any of these deliverables makes the finish substantive even when args and thought are
        // empty.
        if (tracker != null && (tracker.isAnswerReady()
                || tracker.isReportSaved()
                || tracker.isTableReady()
                || tracker.getChartItemCount() > 0)) {
            return true;
        }
        if (context != null) {
            Object finalAnswer = context.get("finalAnswer");
            if (isNonEmptyAnswerValue(finalAnswer)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNonEmptyAnswerValue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            // A Boolean never counts, so finalAnswer set to true is not an answer.
            return false;
        }
        if (value instanceof Collection<?> c) {
            return !c.isEmpty();
        }
        if (value instanceof Map<?, ?> m) {
            return !m.isEmpty();
        }
        if (value instanceof CharSequence s) {
            return !s.toString().trim().isEmpty();
        }
        // Other values count by their text, so a number 0 becomes "0" and is accepted.
        return !String.valueOf(value).trim().isEmpty();
    }

    private static boolean isThoughtPlaceholder(String trimmed) {
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.equals("thinking...") || lower.equals("thinking…")) return true;
        if (lower.equals("思考中...") || lower.equals("思考中…")) return true;
        // Strings made only of dots, CJK full stops, middle dots and whitespace are placeholders.
        if (lower.matches("^[.。・\\s]+$")) return true;
        if (lower.matches("^[0-9\\s]+$")) return true;
        if (lower.matches("^[\\s]+$")) return true;
        // Short lead-ins are placeholders: "let me check" at 12 characters is rejected, while any
        // text of 30 or more characters starting this way is accepted.
        if (lower.startsWith("let me ") && lower.length() < 30) return true;
        if (lower.startsWith("i will ") && lower.length() < 30) return true;
        return false;
    }

    /**
     * One suggestion per missing deliverable, with tool-specific text only for REPORT and CHART,
     * then one per missing evidence entry.
     */
    private List<String> buildSuggestionsFromMissingContractItems(List<DeliverableType> missingDeliverables,
                                                                    List<String> missingEvidence) {
        List<String> suggestions = new ArrayList<>();
        for (DeliverableType type : missingDeliverables) {
            switch (type) {
                case REPORT -> suggestions.add("调用 saveReport 保存分析报告");
                case CHART -> suggestions.add("调用 generateChart 生成可视化图表");
                default -> suggestions.add("完成 " + type.name() + " 相关步骤");
            }
        }
        for (String evidence : missingEvidence) {
            suggestions.add("提供 " + evidence);
        }
        return suggestions;
    }

    /**
     * 根据 runCompletionGuard 失败的详情和当前上下文，生成具体的补救动作建议。
     */
    public List<String> getSuggestedActionsForGuardFailure(AgentContext context, CompletionGuardResult guardResult) {
        // guardResult must be non-null because its items are read.
        List<String> suggestions = new ArrayList<>();

        if (guardResult.incompleteItems != null) {
            for (String item : guardResult.incompleteItems) {
                // Each item yields at most one suggestion, taken from the first matching keyword,
                // so "report" and "报告" win over "checklist"; repeated item kinds produce repeated
                // suggestions.
                String itemLower = item.toLowerCase();
                if (itemLower.contains("report") || itemLower.contains("报告")) {
                    suggestions.add("调用 saveReport 保存分析报告");
                } else if (itemLower.contains("chart") || itemLower.contains("图表")) {
                    suggestions.add("调用 generateChart 生成可视化图表");
                } else if (itemLower.contains("sql")) {
                    suggestions.add("执行 executeQuery 运行 SQL 查询");
                } else if (itemLower.contains("checklist")) {
                    suggestions.add("完成检查清单中的待办项");
                } else if (itemLower.contains("确认")) {
                    suggestions.add("处理待确认项");
                }
            }
        }

        DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
        TaskProfile profile = context != null ? context.getTaskProfile() : null;

        // These additions are de-duplicated only against the saveReport and generateChart texts;
        // the answer suggestion is added whenever the tracker's answer is not ready.
        if (tracker != null && profile != null) {
            if (profile.hasDeliverable(DeliverableType.REPORT) && !tracker.isReportSaved()) {
                if (!suggestions.stream().anyMatch(s -> s.contains("saveReport"))) {
                    suggestions.add("调用 saveReport 保存分析报告");
                }
            }
            if (profile.hasDeliverable(DeliverableType.CHART) && tracker.getChartItemCount() < requiredChartCount(context)) {
                if (!suggestions.stream().anyMatch(s -> s.contains("generateChart"))) {
                    suggestions.add("调用 generateChart 生成可视化图表");
                }
            }
            if (!tracker.isAnswerReady()) {
                suggestions.add("提供明确的回答或结论");
            }
        }

        // Generic fallbacks are used only when no keyword or deliverable rule produced a
        // suggestion.
        if (suggestions.isEmpty()) {
            suggestions.add("检查执行计划中是否有未完成的步骤");
            suggestions.add("确认所有要求的交付物已生成");
        }

        return suggestions;
    }

    public String normalizeFinishBlockReason(CompletionDecision decision) {
        if (decision == null) {
            return "unknown";
        }
        // A block code is preferred over the free-text reason as the first segment.
        String base = decision.getBlockCode() != null ? decision.getBlockCode() : decision.getReason();
        List<String> parts = new ArrayList<>();
        parts.add(base != null ? base : "unknown");
        // Names are sorted so the string stays the same whatever order items were found in.
        // Example: "CONTRACT_REQUIREMENTS_UNMET|deliverables=CHART,REPORT|evidence=证据要求未满足".
        if (decision.getMissingDeliverables() != null && !decision.getMissingDeliverables().isEmpty()) {
            parts.add("deliverables=" + decision.getMissingDeliverables().stream()
                    .map(Enum::name)
                    .sorted()
                    .collect(Collectors.joining(",")));
        }
        if (decision.getMissingEvidence() != null && !decision.getMissingEvidence().isEmpty()) {
            parts.add("evidence=" + decision.getMissingEvidence().stream().sorted().collect(Collectors.joining(",")));
        }
        return String.join("|", parts);
    }
}
