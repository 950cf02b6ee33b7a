/*
 * Turns a task profile and the current execution plan into a completion contract: required and
 * optional deliverables, evidence, workflow, finish preconditions, stop conditions and two
 * whitelists, one of tool names and one of capability codes. Tool names are widened into families
 * by expandAllowedToolDescriptor, so allowing one tool admits its relatives. Capability codes come
 * from resolveCapabilityCodesForTool, which inspects executeQuery arguments to tell read-only SQL
 * from writing SQL. The static isToolAllowed and isCapabilityAllowed checks reuse those same two
 * mappings, so a contract built here and a later permission check agree on what each name means.
 */
package com.mivelor.server.agent.core.contract;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Builds {@link CompletionContract} from {@link TaskProfile} and plan metadata.
 */
@Component
public class CompletionContractBuilder {

    /**
     * The two schema readers are treated as interchangeable: expandAllowedToolDescriptor returns
     * this set for either name, so allowing one allows the other.
     */
    private static final Set<String> SCHEMA_TOOL_FAMILY = Set.of(
            "getTableSchema",
            "getMultiTableSchema"
    );

    /**
     * Default tool whitelist for every non-null workflow, and the family that SQL, listing and
     * cognitive tool names widen into during whitelist checks.
     */
    private static final Set<String> QUERY_PREP_AND_EXECUTION_FAMILY = Set.of(
            "listProjects",
            "listTables",
            "getTableSchema",
            "getMultiTableSchema",
            "getTablePartitions",
            "getTableStatistics",
            "searchSqlKnowledge",
            "executeSqlSnippet",
            "generateSQL",
            "executeQuery"
    );

    /**
     * Capability counterpart of the query family. It holds the read-only SQL execution code but
     * not SQL_EXECUTE_WRITE, so in a built contract write access can only come from a plan step
     * whose SQL is judged mutating.
     */
    private static final Set<String> QUERY_PREP_AND_EXECUTION_CAPABILITIES = Set.of(
            ToolCapability.CATALOG_LIST_PROJECTS.code(),
            ToolCapability.CATALOG_LIST_TABLES.code(),
            ToolCapability.SCHEMA_READ.code(),
            ToolCapability.PARTITION_INSPECT.code(),
            ToolCapability.SQL_SNIPPET_SEARCH.code(),
            ToolCapability.SQL_SNIPPET_EXECUTE.code(),
            ToolCapability.SQL_GENERATE.code(),
            ToolCapability.SQL_EXECUTE_READONLY.code()
    );

    /** Session archive tools, always added to the allowed tools */
    static final List<String> SESSION_ARCHIVE_TOOLS = List.of(
            "listSessionArchive", "readSessionArchive", "grepSessionArchive");

    /**
     * Word boundaries keep names such as UPDATED_AT from matching, because the letter after UPDATE
     * is a word character.
     */
    private static final Pattern WRITE_KEYWORD = Pattern.compile(
            "\\b(INSERT|UPDATE|DELETE|MERGE)\\b");

    /**
     * A null profile yields a bare contract with none of the setters applied. Otherwise every
     * field is filled, and the plan, taken from the context when present, feeds both the tool
     * whitelists and the SQL/TABLE finish preconditions.
     */
    public CompletionContract build(TaskProfile profile, AgentContext context) {
        CompletionContract contract = new CompletionContract();
        if (profile == null) {
            return contract;
        }
        contract.setRequiredDeliverables(profile.getDeliverables());
        contract.setRequiredEvidence(profile.getEvidenceRequirement());
        contract.setPreferredWorkflow(profile.getWorkflow());
        contract.setAllowedTools(resolveAllowedTools(profile, context));
        contract.setAllowedCapabilities(resolveAllowedCapabilities(profile, context));
        ExecutionPlan plan = context != null ? context.getPlan() : null;
        contract.setFinishPreconditions(resolveFinishPreconditions(profile, plan));
        contract.setStopConditions(resolveStopConditions(profile));
        contract.setOptionalDeliverables(resolveOptionalDeliverables(profile));
        contract.setForbiddenDeliverables(resolveForbiddenDeliverables(profile));
        // An absent legacy type or intent is passed as a null attribute value rather than skipped.
        contract.setAttribute("legacyType", profile.getLegacyType() != null ? profile.getLegacyType().code() : null);
        contract.setAttribute("primaryIntent", profile.getPrimaryIntent() != null ? profile.getPrimaryIntent().name() : null);
        contract.setRequiredChartCount(profile.getRequiredChartCount());
        return contract;
    }


