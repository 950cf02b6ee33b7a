/*
 * Keeps live ODPS clients and their response metadata in memory, keyed by a connection ID, while
 * the repository holds each connection record and its connected flag. At startup, records flagged
 * connected are rebuilt on a background thread, in parallel, and any record that fails is marked
 * disconnected. Create, reconnect, disconnect and remove keep the client map, the metadata map,
 * the credentials-provider map and the stored flag in step. Other code fetches a client by ID
 * through getClient. On restore and reconnect, clients come from OdpsClientFactory: from the
 * stored key pair, or from an ExternalCredentialsProvider for the AKLESS auth type when a process
 * command is stored.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.aliyun.odps.Project;
import com.aliyun.odps.account.AliyunAccount;
import com.mivelor.server.config.DatabaseConfig;
import com.mivelor.server.credentials.ExternalCredentialsProvider;
import com.mivelor.server.dto.AuthType;
import com.mivelor.server.dto.ConnectionRequest;
import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.dto.ProjectResponse;
import com.mivelor.server.dto.TestConnectionRequest;
import com.mivelor.server.exception.ConnectionNotFoundException;
import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.repository.ConnectionRepository;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 连接服务类
 * 负责管理 ODPS 连接，内存维护，SQLite 持久化
 */
@Service
public class ConnectionService {

    private static final Logger log = LoggerFactory.getLogger(ConnectionService.class);

    private final ConnectionRepository connectionRepository;
    private final OdpsClientFactory odpsClientFactory;
    /**
     * Holds one live client per connection ID. The presence of a key here is what listConnections
     * reports as connected, and getClient fails for any ID missing from it. Concurrent maps are
     * needed because the startup loader writes from parallel-stream threads while requests read
     * and write.
     */
    private final ConcurrentHashMap<String, Odps> clients = new ConcurrentHashMap<>();
    /**
     * Response objects for connections currently in memory. Entries are added and removed together
     * with clients, and getAllConnections copies this map.
     */
    private final ConcurrentHashMap<String, ConnectionResponse> metadata = new ConcurrentHashMap<>();
    /**
     * Stores the provider of each AKLESS connection under the same ID, so that it is dropped
     * together with the client on disconnect, removal or expiry.
     */
    private final ConcurrentHashMap<String, ExternalCredentialsProvider> credentialsProviders = new ConcurrentHashMap<>();

    public ConnectionService(ConnectionRepository connectionRepository, OdpsClientFactory odpsClientFactory, DatabaseConfig databaseConfig) {
        this.connectionRepository = connectionRepository;
        this.odpsClientFactory = odpsClientFactory;
        // 设置全局引用供 AKless 连接使用
        ExternalCredentialsProvider.setGlobalOdpsClientFactory(odpsClientFactory);
    }

    /**
     * 标记连接信息是否已加载完成
     */
    private volatile boolean connectionsLoaded = false;

    /**
     * Runs after construction. runAsync uses the default async executor, so startup does not wait.
     * connectionsLoaded becomes true whether loading finishes or throws, which lets callers of
     * isConnectionsLoaded stop waiting in both cases.
     */
    @PostConstruct
    public void loadSavedConnectionsAsync() {
        // 异步并行加载连接，不阻塞启动
        CompletableFuture.runAsync(this::loadConnectionsInParallel)
                .thenRun(() -> connectionsLoaded = true)
                .exceptionally(ex -> {
                    log.error("异步加载连接失败", ex);
                    // Setting the flag here as well means a failed load still reports as loaded.
                    // Without this line the flag would stay false forever.
                    connectionsLoaded = true;
                    return null;
                });
    }

