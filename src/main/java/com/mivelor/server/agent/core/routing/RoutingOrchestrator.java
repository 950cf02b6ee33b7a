/*
 * Turns a user's goal text and agent context into a TaskProfile that tells the agent which
 * workflow to run, what to deliver, how deep to reason, how much evidence to gather and how many
 * loop steps to allow. resolveTaskProfile runs the pipeline. It builds a RoutingContext, takes
 * intents from IntentRouter and a workflow from WorkflowSelector, and derives an execution need
 * from keyword cues and scores. From that it derives deliverables, evidence, completion policy and
 * loop budget, and ReasoningConfigResolver then settles the final reasoning depth.
 * refineTaskProfile lets ProfileRefiner revise a profile after each agent step, and
 * calculateMaxIterations turns a profile and goal into a capped iteration limit.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExplicitSqlExecutionDetector;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.planning.PlanCompatChecker;
import com.mivelor.server.agent.core.profile.CompletionPolicyType;
import com.mivelor.server.agent.core.profile.DataAccessMode;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.EvidenceRequirement;
import com.mivelor.server.agent.core.profile.ExecutionNeed;
import com.mivelor.server.agent.core.profile.IntentResult;
import com.mivelor.server.agent.core.profile.LegacyTaskType;
import com.mivelor.server.agent.core.profile.LoopBudget;
import com.mivelor.server.agent.core.profile.MutationRisk;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.ReasoningDepth;
import com.mivelor.server.agent.core.profile.RoutingContext;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowResult;
import com.mivelor.server.agent.core.profile.WorkflowType;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 路由编排器
 *
 * 负责编排整个路由流程，协调 IntentRouter、WorkflowSelector 和 ProfileRefiner。
 */
@Component
public class RoutingOrchestrator {

    private static final Logger log = LoggerFactory.getLogger(RoutingOrchestrator.class);

    private final IntentRouter intentRouter;
    private final WorkflowSelector workflowSelector;
    private final ProfileRefiner profileRefiner;
    private final ReasoningConfigResolver reasoningConfigResolver;
    private final AgentRulesConfig rulesConfig;
    private final PlanCompatChecker planCompatChecker;

    /** Iteration cap used when no rules config is available. */
    private static final int MAX_ITERATIONS_CAP_FALLBACK = 30;
    /**
     * Reads the cap through the config getter when called; only when no rules config bean was
     * injected does the fixed fallback of 30 apply.
     */
    private int ruleMaxIterationsCap() {
        return rulesConfig != null ? rulesConfig.getMaxIterationsCap() : MAX_ITERATIONS_CAP_FALLBACK;
    }

    /**
     * Every collaborator is constructor-injected; the routing pipeline in resolveTaskProfile calls
     * intentRouter, workflowSelector and reasoningConfigResolver without null checks, while
     * profileRefiner and rulesConfig are null-checked where used.
     */
    public RoutingOrchestrator(IntentRouter intentRouter,
                               WorkflowSelector workflowSelector,
                               ProfileRefiner profileRefiner,
                               ReasoningConfigResolver reasoningConfigResolver,
                               AgentRulesConfig rulesConfig,
                               @Lazy
                               PlanCompatChecker planCompatChecker) {
        this.intentRouter = intentRouter;
        this.workflowSelector = workflowSelector;
        this.profileRefiner = profileRefiner;
        this.reasoningConfigResolver = reasoningConfigResolver;
        this.rulesConfig = rulesConfig;
        this.planCompatChecker = planCompatChecker;
    }

