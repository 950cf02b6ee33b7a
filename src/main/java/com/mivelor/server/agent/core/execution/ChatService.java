package com.mivelor.server.agent.core.execution;

import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.FeatureFlagsMergeHelper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.FastRequestRouter;
import com.mivelor.server.agent.core.context.ExecutionContextBuilder;
import com.mivelor.server.agent.core.planning.PlanOptimizer;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.memory.MemoryManager;
import com.mivelor.server.agent.session.Session;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.dto.ConversationRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Simple conversation mode and session feature flag merging.
 * </p>
 * <p>
 * This service owns four categories of chat and configuration logic:
 * <ul>
 *   <li><b>Simple chat:</b> direct LLM interaction without ReAct planning
 *       (used for quick Q&amp;A and conversational mode)</li>
 *   <li><b>Fast route handling:</b> fast-path routing for usage guidance and skill
 *       listing requests that do not require the full ReAct scheduling cycle</li>
 *   <li><b>Simple query detection:</b> heuristic classification of whether a goal
 *       is a simple data query (table listing, schema viewing) that can be
 *       handled without full agent planning</li>
 *   <li><b>Feature flag merging:</b> session-level override merging on top of
 *       the global {@link AgentFeatureFlags}</li>
 * </ul>
 * <p>
 * Session-scoped conversation state is kept in the {@link AgentSessionState}
 * passed via DI.
 * </p>
 */
@Component
public class ChatService {

    private static final Logger log = LoggerFactory.getLogger(ChatService.class);

    private final LLMClient llmClient;
    private final SkillRegistry skillRegistry;
    private final SessionManager sessionManager;
    private final MemoryManager memoryManager;
    private final FastRequestRouter fastRequestRouter;
    private final ExecutionContextBuilder executionContextBuilder;
    private final AgentSessionState state;
    private final PlanOptimizer planOptimizer;

    public ChatService(
            LLMClient llmClient,
            SkillRegistry skillRegistry,
            SessionManager sessionManager,
            MemoryManager memoryManager,
            FastRequestRouter fastRequestRouter,
            ExecutionContextBuilder executionContextBuilder,
            AgentSessionState state,
            PlanOptimizer planOptimizer) {
        this.llmClient = llmClient;
        this.skillRegistry = skillRegistry;
        this.sessionManager = sessionManager;
        this.memoryManager = memoryManager;
        this.fastRequestRouter = fastRequestRouter;
        this.executionContextBuilder = executionContextBuilder;
        this.state = state;
        this.planOptimizer = planOptimizer;
    }

    // ===== Simple chat =====

    /**
     * Simple conversation mode — directly uses LLM to respond.
     * Supports two paths: fast route meta-answers and plain LLM chat.
     *
     * @param sessionId    the session ID
     * @param message      the user message
     * @param eventEmitter callback for streaming events (thought, assistant_message, complete, error)
     * @param preResolved  pre-resolved fast route decision (null = perform routing internally)
     * @return the assistant's response text
     */
    public String chat(String sessionId, String message, Consumer<Map<String, Object>> eventEmitter,
                       FastRequestRouter.FastRouteDecision preResolved) {
        log.info("[ChatService] Chat message for session: {}", sessionId);

        ConversationRecord conversation = initConversationRecord(sessionId, message);
        conversation.setType("chat");
        // Registers the in-flight conversation. The finally block removes it on every path,
        // including early returns and failures.
        state.putConversation(sessionId, conversation);

        try {
            // Fast route: handle meta queries (usage guide, skill list) without full agent planning
            FastRequestRouter.FastRouteDecision chatRouteDecision = preResolved != null
                    ? preResolved
                    : fastRequestRouter != null ? fastRequestRouter.route(message, null) : null;
            if (chatRouteDecision != null && chatRouteDecision.isMetaRoute()) {
                String thoughtText = switch (chatRouteDecision.getKind()) {
                    case USAGE_GUIDE -> "正在整理使用说明...";
                    case SKILL_LIST -> "正在整理可调用能力列表...";
                    default -> "正在整理能力说明...";
                };
                AgentEventEmitter.emit(eventEmitter, "thought", Map.of("content", thoughtText));
                String response = buildDirectChatResponse(chatRouteDecision.getKind());
                // Duration is 0 because no LLM call is made on this path.
                finalizeChatConversation(sessionId, message, conversation, response, 0L);
                AgentEventEmitter.emit(eventEmitter, "assistant_message", Map.of("content", response));
                AgentEventEmitter.emit(eventEmitter, "complete", Map.of("success", true, "result", response));
                return response;
            }

            // Checked only after the fast route, so meta answers work without an LLM configured.
            // This early return emits no events and neither finalizes nor fails the record.
            if (!llmClient.isConfigured()) {
                return "请先在设置中配置 AI API。";
            }

            AgentEventEmitter.emit(eventEmitter, "thought", Map.of("content", "正在分析您的问题..."));

            // Build context
            AgentContext context = executionContextBuilder != null
                    ? executionContextBuilder.buildContext(sessionId)
                    : buildContextFallback(sessionId);

            String memoryContext = memoryManager.buildContextPrompt(message);

            // Build system prompt
            String systemPrompt = buildChatSystemPrompt(context, memoryContext);

            // Duration covers only the LLM call, not context or prompt building.
            long startTime = System.currentTimeMillis();
            String response = llmClient.chat(systemPrompt, message,
                    LLMClient.RequestOptions.withTimeoutOnly(resolveAgentLlmTimeoutMs()));

            finalizeChatConversation(sessionId, message, conversation, response,
                    System.currentTimeMillis() - startTime);

            AgentEventEmitter.emit(eventEmitter, "assistant_message", Map.of("content", response));
            AgentEventEmitter.emit(eventEmitter, "complete", Map.of("success", true, "result", response));
            return response;

        } catch (Exception e) {
            log.error("[ChatService] Chat failed", e);
            // A failure marks the record failed and emits "error" instead of "complete". If
            // finalizing throws after setting "completed", this overwrites the status with
            // "failed".
            conversation.setStatus("failed");
            String errorMessage = AgentUtils.safeErrorMessage(e.getMessage(), null, "未知错误");
            AgentEventEmitter.emit(eventEmitter, "error", Map.of("error", errorMessage));
            return "抱歉，处理您的请求时发生错误: " + errorMessage;
        } finally {
            state.removeConversation(sessionId);
        }
    }

