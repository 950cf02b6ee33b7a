/*
 * Holds the classification of one agent task: intents, deliverables, routing choices, risk levels,
 * execution flags, reclassification bookkeeping, per-intent scores and a free-form attribute map.
 * A profile comes from the constructor defaults, the Builder or fromMap, and is then read through
 * query helpers such as isFastPathEligible and isCompositeTask. Collection setters and copy()
 * store fresh collections, while collection getters hand out the live internal ones, which the
 * Builder's add methods write through. toMap and fromMap turn a profile into and back from a map
 * of names, lists, numbers and booleans, with enum values carried by name.
 */
package com.mivelor.server.agent.core.profile;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 任务画像。
 *
 * <p>这是 TaskProfile 的统一结构化对象，承载：
 * <ul>
 *   <li>primaryIntent + secondaryIntents (多意图支持)</li>
 *   <li>deliverables (复合任务交付物)</li>
 *   <li>workflow + dataAccessMode (路由决策)</li>
 *   <li>reasoningDepth + evidenceRequirement (风险控制)</li>
 *   <li>confidence + intentScores (解释性)</li>
 * </ul>
 */
public class TaskProfile {

    // ── 意图层 ───────────────────────────────────────────────────────────
    /** 主意图 (必须单值) */
    private PrimaryIntent primaryIntent;

    /** 次意图 (可多值: QUERY + ANALYZE + REPORT 等) */
    private Set<PrimaryIntent> secondaryIntents = EnumSet.noneOf(PrimaryIntent.class);

    /** 交付物类型 (复合任务支持: CHART + REPORT + ARTIFACT) */
    private Set<DeliverableType> deliverables = EnumSet.noneOf(DeliverableType.class);

    // ── 路由层 ───────────────────────────────────────────────────────────
    /** 执行工作流 */
    private WorkflowType workflow;

    /** 数据访问策略 */
    private DataAccessMode dataAccessMode;

    // ── 兼容层 ───────────────────────────────────────────────────────────
    /** 旧 taskType */
    private LegacyTaskType legacyType;

    // ── 风险层 ───────────────────────────────────────────────────────────
    /** 推理深度 */
    private ReasoningDepth reasoningDepth;

    /** 证据要求 */
    private EvidenceRequirement evidenceRequirement;

    /** 变更风险 */
    private MutationRisk mutationRisk;

    // ── 执行边界策略 ─────────────────────────────────────────────────────────
    /** 完成策略类型 */
    private CompletionPolicyType completionPolicy;

    /** 执行预算 */
    private LoopBudget loopBudget;

    // ── 执行控制 ─────────────────────────────────────────────────────────
    /** 分类置信度 [0.0, 1.0] */
    private double confidence = 1.0;

    /** 是否需要产出 artifact */
    private boolean requiresArtifactSave;

    /** 是否需要生成图表 */
    private boolean requiresVisualization;

    /** 是否允许直接回答 (不需要分析即可给出答案) */
    private boolean allowDirectAnswer = true;

    /** 是否需要结构化摘要输出 */
    private boolean needsStructuredSummary;

    /** 是否需要证据链输出 */
    private boolean needsEvidence;

    // ── 动态重分类 ───────────────────────────────────────────────────────────
    /** 是否启用动态重分类 */
    private boolean dynamicReclassificationEnabled = true;

    /** Profile 版本号 */
    private int profileVersion = 1;

    /** 重分类次数 */
    private int refinementCount = 0;

    /** 重分类原因 */
    private String refinementReason;

    /** 降级原因 */
    private String downgradeReason;

    // ── 内部字段 (诊断) ───────────────────────────────────────────────────────────
    /** 意图命中分数 (诊断用) */
    private Map<PrimaryIntent, Double> intentScores = new EnumMap<>(PrimaryIntent.class);

    /** 附加属性 */
    private Map<String, Object> attributes = new LinkedHashMap<>();

