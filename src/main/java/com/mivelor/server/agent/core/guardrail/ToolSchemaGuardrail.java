/*
 * Validates a tool call's arguments against its schema before execution. A failed validation
 * blocks the call, and a successful one passes. This class sends its own events through its
 * optional emitter, separate from the pipeline's "guardrail_verdict" event. A block can therefore
 * be reported twice: once as "tool_schema_validation_blocked" here and once by the pipeline.
 * Warnings never block and are reported only as an event.
 */
package com.mivelor.server.agent.core.guardrail;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.AgentEventEmitter;
import com.mivelor.server.agent.core.ReActResult;
import com.mivelor.server.agent.core.ToolSchemaValidator;
import com.mivelor.server.agent.core.TurnState;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具 Schema 严格校验
 */
public class ToolSchemaGuardrail implements Guardrail {

    private static final Logger log = LoggerFactory.getLogger(ToolSchemaGuardrail.class);

    private final ToolSchemaValidator toolSchemaValidator;
    /**
     * Set after construction and may be left unset. It is passed as it is to
     * AgentEventEmitter.emit.
     */
    private Consumer<Map<String, Object>> eventEmitter;

    public ToolSchemaGuardrail(ToolSchemaValidator toolSchemaValidator) {
        this.toolSchemaValidator = toolSchemaValidator;
    }

    public void setEventEmitter(Consumer<Map<String, Object>> eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    @Override
    public String name() {
        return "tool_schema_validation";
    }

    @Override
    public GuardrailPhase phase() {
        return GuardrailPhase.PRE_EXECUTION;
    }

    @Override
    public GuardrailResult check(ReActResult.Action action, AgentContext context, TurnState turnState) {
        // A null context does not skip the check, because validation needs only the action.
        if (action == null || toolSchemaValidator == null) {
            return GuardrailResult.pass();
        }

        // Null arguments are replaced with an empty map, so the validator always receives a map.
        ToolSchemaValidator.ValidationResult schemaResult = toolSchemaValidator.validate(
                action.getTool(),
                action.getArgs() != null ? action.getArgs() : new HashMap<>());
        if (!schemaResult.isPass()) {
            String errorMsg = schemaResult.getBlockReason();
            log.warn("[Guardrail] Tool schema validation blocked: tool={}, error={}",
                    action.getTool(), errorMsg);
            // The event map and the block metadata are built separately, so the block result does
            // not share a map with the emitted event.
            Map<String, Object> blockedEvent = new HashMap<>();
            blockedEvent.put("tool", action.getTool());
            blockedEvent.put("error", errorMsg);
            AgentEventEmitter.emit(eventEmitter, "tool_schema_validation_blocked", blockedEvent);

            // HashMap accepts nulls, so a null tool name or block reason still yields a block.
            Map<String, Object> blockMeta = new HashMap<>();
            blockMeta.put("guardBlocked", true);
            blockMeta.put("blockType", "tool_schema_validation");
            blockMeta.put("tool", action.getTool());
            blockMeta.put("error", errorMsg);
            return GuardrailResult.block(
                    "工具参数校验阻塞: " + errorMsg,
                    "tool_schema_validation",
                    blockMeta);
        }

        // Warnings leave the verdict as PASS and are reported only through the emitter.
        if (schemaResult.hasWarnings()) {
            AgentEventEmitter.emit(eventEmitter, "tool_schema_validation_warning", Map.of(
                    "tool", action.getTool(),
                    "warnings", schemaResult.getWarnings()));
        }

        return GuardrailResult.pass();
    }
}
