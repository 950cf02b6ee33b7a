/*
 * Brings a TaskProfile into line with the tools named in the execution plan's steps. reconcile
 * derives deliverables from report and chart tools, returns the input unchanged when nothing
 * differs, and otherwise edits a copy: it merges deliverables, raises evidence requirements, picks
 * a completion policy, then normalizes intent, workflow, flags and legacy type. shouldReconcile is
 * a pre-check over the same tool names. The profile passed in is not modified; callers get either
 * that same instance or a new reconciled one.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.EvidenceRequirement;
import com.mivelor.server.agent.core.profile.LegacyTaskType;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowType;

import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 根据执行计划的步骤调和 {@link TaskProfile}：由计划中的报告/图表工具推导
 * {@link com.mivelor.server.agent.core.profile.DeliverableType}，并同步完成策略与画像字段。
 */
@Component
public class PlanProfileReconciler {

    private static final Logger log = LoggerFactory.getLogger(PlanProfileReconciler.class);

    /**
     * 根据计划形状调和任务配置文件。
     *
     * @param current 当前配置文件
     * @param context 包含已解析计划的代理上下文
     * @return 反映计划的调和配置文件
     */
    public TaskProfile reconcile(TaskProfile current, AgentContext context) {
        // Missing inputs or a plan without steps return the same instance, not a copy.
        if (current == null || context == null || context.getPlan() == null) {
            return current;
        }

        ExecutionPlan plan = context.getPlan();
        if (plan.getSteps() == null || plan.getSteps().isEmpty()) {
            return current;
        }

        // 根据计划步骤导出可交付成果
        Set<DeliverableType> planDerived = EnumSet.noneOf(DeliverableType.class);
        planDerived.add(DeliverableType.ANSWER); // 每个计划隐含回答

        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            // Step tools are normalized before comparison; the four tool names here must match the
            // list in shouldReconcile.
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if ("saveReport".equals(tool) || "generateReport".equals(tool)) {
                planDerived.add(DeliverableType.REPORT);
            } else if ("generateChart".equals(tool) || "createChart".equals(tool)) {
                planDerived.add(DeliverableType.CHART);
            }
        }

        // 如果交付物已经匹配且字段无需填充，则跳过调和
        TaskProfile reconciled = current.copy();
        // Reconciliation works on a copy so an early return leaves the caller's profile untouched.
        Set<DeliverableType> existing = reconciled.getDeliverables();
        if (existing == null) {
            existing = EnumSet.noneOf(DeliverableType.class);
        }

        // Because ANSWER is always derived, a profile whose deliverables lack ANSWER always counts
        // as changed; existing {REPORT} with a saveReport plan gives {ANSWER, REPORT}, which is
        // not contained.
        boolean deliverablesChanged = !existing.containsAll(planDerived);
        boolean fieldsMissing = needsFieldPopulation(reconciled, planDerived);

        // Returns the original instance, discarding the unused copy.
        if (!deliverablesChanged && !fieldsMissing) {
            return current;
        }

        // 合并现有交付物并从计划派生
        existing = EnumSet.copyOf(existing);
        // planDerived holds at least ANSWER, so the merged set is never empty.
        existing.addAll(planDerived);

        // 报告交付物需要附带证据集
        if (existing.contains(DeliverableType.REPORT)) {
            // A report always pulls in EVIDENCE_SET, which later makes the completion policy and
            // needsEvidence treat the task as evidence-backed.
            if (!existing.contains(DeliverableType.EVIDENCE_SET)) {
                existing.add(DeliverableType.EVIDENCE_SET);
            }
        }

        reconciled.setDeliverables(existing);

        // 应用证据需求映射
        if (existing.contains(DeliverableType.REPORT)) {
            // Only null or NONE is raised; any stronger existing requirement is kept.
            if (reconciled.getEvidenceRequirement() == null ||
                    reconciled.getEvidenceRequirement() == EvidenceRequirement.NONE) {
                reconciled.setEvidenceRequirement(EvidenceRequirement.BASIC);
            }
        }
        // Runs after the report rule, so a DIAGNOSE profile with a report plan ends at BASIC: NONE
        // becomes BASIC above, and BASIC is no longer eligible for STRICT.
        if (reconciled.getPrimaryIntent() == PrimaryIntent.DIAGNOSE
                || reconciled.getPrimaryIntent() == PrimaryIntent.MINE) {
            if (reconciled.getEvidenceRequirement() == null
                    || reconciled.getEvidenceRequirement() == EvidenceRequirement.NONE) {
                reconciled.setEvidenceRequirement(EvidenceRequirement.STRICT);
            }
        }

        // 推断完成策略
        CompletionPolicyType policy = inferCompletionPolicy(reconciled, existing);
        // The policy is computed before populateProfileFields changes intent, so it reads the
        // primary intent as it stood before normalization.
        reconciled.setCompletionPolicy(policy);

