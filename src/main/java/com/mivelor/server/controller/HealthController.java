/*
 * Answers GET /api/v1/health with one snapshot built from three probes. The first runs SELECT 1
 * against the JDBC datasource, the second checks that the workspace root is a directory and is
 * writable, and the third reads the connection service's loaded flag. The database and workspace
 * probes each produce a ComponentStatus, and together they decide the overall status; the
 * connection flag is reported but does not affect it. Each probe catches its own exceptions, so a
 * failing component yields available=false with a detail text rather than failing the request. The
 * version comes from the package manifest and falls back to a configured property.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.workspace.WorkspaceService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1")
public class HealthController {

    private final JdbcTemplate jdbcTemplate;
    private final WorkspaceService workspaceService;
    private final ConnectionService connectionService;
    /**
     * Property value used when the package manifest carries no usable Implementation-Version.
     */
    private final String fallbackVersion;

    public HealthController(JdbcTemplate jdbcTemplate,
                            WorkspaceService workspaceService,
                            ConnectionService connectionService,
                            @Value("${maxquery.app.version:1.2.1}") String fallbackVersion) {
        this.jdbcTemplate = jdbcTemplate;
        this.workspaceService = workspaceService;
        this.connectionService = connectionService;
        this.fallbackVersion = fallbackVersion;
    }

    @GetMapping("/health")
    public ApiResponse<HealthStatus> health() {
        ComponentStatus db = checkDatabase();
        ComponentStatus workspace = checkWorkspace();
        boolean connectionsReady = connectionService.isConnectionsLoaded();

        // Connection readiness plays no part here: a reachable database with a read-only workspace
        // gives "degraded", while both components available gives "ok" even if connections are
        // still loading.
        String status = db.isAvailable() && workspace.isAvailable() ? "ok" : "degraded";
        HealthStatus data = new HealthStatus(
                status,
                resolveVersion(),
                System.currentTimeMillis(),
                db,
                workspace,
                connectionsReady
        );
        return ApiResponse.ok(data);
    }

    private ComponentStatus checkDatabase() {
        try {
            // queryForObject may return null, so the comparison with 1 on the next line unboxes
            // probe only after the null check.
            Integer probe = jdbcTemplate.queryForObject("SELECT 1", Integer.class);
            boolean available = probe != null && probe == 1;
            // Path and writable stay null here; only the workspace check fills them.
            return new ComponentStatus(
                    available,
                    available ? "SQLite datasource reachable." : "SQLite probe returned an unexpected result.",
                    null,
                    null
            );
        } catch (Exception e) {
            return new ComponentStatus(false, "SQLite check failed: " + safeMessage(e), null, null);
        }
    }

    private ComponentStatus checkWorkspace() {
        try {
            Path root = workspaceService.getWorkspaceRootPath();
            // A null root, or a path that is not an existing directory, counts as unavailable, and
            // writability is only tested when the directory exists.
            boolean available = root != null && Files.isDirectory(root);
            boolean writable = available && Files.isWritable(root);
            String detail;
            // Missing takes precedence over not writable, so a missing root reports only that it
            // is missing.
            if (!available) {
                detail = "Workspace root is missing.";
            } else if (!writable) {
                detail = "Workspace root is not writable.";
            } else {
                detail = "Workspace root is available.";
            }
            // Example: an existing read-only root gives available=false, the "not writable"
            // detail, its path string and writable=false; a null root gives a null path.
            return new ComponentStatus(available && writable, detail, root != null ? root.toString() : null, writable);
        } catch (Exception e) {
            // On an exception writable is false rather than null, unlike the database failure
            // case.
            return new ComponentStatus(false, "Workspace check failed: " + safeMessage(e), null, false);
        }
    }

    private String resolveVersion() {
        Package pkg = HealthController.class.getPackage();
        // getImplementationVersion reads the Implementation-Version manifest entry for this
        // class's package and returns null when there is none; a null or blank value falls back to
        // the property.
        String implementationVersion = pkg != null ? pkg.getImplementationVersion() : null;
        if (implementationVersion != null && !implementationVersion.isBlank()) {
            return implementationVersion;
        }
        return fallbackVersion;
    }

    private String safeMessage(Exception e) {
        String message = e.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank, e.g.
        // a NullPointerException without a message is reported as "NullPointerException".
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    /**
     * Immutable response body of the health endpoint; its getters name the fields of the
     * serialized data.
     */
    public static class HealthStatus {
        private final String status;
        private final String version;
        private final long timestamp;
        private final ComponentStatus db;
        private final ComponentStatus workspace;
        private final boolean connectionsReady;

        public HealthStatus(String status, String version, long timestamp,
                           ComponentStatus db, ComponentStatus workspace,
                           boolean connectionsReady) {
            this.status = status;
            this.version = version;
            this.timestamp = timestamp;
            this.db = db;
            this.workspace = workspace;
            this.connectionsReady = connectionsReady;
        }

        public String getStatus() {
            return status;
        }

        public String getVersion() {
            return version;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public ComponentStatus getDb() {
            return db;
        }

        public ComponentStatus getWorkspace() {
            return workspace;
        }

        public boolean isConnectionsReady() {
            return connectionsReady;
        }
    }

    /**
     * Result of one component probe; writable is a boxed Boolean so that it can be null for probes
     * that do not test writability, as in the database check.
     */
    public static class ComponentStatus {
        private final boolean available;
        private final String detail;
        private final String path;
        private final Boolean writable;

        public ComponentStatus(boolean available, String detail, String path, Boolean writable) {
            this.available = available;
            this.detail = detail;
            this.path = path;
            this.writable = writable;
        }

        public boolean isAvailable() {
            return available;
        }

        public String getDetail() {
            return detail;
        }

        public String getPath() {
            return path;
        }

        public Boolean getWritable() {
            return writable;
        }
    }
}