    private void finalizeChatConversation(
            String sessionId,
            String userMessage,
            ConversationRecord conversation,
            String response,
            long duration) {
        // The record is updated before the session and memory writes, so a later exception in
        // those writes still reaches the catch with the record already filled.
        conversation.setAssistantMessage(response);
        conversation.setDuration(duration);
        conversation.setUpdatedAt(System.currentTimeMillis());
        conversation.setStatus("completed");

        // Save to session
        sessionManager.addMessage(sessionId, "assistant", response);

        // Extract memories
        memoryManager.extractAndSaveMemory(sessionId, userMessage, response);
    }

    private String buildDirectChatResponse(FastRequestRouter.FastRouteKind kind) {
        if (kind == FastRequestRouter.FastRouteKind.USAGE_GUIDE) {
            return """
                    我是 MaxMan，MaxQuery Studio 的智能数据分析助手。
                    你可以这样使用我：
                    1. 只生成 SQL：告诉我表名、指标、时间范围和输出字段，我可以直接生成或优化 MaxCompute SQL。
                    2. 直接执行并分析：告诉我想看的数据、分析目标和范围，我可以读取表结构、执行查询并总结结果。
                    3. 继续产出图表或报告：我可以基于查询结果继续生成图表、报告和结论建议。
                    我目前支持的核心能力包括：查询 MaxCompute 数据、生成和优化 SQL、查看表结构和分区、复用 SQL 知识库、生成图表和分析报告。
                    如果你现在要开始，可以直接发：
                    - 基于 dws_order_day 统计近7天订单量，只生成 SQL
                    - 查询 dws_campaign_day_summary 最近30天 ROI 趋势，并给出分析结论
                    """;
        }
        if (kind == FastRequestRouter.FastRouteKind.SKILL_LIST) {
            return buildDynamicSkillListResponse();
        }
        return """
                我是 MaxMan，MaxQuery Studio 的智能数据分析助手。
                我主要可以：
                1. 查询和分析 MaxCompute 数据；
                2. 生成、优化和解释 SQL；
                3. 查看项目、表结构、字段、分区和统计信息；
                4. 复用 SQL 知识库与已有查询片段；
                5. 基于查询结果生成图表、报告和结论建议。
                如果你要我直接开始，告诉我表名、业务目标、时间范围，以及希望"只生成 SQL"还是"直接执行并分析结果"即可。
                """;
    }

