/*
 * Turns the state of an agent run into the user-facing finish text and completion metadata, for
 * runs that end fully or only partly. For a partial end, buildPartialCompletionData asks
 * CompletionGuard for a contract decision and a guard result and gathers unfinished plan steps and
 * pending items. It then passes all of them to buildForcedFinishSummary, while
 * buildDeterministicFinishSummary writes the text for a completed run. Both summaries share
 * collectors that read the plan, the deliverable tracker, and the hypotheses, evidence and
 * synthesis on AgentContext, together with the ReAct step list. appendCompletionMetadata copies
 * partial data into a caller's map, and ensureTerminalFinishStepOnContext appends a finish plan
 * step and checklist item when the plan has none.
 */
package com.mivelor.server.agent.core.completion;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.ResultFormatter;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.policy.CompletionDecision;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finish 总结器与完成态构建助手。
 * <p>
 * 负责：
 * - 构建部分完成数据（缺失 deliverable / evidence / plan steps）
 * - 生成固定格式的强制最终回复
 * - 基于确定性结果构建完成态总结
 * - 从步骤记录和 AgentContext 中收集产物与关键发现
 * - 补偿终结 finish 计划步骤
 *
 * @see CompletionGuard 完成守卫（提供 evaluateCompletionContract / runCompletionGuard）
 */
public class FinishSummarizer {

    private static final Logger log = LoggerFactory.getLogger(FinishSummarizer.class);

    /**
     * Written as completionMode by appendCompletionMetadata; every trigger produces this same
     * mode, and only the reason differs.
     */
    private static final String COMPLETION_MODE_PARTIAL = "partial";
    /**
     * Reason string for the iteration-limit trigger, written under finalizationReason.
     */
    private static final String FINALIZATION_REASON_MAX_ITERATIONS_FORCED_FINISH = "max_iterations_forced_finish";
    /**
     * Reason string for the repeated generateThought timeout trigger, written under
     * finalizationReason.
     */
    private static final String FINALIZATION_REASON_GENERATE_THOUGHT_TIMEOUT_DEGRADED_FINISH = "generate_thought_timeout_degraded_finish";

    /**
     * Each constant bundles three texts: the machine-readable reason for metadata, a warning that
     * always becomes the first entry of completionWarnings, and a header that opens the forced
     * summary text.
     */
    public enum PartialFinalizationTrigger {
        /**
         * Every overload in this class that takes no trigger argument falls back to this constant.
         */
        MAX_ITERATIONS_FORCED_FINISH(FINALIZATION_REASON_MAX_ITERATIONS_FORCED_FINISH,
                "已达到最大迭代上限，系统已按部分完成进行收口。",
                "已达到最大迭代上限，以下为部分完成总结。"),
        /**
         * Chosen by callers when thought generation keeps timing out; its headers say the summary
         * rests on results already verified.
         */
        GENERATE_THOUGHT_TIMEOUT_DEGRADED_FINISH(FINALIZATION_REASON_GENERATE_THOUGHT_TIMEOUT_DEGRADED_FINISH,
                "generateThought 多次超时，系统基于已验证结果进行部分完成收口。",
                "generateThought 多次超时，以下为基于已验证结果的部分完成总结。");

        /**
         * Copied into the target map as finalizationReason by appendCompletionMetadata.
         */
        private final String reason;
        /**
         * Placed at index 0 of completionWarnings, so that list is never empty.
         */
        private final String warningHeader;
        /**
         * First line of the forced summary, followed by a blank line.
         */
        private final String summaryHeader;

        PartialFinalizationTrigger(String reason, String warningHeader, String summaryHeader) {
            this.reason = reason;
            this.warningHeader = warningHeader;
            this.summaryHeader = summaryHeader;
        }

        /**
         * Returns the metadata reason string for this trigger.
         */
        public String getReason() {
            return reason;
        }

        /**
         * Returns the header placed first in completionWarnings.
         */
        public String getWarningHeader() {
            return warningHeader;
        }

        /**
         * Returns the header that opens buildForcedFinishSummary's text.
         */
        public String getSummaryHeader() {
            return summaryHeader;
        }
    }

    /**
     * Source of both the contract decision and the guard result; buildPartialCompletionData
     * dereferences it without a check, so it must be non-null for that path.
     */
    private final CompletionGuard completionGuard;

    /** 事件发射器 */
    private Consumer<Map<String, Object>> eventEmitter;

    /**
     * Stores the guard as given; no null check is made here.
     */
    public FinishSummarizer(CompletionGuard completionGuard) {
        this.completionGuard = completionGuard;
    }

