/*
 * Turns one user request into a quick routing decision so that simple requests can skip full
 * planning. The possible outcomes are a canned meta answer, lightweight chat, one named skill with
 * ready-made arguments, or NONE with a reason tag. route runs a fixed chain of resolvers, and the
 * first one that returns a non-null decision wins, so the order of the chain decides which route a
 * request gets. The resolvers share keyword tests on the lowercased text, regex tests on the
 * trimmed text, and table-name extraction that can fall back to the active table in AgentContext.
 * Table listing also asks ConnectionService which connections are up. sortSkillDefinitions
 * separately orders skill definitions by the same preferred skill list.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.contract.ToolCapability;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.service.ConnectionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * The only instance state is the connection service; every other field is a static constant. A
 * decision therefore depends only on the goal text, the passed context and the connection list at
 * call time.
 */
@Component
public class FastRequestRouter {

    /**
     * NONE means no fast path applies. The three middle kinds are the ones isMetaRoute groups,
     * LIGHTWEIGHT_CHAT has its own check, and DIRECT_SKILL carries a skill name plus arguments.
     */
    public enum FastRouteKind {
        NONE,
        CAPABILITY_OVERVIEW,
        USAGE_GUIDE,
        SKILL_LIST,
        LIGHTWEIGHT_CHAT,
        DIRECT_SKILL
    }

    /**
     * An immutable routing result built only through the static factories. skillName, args,
     * routeCategory and requiredCapabilities are filled in according to the kind.
     */
    public static final class FastRouteDecision {
        private final FastRouteKind kind;
        private final String reason;
        private final String skillName;
        private final Map<String, Object> args;
        private final String routeCategory;
        private final Set<ToolCapability> requiredCapabilities;

        private FastRouteDecision(
                FastRouteKind kind,
                String reason,
                String skillName,
                Map<String, Object> args,
                String routeCategory,
                Set<ToolCapability> requiredCapabilities) {
            this.kind = kind;
            this.reason = reason;
            this.skillName = skillName;
            // The argument map is copied into a LinkedHashMap so that later changes to the
            // caller's map are not seen and insertion order is kept. A null map becomes an empty
            // map.
            this.args = args != null ? Collections.unmodifiableMap(new LinkedHashMap<>(args)) : Collections.emptyMap();
            this.routeCategory = routeCategory;
            // Empty or null sets are handled before the copy because EnumSet.copyOf throws
            // IllegalArgumentException for an empty collection that is not itself an EnumSet.
            this.requiredCapabilities = requiredCapabilities == null || requiredCapabilities.isEmpty()
                    ? Collections.emptySet()
                    : Collections.unmodifiableSet(EnumSet.copyOf(requiredCapabilities));
        }

        public static FastRouteDecision none(String reason) {
            // Used for every declined route. The reason string, for example "multi_line_input", is
            // the only payload, and routeCategory stays null.
            return new FastRouteDecision(FastRouteKind.NONE, reason, null, Collections.emptyMap(), null, Set.of());
        }

        /**
         * The kind is stored as given and is not checked against the meta kinds; callers in this
         * class pass only SKILL_LIST, USAGE_GUIDE or CAPABILITY_OVERVIEW.
         */
        public static FastRouteDecision meta(FastRouteKind kind, String reason) {
            return new FastRouteDecision(kind, reason, null, Collections.emptyMap(), null, Set.of());
        }

        public static FastRouteDecision lightweightChat(String reason) {
            return new FastRouteDecision(FastRouteKind.LIGHTWEIGHT_CHAT, reason, null, Collections.emptyMap(), "lightweight_chat", Set.of());
        }

        /**
         * The required capabilities come from the skill name alone. A name missing from
         * resolveCapabilitiesForSkill yields an empty set, and the constructor stores that as an
         * unmodifiable empty set.
         */
        public static FastRouteDecision directSkill(String skillName, Map<String, Object> args, String reason) {
            return new FastRouteDecision(
                    FastRouteKind.DIRECT_SKILL,
                    reason,
                    skillName,
                    args,
                    "direct_skill",
                    resolveCapabilitiesForSkill(skillName));
        }

        public FastRouteKind getKind() {
            return kind;
        }

        public String getReason() {
            return reason;
        }

        public String getSkillName() {
            return skillName;
        }

        public Map<String, Object> getArgs() {
            return args;
        }

        public String getRouteCategory() {
            return routeCategory;
        }

        public Set<ToolCapability> getRequiredCapabilities() {
            return requiredCapabilities;
        }

        /**
         * True for the three canned-answer kinds only; lightweight chat and direct skill routes
         * have their own predicates.
         */
        public boolean isMetaRoute() {
            return kind == FastRouteKind.CAPABILITY_OVERVIEW
                    || kind == FastRouteKind.USAGE_GUIDE
                    || kind == FastRouteKind.SKILL_LIST;
        }

        public boolean isLightweightChatRoute() {
            return kind == FastRouteKind.LIGHTWEIGHT_CHAT;
        }

        public boolean isDirectSkillRoute() {
            return kind == FastRouteKind.DIRECT_SKILL;
        }

        /**
         * Maps each known skill name to exactly one capability. Several schema-style skills,
         * including addTableRelation, share SCHEMA_READ. A null or unlisted name, such as a
         * misspelled skill, gives an empty set.
         */
        private static Set<ToolCapability> resolveCapabilitiesForSkill(String skillName) {
            if (skillName == null) {
                return Set.of();
            }
            return switch (skillName) {
                case "listProjects" -> Set.of(ToolCapability.CATALOG_LIST_PROJECTS);
                case "listTables" -> Set.of(ToolCapability.CATALOG_LIST_TABLES);
                case "getTableSchema", "getMultiTableSchema", "getTableStatistics", "getTableRelations", "addTableRelation" -> Set.of(ToolCapability.SCHEMA_READ);
                case "getTablePartitions" -> Set.of(ToolCapability.PARTITION_INSPECT);
                case "executeQuery" -> Set.of(ToolCapability.SQL_EXECUTE_READONLY);
                case "addPartition" -> Set.of(ToolCapability.SQL_EXECUTE_WRITE);
                case "searchSqlKnowledge" -> Set.of(ToolCapability.SQL_SNIPPET_SEARCH);
                case "executeSqlSnippet" -> Set.of(ToolCapability.SQL_SNIPPET_EXECUTE);
                case "generateSQL" -> Set.of(ToolCapability.SQL_GENERATE);
                case "generateChart" -> Set.of(ToolCapability.ARTIFACT_CHART_WRITE);
                case "saveReport" -> Set.of(ToolCapability.ARTIFACT_REPORT_WRITE);
                case "finish" -> Set.of(ToolCapability.RUN_FINISH);
                default -> Set.of();
            };
        }
    }

    /**
     * Matched against the lowercased text. The text needs an assistant-directed ability phrase,
     * then a data topic, then a question word, in that order; for example "你能做sql查询吗" matches.
     */
    private static final Pattern FEATURE_SUPPORT_QUESTION_PATTERN = Pattern.compile(
            "你(?:能|会|支持|可以).*(sql|查询|分析|图表|报告|表结构|schema|分区|统计|知识库).*(吗|么|哪些|什么|是否)");

