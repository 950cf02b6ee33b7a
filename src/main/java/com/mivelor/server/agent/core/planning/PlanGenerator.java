/*
 * Turns a user goal into an ExecutionPlan by prompting the configured LLM and parsing the JSON it
 * replies with, or decides that the goal needs clarification first. generatePlan sends the plan
 * prompt and collects either the streamed chunks or a single reply. PlanStepFactory then pulls out
 * the "steps" array and PlanOptimizer builds the plan, to which timings are attached. When
 * streaming and full parsing fails, steps are rebuilt from individual step objects instead.
 * prepareDraftPlanCombined uses one call that yields either a clarification request or a draft
 * plan, while analyzeGoalCompleteness only asks whether the goal is ready. The three LLM-backed
 * methods return null when the client is not configured or an exception is caught, so callers must
 * treat null as "nothing produced".
 */
package com.mivelor.server.agent.core.planning;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.PromptManager;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.llm.LLMClient;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 计划生成器
 */
@Component
public class PlanGenerator {
    
    private static final Logger log = LoggerFactory.getLogger(PlanGenerator.class);
    
    /**
     * All collaborators come in through the constructor; planStepFactory and
     * executionContextBuilder are null-checked where they are used, so those two may be absent.
     */
    private final LLMClient llmClient;
    private final PromptManager promptManager;
    private final AgentAdvancedConfig advancedConfig;
    private final PlanOptimizer planOptimizer;
    private final PlanStepFactory planStepFactory;
    private final ExecutionContextBuilder executionContextBuilder;
    
    public PlanGenerator(
            LLMClient llmClient,
            PromptManager promptManager,
            AgentAdvancedConfig advancedConfig,
            PlanOptimizer planOptimizer,
            PlanStepFactory planStepFactory,
            ExecutionContextBuilder executionContextBuilder) {
        this.llmClient = llmClient;
        this.promptManager = promptManager;
        this.advancedConfig = advancedConfig;
        this.planOptimizer = planOptimizer;
        this.planStepFactory = planStepFactory;
        this.executionContextBuilder = executionContextBuilder;
    }
    
