/*
 * Runs one agent request per session end to end. It builds an AgentContext and picks or builds a
 * plan, then runs a new ReActLoop for that call and turns its result into events, checkpoints,
 * history and metrics. Draft planning tries its options in a fixed order: semantic-package plans,
 * generic profile plans, clarification gates, a combined LLM call, then plain LLM generation, with
 * a fallback plan when nothing is produced. Checkpoint resume rebuilds the context and plan from a
 * snapshot, replays pending confirmations and the checklist to the UI, then re-enters execute.
 * Per-session data (context, active loop, conversation record, turn history, table schemas,
 * checkpoints) lives in the shared AgentSessionState. interrupt, pause and message injection reach
 * only a loop that a running execute call has registered there.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.AgentToolService;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.AgentRulesConfig;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.agent.core.checkpoint.CheckpointManager;
import com.mivelor.server.agent.core.completion.ChecklistSyncService;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.core.contract.CompletionContractBuilder;
import com.mivelor.server.agent.core.contract.ExecutionContractRefresher;
import com.mivelor.server.agent.core.execution.ChatService;
import com.mivelor.server.agent.core.execution.DirectSkillExecutor;
import com.mivelor.server.agent.core.planning.DraftPlanPreparation;
import com.mivelor.server.agent.core.planning.GenericPlanBuilder;
import com.mivelor.server.agent.core.planning.PlanCompatChecker;
import com.mivelor.server.agent.core.planning.PlanGenerator;
import com.mivelor.server.agent.core.planning.PlanOptimizer;
import com.mivelor.server.agent.core.planning.PlanStepFactory;
import com.mivelor.server.agent.core.planning.SemanticPlanRouter;
import com.mivelor.server.agent.core.policy.CompletionPolicyRegistry;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.TaskProfile;
import com.mivelor.server.agent.core.recording.EventRecorder;
import com.mivelor.server.agent.core.routing.PlanProfileReconciler;
import com.mivelor.server.agent.core.routing.RoutingOrchestrator;
import com.mivelor.server.agent.core.session.SemanticHintSyncService;
import com.mivelor.server.agent.core.session.SessionStateSaver;
import com.mivelor.server.agent.insight.AipLogicIntegrationService;
import com.mivelor.server.agent.insight.ProvenanceTracker;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.memory.MemoryManager;
import com.mivelor.server.agent.semantic.SqlGroundingNormalizer;
import com.mivelor.server.agent.session.PendingConfirmationStore;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetSearchService;
import com.mivelor.server.dto.ConversationRecord;
import com.mivelor.server.knowledge.SemanticPlanBuilder;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 轻量门面协调器 - 对外 API 门面
 * 
 * 架构:
 * - AgentEngine: 轻量级门面，负责入口/出口协调，委托给 ReActLoop
 *   - 状态: SessionManager（会话状态机）
 * - ReActLoop: 核心执行循环
 */
@Component
public class AgentEngine {

    private static final Logger log = LoggerFactory.getLogger(AgentEngine.class);

    private static final int CHECKPOINT_INTERVAL = 2;

    /** Checkpoint 过期时间：24 小时 */
    private static final long CHECKPOINT_TTL = 24 * 60 * 60 * 1000L;

    // 核心依赖
    private final LLMClient llmClient;
    private final SkillRegistry skillRegistry;
    private final ConnectionService connectionService;
    private final WorkspaceService workspaceService;
    private final MemoryManager memoryManager;
    private final SessionManager sessionManager;
    private final PendingConfirmationStore pendingConfirmationStore;
    private final PromptManager promptManager;
    private final IntermediateStore intermediateStore;
    private final SqlFixer sqlFixer;
    private final AgentAdvancedConfig advancedConfig;
    private final SqlErrorContextEnricher sqlErrorContextEnricher;
    private final RoutingOrchestrator routingOrchestrator;
    private final CompletionPolicyRegistry completionPolicyRegistry;
    private final PlanProfileReconciler planProfileReconciler;
    private final SemanticPlanBuilder semanticPlanBuilder;
    private final AgentRulesConfig rulesConfig;
    private final AipLogicIntegrationService aipLogicService;
    private final ProvenanceTracker provenanceTracker;
    private final CompletionContractBuilder completionContractBuilder;
    private final ExecutionContractRefresher executionContractRefresher;
    private final FastRequestRouter fastRequestRouter;
    private final AgentRunMetricsService metricsService;
    private final AgentFeatureFlags featureFlags;
    private final ThinkingBudgetConfig thinkingBudgetConfig;
    /**
     * Optional bean that may be null. It is only passed through ReActLoopDependencies to each loop
     * built by execute.
     */
    private final MaxComputeSqlRewriter sqlRewriter;

    // ---- Optional ReActLoop dependencies ----
    /** JSON Schema 预验证（工具执行前参数校验） */
    private ToolSchemaValidator toolSchemaValidator;
    /** SQL 代码片段 few-shot 检索 */
    private SqlSnippetSearchService snippetSearchService;
    /** Expert-mode semantic SQL verification. */
    private SqlVerifier sqlVerifier;
    /** Expert-mode SQL grounding normalization. */
    private SqlGroundingNormalizer sqlGroundingNormalizer;

    // Controllers
    private final AgentSessionState state;
    private final DirectSkillExecutor directSkillExecutor;
    private final CheckpointManager checkpointManager;
    private final EventRecorder eventRecorder;
    private final ExecutionContextBuilder executionContextBuilder;
    private final ChecklistSyncService checklistSyncService;
    private final SessionStateSaver sessionStateSaver;
    private final SemanticHintSyncService semanticHintSyncService;
    private final PlanCompatChecker planCompatChecker;
    private final PlanStepFactory planStepFactory;
    private final GenericPlanBuilder genericPlanBuilder;
    private final PlanOptimizer planOptimizer;
    private final SemanticPlanRouter semanticPlanRouter;
    private final PlanGenerator planGenerator;
    private final ChatService chatService;

    /**
     * Constructor injection for every collaborator. The three parameters marked required=false may
     * arrive as null. CompletionContractBuilder is built here rather than injected, and an
     * ExecutionContractRefresher is built from it when none is supplied.
     */
    public AgentEngine(
            LLMClient llmClient,
            SkillRegistry skillRegistry,
            ConnectionService connectionService,
            WorkspaceService workspaceService,
            MemoryManager memoryManager,
            SessionManager sessionManager,
            PendingConfirmationStore pendingConfirmationStore,
            PromptManager promptManager,
            IntermediateStore intermediateStore,
            SqlFixer sqlFixer,
            AgentAdvancedConfig advancedConfig,
            SqlErrorContextEnricher sqlErrorContextEnricher,
            RoutingOrchestrator routingOrchestrator,
            CompletionPolicyRegistry completionPolicyRegistry,
            PlanProfileReconciler planProfileReconciler,
            SemanticPlanBuilder semanticPlanBuilder,
            AgentRulesConfig rulesConfig,
            AipLogicIntegrationService aipLogicService,
            ProvenanceTracker provenanceTracker,
            AgentRunMetricsService metricsService,
            AgentFeatureFlags featureFlags,
            ThinkingBudgetConfig thinkingBudgetConfig,
            AgentSessionState state,
            @Lazy DirectSkillExecutor directSkillExecutor,
            CheckpointManager checkpointManager,
            EventRecorder eventRecorder,
            ExecutionContextBuilder executionContextBuilder,
            ChecklistSyncService checklistSyncService,
            SessionStateSaver sessionStateSaver,
            SemanticHintSyncService semanticHintSyncService,
            PlanCompatChecker planCompatChecker,
            PlanStepFactory planStepFactory,
            GenericPlanBuilder genericPlanBuilder,
            PlanOptimizer planOptimizer,
            SemanticPlanRouter semanticPlanRouter,
            PlanGenerator planGenerator,
            ChatService chatService,
            FastRequestRouter fastRequestRouter,
            ExecutionContractRefresher executionContractRefresher,
            SqlVerifier sqlVerifier,
            SqlGroundingNormalizer sqlGroundingNormalizer,
            @Autowired(required = false) ToolSchemaValidator toolSchemaValidator,
            @Autowired(required = false) SqlSnippetSearchService snippetSearchService,
            @Autowired(required = false) MaxComputeSqlRewriter sqlRewriter) {
        this.llmClient = llmClient;
        this.skillRegistry = skillRegistry;
        this.connectionService = connectionService;
        this.workspaceService = workspaceService;
        this.memoryManager = memoryManager;
        this.sessionManager = sessionManager;
        this.pendingConfirmationStore = pendingConfirmationStore;
        this.promptManager = promptManager;
        this.intermediateStore = intermediateStore;
        this.sqlFixer = sqlFixer;
        this.advancedConfig = advancedConfig;
        this.sqlErrorContextEnricher = sqlErrorContextEnricher;
        this.routingOrchestrator = routingOrchestrator;
        this.completionPolicyRegistry = completionPolicyRegistry;
        this.planProfileReconciler = planProfileReconciler;
        this.semanticPlanBuilder = semanticPlanBuilder;
        this.rulesConfig = rulesConfig;
        this.aipLogicService = aipLogicService;
        this.provenanceTracker = provenanceTracker;
        this.metricsService = metricsService;
        this.featureFlags = featureFlags;
        // Built locally. In the code shown it is only used to build the fallback
        // ExecutionContractRefresher below.
        this.completionContractBuilder = new CompletionContractBuilder();
        this.thinkingBudgetConfig = thinkingBudgetConfig;
        this.state = state;
        this.directSkillExecutor = directSkillExecutor;
        this.checkpointManager = checkpointManager;
        this.eventRecorder = eventRecorder;
        this.executionContextBuilder = executionContextBuilder;
        this.checklistSyncService = checklistSyncService;
        this.sessionStateSaver = sessionStateSaver;
        this.semanticHintSyncService = semanticHintSyncService;
        this.planCompatChecker = planCompatChecker;
        this.planStepFactory = planStepFactory;
        this.genericPlanBuilder = genericPlanBuilder;
        this.planOptimizer = planOptimizer;
        this.semanticPlanRouter = semanticPlanRouter;
        this.planGenerator = planGenerator;
        this.chatService = chatService;
        // This is a side effect on the shared SessionManager bean: it is given the same metrics
        // service used to start and finish metric sessions in execute.
        sessionManager.setMetricsService(metricsService);
        this.fastRequestRouter = fastRequestRouter;
        // When no refresher bean is supplied, one is built from the local contract builder and the
        // session manager, so refreshExecutionContractAndProgress never has to handle a null
        // refresher.
        this.executionContractRefresher = executionContractRefresher != null
                ? executionContractRefresher
                : new ExecutionContractRefresher(completionContractBuilder, sessionManager);
        this.sqlVerifier = sqlVerifier;
        this.sqlGroundingNormalizer = sqlGroundingNormalizer;
        this.toolSchemaValidator = toolSchemaValidator;
        this.snippetSearchService = snippetSearchService;
        this.sqlRewriter = sqlRewriter;
    }

    // ============ AgentEngine 对外 API（门面层）============

