/*
 * Turns a tool call's loosely typed arguments into a chart configuration and returns it with the
 * rows it should draw. execute first normalises the chart type and the axis names. It then takes
 * rows from the inline arguments, or else from the most recent query result in the agent context,
 * which may come from a workspace archive. Missing axes are inferred from the first row, and each
 * axis is checked for presence and numeric content. A non-numeric inferred Y axis is turned into
 * per-category counts. The static alias and lookup maps are shared, read-only state, and every
 * failure is returned as a SkillResult whose data carries an error code.
 */
package com.mivelor.server.agent.skills.builtin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillParameter;
import com.mivelor.server.agent.skills.SkillResult;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chart Generator Skill - Generates chart configurations for data visualization.
 * 
 * <h3>Supported Chart Types:</h3>
 * <ul>
 *   <li>bar - Bar chart (vertical)</li>
 *   <li>groupedBar - Grouped bar chart</li>
 *   <li>line - Line chart</li>
 *   <li>area - Area chart</li>
 *   <li>pie - Pie chart</li>
 *   <li>donut - Donut chart</li>
 *   <li>scatter - Scatter plot</li>
 *   <li>horizontalBar - Horizontal bar chart</li>
 *   <li>radar - Radar/spider chart</li>
 *   <li>bar3d - 3D Bar chart</li>
 *   <li>scatter3d - 3D Scatter plot</li>
 *   <li>surface3d - 3D Surface chart</li>
 *   <li>heatmap3d - 3D Heatmap</li>
 * </ul>
 */
public class ChartGeneratorSkill implements Skill {

    private static final Logger log = LoggerFactory.getLogger(ChartGeneratorSkill.class);

    /**
     * The canonical names; parameter metadata, the lookup map and the final support check all read
     * this list, so a new chart type starts here.
     */
    private static final List<String> SUPPORTED_CHARTS = Arrays.asList(
            "bar", "groupedBar", "line", "area", 
            "pie", "donut", "scatter", "horizontalBar", 
            "radar", "bar3d", "scatter3d", "surface3d", "heatmap3d"
    );

    /**
     * Alias / Chinese-name → canonical chartType mapping.
     * <p>
     * Recognises variants like {@code "柱状图"} or {@code "bar chart"}
     * and resolves them to the canonical enum values.
     * </p>
     */
    private static final Map<String, String> CHART_TYPE_ALIASES = Map.ofEntries(
            // 柱状图 variants
            Map.entry("柱状图", "bar"),
            Map.entry("柱图", "bar"),
            Map.entry("条形图", "bar"),
            Map.entry("条形", "bar"),
            Map.entry("bar chart", "bar"),
            // 折线图 variants
            Map.entry("折线图", "line"),
            Map.entry("折线", "line"),
            Map.entry("线图", "line"),
            Map.entry("线形图", "line"),
            Map.entry("line chart", "line"),
            // 面积图 variants
            Map.entry("面积图", "area"),
            Map.entry("面积", "area"),
            Map.entry("area chart", "area"),
            // 饼图 variants
            Map.entry("饼图", "pie"),
            Map.entry("饼状图", "pie"),
            Map.entry("圆形图", "pie"),
            Map.entry("pie chart", "pie"),
            // 环形图 variants
            Map.entry("环形图", "donut"),
            Map.entry("圆环图", "donut"),
            Map.entry("甜甜圈图", "donut"),
            Map.entry("donut chart", "donut"),
            // 散点图 variants
            Map.entry("散点图", "scatter"),
            Map.entry("散点", "scatter"),
            Map.entry("点图", "scatter"),
            Map.entry("scatter chart", "scatter"),
            // 雷达图 variants
            Map.entry("雷达图", "radar"),
            Map.entry("蜘蛛图", "radar"),
            Map.entry("radar chart", "radar"),
            // 横向柱状图 variants
            Map.entry("水平柱状图", "horizontalBar"),
            Map.entry("横向柱状图", "horizontalBar"),
            Map.entry("水平条形图", "horizontalBar"),
            // groupedBar as alias for bar
            Map.entry("groupedBar", "bar"),
            Map.entry("groupedbar", "bar")
    );

