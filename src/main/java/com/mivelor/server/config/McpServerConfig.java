/*
 * Exposes a fixed subset of the agent's skills as tools of an MCP server over Server-Sent Events.
 * mcpTransportProvider builds the transport with its message and SSE paths, and mcpRouterFunction
 * registers that transport's routes with Spring MVC. mcpSyncServer builds the server on the same
 * transport and turns each allowed skill into a tool whose input schema comes from
 * convertSkillToMcpTool. Each tool call runs the skill through the SkillRegistry and returns its
 * result map as pretty-printed JSON.
 */
package com.mivelor.server.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillParameter;
import com.mivelor.server.agent.skills.SkillRegistry;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.transport.ManagedWebMvcSseServerTransportProvider;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.ServerResponse;

@Configuration
public class McpServerConfig {

    private static final Logger log = LoggerFactory.getLogger(McpServerConfig.class);

    /**
     * Allowlist of skill names. Skills in the registry but not listed here are never offered, and
     * listed names with no registered skill are left out.
     */
    private static final Set<String> MCP_EXPOSED_SKILLS = Set.of(
            "listProjects",
            "listTables",
            "getTableSchema",
            "getMultiTableSchema",
            "getTablePartitions",
            "getTableStatistics",
            "addPartition",
            "executeQuery",
            "searchSqlKnowledge",
            "executeSqlSnippet",
            "generateChart",
            "saveReport"
    );

    private final String appVersion;

    /**
     * Reported as the server version in serverInfo; a built-in default is used when
     * maxquery.app.version is unset.
     */
    public McpServerConfig(@Value("${maxquery.app.version:1.2.1}") String appVersion) {
        this.appVersion = appVersion;
    }

    @Bean
    public ManagedWebMvcSseServerTransportProvider mcpTransportProvider(
            ObjectMapper objectMapper) {
        return new ManagedWebMvcSseServerTransportProvider(
                objectMapper,
                "/mcmcp/message",
                "/mcmcp/sse"
        );
    }

    @Bean
    public RouterFunction<ServerResponse> mcpRouterFunction(
            ManagedWebMvcSseServerTransportProvider transportProvider) {
        return transportProvider.getRouterFunction();
    }

    @Bean
    public McpSyncServer mcpSyncServer(
            ManagedWebMvcSseServerTransportProvider transportProvider,
            SkillRegistry skillRegistry,
            ConnectionService connectionService,
            ObjectMapper objectMapper) {

        McpServer.SyncSpecification spec = McpServer.sync(transportProvider)
                .serverInfo("MaxQuery", appVersion)
                .objectMapper(objectMapper);

        int registered = 0;
        // Iterates the registry's names and filters them by the allowlist, so the logged tool
        // count includes only skills that are both listed and found.
        for (String skillName : skillRegistry.getAvailableSkills()) {
            if (!MCP_EXPOSED_SKILLS.contains(skillName)) {
                continue;
            }
            Skill skill = skillRegistry.getSkill(skillName);
            if (skill == null) continue;

            McpSchema.Tool mcpTool = convertSkillToMcpTool(skill);

            spec.tool(mcpTool, (exchange, args) -> {
                try {
                    // A fresh context is made per call, so no state carries from one tool call to
                    // the next. The connection id is looked up on every call, not once at startup,
                    // and is left unset when none is returned.
                    AgentContext ctx = new AgentContext();
                    String connId = connectionService.getFirstConnectionId();
                    if (connId != null) {
                        ctx.setConnectionId(connId);
                    }
                    Map<String, Object> result = skillRegistry.executeSkill(
                            skill.getName(), args, ctx);
                    String json = objectMapper.writerWithDefaultPrettyPrinter()
                            .writeValueAsString(result);
                    // The error flag is set unless the result's success entry is exactly
                    // Boolean.TRUE, so a missing entry or the string "true" marks the call as
                    // failed.
                    return new McpSchema.CallToolResult(json, !Boolean.TRUE.equals(result.get("success")));
                } catch (Exception e) {
                    log.error("[MCP] Tool execution failed: {}", skill.getName(), e);
                    return new McpSchema.CallToolResult(
                            "Error: " + e.getMessage(), true);
                }
            });
            registered++;
        }

        McpSyncServer server = spec.build();
        log.info("[MCP] Server started with {} tools on /mcmcp/sse", registered);
        return server;
    }

    /**
     * Builds a JSON object schema with one property per skill parameter, in declaration order,
     * holding type and description, plus enum values only when the list is non-empty. Required
     * names are collected separately and sent as null when none are required.
     */
    private McpSchema.Tool convertSkillToMcpTool(Skill skill) {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();

        for (SkillParameter param : skill.getParameters()) {
            Map<String, Object> prop = new LinkedHashMap<>();
            prop.put("type", param.getType());
            prop.put("description", param.getDescription());
            if (param.getEnumValues() != null && !param.getEnumValues().isEmpty()) {
                prop.put("enum", param.getEnumValues());
            }
            properties.put(param.getName(), prop);

            if (param.isRequired()) {
                required.add(param.getName());
            }
        }

        McpSchema.JsonSchema inputSchema = new McpSchema.JsonSchema(
                "object",
                properties,
                required.isEmpty() ? null : required,
                null,
                null,
                null
        );

        return new McpSchema.Tool(
                skill.getName(),
                skill.getDescription(),
                inputSchema
        );
    }
}
