/*
 * Keeps in-memory counters of SQL executions and failures, plus a bounded window of the most
 * recent failure samples, and derives reports from them. Callers report each run through
 * recordExecution and each failure through recordFailure; the two counters are independent, and
 * the success rate treats failures as a subset of executions. getStatistics' breakdowns,
 * discoverPatterns and generateRuleCandidates read only the retained samples, so after more than
 * 500 failures they describe the latest window rather than the totals. Samples live in a
 * concurrent deque and counters in atomic longs, so recording can run from several threads; clear
 * resets all three.
 */
package com.mivelor.server.agent.core;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FailureAnalyticsService {

    private static final Logger log = LoggerFactory.getLogger(FailureAnalyticsService.class);
    /**
     * Cap on retained samples; recordFailure evicts the oldest entries beyond it.
     */
    private static final int MAX_SAMPLES = 500;

    /**
     * Oldest failure at the head and newest at the tail; getRecentSamples and the first-sample
     * choices in the reports rely on this order.
     */
    private final Deque<FailureSample> samples = new ConcurrentLinkedDeque<>();
    private final AtomicLong totalFailures = new AtomicLong(0);
    private final AtomicLong totalExecutions = new AtomicLong(0);

    /**
     * Snapshot of one failed execution. The timestamp is taken at construction, that is when
     * recordFailure runs, and a null change list is stored as an empty list.
     */
    public static class FailureSample {
        private final String sql;
        private final String errorCode;
        private final String errorMessage;
        private final String sessionId;
        private final Instant timestamp;
        private final boolean wasRewritten;
        private final boolean wasLinted;
        private final List<String> rewriteChanges;

        public FailureSample(String sql, String errorCode, String errorMessage,
                             String sessionId, boolean wasRewritten, boolean wasLinted,
                             List<String> rewriteChanges) {
            this.sql = sql;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.sessionId = sessionId;
            this.timestamp = Instant.now();
            this.wasRewritten = wasRewritten;
            this.wasLinted = wasLinted;
            this.rewriteChanges = rewriteChanges != null ? rewriteChanges : List.of();
        }

        public String getSql() { return sql; }
        public String getErrorCode() { return errorCode; }
        public String getErrorMessage() { return errorMessage; }
        public String getSessionId() { return sessionId; }
        public Instant getTimestamp() { return timestamp; }
        public boolean isWasRewritten() { return wasRewritten; }
        public boolean isWasLinted() { return wasLinted; }
        public List<String> getRewriteChanges() { return rewriteChanges; }
    }

    public void recordExecution() {
        totalExecutions.incrementAndGet();
    }

    public void recordFailure(String sql, String errorCode, String errorMessage,
                               String sessionId, boolean wasRewritten,
                               boolean wasLinted, List<String> rewriteChanges) {
        totalFailures.incrementAndGet();

        // SQL longer than 2000 characters keeps its first 2000 followed by a marker, so a
        // 5000-character query is stored as 2000 characters plus "...[truncated]"; null passes
        // through unchanged.
        String truncatedSql = sql != null && sql.length() > 2000
                ? sql.substring(0, 2000) + "...[truncated]"
                : sql;

        FailureSample sample = new FailureSample(
                truncatedSql, errorCode, errorMessage, sessionId,
                wasRewritten, wasLinted, rewriteChanges);

        samples.addLast(sample);

        // Evicts from the head so only the newest 500 remain; ConcurrentLinkedDeque.size() walks
        // the whole deque on each check.
        while (samples.size() > MAX_SAMPLES) {
            samples.pollFirst();
        }

        log.info("[FailureAnalytics] Recorded failure: errorCode={}, rewritten={}, linted={}, total={}/{}",
                errorCode, wasRewritten, wasLinted,
                totalFailures.get(), totalExecutions.get());
    }

    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("totalExecutions", totalExecutions.get());
        stats.put("totalFailures", totalFailures.get());
        // Formatted to one decimal place: 200 executions with 15 failures give (1 - 0.075) * 100 =
        // "92.5%"; with no executions the rate is "N/A". The counters are read separately, so they
        // may reflect slightly different moments.
        stats.put("successRate", totalExecutions.get() > 0
                ? String.format("%.1f%%", (1.0 - (double) totalFailures.get() / totalExecutions.get()) * 100)
                : "N/A");
        stats.put("sampleCount", samples.size());

        // Counts per error code over the retained samples only, skipping null or empty codes; the
        // ten highest counts are listed, and ties come in no defined order.
        Map<String, Long> errorCodeCounts = samples.stream()
                .filter(s -> s.getErrorCode() != null && !s.getErrorCode().isEmpty())
                .collect(Collectors.groupingBy(FailureSample::getErrorCode, Collectors.counting()));

        List<Map<String, Object>> topErrors = errorCodeCounts.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(10)
                .map(e -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("errorCode", e.getKey());
                    item.put("count", e.getValue());
                    return item;
                })
                .collect(Collectors.toList());
        stats.put("topErrorCodes", topErrors);

        // Both figures count retained failure samples with the flag set, not a share of all
        // executions.
        long rewrittenAndFailed = samples.stream()
                .filter(FailureSample::isWasRewritten)
                .count();
        long lintedAndFailed = samples.stream()
                .filter(FailureSample::isWasLinted)
                .count();
        stats.put("rewrittenButFailed", rewrittenAndFailed);
        stats.put("lintedButFailed", lintedAndFailed);

        return stats;
    }

    public List<FailureSample> getRecentSamples(int limit) {
        List<FailureSample> all = new ArrayList<>(samples);
        // Copies the deque, then returns the last limit entries, oldest first; a limit larger than
        // the window returns everything, and a limit of zero returns an empty list.
        int fromIndex = Math.max(0, all.size() - limit);
        return all.subList(fromIndex, all.size());
    }

    public List<FailureSample> getSamplesByErrorCode(String errorCode) {
        // errorCode must be non-null because equals is called on it; samples with a null code
        // never match.
        return samples.stream()
                .filter(s -> errorCode.equals(s.getErrorCode()))
                .collect(Collectors.toList());
    }

    public List<Map<String, Object>> discoverPatterns(int threshold) {
        Map<String, List<FailureSample>> grouped = samples.stream()
                .filter(s -> s.getErrorCode() != null && !s.getErrorCode().isEmpty())
                .collect(Collectors.groupingBy(FailureSample::getErrorCode));

        // Groups with at least threshold samples, largest first; sampleSql and sampleError come
        // from the oldest retained sample of each group, since groupingBy keeps encounter order.
        return grouped.entrySet().stream()
                .filter(e -> e.getValue().size() >= threshold)
                .sorted((a, b) -> b.getValue().size() - a.getValue().size())
                .map(e -> {
                    Map<String, Object> pattern = new LinkedHashMap<>();
                    pattern.put("errorCode", e.getKey());
                    pattern.put("occurrences", e.getValue().size());
                    pattern.put("sampleSql", e.getValue().get(0).getSql());
                    pattern.put("sampleError", e.getValue().get(0).getErrorMessage());
                    return pattern;
                })
                .collect(Collectors.toList());
    }

    public List<Map<String, Object>> generateRuleCandidates(int minOccurrences) {
        List<Map<String, Object>> candidates = new ArrayList<>();

        // The key joins the code with the extractErrorKeyword category, e.g. "42000|syntax", so
        // one code can yield several candidates; unlike discoverPatterns, an empty code is kept.
        Map<String, List<FailureSample>> grouped = samples.stream()
                .filter(s -> s.getErrorCode() != null)
                .collect(Collectors.groupingBy(s -> s.getErrorCode() + "|" + extractErrorKeyword(s.getErrorMessage())));

        for (Map.Entry<String, List<FailureSample>> entry : grouped.entrySet()) {
            if (entry.getValue().size() < minOccurrences) continue;

            List<FailureSample> group = entry.getValue();
            String errorCode = group.get(0).getErrorCode();
            String keyword = extractErrorKeyword(group.get(0).getErrorMessage());

            String commonPattern = findCommonSqlPattern(group);

            Map<String, Object> candidate = new LinkedHashMap<>();
            candidate.put("errorCode", errorCode);
            candidate.put("keyword", keyword);
            candidate.put("occurrences", group.size());
            // The suggested type depends on the first sample alone: "linter" if that failure had
            // already gone through the rewriter, "rewriter" otherwise. bypassedRewriter holds only
            // when no sample in the group was rewritten.
            candidate.put("suggestedRuleType", group.get(0).isWasRewritten() ? "linter" : "rewriter");
            candidate.put("commonPattern", commonPattern);
            candidate.put("sampleSql", group.get(0).getSql());
            candidate.put("sampleError", group.get(0).getErrorMessage());
            candidate.put("bypassedRewriter", group.stream().noneMatch(FailureSample::isWasRewritten));
            candidates.add(candidate);
        }

        // Largest groups first; the values are the Integer sizes stored above.
        candidates.sort((a, b) -> (int) b.get("occurrences") - (int) a.get("occurrences"));
        log.info("[FailureAnalytics] Generated {} rule candidates from {} samples", candidates.size(), samples.size());
        return candidates;
    }

    private String extractErrorKeyword(String errorMessage) {
        if (errorMessage == null) return "unknown";
        String lower = errorMessage.toLowerCase();
        // The first word after "function" or "udf", optionally quoted, takes precedence, so
        // "undefined function 'nvl'" gives "func:nvl". Otherwise the first matching phrase in the
        // order below decides, so a message containing both "not found" and "type" is "not_found",
        // and a null message is "unknown".
        Matcher funcMatcher = Pattern
                .compile("(?:function|udf)\\s+['\"]?(\\w+)['\"]?", Pattern.CASE_INSENSITIVE)
                .matcher(lower);
        if (funcMatcher.find()) return "func:" + funcMatcher.group(1);
        if (lower.contains("not found")) return "not_found";
        if (lower.contains("syntax error") || lower.contains("unexpected")) return "syntax";
        if (lower.contains("type")) return "type";
        if (lower.contains("permission") || lower.contains("denied")) return "permission";
        if (lower.contains("partition")) return "partition";
        if (lower.contains("timeout") || lower.contains("exceeded")) return "limit";
        return "other";
    }

    private String findCommonSqlPattern(List<FailureSample> group) {
        if (group.isEmpty()) return null;
        Map<String, Integer> keywordCounts = new LinkedHashMap<>();
        // Substring probes on the upper-cased SQL; each keyword counts at most once per sample.
        String[] targetKeywords = {
            "NOW(", "IFNULL(", "ISNULL(", "GROUP_CONCAT(", "STRING_AGG(",
            "DATE_FORMAT(", "STR_TO_DATE(", "JSON_EXTRACT(", "CURDATE(",
            "CROSS JOIN", "LIMIT ", "OFFSET", "ON DUPLICATE", "REPLACE INTO",
            "SIMILAR TO", "INTERVAL", "::", "VARCHAR", "INTEGER", "BOOLEAN"
        };
        for (FailureSample sample : group) {
            if (sample.getSql() == null) continue;
            String upper = sample.getSql().toUpperCase();
            for (String kw : targetKeywords) {

                if (upper.contains(kw.toUpperCase())) {
                    keywordCounts.merge(kw, 1, Integer::sum);
                }
            }
        }
        // Keep only keywords found in more than half of the group's samples
        int threshold = group.size() / 2;
        // group.size() / 2 uses integer division, so a keyword needs 3 hits in a group of 5 and
        // also 3 in a group of 4. When no keyword qualifies, the result is an empty string, not
        // null.
        return keywordCounts.entrySet().stream()
                .filter(e -> e.getValue() > threshold)
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(", "));
    }

    /**
     * After this, getStatistics reports zero counts, an empty error list and a success rate of
     * "N/A".
     */
    public void clear() {
        samples.clear();
        totalFailures.set(0);
        totalExecutions.set(0);
    }
}
