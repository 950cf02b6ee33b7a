/*
 * Holds a fixed catalogue of analysis scenario templates and picks the ones a table's field traits
 * support. matchTemplates filters by required traits and by the domain's check whitelist from
 * CheckRecommender. It then orders the survivors by a weighted score and trims the list to the
 * requested limit. Trait names are plain strings resolved against FieldAnalyzer.FieldTrait at
 * match time.
 */
package com.mivelor.server.knowledge.build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * 场景模板目录：按表字段特征（{@link FieldAnalyzer.FieldTrait}）匹配分析场景，每个场景带默认 Check。
 *
 * <p>目录写在代码里。trait 以枚举名书写，未知名称视为不满足。</p>
 */
public final class ScenarioTemplateRegistry {

    /**
     * requiredTraits gate matching, optionalTraits only raise the score, defaultChecks feed the
     * whitelist test and may carry a colon qualifier, and priority dominates the ordering.
     */
    public record ScenarioTemplate(
            String id,
            String name,
            String description,
            List<String> intentSignals,
            List<String> requiredTraits,
            List<String> optionalTraits,
            List<String> defaultChecks,
            int priority) {}

    /**
     * Order here matters because equal scores keep catalogue order. data_quality has no required
     * traits, so only the domain whitelist can exclude it.
     */
    private static final List<ScenarioTemplate> TEMPLATES = List.of(
            new ScenarioTemplate("metric_drop_diagnosis", "指标波动归因", "金额类指标下降或波动时，按维度拆解定位原因",
                    List.of("下降", "波动", "归因"),
                    List.of("AMOUNT", "TIME"), List.of("CHANNEL", "CATEGORY", "LOCATION", "USER"),
                    List.of("time_range_filter", "delta_compare", "dimension_split", "anomaly_detect"), 2),
            new ScenarioTemplate("trend_analysis", "趋势分析", "按时间观察核心指标的走势",
                    List.of("趋势", "走势", "变化"),
                    List.of("TIME"), List.of("AMOUNT", "COUNT", "METRIC"),
                    List.of("time_range_filter", "trend_analyze", "delta_compare"), 1),
            new ScenarioTemplate("channel_analysis", "渠道分析", "按渠道/来源对比指标贡献",
                    List.of("渠道", "来源"),
                    List.of("CHANNEL"), List.of("AMOUNT", "COUNT", "TIME"),
                    List.of("group_aggregate", "channel_split", "rank_filter"), 1),
            new ScenarioTemplate("category_analysis", "类目分析", "按类目/类型对比指标贡献",
                    List.of("类目", "分类"),
                    List.of("CATEGORY"), List.of("AMOUNT", "COUNT", "TIME"),
                    List.of("group_aggregate", "category_split", "rank_filter"), 1),
            new ScenarioTemplate("user_analysis", "用户分析", "按用户/客户分群分析指标",
                    List.of("用户", "客群"),
                    List.of("USER"), List.of("AMOUNT", "COUNT", "TIME"),
                    List.of("group_aggregate:user", "customer_mix", "distribution_stat"), 1),
            new ScenarioTemplate("location_analysis", "地域分析", "按地区对比指标",
                    List.of("地区", "地域"),
                    List.of("LOCATION"), List.of("AMOUNT", "COUNT"),
                    List.of("location_split", "rank_filter"), 0),
            new ScenarioTemplate("status_funnel", "状态转化", "按状态统计数量与转化",
                    List.of("状态", "转化"),
                    List.of("STATUS"), List.of("COUNT", "TIME"),
                    List.of("status_flow", "dimension_split:status"), 0),
            new ScenarioTemplate("anomaly_monitoring", "异常监控", "对计数指标做基线对比与异常检测",
                    List.of("异常", "突增"),
                    List.of("TIME", "COUNT"), List.of("AMOUNT", "METRIC"),
                    List.of("time_range_filter", "anomaly_detect", "baseline_compare"), 0),
            new ScenarioTemplate("ranking", "排名分析", "按指标排序取 TopN 并检查阈值",
                    List.of("排名", "排行"),
                    List.of("METRIC"), List.of("DIMENSION", "AMOUNT", "COUNT"),
                    List.of("rank_filter", "threshold_check"), 0),
            new ScenarioTemplate("data_quality", "数据质量", "检查关键字段的完整性与分布",
                    List.of("质量", "完整性"),
                    List.of(), List.of("DIMENSION", "METRIC"),
                    List.of("completeness_check", "distribution_stat"), 0)
    );

    private ScenarioTemplateRegistry() {
    }

    public static List<ScenarioTemplate> all() {
        // The shared list comes from List.of, so callers cannot modify it.
        return TEMPLATES;
    }

    /**
     * Templates whose required traits are all present, best first: priority, then how many
     * required and optional traits matched; ties keep catalogue order. A blank domain type matches
     * by traits alone; otherwise a template needs at least one default check on that domain's check
     * whitelist (a domain without a whitelist accepts every template).
     */
    public static List<ScenarioTemplate> matchTemplates(Set<FieldAnalyzer.FieldTrait> traits, String domainType, int limit) {
        List<ScenarioTemplate> matched = new ArrayList<>();
        for (ScenarioTemplate template : TEMPLATES) {
            // allMatch on an empty required list is true, so a template with no required traits
            // passes this test for any trait set, even a null one.
            if (template.requiredTraits().stream().allMatch(t -> hasTrait(traits, t)) && fitsDomain(template, domainType)) {
                matched.add(template);
            }
        }
        // List.sort is stable and the reversed comparator still treats equal scores as equal, so
        // ties stay in catalogue order.
        matched.sort(Comparator.comparingInt((ScenarioTemplate t) -> score(t, traits)).reversed());
        // A negative limit is treated as zero and yields an empty list; the returned list is
        // unmodifiable.
        return matched.stream().limit(Math.max(limit, 0)).toList();
    }

    private static int score(ScenarioTemplate template, Set<FieldAnalyzer.FieldTrait> traits) {
        long optional = template.optionalTraits().stream().filter(t -> hasTrait(traits, t)).count();
        // metric_drop_diagnosis with all four optional traits scores 2*100 + 2*10 + 4 = 224, and
        // trend_analysis with all three scores 100 + 10 + 3 = 113, so priority decides first while
        // required and optional counts stay small.
        return template.priority() * 100 + template.requiredTraits().size() * 10 + (int) optional;
    }

    private static boolean fitsDomain(ScenarioTemplate template, String domainType) {
        if (domainType == null || domainType.isBlank()) {
            return true;
        }
        // A qualified check such as group_aggregate:user fits if the whitelist names either the
        // full id or its base group_aggregate.
        List<String> whitelist = CheckRecommender.getDomainChecks(domainType);
        return whitelist.isEmpty() || template.defaultChecks().stream()
                .anyMatch(c -> whitelist.contains(c) || whitelist.contains(c.split(":", 2)[0]));
    }

    private static boolean hasTrait(Set<FieldAnalyzer.FieldTrait> traits, String name) {
        try {
            // valueOf throws for names that are not enum constants; the exception is caught and
            // treated as a missing trait, and a null trait set matches nothing.
            return traits != null && traits.contains(FieldAnalyzer.FieldTrait.valueOf(name));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
