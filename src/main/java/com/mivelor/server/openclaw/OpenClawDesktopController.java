/*
 * Exposes the desktop OpenClaw integration as REST endpoints under /api/openclaw/desktop, handing
 * each request straight to OpenClawDesktopService and returning its result with status 200.
 * Install, uninstall and dashboard map IllegalStateException to 400; all six handlers map any
 * other exception to 500, through one helper that returns a JSON object with a single error key.
 */
package com.mivelor.server.openclaw;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/openclaw/desktop")
public class OpenClawDesktopController {

    private final OpenClawDesktopService desktopService;

    public OpenClawDesktopController(OpenClawDesktopService desktopService) {
        this.desktopService = desktopService;
    }

    /**
     * Only a generic catch here, so any failure, IllegalStateException included, becomes 500.
     */
    @GetMapping("/installation")
    public ResponseEntity<?> detectInstallation() {
        try {
            return ResponseEntity.ok(desktopService.detectInstallation());
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    @PostMapping("/installation")
    public ResponseEntity<?> installPlugin(@RequestBody(required = false) Map<String, Object> request) {
        // A missing body, a missing key or any value other than Boolean true, such as the string
        // "true", means a plain install; {"reinstall": true} turns it on.
        boolean reinstall = request != null && Boolean.TRUE.equals(request.get("reinstall"));
        try {
            return ResponseEntity.ok(desktopService.installPlugin(reinstall));
        } catch (IllegalStateException e) {
            return error(HttpStatus.BAD_REQUEST, e);
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    @DeleteMapping("/installation")
    public ResponseEntity<?> uninstallPlugin() {
        try {
            return ResponseEntity.ok(desktopService.uninstallPlugin());
        } catch (IllegalStateException e) {
            return error(HttpStatus.BAD_REQUEST, e);
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    @GetMapping("/connection")
    public ResponseEntity<?> checkConnection() {
        try {
            return ResponseEntity.ok(desktopService.checkConnection());
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    @GetMapping("/health")
    public ResponseEntity<?> checkHealth() {
        try {
            return ResponseEntity.ok(desktopService.checkMaxQueryHealth());
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    @PostMapping("/dashboard")
    public ResponseEntity<?> openDashboard() {
        try {
            // The boolean from the service is wrapped as {"opened": value} so the client always
            // receives an object.
            return ResponseEntity.ok(Map.of("opened", desktopService.openDashboard()));
        } catch (IllegalStateException e) {
            return error(HttpStatus.BAD_REQUEST, e);
        } catch (Exception e) {
            return error(HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
    }

    private ResponseEntity<Map<String, Object>> error(HttpStatus status, Exception e) {
        // A null or blank message falls back to fixed text; this also keeps a null out of Map.of,
        // which throws on null values.
        String message = e.getMessage() != null && !e.getMessage().isBlank()
                ? e.getMessage()
                : "OpenClaw desktop integration request failed.";
        return ResponseEntity.status(status).body(Map.of("error", message));
    }
}
