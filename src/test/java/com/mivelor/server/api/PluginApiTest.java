/*
 * Checks the plugin endpoints: listing the auth providers and their config schemas, the plugin
 * list and directory, and running a provider action. Unknown provider ids give a 404 for a schema
 * lookup but a success flag of false for an action.
 */
package com.mivelor.server.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.TestDataDir;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

/** Installed plugins, auth providers and provider actions. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PluginApiTest extends TestDataDir {

    @Autowired
    TestRestTemplate rest;

    @Test
    void authProvidersAndTheirSchemaAreListed() {
        // The AK_SK provider is expected first in the available list.
        List<?> available = rest.getForObject("/api/plugins/auth-providers", List.class);
        Map<?, ?> akSk = (Map<?, ?>) available.get(0);
        assertThat(akSk.get("id")).isEqualTo("AK_SK");
        // The /all listing must have as many providers as the available listing here.
        assertThat(rest.getForObject("/api/plugins/auth-providers/all", List.class)).hasSameSizeAs(available);
        assertThat(rest.getForObject("/api/plugins/auth-providers/AK_SK/schema", Map.class).get("fields")).isNotNull();
        // TestRestTemplate returns error statuses rather than throwing, so the 404 can be read
        // from the response entity.
        assertThat(rest.getForEntity("/api/plugins/auth-providers/NOPE/schema", Map.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void pluginsDirectoryAndActions() {
        assertThat(rest.getForObject("/api/plugins", List.class)).isNotNull();
        // The plugin directory reported by the server lies under a .maxquery/plugins path.
        assertThat((String) rest.getForObject("/api/plugins/directory", Map.class).get("path")).endsWith(".maxquery/plugins");
        // Actions report their outcome in the body's success flag, not through the HTTP status.
        assertThat(rest.postForObject("/api/plugins/auth-providers/AK_SK/actions/refresh", Map.of(), Map.class).get("success")).isEqualTo(true);
        assertThat(rest.postForObject("/api/plugins/auth-providers/NOPE/actions/refresh", Map.of(), Map.class).get("success")).isEqualTo(false);
    }
}
