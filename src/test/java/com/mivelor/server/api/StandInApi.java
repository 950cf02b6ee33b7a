/*
 * Base class for the API tests that need a connection to the MaxCompute endpoint from StandIns.
 * Subclasses create a connection with connect and then send every request through call, which adds
 * the X-Connection-Id header; data and list unwrap the "data" member of the response envelope.
 */
package com.mivelor.server.api;

import com.mivelor.server.StandIns;
import com.mivelor.server.TestDataDir;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** HTTP helpers for the tests that work against the MaxCompute stand-in. */
abstract class StandInApi extends TestDataDir {

    @Autowired
    TestRestTemplate rest;

    /**
     * Connection body with fixed credentials for the given default project.
     */
    static Map<String, Object> akSk(String project) {
        return Map.of("endpoint", StandIns.maxCompute().endpoint(), "project", project,
                "accessKeyId", "stand-in-key-id", "accessKeySecret", "stand-in-key-secret");
    }

    /** Creates a connection with the given default project and returns its id. */
    String connect(String name, String project) {
        // Copied into a HashMap because the map from akSk is immutable and "name" must be added.
        Map<String, Object> body = new java.util.HashMap<>(akSk(project));
        body.put("name", name);
        return (String) data(rest.postForObject("/api/v1/connections", body, Map.class)).get("id");
    }

    /**
     * TestRestTemplate returns error responses as bodies instead of throwing, so callers can read
     * failure messages from the result.
     */
    Map<?, ?> call(HttpMethod method, String url, String connectionId, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Connection-Id", connectionId);
        return rest.exchange(url, method, new HttpEntity<>(body, headers), Map.class).getBody();
    }

    Map<?, ?> get(String url, String connectionId) {
        return call(HttpMethod.GET, url, connectionId, null);
    }

    /** Runs SQL through /execute-async and returns the envelope. */
    Map<?, ?> run(String connectionId, String sql, String project) {
        // A HashMap rather than Map.of because project may be null, which Map.of rejects; a null
        // project leaves the choice to the server.
        Map<String, Object> body = new java.util.HashMap<>();
        body.put("sql", sql);
        body.put("project", project);
        return call(HttpMethod.POST, "/api/v1/queries/execute-async", connectionId, body);
    }

    static Map<?, ?> data(Map<?, ?> envelope) {
        return (Map<?, ?>) envelope.get("data");
    }

    static List<?> list(Map<?, ?> envelope) {
        return (List<?>) envelope.get("data");
    }
}