    /**
     * 执行目标：准备 AgentContext 与计划，委托给 ReActLoop 执行，
     * 汇总结果并清理 activeLoops。
     */
    public ReActResult execute(String sessionId, String goal, Consumer<Map<String, Object>> eventEmitter) {
        log.info("[AgentEngine] Starting execution for session: {}, goal: {}", sessionId, goal);
        // The metrics session opened here is closed by finishSession in the finally block at the
        // end of this method, and its aggregates are written onto the session there.
        metricsService.startSession(sessionId);

        // The conversation record is cached in state while the run lasts. It is filled with
        // status, answer and duration after the loop returns, and the finally block removes it
        // from the cache.
        ConversationRecord conversation = initConversationRecord(sessionId, goal);
        state.putConversation(sessionId, conversation);

        // Step 1-3: 获取并准备 AgentContext（基本注入历史数据）
        AgentContext context = executionContextBuilder.resolveExecutionContext(sessionId);
        // The goal must be on the context before the fast-path check and planning enrichment
        // below, because both read it from the context.
        context.setGoal(goal);
        // This must run before plan selection: it stores the TaskProfile and may set
        // simpleQueryFastPath, which is read further down to choose the fast-path branch.
        applySimpleQueryFastPathIfEligible(goal, context, eventEmitter);
        planOptimizer.enrichPlanningContext(goal, context);
        // The first contract refresh runs with emitEvent true, so the client gets contract and
        // progress state before any plan exists. It runs again after a plan is chosen.
        refreshExecutionContractAndProgress(context, eventEmitter, true);
        // Publishes this context as the session's current context so other components that read
        // AgentSessionState see the same instance during the run.
        state.putSessionContext(sessionId, context);

        // Can be null. Every later use of session is guarded, so a missing session only skips the
        // paused-feedback, approved-plan and checklist steps.
        Session session = sessionManager.getSession(sessionId);
        // Paused sessions: restore the latest user feedback into the context
        if (session != null && "paused".equals(session.getRunState())) {
            // Only done for sessions whose run state is "paused". The newest non-blank user
            // message, with any known bracketed prefix stripped, becomes the user feedback for
            // this run.
            String latestUserFeedback = extractLatestUserFeedback(session.getMessages());
            if (latestUserFeedback != null && !latestUserFeedback.isBlank()) {
                context.setUserFeedback(latestUserFeedback);
                log.info("[AgentEngine] Restored paused-session user feedback for session: {}", sessionId);
            }
        }

        // 历史轮次结论摘要注入
        // 最近 2 轮注入完整详情，更早的轮次只保留 goal 行以控制 prompt 长度。
        List<SessionTurnRecord> history = state.getSessionHistory(sessionId);
        if (history != null && !history.isEmpty()) {
            // Iterating a copy gives a fixed list for this loop, even though the stored history
            // list is appended to and trimmed at the end of a successful run.
            List<SessionTurnRecord> snapshot = new ArrayList<>(history);
            StringBuilder sb = new StringBuilder();
            // Worked example: with 5 stored turns, fullDetailLimit is 2 and fullDetailStart is 3,
            // so turns 1-3 print only their goal plus the omitted marker and turns 4-5 also print
            // their result. With a single turn the limit is 1 and the start is 0, so that turn is
            // shown in full.
            int fullDetailLimit = Math.min(2, snapshot.size());
            int fullDetailStart = snapshot.size() - fullDetailLimit;
            for (int i = 0; i < snapshot.size(); i++) {
                SessionTurnRecord turn = snapshot.get(i);
                sb.append("### 第 ").append(i + 1).append(" 轮: ").append(turn.goal).append("\n");
                if (i >= fullDetailStart) {
                    sb.append(turn.result).append("\n\n");
                } else {
                    // 超过 2 轮：省略详情
                    sb.append("(详情已省略)\n\n");
                }
            }
            // Stored under the same key that checkpoint resume fills with its step summary.
            // Whichever write happens last on this context wins.
            context.put("previousAnalysis", sb.toString());
            log.info("[AgentEngine] Injected {} turn(s) of history ({} full, {} summarized) for session: {}",
                    snapshot.size(), fullDetailLimit, snapshot.size() - fullDetailLimit, sessionId);
        }

        // 跨轮次表 schema 缓存注入
        Map<String, Map<String, Object>> prevSchemas = state.getSessionSchemas(sessionId);
        // The schema map is accumulated across turns from table schemas found in earlier steps. It
        // is injected only when at least one table is known.
        if (prevSchemas != null && !prevSchemas.isEmpty()) {
            context.put("previousSchemas", prevSchemas);
            log.info("[AgentEngine] Injected {} table schema(s) for session: {}",
                    prevSchemas.size(), sessionId);
        }

        // Returns null when there is no workspace service, nothing is archived, or reading the
        // archive fails. In all of those cases archiveManifest is left unset.
        String manifest = buildSessionArchiveManifest(sessionId);
        if (manifest != null && !manifest.isBlank()) {
            context.put("archiveManifest", manifest);
        }

        AgentEventEmitter.emit(eventEmitter, "plan_start", Map.of("goal", goal));

        // Plan source priority: a plan already on the context first, then the session's approved
        // plan, then the session's draft plan. planFromApproved is true only when the approved
        // plan is the source.
        ExecutionPlan executablePlan = context.getPlan();
        boolean planFromApproved = false;
        if (executablePlan == null && session != null && session.getApprovedPlan() != null) {
            executablePlan = session.getApprovedPlan();
            planFromApproved = true;
        }
        if (executablePlan == null && session != null && session.getPlan() != null) {
            // Also consider draft plan stored in session.plan
            executablePlan = session.getPlan();
        }

        // Safety net: if there's a plan in context from a DIFFERENT goal but not approved,
        // mark it superseded to prevent stale plans from paralyzing routing.
        if (executablePlan != null && !planFromApproved && session != null) {
            String oldGoal = executablePlan.getGoal();
            // The goal comparison is exact string equality. Any other goal, including a plan whose
            // goal is null, causes the unapproved plan to be superseded and dropped. A plan taken
            // from the approved slot skips this check, and so does any plan when the session is
            // null.
            if (oldGoal != null && oldGoal.equals(goal)) {
                // Same goal — keep the plan (user/system explicitly re-executing)
                log.info("[AgentEngine] Same goal detected, reusing existing plan: session={}", sessionId);
            } else {
                log.info("[AgentEngine] Existing unapproved plan superseded by new goal: session={}, goal={}",
                        sessionId, goal);
                // An empty string replaces a null id because Map.of in the event below rejects
                // null values.
                String previousPlanId = executablePlan.getId() != null ? executablePlan.getId() : "";
                sessionManager.markPlanSuperseded(sessionId, "unapproved_plan_replan");
                AgentEventEmitter.emit(eventEmitter, "plan_superseded", Map.of(
                        "sessionId", sessionId,
                        "reason", "unapproved_plan_replan",
                        "previousPlanId", previousPlanId));
                executablePlan = null;
                // The plan is cleared from the context as well, so the plan-less branches below
                // see no plan and the stale plan cannot reach the loop.
                context.setPlan(null);
            }
        }
        // Read from the session's approval status, not from where the plan came from. A context or
        // draft plan therefore counts as approved whenever the session status says "approved".
        boolean approved = session != null && "approved".equals(session.getPlanApprovalStatus());
        boolean isFastPath = Boolean.TRUE.equals(context.get("simpleQueryFastPath"));

        // Only approved plans are checked for drift against the current goal. The returned plan
        // may be a freshly built replacement that has already been persisted as the new approved
        // plan.
        if (approved && executablePlan != null) {
            executablePlan = maybeRebaseApprovedPlan(sessionId, goal, context, executablePlan, eventEmitter);
        }

        if (executablePlan != null) {
            // Runs before the plan is marked executing and sent to the client, so the emitted plan
            // and the loop both include the terminal finish step.
            planOptimizer.ensureExecutablePlanHasTerminalFinishStep(sessionId, executablePlan, context);
            executablePlan.setStatus("executing");
            // The approval argument is "approved" only for approved sessions. Otherwise null is
            // passed, and this call leaves approval handling to SessionManager.
            sessionManager.updateRunContext(sessionId, "act", "executing", approved ? "approved" : null);
            context.setPlan(executablePlan);
            conversation.setPlan(com.mivelor.server.dto.ExecutionPlan.fromCore(executablePlan));
            // Default timings are written only when the plan carries none: all counters are zero
            // and resumedFromApproved is true. Plans that already have timings keep them.
            if (executablePlan.getTimings() == null) {
                executablePlan.setTimings(Map.of(
                        "totalMs", 0,
                        "deterministicHit", false,
                        "llmPlanMs", 0,
                        "resumedFromApproved", true));
            }
            AgentEventEmitter.emit(eventEmitter, "plan", Map.of("plan", planOptimizer.planToMap(executablePlan)));
            // Reconciling comes before the second contract refresh, so a profile changed by the
            // plan's contents is the one the refreshed contract is built from.
            reconcileProfileFromPlan(context, eventEmitter);
            refreshExecutionContractAndProgress(context, eventEmitter, true);
        } else if (isFastPath || (chatService != null && chatService.isSimpleQuery(goal, context))) {
            // ---- 快速路径 ----
            log.info("[AgentEngine] {} detected without approved plan, skipping plan generation",
                    isFastPath ? "Fast path query" : "Simple query");
            // Transition run state so the session doesn't stay in "idle"
            sessionManager.updateRunContext(sessionId, "act", "executing", null);
            // No real plan exists on this path. The client is sent a one-step placeholder with
            // skipped=true, and the loop runs with a null plan.
            AgentEventEmitter.emit(
                    eventEmitter,
                    "plan",
                    Map.of(
                            "goal", goal,
                            "steps", List.of("直接执行查询"),
                            "skipped", true,
                            "reason", isFastPath ? "Fast Path 简单查询任务" : "简单查询任务"));
        } else {
            // selectedDomains is the list of semantic packages picked in the frontend. An absent
            // or empty list skips both deterministic attempts below and goes straight to free
            // ReAct mode.
            List<String> selectedDomains = context != null
                    ? (List<String>) context.get("selectedDomains") : null;
            boolean hasSelectedDomains = selectedDomains != null && !selectedDomains.isEmpty();
            // ---- 语义包查询快速路径 ----
            // 前端已选定语义包（selectedDomains 非空）时，先尝试确定性语义计划；
            // 简单查询优先尝试 tryBuildSemanticSimpleDirectPlan。
            // 未命中则 Fallback 到 ReAct 自由思考模式。
            ExecutionPlan selectedDomainPlan = null;
            // Order of attempts: a semantic simple direct plan, tried only when the goal
            // classifies as a simple query, then the deterministic semantic plan when that gave
            // nothing. Either can return null.
            if (hasSelectedDomains) {
                log.info("[AgentEngine] Selected-domain fast path: domains={}, attempting deterministic semantic plan",
                        selectedDomains);
                // 语义包 + 简单查询 = 语义简单直查计划
                if (QueryIntentClassifier.isSimpleQueryGoal(goal)) {
                    selectedDomainPlan = tryBuildSemanticSimpleDirectPlan(goal, context, eventEmitter);
                }
                // 若未命中，退回到确定性语义计划路径
                if (selectedDomainPlan == null) {
                    selectedDomainPlan = tryBuildDeterministicSemanticPlan(goal, context, eventEmitter);
                }
            }

            // A deterministic plan is stored on both the context and a freshly fetched session. It
            // is marked "not_required" so execution starts immediately without an approval round.
            if (selectedDomainPlan != null) {
                // ---- 命中：注入确定性计划，直接进入 ACT ----
                executablePlan = selectedDomainPlan;
                context.setPlan(executablePlan);
                Session planSession = sessionManager.getSession(sessionId);
                if (planSession != null) {
                    planSession.setPlan(executablePlan);
                    planSession.setPlanApprovalStatus("not_required");
                }
                executablePlan.setStatus("executing");
                sessionManager.updateRunContext(sessionId, "act", "executing", "not_required");
                AgentEventEmitter.emit(eventEmitter, "plan", Map.of("plan", planOptimizer.planToMap(executablePlan)));
                reconcileProfileFromPlan(context, eventEmitter);
                refreshExecutionContractAndProgress(context, eventEmitter, true);
                log.info("[AgentEngine] Selected-domain plan injected: sessionId={}, planId={}, steps={}",
                        sessionId, executablePlan.getId(), executablePlan.getSteps().size());
            } else {
                // ---- 未命中或无语义包：Fallback 到 ReAct 自由思考模式 ----
                log.info("[AgentEngine] Skipping pre-stage plan generation, LLM decides in ReAct loop for session: {}",
                        sessionId);
                // Also transition run state here so the session doesn't stay in "idle"
                sessionManager.updateRunContext(sessionId, "act", "executing", null);
                // Fallback when no plan could be chosen. The placeholder event tells the client
                // that the loop itself decides whether to call the plan tool.
                AgentEventEmitter.emit(
                        eventEmitter,
                        "plan",
                        Map.of(
                                "goal", goal,
                                "steps", List.of("ReAct 自由思考：按需调用 plan 工具"),
                                "skipped", true,
                                "reason", "Optional Plan 模式"));
            }
        }

        // Step 4-5: 创建 ReActLoop（合并会话级 featureFlags）
        AgentFeatureFlags effectiveFlags = chatService != null
                ? chatService.mergeSessionFeatureFlags(sessionId, featureFlags)
                : featureFlags;

        // Build dependencies parameter object
        ReActLoopDependencies deps = new ReActLoopDependencies(
                effectiveFlags,
                thinkingBudgetConfig,
                sqlVerifier,
                sqlGroundingNormalizer,
                toolSchemaValidator,
                snippetSearchService,
                advancedConfig,
                sqlRewriter
        );

        // A new loop is built on every execute call, so the loop's runtime state belongs to one
        // run. It is registered as the session's active loop before running and removed in the
        // finally block.
        ReActLoop loop = new ReActLoop(
                llmClient,
                skillRegistry,
                promptManager,
                sqlFixer,
                advancedConfig,
                pendingConfirmationStore,
                sessionManager,
                sqlErrorContextEnricher,
                routingOrchestrator,
                completionPolicyRegistry,
                rulesConfig,
                aipLogicService,
                deps
        );
        // Ties the loop to this session and the metrics service before the event forwarder is
        // attached and execution starts.
        loop.initializeRuntime(sessionId, metricsService);

        // Step 6: 设置事件转发器（转发 ReActLoop 事件到 AgentEngine 级别的 eventEmitter）
        // Uses a mutable step counter to track completed steps
        final int[] stepCounter = {0};
        // Every loop event is forwarded to the caller's emitter first, then recorded.
        // step_complete events also drive checkpoints and checklist progress, and the two skip
        // event types update the checklist and re-send the plan.
        loop.setEventEmitter(event -> {
            // Forward ReActLoop events to AgentEngine eventEmitter
            AgentEventEmitter.emit(eventEmitter, (String) event.get("type"), event.get("data"));

            // Record tool call if available
            if (eventRecorder != null) {
                eventRecorder.recordToolCallFromEvent(sessionId, event);
            }

            // Save intermediate results
            if (eventRecorder != null) {
                // This runs before the counter is incremented, so a step_complete event is saved
                // with its zero-based index. Example: the first completed step is saved with 0,
                // then the counter becomes 1.
                eventRecorder.saveIntermediateResult(sessionId, event, stepCounter[0]);
            }

            // Runtime checkpoint trigger (non-phase boundary)
            if ("step_complete".equals(event.get("type"))) {
                stepCounter[0]++;

                // Save runtime checkpoint on every completed step
                if (checkpointManager != null) {
                    // A runtime checkpoint is written after every completed step. Its step number
                    // is one-based, so after the first step it is saved as step 1 together with
                    // the loop's step snapshot and the live context.
                    checkpointManager.saveRuntimeCheckpoint(sessionId, goal, stepCounter[0],
                            loop.getStepsSnapshot(), context);
                }

                // Track real-time checklist progress
                Map<String, Object> stepData = event.get("data") instanceof Map
                        ? (Map<String, Object>) event.get("data") : Collections.emptyMap();
                // Only a literal Boolean true in the event data counts as success. A missing
                // value, a string "true" or non-map data all count as failure.
                boolean stepSuccess = Boolean.TRUE.equals(stepData.get("success"));
                // The checklist index is the counter minus one, which makes it zero-based again.
                // The first completed step updates index 0.
                checklistSyncService.updateChecklistFromStep(sessionId, stepCounter[0] - 1, stepSuccess, stepData, eventEmitter);
            } else if ("plan_step_auto_skipped".equals(event.get("type"))
                    || "plan_step_skipped_not_applicable".equals(event.get("type"))) {
                // Auto-skipped and not-applicable steps do not advance the step counter. They mark
                // the checklist item as skipped and re-send the updated plan so the plan panel
                // stays in sync.
                Map<String, Object> stepData = event.get("data") instanceof Map
                        ? (Map<String, Object>) event.get("data") : Collections.emptyMap();
                checklistSyncService.updateChecklistFromAutoSkippedStep(sessionId, stepData, eventEmitter);
                checklistSyncService.emitUpdatedPlanAfterAutoSkip(sessionId, context, eventEmitter);
            }
        });

        // Step 7: 缓存 ReActLoop
        state.putActiveLoop(sessionId, loop);

        // Emit heartbeat to prevent UI timeout during long LLM calls
        AgentEventEmitter.emit(eventEmitter, "heartbeat", Map.of("phase", "act", "message", "正在启动执行引擎…"));

        // Step 8: 再次注入 eventEmitter（确保 ReActLoop 能访问）
        context.setEventEmitter(eventEmitter);

        // Step 8.5: 注入 checklist 和 pendingConfirmationIds 到 AgentContext
        if (session != null) {
            // Session checklist and pending confirmation ids are copied into the context only when
            // non-empty, so the loop can resume confirmation handling and checklist tracking from
            // earlier runs.
            if (session.getChecklist() != null && !session.getChecklist().isEmpty()) {
                context.put("checklist", session.getChecklist());
            }
            if (session.getPendingConfirmationIds() != null && !session.getPendingConfirmationIds().isEmpty()) {
                context.put("pendingConfirmationIds", session.getPendingConfirmationIds());
            }
        }

        // Step 9: 委托给 ReActLoop
        try {
            // Blocks until the loop returns. All result handling below depends on the outcome, and
            // the finally block runs whether the loop returns or throws.
            ReActResult result = loop.execute(goal, context);

            // Update conversation record with result summary
            conversation.setStatus(result.isSuccess() ? "completed" : "failed");
            conversation.setAssistantMessage(result.getResult() != null ? result.getResult().toString() : null);
            // Duration is measured from the record's creation time, set when this call started, so
            // it includes context building and plan selection as well as the loop.
            conversation.setDuration(System.currentTimeMillis() - conversation.getCreatedAt());
            conversation.setUpdatedAt(System.currentTimeMillis());

            // Save state via SessionStateSaver before returning
            if (sessionStateSaver != null) {
                // Persists session state from the final context and result before history, schema
                // and event handling, so the saved state is in place by the time the client sees
                // the complete event.
                sessionStateSaver.saveSessionState(sessionId, context, result);
            }

            // Accumulate conversation history and schemas for next turn
            if (result.isSuccess() && result.getResult() != null) {
                // Only successful turns with a non-null result are added to history. When the list
                // grows past the configured size, one oldest entry is dropped. Example with size
                // 3: adding a fourth turn gives 4 entries, so index 0 is removed and 3 remain.
                List<SessionTurnRecord> hist = state.computeSessionHistory(sessionId);
                hist.add(new SessionTurnRecord(goal, String.valueOf(result.getResult())));
                if (hist.size() > advancedConfig.getSessionHistorySize()) hist.remove(0);
            }
            // Extract table schemas discovered in this turn for future plan injection
            Map<String, Map<String, Object>> newSchemas =
                    promptManager.extractSchemasFromSteps(result.getSteps());
            // New schemas are merged into the session's accumulated map. A table seen again
            // replaces its earlier schema under the same key.
            if (!newSchemas.isEmpty()) {
                Map<String, Map<String, Object>> schemas =
                        state.computeSessionSchemas(sessionId);
                schemas.putAll(newSchemas);
            }

            // The paused path returns before the complete event and before checkpoints are
            // cleared. The finally block still runs, so the active loop is still unregistered and
            // metrics are still finished.
            if ("PAUSED_FOR_PLAN_EDIT".equals(result.getReason())) {
                log.info("[AgentEngine] Execution paused for plan edit, session {}", sessionId);
                if (checkpointManager != null) {
                    checkpointManager.savePhaseCheckpoint(sessionId, "paused_for_plan_edit");
                }
                // Mark session as paused
                sessionManager.pauseForPlanEdit(sessionId);
                // Fetch current plan data for frontend panel population
                Session pausedSession = sessionManager.getSession(sessionId);
                // Include checkpointId in plan_paused_for_edit event
                Map<String, Object> pausedPayload = new LinkedHashMap<>();
                // An empty map stands in when the session or its plan is missing, because Map.of
                // cannot hold a null value.
                pausedPayload.put("plan", pausedSession != null && pausedSession.getPlan() != null
                        ? pausedSession.getPlan().toMap() : Map.of());
                String checkpointId = checkpointManager != null ? checkpointManager.getLastCheckpointId(sessionId) : null;
                if (checkpointId != null) {
                    pausedPayload.put("checkpointId", checkpointId);
                }
                AgentEventEmitter.emit(eventEmitter, "plan_paused_for_edit", pausedPayload);
                return result;
            }

            // Emit completion event
            if (result.isSuccess()) {
                // Success sends a complete event whose metadata is appended by the plan optimizer,
                // then clears all checkpoints for the session, so a finished run leaves nothing to
                // resume.
                Map<String, Object> completePayload = new LinkedHashMap<>();
                completePayload.put("success", true);
                planOptimizer.appendCompletionMetadata(completePayload, result);
                AgentEventEmitter.emit(eventEmitter, "complete", completePayload);
                // 成功完成 → 清理阶段 Checkpoint
                if (checkpointManager != null) {
                    checkpointManager.clearCheckpoints(sessionId);
                }
            } else {
                // 失败也保存一个收尾 Checkpoint，便于后续恢复
                if (checkpointManager != null) {
                    // A failed run saves a final checkpoint before the event is built, so
                    // getLastCheckpointId below can return it and the client can resume from it.
                    checkpointManager.saveFinalCheckpoint(sessionId, goal, result);
                }
                // Include checkpointId in failure event for frontend resume flow
                Map<String, Object> completePayload = new LinkedHashMap<>();
                completePayload.put("success", false);
                // The error text comes from the result's error, then its reason, then a fixed
                // default message, so the event always carries a message.
                completePayload.put("error", AgentUtils.safeErrorMessage(result.getError(), result.getReason(), "执行失败"));
                completePayload.put("canResume", true);
                String checkpointId = checkpointManager != null ? checkpointManager.getLastCheckpointId(sessionId) : null;
                if (checkpointId != null) {
                    completePayload.put("checkpointId", checkpointId);
                }
                AgentEventEmitter.emit(eventEmitter, "complete", completePayload);
            }

            return result;

        } finally {
            // Finish the metrics session and persist its aggregates to the session
            TurnMetrics.SessionAggregates aggregates = metricsService.finishSession(sessionId);
            // finishSession may return null, in which case nothing is written to the session and
            // no metrics are logged.
            if (aggregates != null) {
                Map<String, Object> aggregatesMap = aggregates.toMap();
                // Persist metrics summary to session for debugging/analysis
                sessionManager.applySessionMutation(sessionId, sess -> sess.setMetricsAggregates(aggregatesMap));
                log.debug("[AgentEngine] Session {} metrics: turns={}, nativeRate={}, p50Latency={}ms",
                        sessionId,
                        aggregates.getTotalTurns(),
                        aggregates.getNativeToolCallingRate(),
                        aggregates.getP50LatencyMs());
            }

            // Step 10: 清理 (remove both loop and conversation cache)
            state.removeActiveLoop(sessionId, loop);
            // The active loop is removed just above using this call's own loop instance, then the
            // conversation record cached at the start of the run is dropped.
            state.removeConversation(sessionId);
        }
    }