    /**
     * 并行加载所有保存的连接
     */
    private void loadConnectionsInParallel() {
        // Reads every stored record, but only those whose connected flag is true are rebuilt. The
        // others stay in the repository and show as disconnected in listConnections.
        List<ConnectionRepository.ConnectionEntity> saved = connectionRepository.findAll();
        
        // 过滤出之前是连接状态的连接
        List<ConnectionRepository.ConnectionEntity> connectedEntities = saved.stream()
                .filter(ConnectionRepository.ConnectionEntity::isConnected)
                .toList();
        
        log.info("开始异步加载 {} 个保存的连接（总共 {} 个）", connectedEntities.size(), saved.size());
        
        if (connectedEntities.isEmpty()) {
            log.info("没有需要恢复的连接");
            return;
        }
        
        // 使用并行流加载连接
        connectedEntities.parallelStream()
                .forEach(entity -> {
                    // Each record is restored on its own. An exception while building one client,
                    // such as the factory rejecting a blank endpoint or project, is caught below
                    // so that the other records still load. No call is made to the service here,
                    // so an outdated key is only detected later, for example by the reload in
                    // reconnectConnection.
                    try {
                        Odps odps;
                        AuthType authType = AuthType.fromCode(entity.getAuthType());
                        // An AKLESS record without a process command falls through to the key-pair
                        // branch and uses whatever key values are stored.
                        if (authType == AuthType.AKLESS && entity.getProcessCommand() != null) {
                            // AKless 模式：创建 ExternalCredentialsProvider
                            ExternalCredentialsProvider provider = new ExternalCredentialsProvider(entity.getProcessCommand(), 60);
                            odps = odpsClientFactory.createOdpsClient(provider.getOdpsAccount(), entity.getEndpoint(), entity.getProject());
                            credentialsProviders.put(entity.getId(), provider);
                            log.info("  使用 AKless 模式恢复连接: {}", entity.getName());
                        } else {
                            // Traditional 模式
                            AliyunAccount account = new AliyunAccount(entity.getAccessKeyId(), entity.getAccessKeySecret());
                            odps = odpsClientFactory.createOdpsClient(account, entity.getEndpoint(), entity.getProject());
                        }
                        clients.put(entity.getId(), odps);

                        ConnectionResponse resp = new ConnectionResponse(entity.getId(), entity.getName(), entity.getProject(), true);
                        resp.setEndpoint(entity.getEndpoint());
                        resp.setAuthType(entity.getAuthType());
                        metadata.put(entity.getId(), resp);

                        log.info("✓ 恢复连接：id={}, name={}, project={}, authType={}", 
                                 entity.getId(), entity.getName(), entity.getProject(), entity.getAuthType());
                    } catch (Exception e) {
                        log.warn("✗ 无法恢复连接 {} ({}): {}", 
                                 entity.getName(), entity.getId(), e.getMessage());
                        try {
                            // Clears the stored flag so the next startup does not retry this
                            // record. A failure to update the flag is only logged.
                            connectionRepository.updateConnectionStatus(entity.getId(), false);
                        } catch (Exception ex) {
                            log.error("更新连接状态失败: {}", ex.getMessage());
                        }
                    }
                });
        
        // The success count is the size of the whole client map, so it can include connections
        // that requests created while loading was running.
        log.info("异步加载完成，成功恢复 {}/{} 个连接", clients.size(), connectedEntities.size());
    }

    /**
     * 检查连接是否已加载完成
     */
    public boolean isConnectionsLoaded() {
        return connectionsLoaded;
    }

    /**
     * 测试连接
     */
    public ProjectResponse testConnection(TestConnectionRequest req) {
        // Builds a throwaway client from the request's key pair and loads the project. Nothing is
        // kept in memory or saved to the repository.
        return testConnectionInternal(req.getEndpoint(), req.getProject(), req.getAccessKeyId(), req.getAccessKeySecret());
    }

    /**
     * 创建连接前测试连接
     */
    private ProjectResponse testConnection(ConnectionRequest req) {
        // createConnection calls this so that a bad key pair or project fails before any ID is
        // generated or any record is saved.
        return testConnectionInternal(req.getEndpoint(), req.getProject(), req.getAccessKeyId(), req.getAccessKeySecret());
    }

