/*
 * Exercises the AI configuration REST endpoints end to end on a random port: saving model endpoint
 * settings, reading the active one, deleting every row, and saving and reading the advanced agent
 * settings. AIConfigService is injected next to the HTTP client to check what the endpoints stored
 * and how the saved API URL is normalized.
 */
package com.mivelor.server.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.TestDataDir;
import com.mivelor.server.entity.AIConfig;
import com.mivelor.server.service.AIConfigService;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Model endpoint settings and the agent's advanced settings. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AIConfigApiTest extends TestDataDir {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    AIConfigService aiConfigService;

    @Test
    @SuppressWarnings("unchecked")
    void configIsSavedReadListedAndDeleted() {
        // Two configs are posted so the read below shows which row is active. The second URL ends
        // in a slash.
        rest.postForObject("/api/v1/ai-config", Map.of("apiUrl", "http://127.0.0.1:1/v1", "apiKey", "sk-old", "model", "m0"), Map.class);
        rest.postForObject("/api/v1/ai-config", Map.of("apiUrl", "http://127.0.0.1:1/v1/", "apiKey", "sk-test", "model", "m1"), Map.class);

        // the newest row is the active one; the key comes back as stored
        Map<String, Object> read = (Map<String, Object>) rest.getForObject("/api/v1/ai-config", Map.class).get("data");
        assertThat(read).containsEntry("apiUrl", "http://127.0.0.1:1/v1/").containsEntry("apiKey", "sk-test").containsEntry("model", "m1");
        // Normalizing appends chat/completions to the stored base URL without doubling its
        // trailing slash.
        assertThat(aiConfigService.getActiveConfigSnapshot().normalizedApiUrl()).isEqualTo("http://127.0.0.1:1/v1/chat/completions");

        // Rows are deleted one by one through the endpoint, using the ids the service lists.
        for (AIConfig c : aiConfigService.getAllConfigs()) {
            rest.delete("/api/v1/ai-config/" + c.getId());
        }
        assertThat(aiConfigService.getAllConfigs()).isEmpty();
        // With no rows left, the read answers with null data.
        assertThat(rest.getForObject("/api/v1/ai-config", Map.class).get("data")).isNull();
    }

    @Test
    void advancedSettingsAreSavedAndReadBack() {
        // Only two fields are sent. The response is parsed into a plain Map, so 12 comes back as
        // an Integer.
        Map<?, ?> saved = (Map<?, ?>) rest.postForObject("/api/v1/ai-config/advanced", Map.of("maxSteps", 12, "temperature", 0.2), Map.class).get("data");
        assertThat(saved.get("maxSteps")).isEqualTo(12);
        // fields left out of the body are saved with their defaults
        assertThat(saved.get("contextLength")).isEqualTo(120);
        Map<?, ?> read = (Map<?, ?>) rest.getForObject("/api/v1/ai-config/advanced", Map.class).get("data");
        assertThat(read.get("temperature")).isEqualTo(0.2);
        // reasoningProfile was never sent, so its default, auto, is what is read back.
        assertThat(read.get("reasoningProfile")).isEqualTo("auto");
    }
}
