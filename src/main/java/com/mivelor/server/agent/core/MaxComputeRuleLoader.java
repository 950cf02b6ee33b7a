/*
 * Loads MaxCompute rule definitions from JSON files on the classpath once at startup and serves
 * read-only queries over them. init fills three collections, and every query method after it only
 * reads them: a list of general rules, a separate list of error-code rules taken from one fixed
 * file name, and a category index built from the general rules. Lookups scan these lists linearly
 * and return the first match, while the filter methods rebuild a fresh list on each call. A file
 * that fails to parse is logged and skipped, so startup continues with whatever loaded.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * MaxCompute 规则加载器 — 启动时扫描 classpath:maxcompute-rules/*.rules.json
 * 并提供结构化规则数据。
 */
@Component
public class MaxComputeRuleLoader {

    private static final Logger log = LoggerFactory.getLogger(MaxComputeRuleLoader.class);

    /**
     * A default-configured Jackson mapper, so JSON objects become LinkedHashMap instances and JSON
     * true/false become Boolean values that the filters below compare against.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /** 所有已加载的规则 */
    private final List<Map<String, Object>> allRules = new ArrayList<>();

    /** 错误码规则 */
    private final List<Map<String, Object>> errorCodeRules = new ArrayList<>();

    /** 按 category 索引的规则 */
    private final Map<String, List<Map<String, Object>>> rulesByCategory = new HashMap<>();

    /**
     * Spring calls this once after construction. Until it runs, every query sees empty
     * collections. A failure in the classpath scan is logged at error level and not rethrown, so
     * the bean still starts, possibly with no rules.
     */
    @PostConstruct
    public void init() {
        try {
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // The pattern matches only files directly inside maxcompute-rules whose names end in
            // ".rules.json"; files in subfolders or with other names are not read.
            Resource[] resources = resolver.getResources("classpath:maxcompute-rules/*.rules.json");

            for (Resource resource : resources) {
                String filename = resource.getFilename();
                // A resource without a file name cannot be sorted into error codes or general
                // rules, so it is skipped.
                if (filename == null) continue;

                try (InputStream is = resource.getInputStream()) {
                    // Each file must hold a JSON array of objects. A top-level object or malformed
                    // JSON throws, and the catch below logs a warning and moves on to the next
                    // file.
                    List<Map<String, Object>> rules = objectMapper.readValue(is,
                            new TypeReference<List<Map<String, Object>>>() {});

                    // The name must match exactly. Rules from this file go only into
                    // errorCodeRules, so they never appear in allRules, in categories or in the
                    // safeRewrite and severity counts.
                    if (filename.equals("error-codes.rules.json")) {
                        errorCodeRules.addAll(rules);
                        log.info("[MaxComputeRuleLoader] Loaded {} error code rules from {}", rules.size(), filename);
                    } else {
                        allRules.addAll(rules);
                        for (Map<String, Object> rule : rules) {
                            // A rule without a "category" key is indexed under "unknown". For
                            // example, two such rules give one "unknown" category with two
                            // entries.
                            String category = (String) rule.getOrDefault("category", "unknown");
                            rulesByCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(rule);
                        }
                        log.info("[MaxComputeRuleLoader] Loaded {} rules from {}", rules.size(), filename);
                    }
                } catch (Exception e) {
                    log.warn("[MaxComputeRuleLoader] Failed to load {}: {}", filename, e.getMessage());
                }
            }

            log.info("[MaxComputeRuleLoader] Total loaded: {} rules, {} error codes, {} categories",
                    allRules.size(), errorCodeRules.size(), rulesByCategory.size());
        } catch (Exception e) {
            log.error("[MaxComputeRuleLoader] Failed to scan classpath resources", e);
        }
    }

    /**
     * 获取所有规则
     */
    public List<Map<String, Object>> getAllRules() {
        // The result is a read-only view over the live list, not a copy. The rule maps inside are
        // not wrapped, so a caller can still change a rule's fields.
        return Collections.unmodifiableList(allRules);
    }

    /**
     * 按类别获取规则
     */
    public List<Map<String, Object>> getRulesByCategory(String category) {
        // An unknown category yields an empty list rather than null. Matching is exact and
        // case-sensitive.
        return Collections.unmodifiableList(rulesByCategory.getOrDefault(category, List.of()));
    }

    /**
     * 获取安全可自动重写的规则列表
     */
    public List<Map<String, Object>> getSafeRewriteRules() {
        // Only a JSON boolean true passes the filter; a string "true" or a missing key does not.
        // The list is rebuilt by scanning all rules on every call.
        return allRules.stream()
                .filter(r -> Boolean.TRUE.equals(r.get("safeRewrite")))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * 获取 severity 为 error 的规则
     */
    public List<Map<String, Object>> getErrorSeverityRules() {
        // Keeps only rules whose severity is exactly the lowercase string "error"; "ERROR" or
        // "Error" are left out.
        return allRules.stream()
                .filter(r -> "error".equals(r.get("severity")))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * 获取错误码规则
     */
    public List<Map<String, Object>> getErrorCodeRules() {
        return Collections.unmodifiableList(errorCodeRules);
    }

    /**
     * 根据 errorCode 查找规则
     */
    public Optional<Map<String, Object>> findErrorCodeRule(String errorCode) {
        // errorCode must not be null, since the filter calls equals on it. If several records
        // share a code, the first one in load order wins.
        return errorCodeRules.stream()
                .filter(r -> errorCode.equals(r.get("errorCode")))
                .findFirst();
    }

    /**
     * 根据 ruleId 查找规则
     */
    public Optional<Map<String, Object>> findRuleById(String ruleId) {
        // Searches only the general rules, so error-code records are never returned here; ruleId
        // must not be null, for the same reason as above.
        return allRules.stream()
                .filter(r -> ruleId.equals(r.get("ruleId")))
                .findFirst();
    }

    /**
     * 获取所有规则类别
     */
    public Set<String> getCategories() {
        return Collections.unmodifiableSet(rulesByCategory.keySet());
    }

    /**
     * 获取规则统计信息
     */
    public Map<String, Object> getStatistics() {
        // Uses LinkedHashMap so the keys come out in the order they are put. safeRewriteCount and
        // errorSeverityCount each rescan every rule. categoryCounts follows the category index's
        // HashMap order, which is not stable; for example it may list ddl=2 and dml=1 in either
        // order.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("totalRules", allRules.size());
        stats.put("totalErrorCodes", errorCodeRules.size());
        stats.put("categories", rulesByCategory.size());
        stats.put("safeRewriteCount", getSafeRewriteRules().size());
        stats.put("errorSeverityCount", getErrorSeverityRules().size());
        Map<String, Integer> categoryCounts = new LinkedHashMap<>();
        rulesByCategory.forEach((k, v) -> categoryCounts.put(k, v.size()));
        stats.put("categoryCounts", categoryCounts);
        return stats;
    }
}
