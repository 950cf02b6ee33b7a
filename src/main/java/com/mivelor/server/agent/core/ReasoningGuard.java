/*
 * Checks a staged reasoning flow held in AgentContext using rules and numeric comparison only. The
 * three phase validators read hypotheses, the evidence map and the "synthesis" entry from the
 * context, and return a GuardVerdict; only a blocker makes a verdict fail. extractMetrics turns
 * small query results into MetricDataPoints. detectContradictions reads a List of those points
 * under KEY_METRIC_STORE, compares them pairwise and writes any alerts under KEY_CONTRADICTIONS.
 * validateSynthesisPhase and formatContradictionsForPrompt read that key, so they only see alerts
 * after detection has run.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enhanced Reasoning — 推理过程守卫。
 * <p>
 * 结构化推理引擎的"质检员"：验证推理格式、检测数值矛盾、确保推理完整性。
 * 不额外调用 LLM，纯规则验证 + 数值对比。
 * <p>
 * 三大能力：
 * 1. 三阶段格式校验：每个推理阶段自动检查是否包含必要内容
 * 2. 数值矛盾检测：不同查询对同一指标给出差异超 20% 的值
 * 3. 推理完整性守卫：阻止未完成推理就过早产出结论
 */
public class ReasoningGuard {

    private static final Logger log = LoggerFactory.getLogger(ReasoningGuard.class);

    // ── Context Keys ──────────────────────────────────────────
    /** 指标数据存储 key */
    public static final String KEY_METRIC_STORE = "reasoningGuard.metricStore";
    /** 发现的矛盾列表 */
    public static final String KEY_CONTRADICTIONS = "reasoningGuard.contradictions";
    /** 上次校验结果 */
    public static final String KEY_GUARD_WARNINGS = "reasoningGuard.lastWarnings";

    // ── 常量 ──────────────────────────────────────────────────
    /** 数值矛盾的差异阈值 */
    private static final double CONTRADICTION_THRESHOLD = 0.20;
    /** 指标数据提取的最大行数 */
    private static final int MAX_ROWS_FOR_METRIC_EXTRACTION = 10;

    // ═══════════════════════════════════════════════════════════
    // 数据模型
    // ═══════════════════════════════════════════════════════════

    /**
     * 校验裁决 — 推理阶段推进前的质检结论。
     */
    public static class GuardVerdict {
        /**
         * Stored exactly as given and not derived from blockers: pass() sets true and block() sets
         * false, so callers should read isPassed rather than infer the outcome from the lists.
         */
        private final boolean passed;
        private final String phase;
        private final List<String> warnings;      // 非阻断性警告
        private final List<String> blockers;      // 阻断性问题
    
        public GuardVerdict(boolean passed, String phase,
                            List<String> warnings, List<String> blockers) {
            this.passed = passed;
            this.phase = phase;
            // A null list becomes an empty List.of(), so the has* checks and toSummary need no
            // null handling; non-null lists are kept by reference, not copied.
            this.warnings = warnings != null ? warnings : List.of();
            this.blockers = blockers != null ? blockers : List.of();
        }
    
        public static GuardVerdict pass(String phase) {
            return new GuardVerdict(true, phase, List.of(), List.of());
        }
    
        public static GuardVerdict pass(String phase, List<String> warnings) {
            return new GuardVerdict(true, phase, warnings, List.of());
        }
    
        public static GuardVerdict block(String phase, List<String> warnings, List<String> blockers) {
            return new GuardVerdict(false, phase, warnings, blockers);
        }
    
        public boolean isPassed() { return passed; }
        public String getPhase() { return phase; }
        public List<String> getWarnings() { return warnings; }
        public List<String> getBlockers() { return blockers; }
        public boolean hasWarnings() { return !warnings.isEmpty(); }
        public boolean hasBlockers() { return !blockers.isEmpty(); }
    
