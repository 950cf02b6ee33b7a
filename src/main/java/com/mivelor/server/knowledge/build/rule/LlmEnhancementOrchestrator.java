/*
 * Enriches a set of draft semantic-layer documents, keyed by scope, by sending each requested
 * scope to a language model through PromptManager and merging the JSON it returns back into a deep
 * copy of the drafts. Table-level scopes (terms, entities, metrics, joins, verifiedQueries) run
 * first, then pack, playbooks and causalTemplates, so later prompts can read the already enriched
 * earlier scopes. Lists are sent in one call or in batches sized from a rough token estimate, and
 * replies are merged by item id. enhance runs the sequence silently, while streamEnhance reports
 * progress through a callback and sends metrics through a validate-then-enrich pass. A shared
 * EnhancementContext carries the domain, tables, samples, all drafts and a cancel flag that is
 * checked between scopes, batches and retries.
 */
package com.mivelor.server.knowledge.build.rule;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.PromptManager;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.knowledge.SemanticKnowledgeService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * LLM 增强编排器
 * 只在 enhanceScope 中的子域调用 LLM
 */
@Component
public class LlmEnhancementOrchestrator {

    private static final Logger log = LoggerFactory.getLogger(LlmEnhancementOrchestrator.class);
    /**
     * Shared by every method for JSON parsing, pretty printing and deep copying. Jackson's
     * ObjectMapper may be used from several threads once it is configured, and this one is never
     * reconfigured after construction.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Compared against the output of estimateTokens, which is a character-based guess rather than
     * a tokenizer count. The same value is what estimateTokens returns when serialization fails.
     */
    private static final int MAX_PROMPT_TOKENS = 8000;
    /**
     * Base batch size for any scope not listed in getBatchSizeForScope, for example "pack".
     */
    private static final int MAX_ITEMS_PER_BATCH = 20;
    /**
     * Weight given to each Han character in estimateTokens. Every other character counts as half a
     * token.
     */
    private static final int AVG_TOKENS_PER_CHAR = 2;
    /**
     * Counted in characters. In the prompt copy made by truncateDocForLlm, any longer string field
     * of a list item is cut to this length and given a marker.
     */
    private static final int MAX_FIELD_VALUE_LENGTH = 200;
    /**
     * With the value 1, callLlmWithRetry makes at most two attempts when the model returns an
     * empty reply: the first call and one retry.
     */
    private static final int MAX_EMPTY_RESPONSE_RETRIES = 1;
    /**
     * Subtracted from MAX_PROMPT_TOKENS, which leaves a 7000-token budget that
     * calculateDynamicBatchSize divides by the average item cost.
     */
    private static final int TOKEN_SAFETY_MARGIN = 1000;
    private static final double ENHANCEMENT_TEMPERATURE = 0.1;
    /**
     * The two CONTEXT limits cap the entities and fields per entity in the full playbooks context.
     * The two COMPACT limits cap the same things in the shorter context used by batch and minimal
     * prompts.
     */
    private static final int PLAYBOOK_CONTEXT_ENTITY_LIMIT = 5;
    private static final int PLAYBOOK_CONTEXT_FIELD_LIMIT = 30;
    private static final int PLAYBOOK_COMPACT_ENTITY_LIMIT = 5;
    private static final int PLAYBOOK_COMPACT_FIELD_LIMIT = 15;

    /**
     * Every model request goes through this manager, by way of requestEnhancement.
     */
    private final PromptManager promptManager;
    private final SemanticKnowledgeService knowledgeService;

    /**
     * Returns a fixed base batch size, with smaller sizes for scopes whose items are heavier: 6
     * for metrics, 25 for terms. The match is exact and case-sensitive. A null scope throws
     * NullPointerException, as any switch on a null String does.
     */
    private int getBatchSizeForScope(String scope) {
        switch (scope) {
            case "terms": return 25;
            case "entities": return 15;
            case "metrics": return 6;
            case "joins": return 10;
            case "verifiedQueries": return 8;
            case "playbooks": return 5;
            case "causalTemplates": return 5;
            default: return MAX_ITEMS_PER_BATCH;
        }
    }

    /**
     * Shrinks the base batch size when items are large. The method sizes a sample of up to
     * baseBatchSize items, averages the estimated tokens per item, fits as many items as the
     * 7000-token budget allows, and clamps the result to the range [3, base]. For example, with a
     * base of 15, 30 items and a sample of 3000 tokens, the average is 200 and the fit is 35, so
     * the result is 15. An average of 1500 gives 4, and an average of 3000 gives 2, which is
     * raised to 3.
     */
    private int calculateDynamicBatchSize(String scope, List<Map<String, Object>> items, int baseBatchSize) {
        if (items.isEmpty()) {
            return baseBatchSize;
        }

        // The sample is taken from the start of the untruncated list, so long descriptions inflate
        // the average more than they inflate the truncated prompt that is actually sent.
        int sampleSize = Math.min(baseBatchSize, items.size());
        List<Map<String, Object>> sampleItems = items.subList(0, sampleSize);

        Map<String, Object> sampleDoc = createSampleDoc(scope, sampleItems);
        int sampleTokens = estimateTokens(sampleDoc);
        // Integer division. Together with the doc's wrapper keys, a sample of very short items can
        // still average well above zero tokens per item.
        int avgTokensPerItem = sampleTokens / sampleSize;

        int safeBatchTokens = MAX_PROMPT_TOKENS - TOKEN_SAFETY_MARGIN;
        int dynamicBatchSize = safeBatchTokens / avgTokensPerItem;

        // The floor of 3 keeps batches from dropping to one or two items even when items are huge.
        // The ceiling keeps the per-scope base as the upper bound.
        dynamicBatchSize = Math.max(3, Math.min(dynamicBatchSize, baseBatchSize));

        log.info("[LlmEnhancement] Dynamic batch size for scope={}, base={}, dynamic={}, avgTokensPerItem={}",
                scope, baseBatchSize, dynamicBatchSize, avgTokensPerItem);

        return dynamicBatchSize;
    }

    /**
     * Package-private. It maps each scope to the options passed to
     * LLMClient.RequestOptions.forEnhancement. Every scope uses the same temperature, and the
     * first and third arguments rise from pack (768, 120000) through metrics and verifiedQueries
     * (2048, 180000) to playbooks and causalTemplates (2560, 240000). Unknown scopes get the terms
     * values.
     */
    LLMClient.RequestOptions enhancementRequestOptionsForScope(String scope) {
        return switch (scope) {
            case "pack" -> LLMClient.RequestOptions.forEnhancement(768, ENHANCEMENT_TEMPERATURE, 120_000);
            case "terms" -> LLMClient.RequestOptions.forEnhancement(1536, ENHANCEMENT_TEMPERATURE, 120_000);
            case "entities" -> LLMClient.RequestOptions.forEnhancement(1536, ENHANCEMENT_TEMPERATURE, 120_000);
            case "metrics" -> LLMClient.RequestOptions.forEnhancement(2048, ENHANCEMENT_TEMPERATURE, 180_000);
            case "joins" -> LLMClient.RequestOptions.forEnhancement(1536, ENHANCEMENT_TEMPERATURE, 120_000);
            case "verifiedQueries" -> LLMClient.RequestOptions.forEnhancement(2048, ENHANCEMENT_TEMPERATURE, 180_000);
            case "playbooks" -> LLMClient.RequestOptions.forEnhancement(2560, ENHANCEMENT_TEMPERATURE, 240_000);
            case "causalTemplates" -> LLMClient.RequestOptions.forEnhancement(2560, ENHANCEMENT_TEMPERATURE, 240_000);
            default -> LLMClient.RequestOptions.forEnhancement(1536, ENHANCEMENT_TEMPERATURE, 120_000);
        };
    }

    /**
     * 创建样本文档用于 token 估算
     */
    private Map<String, Object> createSampleDoc(String scope, List<Map<String, Object>> sampleItems) {
        // Wraps the sample items under the scope's real list key so that the estimate matches the
        // shape of a real batch document. The extra flag key adds a few characters to the
        // estimate.
        Map<String, Object> sampleDoc = new LinkedHashMap<>();
        String listKey = getListKey(scope);
        sampleDoc.put(listKey, sampleItems);
        sampleDoc.put("_sampleEstimation", true);
        return sampleDoc;
    }

    public LlmEnhancementOrchestrator(PromptManager promptManager, SemanticKnowledgeService knowledgeService) {
        this.promptManager = promptManager;
        this.knowledgeService = knowledgeService;
    }

    /**
     * @param currentDocs 初始生成的文档
     */
    public EnhancementResult enhance(EnhancementContext context, Map<String, Object> currentDocs) {
        // Runs every requested scope in order on the caller's thread and never throws for a single
        // scope. An exception, an empty reply or an unparseable reply moves that scope into
        // fallbackScopes and adds a warning, and the loop continues. The caller's currentDocs are
        // left unchanged because all work happens on resultDocs.
        String buildId = context.buildId();
        Set<String> enhanceScope = context.enhanceScope();

        log.info("[LlmEnhancement] Starting enhancement for buildId={}, scopes={}", buildId, enhanceScope);

        // When the caller supplied no allDocs, the context is rebuilt with the incoming drafts so
        // that prompt builders reading context.allDocs() still find the cross-scope data. These
        // are the original drafts, not resultDocs, so table-scope prompts see the other scopes as
        // they were before enhancement.
        EnhancementContext effectiveContext = context.allDocs() == null
            ? new EnhancementContext(
                context.buildId(),
                context.domain(),
                context.connectionId(),
                context.project(),
                context.enhanceScope(),
                context.selectedTables(),
                context.metadata(),
                context.sampling(),
                currentDocs
            )
            : context;

        // 创建副本避免修改原始 docs
        Map<String, Object> resultDocs = deepCopyDocs(currentDocs);
        // Each requested scope ends up in exactly one of these two sets. Scopes that were not
        // requested appear in neither.
        Set<String> enhancedScopes = new HashSet<>();
        Set<String> fallbackScopes = new HashSet<>();
        List<String> warnings = new ArrayList<>();
        List<String> logs = new ArrayList<>();

        // 增强顺序：terms → entities → metrics → joins → verifiedQueries → pack → playbooks → causalTemplates
        List<String> tableScopedEnhancements = List.of(
            "terms",
            "entities",
            "metrics",
            "joins",
            "verifiedQueries"
        );

        for (String scope : tableScopedEnhancements) {
            // A scope is requested if enhanceScope holds its exact name or its all-uppercase form.
            // For example, "terms" and "TERMS" both select terms, "VERIFIEDQUERIES" selects
            // verifiedQueries, but "Terms" selects nothing.
            if (!enhanceScope.contains(scope.toUpperCase()) && !enhanceScope.contains(scope)) {
                continue;
            }
            try {
                // A missing doc or an empty list returns false here, so in this non-streaming path
                // such a scope is reported as a fallback rather than skipped.
                boolean success = enhanceTableScoped(scope, resultDocs, effectiveContext);
                if (success) {
                    enhancedScopes.add(scope);
                    logs.add("Enhanced: " + scope);
                } else {
                    fallbackScopes.add(scope);
                    warnings.add(scope + ": LLM returned empty, fallback to draft");
                    logs.add("Fallback: " + scope);
                }
            } catch (Exception e) {
                fallbackScopes.add(scope);
                // getMessage() can be null, in which case the warning ends with the text "null".
                // streamEnhance substitutes the exception's class name instead.
                warnings.add(scope + ": Enhancement failed - " + e.getMessage());
                logs.add("Failed: " + scope + " - " + e.getMessage());
                log.warn("[LlmEnhancement] Failed to enhance {}: {}", scope, e.getMessage());
            }
        }

        // playbooks, causalTemplates, pack 依赖前面的结果
        List<String> domainScopedEnhancements = List.of("pack", "playbooks", "causalTemplates");
        // These scopes run after the table loop and receive resultDocs, so
        // buildDomainEnhancementPrompt summarizes the entities and metrics as already enhanced
        // above. Pack is listed first, so playbooks context reads the enriched pack name and
        // description.
        for (String scope : domainScopedEnhancements) {
            if (!enhanceScope.contains(scope.toUpperCase()) && !enhanceScope.contains(scope)) {
                continue;
            }
            try {
                boolean success = enhanceDomainScoped(scope, resultDocs, effectiveContext);
                if (success) {
                    enhancedScopes.add(scope);
                    logs.add("Enhanced: " + scope);
                } else {
                    fallbackScopes.add(scope);
                    warnings.add(scope + ": LLM returned empty, fallback to draft");
                    logs.add("Fallback: " + scope);
                }
            } catch (Exception e) {
                fallbackScopes.add(scope);
                warnings.add(scope + ": Enhancement failed - " + e.getMessage());
                logs.add("Failed: " + scope + " - " + e.getMessage());
                log.warn("[LlmEnhancement] Failed to enhance {}: {}", scope, e.getMessage());
            }
        }

        log.info("[LlmEnhancement] Completed for buildId={}, enhanced={}, fallback={}",
            buildId, enhancedScopes, fallbackScopes);

        // docs is the enhanced copy. A scope that fell back keeps its draft content, apart from
        // anything an earlier batch of that scope had already merged.
        return new EnhancementResult(resultDocs, enhancedScopes, fallbackScopes, warnings, logs);
    }

    /**
     * Runs the same two scope loops as enhance but reports through the callback. For each scope it
     * calls onScopeStart, then possibly onBatchStart and onLlmResponse, then onError if an
     * exception occurs, then onScopeComplete. onComplete is called once at the end with the
     * returned result. Table scopes go through enhanceTableScopedWithCallback, which sends metrics
     * through the two-phase pass. All callbacks run on the calling thread.
     */
    @SuppressWarnings("unchecked")
    public EnhancementResult streamEnhance(EnhancementContext context, Map<String, Object> currentDocs, StreamEnhancementCallback callback) {
        String buildId = context.buildId();
        Set<String> enhanceScope = context.enhanceScope();
        EnhancementContext effectiveContext = context.allDocs() == null
            ? new EnhancementContext(
                context.buildId(),
                context.domain(),
                context.connectionId(),
                context.project(),
                context.enhanceScope(),
                context.selectedTables(),
                context.metadata(),
                context.sampling(),
                currentDocs
            )
            : context;

        log.info("[LlmEnhancement] Starting stream enhancement for buildId={}, scopes={}", buildId, enhanceScope);

        Map<String, Object> resultDocs = deepCopyDocs(currentDocs);
        Set<String> enhancedScopes = new HashSet<>();
        Set<String> fallbackScopes = new HashSet<>();
        List<String> warnings = new ArrayList<>();
        List<String> logs = new ArrayList<>();

        List<String> tableScopedEnhancements = List.of(
            "terms",
            "entities",
            "metrics",
            "joins",
            "verifiedQueries"
        );

        for (String scope : tableScopedEnhancements) {
            // The cancel check comes before the scope filter and uses continue, so after a cancel
            // every remaining scope in both lists, requested or not, gets an onScopeComplete
            // marked "Cancelled", with enhanced and fallback both false and no onScopeStart.
            if (effectiveContext.isCancelled()) {
                log.info("[LlmEnhancement] Enhancement cancelled at scope: {}", scope);
                callback.onScopeComplete(new ScopeEnhanceResult(scope, resultDocs, false, false, "Cancelled"));
                continue;
            }

            if (!enhanceScope.contains(scope.toUpperCase()) && !enhanceScope.contains(scope)) {
                continue;
            }

            // 强校验：items 为 null 或 size == 0 直接 skip
            Map<String, Object> doc = (Map<String, Object>) resultDocs.get(scope);
            String listKey = getListKey(scope);
            List<Map<String, Object>> items = doc != null ? extractList(doc, listKey) : null;
            // Unlike enhance, an absent doc or an empty list here skips the scope without any
            // callback, and the scope is recorded in neither enhancedScopes nor fallbackScopes.
            if (items == null || items.isEmpty()) {
                log.info("[LlmEnhancement] Skipping scope {} because items is empty", scope);
                continue;
            }

            callback.onScopeStart(scope);

            try {
                boolean success = enhanceTableScopedWithCallback(scope, resultDocs, effectiveContext, callback);
                String warning = null;
                if (success) {
                    enhancedScopes.add(scope);
                    logs.add("Enhanced: " + scope);
                } else {
                    fallbackScopes.add(scope);
                    warning = scope + ": LLM returned empty, fallback to draft";
                    warnings.add(warning);
                    logs.add("Fallback: " + scope);
                }
                // Each completion carries its own deep copy, so later scopes that mutate
                // resultDocs cannot change a snapshot the listener has already received.
                callback.onScopeComplete(new ScopeEnhanceResult(scope, deepCopyDocs(resultDocs), success, !success, warning));
            } catch (Exception e) {
                fallbackScopes.add(scope);
                // Falls back to the exception's simple class name when the message is null, so the
                // warning never ends with "null".
                String errorMsg = scope + ": Enhancement failed - " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                warnings.add(errorMsg);
                logs.add("Failed: " + errorMsg);
                log.warn("[LlmEnhancement] Failed to enhance {}: {}", scope, e.getMessage(), e);
                // onError is called before onScopeComplete for the same scope, and the completion
                // is marked as a fallback that carries the error text.
                callback.onError(scope, e);
                callback.onScopeComplete(new ScopeEnhanceResult(scope, deepCopyDocs(resultDocs), false, true, errorMsg));
            }
        }

        List<String> domainScopedEnhancements = List.of("pack", "playbooks", "causalTemplates");
        // Domain scopes have no empty-list pre-check. A missing doc makes enhanceDomainScoped
        // return false, so the scope is reported as a fallback.
        for (String scope : domainScopedEnhancements) {
            if (effectiveContext.isCancelled()) {
                log.info("[LlmEnhancement] Enhancement cancelled at scope: {}", scope);
                callback.onScopeComplete(new ScopeEnhanceResult(scope, resultDocs, false, false, "Cancelled"));
                continue;
            }

            if (!enhanceScope.contains(scope.toUpperCase()) && !enhanceScope.contains(scope)) {
                continue;
            }

            callback.onScopeStart(scope);

            try {
                // Domain scopes make a single model call with no batching, so the callback sees no
                // onBatchStart or onLlmResponse for them.
                boolean success = enhanceDomainScoped(scope, resultDocs, effectiveContext);
                String warning = null;
                if (success) {
                    enhancedScopes.add(scope);
                    logs.add("Enhanced: " + scope);
                } else {
                    fallbackScopes.add(scope);
                    warning = scope + ": LLM returned empty, fallback to draft";
                    warnings.add(warning);
                    logs.add("Fallback: " + scope);
                }
                callback.onScopeComplete(new ScopeEnhanceResult(scope, deepCopyDocs(resultDocs), success, !success, warning));
            } catch (Exception e) {
                fallbackScopes.add(scope);
                String errorMsg = scope + ": Enhancement failed - " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                warnings.add(errorMsg);
                logs.add("Failed: " + errorMsg);
                log.warn("[LlmEnhancement] Failed to enhance {}: {}", scope, e.getMessage(), e);
                callback.onError(scope, e);
                callback.onScopeComplete(new ScopeEnhanceResult(scope, deepCopyDocs(resultDocs), false, true, errorMsg));
            }
        }

        // This result holds the live resultDocs rather than a copy. The same object is passed to
        // onComplete and returned.
        EnhancementResult result = new EnhancementResult(resultDocs, enhancedScopes, fallbackScopes, warnings, logs);
        callback.onComplete(result);

        log.info("[LlmEnhancement] Stream enhancement completed for buildId={}, enhanced={}, fallback={}",
            buildId, enhancedScopes, fallbackScopes);

        return result;
    }