    /**
     * Replaces any earlier emitter; it can be set or reset after construction.
     */
    public void setEventEmitter(Consumer<Map<String, Object>> eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    // =====================================================================
    // 部分完成数据构建
    // =====================================================================

    /**
     * 部分完成数据包，包含最终总结和缺口信息。
     */
    public static class PartialCompletionData {
        /**
         * Kept exactly as passed, so it can be null if a caller builds this directly.
         */
        private final String summary;
        private final List<String> completionWarnings;
        private final List<String> missingDeliverables;
        private final List<String> missingEvidence;

        public PartialCompletionData(
                String summary,
                List<String> completionWarnings,
                List<String> missingDeliverables,
                List<String> missingEvidence) {
            this.summary = summary;
            // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's list do
            // not leak in; a null list becomes an empty list, but a null element inside a list
            // makes List.copyOf throw NullPointerException.
            this.completionWarnings = completionWarnings != null ? List.copyOf(completionWarnings) : List.of();
            this.missingDeliverables = missingDeliverables != null ? List.copyOf(missingDeliverables) : List.of();
            this.missingEvidence = missingEvidence != null ? List.copyOf(missingEvidence) : List.of();
        }

        /**
         * Forced or deterministic summary text, depending on which builder produced the data.
         */
        public String getSummary() {
            return summary;
        }

        /**
         * Unmodifiable list; calls such as add or remove on it throw
         * UnsupportedOperationException.
         */
        public List<String> getCompletionWarnings() {
            return completionWarnings;
        }

        /**
         * Enum constant names such as REPORT, not display labels.
         */
        public List<String> getMissingDeliverables() {
            return missingDeliverables;
        }

        /**
         * Evidence gap descriptions taken unchanged from the contract decision.
         */
        public List<String> getMissingEvidence() {
            return missingEvidence;
        }
    }

    /**
     * 构建部分完成数据包（默认达到最大迭代上限触发）。
     *
     * @param goal   用户目标
     * @param context 当前上下文
     * @param steps  执行步骤列表
     * @return 部分完成数据包
     */
    public PartialCompletionData buildPartialCompletionData(
            String goal,
            AgentContext context,
            List<ReActResult.ReActStep> steps) {
        // Delegates with the iteration-limit trigger, so warnings and headers read as a
        // max-iterations stop.
        return buildPartialCompletionData(goal, context, steps,
                PartialFinalizationTrigger.MAX_ITERATIONS_FORCED_FINISH);
    }

    /**
     * 构建部分完成数据包。
     *
     * @param goal   用户目标
     * @param context 当前上下文
     * @param steps  执行步骤列表
     * @param trigger 触发原因
     * @return 部分完成数据包
     */
    public PartialCompletionData buildPartialCompletionData(
            String goal,
            AgentContext context,
            List<ReActResult.ReActStep> steps,
            PartialFinalizationTrigger trigger) {
        // 获取缺失 deliverable 和 evidence
        CompletionDecision contractDecision = completionGuard.evaluateCompletionContract(
                context != null ? context.getTaskProfile() : null,
                context != null ? context.getCompletionContract() : null,
                context);

        // A synthetic finish action lets the guard judge the run as if the model had just called
        // finish, without running any tool.
        ReActResult.Action finishAction = new ReActResult.Action();
        finishAction.setTool("finish");
        // The result may be null; the pending-item step below then yields an empty list.
        CompletionGuardResult guardResult = completionGuard.runCompletionGuard(context, finishAction);

        // Deliverable enums become their constant names; a null decision or null list gives an
        // empty list, so the isEmpty checks below never see null.
        List<String> missingDeliverables = contractDecision != null && contractDecision.getMissingDeliverables() != null
                ? contractDecision.getMissingDeliverables().stream().map(Enum::name).toList()
                : List.of();
        // Evidence gaps are already strings and are used as they are.
        List<String> missingEvidence = contractDecision != null && contractDecision.getMissingEvidence() != null
                ? contractDecision.getMissingEvidence()
                : List.of();

        // 计算未完成 plan steps
        List<String> unfinishedPlanSteps = collectUnfinishedPlanSteps(context);

        // 计算其他待处理事项（过滤掉已有的 plan/checklist 项）
        List<String> pendingItems = guardResult != null && guardResult.incompleteItems != null
                ? guardResult.incompleteItems.stream()
                        .filter(item -> !item.contains("计划步骤未完成"))
                        .filter(item -> !item.contains("Checklist 未完成"))
                        .toList()
                : List.of();

        // 构建 completionWarnings
        List<String> completionWarnings = new ArrayList<>();
        // The trigger header always comes first; with no gaps and at least one successful result,
        // it is the only warning. Pending items were filtered above to drop plan-step and
        // checklist entries, because unfinished plan steps get their own line.
        completionWarnings.add(trigger.getWarningHeader());
        // Deliverables are joined with the Chinese enumeration comma and the other lists with a
        // full-width semicolon; for example, REPORT and CHART give "未完成交付物: REPORT、CHART".
        if (!missingDeliverables.isEmpty()) {
            completionWarnings.add("未完成交付物: " + String.join("、", missingDeliverables));
        }
        if (!missingEvidence.isEmpty()) {
            completionWarnings.add("缺失证据: " + String.join("；", missingEvidence));
        }
        if (!unfinishedPlanSteps.isEmpty()) {
            completionWarnings.add("未完成计划步骤: " + String.join("；", unfinishedPlanSteps));
        }
        if (!pendingItems.isEmpty()) {
            completionWarnings.add("仍存在待处理事项: " + String.join("；", pendingItems));
        }
        // Added when no step has a successful observation with a non-null result, including when
        // steps is empty; steps itself must not be null.
        if (!hasMeaningfulSuccessfulResult(steps)) {
            completionWarnings.add("当前未产出有效结果。");
        }

        // 构建最终回复
        String summary = buildForcedFinishSummary(goal, context, steps,
                missingDeliverables, missingEvidence, unfinishedPlanSteps, pendingItems, trigger);

        // The same four gap lists feed both the warnings and the summary, so the metadata and the
        // text stay consistent.
        return new PartialCompletionData(summary, completionWarnings, missingDeliverables, missingEvidence);
    }

    // =====================================================================
    // 强制结束总结
    // =====================================================================

    /**
     * 生成固定格式的强制最终回复（默认达到最大迭代上限触发）。
     *
     * @param goal                 用户目标
     * @param context              当前上下文
     * @param steps                执行步骤列表
     * @param missingDeliverables  缺失交付物
     * @param missingEvidence      缺失证据
     * @param unfinishedPlanSteps  未完成计划步骤
     * @param pendingItems         待处理事项
     * @return 格式化的总结文本
     */
    public String buildForcedFinishSummary(
            String goal,
            AgentContext context,
            List<ReActResult.ReActStep> steps,
            List<String> missingDeliverables,
            List<String> missingEvidence,
            List<String> unfinishedPlanSteps,
            List<String> pendingItems) {
        // Delegates with the iteration-limit trigger; callers that already hold the gap lists can
        // use this without building PartialCompletionData.
        return buildForcedFinishSummary(goal, context, steps, missingDeliverables, missingEvidence,
                unfinishedPlanSteps, pendingItems, PartialFinalizationTrigger.MAX_ITERATIONS_FORCED_FINISH);
    }

    /**
     * 生成固定格式的强制最终回复。
     *
     * @param goal                 用户目标
     * @param context              当前上下文
     * @param steps                执行步骤列表
     * @param missingDeliverables  缺失交付物
     * @param missingEvidence      缺失证据
     * @param unfinishedPlanSteps  未完成计划步骤
     * @param pendingItems         待处理事项
     * @param trigger              触发原因
     * @return 格式化的总结文本
     */
    public String buildForcedFinishSummary(
            String goal,
            AgentContext context,
            List<ReActResult.ReActStep> steps,
            List<String> missingDeliverables,
            List<String> missingEvidence,
            List<String> unfinishedPlanSteps,
            List<String> pendingItems,
            PartialFinalizationTrigger trigger) {
        // The three collectors each read context and steps on their own; none of them changes the
        // context.
        List<String> completedSteps = collectCompletedPlanStepSummaries(context, steps);
        List<String> artifactLines = collectArtifactLines(context, steps);
        List<String> keyFindings = collectKeyFindingLines(context, steps);

        StringBuilder summary = new StringBuilder();
        // The trigger's header opens the text, so both triggers share every section after it.
        summary.append(trigger.getSummaryHeader()).append("\n\n");

        summary.append("任务目标 / 当前阶段\n");
        // The goal argument wins, then the context goal, then a placeholder; blank values count as
        // missing, and the chosen value is trimmed.
        summary.append("- 任务目标: ").append(firstNonBlank(goal, context != null ? context.getGoal() : null, "未提供任务目标")).append("\n");
        // Any unfinished plan step overrides the reasoning or ledger phase in this line.
        summary.append("- 当前阶段: ").append(describeCurrentStage(context, unfinishedPlanSteps)).append("\n\n");

        summary.append("已完成的 plan steps 与关键结果\n");
        // The fallback line is used only when no plan step is completed or skipped, or there is no
        // plan.
        appendBulletSection(summary, completedSteps, "暂无已确认完成的计划步骤。");
        summary.append("\n");

        summary.append("已产出的交付物与 artifact 路径\n");
        appendBulletSection(summary, artifactLines, "暂无可确认的 report/chart 产物路径。");
        summary.append("\n");

        summary.append("关键发现 / 结论摘要\n");
        appendBulletSection(summary, keyFindings, "未产出有效结果。");
        summary.append("\n");

        summary.append("未完成项 / 缺口说明\n");
        // Same labels and delimiters as the completionWarnings entries, except pending items use a
        // shorter label.
        List<String> gaps = new ArrayList<>();
        if (!missingDeliverables.isEmpty()) {
            gaps.add("缺失交付物: " + String.join("、", missingDeliverables));
        }
        if (!missingEvidence.isEmpty()) {
            gaps.add("缺失证据: " + String.join("；", missingEvidence));
        }
        if (!unfinishedPlanSteps.isEmpty()) {
            gaps.add("未完成计划步骤: " + String.join("；", unfinishedPlanSteps));
        }
        if (!pendingItems.isEmpty()) {
            gaps.add("待处理事项: " + String.join("；", pendingItems));
        }
        // The fallback is printed only when all four gap lists are empty.
        appendBulletSection(summary, gaps, "当前未识别到额外缺口，但仍因迭代预算耗尽提前结束。");

        // Trimming drops the trailing newline left by the last bullet.
        return summary.toString().trim();
    }

    /**
     * 基于已完成的确定性结果生成用户侧自然语言总结。
     *
     * @param goal    用户目标
     * @param context 当前上下文
     * @param steps   执行步骤列表
     * @return 格式化的总结文本
     */
    public String buildDeterministicFinishSummary(String goal, AgentContext context, List<ReActResult.ReActStep> steps) {
        // Uses the same collectors as the forced summary, but the section fallbacks below describe
        // a successful run instead of gaps.
        List<String> completedSteps = collectCompletedPlanStepSummaries(context, steps);
        List<String> artifactLines = collectArtifactLines(context, steps);
        List<String> keyFindings = collectKeyFindingLines(context, steps);

        StringBuilder summary = new StringBuilder();
        // Fixed success header; unlike the forced summary, no stage line and no gap section are
        // written.
        summary.append("任务已完成，以下为结果总结。\n\n");

        summary.append("任务目标\n");
        summary.append("- ").append(firstNonBlank(goal, context != null ? context.getGoal() : null, "未提供任务目标")).append("\n\n");

        summary.append("已完成的 plan steps 与关键结果\n");
        // This fallback assumes success, because this path is taken only after the run counts as
        // complete.
        appendBulletSection(summary, completedSteps, "系统已完成主要执行步骤。");
        summary.append("\n");

        summary.append("已产出的交付物与 artifact 路径\n");
        appendBulletSection(summary, artifactLines, "本次任务未生成额外 artifact，核心结果已在对话中返回。");
        summary.append("\n");

        summary.append("关键发现 / 结论摘要\n");
        appendBulletSection(summary, keyFindings, "核心结果已生成，请查看上方表格、图表或结果卡片。");

        // With reasoning active, the text must carry at least one strict conclusion tag. The check
        // scans everything built so far, so a key finding such as "[结论C1] ..." coming from a
        // synthesis conclusion with id C1 suppresses the fallback line.
        if (context != null && context.isReasoningActive() && !containsStrictConclusionTag(summary)) {
            summary.append("\n- ").append(buildFallbackStrictConclusionLine(context, keyFindings));
        }
        // The snapshot comes after the fallback line; an empty snapshot means nothing was verified
        // and nothing is appended.
        if (context != null && context.isReasoningActive()) {
            String reasoningSnapshot = buildVerifiedReasoningSnapshot(context);
            if (!reasoningSnapshot.isEmpty()) {
                summary.append("\n").append(reasoningSnapshot);
            }
        }

        // Trim removes the trailing newline of the last section or snapshot.
        return summary.toString().trim();
    }

    /**
     * Plain substring test, so any conclusion id beginning with C, such as C1 or C12, satisfies
     * it.
     */
    private boolean containsStrictConclusionTag(CharSequence text) {
        return text != null && text.toString().contains("[结论C");
    }

    /**
     * Takes the first key finding that is neither the no-result placeholder nor plan, schema or
     * table-listing output, because those describe exploration rather than conclusions.
     */
    private String buildFallbackStrictConclusionLine(AgentContext context, List<String> keyFindings) {
        String conclusion = keyFindings != null
                ? keyFindings.stream()
                        .filter(Objects::nonNull)
                        .map(String::trim)
                        .filter(s -> !s.isBlank())
                        .filter(s -> !s.contains("未产出有效结果"))
                        .filter(s -> !s.startsWith("[plan]"))
                        .filter(s -> !s.startsWith("[getMultiTableSchema]"))
                        .filter(s -> !s.startsWith("[getTableSchema]"))
                        .filter(s -> !s.startsWith("[listTables]"))
                        .findFirst()
                        .orElse(null)
                : null;
        // Used when every finding was filtered out or the list was null.
        conclusion = firstNonBlank(conclusion, "已基于当前完成的工具结果形成最终总结。");
        // Strips only the first leading bracket tag and collapses whitespace; for example,
        // "[generateChart] 已生成图表  c1" becomes "已生成图表 c1".
        conclusion = conclusion.replaceFirst("^\\[[^\\]]+]\\s*", "").replaceAll("\\s+", " ").trim();
        // Confidence is fixed at medium; the point text is shortened to 120 characters plus "..."
        // at most, after table rows are dropped.
        return "[结论C1] 置信度：中 | 支持证据：" + firstEvidenceId(context) + " | 要点：" + truncateForFinish(conclusion, 120);
    }

    /**
     * Walks the evidence map in its own iteration order and returns the first non-blank id. It
     * returns "E1" when the map is missing or empty or no entry has a usable id, so the conclusion
     * line always names some id.
     */
    private String firstEvidenceId(AgentContext context) {
        if (context == null || context.getEvidenceMap() == null || context.getEvidenceMap().isEmpty()) {
            return "E1";
        }
        // Which id comes first depends on the map implementation's iteration order, not on
        // hypothesis order.
        for (List<Map<String, Object>> evidenceList : context.getEvidenceMap().values()) {
            if (evidenceList == null) {
                continue;
            }
            for (Map<String, Object> evidence : evidenceList) {
                if (evidence == null) {
                    continue;
                }
                Object id = evidence.get("id");
                if (id != null && !String.valueOf(id).isBlank()) {
                    return String.valueOf(id);
                }
            }
        }
        return "E1";
    }

    /**
     * 收集已完成的 plan step 摘要列表。
     *
     * @param context 当前上下文
     * @param steps   执行步骤列表
     * @return 已完成步骤摘要列表
     */
    private List<String> collectCompletedPlanStepSummaries(AgentContext context, List<ReActResult.ReActStep> steps) {
        // Without a plan the list is empty, and the summary section shows its fallback line.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return List.of();
        }

        List<String> summaries = new ArrayList<>();
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        for (int index = 0; index < planSteps.size(); index++) {
            ExecutionPlan.PlanStep planStep = planSteps.get(index);
            // The finish step is never listed as completed work, even if its status is completed.
            if ("finish".equals(PlanStepSynchronizer.normalizePlanTool(planStep.getTool()))) {
                continue;
            }
            String status = planStep.getStatus();
            // Only completed, skipped and skipped_not_applicable steps are listed; pending,
            // running or failed steps appear instead in collectUnfinishedPlanSteps.
            if (!isTerminalNonBlockingPlanStatus(status)) {
                continue;
            }
            // Skipped steps are labeled as skipped whatever the results are. A completed step uses
            // the latest successful observation tagged with its index, or a generic done label
            // when none exists.
            String suffix = "skipped".equals(status) || "skipped_not_applicable".equals(status)
                    ? "已跳过"
                    : firstNonBlank(findPlanStepResultSummary(index, steps), "已完成");
            // Numbering is 1-based: the plan step at index 2 prints as "[3] <description>:
            // <result>".
            summaries.add(String.format("[%d] %s: %s",
                    index + 1,
                    firstNonBlank(planStep.getDescription(), planStep.getId(), "未命名步骤"),
                    suffix));
        }
        return summaries;
    }