        /** 拼接所有校验提示为文本 */
        public String toSummary() {
            // Blockers come before warnings, each item on its own "- " line; when both lists are
            // empty the summary is the empty string.
            StringBuilder sb = new StringBuilder();
            if (!blockers.isEmpty()) {
                sb.append("⛔ 阻塞:\n");
                for (String b : blockers) {
                    sb.append("- ").append(b).append("\n");
                }
            }
            if (!warnings.isEmpty()) {
                sb.append("⚠️ 建议改善:\n");
                for (String w : warnings) {
                    sb.append("- ").append(w).append("\n");
                }
            }
            return sb.toString();
        }
    }

    /**
     * 指标数据点 — 从查询结果中提取的一条指标记录。
     */
    public static class MetricDataPoint {
        private final String queryId;
        private final String hypothesisId;
        private final String metricName;      // 指标名称（列名）
        private final double value;           // 数值
        /**
         * Every point extracted from one row receives the same map instance, keyed by column name.
         */
        private final Map<String, String> dimensions; // 维度标签 {dim: value}
    
        public MetricDataPoint(String queryId, String hypothesisId,
                               String metricName, double value,
                               Map<String, String> dimensions) {
            this.queryId = queryId;
            this.hypothesisId = hypothesisId;
            this.metricName = metricName;
            this.value = value;
            // A null map becomes an empty Map.of(), so dimension equality in detectContradictions
            // still works; two dimensionless points then compare as equal.
            this.dimensions = dimensions != null ? dimensions : Map.of();
        }
    
        public String getQueryId() { return queryId; }
        public String getHypothesisId() { return hypothesisId; }
        public String getMetricName() { return metricName; }
        public double getValue() { return value; }
        public Map<String, String> getDimensions() { return dimensions; }
    }

    /**
     * 矛盾告警 — 不同查询对同一指标给出差异过大的值。
     */
    public static class ContradictionAlert {
        private final String metricName;
        private final MetricDataPoint pointA;
        private final MetricDataPoint pointB;
        /**
         * Holds the ratio multiplied by 100, so a divergence of 0.26 is stored as 26.0.
         */
        private final double divergencePercent; // 差异百分比
        private final String description;
    
        public ContradictionAlert(String metricName,
                                  MetricDataPoint pointA, MetricDataPoint pointB,
                                  double divergencePercent, String description) {
            this.metricName = metricName;
            this.pointA = pointA;
            this.pointB = pointB;
            this.divergencePercent = divergencePercent;
            this.description = description;
        }
    
        public String getMetricName() { return metricName; }
        public MetricDataPoint getPointA() { return pointA; }
        public MetricDataPoint getPointB() { return pointB; }
        public double getDivergencePercent() { return divergencePercent; }
        public String getDescription() { return description; }
    }

    // ═══════════════════════════════════════════════════════════
    // 三阶段格式校验
    // ═══════════════════════════════════════════════════════════

    /**
     * 校验假设阶段的完整性。
     * 检查：是否生成了 2-5 个假设标签 [假设H1]~[假设H5]，每个假设是否有清晰描述。
     *
     * @param context Agent 上下文
     * @return 校验裁决
     */
    public GuardVerdict validateHypothesisPhase(AgentContext context) {
        // Only a total absence of hypotheses blocks; other problems add warnings and the verdict
        // still passes.
        List<String> warnings = new ArrayList<>();
        List<String> blockers = new ArrayList<>();

        List<Map<String, Object>> hypotheses = context.getHypotheses();
        int count = hypotheses.size();

        // Zero hypotheses returns immediately, so the count and description checks below only run
        // for one or more.
        if (count == 0) {
            blockers.add("请先提出至少 2 个候选假设（用 [假设H1] [假设H2] 标签），再开始验证查询");
            return GuardVerdict.block("hypothesize", warnings, blockers);
        }

        // For example, one hypothesis gives a "too few" warning and six give a "too many" warning;
        // two to five give none.
        if (count < 2) {
            warnings.add("当前仅有 " + count + " 个假设，建议提出 2-5 个以覆盖多维度");
        } else if (count > 5) {
            warnings.add("当前有 " + count + " 个假设，建议精简到 5 个以内聚焦验证");
        }

        // 检查每个假设是否有描述
        for (Map<String, Object> h : hypotheses) {
            // A missing description becomes "" and a stored null becomes the text "null"; both are
            // under 10 characters and produce a warning.
            String desc = String.valueOf(h.getOrDefault("description", ""));
            String id = String.valueOf(h.getOrDefault("id", "?"));
            if (desc.length() < 10) {
                warnings.add("[" + id + "] 假设描述过短（" + desc.length() + " 字），建议补充具体预期");
            }
        }

        if (warnings.isEmpty()) {
            log.info("[ReasoningGuard] Hypothesis phase validated: {} hypotheses OK", count);
            return GuardVerdict.pass("hypothesize");
        }
        log.info("[ReasoningGuard] Hypothesis phase validated with {} warnings", warnings.size());
        return GuardVerdict.pass("hypothesize", warnings);
    }

