/*
 * Exposes the three-step semantic layer build over HTTP: generate a draft from selected tables,
 * optionally enhance it with an LLM, then publish it. Enhancement runs either as one blocking call
 * or as a server-sent event stream. Publishing writes the documents as canonical JSON files under
 * a domain directory and can then compile them. Validation problems in draft and enhancement
 * output are only returned as warnings, while invalid enhancement input or unpublishable documents
 * are rejected with an error response. Streaming enhancement runs on a background executor or
 * virtual thread and registers its context by buildId in a shared map so the cancel endpoint can
 * stop it. Until the stream closes, a scheduled task sends keepalive comments on it.
 */
package com.mivelor.server.knowledge.build.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.knowledge.PlaybookCheckRegistry;
import com.mivelor.server.knowledge.SemanticBuildService;
import com.mivelor.server.knowledge.SemanticKnowledgeService;
import com.mivelor.server.knowledge.build.rule.CanonicalDocValidator;
import com.mivelor.server.knowledge.build.rule.LlmEnhancementOrchestrator;
import com.mivelor.server.workspace.WorkspaceService;

import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * REST controller for the draft, enhance, stream, cancel, publish and legacy preview endpoints.
 * Request handlers catch every exception and return an error ApiResponse rather than letting it
 * propagate. The stream endpoint instead reports failures as SSE events.
 */
@RestController
@RequestMapping("/api/v1/semantic/build")
@Validated
public class SemanticBuildController {

    private static final Logger log = LoggerFactory.getLogger(SemanticBuildController.class);
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * One hour, 60 * 60 * 1000 = 3,600,000 ms, the same figure as the property default on
     * sseTimeoutMs.
     */
    private static final long DEFAULT_SSE_TIMEOUT_MS = 60 * 60 * 1000L;

    private final SemanticBuildService buildService;
    private final SemanticKnowledgeService knowledgeService;
    private final LlmEnhancementOrchestrator enhancementOrchestrator;
    private final CanonicalDocValidator docValidator;
    private final WorkspaceService workspaceService;
    /**
     * Shared by sendSseEvent for event envelopes and by writeCanonicalFiles for pretty-printed
     * document files.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Holds the contexts of running streamed enhancements, keyed by buildId. It is filled only by
     * streamEnhance and emptied by cancelEnhance or closeEnhancementStream. A second stream with
     * the same buildId replaces the earlier entry, so cancel then reaches only the newest one. It
     * is concurrent because request threads, emitter callbacks and background tasks all touch it.
     */
    private final Map<String, LlmEnhancementOrchestrator.EnhancementContext> activeEnhancements = new ConcurrentHashMap<>();
    /**
     * Optional pool for streamed enhancement tasks; when no such bean exists, streamEnhance starts
     * a virtual thread instead.
     */
    @Autowired(required = false)
    @Qualifier("agentRequestExecutor")
    private ExecutorService executor;
    /**
     * Optional scheduler for keepalives; without it scheduleHeartbeat returns null and the stream
     * gets no heartbeat comments.
     */
    @Autowired(required = false)
    @Qualifier("sseHeartbeatExecutor")
    private ScheduledExecutorService heartbeatExecutor;
    /**
     * Property injection overwrites the field initializer; both give 3,600,000 ms when the
     * property is unset.
     */
    @Value("${maxquery.semantic-build.sse-timeout-ms:3600000}")
    private long sseTimeoutMs = DEFAULT_SSE_TIMEOUT_MS;

    public SemanticBuildController(
            SemanticBuildService buildService,
            SemanticKnowledgeService knowledgeService,
            LlmEnhancementOrchestrator enhancementOrchestrator,
            CanonicalDocValidator docValidator,
            WorkspaceService workspaceService) {
        this.buildService = buildService;
        this.knowledgeService = knowledgeService;
        this.enhancementOrchestrator = enhancementOrchestrator;
        this.docValidator = docValidator;
        this.workspaceService = workspaceService;
    }

    // ================== Step 1: 生成初稿 ==================