    /**
     * 初始化 TaskProfile
     *
     * @param goal 用户目标
     * @param context Agent 上下文
     * @return TaskProfile
     */
    public TaskProfile resolveTaskProfile(String goal, AgentContext context) {
        // 1. 构建路由上下文
        RoutingContext routingCtx = RoutingContext.from(goal, context);

        // 2. 解析意图
        IntentResult intent = intentRouter.resolve(goal, routingCtx);
        // Primary and secondary intents from this result drive the deliverables, depth and
        // evidence rules below, and getTopScore later becomes the profile's confidence.
        log.debug("[Routing] Intent resolved: primary={}, secondary={}",
                intent.getPrimary(), intent.getSecondary());

        // 3. 选择工作流
        WorkflowResult workflow = workflowSelector.select(intent, routingCtx);
        log.debug("[Routing] Workflow selected: type={}, reason={}",
                workflow.getType(), workflow.getReason());

        // 4. 推断 TaskProfile
        ExecutionNeed executionNeed = inferExecutionNeed(goal, intent, workflow, routingCtx);
        PrimaryIntent primaryIntent = intent.getPrimary();
        Set<PrimaryIntent> secondaryIntents = intent.getSecondary();
        WorkflowType workflowType = workflow.getType();
        // The knowledge-first override happens after the execution need is inferred, so that
        // inference and inferDeliverables still see the selector's original workflow, while the
        // data-access mode and the profile's workflow get the overridden type.
        boolean preferKnowledgeFirst = shouldPreferKnowledgeFirst(goal, routingCtx, workflowType);
        // VISUALIZATION and WRITE_WITH_APPROVAL keep their workflow even when knowledge-first is
        // preferred, so chart output and approval-gated writes are not rerouted.
        if (preferKnowledgeFirst && workflowType != WorkflowType.VISUALIZATION && workflowType != WorkflowType.WRITE_WITH_APPROVAL) {
            workflowType = WorkflowType.KNOWLEDGE_FIRST_QUERY;
            log.debug("[Routing] Knowledge-first override applied: workflow=KNOWLEDGE_FIRST_QUERY");
        }

        // This first depth estimate fixes the loop budget below; the profile's depth is later
        // replaced by the resolver's effective depth, but the loop budget is not recomputed from
        // it.
        ReasoningDepth reasoningDepth = inferReasoningDepth(intent, executionNeed);
        Set<DeliverableType> deliverables = inferDeliverables(goal, intent, workflow, executionNeed);
        // Evidence is computed from the final deliverable set and then feeds the completion
        // policy, so a deliverable added in inferDeliverables can raise both.
        EvidenceRequirement evidenceRequirement = inferEvidenceRequirement(primaryIntent, deliverables, executionNeed);
        CompletionPolicyType completionPolicy = inferCompletionPolicy(primaryIntent, deliverables, evidenceRequirement, executionNeed);
        LoopBudget loopBudget = inferLoopBudget(primaryIntent, deliverables, reasoningDepth, executionNeed);
        LegacyTaskType legacyType = inferLegacyType(primaryIntent, deliverables, executionNeed);

        // 5. 构建 TaskProfile
        TaskProfile profile = TaskProfile.builder()
                .primaryIntent(primaryIntent)
                .secondaryIntents(secondaryIntents)
                .deliverables(deliverables)
                .workflow(workflowType)
                .reasoningDepth(reasoningDepth)
                .evidenceRequirement(evidenceRequirement)
                .completionPolicy(completionPolicy)
                .dataAccessMode(inferDataAccessMode(workflowType, routingCtx))
                .mutationRisk(inferMutationRisk(goal))
                .loopBudget(loopBudget)
                .legacyType(legacyType)
                .confidence(intent.getTopScore())
                .requiresArtifactSave(deliverables.stream().anyMatch(DeliverableType::requiresPersistence))
                .requiresVisualization(deliverables.contains(DeliverableType.CHART))
                .allowDirectAnswer(isAllowDirectAnswer(deliverables, completionPolicy))
                .needsStructuredSummary(needsStructuredSummary(primaryIntent, deliverables, executionNeed))
                .needsEvidence(needsEvidence(deliverables, evidenceRequirement, executionNeed))
                .build();
        // Chart count is set after build because resolveRequiredChartCount reads the built
        // profile's deliverables; without a CHART deliverable it is always 1.
        profile.setExecutionNeed(executionNeed);
        profile.setRequiredChartCount(resolveRequiredChartCount(goal, profile));
        // The attribute is also set when knowledge-first was preferred but the workflow stayed
        // VISUALIZATION or WRITE_WITH_APPROVAL, so the flag and the workflow can disagree.
        if (preferKnowledgeFirst || workflowType == WorkflowType.KNOWLEDGE_FIRST_QUERY) {
            profile.setAttribute("preferKnowledgeFirst", true);
        }

        // 6. 解析有效推理配置（自动深度决策 + 能力降级）
        EffectiveReasoningConfig reasoningConfig = reasoningConfigResolver.resolve(reasoningDepth, profile);
        // The resolver may change the depth through automatic depth choice or a capability
        // downgrade; enum-valued results are stored as their names, or null when absent, so
        // attributes hold plain strings.
        profile.setReasoningDepth(reasoningConfig.getEffectiveDepth());
        profile.setAttribute("reasoningAutoDepth",
                reasoningConfig.getAutoDepth() != null ? reasoningConfig.getAutoDepth().name() : null);
        profile.setAttribute("reasoningProfile", reasoningConfig.getReasoningProfile());
        profile.setAttribute("reasoningCapability",
                reasoningConfig.getCapability() != null ? reasoningConfig.getCapability().name() : null);
        profile.setAttribute("reasoningExecutionMode",
                reasoningConfig.getExecutionMode() != null ? reasoningConfig.getExecutionMode().name() : null);
        profile.setAttribute("reasoningDowngraded", reasoningConfig.isDowngraded());
        profile.setAttribute("reasoningDowngradeReason", reasoningConfig.getDowngradeReason());

        log.info("[Routing] Profile resolved: intent={}, workflow={}, deliverables={}, reasoning={} (profile={}, capability={})",
                profile.getPrimaryIntent(), profile.getWorkflow(), profile.getDeliverables(),
                profile.getReasoningDepth(), reasoningConfig.getReasoningProfile(),
                reasoningConfig.getCapability());

        return profile;
    }

