package com.mivelor.server.plugin;

/**
 * 插件入口接口（ServiceLoader SPI）
 * 插件 JAR 在 META-INF/services/com.mivelor.server.plugin.Plugin 中声明实现类
 */
public interface Plugin {

    /**
     * 获取插件 ID（唯一）
     */
    String getId();

    /**
     * 获取插件名称
     */
    String getName();

    /**
     * 获取插件版本
     */
    String getVersion();

    /**
     * 加载时回调，插件在此注册扩展
     *
     * @param context 插件上下文
     */
    void onLoad(PluginContext context);

    /**
     * 卸载时回调
     */
    default void onUnload() {
    }
}
