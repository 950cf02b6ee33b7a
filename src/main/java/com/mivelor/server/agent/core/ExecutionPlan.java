/*
 * Models a task plan as an ordered list of steps with a cursor, currentStepIndex, naming the step
 * to run. setStatus, advanceStep, skipStep, insertStep and reorderPendingSteps also refresh
 * updatedAt, while plain setters leave it alone. toMap turns the plan into nested maps and lists,
 * and fromMap rebuilds it with defaults for missing fields. deepCopy chains the two and then
 * restores what the map form drops. Statuses are plain strings, with "planning" and "pending" as
 * defaults; "running" and "skipped" are also read or written here.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 任务计划数据结构（可序列化）
 *
 * <p>通过 {@link #toMap()} / {@link #fromMap(Map)} 与 Map 相互转换。</p>
 */
public class ExecutionPlan {

    private String id;
    private String goal;
    private List<PlanStep> steps;
    private Map<String, Object> templateMatch;
    /**
     * Index into steps of the step to run. Nothing here keeps it within range, so
     * setCurrentStepIndex and fromMap may store any value.
     */
    private int currentStepIndex = 0;
    private String status = "planning";
    /**
     * Both timestamps are taken when the object is built, so fromMap only carries over the
     * serialized values when they are present as numbers.
     */
    private long createdAt = System.currentTimeMillis();
    private long updatedAt = System.currentTimeMillis();
    private Map<String, Object> timings;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getGoal() { return goal; }
    public void setGoal(String goal) { this.goal = goal; }

    public List<PlanStep> getSteps() { return steps; }
    public void setSteps(List<PlanStep> steps) { this.steps = steps; }

    public Map<String, Object> getTemplateMatch() { return templateMatch; }
    public void setTemplateMatch(Map<String, Object> templateMatch) { this.templateMatch = templateMatch; }

    public int getCurrentStepIndex() { return currentStepIndex; }
    public void setCurrentStepIndex(int currentStepIndex) { this.currentStepIndex = currentStepIndex; }

    public String getStatus() { return status; }
    /**
     * 设置计划状态，自动更新 {@code updatedAt} 时间戳。
     *
     * @param status 新的状态值
     */
    public void setStatus(String status) {
        this.status = status;
        this.updatedAt = System.currentTimeMillis();
    }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    public Map<String, Object> getTimings() { return timings; }
    public void setTimings(Map<String, Object> timings) { this.timings = timings; }

    /**
     * 获取当前正在执行或待执行的步骤。
     *
     * @return 当前步骤，超出索引范围时返回 null
     */
    public PlanStep getCurrentStep() {
        // A cursor at or past the end returns null. A negative cursor is not guarded, and List.get
        // then throws IndexOutOfBoundsException.
        if (steps != null && currentStepIndex < steps.size()) {
            return steps.get(currentStepIndex);
        }
        return null;
    }

    /**
     * 将任务指针推进到下一个步骤。
     *
     * <p>如果已在最后一步，不做任何变更。</p>
     */
    public void advanceStep() {
        // The cursor stops at the last index, size - 1, so advanceStep alone never makes
        // isComplete true; only setCurrentStepIndex or fromMap can move it to size. With a null or
        // empty list nothing changes.
        if (steps != null && currentStepIndex < steps.size() - 1) {
            currentStepIndex++;
            this.updatedAt = System.currentTimeMillis();
        }
    }

    /**
     * 判断所有步骤是否均已完成。
     *
     * @return steps 为空时返回 true
     */
    public boolean isComplete() {
        if (steps == null || steps.isEmpty()) {
            return true;
        }
        // Completion depends only on the cursor; step statuses are not inspected.
        return currentStepIndex >= steps.size();
    }

    /**
     * 获取计划执行进度百分比。
     *
     * @return 0-100 的整数
     */
    public int getProgress() {
        if (steps == null || steps.isEmpty()) {
            return 0;
        }
        // Integer division rounds down: with 3 steps a cursor of 1 gives 33 and a cursor of 2
        // gives 66. Reaching 100 needs the cursor to equal the size, and a cursor past the end
        // gives more than 100.
        return (currentStepIndex * 100) / steps.size();
    }