    /**
     * 校验证据阶段的完整性。
     * 检查：每个假设是否有证据支撑（含未绑定到具体假设的证据），证据数量是否足够，
     * 假设状态是否已更新。
     *
     * @param context Agent 上下文
     * @return 校验裁决
     */
    public GuardVerdict validateEvidencePhase(AgentContext context) {
        List<String> warnings = new ArrayList<>();
        List<String> blockers = new ArrayList<>();

        List<Map<String, Object>> hypotheses = context.getHypotheses();
        Map<String, List<Map<String, Object>>> evidenceMap = context.getEvidenceMap();

        // With no hypotheses the phase passes with no checks at all, even if evidence exists.
        if (hypotheses.isEmpty()) {
            // 没有假设时，不做强校验
            return GuardVerdict.pass("evidence");
        }

        // 检查：是否有任何证据被链接到假设
        List<String> noEvidenceHypotheses = new ArrayList<>();
        int allProposed = 0;
        
        // 未绑定到具体假设的证据
        List<Map<String, Object>> unlinkedEvidence = evidenceMap.getOrDefault("_unlinked", List.of());
        
        for (Map<String, Object> h : hypotheses) {
            String hId = String.valueOf(h.getOrDefault("id", ""));
            // A hypothesis with no status counts as "proposed".
            String status = String.valueOf(h.getOrDefault("status", "proposed"));
            List<Map<String, Object>> evidence = evidenceMap.getOrDefault(hId, List.of());
            
            // 显式证据链接 或 有未绑定证据
            boolean hasLinkedEvidence = !evidence.isEmpty();
            // Any entry under "_unlinked" counts as evidence for every hypothesis, so a single
            // unlinked item clears all hypotheses from the no-evidence list.
            boolean hasUnlinkedEvidence = !unlinkedEvidence.isEmpty();
            
            if (!hasLinkedEvidence && !hasUnlinkedEvidence) {
                noEvidenceHypotheses.add(hId);
            }

            if ("proposed".equals(status)) {
                allProposed++;
            }
        }

        // 超过半数假设无证据时阻断
        int total = hypotheses.size();
        int noEvidence = noEvidenceHypotheses.size();
        // Uses integer division. With 5 hypotheses, total / 2 is 2, so 3 without evidence block.
        // With 4, 3 block and 2 only warn. With 1, a single uncovered hypothesis blocks.
        if (noEvidence > total / 2) {
            blockers.add("超半数假设（" + noEvidence + "/" + total + "）无证据支撑: "
                    + String.join(", ", noEvidenceHypotheses) + "。请先执行验证查询");
            return GuardVerdict.block("evidence", warnings, blockers);
        }

        if (noEvidence > 0) {
            warnings.add("以下假设无证据: " + String.join(", ", noEvidenceHypotheses)
                    + "（将标注为「未验证」）");
        }

        // 检查：证据总数是否少于假设数
        int totalEvidence = evidenceMap.values().stream().mapToInt(List::size).sum();
        // The sum covers every list in the map, including "_unlinked" and keys matching no
        // hypothesis. For example, 3 hypotheses with 2 evidence items in total gives a warning.
        if (totalEvidence < total) {
            warnings.add("证据数量（" + totalEvidence + "）少于假设数量（" + total
                    + "），部分假设验证不充分");
        }

        // 检查：是否所有假设都还是 proposed 状态
        if (allProposed == total && total > 0) {
            // This fires only when every hypothesis is still "proposed"; one updated status
            // suppresses it.
            warnings.add("所有假设状态仍为 proposed，请在查询结果返回后用 [证据E→H] 标签判定支持/反驳");
        }

        if (warnings.isEmpty()) {
            log.info("[ReasoningGuard] Evidence phase validated: {}/{} hypotheses covered",
                    total - noEvidence, total);
            return GuardVerdict.pass("evidence");
        }
        log.info("[ReasoningGuard] Evidence phase validated with {} warnings", warnings.size());
        return GuardVerdict.pass("evidence", warnings);
    }

