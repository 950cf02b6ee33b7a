/*
 * Turns a SQL tool's query result into an Evidence record for a hypothesis.
 * createEvidenceFromQueryResult looks up the VerifiedQuery, then normalizeResultData flattens
 * positional or map rows into top-level scalar fields and adds underscore-prefixed metrics: row
 * distribution, top-slice share and, when a template allows, a change rate derived across rows.
 * The direction is reduced from a change rate or a concentration share through
 * evaluateThresholdSignal, and the reason text and impact score are built from the same normalized
 * map. The only instance state is the injected repository.
 */
package com.mivelor.server.agent.insight;

import com.mivelor.server.knowledge.PlaybookCheckRegistry;
import com.mivelor.server.knowledge.SemanticRuntimeRepository;
import com.mivelor.server.knowledge.model.InterpretationTemplate;
import com.mivelor.server.knowledge.model.VerifiedQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Evidence System
 * 
 * Evidence represents data-driven support for hypotheses, built from query results.
 */
@Service
public class EvidenceService {
    
    private static final Logger log = LoggerFactory.getLogger(EvidenceService.class);
    
    /**
     * Used only to look up a VerifiedQuery by domain and query id; a null result sends creation
     * down the template-less branch.
     */
    private final SemanticRuntimeRepository runtimeRepository;
    
    public EvidenceService(SemanticRuntimeRepository runtimeRepository) {
        this.runtimeRepository = runtimeRepository;
    }
    
    /**
     * Create evidence from a query result
     */
    public Evidence createEvidenceFromQueryResult(
            String queryId,
            String sql,
            Map<String, Object> resultData,
            Hypothesis hypothesis,
            String domain) {
        
        // A null or empty result yields null rather than an INCONCLUSIVE evidence, so callers must
        // handle a null return.
        if (resultData == null || resultData.isEmpty()) {
            return null;
        }
        
        // Normalize into a checker-friendly shape before interpretation. A null
        // VerifiedQuery is valid here because queryId may be a built-in playbook
        // check id, and built-in checks rely on PlaybookCheckRegistry defaults.
        VerifiedQuery query = runtimeRepository.getVerifiedQuery(domain, queryId);
        // Without a VerifiedQuery there is no interpretation template, so direction comes from
        // evaluateDefaultDirection with a fixed 0.2 threshold. The reason text is titled from
        // PlaybookCheckRegistry.
        if (query == null) {
            log.info("[EvidenceService] VerifiedQuery not found for checkId {}, building evidence from raw result", queryId);
            Map<String, Object> normalizedResult = normalizeResultData(resultData, null);
            EvidenceDirection direction = evaluateDefaultDirection(normalizedResult);
            String judgmentReason = buildDefaultJudgmentReason(normalizedResult, direction, queryId);
            // The id is "E_" followed by the first eight hex characters of a random UUID; the
            // hypothesis id stays null when no hypothesis is given.
            Evidence evidence = Evidence.builder()
                .id("E_" + UUID.randomUUID().toString().substring(0, 8))
                .hypothesisId(hypothesis != null ? hypothesis.getId() : null)
                .queryId(queryId)
                .sql(sql)
                .resultData(normalizedResult)
                .direction(direction)
                .judgmentReason(judgmentReason)
                .impactScore(calculateImpactScore(normalizedResult, direction))
                .createdAt(System.currentTimeMillis())
                .build();
            log.info("[EvidenceService] Created evidence {} (from check) with direction {}", evidence.getId(), direction);
            return evidence;
        }

        // Passing the query lets normalization lift and derive the template's value and compare
        // fields, which evaluateDirection then reads.
        Map<String, Object> normalizedResult = normalizeResultData(resultData, query);

        // Evaluate evidence direction based on checker-friendly fields.
        EvidenceDirection direction = evaluateDirection(normalizedResult, query);
        // Reason and impact score both read the normalized map, so the underscore keys added
        // during normalization count toward the score's data-point total even though the reason
        // hides them.
        String judgmentReason = buildJudgmentReason(normalizedResult, query, direction);
        
        Evidence evidence = Evidence.builder()
            .id("E_" + UUID.randomUUID().toString().substring(0, 8))
            .hypothesisId(hypothesis != null ? hypothesis.getId() : null)
            .queryId(queryId)
            .sql(sql)
            .resultData(normalizedResult)
            .direction(direction)
            .judgmentReason(judgmentReason)
            .impactScore(calculateImpactScore(normalizedResult, direction))
            .createdAt(System.currentTimeMillis())
            .build();
        
        log.info("[EvidenceService] Created evidence {} with direction {}", evidence.getId(), direction);
        
        return evidence;
    }