    @PostMapping("/draft")
    public ApiResponse<BuildApiModels.BuildDraftResponse> draft(@Valid @RequestBody BuildApiModels.BuildDraftRequest request) {
        // Step 1 builds the internal draft, validates the generated docs and returns them together
        // with metadata and sampling summaries.
        log.info("[SemanticBuild] Draft request: domain={}, tables={}", request.domain(), request.selectedTables());
        
        // Maps the API request onto the service request; only SamplingMode.LIGHT becomes "light",
        // and every other value becomes "none".
        try {
            // 转换为现有 DraftRequest
            SemanticBuildService.DraftRequest internalRequest = new SemanticBuildService.DraftRequest(
                    request.domain(),
                    request.name(),
                    request.description(),
                    request.connectionId(),
                    request.project(),
                    request.selectedTables(),
                    request.samplingMode() == BuildApiModels.SamplingMode.LIGHT ? "light" : "none"
            );
            
            SemanticBuildService.DraftResponse result = buildService.draft(internalRequest);
            
            // 校验生成的文档
            CanonicalDocValidator.ValidationResult validation = docValidator.validateDraft(result.docs());
            
            // 转换响应
            List<String> warnings = new ArrayList<>(result.warnings());
            // Validation never blocks a draft: its warnings are always appended, and its errors
            // are appended as warnings when the docs are invalid.
            warnings.addAll(validation.warnings());
            if (!validation.valid()) {
                warnings.addAll(validation.errors());
            }
            
            // Per-table sampling results are copied field by field into the API model so the
            // service types are not exposed in the response.
            BuildApiModels.BuildDraftResponse response = new BuildApiModels.BuildDraftResponse(
                    result.buildId(),
                    result.domain(),
                    result.docs(),
                    new BuildApiModels.MetadataSummary(
                            result.metadataSummary().tablesScanned(),
                            result.metadataSummary().columnsScanned(),
                            result.metadataSummary().partitionTables()),
                    new BuildApiModels.SamplingSummary(
                            result.samplingSummary().tablesSampled(),
                            result.samplingSummary().tablesFailed(),
                            result.samplingSummary().totalRows(),
                            result.samplingSummary().perTable().stream()
                                    .map(t -> new BuildApiModels.PerTableSamplingResult(
                                            t.table(), t.sampled(), t.mode(), t.rows(), t.warnings()))
                                    .collect(Collectors.toList())),
                    warnings,
                    result.generationLog(),
                    result.counts()
            );
            
            return ApiResponse.ok(response, "语义层初稿生成成功");
            
        } catch (Exception e) {
            // Any failure in drafting, validation or response mapping ends here, and the exception
            // message is passed back to the client.
            log.error("[SemanticBuild] Draft failed: {}", e.getMessage(), e);
            return ApiResponse.error("语义层生成失败: " + e.getMessage());
        }
    }

    // ================== Step 2: LLM 增强 ==================

    @PostMapping("/enhance")
    public ApiResponse<BuildApiModels.BuildEnhanceResponse> enhance(@Valid @RequestBody BuildApiModels.BuildEnhanceRequest request) {
        // Step 2, blocking form: validates the incoming docs, runs every requested scope through
        // the orchestrator, then validates and counts the result. This path does not register in
        // activeEnhancements, so it cannot be cancelled.
        log.info("[SemanticBuild] Enhance request: buildId={}, domain={}, scopes={}",
                request.buildId(), request.domain(), request.enhanceScope());
        
        try {
            // 校验输入文档
            CanonicalDocValidator.ValidationResult inputValidation = docValidator.validateDraft(request.currentDocs());
            // Invalid input docs stop the request before any LLM work; all errors are joined with
            // "; " into one message.
            if (!inputValidation.valid()) {
                return ApiResponse.error("输入文档校验失败: " + String.join("; ", inputValidation.errors()));
            }
            
            // 构建增强上下文
            Set<String> scopeStrings = request.enhanceScope().stream()
                    .map(s -> s instanceof Enum ? s.name().replace("_", "") : s.toString().toLowerCase())
                    .collect(Collectors.toSet());
            
            // A null selectedTables becomes an empty list and the extra map argument is always
            // empty. Sampling data is rebuilt from the exampleValues already stored in the entity
            // docs.
            LlmEnhancementOrchestrator.EnhancementContext context = new LlmEnhancementOrchestrator.EnhancementContext(
                    request.buildId(),
                    request.domain(),
                    request.connectionId(),
                    request.project(),
                    scopeStrings,
                    request.selectedTables() != null ? request.selectedTables() : List.of(),
                    Map.of(),
                    samplingFromDocs(request.currentDocs())
            );
            
            // 执行增强
            LlmEnhancementOrchestrator.EnhancementResult result = enhancementOrchestrator.enhance(context, request.currentDocs());
            
            // 校验增强后的文档
            CanonicalDocValidator.ValidationResult outputValidation = docValidator.validateEnhanced(result.docs());
            
            // 转换响应
            List<String> warnings = new ArrayList<>(result.warnings());
            // As in draft, output validation errors are downgraded to warnings so the enhanced
            // docs still reach the client.
            warnings.addAll(outputValidation.warnings());
            if (!outputValidation.valid()) {
                warnings.addAll(outputValidation.errors());
            }
            
            // 转换 enhanced/fallback scopes
            Set<BuildApiModels.EnhanceScope> enhancedScopes = result.enhancedScopes().stream()
                    .map(s -> BuildApiModels.EnhanceScope.valueOf(s.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase()))
                    .collect(Collectors.toSet());
            // Turns the orchestrator's camelCase scope names back into enum constant names by
            // inserting "_" before each lowercase-to-uppercase boundary and uppercasing, so
            // "joinHints" becomes "JOIN_HINTS". A name with no matching constant makes valueOf
            // throw IllegalArgumentException, which the outer catch reports as an enhancement
            // failure.
            Set<BuildApiModels.EnhanceScope> fallbackScopes = result.fallbackScopes().stream()
                    .map(s -> BuildApiModels.EnhanceScope.valueOf(s.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase()))
                    .collect(Collectors.toSet());
            
            // Counts come from the enhanced docs rather than the input, so the client sees the
            // sizes after enhancement.
            BuildApiModels.BuildEnhanceResponse response = new BuildApiModels.BuildEnhanceResponse(
                    request.buildId(),
                    request.domain(),
                    result.docs(),
                    new BuildApiModels.EnhancementSummary(
                            request.enhanceScope(),
                            enhancedScopes,
                            fallbackScopes
                    ),
                    warnings,
                    result.logs(),
                    countDocs(result.docs())
            );
            
            return ApiResponse.ok(response, "LLM 增强完成");
            
        } catch (Exception e) {
            log.error("[SemanticBuild] Enhance failed: {}", e.getMessage(), e);
            return ApiResponse.error("LLM 增强失败: " + e.getMessage());
        }
    }

