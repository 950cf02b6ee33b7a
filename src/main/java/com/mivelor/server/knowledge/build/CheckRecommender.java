/*
 * Recommends check IDs for analysis from a set of FieldAnalyzer traits. recommend is the main
 * entry. It takes the first template returned by ScenarioTemplateRegistry.matchTemplates and uses
 * that template's default checks; if no template matches, it falls back to recommendByTraits,
 * which scores every entry of the trait-binding table. Both paths are then narrowed by the domain
 * whitelist. recommendByIntent first looks for a template whose intent signal appears in the
 * user's text, and calls recommend when none does. Check IDs may carry a ":" suffix, and whitelist
 * tests accept either the full ID or the part before the colon.
 */
package com.mivelor.server.knowledge.build;

import com.mivelor.server.knowledge.PlaybookCheckRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Check 推荐器 - 基于场景模板的 Check 推荐
 */
public class CheckRecommender {

    /** Check 到需要的字段特征的映射 */
    private static final Map<String, List<FieldAnalyzer.FieldTrait>> CHECK_TRAIT_BINDINGS = new LinkedHashMap<>();

    static {
        // 变化与基准
        CHECK_TRAIT_BINDINGS.put("baseline_compare", List.of(FieldAnalyzer.FieldTrait.AMOUNT));
        // recommendByTraits reports matches in the order of this LinkedHashMap. Moving an entry
        // therefore changes which checks survive its limit.
        CHECK_TRAIT_BINDINGS.put("delta_compare", List.of(FieldAnalyzer.FieldTrait.AMOUNT, FieldAnalyzer.FieldTrait.COUNT));
        CHECK_TRAIT_BINDINGS.put("distribution_stat", List.of(FieldAnalyzer.FieldTrait.AMOUNT, FieldAnalyzer.FieldTrait.COUNT, FieldAnalyzer.FieldTrait.RATIO));
        CHECK_TRAIT_BINDINGS.put("anomaly_detect", List.of(FieldAnalyzer.FieldTrait.AMOUNT, FieldAnalyzer.FieldTrait.METRIC));

        // 结构与组成
        CHECK_TRAIT_BINDINGS.put("dimension_split:channel", List.of(FieldAnalyzer.FieldTrait.CHANNEL));
        CHECK_TRAIT_BINDINGS.put("channel_split", List.of(FieldAnalyzer.FieldTrait.CHANNEL, FieldAnalyzer.FieldTrait.AMOUNT));
        CHECK_TRAIT_BINDINGS.put("dimension_split:category", List.of(FieldAnalyzer.FieldTrait.CATEGORY));
        CHECK_TRAIT_BINDINGS.put("category_split", List.of(FieldAnalyzer.FieldTrait.CATEGORY, FieldAnalyzer.FieldTrait.AMOUNT));
        CHECK_TRAIT_BINDINGS.put("group_aggregate:user", List.of(FieldAnalyzer.FieldTrait.USER));
        CHECK_TRAIT_BINDINGS.put("customer_mix", List.of(FieldAnalyzer.FieldTrait.USER, FieldAnalyzer.FieldTrait.AMOUNT));

        // 时间与趋势
        CHECK_TRAIT_BINDINGS.put("time_range_filter", List.of(FieldAnalyzer.FieldTrait.TIME));
        CHECK_TRAIT_BINDINGS.put("trend_analyze", List.of(FieldAnalyzer.FieldTrait.TIME, FieldAnalyzer.FieldTrait.METRIC));

        // 区域分布
        CHECK_TRAIT_BINDINGS.put("dimension_split:location", List.of(FieldAnalyzer.FieldTrait.LOCATION));
        CHECK_TRAIT_BINDINGS.put("location_split", List.of(FieldAnalyzer.FieldTrait.LOCATION, FieldAnalyzer.FieldTrait.AMOUNT));

        // 状态与转化
        CHECK_TRAIT_BINDINGS.put("dimension_split:status", List.of(FieldAnalyzer.FieldTrait.STATUS));
        CHECK_TRAIT_BINDINGS.put("status_flow", List.of(FieldAnalyzer.FieldTrait.STATUS));

        // 排名与筛选
        CHECK_TRAIT_BINDINGS.put("rank_filter", List.of(FieldAnalyzer.FieldTrait.METRIC));
        CHECK_TRAIT_BINDINGS.put("threshold_check", List.of(FieldAnalyzer.FieldTrait.METRIC));

        // 通用聚合
        CHECK_TRAIT_BINDINGS.put("group_aggregate", List.of(FieldAnalyzer.FieldTrait.DIMENSION, FieldAnalyzer.FieldTrait.METRIC));
    }

