/*
 * Defines the contract a chat-completion backend fulfils, in four call styles: blocking chat,
 * async chat returning a CompletableFuture, streaming through a chunk consumer or a StreamHandler,
 * and tool calling that returns a ChatCompletionResponse. Most PromptEnvelope overloads have
 * default bodies that reduce to the String-prompt methods through getPlainText. RequestOptions
 * travels with each call and holds the per-request settings. The nested DTOs mirror the tools and
 * tool-call shapes of the chat completions format.
 */
package com.mivelor.server.agent.llm;

import com.mivelor.server.agent.core.PromptEnvelope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * LLM 客户端接口（OpenAI 兼容的 chat completions 语义）。
 *
 * <p>OpenAICompatibleClient 是 HTTP 实现，FailoverLLMClient 在其外层加重试与熔断。
 * chatWithMetadata 为默认方法：FailoverLLMClient 不覆盖它们，经包装器调用时落到 chat 上。</p>
 */
public interface LLMClient {

    /**
     * What counts as configured is left to each implementation; no default method here calls it.
     */
    boolean isConfigured();

    String getModelName();

    boolean supportsStreamingToolCalls();

    // ========== Chat ==========

    String chat(String systemPrompt, String userMessage);

    String chat(String systemPrompt, String userMessage, RequestOptions options);

    /**
     * Each message is a flat map of strings, so nested structures such as tool calls cannot be
     * written in this form.
     */
    String chat(String systemPrompt, List<Map<String, String>> messages);

    String chat(String systemPrompt, List<Map<String, String>> messages, RequestOptions options);

    /**
     * Goes through chatWithMetadata rather than chat, so an implementation's override for
     * envelopes is used here too. Only the content is kept, and a null response gives null.
     */
    default String chat(PromptEnvelope systemPrompt, String userMessage, RequestOptions options) {
        ChatCompletionResponse response = chatWithMetadata(systemPrompt, userMessage, options);
        return response != null ? response.getContent() : null;
    }

    /**
     * Content only; token usage, model and finish reason stay unset unless the implementation
     * overrides this.
     */
    default ChatCompletionResponse chatWithMetadata(String systemPrompt, String userMessage, RequestOptions options) {
        return new ChatCompletionResponse(chat(systemPrompt, userMessage, options));
    }

    /**
     * The envelope is sent as its plain text.
     */
    default ChatCompletionResponse chatWithMetadata(PromptEnvelope systemPrompt, String userMessage, RequestOptions options) {
        // A null envelope becomes a null system prompt rather than a NullPointerException; the two
        // envelope chatWithTools defaults follow the same rule.
        String plain = systemPrompt != null ? systemPrompt.getPlainText() : null;
        return new ChatCompletionResponse(chat(plain, userMessage, options));
    }

    // ========== Async ==========

    CompletableFuture<String> chatAsync(String systemPrompt, String userMessage);

    CompletableFuture<String> chatAsync(String systemPrompt, String userMessage, RequestOptions options);

    CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages);

    CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages, RequestOptions options);

    // ========== Stream ==========

    void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk);

    void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk, RequestOptions options);

    void chatStreamWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools, StreamHandler handler);

    void chatStreamWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools,
                             StreamHandler handler, RequestOptions options);

    /**
     * This streaming envelope overload has no default body, unlike the envelope chatWithTools
     * overloads, so each implementation decides itself how to send the envelope.
     */
    void chatStreamWithTools(PromptEnvelope systemPrompt, String userMessage, List<ToolDefinition> tools,
                             StreamHandler handler, RequestOptions options);

    // ========== Tool calling ==========

    ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools);

    ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools,
                                         RequestOptions options);

    ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages,
                                         List<ToolDefinition> tools);

    ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages,
                                         List<ToolDefinition> tools, RequestOptions options);

    /**
     * The envelope is sent as its plain text.
     */
    default ChatCompletionResponse chatWithTools(PromptEnvelope systemPrompt, String userMessage,
                                                 List<ToolDefinition> tools) {
        // Passes no options, so the three-argument String overload applies whatever the
        // implementation does for a call without them.
        return chatWithTools(systemPrompt != null ? systemPrompt.getPlainText() : null, userMessage, tools);
    }

    default ChatCompletionResponse chatWithTools(PromptEnvelope systemPrompt, String userMessage,
                                                 List<ToolDefinition> tools, RequestOptions options) {
        // Keeps the caller's options unchanged; only the system prompt is reduced to plain text.
        return chatWithTools(systemPrompt != null ? systemPrompt.getPlainText() : null, userMessage, tools, options);
    }

    // ========== Nested types ==========

    /**
     * 请求分组：FailoverLLMClient 按组独立计数失败、冷却与熔断。
     */
    enum RequestGroup {
        /**
         * A request belongs to a group only when its options name one; see requestGroup in
         * RequestOptions.
         */
        AGENT_PLAN,
        AGENT_THOUGHT,
        VERIFIER,
        TOOL_CALL,
        SEMANTIC_ENHANCEMENT
    }

    /**
     * 单次请求参数。不可变：每个 with 方法返回修改了一个字段的副本。null 字段表示不发送、用客户端默认值。
     */
    final class RequestOptions {

        /**
         * AUTO is the default on every path: the field initializer, the public constructor and the
         * static withThinkingBudget all turn a missing mode into AUTO.
         */
        public enum ThinkingMode {
            AUTO,
            FORCE_ON,
            FORCE_OFF
        }

        /**
         * tool_choice of a tools request: auto, none, required, or one named function.
         */
        public static final class ToolChoice {
            public enum Type { AUTO, NONE, REQUIRED, NAMED }

            private final Type type;
            private final String toolName;

            /**
             * Private, so only the four factories create instances; toolName is set only by named
             * and stays null for the others.
             */
            private ToolChoice(Type type, String toolName) {
                this.type = type;
                this.toolName = toolName;
            }

            public static ToolChoice auto() { return new ToolChoice(Type.AUTO, null); }
            public static ToolChoice none() { return new ToolChoice(Type.NONE, null); }
            public static ToolChoice required() { return new ToolChoice(Type.REQUIRED, null); }
            public static ToolChoice named(String toolName) { return new ToolChoice(Type.NAMED, toolName); }

            public Type getType() { return type; }
            public String getToolName() { return toolName; }
        }

        /**
         * enhancementMode is the only primitive flag besides the defaulted thinkingMode, so it
         * reads false rather than null when unset.
         */
        private Integer maxTokens;
        private Double temperature;
        private Integer timeoutMs;
        private boolean enhancementMode;
        /**
         * Starts null in every factory except withRequestGroup; withGroup on a copy is the other
         * way to set it.
         */
        private RequestGroup requestGroup;
        private Integer reasoningBudgetTokens;
        /**
         * Initialized here because the private constructor sets nothing, so options built by the
         * factories start with AUTO.
         */
        private ThinkingMode thinkingMode = ThinkingMode.AUTO;
        private Double topP;
        private Double frequencyPenalty;
        private Double presencePenalty;
        private Integer seed;
        private List<String> stop;
        private Map<String, Object> responseFormat;
        private Integer topK;
        private Double repetitionPenalty;
        private ToolChoice toolChoice;

        /**
         * Used by the static factories, which fill in only the fields they name and leave the rest
         * at their defaults.
         */
        private RequestOptions() {
        }

        /**
         * A null mode counts as AUTO.
         */
        public RequestOptions(Integer maxTokens, Double temperature, Integer timeoutMs, boolean enhancementMode,
                              RequestGroup requestGroup, Integer reasoningBudgetTokens, ThinkingMode thinkingMode) {
            this.maxTokens = maxTokens;
            this.temperature = temperature;
            this.timeoutMs = timeoutMs;
            this.enhancementMode = enhancementMode;
            this.requestGroup = requestGroup;
            this.reasoningBudgetTokens = reasoningBudgetTokens;
            // For example, passing null for thinkingMode yields the same options as passing AUTO.
            this.thinkingMode = thinkingMode != null ? thinkingMode : ThinkingMode.AUTO;
        }

        /**
         * Every wither starts from this copy, so a field that is not copied here would be lost by
         * every wither. The stop list and the response format map are shared by reference with the
         * original.
         */
        private RequestOptions copy() {
            RequestOptions c = new RequestOptions(maxTokens, temperature, timeoutMs, enhancementMode,
                    requestGroup, reasoningBudgetTokens, thinkingMode);
            c.topP = topP;
            c.frequencyPenalty = frequencyPenalty;
            c.presencePenalty = presencePenalty;
            c.seed = seed;
            c.stop = stop;
            c.responseFormat = responseFormat;
            c.topK = topK;
            c.repetitionPenalty = repetitionPenalty;
            c.toolChoice = toolChoice;
            return c;
        }

        // ---- factories ----

        public static RequestOptions of(int maxTokens, double temperature) {
            // Each factory starts from blank options; for example, of(512, 0.2) leaves timeout,
            // group and thinking budget unset and thinkingMode at AUTO.
            RequestOptions o = new RequestOptions();
            o.maxTokens = maxTokens;
            o.temperature = temperature;
            return o;
        }

        public static RequestOptions withMaxTokens(int maxTokens) {
            RequestOptions o = new RequestOptions();
            o.maxTokens = maxTokens;
            return o;
        }

        public static RequestOptions withTimeoutOnly(int timeoutMs) {
            RequestOptions o = new RequestOptions();
            o.timeoutMs = timeoutMs;
            return o;
        }

        public static RequestOptions withMaxTokensAndTimeout(int maxTokens, int timeoutMs) {
            RequestOptions o = new RequestOptions();
            o.maxTokens = maxTokens;
            o.timeoutMs = timeoutMs;
            return o;
        }

        /**
         * Enhancement mode with no timeout: the client then waits its long enhancement read
         * timeout.
         */
        public static RequestOptions forEnhancement() {
            RequestOptions o = new RequestOptions();
            o.enhancementMode = true;
            return o;
        }

        public static RequestOptions forEnhancement(int maxTokens, double temperature, int timeoutMs) {
            // Starts from forEnhancement so the enhancement flag is set, then adds the three
            // limits on top.
            RequestOptions o = forEnhancement();
            o.maxTokens = maxTokens;
            o.temperature = temperature;
            o.timeoutMs = timeoutMs;
            return o;
        }

        public static RequestOptions withRequestGroup(RequestGroup group) {
            RequestOptions o = new RequestOptions();
            o.requestGroup = group;
            return o;
        }

        /**
         * Starts from blank options, unlike the instance withThinkingBudget(int), which keeps
         * every other field, including the mode.
         */
        public static RequestOptions withThinkingBudget(int budgetTokens, ThinkingMode mode) {
            RequestOptions o = new RequestOptions();
            o.reasoningBudgetTokens = budgetTokens;
            o.thinkingMode = mode != null ? mode : ThinkingMode.AUTO;
            return o;
        }

        // ---- withers ----

        public RequestOptions withGroup(RequestGroup group) {
            // The original is never changed, so one base options object can be reused to derive
            // several requests.
            RequestOptions c = copy();
            c.requestGroup = group;
            return c;
        }

        public RequestOptions withTimeout(int timeoutMs) {
            RequestOptions c = copy();
            c.timeoutMs = timeoutMs;
            return c;
        }

        /**
         * The map is copied, so later changes to the caller's map do not reach this request.
         */
        public RequestOptions withResponseFormat(Map<String, Object> responseFormat) {
            RequestOptions c = copy();
            c.responseFormat = responseFormat != null ? new LinkedHashMap<>(responseFormat) : null;
            return c;
        }

        /**
         * Keeps the current thinking mode.
         */
        public RequestOptions withThinkingBudget(int budgetTokens) {
            RequestOptions c = copy();
            c.reasoningBudgetTokens = budgetTokens;
            return c;
        }

        public RequestOptions withToolChoice(ToolChoice toolChoice) {
            // Replaces any earlier tool choice; passing null makes the field unset again.
            RequestOptions c = copy();
            c.toolChoice = toolChoice;
            return c;
        }

        // ---- getters ----

        public Integer getMaxTokens() { return maxTokens; }
        public Double getTemperature() { return temperature; }
        public Integer getTimeoutMs() { return timeoutMs; }
        public boolean isEnhancementMode() { return enhancementMode; }
        public RequestGroup getRequestGroup() { return requestGroup; }
        public Integer getReasoningBudgetTokens() { return reasoningBudgetTokens; }
        public ThinkingMode getThinkingMode() { return thinkingMode; }
        public Double getTopP() { return topP; }
        public Double getFrequencyPenalty() { return frequencyPenalty; }
        public Double getPresencePenalty() { return presencePenalty; }
        public Integer getSeed() { return seed; }
        public List<String> getStop() { return stop; }
        public Map<String, Object> getResponseFormat() { return responseFormat; }
        public Integer getTopK() { return topK; }
        public Double getRepetitionPenalty() { return repetitionPenalty; }
        public ToolChoice getToolChoice() { return toolChoice; }
    }

    /**
     * 一次补全的结果：文本、可选的推理内容、工具调用与 token 用量。
     */
    class ChatCompletionResponse {
        private String content;
        private String finishReason;
        /**
         * finishReason and providerFinishReason are separate fields, both set by the
         * implementation; nothing here derives one from the other.
         */
        private String providerFinishReason;
        private String model;
        private String reasoningContent;
        /**
         * The token counters are primitives and read 0 when the implementation does not fill them.
         */
        private int promptTokens;
        private int completionTokens;
        private int cachedPromptTokens;
        private int cacheCreationInputTokens;
        /**
         * Never null after construction or setToolCalls, which copies the list and replaces null
         * with an empty one.
         */
        private List<ToolCall> toolCalls = new ArrayList<>();

        public ChatCompletionResponse() {
        }

        public ChatCompletionResponse(String content) {
            this.content = content;
        }

        /**
         * Goes through setToolCalls, so the caller's list is copied rather than shared.
         */
        public ChatCompletionResponse(String content, List<ToolCall> toolCalls) {
            this.content = content;
            setToolCalls(toolCalls);
        }

        public boolean hasToolCalls() {
            // An empty list is the normal way to have no tool calls; the null check also covers a
            // subclass that bypasses the setter.
            return toolCalls != null && !toolCalls.isEmpty();
        }

        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        public String getFinishReason() { return finishReason; }
        public void setFinishReason(String finishReason) { this.finishReason = finishReason; }
        public String getProviderFinishReason() { return providerFinishReason; }
        public void setProviderFinishReason(String providerFinishReason) { this.providerFinishReason = providerFinishReason; }
        public String getModel() { return model; }
        public void setModel(String model) { this.model = model; }
        public String getReasoningContent() { return reasoningContent; }
        public void setReasoningContent(String reasoningContent) { this.reasoningContent = reasoningContent; }
        public int getPromptTokens() { return promptTokens; }
        public void setPromptTokens(int promptTokens) { this.promptTokens = promptTokens; }
        public int getCompletionTokens() { return completionTokens; }
        public void setCompletionTokens(int completionTokens) { this.completionTokens = completionTokens; }
        public int getCachedPromptTokens() { return cachedPromptTokens; }
        public void setCachedPromptTokens(int cachedPromptTokens) { this.cachedPromptTokens = cachedPromptTokens; }
        public int getCacheCreationInputTokens() { return cacheCreationInputTokens; }
        public void setCacheCreationInputTokens(int cacheCreationInputTokens) { this.cacheCreationInputTokens = cacheCreationInputTokens; }
        public List<ToolCall> getToolCalls() { return toolCalls; }
        public void setToolCalls(List<ToolCall> toolCalls) {
            this.toolCalls = toolCalls != null ? new ArrayList<>(toolCalls) : new ArrayList<>();
        }
    }

    /**
     * OpenAI 格式的工具调用：id、type（"function"）与 function{name, arguments(JSON 字符串)}。
     */
    class ToolCall {
        private String id;
        /**
         * Defaults to function, so a call built without setType still reports that type.
         */
        private String type = "function";
        private FunctionCall function;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public FunctionCall getFunction() { return function; }
        public void setFunction(FunctionCall function) { this.function = function; }

        public static class FunctionCall {
            private String name;
            /**
             * The raw argument text as received; nothing here parses or checks it.
             */
            private String arguments;

            public String getName() { return name; }
            public void setName(String name) { this.name = name; }
            public String getArguments() { return arguments; }
            public void setArguments(String arguments) { this.arguments = arguments; }
        }
    }

    /**
     * 提供给模型的工具定义（OpenAI tools 格式）：type "function" 加 name、description 与 JSON Schema 参数。
     */
    class ToolDefinition {
        /**
         * Final and fixed to function; only the function definition varies.
         */
        private final String type = "function";
        private final FunctionDefinition function;

        public ToolDefinition(String name, String description, Map<String, Object> parameters) {
            this.function = new FunctionDefinition(name, description, parameters);
        }

        public String getType() { return type; }
        public FunctionDefinition getFunction() { return function; }

        public static class FunctionDefinition {
            private final String name;
            private final String description;
            private final Map<String, Object> parameters;

            public FunctionDefinition(String name, String description, Map<String, Object> parameters) {
                this.name = name;
                this.description = description;
                // The parameters map is stored as passed, not copied, so later changes to the
                // caller's schema map show through.
                this.parameters = parameters;
            }

            public String getName() { return name; }
            public String getDescription() { return description; }
            public Map<String, Object> getParameters() { return parameters; }
        }
    }

    /**
     * 流式工具调用的回调。文本、推理、工具调用的开始/参数增量/结束与完整调用、用量，最后 onComplete 或 onError。
     */
    interface StreamHandler {
        void onTextDelta(String delta);

        /**
         * A no-op by default, so a handler that ignores reasoning text does not need to implement
         * it.
         */
        default void onThinkingDelta(String delta) {
        }

        void onToolUseStart(String toolName, String toolUseId);

        void onToolUseInputDelta(String delta);

        /**
         * The client reports which call a fragment belongs to; handlers that track one call at a
         * time get the fragment only.
         */
        default void onToolUseInputDelta(String toolUseId, String delta) {
            // For example, a call with "call_1" and the fragment {"a" reaches the one-argument
            // method as {"a" alone, and the id is dropped.
            onToolUseInputDelta(delta);
        }

        void onToolUseEnd(String toolUseId);

        void onCompleteToolCall(ToolCall toolCall);

        /**
         * A no-op by default, so usage reports are ignored unless a handler overrides this.
         */
        default void onUsage(int promptTokens, int completionTokens, int cachedPromptTokens) {
        }

        default void onUsage(int promptTokens, int completionTokens, int cachedPromptTokens, int cacheCreationInputTokens) {
            // Drops cacheCreationInputTokens before calling the three-argument form, so a handler
            // that needs that count must override this four-argument method.
            onUsage(promptTokens, completionTokens, cachedPromptTokens);
        }

        void onComplete(String finishReason);

        void onError(Exception e);
    }
}
