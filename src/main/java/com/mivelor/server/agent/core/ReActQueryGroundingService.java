/*
 * Replaces a markdown table inside an agent's finish summary with a table rendered from real query
 * results, when the summary's table matches one of those results closely enough. The finish action
 * is checked first. The summary is then scanned for table blocks, and candidates are gathered from
 * successful executeQuery steps and from the context's stored results, newest first. Each table is
 * scored against each candidate, and the best pair is spliced back into the text as a freshly
 * rendered table. The caller can then copy the new text into the result map fields that still hold
 * the old summary. Further helpers turn the same rows into key-findings, conclusion and totals
 * text, pick metric columns by name tokens, and sum numeric cells; no state is kept between calls.
 */
package com.mivelor.server.agent.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds no fields besides the logger, so calls share no state and one instance can serve every
 * caller.
 */
@Component
public class ReActQueryGroundingService {
    private static final Logger log = LoggerFactory.getLogger(ReActQueryGroundingService.class);

    /**
     * A table found in the summary. startIndex is inclusive and endIndex exclusive, both offsets
     * into the LF-only summary text, so rawText equals text.substring(startIndex, endIndex) and
     * the pair can be used directly to splice a replacement in.
     */
    public static final class MarkdownTableBlock {
        private final int startIndex;
        private final int endIndex;
        private final List<String> headers;
        private final int dataRowCount;
        private final String rawText;

        public MarkdownTableBlock(int startIndex, int endIndex, List<String> headers, int dataRowCount, String rawText) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            // Null becomes an empty list, so getHeaders never returns null and callers can call
            // size() or isEmpty() without a check.
            this.headers = headers != null ? List.copyOf(headers) : List.of();
            // A negative count is clamped to 0. Zero means "header and separator only", which the
            // grounding path reads as "show every query row".
            this.dataRowCount = Math.max(dataRowCount, 0);
            this.rawText = rawText != null ? rawText : "";
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public List<String> getHeaders() {
            return headers;
        }

        public int getDataRowCount() {
            return dataRowCount;
        }

        public String getRawText() {
            return rawText;
        }
    }

    /**
     * One query result reduced to its column names and rows, where each row maps column name to
     * cell value. Null inputs become empty lists, and the collector drops any candidate with no
     * rows or no columns.
     */
    public static final class QueryGroundingCandidate {
        private final List<String> columns;
        private final List<Map<String, Object>> rows;
        /**
         * 0 is the newest result. Each older result that reaches the builder gets the next number,
         * and scoring subtracts 0.15 per step.
         */
        private final int recencyOrder;

        public QueryGroundingCandidate(List<String> columns, List<Map<String, Object>> rows, int recencyOrder) {
            this.columns = columns != null ? List.copyOf(columns) : List.of();
            this.rows = rows != null ? List.copyOf(rows) : List.of();
            this.recencyOrder = recencyOrder;
        }

        public List<String> getColumns() {
            return columns;
        }

        public List<Map<String, Object>> getRows() {
            return rows;
        }

        public int getRecencyOrder() {
            return recencyOrder;
        }
    }

    /**
     * The original text is kept so alignFinishResultWithGroundedSummary can spot result fields
     * that still hold the un-grounded summary.
     */
    public static final class FinishSummaryGrounding {
        private final String originalSummary;
        private final String groundedSummary;

        public FinishSummaryGrounding(String originalSummary, String groundedSummary) {
            this.originalSummary = originalSummary;
            this.groundedSummary = groundedSummary;
        }

        public String getOriginalSummary() {
            return originalSummary;
        }

        public String getGroundedSummary() {
            return groundedSummary;
        }
    }

    /**
     * The best table/candidate pairing found so far, with its score. The strict greater-than
     * comparison in the caller decides which pair wins a tie.
     */
    public static final class QueryGroundingMatch {
        private final MarkdownTableBlock table;
        private final QueryGroundingCandidate candidate;
        private final double score;

        public QueryGroundingMatch(MarkdownTableBlock table, QueryGroundingCandidate candidate, double score) {
            this.table = table;
            this.candidate = candidate;
            this.score = score;
        }

        public MarkdownTableBlock getTable() {
            return table;
        }

        public QueryGroundingCandidate getCandidate() {
            return candidate;
        }

        public double getScore() {
            return score;
        }
    }

    /**
     * The body of a markdown section: it starts at the line after the heading and ends at the next
     * heading of equal or higher rank. The constructor forces 0 <= contentStartIndex <= endIndex,
     * so substring calls on these bounds never get a reversed range.
     */
    public static final class MarkdownSectionBlock {
        private final int contentStartIndex;
        private final int endIndex;

        public MarkdownSectionBlock(int contentStartIndex, int endIndex) {
            this.contentStartIndex = Math.max(contentStartIndex, 0);
            this.endIndex = Math.max(endIndex, this.contentStartIndex);
        }

        public int getContentStartIndex() {
            return contentStartIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }

    /**
     * Without steps, candidates come only from the context's previousQueryResults.
     */
    public FinishSummaryGrounding maybeGroundFinishSummary(ReActResult.Action action, AgentContext context,
            java.util.function.Consumer<Map<String, Object>> eventEmitter) {
        return maybeGroundFinishSummary(action, context, null, eventEmitter);
    }

    /**
     * Returns null whenever nothing would change. On success it mutates the action, replacing its
     * args with a copy that holds the grounded summary, and emits one finish_summary_grounded
     * event.
     */
    public FinishSummaryGrounding maybeGroundFinishSummary(ReActResult.Action action, AgentContext context,
            List<ReActResult.ReActStep> steps,
            java.util.function.Consumer<Map<String, Object>> eventEmitter) {
        // 只处理 finish 且显式携带 summary 的场景。
        if (action == null || !"finish".equals(action.getTool()) || action.getArgs() == null) {
            return null;
        }
        Object summaryObj = action.getArgs().get("summary");
        // A missing, non-string or blank summary gives no table to ground.
        if (!(summaryObj instanceof String) || ((String) summaryObj).isBlank()) {
            return null;
        }

        String originalSummary = (String) summaryObj;
        String groundedSummary = groundFinishSummaryWithQueryResults(originalSummary, context, steps);
        // The null return covers three cases: no table, no candidate, and a match that scored too
        // low or rendered identically.
        if (groundedSummary == null || groundedSummary.isBlank() || Objects.equals(groundedSummary, originalSummary)) {
            // 没有足够高置信度匹配，就保持原 summary，避免把无关表格强行塞进结论里。
            return null;
        }

        // A new ordered map is built and swapped in through setArgs, instead of writing into the
        // existing args map. All other arguments keep their order.
        Map<String, Object> groundedArgs = new LinkedHashMap<>(action.getArgs());
        groundedArgs.put("summary", groundedSummary);
        action.setArgs(groundedArgs);

        // The emitter is optional. The event only signals that a change happened and carries no
        // summary text.
        if (eventEmitter != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("type", "finish_summary_grounded");
            event.put("data", Map.of(
                    "reason", "latest_query_result_table_replaced",
                    "changed", true
            ));
            eventEmitter.accept(event);
        }
        log.info("[ReAct] Grounded finish summary with canonical query result table");
        return new FinishSummaryGrounding(originalSummary, groundedSummary);
    }

