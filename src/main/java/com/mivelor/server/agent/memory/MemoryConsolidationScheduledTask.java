/*
 * Runs memory consolidation checks on a Spring schedule and relays manual requests to
 * MemoryManager. checkAndConsolidate first fires five minutes after startup, then ten minutes
 * after each previous run finishes. The decision itself is left to the manager. The other two
 * methods return the manager's results unchanged.
 */
package com.mivelor.server.agent.memory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 记忆合并定时任务
 * 每 10 分钟检查是否需要触发记忆合并
 */
@Component
public class MemoryConsolidationScheduledTask {

    private static final Logger log = LoggerFactory.getLogger(MemoryConsolidationScheduledTask.class);

    /** 检查间隔：10 分钟 */
    private static final long CHECK_INTERVAL_MS = 10 * 60 * 1000;

    /** 初始延迟：5 分钟 */
    private static final long INITIAL_DELAY_MS = 5 * 60 * 1000;

    private final MemoryManager memoryManager;

    public MemoryConsolidationScheduledTask(MemoryManager memoryManager) {
        this.memoryManager = memoryManager;
    }

    /**
     * 定期检查是否需要触发记忆合并
     * 条件：会话数 >= 5 且距离上次合并 >= 24 小时
     */
    @Scheduled(fixedDelay = CHECK_INTERVAL_MS, initialDelay = INITIAL_DELAY_MS)
    public void checkAndConsolidate() {
        // Exceptions are caught and logged here with a class tag, so a failed check never escapes
        // this method.
        try {
            memoryManager.checkAndConsolidate();
        } catch (Exception e) {
            log.error("[MemoryConsolidationScheduledTask] Consolidation check failed", e);
        }
    }

    /**
     * 手动触发记忆合并（供命令调用）
     */
    public String triggerManualConsolidation() {
        // The returned text is what MemoryCommandHandler scans for its "in progress" and "failed"
        // keywords.
        return memoryManager.triggerConsolidation();
    }

    /**
     * 获取记忆系统状态摘要
     */
    public String getMemoryStatus() {
        var state = memoryManager.getAgentMemoryState();
        return state.getSummary();
    }
}
