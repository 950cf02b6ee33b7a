/*
 * Turns one tool call chosen by the ReAct loop into an Observation, in a fixed order: entry
 * checks, mode and guard checks, tool-specific preparation, a schema check, the skill run, then
 * post-processing of the result. State passes between the steps in three ways. Notes collected
 * before the run are merged into the skill's result afterwards. Per-turn counters and the query
 * cache live in the AgentContext under string keys, so they outlive a single call. Runtime flags,
 * the guardrail pipeline and the SQL rewriter are injected through setters, and setRuntimeState
 * must be called before each action so the flags are current.
 */
package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.MaxComputeSqlRewriter;
import com.mivelor.server.agent.core.ReActLoop;
import com.mivelor.server.agent.core.ReActQueryGroundingService;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.SqlErrorContextEnricher;
import com.mivelor.server.agent.core.SqlFixer;
import com.mivelor.server.agent.core.SqlVerifier;
import com.mivelor.server.agent.core.ToolSchemaValidator;
import com.mivelor.server.agent.core.ToolUseContext;
import com.mivelor.server.agent.core.TurnState;
import com.mivelor.server.agent.core.completion.FinishGroundingService;
import com.mivelor.server.agent.core.completion.FinishSummarizer;
import com.mivelor.server.agent.core.guardrail.DefaultGuardrailPipeline;
import com.mivelor.server.agent.core.guardrail.GuardrailResult;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.insight.AipLogicIntegrationService;
import com.mivelor.server.agent.observability.MetricsDashboard;
import com.mivelor.server.agent.semantic.SqlGroundingNormalizer;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具执行核心：ReActLoop 把每个选定的 Action 交给 {@link #executeAction}，由这里完成
 * 一次工具调用的全过程并返回 Observation。
 *
 * <ol>
 *   <li>运行态与工具存在性检查（已中断、已完成、未注册工具）</li>
 *   <li>会话模式约束：clarify/plan 模式只允许只读工具，满足条件时自动切到 act</li>
 *   <li>PRE_ACTION 护栏（执行合同、重复 finish、重复报告）与计划顺序守卫</li>
 *   <li>用户确认与范围变更审批（写操作、addPartition）</li>
 *   <li>executeQuery 预处理：方言转写、关键字粘连修复、字段名归一化、SQL 校验、结果缓存命中</li>
 *   <li>finish 预处理：收尾前跳过陈旧计划步骤、空洞总结替换、用查询结果校正总结表格</li>
 *   <li>PRE_EXECUTION 护栏（工具参数 schema），标记计划步骤开始，执行 skill</li>
 *   <li>确定性 remediation；SQL 失败时结构性错误预算、自动修复重试、错误上下文补充</li>
 *   <li>成功查询的结果缓存与假设验证，工具指标记录</li>
 * </ol>
 *
 * <p>失败与拦截都以 Observation 返回，不抛异常；被守卫拦截的 Observation 结果中带 guardBlocked=true，
 * 循环据此不计入连续失败。</p>
 */
public class ActionExecutor {

    private static final Logger log = LoggerFactory.getLogger(ActionExecutor.class);

    /** Context key: consecutive failure count per normalized SQL text. */
    private static final String SQL_FAILURE_COUNTS_KEY = "sqlFailureCounts";
    /** Context key: structural SQL error count per plan step and error subtype. */
    private static final String STRUCTURAL_BUDGET_KEY = "structuralSqlErrorBudget";
    /**
     * Context key of the query result cache map. This class only reads it; successful results are
     * handed to the loop's cacheSuccessfulQueryResult.
     */
    private static final String QUERY_RESULT_CACHE_KEY = "queryResultCache";

    private final PlanStepSynchronizer planStepSynchronizer;
    private final ActionValidator actionValidator;
    private final SessionManager sessionManager;
    private final ConfirmationHandler confirmationHandler;
    private final PendingPlanActionFactory pendingPlanActionFactory;
    private final FinishGroundingService finishGroundingService;
    private final SkillRegistry skillRegistry;
    private final SqlErrorHandler sqlErrorHandler;
    /**
     * Published into the context for the skill only when positive. A value of zero or less leaves
     * the key untouched.
     */
    private final long stepTimeoutMs;
    private final SqlFixer sqlFixer;
    private final SqlGroundingNormalizer sqlGroundingNormalizer;
    private final AgentFeatureFlags featureFlags;
    private final SqlVerifier sqlVerifier;
    private final ToolSchemaValidator toolSchemaValidator;
    private final AipLogicIntegrationService aipLogicService;
    private final FinishSummarizer finishSummarizer;
    private final SqlErrorContextEnricher sqlErrorContextEnricher;
    private final MetricsDashboard metricsDashboard;
    /**
     * Back-reference that supplies rule limits, SQL normalization, caching, remediation and
     * hypothesis lookup. When it is null, lookups and caching are skipped, the failure limit falls
     * back to 2, normalization falls back to trim, and there is no retry delay.
     */
    private final ReActLoop loop;

    /**
     * Read at entry and again after the auto-fix retry delay, so a later setRuntimeState from
     * another thread can stop the retry.
     */
    private volatile boolean aborted;
    private volatile boolean completed;
    private volatile Consumer<Map<String, Object>> eventEmitter;
    /**
     * When null, the PRE_ACTION phase passes everything and the PRE_EXECUTION phase falls back to
     * the validator's quickValidate.
     */
    private DefaultGuardrailPipeline guardrailPipeline;
    /**
     * When null, no dialect rewrite happens before verification.
     */
    private MaxComputeSqlRewriter sqlRewriter;

    /**
     * The rules config and the snippet search service are part of the loop's dependency bundle;
     * rule limits are read through the loop's accessors, and snippets run through the
     * executeSqlSnippet skill, so neither is kept here.
     */
    public ActionExecutor(PlanStepSynchronizer planStepSynchronizer,
                          ActionValidator actionValidator,
                          SessionManager sessionManager,
                          ConfirmationHandler confirmationHandler,
                          PendingPlanActionFactory pendingPlanActionFactory,
                          FinishGroundingService finishGroundingService,
                          SkillRegistry skillRegistry,
                          SqlErrorHandler sqlErrorHandler,
                          AgentRulesConfig rulesConfig,
                          long stepTimeoutMs,
                          SqlFixer sqlFixer,
                          SqlGroundingNormalizer sqlGroundingNormalizer,
                          AgentFeatureFlags featureFlags,
                          SqlVerifier sqlVerifier,
                          SqlSnippetSearchService snippetSearchService,
                          ToolSchemaValidator toolSchemaValidator,
                          AipLogicIntegrationService aipLogicService,
                          FinishSummarizer finishSummarizer,
                          SqlErrorContextEnricher sqlErrorContextEnricher,
                          MetricsDashboard metricsDashboard,
                          ReActLoop loop) {
        this.planStepSynchronizer = planStepSynchronizer;
        // Defaulted so checkSessionMode can call it without a null check. The other collaborators
        // may be null and are guarded at each use.
        this.actionValidator = actionValidator != null ? actionValidator : new ActionValidator();
        this.sessionManager = sessionManager;
        this.confirmationHandler = confirmationHandler;
        this.pendingPlanActionFactory = pendingPlanActionFactory;
        this.finishGroundingService = finishGroundingService;
        this.skillRegistry = skillRegistry;
        this.sqlErrorHandler = sqlErrorHandler;
        this.stepTimeoutMs = stepTimeoutMs;
        this.sqlFixer = sqlFixer;
        this.sqlGroundingNormalizer = sqlGroundingNormalizer;
        this.featureFlags = featureFlags;
        this.sqlVerifier = sqlVerifier;
        this.toolSchemaValidator = toolSchemaValidator;
        this.aipLogicService = aipLogicService;
        this.finishSummarizer = finishSummarizer;
        this.sqlErrorContextEnricher = sqlErrorContextEnricher;
        this.metricsDashboard = metricsDashboard;
        this.loop = loop;
    }

    /**
     * The flags are copied by value; the loop calls this again before every action.
     */
    public void setRuntimeState(boolean aborted, boolean completed, Consumer<Map<String, Object>> eventEmitter) {
        this.aborted = aborted;
        this.completed = completed;
        this.eventEmitter = eventEmitter;
    }

    public void setGuardrailPipeline(DefaultGuardrailPipeline guardrailPipeline) {
        this.guardrailPipeline = guardrailPipeline;
    }

    public void setSqlRewriter(MaxComputeSqlRewriter sqlRewriter) {
        this.sqlRewriter = sqlRewriter;
    }

    // ==================== 执行入口 ====================

    public ReActResult.Observation executeAction(ReActResult.Action action, AgentContext context,
                                                 List<ReActResult.ReActStep> steps, TurnState turnState,
                                                 int iteration) {
        // Captured before any check, so early returns from query preparation report time spent in
        // rewriting and verification. Guard blocks report 0 instead.
        long startedAt = System.currentTimeMillis();
        // These entry failures use Observation.failure and carry no guardBlocked flag, unlike the
        // guard blocks further down.
        if (action == null || action.getTool() == null || action.getTool().isBlank()) {
            return ReActResult.Observation.failure("无效的动作：缺少工具名", 0L);
        }
        String tool = action.getTool();
        if (aborted) {
            return ReActResult.Observation.failure("任务已被用户中断", 0L);
        }
        // Once the task is completed only finish passes. An executeQuery arriving afterwards comes
        // back as a guard block of type task_completed.
        if (completed && !"finish".equals(tool)) {
            return guardBlocked(tool, "task_completed", "任务已完成，忽略额外工具调用: " + tool, null);
        }
        // The failure lists the registered skill names so the next action can pick a valid one.
        // Without a registry the list is empty. This check also guarantees that runSkill has a
        // registry.
        if (skillRegistry == null || !skillRegistry.hasSkill(tool)) {
            List<String> available = skillRegistry != null ? skillRegistry.getAvailableSkills() : List.of();
            return ReActResult.Observation.failure("未知工具: " + tool + "。可用工具: " + available, 0L);
        }
        // A null args map is replaced with a mutable empty one, so later steps can get and put
        // without null checks.
        if (action.getArgs() == null) {
            action.setArgs(new LinkedHashMap<>());
        }

        // ===== 1. 会话模式约束 =====
        ReActResult.Observation modeBlock = checkSessionMode(action, context);
        // The mode check runs before the guards, so an auto-promotion to act has already been
        // written to the session even if a later guard blocks this action.
        if (modeBlock != null) {
            return modeBlock;
        }

        // ===== 2. PRE_ACTION 护栏与计划顺序 =====
        ReActResult.Observation guardBlock = runGuardPhase(true, action, context, turnState);
        if (guardBlock != null) {
            return guardBlock;
        }
        // The three plan checks run in order and the first non-null block wins. Out-of-order and
        // unexpected-call checks run only when the plan is not already completed.
        if (planStepSynchronizer != null) {
            ReActResult.Observation planBlock = planStepSynchronizer.blockIfPlanAlreadyCompleted(action, context);
            if (planBlock == null) {
                planBlock = planStepSynchronizer.blockIfActionOutOfOrder(action, context);
            }
            if (planBlock == null) {
                planBlock = planStepSynchronizer.blockIfUnexpectedToolCall(action, context);
            }
            if (planBlock != null) {
                return planBlock;
            }
        }

        // ===== 3. 确认与范围审批 =====
        if (confirmationHandler != null) {
            // Scope approval is asked only when no confirmation observation was returned. Either
            // observation ends this call before any preparation.
            ReActResult.Observation confirmation = confirmationHandler.awaitConfirmationIfRequired(action, context);
            if (confirmation == null) {
                confirmation = confirmationHandler.awaitScopeApprovalIfRequired(action, context);
            }
            if (confirmation != null) {
                return confirmation;
            }
        }

        // ===== 4. 工具专属预处理 =====
        Map<String, Object> preNotes = new LinkedHashMap<>();
        // Stays null for every tool except finish. It is consumed after the skill run by
        // alignFinishResultWithGroundedSummary.
        ReActQueryGroundingService.FinishSummaryGrounding finishGrounding = null;
        // An early query observation (failed verification or cache hit) skips the schema phase,
        // the skill, metrics and the note merge.
        if ("executeQuery".equals(tool)) {
            ReActResult.Observation early = prepareQuery(action, context, preNotes, startedAt);
            if (early != null) {
                return early;
            }
        } else if ("finish".equals(tool)) {
            finishGrounding = prepareFinish(action, context, steps);
        }
        // Runs after tool preparation and before the schema phase, so it also takes effect for
        // actions that the schema phase then blocks.
        if (planStepSynchronizer != null) {
            planStepSynchronizer.autoCompletePendingCognitiveStepsBeforeAction(action, context);
        }

        // ===== 5. PRE_EXECUTION 护栏（参数 schema） =====
        ReActResult.Observation schemaBlock = runGuardPhase(false, action, context, turnState);
        if (schemaBlock != null) {
            return schemaBlock;
        }

        // ===== 6. 执行 =====
        if (planStepSynchronizer != null) {
            // The plan step is marked started only after every guard and approval has passed.
            planStepSynchronizer.syncPlanStepStart(action, context);
        }
        // Bound just before the skill and removed in the finally block, so the tool-call id never
        // leaks into the next action even when the skill throws.
        bindToolCallContext(action, context);
        ToolUseContext toolCtx = new ToolUseContext(tool, action.getArgs());
        toolCtx.markStarted();

        Map<String, Object> result;
        try {
            result = runSkill(tool, action.getArgs(), context);
            // Remediation runs before query outcome handling, so failure counting and auto-fix see
            // the remediated result.
            result = loop != null ? loop.applyDeterministicRemediation(action, result, context) : result;
            if ("executeQuery".equals(tool)) {
                // May return a different map: the result of a successful auto-fix retry replaces
                // the original failure.
                result = handleQueryOutcome(action, context, result, iteration);
            } else if ("finish".equals(tool) && finishGroundingService != null) {
                result = finishGroundingService.alignFinishResultWithGroundedSummary(result, finishGrounding);
            }
        } catch (Exception e) {
            log.warn("[ActionExecutor] Tool {} threw: {}", tool, e.getMessage(), e);
            String message = "工具执行异常: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            toolCtx.markFailed(message);
            recordMetrics(toolCtx);
            return ReActResult.Observation.failure(message, System.currentTimeMillis() - startedAt);
        } finally {
            clearToolCallContext(context);
        }
        // If a retry succeeded, its own originalSql, the SQL before the fix, is kept over the
        // preparation note, because putIfAbsent does not overwrite it.
        if (!preNotes.isEmpty()) {
            preNotes.forEach(result::putIfAbsent);
        }

        // Only a Boolean TRUE counts as success. A string "true" or a missing key is treated as a
        // failure.
        boolean success = Boolean.TRUE.equals(result.get("success"));
        long duration = System.currentTimeMillis() - startedAt;
        if (success) {
            toolCtx.markSuccess(result);
        } else {
            toolCtx.markFailed(extractError(result));
        }
        recordMetrics(toolCtx);

        if (success) {
            return ReActResult.Observation.success(result, duration);
        }
        // Built by hand rather than with Observation.failure so the full result map, with error
        // codes, hints and counters, travels with the error text.
        ReActResult.Observation failure = new ReActResult.Observation();
        failure.setSuccess(false);
        failure.setResult(result);
        failure.setError(extractError(result));
        failure.setDuration(duration);
        return failure;
    }

    // ==================== 前置检查 ====================

    /**
     * clarify/plan sessions allow only read-only tools. A call that may promote the session
     * (approved plan, running, executing) switches it to act; any other disallowed call is
     * blocked with the mode message.
     */
    private ReActResult.Observation checkSessionMode(ReActResult.Action action, AgentContext context) {
        // Without a session manager or a non-blank session id, no mode constraint applies.
        String sessionId = context != null ? context.getSessionId() : null;
        if (sessionManager == null || sessionId == null || sessionId.isBlank()) {
            return null;
        }
        Session session = sessionManager.getSession(sessionId);
        // A missing session or one without a mode is not constrained.
        if (session == null || session.getMode() == null) {
            return null;
        }
        String tool = action.getTool();
        if (actionValidator.isToolAllowedInMode(tool, session.getMode())) {
            return null;
        }
        if (actionValidator.shouldAutoPromoteSessionToAct(session, tool)) {
            // The session is switched to mode act, run state executing, and the same action
            // continues in this call without being re-checked.
            sessionManager.updateRunContext(sessionId, "act", "executing", null);
            AgentEventEmitter.emit(eventEmitter, "mode_changed", Map.of(
                    "mode", "act", "runState", "executing", "reason", "auto_promote:" + tool));
            log.info("[ActionExecutor] Session {} promoted to act for tool {}", sessionId, tool);
            return null;
        }
        // The block carries the current mode so the model can see why a write tool was refused.
        return guardBlocked(tool, "mode_constraint",
                actionValidator.getModeConstraintMessage(tool, session.getMode()),
                Map.of("mode", session.getMode()));
    }

    /**
     * Runs the PRE_ACTION (preAction=true) or PRE_EXECUTION phase of the guardrail pipeline. The
     * pipeline runs whenever the loop set one; the feature flag only switches the loop's own
     * post-iteration stagnation check. Without a pipeline, the execution phase falls back to the
     * quick required-argument check.
     */
    private ReActResult.Observation runGuardPhase(boolean preAction, ReActResult.Action action,
                                                  AgentContext context, TurnState turnState) {
        // Without a pipeline, the PRE_ACTION call always passes. Only the execution phase does the
        // required-argument check.
        if (guardrailPipeline == null) {
            if (!preAction && toolSchemaValidator != null) {
                ToolSchemaValidator.ValidationResult validation =
                        toolSchemaValidator.quickValidate(action.getTool(), action.getArgs());
                if (validation.hasErrors()) {
                    String message = "工具参数校验阻塞: " + validation.getBlockReason();
                    return guardBlocked(action.getTool(), "tool_schema_validation", message,
                            Map.of("error", validation.getBlockReason()));
                }
            }
            return null;
        }
        GuardrailResult verdict = preAction
                ? guardrailPipeline.preAction(action, context, turnState)
                : guardrailPipeline.preExecution(action, context, turnState);
        // Only block or retry verdicts stop the action. A null verdict or any other kind lets it
        // continue.
        if (verdict == null || !(verdict.isBlock() || verdict.isRetry())) {
            return null;
        }
        // Metadata is copied first, so repromptMessage and fatal override same-named metadata
        // keys. guardBlocked then writes its fixed keys over all of them.
        Map<String, Object> extra = new LinkedHashMap<>();
        if (verdict.getMetadata() != null) {
            extra.putAll(verdict.getMetadata());
        }
        if (verdict.getRepromptMessage() != null) {
            extra.put("repromptMessage", verdict.getRepromptMessage());
        }
        if (verdict.isFatal()) {
            extra.put("fatal", true);
        }
        // Defaults keep the guardType and error keys non-null when the verdict leaves them unset.
        String guardType = verdict.getGuardType() != null ? verdict.getGuardType() : "guardrail";
        String message = verdict.getMessage() != null ? verdict.getMessage() : "动作被护栏拦截";
        return guardBlocked(action.getTool(), guardType, message, extra);
    }

    // ==================== executeQuery ====================

    /**
     * Rewrites and checks the SQL in place (the action's args get the processed SQL, so the
     * result cache and the plan see what actually ran). Returns an observation when the query
     * ends here: failed verification or a cache hit.
     */
    private ReActResult.Observation prepareQuery(ReActResult.Action action, AgentContext context,
                                                 Map<String, Object> notes, long startedAt) {
        // Whichever key holds the SQL is also the key written back. For args {query: "select 1"},
        // sqlKey is "query".
        String sqlKey = action.getArgs().get("sql") != null ? "sql" : "query";
        Object raw = action.getArgs().get(sqlKey);
        // A non-string or blank SQL skips rewriting, verification and the cache, and is left for
        // the skill to report.
        if (!(raw instanceof String sql) || sql.isBlank()) {
            return null;
        }
        // Kept so one comparison after the three adjustment steps decides whether args are
        // rewritten and originalSql is noted.
        String original = sql;

        if (sqlRewriter != null) {
            // Bare INFORMATION_SCHEMA references are qualified here too, as AgentToolService
            // does, so the verifier below does not block what the tool would have fixed.
            MaxComputeSqlRewriter.RewriteResult rewrite = sqlRewriter.rewrite(sql, true);
            if (rewrite.hasChanges()) {
                sql = rewrite.getSql();
                notes.put("preExecutionRewrite", rewrite.getChanges());
            }
        }
        // Applied to the already rewritten SQL. Each step feeds the next, and each change is
        // recorded under its own note key.
        if (sqlFixer != null) {
            SqlFixer.FixResult spacing = sqlFixer.preValidateAndFix(sql);
            if (spacing.isFixed()) {
                sql = spacing.getFixedSql();
                notes.put("preValidationFix", spacing.getFixDescription());
            }
        }
        // Grounding runs only with the runtime flag on and at least one known table schema in the
        // context.
        if (sqlGroundingNormalizer != null && featureFlags != null
                && featureFlags.getRuntime().getGroundingValidator()
                && context != null && !context.getKnownTableSchemas().isEmpty()) {
            // Builds table to {columns: [names]} for the normalizer. Tables with a null schema or
            // null columns are left out.
            Map<String, Map<String, Object>> schemas = new LinkedHashMap<>();
            context.getKnownTableSchemas().forEach((table, schema) -> {
                if (schema != null && schema.getColumns() != null) {
                    schemas.put(table, Map.of("columns", List.copyOf(schema.getColumns().keySet())));
                }
            });
            SqlGroundingNormalizer.NormalizationResult grounding =
                    sqlGroundingNormalizer.normalizeMultiTable(sql, schemas, context.getActiveTable());
            if (grounding.hasReplacements()) {
                sql = grounding.getNormalizedSql();
                notes.put("groundingReplacements", grounding.getReplacements());
            }
        }
        // Args are written only when a step changed the text, so an unchanged query keeps its
        // original map entry.
        if (!sql.equals(original)) {
            action.getArgs().put(sqlKey, sql);
            notes.put("originalSql", original);
            log.info("[ActionExecutor] SQL adjusted before execution: {}", notes.keySet());
        }

        // Verification checks the adjusted SQL. On failure the args already hold that SQL, and the
        // result asks for a fix through needsSqlFix.
        if (sqlVerifier != null) {
            SqlVerifier.VerificationResult verification = sqlVerifier.verify(sql, context);
            if (!verification.isPass()) {
                Map<String, Object> result = new LinkedHashMap<>(notes);
                result.put("success", false);
                result.put("sql", sql);
                result.put("errorCode", "SQL_VERIFICATION_FAILED");
                result.put("errorType", "SQL_ERROR");
                result.put("needsSqlFix", true);
                result.put("verificationErrors", verification.getErrors());
                // Several verification errors are joined with a full-width semicolon into one
                // error message.
                String error = "SQL 执行前校验未通过: " + String.join("；", verification.getErrors());
                result.put("error", error);
                ReActResult.Observation failure = new ReActResult.Observation();
                failure.setSuccess(false);
                failure.setResult(result);
                failure.setError(error);
                failure.setDuration(System.currentTimeMillis() - startedAt);
                return failure;
            }
            if (verification.getSemanticWarning() != null) {
                notes.put("semanticWarning", verification.getSemanticWarning());
            }
        }

        // The lookup comes after verification, so a cached result is never served for SQL that
        // fails verification now.
        Map<String, Object> cached = lookupCachedQueryResult(context, sql);
        if (cached != null) {
            // The cache entry is copied so the cache_hit flag is not written back into the shared
            // cache map. Preparation notes are not added to this result.
            Map<String, Object> result = new LinkedHashMap<>(cached);
            result.put("cache_hit", true);
            log.info("[ActionExecutor] executeQuery served from result cache");
            // a cached answer still runs the plan step it is bound to, so the step can complete
            if (planStepSynchronizer != null) {
                planStepSynchronizer.syncPlanStepStart(action, context);
            }
            AgentEventEmitter.emit(eventEmitter, "query_result_cache_hit", Map.of(
                    "tool", "executeQuery", "cacheKey", String.valueOf(cached.get("cacheKey"))));
            // A cache hit returns success without running the skill, the schema phase or metrics.
            return ReActResult.Observation.success(result, System.currentTimeMillis() - startedAt);
        }
        return null;
    }

    /**
     * Same key layout as the loop's cache writes: connection|project|semanticVersion|normalized
     * SQL.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> lookupCachedQueryResult(AgentContext context, String sql) {
        // The loop is required for SQL normalization, so without it every lookup is a miss.
        if (context == null || loop == null || !(context.get(QUERY_RESULT_CACHE_KEY) instanceof Map<?, ?> cache)) {
            return null;
        }
        Object semanticVersion = context.get("semanticVersion");
        // Missing parts become empty strings. For example, connection c1, no project and
        // semanticVersion 3 give "c1||3|" followed by the normalized SQL.
        String key = (context.getConnectionId() != null ? context.getConnectionId() : "") + "|"
                + (context.getProjectName() != null ? context.getProjectName() : "") + "|"
                + (semanticVersion != null ? semanticVersion : "") + "|" + loop.normalizeSql(sql);
        Object hit = cache.get(key);
        // A non-map value under the key is treated as a miss.
        return hit instanceof Map<?, ?> map ? (Map<String, Object>) map : null;
    }

    /**
     * After the query ran: caches and verifies a success; for a failure counts repeats of the
     * same SQL, tracks the structural-error budget, tries one automatic fix and attaches the
     * schema context of the error.
     */
    private Map<String, Object> handleQueryOutcome(ReActResult.Action action, AgentContext context,
                                                   Map<String, Object> result, int iteration) {
        // Reads the SQL from args after preparation, so counters and caching use the adjusted
        // text.
        String sql = extractSql(action);
        if (Boolean.TRUE.equals(result.get("success"))) {
            // A success removes the repeat counter for this SQL, so a later failure of the same
            // text counts from 1 again.
            clearSqlFailureCount(context, sql);
            if (loop != null) {
                loop.cacheSuccessfulQueryResult(action, result, context);
            }
            verifyHypothesis(action, context, result, sql);
            return result;
        }

        String errorCode = asString(result.get("errorCode"));
        String errorSubtype = asString(result.get("errorSubtype"));
        String error = extractError(result);

        // 结构性错误：同一计划步骤 + 子类型超过预算后标记，交给循环终止
        String structural = sqlErrorHandler != null
                ? sqlErrorHandler.resolveStructuralSqlErrorSubtype(errorCode, errorSubtype) : null;
        if (structural != null) {
            // The handler builds the budget key from the action, the subtype and the iteration.
            String budgetKey = sqlErrorHandler.buildStructuralBudgetKey(action, structural, iteration);
            int count = incrementCounter(context, STRUCTURAL_BUDGET_KEY, budgetKey);
            // With the default limit of 2, the first structural error of a key counts 1 and is not
            // flagged, and the second is flagged.
            if (count >= maxSameSqlFailures()) {
                result.put("structuralBudgetExceeded", true);
                result.put("structuralErrorCount", count);
                log.warn("[ActionExecutor] Structural SQL error budget exceeded: key={}, count={}", budgetKey, count);
            }
            attachErrorContext(result, sql, error, context);
            return result;
        }

        // 自动修复：可确定修复且允许自动重试时，用修复后的 SQL 重试一次
        int failures = incrementCounter(context, SQL_FAILURE_COUNTS_KEY, normalize(sql));
        // Auto-fix is tried while failures stay within the limit. With limit 2, the first and
        // second failures may retry and the third may not.
        if (sqlFixer != null && sql != null && failures <= maxSameSqlFailures()
                && sqlFixer.canAutoFix(errorCode, error)) {
            SqlFixer.FixResult fix = sqlFixer.tryFix(sql, errorCode, error);
            // A retry needs a fix that allows auto-retry and changes the text. A fix that is not
            // retried is only offered as suggestedSql.
            if (fix.isFixed() && fix.canAutoRetry() && !fix.getFixedSql().equals(sql)) {
                Map<String, Object> retried = retryWithFixedSql(action, context, sql, fix);
                // A null retry (interrupted, aborted or failed again) falls through to the
                // original failure and its repeat marking.
                if (retried != null) {
                    return retried;
                }
            } else if (fix.isFixed()) {
                result.put("suggestedSql", fix.getFixedSql());
                result.put("sqlFixSuggestion", fix.getFixDescription());
            }
        }
        // With limit 2, a second failure of the same SQL appends the warning, unless its auto-fix
        // retry already returned a success.
        if (failures >= maxSameSqlFailures()) {
            result.put("repeatedSqlFailure", true);
            result.put("sameSqlFailureCount", failures);
            result.put("error", error + "（同一 SQL 已连续失败 " + failures + " 次，请更换查询思路，不要原样重试）");
        }
        attachErrorContext(result, sql, error, context);
        return result;
    }

    private Map<String, Object> retryWithFixedSql(ReActResult.Action action, AgentContext context,
                                                  String sql, SqlFixer.FixResult fix) {
        // Same key choice as prepareQuery, so the fixed SQL replaces the field the model used.
        String sqlKey = action.getArgs().get("sql") != null ? "sql" : "query";
        log.info("[ActionExecutor] Auto-fixing SQL and retrying: {}", fix.getFixDescription());
        AgentEventEmitter.emit(eventEmitter, "sql_auto_fixed", Map.of(
                "description", fix.getFixDescription() != null ? fix.getFixDescription() : "",
                "originalSql", sql,
                "fixedSql", fix.getFixedSql()));
        // The delay comes from the loop's retry rule. Without a loop it is 0, and the retry runs
        // immediately.
        long delay = loop != null ? loop.ruleRetryDelayBase() : 0L;
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the retry abandoned, leaving the original
                // failure as the outcome.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // Checked after the delay, so an abort that arrives during the sleep stops the second run.
        if (aborted) {
            return null;
        }
        // The fixed SQL goes into a copy, so the action keeps its failed args unless the retry
        // succeeds.
        Map<String, Object> fixedArgs = new LinkedHashMap<>(action.getArgs());
        fixedArgs.put(sqlKey, fix.getFixedSql());
        // The retry calls the skill directly, with no guards, remediation, schema phase or
        // separate metrics.
        Map<String, Object> retried = runSkill("executeQuery", fixedArgs, context);
        if (!Boolean.TRUE.equals(retried.get("success"))) {
            log.info("[ActionExecutor] Auto-fixed SQL still failed: {}", extractError(retried));
            return null;
        }
        // The fixed SQL is what succeeded, so the action (and the cache key) now carries it.
        action.setArgs(fixedArgs);
        retried.put("autoFixed", true);
        retried.put("autoFixDescription", fix.getFixDescription());
        // Records the SQL that failed, i.e. the adjusted text before the fix, not the model's
        // original input.
        retried.put("originalSql", sql);
        if (loop != null) {
            // Cached under the fixed SQL, because the action's args were just replaced.
            loop.cacheSuccessfulQueryResult(action, retried, context);
        }
        verifyHypothesis(action, context, retried, fix.getFixedSql());
        return retried;
    }

    private void attachErrorContext(Map<String, Object> result, String sql, String error, AgentContext context) {
        if (sqlErrorContextEnricher == null) {
            return;
        }
        Map<String, Object> errorContext = sqlErrorContextEnricher.enrich(sql, error, context);
        // An empty context adds nothing. A schemaHint already set by the skill is kept because
        // putIfAbsent is used.
        if (!errorContext.isEmpty()) {
            result.put("errorContext", errorContext);
            String hint = sqlErrorContextEnricher.formatHint(errorContext);
            if (hint != null) {
                result.putIfAbsent("schemaHint", hint);
            }
        }
    }

    /**
     * A successful query tied to a hypothesis of the active analysis session becomes its evidence.
     */
    private void verifyHypothesis(ReActResult.Action action, AgentContext context,
                                  Map<String, Object> result, String sql) {
        if (aipLogicService == null || loop == null || context == null || !context.hasActiveAnalysisSession()) {
            return;
        }
        // Without a hypothesis id bound to this action, nothing is recorded.
        String hypothesisId = loop.getHypothesisIdFromAction(action, context);
        if (hypothesisId == null) {
            return;
        }
        // Errors are logged and swallowed, so a failed evidence write never turns a successful
        // query into a failure.
        try {
            aipLogicService.verifyHypothesis(context.getAnalysisSessionId(), hypothesisId, result, sql,
                    context.getSessionId());
        } catch (Exception e) {
            log.warn("[ActionExecutor] Hypothesis verification failed for {}: {}", hypothesisId, e.getMessage());
        }
    }

    // ==================== finish ====================

    /**
     * Skips stale plan steps once query evidence exists, replaces a bare acknowledgement summary
     * with one built from the steps, and grounds markdown tables in the summary on the latest
     * query result.
     */
    private ReActQueryGroundingService.FinishSummaryGrounding prepareFinish(ReActResult.Action action,
                                                                            AgentContext context,
                                                                            List<ReActResult.ReActStep> steps) {
        if (pendingPlanActionFactory != null && planStepSynchronizer != null) {
            // Skipping happens before the summary checks, so the steps passed to the summarizer
            // and grounding reflect the skipped plan steps.
            int skipped = pendingPlanActionFactory.autoSkipStalePendingPlanStepsBeforeFinish(context, planStepSynchronizer, steps);
            if (skipped > 0) {
                log.info("[ActionExecutor] Skipped {} stale plan step(s) before finish", skipped);
            }
        }
        // A non-string summary is passed as null to the weak-summary check.
        Object summary = action.getArgs().get("summary");
        if (loop != null && finishSummarizer != null && context != null
                && loop.isWeakFinishSummary(summary instanceof String s ? s : null)) {
            // A null or blank rebuild leaves the model's summary in place.
            String rebuilt = finishSummarizer.buildDeterministicFinishSummary(context.getGoal(), context, steps);
            if (rebuilt != null && !rebuilt.isBlank()) {
                // Args are replaced with a copy instead of being edited in place.
                Map<String, Object> args = new LinkedHashMap<>(action.getArgs());
                args.put("summary", rebuilt);
                action.setArgs(args);
                log.info("[ActionExecutor] Replaced weak finish summary with a deterministic one");
            }
        }
        // Grounding sees the possibly replaced summary. Its result is applied to the skill's
        // output after the run.
        return finishGroundingService != null
                ? finishGroundingService.maybeGroundFinishSummary(action, context, steps)
                : null;
    }

    // ==================== 执行与上下文 ====================

    private Map<String, Object> runSkill(String tool, Map<String, Object> args, AgentContext context) {
        // skillRegistry is non-null here because executeAction returns early for unknown tools.
        Map<String, Object> result = skillRegistry.executeSkill(tool, args, context);
        // A null result becomes an ordinary failure map, so callers can always read success and
        // error.
        if (result == null) {
            Map<String, Object> empty = new HashMap<>();
            empty.put("success", false);
            empty.put("error", "工具 " + tool + " 未返回结果");
            return empty;
        }
        // Results are annotated later, so an immutable map from a skill is copied first.
        return result instanceof LinkedHashMap<String, Object> || result instanceof HashMap<String, Object>
                ? result : new LinkedHashMap<>(result);
    }

    /**
     * AgentToolService reads these keys to tag its events and bound its polling.
     */
    private void bindToolCallContext(ReActResult.Action action, AgentContext context) {
        if (context == null) {
            return;
        }
        // Only non-null values are written, so a missing id leaves any earlier value in place
        // until clearToolCallContext removes it.
        if (action.getToolCallId() != null) {
            context.put("currentToolCallId", action.getToolCallId());
        }
        if (action.getPlanStepIndex() != null) {
            context.put("currentPlanStepIndex", action.getPlanStepIndex());
        }
        // clearToolCallContext does not remove stepTimeoutMs, so the value stays in the context
        // between actions.
        if (stepTimeoutMs > 0) {
            context.put("stepTimeoutMs", stepTimeoutMs);
        }
    }

    /**
     * Removes only the per-call identifiers. Counters, the cache and stepTimeoutMs remain in the
     * context.
     */
    private void clearToolCallContext(AgentContext context) {
        if (context == null) {
            return;
        }
        context.remove("currentToolCallId");
        context.remove("currentPlanStepIndex");
    }

    private void recordMetrics(ToolUseContext toolCtx) {
        if (metricsDashboard != null) {
            metricsDashboard.recordToolCompletion(toolCtx);
        }
    }

    // ==================== 助手 ====================

    private ReActResult.Observation guardBlocked(String tool, String guardType, String message,
                                                 Map<String, Object> extra) {
        // Extra keys go in first, so guardBlocked, guardType, tool and error always take the
        // values given here.
        Map<String, Object> result = new LinkedHashMap<>();
        if (extra != null) {
            result.putAll(extra);
        }
        result.put("guardBlocked", true);
        result.put("guardType", guardType);
        result.put("tool", tool);
        result.put("error", message);
        log.info("[ActionExecutor] {} blocked by {}: {}", tool, guardType, message);
        // Blocked observations report zero duration, because no tool ran.
        return ReActResult.Observation.blocked(result, message, 0L);
    }

    private int maxSameSqlFailures() {
        // Shared by the structural budget, the auto-fix window and the repeated-failure marking.
        // Without a loop it is 2.
        return loop != null ? loop.ruleMaxSameSqlFailures() : 2;
    }

    @SuppressWarnings("unchecked")
    private int incrementCounter(AgentContext context, String mapKey, String key) {
        // With no context or key, nothing is stored, so every such failure counts as the first.
        if (context == null || key == null) {
            return 1;
        }
        Map<String, Integer> counters;
        if (context.get(mapKey) instanceof Map<?, ?> existing) {
            counters = (Map<String, Integer>) existing;
        } else {
            // The counter map is created lazily and stored in the context, so counts persist
            // across actions that share the context.
            counters = new java.util.concurrent.ConcurrentHashMap<>();
            context.put(mapKey, counters);
        }
        // merge starts an absent key at 1 and adds 1 otherwise, returning the new count, for
        // example 1 then 2.
        return counters.merge(key, 1, Integer::sum);
    }

    private void clearSqlFailureCount(AgentContext context, String sql) {
        // Only the same-SQL counter is cleared. The structural budget for the plan step is left
        // unchanged.
        if (context != null && sql != null && context.get(SQL_FAILURE_COUNTS_KEY) instanceof Map<?, ?> counters) {
            counters.remove(normalize(sql));
        }
    }

    private String normalize(String sql) {
        if (sql == null) {
            return null;
        }
        // Must match the normalization used for counters and cache keys. Without a loop only
        // surrounding whitespace is removed.
        return loop != null ? loop.normalizeSql(sql) : sql.trim();
    }

    private static String extractSql(ReActResult.Action action) {
        if (action.getArgs() == null) {
            return null;
        }
        // Prefers sql, then query, matching the key choice in preparation. Non-string values are
        // stringified.
        Object sql = action.getArgs().get("sql") != null ? action.getArgs().get("sql") : action.getArgs().get("query");
        return sql != null ? String.valueOf(sql) : null;
    }

    /**
     * The error text of a failed result: "error" when it is text (AgentToolService sets it to
     * true on some failures), else "errorMessage".
     */
    private static String extractError(Map<String, Object> result) {
        if (result.get("error") instanceof String error && !error.isBlank()) {
            return error;
        }
        if (result.get("errorMessage") instanceof String message && !message.isBlank()) {
            return message;
        }
        // A generic message is used when neither key holds non-blank text.
        return "工具执行失败";
    }

    private static String asString(Object value) {
        // Keeps null as null instead of turning it into the text "null".
        return value != null ? String.valueOf(value) : null;
    }
}
