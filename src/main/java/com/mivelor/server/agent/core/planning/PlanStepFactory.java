/*
 * Turns LLM plan text into step data: extractPlanStepsFromResponse reads the "steps" array of the
 * reply's JSON object, while parsePartialSteps and parseStepsFromArray recover single step objects
 * from text that need not be valid JSON as a whole. It also builds and copies
 * ExecutionPlan.PlanStep instances, keeps no state, and creates an ObjectMapper per parse.
 */
package com.mivelor.server.agent.core.planning;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.ExecutionPlan;
import com.mivelor.server.agent.core.plan.PlanStepSynchronizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PlanStepFactory {

    private static final Logger log = LoggerFactory.getLogger(PlanStepFactory.class);

    /**
     * 创建计划步骤
     * 
     * @param id 步骤ID
     * @param description 步骤描述
     * @param tool 工具名称
     * @return 计划步骤
     */
    public ExecutionPlan.PlanStep createPlanStep(String id, String description, String tool) {
        // Status and args are left unset.
        ExecutionPlan.PlanStep step = new ExecutionPlan.PlanStep();
        step.setId(id);
        step.setDescription(description);
        step.setTool(tool);
        return step;
    }

    /**
     * 克隆计划步骤（不复制 ID，参数表复制为新的 Map）
     * 
     * @param original 原始计划步骤
     * @param toolOverride 覆盖的工具名称（若为 null 则使用原工具）
     * @return 克隆后的新计划步骤实例
     */
    public ExecutionPlan.PlanStep clonePlanStep(ExecutionPlan.PlanStep original, String toolOverride) {
        // The id is not copied, so the caller must assign one; args becomes a new LinkedHashMap
        // keeping key order, but its values are shared with the original.
        ExecutionPlan.PlanStep clone = new ExecutionPlan.PlanStep();
        clone.setDescription(original.getDescription());
        clone.setTool(toolOverride != null ? toolOverride : original.getTool());
        clone.setStatus(original.getStatus());
        clone.setArgs(original.getArgs() != null ? new LinkedHashMap<>(original.getArgs()) : null);
        return clone;
    }

    /**
     * Finds the "steps" key, then the first '[' after it; without the key, the first '[' anywhere.
     * For {"steps":[{"description":"a","tool":"x"} the scan starts at '[' and yields one step.
     */
    public List<ExecutionPlan.PlanStep> parsePartialSteps(String partialResponse) {
        if (partialResponse == null || partialResponse.isBlank()) {
            return null;
        }
        try {
            int stepsStart = partialResponse.indexOf("\"steps\"");
            if (stepsStart < 0) {
                stepsStart = partialResponse.indexOf("[");
                if (stepsStart >= 0) {
                    String arrayContent = partialResponse.substring(stepsStart);
                    return parseStepsFromArray(arrayContent);
                }
                return null;
            }
            int arrayStart = partialResponse.indexOf("[", stepsStart);
            if (arrayStart < 0) return null;
            String arrayContent = partialResponse.substring(arrayStart);
            return parseStepsFromArray(arrayContent);
        } catch (Exception e) {
            log.debug("[PlanStepFactory] Failed to parse partial steps: {}", e.getMessage());
            return null;
        }
    }

    public List<ExecutionPlan.PlanStep> parseStepsFromArray(String arrayContent) {
        List<ExecutionPlan.PlanStep> steps = new ArrayList<>();
        // Matches only brace-free objects with "description" before "tool":
        // {"description":"Read","tool":"file"} matches, but reversed keys or a nested args object
        // do not.
        Pattern stepPattern = Pattern.compile("\\{[^{}]*\"description\"[^{}]*\"tool\"[^{}]*\\}", Pattern.DOTALL);
        Matcher matcher = stepPattern.matcher(arrayContent);
        // Counts only parsed steps, so ids stay step-1, step-2 even when a match fails, for
        // example on a non-string description.
        int stepNum = 1;
        while (matcher.find()) {
            try {
                String stepJson = matcher.group();
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> stepData = mapper.readValue(stepJson, Map.class);
                ExecutionPlan.PlanStep step = new ExecutionPlan.PlanStep();
                step.setId("step-" + stepNum);
                step.setDescription((String) stepData.get("description"));
                step.setTool(PlanStepSynchronizer.normalizePlanTool((String) stepData.get("tool")));
                steps.add(step);
                stepNum++;
            } catch (Exception e) {
                log.debug("[PlanStepFactory] Failed to parse step: {}", e.getMessage());
            }
        }
        // An empty result becomes null, matching the null that parsePartialSteps returns on
        // failure.
        return steps.isEmpty() ? null : steps;
    }

    public List<Map<String, Object>> extractPlanStepsFromResponse(String response) {
        try {
            String json = com.mivelor.server.agent.core.AgentUtils.extractJson(response);
            if (json == null) return null;
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> parsed = mapper.readValue(json, Map.class);
            // The cast checks only for a List, so a non-array "steps" throws and is caught as
            // null; element types are not checked.
            return (List<Map<String, Object>>) parsed.get("steps");
        } catch (Exception e) {
            log.warn("[PlanStepFactory] Failed to extract plan steps from response: {}", e.getMessage());
            return null;
        }
    }
}