    /** Domain 到可用 Check 的优先级映射 (白名单) */
    private static final Map<String, List<String>> DOMAIN_CHECK_WHITELIST = new LinkedHashMap<>();

    static {
        // 默认 domain：通用检查项
        DOMAIN_CHECK_WHITELIST.put("default", List.of(
                "time_range_filter", "group_aggregate", "dimension_split", "delta_compare",
                "rank_filter", "anomaly_detect", "trend_analyze", "distribution_stat",
                "threshold_check", "completeness_check", "risk_identify", "baseline_compare",
                "channel_split", "category_split", "refund_check", "customer_mix",
                "location_split", "status_flow"
        ));

        // information_schema domain
        DOMAIN_CHECK_WHITELIST.put("information_schema", List.of(
                "table_meta_query", "partition_query", "privilege_query", "task_history_query",
                "user_role_query", "object_registry_query", "threshold_check", "completeness_check",
                "risk_identify", "storage_topn", "partition_risk", "freshness_gap",
                "permission_exposure", "task_failure_trend", "task_owner_breakdown",
                "hot_table_proxy", "metadata_completeness", "cost_proxy_topn",
                "task_duration_topn", "task_queue_wait", "tunnel_volume_topn", "tunnel_anomaly",
                "user_role_matrix", "inactive_user", "partition_count_topn", "stale_partition",
                "package_status", "package_privilege_audit", "package_objects_list",
                "udf_registration", "udf_privilege_audit", "udf_resource_dependency",
                "resource_list", "resource_privilege_audit", "resource_type_distribution",
                "catalog_list", "catalog_privilege_audit", "schema_organization",
                "label_distribution", "label_grant_audit", "column_privilege_audit",
                "table_access_frequency", "partition_hotness", "cold_data_detection",
                // 资源 Checks
                "running_tasks", "resource_usage", "task_queue",
                "quota_status", "quota_usage_trend", "quota_allocation",
                // 运维告警 Checks
                "quota_usage_high", "quota_bottleneck"
        ));
    }

    /**
     * 推荐结果包含场景信息
     */
    public record RecommendationResult(
            /** 推荐的 Check ID 列表 */
            List<String> recommendedChecks,
            /** 每个 Check 的推荐理由 */
            Map<String, String> checkReasons,
            /** 建议参数化的 Check */
            List<String> parameterizedChecks,
            /** 匹配的场景模板 ID（可能为 null） */
            String matchedScenario
    ) {}

