/*
 * Shrinks the tool results in a list of ReAct steps so that the total size of the successful
 * results fits a character budget. applyBudget sums the sizes with the recursive estimators. It
 * then walks the steps from oldest to newest and replaces large older results with summary maps
 * that createSummarizedStep and summarizeToolResult build for each tool type, while the last three
 * positions are summarized only when one result passes the hard cap. Each summary keeps the
 * iteration, thought and action, and carries a restore hint that names a way to get the full data
 * back. The class holds no mutable state, and needsBudgetCheck and getCurrentChars reuse the same
 * size count.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具结果预算管理器
 * <p>
 * 当 ReAct 循环中的工具结果总字符数超过预算时，将较早的工具执行结果
 * 替换为摘要，节省上下文空间，同时保持关键信息可通过恢复工具访问。
 * <p>
 * 策略：
 * - 工具类型感知的摘要策略（executeQuery/schema/archive 分别处理）
 * - 最近 3 步不参与预算截断，仅在单步超过 HARD_CAP_PER_STEP 时摘要化
 * - 摘要长度按工具类型设上限（TOOL_SUMMARY_CAP），防止摘要本身太长
 * - 摘要包含恢复提示，指引 LLM 如何重新获取完整数据
 *
 * @see ReActResult
 */
public class ToolResultBudgetManager {
    private static final Logger log = LoggerFactory.getLogger(ToolResultBudgetManager.class);

    /**
     * 默认上下文预算：50000 字符
     */
    public static final int DEFAULT_BUDGET = 50000;

    /**
     * 摘要标记文本，写入摘要结果的 notice 字段
     */
    public static final String TRUNCATION_NOTICE = "[历史工具结果已截断以节省上下文空间]";

    /**
     * 单步工具结果的最小可截断阈值（字符数）
     * 低于该值的不处理，避免微小压缩。
     */
    public static final int MIN_TRUNCATABLE_CHARS = 500;

    /**
     * 最近 N 步不参与预算截断，仅受单步硬上限约束。
     */
    public static final int KEEP_RECENT_STEPS = 3;

    /**
     * 单步结果硬上限（字符数）：最近步骤超过该值时也会被摘要化。
     */
    public static final int HARD_CAP_PER_STEP = 8000;

    /**
     * 各工具类型的摘要长度上限（字符数）。
     * <p>
     * 不同工具的结果结构差异大，按类型设置上限。
     */
    private static final Map<String, Integer> TOOL_SUMMARY_CAP = Map.ofEntries(
            Map.entry("executeQuery", 2500),
            Map.entry("getMultiTableSchema", 1500),
            Map.entry("getTableSchema", 800),
            Map.entry("readSessionArchive", 1500),
            Map.entry("grepSessionArchive", 1000),
            Map.entry("listSessionArchive", 1200),
            Map.entry("generateChart", 500),
            Map.entry("saveReport", 500)
    );

    /**
     * 未知工具类型的默认摘要上限。
     */
    private static final int DEFAULT_SUMMARY_CAP = 300;