    // ================== Step 2 (SSE): 流式 LLM 增强 ==================

    @PostMapping(value = "/enhance/stream", produces = "text/event-stream")
    public SseEmitter streamEnhance(@Valid @RequestBody BuildApiModels.BuildEnhanceRequest request) {
        // Step 2, streaming form: returns the emitter at once and pushes progress from a
        // background task. Shared atomics let the emitter callbacks and the task agree on how the
        // stream ended.
        log.info("[SemanticBuild] Stream enhance request: buildId={}, domain={}, scopes={}, timeout={}ms",
                request.buildId(), request.domain(), request.enhanceScope(), sseTimeoutMs);

        // The emitter's timeout is taken from sseTimeoutMs; when it elapses Spring fires the
        // onTimeout callback below.
        SseEmitter emitter = new SseEmitter(sseTimeoutMs);
        long streamStartTime = System.currentTimeMillis();
        // streamClosed makes closeEnhancementStream run its cleanup once. terminalState moves from
        // "running" to "completed", "timeout", "error" or "failed", and terminalDetail carries the
        // reason for the log line written on close.
        AtomicBoolean streamClosed = new AtomicBoolean(false);
        AtomicReference<String> terminalState = new AtomicReference<>("running");
        AtomicReference<String> terminalDetail = new AtomicReference<>();

        // 构建增强上下文
        Set<String> scopeStrings = request.enhanceScope().stream()
                .map(s -> s instanceof Enum ? s.name().replace("_", "") : s.toString().toLowerCase())
                .collect(Collectors.toSet());

        // Unlike the blocking path, this context also receives the current docs as a ninth
        // argument.
        LlmEnhancementOrchestrator.EnhancementContext context = new LlmEnhancementOrchestrator.EnhancementContext(
                request.buildId(),
                request.domain(),
                request.connectionId(),
                request.project(),
                scopeStrings,
                request.selectedTables() != null ? request.selectedTables() : List.of(),
                Map.of(),
                samplingFromDocs(request.currentDocs()),
                request.currentDocs()
        );

        // Registered before the task starts, so a cancel request that arrives right away can find
        // it.
        activeEnhancements.put(request.buildId(), context);
        // May be null when no heartbeat scheduler is available; closeEnhancementStream checks for
        // that.
        ScheduledFuture<?> heartbeatTask = scheduleHeartbeat(emitter, request.buildId(), streamClosed);

        // compareAndSet keeps an earlier "timeout", "error" or "failed" state from being
        // overwritten when the emitter later completes normally.
        emitter.onCompletion(() -> {
            terminalState.compareAndSet("running", "completed");
            closeEnhancementStream(request.buildId(), heartbeatTask, streamClosed, terminalState, terminalDetail, streamStartTime);
        });
        // A timeout cancels the LLM work. Its detail is set only if no earlier reason was
        // recorded, so the first cause is the one logged.
        emitter.onTimeout(() -> {
            context.cancel();
            terminalState.set("timeout");
            terminalDetail.compareAndSet(null, "SSE request timeout");
            closeEnhancementStream(request.buildId(), heartbeatTask, streamClosed, terminalState, terminalDetail, streamStartTime);
            safeComplete(emitter);
        });
        // Transport errors, such as a client disconnect surfacing through the emitter, cancel the
        // work and record the error text before cleanup.
        emitter.onError(e -> {
            context.cancel();
            terminalState.set("error");
            terminalDetail.set(describeError(e));
            closeEnhancementStream(request.buildId(), heartbeatTask, streamClosed, terminalState, terminalDetail, streamStartTime);
            safeComplete(emitter);
        });

        // 发送流开始事件
        sendSseEvent(emitter, "stream_start", Map.of(
                "buildId", request.buildId(),
                "domain", request.domain(),
                "scopes", request.enhanceScope(),
                "message", "增强任务已启动"
        ));

        // 后台执行流式增强
        Runnable task = () -> {
            // Runs off the request thread. Each callback becomes one SSE event, and exceptions
            // thrown out of streamEnhance are caught below.
            try {
                enhancementOrchestrator.streamEnhance(context, request.currentDocs(),
                        new LlmEnhancementOrchestrator.StreamEnhancementCallback() {
                            @Override
                            public void onScopeStart(String scope) {
                                sendSseEvent(emitter, "scope_start", Map.of(
                                        "scope", scope,
                                        "message", "正在增强 " + scope + "..."
                                ));
                            }

                            @Override
                            public void onBatchStart(String scope, int batchIndex, int totalBatches, int itemCount) {
                                // With batchIndex 2, totalBatches 5 and itemCount 20 the message
                                // reads "处理第 2/5 批次 (20 个)".
                                sendSseEvent(emitter, "batch_start", Map.of(
                                        "scope", scope,
                                        "batchIndex", batchIndex,
                                        "totalBatches", totalBatches,
                                        "itemCount", itemCount,
                                        "message", "处理第 " + batchIndex + "/" + totalBatches + " 批次 (" + itemCount + " 个)"
                                ));
                            }

                            @Override
                            public void onLlmResponse(String scope, String summary) {
                                sendSseEvent(emitter, "llm_response", Map.of(
                                        "scope", scope,
                                        "summary", summary,
                                        "message", summary
                                ));
                            }

                            @Override
                            public void onScopeComplete(LlmEnhancementOrchestrator.ScopeEnhanceResult result) {
                                // Map.of throws NullPointerException on null values, so a missing
                                // warning is sent as an empty string.
                                sendSseEvent(emitter, "scope_complete", Map.of(
                                        "scope", result.scope(),
                                        "docs", result.docs(),
                                        "enhanced", result.enhanced(),
                                        "fallback", result.fallback(),
                                        "warning", result.warning() != null ? result.warning() : ""
                                ));
                            }

                            @Override
                            public void onComplete(LlmEnhancementOrchestrator.EnhancementResult result) {
                                // Completing the emitter here triggers onCompletion, which then
                                // finds state already "completed" and runs the shared cleanup.
                                terminalState.set("completed");
                                sendSseEvent(emitter, "complete", Map.of(
                                        "enhancedScopes", result.enhancedScopes(),
                                        "fallbackScopes", result.fallbackScopes(),
                                        "warnings", result.warnings()
                                ));
                                safeComplete(emitter);
                            }

                            @Override
                            public void onError(String scope, Exception error) {
                                // A scope-level error only emits an "error" event; the stream
                                // stays open until onComplete or a failure ends it. A null scope
                                // is sent as "unknown" because Map.of rejects nulls.
                                String errorMsg = error.getMessage() != null
                                        ? error.getMessage()
                                        : error.getClass().getSimpleName();
                                sendSseEvent(emitter, "error", Map.of(
                                        "scope", scope != null ? scope : "unknown",
                                        "error", errorMsg
                                ));
                            }
                        });
            } catch (Exception e) {
                // An exception escaping the orchestrator marks the stream "failed", tells the
                // client with a scopeless error event and completes the emitter, which triggers
                // cleanup.
                String errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                terminalState.set("failed");
                terminalDetail.set(errorMsg);
                log.error("[SemanticBuild] Stream enhance failed: buildId={}, error={}", request.buildId(), errorMsg, e);
                sendSseEvent(emitter, "error", Map.of("error", errorMsg));
                safeComplete(emitter);
            }
        };

        // Thread.ofVirtual requires Java 21 or later; either way this method returns before the
        // task finishes.
        if (executor != null) {
            executor.execute(task);
        } else {
            Thread.ofVirtual().start(task);
        }

        return emitter;
    }

