/*
 * Exposes REST endpoints under /api/v1/connections that pass connection listing, testing,
 * creation, reconnection, disconnection and deletion to ConnectionService and wrap each result in
 * ApiResponse. There are two kinds of endpoint. The typed ones take validated DTOs and call the
 * service directly. The /auth ones take a raw map, find an AuthProviderExtension in PluginManager
 * by authType and check that it is available. Only then do they build a client themselves or ask
 * the service to create the connection. Operations on an existing connection identify it by the id
 * path segment.
 */
package com.mivelor.server.controller;

import com.aliyun.odps.Odps;
import com.aliyun.odps.Project;
import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.ConnectionRequest;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.dto.ProjectResponse;
import com.mivelor.server.dto.TestConnectionRequest;
import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.plugin.PluginManager;
import com.mivelor.server.service.ConnectionService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/connections")
@Tag(name = "连接管理", description = "MaxCompute 连接管理 API")
public class ConnectionController {

    /**
     * Used only by createConnectionWithAuth, to log unexpected creation failures with their stack
     * trace; the plugin-based test endpoint returns its failures without logging.
     */
    private static final Logger log = LoggerFactory.getLogger(ConnectionController.class);

    private final ConnectionService connectionService;
    private final PluginManager pluginManager;

    /**
     * Both collaborators arrive through constructor injection and are never reassigned, so the
     * controller keeps no per-request state.
     */
    public ConnectionController(ConnectionService connectionService, PluginManager pluginManager) {
        this.connectionService = connectionService;
        this.pluginManager = pluginManager;
    }

    /**
     * 检查连接加载状态
     */
    @GetMapping("/ready")
    @Operation(summary = "检查连接加载状态", description = "检查后端异步连接加载是否完成")
    public ApiResponse<Map<String, Object>> isConnectionsReady() {
        // Reports the service's loaded flag unchanged, e.g. {"ready": false} until the service
        // reports its connections as loaded.
        boolean ready = connectionService.isConnectionsLoaded();
        return ApiResponse.ok(Map.of("ready", ready));
    }

    @GetMapping
    public ApiResponse<List<ConnectionResponse>> listConnections() {
        List<ConnectionResponse> connections = connectionService.listConnections();
        return ApiResponse.ok(connections);
    }

    @PostMapping("/test")
    @Operation(summary = "测试连接", description = "测试 MaxCompute 连接是否有效")
    public ApiResponse<ProjectResponse> testConnection(
            @Valid @RequestBody TestConnectionRequest req) {
        // The success message reads the returned project's name, so this relies on the service
        // returning a non-null ProjectResponse when it does not throw.
        ProjectResponse project = connectionService.testConnection(req);
        return ApiResponse.ok(project, "连接成功: " + project.getName());
    }

    @PostMapping
    @Operation(summary = "创建新连接", description = "创建一个新的 MaxCompute 连接")
    public ApiResponse<ConnectionResponse> createConnection(
            @Valid @RequestBody ConnectionRequest req) {
        ConnectionResponse conn = connectionService.createConnection(req);
        return ApiResponse.ok(conn, "已连接: " + conn.getName());
    }