    /**
     * 应用预算控制到步骤列表。
     * <p>
     * 策略：
     * 1. 计算成功步骤结果的总字符数
     * 2. 如果总数未超预算，原样返回
     * 3. 如果超预算，最近 KEEP_RECENT_STEPS 步仅做硬上限保护，
     *    对较早步骤按工具类型执行摘要压缩
     *
     * @param steps  步骤列表
     * @param budget 上下文预算（字符数）
     * @return 处理后的步骤列表和截断统计
     */
    public BudgetResult applyBudget(List<ReActResult.ReActStep> steps, int budget) {
        // Null or empty input gives an empty mutable list and zero counts instead of failing.
        if (steps == null || steps.isEmpty()) {
            return new BudgetResult(new ArrayList<>(), 0, 0, 0);
        }

        // 计算总字符数
        int totalChars = calculateTotalResultChars(steps);

        // Only successful observations count toward the total, so failed steps never push the list
        // over budget, and a total equal to the budget counts as within it. A new list is returned
        // even here, so callers can change it without touching the input.
        if (totalChars <= budget) {
            log.debug("[ToolResultBudget] Total {} chars within budget {}, no truncation needed",
                    totalChars, budget);
            return new BudgetResult(new ArrayList<>(steps), 0, 0, totalChars);
        }

        log.info("[ToolResultBudget] Total {} chars exceeds budget {}, starting truncation",
                totalChars, budget);

        // 从旧步骤开始替换
        List<ReActResult.ReActStep> result = new ArrayList<>();
        int truncated = 0;
        int saved = 0;
        // toShed is how much must be saved to get back under budget. For example, 62000 chars
        // against the 50000 default gives 12000, and older steps are summarized until saved
        // reaches that amount.
        int toShed = totalChars - budget;

        // 保留最近 KEEP_RECENT_STEPS 步不被预算截断
        int keepFromEnd = Math.min(KEEP_RECENT_STEPS, steps.size());
        // Steps at cutoffIndex and later are the recent ones. With 10 steps the cutoff is 7, so
        // indices 7, 8 and 9 are protected; with 2 steps the cutoff is 0 and every step is recent.
        // Positions are counted before the finish and failure checks, so such steps still fill
        // recent slots.
        int cutoffIndex = steps.size() - keepFromEnd;

        // Walking from index 0 summarizes the earliest results first, and the output keeps the
        // input order one for one.
        for (int i = 0; i < steps.size(); i++) {
            ReActResult.ReActStep step = steps.get(i);

            // finish 步骤必须保留（包含最终答案）
            if (step.getAction() != null && "finish".equals(step.getAction().getTool())) {
                // Finish steps pass through unchanged in any position, even above the hard cap.
                result.add(step);
                continue;
            }

            // 失败结果保留完整（用于错误诊断）
            if (step.getObservation() != null && !step.getObservation().isSuccess()) {
                // Failed steps are kept whole, and their size was never part of totalChars.
                result.add(step);
                continue;
            }

            // 最近 N 步：不参与预算截断，但仍做硬上限保护
            if (i >= cutoffIndex) {
                int stepChars = estimateResultChars(step.getObservation() != null
                        ? step.getObservation().getResult() : null);
                // A recent result is summarized only when its estimate exceeds 8000, as a
                // 9000-char query result would. Its savings add to saved, but recent steps come
                // last in the loop, so they never spare an older step from being summarized.
                if (stepChars > HARD_CAP_PER_STEP && step.getObservation() != null) {
                    ReActResult.ReActStep summarizedStep = createSummarizedStep(step);
                    int summaryChars = estimateResultChars(summarizedStep.getObservation() != null
                            ? summarizedStep.getObservation().getResult() : null);
                    result.add(summarizedStep);
                    truncated++;
                    saved += stepChars - summaryChars;
                    log.debug("[ToolResultBudget] Hard-cap summarized recent step {} (tool={}), saved {} chars",
                            step.getIteration(),
                            step.getAction() != null ? step.getAction().getTool() : "unknown",
                            stepChars - summaryChars);
                } else {
                    result.add(step);
                }
                continue;
            }

            // After the failure check above, this only catches an older step whose observation is
            // null, which passes through.
            if (step.getObservation() == null || !step.getObservation().isSuccess()) {
                result.add(step);
                continue;
            }

            int stepChars = estimateResultChars(step.getObservation().getResult());
            // Results under 500 chars are kept because summarizing gains little, and once saved
            // reaches toShed the remaining older steps are kept. The check runs before
            // summarizing, so the last summarized step can overshoot the target.
            if (stepChars < MIN_TRUNCATABLE_CHARS || saved >= toShed) {
                result.add(step);
                continue;
            }

            // 替换为摘要（非简单截断）
            ReActResult.ReActStep summarizedStep = createSummarizedStep(step);
            // Savings are measured with the same estimator on the summary, which may still be a
            // Map or may be the capped String.
            int summaryChars = estimateResultChars(summarizedStep.getObservation() != null
                    ? summarizedStep.getObservation().getResult() : null);
            result.add(summarizedStep);
            truncated++;
            saved += stepChars - summaryChars;

            log.debug("[ToolResultBudget] Summarized step {} (tool={}), saved {} chars",
                    step.getIteration(), step.getAction() != null ? step.getAction().getTool() : "unknown",
                    stepChars - summaryChars);
        }

        // The after figure is totalChars minus saved, an estimate and not a recount of the
        // returned list.
        log.info("[ToolResultBudget] Summarized {} steps, saved {} chars ({} -> {})",
                truncated, saved, totalChars, totalChars - saved);

        // originalChars is the total before summarizing, not the size of the returned list.
        return new BudgetResult(result, truncated, saved, totalChars);
    }