    /**
     * Listener for streamEnhance progress. Only onBatchStart and onLlmResponse have default no-op
     * bodies, so an implementer must supply the other four methods.
     */
    public interface StreamEnhancementCallback {
        void onScopeStart(String scope);
        /**
         * batchIndex is 1-based as passed by the batch loops; totalBatches is the planned count,
         * even if cancellation stops the loop early.
         */
        default void onBatchStart(String scope, int batchIndex, int totalBatches, int itemCount) {}
        default void onLlmResponse(String scope, String summary) {}
        void onScopeComplete(ScopeEnhanceResult result);
        void onComplete(EnhancementResult result);
        void onError(String scope, Exception e);
    }

    /**
     * enhanced=true with fallback=false means the scope merged model output. enhanced=false with
     * fallback=true means an empty reply or a failure. Both false means the scope was cancelled,
     * and warning then reads "Cancelled".
     */
    public record ScopeEnhanceResult(
        String scope,
        Map<String, Object> docs,
        boolean enhanced,
        boolean fallback,
        String warning
    ) {}

    /**
     * 增强表级子域 - 支持增量处理
     */
    @SuppressWarnings("unchecked")
    private boolean enhanceTableScoped(String scope, Map<String, Object> docs, EnhancementContext context) {
        // Returns true only if some model output was merged into the doc inside docs. The decision
        // between one call and several batches uses both the token estimate of the truncated doc
        // and the dynamic batch size. Parse failures return false, but exceptions thrown by the
        // model call itself are caught inside callLlmWithRetry.
        Map<String, Object> doc = (Map<String, Object>) docs.get(scope);
        if (doc == null) return false;

        String listKey = getListKey(scope);
        // extractList returns null when the key is absent or does not hold a List. Elements are
        // cast unchecked and assumed to be maps.
        List<Map<String, Object>> items = extractList(doc, listKey);

        // 空 items 直接返回
        if (items == null || items.isEmpty()) {
            log.info("[LlmEnhancement] No items to enhance for scope: {}", scope);
            return false;
        }

        // 1. 裁剪过长的字符串字段
        Map<String, Object> truncatedDoc = truncateDocForLlm(doc, scope);
        // The estimate is taken on the truncated copy, while the dynamic batch size was sampled
        // from the untruncated items.
        int estimatedTokens = estimateTokens(truncatedDoc);

        // 2. 动态检查：tokens 和 items 数量都要检查
        int baseBatchSize = getBatchSizeForScope(scope);
        int dynamicBatchSize = calculateDynamicBatchSize(scope, items, baseBatchSize);

        // Both limits must hold for a single call. For example, 12 entities estimated at 5000
        // tokens with a dynamic size of 15 go out in one call, while 40 terms with a dynamic size
        // of 25 are batched even when the token estimate is small.
        if (estimatedTokens <= MAX_PROMPT_TOKENS && items.size() <= dynamicBatchSize) {
            // 小批量：一次增强
            String prompt = buildEnhancementPrompt(scope, truncatedDoc, context);
            // The batch index 0 is used only for log lines in callLlmWithRetry.
            String llmResponse = callLlmWithRetry(prompt, context, scope, 0);
            if (llmResponse == null || llmResponse.isBlank()) {
                return false;
            }
            try {
                Map<String, Object> enhanced = parseLlmResponse(llmResponse, scope);
                if (enhanced == null || enhanced.isEmpty()) {
                    return false;
                }
                // doc is the map stored inside resultDocs, so merging into it puts the enhancement
                // directly into the result.
                mergeDoc(scope, doc, enhanced);
                return true;
            } catch (Exception e) {
                log.warn("[LlmEnhancement] Failed to parse LLM response for {}: {}", scope, e.getMessage());
                return false;
            }
        } else {
            // 大批量：分批增强
            log.info("[LlmEnhancement] Batch processing for scope={}, items={}, dynamicBatchSize={}, estimatedTokens={}",
                scope, items.size(), dynamicBatchSize, estimatedTokens);
            // The batch path builds its prompts from the untruncated doc through createBatchDoc,
            // so long fields are sent in full there.
            return enhanceTableScopedInBatches(scope, doc, items, context, dynamicBatchSize);
        }
    }

    /**
     * Mirrors enhanceTableScoped but reports through the callback and routes the scope names
     * metrics, playbooks and causalTemplates to their two-phase methods before any token check. In
     * the single-call branch the summary is extracted from the raw reply before parsing.
     */
    @SuppressWarnings("unchecked")
    private boolean enhanceTableScopedWithCallback(String scope, Map<String, Object> docs, EnhancementContext context, StreamEnhancementCallback callback) {
        Map<String, Object> doc = (Map<String, Object>) docs.get(scope);
        if (doc == null) return false;

        String listKey = getListKey(scope);
        List<Map<String, Object>> items = extractList(doc, listKey);

        if (items == null || items.isEmpty()) {
            log.info("[LlmEnhancement] No items to enhance for scope: {}", scope);
            return false;
        }

        // metrics 特殊处理：两阶段增强
        if ("metrics".equals(scope)) {
            // Metrics skip the truncation and token estimate entirely. The two-phase method
            // batches at the fixed base size of 6.
            return enhanceMetricsTwoPhase(doc, items, context, callback);
        }

        // playbooks 特殊处理：两阶段增强
        if ("playbooks".equals(scope)) {
            return enhancePlaybooksTwoPhase(doc, items, context, callback);
        }

        // causalTemplates 特殊处理：两阶段增强
        if ("causalTemplates".equals(scope)) {
            return enhanceCausalTemplatesTwoPhase(doc, items, context, callback);
        }

        Map<String, Object> truncatedDoc = truncateDocForLlm(doc, scope);
        int estimatedTokens = estimateTokens(truncatedDoc);

        // 动态检查：tokens 和 items 数量都要检查
        int baseBatchSize = getBatchSizeForScope(scope);
        int dynamicBatchSize = calculateDynamicBatchSize(scope, items, baseBatchSize);

        if (estimatedTokens <= MAX_PROMPT_TOKENS && items.size() <= dynamicBatchSize) {
            String prompt = buildEnhancementPrompt(scope, truncatedDoc, context);
            String llmResponse = callLlmWithRetry(prompt, context, scope, 0);
            if (llmResponse == null || llmResponse.isBlank()) {
                return false;
            }

            // 在解析之前，先从响应中提取摘要信息
            String summary = extractEnhancementSummary(llmResponse, scope);
            // The summary is built from the raw reply, so it counts the items the model returned
            // even if the merge later matches none of their ids.
            callback.onLlmResponse(scope, summary);

            try {
                Map<String, Object> enhanced = parseLlmResponse(llmResponse, scope);
                if (enhanced == null || enhanced.isEmpty()) {
                    return false;
                }
                mergeDoc(scope, doc, enhanced);
                return true;
            } catch (Exception e) {
                log.warn("[LlmEnhancement] Failed to parse LLM response for {}: {}", scope, e.getMessage());
                return false;
            }
        } else {
            log.info("[LlmEnhancement] Batch processing for scope={}, items={}, dynamicBatchSize={}, estimatedTokens={}",
                scope, items.size(), dynamicBatchSize, estimatedTokens);
            return enhanceTableScopedInBatchesWithCallback(scope, doc, items, context, dynamicBatchSize, callback);
        }
    }

    /**
     * Metrics 两阶段增强
     * Phase 1: 全局检查合理性 - 识别重复/错误/缺失
     * Phase 2: 语义增强 - 添加同义词/描述/相关维度
     */
    private boolean enhanceMetricsTwoPhase(Map<String, Object> doc, List<Map<String, Object>> items, 
                                            EnhancementContext context, StreamEnhancementCallback callback) {
        // The progress message is sent before the validation call, so a listener sees it even when
        // that call fails.
        callback.onLlmResponse("metrics", "Phase 1: 全局检查指标合理性...");

        // Phase 1: 全局验证（包含推荐新指标，添加到 items 中）
        Map<String, Object> validationResult = validateMetricsGlobal(items, context);
        int totalIssues = 0;
        int totalRecommended = 0;
        // A null validation result (failed call, blank reply or unparseable JSON) skips the
        // corrections and recommendations, but Phase 2 still runs on the unchanged items.
        if (validationResult != null) {
            // Corrections and duplicate removal mutate items in place. items is the list stored in
            // the doc, so both reach the result.
            totalIssues = applyGlobalValidationFixes(items, validationResult);
            // The id set is built after duplicates are removed. Recommended metrics are appended
            // directly to items before Phase 2, so they are enriched along with the originals.
            Set<String> existingIds = items.stream()
                .map(m -> (String) m.get("id"))
                .collect(Collectors.toSet());
            totalRecommended = collectRecommendedMetrics(validationResult, items, existingIds);
            callback.onLlmResponse("metrics", 
                String.format("Phase 1 完成: 修正 %d 个问题, 推荐 %d 个新指标", totalIssues, totalRecommended));
        }

        // Phase 2: 分批语义增强（对所有 items 包括推荐的新指标）
        int batchSize = getBatchSizeForScope("metrics");
        // Fixed size of 6 with no dynamic sizing. For example, 14 items give ceil(14/6) = 3
        // batches of 6, 6 and 2.
        int totalBatches = (int) Math.ceil((double) items.size() / batchSize);
        int successfulBatches = 0;

        for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
            if (context.isCancelled()) {
                log.info("[LlmEnhancement] Metrics enhancement cancelled at batch {}/{}", batchIndex + 1, totalBatches);
                break;
            }

            int start = batchIndex * batchSize;
            int end = Math.min(start + batchSize, items.size());
            // The copied list still holds the same map objects, so semantic merges write through
            // to the items, while the copy keeps the batch independent of later changes to the
            // list itself.
            List<Map<String, Object>> batchItems = new ArrayList<>(items.subList(start, end));

            callback.onBatchStart("metrics", batchIndex + 1, totalBatches, batchItems.size());
            callback.onLlmResponse("metrics", "Phase 2: 批次 " + (batchIndex + 1) + "/" + totalBatches + " 语义增强...");

            boolean enhanced = enhanceMetricsSemantics(batchItems, context);
            if (enhanced) {
                successfulBatches++;
            }
        }

        String summary = String.format("增强完成: 修正 %d 个问题, 推荐 %d 个新指标, 共 %d 个指标", 
            totalIssues, totalRecommended, items.size());
        callback.onLlmResponse("metrics", summary);

