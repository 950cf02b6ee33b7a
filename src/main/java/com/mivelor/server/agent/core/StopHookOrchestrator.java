/*
 * Keeps an ordered, thread-safe list of named boolean conditions and turns the first one that
 * holds into a StopReason. Callers can register and remove conditions at any time with addHook and
 * removeHook. checkStopConditions evaluates them in registration order, stops at the first true
 * one, and returns null if none fires. getAllHookStatus evaluates every condition for diagnostics,
 * so the conditions run again and any side effects they have happen again. A condition that throws
 * is logged and treated as not firing.
 */
package com.mivelor.server.agent.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 停止条件编排器 -- 编排多种触发器委托停止决策。
 * <p>
 * 每种触发器（Hook）是一个独立的停止条件：
 * <ul>
 *   <li>每个 Hook 只判断一种停止条件</li>
 *   <li>Orchestrator 按注册顺序遍历所有 Hook，第一个匹配的触发者决定停止原因</li>
 *   <li>Hook 之间互不依赖，可独立增删</li>
 * </ul>
 * <p>
 * 默认不注册任何 Hook，全部通过 {@link #addHook} 动态注册。
 *
 * @see StopReason 停止原因值对象
 * @see HookStatus Hook 状态值对象
 */
public class StopHookOrchestrator {

    private static final Logger log = LoggerFactory.getLogger(StopHookOrchestrator.class);

    /**
     * Copy-on-write list: each check iterates over a snapshot, so hooks added or removed during a
     * check take effect from the next check without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<StopHook> hooks = new CopyOnWriteArrayList<>();

    public StopHookOrchestrator() {
        registerDefaultHooks();
    }

    /**
     * Registers nothing, so the orchestrator starts with zero hooks and checkStopConditions
     * returns null until addHook is called.
     */
    private void registerDefaultHooks() {
        // 无默认 Hook。
        log.info("[StopHookOrchestrator] Initialized with 0 default hooks (dynamic registration)");
    }

    /**
     * 注册自定义 Stop Hook。
     *
     * @param name        Hook 名称（用于日志和移除）
     * @param condition   触发条件（返回 true 时触发停止）
     * @param description Hook 描述
     */
    public void addHook(String name, BooleanSupplier condition, String description) {
        // Duplicate names are not rejected; both hooks are kept and evaluated in the order they
        // were added.
        hooks.add(new StopHook(name, condition, description));
        log.debug("[StopHookOrchestrator] Added hook: {}", name);
    }

    /**
     * 移除指定名称的 Hook。
     *
     * @param name Hook 名称
     * @return 是否成功移除
     */
    public boolean removeHook(String name) {
        // Removes every hook whose name equals the argument, so duplicates are removed together;
        // returns false when no hook matched.
        return hooks.removeIf(hook -> hook.name.equals(name));
    }

    /**
     * 检查停止条件 -- 遍历所有已注册 Hook，返回第一个触发的停止原因。
     * <p>
     * 每个 Hook 被异常保护隔离：单个 Hook 抛出异常时跳过它，不影响其余 Hook 的执行。
     *
     * @return StopReason 如果某个 Hook 触发了停止条件，否则返回 null
     */
    public StopReason checkStopConditions() {
        for (StopHook hook : hooks) {
            try {
                // Only Exception is caught, so an Error thrown by a condition still propagates out
                // of the check. Example: hooks A (false), B (true), C (true) yield B's reason, and
                // C is never evaluated.
                if (hook.condition.getAsBoolean()) {
                    StopReason reason = new StopReason(hook.name, hook.description);
                    log.info("[StopHookOrchestrator] Hook triggered: {} - {}",
                            reason.getName(), reason.getDescription());
                    return reason;
                }
            } catch (Exception e) {
                log.warn("[StopHookOrchestrator] Hook '{}' threw exception, skipping: {}",
                        hook.name, e.getMessage());
            }
        }
        return null;
    }

    /**
     * 获取所有 Hook 的状态快照（用于诊断/监控）。
     *
     * @return Hook 名称 -> Hook 状态
     */
    public java.util.Map<String, HookStatus> getAllHookStatus() {
        java.util.Map<String, HookStatus> status = new java.util.LinkedHashMap<>();
        for (StopHook hook : hooks) {
            try {
                boolean triggered = hook.condition.getAsBoolean();
                status.put(hook.name, new HookStatus(triggered, hook.description));
            } catch (Exception e) {
                // A throwing condition is reported as not triggered, with its description replaced
                // by the error text. A later hook with the same name overwrites the earlier entry
                // in the map.
                status.put(hook.name, new HookStatus(false, "Error: " + e.getMessage()));
            }
        }
        return status;
    }

    /** 返回当前已注册的 Hook 数量（用于诊断/测试）。 */
    public int getHookCount() {
        return hooks.size();
    }

    // ==================== 内部类 ====================

    private static class StopHook {
        final String name;
        final BooleanSupplier condition;
        final String description;

        StopHook(String name, BooleanSupplier condition, String description) {
            this.name = name;
            this.condition = condition;
            this.description = description;
        }
    }

    /** 停止原因值对象。 */
    public static class StopReason {
        private final String name;
        private final String description;

        public StopReason(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /** 转换为 Map（用于 API 响应输出）。 */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", name);
            map.put("description", description);
            // The timestamp is taken when toMap is called, not when the hook fired, so two calls
            // on one reason give different values.
            map.put("timestamp", System.currentTimeMillis());
            return map;
        }

        @Override
        public String toString() {
            return String.format("StopReason{name='%s', description='%s'}", name, description);
        }
    }

    /** Hook 状态值对象。 */
    public static class HookStatus {
        private final boolean triggered;
        private final String description;

        public HookStatus(boolean triggered, String description) {
            this.triggered = triggered;
            this.description = description;
        }

        public boolean isTriggered() {
            return triggered;
        }

        public String getDescription() {
            return description;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("triggered", triggered);
            map.put("description", description);
            return map;
        }
    }
}
