/*
 * Serves a health report at /actuator/health that combines a database probe and a
 * workspace-directory check into one nested status map. The overall status is UP only when both
 * checks pass. Each check catches its own exceptions and reports DOWN instead of failing the
 * request.
 */
package com.mivelor.server.controller;

import com.mivelor.server.workspace.WorkspaceService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ActuatorHealthController {

    private final JdbcTemplate jdbcTemplate;
    private final Path workspaceRoot;

    public ActuatorHealthController(JdbcTemplate jdbcTemplate, WorkspaceService workspaceService) {
        this.jdbcTemplate = jdbcTemplate;
        // The workspace root is read once at construction, and every later check uses this stored
        // path.
        this.workspaceRoot = workspaceService.getWorkspaceRootPath();
    }

    @GetMapping("/actuator/health")
    public Map<String, Object> health() {
        boolean dbHealthy = checkDatabase();
        boolean workspaceHealthy = checkWorkspace();

        String overallStatus = dbHealthy && workspaceHealthy ? "UP" : "DOWN";
        return Map.of(
                "status", overallStatus,
                "components", Map.of(
                        "db", Map.of("status", dbHealthy ? "UP" : "DOWN"),
                        "workspace", Map.of("status", workspaceHealthy ? "UP" : "DOWN")
                )
        );
    }

    private boolean checkDatabase() {
        try {
            // Runs SELECT 1 through the primary JdbcTemplate. Any exception, a null result or any
            // value other than 1 counts as DOWN.
            Integer probe = jdbcTemplate.queryForObject("SELECT 1", Integer.class);
            return probe != null && probe == 1;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean checkWorkspace() {
        try {
            // The directory must exist and be writable. A null root short-circuits to false before
            // any file-system call.
            return workspaceRoot != null
                    && Files.isDirectory(workspaceRoot)
                    && Files.isWritable(workspaceRoot);
        } catch (Exception e) {
            return false;
        }
    }
}
