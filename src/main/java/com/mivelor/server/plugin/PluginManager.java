/*
 * Discovers plugins packaged as JAR files in a plugins folder under the user's home directory. It
 * also keeps one registry of authentication providers, filled by Spring-managed built-in beans and
 * by those plugins. At startup, initialize creates the folder and registers the built-in
 * providers. It then scans each JAR with its own class loader and ServiceLoader, calling onLoad
 * with a per-plugin context. Each context records the provider ids its plugin registered, so
 * unloading or a failed onLoad removes exactly those entries from the shared provider map.
 */
package com.mivelor.server.plugin;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 插件管理器 - 服务发现和生命周期管理
 */
@Service
public class PluginManager {
    
    private static final Logger logger = LoggerFactory.getLogger(PluginManager.class);
    
    /**
     * Fixed at construction to a folder under the user's home directory; each plugin's data
     * directory is created beneath it under data and then the plugin id.
     */
    private final Path pluginsDir;
    /**
     * Keyed by the id the plugin reports, not by the JAR name; once an id is present, later
     * plugins with the same id are skipped.
     */
    private final Map<String, LoadedPlugin> loadedPlugins = new ConcurrentHashMap<>();
    /**
     * Keyed by provider id; a later registration with the same id replaces the earlier entry, so a
     * plugin can shadow a built-in provider.
     */
    private final Map<String, AuthProviderExtension> authProviders = new ConcurrentHashMap<>();
    private final List<AuthProviderExtension> builtinAuthProviders;
    
    @Autowired
    private ApplicationContext applicationContext;
    
    /**
     * The dependency is optional, so Spring may pass null when no AuthProviderExtension beans
     * exist; null becomes an empty list so initialize can loop without a check.
     */
    public PluginManager(@Autowired(required = false) List<AuthProviderExtension> builtinAuthProviders) {
        this.pluginsDir = Paths.get(System.getProperty("user.home"), ".maxquery", "plugins");
        this.builtinAuthProviders = builtinAuthProviders != null ? builtinAuthProviders : List.of();
    }
    
    @PostConstruct
    public void initialize() {
        logger.info("Initializing plugin manager...");
        
        // 创建插件目录
        try {
            // A failure is only logged; if the folder still does not exist, loadAllPlugins returns
            // early and nothing is loaded.
            Files.createDirectories(pluginsDir);
            logger.info("Plugin directory: {}", pluginsDir);
        } catch (IOException e) {
            logger.error("Failed to create plugins directory", e);
        }
        
        // 注册内置的认证提供者
        for (AuthProviderExtension provider : builtinAuthProviders) {
            registerAuthProvider(provider, null);
        }
        
        // 扫描并加载JAR插件
        loadAllPlugins();
        
        logger.info("Plugin manager initialized. Loaded {} plugins, {} auth providers", 
                    loadedPlugins.size(), authProviders.size());
    }
    
    @PreDestroy
    public void shutdown() {
        logger.info("Shutting down plugin manager...");
        
        // 卸载所有插件
        for (String pluginId : new ArrayList<>(loadedPlugins.keySet())) {
            unloadPlugin(pluginId);
        }
    }
    
    /**
     * 加载所有插件
     */
    private void loadAllPlugins() {
        if (!Files.exists(pluginsDir)) {
            return;
        }
        
        try (Stream<Path> paths = Files.list(pluginsDir)) {
            // Only direct children whose names end in .jar are considered; the data subfolder and
            // other folders are not descended into. An IOException while listing stops the scan,
            // while failures inside one JAR are caught in loadPluginFromJar.
            paths.filter(p -> p.toString().endsWith(".jar"))
                 .forEach(this::loadPluginFromJar);
        } catch (IOException e) {
            logger.error("Failed to list plugins directory", e);
        }
    }
    
    /**
     * 从JAR文件加载插件
     */
    private void loadPluginFromJar(Path jarPath) {
        logger.info("Loading plugin from: {}", jarPath);
        
        try {
            // 创建隔离的ClassLoader
            PluginClassLoader classLoader = new PluginClassLoader(
                jarPath.getFileName().toString(), 
                jarPath, 
                getClass().getClassLoader()
            );
            
            // 使用ServiceLoader发现Plugin实现
            ServiceLoader<Plugin> serviceLoader = ServiceLoader.load(Plugin.class, classLoader);
            
            // Iterating the ServiceLoader lazily instantiates each implementation listed in the
            // JAR's service descriptor, one per step.
            for (Plugin plugin : serviceLoader) {
                String pluginId = plugin.getId();
                
                if (loadedPlugins.containsKey(pluginId)) {
                    logger.warn("Plugin {} already loaded, skipping", pluginId);
                    continue;
                }
                
                // 创建插件上下文
                PluginContextImpl context = new PluginContextImpl(plugin, jarPath, this);
                
                // 生命周期: onLoad
                try {
                    plugin.onLoad(context);
                    
                    // 存储已加载的插件
                    LoadedPlugin loaded = new LoadedPlugin(plugin, classLoader, context, jarPath);
                    // Stored only after onLoad returns normally, so a plugin that throws never
                    // appears in the registry and never receives onUnload.
                    loadedPlugins.put(pluginId, loaded);
                    
                    logger.info("Loaded plugin: {} v{}", plugin.getName(), plugin.getVersion());
                    
                } catch (Exception e) {
                    logger.error("Failed to load plugin: {}", pluginId, e);
                    // Undoes any providers this plugin registered before it threw, using the ids
                    // its context recorded.
                    authProviders.keySet().removeAll(context.getRegisteredAuthProviders());
                }
            }
            
        } catch (Exception e) {
            logger.error("Failed to load plugin from JAR: {}", jarPath, e);
        }
    }
    
