/*
 * Holds skills by name, fills itself lazily from ToolSkillRegistrar on first use and runs skills
 * for the agent. Every public method calls ensureRegistered under the instance lock first, so
 * registration happens once, before any lookup. executeSkill checks arguments against the skill's
 * SkillParameter list, runs the skill outside the lock and flattens the SkillResult into a map.
 * getSkillDefinitions turns the same parameter lists into tool schemas.
 */
package com.mivelor.server.agent.skills;

import com.mivelor.server.agent.core.AgentContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 技能注册表：按名称保存已注册的技能，执行前检查工具名与必填参数，并把结果统一为 Map。
 */
@Component
public class SkillRegistry {

    private static final Logger log = LoggerFactory.getLogger(SkillRegistry.class);

    /** Registration order is kept: prompts, tool definitions and MCP list skills in this order. */
    private final Map<String, Skill> skills = new LinkedHashMap<>();

    /**
     * ToolSkillRegistrar fills this registry. It is taken lazily (it depends on beans that depend
     * on this registry) and runs once, before the first caller reads the registry.
     */
    private final ObjectProvider<ToolSkillRegistrar> registrarProvider;
    /**
     * This flag and the skills map are read and written only inside code synchronized on this
     * instance.
     */
    private boolean registered;

    /**
     * Without a provider, nothing is registered automatically; only explicit register calls add
     * skills.
     */
    public SkillRegistry() {
        this(null);
    }

    @Autowired
    public SkillRegistry(ObjectProvider<ToolSkillRegistrar> registrarProvider) {
        this.registrarProvider = registrarProvider;
    }

    /**
     * The flag is set before registerAll runs, since registerAll calls back into register.
     */
    private synchronized void ensureRegistered() {
        if (registered) {
            return;
        }
        registered = true;
        // getIfAvailable gives null when no registrar bean exists, and the registry then stays
        // empty until register is called.
        ToolSkillRegistrar registrar = registrarProvider != null ? registrarProvider.getIfAvailable() : null;
        if (registrar != null) {
            // registerAll runs while this thread holds the lock. Its calls back into register
            // re-enter the lock, and other threads wait until registration finishes.
            registrar.registerAll(this);
            log.info("[SkillRegistry] Registered {} skills", skills.size());
        }
    }

    /**
     * A skill registered again under the same name replaces the earlier one.
     */
    public synchronized void register(Skill skill) {
        ensureRegistered();
        // A null skill, or one with a null or blank name, is ignored without an error.
        if (skill == null || skill.getName() == null || skill.getName().isBlank()) {
            return;
        }
        Skill previous = skills.put(skill.getName(), skill);
        if (previous != null) {
            log.debug("[SkillRegistry] Replaced skill: {}", skill.getName());
        }
    }

    public synchronized Skill getSkill(String name) {
        ensureRegistered();
        return name != null ? skills.get(name) : null;
    }

    public synchronized boolean hasSkill(String name) {
        ensureRegistered();
        return name != null && skills.containsKey(name);
    }

    /**
     * A copy in registration order.
     */
    public synchronized List<String> getAvailableSkills() {
        ensureRegistered();
        return new ArrayList<>(skills.keySet());
    }