    /**
     * 校验综合阶段的完整性。
     * 检查：是否有明确的结论标签，结论数量是否与证据相称，是否有矛盾未解释。
     *
     * @param context Agent 上下文
     * @return 校验裁决
     */
    @SuppressWarnings("unchecked")
    public GuardVerdict validateSynthesisPhase(AgentContext context) {
        List<String> warnings = new ArrayList<>();
        List<String> blockers = new ArrayList<>();

        // The entry is expected to be a Map whose "conclusions" value is a List of maps; a missing
        // map or a non-List value is treated as no conclusions, which blocks.
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        List<Map<String, Object>> conclusions = List.of();
        if (synthesis != null) {
            Object c = synthesis.get("conclusions");
            if (c instanceof List) {
                conclusions = (List<Map<String, Object>>) c;
            }
        }

        if (conclusions.isEmpty()) {
            blockers.add("请先用 [结论C1] 标签输出综合判断，再调用 saveReport");
            return GuardVerdict.block("synthesize", warnings, blockers);
        }

        // 检查：有证据时结论是否过少
        Map<String, List<Map<String, Object>>> evidenceMap = context.getEvidenceMap();
        int totalEvidence = evidenceMap.values().stream().mapToInt(List::size).sum();
        // With any evidence, a single conclusion warns; without evidence, one conclusion is
        // enough.
        if (totalEvidence > 0 && conclusions.size() < 2) {
            warnings.add("有 " + totalEvidence + " 条证据但仅 " + conclusions.size()
                    + " 个结论，请检查是否遗漏重要发现");
        }

        // 检查：是否有未解释的矛盾
        Object contradictions = context.get(KEY_CONTRADICTIONS);
        // Reads the alerts that detectContradictions saved; only a non-empty list warns, and the
        // message reports just the count.
        if (contradictions instanceof List && !((List<?>) contradictions).isEmpty()) {
            List<?> alerts = (List<?>) contradictions;
            warnings.add("检测到 " + alerts.size() + " 个数值矛盾，请在结论中说明原因");
        }

        if (warnings.isEmpty()) {
            log.info("[ReasoningGuard] Synthesis phase validated: {} conclusions", conclusions.size());
            return GuardVerdict.pass("synthesize");
        }
        log.info("[ReasoningGuard] Synthesis phase validated with {} warnings", warnings.size());
        return GuardVerdict.pass("synthesize", warnings);
    }

    /**
     * 校验推理完整性：检查当前推理阶段是否已完成且有结论。
     *
     * @param context Agent 上下文
     * @return 未完成项列表（为空表示完整）
     */
    @SuppressWarnings("unchecked")
    public List<String> validateReasoningCompleteness(AgentContext context) {
        // A null context or inactive reasoning gives an empty list, which means nothing is
        // reported as incomplete.
        if (context == null || !context.isReasoningActive()) {
            return List.of();
        }

        List<String> incompleteItems = new ArrayList<>();
        String phase = context.getReasoningPhase();

        // Any phase other than "report" yields one item and returns early, and unknown phases are
        // shown by their raw name. A null phase falls through to the conclusion check, as "report"
        // does.
        if (phase != null && !"report".equals(phase)) {
            String phaseLabel = switch (phase) {
                case "hypothesize" -> "假设生成";
                case "evidence" -> "证据收集";
                case "synthesize" -> "综合推断";
                default -> phase;
            };
            incompleteItems.add("推理阶段「" + phaseLabel + "」未完成，请继续执行");
            return incompleteItems;
        }

        // 检查综合阶段是否有结论
        Map<String, Object> synthesis = (Map<String, Object>) context.get("synthesis");
        boolean hasConclusions = false;
        if (synthesis != null) {
            Object c = synthesis.get("conclusions");
            // Conclusions count as present only when the value is a non-empty List; the element
            // contents are not inspected.
            hasConclusions = c instanceof List && !((List<?>) c).isEmpty();
        }
        if (!hasConclusions) {
            incompleteItems.add("推理已完成但无结论，请补充 [结论C1] 标签");
        }

        return incompleteItems;
    }