    /**
     * Each of finalAnswer, summary and result is overwritten only when it is missing, non-string,
     * blank or exactly equal to the original summary. For example, {finalAnswer: original,
     * summary: "custom"} becomes {finalAnswer: grounded, summary: "custom", result: grounded}. The
     * input map is copied, not modified.
     */
    public Map<String, Object> alignFinishResultWithGroundedSummary(Map<String, Object> result,
            FinishSummaryGrounding grounding) {
        if (result == null || grounding == null) {
            return result;
        }

        Map<String, Object> aligned = new LinkedHashMap<>(result);
        Object finalAnswer = aligned.get("finalAnswer");
        if (!(finalAnswer instanceof String) || ((String) finalAnswer).isBlank()
                || Objects.equals(finalAnswer, grounding.getOriginalSummary())) {
            aligned.put("finalAnswer", grounding.getGroundedSummary());
        }

        Object summary = aligned.get("summary");
        if (!(summary instanceof String) || ((String) summary).isBlank()
                || Objects.equals(summary, grounding.getOriginalSummary())) {
            aligned.put("summary", grounding.getGroundedSummary());
        }

        Object resultText = aligned.get("result");
        if (!(resultText instanceof String) || ((String) resultText).isBlank()
                || Objects.equals(resultText, grounding.getOriginalSummary())) {
            aligned.put("result", grounding.getGroundedSummary());
        }
        return aligned;
    }

    /**
     * Overload that takes no step history, so only context results are considered.
     */
    public String groundFinishSummaryWithQueryResults(String summary, AgentContext context) {
        return groundFinishSummaryWithQueryResults(summary, context, null);
    }

    /**
     * The early exits return the caller's exact string. Once a match is accepted, the return value
     * is the LF-normalized text, with the best-matching table swapped when its rendering differs.
     * Only one table is ever replaced, even if the summary contains several.
     */
    public String groundFinishSummaryWithQueryResults(String summary, AgentContext context,
            List<ReActResult.ReActStep> steps) {
        if (summary == null || summary.isBlank()) {
            return summary;
        }

        // 取 summary 里的所有 markdown 表格块作为待校正对象。
        String normalizedSummary = summary.replace("\r\n", "\n");
        // Table offsets are computed on the normalized text, which is why the splice below uses
        // normalizedSummary and not summary.
        List<MarkdownTableBlock> tables = extractMarkdownTableBlocks(normalizedSummary);
        if (tables.isEmpty()) {
            return summary;
        }

        // 从最近的查询观察里收集候选结果，后续用列名重合度和行数做排序。
        List<QueryGroundingCandidate> candidates = collectQueryGroundingCandidates(context, steps);
        if (candidates.isEmpty()) {
            return summary;
        }

        // Every table is scored against every candidate. Because of the strict greater-than, a tie
        // keeps the earlier pair: the first table in the text and the candidate nearer the front
        // of the list, which is the newer one.
        QueryGroundingMatch bestMatch = null;
        for (MarkdownTableBlock table : tables) {
            for (QueryGroundingCandidate candidate : candidates) {
                double score = scoreQueryGroundingMatch(table, candidate);
                if (bestMatch == null || score > bestMatch.getScore()) {
                    // 选出最像“同一张结果表”的候选，而不是简单按最新时间覆盖。
                    bestMatch = new QueryGroundingMatch(table, candidate, score);
                }
            }
        }

        // A weak match is discarded and the summary is left as written.
        if (!shouldApplyQueryGrounding(bestMatch, tables.size(), candidates.size())) {
            return summary;
        }

        // 行数不超过 summary 原表格的数据行数；原表格没有数据行时展示全部查询行。
        int rowLimit = bestMatch.getTable().getDataRowCount() > 0
                ? Math.min(bestMatch.getTable().getDataRowCount(), bestMatch.getCandidate().getRows().size())
                : bestMatch.getCandidate().getRows().size();
        // The returned names are the candidate's own column names, in the summary's header order
        // first. Passing them as both labels and lookup keys makes each cell read the real row
        // key.
        List<String> displayColumns = chooseGroundedTableDisplayColumns(bestMatch);
        String canonicalTable = renderMarkdownTable(
                displayColumns,
                displayColumns,
                bestMatch.getCandidate().getRows(),
                rowLimit);
        // The scanned block keeps its trailing newline, so the replacement must end with one too.
        // Otherwise the text after the table would join onto its last row.
        if (bestMatch.getTable().getRawText().endsWith("\n") && !canonicalTable.endsWith("\n")) {
            canonicalTable = canonicalTable + "\n";
        }

        // 先做一层等价性判断，避免 summary 本来已经干净时还重复改写。
        String groundedSummary = normalizedSummary;
        // The comparison collapses whitespace only, so "|  a  |" equals "| a |", but "|---|" and
        // "| --- |" still count as different.
        if (!normalizeMultilineText(bestMatch.getTable().getRawText())
                .equals(normalizeMultilineText(canonicalTable))) {
            // Text before and after the block is kept byte for byte. Only the range [startIndex,
            // endIndex) is replaced.
            groundedSummary = normalizedSummary.substring(0, bestMatch.getTable().getStartIndex())
                    + canonicalTable
                    + normalizedSummary.substring(bestMatch.getTable().getEndIndex());
        }

        return groundedSummary;
    }

    /**
     * Returns blocks in text order. The scan never backs up, because the cursor always moves to
     * the end of a found block or to the next line.
     */
    public List<MarkdownTableBlock> extractMarkdownTableBlocks(String text) {
        List<MarkdownTableBlock> blocks = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return blocks;
        }