    /**
     * 收集产物路径行列表。
     *
     * @param context 当前上下文
     * @param steps   执行步骤列表
     * @return 产物描述列表
     */
    public List<String> collectArtifactLines(AgentContext context, List<ReActResult.ReActStep> steps) {
        // LinkedHashSet drops identical lines and keeps first-seen order, so a report path found
        // both in savedReportPath and in the tracker appears once.
        LinkedHashSet<String> artifacts = new LinkedHashSet<>();
        if (context != null) {
            // The context entry counts only when it is a non-blank String; other types are
            // ignored.
            if (context.get("savedReportPath") instanceof String savedReportPath && !savedReportPath.isBlank()) {
                artifacts.add("报告: " + savedReportPath);
            }
            DeliverableTracker tracker = context.getDeliverableTracker();
            if (tracker != null) {
                if (tracker.getLastReportArtifact() != null && !tracker.getLastReportArtifact().isBlank()) {
                    artifacts.add("报告: " + tracker.getLastReportArtifact());
                }
                if (tracker.getLastChartArtifact() != null && !tracker.getLastChartArtifact().isBlank()) {
                    artifacts.add("图表: " + tracker.getLastChartArtifact());
                }
            }
        }

        // steps must be non-null; null entries and failed or missing observations are skipped.
        for (ReActResult.ReActStep step : steps) {
            if (step == null || step.getObservation() == null || !step.getObservation().isSuccess()) {
                continue;
            }
            String tool = step.getAction() != null ? step.getAction().getTool() : null;
            Object result = step.getObservation().getResult();
            // Only map results can carry a path, so text or list results add nothing here.
            if (!(result instanceof Map<?, ?> map)) {
                continue;
            }

            // Key priority is path, then savedPath, then outputPath, then artifactId; values are
            // stringified and trimmed, and blank ones are skipped.
            String path = firstNonBlank(
                    map.get("path"),
                    map.get("savedPath"),
                    map.get("outputPath"),
                    map.get("artifactId"));
            // A successful map result with none of the four keys produces no artifact line.
            if (path == null) {
                continue;
            }

            // Chart and report tools get fixed labels; any other tool is labeled by its own name,
            // or by a generic artifact label when the tool is null.
            if ("generateChart".equals(tool)) {
                artifacts.add("图表: " + path);
            } else if (isReportTool(tool)) {
                artifacts.add("报告: " + path);
            } else {
                artifacts.add(firstNonBlank(tool, "产物") + ": " + path);
            }
        }

        // Returns a new modifiable list built from the set, in insertion order.
        return new ArrayList<>(artifacts);
    }

