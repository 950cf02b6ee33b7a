package com.mivelor.server.agent.core.tools;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowType;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic active-tool-set policy.
 *
 * <p>Builds a compact base toolset plus dynamic extras derived from:
 * <ul>
 *   <li>current pending plan step tool</li>
 *   <li>no-plan fallback intent ({@code query}, {@code chart}, {@code report})</li>
 *   <li>recently-called penalty (Core tools and the current step tool are never penalised)</li>
 *   <li>the completion contract's allowed tools, if any</li>
 * </ul>
 *
 * <p>Pure function of (context, registry, purpose, recentCalls) — no IO,
 * no side effects.</p>
 */
public class ToolActivationService {

    private static final Logger log = LoggerFactory.getLogger(ToolActivationService.class);

    /**
     * Core tools every round can see. Order is the stable priority used when
     * ordering the active set.
     */
    private static final List<String> CORE_TOOLS = List.of(
            "executeQuery",
            "getMultiTableSchema",
            "finish",
            "plan",
            "listSessionArchive",
            "readSessionArchive",
            "grepSessionArchive");

    /** Plan step → extra tools worth exposing in <em>addition</em> to Core. */
    private static final List<String> EXECUTE_QUERY_STEP_ADDITIONS = List.of(
            "searchSqlKnowledge");
    /**
     * Used when the step tool is getTableSchema or getMultiTableSchema.
     */
    private static final List<String> GROUNDING_STEP_ADDITIONS = List.of(
            "getTableSchema",
            "getTablePartitions");

    /**
     * No-plan fallback: when the current step tool is {@code null}, these are
     * the light-touch additions per inferred intent.
     */
    private static final List<String> NO_PLAN_QUERY_EXTRAS = List.of(
            "searchSqlKnowledge");
    /**
     * Used when no intent is inferred or the intent has no case of its own.
     */
    private static final List<String> NO_PLAN_EXPLORE_EXTRAS = List.of(
            "searchSqlKnowledge",
            "listTables",
            "getTableSchema");

    private final SkillRegistry skillRegistry;

    public ToolActivationService(SkillRegistry skillRegistry) {
        this.skillRegistry = skillRegistry;
    }

    /**
     * Returns the immutable {@link #CORE_TOOLS} list.
     */
    public List<String> coreTools() {
        return CORE_TOOLS;
    }

    /**
     * Activate the tool set for a single ReAct round.
     *
     * @param context               current agent context (may be null)
     * @param purpose               {@link ActivationPurpose} of this call (null means NORMAL)
     * @param recentlyCalledTools   tools to throttle this round
     * @param candidateToolForRepair for {@link ActivationPurpose#REPAIR}, force
     *                              this tool into the result if it is registered
     * @return an {@link ActiveToolSet} — never null.
     */
    public ActiveToolSet activate(AgentContext context,
                                  ActivationPurpose purpose,
                                  Set<String> recentlyCalledTools,
                                  String candidateToolForRepair) {
        // The registry list is deduplicated in its original order. Without a registry, no tool
        // counts as registered.
        List<String> registered = skillRegistry != null ? skillRegistry.getAvailableSkills() : Collections.emptyList();
        Set<String> registeredSet = new LinkedHashSet<>(registered);

        if (purpose == null) {
            purpose = ActivationPurpose.NORMAL;
        }
        // The switch covers every purpose without a default, so adding a constant needs a new
        // branch here.
        return switch (purpose) {
            case REPAIR -> activateForRepair(registeredSet, candidateToolForRepair);
            case NORMAL -> activateForNormal(context, registeredSet, recentlyCalledTools);
        };
    }

    private ActiveToolSet activateForRepair(Set<String> registeredSet, String candidate) {
        // REPAIR: Core ∩ registered + candidate. No throttle.
        LinkedHashSet<String> bag = new LinkedHashSet<>();
        for (String c : CORE_TOOLS) {
            if (registeredSet.contains(c)) {
                bag.add(c);
            }
        }
        // An unregistered candidate is dropped but still appears in the reason tag, for example
        // "repair:foo".
        if (candidate != null && registeredSet.contains(candidate)) {
            bag.add(candidate);
        }
        // If still empty, fall back to everything we have.
        if (bag.isEmpty()) {
            bag.addAll(registeredSet);
        }
        List<String> ordered = stableOrder(bag);
        // REPAIR always uses the REPAIR schema level, whatever the task profile.
        return new ActiveToolSet(ordered, ordered.contains("finish"), candidate != null ? "repair:" + candidate : "repair", ToolSchemaLevel.REPAIR);
    }