    /**
     * Only five fields get defaults here; primaryIntent, workflow, completionPolicy, legacyType
     * and the two reason strings stay null until set. fromMap and copy both start from this
     * constructor, so a key missing from the input map leaves these defaults in place.
     */
    public TaskProfile() {
        // 默认值
        this.mutationRisk = MutationRisk.READ_ONLY;
        this.reasoningDepth = ReasoningDepth.NONE;
        this.evidenceRequirement = EvidenceRequirement.NONE;
        this.dataAccessMode = DataAccessMode.SCHEMA_FIRST;
        this.loopBudget = LoopBudget.defaults();
    }

    // ── 复制工具 ─────────────────────────────────────────────────────────
    private static <E extends Enum<E>> EnumSet<E> safeEnumSetCopy(Set<E> source, Class<E> type) {
        // EnumSet.copyOf on a non-EnumSet collection throws when that collection is empty, so null
        // and empty inputs return a fresh empty set before that path is reached.
        if (source == null || source.isEmpty()) {
            return EnumSet.noneOf(type);
        }
        // An EnumSet source is copied directly into a new set, so later changes to the caller's
        // set do not reach the stored one.
        if (source instanceof EnumSet<E> enumSet) {
            return EnumSet.copyOf(enumSet);
        }
        // Other Set types are copied element by element; a null element makes addAll throw
        // NullPointerException, since EnumSet rejects nulls.
        EnumSet<E> copy = EnumSet.noneOf(type);
        copy.addAll(source);
        return copy;
    }

    /**
     * Null input yields an empty map; a null key in the source makes putAll throw, since EnumMap
     * does not allow null keys.
     */
    private static <K extends Enum<K>, V> EnumMap<K, V> safeEnumMapCopy(Map<K, V> source, Class<K> type) {
        EnumMap<K, V> copy = new EnumMap<>(type);
        if (source != null) {
            copy.putAll(source);
        }
        return copy;
    }

    // ── 辅助方法 ─────────────────────────────────────────────────────────
    /**
     * 检查是否包含指定 deliverable。
     */
    public boolean hasDeliverable(DeliverableType type) {
        return deliverables != null && deliverables.contains(type);
    }

    /**
     * 检查是否有次意图。
     */
    public boolean hasSecondaryIntent(PrimaryIntent intent) {
        return secondaryIntents != null && secondaryIntents.contains(intent);
    }

    /**
     * 是否是复合任务 (有多个意图或 deliverables)。
     */
    public boolean isCompositeTask() {
        // One deliverable alone does not make a task composite: {ANSWER} gives false, {CHART,
        // REPORT} gives true, and any secondary intent gives true whatever the deliverables are.
        return (secondaryIntents != null && !secondaryIntents.isEmpty())
                || (deliverables != null && deliverables.size() > 1);
    }

    /**
     * 是否适合 fast path (单次查询无需编排)。
     */
    public boolean isFastPathEligible() {
        // All four conditions must hold; deliverables must equal exactly {ANSWER}, so an empty set
        // fails and so does {ANSWER, CHART}. Confidence 0.79 fails while 0.8 passes. Secondary
        // intents are not consulted here.
        return primaryIntent == PrimaryIntent.QUERY
                && (deliverables == null || deliverables.equals(EnumSet.of(DeliverableType.ANSWER)))
                && reasoningDepth == ReasoningDepth.NONE
                && confidence >= 0.8;
    }

    /**
     * 添加次意图。
     */
    public void addSecondaryIntent(PrimaryIntent intent) {
        // Null is skipped because the EnumSet would throw on it; a repeated intent is absorbed by
        // the set.
        if (intent != null) secondaryIntents.add(intent);
    }

    /**
     * 添加 deliverable。
     */
    public void addDeliverable(DeliverableType type) {
        if (type != null) deliverables.add(type);
    }

    /**
     * 设置属性。
     */
    public void setAttribute(String key, Object value) {
        // Writes into the same map that toMap exports under "attributes"; values pass through the
        // round trip unchanged as objects.
        attributes.put(key, value);
    }

    /**
     * 获取属性。
     */
    public Object getAttribute(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return attributes.get(key);
    }


