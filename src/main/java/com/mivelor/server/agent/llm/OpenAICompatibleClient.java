/*
 * Sends chat requests to the endpoint described by the active AIConfigSnapshot in blocking,
 * asynchronous and streaming forms, and turns the JSON replies into text, ChatCompletionResponse
 * objects or StreamHandler callbacks. Each entry point reads a fresh snapshot, resolves a read
 * timeout, and builds its body through buildRequestBodyFromSnapshot, which adds sampling controls,
 * thinking flags, system prompt, messages and tools according to a RequestLane. Blocking and async
 * calls share one HttpClient; streaming calls use RestTemplates cached per read timeout and parse
 * SSE "data: " lines. Tool streams assemble tool_call fragments in per-index builders, then report
 * the finished calls before onComplete or onError.
 */
package com.mivelor.server.agent.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.agent.core.PromptEnvelope;
import com.mivelor.server.agent.core.SystemPromptSection;
import com.mivelor.server.service.AIConfigService;
import com.mivelor.server.service.AIConfigSnapshot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * OpenAI 兼容客户端
 */
public class OpenAICompatibleClient implements LLMClient {

    private static final Logger log = LoggerFactory.getLogger(OpenAICompatibleClient.class);

    /**
     * Connect timeout shared by the HttpClient built in the constructor and by every RestTemplate
     * request factory in getOrCreateRestTemplate, so blocking and streaming calls wait the same 10
     * s to connect.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10000;
    /**
     * Fallback read timeout, returned when options carry no timeout and are not in enhancement
     * mode, and the advanced step timeout is non-positive; it is also the value used when
     * advancedConfig is null.
     */
    private static final int DEFAULT_READ_TIMEOUT_MS = 60000;
    /**
     * Chosen by resolveReadTimeoutMs only when options are in enhancement mode and carry no
     * explicit timeout, giving such calls five minutes instead of the usual default.
     */
    private static final int ENHANCEMENT_READ_TIMEOUT_MS = 300000;
    /**
     * Compared with ==, so only the tenth unparseable SSE line in a single stream logs at warn;
     * lines one to nine and every line after the tenth go to trace.
     */
    private static final int SSE_PARSE_ERROR_WARN_THRESHOLD = 10;

    /**
     * Read on every call rather than cached, so a change to the active configuration applies to
     * the next request without rebuilding this client.
     */
    private final AIConfigService aiConfigService;
    /**
     * May be null; resolveReadTimeoutMs, resolveTemperature and hasAdvancedTemperatureOverride
     * each check for that before reading it.
     */
    private final AgentAdvancedConfig advancedConfig;
    private final ObjectMapper objectMapper;
    /**
     * Built once and reused by all non-streaming calls; each HttpRequest sets its own timeout, so
     * this client only fixes the connect timeout, redirect policy and preferred protocol.
     */
    private final HttpClient sharedHttpClient;

    /**
     * Per-call profile that drives defaults in buildRequestBodyFromSnapshot and
     * resolveTemperature: it picks enable_thinking when no budget or mode is given, picks the
     * temperature for isQwenDashScope configs, and FINAL_ANSWER caps max_tokens at 4096. Calls
     * that do not pass a lane use PLANNER; chatWithTools with options and the tool streams pick
     * PLANNER for a positive reasoning budget and TOOL_CALL otherwise.
     */
    public enum RequestLane {
        PLANNER,
        TOOL_CALL,
        VERIFIER,
        FINAL_ANSWER
    }

