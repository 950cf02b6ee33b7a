/*
 * Turns a free-text question into a ranked list of hypotheses and then updates each hypothesis as
 * evidence arrives. generateHypotheses calls extractMetricTarget, which reads the direction of
 * change from keywords and picks the first metric in the domain whose name or synonym appears in
 * the question. It then builds one hypothesis per related dimension of that metric, taking query
 * ids and weights from the metric definition. evaluateEvidence changes the given hypothesis in
 * place: it records the evidence id, moves the status, and recomputes confidence with
 * calculateConfidence. The engine's only state is the injected repository, so calls share nothing
 * else.
 */
package com.mivelor.server.agent.insight;

import com.mivelor.server.knowledge.SemanticRuntimeRepository;
import com.mivelor.server.knowledge.model.MetricDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 假设引擎
 *
 * 负责生成假设、根据证据评估假设、计算假设的置信度。
 */
@Service
public class HypothesisEngine {

    private static final Logger log = LoggerFactory.getLogger(HypothesisEngine.class);

    private final SemanticRuntimeRepository runtimeRepository;

    public HypothesisEngine(SemanticRuntimeRepository runtimeRepository) {
        this.runtimeRepository = runtimeRepository;
    }

    /**
     * 生成假设列表
     *
     * @param question 用户问题
     * @param domain 元数据域
     * @param context 诊断上下文
     * @return 假设列表
     */
    public List<Hypothesis> generateHypotheses(String question, String domain,
                                               AgentInsightContext context) {
        log.info("[HypothesisEngine] Generating hypotheses for question: {} in domain: {}",
                 question, domain);

        // 1. 识别目标指标
        MetricTarget target = extractMetricTarget(question, domain);
        // The target is null when the domain has no metrics or when no metric name or synonym
        // occurs in the question.
        if (target == null || target.getMetricId() == null) {
            log.warn("[HypothesisEngine] No metric target extracted from question");
            return Collections.emptyList();
        }

        // 2. 从指标元数据中获取因子候选
        MetricDefinition metric = runtimeRepository.getMetric(domain, target.getMetricId());
        // The metric is fetched again by id to get its full definition, and a miss gives an empty
        // list rather than null.
        if (metric == null) {
            log.warn("[HypothesisEngine] Metric not found: {}", target.getMetricId());
            return Collections.emptyList();
        }

        // 3. 生成假设
        List<Hypothesis> hypotheses = new ArrayList<>();
        List<String> dimensions = metric.getRelatedDimensions();

        // A metric with no related dimensions yields an empty, mutable list.
        if (dimensions != null && !dimensions.isEmpty()) {
            for (String dimension : dimensions) {
                String queryId = null;
                // queryId stays null when the metric has no decomposition map or has no entry for
                // this dimension.
                if (metric.getDimensionDecompositionQueries() != null) {
                    queryId = metric.getDimensionDecompositionQueries().get(dimension);
                }

                // The 0.25 default applies both when there is no weight map and when the map has
                // no entry for the dimension.
                double weight = 0.25; // 默认权重
                if (metric.getHistoricalFactorWeights() != null) {
                    weight = metric.getHistoricalFactorWeights().getOrDefault(dimension, 0.25);
                }

                // Ids follow dimension order (H1, H2, ...) before sorting, so after the sort they
                // can be out of order; e.g. dimensions [region, channel] with weights 0.2 and 0.6
                // give H1=region, H2=channel, and H2 comes first. Every hypothesis starts at
                // confidence 0.5.
                Hypothesis hypothesis = Hypothesis.builder()
                    .id("H" + (hypotheses.size() + 1))
                    .description(String.format("%s 维度变化导致 %s %s",
                        dimension, metric.getName(), target.getChangeType()))
                    .targetDimension(dimension)
                    .verificationQueryId(queryId)
                    .expectedEvidence(String.format("%s 维度的 %s 值显著变化", dimension, metric.getName()))
                    .status(HypothesisStatus.PROPOSED)
                    .confidence(0.5)
                    .weight(weight)
                    .build();

                hypotheses.add(hypothesis);
            }
        }

        // 按权重降序排序
        hypotheses.sort((a, b) -> Double.compare(b.getWeight(), a.getWeight()));

        // The list was sorted by weight, highest first; List.sort is stable, so equal weights keep
        // dimension order.
        log.info("[HypothesisEngine] Generated {} hypotheses", hypotheses.size());
        return hypotheses;
    }