        // 顺序扫描 markdown 行，识别“表头 + 分隔线 + 数据行”的标准块结构。
        int cursor = 0;
        // A block is a table-like header line, then a separator line, then any run of table-like
        // lines as data rows. For "x\n|a|b|\n|-|-|\n|1|2|\nmore" one block is found: it starts at
        // offset 2, has one data row, and ends just after "|1|2|\n".
        while (cursor < text.length()) {
            int lineEnd = text.indexOf('\n', cursor);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            String headerLine = text.substring(cursor, lineEnd);
            int nextLineStart = lineEnd < text.length() ? lineEnd + 1 : text.length();

            // A header on the final line cannot have a separator under it, so it is skipped.
            if (!looksLikeMarkdownTableLine(headerLine) || nextLineStart >= text.length()) {
                cursor = nextLineStart;
                continue;
            }

            int separatorEnd = text.indexOf('\n', nextLineStart);
            if (separatorEnd < 0) {
                separatorEnd = text.length();
            }
            String separatorLine = text.substring(nextLineStart, separatorEnd);
            // The cursor moves only one line, so the rejected separator line can still be tried as
            // a header itself.
            if (!looksLikeMarkdownTableSeparatorLine(separatorLine)) {
                cursor = nextLineStart;
                continue;
            }

            // With no data rows the block is just header plus separator, and dataRowCount stays 0.
            int blockEndExclusive = separatorEnd < text.length() ? separatorEnd + 1 : text.length();
            int dataRowCount = 0;
            int scanStart = blockEndExclusive;
            // The run of data rows stops at the first line that is not table-like. A blank line
            // ends the block without becoming part of it, so the spliced table keeps the blank
            // line that follows it.
            while (scanStart < text.length()) {
                int scanEnd = text.indexOf('\n', scanStart);
                if (scanEnd < 0) {
                    scanEnd = text.length();
                }
                String dataLine = text.substring(scanStart, scanEnd);
                if (looksLikeMarkdownTableLine(dataLine)) {
                    dataRowCount += 1;
                    blockEndExclusive = scanEnd < text.length() ? scanEnd + 1 : text.length();
                    scanStart = blockEndExclusive;
                    continue;
                }
                if (dataLine.isBlank()) {
                    scanStart = scanEnd < text.length() ? scanEnd + 1 : text.length();
                    break;
                }
                break;
            }

            // Only the header line is parsed into cells. The separator and data rows are counted
            // but not split.
            List<String> headers = parseMarkdownTableCells(headerLine);
            String rawText = text.substring(cursor, blockEndExclusive);
            blocks.add(new MarkdownTableBlock(cursor, blockEndExclusive, headers, dataRowCount, rawText));
            cursor = blockEndExclusive;
        }

        return blocks;
    }

    /**
     * A trimmed line needs a leading and a trailing pipe and at least 3 characters, so "|" and
     * "||" are rejected and "| |" is accepted.
     */
    public boolean looksLikeMarkdownTableLine(String line) {
        if (line == null || line.isBlank()) {
            return false;
        }
        String trimmed = line.trim();
        return trimmed.startsWith("|") && trimmed.endsWith("|") && trimmed.length() >= 3;
    }

    /**
     * Between the outer pipes, only '-', ':', space and '|' may appear, and at least one '-' is
     * required. "|:---|--:|" passes; "| : |" fails.
     */
    public boolean looksLikeMarkdownTableSeparatorLine(String line) {
        if (line == null || line.isBlank()) {
            return false;
        }
        String trimmed = line.trim();
        if (!trimmed.startsWith("|") || !trimmed.endsWith("|")) {
            return false;
        }
        String inner = trimmed.substring(1, trimmed.length() - 1);
        for (char c : inner.toCharArray()) {
            if (c != '-' && c != ':' && c != ' ' && c != '|') {
                return false;
            }
        }
        return inner.contains("-");
    }

    /**
     * Cells are trimmed. String.split drops trailing empty pieces, so "|a||" yields ["a"] while "|
     * a | |" yields ["a", ""].
     */
    public List<String> parseMarkdownTableCells(String line) {
        if (line == null || line.isBlank()) {
            return List.of();
        }
        String trimmed = line.trim();
        if (!trimmed.startsWith("|") || !trimmed.endsWith("|")) {
            return List.of();
        }
        String inner = trimmed.substring(1, trimmed.length() - 1);
        String[] cells = inner.split("\\|");
        List<String> result = new ArrayList<>();
        for (String cell : cells) {
            result.add(cell.trim());
        }
        return result;
    }

    /**
     * Overload with no step history.
     */
    public List<QueryGroundingCandidate> collectQueryGroundingCandidates(AgentContext context) {
        return collectQueryGroundingCandidates(context, null);
    }

    /**
     * Steps are read newest to oldest, then the context list from its last element to its first.
     * recencyOrder keeps counting across both sources, so every step candidate ranks as more
     * recent than any context entry. The counter moves on for each Map result handed to the
     * builder, even when the builder rejects it.
     */
    public List<QueryGroundingCandidate> collectQueryGroundingCandidates(AgentContext context,
            List<ReActResult.ReActStep> steps) {
        List<QueryGroundingCandidate> candidates = new ArrayList<>();
        int recencyOrder = 0;

        // 1) 从 steps 中收集 executeQuery 的成功观察结果（ReAct 步骤历史）
        if (steps != null) {
            for (int i = steps.size() - 1; i >= 0; i--) {
                ReActResult.ReActStep step = steps.get(i);
                // Only successful executeQuery observations whose result is a Map can become
                // candidates. Failed calls and other tools are skipped before any recency number
                // is used.
                if (step == null || step.getObservation() == null || !step.getObservation().isSuccess()) {
                    continue;
                }
                if (step.getAction() == null || !"executeQuery".equals(step.getAction().getTool())) {
                    continue;
                }
                Object result = step.getObservation().getResult();
                if (!(result instanceof Map<?, ?> resultMap)) {
                    continue;
                }
                // A malformed result is logged at debug level and skipped, so one bad entry does
                // not stop collection.
                try {
                    QueryGroundingCandidate candidate = buildQueryGroundingCandidate(castObjectMap(resultMap),
                            recencyOrder++);
                    if (candidate != null && !candidate.getRows().isEmpty() && !candidate.getColumns().isEmpty()) {
                        candidates.add(candidate);
                    }
                } catch (Exception e) {
                    log.debug("[Grounding] Failed to build candidate from step: {}", e.getMessage());
                }
            }
        }

        // 2) 从 context 的 previousQueryResults 收集
        if (context != null) {
            // Only a List stored under previousQueryResults is read, and only its Map elements are
            // used. Any other shape adds nothing.
            Object previousResults = context.get("previousQueryResults");
            if (previousResults instanceof List<?> resultList) {
                for (int index = resultList.size() - 1; index >= 0; index--) {
                    Object item = resultList.get(index);
                    if (!(item instanceof Map<?, ?> resultMap)) {
                        continue;
                    }
                    try {
                        QueryGroundingCandidate candidate = buildQueryGroundingCandidate(castObjectMap(resultMap),
                                recencyOrder++);
                        if (candidate != null && !candidate.getRows().isEmpty() && !candidate.getColumns().isEmpty()) {
                            candidates.add(candidate);
                        }
                    } catch (Exception e) {
                        log.debug("[Grounding] Failed to build candidate from result: {}", e.getMessage());
                    }
                }
            }
        }

        return candidates;
    }