    // ═══════════════════════════════════════════════════════════
    // 数值矛盾检测
    // ═══════════════════════════════════════════════════════════

    /**
     * 从查询结果中提取指标数据点。
     * <p>
     * 策略：
     * 1. 只有行数在 1 ~ MAX_ROWS_FOR_METRIC_EXTRACTION 之间的结果才会被提取，
     *    避免从明细数据中误判矛盾。
     * 2. ID 类列和非数值列作为维度标签，其余数值列作为 metric。
     * 3. 行既可以是按列顺序的 List，也可以是按列名索引的 Map。
     *
     * @param queryResult    查询结果
     * @param queryId        查询标签（如 "验证Q1"）
     * @param hypothesisId   关联的假设标签
     * @return 提取到的指标数据点列表
     */
    @SuppressWarnings("unchecked")
    public List<MetricDataPoint> extractMetrics(Map<String, Object> queryResult,
                                                 String queryId, String hypothesisId) {
        // A null result, an out-of-range row count, a missing column list, no numeric columns or
        // missing rows all return an empty list rather than throwing.
        List<MetricDataPoint> points = new ArrayList<>();
        if (queryResult == null) return points;

        // 只有聚合/分组结果才适合做矛盾检测
        int rowCount = 0;
        Object rowCountObj = queryResult.get("rowCount");
        if (rowCountObj instanceof Number) {
            rowCount = ((Number) rowCountObj).intValue();
        }
        // The declared "rowCount" is used, not the size of "rows"; a missing or non-numeric value
        // counts as 0 and skips extraction. For example, 10 extracts and 11 does not.
        if (rowCount <= 0 || rowCount > MAX_ROWS_FOR_METRIC_EXTRACTION) {
            return points; // 明细数据不做矛盾检测
        }

        Object columnsObj = queryResult.get("columns");
        if (!(columnsObj instanceof List)) return points;
        List<Map<String, Object>> columns = (List<Map<String, Object>>) columnsObj;

        // 识别列角色：维度列 vs 数值列
        List<Integer> numericIndices = new ArrayList<>();
        List<String> numericNames = new ArrayList<>();
        List<Integer> dimensionIndices = new ArrayList<>();
        List<String> dimensionNames = new ArrayList<>();

        for (int i = 0; i < columns.size(); i++) {
            Map<String, Object> col = columns.get(i);
            // A column without a name is called "col_<index>", and the type is upper-cased before
            // matching.
            String name = String.valueOf(col.getOrDefault("name", "col_" + i));
            String type = String.valueOf(col.getOrDefault("type", "")).toUpperCase();
            
            // Checks run in order. An ID-named column stays a dimension even when numeric, for
            // example user_id BIGINT. Otherwise a numeric type makes the column a metric, and
            // anything else, including an empty type, is a dimension.
            if (looksLikeDimensionColumn(name)) {
                dimensionIndices.add(i);
                dimensionNames.add(name);
            } else if (isNumericType(type)) {
                numericIndices.add(i);
                numericNames.add(name);
            } else {
                dimensionIndices.add(i);
                dimensionNames.add(name);
            }
        }

        // 没有数值列就不做矛盾检测
        if (numericIndices.isEmpty()) return points;

        Object rowsObj = queryResult.get("rows");
        if (!(rowsObj instanceof List)) return points;
        List<?> rows = (List<?>) rowsObj;

        for (Object rowObj : rows) {
            if (rowObj == null) continue;

            // A new map per row; all points from this row share it, so equal dimension values
            // across queries make points comparable.
            Map<String, String> dimensions = new LinkedHashMap<>();

            // List rows are read by column position; positions beyond the row's length or holding
            // null are skipped.
            if (rowObj instanceof List<?> row) {
                for (int di = 0; di < dimensionIndices.size(); di++) {
                    int idx = dimensionIndices.get(di);
                    if (idx < row.size() && row.get(idx) != null) {
                        dimensions.put(dimensionNames.get(di), String.valueOf(row.get(idx)));
                    }
                }
                for (int ni = 0; ni < numericIndices.size(); ni++) {
                    int idx = numericIndices.get(ni);
                    if (idx >= row.size() || row.get(idx) == null) continue;
                    try {
                        double value = toDouble(row.get(idx));
                        points.add(new MetricDataPoint(
                            queryId, hypothesisId, numericNames.get(ni), value, dimensions));
                    } catch (NumberFormatException e) {
                        // 非数值跳过
                    }
                }
                continue;
            }

            // Map rows are looked up by column name; a row that is neither a List nor a Map yields
            // no points.
            if (rowObj instanceof Map<?, ?> rowMap) {
                for (String dimensionName : dimensionNames) {
                    Object value = rowMap.get(dimensionName);
                    if (value != null) {
                        dimensions.put(dimensionName, String.valueOf(value));
                    }
                }
                for (String numericName : numericNames) {
                    Object value = rowMap.get(numericName);
                    if (value == null) continue;
                    try {
                        points.add(new MetricDataPoint(
                            queryId, hypothesisId, numericName, toDouble(value), dimensions));
                    } catch (NumberFormatException e) {
                        // 非数值跳过
                    }
                }
            }
        }

        log.debug("[ReasoningGuard] Extracted {} metric data points from query {}",
                points.size(), queryId);
        return points;
    }

