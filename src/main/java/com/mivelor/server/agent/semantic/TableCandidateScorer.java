/*
 * Ranks candidate warehouse table names by a fixed score for their name prefix plus a bonus when
 * the query intent text names the table type that prefix matches. score adds getBaseScore and
 * getIntentBonus, and selectBest and rankTables run score over a list and sort the results
 * descending. inferQueryIntent turns a free-text goal into one of the labels 聚合, CTR, 明细 or 趋势.
 * Each label is also a keyword in the intent map, so its output can be passed back as queryIntent.
 * Matching is case-insensitive prefix or substring checking against static maps that are filled
 * once at class load.
 */
package com.mivelor.server.agent.semantic;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 表候选场景化评分器。
 * <p>
 * 当同时存在 dws_(汇总表) 和 dwd_(明细表) 时，
 * 根据查询意图（正常趋势分析 vs 异常明细排查）选择正确的表：
 * <ul>
 *   <li>正常趋势/汇总查询 → dws_表优先</li>
 *   <li>异常排查/明细查询 → dwd_表优先</li>
 * </ul>
 * </p>
 */
@Component
public class TableCandidateScorer {

    private static final Logger log = LoggerFactory.getLogger(TableCandidateScorer.class);

    // 表类型前缀权重（基础分，无意图偏好）
    private static final Map<String, Integer> TABLE_TYPE_BASE_SCORES = new LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps insertion order, which is the order getBaseScore tests prefixes
        // in. The largest value here, 80, is also the ceiling the intent bonus is computed from.
        TABLE_TYPE_BASE_SCORES.put("dws_", 80);
        TABLE_TYPE_BASE_SCORES.put("dwd_", 50);
        TABLE_TYPE_BASE_SCORES.put("dim_", 40);
        TABLE_TYPE_BASE_SCORES.put("ods_", 30);
        TABLE_TYPE_BASE_SCORES.put("tmp_", 10);
    }

    // 查询意图关键词与偏好表类型前缀的对应关系
    private static final Map<String, String> QUERY_INTENT_PREFERRED_TYPE = new LinkedHashMap<>();
    static {
        // 汇总/统计/趋势类 → dws_优先
        QUERY_INTENT_PREFERRED_TYPE.put("聚合", "dws_");
        // Keywords are lowercased at match time, so Latin ones such as CTR also match ctr in the
        // intent. Only dws_ and dwd_ appear as values, so dim_, ods_, tmp_ and unprefixed tables
        // never receive a bonus.
        QUERY_INTENT_PREFERRED_TYPE.put("统计", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("汇总", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("趋势", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("总计", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("平均", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("合计", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("CTR", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("CPC", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("ROI", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("点击率", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("转化率", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("花费", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("成本", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("曝光", "dws_");
        QUERY_INTENT_PREFERRED_TYPE.put("KPI", "dws_");

        // 明细/异常/单条查询 → dwd_优先
        QUERY_INTENT_PREFERRED_TYPE.put("异常", "dwd_");
        // An intent with keywords from both groups gives each table at most one bonus. A dws_ and
        // a dwd_ table can still each get theirs: for 统计异常 both total 100 and tie.
        QUERY_INTENT_PREFERRED_TYPE.put("明细", "dwd_");
        QUERY_INTENT_PREFERRED_TYPE.put("事件", "dwd_");
        QUERY_INTENT_PREFERRED_TYPE.put("日志", "dwd_");
        QUERY_INTENT_PREFERRED_TYPE.put("记录", "dwd_");
        QUERY_INTENT_PREFERRED_TYPE.put("详情", "dwd_");
        QUERY_INTENT_PREFERRED_TYPE.put("单独", "dwd_");
        QUERY_INTENT_PREFERRED_TYPE.put("每条", "dwd_");
        QUERY_INTENT_PREFERRED_TYPE.put("逐条", "dwd_");
    }

    /**
     * 对候选表进行评分，根据查询意图选择最佳表。
     *
     * @param tableName  表名
     * @param queryIntent 查询意图（可为 null）
     * @return 评分（分数越高越优先）
     */
    public int score(String tableName, String queryIntent) {
        // Blank or null names score 0, below every prefix score, so they rank last.
        if (tableName == null || tableName.isBlank()) {
            return 0;
        }

        int baseScore = getBaseScore(tableName);
        // Example: for intent 明细, dwd_x scores 50+50=100 while dws_x scores 80, so the bonus
        // lifts the preferred type above every other type.
        int intentBonus = getIntentBonus(tableName, queryIntent);

        // Without a bonus the total is just the base score, e.g. dim_x with intent 趋势 gives 40.
        int totalScore = baseScore + intentBonus;

        log.debug("[TableCandidateScorer] Scored table '{}' for intent '{}': base={}, bonus={}, total={}",
            tableName, queryIntent, baseScore, intentBonus, totalScore);

        return totalScore;
    }

    /**
     * 从表候选列表中选择最佳表。
     *
     * @param candidates 表名列表
     * @param queryIntent 查询意图
     * @return 最佳表，若无候选则返回 null
     */
    public String selectBest(List<String> candidates, String queryIntent) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }

        // Collectors.toMap throws IllegalStateException if the list holds the same name twice. The
        // resulting hash map does not keep list order, so among equal top scores the winner
        // follows map iteration order, not position in candidates.
        Map<String, Integer> scores = candidates.stream()
            .collect(Collectors.toMap(
                t -> t,
                t -> score(t, queryIntent)
            ));

        // 按分数降序排序，选择最高分
        List<Map.Entry<String, Integer>> ranked = scores.entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
            .toList();

        // For candidates dws_a and dwd_b with intent 明细, the scores are 80 and 100, so dwd_b is
        // returned.
        if (!ranked.isEmpty()) {
            String best = ranked.get(0).getKey();
            log.info("[TableCandidateScorer] Selected best table '{}' (score={}) from {} candidates for intent '{}'",
                best, ranked.get(0).getValue(), candidates.size(), queryIntent);
            return best;
        }

        // fallback：返回第一个
        return candidates.get(0);
    }

    /**
     * 获取表的评分排名信息。
     *
     * @param candidates 表名列表
     * @param queryIntent 查询意图
     * @return 每个表及其分数的排名列表
     */
    public List<Map.Entry<String, Integer>> rankTables(List<String> candidates, String queryIntent) {
        // Unlike selectBest, empty or null input gives an empty list here, not null.
        if (candidates == null || candidates.isEmpty()) {
            return Collections.emptyList();
        }

        // Duplicates stay as separate entries, and the sort is stable, so equal scores keep
        // candidate order. Map.entry rejects null keys, so a null name in the list throws
        // NullPointerException.
        return candidates.stream()
            .map(t -> Map.entry(t, score(t, queryIntent)))
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
            .toList();
    }

    // ==================== 内部方法 ====================

    /**
     * 获取表类型基础分。
     */
    private int getBaseScore(String tableName) {
        // Prefixes are compared against the lowercased name, so DWS_Orders counts as dws_.
        String lowerName = tableName.toLowerCase();
        for (Map.Entry<String, Integer> entry : TABLE_TYPE_BASE_SCORES.entrySet()) {
            if (lowerName.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        // Names with no known prefix get the same 50 as dwd_ tables.
        return 50; // 默认基础分
    }

    /**
     * 获取查询意图加成分。
     * 如果表名前缀与查询意图的关键词匹配，加分。
     */
    private int getIntentBonus(String tableName, String queryIntent) {
        // With no intent every table keeps its base score, so dws_ tables lead.
        if (queryIntent == null || queryIntent.isBlank()) {
            return 0;
        }

        String lowerName = tableName.toLowerCase();
        String lowerIntent = queryIntent.toLowerCase();

        // The bonus lifts the table to 20 above the highest base score, applied once on the first
        // keyword found in the intent that pairs with the table's prefix; further matches add nothing.
        for (Map.Entry<String, String> entry : QUERY_INTENT_PREFERRED_TYPE.entrySet()) {
            String keyword = entry.getKey().toLowerCase();
            String preferredType = entry.getValue();

            // 如果意图包含关键词，且表名前缀匹配，加分
            if (lowerIntent.contains(keyword) && lowerName.startsWith(preferredType)) {
                // For a dws_ table this is 80 - 80 + 20 = 20. Because it reads the current map
                // maximum, raising any base score above 80 raises the preferred total with it.
                return Collections.max(TABLE_TYPE_BASE_SCORES.values()) - getBaseScore(tableName) + 20; // 意图加成分
            }
        }

        return 0;
    }

    /**
     * 判断是否为汇总表（dws_ 前缀）。
     */
    public boolean isSummaryTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        return tableName.toLowerCase().startsWith("dws_");
    }

    /**
     * 判断是否为明细表（dwd_ 前缀）。
     */
    public boolean isDetailTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        return tableName.toLowerCase().startsWith("dwd_");
    }

    /**
     * 判断是否为维度表（dim_ 前缀）。
     */
    public boolean isDimensionTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        return tableName.toLowerCase().startsWith("dim_");
    }

    /**
     * 根据表名返回表类型描述。
     */
    public String getTableTypeDescription(String tableName) {
        if (tableName == null) {
            return "未知表";
        }
        // Uses its own copy of the five prefixes rather than reading TABLE_TYPE_BASE_SCORES. Any
        // other name is 普通表.
        String lowerName = tableName.toLowerCase();
        if (lowerName.startsWith("dws_")) {
            return "汇总表";
        } else if (lowerName.startsWith("dwd_")) {
            return "明细表";
        } else if (lowerName.startsWith("dim_")) {
            return "维度表";
        } else if (lowerName.startsWith("ods_")) {
            return "原始表";
        } else if (lowerName.startsWith("tmp_")) {
            return "临时表";
        }
        return "普通表";
    }

    /**
     * 从用户目标中推断查询意图。
     *
     * @param goal 用户目标描述
     * @return 推断的查询意图（聚合/CTR/明细/趋势/null）
     */
    public String inferQueryIntent(String goal) {
        if (goal == null || goal.isBlank()) {
            return null;
        }

        // Groups are tested in a fixed order and the first hit wins. A goal naming both 点击率 and 异常
        // yields CTR, and one naming 统计 and 趋势 yields 聚合.
        String lowerGoal = goal.toLowerCase();

        // 检查聚合/汇总意图
        if (containsAny(lowerGoal, "聚合", "统计", "汇总", "总计", "平均", "合计", "总花费", "总成本", "总曝光", "总点击")) {
            return "聚合";
        }

        // 检查效果/转化意图
        if (containsAny(lowerGoal, "ctr", "cpc", "roi", "点击率", "转化率", "kpi", "效果")) {
            // 效果 is not a key in QUERY_INTENT_PREFERRED_TYPE, but the returned CTR label is, so
            // such goals still earn the dws_ bonus.
            return "CTR";
        }

        // 检查明细/异常意图
        if (containsAny(lowerGoal, "异常", "明细", "每条", "逐条", "详情", "日志", "事件")) {
            return "明细";
        }

        // 检查趋势意图
        if (containsAny(lowerGoal, "趋势", "变化", "增长", "下降", "走势", "时间序列")) {
            // Words such as 变化 or 增长 only take effect through this label, because passed directly
            // as queryIntent they match no bonus keyword.
            return "趋势";
        }

        // A null intent makes score fall back to base scores alone.
        return null;
    }

    /**
     * The caller passes text already lowercased, so only the keywords need lowercasing here.
     * Chinese keywords are unchanged by it.
     */
    private boolean containsAny(String text, String... keywords) {
        for (String keyword : keywords) {
            if (text.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