    /**
     * 判断是否仍有可执行的步骤。
     *
     * @return 有 pending 或 running 状态的步骤时返回 true
     */
    public boolean hasExecutableSteps() {
        if (steps == null || steps.isEmpty()) {
            return false;
        }
        // Unlike isComplete, this reads statuses and ignores the cursor. The two can disagree, for
        // example when the cursor is at the end while an earlier step is still pending.
        return steps.stream().anyMatch(s -> "pending".equals(s.getStatus()) || "running".equals(s.getStatus()));
    }

    /**
     * 获取计划总步骤数。
     *
     * @return 步骤数量
     */
    public int getStepCount() {
        return steps != null ? steps.size() : 0;
    }

    /**
     * 将对象序列化为 Map。
     *
     * <p>步骤数据按原始顺序序列化，templateMatch 保留原始 key 名称。</p>
     *
     * @return 可序列化的 Map 表示
     */
    public Map<String, Object> toMap() {
        // This map is a HashMap, so key order is not kept. templateMatch and timings go into
        // shallow LinkedHashMap copies and are left out entirely when null or empty.
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        map.put("goal", goal);
        map.put("status", status);
        // progress is derived on each call and written for readers only; fromMap never reads it
        // back.
        map.put("progress", getProgress());
        map.put("currentStepIndex", currentStepIndex);
        map.put("createdAt", createdAt);
        map.put("updatedAt", updatedAt);

        if (templateMatch != null && !templateMatch.isEmpty()) {
            map.put("templateMatch", new LinkedHashMap<>(templateMatch));
        }

        // steps is always written, as an empty list when there are no steps, so fromMap restores a
        // non-null list.
        List<Map<String, Object>> stepsList = new ArrayList<>();
        if (steps != null) {
            for (PlanStep step : steps) {
                Map<String, Object> stepMap = new HashMap<>();
                stepMap.put("id", step.getId());
                stepMap.put("description", step.getDescription());
                stepMap.put("tool", step.getTool());
                // args and result are put by reference, so changing a step's args through the
                // returned map also changes this plan's step.
                stepMap.put("args", step.getArgs());
                stepMap.put("status", step.getStatus());
                stepMap.put("result", step.getResult());
                stepMap.put("error", step.getError());
                stepMap.put("retryCount", step.getRetryCount());
                // Optional keys are written only when set, and list keys only when non-empty.
                // startedAtMs is never written, so a toMap/fromMap round trip loses it.
                if (step.getSkipReason() != null) {
                    stepMap.put("skipReason", step.getSkipReason());
                }
                if (step.getCheckId() != null) {
                    stepMap.put("checkId", step.getCheckId());
                }
                if (step.getHypothesisId() != null) {
                    stepMap.put("hypothesisId", step.getHypothesisId());
                }
                if (step.getAcceptanceCriteria() != null && !step.getAcceptanceCriteria().isEmpty()) {
                    stepMap.put("acceptanceCriteria", new ArrayList<>(step.getAcceptanceCriteria()));
                }
                if (step.getOutputs() != null && !step.getOutputs().isEmpty()) {
                    stepMap.put("outputs", new ArrayList<>(step.getOutputs()));
                }
                if (step.getParallelGroup() != null) {
                    stepMap.put("parallelGroup", step.getParallelGroup());
                }
                stepsList.add(stepMap);
            }
        }
        map.put("steps", stepsList);
        if (timings != null && !timings.isEmpty()) {
            map.put("timings", new LinkedHashMap<>(timings));
        }
        return map;
    }