    /**
     * 取消正在进行的增强任务
     */
    @PostMapping("/enhance/cancel")
    public ApiResponse<Map<String, Object>> cancelEnhance(@RequestBody Map<String, String> request) {
        // Takes a JSON body of the form {"buildId": "..."}; a missing or blank id is rejected.
        String buildId = request.get("buildId");
        if (buildId == null || buildId.isBlank()) {
            return ApiResponse.error("buildId is required");
        }

        // Only streamed enhancements appear here, and only until their emitter closes, so finished
        // or unknown builds return an error.
        LlmEnhancementOrchestrator.EnhancementContext context = activeEnhancements.get(buildId);
        if (context == null) {
            return ApiResponse.error("No active enhancement found for buildId: " + buildId);
        }

        // Cancelling the context asks the running task to stop. Removing the entry here and again
        // in closeEnhancementStream is harmless because a second remove finds nothing.
        context.cancel();
        activeEnhancements.remove(buildId);

        log.info("[SemanticBuild] Enhancement cancelled: buildId={}", buildId);
        return ApiResponse.ok(Map.of("cancelled", true, "buildId", buildId), "增强已取消");
    }

    // ================== SSE 辅助方法 ==================

    private void sendSseEvent(SseEmitter emitter, String eventType, Map<String, Object> data) {
        // Wraps the payload as {"type": eventType, "data": data} and sends it as a single JSON
        // string in the SSE data field. IllegalStateException means the emitter has already
        // completed. IOException covers failed writes, and also Jackson's JsonProcessingException,
        // which extends it. Both are logged and swallowed, so callers never fail on a send.
        try {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("type", eventType);
            event.put("data", data);
            emitter.send(SseEmitter.event().data(objectMapper.writeValueAsString(event)));
        } catch (IllegalStateException e) {
            log.warn("[SemanticBuild] SSE emitter already completed, skip event: {}", eventType);
        } catch (IOException e) {
            log.warn("[SemanticBuild] Failed to send SSE event: {}", e.getMessage());
        }
    }

