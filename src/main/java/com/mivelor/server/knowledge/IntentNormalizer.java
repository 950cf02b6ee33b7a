/*
 * Turns free-form English or Chinese questions into one comparable string and a set of canonical
 * concept keys. normalize runs normalizeForComparison once, then derives tokens, bigram and
 * trigram ngrams, concept keys and an analytical flag from that string, and returns them in a
 * NormalizedIntent record. Aliases go through the same normalizeForComparison before they are
 * compared, so both sides of every match see identical rewriting. The class has no instance
 * fields; the patterns and the alias table are static and are only read after class
 * initialization.
 */
package com.mivelor.server.knowledge;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IntentNormalizer {
    /**
     * Removes English request and politeness phrasing so that "please show me X" and "X" normalize
     * the same; the word boundaries keep it from cutting inside longer words.
     */
    private static final Pattern ENGLISH_FILLER_PATTERN = Pattern.compile(
        "\\b(?:please|pls|can\\s+you|could\\s+you|would\\s+you|show\\s+me|help\\s+me|tell\\s+me|i\\s+want\\s+to|i\\s+need\\s+to|kindly)\\b",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * Chinese question and request words are stripped the same way, but with no word boundaries,
     * so any occurrence is removed, including one inside a longer phrase.
     */
    private static final Pattern CHINESE_FILLER_PATTERN = Pattern.compile(
        "(为什么|为何|怎么会|怎么|如何|请问|帮我|帮忙|看一下|查一下|问一下|一下)",
        Pattern.CASE_INSENSITIVE
    );
    private static final Pattern MULTI_SPACE_PATTERN = Pattern.compile("\\s+");
    /**
     * Whitespace, ASCII punctuation and common full-width CJK punctuation, including the
     * ideographic space U+3000, all collapse to a single space.
     */
    private static final Pattern PUNCTUATION_PATTERN = Pattern.compile("[\\s\\p{Punct}、。〃\u3000！？；：“”‘’（）【】《》]+");
    /**
     * Any "top N", 前N, 前十, 前二十 or literal topn becomes the single marker topn, so "top 10" and
     * "top 20" compare equal.
     */
    private static final Pattern TOP_NUMBER_PATTERN = Pattern.compile(
        "(?:\\btop\\s*\\d+\\b|前\\s*\\d+|前十|前二十|topn)",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * Matches a prefix meaning recent or past, a count in digits or Chinese numerals, and a unit;
     * for example, 最近7天 and 过去三个月 both match.
     */
    private static final Pattern CHINESE_TIME_PERIOD_PATTERN = Pattern.compile(
        "(最近|过去|近)\\s*([一二三四五六七八九十百千万两半\\d]+)\\s*(天|日|周|个?月|年|小时|分钟)"
    );
    /**
     * The count is optional, so "last week" matches as well as "past 30 days".
     */
    private static final Pattern ENGLISH_TIME_PERIOD_PATTERN = Pattern.compile(
        "\\b(last|past|recent|previous)\\s+(\\d+\\s+)?(day|days|week|weeks|month|months|year|years|hour|hours)\\b",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * Tokens are runs of lowercase ASCII letters and digits or runs of Han characters. Other
     * characters, such as accented letters, only separate tokens. Uppercase never appears because
     * the input is already lowercased.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[a-z0-9]+|[\\p{IsHan}]+");

    /**
     * Built once at class load. The LinkedHashMap insertion order fixes the order in which
     * concepts are tested, and so the order of canonicalConcepts.
     */
    private static final Map<String, List<String>> CONCEPT_ALIASES = buildConceptAliases();
    /**
     * If any of these concepts is present, the intent is marked analytical even without an
     * explicit analysis keyword.
     */
    private static final Set<String> ANALYTICAL_CONCEPTS = Set.of(
        "analysis_request", "top_n", "trend", "growth", "growth_top", "risk", "bloat",
        "storage_bloat", "partition_count", "resource_cost", "detail", "breakdown", "anomaly", "failure",
        "hotness", "zombie_table"
    );

    /**
     * Example: "Please show me the top 10 tables" gives raw "the topn table", compact
     * "thetopntable", tokens [the, topn, table], ngrams [the topn, topn table, the topn table],
     * concepts [table, top_n], and analytical true because top_n is analytical. Null input gives
     * original "" and empty or false everywhere else.
     */
    public NormalizedIntent normalize(String value) {
        String rawNormalized = normalizeForComparison(value);
        // Dropping every space lets Chinese aliases match even when the input had spaces between
        // characters; for example, 表 大小 compacts to 表大小.
        String compactNormalized = rawNormalized.replace(" ", "");
        Set<String> tokens = extractTokens(rawNormalized);
        Set<String> ngrams = buildNgrams(tokens);
        Set<String> canonicalConcepts = extractConcepts(rawNormalized, compactNormalized);
        boolean analytical = hasAnalyticalSignals(rawNormalized, canonicalConcepts);
        return new NormalizedIntent(
            value == null ? "" : value,
            rawNormalized,
            compactNormalized,
            tokens,
            ngrams,
            canonicalConcepts,
            analytical
        );
    }

    /**
     * The steps run in this order: English rewrites, the topn marker, Chinese phrase replacements,
     * time windows, fillers, and finally punctuation and space cleanup, so the padding spaces
     * added by earlier replacements are squeezed out. Returns "" for null or blank input.
     */
    public String normalizeForComparison(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        // NFKC folds full-width letters and digits to ASCII before lowercasing, so ＴＯＰ１０ becomes
        // top10. Locale.ROOT avoids locale-specific case rules.
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        // Snake_case and hyphenated terms split into words; for example, storage_bloat becomes
        // "storage bloat".
        normalized = normalized.replace('_', ' ');
        normalized = normalized.replace('-', ' ');
        // Folds plurals and synonyms (job and jobs become task) and rewrites superlative phrases
        // into concept keywords followed by topn. Each rule sees the output of the previous ones.
        normalized = normalized
            .replaceAll("\\btables\\b", "table")
            .replaceAll("\\btable\\s+assets\\b", "table asset")
            .replaceAll("\\btasks\\b", "task")
            .replaceAll("\\bjobs\\b", "task")
            .replaceAll("\\bjob\\b", "task")
            .replaceAll("\\bpartitions\\b", "partition")
            .replaceAll("\\bdetails\\b", "detail")
            .replaceAll("\\bowners\\b", "owner")
            .replaceAll("\\btypes\\b", "type")
            .replaceAll("\\bmost\\s+partitions\\b", "partition count topn")
            .replaceAll("\\bfastest\\s+growing\\b", "growth topn")
            .replaceAll("\\bhighest\\s+growth\\b", "growth topn")
            .replaceAll("\\bresource\\s+consuming\\b", "resource cost")
            .replaceAll("\\bresource\\s+intensive\\b", "resource cost")
            .replaceAll("\\bresource\\s+hungry\\b", "resource cost")
            .replaceAll("\\bcostliest\\b", "resource cost topn")
            .replaceAll("\\bmost\\s+expensive\\b", "resource cost topn");
        // The surrounding spaces keep topn from fusing with adjacent text; for example, 前10张表
        // becomes " topn 张表".
        normalized = TOP_NUMBER_PATTERN.matcher(normalized).replaceAll(" topn ");
        // Maps Chinese superlative and compound phrases to the same English keywords the English
        // rules write, such as "growth topn" for both 增长最快 and "fastest growing".
        normalized = normalized.replace("增长最快", " growth topn ");
        normalized = normalized.replace("增长最高", " growth topn ");
        normalized = normalized.replace("分区数量最多", " partition count topn ");
        normalized = normalized.replace("分区数最多", " partition count topn ");
        normalized = normalized.replace("存储膨胀", " storage bloat ");
        normalized = normalized.replace("资源消耗", " resource cost ");
        normalized = normalized.replace("资源使用", " resource cost ");
        // Covers mixed forms where an English noun is paired with a Chinese verb, or the reverse.
        normalized = normalized.replace("resource 消耗", " resource cost ");
        normalized = normalized.replace("resource 使用", " resource cost ");
        normalized = normalized.replace("资源 consumption", " resource cost ");
        normalized = normalized.replace("资源 usage", " resource cost ");
        normalized = normalized.replace("任务名称", " task name ");
        normalized = normalized.replace("消耗详情", " cost detail ");
        // 时间段归一化：将具体时间如"最近7天"、"last 30 days"等替换为 recentperiod 通配符
        normalized = CHINESE_TIME_PERIOD_PATTERN.matcher(normalized).replaceAll(" recentperiod ");
        normalized = ENGLISH_TIME_PERIOD_PATTERN.matcher(normalized).replaceAll(" recentperiod ");
        // Fillers are replaced with a space rather than deleted, so their removal never joins
        // neighbouring words.
        normalized = ENGLISH_FILLER_PATTERN.matcher(normalized).replaceAll(" ");
        normalized = CHINESE_FILLER_PATTERN.matcher(normalized).replaceAll(" ");
        normalized = PUNCTUATION_PATTERN.matcher(normalized).replaceAll(" ");
        // Collapses the runs of spaces left by the earlier replacements and trims, so equivalent
        // questions yield identical strings.
        normalized = MULTI_SPACE_PATTERN.matcher(normalized).replaceAll(" ").trim();
        return normalized;
    }

    /**
     * A blank intent never matches, even against blank text, although both sides would then be "".
     */
    public boolean matchesExact(NormalizedIntent intent, String text) {
        return !intent.rawNormalized().isBlank() && intent.rawNormalized().equals(normalizeForComparison(text));
    }

    /**
     * Uses the same test extractConcepts applies to each alias: the normalized alias as a
     * substring of the raw form, or its space-free version as a substring of the compact form.
     * Aliases that are null, blank, or consist only of fillers return false.
     */
    public boolean containsAlias(NormalizedIntent intent, String alias) {
        if (alias == null || alias.isBlank()) {
            return false;
        }
        String aliasNormalized = normalizeForComparison(alias);
        if (aliasNormalized.isBlank()) {
            return false;
        }
        String aliasCompact = aliasNormalized.replace(" ", "");
        return intent.rawNormalized().contains(aliasNormalized) || intent.compactNormalized().contains(aliasCompact);
    }

    public boolean hasAnalyticalSignals(NormalizedIntent intent) {
        return hasAnalyticalSignals(intent.rawNormalized(), intent.canonicalConcepts());
    }

    /**
     * Checks keywords first; "analy" and "diagnos" are stems that catch analyze, analysis,
     * diagnose and diagnosis. Otherwise it falls back to the concept set.
     */
    private boolean hasAnalyticalSignals(String rawNormalized, Set<String> concepts) {
        if (!rawNormalized.isBlank()) {
            if (rawNormalized.contains("分析")
                || rawNormalized.contains("统计")
                || rawNormalized.contains("诊断")
                || rawNormalized.contains("归因")
                || rawNormalized.contains("analy")
                || rawNormalized.contains("diagnos")) {
                return true;
            }
        }
        return concepts.stream().anyMatch(ANALYTICAL_CONCEPTS::contains);
    }

    /**
     * The LinkedHashSet keeps first-occurrence order and drops repeats, so "table table size"
     * yields [table, size].
     */
    private Set<String> extractTokens(String rawNormalized) {
        Set<String> tokens = new LinkedHashSet<>();
        Matcher matcher = TOKEN_PATTERN.matcher(rawNormalized);
        while (matcher.find()) {
            String token = matcher.group();
            if (token != null && !token.isBlank()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * Ngrams are built over the deduplicated token order, not the original word sequence: "a b a
     * c" gives tokens [a, b, c] and bigrams "a b" and "b c". Three tokens give two bigrams and one
     * trigram. With fewer than two tokens, both loops run zero times and the result is empty.
     */
    private Set<String> buildNgrams(Set<String> tokens) {
        Set<String> ngrams = new LinkedHashSet<>();
        List<String> ordered = new ArrayList<>(tokens);
        for (int i = 0; i < ordered.size() - 1; i++) {
            ngrams.add(ordered.get(i) + " " + ordered.get(i + 1));
        }
        for (int i = 0; i < ordered.size() - 2; i++) {
            ngrams.add(ordered.get(i) + " " + ordered.get(i + 1) + " " + ordered.get(i + 2));
        }
        return ngrams;
    }

    /**
     * For each concept, the first alias that matches adds the key and the concept's remaining
     * aliases are skipped. Aliases are normalized first, so "top 10" is compared as topn. Matching
     * is plain containment, not word-bounded, so "top" also hits inside topn.
     */
    private Set<String> extractConcepts(String rawNormalized, String compactNormalized) {
        Set<String> concepts = new LinkedHashSet<>();
        for (Map.Entry<String, List<String>> entry : CONCEPT_ALIASES.entrySet()) {
            for (String alias : entry.getValue()) {
                String aliasNormalized = normalizeForComparison(alias);
                if (aliasNormalized.isBlank()) {
                    continue;
                }
                String aliasCompact = aliasNormalized.replace(" ", "");
                if (rawNormalized.contains(aliasNormalized) || compactNormalized.contains(aliasCompact)) {
                    concepts.add(entry.getKey());
                    break;
                }
            }
        }
        // Combined concepts are added after the alias pass, so they also appear when their parts
        // come from separate phrases; for example, 增长 plus 排名 yields growth, top_n and growth_top.
        if (concepts.contains("growth") && concepts.contains("top_n")) {
            concepts.add("growth_top");
        }
        // partition alone is not enough; a count word or the topn marker must also appear in the
        // text.
        if (concepts.contains("partition") && (rawNormalized.contains("count") || rawNormalized.contains("数量") || rawNormalized.contains("个数") || rawNormalized.contains("topn"))) {
            concepts.add("partition_count");
        }
        if (concepts.contains("storage") && concepts.contains("bloat")) {
            concepts.add("storage_bloat");
        }
        // concepts is a set, so adding analysis_request when an alias already added it has no
        // effect.
        if (!rawNormalized.isBlank() && (rawNormalized.contains("分析")
            || rawNormalized.contains("统计")
            || rawNormalized.contains("diagnos")
            || rawNormalized.contains("analy"))) {
            concepts.add("analysis_request");
        }
        return concepts;
    }

    /**
     * Keys are the canonical names returned in canonicalConcepts. The same alias can sit under
     * several keys (空间占用 under storage and space_usage), so one phrase may yield several concepts.
     */
    private static Map<String, List<String>> buildConceptAliases() {
        Map<String, List<String>> aliases = new LinkedHashMap<>();
        aliases.put("analysis_request", List.of("分析", "统计", "诊断", "归因", "analyze", "analyse", "analysis", "diagnose", "diagnosis", "investigate"));
        aliases.put("storage", List.of("存储", "storage", "storage size", "storage usage", "存储占用", "存储大小", "空间占用", "占用存储", "表大小", "存储量", "storage top", "largest table"));
        aliases.put("space_usage", List.of("space usage", "space used", "空间占用", "占用空间"));
        aliases.put("table", List.of("表", "table", "table asset"));
        aliases.put("top_n", List.of("topn", "top", "排名", "排行", "ranking", "largest", "biggest", "most", "最大", "最多", "最高", "top 10", "top 20", "前10", "前十"));
        aliases.put("trend", List.of("趋势", "trend", "trends", "走势"));
        aliases.put("growth", List.of("增长", "growth", "growing", "grow", "increase", "increasing", "上涨"));
        aliases.put("growth_top", List.of("增长最快", "fastest growing", "highest growth", "growth topn"));
        aliases.put("partition", List.of("分区", "partition"));
        aliases.put("partition_count", List.of("分区数", "分区数量", "partition count", "number of partition", "partition count topn", "most partition"));
        aliases.put("risk", List.of("风险", "risk", "risky"));
        aliases.put("bloat", List.of("膨胀", "bloat", "bloated", "膨大"));
        aliases.put("storage_bloat", List.of("存储膨胀", "storage bloat"));
        aliases.put("anomaly", List.of("异常", "anomaly", "abnormal", "spike"));
        aliases.put("breakdown", List.of("拆解", "breakdown", "分布", "按 owner", "按任务类型", "by owner", "by type"));
        aliases.put("task", List.of("任务", "task", "作业"));
        aliases.put("resource_cost", List.of(
            "资源消耗", "资源使用", "resource consumption", "resource usage",
            "resource cost", "resource consuming", "resource intensive",
            "resource hungry", "resource 消耗", "resource 使用",
            "compute cost", "cost", "成本", "扫描成本", "scan cost", "费用", "花费", "耗资源", "task cost"
        ));
        aliases.put("revenue", List.of("收入", "营收", "gmv", "成交额", "交易额", "revenue"));
        aliases.put("drop", List.of("下降", "下滑", "掉了", "回落", "drop", "decline", "decrease"));
        aliases.put("channel", List.of("渠道", "channel"));
        aliases.put("category", List.of("类目", "category"));
        aliases.put("owner", List.of("owner", "所有者", "用户", "使用者"));
        aliases.put("task_type", List.of("任务类型", "作业类型", "task type", "job type"));
        aliases.put("detail", List.of("详情", "明细", "detail", "cost detail", "cost details", "消耗详情", "task name", "任务名称"));
        aliases.put("failure", List.of("失败", "失败率", "failure", "failed", "error", "报错", "失败趋势"));
        aliases.put("hotness", List.of("热表", "热点表", "表热度", "hot table", "访问频繁", "frequently accessed", "高频访问表", "查询最多", "most queried", "使用最多"));
        aliases.put("zombie_table", List.of("僵尸表", "zombie table", "废弃表", "无效表", "unused table"));
        aliases.put("permission", List.of("权限", "授权", "permission", "privilege", "grant"));
        aliases.put("freshness", List.of("新鲜度", "数据滞后", "freshness", "staleness", "lag"));
        aliases.put("schema_metadata", List.of("schema", "结构", "字段", "column", "metadata", "表结构", "数据", "记录", "分区信息"));
        aliases.put("view_request", List.of("查看", "查询", "显示", "列出", "获取", "预览", "show", "list", "get", "display", "view", "describe"));
        // Matches the marker the time-period patterns write, so any recent window maps to
        // recent_period.
        aliases.put("recent_period", List.of("recentperiod"));
        return aliases;
    }

    /**
     * original keeps the unmodified input, or "" for null; the other fields are the normalized
     * forms built by normalize.
     */
    public record NormalizedIntent(
        String original,
        String rawNormalized,
        String compactNormalized,
        Set<String> tokens,
        Set<String> ngrams,
        Set<String> canonicalConcepts,
        boolean analytical
    ) {
        /**
         * Exact key lookup, so callers must pass canonical names such as growth_top, not aliases.
         */
        public boolean hasConcept(String concept) {
            return canonicalConcepts.contains(concept);
        }
    }
}
