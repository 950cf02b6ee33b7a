/*
 * Answers retired /api/knowledge endpoints with HTTP 410 Gone and a JSON body that tells the
 * client to reload and names the /api/v1 path that replaces the endpoint.
 */
package com.mivelor.server.controller;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LegacyApiController {

    @GetMapping("/api/knowledge/domains")
    public ResponseEntity<Map<String, Object>> getDomainsDeprecated() {
        return ResponseEntity.status(HttpStatus.GONE).body(Map.of(
                "success", false,
                "error", "API 已废弃",
                "message", "请刷新页面以加载最新版本",
                "migration", "请使用 /api/v1/knowledge/semantic/available-domains"
        ));
    }

    @GetMapping({
            "/api/knowledge/**"
    })
    public ResponseEntity<Map<String, Object>> handleLegacyKnowledgeApi() {
        return ResponseEntity.status(HttpStatus.GONE).body(Map.of(
                "success", false,
                "error", "API 已废弃",
                "message", "请刷新页面以加载最新版本",
                "migration", "请使用 /api/v1/knowledge/..."
        ));
    }
}