    private ActiveToolSet activateForNormal(AgentContext context,
                                            Set<String> registeredSet,
                                            Set<String> recentlyCalledTools) {
        LinkedHashSet<String> bag = new LinkedHashSet<>();

        // 1) Core — always present if registered.
        for (String c : CORE_TOOLS) {
            if (registeredSet.contains(c)) {
                bag.add(c);
            }
        }

        // 2) Plan step / no-plan fallback — dynamic extras.
        String stepTool = currentPendingStepTool(context);
        String reasonTag;
        // Priority: pending step tool, then plan-first for analytical profiles, then plan-first
        // for selected domains, then goal keywords.
        if (stepTool != null) {
            appendStepTools(bag, registeredSet, stepTool);
            reasonTag = "plan_step:" + stepTool;
        } else if (requiresInitialPlan(context) && registeredSet.contains("plan")) {
            // Clearing drops Core too, so this round offers only plan. The penalty below never
            // removes plan because it is a Core tool.
            bag.clear();
            bag.add("plan");
            reasonTag = "no_plan_complex:plan_first";
        } else if (hasSelectedDomains(context) && context.getPlan() == null && registeredSet.contains("plan")) {
            // Domain nodes are selected but no plan exists yet: expose only `plan`.
            bag.clear();
            bag.add("plan");
            reasonTag = "selected_domains_no_plan:plan_first";
        } else {
            String intent = inferIntent(context);
            appendIntentTools(bag, registeredSet, intent);
            reasonTag = intent != null ? "no_plan_intent:" + intent : "no_plan_explore";
        }

        // 3) Recently-called penalty (never on Core, never on the current step tool).
        if (recentlyCalledTools != null && !recentlyCalledTools.isEmpty()) {
            LinkedHashSet<String> filtered = new LinkedHashSet<>();
            for (String t : bag) {
                // A tool survives if it is Core, is the current step tool, or was not called
                // recently.
                if (CORE_TOOLS.contains(t) || (stepTool != null && stepTool.equals(t)) || !recentlyCalledTools.contains(t)) {
                    filtered.add(t);
                }
            }
            // Only apply the penalty when it leaves at least one tool (if the bag had any).
            if (filtered.size() >= Math.min(1, bag.size())) {
                bag = filtered;
            }
        }

        // 4) Degenerate guard: if we ended up empty, fall back to registered Core,
        //    then to everything registered.
        if (bag.isEmpty()) {
            for (String c : CORE_TOOLS) {
                if (registeredSet.contains(c)) {
                    bag.add(c);
                }
            }
            if (bag.isEmpty()) {
                bag.addAll(registeredSet);
            }
        }

        List<String> ordered = stableOrder(bag);
        // The level comes from the task profile, not from the selected tools.
        ToolSchemaLevel level = pickSchemaLevel(context);
        // Narrow the active set to the completion contract's allowed tools, if any.
        java.util.Set<String> contractAllowed = context != null && context.getCompletionContract() != null
                ? context.getCompletionContract().getAllowedTools()
                : null;
        // An empty or missing contract set means no narrowing. When narrowing happens, the order
        // above is discarded and rebuilt.
        if (contractAllowed != null && !contractAllowed.isEmpty()) {
            boolean hadPlan = bag.contains("plan");
            bag.retainAll(contractAllowed);
            if (bag.isEmpty()) {
                bag.add("finish"); // safety: an empty active set is worse than a finish-only set
            }
            // Keep `plan` if it was active before narrowing.
            if (hadPlan && !bag.contains("plan") && registeredSet.contains("plan")) {
                // So plan can remain even when the contract does not allow it.
                bag.add("plan");
            }
            ordered = stableOrder(bag);
        }
        return new ActiveToolSet(ordered, ordered.contains("finish"), reasonTag, level);
    }

    private ToolSchemaLevel pickSchemaLevel(AgentContext context) {
        // A missing context or profile gives L1_COMPACT. Analysis workflows and REPORT or CHART
        // deliverables get L2_FULL.
        if (context == null) {
            return ToolSchemaLevel.L1_COMPACT;
        }
        var profile = context.getTaskProfile();
        if (profile == null) {
            // Conservative default: no profile → not enough signal to escalate.
            return ToolSchemaLevel.L1_COMPACT;
        }
        // Full descriptions for analytical workflows or REPORT/CHART deliverables.
        WorkflowType wf = profile.getWorkflow();
        if (wf != null && wf.isAnalysisWorkflow()) {
            return ToolSchemaLevel.L2_FULL;
        }
        if (profile.hasDeliverable(DeliverableType.REPORT)
                || profile.hasDeliverable(DeliverableType.CHART)) {
            return ToolSchemaLevel.L2_FULL;
        }
        return ToolSchemaLevel.L1_COMPACT;
    }

    private void appendStepTools(LinkedHashSet<String> bag, Set<String> registeredSet, String stepTool) {
        // The step tool is added only if registered, but its companions are still chosen by its
        // name.
        if (registeredSet.contains(stepTool)) {
            bag.add(stepTool);
        }
        switch (stepTool) {
            case "executeQuery", "generateSQL", "executeSqlSnippet" -> addAllIfPresent(bag, registeredSet,
                    EXECUTE_QUERY_STEP_ADDITIONS);
            case "getTableSchema", "getMultiTableSchema" -> addAllIfPresent(bag, registeredSet,
                    GROUNDING_STEP_ADDITIONS);
            case "generateChart", "saveReport", "generateReport", "finish" -> {
                // Leaf-like tools: don't suggest companions.
            }
            default -> {
                // Unknown step tool — expose Core + the tool itself only.
                log.debug("[ToolActivation] unknown step tool '{}', exposing Core + tool only", stepTool);
            }
        }
    }

