package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.agent.core.completion.CompletionGuard;
import com.mivelor.server.agent.core.completion.FinalAnswerSynthesizer;
import com.mivelor.server.agent.core.completion.FinishGroundingService;
import com.mivelor.server.agent.core.completion.FinishSummarizer;
import com.mivelor.server.agent.core.completion.ReasoningSignalBackfillService;
import com.mivelor.server.agent.core.execution.ActionExecutor;
import com.mivelor.server.agent.core.execution.ActionValidator;
import com.mivelor.server.agent.core.execution.ConfirmationHandler;
import com.mivelor.server.agent.core.execution.SqlErrorHandler;
import com.mivelor.server.agent.core.guardrail.CompletionContractGuardrail;
import com.mivelor.server.agent.core.guardrail.DefaultGuardrailPipeline;
import com.mivelor.server.agent.core.guardrail.DuplicateFinishGuardrail;
import com.mivelor.server.agent.core.guardrail.DuplicateReportGuardrail;
import com.mivelor.server.agent.core.guardrail.GuardrailPhase;
import com.mivelor.server.agent.core.guardrail.StagnationGuardrail;
import com.mivelor.server.agent.core.guardrail.ToolSchemaGuardrail;
import com.mivelor.server.agent.core.metrics.TurnMetricsRecorder;
import com.mivelor.server.agent.core.plan.PendingPlanActionFactory;
import com.mivelor.server.agent.core.plan.PlanDrivenActionResolver;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;
import com.mivelor.server.agent.core.policy.CompletionPolicyRegistry;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.progress.StagnationGuard;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;
import com.mivelor.server.agent.core.tools.ActiveToolSet;
import com.mivelor.server.agent.core.tools.ToolActivationService;
import com.mivelor.server.agent.core.tools.ToolDefinitionFactory;
import com.mivelor.server.agent.insight.AipLogicIntegrationService;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.observability.MetricsDashboard;
import com.mivelor.server.agent.semantic.SqlGroundingNormalizer;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReActLoop {

    private static final Logger log = LoggerFactory.getLogger(ReActLoop.class);

    /**
     * Fallback limits used only when no AgentRulesConfig is supplied; each rule*() accessor below
     * returns the configured value otherwise.
     */
    private static final int DEFAULT_MAX_ITERATIONS_FALLBACK = 15;
    private static final int MIN_ITERATIONS_FALLBACK = 8;
    private static final int SIMPLE_QUERY_FAST_PATH_MAX_ITERATIONS_FALLBACK = 4;
    private static final int MAX_NATIVE_REASONING_CHARS = 8_000;
    private static final int MAX_REUSE_MODE_BLOCKED_RETRIES = 3;
    private static final Set<String> SIMPLE_QUERY_TERMINAL_TOOLS = Set.of(
            "executeQuery", "executeSqlSnippet", "getTableSchema", "getMultiTableSchema",
            "listTables", "getTablePartitions", "getTableStatistics");
    private static final int REASONING_BASE_ITERATIONS_FALLBACK = 20;
    private static final long RETRY_DELAY_BASE_FALLBACK = 1000L;
    private static final int MAX_FINISH_ATTEMPTS_FALLBACK = 3;
    private static final int RECENT_CALL_LIMIT_FALLBACK = 3;
    private static final int MAX_SAME_SQL_FAILURES_FALLBACK = 2;
    private static final int MAX_CONSECUTIVE_FAILURES_FALLBACK = 3;
    private static final long CONFIRMATION_TIMEOUT_MS_FALLBACK  = 120000L;
    private static final long GLOBAL_TIMEOUT_MS_FALLBACK = 300000L;

    private final int maxIterationsCap;
    private final long stepTimeout;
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
    private List<ReActResult.ReActStep> steps;
    private int iteration;
    private String sessionId;
    private AgentRunMetricsService metricsService;
    private long turnStartTimeMs;
    private int mergedDecisionTurns;

    private int maxIterations;

    /**
     * Volatile so that a flag set from another thread, such as an abort or pause request, is seen
     * by the loop without extra locking.
     */
    private volatile boolean aborted;
    private volatile boolean completed;
    private volatile boolean pauseRequested;

    private Consumer<java.util.Map<String, Object>> eventEmitter;
    /**
     * A thread-safe queue, so messages can be offered from outside the loop's thread while the
     * loop drains them.
     */
    private final java.util.concurrent.LinkedBlockingQueue<String> userMessages = new java.util.concurrent.LinkedBlockingQueue<>();
    private ExecutorService parallelExecutor;

    private TurnState turnState = new TurnState();

    /**
     * Set to -1 so it can never equal a real iteration number, which starts at 0; no tool set
     * counts as computed for the current turn yet.
     */
    private int activeToolSetIteration = -1;
    private ActiveToolSet currentTurnActiveToolSet;

    private final PlanStepSynchronizer planStepSynchronizer;
    private final ToolActivationService toolActivationService;
    private final ToolDefinitionFactory toolDefinitionFactory;
    private PendingPlanActionFactory pendingPlanActionFactory;
    private PlanDrivenActionResolver planDrivenActionResolver;
    private final com.mivelor.server.agent.core.watchdog.AdvancementWatchdog advancementWatchdog =
            new com.mivelor.server.agent.core.watchdog.AdvancementWatchdog();

    private TurnMetricsRecorder turnMetricsRecorder;

    private CompletionGuard completionGuard;

    private FinishGroundingService finishGroundingService;

    private FinishSummarizer finishSummarizer;

    private FinalAnswerSynthesizer finalAnswerSynthesizer;

    private ReasoningSignalBackfillService reasoningSignalBackfillService;

    private ActionValidator actionValidator = new ActionValidator();

    private SqlErrorHandler sqlErrorHandler;

    private ConfirmationHandler confirmationHandler;

    private ActionExecutor actionExecutor;

    private DefaultGuardrailPipeline guardrailPipeline;

    private ToolSchemaGuardrail toolSchemaGuardrail;

    private final SqlFixer sqlFixer;
    private final SqlErrorContextEnricher sqlErrorContextEnricher;

    CompletionGuard getCompletionGuard() {
        return completionGuard;
    }

    private final ContextWindowGuard contextWindowGuard = new ContextWindowGuard();
    private final ToolResultBudgetManager toolResultBudgetManager = new ToolResultBudgetManager();
    private StreamingToolExecutor streamingToolExecutor;

    private final ReasoningGuard reasoningGuard = new ReasoningGuard();

    private final StagnationGuard stagnationGuard = new StagnationGuard();

    private final ReActQueryGroundingService queryGroundingService = new ReActQueryGroundingService();
    private StopHookOrchestrator stopHookOrchestrator = new StopHookOrchestrator();
    private final MetricsDashboard metricsDashboard = new MetricsDashboard();

    private static final String QUERY_EVIDENCE_FINGERPRINTS_KEY = "queryEvidenceFingerprints";

    private static final String QUERY_RESULT_CACHE_KEY = "queryResultCache";

    private static final String FINALIZATION_REASON_MAX_ITERATIONS_FORCED_FINISH = "max_iterations_forced_finish";

    private static final String FINALIZATION_REASON_GENERATE_THOUGHT_TIMEOUT_DEGRADED_FINISH = "generate_thought_timeout_degraded_finish";

    private final RoutingOrchestrator routingOrchestrator;
    private final CompletionPolicyRegistry completionPolicyRegistry;

    /**
     * Each rule accessor falls back to its constant when rulesConfig is null, so the loop still
     * runs without rules configuration.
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
     * The fallback limit here is a literal 1 rather than a named constant.
     */
    private int ruleRemediationReExecuteLimit() {
        return rulesConfig != null ? rulesConfig.getRemediationReExecuteLimit() : 1;
    }

    private int ruleNoSnippetMatchLoopCutoff() {
        return rulesConfig != null ? rulesConfig.getNoSnippetMatchLoopCutoff() : 2;
    }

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

        // A null dependencies bundle is replaced by the empty one, so the dependency reads below
        // do not need their own null checks.
        this.dependencies = dependencies != null ? dependencies : ReActLoopDependencies.empty();
        this.featureFlags = this.dependencies.featureFlags();
        this.thinkingBudgetConfig = this.dependencies.thinkingBudgetConfig();
        this.sqlVerifier = this.dependencies.sqlVerifier();
        this.sqlGroundingNormalizer = this.dependencies.sqlGroundingNormalizer();
        this.toolSchemaValidator = this.dependencies.toolSchemaValidator();
        this.snippetSearchService = this.dependencies.snippetSearchService();

        // An explicitly passed advancedConfig takes precedence over the one carried in
        // dependencies.
        this.advancedConfig = advancedConfig != null ? advancedConfig : this.dependencies.advancedConfig();
        if (this.advancedConfig != null) {
            this.maxIterationsCap = this.advancedConfig.getMaxSteps();
            this.stepTimeout = this.advancedConfig.getStepTimeoutMs();
            this.maxParallelTools = this.advancedConfig.getMaxParallelTools();
        } else {
            // Built-in defaults when neither source provides advanced config: 30 steps, a 120000
            // ms step timeout and 4 parallel tools.
            this.maxIterationsCap = 30;
            this.stepTimeout = 120000;
            this.maxParallelTools = 4;
        }

        // This is only the starting value; calculateMaxIterations derives the per-goal limit.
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
                rulesConfig != null ? rulesConfig.getConfirmationTimeoutMs() : 120000L);
        // eventEmitter is still null at this point in the constructor; setEventEmitter passes the
        // real emitter on later. The supplier reads the turnState field on each call, so the
        // handler always sees the current TurnState even after the field is replaced.
        this.sqlErrorHandler = new SqlErrorHandler(
                eventEmitter,
                () -> turnState);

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
        // The booleans are passed by value, so the executor gets the values they hold now.
        // setEventEmitter calls this again to pass on the current values together with the
        // emitter.
        this.actionExecutor.setRuntimeState(this.aborted, this.completed, this.eventEmitter);
        this.guardrailPipeline = new DefaultGuardrailPipeline();
        this.toolSchemaGuardrail = new ToolSchemaGuardrail(toolSchemaValidator);
        // Guardrails are registered by phase: three before an action, schema checks before
        // execution, and stagnation checks after each iteration.
        this.guardrailPipeline.registerGuardrail(GuardrailPhase.PRE_ACTION, new CompletionContractGuardrail());
        this.guardrailPipeline.registerGuardrail(GuardrailPhase.PRE_ACTION, new DuplicateFinishGuardrail());
        this.guardrailPipeline.registerGuardrail(GuardrailPhase.PRE_ACTION, new DuplicateReportGuardrail());
        this.guardrailPipeline.registerGuardrail(GuardrailPhase.PRE_EXECUTION, toolSchemaGuardrail);
        this.guardrailPipeline.registerGuardrail(GuardrailPhase.POST_ITERATION, new StagnationGuardrail(stagnationGuard));
        this.actionExecutor.setGuardrailPipeline(guardrailPipeline);

        // This checks the raw parameter rather than this.dependencies, so a null bundle simply
        // skips the rewriter.
        if (dependencies != null && dependencies.sqlRewriter() != null) {
            this.actionExecutor.setSqlRewriter(dependencies.sqlRewriter());
        }
    }

    /**
     * Every optional collaborator is null here, so each accessor and the advanced-config lookup
     * fall back to defaults.
     */
    public ReActLoop(LLMClient llmClient, SkillRegistry skillRegistry, PromptManager promptManager, SqlFixer sqlFixer) {
        this(llmClient, skillRegistry, promptManager, sqlFixer, null, null, null, null, null, null, null, null,
                ReActLoopDependencies.empty());
    }

    public ReActLoop(LLMClient llmClient, SkillRegistry skillRegistry, PromptManager promptManager) {
        this(llmClient, skillRegistry, promptManager, null);
    }

    /**
     * Collaborators are built in the constructor before any emitter exists, so the emitter has to
     * be pushed into each of them here. Call this before running the loop, or those components
     * hold no emitter.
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

    public void initializeRuntime(String sessionId, AgentRunMetricsService metricsService) {
        this.sessionId = sessionId;
        this.metricsService = metricsService;
        initTurnMetricsRecorder();
    }

    /**
     * The recorder is created only once, and only when both session id and metrics service are
     * present. A later initializeRuntime call with a different session keeps the first recorder.
     */
    private void initTurnMetricsRecorder() {
        if (this.sessionId != null && this.metricsService != null && this.turnMetricsRecorder == null) {
            this.turnMetricsRecorder = new TurnMetricsRecorder(sessionId, metricsService);
        }
    }

    /**
     * Flattens an Observation into a plain map. A Map result has its entries copied to the top
     * level, with keys turned into strings via String.valueOf. Any other non-null result is stored
     * under "result". Because "error" and "duration" are written after the result entries, they
     * overwrite same-named keys from the result; a "success" key inside the result overwrites the
     * one set first.
     */
    private java.util.Map<String, Object> executeActionViaActionExecutor(
            ReActResult.Action action, AgentContext context) {
        // Runs the skill directly, with no validation or guardrails, only when no executor is set.
        if (actionExecutor == null) {
            return skillRegistry.executeSkill(action.getTool(), action.getArgs(), context);
        }
        // The executor gets a read-only view backed by the live steps list, not a copy.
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
     * Returns a copy, so callers can iterate it while the loop keeps appending steps.
     */
    public List<ReActResult.ReActStep> getStepsSnapshot() {
        return new ArrayList<>(steps);
    }

    /**
     * Sources in priority order: the task profile's loop budget, then the routing orchestrator,
     * then the keyword heuristic. Both profile paths clamp to [minIterations, maxIterationsCap],
     * applying the minimum last, so the minimum wins if it exceeds the cap. With the fallbacks of
     * 8 and 30: a budget of 50 gives 30, and a budget of 3 gives 8.
     */
    private int calculateMaxIterations(String goal, AgentContext context) {
        if (context != null) {
            TaskProfile profile = context.getTaskProfile();
            if (profile != null && profile.getLoopBudget() != null) {
                int budgetMax = profile.getLoopBudget().getMaxIterations();
                log.debug("[ReAct] MaxIterations from LoopBudget: {}", budgetMax);
                return Math.max(rulesConfig != null ? rulesConfig.getMinIterations() : MIN_ITERATIONS_FALLBACK, Math.min(budgetMax, maxIterationsCap));
            }

            // Routing is used only when a profile exists; with no profile, the heuristic decides.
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
        // A null or empty goal skips the scoring and returns the default limit unclamped.
        if (goal == null || goal.isEmpty()) {
            return rulesConfig != null ? rulesConfig.getDefaultMaxIterations() : DEFAULT_MAX_ITERATIONS_FALLBACK;
        }
        
        int complexity = 0;
        String lowerGoal = goal.toLowerCase();

        String[] complexKeywords = {"分析", "报告", "多轮", "验证", "比较", "趋势", "综合", "analyze", "report", "compare"};
        String[] simpleKeywords = {"查询", "显示", "列出", "获取", "query", "show", "list", "get"};

        String[] reasoningKeywords = {"根因", "归因", "异常", "原因", "影响因素", "为什么", "下降", "上升", "波动"};

        // Matching uses substring contains, so "get" also counts inside longer words. Every
        // complex keyword that matches adds 2.
        for (String keyword : complexKeywords) {
            if (lowerGoal.contains(keyword)) complexity += 2;
        }

        for (String keyword : simpleKeywords) {
            if (lowerGoal.contains(keyword)) complexity -= 1;
        }

        boolean isReasoningTask = false;
        // Only the first reasoning keyword found counts, so this adds 3 at most. It also switches
        // the base to the reasoning base.
        for (String keyword : reasoningKeywords) {
            if (lowerGoal.contains(keyword)) {
                isReasoningTask = true;
                complexity += 3;
                break;
            }
        }

        // Longer goals add 2 above 200 chars or 1 above 100 chars.
        if (goal.length() > 200) complexity += 2;
        else if (goal.length() > 100) complexity += 1;
        
        int base = isReasoningTask
                ? (rulesConfig != null ? rulesConfig.getReasoningBaseIterations() : REASONING_BASE_ITERATIONS_FALLBACK)
                : (rulesConfig != null ? rulesConfig.getDefaultMaxIterations() : DEFAULT_MAX_ITERATIONS_FALLBACK);
        // Each complexity point is worth two iterations, and complexity can go negative. With
        // fallbacks, "analyze and compare sales" scores 4, giving 15 + 8 = 23. "show list" scores
        // -2, giving 15 - 4 = 11. A reasoning goal of 150 chars scores 3 + 1, giving 20 + 8 = 28.
        int iterations = base + complexity * 2;

        // The clamp keeps low-scoring goals at or above the minimum and high-scoring ones at or
        // below maxIterationsCap.
        return Math.max(rulesConfig != null ? rulesConfig.getMinIterations() : MIN_ITERATIONS_FALLBACK, Math.min(iterations, maxIterationsCap));
    }

}
