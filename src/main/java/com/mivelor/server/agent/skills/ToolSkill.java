/*
 * Wraps a caller-supplied function as a Skill: the function turns an argument map and AgentContext
 * into a result map. execute passes that map through ensureV2 and maps it to a SkillResult success
 * or failure. Failure text comes from "error", or, when that is a Boolean, from "errorMessage"
 * then "sqlFixSuggestion". Required capabilities are fixed at construction.
 */
package com.mivelor.server.agent.skills;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.contract.ToolCapability;
import com.mivelor.server.agent.dto.AgentToolResponseV2;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * 基于工具执行的技能
 */
public class ToolSkill implements Skill {
    
    private final String name;
    private final String description;
    private final SkillParameter[] parameters;
    private final BiFunction<Map<String, Object>, AgentContext, Map<String, Object>> executor;
    private final Set<ToolCapability> requiredCapabilities;

    public ToolSkill(String name, 
                     String description,
                     SkillParameter[] parameters,
                     BiFunction<Map<String, Object>, AgentContext, Map<String, Object>> executor) {
        // Defaults to no required capabilities.
        this(name, description, parameters, executor, Set.of());
    }

    public ToolSkill(String name, 
                     String description,
                     SkillParameter[] parameters,
                     BiFunction<Map<String, Object>, AgentContext, Map<String, Object>> executor,
                     Set<ToolCapability> requiredCapabilities) {
        this.name = name;
        this.description = description;
        this.parameters = parameters;
        this.executor = executor;
        // Null or empty input becomes the empty set, which also avoids EnumSet.copyOf throwing on
        // an empty non-EnumSet collection. Otherwise the set is copied, so later changes to the
        // caller's set are not seen.
        this.requiredCapabilities = requiredCapabilities == null || requiredCapabilities.isEmpty()
                ? Collections.emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(requiredCapabilities));
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getDescription() { return description; }

    @Override
    public SkillParameter[] getParameters() { return parameters; }

    @Override
    public Set<ToolCapability> getRequiredCapabilities() { return requiredCapabilities; }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        try {
            // A null executor result becomes an empty map, so success is absent and the call fails
            // with the default text.
            Map<String, Object> result = ensureV2(executor.apply(args, context));
            // A non-Boolean "success" value throws ClassCastException here, which the catch below
            // turns into a failure.
            Boolean success = (Boolean) result.get("success");
            if (Boolean.TRUE.equals(success)) {
                return SkillResult.success((String) result.getOrDefault("message", "执行成功"), result);
            }
            Object errorObj = result.get("error");
            String errorStr;
            if (errorObj instanceof String) {
                errorStr = (String) errorObj;
            } else if (errorObj instanceof Boolean) {
                // With error=true, errorMessage absent and sqlFixSuggestion="add index", the
                // failure text is "add index".
                errorStr = (String) result.get("errorMessage");
                if (errorStr == null) {
                    errorStr = (String) result.get("sqlFixSuggestion");
                }
            } else {
                errorStr = errorObj != null ? errorObj.toString() : "执行失败";
            }
            SkillResult skillResult = SkillResult.failure(errorStr != null ? errorStr : "执行失败");
            // The full map stays attached on failure so callers can still read its details.
            skillResult.setData(result);
            return skillResult;
        } catch (Exception e) {
            // Any exception, including one thrown by the executor, becomes a failure carrying its
            // message, which may be null.
            return SkillResult.failure(e.getMessage());
        }
    }

    /**
     * 确保返回的 Map 包含 V2 结构化 response 字段（rawResult），缺失时自动封装。
     */
    private static Map<String, Object> ensureV2(Map<String, Object> result) {
        if (result == null) return new LinkedHashMap<>();
        // A map that already has rawResult passes through untouched, so wrapping happens at most
        // once.
        if (result.containsKey("rawResult")) return result;

        boolean success = Boolean.TRUE.equals(result.get("success"));
        String summary = null;
        String error = null;

        if (success) {
            Object msg = result.get("message");
            if (msg != null) summary = String.valueOf(msg);
        } else {
            Object errObj = result.get("error");
            if (errObj instanceof String s) {
                error = s;
            } else {
                // Unlike execute, instanceof checks here skip non-String values instead of
                // throwing. An error of true with neither key present yields "true".
                if (result.get("errorMessage") instanceof String em) error = em;
                if (error == null && result.get("sqlFixSuggestion") instanceof String sfs) error = sfs;
                if (error == null) error = errObj != null ? String.valueOf(errObj) : "操作失败";
            }
        }

        var v2 = success
                ? AgentToolResponseV2.success(summary, result)
                : AgentToolResponseV2.failure(error, result);
        // The rebuilt map replaces the executor's original map.
        return v2.toMap();
    }
}