        // 对工作流和字段进行合理化
        populateProfileFields(reconciled, existing);

        // 记录调和
        reconciled.setRefinementReason("Plan-aware reconciliation: " + planDerived);

        // Logs the plan-derived set only, not the merged deliverables.
        log.info("[PlanProfileReconciler] Reconciled profile: deliverables={}, completionPolicy={}",
                planDerived, policy);

        return reconciled;
    }

    /**
     * 根据交付物包推断完成政策。
     */
    private CompletionPolicyType inferCompletionPolicy(TaskProfile profile, Set<DeliverableType> deliverables) {
        boolean hasReport = deliverables.contains(DeliverableType.REPORT);
        boolean hasChart = deliverables.contains(DeliverableType.CHART);
        boolean hasEvidence = deliverables.contains(DeliverableType.EVIDENCE_SET)
                || deliverables.contains(DeliverableType.QUALITY_SCORECARD)
                || deliverables.contains(DeliverableType.ANOMALY_LIST)
                || deliverables.contains(DeliverableType.MINING_FINDINGS)
                || (profile.getEvidenceRequirement() != null && profile.getEvidenceRequirement().requiresEvidence());

        // 优先考虑特定的判断策略
        if (profile.getPrimaryIntent() == PrimaryIntent.QUALITY_ASSESS
                || deliverables.contains(DeliverableType.QUALITY_SCORECARD)) {
            // Intent-specific policies are checked first, in the order quality, diagnose, mine; a
            // DIAGNOSE profile with report and chart gets ANOMALY_ANALYSIS_REQUIRED, not
            // REPORT_AND_CHART_REQUIRED.
            return CompletionPolicyType.QUALITY_ASSESSMENT_REQUIRED;
        }
        if (profile.getPrimaryIntent() == PrimaryIntent.DIAGNOSE
                || deliverables.contains(DeliverableType.ANOMALY_LIST)) {
            return CompletionPolicyType.ANOMALY_ANALYSIS_REQUIRED;
        }
        if (profile.getPrimaryIntent() == PrimaryIntent.MINE
                || deliverables.contains(DeliverableType.MINING_FINDINGS)) {
            return CompletionPolicyType.MINING_FINDINGS_REQUIRED;
        }

        // 默认为通用可交付政策
        if (hasReport && hasChart) {
            // Report with chart outranks either alone.
            return CompletionPolicyType.REPORT_AND_CHART_REQUIRED;
        }
        if (hasReport) {
            return CompletionPolicyType.REPORT_REQUIRED;
        }
        if (hasChart) {
            return CompletionPolicyType.CHART_REQUIRED;
        }
        if (hasEvidence) {
            return CompletionPolicyType.EVIDENCE_REQUIRED;
        }

        // Reached only with no report, chart or evidence-like deliverable and no
        // evidence-requiring level.
        return CompletionPolicyType.ANSWER_COMPLETE;
    }

    /**
     * 检查计划是否包含报告或图表工具，从而需要调和。
     */
    public boolean shouldReconcile(AgentContext context) {
        // Returns true at the first report or chart step, using the same null and empty checks as
        // reconcile.
        if (context == null || context.getPlan() == null) {
            return false;
        }

        ExecutionPlan plan = context.getPlan();
        if (plan.getSteps() == null || plan.getSteps().isEmpty()) {
            return false;
        }

        // 检查计划是否包含任何交付物工具
        for (ExecutionPlan.PlanStep step : plan.getSteps()) {
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if ("saveReport".equals(tool) || "generateReport".equals(tool)
                    || "generateChart".equals(tool) || "createChart".equals(tool)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查配置文件字段是否需要交付派生。
     */
    private boolean needsFieldPopulation(TaskProfile profile, Set<DeliverableType> planDerived) {
        // 计划包含报告
        if (planDerived.contains(DeliverableType.REPORT)) {
            // A report plan needs fields unless the legacy type is already B, the intent is set
            // and not QUERY, and artifact saving is on; legacy B with intent ANALYZE and saving on
            // needs nothing.
            return profile.getLegacyType() != LegacyTaskType.B
                    || profile.getPrimaryIntent() == null
                    || profile.getPrimaryIntent() == PrimaryIntent.QUERY
                    || !profile.isRequiresArtifactSave();
        }

        // 计划包含图表
        if (planDerived.contains(DeliverableType.CHART)) {
            // Reached only when the plan has no report, since the report case returns above.
            if (profile.getLegacyType() != LegacyTaskType.C
                    || (profile.getPrimaryIntent() == null && !profile.hasSecondaryIntent(PrimaryIntent.VISUALIZE))
                    || !profile.isRequiresVisualization()) {
                return true;
            }
        }

        return false;
    }

    /**
     * 根据交付物填充画像的派生字段。
     */
    private void populateProfileFields(TaskProfile profile, Set<DeliverableType> deliverables) {
        boolean hasReport = deliverables.contains(DeliverableType.REPORT);
        boolean hasChart = deliverables.contains(DeliverableType.CHART);
        boolean hasEvidenceLike = deliverables.contains(DeliverableType.EVIDENCE_SET)
                || deliverables.contains(DeliverableType.QUALITY_SCORECARD)
                || deliverables.contains(DeliverableType.ANOMALY_LIST)
                || deliverables.contains(DeliverableType.MINING_FINDINGS);

        // 规范化为工件保存
        if (hasReport) {
            if (profile.getPrimaryIntent() == null
                    || profile.getPrimaryIntent() == PrimaryIntent.QUERY) {
                // Only a null or QUERY intent is promoted; other intents such as DIAGNOSE stay
                // primary.
                profile.setPrimaryIntent(PrimaryIntent.ANALYZE);
            }
            // Only a null or query-style workflow is replaced, so an existing analysis workflow
            // survives.
            if (profile.getWorkflow() == null || profile.getWorkflow().isQueryWorkflow()) {
                profile.setWorkflow(WorkflowType.MULTI_STEP_ANALYSIS);
            }
            profile.setRequiresArtifactSave(true);
            profile.setAllowDirectAnswer(false);
            if (profile.getEvidenceRequirement() == null
                    || profile.getEvidenceRequirement() == EvidenceRequirement.NONE) {
                profile.setEvidenceRequirement(EvidenceRequirement.BASIC);
            }
        }

        // 规范化为可视化/图表
        if (hasChart) {
            if (profile.getPrimaryIntent() == null
                    || profile.getPrimaryIntent() == PrimaryIntent.QUERY) {
                // A non-query intent keeps its place and gains VISUALIZE as a secondary intent
                // instead.
                profile.setPrimaryIntent(PrimaryIntent.VISUALIZE);
            } else {
                if (profile.getPrimaryIntent() != PrimaryIntent.VISUALIZE) {
                    profile.addSecondaryIntent(PrimaryIntent.VISUALIZE);
                }
            }
            if (profile.getWorkflow() == null || profile.getWorkflow().isQueryWorkflow()) {
                // With a report the workflow becomes multi-step analysis rather than
                // visualization.
                profile.setWorkflow(hasReport ? WorkflowType.MULTI_STEP_ANALYSIS : WorkflowType.VISUALIZATION);
            }
            profile.setRequiresVisualization(true);
            profile.setAllowDirectAnswer(false);
        }

        // 报告和图表都存在时，以分析为主意图，可视化为次要意图
        if (hasReport && hasChart) {
            // Fires when VISUALIZE was already the primary intent, because the report block only
            // promotes null or QUERY; an initial QUERY intent becomes ANALYZE in the report block
            // and gains VISUALIZE as secondary in the chart block.
            if (profile.getPrimaryIntent() == PrimaryIntent.VISUALIZE) {
                profile.setPrimaryIntent(PrimaryIntent.ANALYZE);
                profile.addSecondaryIntent(PrimaryIntent.VISUALIZE);
            }
        }

        // 在特征调和期间更新派生字段
        profile.setNeedsStructuredSummary(hasReport || hasChart || hasEvidenceLike);
        // Evidence is needed for evidence-like deliverables or any requirement level that reports
        // requiresEvidence.
        profile.setNeedsEvidence(hasEvidenceLike
                || (profile.getEvidenceRequirement() != null && profile.getEvidenceRequirement().requiresEvidence()));

        // 根据主意图和交付物推断旧版任务类型
        profile.setLegacyType(inferLegacyType(profile, deliverables));
    }

    /**
     * C requires a VISUALIZE primary intent and no report or evidence-like deliverable; a report
     * or an analytic intent gives B; everything else is A. A chart-only plan on a QUERY profile
     * becomes VISUALIZE and so C.
     */
    private LegacyTaskType inferLegacyType(TaskProfile profile, Set<DeliverableType> deliverables) {
        if (profile.getPrimaryIntent() == PrimaryIntent.VISUALIZE
                && !deliverables.contains(DeliverableType.REPORT)
                && !deliverables.contains(DeliverableType.EVIDENCE_SET)
                && !deliverables.contains(DeliverableType.QUALITY_SCORECARD)
                && !deliverables.contains(DeliverableType.ANOMALY_LIST)
                && !deliverables.contains(DeliverableType.MINING_FINDINGS)) {
            return LegacyTaskType.C;
        }
        if (deliverables.contains(DeliverableType.REPORT)
                || profile.getPrimaryIntent() == PrimaryIntent.ANALYZE
                || profile.getPrimaryIntent() == PrimaryIntent.DIAGNOSE
                || profile.getPrimaryIntent() == PrimaryIntent.RECOMMEND
                || profile.getPrimaryIntent() == PrimaryIntent.QUALITY_ASSESS
                || profile.getPrimaryIntent() == PrimaryIntent.MINE) {
            return LegacyTaskType.B;
        }
        return LegacyTaskType.A;
    }
}