    /**
     * 使用默认预算应用预算控制
     */
    public BudgetResult applyBudget(List<ReActResult.ReActStep> steps) {
        // Delegates with the 50000-char default.
        return applyBudget(steps, DEFAULT_BUDGET);
    }

    /**
     * 计算步骤列表中成功步骤的总结果字符数
     */
    private int calculateTotalResultChars(List<ReActResult.ReActStep> steps) {
        // Shares the estimator with applyBudget, so needsBudgetCheck and getCurrentChars agree
        // with the total that applyBudget compares against the budget.
        int total = 0;
        for (ReActResult.ReActStep step : steps) {
            if (step.getObservation() != null && step.getObservation().isSuccess()) {
                total += estimateResultChars(step.getObservation().getResult());
            }
        }
        return total;
    }

    /**
     * 估算结果对象的字符数
     * <p>
     * 对于 Map/List 结果，递归累加键和值的长度，
     * 而非序列化整体长度。
     * 按 Java 字符（UTF-16 代码单元）计数，非 UTF-8 字节。
     *
     * @param result 工具执行结果
     * @return 字符数
     */
    private int estimateResultChars(Object result) {
        // Sizes are a count of content, not a serialized length. A Map of sql to "SELECT 1" and
        // rowCount to 1 counts 3+8+8+1 = 20, with no braces, quotes or separators.
        if (result == null) {
            return 0;
        }

        if (result instanceof String) {
            return ((String) result).length();
        }

        if (result instanceof Map) {
            return estimateMapChars((Map<?, ?>) result);
        }

        if (result instanceof List) {
            return estimateListChars((List<?>) result);
        }

        // Any other type falls back to its toString length, so the number 1234 counts as 4.
        return result.toString().length();
    }