    private ProjectResponse testConnectionInternal(String endpoint, String project, String accessKeyId, String accessKeySecret) {
        AliyunAccount account = new AliyunAccount(accessKeyId, accessKeySecret);
        // This call is outside the try, so argument errors from the factory (null account, blank
        // endpoint or project) propagate as IllegalArgumentException without being wrapped.
        Odps odps = odpsClientFactory.createOdpsClient(account, endpoint, project);

        try {
            Project proj = odps.projects().get(project);
            // reload fetches the project from the service, so wrong credentials, endpoint or
            // project show up here. Every exception in the block, including a null status, is
            // rethrown as a RuntimeException with the cause attached.
            proj.reload();

            return new ProjectResponse(
                    proj.getName(),
                    proj.getOwner(),
                    proj.getStatus().toString(),
                    proj.getComment()
            );
        } catch (Exception e) {
            throw new RuntimeException("连接失败: " + e.getMessage(), e);
        }
    }

    /**
     * 创建连接（同 endpoint、project、name 的已有连接会被复用）
     */
    public ConnectionResponse createConnection(ConnectionRequest req) {
        // The lookup key is endpoint plus project plus name. A match skips testing and goes to
        // reconnectConnection, so the key pair in the request is ignored and the stored one is
        // used.
        Optional<ConnectionRepository.ConnectionEntity> existing = connectionRepository.findByEndpointAndProjectAndName(
                req.getEndpoint(), req.getProject(), req.getName());
        if (existing.isPresent()) {
            log.info("Reusing existing connection: id={}, name={}", existing.get().getId(), req.getName());
            return reconnectConnection(existing.get().getId());
        }

        // 1. 测试连接有效性
        testConnection(req);

        // 2. 生成 ID 并存入内存
        String id = UUID.randomUUID().toString();
        // A fresh client is built here; the one created during testing is not kept.
        AliyunAccount account = new AliyunAccount(req.getAccessKeyId(), req.getAccessKeySecret());
        Odps odps = odpsClientFactory.createOdpsClient(account, req.getEndpoint(), req.getProject());
        clients.put(id, odps);

        // 3. 构建响应元数据
        ConnectionResponse resp = new ConnectionResponse(id, req.getName(), req.getProject(), true);
        // authType is not set on this response or on the saved entity. The restore paths later
        // decode it from whatever the entity holds.
        resp.setEndpoint(req.getEndpoint());
        metadata.put(id, resp);

        // 4. 持久化到数据库
        ConnectionRepository.ConnectionEntity entity = new ConnectionRepository.ConnectionEntity();
        entity.setId(id);
        entity.setName(req.getName());
        entity.setEndpoint(req.getEndpoint());
        entity.setProject(req.getProject());
        entity.setAccessKeyId(req.getAccessKeyId());
        entity.setAccessKeySecret(req.getAccessKeySecret());
        entity.setConnected(true);
        // The record is saved with connected set to true, so the startup loader will rebuild this
        // client from the stored key pair.
        connectionRepository.save(entity);

        log.info("Connection created and persisted: id={}, name={}, project={}, connected=true", id, req.getName(), req.getProject());
        return resp;
    }