    /**
     * Relative time phrases signal a filtered, concrete task. The preview and aggregate routes
     * decline when this matches, and the meta and chat checks treat a match as concrete context.
     */
    private static final Pattern RELATIVE_TIME_CUE_PATTERN = Pattern.compile(
            "(最近\\d+[天日周月年]|近\\d+[天日周月年]|今天|昨天|本周|本月|近7天|近30天)");
    /**
     * There are two alternatives. The first is a "help me / give me" phrase followed within 12
     * characters by a task verb. The second is the whole input starting with an optional polite
     * word and then a task verb.
     */
    private static final Pattern DIRECT_TASK_REQUEST_PATTERN = Pattern.compile(
            "(帮我|请帮我|给我|请给我).{0,12}(写|生成|查询|分析|统计|执行|画|做|返回|输出|列出)|^(?:请|麻烦)?(?:写|生成|查询|分析|统计|执行|画|列出|查看|返回|输出)");
    /**
     * Matches snake_case-like tokens: a letter, then an underscore, then at least two more word
     * characters. For example "ods_orders" matches but "a_b" does not, because only one character
     * follows the underscore.
     */
    private static final Pattern STRUCTURED_TOKEN_PATTERN = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9]*_[a-zA-Z0-9_]{2,}\\b");
    /**
     * Captures an identifier of up to three dot-separated parts, such as proj.db.orders, written
     * directly before the character for "table", with optional spaces in between.
     */
    private static final Pattern TABLE_NAME_BEFORE_CJK_TABLE_PATTERN = Pattern.compile(
            "\\b([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*){0,2})\\s*表",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern TABLE_NAME_BEFORE_EN_TABLE_PATTERN = Pattern.compile(
            "\\b([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*){0,2})\\s+table\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * The "table X" order of an English mention. extractLikelyTableNames applies this pattern only
     * when a data keyword or a single aggregation cue is present.
     */
    private static final Pattern TABLE_NAME_AFTER_EN_TABLE_PATTERN = Pattern.compile(
            "\\btable\\s+([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*){0,2})\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures X in "for X", "from X" or "in X". Because these prepositions are common words,
     * extractLikelyTableNames gates this pattern the same way as the "table X" pattern.
     */
    private static final Pattern EN_CONTEXTUAL_IDENTIFIER_PATTERN = Pattern.compile(
            "\\b(?:for|from|in)\\s+([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z][a-zA-Z0-9_]*){0,2})\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Accepts forms such as "前 20 条", "top 5" and "limit 50 rows". At most three digits are
     * captured, and the unit word is optional.
     */
    private static final Pattern PREVIEW_LIMIT_PATTERN = Pattern.compile(
            "(?:前\\s*|top\\s*|limit\\s*)(\\d{1,3})\\s*(?:条|行|rows?)?",
            Pattern.CASE_INSENSITIVE);
    /**
     * The lookarounds stop a match from starting or ending inside a longer identifier. For
     * example, "amount 列" captures amount.
     */
    private static final Pattern COLUMN_WITH_SUFFIX_PATTERN = Pattern.compile(
            "(?<![a-zA-Z0-9_])([a-zA-Z][a-zA-Z0-9_]*)\\s*(?:列|字段|column|field)(?![a-zA-Z0-9_])",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures a list of two or more names separated by an ASCII comma, a full-width comma or 、,
     * followed by a column word, as in "id, name 字段". collectDelimitedIdentifiers splits the list
     * later.
     */
    private static final Pattern COLUMN_LIST_WITH_SUFFIX_PATTERN = Pattern.compile(
            "(?<![a-zA-Z0-9_])([a-zA-Z][a-zA-Z0-9_]*(?:\\s*[,，、]\\s*[a-zA-Z][a-zA-Z0-9_]*)+)\\s*(?:列|字段|columns?|fields?)(?![a-zA-Z0-9_])",
            Pattern.CASE_INSENSITIVE);
    /**
     * The English form with the cue first, as in "columns id, name". At least two names are
     * needed, just as in the suffix-list form.
     */
    private static final Pattern COLUMN_LIST_AFTER_EN_CUE_PATTERN = Pattern.compile(
            "(?<![a-zA-Z0-9_])(?:columns?|fields?)\\s+([a-zA-Z][a-zA-Z0-9_]*(?:\\s*[,，、]\\s*[a-zA-Z][a-zA-Z0-9_]*)+)(?![a-zA-Z0-9_])",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern COUNT_DISTINCT_CUE_PATTERN = Pattern.compile("\\b(?:count\\s+distinct|distinct\\s+count)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * The word boundaries keep words such as "summary" from counting as a SUM cue.
     */
    private static final Pattern SUM_CUE_PATTERN = Pattern.compile("\\bsum\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern AVG_CUE_PATTERN = Pattern.compile("\\b(?:avg|average|mean)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern MAX_CUE_PATTERN = Pattern.compile("\\b(?:max|maximum)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern MIN_CUE_PATTERN = Pattern.compile("\\b(?:min|minimum)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Recognises an explicit snippet reference such as "snippet: daily_gmv" or "SQL片段#xxx". The
     * captured id may hold ASCII word characters, characters in the listed CJK range, underscores
     * and hyphens. A quote mark right after the cue ends the match with no id.
     */
    private static final Pattern EXPLICIT_SNIPPET_PATTERN = Pattern.compile(
            "(?i)(?:执行\\s*)?(?:\\bsnippet\\b|SQL\\s*片段)\\s*[:：#]?\\s*([\\w\\u4e00-\\u9fa5_-]+)");
    /**
     * A search verb directly followed, with optional spaces and an optional "SQL", by a snippet
     * word. When this matches, the execution route steps aside for the search route.
     */
    private static final Pattern SNIPPET_SEARCH_INTENT_PATTERN = Pattern.compile(
            "(?i)(?:查找|搜索|找|search|look\\s*for|find)\\s*(?:SQL\\s*)?(?:片段|snippet)");
    /**
     * Reads the requested result count, for example "前3个" or "top 5 results". At most two digits
     * are captured, and extractRequestedTopK clamps the value.
     */
    private static final Pattern SNIPPET_SEARCH_TOP_K_PATTERN = Pattern.compile(
            "(?:前|top\\s*|最相关的\\s*)(\\d{1,2})\\s*(?:个|条|titles?|results?|片段)?",
            Pattern.CASE_INSENSITIVE);
    /**
     * The lazy capture returns the text inside the first quoted run. Opening and closing
     * characters come from the same mixed set, so the pair does not have to match exactly.
     */
    private static final Pattern QUOTED_QUERY_PATTERN = Pattern.compile(
            "[“\"\'`【](.+?)[”\"\'`】]");
    private static final Pattern LIST_PROJECTS_CUE_PATTERN = Pattern.compile(
            "(?:当前\\s*(?:连了|连接了)?\\s*哪些\\s*(?:maxcompute\\s*)?项目"
                    + "|列出\\s*(?:所有)?\\s*(?:已连接的)?\\s*(?:maxcompute\\s*)?项目"
                    + "|可用的\\s*(?:maxcompute\\s*)?项目"
                    + "|available\\s+projects|list\\s+projects)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Captures the word after "使用" or "请使用", for example "使用 listTables 技能" gives listTables. The
     * skill suffix is optional.
     */
    private static final Pattern EXPLICIT_SKILL_REQUEST_PATTERN = Pattern.compile(
            "(?:请使用|使用)\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*(?:skill|技能)?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Generic words that the table patterns would otherwise capture. For example, in "show preview
     * table" the before-"table" pattern captures "preview", and this list drops it.
     */
    private static final Set<String> IDENTIFIER_STOPWORDS = Set.of(
            "this", "that", "table", "tables", "schema", "column", "columns", "field", "fields",
            "partition", "partitions", "project", "projects", "preview", "sample", "samples", "row", "rows",
            "data", "stats", "statistics", "count", "record", "records", "list", "show"
    );
    /**
     * Aggregation and filler words that column patterns can pick up. For example, "sum of amount"
     * must not yield "sum" as a column.
     */
    private static final Set<String> COLUMN_IDENTIFIER_STOPWORDS = Set.of(
            "sum", "avg", "average", "mean", "max", "maximum", "min", "minimum", "count", "distinct",
            "table", "tables", "column", "columns", "field", "fields", "row", "rows", "record", "records",
            "data", "stats", "statistics", "show", "preview", "sample", "samples", "from", "in", "of"
    );

    /**
     * This list serves two purposes. It is the sort key for sortSkillDefinitions, and it is the
     * allow-list for explicit skill requests. generateSQL and finish have capabilities but are not
     * listed, so they cannot be requested by name here and sort after the listed skills.
     */
    private static final List<String> PREFERRED_SKILL_ORDER = List.of(
            "listProjects",
            "listTables",
            "getTableSchema",
            "getMultiTableSchema",
            "getTablePartitions",
            "getTableStatistics",
            "addPartition",
            "executeQuery",
            "searchSqlKnowledge",
            "executeSqlSnippet",
            "generateChart",
            "saveReport"
    );

    /**
     * May be null; listActiveConnections then reports no connections, and project resolution for
     * table listing cannot resolve.
     */
    private final ConnectionService connectionService;

    public FastRequestRouter(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    /**
     * Never returns null. Text checks run on the trimmed input and keyword checks on its
     * lowercased copy. For example, "orders 表分区的行数" skips the partition route because of its
     * row-count cue and ends in the statistics route as getTableStatistics with table orders.
     */
    public FastRouteDecision route(String goal, AgentContext context) {
        if (goal == null || goal.isBlank()) {
            return FastRouteDecision.none("blank_goal");
        }
        String normalized = goal.trim();
        // Runs after the trim, so a trailing newline alone does not decline the request; only line
        // breaks inside the text do.
        if (normalized.contains("\n") || normalized.contains("\r")) {
            return FastRouteDecision.none("multi_line_input");
        }

        String lower = normalized.toLowerCase(Locale.ROOT);
        // Checked before anything else, so a message that refers back to an earlier answer or
        // disputes it never takes a fast path.
        if (containsFollowUpCue(lower)) {
            return FastRouteDecision.none("follow_up_or_correction_detected");
        }

        FastRouteDecision metaDecision = resolveMetaRoute(normalized, lower);
        if (metaDecision != null) {
            return metaDecision;
        }

        FastRouteDecision lightweightChatDecision = resolveLightweightChatRoute(normalized, lower);
        if (lightweightChatDecision != null) {
            return lightweightChatDecision;
        }

        // Literal read-only SQL is tried before the generic SQL-writing cue. An input that carries
        // a runnable statement executes it, while other SQL-writing requests fall through to NONE.
        FastRouteDecision explicitSqlDecision = resolveExplicitSqlRoute(normalized, lower);
        if (explicitSqlDecision != null) {
            return explicitSqlDecision;
        }

        if (containsSqlGenerationCue(lower)) {
            return FastRouteDecision.none("sql_generation_request");
        }

        // Multi-step requests are declined before any single-skill resolver can claim only their
        // first step. resolveExplicitSqlRoute also applies this check on its own, since it runs
        // before this line.
        if (containsCompositeUnsupportedCue(lower)) {
            return FastRouteDecision.none("composite_or_multi_intent_request");
        }

        // The data routes run in this order: schema, preview, partitions, statistics, column
        // aggregate, projects or tables, snippet, search and explicit skill. Each resolver has
        // negative cues that hand overlapping wording to a later one.
        FastRouteDecision schemaDecision = resolveSchemaRoute(normalized, lower, context);
        if (schemaDecision != null) {
            return schemaDecision;
        }

        FastRouteDecision previewDecision = resolvePreviewRoute(normalized, lower, context);
        if (previewDecision != null) {
            return previewDecision;
        }

        FastRouteDecision partitionsDecision = resolvePartitionsRoute(normalized, lower, context);
        if (partitionsDecision != null) {
            return partitionsDecision;
        }

        FastRouteDecision statsDecision = resolveStatisticsRoute(normalized, lower, context);
        if (statsDecision != null) {
            return statsDecision;
        }

        FastRouteDecision columnAggregateDecision = resolveSimpleColumnAggregateRoute(normalized, lower, context);
        if (columnAggregateDecision != null) {
            return columnAggregateDecision;
        }

        FastRouteDecision projectsOrTablesDecision = resolveProjectsOrTablesRoute(normalized, lower, context);
        if (projectsOrTablesDecision != null) {
            return projectsOrTablesDecision;
        }

        FastRouteDecision snippetDecision = resolveSnippetExecutionRoute(normalized, lower);
        if (snippetDecision != null) {
            return snippetDecision;
        }

        FastRouteDecision searchDecision = resolveSqlKnowledgeSearchRoute(normalized, lower);
        if (searchDecision != null) {
            return searchDecision;
        }

        FastRouteDecision explicitSkillDecision = resolveExplicitSkillRoute(normalized, lower);
        if (explicitSkillDecision != null) {
            return explicitSkillDecision;
        }

        return FastRouteDecision.none("no_fast_route_match");
    }

    /**
     * The list is copied, never sorted in place. Names in the preferred list come first in list
     * order, and the rest follow alphabetically, case-insensitively. For example, [saveReport,
     * zeta, listTables, alpha] becomes [listTables, saveReport, alpha, zeta]. Because the sort is
     * stable, definitions with equal names keep their input order.
     */
    public List<Map<String, Object>> sortSkillDefinitions(List<Map<String, Object>> definitions) {
        if (definitions == null || definitions.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> sorted = new ArrayList<>(definitions);
        // Rebuilds the name-to-index map on every call. Unknown names fall back to
        // Integer.MAX_VALUE, which places them after every listed skill.
        Map<String, Integer> preferredOrder = new LinkedHashMap<>();
        for (int i = 0; i < PREFERRED_SKILL_ORDER.size(); i++) {
            preferredOrder.put(PREFERRED_SKILL_ORDER.get(i), i);
        }

        // The skill name is read from a nested function map or a top-level name. A definition
        // without a name sorts as "", first among the unlisted entries.
        sorted.sort(Comparator
                .comparingInt((Map<String, Object> definition) -> preferredOrder.getOrDefault(extractSkillName(definition), Integer.MAX_VALUE))
                .thenComparing(definition -> extractSkillName(definition).toLowerCase(Locale.ROOT)));
        return sorted;
    }

    /**
     * Any of five cue groups makes the request a meta candidate. The request is then handed back,
     * by returning null, when it looks like a real task. Among the kinds, skill list wins over
     * usage guide, which wins over capability overview; self-introduction and feature-support
     * questions end as capability overview.
     */
    private FastRouteDecision resolveMetaRoute(String normalized, String lower) {
        boolean selfIntroCue = containsAny(lower,
                "介绍一下你自己",
                "介绍下你自己",
                "自我介绍",
                "你是谁",
                "你是做什么的");
        boolean capabilityOverviewCue = containsAny(lower,
                "你可以做什么",
                "你能做什么",
                "你会什么",
                "你支持什么",
                "你支持哪些",
                "支持哪些能力",
                "有哪些能力",
                "有什么能力",
                "有哪些功能",
                "有什么功能",
                "能力和功能",
                "能力边界",
                "能帮我做什么",
                "可以帮我做什么");
        boolean usageCue = containsAny(lower,
                "怎么用你",
                "如何用你",
                "怎么使用你",
                "如何使用你",
                "怎么开始用",
                "如何开始用",
                "怎么上手",
                "如何上手",
                "使用说明",
                "help",
                "帮助",
                "how can i use you",
                "how do i use you");
        boolean skillListCue = containsAny(lower,
                "有哪些skill",
                "有什么skill",
                "哪些skill",
                "skill 列表",
                "skill列表",
                "有哪些方法可以调用",
                "可以调用哪些方法",
                "有哪些工具",
                "哪些工具可以调用",
                "what skills do you have",
                "what tools can you call",
                "what functions can you call",
                "what tools/functions can you call",
                "what methods can you call",
                "what api can you call");
        boolean featureSupportCue = FEATURE_SUPPORT_QUESTION_PATTERN.matcher(lower).find();

        boolean metaCue = selfIntroCue || capabilityOverviewCue || usageCue || skillListCue || featureSupportCue;
        if (!metaCue) {
            return null;
        }

        // A task verb or an output constraint blocks the meta route only when the text is not a
        // pure capability question. A task verb combined with concrete context always blocks. For
        // example, "你可以做什么？" has no task verb and no concrete context, so it yields
        // CAPABILITY_OVERVIEW.
        boolean pureCapabilityQuestion = isPureCapabilityQuestion(normalized, lower);
        boolean directTaskRequest = DIRECT_TASK_REQUEST_PATTERN.matcher(normalized).find();
        boolean artifactConstraintCue = containsAny(lower,
                "输出字段", "返回结果", "where 条件", "join 条件", "cte", "sql语句");
        // Concrete context means a snake_case token, a relative time phrase, or a reference to the
        // current table or project, any of which points to real data.
        boolean concreteContextCue = !extractStructuredTokens(normalized).isEmpty()
                || RELATIVE_TIME_CUE_PATTERN.matcher(normalized).find()
                || containsAny(lower, "当前表", "这张表", "该表", "这个项目");
        if ((directTaskRequest || artifactConstraintCue) && !pureCapabilityQuestion) {
            return null;
        }
        if (concreteContextCue && directTaskRequest) {
            return null;
        }

        if (skillListCue) {
            return FastRouteDecision.meta(FastRouteKind.SKILL_LIST, "skill_list_prompt");
        }
        if (usageCue) {
            return FastRouteDecision.meta(FastRouteKind.USAGE_GUIDE, "usage_guide_prompt");
        }
        return FastRouteDecision.meta(FastRouteKind.CAPABILITY_OVERVIEW, "capability_overview_prompt");
    }

    /**
     * The decision itself is fixed; all of the judgement sits in isLightweightChatCandidate.
     */
    private FastRouteDecision resolveLightweightChatRoute(String normalized, String lower) {
        if (!isLightweightChatCandidate(normalized, lower)) {
            return null;
        }
        return FastRouteDecision.lightweightChat("lightweight_concept_explanation_prompt");
    }

    /**
     * Yields executeQuery only when three conditions hold: ExplicitSqlExecutionDetector extracts
     * non-blank SQL, it reports read-only execution intent, and it does not call the SQL mutating.
     * The extracted SQL is passed on as is.
     */
    private FastRouteDecision resolveExplicitSqlRoute(String normalized, String lower) {
        if (containsCompositeUnsupportedCue(lower)) {
            return null;
        }
        String explicitSql = ExplicitSqlExecutionDetector.extractExplicitSql(normalized);
        if (explicitSql == null || explicitSql.isBlank()) {
            return null;
        }
        if (!ExplicitSqlExecutionDetector.hasExplicitReadOnlyExecutionIntent(normalized)
                || ExplicitSqlExecutionDetector.isMutatingSql(explicitSql)) {
            return null;
        }
        return FastRouteDecision.directSkill("executeQuery", Map.of("sql", explicitSql), "explicit_read_only_sql");
    }

    /**
     * Gated on schema or column keywords. Table names come from the text, minus names the text
     * uses as columns, and the active table is used only if no name is found. For example,
     * "orders_fact 表和 users_dim 表的表结构" yields getMultiTableSchema with tables
     * "orders_fact,users_dim" because "和" is a multi-table cue.
     */
    private FastRouteDecision resolveSchemaRoute(String normalized, String lower, AgentContext context) {
        if (!containsAny(lower, "表结构", "表的结构", "结构信息", "schema", "table structure", "字段", "field", "fields", "column", "columns")) {
            return null;
        }

        Set<String> tokens = extractLikelyTableNames(normalized, lower);
        // Example: "orders 表 amount_total 字段" yields the names orders and amount_total.
        // amount_total is also a column reference, so it is removed and orders remains. If the
        // filter would remove every name, the unfiltered set is kept.
        Set<String> filteredTokens = filterSchemaTableCandidates(tokens, normalized);
        if (!filteredTokens.isEmpty()) {
            tokens = filteredTokens;
        }
        if (tokens.isEmpty()) {
            String activeTable = resolveActiveTableReference(lower, context);
            if (activeTable == null) {
                return null;
            }
            // Lowercased to match the extracted names, which are already lowercase.
            tokens = Set.of(activeTable.toLowerCase(Locale.ROOT));
        }

        List<String> names = new ArrayList<>(tokens);
        // Two or more names without a multi-table cue fall back to a single-table lookup of the
        // name that appears first in the text.
        if (names.size() >= 2 && hasMultiTableCue(normalized, lower)) {
            return FastRouteDecision.directSkill(
                    "getMultiTableSchema",
                    Map.of("tables", String.join(",", names)),
                    "multi_table_schema_request");
        }

        return FastRouteDecision.directSkill(
                "getTableSchema",
                Map.of("table", names.get(0)),
                "single_table_schema_request");
    }

    /**
     * Declines on partition words, ranking words, time cues and filter or analysis words, which
     * leaves plain "show me some rows" requests. Because "top" is among the ranking words, a limit
     * written as "top N" always declines here. For example, "orders 表前 20 条" yields SELECT * FROM
     * orders LIMIT 20.
     */
    private FastRouteDecision resolvePreviewRoute(String normalized, String lower, AgentContext context) {
        if (containsAny(lower, "分区", "partitions", "partition")) {
            return null;
        }

        boolean explicitPreviewCue = containsAny(lower,
                "数据样例", "样例数据", "示例数据", "数据样本", "样本数据",
                "预览数据", "预览一下",
                "preview data", "preview rows", "sample data", "sample rows",
                "show sample", "show preview", "preview table")
                || lower.contains("前几条")
                || lower.contains("前几行")
                || PREVIEW_LIMIT_PATTERN.matcher(normalized).find();
        if (!explicitPreviewCue) {
            return null;
        }
        if (containsAny(lower, "最高", "最低", "最多", "最少", "最大", "最小",
                "排名", "排序", "top", "排名前", "排行")) {
            return null;
        }

        if (RELATIVE_TIME_CUE_PATTERN.matcher(normalized).find()
                || containsAny(lower, "where", "group by", "order by", "join", "cte", "条件",
                "过滤", "筛选", "聚合", "分组", "排序", "统计", "分析", "分布", "趋势", "异常", "归因", "结论")) {
            return null;
        }

        // The table comes from the first name found in the text, or from the context's active
        // table when the text refers to the current table.
        String tableName = resolveSingleTableName(normalized, lower, context);
        if (tableName == null) {
            return null;
        }

        int limit = extractPreviewLimit(normalized);
        String sql = "SELECT * FROM " + tableName + " LIMIT " + limit;
        return FastRouteDecision.directSkill("executeQuery", Map.of("sql", sql), "table_preview_request");
    }

    /**
     * Requests about size or row counts are left to the statistics route. A count-only request
     * sends mode=countOnly and no limit; otherwise a limit taken from "N个" is sent as a string, if
     * one is present.
     */
    private FastRouteDecision resolvePartitionsRoute(String normalized, String lower, AgentContext context) {
        if (!containsAny(lower, "分区", "partitions", "partition")) {
            return null;
        }
        if (containsAny(lower, "统计信息", "行数", "表大小", "表的大小", "数据大小", "数据量大小",
                "记录数", "总条数", "数据量", "多少条数据", "多少条记录", "多少行",
                "总行数", "有多少条数据", "有多少条记录",
                "stats", "statistics", "row count", "how many rows", "how many records",
                "table stats", "record count", "table size")) {
            return null;
        }

        String tableName = resolveSingleTableName(normalized, lower, context);
        if (tableName == null) {
            return null;
        }

        Integer limit = extractPartitionLimit(normalized, lower);
        boolean countOnly = containsAny(lower, "多少分区", "多少个分区", "分区数量", "有多少分区",
                "how many partitions", "partition count");

        Map<String, Object> args = new java.util.LinkedHashMap<>();
        args.put("table", tableName);
        if (countOnly) {
            args.put("mode", "countOnly");
        } else if (limit != null) {
            args.put("limit", String.valueOf(limit));
        }
        return FastRouteDecision.directSkill("getTablePartitions", args, "table_partitions_request");
    }

    private Integer extractPartitionLimit(String normalized, String lower) {
        // Searches the whole text for a number followed by "个", with or without "前". For example,
        // "前 5 个分区" gives 5, "0个" is raised to 1, and values above 1000 are capped at 1000. Digits
        // too long for an int fail to parse, and the method returns null.
        Pattern limitPattern = Pattern.compile("(?:前)?(\\d+)\\s*个");
        Matcher matcher = limitPattern.matcher(normalized);
        if (matcher.find()) {
            try {
                int limit = Integer.parseInt(matcher.group(1));
                return Math.min(Math.max(1, limit), 1000);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Two paths lead here. Without an explicit statistics cue, the request needs a row-count cue.
     * Then, if a computation verb is present and a table resolves, a COUNT(*) query runs;
     * otherwise the request falls through to getTableStatistics. For example, "统计 orders 表的行数"
     * yields SELECT COUNT(*) AS total_rows FROM orders.
     */
    private FastRouteDecision resolveStatisticsRoute(String normalized, String lower, AgentContext context) {
        if (!containsAny(lower, "统计信息", "表大小", "表的大小", "数据大小", "数据量大小",
                "stats", "statistics", "table stats", "table size")) {
            boolean hasRowCountCue = containsRowCountCue(lower);
            if (!hasRowCountCue) {
                return null;
            }
            if (containsAny(lower, "计算", "查询", "统计", "count")) {
                String tableName = resolveSingleTableName(normalized, lower, context);
                if (tableName != null) {
                    String sql = "SELECT COUNT(*) AS total_rows FROM " + tableName;
                    return FastRouteDecision.directSkill("executeQuery", Map.of("sql", sql), "row_count_query_request");
                }
            }
        }

        // Reached with an explicit statistics cue, or with a row-count cue that did not produce
        // the COUNT query. The table lookup repeats the one above and gives the same answer.
        String tableName = resolveSingleTableName(normalized, lower, context);
        if (tableName == null) {
            return null;
        }
        return FastRouteDecision.directSkill("getTableStatistics", Map.of("table", tableName), "table_statistics_request");
    }

    private boolean containsRowCountCue(String lower) {
        if (containsAny(lower, "记录数", "总条数", "数据量", "多少条数据", "多少条记录",
                "有多少条数据", "有多少条记录", "row count", "how many rows", "how many records", "record count")) {
            return true;
        }
        // "行数" immediately followed by "据" reads as "row data" rather than "row count", so that
        // hit is skipped and the later keywords are still tried. For example, "查看前几行数据" returns
        // false. The offset is idx + 2 because the keyword is two characters long.
        for (String kw : new String[]{"行数", "多少行", "总行数"}) {
            int idx = lower.indexOf(kw);
            if (idx >= 0) {
                if ("行数".equals(kw) && idx + 2 < lower.length() && lower.charAt(idx + 2) == '据') {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Needs exactly one aggregation kind, no filtering or grouping words, one table and one
     * column. For example, "sum of amount in orders table" yields SELECT SUM(amount) AS sum_amount
     * FROM orders.
     */
    private FastRouteDecision resolveSimpleColumnAggregateRoute(String normalized, String lower, AgentContext context) {
        SimpleAggregationKind aggregationKind = resolveSimpleAggregationKind(lower);
        if (aggregationKind == null) {
            return null;
        }

        // Words for conditions, grouping, ordering, per-item breakdowns and time ranges mean the
        // query needs more than a single aggregate over the whole table, so the request is left to
        // the full agent.
        if (RELATIVE_TIME_CUE_PATTERN.matcher(normalized).find()
                || containsAny(lower, "where", "group by", "order by", "join", "having", "union", "cte",
                "条件", "过滤", "筛选", "聚合", "分组", "排序", "分布", "趋势", "占比", "top",
                "各", "每个", "分别")) {
            return null;
        }

        String tableName = resolveSingleTableName(normalized, lower, context);
        if (tableName == null) {
            return null;
        }

        String columnName = resolveSingleColumnName(normalized, tableName);
        if (columnName == null) {
            return null;
        }

        return FastRouteDecision.directSkill(
                "executeQuery",
                Map.of("sql", buildSimpleColumnAggregateSql(tableName, columnName, aggregationKind)),
                "simple_column_aggregate_request");
    }

    /**
     * A current-project question and a list-projects question both give listProjects. Table
     * listing is gated by analytic words and needs a resolved project scope; an ambiguous scope is
     * downgraded to listProjects, and an unresolved scope returns null.
     */
    private FastRouteDecision resolveProjectsOrTablesRoute(String normalized, String lower, AgentContext context) {
        boolean currentProjectCue = containsAny(lower,
                "默认正在分析哪个项目", "默认正在分析哪个", "默认分析哪个项目", "默认分析哪个",
                "当前正在分析哪个项目", "当前分析哪个项目", "当前项目是哪个",
                "current project", "active project");
        boolean listProjectsCue = containsAny(lower,
                "哪些项目", "当前连了哪些项目", "当前连接了哪些项目", "可用的项目", "所有可用的项目", "列出所有项目", "项目列表",
                "列出当前连接的", "列出当前连的", "列出已连接的", "列出连接的", "列出所有连接")
                || LIST_PROJECTS_CUE_PATTERN.matcher(normalized).find();
        boolean listTablesCue = containsAny(lower,
                "哪些表", "可查的表", "可用的表", "所有表", "所有可用的表",
                "列出表", "列出所有表", "列出可用的表", "列出当前项目的表",
                "list tables", "what tables can i query", "available tables");

        if (!listProjectsCue && !currentProjectCue) {
            if (!listTablesCue) {
                return null;
            }
            if (containsAny(lower, "最高", "最低", "最多", "最少", "最大", "最小", "排名", "排序",
                    "top", "排名前", "排行", "分析", "统计", "分布", "趋势", "异常", "归因", "占用",
                    "占比", "对比", "变化")) {
                return null;
            }

            ProjectResolution resolution = resolveProjectForTables(normalized, lower, context);
            if (resolution.kind == ProjectResolutionKind.RESOLVED) {
                Map<String, Object> args = new java.util.LinkedHashMap<>();
                // Only non-blank values are passed, so a resolved connection without a project
                // name yields listTables with just the connectionId.
                if (resolution.connectionId != null && !resolution.connectionId.isBlank()) {
                    args.put("connectionId", resolution.connectionId);
                }
                if (resolution.project != null && !resolution.project.isBlank()) {
                    args.put("project", resolution.project);
                }
                return FastRouteDecision.directSkill("listTables", args, resolution.reason);
            }
            if (resolution.kind == ProjectResolutionKind.DOWNGRADE_TO_LIST_PROJECTS) {
                return FastRouteDecision.directSkill("listProjects", Collections.emptyMap(), resolution.reason);
            }
            return null;
        }

        return FastRouteDecision.directSkill("listProjects", Collections.emptyMap(), "list_projects_request");
    }

    /**
     * Steps aside when search wording is present, because resolveSqlKnowledgeSearchRoute decides
     * between search and execution in that case. Only the first snippet reference in the text is
     * used.
     */
    private FastRouteDecision resolveSnippetExecutionRoute(String normalized, String lower) {
        if (SNIPPET_SEARCH_INTENT_PATTERN.matcher(normalized).find()) {
            return null;
        }
        Matcher matcher = EXPLICIT_SNIPPET_PATTERN.matcher(normalized);
        if (!matcher.find()) {
            return null;
        }
        String snippetId = matcher.group(1);
        if (snippetId == null || snippetId.isBlank()) {
            return null;
        }
        return FastRouteDecision.directSkill(
                "executeSqlSnippet",
                Map.of("snippetId", snippetId),
                "explicit_snippet_execution_request");
    }

    /**
     * Handles two cases: snippet or template keywords, and a search verb aimed at snippets. topK
     * is sent only when it differs from the default of 5, and it is sent as a string.
     */
    private FastRouteDecision resolveSqlKnowledgeSearchRoute(String normalized, String lower) {
        boolean searchCue = containsAny(lower,
                "sql 片段", "sql片段", "sql 模板", "sql模板", "sql knowledge", "snippet",
                "example sql", "sql examples");
        boolean isSearchIntent = SNIPPET_SEARCH_INTENT_PATTERN.matcher(normalized).find();
        if (!searchCue && !isSearchIntent) {
            return null;
        }

        // 搜索意图中带有明确的片段名时，直接执行该片段
        if (isSearchIntent) {
            Matcher nameMatcher = EXPLICIT_SNIPPET_PATTERN.matcher(normalized);
            if (nameMatcher.find()) {
                String snippetName = nameMatcher.group(1);
                if (snippetName != null && !snippetName.isBlank()) {
                    return FastRouteDecision.directSkill(
                            "executeSqlSnippet",
                            Map.of("snippetId", snippetName.trim()),
                            "search_intent_with_exact_name_execute_best_match");
                }
            }
        }

        // Example: "查找 GMV 相关的 sql 片段" has no quoted part. extractSqlKnowledgeSearchQuery reduces
        // it to "GMV", and no topK is sent.
        int topK = extractRequestedTopK(normalized, 5);
        String query = extractSqlKnowledgeSearchQuery(normalized);
        // If extraction strips everything, the whole trimmed request is used as the query.
        if (query.isBlank()) {
            query = normalized;
        }
        Map<String, Object> args = new java.util.LinkedHashMap<>();
        args.put("query", query);
        if (topK != 5) {
            args.put("topK", String.valueOf(topK));
        }
        return FastRouteDecision.directSkill("searchSqlKnowledge", args, "sql_knowledge_search_request");
    }

    /**
     * Only names in PREFERRED_SKILL_ORDER are accepted, and they must match exactly in case. "使用
     * listTables" routes with empty arguments, while "使用 listtables" declines.
     */
    private FastRouteDecision resolveExplicitSkillRoute(String normalized, String lower) {
        Matcher matcher = EXPLICIT_SKILL_REQUEST_PATTERN.matcher(normalized);
        if (!matcher.find()) {
            return null;
        }
        String skillName = matcher.group(1);
        if (skillName == null || skillName.isBlank()) {
            return null;
        }
        if (!PREFERRED_SKILL_ORDER.contains(skillName)) {
            return null;
        }
        return FastRouteDecision.directSkill(skillName, Collections.emptyMap(), "explicit_skill_request");
    }

    /**
     * Clamps the first count found into the range 1..10. For example, "前3个" gives 3, "top 50"
     * gives 10 and "前0个" gives 1. A missing count returns the default.
     */
    private int extractRequestedTopK(String prompt, int defaultValue) {
        if (prompt == null || prompt.isBlank()) {
            return defaultValue;
        }
        Matcher matcher = SNIPPET_SEARCH_TOP_K_PATTERN.matcher(prompt);
        if (!matcher.find()) {
            return defaultValue;
        }
        try {
            return Math.max(1, Math.min(Integer.parseInt(matcher.group(1)), 10));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Works step by step. It keeps the first clause before any comma, full stop or semicolon, then
     * strips a leading search verb and a leading snippet label. Quoted text then wins. Otherwise
     * it strips an English "sql snippets for" prefix and a trailing snippet phrase; for example,
     * "search for sql snippets for daily gmv" gives "daily gmv".
     */
    private String extractSqlKnowledgeSearchQuery(String normalized) {
        if (normalized == null || normalized.isBlank()) {
            return "";
        }
        String candidate = normalized.split("[，,。；;]", 2)[0]
                .replaceFirst("^(?i)(搜索一下|搜索|查找|帮我找|找一下|search\\s+for|search)\\s*", "")
                .replaceFirst("^(?i)(?:执行\\s*)?(?:SQL\\s*片段|sql\\s*片段)\\s*[:：#]?\\s*", "")
                .trim();

        Matcher quotedMatcher = QUOTED_QUERY_PATTERN.matcher(candidate);
        if (quotedMatcher.find()) {
            return quotedMatcher.group(1).trim();
        }

        String stripped = candidate
                .replaceFirst("(?i)^sql\\s*(?:snippet(?:s)?|examples?)\\s+for\\s+", "")
                .replaceFirst("(?i)\\s*(?:相关的?\\s*)?(?:sql\\s*(?:片段|模板|knowledge|examples?)|snippet(?:s)?|example\\s+sql)\\s*$", "")
                .trim();
        // If suffix stripping leaves nothing, as with an input that is only "sql 片段", the
        // unstripped clause is returned.
        return stripped.isBlank() ? candidate : stripped;
    }

    /**
     * Flags requests that chain several steps, such as search then execute, schema then SQL, query
     * then analyse, chart or report, or a second query. For example, "查看 orders 表结构并生成图表" matches
     * the visualization group.
     */
    private boolean containsCompositeUnsupportedCue(String lower) {
        boolean searchThenExecuteCue = containsAny(lower,
                "最合适的一条", "最合适的一個", "找一个 sql 模板并执行", "找一个sql模板并执行")
                || (containsAny(lower, "片段", "模板", "snippet")
                && containsAny(lower, "并执行", "然后执行"));
        boolean schemaThenSqlCue = containsAny(lower, "并写 sql", "并写sql", "并生成 sql", "并生成sql", "再写 sql", "再生成 sql");
        boolean followUpAnalysisCue = containsAny(lower, "并给出分析", "并分析", "并给结论", "并提供建议", "然后分析", "然后给出结论");
        boolean visualizationCue = containsAny(lower, "并生成图表", "并生成可视化", "并可视化", "然后生成图表", "并画图", "并绘制", "并展示图表", "然后可视化", "生成对应的可视化", "生成对应的图表", "并展示为图表", "并做个图表", "并做图表", "并创建图表");
        boolean reportCue = containsAny(lower, "并保存报告", "并生成报告", "并保存为报告", "然后保存报告", "并导出报告", "并输出报告", "并写报告", "并生成一份报告");
        boolean multiQueryCue = containsAny(lower, "再查询", "然后再查询", "然后再查", "并进一步查询", "并按", "并分组", "并汇总",
                "然后按", "然后再按", "然后再统计", "然后再分析");
        boolean searchAndExecuteCue = containsAny(lower,
                "搜索片段并执行", "查找片段并执行", "找片段并执行", "搜索sql并执行", "查找sql并执行", "找sql并执行");
        return searchThenExecuteCue || schemaThenSqlCue || followUpAnalysisCue || visualizationCue || reportCue || multiQueryCue || searchAndExecuteCue;
    }

    /**
     * Requests to write SQL rather than run it decline the fast path once the explicit-SQL route
     * has had its chance.
     */
    private boolean containsSqlGenerationCue(String lower) {
        return containsAny(lower,
                "只给 sql", "只给sql", "只生成 sql", "只生成sql", "写 sql", "生成 sql", "build sql", "generate sql",
                "sql 建议", "sql建议");
    }

    /**
     * A greeting counts only if the whole input is at most 20 characters. Otherwise the input must
     * ask for an explanation and carry no task verb, no multi-step or SQL-writing cue, no time
     * cue, no snake_case token and no data keyword. For example, "解释一下 PV 和 UV 的区别" qualifies. The
     * meta route runs first, so a short greeting that also asks for help gets a meta route.
     */
    private boolean isLightweightChatCandidate(String normalized, String lower) {
        boolean simpleGreeting = containsAny(lower,
                "你好", "您好", "早上好", "下午好", "晚上好")
                || Pattern.compile("\\b(?:hello|hi|hey|good morning|good afternoon|good evening)\\b").matcher(lower).find();
        if (simpleGreeting && normalized.length() <= 20) {
            return true;
        }

        boolean definitionCue = containsAny(lower,
                "解释", "说明", "是什么", "含义", "区别", "计算方法", "怎么算",
                "what is", "what's", "difference between");
        if (!definitionCue) {
            return false;
        }

        if (DIRECT_TASK_REQUEST_PATTERN.matcher(normalized).find()
                || containsCompositeUnsupportedCue(lower)
                || containsSqlGenerationCue(lower)
                || RELATIVE_TIME_CUE_PATTERN.matcher(normalized).find()
                || !extractStructuredTokens(normalized).isEmpty()) {
            return false;
        }

        return !containsAny(lower,
                "表结构", "schema", "字段", "column", "columns", "分区", "partitions", "partition",
                "统计信息", "table stats", "row count", "行数", "大小", "sql", "查询", "执行",
                "运行", "show ", "select ", "desc ", "explain ", "图表", "chart", "可视化",
                "报告", "report", "项目", "project", "当前表", "这张表", "该表");
    }

    /**
     * Takes the first extracted name in order of appearance. Otherwise it uses the context's
     * active table, returned as stored without lowercasing, and only when the text refers to the
     * current table.
     */
    private String resolveSingleTableName(String normalized, String lower, AgentContext context) {
        Set<String> tokens = extractLikelyTableNames(normalized, lower);
        if (!tokens.isEmpty()) {
            return tokens.iterator().next();
        }
        return resolveActiveTableReference(lower, context);
    }

    /**
     * Candidates are gathered in priority order. First come names followed by a column word, then
     * a name right after the table, as in "orders的amount", then "amount from/in/of orders". The
     * first candidate wins. The table name and column stopwords are never candidates.
     */
    private String resolveSingleColumnName(String normalized, String tableName) {
        Set<String> candidates = new LinkedHashSet<>();

        Matcher suffixMatcher = COLUMN_WITH_SUFFIX_PATTERN.matcher(normalized);
        while (suffixMatcher.find()) {
            addColumnCandidate(candidates, suffixMatcher.group(1), tableName);
        }

        if (tableName == null || tableName.isBlank()) {
            return candidates.isEmpty() ? null : candidates.iterator().next();
        }

        // Pattern.quote lets a dotted table name such as proj.orders match literally. In "orders
        // table" with nothing after it, the captured word "table" is a stopword and is dropped.
        Pattern tableScopedPattern = Pattern.compile(
                "(?i)" + Pattern.quote(tableName) + "\\s*(?:表|table)?(?:\\u7684)?\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*(?:列|字段|column|field)?");
        Matcher tableScopedMatcher = tableScopedPattern.matcher(normalized);
        while (tableScopedMatcher.find()) {
            addColumnCandidate(candidates, tableScopedMatcher.group(1), tableName);
        }

        Pattern prepositionPattern = Pattern.compile(
                "(?i)\\b([a-zA-Z][a-zA-Z0-9_]*)\\s*(?:列|字段|column|field)?\\s+(?:from|in|of)\\s+"
                        + Pattern.quote(tableName) + "(?:\\s+table)?\\b");
        Matcher prepositionMatcher = prepositionPattern.matcher(normalized);
        while (prepositionMatcher.find()) {
            addColumnCandidate(candidates, prepositionMatcher.group(1), tableName);
        }

        return candidates.isEmpty() ? null : candidates.iterator().next();
    }

    /**
     * Returns a new set that never aliases the input. If removing column references would leave
     * nothing, all the original names are kept.
     */
    private Set<String> filterSchemaTableCandidates(Set<String> tokens, String normalized) {
        if (tokens == null || tokens.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> columnReferences = extractSchemaColumnReferenceNames(normalized);
        if (columnReferences.isEmpty()) {
            return new LinkedHashSet<>(tokens);
        }

        Set<String> filtered = new LinkedHashSet<>(tokens);
        filtered.removeAll(columnReferences);
        return filtered.isEmpty() ? new LinkedHashSet<>(tokens) : filtered;
    }

    /**
     * No table name is passed, so nothing is excluded for matching a table; the goal is only to
     * learn which names the text uses as columns.
     */
    private Set<String> extractSchemaColumnReferenceNames(String normalized) {
        Set<String> columns = new LinkedHashSet<>();

        Matcher listWithSuffixMatcher = COLUMN_LIST_WITH_SUFFIX_PATTERN.matcher(normalized);
        while (listWithSuffixMatcher.find()) {
            collectDelimitedIdentifiers(columns, listWithSuffixMatcher.group(1), null);
        }

        Matcher englishListMatcher = COLUMN_LIST_AFTER_EN_CUE_PATTERN.matcher(normalized);
        while (englishListMatcher.find()) {
            collectDelimitedIdentifiers(columns, englishListMatcher.group(1), null);
        }

        Matcher suffixMatcher = COLUMN_WITH_SUFFIX_PATTERN.matcher(normalized);
        while (suffixMatcher.find()) {
            addColumnCandidate(columns, suffixMatcher.group(1), null);
        }

        return columns;
    }

    /**
     * Both parts are required: an explicit "current table" phrase in the text and a non-blank
     * active table in the context. Either one alone gives null.
     */
    private String resolveActiveTableReference(String lower, AgentContext context) {
        if (!containsAny(lower, "当前表", "这张表", "该表", "this table")) {
            return null;
        }
        if (context == null || context.getActiveTable() == null || context.getActiveTable().isBlank()) {
            return null;
        }
        return context.getActiveTable();
    }

    /**
     * The checks are plain substring tests, so any ASCII comma or 、 counts as a multi-table cue.
     */
    private boolean hasMultiTableCue(String normalized, String lower) {
        return containsAny(lower, "两张表", "多张表", "对比", "compare", "and", "和", "与", "及", "以及")
                || normalized.contains("、")
                || normalized.contains(",");
    }

    /**
     * True only when the text is phrased as a question, is aimed at the assistant, and asks for
     * nothing to be delivered or run.
     */
    private boolean isPureCapabilityQuestion(String normalized, String lower) {
        boolean questionCue = normalized.endsWith("?")
                || normalized.endsWith("？")
                || containsAny(lower, "吗", "么", "什么", "哪些", "怎么", "如何", "是否");
        boolean assistantSubjectCue = containsAny(lower,
                "你能", "你会", "你支持", "你可以", "你是谁",
                "介绍一下", "怎么用你", "如何使用你");
        boolean deliveryCue = DIRECT_TASK_REQUEST_PATTERN.matcher(normalized).find()
                || containsAny(lower, "给出一条", "给出一个", "直接执行", "立即执行");

        return questionCue && assistantSubjectCue && !deliveryCue;
    }

    /**
     * Tokens are lowercased and kept in first-seen order, and duplicates collapse.
     */
    private Set<String> extractStructuredTokens(String text) {
        Set<String> tokens = new LinkedHashSet<>();
        Matcher matcher = STRUCTURED_TOKEN_PATTERN.matcher(text);
        while (matcher.find()) {
            tokens.add(matcher.group().toLowerCase(Locale.ROOT));
        }
        return tokens;
    }

    /**
     * Names before "table" in either language are always collected. Names after "table" and after
     * for/from/in are collected only with a data keyword or a single aggregation cue. snake_case
     * tokens are added unless they end like a column, for example user_id. The result is sorted by
     * position in the text.
     */
    private Set<String> extractLikelyTableNames(String normalized, String lower) {
        Set<String> names = new LinkedHashSet<>();
        collectIdentifiers(names, TABLE_NAME_BEFORE_CJK_TABLE_PATTERN, normalized);
        collectIdentifiers(names, TABLE_NAME_BEFORE_EN_TABLE_PATTERN, normalized);
        if (containsAny(lower,
                "table", "schema", "column", "columns", "field", "fields", "preview", "sample", "rows",
                "stats", "statistics", "partition", "partitions")
                || resolveSimpleAggregationKind(lower) != null) {
            collectIdentifiers(names, TABLE_NAME_AFTER_EN_TABLE_PATTERN, normalized);
            collectIdentifiers(names, EN_CONTEXTUAL_IDENTIFIER_PATTERN, normalized);
        }
        Set<String> structuredTokens = extractStructuredTokens(normalized);
        for (String token : structuredTokens) {
            if (!looksLikeColumnName(token)) {
                names.add(token);
            }
        }
        return orderIdentifiersByAppearance(normalized, names);
    }

    /**
     * Sorts by the index of each name's first occurrence in the lowercased text. Sets of zero or
     * one name are copied unchanged.
     */
    private Set<String> orderIdentifiersByAppearance(String text, Set<String> identifiers) {
        if (identifiers == null || identifiers.size() <= 1) {
            return identifiers == null ? Collections.emptySet() : new LinkedHashSet<>(identifiers);
        }
        String lowerText = text.toLowerCase(Locale.ROOT);
        List<String> ordered = new ArrayList<>(identifiers);
        ordered.sort(Comparator.comparingInt(identifier -> lowerText.indexOf(identifier.toLowerCase(Locale.ROOT))));
        return new LinkedHashSet<>(ordered);
    }

    /**
     * Group 1 of each match is lowercased before the stopword check and before insertion, so later
     * comparisons can rely on lowercase names.
     */
    private void collectIdentifiers(Set<String> target, Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String candidate = matcher.group(1);
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            String normalized = candidate.toLowerCase(Locale.ROOT);
            if (IDENTIFIER_STOPWORDS.contains(normalized)) {
                continue;
            }
            target.add(normalized);
        }
    }

    /**
     * Only the first limit phrase counts. Zero gives the default of 10, and values are capped at
     * 100; for example, "limit 500" gives 100.
     */
    private int extractPreviewLimit(String normalized) {
        Matcher matcher = PREVIEW_LIMIT_PATTERN.matcher(normalized);
        if (matcher.find()) {
            try {
                int parsed = Integer.parseInt(matcher.group(1));
                if (parsed <= 0) {
                    return 10;
                }
                return Math.min(parsed, 100);
            } catch (NumberFormatException ignored) {
                return 10;
            }
        }
        return 10;
    }

    /**
     * Every kind whose cue appears is collected. More than one kind, such as "最大值和最小值", or none at
     * all gives null, so only unambiguous single aggregates are routed.
     */
    private SimpleAggregationKind resolveSimpleAggregationKind(String lower) {
        Set<SimpleAggregationKind> matches = new LinkedHashSet<>();
        if (COUNT_DISTINCT_CUE_PATTERN.matcher(lower).find()
                || containsAny(lower, "去重数", "去重数量", "去重计数")) {
            matches.add(SimpleAggregationKind.COUNT_DISTINCT);
        }
        if (SUM_CUE_PATTERN.matcher(lower).find()
                || containsAny(lower, "总和", "求和", "合计")) {
            matches.add(SimpleAggregationKind.SUM);
        }
        if (AVG_CUE_PATTERN.matcher(lower).find()
                || containsAny(lower, "平均值", "平均", "均值")) {
            matches.add(SimpleAggregationKind.AVG);
        }
        if (MAX_CUE_PATTERN.matcher(lower).find()
                || containsAny(lower, "最大值", "最大")) {
            matches.add(SimpleAggregationKind.MAX);
        }
        if (MIN_CUE_PATTERN.matcher(lower).find()
                || containsAny(lower, "最小值", "最小")) {
            matches.add(SimpleAggregationKind.MIN);
        }
        if (matches.size() != 1) {
            return null;
        }
        return matches.iterator().next();
    }

    /**
     * The candidate is lowercased before the stopword and table-name checks, and the table
     * comparison ignores case. A null tableName skips the table check.
     */
    private void addColumnCandidate(Set<String> target, String candidate, String tableName) {
        if (candidate == null || candidate.isBlank()) {
            return;
        }
        String normalized = candidate.toLowerCase(Locale.ROOT);
        if (COLUMN_IDENTIFIER_STOPWORDS.contains(normalized)) {
            return;
        }
        if (tableName != null && normalized.equals(tableName.toLowerCase(Locale.ROOT))) {
            return;
        }
        target.add(normalized);
    }

    private void collectDelimitedIdentifiers(Set<String> target, String value, String tableName) {
        if (value == null || value.isBlank()) {
            return;
        }
        // Splits on ASCII commas, full-width commas and 、, with surrounding spaces removed, so "id
        // , name" gives id and name.
        for (String part : value.split("\\s*[,，、]\\s*")) {
            addColumnCandidate(target, part, tableName);
        }
    }

    /**
     * The alias is the function prefix plus the column name. For example, amount with MAX gives
     * "SELECT MAX(amount) AS max_amount FROM orders".
     */
    private String buildSimpleColumnAggregateSql(String tableName, String columnName, SimpleAggregationKind aggregationKind) {
        return switch (aggregationKind) {
            case SUM -> "SELECT SUM(" + columnName + ") AS sum_" + columnName + " FROM " + tableName;
            case AVG -> "SELECT AVG(" + columnName + ") AS avg_" + columnName + " FROM " + tableName;
            case MAX -> "SELECT MAX(" + columnName + ") AS max_" + columnName + " FROM " + tableName;
            case MIN -> "SELECT MIN(" + columnName + ") AS min_" + columnName + " FROM " + tableName;
            case COUNT_DISTINCT -> "SELECT COUNT(DISTINCT " + columnName + ") AS distinct_count_" + columnName + " FROM " + tableName;
        };
    }

    /**
     * The checks are case-sensitive substring tests. Callers pass the lowercased text, so the
     * needles here are written in lowercase.
     */
    private boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Phrases that refer to earlier turns or dispute an earlier answer. A hit anywhere in the text
     * sends the request to the full agent.
     */
    private static boolean containsFollowUpCue(String lower) {
        return lower.contains("上面") || lower.contains("上述") || lower.contains("前面")
                || lower.contains("刚才") || lower.contains("之前") || lower.contains("上一次")
                || lower.contains("上一轮") || lower.contains("你说的") || lower.contains("你刚")
                || lower.contains("你前面") || lower.contains("你之前") || lower.contains("结论有问题")
                || lower.contains("不对吧") || lower.contains("不准确") || lower.contains("有误")
                || lower.contains("搞错了") || lower.contains("弄错了") || lower.contains("重新分析")
                || lower.contains("再分析一下") || lower.contains("换个思路") || lower.contains("换种方式")
                || lower.contains("为什么这样") || lower.contains("怎么会") || lower.contains("不应该是");
    }

    /**
     * Suffix heuristic that keeps column-like snake_case tokens out of table candidates. For
     * example, order_id and created_at are treated as columns, while ods_orders is not.
     */
    private static boolean looksLikeColumnName(String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return false;
        }
        String lower = candidate.toLowerCase(Locale.ROOT);
        return lower.endsWith("_id")
                || lower.endsWith("_name")
                || lower.endsWith("_type")
                || lower.endsWith("_time")
                || lower.endsWith("_date")
                || lower.endsWith("_at")
                || lower.endsWith("_length")
                || lower.endsWith("_size")
                || lower.endsWith("_count")
                || lower.endsWith("_num")
                || lower.endsWith("_code")
                || lower.endsWith("_key")
                || lower.endsWith("_value")
                || lower.endsWith("_status")
                || lower.endsWith("_flag");
    }

    /**
     * The checks run in order. First, a snake_case token equal to a connected project's name, only
     * when the text mentions a project. Next, a single connection. Then the context project, only
     * when the text says "current project". More than one connection downgrades to listProjects,
     * and zero connections is unresolved.
     */
    private ProjectResolution resolveProjectForTables(String normalized, String lower, AgentContext context) {
        List<ConnectionResponse> activeConnections = listActiveConnections();

        Set<String> structuredTokens = extractStructuredTokens(normalized);
        // Example: with several connections, "列出 sales_dw 项目下的所有表" resolves to the connection
        // whose project is sales_dw, ignoring case.
        if (!structuredTokens.isEmpty() && containsAny(lower, "下面的所有表", "下的所有表", "project", "项目")) {
            for (String token : structuredTokens) {
                for (ConnectionResponse connection : activeConnections) {
                    if (token.equalsIgnoreCase(connection.getProject())) {
                        return ProjectResolution.resolved(connection.getId(), connection.getProject(), "explicit_project_reference");
                    }
                }
            }
        }

        // With exactly one connection it is used even if the text names another project, because
        // an unmatched explicit name falls through to this step.
        if (activeConnections.size() == 1) {
            ConnectionResponse only = activeConnections.get(0);
            return ProjectResolution.resolved(only.getId(), only.getProject(), "single_connected_project");
        }

        if (containsAny(lower, "当前项目", "this project") && context != null
                && context.getProjectName() != null && !context.getProjectName().isBlank()) {
            for (ConnectionResponse connection : activeConnections) {
                if (context.getProjectName().equalsIgnoreCase(connection.getProject())) {
                    return ProjectResolution.resolved(connection.getId(), connection.getProject(), "context_project_reference");
                }
            }
        }

        if (activeConnections.size() > 1) {
            return ProjectResolution.downgrade("ambiguous_project_scope_downgrade_to_listProjects");
        }

        return ProjectResolution.unresolved("project_scope_unresolved");
    }

    /**
     * Keeps only entries whose isConnected is true. A missing service, a null list or an empty
     * list all give an empty list.
     */
    private List<ConnectionResponse> listActiveConnections() {
        if (connectionService == null) {
            return Collections.emptyList();
        }
        List<ConnectionResponse> connections = connectionService.listConnections();
        if (connections == null || connections.isEmpty()) {
            return Collections.emptyList();
        }
        return connections.stream()
                .filter(ConnectionResponse::isConnected)
                .toList();
    }

    /**
     * A nested "function" map with a name takes precedence. If "function" is absent or is not a
     * map, the top-level "name" is used, and "" is returned when neither exists.
     */
    private String extractSkillName(Map<String, Object> definition) {
        if (definition == null) {
            return "";
        }
        Object functionObj = definition.get("function");
        if (functionObj instanceof Map<?, ?> functionMap) {
            Object name = functionMap.get("name");
            return name != null ? String.valueOf(name) : "";
        }
        Object name = definition.get("name");
        return name != null ? String.valueOf(name) : "";
    }

    private enum ProjectResolutionKind {
        RESOLVED,
        DOWNGRADE_TO_LIST_PROJECTS,
        UNRESOLVED
    }

    /**
     * connectionId and project are set only for RESOLVED. reason becomes the decision's reason for
     * both listTables and listProjects.
     */
    private static final class ProjectResolution {
        private final ProjectResolutionKind kind;
        private final String connectionId;
        private final String project;
        private final String reason;

        private ProjectResolution(ProjectResolutionKind kind, String connectionId, String project, String reason) {
            this.kind = kind;
            this.connectionId = connectionId;
            this.project = project;
            this.reason = reason;
        }

        private static ProjectResolution resolved(String connectionId, String project, String reason) {
            return new ProjectResolution(ProjectResolutionKind.RESOLVED, connectionId, project, reason);
        }

        private static ProjectResolution downgrade(String reason) {
            return new ProjectResolution(ProjectResolutionKind.DOWNGRADE_TO_LIST_PROJECTS, null, null, reason);
        }

        private static ProjectResolution unresolved(String reason) {
            return new ProjectResolution(ProjectResolutionKind.UNRESOLVED, null, null, reason);
        }
    }

    /**
     * Each kind maps to one SQL aggregate in buildSimpleColumnAggregateSql; COUNT_DISTINCT becomes
     * COUNT(DISTINCT column).
     */
    private enum SimpleAggregationKind {
        SUM,
        AVG,
        MAX,
        MIN,
        COUNT_DISTINCT
    }
}
