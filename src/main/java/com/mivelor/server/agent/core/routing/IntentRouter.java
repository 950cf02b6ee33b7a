package com.mivelor.server.agent.core.routing;

import com.mivelor.server.agent.core.profile.IntentResult;
import com.mivelor.server.agent.core.profile.RoutingContext;

/**
 * 意图路由器接口
 * 负责解析用户输入并生成任务画像
 */
public interface IntentRouter {

    /**
     * 解析用户输入并生成任务画像
     *
     * @param input 用户输入
     * @param context 路由上下文
     * @return 意图解析结果
     */
    IntentResult resolve(String input, RoutingContext context);
}