    /**
     * 通过认证插件创建连接
     */
    public ConnectionResponse createConnectionWithProvider(String name, String authType, Map<String, Object> formData,
            AuthProviderExtension provider) throws AuthProviderExtension.AuthenticationException {
        // 1. 通过认证插件创建 ODPS 客户端
        Odps odps = provider.createOdpsClient(formData);

        // 2. 测试连接有效性
        String project = (String) formData.get("project");
        // Form values are cast to String, so a non-string value throws ClassCastException before
        // the connection test. A missing endpoint stays null in the response but is stored as an
        // empty string.
        String endpoint = (String) formData.get("endpoint");
        try {
            Project proj = odps.projects().get(project);
            proj.reload();
            log.info("Connection test successful: project={}", proj.getName());
        } catch (Exception e) {
            // Only the reload check is wrapped in AuthenticationException. Failures inside the
            // plugin's createOdpsClient reach the caller exactly as the plugin throws them.
            throw new AuthProviderExtension.AuthenticationException("连接测试失败: " + e.getMessage(), e);
        }

        // 3. 生成 ID 并存入内存
        String id = UUID.randomUUID().toString();
        clients.put(id, odps);

        // 4. 构建响应元数据
        ConnectionResponse resp = new ConnectionResponse(id, name, project, true);
        resp.setEndpoint(endpoint);
        resp.setAuthType(authType);
        metadata.put(id, resp);

        // 5. 持久化到数据库
        Map<String, String> persistentData = provider.getPersistentData(formData);
        ConnectionRepository.ConnectionEntity entity = new ConnectionRepository.ConnectionEntity();
        entity.setId(id);
        entity.setName(name);
        entity.setEndpoint(endpoint != null ? endpoint : "");
        entity.setProject(project);
        // Only the values the plugin returns from getPersistentData are stored. A missing key-pair
        // entry becomes an empty string. A missing processCommand stays null, and an AKLESS record
        // with a null command is rebuilt later through the key-pair branch with those values.
        entity.setAccessKeyId(persistentData.getOrDefault("accessKeyId", ""));
        entity.setAccessKeySecret(persistentData.getOrDefault("accessKeySecret", ""));
        entity.setAuthType(authType);
        entity.setProcessCommand(persistentData.getOrDefault("processCommand", null));
        entity.setConnected(true);
        connectionRepository.save(entity);

        log.info("Connection created with provider: id={}, name={}, authType={}", id, name, authType);
        return resp;
    }

    /**
     * 重连连接
     */
    public ConnectionResponse reconnectConnection(String connectionId) {
        // 如果内存中已有且验证通过，直接返回
        if (clients.containsKey(connectionId)) {
            // Checks the cached client by loading its default project. On success the cached
            // metadata is returned and no new client is built.
            Odps odps = clients.get(connectionId);
            try {
                Project project = odps.projects().get(odps.getDefaultProject());
                project.reload();
                log.info("Reconnected (from memory, validated): id={}", connectionId);
                
                // 确保数据库中状态为已连接
                connectionRepository.updateConnectionStatus(connectionId, true);
                return metadata.get(connectionId);
            } catch (Exception e) {
                // 连接已过期，移除缓存
                log.warn("Connection expired, removing stale connection: id={}, error={}", connectionId, e.getMessage());
                // A failing client is dropped together with its metadata and provider. Execution
                // then falls through and rebuilds the connection from the repository.
                clients.remove(connectionId);
                metadata.remove(connectionId);
                credentialsProviders.remove(connectionId);
                // 继续执行，尝试创建新连接
            }
        }
        
        // 从 SQLite 获取连接信息
        ConnectionRepository.ConnectionEntity entity = connectionRepository.findById(connectionId)
                .orElseThrow(() -> new ConnectionNotFoundException(connectionId));

        // An unknown ID has already thrown ConnectionNotFoundException. Unlike the in-memory path,
        // the rebuilt client is not checked against the service, so this path succeeds without any
        // network call. The branch choice matches the one in the startup loader.
        Odps odps;
        AuthType authType = AuthType.fromCode(entity.getAuthType());
        if (authType == AuthType.AKLESS && entity.getProcessCommand() != null) {
            // AKless 模式
            ExternalCredentialsProvider provider = new ExternalCredentialsProvider(entity.getProcessCommand(), 60);
            odps = odpsClientFactory.createOdpsClient(provider.getOdpsAccount(), entity.getEndpoint(), entity.getProject());
            credentialsProviders.put(entity.getId(), provider);
            log.info("Reconnecting with AKless mode: {}", entity.getName());
        } else {
            // Traditional 模式
            AliyunAccount account = new AliyunAccount(entity.getAccessKeyId(), entity.getAccessKeySecret());
            odps = odpsClientFactory.createOdpsClient(account, entity.getEndpoint(), entity.getProject());
        }
        clients.put(entity.getId(), odps);

        ConnectionResponse resp = new ConnectionResponse(entity.getId(), entity.getName(), entity.getProject(), true);
        resp.setEndpoint(entity.getEndpoint());
        resp.setAuthType(entity.getAuthType());
        metadata.put(entity.getId(), resp);

        // 更新数据库中的连接状态
        connectionRepository.updateConnectionStatus(connectionId, true);

        log.info("Reconnected (from SQLite): id={}, name={}, authType={}", entity.getId(), entity.getName(), entity.getAuthType());
        return resp;
    }