    /**
     * 收集关键发现摘要行列表。
     *
     * @param context 当前上下文
     * @param steps   执行步骤列表
     * @return 关键发现摘要列表
     */
    private List<String> collectKeyFindingLines(AgentContext context, List<ReActResult.ReActStep> steps) {
        // Findings come from tool results first, then from verified reasoning, then from tracker
        // fallbacks, in that priority.
        List<String> findings = new ArrayList<>();
        for (ReActResult.ReActStep step : steps) {
            if (step == null || step.getObservation() == null || !step.getObservation().isSuccess()) {
                continue;
            }
            String tool = step.getAction() != null ? step.getAction().getTool() : null;
            // Finish steps and steps with no tool name are skipped, because they have no tool
            // result to summarize.
            if ("finish".equals(tool) || tool == null) {
                continue;
            }
            String stepSummary = summarizeStepObservation(step);
            if (stepSummary == null || stepSummary.isBlank()) {
                continue;
            }
            // Each finding is tagged with its tool and shortened to 200 characters; an exact
            // duplicate from a repeated call is not added twice.
            String prefixed = "[" + tool + "] " + truncateForFinish(stepSummary, 200);
            if (!findings.contains(prefixed)) {
                findings.add(prefixed);
            }
            // Step findings stop at 10 entries; later steps are ignored.
            if (findings.size() >= 10) {
                break;
            }
        }

        // 追加推理阶段的已验证结论
        if (context != null) {
            // Reasoning lines are added until the total reaches 12; with 10 step findings, at most
            // 2 reasoning lines fit.
            List<String> reasoningFindings = collectVerifiedReasoningConclusions(context);
            for (String rf : reasoningFindings) {
                if (!findings.contains(rf) && findings.size() < 12) {
                    findings.add(rf);
                }
            }
        }

        // Tracker-based lines are used only when neither steps nor reasoning produced anything; a
        // saved report takes precedence over a ready chart.
        if (findings.isEmpty()) {
            DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
            if (tracker != null && tracker.isReportSaved()) {
                findings.add("已完成报告写入，但尚未形成完整最终总结。");
            } else if (tracker != null && tracker.isChartReady()) {
                findings.add("已生成图表产物，但尚未完成最终结论整合。");
            }
        }

        // Never returns an empty list: the placeholder line stands in, and
        // buildFallbackStrictConclusionLine filters that placeholder out.
        return findings.isEmpty() ? List.of("未产出有效结果。") : findings;
    }

    /**
     * 收集未完成的 plan step 列表。
     *
     * @param context 当前上下文
     * @return 未完成步骤描述列表
     */
    private List<String> collectUnfinishedPlanSteps(AgentContext context) {
        // No plan means no unfinished steps, so the gap section may fall back to its no-gap line.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return List.of();
        }