    /**
     * Sets the routing flags for execute. Without a routing orchestrator, the chat service's
     * simple-query test alone decides. With one, a TaskProfile is resolved and cached, and fast
     * path or reduced reasoning is chosen from it. Every path that takes a routing decision sends
     * a task_type_changed event.
     */
    private void applySimpleQueryFastPathIfEligible(String goal, AgentContext context,
                                                    Consumer<Map<String, Object>> eventEmitter) {
        if (routingOrchestrator == null) {
            // Without an orchestrator no TaskProfile is stored. A simple query is forced to task
            // type "A" with reasoning disabled, and any other goal leaves the context untouched.
            if (chatService != null && chatService.isSimpleQuery(goal, context)) {
                context.put("simpleQueryFastPath", true);
                context.put("reasoningDisabled", true);
                context.put("confirmedTaskType", "A");
                AgentEventEmitter.emit(eventEmitter, "task_type_changed", Map.of(
                        "taskType", "A",
                        "source", "simple_query_fast_path",
                        "routeCategory", "profile_route",
                        "directSkillRoute", false,
                        "simpleQueryFastPath", true,
                        "reason", "简单查询任务，跳过复杂推理"));
            }
            return;
        }

        // Use TaskProfile-based router
        TaskProfile profile = routingOrchestrator.resolveTaskProfile(goal, context);

        // Always cache the profile for downstream consumers
        context.setTaskProfile(profile);
        // Each run gets a new deliverable tracker alongside the freshly resolved profile, so
        // deliverables are never carried over from an earlier run.
        context.setDeliverableTracker(new DeliverableTracker());

        // Fast path: when TaskProfile indicates fast path AND no selected domains,
        // bypass LLM plan generation for direct execution.
        // When domains ARE selected from the semantic package panel, we skip the fast path
        // and let the normal execute() flow attempt tryBuildDeterministicSemanticPlan first.
        List<String> selectedDomains = context != null
                ? (List<String>) context.get("selectedDomains") : null;
        boolean hasSelectedDomains = selectedDomains != null && !selectedDomains.isEmpty();

        // Fast path is refused whenever semantic packages are selected, so execute can try the
        // deterministic semantic plans first.
        if (routingOrchestrator.shouldUseFastPath(profile, context) && !hasSelectedDomains) {
            context.put("simpleQueryFastPath", true);
            context.put("reasoningDisabled", true);
            // The task type falls back to "A" on the fast path when the profile has no legacy
            // type.
            String taskType = profile.getLegacyType() != null ? profile.getLegacyType().code() : "A";
            context.put("confirmedTaskType", taskType);
            AgentEventEmitter.emit(eventEmitter, "task_type_changed", Map.of(
                    "taskType", taskType,
                    "source", "profile_router",
                    "routeCategory", "profile_route",
                    "directSkillRoute", false,
                    "simpleQueryFastPath", true,
                    "reason", "通过 TaskProfile 路由识别为简单查询任务",
                    "profile", profile.toMap()));
            log.info("[AgentEngine] TaskProfile resolved: primaryIntent={}, workflow={}, fastPath={}",
                    profile.getPrimaryIntent(), profile.getWorkflow(), true);
        } else {
            // Non-Fast-Path: check if QUERY-only profile with no deliverables beyond answer/SQL/table
            if (profile != null
                    && profile.getPrimaryIntent() == com.mivelor.server.agent.core.profile.PrimaryIntent.QUERY
                    && !profile.isNeedsEvidence()
                    && !profile.hasDeliverable(com.mivelor.server.agent.core.profile.DeliverableType.EVIDENCE_SET)
                    && !profile.hasDeliverable(com.mivelor.server.agent.core.profile.DeliverableType.MINING_FINDINGS)
                    && !profile.hasDeliverable(com.mivelor.server.agent.core.profile.DeliverableType.REPORT)
                    && isQueryOnlyDeliverables(profile.getDeliverables())) {
                // Reasoning is disabled, without taking the fast path, for plain QUERY profiles
                // that need no evidence, evidence set, mining findings or report, and whose
                // deliverables are all answer, SQL or table.
                context.put("reasoningDisabled", true);
                log.info("[AgentEngine] QUERY-only profile without evidence/report: reasoningDisabled=true");
            }
            // Emit event for complex tasks too (so frontend knows the classification)
            // If semantic packages are selected, indicate deterministic path
            String reason = hasSelectedDomains
                    ? "语义包选中(" + String.join(",", selectedDomains) + ")，优先走确定性 playbook 路径"
                    : "通过 TaskProfile 路由识别";
            // On the non-fast path the task type falls back to "B" when there is no profile or no
            // legacy type.
            String taskType = profile != null && profile.getLegacyType() != null ? profile.getLegacyType().code() : "B";
            AgentEventEmitter.emit(eventEmitter, "task_type_changed", Map.of(
                    "taskType", taskType,
                    "source", "profile_router",
                    "routeCategory", "profile_route",
                    "directSkillRoute", false,
                    "simpleQueryFastPath", false,
                    "reason", reason,
                    "profile", profile.toMap()));
            log.info("[AgentEngine] TaskProfile resolved: primaryIntent={}, workflow={}, fastPath={}, selectedDomains={}",
                    profile != null ? profile.getPrimaryIntent() : null, profile != null ? profile.getWorkflow() : null, false,
                    hasSelectedDomains ? selectedDomains : List.of());
        }
    }