    /**
     * 设置执行诉求 (存储为 attribute)。
     */
    public void setExecutionNeed(ExecutionNeed executionNeed) {
        // The name is stored rather than the enum, so a toMap/fromMap round trip keeps a plain
        // string the getter can parse back; null removes the key instead of storing null.
        if (executionNeed == null) {
            attributes.remove("executionNeed");
        } else {
            attributes.put("executionNeed", executionNeed.name());
        }
    }

    /**
     * 获取执行诉求。
     */
    public ExecutionNeed getExecutionNeed() {
        Object value = attributes.get("executionNeed");
        // A string is parsed back by name; an unknown name yields null instead of propagating the
        // exception.
        if (value instanceof String s) {
            try {
                return ExecutionNeed.valueOf(s);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // An ExecutionNeed placed directly through setAttribute or the Builder is accepted as is;
        // any other value type reads as null.
        return value instanceof ExecutionNeed ? (ExecutionNeed) value : null;
    }

    /**
     * 设置所需图表数量。
     */
    public void setRequiredChartCount(Integer count) {
        // Zero, negative and null counts remove the key, so the getter then falls back to 1.
        if (count != null && count > 0) {
            attributes.put("requiredChartCount", count);
        } else {
            attributes.remove("requiredChartCount");
        }
    }

    /**
     * 获取所需图表数量 (至少为 1)。
     */
    public int getRequiredChartCount() {
        Object value = attributes.get("requiredChartCount");
        // Numbers are truncated and floored at 1: 3 gives 3, 2.7 gives 2, and 0 or -4 give 1.
        if (value instanceof Number n) {
            return Math.max(1, n.intValue());
        }
        // A numeric string such as "3" gives 3; a string that does not parse falls through to the
        // default of 1.
        if (value instanceof String s) {
            try {
                return Math.max(1, Integer.parseInt(s));
            } catch (NumberFormatException ignored) {
            }
        }
        return 1;
    }

    /**
     * 设置意图分数。
     */
    public void setIntentScore(PrimaryIntent intent, double score) {
        // The score is stored as given with no range check; a null intent throws because EnumMap
        // rejects null keys.
        intentScores.put(intent, score);
    }

    /**
     * 获取意图分数。
     */
    public double getIntentScore(PrimaryIntent intent) {
        // Intents never scored read as 0.0 rather than null.
        return intentScores.getOrDefault(intent, 0.0);
    }

    /**
     * 是否应激活推理。
     */
    public boolean shouldActivateReasoning() {
        // A null depth counts as no reasoning; otherwise the decision is delegated to the depth
        // value itself.
        return reasoningDepth != null && reasoningDepth.shouldActivateReasoning();
    }

    /**
     * 创建副本。
     */
    public TaskProfile copy() {
        // Starts from a fresh profile and then overwrites every field, so none of the constructor
        // defaults survive into the copy.
        TaskProfile copy = new TaskProfile();
        copy.legacyType = this.legacyType;
        copy.primaryIntent = this.primaryIntent;
        // New EnumSets are created, so adding to the copy's intents or deliverables leaves this
        // profile untouched.
        copy.secondaryIntents = this.secondaryIntents != null
                ? EnumSet.copyOf(this.secondaryIntents) : EnumSet.noneOf(PrimaryIntent.class);
        copy.deliverables = this.deliverables != null
                ? EnumSet.copyOf(this.deliverables) : EnumSet.noneOf(DeliverableType.class);
        copy.workflow = this.workflow;
        copy.dataAccessMode = this.dataAccessMode;
        copy.reasoningDepth = this.reasoningDepth;
        copy.evidenceRequirement = this.evidenceRequirement;
        copy.mutationRisk = this.mutationRisk;
        copy.completionPolicy = this.completionPolicy;
        // The budget is taken through its own copy method rather than shared by reference; a null
        // budget stays null.
        copy.loopBudget = this.loopBudget != null ? this.loopBudget.copy() : null;
        copy.confidence = this.confidence;
        copy.requiresArtifactSave = this.requiresArtifactSave;
        copy.requiresVisualization = this.requiresVisualization;
        copy.allowDirectAnswer = this.allowDirectAnswer;
        copy.needsStructuredSummary = this.needsStructuredSummary;
        copy.needsEvidence = this.needsEvidence;
        copy.dynamicReclassificationEnabled = this.dynamicReclassificationEnabled;
        copy.profileVersion = this.profileVersion;
        copy.refinementCount = this.refinementCount;
        copy.refinementReason = this.refinementReason;
        copy.downgradeReason = this.downgradeReason;
        // The score and attribute maps are new containers, but attribute values themselves are the
        // same objects as in this profile.
        copy.intentScores = new EnumMap<>(this.intentScores);
        copy.attributes = new LinkedHashMap<>(this.attributes);
        return copy;
    }

    /**
     * 转换为 Map。
     */
    public Map<String, Object> toMap() {
        // A LinkedHashMap keeps the keys in the order they are written below.
        Map<String, Object> map = new LinkedHashMap<>();
        // Null enums and reasons are left out rather than written as null, while confidence, the
        // flags and the counters are always present.
        if (legacyType != null) map.put("legacyType", legacyType.name());
        if (primaryIntent != null) map.put("primaryIntent", primaryIntent.name());
        if (secondaryIntents != null && !secondaryIntents.isEmpty()) {
            // Sets become lists of enum names in declaration order, which is EnumSet's iteration
            // order; empty sets are omitted, and fromMap then leaves them empty.
            map.put("secondaryIntents", secondaryIntents.stream().map(Enum::name).toList());
        }
        if (deliverables != null && !deliverables.isEmpty()) {
            map.put("deliverables", deliverables.stream().map(Enum::name).toList());
        }
        if (workflow != null) map.put("workflow", workflow.name());
        if (dataAccessMode != null) map.put("dataAccessMode", dataAccessMode.name());
        if (reasoningDepth != null) map.put("reasoningDepth", reasoningDepth.name());
        if (evidenceRequirement != null) map.put("evidenceRequirement", evidenceRequirement.name());
        if (mutationRisk != null) map.put("mutationRisk", mutationRisk.name());
        if (completionPolicy != null) map.put("completionPolicy", completionPolicy.name());
        // Nested as whatever map LoopBudget.toMap produces; fromMap hands that map back to
        // LoopBudget.fromMap.
        if (loopBudget != null) map.put("loopBudget", loopBudget.toMap());
        // Boxed as a Double; fromMap accepts any Number for this key.
        map.put("confidence", confidence);
        map.put("requiresArtifactSave", requiresArtifactSave);
        map.put("requiresVisualization", requiresVisualization);
        map.put("allowDirectAnswer", allowDirectAnswer);
        map.put("needsStructuredSummary", needsStructuredSummary);
        map.put("needsEvidence", needsEvidence);
        map.put("dynamicReclassificationEnabled", dynamicReclassificationEnabled);
        map.put("profileVersion", profileVersion);
        map.put("refinementCount", refinementCount);
        if (refinementReason != null) map.put("refinementReason", refinementReason);
        if (downgradeReason != null) map.put("downgradeReason", downgradeReason);
        if (!intentScores.isEmpty()) {
            Map<String, Double> scores = new LinkedHashMap<>();
            // Keys are converted to enum names so the exported map holds only strings and numbers.
            intentScores.forEach((k, v) -> scores.put(k.name(), v));
            map.put("intentScores", scores);
        }
        if (!attributes.isEmpty()) {
            // Copied into a new map so later attribute changes do not alter the exported one; the
            // values are shared.
            map.put("attributes", new LinkedHashMap<>(attributes));
        }
        return map;
    }

    /**
     * 从 Map 反序列化。
     */
    @SuppressWarnings("unchecked")
    public static TaskProfile fromMap(Map<String, Object> map) {
        // Null or empty input returns null instead of a default profile, so callers must handle a
        // null result.
        if (map == null || map.isEmpty()) return null;
        TaskProfile profile = new TaskProfile();
        if (map.get("legacyType") instanceof String s) profile.legacyType = LegacyTaskType.fromCode(s);
        // Unlike the list entries and score keys below, a scalar enum name that does not match
        // throws IllegalArgumentException from valueOf and stops the whole load.
        if (map.get("primaryIntent") instanceof String s) profile.primaryIntent = PrimaryIntent.valueOf(s);
        // Non-string entries and unknown names are skipped one by one, so a partly unreadable list
        // still loads its valid members.
        if (map.get("secondaryIntents") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String name) {
                    try { profile.secondaryIntents.add(PrimaryIntent.valueOf(name)); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
        }
        if (map.get("deliverables") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String name) {
                    try { profile.deliverables.add(DeliverableType.valueOf(name)); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
        }
        if (map.get("workflow") instanceof String s) profile.workflow = WorkflowType.valueOf(s);
        if (map.get("dataAccessMode") instanceof String s) profile.dataAccessMode = DataAccessMode.valueOf(s);
        if (map.get("reasoningDepth") instanceof String s) profile.reasoningDepth = ReasoningDepth.valueOf(s);
        if (map.get("evidenceRequirement") instanceof String s) profile.evidenceRequirement = EvidenceRequirement.valueOf(s);
        if (map.get("mutationRisk") instanceof String s) profile.mutationRisk = MutationRisk.valueOf(s);
        if (map.get("completionPolicy") instanceof String s) profile.completionPolicy = CompletionPolicyType.valueOf(s);
        if (map.get("loopBudget") instanceof Map<?, ?> m) {
            // Key types are not checked here; the nested map is passed on as is, and a missing key
            // keeps the constructor's default budget.
            Map<String, Object> budgetMap = (Map<String, Object>) m;
            profile.loopBudget = LoopBudget.fromMap(budgetMap);
        }
        // Any Number is accepted, so an Integer 1 loads as 1.0; a value of another type leaves the
        // default of 1.0.
        if (map.get("confidence") instanceof Number n) profile.confidence = n.doubleValue();
        if (map.get("requiresArtifactSave") instanceof Boolean b) profile.requiresArtifactSave = b;
        if (map.get("requiresVisualization") instanceof Boolean b) profile.requiresVisualization = b;
        if (map.get("allowDirectAnswer") instanceof Boolean b) profile.allowDirectAnswer = b;
        if (map.get("needsStructuredSummary") instanceof Boolean b) profile.needsStructuredSummary = b;
        if (map.get("needsEvidence") instanceof Boolean b) profile.needsEvidence = b;
        if (map.get("dynamicReclassificationEnabled") instanceof Boolean b) profile.dynamicReclassificationEnabled = b;
        // intValue truncates, so 2.9 loads as 2.
        if (map.get("profileVersion") instanceof Number n) profile.profileVersion = n.intValue();
        if (map.get("refinementCount") instanceof Number n) profile.refinementCount = n.intValue();
        if (map.get("refinementReason") instanceof String s) profile.refinementReason = s;
        if (map.get("downgradeReason") instanceof String s) profile.downgradeReason = s;
        // An entry is skipped when its key is not a string, its value is not a number, or the key
        // names no intent.
        if (map.get("intentScores") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> {
                if (k instanceof String ks && v instanceof Number vn) {
                    try { profile.intentScores.put(PrimaryIntent.valueOf(ks), vn.doubleValue()); }
                    catch (IllegalArgumentException ignored) {}
                }
            });
        }
        // Only string keys are kept; values go in unchanged, so an executionNeed string written by
        // setExecutionNeed comes back as a string the getter can parse.
        if (map.get("attributes") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> {
                if (k instanceof String ks) profile.attributes.put(ks, v);
            });
        }
        return profile;
    }

    // ── Getters & Setters ────────────────────────────────────────────────
    public LegacyTaskType getLegacyType() {
        return legacyType;
    }

    public void setLegacyType(LegacyTaskType legacyType) {
        this.legacyType = legacyType;
    }

    public PrimaryIntent getPrimaryIntent() {
        return primaryIntent;
    }

    public void setPrimaryIntent(PrimaryIntent primaryIntent) {
        this.primaryIntent = primaryIntent;
    }

    /**
     * Returns the live set, not a copy: changes made through it change this profile, and the
     * Builder's varargs adders rely on that.
     */
    public Set<PrimaryIntent> getSecondaryIntents() {
        return secondaryIntents;
    }

    public void setSecondaryIntents(Set<PrimaryIntent> secondaryIntents) {
        // Stores a copy, so later changes to the caller's set do not reach this profile; null
        // becomes an empty set.
        this.secondaryIntents = safeEnumSetCopy(secondaryIntents, PrimaryIntent.class);
    }

    public Set<DeliverableType> getDeliverables() {
        return deliverables;
    }

    public void setDeliverables(Set<DeliverableType> deliverables) {
        this.deliverables = safeEnumSetCopy(deliverables, DeliverableType.class);
    }

    public WorkflowType getWorkflow() {
        return workflow;
    }

    public void setWorkflow(WorkflowType workflow) {
        this.workflow = workflow;
    }

    public DataAccessMode getDataAccessMode() {
        return dataAccessMode;
    }

    public void setDataAccessMode(DataAccessMode dataAccessMode) {
        this.dataAccessMode = dataAccessMode;
    }

    public ReasoningDepth getReasoningDepth() {
        return reasoningDepth;
    }

    public void setReasoningDepth(ReasoningDepth reasoningDepth) {
        this.reasoningDepth = reasoningDepth;
    }

    public EvidenceRequirement getEvidenceRequirement() {
        return evidenceRequirement;
    }

    public void setEvidenceRequirement(EvidenceRequirement evidenceRequirement) {
        this.evidenceRequirement = evidenceRequirement;
    }

    public MutationRisk getMutationRisk() {
        return mutationRisk;
    }

    public void setMutationRisk(MutationRisk mutationRisk) {
        this.mutationRisk = mutationRisk;
    }

    public CompletionPolicyType getCompletionPolicy() {
        return completionPolicy;
    }

    public void setCompletionPolicy(CompletionPolicyType completionPolicy) {
        this.completionPolicy = completionPolicy;
    }

    public LoopBudget getLoopBudget() {
        return loopBudget;
    }

    public void setLoopBudget(LoopBudget loopBudget) {
        // Stores the result of copy() rather than the argument itself; null is kept as null,
        // replacing the constructor's default budget.
        this.loopBudget = loopBudget != null ? loopBudget.copy() : null;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        // Stored as given; isFastPathEligible compares it against 0.8.
        this.confidence = confidence;
    }

    public boolean isRequiresArtifactSave() {
        return requiresArtifactSave;
    }

    public void setRequiresArtifactSave(boolean requiresArtifactSave) {
        this.requiresArtifactSave = requiresArtifactSave;
    }

    public boolean isRequiresVisualization() {
        return requiresVisualization;
    }

    public void setRequiresVisualization(boolean requiresVisualization) {
        this.requiresVisualization = requiresVisualization;
    }

    public boolean isAllowDirectAnswer() {
        return allowDirectAnswer;
    }

    public void setAllowDirectAnswer(boolean allowDirectAnswer) {
        this.allowDirectAnswer = allowDirectAnswer;
    }

    public boolean isNeedsStructuredSummary() {
        return needsStructuredSummary;
    }

    public void setNeedsStructuredSummary(boolean needsStructuredSummary) {
        this.needsStructuredSummary = needsStructuredSummary;
    }

    public boolean isNeedsEvidence() {
        return needsEvidence;
    }

    public void setNeedsEvidence(boolean needsEvidence) {
        this.needsEvidence = needsEvidence;
    }

    public boolean isDynamicReclassificationEnabled() {
        return dynamicReclassificationEnabled;
    }

    public void setDynamicReclassificationEnabled(boolean enabled) {
        this.dynamicReclassificationEnabled = enabled;
    }

    public int getProfileVersion() {
        return profileVersion;
    }

    public void setProfileVersion(int profileVersion) {
        this.profileVersion = profileVersion;
    }

    public int getRefinementCount() {
        return refinementCount;
    }

    public void setRefinementCount(int refinementCount) {
        this.refinementCount = refinementCount;
    }

    public String getRefinementReason() {
        return refinementReason;
    }

    public void setRefinementReason(String refinementReason) {
        this.refinementReason = refinementReason;
    }

    public String getDowngradeReason() {
        return downgradeReason;
    }

    public void setDowngradeReason(String downgradeReason) {
        this.downgradeReason = downgradeReason;
    }

    /**
     * Returns the live map; entries put through it are stored on this profile.
     */
    public Map<PrimaryIntent, Double> getIntentScores() {
        return intentScores;
    }

    public void setIntentScores(Map<PrimaryIntent, Double> intentScores) {
        // Stores a copy, and null becomes an empty map rather than a null field.
        this.intentScores = safeEnumMapCopy(intentScores, PrimaryIntent.class);
    }

    /**
     * Returns the live map, which Builder.attribute and setAttribute both write into.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        // Null resets to an empty map; otherwise a new LinkedHashMap keeps the given iteration
        // order.
        this.attributes = attributes != null ? new LinkedHashMap<>(attributes) : new LinkedHashMap<>();
    }

    // ── Builder ──────────────────────────────────────────────────────────
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Wraps one profile created up front; build returns that same instance, so calls made after
     * build still change the returned profile and a second build returns the same object.
     */
    public static class Builder {
        private final TaskProfile profile = new TaskProfile();

        public Builder legacyType(LegacyTaskType t) { profile.setLegacyType(t); return this; }
        public Builder primaryIntent(PrimaryIntent i) { profile.setPrimaryIntent(i); return this; }
        /**
         * Replaces the whole set, so calling it after secondaryIntent(...) discards intents added
         * earlier; deliverables(...) behaves the same way towards deliverable(...).
         */
        public Builder secondaryIntents(Set<PrimaryIntent> s) { profile.setSecondaryIntents(s); return this; }
        public Builder secondaryIntent(PrimaryIntent... i) {
            // Adds through the live set; a null array is ignored, but a null element inside it
            // throws NullPointerException.
            if (i != null) profile.getSecondaryIntents().addAll(Arrays.asList(i));
            return this;
        }
        public Builder deliverables(Set<DeliverableType> d) { profile.setDeliverables(d); return this; }
        public Builder deliverable(DeliverableType... d) {
            if (d != null) profile.getDeliverables().addAll(Arrays.asList(d));
            return this;
        }
        public Builder workflow(WorkflowType w) { profile.setWorkflow(w); return this; }
        public Builder dataAccessMode(DataAccessMode d) { profile.setDataAccessMode(d); return this; }
        public Builder reasoningDepth(ReasoningDepth r) { profile.setReasoningDepth(r); return this; }
        public Builder evidenceRequirement(EvidenceRequirement e) { profile.setEvidenceRequirement(e); return this; }
        public Builder mutationRisk(MutationRisk m) { profile.setMutationRisk(m); return this; }
        public Builder completionPolicy(CompletionPolicyType c) { profile.setCompletionPolicy(c); return this; }
        public Builder loopBudget(LoopBudget l) { profile.setLoopBudget(l); return this; }
        public Builder confidence(double c) { profile.setConfidence(c); return this; }
        public Builder requiresArtifactSave(boolean b) { profile.setRequiresArtifactSave(b); return this; }
        public Builder requiresVisualization(boolean b) { profile.setRequiresVisualization(b); return this; }
        public Builder allowDirectAnswer(boolean b) { profile.setAllowDirectAnswer(b); return this; }
        public Builder needsStructuredSummary(boolean b) { profile.setNeedsStructuredSummary(b); return this; }
        public Builder needsEvidence(boolean b) { profile.setNeedsEvidence(b); return this; }
        public Builder attribute(String k, Object v) { profile.getAttributes().put(k, v); return this; }
        /**
         * A null intent throws, since EnumMap rejects null keys.
         */
        public Builder intentScore(PrimaryIntent i, double s) { profile.getIntentScores().put(i, s); return this; }

        public TaskProfile build() { return profile; }
    }
}
