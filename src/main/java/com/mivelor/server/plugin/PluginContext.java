package com.mivelor.server.plugin;

import java.nio.file.Path;

/**
 * 插件上下文接口
 * 插件通过此接口与主应用交互，注册扩展点、获取服务等
 */
public interface PluginContext {

    /**
     * 获取插件信息
     */
    PluginInfo getPluginInfo();

    /**
     * 获取插件数据目录
     */
    Path getDataDirectory();

    /**
     * 注册认证提供者扩展
     *
     * @param provider 认证提供者实例
     */
    void registerAuthProvider(AuthProviderExtension provider);

    /**
     * 获取主应用服务
     *
     * @param serviceType 服务类型
     * @param <T>         服务泛型
     * @return 服务实例
     */
    <T> T getService(Class<T> serviceType);

    /**
     * 获取配置值
     *
     * @param key          配置键
     * @param defaultValue 默认值
     * @return 配置值
     */
    String getConfig(String key, String defaultValue);
}
