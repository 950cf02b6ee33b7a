/*
 * Serves the AI endpoint settings from a five-second in-memory cache in front of the repository.
 * getActiveConfigSnapshot returns the cached snapshot while it is fresh and otherwise calls
 * reloadSnapshot. That method rechecks the cache under the instance lock, reads the first stored
 * AIConfig and caches a snapshot holding both the raw and a normalized URL. saveConfig and
 * deleteConfig clear the cache so the next read reloads. getLatestConfig and getModelName are
 * views over the same snapshot.
 */
package com.mivelor.server.service;

import com.mivelor.server.entity.AIConfig;
import com.mivelor.server.repository.AIConfigRepository;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * AI 配置服务
 * 使用本地内存缓存，带 TTL 过期机制，支持手动和自动刷新
 */
@Service
public class AIConfigService {

    private static final Logger log = LoggerFactory.getLogger(AIConfigService.class);

    private final AIConfigRepository aiConfigRepository;

    /**
     * 配置缓存 TTL：5秒
     */
    private static final long CACHE_TTL_MS = 5000;

    public AIConfigService(AIConfigRepository aiConfigRepository) {
        this.aiConfigRepository = aiConfigRepository;
    }

    /**
     * 配置缓存（使用 AtomicReference 保证原子操作）
     */
    private final AtomicReference<CachedSnapshot> cache = new AtomicReference<>();

    /**
     * 缓存快照，包含配置和缓存时间戳
     */
    private record CachedSnapshot(AIConfigSnapshot snapshot, long cachedAt) {
        /**
         * 检查缓存是否过期
         */
        boolean isExpired() {
            // Strictly greater, so an entry exactly 5000 ms old is still served.
            return System.currentTimeMillis() - cachedAt > CACHE_TTL_MS;
        }
    }

    /**
     * 获取当前配置快照
     * 带 TTL 过期机制，未过期时直接返回，已过期时自动刷新
     */
    public AIConfigSnapshot getActiveConfigSnapshot() {
        CachedSnapshot cached = cache.get();
        
        // 缓存未命中或已过期，重新加载
        if (cached == null || cached.isExpired()) {
            // Concurrent misses all enter reloadSnapshot, but the lock serializes them and the
            // recheck there lets only the first one query the repository.
            return reloadSnapshot();
        }
        
        return cached.snapshot;
    }

    /**
     * 重新加载配置并返回新的快照
     */
    private synchronized AIConfigSnapshot reloadSnapshot() {
        // 双重检查，避免重复加载
        CachedSnapshot cached = cache.get();
        // A thread that waited on the lock finds the entry just refreshed by the thread before it
        // and returns that instead of reloading.
        if (cached != null && !cached.isExpired()) {
            return cached.snapshot;
        }

        // 从数据库加载
        AIConfig config = aiConfigRepository.findAll().stream().findFirst().orElse(null);
        // With no stored config nothing is cached, so every call queries the repository again
        // until one exists; which config counts as first follows findAll's order.
        if (config == null) {
            log.debug("[AIConfigService] No AI config found");
            return null;
        }

        // 创建新快照
        AIConfigSnapshot snapshot = new AIConfigSnapshot(
                config.getApiUrl(),
                normalizeApiUrl(config.getApiUrl()),
                config.getApiKey(),
                config.getModelName(),
                System.currentTimeMillis()
        );

        // 更新缓存
        cache.set(new CachedSnapshot(snapshot, System.currentTimeMillis()));
        log.debug("[AIConfigService] Config snapshot loaded: model={}, url={}", 
                snapshot.modelName(), snapshot.normalizedApiUrl());
        
        return snapshot;
    }

    /**
     * 手动刷新缓存
     */
    public void invalidateCache() {
        // Callers already holding the old snapshot keep using it; only later calls see the reload.
        cache.set(null);
        log.debug("[AIConfigService] Cache invalidated");
    }

    /**
     * 标准化 API URL，保证格式一致
     * - 移除尾部斜杠
     * - 补全 chat/completions 路径
     */
    private String normalizeApiUrl(String apiUrl) {
        // A null or blank URL gives a null normalized URL, while the raw value is still kept in
        // the snapshot.
        if (apiUrl == null || apiUrl.isBlank()) {
            return null;
        }

        String url = apiUrl.trim();
        
        // 移除尾部斜杠
        if (url.endsWith("/")) {
            // Only one trailing slash is removed, e.g. "base/v1/" → "base/v1".
            url = url.substring(0, url.length() - 1);
        }

        // 检查是否已包含完整路径
        if (!url.endsWith("/chat/completions")) {
            // 检查现有路径结构
            if (url.endsWith("/v1")) {
                // For example, "base/v1" becomes "base/v1/chat/completions".
                url = url + "/chat/completions";
            } else if (!url.contains("/chat/completions")) {
                // 如果都没有，添加完整路径
                url = url + "/v1/chat/completions";
            }
        }

        // Further examples: "base" → "base/v1/chat/completions", and a URL containing
        // /chat/completions elsewhere in its path is returned unchanged.
        return url;
    }

    public List<AIConfig> getAllConfigs() {
        return aiConfigRepository.findAll();
    }

    public AIConfig getConfigById(Long id) {
        return aiConfigRepository.findById(id);
    }

    public AIConfig saveConfig(AIConfig config) {
        AIConfig saved = aiConfigRepository.save(config);
        // 保存后通知缓存失效，确保配置立即生效
        invalidateCache();
        return saved;
    }

    public void deleteConfig(Long id) {
        aiConfigRepository.deleteById(id);
        // 删除后也失效缓存
        invalidateCache();
    }

    public boolean hasConfig() {
        return aiConfigRepository.exists();
    }

    /**
     * 获取最新的 AI 配置（兼容旧接口）
     */
    public AIConfig getLatestConfig() {
        // Returns a new AIConfig holding the snapshot's original, unnormalized URL plus key and
        // model; its other fields keep AIConfig's defaults, and changing it doesn't touch storage
        // or the cache.
        AIConfigSnapshot snapshot = getActiveConfigSnapshot();
        if (snapshot == null) {
            return null;
        }
        
        // 构造兼容的 AIConfig（用于临时兼容）
        AIConfig config = new AIConfig();
        config.setApiUrl(snapshot.originalApiUrl());
        config.setApiKey(snapshot.apiKey());
        config.setModelName(snapshot.modelName());
        return config;
    }

    /**
     * 获取当前模型名称（便捷方法）
     */
    public String getModelName() {
        AIConfigSnapshot snapshot = getActiveConfigSnapshot();
        return snapshot != null ? snapshot.modelName() : null;
    }
}
