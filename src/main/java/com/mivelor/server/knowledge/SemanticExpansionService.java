/*
 * Builds Chinese-language prompts from table schemas, data samples, query history, scenario text
 * or existing terms, sends each to the LLM client with a fixed system message, and turns the reply
 * into a list of string-keyed maps. Every public method takes the same path: a prompt builder,
 * then `llmClient.chat`, then `parseJsonArray`, which cuts the JSON array out of the reply and
 * deserializes it. Failures of the LLM call are logged and become an empty list, except in term
 * expansion, which hands back the caller's terms. Term expansion also merges the returned synonyms
 * into copies of the existing terms by id.
 */
package com.mivelor.server.knowledge;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Semantic Expansion Service.
 * Uses LLM to generate domain knowledge from table schema, samples, and history.
 */
@Service
public class SemanticExpansionService {

    private static final Logger log = LoggerFactory.getLogger(SemanticExpansionService.class);

    private final WorkspaceService workspaceService;
    private final LLMClient llmClient;

    /**
     * Created here rather than injected, with default settings, and shared by every parse call of
     * this singleton.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public SemanticExpansionService(WorkspaceService workspaceService, LLMClient llmClient) {
        this.workspaceService = workspaceService;
        this.llmClient = llmClient;
    }

    /**
     * Generate term definitions from table schema using LLM.
     */
    public List<Map<String, Object>> generateTermsFromSchema(String domain, Map<String, Object> tableSchema) {
        log.info("[SemanticExpansion] Generating terms for domain: {}", domain);

        // The prompt is built outside the try, so a malformed schema (for example a "columns"
        // value that is not a list of maps) throws to the caller instead of producing an empty
        // list.
        String prompt = buildTermsPrompt(domain, tableSchema);

        try {
            String response = llmClient.chat("你是一个数据语义专家，帮助用户生成业务术语定义。", prompt);
            // `parseJsonArray` catches its own errors, so an unparseable reply also ends as an
            // empty list rather than reaching the catch below.
            return parseTermsResponse(response);
        } catch (Exception e) {
            log.warn("[SemanticExpansion] Failed to generate terms: {}", e.getMessage());
            // Returns an immutable empty list, so callers cannot add to it.
            return Collections.emptyList();
        }
    }

