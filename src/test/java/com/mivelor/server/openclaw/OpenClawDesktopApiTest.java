/*
 * Exercises the OpenClaw desktop endpoints against a shell-script CLI: detection, plugin install,
 * reinstall and uninstall, gateway connection check, health probe and dashboard. Before each test,
 * a wrapper in a fresh temp home's .local/bin runs the script from stubs/openclaw, and the
 * user.home and maxquery.app.resources system properties are switched to the temp home and the
 * resources folder. After each test both properties are restored and the temp tree is deleted. The
 * connection and health tests also bind a small HTTP server on port 8899 for the length of one
 * call.
 */
package com.mivelor.server.openclaw;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.mivelor.server.TestDataDir;
import com.sun.net.httpserver.HttpServer;

/**
 * The service finds the CLI stand-in (stubs/openclaw/openclaw) in ~/.local/bin, with user.home
 * pointed at a temp dir, and the blank plugin placeholder through the system property
 * maxquery.app.resources. The stand-in's state goes to a temp dir of its own.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OpenClawDesktopApiTest extends TestDataDir {

    private static final String BASE = "/api/openclaw/desktop";

    @Autowired
    TestRestTemplate rest;

    private Path home;
    private Path state;
    /**
     * The values from before the test, put back in restore. setProperty returns the previous
     * value, which is null when the property was unset.
     */
    private String savedHome;
    private String savedResources;

    @BeforeEach
    void useStandIn() throws IOException {
        // A new temp home per test, so plugin state from one test never reaches the next.
        home = Files.createTempDirectory("openclaw-home");
        state = home.resolve("state");
        Path bin = Files.createDirectories(home.resolve(".local/bin"));
        Path wrapper = bin.resolve("openclaw");
        // The state dir and the script path are fixed into the wrapper in single quotes. Every
        // argument is passed on unchanged with "$@", so the service runs the script as if it were
        // the installed CLI.
        Files.writeString(wrapper, "#!/bin/sh\nOPENCLAW_STATE_DIR='" + state + "' exec '"
                + Paths.get("stubs/openclaw/openclaw").toAbsolutePath() + "' \"$@\"\n");
        // The service runs the wrapper directly, so it needs the execute bits. This call throws
        // UnsupportedOperationException on file systems without POSIX attributes.
        Files.setPosixFilePermissions(wrapper, PosixFilePermissions.fromString("rwxr-xr-x"));
        savedHome = System.setProperty("user.home", home.toString());
        savedResources = System.setProperty("maxquery.app.resources", Paths.get("stubs/openclaw/resources").toAbsolutePath().toString());
    }

    @AfterEach
    void restore() throws IOException {
        System.setProperty("user.home", savedHome);
        // The resources property is usually unset before the test, so it is cleared:
        // System.setProperty refuses a null value.
        if (savedResources == null) System.clearProperty("maxquery.app.resources");
        else System.setProperty("maxquery.app.resources", savedResources);
        try (Stream<Path> files = Files.walk(home)) {
            // Reverse path order deletes children before their directories; failed deletes are
            // ignored.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    void detectsCliVersionAndBundledArchive() {
        Map<?, ?> body = rest.getForObject(BASE + "/installation", Map.class);
        assertThat(field(body, "cli", "state")).isEqualTo("healthy");
        // The detail is the version string the CLI reports.
        assertThat(field(body, "cli", "detail")).isEqualTo("2026.1.0-stub");
        assertThat(field(body, "plugin", "state")).isEqualTo("missing");
        assertThat((String) body.get("pluginArchive")).endsWith("maxcompute-openclaw-maxquery.tgz");
    }

    @Test
    void installsReinstallsAndUninstallsPlugin() {
        Map<?, ?> installed = rest.postForObject(BASE + "/installation", null, Map.class);
        assertThat(field(installed, "plugin", "state")).isEqualTo("enabled");
        // Installing configures the plugin with the bridge base URL on port 8899.
        assertThat(installed.get("configuredBaseUrl")).isEqualTo("http://127.0.0.1:8899");

        // A second plain install is refused with 400 because the plugin already exists; reinstall
        // true replaces it instead.
        ResponseEntity<Map> again = rest.postForEntity(BASE + "/installation", null, Map.class);
        assertThat(again.getStatusCode().value()).isEqualTo(400);
        assertThat((String) again.getBody().get("error")).contains("already exists");

        Map<?, ?> reinstalled = rest.postForObject(BASE + "/installation", Map.of("reinstall", true), Map.class);
        assertThat(field(reinstalled, "plugin", "state")).isEqualTo("enabled");

        Map<?, ?> removed = rest.exchange(BASE + "/installation", HttpMethod.DELETE, HttpEntity.EMPTY, Map.class).getBody();
        assertThat(field(removed, "plugin", "state")).isEqualTo("missing");
        // Uninstalling also clears the configured base URL.
        assertThat(removed.get("configuredBaseUrl")).isNull();
    }

    @Test
    void connectionCheckGoesThroughGatewayAndPluginToBridge() throws IOException {
        rest.postForObject(BASE + "/installation", null, Map.class);
        // The check goes from the CLI's gateway through the plugin to the bridge, so something
        // must be listening on port 8899 during the call.
        Map<?, ?> body = withBridgeOn8899(() -> rest.getForObject(BASE + "/connection", Map.class));
        assertThat(field(body, "gateway", "state")).isEqualTo("healthy");
        assertThat(field(body, "connection", "state")).isEqualTo("healthy");
    }

    @Test
    void healthProbeReachesBridge() throws IOException {
        Map<?, ?> body = withBridgeOn8899(() -> rest.getForObject(BASE + "/health", Map.class));
        assertThat(body.get("endpoint")).isEqualTo("http://127.0.0.1:8899/api/v1/health");
        assertThat(field(body, "health", "state")).isEqualTo("healthy");
    }

    @Test
    void opensDashboard() {
        Map<?, ?> body = rest.postForObject(BASE + "/dashboard", null, Map.class);
        assertThat(body.get("opened")).isEqualTo(true);
        // The script leaves dashboard.log in its state dir when it opens the dashboard, so the
        // file shows that the CLI was really invoked.
        assertThat(state.resolve("dashboard.log")).exists();
    }

    @Test
    void withoutCliDetectReportsMissingAndInstallRefuses() throws IOException {
        // Moves user.home to an empty folder, so no .local/bin/openclaw is found. restore still
        // resets the property, and the folder sits under home, so it is deleted too.
        System.setProperty("user.home", Files.createDirectories(home.resolve("empty")).toString());
        Map<?, ?> body = rest.getForObject(BASE + "/installation", Map.class);
        assertThat(field(body, "cli", "state")).isEqualTo("missing");
        assertThat(field(body, "plugin", "state")).isEqualTo("missing");

        ResponseEntity<Map> install = rest.postForEntity(BASE + "/installation", null, Map.class);
        assertThat(install.getStatusCode().value()).isEqualTo(400);
        assertThat((String) install.getBody().get("error")).startsWith("OpenClaw CLI is unavailable: OpenClaw CLI was not found.");
    }

    /**
     * Reads one key of a nested check object, such as cli.state; a missing check object fails the
     * test with a NullPointerException.
     */
    private static Object field(Map<?, ?> body, String check, String key) {
        return ((Map<?, ?>) body.get(check)).get(key);
    }

    /**
     * The service probes the fixed bridge address 127.0.0.1:8899; for the call, that port forwards
     * to this test app's own health endpoint.
     */
    private <T> T withBridgeOn8899(java.util.function.Supplier<T> call) throws IOException {
        HttpServer bridge;
        try {
            // Binding throws BindException when another process holds the port.
            bridge = HttpServer.create(new InetSocketAddress("127.0.0.1", 8899), 0);
        } catch (BindException e) {
            // abort throws, so the test is reported as skipped rather than failed; the return only
            // satisfies the compiler.
            Assumptions.abort("port 8899 is in use");
            return null;
        }
        bridge.createContext("/api/v1/health", exchange -> {
            // Each request is answered with the status of this app's own /api/v1/health, and the
            // -1 length sends no body.
            exchange.sendResponseHeaders(rest.getForEntity("/api/v1/health", String.class).getStatusCode().value(), -1);
            exchange.close();
        });
        bridge.start();
        try {
            return call.get();
        } finally {
            // Stopping with no delay frees the port at once, so the next test can bind it again.
            bridge.stop(0);
        }
    }
}
