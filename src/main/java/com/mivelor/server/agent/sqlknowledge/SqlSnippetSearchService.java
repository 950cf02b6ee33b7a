/*
 * Reads SQL snippets from the snippet database through the JdbcTemplate qualified as
 * snippetJdbcTemplate. listSnippets and getById are plain lookups. searchWithExplain normalizes
 * the query, tokenizes it, asks the FTS table for up to topK × 5 candidates, then loads each
 * candidate row, rescoring and thresholding it before sorting and cutting to topK. All row reads
 * go through the one mapper, which turns the JSON list columns into Java lists. Search never
 * throws on an FTS error; it logs and returns no results.
 */
package com.mivelor.server.agent.sqlknowledge;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * SQL 片段检索 — 基于 {@link SqlSnippetIndexer} 写入的 sql_snippet 表与 FTS5 全文索引 sql_snippet_fts。
 * <p>
 * 检索流程：
 * 1. 查询分词：英文/数字按非字母数字切分，中文连续片段取整段 + bi-gram（与索引关键词一致）
 * 2. FTS5 MATCH（各词 OR、前缀匹配），取 bm25 rank 最好的候选
 * 3. 按词覆盖率 + 相对 bm25 重新打分（0..1），低于阈值的候选丢弃
 */
@Service
public class SqlSnippetSearchService {

    private static final Logger log = LoggerFactory.getLogger(SqlSnippetSearchService.class);

    /** 低于该分数的候选不返回 */
    private static final double MIN_SCORE = 0.2;
    /** 每个请求最多使用的查询词数 */
    private static final int MAX_TOKENS = 32;
    /** 候选数 = topK × 该倍数，用于重排 */
    private static final int CANDIDATE_FACTOR = 5;

    /**
     * Shared by every row query so all three read the same columns; the mapper reads them by name,
     * so their order here does not matter.
     */
    private static final String SNIPPET_COLUMNS = "id, file_path, file_mtime, file_size, snippet_name, description, "
            + "sql_text, tables_json, keywords_json, partition_fields_json, has_date_literal, rewrite_policy, "
            + "snippet_order, updated_at";

    private final JdbcTemplate snippetJdbc;
    /**
     * Used only by parseList to read the JSON list columns.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public SqlSnippetSearchService(@Qualifier("snippetJdbcTemplate") JdbcTemplate snippetJdbc) {
        this.snippetJdbc = snippetJdbc;
    }

    /**
     * 分页列出所有片段，按文件路径、片段顺序排列。
     */
    public SnippetListResult listSnippets(int offset, int limit) {
        // A null count is treated as 0 below.
        Integer total = snippetJdbc.queryForObject("SELECT COUNT(*) FROM sql_snippet", Integer.class);
        List<SqlSnippetModel> snippets = snippetJdbc.query(
                "SELECT " + SNIPPET_COLUMNS + " FROM sql_snippet ORDER BY file_path, snippet_order LIMIT ? OFFSET ?",
                mapper, limit, offset);
        int count = total != null ? total : 0;
        // hasMore compares the end of this page with the total: offset 20 with 10 rows returned
        // and a total of 35 gives 30 < 35, so true.
        return new SnippetListResult(snippets, count, offset + snippets.size() < count);
    }