    /**
     * 基于字段特征推荐 Check
     */
    public RecommendationResult recommendByTraits(
            Set<FieldAnalyzer.FieldTrait> traits,
            int limit) {

        // A check is kept when at least half of its required traits are present. With traits
        // {AMOUNT}, delta_compare (AMOUNT, COUNT) scores 1/2 and is kept with the reason "匹配 1/2
        // 特征: AMOUNT", while distribution_stat scores 1/3 and is dropped. The kept list is cut to
        // limit, and Stream.limit throws on a negative value. The parameterized suggestions depend
        // only on the traits, not on which checks matched, and matchedScenario is null.
        List<String> recommended = new ArrayList<>();
        Map<String, String> reasons = new LinkedHashMap<>();

        // 遍历所有 Check，找出匹配的
        for (Map.Entry<String, List<FieldAnalyzer.FieldTrait>> entry : CHECK_TRAIT_BINDINGS.entrySet()) {
            String checkId = entry.getKey();
            List<FieldAnalyzer.FieldTrait> requiredTraits = entry.getValue();

            // 计算匹配度
            int matchedCount = 0;
            for (FieldAnalyzer.FieldTrait trait : requiredTraits) {
                if (traits.contains(trait)) {
                    matchedCount++;
                }
            }

            // 如果至少匹配一个特征，且匹配度不低于 50%，则推荐
            if (matchedCount > 0) {
                // Reaching this line means matchedCount > 0, so requiredTraits is non-empty and
                // the division never has a zero divisor.
                double matchRatio = (double) matchedCount / requiredTraits.size();
                if (matchRatio >= 0.5) {
                    recommended.add(checkId);
                    reasons.put(checkId, String.format("匹配 %d/%d 特征: %s",
                            matchedCount, requiredTraits.size(),
                            requiredTraits.stream()
                                    .filter(traits::contains)
                                    .map(Enum::name)
                                    .collect(java.util.stream.Collectors.joining(", "))));
                }
            }
        }

        // 限制返回数量
        recommended = recommended.stream().limit(limit).collect(Collectors.toList());

        // 生成参数化建议
        List<String> parameterized = generateParameterizedSuggestions(traits);

        return new RecommendationResult(recommended, reasons, parameterized, null);
    }

    /**
     * 基于场景模板推荐 Check
     */
    public RecommendationResult recommendByScenario(
            ScenarioTemplateRegistry.ScenarioTemplate template,
            Set<FieldAnalyzer.FieldTrait> traits) {

        // Takes the template's default checks in template order, without filtering them by trait.
        // A reason includes the registry title when PlaybookCheckRegistry knows the base ID;
        // "dimension_split:channel", for example, is looked up as "dimension_split".
        List<String> recommended = new ArrayList<>(template.defaultChecks());
        Map<String, String> reasons = new LinkedHashMap<>();

        // 为每个 Check 生成推荐理由
        for (String checkId : recommended) {
            PlaybookCheckRegistry.CheckDefinition def = PlaybookCheckRegistry.get(extractBaseId(checkId));
            if (def != null) {
                reasons.put(checkId, String.format("场景 '%s' 默认 Check: %s",
                        template.name(), def.title()));
            } else {
                reasons.put(checkId, String.format("场景 '%s' 默认 Check", template.name()));
            }
        }

        // 生成参数化建议
        List<String> parameterized = new ArrayList<>();
        // Each default that is dimension_split, or one of its variants, adds one variant for each
        // present trait among CHANNEL, CATEGORY, LOCATION and STATUS. Traits {CHANNEL, STATUS} add
        // "dimension_split:channel" and "dimension_split:status". USER is not considered here.
        for (String checkId : template.defaultChecks()) {
            if (checkId.startsWith("dimension_split:") || checkId.equals("dimension_split")) {
                if (traits.contains(FieldAnalyzer.FieldTrait.CHANNEL)) {
                    parameterized.add("dimension_split:channel");
                }
                if (traits.contains(FieldAnalyzer.FieldTrait.CATEGORY)) {
                    parameterized.add("dimension_split:category");
                }
                if (traits.contains(FieldAnalyzer.FieldTrait.LOCATION)) {
                    parameterized.add("dimension_split:location");
                }
                if (traits.contains(FieldAnalyzer.FieldTrait.STATUS)) {
                    parameterized.add("dimension_split:status");
                }
            }
        }

        return new RecommendationResult(recommended, reasons, parameterized, template.id());
    }