    /**
     * Runs a skill and never returns null. An unknown name or a missing required argument fails
     * without running the skill. The result holds the skill's data with success, and message or
     * error, on top; it is a fresh mutable map.
     */
    public Map<String, Object> executeSkill(String name, Map<String, Object> args, AgentContext context) {
        // The lookups take the lock only briefly. skill.execute below runs without it, so a slow
        // skill does not block other lookups.
        Skill skill = getSkill(name);
        if (skill == null) {
            log.warn("[SkillRegistry] Unknown skill: {}", name);
            // The failure lists the registered names so that the caller can choose a valid tool.
            Map<String, Object> result = failure("未知工具: " + name);
            result.put("availableSkills", getAvailableSkills());
            return result;
        }
        // A null argument map is treated as empty, so the required parameters are reported as
        // missing.
        Map<String, Object> effectiveArgs = args != null ? args : new LinkedHashMap<>();

        List<String> missing = findMissingRequired(skill, effectiveArgs);
        if (!missing.isEmpty()) {
            log.warn("[SkillRegistry] Skill {} missing required arguments: {}", name, missing);
            Map<String, Object> result = failure("缺少必需参数: " + String.join(", ", missing));
            result.put("missingParameters", missing);
            return result;
        }

        SkillResult skillResult;
        try {
            skillResult = skill.execute(effectiveArgs, context);
        } catch (Exception e) {
            log.error("[SkillRegistry] Skill {} failed: {}", name, e.getMessage(), e);
            // The exception message becomes the error. When the message is null, the simple class
            // name is used instead, e.g. "IllegalStateException".
            return failure(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        if (skillResult == null) {
            return failure("工具 " + name + " 未返回结果");
        }

        Map<String, Object> result = new LinkedHashMap<>();
        // The data goes in first, so success, error and artifactPath override any keys of the same
        // name in it. Only message uses putIfAbsent, so a message key in the data wins.
        if (skillResult.getData() != null) {
            result.putAll(skillResult.getData());
        }
        result.put("success", skillResult.isSuccess());
        if (skillResult.isSuccess()) {
            if (skillResult.getMessage() != null) {
                result.putIfAbsent("message", skillResult.getMessage());
            }
        } else {
            // A failed result without error text still gets a generic error, so error is always
            // present when success is false.
            result.put("error", skillResult.getError() != null ? skillResult.getError() : "执行失败");
        }
        if (skillResult.getArtifactPath() != null) {
            result.put("artifactPath", skillResult.getArtifactPath());
        }
        return result;
    }

    /**
     * A required argument counts as missing when it is absent, null, blank text or an empty list.
     */
    private List<String> findMissingRequired(Skill skill, Map<String, Object> args) {
        List<String> missing = new ArrayList<>();
        SkillParameter[] params = skill.getParameters();
        if (params == null) {
            return missing;
        }
        for (SkillParameter param : params) {
            if (param == null || !param.isRequired()) {
                continue;
            }
            Object value = args.get(param.getName());
            // False, 0, an empty map and an empty array all count as present. Only null,
            // whitespace-only text and an empty collection count as missing.
            boolean absent = value == null
                    || (value instanceof String s && s.isBlank())
                    || (value instanceof Collection<?> c && c.isEmpty());
            if (absent) {
                missing.add(param.getName());
            }
        }
        return missing;
    }

    private static Map<String, Object> failure(String error) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("error", error);
        return result;
    }

    /**
     * Every skill in OpenAI tool format: {"type":"function","function":{name, description,
     * parameters}} with a JSON Schema object for the parameters.
     */
    public List<Map<String, Object>> getSkillDefinitions() {
        List<Skill> snapshot;
        // Only the copy of the skill list is made under the lock. The schemas are built from this
        // snapshot afterwards, so concurrent register calls cannot disturb the loop.
        synchronized (this) {
            ensureRegistered();
            snapshot = new ArrayList<>(skills.values());
        }
        List<Map<String, Object>> definitions = new ArrayList<>();
        for (Skill skill : snapshot) {
            Map<String, Object> properties = new LinkedHashMap<>();
            List<String> required = new ArrayList<>();
            SkillParameter[] params = skill.getParameters();
            if (params != null) {
                for (SkillParameter param : params) {
                    Map<String, Object> prop = new LinkedHashMap<>();
                    prop.put("type", param.getType());
                    prop.put("description", param.getDescription());
                    // Only enumerations add the enum key, because other parameters carry an empty
                    // list.
                    if (param.getEnumValues() != null && !param.getEnumValues().isEmpty()) {
                        prop.put("enum", param.getEnumValues());
                    }
                    properties.put(param.getName(), prop);
                    if (param.isRequired()) {
                        required.add(param.getName());
                    }
                }
            }
            Map<String, Object> parameters = new LinkedHashMap<>();
            parameters.put("type", "object");
            parameters.put("properties", properties);
            // The required key is left out when no parameter is required, rather than sent as an
            // empty array.
            if (!required.isEmpty()) {
                parameters.put("required", required);
            }

            Map<String, Object> function = new LinkedHashMap<>();
            function.put("name", skill.getName());
            function.put("description", skill.getDescription());
            function.put("parameters", parameters);

            Map<String, Object> definition = new LinkedHashMap<>();
            definition.put("type", "function");
            definition.put("function", function);
            definitions.add(definition);
        }
        return definitions;
    }
}
