/*
 * Turns an ordered list of tool names into LLM tool definitions by looking each one up in the
 * skill registry. Each definition is built from the skill's description, trimmed per schema level,
 * and a JSON object schema of its parameters. Names the registry lacks are either dropped or sent
 * with an empty schema, depending on the flag fixed at construction.
 */
package com.mivelor.server.agent.core.tools;

import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillParameter;
import com.mivelor.server.agent.skills.SkillRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按激活的工具名和 schema 详细程度，从 SkillRegistry 构建发给 LLM 的 tools 定义
 * （与 McpServerConfig 为 MCP 构建工具时相同的 JSON Schema 形状）。
 *
 * <ul>
 *   <li>L0_MINIMAL：描述只保留首句，参数只保留名称与类型</li>
 *   <li>L1_COMPACT：描述只保留首句，参数带描述与枚举</li>
 *   <li>L2_FULL：完整描述与参数描述</li>
 *   <li>REPAIR：同 L1，并在描述后注明必填参数，便于模型修正参数错误</li>
 * </ul>
 *
 * <p>输出顺序与传入的工具名顺序一致，保证同一工具集多轮之间 tools 内容不变（利于 prompt 缓存）。</p>
 */
public class ToolDefinitionFactory {

    private static final Logger log = LoggerFactory.getLogger(ToolDefinitionFactory.class);

    /**
     * When null, every name counts as unregistered.
     */
    private final SkillRegistry skillRegistry;
    /**
     * When true, names the registry does not know are left out; when false they are sent with an
     * empty parameter schema.
     */
    private final boolean skipUnregistered;

    public ToolDefinitionFactory(SkillRegistry skillRegistry, boolean skipUnregistered) {
        this.skillRegistry = skillRegistry;
        this.skipUnregistered = skipUnregistered;
    }

    public List<LLMClient.ToolDefinition> build(List<String> toolNames, ToolSchemaLevel level) {
        List<LLMClient.ToolDefinition> definitions = new ArrayList<>();
        if (toolNames == null || toolNames.isEmpty()) {
            return definitions;
        }
        // A null level behaves as L1_COMPACT.
        ToolSchemaLevel effective = level != null ? level : ToolSchemaLevel.L1_COMPACT;
        for (String name : toolNames) {
            if (name == null || name.isBlank()) {
                continue;
            }
            Skill skill = skillRegistry != null ? skillRegistry.getSkill(name) : null;
            if (skill == null) {
                if (skipUnregistered) {
                    log.debug("[ToolDefinitionFactory] Skipping unregistered tool: {}", name);
                    continue;
                }
                // An unregistered tool sent anyway uses its own name as its description.
                definitions.add(new LLMClient.ToolDefinition(name, name, emptySchema()));
                continue;
            }
            definitions.add(new LLMClient.ToolDefinition(
                    skill.getName(),
                    describe(skill, effective),
                    buildParameters(skill.getParameters(), effective)));
        }
        return definitions;
    }

    private String describe(Skill skill, ToolSchemaLevel level) {
        // A null description falls back to the skill name.
        String description = skill.getDescription() != null ? skill.getDescription().trim() : skill.getName();
        if (level == ToolSchemaLevel.L2_FULL) {
            return description;
        }
        String compact = firstSentence(description);
        if (level == ToolSchemaLevel.REPAIR) {
            List<String> required = new ArrayList<>();
            if (skill.getParameters() != null) {
                for (SkillParameter param : skill.getParameters()) {
                    if (param.isRequired()) {
                        required.add(param.getName());
                    }
                }
            }
            if (!required.isEmpty()) {
                // For example, "查询表结构。" with required table and limit becomes "查询表结构。（必填参数: table,
                // limit）".
                compact = compact + "（必填参数: " + String.join(", ", required) + "）";
            }
        }
        return compact;
    }

    private Map<String, Object> buildParameters(SkillParameter[] params, ToolSchemaLevel level) {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        if (params != null) {
            for (SkillParameter param : params) {
                Map<String, Object> prop = new LinkedHashMap<>();
                // The type is kept at every level; only L0 drops description and enum.
                prop.put("type", param.getType());
                if (level != ToolSchemaLevel.L0_MINIMAL) {
                    String description = param.getDescription();
                    // L1 and REPAIR cut parameter descriptions to the first sentence. A null
                    // description is still stored, under the key "description".
                    if (description != null && level != ToolSchemaLevel.L2_FULL) {
                        description = firstSentence(description);
                    }
                    prop.put("description", description);
                    if (param.getEnumValues() != null && !param.getEnumValues().isEmpty()) {
                        prop.put("enum", param.getEnumValues());
                    }
                }
                properties.put(param.getName(), prop);
                if (param.isRequired()) {
                    required.add(param.getName());
                }
            }
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        // The "required" key is left out entirely when no parameter is required.
        if (!required.isEmpty()) {
            schema.put("required", required);
        }
        return schema;
    }

    private static Map<String, Object> emptySchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", new LinkedHashMap<>());
        return schema;
    }

    /**
     * Text up to the first line break or sentence end (。 . ；), the mark kept. "查询表结构。返回字段"
     * gives "查询表结构。".
     */
    private static String firstSentence(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        int cut = trimmed.length();
        int newline = trimmed.indexOf('\n');
        if (newline >= 0) {
            cut = newline;
        }
        // cut only shrinks, so the earliest mark wins. A mark at the very end leaves the text
        // whole. For ". ", the period is kept and the space dropped: "Query table. Returns rows"
        // gives "Query table.". A period with no following space, as in "v1.2", does not cut.
        for (String mark : List.of("。", "；", ". ")) {
            int idx = trimmed.indexOf(mark);
            if (idx >= 0 && idx + 1 < cut) {
                cut = idx + 1;
            }
        }
        return trimmed.substring(0, cut).trim();
    }
}