    /**
     * 从 Map 反序列化，重建 ExecutionPlan 对象。
     *
     * <p>步骤逐项从嵌套的 Map 重建，templateMatch 直接沿用原 Map。</p>
     *
     * @param map toMap() 生成的 Map
     * @return 重建的 ExecutionPlan，map 为空时返回 null
     */
    @SuppressWarnings("unchecked")
    public static ExecutionPlan fromMap(Map<String, Object> map) {
        // Null or empty input yields null rather than an empty plan, so callers must check the
        // result.
        if (map == null || map.isEmpty()) {
            return null;
        }

        ExecutionPlan plan = new ExecutionPlan();
        // Values are cast directly, so a non-String id, goal or status throws ClassCastException.
        plan.setId((String) map.get("id"));
        plan.setGoal((String) map.get("goal"));
        // getOrDefault applies only when the key is absent, so a present null status stays null.
        // setStatus also stamps updatedAt with the current time here.
        plan.setStatus((String) map.getOrDefault("status", "planning"));

        Object idx = map.get("currentStepIndex");
        if (idx instanceof Number) {
            plan.setCurrentStepIndex(((Number) idx).intValue());
        }

        Object ct = map.get("createdAt");
        if (ct instanceof Number) {
            plan.setCreatedAt(((Number) ct).longValue());
        }

        // This runs after setStatus, so a stored updatedAt replaces the time setStatus just wrote;
        // otherwise the rebuilt plan would look freshly updated.
        Object ut = map.get("updatedAt");
        if (ut instanceof Number) {
            plan.setUpdatedAt(((Number) ut).longValue());
        }

        if (map.get("templateMatch") instanceof Map) {
            // The map is reused as is, not copied, so later changes to it show in both the source
            // map and the plan.
            plan.setTemplateMatch((Map<String, Object>) map.get("templateMatch"));
        }

        List<PlanStep> restoredSteps = new ArrayList<>();
        Object stepsObj = map.get("steps");
        if (stepsObj instanceof List) {
            for (Object item : (List<?>) stepsObj) {
                // Items that are not maps are skipped without error, so the rebuilt plan can have
                // fewer steps than the source list.
                if (item instanceof Map) {
                    Map<String, Object> stepMap = (Map<String, Object>) item;
                    PlanStep step = new PlanStep();
                    step.setId((String) stepMap.get("id"));
                    step.setDescription((String) stepMap.get("description"));
                    // The stored tool name is passed through
                    // PlanStepSynchronizer.normalizePlanTool before use, so the step's tool may
                    // differ from the serialized text.
                    step.setTool(PlanStepSynchronizer.normalizePlanTool((String) stepMap.get("tool")));
                    if (stepMap.get("args") instanceof Map) {
                        step.setArgs((Map<String, Object>) stepMap.get("args"));
                    }
                    step.setStatus((String) stepMap.getOrDefault("status", "pending"));
                    step.setResult(stepMap.get("result"));
                    Object errObj = stepMap.get("error");
                    // error and skipReason accept a value of any type and turn it into text with
                    // String.valueOf.
                    step.setError(errObj != null ? String.valueOf(errObj) : null);
                    Object skObj = stepMap.get("skipReason");
                    if (skObj != null) {
                        step.setSkipReason(String.valueOf(skObj));
                    }
                    Object rc = stepMap.get("retryCount");
                    if (rc instanceof Number) {
                        step.setRetryCount(((Number) rc).intValue());
                    }
                    if (stepMap.get("checkId") != null) {
                        step.setCheckId(String.valueOf(stepMap.get("checkId")));
                    }
                    if (stepMap.get("hypothesisId") != null) {
                        step.setHypothesisId(String.valueOf(stepMap.get("hypothesisId")));
                    }
                    if (stepMap.get("acceptanceCriteria") instanceof List) {
                        // toList() returns an unmodifiable list, so code that changes criteria or
                        // outputs on a rebuilt step must set a new list.
                        step.setAcceptanceCriteria(((List<?>) stepMap.get("acceptanceCriteria")).stream()
                            .map(String::valueOf).toList());
                    }
                    if (stepMap.get("outputs") instanceof List) {
                        step.setOutputs(((List<?>) stepMap.get("outputs")).stream()
                            .map(String::valueOf).toList());
                    }
                    if (stepMap.get("parallelGroup") != null) {
                        step.setParallelGroup(String.valueOf(stepMap.get("parallelGroup")));
                    }
                    restoredSteps.add(step);
                }
            }
        }
        plan.setSteps(restoredSteps);

        return plan;
    }