    /**
     * 获取 ODPS 客户端
     */
    public Odps getClient(String connectionId) {
        // Looks only in memory. A stored but disconnected connection throws
        // ConnectionNotFoundException until reconnectConnection rebuilds it.
        Odps odps = clients.get(connectionId);
        if (odps == null) {
            throw new ConnectionNotFoundException(connectionId);
        }
        return odps;
    }

    /**
     * 删除连接（从内存和数据库中都删除）
     */
    public void removeConnection(String connectionId) {
        // 无论内存中是否存在，都从数据库删除
        Odps odps = clients.remove(connectionId);
        // The record is deleted whether or not a client was in memory, so removing a disconnected
        // connection still works.
        if (odps != null) {
            log.info("Removed ODPS client from memory: id={}", connectionId);
        } else {
            log.warn("Connection not found in memory, removing from DB only: id={}", connectionId);
        }
        
        metadata.remove(connectionId);
        credentialsProviders.remove(connectionId);
        
        // 从数据库删除
        connectionRepository.deleteById(connectionId);
        log.info("Connection removed: id={}", connectionId);
    }

    /**
     * 断开连接（仅从内存中移除，保留数据库记录）
     */
    public void disconnectConnection(String connectionId) {
        // Unlike removeConnection, this keeps the record and only clears its flag. The connection
        // is then listed as disconnected and skipped by the startup loader.
        Odps odps = clients.remove(connectionId);
        if (odps != null) {
            log.info("Disconnected ODPS client from memory: id={}", connectionId);
        }
        metadata.remove(connectionId);
        credentialsProviders.remove(connectionId);
        
        // 更新数据库中的连接状态为断开
        connectionRepository.updateConnectionStatus(connectionId, false);
        log.info("Connection disconnected: id={}, connected=false", connectionId);
    }

    /**
     * 列出所有连接（从 SQLite 加载，连接状态以内存中是否存在客户端为准）
     */
    public List<ConnectionResponse> listConnections() {
        List<ConnectionRepository.ConnectionEntity> allSaved = connectionRepository.findAll();
        List<ConnectionResponse> result = new ArrayList<>();

        for (ConnectionRepository.ConnectionEntity entity : allSaved) {
            // Status comes from the client map, not from the stored flag. While startup loading
            // runs, a record flagged connected shows as disconnected until its client is rebuilt.
            boolean isConnected = clients.containsKey(entity.getId());
            ConnectionResponse resp = new ConnectionResponse(entity.getId(), entity.getName(), entity.getProject(), isConnected);
            resp.setEndpoint(entity.getEndpoint());
            resp.setAuthType(entity.getAuthType());
            result.add(resp);
        }

        return result;
    }

    /**
     * 获取第一个连接的 ID
     */
    public String getFirstConnectionId() {
        if (!clients.isEmpty()) {
            // ConcurrentHashMap has no defined iteration order, so "first" is any live ID, not the
            // oldest one. A null result means no connection is live.
            return clients.keySet().iterator().next();
        }
        return null;
    }

    /**
     * 获取所有内存中连接的元数据快照
     */
    public Map<String, ConnectionResponse> getAllConnections() {
        // Map.copyOf returns an unmodifiable snapshot, so the caller does not see later changes to
        // metadata.
        return Map.copyOf(metadata);
    }
}