    /**
     * Sends an SSE comment line, which EventSource clients ignore, so it keeps the connection busy
     * without producing an event; failures are logged at debug level only.
     */
    private void sendSseComment(SseEmitter emitter, String comment) {
        try {
            emitter.send(SseEmitter.event().comment(comment));
        } catch (IllegalStateException e) {
            log.debug("[SemanticBuild] SSE emitter already completed, skip heartbeat");
        } catch (IOException e) {
            log.debug("[SemanticBuild] Failed to send SSE heartbeat: {}", e.getMessage());
        }
    }

    /**
     * complete() can throw once the emitter has timed out, errored or already completed, so every
     * completion path goes through here.
     */
    private void safeComplete(SseEmitter emitter) {
        try {
            emitter.complete();
        } catch (Exception ignored) {
            // Already completed or errored.
        }
    }

    /**
     * The first keepalive fires 10 seconds after scheduling and then every 10 seconds. Ticks after
     * close send nothing, and the task itself is cancelled in closeEnhancementStream.
     */
    private ScheduledFuture<?> scheduleHeartbeat(SseEmitter emitter, String buildId, AtomicBoolean streamClosed) {
        if (heartbeatExecutor == null) {
            return null;
        }
        return heartbeatExecutor.scheduleAtFixedRate(
                () -> {
                    if (streamClosed.get()) {
                        return;
                    }
                    sendSseComment(emitter, "keepalive buildId=" + buildId);
                },
                10,
                10,
                TimeUnit.SECONDS);
    }

    /**
     * Shared cleanup for the completion, timeout and error callbacks. Only the first caller gets
     * past the compareAndSet guard, so the heartbeat is cancelled, the context removed and the
     * close logged exactly once.
     */
    private void closeEnhancementStream(String buildId,
                                        ScheduledFuture<?> heartbeatTask,
                                        AtomicBoolean streamClosed,
                                        AtomicReference<String> terminalState,
                                        AtomicReference<String> terminalDetail,
                                        long streamStartTime) {
        if (!streamClosed.compareAndSet(false, true)) {
            return;
        }
        if (heartbeatTask != null) {
            // cancel(false) lets a keepalive that is already sending finish rather than
            // interrupting it.
            heartbeatTask.cancel(false);
        }
        activeEnhancements.remove(buildId);

        // A close is logged at warn level only when a detail exists and the state is not
        // "completed"; otherwise it is logged at info.
        long elapsedMs = System.currentTimeMillis() - streamStartTime;
        String state = terminalState.get();
        String detail = terminalDetail.get();
        if (detail != null && !detail.isBlank()) {
            if ("completed".equals(state)) {
                log.info("[SemanticBuild] SSE closed: buildId={}, state={}, elapsed={}ms, detail={}", buildId, state, elapsedMs, detail);
            } else {
                log.warn("[SemanticBuild] SSE closed: buildId={}, state={}, elapsed={}ms, detail={}", buildId, state, elapsedMs, detail);
            }
        } else {
            log.info("[SemanticBuild] SSE closed: buildId={}, state={}, elapsed={}ms", buildId, state, elapsedMs);
        }
    }

    /**
     * Prefers a non-blank message and falls back to the exception's simple class name, or
     * "unknown" for null.
     */
    private String describeError(Throwable error) {
        if (error == null) {
            return "unknown";
        }
        String message = error.getMessage();
        return message != null && !message.isBlank() ? message : error.getClass().getSimpleName();
    }

    // ================== Step 3: 发布语义包 ==================