        log.info("[LlmEnhancement] Metrics two-phase enhancement completed: issues={}, recommended={}, total={}", 
            totalIssues, totalRecommended, items.size());
        // Success depends only on Phase 2. Phase 1 edits stay in items even when every semantic
        // batch fails and this returns false.
        return successfulBatches > 0;
    }

    /**
     * Phase 1: 全局验证所有 metrics 的合理性
     * 同时识别可以推荐的新指标
     */
    private Map<String, Object> validateMetricsGlobal(List<Map<String, Object>> metrics, 
                                                       EnhancementContext context) {
        // Sends every metric in one request. Exceptions from the call or the parse are logged and
        // turned into null, so the caller never sees a throw from this method.
        String prompt = buildGlobalMetricsValidationPrompt(metrics, context);
        try {
            String response = requestEnhancement(prompt, context, "metrics");
            if (response == null || response.isBlank()) return null;
            // A bare-array reply is wrapped under "metrics", which has no fixes, duplicates or
            // recommendedMetrics keys, so it leads to no Phase 1 changes.
            return parseLlmResponse(response, "metrics");
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Global metrics validation failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 构建全局验证 prompt - 稀疏输出模式 + 推荐新指标
     */
    private String buildGlobalMetricsValidationPrompt(List<Map<String, Object>> metrics, EnhancementContext context) {
        // Builds a prompt that asks for a sparse answer: corrections keyed by metric id, new
        // metric objects, and duplicate groups with a keep id. Those three keys are the ones
        // applyGlobalValidationFixes and collectRecommendedMetrics read.
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是数据仓库专家。完成两个任务：\n\n");
        
        prompt.append("## 任务1: 全局检查指标合理性\n");
        prompt.append("检查项：重复指标、命名不一致、表达式错误、聚合函数缺失、口径冲突\n");
        prompt.append("只输出有问题的指标，不需要输出正常的指标。\n\n");
        
        prompt.append("## 任务2: 推荐新指标\n");
        prompt.append("基于业务语义，推荐有价值的新指标（衍生指标、比率指标）\n");
        prompt.append("只推荐真正有价值的指标，不要推荐与现有指标重复的。\n\n");
        
        prompt.append("## 输出格式（稀疏输出）\n");
        prompt.append("```json\n");
        prompt.append("{\n");
        prompt.append("  \"fixes\": {\n");
        prompt.append("    \"指标id\": {\"field\": \"修正值\", \"reason\": \"原因\"}\n");
        prompt.append("  },\n");
        prompt.append("  \"recommendedMetrics\": [\n");
        prompt.append("    {\"id\": \"metric_new_xxx\", \"name\": \"\", \"table\": \"表名\", \"expression\": \"\", \"aggregation\": \"sum|count|avg\", \"description\": \"\"}\n");
        prompt.append("  ],\n");
        prompt.append("  \"duplicates\": [\n");
        prompt.append("    {\"ids\": [\"id1\", \"id2\"], \"action\": \"merge\", \"keep\": \"id1\"}\n");
        prompt.append("  ]\n");
        prompt.append("}\n");
        prompt.append("```\n\n");
        
        prompt.append("## 当前 Metrics（紧凑格式）\n");
        prompt.append("[\n");
        for (Map<String, Object> m : metrics) {
            // The name is cut to 30 characters and the expression to 50 to keep one row per metric
            // short. The id, table and aggregation are inserted as they are, so a missing value
            // prints as the text null.
            prompt.append("  {\"id\": \"").append(m.get("id")).append("\"");
            prompt.append(", \"name\": \"").append(truncateField(String.valueOf(m.get("name")), 30)).append("\"");
            prompt.append(", \"table\": \"").append(m.get("table")).append("\"");
            prompt.append(", \"expr\": \"").append(truncateField(String.valueOf(m.get("expression")), 50)).append("\"");
            prompt.append(", \"agg\": \"").append(m.get("aggregation")).append("\"");
            prompt.append("},\n");
        }
        prompt.append("]\n\n");
        
        prompt.append("## 表信息\n");
        prompt.append("Domain: ").append(context.domain()).append("\n");
        // selectedTables must not be null, because String.join throws NullPointerException on a
        // null collection.
        prompt.append("Tables: ").append(String.join(", ", context.selectedTables())).append("\n");
        
        return prompt.toString();
    }

    /**
     * String.valueOf(null) yields "null", so that text is treated like a real null and becomes
     * empty. For example, a 40-character name with maxLen 30 becomes its first 30 characters plus
     * "...", which is 33 characters.
     */
    private String truncateField(String s, int maxLen) {
        if (s == null || "null".equals(s)) return "";
        return s.length() > maxLen ? s.substring(0, maxLen) + "..." : s;
    }

    /**
     * 应用全局验证的修正（增量更新）
     * @return 修正的字段数量
     */
    private int applyGlobalValidationFixes(List<Map<String, Object>> metrics, Map<String, Object> validationResult) {
        // The return value counts corrected fields, not metrics. For example, fixes of {"m1":
        // {"expression": "sum(x)", "reason": "..."}} apply one field and return 1. Duplicate
        // removals are not counted.
        int fixesApplied = 0;
        
        // 应用 fixes
        Object fixesObj = validationResult.get("fixes");
        // Metrics with no entry in the fixes map are untouched. Any key the model names, known or
        // new, is written into the metric.
        if (fixesObj instanceof Map<?, ?> fixesMap) {
            for (Map<String, Object> metric : metrics) {
                String metricId = (String) metric.get("id");
                Object fix = fixesMap.get(metricId);
                if (fix instanceof Map<?, ?> fixMap) {
                    for (Map.Entry<?, ?> entry : fixMap.entrySet()) {
                        String key = (String) entry.getKey();
                        // reason explains the correction and is never stored on the metric.
                        if (!"reason".equals(key)) {
                            metric.put(key, entry.getValue());
                            fixesApplied++;
                        }
                    }
                }
            }
        }

        // 处理重复指标 - 删除除 keep 以外的 id
        Object duplicatesObj = validationResult.get("duplicates");
        // Each group removes every listed id except keep. For example, {"ids": ["a", "b", "c"],
        // "keep": "a"} removes b and c. Ids from all groups are gathered first and removed in a
        // single pass.
        if (duplicatesObj instanceof List<?> duplicatesList) {
            Set<String> toRemove = new HashSet<>();
            for (Object dup : duplicatesList) {
                if (dup instanceof Map<?, ?> dupMap) {
                    // When keep is missing, the group is skipped and all its metrics stay.
                    String keepId = (String) dupMap.get("keep");
                    Object idsObj = dupMap.get("ids");
                    if (keepId != null && idsObj instanceof List<?> ids) {
                        for (Object id : ids) {
                            if (!id.equals(keepId)) {
                                toRemove.add((String) id);
                            }
                        }
                    }
                }
            }
            if (!toRemove.isEmpty()) {
                // The logged count is the number of ids requested for removal, which can exceed
                // the number of metrics actually matched.
                metrics.removeIf(m -> toRemove.contains(m.get("id")));
                log.info("[LlmEnhancement] Removed {} duplicate metrics", toRemove.size());
            }
        }
        
        return fixesApplied;
    }

    /**
     * 收集 LLM 推荐的新指标并添加到 items 中
     * @return 添加的推荐指标数量
     */
    @SuppressWarnings("unchecked")
    private int collectRecommendedMetrics(Map<String, Object> validationResult, 
                                          List<Map<String, Object>> collectedMetrics,
                                          Set<String> existingIds) {
        // Appends valid recommendations straight into collectedMetrics, which is the live items
        // list, and returns how many were added. A recommendation is dropped when its id is
        // missing or already known, or when its table or expression is blank.
        int added = 0;
        Object recommendedObj = validationResult.get("recommendedMetrics");
        if (!(recommendedObj instanceof List<?> recommendedList) || recommendedList.isEmpty()) {
            return 0;
        }
        
        for (Object item : recommendedList) {
            if (item instanceof Map<?, ?>) {
                // Copying into a new map means the defaults added below do not touch the parsed
                // reply, and the insertion order of fields is kept.
                Map<String, Object> newMetric = new LinkedHashMap<>((Map<String, Object>) item);
                String newId = (String) newMetric.get("id");
                
                if (newId == null || existingIds.contains(newId)) {
                    continue;
                }
                
                String table = (String) newMetric.get("table");
                String expression = (String) newMetric.get("expression");
                if (table == null || table.isBlank()) {
                    log.warn("[LlmEnhancement] Skipping recommended metric {} without table field", newId);
                    continue;
                }
                if (expression == null || expression.isBlank()) {
                    log.warn("[LlmEnhancement] Skipping recommended metric {} without expression field", newId);
                    continue;
                }
                
                // Every accepted recommendation is marked "recommended", and it defaults to
                // aggregation "sum" and unit "number" only when those keys are absent. A key that
                // is present with a null value is kept as it is.
                newMetric.put("status", "recommended");
                if (!newMetric.containsKey("aggregation")) {
                    newMetric.put("aggregation", "sum");
                }
                if (!newMetric.containsKey("unit")) {
                    newMetric.put("unit", "number");
                }
                
                collectedMetrics.add(newMetric);
                // Adding the id here makes a second recommendation with the same id in the same
                // reply be skipped.
                existingIds.add(newId);
                added++;
                log.info("[LlmEnhancement] Collected recommended metric: {} (table={})", newId, table);
            }
        }
        return added;
    }

    /**
     * Phase 2: 对 metrics 进行语义增强
     */
    private boolean enhanceMetricsSemantics(List<Map<String, Object>> metrics, EnhancementContext context) {
        // Returns true when a list of enhanced metrics was found and merged, even if no id in it
        // matched. When the reply parses to a map, only a list under "metrics" counts. The
        // array-only parse is tried only when the map parse yields null.
        String prompt = buildMetricsSemanticEnhancementPrompt(metrics);
        try {
            String response = requestEnhancement(prompt, context, "metrics");
            if (response == null || response.isBlank()) return false;
            
            // 尝试解析为 Map，如果失败则尝试作为 List 解析
            Map<String, Object> enhanced = parseLlmResponse(response, "metrics");
            if (enhanced != null) {
                Object enhancedList = enhanced.get("metrics");
                if (enhancedList instanceof List<?>) {
                    mergeMetricsSemantics(metrics, (List<?>) enhancedList);
                    return true;
                }
                return false;
            }
            
            // 尝试直接解析为 List
            List<?> enhancedList = parseLlmResponseAsList(response, "metrics");
            if (enhancedList != null) {
                mergeMetricsSemantics(metrics, enhancedList);
                return true;
            }
            return false;
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Metrics semantic enhancement failed: {}", e.getMessage());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void mergeMetricsSemantics(List<Map<String, Object>> metrics, List<?> enhancedList) {
        for (Object item : enhancedList) {
            if (!(item instanceof Map<?, ?>)) continue;
            Map<String, Object> enhancedMetric = (Map<String, Object>) item;
            String id = (String) enhancedMetric.get("id");
            
            for (Map<String, Object> metric : metrics) {
                if (id != null && id.equals(metric.get("id"))) {
                    // 合并语义字段
                    for (Map.Entry<?, ?> entry : enhancedMetric.entrySet()) {
                        String key = (String) entry.getKey();
                        if (!"id".equals(key)) {
                            metric.put(key, entry.getValue());
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * 尝试解析 LLM 响应为 List
     */
    private List<?> parseLlmResponseAsList(String response, String scope) {
        // Returns null instead of throwing when no array text is found or Jackson cannot read it
        // as a List.
        try {
            String json = extractJsonArray(response);
            if (json == null) return null;
            return objectMapper.readValue(json, List.class);
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Failed to parse JSON array for {}: {}", scope, e.getMessage());
            return null;
        }
    }

    /**
     * 从响应中提取 JSON 数组
     */
    private String extractJsonArray(String response) {
        // Checks a ```json fence first, then any ``` fence, then the span from the first '[' to
        // the last ']'. For example, "ok [1,2] done" yields "[1,2]". A fence holding an object is
        // still returned, and the List read in parseLlmResponseAsList then fails and gives null.
        if (response == null) return null;

        if (response.contains("```json")) {
            int start = response.indexOf("```json") + 7;
            int end = response.indexOf("```", start);
            if (end > start) {
                return response.substring(start, end).trim();
            }
        }

        if (response.contains("```")) {
            int start = response.indexOf("```") + 3;
            int end = response.indexOf("```", start);
            if (end > start) {
                return response.substring(start, end).trim();
            }
        }

        int start = response.indexOf('[');
        int end = response.lastIndexOf(']');
        if (start >= 0 && end > start) {
            return response.substring(start, end + 1);
        }

        return null;
    }

    /**
     * 构建 metrics 语义增强 prompt
     */
    private String buildMetricsSemanticEnhancementPrompt(List<Map<String, Object>> metrics) {
        // Sends the full metric maps pretty-printed and asks only for id plus semantic fields,
        // which is the sparse shape that mergeMetricsSemantics expects.
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是业务语义专家。为 metrics 添加语义信息。\n\n");
        
        prompt.append("## 增强项（只返回这些字段）\n");
        prompt.append("1. id: 标识符（必填，用于匹配）\n");
        prompt.append("2. synonymsZh: 中文同义词数组（3-5个）\n");
        prompt.append("3. synonymsEn: 英文同义词数组（3-5个）\n");
        prompt.append("4. description: 业务描述（1-2句话）\n");
        prompt.append("5. relatedDimensions: 相关分析维度数组\n");
        prompt.append("6. unit: 单位\n\n");
        
        prompt.append("## 输出格式（稀疏输出，只返回 id 和增强字段）\n");
        prompt.append("```json\n");
        prompt.append("[\n");
        prompt.append("  {\"id\": \"metric_xxx\", \"synonymsZh\": [\"成交额\", \"交易额\"], \"synonymsEn\": [\"gmv\"], \"description\": \"...\", \"relatedDimensions\": [\"channel\"], \"unit\": \"yuan\"}\n");
        prompt.append("]\n");
        prompt.append("```\n\n");
        
        prompt.append("## 重要规则\n");
        prompt.append("- 不要返回 expression、table、aggregation 等核心字段\n");
        prompt.append("- 不要修改原有的核心字段\n");
        prompt.append("- 只返回语义相关的增强字段\n\n");
        
        prompt.append("## 当前 Metrics\n");
        prompt.append(toJsonString(metrics)).append("\n");
        
        return prompt.toString();
    }

    /**
     * Falls back to toString() when serialization fails, so prompt building never throws here.
     */
    private String toJsonString(Object obj) {
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (Exception e) {
            return obj.toString();
        }
    }

    /**
     * Playbooks 两阶段增强（逐批进行）
     * Phase 1: 检查合理性 - 识别场景是否完整、合理，并推荐新场景
     * Phase 2: 语义增强 - 添加意图信号、检查建议、推荐提示
     */
    private boolean enhancePlaybooksTwoPhase(Map<String, Object> doc, List<Map<String, Object>> items,
                                              EnhancementContext context, StreamEnhancementCallback callback) {
        // Unlike metrics, playbooks are validated and enriched batch by batch using the dynamic
        // size. For example, 12 items with a dynamic size of 5 give 3 batches.
        int baseBatchSize = getBatchSizeForScope("playbooks");
        int dynamicBatchSize = calculateDynamicBatchSize("playbooks", items, baseBatchSize);
        int totalBatches = (int) Math.ceil((double) items.size() / dynamicBatchSize);
        int totalIssues = 0;
        int totalRecommended = 0;
        int successfulBatches = 0;
        List<Map<String, Object>> allRecommendedPlaybooks = new ArrayList<>();
        // Shared across all batches, so a scenario id recommended in batch 1 is rejected if a
        // later batch recommends it again.
        Set<String> existingIds = items.stream()
            .map(p -> (String) p.get("id"))
            .collect(Collectors.toSet());

        for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
            if (context.isCancelled()) {
                log.info("[LlmEnhancement] Playbooks enhancement cancelled at batch {}/{}", batchIndex + 1, totalBatches);
                break;
            }

            int start = batchIndex * dynamicBatchSize;
            int end = Math.min(start + dynamicBatchSize, items.size());
            // The copy holds the same scenario maps, so corrections and semantic merges on
            // batchItems change the items in place.
            List<Map<String, Object>> batchItems = new ArrayList<>(items.subList(start, end));

            callback.onBatchStart("playbooks", batchIndex + 1, totalBatches, batchItems.size());
            callback.onLlmResponse("playbooks", "批次 " + (batchIndex + 1) + ": 检查场景合理性...");

            // A failed validation simply skips corrections and recommendations for this batch.
            // Semantic enhancement still runs afterwards.
            Map<String, Object> validationResult = validateAndRecommendPlaybooks(batchItems, context);
            if (validationResult != null) {
                int issuesFixed = applyPlaybooksValidationFixes(batchItems, validationResult);
                totalIssues += issuesFixed;
                int recommended = collectRecommendedPlaybooks(validationResult, allRecommendedPlaybooks, existingIds);
                totalRecommended += recommended;
                log.info("[LlmEnhancement] Playbooks Batch {}: fixed {} issues, collected {} new scenarios", 
                    batchIndex + 1, issuesFixed, recommended);
            }

            callback.onLlmResponse("playbooks", "批次 " + (batchIndex + 1) + ": 增强场景内容...");

            boolean enhanced = enhancePlaybooksSemantics(batchItems, context);
            if (enhanced) {
                successfulBatches++;
                callback.onLlmResponse("playbooks", "批次 " + (batchIndex + 1) + "/" + totalBatches + " 完成");
            }
        }

        // Recommendations are added after the loop, so new scenarios get no semantic pass and do
        // not appear in later batches' prompts.
        if (!allRecommendedPlaybooks.isEmpty()) {
            items.addAll(allRecommendedPlaybooks);
            log.info("[LlmEnhancement] Added {} recommended playbooks to items", allRecommendedPlaybooks.size());
        }

        String summary = String.format("增强完成: 修正 %d 个问题, 推荐 %d 个新场景, 共 %d 个场景",
            totalIssues, totalRecommended, items.size());
        callback.onLlmResponse("playbooks", summary);

        log.info("[LlmEnhancement] Playbooks two-phase enhancement completed: issues={}, recommended={}, total={}",
            totalIssues, totalRecommended, items.size());
        // Returns true if any semantic batch merged. Validation corrections persist even when this
        // returns false.
        return successfulBatches > 0;
    }

    /**
     * Phase 1: 验证现有 playbooks 合理性并推荐新场景
     */
    private Map<String, Object> validateAndRecommendPlaybooks(List<Map<String, Object>> playbooks,
                                                               EnhancementContext context) {
        // Logs and returns null on any failure, so one bad batch does not stop the loop.
        String prompt = buildPlaybooksValidationPrompt(playbooks, context);
        try {
            String response = requestEnhancement(prompt, context, "playbooks");
            if (response == null || response.isBlank()) return null;
            return parseLlmResponse(response, "playbooks");
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Playbooks validation failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 构建 Playbooks 验证 prompt
     */
    private String buildPlaybooksValidationPrompt(List<Map<String, Object>> playbooks, EnhancementContext context) {
        // Includes the full playbooks context taken from context.allDocs(), which holds the drafts
        // or caller-supplied docs rather than resultDocs.
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是数据分析场景专家。完成两个任务：\n\n");

        prompt.append("## 任务1: 检查现有场景合理性\n");
        prompt.append("检查项：\n");
        prompt.append("- intentSignals: 意图信号是否丰富、准确（至少包含中英文各2个）\n");
        prompt.append("- suggestedPrompts: 推荐提示是否实用、多样（至少3个，覆盖不同类别）\n");
        prompt.append("- checks: 检查方法是否合理、可执行\n");
        prompt.append("- name/description: 名称和描述是否清晰\n\n");

        prompt.append("## 任务2: 推荐新场景\n");
        prompt.append("基于以下信息推荐有价值的新场景：\n");
        prompt.append("- 已有指标(metrics): 可分析的数值指标\n");
        prompt.append("- 业务实体(entities): 核心数据维度\n");
        prompt.append("- 实体字段清单(entity.fields): preferredDimensions 只能引用这些真实字段名\n");
        prompt.append("- 字段特征(fieldTraits): AMOUNT/CHANNEL/CATEGORY/USER/TIME/LOCATION/STATUS\n");
        prompt.append("推荐场景类型：趋势分析、对比分析、分布分析、排名分析、异常检测、诊断分析\n\n");

        prompt.append("## 输出格式\n");
        prompt.append("{\n");
        prompt.append("  \"validatedPlaybooks\": [{\"id\": \"xxx\", \"valid\": true/false, \"issues\": [], \"fixes\": {}}],\n");
        prompt.append("  \"recommendedPlaybooks\": [{\"id\": \"scenario_new_xxx\", \"name\": \"场景名称\", \"intentSignals\": [\"中文信号\", \"English signal\"], \"suggestedPrompts\": [{\"text\": \"\", \"category\": \"trend|comparison|distribution|ranking|anomaly|diagnostic\", \"tags\": []}], \"checks\": []}]\n");
        prompt.append("}\n\n");

        prompt.append("## 当前 Playbooks (场景)\n");
        prompt.append(toJsonString(playbooks)).append("\n\n");

        prompt.append("## 上下文信息\n");
        prompt.append("Domain: ").append(context.domain()).append("\n");
        prompt.append("Tables: ").append(String.join(", ", context.selectedTables())).append("\n");
        prompt.append(buildPlaybooksContext(context));

        return prompt.toString();
    }

    /**
     * 应用验证结果修正
     */
    @SuppressWarnings("unchecked")
    private int applyPlaybooksValidationFixes(List<Map<String, Object>> playbooks, Map<String, Object> validationResult) {
        // A correction is applied only when valid is not TRUE, so a missing valid counts as
        // invalid. Every key in fixes overwrites the playbook field and is counted. For example,
        // {"id": "p1", "valid": false, "fixes": {"name": "X", "checks": []}} returns 2 for a
        // matching p1.
        int fixesApplied = 0;
        Object validatedObj = validationResult.get("validatedPlaybooks");
        if (!(validatedObj instanceof List<?> validatedList)) return 0;

        for (Object item : validatedList) {
            if (!(item instanceof Map<?, ?>)) continue;
            Map<String, Object> validated = (Map<String, Object>) item;
            String id = (String) validated.get("id");
            Boolean valid = (Boolean) validated.get("valid");
            Object fixes = validated.get("fixes");

            if (!Boolean.TRUE.equals(valid) && fixes instanceof Map<?, ?>) {
                for (Map<String, Object> playbook : playbooks) {
                    if (id.equals(playbook.get("id"))) {
                        Map<String, Object> fixesMap = (Map<String, Object>) fixes;
                        for (Map.Entry<?, ?> entry : fixesMap.entrySet()) {
                            playbook.put((String) entry.getKey(), entry.getValue());
                            fixesApplied++;
                        }
                        break;
                    }
                }
            }
        }
        return fixesApplied;
    }

    /**
     * 收集推荐的新 playbooks（按 id 去重）
     */
    @SuppressWarnings("unchecked")
    private int collectRecommendedPlaybooks(Map<String, Object> validationResult,
                                             List<Map<String, Object>> collectedPlaybooks,
                                             Set<String> existingIds) {
        // Collects into a separate list that the caller appends later. A recommendation needs a
        // new non-null id, a non-blank name and a non-empty intentSignals list.
        int added = 0;
        Object recommendedObj = validationResult.get("recommendedPlaybooks");
        if (!(recommendedObj instanceof List<?> recommendedList) || recommendedList.isEmpty()) {
            return 0;
        }

        for (Object item : recommendedList) {
            if (!(item instanceof Map<?, ?>)) continue;
            Map<String, Object> newPlaybook = new LinkedHashMap<>((Map<String, Object>) item);
            String newId = (String) newPlaybook.get("id");
            if (newId == null || existingIds.contains(newId)) continue;

            String name = (String) newPlaybook.get("name");
            Object intentSignals = newPlaybook.get("intentSignals");
            if (name == null || name.isBlank()) {
                log.warn("[LlmEnhancement] Skipping recommended playbook {} without name", newId);
                continue;
            }
            if (!(intentSignals instanceof List<?> signalsList) || signalsList.isEmpty()) {
                log.warn("[LlmEnhancement] Skipping recommended playbook {} without intentSignals", newId);
                continue;
            }

            existingIds.add(newId);
            collectedPlaybooks.add(newPlaybook);
            added++;
            log.info("[LlmEnhancement] Collected recommended playbook: {}", newId);
        }
        return added;
    }

    /**
     * Phase 2: 对 playbooks 进行语义增强
     */
    private boolean enhancePlaybooksSemantics(List<Map<String, Object>> playbooks, EnhancementContext context) {
        // Returns true when a list was found and merged. When the reply parses to a map, only its
        // "playbooks" list is used. The array-only parse runs only when the map parse gave null.
        String prompt = buildPlaybooksSemanticEnhancementPrompt(playbooks, context);
        try {
            String response = requestEnhancement(prompt, context, "playbooks");
            if (response == null || response.isBlank()) return false;

            Map<String, Object> enhanced = parseLlmResponse(response, "playbooks");
            if (enhanced != null) {
                Object enhancedList = enhanced.get("playbooks");
                if (enhancedList instanceof List<?>) {
                    mergePlaybooksSemantics(playbooks, (List<?>) enhancedList);
                    return true;
                }
                return false;
            }

            List<?> enhancedList = parseLlmResponseAsList(response, "playbooks");
            if (enhancedList != null) {
                mergePlaybooksSemantics(playbooks, enhancedList);
                return true;
            }
            return false;
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Playbooks semantic enhancement failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 构建 playbooks 语义增强 prompt
     */
    private String buildPlaybooksSemanticEnhancementPrompt(List<Map<String, Object>> playbooks,
                                                            EnhancementContext context) {
        // Sends the compact context and the batch pretty-printed, and asks for the full playbooks
        // back with new semantic fields. preferredDimensions is limited to the field names listed
        // in entity.fields.
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是数据分析场景专家。为已验证的场景添加语义信息。\n\n");

        prompt.append("## 增强项\n");
        prompt.append("1. description: 场景描述（业务背景、分析目标、预期结果）\n");
        prompt.append("2. intentSignals: 扩展意图信号（中英文各3-5个）\n");
        prompt.append("3. suggestedPrompts: 增强推荐提示（每个场景3-5个，覆盖多类别）\n");
        prompt.append("   - 类别: trend, comparison, distribution, ranking, anomaly, diagnostic\n");
        prompt.append("   - 每个prompt需包含: text, category, tags\n");
        prompt.append("4. checks: 补充检查方法（基于可用原子检查组合）\n");
        prompt.append("   - 原子检查: time_range_filter, group_aggregate, dimension_split, delta_compare, rank_filter, anomaly_detect\n\n");
        prompt.append("5. preferredDimensions: 若需要补充或修正，只能使用上下文 entity.fields 中明确列出的真实字段名\n");
        prompt.append("   - fieldTraits 是语义提示，不是字段名；不要猜测 status_code、location 之类字段\n\n");

        prompt.append("## 输出格式\n");
        prompt.append("返回完整的 playbooks JSON，保持原有字段不变，只增加语义字段。\n\n");

        prompt.append("## 可用上下文\n");
        prompt.append(buildPlaybooksContextCompact(context)).append("\n");

        prompt.append("## 当前 Playbooks\n");
        prompt.append(toJsonString(playbooks)).append("\n");

        return prompt.toString();
    }

    @SuppressWarnings("unchecked")
    private void mergePlaybooksSemantics(List<Map<String, Object>> playbooks, List<?> enhancedList) {
        for (Object item : enhancedList) {
            if (!(item instanceof Map<?, ?>)) continue;
            Map<String, Object> enhancedPlaybook = (Map<String, Object>) item;
            String id = (String) enhancedPlaybook.get("id");

            for (Map<String, Object> playbook : playbooks) {
                if (id != null && id.equals(playbook.get("id"))) {
                    for (Map.Entry<?, ?> entry : enhancedPlaybook.entrySet()) {
                        String key = (String) entry.getKey();
                        if (!"id".equals(key)) {
                            playbook.put(key, entry.getValue());
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Same batch structure as enhancePlaybooksTwoPhase: dynamic batch size, per-batch validation
     * and enrichment, one shared id set, and recommendations appended only after the loop. Success
     * depends only on the semantic batches.
     */
    @SuppressWarnings("unchecked")
    private boolean enhanceCausalTemplatesTwoPhase(Map<String, Object> doc, List<Map<String, Object>> items,
                                                    EnhancementContext context, StreamEnhancementCallback callback) {
        int baseBatchSize = getBatchSizeForScope("causalTemplates");
        int dynamicBatchSize = calculateDynamicBatchSize("causalTemplates", items, baseBatchSize);
        int totalBatches = (int) Math.ceil((double) items.size() / dynamicBatchSize);
        int totalIssues = 0;
        int totalRecommended = 0;
        int successfulBatches = 0;

        List<Map<String, Object>> allRecommendedTemplates = new ArrayList<>();
        Set<String> existingIds = items.stream()
            .map(t -> (String) t.get("id"))
            .collect(Collectors.toSet());

        for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
            if (context.isCancelled()) {
                log.info("[LlmEnhancement] CausalTemplates enhancement cancelled at batch {}/{}", batchIndex + 1, totalBatches);
                break;
            }

            int start = batchIndex * dynamicBatchSize;
            int end = Math.min(start + dynamicBatchSize, items.size());
            List<Map<String, Object>> batchItems = new ArrayList<>(items.subList(start, end));

            callback.onBatchStart("causalTemplates", batchIndex + 1, totalBatches, batchItems.size());
            callback.onLlmResponse("causalTemplates", "批次 " + (batchIndex + 1) + ": 检查模板合理性...");

            Map<String, Object> validationResult = validateAndRecommendCausalTemplates(batchItems, context);
            if (validationResult != null) {
                int issuesFixed = applyCausalTemplatesValidationFixes(batchItems, validationResult);
                totalIssues += issuesFixed;
                int recommended = collectRecommendedCausalTemplates(validationResult, allRecommendedTemplates, existingIds);
                totalRecommended += recommended;
                log.info("[LlmEnhancement] CausalTemplates Batch {}: fixed {} issues, collected {} new templates",
                    batchIndex + 1, issuesFixed, recommended);
            }

            callback.onLlmResponse("causalTemplates", "批次 " + (batchIndex + 1) + ": 增强归因逻辑...");

            boolean enhanced = enhanceCausalTemplatesSemantics(batchItems, context);
            if (enhanced) {
                successfulBatches++;
                callback.onLlmResponse("causalTemplates", "批次 " + (batchIndex + 1) + "/" + totalBatches + " 完成");
            }
        }

        if (!allRecommendedTemplates.isEmpty()) {
            items.addAll(allRecommendedTemplates);
            log.info("[LlmEnhancement] Added {} recommended causalTemplates to items", allRecommendedTemplates.size());
        }

        String summary = String.format("增强完成: 修正 %d 个问题, 推荐 %d 个新模板, 共 %d 个模板",
            totalIssues, totalRecommended, items.size());
        callback.onLlmResponse("causalTemplates", summary);

        log.info("[LlmEnhancement] CausalTemplates two-phase enhancement completed: issues={}, recommended={}, total={}",
            totalIssues, totalRecommended, items.size());
        return successfulBatches > 0;
    }

    /**
     * Logs and returns null on any failure. The parsed map is expected to hold validatedTemplates
     * and recommendedTemplates.
     */
    private Map<String, Object> validateAndRecommendCausalTemplates(List<Map<String, Object>> templates,
                                                                     EnhancementContext context) {
        String prompt = buildCausalTemplatesValidationPrompt(templates, context);
        try {
            String response = requestEnhancement(prompt, context, "causalTemplates");
            if (response == null || response.isBlank()) return null;
            return parseLlmResponse(response, "causalTemplates");
        } catch (Exception e) {
            log.warn("[LlmEnhancement] CausalTemplates validation failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Unlike the playbooks validation prompt, this one adds only the domain and table names, with
     * no metrics or entity context.
     */
    private String buildCausalTemplatesValidationPrompt(List<Map<String, Object>> templates,
                                                         EnhancementContext context) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是因果分析专家。完成两个任务：\n\n");

        prompt.append("## 任务1: 检查现有模板合理性\n");
        prompt.append("检查项：\n");
        prompt.append("- hypothesis: 假设是否清晰、可验证\n");
        prompt.append("- independentVariables: 自变量定义是否完整（至少2个）\n");
        prompt.append("- dependentVariable: 因变量是否明确\n");
        prompt.append("- analysisSteps: 分析步骤是否清晰、可执行（至少3步）\n");
        prompt.append("- name/description: 名称和描述是否准确反映分析目的\n\n");

        prompt.append("## 任务2: 推荐新模板\n");
        prompt.append("基于以下信息推荐有价值的新因果分析模板：\n");
        prompt.append("- 已有指标(metrics): 可分析的数值指标\n");
        prompt.append("- 业务场景: 常见的业务问题（销售下降、用户流失、转化率变化等）\n");
        prompt.append("推荐模板类型：趋势归因、对比归因、异常归因、效果评估\n\n");

        prompt.append("## 输出格式\n");
        prompt.append("{\n");
        prompt.append("  \"validatedTemplates\": [{\"id\": \"xxx\", \"valid\": true/false, \"issues\": [], \"fixes\": {}}],\n");
        prompt.append("  \"recommendedTemplates\": [{\"id\": \"causal_new_xxx\", \"name\": \"模板名称\", \"hypothesis\": \"假设描述\", \"independentVariables\": [\"变量1\", \"变量2\"], \"dependentVariable\": \"因变量\", \"controlVariables\": [], \"analysisSteps\": [\"步骤1\", \"步骤2\", \"步骤3\"]}]\n");
        prompt.append("}\n\n");

        prompt.append("## 当前 CausalTemplates (因果模板)\n");
        prompt.append(toJsonString(templates)).append("\n\n");

        prompt.append("## 上下文信息\n");
        prompt.append("Domain: ").append(context.domain()).append("\n");
        prompt.append("Tables: ").append(String.join(", ", context.selectedTables())).append("\n");

        return prompt.toString();
    }

    /**
     * Same rule as the playbooks version: corrections apply when valid is not TRUE, every key in
     * fixes overwrites the template field, and the count is of fields.
     */
    @SuppressWarnings("unchecked")
    private int applyCausalTemplatesValidationFixes(List<Map<String, Object>> templates, Map<String, Object> validationResult) {
        int fixesApplied = 0;
        Object validatedObj = validationResult.get("validatedTemplates");
        if (!(validatedObj instanceof List<?> validatedList)) return 0;

        for (Object item : validatedList) {
            if (!(item instanceof Map<?, ?>)) continue;
            Map<String, Object> validated = (Map<String, Object>) item;
            String id = (String) validated.get("id");
            Boolean valid = (Boolean) validated.get("valid");
            Object fixes = validated.get("fixes");

            if (!Boolean.TRUE.equals(valid) && fixes instanceof Map<?, ?>) {
                for (Map<String, Object> template : templates) {
                    if (id.equals(template.get("id"))) {
                        Map<String, Object> fixesMap = (Map<String, Object>) fixes;
                        for (Map.Entry<?, ?> entry : fixesMap.entrySet()) {
                            template.put((String) entry.getKey(), entry.getValue());
                            fixesApplied++;
                        }
                        break;
                    }
                }
            }
        }
        return fixesApplied;
    }

    /**
     * A recommendation needs a new non-null id and non-blank name, hypothesis and
     * dependentVariable. Accepted ids join existingIds so that later duplicates are rejected.
     */
    @SuppressWarnings("unchecked")
    private int collectRecommendedCausalTemplates(Map<String, Object> validationResult,
                                                   List<Map<String, Object>> collectedTemplates,
                                                   Set<String> existingIds) {
        int added = 0;
        Object recommendedObj = validationResult.get("recommendedTemplates");
        if (!(recommendedObj instanceof List<?> recommendedList) || recommendedList.isEmpty()) {
            return 0;
        }

        for (Object item : recommendedList) {
            if (!(item instanceof Map<?, ?>)) continue;
            Map<String, Object> newTemplate = new LinkedHashMap<>((Map<String, Object>) item);
            String newId = (String) newTemplate.get("id");
            if (newId == null || existingIds.contains(newId)) continue;

            String name = (String) newTemplate.get("name");
            String hypothesis = (String) newTemplate.get("hypothesis");
            String dependentVariable = (String) newTemplate.get("dependentVariable");

            if (name == null || name.isBlank()) {
                log.warn("[LlmEnhancement] Skipping recommended template {} without name", newId);
                continue;
            }
            if (hypothesis == null || hypothesis.isBlank()) {
                log.warn("[LlmEnhancement] Skipping recommended template {} without hypothesis", newId);
                continue;
            }
            if (dependentVariable == null || dependentVariable.isBlank()) {
                log.warn("[LlmEnhancement] Skipping recommended template {} without dependentVariable", newId);
                continue;
            }

            existingIds.add(newId);
            collectedTemplates.add(newTemplate);
            added++;
            log.info("[LlmEnhancement] Collected recommended causalTemplate: {}", newId);
        }
        return added;
    }

    /**
     * Looks for a "causalTemplates" list in a map reply, falling back to the array-only parse only
     * when the map parse yields null.
     */
    private boolean enhanceCausalTemplatesSemantics(List<Map<String, Object>> templates, EnhancementContext context) {
        String prompt = buildCausalTemplatesSemanticEnhancementPrompt(templates);
        try {
            String response = requestEnhancement(prompt, context, "causalTemplates");
            if (response == null || response.isBlank()) return false;

            Map<String, Object> enhanced = parseLlmResponse(response, "causalTemplates");
            if (enhanced != null) {
                Object enhancedList = enhanced.get("causalTemplates");
                if (enhancedList instanceof List<?>) {
                    mergeCausalTemplatesSemantics(templates, (List<?>) enhancedList);
                    return true;
                }
                return false;
            }

            List<?> enhancedList = parseLlmResponseAsList(response, "causalTemplates");
            if (enhancedList != null) {
                mergeCausalTemplatesSemantics(templates, enhancedList);
                return true;
            }
            return false;
        } catch (Exception e) {
            log.warn("[LlmEnhancement] CausalTemplates semantic enhancement failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Pretty-prints the batch and asks for the same templates back with description, refined
     * steps, control variables, statistical methods and interpretation guidance added.
     */
    private String buildCausalTemplatesSemanticEnhancementPrompt(List<Map<String, Object>> templates) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是因果分析专家。为已验证的因果模板添加语义信息。\n\n");

        prompt.append("## 增强项\n");
        prompt.append("1. description: 模板描述（业务背景、适用场景）\n");
        prompt.append("2. analysisSteps: 细化分析步骤（数据准备、统计方法、解释指南）\n");
        prompt.append("3. controlVariables: 补充控制变量（混淆因素）\n");
        prompt.append("4. statisticalMethods: 推荐的统计方法（相关性分析、回归分析、SHAP归因等）\n");
        prompt.append("5. interpretationGuidelines: 结果解释指南\n\n");

        prompt.append("## 输出格式\n");
        prompt.append("返回完整的 causalTemplates JSON，保持原有字段不变，只增加语义字段。\n\n");

        prompt.append("## 当前 CausalTemplates\n");
        prompt.append(toJsonString(templates)).append("\n");

        return prompt.toString();
    }

    /**
     * Matches by exact equals on the raw id, updates the first match only, and overwrites every
     * key except id.
     */
    @SuppressWarnings("unchecked")
    private void mergeCausalTemplatesSemantics(List<Map<String, Object>> templates, List<?> enhancedList) {
        for (Object item : enhancedList) {
            if (!(item instanceof Map<?, ?>)) continue;
            Map<String, Object> enhancedTemplate = (Map<String, Object>) item;
            String id = (String) enhancedTemplate.get("id");

            for (Map<String, Object> template : templates) {
                if (id != null && id.equals(template.get("id"))) {
                    for (Map.Entry<?, ?> entry : enhancedTemplate.entrySet()) {
                        String key = (String) entry.getKey();
                        if (!"id".equals(key)) {
                            template.put(key, entry.getValue());
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Splits items into consecutive batches of batchSize and merges each reply by id. An empty
     * reply or a parse error only skips its batch. Returns true if at least one batch merged
     * anything. Cancellation stops the remaining batches, and earlier merges are kept.
     */
    private boolean enhanceTableScopedInBatchesWithCallback(String scope, Map<String, Object> doc, 
                                                            List<Map<String, Object>> items, 
                                                            EnhancementContext context, int batchSize,
                                                            StreamEnhancementCallback callback) {
        String listKey = getListKey(scope);
        int totalBatches = (int) Math.ceil((double) items.size() / batchSize);
        int successfulBatches = 0;
        List<String> batchWarnings = new ArrayList<>();

        for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
            if (context.isCancelled()) {
                log.info("[LlmEnhancement] Batch processing cancelled at batch {}/{}", batchIndex + 1, totalBatches);
                break;
            }

            int start = batchIndex * batchSize;
            int end = Math.min(start + batchSize, items.size());
            // A view onto items, not a copy. createBatchDoc copies it into the prompt document.
            List<Map<String, Object>> batchItems = items.subList(start, end);

            callback.onBatchStart(scope, batchIndex + 1, totalBatches, batchItems.size());

            log.info("[LlmEnhancement] Processing batch {}/{} for scope={}, items={}-{}",
                batchIndex + 1, totalBatches, scope, start, end - 1);

            Map<String, Object> batchDoc = createBatchDoc(scope, doc, batchItems, batchIndex, totalBatches);
            String prompt = buildEnhancementPrompt(scope, batchDoc, context);
            // Each batch gets its own retry budget, and its index appears only in log lines.
            String llmResponse = callLlmWithRetry(prompt, context, scope, batchIndex);

            if (llmResponse == null || llmResponse.isBlank()) {
                batchWarnings.add("Batch " + (batchIndex + 1) + " returned empty");
                continue;
            }

            // 在解析之前，先从响应中提取摘要信息
            String summary = extractEnhancementSummary(llmResponse, scope);
            callback.onLlmResponse(scope, summary);

            try {
                Map<String, Object> enhanced = parseLlmResponse(llmResponse, scope);
                if (enhanced != null && !enhanced.isEmpty()) {
                    // Matching uses an index of the whole doc's list, so an id from outside this
                    // batch that the model returns is merged too.
                    mergeBatchResult(doc, enhanced, listKey, batchItems);
                    successfulBatches++;
                }
            } catch (Exception e) {
                batchWarnings.add("Batch " + (batchIndex + 1) + " parse error: " + e.getMessage());
                log.warn("[LlmEnhancement] Batch {} parse error for {}: {}", batchIndex + 1, scope, e.getMessage());
            }
        }

        log.info("[LlmEnhancement] Batch processing completed for scope={}, successful={}/{}",
            scope, successfulBatches, totalBatches);
        return successfulBatches > 0;
    }

    @SuppressWarnings("unchecked")
    private String extractEnhancementSummary(String llmResponse, String scope) {
        try {
            String json = extractJson(llmResponse);
            if (json == null) return scope + " 增强完成";

            Map<String, Object> parsed = objectMapper.readValue(json, Map.class);
            String listKey = getListKey(scope);
            Object itemsObj = parsed.get(listKey);

            if (!(itemsObj instanceof List<?>)) return scope + " 增强完成";
            List<?> list = (List<?>) itemsObj;
            if (list.isEmpty()) return scope + " 增强完成";

            int count = list.size();
            return switch (scope) {
                case "terms" -> {
                    int synonymCount = 0;
                    for (Object item : list) {
                        if (item instanceof Map<?, ?> map) {
                            Object synonyms = map.get("synonymsZh");
                            if (synonyms instanceof List<?> sList) synonymCount += sList.size();
                            synonyms = map.get("synonymsEn");
                            if (synonyms instanceof List<?> eList) synonymCount += eList.size();
                        }
                    }
                    // For example, two terms returning 3+1 and 2+0 synonyms give a count of 2 and
                    // a synonym count of 6.
                    yield synonymCount > 0 ? "增强 " + count + " 个术语，新增 " + synonymCount + " 个同义词" : "增强 " + count + " 个术语的描述和定义";
                }
                case "entities" -> "增强 " + count + " 个实体，补充属性描述和关联";
                case "metrics" -> {
                    int metricDescCount = 0;
                    for (Object item : list) {
                        if (item instanceof Map<?, ?> map && map.get("description") != null) metricDescCount++;
                    }
                    yield metricDescCount > 0 ? "增强 " + count + " 个指标，补充描述和计算说明" : "增强 " + count + " 个指标";
                }
                case "joins" -> "增强 " + count + " 个关联关系，补充关联条件";
                case "verifiedQueries" -> "增强 " + count + " 个验证查询，优化 SQL 和描述";
                case "playbooks" -> {
                    int promptCount = 0;
                    for (Object item : list) {
                        if (item instanceof Map<?, ?> map) {
                            Object prompts = map.get("suggestedPrompts");
                            if (prompts instanceof List<?> pList) promptCount += pList.size();
                        }
                    }
                    yield promptCount > 0 ? "增强 " + count + " 个场景，新增 " + promptCount + " 个推荐问题" : "增强 " + count + " 个分析场景";
                }
                case "causalTemplates" -> "增强 " + count + " 个因果模板，补充归因逻辑";
                default -> "增强 " + count + " 个项目";
            };
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Failed to extract summary for {}: {}", scope, e.getMessage());
        }
        return scope + " 增强完成";
    }

    /**
     * 分批增强 - 逐批处理子集，合并结果
     */
    private boolean enhanceTableScopedInBatches(String scope, Map<String, Object> doc, 
                                                 List<Map<String, Object>> items, 
                                                 EnhancementContext context, int batchSize) {
        // Same batching and merging as the callback version, without progress reporting or
        // summaries.
        String listKey = getListKey(scope);
        int totalBatches = (int) Math.ceil((double) items.size() / batchSize);
        int successfulBatches = 0;
        List<String> batchWarnings = new ArrayList<>();

        for (int batchIndex = 0; batchIndex < totalBatches; batchIndex++) {
            if (context.isCancelled()) {
                log.info("[LlmEnhancement] Batch processing cancelled at batch {}/{}", batchIndex + 1, totalBatches);
                break;
            }

            int start = batchIndex * batchSize;
            int end = Math.min(start + batchSize, items.size());
            List<Map<String, Object>> batchItems = items.subList(start, end);

            log.info("[LlmEnhancement] Processing batch {}/{} for scope={}, items={}-{}",
                batchIndex + 1, totalBatches, scope, start, end - 1);

            Map<String, Object> batchDoc = createBatchDoc(scope, doc, batchItems, batchIndex, totalBatches);
            String prompt = buildEnhancementPrompt(scope, batchDoc, context);
            String llmResponse = callLlmWithRetry(prompt, context, scope, batchIndex);

            if (llmResponse == null || llmResponse.isBlank()) {
                batchWarnings.add("Batch " + (batchIndex + 1) + " returned empty");
                continue;
            }

            try {
                Map<String, Object> enhanced = parseLlmResponse(llmResponse, scope);
                if (enhanced != null && !enhanced.isEmpty()) {
                    mergeBatchResult(doc, enhanced, listKey, batchItems);
                    successfulBatches++;
                }
            } catch (Exception e) {
                batchWarnings.add("Batch " + (batchIndex + 1) + " parse error: " + e.getMessage());
                log.warn("[LlmEnhancement] Batch {} parse error for {}: {}", batchIndex + 1, scope, e.getMessage());
            }
        }

        // 判断标准：只要 successfulBatches > 0 就算成功
        log.info("[LlmEnhancement] Batch processing completed for scope={}, successful={}/{}",
            scope, successfulBatches, totalBatches);
        return successfulBatches > 0;
    }

    /**
     * 创建批次文档
     */
    private Map<String, Object> createBatchDoc(String scope, Map<String, Object> originalDoc, 
                                                List<Map<String, Object>> batchItems, 
                                                int batchIndex, int totalBatches) {
        // A shallow copy of the whole doc, so its other top-level fields go into every batch
        // prompt, with the list replaced by this batch.
        Map<String, Object> batchDoc = new LinkedHashMap<>(originalDoc);
        String listKey = getListKey(scope);
        batchDoc.put(listKey, new ArrayList<>(batchItems));
        // batchIndex is 1-based here. For example, 40 items in batches of 15 make the third batch
        // report 3, 3, 10 and 40. Map.of rejects null values, which is why every entry is an int.
        batchDoc.put("_batchInfo", Map.of(
            "batchIndex", batchIndex + 1,
            "totalBatches", totalBatches,
            "itemsInBatch", batchItems.size(),
            "totalItems", originalDoc.get(listKey) instanceof List<?> list ? list.size() : 0
        ));
        return batchDoc;
    }

    /**
     * 合并批次结果 - 按 id 匹配，只覆盖返回的字段（忽略 id 和下划线开头的字段）
     */
    @SuppressWarnings("unchecked")
    private void mergeBatchResult(Map<String, Object> originalDoc, Map<String, Object> enhancedDoc, 
                                   String listKey, List<Map<String, Object>> batchItems) {
        // Unlike mergeDoc, top-level fields of the reply are not copied, and the truncation marker
        // is not filtered.
        Object enhancedItems = enhancedDoc.get(listKey);
        if (!(enhancedItems instanceof List<?>)) return;

        List<?> enhList = (List<?>) enhancedItems;
        Map<String, Map<String, Object>> originalById = new LinkedHashMap<>();
        Object originalItems = originalDoc.get(listKey);
        if (originalItems instanceof List<?>) {
            for (Object item : (List<?>) originalItems) {
                if (item instanceof Map<?, ?>) {
                    Map<String, Object> map = (Map<String, Object>) item;
                    Object id = map.get("id");
                    if (id != null) {
                        originalById.put(id.toString(), map);
                    }
                }
            }
        }

        for (Object item : enhList) {
            if (!(item instanceof Map<?, ?>)) continue;
            Map<String, Object> map = (Map<String, Object>) item;
            Object id = map.get("id");
            if (id != null && originalById.containsKey(id.toString())) {
                Map<String, Object> original = originalById.get(id.toString());
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // Keys starting with an underscore are skipped, so an echoed _batchInfo or
                    // similar bookkeeping key is never written into an item.
                    if (!entry.getKey().equals("id") && !entry.getKey().startsWith("_")) {
                        original.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * 裁剪文档用于 LLM 输入 - 限制字符串字段长度
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> truncateDocForLlm(Map<String, Object> doc, String scope) {
        // The truncated copy is used only for the prompt; merges write into the original doc. A
        // truncated value the model echoes back, marker included, is not merged.
        Map<String, Object> truncated = new LinkedHashMap<>(doc);
        String listKey = getListKey(scope);
        Object items = truncated.get(listKey);

        // Only string fields of list items are shortened. Top-level fields, nested maps and lists
        // pass through unchanged, and non-map list elements are left out of the prompt copy.
        if (items instanceof List<?> list) {
            List<Map<String, Object>> truncatedItems = new ArrayList<>();
            for (Object item : list) {
                if (!(item instanceof Map<?, ?>)) continue;
                Map<String, Object> originalItem = (Map<String, Object>) item;
                Map<String, Object> truncatedItem = new LinkedHashMap<>();
                for (Map.Entry<String, Object> entry : originalItem.entrySet()) {
                    Object value = entry.getValue();
                    // For example, a 250-character description becomes its first 200 characters
                    // followed by "...[truncated]".
                    if (value instanceof String str && str.length() > MAX_FIELD_VALUE_LENGTH) {
                        truncatedItem.put(entry.getKey(), str.substring(0, MAX_FIELD_VALUE_LENGTH) + "...[truncated]");
                    } else if (value instanceof Map<?, ?> || value instanceof List<?>) {
                        // 保留结构，不递归裁剪
                        truncatedItem.put(entry.getKey(), value);
                    } else {
                        truncatedItem.put(entry.getKey(), value);
                    }
                }
                truncatedItems.add(truncatedItem);
            }
            truncated.put(listKey, truncatedItems);
        }
        return truncated;
    }

    /**
     * 估算 token 数量（中文约 2 token/字符）
     */
    private int estimateTokens(Map<String, Object> doc) {
        // Serializes the doc pretty-printed, so indentation and newlines count too. For example,
        // 100 Han characters and 400 others give 100*2 + 400/2 = 400. Prompts are later sent in
        // compact form, so the estimate is on the high side.
        try {
            String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(doc);
            // 简化估算：中文字符按 2 token 计算，其他按 0.5 token
            int chineseChars = 0;
            int otherChars = 0;
            for (char c : json.toCharArray()) {
                if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                    chineseChars++;
                } else {
                    otherChars++;
                }
            }
            return chineseChars * AVG_TOKENS_PER_CHAR + otherChars / 2;
        } catch (Exception e) {
            // Returning exactly the limit still passes the "<= MAX_PROMPT_TOKENS" test, so a
            // serialization failure alone does not force batching.
            return MAX_PROMPT_TOKENS; // 保守估计
        }
    }

    /**
     * 增强域级子域
     */
    @SuppressWarnings("unchecked")
    private boolean enhanceDomainScoped(String scope, Map<String, Object> docs, EnhancementContext context) {
        // Builds one prompt that includes a summary of the other docs and makes one call without
        // retry. For pack, the list key is "pack" itself, so if the doc holds no list under that
        // key nothing is truncated and mergeDoc copies only its top-level fields.
        Map<String, Object> doc = (Map<String, Object>) docs.get(scope);
        if (doc == null) return false;

        // 裁剪文档用于 LLM 输入
        Map<String, Object> truncatedDoc = truncateDocForLlm(doc, scope);
        String prompt = buildDomainEnhancementPrompt(scope, docs, truncatedDoc, context);
        // The limit is in characters, not tokens. The minimal prompt that replaces it is not
        // checked again.
        if (prompt.length() > 16000) {  // Large prompt protection
            log.warn("[LlmEnhancement] Prompt too long for scope={}, length={}, truncating summary", scope, prompt.length());
            prompt = buildMinimalDomainEnhancementPrompt(scope, truncatedDoc, context, docs);
        }
        // callLlm makes one attempt and does not check cancellation, unlike callLlmWithRetry.
        String llmResponse = callLlm(prompt, context, scope);
        if (llmResponse == null || llmResponse.isBlank()) {
            return false;
        }

        try {
            Map<String, Object> enhanced = parseLlmResponse(llmResponse, scope);
            if (enhanced == null || enhanced.isEmpty()) {
                return false;
            }
            mergeDoc(scope, doc, enhanced);
            return true;
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Failed to parse LLM response for {}: {}", scope, e.getMessage());
            return false;
        }
    }

    /**
     * 构建表级子域增强的紧凑 prompt
     */
    private String buildEnhancementPrompt(String scope, Map<String, Object> doc, EnhancementContext context) {
        // Assembles domain, tables, capped sample data, scope-specific context and the doc as
        // compact JSON, ending with the scope name. The context parts read context.allDocs(), not
        // resultDocs.
        StringBuilder prompt = new StringBuilder();
        prompt.append("Domain: ").append(context.domain()).append("\n");
        prompt.append("Tables: ").append(String.join(", ", context.selectedTables())).append("\n");

        if (context.sampling() != null && !context.sampling().isEmpty()) {
            String samplingContext = buildSamplingContext(context.sampling());
            // Caps the sampling text at 2000 characters and marks the cut.
            if (samplingContext.length() > 2000) {
                samplingContext = samplingContext.substring(0, 2000) + "\n... (truncated)\n";
            }
            prompt.append("## Data Samples:\n").append(samplingContext);
        }

        // 为 playbooks 阶段注入语义包上下文
        if ("playbooks".equals(scope)) {
            prompt.append(buildPlaybooksContextCompact(context));
        }

        // 为 causalTemplates 阶段注入已有指标信息（作为参考）
        if ("causalTemplates".equals(scope) && context.allDocs() != null) {
            prompt.append(buildCausalTemplatesContext(context));
        }

        prompt.append("\nJSON to enhance:\n");
        try {
            // Compact serialization, unlike the pretty-printed JSON that estimateTokens measures.
            prompt.append(objectMapper.writeValueAsString(doc));
        } catch (Exception e) {
            prompt.append(doc.toString());
        }

        prompt.append("\n\nScope: ").append(scope);

        return prompt.toString();
    }

    /**
     * 构建 playbooks 阶段的丰富上下文
     * 包含语义包名称/描述、metrics、terms、entity.fields 字段清单、fieldTraits
     */
    String buildPlaybooksContext(EnhancementContext context) {
        // Package-private and null-tolerant: a null context or null allDocs yields an empty
        // string.
        return buildPlaybooksContext(context != null ? context.allDocs() : null);
    }

    private String buildPlaybooksContext(Map<String, Object> allDocs) {
        StringBuilder ctx = new StringBuilder();
        if (allDocs == null) return "";

        // The package header is written even when there is no pack doc, which leaves an empty
        // section.
        ctx.append("## Semantic Package (User Defined Business Context)\n");
        if (allDocs.get("pack") instanceof Map<?, ?> packDoc) {
            String packName = stringValue(packDoc.get("name"));
            String packDescription = stringValue(packDoc.get("description"));
            if (packName != null && !packName.isEmpty()) {
                ctx.append("Package Name: ").append(packName).append("\n");
            }
            if (packDescription != null && !packDescription.isEmpty()) {
                ctx.append("Package Description: ").append(packDescription).append("\n");
            }
        }
        ctx.append("\n");

        // Available Metrics
        ctx.append("## Available Metrics\n");
        if (allDocs.get("metrics") instanceof Map<?, ?> metricsDoc) {
            List<?> metrics = (List<?>) metricsDoc.get("metrics");
            if (metrics != null && !metrics.isEmpty()) {
                ctx.append("Total: ").append(metrics.size()).append(" metrics\n");
                // Lists up to five metric names, each followed by its type in parentheses when
                // present. For example, 8 metrics give five lines and "... and 3 more".
                for (int i = 0; i < Math.min(5, metrics.size()); i++) {
                    if (metrics.get(i) instanceof Map<?, ?> metric) {
                        ctx.append("- ").append(stringValue(metric.get("name")));
                        String type = stringValue(metric.get("type"));
                        if (type != null) ctx.append(" (").append(type).append(")");
                        ctx.append("\n");
                    }
                }
                if (metrics.size() > 5) {
                    ctx.append("... and ").append(metrics.size() - 5).append(" more\n");
                }
            }
        }
        ctx.append("\n");

        // Business Terms
        ctx.append("## Business Terms\n");
        if (allDocs.get("terms") instanceof Map<?, ?> termsDoc) {
            List<?> terms = (List<?>) termsDoc.get("terms");
            if (terms != null && !terms.isEmpty()) {
                ctx.append("Total: ").append(terms.size()).append(" terms\n");
                for (int i = 0; i < Math.min(10, terms.size()); i++) {
                    if (terms.get(i) instanceof Map<?, ?> term) {
                        // Uses the term field and falls back to name. A term with neither is left
                        // out, but it still counts in the total.
                        String termName = firstNonBlankString(term.get("term"), term.get("name"));
                        if (!termName.isEmpty()) {
                            ctx.append("- ").append(termName);
                            String synonyms = stringValue(term.get("synonyms"));
                            if (synonyms != null && !synonyms.isEmpty()) ctx.append(" [").append(synonyms).append("]");
                            ctx.append("\n");
                        }
                    }
                }
                if (terms.size() > 10) {
                    ctx.append("... and ").append(terms.size() - 10).append(" more\n");
                }
            }
        }
        ctx.append("\n");

        // Entities
        ctx.append("## Business Entities\n");
        // The field-name rules are placed ahead of the entity list so that they frame the field
        // inventory that follows.
        appendPlaybooksFieldSelectionRules(ctx, false);
        if (allDocs.get("entities") instanceof Map<?, ?> entitiesDoc) {
            List<?> entities = (List<?>) entitiesDoc.get("entities");
            if (entities != null && !entities.isEmpty()) {
                ctx.append("Total: ").append(entities.size()).append(" entities\n");
                for (int i = 0; i < Math.min(PLAYBOOK_CONTEXT_ENTITY_LIMIT, entities.size()); i++) {
                    if (entities.get(i) instanceof Map<?, ?> entity) {
                        String entitySummary = buildPlaybooksEntityInventoryLine(entity, PLAYBOOK_CONTEXT_FIELD_LIMIT);
                        if (!entitySummary.isEmpty()) {
                            ctx.append("- ").append(entitySummary).append("\n");
                        }
                    }
                }
                if (entities.size() > PLAYBOOK_CONTEXT_ENTITY_LIMIT) {
                    ctx.append("... and ").append(entities.size() - PLAYBOOK_CONTEXT_ENTITY_LIMIT).append(" more\n");
                }
            }
        }
        ctx.append("\n");

        // Detected Field Traits
        if (allDocs.get("playbooks") instanceof Map<?, ?> playbooksDoc) {
            Object fieldTraits = playbooksDoc.get("fieldTraits");
            if (fieldTraits instanceof List<?> traitsList && !traitsList.isEmpty()) {
                ctx.append("## Detected Field Traits\n");
                ctx.append("Traits: ").append(String.join(", ",
                    traitsList.stream().map(Object::toString).toList())).append("\n");
                ctx.append("\n");
            }
            String domainType = stringValue(playbooksDoc.get("domainType"));
            if (domainType != null) {
                ctx.append("Domain Type: ").append(domainType).append("\n");
                ctx.append("\n");
            }
        }

        return ctx.toString();
    }

    /**
     * 构建 playbooks 阶段的紧凑上下文
     * 包含语义包名称/描述、metrics/terms 摘要、entity.fields 字段清单和 traits
     */
    private String buildPlaybooksContextCompact(EnhancementContext context) {
        return buildPlaybooksContextCompact(context != null ? context.allDocs() : null);
    }

    /**
     * Like buildPlaybooksContext but one line per section. The pack description is shown only when
     * it is under 100 characters, and entities show at most 15 fields each.
     */
    private String buildPlaybooksContextCompact(Map<String, Object> allDocs) {
        StringBuilder ctx = new StringBuilder();
        if (allDocs == null) return "";

        ctx.append("## Context:\n");

        // Package info
        if (allDocs.get("pack") instanceof Map<?, ?> packDoc) {
            String packName = stringValue(packDoc.get("name"));
            String packDesc = stringValue(packDoc.get("description"));
            if (packName != null && !packName.isEmpty()) {
                ctx.append("Package: ").append(packName);
                if (packDesc != null && !packDesc.isEmpty() && packDesc.length() < 100) {
                    ctx.append(" - ").append(packDesc);
                }
                ctx.append("\n");
            }
        }

        // Metrics summary
        if (allDocs.get("metrics") instanceof Map<?, ?> metricsDoc) {
            List<?> metrics = (List<?>) metricsDoc.get("metrics");
            if (metrics != null && !metrics.isEmpty()) {
                ctx.append("Metrics: ");
                // limit(5) comes before the filters, so non-map or unnamed entries among the first
                // five reduce the names shown, while the "(+N)" count is always the total minus 5.
                ctx.append(metrics.stream()
                    .limit(5)
                    .filter(m -> m instanceof Map)
                    .map(m -> stringValue(((Map<?, ?>) m).get("name")))
                    .filter(n -> n != null && !n.isEmpty())
                    .collect(Collectors.joining(", ")));
                if (metrics.size() > 5) ctx.append(" (+").append(metrics.size() - 5).append(")");
                ctx.append("\n");
            }
        }

        // Terms summary
        if (allDocs.get("terms") instanceof Map<?, ?> termsDoc) {
            List<?> terms = (List<?>) termsDoc.get("terms");
            if (terms != null && !terms.isEmpty()) {
                ctx.append("Terms: ");
                ctx.append(terms.stream()
                    .limit(5)
                    .filter(t -> t instanceof Map)
                    .map(t -> firstNonBlankString(
                        ((Map<?, ?>) t).get("term"),
                        ((Map<?, ?>) t).get("name")))
                    .filter(n -> !n.isEmpty())
                    .collect(Collectors.joining(", ")));
                if (terms.size() > 5) ctx.append(" (+").append(terms.size() - 5).append(")");
                ctx.append("\n");
            }
        }

        if (allDocs.get("entities") instanceof Map<?, ?> entitiesDoc) {
            List<?> entities = (List<?>) entitiesDoc.get("entities");
            if (entities != null && !entities.isEmpty()) {
                List<String> entitySummaries = new ArrayList<>();
                for (int i = 0; i < Math.min(PLAYBOOK_COMPACT_ENTITY_LIMIT, entities.size()); i++) {
                    if (entities.get(i) instanceof Map<?, ?> entity) {
                        String entitySummary = buildPlaybooksEntityInventoryLine(entity, PLAYBOOK_COMPACT_FIELD_LIMIT);
                        if (!entitySummary.isEmpty()) {
                            entitySummaries.add(entitySummary);
                        }
                    }
                }
                if (!entitySummaries.isEmpty()) {
                    ctx.append("Entities: ").append(String.join("; ", entitySummaries));
                    if (entities.size() > PLAYBOOK_COMPACT_ENTITY_LIMIT) {
                        ctx.append(" (+").append(entities.size() - PLAYBOOK_COMPACT_ENTITY_LIMIT).append(" more entities)");
                    }
                    ctx.append("\n");
                }
            }
        }

        // Traits
        if (allDocs.get("playbooks") instanceof Map<?, ?> playbooksDoc) {
            Object fieldTraits = playbooksDoc.get("fieldTraits");
            if (fieldTraits instanceof List<?> traitsList && !traitsList.isEmpty()) {
                ctx.append("Traits: ").append(String.join(", ",
                    traitsList.stream().map(Object::toString).toList())).append("\n");
            }
        }
        // The rules sentence is always appended, even when allDocs had nothing else to show.
        appendPlaybooksFieldSelectionRules(ctx, true);

        return ctx.toString();
    }

    private void appendPlaybooksFieldSelectionRules(StringBuilder ctx, boolean compact) {
        if (compact) {
            ctx.append("IMPORTANT: fieldTraits are semantic hints only; preferredDimensions must use exact field names from entity.fields and never invent names like status_code or location unless they explicitly exist.\n");
        } else {
            ctx.append("IMPORTANT:\n");
            ctx.append("- fieldTraits are semantic hints only, not concrete field names.\n");
            ctx.append("- preferredDimensions must reference exact field names from entity.fields.\n");
            ctx.append("- Never invent fields like status_code or location unless they explicitly appear in entity.fields.\n");
        }
    }

    /**
     * Returns one line per entity, or "" when neither name nor table is set. For example, name
     * Order, tableRole fact, table t_order and primaryKey id with fields a and b give "Order
     * (fact, table=t_order, pk=id): fields=a, b". With 20 fields and a limit of 15, the line ends
     * with "(+5 more)".
     */
    private String buildPlaybooksEntityInventoryLine(Map<?, ?> entity, int fieldLimit) {
        String entityName = firstNonBlankString(entity.get("name"), entity.get("table"));
        if (entityName.isEmpty()) {
            return "";
        }

        List<String> headerParts = new ArrayList<>();
        String entityType = firstNonBlankString(entity.get("tableRole"), entity.get("entityType"));
        if (!entityType.isEmpty()) {
            headerParts.add(entityType);
        }
        String tableName = firstNonBlankString(entity.get("table"));
        if (!tableName.isEmpty()) {
            headerParts.add("table=" + tableName);
        }
        String primaryKey = firstNonBlankString(entity.get("primaryKey"));
        if (!primaryKey.isEmpty()) {
            headerParts.add("pk=" + primaryKey);
        }
        String timeField = firstNonBlankString(entity.get("timeField"));
        if (!timeField.isEmpty()) {
            headerParts.add("time=" + timeField);
        }

        StringBuilder summary = new StringBuilder(entityName);
        if (!headerParts.isEmpty()) {
            summary.append(" (").append(String.join(", ", headerParts)).append(")");
        }

        List<String> fieldNames = extractEntityFieldNames(entity);
        if (fieldNames.isEmpty()) {
            summary.append(": fields=(not provided)");
            return summary.toString();
        }

        int visibleCount = Math.min(fieldLimit, fieldNames.size());
        List<String> visibleFieldNames = fieldNames.subList(0, visibleCount);
        summary.append(": fields=").append(String.join(", ", visibleFieldNames));
        if (fieldNames.size() > visibleCount) {
            summary.append(" (+").append(fieldNames.size() - visibleCount).append(" more)");
        }
        return summary.toString();
    }

    @SuppressWarnings("unchecked")
    private List<String> extractEntityFieldNames(Map<?, ?> entity) {
        if (!(entity.get("fields") instanceof List<?> fields)) {
            return List.of();
        }
        Set<String> fieldNames = new LinkedHashSet<>();
        for (Object fieldObj : fields) {
            if (!(fieldObj instanceof Map<?, ?>)) {
                continue;
            }
            Map<String, Object> field = (Map<String, Object>) fieldObj;
            String fieldName = firstNonBlankString(field.get("name"));
            if (!fieldName.isEmpty()) {
                fieldNames.add(fieldName);
            }
        }
        return new ArrayList<>(fieldNames);
    }

    /**
     * Lists every metric id, or its name when it has no id, and tells the model that triggerMetric
     * must be one of them. Both a missing metrics doc and an empty list produce the same "No
     * metrics defined" text.
     */
    private String buildCausalTemplatesContext(EnhancementContext context) {
        StringBuilder ctx = new StringBuilder();
        Map<String, Object> allDocs = context.allDocs();
        if (allDocs == null) return "";

        ctx.append("## Available Metrics (for triggerMetric reference):\n");
        if (allDocs.get("metrics") instanceof Map<?, ?> metricsDoc) {
            List<?> metrics = (List<?>) metricsDoc.get("metrics");
            if (metrics != null && !metrics.isEmpty()) {
                List<String> metricIds = metrics.stream()
                    .filter(m -> m instanceof Map)
                    .map(m -> {
                        Object id = ((Map<?, ?>) m).get("id");
                        Object name = ((Map<?, ?>) m).get("name");
                        // The id is preferred over the name, so a metric with both is listed by
                        // id.
                        if (id != null) return id.toString();
                        if (name != null) return name.toString();
                        return null;
                    })
                    .filter(id -> id != null && !id.isEmpty())
                    .toList();
                ctx.append("Metric IDs: ").append(String.join(", ", metricIds)).append("\n");
                ctx.append("IMPORTANT: triggerMetric must reference one of these existing metric IDs.\n");
            } else {
                ctx.append("No metrics defined. Consider defining metrics before causalTemplates.\n");
            }
        } else {
            ctx.append("No metrics defined. Consider defining metrics before causalTemplates.\n");
        }
        return ctx.toString();
    }

    /**
     * Joins lists with commas and no spaces, so ["a", "b"] becomes "a,b". Null stays null, and
     * anything else uses toString().
     */
    private String stringValue(Object value) {
        if (value == null) return null;
        if (value instanceof List) {
            return String.join(",", ((List<?>) value).stream().map(Object::toString).toList());
        }
        return value.toString();
    }

    /**
     * Returns the first value whose string form is not blank, or "" and never null, so callers can
     * test isEmpty() directly.
     */
    private String firstNonBlankString(Object... values) {
        for (Object value : values) {
            String text = stringValue(value);
            if (text != null && !text.isBlank()) {
                return text;
            }
        }
        return "";
    }

    /**
     * 构建 Terms 增强说明 - 稀疏输出模式
     */
    private String buildTermsEnhancementInstructions() {
        // Fixed text asking for sparse, id-keyed term objects with only synonyms, description and
        // type. That is the shape mergeDoc can match by id.
        return "Terms 增强要求（稀疏输出，只返回增强字段）：\n\n" +
            "## 增强字段\n" +
            "1. id: 标识符（必填，用于匹配）\n" +
            "2. synonymsZh: 中文同义词数组（3-5个）\n" +
            "3. synonymsEn: 英文同义词数组（3-5个）\n" +
            "4. description: 业务定义（1-2句话）\n" +
            "5. type: 类型修正（dimension/metric/concept）\n\n" +
            "## 输出格式\n" +
            "```json\n" +
            "[\n" +
            "  {\"id\": \"term_xxx\", \"synonymsZh\": [\"订单金额\", \"交易额\"], \"synonymsEn\": [\"order_amount\"], \"description\": \"用户下单的总金额\", \"type\": \"metric\"}\n" +
            "]\n" +
            "```\n\n" +
            "## 重要规则\n" +
            "- 不要返回 term 字段（术语名称不修改）\n" +
            "- 不要返回 candidateColumns 等技术字段\n" +
            "- 只返回需要增强的语义字段\n" +
            "- 如果某个字段不需要增强，可以省略\n\n" +
            "## 同义词优化规则\n" +
            "- 中文同义词：业务常用别名、简称、口语化表达\n" +
            "- 英文同义词：技术字段名、英文缩写\n";
    }

    /**
     * 构建 Entities 增强说明 - 稀疏输出模式
     */
    private String buildEntitiesEnhancementInstructions() {
        // Fixed text asking for id plus role, description, primary key and time field, and telling
        // the model not to return name or table.
        return "Entities 增强要求（稀疏输出，只返回增强字段）：\n\n" +
            "## 增强字段\n" +
            "1. id: 标识符（必填，用于匹配）\n" +
            "2. tableRole: 表角色（fact/dimension/aggregate）\n" +
            "3. description: 业务描述\n" +
            "4. primaryKey: 主键字段名\n" +
            "5. timeField: 时间字段名\n\n" +
            "## 输出格式\n" +
            "```json\n" +
            "[\n" +
            "  {\"id\": \"entity_xxx\", \"tableRole\": \"fact\", \"description\": \"交易订单事实表\", \"primaryKey\": \"order_id\", \"timeField\": \"dt\"}\n" +
            "]\n" +
            "```\n\n" +
            "## 重要规则\n" +
            "- 不要返回 name、table 等核心字段\n" +
            "- 只返回需要增强的语义字段\n";
    }

    /**
     * 构建 Metrics 增强说明 - 稀疏输出模式
     */
    private String buildMetricsEnhancementInstructions() {
        // Fixed text with the same sparse id-keyed shape for metric semantics, leaving expression,
        // table and aggregation out.
        return "Metrics 增强要求（稀疏输出，只返回增强字段）：\n\n" +
            "## 增强字段\n" +
            "1. id: 标识符（必填，用于匹配）\n" +
            "2. synonymsZh: 中文同义词数组\n" +
            "3. synonymsEn: 英文同义词数组\n" +
            "4. description: 业务描述\n" +
            "5. relatedDimensions: 相关维度数组\n" +
            "6. unit: 单位\n\n" +
            "## 输出格式\n" +
            "```json\n" +
            "[\n" +
            "  {\"id\": \"metric_xxx\", \"synonymsZh\": [\"商品交易总额\"], \"synonymsEn\": [\"gmv\"], \"description\": \"所有订单的总金额\", \"relatedDimensions\": [\"channel\", \"category\"], \"unit\": \"CNY\"}\n" +
            "]\n" +
            "```\n\n" +
            "## 重要规则\n" +
            "- 不要返回 expression、table、aggregation 等核心字段\n" +
            "- 只返回语义增强字段\n";
    }

    /**
     * 构建 Joins 增强说明 - 稀疏输出模式
     */
    private String buildJoinsEnhancementInstructions() {
        // Fixed text asking for join relationship type, keys, description and a confidence between
        // 0 and 1, keyed by id.
        return "Joins 增强要求（稀疏输出，只返回增强字段）：\n\n" +
            "## 增强字段\n" +
            "1. id: 标识符（必填，用于匹配）\n" +
            "2. relationshipType: 关系类型（one_to_one/one_to_many/many_to_one/many_to_many）\n" +
            "3. sourceKey: 源表键字段名\n" +
            "4. targetKey: 目标表键字段名\n" +
            "5. description: 关系描述\n" +
            "6. confidence: 置信度（0.0-1.0）\n\n" +
            "## 输出格式\n" +
            "```json\n" +
            "[\n" +
            "  {\"id\": \"join_xxx\", \"relationshipType\": \"many_to_one\", \"sourceKey\": \"user_id\", \"targetKey\": \"id\", \"description\": \"订单关联用户\", \"confidence\": 0.95}\n" +
            "]\n" +
            "```\n\n" +
            "## 重要规则\n" +
            "- 不要返回 source、target、condition 等核心字段\n" +
            "- 只返回关系增强字段\n" +
            "- relationshipType 基于表角色推断：fact→dimension 为 many_to_one\n";
    }

    /**
     * 构建 VerifiedQueries 增强说明
     */
    private String buildVerifiedQueriesEnhancementInstructions() {
        // Fixed text describing tags, related metrics, parameters and purpose for verified
        // queries, with one full example object.
        return "Enhancement requirements for verified queries:\n" +
            "1. **Query Tags**: Add semantic tags for query classification:\n" +
            "   - tags: [\"trend\", \"comparison\", \"ranking\", \"anomaly\", \"validation\"]\n\n" +
            "2. **Related Metrics**: Link to metrics this query validates:\n" +
            "   - relatedMetrics: [\"metric_sum_pay_amount\", \"metric_count_orders\"]\n\n" +
            "3. **Parameters**: Define query parameters:\n" +
            "   - parameters: [{ \"name\": \"time_range\", \"type\": \"date_range\", \"default\": \"last_7_days\" }]\n\n" +
            "4. **Query Purpose**: Add business context for each query:\n" +
            "   - What question does this query answer?\n" +
            "   - What validation does it perform?\n\n" +
            "JSON structure enhancement example:\n" +
            "{\n" +
            "  \"id\": \"query_storage_topn\",\n" +
            "  \"name\": \"存储占用TOP-N查询\",\n" +
            "  \"description\": \"查询占用存储最大的N张表，用于数据治理监控\",\n" +
            "  \"sql\": \"SELECT project, schema, table_name, table_size FROM information_schema.tables WHERE table_size > {{threshold}} ORDER BY table_size DESC LIMIT {{limit}}\",\n" +
            "  \"tags\": [\"storage\", \"governance\", \"monitoring\"],\n" +
            "  \"relatedMetrics\": [\"metric_storage_topn\"],\n" +
            "  \"parameters\": [\n" +
            "    { \"name\": \"threshold\", \"type\": \"number\", \"default\": \"{{default_threshold}}\" },\n" +
            "    { \"name\": \"limit\", \"type\": \"number\", \"default\": \"10\" }\n" +
            "  ]\n" +
            "}\n";
    }

    /**
     * 构建 Playbooks 增强说明
     */
    private String buildPlaybooksEnhancementInstructions() {
        // Fixed text guiding playbook enrichment. It assumes the playbooks context has already
        // been placed above it in the prompt, and it lists trait-to-check templates, atomic checks
        // and composed checks.
        return "Enhancement requirements for playbooks (scenarios):\n\n" +
            "**IMPORTANT**: You have been provided with comprehensive context above including:\n" +
            "- Package Name & Description: User-defined business context for understanding the domain\n" +
            "- Available Metrics: Numeric measurements that can be analyzed\n" +
            "- Business Terms: Domain vocabulary for understanding business semantics\n" +
            "- Business Entities: Core data entities in the package\n" +
            "- Detected Field Traits: Characteristic fields (AMOUNT, CHANNEL, CATEGORY, USER, TIME, LOCATION, STATUS)\n\n" +
            "Use this context to generate relevant scenarios and checks.\n\n" +
            "1. **Scenario Enrichment**: Improve scenario descriptions with specific business contexts\n" +
            "   - Use Package Name/Description to understand business domain\n" +
            "   - Add clear problem statements and analysis goals\n" +
            "   - Include expected outcomes and decision points\n" +
            "   - Reference available metrics and entities\n\n" +
            "2. **Intent Signals**: Expand intent signals with more variations (Chinese and English)\n" +
            "   - Add domain-specific signals based on business terms\n" +
            "   - Include common query patterns and variations\n" +
            "   - Example: [\"趋势\", \"走势\", \"变化\", \"trend\", \"pattern\", \"增长\", \"下降\"]\n\n" +
            "3. **Suggested Prompts**: Generate practical analysis prompts based on metrics and dimensions\n" +
            "   - Each prompt should have: text (the actual prompt), category, tags\n" +
            "   - Categories: trend, comparison, distribution, ranking, anomaly, diagnostic\n" +
            "   - Provide 3-5 prompts per scenario\n" +
            "   - Example:\n" +
            "     {\"text\": \"最近7天交易趋势如何？\", \"category\": \"trend\", \"tags\": [\"trend\", \"daily\"]}\n\n" +
            "4. **Check Recommendations**: Use atomic and composed checks based on field traits\n\n" +
            "   **Scenario Templates (match based on detected field traits)**:\n" +
            "   - AMOUNT trait → amount_analysis scenario: baseline_compare, dimension_split, anomaly_detect\n" +
            "   - CHANNEL trait → channel_analysis scenario: dimension_split:channel, rank_filter, delta_compare\n" +
            "   - CATEGORY trait → category_analysis scenario: dimension_split:category, rank_filter\n" +
            "   - TIME trait → trend_analysis scenario: time_range_filter, trend_analyze, delta_compare\n" +
            "   - USER trait → user_analysis scenario: group_aggregate, distribution_stat, rank_filter\n" +
            "   - LOCATION trait → location_analysis scenario: dimension_split:location, distribution_stat\n" +
            "   - STATUS trait → status_flow scenario: group_aggregate, distribution_stat\n\n" +
            "   **Atomic Checks (可复用基础单元)**:\n" +
            "   - Data Processing: time_range_filter, group_aggregate, dimension_split, delta_compare,\n" +
            "     rank_filter, anomaly_detect, trend_analyze, distribution_stat\n" +
            "   - Metadata Query: table_meta_query, partition_query, privilege_query, task_history_query,\n" +
            "     user_role_query, object_registry_query\n" +
            "   - Threshold Judgment: threshold_check, completeness_check, risk_identify\n\n" +
            "   **Parameterized Checks (参数化变体)**:\n" +
            "   - Use `:` suffix to specify dimension/parameter\n" +
            "   - Example: dimension_split:channel, dimension_split:category, dimension_split:user_type\n" +
            "   - Generate parameterized checks based on available dimensions (CHANNEL, CATEGORY, LOCATION, USER)\n\n" +
            "   **Composed Checks (组合场景)**:\n" +
            "   - baseline_compare_atomic = time_range_filter → group_aggregate → delta_compare\n" +
            "   - channel_split_atomic = time_range_filter → dimension_split:channel → rank_filter\n" +
            "   - storage_topn_atomic = table_meta_query → rank_filter\n" +
            "   - partition_risk_atomic = partition_query → threshold_check → risk_identify\n" +
            "   - task_failure_trend_atomic = task_history_query → trend_analyze → anomaly_detect\n\n" +
            "   **Selection Guidelines**:\n" +
            "   - Match checks to detected field traits (e.g., use dimension_split:channel if CHANNEL trait detected)\n" +
            "   - For business analysis scenarios: prefer composed checks like baseline_compare_atomic\n" +
            "   - For governance/monitoring: prefer atomic metadata query + threshold check combinations\n" +
            "   - Add parameterized dimension_split checks when analyzing by specific dimension\n\n" +
            "5. **Domain Type Awareness**:\n" +
            "   - business domain: Use analysis checks (trend_analyze, anomaly_detect, dimension_split)\n" +
            "   - information_schema domain: Use metadata checks (storage_topn, partition_risk, permission_exposure)\n\n" +
            "JSON structure enhancement example:\n" +
            "{\n" +
            "  \"id\": \"playbook_storage_pressure\",\n" +
            "  \"name\": \"存储压力分析\",\n" +
            "  \"description\": \"分析当前租户中占用存储最大的表，识别存储压力和增长趋势\",\n" +
            "  \"intentSignals\": [\"存储\", \"占用\", \"空间\", \"storage\", \"size\", \"压力\", \"膨胀\"],\n" +
            "  \"suggestedPrompts\": [\n" +
            "    {\"text\": \"分析当前租户中占用存储最大的前10张表\", \"category\": \"overview\"},\n" +
            "    {\"text\": \"哪些表的存储增长最快？\", \"category\": \"trend\"},\n" +
            "    {\"text\": \"当前存储压力是否有异常？\", \"category\": \"anomaly\"}\n" +
            "  ],\n" +
            "  \"checks\": [\"storage_topn\", \"partition_risk\", \"freshness_gap\"],\n" +
            "  \"preferredMetrics\": [\"metric_storage_topn\", \"metric_partition_count\"],\n" +
            "  \"preferredDimensions\": [\"project\", \"schema\"]\n" +
            "}\n";
    }

    /**
     * 构建 CausalTemplates 增强说明
     */
    private String buildCausalTemplatesEnhancementInstructions() {
        // Fixed text describing cause-effect structure, variables and analysis steps, with one
        // full example template.
        return "Enhancement requirements for causal templates:\n" +
            "1. **Template Structure**: Ensure each template has clear cause-effect relationships\n" +
            "   - Define hypothesis structure with clear variables\n" +
            "   - Include statistical methods and validation criteria\n\n" +
            "2. **Business Context**: Add business-specific context for each template\n" +
            "   - What business questions does this template answer?\n" +
            "   - What are the typical use cases?\n\n" +
            "3. **Variable Definitions**: Clarify independent and dependent variables\n" +
            "   - independentVariables: Factors that might cause the outcome\n" +
            "   - dependentVariable: The outcome being analyzed\n" +
            "   - controlVariables: Confounding factors to control for\n\n" +
            "4. **Analysis Steps**: Define clear analysis methodology\n" +
            "   - Data preparation steps\n" +
            "   - Statistical tests to apply\n" +
            "   - Interpretation guidelines\n\n" +
            "JSON structure enhancement example:\n" +
            "{\n" +
            "  \"id\": \"causal_sales_drop\",\n" +
            "  \"name\": \"销售下降归因模板\",\n" +
            "  \"description\": \"分析销售下降的可能原因，识别关键驱动因素\",\n" +
            "  \"hypothesis\": \"销售下降可能由价格变动、竞争加剧、季节性因素或产品质量问题导致\",\n" +
            "  \"independentVariables\": [\"price_change\", \"competitor_activity\", \"seasonality\", \"quality_score\"],\n" +
            "  \"dependentVariable\": \"sales_amount\",\n" +
            "  \"controlVariables\": [\"marketing_spend\", \"inventory_level\"],\n" +
            "  \"analysisSteps\": [\n" +
            "    \"1. 数据准备：收集时间序列数据\",\n" +
            "    \"2. 相关性分析：计算各因素与销售额的相关系数\",\n" +
            "    \"3. 回归建模：构建多元线性回归模型\",\n" +
            "    \"4. 归因计算：使用SHAP值进行特征重要性分析\"\n" +
            "  ]\n" +
            "}\n";
    }

    /**
     * 构建默认增强说明
     */
    private String buildDefaultEnhancementInstructions() {
        // Generic fallback instructions that ask for the same JSON structure to be returned.
        return "1. Improve names and descriptions for business clarity\n" +
            "2. Add relevant synonyms for terms (both Chinese and English)\n" +
            "3. Validate expressions and conditions\n" +
            "4. Add hypothesis fields for uncertain classifications\n" +
            "5. Return the enhanced JSON with the same structure\n";
    }

    /**
     * 构建采样上下文
     */
    @SuppressWarnings("unchecked")
    private String buildSamplingContext(Map<String, Object> sampling) {
        // Renders the "perTable" sampling list as markdown, with up to 5 sample values and 10 enum
        // values per column. Entries that are not maps are skipped, and a missing or non-list
        // perTable gives "".
        StringBuilder sb = new StringBuilder();

        Object perTable = sampling.get("perTable");
        if (perTable instanceof List<?> tables) {
            for (Object tableObj : tables) {
                if (!(tableObj instanceof Map<?, ?>)) continue;
                Map<String, Object> table = (Map<String, Object>) tableObj;

                // String.valueOf makes a missing table name print as "null" instead of throwing.
                String tableName = String.valueOf(table.get("table"));

                Object sampleValues = table.get("sampleValues");
                Object enumValues = table.get("enumValues");

                sb.append("### Table: ").append(tableName).append("\n");

                if (sampleValues instanceof Map) {
                    sb.append("**Sample values (top 5 per column):**\n");
                    Map<?, ?> samples = (Map<?, ?>) sampleValues;
                    for (Map.Entry<?, ?> entry : samples.entrySet()) {
                        sb.append("- ").append(entry.getKey()).append(": ");
                        if (entry.getValue() instanceof List) {
                            List<?> values = (List<?>) entry.getValue();
                            // Printed with List.toString, so three samples look like "[a, b, c]".
                            // A value that is not a list leaves just "- col: ".
                            sb.append(values.stream().limit(5).toList());
                        }
                        sb.append("\n");
                    }
                }

                if (enumValues instanceof Map) {
                    sb.append("**Enum-like fields:**\n");
                    Map<?, ?> enums = (Map<?, ?>) enumValues;
                    for (Map.Entry<?, ?> entry : enums.entrySet()) {
                        sb.append("- ").append(entry.getKey()).append(": ");
                        if (entry.getValue() instanceof List) {
                            List<?> values = (List<?>) entry.getValue();
                            sb.append(values.stream().limit(10).toList());
                        }
                        sb.append("\n");
                    }
                }

                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * 构建域级子域增强 prompt
     */
    @SuppressWarnings("unchecked")
    private String buildDomainEnhancementPrompt(String scope, Map<String, Object> allDocs, Map<String, Object> truncatedDoc, EnhancementContext context) {
        // For playbooks this adds the full context built from allDocs, which is resultDocs in both
        // callers. Other scopes get up to 10 entities as "name (table)" and the metric total with
        // up to 5 names. The scope JSON is pretty-printed.
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are a semantic layer expert. Enhance the ").append(scope).append(" for this domain.\n\n");
        prompt.append("Domain: ").append(context.domain()).append("\n\n");

        // 为 playbooks 阶段注入丰富上下文
        if ("playbooks".equals(scope)) {
            prompt.append(buildPlaybooksContext(allDocs)).append("\n");
        } else {
            // 检查 entities 是否存在且为 Map 类型
            if (allDocs.get("entities") instanceof Map<?, ?>) {
                Map<String, Object> entitiesDoc = (Map<String, Object>) allDocs.get("entities");
                prompt.append("Entities summary (top 10):\n");
                List<Map<String, Object>> entities = extractList(entitiesDoc, "entities");
                if (entities != null) {
                    int count = 0;
                    for (Map<String, Object> entity : entities) {
                        if (count++ >= 10) break;
                        prompt.append("- ").append(entity.get("name")).append(" (").append(entity.get("table")).append(")\n");
                    }
                    if (entities.size() > 10) {
                        prompt.append("... and ").append(entities.size() - 10).append(" more entities\n");
                    }
                }
            }

            // 检查 metrics 是否存在且为 Map 类型
            if (allDocs.get("metrics") instanceof Map<?, ?>) {
                Map<String, Object> metricsDoc = (Map<String, Object>) allDocs.get("metrics");
                prompt.append("\nMetrics summary:\n");
                List<Map<String, Object>> metrics = extractList(metricsDoc, "metrics");
                if (metrics != null) {
                    prompt.append("Total metrics: ").append(metrics.size()).append("\n");
                    int count = 0;
                    for (Map<String, Object> metric : metrics) {
                        if (count++ >= 5) break;
                        prompt.append("- ").append(metric.get("name")).append("\n");
                    }
                }
            }
        }

        prompt.append("\nCurrent ").append(scope).append(" JSON:\n");
        try {
            // 使用裁剪后的文档
            prompt.append(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(truncatedDoc));
        } catch (Exception e) {
            prompt.append(truncatedDoc.toString());
        }

        prompt.append("\n\nEnhancement instructions:\n");
        prompt.append("1. Improve business descriptions\n");
        prompt.append("2. Add relevant keywords and intent signals\n");
        prompt.append("3. Ensure consistency with entities and metrics\n");
        prompt.append("4. Return the enhanced JSON with the same structure\n\n");
        prompt.append("Return only valid JSON, no explanations.");

        return prompt.toString();
    }

    /**
     * 最小化域级增强 prompt（用于 prompt 过长时）
     */
    private String buildMinimalDomainEnhancementPrompt(String scope, Map<String, Object> truncatedDoc, EnhancementContext context, Map<String, Object> allDocs) {
        // Used when the full domain prompt exceeds 16000 characters. It drops the entity and
        // metric summaries, adds the table list, and gives playbooks the compact context instead
        // of the full one.
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are a semantic layer expert. Enhance the ").append(scope).append(" for this domain.\n\n");
        prompt.append("Domain: ").append(context.domain()).append("\n");
        prompt.append("Tables: ").append(String.join(", ", context.selectedTables())).append("\n\n");

        // playbooks 使用紧凑上下文
        if ("playbooks".equals(scope)) {
            prompt.append(buildPlaybooksContextCompact(allDocs)).append("\n");
        }

        prompt.append("Current ").append(scope).append(" JSON:\n");
        try {
            // 使用裁剪后的文档
            prompt.append(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(truncatedDoc));
        } catch (Exception e) {
            prompt.append(truncatedDoc.toString());
        }

        prompt.append("\n\nEnhancement instructions:\n");
        prompt.append("1. Improve business descriptions\n");
        prompt.append("2. Add relevant keywords for better semantic matching\n");
        prompt.append("3. Return the enhanced JSON with the same structure\n\n");
        prompt.append("Return only valid JSON, no explanations.");

        return prompt.toString();
    }

    /**
     * Every model request goes through this method. Whatever generateEnhancementOrThrow throws
     * reaches the caller, which catches it.
     */
    private String requestEnhancement(String prompt, EnhancementContext context, String scope) {
        return promptManager.generateEnhancementOrThrow(
            prompt,
            context.connectionId(),
            enhancementRequestOptionsForScope(scope));
    }

    /**
     * 调用 LLM
     */
    private String callLlm(String prompt, EnhancementContext context, String scope) {
        // Single attempt. Any exception is logged and turned into null, which enhanceDomainScoped
        // treats like an empty reply.
        try {
            return requestEnhancement(prompt, context, scope);
        } catch (Exception e) {
            log.warn("[LlmEnhancement] LLM call failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 调用 LLM - 带重试
     * 空返回使用指数退避重试，最多重试 MAX_EMPTY_RESPONSE_RETRIES 次；异常不重试
     */
    private String callLlmWithRetry(String prompt, EnhancementContext context, String scope, int batchIndex) {
        // Retries only on empty or blank replies: with MAX_EMPTY_RESPONSE_RETRIES = 1 that is two
        // attempts with a 1000 ms pause between them. An exception ends the loop immediately.
        // Returns null on cancellation, exhaustion, error or interrupt, and never throws.
        int emptyRetries = 0;
        String lastError = null;
        long callStartTime = System.currentTimeMillis();

        // 记录 LLM 调用开始
        log.info("[LlmEnhancement] Starting LLM call for scope={}, batch={}, promptLength={}",
            scope, batchIndex, prompt != null ? prompt.length() : 0);

        while (true) {
            // Checked before every attempt, so a cancel during the retry pause stops the second
            // call.
            if (context.isCancelled()) {
                log.info("[LlmEnhancement] LLM call cancelled for scope={}, batch={}", scope, batchIndex);
                return null;
            }

            long attemptStartTime = System.currentTimeMillis();
            try {
                log.info("[LlmEnhancement] Calling LLM for scope={}, batch={}, emptyRetry={}/{}",
                    scope, batchIndex, emptyRetries, MAX_EMPTY_RESPONSE_RETRIES);

                String response = requestEnhancement(prompt, context, scope);
                long attemptElapsed = System.currentTimeMillis() - attemptStartTime;

                if (response != null && !response.isBlank()) {
                    log.info("[LlmEnhancement] LLM call succeeded for scope={}, batch={}, emptyRetry={}, elapsed={}ms, responseLength={}",
                        scope, batchIndex, emptyRetries, attemptElapsed, response.length());
                    if (emptyRetries > 0) {
                        log.info("[LlmEnhancement] Empty-response retry succeeded for scope={}, batch={}, retry={}",
                            scope, batchIndex, emptyRetries);
                    }
                    return response;
                }

                log.warn("[LlmEnhancement] LLM returned empty response for scope={}, batch={}, emptyRetry={}, elapsed={}ms",
                    scope, batchIndex, emptyRetries, attemptElapsed);

            } catch (Exception e) {
                long attemptElapsed = System.currentTimeMillis() - attemptStartTime;
                lastError = e.getMessage();
                log.warn("[LlmEnhancement] LLM call failed for scope={}, batch={}, elapsed={}ms, error={}",
                    scope, batchIndex, attemptElapsed, e.getMessage());
                // Exceptions are not retried, because only empty replies are treated as transient
                // here.
                break;
            }

            // emptyRetries counts retries already made, so the loop stops once it reaches the
            // limit after a failed attempt.
            if (emptyRetries >= MAX_EMPTY_RESPONSE_RETRIES) {
                break;
            }

            emptyRetries++;
            long delayMs = calculateRetryDelay(emptyRetries);
            log.info("[LlmEnhancement] Retrying empty response in {}ms for scope={}, batch={}, retry={}/{}",
                delayMs, scope, batchIndex, emptyRetries, MAX_EMPTY_RESPONSE_RETRIES);
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so that code further up the call stack can still see
                // the interruption after this method gives up.
                Thread.currentThread().interrupt();
                break;
            }
        }

        long totalElapsed = System.currentTimeMillis() - callStartTime;
        log.error("[LlmEnhancement] Enhancement call finished without usable response for scope={}, batch={}, totalElapsed={}ms, lastError={}",
            scope, batchIndex, totalElapsed, lastError);
        return null;
    }

    /**
     * 计算重试延迟 - 指数退避
     * 公式：min(baseDelay * 2^(retryCount-1), maxDelay)
     * 基础延迟 1000ms，最大延迟 10000ms
     */
    private long calculateRetryDelay(int retryCount) {
        // Doubles per retry and caps at 10000 ms. Retry 1 waits 1000 ms, retry 4 waits 8000 ms,
        // and retry 5 would be 16000 ms, capped to 10000 ms.
        long baseDelayMs = 1000;
        long maxDelayMs = 10000;
        long delay = baseDelayMs * (1L << (retryCount - 1));
        return Math.min(delay, maxDelayMs);
    }

    /**
     * 解析 LLM 响应
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parseLlmResponse(String response, String scope) {
        // Returns a map or null and never throws. An array reply is wrapped under the scope's list
        // key so that the merge code can treat both reply shapes the same way.
        try {
            String json = extractJson(response);
            if (json == null) return null;

            // 支持数组和对象两种格式
            if (json.trim().startsWith("[")) {
                // 数组格式：包装成 {listKey: array}
                List<?> list = objectMapper.readValue(json, List.class);
                // For example, "[{\"id\": \"t1\"}]" for scope terms becomes {"terms": [...]}, and
                // for playbooks the key is "scenarios".
                String listKey = getListKey(scope);
                Map<String, Object> wrapped = new LinkedHashMap<>();
                wrapped.put(listKey, list);
                return wrapped;
            } else if (json.trim().startsWith("{")) {
                // 对象格式：直接解析
                return objectMapper.readValue(json, Map.class);
            }
            // Extracted text that starts with neither '{' nor '[' is treated as having no usable
            // JSON.
            return null;
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Failed to parse JSON for {}: {}", scope, e.getMessage());
            return null;
        }
    }

    /**
     * Tries, in order: a ```json fence, any ``` fence, the span from the first '{' to the last
     * '}', and the span from the first '[' to the last ']'. An object span is preferred over an
     * array span, unless the array opens first, as in a bare array of item objects. The result may
     * still be invalid JSON; callers parse it inside a try.
     */
    private String extractJson(String response) {
        if (response == null) return null;

        if (response.contains("```json")) {
            // Adding 7 skips the ```json marker itself, and trim removes the newline that usually
            // follows it.
            int start = response.indexOf("```json") + 7;
            int end = response.indexOf("```", start);
            if (end > start) return response.substring(start, end).trim();
        }

        if (response.contains("```")) {
            int start = response.indexOf("```") + 3;
            int end = response.indexOf("```", start);
            if (end > start) return response.substring(start, end).trim();
        }

        // 优先检查对象格式
        int objStart = response.indexOf('{');
        int objEnd = response.lastIndexOf('}');
        int arrStart = response.indexOf('[');
        // The object span wins unless a '[' comes first. For example, "Result: {\"terms\": [..]}"
        // yields the object, while "[{\"id\": 1}]" has '[' at 0 before '{' at 1 and so falls
        // through to the array span.
        if (objStart >= 0 && objEnd > objStart && (arrStart < 0 || arrStart > objStart)) {
            return response.substring(objStart, objEnd + 1);
        }

        // 检查数组格式
        int arrEnd = response.lastIndexOf(']');
        if (arrStart >= 0 && arrEnd > arrStart) return response.substring(arrStart, arrEnd + 1);

        return null;
    }

    /**
     * 合并增强结果到原始文档 - 按 id 匹配，只覆盖 LLM 返回的字段
     */
    @SuppressWarnings("unchecked")
    private void mergeDoc(String scope, Map<String, Object> original, Map<String, Object> enhanced) {
        // Item merging happens only when both sides hold a List under the scope's list key.
        // Otherwise only the top-level fields below are merged.
        String listKey = getListKey(scope);
        Object originalItems = original.get(listKey);
        Object enhancedItems = enhanced.get(listKey);

        // Items are matched on the string form of id, so a numeric 7 and the text "7" meet.
        // Returned items with no id, or with an id not in the draft, are dropped. This merge never
        // adds or removes items. Every returned key except id overwrites the stored value, unless
        // it is a truncated string echoed back, so core fields the model sends back replace the
        // draft ones.
        if (originalItems instanceof List<?> origList && enhancedItems instanceof List<?> enhList) {
            Map<String, Map<String, Object>> origById = new LinkedHashMap<>();
            for (Object item : origList) {
                if (item instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) item;
                    Object id = map.get("id");
                    if (id != null) origById.put(id.toString(), map);
                }
            }

            for (Object item : enhList) {
                if (item instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) item;
                    Object id = map.get("id");
                    if (id != null && origById.containsKey(id.toString())) {
                        Map<String, Object> orig = origById.get(id.toString());
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            if (!entry.getKey().equals("id")
                                    && !(entry.getValue() instanceof String s && s.endsWith("...[truncated]"))) {  // id 用于匹配但不覆盖
                                orig.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }
        }

        // 合并其他字段
        for (Map.Entry<String, Object> entry : enhanced.entrySet()) {
            // Every top-level key of the reply other than the list replaces the draft's value,
            // with no check for truncation markers. This includes fields the draft never had.
            if (!entry.getKey().equals(listKey)) {
                original.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Maps a scope to the key its list lives under inside the scope document. For example,
     * verifiedQueries maps to "queries", playbooks to "scenarios" and causalTemplates to
     * "templates". Any other scope, such as pack, uses its own name.
     */
    private String getListKey(String scope) {
        return switch (scope) {
            case "terms" -> "terms";
            case "entities" -> "entities";
            case "metrics" -> "metrics";
            case "joins" -> "joins";
            case "verifiedQueries" -> "queries";
            case "playbooks" -> "scenarios";
            case "causalTemplates" -> "templates";
            default -> scope;
        };
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> deepCopyDocs(Map<String, Object> docs) {
        try {
            String json = objectMapper.writeValueAsString(docs);
            return objectMapper.readValue(json, Map.class);
        } catch (Exception e) {
            log.warn("[LlmEnhancement] Failed to deep copy docs: {}", e.getMessage());
            return new LinkedHashMap<>(docs);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> extractList(Map<String, Object> doc, String key) {
        // The cast is unchecked. Elements are assumed to be string-keyed maps and are only checked
        // where individual callers test them.
        Object value = doc.get(key);
        if (value instanceof List<?>) {
            return (List<Map<String, Object>>) value;
        }
        return null;
    }

    /**
     * Mutable only through the cancel flag. allDocs holds all drafts for prompts that need context
     * from other scopes, and it is null when the eight-argument constructor is used.
     */
    public static class EnhancementContext {
        private final String buildId;
        private final String domain;
        private final String connectionId;
        private final String project;
        private final Set<String> enhanceScope;
        private final List<String> selectedTables;
        private final Map<String, Object> metadata;
        private final Map<String, Object> sampling;
        private final Map<String, Object> allDocs;  // 所有已生成的文档，用于跨阶段上下文
        /**
         * volatile so that a cancel() from another thread is seen by the scope, batch and retry
         * loops, which all read isCancelled() between steps.
         */
        private volatile boolean cancelled = false;

        public EnhancementContext(String buildId, String domain, String connectionId, String project,
                                  Set<String> enhanceScope, List<String> selectedTables,
                                  Map<String, Object> metadata, Map<String, Object> sampling) {
            this.buildId = buildId;
            this.domain = domain;
            this.connectionId = connectionId;
            this.project = project;
            this.enhanceScope = enhanceScope;
            this.selectedTables = selectedTables;
            this.metadata = metadata;
            this.sampling = sampling;
            // Leaves allDocs null. enhance and streamEnhance then build a replacement context that
            // carries the current drafts.
            this.allDocs = null;
        }

        public EnhancementContext(String buildId, String domain, String connectionId, String project,
                                  Set<String> enhanceScope, List<String> selectedTables,
                                  Map<String, Object> metadata, Map<String, Object> sampling,
                                  Map<String, Object> allDocs) {
            this.buildId = buildId;
            this.domain = domain;
            this.connectionId = connectionId;
            this.project = project;
            this.enhanceScope = enhanceScope;
            this.selectedTables = selectedTables;
            this.metadata = metadata;
            this.sampling = sampling;
            this.allDocs = allDocs;
        }

        public String buildId() { return buildId; }
        public String domain() { return domain; }
        public String connectionId() { return connectionId; }
        public String project() { return project; }
        public Set<String> enhanceScope() { return enhanceScope; }
        public List<String> selectedTables() { return selectedTables; }
        public Map<String, Object> metadata() { return metadata; }
        public Map<String, Object> sampling() { return sampling; }
        public Map<String, Object> allDocs() { return allDocs; }
        public boolean isCancelled() { return cancelled; }
        /**
         * One-way: nothing resets the flag once it is set.
         */
        public void cancel() { this.cancelled = true; }
    }

    /**
     * Outcome of a whole run. docs is the enhanced copy. Scopes in fallbackScopes kept their draft
     * content or failed, and warnings and logs hold one entry per non-skipped scope, in processing
     * order.
     */
    public record EnhancementResult(
        Map<String, Object> docs,
        Set<String> enhancedScopes,
        Set<String> fallbackScopes,
        List<String> warnings,
        List<String> logs
    ) {}
}