    /**
     * Lookup map for SUPPORTED_CHARTS, keyed by both the original and the lower-cased name.
     */
    private static final Map<String, String> SUPPORTED_CHART_LOOKUP = buildSupportedChartLookup();

    /**
     * Called from a static field initializer, so SUPPORTED_CHARTS must be declared above
     * SUPPORTED_CHART_LOOKUP or it would still be null here. Each name is stored under itself and
     * its lower-case form, which lets "horizontalbar" resolve to "horizontalBar".
     */
    private static Map<String, String> buildSupportedChartLookup() {
        Map<String, String> lookup = new LinkedHashMap<>();
        for (String ct : SUPPORTED_CHARTS) {
            lookup.put(ct, ct);
            lookup.put(ct.toLowerCase(Locale.ROOT), ct);
        }
        return Collections.unmodifiableMap(lookup);
    }

    /**
     * Normalises a raw chart-type value (possibly a Chinese label or English alias)
     * to its canonical form.  Falls back to {@code "bar"} for truly unknown values.
     */
    private String normalizeChartType(String rawChartType) {
        if (rawChartType == null || rawChartType.isBlank()) {
            return "bar";
        }
        // Each lookup is tried with the trimmed value and again lower-cased. For example, " Pie
        // Chart " misses as "Pie Chart" and then hits the alias "pie chart", giving "pie".
        String trimmed = rawChartType.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);

        // 1. Check explicit alias map (Chinese names, known English variants)
        String aliased = CHART_TYPE_ALIASES.get(trimmed);
        if (aliased != null) {
            return aliased;
        }
        aliased = CHART_TYPE_ALIASES.get(lower);
        if (aliased != null) {
            return aliased;
        }

        // 2. Try to match any SUPPORTED_CHARTS value (case-insensitive).
        String matched = SUPPORTED_CHART_LOOKUP.get(trimmed);
        if (matched != null) {
            return matched;
        }
        matched = SUPPORTED_CHART_LOOKUP.get(lower);
        if (matched != null) {
            return matched;
        }

