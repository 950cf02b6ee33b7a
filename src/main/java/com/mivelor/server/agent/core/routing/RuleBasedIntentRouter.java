/*
 * Assigns a goal text a primary intent, secondary intents and per-intent confidence scores by
 * keyword substring matching. resolve lowercases the goal and has calculateScores score each
 * listed intent. It takes the highest score as primary and the best others scoring at least 0.3 as
 * secondary, then applies two chart-related adjustments before building a KEYWORD_MATCH result.
 * The keyword tables are static and never written, so calls share no mutable state.
 */
package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.profile.IntentResult;
import com.mivelor.server.agent.core.profile.IntentSource;
import com.mivelor.server.agent.core.profile.PrimaryIntent;
import com.mivelor.server.agent.core.profile.RoutingContext;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RuleBasedIntentRouter implements IntentRouter {

    private static final Logger log = LoggerFactory.getLogger(RuleBasedIntentRouter.class);

    /**
     * Only these eight intents are scored, so constants such as QUALITY_ASSESS and MINE never come
     * out of this router; keywords match as substrings of the lowercased goal, so an English
     * keyword inside a longer word also counts.
     */
    private static final Map<PrimaryIntent, List<String>> INTENT_KEYWORDS = Map.of(
        PrimaryIntent.QUERY, List.of("查询", "查看", "获取", "列出", "显示", "query", "select", "show", "get"),
        PrimaryIntent.ANALYZE, List.of("分析", "统计", "计算", "汇总", "analyze", "analysis", "statistics"),
        PrimaryIntent.DIAGNOSE, List.of("诊断", "排查", "定位", "为什么", "原因", "diagnose", "why", "reason"),
        PrimaryIntent.COMPARE, List.of("对比", "比较", "差异", "区别", "compare", "difference", "versus", "vs"),
        // 图表意图关键词，包含中文口语化表达
        PrimaryIntent.VISUALIZE, List.of(
            "图表", "可视化", "画图", "绘制", "chart", "visualize", "plot", "graph",
            "生成图表", "生成图", "做图", "出图", "帮我画", "帮我生成", "展示图",
            "展示图表", "柱状图", "折线图", "饼图", "散点图", "雷达图", "热力图",
            "趋势图", "bar chart", "line chart", "pie chart", "scatter"),
        PrimaryIntent.EXPLAIN, List.of("解释", "说明", "是什么", "含义", "explain", "what", "meaning"),
        PrimaryIntent.RECOMMEND, List.of("建议", "推荐", "优化", "改进", "recommend", "suggest", "improve"),
        PrimaryIntent.MODIFY, List.of("修改", "更新", "删除", "插入", "update", "delete", "insert", "modify")
    );

    // 深度分析关键词
    private static final List<String> DEEP_ANALYSIS_KEYWORDS = List.of(
        "归因", "趋势", "异常", "瓶颈", "问题", "根因", "洞察"
    );

    @Override
    public IntentResult resolve(String goal, RoutingContext context) {
        // Null or blank goals skip scoring and get QUERY with DEFAULT source, setting neither
        // secondary intents nor scores.
        if (goal == null || goal.isBlank()) {
            return IntentResult.builder()
                .primary(PrimaryIntent.QUERY)
                .source(IntentSource.DEFAULT)
                .build();
        }

        String lowerGoal = goal.toLowerCase();
        // Every listed intent gets an entry, zeros included; Stream.max keeps the earlier of equal
        // entries and EnumMap iterates in enum order, so ties go to the intent declared first.
        Map<PrimaryIntent, Double> scores = calculateScores(lowerGoal);

        // 初步确定主意图
        PrimaryIntent initialPrimary = scores.entrySet().stream()
            .max(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .orElse(PrimaryIntent.QUERY);

        double topScore = scores.getOrDefault(initialPrimary, 0.0);

        // 确定次意图（得分不低于 0.3，最多两个）
        Set<PrimaryIntent> secondary = EnumSet.noneOf(PrimaryIntent.class);
        // Any keyword hit (0.6) or two deep-analysis hits (0.4) clears 0.3; at most the two
        // highest are kept.
        scores.entrySet().stream()
            .filter(e -> e.getKey() != initialPrimary && e.getValue() >= 0.3)
            .sorted(Map.Entry.<PrimaryIntent, Double>comparingByValue().reversed())
            .limit(2)
            .forEach(e -> secondary.add(e.getKey()));

        // 图表意图处理
        PrimaryIntent primary = initialPrimary;
        // VISUALIZE is added even below 0.3 or past the limit of two, so the set can reach three
        // intents.
        if (primary == PrimaryIntent.ANALYZE &&
            (lowerGoal.contains("图表") || lowerGoal.contains("可视化"))) {
            secondary.add(PrimaryIntent.VISUALIZE);
        }

        // 非追问上下文中，若 VISUALIZE 与"分析/统计"同时出现，补充 ANALYZE 次意图；
        // ANALYZE 得分足够高时改为主意图，VISUALIZE 降为次意图
        boolean isFollowUpContext = containsFollowUpMarker(lowerGoal);
        // With VISUALIZE at 0.8 the threshold is 0.64, so ANALYZE at 0.6 only joins the secondary
        // set; follow-up markers block both steps, keeping a plain VISUALIZE primary.
        if (primary == PrimaryIntent.VISUALIZE && !isFollowUpContext &&
            (lowerGoal.contains("分析") || lowerGoal.contains("统计"))) {
            secondary.add(PrimaryIntent.ANALYZE);
            if (scores.getOrDefault(PrimaryIntent.ANALYZE, 0.0) > topScore * 0.8) {
                // Removing ANALYZE first keeps the new primary out of its own secondary set.
                secondary.remove(PrimaryIntent.ANALYZE);
                secondary.add(primary);
                primary = PrimaryIntent.ANALYZE;
            }
        }

        log.debug("[IntentRouter] Goal: '{}', Primary: {}, Secondary: {}, Score: {}",
            goal, primary, secondary, topScore);

        return IntentResult.builder()
            .primary(primary)
            .secondary(secondary)
            .confidenceScores(scores)
            .source(IntentSource.KEYWORD_MATCH)
            .build();
    }

    /**
     * 判断目标中是否包含后续追问/上下文引用标识词。
     * 若存在，说明当前请求是在引用已有结果，VISUALIZE 不应被 ANALYZE 降级覆盖。
     */
    private boolean containsFollowUpMarker(String lowerGoal) {
        return AgentUtils.containsAny(lowerGoal, "上述", "之前", "刚才", "前面", "已有", "历史", "上面", "上轮", "前一");
    }

    /**
     * A score is the best single keyword hit, 0.8 when spaced on both sides and 0.6 otherwise, so
     * a keyword at the very start or end gets 0.6.
     */
    private Map<PrimaryIntent, Double> calculateScores(String lowerGoal) {
        Map<PrimaryIntent, Double> scores = new EnumMap<>(PrimaryIntent.class);

        for (Map.Entry<PrimaryIntent, List<String>> entry : INTENT_KEYWORDS.entrySet()) {
            PrimaryIntent intent = entry.getKey();
            List<String> keywords = entry.getValue();

            double score = 0.0;
            for (String keyword : keywords) {
                if (lowerGoal.contains(keyword.toLowerCase())) {
                    // 以空格分隔的完整匹配得高分，其余匹配得低分
                    score = Math.max(score, lowerGoal.contains(" " + keyword + " ") ? 0.8 : 0.6);
                }
            }

            // ANALYZE/DIAGNOSE 深度关键词加成
            if (intent == PrimaryIntent.ANALYZE || intent == PrimaryIntent.DIAGNOSE) {
                for (String deepKeyword : DEEP_ANALYSIS_KEYWORDS) {
                    if (lowerGoal.contains(deepKeyword)) {
                        // Bonuses stack and need no base hit: '趋势异常' gives DIAGNOSE 0.4.
                        score += 0.2;
                    }
                }
            }

            // For '分析趋势异常瓶颈', ANALYZE is 0.6 + 3 × 0.2 = 1.2, stored as 1.0.
            scores.put(intent, Math.min(score, 1.0));
        }

        // 保底
        scores.putIfAbsent(PrimaryIntent.QUERY, 0.3);

        return scores;
    }
}