    /**
     * Generate metric definitions from table samples and statistics.
     */
    public List<Map<String, Object>> generateMetricsFromSamples(String domain, Map<String, Object> tableSamples) {
        log.info("[SemanticExpansion] Generating metrics for domain: {}", domain);

        String prompt = buildMetricsPrompt(domain, tableSamples);

        try {
            String response = llmClient.chat("你是一个数据分析专家，帮助用户生成指标定义。", prompt);
            return parseMetricsResponse(response);
        } catch (Exception e) {
            log.warn("[SemanticExpansion] Failed to generate metrics: {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Generate verified query definitions from query history patterns.
     */
    public List<Map<String, Object>> generateVerifiedQueriesFromHistory(String domain, List<Map<String, Object>> queryHistory) {
        log.info("[SemanticExpansion] Generating verified queries for domain: {}", domain);

        // A null history throws outside the try, when the prompt builder iterates it.
        String prompt = buildVerifiedQueriesPrompt(domain, queryHistory);

        try {
            String response = llmClient.chat("你是一个SQL优化专家，帮助用户生成验证查询定义。", prompt);
            return parseVerifiedQueriesResponse(response);
        } catch (Exception e) {
            log.warn("[SemanticExpansion] Failed to generate verified queries: {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Generate playbook definitions from an analysis scenario.
     */
    public List<Map<String, Object>> generatePlaybooksFromScenario(String domain, String scenarioDescription, List<String> availableMetrics) {
        log.info("[SemanticExpansion] Generating playbooks for domain: {}", domain);

        // `String.join` in the builder throws on a null metric list before the LLM is called.
        String prompt = buildPlaybooksPrompt(domain, scenarioDescription, availableMetrics);

        try {
            String response = llmClient.chat("你是一个业务分析专家，帮助用户生成分析剧本定义。", prompt);
            return parsePlaybooksResponse(response);
        } catch (Exception e) {
            log.warn("[SemanticExpansion] Failed to generate playbooks: {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Expand existing terms with additional synonyms based on new context.
     */
    public List<Map<String, Object>> expandTermsWithContext(String domain, List<Map<String, Object>> existingTerms, String newContext) {
        log.info("[SemanticExpansion] Expanding terms with new context for domain: {}", domain);

        String prompt = buildExpandTermsPrompt(domain, existingTerms, newContext);

        try {
            String response = llmClient.chat("你是一个数据语义专家，帮助用户扩展术语同义词（中英文）。", prompt);
            // If the reply cannot be parsed, this is empty and the merge still runs, so the result
            // is still a copied list of the existing terms.
            List<Map<String, Object>> expansions = parseTermsResponse(response);
            // The merge drops existing terms that have no "id", so the returned list can be
            // shorter than the input.
            return mergeTerms(existingTerms, expansions);
        } catch (Exception e) {
            log.warn("[SemanticExpansion] Failed to expand terms: {}", e.getMessage());
            // On failure the caller's own list object is returned, not copies of its terms.
            return existingTerms;
        }
    }

    // --- Prompt Builders ---

    private String buildTermsPrompt(String domain, Map<String, Object> tableSchema) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是一个数据语义专家。根据以下表结构信息，生成业务术语定义。\n\n");
        prompt.append("域 ID: ").append(domain).append("\n\n");
        prompt.append("表结构信息:\n");

        // Without "columns" the prompt lists no fields but is still sent. `getOrDefault` only
        // replaces absent keys, so a key mapped to null prints "null". For example, {name=amount,
        // type=decimal} becomes "- amount (decimal): ".
        if (tableSchema.containsKey("columns")) {
            List<Map<String, Object>> columns = (List<Map<String, Object>>) tableSchema.get("columns");
            for (Map<String, Object> col : columns) {
                prompt.append("- ").append(col.getOrDefault("name", "")).append(" (")
                      .append(col.getOrDefault("type", "")).append("): ")
                      .append(col.getOrDefault("comment", "")).append("\n");
            }
        }

        // The JSON below is an example shape that the model is asked to fill in; the parser relies
        // on the reply containing an array of objects like it.
        prompt.append("\n请生成 5-10 个业务术语，每个术语包含中英文同义词：\n");
        prompt.append("```json\n");
        prompt.append("[\n");
        prompt.append("  {\n");
        prompt.append("    \"id\": \"term_xxx\",\n");
        prompt.append("    \"term\": \"术语名称（中文）\",\n");
        prompt.append("    \"termEn\": \"术语名称（英文）\",\n");
        prompt.append("    \"type\": \"metric/dimension\",\n");
        prompt.append("    \"synonyms\": [\"中文同义词1\", \"中文同义词2\", \"english_synonym1\", \"english_synonym2\"],\n");
        prompt.append("    \"synonymsEn\": [\"english_synonym1\", \"english_synonym2\"],\n");
        prompt.append("    \"description\": \"术语描述（中文）\",\n");
        prompt.append("    \"descriptionEn\": \"术语描述（英文）\"\n");
        prompt.append("  }\n");
        prompt.append("]\n");
        prompt.append("```\n\n");
        prompt.append("重要：synonyms 数组必须同时包含中文和英文同义词。\n");
        prompt.append("只输出 JSON 数组，不要其他内容。");
        return prompt.toString();
    }

    private String buildMetricsPrompt(String domain, Map<String, Object> tableSamples) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是一个数据分析专家。根据以下数据样本和统计信息，生成指标定义。\n\n");
        prompt.append("域 ID: ").append(domain).append("\n\n");
        // The samples are rendered with `Map.toString`, e.g. "{rows=[...], stats={...}}", not as
        // JSON.
        prompt.append("数据样本:\n").append(tableSamples.toString()).append("\n\n");
        prompt.append("请生成 3-5 个关键指标，每个指标包含：\n");
        prompt.append("```json\n");
        prompt.append("[\n");
        prompt.append("  {\n");
        prompt.append("    \"id\": \"metric_xxx\",\n");
        prompt.append("    \"name\": \"指标名称\",\n");
        prompt.append("    \"description\": \"指标描述\",\n");
        prompt.append("    \"synonyms\": [\"同义词\"],\n");
        prompt.append("    \"table\": \"来源表\",\n");
        prompt.append("    \"expression\": \"计算表达式\",\n");
        prompt.append("    \"relatedDimensions\": [\"维度1\", \"维度2\"]\n");
        prompt.append("  }\n");
        prompt.append("]\n");
        prompt.append("```\n\n");
        prompt.append("只输出 JSON 数组，不要其他内容。");
        return prompt.toString();
    }

    private String buildVerifiedQueriesPrompt(String domain, List<Map<String, Object>> queryHistory) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是一个 SQL 优化专家。根据以下查询历史，生成验证查询定义。\n\n");
        prompt.append("域 ID: ").append(domain).append("\n\n");
        prompt.append("查询历史:\n");
        for (Map<String, Object> q : queryHistory) {
            // Each history entry becomes one line, "- <sql> // <description>". A missing key
            // prints as an empty string.
            prompt.append("- ").append(q.getOrDefault("sql", "")).append(" // ")
                  .append(q.getOrDefault("description", "")).append("\n");
        }
        prompt.append("\n请生成 3-5 个验证查询，每个查询包含：\n");
        prompt.append("```json\n");
        prompt.append("[\n");
        prompt.append("  {\n");
        prompt.append("    \"id\": \"verified_xxx\",\n");
        prompt.append("    \"name\": \"查询名称\",\n");
        prompt.append("    \"description\": \"查询描述\",\n");
        prompt.append("    \"sql\": \"SELECT ...\",\n");
        prompt.append("    \"tags\": [\"标签\"],\n");
        prompt.append("    \"evidenceCapability\": {\"type\": \"trend/comparison/anomaly\"}\n");
        prompt.append("  }\n");
        prompt.append("]\n");
        prompt.append("```\n\n");
        prompt.append("只输出 JSON 数组，不要其他内容。");
        return prompt.toString();
    }

    private String buildPlaybooksPrompt(String domain, String scenarioDescription, List<String> availableMetrics) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是一个业务分析专家。根据场景描述生成分析剧本。\n\n");
        prompt.append("域 ID: ").append(domain).append("\n");
        prompt.append("场景描述: ").append(scenarioDescription).append("\n");
        // Metric names are joined with ", ", so an empty list leaves the line blank after the
        // label.
        prompt.append("可用指标: ").append(String.join(", ", availableMetrics)).append("\n\n");
        prompt.append("请生成分析剧本，包含：\n");
        prompt.append("```json\n");
        prompt.append("[\n");
        prompt.append("  {\n");
        prompt.append("    \"id\": \"scenario_xxx\",\n");
        prompt.append("    \"name\": \"场景名称\",\n");
        prompt.append("    \"description\": \"场景描述\",\n");
        prompt.append("    \"intentSignals\": [\"意图关键词\"],\n");
        prompt.append("    \"preferredMetrics\": [\"指标ID\"],\n");
        prompt.append("    \"preferredDimensions\": [\"维度\"],\n");
        prompt.append("    \"checks\": [\"检查步骤\"],\n");
        prompt.append("    \"fallbackPrompts\": [{\"title\": \"\", \"prompt\": \"\"}]\n");
        prompt.append("  }\n");
        prompt.append("]\n");
        prompt.append("```\n\n");
        prompt.append("只输出 JSON 数组，不要其他内容。");
        return prompt.toString();
    }

    private String buildExpandTermsPrompt(String domain, List<Map<String, Object>> existingTerms, String newContext) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是一个数据语义专家。根据新上下文扩展现有术语的同义词。\n\n");
        prompt.append("域 ID: ").append(domain).append("\n");
        prompt.append("现有术语:\n");
        for (Map<String, Object> term : existingTerms) {
            // Missing keys print as "null", and the synonym list prints via `toString`, e.g. "-
            // revenue ([sales, turnover])".
            prompt.append("- ").append(term.get("term")).append(" (").append(term.get("synonyms")).append(")\n");
        }
        prompt.append("\n新上下文: ").append(newContext).append("\n\n");
        prompt.append("请返回需要扩展的术语，添加中英文同义词，格式：\n");
        prompt.append("```json\n");
        prompt.append("[\n");
        prompt.append("  {\n");
        prompt.append("    \"id\": \"term_xxx\",\n");
        // The model is asked to return only ids and extra synonyms. `mergeTerms` uses the id to
        // find the existing term, so ids must match the ones listed above.
        prompt.append("    \"additionalSynonyms\": [\"新中文同义词\", \"new_english_synonym\"]\n");
        prompt.append("  }\n");
        prompt.append("]\n");
        prompt.append("```\n\n");
        prompt.append("重要：additionalSynonyms 数组必须同时包含中文和英文同义词。\n");
        prompt.append("只输出 JSON 数组，不要其他内容。");
        return prompt.toString();
    }

    // --- Response Parsers ---

    private List<Map<String, Object>> parseTermsResponse(String response) {
        // All four parsers delegate to `parseJsonArray` unchanged, so every kind of reply is
        // handled the same way.
        return parseJsonArray(response);
    }

    private List<Map<String, Object>> parseMetricsResponse(String response) {
        return parseJsonArray(response);
    }

    private List<Map<String, Object>> parseVerifiedQueriesResponse(String response) {
        return parseJsonArray(response);
    }

    private List<Map<String, Object>> parsePlaybooksResponse(String response) {
        return parseJsonArray(response);
    }

    private List<Map<String, Object>> parseJsonArray(String response) {
        try {
            // Find JSON array in response
            Pattern pattern = Pattern.compile("\\[\\s*\\{[\\s\\S]*\\}\\s*\\]");
            Matcher matcher = pattern.matcher(response);
            if (matcher.find()) {
                String json = matcher.group();
                // With default settings, Jackson reads each object as a `LinkedHashMap` and nested
                // arrays as `ArrayList`. An array element that is not an object makes the read
                // fail.
                return objectMapper.readValue(json, new TypeReference<List<Map<String, Object>>>() {});
            }
        } catch (Exception e) {
            log.warn("[SemanticExpansion] Failed to parse JSON response: {}", e.getMessage());
        }
        // Reached both when no array-like text is found and after a parse error.
        return Collections.emptyList();
    }

    private List<Map<String, Object>> mergeTerms(List<Map<String, Object>> existing, List<Map<String, Object>> expansions) {
        // A `LinkedHashMap` keeps the existing terms in their input order. With duplicate ids, the
        // later term replaces the earlier value but stays at the first position.
        Map<String, Map<String, Object>> termMap = new LinkedHashMap<>();
        for (Map<String, Object> term : existing) {
            // A non-string id throws `ClassCastException`, which reaches `expandTermsWithContext`
            // and makes it return the original terms.
            String id = (String) term.get("id");
            if (id != null) {
                // Shallow copy, so replacing "synonyms" below never alters the caller's term maps.
                termMap.put(id, new LinkedHashMap<>(term));
            }
        }
        for (Map<String, Object> expansion : expansions) {
            String id = (String) expansion.get("id");
            // Expansions with a missing or unknown id are ignored, so the model can add synonyms
            // but never new terms.
            if (id != null && termMap.containsKey(id)) {
                Map<String, Object> existingTerm = termMap.get(id);
                List<String> additionalSynonyms = (List<String>) expansion.get("additionalSynonyms");
                if (additionalSynonyms != null) {
                    // The current synonyms are copied because they may be immutable, such as a
                    // list returned by `toList` in an earlier merge. For example, [revenue, sales]
                    // plus [sales, turnover] becomes [revenue, sales, turnover] after `distinct`,
                    // keeping first occurrences in order.
                    List<String> currentSynonyms = new ArrayList<>((List<String>) existingTerm.getOrDefault("synonyms", Collections.emptyList()));
                    currentSynonyms.addAll(additionalSynonyms);
                    // `toList` returns an unmodifiable list, which is why the step above copies
                    // before adding.
                    existingTerm.put("synonyms", currentSynonyms.stream().distinct().toList());
                }
            }
        }
        // Terms are returned as fresh maps in the original order, and only those that had a
        // non-null id are included.
        return new ArrayList<>(termMap.values());
    }
}
