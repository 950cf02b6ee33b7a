/*
 * Registers the single LLMClient bean: an OpenAICompatibleClient built from the AI config service
 * and advanced agent settings, wrapped in a FailoverLLMClient so injected callers receive the
 * wrapper rather than the base client.
 */
package com.mivelor.server.agent.config;

import com.mivelor.server.agent.llm.FailoverLLMClient;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.llm.OpenAICompatibleClient;
import com.mivelor.server.service.AIConfigService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AgentConfig {

    @Bean
    public LLMClient llmClient(AIConfigService aiConfigService,
                               AgentAdvancedConfig advancedConfig) {
        LLMClient baseClient = new OpenAICompatibleClient(aiConfigService, advancedConfig);
        return new FailoverLLMClient(baseClient);
    }
}
