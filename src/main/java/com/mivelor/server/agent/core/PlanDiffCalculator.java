/*
 * Compares two plan maps step by step, matching steps by their "id" field, and returns a list of
 * change records. Both plans are first reduced to lists of step maps, then indexed by id and by
 * position. Three passes follow: steps only in the new plan, steps only in the old plan, then
 * steps present in both, where the first matching rule decides among skipped, modified and
 * reordered. The changes list always holds the added entries first, then the removed ones, then
 * the rest in new-plan order. The class keeps no state; every call works only on its arguments.
 */
package com.mivelor.server.agent.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 执行计划 diff 计算器。
 * 对比前后两个 plan JSON Map，
 * 计算出每个 step 的变化类型。
 *
 * diff 变化类型：
 *   - modified  step 状态或内容有变化
 *   - reordered  step 顺序交换但内容不变
 *   - added  新增 step
 *   - removed  step 被移除
 *   - skipped  step 状态变为 skipped
 */
public class PlanDiffCalculator {

    /**
     * 计算计划 diff。
     *
     * @param beforePlan 修改前的 plan JSON
     * @param afterPlan  修改后的 plan JSON
     * @return 包含 "changes" 列表的 Map
     */
    public static Map<String, Object> computeDiff(
            Map<String, Object> beforePlan,
            Map<String, Object> afterPlan) {
        // Changes are appended in pass order, which fixes the order in the returned list.
        List<Map<String, Object>> changes = new ArrayList<>();

        // A null plan, a missing "steps" key or a non-list value all give an empty list. With a
        // null beforePlan, every step with an id in afterPlan is reported as added.
        List<Map<String, Object>> beforeSteps = extractSteps(beforePlan);
        List<Map<String, Object>> afterSteps = extractSteps(afterPlan);

        // 构建 id → step 的映射
        Map<String, Map<String, Object>> beforeById = new LinkedHashMap<>();
        Map<String, Integer> beforePositions = new HashMap<>();
        // Steps without an id are left out of every comparison. If two steps share an id, the
        // later one replaces the earlier one in both the step map and the position map.
        for (int i = 0; i < beforeSteps.size(); i++) {
            Map<String, Object> step = beforeSteps.get(i);
            // A non-string id throws ClassCastException, since this method does not check the
            // value's type.
            String id = (String) step.get("id");
            if (id != null) {
                beforeById.put(id, step);
                beforePositions.put(id, i);
            }
        }

        Map<String, Map<String, Object>> afterById = new LinkedHashMap<>();
        Map<String, Integer> afterPositions = new HashMap<>();
        for (int i = 0; i < afterSteps.size(); i++) {
            Map<String, Object> step = afterSteps.get(i);
            String id = (String) step.get("id");
            if (id != null) {
                afterById.put(id, step);
                afterPositions.put(id, i);
            }
        }

        // 找到新增的 step
        for (Map.Entry<String, Map<String, Object>> entry : afterById.entrySet()) {
            // Iterates in after-plan order, so added entries follow the new plan's sequence;
            // position.to is the step's index in the new list.
            if (!beforeById.containsKey(entry.getKey())) {
                Map<String, Object> change = new LinkedHashMap<>();
                change.put("type", "added");
                change.put("stepId", entry.getKey());
                change.put("after", entry.getValue());
                change.put("position", Map.of("to", afterPositions.get(entry.getKey())));
                changes.add(change);
            }
        }

        // 找到被移除的 step
        for (Map.Entry<String, Map<String, Object>> entry : beforeById.entrySet()) {
            // position.from is the step's index in the old list.
            if (!afterById.containsKey(entry.getKey())) {
                Map<String, Object> change = new LinkedHashMap<>();
                change.put("type", "removed");
                change.put("stepId", entry.getKey());
                change.put("before", entry.getValue());
                change.put("position", Map.of("from", beforePositions.get(entry.getKey())));
                changes.add(change);
            }
        }

        // 找到修改或重排的 step
        for (Map.Entry<String, Map<String, Object>> entry : afterById.entrySet()) {
            String id = entry.getKey();
            Map<String, Object> before = beforeById.get(id);
            // Steps that exist only in the new plan were already reported in the first pass.
            if (before == null) continue; // 已作为新增处理

            Map<String, Object> after = entry.getValue();
            // A missing status counts as "pending" on both sides, so a missing status and an
            // explicit "pending" compare equal.
            String beforeStatus = (String) before.getOrDefault("status", "pending");
            String afterStatus = (String) after.getOrDefault("status", "pending");

            boolean statusChanged = !beforeStatus.equals(afterStatus);
            String beforeDesc = (String) before.getOrDefault("description", "");
            String afterDesc = (String) after.getOrDefault("description", "");
            String beforeTool = (String) before.getOrDefault("tool", "");
            String afterTool = (String) after.getOrDefault("tool", "");
            // Only description and tool count as content. Changes to any other step field produce
            // no change record.
            boolean contentChanged = !beforeDesc.equals(afterDesc) || !beforeTool.equals(afterTool);

            int beforePos = beforePositions.getOrDefault(id, -1);
            int afterPos = afterPositions.getOrDefault(id, -1);
            // Positions are raw list indices, so one insertion shifts later steps. For example,
            // before [a,b] and after [x,a,b] gives x added at 0, a reordered 0→1 and b reordered
            // 1→2.
            boolean positionChanged = beforePos != afterPos;

            // Skipping takes priority over every other difference. A step that was already skipped
            // and stays skipped is checked only for status, content or position changes.
            if ("skipped".equals(afterStatus) && !beforeStatus.equals("skipped")) {
                Map<String, Object> change = new LinkedHashMap<>();
                change.put("type", "skipped");
                change.put("stepId", id);
                change.put("before", before);
                change.put("after", after);
                changes.add(change);
            } else if (statusChanged || contentChanged) {
                Map<String, Object> change = new LinkedHashMap<>();
                change.put("type", "modified");
                change.put("stepId", id);
                change.put("before", before);
                change.put("after", after);
                changes.add(change);
            } else if (positionChanged) {
                Map<String, Object> change = new LinkedHashMap<>();
                change.put("type", "reordered");
                change.put("stepId", id);
                change.put("position", Map.of("from", beforePos, "to", afterPos));
                changes.add(change);
            }
        }

        // Map.of makes the outer map immutable, while the changes list inside is an ordinary
        // ArrayList.
        return Map.of("changes", changes);
    }

    /**
     * 从 plan Map 中提取 "steps" 字段下的 step 列表。
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> extractSteps(Map<String, Object> plan) {
        if (plan == null) return List.of();
        Object stepsObj = plan.get("steps");
        if (stepsObj instanceof List<?> list) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    // The cast is unchecked; key types are not verified. A later lookup such as
                    // get("id") still works, and a wrong value type fails only where the value is
                    // cast.
                    result.add((Map<String, Object>) map);
                }
            }
            return result;
        }
        return List.of();
    }
}