    @PostMapping("/publish")
    public ApiResponse<BuildApiModels.BuildPublishResponse> publish(@Valid @RequestBody BuildApiModels.BuildPublishRequest request) {
        // Step 3 validates the final docs, stamps the pack status, writes one file per known
        // document key and optionally compiles the domain.
        log.info("[SemanticBuild] Publish request: buildId={}, domain={}", request.buildId(), request.domain());
        
        try {
            // 校验待发布文档
            CanonicalDocValidator.ValidationResult validation = docValidator.validatePublishable(request.finalDocs());
            // Unlike draft and enhance, publish refuses docs that fail validatePublishable and
            // writes nothing.
            if (!validation.valid()) {
                return ApiResponse.error("发布校验失败: " + String.join("; ", validation.errors()));
            }
            
            // 规范化：确保 pack.status 正确设置
            Map<String, Object> normalizedDocs = new LinkedHashMap<>(request.finalDocs());
            // The pack is copied with keys turned into strings so its status can be set without
            // changing the caller's map. Status is "enhanced" when the docs carry a non-empty
            // enhancedScopes collection, for example ["terms"], and "published" otherwise. A pack
            // that is missing or not a map is left untouched.
            Object packObj = normalizedDocs.get("pack");
            if (packObj instanceof Map<?, ?> packMap) {
                Map<String, Object> pack = new LinkedHashMap<>();
                packMap.forEach((k, v) -> pack.put(String.valueOf(k), v));
                // 如果 docs 中有 enhancedScopes 记录且非空，标记为 enhanced
                boolean hasEnhancedScopes = normalizedDocs.get("enhancedScopes") instanceof Collection<?> scopes
                        && !scopes.isEmpty();
                pack.put("status", hasEnhancedScopes ? "enhanced" : "published");
                normalizedDocs.put("pack", pack);
            }
            
            // 写入规范 JSON 文件
            List<String> writtenFiles = writeCanonicalFiles(request.domain(), normalizedDocs);
            
            // 执行编译
            List<String> errors = new ArrayList<>();
            // Validation warnings come first, followed by any compile warnings.
            List<String> warnings = new ArrayList<>(validation.warnings());
            boolean compiled = false;
            String runtimeIndexPath = null;
            
            // Compilation runs only on request, and its failure does not undo the publish. The
            // files stay written, and the response reports compiled=false along with the errors.
            if (request.compileAfterPublish()) {
                try {
                    SemanticKnowledgeService.CompileResult compileResult = knowledgeService.compile(
                            request.domain(),
                            false);
                    compiled = compileResult.compiled();
                    runtimeIndexPath = compileResult.runtimeIndexPath();
                    warnings.addAll(compileResult.warnings());
                    errors.addAll(compileResult.errors());
                    
                    if (!compiled) {
                        log.warn("[SemanticBuild] Compile failed: {}", errors);
                    }
                } catch (Exception e) {
                    errors.add("Compile error: " + e.getMessage());
                    log.error("[SemanticBuild] Compile error: {}", e.getMessage(), e);
                }
            }
            
            // published is true because reaching this point means every file was written; a write
            // failure would have thrown into the outer catch.
            BuildApiModels.BuildPublishResponse response = new BuildApiModels.BuildPublishResponse(
                    request.buildId(),
                    request.domain(),
                    true,  // published
                    writtenFiles,
                    compiled,
                    runtimeIndexPath,
                    null,
                    warnings,
                    errors
            );
            
            // The message mentions a compile failure whenever compiled is false, including when
            // compilation was never requested.
            String message = compiled ? "语义包发布成功" : "语义包发布成功，但编译失败";
            return ApiResponse.ok(response, message);
            
        } catch (Exception e) {
            log.error("[SemanticBuild] Publish failed: {}", e.getMessage(), e);
            return ApiResponse.error("发布失败: " + e.getMessage());
        }
    }

    // ================== 兼容旧 API ==================

    @PostMapping("/preview")
    public ApiResponse<BuildApiModels.BuildDraftResponse> preview(@Valid @RequestBody BuildApiModels.BuildDraftRequest request) {
        // Legacy alias that runs draft with the same request and returns its response unchanged.
        log.info("[SemanticBuild] Preview request (deprecated, use /draft): domain={}", request.domain());
        return draft(request);
    }

    // ================== 文件写入 ==================