    /**
     * 按 ID 获取片段，不存在时返回 null。
     */
    public SqlSnippetModel getById(String id) {
        List<SqlSnippetModel> rows = snippetJdbc.query(
                "SELECT " + SNIPPET_COLUMNS + " FROM sql_snippet WHERE id = ?", mapper, id);
        // Only the first row is returned.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * 全文检索，返回最多 topK 条，按分数降序。
     */
    public List<SearchResult> search(String query, int topK) {
        return searchWithExplain(query, topK).getResults();
    }

    /**
     * 全文检索，并返回检索诊断信息（使用的词、规范化意图、命中信号、是否被阈值过滤）。
     */
    public SearchOutcome searchWithExplain(String query, int topK) {
        // Pairs the FTS rowid, used to load the sql_snippet row, with its bm25 rank for relative
        // scoring.
        record FtsHit(Long rowid, double rank) {}

        // Normalizes by trimming, lowercasing and collapsing whitespace, so "  Daily   UV "
        // becomes "daily uv"; a null query becomes the empty string and yields no tokens.
        String normalizedIntent = query == null ? "" : query.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        List<String> tokens = tokenize(normalizedIntent);
        // No tokens (for example a query of single letters or punctuation) or a non-positive topK
        // returns early without touching the database, with rejectedByThreshold false.
        if (tokens.isEmpty() || topK <= 0) {
            return new SearchOutcome(List.of(), new SearchExplain(tokens, normalizedIntent, List.of(), false));
        }

        List<FtsHit> hits;
        try {
            // Fetches more candidates than requested so rescoring can reorder them: topK 10 asks
            // for 50; ascending rank puts the best bm25 match first.
            hits = snippetJdbc.query(
                    "SELECT rowid, rank FROM sql_snippet_fts WHERE sql_snippet_fts MATCH ? ORDER BY rank LIMIT ?",
                    (rs, rowNum) -> new FtsHit(rs.getLong("rowid"), rs.getDouble("rank")),
                    toMatchExpression(tokens), topK * CANDIDATE_FACTOR);
        } catch (Exception e) {
            // Any failure, such as a MATCH expression FTS5 rejects, is logged and treated as no
            // hits, so the outcome is empty with rejectedByThreshold false.
            log.warn("SQL snippet FTS query failed for '{}': {}", normalizedIntent, e.getMessage());
            hits = List.of();
        }

        // bm25 rank is negative; the most negative is the best match
        double bestRank = hits.stream().mapToDouble(FtsHit::rank).min().orElse(0);
        List<SearchResult> scored = new ArrayList<>();
        Set<String> allSignals = new LinkedHashSet<>();
        for (FtsHit hit : hits) {
            // One extra query per candidate; an FTS entry with no matching table row is skipped.
            List<SqlSnippetModel> rows = snippetJdbc.query(
                    "SELECT " + SNIPPET_COLUMNS + " FROM sql_snippet WHERE rowid = ?", mapper, hit.rowid());
            if (rows.isEmpty()) {
                continue;
            }
            SqlSnippetModel snippet = rows.get(0);
            List<String> signals = new ArrayList<>();
            double coverage = coverage(snippet, tokens, signals);
            // Both ranks are negative, so dividing gives 1.0 for the best hit and smaller values
            // for weaker ones: -2 / -8 = 0.25. When no rank is negative, every candidate gets 1.0.
            double relativeRank = bestRank < 0 ? hit.rank() / bestRank : 1.0;
            // Coverage weighs 0.6 and rank 0.4: coverage 2/3 with relative rank 0.5 gives 0.4 +
            // 0.2 = 0.6; both parts are at most 1, so the cap only guards rounding.
            double score = Math.min(1.0, 0.6 * coverage + 0.4 * relativeRank);
            // A candidate with no covered tokens needs a relative rank of at least 0.5 to reach
            // 0.2 and be kept; signals of dropped candidates are not added to allSignals.
            if (score < MIN_SCORE) {
                continue;
            }
            allSignals.addAll(signals);
            scored.add(new SearchResult(snippet, score, buildMatchReason(signals)));
        }

        // List.sort is stable, so equal scores keep the FTS rank order.
        scored.sort(Comparator.comparingDouble(SearchResult::getScore).reversed());
        // The first topK are copied into a new list rather than returned as a view of scored.
        List<SearchResult> results = scored.size() > topK ? new ArrayList<>(scored.subList(0, topK)) : scored;
        // True only when FTS returned candidates and none survived, whether they were dropped by
        // the threshold or had no table row.
        boolean rejected = !hits.isEmpty() && results.isEmpty();
        return new SearchOutcome(results,
                new SearchExplain(tokens, normalizedIntent, new ArrayList<>(allSignals), rejected));
    }

    // ── 内部方法 ──

    /**
     * 英文/数字按非字母数字字符切分（与 unicode61 分词一致，下划线和点也是分隔符），
     * 长度 < 2 的丢弃；中文连续片段加入整段及其 bi-gram。
     */
    List<String> tokenize(String text) {
        // The ordered set drops duplicate tokens but keeps first-occurrence order, so the
        // MAX_TOKENS cap keeps the earliest distinct tokens.
        Set<String> tokens = new LinkedHashSet<>();
        StringBuilder word = new StringBuilder();
        StringBuilder han = new StringBuilder();
        text.codePoints().forEach(cp -> {
            // Han is tested before isLetterOrDigit because Han ideographs also count as letters
            // and would otherwise join the word buffer.
            boolean isHan = Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN;
            if (isHan) {
                flushWord(word, tokens);
                han.appendCodePoint(cp);
            } else if (Character.isLetterOrDigit(cp)) {
                flushHan(han, tokens);
                word.appendCodePoint(cp);
            } else {
                flushWord(word, tokens);
                flushHan(han, tokens);
            }
        });
        // Flushes whatever run the text ended in, which the loop alone would never emit.
        flushWord(word, tokens);
        flushHan(han, tokens);
        return tokens.stream().limit(MAX_TOKENS).toList();
    }

    private static void flushWord(StringBuilder word, Set<String> tokens) {
        // Single letters or digits are dropped: "a b uv" yields only "uv".
        if (word.length() >= 2) {
            tokens.add(word.toString());
        }
        word.setLength(0);
    }

    private static void flushHan(StringBuilder han, Set<String> tokens) {
        String run = han.toString();
        if (!run.isEmpty()) {
            tokens.add(run);
            // Pairs are added only for runs longer than two: a four-character run yields the run
            // plus its three overlapping pairs, while a two-character run is added once and a
            // single character as itself.
            for (int i = 0; i + 2 <= run.length() && run.length() > 2; i++) {
                tokens.add(run.substring(i, i + 2));
            }
        }
        han.setLength(0);
    }

    /**
     * 每个词作为带引号的前缀词，彼此 OR：{@code "a"* OR "b"*}。
     */
    private static String toMatchExpression(List<String> tokens) {
        // Each token becomes a quoted FTS5 string with any quote doubled, and the trailing * makes
        // it a prefix query, so "ord" also matches "orders".
        return String.join(" OR ", tokens.stream()
                .map(t -> "\"" + t.replace("\"", "\"\"") + "\"*")
                .toList());
    }

    /**
     * 查询词在片段各字段中的覆盖率（0..1），并记录命中信号 field:token。
     */
    private static double coverage(SqlSnippetModel s, List<String> tokens, List<String> signals) {
        // Fields are lowercased to match tokens, which come from the already lowercased query;
        // null fields become empty strings.
        String name = lower(s.getSnippetName());
        String desc = lower(s.getDescription());
        String sql = lower(s.getSqlText());
        String tables = s.getTables() != null ? lower(String.join(" ", s.getTables())) : "";
        String keywords = s.getKeywords() != null ? lower(String.join(" ", s.getKeywords())) : "";
        int matched = 0;
        for (String t : tokens) {
            boolean hit = false;
            if (name.contains(t)) { signals.add("name:" + t); hit = true; }
            if (tables.contains(t)) { signals.add("table:" + t); hit = true; }
            if (keywords.contains(t)) { signals.add("keyword:" + t); hit = true; }
            if (desc.contains(t)) { signals.add("description:" + t); hit = true; }
            // The SQL text is checked only when no other field matched, so an "sql:" signal means
            // the token was found nowhere else.
            if (!hit && sql.contains(t)) { signals.add("sql:" + t); hit = true; }
            if (hit) {
                matched++;
            }
        }
        // The caller returns early on empty tokens, so this never divides by zero; each token
        // counts once however many fields it hits, so 3 of 4 tokens gives 0.75. contains is a
        // substring test, so "or" also matches "order".
        return (double) matched / tokens.size();
    }

    private static String buildMatchReason(List<String> signals) {
        // Happens when a candidate passed on rank alone and no token was found by substring in the
        // checked fields.
        if (signals.isEmpty()) {
            return "全文检索命中";
        }
        StringBuilder sb = new StringBuilder();
        // Call order fixes the label order in the text, e.g. "名称匹配: orders; 表名匹配: orders, daily".
        appendReason(sb, signals, "name:", "名称匹配");
        appendReason(sb, signals, "table:", "表名匹配");
        appendReason(sb, signals, "keyword:", "关键词匹配");
        appendReason(sb, signals, "description:", "说明匹配");
        appendReason(sb, signals, "sql:", "SQL 匹配");
        return sb.toString();
    }

    private static void appendReason(StringBuilder sb, List<String> signals, String prefix, String label) {
        // Strips the field prefix and de-duplicates, so a token hit twice in one field is listed
        // once under its label.
        List<String> terms = signals.stream()
                .filter(sig -> sig.startsWith(prefix))
                .map(sig -> sig.substring(prefix.length()))
                .distinct()
                .toList();
        if (!terms.isEmpty()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(label).append(": ").append(String.join(", ", terms));
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private List<String> parseList(String json) {
        // Null, blank or malformed JSON becomes an empty list, so a bad column never fails the
        // whole row.
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            return objectMapper.readValue(json, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Declared after objectMapper and calls parseList per row; because id comes from the column,
     * getId on a loaded row derives nothing unless that column is null.
     */
    private final RowMapper<SqlSnippetModel> mapper = (rs, rowNum) -> {
        SqlSnippetModel m = new SqlSnippetModel();
        m.setId(rs.getString("id"));
        m.setFilePath(rs.getString("file_path"));
        m.setFileMtime(rs.getLong("file_mtime"));
        m.setFileSize(rs.getLong("file_size"));
        m.setSnippetName(rs.getString("snippet_name"));
        m.setDescription(rs.getString("description"));
        m.setSqlText(rs.getString("sql_text"));
        m.setTables(parseList(rs.getString("tables_json")));
        m.setKeywords(parseList(rs.getString("keywords_json")));
        m.setPartitionFields(parseList(rs.getString("partition_fields_json")));
        // The integer column maps to true for any non-zero value.
        m.setHasDateLiteral(rs.getInt("has_date_literal") != 0);
        m.setRewritePolicy(rs.getString("rewrite_policy"));
        m.setSnippetOrder(rs.getInt("snippet_order"));
        m.setUpdatedAt(rs.getLong("updated_at"));
        return m;
    };

    // ── 结果类型 ──

    /**
     * 一页片段列表。
     */
    public static class SnippetListResult {
        /**
         * Holds one page, the total row count across all pages and whether rows lie beyond this
         * page.
         */
        private final List<SqlSnippetModel> snippets;
        private final int total;
        private final boolean hasMore;

        public SnippetListResult(List<SqlSnippetModel> snippets, int total, boolean hasMore) {
            this.snippets = snippets;
            this.total = total;
            this.hasMore = hasMore;
        }

        public List<SqlSnippetModel> getSnippets() { return snippets; }
        public int getTotal() { return total; }
        public boolean isHasMore() { return hasMore; }
    }

    /**
     * 一条检索结果：片段、分数（0..1）与命中说明。
     */
    public static class SearchResult {
        private final SqlSnippetModel snippet;
        /**
         * Always within 0..1, as search computes and caps it.
         */
        private final double score;
        private final String matchReason;

        public SearchResult(SqlSnippetModel snippet, double score, String matchReason) {
            this.snippet = snippet;
            this.score = score;
            this.matchReason = matchReason;
        }

        public SqlSnippetModel getSnippet() { return snippet; }
        public double getScore() { return score; }
        public String getMatchReason() { return matchReason; }
    }

    /**
     * 检索结果与诊断信息。
     */
    public static class SearchOutcome {
        private final List<SearchResult> results;
        private final SearchExplain explain;

        public SearchOutcome(List<SearchResult> results, SearchExplain explain) {
            this.results = results;
            this.explain = explain;
        }

        public List<SearchResult> getResults() { return results; }
        public SearchExplain getExplain() { return explain; }
    }

    /**
     * 检索诊断：使用的查询词、规范化后的查询、命中信号，以及候选是否全部低于阈值。
     */
    public static class SearchExplain {
        /**
         * The tokens actually sent to FTS, after de-duplication and the MAX_TOKENS cap.
         */
        private final List<String> tokensUsed;
        private final String normalizedIntent;
        private final List<String> matchedSignals;
        private final boolean rejectedByThreshold;

        public SearchExplain(List<String> tokensUsed, String normalizedIntent,
                             List<String> matchedSignals, boolean rejectedByThreshold) {
            this.tokensUsed = tokensUsed;
            this.normalizedIntent = normalizedIntent;
            this.matchedSignals = matchedSignals;
            this.rejectedByThreshold = rejectedByThreshold;
        }

        public List<String> getTokensUsed() { return tokensUsed; }
        public String getNormalizedIntent() { return normalizedIntent; }
        public List<String> getMatchedSignals() { return matchedSignals; }
        public boolean isRejectedByThreshold() { return rejectedByThreshold; }
    }
}