        List<String> unfinished = new ArrayList<>();
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        for (int index = 0; index < planSteps.size(); index++) {
            ExecutionPlan.PlanStep planStep = planSteps.get(index);
            if ("finish".equals(PlanStepSynchronizer.normalizePlanTool(planStep.getTool()))) {
                continue;
            }
            // A null or blank status is treated as pending and printed as such, for example "[2]
            // <description>（pending）" for the step at index 1.
            String status = firstNonBlank(planStep.getStatus(), "pending");
            // Shares the terminal-status rule with collectCompletedPlanStepSummaries, so each
            // non-finish step lands in exactly one of the two lists.
            if (isTerminalNonBlockingPlanStatus(status)) {
                continue;
            }
            unfinished.add(String.format("[%d] %s（%s）",
                    index + 1,
                    firstNonBlank(planStep.getDescription(), planStep.getId(), "未命名步骤"),
                    status));
        }
        return unfinished;
    }

    /**
     * 从 AgentContext 中收集已验证的结论（supported/refuted 假设与综合结论）。
     *
     * @param context 当前上下文
     * @return 结论描述列表
     */
    private List<String> collectVerifiedReasoningConclusions(AgentContext context) {
        // Returns a new modifiable list; it stays empty when reasoning is inactive.
        List<String> results = new ArrayList<>();
        if (context == null || !context.isReasoningActive()) {
            return results;
        }

        // Each hypothesis is a map; a missing id, description or status becomes "?", "" or
        // "proposed".
        List<Map<String, Object>> hypotheses = context.getHypotheses();
        if (hypotheses != null && !hypotheses.isEmpty()) {
            for (Map<String, Object> h : hypotheses) {
                String id = String.valueOf(h.getOrDefault("id", "?"));
                String desc = String.valueOf(h.getOrDefault("description", ""));
                String status = String.valueOf(h.getOrDefault("status", "proposed"));
                // 仅保留已验证（supported/refuted）的假设
                if (!"supported".equals(status) && !"refuted".equals(status)) {
                    continue;
                }
                // Only supported or refuted reach this line, so any status other than supported
                // gets the refuted label.
                String statusLabel = "supported".equals(status) ? "✅支持" : "❌反驳";
                // Descriptions longer than 80 characters keep their first 80 plus "...".
                String truncDesc = desc.length() > 80 ? desc.substring(0, 80) + "..." : desc;
                results.add("[假设" + id + "] " + statusLabel + ": " + truncDesc);
                // The check runs after each add, so at most 6 hypothesis lines are kept.
                if (results.size() >= 6) {
                    break;
                }
            }
        }

        // 收集综合结论
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        // The synthesis comes from the context entry "synthesis"; its conclusions list must hold
        // maps with id and content keys.
        if (synthesis != null) {
            Object conclusionsObj = synthesis.get("conclusions");
            if (conclusionsObj instanceof List<?>) {
                for (Map<String, Object> c : (List<Map<String, Object>>) conclusionsObj) {
                    String id = String.valueOf(c.getOrDefault("id", "?"));
                    String content = String.valueOf(c.getOrDefault("content", ""));
                    // Conclusion content is cut at 120 characters plus "...".
                    String truncContent = content.length() > 120 ? content.substring(0, 120) + "..." : content;
                    results.add("[结论" + id + "] " + truncContent);
                    // The cap counts hypothesis lines too: with 6 hypotheses, only 4 conclusions
                    // fit before the total reaches 10.
                    if (results.size() >= 10) {
                        break;
                    }
                }
            }
        }
        return results;
    }

    /**
     * 从 AgentContext 中收集推理阶段的结论和状态。
     *
     * @param context 当前上下文
     * @return 结论描述列表
     */
    private List<String> collectReasoningConclusions(AgentContext context) {
        // Unlike collectVerifiedReasoningConclusions, every hypothesis is listed, whatever its
        // verification state.
        List<String> results = new ArrayList<>();
        if (context == null || !context.isReasoningActive()) {
            return results;
        }

        List<Map<String, Object>> hypotheses = context.getHypotheses();
        if (hypotheses != null && !hypotheses.isEmpty()) {
            for (Map<String, Object> h : hypotheses) {
                String id = String.valueOf(h.getOrDefault("id", "?"));
                String desc = String.valueOf(h.getOrDefault("description", ""));
                String status = String.valueOf(h.getOrDefault("status", "proposed"));
                // Testing gets its own label; proposed and any other unknown status get the
                // pending label.
                String statusLabel = switch (status) {
                    case "supported" -> "✅支持";
                    case "refuted" -> "❌反驳";
                    case "testing" -> "🔄验证中";
                    default -> "⏳待验证";
                };
                String truncDesc = desc.length() > 80 ? desc.substring(0, 80) + "..." : desc;
                results.add("[假设" + id + "] " + statusLabel + ": " + truncDesc);
                // Same cap of 6 hypothesis lines as the verified variant.
                if (results.size() >= 6) {
                    break;
                }
            }
        }

        // 收集综合结论
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        if (synthesis != null) {
            Object conclusionsObj = synthesis.get("conclusions");
            if (conclusionsObj instanceof List<?>) {
                for (Map<String, Object> c : (List<Map<String, Object>>) conclusionsObj) {
                    String id = String.valueOf(c.getOrDefault("id", "?"));
                    String content = String.valueOf(c.getOrDefault("content", ""));
                    String truncContent = content.length() > 120 ? content.substring(0, 120) + "..." : content;
                    results.add("[结论" + id + "] " + truncContent);
                    // Shares the total cap of 10 with the hypothesis lines above.
                    if (results.size() >= 10) {
                        break;
                    }
                }
            }
        }
        return results;
    }

    /**
     * 从 AgentContext 构建已验证推理快照（supported/refuted 假设及其证据 + 综合结论）。
     *
     * @param context 当前上下文
     * @return 格式化的推理快照文本，推理未激活或无已验证内容时返回空字符串
     */
    private String buildVerifiedReasoningSnapshot(AgentContext context) {
        // Returns an empty string when reasoning is off, so buildDeterministicFinishSummary
        // appends nothing.
        if (context == null || !context.isReasoningActive()) {
            return "";
        }

        List<Map<String, Object>> hypotheses = context.getHypotheses();
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        List<Map<String, Object>> verifiedHypotheses = new ArrayList<>();
        if (hypotheses != null) {
            for (Map<String, Object> h : hypotheses) {
                // A missing status defaults to proposed, which keeps the hypothesis out of the
                // snapshot.
                String status = String.valueOf(h.getOrDefault("status", "proposed"));
                if ("supported".equals(status) || "refuted".equals(status)) {
                    verifiedHypotheses.add(h);
                }
            }
        }
        // The conclusions section needs a non-empty list; a missing key or a non-list value counts
        // as no conclusions.
        boolean hasVerifiedConclusions = synthesis != null
                && synthesis.get("conclusions") instanceof List<?>
                && !((List<?>) synthesis.get("conclusions")).isEmpty();

        // Empty string means there is nothing verified to show; callers test for isEmpty.
        if (verifiedHypotheses.isEmpty() && !hasVerifiedConclusions) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("已验证结论\n");

        // Evidence is keyed by hypothesis id and printed under the hypothesis it belongs to.
        Map<String, List<Map<String, Object>>> evidenceMap = context.getEvidenceMap();
        for (Map<String, Object> h : verifiedHypotheses) {
            String id = String.valueOf(h.getOrDefault("id", "?"));
            String desc = String.valueOf(h.getOrDefault("description", ""));
            String status = String.valueOf(h.getOrDefault("status", "proposed"));
            String statusLabel = "supported".equals(status) ? "✅支持" : "❌反驳";
            // Descriptions are cut at 100 characters here, longer than the 80 used in the key
            // findings.
            sb.append("- [").append(id).append("] ").append(statusLabel).append(": ")
                    .append(desc.length() > 100 ? desc.substring(0, 100) + "..." : desc).append("\n");

            if (evidenceMap != null) {
                // Looks up evidence by the string form of the id; a hypothesis without an id is
                // looked up under "?".
                List<Map<String, Object>> evidence = evidenceMap.get(id);
                if (evidence != null) {
                    for (Map<String, Object> ev : evidence) {
                        String eid = String.valueOf(ev.getOrDefault("id", "?"));
                        String verdict = String.valueOf(ev.getOrDefault("verdict", ""));
                        String evSummary = String.valueOf(ev.getOrDefault("summary", ""));
                        sb.append("  - [").append(eid).append("] ").append(verdict);
                        if (!evSummary.isBlank()) {
                            // A blank summary omits the colon, so the line shows only the evidence
                            // id and verdict.
                            sb.append(": ").append(evSummary.length() > 80 ? evSummary.substring(0, 80) + "..." : evSummary);
                        }
                        sb.append("\n");
                    }
                }
            }
        }

        // The instanceof test in hasVerifiedConclusions ensures that the value read again here is
        // a List.
        if (hasVerifiedConclusions) {
            List<Map<String, Object>> conclusions = (List<Map<String, Object>>) synthesis.get("conclusions");
            sb.append("\n综合结论\n");
            for (Map<String, Object> c : conclusions) {
                String id = String.valueOf(c.getOrDefault("id", "?"));
                String content = String.valueOf(c.getOrDefault("content", ""));
                // Conclusion content is cut at 150 characters plus "...".
                sb.append("- [").append(id).append("] ")
                        .append(content.length() > 150 ? content.substring(0, 150) + "..." : content)
                        .append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Unlike the verified snapshot, every hypothesis is printed with its raw status string and its
     * evidence. The text is empty only when there are no hypotheses and no non-empty conclusions
     * list.
     */
    private String buildReasoningSnapshot(AgentContext context) {
        if (context == null || !context.isReasoningActive()) {
            return "";
        }

        List<Map<String, Object>> hypotheses = context.getHypotheses();
        Map<String, List<Map<String, Object>>> evidenceMap = context.getEvidenceMap();
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");

        // Either hypotheses or conclusions alone are enough to produce the panorama text.
        if ((hypotheses == null || hypotheses.isEmpty())
                && (synthesis == null || !(synthesis.get("conclusions") instanceof List<?>)
                        || ((List<?>) synthesis.get("conclusions")).isEmpty())) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("假设验证全景\n");

        if (hypotheses != null) {
            for (Map<String, Object> h : hypotheses) {
                String id = String.valueOf(h.getOrDefault("id", "?"));
                String desc = String.valueOf(h.getOrDefault("description", ""));
                String status = String.valueOf(h.getOrDefault("status", "proposed"));
                sb.append("- [").append(id).append("] ")
                        .append(desc.length() > 100 ? desc.substring(0, 100) + "..." : desc);
                // The status is printed raw, for example "(状态: testing)", with no label mapping.
                sb.append(" (状态: ").append(status).append(")\n");

                if (evidenceMap != null) {
                    List<Map<String, Object>> evidence = evidenceMap.get(id);
                    if (evidence != null) {
                        for (Map<String, Object> ev : evidence) {
                            String eid = String.valueOf(ev.getOrDefault("id", "?"));
                            String verdict = String.valueOf(ev.getOrDefault("verdict", ""));
                            String evSummary = String.valueOf(ev.getOrDefault("summary", ""));
                            sb.append("  - [").append(eid).append("] ").append(verdict);
                            if (!evSummary.isBlank()) {
                                sb.append(": ").append(evSummary.length() > 80 ? evSummary.substring(0, 80) + "..." : evSummary);
                            }
                            sb.append("\n");
                        }
                    }
                }
            }
        }

        // Conclusions are printed only when the list is non-empty, so no empty heading appears.
        if (synthesis != null && synthesis.get("conclusions") instanceof List<?>) {
            List<Map<String, Object>> conclusions = (List<Map<String, Object>>) synthesis.get("conclusions");
            if (!conclusions.isEmpty()) {
                sb.append("\n综合结论\n");
                for (Map<String, Object> c : conclusions) {
                    String id = String.valueOf(c.getOrDefault("id", "?"));
                    String content = String.valueOf(c.getOrDefault("content", ""));
                    sb.append("- [").append(id).append("] ")
                            .append(content.length() > 150 ? content.substring(0, 150) + "..." : content)
                            .append("\n");
                }
            }
        }

        return sb.toString();
    }

    // =====================================================================
    // 步骤级工具方法
    // =====================================================================

    /**
     * 从步骤观察结果中摘要提取有意义的内容。
     *
     * @param step 执行步骤
     * @return 摘要文本，无有效结果时返回 null
     */
    private String summarizeStepObservation(ReActResult.ReActStep step) {
        // Returns null for a missing step or observation; callers treat null as no summary.
        if (step == null || step.getObservation() == null) {
            return null;
        }
        Object result = step.getObservation().getResult();
        String tool = step.getAction() != null ? step.getAction().getTool() : null;
        // Map results go first through ResultFormatter, then through tool-specific fallbacks, and
        // finally through generic text keys.
        if (result instanceof Map<?, ?> map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> typedResult = (Map<String, Object>) map;
            // A null tool name is passed to the formatter as "unknown".
            String summary = ResultFormatter.formatSummary(tool != null ? tool : "unknown", typedResult);
            if (summary != null && !summary.isBlank()) {
                return summary;
            }
            // Report tools without formatter output fall back to a saved-to line built from the
            // first of path, savedPath or artifactId, or to a plain saved message.
            if (isReportTool(tool)) {
                String reportPath = firstNonBlank(typedResult.get("path"), typedResult.get("savedPath"), typedResult.get("artifactId"));
                return reportPath != null ? "已保存到 " + reportPath : "已保存报告";
            }
            if ("generateChart".equals(tool)) {
                // Chart output is identified by chartId, or by artifactId when chartId is absent.
                String chartId = firstNonBlank(typedResult.get("chartId"), typedResult.get("artifactId"));
                return chartId != null ? "已生成图表 " + chartId : "已生成图表";
            }
            // Returns null when none of summary, message, result or finalAnswer has a non-blank
            // value.
            return firstNonBlank(
                    typedResult.get("summary"),
                    typedResult.get("message"),
                    typedResult.get("result"),
                    typedResult.get("finalAnswer"));
        }
        // Non-map results are stringified, with whitespace collapsed, and cut at 160 characters
        // plus "...".
        return result != null ? abbreviateForLog(String.valueOf(result)) : null;
    }

    /**
     * 查找计划步骤的结果摘要。
     *
     * @param planStepIndex 计划步骤索引
     * @param steps         执行步骤列表
     * @return 结果摘要，未找到时返回 null
     */
    private String findPlanStepResultSummary(int planStepIndex, List<ReActResult.ReActStep> steps) {
        // Scans backwards, so the latest successful attempt wins: if plan step 2 was run at steps
        // 3 and 7, step 7's result is used.
        for (int index = steps.size() - 1; index >= 0; index--) {
            ReActResult.ReActStep step = steps.get(index);
            if (step == null || step.getAction() == null || step.getObservation() == null
                    || !step.getObservation().isSuccess()) {
                continue;
            }
            // Objects.equals compares the boxed index and so tolerates an action with no plan step
            // index.
            if (Objects.equals(step.getAction().getPlanStepIndex(), planStepIndex)) {
                String summary = summarizeStepObservation(step);
                // A null summary keeps the scan going to earlier attempts of the same plan step.
                if (summary != null) {
                    return summary;
                }
            }
        }
        return null;
    }

    /**
     * 判断执行步骤列表中是否包含有意义的成功结果。
     *
     * @param steps 执行步骤列表
     * @return 包含有效结果时返回 true
     */
    public boolean hasMeaningfulSuccessfulResult(List<ReActResult.ReActStep> steps) {
        // Any non-null result counts, even an empty map; steps must be non-null.
        return steps.stream().anyMatch(step -> step != null
                && step.getObservation() != null
                && step.getObservation().isSuccess()
                && step.getObservation().getResult() != null);
    }

    // =====================================================================
    // 计划步骤辅助方法
    // =====================================================================

    /**
     * 解析 finish 步骤在计划中的索引。
     *
     * @param context 当前上下文
     * @return finish 步骤索引，未找到时返回 null
     */
    public Integer resolveFinishPlanStepIndex(AgentContext context) {
        // Null when there is no plan; otherwise the first finish step found from the start.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        for (int i = 0; i < planSteps.size(); i++) {
            // Tool names are normalized first, so variants that PlanStepSynchronizer maps to
            // finish also match.
            if ("finish".equals(PlanStepSynchronizer.normalizePlanTool(planSteps.get(i).getTool()))) {
                return i;
            }
        }
        return null;
    }

    /**
     * 推断 finish 步骤的描述。
     *
     * @param context 当前上下文
     * @return finish 步骤描述
     */
    public String inferFinishStepDescription(AgentContext context) {
        // REPORT wins over CHART when a profile has both deliverables.
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile != null && profile.hasDeliverable(DeliverableType.REPORT)) {
            return "整理结论并完成任务";
        }
        if (profile != null && profile.hasDeliverable(DeliverableType.CHART)) {
            return "总结图表结论并完成任务";
        }
        return "完成任务总结";
    }

    /**
     * 判断 checklist 中的标题是否为 finish 类型项。
     *
     * @param title checklist 标题
     * @return 是 finish 类型标题时返回 true
     */
    public boolean isFinishChecklistTitle(String title) {
        if (title == null || title.isBlank()) {
            return false;
        }
        // Whitespace is removed and the text lower-cased, so "Finish Task" becomes "finishtask"
        // and matches.
        String normalized = title.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        return normalized.contains("finish")
                || normalized.contains("结束任务")
                || normalized.contains("完成任务");
    }

    /**
     * 在上下文中补偿终结 finish 计划步骤。
     *
     * @param context 当前上下文
     */
    public void ensureTerminalFinishStepOnContext(AgentContext context) {
        // Runs marked with the simpleQueryFastPath flag get no finish step.
        if (context == null || Boolean.TRUE.equals(context.get("simpleQueryFastPath"))) {
            return;
        }
        ExecutionPlan plan = context.getPlan();
        // An empty plan is left as it is, so a plan never consists of only a finish step.
        if (plan == null || plan.getSteps() == null || plan.getSteps().isEmpty()) {
            return;
        }

        // If any step already normalizes to finish, neither the plan nor the checklist is touched.
        boolean hasFinish = plan.getSteps().stream()
                .anyMatch(step -> "finish".equals(PlanStepSynchronizer.normalizePlanTool(step.getTool())));
        if (hasFinish) {
            return;
        }

        ExecutionPlan.PlanStep finishStep = new ExecutionPlan.PlanStep();
        // The id follows the current count: a plan with 3 steps gets "step-4".
        finishStep.setId("step-" + (plan.getSteps().size() + 1));
        finishStep.setTool("finish");
        finishStep.setStatus("pending");
        finishStep.setDescription(inferFinishStepDescription(context));

        // The plan's list is replaced through setSteps instead of being changed in place.
        List<ExecutionPlan.PlanStep> updatedSteps = new ArrayList<>(plan.getSteps());
        updatedSteps.add(finishStep);
        plan.setSteps(updatedSteps);

        // The checklist is read from the context entry "checklist" and, unlike the plan steps, is
        // changed in place.
        Object checklistObj = context.get("checklist");
        if (checklistObj instanceof List<?>) {
            List<Map<String, Object>> checklist = (List<Map<String, Object>>) checklistObj;
            // An existing item counts as finish if its tool normalizes to finish or its title
            // looks like a finish title.
            boolean checklistHasFinish = checklist.stream().anyMatch(item ->
                    "finish".equals(PlanStepSynchronizer.normalizePlanTool(asString(item.get("tool"))))
                            || isFinishChecklistTitle(asString(item.get("title"))));
            if (!checklistHasFinish) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", "checklist-" + (checklist.size() + 1));
                item.put("title", finishStep.getDescription());
                item.put("description", "工具: finish");
                item.put("tool", "finish");
                item.put("stepId", finishStep.getId());
                // planStepIndex is 0-based and points at the appended finish step, and stepId
                // links the item to that step's id.
                item.put("planStepIndex", updatedSteps.size() - 1);
                item.put("status", "pending");
                checklist.add(item);
            }
        }

        // Logged once the plan gets its step, whether or not a checklist item was also added.
        log.info("[FinishSummarizer] Appended terminal finish step before execution");
    }

    // =====================================================================
    // 部分完成元数据
    // =====================================================================

    /**
     * 向目标 Map 中附加部分完成元数据（默认达到最大迭代上限触发）。
     *
     * @param target              目标数据 Map
     * @param partialCompletionData 部分完成数据包
     */
    public void appendCompletionMetadata(Map<String, Object> target, PartialCompletionData partialCompletionData) {
        // Delegates with the iteration-limit trigger, so finalizationReason reads
        // max_iterations_forced_finish.
        appendCompletionMetadata(target, partialCompletionData, PartialFinalizationTrigger.MAX_ITERATIONS_FORCED_FINISH);
    }

    /**
     * 向目标 Map 中附加部分完成元数据。
     *
     * @param target               目标数据 Map
     * @param partialCompletionData 部分完成数据包
     * @param trigger              触发原因
     */
    public void appendCompletionMetadata(
            Map<String, Object> target,
            PartialCompletionData partialCompletionData,
            PartialFinalizationTrigger trigger) {
        // Does nothing when either argument is null.
        if (target == null || partialCompletionData == null) {
            return;
        }
        // Existing values under these five keys are overwritten.
        target.put("completionMode", COMPLETION_MODE_PARTIAL);
        target.put("finalizationReason", trigger.getReason());
        // Stores the unmodifiable lists from the data object, not copies.
        target.put("completionWarnings", partialCompletionData.getCompletionWarnings());
        target.put("missingDeliverables", partialCompletionData.getMissingDeliverables());
        target.put("missingEvidence", partialCompletionData.getMissingEvidence());
    }

    /**
     * 从 payload 中复制已有的完成态元数据到目标 Map。
     *
     * @param target  目标数据 Map
     * @param payload 源数据 Map
     */
    public void copyCompletionMetadataFromPayload(Map<String, Object> target, Map<String, Object> payload) {
        // Does nothing when either map is null.
        if (target == null || payload == null) {
            return;
        }
        // Only non-null values are copied, so an existing target value survives when the payload
        // lacks that key.
        copyIfPresent(target, "completionMode", payload.get("completionMode"));
        copyIfPresent(target, "finalizationReason", payload.get("finalizationReason"));
        copyIfPresent(target, "completionWarnings", payload.get("completionWarnings"));
        copyIfPresent(target, "missingDeliverables", payload.get("missingDeliverables"));
        copyIfPresent(target, "missingEvidence", payload.get("missingEvidence"));
    }

    // =====================================================================
    // 工具方法
    // =====================================================================

    /**
     * 判断计划步骤状态是否为终端非阻塞状态（completed / skipped / skipped_not_applicable）。
     *
     * @param status 步骤状态
     * @return 终端非阻塞状态时返回 true
     */
    public static boolean isTerminalNonBlockingPlanStatus(String status) {
        // Exact, case-sensitive comparisons; a null status is not terminal.
        return "completed".equals(status)
                || "skipped".equals(status)
                || "skipped_not_applicable".equals(status);
    }

    /**
     * 判断工具名称是否为报告工具（saveReport / generateReport）。
     *
     * @param tool 工具名称
     * @return 报告工具返回 true
     */
    static boolean isReportTool(String tool) {
        // Names are normalized first, so any variant that normalizes to saveReport or
        // generateReport counts.
        String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
        return "saveReport".equals(normalized) || "generateReport".equals(normalized);
    }

    /**
     * 将文本截断为适合 finishSummary 的简短要点（去掉 Markdown 表格行，最多保留前 3 行）。
     *
     * @param text  输入文本
     * @param maxLen 最大长度
     * @return 截断后的文本
     */
    private String truncateForFinish(String text, int maxLen) {
        // A null input gives an empty string, never null.
        if (text == null) {
            return "";
        }
        // Lines beginning with "|" are dropped as table rows; for example, "Result\n| a | b
        // |\nTotal 5" becomes "Result Total 5".
        String cleaned = text.lines()
                .filter(l -> !l.trim().startsWith("|"))
                .limit(3)
                .collect(Collectors.joining(" "))
                .trim();
        // The suffix goes after the cut, so the output can be up to maxLen plus three characters.
        if (cleaned.length() > maxLen) {
            return cleaned.substring(0, maxLen) + "...";
        }
        // When every line was a table row, the raw text's first maxLen characters are returned
        // without cleaning.
        return cleaned.isEmpty() ? text.substring(0, Math.min(text.length(), maxLen)) : cleaned;
    }

    /**
     * 描述当前阶段状态。
     *
     * @param context           当前上下文
     * @param unfinishedPlanSteps 未完成的计划步骤描述
     * @return 阶段描述字符串
     */
    private String describeCurrentStage(AgentContext context, List<String> unfinishedPlanSteps) {
        // Precedence: unfinished steps, then reasoning phase, then ledger phase, then a generic
        // wrap-up label.
        if (unfinishedPlanSteps != null && !unfinishedPlanSteps.isEmpty()) {
            return "仍有待完成步骤，当前停留在执行收口阶段";
        }
        if (context != null && context.getReasoningPhase() != null) {
            return "推理阶段: " + context.getReasoningPhase();
        }
        if (context != null && context.getProgressLedger() != null && context.getProgressLedger().getCurrentPhase() != null) {
            return "当前阶段: " + context.getProgressLedger().getCurrentPhase();
        }
        return "执行收口";
    }

    /**
     * 向 StringBuilder 追加项目符号列表。
     *
     * @param sb       目标 StringBuilder
     * @param lines    行列表
     * @param fallback 空列表时的默认文本
     */
    private void appendBulletSection(StringBuilder sb, List<String> lines, String fallback) {
        // A null or empty list prints the single fallback line, so every section has at least one
        // bullet.
        List<String> effectiveLines = lines == null || lines.isEmpty() ? List.of(fallback) : lines;
        for (String line : effectiveLines) {
            sb.append("- ").append(line).append("\n");
        }
    }

    /**
     * 将非空值复制到目标 Map。
     *
     * @param target 目标 Map
     * @param key    键
     * @param value  值
     */
    private void copyIfPresent(Map<String, Object> target, String key, Object value) {
        // Null values are skipped, so a present key is never overwritten with null.
        if (target == null || key == null || value == null) {
            return;
        }
        target.put(key, value);
    }

    /**
     * 返回第一个非空白的 Object 值的字符串表示。
     *
     * @param values 值数组
     * @return 第一个非空白值的字符串，全部为空时返回 null
     */
    private String firstNonBlank(Object... values) {
        // A null varargs array returns null instead of throwing.
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            // Non-string values go through String.valueOf; the trimmed text is returned.
            String text = String.valueOf(value).trim();
            if (!text.isBlank()) {
                return text;
            }
        }
        return null;
    }

    /**
     * Keeps null as null instead of turning it into the text "null".
     */
    private String asString(Object value) {
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * 缩略文本用于日志输出（截断并折叠空白）。
     *
     * @param text 输入文本
     * @return 缩略后的文本（不超过 160 字符再加省略号）
     */
    private String abbreviateForLog(String text) {
        // Returns the marker "<null>" instead of null.
        if (text == null) {
            return "<null>";
        }
        String normalized = text.replaceAll("\\s+", " ").trim();
        // Text of 160 characters or fewer is returned with only its whitespace collapsed.
        if (normalized.length() <= 160) {
            return normalized;
        }
        return normalized.substring(0, 160) + "...";
    }
}