    /**
     * Result of a direct skill run: a success flag, summary text, error text and the skill's raw
     * result map.
     */
    public record DirectSkillResult(boolean success, String summary, String error, Map<String, Object> rawResult) {
    }

    /**
     * Returns true when the set is null or empty, or when every entry is ANSWER, SQL or TABLE.
     * Example: {ANSWER, TABLE} gives true, while a set with any other type gives false.
     */
    private static boolean isQueryOnlyDeliverables(java.util.Set<com.mivelor.server.agent.core.profile.DeliverableType> deliverables) {
        if (deliverables == null || deliverables.isEmpty()) return true;
        for (var d : deliverables) {
            if (d != com.mivelor.server.agent.core.profile.DeliverableType.ANSWER
                    && d != com.mivelor.server.agent.core.profile.DeliverableType.SQL
                    && d != com.mivelor.server.agent.core.profile.DeliverableType.TABLE) {
                return false;
            }
        }
        return true;
    }

    public DirectSkillResult executeDirectSkill(String sessionId, String goal, FastRequestRouter.FastRouteDecision decision,
                                                Consumer<Map<String, Object>> eventEmitter) {
        // This goes straight to the direct skill executor. It does not build a ReActLoop, register
        // an active loop or start a metrics session.
        return directSkillExecutor.execute(sessionId, goal, decision, eventEmitter);
    }

    /**
     * Lets the plan's contents revise the cached TaskProfile. Nothing happens without a
     * reconciler, a context or a current profile.
     */
    private void reconcileProfileFromPlan(AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        if (planProfileReconciler == null || context == null) {
            return;
        }
        TaskProfile current = context.getTaskProfile();
        if (current == null) {
            return;
        }
        TaskProfile reconciled = planProfileReconciler.reconcile(current, context);
        // Reference comparison: the reconciler returning the same instance means no change, so no
        // update, log or event follows.
        if (reconciled != current) {
            context.setTaskProfile(reconciled);
            log.info("[AgentEngine] Profile reconciled from plan: deliverables={}, completionPolicy={}, legacyType={}",
                    reconciled.getDeliverables(), reconciled.getCompletionPolicy(), reconciled.getLegacyType());

            // Sync confirmedTaskType with reconciled legacyType if needed
            if (reconciled.getLegacyType() != null) {
                String newTaskType = reconciled.getLegacyType().code();
                String oldTaskType = (String) context.get("confirmedTaskType");
                // confirmedTaskType is overwritten only when the reconciled legacy code differs
                // from the stored one. A missing stored value counts as different.
                if (!newTaskType.equals(oldTaskType)) {
                    context.put("confirmedTaskType", newTaskType);
                    log.info("[AgentEngine] Updated confirmedTaskType: {} -> {}", oldTaskType, newTaskType);
                }
            }

            // Notify the frontend of the reconciled task type
            if (eventEmitter != null && reconciled.getLegacyType() != null) {
                // Sent only when the reconciled profile has a legacy type. It reports the new
                // deliverables and completion policy so the client can relabel the task.
                AgentEventEmitter.emit(eventEmitter, "task_type_changed", Map.of(
                        "taskType", reconciled.getLegacyType().code(),
                        "source", "plan_reconciler",
                        "routeCategory", "profile_route",
                        "directSkillRoute", false,
                        "reason", "Plan-aware profile reconciliation",
                        "deliverables", reconciled.getDeliverables().stream().map(Enum::name).toList(),
                        "completionPolicy", reconciled.getCompletionPolicy() != null ? reconciled.getCompletionPolicy().name() : null,
                        "profile", reconciled.toMap()));
                log.info("[AgentEngine] Emitted task_type_changed event from plan_reconciler: taskType={}",
                        reconciled.getLegacyType().code());
            }
        }
    }