    /**
     * Keep checker-facing fields explicit while retaining the raw runtime payload.
     * This prevents semantic accidents such as playbook checkers reading rowCount=0
     * for successful row-oriented results that only stored rows/columns.
     */
    private Map<String, Object> normalizeResultData(Map<String, Object> rawData, VerifiedQuery query) {
        // Returns an empty map here, which calculateImpactScore would score as zero data points.
        if (rawData == null || rawData.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Object> normalized = new LinkedHashMap<>();
        // _rawResult keeps only top-level entries that are not maps or lists, with rows and
        // columns dropped.
        normalized.put("_rawResult", shallowCopyExcludingNestedCollections(rawData));

        // Preserve any useful top-level scalar fields that the SQL tool already returned.
        for (Map.Entry<String, Object> entry : rawData.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Top-level scalars, nulls included, go in before any row values, so a field the tool
            // reported explicitly wins over a same-named first-row column.
            if ("rows".equals(key) || "columns".equals(key)) continue;
            if (isScalarValue(value)) {
                normalized.put(key, value);
            }
        }

        List<Map<String, Object>> rows = extractRows(rawData);
        if (!rows.isEmpty()) {
            Map<String, Object> firstRow = rows.get(0);
            normalized.put("_normalizedFromRows", true);
            normalized.put("_rowSampleCount", rows.size());
            // The parsed rows are stored again as rebuilt maps and lists, so this copy does not
            // share containers with the rows used below.
            normalized.put("_normalizedRows", deepCopyObject(rows));

            // Lift first-row scalar values into top-level checker-friendly fields
            // when the tool did not already provide them explicitly.
            for (Map.Entry<String, Object> entry : firstRow.entrySet()) {
                // Only the first row is lifted, and only into keys not yet present. For rows
                // [{gmv:100},{gmv:130}] the map gets gmv=100 here, though a later cross-row
                // comparison may overwrite it.
                if (isScalarValue(entry.getValue()) && !normalized.containsKey(entry.getKey())) {
                    normalized.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // rowCount prefers a numeric count from the tool and otherwise falls back to the number of
        // parsed rows. For example, three rows and no count give rowCount=3. A flat result with
        // neither gets no rowCount.
        if (!normalized.containsKey("rowCount")) {
            Object rowCount = rawData.get("rowCount");
            if (rowCount instanceof Number) {
                normalized.put("rowCount", rowCount);
            } else if (!rows.isEmpty()) {
                normalized.put("rowCount", rows.size());
            }
        }

        // If the interpretation template declares the primary fields, surface them
        // at top-level explicitly to reduce hidden coupling to row or SQL shape.
        InterpretationTemplate template = query != null ? query.getInterpretationTemplateObject() : null;
        // With a template, its value, compare and dimension keys drive enrichment. Without one,
        // the value field is guessed from the first row, and no cross-row comparison is derived.
        if (template != null) {
            enrichTemplateFields(normalized, rows, template);
        } else {
            enrichRowDistributionMetrics(normalized, rows, null);
        }

        // row_oriented means at least one row was parsed from rows; otherwise the result is
        // treated as flat.
        normalized.put("_resultShape", rows.isEmpty() ? "flat" : "row_oriented");
        return normalized;
    }
    
    /**
     * Evaluate evidence direction from the query's interpretation template
     */
    private EvidenceDirection evaluateDirection(Map<String, Object> data, VerifiedQuery query) {
        // A query that carries no template is scored the same way as a missing query.
        InterpretationTemplate template = query.getInterpretationTemplateObject();
        if (template == null) {
            return evaluateDefaultDirection(data);
        }

        Double threshold = template.getThreshold();
        if (threshold == null) {
            threshold = 0.2; // Default threshold
        }

        // A change rate always takes priority; the concentration share is consulted only when no
        // rate can be found. When neither exists, the result is INCONCLUSIVE rather than REFUTES.
        Double changeRate = extractChangeRate(data, template);
        if (changeRate == null) {
            Double concentrationShare = extractConcentrationShare(data, template);
            if (concentrationShare == null) {
                return EvidenceDirection.INCONCLUSIVE;
            }
            return evaluateThresholdSignal(concentrationShare, threshold);
        }

        return evaluateThresholdSignal(changeRate, threshold);
    }

    /**
     * Checks signals in fixed order with a 0.2 threshold: a top-level _derivedChangeRate, then the
     * first rate-like key in map insertion order, then the excess top-slice share.
     */
    private EvidenceDirection evaluateDefaultDirection(Map<String, Object> data) {
        Double derivedChangeRate = extractNumericValue(data, "_derivedChangeRate");
        if (derivedChangeRate != null) {
            return evaluateThresholdSignal(derivedChangeRate, 0.2);
        }
        // Insertion order puts tool-reported scalars before lifted first-row columns, so a
        // tool-level rate field is found first. Numeric strings count, while entries that cannot
        // be parsed are skipped.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (!looksLikeRateField(entry.getKey())) {
                continue;
            }
            Double numericValue = extractNumericValue(data, entry.getKey());
            if (numericValue != null) {
                return evaluateThresholdSignal(numericValue, 0.2);
            }
        }
        Double concentrationShare = excessTopSliceShare(data);
        if (concentrationShare != null) {
            return evaluateThresholdSignal(concentrationShare, 0.2);
        }
        return EvidenceDirection.INCONCLUSIVE;
    }
    
    /**
     * Build judgment reason string
     */
    private String buildJudgmentReason(Map<String, Object> data, VerifiedQuery query, EvidenceDirection direction) {
        // NEUTRAL and INCONCLUSIVE share the third prefix. Each non-null entry whose key lacks a
        // leading underscore is then appended as " key=value" in map order.
        StringBuilder reason = new StringBuilder();
        
        if (direction == EvidenceDirection.SUPPORTS) {
            reason.append("数据支持假设：");
        } else if (direction == EvidenceDirection.REFUTES) {
            reason.append("数据反驳假设：");
        } else {
            reason.append("数据无法判定：");
        }
        
        // Add key metrics
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value != null && !key.startsWith("_")) {
                reason.append(String.format(" %s=%s", key, formatValue(value)));
            }
        }
        
        return reason.toString();
    }

