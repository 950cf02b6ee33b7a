package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.profile.IntentResult;
import com.mivelor.server.agent.core.profile.RoutingContext;
import com.mivelor.server.agent.core.profile.WorkflowResult;

/**
 * 工作流选择器
 * 根据意图和上下文选择执行工作流
 */
public interface WorkflowSelector {
    /**
     * 选择工作流
     * @param intentResult 意图识别结果
     * @param context 路由上下文
     * @return 工作流选择结果
     */
    WorkflowResult select(IntentResult intentResult, RoutingContext context);
}