        // 3. Truly unknown — return default
        log.warn("[ChartGenerator] Unknown chart type '{}', defaulting to 'bar'", rawChartType);
        return "bar";
    }

    /**
     * A single shared mapper serialises the config and parses JSON-array Y-axis strings.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * This may be null (see the no-argument constructor), in which case archived query results are
     * never loaded and only inline rows from the context are used.
     */
    private final WorkspaceService workspaceService;

    public ChartGeneratorSkill() {
        this(null);
    }

    public ChartGeneratorSkill(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    @Override
    public String getName() {
        return "generateChart";
    }

    @Override
    public String getDescription() {
        return "根据查询结果数据生成图表配置";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[] {
                SkillParameter.enumeration("chartType", "图表类型", true, SUPPORTED_CHARTS),
                SkillParameter.string("title", "图表标题", false),
                SkillParameter.string("xAxis", "X轴字段名（传入 data 时可自动推断）", false),
                SkillParameter.string("yAxis", "Y轴字段名（多个用逗号分隔，传入 data 时可自动推断）", false),
                SkillParameter.string("zAxis", "Z轴字段名（3D图表用）", false),
                SkillParameter.string("data", "内联数据（JSON 数组，如 [{\"name\":\"A\",\"value\":1}]）。传入后可自动推断 xAxis/yAxis", false),
                SkillParameter.bool("showLegend", "是否显示图例", false),
                SkillParameter.bool("stacked", "是否堆叠显示", false)
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        // Each argument accepts several spellings, tried in list order, so "chartType" wins over
        // "chart_type" when both are present.
        String rawChartType = SkillArgUtils.asString(args, List.of("chartType", "chart_type"), "bar");
        String chartType = normalizeChartType(rawChartType);
        String title = SkillArgUtils.asString(args, List.of("title", "chartTitle", "chart_title"), "数据图表");
        String xAxis = SkillArgUtils.sanitizeFieldName(
                SkillArgUtils.asString(args, List.of("xAxis", "x_axis"), null));
        Object yAxisRaw = getAliasedValue(args, List.of("yAxis", "y_axis"));
        List<String> yAxes = parseYAxisValue(yAxisRaw);
        // This is captured before inference fills yAxes. It decides later whether a non-numeric Y
        // axis is an error (the caller asked for it) or triggers the count fallback (it was only
        // inferred).
        boolean explicitYAxisRequested = !yAxes.isEmpty();
        String zAxis = SkillArgUtils.sanitizeFieldName(
                SkillArgUtils.asString(args, List.of("zAxis", "z_axis"), null));
        // showLegend defaults to true and stacked to false when the argument is absent.
        boolean showLegend = SkillArgUtils.asBoolean(args.get("showLegend"), true);
        boolean stacked = SkillArgUtils.asBoolean(args.get("stacked"), false);

        // Try to get inline data first, then data source reference
        List<Map<String, Object>> data = SkillArgUtils.asRowList(
                args.getOrDefault("data", args.getOrDefault("dataSource", args.getOrDefault("rows", args.get("chartData")))));

        // If no inline data, try to get from previous query results
        // Important: use the LAST (most recent) query result, not the first
        if (data.isEmpty() && context != null) {
            // The last entry is the most recent query. Its rows are only used when resolution
            // yields a List; otherwise data stays empty and the data-not-found failure below
            // fires.
            Object prevResults = context.get("previousQueryResults");
            if (prevResults instanceof List && !((List<?>) prevResults).isEmpty()) {
                List<Map<String, Object>> queryResults = (List<Map<String, Object>>) prevResults;
                Map<String, Object> lastResult = queryResults.get(queryResults.size() - 1);
                Object rows = resolveQueryRowsFromArchive(context, lastResult);
                if (rows instanceof List) {
                    data = SkillArgUtils.asRowList(rows);
                    log.debug("[ChartGenerator] Using last query result (index {})", queryResults.size() - 1);
                }
            }
        }

        // ========== Auto-infer xAxis / yAxis from data ==========
        if (xAxis == null || xAxis.isBlank()) {
            if (!data.isEmpty()) {
                xAxis = inferXAxis(data);
            }
        }
        if (yAxes.isEmpty()) {
            if (!data.isEmpty()) {
                yAxes = inferYAxis(data, xAxis);
            }
        }

        boolean derived = false;
        String fallbackReason = null;

        // Validate required parameters after inference attempt
        if (xAxis == null || xAxis.isBlank()) {
            // The checks run in a fixed order: X missing, Y missing, no data, unknown fields, then
            // axis roles. Only the first problem found is reported.
            return buildFailure("请指定 X 轴字段（支持 xAxis / x_axis）", "CHART_FIELDS_MISSING",
                    Map.of("missingFields", List.of("xAxis")));
        }
        if (yAxes.isEmpty()) {
            return buildFailure("请指定 Y 轴字段（支持 yAxis / y_axis，可传数组或逗号分隔字符串）", "CHART_FIELDS_MISSING",
                    Map.of("missingFields", List.of("yAxis")));
        }

        // Data is required
        if (data.isEmpty()) {
            return buildFailure("未找到可用于绘图的数据，请先执行查询或传入 data 参数。", "CHART_DATA_NOT_FOUND",
                    Map.of("requiredFields", buildRequiredFieldsPayload(xAxis, yAxes)));
        }

        // Validate xAxis exists in data
        if (!dataHasField(data, xAxis)) {
            return buildFailure("X 轴字段 `" + xAxis + "` 不存在于当前数据集中。", "CHART_FIELDS_MISSING",
                    Map.of("missingFields", List.of(xAxis), "availableFields", data.get(0).keySet()));
        }

        // Validate yAxis exists in data
        List<String> missingYFields = new ArrayList<>();
        for (String y : yAxes) {
            if (!dataHasField(data, y)) {
                missingYFields.add(y);
            }
        }
        if (!missingYFields.isEmpty()) {
            return buildFailure("Y 轴字段不存在于当前数据集中: " + String.join(", ", missingYFields),
                    "CHART_FIELDS_MISSING",
                    Map.of("missingFields", missingYFields, "availableFields", data.get(0).keySet()));
        }

        // ===== Axis role validation =====
        // 水平条形图（horizontalBar）的 X 轴为度量/数值轴，必须为数值型字段，否则报错（CHART_NON_NUMERIC_XAXIS）。
        // 其它图表类型：Y 轴为非数值字段时，显式指定则报错，自动推断则降级为按 X 轴分类计数图。
        boolean categoryOnYAxis = "horizontalBar".equals(chartType);
        if (categoryOnYAxis) {
            if (!isNumericLikeColumn(data, xAxis)) {
                return buildFailure(
                        "horizontalBar（水平条形图）的 X 轴必须为数值型度量字段，"
                        + "当前 X 轴字段 `" + xAxis + "` 不适合绘制度量轴。"
                        + "请将数值字段设为 xAxis、类别字段设为 yAxis。",
                        "CHART_NON_NUMERIC_XAXIS",
                        Map.of(
                                "nonNumericFields", List.of(xAxis),
                                "suggestion", "将数值字段设为 xAxis，类别字段设为 yAxis",
                                "chartType", chartType));
            }
        } else {
            List<String> nonNumericY = new ArrayList<>();
            for (String y : yAxes) {
                if (!isNumericLikeColumn(data, y)) {
                    nonNumericY.add(y);
                }
            }
            if (!nonNumericY.isEmpty()) {
                if (explicitYAxisRequested) {
                    return buildFailure(
                            "Y 轴字段必须为数值型，以下字段不适合绘制度量轴: " + String.join(", ", nonNumericY),
                            "CHART_NON_NUMERIC_YAXIS",
                            Map.of("nonNumericFields", nonNumericY,
                                    "availableNumericFields", inferNumericColumns(data, xAxis)));
                }
                // For example, rows {city:A,name:x}, {city:A,name:y}, {city:B,name:z} with no
                // yAxis argument infer X=city and Y=name. name is non-numeric, so the data becomes
                // {city:A,count:2}, {city:B,count:1}, and a "line" request is redrawn as "bar".
                data = buildCategoryCountData(data, xAxis);
                yAxes = List.of("count");
                // Types that can show a single count series keep their type. This list can include
                // "horizontalBar", but that branch is never reached here because horizontalBar
                // takes the other path.
                if (!List.of("bar", "horizontalBar", "pie", "donut").contains(chartType)) {
                    chartType = "bar";
                }
                derived = true;
                fallbackReason = "未检测到数值型 Y 轴字段，已自动降级为按 X 轴分类计数图";
            }
        }

        if (!SUPPORTED_CHARTS.contains(chartType)) {
            return buildFailure("不支持的图表类型: " + chartType + "，支持的类型: " + String.join(", ", SUPPORTED_CHARTS),
                    "CHART_TYPE_UNSUPPORTED", Map.of("supportedChartTypes", SUPPORTED_CHARTS));
        }

        // Build chart configuration
        Map<String, Object> chartConfig = buildChartConfig(
                chartType, title, xAxis, yAxes, zAxis, showLegend, stacked);

        // The result repeats chartType, xAxis and yAxis beside config because the fallback may
        // have changed them from what was requested. "derived" tells the caller which case
        // applied.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("chartType", chartType);
        result.put("config", chartConfig);
        result.put("xAxis", xAxis);
        result.put("yAxis", yAxes);
        result.put("derived", derived);
        if (fallbackReason != null) {
            result.put("fallbackReason", fallbackReason);
        }
        // The rows returned are the ones actually charted, meaning the aggregated counts when the
        // fallback ran, and columns are inferred from them.
        if (!data.isEmpty()) {
            result.put("rows", data);
            result.put("columns", inferColumns(data));
        }

        try {
            String configJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(chartConfig);
            result.put("configJson", configJson);

            String successMessage = "已生成 " + getChartTypeName(chartType) + " 配置";
            if (fallbackReason != null) {
                successMessage += "（" + fallbackReason + "）。如需调整，请直接调用 finish 输出当前结果";
            }
            // The output path uses the current time in milliseconds, so two charts made in the
            // same millisecond get the same path.
            return SkillResult.success(successMessage, result,
                    "outputs/charts/chart-" + System.currentTimeMillis() + ".json");
        } catch (JsonProcessingException e) {
            return buildFailure("生成图表配置失败: " + e.getMessage(), "CHART_CONFIG_BUILD_FAILED", Map.of());
        }
    }

    /**
     * Every failure is marked non-retryable with errorType CHART_VALIDATION, including a JSON
     * serialisation failure. extraData is merged after these keys, so a key of the same name in
     * extraData would replace them.
     */
    private SkillResult buildFailure(String message, String errorCode, Map<String, Object> extraData) {
        SkillResult result = SkillResult.failure(message);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("errorCode", errorCode);
        data.put("errorType", "CHART_VALIDATION");
        data.put("retryable", false);
        if (extraData != null && !extraData.isEmpty()) {
            data.putAll(extraData);
        }
        result.setData(data);
        return result;
    }

    /**
     * Lists the fields the caller must supply in data-not-found failures, skipping blank names; X
     * comes first, then the Y fields in order.
     */
    private List<String> buildRequiredFieldsPayload(String xAxis, List<String> yAxes) {
        List<String> fields = new ArrayList<>();
        if (xAxis != null && !xAxis.isBlank()) {
            fields.add(xAxis);
        }
        if (yAxes != null) {
            for (String y : yAxes) {
                if (y != null && !y.isBlank()) {
                    fields.add(y);
                }
            }
        }
        return fields;
    }

    /**
     * Prefers the archived copy named by resultRef when a workspace service, a session id and a
     * non-blank reference are all present. If loading throws, or the archive has no "rows" list,
     * it falls back to the rows held inline in the query result. That value may be null or not a
     * list, which the caller checks.
     */
    private Object resolveQueryRowsFromArchive(AgentContext context, Map<String, Object> lastResult) {
        if (lastResult == null) {
            return null;
        }
        Object resultRef = lastResult.get("resultRef");
        if (workspaceService != null && context != null
                && context.getSessionId() != null
                && resultRef instanceof String && !((String) resultRef).isBlank()) {
            try {
                Map<String, Object> archived = workspaceService.loadSessionQueryResult(context.getSessionId(), (String) resultRef);
                if (archived != null && archived.get("rows") instanceof List) {
                    return archived.get("rows");
                }
            } catch (Exception e) {
                log.debug("[ChartGenerator] Failed to load archived query result {}: {}", resultRef, e.getMessage());
            }
        }
        return lastResult.get("rows");
    }

    /**
     * Builds only presentation settings; the rows themselves are returned separately in the result
     * map. showGrid is always true.
     */
    private Map<String, Object> buildChartConfig(
            String chartType, String title, String xAxis, List<String> yAxes,
            String zAxis, boolean showLegend, boolean stacked) {
        
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("chartType", chartType);
        config.put("title", title);
        config.put("xAxis", xAxis);
        config.put("yAxis", yAxes);
        config.put("showLegend", showLegend);
        config.put("showGrid", true);
        config.put("stacked", stacked);

        // Add z-axis for 3D charts
        if (chartType.endsWith("3d") && zAxis != null && !zAxis.isBlank()) {
            config.put("zAxis", zAxis);
        }

        // Add color scheme
        config.put("colorPalette", Arrays.asList(
                "#01B8AA", "#374649", "#FD625E", "#F2C80F", "#5F6B6D",
                "#8AD4EB", "#FE9666", "#A66999", "#3599B8", "#DFBFBF"
        ));

        return config;
    }

    /**
     * Unlike getOrDefault, this skips a key that is present with a null value and goes on to the
     * next spelling.
     */
    private Object getAliasedValue(Map<String, Object> source, List<String> keys) {
        for (String key : keys) {
            if (source.containsKey(key) && source.get(key) != null) {
                return source.get(key);
            }
        }
        return null;
    }

    /**
     * Accepts a JSON array string, a comma-separated string, or a list of strings or field
     * objects. Whatever the input, the result keeps the first occurrence of each name and drops
     * duplicates in order.
     */
    @SuppressWarnings("unchecked")
    private List<String> parseYAxisValue(Object raw) {
        if (raw == null) {
            return Collections.emptyList();
        }

        List<String> axes = new ArrayList<>();
        if (raw instanceof String) {
            String str = ((String) raw).trim();
            // A string that looks like a JSON array is parsed and handled by the List branch
            // through recursion. If the JSON is malformed, the same string is split on commas
            // instead, brackets included.
            if (str.startsWith("[")) {
                try {
                    List<?> parsedList = objectMapper.readValue(str, List.class);
                    return parseYAxisValue(parsedList);
                } catch (Exception ignored) {
                    // fallback to comma-separated parsing below
                }
            }
            // For example, "sales, profit,sales" yields [sales, profit], provided sanitising
            // leaves those names unchanged. Empty or blank pieces are dropped.
            for (String part : str.split(",")) {
                String sanitized = SkillArgUtils.sanitizeFieldName(part);
                if (sanitized != null && !sanitized.isBlank()) {
                    axes.add(sanitized);
                }
            }
        } else if (raw instanceof List) {
            for (Object item : (List<?>) raw) {
                if (item instanceof String) {
                    String sanitized = SkillArgUtils.sanitizeFieldName((String) item);
                    if (sanitized != null && !sanitized.isBlank()) {
                        axes.add(sanitized);
                    }
                } else if (item instanceof Map) {
                    Map<String, Object> obj = (Map<String, Object>) item;
                    // For object items, the first of field, name, key, value, column holding a
                    // string is used. The loop stops there even if that string sanitises to blank,
                    // so later keys are not tried.
                    for (String key : Arrays.asList("field", "name", "key", "value", "column")) {
                        Object fieldValue = obj.get(key);
                        if (fieldValue instanceof String) {
                            String sanitized = SkillArgUtils.sanitizeFieldName((String) fieldValue);
                            if (sanitized != null && !sanitized.isBlank()) {
                                axes.add(sanitized);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return new ArrayList<>(new LinkedHashSet<>(axes));
    }

    /**
     * Relies on the first row's key order; with insertion-ordered maps this is the first column,
     * whether or not it is a category.
     */
    private String inferXAxis(List<Map<String, Object>> data) {
        if (data.isEmpty()) {
            return null;
        }
        return data.get(0).keySet().stream().findFirst().orElse(null);
    }

    /**
     * Candidates are the first row's columns other than X that pass isNumericLikeColumn. If none
     * pass, the first non-X column is returned even when it is text, which leads to the count
     * fallback in execute.
     */
    private List<String> inferYAxis(List<Map<String, Object>> data, String xAxis) {
        if (data.isEmpty()) {
            return Collections.emptyList();
        }
        // Prefer numeric-looking columns for value series
        List<String> numeric = new ArrayList<>();
        for (String column : data.get(0).keySet()) {
            if (!column.equals(xAxis) && isNumericLikeColumn(data, column)) {
                numeric.add(column);
            }
        }
        // Cap Y-axis to max 3 series.
        if (numeric.size() > 3) {
            log.warn("[ChartGenerator] inferYAxis: {} numeric columns found, truncating to 3 (suggest explicit yAxis)", numeric.size());
            numeric = numeric.subList(0, 3);
        }
        if (!numeric.isEmpty()) {
            return numeric;
        }
        // Fallback to first non-x column
        for (String column : data.get(0).keySet()) {
            if (!column.equals(xAxis)) {
                return List.of(column);
            }
        }
        return Collections.emptyList();
    }

    /**
     * True as soon as any non-blank Y field is numeric-like; blank names are skipped and an empty
     * list gives false.
     */
    private boolean hasNumericLikeColumn(List<Map<String, Object>> data, List<String> yAxes) {
        for (String y : yAxes) {
            if (y == null || y.isBlank()) {
                continue;
            }
            if (isNumericLikeColumn(data, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Supplies the suggestion list in the non-numeric Y failure: every numeric-like column from
     * the first row except the X field.
     */
    private List<String> inferNumericColumns(List<Map<String, Object>> data, String excludeField) {
        if (data == null || data.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> fields = new ArrayList<>();
        for (String field : data.get(0).keySet()) {
            if (field.equals(excludeField)) {
                continue;
            }
            if (isNumericLikeColumn(data, field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private boolean dataHasField(List<Map<String, Object>> data, String field) {
        if (data == null || data.isEmpty() || field == null || field.isBlank()) {
            return false;
        }
        Map<String, Object> firstRow = data.get(0);
        return firstRow != null && firstRow.containsKey(field);
    }

    /**
     * Counts rows per X value in first-seen order. Values are turned into strings, so 1 and "1"
     * share a bucket. A row lacking the key counts under "(空值)", while a key mapped to null
     * becomes the string "null".
     */
    private List<Map<String, Object>> buildCategoryCountData(List<Map<String, Object>> data, String xAxis) {
        if (data.isEmpty() || xAxis == null || xAxis.isBlank()) {
            return data;
        }
        Map<String, Integer> frequency = new LinkedHashMap<>();
        for (Map<String, Object> row : data) {
            String category = String.valueOf(row.getOrDefault(xAxis, "(空值)"));
            frequency.put(category, frequency.getOrDefault(category, 0) + 1);
        }

        List<Map<String, Object>> aggregated = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : frequency.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put(xAxis, entry.getKey());
            row.put("count", entry.getValue());
            aggregated.add(row);
        }
        return aggregated;
    }

    /**
     * Returns {@code true} if the given column contains numeric values (integers,
     * floats, doubles, or parseable numeric strings).
     *
     * <p>A column is considered numeric-like when <b>every</b> non-null inspected value
     * is a {@link Number} or can be parsed as one. The scan stops once 10 values have
     * been inspected, checked only after a value that is not a {@link Number}.
     */
    private boolean isNumericLikeColumn(List<Map<String, Object>> data, String column) {
        // Null values are skipped and not counted, so a column that is entirely null is not
        // numeric. At least one non-null value must exist for a true result.
        int checked = 0;
        int numericCount = 0;
        for (Map<String, Object> row : data) {
            Object val = row.get(column);
            if (val == null) continue;
            checked++;
            // Number values skip the sample cap below, so a column of real numbers is scanned in
            // full. Only a string value can end the scan after 10 inspected values.
            if (val instanceof Number) {
                numericCount++;
                continue;
            }
            try {
                // Anything whose trimmed text Double.parseDouble accepts counts as numeric,
                // including "1e3", "NaN" and "Infinity". For example, twelve rows of "1" to "12"
                // stop after the tenth value and return true.
                Double.parseDouble(String.valueOf(val).trim());
                numericCount++;
            } catch (Exception ignored) {
                // not numeric
            }
            if (checked >= 10) break; // sample cap
        }
        return checked > 0 && numericCount == checked;
    }

    private List<Map<String, Object>> inferColumns(List<Map<String, Object>> data) {
        if (data.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> columns = new ArrayList<>();
        for (String key : data.get(0).keySet()) {
            Map<String, Object> col = new LinkedHashMap<>();
            col.put("name", key);
            col.put("type", inferColumnType(data, key));
            columns.add(col);
        }
        return columns;
    }

    /**
     * The first non-null value decides the type. Integer and Long give INT, Float and Double give
     * DOUBLE, and other Number types such as BigDecimal or Short give DECIMAL. A non-number falls
     * back to a column-wide numeric check that yields DOUBLE or STRING, and a column with no
     * non-null values is STRING.
     */
    private String inferColumnType(List<Map<String, Object>> data, String column) {
        for (Map<String, Object> row : data) {
            Object value = row.get(column);
            if (value == null) continue;
            if (value instanceof Integer || value instanceof Long) return "INT";
            if (value instanceof Float || value instanceof Double) return "DOUBLE";
            if (value instanceof Number) return "DECIMAL";
            // Fallback: sample the column for numeric-like check (not just first value)
            if (isNumericLikeColumn(data, column)) return "DOUBLE";
            return "STRING";
        }
        return "STRING";
    }

    /**
     * Chinese display names used only in the success message; an unmatched type is shown as its
     * raw name.
     */
    private String getChartTypeName(String chartType) {
        return switch (chartType) {
            case "bar" -> "柱状图";
            case "groupedBar" -> "柱状图";
            case "line" -> "折线图";
            case "area" -> "面积图";
            case "pie" -> "饼图";
            case "donut" -> "环形图";
            case "scatter" -> "散点图";
            case "horizontalBar" -> "条形图";
            case "radar" -> "雷达图";
            case "bar3d" -> "3D柱状图";
            case "scatter3d" -> "3D散点图";
            case "surface3d" -> "3D曲面图";
            case "heatmap3d" -> "3D热力图";
            default -> chartType;
        };
    }
}