    /**
     * Same layout as buildJudgmentReason, but it inserts the check's registry title, or the raw id
     * when the registry has none, followed by a dash separator before the metrics.
     */
    private String buildDefaultJudgmentReason(Map<String, Object> data, EvidenceDirection direction, String queryId) {
        StringBuilder reason = new StringBuilder();
        if (direction == EvidenceDirection.SUPPORTS) {
            reason.append("数据支持假设：");
        } else if (direction == EvidenceDirection.REFUTES) {
            reason.append("数据反驳假设：");
        } else {
            reason.append("数据无法判定：");
        }
        if (queryId != null) {
            PlaybookCheckRegistry.CheckDefinition def = PlaybookCheckRegistry.get(queryId);
            reason.append(def != null ? def.title() : queryId);
            reason.append(" — ");
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value != null && !key.startsWith("_")) {
                reason.append(String.format(" %s=%s", key, formatValue(value)));
            }
        }
        return reason.toString();
    }
    
    /**
     * Calculate impact score (0-1)
     */
    private double calculateImpactScore(Map<String, Object> data, EvidenceDirection direction) {
        // Simple heuristic: more data points = higher confidence
        int dataPoints = data.size();
        // data.size() counts every normalized entry, _rawResult and underscore metrics included.
        // For example, six entries give base 0.6, so SUPPORTS or REFUTES scores 0.68 while NEUTRAL
        // or INCONCLUSIVE scores 0.3; ten or more entries cap the base at 1.0.
        double baseScore = Math.min(1.0, dataPoints / 10.0);
        
        if (direction == EvidenceDirection.SUPPORTS || direction == EvidenceDirection.REFUTES) {
            return baseScore * 0.8 + 0.2;
        }
        
        return baseScore * 0.5;
    }

    /**
     * Resolution order: the value field itself when its name looks like a rate; then the relative
     * change against the compare field; then _derivedChangeRate; then the first rate-like Number
     * in the map.
     */
    private Double extractChangeRate(Map<String, Object> data, InterpretationTemplate template) {
        String changeField = template.getValueKey();
        Double value = extractNumericValue(data, changeField);
        if (value != null && looksLikeRateField(changeField)) {
            return value;
        }

        Double compareValue = extractNumericValue(data, template.getCompareKey());
        // Relative change uses the magnitude of the baseline, so value 130 against 100 gives 0.3
        // and against -100 gives 2.3. A baseline within 1e-9 of zero skips this step.
        if (value != null && compareValue != null && Math.abs(compareValue) > 1e-9) {
            return (value - compareValue) / Math.abs(compareValue);
        }
        Double derivedChangeRate = extractNumericValue(data, "_derivedChangeRate");
        if (derivedChangeRate != null) {
            return derivedChangeRate;
        }

        // Unlike extractNumericValue, this last fallback accepts only Number instances, so a rate
        // held as a numeric string is ignored here.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (!looksLikeRateField(entry.getKey())) {
                continue;
            }
            if (entry.getValue() instanceof Number) {
                return ((Number) entry.getValue()).doubleValue();
            }
        }

        return null;
    }

    private Double extractConcentrationShare(Map<String, Object> data, InterpretationTemplate template) {
        // A concentration signal is only trusted when the template names a value field. In
        // practice _topSliceShare is then computed over that field.
        if (template == null || template.getValueKey() == null || template.getValueKey().isBlank()) {
            return null;
        }
        return excessTopSliceShare(data);
    }

    /**
     * Rescales the top slice's share against an even split. For example, share 0.6 over three rows
     * gives even 1/3 and (0.6-0.333)/(0.667) = 0.4. Fewer than two value rows returns null, which
     * also keeps the denominator away from zero.
     */
    private Double excessTopSliceShare(Map<String, Object> data) {
        Double share = extractNumericValue(data, "_topSliceShare");
        Double valueRowCount = extractNumericValue(data, "_valueRowCount");
        if (share == null || valueRowCount == null || valueRowCount < 2) {
            return null;
        }
        // Measured as excess over an even split, so 0 means evenly spread and 1 fully concentrated.
        double evenShare = 1.0 / valueRowCount;
        return (share - evenShare) / (1.0 - evenShare);
    }

    /**
     * Accepts Numbers and parseable strings such as "0.25". A missing key, a blank key, NaN,
     * infinity and unparseable text all yield null, so callers can treat null as "no signal".
     */
    private Double extractNumericValue(Map<String, Object> data, String key) {
        if (data == null || key == null || key.isBlank() || !data.containsKey(key)) {
            return null;
        }

        Object value = data.get(key);
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return Double.isFinite(d) ? d : null;
        }
        if (value instanceof String stringValue) {
            try {
                double d = Double.parseDouble(stringValue);
                return Double.isFinite(d) ? d : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private boolean looksLikeRateField(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        // camelCase is split only where a lowercase letter or digit meets an uppercase one, so
        // "revenueChangePct" yields revenue, change and pct and matches. "GMVRate" stays the
        // single token "gmvrate" and does not match. Prefix matching also accepts tokens such as
        // "rates" or "percentage".
        String[] tokens = key.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase().split("[^a-z0-9]+");
        for (String lower : tokens) {
            if (lower.startsWith("change")
                || lower.startsWith("rate")
                || lower.startsWith("ratio")
                || lower.startsWith("pct")
                || lower.startsWith("percent")
                || lower.startsWith("delta")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters. Lifting runs first, so a compare field found in any row makes
     * deriveCrossRowComparison skip its own derivation.
     */
    private void enrichTemplateFields(Map<String, Object> normalized, List<Map<String, Object>> rows, InterpretationTemplate template) {
        liftTemplateField(normalized, rows, template.getValueKey());
        liftTemplateField(normalized, rows, template.getCompareKey());
        enrichRowDistributionMetrics(normalized, rows, template);
        deriveCrossRowComparison(normalized, rows, template);
    }

    private void liftTemplateField(Map<String, Object> normalized, List<Map<String, Object>> rows, String field) {
        // Fills the field from the first row holding a non-null value, for when that row is not
        // the first one.
        if (field == null || field.isBlank() || normalized.containsKey(field)) {
            return;
        }
        for (Map<String, Object> row : rows) {
            if (row.containsKey(field) && row.get(field) != null) {
                normalized.put(field, row.get(field));
                return;
            }
        }
    }

    private void enrichRowDistributionMetrics(Map<String, Object> normalized, List<Map<String, Object>> rows, InterpretationTemplate template) {
        if (rows == null || rows.isEmpty()) {
            return;
        }

        // Without a template, the value field is the first column of the first row that parses as
        // a number.
        String valueKey = template != null ? template.getValueKey() : inferPrimaryNumericField(rows);
        if (valueKey == null || valueKey.isBlank()) {
            return;
        }

        List<RowMetric> metrics = new ArrayList<>();
        double totalValue = 0d;
        double totalAbsValue = 0d;

        // Rows whose value is missing or non-numeric are skipped, but RowMetric keeps each row's
        // original index, so _topSliceRowIndex points into the full row list.
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            Double numericValue = extractNumericValue(row, valueKey);
            if (numericValue == null) {
                continue;
            }
            totalValue += numericValue;
            totalAbsValue += Math.abs(numericValue);
            metrics.add(new RowMetric(i, row, numericValue));
        }

        if (metrics.isEmpty()) {
            return;
        }

        normalized.put("_valueField", valueKey);
        normalized.put("_valueRowCount", metrics.size());
        normalized.put("_valueTotal", totalValue);
        normalized.put("_valueAbsTotal", totalAbsValue);

        String sliceField = inferSliceField(rows, template, valueKey);
        if (sliceField != null) {
            normalized.put("_sliceField", sliceField);
        }

        // The top slice is the largest magnitude, ignoring sign; the strict comparison keeps the
        // earliest row on ties.
        RowMetric topMetric = metrics.get(0);
        for (RowMetric metric : metrics) {
            if (Math.abs(metric.numericValue) > Math.abs(topMetric.numericValue)) {
                topMetric = metric;
            }
        }

        normalized.put("_topSliceValue", topMetric.numericValue);
        normalized.put("_topSliceRowIndex", topMetric.rowIndex);

        // The label comes from the slice field when that row has it, and otherwise from the row's
        // first text or boolean column other than the value and compare keys.
        String topSliceLabel = inferRowLabel(topMetric.row, sliceField, valueKey, template != null ? template.getCompareKey() : null);
        if (topSliceLabel != null) {
            normalized.put("_topSliceLabel", topSliceLabel);
        }

        if (totalAbsValue > 1e-9) {
            // Share of the largest-magnitude row in the total magnitude: values 60, -30 and 10
            // give 60/100 = 0.6. A single usable row always gives 1.0.
            normalized.put("_topSliceShare", Math.abs(topMetric.numericValue) / totalAbsValue);
        }
    }

    private void deriveCrossRowComparison(Map<String, Object> normalized, List<Map<String, Object>> rows, InterpretationTemplate template) {
        // Needs at least two rows and a template, which also guarantees that the fallback indices
        // 0 and 1 below exist.
        if (rows == null || rows.size() < 2 || template == null) {
            return;
        }

        // An already numeric compare value, from the tool or from lifting, means no derived
        // comparison is attempted.
        Double existingCompareValue = extractNumericValue(normalized, template.getCompareKey());
        if (existingCompareValue != null) {
            return;
        }

        ComparisonPair pair = deriveComparisonPair(rows, template);
        if (pair == null || Math.abs(pair.compareValue) <= 1e-9) {
            return;
        }

        if (template.getValueKey() != null && !template.getValueKey().isBlank()) {
            // Overwrites the lifted first-row value. For rows [{period:"last
            // week",gmv:100},{period:"this week",gmv:130}], gmv becomes 130, the compare key
            // becomes 100, and _derivedChangeRate becomes 0.3.
            normalized.put(template.getValueKey(), pair.currentValue);
        }
        if (template.getCompareKey() != null && !template.getCompareKey().isBlank()) {
            normalized.put(template.getCompareKey(), pair.compareValue);
        }
        normalized.put("_comparisonDerivedFromRows", true);
        normalized.put("_derivedCurrentValue", pair.currentValue);
        normalized.put("_derivedBaselineValue", pair.compareValue);
        normalized.put("_derivedChangeRate", (pair.currentValue - pair.compareValue) / Math.abs(pair.compareValue));
        if (pair.currentLabel != null) {
            normalized.put("_comparisonCurrentLabel", pair.currentLabel);
        }
        if (pair.compareLabel != null) {
            normalized.put("_comparisonBaselineLabel", pair.compareLabel);
        }
        if (pair.labelField != null) {
            normalized.put("_comparisonLabelField", pair.labelField);
        }
    }

    private ComparisonPair deriveComparisonPair(List<Map<String, Object>> rows, InterpretationTemplate template) {
        String valueKey = template.getValueKey();
        if (valueKey == null || valueKey.isBlank()) {
            return null;
        }

        String labelField = inferComparisonLabelField(rows, valueKey, template.getCompareKey());
        boolean hasExplicitCompareField = template.getCompareKey() != null && !template.getCompareKey().isBlank();
        // With no explicit compare field and no column of current/baseline labels, there is no
        // basis for picking two rows, so nothing is derived.
        if (!hasExplicitCompareField && labelField == null) {
            return null;
        }

        int currentIndex = -1;
        int compareIndex = -1;
        if (labelField != null) {
            // The first row matching each keyword set claims that role. One label containing both
            // kinds of word can claim both roles on the same row.
            for (int i = 0; i < rows.size(); i++) {
                String label = rows.get(i).get(labelField) != null ? String.valueOf(rows.get(i).get(labelField)) : null;
                if (label == null || label.isBlank()) {
                    continue;
                }
                String lower = label.toLowerCase();
                if (currentIndex < 0 && looksLikeCurrentLabel(lower)) {
                    currentIndex = i;
                }
                if (compareIndex < 0 && looksLikeBaselineLabel(lower)) {
                    compareIndex = i;
                }
            }
        }

        // Without label matches, position decides: row 0 is current and row 1 is baseline, or row
        // 0 is baseline when current was found elsewhere.
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        if (compareIndex < 0) {
            compareIndex = currentIndex == 0 ? 1 : 0;
        }
        // Rejects a pair where one row holds both roles; the caller has already ensured both
        // indices fall within the list.
        if (currentIndex == compareIndex || currentIndex >= rows.size() || compareIndex >= rows.size()) {
            return null;
        }

        Double currentValue = extractNumericValue(rows.get(currentIndex), valueKey);
        Double compareValue = extractNumericValue(rows.get(compareIndex), valueKey);
        if (currentValue == null || compareValue == null) {
            return null;
        }

        String currentLabel = labelField != null && rows.get(currentIndex).get(labelField) != null
            ? String.valueOf(rows.get(currentIndex).get(labelField)) : null;
        String compareLabel = labelField != null && rows.get(compareIndex).get(labelField) != null
            ? String.valueOf(rows.get(compareIndex).get(labelField)) : null;

        return new ComparisonPair(currentValue, compareValue, currentLabel, compareLabel, labelField);
    }

    private String inferPrimaryNumericField(List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        for (String key : rows.get(0).keySet()) {
            if (extractNumericValue(rows.get(0), key) != null) {
                return key;
            }
        }
        return null;
    }

    /**
     * The template's dimension is used when the first row has that key, whatever its type.
     * Otherwise the first text or boolean column in the first row that is not the value or compare
     * field is used.
     */
    private String inferSliceField(List<Map<String, Object>> rows, InterpretationTemplate template, String valueKey) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }

        String preferred = template != null ? template.getDimension() : null;
        if (preferred != null && !preferred.isBlank()) {
            for (String key : rows.get(0).keySet()) {
                if (preferred.equals(key)) {
                    return key;
                }
            }
        }

        for (String key : rows.get(0).keySet()) {
            if (key.equals(valueKey) || (template != null && key.equals(template.getCompareKey()))) {
                continue;
            }
            Object value = rows.get(0).get(key);
            if (value instanceof CharSequence || value instanceof Boolean) {
                return key;
            }
        }
        return null;
    }

    /**
     * Candidate columns are judged by the first row's type, but any row containing a current or
     * baseline keyword qualifies the column, and the first qualifying column in key order wins.
     */
    private String inferComparisonLabelField(List<Map<String, Object>> rows, String valueKey, String compareKey) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }

        for (String key : rows.get(0).keySet()) {
            if (key.equals(valueKey) || (compareKey != null && key.equals(compareKey))) {
                continue;
            }
            Object sample = rows.get(0).get(key);
            if (!(sample instanceof CharSequence) && !(sample instanceof Boolean)) {
                continue;
            }
            for (Map<String, Object> row : rows) {
                Object labelCandidate = row.get(key);
                if (labelCandidate == null) {
                    continue;
                }
                String label = String.valueOf(labelCandidate).toLowerCase();
                if (looksLikeCurrentLabel(label) || looksLikeBaselineLabel(label)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * The preferred field is stringified whatever its type; the fallback only accepts text or
     * boolean values.
     */
    private String inferRowLabel(Map<String, Object> row, String preferredField, String valueKey, String compareKey) {
        if (row == null) {
            return null;
        }
        if (preferredField != null && row.get(preferredField) != null) {
            return String.valueOf(row.get(preferredField));
        }
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            String key = entry.getKey();
            if (key.equals(valueKey) || (compareKey != null && key.equals(compareKey))) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof CharSequence || value instanceof Boolean) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    /**
     * Substring match on an already lowercased label, so "this week" or "current_period" match. A
     * few Chinese terms are also checked.
     */
    private boolean looksLikeCurrentLabel(String label) {
        return label.contains("current") || label.contains("latest") || label.contains("recent")
            || label.contains("today") || label.contains("this")
            || label.contains("当前") || label.contains("本期") || label.contains("今日") || label.contains("现在");
    }

    /**
     * Also substring based, so "prev" covers "previous" and "last" matches "last month". A label
     * is checked against both sets independently.
     */
    private boolean looksLikeBaselineLabel(String label) {
        return label.contains("baseline") || label.contains("previous") || label.contains("prior")
            || label.contains("last") || label.contains("prev") || label.contains("historical")
            || label.contains("对照") || label.contains("基线") || label.contains("上期") || label.contains("昨日") || label.contains("历史");
    }

    /**
     * Only magnitude counts, so a 30% drop supports as strongly as a 30% rise. With threshold 0.2:
     * 0.35 gives SUPPORTS, -0.05 gives REFUTES, and both 0.15 and exactly 0.2 give NEUTRAL.
     */
    private EvidenceDirection evaluateThresholdSignal(double value, double threshold) {
        if (Math.abs(value) > threshold) {
            return EvidenceDirection.SUPPORTS;
        } else if (Math.abs(value) < threshold * 0.5) {
            return EvidenceDirection.REFUTES;
        }
        return EvidenceDirection.NEUTRAL;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<Map<String, Object>> extractRows(Map<String, Object> rawData) {
        Object rawRows = rawData.get("rows");
        // Map rows are copied as they are. List rows are projected onto column names by position,
        // so extra values are dropped and short rows lack trailing keys. List rows with no column
        // names, and rows of any other type, are skipped.
        if (!(rawRows instanceof List<?> rows) || rows.isEmpty()) {
            return List.of();
        }

        List<String> columnNames = extractColumnNames(rawData.get("columns"));
        List<Map<String, Object>> normalizedRows = new ArrayList<>();
        for (Object row : rows) {
            if (row instanceof Map<?, ?> mapRow) {
                normalizedRows.add(new LinkedHashMap(mapRow));
            } else if (row instanceof List<?> rowValues && !columnNames.isEmpty()) {
                Map<String, Object> projected = new LinkedHashMap<>();
                for (int i = 0; i < Math.min(columnNames.size(), rowValues.size()); i++) {
                    projected.put(columnNames.get(i), rowValues.get(i));
                }
                normalizedRows.add(projected);
            }
        }
        return normalizedRows;
    }

    /**
     * Columns may be maps carrying a "name" entry or plain strings; blank or missing names are
     * left out of the list.
     */
    private List<String> extractColumnNames(Object rawColumns) {
        if (!(rawColumns instanceof List<?> columns) || columns.isEmpty()) {
            return List.of();
        }

        List<String> names = new ArrayList<>();
        for (Object column : columns) {
            if (column instanceof Map<?, ?> columnMap) {
                Object name = columnMap.get("name");
                if (name != null && !String.valueOf(name).isBlank()) {
                    names.add(String.valueOf(name));
                }
            } else if (column instanceof String name && !name.isBlank()) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * null counts as scalar, so null-valued tool fields and first-row columns are still copied
     * into the normalized map.
     */
    private boolean isScalarValue(Object value) {
        return value == null
            || value instanceof Number
            || value instanceof Boolean
            || value instanceof CharSequence;
    }

    /**
     * Keeps only non-container values, so _rawResult never carries rows, columns or any nested map
     * or list.
     */
    private Map<String, Object> shallowCopyExcludingNestedCollections(Map<String, Object> rawData) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : rawData.entrySet()) {
            String key = entry.getKey();
            if ("rows".equals(key) || "columns".equals(key)) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> || value instanceof List<?>) {
                continue;
            }
            copy.put(key, value);
        }
        return copy;
    }

    /**
     * Rebuilds maps and lists recursively and turns every map key into a String; other values are
     * shared, not copied.
     */
    private Object deepCopyObject(Object value) {
        if (value instanceof Map<?, ?> mapValue) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : mapValue.entrySet()) {
                copy.put(String.valueOf(entry.getKey()), deepCopyObject(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List<?> listValue) {
            List<Object> copy = new ArrayList<>();
            for (Object item : listValue) {
                copy.add(deepCopyObject(item));
            }
            return copy;
        }
        return value;
    }

    /**
     * Pairs a usable row with its parsed value and its index in the full row list.
     */
    private static final class RowMetric {
        private final int rowIndex;
        private final Map<String, Object> row;
        private final double numericValue;

        private RowMetric(int rowIndex, Map<String, Object> row, double numericValue) {
            this.rowIndex = rowIndex;
            this.row = row;
            this.numericValue = numericValue;
        }
    }

    /**
     * Holds the two chosen values with their labels and the label column, when one was found.
     */
    private static final class ComparisonPair {
        private final double currentValue;
        private final double compareValue;
        private final String currentLabel;
        private final String compareLabel;
        private final String labelField;

        private ComparisonPair(double currentValue, double compareValue, String currentLabel, String compareLabel, String labelField) {
            this.currentValue = currentValue;
            this.compareValue = compareValue;
            this.currentLabel = currentLabel;
            this.compareLabel = compareLabel;
            this.labelField = labelField;
        }
    }
    
    /**
     * Abbreviates large magnitudes with the default locale's formatting: 1234567 becomes "1.23M",
     * 2500 becomes "2.50K", 0.005 becomes "0.0050" and 3 becomes "3.00". Non-numbers, including
     * numeric strings, are shown as they are.
     */
    private String formatValue(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Math.abs(d) >= 1_000_000) {
                return String.format("%.2fM", d / 1_000_000);
            } else if (Math.abs(d) >= 1000) {
                return String.format("%.2fK", d / 1000);
            } else if (Math.abs(d) < 0.01 && d != 0) {
                return String.format("%.4f", d);
            }
            return String.format("%.2f", d);
        }
        return String.valueOf(value);
    }
}