    /**
     * 主推荐入口：结合场景模板和字段特征推荐
     *
     * @param traits 目标表的字段特征集合
     * @param domainType domain 类型（可空）
     * @param limit 最大返回数量
     * @return 推荐结果
     */
    public RecommendationResult recommend(
            Set<FieldAnalyzer.FieldTrait> traits,
            String domainType,
            int limit) {

        // 1. 尝试匹配场景模板
        List<ScenarioTemplateRegistry.ScenarioTemplate> matchedTemplates =
                ScenarioTemplateRegistry.matchTemplates(traits, domainType, 3);

        // Only the first of up to three matched templates is used. Domain filtering runs before
        // the limit, so the limit counts only whitelisted checks, and reasons are rebuilt for the
        // filtered checks only.
        if (!matchedTemplates.isEmpty()) {
            // 使用得分最高的模板
            ScenarioTemplateRegistry.ScenarioTemplate topTemplate = matchedTemplates.get(0);
            RecommendationResult result = recommendByScenario(topTemplate, traits);

            // 根据 domain 类型过滤
            List<String> filtered = filterByDomain(result.recommendedChecks(), domainType);

            // 重新过滤 reasons
            Map<String, String> filteredReasons = new LinkedHashMap<>();
            for (String checkId : filtered) {
                if (result.checkReasons().containsKey(checkId)) {
                    filteredReasons.put(checkId, result.checkReasons().get(checkId));
                }
            }

            return new RecommendationResult(
                    filtered.stream().limit(limit).collect(Collectors.toList()),
                    filteredReasons,
                    result.parameterizedChecks(),
                    topTemplate.id()
            );
        }

        // 2. 如果没有匹配的场景模板，回退到基于特征的推荐
        RecommendationResult traitResult = recommendByTraits(traits, limit);

        // 根据 domain 类型过滤
        List<String> filtered = filterByDomain(traitResult.recommendedChecks(), domainType);
        // Reasons are kept only for checks that survived domain filtering. matchedScenario is null
        // because no template was used.
        Map<String, String> filteredReasons = new LinkedHashMap<>();
        for (String checkId : filtered) {
            if (traitResult.checkReasons().containsKey(checkId)) {
                filteredReasons.put(checkId, traitResult.checkReasons().get(checkId));
            }
        }

        return new RecommendationResult(
                filtered,
                filteredReasons,
                traitResult.parameterizedChecks(),
                null
        );
    }

    /**
     * 基于用户意图推荐 Check
     *
     * @param intent 用户意图描述
     * @param traits 目标表的字段特征
     * @param domainType domain 类型
     * @return 推荐结果
     */
    public RecommendationResult recommendByIntent(
            String intent,
            Set<FieldAnalyzer.FieldTrait> traits,
            String domainType) {

        // A null or empty intent goes straight to recommend with a limit of 10.
        if (intent == null || intent.isEmpty()) {
            return recommend(traits, domainType, 10);
        }

        // 尝试通过意图信号匹配场景模板
        String lowerIntent = intent.toLowerCase();
        // Templates are scanned in ScenarioTemplateRegistry.all() order, and the first signal
        // found as a substring of the intent wins. The intent is lowercased with the default
        // locale. The chosen template's defaults are filtered by domain but not cut to any count.
        for (ScenarioTemplateRegistry.ScenarioTemplate template : ScenarioTemplateRegistry.all()) {
            for (String signal : template.intentSignals()) {
                if (lowerIntent.contains(signal.toLowerCase())) {
                    RecommendationResult result = recommendByScenario(template, traits);
                    List<String> filtered = filterByDomain(result.recommendedChecks(), domainType);
                    return new RecommendationResult(
                            filtered,
                            result.checkReasons(),
                            result.parameterizedChecks(),
                            template.id()
                    );
                }
            }
        }

        // 回退到标准推荐
        return recommend(traits, domainType, 10);
    }