    /**
     * Returns true in three cases: the selector already chose knowledge-first, the goal names the
     * SQL knowledge tools or knowledge-base terms, or the goal has business intent without an
     * explicit table name on a schema-first or direct-query workflow.
     */
    private boolean shouldPreferKnowledgeFirst(String goal, RoutingContext context, WorkflowType workflowType) {
        if (workflowType == WorkflowType.KNOWLEDGE_FIRST_QUERY) {
            return true;
        }
        if (goal == null || goal.isBlank()) {
            return false;
        }
        String lower = goal.toLowerCase(Locale.ROOT);
        // Tool names are tested both as typed and on the lower-cased goal, so any casing such as
        // "SEARCHSQLKNOWLEDGE" matches; the Chinese terms are listed with and without a space
        // because the goal is not whitespace-normalised here.
        boolean explicitCue = goal.contains("searchSqlKnowledge")
                || goal.contains("executeSqlSnippet")
                || lower.contains("searchsqlknowledge")
                || lower.contains("executesqlsnippet")
                || goal.contains("SQL知识库")
                || goal.contains("SQL 知识库")
                || goal.contains("sql知识库")
                || goal.contains("sql 知识库")
                || goal.contains("SQL片段")
                || goal.contains("SQL 片段")
                || goal.contains("sql片段")
                || goal.contains("sql 片段");
        if (explicitCue) {
            return true;
        }
        // With no explicit cue, a business question that names no table is steered to the
        // knowledge base only when the workflow would otherwise query schema or data directly;
        // other workflows are left alone.
        return context != null
                && !context.hasExplicitTableName()
                && context.hasBusinessIntent()
                && (workflowType == WorkflowType.SCHEMA_FIRST_QUERY
                || workflowType == WorkflowType.DIRECT_QUERY);
    }

    /**
     * 根据 Agent 行为细化 TaskProfile
     *
     * @param current 当前 TaskProfile
     * @param goal 用户目标
     * @param context Agent 上下文
     * @param action Agent 行为
     * @param observation Agent 观察
     * @return 细化后的 TaskProfile
     */
    public TaskProfile refineTaskProfile(TaskProfile current, String goal,
                                         AgentContext context, ReActResult.Action action,
                                         ReActResult.Observation observation) {
        // A null profile or a missing refiner returns the input unchanged, so callers can always
        // use the returned value.
        if (current == null || profileRefiner == null) {
            return current;
        }

        // The routing context is rebuilt from the current goal and context on every call rather
        // than reused from resolveTaskProfile.
        RoutingContext routingCtx = RoutingContext.from(goal, context);

        // 判断是否需要细化
        if (!profileRefiner.shouldRefine(current, routingCtx, context, action, observation)) {
            return current;
        }

        // 执行细化
        TaskProfile refined = profileRefiner.refine(current, routingCtx, context, action, observation);
        // Identity comparison: the refinement count and log line only change when the refiner
        // returns a different instance, so a refiner that returns the same object counts as no
        // refinement.
        if (refined != current) {
            refined.setRefinementCount(current.getRefinementCount() + 1);
            log.info("[Routing] Profile refined: {} -> {}, reason={}",
                    current.getPrimaryIntent(), refined.getPrimaryIntent(),
                    refined.getRefinementReason());
        }

        return refined;
    }

    /**
     * 判断是否应该使用快速路径
     *
     * @param profile TaskProfile
     * @param context Agent 上下文
     * @return true 如果应该使用快速路径
     */
    public boolean shouldUseFastPath(TaskProfile profile, AgentContext context) {
        if (profile == null) {
            return false;
        }
        // The decision rests entirely on the profile's own fast-path flag; the context argument is
        // not consulted.
        return profile.isFastPathEligible();
    }

    /**
     * 计算最大迭代次数
     *
     * @param profile TaskProfile
     * @param goal 用户目标
     * @return 最大迭代次数
     */
    public int calculateMaxIterations(TaskProfile profile, String goal) {
        if (profile == null) {
            // A null profile returns 15 directly, without the configured cap.
            return 15; // 默认值
        }

        // 根据推理深度计算基础迭代次数
        int base = profile.getReasoningDepth() != null
                ? profile.getReasoningDepth().getBaseIterations()
                : 15;

        // 根据任务复杂度调整
        int complexity = calculateComplexity(goal);
        // Complexity is 0 to 10 and each point adds two iterations. Example: "分析趋势并对比" scores 分析
        // 2, 趋势 2, 对比 2, plus 2 more for 对比 as a multi-step cue, giving 8. With a base of 15 that
        // is 15 + 16 = 31, capped to 30 by the fallback.
        return Math.min(base + complexity * 2, ruleMaxIterationsCap());
    }

    // ===== 私有推断方法 =====

    private Set<DeliverableType> inferDeliverables(String goal, IntentResult intent, WorkflowResult workflow,
                                                   ExecutionNeed executionNeed) {
        // An EnumSet keeps deliverables unique and in enum order; ANSWER is always present, so the
        // set is never empty.
        Set<DeliverableType> deliverables = EnumSet.noneOf(DeliverableType.class);
        deliverables.add(DeliverableType.ANSWER);

        PrimaryIntent primary = intent.getPrimary();
        String lowerGoal = goal != null ? goal.toLowerCase(Locale.ROOT) : "";

        if (primary == PrimaryIntent.VISUALIZE || intent.hasSecondaryIntent(PrimaryIntent.VISUALIZE)) {
            deliverables.add(DeliverableType.CHART);
        }
        if (workflow.getType() == WorkflowType.VISUALIZATION) {
            deliverables.add(DeliverableType.CHART);
        }
        // Deliverable keywords are plain substring tests on the lower-cased goal, so "sql" inside
        // any longer word also adds SQL and "table" adds TABLE.
        if (containsAny(lowerGoal, "报告", "汇报", "report", "save report", "saveReport")) {
            deliverables.add(DeliverableType.REPORT);
        }
        if (containsAny(lowerGoal, "sql", "语句", "脚本")) {
            deliverables.add(DeliverableType.SQL);
        }
        if (containsAny(lowerGoal, "表格", "table", "明细")) {
            deliverables.add(DeliverableType.TABLE);
        }
        // Schema-only goals stop here: TABLE and EVIDENCE_SET are removed, and the intent-based
        // additions below are skipped, while keyword-added SQL, REPORT and CHART survive.
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL) {
            deliverables.remove(DeliverableType.TABLE);
            deliverables.remove(DeliverableType.EVIDENCE_SET);
            return deliverables;
        }
        // Running SQL always implies delivering the statement and its result table, even if the
        // goal never mentions them.
        if (executionNeed == ExecutionNeed.EXECUTE_SQL_REQUIRED) {
            deliverables.add(DeliverableType.SQL);
            deliverables.add(DeliverableType.TABLE);
        }