    private int estimateMapChars(Map<?, ?> map) {
        if (map == null || map.isEmpty()) {
            return 0;
        }
        int chars = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Null keys add nothing, and non-String keys count by their toString length.
            chars += entry.getKey() != null ? entry.getKey().toString().length() : 0;
            Object value = entry.getValue();
            if (value instanceof String) {
                chars += ((String) value).length();
            } else if (value instanceof Map) {
                chars += estimateMapChars((Map<?, ?>) value);
            } else if (value instanceof List) {
                chars += estimateListChars((List<?>) value);
            } else if (value != null) {
                chars += value.toString().length();
            }
        }
        return chars;
    }

    private int estimateListChars(List<?> list) {
        if (list == null || list.isEmpty()) {
            return 0;
        }
        int chars = 0;
        // Only element contents count, with no brackets or separators, and null items add nothing.
        for (Object item : list) {
            if (item instanceof String) {
                chars += ((String) item).length();
            } else if (item instanceof Map) {
                chars += estimateMapChars((Map<?, ?>) item);
            } else if (item instanceof List) {
                chars += estimateListChars((List<?>) item);
            } else if (item != null) {
                chars += item.toString().length();
            }
        }
        return chars;
    }

    /**
     * 创建摘要步骤——替代原始的简单截断。
     * <p>
     * 摘要策略：
     * - 提取工具类型和关键信息（查询SQL/行数/表名等）
     * - 按工具类型的上限（TOOL_SUMMARY_CAP，默认 DEFAULT_SUMMARY_CAP）截断摘要
     * - 附带恢复提示，告知 LLM 如何获取完整数据
     *
     * @param original 原始步骤
     * @return 摘要后的步骤（保持 iteration、thought、action 不变）
     */
    private ReActResult.ReActStep createSummarizedStep(ReActResult.ReActStep original) {
        // A step without an action is summarized under the name unknown, which goes to the default
        // branch and the 300-char cap.
        String tool = original.getAction() != null ? original.getAction().getTool() : "unknown";
        Object result = original.getObservation() != null ? original.getObservation().getResult() : null;
        Object summary = summarizeToolResult(tool, result, original.getAction());

        // 长度上限检查——防止摘要本身超过合理大小
        String summarizedStr = summary instanceof String ? (String) summary
                : String.valueOf(summary);
        // Tools missing from TOOL_SUMMARY_CAP use the 300-char default. These include
        // executeSqlSnippet and generateReport, which still get their own summaries.
        int cap = TOOL_SUMMARY_CAP.getOrDefault(tool, DEFAULT_SUMMARY_CAP);
        // Over the cap, the Map is replaced by a String. A 3000-char executeQuery summary becomes
        // its first 2500 chars plus a note naming 2500. The summary map keeps insertion order, so
        // the marker fields written first survive the cut, while restoreHint, written last, can be
        // lost.
        if (summarizedStr.length() > cap) {
            summary = summarizedStr.substring(0, cap) + "...[truncated to " + cap + " chars]";
        }

        ReActResult.ReActStep summarized = new ReActResult.ReActStep();
        summarized.setIteration(original.getIteration());
        summarized.setThought(original.getThought());
        summarized.setAction(original.getAction());
        // The new observation is always marked successful and keeps the original duration, so
        // later calls to calculateTotalResultChars count the summary in place of the original.
        summarized.setObservation(ReActResult.Observation.success(summary,
                original.getObservation() != null ? original.getObservation().getDuration() : 0L));

        return summarized;
    }

    /**
     * 按工具类型生成结果摘要。
     * <p>
     * 不同工具的结果结构差异大，按类型提取关键信息：
     * - executeQuery：提取SQL、列名、行数、archiveRef
     * - schema 系列：提取表名和列名列表
     * - archive 系列：提取匹配数、分类统计
     * - chart/report：提取 chartId/reportId 和文件路径
     * - 默认：仅附带恢复提示
     */
    private Object summarizeToolResult(String tool, Object result, ReActResult.Action action) {
        // Insertion order keeps these four marker fields at the front of the map and of its string
        // form.
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("truncated", true);
        summary.put("summaryOnly", true);
        summary.put("originalTool", tool);
        summary.put("notice", TRUNCATION_NOTICE);

        // executeSqlSnippet shares the query summary, and generateReport shares the report
        // summary.
        switch (tool) {
            case "executeQuery":
            case "executeSqlSnippet":
                return summarizeExecuteQuery(summary, result, action);

            case "getTableSchema":
            case "getMultiTableSchema":
                return summarizeTableSchema(summary, result);

            case "listSessionArchive":
                return summarizeListArchive(summary, result);

            case "readSessionArchive":
                return summarizeReadArchive(summary, result);

            case "grepSessionArchive":
                return summarizeGrepArchive(summary, result);

            case "generateChart":
                return summarizeChart(summary, result);

            case "saveReport":
            case "generateReport":
                return summarizeReport(summary, result);

            default:
                // Unknown tools get only the markers and a generic hint, with no data from the
                // result.
                summary.put("restoreHint", "此步骤结果已被摘要化以节省上下文空间");
                return summary;
        }
    }

    /**
     * executeQuery 摘要——提取 SQL、列信息、行数、归档引用。
     */
    private Map<String, Object> summarizeExecuteQuery(Map<String, Object> summary, Object result,
                                                       ReActResult.Action action) {
        // The SQL is taken from the result first, then from the action's sql argument. A missing
        // argument gives an empty string, which the blank check below drops.
        String sql = extractStringField(result, "sql");
        if (sql == null && action != null) {
            Map<String, Object> args = action.getArgs();
            if (args != null) {
                sql = String.valueOf(args.getOrDefault("sql", ""));
            }
        }
        if (sql != null && !sql.isBlank()) {
            summary.put("sql", sql);
        }

        Object columns = extractField(result, "columns");
        // Column entries given as maps contribute their name value. A map without a name, or any
        // other item, is kept as its string form.
        if (columns instanceof List<?> colList) {
            List<String> colNames = new ArrayList<>();
            for (Object c : colList) {
                if (c instanceof Map<?, ?> cm) {
                    colNames.add(String.valueOf(cm.containsKey("name") ? cm.get("name") : c));
                } else {
                    colNames.add(String.valueOf(c));
                }
            }
            summary.put("columns", colNames);
        }

        // totalRows is used when rowCount is absent, but either value is stored under rowCount.
        Object rowCount = extractField(result, "rowCount");
        if (rowCount == null) {
            rowCount = extractField(result, "totalRows");
        }
        if (rowCount != null) {
            summary.put("rowCount", rowCount);
        }

        // resultRef is preferred over archiveRef, but either one is stored under archiveRef, the
        // reference the restore hint relies on.
        String ref = extractStringField(result, "resultRef");
        if (ref == null) {
            ref = extractStringField(result, "archiveRef");
        }
        if (ref != null) {
            summary.put("archiveRef", ref);
        }

        // statistics and summary are copied as they are, with only the per-tool cap bounding their
        // size.
        Object statistics = extractField(result, "statistics");
        if (statistics != null) {
            summary.put("statistics", statistics);
        }

        String summaryText = extractStringField(result, "summary");
        if (summaryText != null) {
            summary.put("summary", summaryText);
        }

        // 保留前 3 行数据样本
        Object rows = extractField(result, "rows");
        // Up to three rows are sampled. With 50 rows, rows 0 to 2 are kept and hasMore is true;
        // with 2 rows both are kept and hasMore is false. subList gives a view backed by the
        // original rows list.
        if (rows instanceof List && !((List<?>) rows).isEmpty()) {
            List<?> rowList = (List<?>) rows;
            int sampleCount = Math.min(3, rowList.size());
            summary.put("sampleRows", rowList.subList(0, sampleCount));
            summary.put("hasMore", rowList.size() > sampleCount);
        }

        summary.put("restoreHint", "完整查询结果可通过 readSessionArchive 获取");
        return summary;
    }

    /**
     * schema 系列摘要——提取表名和列名列表。
     */
    private Map<String, Object> summarizeTableSchema(Map<String, Object> summary, Object result) {
        // table is used when tableName is absent, and the value is stored under tableName.
        String tableName = extractStringField(result, "tableName");
        if (tableName == null) {
            tableName = extractStringField(result, "table");
        }
        if (tableName != null) {
            summary.put("tableName", tableName);
        }

        // The tables list is copied whole, and only the cap limits its size.
        Object tables = extractField(result, "tables");
        if (tables instanceof List) {
            summary.put("tables", tables);
        }

        Object columns = extractField(result, "columns");
        if (columns instanceof List<?> colList) {
            List<String> colNames = new ArrayList<>();
            for (Object c : colList) {
                if (c instanceof Map<?, ?> cm) {
                    colNames.add(String.valueOf(cm.containsKey("name") ? cm.get("name") : c));
                } else {
                    colNames.add(String.valueOf(c));
                }
            }
            summary.put("columnNames", colNames);
        }

        // partitionKeys is copied in whatever form the result holds it.
        Object partitionKeys = extractField(result, "partitionKeys");
        if (partitionKeys != null) {
            summary.put("partitionKeys", partitionKeys);
        }

        summary.put("restoreHint", "完整表结构可通过 getTableSchema 重新获取");
        return summary;
    }

    /**
     * listSessionArchive 摘要——提取归档列表概要。
     */
    private Map<String, Object> summarizeListArchive(Map<String, Object> summary, Object result) {
        // Only a Map result gives counts. Each of the three lists adds just its size, and keys
        // whose values are not lists are ignored.
        if (result instanceof Map<?, ?> map) {
            Object queryResults = map.get("queryResults");
            if (queryResults instanceof List) {
                summary.put("queryResultCount", ((List<?>) queryResults).size());
            }
            Object messages = map.get("messages");
            if (messages instanceof List) {
                summary.put("messagesCount", ((List<?>) messages).size());
            }
            Object plans = map.get("planVersions");
            if (plans instanceof List) {
                summary.put("planVersionsCount", ((List<?>) plans).size());
            }
        }
        summary.put("restoreHint", "详细归档内容可通过 readSessionArchive 获取");
        return summary;
    }

    /**
     * readSessionArchive 摘要——提取归档读取结果的关键信息。
     */
    private Map<String, Object> summarizeReadArchive(Map<String, Object> summary, Object result) {
        String category = extractStringField(result, "category");
        if (category != null) {
            summary.put("category", category);
        }

        // The ref key is stored as archiveRef, the same key that query summaries use.
        String ref = extractStringField(result, "ref");
        if (ref != null) {
            summary.put("archiveRef", ref);
        }

        Object rowCount = extractField(result, "rowCount");
        if (rowCount != null) {
            summary.put("rowCount", rowCount);
        }

        Object columns = extractField(result, "columns");
        if (columns instanceof List<?> colList) {
            List<String> colNames = new ArrayList<>();
            for (Object c : colList) {
                if (c instanceof Map<?, ?> cm) {
                    colNames.add(String.valueOf(cm.containsKey("name") ? cm.get("name") : c));
                } else {
                    colNames.add(String.valueOf(c));
                }
            }
            summary.put("columns", colNames);
        }

        // hasMore and pageInfo are copied from the result, unlike the query summary, which works
        // out hasMore itself.
        Object hasMore = extractField(result, "hasMore");
        if (hasMore != null) {
            summary.put("hasMore", hasMore);
        }

        Object pageInfo = extractField(result, "pageInfo");
        if (pageInfo != null) {
            summary.put("pageInfo", pageInfo);
        }

        summary.put("restoreHint", "完整归档数据可通过 readSessionArchive 再次获取");
        return summary;
    }

    /**
     * grepSessionArchive 摘要——提取搜索匹配概要。
     */
    private Map<String, Object> summarizeGrepArchive(Map<String, Object> summary, Object result) {
        String pattern = extractStringField(result, "pattern");
        if (pattern != null) {
            summary.put("pattern", pattern);
        }

        // totalMatches is used when matchCount is absent.
        Object matchCount = extractField(result, "matchCount");
        if (matchCount == null) {
            matchCount = extractField(result, "totalMatches");
        }
        if (matchCount != null) {
            summary.put("matchCount", matchCount);
        }

        Object matches = extractField(result, "matches");
        if (matches instanceof List && !((List<?>) matches).isEmpty()) {
            List<?> matchList = (List<?>) matches;
            // Up to ten matches are previewed. With 25 matches the first 10 are kept, and the full
            // count stays in matchCount.
            int previewCount = Math.min(10, matchList.size());
            summary.put("matchPreview", matchList.subList(0, previewCount));
        }

        summary.put("restoreHint", "可通过 grepSessionArchive 重新搜索");
        return summary;
    }

    /**
     * generateChart 摘要——提取图表 ID、类型和文件路径。
     */
    private Map<String, Object> summarizeChart(Map<String, Object> summary, Object result) {
        // chartType falls back to type, and filePath falls back to artifactPath.
        String chartId = extractStringField(result, "chartId");
        if (chartId != null) {
            summary.put("chartId", chartId);
        }

        String chartType = extractStringField(result, "chartType");
        if (chartType == null) {
            chartType = extractStringField(result, "type");
        }
        if (chartType != null) {
            summary.put("chartType", chartType);
        }

        String filePath = extractStringField(result, "filePath");
        if (filePath == null) {
            filePath = extractStringField(result, "artifactPath");
        }
        if (filePath != null) {
            summary.put("filePath", filePath);
        }

        summary.put("restoreHint", "图表已生成并保存");
        return summary;
    }

    /**
     * saveReport 摘要——提取报告 ID、标题和文件路径。
     */
    private Map<String, Object> summarizeReport(Map<String, Object> summary, Object result) {
        // filePath falls back to artifactPath, as in the chart summary.
        String reportId = extractStringField(result, "reportId");
        if (reportId != null) {
            summary.put("reportId", reportId);
        }

        String title = extractStringField(result, "title");
        if (title != null) {
            summary.put("title", title);
        }

        String filePath = extractStringField(result, "filePath");
        if (filePath == null) {
            filePath = extractStringField(result, "artifactPath");
        }
        if (filePath != null) {
            summary.put("filePath", filePath);
        }

        summary.put("restoreHint", "报告已保存");
        return summary;
    }

    /**
     * 从结果对象中安全提取字符串字段。
     */
    private String extractStringField(Object result, String field) {
        // Any result that is not a Map, including a String or a List, gives null, so summaries of
        // such results hold only the markers and the hint. Non-String values become text through
        // String.valueOf.
        if (result instanceof Map) {
            Object val = ((Map<?, ?>) result).get(field);
            return val != null ? String.valueOf(val) : null;
        }
        return null;
    }

    /**
     * 从结果对象中安全提取任意字段。
     */
    private Object extractField(Object result, String field) {
        // Returns null both when the key is absent and when it maps to null.
        if (result instanceof Map) {
            return ((Map<?, ?>) result).get(field);
        }
        return null;
    }

    /**
     * 预算处理结果。
     */
    public static class BudgetResult {
        /** 处理后的步骤列表 */
        private final List<ReActResult.ReActStep> steps;

        /** 被摘要替换的步骤数量 */
        private final int truncatedCount;

        /** 节省的字符数 */
        private final int savedChars;

        /** 原始总字符数 */
        private final int originalChars;

        /**
         * Stores the given list reference as it is.
         */
        public BudgetResult(List<ReActResult.ReActStep> steps, int truncatedCount,
                           int savedChars, int originalChars) {
            this.steps = steps;
            this.truncatedCount = truncatedCount;
            this.savedChars = savedChars;
            this.originalChars = originalChars;
        }

        public List<ReActResult.ReActStep> getSteps() {
            return steps;
        }

        public int getTruncatedCount() {
            return truncatedCount;
        }

        public int getSavedChars() {
            return savedChars;
        }

        public int getOriginalChars() {
            return originalChars;
        }

        /**
         * True when at least one step was summarized, including a recent step summarized under the
         * hard cap.
         */
        public boolean wasTruncated() {
            return truncatedCount > 0;
        }

        @Override
        public String toString() {
            return "BudgetResult{" +
                    "truncatedCount=" + truncatedCount +
                    ", savedChars=" + savedChars +
                    ", originalChars=" + originalChars +
                    '}';
        }
    }

    /**
     * 检查步骤列表是否需要预算控制
     *
     * @param steps 步骤列表
     * @param budget 预算字符数
     * @return true 如果需要控制
     */
    public boolean needsBudgetCheck(List<ReActResult.ReActStep> steps, int budget) {
        // Uses the same strict comparison as applyBudget, so true here means applyBudget with the
        // same budget will reach its summarizing loop.
        int totalChars = calculateTotalResultChars(steps);
        return totalChars > budget;
    }

    /**
     * 获取当前步骤列表的总字符数
     */
    public int getCurrentChars(List<ReActResult.ReActStep> steps) {
        // Returns the estimated count of successful results only, the same figure that applyBudget
        // reports as originalChars.
        return calculateTotalResultChars(steps);
    }
}