    /**
     * advancedConfig may be null and is handled downstream; the ObjectMapper is owned by this
     * instance and used for both request serialization and response parsing.
     */
    public OpenAICompatibleClient(AIConfigService aiConfigService, AgentAdvancedConfig advancedConfig) {
        this.aiConfigService = aiConfigService;
        this.advancedConfig = advancedConfig;
        this.objectMapper = new ObjectMapper();
        // HTTP/2 is only a preference; the JDK client negotiates down to HTTP/1.1 when the server
        // does not offer HTTP/2, and NORMAL redirects are followed except from HTTPS to HTTP.
        this.sharedHttpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(DEFAULT_CONNECT_TIMEOUT_MS))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .version(HttpClient.Version.HTTP_2)
                .build();
        log.info("[LLM] OpenAICompatibleClient initialized with shared HttpClient");
    }

    @Override
    public boolean isConfigured() {
        // Only checks that a snapshot exists and reports itself valid; no request is made, so a
        // wrong key or URL still shows as configured.
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        return snapshot != null && snapshot.isValid();
    }

    @Override
    public String getModelName() {
        AIConfigSnapshot snapshot = aiConfigService.getActiveConfigSnapshot();
        // Returns null rather than throwing when no snapshot is active, unlike the chat methods
        // which reject an unconfigured state.
        return snapshot != null ? snapshot.modelName() : null;
    }

    @Override
    public String chat(String systemPrompt, String userMessage) {
        List<Map<String, String>> messages = new ArrayList<>();
        // Wraps the single user turn as the only history entry; the system prompt is added later
        // by the body builder, not here.
        messages.add(Map.of("role", "user", "content", userMessage));
        return chat(systemPrompt, messages);
    }

    @Override
    public String chat(String systemPrompt, String userMessage, RequestOptions options) {
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "user", "content", userMessage));
        return chat(systemPrompt, messages, options);
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages) {
        return chat(systemPrompt, messages, null);
    }

    @Override
    public String chat(String systemPrompt, List<Map<String, String>> messages, RequestOptions options) {
        // Routes plain chat through the metadata path with the PLANNER lane and keeps only the
        // content; when the reply has no choices the content is the empty string.
        ChatCompletionResponse response = chatWithMetadata(systemPrompt, messages, options, RequestLane.PLANNER);
        return response.getContent();
    }

    @Override
    public ChatCompletionResponse chatWithMetadata(String systemPrompt, String userMessage, RequestOptions options) {
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "user", "content", userMessage));
        // Single-turn convenience that also defaults to PLANNER; use the four-argument overload to
        // choose another lane.
        return chatWithMetadata(systemPrompt, messages, options, RequestLane.PLANNER);
    }

    @Override
    public ChatCompletionResponse chatWithMetadata(PromptEnvelope systemPrompt, String userMessage, RequestOptions options) {
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "user", "content", userMessage));
        return chatWithMetadata(systemPrompt, messages, options, RequestLane.PLANNER);
    }

    /**
     * Envelope form of the blocking call: the system prompt comes from PromptEnvelope sections,
     * split into cached and uncached parts by the envelope body builder. A missing or invalid
     * config throws before the try block, so that message is not wrapped; anything thrown inside
     * the try, including the non-2xx exception below, is wrapped again, e.g. a 500 surfaces as
     * "LLM 调用失败: LLM 调用失败: 500".
     */
    public ChatCompletionResponse chatWithMetadata(PromptEnvelope systemPrompt, List<Map<String, String>> messages,
                                                   RequestOptions options, RequestLane lane) {
        AIConfigSnapshot config = aiConfigService.getActiveConfigSnapshot();
        if (config == null || !config.isValid()) {
            throw new RuntimeException("LLM 未配置，请先在设置中配置 AI API");
        }

        // Resolved before the try so that the same value bounds this request; see
        // resolveReadTimeoutMs for the order of sources.
        int timeoutMs = resolveReadTimeoutMs(options);
        long startTime = System.currentTimeMillis();
        // The request group is only echoed into log lines; it does not change the request.
        RequestGroup group = options != null ? options.getRequestGroup() : null;

        try {
            ObjectNode requestBody = buildRequestBodyFromSnapshot(config, systemPrompt, messages, false, null, options, lane);
            String requestBodyStr = objectMapper.writeValueAsString(requestBody);

            // The timeout set here bounds how long send waits for the response; the connect phase
            // is limited separately by the shared client.
            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .uri(URI.create(config.normalizedApiUrl()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + config.apiKey())
                    .timeout(Duration.ofMillis(timeoutMs))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBodyStr))
                    .build();

            HttpResponse<String> httpResponse = sharedHttpClient.send(httpRequest,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // A 2xx with a null body is treated as a failure too, because parseToolResponse cannot
            // read a null string.
            if (httpResponse.statusCode() < 200 || httpResponse.statusCode() >= 300 || httpResponse.body() == null) {
                log.error("[LLM] ChatWithMetadata(Envelope) failed: status={}, body={}",
                        httpResponse.statusCode(), httpResponse.body());
                throw new RuntimeException("LLM 调用失败: " + httpResponse.statusCode());
            }

            // parseToolResponse is used even without tools so that usage, cache token counts,
            // reasoning_content and any tool_calls are kept in the metadata.
            ChatCompletionResponse result = parseToolResponse(httpResponse.body());
            long costMs = System.currentTimeMillis() - startTime;
            log.info("[LLM] ChatWithMetadata(Envelope) success: lane={}, group={}, elapsed={}ms, tokens={}/{}, cached={}, cacheCreate={}",
                    lane, group, costMs, result.getPromptTokens(), result.getCompletionTokens(),
                    result.getCachedPromptTokens(), result.getCacheCreationInputTokens());
            return result;
        } catch (Exception e) {
            log.error("[LLM] ChatWithMetadata(Envelope) exception: {}", e.getMessage());
            throw new RuntimeException("LLM 调用失败: " + e.getMessage(), e);
        }
    }

    /**
     * String-prompt twin of the envelope method; the prompt may contain the dynamic boundary
     * marker, which the body builder either splits into cached and uncached system messages or
     * strips.
     */
    public ChatCompletionResponse chatWithMetadata(String systemPrompt, List<Map<String, String>> messages, RequestOptions options,
                                                   RequestLane lane) {
        AIConfigSnapshot config = aiConfigService.getActiveConfigSnapshot();
        if (config == null || !config.isValid()) {
            throw new RuntimeException("LLM 未配置，请先在设置中配置 AI API");
        }

        int timeoutMs = resolveReadTimeoutMs(options);
        long startTime = System.currentTimeMillis();
        RequestGroup group = options != null ? options.getRequestGroup() : null;

        try {
            ObjectNode requestBody = buildRequestBodyFromSnapshot(config, systemPrompt, messages, false, null, options, lane);
            String requestBodyStr = objectMapper.writeValueAsString(requestBody);

            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .uri(URI.create(config.normalizedApiUrl()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + config.apiKey())
                    .timeout(Duration.ofMillis(timeoutMs))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBodyStr))
                    .build();

            HttpResponse<String> httpResponse = sharedHttpClient.send(
                    httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // The error message carries only the status; the body is not logged on this path,
            // unlike chatWithTools with options, which appends it.
            if (httpResponse.statusCode() < 200 || httpResponse.statusCode() >= 300 || httpResponse.body() == null) {
                throw new RuntimeException("LLM API 返回错误: HTTP " + httpResponse.statusCode());
            }

            ChatCompletionResponse result = parseToolResponse(httpResponse.body());
            long costMs = System.currentTimeMillis() - startTime;
            log.info("[LLM] ChatWithMetadata success: lane={}, group={}, timeout={}ms, elapsed={}ms, model={}, tokens={}/{}",
                    lane, group, timeoutMs, costMs, config.modelName(),
                    result.getPromptTokens(), result.getCompletionTokens());
            return result;
        } catch (Exception e) {
            // Elapsed time here covers body building as well as the network call, because
            // startTime was taken before the try.
            long costMs = System.currentTimeMillis() - startTime;
            log.error("[LLM] ChatWithMetadata failed: lane={}, group={}, elapsed={}ms, error={}",
                    lane, group, costMs, e.getMessage());
            throw new RuntimeException("LLM 调用失败: " + e.getMessage(), e);
        }
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, String userMessage) {
        // Null options mean default timeout, default sampling and no request group.
        return chatAsync(systemPrompt, userMessage, null);
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, String userMessage, RequestOptions options) {
        // An unconfigured state is returned as an already-failed future instead of thrown, so
        // callers only need to handle failure on the future.
        AIConfigSnapshot config = aiConfigService.getActiveConfigSnapshot();
        if (config == null || !config.isValid()) {
            return CompletableFuture.failedFuture(new RuntimeException("LLM 未配置"));
        }

        int timeoutMs = resolveReadTimeoutMs(options);
        RequestGroup group = options != null ? options.getRequestGroup() : null;

        try {
            // Any exception while building the single-turn list or starting the request becomes a
            // failed future rather than escaping the method.
            List<Map<String, String>> messages = new ArrayList<>();
            messages.add(Map.of("role", "user", "content", userMessage));
            return sendAsyncRequest(config, systemPrompt, messages, options, timeoutMs, group);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages) {
        return chatAsync(systemPrompt, messages, null);
    }

    @Override
    public CompletableFuture<String> chatAsync(String systemPrompt, List<Map<String, String>> messages, RequestOptions options) {
        // Same contract as the single-message overload: configuration errors and build errors both
        // arrive as failed futures.
        AIConfigSnapshot config = aiConfigService.getActiveConfigSnapshot();
        if (config == null || !config.isValid()) {
            return CompletableFuture.failedFuture(new RuntimeException("LLM 未配置"));
        }

        int timeoutMs = resolveReadTimeoutMs(options);
        RequestGroup group = options != null ? options.getRequestGroup() : null;

        try {
            return sendAsyncRequest(config, systemPrompt, messages, options, timeoutMs, group);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Always builds a PLANNER-lane body through the six-argument builder and returns only the
     * first choice's content text, not usage or tool calls. The future fails if the request
     * timeout fires or if orTimeout expires, whichever comes first, both set to timeoutMs.
     */
    private CompletableFuture<String> sendAsyncRequest(AIConfigSnapshot config, String systemPrompt,
                                                       List<Map<String, String>> messages,
                                                       RequestOptions options, int timeoutMs,
                                                       RequestGroup group) {
        try {
            ObjectNode requestBody = buildRequestBodyFromSnapshot(config, systemPrompt, messages, false, null, options);
            String requestBodyStr = objectMapper.writeValueAsString(requestBody);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(config.normalizedApiUrl()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + config.apiKey())
                    .timeout(Duration.ofMillis(timeoutMs))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBodyStr))
                    .build();

            // Started after serialization, so the logged elapsed time measures only the
            // asynchronous exchange.
            long startTime = System.currentTimeMillis();

            // orTimeout completes the returned future exceptionally with a TimeoutException when
            // timeoutMs passes, independently of the HttpRequest timeout.
            return sharedHttpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .orTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .thenApply(response -> {
                        long costMs = System.currentTimeMillis() - startTime;
                        // A non-2xx status or null body throws inside thenApply, which turns the
                        // stage exceptional and routes it through the exceptionally handler below.
                        if (response.statusCode() >= 200 && response.statusCode() < 300 && response.body() != null) {
                            log.info("[LLM] Async chat success: group={}, timeout={}ms, elapsed={}ms, model={}",
                                    group, timeoutMs, costMs, config.modelName());
                            return parseResponseContent(response.body());
                        }
                        throw new RuntimeException("LLM API 返回错误: HTTP " + response.statusCode());
                    })
                    .exceptionally(ex -> {
                        long costMs = System.currentTimeMillis() - startTime;
                        log.error("[LLM] Async chat failed: group={}, elapsed={}ms, error={}", group, costMs, ex.getMessage());
                        throw new CompletionException("LLM 异步调用失败: " + ex.getMessage(), ex);
                    });
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk) {
        // Null options give the PLANNER-lane body and the default read timeout.
        chatStream(systemPrompt, userMessage, onChunk, null);
    }

    /**
     * Streams only content to a single Consumer: reasoning text is passed with a "[reasoning]"
     * prefix that the consumer must strip, and usage is only logged. Errors before or during the
     * exchange are thrown as RuntimeException; malformed lines inside the stream are counted and
     * skipped instead.
     */
    @Override
    public void chatStream(String systemPrompt, String userMessage, Consumer<String> onChunk, RequestOptions options) {
        AIConfigSnapshot config = aiConfigService.getActiveConfigSnapshot();
        if (config == null || !config.isValid()) {
            throw new RuntimeException("LLM 未配置");
        }

        // List.of makes the history immutable; the builder only reads it.
        List<Map<String, String>> messages = List.of(Map.of("role", "user", "content", userMessage));
        ObjectNode requestBody = buildRequestBodyFromSnapshot(config, systemPrompt, messages, true, null, options);
        int timeoutMs = resolveReadTimeoutMs(options);

        // Qwen-aware: 在 stream=true 下，开启 usage 上报（OpenAI-compatible stream_options）
        if (config.isQwenDashScope()) {
            // putObject replaces any stream_options node already on the body, so this is the only
            // stream option sent.
            requestBody.putObject("stream_options").put("include_usage", true);
            log.debug("[LLM] Qwen-aware: stream_options.include_usage=true (provider={})", config.modelName());
        }

        // SSE 解析进度追踪：累计解析错误达到阈值时 warn 一次，避免静默吞错何时上游返回了 HTML/非法 JSON
        int[] parseErrCount = {0};

        try {
            // Reuses a RestTemplate whose read timeout matches this call; see
            // getOrCreateRestTemplate.
            RestTemplate restTemplate = getOrCreateRestTemplate(timeoutMs);

            // With the default error handler, RestTemplate raises for 4xx and 5xx statuses before
            // the extractor runs, and those exceptions are rewrapped by the catch at the end of
            // this method.
            restTemplate.execute(
                    java.net.URI.create(config.normalizedApiUrl()),
                    HttpMethod.POST,
                    req -> {
                        req.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                        req.getHeaders().setBearerAuth(config.apiKey());
                        byte[] body = objectMapper.writeValueAsBytes(requestBody);
                        // Writes the serialized body straight to the request stream; the headers
                        // above must be set before this write.
                        req.getBody().write(body);
                    },
                    res -> {
                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(res.getBody(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Only lines with the exact "data: " prefix, including the space,
                                // carry payloads; event names, comments and blank separator lines
                                // fall through.
                                if (line.startsWith("data: ")) {
                                    // Six characters cover "data: "; trim removes trailing
                                    // whitespace and carriage returns so "[DONE]" compares equal.
                                    String data = line.substring(6).trim();
                                    // Stops reading at the sentinel even if the server sends more
                                    // lines; the reader is closed by the try-with-resources.
                                    if ("[DONE]".equals(data)) break;
                                    try {
                                        JsonNode chunk = objectMapper.readTree(data);
                                        JsonNode choices = chunk.path("choices");
                                        // Only the first choice is read; other choices in a chunk
                                        // are ignored.
                                        if (!choices.isMissingNode() && choices.isArray() && choices.size() > 0) {
                                            JsonNode deltaNode = choices.path(0).path("delta");
                                            // reasoning_content（thinking 内容）以 "[reasoning]" 前缀标记，与普通 content 流区分
                                            JsonNode reasoningDelta = deltaNode.path("reasoning_content");
                                            if (!reasoningDelta.isMissingNode() && !reasoningDelta.isNull()) {
                                                String reasoning = reasoningDelta.asText();
                                                if (!reasoning.isEmpty()) {
                                                    // Empty reasoning strings are dropped so the
                                                    // consumer never receives a bare "[reasoning]"
                                                    // prefix.
                                                    onChunk.accept("[reasoning]" + reasoning);
                                                }
                                            }
                                            // 普通 content（最终答案文本）
                                            JsonNode contentDelta = deltaNode.path("content");
                                            if (!contentDelta.isMissingNode() && !contentDelta.isNull()) {
                                                String delta = contentDelta.asText();
                                                if (!delta.isEmpty()) {
                                                    // Empty content deltas, common in role-only or
                                                    // finish chunks, are not forwarded.
                                                    onChunk.accept(delta);
                                                }
                                            }
                                        }
                                        // 尝试提取 usage（include_usage：在 data 中携带 usage 字段），仅记录日志
                                        JsonNode usageNode = objectMapper.readTree(data).path("usage");
                                        if (!usageNode.isMissingNode() && !usageNode.isNull()) {
                                            int promptTokens = usageNode.path("prompt_tokens").asInt(0);
                                            int completionTokens = usageNode.path("completion_tokens").asInt(0);
                                            log.debug("[LLM] Stream usage: prompt={}, completion={}", promptTokens, completionTokens);
                                        }
                                    } catch (Exception parseErr) {
                                        // 累计解析失败达到阈值时 warn 一次，其余只记 TRACE
                                        parseErrCount[0]++;
                                        if (parseErrCount[0] == SSE_PARSE_ERROR_WARN_THRESHOLD) {
                                            log.warn("[LLM] SSE stream accumulated {} unparseable lines (possible HTML error page or non-JSON payload); sample line: {}",
                                                    parseErrCount[0], data);
                                        } else {
                                            log.trace("[LLM] Skipping unparseable SSE line: {}", data);
                                        }
                                    }
                                }
                            }
                        }
                        // The extractor has no result to return; all output has already gone to
                        // onChunk.
                        return null;
                    }
            );
        } catch (Exception e) {
            log.error("[LLM] Stream request failed", e);
            throw new RuntimeException("LLM 流式调用失败: " + e.getMessage(), e);
        }
    }

    /**
     * Keyed by read timeout in milliseconds; each distinct timeout keeps its own RestTemplate, and
     * nothing in this class removes entries.
     */
    private final ConcurrentHashMap<Integer, RestTemplate> restTemplateCache = new ConcurrentHashMap<>();

    private RestTemplate getOrCreateRestTemplate(int readTimeoutMs) {
        // computeIfAbsent is atomic per key on ConcurrentHashMap, so concurrent first calls with
        // the same timeout share one instance.
        return restTemplateCache.computeIfAbsent(readTimeoutMs, timeout -> {
            SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
            requestFactory.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
            // This factory uses HttpURLConnection, whose read timeout limits the wait for each
            // read rather than the whole exchange, so a long stream survives as long as data keeps
            // arriving within the timeout.
            requestFactory.setReadTimeout(timeout);
            return new RestTemplate(requestFactory);
        });
    }

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage,
                                    List<ToolDefinition> tools,
                                    StreamHandler handler) {
        // Null options mean the TOOL_CALL lane, default sampling and the default read timeout.
        chatStreamWithTools(systemPrompt, userMessage, tools, handler, null);
    }

    @Override
    public boolean supportsStreamingToolCalls() {
        // Returns true unconditionally; streaming tool calls are assumed for any configured
        // endpoint.
        return true;
    }

    @Override
    public void chatStreamWithTools(String systemPrompt, String userMessage,
                                    List<ToolDefinition> tools,
                                    StreamHandler handler,
                                    RequestOptions options) {
        // Delegates to the private list overload, which reports errors through the handler rather
        // than by throwing.
        List<Map<String, String>> messages = List.of(Map.of("role", "user", "content", userMessage));
        chatStreamWithTools(systemPrompt, messages, tools, handler, options);
    }

    @Override
    public void chatStreamWithTools(PromptEnvelope systemPrompt, String userMessage,
                                    List<ToolDefinition> tools,
                                    StreamHandler handler,
                                    RequestOptions options) {
        List<Map<String, String>> messages = List.of(Map.of("role", "user", "content", userMessage));
        // Envelope twin of the overload above; the system prompt is rendered per section by the
        // envelope builder.
        chatStreamWithTools(systemPrompt, messages, tools, handler, options);
    }

    /**
     * Reports an unconfigured state through handler.onError and returns, so callers of the
     * streaming tool API must watch the handler, not catch exceptions.
     */
    private void chatStreamWithTools(String systemPrompt, List<Map<String, String>> messages,
                                     List<ToolDefinition> tools,
                                     StreamHandler handler,
                                     RequestOptions options) {
        AIConfigSnapshot config = aiConfigService.getActiveConfigSnapshot();
        if (config == null || !config.isValid()) {
            handler.onError(new RuntimeException("LLM 未配置"));
            return;
        }

        Integer budget = options != null ? options.getReasoningBudgetTokens() : null;
        // A positive reasoning budget switches to PLANNER, e.g. 2048 gives PLANNER while null or 0
        // gives TOOL_CALL; the lane then drives default thinking and temperature.
        RequestLane lane = budget != null && budget > 0 ? RequestLane.PLANNER : RequestLane.TOOL_CALL;
        ObjectNode requestBody = buildRequestBodyFromSnapshot(config, systemPrompt, messages, true, tools, options, lane);
        int timeoutMs = resolveReadTimeoutMs(options);

        // Qwen-aware tools 流式：与 chatStream 对齐，启用 include_usage 以便 final chunk 上报 token
        if (config.isQwenDashScope()) {
            // Needed so the final chunk carries usage, which handleToolStreamData forwards through
            // handler.onUsage.
            requestBody.putObject("stream_options").put("include_usage", true);
            log.debug("[LLM] Qwen-aware tools stream: stream_options.include_usage=true (provider={})", config.modelName());
        }

        executeToolStreamRequest(config, requestBody, timeoutMs, handler);
    }

    /**
     * Same flow as the string variant, with the system messages produced from envelope sections.
     */
    private void chatStreamWithTools(PromptEnvelope systemPrompt, List<Map<String, String>> messages,
                                     List<ToolDefinition> tools,
                                     StreamHandler handler,
                                     RequestOptions options) {
        AIConfigSnapshot config = aiConfigService.getActiveConfigSnapshot();
        if (config == null || !config.isValid()) {
            handler.onError(new RuntimeException("LLM 未配置"));
            return;
        }

        Integer budget = options != null ? options.getReasoningBudgetTokens() : null;
        RequestLane lane = budget != null && budget > 0 ? RequestLane.PLANNER : RequestLane.TOOL_CALL;
        ObjectNode requestBody = buildRequestBodyFromSnapshot(config, systemPrompt, messages, true, tools, options, lane);
        int timeoutMs = resolveReadTimeoutMs(options);

        // Qwen-aware tools 流式：envelope 变体同样启用 include_usage
        if (config.isQwenDashScope()) {
            requestBody.putObject("stream_options").put("include_usage", true);
            log.debug("[LLM] Qwen-aware tools stream: stream_options.include_usage=true (provider={})", config.modelName());
        }

        executeToolStreamRequest(config, requestBody, timeoutMs, handler);
    }

    /**
     * Runs the tool-capable stream and drives every handler callback. The order is fixed: deltas
     * during the stream, then completion of open tool calls after the stream returns, then
     * onComplete with the finish reason, or onError when none arrived. A failure thrown by the
     * exchange skips tool completion and ends in onError only.
     */
    private void executeToolStreamRequest(AIConfigSnapshot config, ObjectNode requestBody, int timeoutMs, StreamHandler handler) {
        // Fresh per request because builders hold per-index state that must not leak between
        // streams.
        StreamingToolCallAccumulator toolCallAccumulator = new StreamingToolCallAccumulator();
        // Use array to capture finish_reason from SSE chunks (mutable non-final)
        String[] finishReason = { null };

        // SSE 解析进度追踪：累计解析错误达到阈值时 warn 一次，避免静默吞错何时上游返回了 HTML/非法 JSON
        int[] parseErrCount = { 0 };

        try {
            RestTemplate restTemplate = getOrCreateRestTemplate(timeoutMs);

            restTemplate.execute(
                    URI.create(config.normalizedApiUrl()),
                    HttpMethod.POST,
                    req -> {
                        req.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                        req.getHeaders().setBearerAuth(config.apiKey());

                        byte[] body = objectMapper.writeValueAsBytes(requestBody);
                        req.getBody().write(body);
                    },
                    res -> {
                        // Checked again here so that any non-2xx that reaches the extractor also
                        // fails; the thrown exception ends in handler.onError through the outer
                        // catch.
                        HttpStatusCode statusCode = res.getStatusCode();

                        if (!statusCode.is2xxSuccessful()) {
                            throw new RuntimeException("LLM API 返回错误: HTTP " + statusCode.value());
                        }

                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(res.getBody(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Non-data SSE lines such as event names, comments and blank
                                // separators carry nothing this parser reads.
                                if (!line.startsWith("data: ")) {
                                    continue;
                                }

                                // Strips the six-character "data: " prefix and surrounding
                                // whitespace before the sentinel check and JSON parse.
                                String data = line.substring(6).trim();
                                if ("[DONE]".equals(data)) {
                                    break;
                                }

                                try {
                                    // Handler callbacks run inside this call, so an exception
                                    // thrown by the handler is caught below and counted like a
                                    // parse failure.
                                    handleToolStreamData(data, handler, toolCallAccumulator, finishReason);
                                } catch (Exception parseErr) {
                                    // 累计解析失败达到阈值时 warn 一次，其余只记 TRACE
                                    parseErrCount[0]++;
                                    if (parseErrCount[0] == SSE_PARSE_ERROR_WARN_THRESHOLD) {
                                        log.warn("[LLM] Tool-stream SSE accumulated {} unparseable lines (possible HTML error page or non-JSON payload); sample line: {}",
                                                parseErrCount[0], data);
                                    } else {
                                        log.trace("[LLM] Skipping unparseable tool-stream SSE line: {}", data);
                                    }
                                }
                            }
                        }
                        return null;
                    }
            );

            // Runs only after the stream ends without an exception; each builder that received a
            // name emits start if needed, end, and the finished ToolCall.
            toolCallAccumulator.completeOpenToolCalls(handler);

            // 流结束但缺失 finish_reason 时以 onError 上报，而不是当作正常完成
            if (finishReason[0] == null) {
                RuntimeException missingFinishReason = new RuntimeException(
                        "LLM 流结束但未返回 finish_reason（可能因网络中断 / max_tokens / content_filter / HTML error page）");
                log.warn("[LLM] Stream tools completed without finish_reason, parseErrors={}", parseErrCount[0]);
                handler.onError(missingFinishReason);
                return;
            }

            // Receives the last non-blank finish_reason seen, such as "stop" or "tool_calls".
            handler.onComplete(finishReason[0]);
        } catch (Exception e) {
            // Wraps any failure, including HTTP errors raised by RestTemplate, so the handler gets
            // a single error type.
            RuntimeException error = new RuntimeException("LLM 流式工具调用失败: " + e.getMessage(), e);
            log.error("[LLM] Stream tools request failed", e);
            handler.onError(error);
        }
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools) {
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "user", "content", userMessage));
        // Single-turn form of the options-free tool call; no reasoning-budget retry applies on
        // this path.
        return chatWithTools(systemPrompt, messages, tools);
    }

    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, String userMessage, List<ToolDefinition> tools, RequestOptions options) {
        List<Map<String, String>> messages = new ArrayList<>();
        messages.add(Map.of("role", "user", "content", userMessage));
        // Routes to the overload that supports lane choice and the reasoning-budget retry.
        return chatWithTools(systemPrompt, messages, tools, options);
    }

    /**
     * Uses the TOOL_CALL lane and null options, so the default read timeout, default sampling and
     * auto tool_choice apply, with no retry on a rejected budget.
     */
    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages, List<ToolDefinition> tools) {
        AIConfigSnapshot config = aiConfigService.getActiveConfigSnapshot();
        if (config == null || !config.isValid()) {
            throw new RuntimeException("LLM 未配置");
        }

        try {
            // Null options also mean enable_thinking=false for reasoning models, because the
            // TOOL_CALL lane default disables thinking.
            ObjectNode requestBody = buildRequestBodyFromSnapshot(config, systemPrompt, messages, false, tools, null, RequestLane.TOOL_CALL);
            String requestBodyStr = objectMapper.writeValueAsString(requestBody);
            int timeoutMs = resolveReadTimeoutMs(null);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(config.normalizedApiUrl()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + config.apiKey())
                    .timeout(Duration.ofMillis(timeoutMs))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBodyStr))
                    .build();

            HttpResponse<String> response = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // The status alone goes into the message; the response body is not included on this
            // path.
            if (response.statusCode() < 200 || response.statusCode() >= 300 || response.body() == null) {
                throw new RuntimeException("LLM API 返回错误: HTTP " + response.statusCode());
            }

            return parseToolResponse(response.body());
        } catch (Exception e) {
            log.error("[LLM] Tool request failed", e);
            throw new RuntimeException("LLM 工具调用失败: " + e.getMessage(), e);
        }
    }

    /**
     * Blocking tool call with options and one retry: when the provider answers 400 and its body
     * mentions reasoning_budget_tokens, the call is repeated with a zero budget. For example a
     * budget of 4096 rejected with 400 is retried with 0; the retry cannot retry again because its
     * budget fails the positive check, and its lane becomes TOOL_CALL.
     */
    @Override
    public ChatCompletionResponse chatWithTools(String systemPrompt, List<Map<String, String>> messages, List<ToolDefinition> tools, RequestOptions options) {
        AIConfigSnapshot config = aiConfigService.getActiveConfigSnapshot();
        if (config == null || !config.isValid()) {
            throw new RuntimeException("LLM 未配置");
        }

        try {
            Integer budget = options != null ? options.getReasoningBudgetTokens() : null;
            // The thinking mode is only logged here; the body builder reads it again from options.
            RequestOptions.ThinkingMode mode = options != null ? options.getThinkingMode() : RequestOptions.ThinkingMode.AUTO;
            RequestLane lane = budget != null && budget > 0 ? RequestLane.PLANNER : RequestLane.TOOL_CALL;

            log.debug("[LLM] chatWithTools with options: budget={}, mode={}, lane={}", budget, mode, lane);

            ObjectNode requestBody = buildRequestBodyFromSnapshot(config, systemPrompt, messages, false, tools, options, lane);
            String requestBodyStr = objectMapper.writeValueAsString(requestBody);
            int timeoutMs = resolveReadTimeoutMs(options);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(config.normalizedApiUrl()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + config.apiKey())
                    .timeout(Duration.ofMillis(timeoutMs))
                    .POST(HttpRequest.BodyPublishers.ofString(requestBodyStr))
                    .build();

            HttpResponse<String> response = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            // Success returns directly; every other status falls through to the retry check and
            // then the throw.
            if (response.statusCode() >= 200 && response.statusCode() < 300 && response.body() != null) {
                return parseToolResponse(response.body());
            }

            // Qwen-aware: 400 错误且错误信息涉及 reasoning_budget_tokens 时，以 budget=0 重试
            if (response.statusCode() == 400 && budget != null && budget > 0) {
                String errorBody = response.body();
                // Matching on the error text means a 400 for any other reason is not retried.
                if (errorBody != null && errorBody.contains("reasoning_budget_tokens")) {
                    log.warn("[LLM] Provider rejected reasoning_budget_tokens, retrying without budget param");
                    // withThinkingBudget(0) keeps the caller's thinking mode: under AUTO the retry
                    // sends enable_thinking=false, under FORCE_ON it sends enable_thinking=true
                    // without reasoning_budget_tokens.
                    RequestOptions fallbackOptions = options != null
                            ? options.withThinkingBudget(0)
                            : RequestOptions.withThinkingBudget(0, RequestOptions.ThinkingMode.FORCE_ON);
                    // The retry runs inside this try, so its failure is wrapped again by the catch
                    // below.
                    return chatWithTools(systemPrompt, messages, tools, fallbackOptions);
                }
            }

            // Unlike the other blocking paths, the provider's error body is appended to the
            // message.
            throw new RuntimeException("LLM API 返回错误: HTTP " + response.statusCode() + " - " + response.body());
        } catch (Exception e) {
            log.error("[LLM] Tool request with options failed", e);
            throw new RuntimeException("LLM 工具调用失败: " + e.getMessage(), e);
        }
    }

    private int resolveReadTimeoutMs() {
        return resolveReadTimeoutMs(null);
    }

    /**
     * Order of sources: an explicit options timeout floored at 10 s, then the 300 s enhancement
     * timeout, then the advanced step timeout floored at 10 s and capped at Integer.MAX_VALUE,
     * then the 60 s default. Examples: an options timeout of 3000 gives 10000; a step timeout of
     * 5000 gives 10000; 90000 stays 90000; 0 or less gives 60000.
     */
    private int resolveReadTimeoutMs(RequestOptions options) {
        if (options != null && options.getTimeoutMs() != null) {
            // An explicit timeout wins even when enhancement mode is also set.
            return Math.max(10_000, options.getTimeoutMs());
        }
        if (options != null && options.isEnhancementMode()) {
            return ENHANCEMENT_READ_TIMEOUT_MS;
        }

        long configuredTimeoutMs = advancedConfig != null ? advancedConfig.getStepTimeoutMs() : DEFAULT_READ_TIMEOUT_MS;
        if (configuredTimeoutMs <= 0) {
            return DEFAULT_READ_TIMEOUT_MS;
        }

        long bounded = Math.max(10_000, configuredTimeoutMs);
        // The cast is safe only because of the Math.min cap, which stops a large long from
        // wrapping to a negative int.
        return (int) Math.min(Integer.MAX_VALUE, bounded);
    }

    /**
     * Used by chatAsync and chatStream, which take no lane argument.
     */
    private ObjectNode buildRequestBodyFromSnapshot(AIConfigSnapshot config,
                                                    String systemPrompt,
                                                    List<Map<String, String>> messages,
                                                    boolean stream,
                                                    List<ToolDefinition> tools,
                                                    RequestOptions options) {
        // Default to PLANNER lane
        return buildRequestBodyFromSnapshot(config, systemPrompt, messages, stream, tools, options, RequestLane.PLANNER);
    }

    /**
     * Builds the chat-completions JSON body. Fields are added in order: model and stream,
     * temperature and max_tokens, sampling controls, thinking flags for reasoning models, system
     * prompt, conversation messages, an optional tail cache marker, and finally tools with
     * tool_choice. The envelope overload reuses this method with an empty system prompt and
     * prepends its own system messages.
     */
    private ObjectNode buildRequestBodyFromSnapshot(AIConfigSnapshot config,
                                                    String systemPrompt,
                                                    List<Map<String, String>> messages,
                                                    boolean stream,
                                                    List<ToolDefinition> tools,
                                                    RequestOptions options,
                                                    RequestLane lane) {
        ObjectNode body = objectMapper.createObjectNode();
        body.put("model", config.modelName());
        body.put("stream", stream);
        double temperature = resolveTemperature(config, options, lane);
        // A missing max_tokens defaults to 4096 for every lane.
        int maxTokens = options != null && options.getMaxTokens() != null
                ? options.getMaxTokens()
                : 4096;
        // Caps only the FINAL_ANSWER lane, e.g. a requested 8000 becomes 4096 while 2000 is kept;
        // other lanes send whatever the options ask for.
        if (lane == RequestLane.FINAL_ANSWER && maxTokens > 4096) {
            maxTokens = 4096;
        }
        body.put("temperature", temperature);
        body.put("max_tokens", maxTokens);
        // Applied before the thinking block and messages, so the controls appear near the top of
        // the serialized JSON.
        applyRequestControls(body, config, options);

        // Qwen-aware: thinking budget + thinking mode
        if (config.isQwenReasoningModel()) {
            Integer budget = options != null ? options.getReasoningBudgetTokens() : null;
            RequestOptions.ThinkingMode mode = options != null ? options.getThinkingMode() : RequestOptions.ThinkingMode.AUTO;

            // Priority: explicit FORCE_ON/FORCE_OFF > budget==0 > budget>0 > default lane-based
            if (mode == RequestOptions.ThinkingMode.FORCE_ON) {
                body.put("enable_thinking", true);
                if (config.supportsReasoningBudget() && budget != null && budget > 0) {
                    body.put("reasoning_budget_tokens", budget);
                    log.debug("[LLM] Thinking budget: {} tokens, enable_thinking=true (FORCE_ON, model={})", budget, config.modelName());
                } else {
                    log.debug("[LLM] Thinking: enable_thinking=true (FORCE_ON, budget {} not sent)", budget);
                }
            } else if (mode == RequestOptions.ThinkingMode.FORCE_OFF) {
                // FORCE_OFF wins over any budget, so a positive budget is ignored here.
                body.put("enable_thinking", false);
                log.debug("[LLM] Thinking: mode=FORCE_OFF, enable_thinking=false");
            } else if (budget != null && budget == 0) {
                // Explicit budget=0 -> map to enable_thinking=false (only when not FORCE_OFF)
                body.put("enable_thinking", false);
                log.debug("[LLM] Thinking: budget=0, enable_thinking=false (AUTO)");
            } else if (budget != null && budget > 0) {
                // Explicit budget -> enable thinking and add reasoning_budget_tokens
                // (only for models that support it)
                body.put("enable_thinking", true);
                // A positive budget always enables thinking; the budget value itself is dropped
                // for models that do not support the parameter.
                if (config.supportsReasoningBudget()) {
                    body.put("reasoning_budget_tokens", budget);
                    log.debug("[LLM] Thinking budget: {} tokens, enable_thinking=true (AUTO, model={})", budget, config.modelName());
                } else {
                    log.debug("[LLM] Thinking: enable_thinking=true, budget {} (model {} doesn't support budget param)", budget, config.modelName());
                }
            } else {
                // Default (no explicit budget): enable thinking for the PLANNER lane,
                // disable it for tool-call, verifier and final-answer lanes.
                switch (lane) {
                    case PLANNER -> {
                        body.put("enable_thinking", true);
                        log.debug("[LLM] Thinking: lane=PLANNER, enable_thinking=true (auto)");
                    }
                    case TOOL_CALL, VERIFIER, FINAL_ANSWER -> {
                        body.put("enable_thinking", false);
                        log.debug("[LLM] Thinking: lane={}, enable_thinking=false (auto)", lane);
                    }
                }
            }
        }

        // putArray creates the field now so that system and conversation messages are appended in
        // order after it.
        ArrayNode messagesArray = body.putArray("messages");

        // A null or blank prompt adds no system message; the envelope overload relies on this by
        // passing "".
        if (systemPrompt != null && !systemPrompt.isBlank()) {
            // With the marker present, isQwenDashScope configs get a cached static part and a
            // plain dynamic part, while other configs get the marker removed and a single plain
            // system message, which is dropped if blank.
            if (systemPrompt.contains("__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__")) {
                // Qwen-aware: 在静态段末尾用 cache_control；其它 provider 去掉边界标记后作为普通 system
                if (config.isQwenDashScope()) {
                    addSystemPromptWithCaching(messagesArray, systemPrompt);
                } else {
                    addPlainSystemPrompt(messagesArray, stripDynamicBoundary(systemPrompt), false);
                }
            } else {
                // Without the marker the prompt is sent unchanged as one string system message.
                ObjectNode systemMsg = messagesArray.addObject();
                systemMsg.put("role", "system");
                systemMsg.put("content", systemPrompt);
            }
        }

        // Only role and content are copied from each map; other keys are ignored, and a missing
        // content value is written as JSON null.
        for (Map<String, String> msg : messages) {
            ObjectNode msgNode = messagesArray.addObject();
            msgNode.put("role", msg.get("role"));
            msgNode.put("content", msg.get("content"));
        }

        // Qwen-aware: 在对话历史最末一条 message（通常是 user prompt）标记 ephemeral cache_control
        // 形成 "system-cached + history-cached" 双块前缀缓存。
        if (config.isQwenDashScope() && !messages.isEmpty()) {
            addTailCacheMarker(messagesArray);
        }

        // A null or empty tool list omits tools, tool_choice and parallel_tool_calls entirely.
        if (tools != null && !tools.isEmpty()) {
            ArrayNode toolsArray = body.putArray("tools");
            for (ToolDefinition tool : tools) {
                ObjectNode toolNode = toolsArray.addObject();
                toolNode.put("type", tool.getType());
                ObjectNode funcNode = toolNode.putObject("function");
                funcNode.put("name", tool.getFunction().getName());
                funcNode.put("description", tool.getFunction().getDescription());
                // valueToTree converts the parameter schema object into a JSON tree with the same
                // ObjectMapper used for the rest of the body.
                funcNode.set("parameters", objectMapper.valueToTree(tool.getFunction().getParameters()));
            }
            // tool_choice is set only when tools are present; a null choice in options becomes
            // auto.
            applyToolChoice(body, config, options != null ? options.getToolChoice() : null);
            // 多工具时开启并行调用
            if (tools.size() > 1) {
                body.put("parallel_tool_calls", true);
            }
        }

        return body;
    }

    /**
     * Precedence: an explicit options temperature, then lane defaults for isQwenDashScope configs
     * unless the advanced temperature differs from 0.7, then the advanced temperature, then 0.7
     * when advancedConfig is null. Example: such a config with advanced temperature 0.7 and the
     * TOOL_CALL lane gets 0.2; with advanced temperature 0.5 it gets 0.5.
     */
    private double resolveTemperature(AIConfigSnapshot config, RequestOptions options, RequestLane lane) {
        if (options != null && options.getTemperature() != null) {
            return options.getTemperature();
        }
        if (config != null && config.isQwenDashScope() && !hasAdvancedTemperatureOverride()) {
            // A null lane is treated as PLANNER so the switch always has a case.
            return switch (lane != null ? lane : RequestLane.PLANNER) {
                case PLANNER -> 0.55;
                case TOOL_CALL, VERIFIER -> 0.2;
                case FINAL_ANSWER -> 0.3;
            };
        }
        return advancedConfig != null ? advancedConfig.getTemperature() : 0.7;
    }

    /**
     * Uses 0.7 as the sign of no override, compared within 1e-6; an advanced temperature set to
     * exactly 0.7 is therefore treated as not overridden.
     */
    private boolean hasAdvancedTemperatureOverride() {
        if (advancedConfig == null) {
            return false;
        }
        return Math.abs(advancedConfig.getTemperature() - 0.7) > 1e-6;
    }

    /**
     * top_p is sent when options set it, or as 1.0 for isQwenDashScope configs; other controls are
     * sent only when options are non-null and the value is present. top_k and repetition_penalty
     * are sent only for isQwenDashScope configs and are ignored otherwise.
     */
    private void applyRequestControls(ObjectNode body, AIConfigSnapshot config, RequestOptions options) {
        Double topP = options != null ? options.getTopP() : null;
        if (topP != null) {
            body.put("top_p", topP);
        } else if (config != null && config.isQwenDashScope()) {
            body.put("top_p", 1.0);
        }

        if (options == null) {
            return;
        }

        if (options.getFrequencyPenalty() != null) {
            body.put("frequency_penalty", options.getFrequencyPenalty());
        }
        if (options.getPresencePenalty() != null) {
            body.put("presence_penalty", options.getPresencePenalty());
        }
        if (options.getSeed() != null) {
            body.put("seed", options.getSeed());
        }
        // Blank or null stop strings are skipped individually; the stop array is still created
        // when the list is non-empty, even if every entry is skipped.
        if (options.getStop() != null && !options.getStop().isEmpty()) {
            ArrayNode stopArray = body.putArray("stop");
            for (String stop : options.getStop()) {
                if (stop != null && !stop.isBlank()) {
                    stopArray.add(stop);
                }
            }
        }
        if (options.getResponseFormat() != null && !options.getResponseFormat().isEmpty()) {
            // Any non-empty response_format is converted with valueToTree and passed through
            // without checks.
            body.set("response_format", objectMapper.valueToTree(options.getResponseFormat()));
        }
        if (config != null && config.isQwenDashScope()) {
            if (options.getTopK() != null) {
                body.put("top_k", options.getTopK());
            }
            if (options.getRepetitionPenalty() != null) {
                body.put("repetition_penalty", options.getRepetitionPenalty());
            }
        }
    }

    /**
     * Null means auto. When isDashScopeEndpoint is true, NAMED and REQUIRED are downgraded to
     * auto, while NONE and AUTO pass through; NAMED is written as an object naming the function,
     * the others as plain strings.
     */
    private void applyToolChoice(ObjectNode body, AIConfigSnapshot config, RequestOptions.ToolChoice toolChoice) {
        RequestOptions.ToolChoice effective = toolChoice != null ? toolChoice : RequestOptions.ToolChoice.auto();
        if (config != null && config.isDashScopeEndpoint()
                && (effective.getType() == RequestOptions.ToolChoice.Type.NAMED
                || effective.getType() == RequestOptions.ToolChoice.Type.REQUIRED)) {
            log.debug("[LLM] Downgrading DashScope tool_choice {} to auto for provider compatibility", effective.getType());
            effective = RequestOptions.ToolChoice.auto();
        }

        switch (effective.getType()) {
            case NONE -> body.put("tool_choice", "none");
            case REQUIRED -> body.put("tool_choice", "required");
            case NAMED -> {
                ObjectNode choice = body.putObject("tool_choice");
                choice.put("type", "function");
                ObjectNode function = choice.putObject("function");
                function.put("name", effective.getToolName());
            }
            case AUTO -> body.put("tool_choice", "auto");
        }
    }

    /**
     * Builds the body with an empty string prompt, so the string builder adds no system message,
     * then creates a new messages array with the envelope's system messages first and the
     * already-built conversation messages after. Any tail cache marker set by the inner builder is
     * kept because the message nodes are moved, not rebuilt.
     */
    private ObjectNode buildRequestBodyFromSnapshot(AIConfigSnapshot config,
                                                    PromptEnvelope systemPrompt,
                                                    List<Map<String, String>> messages,
                                                    boolean stream,
                                                    List<ToolDefinition> tools,
                                                    RequestOptions options,
                                                    RequestLane lane) {
        ObjectNode body = buildRequestBodyFromSnapshot(config, "", messages, stream, tools, options, lane);
        ArrayNode mergedMessages = objectMapper.createArrayNode();

        // isQwenDashScope configs get section-aware caching; others receive one plain system
        // message rendered from the same section order.
        if (config.isQwenDashScope()) {
            addSystemPromptWithEnvelopeCaching(mergedMessages, systemPrompt);
        } else {
            addPlainSystemPrompt(mergedMessages, renderEnvelopePlainText(systemPrompt), false);
        }

        // The inner builder always creates a messages array, so this copy moves every conversation
        // message after the new system messages.
        JsonNode existingMessages = body.path("messages");
        if (existingMessages.isArray()) {
            for (JsonNode message : existingMessages) {
                mergedMessages.add(message);
            }
        }
        // set replaces the inner builder's array, leaving the envelope system messages first.
        body.set("messages", mergedMessages);
        return body;
    }

    /**
     * Splits non-empty sections into cached and cache-break groups, sorts each by ascending
     * priority, and sends the cached text as one cache_control block followed by the cache-break
     * text as a plain system message. With no sections, or when both groups join to blank text, it
     * falls back to the plain text and its boundary marker handling.
     */
    private void addSystemPromptWithEnvelopeCaching(ArrayNode messagesArray, PromptEnvelope envelope) {
        if (envelope == null) {
            return;
        }
        List<SystemPromptSection> sections = envelope.getSections();
        if (sections == null || sections.isEmpty()) {
            addSystemPromptWithCaching(messagesArray, envelope.getPlainText());
            return;
        }

        List<SystemPromptSection> cachedSections = new ArrayList<>();
        List<SystemPromptSection> uncachedSections = new ArrayList<>();
        for (SystemPromptSection section : sections) {
            if (section == null || section.isEmpty()) {
                continue;
            }
            if (section.isCacheBreak()) {
                uncachedSections.add(section);
            } else {
                cachedSections.add(section);
            }
        }

        // List.sort is stable, so sections with equal priority keep their original order.
        cachedSections.sort(Comparator.comparingInt(SystemPromptSection::getPriority));
        uncachedSections.sort(Comparator.comparingInt(SystemPromptSection::getPriority));

        String cachedPart = joinPromptSections(cachedSections);
        String uncachedPart = joinPromptSections(uncachedSections);
        if (cachedPart.isBlank() && uncachedPart.isBlank()) {
            addSystemPromptWithCaching(messagesArray, envelope.getPlainText());
            return;
        }

        // The cached part may still be sent as plain text when its estimated size is below
        // MIN_EXPLICIT_CACHE_TOKENS.
        addCachedSystemPrompt(messagesArray, cachedPart);
        addPlainSystemPrompt(messagesArray, uncachedPart, true);
    }

    /**
     * Plain-text rendering for configs without caching: it uses the same split and priority sort
     * as the caching path and joins the non-blank parts with a blank line, the cached group first.
     * Without sections it returns the plain text with the boundary marker stripped.
     */
    private String renderEnvelopePlainText(PromptEnvelope envelope) {
        if (envelope == null) {
            return "";
        }
        List<SystemPromptSection> sections = envelope.getSections();
        if (sections == null || sections.isEmpty()) {
            return stripDynamicBoundary(envelope.getPlainText());
        }

        List<SystemPromptSection> cachedSections = new ArrayList<>();
        List<SystemPromptSection> uncachedSections = new ArrayList<>();
        for (SystemPromptSection section : sections) {
            if (section == null || section.isEmpty()) {
                continue;
            }
            if (section.isCacheBreak()) {
                uncachedSections.add(section);
            } else {
                cachedSections.add(section);
            }
        }

        cachedSections.sort(Comparator.comparingInt(SystemPromptSection::getPriority));
        uncachedSections.sort(Comparator.comparingInt(SystemPromptSection::getPriority));

        String cachedPart = joinPromptSections(cachedSections);
        String uncachedPart = joinPromptSections(uncachedSections);
        if (cachedPart.isBlank()) {
            return uncachedPart;
        }
        if (uncachedPart.isBlank()) {
            return cachedPart;
        }
        return cachedPart + "\n\n" + uncachedPart;
    }

    /**
     * Example: "A\n\n__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__\n\nB" becomes "A\n\n\n\nB" after removal,
     * then "A\n\nB" after collapsing three or more newlines to two and trimming.
     */
    private String stripDynamicBoundary(String systemPrompt) {
        if (systemPrompt == null || systemPrompt.isBlank()) {
            return "";
        }
        return systemPrompt.replace("__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__", "").replaceAll("\\n{3,}", "\n\n").trim();
    }

    /**
     * Each section is followed by a blank line; the final trim drops the trailing separator, and
     * an empty list yields "".
     */
    private String joinPromptSections(List<SystemPromptSection> sections) {
        StringBuilder sb = new StringBuilder();
        for (SystemPromptSection section : sections) {
            if (section == null || section.isEmpty()) {
                continue;
            }
            sb.append(section.getContent()).append("\n\n");
        }
        return sb.toString().trim();
    }

    /**
     * Splits at the first marker only: the text before it becomes the cached part, the text after
     * it the uncached part, and any later markers stay in the uncached text. Without a marker the
     * whole prompt becomes one string system message with no cache_control.
     */
    private void addSystemPromptWithCaching(ArrayNode messagesArray, String systemPrompt) {
        String boundary = "__SYSTEM_PROMPT_DYNAMIC_BOUNDARY__";
        int boundaryIndex = systemPrompt.indexOf(boundary);
        if (boundaryIndex == -1) {
            ObjectNode systemMsg = messagesArray.addObject();
            systemMsg.put("role", "system");
            systemMsg.put("content", systemPrompt);
            return;
        }

        String cachedPart = systemPrompt.substring(0, boundaryIndex).trim();
        String uncachedPart = systemPrompt.substring(boundaryIndex + boundary.length()).trim();
        addCachedSystemPrompt(messagesArray, cachedPart);
        addPlainSystemPrompt(messagesArray, uncachedPart, true);
    }

    /**
     * 使用 cache_control 的 system 块的最小估算 token 数；低于该值时按普通 system 消息发送。
     */
    private static final int MIN_EXPLICIT_CACHE_TOKENS = 1024;

    /**
     * Appends nothing for blank input; below the estimate threshold it appends a plain string
     * system message instead, so small prompts never carry cache_control.
     */
    private void addCachedSystemPrompt(ArrayNode messagesArray, String cachedPart) {
        if (cachedPart == null || cachedPart.isBlank()) {
            return;
        }
        // 估算 token 数不足阈值时不加 cache_control，回退为普通 system 字符串
        int estimatedTokens = estimateQwenTokens(cachedPart);
        // Example: 3000 ASCII characters estimate to (3000 + 3) / 4 = 750 tokens and go plain,
        // while 1200 CJK characters estimate to 1200 and get the cache_control block.
        if (estimatedTokens < MIN_EXPLICIT_CACHE_TOKENS) {
            log.debug("[LLM] Skip cache_control: cached part too short ({} chars, ~{} tokens, min {}); fallback to plain system",
                    cachedPart.length(), estimatedTokens, MIN_EXPLICIT_CACHE_TOKENS);
            addPlainSystemPrompt(messagesArray, cachedPart, false);
            return;
        }
        // The content becomes an array holding one text block, because cache_control is attached
        // to the block, not to the message.
        ObjectNode cachedMsg = messagesArray.addObject();
        cachedMsg.put("role", "system");
        ArrayNode contentArray = cachedMsg.putArray("content");
        ObjectNode textBlock = contentArray.addObject();
        textBlock.put("type", "text");
        textBlock.put("text", cachedPart);
        ObjectNode cacheControl = textBlock.putObject("cache_control");
        cacheControl.put("type", "ephemeral");
        log.debug("[LLM] Added cached system prompt section: {} chars, ~{} tokens",
                cachedPart.length(), estimatedTokens);
    }

    /**
     * Qwen token 数粗略估算：每个 CJK 字符计 1 token，其余字符约 4 字符计 1 token。
     */
    private static int estimateQwenTokens(String text) {
        if (text == null || text.isEmpty()) return 0;
        int cjk = 0;
        int other = 0;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            // codePointAt reads the whole code point at i; the extra increment for supplementary
            // code points skips the low surrogate so that character is counted once.
            int cp = text.codePointAt(i);
            if (Character.isSupplementaryCodePoint(cp)) i++; // 跳过代理对的低位
            // The supplementary CJK range can match only because full code points are passed here,
            // not single chars.
            if (isCjkCodepoint(cp)) cjk++;
            else other++;
        }
        // Rounds the non-CJK share up, e.g. 5 other characters give (5 + 3) / 4 = 2 tokens and 4
        // give 1.
        return cjk + (other + 3) / 4; // non-CJK ≈ 4 字符/token
    }

    /**
     * Code points outside these ranges, including punctuation and Latin text, are counted in the
     * four-characters-per-token share.
     */
    private static boolean isCjkCodepoint(int cp) {
        return (cp >= 0x3040 && cp <= 0x9FFF)   // 日/汉/韩 CJK 主区间
                || (cp >= 0xAC00 && cp <= 0xD7AF) // 韩文音节
                || (cp >= 0x3400 && cp <= 0x4DBF) // CJK Ext A
                || (cp >= 0x20000 && cp <= 0x2EBEF); // CJK Ext B-F
    }

    /**
     * Qwen 尾部 cache marker：在 messages 数组最后一条 message 上标记 ephemeral cache_control。
     *
     * <p>若最后一条 message 的 content 是字符串形式会升级为 content array（带单 text block + cache_control）。
     * 已存在数组形式（如多模态）则跳过避免覆盖 image block。
     */
    private void addTailCacheMarker(ArrayNode messagesArray) {
        if (messagesArray == null || messagesArray.size() == 0) return;
        // Only the last element is changed; earlier messages keep their string content.
        JsonNode lastNode = messagesArray.get(messagesArray.size() - 1);
        // The pattern match also binds lastObj, so a non-object last element leaves the array
        // untouched.
        if (!(lastNode instanceof ObjectNode lastObj)) return;
        JsonNode contentNode = lastObj.get("content");
        if (contentNode == null || !contentNode.isTextual()) {
            return; // content 已是数组形式（多模态）→ 跳过，不破坏现有 block
        }
        // Example: content "hi" becomes
        // [{"type":"text","text":"hi","cache_control":{"type":"ephemeral"}}], with the same text
        // and the role left as it was.
        String text = contentNode.asText();
        ArrayNode contentArray = objectMapper.createArrayNode();
        ObjectNode block = contentArray.addObject();
        block.put("type", "text");
        block.put("text", text);
        ObjectNode cc = block.putObject("cache_control");
        cc.put("type", "ephemeral");
        lastObj.set("content", contentArray);
        log.debug("[LLM] Tail cache_control marker on last message (role={}, len={})",
                lastObj.path("role").asText(""), text.length());
    }

    /**
     * Blank prompts are skipped so no empty system message is sent; the flag only controls the
     * debug log, not the message shape.
     */
    private void addPlainSystemPrompt(ArrayNode messagesArray, String prompt, boolean dynamicSection) {
        if (prompt == null || prompt.isBlank()) {
            return;
        }
        ObjectNode msg = messagesArray.addObject();
        msg.put("role", "system");
        msg.put("content", prompt);
        if (dynamicSection) {
            log.debug("[LLM] Added uncached system prompt section: {} chars", prompt.length());
        }
    }

    /**
     * Parses one SSE payload and forwards its parts: finish_reason into the shared slot, where a
     * later non-blank value overwrites an earlier one, then reasoning, text and tool-call deltas
     * in that order from the first choice, and usage from the chunk root. A JSON error propagates
     * to the caller, which counts it and keeps reading.
     */
    private void handleToolStreamData(String data, StreamHandler handler,
                                      StreamingToolCallAccumulator toolCallAccumulator,
                                      String[] finishReason) throws Exception {
        JsonNode root = objectMapper.readTree(data);
        JsonNode choices = root.path("choices");
        if (!choices.isMissingNode() && choices.isArray() && choices.size() > 0) {
            JsonNode choice = choices.path(0);
            // textOrNull turns blank strings into null, so a blank finish_reason never replaces a
            // value seen earlier.
            String reason = textOrNull(choice.path("finish_reason"));
            if (reason != null) {
                finishReason[0] = reason;
            }

            JsonNode deltaNode = choice.path("delta");
            if (!deltaNode.isMissingNode() && !deltaNode.isNull()) {
                // 推理增量（reasoning_content）作为 thinking delta 事件发出，与最终文本通道分开
                JsonNode reasoningDelta = deltaNode.path("reasoning_content");
                if (!reasoningDelta.isMissingNode() && !reasoningDelta.isNull()) {
                    String reasoning = reasoningDelta.asText();
                    if (!reasoning.isEmpty()) {
                        handler.onThinkingDelta(reasoning);
                    }
                }
                JsonNode contentDelta = deltaNode.path("content");
                if (!contentDelta.isMissingNode() && !contentDelta.isNull()) {
                    String text = contentDelta.asText();
                    if (!text.isEmpty()) {
                        handler.onTextDelta(text);
                    }
                }
                JsonNode toolCalls = deltaNode.path("tool_calls");
                // Fragments go to the accumulator, which routes each by its index to one builder
                // per call.
                if (toolCalls.isArray() && toolCalls.size() > 0) {
                    toolCallAccumulator.accept(toolCalls, handler);
                }
            }
        }

        // 读取流式 chunk 中 usage 字段的 prompt/completion/cached token 并上报给 handler
        JsonNode usageNode = root.path("usage");
        // Usage can arrive in a chunk whose choices array is empty, which is why it is read
        // outside the choices block.
        if (!usageNode.isMissingNode() && !usageNode.isNull()) {
            int promptTokens = usageNode.path("prompt_tokens").asInt(0);
            int completionTokens = usageNode.path("completion_tokens").asInt(0);
            JsonNode details = usageNode.path("prompt_tokens_details");
            // prompt_tokens_details.cached_tokens is preferred; the top-level cached_tokens is the
            // fallback, then 0.
            int cachedPromptTokens = details.path("cached_tokens").asInt(
                    usageNode.path("cached_tokens").asInt(0));
            int cacheCreationInputTokens = details.path("cache_creation_input_tokens").asInt(0);
            handler.onUsage(promptTokens, completionTokens, cachedPromptTokens, cacheCreationInputTokens);
            log.debug("[LLM] Tools stream usage: prompt={}, completion={}, cached={}, cacheCreate={}",
                    promptTokens, completionTokens, cachedPromptTokens, cacheCreationInputTokens);
        }
    }

    /**
     * Missing, JSON-null and blank text nodes all map to null, so a whitespace-only fragment is
     * treated as absent by every caller, including argument deltas.
     */
    private String textOrNull(JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return null;
        }
        String value = node.asText();
        return value == null || value.isBlank() ? null : value;
    }

    /**
     * Routes tool_call fragments to one builder per index; LinkedHashMap keeps first-seen order,
     * so tool calls are completed in the order their indices first appeared.
     */
    private class StreamingToolCallAccumulator {
        private final Map<Integer, StreamingToolCallBuilder> builders = new LinkedHashMap<>();
        private int nextSyntheticIndex = 0;

        void accept(JsonNode toolCalls, StreamHandler handler) {
            for (JsonNode toolCallNode : toolCalls) {
                // 缺少 index 时分配一个合成索引
                int index = toolCallNode.path("index").isInt()
                        ? toolCallNode.path("index").asInt()
                        : nextSyntheticIndex++;
                StreamingToolCallBuilder builder = builders.computeIfAbsent(
                        index,
                        ignored -> new StreamingToolCallBuilder(index));
                builder.merge(toolCallNode, handler);
            }
        }

        void completeOpenToolCalls(StreamHandler handler) {
            // Called once after the stream ends; builders that already completed or never got a
            // name skip themselves.
            for (StreamingToolCallBuilder builder : builders.values()) {
                builder.complete(handler);
            }
        }
    }

    /**
     * Collects one streamed tool call. Start is emitted once, when a non-blank name is first
     * known, with argument deltas buffered until then; end and the finished ToolCall are emitted
     * once by complete. The completed flag makes any later fragment a no-op.
     */
    private class StreamingToolCallBuilder {
        private final int index;
        /**
         * Keeps every argument fragment for the final ToolCall, separately from the deltas already
         * forwarded to the handler.
         */
        private final StringBuilder arguments = new StringBuilder();
        private final List<String> pendingDeltas = new ArrayList<>();
        private String id;
        /**
         * Fixed at start time, so an id that arrives after the name does not change the id used in
         * start, delta and end events.
         */
        private String emittedId;
        private String type = "function";
        private String name;

        private boolean started;
        private boolean completed;

        StreamingToolCallBuilder(int index) {
            this.index = index;
        }

        void merge(JsonNode toolCallNode, StreamHandler handler) {
            if (completed) {
                // 已 complete 的 tool_call 再收到的增量直接丢弃，避免二次 emit
                log.trace("[LLM] Ignoring trailing tool-call delta after completion: index={}", index);
                return;
            }

            // The last non-blank id wins for the final ToolCall.
            String idDelta = textOrNull(toolCallNode.path("id"));
            if (idDelta != null) {
                id = idDelta;
            }

            String typeDelta = textOrNull(toolCallNode.path("type"));
            if (typeDelta != null) {
                type = typeDelta;
            }

            JsonNode function = toolCallNode.path("function");
            // A later name fragment replaces the earlier name rather than appending to it; start
            // still happens only once.
            String nameDelta = textOrNull(function.path("name"));
            if (nameDelta != null) {
                name = nameDelta;
                startIfReady(handler);
            }

            String argumentDelta = textOrNull(function.path("arguments"));
            if (argumentDelta != null) {
                // Fragments are appended before forwarding, so the final arguments hold every
                // fragment even ones buffered before start.
                arguments.append(argumentDelta);
                emitArgumentDelta(argumentDelta, handler);
            }
        }

        private void startIfReady(StreamHandler handler) {
            if (started || name == null || name.isBlank()) {
                return;
            }
            // Falls back to "tool_call_" plus the index, e.g. "tool_call_2" when no id has arrived
            // by the time the name does.
            emittedId = id != null && !id.isBlank() ? id : "tool_call_" + index;
            handler.onToolUseStart(name, emittedId);
            started = true;
            // Buffered deltas are replayed in arrival order right after the start event and then
            // cleared, so each delta reaches the handler exactly once.
            if (!pendingDeltas.isEmpty()) {
                // Flush pending deltas chronologically then clear to avoid double emission
                for (String delta : pendingDeltas) {
                    handler.onToolUseInputDelta(emittedId, delta);
                }
                pendingDeltas.clear();
            }
        }

        private void emitArgumentDelta(String delta, StreamHandler handler) {
            if (started) {
                handler.onToolUseInputDelta(emittedId, delta);
            } else {
                pendingDeltas.add(delta);
            }
        }

        /**
         * A builder that never received a name emits nothing, not even its buffered arguments.
         */
        void complete(StreamHandler handler) {
            if (completed || name == null || name.isBlank()) {
                return;
            }
            // Does nothing when already started, and otherwise ensures onToolUseStart precedes
            // onToolUseEnd.
            startIfReady(handler);
            completed = true;
            handler.onToolUseEnd(emittedId);
            handler.onCompleteToolCall(toToolCall());
        }

        private ToolCall toToolCall() {
            ToolCall call = new ToolCall();
            // Prefers the latest provider id over emittedId, so the final ToolCall can carry a
            // different id than the streamed events when the id arrived late.
            call.setId(id != null && !id.isBlank() ? id : emittedId);
            call.setType(type != null && !type.isBlank() ? type : "function");

            ToolCall.FunctionCall functionCall = new ToolCall.FunctionCall();
            functionCall.setName(name);
            // No argument fragments yields "{}" so callers always receive a JSON object string.
            functionCall.setArguments(arguments.length() == 0 ? "{}" : arguments.toString());
            call.setFunction(functionCall);
            return call;
        }
    }

    /**
     * Returns the first choice's message content, or "" when choices are missing or empty or the
     * content is absent; parse failures throw a RuntimeException with the message but without the
     * original exception as cause.
     */
    private String parseResponseContent(String responseBody) {
        try {
            JsonNode root = objectMapper.readTree(responseBody);
            JsonNode choices = root.path("choices");
            if (!choices.isArray() || choices.size() <= 0) {
                return "";
            }
            return choices.get(0).path("message").path("content").asText("");
        } catch (Exception e) {
            log.error("[LLM] Failed to parse response", e);
            throw new RuntimeException("解析 LLM 响应失败: " + e.getMessage());
        }
    }

    /**
     * Turns a blocking response into ChatCompletionResponse. An absent or empty choices array
     * returns an object whose content is "" and nothing else set, so usage is not read in that
     * case. Otherwise it fills content, finish reason, usage with cached-token fallbacks, model,
     * reasoning content and tool calls from the first choice.
     */
    private ChatCompletionResponse parseToolResponse(String responseBody) {
        try {
            JsonNode root = objectMapper.readTree(responseBody);
            JsonNode choices = root.path("choices");
            if (!choices.isArray() || choices.size() == 0) {
                return new ChatCompletionResponse("");
            }
            JsonNode firstChoice = choices.get(0);
            JsonNode message = firstChoice.path("message");

            ChatCompletionResponse response = new ChatCompletionResponse();
            response.setContent(message.path("content").asText(""));
            // The same finish_reason string is also stored as the provider finish reason further
            // down.
            response.setFinishReason(firstChoice.path("finish_reason").asText(""));

            // 解析 token usage（OpenAI 兼容 API 的 usage 字段）
            JsonNode usage = root.path("usage");
            // Only a missing usage node is skipped; a JSON-null usage still runs these lines and
            // every count comes out 0.
            if (!usage.isMissingNode()) {
                response.setPromptTokens(usage.path("prompt_tokens").asInt(0));
                response.setCompletionTokens(usage.path("completion_tokens").asInt(0));
                // 优先取 prompt_tokens_details.cached_tokens；顶层 cached_tokens 作为兼容兜底
                JsonNode details = usage.path("prompt_tokens_details");
                response.setCachedPromptTokens(details.path("cached_tokens").asInt(
                        usage.path("cached_tokens").asInt(0)));
                // 缓存创建的 token 数
                response.setCacheCreationInputTokens(details.path("cache_creation_input_tokens").asInt(0));
            }

            // 解析 model 字段
            String model = root.path("model").asText("");
            if (!model.isEmpty()) {
                response.setModel(model);
            }

            // 解析 reasoning_content 字段（若 provider 返回思考内容）
            JsonNode reasoningContent = message.path("reasoning_content");
            // Only a textual reasoning_content is kept; objects or arrays under that key are
            // ignored.
            if (!reasoningContent.isMissingNode() && reasoningContent.isTextual()) {
                response.setReasoningContent(reasoningContent.asText(""));
                log.debug("[LLM] Parsed reasoning_content: {} chars", reasoningContent.asText("").length());
            }

            String finishReason = firstChoice.path("finish_reason").asText("");
            // 记录 provider 返回的原始 finish_reason
            response.setProviderFinishReason(finishReason);

            JsonNode toolCalls = message.path("tool_calls");
            // Arguments are kept as the raw string from the provider; unlike the streaming path,
            // an absent value becomes "" rather than "{}".
            if (toolCalls.isArray() && toolCalls.size() > 0) {
                List<ToolCall> calls = new ArrayList<>();
                for (JsonNode tc : toolCalls) {
                    ToolCall call = new ToolCall();
                    call.setId(tc.path("id").asText(""));
                    call.setType(tc.path("type").asText("function"));

                    JsonNode func = tc.path("function");
                    ToolCall.FunctionCall funcCall = new ToolCall.FunctionCall();
                    funcCall.setName(func.path("name").asText(""));
                    funcCall.setArguments(func.path("arguments").asText(""));
                    call.setFunction(funcCall);

                    calls.add(call);
                }
                response.setToolCalls(calls);
            }

            return response;
        } catch (Exception e) {
            log.error("[LLM] Failed to parse tool response", e);
            throw new RuntimeException("解析 LLM 工具响应失败: " + e.getMessage());
        }
    }
}