    private List<String> writeCanonicalFiles(String domain, Map<String, Object> docs) {
        // Writes each recognised document into knowledge/semantic/domains/<domain>/ through the
        // workspace service and returns the file names written, in mapping order.
        List<String> written = new ArrayList<>();
        String domainsRoot = "knowledge/semantic/domains";
        // A null or blank domain is rejected before any path is built.
        if (domain == null || domain.isBlank()) {
            throw new IllegalArgumentException("Invalid domain: " + domain);
        }
        // Keeps writes inside the domains root. "../x" normalizes to knowledge/semantic/x and
        // fails startsWith, an absolute domain resolves outside the root, and "." normalizes to
        // the root itself and fails the equals check.
        Path basePath = Paths.get(domainsRoot).normalize();
        Path resolvedDomainPath = basePath.resolve(domain).normalize();
        if (!resolvedDomainPath.startsWith(basePath) || resolvedDomainPath.equals(basePath)) {
            throw new IllegalArgumentException("Invalid domain: " + domain);
        }
        String domainPath = domainsRoot + "/" + domain;

        // putIfAbsent keeps a caller-supplied "checks" doc. The synthesized doc is still built
        // beforehand, because the argument is evaluated first, so its unknown-check warnings are
        // logged either way.
        Map<String, Object> normalizedDocs = new LinkedHashMap<>(docs);
        normalizedDocs.putIfAbsent("checks", synthesizeChecksDoc(domain, docs));
        
        // 文件映射：docs key -> 文件名
        String[][] fileMappings = {
                {"pack", "pack.json"},
                {"terms", "terms.json"},
                {"entities", "entities.json"},
                {"metrics", "metrics.json"},
                {"joins", "joins.json"},
                {"verifiedQueries", "verified-queries.json"},
                {"playbooks", "playbooks.json"},
                {"checks", "checks.json"},
                {"causalTemplates", "causal-templates.json"}
        };
        
        // Keys absent from the docs are skipped, so only the supplied documents plus checks are
        // written. String values are written verbatim as already-serialized JSON, and any other
        // value is pretty-printed.
        for (String[] mapping : fileMappings) {
            String key = mapping[0];
            String fileName = mapping[1];
            
            if (normalizedDocs.containsKey(key)) {
                try {
                    Object value = normalizedDocs.get(key);
                    String jsonContent;
                    
                    if (value instanceof String) {
                        // 已经是 JSON 字符串
                        jsonContent = (String) value;
                    } else {
                        // 需要序列化
                        jsonContent = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(value);
                    }
                    
                    String filePath = domainPath + "/" + fileName;
                    workspaceService.writeFile(filePath, jsonContent);
                    written.add(fileName);
                    log.info("[SemanticBuild] Written file: {}", filePath);
                } catch (Exception e) {
                    log.error("[SemanticBuild] Failed to write file {}: {}", fileName, e.getMessage(), e);
                    // The first failed write aborts the loop; files earlier in the mapping order
                    // stay written, and publish turns the exception into an error response.
                    throw new IllegalStateException("Failed to write file " + fileName + ": " + e.getMessage(), e);
                }
            }
        }
        
        return written;
    }

    /**
     * Synthesize a standalone {@code checks.json} payload from playbook references and the shared check registry.
     */
    private Map<String, Object> synthesizeChecksDoc(String domain, Map<String, Object> docs) {
        // Collects base check ids from every playbook scenario in first-seen order. The set
        // removes duplicates, so "a:x", "a:y" and "b" yield ["a", "b"].
        LinkedHashSet<String> baseCheckIds = new LinkedHashSet<>();
        if (docs.get("playbooks") instanceof Map<?, ?> playbooksDoc) {
            Object rawScenarios = playbooksDoc.get("scenarios");
            for (Map<String, Object> scenario : listOfMaps(rawScenarios)) {
                for (String checkId : listOfStrings(scenario.get("checks"))) {
                    String baseCheckId = extractBaseCheckId(checkId);
                    if (!baseCheckId.isBlank()) {
                        baseCheckIds.add(baseCheckId);
                    }
                }
            }
        }

        List<Map<String, Object>> checks = new ArrayList<>();
        for (String checkId : baseCheckIds) {
            // Definitions come from the static registry; ids it does not know are left out of the
            // file with a warning.
            PlaybookCheckRegistry.CheckDefinition definition = PlaybookCheckRegistry.get(checkId);
            if (definition == null) {
                log.warn("[SemanticBuild] Skip synthesizing unknown check {} for domain {}", checkId, domain);
                continue;
            }
            checks.add(toCheckJsonEntry(definition));
        }

        // Even with no playbooks the result is a valid doc with an empty checks list.
        Map<String, Object> checksDoc = new LinkedHashMap<>();
        checksDoc.put("schemaVersion", 1);
        checksDoc.put("domain", domain);
        checksDoc.put("checks", checks);
        return checksDoc;
    }

