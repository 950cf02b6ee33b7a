/*
 * Boots the whole application on a random port and checks that GET /api/v1/health answers with the
 * envelope: success true, and a data object whose status is "ok" and whose workspace reports
 * writable, that workspace lying in the temporary data directory TestDataDir supplies.
 */
package com.mivelor.server;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HealthApiTest extends TestDataDir {

    @Autowired
    TestRestTemplate rest;

    @Test
    void healthAnswersWithTheEnvelope() {
        Map<?, ?> body = rest.getForObject("/api/v1/health", Map.class);
        assertThat(body.get("success")).isEqualTo(true);
        Map<?, ?> data = (Map<?, ?>) body.get("data");
        assertThat(data.get("status")).isEqualTo("ok");
        assertThat(((Map<?, ?>) data.get("workspace")).get("writable")).isEqualTo(true);
    }
}