    /**
     * 根据证据评估假设
     *
     * @param hypothesis 待评估的假设
     * @param evidence 新增的证据
     * @return 更新后的假设
     */
    public Hypothesis evaluateEvidence(Hypothesis hypothesis, Evidence evidence) {
        // Null input is returned unchanged, so a null hypothesis comes back as null.
        if (hypothesis == null || evidence == null) {
            return hypothesis;
        }

        // 更新支持/反驳证据列表
        if (evidence.getDirection() == EvidenceDirection.SUPPORTS) {
            // Ids are appended without a duplicate check, so the same evidence given twice counts
            // twice. Only PROPOSED or TESTING move to SUPPORTED; a REFUTED hypothesis keeps that
            // status.
            hypothesis.getSupportingEvidenceIds().add(evidence.getId());
            // 更新假设状态
            if (hypothesis.getStatus() == HypothesisStatus.PROPOSED ||
                hypothesis.getStatus() == HypothesisStatus.TESTING) {
                hypothesis.setStatus(HypothesisStatus.SUPPORTED);
            }
        } else if (evidence.getDirection() == EvidenceDirection.REFUTES) {
            // REFUTED needs strictly more refuting than supporting ids; e.g. 1 supporting and 2
            // refuting gives REFUTED, while 2 and 2 leaves the status as it was.
            hypothesis.getRefutingEvidenceIds().add(evidence.getId());
            // 检查是否应该标记为反驳
            if (hypothesis.getSupportingEvidenceIds().size() < hypothesis.getRefutingEvidenceIds().size()) {
                hypothesis.setStatus(HypothesisStatus.REFUTED);
            }
        } else if (evidence.getDirection() == EvidenceDirection.INCONCLUSIVE) {
            // Inconclusive evidence stores no id and only moves PROPOSED to TESTING, but
            // confidence is still recomputed below.
            if (hypothesis.getStatus() == HypothesisStatus.PROPOSED) {
                hypothesis.setStatus(HypothesisStatus.TESTING);
            }
        }

        // 更新置信度
        hypothesis.setConfidence(calculateConfidence(hypothesis));

        // The same instance is returned, mutated, not a copy.
        return hypothesis;
    }

    /**
     * 计算假设置信度
     *
     * 基于支持/反驳证据数量和权重计算
     */
    private double calculateConfidence(Hypothesis h) {
        // base = s/(s+r+1); the +1 keeps the denominator above zero and base below 1. Result =
        // base*w + (1-w)*0.5. Example: s=2, r=0, w=0.25 gives base 0.667 and 0.167+0.375 = 0.542.
        // With no supporting evidence, base is 0 and the result is (1-w)*0.5, which is 0.375 for
        // w=0.25, below the initial 0.5.
        int supporting = h.getSupportingEvidenceIds().size();
        int refuting = h.getRefutingEvidenceIds().size();
        double weight = h.getWeight();

        // 简单的证据平衡得分
        double baseConfidence = (double) supporting / (supporting + refuting + 1);

        // 结合权重调整
        return baseConfidence * weight + (1 - weight) * 0.5;
    }

    /**
     * 从问题中提取目标指标
     */
    private MetricTarget extractMetricTarget(String question, String domain) {
        // question must be non-null, since it is lowercased without a check.
        String lowerQuestion = question.toLowerCase();

        // 识别变化类型
        ChangeType changeType = ChangeType.UNKNOWN;
        // The checks run in a fixed order, so rise words win over drop words and drop words win
        // over anomaly words; e.g. "increase after a drop" is RISE. With no match, UNKNOWN is kept
        // and matching still continues.
        if (lowerQuestion.contains("上升") || lowerQuestion.contains("增加") ||
            lowerQuestion.contains("增长") || lowerQuestion.contains("提高") ||
            lowerQuestion.contains("rise") || lowerQuestion.contains("increase") ||
            lowerQuestion.contains("spike") || lowerQuestion.contains("grow")) {
            changeType = ChangeType.RISE;
        } else if (lowerQuestion.contains("下降") || lowerQuestion.contains("减少") ||
                   lowerQuestion.contains("降低") || lowerQuestion.contains("下跌") ||
                   lowerQuestion.contains("drop") || lowerQuestion.contains("decrease") ||
                   lowerQuestion.contains("decline")) {
            changeType = ChangeType.DROP;
        } else if (lowerQuestion.contains("异常") || lowerQuestion.contains("波动") ||
                   lowerQuestion.contains("anomaly") || lowerQuestion.contains("unusual")) {
            changeType = ChangeType.ANOMALY;
        }

        // 识别目标指标
        List<MetricDefinition> metrics = runtimeRepository.getMetrics(domain);
        // A null or empty metric list means no target.
        if (metrics == null || metrics.isEmpty()) {
            return null;
        }

        // The first match in repository order wins, even if a later metric matches too.
        for (MetricDefinition metric : metrics) {
            if (matchesMetric(question, metric)) {
                return new MetricTarget(metric.getId(), changeType);
            }
        }

        return null;
    }

    /**
     * 匹配指标
     */
    private boolean matchesMetric(String question, MetricDefinition metric) {
        // Matching uses plain substrings on lowercased text, so a short name can match inside a
        // longer word. Each metric must have a non-null name.
        String lowerQuestion = question.toLowerCase();

        // 检查名称匹配
        if (lowerQuestion.contains(metric.getName().toLowerCase())) {
            return true;
        }

        // 检查同义词
        if (metric.getSynonyms() != null) {
            // A metric with null synonyms is matched by name only.
            for (String synonym : metric.getSynonyms()) {
                if (lowerQuestion.contains(synonym.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }
}
