/*
 * The contract each tool implements: name, description and parameters describe it, and execute
 * runs it with the raw argument map.
 */
package com.mivelor.server.agent.skills;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.contract.ToolCapability;

import java.util.Map;
import java.util.Set;

/**
 * Agent 可调用的技能（工具）。名称、描述与参数定义同时用于提示词、模型的工具定义与 MCP 工具。
 */
public interface Skill {

    String getName();

    String getDescription();

    SkillParameter[] getParameters();

    /**
     * Capabilities the skill needs; none unless the skill says otherwise.
     */
    default Set<ToolCapability> getRequiredCapabilities() {
        return Set.of();
    }

    /**
     * SkillRegistry calls this only after the required arguments are present, and it turns thrown
     * exceptions into failure maps.
     */
    SkillResult execute(Map<String, Object> args, AgentContext context);
}