    /**
     * Insertion order is kept: workflow defaults first, then each plan step widened into its
     * family, then plan, finish and the archive tools. The plan tool is added only when there is
     * no usable plan. A plan with a null step list counts as no plan, so the plan tool stays
     * available until steps exist.
     */
    private Set<String> resolveAllowedTools(TaskProfile profile, AgentContext context) {
        LinkedHashSet<String> allowedTools = new LinkedHashSet<>();
        addWorkflowDefaultTools(allowedTools, profile.getWorkflow());

        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (plan != null && plan.getSteps() != null) {
            for (ExecutionPlan.PlanStep s : plan.getSteps()) {
                allowedTools.addAll(expandAllowedToolDescriptor(s.getTool()));
            }
        } else {
            // plan 未绑定时加入 plan 工具
            allowedTools.add("plan");
        }

        // finish 始终可用
        allowedTools.add("finish");

        // 会话归档检索工具始终允许使用
        addSessionArchiveTools(allowedTools);
        return allowedTools;
    }

    private void addSessionArchiveTools(Set<String> tools) {
        tools.addAll(SESSION_ARCHIVE_TOOLS);
    }


    /**
     * Step args are passed along, so an executeQuery step whose SQL starts with INSERT contributes
     * the write code. Tools whose normalized name has no case in resolveCapabilityCodesForTool
     * yield no code, and isCapabilityAllowed lets such tools through, so nothing needs adding for
     * them here.
     */
    private Set<String> resolveAllowedCapabilities(TaskProfile profile, AgentContext context) {
        LinkedHashSet<String> allowedCapabilities = new LinkedHashSet<>();
        addWorkflowDefaultCapabilities(allowedCapabilities, profile.getWorkflow());

        ExecutionPlan plan = context != null ? context.getPlan() : null;
        if (plan != null && plan.getSteps() != null) {
            for (ExecutionPlan.PlanStep step : plan.getSteps()) {
                allowedCapabilities.addAll(resolveCapabilityCodesForTool(step.getTool(), step.getArgs()));
            }
        }
        allowedCapabilities.add(ToolCapability.RUN_FINISH.code());
        return allowedCapabilities;
    }

    /**
     * A null workflow adds nothing, which leaves the whitelist to plan steps and the always-added
     * tools. The three query workflows share the same family; any other workflow also gets
     * saveReport and generateChart.
     */
    private void addWorkflowDefaultTools(Set<String> allowedTools, WorkflowType workflow) {
        if (workflow == null) {
            return;
        }
        switch (workflow) {
            case DIRECT_QUERY -> {
                allowedTools.addAll(QUERY_PREP_AND_EXECUTION_FAMILY);
            }
            case SCHEMA_FIRST_QUERY -> {
                allowedTools.addAll(QUERY_PREP_AND_EXECUTION_FAMILY);
            }
            case KNOWLEDGE_FIRST_QUERY -> {
                // 知识检索 workflow 允许查 schema/生成 SQL/执行 SQL/搜索知识
                allowedTools.addAll(QUERY_PREP_AND_EXECUTION_FAMILY);
            }
            default -> {
                allowedTools.addAll(QUERY_PREP_AND_EXECUTION_FAMILY);
                allowedTools.add("saveReport");
                allowedTools.add("generateChart");
            }
        }
    }

    /**
     * Mirrors addWorkflowDefaultTools branch for branch. The report and chart write codes are
     * added only outside the three query workflows.
     */
    private void addWorkflowDefaultCapabilities(Set<String> allowedCapabilities, WorkflowType workflow) {
        if (workflow == null) {
            return;
        }
        switch (workflow) {
            case DIRECT_QUERY -> allowedCapabilities.addAll(QUERY_PREP_AND_EXECUTION_CAPABILITIES);
            case SCHEMA_FIRST_QUERY -> allowedCapabilities.addAll(QUERY_PREP_AND_EXECUTION_CAPABILITIES);
            case KNOWLEDGE_FIRST_QUERY -> allowedCapabilities.addAll(QUERY_PREP_AND_EXECUTION_CAPABILITIES);
            default -> {
                allowedCapabilities.addAll(QUERY_PREP_AND_EXECUTION_CAPABILITIES);
                allowedCapabilities.add(ToolCapability.ARTIFACT_REPORT_WRITE.code());
                allowedCapabilities.add(ToolCapability.ARTIFACT_CHART_WRITE.code());
            }
        }
    }