    /**
     * 检测上下文中的数值矛盾。
     * <p>
     * 对比同一 metric_name + 相同 dimensions 但不同 query_id 的数据点，
     * 差异超过 20% 则标记为矛盾。
     * </p>
     *
     * @param context Agent 上下文
     * @return 矛盾告警列表
     */
    @SuppressWarnings("unchecked")
    public List<ContradictionAlert> detectContradictions(AgentContext context) {
        List<ContradictionAlert> alerts = new ArrayList<>();

        Object storeObj = context.get(KEY_METRIC_STORE);
        // The stored value must be a List; its elements are cast unchecked to MetricDataPoint.
        if (!(storeObj instanceof List)) return alerts;
        List<MetricDataPoint> store = (List<MetricDataPoint>) storeObj;

        if (store.size() < 2) return alerts;

        // 按 metric_name 分组，在分组内对比不同 query 的值
        Map<String, List<MetricDataPoint>> byMetric = store.stream()
                .collect(Collectors.groupingBy(MetricDataPoint::getMetricName));

        // Points are grouped by metric name, so only same-named metrics are ever compared.
        for (Map.Entry<String, List<MetricDataPoint>> entry : byMetric.entrySet()) {
            String metricName = entry.getKey();
            List<MetricDataPoint> points = entry.getValue();
            if (points.size() < 2) continue;

            // Each unordered pair within a group is compared once, so the work grows quadratically
            // with the group size.
            for (int i = 0; i < points.size(); i++) {
                for (int j = i + 1; j < points.size(); j++) {
                    MetricDataPoint a = points.get(i);
                    MetricDataPoint b = points.get(j);

                    // 必须是不同查询
                    if (a.getQueryId().equals(b.getQueryId())) continue;
                    // 维度必须相同
                    if (!a.getDimensions().equals(b.getDimensions())) continue;

                    // For example, 100 against 130 gives an average of 115 and a difference of 30,
                    // so 0.26 is a contradiction. 100 against 120 gives 20/110, about 0.18, which
                    // is not.
                    double divergence = calculateDivergence(a.getValue(), b.getValue());

                    // The comparison is strict, so a divergence of exactly 0.20 is not reported.
                    if (divergence > CONTRADICTION_THRESHOLD) {
                        String desc = String.format(
                                "指标「%s」在维度 %s 上，查询 %s 返回 %.2f，查询 %s 返回 %.2f（偏差 %.0f%%）",
                                metricName, a.getDimensions(),
                                a.getQueryId(), a.getValue(),
                                b.getQueryId(), b.getValue(),
                                divergence * 100);
                        alerts.add(new ContradictionAlert(
                                metricName, a, b, divergence * 100, desc));
                        log.info("[ReasoningGuard] Contradiction detected: {}", desc);
                    }
                }
            }
        }

        // 保存到 context
        if (!alerts.isEmpty()) {
            // Written only when alerts exist, so an empty run leaves any earlier alert list in the
            // context.
            context.put(KEY_CONTRADICTIONS, alerts);
        }

        return alerts;
    }