    @PostMapping("/auth/test")
    @Operation(summary = "测试连接（通用）", description = "使用插件系统测试连接")
    public ApiResponse<ProjectResponse> testConnectionWithAuth(
            @RequestBody Map<String, Object> request) {
        // 请求格式: {"authType": "...", "formData": {...}}
        String authType = (String) request.get("authType");
        // The body is an untyped map, so these casts are unchecked; they run before the try block,
        // so a non-string authType or a non-map formData throws out of the method instead of
        // becoming an error response.
        @SuppressWarnings("unchecked")
        Map<String, Object> formData = (Map<String, Object>) request.get("formData");

        // Both keys are required, and the method returns early before the plugin system is
        // touched.
        if (authType == null || formData == null) {
            return ApiResponse.error("缺少 authType 或 formData 参数");
        }

        // An unknown authType throws a RuntimeException here, outside the try, so the catch blocks
        // below do not turn it into ApiResponse.error.
        AuthProviderExtension provider = pluginManager.getAuthProvider(authType)
            .orElseThrow(() -> new RuntimeException("未找到认证方式: " + authType));

        // A provider that is registered but not available is rejected before any client is built.
        if (!provider.isAvailable()) {
            return ApiResponse.error("认证方式不可用: " + authType);
        }

        try {
            // 使用插件API创建 Odps 客户端
            Odps odps = provider.createOdpsClient(formData);
            // The project name comes from the same formData the provider used to build the client,
            // under the key "project".
            String project = (String) formData.get("project");
            Project proj = odps.projects().get(project);
            // reload fetches the project metadata from the service, so bad credentials or an
            // unknown project surface here as an exception that the catches below handle; the
            // getters that follow read this loaded metadata.
            proj.reload();

            ProjectResponse resp = new ProjectResponse(
                proj.getName(),
                proj.getOwner(),
                proj.getStatus().toString(),
                proj.getComment()
            );
            return ApiResponse.ok(resp, "连接成功: " + proj.getName());
        } catch (AuthProviderExtension.AuthenticationException e) {
            // AuthenticationException has to be caught before the general Exception, and doing so
            // gives authentication failures their own message prefix; every other error, including
            // SDK errors, is reported as a connection failure.
            return ApiResponse.error("认证失败: " + e.getMessage());
        } catch (Exception e) {
            return ApiResponse.error("连接失败: " + e.getMessage());
        }
    }

    @PostMapping("/auth")
    @Operation(summary = "创建连接（通用）", description = "使用插件系统创建连接")
    public ApiResponse<ConnectionResponse> createConnectionWithAuth(
            @RequestBody Map<String, Object> request) {
        // 请求格式: {"name": "...", "authType": "...", "formData": {...}}
        String name = (String) request.get("name");
        String authType = (String) request.get("authType");
        @SuppressWarnings("unchecked")
        Map<String, Object> formData = (Map<String, Object>) request.get("formData");

        // All three keys must be present; name is the label passed to the service for the new
        // connection.
        if (name == null || authType == null || formData == null) {
            return ApiResponse.error("缺少 name, authType 或 formData 参数");
        }

        AuthProviderExtension provider = pluginManager.getAuthProvider(authType)
            .orElseThrow(() -> new RuntimeException("未找到认证方式: " + authType));

        if (!provider.isAvailable()) {
            return ApiResponse.error("认证方式不可用: " + authType);
        }

        try {
            // The provider that already passed the availability check is handed to the service
            // together with authType and formData, so the service receives the resolved instance
            // and not only its id.
            ConnectionResponse conn = connectionService.createConnectionWithProvider(name, authType, formData, provider);
            return ApiResponse.ok(conn, "已连接: " + conn.getName());
        } catch (AuthProviderExtension.AuthenticationException e) {
            return ApiResponse.error("认证失败: " + e.getMessage());
        } catch (Exception e) {
            // Only unexpected failures are logged; authentication failures return their message
            // without a log entry.
            log.error("创建连接失败", e);
            return ApiResponse.error("创建连接失败: " + e.getMessage());
        }
    }

    @PostMapping("/{id}/reconnect")
    public ApiResponse<ConnectionResponse> reconnectConnection(@PathVariable String id) {
        // The message is built from the returned connection's name, so this relies on the service
        // returning a non-null response.
        ConnectionResponse conn = connectionService.reconnectConnection(id);
        return ApiResponse.ok(conn, "已重连: " + conn.getName());
    }

    @PostMapping("/{id}/disconnect")
    @Operation(summary = "断开连接", description = "断开指定的连接（保留在数据库中）")
    public ApiResponse<Void> disconnectConnection(@PathVariable String id) {
        // Disconnect calls disconnectConnection while delete calls removeConnection; these are
        // separate service calls, and both endpoints answer with a null payload.
        connectionService.disconnectConnection(id);
        return ApiResponse.ok(null, "连接已断开");
    }

    @DeleteMapping("/{id}")
    public ApiResponse<Void> deleteConnection(@PathVariable String id) {
        connectionService.removeConnection(id);
        return ApiResponse.ok(null, "连接已删除");
    }
}
