package com.mivelor.server.agent.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.agent.core.completion.CompletionGuard;
import com.mivelor.server.agent.core.completion.CompletionGuardResult;
import com.mivelor.server.agent.core.completion.FinalAnswerSynthesizer;
import com.mivelor.server.agent.core.completion.FinishGroundingService;
import com.mivelor.server.agent.core.completion.FinishSummarizer;
import com.mivelor.server.agent.core.completion.ReasoningSignalBackfillService;
import com.mivelor.server.agent.core.contract.CompletionContract;
import com.mivelor.server.agent.core.execution.ActionExecutor;
import com.mivelor.server.agent.core.execution.ActionValidator;
import com.mivelor.server.agent.core.execution.ConfirmationHandler;
import com.mivelor.server.agent.core.execution.SqlErrorHandler;
import com.mivelor.server.agent.core.guardrail.CompletionContractGuardrail;
import com.mivelor.server.agent.core.guardrail.DefaultGuardrailPipeline;
import com.mivelor.server.agent.core.guardrail.DuplicateFinishGuardrail;
import com.mivelor.server.agent.core.guardrail.DuplicateReportGuardrail;
import com.mivelor.server.agent.core.guardrail.GuardrailPhase;
import com.mivelor.server.agent.core.guardrail.GuardrailResult;
import com.mivelor.server.agent.core.guardrail.StagnationGuardrail;
import com.mivelor.server.agent.core.guardrail.ToolSchemaGuardrail;
import com.mivelor.server.agent.core.metrics.TurnMetricsRecorder;
import com.mivelor.server.agent.core.plan.DeterministicActionResolution;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.plan.PlanDrivenActionResolver;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.policy.CompletionDecision;
import com.mivelor.server.agent.core.policy.CompletionPolicyRegistry;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.profile.WorkflowType;
import com.mivelor.server.agent.core.progress.StagnationGuard;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;
import com.mivelor.server.agent.core.tools.ActivationPurpose;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.core.tools.ToolActivationService;
import com.mivelor.server.agent.core.tools.ToolDefinitionFactory;
import com.mivelor.server.agent.core.tools.ToolSchemaLevel;
import com.mivelor.server.agent.dto.QueryAssessment;
import com.mivelor.server.agent.insight.AipLogicIntegrationService;
import com.mivelor.server.agent.insight.AnalysisSession;
import com.mivelor.server.agent.insight.Hypothesis;
import com.mivelor.server.agent.llm.FailoverLLMClient;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.observability.MetricsDashboard;
import com.mivelor.server.agent.semantic.SqlGroundingNormalizer;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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

    /**
     * Each constant here is used only when rulesConfig is null; the rule* accessors below return
     * the configured value otherwise, so these are the values a test or a config-less run sees.
     */
    private static final int DEFAULT_MAX_ITERATIONS_FALLBACK = 15;
    private static final int MIN_ITERATIONS_FALLBACK = 8;
    private static final int SIMPLE_QUERY_FAST_PATH_MAX_ITERATIONS_FALLBACK = 4;
    /**
     * mergeReasoningContent keeps at most this many characters of the model's own reasoning and
     * then appends a truncation marker, so one verbose reply cannot make the stored thought grow
     * without limit.
     */
    private static final int MAX_NATIVE_REASONING_CHARS = 8_000;
    /**
     * Once the same guardType|tool key has been blocked this many times in a row under result
     * reuse, maybePrepareReuseModeBlockedRecovery returns a recovery prompt. With the value 3, the
     * first two blocks pass silently and the third produces the message.
     */
    private static final int MAX_REUSE_MODE_BLOCKED_RETRIES = 3;
    /**
     * On the simple-query fast path, a successful call to any of these tools counts as the end of
     * the task in autoCompleteSimpleFastPathIfEligible. No finish call or CompletionGuard check is
     * needed in that case.
     */
    private static final Set<String> SIMPLE_QUERY_TERMINAL_TOOLS = Set.of(
            "executeQuery", "executeSqlSnippet", "getTableSchema", "getMultiTableSchema",
            "listTables", "getTablePartitions", "getTableStatistics");
    /**
     * Used by the legacy heuristic as the starting budget when the goal contains a root-cause
     * style keyword, instead of the default iteration count.
     */
    private static final int REASONING_BASE_ITERATIONS_FALLBACK = 20;
    private static final long RETRY_DELAY_BASE_FALLBACK = 1000L;
    private static final int MAX_FINISH_ATTEMPTS_FALLBACK = 3;
    private static final int RECENT_CALL_LIMIT_FALLBACK = 3;
    private static final int MAX_SAME_SQL_FAILURES_FALLBACK = 2;
    private static final int MAX_CONSECUTIVE_FAILURES_FALLBACK = 3;
    private static final long CONFIRMATION_TIMEOUT_MS_FALLBACK  = 120000L;
    private static final long GLOBAL_TIMEOUT_MS_FALLBACK = 300000L;

    /**
     * The upper clamp for every computed iteration budget. It comes from advancedConfig's max
     * steps, or 30 when there is no config, and is applied after the minimum so it always bounds
     * loop length from above.
     */
    private final int maxIterationsCap;
    /**
     * Per-step timeout handed to ActionExecutor; 120000 ms when no advanced config is present.
     */
    private final long stepTimeout;
    /**
     * Sizes the fixed thread pool that execute creates for each run; 4 when no advanced config is
     * present.
     */
    private final int maxParallelTools;
    private final AgentRulesConfig rulesConfig;
    private final ReActLoopDependencies dependencies;
    private final AgentFeatureFlags featureFlags;
    private final ThinkingBudgetConfig thinkingBudgetConfig;
    private final SqlVerifier sqlVerifier;
    private final SqlGroundingNormalizer sqlGroundingNormalizer;
    private final ToolSchemaValidator toolSchemaValidator;
    private final SqlSnippetSearchService snippetSearchService;
    private final AgentAdvancedConfig advancedConfig;
    private final LLMClient llmClient;
    private final SkillRegistry skillRegistry;
    private final PromptManager promptManager;
    private final ObjectMapper objectMapper;
    private final PendingConfirmationStore pendingConfirmationStore;
    private final SessionManager sessionManager;
    private final AipLogicIntegrationService aipLogicService;
    /**
     * The run's step history. execute replaces it with any restored steps, appends every executed
     * step, and passes it to summarizers, compression and the completion guard; ActionExecutor
     * receives it either directly or as an unmodifiable view.
     */
    private List<ReActResult.ReActStep> steps;
    /**
     * Zero-based index of the current loop pass. Stop hooks, thinking budgets, the natural-stop
     * gate and event stepIndex values read it, and a plan_step_order guard block can roll it back
     * by one.
     */
    private int iteration;
    private String sessionId;
    private AgentRunMetricsService metricsService;
    /** 当前执行的起始时间戳 */
    private long turnStartTimeMs;
    /**
     * Counts successful merged-decision turns in this run; it is passed on to the turn metrics
     * recorder.
     */
    private int mergedDecisionTurns;

    /**
     * This run's iteration budget. The constructor sets an initial value, and execute recomputes
     * it from the task profile or goal before the loop starts.
     */
    private int maxIterations;

    /**
     * These flags are volatile because abort() and requestPause() may be called from another
     * thread while execute loops. The loop reads them each pass and while it waits for user input.
     */
    private volatile boolean aborted;
    private volatile boolean completed;
    private volatile boolean pauseRequested;

    /** 事件发射器（委托给 AgentEventEmitter） */
    private Consumer<java.util.Map<String, Object>> eventEmitter;
    /**
     * Unbounded thread-safe queue filled by injectUserMessage. The loop takes at most one message
     * per iteration, and the failure and finish-block waits poll it for a reply.
     */
    private final java.util.concurrent.LinkedBlockingQueue<String> userMessages = new java.util.concurrent.LinkedBlockingQueue<>();
    /**
     * Created at the start of each execute and shut down in its finally block, so it never
     * outlives a run.
     */
    private ExecutorService parallelExecutor;

    /** Turn-level mutable state. */
    private TurnState turnState = new TurnState();

    /**
     * Together with currentTurnActiveToolSet this caches the active tool set for one iteration; -1
     * means no set has been computed yet. resetTurnScopedActiveTools clears the cache whenever the
     * iteration advances.
     */
    private int activeToolSetIteration = -1;
    private ActiveToolSet currentTurnActiveToolSet;

    private final PlanStepSynchronizer planStepSynchronizer;
    private final ToolActivationService toolActivationService;
    private final ToolDefinitionFactory toolDefinitionFactory;
    private PendingPlanActionFactory pendingPlanActionFactory;
    private PlanDrivenActionResolver planDrivenActionResolver;
    /**
     * After each step, execute passes it the step and the plan index from before the step, and it
     * decides whether the plan cursor moves forward.
     */
    private final com.mivelor.server.agent.core.watchdog.AdvancementWatchdog advancementWatchdog =
            new com.mivelor.server.agent.core.watchdog.AdvancementWatchdog();

    private TurnMetricsRecorder turnMetricsRecorder;

    private CompletionGuard completionGuard;

    private FinishGroundingService finishGroundingService;

    private FinishSummarizer finishSummarizer;

    private FinalAnswerSynthesizer finalAnswerSynthesizer;

    private ReasoningSignalBackfillService reasoningSignalBackfillService;

    /**
     * The same validator instance is handed to ActionExecutor and used here to recognise
     * guard-blocked steps and failures, so both sides apply one set of rules.
     */
    private ActionValidator actionValidator = new ActionValidator();

    private SqlErrorHandler sqlErrorHandler;

    private ConfirmationHandler confirmationHandler;

    private ActionExecutor actionExecutor;

    private DefaultGuardrailPipeline guardrailPipeline;

    private ToolSchemaGuardrail toolSchemaGuardrail;

    private final SqlFixer sqlFixer;
    private final SqlErrorContextEnricher sqlErrorContextEnricher;

    /**
     * Package-level accessor that exposes the guard built in the constructor, so code in the same
     * package can inspect completion decisions.
     */
    CompletionGuard getCompletionGuard() {
        return completionGuard;
    }

    /**
     * Built in the constructor from the configured context length. It estimates tokens and
     * compresses step history before each thought or merged-decision prompt.
     */
    private final ContextWindowGuard contextWindowGuard;
    /**
     * Shortens oversized tool results in the step history before prompts are built. The original
     * steps are kept; only the list used for the prompt is replaced.
     */
    private final ToolResultBudgetManager toolResultBudgetManager = new ToolResultBudgetManager();
    private StreamingToolExecutor streamingToolExecutor;

    private final ReasoningGuard reasoningGuard = new ReasoningGuard();

    private final StagnationGuard stagnationGuard = new StagnationGuard();

    private final ReActQueryGroundingService queryGroundingService = new ReActQueryGroundingService();
    /**
     * Replaced by registerStopHooks at the start of every execute, so hooks from a previous run
     * never carry over.
     */
    private StopHookOrchestrator stopHookOrchestrator = new StopHookOrchestrator();
    private final MetricsDashboard metricsDashboard = new MetricsDashboard();

    /**
     * Matches the literal context key that registerQueryEvidenceFingerprint reads and writes for
     * its set of SQL fingerprints already counted as evidence.
     */
    private static final String QUERY_EVIDENCE_FINGERPRINTS_KEY = "queryEvidenceFingerprints";

    /**
     * Matches the literal context key that getQueryResultCache uses for the per-session map from
     * cache key to cached executeQuery result.
     */
    private static final String QUERY_RESULT_CACHE_KEY = "queryResultCache";

    /**
     * Same text as the reason literal passed to ReActResult.partialSuccess when the last iteration
     * is spent on a forced finish.
     */
    private static final String FINALIZATION_REASON_MAX_ITERATIONS_FORCED_FINISH = "max_iterations_forced_finish";

    /**
     * Same text as the reason literal passed to ReActResult.partialSuccess when a
     * thought-generation timeout ends the run through a degraded finish.
     */
    private static final String FINALIZATION_REASON_GENERATE_THOUGHT_TIMEOUT_DEGRADED_FINISH = "generate_thought_timeout_degraded_finish";

    private final RoutingOrchestrator routingOrchestrator;
    private final CompletionPolicyRegistry completionPolicyRegistry;

    /**
     * Each rule accessor returns the AgentRulesConfig value when a config is present and the
     * matching fallback constant otherwise. This one and ruleMaxSameSqlFailures are public; the
     * others are private.
     */
    public long ruleRetryDelayBase() {
        return rulesConfig != null ? rulesConfig.getRetryDelayBaseMs() : RETRY_DELAY_BASE_FALLBACK;
    }

    private int ruleMaxFinishAttempts() {
        return rulesConfig != null ? rulesConfig.getMaxFinishAttempts() : MAX_FINISH_ATTEMPTS_FALLBACK;
    }

    private int ruleRecentCallLimit() {
        return rulesConfig != null ? rulesConfig.getRecentCallLimit() : RECENT_CALL_LIMIT_FALLBACK;
    }

    public int ruleMaxSameSqlFailures() {
        return rulesConfig != null ? rulesConfig.getMaxSameSqlFailures() : MAX_SAME_SQL_FAILURES_FALLBACK;
    }

    private int ruleMaxConsecutiveFailures() {
        return rulesConfig != null ? rulesConfig.getMaxConsecutiveFailures() : MAX_CONSECUTIVE_FAILURES_FALLBACK;
    }

    private long ruleConfirmationTimeoutMs() {
        return rulesConfig != null ? rulesConfig.getConfirmationTimeoutMs() : CONFIRMATION_TIMEOUT_MS_FALLBACK;
    }

    private long ruleGlobalTimeoutMs() {
        return rulesConfig != null ? rulesConfig.getGlobalTimeoutMs() : GLOBAL_TIMEOUT_MS_FALLBACK;
    }

    /**
     * Limits how often one AUTO_FIX or AUTO_RETRY fingerprint may run again. With the fallback of
     * 1, each distinct tool/argument combination is re-executed at most once per context.
     */
    private int ruleRemediationReExecuteLimit() {
        return rulesConfig != null ? rulesConfig.getRemediationReExecuteLimit() : 1;
    }

    /**
     * Limits how many FALLBACK_SCHEMA_FIRST rewrites may run; with the fallback of 2, the third
     * attempt is refused and a remediation_cutoff event is emitted.
     */
    private int ruleNoSnippetMatchLoopCutoff() {
        return rulesConfig != null ? rulesConfig.getNoSnippetMatchLoopCutoff() : 2;
    }

    /**
     * Builds the collaborators in dependency order. CompletionGuard must exist before
     * FinishSummarizer, and ConfirmationHandler and SqlErrorHandler before ActionExecutor, which
     * also receives this loop. The guardrail pipeline is filled in and attached last.
     */
    public ReActLoop(LLMClient llmClient, SkillRegistry skillRegistry, PromptManager promptManager,
                     SqlFixer sqlFixer,
                     AgentAdvancedConfig advancedConfig,
                     PendingConfirmationStore pendingConfirmationStore,
                     SessionManager sessionManager,
                     SqlErrorContextEnricher sqlErrorContextEnricher,
                     RoutingOrchestrator routingOrchestrator,
                     CompletionPolicyRegistry completionPolicyRegistry,
                     AgentRulesConfig rulesConfig,
                     AipLogicIntegrationService aipLogicService,
                     ReActLoopDependencies dependencies) {
        this.llmClient = llmClient;
        this.skillRegistry = skillRegistry;
        this.promptManager = promptManager;
        this.sqlFixer = sqlFixer;
        this.sqlErrorContextEnricher = sqlErrorContextEnricher;
        this.objectMapper = new ObjectMapper();
        this.pendingConfirmationStore = pendingConfirmationStore;
        this.sessionManager = sessionManager;
        this.routingOrchestrator = routingOrchestrator;
        this.completionPolicyRegistry = completionPolicyRegistry;
        this.rulesConfig = rulesConfig;
        this.aipLogicService = aipLogicService;
        this.steps = new ArrayList<>();
        this.iteration = 0;
        this.aborted = false;

        // A null bundle becomes an empty one so the accessor calls below can run; each member read
        // from it may still be null, and the collaborators receive whatever value it has.
        this.dependencies = dependencies != null ? dependencies : ReActLoopDependencies.empty();
        this.featureFlags = this.dependencies.featureFlags();
        this.thinkingBudgetConfig = this.dependencies.thinkingBudgetConfig();
        this.sqlVerifier = this.dependencies.sqlVerifier();
        this.sqlGroundingNormalizer = this.dependencies.sqlGroundingNormalizer();
        this.toolSchemaValidator = this.dependencies.toolSchemaValidator();
        this.snippetSearchService = this.dependencies.snippetSearchService();

        // An explicitly passed advancedConfig takes precedence over the one in the dependency
        // bundle; when both are absent the hard-coded defaults below apply.
        this.advancedConfig = advancedConfig != null ? advancedConfig : this.dependencies.advancedConfig();
        if (this.advancedConfig != null) {
            this.maxIterationsCap = this.advancedConfig.getMaxSteps();
            this.stepTimeout = this.advancedConfig.getStepTimeoutMs();
            this.maxParallelTools = this.advancedConfig.getMaxParallelTools();
        } else {
            // Defaults without config: at most 30 iterations, a 120-second step timeout and 4
            // parallel tool threads.
            this.maxIterationsCap = 30;
            this.stepTimeout = 120000;
            this.maxParallelTools = 4;
        }
        // The configured context length is multiplied by 1000 before it reaches the guard, so a
        // setting of 128 gives a window of 128000.
        this.contextWindowGuard = this.advancedConfig != null
                ? new ContextWindowGuard(this.advancedConfig.getContextLength() * 1000) : new ContextWindowGuard();

        // Provisional budget only; execute always overwrites it through calculateMaxIterations
        // before the loop runs.
        this.maxIterations = rulesConfig != null ? rulesConfig.getDefaultMaxIterations() : DEFAULT_MAX_ITERATIONS_FALLBACK;
        this.planStepSynchronizer = new PlanStepSynchronizer(skillRegistry, null);
        this.toolActivationService = new ToolActivationService(skillRegistry);
        this.toolDefinitionFactory = new ToolDefinitionFactory(skillRegistry, true);
        this.pendingPlanActionFactory = new PendingPlanActionFactory(skillRegistry, objectMapper);
        this.planDrivenActionResolver = new PlanDrivenActionResolver(skillRegistry);
        this.completionGuard = new CompletionGuard(planStepSynchronizer, completionPolicyRegistry, reasoningGuard);
        this.finishGroundingService = new FinishGroundingService(queryGroundingService);
        this.finishSummarizer = new FinishSummarizer(completionGuard);
        this.finalAnswerSynthesizer = new FinalAnswerSynthesizer(llmClient);
        this.reasoningSignalBackfillService = new ReasoningSignalBackfillService(aipLogicService);
        this.confirmationHandler = new ConfirmationHandler(
                pendingConfirmationStore, sessionManager,
                rulesConfig != null ? rulesConfig.getConfirmationTimeoutMs() : CONFIRMATION_TIMEOUT_MS_FALLBACK);
        // The handler is given the emitter field's value at this point, which setEventEmitter
        // later replaces. It is also given a supplier rather than the TurnState itself, so it
        // keeps reading the current state after execute swaps in a fresh TurnState.
        this.sqlErrorHandler = new SqlErrorHandler(
                eventEmitter,
                () -> turnState);

        // ActionExecutor gets most of the collaborators built above, plus this loop as the last
        // argument so it can call back into the public helpers here.
        this.actionExecutor = new ActionExecutor(
                planStepSynchronizer,
                actionValidator,
                sessionManager,
                confirmationHandler,
                pendingPlanActionFactory,
                finishGroundingService,
                skillRegistry,
                sqlErrorHandler,
                rulesConfig,
                this.stepTimeout,
                sqlFixer,
                sqlGroundingNormalizer,
                featureFlags,
                sqlVerifier,
                snippetSearchService,
                toolSchemaValidator,
                aipLogicService,
                finishSummarizer,
                sqlErrorContextEnricher,
                metricsDashboard,
                this);
        // Booleans are passed by value, so the executor only has a copy of the flags;
        // executeAction calls setRuntimeState again before every action to keep that copy current.
        this.actionExecutor.setRuntimeState(this.aborted, this.completed, this.eventEmitter);
        // Guardrails run by phase. Completion-contract, duplicate-finish and duplicate-report
        // checks run before an action, the schema check runs before execution, and the stagnation
        // check runs after each iteration. execute only uses the after-iteration phase when the
        // feature flag allows it.
        this.guardrailPipeline = new DefaultGuardrailPipeline();
        this.toolSchemaGuardrail = new ToolSchemaGuardrail(toolSchemaValidator);
        this.guardrailPipeline.registerGuardrail(GuardrailPhase.PRE_ACTION, new CompletionContractGuardrail());
        this.guardrailPipeline.registerGuardrail(GuardrailPhase.PRE_ACTION, new DuplicateFinishGuardrail());
        this.guardrailPipeline.registerGuardrail(GuardrailPhase.PRE_ACTION, new DuplicateReportGuardrail());
        this.guardrailPipeline.registerGuardrail(GuardrailPhase.PRE_EXECUTION, toolSchemaGuardrail);
        this.guardrailPipeline.registerGuardrail(GuardrailPhase.POST_ITERATION, new StagnationGuardrail(stagnationGuard));
        this.actionExecutor.setGuardrailPipeline(guardrailPipeline);

        // Tests the raw constructor parameter rather than this.dependencies, so when no bundle is
        // supplied no SQL rewriter is installed.
        if (dependencies != null && dependencies.sqlRewriter() != null) {
            this.actionExecutor.setSqlRewriter(dependencies.sqlRewriter());
        }
    }

    /**
     * Convenience constructor: every optional collaborator is null, so rule values fall back to
     * the constants and the advanced-config defaults apply.
     */
    public ReActLoop(LLMClient llmClient, SkillRegistry skillRegistry, PromptManager promptManager, SqlFixer sqlFixer) {
        this(llmClient, skillRegistry, promptManager, sqlFixer, null, null, null, null, null, null, null, null,
                ReActLoopDependencies.empty());
    }

    /**
     * Shortest constructor; it also leaves out the SQL fixer.
     */
    public ReActLoop(LLMClient llmClient, SkillRegistry skillRegistry, PromptManager promptManager) {
        this(llmClient, skillRegistry, promptManager, null);
    }

    /**
     * Each collaborator keeps its own emitter reference, so the new emitter is pushed into each
     * one that exists. Call this before execute, otherwise events from those collaborators go to
     * the emitter they were given at construction.
     */
    public void setEventEmitter(Consumer<java.util.Map<String, Object>> eventEmitter) {
        this.eventEmitter = eventEmitter;
        if (planStepSynchronizer != null) {
            planStepSynchronizer.setEventEmitter(eventEmitter);
        }
        if (finishGroundingService != null) {
            finishGroundingService.setEventEmitter(eventEmitter);
        }
        if (finishSummarizer != null) {
            finishSummarizer.setEventEmitter(eventEmitter);
        }
        if (confirmationHandler != null) {
            confirmationHandler.setEventEmitter(eventEmitter);
        }
        if (sqlErrorHandler != null) {
            sqlErrorHandler.setEventEmitter(eventEmitter);
        }
        if (actionExecutor != null) {
            actionExecutor.setRuntimeState(aborted, completed, eventEmitter);
        }
        if (guardrailPipeline != null) {
            guardrailPipeline.setEventEmitter(eventEmitter);
        }
        if (toolSchemaGuardrail != null) {
            toolSchemaGuardrail.setEventEmitter(eventEmitter);
        }
    }

    public MetricsDashboard getMetricsDashboard() {
        return metricsDashboard;
    }

    /**
     * Stores the session id and metrics service and creates the turn metrics recorder. Without
     * this call recordTurnMetrics and emitToolCallingMetrics do nothing.
     */
    public void initializeRuntime(String sessionId, AgentRunMetricsService metricsService) {
        this.sessionId = sessionId;
        this.metricsService = metricsService;
        initTurnMetricsRecorder();
    }

    /**
     * Creates the recorder only once; a later initializeRuntime with another session id keeps the
     * first recorder, because the null check fails.
     */
    private void initTurnMetricsRecorder() {
        if (this.sessionId != null && this.metricsService != null && this.turnMetricsRecorder == null) {
            this.turnMetricsRecorder = new TurnMetricsRecorder(sessionId, metricsService);
        }
    }

    /**
     * Adapter used as StreamingToolExecutor's tool runner. It runs one action through
     * ActionExecutor and flattens the Observation into a map: success, then the result's entries
     * (or the whole result under "result"), error, duration and an optional blocked flag. A result
     * map that has its own "success" key overwrites the flag written first.
     */
    private java.util.Map<String, Object> executeActionViaActionExecutor(
            ReActResult.Action action, AgentContext context) {
        // Without an executor the skill registry is called directly, which skips validation,
        // guardrails and SQL handling.
        if (actionExecutor == null) {
            return skillRegistry.executeSkill(action.getTool(), action.getArgs(), context);
        }
        // Parallel runs see an unmodifiable view, so a tool running on a pool thread cannot add or
        // remove history entries.
        java.util.List<ReActResult.ReActStep> stepsView = steps == null
                ? java.util.List.of()
                : java.util.Collections.unmodifiableList(steps);
        ReActResult.Observation obs = actionExecutor.executeAction(action, context,
                stepsView, turnState, iteration);
        java.util.Map<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("success", obs.isSuccess());
        if (obs.getResult() != null) {
            if (obs.getResult() instanceof java.util.Map<?, ?> map) {
                for (java.util.Map.Entry<?, ?> e : map.entrySet()) {
                    result.put(String.valueOf(e.getKey()), e.getValue());
                }
            } else {
                result.put("result", obs.getResult());
            }
        }
        if (obs.getError() != null) {
            result.put("error", obs.getError());
        }
        result.put("duration", obs.getDuration());
        if (obs.isBlocked()) {
            result.put("blocked", true);
        }
        return result;
    }

    /**
     * Returns a copy, so callers can iterate while the loop keeps appending.
     */
    public List<ReActResult.ReActStep> getStepsSnapshot() {
        return new ArrayList<>(steps);
    }

    /**
     * Picks the budget in a fixed order: the profile's LoopBudget, then the routing orchestrator's
     * estimate, then the legacy keyword heuristic. Each result is clamped into [minIterations,
     * maxIterationsCap]; with min 8 and cap 30, a budget of 50 becomes 30 and 5 becomes 8. When
     * min exceeds the cap, min wins.
     */
    private int calculateMaxIterations(String goal, AgentContext context) {
        if (context != null) {
            TaskProfile profile = context.getTaskProfile();
            if (profile != null && profile.getLoopBudget() != null) {
                int budgetMax = profile.getLoopBudget().getMaxIterations();
                log.debug("[ReAct] MaxIterations from LoopBudget: {}", budgetMax);
                return Math.max(rulesConfig != null ? rulesConfig.getMinIterations() : MIN_ITERATIONS_FALLBACK, Math.min(budgetMax, maxIterationsCap));
            }

            if (routingOrchestrator != null && profile != null) {
                int calculated = routingOrchestrator.calculateMaxIterations(profile, goal);
                log.debug("[ReAct] MaxIterations from TaskProfile: {} (reasoningDepth={})", calculated, profile.getReasoningDepth());
                return Math.max(rulesConfig != null ? rulesConfig.getMinIterations() : MIN_ITERATIONS_FALLBACK, Math.min(calculated, maxIterationsCap));
            }
        }

        return calculateMaxIterationsLegacy(goal);
    }

    // Keyword and length heuristic used when no task profile is available.
    private int calculateMaxIterationsLegacy(String goal) {
        // An empty or null goal gets the default budget without clamping, so the value here can be
        // above maxIterationsCap.
        if (goal == null || goal.isEmpty()) {
            return rulesConfig != null ? rulesConfig.getDefaultMaxIterations() : DEFAULT_MAX_ITERATIONS_FALLBACK;
        }
        
        // Scores the goal: +2 per complex keyword, -1 per simple keyword, +3 once for the first
        // reasoning keyword, +2 above 200 characters or +1 above 100. The budget is base +
        // 2×score, clamped. "compare and analyze report" scores 6, giving 15+12=27; "show list"
        // scores -2, giving 11.
        int complexity = 0;
        String lowerGoal = goal.toLowerCase();

        String[] complexKeywords = {"分析", "报告", "多轮", "验证", "比较", "趋势", "综合", "analyze", "report", "compare"};
        String[] simpleKeywords = {"查询", "显示", "列出", "获取", "query", "show", "list", "get"};

        String[] reasoningKeywords = {"根因", "归因", "异常", "原因", "影响因素", "为什么", "下降", "上升", "波动"};

        // contains does substring matching, so "get" also matches inside words such as "target",
        // and each listed keyword counts at most once however often it appears.
        for (String keyword : complexKeywords) {
            if (lowerGoal.contains(keyword)) complexity += 2;
        }

        for (String keyword : simpleKeywords) {
            if (lowerGoal.contains(keyword)) complexity -= 1;
        }

        // The break stops after the first hit, so a goal full of reasoning keywords still adds
        // only 3.
        boolean isReasoningTask = false;
        for (String keyword : reasoningKeywords) {
            if (lowerGoal.contains(keyword)) {
                isReasoningTask = true;
                complexity += 3;
                break;
            }
        }

        // Length is counted in Java chars, so a Chinese goal of 101 characters already earns the
        // +1.
        if (goal.length() > 200) complexity += 2;
        else if (goal.length() > 100) complexity += 1;
        
        // Reasoning goals start from the reasoning base (20 by fallback) and others from the
        // default (15); complexity is added on top of that.
        int base = isReasoningTask
                ? (rulesConfig != null ? rulesConfig.getReasoningBaseIterations() : REASONING_BASE_ITERATIONS_FALLBACK)
                : (rulesConfig != null ? rulesConfig.getDefaultMaxIterations() : DEFAULT_MAX_ITERATIONS_FALLBACK);
        int iterations = base + complexity * 2;

        // The score can be negative, which the minimum absorbs: four simple keywords give 15-8=7,
        // which is raised to 8.
        return Math.max(rulesConfig != null ? rulesConfig.getMinIterations() : MIN_ITERATIONS_FALLBACK, Math.min(iterations, maxIterationsCap));
    }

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
        // A null context becomes a fresh one. Session id, goal and emitter are copied in only when
        // missing, so values the caller already set win.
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

        // Start of the first turn's latency window; recordTurnMetrics moves it forward after every
        // step.
        turnStartTimeMs = System.currentTimeMillis();

        // Fixed pool of maxParallelTools daemon threads, so leftover workers cannot keep the JVM
        // alive; the finally block below shuts it down.
        parallelExecutor = Executors.newFixedThreadPool(maxParallelTools, r -> {
            Thread t = new Thread(r, "ReAct-exec-" + System.currentTimeMillis());
            t.setDaemon(true);
            return t;
        });

        // A new streaming executor is created per run. Its runner goes through
        // executeActionViaActionExecutor so parallel tools pass the same validation and SQL
        // handling as single ones.
        streamingToolExecutor = new StreamingToolExecutor(skillRegistry);
        streamingToolExecutor.setToolRunner((toolName, args, ctx) -> {
            ReActResult.Action toolAction = new ReActResult.Action(toolName, args);
            return executeActionViaActionExecutor(toolAction, ctx);
        });

        // Restored steps come from a checkpoint. The starting iteration is the larger of
        // resumedFromStep and the restored count: 4 restored steps with resumedFromStep 6 start at
        // iteration 6.
        List<ReActResult.ReActStep> restoredSteps = getRestoredSteps(safeContext);

        this.steps = new ArrayList<>(restoredSteps);
        this.iteration = resolveStartingIteration(safeContext, restoredSteps);
        this.aborted = false;
        this.completed = false;
        this.mergedDecisionTurns = 0;
        // Points the plan cursor at the first step whose status is not a terminal non-blocking
        // one, so a resumed run continues where the plan stopped.
        this.planStepSynchronizer.setPlanStepIndex(resolvePlanStepIndex(safeContext));
        // A fresh TurnState clears failure counts, finish attempts and rollback counts left from
        // any earlier run on this instance.
        this.turnState = new TurnState();
        // These context flags describe one run (loop counters, recovery, restore markers, timeout
        // degradation); they are removed so a previous run's values cannot steer this one.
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

        // Must run before the restore data is used for anything else; it moves checkpointed query
        // results into the cache and removes their context key.
        loadRestoredQueryResults(safeContext);
        
        // The fast path can only lower the computed budget: a computed 15 with a fast-path limit
        // of 4 leaves 4.
        this.maxIterations = calculateMaxIterations(goal, safeContext);
        // 简单查询快速路径：限制最大迭代数
        if (Boolean.TRUE.equals(safeContext.get("simpleQueryFastPath"))) {
            this.maxIterations = Math.min(this.maxIterations, rulesConfig != null ? rulesConfig.getSimpleQueryFastPathMaxIterations() : SIMPLE_QUERY_FAST_PATH_MAX_ITERATIONS_FALLBACK);
            log.info("[ReAct] Simple query fast path enabled, max iterations limited to {}", this.maxIterations);
            emitSimpleQueryFastPathTaskTypeIfMissing(safeContext);
        }
        log.info("[ReAct] Max iterations set to: {} based on goal complexity", maxIterations);
        
        // Delegated to FinishSummarizer before the loop, so forced and deterministic finishes
        // below can look up a finish plan step index.
        ensureTerminalFinishStepOnContext(safeContext);

        // Registered after maxIterations is final; the hook lambdas read the fields live, so they
        // see later iteration and flag changes.
        registerStopHooks(safeContext);

        try {
            // The loop ends on budget, abort or completion. Completion and most failures return
            // from inside the body instead of falling through to the end.
            while (iteration < maxIterations && !aborted && !completed) {
                log.debug("[ReAct] Starting iteration {}", iteration + 1);

                // ===== Stop Hook check =====
                StopHookOrchestrator.StopReason stopReason = stopHookOrchestrator.checkStopConditions();
                // The iteration, abort and completion hooks repeat the loop condition, so a stop
                // here usually comes from the consecutive-failure, global-timeout or rollback
                // hooks. The run ends as a failure without executing a step.
                if (stopReason != null) {
                    log.warn("[ReAct] Stop hook triggered: {} - {}", stopReason.getName(), stopReason.getDescription());
                    AgentEventEmitter.emit(eventEmitter, "stop_hook_triggered", stopReason.toMap());
                    return ReActResult.failure(
                            String.format("任务被停止：%s（%s）", stopReason.getDescription(), stopReason.getName()), steps);
                }

                // ===== 用户反馈通道：每轮取一条 =====
                String userMsg = userMessages.poll();
                // Only one queued message is taken per iteration; any further messages stay queued
                // for later iterations or for the blocking waits.
                if (userMsg != null) {
                    safeContext.setUserFeedback(userMsg);
                    log.info("[ReAct] Processing user feedback at iteration {}", iteration + 1);
                    safeContext.emitEvent("user_feedback", Map.of("message", userMsg));
                }

                // 最后一次迭代注入 MAX_STEPS 提醒，让 LLM 知道自己即将被强制收口。
                if (advancedConfig != null && advancedConfig.isNaturalStopEnabled()
                        && iteration >= maxIterations - 1
                        && (safeContext.getUserFeedback() == null || safeContext.getUserFeedback().isBlank())) {
                    // Sent only on the last budgeted iteration, only with natural stop enabled,
                    // and only when no user feedback arrived this iteration. With maxIterations 10
                    // that is iteration 9.
                    String reminder = "[系统提醒] 这是本任务的最后一步迭代预算。请："
                            + "\n1) 如已具备结论：直接输出最终结论文本（含 [结论Cx] 标签和置信度），然后停止调用任何工具——系统会自动收口；"
                            + "\n2) 如需自定义结构化总结：调用 finish 工具；"
                            + "\n3) 继续调用其他工具将无法完成任务，会被强制 partial finish。";
                    safeContext.setUserFeedback(reminder);
                    log.info("[ReAct] Injected MAX_STEPS reminder at iteration {}/{}", iteration + 1, maxIterations);
                }
                // The check uses the iteration plus rollbacks, so guard-block rollbacks cannot
                // delay the forced finish; when it fires, the partial summary is built before the
                // step runs.
                boolean forcePartialFinish = shouldForcePartialFinishOnLastIteration(safeContext);
                FinishSummarizer.PartialCompletionData partialCompletionData = forcePartialFinish
                        ? buildPartialCompletionData(goal, safeContext) : null;

                // 记录 executeStep 前的 planStepIndex，供推进判定使用
                int planIndexBeforeStep = planStepSynchronizer.getPlanStepIndex();
                // 执行当前迭代的Step
                ReActResult.ReActStep step = forcePartialFinish
                        ? executeForcedFinishStep(safeContext, partialCompletionData)
                        : executeStep(goal, safeContext);
                // The step is appended before any outcome checks, so every early return below
                // includes it in the result.
                steps.add(step);
                // 本轮步骤已读取用户反馈，立即清空；之后写入的提示或用户回复留给下一轮
                safeContext.setUserFeedback(null);

                // 推进判定交由 AdvancementWatchdog
                advancementWatchdog.checkAndAdvance(step, planIndexBeforeStep,
                        planStepSynchronizer, safeContext, forcePartialFinish, iteration);
                // Forced-finish exit. executeForcedFinishStep emits no step_complete, so the final
                // event is emitted here before the plan is marked complete and a partial success
                // is returned with the max-iterations reason.
                if (forcePartialFinish && partialCompletionData != null) {
                    log.info("[ReAct] Forced partial finish triggered at iteration {}", iteration + 1);
                    completed = true;
                    if (step.getAction() != null) {
                        planStepSynchronizer.syncPlanStepComplete(step.getAction(), step.getObservation(), safeContext);
                    }
                    safeContext.remove("finishStepDeferred");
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
                // generateThought stores these two context values when the LLM times out and
                // earlier results are still usable. The step just executed was the degraded
                // finish, and this branch turns it into a partial success without consulting
                // CompletionGuard.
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

                // isComplete can change its inputs: it may replace the step's observation with a
                // blocked one, set user feedback or wait for the user, so it runs only after all
                // earlier exits.
                boolean completedThisIteration = step.getObservation() != null
                        && isComplete(step, goal, safeContext);
                if (completedThisIteration) {
                    log.info("[ReAct] Task completed at iteration {}", iteration + 1);
                    completed = true;
                    // For an explicit or natural-stop finish, the final step_complete is built
                    // here, because executeStep deferred it. A non-blank finalAnswer fills
                    // summary, result and finalAnswer; otherwise summary and result are copied one
                    // by one.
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
                                // A natural-stop finish also reports the model's finish reason and
                                // any artifact lines, so the client can show what was produced
                                // without an explicit finish call.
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
                        // When the result map gave no summary, the finish arguments' summary fills
                        // summary, result and finalAnswer all at once.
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
                    // Any completion, including fast-path completion by a query tool, marks the
                    // plan complete; formatResult prefers finalAnswer, then result, then JSON.
                    planStepSynchronizer.markPlanCompleted(safeContext);
                    return ReActResult.success(formatResult(step.getObservation().getResult()), steps);
                }

                // SqlErrorHandler decides whether repeated structural SQL failures have used up
                // their budget; a non-null result ends the run with the partial result it was
                // given.
                ReActResult structuralFailureResult = sqlErrorHandler.maybeFinalizeStructuralSqlBudgetFailure(
                        step, safeContext, steps, getPartialResult());
                if (structuralFailureResult != null) {
                    return structuralFailureResult;
                }

                // Fatal guardrail verdict — 直接 fail 终止会话
                if (step.getObservation() != null
                        && step.getObservation().getResult() instanceof Map) {
                    // Guard metadata travels in the observation's result map. guardFatal ends the
                    // run; guardRetry only queues a reprompt for the next iteration.
                    @SuppressWarnings("unchecked")
                    Map<String, Object> gr = (Map<String, Object>) step.getObservation().getResult();
                    if (Boolean.TRUE.equals(gr.get("guardFatal"))) {
                        String fatalMsg = step.getObservation().getError() != null
                                ? step.getObservation().getError()
                                : String.valueOf(gr.getOrDefault("guardType", "fatal_guard"));
                        log.error("[ReAct] Fatal guardrail verdict detected: {}", fatalMsg);
                        AgentEventEmitter.emit(eventEmitter, "guardrail_fatal",
                                Map.of("guardType", String.valueOf(gr.getOrDefault("guardType", "fatal_guard")),
                                        "message", fatalMsg,
                                        "iteration", iteration + 1));
                        // The failure still carries the latest successful observation as its
                        // partial result, so work done so far is not lost.
                        ReActResult fatal = ReActResult.failure("守卫判定会话不可继续: " + fatalMsg, steps);
                        fatal.setPartialResult(getPartialResult());
                        return fatal;
                    }
                    // Retry guard: inject reprompt message if available
                    if (Boolean.TRUE.equals(gr.get("guardRetry"))) {
                        Object reprompt = gr.get("repromptMessage");
                        if (reprompt instanceof String rs && !rs.isBlank()) {
                            // This reprompt can still be overwritten later in this iteration by
                            // stagnation, failure-intervention or reuse-mode feedback, which are
                            // written after it.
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
                // The guardrail pipeline path runs only with the feature flag. Any exception there
                // falls back to calling StagnationGuard directly, so stagnation is still checked.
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
                // Stale hints are removed as soon as a step is not stagnant, so prompts only show
                // stagnation advice while the condition holds.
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
                    // Hint and action name are stored for the prompt builder. REPLAN queues
                    // feedback, ASK_CLARIFICATION ends the run, and STOP_WITH_PARTIAL_RESULT ends
                    // it only when SqlErrorHandler allows a partial stop.
                    safeContext.put("stagnationHint", buildStagnationHint(stagnationDecision));
                    safeContext.put("stagnationAction", stagnationDecision.getAction().name());
                    if (stagnationDecision.getAction() == StagnationGuard.Action.REPLAN) {
                        safeContext.setUserFeedback("系统检测到执行停滞，请立即重整剩余计划，切换分析路径或优先补齐缺失交付物，避免重复当前动作。");
                    } else if (stagnationDecision.getAction() == StagnationGuard.Action.ASK_CLARIFICATION) {
                        ReActResult clarification = ReActResult.failure("需要用户澄清后继续：" + stagnationDecision.getReason(), steps);
                        clarification.setPartialResult(getPartialResult());
                        return clarification;
                    } else if (stagnationDecision.getAction() == StagnationGuard.Action.STOP_WITH_PARTIAL_RESULT) {
                        if (sqlErrorHandler.canStopWithPartialResult(
                                safeContext, iteration, maxIterations, ruleMaxFinishAttempts(),
                                safeContext.getTaskProfile())) {
                            ReActResult partial = ReActResult.failure("执行停滞，已返回部分结果：" + stagnationDecision.getReason(), steps);
                            partial.setPartialResult(getPartialResult());
                            return partial;
                        }
                        // When the contract forbids a partial stop, the run continues with
                        // feedback telling the model to summarise the gaps instead of repeating
                        // the same action.
                        safeContext.setUserFeedback("系统检测到停滞，但当前合同不允许直接部分完成。请先总结当前缺口，优先向用户澄清或调整方案，不要重复相同行动。");
                    }
                }

                if (step.getObservation() != null && !step.getObservation().isSuccess()) {
                    // Guard blocks and result-assessment blocks are not counted as failures, so a
                    // model repeatedly stopped by guards does not trigger the pause meant for real
                    // tool errors.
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
                        // With the fallback threshold of 3, the third counted failure in a row
                        // starts a wait of up to the confirmation timeout (120000 ms by fallback)
                        // for a user message.
                        if (turnState.getConsecutiveFailures() >= ruleMaxConsecutiveFailures()) {
                            log.warn("[ReAct] {} consecutive failures, pausing for user intervention", turnState.getConsecutiveFailures());
                            AgentEventEmitter.emit(eventEmitter, "consecutive_failures", Map.of(
                                    "count", turnState.getConsecutiveFailures(),
                                    "lastError", step.getObservation().getError() != null ? step.getObservation().getError() : "unknown"
                            ));
                            String interventionMessage = null;
                            long waitStart = System.currentTimeMillis();
                            // The wait polls in slices of at most 500 ms, so an abort is noticed
                            // within about half a second; an interrupt ends the run and keeps the
                            // thread's interrupt flag set.
                            while (!aborted && System.currentTimeMillis() - waitStart < ruleConfirmationTimeoutMs()) {
                                long remaining = ruleConfirmationTimeoutMs() - (System.currentTimeMillis() - waitStart);
                                if (remaining <= 0) break;
                                try {
                                    interventionMessage = userMessages.poll(Math.min(500, remaining), TimeUnit.MILLISECONDS);
                                } catch (InterruptedException ie) {
                                    Thread.currentThread().interrupt();
                                    return ReActResult.failure("连续失败后等待用户介入时被中断", steps);
                                }
                                if (interventionMessage != null) break;
                            }
                            // No reply ends the run: as a user abort when the aborted flag was
                            // set, otherwise as an automatic pause after the failure count.
                            if (interventionMessage == null) {
                                if (aborted) {
                                    return ReActResult.failure("任务已被用户中断", steps);
                                }
                                return ReActResult.failure("连续 " + ruleMaxConsecutiveFailures() + " 次执行失败，已自动暂停。请检查后重试。", steps);
                            }
                            // The user's reply becomes the next prompt's feedback and the failure
                            // counter starts again from zero.
                            safeContext.setUserFeedback(interventionMessage);
                            turnState.resetConsecutiveFailures();
                        }
                    } else {
                        log.debug("[ReAct] Guard blocked, not counting as consecutive failure");
                    }
                } else if (step.getObservation() != null && step.getObservation().isSuccess()) {
                    // A successful step resets the failure counter and the finish guard block
                    // count; a step with no observation changes neither.
                    turnState.resetConsecutiveFailures();
                    turnState.resetFinishGuardBlockCount();
                }

                // 注入复用模式阻断的恢复提示（如有）
                if (reuseModeRecoveryMessage != null && !reuseModeRecoveryMessage.isBlank()) {
                    // Written after all other feedback in this iteration, so the reuse-mode
                    // recovery instruction takes precedence over stagnation or failure messages.
                    safeContext.setUserFeedback(reuseModeRecoveryMessage);
                }
                
                // 恢复模式下步骤完成后自动退出恢复态
                if (safeContext.isInRecoveryMode() && safeContext.getPlan() != null) {
                    // Recovery mode ends as soon as its pending plan step reaches a terminal
                    // non-blocking status; the counter and context flag are cleared with it.
                    Integer recoveryIdx = safeContext.getRecoveryPendingStepIndex();
                    if (recoveryIdx != null) {
                        List<ExecutionPlan.PlanStep> planSteps = safeContext.getPlan().getSteps();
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
                    // finishStepDeferred is still set only when executeStep deferred a finish and
                    // isComplete then rejected it. This emits the blocked step_complete the client
                    // is waiting for and clears the marker.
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
                    // Pausing is checked after all bookkeeping, so the returned steps and context
                    // are consistent; the caller resumes by running execute again.
                    log.info("[ReAct] Pause requested, yielding after iteration {}", iteration + 1);
                    AgentEventEmitter.emit(eventEmitter, "execution_paused", Map.of(
                            "reason", "plan_edit",
                            "iteration", iteration + 1
                    ));
                    return ReActResult.paused(steps);
                }

                // Moving to the next iteration also drops the cached tool set, so the next prompt
                // recomputes active tools from fresh recent-call history.
                iteration++;
                resetTurnScopedActiveTools();

                // Bounded rollback: guard block cycles don't permanently consume a slot.
                // When plan_step_order_blocked fires we rollback iteration by 1,
                // but without a cap a stuck LLM could prevent maxIterations ever being
                // reached by repeatedly getting blocked. Cap at maxIterations/3.
                if (actionValidator.isGuardBlockedStep(step, "plan_step_order")
                        && turnState.getGuardBlockedRollbackCount() < maxIterations / 3) {
                    // The cap is maxIterations/3: a budget of 15 allows 5 rollbacks and a budget
                    // below 3 allows none. The plan_step_deadlock stop hook fires at 3 rollbacks,
                    // so with budgets of 12 or more the hook ends the run first.
                    iteration--;
                    turnState.incrementGuardBlockedRollbackCount();
                    log.debug("[ReAct] plan_step_order_blocked at iteration {}, not counting (rollback #{}/{})",
                            iteration + 1, turnState.getGuardBlockedRollbackCount(), maxIterations / 3);
                }
            }

            // The loop also ends here when abort was requested between iterations, and that case
            // returns the same max-iterations result with the latest successful output.
            log.warn("[ReAct] Max iterations reached: {}", maxIterations);
            return ReActResult.maxIterationsReached(getPartialResult(), steps);

        } catch (Exception e) {
            log.error("[ReAct] Execution failed", e);
            // Any uncaught exception becomes a failure result that still carries the steps
            // gathered so far.
            return ReActResult.failure(e.getMessage(), steps);
        } finally {
            if (parallelExecutor != null) {
                // Graceful shutdown first: up to 10 seconds for running tools, then shutdownNow
                // and up to 5 more seconds. An interrupt forces shutdown and restores the thread's
                // interrupt flag.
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

    private void ensureTerminalFinishStepOnContext(AgentContext context) {
        finishSummarizer.ensureTerminalFinishStepOnContext(context);
    }

    private void emitSimpleQueryFastPathTaskTypeIfMissing(AgentContext context) {
        // Runs at most once per run: only on the fast path and only when no task type has been
        // confirmed yet. The type is the profile's legacy code, or "A" without a profile.
        if (context == null) {
            return;
        }
        if (!Boolean.TRUE.equals(context.get("simpleQueryFastPath"))) {
            return;
        }
        if (context.get("confirmedTaskType") != null) {
            return;
        }
        // Resolve taskType from profile if available, otherwise default to "A"
        TaskProfile profile = context.getTaskProfile();
        String taskType = (profile != null && profile.getLegacyType() != null)
                ? profile.getLegacyType().code()
                : "A";
        context.put("confirmedTaskType", taskType);
        Map<String, Object> event = new java.util.LinkedHashMap<>();
        event.put("taskType", taskType);
        // The source tells a profile-based route apart from a bare fast path, and the profile map
        // is attached only when one exists.
        event.put("source", profile != null ? "profile_router" : "simple_query_fast_path");
        event.put("routeCategory", "profile_route");
        event.put("directSkillRoute", false);
        event.put("simpleQueryFastPath", true);
        event.put("reason", "简单查询 Fast Path");
        if (profile != null) {
            event.put("profile", profile.toMap());
        }
        AgentEventEmitter.emit(eventEmitter, "task_type_changed", event);
    }

    private boolean shouldForcePartialFinishOnLastIteration(AgentContext context) {
        // Counts rollbacks as spent iterations. With maxIterations 10, iteration 7 after 2
        // rollbacks gives 9 and forces the finish. The fast path and runs without a non-empty plan
        // never force one.
        int effectiveIteration = iteration + turnState.getGuardBlockedRollbackCount();
        return effectiveIteration == maxIterations - 1
                && context != null
                && !Boolean.TRUE.equals(context.get("simpleQueryFastPath"))
                && context.getPlan() != null
                && context.getPlan().getSteps() != null
                && !context.getPlan().getSteps().isEmpty();
    }

    private ReActResult.ReActStep executeForcedFinishStep(AgentContext context,
                                                    FinishSummarizer.PartialCompletionData partialCompletionData) {
        // Builds a finish step without calling the LLM or ActionExecutor, emitting thought,
        // step_start, action and observation events. execute emits the final step_complete and
        // marks the plan done.
        ReActResult.ReActStep step = new ReActResult.ReActStep();
        step.setIteration(iteration);

        String forcedThought = "已达到最大迭代上限，系统正在生成部分完成总结并结束任务。";
        ReActResult.Thought thought = new ReActResult.Thought(forcedThought);
        thought.setReasoning("系统保留最后一个 iteration 用于 finish 收口，避免任务长时间停留在执行中。");
        step.setThought(thought);
        AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));

        ReActResult.Action action = new ReActResult.Action();
        action.setTool("finish");
        action.setArgs(java.util.Map.of("summary", partialCompletionData.getSummary()));
        // A time-based id links the step_start, action and observation events of this synthetic
        // call.
        action.setToolCallId("tc-forced-finish-" + System.currentTimeMillis());

        // Linking the action to the plan's finish step lets the synchronizer and the events report
        // the finish against that plan index.
        Integer finishPlanStepIndex = finishSummarizer.resolveFinishPlanStepIndex(context);
        if (finishPlanStepIndex != null) {
            action.setPlanStepIndex(finishPlanStepIndex);
        }
        step.setAction(action);
        planStepSynchronizer.syncPlanStepStart(action, context);

        String stepDescription = resolveExecutionStepDescription(action, context, "达到迭代上限，系统输出部分完成总结");
        Map<String, Object> stepStartEvent = new java.util.LinkedHashMap<>();
        stepStartEvent.put("stepIndex", iteration);
        stepStartEvent.put("iteration", iteration);
        stepStartEvent.put("description", stepDescription);
        stepStartEvent.put("tool", "finish");
        stepStartEvent.put("toolCallId", action.getToolCallId());
        stepStartEvent.put("args", action.getArgs());
        if (action.getPlanStepIndex() != null) {
            stepStartEvent.put("planStepIndex", action.getPlanStepIndex());
        }
        appendThoughtPayload(stepStartEvent, thought);
        AgentEventEmitter.emit(eventEmitter, "step_start", stepStartEvent);

        Map<String, Object> actionEvent = new java.util.LinkedHashMap<>();
        actionEvent.put("tool", "finish");
        actionEvent.put("args", action.getArgs());
        actionEvent.put("toolCallId", action.getToolCallId());
        actionEvent.put("description", stepDescription);
        actionEvent.put("stepIndex", iteration);
        if (action.getPlanStepIndex() != null) {
            actionEvent.put("planStepIndex", action.getPlanStepIndex());
        }
        AgentEventEmitter.emit(eventEmitter, "action", actionEvent);

        // The result uses the same keys as a normal finish (result, summary, finalAnswer,
        // taskComplete) plus completion metadata, so formatResult and clients read it the same
        // way.
        Map<String, Object> result = new java.util.LinkedHashMap<>();
        result.put("success", true);
        result.put("result", partialCompletionData.getSummary());
        result.put("summary", partialCompletionData.getSummary());
        result.put("taskComplete", true);
        result.put("finalAnswer", partialCompletionData.getSummary());
        finishSummarizer.appendCompletionMetadata(result, partialCompletionData);

        ReActResult.Observation observation = ReActResult.Observation.success(result, 0L);
        step.setObservation(observation);
        updateDeliverableTracker(action, observation, context);
        // Unless reasoning is disabled, a finish moves the reasoning phase straight to report
        // whatever phase it was in.
        if (!isReasoningDisabled(context)) {
            advanceReasoningPhase(context, "finish");
        }

        Map<String, Object> obsEvent = new java.util.LinkedHashMap<>();
        obsEvent.put("success", true);
        obsEvent.put("result", result);
        obsEvent.put("error", "");
        obsEvent.put("tool", "finish");
        obsEvent.put("toolCallId", action.getToolCallId());
        obsEvent.put("stepIndex", iteration);
        obsEvent.put("description", stepDescription);
        if (action.getPlanStepIndex() != null) {
            obsEvent.put("planStepIndex", action.getPlanStepIndex());
        }
        finishSummarizer.appendCompletionMetadata(obsEvent, partialCompletionData);
        AgentEventEmitter.emit(eventEmitter, "observation", obsEvent);
        return step;
    }

    private FinishSummarizer.PartialCompletionData buildPartialCompletionData(String goal, AgentContext context) {
        // Delegates to FinishSummarizer with the full history; the summary must be built before
        // the forced finish step, which places it in its arguments.
        return finishSummarizer.buildPartialCompletionData(goal, context, steps);
    }

    public void abort() {
        // Only sets the flag. The loop, both blocking waits and the user_abort hook read it, and
        // ActionExecutor gets it on its next setRuntimeState call.
        this.aborted = true;
        log.info("[ReAct] Execution aborted");
    }

    public void requestPause() {
        // Takes effect at the end of the current iteration, after bookkeeping, when execute
        // returns a paused result.
        this.pauseRequested = true;
        log.info("[ReAct] Pause requested for plan edit");
    }

    public void injectUserMessage(String message) {
        // offer never blocks on this unbounded queue; a null message makes offer throw
        // NullPointerException. Only the first 50 characters are logged.
        userMessages.offer(message);
        log.info("[ReAct] User message injected: {}", message.length() > 50 ? message.substring(0, 50) + "..." : message);
    }

    private ReActResult.ReActStep executeStep(String goal, AgentContext context) {
        // Chooses this turn's actions, executes them, and always emits either step_complete or
        // finish_deferred from the finally block. A thrown exception becomes a failure observation
        // instead of escaping to the loop.
        ReActResult.ReActStep step = new ReActResult.ReActStep();
        step.setIteration(iteration);

        boolean stepSuccess = true;
        String stepError = null;
        // Per-turn token, latency and LLM-call counters start at zero here, so the metrics
        // recorded at the end cover only this step.
        turnState.resetTurnMetrics();
        boolean reasoningDisabled = isReasoningDisabled(context);

        TaskProfile routedProfile = context != null ? context.getTaskProfile() : null;
        boolean shouldActivateReasoning = routedProfile != null
                && routedProfile.shouldActivateReasoning();

        // Resolved before any LLM call: an approved pending plan step that can run
        // deterministically costs no model tokens at all.
        DeterministicActionResolution deterministic =
                planDrivenActionResolver.resolveDeterministicAction(goal, context, steps);

        try {
            ReActResult.Thought thought;
            List<ReActResult.Action> actions;
            String actionSource = "unknown";

            if (deterministic.isDetermined()) {
                actions = List.of(deterministic.getAction());
                // The source is recorded as deterministic_ plus the lower-cased source enum name,
                // which lets logs and metrics tell plan-driven turns from LLM turns.
                actionSource = "deterministic_" + deterministic.getSource().name().toLowerCase(Locale.ROOT);
                log.info("[ReAct] Deterministic action resolved: tool={}, source={}, reason={}",
                        deterministic.getAction().getTool(),
                        deterministic.getSource(),
                        deterministic.getReason());
                AgentEventEmitter.emit(eventEmitter, "deterministic_action_selected", Map.of(
                        "tool", deterministic.getAction().getTool(),
                        "source", deterministic.getSource().name(),
                        "planStepIndex", deterministic.getAction().getPlanStepIndex() != null
                                ? deterministic.getAction().getPlanStepIndex() : -1,
                        "reason", deterministic.getReason(),
                        "iteration", iteration));
                thought = new ReActResult.Thought(
                        "Deterministic route: executing pending approved plan step "
                                + deterministic.getAction().getTool());
                thought.setReasoning("Pre-LLM deterministic resolution: " + deterministic.getReason());
                thought.setNextAction(deterministic.getAction());
                step.setThought(thought);
                AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));
                // Counted as native tool calling with thinking disabled, since the action came
                // from the plan and not from a thinking call.
                turnState.setNativeToolCallingUsed(true);
                turnState.setThinkingEnabled(false);
            } else if (shouldBootstrapPlanDecision(context)) {
                log.info("[ReAct] Bootstrap plan decision: complex profile detected, no plan present, "
                        + "forcing plan tool call on turn {}", iteration + 1);
                thought = new ReActResult.Thought(
                        "Complex analytical task detected. Generating structured execution plan.");
                thought.setReasoning("Bootstrap: complex task profile without plan, "
                        + "forcing plan tool decision to avoid multi-turn drift.");
                step.setThought(thought);
                AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));

                // Only the plan tool is offered, at compact schema level, so the bootstrap call
                // cannot choose anything else.
                ActiveToolSet planOnlySet = new ActiveToolSet(
                        List.of("plan"), false, "bootstrap_plan_decision", ToolSchemaLevel.L1_COMPACT);
                List<LLMClient.ToolDefinition> planTools = buildToolDefinitions(planOnlySet);
                String bootstrapSystemPrompt = "你是一个任务规划助手。用户提出了复杂分析任务，你必须调用 plan 工具生成结构化执行计划。"
                        + "不要解释、不要思考、直接调用 plan 工具。";
                String bootstrapUserPrompt = "用户目标: " + goal
                        + "\n\n请立即调用 plan 工具，为该任务生成分步执行计划。";
                long llmStartMs = System.currentTimeMillis();
                turnState.incrementLlmCallCount();
                LLMClient.RequestOptions bootstrapPlanOptions =
                        LLMClient.RequestOptions.withRequestGroup(LLMClient.RequestGroup.TOOL_CALL)
                                .withToolChoice(LLMClient.RequestOptions.ToolChoice.named("plan"));
                LLMClient.ChatCompletionResponse response =
                        requestToolDecision(bootstrapSystemPrompt, bootstrapUserPrompt, planTools, bootstrapPlanOptions);
                turnState.addLastTurnLlmLatencyMs(System.currentTimeMillis() - llmStartMs);
                turnState.addLastTurnInputTokens(response.getPromptTokens());
                turnState.addLastTurnOutputTokens(response.getCompletionTokens());
                turnState.addLastTurnCachedPromptTokens(response.getCachedPromptTokens());
                turnState.addLastTurnCacheCreationInputTokens(response.getCacheCreationInputTokens());

                if (response.hasToolCalls() && response.getToolCalls() != null
                        && !response.getToolCalls().isEmpty()) {
                    // Only the first returned tool call is used; any extra calls in the bootstrap
                    // reply are ignored.
                    LLMClient.ToolCall primary = response.getToolCalls().get(0);
                    ReActResult.Action bootstrapAction = mapToolCallToAction(primary);
                    actions = List.of(bootstrapAction);
                    actionSource = "bootstrap_plan";
                    turnState.setNativeToolCallingUsed(true);
                    turnState.addRecentToolCall("plan");
                    log.info("[ReAct] Bootstrap plan decision succeeded: plan tool called in 1 LLM call");
                    AgentEventEmitter.emit(eventEmitter, "bootstrap_plan_triggered", Map.of(
                            "iteration", iteration,
                            "llmCalls", 1));
                } else {
                    // Without a plan tool call, the turn falls back to the two-stage path: a
                    // free-text thought, then a separate dispatch call.
                    log.warn("[ReAct] Bootstrap plan decision failed: model did not return tool_calls, "
                            + "falling back to decideActionNative");
                    AgentEventEmitter.emit(eventEmitter, "bootstrap_plan_failed", Map.of(
                            "iteration", iteration,
                            "reason", "no_tool_calls_in_response",
                            "fallback", "two_stage_native"));
                    thought = generateThought(goal, context);
                    turnState.setThinkingEnabled(true);
                    step.setThought(thought);
                    AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));
                    ReActResult.Action fallbackAction = decideAction(goal, thought, context);
                    actions = fallbackAction != null ? List.of(fallbackAction) : List.of();
                    actionSource = fallbackAction != null ? "bootstrap_fallback_llm" : "bootstrap_fallback_none";
                }
            } else {
                // Merged mode asks for thought and tool calls in one LLM call; two-stage is chosen
                // after repeated failures, for complex goals, or for schema or query steps without
                // known schemas.
                TurnProtocol turnProtocol = decideTurnProtocol(goal, context);
                boolean useMergedDecision = turnProtocol == TurnProtocol.MERGED_NATIVE;

                if (useMergedDecision) {
                    TurnResult turnResult = generateTurnWithMergedDecision(goal, context);
                    if (turnResult.isSuccess()) {
                        // Only successful merged turns are counted; a fallback or protocol error
                        // leaves mergedDecisionTurns unchanged.
                        mergedDecisionTurns++;
                        turnState.setMergedDecisionUsed(true);
                        turnState.setThinkingEnabled(true);
                        thought = turnResult.thought;
                        step.setThought(thought);
                        AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));
                        log.debug("[ReAct] Thought (merged): {}", thought.getContent());
                        // Multiple tool calls in a single merged turn run as a parallel batch
                        if (thought != null && thought.getParallelActions() != null && thought.getParallelActions().size() > 1) {
                            // More than one valid tool call runs as a parallel batch; otherwise
                            // the single primary action is used, or no action when the merged turn
                            // produced none.
                            actions = thought.getParallelActions();
                            actionSource = "merged_native_parallel";
                            log.info("[ReAct] Merged decision returned {} parallel tool_calls", actions.size());
                        } else if (turnResult.action != null) {
                            actions = List.of(turnResult.action);
                            actionSource = "merged_decision";
                        } else {
                            actions = List.of();
                            actionSource = "merged_none";
                        }
                    } else if (turnResult.needsFallback()) {
                        // Leaving actions null makes the block below choose the action, exactly as
                        // on the two-stage path.
                        useMergedDecision = false;
                        thought = generateThought(goal, context);
                        turnState.setThinkingEnabled(true);
                        step.setThought(thought);
                        AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));
                        log.debug("[ReAct] Thought (fallback): {}", thought.getContent());
                        actions = null;
                        actionSource = "two_stage_after_merged";
                    } else {
                        log.error("[ReAct] Merged decision protocol error");
                        AgentEventEmitter.emit(eventEmitter, "protocol_error", Map.of(
                                "iteration", iteration,
                                "reason", "merged_decision_protocol_error"
                        ));
                        // A protocol error becomes a finish carrying error arguments instead of an
                        // exception, so the run still goes through completion handling and reports
                        // the reason.
                        ReActResult.Action errorAction = buildProtocolErrorFinishAction(
                                "协议错误：无法完成 native tool calling 决策。请检查模型工具调用能力或重试。",
                                "merged_decision_protocol_error");
                        thought = new ReActResult.Thought("协议错误状态：合并 native 决策失败。");
                        thought.setNextAction(errorAction);
                        step.setThought(thought);
                        actions = List.of(errorAction);
                        actionSource = "native_protocol_error_finish";
                    }
                } else {
                    thought = generateThought(goal, context);
                    turnState.setThinkingEnabled(true);
                    step.setThought(thought);
                    AgentEventEmitter.emit(eventEmitter, "thought", buildThoughtEventData(thought));
                    log.debug("[ReAct] Thought: {}", thought.getContent());
                    actions = null;
                }

                // Only the two-stage paths reach here with null actions. Task type, reasoning
                // activation and reasoning parsing run before the action is chosen from the
                // thought, the plan or a dispatch call.
                if (actions == null) {
                    if (context != null && context.get("confirmedTaskType") == null) {
                        String taskType = resolveTaskType(goal, context, thought.getContent());
                        if (taskType != null) {
                            // Stored once per run; later turns skip this because confirmedTaskType
                            // is then set.
                            context.put("confirmedTaskType", taskType);
                            log.info("[ReAct] Confirmed task type: {}", taskType);
                            AgentEventEmitter.emit(eventEmitter, "task_type_changed", Map.of(
                                    "taskType", taskType,
                                    "source", resolveTaskTypeSource(goal, context, thought.getContent()),
                                    "routeCategory", "profile_route",
                                    "directSkillRoute", false,
                                    "simpleQueryFastPath", Boolean.TRUE.equals(context.get("simpleQueryFastPath"))
                            ));
                        }
                    }
                    // Activate analytical reasoning for profile-driven tasks
                    if (!reasoningDisabled
                            && context != null
                            && shouldActivateReasoning
                            && !context.isReasoningActive()) {
                        // Reasoning is activated lazily, on the first two-stage turn of a profile
                        // that requests it, and only when not disabled.
                        context.initReasoning();
                        log.info("[ReAct] Analytical reasoning activated for profile-driven task");
                    }

                    // Parse reasoning output from thought content and store in context
                    if (!reasoningDisabled
                            && context != null && context.isReasoningActive() && thought.getContent() != null) {
                        // Signals in the thought text are stored in the context before the action
                        // runs, so the reasoning guards see them in this same turn.
                        reasoningSignalBackfillService.parseAndStoreReasoningOutput(context, thought.getContent());
                    }

                    if (thought.getParallelActions() != null && thought.getParallelActions().size() > 1) {
                        actions = thought.getParallelActions();
                        actionSource = "native_parallel";
                    } else if (thought.getNextAction() != null) {
                        actions = List.of(thought.getNextAction());
                        actionSource = "structured_next";
                    } else {
                        // With no action in the thought, pending plan steps are tried before
                        // asking the LLM, which saves a dispatch call whenever the plan already
                        // says what to run.
                        List<ReActResult.Action> planBatch = pendingPlanActionFactory.tryCreatePlanBatch(context);
                        if (planBatch != null && !planBatch.isEmpty()) {
                            actions = planBatch;
                            actionSource = planBatch.size() > 1 ? "plan_parallel_batch" : "plan_fallback";
                            log.info("[ReAct] Plan-driven fallback: created {} action(s) from pending plan steps (source: {})",
                                    planBatch.size(), actionSource);
                            AgentEventEmitter.emit(eventEmitter, "plan_driven_fallback", Map.of(
                                    "tool", planBatch.get(0).getTool(),
                                    "batchSize", planBatch.size(),
                                    "planStepIndex", planBatch.get(0).getPlanStepIndex() != null
                                            ? planBatch.get(0).getPlanStepIndex() : -1,
                                    "iteration", iteration));
                        } else {
                            // decideAction never returns null here, because every failure inside
                            // it becomes a protocol-error finish.
                            ReActResult.Action llmAction = decideAction(goal, thought, context);
                            actions = llmAction != null ? List.of(llmAction) : List.of();
                            actionSource = llmAction != null ? "llm_decide" : "none";
                        }
                    }
                }
            }

            // Clear stale step-complete tracking vars before processing actions
            if (context != null) {
                // These keys are set again by plan synchronisation during this step, so
                // step_complete reports only indices touched by this turn.
                context.remove("lastCompletedPlanStepIndex");
                context.remove("lastStartedPlanStepIndex");
            }

            // Expand a single action into its plan parallel group, unless it already came from a parallel source
            if (actions != null && actions.size() == 1
                    && !"native_parallel".equals(actionSource)
                    && !"merged_native_parallel".equals(actionSource)
                    && !"plan_parallel_batch".equals(actionSource)
                    && pendingPlanActionFactory != null) {
                // A single action from a non-parallel source may be widened to its plan
                // parallelGroup peers; sources that are already parallel are left alone to avoid
                // widening them twice.
                ReActResult.Action headAction = actions.get(0);
                log.info("[ReAct] Attempting plan-group expansion for single action: tool={}, source={}, planStepIndex={}",
                        headAction.getTool(), actionSource, headAction.getPlanStepIndex());
                List<ReActResult.Action> expanded = pendingPlanActionFactory.expandIntoParallelGroupBatch(headAction, context);
                if (expanded != null && expanded.size() > 1) {
                    log.info("[ReAct] ✓ Expanded single action '{}' into parallel batch of {} via parallelGroup",
                            headAction.getTool(), expanded.size());
                    actions = expanded;
                    actionSource = actionSource + "+plan_group_expanded";
                    AgentEventEmitter.emit(eventEmitter, "plan_group_expanded", Map.of(
                            "headTool", expanded.get(0).getTool(),
                            "batchSize", expanded.size(),
                            "iteration", iteration));
                } else {
                    log.info("[ReAct] ✗ Plan-group expansion did NOT produce a batch (returned {} action(s)) — head likely lacks parallelGroup peers with executable args",
                            expanded == null ? 0 : expanded.size());
                }
            } else {
                log.debug("[ReAct] Plan-group expansion skipped: actions.size={}, source={}",
                        actions == null ? 0 : actions.size(), actionSource);
            }

            log.debug("[ReAct] Action source: {}, tool: {}", actionSource,
                    actions.isEmpty() ? "none" : actions.get(0).getTool());

            // finish cannot be combined with other tools in parallel
            if (actions.size() > 1) {
                // finish must run alone: a batch containing finish keeps only its finish actions,
                // so [executeQuery, finish] becomes [finish] and the dropped tools are reported in
                // an event.
                boolean hasFinish = actions.stream().anyMatch(a -> "finish".equals(a.getTool()));
                if (hasFinish) {
                    log.warn("[ReAct] finish cannot be combined with other actions in parallel, blocking");
                    actions = actions.stream()
                            .filter(a -> "finish".equals(a.getTool()))
                            .collect(Collectors.toList());
                    if (actions.isEmpty()) {
                        actions = List.of(thought.getNextAction() != null ? thought.getNextAction() : actions.get(0));
                    }
                    AgentEventEmitter.emit(eventEmitter, "parallel_finish_blocked", Map.of(
                            "reason", "finish 不能与其他工具并行执行，请单独调用 finish",
                            "iteration", iteration));
                }
            }

            if (actions.isEmpty()) {
                step.setAction(null);
                // Emit step_start even when no action is chosen
                Map<String, Object> stepStartEvent = new LinkedHashMap<>();
                // With no action, only step_start is emitted; the finally block then sends
                // step_complete with a null tool and success true.
                stepStartEvent.put("stepIndex", iteration);
                stepStartEvent.put("iteration", iteration);
                stepStartEvent.put("description", "思考下一步行动");
                stepStartEvent.put("tool", "");
                appendThoughtPayload(stepStartEvent, thought);
                AgentEventEmitter.emit(eventEmitter, "step_start", stepStartEvent);
            } else if (actions.size() == 1) {
                ReActResult.Action action = actions.get(0);
                // Actions are bound to plan steps before any event is built, so the planStepIndex
                // fields in the events are already filled in.
                planStepSynchronizer.bindActionsToPlanSteps(actions, context);

                // Assign tool_call_id for linking step_start → observation
                if (action.getToolCallId() == null || action.getToolCallId().isBlank()) {
                    // Model-supplied ids are kept; otherwise tc-<millis>-0 is assigned so
                    // step_start, action and observation can be linked.
                    action.setToolCallId("tc-" + System.currentTimeMillis() + "-0");
                }
                step.setAction(action);

                // The plan step's description is preferred over the generic "call tool" text, so
                // the UI shows plan wording.
                String stepDescription = resolveExecutionStepDescription(action, context,
                        String.format("调用 %s 工具", action.getTool()));

                // Emit step_start before execution
                Map<String, Object> stepStartEvent = new LinkedHashMap<>();
                stepStartEvent.put("stepIndex", iteration);
                stepStartEvent.put("iteration", iteration);
                stepStartEvent.put("description", stepDescription);
                stepStartEvent.put("tool", action.getTool());
                stepStartEvent.put("toolCallId", action.getToolCallId());
                stepStartEvent.put("args", action.getArgs() != null ? action.getArgs() : Collections.emptyMap());
                if (action.getPlanStepIndex() != null) {
                    stepStartEvent.put("planStepIndex", action.getPlanStepIndex());
                }
                appendThoughtPayload(stepStartEvent, thought);
                AgentEventEmitter.emit(eventEmitter, "step_start", stepStartEvent);

                // Emit action — execution is about to begin
                Map<String, Object> actionEvent = new LinkedHashMap<>();
                actionEvent.put("tool", action.getTool());
                actionEvent.put("args", action.getArgs() != null ? action.getArgs() : Collections.emptyMap());
                actionEvent.put("toolCallId", action.getToolCallId());
                actionEvent.put("description", stepDescription);
                actionEvent.put("stepIndex", iteration);
                if (action.getPlanStepIndex() != null) {
                    actionEvent.put("planStepIndex", action.getPlanStepIndex());
                }
                AgentEventEmitter.emit(eventEmitter, "action", actionEvent);

                // Execute action
                ReActResult.Observation observation = executeAction(action, context);
                // Completion sync is skipped for finish; execute syncs the finish step only after
                // CompletionGuard accepts it.
                step.setObservation(observation);

                // Sync plan step completion (skip finish)
                boolean isFinishAction = "finish".equals(action.getTool());
                if (!isFinishAction) {
                    planStepSynchronizer.syncPlanStepComplete(action, observation, context);
                }

                // Update DeliverableTracker
                if (observation.isSuccess()) {
                    // Only successful observations update deliverables, so a failed report save
                    // never marks the report as saved.
                    updateDeliverableTracker(action, observation, context);
                }

                if (!reasoningDisabled) {
                    // Extract skill-specific metrics
                    extractMetricsIfApplicable(action.getTool(), observation, context, iteration, step.getThought());

                    // Advance analytical reasoning phase based on tool execution
                    advanceReasoningPhase(context, action.getTool());

                }

                // Emit observation with unified identifiers
                Map<String, Object> obsEvent = new java.util.HashMap<>();
                // Errors are sent as empty strings rather than null, so clients always get a
                // string field.
                obsEvent.put("success", observation.isSuccess());
                obsEvent.put("result", observation.getResult());
                obsEvent.put("error", observation.getError() != null ? observation.getError() : "");
                obsEvent.put("tool", action.getTool());
                obsEvent.put("toolCallId", action.getToolCallId());
                obsEvent.put("stepIndex", iteration);
                obsEvent.put("description", stepDescription);
                if (action.getPlanStepIndex() != null) {
                    obsEvent.put("planStepIndex", action.getPlanStepIndex());
                }
                AgentEventEmitter.emit(eventEmitter, "observation", obsEvent);

                // The tool's failure marks the step failed; the loop then counts it unless the
                // result says it was guard-blocked.
                if (!observation.isSuccess()) {
                    stepSuccess = false;
                    stepError = observation.getError();
                }
            } else {
                log.info("[ReAct] Parallel execution: {} tools", actions.size());
                planStepSynchronizer.bindActionsToPlanSteps(actions, context);

                // Assign a toolCallId to each parallel action
                ReActResult.Action primaryAction = actions.get(0);
                // The first action stands for the whole batch in the step record and in
                // step_start; each action still gets its own action and observation events.
                step.setAction(primaryAction);

                for (int i = 0; i < actions.size(); i++) {
                    ReActResult.Action action = actions.get(i);
                    // Ids supplied by the model are overwritten; the position suffix keeps ids in
                    // one batch distinct even when they share a millisecond.
                    String toolCallId = "tc-" + System.currentTimeMillis() + "-" + i;
                    action.setToolCallId(toolCallId);
                }

                String parallelDescription = resolveParallelExecutionStepDescription(actions, context);
                Map<String, Object> parallelStepStart = new LinkedHashMap<>();
                parallelStepStart.put("stepIndex", iteration);
                parallelStepStart.put("iteration", iteration);
                parallelStepStart.put("description", parallelDescription);
                parallelStepStart.put("tool", primaryAction.getTool());
                parallelStepStart.put("toolCallId", primaryAction.getToolCallId());
                parallelStepStart.put("args", primaryAction.getArgs() != null ? primaryAction.getArgs() : Collections.emptyMap());
                if (primaryAction.getPlanStepIndex() != null) {
                    parallelStepStart.put("planStepIndex", primaryAction.getPlanStepIndex());
                }
                appendThoughtPayload(parallelStepStart, thought);
                AgentEventEmitter.emit(eventEmitter, "step_start", parallelStepStart);

                // Emit action events for each parallel tool with unified identifiers
                for (int i = 0; i < actions.size(); i++) {
                    ReActResult.Action action = actions.get(i);
                    Map<String, Object> actionEvent = new java.util.HashMap<>();
                    actionEvent.put("tool", action.getTool());
                    actionEvent.put("args", action.getArgs() != null ? action.getArgs() : Collections.emptyMap());
                    actionEvent.put("toolCallId", action.getToolCallId());
                    actionEvent.put("planStepIndex", action.getPlanStepIndex());
                    actionEvent.put("description", resolveExecutionStepDescription(
                            action,
                            context,
                            String.format("调用 %s 工具", action.getTool())));
                    actionEvent.put("stepIndex", iteration);
                    AgentEventEmitter.emit(eventEmitter, "action", actionEvent);
                }

                // Execute the parallel actions
                List<StreamingToolExecutor.ToolExecutionResult> toolResults =
                        streamingToolExecutor.executePartitioned(actions, context);
                // Results are matched to actions by position; mergeObservations and the event loop
                // below both rely on that order.
                List<ReActResult.Observation> observations = new ArrayList<>();
                for (int i = 0; i < toolResults.size(); i++) {
                    StreamingToolExecutor.ToolExecutionResult tr = toolResults.get(i);
                    ReActResult.Observation obs;
                    if (tr.isSuccess()) {
                        obs = ReActResult.Observation.success(tr.getResult(), tr.getDurationMs());
                    } else {
                        obs = ReActResult.Observation.failure(tr.getError(), tr.getDurationMs());
                    }
                    observations.add(obs);
                }
                ReActResult.Observation merged = mergeObservations(actions, observations);
                step.setObservation(merged);

                // Warn when the parallel batch includes finish
                boolean hasFinishInParallel = actions.stream()
                        .anyMatch(a -> "finish".equals(a.getTool()));
                // Only logged: a batch can still contain finish here when every action in it was a
                // finish.
                if (hasFinishInParallel) {
                    log.warn("[ReAct] finish in parallel actions detected, will defer commit");
                }

                // Emit per-tool observations
                for (int i = 0; i < observations.size(); i++) {
                    // Each parallel action goes through the same plan sync, deliverable, metric
                    // and reasoning updates as a single action, in batch order.
                    ReActResult.Observation obs = observations.get(i);
                    ReActResult.Action action = actions.get(i);
                    boolean isFinishAction = "finish".equals(action.getTool());
                    if (!isFinishAction) {
                        planStepSynchronizer.syncPlanStepComplete(action, obs, context);
                    }

                    // Update DeliverableTracker for parallel actions
                    if (obs.isSuccess()) {
                        updateDeliverableTracker(action, obs, context);
                    }

                    if (!reasoningDisabled) {
                        // Extract metrics from parallel observations
                        extractMetricsIfApplicable(action.getTool(), obs, context, iteration, step.getThought());
                        advanceReasoningPhase(context, action.getTool());
                    }
                    Map<String, Object> obsEvent = new java.util.HashMap<>();
                    obsEvent.put("success", obs.isSuccess());
                    obsEvent.put("result", obs.getResult());
                    obsEvent.put("error", obs.getError() != null ? obs.getError() : "");
                    // toolIndex identifies the action's position in the batch, in addition to its
                    // toolCallId.
                    obsEvent.put("toolIndex", i);
                    obsEvent.put("toolCallId", action.getToolCallId());
                    obsEvent.put("tool", action.getTool());
                    obsEvent.put("stepIndex", iteration);
                    obsEvent.put("description", resolveExecutionStepDescription(
                            action,
                            context,
                            String.format("调用 %s 工具", action.getTool())));
                    if (action.getPlanStepIndex() != null) {
                        obsEvent.put("planStepIndex", action.getPlanStepIndex());
                    }
                    AgentEventEmitter.emit(eventEmitter, "observation", obsEvent);
                }

                // A failure of the merged observation, even a partial one, marks the whole step
                // failed for failure counting.
                if (!merged.isSuccess()) {
                    stepSuccess = false;
                    stepError = merged.getError();
                }
            }

        } catch (Exception e) {
            // The exception message becomes the step error, and a failure observation with
            // duration 0 is attached so later checks always find one.
            stepSuccess = false;
            stepError = e.getMessage();
            log.error("[ReAct] Step execution failed", e);
            step.setObservation(ReActResult.Observation.failure(
                    "步骤执行失败: " + (e.getMessage() != null ? e.getMessage() : "未知错误"), 0L));

        } finally {
            // Check if this is a successful finish action — defer step_complete to CompletionGuard
            String toolName = step.getAction() != null ? step.getAction().getTool() : null;
            // A successful finish is not reported as complete yet: finishStepDeferred is set and
            // finish_deferred is emitted, and execute later sends the final or blocked
            // step_complete. Every other outcome emits step_complete at once.
            boolean isFinishAction = "finish".equals(toolName);
            boolean finishDeferred = context != null && Boolean.TRUE.equals(context.get("finishStepDeferred"));

            if (isFinishAction && stepSuccess && !finishDeferred) {
                // Defer step_complete for finish action — CompletionGuard will confirm
                if (context != null) {
                    context.put("finishStepDeferred", true);
                }
                log.debug("[ReAct] finish step deferred, waiting for CompletionGuard");
                Map<String, Object> deferredEvent = new HashMap<>();
                deferredEvent.put("stepIndex", iteration);
                deferredEvent.put("tool", "finish");
                deferredEvent.put("toolExecutionSuccess", true);
                deferredEvent.put("deferred", true);
                // Include TaskProfile snapshot if available
                TaskProfile profile = context != null ? context.getTaskProfile() : null;
                if (profile != null) {
                    // primaryIntent may be null, so an immutable Map.of cannot hold it
                    Map<String, Object> profileSnapshot = new LinkedHashMap<>();
                    // Deliverables are reported by enum name and the intent may be null; the
                    // snapshot lets the client show what the guard will check.
                    profileSnapshot.put("primaryIntent", profile.getPrimaryIntent() != null
                            ? profile.getPrimaryIntent().name() : null);
                    profileSnapshot.put("deliverables",
                            profile.getDeliverables() != null
                                    ? profile.getDeliverables().stream().map(Enum::name).toList()
                                    : List.of());
                    deferredEvent.put("taskProfile", profileSnapshot);
                }
                // Include DeliverableStatus snapshot if available
                DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
                // Only three readiness flags are sent, which is enough for the client to show
                // progress before the guard runs.
                if (tracker != null) {
                    deferredEvent.put("deliverableStatus", Map.of(
                            "answerReady", tracker.isAnswerReady(),
                            "reportSaved", tracker.isReportSaved(),
                            "chartReady", tracker.isChartReady()
                    ));
                }
                AgentEventEmitter.emit(eventEmitter, "finish_deferred", deferredEvent);
            } else if (finishDeferred && isFinishAction) {
                // Already deferred — skip duplicate step_complete emission
                log.debug("[ReAct] finish step already deferred, skipping step_complete in finally");
            } else {
                // Normal path: emit step_complete
                Map<String, Object> completeEvent = new HashMap<>();
                // Normal step_complete carries the step's own success flag; the guard and blocked
                // flags from the result let clients show a guard block differently from a plain
                // failure.
                completeEvent.put("stepIndex", iteration);
                completeEvent.put("success", stepSuccess);
                completeEvent.put("error", stepError != null ? stepError : "");
                completeEvent.put("tool", toolName);
                // Include plan step indices for step status tracking
                if (context != null) {
                    Object lastPlanIdx = context.get("lastCompletedPlanStepIndex");
                    if (lastPlanIdx != null) {
                        completeEvent.put("completedPlanStepIndex", lastPlanIdx);
                    }
                    Object startedPlanIdx = context.get("lastStartedPlanStepIndex");
                    if (startedPlanIdx != null) {
                        completeEvent.put("startedPlanStepIndex", startedPlanIdx);
                    }
                }
                // Include guard blocking info
                if (step.getObservation() != null && step.getObservation().getResult() instanceof Map<?, ?> resultMap) {
                    Object guardBlocked = resultMap.get("guardBlocked");
                    if (Boolean.TRUE.equals(guardBlocked)) {
                        completeEvent.put("guardBlocked", true);
                        if (resultMap.get("guardType") != null) {
                            completeEvent.put("guardType", resultMap.get("guardType"));
                        }
                    }
                }
                // Include blocked info
                if (step.getObservation() != null && step.getObservation().isBlocked()) {
                    completeEvent.put("blocked", true);
                }
                AgentEventEmitter.emit(eventEmitter, "step_complete", completeEvent);
            }
        }

        // Record turn metrics
        recordTurnMetrics(step, stepSuccess);

        // The turn's metrics were recorded just before this return, after every event, so latency
        // covers the whole step.
        return step;
    }

    /**
     * 记录本轮指标，并重置下一轮的起始时间
     */
    private void recordTurnMetrics(ReActResult.ReActStep step, boolean stepSuccess) {
        // Does nothing until initializeRuntime has created a recorder; the start time below moves
        // forward either way.
        if (turnMetricsRecorder != null) {
            turnMetricsRecorder.recordTurn(turnState, step, stepSuccess, iteration, turnStartTimeMs,
                    mergedDecisionTurns, eventEmitter);
        }
        turnStartTimeMs = System.currentTimeMillis();
    }

    /**
     * 合并执行结果，处理部分失败
     *
     * 当并行动作部分失败时，整体标记为部分失败（partialFailure=true），
     * 成功的工具结果仍然被合并到 result 字段中。
     */
    private ReActResult.Observation mergeObservations(List<ReActResult.Action> actions,
                                                       List<ReActResult.Observation> observations) {
        // 检查是否有部分失败
        boolean allSuccess = observations.stream().allMatch(ReActResult.Observation::isSuccess);
        // Duration is the longest single tool, matching parallel wall-clock time. Results are
        // keyed tool_position: [executeQuery ok, executeQuery failed] gives executeQuery_1 with
        // data and executeQuery_2 with an error map.
        boolean allGuardBlockedFailures = !observations.isEmpty()
                && observations.stream().allMatch(actionValidator::isGuardBlockedFailure);
        long totalDuration = observations.stream()
                .mapToLong(ReActResult.Observation::getDuration)
                .max()
                .orElse(0);

        Map<String, Object> mergedResult = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();

        for (int i = 0; i < actions.size(); i++) {
            String toolName = actions.get(i).getTool();
            ReActResult.Observation obs = observations.get(i);

            String key = toolName + "_" + (i + 1);

            if (obs.isSuccess()) {
                mergedResult.put(key, obs.getResult());
            } else {
                mergedResult.put(key, Map.of("error", obs.getError() != null ? obs.getError() : "失败"));
                errors.add(toolName + ": " + obs.getError());
            }
        }

        // Any failed tool makes the merged observation a failure with partialFailure and
        // failedTools set, while still holding the successful results.
        if (allSuccess) {
            return ReActResult.Observation.success(mergedResult, totalDuration);
        } else {
            // 部分失败：标记为失败，但包含成功部分的结果
            mergedResult.put("partialFailure", true);
            mergedResult.put("failedTools", errors);
            // When every tool failed because of a guard, the merged result is marked guardBlocked
            // too, so the loop does not count the batch as a real failure.
            if (allGuardBlockedFailures) {
                mergedResult.put("guardBlocked", true);
                copySingleGuardMetadata(mergedResult, observations, "guardType");
                copySingleGuardMetadata(mergedResult, observations, "expectedTool");
            }

            log.warn("[ReAct] Parallel execution partial failure: {}", String.join("; ", errors));

            ReActResult.Observation obs = ReActResult.Observation.failure(
                    "部分工具执行失败: " + String.join("; ", errors), totalDuration);
            obs.setResult(mergedResult);
            return obs;
        }
    }

    private void copySingleGuardMetadata(Map<String, Object> target, List<ReActResult.Observation> observations, String key) {
        // Copies a key only when all non-blank string values agree: two results with guardType
        // plan_step_order give that value, while two different values copy nothing.
        if (target == null || observations == null || observations.isEmpty() || key == null || key.isBlank()) {
            return;
        }
        Set<String> values = observations.stream()
                .map(actionValidator::extractObservationResultMap)
                .flatMap(Optional::stream)
                .map(result -> result.get(key))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .filter(value -> !value.isBlank())
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        if (values.size() == 1) {
            target.put(key, values.iterator().next());
        }
    }

    /**
     * 构建系统 Prompt
     */
    private PromptEnvelope resolveSystemPromptEnvelope(AgentContext context) {
        // Shorthand for the overload below without a tool set, so the prompt gets no dynamic tool
        // list.
        return resolveSystemPromptEnvelope(context, null);
    }

    private PromptEnvelope resolveSystemPromptEnvelope(AgentContext context, ActiveToolSet activeToolSet) {
        // Each missing piece (context, session manager, session id, stored session) falls back to
        // the generic prompt; otherwise the act prompt is built from the session checklist, output
        // style and active tools.
        if (context == null || sessionManager == null) {
            return promptManager.buildFallbackSystemPromptEnvelope();
        }

        String sessionId = context.getSessionId();
        if (sessionId == null) {
            return promptManager.buildFallbackSystemPromptEnvelope();
        }

        Session session = sessionManager.getSession(sessionId);
        if (session == null) {
            return promptManager.buildFallbackSystemPromptEnvelope();
        }

        OutputStyle outputStyle = context.getOutputStyle();
        // Pass activeToolSet for dynamic tool list injection
        return promptManager.buildActSystemPrompt(context, session.getChecklist(), outputStyle, activeToolSet);
    }

    /**
     * 生成思考，支持上下文压缩和完整追踪
     */
    private ReActResult.Thought generateThought(String goal, AgentContext context) {
        // 如果步骤过多或 token 超限，压缩上下文
        List<ReActResult.ReActStep> promptSteps = steps;
        // The budget runs on the full history, compression runs on that result, the prompt is
        // built, and the call forbids tool use. Timeouts, over-long prompts and other errors each
        // have their own recovery path.
        String compressedSummary = null;

        PromptEnvelope systemPromptEnvelope = resolveSystemPromptEnvelope(
                context,
                ensureNormalActiveToolSet(context));
        // System and non-step token estimates tell the compressor how much of the window step
        // history may use.
        int systemTokens = contextWindowGuard.estimateTokens(systemPromptEnvelope.getPlainText());

        int otherTokens = estimateOtherPromptTokens(goal, context);

        // Apply tool result budget before compression check
        ToolResultBudgetManager.BudgetResult budgetResult = toolResultBudgetManager.applyBudget(steps);
        // A truncated step list replaces the history for the prompt only; the steps field itself
        // is left unchanged.
        if (budgetResult.wasTruncated()) {
            promptSteps = budgetResult.getSteps();
            Map<String, Object> budgetEvent = new LinkedHashMap<>();
            budgetEvent.put("truncatedCount", budgetResult.getTruncatedCount());
            budgetEvent.put("savedChars", budgetResult.getSavedChars());
            budgetEvent.put("originalChars", budgetResult.getOriginalChars());
            AgentEventEmitter.emit(eventEmitter, "tool_result_budget_applied", budgetEvent);
            log.info("[ReAct] Applied tool result budget: truncated {} steps, saved {} chars",
                    budgetResult.getTruncatedCount(), budgetResult.getSavedChars());
        }

        // Compress context when needed
        ContextWindowGuard.CompressionResult compression = contextWindowGuard.compress(
                promptSteps, systemTokens, otherTokens, llmClient);
        // When compressed, older steps become a summary passed to the prompt and only the recent
        // steps remain; the event reports both counts.
        if (compression.wasCompressed()) {
            compressedSummary = compression.getSummary();
            promptSteps = compression.getRecentSteps();
            
            Map<String, Object> compressEvent = new LinkedHashMap<>();
            compressEvent.put("layer", compression.getLayer());
            compressEvent.put("originalSteps", steps.size());
            compressEvent.put("keptSteps", promptSteps.size());
            compressEvent.put("savedTokens", compression.getSavedTokens());
            AgentEventEmitter.emit(eventEmitter, "context_compressed", compressEvent);
        }

        String prompt = promptManager.buildThoughtPrompt(goal, context, promptSteps, compressedSummary);

        // Tool choice none makes the model reply in text; the actual action is chosen later by
        // plan fallback or decideActionNative.
        LLMClient.RequestOptions thoughtOptions = LLMClient.RequestOptions.forEnhancement()
                .withGroup(LLMClient.RequestGroup.AGENT_THOUGHT)
                .withToolChoice(LLMClient.RequestOptions.ToolChoice.none());
        int plannerBudget = resolvePlannerBudget(context);
        // A planner budget of 0 sends no thinking budget at all, leaving the provider default.
        if (plannerBudget > 0) {
            thoughtOptions = thoughtOptions.withThinkingBudget(plannerBudget);
        }

        try {
            long llmStartMs = System.currentTimeMillis();
            turnState.incrementLlmCallCount();
            // Token and latency values are added rather than set, because a turn may make several
            // LLM calls and the metrics should cover them all.
            LLMClient.ChatCompletionResponse response = llmClient.chatWithMetadata(systemPromptEnvelope, prompt, thoughtOptions);
            long llmLatencyMs = System.currentTimeMillis() - llmStartMs;
            turnState.addLastTurnLlmLatencyMs(llmLatencyMs);
            turnState.addLastTurnInputTokens(response.getPromptTokens());
            turnState.addLastTurnOutputTokens(response.getCompletionTokens());
            turnState.addLastTurnCachedPromptTokens(response.getCachedPromptTokens());
            turnState.addLastTurnCacheCreationInputTokens(response.getCacheCreationInputTokens());

            // Log reasoning_content from thinking model
            if (response.getReasoningContent() != null && !response.getReasoningContent().isEmpty()) {
                log.debug("[ReAct] Planner reasoning content: {} chars",
                        response.getReasoningContent().length());
            }

            // Log prompt cache statistics
            int cachedTokens = response.getCachedPromptTokens();
            // The cache event fires only when the provider reports cache reads or writes, so a
            // missing event means no cache activity was reported.
            int cacheCreationTokens = response.getCacheCreationInputTokens();
            if (cachedTokens > 0 || cacheCreationTokens > 0) {
                log.debug("[ReAct] Prompt cache: hit={} tokens, create={} tokens",
                        cachedTokens, cacheCreationTokens);
                AgentEventEmitter.emit(eventEmitter, "prompt_cache_hit", Map.of(
                        "cachedTokens", cachedTokens,
                        "cacheCreationTokens", cacheCreationTokens,
                        "promptTokens", response.getPromptTokens()
                ));
            }
            String responseText = response.getContent();
            ReActResult.Thought thought = parseThought(responseText, context);
            
            // Merge reasoning_content into Thought for persistence
            mergeReasoningContent(thought, response.getReasoningContent());
            
            // parseThought never sets a next action, so on this path a deterministic finish is
            // always considered; when it declines, the parsed thought is used.
            ReActResult.Thought fallback = maybeBuildDeterministicFinishFallback(goal, context, thought);
            return fallback != null ? fallback : thought;
        } catch (FailoverLLMClient.FailoverLLMClientTimeoutException te) {
            // LLM 超时已耗完 failover 的所有重试：基于已完成步骤生成降级 finish 收口，而不是直接失败。
            log.warn("[ReAct] LLM thought generation TIMEOUT exhausted after {} attempts, {}ms total",
                    te.getAttempts(), te.getTotalElapsedMs());

            // 检查是否有足够的已完成步骤可以生成降级结果
            if (finishSummarizer.hasMeaningfulSuccessfulResult(steps)) {
                // Degrades only when earlier steps hold a useful result: the flags set here are
                // read by execute after the synthesized finish runs, which turns the run into a
                // partial success.
                context.put("timeoutDegradedFinish", true);
                FinishSummarizer.PartialCompletionData timeoutPartialData =
                        finishSummarizer.buildPartialCompletionData(goal, context, steps,
                                FinishSummarizer.PartialFinalizationTrigger.GENERATE_THOUGHT_TIMEOUT_DEGRADED_FINISH);

                ReActResult.Action finishAction = new ReActResult.Action();
                finishAction.setTool("finish");
                // A mutable copy, so later code can add to the finish arguments.
                finishAction.setArgs(new LinkedHashMap<>(Map.of("summary", timeoutPartialData.getSummary())));

                ReActResult.Thought degradedThought = new ReActResult.Thought(
                        "LLM 推理超时，但已有有效分析结果，系统基于已完成步骤生成降级总结。");
                // reasoning 携带超时耗时与尝试次数
                degradedThought.setReasoning("LLM TIMEOUT 后降级收口："
                        + te.getTotalElapsedMs() + "ms 累计超时，"
                        + te.getAttempts() + " 次尝试均失败");
                degradedThought.setNextAction(finishAction);
                context.put("timeoutPartialData", timeoutPartialData);
                return degradedThought;
            }

            log.error("[ReAct] TIMEOUT exhausted with no meaningful results for degraded finish");
            // Without usable results a deterministic finish is still tried; failing that, the
            // error text becomes the thought and the next dispatch decides.
            ReActResult.Thought detFallback = tryBuildDeterministicFinishThought(goal, context);
            if (detFallback != null) {
                return detFallback;
            }
            return new ReActResult.Thought("思考生成失败(TIMEOUT): " + te.getMessage());

        } catch (Exception e) {
            // Detect prompt-too-long and trigger emergency compression retry
            if (isPromptTooLongError(e)) {
                // One emergency compaction and one retry: the retry reply is parsed directly,
                // without reasoning merge or deterministic-finish fallback, and a second failure
                // falls through to the generic handling.
                log.warn("[ReAct] Prompt too long detected, triggering emergency compression");
                try {
                    ContextWindowGuard.CompressionResult emergency =
                            contextWindowGuard.forceAutoCompact(promptSteps, systemTokens, otherTokens, llmClient);
                    if (emergency.wasCompressed()) {
                        String retryPrompt = promptManager.buildThoughtPrompt(goal, context,
                                emergency.getRecentSteps(), emergency.getSummary());
                        Map<String, Object> emergencyEvent = new LinkedHashMap<>();
                        emergencyEvent.put("layer", emergency.getLayer());
                        emergencyEvent.put("originalSteps", steps.size());
                        emergencyEvent.put("keptSteps", emergency.getRecentSteps().size());
                        emergencyEvent.put("savedTokens", emergency.getSavedTokens());
                        emergencyEvent.put("emergency", true);
                        AgentEventEmitter.emit(eventEmitter, "context_compressed", emergencyEvent);
                        long retryLlmStartMs = System.currentTimeMillis();
                        turnState.incrementLlmCallCount();
                        LLMClient.ChatCompletionResponse retryResponse =
                                llmClient.chatWithMetadata(systemPromptEnvelope, retryPrompt, thoughtOptions);
                        turnState.addLastTurnLlmLatencyMs(System.currentTimeMillis() - retryLlmStartMs);
                        turnState.addLastTurnInputTokens(retryResponse.getPromptTokens());
                        turnState.addLastTurnOutputTokens(retryResponse.getCompletionTokens());
                        turnState.addLastTurnCachedPromptTokens(retryResponse.getCachedPromptTokens());
                        turnState.addLastTurnCacheCreationInputTokens(retryResponse.getCacheCreationInputTokens());
                        return parseThought(retryResponse.getContent(), context);
                    }
                } catch (Exception retryEx) {
                    log.error("[ReAct] Emergency compression retry also failed", retryEx);
                }
            }
            log.error("[ReAct] Failed to generate thought", e);
            ReActResult.Thought fallback = tryBuildDeterministicFinishThought(goal, context);
            if (fallback != null) {
                return fallback;
            }
            return new ReActResult.Thought("思考生成失败: " + e.getMessage());
        }
    }

    /**
     * 检测异常是否为 prompt 过长错误（按常见的错误信息文本匹配）。
     */
    private boolean isPromptTooLongError(Exception e) {
        // Lower-cased substring matching on the exception message. Any message containing one of
        // these phrases, including the bare word max_tokens, is treated as an over-long prompt.
        String message = e.getMessage();
        if (message == null) return false;
        String lower = message.toLowerCase();
        return lower.contains("prompt is too long")
                || lower.contains("maximum context length")
                || lower.contains("max_tokens")
                || lower.contains("context_length_exceeded")
                || lower.contains("token limit")
                || lower.contains("request too large")
                || lower.contains("input is too long");
    }

    /**
     * 估算非 step-summary 部分的 prompt token 数
     * 包括：goal、previousAnalysis、previousQueryResults、previousSchemas、plan、base template
     */
    private int estimateOtherPromptTokens(String goal, AgentContext context) {
        // Rough estimate of the prompt outside step history: goal, previous analysis, 200 per
        // previous result, 150 per schema, 50 per plan step, plus 800. Three results, two schemas
        // and six steps add 600+300+300+800=2000 to the goal estimate.
        int tokens = 0;
        // goal
        tokens += contextWindowGuard.estimateTokens(goal);
        // previousAnalysis
        if (context != null) {
            String previousAnalysis = (String) context.get("previousAnalysis");
            if (previousAnalysis != null && !previousAnalysis.isBlank()) {
                tokens += contextWindowGuard.estimateTokens(previousAnalysis);
            }
        }
        // previousQueryResults (条数粗算)
        if (context != null) {
            Object prevQR = context.get("previousQueryResults");
            if (prevQR instanceof List<?> list) {
                tokens += list.size() * 200; // 粗算每条 ~200 tokens
            }
        }
        // previousSchemas
        if (context != null) {
            Object prevSchemas = context.get("previousSchemas");
            if (prevSchemas instanceof Map<?, ?> map) {
                tokens += map.size() * 150;
            }
        }
        // plan steps
        if (context != null && context.getPlan() != null && context.getPlan().getSteps() != null) {
            tokens += context.getPlan().getSteps().size() * 50;
        }
        // base ReAct template (粗算)
        tokens += 800;
        return tokens;
    }

    private ReActResult.Thought maybeBuildDeterministicFinishFallback(String goal, AgentContext context, ReActResult.Thought thought) {
        // Returns null when the thought already names an action, which tells the caller to keep
        // the model's decision.
        if (thought == null) {
            return tryBuildDeterministicFinishThought(goal, context);
        }

        boolean hasConcreteAction = (thought.getNextAction() != null)
                || (thought.getParallelActions() != null && !thought.getParallelActions().isEmpty());
        if (hasConcreteAction) {
            return null;
        }

        return tryBuildDeterministicFinishThought(goal, context);
    }

    private ReActResult.Thought tryBuildDeterministicFinishThought(String goal, AgentContext context) {
        // A finish is built only when a finish plan step exists, every other step is terminal, the
        // finish step is neither terminal nor running, some result or artifact exists, and all
        // required contract deliverables are met.
        Integer finishPlanStepIndex = finishSummarizer.resolveFinishPlanStepIndex(context);
        if (finishPlanStepIndex == null || hasPendingNonFinishPlanSteps(context)) {
            return null;
        }
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }

        // The index comes from FinishSummarizer's lookup on this same plan, so it refers to a step
        // in this list.
        ExecutionPlan.PlanStep finishStep = context.getPlan().getSteps().get(finishPlanStepIndex);
        if (finishStep == null) {
            return null;
        }

        String status = finishStep.getStatus();
        if (isTerminalNonBlockingPlanStatus(status) || "running".equals(status)) {
            return null;
        }
        // Either a useful result or at least one artifact line is enough; a run with neither
        // cannot produce a summary to finish with.
        if (!finishSummarizer.hasMeaningfulSuccessfulResult(steps)
                && finishSummarizer.collectArtifactLines(context, steps).isEmpty()) {
            return null;
        }

        // Check CompletionContract before allowing fast-path finish
        CompletionContract contract = context.getCompletionContract();
        DeliverableTracker tracker = context.getDeliverableTracker();
        if (contract != null && tracker != null) {
            Set<DeliverableType> required = contract.getRequiredDeliverables();
            if (required != null && !required.isEmpty()) {
                List<DeliverableType> unmet = required.stream()
                        .filter(d -> !tracker.satisfies(d))
                        .toList();
                if (!unmet.isEmpty()) {
                    log.info("[ReAct] fast-path finish skipped: contract deliverables unmet: {}", unmet);
                    return null;
                }
            }
        }

        // 复杂任务优先用 LLM 做最终整合，deterministic 模板作为 fallback。
        String summary;
        // FinalAnswerSynthesizer decides whether an LLM synthesis is worth it; a null or blank
        // synthesis falls back to the deterministic template.
        if (finalAnswerSynthesizer.shouldUseLLMSynthesis(context, steps)) {
            String synthesis = finalAnswerSynthesizer.synthesizeFinalAnswer(goal, context, steps);
            if (synthesis != null && !synthesis.isBlank()) {
                summary = synthesis;
                log.info("[ReAct] complex task: using LLM final synthesis (length={})", synthesis.length());
            } else {
                summary = finishSummarizer.buildDeterministicFinishSummary(goal, context, steps);
                log.info("[ReAct] complex task: LLM synthesis failed/null, falling back to deterministic finish");
            }
        } else {
            summary = finishSummarizer.buildDeterministicFinishSummary(goal, context, steps);
        }
        ReActResult.Action finishAction = new ReActResult.Action();
        finishAction.setTool("finish");
        finishAction.setPlanStepIndex(finishPlanStepIndex);
        finishAction.setArgs(new LinkedHashMap<>(Map.of("summary", summary)));

        ReActResult.Thought thought = new ReActResult.Thought("所有必要步骤已完成，系统将基于当前结果直接生成最终总结并调用 finish。");
        thought.setReasoning("当前计划仅剩 finish 步骤，直接复用已确认的查询结果、图表和报告产物进行收口，避免额外等待外部 LLM。");
        thought.setNextAction(finishAction);
        return thought;
    }

    /**
     * 从 Thought 构建摘要事件数据
     */
    private Map<String, Object> buildThoughtEventData(ReActResult.Thought thought) {
        // Content is always present, even as an empty string; reasoning and the next-action label
        // are added only when non-blank.
        Map<String, Object> event = new LinkedHashMap<>();
        if (thought == null) {
            event.put("content", "");
            return event;
        }

        event.put("content", thought.getContent() != null ? thought.getContent() : "");

        if (thought.getReasoning() != null && !thought.getReasoning().isBlank()) {
            event.put("reasoning", thought.getReasoning());
        }

        String nextAction = summarizeThoughtNextAction(thought);
        if (nextAction != null && !nextAction.isBlank()) {
            event.put("nextAction", nextAction);
        }
        return event;
    }

    private void appendThoughtPayload(Map<String, Object> target, ReActResult.Thought thought) {
        // The thought fields are merged into an existing event map, so step_start events carry the
        // same thought data as the separate thought event.
        if (target == null || thought == null) {
            return;
        }

        target.putAll(buildThoughtEventData(thought));
    }

    private String summarizeThoughtNextAction(ReActResult.Thought thought) {
        // Parallel actions take precedence over nextAction: [executeQuery, executeQuery,
        // generateChart] gives a parallel label naming executeQuery and generateChart, since
        // duplicate tool names are removed.
        if (thought == null) {
            return null;
        }

        if (thought.getParallelActions() != null && !thought.getParallelActions().isEmpty()) {
            List<String> tools = thought.getParallelActions().stream()
                    .map(ReActResult.Action::getTool)
                    .filter(Objects::nonNull)
                    .filter(tool -> !tool.isBlank())
                    .distinct()
                    .toList();
            if (!tools.isEmpty()) {
                return "并行执行：" + String.join("、", tools);
            }
            return "并行执行多个工具";
        }

        if (thought.getNextAction() != null
                && thought.getNextAction().getTool() != null
                && !thought.getNextAction().getTool().isBlank()) {
            return "调用 " + thought.getNextAction().getTool() + " 工具";
        }

        return null;
    }

    /**
     * 解析思考内容
     */
    private ReActResult.Thought parseThought(String response, AgentContext context) {
        // Reasoning is the text after a "思考" marker with either colon, up to the next newline; the
        // +3 skips the two-character word and its colon. A marker on the last line has no newline
        // after it and so yields no reasoning.
        ReActResult.Thought thought = new ReActResult.Thought();
        thought.setContent(response);

        if (response.contains("思考:") || response.contains("思考：")) {
            int start = response.contains("思考:") ?
                    response.indexOf("思考:") + 3 :
                    response.indexOf("思考：") + 3;
            int end = response.indexOf("\n", start);
            if (end > start) {
                thought.setReasoning(response.substring(start, end).trim());
            }
        }

        return thought;
    }

    private void mergeReasoningContent(ReActResult.Thought thought, String reasoningContent) {
        // Text longer than 8000 characters is cut to 8000 plus a marker. The native block is
        // appended after a blank line unless the same block is already there, so merging twice
        // does not duplicate it.
        if (thought == null || reasoningContent == null || reasoningContent.isBlank()) {
            return;
        }
        String normalized = reasoningContent.length() > MAX_NATIVE_REASONING_CHARS
            ? reasoningContent.substring(0, MAX_NATIVE_REASONING_CHARS) + "...(truncated)"
            : reasoningContent;
        String nativeReasoning = "[模型原生推理]\n" + normalized;
        if (thought.getReasoning() == null || thought.getReasoning().isBlank()) {
            thought.setReasoning(nativeReasoning);
            return;
        }
        if (!thought.getReasoning().contains(nativeReasoning)) {
            thought.setReasoning(thought.getReasoning() + "\n\n" + nativeReasoning);
        }
    }

    /**
     * 决定行动（LLM 自主决策）
     */
    private ReActResult.Action decideAction(String goal, ReActResult.Thought thought, AgentContext context) {
        // Only the native tool-calling strategy exists here, so this is a direct pass-through.
        return decideActionNative(goal, thought, context);
    }

    /**
     * Scans plan for pending or awaiting steps sharing a parallelGroup that has ≥2 members
     * and returns a text block for injection into the next prompt.
     */
    private String buildParallelGroupHint(AgentContext context) {
        // Only pending or awaiting steps are grouped, and only groups with at least two members
        // produce text. Steps #2, #3 and #5 in one group ask for 3 calls in one reply; the batch
        // size is capped at 4.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return "";
        }
        java.util.Map<String, java.util.List<Integer>> groupToIndexes = new java.util.LinkedHashMap<>();
        java.util.List<com.mivelor.server.agent.core.ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        for (int i = 0; i < steps.size(); i++) {
            var s = steps.get(i);
            if ("pending".equals(s.getStatus()) || "awaiting".equals(s.getStatus())) {
                String group = s.getParallelGroup();
                if (group != null && !group.isBlank()) {
                    groupToIndexes.computeIfAbsent(group, k -> new ArrayList<>()).add(i);
                }
            }
        }
        StringBuilder hint = new StringBuilder();
        for (var e : groupToIndexes.entrySet()) {
            java.util.List<Integer> idxs = e.getValue();
            if (idxs.size() < 2) continue;
            int batchSize = Math.min(idxs.size(), 4);
            hint.append("\n=== PARALLEL EXECUTION REQUIRED ===\n");
            hint.append("Plan steps ");
            for (int j = 0; j < idxs.size(); j++) {
                if (j > 0) hint.append(", ");
                hint.append('#').append(idxs.get(j));
            }
            hint.append(" share parallelGroup '").append(e.getKey()).append("' and are MUTUALLY INDEPENDENT.\n\n");
            hint.append("**You MUST emit ").append(batchSize).append(" tool_calls in THIS SINGLE response** — one executeQuery per step, ")
                .append("each with its own SQL.\n");
            hint.append("Do NOT call them sequentially across multiple turns. ")
                .append("Sequential execution wastes ").append(batchSize - 1).append("x time and is explicitly forbidden for this fanout group.\n");
            hint.append("Each tool_call's SQL MUST satisfy the corresponding plan step's checkId requirements.\n");
            hint.append("=== END PARALLEL REQUIREMENT ===\n\n");
        }
        return hint.toString();
    }

    private boolean hasPendingParallelGroup(AgentContext context) {
        // Builds the full hint just to test it for emptiness, so its cost is the same as building
        // the hint.
        return !buildParallelGroupHint(context).isEmpty();
    }

    private ReActResult.Action decideActionNative(String goal, ReActResult.Thought thought, AgentContext context) {
        // Uses the iteration's cached tool set, the same one the thought prompt listed, so the
        // model cannot choose a tool it was not shown.
        ActiveToolSet activeToolSet = ensureNormalActiveToolSet(context);
        List<String> availableTools = activeToolSet.toolNames();
        List<LLMClient.ToolDefinition> tools = buildToolDefinitions(activeToolSet);

        // With no tool definitions a protocol-error finish is returned, since a tool-calling
        // request without tools would be meaningless.
        if (tools.isEmpty()) {
            log.warn("[ReAct] No tools available for native tool calling");
            emitToolCallingMetrics("native_protocol_error", false, null);
            return buildProtocolErrorFinishAction("协议错误：当前没有可用工具定义，无法完成 native tool calling 决策。", "no_tools_available");
        }

        String parallelGroupHint = buildParallelGroupHint(context);
        String userPrompt = "Select the appropriate tool to execute based on the following thought.\n\n"
                + "Thought: " + thought.getContent() + "\n\n" + parallelGroupHint + "Pick the most suitable tool and provide its arguments.";
        String systemPrompt = "You are a tool dispatcher. Choose the most appropriate tool based on the thought. Available tools: " + String.join(", ", availableTools);

        try {
            long llmStartMs = System.currentTimeMillis();
            turnState.incrementLlmCallCount();
            LLMClient.RequestOptions actionOptions = LLMClient.RequestOptions
                    .withRequestGroup(LLMClient.RequestGroup.TOOL_CALL)
                    .withToolChoice(LLMClient.RequestOptions.ToolChoice.auto());
            // Tool choice auto lets the model answer in text as well, which the natural-stop and
            // finish-keyword checks below handle.
            LLMClient.ChatCompletionResponse response = requestToolDecision(systemPrompt, userPrompt, tools, actionOptions);
            turnState.addLastTurnLlmLatencyMs(System.currentTimeMillis() - llmStartMs);
            turnState.addLastTurnInputTokens(response.getPromptTokens());
            turnState.addLastTurnOutputTokens(response.getCompletionTokens());
            turnState.addLastTurnCachedPromptTokens(response.getCachedPromptTokens());
            turnState.addLastTurnCacheCreationInputTokens(response.getCacheCreationInputTokens());

            if (response.hasToolCalls()) {
                List<LLMClient.ToolCall> toolCalls = response.getToolCalls();
                if (toolCalls != null && !toolCalls.isEmpty()) {
                    // Only the first tool call is used. The recent-call window is cleared once it
                    // exceeds the limit: with limit 3, the fourth call empties it and keeps only
                    // the newest tool.
                    LLMClient.ToolCall primary = toolCalls.get(0);
                    ReActResult.Action action = mapToolCallToAction(primary);
                    if (action != null && action.getTool() != null) {
                        turnState.addRecentToolCall(action.getTool());
                        if (turnState.getRecentToolCallSize() > ruleRecentCallLimit()) {
                            turnState.clearRecentToolCalls();
                            turnState.addRecentToolCall(action.getTool());
                        }
                    }
                    turnState.setNativeToolCallingUsed(true);
                    emitToolCallingMetrics("native", false, action != null ? action.getTool() : null);
                    return action;
                }
            }

            // Detect NaturalStop: treat natural stop as implicit finish
            ReActResult.Action naturalStop = tryBuildNaturalStopAction(response);
            // The order matters: real tool calls first, then a natural stop, then finish keywords
            // in the text, and only then a protocol error, so a usable reply is never reported as
            // an error.
            if (naturalStop != null) {
                return naturalStop;
            }

            // Detect finish intent via content keywords (fallback)
            String content = response.getContent();
            if (content != null && looksLikeFinishIntent(content)) {
                ReActResult.Action finishAction = new ReActResult.Action();
                finishAction.setTool("finish");
                Map<String, Object> args = new LinkedHashMap<>();
                args.put("summary", extractFinishSummary(content));
                finishAction.setArgs(args);
                turnState.setNativeToolCallingUsed(true);
                emitToolCallingMetrics("native_finish", false, "finish");
                return finishAction;
            }

            log.warn("[ReAct] Native tool calling returned no tool_calls");
            emitToolCallingMetrics("native_protocol_error", false, null);
            return buildProtocolErrorFinishAction("协议错误：模型未返回 tool_calls。请重试或检查模型工具调用能力。", "no_tool_calls");
        } catch (Exception e) {
            log.error("[ReAct] Native tool calling failed: {}", e.getMessage());
            emitToolCallingMetrics("native_protocol_error", false, null);
            return buildProtocolErrorFinishAction("协议错误：native tool calling 调用失败：" + e.getMessage(), "exception:" + e.getClass().getSimpleName());
        }
    }

    private ReActResult.Action buildProtocolErrorFinishAction(String summary, String reason) {
        // Marks the turn as native tool calling so metrics count it, and flags the arguments so
        // the finish can be told apart from a real one.
        turnState.setNativeToolCallingUsed(true);
        ReActResult.Action finishAction = new ReActResult.Action();
        finishAction.setTool("finish");
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("summary", summary);
        args.put("error", true);
        args.put("reason", reason);
        args.put("toolProtocol", "native_tool_calling");
        finishAction.setArgs(args);
        return finishAction;
    }

    /**
     * Attempts to detect NaturalStop: LLM returned content without tool_calls and a non-tool_calls
     * finish_reason. Returns a synthesized finish action if NaturalStop is enabled
     * and gated conditions are met, otherwise null.
     */
    private ReActResult.Action tryBuildNaturalStopAction(LLMClient.ChatCompletionResponse response) {
        // Accepted only with natural stop enabled, no tool calls, a non-blank finish reason other
        // than tool_calls, non-blank content, at least one finished iteration and an earlier
        // useful result. The content becomes the finish summary.
        if (advancedConfig == null || !advancedConfig.isNaturalStopEnabled()) return null;
        if (response == null || response.hasToolCalls()) return null;
        String finishReason = response.getFinishReason();
        if (finishReason == null || finishReason.isBlank()) return null;
        if ("tool_calls".equalsIgnoreCase(finishReason)) return null;
        String content = response.getContent();
        if (content == null || content.isBlank()) return null;
        // Gate: require at least one completed iteration before accepting natural stop
        if (iteration < 1) return null;
        // Gate: require a successful step with meaningful result
        if (finishSummarizer != null && finishSummarizer.hasMeaningfulSuccessfulResult(steps)) {
            ReActResult.Action action = new ReActResult.Action();
            action.setTool("finish");
            Map<String, Object> args = new LinkedHashMap<>();
            args.put("summary", content.trim());
            args.put("naturalStop", true);
            args.put("finishReason", finishReason);
            action.setArgs(args);
            action.setToolCallId("tc-natstop-" + System.currentTimeMillis());
            log.info("[ReAct] NaturalStop accepted: finishReason={}, contentLen={}, iteration={}",
                    finishReason, content.length(), iteration);
            turnState.setNativeToolCallingUsed(true);
            emitToolCallingMetrics("native_natural_stop", false, "finish");
            return action;
        }
        return null;
    }

    /**
     * 合并 turn：一次 LLM 调用返回 tool_calls (thought = content)，省去第二次决策调用。
     */
    private TurnResult generateTurnWithMergedDecision(String goal, AgentContext context) {
        // Same budget and compression steps as generateThought, but the system prompt lists the
        // active tools and a single call returns both thought text and tool calls. No tool calls
        // means two-stage fallback; errors fall back too.
        ActiveToolSet activeToolSet = ensureNormalActiveToolSet(context);
        List<LLMClient.ToolDefinition> tools = buildToolDefinitions(activeToolSet);
        if (tools.isEmpty()) {
            log.warn("[ReAct] No tools available for merged decision");
            TurnResult result = new TurnResult();
            result.status = TurnResult.Status.PROTOCOL_ERROR;
            return result;
        }

        // Apply tool result budget: truncate oversized results before context preparation
        ToolResultBudgetManager.BudgetResult budgetResult = toolResultBudgetManager.applyBudget(steps);
        List<ReActResult.ReActStep> promptSteps;
        if (budgetResult.wasTruncated()) {
            promptSteps = budgetResult.getSteps();
            Map<String, Object> budgetEvent = new LinkedHashMap<>();
            budgetEvent.put("truncatedCount", budgetResult.getTruncatedCount());
            budgetEvent.put("savedChars", budgetResult.getSavedChars());
            budgetEvent.put("originalChars", budgetResult.getOriginalChars());
            AgentEventEmitter.emit(eventEmitter, "tool_result_budget_applied", budgetEvent);
            log.info("[ReAct][MergedDecision] Applied tool result budget: truncated {} steps, saved {} chars",
                budgetResult.getTruncatedCount(), budgetResult.getSavedChars());
        } else {
            promptSteps = steps;
        }

        PromptEnvelope systemPromptEnvelope = resolveSystemPromptEnvelope(context, activeToolSet);
        int systemTokens = contextWindowGuard.estimateTokens(systemPromptEnvelope.getPlainText());
        int otherTokens = estimateOtherPromptTokens(goal, context);
        String compressedSummary = null;

        ContextWindowGuard.CompressionResult compression =
            contextWindowGuard.compress(promptSteps, systemTokens, otherTokens, llmClient);
        if (compression.wasCompressed()) {
            compressedSummary = compression.getSummary();
            promptSteps = compression.getRecentSteps();
            Map<String, Object> compressEvent = new LinkedHashMap<>();
            compressEvent.put("layer", compression.getLayer());
            compressEvent.put("originalSteps", steps.size());
            compressEvent.put("keptSteps", promptSteps.size());
            compressEvent.put("savedTokens", compression.getSavedTokens());
            compressEvent.put("mergedPath", true);
            AgentEventEmitter.emit(eventEmitter, "context_compressed", compressEvent);
        }

        String prompt = promptManager.buildThoughtPrompt(goal, context, promptSteps, compressedSummary);

        // Check for pending parallelGroup in plan steps; if found, inject instruction
        // in user prompt and force tool_choice=required to enforce parallel execution.
        String parallelGroupHint = buildParallelGroupHint(context);
        // The hint is placed both before and after the prompt, and tool choice is set to required,
        // so pending parallel-group steps are dispatched together in this reply.
        if (!parallelGroupHint.isEmpty()) {
            // Prepend the hint at the very top so the model sees it before anything else
            prompt = parallelGroupHint + "\n" + prompt;
            // Also amplify the per-user-prompt instruction
            prompt = prompt + "\n\n请按照上方 PARALLEL EXECUTION REQUIRED 区块要求，**在本次响应中同时发起多个 tool_calls**（不要分多轮顺序调用）。";
            log.info("[ReAct] parallelGroupHint injected into merged decision prompt (length={} chars)", parallelGroupHint.length());
        } else {
            prompt = prompt + "\n\n请思考后选择工具执行，或给出 finish 摘要结束任务。";
        }

        try {
            long llmStartMs = System.currentTimeMillis();
            turnState.incrementLlmCallCount();
            // Thinking is forced on with a budget from resolveMergedDecisionBudget, since this
            // single call must reason and choose a tool together.
            int budget = resolveMergedDecisionBudget(goal, context);
            LLMClient.RequestOptions mergedOptions =
                    LLMClient.RequestOptions.withThinkingBudget(budget, LLMClient.RequestOptions.ThinkingMode.FORCE_ON);
            if (!parallelGroupHint.isEmpty()) {
                mergedOptions = mergedOptions.withToolChoice(LLMClient.RequestOptions.ToolChoice.required());
            }
            LLMClient.ChatCompletionResponse response = requestToolDecision(systemPromptEnvelope, prompt, tools, mergedOptions);
            // Metrics here are set rather than added, so this call's numbers replace any earlier
            // totals recorded in this turn.
            turnState.setLastTurnLlmLatencyMs(System.currentTimeMillis() - llmStartMs);
            turnState.setLastTurnInputTokens(response.getPromptTokens());
            turnState.setLastTurnOutputTokens(response.getCompletionTokens());
            turnState.setLastTurnCachedPromptTokens(response.getCachedPromptTokens());
            turnState.setLastTurnCacheCreationInputTokens(response.getCacheCreationInputTokens());

            TurnResult result = new TurnResult();
            if (response.hasToolCalls()) {
                List<LLMClient.ToolCall> toolCalls = response.getToolCalls();
                log.info("[ReAct] Merged decision: LLM returned {} tool_call(s), parallelGroupHint={}",
                    toolCalls.size(), parallelGroupHint.isEmpty() ? "none" : "PRESENT");

                // Primary action, also stored as thought.nextAction
                LLMClient.ToolCall primary = toolCalls.get(0);
                // The first call becomes the primary action and nextAction; the recent-call window
                // follows the same limit rule as decideActionNative.
                ReActResult.Action action = mapToolCallToAction(primary);
                if (action != null && action.getTool() != null) {
                    turnState.addRecentToolCall(action.getTool());
                    if (turnState.getRecentToolCallSize() > ruleRecentCallLimit()) {
                        turnState.clearRecentToolCalls();
                        turnState.addRecentToolCall(action.getTool());
                    }
                }
                turnState.setNativeToolCallingUsed(true);

                String thoughtContent = response.getContent() != null ? response.getContent() : "";
                ReActResult.Thought thought = new ReActResult.Thought(thoughtContent);
                thought.setNextAction(action);

                // Populate parallelActions if multi-tool-call response
                if (toolCalls.size() > 1) {
                    // Malformed calls are dropped. Three calls with one executeQuery lacking SQL
                    // keep two, which stay a parallel batch; one remaining call that differs from
                    // the primary replaces it.
                    List<ReActResult.Action> rawActions = toolCalls.stream()
                        .map(this::mapToolCallToAction)
                        .collect(java.util.stream.Collectors.toList());
                    int rawSize = rawActions.size();
                    // Drop malformed tool_calls that lack minimal args
                    List<ReActResult.Action> parallelActions = rawActions.stream()
                        .filter(this::actionHasMinimalArgs)
                        .collect(java.util.stream.Collectors.toList());
                    int dropped = rawSize - parallelActions.size();
                    if (dropped > 0) {
                        log.warn("[ReAct] Dropped {} malformed tool_call(s) from merged decision parallel batch (empty args)", dropped);
                        AgentEventEmitter.emit(eventEmitter, "malformed_tool_call_dropped",
                            Map.of("droppedCount", dropped, "keptCount", parallelActions.size(),
                                "iteration", iteration));
                    }
                    // Only keep parallel semantics if ≥2 valid actions remain; otherwise single
                    if (parallelActions.size() > 1) {
                        thought.setParallelActions(parallelActions);
                    } else if (parallelActions.size() == 1 && action != null) {
                        // A single remaining valid action that differs from the primary replaces it
                        if (!parallelActions.get(0).getTool().equals(action.getTool())
                                || (parallelActions.get(0).getArgs() != null && !parallelActions.get(0).getArgs().equals(action.getArgs()))) {
                            action = parallelActions.get(0);
                            thought.setNextAction(action);
                        }
                    }
                }

                result.thought = thought;
                result.action = action;
                emitToolCallingMetrics("native_merged", false, action.getTool());
                log.debug("[ReAct] Merged turn: thought={}, action={}",
                        thoughtContent.substring(0, Math.min(100, thoughtContent.length())),
                        action.getTool());
                return result;
            }

            // Detect NaturalStop: treat natural stop as implicit finish
            ReActResult.Action naturalStop = tryBuildNaturalStopAction(response);
            // A natural stop is returned as a finish turn, so the caller takes the success branch
            // without another LLM call.
            if (naturalStop != null) {
                String content = response.getContent();
                ReActResult.Thought thought = new ReActResult.Thought(content != null ? content : "");
                thought.setNextAction(naturalStop);
                result.thought = thought;
                result.action = naturalStop;
                result.status = TurnResult.Status.SUCCESS_FINISH;
                return result;
            }

            // Detect finish intent via content keywords (fallback)
            String content = response.getContent();
            // Finish keywords in plain text also end the turn as a finish, and the summary is
            // capped at 500 characters.
            if (content != null && looksLikeFinishIntent(content)) {
                ReActResult.Action finishAction = new ReActResult.Action();
                finishAction.setTool("finish");
                Map<String, Object> args = new LinkedHashMap<>();
                args.put("summary", extractFinishSummary(content));
                finishAction.setArgs(args);
                turnState.setNativeToolCallingUsed(true);
                ReActResult.Thought thought = new ReActResult.Thought(content);
                thought.setNextAction(finishAction);
                result.thought = thought;
                result.action = finishAction;
                result.status = TurnResult.Status.SUCCESS_FINISH;
                emitToolCallingMetrics("native_merged_finish", false, "finish");
                return result;
            }

            // No tool_calls — fallback to two-stage native
            log.warn("[ReAct] Merged decision returned no tool_calls; falling back to two-stage native");
            // No tool calls and no finish signal: NEEDS_FALLBACK makes executeStep rerun the turn
            // as two-stage.
            emitToolCallingMetrics("native_merged_to_two_stage_native", false, null);
            result.status = TurnResult.Status.NEEDS_FALLBACK;
            return result;
        } catch (Exception e) {
            // An exception from the merged call is also treated as a fallback, so an LLM error
            // costs one extra two-stage attempt instead of ending the turn.
            log.error("[ReAct] Merged decision failed: {}", e.getMessage());
            TurnResult result = new TurnResult();
            emitToolCallingMetrics("native_merged_exception_to_two_stage_native", false, null);
            result.status = TurnResult.Status.NEEDS_FALLBACK;
            return result;
        }
    }

    /** Encapsulates the merged decision turn's outcome and status. */
    private static class TurnResult {
        /**
         * Filled only by the merged path. The status stays at its SUCCESS_TOOL default whenever
         * the model returned tool calls.
         */
        ReActResult.Thought thought;
        ReActResult.Action action;
        /** Turn outcome status. */
        Status status = Status.SUCCESS_TOOL;

        /**
         * Only NEEDS_FALLBACK and the two success values are checked by name in executeStep; every
         * other status takes the protocol-error branch.
         */
        enum Status {
            /** Action is a business tool. */
            SUCCESS_TOOL,
            /** Action is a finish. */
            SUCCESS_FINISH,
            /** Merged path produced no actionable result; caller should fall back. */
            NEEDS_FALLBACK,
            /** Protocol error, e.g. no tool definitions. */
            PROTOCOL_ERROR
        }

        /** Returns true if the turn produced a usable action (tool or finish). */
        boolean isSuccess() { return status == Status.SUCCESS_TOOL || status == Status.SUCCESS_FINISH; }

        /** Returns true if the turn should fall back to two-stage execution. */
        boolean needsFallback() { return status == Status.NEEDS_FALLBACK; }
    }

    /** Defines the decision protocol for a turn. */
    private enum TurnProtocol {
        /** One LLM call returns both thought (content) and action (tool_calls) together. */
        MERGED_NATIVE,
        /** Two-step: first generate reasoning text, then dispatch a tool call. */
        TWO_STAGE_NATIVE
    }

    /**
     * 判断是否需要走 Turn 0 强制规划路径。
     * 非初始轮次、已有计划、需要图表交付或已有历史查询结果时跳过。
     */
    private boolean shouldBootstrapPlanDecision(AgentContext context) {
        // Only the very first iteration of a fresh run qualifies, so resumed runs starting above 0
        // never bootstrap. Plans, chart deliverables and earlier query results also skip it;
        // analytical intents or analysis workflows trigger it.
        if (iteration != 0) {
            return false;
        }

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

        if (context.get("previousQueryResults") != null) {
            return false;
        }

        PrimaryIntent primaryIntent = profile.getPrimaryIntent();
        if (primaryIntent != null && primaryIntent.isAnalytical()) {
            return true;
        }

        WorkflowType workflow = profile.getWorkflow();
        return workflow != null && workflow.isAnalysisWorkflow();
    }

    private TurnProtocol decideTurnProtocol(String goal, AgentContext context) {
        // Merged is the default; two-stage is used only when shouldPreferTwoStageNative finds a
        // reason.
        if (shouldPreferTwoStageNative(goal, context)) {
            return TurnProtocol.TWO_STAGE_NATIVE;
        }
        return TurnProtocol.MERGED_NATIVE;
    }

    private boolean shouldPreferTwoStageNative(String goal, AgentContext context) {
        // Two or more consecutive failures switch to two-stage, which separates reasoning from
        // dispatch.
        if (turnState.getConsecutiveFailures() >= 2) {
            log.info("[ReAct] Merged decision disabled: consecutive failures={}", turnState.getConsecutiveFailures());
            return true;
        }

        if (detectComplexTask(goal, context)) {
            return true;
        }

        if (context == null) {
            return false;
        }

        ExecutionPlan.PlanStep currentStep = context.getPlan() != null ? context.getPlan().getCurrentStep() : null;
        // Query-like means the plan's current step uses a schema, query, snippet or SQL-knowledge
        // tool.
        boolean queryLikeStep = currentStep != null && isSchemaOrQueryStep(currentStep.getTool());
        boolean hintOnlyGrounding = isHintOnlyGrounding(context);
        boolean hasKnownSchemas = context.getKnownTableSchemas() != null && !context.getKnownTableSchemas().isEmpty();
        boolean hasPreviousResults = hasReusablePreviousQueryResults(context.get("previousQueryResults"));

        if (queryLikeStep && hintOnlyGrounding && !hasKnownSchemas) {
            return true;
        }

        // Without known schemas or reusable earlier results, a query step goes two-stage so the
        // model thinks before writing SQL.
        return queryLikeStep && !hasKnownSchemas && !hasPreviousResults;
    }

    private boolean isHintOnlyGrounding(AgentContext context) {
        if (context == null) {
            return false;
        }
        // The match type is compared without regard to case, so hint_only and HINT_ONLY both
        // count.
        Map<String, Object> templateMatch = context.getTemplateMatch();
        if (templateMatch == null || templateMatch.isEmpty()) {
            return false;
        }
        Object matchType = templateMatch.get("matchType");
        return matchType != null && "HINT_ONLY".equalsIgnoreCase(String.valueOf(matchType));
    }

    private boolean hasReusablePreviousQueryResults(Object previousQueryResults) {
        // Only non-empty lists or maps count as reusable; any other type, null included, does not.
        if (previousQueryResults instanceof List<?> results) {
            return !results.isEmpty();
        }
        if (previousQueryResults instanceof Map<?, ?> resultMap) {
            return !resultMap.isEmpty();
        }
        return false;
    }

    private boolean isSchemaOrQueryStep(String tool) {
        // This set differs from isDataFetchTool: it includes searchSqlKnowledge but not listTables
        // or generateSQL.
        return "executeQuery".equals(tool)
            || "executeSqlSnippet".equals(tool)
            || "getTableSchema".equals(tool)
            || "getMultiTableSchema".equals(tool)
            || "searchSqlKnowledge".equals(tool);
    }

    private boolean detectComplexTask(String goal, AgentContext context) {
        // Complex means a keyword match in the lower-cased goal, a plan of more than 4 steps, or
        // hint-only template grounding; a plan of 5 steps is complex whatever the goal says.
        if (goal == null || goal.isBlank()) {
            return false;
        }
        String goalLower = goal.toLowerCase();
        boolean hasComplexKeywords = goalLower.contains("diagnose")
            || goalLower.contains("compare")
            || goalLower.contains("对比")
            || goalLower.contains("分析原因")
            || goalLower.contains("诊断")
            || goalLower.contains("找出")
            || goalLower.contains("排查")
            || goalLower.contains("异常")
            || goalLower.contains("交叉")
            || goalLower.contains("健康度")
            || goalLower.contains("综合");

        boolean hasComplexContext = false;
        if (context != null) {
            int stepCount = context.getPlan() != null ? context.getPlan().getSteps().size() : 0;
            hasComplexContext = stepCount > 4;
            if (!hasComplexContext && isHintOnlyGrounding(context)) {
                hasComplexContext = true;
            }
        }

        return hasComplexKeywords || hasComplexContext;
    }

    /**
     * 根据当前上下文动态计算 Planner 思考预算。
     * - 基础预算从配置读取，为 0 时直接返回 0
     * - 最后 3 轮（含）上限 768 tokens
     * - 恢复模式激活时上限 1536 tokens
     */
    private int resolvePlannerBudget(AgentContext context) {
        // Precedence: a base of 0 disables the budget; the last three iterations cap it at 768,
        // before the recovery cap. With base 2048 and maxIterations 15, iteration 12 gets 768 and
        // a recovery turn at iteration 5 gets 1536.
        int base = thinkingBudgetConfig != null ? thinkingBudgetConfig.getPlannerBudget() : 0;
        if (base == 0) {
            return 0;
        }
        if (iteration >= maxIterations - 3) {
            return Math.min(base, 768);
        }
        if (context != null && Boolean.TRUE.equals(context.get("recoveryModeActive"))) {
            return Math.min(base, 1536);
        }
        return base;
    }

    private int resolveMergedDecisionBudget(String goal, AgentContext context) {
        // With config, the complex case asks the config for its complex value; without config,
        // complex goals get 1024 and others 512.
        int baseBudget = 512;
        if (thinkingBudgetConfig != null) {
            baseBudget = thinkingBudgetConfig.getMergedDecisionBudget();
            boolean isComplex = detectComplexTask(goal, context);
            if (isComplex) {
                baseBudget = thinkingBudgetConfig.resolveMergedDecisionBudget(true);
            }
        } else {
            baseBudget = detectComplexTask(goal, context) ? 1024 : 512;
        }
        return baseBudget;
    }

    private void resetTurnScopedActiveTools() {
        // Records the new iteration with an empty cache, so ensureNormalActiveToolSet must compute
        // the set again.
        currentTurnActiveToolSet = null;
        activeToolSetIteration = iteration;
    }

    private ActiveToolSet ensureNormalActiveToolSet(AgentContext context) {
        // Computed at most once per iteration and shared by thought, dispatch and merged prompts;
        // a set that changes between turns is logged because it varies the prompt prefix.
        if (currentTurnActiveToolSet == null || activeToolSetIteration != iteration) {
            ActiveToolSet previous = currentTurnActiveToolSet;
            currentTurnActiveToolSet = toolActivationService.activate(
                context,
                ActivationPurpose.NORMAL,
                turnState.getRecentToolCallsSnapshot(),
                null);
            activeToolSetIteration = iteration;
            // [Cache Stability] ActiveToolSet should not change between turns — warn on cache-breaking changes
            if (previous != null && !previous.equals(currentTurnActiveToolSet)) {
                log.warn("[ReAct] ActiveToolSet changed between turns (cache stability risk): prev={}, curr={}",
                    previous, currentTurnActiveToolSet);
            }
            log.info("[ReAct] Active tools: iteration={}, reason={}, tools={}, schema={}",
                iteration,
                currentTurnActiveToolSet.reason(),
                currentTurnActiveToolSet.toolNames(),
                currentTurnActiveToolSet.schemaLevel());
        }
        return currentTurnActiveToolSet;
    }

    private ActiveToolSet resolveActiveToolSet(AgentContext context,
                                               ActivationPurpose purpose,
                                               String candidateToolForRepair) {
        // Unlike the cached normal set, this activates for any purpose and repair candidate each
        // time it is called, with no per-iteration reuse.
        ActiveToolSet active = toolActivationService.activate(
            context,
            purpose,
            turnState.getRecentToolCallsSnapshot(),
            candidateToolForRepair);
        log.debug("[ReAct] Active tools selected: {}", active);
        return active;
    }

    private List<LLMClient.ToolDefinition> buildToolDefinitions(ActiveToolSet activeToolSet) {
        // A null or empty set yields no definitions, which the callers treat as a protocol error.
        if (activeToolSet == null || activeToolSet.isEmpty()) {
            return Collections.emptyList();
        }
        return toolDefinitionFactory.build(activeToolSet.toolNames(), activeToolSet.schemaLevel());
    }

    private LLMClient.ChatCompletionResponse requestToolDecision(String systemPrompt,
                                                                 String userPrompt,
                                                                 List<LLMClient.ToolDefinition> tools,
                                                                 LLMClient.RequestOptions options) {
        // When the client supports streaming tool calls, the stream is collected into a normal
        // response, so callers handle both modes the same way.
        if (shouldUseStreamingToolCalls()) {
            return collectStreamingToolDecision(systemPrompt, userPrompt, tools, options);
        }
        if (options != null) {
            return llmClient.chatWithTools(systemPrompt, userPrompt, tools, options);
        }
        return llmClient.chatWithTools(systemPrompt, userPrompt, tools);
    }

    private LLMClient.ChatCompletionResponse requestToolDecision(PromptEnvelope systemPromptEnvelope,
                                                                 String userPrompt,
                                                                 List<LLMClient.ToolDefinition> tools,
                                                                 LLMClient.RequestOptions options) {
        if (shouldUseStreamingToolCalls()) {
            // Same dispatch as the overload above, but with a structured prompt envelope instead
            // of a plain system string.
            return collectStreamingToolDecision(systemPromptEnvelope, userPrompt, tools, options);
        }
        if (options != null) {
            return llmClient.chatWithTools(systemPromptEnvelope, userPrompt, tools, options);
        }
        return llmClient.chatWithTools(systemPromptEnvelope, userPrompt, tools);
    }

    private boolean shouldUseStreamingToolCalls() {
        return llmClient != null && llmClient.supportsStreamingToolCalls();
    }

    private LLMClient.ChatCompletionResponse collectStreamingToolDecision(String systemPrompt,
                                                                          String userPrompt,
                                                                          List<LLMClient.ToolDefinition> tools,
                                                                          LLMClient.RequestOptions options) {
        ToolDecisionStreamCollector collector = new ToolDecisionStreamCollector();
        llmClient.chatStreamWithTools(systemPrompt, userPrompt, tools, collector, options);
        return toChatCompletionResponse(collector);
    }

    private LLMClient.ChatCompletionResponse collectStreamingToolDecision(PromptEnvelope systemPromptEnvelope,
                                                                          String userPrompt,
                                                                          List<LLMClient.ToolDefinition> tools,
                                                                          LLMClient.RequestOptions options) {
        ToolDecisionStreamCollector collector = new ToolDecisionStreamCollector();
        llmClient.chatStreamWithTools(systemPromptEnvelope, userPrompt, tools, collector, options);
        return toChatCompletionResponse(collector);
    }

    /**
     * A stream error is rethrown as a RuntimeException, so streaming failures reach the callers'
     * catch blocks like blocking ones. Without an explicit stop reason, "stop" is reported.
     */
    private LLMClient.ChatCompletionResponse toChatCompletionResponse(ToolDecisionStreamCollector collector) {
        if (collector.error != null) {
            throw new RuntimeException("流式工具调用失败: " + collector.error.getMessage(), collector.error);
        }
        LLMClient.ChatCompletionResponse response = new LLMClient.ChatCompletionResponse(
            collector.content.toString(),
            collector.toolCalls
        );
        response.setFinishReason(collector.stopReason);
        response.setProviderFinishReason(collector.stopReason);
        response.setPromptTokens(collector.promptTokens);
        response.setCompletionTokens(collector.completionTokens);
        response.setCachedPromptTokens(collector.cachedPromptTokens);
        response.setCacheCreationInputTokens(collector.cacheCreationInputTokens);
        if (collector.reasoning.length() > 0) {
            response.setReasoningContent(collector.reasoning.toString());
        }
        return response;
    }

    /**
     * Only complete tool calls are collected; partial input deltas and start or end markers are
     * ignored, since onCompleteToolCall delivers the assembled call.
     */
    private static class ToolDecisionStreamCollector implements LLMClient.StreamHandler {
        private final StringBuilder content = new StringBuilder();
        private final StringBuilder reasoning = new StringBuilder();
        private final List<LLMClient.ToolCall> toolCalls = new ArrayList<>();
        /**
         * Defaults to "stop" until onComplete reports a non-blank reason, so a stream that ends
         * without one still looks like a normal stop.
         */
        private String stopReason = "stop";
        private int promptTokens;
        private int completionTokens;
        private int cachedPromptTokens;
        private int cacheCreationInputTokens;
        private Exception error;

        @Override
        public void onTextDelta(String delta) {
            if (delta != null) {
                content.append(delta);
            }
        }

        @Override
        public void onToolUseStart(String toolName, String toolUseId) {
            // no-op
        }

        @Override
        public void onToolUseInputDelta(String delta) {
            // collected through complete tool call callbacks
        }

        @Override
        public void onToolUseEnd(String toolUseId) {
            // no-op
        }

        @Override
        public void onThinkingDelta(String delta) {
            if (delta != null) {
                reasoning.append(delta);
            }
        }

        @Override
        public void onUsage(int promptTokens, int completionTokens, int cachedPromptTokens) {
            this.promptTokens = promptTokens;
            this.completionTokens = completionTokens;
            this.cachedPromptTokens = cachedPromptTokens;
        }

        @Override
        public void onUsage(int promptTokens, int completionTokens, int cachedPromptTokens, int cacheCreationInputTokens) {
            this.promptTokens = promptTokens;
            this.completionTokens = completionTokens;
            this.cachedPromptTokens = cachedPromptTokens;
            this.cacheCreationInputTokens = cacheCreationInputTokens;
        }

        @Override
        public void onCompleteToolCall(LLMClient.ToolCall toolCall) {
            if (toolCall != null) {
                toolCalls.add(toolCall);
            }
        }

        @Override
        public void onComplete(String stopReason) {
            if (stopReason != null && !stopReason.isBlank()) {
                this.stopReason = stopReason;
            }
        }

        @Override
        public void onError(Exception e) {
            this.error = e;
        }
    }

    private boolean actionHasMinimalArgs(ReActResult.Action action) {
        // Minimal arguments per tool: SQL under sql or query, a table under table or tableName, a
        // non-empty tables list, or report content. {"sql":" "} fails, and tools not listed always
        // pass.
        if (action == null || action.getTool() == null) {
            return false;
        }
        Map<String, Object> args = action.getArgs();
        return switch (action.getTool()) {
            case "executeQuery", "executeSqlSnippet" -> {
                if (args == null || args.isEmpty()) {
                    yield false;
                }
                Object sql = args.get("sql");
                if (sql == null) {
                    sql = args.get("query");
                }
                yield sql != null && !String.valueOf(sql).isBlank();
            }
            case "getTableSchema" -> {
                if (args == null || args.isEmpty()) {
                    yield false;
                }
                Object table = args.get("table");
                if (table == null) {
                    table = args.get("tableName");
                }
                yield table != null && !String.valueOf(table).isBlank();
            }
            case "getMultiTableSchema" -> {
                if (args == null || args.isEmpty()) {
                    yield false;
                }
                Object tables = args.get("tables");
                yield tables instanceof List<?> list && !list.isEmpty();
            }
            case "saveReport" -> {
                if (args == null || args.isEmpty()) {
                    yield false;
                }
                Object content = args.get("content");
                yield content != null && !String.valueOf(content).isBlank();
            }
            default -> true;
        };
    }

    private ReActResult.Action mapToolCallToAction(LLMClient.ToolCall tc) {
        // Arguments are parsed as a JSON object. Unparseable JSON gives empty arguments, and blank
        // JSON leaves the arguments as the Action's default.
        ReActResult.Action action = new ReActResult.Action();
        action.setToolCallId(tc.getId());
        action.setTool(tc.getFunction().getName());

        String argsJson = tc.getFunction().getArguments();
        if (argsJson != null && !argsJson.isBlank()) {
            try {
                Map<String, Object> args = objectMapper.readValue(
                    argsJson, new TypeReference<Map<String, Object>>() {});
                action.setArgs(args);
            } catch (Exception e) {
                log.warn("[ReAct] Failed to parse tool call args: {}", argsJson);
                action.setArgs(new LinkedHashMap<>());
            }
        }
        return action;
    }

    /**
     * 检测 LLM 文本是否表达了完成意图。
     * 文本中含有继续执行后续步骤的表达时，不视为完成。
     */
    private boolean looksLikeFinishIntent(String content) {
        // Words about continuing win first: "analysis finished, now execute next step" is not a
        // finish because it contains execute. "task completed" is a finish.
        if (content == null) return false;
        String lower = content.toLowerCase();
        // 检测到想要继续执行的意图
        if (lower.contains("下一步") || lower.contains("next step")
            || lower.contains("继续执行") || lower.contains("proceed")
            || lower.contains("调用") || lower.contains("execute")
            || lower.contains("执行查询") || lower.contains("run query")) {
            return false;
        }
        // 完成意图的表达
        return lower.contains("任务已完成") || lower.contains("task completed")
            || lower.contains("全部完成") || lower.contains("all done")
            || lower.contains("分析完成") || lower.contains("analysis finished")
            || lower.contains("可以结束") || lower.contains("可以finish")
            || lower.matches(".*\\bfinish\\b.*") || lower.contains("回答完毕")
            || lower.contains("回答完成");
    }

    /**
     * 从 LLM 返回的非结构化文本中提取 summary：超过 500 字符时截取前 500 字符。
     */
    private String extractFinishSummary(String content) {
        // Keeps the first 500 characters and appends an ellipsis, so a text finish cannot carry an
        // unbounded summary.
        if (content == null) return "";
        return content.length() > 500 ? content.substring(0, 500) + "..." : content;
    }

    private void emitToolCallingMetrics(String mode, boolean fallbackUsed, String toolName) {
        // Silent without a recorder, so runs without initializeRuntime emit no tool-calling
        // metrics.
        if (turnMetricsRecorder != null) {
            turnMetricsRecorder.emitToolCallingMode(mode, fallbackUsed, toolName, iteration, eventEmitter);
        }
    }

    private String buildStagnationHint(StagnationGuard.Decision decision) {
        // Builds one line with the action, then the reason and suggestions when present; REPLAN
        // with reason "same query" and suggestions a and b gives all three parts, the suggestions
        // joined by full-width semicolons.
        if (decision == null || !decision.isStagnant()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("系统检测到执行停滞。建议动作: ").append(decision.getAction().name());
        if (decision.getReason() != null && !decision.getReason().isBlank()) {
            sb.append("。原因: ").append(decision.getReason());
        }
        if (decision.getSuggestedActions() != null && !decision.getSuggestedActions().isEmpty()) {
            sb.append("。建议下一步: ").append(String.join("；", decision.getSuggestedActions()));
        }
        return sb.toString();
    }

    private Map<String, Object> buildCompletionGuardPayload(
        CompletionGuardResult guardResult,
        CompletionDecision decision,
        int attempts,
        List<String> suggestedActions
    ) {
        // A missing guard result or decision still gives a complete payload: default reason, empty
        // lists and the legacy block code.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("reason", guardResult != null ? guardResult.reason : "任务尚未完成");
        payload.put("attempts", attempts);
        payload.put("incompleteItems", guardResult != null && guardResult.incompleteItems != null
            ? guardResult.incompleteItems
            : List.of());
        payload.put("missingDeliverables", decision != null
            ? decision.getMissingDeliverables().stream().map(Enum::name).toList()
            : List.of());
        payload.put("missingEvidence", decision != null && decision.getMissingEvidence() != null
            ? decision.getMissingEvidence()
            : List.of());
        payload.put("blockCode", decision != null && decision.getBlockCode() != null
            ? decision.getBlockCode()
            : "LEGACY_COMPLETION_GUARD_BLOCKED");
        payload.put("suggestedNextActions", suggestedActions != null ? suggestedActions : List.of());
        return payload;
    }

    /**
     * completion_guard 拦截时，若缺失项包含结论标签，追加明确的格式化输出提示。
     */
    static List<String> augmentActionsForMissingConclusion(String guardReason, List<String> suggestedActions) {
        // Works on a copy, so the caller's list is unchanged. When the reason mentions conclusions
        // and no suggestion already shows the tag format, the format instruction is inserted
        // first.
        List<String> augmented = new java.util.ArrayList<>(
            suggestedActions == null ? Collections.emptyList() : suggestedActions);
        if (guardReason != null && (guardReason.contains("[结论C") || guardReason.contains("结论"))) {
            if (augmented.stream().noneMatch(a -> a != null && a.contains("[结论C"))) {
                augmented.add(0,
                    "请在下一轮 finish 的 summary 中，用方括号标签形式显式输出结论，"
                        + "格式严格为：`[结论C1] 置信度：高/中/低 | 支持证据：E1 | 要点：<一句话核心结论>`。"
                        + "不要只用章节标题或表格代替；可按需追加 [结论C2]、[结论C3]。");
            }
        }
        return augmented;
    }

    /**
     * 执行单步动作
     */
    private ReActResult.Observation executeAction(ReActResult.Action action, AgentContext context) {
        // Refreshes the executor's copy of the abort and completion flags before every action; a
        // copy set once would miss an abort requested later.
        actionExecutor.setRuntimeState(aborted, completed, eventEmitter);
        return actionExecutor.executeAction(action, context, steps, turnState, iteration);
    }

    /**
     * Key is connection|project|semanticVersion|normalizedSql: connection c1, project p, no
     * version and "SELECT * FROM t;" give "c1|p||select * from t". Blank SQL gives an empty key,
     * which callers skip.
     */
    private String buildQueryResultCacheKey(AgentContext context, String sql) {
        if (sql == null || sql.isBlank()) {
            return "";
        }
        String connectionId = context != null && context.getConnectionId() != null ? context.getConnectionId() : "";
        String project = context != null && context.getProjectName() != null ? context.getProjectName() : "";
        Object semanticVersion = context != null ? context.get("semanticVersion") : null;
        return connectionId + "|" + project + "|" + String.valueOf(semanticVersion != null ? semanticVersion : "") + "|" + normalizeSql(sql);
    }

    /**
     * Reads sql first, then query, and returns "" rather than null when neither is present.
     */
    private String extractSqlFromAction(ReActResult.Action action) {
        if (action == null || action.getArgs() == null) {
            return "";
        }
        Object sql = action.getArgs().get("sql");
        if (sql == null) {
            sql = action.getArgs().get("query");
        }
        return sql != null ? String.valueOf(sql) : "";
    }

    private boolean isReportTool(String tool) {
        // Tool names are normalised first, so aliases of saveReport or generateReport also count
        // as report tools.
        String normalized = PlanStepSynchronizer.normalizePlanTool(tool);
        return "saveReport".equals(normalized) || "generateReport".equals(normalized);
    }

    /**
     * 应用确定性 remediation 动作。
     * 不可自动执行的条目只记录为 deferred。
     * <p>
     * 自动执行的动作：
     * <ul>
     *   <li>AUTO_FIX — 使用 replacementArgs 构建修复后的参数，重新执行一次</li>
     *   <li>AUTO_RETRY — 以原参数重新执行（次数受限）</li>
     *   <li>SKIP_STEP — 标记当前计划步骤为 not_applicable</li>
     *   <li>FALLBACK_SCHEMA_FIRST — 改成 schema-first 闭环</li>
     *   <li>REPLAN / ASK_LLM_REWRITE / ASK_USER — 此处不执行</li>
     * </ul>
     *
     * @param action  原始 Action（含计划步索引）
     * @param result  skill 执行结果
     * @param context Agent 上下文
     * @return 应用 remediation 后的最终结果（可能替换原 result）
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> applyDeterministicRemediation(ReActResult.Action action, Map<String, Object> result, AgentContext context) {
        // Entries run in priority order, and several entries with the same action are all tried.
        // Non-auto entries are recorded as deferred. Auto-executable REPLAN, ASK_LLM_REWRITE and
        // ASK_USER entries do nothing and leave no trace.
        if (action == null || result == null) {
            return result;
        }
        Object remediationObj = result.get("remediation");
        if (!(remediationObj instanceof List<?> rawRemediation) || rawRemediation.isEmpty()) {
            return result;
        }

        // Entries that are not maps are silently dropped before any work is done.
        List<Map<String, Object>> remediationEntries = rawRemediation.stream()
                .filter(Map.class::isInstance)
                .map(e -> (Map<String, Object>) e)
                .toList();
        if (remediationEntries.isEmpty()) {
            return result;
        }

        List<Map<String, Object>> remediationTaken = new ArrayList<>();
        Map<String, Object> currentResult = result;

        // 按优先级排序：AUTO_FIX > AUTO_RETRY > SKIP_STEP > FALLBACK_SCHEMA_FIRST > REPLAN > ASK_LLM_REWRITE > ASK_USER
        List<String> priorityOrder = List.of("AUTO_FIX", "AUTO_RETRY", "SKIP_STEP", "FALLBACK_SCHEMA_FIRST", "REPLAN", "ASK_LLM_REWRITE", "ASK_USER");

        for (String actionName : priorityOrder) {
            for (Map<String, Object> remediationEntry : remediationEntries) {
                if (!actionName.equals(String.valueOf(remediationEntry.get("action")))) {
                    continue;
                }
                if (!Boolean.TRUE.equals(remediationEntry.get("autoExecutable"))) {
                    remediationTaken.add(buildRemediationTrace(remediationEntry, "deferred"));
                    continue;
                }

                boolean applied = false;
                // A successful AUTO_FIX followed by a successful AUTO_RETRY leaves the retry's
                // result, since each success replaces currentResult.
                switch (actionName) {
                    case "AUTO_FIX" -> {
                        Map<String, Object> fixResult = applyAutoFixRemediation(action, context, remediationEntry);
                        if (fixResult != null) {
                            currentResult = fixResult;
                            applied = true;
                        }
                    }
                    case "AUTO_RETRY" -> {
                        Map<String, Object> retryResult = applyAutoRetryRemediation(action, context, remediationEntry);
                        if (retryResult != null) {
                            currentResult = retryResult;
                            applied = true;
                        }
                    }
                    case "SKIP_STEP" -> {
                        applied = applySkipStepRemediation(action, context, remediationEntry);
                    }
                    case "FALLBACK_SCHEMA_FIRST" -> {
                        applied = applySchemaFirstFallbackRemediation(action, context, remediationEntry);
                    }
                    default -> {}
                }
                if (applied) {
                    remediationTaken.add(buildRemediationTrace(remediationEntry, "applied"));
                }
            }
        }

        if (!remediationTaken.isEmpty()) {
            // The trace goes into whichever map is returned, which may be the caller's original
            // result changed in place.
            currentResult.put("remediation_taken", remediationTaken);
        }
        return currentResult;
    }

    private Map<String, Object> applyAutoFixRemediation(ReActResult.Action action, AgentContext context, Map<String, Object> remediationEntry) {
        // Replacement arguments override the originals key by key: {sql:A, limit:10} with {sql:B}
        // becomes {sql:B, limit:10}. The tool may also be replaced.
        Object replacementArgsObj = remediationEntry.get("replacementArgs");
        if (!(replacementArgsObj instanceof Map<?, ?> replacementArgs) || replacementArgs.isEmpty()) {
            return null;
        }

        String tool = remediationEntry.get("replacementTool") instanceof String rt && !rt.isBlank()
                ? rt : action.getTool();
        Map<String, Object> fixedArgs = new LinkedHashMap<>();
        if (action.getArgs() instanceof Map<?, ?> originalArgs) {
            fixedArgs.putAll((Map<? extends String, ?>) originalArgs);
        }
        fixedArgs.putAll((Map<? extends String, ?>) replacementArgs);

        // 使用独立 fingerprint 防抖，不与普通重试冲突
        String fixFingerprint = "auto_fix|" + tool + "|" + fixedArgs.hashCode();
        int fixCount = context != null && context.get(fixFingerprint) instanceof Number n ? n.intValue() : 0;
        if (fixCount >= ruleRemediationReExecuteLimit()) {
            log.warn("[ReAct] AUTO_FIX skipped: already applied {} times for {}", fixCount, tool);
            return null;
        }
        context.put(fixFingerprint, fixCount + 1);

        String reason = remediationEntry.get("reason") instanceof String r ? r : "auto_fix";
        log.debug("[ReAct] AUTO_FIX applying: tool={}, reason={}", tool, reason);
        AgentEventEmitter.emit(eventEmitter, "remediation_auto_fix", Map.of(
                "tool", tool, "reason", reason, "replacementArgs", new LinkedHashMap<>(replacementArgs)));

        try {
            // Only a success flag makes the fix count; a failure or exception returns null, and
            // the original result stays in use.
            Map<String, Object> fixResult = skillRegistry.executeSkill(tool, fixedArgs, context);
            if (Boolean.TRUE.equals(fixResult.get("success"))) {
                log.info("[ReAct] AUTO_FIX succeeded for tool={}: {}", tool, reason);
                fixResult.put("remediation_auto_fixed", true);
                return fixResult;
            }
            log.warn("[ReAct] AUTO_FIX re-execution failed for tool={}: {}", tool, fixResult.get("error"));
            return null;
        } catch (Exception e) {
            log.warn("[ReAct] AUTO_FIX execution exception for tool={}: {}", tool, e.getMessage());
            return null;
        }
    }

    /**
     * Re-runs the tool with a copy of its original arguments. The fingerprint hashes those
     * arguments, so retries of identical calls share one counter capped by the re-execute limit.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> applyAutoRetryRemediation(ReActResult.Action action, AgentContext context, Map<String, Object> remediationEntry) {
        // 检查是否已经重试过（通过 context 标记防止无限循环）
        String retryFingerprint = "auto_retry|" + action.getTool() + "|" + Objects.hashCode(action.getArgs());
        int retryAttempts = context != null && context.get(retryFingerprint) instanceof Number n ? n.intValue() : 0;
        if (retryAttempts >= ruleRemediationReExecuteLimit()) {
            log.warn("[ReAct] AUTO_RETRY skipped: already retried {} times for {}", retryAttempts, action.getTool());
            return null;
        }
        context.put(retryFingerprint, retryAttempts + 1);

        String reason = remediationEntry.get("reason") instanceof String r ? r : "auto_retry";
        log.debug("[ReAct] AUTO_RETRY applying: tool={}, attempt={}", action.getTool(), retryAttempts + 1);
        AgentEventEmitter.emit(eventEmitter, "remediation_auto_retry", Map.of(
                "tool", action.getTool(), "reason", reason, "attempt", retryAttempts + 1));

        try {
            Map<String, Object> args = action.getArgs() instanceof Map<?, ?> a ? new LinkedHashMap<>((Map<String, Object>) a) : new LinkedHashMap<>();
            Map<String, Object> retryResult = skillRegistry.executeSkill(action.getTool(), args, context);
            if (Boolean.TRUE.equals(retryResult.get("success"))) {
                log.info("[ReAct] AUTO_RETRY succeeded for tool={}: {}", action.getTool(), reason);
                retryResult.put("remediation_auto_retried", true);
                return retryResult;
            }
            log.warn("[ReAct] AUTO_RETRY failed for tool={}: {}", action.getTool(), retryResult.get("error"));
            return null;
        } catch (Exception e) {
            log.warn("[ReAct] AUTO_RETRY execution exception for tool={}: {}", action.getTool(), e.getMessage());
            return null;
        }
    }

    /**
     * 从 Action 和计划上下文中提取关联的假设 ID。
     *
     * <p>优先级：
     * <ol>
     *   <li>Action.args 显式携带的 hypothesisId</li>
     *   <li>从 Action.planStepIndex 对应的 PlanStep.hypothesisId 获取</li>
     *   <li>按 PlanStep.checkId 在计划步骤和 Hypothesis.verificationQueryId 中查找</li>
     *   <li>按 Action.args 携带的 checkId 查找</li>
     * </ol>
     */
    public String getHypothesisIdFromAction(ReActResult.Action action, AgentContext context) {
        // Besides the documented order: the plan-step lookups only run when planStepIndex is
        // within the plan, and a checkId taken from the arguments is searched even when the plan
        // step found nothing.
        if (action == null || context == null) {
            return null;
        }

        // 优先级 1: Action.args 显式携带
        if (action.getArgs() != null && action.getArgs().get("hypothesisId") instanceof String hid && !hid.isBlank()) {
            return hid;
        }

        // 优先级 2: 从 PlanStep 获取
        ExecutionPlan plan = context.getPlan();
        Integer planStepIndex = action.getPlanStepIndex();
        if (planStepIndex != null && plan != null && plan.getSteps() != null
                && planStepIndex >= 0 && planStepIndex < plan.getSteps().size()) {
            ExecutionPlan.PlanStep step = plan.getSteps().get(planStepIndex);
            if (step.getHypothesisId() != null && !step.getHypothesisId().isBlank()) {
                return step.getHypothesisId();
            }
            // 优先级 3: 从 PlanStep.checkId 在 Hypothesis.verificationQueryId 中查找
            String hypothesisId = resolveHypothesisIdByCheckId(step.getCheckId(), plan, context);
            if (hypothesisId != null) {
                return hypothesisId;
            }
        }

        // 如果 Action.args 携带 checkId，也可以尝试匹配
        if (action.getArgs() != null) {
            Object rawCheckId = action.getArgs().get("checkId");
            if (rawCheckId instanceof String checkId && !checkId.isBlank()) {
                return resolveHypothesisIdByCheckId(checkId, plan, context);
            }
        }

        return null;
    }

    private String resolveHypothesisIdByCheckId(String checkId, ExecutionPlan plan, AgentContext context) {
        // Plan steps are searched first, and the first step with this checkId and a hypothesis id
        // wins; the analysis session's hypotheses are searched only when no step matches.
        if (checkId == null || checkId.isBlank()) {
            return null;
        }
        // 优先从 ExecutionPlan 中查找
        if (plan != null && plan.getSteps() != null) {
            for (ExecutionPlan.PlanStep step : plan.getSteps()) {
                if (checkId.equals(step.getCheckId()) && step.getHypothesisId() != null && !step.getHypothesisId().isBlank()) {
                    return step.getHypothesisId();
                }
            }
        }
        // 从 AnalysisSession.hypotheses 中查找
        if (aipLogicService != null && context.hasActiveAnalysisSession()) {
            AnalysisSession analysisSession = aipLogicService.getSession(context.getAnalysisSessionId());
            if (analysisSession != null && analysisSession.getHypotheses() != null) {
                for (Hypothesis hypothesis : analysisSession.getHypotheses()) {
                    if (checkId.equals(hypothesis.getVerificationQueryId())) {
                        return hypothesis.getId();
                    }
                }
            }
        }
        return null;
    }

    public void cacheSuccessfulQueryResult(ReActResult.Action action, Map<String, Object> result, AgentContext context) {
        // Caches only successful, non-running executeQuery results whose SQL does not modify data
        // and whose assessment does not block. A copy is stored, and the original is tagged
        // cache_hit false with its key.
        if (action == null || result == null || context == null || !"executeQuery".equals(action.getTool())) {
            return;
        }
        if (!Boolean.TRUE.equals(result.get("success")) || "running".equalsIgnoreCase(String.valueOf(result.get("status")))) {
            return;
        }
        String sql = extractSqlFromAction(action);
        if (sql.isBlank() || isMutatingSql(sql)) {
            return;
        }
        QueryAssessment assessment = QueryAssessment.fromMap(result.get("assessment"));
        if (assessment.isBlock()) {
            return;
        }
        String cacheKey = buildQueryResultCacheKey(context, sql);
        if (cacheKey.isBlank()) {
            return;
        }
        Map<String, Map<String, Object>> cache = getQueryResultCache(context, true);
        Map<String, Object> cachedCopy = new LinkedHashMap<>(result);
        cachedCopy.remove("cache_hit");
        cachedCopy.put("cacheKey", cacheKey);
        cache.put(cacheKey, cachedCopy);
        result.put("cache_hit", false);
        result.put("cacheKey", cacheKey);
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("tool", "executeQuery");
        event.put("cacheKey", cacheKey);
        event.put("rowCount", result.getOrDefault("rowCount", 0));
        AgentEventEmitter.emit(eventEmitter, "query_result_cached", event);
    }

    /**
     * 应用 SKIP_STEP remediation：标记当前计划步为 not_applicable 并继续。
     */
    private boolean applySkipStepRemediation(ReActResult.Action action, AgentContext context, Map<String, Object> remediationEntry) {
        // Always reports success when given an action and context; the checklist is rebuilt from
        // the plan first and then both are written to the session.
        if (action == null || context == null) {
            return false;
        }
        String reason = remediationEntry.get("reason") != null ? String.valueOf(remediationEntry.get("reason")) : "deterministic_skip";
        planStepSynchronizer.markPlanStepSkippedNotApplicable(action, context, reason);
        // 同步更新 checklist
        rebuildChecklistFromPlan(context);
        syncSessionPlanAndChecklist(context);
        return true;
    }

    /**
     * 应用 FALLBACK_SCHEMA_FIRST remediation：跳过待执行的 executeSqlSnippet 步骤，
     * 插入 getMultiTableSchema + executeQuery schema-first 闭环。
     */
    private boolean applySchemaFirstFallbackRemediation(ReActResult.Action action, AgentContext context, Map<String, Object> remediationEntry) {
        // Refuses once the loop counter reaches the cutoff (default 2). Otherwise it skips the
        // pending snippet step, inserts schema-first steps and raises the counter, so repeated
        // snippet misses end after two rewrites.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return false;
        }

        // 检测是否已经循环了太多次（防止无限循环）
        int noSnippetLoopCount = context.get("noSnippetMatchLoopCount") instanceof Number n ? n.intValue() : 0;
        if (noSnippetLoopCount >= ruleNoSnippetMatchLoopCutoff()) {
            log.warn("[ReAct] FALLBACK_SCHEMA_FIRST cutoff: already looped {} times, skipping further fallback", noSnippetLoopCount);
            AgentEventEmitter.emit(eventEmitter, "remediation_cutoff", Map.of(
                    "reason", "no_snippet_match_loop_cutoff",
                    "loopCount", noSnippetLoopCount,
                    "maxAllowed", ruleNoSnippetMatchLoopCutoff()));
            return false;
        }

        // 跳过当前 snippet 步骤
        String skipReason = (action != null && "searchSqlKnowledge".equals(action.getTool()))
                ? "no_snippet_match"
                : "step_not_applicable";
        Integer skippedIndex = planStepSynchronizer.markPendingPlanStepSkippedNotApplicable("executeSqlSnippet", context, skipReason);

        // 在当前 snippet 步骤之后插入 getMultiTableSchema + executeQuery schema-first 闭环
        boolean inserted = ensureSchemaFirstFallbackSteps(context, action, skippedIndex);

        // 同步 checklist
        rebuildChecklistFromPlan(context);
        syncSessionPlanAndChecklist(context);

        // 更新循环计数
        context.put("noSnippetMatchLoopCount", noSnippetLoopCount + 1);
        context.put("lastRemediationReason", skipReason);
        context.put("forceSchemaFirstFallback", true);
        if (inserted) {
            context.put("constrainedReplanSuggested", true);
        }

        Map<String, Object> event = new LinkedHashMap<>();
        event.put("reason", remediationEntry.getOrDefault("reason", "fallback_schema_first"));
        event.put("skipReason", skipReason);
        event.put("insertedFallbackStep", inserted);
        event.put("plan", context.getPlan().toMap());
        AgentEventEmitter.emit(eventEmitter, "plan_updated", event);
        return true;
    }

    /**
     * 确保在计划中插入 schema-first 兜底步骤（getMultiTableSchema + executeQuery）。
     * 返回是否有新增步骤。
     */
    private boolean ensureSchemaFirstFallbackSteps(AgentContext context, ReActResult.Action action, Integer skippedSnippetIndex) {
        // Plan [0 search, 1 snippet(skipped), 2 finish] with the action at 0: anchor 1, finish 2;
        // schema is inserted at 2, finish moves to 3, and executeQuery is inserted at 3, leaving
        // finish at 4.
        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        // Terminal finish steps count here, so the new steps always go before any finish step.
        int finishIndex = findFirstPlanStepIndex(steps, "finish", 0, true);
        if (finishIndex < 0) {
            finishIndex = steps.size();
        }

        int anchorIndex = action != null && action.getPlanStepIndex() != null
                ? action.getPlanStepIndex()
                : Math.max(context.getPlan().getCurrentStepIndex() - 1, 0);
        if (skippedSnippetIndex != null) {
            anchorIndex = Math.max(anchorIndex, skippedSnippetIndex);
        }

        int schemaIndex = findFirstPlanStepIndex(steps, "getMultiTableSchema", anchorIndex + 1, false);
        int executeQueryIndex = findFirstPlanStepIndex(steps, "executeQuery", anchorIndex + 1, false);
        boolean inserted = false;

        if (schemaIndex < 0 || schemaIndex > finishIndex) {
            int insertIndex = Math.min(finishIndex, Math.max(anchorIndex + 1, 0));
            ExecutionPlan.PlanStep schemaStep = createFallbackPlanStep(
                    "fallback-schema-" + System.currentTimeMillis(),
                    "知识库未命中，回退到 schema-first 获取表结构",
                    "getMultiTableSchema");
            // 如果 context 已知表结构，将表名注入 schema 步骤并预标记 skipped
            Map<String, AgentContext.TableSchema> knownSchemas = context.getKnownTableSchemas();
            // When schemas are already known, the step gets those table names and is marked
            // skipped before it runs, so the executeQuery after it can use them without another
            // schema call.
            if (knownSchemas != null && !knownSchemas.isEmpty()) {
                List<String> knownTableNames = new ArrayList<>(knownSchemas.keySet());
                Map<String, Object> args = new LinkedHashMap<>();
                args.put("tables", knownTableNames);
                schemaStep.setArgs(args);
                // 预跳过：schema 已知，无需执行
                schemaStep.setStatus("skipped_not_applicable");
                schemaStep.setSkipReason("schema_already_known_in_context: " + String.join(", ", knownTableNames));
                log.info("[ReAct] Fallback schema step pre-skipped: {} tables already known ({})",
                        knownTableNames.size(), knownTableNames);
            }
            steps.add(insertIndex, schemaStep);
            schemaIndex = insertIndex;
            // Indices at or after the insertion point shift by one, so the executeQuery position
            // and finish position stay correct.
            if (executeQueryIndex >= insertIndex && executeQueryIndex >= 0) {
                executeQueryIndex += 1;
            }
            finishIndex += 1;
            inserted = true;
        }

        // executeQuery must lie between the schema step and finish; if it is missing or out of
        // order, a new one is inserted right after the schema step.
        if (executeQueryIndex < 0 || executeQueryIndex > finishIndex || executeQueryIndex < schemaIndex) {
            int insertIndex = Math.min(finishIndex, schemaIndex + 1);
            steps.add(insertIndex, createFallbackPlanStep(
                    "fallback-execute-" + System.currentTimeMillis(),
                    "基于 schema-first 结果生成并执行查询",
                    "executeQuery"));
            inserted = true;
        }

        // Called only for its side effect of moving the plan's current index to the first step
        // that is not terminal; the returned index is not used here.
        resolvePlanStepIndex(context);
        return inserted;
    }

    /**
     * New steps start as pending, so PendingPlanActionFactory and the deterministic resolver can
     * pick them up.
     */
    private ExecutionPlan.PlanStep createFallbackPlanStep(String id, String description, String tool) {
        ExecutionPlan.PlanStep step = new ExecutionPlan.PlanStep();
        step.setId(id);
        step.setDescription(description);
        step.setTool(tool);
        step.setStatus("pending");
        return step;
    }

    private int findFirstPlanStepIndex(List<ExecutionPlan.PlanStep> steps, String tool, int fromIndex, boolean allowTerminal) {
        // Tool names on both sides are normalised. With allowTerminal false, completed or skipped
        // steps are passed over, so only runnable steps are found; -1 means no match.
        if (steps == null || steps.isEmpty()) {
            return -1;
        }
        int start = Math.max(fromIndex, 0);
        String normalizedTool = PlanStepSynchronizer.normalizePlanTool(tool);
        for (int i = start; i < steps.size(); i++) {
            ExecutionPlan.PlanStep step = steps.get(i);
            if (!Objects.equals(normalizedTool, PlanStepSynchronizer.normalizePlanTool(step.getTool()))) {
                continue;
            }
            if (!allowTerminal && isTerminalNonBlockingPlanStatus(step.getStatus())) {
                continue;
            }
            return i;
        }
        return -1;
    }

    private Map<String, Object> buildRemediationTrace(Map<String, Object> remediationEntry, String status) {
        // Copies only the fields that are present, so the trace shows what remediation was applied
        // or deferred without null entries.
        Map<String, Object> trace = new LinkedHashMap<>();
        trace.put("action", remediationEntry.get("action"));
        trace.put("status", status);
        if (remediationEntry.get("reason") != null) {
            trace.put("reason", remediationEntry.get("reason"));
        }
        if (remediationEntry.get("replacementTool") != null) {
            trace.put("replacementTool", remediationEntry.get("replacementTool"));
        }
        if (remediationEntry.get("replanHint") != null) {
            trace.put("replanHint", remediationEntry.get("replanHint"));
        }
        return trace;
    }

    /**
     * 根据计划重新构建检查清单
     *
     * @param context Agent 上下文
     */
    private void rebuildChecklistFromPlan(AgentContext context) {
        // The checklist is rebuilt from scratch in plan order, so inserted or skipped steps show
        // up, and every rebuild emits checklist_updated.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return;
        }
        List<Map<String, Object>> checklist = new ArrayList<>();
        List<ExecutionPlan.PlanStep> steps = context.getPlan().getSteps();
        for (int i = 0; i < steps.size(); i++) {
            checklist.add(createChecklistItemFromPlanStep(steps.get(i), i));
        }
        context.put("checklist", checklist);
        AgentEventEmitter.emit(eventEmitter, "checklist_updated", Map.of("checklist", checklist));
    }

    /**
     * 从计划步骤创建检查清单项
     *
     * @param step  计划步骤
     * @param index 步骤索引
     * @return 检查清单项 Map
     */
    private Map<String, Object> createChecklistItemFromPlanStep(ExecutionPlan.PlanStep step, int index) {
        Map<String, Object> item = new LinkedHashMap<>();
        // Checklist ids start at 1 while planStepIndex stays zero-based: plan step 0 becomes
        // checklist-1.
        item.put("id", "checklist-" + (index + 1));
        item.put("title", step.getDescription());
        item.put("tool", step.getTool());
        item.put("stepId", step.getId());
        item.put("planStepIndex", index);
        item.put("status", mapPlanStepStatusToChecklistStatus(step.getStatus()));
        if (step.getCheckId() != null && !step.getCheckId().isBlank()) {
            item.put("checkId", step.getCheckId());
        }
        if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
            item.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
        }
        if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
            item.put("outputs", new ArrayList<>(step.getOutputs()));
        }
        if (step.getSkipReason() != null && !step.getSkipReason().isBlank()) {
            item.put("skipReason", step.getSkipReason());
        }
        return item;
    }

    private String mapPlanStepStatusToChecklistStatus(String status) {
        // Plan statuses become checklist statuses: completed→done, failed→blocked, both skip
        // kinds→skipped, running→in_progress, anything else→pending.
        if (status == null || status.isBlank()) {
            return "pending";
        }
        return switch (status) {
            case "completed" -> "done";
            case "failed" -> "blocked";
            case "skipped", "skipped_not_applicable" -> "skipped";
            case "running" -> "in_progress";
            default -> "pending";
        };
    }

    private void syncSessionPlanAndChecklist(AgentContext context) {
        // Writes through the session manager's mutation callback; a checklist value that is not a
        // list is stored as an empty list.
        if (context == null || sessionManager == null || context.getSessionId() == null) {
            return;
        }
        Object checklistObj = context.get("checklist");
        List<Map<String, Object>> checklist = checklistObj instanceof List<?> ? (List<Map<String, Object>>) checklistObj : List.of();
        sessionManager.applySessionMutation(context.getSessionId(), session -> {
            session.setPlan(context.getPlan());
            session.setChecklist(checklist);
        });
    }

    /**
     * The cache lives in the context so it lasts for the session; it is only created on request,
     * which lets lookups leave the context unchanged.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> getQueryResultCache(AgentContext context, boolean createIfAbsent) {
        if (context == null) {
            return null;
        }
        Object existing = context.get("queryResultCache");
        if (existing instanceof Map<?, ?> map) {
            return (Map<String, Map<String, Object>>) map;
        }
        if (!createIfAbsent) {
            return null;
        }
        Map<String, Map<String, Object>> cache = new LinkedHashMap<>();
        context.put("queryResultCache", cache);
        return cache;
    }

    /**
     * Rebuilds cache keys from each snapshot's SQL using the current connection, project and
     * version. Restored results are marked cache_hit and restored_from_checkpoint, and the restore
     * key is removed so they load only once.
     */
    @SuppressWarnings("unchecked")
    private void loadRestoredQueryResults(AgentContext context) {
        if (context == null) {
            return;
        }
        Object restoredObj = context.get("restoredQueryResults");
        if (!(restoredObj instanceof List<?> restoredList)) {
            return;
        }
        if (restoredList.isEmpty()) {
            return;
        }
        Map<String, Map<String, Object>> cache = getQueryResultCache(context, true);
        int loaded = 0;
        for (Object obj : restoredList) {
            Map<String, Object> snapshot = (Map<String, Object>) obj;
            String sql = snapshot.get("sql") != null ? String.valueOf(snapshot.get("sql")) : "";
            if (sql.isBlank()) {
                continue;
            }
            String cacheKey = buildQueryResultCacheKey(context, sql);
            if (cacheKey.isBlank()) {
                continue;
            }
            Object result = snapshot.get("result");
            if (result instanceof Map<?, ?>) {
                Map<String, Object> resultMap = new LinkedHashMap<>((Map<String, Object>) result);
                resultMap.put("cache_hit", true);
                resultMap.put("restored_from_checkpoint", true);
                cache.put(cacheKey, resultMap);
                loaded++;
            }
        }
        context.remove("restoredQueryResults");
        if (loaded > 0) {
            log.info("[ReAct] Loaded {} cached query results from checkpoint", loaded);
        }
    }

    public boolean isWeakFinishSummary(String summary) {
        // Exact match after trimming and lower-casing: " Done " is weak, while "done, 3 rows
        // found" is not.
        if (summary == null) {
            return true;
        }
        String normalized = summary.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isBlank()) {
            return true;
        }
        return Set.of("任务完成", "完成任务", "已完成", "done", "ok", "完成").contains(normalized);
    }

    public static boolean isMutatingSql(String sql) {
        return ExplicitSqlExecutionDetector.isMutatingSql(sql);
    }

    /**
     * Items that are not ReActStep objects are dropped, so a partly foreign restore list still
     * yields the usable steps.
     */
    @SuppressWarnings("unchecked")
    private List<ReActResult.ReActStep> getRestoredSteps(AgentContext context) {
        if (context == null) {
            return Collections.emptyList();
        }
        Object restoredSteps = context.get("restoredSteps");
        if (restoredSteps instanceof List<?> restoredList) {
            List<ReActResult.ReActStep> snapshot = new ArrayList<>();
            for (Object item : restoredList) {
                if (item instanceof ReActResult.ReActStep step) {
                    snapshot.add(step);
                }
            }
            return snapshot;
        }
        return Collections.emptyList();
    }

    private int resolveStartingIteration(AgentContext context, List<ReActResult.ReActStep> restoredSteps) {
        // The resume point is never below the restored count, so iteration numbers keep matching
        // positions in the step history.
        int restoredCount = restoredSteps != null ? restoredSteps.size() : 0;
        if (context == null) {
            return restoredCount;
        }
        Object resumedFromStep = context.get("resumedFromStep");
        if (resumedFromStep instanceof Number number) {
            return Math.max(number.intValue(), restoredCount);
        }
        return restoredCount;
    }

    private int resolvePlanStepIndex(AgentContext context) {
        // Also updates the plan's current index. Statuses [completed, skipped, pending] give 2,
        // and an all-terminal plan gives its size, meaning past the end.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return 0;
        }
        List<ExecutionPlan.PlanStep> planSteps = context.getPlan().getSteps();
        for (int i = 0; i < planSteps.size(); i++) {
            ExecutionPlan.PlanStep step = planSteps.get(i);
            if (!isTerminalNonBlockingPlanStatus(step.getStatus())) {
                context.getPlan().setCurrentStepIndex(i);
                return i;
            }
        }
        context.getPlan().setCurrentStepIndex(planSteps.size());
        return planSteps.size();
    }

    private String resolveExecutionStepDescription(ReActResult.Action action, AgentContext context, String fallback) {
        // Uses the action's plan step description when the index is valid and the description is
        // non-blank, otherwise the fallback text.
        if (action == null) {
            return fallback;
        }
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return fallback;
        }
        Integer planStepIndex = action.getPlanStepIndex();
        if (planStepIndex == null || planStepIndex < 0 || planStepIndex >= context.getPlan().getSteps().size()) {
            return fallback;
        }
        ExecutionPlan.PlanStep planStep = context.getPlan().getSteps().get(planStepIndex);
        if (planStep == null || planStep.getDescription() == null || planStep.getDescription().isBlank()) {
            return fallback;
        }
        return planStep.getDescription();
    }

    private String resolveParallelExecutionStepDescription(List<ReActResult.Action> actions, AgentContext context) {
        // One description is shown as is, several are joined; with none, a tool count is shown.
        if (actions == null || actions.isEmpty()) {
            return "并行执行多个工具";
        }
        List<String> descriptions = new ArrayList<>();
        for (ReActResult.Action action : actions) {
            String description = resolveExecutionStepDescription(
                    action,
                    context,
                    action != null && action.getTool() != null ? "调用 " + action.getTool() + " 工具" : "执行工具"
            );
            if (description != null && !description.isBlank()) {
                descriptions.add(description);
            }
        }
        if (descriptions.isEmpty()) {
            return "并行调用 " + actions.size() + " 个工具";
        }
        if (descriptions.size() == 1) {
            return descriptions.get(0);
        }
        return "并行执行：" + String.join("；", descriptions);
    }

    private String resolveTaskType(String goal, AgentContext context, String thoughtContent) {
        // Plan first, then goal keywords, then thought text; the first non-null type wins, and
        // resolveTaskTypeSource repeats the same order to name where it came from.
        String fromPlan = inferTaskTypeFromPlan(context);
        if (fromPlan != null) {
            return fromPlan;
        }

        String fromGoal = inferTaskTypeFromGoal(goal);
        if (fromGoal != null) {
            return fromGoal;
        }

        return inferTaskType(thoughtContent);
    }

    private String inferTaskTypeFromPlan(AgentContext context) {
        // Plan order decides: [executeQuery, saveReport, generateChart] gives B, because the
        // report step comes before the chart; a chart step gives C, and query-only plans give A.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return null;
        }

        boolean hasExecuteQuery = false;
        for (ExecutionPlan.PlanStep step : context.getPlan().getSteps()) {
            String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
            if ("generateChart".equals(tool)) {
                return "C";
            }
            if (isReportTool(tool)) {
                return "B";
            }
            if ("executeQuery".equals(tool)) {
                hasExecuteQuery = true;
            }
        }
        return hasExecuteQuery ? "A" : null;
    }

    private String inferTaskTypeFromGoal(String goal) {
        if (goal == null || goal.isBlank()) {
            return null;
        }

        // Chart words win over analysis words, which win over query words; "select " includes a
        // trailing space so that it only matches SQL-like text.
        String lower = goal.toLowerCase(java.util.Locale.ROOT);
        boolean chartIntent = containsAny(lower, "图表", "可视化", "柱状图", "折线图", "饼图", "chart", "dashboard");
        if (chartIntent) {
            return "C";
        }

        boolean analysisIntent = containsAny(
                lower,
                "分析", "报告", "总结", "洞察", "建议", "根因", "归因", "趋势", "对比", "影响",
                "异常", "评估", "诊断", "预警", "挖掘", "画像", "ranking", "insight", "report", "analyze"
        );
        if (analysisIntent) {
            return "B";
        }

        boolean queryIntent = containsAny(
                lower,
                "查看", "查询", "显示", "列出", "获取", "预览", "执行sql", "执行 sql",
                "show", "list", "query", "select ", "schema", "表结构"
        );
        if (queryIntent) {
            return "A";
        }

        return null;
    }

    private boolean containsAny(String text, String... keywords) {
        // Plain substring test, true on the first keyword that appears.
        for (String keyword : keywords) {
            if (text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private String inferTaskType(String thoughtContent) {
        // Explicit type labels are checked before tool mentions; a bare "chart" anywhere in the
        // text also gives C.
        if (thoughtContent == null) return null;
        String lower = thoughtContent.toLowerCase(Locale.ROOT);
        if (lower.contains("类型c") || lower.contains("type c") || lower.contains("生成图表") || lower.contains("generatechart")) {
            return "C";
        }
        if (lower.contains("类型b") || lower.contains("type b") || lower.contains("分析报告") || lower.contains("savereport") || lower.contains("保存报告")) {
            return "B";
        }
        if (lower.contains("类型a") || lower.contains("type a") || lower.contains("查询型") || lower.contains("直接查询")) {
            return "A";
        }
        if (lower.contains("generatechart") || lower.contains("调用 generatechart") || lower.contains("chart")) {
            return "C";
        }
        if (lower.contains("savereport") || lower.contains("调用 savereport") || lower.contains("save report")) {
            return "B";
        }
        return null;
    }

    private String resolveTaskTypeSource(String goal, AgentContext context, String thoughtContent) {
        // Reruns the inference steps only to label the winner: plan, goal, thought or unknown.
        if (inferTaskTypeFromPlan(context) != null) {
            return "plan";
        }
        if (inferTaskTypeFromGoal(goal) != null) {
            return "goal";
        }
        if (inferTaskType(thoughtContent) != null) {
            return "thought";
        }
        return "unknown";
    }

    // ════════════════════════════════════════════════════════════════
    // 推理阶段推进逻辑
    // ════════════════════════════════════════════════════════════════

    /**
     * 假设-证据-结论闭环校验
     *
     * 在真正推进 reasoningPhase 之前引入 ReasoningGuard 校验：
     * - 假设阶段开始查询前校验假设
     * - 证据阶段推进前校验证据并检测矛盾
     * - 综合阶段出报告前校验结论
     *
     * 警告记录到上下文；存在阻断项时不推进阶段。
     */
    private void advanceReasoningPhase(AgentContext context, String tool) {
        // Phase machine: hypothesize moves to evidence on a query; evidence moves to report on a
        // report tool, or to synthesize once every executeQuery step is terminal; synthesize moves
        // to report on a report tool. A finish jumps to report, and guard blockers stop any move.
        if (context == null || !context.isReasoningActive()) {
            return;
        }
        String phase = context.getReasoningPhase();
        if (phase == null) {
            return;
        }

        // 无论在哪个阶段，finish 都表示推理结束，需要先推进到 report
        if ("finish".equals(tool)) {
            String oldPhase = phase;
            context.setReasoningPhase("report");
            log.info("[ReAct] Reasoning phase: {} → report (finish called)", oldPhase);
            return;
        }

        switch (phase) {
            case "hypothesize" -> {
                if ("executeQuery".equals(tool)) {
                    // 假设阶段开始执行查询 → 推进到 evidence 前先校验假设
                    ReasoningGuard.GuardVerdict verdict = reasoningGuard.validateHypothesisPhase(context);
                    // Guard warnings are stored before the blocker check, so a blocked move still
                    // leaves its reasons in the context for the next prompt.
                    storeGuardWarnings(context, verdict);
                    if (verdict.hasBlockers()) {
                        log.info("[ReAct] Reasoning phase transition blocked (hypothesize → evidence): {}", verdict.getBlockers());
                        return; // 不推进，让 Agent 先修复假设
                    }
                    context.setReasoningPhase("evidence");
                    log.info("[ReAct] Reasoning phase: hypothesize → evidence");
                }
            }
            case "evidence" -> {
                if (isReportTool(tool)) {
                    // 证据阶段准备出报告/表格/HTML → 推进前先校验证据
                    ReasoningGuard.GuardVerdict verdict = reasoningGuard.validateEvidencePhase(context);
                    // 顺带检测矛盾
                    reasoningGuard.detectContradictions(context);
                    storeGuardWarnings(context, verdict);
                    if (verdict.hasBlockers()) {
                        log.info("[ReAct] Reasoning phase transition blocked (evidence → report): {}", verdict.getBlockers());
                        return; // 不推进，让 Agent 先补证据
                    }
                    context.setReasoningPhase("report");
                    log.info("[ReAct] Reasoning phase: evidence → report");
                } else {
                    // 检测是否所有 Plan 的 executeQuery 步骤都已执行
                    ExecutionPlan plan = context.getPlan();
                    if (plan != null && plan.getSteps() != null) {
                        // A plan with no executeQuery steps at all counts as all queries done, so
                        // any non-report tool in the evidence phase can trigger the synthesize
                        // check.
                        boolean allQueriesDone = plan.getSteps().stream()
                                .filter(s -> "executeQuery".equals(s.getTool()))
                                .allMatch(s -> isTerminalNonBlockingPlanStatus(s.getStatus()));
                        if (allQueriesDone) {
                            // 证据收集完成 → 推进到 synthesize 前校验
                            ReasoningGuard.GuardVerdict verdict = reasoningGuard.validateEvidencePhase(context);
                            // 顺带检测矛盾
                            reasoningGuard.detectContradictions(context);
                            storeGuardWarnings(context, verdict);
                            if (verdict.hasBlockers()) {
                                log.info("[ReAct] Reasoning phase transition blocked (evidence → synthesize): {}", verdict.getBlockers());
                                return;
                            }
                            context.setReasoningPhase("synthesize");
                            log.info("[ReAct] Reasoning phase: evidence → synthesize (all queries done)");
                        }
                    }
                }
            }
            case "synthesize" -> {
                if (isReportTool(tool)) {
                    // 综合阶段 → 报告阶段，校验 findings 质量
                    ReasoningGuard.GuardVerdict verdict = reasoningGuard.validateSynthesisPhase(context);
                    storeGuardWarnings(context, verdict);
                    if (verdict.hasBlockers()) {
                        log.info("[ReAct] Reasoning phase transition blocked (synthesize → report): {}", verdict.getBlockers());
                        return;
                    }
                    context.setReasoningPhase("report");
                    log.info("[ReAct] Reasoning phase: synthesize → report");
                }
            }
        }
    }

    /** 将 guard 的警告/阻止信息存入上下文 */
    private void storeGuardWarnings(AgentContext context, ReasoningGuard.GuardVerdict verdict) {
        if (verdict.hasWarnings() || verdict.hasBlockers()) {
            // Only the latest verdict is kept; a clean verdict leaves earlier warnings in place.
            context.put("reasoningGuard.lastWarnings", verdict.toSummary());
        }
    }

    // ════════════════════════════════════════════════════════════════
    // 指标提取逻辑
    // ════════════════════════════════════════════════════════════════

    /**
     * 自动从 executeQuery 结果中提取关键指标。
     *
     * 仅在 reasoningActive=true 且 tool=executeQuery 且 observation 成功时触发。
     * 提取结果累积到 context 的 reasoningGuard.metricStore 中。
     */
    private void extractMetricsIfApplicable(String tool, ReActResult.Observation observation,
                                            AgentContext context, int stepIndex,
                                            ReActResult.Thought thought) {
        // Only for successful executeQuery calls while reasoning is active. A result held as a
        // JSON string is parsed; unparseable text is skipped.
        if (!"executeQuery".equals(tool) || !observation.isSuccess()
                || context == null || !context.isReasoningActive()) {
            return;
        }

        try {
            Object resultObj = observation.getResult();
            Map<String, Object> queryResult = null;
            if (resultObj instanceof Map) {
                queryResult = (Map<String, Object>) resultObj;
            } else if (resultObj instanceof String) {
                try {
                    queryResult = objectMapper.readValue((String) resultObj, Map.class);
                } catch (Exception parseEx) {
                    // 解析失败，静默跳过
                    return;
                }
            }
            if (queryResult == null) {
                return;
            }

            // 从 Thought 中提取假设 ID
            String hypothesisId = null;
            if (thought != null && thought.getContent() != null) {
                // The hypothesis id is the first H-number after the word for "verify" in the
                // thought; the pattern is compiled on every call.
                Matcher hm = Pattern.compile(
                    "验证.*?(H\\d+)"
                ).matcher(thought.getContent());
                if (hm.find()) {
                    hypothesisId = hm.group(1);
                }
            }

            // Data points are tagged step-<iteration>, so they can be traced back to the step that
            // produced them.
            String queryId = "step-" + stepIndex;
            List<ReasoningGuard.MetricDataPoint> points =
                reasoningGuard.extractMetrics(queryResult, queryId, hypothesisId);

            if (!points.isEmpty()) {
                // The metric store is created lazily and added to on each call, so it accumulates
                // across the run.
                @SuppressWarnings("unchecked")
                List<ReasoningGuard.MetricDataPoint> store =
                    (List<ReasoningGuard.MetricDataPoint>) context.get("reasoningGuard.metricStore");
                if (store == null) {
                    store = new ArrayList<>();
                    context.put("reasoningGuard.metricStore", store);
                }
                store.addAll(points);
                log.debug("[ReAct] Extracted {} metric data points from step {}", points.size(), stepIndex);
            }
        } catch (Exception e) {
            log.warn("[ReAct] Failed to extract metrics from step {}: {}", stepIndex, e.getMessage());
        }
    }

    private boolean isReasoningDisabled(AgentContext context) {
        // Reasoning is treated as enabled unless the context explicitly sets reasoningDisabled to
        // true.
        return context != null && Boolean.TRUE.equals(context.get("reasoningDisabled"));
    }

    private boolean autoCompleteSimpleFastPathIfEligible(ReActResult.ReActStep step, AgentContext context) {
        // A successful fast-path call to a terminal tool ends the task. Every non-terminal plan
        // step, including finish, is set to skipped so the plan reads as closed.
        if (context == null || step == null || step.getAction() == null || step.getObservation() == null) {
            return false;
        }
        if (!Boolean.TRUE.equals(context.get("simpleQueryFastPath")) || !step.getObservation().isSuccess()) {
            return false;
        }
        String tool = step.getAction().getTool();
        if (tool == null || !SIMPLE_QUERY_TERMINAL_TOOLS.contains(tool)) {
            return false;
        }
        if (hasPendingNonFinishPlanSteps(context)) {
            if (context.getPlan() != null && context.getPlan().getSteps() != null) {
                context.getPlan().getSteps().stream()
                        .filter(s -> !isTerminalNonBlockingPlanStatus(s.getStatus()))
                        .forEach(s -> {
                            log.info("[ReAct] Fast path auto-skipping plan step: {} (was: {})", s.getTool(), s.getStatus());
                            s.setStatus("skipped");
                        });
            }
        }
        return true;
    }

    private boolean hasPendingNonFinishPlanSteps(AgentContext context) {
        // Ignores finish steps and reports whether any other step has a status that is not
        // terminal.
        if (context == null || context.getPlan() == null || context.getPlan().getSteps() == null) {
            return false;
        }
        return context.getPlan().getSteps().stream()
                .filter(step -> !"finish".equals(PlanStepSynchronizer.normalizePlanTool(step.getTool())))
                .map(ExecutionPlan.PlanStep::getStatus)
                .anyMatch(status -> !isTerminalNonBlockingPlanStatus(status));
    }

    public String normalizeSql(String sql) {
        // Removes comments, collapses whitespace, replaces string literals with '' and
        // lower-cases: "SELECT a -- c\n FROM t WHERE x = 'A';" gives "select a from t where x =
        // ''". Queries that differ only in literal values normalise to the same text.
        if (sql == null) return "";
        return sql.trim()
                .replaceAll("--[^\n]*", " ")
                .replaceAll("/\\*[^*]*\\*+(?:[^/*][^*]*\\*+)*/", " ")
                .replaceAll("\\s+", " ")
                .replaceAll("'[^']*'", "''")
                .replaceAll("\"[^\"]*\"", "\"\"")
                .trim()
                .toLowerCase()
                .replaceAll(";$", "")
                .trim();
    }

    private boolean isComplete(ReActResult.ReActStep step, String goal, AgentContext context) {
        // Order matters: failures, then fast path, then plan consistency, then finish (natural or
        // explicit), then report tools, then the no-plan result flags. A blocked finish replaces
        // the step's observation, which execute and the events then report.
        if (step.getAction() == null || step.getObservation() == null) {
            return false;
        }

        if (!step.getObservation().isSuccess()) {
            return false;
        }

        if (autoCompleteSimpleFastPathIfEligible(step, context)) {
            log.info("[ReAct] Simple query fast path completed via tool {}", step.getAction().getTool());
            return true;
        }

        // 检查计划步骤状态（如果有），但 finish 工具会被特殊处理
        // 处理 AI 完成任务后未同步 planSteps 状态导致的死锁
        if (context != null && context.getPlan() != null) {
            // Both auto-complete calls run before the pending check, so steps that only summarise
            // earlier work do not hold back completion.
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

                // For a finish action, a pending finish plan step does not count: [completed,
                // pending finish] passes, while any other pending step blocks completion.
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
            // A natural stop is checked only against the hard completion contract, not the fuller
            // finish policy, because the model chose to stop without calling finish.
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
                CompletionDecision hard = completionGuard.evaluateCompletionContract(
                        context != null ? context.getTaskProfile() : null,
                        context != null ? context.getCompletionContract() : null,
                        context);
                if (hard != null && !hard.isPassed()) {
                    log.info("[ReAct] NaturalStop blocked by hard CompletionContract: {}", hard.getReason());
                    // Missing items are listed in the hint and event, and the hint becomes
                    // feedback, so the next turn knows what to add.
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
                clearPendingFinishSuccessMarker(context);
                java.util.List<String> decisionSuggestedActions = decision.getSuggestedActions();
                CompletionGuardResult guardResult = new CompletionGuardResult(
                        false,
                        decision.getReason(),
                        decision.getBlockers()
                );
                com.mivelor.server.agent.core.progress.ProgressLedger ledger =
                        context != null ? context.getProgressLedger() : null;
                // The stored block reason stays until a finish passes or the user answers.
                if (ledger != null) {
                    // The normalised block reason stays in the ledger until a finish passes or the
                    // user replies, both of which clear it below.
                    ledger.recordFinishBlockReason(completionGuard.normalizeFinishBlockReason(decision));
                }


                // 超过最大次数 -> 触发用户确认暂停
                if (turnState.getFinishAttempts() >= ruleMaxFinishAttempts()) {
                    // At the limit (3 by fallback) the run emits the block event and waits in 500
                    // ms polls for up to the confirmation timeout.
                    log.warn("[ReAct] CompletionGuard blocked finish {} times, pausing for user intervention. Reason: {}", turnState.getFinishAttempts(), guardResult.reason);

                    // 发射事件
                    AgentEventEmitter.emit(eventEmitter, "completion_guard_blocked",
                            buildCompletionGuardPayload(guardResult, decision, turnState.getFinishAttempts(), decisionSuggestedActions));

                    // 阻塞等待用户
                    String userMsg = null;
                    long waitStart = System.currentTimeMillis();
                    while (!aborted && System.currentTimeMillis() - waitStart < ruleConfirmationTimeoutMs()) {
                        long remaining = ruleConfirmationTimeoutMs() - (System.currentTimeMillis() - waitStart);
                        if (remaining <= 0) break;
                        try {
                            userMsg = userMessages.poll(Math.min(500, remaining), java.util.concurrent.TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            step.setObservation(ReActResult.Observation.failure("等待用户介入时被中断", 0));
                            return false;
                        }
                        if (userMsg != null) {
                            break;
                        }
                    }

                    // A reply becomes feedback, resets the attempt counter and clears the stored
                    // reason, and the step still returns not complete.
                    if (userMsg != null) {
                        if (context != null) {
                            context.setUserFeedback(userMsg);
                        }
                        turnState.resetFinishAttempts();
                        if (ledger != null) {
                            ledger.clearFinishBlockReason();
                        }
                        // 注入用户反馈，告诉 LLM 继续执行，不要调 finish

                        step.setObservation(ReActResult.Observation.failure("任务尚未完成，用户反馈：" + userMsg, 0));
                        return false;
                    }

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

                // The payload is marked guardBlocked, so the loop does not count this rejected
                // finish as a tool failure.
                ReActResult.Observation blockedObs = ReActResult.Observation.failure(enhancedMessage, 0);
                Map<String, Object> blockedPayload =
                        buildCompletionGuardPayload(guardResult, decision, turnState.getFinishAttempts(), augmentedActions);
                blockedPayload.put("guardBlocked", true);
                blockedPayload.put("guardType", "completion_guard_failed");
                blockedObs.setResult(blockedPayload);

                step.setObservation(blockedObs);

                // 首次被阻止时发射事件

                if (turnState.getFinishAttempts() == 1) {
                    // The event is sent only on the first block; at the limit, the waiting branch
                    // above sends it instead.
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

        if (isReportTool(tool)) {
            // A report tool never completes the task by itself; a finish must follow.
            log.info("[ReAct] saveReport completed, waiting for finish");
            return false;
        }

        boolean hasPlan = context != null && context.getPlan() != null &&
                context.getPlan().getSteps() != null && !context.getPlan().getSteps().isEmpty();
        // When a non-empty plan exists, only finish or the fast path can complete the task,
        // whatever a tool returns.
        if (hasPlan) {
            return false;
        }

        Object result = step.getObservation().getResult();
        // Without a plan, a tool result containing taskComplete, finalAnswer or final_result ends
        // the task.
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

    private void clearPendingFinishSuccessMarker(AgentContext context) {
        // Removes the success markers set when updateDeliverableTracker handles a finish, so a
        // rejected finish does not look successful afterwards.
        if (context == null) {
            return;
        }
        context.remove("lastFinishSuccess");
        context.remove("lastFinishTime");
    }

    private String getPartialResult() {
        // Scans from the newest step and formats the latest successful observation; null when
        // nothing has succeeded yet.
        for (int i = steps.size() - 1; i >= 0; i--) {
            ReActResult.ReActStep step = steps.get(i);
            if (step.getObservation() != null && step.getObservation().isSuccess()) {
                return formatResult(step.getObservation().getResult());
            }
        }
        return null;
    }

    private String formatResult(Object result) {
        // Strings are returned as they are; maps use finalAnswer, then result; anything else
        // becomes JSON, or toString if serialising fails.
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
        // Updates the ledger from the plan, phase, action fingerprints, deliverables and evidence
        // count. Newly ready deliverables or growing evidence count as progress; otherwise a
        // no-progress turn is recorded for stagnation checks.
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
            // Every action leaves a tool fingerprint; query tools also leave a SQL fingerprint
            // with success, which lets stagnation spot repeated SQL.
            ledger.recordToolFingerprint(buildActionFingerprint(action));
            if ("executeQuery".equals(action.getTool()) || "executeSqlSnippet".equals(action.getTool())) {
                ledger.recordQueryFingerprint(
                        buildQueryFingerprint(action),
                        step.getObservation() != null && step.getObservation().isSuccess());
            }
        }

        DeliverableTracker tracker = context.getDeliverableTracker();
        boolean hasProgress = false;
        if (tracker != null) {
            for (java.util.Map.Entry<DeliverableType, DeliverableTracker.DeliverableRecord> entry : tracker.getRecords().entrySet()) {
                // A deliverable counts as progress only the first time it is ready, because
                // acquired ones are skipped afterwards.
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

        int evidenceCount = countEvidenceItems(context, tracker);
        // Evidence growth is measured against the last stored count: going from 2 to 3 counts as
        // progress, while staying at 3 does not.
        Object previousEvidenceCount = ledger.getProgressData().get("evidenceCount");
        int oldEvidenceCount = previousEvidenceCount instanceof Number ? ((Number) previousEvidenceCount).intValue() : 0;
        ledger.putProgressData("evidenceCount", evidenceCount);
        if (evidenceCount > oldEvidenceCount) {
            ledger.noteProgress("evidence_grew", "evidenceCount=" + evidenceCount);
            hasProgress = true;
        }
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

    private StagnationGuard.Decision evaluateStagnation(ReActResult.ReActStep step, AgentContext context) {
        // Without a context the run simply continues; otherwise the guard sees the profile,
        // contract, ledger and last action.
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
        // Only a blocking result whose metadata marks it as stagnation becomes a decision; bad
        // metadata is logged and the run continues.
        if (result == null || !result.isBlock()) {
            return StagnationGuard.Decision.continueRun();
        }
        java.util.Map<String, Object> meta = result.getMetadata();
        if (meta != null && "stagnation".equals(meta.get("blockType"))) {
            try {
                String actionName = String.valueOf(meta.get("stagnationAction"));
                StagnationGuard.Action action = StagnationGuard.Action.valueOf(actionName);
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
        // The count is kept per guardType|tool key, so alternating between tools or guard types
        // restarts it. The ledger's loop counters are reset so stagnation checks do not fire on
        // the turn meant to recover.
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
        int blockedCount = turnState.recordReuseModeBlocked(guardType + "|" + normalizedTool);
        if (blockedCount < MAX_REUSE_MODE_BLOCKED_RETRIES) {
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

    /**
     * 判断该步骤是否为在结果复用模式（result_reuse_only / result_reuse_preferred）下
     * 被守卫拦截的数据获取工具调用。
     */
    private boolean isReuseModeBlockedDataFetchStep(ReActResult.ReActStep step) {
        // Only data-fetch tools blocked with a result_reuse_only or result_reuse_preferred guard
        // type count; any other step resets the counter.
        if (step == null || step.getAction() == null || step.getObservation() == null) {
            return false;
        }
        String normalizedTool = PlanStepSynchronizer.normalizePlanTool(step.getAction().getTool());
        if (!isDataFetchTool(normalizedTool)) {
            return false;
        }
        return actionValidator.extractObservationResultMap(step.getObservation())
                .filter(result -> Boolean.TRUE.equals(result.get("guardBlocked")))
                .map(result -> result.get("guardType"))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .filter(guardType -> "result_reuse_only".equals(guardType)
                        || "result_reuse_preferred".equals(guardType))
                .isPresent();
    }

    /** 判断是否为数据获取工具（schema/query/SQL/SQL知识/表列表） */
    private boolean isDataFetchTool(String normalizedTool) {
        // Tools that fetch or produce data or SQL, which reuse mode discourages when results
        // already exist.
        return "getTableSchema".equals(normalizedTool)
                || "getMultiTableSchema".equals(normalizedTool)
                || "executeQuery".equals(normalizedTool)
                || "executeSqlSnippet".equals(normalizedTool)
                || "generateSQL".equals(normalizedTool)
                || "searchSqlKnowledge".equals(normalizedTool)
                || "listTables".equals(normalizedTool);
    }

    private String resolveReuseModeRecoveryTool(AgentContext context) {
        // The first pending or failed plan step whose tool is not a data fetch is suggested:
        // [executeQuery, generateChart, finish] gives generateChart; without one, profile
        // deliverables decide, then finish.
        if (context != null && context.getPlan() != null && context.getPlan().getSteps() != null) {
            for (ExecutionPlan.PlanStep step : context.getPlan().getSteps()) {
                if (step == null || !isAwaitingExecutionStep(step)) {
                    continue;
                }
                String tool = PlanStepSynchronizer.normalizePlanTool(step.getTool());
                if (tool != null && !isDataFetchTool(tool)) {
                    return tool;
                }
            }
        }
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile != null) {
            if (profile.hasDeliverable(DeliverableType.CHART)) {
                return "generateChart";
            }
            if (profile.hasDeliverable(DeliverableType.REPORT)) {
                return "saveReport";
            }
        }
        return "finish";
    }

    private String buildReuseModeRecoveryMessage(String blockedTool, String guardType, String nextTool) {
        // The wording follows the suggested tool; only the chart message changes with the guard
        // type, allowing a fallback to query tools in the preferred mode.
        String targetTool = nextTool != null ? nextTool : "finish";
        if ("saveReport".equals(targetTool)) {
            return "当前任务处于结果复用模式，请不要继续调用 "
                    + (blockedTool != null ? blockedTool : "查询工具")
                    + "。请立即调用 saveReport；如果报告已经满足要求，再调用 finish。";
        }
        if ("generateChart".equals(targetTool)) {
            if ("result_reuse_preferred".equals(guardType)) {
                return "当前任务处于结果优先复用模式，请不要继续调用 "
                        + (blockedTool != null ? blockedTool : "查询工具")
                        + "。请立即调用 generateChart；只有 generateChart 明确提示缺数据或缺字段时，才允许回退到 schema/query 工具。";
            }
            return "当前任务处于结果复用模式，请不要继续调用 "
                    + (blockedTool != null ? blockedTool : "查询工具")
                    + "。请立即调用 generateChart；如果图表已经满足要求，再调用 finish。";
        }
        return "当前任务处于结果复用模式，请停止重复调用 "
                + (blockedTool != null ? blockedTool : "查询工具")
                + "，直接调用 finish 完成收口。";
    }

    /**
     * 工具执行成功后更新 DeliverableTracker 的完成轨迹
     * （报告保存、图表就绪、answer/table/sql 就绪、证据集等）。
     */
    private void updateDeliverableTracker(ReActResult.Action action, ReActResult.Observation obs, AgentContext context) {
        // Only successful observations are used. Report and chart tools record artifacts; query
        // tools mark answer and table ready; generateSQL marks SQL only; finish fills the
        // profile's list-type deliverables and records finish markers.
        if (action == null || !obs.isSuccess() || context == null) {
            return;
        }

        DeliverableTracker tracker = context.getDeliverableTracker();
        if (tracker == null) return;

        String tool = action.getTool();
        Object result = obs.getResult();

        TaskProfile profile = context.getTaskProfile();

        switch (tool) {
            case "saveReport", "generateReport" -> {
                String artifactId = extractArtifactId(result, "report");
                tracker.markReportSaved(artifactId);
                log.info("[ReAct] DeliverableTracker: report saved ({})", artifactId);
                AgentEventEmitter.emit(eventEmitter, "deliverable_updated", Map.of(
                        "type", "REPORT", "status", "saved", "artifactId", artifactId));
                maybeMarkEvidenceFromContext(tracker, context, "saveReport");
            }
            case "generateChart" -> {
                String chartId = extractArtifactId(result, "chart");
                tracker.markChartReady(chartId);
                log.info("[ReAct] DeliverableTracker: chart ready ({})", chartId);
                AgentEventEmitter.emit(eventEmitter, "deliverable_updated", Map.of(
                        "type", "CHART", "status", "ready", "artifactId", chartId));
            }
            // SQL readiness needs a string under args.sql; a query given under the query key still
            // makes the answer and table ready.
            case "executeQuery" -> {
                if (hasValidQueryResult(result)) {
                    tracker.markAnswerReady("executeQuery");
                    tracker.markTableReady();
                    // executeQuery 成功且参数中带有 SQL，说明已有可用 SQL
                    if (action.getArgs() instanceof Map<?, ?> args) {
                        Object sql = args.get("sql");
                        if (sql instanceof String) {
                            tracker.markSqlReady("executeQuery");
                        }
                    }
                    log.info("[ReAct] DeliverableTracker: answer ready from executeQuery");
                    // 按查询指纹防重复计数
                    maybeMarkEvidenceFromQueryResult(tracker, context, action, result);
                }
            }
            case "executeSqlSnippet" -> {
                boolean hasQueryResult = hasValidQueryResult(result);
                if (hasQueryResult) {
                    tracker.markAnswerReady("executeSqlSnippet");
                    tracker.markTableReady();
                    log.info("[ReAct] DeliverableTracker: answer ready from executeSqlSnippet");
                    // 按查询指纹防重复计数
                    maybeMarkEvidenceFromQueryResult(tracker, context, action, result);
                }
                // sqlReady 与 answerReady/tableReady 解耦：拿到可执行 SQL 即可标记
                if (hasExecutableSqlResult(result) || hasQueryResult) {
                    tracker.markSqlReady("executeSqlSnippet");
                }
            }
            case "generateSQL" -> {
                // generateSQL 只代表 sqlReady，不代表 answerReady/tableReady
                tracker.markSqlReady("generateSQL");
                log.info("[ReAct] DeliverableTracker: sqlReady from generateSQL");
            }
            case "finish" -> {
                // finish 仅在有效业务结果时标记 answerReady
                if (hasValidFinishAnswer(result, action)) {
                    tracker.markAnswerReady("finish");
                    log.info("[ReAct] DeliverableTracker: answer ready from finish");
                }
                String finishSummary = extractSummaryFromFinish(action, result);
                reasoningSignalBackfillService.backfillFinishSummarySignals(finishSummary, context, tracker);

                if (profile != null) {
                    maybeMarkEvidenceFromContext(tracker, context, "finish");
                    // List-type deliverables get an item count of at least 1, so a finish without
                    // bullet lines still satisfies them.
                    int summaryItems = estimateSummaryItemCount(result, action);
                    if (profile.hasDeliverable(DeliverableType.QUALITY_SCORECARD) && !tracker.isQualityScorecardReady()) {
                        tracker.markQualityScorecardReady("finish", null, Math.max(summaryItems, 1), null);
                    }
                    if (profile.hasDeliverable(DeliverableType.ANOMALY_LIST) && !tracker.isAnomalyListReady()) {
                        tracker.markAnomalyListReady("finish", Math.max(summaryItems, 1), null);
                    }
                    if (profile.hasDeliverable(DeliverableType.MINING_FINDINGS) && !tracker.isMiningFindingsReady()) {
                        tracker.markMiningFindingsReady("finish", Math.max(summaryItems, 1), null);
                    }
                }
                context.put("lastFinishSuccess", true);
                context.put("lastFinishTime", System.currentTimeMillis());
            }
            default -> {
                // 其他工具不更新完成轨迹
            }
        }
    }

    /** 从工具返回结果中提取 artifact ID */
    @SuppressWarnings("unchecked")
    private String extractArtifactId(Object result, String type) {
        // Tries artifactId, path, savedPath and outputPath in that order, then falls back to
        // type-millis, so the tracker always gets a non-null id.
        if (result instanceof Map<?, ?> map) {
            // 尝试常见 key
            Object id = map.get("artifactId");
            if (id != null) return String.valueOf(id);
            Object path = map.get("path");
            if (path != null) return String.valueOf(path);
            Object savedPath = map.get("savedPath");
            if (savedPath != null) return String.valueOf(savedPath);
            Object outputPath = map.get("outputPath");
            if (outputPath != null) return String.valueOf(outputPath);
        }
        // 降级：使用类型 + 时间戳作为标识
        return type + "-" + System.currentTimeMillis();
    }

    /** 委托 PendingPlanActionFactory 判断计划状态是否为不阻塞执行的终态。 */
    static boolean isTerminalNonBlockingPlanStatus(String status) {
        // Delegated, so the loop and the plan factory use one definition of a finished status.
        return PendingPlanActionFactory.isTerminalNonBlockingPlanStatus(status);
    }

    /** 步骤状态为 pending 或 failed 时视为待执行。 */
    private boolean isAwaitingExecutionStep(ExecutionPlan.PlanStep step) {
        // Failed steps count as awaiting too, so recovery may point back at a step that needs
        // another attempt.
        if (step == null) {
            return false;
        }
        String status = step.getStatus();
        return "pending".equals(status) || "failed".equals(status);
    }

    /** 委托 PendingPlanActionFactory 判断 checklist 状态是否为终态。 */
    static boolean isChecklistTerminalStatus(String status) {
        // Delegated for the same reason, keeping checklist terminal states consistent with the
        // factory.
        return PendingPlanActionFactory.isChecklistTerminalStatus(status);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 有效性校验
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 校验 executeQuery/executeSqlSnippet 是否产生了有效查询结果：
     * assessment 判定拦截时无效；status 为 success/completed，或带有 rows/rowCount 时有效。
     */
    private boolean hasValidQueryResult(Object result) {
        // A blocking assessment always wins; otherwise any success status, any rows list (even
        // empty) or any numeric rowCount makes the result valid.
        if (result instanceof Map<?, ?> map) {
            QueryAssessment assessment = QueryAssessment.fromMap(map.get("assessment"));
            if (assessment.isBlock()) {
                return false;
            }
            // 检查多种成功信号
            Object status = map.get("status");
            if ("success".equals(status) || "completed".equals(status)) {
                return true;
            }
            Object rows = map.get("rows");
            if (rows instanceof List) {
                return true; // 有 rows 即视为成功（无论空不空，Agent 可自行判断）
            }
            Object rowCount = map.get("rowCount");
            if (rowCount instanceof Number) {
                return true; // 有 rowCount 即视为成功
            }
        }
        return false;
    }

    /**
     * 校验 finish 是否包含有效业务结果：args.summary 或 result.finalAnswer 为非空文本。
     */
    private boolean hasValidFinishAnswer(Object result, ReActResult.Action action) {
        // 从 action 参数中提取 summary
        if (action.getArgs() instanceof Map<?, ?> args) {
            // The argument summary is checked before the result's finalAnswer; blank strings count
            // as missing.
            Object summary = args.get("summary");
            if (summary instanceof String s && !s.isBlank()) {
                return true;
            }
        }
        // 从 result 中提取
        if (result instanceof Map<?, ?> map) {
            Object finalAnswer = map.get("finalAnswer");
            if (finalAnswer instanceof String s && !s.isBlank()) {
                return true;
            }
        }
        // finish 没有有效内容 → 不标记 answerReady
        return false;
    }

    /**
     * 结果中含 sql/originalSql/rewrittenSql 文本时，说明执行链已经拿到可执行 SQL。
     */
    private boolean hasExecutableSqlResult(Object result) {
        // Any string under sql, originalSql or rewrittenSql counts, even without rows.
        if (result instanceof Map<?, ?> map) {
            return map.get("sql") instanceof String
                    || map.get("originalSql") instanceof String
                    || map.get("rewrittenSql") instanceof String;
        }
        return false;
    }

    /** 统一统计当前证据数量：优先读取 tracker，退回读取 context 证据映射。 */
    private int countEvidenceItems(AgentContext context, DeliverableTracker tracker) {
        // The tracker's evidence-set count wins; otherwise the sizes of the context's evidence
        // lists are added up.
        if (tracker != null) {
            DeliverableTracker.DeliverableRecord record = tracker.getRecord(DeliverableType.EVIDENCE_SET);
            if (record != null && record.getItemCount() != null) {
                return record.getItemCount();
            }
        }
        if (context == null) return 0;
        return context.getEvidenceMap().values().stream().mapToInt(List::size).sum();
    }

    /** 动作指纹：工具名 + 参数 JSON。 */
    private String buildActionFingerprint(ReActResult.Action action) {
        // Tool name plus argument JSON; when serialisation fails, the map's toString is used
        // instead, so a fingerprint is always produced.
        if (action == null || action.getTool() == null) return "";
        try {
            return action.getTool() + ":" + objectMapper.writeValueAsString(action.getArgs() != null ? action.getArgs() : Map.of());
        } catch (Exception ignored) {
            return action.getTool() + ":" + action.getArgs();
        }
    }

    /** SQL 指纹：压缩空白后的 SQL；没有 SQL 时退回动作指纹。 */
    private String buildQueryFingerprint(ReActResult.Action action) {
        // Only whitespace is collapsed here, so case or literal changes give different ledger
        // fingerprints, unlike the evidence fingerprint.
        if (action == null || action.getArgs() == null) return "";
        Object sql = action.getArgs().get("sql");
        return sql != null ? String.valueOf(sql).replaceAll("\\s+", " ").trim() : buildActionFingerprint(action);
    }

    /**
     * 用 TaskProfile 判断查询结果是否需要更新 evidenceSet；
     * 相同查询指纹不重复计入 evidenceSet。
     */
    private void maybeMarkEvidenceFromQueryResult(DeliverableTracker tracker,
                                                  AgentContext context,
                                                  ReActResult.Action action,
                                                  Object result) {
        // Counts evidence only for profiles that need it and only for new SQL: with 2 items, a new
        // query marks 3, while a repeat of a counted query changes nothing.
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile == null) return;

        boolean needsEvidence = profile.isNeedsEvidence() || profile.hasDeliverable(DeliverableType.EVIDENCE_SET);
        if (!needsEvidence) return;

        if (!registerQueryEvidenceFingerprint(context, action)) {
            return;
        }

        int current = countEvidenceItems(context, tracker);
        tracker.markEvidenceSetReady("executeQuery", Math.max(current + 1, 1), null);
    }

    /**
     * 首次看到该查询指纹时返回 true（无法计算指纹时也返回 true），
     * 避免重复查询抬高 evidenceSet.itemCount。
     */
    @SuppressWarnings("unchecked")
    private boolean registerQueryEvidenceFingerprint(AgentContext context, ReActResult.Action action) {
        // Returns true when the fingerprint is new. A missing context, action or fingerprint also
        // returns true, so uncheckable queries still count.
        if (context == null || action == null) return true;
        String fingerprint = buildStableQueryFingerprint(action);
        if (fingerprint.isBlank()) return true;
        Object existing = context.get("queryEvidenceFingerprints");
        Set<String> seen;
        if (existing instanceof Set<?> set) {
            seen = (Set<String>) set;
        } else {
            seen = new LinkedHashSet<>();
            context.put("queryEvidenceFingerprints", seen);
        }
        boolean added = seen.add(fingerprint);
        if (!added) {
            log.info("[ReAct] Duplicate query evidence ignored for fingerprint={}", fingerprint);
        }
        return added;
    }

    /** 证据指纹按规范化后的 SQL 计算；没有 SQL 时退回动作指纹。 */
    private String buildStableQueryFingerprint(ReActResult.Action action) {
        // Uses full normalizeSql, so queries that differ only in spacing, case or literal values
        // share one evidence fingerprint.
        if (action == null || action.getArgs() == null) return "";
        Object sql = action.getArgs().get("sql");
        if (sql instanceof String s && !s.isBlank()) {
            return normalizeSql(s);
        }
        return buildActionFingerprint(action);
    }

    /**
     * 用 TaskProfile 判断是否需要证据集；已有证据或 answer 已就绪时标记 evidenceSet。
     */
    private void maybeMarkEvidenceFromContext(DeliverableTracker tracker,
                                               AgentContext context,
                                               String source) {
        // Marks the evidence set ready only when some evidence exists or an answer is ready, with
        // a count of at least 1.
        TaskProfile profile = context != null ? context.getTaskProfile() : null;
        if (profile == null) return;

        boolean needsEvidence = profile.isNeedsEvidence() || profile.hasDeliverable(DeliverableType.EVIDENCE_SET);
        if (!needsEvidence) return;

        int evidenceCount = countEvidenceItems(context, tracker);
        if (evidenceCount > 0 || tracker.isAnswerReady()) {
            tracker.markEvidenceSetReady(source, Math.max(evidenceCount, 1), null);
        }
    }

    /** 按常见别名从 finish 参数中取第一个非空文本。 */
    private String extractFinishSummaryFromActionArgs(Map<?, ?> args) {
        // The first non-blank string among summary, finalAnswer, answer, message, content,
        // response and reply, checked in that order.
        for (String key : List.of("summary", "finalAnswer", "answer", "message", "content", "response", "reply")) {
            Object v = args.get(key);
            if (v instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    /** 优先从 finish 的 action.args.summary 提取，其次从 result.finalAnswer/summary 提取 */
    @SuppressWarnings("unchecked")
    private String extractSummaryFromFinish(ReActResult.Action action, Object result) {
        // The argument summary wins; then the result's finalAnswer, then its summary; otherwise
        // null.
        if (action != null && action.getArgs() instanceof Map<?, ?> args) {
            Object summary = args.get("summary");
            if (summary instanceof String s && !s.isBlank()) return s;
        }
        if (result instanceof Map<?, ?> map) {
            Object finalAnswer = map.get("finalAnswer");
            if (finalAnswer instanceof String s && !s.isBlank()) return s;
            Object summary = map.get("summary");
            if (summary instanceof String s && !s.isBlank()) return s;
        }
        return null;
    }

    /** 统计摘要中列表项（-、*、数字编号开头）的行数。 */
    private int estimateSummaryItemCount(Object result, ReActResult.Action action) {
        // Counts lines starting with -, * or "digits.": "- a\n* b\n3. c\nnote" gives 3, which
        // becomes the item count for list-type deliverables.
        String summary = null;
        if (action != null && action.getArgs() instanceof Map<?, ?> args && args.get("summary") instanceof String s) {
            summary = s;
        } else if (result instanceof Map<?, ?> map && map.get("finalAnswer") instanceof String s) {
            summary = s;
        }
        if (summary == null || summary.isBlank()) return 0;
        int count = 0;
        for (String line : summary.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("-") || trimmed.startsWith("*") || trimmed.matches("^\\d+\\..*")) {
                count++;
            }
        }
        return count;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Stop Hooks 注册
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 注册终止规则钩子。
     * 自定义规则可通过 stopHookOrchestrator.addHook() 添加。
     */
    private void registerStopHooks(AgentContext context) {
        // A new orchestrator per run. The description strings are formatted once here, so they
        // show the values at registration time, while the conditions read live fields.
        stopHookOrchestrator = new StopHookOrchestrator();
        // 规则 0：安全终止 — 迭代次数、用户中止、任务完成
        stopHookOrchestrator.addHook("max_iterations",
                () -> iteration >= maxIterations,
                String.format("迭代次数 %d/%d", iteration, maxIterations));
        stopHookOrchestrator.addHook("user_abort",
                () -> aborted,
                "用户中断任务");
        stopHookOrchestrator.addHook("task_complete",
                () -> completed,
                "任务已完成");
        // 规则 1：工具连续失败阈值
        int maxFailures = ruleMaxConsecutiveFailures();
        stopHookOrchestrator.addHook("consecutive_failures",
                () -> turnState.getConsecutiveFailures() >= maxFailures,
                String.format("连续失败 %d/%d", turnState.getConsecutiveFailures(), maxFailures));
        // 规则 2：全局超时兜底
        long startTime = System.currentTimeMillis();
        long timeout = ruleGlobalTimeoutMs();
        stopHookOrchestrator.addHook("timeout",
                () -> (System.currentTimeMillis() - startTime) > timeout,
                String.format("运行时间 %dms/%dms", System.currentTimeMillis() - startTime, timeout));
        // 规则 3：Plan Step 依赖死锁（GuardBlocked 回滚次数 >= 3）
        stopHookOrchestrator.addHook("plan_step_deadlock",
                () -> turnState.getGuardBlockedRollbackCount() >= 3,
                String.format("Plan Step 依赖死锁（回滚 %d 次）", turnState.getGuardBlockedRollbackCount()));
        log.info("[ReAct] Registered {} stop hooks", stopHookOrchestrator.getHookCount());
    }

}
