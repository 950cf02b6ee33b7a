package com.mivelor.server.plugin;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

/**
 * 插件专用 ClassLoader
 * 每个插件 JAR 使用独立的 ClassLoader
 */
public class PluginClassLoader extends URLClassLoader {

    private final String pluginId;
    private final Path jarPath;

    /**
     * 创建插件 ClassLoader
     *
     * @param pluginId 插件 ID
     * @param jarPath  JAR 文件路径
     * @param parent   父加载器
     */
    public PluginClassLoader(String pluginId, Path jarPath, ClassLoader parent) throws Exception {
        // The JAR is the only class path entry. URLClassLoader asks the parent first, so any class
        // the parent can load wins over the JAR's copy.
        super(new URL[]{jarPath.toUri().toURL()}, parent);
        this.pluginId = pluginId;
        this.jarPath = jarPath;
    }

    public String getPluginId() {
        return pluginId;
    }

    public Path getJarPath() {
        return jarPath;
    }

    @Override
    public String toString() {
        return "PluginClassLoader[" + pluginId + "]";
    }
}