        // The switch assumes a non-null primary intent; only diagnosis and mining always add
        // EVIDENCE_SET, while ANALYZE, COMPARE and RECOMMEND add it only when SQL will be
        // executed.
        switch (primary) {
            case QUALITY_ASSESS -> deliverables.add(DeliverableType.QUALITY_SCORECARD);
            case DIAGNOSE -> {
                deliverables.add(DeliverableType.ANOMALY_LIST);
                deliverables.add(DeliverableType.EVIDENCE_SET);
            }
            case MINE -> {
                deliverables.add(DeliverableType.MINING_FINDINGS);
                deliverables.add(DeliverableType.EVIDENCE_SET);
            }
            case ANALYZE, COMPARE, RECOMMEND -> {
                if (executionNeed == ExecutionNeed.EXECUTE_SQL_REQUIRED) {
                    deliverables.add(DeliverableType.EVIDENCE_SET);
                }
            }
            default -> {
            }
        }
        return deliverables;
    }

    /**
     * Checks run in order: schema-only or ambiguous needs force NONE before the intent is read,
     * then deep-reasoning intents, analytical intents, and finally EXPLAIN or COMPARE as LIGHT;
     * the primary intent must be non-null past the first check.
     */
    private ReasoningDepth inferReasoningDepth(IntentResult intent, ExecutionNeed executionNeed) {
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL || executionNeed == ExecutionNeed.AMBIGUOUS) {
            return ReasoningDepth.NONE;
        }
        PrimaryIntent primary = intent.getPrimary();
        if (primary.requiresDeepReasoning()) {
            return ReasoningDepth.DEEP;
        }
        if (primary.isAnalytical()) {
            return ReasoningDepth.MEDIUM;
        }
        if (primary == PrimaryIntent.EXPLAIN || primary == PrimaryIntent.COMPARE) {
            return ReasoningDepth.LIGHT;
        }
        return ReasoningDepth.NONE;
    }

    private CompletionPolicyType inferCompletionPolicy(PrimaryIntent primaryIntent, Set<DeliverableType> deliverables,
                                                       EvidenceRequirement evidenceRequirement,
                                                       ExecutionNeed executionNeed) {
        // Schema-only goals finish with a plain answer even if REPORT or CHART survived in the
        // deliverables.
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL) {
            // Schema-only SQL guidance is complete with a plain answer.
            return CompletionPolicyType.ANSWER_COMPLETE;
        }
        boolean needsReport = deliverables.contains(DeliverableType.REPORT);
        boolean needsChart = deliverables.contains(DeliverableType.CHART);

        // Checks run from most specific to least, and the first match wins. Example: a DIAGNOSE
        // goal that also asks for a report returns ANOMALY_ANALYSIS_REQUIRED, never
        // REPORT_REQUIRED. A plain ANALYZE goal with REPORT and CHART returns
        // REPORT_AND_CHART_REQUIRED.
        if (primaryIntent == PrimaryIntent.QUALITY_ASSESS || deliverables.contains(DeliverableType.QUALITY_SCORECARD)) {
            return CompletionPolicyType.QUALITY_ASSESSMENT_REQUIRED;
        }
        if (primaryIntent == PrimaryIntent.DIAGNOSE || deliverables.contains(DeliverableType.ANOMALY_LIST)) {
            return CompletionPolicyType.ANOMALY_ANALYSIS_REQUIRED;
        }
        if (primaryIntent == PrimaryIntent.MINE || deliverables.contains(DeliverableType.MINING_FINDINGS)) {
            return CompletionPolicyType.MINING_FINDINGS_REQUIRED;
        }
        if (needsReport && needsChart) {
            return CompletionPolicyType.REPORT_AND_CHART_REQUIRED;
        }
        if (needsReport) {
            return CompletionPolicyType.REPORT_REQUIRED;
        }
        if (needsChart) {
            return CompletionPolicyType.CHART_REQUIRED;
        }
        // Evidence is the last fallback before ANSWER_COMPLETE, reached only when no scorecard,
        // anomaly, mining, report or chart policy applied.
        if (deliverables.contains(DeliverableType.EVIDENCE_SET) || evidenceRequirement.requiresEvidence()) {
            return CompletionPolicyType.EVIDENCE_REQUIRED;
        }
        return CompletionPolicyType.ANSWER_COMPLETE;
    }

    /**
     * DIAGNOSE and MINE always get STRICT evidence; analytical and comparison intents get BASIC
     * only when the deliverables already include an evidence-like item or a report; every other
     * intent, including null, gets NONE.
     */
    private EvidenceRequirement inferEvidenceRequirement(PrimaryIntent primaryIntent,
                                                         Set<DeliverableType> deliverables,
                                                         ExecutionNeed executionNeed) {
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL || executionNeed == ExecutionNeed.AMBIGUOUS) {
            return EvidenceRequirement.NONE;
        }
        if (primaryIntent == null) {
            return EvidenceRequirement.NONE;
        }
        return switch (primaryIntent) {
            case DIAGNOSE, MINE -> EvidenceRequirement.STRICT;
            case ANALYZE, COMPARE, RECOMMEND, QUALITY_ASSESS ->
                    (deliverables.stream().anyMatch(DeliverableType::isEvidenceLike)
                            || deliverables.contains(DeliverableType.REPORT))
                            ? EvidenceRequirement.BASIC
                            : EvidenceRequirement.NONE;
            default -> EvidenceRequirement.NONE;
        };
    }

    /**
     * Maps the workflow, after any knowledge-first override, to how data is approached; a null or
     * unlisted workflow falls back to SCHEMA_FIRST, and multi-step analysis is HYBRID only when no
     * table is named.
     */
    private DataAccessMode inferDataAccessMode(WorkflowType workflow, RoutingContext context) {
        if (workflow == null) {
            return DataAccessMode.SCHEMA_FIRST;
        }
        return switch (workflow) {
            case DIRECT_QUERY -> DataAccessMode.QUERY_FIRST;
            case SCHEMA_FIRST_QUERY -> DataAccessMode.SCHEMA_FIRST;
            case MULTI_STEP_ANALYSIS -> context.hasExplicitTableName()
                    ? DataAccessMode.SCHEMA_FIRST
                    : DataAccessMode.HYBRID;
            case KNOWLEDGE_FIRST_QUERY -> DataAccessMode.KNOWLEDGE_FIRST;
            default -> DataAccessMode.SCHEMA_FIRST;
        };
    }

    /**
     * Any goal containing one of these write verbs as a substring needs approval, even in a
     * question such as "how does update work"; the check does not look at intent or workflow.
     */
    private MutationRisk inferMutationRisk(String goal) {
        if (goal == null) {
            return MutationRisk.READ_ONLY;
        }
        String lower = goal.toLowerCase();
        if (lower.contains("修改") || lower.contains("更新") || lower.contains("删除")
                || lower.contains("插入") || lower.contains("update")
                || lower.contains("delete") || lower.contains("insert")) {
            return MutationRisk.APPROVAL_REQUIRED;
        }
        return MutationRisk.READ_ONLY;
    }

    /**
     * Checks run in order and the first match wins: schema-only without report, evidence or table
     * gives A; chart-only visualisation gives C; reports or analytical, diagnostic, recommending,
     * quality or mining intents give B; everything else gives A.
     */
    private LegacyTaskType inferLegacyType(PrimaryIntent primaryIntent, Set<DeliverableType> deliverables,
                                           ExecutionNeed executionNeed) {
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL
                && !deliverables.contains(DeliverableType.REPORT)
                && !deliverables.contains(DeliverableType.EVIDENCE_SET)
                && !deliverables.contains(DeliverableType.TABLE)) {
            return LegacyTaskType.A;
        }
        if (primaryIntent == PrimaryIntent.VISUALIZE
                && !deliverables.contains(DeliverableType.REPORT)
                && !deliverables.contains(DeliverableType.EVIDENCE_SET)
                && !deliverables.contains(DeliverableType.QUALITY_SCORECARD)
                && !deliverables.contains(DeliverableType.ANOMALY_LIST)
                && !deliverables.contains(DeliverableType.MINING_FINDINGS)) {
            return LegacyTaskType.C;
        }
        if (deliverables.contains(DeliverableType.REPORT)
                || primaryIntent == PrimaryIntent.ANALYZE
                || primaryIntent == PrimaryIntent.DIAGNOSE
                || primaryIntent == PrimaryIntent.RECOMMEND
                || primaryIntent == PrimaryIntent.QUALITY_ASSESS
                || primaryIntent == PrimaryIntent.MINE) {
            return LegacyTaskType.B;
        }
        return LegacyTaskType.A;
    }

    /**
     * Starts from LoopBudget.defaults and overrides only some fields per tier: 8 iterations for
     * schema-only and chart-only goals, 24 for deep, diagnosis or mining, 18 for analytical
     * intents, and 10 otherwise.
     */
    private LoopBudget inferLoopBudget(PrimaryIntent primaryIntent, Set<DeliverableType> deliverables,
                                       ReasoningDepth reasoningDepth, ExecutionNeed executionNeed) {
        LoopBudget budget = LoopBudget.defaults();
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL) {
            budget.setMaxIterations(8);
            budget.setStagnationThreshold(1);
            budget.setMaxFinishAttempts(2);
            return budget;
        }
        // Applies only when the deliverables are exactly ANSWER and CHART; any extra item, such as
        // SQL from the word "sql" in the goal, drops the goal to a later tier.
        if (primaryIntent == PrimaryIntent.VISUALIZE
                && deliverables.equals(EnumSet.of(DeliverableType.ANSWER, DeliverableType.CHART))) {
            budget.setMaxIterations(8);
            budget.setStagnationThreshold(1);
            budget.setMaxFinishAttempts(2);
            return budget;
        }
        // Only this tier also raises the same-action and same-SQL failure retries to 3, giving
        // long investigations room to recover from repeated errors.
        if (reasoningDepth == ReasoningDepth.DEEP
                || primaryIntent == PrimaryIntent.DIAGNOSE
                || primaryIntent == PrimaryIntent.MINE) {
            budget.setMaxIterations(24);
            budget.setMaxSameActionRetries(3);
            budget.setMaxSameSqlFailures(3);
            budget.setMaxFinishAttempts(4);
            budget.setStagnationThreshold(3);
            return budget;
        }
        if (primaryIntent != null && primaryIntent.isAnalytical()) {
            budget.setMaxIterations(18);
            budget.setMaxFinishAttempts(3);
            budget.setStagnationThreshold(2);
            return budget;
        }
        budget.setMaxIterations(10);
        budget.setStagnationThreshold(1);
        return budget;
    }

    private boolean isAllowDirectAnswer(Set<DeliverableType> deliverables, CompletionPolicyType completionPolicy) {
        // Direct answers are allowed when ANSWER is the sole deliverable or the completion policy
        // is ANSWER_COMPLETE, so a schema-only goal with a SQL deliverable still qualifies.
        return deliverables.equals(EnumSet.of(DeliverableType.ANSWER))
                || completionPolicy == CompletionPolicyType.ANSWER_COMPLETE;
    }

    private boolean needsStructuredSummary(PrimaryIntent primaryIntent, Set<DeliverableType> deliverables,
                                           ExecutionNeed executionNeed) {
        // For schema-only goals only a report, chart or SQL deliverable calls for a structured
        // summary; evidence-style items are ignored because inferDeliverables strips them for this
        // need.
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL) {
            return deliverables.contains(DeliverableType.REPORT)
                    || deliverables.contains(DeliverableType.CHART)
                    || deliverables.contains(DeliverableType.SQL);
        }
        return deliverables.contains(DeliverableType.REPORT)
                || deliverables.contains(DeliverableType.CHART)
                || deliverables.contains(DeliverableType.EVIDENCE_SET)
                || deliverables.contains(DeliverableType.QUALITY_SCORECARD)
                || deliverables.contains(DeliverableType.ANOMALY_LIST)
                || deliverables.contains(DeliverableType.MINING_FINDINGS)
                || (primaryIntent != null && primaryIntent.isAnalytical());
    }

    /**
     * Schema-only and ambiguous needs never require evidence, even when the evidence requirement
     * or deliverables would otherwise say so.
     */
    private boolean needsEvidence(Set<DeliverableType> deliverables, EvidenceRequirement evidenceRequirement,
                                  ExecutionNeed executionNeed) {
        if (executionNeed == ExecutionNeed.SCHEMA_ONLY_SQL || executionNeed == ExecutionNeed.AMBIGUOUS) {
            return false;
        }
        return evidenceRequirement.requiresEvidence()
                || deliverables.contains(DeliverableType.EVIDENCE_SET)
                || deliverables.contains(DeliverableType.QUALITY_SCORECARD)
                || deliverables.contains(DeliverableType.ANOMALY_LIST)
                || deliverables.contains(DeliverableType.MINING_FINDINGS);
    }

    /** English greeting/help cues, matched only as whole words. */
    private static final Pattern ENGLISH_META_CUE_PATTERN =
            Pattern.compile("(?<![a-z])(hello|hi|hey|help)(?![a-z])");

    /**
     * Decides whether SQL must actually run, using ordered early exits followed by a score
     * comparison. The order is meta chit-chat, strict SQL-only phrases, the explicit execution
     * detector, pure join guidance, bare SQL advice, then recommend or diagnose without data cues.
     * Because strict SQL-only phrases are checked before the detector, an explicit "只生成sql" wins
     * over it.
     */
    private ExecutionNeed inferExecutionNeed(String goal, IntentResult intent, WorkflowResult workflow,
                                             RoutingContext context) {
        // A null goal becomes an empty string, so every containsAny test below is false and
        // scoring leaves schemaOnlyScore at 0, giving EXECUTE_SQL_REQUIRED unless an intent rule
        // fires first.
        String lowerGoal = goal != null ? goal.toLowerCase(Locale.ROOT) : "";

        // ── Fast exit: meta/chitchat — but NOT if goal has data/SQL cues ──
        boolean conversationalMetaCue = containsAny(lowerGoal,
                "你好", "您好",
                "早上好", "下午好", "晚上好",
                "支持什么", "支持哪些", "你会什么", "你能做什么", "有哪些能力", "怎么用",
                "帮助", "介绍一下", "自我介绍", "你是谁")
                || ENGLISH_META_CUE_PATTERN.matcher(lowerGoal).find();
        // "表" matches any word containing it, such as "表格", so a greeting that mentions a table
        // still goes on to normal routing.
        boolean hasSqlOrDataCue = containsAny(lowerGoal, "sql", "查询", "分析", "统计", "表", "字段", "分区",
                "数据", "执行", "跑", "join", "schema", "maxcompute", "odps");
        // Meta or chitchat goals with no data cue are routed as SCHEMA_ONLY_SQL, so no query runs.
        // Reasoning depth and evidence become NONE and completion is ANSWER_COMPLETE. English cues
        // such as "hi" match only as whole words; the other cues match by substring.
        if (conversationalMetaCue && !hasSqlOrDataCue) {
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }

        int schemaOnlyScore = 0;
        int executeScore = 0;

        // ── SQL-advice phrases ──
        boolean hasSqlAdviceCue = containsAny(lowerGoal, "sql建议", "sql 建议", "生成sql", "生成 sql",
                "给出sql", "给出 sql", "写sql", "写 sql", "关联分析sql", "关联分析的sql",
                "sql 语句", "只要sql", "仅需sql", "只生成sql", "只生成 sql");

        // ── Strict SQL-only phrases ──
        boolean hasStrictSqlOnlyCue = containsAny(lowerGoal,
                "只生成sql", "只生成 sql", "不需要执行查询", "无需执行查询", "不执行查询",
                "只要sql", "仅需sql", "仅输出sql", "仅输出 sql");

        // ── Negation / refusal phrases for execution ──
        boolean hasNegatedExecution = containsAny(lowerGoal,
                "不需要执行", "无需执行", "不执行查询", "不用执行");
        // The detector reads the original, not lower-cased, goal.
        boolean hasExplicitSqlExecutionIntent = ExplicitSqlExecutionDetector.hasExplicitExecutionIntent(goal);

        // ── Join-guidance and execution-intent detectors ──
        boolean hasJoinGuidanceCue = containsAny(lowerGoal,
                "怎么 join", "如何 join", "join key", "join keys", "join顺序", "join 顺序", "join order",
                "join方式", "join 方式", "怎么关联", "如何关联", "关联键", "关联路径");
        // This list differs from hasExecutionCue only by lacking "执行查询", so phrases such as
        // "不需要执行查询" do not count as positive execution intent through that word.
        boolean hasPositiveExecutionIntent = containsAny(lowerGoal,
                "查询", "统计", "计算", "找出", "比较", "输出分析洞察", "输出洞察", "识别",
                "筛选", "top5", "top 5", "top3", "top 3",
                "跑一下", "跑数", "返回结果", "查询结果", "实际数据",
                "验证", "证明", "交集");
        boolean hasExecutionCue = containsAny(lowerGoal,
                "查询", "统计", "计算", "找出", "比较", "输出分析洞察", "输出洞察", "识别",
                "筛选", "top5", "top 5", "top3", "top 3", "执行查询", "跑一下", "跑数",
                "返回结果", "查询结果", "实际数据",
                "验证", "证明", "交集");
        // Year prefixes, sort words, thresholds and ad metrics mark a concrete data request; any
        // of them blocks hard rules 1 to 3.
        boolean hasConstraintCue = containsAny(lowerGoal,
                "2024-", "2025-", "2026-", "排序", "降序", "升序", "阈值", "ctr", "cvr", "cpc", "roi");
        boolean hasInsightCue = containsAny(lowerGoal,
                "原因", "归因", "洞察", "结论", "优化方向", "建议",
                "recommend", "insight", "conclusion");

        // Hard rule 1: strict SQL-only cues without execution intent or constraints
        if (hasStrictSqlOnlyCue
                && (hasNegatedExecution || !hasPositiveExecutionIntent)
                && !hasConstraintCue) {
            // The negation test exists because phrases like "不执行查询" contain "查询", which sets
            // hasPositiveExecutionIntent; checking hasNegatedExecution first lets the strict rule
            // still fire for such goals.
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }

        if (hasExplicitSqlExecutionIntent) {
            return ExecutionNeed.EXECUTE_SQL_REQUIRED;
        }

        // Hard rule 2: pure join-guidance ("怎么 join / join 顺序 / 关联路径") without any
        // execution cue or constraint is a planning question, not a data question.
        if (hasJoinGuidanceCue && !hasExecutionCue && !hasConstraintCue) {
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }

        // Hard rule 3: an explicit SQL-advice phrase without execution, constraint or insight
        // cue defaults to SCHEMA_ONLY_SQL.
        if (hasSqlAdviceCue
                && !hasExecutionCue
                && !hasConstraintCue
                && !hasInsightCue) {
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }

        // Scoring weights: SQL-writing phrases add 3 and strict SQL-only phrases add 5 to the
        // schema side. Analysis verbs add 3, execution words 4, and constraint words 1 to the
        // execute side. A named table, an analytical intent, a multi-step workflow and each cue
        // combination add 1 or 2 more.
        if (containsAny(lowerGoal,
                "sql建议", "sql 建议", "生成sql", "生成 sql", "给出sql", "给出 sql",
                "写sql", "写 sql", "sql 语句", "关联分析的sql", "输出对应 sql", "输出对应sql")) {
            schemaOnlyScore += 3;
        }
        if (containsAny(lowerGoal,
                "只生成sql", "只生成 sql", "不需要执行查询", "无需执行查询", "不执行查询", "只要sql", "仅需sql", "仅输出 sql")) {
            schemaOnlyScore += 5;
        }
        if (containsAny(lowerGoal, "sql方案", "sql 方案")) {
            schemaOnlyScore += 1;
        }
        if (containsAny(lowerGoal,
                "统计", "计算", "找出", "比较", "输出分析洞察", "输出洞察", "识别", "筛选", "top5", "top 5", "top3", "top 3")) {
            executeScore += 3;
        }
        if (containsAny(lowerGoal, "执行查询", "跑一下", "跑数", "返回结果", "查询结果", "实际数据", "验证", "证明", "交集")) {
            executeScore += 4;
        }
        // Unlike hasConstraintCue, this list includes "按", so a phrase like "按天" raises
        // executeScore without blocking the hard rules above.
        if (containsAny(lowerGoal, "2024-", "2025-", "2026-", "按", "排序", "降序", "升序", "ctr", "cvr", "cpc", "roi")) {
            executeScore += 1;
        }
        if (context != null && context.hasExplicitTableName()) {
            executeScore += 1;
        }
        if (intent != null && intent.getPrimary() != null && intent.getPrimary().isAnalytical()) {
            executeScore += 1;
        }
        if (workflow != null && workflow.getType() == WorkflowType.MULTI_STEP_ANALYSIS) {
            executeScore += 1;
        }
        // Example: "只生成sql，按ctr降序" skips hard rule 1 because ctr and 降序 are constraints. It then
        // scores schema 3 (生成sql) + 5 (只生成sql) = 8 against execute 1, with no table, analytical
        // intent or multi-step workflow, so the gap of 7 yields SCHEMA_ONLY_SQL.
        if (hasExecutionCue && (hasConstraintCue || hasInsightCue)) {
            executeScore += 2;
        }

        // Recommendations / diagnoses without explicit execution intent, positive execution
        // cue or constraint are answered without running SQL.
        if (intent != null
                && (intent.getPrimary() == PrimaryIntent.RECOMMEND
                     || intent.getPrimary() == PrimaryIntent.DIAGNOSE)
                && !hasExplicitSqlExecutionIntent
                && !hasPositiveExecutionIntent && !hasConstraintCue) {
            log.debug("[RoutingOrchestrator] RECOMMEND/DIAGNOSE without data cue, returning SCHEMA_ONLY_SQL");
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }

        // With no schema-side cue at all, execution is the default; otherwise a lead of 2 or more
        // decides, and a gap of 0 or 1 is AMBIGUOUS, which later zeroes reasoning depth and
        // evidence.
        if (schemaOnlyScore == 0) {
            return ExecutionNeed.EXECUTE_SQL_REQUIRED;
        }
        if (schemaOnlyScore - executeScore >= 2) {
            return ExecutionNeed.SCHEMA_ONLY_SQL;
        }
        if (executeScore - schemaOnlyScore >= 2) {
            return ExecutionNeed.EXECUTE_SQL_REQUIRED;
        }
        return ExecutionNeed.AMBIGUOUS;
    }

    /**
     * Null or blank text never matches, and the loop stops at the first keyword found; matching is
     * case-sensitive, so callers pass lower-cased text when keywords are lower-case.
     */
    private boolean containsAny(String text, String... keywords) {
        if (text == null || text.isBlank()) {
            return false;
        }
        for (String keyword : keywords) {
            if (text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private int resolveRequiredChartCount(String goal, TaskProfile profile) {
        if (profile == null || !profile.hasDeliverable(DeliverableType.CHART)) {
            return 1;
        }
        return extractRequiredChartCount(goal);
    }

    /**
     * Matches a number from 2 to 10 only when it is directly followed by an optional measure word
     * (个, 张, 幅), an optional 配套, and a chart word. Example: "生成3张图表" yields 3; "1个图" does not
     * match and falls through.
     */
    private static final Pattern CHART_COUNT_PATTERN =
            Pattern.compile("([2-9]|10)(?=(个|张|幅)?(配套)?(图表|可视化|图))");

    /**
     * These lists cover counts written with Chinese numerals, and the "2个配套" entry, which has no
     * chart word for the pattern's lookahead to match.
     */
    private static final String[] TWO_CHART_WORDS = {
            "两个图", "2个图", "两张图", "2张图", "两幅图", "2幅图",
            "两个可视化", "2个可视化", "两个配套图表", "2个配套图表", "2个配套"
    };

    private static final String[] THREE_CHART_WORDS = {
            "三个图", "3个图", "三张图", "3张图",
            "三个可视化", "3个可视化", "三个配套图表", "3个配套图表"
    };

    private int extractRequiredChartCount(String goal) {
        if (goal == null || goal.isBlank()) {
            return 1;
        }
        // All whitespace is removed first, so "3 张 图" matches the pattern and the word lists like
        // "3张图".
        String normalized = goal.replaceAll("\\s+", "");

        // The numeric pattern is tried before the word lists, so "3张图" returns 3 from the regex;
        // among the word lists, two is checked before three, so a goal containing both returns 2.
        Matcher digitMatcher = CHART_COUNT_PATTERN.matcher(normalized);
        if (digitMatcher.find()) {
            return Integer.parseInt(digitMatcher.group(1));
        }

        for (String word : TWO_CHART_WORDS) {
            if (normalized.contains(word)) {
                return 2;
            }
        }
        for (String word : THREE_CHART_WORDS) {
            if (normalized.contains(word)) {
                return 3;
            }
        }
        return 1;
    }

    /**
     * 计算任务复杂度
     *
     * @param goal 用户目标
     * @return 复杂度分数（0-10）
     */
    private int calculateComplexity(String goal) {
        // Each of the eight keywords adds 2 once, however often it appears, and a relation or join
        // cue adds 2 more; "对比" therefore counts twice. The total is capped at 10.
        if (goal == null) {
            return 0;
        }
        int complexity = 0;
        String lower = goal.toLowerCase();

        // 关键词因素（每个复杂关键词加2分）
        String[] complexKeywords = {"分析", "对比", "报告", "总结", "趋势", "归因", "异常", "诊断"};
        for (String keyword : complexKeywords) {
            if (lower.contains(keyword)) {
                complexity += 2;
            }
        }

        // 多步骤因素
        if (lower.contains("关联") || lower.contains("join") || lower.contains("对比")) {
            complexity += 2;
        }

        return Math.min(complexity, 10);
    }
}