    /**
     * Null acceptance criteria or outputs become empty lists. FAIL_FAST maps to "fail_fast" and
     * every other strategy to "continue". failureMessage is added only when non-blank, and
     * composedChecks only for composed checks.
     */
    private Map<String, Object> toCheckJsonEntry(PlaybookCheckRegistry.CheckDefinition definition) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", definition.id());
        entry.put("title", definition.title());
        entry.put("stepDescription", definition.stepDescription());
        entry.put("acceptanceCriteria", definition.acceptanceCriteria() != null ? definition.acceptanceCriteria() : List.of());
        entry.put("outputs", definition.outputs() != null ? definition.outputs() : List.of());
        if (definition.failureConfig() != null) {
            entry.put("failureStrategy", definition.failureConfig().strategy() == PlaybookCheckRegistry.FailureStrategy.FAIL_FAST
                    ? "fail_fast"
                    : "continue");
            if (definition.failureConfig().fallbackMessage() != null && !definition.failureConfig().fallbackMessage().isBlank()) {
                entry.put("failureMessage", definition.failureConfig().fallbackMessage());
            }
        }
        if (definition.isComposed()) {
            entry.put("composedChecks", definition.composedChecks());
        }
        return entry;
    }

    /**
     * Drops everything from the first colon on, after trimming: " a:b:c " gives "a", "a" stays
     * "a", and ":x" gives "", which the caller skips.
     */
    private String extractBaseCheckId(String checkId) {
        if (checkId == null) {
            return "";
        }
        String trimmed = checkId.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        int separator = trimmed.indexOf(':');
        return separator >= 0 ? trimmed.substring(0, separator) : trimmed;
    }

    /**
     * Tolerates untyped JSON: anything but a non-empty list yields an empty list, null items are
     * skipped, and items are stringified, trimmed and dropped when blank.
     */
    private List<String> listOfStrings(Object value) {
        if (!(value instanceof List<?> list) || list.isEmpty()) {
            return List.of();
        }
        List<String> results = new ArrayList<>();
        for (Object item : list) {
            if (item == null) {
                continue;
            }
            String text = item.toString().trim();
            if (!text.isEmpty()) {
                results.add(text);
            }
        }
        return results;
    }

    /**
     * Keeps only map items, and of those only their String-keyed entries; maps that end up empty
     * are dropped.
     */
    private List<Map<String, Object>> listOfMaps(Object value) {
        if (!(value instanceof List<?> list) || list.isEmpty()) {
            return List.of();
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> rawMap && !rawMap.isEmpty()) {
                Map<String, Object> typed = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                    if (entry.getKey() instanceof String key) {
                        typed.put(key, entry.getValue());
                    }
                }
                if (!typed.isEmpty()) {
                    results.add(typed);
                }
            }
        }
        return results;
    }

    // ================== 辅助方法 ==================

    /**
     * The sampled values the draft kept on entity fields (exampleValues), in the shape the
     * enhancement prompt reads: {perTable: [{table, sampleValues, enumValues}]}, dimension fields
     * counting as enum-like. Empty when the draft was not sampled.
     */
    private Map<String, Object> samplingFromDocs(Map<String, Object> docs) {
        List<Map<String, Object>> perTable = new ArrayList<>();
        // Reads entities.entities[*].fields[*]; any level with an unexpected type is skipped, not
        // treated as an error.
        if (docs.get("entities") instanceof Map<?, ?> entitiesDoc && entitiesDoc.get("entities") instanceof List<?> entities) {
            for (Object entity : entities) {
                if (!(entity instanceof Map<?, ?> e) || !(e.get("fields") instanceof List<?> fields)) {
                    continue;
                }
                Map<String, Object> sampleValues = new LinkedHashMap<>();
                Map<String, Object> enumValues = new LinkedHashMap<>();
                for (Object field : fields) {
                    if (field instanceof Map<?, ?> f && f.get("exampleValues") instanceof List<?> values && !values.isEmpty()) {
                        // Field names go through String.valueOf, so a field without a name is
                        // stored under the key "null".
                        sampleValues.put(String.valueOf(f.get("name")), values);
                        if ("dimension".equals(f.get("semanticRole"))) {
                            enumValues.put(String.valueOf(f.get("name")), values);
                        }
                    }
                }
                // Entities with no sampled field add no table entry; an entity without a "table"
                // value still produces one with a null table.
                if (!sampleValues.isEmpty()) {
                    Map<String, Object> table = new LinkedHashMap<>();
                    table.put("table", e.get("table"));
                    table.put("sampleValues", sampleValues);
                    table.put("enumValues", enumValues);
                    perTable.add(table);
                }
            }
        }
        // Both results are immutable maps, and the empty one means no sampling was found.
        return perTable.isEmpty() ? Map.of() : Map.of("perTable", perTable);
    }

    /**
     * Each doc is counted by the list inside it, whose key differs from the doc key for
     * verifiedQueries ("queries"), playbooks ("scenarios") and causalTemplates ("templates"). The
     * pack and checks docs are not counted.
     */
    private Map<String, Integer> countDocs(Map<String, Object> docs) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("terms", countItems(docs.get("terms"), "terms"));
        counts.put("entities", countItems(docs.get("entities"), "entities"));
        counts.put("metrics", countItems(docs.get("metrics"), "metrics"));
        counts.put("joins", countItems(docs.get("joins"), "joins"));
        counts.put("verifiedQueries", countItems(docs.get("verifiedQueries"), "queries"));
        counts.put("playbooks", countItems(docs.get("playbooks"), "scenarios"));
        counts.put("causalTemplates", countItems(docs.get("causalTemplates"), "templates"));
        return counts;
    }

    /**
     * Returns 0 when the doc is not a map or its list key is missing or not a list, so a malformed
     * doc never throws here.
     */
    private int countItems(Object doc, String listKey) {
        if (doc instanceof Map<?, ?> map) {
            Object items = map.get(listKey);
            if (items instanceof List<?> list) {
                return list.size();
            }
        }
        return 0;
    }
}