    /**
     * 生成执行计划（带流式输出）
     */
    public ExecutionPlan generatePlan(String goal, AgentContext context, Consumer<Map<String, Object>> eventEmitter) {
        // Start of the whole planning run, so totalMs covers prompt building, the LLM call and
        // parsing, not just the model.
        long planStartMs = System.currentTimeMillis();
        boolean semanticAlreadyAttempted = context != null
            && (context.get("semanticHintSnapshot") != null || context.getSemanticPath() != null);
        // Returns before any event is emitted, so a listener sees nothing when no model is
        // configured.
        if (!llmClient.isConfigured()) {
            return null;
        }

        try {
            planOptimizer.emitPlanningThought(eventEmitter, "正在生成执行计划，请稍候…");

            String prompt = promptManager.buildPlanPrompt(goal, context);
            // The step timeout is configured in seconds and converted here, so 60 becomes 60000
            // ms.
            int timeoutMs = advancedConfig.getStepTimeout() * 1000;
            LLMClient.RequestOptions planOptions = LLMClient.RequestOptions.of(
                    advancedConfig.getPlanMaxTokens(),
                    advancedConfig.getTemperature()
            ).withGroup(LLMClient.RequestGroup.AGENT_PLAN)
                    .withTimeout(timeoutMs);

            // A non-null emitter selects streaming, but the emitter only receives the planning
            // thought and the finished steps, never the raw chunks.
            if (eventEmitter != null) {
                // 使用流式输出生成计划
                StringBuilder fullResponse = new StringBuilder();

                long llmStartMs = System.currentTimeMillis();
                llmClient.chatStream(promptManager.getPlanSystemPrompt(context), prompt, chunk -> {
                    // Chunks carrying the "[reasoning]" prefix and null chunks are kept out of the
                    // buffer, so only the answer text reaches the JSON parser.
                    if (chunk != null && !chunk.startsWith("[reasoning]")) {
                        fullResponse.append(chunk);
                    }
                }, planOptions);
                // Measures only the stream call, so totalMs minus llmPlanMs is the local overhead
                // of prompting and parsing.
                long llmPlanMs = System.currentTimeMillis() - llmStartMs;

                // 解析完整响应
                ExecutionPlan finalPlan = parsePlanResponse(fullResponse.toString(), goal, context);
                if (finalPlan != null) {
                    // 发送完整计划
                    planOptimizer.emitPlanSteps(eventEmitter, finalPlan);
                    // deterministicHit is always false here because the plan came from the LLM;
                    // Map.of gives an immutable map and would reject a null value.
                    finalPlan.setTimings(Map.of(
                        "totalMs", System.currentTimeMillis() - planStartMs,
                        "deterministicHit", Boolean.valueOf(false),
                        "llmPlanMs", llmPlanMs
                    ));
                    return finalPlan;
                }

                // When the reply is not a complete plan object, for example cut off mid-array, the
                // regex scan can still recover each finished step object.
                List<ExecutionPlan.PlanStep> fallbackSteps = planStepFactory.parsePartialSteps(fullResponse.toString());
                if (fallbackSteps != null && !fallbackSteps.isEmpty()) {
                    // This plan bypasses PlanOptimizer: it gets a time-based id, status
                    // "planning", and steps holding only id, description and tool.
                    ExecutionPlan fallbackPlan = new ExecutionPlan();
                    fallbackPlan.setId("plan-" + System.currentTimeMillis());
                    fallbackPlan.setGoal(goal);
                    fallbackPlan.setStatus("planning");
                    fallbackPlan.setSteps(fallbackSteps);

                    // 发送计划步骤事件
                    planOptimizer.emitPlanSteps(eventEmitter, fallbackPlan);
                    fallbackPlan.setTimings(Map.of(
                            "totalMs", System.currentTimeMillis() - planStartMs,
                            "deterministicHit", Boolean.valueOf(false),
                            "llmPlanMs", llmPlanMs
                    ));
                    return fallbackPlan;
                }

                // Neither full nor partial parsing yielded a step.
                return null;
            } else {
                // 非流式生成计划
                long llmStartMs = System.currentTimeMillis();
                // The non-streaming branch has no partial-step fallback, and a null plan is
                // returned without timings.
                String response = llmClient.chat(promptManager.getPlanSystemPrompt(context), prompt, planOptions);
                long llmPlanMs = System.currentTimeMillis() - llmStartMs;
                ExecutionPlan plan = parsePlanResponse(response, goal, context);
                if (plan != null) {
                    plan.setTimings(Map.of(
                            "totalMs", System.currentTimeMillis() - planStartMs,
                            "deterministicHit", Boolean.valueOf(false),
                            "llmPlanMs", llmPlanMs
                    ));
                }
                return plan;
            }

        } catch (Exception e) {
            // Any failure, including an LLM timeout, is logged by message only and turned into
            // null.
            log.warn("[PlanGenerator] Failed to generate plan: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Asks one LLM question that decides both whether clarification is needed and what the draft
     * steps are; this always uses a blocking chat call, even when an emitter is given.
     */
    public DraftPlanPreparation prepareDraftPlanCombined(String sessionId,
                                                         String goal,
                                                         AgentContext context,
                                                         Consumer<Map<String, Object>> eventEmitter) {
        if (!llmClient.isConfigured()) {
            return null;
        }
        try {
            // Must run before the prompt is built, because the prompt is assembled from the
            // context this call enriches.
            planOptimizer.enrichPlanningContext(goal, context);
            planOptimizer.emitPlanningThought(eventEmitter, "正在生成执行计划，请稍候…");
            String prompt = promptManager.buildPlanDecisionPrompt(goal, context);
            int timeoutMs = advancedConfig.getStepTimeout() * 1000;
            String response = llmClient.chat(
                promptManager.getPlanDecisionSystemPrompt(context),
                prompt,
                LLMClient.RequestOptions.withMaxTokens(advancedConfig.getPlanMaxTokens()).withTimeout(timeoutMs)
            );
            return parseDraftPreparationResponse(sessionId, goal, context, response, eventEmitter);
        } catch (Exception e) {
            // Returning null here lets the caller choose a different route to a plan or
            // clarification.
            log.warn("[PlanGenerator] Combined clarification+plan generation failed, fallback to legacy path: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Chooses the outcome from the reply: {"ready":false} gives a clarification even if steps
     * exist; no "ready" with a clarification object and no steps also gives one; no steps
     * otherwise gives null; any remaining case with steps builds a plan.
     */
    private DraftPlanPreparation parseDraftPreparationResponse(String sessionId,
                                                               String goal,
                                                               AgentContext context,
                                                               String response,
                                                               Consumer<Map<String, Object>> eventEmitter) {
        String json = AgentUtils.extractJson(response);
        if (json == null) {
            return null;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> parsed = mapper.readValue(json, Map.class);
            // A non-Boolean "ready", such as the string "false", is treated as missing.
            Boolean ready = parsed.get("ready") instanceof Boolean ? (Boolean) parsed.get("ready") : null;
            Map<String, Object> clarification = parsed.get("clarification") instanceof Map
                ? (Map<String, Object>) parsed.get("clarification")
                : null;
            // A "steps" value that is not a JSON array counts as empty.
            List<Map<String, Object>> stepsData = parsed.get("steps") instanceof List
                ? (List<Map<String, Object>>) parsed.get("steps")
                : Collections.emptyList();

            boolean shouldClarify = Boolean.FALSE.equals(ready)
                || (ready == null && clarification != null && stepsData.isEmpty());
            if (shouldClarify) {
                return DraftPlanPreparation.withClarification(
                    buildClarificationFromCombined(sessionId, goal, parsed, clarification)
                );
            }

            if (stepsData.isEmpty()) {
                return null;
            }

            // Sent before buildPlanFromSteps runs, so it goes out even when that call then yields
            // null.
            AgentEventEmitter.emit(eventEmitter, "mode_changed", Map.of(
                "mode", "plan",
                "runState", "planning",
                "planApprovalStatus", "draft"
            ));
            ExecutionPlan plan = planOptimizer.buildPlanFromSteps(goal, stepsData, context);
            if (plan == null) {
                return null;
            }
            // The step events, unlike the mode event, are only sent when there is a listener.
            if (eventEmitter != null) {
                planOptimizer.emitPlanSteps(eventEmitter, plan);
            }
            return DraftPlanPreparation.withPlan(plan);
        } catch (Exception e) {
            log.warn("[PlanGenerator] Failed to parse combined draft preparation response: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Each text field prefers the nested clarification object, then the top-level key, then a
     * fixed default; e.g. a nested "question" of null with a top-level "question" of "Which
     * dataset?" yields "Which dataset?".
     */
    private Map<String, Object> buildClarificationFromCombined(String sessionId,
                                                               String goal,
                                                               Map<String, Object> parsed,
                                                               Map<String, Object> clarification) {
        Map<String, Object> request = new LinkedHashMap<>();
        // The id is unique per session only down to the millisecond.
        request.put("id", sessionId + "-clarification-" + System.currentTimeMillis());
        request.put("question", clarification != null && clarification.get("question") != null
            ? clarification.get("question")
            : parsed.getOrDefault("question", "请补充更多任务细节"));
        request.put("reason", clarification != null && clarification.get("reason") != null
            ? clarification.get("reason")
            : parsed.getOrDefault("reason", "目标描述不够明确"));
        request.put("contextSummary", goal);
        // When a clarification object exists only its options are considered, and any non-list
        // falls back to the three default options.
        Object options = clarification != null ? clarification.get("options") : parsed.get("options");
        request.put("options", options instanceof List ? options : List.of("补充分析目标", "补充数据范围", "补充预期产物"));
        return request;
    }

    /**
     * 评估用户意图完整度
     * 在创建执行计划之前，先判断用户输入是否包含足够信息
     * 若缺少关键信息，返回澄清请求
     * 
     * @param sessionId 会话ID
     * @param goal 用户输入
     * @return 如果需要澄清返回Map，否则返回null
     */
    public Map<String, Object> analyzeGoalCompleteness(String sessionId, String goal) {
        // Returns null both when no clarification is needed and on any failure, so planning
        // proceeds in either case.
        if (!llmClient.isConfigured()) {
            return null;
        }

        try {
            // Without a context builder, a bare context holding only the session id is used for
            // the prompt.
            AgentContext context = executionContextBuilder != null
                ? executionContextBuilder.resolveExecutionContext(sessionId)
                : buildContextFallback(sessionId);
            String prompt = promptManager.buildClarificationAnalysisPrompt(goal, context);
            int timeoutMs = advancedConfig.getStepTimeout() * 1000;
            // Uses the clarification token cap rather than the plan cap, with no temperature or
            // request group set.
            String response = llmClient.chat(
                "你是一个需求分析助手，负责判断用户输入是否需要补充信息。请严格按要求返回 JSON。",
                prompt,
                LLMClient.RequestOptions.withMaxTokens(advancedConfig.getClarifyMaxTokens()).withTimeout(timeoutMs)
            );

            String json = AgentUtils.extractJson(response);
            if (json == null) {
                return null;
            }

            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> analysis = mapper.readValue(json, Map.class);
            // A missing or non-Boolean "ready" counts as ready, so an unclear reply never blocks
            // planning.
            boolean ready = analysis.get("ready") instanceof Boolean ? (Boolean) analysis.get("ready") : true;
            if (ready) {
                return null;
            }

            Map<String, Object> clarification = new LinkedHashMap<>();
            clarification.put("id", sessionId + "-clarification-" + System.currentTimeMillis());
            clarification.put("question", analysis.getOrDefault("question", "请补充更多任务细节"));
            clarification.put("reason", analysis.getOrDefault("reason", "目标描述不够明确"));
            clarification.put("contextSummary", goal);
            Object options = analysis.get("options");
            clarification.put("options", options instanceof List ? options : List.of("补充分析目标", "补充数据范围", "补充预期产物"));
            return clarification;
        } catch (Exception e) {
            log.warn("[PlanGenerator] Goal completeness analysis failed, proceeding without clarification: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Builds a clarification with fixed text and no LLM call, in the same key layout as the
     * LLM-derived ones so consumers can treat them alike.
     */
    public Map<String, Object> createClarificationRequest(String sessionId, String goal) {
        Map<String, Object> clarification = new LinkedHashMap<>();
        clarification.put("id", sessionId + "-clarification-" + System.currentTimeMillis());
        clarification.put("question", "请补充本次 Agent 任务的目标、范围或预期产物");
        clarification.put("reason", "任务描述为空或信息不足，无法生成可审批计划");
        clarification.put("contextSummary", goal);
        clarification.put("options", List.of("补充分析目标", "补充需要修改的范围", "补充预期产物"));
        return clarification;
    }
    
    /**
     * 解析计划响应
     * 用于 LLM 生成完整计划后的解析
     * 
     * @param response LLM 响应文本
     * @param goal 原始目标
     * @param context 执行上下文
     * @return 解析后的执行计划，解析失败返回 null
     */
    private ExecutionPlan parsePlanResponse(String response, String goal, AgentContext context) {
        // Null when the factory is absent or the reply lacks a "steps" array; an empty array is
        // still passed on to buildPlanFromSteps.
        List<Map<String, Object>> stepsData = planStepFactory != null
            ? planStepFactory.extractPlanStepsFromResponse(response)
            : null;
        if (stepsData == null) {
            return null;
        }
        return planOptimizer.buildPlanFromSteps(goal, stepsData, context);
    }

    /**
     * Carries only the session id, so the prompt built from it has no other session state.
     */
    private com.mivelor.server.agent.core.AgentContext buildContextFallback(String sessionId) {
        AgentContext context = new AgentContext();
        context.setSessionId(sessionId);
        return context;
    }

}
