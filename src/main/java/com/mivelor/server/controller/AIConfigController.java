/*
 * Exposes REST endpoints under /api/v1/ai-config for the basic AI connection settings and for the
 * agent's advanced tuning values. Basic settings go through AIConfigService: a read returns the
 * latest stored AIConfig, and a save builds an entity from the DTO and echoes back what the
 * service returned. Advanced settings are read from and written to the shared AgentAdvancedConfig
 * bean. An advanced save fills each missing field with a default, then reads every value back so
 * the reply shows what the bean now holds. Every endpoint wraps its result in ApiResponse.ok with
 * HTTP 200.
 */
package com.mivelor.server.controller;

import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.dto.AIAdvancedConfigDTO;
import com.mivelor.server.dto.AIConfigDTO;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.entity.AIConfig;
import com.mivelor.server.service.AIConfigService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/ai-config")
public class AIConfigController {

    private final AIConfigService aiConfigService;
    private final AgentAdvancedConfig agentAdvancedConfig;

    public AIConfigController(AIConfigService aiConfigService, AgentAdvancedConfig agentAdvancedConfig) {
        this.aiConfigService = aiConfigService;
        this.agentAdvancedConfig = agentAdvancedConfig;
    }

    @GetMapping
    public ResponseEntity<ApiResponse<AIConfigDTO>> getAIConfig() {
        AIConfig config = aiConfigService.getLatestConfig();
        // When nothing has been saved yet, the endpoint still answers 200 with a null payload
        // instead of an error, so clients must treat a null data field as "not configured".
        if (config == null) {
            return ResponseEntity.ok(ApiResponse.ok(null));
        }
        // The reply carries the same three fields the POST accepts, taken from the entity's URL,
        // key and model name.
        AIConfigDTO dto = new AIConfigDTO(
                config.getApiUrl(),
                config.getApiKey(),
                config.getModelName()
        );
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    @PostMapping
    public ResponseEntity<ApiResponse<AIConfigDTO>> saveAIConfig(@RequestBody AIConfigDTO configDTO) {
        AIConfig config = new AIConfig(
                configDTO.getApiUrl(),
                configDTO.getApiKey(),
                configDTO.getModel()
        );
        // The response is built from the entity the service returns, not from the request, so any
        // value the service changes while saving is what the client sees.
        AIConfig savedConfig = aiConfigService.saveConfig(config);
        AIConfigDTO responseDTO = new AIConfigDTO(
                savedConfig.getApiUrl(),
                savedConfig.getApiKey(),
                savedConfig.getModelName()
        );
        return ResponseEntity.ok(ApiResponse.ok(responseDTO));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<ApiResponse<Void>> deleteAIConfig(@PathVariable Long id) {
        // The id comes from the URL path. The reply is 200 with a null payload once deleteConfig
        // returns, and any exception it throws propagates out of this method.
        aiConfigService.deleteConfig(id);
        return ResponseEntity.ok(ApiResponse.ok(null));
    }

    // ── Advanced Config ──

    @GetMapping("/advanced")
    public ResponseEntity<ApiResponse<AIAdvancedConfigDTO>> getAdvancedConfig() {
        // Uses the same nine getters, in the same order, as the read-back in saveAdvancedConfig,
        // so adding a setting means changing both places and the DTO constructor.
        AIAdvancedConfigDTO dto = new AIAdvancedConfigDTO(
                agentAdvancedConfig.getContextLength(),
                agentAdvancedConfig.getMaxSteps(),
                agentAdvancedConfig.getTemperature(),
                agentAdvancedConfig.getStepTimeout(),
                agentAdvancedConfig.getMaxParallelTools(),
                agentAdvancedConfig.getSessionHistorySize(),
                agentAdvancedConfig.getReasoningProfile(),
                agentAdvancedConfig.getFixedReasoningDepth(),
                agentAdvancedConfig.getReasoningCapabilityMode()
        );
        return ResponseEntity.ok(ApiResponse.ok(dto));
    }

    @PostMapping("/advanced")
    public ResponseEntity<ApiResponse<AIAdvancedConfigDTO>> saveAdvancedConfig(@RequestBody AIAdvancedConfigDTO dto) {
        // Null request fields fall back to defaults. For example, a body of only {"maxSteps": 10}
        // saves contextLength 120, maxSteps 10, temperature 0.7, stepTimeout 120, maxParallelTools
        // 4, sessionHistorySize 5, and "auto" for both mode strings. fixedReasoningDepth has no
        // default and is passed through exactly as sent, null included.
        agentAdvancedConfig.save(
                dto.getContextLength() != null ? dto.getContextLength() : 120,
                dto.getMaxSteps() != null ? dto.getMaxSteps() : 30,
                dto.getTemperature() != null ? dto.getTemperature() : 0.7,
                dto.getStepTimeout() != null ? dto.getStepTimeout() : 120,
                dto.getMaxParallelTools() != null ? dto.getMaxParallelTools() : 4,
                dto.getSessionHistorySize() != null ? dto.getSessionHistorySize() : 5,
                dto.getReasoningProfile() != null ? dto.getReasoningProfile() : "auto",
                dto.getFixedReasoningDepth(),
                dto.getReasoningCapabilityMode() != null ? dto.getReasoningCapabilityMode() : "auto"
        );
        // 回读保存后的值
        AIAdvancedConfigDTO saved = new AIAdvancedConfigDTO(
                agentAdvancedConfig.getContextLength(),
                agentAdvancedConfig.getMaxSteps(),
                agentAdvancedConfig.getTemperature(),
                agentAdvancedConfig.getStepTimeout(),
                agentAdvancedConfig.getMaxParallelTools(),
                agentAdvancedConfig.getSessionHistorySize(),
                agentAdvancedConfig.getReasoningProfile(),
                agentAdvancedConfig.getFixedReasoningDepth(),
                agentAdvancedConfig.getReasoningCapabilityMode()
        );
        // Returns the values read back after the save, not the request body, so the client sees
        // what the bean actually holds.
        return ResponseEntity.ok(ApiResponse.ok(saved));
    }
}
