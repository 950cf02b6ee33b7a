package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.profile.RoutingContext;
import com.mivelor.server.agent.core.profile.TaskProfile;

/**
 * 任务画像优化器接口：根据执行过程中的动作与观测调整任务画像。
 */
public interface ProfileRefiner {

    /**
     * 用当前状态和最新观察到的变化来精炼和调整现有的 TaskProfile。
     *
     * @param current       Task Profile 当前版本。
     * @param routingContext 路由引擎上下文状态
     * @param agentContext  Agent 全局状态
     * @param action        最新输出选择的操作
     * @param observation   最新输出的观察日志
     * @return 优化后的 Task Profile
     */
    TaskProfile refine(TaskProfile current, RoutingContext routingContext, AgentContext agentContext,
                       ReActResult.Action action, ReActResult.Observation observation);

    /**
     * 判断是否需要优化：优化次数已达 3 次或未启用动态重分类时不优化
     *
     * @return 返回 true 时表示需要优化，否则不执行优化
     */
    default boolean shouldRefine(TaskProfile current, RoutingContext routingContext, AgentContext agentContext,
                                 ReActResult.Action action, ReActResult.Observation observation) {
        // At most three refinements per profile. The default check ignores the contexts, action
        // and observation, and a null current throws NullPointerException.
        if (current.getRefinementCount() >= 3) {
            return false;
        }
        if (!current.isDynamicReclassificationEnabled()) {
            return false;
        }
        return true;
    }
}