    /**
     * One step of the plan. Status starts as "pending" and retryCount at 0, and startedAtMs lives
     * in memory only because toMap never writes it.
     */
    public static class PlanStep {
        private String id;
        private String description;
        private String tool;
        private Map<String, Object> args;
        private String status = "pending";
        private Object result;
        private String error;
        private String skipReason;
        private int retryCount = 0;
        private String checkId;
        private String hypothesisId;
        private String parallelGroup;
        private List<String> acceptanceCriteria;
        private List<String> outputs;
        // 非序列化字段
        private long startedAtMs;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }

        public String getTool() { return tool; }
        public void setTool(String tool) { this.tool = tool; }

        public Map<String, Object> getArgs() { return args; }
        public void setArgs(Map<String, Object> args) { this.args = args; }

        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }

        public Object getResult() { return result; }
        public void setResult(Object result) { this.result = result; }

        public String getError() { return error; }
        public void setError(String error) { this.error = error; }

        public String getSkipReason() { return skipReason; }
        public void setSkipReason(String skipReason) { this.skipReason = skipReason; }

        public int getRetryCount() { return retryCount; }
        public void setRetryCount(int retryCount) { this.retryCount = retryCount; }

        public String getCheckId() { return checkId; }
        public void setCheckId(String checkId) { this.checkId = checkId; }

        public String getHypothesisId() { return hypothesisId; }
        public void setHypothesisId(String hypothesisId) { this.hypothesisId = hypothesisId; }

        public List<String> getAcceptanceCriteria() { return acceptanceCriteria; }
        public void setAcceptanceCriteria(List<String> acceptanceCriteria) { this.acceptanceCriteria = acceptanceCriteria; }

        public List<String> getOutputs() { return outputs; }
        public void setOutputs(List<String> outputs) { this.outputs = outputs; }

        public long getStartedAtMs() { return startedAtMs; }
        public void setStartedAtMs(long startedAtMs) { this.startedAtMs = startedAtMs; }

        public String getParallelGroup() { return parallelGroup; }
        public void setParallelGroup(String parallelGroup) { this.parallelGroup = parallelGroup; }
    }

    /**
     * 跳过一个待执行步骤。
     *
     * <p>仅 pending 状态的步骤可跳过，非 pending 的调用无效。
     * 不改变 currentStepIndex。</p>
     *
     * @param stepId 要跳过的步骤 ID
     * @return true 表示跳过成功
     */
    public boolean skipStep(String stepId) {
        // Only the first step with the given id is examined, so a non-pending step blocks skipping
        // a later pending step with the same id. A null stepId throws NullPointerException once
        // any step exists.
        if (steps == null) {
            return false;
        }
        for (PlanStep step : steps) {
            if (stepId.equals(step.getId())) {
                if (!"pending".equals(step.getStatus())) {
                    return false;
                }
                // The cursor is not moved, so a skipped step under the cursor is still what
                // getCurrentStep returns.
                step.setStatus("skipped");
                this.updatedAt = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }

    /**
     * 在指定步骤之后插入新步骤。
     *
     * @param afterStepId 在此步骤 ID 之后插入
     * @param description 新步骤描述
     * @param tool        新步骤工具
     * @param args        新步骤参数
     * @return 创建的 PlanStep；afterStepId 为 null 或找不到时插入到最前面
     */
    public PlanStep insertStep(String afterStepId, String description, String tool, Map<String, Object> args) {
        if (steps == null) {
            steps = new ArrayList<>();
        }

        PlanStep newStep = new PlanStep();
        // The id comes from the clock in milliseconds, so two inserts within the same millisecond
        // get equal ids.
        newStep.setId("step-" + System.currentTimeMillis());
        newStep.setDescription(description);
        newStep.setTool(tool);
        newStep.setArgs(args);
        newStep.setStatus("pending");

        // Insertion defaults to the front. For steps [a, b] with the cursor on b (1), inserting
        // after an unknown id gives [new, a, b], and because the cursor is not shifted,
        // getCurrentStep now returns a.
        int insertIdx = 0;
        if (afterStepId != null) {
            for (int i = 0; i < steps.size(); i++) {
                if (afterStepId.equals(steps.get(i).getId())) {
                    insertIdx = i + 1;
                    break;
                }
            }
        }

        steps.add(insertIdx, newStep);
        this.updatedAt = System.currentTimeMillis();
        return newStep;
    }

    /**
     * 按给定 ID 列表重排 pending 步骤。
     *
     * <p>算法：非 pending 步骤按原始顺序排在最前面，
     * 其后是按 orderedPendingIds 顺序排列的 pending 步骤，未在列表中的追加到末尾。</p>
     *
     * @param orderedPendingIds 期望的 pending 步骤 ID 顺序列表
     * @return true 表示重排成功
     */
    public boolean reorderPendingSteps(List<String> orderedPendingIds) {
        if (steps == null || orderedPendingIds == null) {
            return false;
        }

        // 分离非 pending 步骤（保持原始顺序）
        List<PlanStep> anchored = steps.stream()
            .filter(s -> !"pending".equals(s.getStatus()))
            .collect(Collectors.toList());

        // 收集 pending 步骤
        Map<String, PlanStep> pendingMap = new LinkedHashMap<>();
        // Pending steps are keyed by id in a LinkedHashMap, so steps left over are appended in
        // their original relative order.
        for (PlanStep s : steps) {
            if ("pending".equals(s.getStatus())) {
                pendingMap.put(s.getId(), s);
            }
        }

        List<PlanStep> reordered = new ArrayList<>(anchored);
        // Ids that are unknown or not pending are ignored, and each pending step is taken at most
        // once because remove empties its entry. For example, [a done, b pending, c pending, d
        // running] with ids [c] becomes [a, d, c, b].
        for (String id : orderedPendingIds) {
            PlanStep s = pendingMap.remove(id);
            if (s != null) {
                reordered.add(s);
            }
        }
        // 未出现在排序列表中的 pending 步骤追加到末尾
        reordered.addAll(pendingMap.values());

        // The list is cleared and refilled rather than replaced, so anyone holding the list from
        // getSteps sees the new order. The cursor is not adjusted, so it may now point at a
        // different step.
        steps.clear();
        steps.addAll(reordered);
        this.updatedAt = System.currentTimeMillis();
        return true;
    }

    /**
     * 创建当前计划的深拷贝。
     *
     * @return 包含完整字段的新 ExecutionPlan
     */
    public ExecutionPlan deepCopy() {
        // Round trips through toMap and fromMap, then copies timings, startedAtMs, args maps and
        // map or list results. Values nested inside them stay shared, and tool names are normalized.
        ExecutionPlan copy = fromMap(this.toMap());
        // fromMap does not read timings back, so without this the copy would have none.
        if (timings != null) {
            copy.setTimings(new LinkedHashMap<>(timings));
        }
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                PlanStep src = steps.get(i);
                // Index i lines up because toMap writes one map per step and fromMap keeps every
                // map, so both lists have the same length and order.
                PlanStep dst = copy.getSteps().get(i);
                dst.setStartedAtMs(src.getStartedAtMs());
                if (src.getArgs() != null) {
                    dst.setArgs(new LinkedHashMap<>(src.getArgs()));
                }
                Object r = src.getResult();
                if (r instanceof Map) {
                    dst.setResult(new LinkedHashMap<>((Map<?, ?>) r));
                } else if (r instanceof List) {
                    dst.setResult(new ArrayList<>((List<?>) r));
                }
            }
        }
        return copy;
    }
}