    /**
     * Copies entries into an insertion-ordered map and drops any entry whose key is not a String,
     * including null keys. The values themselves are put in as they are.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> castObjectMap(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() instanceof String) {
                result.put((String) entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Columns and rows are looked up in display first, then in rawResult, then at the top level.
     * The extract helpers return an empty list and never null, so rawResult is read only when
     * display is absent or not a Map. An empty list from display falls through to the top-level
     * keys. The method returns null when either list is still empty.
     */
    public QueryGroundingCandidate buildQueryGroundingCandidate(Map<String, Object> resultMap, int recencyOrder) {
        Object displayObj = resultMap.get("display");
        Object rawResultObj = resultMap.get("rawResult");

        List<String> columns = null;
        List<Map<String, Object>> rows = null;

        if (displayObj instanceof Map<?, ?> display) {
            columns = extractQueryColumns(display.get("columns"));
            rows = extractQueryRows(display.get("rows"));
        }

        if ((columns == null || rows == null) && rawResultObj instanceof Map<?, ?> rawResult) {
            if (columns == null) {
                columns = extractQueryColumns(rawResult.get("columns"));
            }
            if (rows == null) {
                rows = extractQueryRows(rawResult.get("rows"));
            }
        }

        if (columns == null || columns.isEmpty()) {
            columns = extractQueryColumns(resultMap.get("columns"));
        }
        if (rows == null || rows.isEmpty()) {
            rows = extractQueryRows(resultMap.get("rows"));
        }
        if (columns == null || columns.isEmpty() || rows == null || rows.isEmpty()) {
            return null;
        }
        return new QueryGroundingCandidate(columns, rows, recencyOrder);
    }