    /**
     * 生成参数化建议
     */
    private List<String> generateParameterizedSuggestions(Set<FieldAnalyzer.FieldTrait> traits) {
        // The result depends only on which traits are present, and entries come in a fixed order.
        // For example, {USER, TIME} gives "dimension_split:user", "group_aggregate:user",
        // "group_aggregate:time".
        List<String> suggestions = new ArrayList<>();

        if (traits.contains(FieldAnalyzer.FieldTrait.CHANNEL)) {
            suggestions.add("dimension_split:channel");
        }
        if (traits.contains(FieldAnalyzer.FieldTrait.CATEGORY)) {
            suggestions.add("dimension_split:category");
        }
        if (traits.contains(FieldAnalyzer.FieldTrait.LOCATION)) {
            suggestions.add("dimension_split:location");
        }
        if (traits.contains(FieldAnalyzer.FieldTrait.USER)) {
            suggestions.add("dimension_split:user");
        }
        if (traits.contains(FieldAnalyzer.FieldTrait.STATUS)) {
            suggestions.add("dimension_split:status");
        }
        if (traits.contains(FieldAnalyzer.FieldTrait.USER)) {
            suggestions.add("group_aggregate:user");
        }
        if (traits.contains(FieldAnalyzer.FieldTrait.TIME)) {
            suggestions.add("group_aggregate:time");
        }

        return suggestions;
    }

    /**
     * 根据 domain 类型过滤 Check
     */
    private List<String> filterByDomain(List<String> checkIds, String domainType) {
        // Only "default" and "information_schema" have whitelists. A null domain, or one without a
        // whitelist, returns the caller's own list unchanged. Otherwise a check stays if its full
        // ID or its base ID is listed. "dimension_split:channel" stays under "default" because
        // "dimension_split" is listed there, but it is dropped under "information_schema". Only
        // membership is tested; the order within a whitelist plays no part.
        if (domainType == null) {
            return checkIds;
        }

        List<String> whitelist = DOMAIN_CHECK_WHITELIST.get(domainType);
        if (whitelist == null) {
            return checkIds;
        }

        return checkIds.stream()
                .filter(checkId -> {
                    String baseId = extractBaseId(checkId);
                    return whitelist.contains(baseId) || whitelist.contains(checkId);
                })
                .collect(Collectors.toList());
    }

    /**
     * The base ID is the text before the first colon, so "dimension_split:channel" gives
     * "dimension_split". With no colon, or a colon at index 0, the ID is returned whole.
     */
    private String extractBaseId(String checkId) {
        if (checkId == null) {
            return null;
        }
        int colonIndex = checkId.indexOf(':');
        if (colonIndex > 0) {
            return checkId.substring(0, colonIndex);
        }
        return checkId;
    }

    /**
     * 获取特定 domain 的推荐 Check 列表
     */
    public static List<String> getDomainChecks(String domainType) {
        // Returns the stored whitelist itself, which is immutable because it was built with
        // List.of. A null or unknown domain gives an empty list.
        if (domainType == null) {
            return List.of();
        }
        List<String> checks = DOMAIN_CHECK_WHITELIST.get(domainType);
        return checks != null ? checks : List.of();
    }

    /**
     * 判断 Check 是否适用于指定 domain
     */
    public static boolean isCheckApplicable(String checkId, String domainType) {
        // Unlike filterByDomain, a domain without a whitelist makes every check inapplicable here.
        // Only a null domain accepts every check.
        if (domainType == null) {
            return true;
        }
        List<String> whitelist = DOMAIN_CHECK_WHITELIST.get(domainType);
        if (whitelist == null) {
            return false;
        }
        String baseId = extractBaseIdStatic(checkId);
        return whitelist.contains(baseId) || whitelist.contains(checkId);
    }

    /**
     * Works the same way as extractBaseId, for use from static methods.
     */
    private static String extractBaseIdStatic(String checkId) {
        if (checkId == null) {
            return null;
        }
        int colonIndex = checkId.indexOf(':');
        if (colonIndex > 0) {
            return checkId.substring(0, colonIndex);
        }
        return checkId;
    }
}
