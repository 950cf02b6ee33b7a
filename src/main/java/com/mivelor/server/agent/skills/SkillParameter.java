/*
 * An immutable description of one skill argument, created only through the string, bool and
 * enumeration factories. The factories fix the JSON Schema type and attach any allowed values.
 * SkillRegistry reads these objects to find missing required arguments and to build tool
 * definitions.
 */
package com.mivelor.server.agent.skills;

import java.util.List;

/**
 * 技能参数定义。type 为 JSON Schema 类型名（string / boolean），枚举参数是带取值列表的 string。
 */
public class SkillParameter {

    private final String name;
    private final String type;
    private final String description;
    private final boolean required;
    private final List<String> enumValues;

    private SkillParameter(String name, String type, String description, boolean required, List<String> enumValues) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.required = required;
        // The values are copied into an unmodifiable list, so later changes to the caller's list
        // do not reach this definition. List.copyOf throws on a null element.
        this.enumValues = enumValues != null ? List.copyOf(enumValues) : List.of();
    }

    public static SkillParameter string(String name, String description, boolean required) {
        return new SkillParameter(name, "string", description, required, null);
    }

    public static SkillParameter bool(String name, String description, boolean required) {
        return new SkillParameter(name, "boolean", description, required, null);
    }

    /**
     * An enumeration still has type string. Only its non-empty value list sets it apart when tool
     * definitions are built.
     */
    public static SkillParameter enumeration(String name, String description, boolean required, List<String> values) {
        return new SkillParameter(name, "string", description, required, values);
    }

    public String getName() { return name; }
    public String getType() { return type; }
    public String getDescription() { return description; }
    public boolean isRequired() { return required; }
    /** Empty for parameters that are not enumerations. */
    public List<String> getEnumValues() { return enumValues; }
}