    private void appendIntentTools(LinkedHashSet<String> bag, Set<String> registeredSet, String intent) {
        // No intent gets the broader explore extras.
        if (intent == null) {
            addAllIfPresent(bag, registeredSet, NO_PLAN_EXPLORE_EXTRAS);
            return;
        }
        switch (intent) {
            case "query" -> addAllIfPresent(bag, registeredSet, NO_PLAN_QUERY_EXTRAS);
            // chart and report each add a single tool, with no search tool.
            case "chart" -> {
                if (registeredSet.contains("generateChart")) {
                    bag.add("generateChart");
                }
            }
            case "report" -> {
                if (registeredSet.contains("saveReport")) {
                    bag.add("saveReport");
                }
            }
            default -> addAllIfPresent(bag, registeredSet, NO_PLAN_EXPLORE_EXTRAS);
        }
    }

    private void addAllIfPresent(LinkedHashSet<String> bag, Set<String> registeredSet, List<String> names) {
        for (String t : names) {
            if (registeredSet.contains(t)) {
                bag.add(t);
            }
        }
    }

    private String currentPendingStepTool(AgentContext context) {
        if (context == null) {
            return null;
        }
        ExecutionPlan plan = context.getPlan();
        if (plan == null) {
            return null;
        }
        List<ExecutionPlan.PlanStep> steps = plan.getSteps();
        if (steps == null || steps.isEmpty()) {
            return null;
        }
        // Only the first pending or running step counts. If its tool is blank, later steps are not
        // consulted and null is returned.
        for (ExecutionPlan.PlanStep step : steps) {
            String status = step.getStatus();
            if ("pending".equals(status) || "running".equals(status)) {
                String tool = step.getTool();
                // Trimmed so surrounding whitespace does not defeat the name matching in
                // appendStepTools.
                return tool == null || tool.isBlank() ? null : tool.trim();
            }
        }
        return null;
    }

    private boolean requiresInitialPlan(AgentContext context) {
        // Applies only before any plan exists. A CHART deliverable opts out even when the intent
        // is analytical.
        if (context == null || context.getPlan() != null) {
            return false;
        }
        TaskProfile profile = context.getTaskProfile();
        if (profile == null) {
            return false;
        }
        if (profile.hasDeliverable(DeliverableType.CHART)) {
            return false;
        }

        PrimaryIntent primaryIntent = profile.getPrimaryIntent();
        if (primaryIntent != null && primaryIntent.isAnalytical()) {
            return true;
        }

        WorkflowType workflow = profile.getWorkflow();
        return workflow != null && workflow.isAnalysisWorkflow();
    }

    /** True when the context carries a non-empty {@code selectedDomains} list. */
    @SuppressWarnings("unchecked")
    private boolean hasSelectedDomains(AgentContext context) {
        if (context == null) return false;
        Object domains = context.get("selectedDomains");
        // Anything other than a non-empty List, including other collection types, counts as no
        // selection.
        if (domains instanceof java.util.List) {
            return !((java.util.List<?>) domains).isEmpty();
        }
        return false;
    }

    private String inferIntent(AgentContext context) {
        if (context == null) {
            return null;
        }
        String goal = context.getGoal();
        if (goal == null || goal.isBlank()) {
            return null;
        }
        // Lowercasing only affects the Latin keywords. Checks run in order, so a goal matching
        // both chart and report keywords yields "chart", e.g. "sales report chart".
        String g = goal.toLowerCase();
        // Cheap keyword heuristics — keeps this deterministic (no LLM call here).
        if (g.contains("图表") || g.contains("chart") || g.contains("绘制") || g.contains("可视化")) {
            return "chart";
        }
        if (g.contains("报告") || g.contains("report")) {
            return "report";
        }
        if (g.contains("查询") || g.contains("查看") || g.contains("统计") || g.contains("select")
                || g.contains("多少") || g.contains("数量") || g.contains("count")) {
            return "query";
        }
        return null;
    }

    /** Core first in CORE_TOOLS order, then the rest sorted alphabetically. */
    private List<String> stableOrder(Set<String> tools) {
        // Example: {saveReport, finish, executeQuery, getTableSchema} becomes [executeQuery,
        // finish, getTableSchema, saveReport].
        List<String> out = new ArrayList<>(tools.size());
        for (String core : CORE_TOOLS) {
            if (tools.contains(core)) {
                out.add(core);
            }
        }
        // Append remaining tools.
        List<String> rest = tools.stream()
                .filter(t -> !CORE_TOOLS.contains(t))
                .sorted() // alphabetical: stable + predictable across rounds
                .collect(Collectors.toList());
        out.addAll(rest);
        return out;
    }
}