    private void refreshExecutionContractAndProgress(AgentContext context,
                                                     Consumer<Map<String, Object>> eventEmitter,
                                                     boolean emitEvent) {
        executionContractRefresher.refresh(context, eventEmitter, emitEvent);
    }

    // ============ Plan-First Draft Generation ============

    /**
     * 生成一个仅用于 planning mode 的 draft plan。
     * 不进入 ReAct 循环，不开始工具执行。
     * 优先使用语义包确定性路径（确定性优先原则），失败时降级到 LLM。
     */
    public ExecutionPlan createDraftPlan(String sessionId, String goal) {
        // Resolves a fresh context for the session and plans without an emitter, so no plan events
        // are sent. If the private overload still yields null, the generic fallback plan is used.
        AgentContext context = executionContextBuilder.resolveExecutionContext(sessionId);
        ExecutionPlan plan = createDraftPlan(context, goal, null);
        return plan != null ? plan : genericPlanBuilder.buildFallbackPlan(goal);
    }

    /**
     * Plans for approval without running anything. It returns either a draft plan or a
     * clarification request, checking in order: the simple-query shortcuts, the deterministic
     * semantic plan, the early generic profile plan, a forced need clarification,
     * skip-clarification cases, a combined LLM call, a separate completeness check, and finally
     * full plan generation.
     */
    public DraftPlanPreparation prepareDraftPlan(String sessionId, String goal, Consumer<Map<String, Object>> eventEmitter) {
        AgentContext context = executionContextBuilder.resolveExecutionContext(sessionId);

        // For simple-query goals the semantic simple direct plan is tried first, then a generic
        // profile plan. Both are tried before the context is enriched, and a miss on both falls
        // through to the general path.
        if (QueryIntentClassifier.isSimpleQueryGoal(goal)) {
            // 语义包 + 简单查询 → 优先尝试语义简单直查计划
            ExecutionPlan semanticSimplePlan = tryBuildSemanticSimpleDirectPlan(goal, context, eventEmitter);
            if (semanticSimplePlan != null) {
                AgentEventEmitter.emit(eventEmitter, "mode_changed",
                        Map.of("mode", "plan", "runState", "planning", "planApprovalStatus", "draft",
                               "queryType", "semantic_simple_direct"));
                planOptimizer.emitPlanSteps(eventEmitter, semanticSimplePlan);
                log.info("[AgentEngine] Semantic simple direct plan built (simple query with domain knowledge): goal={}", goal);
                return DraftPlanPreparation.withPlan(semanticSimplePlan);
            }
            // 未命中 → 通用 profile 计划
            ExecutionPlan genericPlan = genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, context);
            if (genericPlan != null) {
                // A generic plan was built but no profile is cached, so one is resolved here for
                // later consumers. Without an orchestrator the profile stays null.
                if (context.getTaskProfile() == null) {
                    context.setTaskProfile(routingOrchestrator != null
                            ? routingOrchestrator.resolveTaskProfile(goal, context)
                            : null);
                }
                AgentEventEmitter.emit(eventEmitter, "mode_changed",
                        Map.of("mode", "plan", "runState", "planning", "planApprovalStatus", "draft",
                               "queryType", "simple_query"));
                planOptimizer.emitPlanSteps(eventEmitter, genericPlan);
                log.info("[AgentEngine] Simple query using generic profile plan: goal={}", goal);
                return DraftPlanPreparation.withPlan(genericPlan);
            }
        }

        // Progress thoughts bracket the enrichment step, so the client shows activity during
        // context enrichment, which may be slow.
        planOptimizer.emitPlanningThought(eventEmitter, "正在分析任务类型…");
        planOptimizer.enrichPlanningContext(goal, context);
        planOptimizer.emitPlanningThought(eventEmitter, "正在检索相关数据表信息…");

        ExecutionPlan deterministicPlan = tryBuildDeterministicSemanticPlan(goal, context, eventEmitter);
        if (deterministicPlan != null) {
            return DraftPlanPreparation.withPlan(deterministicPlan);
        }