    /**
     * 卸载插件
     */
    public void unloadPlugin(String pluginId) {
        // Removing first makes a repeated call for the same id a no-op.
        LoadedPlugin loaded = loadedPlugins.remove(pluginId);
        if (loaded == null) {
            return;
        }
        
        logger.info("Unloading plugin: {}", pluginId);
        
        try {
            // 生命周期: onUnload
            loaded.plugin().onUnload();
        } catch (Exception e) {
            logger.error("Error during plugin unload: {}", pluginId, e);
        }
        
        // 移除注册的认证提供者
        authProviders.entrySet().removeIf(entry -> 
            loaded.context().getRegisteredAuthProviders().contains(entry.getKey())
        );
        
        // 关闭ClassLoader
        try {
            // Closed last so onUnload can still load classes from the JAR.
            loaded.classLoader().close();
        } catch (IOException e) {
            logger.error("Failed to close plugin classloader: {}", pluginId, e);
        }
    }
    
    /**
     * 注册认证提供者
     */
    void registerAuthProvider(AuthProviderExtension provider, PluginContextImpl context) {
        String authId = provider.getId();
        
        if (authProviders.containsKey(authId)) {
            logger.warn("Auth provider {} already registered, overwriting", authId);
        }
        
        authProviders.put(authId, provider);
        
        // Recording the id on the context is what lets unloadPlugin and a failed onLoad remove it
        // again.
        if (context != null) {
            context.getRegisteredAuthProviders().add(authId);
        }
        
        logger.info("Registered auth provider: {} ({})", authId, provider.getDisplayName());
    }
    
    /**
     * 获取所有可用的认证提供者
     */
    public List<AuthProviderExtension> getAvailableAuthProviders() {
        // Highest priority first, for example a provider with priority 100 is listed before one
        // with 50; providers whose isAvailable returns false are left out.
        return authProviders.values().stream()
               .filter(AuthProviderExtension::isAvailable)
               .sorted(Comparator.comparingInt(AuthProviderExtension::getPriority).reversed())
               .collect(Collectors.toList());
    }
    
    /**
     * 获取所有认证提供者（包括不可用的）
     */
    public List<AuthProviderExtension> getAllAuthProviders() {
        return authProviders.values().stream()
               .sorted(Comparator.comparingInt(AuthProviderExtension::getPriority).reversed())
               .collect(Collectors.toList());
    }
    
    /**
     * 获取指定认证提供者
     */
    public Optional<AuthProviderExtension> getAuthProvider(String authId) {
        // Returns an empty Optional for an unknown id.
        return Optional.ofNullable(authProviders.get(authId));
    }
    
    /**
     * 获取已安装的插件列表
     */
    public List<PluginInfo> getInstalledPlugins() {
        // Each loaded plugin is reported as enabled with its JAR path; plugins whose onLoad failed
        // are not listed.
        return loadedPlugins.values().stream()
               .map(lp -> PluginInfo.from(lp.plugin(), true, lp.jarPath().toString()))
               .collect(Collectors.toList());
    }
    
    /**
     * 获取插件目录路径
     */
    public Path getPluginsDirectory() {
        return pluginsDir;
    }
    
    /**
     * 获取服务实例
     */
    <T> T getService(Class<T> serviceClass) {
        // Any lookup failure, such as no matching bean or several of them, yields null instead of
        // an exception, so callers must check for null.
        try {
            return applicationContext.getBean(serviceClass);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 内部记录：已加载的插件
     */
    private record LoadedPlugin(
        Plugin plugin,
        PluginClassLoader classLoader,
        PluginContextImpl context,
        Path jarPath
    ) {}
    
    /**
     * 插件上下文实现
     */
    private static class PluginContextImpl implements PluginContext {
        /**
         * Per-plugin view of the manager handed to onLoad; it delegates registration and service
         * lookup back to the manager and remembers which provider ids its plugin registered.
         */
        private final Plugin plugin;
        private final Path jarPath;
        private final PluginManager pluginManager;
        private final Path dataDir;
        private final Set<String> registeredAuthProviders = new HashSet<>();
        
        PluginContextImpl(Plugin plugin, Path jarPath, PluginManager pluginManager) {
            this.plugin = plugin;
            this.jarPath = jarPath;
            this.pluginManager = pluginManager;
            // If creating this directory fails the error is ignored and the path is still
            // returned, so it may not exist.
            this.dataDir = pluginManager.pluginsDir.resolve("data").resolve(plugin.getId());
            
            try {
                Files.createDirectories(dataDir);
            } catch (IOException e) {
                // ignore
            }
        }
        
        @Override
        public PluginInfo getPluginInfo() {
            return PluginInfo.from(plugin, true, jarPath.toString());
        }
        
        @Override
        public Path getDataDirectory() {
            return dataDir;
        }
        
        @Override
        public void registerAuthProvider(AuthProviderExtension provider) {
            pluginManager.registerAuthProvider(provider, this);
        }
        
        @Override
        public <T> T getService(Class<T> serviceClass) {
            return pluginManager.getService(serviceClass);
        }
        
        @Override
        public String getConfig(String key, String defaultValue) {
            return defaultValue;
        }
        
        Set<String> getRegisteredAuthProviders() {
            return registeredAuthProviders;
        }
    }
}