    /**
     * Two names match when their widened families overlap. For example, with allowed
     * {generateChart}, a request for executeQuery passes because generateChart widens to
     * {generateChart, executeQuery}. A blank request, or a null or empty whitelist, always passes,
     * so an empty contract restricts nothing.
     */
    public static boolean isToolAllowed(Set<String> allowedTools, String requestedTool) {
        if (requestedTool == null || requestedTool.isBlank()) {
            return true;
        }
        if (allowedTools == null || allowedTools.isEmpty()) {
            return true;
        }

        Set<String> requestedFamily = expandAllowedToolDescriptor(requestedTool);
        for (String allowed : allowedTools) {
            Set<String> allowedFamily = expandAllowedToolDescriptor(allowed);
            if (!Collections.disjoint(allowedFamily, requestedFamily)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes when any one requested code is in the whitelist. Tools that map to no code always
     * pass, as do blank requests and a null or empty whitelist. For executeQuery the code depends
     * on args, so when only the read-only code is allowed, the same tool passes for SELECT but
     * fails for DELETE.
     */
    public static boolean isCapabilityAllowed(
            Set<String> allowedCapabilities,
            String requestedTool,
            Map<String, Object> args) {
        if (requestedTool == null || requestedTool.isBlank()) {
            return true;
        }
        if (allowedCapabilities == null || allowedCapabilities.isEmpty()) {
            return true;
        }

        Set<String> requestedCapabilities = resolveCapabilityCodesForTool(requestedTool, args);
        if (requestedCapabilities.isEmpty()) {
            return true;
        }
        for (String capability : requestedCapabilities) {
            if (allowedCapabilities.contains(capability)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a tool name to the capability codes it uses; blank or unknown names give an empty set.
     * getTableStatistics counts as a schema read, and saveReport and generateReport share the
     * report write code.
     */
    public static Set<String> resolveCapabilityCodesForTool(String tool, Map<String, Object> args) {
        String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
        if (normalized == null || normalized.isBlank()) {
            return Set.of();
        }
        return switch (normalized) {
            case "listProjects" -> Set.of(ToolCapability.CATALOG_LIST_PROJECTS.code());
            case "listTables" -> Set.of(ToolCapability.CATALOG_LIST_TABLES.code());
            case "getTableSchema", "getMultiTableSchema", "getTableStatistics" ->
                    Set.of(ToolCapability.SCHEMA_READ.code());
            case "getTablePartitions" -> Set.of(ToolCapability.PARTITION_INSPECT.code());
            case "searchSqlKnowledge" -> Set.of(ToolCapability.SQL_SNIPPET_SEARCH.code());
            case "executeSqlSnippet" -> Set.of(ToolCapability.SQL_SNIPPET_EXECUTE.code());
            case "generateSQL" -> Set.of(ToolCapability.SQL_GENERATE.code());
            // Only executeQuery depends on its arguments: the SQL text decides between the write
            // and read-only execution codes. Missing SQL becomes an empty string and so counts as
            // read-only.
            case "executeQuery" -> {
                String sql = extractSql(args);
                boolean mutating = isMutatingSql(sql);
                yield Set.of(mutating ? ToolCapability.SQL_EXECUTE_WRITE.code() : ToolCapability.SQL_EXECUTE_READONLY.code());
            }
            case "generateChart" -> Set.of(ToolCapability.ARTIFACT_CHART_WRITE.code());
            case "saveReport", "generateReport" -> Set.of(ToolCapability.ARTIFACT_REPORT_WRITE.code());
            case "finish" -> Set.of(ToolCapability.RUN_FINISH.code());
            default -> Set.of();
        };
    }

    /**
     * Reads the sql argument and falls back to query only when sql is absent or null. Non-string
     * values are converted with String.valueOf, and null or empty args give an empty string.
     */
    private static String extractSql(Map<String, Object> args) {
        if (args == null || args.isEmpty()) {
            return "";
        }
        Object sql = args.get("sql");
        if (sql == null) {
            sql = args.get("query");
        }
        return sql != null ? String.valueOf(sql) : "";
    }

    /**
     * The leading keyword counts, after uppercasing and skipping leading comments and "SET ...;"
     * statements. Only SELECT, SHOW, DESC, EXPLAIN and VALUES are read-only, unless a later
     * statement after ';' is mutating; WITH or parenthesized statements are mutating if they
     * contain INSERT, UPDATE, DELETE or MERGE outside string literals. For example, "set a=1; insert into t" is mutating, while "SET a=1" with no ';' or
     * nothing after it is not.
     */
    private static boolean isMutatingSql(String sql) {
        if (sql == null) {
            return false;
        }
        // Uppercasing lets the keyword checks ignore case. The loop then peels off leading
        // comments and SET statements one at a time until some other text leads.
        String normalized = sql.strip().toUpperCase();
        while (true) {
            if (normalized.startsWith("--")) {
                int idx = normalized.indexOf('\n');
                // A line comment with no newline after it means nothing but the comment remains,
                // so the text is treated as not mutating.
                if (idx < 0) {
                    return false;
                }
                normalized = normalized.substring(idx + 1).strip();
            } else if (normalized.startsWith("/*")) {
                int idx = normalized.indexOf("*/", 2);
                if (idx < 0) {
                    return false;
                }
                normalized = normalized.substring(idx + 2).strip();
            } else if (normalized.startsWith("SET ")) {
                int idx = normalized.indexOf(';');
                if (idx < 0 || idx + 1 >= normalized.length()) {
                    return false;
                }
                normalized = normalized.substring(idx + 1).strip();
            } else {
                break;
            }
        }
        if (normalized.isEmpty()) {
            return false;
        }
        if (normalized.startsWith("SELECT")
                || normalized.startsWith("SHOW")
                || normalized.startsWith("DESC")
                || normalized.startsWith("EXPLAIN")
                || normalized.startsWith("VALUES")) {
            // Quoted literals are blanked first so a semicolon inside a string does not split the
            // statement. For example, SELECT 'a;b' FROM t; DELETE FROM t becomes SELECT '' FROM T;
            // DELETE FROM T, and the recursive call on the text after the first ';' finds DELETE
            // leading and returns true.
            String unquoted = normalized.replaceAll("'[^']*'", "''");
            int next = unquoted.indexOf(';');
            return next >= 0 && isMutatingSql(unquoted.substring(next + 1));
        }
        // CTEs and parenthesized queries are scanned whole for a write keyword outside literals.
        // So WITH x AS (SELECT 1) SELECT * FROM x is read-only, while a WITH clause feeding an
        // INSERT is mutating.
        if (normalized.startsWith("WITH") || normalized.startsWith("(")) {
            return WRITE_KEYWORD.matcher(normalized.replaceAll("'[^']*'", "''")).find();
        }
        // Any other leading word, such as CREATE, DROP or an unrecognized keyword, counts as
        // mutating.
        return true;
    }

    /**
     * Widens a tool name into the names it stands for in whitelist checks. The two schema readers
     * stand for each other; the SQL, listing and cognitive names stand for the whole query family;
     * generateChart also admits executeQuery; the two report tools stand for each other; anything
     * else stands for itself. The returned sets are immutable, so callers copy them, as
     * resolveAllowedTools does with addAll.
     */
    public static Set<String> expandAllowedToolDescriptor(String tool) {
        String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
        if (normalized == null || normalized.isBlank()) {
            return Set.of();
        }
        if (SCHEMA_TOOL_FAMILY.contains(normalized)) {
            return SCHEMA_TOOL_FAMILY;
        }
        if ("generateSQL".equals(normalized)
                || "executeQuery".equals(normalized)
                || "searchSqlKnowledge".equals(normalized)
                || "executeSqlSnippet".equals(normalized)) {
            return QUERY_PREP_AND_EXECUTION_FAMILY;
        }
        if (PlanStepSynchronizer.isCognitiveToolName(normalized)) {
            return QUERY_PREP_AND_EXECUTION_FAMILY;
        }
        if ("generateChart".equals(normalized)) {
            return Set.of("generateChart", "executeQuery");
        }
        if ("saveReport".equals(normalized) || "generateReport".equals(normalized)) {
            return Set.of("saveReport", "generateReport");
        }
        if ("finish".equals(normalized)) {
            return Set.of("finish");
        }
        if ("listProjects".equals(normalized) || "listTables".equals(normalized)) {
            return QUERY_PREP_AND_EXECUTION_FAMILY;
        }
        return Set.of(normalized);
    }

    /**
     * Precondition names are listed in the order of the checks, and with no deliverables the run
     * still needs answerReady. Evidence can be required either by an EVIDENCE_SET deliverable or
     * by the profile's evidence requirement.
     */
    private List<String> resolveFinishPreconditions(TaskProfile profile, ExecutionPlan plan) {
        List<String> preconditions = new ArrayList<>();
        Set<DeliverableType> deliverables = profile.getDeliverables();

        if (deliverables == null || deliverables.isEmpty()) {
            // 兜底：至少需要 answer
            preconditions.add("answerReady");
            return preconditions;
        }

        if (deliverables.contains(DeliverableType.ANSWER)) {
            preconditions.add("answerReady");
        }
        if (deliverables.contains(DeliverableType.REPORT)) {
            preconditions.add("reportSaved");
        }
        if (deliverables.contains(DeliverableType.CHART)) {
            preconditions.add("chartReady");
        }
        if (deliverables.contains(DeliverableType.EVIDENCE_SET)
                || profile.getEvidenceRequirement().requiresEvidence()) {
            preconditions.add("evidenceSatisfied");
        }
        if (deliverables.contains(DeliverableType.QUALITY_SCORECARD)) {
            preconditions.add("qualityScorecardReady");
        }
        if (deliverables.contains(DeliverableType.ANOMALY_LIST)) {
            preconditions.add("anomalyListReady");
        }
        if (deliverables.contains(DeliverableType.MINING_FINDINGS)) {
            preconditions.add("miningFindingsReady");
        }
        // SQL/TABLE 交付物：仅当 plan 中有 SQL 执行步骤时才加入前置条件
        boolean hasSqlStep = planHasSqlExecutionStep(plan);
        // For example, deliverables {ANSWER, SQL} with no plan, or with a plan lacking
        // executeQuery and executeSqlSnippet steps, give only answerReady. sqlReady appears once
        // such a step is in the plan.
        if (deliverables.contains(DeliverableType.SQL) && hasSqlStep) {
            preconditions.add("sqlReady");
        }
        if (deliverables.contains(DeliverableType.TABLE) && hasSqlStep) {
            preconditions.add("tableReady");
        }

        return preconditions;
    }

    /**
     * 检查 plan 中是否存在 SQL 执行步骤（executeQuery / executeSqlSnippet）。
     */
    private boolean planHasSqlExecutionStep(ExecutionPlan plan) {
        if (plan == null || plan.getSteps() == null) {
            return false;
        }
        // Names are matched case-insensitively after trimming, without the plan-tool normalization
        // used elsewhere, so only executeQuery and executeSqlSnippet spelled out in full count.
        return plan.getSteps().stream().anyMatch(s -> {
            String tool = s.getTool();
            if (tool == null) return false;
            String normalized = tool.toLowerCase().trim();
            return "executequery".equals(normalized)
                    || "executesqlsnippet".equals(normalized);
        });
    }

    /**
     * Loop budget values become name=value strings; for example, a budget of 10 iterations gives
     * maxIterations=10. A missing budget adds none of the three, and the approval entry appears
     * only when the mutation risk requires approval.
     */
    private List<String> resolveStopConditions(TaskProfile profile) {
        List<String> stopConditions = new ArrayList<>();
        if (profile.getLoopBudget() != null) {
            stopConditions.add("maxIterations=" + profile.getLoopBudget().getMaxIterations());
            stopConditions.add("maxFinishAttempts=" + profile.getLoopBudget().getMaxFinishAttempts());
            stopConditions.add("stagnationThreshold=" + profile.getLoopBudget().getStagnationThreshold());
        }
        if (profile.getMutationRisk() != null && profile.getMutationRisk().requiresApproval()) {
            stopConditions.add("approvalRequiredBeforeMutation");
        }
        return stopConditions;
    }

    /**
     * QUALITY_ASSESS, DIAGNOSE and MINE each offer REPORT and CHART, minus whatever is already
     * required. For example, DIAGNOSE with required {ANSWER, CHART} leaves {REPORT}. Other intents
     * offer nothing.
     */
    private Set<DeliverableType> resolveOptionalDeliverables(TaskProfile profile) {
        // 根据 intent 推断可选交付物
        Set<DeliverableType> optional = EnumSet.noneOf(DeliverableType.class);
        if (profile.getPrimaryIntent() == null) {
            return optional;
        }
        switch (profile.getPrimaryIntent()) {
            case QUALITY_ASSESS -> {
                optional.add(DeliverableType.REPORT);
                optional.add(DeliverableType.CHART);
            }
            case DIAGNOSE, MINE -> {
                optional.add(DeliverableType.REPORT);
                optional.add(DeliverableType.CHART);
            }
            default -> { /* no optional */ }
        }
        if (profile.getDeliverables() != null) {
            optional.removeAll(profile.getDeliverables());
        }
        return optional;
    }

    private Set<DeliverableType> resolveForbiddenDeliverables(TaskProfile profile) {
        // 默认无禁止交付物
        return EnumSet.noneOf(DeliverableType.class);
    }
}