        // Check generic profile plan EARLY — before ambiguity check and LLM
        // planning — so skill-derived profiles get deterministic plans without
        // LLM latency. Only applies when routingOrchestrator did not run
        // or no profile was resolved.
        if (routingOrchestrator == null || context.getTaskProfile() == null) {
            // Reached only when no orchestrator exists or it resolved no profile. A generic
            // profile plan here skips the clarification gates and any LLM call.
            ExecutionPlan genericProfilePlan = genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, context);
            if (genericProfilePlan != null) {
                AgentEventEmitter.emit(eventEmitter, "mode_changed",
                        Map.of("mode", "plan", "runState", "planning", "planApprovalStatus", "draft"));
                planOptimizer.emitPlanSteps(eventEmitter, genericProfilePlan);
                log.info("[AgentEngine] Using early generic profile-based plan: intent={}, tables={}",
                        context != null && context.getTaskProfile() != null
                                ? context.getTaskProfile().getPrimaryIntent() : null,
                        planCompatChecker.resolveGenericPlanTables(goal, context));
                return DraftPlanPreparation.withPlan(genericProfilePlan);
            }
        }

        // When the goal still lacks what execution needs, a clarification request is returned
        // instead of a plan.
        if (planOptimizer.requiresExecutionNeedClarification(goal, context)) {
            return DraftPlanPreparation.withClarification(
                    planOptimizer.buildExecutionNeedClarification(sessionId, goal, context));
        }
        // Either skip test bypasses both the combined LLM call and the completeness analysis and
        // goes straight to plan generation.
        if (planOptimizer.shouldSkipClarification(goal, context)
                || planOptimizer.shouldSkipClarificationForResolvedExecutionNeed(goal, context)) {
            AgentEventEmitter.emit(eventEmitter, "mode_changed",
                    Map.of("mode", "plan", "runState", "planning", "planApprovalStatus", "draft"));
            ExecutionPlan plan = createDraftPlan(context, goal, eventEmitter);
            // 统一兜底：绕过模糊检查后 plan 仍可能为 null，
            // 使用 buildFallbackPlan 保证返回结构化占位计划而非 null
            return DraftPlanPreparation.withPlan(plan != null ? plan : genericPlanBuilder.buildFallbackPlan(goal));
        }

        // Merge clarification analysis + plan generation into a single LLM call
        // when possible. Falls back to sequential if it yields nothing.
        DraftPlanPreparation combinedResult = prepareDraftPlanCombined(sessionId, goal, context, eventEmitter);
        // A null combined result means that path produced nothing, so the flow falls back to the
        // separate completeness check and then plan generation.
        if (combinedResult != null) {
            return combinedResult;
        }

        // A non-null map means the goal is judged incomplete and is returned as a clarification.
        // Null, including when no plan generator exists, continues to plan generation.
        Map<String, Object> clarification = analyzeGoalCompleteness(sessionId, goal);
        if (clarification != null) {
            return DraftPlanPreparation.withClarification(clarification);
        }

        AgentEventEmitter.emit(eventEmitter, "mode_changed",
                Map.of("mode", "plan", "runState", "planning", "planApprovalStatus", "draft"));
        ExecutionPlan plan = createDraftPlan(context, goal, eventEmitter);
        // 统一兜底：plan 可能为 null，
        // 使用 buildFallbackPlan 保证返回结构化占位计划而非 null
        return DraftPlanPreparation.withPlan(plan != null ? plan : genericPlanBuilder.buildFallbackPlan(goal));
    }

    /**
     * Shared plan builder used by the public draft path, approved-plan rebasing and replan. It
     * enriches the context, then tries the deterministic semantic plan, then the generic profile
     * plan when no profile was resolved, then LLM generation, then the fallback plan.
     */
    private ExecutionPlan createDraftPlan(AgentContext context, String goal, Consumer<Map<String, Object>> eventEmitter) {
        planOptimizer.enrichPlanningContext(goal, context);

        // 优先使用语义包确定性路径（确定性优先原则）
        ExecutionPlan deterministicPlan = tryBuildDeterministicSemanticPlan(goal, context, eventEmitter);
        if (deterministicPlan != null) {
            return deterministicPlan;
        }

        // Generic profile-based plan, only when routingOrchestrator did not run
        // or no profile was resolved.
        // Check EARLY (before LLM) so skill-derived profiles get deterministic plans
        // without LLM latency.
        if (routingOrchestrator == null || context.getTaskProfile() == null) {
            ExecutionPlan genericProfilePlan = genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, context);
            if (genericProfilePlan != null) {
                if (eventEmitter != null) {
                    // Plan steps are sent only when the caller passed an emitter. The rebase and
                    // public draft paths pass none and stay silent.
                    planOptimizer.emitPlanSteps(eventEmitter, genericProfilePlan);
                }
                log.info("[AgentEngine] Using generic profile-based plan: intent={}, tables={}",
                        context != null && context.getTaskProfile() != null
                                ? context.getTaskProfile().getPrimaryIntent() : null,
                        planCompatChecker.resolveGenericPlanTables(goal, context));
                return genericProfilePlan;
            }
        }

        // 语义包未命中 → generatePlan
        ExecutionPlan plan = generatePlan(goal, context, eventEmitter);
        if (plan == null) {
            return genericPlanBuilder.buildFallbackPlan(goal);
        }
        return plan;
    }

    /**
     * Returns the approved plan unchanged when inputs are missing or the plan is still compatible
     * with the goal. Otherwise it builds a new plan in place, persists it with a new checklist as
     * the approved plan, and returns it.
     */
    private ExecutionPlan maybeRebaseApprovedPlan(String sessionId, String goal, AgentContext context,
                                                  ExecutionPlan approvedPlan, Consumer<Map<String, Object>> eventEmitter) {
        if (approvedPlan == null || goal == null || goal.isBlank() || context == null) {
            return approvedPlan;
        }
        if (isApprovedPlanCompatible(approvedPlan, goal, context)) {
            return approvedPlan;
        }
        log.warn("[AgentEngine] Approved plan drift detected, rebuilding in place. session={}, planId={}, goal={}",
                sessionId, approvedPlan.getId(), goal);
        if (semanticHintSyncService != null) {
            // Semantic hint state from the old plan is cleared first, so it cannot steer the
            // rebuild toward the drifted plan.
            semanticHintSyncService.clearSemanticHintState(context);
        }
        // The old plan is removed from the context before rebuilding, so the planning steps start
        // without it.
        context.setPlan(null);
        ExecutionPlan rebuiltPlan = createDraftPlan(context, goal, null);
        if (rebuiltPlan == null) {
            rebuiltPlan = genericPlanBuilder.buildFallbackPlan(goal);
        }
        if (rebuiltPlan == null) {
            // When no replacement can be built at all, the drifted approved plan is kept rather
            // than running with none.
            return approvedPlan;
        }
        // The checklist is rebuilt from the new plan's steps, so progress tracking matches what
        // will actually run.
        List<Map<String, Object>> checklist = buildChecklist(rebuiltPlan, goal);
        if (sessionId != null && !sessionId.isBlank() && sessionManager != null) {
            sessionManager.rebaseApprovedPlan(sessionId, rebuiltPlan, checklist);
        }
        if (eventEmitter != null) {
            AgentEventEmitter.emit(eventEmitter, "checklist_updated", Map.of("checklist", checklist));
        }
        return rebuiltPlan;
    }

    /**
     * Without a compatibility checker every approved plan counts as compatible, so no rebasing
     * ever happens.
     */
    private boolean isApprovedPlanCompatible(ExecutionPlan plan, String goal, AgentContext context) {
        if (planCompatChecker != null) {
            return planCompatChecker.isApprovedPlanCompatible(plan, goal, context);
        }
        return true;
    }

    /**
     * 根据计划构建 checklist（无 ChecklistSyncService 时使用单项兜底 checklist）
     */
    public List<Map<String, Object>> buildChecklist(ExecutionPlan plan, String goal) {
        return checklistSyncService != null ? checklistSyncService.buildChecklist(plan, goal) : buildChecklistFallback(plan, goal);
    }

    /**
     * Produces a single pending item titled with the goal. A null or blank goal gets a fixed
     * default title instead.
     */
    private List<Map<String, Object>> buildChecklistFallback(ExecutionPlan plan, String goal) {
        List<Map<String, Object>> checklist = new ArrayList<>();
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", "checklist-1");
        item.put("title", goal != null && !goal.isBlank() ? goal : "执行任务");
        item.put("status", "pending");
        checklist.add(item);
        return checklist;
    }

    // ============ Clarification Gates ============

    /**
     * 创建澄清请求（用于用户请求模糊时）
     */
    public Map<String, Object> createClarificationRequest(String sessionId, String goal) {
        // Returns null when no plan generator is present, meaning no clarification request is
        // made.
        return planGenerator != null ? planGenerator.createClarificationRequest(sessionId, goal) : null;
    }

    /**
     * 分析目标完整性
     */
    public Map<String, Object> analyzeGoalCompleteness(String sessionId, String goal) {
        return planGenerator != null ? planGenerator.analyzeGoalCompleteness(sessionId, goal) : null;
    }

    // ============ 对话记录初始化 ============

    private ConversationRecord initConversationRecord(String sessionId, String goal) {
        // A null session id gets a generated id of the form "conv-" plus the current time in
        // milliseconds.
        ConversationRecord record = new ConversationRecord();
        record.setId(sessionId != null ? sessionId : "conv-" + System.currentTimeMillis());
        record.setTitle(AgentUtils.generateTitle(goal));
        record.setType("agent");
        record.setStatus("active");
        record.setUserMessage(goal);
        record.setCreatedAt(System.currentTimeMillis());
        return record;
    }

    // ============ 对话记录辅助方法 ============

    /**
     * 从事件记录工具调用
     */
    private void recordToolCallFromEvent(String sessionId, Map<String, Object> event) {
        if (eventRecorder != null) {
            eventRecorder.recordToolCallFromEvent(sessionId, event);
        }
    }

    /**
     * 记录表访问
     */
    public void recordTable(String sessionId, String project, String tableName, List<String> fields) {
        // Does nothing when no event recorder is present, and the same holds for the SQL and
        // insight recorders below.
        if (eventRecorder != null) {
            eventRecorder.recordTable(sessionId, project, tableName, fields);
        }
    }

    /**
     * 记录 SQL 执行结果
     */
    public void recordSQL(String sessionId, String sql, long executionTime, int rowCount, String status) {
        if (eventRecorder != null) {
            eventRecorder.recordSQL(sessionId, sql, executionTime, rowCount, status);
        }
    }

    /**
     * 记录洞察
     */
    public void recordInsight(String sessionId, String insight) {
        if (eventRecorder != null) {
            eventRecorder.recordInsight(sessionId, insight);
        }
    }

    // ============ Checkpoint Resume ============

    /**
     * 从 checkpoint 恢复执行
     * 恢复顺序: sessionState → pendingConfirmations → checklist → 后续执行
     */
    public ReActResult resumeFromCheckpoint(String sessionId, String checkpointId,
                                            Consumer<Map<String, Object>> eventEmitter) {
        log.info("[AgentEngine] Resuming from checkpoint: {} for session: {}", checkpointId, sessionId);

        // A missing checkpoint ends the resume with a failure result and an empty step list before
        // any state is touched.
        Checkpoint checkpoint = checkpointManager.loadCheckpoint(checkpointId);
        if (checkpoint == null) {
            return ReActResult.failure("Checkpoint not found: " + checkpointId, Collections.emptyList());
        }

        // 过期校验
        if (System.currentTimeMillis() - checkpoint.getTimestamp() > CHECKPOINT_TTL) {
            // Expiry is judged against CHECKPOINT_TTL, which is 86,400,000 ms (24 hours). Example:
            // a checkpoint 25 hours old is 90,000,000 ms old and is rejected.
            return ReActResult.failure("Checkpoint expired: " + checkpointId, Collections.emptyList());
        }

        // 恢复 AgentContext（含 plan + completedSteps）
        AgentContext context = executionContextBuilder != null
                ? executionContextBuilder.buildContext(sessionId)
                : new AgentContext();
        // The goal comes from the checkpoint, not the caller, and the same goal is passed to
        // execute at the end.
        context.setGoal(checkpoint.getGoal());

        // 恢复 Plan
        ExecutionPlan restoredPlan = null;
        // A plan is rebuilt only from a non-empty snapshot map. It is set to executing so it can
        // be run directly.
        if (checkpoint.getPlanSnapshot() != null && !checkpoint.getPlanSnapshot().isEmpty()) {
            restoredPlan = ExecutionPlan.fromMap(checkpoint.getPlanSnapshot());
        }
        if (restoredPlan != null) {
            restoredPlan.setStatus("executing");
            context.setPlan(restoredPlan);
        }

        // 恢复已完成步骤到 context，供 ReActLoop 跳过
        context.put("restoredSteps", checkpoint.getCompletedSteps());
        // These keys tell the loop which steps were already done, where the run stopped, and that
        // resume preparation happened.
        context.put("resumedFromStep", checkpoint.getStepIndex());
        context.put("resumePrepared", true);

        // 将已完成步骤的关键结果注入 AgentContext 的 previousAnalysis，
        // 避免因步骤跳过而丢失跨轮次分析上下文
        String intermediateResultsSummary = checkpointManager.buildIntermediateResultsSummary(checkpoint.getCompletedSteps());
        // The step summary is stored as previousAnalysis so results of skipped steps stay visible
        // to the model. Null leaves the key unset.
        if (intermediateResultsSummary != null) {
            context.put("previousAnalysis", intermediateResultsSummary);
        }

        // Save restored context to session so ReActLoop can read it
        state.putSessionContext(sessionId, context);

        // 一次性恢复 sessionState 字段
        checkpointManager.restoreSessionStateFromCheckpoint(sessionId, checkpoint, context);

        // Emit checkpoint resumed event for debugging/tracing
        // LinkedHashMap: values may be null
        Map<String, Object> resumeEventData = new LinkedHashMap<>();
        // LinkedHashMap is used because several values here may be null (plan, mode, run state),
        // which Map.of would reject.
        resumeEventData.put("checkpointId", checkpointId);
        resumeEventData.put("stepIndex", checkpoint.getStepIndex());
        resumeEventData.put("goal", checkpoint.getGoal());
        resumeEventData.put("restoredStepCount", checkpoint.getCompletedSteps() != null ? checkpoint.getCompletedSteps().size() : 0);
        resumeEventData.put("plan", restoredPlan != null ? restoredPlan.toMap() : null);
        resumeEventData.put("mode", checkpoint.getMode());
        resumeEventData.put("runState", checkpoint.getRunState());
        resumeEventData.put("hasPendingConfirmations", checkpoint.getPendingConfirmationIds() != null && !checkpoint.getPendingConfirmationIds().isEmpty());
        resumeEventData.put("checklistItemCount", checkpoint.getChecklistSnapshot() != null ? checkpoint.getChecklistSnapshot().size() : 0);
        resumeEventData.put("hasScopeContract", checkpoint.getScopeContractSnapshot() != null);
        AgentEventEmitter.emit(eventEmitter, "resumed", resumeEventData);

        // ===== 恢复 pendingConfirmations =====
        if (checkpoint.getPendingConfirmations() != null && !checkpoint.getPendingConfirmations().isEmpty()) {
            // Each saved confirmation is sent again under its own type string. Entries without a
            // string type are sent as tool_confirmation_required.
            for (Map<String, Object> confirmation : checkpoint.getPendingConfirmations()) {
                String confirmationType = (confirmation.get("type") instanceof String)
                    ? (String) confirmation.get("type")
                    : "tool_confirmation_required";
                AgentEventEmitter.emit(eventEmitter, confirmationType, confirmation);
            }
        }

        // ===== checklist 恢复（SessionState 批量回写已在 restoreSessionStateFromCheckpoint 中完成）=====
        if (checkpoint.getChecklistSnapshot() != null && !checkpoint.getChecklistSnapshot().isEmpty()) {
            // 向 UI 推送 checklist 状态（用于中断后状态可视化）
            AgentEventEmitter.emit(eventEmitter, "checklist_restored", Map.of(
                "checklist", checkpoint.getChecklistSnapshot()
            ));
        }

        // Resume execution
        return execute(sessionId, checkpoint.getGoal(), eventEmitter);
    }

    /**
     * 从 checkpoint 恢复执行（带用户输入）
     *
     * 恢复顺序: 用户输入注入 → sessionState → pendingConfirmations → checklist → 后续执行
     *
     * @param sessionId 会话 ID
     * @param checkpointId 检查点 ID
     * @param resumeInput 用户在澄清过程中输入的回退反馈
     * @param eventEmitter 事件发射器
     * @return ReActResult
     */
    public ReActResult resumeFromCheckpoint(String sessionId, String checkpointId,
                                            String resumeInput, Consumer<Map<String, Object>> eventEmitter) {
        // Same resume sequence as the overload without input, with one added step: non-blank input
        // is set as user feedback before the plan is restored.
        log.info("[AgentEngine] Resuming from checkpoint: {} for session: {} with resumeInput", checkpointId, sessionId);

        Checkpoint checkpoint = checkpointManager.loadCheckpoint(checkpointId);
        if (checkpoint == null) {
            return ReActResult.failure("Checkpoint not found: " + checkpointId, Collections.emptyList());
        }

        // 过期校验
        if (System.currentTimeMillis() - checkpoint.getTimestamp() > CHECKPOINT_TTL) {
            return ReActResult.failure("Checkpoint expired: " + checkpointId, Collections.emptyList());
        }

        // 恢复 AgentContext（含 plan + completedSteps）
        AgentContext context = executionContextBuilder != null
                ? executionContextBuilder.buildContext(sessionId)
                : new AgentContext();
        context.setGoal(checkpoint.getGoal());

        // ===== 注入用户回退反馈 =====
        if (resumeInput != null && !resumeInput.isBlank()) {
            // Blank or null input is ignored, so the context keeps whatever feedback the freshly
            // built context already had.
            context.setUserFeedback(resumeInput);
            log.info("[AgentEngine] Set resumeInput for session: {}", sessionId);
        }

        // 恢复 Plan
        ExecutionPlan restoredPlan = null;
        if (checkpoint.getPlanSnapshot() != null && !checkpoint.getPlanSnapshot().isEmpty()) {
            restoredPlan = ExecutionPlan.fromMap(checkpoint.getPlanSnapshot());
        }
        if (restoredPlan != null) {
            restoredPlan.setStatus("executing");
            context.setPlan(restoredPlan);
        }

        // 恢复已完成步骤到 context，供 ReActLoop 跳过
        context.put("restoredSteps", checkpoint.getCompletedSteps());
        context.put("resumedFromStep", checkpoint.getStepIndex());
        context.put("resumePrepared", true);

        // 将已完成步骤的关键结果注入 AgentContext 的 previousAnalysis
        String intermediateResultsSummary = checkpointManager.buildIntermediateResultsSummary(checkpoint.getCompletedSteps());
        if (intermediateResultsSummary != null) {
            context.put("previousAnalysis", intermediateResultsSummary);
        }

        // Save restored context to session so ReActLoop can read it
        state.putSessionContext(sessionId, context);

        // 一次性恢复 sessionState 字段
        checkpointManager.restoreSessionStateFromCheckpoint(sessionId, checkpoint, context);

        // Emit checkpoint resumed event (包含 resumeInput)
        // LinkedHashMap: values may be null
        Map<String, Object> resumeEventData = new LinkedHashMap<>();
        resumeEventData.put("checkpointId", checkpointId);
        resumeEventData.put("stepIndex", checkpoint.getStepIndex());
        resumeEventData.put("goal", checkpoint.getGoal());
        resumeEventData.put("restoredStepCount", checkpoint.getCompletedSteps() != null ? checkpoint.getCompletedSteps().size() : 0);
        resumeEventData.put("plan", restoredPlan != null ? restoredPlan.toMap() : null);
        resumeEventData.put("mode", checkpoint.getMode());
        resumeEventData.put("runState", checkpoint.getRunState());
        resumeEventData.put("hasPendingConfirmations", checkpoint.getPendingConfirmationIds() != null && !checkpoint.getPendingConfirmationIds().isEmpty());
        resumeEventData.put("checklistItemCount", checkpoint.getChecklistSnapshot() != null ? checkpoint.getChecklistSnapshot().size() : 0);
        resumeEventData.put("hasScopeContract", checkpoint.getScopeContractSnapshot() != null);
        // The raw input is echoed in the resumed event. It may be null here, which LinkedHashMap
        // allows.
        resumeEventData.put("resumeInput", resumeInput);
        AgentEventEmitter.emit(eventEmitter, "resumed", resumeEventData);

        // 恢复 pendingConfirmations
        if (checkpoint.getPendingConfirmations() != null && !checkpoint.getPendingConfirmations().isEmpty()) {
            for (Map<String, Object> confirmation : checkpoint.getPendingConfirmations()) {
                String confirmationType = (confirmation.get("type") instanceof String)
                    ? (String) confirmation.get("type")
                    : "tool_confirmation_required";
                AgentEventEmitter.emit(eventEmitter, confirmationType, confirmation);
            }
        }

        // 向 UI 推送 checklist 状态
        if (checkpoint.getChecklistSnapshot() != null && !checkpoint.getChecklistSnapshot().isEmpty()) {
            AgentEventEmitter.emit(eventEmitter, "checklist_restored", Map.of(
                "checklist", checkpoint.getChecklistSnapshot()
            ));
        }

        // Resume execution
        return execute(sessionId, checkpoint.getGoal(), eventEmitter);
    }

    /**
     * 列出会话的 checkpoints
     */
    public List<Map<String, Object>> getCheckpoints(String sessionId) {
        // Reads the checkpoints held in AgentSessionState, not the checkpoint manager, and
        // converts each to its map form.
        List<Checkpoint> checkpoints = state.getCheckpoints(sessionId);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Checkpoint cp : checkpoints) {
            result.add(cp.toMap());
        }
        return result;
    }

    // ============ Replan Support ============

    /**
     * 重新生成计划（用于 plan_revision）
     * 保留 context 和 sessionId
     */
    public ExecutionPlan replan(String sessionId, Consumer<Map<String, Object>> eventEmitter) {
        // Builds a new draft plan for the session's stored goal after a plan was rejected. Returns
        // null when there is no session or no goal.
        Session session = sessionManager.getSession(sessionId);
        if (session == null) {
            log.warn("[AgentEngine] Cannot replan: session not found: {}", sessionId);
            return null;
        }

        String goal = session.getGoal();
        if (goal == null || goal.isBlank()) {
            log.warn("[AgentEngine] Cannot replan: no goal in session: {}", sessionId);
            return null;
        }

        // Extract rejection reason from bridge metadata
        String rejectionReason = "";
        List<String> feedbackPoints = List.of();
        // Rejection reason and feedback points are read from bridgeMetadata.replanContext when it
        // is a map. A feedbackPoints value that is not a list is ignored.
        Map<String, Object> bridgeMetadata = session.getBridgeMetadata();
        if (bridgeMetadata != null && bridgeMetadata.get("replanContext") instanceof Map) {
            Map<String, Object> replanContext = (Map<String, Object>) bridgeMetadata.get("replanContext");
            rejectionReason = (String) replanContext.getOrDefault("rejectionReason", "");
            if (replanContext.get("feedbackPoints") instanceof List) {
                feedbackPoints = (List<String>) replanContext.get("feedbackPoints");
            }
        }

        log.info("[AgentEngine] Replanning for session: {}, reason: {}, feedback: {}",
                sessionId, rejectionReason, feedbackPoints);

        // Build enhanced goal with feedback context
        String enhancedGoal = goal;
        // Example: goal "Q", reason "too broad", points ["a","b"] gives "Q", a blank line, "用户反馈:
        // too broad", then a line "需要关注的问题: a; b".
        if (rejectionReason != null && !rejectionReason.isBlank()) {
            enhancedGoal = goal + "\n\n用户反馈: " + rejectionReason;
        }
        if (feedbackPoints != null && !feedbackPoints.isEmpty()) {
            enhancedGoal = enhancedGoal + "\n需要关注的问题: " + String.join("; ", feedbackPoints);
        }

        // Emit replan started event
        AgentEventEmitter.emit(eventEmitter, "replan_started", Map.of(
                "reason", rejectionReason != null ? rejectionReason : "",
                "feedbackPoints", feedbackPoints != null ? feedbackPoints : List.of()));

        // Resolve execution context
        try {
            // The enhanced goal, not the stored one, drives planning, so the feedback text is part
            // of what the planners see.
            AgentContext context = executionContextBuilder.resolveExecutionContext(sessionId);
            context.setGoal(enhancedGoal);

            // Generate new plan
            ExecutionPlan newPlan = createDraftPlan(context, enhancedGoal, eventEmitter);
            if (newPlan == null) {
                newPlan = genericPlanBuilder.buildFallbackPlan(enhancedGoal);
            }

            // The new plan is saved as a draft with the session's existing checklist, then its
            // steps are sent to the client.
            if (newPlan != null) {
                // Persist the new plan as draft
                sessionManager.setDraftPlan(sessionId, newPlan, session.getChecklist());

                // Emit plan event for frontend
                planOptimizer.emitPlanSteps(eventEmitter, newPlan);

                log.info("[AgentEngine] Replan completed for session: {}", sessionId);
            }

            return newPlan;

        } catch (Exception e) {
            log.error("[AgentEngine] Replan failed for session: {}", sessionId, e);
            // Any exception during planning is logged, reported as a replan_failed event, and
            // turned into a null return.
            AgentEventEmitter.emit(eventEmitter, "replan_failed", Map.of("error", e.getMessage()));
            return null;
        }
    }

    public void evictSessionRuntimeState(String sessionId) {
        // A null or blank id is ignored. Otherwise all runtime state held for the session in
        // AgentSessionState is evicted.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        state.evictAll(sessionId);
    }

    // ============ Chat (对外API) ============

    public String chat(String sessionId, String message, Consumer<Map<String, Object>> eventEmitter) {
        // Without a chat service a fixed message asking the user to configure the AI API is
        // returned instead of a reply.
        return chatService != null ? chatService.chat(sessionId, message, eventEmitter, null)
                : "请先在设置中配置 AI API。";
    }

    public String chat(String sessionId, String message,
                       Consumer<Map<String, Object>> eventEmitter,
                       FastRequestRouter.FastRouteDecision preResolved) {
        return chatService != null
                ? chatService.chat(sessionId, message, eventEmitter, preResolved)
                : "请先在设置中配置 AI API。";
    }

    // ============ 其他对外 API ============

    /**
     * 中断执行
     */
    public void interrupt(String sessionId) {
        // Acts only on a loop currently registered by a running execute call. With no active loop
        // this does nothing and logs nothing.
        ReActLoop loop = state.getActiveLoop(sessionId);
        if (loop != null) {
            loop.abort();
            log.info("[AgentEngine] Interrupted session: {}", sessionId);
        }
    }

    /**
     * 检查是否有活动循环
     */
    public boolean hasActiveLoop(String sessionId) {
        return state.containsActiveLoop(sessionId);
    }

    /**
     * 请求暂停执行（等待 plan 编辑）
     */
    public void requestPauseForPlanEdit(String sessionId) {
        // Asks the running loop to pause. With no active loop only a warning is logged.
        ReActLoop loop = state.getActiveLoop(sessionId);
        if (loop != null) {
            loop.requestPause();
            log.info("[AgentEngine] Pause requested for plan edit, session: {}", sessionId);
        } else {
            log.warn("[AgentEngine] No active loop for pause request, session: {}", sessionId);
        }
    }

    /**
     * 注入用户消息到正在执行的 ReActLoop
     */
    public void injectMessage(String sessionId, String message) {
        // The message reaches only a running loop. Otherwise it is lost, apart from a warning.
        ReActLoop loop = state.getActiveLoop(sessionId);
        if (loop != null) {
            loop.injectUserMessage(message);
            log.info("[AgentEngine] Injected user message to session: {}", sessionId);
        } else {
            // No active loop: the message is dropped
            log.warn("[AgentEngine] No active loop for session: {}", sessionId);
        }
    }

    /**
     * 检查是否已配置
     */
    public boolean isConfigured() {
        return llmClient.isConfigured();
    }

    // ============ Plan Generation ============

    /**
     * 生成计划（不发射事件）
     */
    private ExecutionPlan generatePlan(String goal, AgentContext context) {
        return planGenerator != null ? planGenerator.generatePlan(goal, context, null) : null;
    }

    private ExecutionPlan generatePlan(String goal, AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        return planGenerator != null ? planGenerator.generatePlan(goal, context, eventEmitter) : null;
    }

    /**
     * Package-private so it can be reached from the same package. Null means no combined result,
     * and prepareDraftPlan then falls back to the separate steps.
     */
    DraftPlanPreparation prepareDraftPlanCombined(String sessionId, String goal,
            AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        return planGenerator != null
                ? planGenerator.prepareDraftPlanCombined(sessionId, goal, context, eventEmitter)
                : null;
    }

    // ============ Fast Request Router ============

    /**
     * 评估 goal 是否匹配 Fast Request Route，返回决策结果。
     */
    public FastRequestRouter.FastRouteDecision resolveFastRoute(String sessionId, String goal) {
        // The context stays null for a blank session id or when building it throws. The router is
        // then called with a null context.
        AgentContext context = null;
        if (sessionId != null && !sessionId.isBlank()) {
            try {
                context = executionContextBuilder != null
                        ? executionContextBuilder.buildContext(sessionId)
                        : new AgentContext();
            } catch (Exception e) {
                log.debug("[AgentEngine] Failed to build fast-route context for session {}: {}",
                        sessionId, e.getMessage());
            }
        }
        // Without a router the decision is none with reason "no-router".
        return fastRequestRouter != null
                ? fastRequestRouter.route(goal, context)
                : FastRequestRouter.FastRouteDecision.none("no-router");
    }

    /**
     * 为快速路由创建 AgentContext，解析失败时回退为空 context。
     */
    public AgentContext createFastRouteContext(String sessionId, String goal,
                                               Consumer<Map<String, Object>> eventEmitter) {
        AgentContext context;
        try {
            // A failure to resolve the context is logged at debug level and replaced with an empty
            // context carrying only the session id.
            context = executionContextBuilder.resolveExecutionContext(sessionId);
        } catch (Exception e) {
            log.debug("[AgentEngine] Failed to resolve execution context for fast route, fallback to empty context: {}",
                    e.getMessage());
            context = new AgentContext();
            context.setSessionId(sessionId);
        }
        context.setSessionType("agent");
        context.setGoal(goal);
        context.setEventEmitter(eventEmitter);
        // The default checker is bound to the thread that calls this method:
        // Thread.currentThread() is evaluated when the reference is created, so it reports that
        // thread's interrupt flag.
        if (context.get("interruptChecker") == null) {
            context.put("interruptChecker", (AgentToolService.InterruptChecker) Thread.currentThread()::isInterrupted);
        }
        return context;
    }

    /**
     * 语义包简单查询快速路径：用户选中语义包 + 简单查询意图时，
     * 构建简单直查计划（委托给 SemanticPlanRouter）。
     */
    private ExecutionPlan tryBuildSemanticSimpleDirectPlan(String goal, AgentContext context,
            Consumer<Map<String, Object>> eventEmitter) {
        // Returns null without a semantic plan router. Callers treat null as a miss and move on to
        // the next planning option.
        return semanticPlanRouter != null
                ? semanticPlanRouter.tryBuildSemanticSimpleDirectPlan(goal, context, eventEmitter)
                : null;
    }

    /**
     * 语义包确定性路径：构建确定性执行计划，跳过 LLM 规划调用
     * （委托给 SemanticPlanRouter）。
     *
     * @return ExecutionPlan（命中） 或 null（未命中，应由调用者降级到 LLM）
     */
    private ExecutionPlan tryBuildDeterministicSemanticPlan(String goal, AgentContext context,
            Consumer<Map<String, Object>> eventEmitter) {
        return semanticPlanRouter != null
                ? semanticPlanRouter.tryBuildDeterministicSemanticPlan(goal, context, eventEmitter)
                : null;
    }

    /**
     * 提取最新的用户消息内容（去掉已知反馈前缀）
     * 用于注入到 AgentContext.userFeedback
     */
    private String extractLatestUserFeedback(List<Map<String, Object>> messages) {
        // Scans from the newest message back and returns the first user message with non-blank
        // content. Blank ones are passed over, so an older message may be used. One leading
        // bracketed tag is stripped. Example: "[plan_revision] add filter" becomes "add filter".
        if (messages == null || messages.isEmpty()) return null;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Map<String, Object> message = messages.get(i);
            if (message == null || !"user".equals(String.valueOf(message.get("role")))) continue;
            Object contentObj = message.get("content");
            String content = contentObj != null ? String.valueOf(contentObj) : null;
            if (content != null && !content.isBlank()) {
                // Strip known feedback prefixes
                return content.replaceFirst("^\\[(acceptance_rejected|confirmation_rejected|plan_rejected|plan_revision|clarification|goal_updated)]\\s*", "").trim();
            }
        }
        return null;
    }

    // ============ Checkpoint: 外部阶段触发接口 ============

    /**
     * 外部触发的阶段 Checkpoint 保存
     */
    public void savePhaseCheckpoint(String sessionId, String phase) {
        // Lets callers outside execute record a phase checkpoint. Does nothing without a
        // checkpoint manager.
        if (checkpointManager != null) {
            checkpointManager.savePhaseCheckpoint(sessionId, phase);
        }
    }

    /**
     * 获取最新的可恢复 checkpointId
     */
    public String getLastCheckpointId(String sessionId) {
        return checkpointManager != null ? checkpointManager.getLastCheckpointId(sessionId) : null;
    }

    // ============ Ambiguity Gateway (Bridge 前置消歧) ============

    /**
     * 暴露消歧判断
     *
     * @return true = 明确请求，跳过消歧; false = 需要消歧（或无 PlanOptimizer）
     */
    public boolean shouldSkipClarification(String goal, AgentContext context) {
        // False when no plan optimizer is present, which callers read as needing clarification.
        return planOptimizer != null && planOptimizer.shouldSkipClarification(goal, context);
    }

    /**
     * 从 steps 构建 ExecutionPlan
     */
    public ExecutionPlan buildPlanFromSteps(String goal, List<Map<String, Object>> stepsData, AgentContext context) {
        // Returns null without a plan optimizer.
        return planOptimizer != null ? planOptimizer.buildPlanFromSteps(goal, stepsData, context) : null;
    }

    /**
     * 公开 enrichPlanningContext 给 Bridge 路径使用
     */
    public void enrichPlanningContext(String goal, AgentContext context) {
        if (planOptimizer != null) {
            planOptimizer.enrichPlanningContext(goal, context);
        }
    }

    /**
     * Generate a generic plan skeleton from TaskProfile (delegated to GenericPlanBuilder).
     *
     * @param goal   user request
     * @param context AgentContext with TaskProfile
     * @return a generic ExecutionPlan, or null if not eligible
     */
    public ExecutionPlan buildGenericProfilePlanIfEligible(String goal, AgentContext context) {
        // Returns null without a generic plan builder, the same as when the goal is not eligible.
        return genericPlanBuilder != null ? genericPlanBuilder.buildGenericProfilePlanIfEligible(goal, context) : null;
    }

    // ============ Checklist Update Methods (delegated to ChecklistSyncService) ============

    /**
     * 从步骤结果更新 checklist 进度
     */
    public void updateChecklistFromStep(String sessionId, int stepIndex, boolean success,
                                        Map<String, Object> stepData, Consumer<Map<String, Object>> eventEmitter) {
        // The public checklist updaters do nothing without a ChecklistSyncService. The execute
        // forwarder calls the service directly.
        if (checklistSyncService != null) {
            checklistSyncService.updateChecklistFromStep(sessionId, stepIndex, success, stepData, eventEmitter);
        }
    }

    /**
     * 从自动跳过的步骤更新 checklist 进度
     */
    public void updateChecklistFromAutoSkippedStep(String sessionId, Map<String, Object> stepData,
                                                   Consumer<Map<String, Object>> eventEmitter) {
        if (checklistSyncService != null) {
            checklistSyncService.updateChecklistFromAutoSkippedStep(sessionId, stepData, eventEmitter);
        }
    }

    /**
     * 自动跳过步骤后，重新发射更新后的 plan，使 plan panel 实时更新。
     */
    public void emitUpdatedPlanAfterAutoSkip(String sessionId, AgentContext context,
                                              Consumer<Map<String, Object>> eventEmitter) {
        if (checklistSyncService != null) {
            checklistSyncService.emitUpdatedPlanAfterAutoSkip(sessionId, context, eventEmitter);
        }
    }

    // ============ AgentContext Re-build ============

    /**
     * 解析会话的执行上下文（无 ExecutionContextBuilder 时返回空 AgentContext）。
     *
     * @param sessionId 会话 ID
     * @return 解析得到的 AgentContext
     */
    public AgentContext resolveExecutionContext(String sessionId) {
        // Without a context builder an empty AgentContext is returned, with no session data.
        return executionContextBuilder != null
                ? executionContextBuilder.resolveExecutionContext(sessionId)
                : new AgentContext();
    }

    private String buildSessionArchiveManifest(String sessionId) {
        // Builds a short text index of what the workspace has archived for the session:
        // query-result refs, plan versions and messages. The model can then fetch details with the
        // archive tools named at the end.
        if (workspaceService == null || sessionId == null || sessionId.isBlank()) {
            return null;
        }
        try {
            List<Map<String, Object>> refs = workspaceService.listSessionQueryResultRefs(sessionId);
            int qrCount = refs != null ? refs.size() : 0;
            int msgCount = 0;
            int planVerCount = 0;
            // Failures while reading messages or plan versions leave that count at zero, so a
            // missing archive part does not stop the manifest.
            try {
                msgCount = workspaceService.loadSessionMessages(sessionId).size();
            } catch (Exception ignored) {
                // May not exist yet
            }
            try {
                planVerCount = workspaceService.loadSessionPlanVersions(sessionId).size();
            } catch (Exception ignored) {
                // May not exist yet
            }
            // Returns null when nothing is archived, so execute leaves archiveManifest unset.
            if (qrCount == 0 && msgCount == 0 && planVerCount == 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("[Archived Session Data]\n");
            if (qrCount > 0) {
                sb.append("queryResults=").append(qrCount).append(" (refs: ");
                // At most 10 refs are listed. Example: with 12 refs the line shows the first 10
                // followed by an ellipsis, and the count still says 12.
                int shown = Math.min(qrCount, 10);
                for (int i = 0; i < shown; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(refs.get(i).get("ref"));
                }
                if (qrCount > shown) sb.append(", …");
                sb.append(")\n");
            }
            if (planVerCount > 0) {
                sb.append("planVersions=").append(planVerCount).append('\n');
            }
            if (msgCount > 0) {
                sb.append("messages=").append(msgCount).append('\n');
            }
            sb.append("Use listSessionArchive / readSessionArchive / grepSessionArchive to fetch details.");
            return sb.toString();
        } catch (Exception e) {
            // Any other failure, such as listing refs, is logged at debug level and yields null,
            // so execution goes on without a manifest.
            log.debug("[AgentEngine] buildSessionArchiveManifest failed: {}", e.getMessage());
            return null;
        }
    }

}