    private String buildDynamicSkillListResponse() {
        // Without a router, definitions keep registry order.
        List<Map<String, Object>> sortedDefinitions = fastRequestRouter != null
                ? fastRequestRouter.sortSkillDefinitions(skillRegistry.getSkillDefinitions())
                : new ArrayList<>(skillRegistry.getSkillDefinitions());
        if (sortedDefinitions.isEmpty()) {
            return """
                    我是 MaxMan，当前没有检测到可用的 skill。
                    你仍然可以直接描述目标，我会尽量通过常规 Agent 流程帮助你完成。
                    """;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("我是 MaxMan，当前可直接调用的 skill 包括：\n");
        for (Map<String, Object> definition : sortedDefinitions) {
            // A definition without a map under "function" is treated as empty and then skipped for
            // its blank name.
            Map<String, Object> function = definition.get("function") instanceof Map<?, ?> functionMap
                    ? (Map<String, Object>) functionMap : Collections.emptyMap();
            String name = function.get("name") != null ? String.valueOf(function.get("name")) : "";
            String description = function.get("description") != null ? String.valueOf(function.get("description")) : "";
            // Entries without a name are skipped. The description is optional and only appended
            // when non-blank.
            if (name.isBlank()) {
                continue;
            }
            sb.append("- ").append(name);
            if (!description.isBlank()) {
                sb.append("：").append(description);
            }
            sb.append("\n");
        }
        sb.append("\n你可以直接说\"看看可以查询哪些表\"、\"查询 dwd_order_day 的表结构\"或\"执行这条 SQL: select ...\"，我会优先走快速直达路径。");
        return sb.toString();
    }

    private String buildChatSystemPrompt(AgentContext context, String memoryContext) {
        StringBuilder sb = new StringBuilder();
        sb.append("你是 MaxMan，MaxQuery Studio 的智能数据分析助手。\n\n");
        sb.append("你的能力:\n");
        sb.append("- 查询和分析 MaxCompute 数据\n");
        sb.append("- 生成和优化 SQL 查询\n");
        sb.append("- 解释数据和业务指标\n");
        sb.append("- 创建数据报告和可视化建议\n\n");

        if (memoryContext != null && !memoryContext.isBlank()) {
            sb.append(memoryContext).append("\n");
        }

        // Null project or table is omitted, so a fallback context adds neither line.
        if (context.getProjectName() != null) {
            sb.append("当前项目: ").append(context.getProjectName()).append("\n");
        }
        if (context.getActiveTable() != null) {
            sb.append("当前表: ").append(context.getActiveTable()).append("\n");
        }

        sb.append("\n请用中文回答。如果需要生成 SQL，请用 ```sql ``` 代码块包裹。");
        return sb.toString();
    }

    // ===== Simple query detection =====

    /**
     * Determines if the goal is a simple query that can be handled without full agent planning.
     * Simple queries are typically about viewing/listing data (e.g., "查看表数据", "显示表结构").
     */
    public boolean isSimpleQuery(String goal, AgentContext context) {
        if (goal == null) {
            return false;
        }

        // English patterns below are matched on lowercase. toLowerCase uses the default locale.
        String lower = goal.toLowerCase();

        // Check for chart generation requests with existing query results.
        // In this case the query results already exist, so we can treat it as a simple task.
        if (lower.contains("生成") && lower.contains("图表")) {
            // If query results already exist, no planning is needed
            Object prevResults = context.get("previousQueryResults");
            if (prevResults instanceof List && !((List<?>) prevResults).isEmpty()) {
                log.info("[ChatService] Chart generation with existing data detected, treating as simple task");
                return true;
            }
        }

        // Check goal type
        boolean isQuery = lower.matches(".*(查看|查询|显示|列出|获取|预览).*(表|数据|记录|结构|分区).*")
                || lower.matches(".*show.*table.*")
                || lower.matches(".*list.*table.*")
                || lower.matches(".*get.*schema.*");

        // Check complexity indicators
        boolean isComplex = lower.contains("分析")
                || lower.contains("对比")
                || lower.contains("报告")
                || lower.contains("趋势")
                || lower.contains("统计")
                || lower.contains("优化")
                || (lower.contains("生成") && lower.contains("图表"));

        return isQuery && !isComplex;
    }

    // ===== Config helpers =====

    /**
     * Resolves the LLM timeout configured for the agent.
     *
     * @return the timeout in milliseconds
     */
    public int resolveAgentLlmTimeoutMs() {
        // The fallback is 120000 ms, which is two minutes, when no context builder is present.
        return executionContextBuilder != null ? executionContextBuilder.resolveAgentLlmTimeoutMs() : 120000;
    }

    /**
     * Merges session-level feature flag overrides on top of the global feature flags.
     *
     * @param sessionId       the session ID
     * @param globalFlags     the global feature flags
     * @return merged feature flags
     */
    public AgentFeatureFlags mergeSessionFeatureFlags(String sessionId, AgentFeatureFlags globalFlags) {
        // Null global flags return null rather than defaults.
        if (globalFlags == null) {
            return null;
        }
        if (sessionManager == null) {
            return globalFlags;
        }
        // The looked-up session is passed to the merge as-is.
        Session session = sessionManager.getSession(sessionId);
        return FeatureFlagsMergeHelper.merge(globalFlags, session);
    }

    // ===== Conversation initialization =====

    private ConversationRecord initConversationRecord(String sessionId, String message) {
        ConversationRecord conversation = new ConversationRecord();
        // The id is the session id plus the current millis. Two records for one session in the
        // same millisecond share an id.
        conversation.setId(sessionId + "-" + System.currentTimeMillis());
        conversation.setUserMessage(message);
        conversation.setCreatedAt(System.currentTimeMillis());
        return conversation;
    }

    /**
     * This context carries only the session id, so the chat prompt gets no project or table lines.
     */
    private AgentContext buildContextFallback(String sessionId) {
        AgentContext context = new AgentContext();
        context.setSessionId(sessionId);
        return context;
    }

}
