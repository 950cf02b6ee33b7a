/*
 * Flattens an AgentContext into an ordered map of identifying fields, the deliverable report flag
 * and all metadata entries; a null context yields an empty map.
 */
package com.mivelor.server.agent.harness;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.profile.DeliverableTracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 指标收集器
 *
 * 目标：
 * - 收集 Agent 的当前评估指标
 * - 返回结构化 Map
 */
public class MetricsCollector {

    public Map<String, Object> collect(AgentContext context) {
        Map<String, Object> metrics = new LinkedHashMap<>();
        if (context == null) {
            return metrics;
        }

        metrics.put("sessionId", context.getSessionId());
        metrics.put("goal", context.getGoal());
        metrics.put("sessionType", context.getSessionType());

        // 交付物状态
        if (context.getDeliverableTracker() != null) {
            DeliverableTracker tracker = context.getDeliverableTracker();
            // reportSaved is present only when the context has a deliverable tracker.
            metrics.put("reportSaved", tracker.isReportSaved());
        }

        // metadata 中的自定义指标
        metrics.putAll(context.getMetadata());

        return metrics;
    }
}
