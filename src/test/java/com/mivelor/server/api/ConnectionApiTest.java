/*
 * Covers the connection REST endpoints and ConnectionService: testing credentials, creating,
 * disconnecting, reconnecting and deleting a connection, refusing empty fields, restoring saved
 * rows, and going through the AK_SK auth provider. State is read back from the connection list,
 * and the service is asked directly for a connection's client to see which project it is bound to.
 */
package com.mivelor.server.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StandIns;
import com.mivelor.server.repository.ConnectionRepository;
import com.mivelor.server.service.ConnectionService;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;

/** Connections to the MaxCompute stand-in: plain and through the AK_SK auth provider. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ConnectionApiTest extends StandInApi {

    @Autowired
    ConnectionService connectionService;

    @Autowired
    ConnectionRepository connectionRepository;

    /** The connected flag of the listed connection, or null when it is not listed. */
    private Object connected(String id) {
        // Casts each listed entry to a map and picks the one whose id matches. A missing entry
        // yields null, which the delete check relies on.
        return list(rest.getForObject("/api/v1/connections", Map.class)).stream().map(Map.class::cast)
                .filter(c -> id.equals(c.get("id"))).findFirst().map(c -> c.get("connected")).orElse(null);
    }

    @Test
    void connectionIsTestedCreatedDisconnectedReconnectedAndDeleted() {
        // akSk builds the credential body for conn_p; the test call reports the project's status.
        Map<?, ?> project = data(rest.postForObject("/api/v1/connections/test", akSk("conn_p"), Map.class));
        assertThat(project.get("status")).isEqualTo("AVAILABLE");
        assertThat(data(rest.getForObject("/api/v1/connections/ready", Map.class)).get("ready")).isEqualTo(true);

        String id = connect("c-life", "conn_p");
        assertThat(connected(id)).isEqualTo(true);
        rest.postForObject("/api/v1/connections/" + id + "/disconnect", null, Map.class);
        assertThat(connected(id)).isEqualTo(false);
        // Reconnect answers with the connection, now marked as connected.
        assertThat(data(rest.postForObject("/api/v1/connections/" + id + "/reconnect", null, Map.class)).get("connected")).isEqualTo(true);
        rest.delete("/api/v1/connections/" + id);
        // After delete the connection is gone from the list, not merely marked as disconnected.
        assertThat(connected(id)).isNull();
    }

    @Test
    void createWithEmptyNameOrEndpointIsRefused() {
        // The body is copied into a HashMap so the two fields can be overwritten with empty
        // strings.
        Map<String, Object> body = new HashMap<>(akSk("conn_p"));
        body.put("name", "");
        body.put("endpoint", "");
        assertThat(rest.postForEntity("/api/v1/connections", body, Map.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void savedConnectionsAreRestoredAtStart() throws Exception {
        // The row is written straight to the repository, bypassing the API, with connected already
        // set, so only the start-up restore can turn it into a live client.
        ConnectionRepository.ConnectionEntity saved = new ConnectionRepository.ConnectionEntity();
        saved.setId("restored-1");
        saved.setName("restored");
        saved.setEndpoint(StandIns.maxCompute().endpoint());
        saved.setProject("conn_p");
        saved.setAccessKeyId("stand-in-key-id");
        saved.setAccessKeySecret("stand-in-key-secret");
        saved.setConnected(true);
        connectionRepository.save(saved);

        // Loading runs asynchronously, so the loop polls up to 50 times at 100 ms, about five
        // seconds, until the id appears. If it never appears, the assertion below fails.
        connectionService.loadSavedConnectionsAsync();
        for (int i = 0; i < 50 && !connectionService.getAllConnections().containsKey("restored-1"); i++) {
            Thread.sleep(100);
        }
        assertThat(connectionService.getClient("restored-1").getDefaultProject()).isEqualTo("conn_p");
    }

    @Test
    void connectionIsTestedAndCreatedThroughTheAkSkProvider() {
        Map<String, Object> test = Map.of("authType", "AK_SK", "formData", akSk("conn_q"));
        // The provider takes the credentials nested under formData and answers the test with the
        // project name.
        assertThat(data(rest.postForObject("/api/v1/connections/auth/test", test, Map.class)).get("name")).isEqualTo("conn_q");

        Map<String, Object> create = Map.of("name", "via-provider", "authType", "AK_SK", "formData", akSk("conn_q"));
        // The new id is read from the response data and used to fetch the client bound to conn_q.
        String id = (String) data(rest.postForObject("/api/v1/connections/auth", create, Map.class)).get("id");
        assertThat(connectionService.getClient(id).getDefaultProject()).isEqualTo("conn_q");
    }
}