    /**
     * Non-map elements are skipped. A value that is not a List gives an empty, immutable list.
     */
    public List<Map<String, Object>> extractQueryRows(Object rowsObj) {
        if (!(rowsObj instanceof List<?> list)) {
            return List.of();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> map) {
                result.add(castObjectMap(map));
            }
        }
        return result;
    }

    /**
     * A column may be a plain string or a map with a String "name". Other shapes are skipped, and
     * duplicate names are kept.
     */
    public List<String> extractQueryColumns(Object columnsObj) {
        if (!(columnsObj instanceof List<?> list)) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map<?, ?> colMap) {
                Object name = colMap.get("name");
                if (name instanceof String nameStr) {
                    result.add(nameStr);
                }
            } else if (item instanceof String colName) {
                result.add(colName);
            }
        }
        return result;
    }

    /**
     * A score of at least 2.25 is enough; the maximum is 7.0. Header overlap is not required: with
     * overlap 0, an equal column count, an equal row count and recency 0, the score is 0+1+1+1 =
     * 3.0. Below the threshold, the match is still accepted when there is exactly one table and
     * one candidate with the same column count and at least one row.
     */
    public boolean shouldApplyQueryGrounding(QueryGroundingMatch match, int tableCount, int candidateCount) {
        if (match == null || match.getTable() == null || match.getCandidate() == null) {
            return false;
        }
        if (match.getScore() >= 2.25d) {
            return true;
        }
        return tableCount == 1
                && candidateCount == 1
                && match.getTable().getHeaders().size() == match.getCandidate().getColumns().size()
                && !match.getCandidate().getRows().isEmpty();
    }

    /**
     * Score = 4 × header overlap + column score + row score + recency score, so header overlap
     * dominates. Example: headers [Date, Revenue, Cost] with 5 rows against columns [date,
     * revenue] with 12 rows at recency 1 gives 4×2/3 + 0.5 + 0.75 + 0.85 ≈ 4.77.
     */
    public double scoreQueryGroundingMatch(MarkdownTableBlock table, QueryGroundingCandidate candidate) {
        if (table == null || candidate == null || table.getHeaders().isEmpty() || candidate.getColumns().isEmpty()
                || candidate.getRows().isEmpty()) {
            // Negative infinity loses to any real score, and it fails the 2.25 test. It can only
            // pass the single-pair fallback, and that needs matching column counts.
            return Double.NEGATIVE_INFINITY;
        }

        // 列集合高度重合时，基本可以认定 summary 在复述同一张查询结果。
        double headerOverlap = computeHeaderOverlap(table.getHeaders(), candidate.getColumns());
        int columnDiff = Math.abs(table.getHeaders().size() - candidate.getColumns().size());
        // Each column of difference costs 0.5, so two or more columns of difference give 0.
        double columnScore = Math.max(0.0, 1.0 - columnDiff * 0.5);

        double rowScore = 0.0;
        // A summary table with no data rows gets 0 here. A candidate with more rows gets 0.75. One
        // with fewer rows scales down: 3 query rows against 5 summary rows gives 1 − 2/5 = 0.6.
        if (table.getDataRowCount() > 0) {
            if (candidate.getRows().size() == table.getDataRowCount()) {
                rowScore = 1.0;
            } else if (candidate.getRows().size() > table.getDataRowCount()) {
                rowScore = 0.75;
            } else {
                rowScore = Math.max(0.0, 1.0 - (double) (table.getDataRowCount() - candidate.getRows().size())
                        / (double) table.getDataRowCount());
            }
        }

        // Orders 0 to 6 score 1.0 down to 0.1. Order 7 and above score 0.
        double recencyScore = Math.max(0.0, 1.0 - candidate.getRecencyOrder() * 0.15);
        return headerOverlap * 4.0 + columnScore + rowScore + recencyScore;
    }

    /**
     * Matched normalized tokens are divided by the larger of the two deduplicated sets. Example:
     * {date, revenue, cost} against {date, revenue} gives 2/3. Tokens that become empty after
     * normalization are ignored.
     */
    public double computeHeaderOverlap(List<String> summaryHeaders, List<String> queryColumns) {
        if (summaryHeaders == null || summaryHeaders.isEmpty() || queryColumns == null || queryColumns.isEmpty()) {
            return 0.0;
        }
        Set<String> normalizedSummaryHeaders = new LinkedHashSet<>();
        for (String header : summaryHeaders) {
            String normalized = normalizeTableToken(header);
            if (!normalized.isBlank()) {
                normalizedSummaryHeaders.add(normalized);
            }
        }
        Set<String> normalizedQueryHeaders = new LinkedHashSet<>();
        for (String column : queryColumns) {
            String normalized = normalizeTableToken(column);
            if (!normalized.isBlank()) {
                normalizedQueryHeaders.add(normalized);
            }
        }
        if (normalizedSummaryHeaders.isEmpty() || normalizedQueryHeaders.isEmpty()) {
            return 0.0;
        }
        int matches = 0;
        for (String header : normalizedSummaryHeaders) {
            if (normalizedQueryHeaders.contains(header)) {
                matches++;
            }
        }
        return (double) matches / Math.max(normalizedSummaryHeaders.size(), normalizedQueryHeaders.size());
    }

    /**
     * Example: "Total_Revenue (USD)" becomes "totalrevenueusd". Both ASCII and full-width brackets
     * and punctuation are removed.
     */
    public String normalizeTableToken(String value) {
        if (value == null) {
            return "";
        }
        // 去掉样式字符和常见分隔符，降低 LLM 改写列名时的匹配误差。
        return value.toLowerCase(Locale.ROOT)
                .replaceAll("[`*_\\s\\-_/\\\\|()（）\\[\\]【】{}<>:：,，.;。]", "");
    }

    /**
     * Each summary header, in order, takes the first candidate column with the same normalized
     * token that has not been taken yet. All remaining candidate columns follow in their own
     * order. Example: headers [Revenue, Date] with columns [date, revenue, cost] gives [revenue,
     * date, cost].
     */
    public List<String> chooseGroundedTableDisplayColumns(QueryGroundingMatch match) {
        if (match == null || match.getTable() == null || match.getCandidate() == null) {
            return List.of();
        }
        List<String> tableHeaders = match.getTable().getHeaders();
        List<String> candidateColumns = match.getCandidate().getColumns();
        Set<String> candidateColumnSet = new LinkedHashSet<>(candidateColumns);
        List<String> displayColumns = new ArrayList<>();

        for (String header : tableHeaders) {
            String normalized = normalizeTableToken(header);
            for (String candidate : candidateColumns) {
                if (normalizeTableToken(candidate).equals(normalized) && !displayColumns.contains(candidate)) {
                    displayColumns.add(candidate);
                    break;
                }
            }
        }
        for (String candidate : candidateColumns) {
            if (!displayColumns.contains(candidate)) {
                displayColumns.add(candidate);
            }
        }
        return displayColumns;
    }

    /**
     * Returns null when there are fewer than two candidates. Otherwise it returns the first
     * candidate in list order, which is the most recent, that is not the excluded object (compared
     * by identity) and has exactly one row with an aggregate-like column.
     */
    public QueryGroundingCandidate findAggregateGroundingCandidate(List<QueryGroundingCandidate> candidates,
            QueryGroundingCandidate exclude) {
        if (candidates == null || candidates.size() <= 1) {
            return null;
        }
        for (QueryGroundingCandidate candidate : candidates) {
            if (candidate == exclude) {
                continue;
            }
            if (isStandaloneAggregateCandidate(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Matching is by substring of the normalized name. So "country" counts because it contains
     * "count", and "minute" counts because it contains "min".
     */
    public boolean looksLikeAggregateCandidate(List<String> columns) {
        if (columns == null || columns.isEmpty()) {
            return false;
        }
        Set<String> aggregateTokens = Set.of("sum", "total", "avg", "mean", "count", "max", "min");
        for (String col : columns) {
            String normalized = normalizeTableToken(col);
            for (String token : aggregateTokens) {
                if (normalized.contains(token)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the body under the first matching heading is replaced. The heading line stays in the
     * text before it, and a newline separates the generated body from the next section. The
     * summary is returned unchanged when no heading matches.
     */
    public String rewriteGroundedKeyFindingsSection(String summary, List<String> displayColumns,
            List<String> lookupColumns,
            List<Map<String, Object>> rows, int rowLimit, QueryGroundingCandidate aggregateCandidate) {
        MarkdownSectionBlock section = findMarkdownSection(summary, Set.of("关键发现", "核心发现", "key findings",
                "主要结论", "key insights"));
        if (section == null) {
            return summary;
        }
        String before = summary.substring(0, section.getContentStartIndex());
        String after = summary.substring(section.getEndIndex());
        List<Integer> metricIndexes = selectFindingMetricIndexes(lookupColumns);
        String newSection = buildGroundedKeyFindingsSection(
                displayColumns, lookupColumns, rows, rowLimit, metricIndexes, aggregateCandidate);
        return before + newSection + "\n" + after;
    }

    /**
     * Works like the key-findings rewrite, with the conclusion title set and the conclusion metric
     * selection.
     */
    public String rewriteGroundedConclusionSection(String summary, List<String> displayColumns, List<String> lookupColumns,
            List<Map<String, Object>> rows, int rowLimit, QueryGroundingCandidate aggregateCandidate) {
        MarkdownSectionBlock section = findMarkdownSection(summary,
                Set.of("结论", "分析结论", "conclusion", "总结", "summary"));
        if (section == null) {
            return summary;
        }
        String before = summary.substring(0, section.getContentStartIndex());
        String after = summary.substring(section.getEndIndex());
        List<Integer> metricIndexes = selectConclusionMetricIndexes(lookupColumns);
        String newSection = buildGroundedConclusionSection(
                displayColumns, lookupColumns, rows, rowLimit, metricIndexes, aggregateCandidate);
        return before + newSection + "\n" + after;
    }

    /**
     * The first heading whose normalized title equals any normalized target wins. Its body runs to
     * the next heading of the same or higher rank, or to the end of the text. For "## A\nx\n###
     * B\ny\n## C", the body of A is "x\n### B\ny\n".
     */
    public MarkdownSectionBlock findMarkdownSection(String text, Set<String> targetTitles) {
        if (text == null || text.isBlank() || targetTitles == null || targetTitles.isEmpty()) {
            return null;
        }
        int cursor = 0;
        while (cursor < text.length()) {
            int lineEnd = text.indexOf('\n', cursor);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            String line = text.substring(cursor, lineEnd);
            int headingLevel = countMarkdownHeadingLevel(line);
            if (headingLevel > 0) {
                String title = normalizeSectionTitle(line.substring(headingLevel).trim());
                // 目标标题按同样规则归一化后再比较，带空格的标题才能匹配上。
                boolean titleMatched = false;
                for (String targetTitle : targetTitles) {
                    if (normalizeSectionTitle(targetTitle).equals(title)) {
                        titleMatched = true;
                        break;
                    }
                }
                if (titleMatched) {
                    int nextLineStart = lineEnd < text.length() ? lineEnd + 1 : text.length();
                    int sectionEnd = text.length();
                    int scanCursor = nextLineStart;
                    while (scanCursor < text.length()) {
                        int scanEnd = text.indexOf('\n', scanCursor);
                        if (scanEnd < 0) {
                            scanEnd = text.length();
                        }
                        String scanLine = text.substring(scanCursor, scanEnd);
                        int scanLevel = countMarkdownHeadingLevel(scanLine);
                        if (scanLevel > 0 && scanLevel <= headingLevel) {
                            sectionEnd = scanCursor;
                            break;
                        }
                        scanCursor = scanEnd < text.length() ? scanEnd + 1 : text.length();
                    }
                    // The content starts on the line after the heading, so replacing the content
                    // never removes the heading.
                    return new MarkdownSectionBlock(nextLineStart, sectionEnd);
                }
            }
            cursor = lineEnd < text.length() ? lineEnd + 1 : text.length();
        }
        return null;
    }

    /**
     * Counts leading '#' after trimming, and requires a space after them plus some text. "### x"
     * gives 3; "##Title" and "###" give 0. The level has no upper limit.
     */
    public int countMarkdownHeadingLevel(String line) {
        if (line == null || line.isBlank()) {
            return 0;
        }
        String trimmed = line.trim();
        int level = 0;
        while (level < trimmed.length() && trimmed.charAt(level) == '#') {
            level++;
        }
        if (level <= 0 || level >= trimmed.length() || trimmed.charAt(level) != ' ') {
            return 0;
        }
        return level;
    }

    /**
     * Lowercases the title and removes whitespace and the listed separators, so "Key Findings:"
     * and "key findings" both become "keyfindings". Asterisks, backticks and brackets are kept.
     */
    public String normalizeSectionTitle(String title) {
        if (title == null) {
            return "";
        }
        return title.toLowerCase(Locale.ROOT).replaceAll("[\\s\\-_/\\\\|:：,，.;。]", "");
    }

    /**
     * The first lookup column is the key column. The output lists the row count with the first
     * row's key value, then the last row's key value when there are two or more rows, then one
     * total for each selected metric that is additive and has numeric cells. A rate or average
     * column is skipped instead of summed. With rowLimit at or below 0, only the aggregate part is
     * written, if any.
     */
    public String buildGroundedKeyFindingsSection(List<String> displayColumns, List<String> lookupColumns,
            List<Map<String, Object>> rows,
            int rowLimit, List<Integer> metricIndexes, QueryGroundingCandidate aggregateCandidate) {
        StringBuilder sb = new StringBuilder();
        int actualLimit = Math.min(rowLimit, rows.size());
        List<Map<String, Object>> visibleRows = actualLimit > 0 ? rows.subList(0, actualLimit) : List.of();
        if (actualLimit > 0) {
            // 核心发现优先围绕当前明细事实来组织，而不是泛化标签。
            String firstKeyColumn = lookupColumns.isEmpty() ? null : lookupColumns.get(0);
            sb.append("- 当前明细共 ").append(actualLimit).append(" 行");
            if (firstKeyColumn != null) {
                Object firstValue = visibleRows.get(0).get(firstKeyColumn);
                sb.append("，首行为 ").append(firstKeyColumn).append("=").append(formatGroundingValue(firstValue));
            }
            sb.append("\n");
            
            if (actualLimit > 1 && firstKeyColumn != null) {
                Object lastValue = visibleRows.get(actualLimit - 1).get(firstKeyColumn);
                sb.append("- 末行为 ").append(firstKeyColumn).append("=").append(formatGroundingValue(lastValue));
                sb.append("\n");
            }
            
            for (int idx : metricIndexes) {
                if (idx >= 0 && idx < lookupColumns.size()) {
                    String col = lookupColumns.get(idx);
                    if (!isAdditiveMetricColumn(col)) {
                        continue;
                    }
                    BigDecimal sum = sumGroundedMetricColumn(visibleRows, col);
                    if (sum != null) {
                        String label = resolveDisplayColumnLabel(displayColumns, lookupColumns, idx);
                        sb.append("- ").append(label).append(" 合计: ")
                          .append(formatGroundedNumericSummary(sum)).append("\n");
                    }
                }
            }
        }
        if (aggregateCandidate != null) {
            sb.append("\n").append(describeAggregateFinding(aggregateCandidate));
        }
        return sb.toString();
    }

    /**
     * The C1 line is always written, even for 0 rows, and includes the totals of any additive
     * metrics. The C2 line, which gives the first row's key value, needs at least one row and one
     * lookup column.
     */
    public String buildGroundedConclusionSection(List<String> displayColumns, List<String> lookupColumns,
            List<Map<String, Object>> rows,
            int rowLimit, List<Integer> metricIndexes, QueryGroundingCandidate aggregateCandidate) {
        StringBuilder sb = new StringBuilder();
        int actualLimit = Math.min(rowLimit, rows.size());
        List<Map<String, Object>> visibleRows = actualLimit > 0 ? rows.subList(0, actualLimit) : List.of();
        sb.append("**[结论C1]** 当前表格展示 ").append(actualLimit).append(" 行");
        List<String> totals = summarizeVisibleAdditiveMetrics(displayColumns, lookupColumns, visibleRows, metricIndexes);
        if (!totals.isEmpty()) {
            sb.append("，累计 ").append(String.join("，", totals));
        }
        sb.append("。\n");
        if (actualLimit > 0 && !lookupColumns.isEmpty()) {
            String firstKeyCol = lookupColumns.get(0);
            Object firstValue = visibleRows.get(0).get(firstKeyCol);
            sb.append("**[结论C2]** 首行 ").append(firstKeyCol).append("=").append(formatGroundingValue(firstValue));
            sb.append("\n");
        }
        if (aggregateCandidate != null) {
            sb.append("\n聚合数据:\n").append(describeAggregateFinding(aggregateCandidate));
        }
        return sb.toString();
    }

    /**
     * Unlike the findings section, every in-range metric index is summed over the whole rows list,
     * with no additive-name filter. Columns with no numeric cells are left out.
     */
    public String buildGroundedTotalsConclusion(List<String> displayColumns, List<String> lookupColumns,
            List<Map<String, Object>> rows,
            int rowLimit, List<Integer> metricIndexes) {
        StringBuilder sb = new StringBuilder();
        for (int idx : metricIndexes) {
            if (idx >= 0 && idx < lookupColumns.size()) {
                String col = lookupColumns.get(idx);
                String label = resolveDisplayColumnLabel(displayColumns, lookupColumns, idx);
                BigDecimal sum = sumGroundedMetricColumn(rows, col);
                if (sum != null) {
                    sb.append("- ").append(label).append(" 总计: ").append(formatGroundedNumericSummary(sum)).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Non-metric columns come first as "value: " fragments, and null values are skipped. Metric
     * columns follow as "label=value". Example: display [date, region, revenue], metrics [2] and
     * the row {date:"d1", region:"east", revenue:12.5} give "d1: east: revenue=12.50".
     */
    public String describeGroundedRow(List<String> displayColumns, List<String> lookupColumns, Map<String, Object> row,
            List<Integer> metricIndexes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < displayColumns.size(); i++) {
            if (!metricIndexes.contains(i) && i < lookupColumns.size()) {
                String col = lookupColumns.get(i);
                Object value = row.get(col);
                if (value != null) {
                    sb.append(formatGroundingValue(value)).append(": ");
                }
            }
        }
        for (int idx : metricIndexes) {
            if (idx >= 0 && idx < lookupColumns.size()) {
                String col = lookupColumns.get(idx);
                String label = resolveDisplayColumnLabel(displayColumns, lookupColumns, idx);
                Object value = row.get(col);
                sb.append(label).append("=").append(formatGroundingValue(value)).append(" ");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Each token group adds at most one index, so at most three are chosen, and an empty result
     * falls back to the last column. Example: [date, cost, amount] gives [2, 1], because "amount"
     * matches the first group and "cost" the second. Substring matching also lets "discount" match
     * "count".
     */
    public List<Integer> selectFindingMetricIndexes(List<String> lookupColumns) {
        Set<Integer> selected = new LinkedHashSet<>();
        addPreferredMetricIndex(selected, lookupColumns, "amount", "金额", "value", "值", "count", "数量");
        addPreferredMetricIndex(selected, lookupColumns, "revenue", "收入", "cost", "成本", "profit", "利润");
        addPreferredMetricIndex(selected, lookupColumns, "rate", "比率", "ratio", "占比");
        if (selected.isEmpty() && !lookupColumns.isEmpty()) {
            selected.add(lookupColumns.size() - 1);
        }
        return new ArrayList<>(selected);
    }

    /**
     * When no token matches and there are at least two columns, the last and second-to-last
     * indexes are used, in that order. With a single unmatched column the result is empty.
     */
    public List<Integer> selectConclusionMetricIndexes(List<String> lookupColumns) {
        Set<Integer> selected = new LinkedHashSet<>();
        addPreferredMetricIndex(selected, lookupColumns, "total", "总计", "sum", "合计");
        addPreferredMetricIndex(selected, lookupColumns, "amount", "金额", "value", "值", "count", "数量");
        addPreferredMetricIndex(selected, lookupColumns, "cnt", "impress", "click", "cost", "revenue");
        if (selected.isEmpty() && lookupColumns.size() >= 2) {
            selected.add(lookupColumns.size() - 1);
            selected.add(lookupColumns.size() - 2);
        }
        return new ArrayList<>(selected);
    }

    /**
     * Columns are scanned left to right and tokens tried for each column, so column position
     * decides, not token order. The first column not yet selected that contains any token is
     * added, and then the call returns.
     */
    public void addPreferredMetricIndex(Set<Integer> selected, List<String> lookupColumns, String... tokens) {
        for (int i = 0; i < lookupColumns.size(); i++) {
            String normalized = normalizeTableToken(lookupColumns.get(i));
            for (String token : tokens) {
                if (normalized.contains(token) && !selected.contains(i)) {
                    selected.add(i);
                    return;
                }
            }
        }
    }

    /**
     * The label is read from displayColumns by position. An out-of-range index gives an empty
     * label.
     */
    public String resolveDisplayColumnLabel(List<String> displayColumns, List<String> lookupColumns, int index) {
        if (index < 0 || index >= displayColumns.size()) {
            return "";
        }
        return displayColumns.get(index);
    }

    /**
     * Null and non-numeric cells are skipped. The method returns null when no cell was numeric, so
     * callers can tell "nothing to sum" apart from a real zero. Example: ["3", 2, "x", null] sums
     * to 5.0.
     */
    public BigDecimal sumGroundedMetricColumn(List<Map<String, Object>> rows, String column) {
        BigDecimal sum = BigDecimal.ZERO;
        boolean hasValue = false;
        for (Map<String, Object> row : rows) {
            Object value = row.get(column);
            BigDecimal bd = toBigDecimalOrNull(value);
            if (bd != null) {
                sum = sum.add(bd);
                hasValue = true;
            }
        }
        return hasValue ? sum : null;
    }

    /**
     * Numbers pass through doubleValue and BigDecimal.valueOf, so the Integer 2 becomes 2.0.
     * Strings are trimmed and parsed as BigDecimal literals, so "1e3" is accepted, and a string
     * that does not parse gives null.
     */
    public BigDecimal toBigDecimalOrNull(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal bd) {
            return bd;
        }
        if (value instanceof Number num) {
            return BigDecimal.valueOf(num.doubleValue());
        }
        if (value instanceof String str) {
            try {
                return new BigDecimal(str.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A value with a real fractional part prints with two decimals, rounded half-up: 12.345 prints
     * as "12.35". Otherwise longValue is printed, so 5.0 prints "5" and 1E+3 prints "1000". The
     * decimal separator follows the default locale.
     */
    public String formatGroundedNumericSummary(BigDecimal value) {
        if (value == null) {
            return "";
        }
        if (value.scale() > 0 && value.stripTrailingZeros().scale() > 0) {
            return String.format("%.2f", value);
        }
        return String.valueOf(value.longValue());
    }

    /**
     * Writes a header with the row count, then one line per column whose cells hold any numeric
     * value, using the raw column name. Text columns are left out.
     */
    public String describeAggregateFinding(QueryGroundingCandidate aggregateCandidate) {
        if (aggregateCandidate == null || aggregateCandidate.getColumns().isEmpty() || aggregateCandidate.getRows().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("聚合结果 (").append(aggregateCandidate.getRows().size()).append(" 条):\n");
        for (String col : aggregateCandidate.getColumns()) {
            BigDecimal sum = sumGroundedMetricColumn(aggregateCandidate.getRows(), col);
            if (sum != null) {
                sb.append("- ").append(col).append(": ").append(formatGroundedNumericSummary(sum)).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * A single row with an aggregate-like column name is treated as an overall figure and not as
     * detail rows.
     */
    private boolean isStandaloneAggregateCandidate(QueryGroundingCandidate candidate) {
        if (candidate == null) {
            return false;
        }
        return candidate.getRows().size() == 1 && looksLikeAggregateCandidate(candidate.getColumns());
    }

    /**
     * The chosen metric indexes come first, then every other additive column from left to right,
     * with no duplicates. Each is kept only if its name is additive and its visible cells hold a
     * number. Example: metrics [2] over [date, clicks, cost] give "cost=…" and then "clicks=…".
     */
    private List<String> summarizeVisibleAdditiveMetrics(List<String> displayColumns, List<String> lookupColumns,
            List<Map<String, Object>> visibleRows, List<Integer> metricIndexes) {
        if (lookupColumns == null || lookupColumns.isEmpty() || visibleRows == null || visibleRows.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<Integer> candidateIndexes = new LinkedHashSet<>();
        if (metricIndexes != null) {
            for (Integer index : metricIndexes) {
                if (index != null && index >= 0 && index < lookupColumns.size()) {
                    candidateIndexes.add(index);
                }
            }
        }
        for (int i = 0; i < lookupColumns.size(); i++) {
            if (isAdditiveMetricColumn(lookupColumns.get(i))) {
                candidateIndexes.add(i);
            }
        }

        List<String> totals = new ArrayList<>();
        for (Integer index : candidateIndexes) {
            String column = lookupColumns.get(index);
            if (!isAdditiveMetricColumn(column)) {
                continue;
            }
            BigDecimal sum = sumGroundedMetricColumn(visibleRows, column);
            if (sum == null) {
                continue;
            }
            String label = resolveDisplayColumnLabel(displayColumns, lookupColumns, index);
            totals.add(label + "=" + formatGroundedNumericSummary(sum));
        }
        return totals;
    }

    /**
     * The exclusions are checked first, so "avg_revenue" is not additive even though it contains
     * "revenue", and neither is "impression_rate". "order_count" is additive, and so is
     * "discount", because it contains "count".
     */
    private boolean isAdditiveMetricColumn(String column) {
        if (column == null || column.isBlank()) {
            return false;
        }
        String normalized = normalizeTableToken(column);
        if (normalized.isBlank()) {
            return false;
        }
        if (containsAny(normalized,
                "ratio", "rate", "pct", "percent", "share", "roi", "ctr", "cvr", "cpc",
                "avg", "mean", "arpu", "arppu", "rank", "score")) {
            return false;
        }
        return containsAny(normalized,
                "total", "sum", "count", "cnt", "num", "amount", "cost", "revenue",
                "income", "gmv", "impress", "click", "conversion", "order",
                "uv", "pv", "qty", "quantity", "volume", "sales", "value");
    }

    private boolean containsAny(String text, String... tokens) {
        if (text == null || tokens == null) {
            return false;
        }
        for (String token : tokens) {
            if (token != null && text.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers go through the numeric formatter, so 7 prints "7" and 2.5 prints "2.50". Other
     * values use String.valueOf, and null becomes an empty string.
     */
    public String formatGroundingValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            return formatGroundedNumericSummary(toBigDecimalOrNull(value));
        }
        return String.valueOf(value);
    }

    public String renderMarkdownTable(List<String> columns, List<Map<String, Object>> rows, int rowLimit) {
        return renderMarkdownTable(columns, columns, rows, rowLimit);
    }

    /**
     * Every line ends in a newline. A negative rowLimit writes no data rows, and a null rows list
     * gives an empty string. lookupColumns is read by each display index, so it must have at least
     * as many entries as displayColumns.
     */
    public String renderMarkdownTable(List<String> displayColumns, List<String> lookupColumns,
            List<Map<String, Object>> rows, int rowLimit) {
        if (displayColumns == null || displayColumns.isEmpty() || rows == null) {
            return "";
        }
        int actualLimit = Math.min(rowLimit, rows.size());
        StringBuilder sb = new StringBuilder();
        sb.append("|");
        for (String col : displayColumns) {
            sb.append(" ").append(escapeMarkdownTableCell(col)).append(" |");
        }
        sb.append("\n");
        sb.append("|");
        for (int i = 0; i < displayColumns.size(); i++) {
            sb.append(" --- |");
        }
        sb.append("\n");
        for (int r = 0; r < actualLimit; r++) {
            Map<String, Object> row = rows.get(r);
            sb.append("|");
            for (int i = 0; i < displayColumns.size(); i++) {
                Object value = resolveQueryCellValue(row, lookupColumns.get(i), i);
                sb.append(" ").append(escapeMarkdownTableCell(formatGroundingValue(value))).append(" |");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns null for a null row, or when the positional fallback runs past the row's last entry.
     */
    public Object resolveQueryCellValue(Map<String, Object> row, String column, int columnIndex) {
        if (row == null) {
            return null;
        }
        Object value = row.get(column);
        if (value != null || row.containsKey(column)) {
            return value;
        }
        // Positional fallback, used only when the named key is missing. It relies on the
        // row map's iteration order, which castObjectMap keeps as inserted. If a row's key order
        // differs from the column order, a value from another key is shown.
        int idx = 0;
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (idx == columnIndex) {
                return entry.getValue();
            }
            idx++;
        }
        return null;
    }

    /**
     * Pipes are backslash-escaped and newlines become spaces, so each value stays in its own cell
     * on one line.
     */
    public String escapeMarkdownTableCell(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("|", "\\|").replace("\n", " ");
    }

    /**
     * Only used for the equality check before splicing. For example, "| a |\n| --- |\n" becomes "|
     * a | | --- |".
     */
    public String normalizeMultilineText(String text) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\s+", " ").trim();
    }
}
