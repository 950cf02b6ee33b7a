/*
 * Exposes PluginManager over /api/plugins. It serves installed plugins, authentication providers
 * (all of them or only the available ones) with their form schemas, and the plugin directory. It
 * also offers a generic action call on one provider. Providers are found by id, and the two list
 * endpoints turn them into plain maps through toAuthProviderInfo, so both share one output shape.
 * The action endpoint always answers HTTP 200 and reports failure through a success flag in the
 * body.
 */
package com.mivelor.server.controller;

import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.plugin.PluginInfo;
import com.mivelor.server.plugin.PluginManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 插件管理 API
 */
@RestController
@RequestMapping("/api/plugins")
public class PluginController {

    /**
     * Field injection means Spring sets the manager after construction, so it stays null in an
     * instance created outside the container.
     */
    @Autowired
    private PluginManager pluginManager;

    /**
     * 获取已安装的插件列表
     */
    @GetMapping
    public ResponseEntity<List<PluginInfo>> getInstalledPlugins() {
        return ResponseEntity.ok(pluginManager.getInstalledPlugins());
    }

    /**
     * 获取可用的认证方式列表
     */
    @GetMapping("/auth-providers")
    public ResponseEntity<List<Map<String, Object>>> getAuthProviders() {
        // Same mapping as the /all endpoint; the only difference is that this one asks the manager
        // for the available providers.
        List<Map<String, Object>> providers = pluginManager.getAvailableAuthProviders().stream()
            .map(this::toAuthProviderInfo)
            .collect(Collectors.toList());
        return ResponseEntity.ok(providers);
    }

    /**
     * 获取所有认证方式（包括不可用的）
     */
    @GetMapping("/auth-providers/all")
    public ResponseEntity<List<Map<String, Object>>> getAllAuthProviders() {
        List<Map<String, Object>> providers = pluginManager.getAllAuthProviders().stream()
            .map(this::toAuthProviderInfo)
            .collect(Collectors.toList());
        return ResponseEntity.ok(providers);
    }

    /**
     * 获取认证表单 Schema
     */
    @GetMapping("/auth-providers/{authId}/schema")
    public ResponseEntity<?> getAuthProviderSchema(@PathVariable String authId) {
        // An unknown authId gives an empty 404 response instead of a body.
        return pluginManager.getAuthProvider(authId)
            .map(provider -> ResponseEntity.ok(provider.getFormSchema()))
            .orElse(ResponseEntity.notFound().build());
    }

    /**
     * 获取插件目录
     */
    @GetMapping("/directory")
    public ResponseEntity<Map<String, String>> getPluginDirectory() {
        Map<String, String> result = new HashMap<>();
        // The directory is sent as the string form of the Path.
        result.put("path", pluginManager.getPluginsDirectory().toString());
        return ResponseEntity.ok(result);
    }

    /**
     * 调用认证提供者的动作（统一API）
     * POST /api/plugins/auth-providers/{authId}/actions/{action}
     */
    @PostMapping("/auth-providers/{authId}/actions/{action}")
    public ResponseEntity<Map<String, Object>> invokeAuthProviderAction(
            @PathVariable String authId,
            @PathVariable String action,
            @RequestBody(required = false) Map<String, Object> params) {

        return pluginManager.getAuthProvider(authId)
            .map(provider -> {
                try {
                    // 所有动作通过统一参数格式传递
                    Object result = provider.invokeAction(action, params != null ? params : new HashMap<>());

                    Map<String, Object> response = new HashMap<>();
                    response.put("success", true);
                    response.put("data", result);
                    return ResponseEntity.ok(response);
                } catch (Exception e) {
                    // Any exception from the action is reported with HTTP 200, success=false and
                    // the exception message; unlike the not-found case, no data key is set.
                    Map<String, Object> error = new HashMap<>();
                    error.put("success", false);
                    error.put("message", e.getMessage());
                    return ResponseEntity.ok(error);
                }
            })
            .orElseGet(() -> {
                // An unknown provider also answers HTTP 200, with success=false, a message naming
                // the id and data set to an empty list.
                Map<String, Object> error = new HashMap<>();
                error.put("success", false);
                error.put("message", "Auth provider not found: " + authId);
                error.put("data", List.of());
                return ResponseEntity.ok(error);
            });
    }

    /**
     * 转换为认证提供者信息
     */
    private Map<String, Object> toAuthProviderInfo(AuthProviderExtension provider) {
        // Uses a HashMap, so key order in the serialized object is not fixed; every provider gets
        // the same keys, whether it is available or not.
        Map<String, Object> info = new HashMap<>();
        info.put("id", provider.getId());
        info.put("displayName", provider.getDisplayName());
        info.put("description", provider.getDescription());
        info.put("icon", provider.getIcon());
        info.put("available", provider.isAvailable());
        info.put("priority", provider.getPriority());
        // 返回完整的表单schema
        info.put("formSchema", provider.getFormSchema());
        return info;
    }
}
