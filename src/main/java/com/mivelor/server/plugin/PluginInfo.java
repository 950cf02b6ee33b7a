/*
 * Frontend plugin summary: from takes id, name and version from a Plugin, plus a caller-given
 * install flag and JAR path.
 */
package com.mivelor.server.plugin;

/**
 * 插件信息（返回给前端）
 */
public record PluginInfo(String id, String name, String version, boolean installed, String jarPath) {

    public static PluginInfo from(Plugin plugin, boolean installed, String jarPath) {
        return new PluginInfo(plugin.getId(), plugin.getName(), plugin.getVersion(), installed, jarPath);
    }
}