    /**
     * 格式化矛盾告警为提示文本，可注入 LLM 上下文。
     */
    public String formatContradictionsForPrompt(AgentContext context) {
        Object contradictions = context.get(KEY_CONTRADICTIONS);
        // Returns the empty string when no alerts are stored, so callers can append the result
        // unconditionally.
        if (!(contradictions instanceof List) || ((List<?>) contradictions).isEmpty()) {
            return "";
        }

        // Elements are assumed to be ContradictionAlert, as stored by detectContradictions.
        @SuppressWarnings("unchecked")
        List<ContradictionAlert> alerts = (List<ContradictionAlert>) contradictions;
        StringBuilder sb = new StringBuilder();
        sb.append("## ⚠️ 数值矛盾检测结果\n");
        sb.append("以下指标在不同查询中存在显著差异（>20%），请在综合推断中说明原因：\n");
        for (ContradictionAlert alert : alerts) {
            sb.append("- ").append(alert.getDescription()).append("\n");
        }
        // The block ends with a blank line so that following prompt text starts a new paragraph.
        sb.append("请在结论中解释这些差异（可能原因：不同口径、不同时间范围、数据延迟等）。\n\n");
        return sb.toString();
    }

    // ═══════════════════════════════════════════════════════════
    // 内部工具方法
    // ═══════════════════════════════════════════════════════════

    /**
     * 判断列类型是否为数值类型。
     */
    private static boolean isNumericType(String type) {
        if (type == null) return false;
        // Matching is by substring, so INTEGER, SMALLINT and TINYINT all match through "INT";
        // callers pass an upper-cased type.
        return type.contains("BIGINT") || type.contains("DOUBLE") || type.contains("DECIMAL")
                || type.contains("INT") || type.contains("FLOAT") || type.contains("LONG")
                || type.contains("NUMBER") || type.contains("NUMERIC");
    }

    /**
     * 判断是否为维度 ID 列，例如 id、user_id。
     * 这类列即使是数值类型也作为维度而不是指标。
     */
    private static boolean looksLikeDimensionColumn(String name) {
        if (name == null) return false;
        // The name is trimmed and lower-cased, so "ID" and " Order_Id " count as dimensions, while
        // "uuid" does not.
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("id") || normalized.endsWith("_id");
    }

    /**
     * 将对象转换为 double。
     */
    private static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Non-numbers are parsed from their string form; text such as "1,234" throws
        // NumberFormatException, which extractMetrics catches.
        return Double.parseDouble(String.valueOf(value));
    }

    /**
     * 计算两个值的相对差异（比例）。
     * 使用绝对差 / 平均绝对值，避免除零。
     */
    static double calculateDivergence(double a, double b) {
        // The result ranges from 0 to 2. For example, 5 against -5 gives an average of 5 and a
        // difference of 10, so 2.0.
        double avg = (Math.abs(a) + Math.abs(b)) / 2.0;
        // When both values are near zero the pair counts as no divergence, which also avoids
        // dividing by zero.
        if (avg < 1e-10) return 0.0; // 两者都接近零
        return Math.abs(a - b) / avg;
    }
}
