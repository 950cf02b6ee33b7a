/*
 * Decides whether an agent task may finish by checking a set of required deliverables and,
 * separately, whether the profile's evidence needs are met, then returns a pass or a fail that
 * lists blockers. The policy classes in this package choose the required set and pass it to
 * evaluateRequiredDeliverables. That method checks the set against the context's
 * DeliverableTracker and then calls collectMissingEvidence, which in turn relies on
 * estimateEvidenceCount. Blocker texts and default suggestions come from per-type switches over
 * DeliverableType.
 */
package com.mivelor.server.agent.core.policy;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.profile.DeliverableTracker;
import com.mivelor.server.agent.core.profile.DeliverableType;
import com.mivelor.server.agent.core.profile.TaskProfile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

final class CompletionPolicySupport {

    private CompletionPolicySupport() {
    }

    /**
     * Passes only when both the deliverable blockers and the evidence blockers come out empty.
     * requiredDeliverables must not be null; profile and context may be null.
     */
    static CompletionDecision evaluateRequiredDeliverables(
            TaskProfile profile,
            AgentContext context,
            Set<DeliverableType> requiredDeliverables,
            String blockCode,
            List<String> baseSuggestions) {
        // A null context means there is no tracker, so every required type is counted as missing.
        DeliverableTracker tracker = context != null ? context.getDeliverableTracker() : null;
        List<String> blockers = new ArrayList<>();
        List<DeliverableType> missingDeliverables = new ArrayList<>();

        for (DeliverableType type : requiredDeliverables) {
            if (tracker != null && tracker.satisfies(type)) {
                continue;
            }
            missingDeliverables.add(type);
            blockers.add(describeMissingDeliverable(type));
        }

        // Evidence blockers are appended after deliverable blockers, and the two checks can
        // disagree. For example, with EVIDENCE_SET required, an unsatisfied tracker and three
        // items in the context evidence map, the set gives one blocker while missingEvidence stays
        // empty.
        List<String> missingEvidence = collectMissingEvidence(profile, tracker, context);
        if (!missingEvidence.isEmpty()) {
            blockers.addAll(missingEvidence);
        }

        if (blockers.isEmpty()) {
            return CompletionDecision.pass();
        }

        // A non-null baseSuggestions list, even an empty one, is used as given; only null falls
        // back to suggestions built from what is missing.
        return CompletionDecision.fail(
                "任务未完成",
                blockers,
                missingDeliverables,
                missingEvidence,
                blockCode,
                baseSuggestions != null ? baseSuggestions : defaultSuggestions(missingDeliverables, missingEvidence)
        );
    }

    /**
     * Returns an empty list when the profile is null or asks for no evidence. Otherwise it returns
     * at most one message, added only when the tracker is absent or not ready and no evidence can
     * be counted.
     */
    static List<String> collectMissingEvidence(TaskProfile profile, DeliverableTracker tracker, AgentContext context) {
        List<String> missingEvidence = new ArrayList<>();
        if (profile == null) {
            return missingEvidence;
        }

        boolean requiresEvidence = profile.getEvidenceRequirement() != null && profile.getEvidenceRequirement().requiresEvidence();
        boolean evidenceDeliverableRequired = profile.hasDeliverable(DeliverableType.EVIDENCE_SET);

        if (requiresEvidence || evidenceDeliverableRequired) {
            if (tracker == null || !tracker.isEvidenceSetReady()) {
                int evidenceCount = estimateEvidenceCount(context, tracker);
                if (evidenceCount <= 0) {
                    missingEvidence.add("尚未形成可验证的证据集");
                }
            }
        }
        return missingEvidence;
    }

    /**
     * A tracker record with an item count wins outright, even a count of 0, and the context map is
     * then not consulted. Otherwise the sizes of all lists in the context evidence map are summed;
     * for example, lists of 2 and 3 give 5.
     */
    static int estimateEvidenceCount(AgentContext context, DeliverableTracker tracker) {
        if (tracker != null) {
            DeliverableTracker.DeliverableRecord record = tracker.getRecord(DeliverableType.EVIDENCE_SET);
            if (record != null && record.getItemCount() != null) {
                return record.getItemCount();
            }
        }
        if (context != null) {
            int evidenceCount = context.getEvidenceMap().values().stream()
                    .mapToInt(List::size)
                    .sum();
            if (evidenceCount > 0) {
                return evidenceCount;
            }
        }
        return 0;
    }

    /**
     * Null arrays and null entries are skipped and repeats collapse. The EnumSet iterates in
     * declaration order, so blockers follow that order rather than the argument order.
     */
    static Set<DeliverableType> requiredDeliverables(DeliverableType... deliverables) {
        EnumSet<DeliverableType> set = EnumSet.noneOf(DeliverableType.class);
        if (deliverables != null) {
            for (DeliverableType deliverable : deliverables) {
                if (deliverable != null) {
                    set.add(deliverable);
                }
            }
        }
        return set;
    }

    private static String describeMissingDeliverable(DeliverableType type) {
        // A switch expression with no default must cover every DeliverableType constant, so a new
        // constant needs a case here.
        return switch (type) {
            case ANSWER -> "尚未生成有效答案";
            case REPORT -> "尚未保存报告";
            case CHART -> "尚未生成图表";
            case TABLE -> "尚未生成数据表";
            case QUALITY_SCORECARD -> "尚未生成质量评分卡";
            case ANOMALY_LIST -> "尚未生成异常列表";
            case MINING_FINDINGS -> "尚未生成挖掘发现";
            case EVIDENCE_SET -> "尚未形成证据集";
            case CHECKLIST -> "检查清单尚未完成";
            case SQL -> "尚未生成 SQL";
            case PATCH -> "尚未生成补丁";
        };
    }

    private static List<String> defaultSuggestions(
            List<DeliverableType> missingDeliverables,
            List<String> missingEvidence) {
        List<String> suggestions = new ArrayList<>();
        for (DeliverableType type : missingDeliverables) {
            switch (type) {
                case ANSWER -> suggestions.add("提供明确回答或结论摘要");
                case REPORT -> suggestions.add("调用 saveReport 保存正式报告");
                case CHART -> suggestions.add("调用 generateChart 生成图表");
                case QUALITY_SCORECARD -> suggestions.add("整理质量检查维度并形成评分卡");
                case ANOMALY_LIST -> suggestions.add("归纳异常点并给出异常列表");
                case MINING_FINDINGS -> suggestions.add("整理模式发现或分群结论");
                case EVIDENCE_SET -> suggestions.add("补充支撑结论的查询证据");
                case SQL -> suggestions.add("输出可执行 SQL");
                case TABLE -> suggestions.add("提供结构化表格结果");
                default -> {
                }
            }
        }
        // The generic evidence hint is added only when no suggestion already mentions 证据, so a
        // missing EVIDENCE_SET does not produce two evidence hints. CHECKLIST and PATCH get no
        // suggestion of their own.
        if (!missingEvidence.isEmpty() && suggestions.stream().noneMatch(s -> s.contains("证据"))) {
            suggestions.add("补充至少一条支持结论的证据");
        }
        return suggestions;
    }
}
