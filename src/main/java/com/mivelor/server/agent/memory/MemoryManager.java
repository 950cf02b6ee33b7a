/*
 * Keeps an agent's long-term memory as files under the workspace root. Events are appended as JSON
 * lines to a daily inbox file. Consolidation later claims those files into a processing directory,
 * groups the events by topic and writes dated Markdown snapshots with a key-value header, then
 * rebuilds index.json and MEMORY.md from a scan of the snapshot directories. A separate
 * state.json, guarded by a reentrant lock and backed by one previous copy, holds the session
 * counts and consolidation times that gate when consolidation runs. Prompt building reads
 * snapshots back by substring matching and trims them to a token budget, adding cached preferences
 * and table contexts from the workspace service.
 */
package com.mivelor.server.agent.memory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so by default one shared instance is injected everywhere; its
 * caches, executor, lock and consolidation flag are therefore shared by every caller in the
 * process.
 */
@Component
public class MemoryManager {

    private static final Logger log = LoggerFactory.getLogger(MemoryManager.class);

    // Agent Memory 路径常量
    private static final String AGENT_MEMORY_BASE = "memory/agent";
    /**
     * Every path below is relative to the workspace root returned by WorkspaceService. The inbox
     * holds one .ndjson file per day of writing, and processing holds files a running
     * consolidation has claimed.
     */
    private static final String INBOX_DIR = AGENT_MEMORY_BASE + "/inbox";
    private static final String PROCESSING_DIR = AGENT_MEMORY_BASE + "/processing";
    /**
     * index.json and MEMORY.md are always rewritten in full from a directory scan, never edited in
     * place.
     */
    private static final String INDEX_FILE = AGENT_MEMORY_BASE + "/index.json";
    /**
     * The backup file state.prev.json is derived from this name by string replacement, so both
     * files always share the same directory.
     */
    private static final String STATE_FILE = AGENT_MEMORY_BASE + "/state.json";
    private static final String MEMORY_MD_FILE = AGENT_MEMORY_BASE + "/MEMORY.md";

    // 时间格式
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Used only for the timestamp line in MEMORY.md; DATE_FORMATTER names inbox files and snapshot
     * dates, and its yyyy-MM-dd form makes file names sort in date order as plain strings.
     */
    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // 类型到目录的映射
    private static final Map<AgentMemoryTopic.MemoryType, String> TYPE_DIRS = Map.of(
        AgentMemoryTopic.MemoryType.TABLE, AGENT_MEMORY_BASE + "/table",
        AgentMemoryTopic.MemoryType.QUERY_PATTERN, AGENT_MEMORY_BASE + "/query-pattern",
        AgentMemoryTopic.MemoryType.USER, AGENT_MEMORY_BASE + "/user",
        AgentMemoryTopic.MemoryType.FEEDBACK, AGENT_MEMORY_BASE + "/feedback"
    );

    /**
     * Supplies the workspace root for every file path and also owns persistence of preferences and
     * table contexts, which this class only caches.
     */
    private final WorkspaceService workspaceService;
    /**
     * One mapper is shared by the writer thread and caller threads; it is only used to read and
     * write values and is never reconfigured after construction.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    // ========== 简单缓存 ==========
    private String cachedPreferences;
    /**
     * The preference and table-context caches each have their own timestamp and expire after
     * CACHE_TTL (60,000 ms); saveTableContext edits this list in place instead of reloading it.
     */
    private List<Map<String, Object>> cachedTableContexts;
    private long cacheTimestamp;
    private long tableContextsCacheTimestamp;
    private static final long CACHE_TTL = 60000; // 1分钟

    // ========== Topics 缓存 ==========
    private volatile List<AgentMemoryTopic> cachedTopics = null;
    /**
     * Volatile so a clear made by one thread is seen by scans on another; clearTopicsCache is
     * called after each write to snapshot files so the next scan reads them from disk.
     */
    private volatile long topicsCacheTimestamp = 0;
    private static final long TOPICS_CACHE_TTL_MS = 60_000; // 1分钟缓存

    // ========== 事件写入线程池（单线程消费者）==========
    private final ExecutorService inboxWriter = Executors.newSingleThreadExecutor(r -> {
        // One worker runs submitted tasks one at a time in submission order, so appends to the
        // inbox file never interleave. As a daemon thread it does not keep the JVM running on its
        // own.
        Thread t = new Thread(r, "inbox-writer");
        t.setDaemon(true);
        return t;
    });

    // 测试钩子：启用同步写入，让测试可以直接读取
    private volatile boolean synchronousWriteForTesting = false;

    /**
     * After this is called, recordAgentMemoryEvent and recordAgentMemoryEvents write on the
     * caller's thread, so a test can read the inbox right after recording without calling
     * flushInboxWrites.
     */
    public void enableSynchronousWriteForTesting() {
        this.synchronousWriteForTesting = true;
    }

    /**
     * Zeroing the timestamp as well as the list makes the next scanAllTopics read the directories
     * again.
     */
    public void clearTopicsCache() {
        this.cachedTopics = null;
        this.topicsCacheTimestamp = 0;
    }

    /**
     * Because the executor has a single thread that runs tasks in order, waiting for an empty task
     * returns only after every write submitted before it has finished. The wait is capped at 5
     * seconds, and a timeout or interruption is only logged.
     */
    public void flushInboxWrites() {
        try {
            inboxWriter.submit(() -> { }).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("[MemoryManager] Failed to flush inbox writes: {}", e.getMessage());
        }
    }

    public MemoryManager(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    // ========== Agent Memory 核心方法 ==========

    /**
     * 记录 Agent Memory 事件（异步写入）
     */
    public void recordAgentMemoryEvent(AgentMemoryEvent event) {
        // Events without a topicId are dropped here because consolidation groups events by
        // topicId.
        if (event == null || event.getTopicId() == null) {
            log.warn("[MemoryManager] Invalid event, skip recording");
            return;
        }

        // The mode is read on every call, so enabling the test hook affects only calls made after
        // it.
        if (synchronousWriteForTesting) {
            // 测试模式：同步写入
            writeEventSync(event);
        } else {
            // 生产模式：异步写入
            inboxWriter.submit(() -> {
                writeEventSync(event);
            });
        }
    }

    /**
     * 同步写入单个事件
     */
    private void writeEventSync(AgentMemoryEvent event) {
        try {
            // The date is taken when the write actually runs; in asynchronous mode an event queued
            // just before midnight can land in the next day's file.
            String today = LocalDate.now().format(DATE_FORMATTER);
            String inboxFile = INBOX_DIR + "/" + today + ".ndjson";

            // Serialising before any file is touched means a value that cannot be serialised
            // leaves the inbox unchanged.
            String json = objectMapper.writeValueAsString(event);

            java.nio.file.Path inboxPath = workspaceService.getWorkspaceRootPath()
                    .resolve(inboxFile);
            Files.createDirectories(inboxPath.getParent());
            // CREATE with APPEND creates the day's file on first use and otherwise appends. The
            // trailing newline keeps one JSON object per line, which readEventsFromFile depends
            // on.
            Files.writeString(inboxPath, json + "\n",
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);

            log.debug("[MemoryManager] Recorded event: {} for topic: {}",
                event.getEvent(), event.getTopicId());
        } catch (Exception e) {
            // Failures are only logged; in asynchronous mode the caller has already returned, so
            // the event is lost except for this log line.
            log.error("[MemoryManager] Failed to record event: {}", e.getMessage());
        }
    }

    /**
     * 批量记录 Agent Memory 事件（异步写入）
     */
    public void recordAgentMemoryEvents(List<AgentMemoryEvent> events) {
        if (events == null || events.isEmpty()) {
            return;
        }

        // Same dispatch as the single-event method; in asynchronous mode the worker reads the list
        // later, so the caller should not change it after the call.
        if (synchronousWriteForTesting) {
            writeEventsSync(events);
        } else {
            inboxWriter.submit(() -> {
                writeEventsSync(events);
            });
        }
    }

    /**
     * 同步写入批量事件
     */
    private void writeEventsSync(List<AgentMemoryEvent> events) {
        // Writes the whole batch with one append so that, within this process, its lines stay
        // together in the file.
        try {
            String today = LocalDate.now().format(DATE_FORMATTER);
            String inboxFile = INBOX_DIR + "/" + today + ".ndjson";

            java.nio.file.Path inboxPath = workspaceService.getWorkspaceRootPath()
                    .resolve(inboxFile);
            Files.createDirectories(inboxPath.getParent());

            // 按顺序写入，不用并行流
            StringBuilder batch = new StringBuilder();
            for (AgentMemoryEvent event : events) {
                // Invalid entries are skipped one by one instead of rejecting the batch, so a list
                // containing nulls still records its valid events.
                if (event == null || event.getTopicId() == null) {
                    continue;
                }
                batch.append(objectMapper.writeValueAsString(event)).append("\n");
            }

            if (batch.length() > 0) {
                // When every entry was skipped the builder is empty and the file is not touched.
                // The log line reports the size of the input list, including any skipped entries.
                Files.writeString(inboxPath, batch.toString(),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
                log.debug("[MemoryManager] Recorded {} events", events.size());
            }
        } catch (Exception e) {
            log.error("[MemoryManager] Failed to record events: {}", e.getMessage());
        }
    }

    /**
     * 读取未处理的 Agent Memory 事件
     */
    public List<AgentMemoryEvent> readUnprocessedEvents() {
        // Reads only the inbox, not processing/, so events claimed by a running consolidation are
        // not included. A missing inbox gives an empty list, and a failure partway keeps the
        // events already read.
        List<AgentMemoryEvent> events = new ArrayList<>();

        try {
            java.nio.file.Path inboxDir = workspaceService.getWorkspaceRootPath()
                    .resolve(INBOX_DIR);
            if (!Files.exists(inboxDir)) {
                return events;
            }

            try (java.util.stream.Stream<java.nio.file.Path> stream = Files.list(inboxDir)) {
                // Sorting by path gives date order because names start with yyyy-MM-dd. A renamed
                // file stem-N.ndjson sorts just before stem.ndjson, because '-' comes before '.'.
                List<java.nio.file.Path> files = stream
                        .filter(p -> p.toString().endsWith(".ndjson"))
                        .sorted()  // 按文件名排序（日期顺序）
                        .collect(Collectors.toList());

                for (java.nio.file.Path file : files) {
                    events.addAll(readEventsFromFile(file));
                }
            }
        } catch (Exception e) {
            log.error("[MemoryManager] Failed to read inbox events: {}", e.getMessage());
        }

        return events;
    }

    /**
     * Reads the whole file into memory. Blank lines are skipped, and a line that fails to parse is
     * logged and skipped so the rest still load. A read failure returns an empty list.
     */
    private List<AgentMemoryEvent> readEventsFromFile(java.nio.file.Path file) {
        List<AgentMemoryEvent> events = new ArrayList<>();

        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            for (String line : lines) {
                // 跳过空行
                if (line == null || line.isBlank()) {
                    continue;
                }

                try {
                    // Each line is parsed on its own, so one corrupt line, for example a partial
                    // write, costs only that event.
                    AgentMemoryEvent event = objectMapper.readValue(line, AgentMemoryEvent.class);
                    events.add(event);
                } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                    // 跳过损坏的行
                    log.warn("[MemoryManager] Failed to parse event: {}", line);
                }
            }
        } catch (Exception e) {
            log.error("[MemoryManager] Failed to read file {}: {}", file, e.getMessage());
        }

        return events;
    }

    /**
     * 获取 Agent Memory 元数据
     */
    public AgentMemoryState getAgentMemoryState() {
        // Holding the lock keeps this read out of the gap inside a save where state.json has been
        // moved to the backup but the new file is not yet written. Resolution order: the primary
        // file, then the backup when the primary is missing or unparsable, which is written
        // straight back as the primary, then a fresh default state.
        stateLock.lock();
        try {
            java.nio.file.Path statePath = workspaceService.getWorkspaceRootPath()
                    .resolve(STATE_FILE);
            // Built by replacing the file name inside STATE_FILE, giving
            // memory/agent/state.prev.json.
            java.nio.file.Path prevPath = workspaceService.getWorkspaceRootPath()
                    .resolve(STATE_FILE.replace("state.json", "state.prev.json"));

            // 1. 尝试读取主 state.json
            if (Files.exists(statePath)) {
                try {
                    String content = Files.readString(statePath, StandardCharsets.UTF_8);
                    return objectMapper.readValue(content, AgentMemoryState.class);
                } catch (Exception e) {
                    // 主文件损坏，尝试从备份恢复
                    log.warn("[MemoryManager] Failed to load state.json: {}", e.getMessage());
                    // When the backup is also missing or unreadable, control falls through to the
                    // fresh default state at the end.
                    AgentMemoryState restored = tryLoadFromBackup(prevPath);
                    if (restored != null) {
                        // 恢复成功，立即写回主文件
                        restorePrimaryState(restored);
                        return restored;
                    }
                }
            } else {
                // 主文件不存在，尝试从备份恢复
                AgentMemoryState restored = tryLoadFromBackup(prevPath);
                if (restored != null) {
                    restorePrimaryState(restored);
                    return restored;
                }
            }

            // 无可用状态，返回新状态
            return new AgentMemoryState();
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 尝试从备份文件恢复状态
     */
    private AgentMemoryState tryLoadFromBackup(java.nio.file.Path prevPath) {
        // Returns null when the backup is absent or cannot be parsed; callers treat null as "no
        // recoverable state".
        if (Files.exists(prevPath)) {
            try {
                String prevContent = Files.readString(prevPath, StandardCharsets.UTF_8);
                AgentMemoryState restored = objectMapper.readValue(prevContent, AgentMemoryState.class);
                log.info("[MemoryManager] Recovered state from state.prev.json");
                return restored;
            } catch (Exception prevError) {
                log.error("[MemoryManager] Failed to recover from state.prev.json: {}", prevError.getMessage());
            }
        }
        return null;
    }

    /**
     * 将恢复的状态写回主文件
     */
    private void restorePrimaryState(AgentMemoryState state) {
        // ReentrantLock lets the same thread lock again, so calling this from getAgentMemoryState,
        // which already holds stateLock, only raises the hold count.
        stateLock.lock();
        try {
            java.nio.file.Path statePath = workspaceService.getWorkspaceRootPath()
                    .resolve(STATE_FILE);
            Files.createDirectories(statePath.getParent());

            String content = objectMapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(state);
            // Unlike a save, this does not rotate the current file into state.prev.json, so the
            // backup the state came from is left in place.
            atomicWriteFile(statePath, content);
        } catch (Exception e) {
            log.error("[MemoryManager] Failed to restore primary state", e);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 保存 Agent Memory 元数据
     */
    public void saveAgentMemoryState(AgentMemoryState state) {
        // A save has two steps, done under stateLock: the current file is moved to
        // state.prev.json, then the new content is written through a temporary file. Errors are
        // logged, not thrown, so the caller cannot tell whether the save happened.
        stateLock.lock();
        try {
            java.nio.file.Path statePath = workspaceService.getWorkspaceRootPath()
                    .resolve(STATE_FILE);
            java.nio.file.Path prevPath = workspaceService.getWorkspaceRootPath()
                    .resolve(STATE_FILE.replace("state.json", "state.prev.json"));

            Files.createDirectories(statePath.getParent());

            // 1. 备份旧文件（如果存在）
            if (Files.exists(statePath)) {
                // REPLACE_EXISTING discards the older backup, so only one previous generation is
                // ever kept.
                Files.move(statePath, prevPath, StandardCopyOption.REPLACE_EXISTING);
            }

            // 2. 写入新文件（使用 .tmp + fsync + move）
            String content = objectMapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(state);
            atomicWriteFile(statePath, content);
        } catch (Exception e) {
            log.error("[MemoryManager] Failed to save state", e);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 增量更新会话计数
     */
    public void incrementSessionCount() {
        // The lock spans the read, the increment and the write, so two threads counting sessions
        // at the same time cannot both read the same value and lose one increment.
        stateLock.lock();
        try {
            // Reentrant call: getAgentMemoryState locks stateLock again on this thread, which the
            // held lock permits.
            AgentMemoryState state = getAgentMemoryState();
            state.incrementSessionCount();
            saveAgentMemoryStateInternal(state);
        } catch (Exception e) {
            log.error("[MemoryManager] Failed to increment session count", e);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * 内部保存方法（不获取锁，由调用者管理锁）
     */
    private void saveAgentMemoryStateInternal(AgentMemoryState state) throws Exception {
        // Same steps as saveAgentMemoryState, but without locking and with exceptions passed up;
        // the caller must hold stateLock and handle failures.
        java.nio.file.Path statePath = workspaceService.getWorkspaceRootPath()
                .resolve(STATE_FILE);
        java.nio.file.Path prevPath = workspaceService.getWorkspaceRootPath()
                .resolve(STATE_FILE.replace("state.json", "state.prev.json"));

        Files.createDirectories(statePath.getParent());

        // 备份旧文件
        if (Files.exists(statePath)) {
            Files.move(statePath, prevPath, StandardCopyOption.REPLACE_EXISTING);
        }

        // 写入新文件
        String content = objectMapper.writerWithDefaultPrettyPrinter()
                .writeValueAsString(state);
        atomicWriteFile(statePath, content);
    }

    /**
     * 原子写入文件（使用 .tmp + fsync + 回退策略）
     */
    private void atomicWriteFile(java.nio.file.Path target, String content) throws Exception {
        // The temporary file sits in the same directory as the target (state.json becomes
        // state.json.tmp), so the final move is a rename within one directory.
        java.nio.file.Path tmpPath = target.resolveSibling(target.getFileName() + ".tmp");
        // A leftover .tmp from an earlier interrupted write is truncated and overwritten here.
        Files.writeString(tmpPath, content, StandardCharsets.UTF_8);

        // force(true) flushes the file's content and metadata to storage; a read-only channel is
        // enough for this, and a failure is ignored so the write can still go ahead.
        try (FileChannel channel = FileChannel.open(tmpPath, StandardOpenOption.READ)) {
            channel.force(true);  // fsync
        } catch (IOException e) {
            // fsync 失败时忽略此错误
            // 注意：MOVE 操作本身还是原子的，只是不保证数据已落盘
        }

        try {
            // With an atomic move, readers see either the old file or the complete new one. When
            // the file system rejects atomic moves, a plain replacing move is used, without that
            // guarantee.
            Files.move(tmpPath, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // 不支持 ATOMIC_MOVE 时做兜底
            Files.move(tmpPath, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * 构建上下文提示
     */
    public String buildContextPrompt(String query) {
        // Passes a null context, which selectRelevantAgentMemories treats as an empty string.
        return buildContextPrompt(query, null);
    }

    /**
     * 构建上下文提示（包含相关记忆）
     */
    public String buildContextPrompt(String query, String context) {
        // Builds up to three sections in a fixed order: matching memory snapshots, user
        // preferences, then matching tables. A section is added only when it has content. Any
        // exception stops building, and the text built so far is returned.
        StringBuilder sb = new StringBuilder();

        try {
            // 1. 选择相关 Agent Memory
            List<AgentMemorySnapshot> agentMemories = selectRelevantAgentMemories(query, context);
            if (!agentMemories.isEmpty()) {
                sb.append("## 相关记忆\n\n");
                for (AgentMemorySnapshot snapshot : agentMemories) {
                    sb.append("### ").append(snapshot.getName()).append("\n");
                    sb.append(snapshot.getContent()).append("\n");
                    // isStale belongs to the snapshot; for stale snapshots a line with the
                    // snapshot date asks the model to verify the memory before relying on it.
                    if (snapshot.isStale()) {
                        sb.append("⚠️ 此记忆快照日期：").append(snapshot.getSnapshotDate())
                          .append("，请验证后使用。\n");
                    }
                    sb.append("\n");
                }
            }

            // 2. 加载用户偏好
            String preferences = getPreferences();
            if (preferences != null && !preferences.isBlank()) {
                sb.append("## 用户偏好\n").append(preferences).append("\n\n");
            }

            // 3. 加载相关表上下文
            List<Map<String, Object>> tables = getRelevantTables(query);
            if (tables != null && !tables.isEmpty()) {
                sb.append("## 相关表信息\n");
                for (Map<String, Object> table : tables) {
                    // Each table becomes a "project.name: description" line. StringBuilder prints
                    // a missing project or name as "null", while a missing description prints as
                    // an empty string.
                    sb.append("- ").append(table.get("project")).append(".")
                        .append(table.get("name")).append(": ")
                        .append(table.get("description") != null ? table.get("description") : "")
                        .append("\n");
                }
                sb.append("\n");
            }
        } catch (Exception e) {
            log.warn("[MemoryManager] Failed to build context prompt: {}", e.getMessage());
        }

        return sb.toString();
    }

    /**
     * 获取用户偏好
     */
    public String getPreferences() {
        // 检查缓存
        if (cachedPreferences != null && System.currentTimeMillis() - cacheTimestamp < CACHE_TTL) {
            // The cache is used only when a non-null value was loaded less than CACHE_TTL ms ago;
            // a null result from the service is never cached, so it is fetched again on every
            // call.
            return cachedPreferences;
        }

        try {
            cachedPreferences = workspaceService.getPreferences();
            cacheTimestamp = System.currentTimeMillis();
            return cachedPreferences;
        } catch (Exception e) {
            // A load failure returns null and leaves the previous cache and timestamp as they
            // were.
            log.debug("[MemoryManager] Failed to load preferences: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 保存用户偏好
     */
    public void savePreferences(String content) {
        // The cache is updated only after the service has saved successfully. Unlike most methods
        // here, a failure is rethrown as an unchecked exception so the caller learns of it.
        try {
            workspaceService.savePreferences(content);
            cachedPreferences = content;
            cacheTimestamp = System.currentTimeMillis();
            log.info("[MemoryManager] Preferences saved");
        } catch (Exception e) {
            log.error("[MemoryManager] Failed to save preferences: {}", e.getMessage());
            throw new RuntimeException("保存偏好失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取相关表上下文
     */
    public List<Map<String, Object>> getRelevantTables(String query) {
        // Matching runs in one direction: a table matches when its whole name or whole description
        // appears inside the lower-cased query. For example, the query "count rows in Orders"
        // matches a table named "orders", but the query "ord" matches nothing.
        List<Map<String, Object>> allTables = getTableContexts();
        if (allTables == null || allTables.isEmpty()) {
            return Collections.emptyList();
        }

        // 按 query 匹配表名或描述
        List<Map<String, Object>> relevant = new ArrayList<>();
        for (Map<String, Object> table : allTables) {
            String name = (String) table.get("name");
            String description = (String) table.get("description");

            // A null query matches no table, so it always ends in the fallback below.
            if (query != null) {
                String lowerQuery = query.toLowerCase();
                if ((name != null && lowerQuery.contains(name.toLowerCase())) ||
                    (description != null && lowerQuery.contains(description.toLowerCase()))) {
                    relevant.add(table);
                }
            }
        }

        // 如果没有匹配到，返回前 5 个作为兜底
        if (relevant.isEmpty() && allTables.size() > 0) {
            // The fallback is a subList view of the cached list, not a copy, so it reflects later
            // changes made to the cache.
            return allTables.subList(0, Math.min(5, allTables.size()));
        }

        return relevant;
    }

    /**
     * 获取所有表上下文
     */
    public List<Map<String, Object>> getTableContexts() {
        // 检查缓存
        if (cachedTableContexts != null && System.currentTimeMillis() - tableContextsCacheTimestamp < CACHE_TTL) {
            // Callers receive the cached list itself, so anything they change in it is seen by
            // every later caller until the cache expires.
            return cachedTableContexts;
        }

        try {
            // On failure an empty list is returned and the cached list and timestamp stay
            // unchanged.
            cachedTableContexts = workspaceService.getTableContexts();
            tableContextsCacheTimestamp = System.currentTimeMillis();
            return cachedTableContexts;
        } catch (Exception e) {
            log.debug("[MemoryManager] Failed to load table contexts: {}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 保存表上下文
     */
    public void saveTableContext(String project, String name, String description,
                                  Map<String, Object> schema, List<String> columns) {
        // Builds the stored record in insertion order: project, name, description, schema, columns
        // and an updatedAt time in epoch milliseconds. The record is persisted through the
        // workspace service before the cache is touched.
        try {
            Map<String, Object> context = new LinkedHashMap<>();
            context.put("project", project);
            context.put("name", name);
            context.put("description", description);
            context.put("schema", schema);
            context.put("columns", columns);
            context.put("updatedAt", System.currentTimeMillis());

            workspaceService.saveTableContext(context);

            // 更新缓存
            if (cachedTableContexts == null) {
                // The cache timestamp is not updated here, so when nothing had been loaded yet or
                // the cache was cleared (timestamp 0), the next getTableContexts still reloads the
                // full list from the service.
                cachedTableContexts = new ArrayList<>();
            }
            // 移除旧的
            cachedTableContexts.removeIf(t -> name.equals(t.get("name")) && project.equals(t.get("project")));
            cachedTableContexts.add(context);

            log.info("[MemoryManager] Table context saved: {}.{}", project, name);
        } catch (Exception e) {
            log.error("[MemoryManager] Failed to save table context: {}", e.getMessage());
        }
    }

    /**
     * 从对话中提取并保存记忆
     * 简化版：通过启发式规则识别表引用
     */
    public void extractAndSaveMemory(String sessionId, String userMessage, String assistantMessage) {
        // Runs five steps in order: find table names, build one table-discovered event per name,
        // check the user message for preference wording, queue the events, then count the session.
        // An exception in any step is logged and skips the steps after it.
        try {
            // 1. 提取表引用
            List<String> tables = extractTableNames(userMessage + " " + assistantMessage);

            // 2. 为每个表生成事件（异步批量）
            List<AgentMemoryEvent> events = new ArrayList<>();
            for (String table : tables) {
                log.debug("[MemoryManager] Extracted table reference: {}", table);
                // Splitting on dots: "sales.dw.orders" gives project "sales" and table
                // "dw.orders", and "sales.orders" gives project "sales" and table "orders".
                String[] parts = table.split("\\.");
                String project;
                String tableName;

                if (parts.length >= 3) {
                    project = parts[0];
                    tableName = parts[1] + "." + parts[2];
                } else if (parts.length == 2) {
                    project = parts[0];
                    tableName = parts[1];
                } else {
                    project = "unknown";
                    tableName = table;
                }

                // The event gets an empty data map, so for these events createSnapshot falls back
                // to "unknown" names and project.table descriptions only as far as tableDiscovered
                // fills in data.
                events.add(AgentMemoryEvent.tableDiscovered(project, tableName, Map.of(), sessionId));
            }

            // 3. 提取用户偏好
            extractPreferences(userMessage);

            // 4. 批量记录事件（异步）
            if (!events.isEmpty()) {
                // Queued as one batch, so the events of one exchange are appended together.
                recordAgentMemoryEvents(events);
            }

            // 5. 增量更新会话计数
            incrementSessionCount();

        } catch (Exception e) {
            log.warn("[MemoryManager] Failed to extract memory: {}", e.getMessage());
        }
    }

    /**
     * 从文本中提取 SQL 表名
     */
    private List<String> extractTableNames(String text) {
        // Finds dotted identifiers of two or three parts, each part starting with a letter or
        // underscore. The java., org. and com. prefixes are dropped, and duplicates are removed
        // without regard to case, keeping the first spelling. In "a.b.c.d" only "a.b.c" is found,
        // because the next search starts at ".d", which has no further dot. Numbers such as 3.14
        // never match.
        List<String> tables = new ArrayList<>();

        // 匹配模式: project.table 或 project.schema.table
        java.util.regex.Pattern qualifiedPattern = java.util.regex.Pattern.compile(
            "\\b([a-zA-Z_][a-zA-Z0-9_]*\\.[a-zA-Z_][a-zA-Z0-9_]*(?:\\.[a-zA-Z_][a-zA-Z0-9_]*)?)\\b"
        );

        // The pattern is compiled again on every call.
        java.util.regex.Matcher matcher = qualifiedPattern.matcher(text);
        Set<String> seen = new HashSet<>();

        while (matcher.find()) {
            String match = matcher.group(1);
            // 过滤掉常见的非表名模式
            if (!match.startsWith("java.") &&
                !match.startsWith("org.") &&
                !match.startsWith("com.") &&
                seen.add(match.toLowerCase())) {
                tables.add(match);
            }
        }

        return tables;
    }

    /**
     * 检测用户偏好信息
     */
    private void extractPreferences(String userMessage) {
        // 检测可能的偏好表达
        if (userMessage.contains("经常") || userMessage.contains("总是") || userMessage.contains("习惯")) {
            // 目前仅记录日志
            log.debug("[MemoryManager] Detected preference pattern in message");
        }
    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        // Clears only the preference and table-context caches; the topics cache has its own
        // clearTopicsCache.
        this.cachedPreferences = null;
        this.cachedTableContexts = null;
        this.cacheTimestamp = 0;
        this.tableContextsCacheTimestamp = 0;
    }

    // ========== Agent Memory 巩固功能 ==========

    // 巩固锁
    private final AtomicBoolean consolidationInProgress = new AtomicBoolean(false);
    // 元数据写入锁（保护 state.json 读-改-写原子性）
    private final ReentrantLock stateLock = new ReentrantLock();

    // Agent Memory 常量
    private static final int MIN_HOURS_BETWEEN_CONSOLIDATION = 24;
    /**
     * Both gates must pass for automatic consolidation: at least MIN_HOURS_BETWEEN_CONSOLIDATION
     * whole hours since the last run and at least this many sessions since then.
     * triggerConsolidation skips both.
     */
    private static final int MIN_SESSIONS_BEFORE_CONSOLIDATION = 5;
    /**
     * The token budget applied to selected snapshots, measured with estimateTokens rather than a
     * real tokenizer.
     */
    private static final int MAX_MEMORY_TOKENS = 1500;

    /**
     * 检查并巩固 Agent Memory
     */
    public void checkAndConsolidate() {
        // compareAndSet lets only one caller move the flag from false to true. Every early return
        // below clears the flag itself, and once consolidateMemories is reached its finally block
        // clears it.
        if (!consolidationInProgress.compareAndSet(false, true)) {
            log.debug("[MemoryManager] Consolidation already in progress, skip");
            return;
        }

        try {
            AgentMemoryState state = getAgentMemoryState();

            // 1. 时间门禁（距上次巩固至少 24 小时）
            long hoursSinceLastConsolidation = calculateHoursSince(state.getLastConsolidationTime());
            // calculateHoursSince returns Long.MAX_VALUE for a missing or unparsable time, so the
            // first consolidation always passes this gate. Hours are truncated: 23 hours 59
            // minutes counts as 23 and fails.
            if (hoursSinceLastConsolidation < MIN_HOURS_BETWEEN_CONSOLIDATION) {
                log.debug("[MemoryManager] Time condition not met: {}h < {}h",
                    hoursSinceLastConsolidation, MIN_HOURS_BETWEEN_CONSOLIDATION);
                consolidationInProgress.set(false);
                return;
            }

            // 2. 会话数门禁（累积 5 个会话）
            int sessionsSinceLastConsolidation = state.getEffectiveSessionsSinceConsolidation();
            // The count comes from the state object; incrementSessionCount raises it once for each
            // call to extractAndSaveMemory that gets that far.
            if (sessionsSinceLastConsolidation < MIN_SESSIONS_BEFORE_CONSOLIDATION) {
                log.debug("[MemoryManager] Session count not met: {} < {}",
                    sessionsSinceLastConsolidation, MIN_SESSIONS_BEFORE_CONSOLIDATION);
                consolidationInProgress.set(false);
                return;
            }

            // 3. 执行巩固
            consolidateMemories(state);

        } catch (Exception e) {
            log.error("[MemoryManager] Consolidation check failed", e);
            // Also clears the flag when loading state fails before consolidateMemories is reached.
            consolidationInProgress.set(false);
        }
    }

    /**
     * 手动触发巩固（忽略门禁条件）
     *
     * @return 巩固结果消息
     */
    public String triggerConsolidation() {
        // Returns user-facing messages instead of throwing. Because consolidateMemories logs its
        // own failures, the "triggered" message is returned once it has run, even when there was
        // nothing to consolidate.
        if (!consolidationInProgress.compareAndSet(false, true)) {
            return "记忆合并正在执行中，请稍后再试";
        }

        try {
            consolidateMemories(getAgentMemoryState());
            return "记忆合并已触发";
        } catch (Exception e) {
            consolidationInProgress.set(false);
            return "记忆合并失败: " + e.getMessage();
        }
    }

    /**
     * 巩固记忆（扫描原始 inbox）
     */
    private void consolidateMemories(AgentMemoryState state) {
        // Steps: claim the inbox files, read their events, group them by topicId, then create or
        // update one snapshot per topic for today. After that it rebuilds the index and MEMORY.md
        // and finally either deletes the claimed files and records the run in state, or puts the
        // files back in the inbox for a retry.
        try {
            // 1. 一次性 Claim：processing 目录只调用一次（内部已包含恢复逻辑）
            List<Path> claimedFiles = claimInboxFiles();
            if (claimedFiles.isEmpty()) {
                log.debug("[MemoryManager] No events to consolidate");
                return;
            }

            List<AgentMemoryEvent> events = new ArrayList<>();
            for (Path file : claimedFiles) {
                // Events are read from the claimed copies in processing/, so events appended to
                // the inbox during this run stay there for the next consolidation.
                events.addAll(readEventsFromFile(file));
            }

            if (events.isEmpty()) {
                log.debug("[MemoryManager] Claimed files had no valid events");
                // Files that had only blank or unparsable lines are deleted here without recording
                // a consolidation in state.
                deleteClaimedFiles(claimedFiles);  // 无有效事件，删除空文件
                return;
            }

            log.info("[MemoryManager] Starting memory consolidation, {} events from {} files",
                events.size(), claimedFiles.size());

            // 2. 按 topicId 分组
            Map<String, List<AgentMemoryEvent>> grouped = events.stream()
                    .filter(event -> event.getTopicId() != null)
                    .collect(Collectors.groupingBy(AgentMemoryEvent::getTopicId));

            // Events without a topicId were filtered out before grouping, so the first count can
            // be higher than the total across topics.
            log.info("[MemoryManager] Processing {} events across {} topics",
                    events.size(), grouped.size());

            // 3. 按 Topic + 日期生成快照
            int snapshotsCreated = 0;
            int snapshotsUpdated = 0;
            // Cleared by any topic that throws. Deleting the claimed files depends on it, so one
            // failing topic sends every claimed file back for a retry, including events of topics
            // that did succeed.
            boolean allSnapshotsSucceeded = true;

            for (Map.Entry<String, List<AgentMemoryEvent>> entry : grouped.entrySet()) {
                String topicId = entry.getKey();
                List<AgentMemoryEvent> topicEvents = entry.getValue();

                // 解析 topicId 获取类型
                AgentMemoryTopic.MemoryType type = AgentMemoryTopic.parseTypeFromTopicId(topicId);
                // A topic whose type cannot be parsed is skipped without clearing
                // allSnapshotsSucceeded, so its events are deleted with the claimed files when the
                // other topics succeed.
                if (type == null) {
                    log.warn("[MemoryManager] Unknown type for topic: {}", topicId);
                    continue;
                }

                // 检查当前 Topic 今日是否有快照
                Optional<AgentMemorySnapshot> existingToday = findSnapshotByTopicAndDate(
                        topicId, LocalDate.now());

                try {
                    // At most one snapshot per topic and day is created here: the first run of the
                    // day creates it, and later runs the same day update it.
                    if (existingToday.isPresent()) {
                        // 累积更新当前 Topic 的今日快照
                        updateSnapshot(existingToday.get(), topicEvents);
                        snapshotsUpdated++;
                    } else {
                        // 创建当前 Topic 的新快照
                        createSnapshot(topicId, type, topicEvents);
                        snapshotsCreated++;
                    }
                } catch (Exception e) {
                    // A failure is contained to its topic, and the loop continues with the others.
                    log.error("[MemoryManager] Failed to process topic {}: {}", topicId, e.getMessage());
                    allSnapshotsSucceeded = false;
                }
            }

            // 4. 重置缓存，确保后续筛选读取最新数据
            clearTopicsCache();

            // 5. 更新索引和 MEMORY.md
            updateIndexJson();
            updateMemoryMd();

            // 6. 仅在所有快照都成功时删除文件
            if (allSnapshotsSucceeded) {
                // State is updated only when deletion succeeded, so a recorded consolidation
                // always means its input files are gone.
                boolean filesDeleted = deleteClaimedFiles(claimedFiles);

                // 仅在文件也删除成功时更新 state
                if (filesDeleted) {
                    // State is read again under the lock instead of reusing the copy passed in, so
                    // session increments made while consolidating are kept when the consolidation
                    // time is recorded.
                    stateLock.lock();
                    try {
                        state = getAgentMemoryState();
                        state.recordConsolidation(events.size());
                        saveAgentMemoryStateInternal(state);
                    } catch (Exception e) {
                        log.error("[MemoryManager] Failed to save consolidation state", e);
                    } finally {
                        stateLock.unlock();
                    }

                    log.info("[MemoryManager] Consolidation completed: {} created, {} updated",
                            snapshotsCreated, snapshotsUpdated);
                } else {
                    log.warn("[MemoryManager] Failed to delete some claimed files, " +
                            "skipping state update to prevent duplicate processing");
                }
            } else {
                // Released files keep their names in the inbox unless a file of that name already
                // exists there. Any that fail to move stay in processing/ and are recovered on the
                // next claim.
                log.warn("[MemoryManager] Consolidation partially failed, keeping claimed files for retry");
                // 将 processing 文件移回 inbox 重试
                releaseClaimedFiles(claimedFiles);
            }

        } catch (Exception e) {
            log.error("[MemoryManager] Consolidation failed", e);
        } finally {
            // Runs on every exit path, including the early returns above, so checkAndConsolidate
            // and triggerConsolidation never leave the flag set after this method.
            consolidationInProgress.set(false);
            clearTopicsCache();  // 确保缓存被重置
        }
    }

    /**
     * 原子 Claim inbox 文件
     * 优先 ATOMIC_MOVE，不支持时回退 REPLACE_EXISTING
     * 每个文件独立处理，单个失败不影响其他文件
     */
    private List<Path> claimInboxFiles() {
        // Moves each inbox file into processing/ under the same name and returns the new paths.
        // Files that fail to move are logged and left in the inbox, and the others are still
        // claimed.
        List<Path> claimed = new ArrayList<>();

        try {
            java.nio.file.Path inboxDir = workspaceService.getWorkspaceRootPath()
                    .resolve(INBOX_DIR);
            java.nio.file.Path processingDir = workspaceService.getWorkspaceRootPath()
                    .resolve(PROCESSING_DIR);

            // 恢复上次中断的 processing 文件（必须在扫描前）
            recoverOrphanedProcessingFiles();

            // Orphans from an earlier run were moved back into the inbox just before this, so the
            // listing below claims them together with new files.
            if (!Files.exists(inboxDir)) {
                return claimed;
            }

            // processing/ is created only when there is an inbox to claim from.
            Files.createDirectories(processingDir);

            try (Stream<Path> stream = Files.list(inboxDir)) {
                List<Path> files = stream
                        .filter(p -> p.toString().endsWith(".ndjson"))
                        .sorted()
                        .collect(Collectors.toList());

                // 每个文件独立处理，单个失败不影响其他文件
                for (Path file : files) {
                    // Same file name in processing/. Recovery has already emptied processing/ of
                    // .ndjson files, so the atomic move normally finds no file of that name.
                    Path target = processingDir.resolve(file.getFileName());
                    try {
                        // Without REPLACE_EXISTING, the atomic move fails instead of overwriting
                        // if a same-named file is already in processing/.
                        Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
                        claimed.add(target);
                    } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                        // 兜底：REPLACE_EXISTING
                        Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
                        // Reached only after the fallback move succeeds; if that move throws, the
                        // exception ends the whole claim loop and is logged below.
                        claimed.add(target);
                    } catch (Exception e) {
                        // 单个文件失败不影响其他文件，继续处理
                        log.warn("[MemoryManager] Failed to claim inbox file {}: {}",
                            file.getFileName(), e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            // A listing or directory failure returns whatever was claimed before it.
            log.error("[MemoryManager] Failed to claim inbox files: {}", e.getMessage());
        }

        return claimed;
    }

    /**
     * 恢复 processing/ 中孤儿文件
     */
    private void recoverOrphanedProcessingFiles() {
        // Moves every .ndjson file left in processing/ by an interrupted consolidation, or by a
        // failed delete or release, back into the inbox. A name clash there is resolved with
        // inboxTargetFor.
        java.nio.file.Path processingDir = workspaceService.getWorkspaceRootPath()
                .resolve(PROCESSING_DIR);
        if (!Files.exists(processingDir)) return;

        try (Stream<Path> stream = Files.list(processingDir)) {
            List<Path> orphaned = stream
                    .filter(p -> p.toString().endsWith(".ndjson"))
                    .collect(Collectors.toList());

            if (!orphaned.isEmpty()) {
                log.info("[MemoryManager] Recovering {} orphaned files from processing/",
                        orphaned.size());
                java.nio.file.Path inboxDir = workspaceService.getWorkspaceRootPath()
                        .resolve(INBOX_DIR);
                Files.createDirectories(inboxDir);
                for (Path file : orphaned) {
                    try {
                        Path target = inboxTargetFor(inboxDir, file);
                        // A plain move without REPLACE_EXISTING fails rather than overwrite, so a
                        // name that appears between the check and the move leaves the file in
                        // processing/ for the next attempt.
                        Files.move(file, target);
                    } catch (Exception e) {
                        log.warn("[MemoryManager] Failed to recover orphaned file {}: {}",
                                file.getFileName(), e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            log.error("[MemoryManager] Failed to scan processing/ for orphaned files: {}",
                    e.getMessage());
        }
    }

    /**
     * 删除已处理的 processing 文件
     *
     * @return true 如果所有文件都删除成功，false 如果有任何失败
     */
    private boolean deleteClaimedFiles(List<Path> claimedFiles) {
        // Returns false if any file could not be deleted. The caller then skips the state update.
        boolean allDeleted = true;
        for (Path file : claimedFiles) {
            try {
                // deleteIfExists counts an already missing file as deleted.
                Files.deleteIfExists(file);
                log.debug("[MemoryManager] Deleted processed file: {}", file.getFileName());
            } catch (Exception e) {
                log.warn("[MemoryManager] Failed to delete processed file {}: {}",
                    file.getFileName(), e.getMessage());
                allDeleted = false;
            }
        }
        // 清理 processing/ 目录（如果为空）
        try {
            java.nio.file.Path processingDir = workspaceService.getWorkspaceRootPath()
                    .resolve(PROCESSING_DIR);
            if (Files.exists(processingDir)) {
                try (Stream<Path> stream = Files.list(processingDir)) {
                    // Removes processing/ only when the listing finds nothing left in it; errors
                    // during this cleanup are ignored and do not change the result.
                    if (stream.findAny().isEmpty()) {
                        Files.deleteIfExists(processingDir);
                    }
                }
            }
        } catch (Exception ignored) {}
        return allDeleted;
    }

    /**
     * 释放 claimed 文件回 inbox（用于失败重试）
     * 将 processing 文件移回 inbox，使其可被下次 consolidation 重新 claim
     */
    private void releaseClaimedFiles(List<Path> claimedFiles) {
        // Moves claimed files back to the inbox so the next consolidation claims them again.
        java.nio.file.Path inboxDir = workspaceService.getWorkspaceRootPath()
            .resolve(INBOX_DIR);
        try {
            // A failure to create the inbox is ignored here; each move below then fails and is
            // logged on its own.
            Files.createDirectories(inboxDir);
        } catch (Exception ignored) {}
        // Each file is moved independently, so one failure does not stop the rest.
        for (Path file : claimedFiles) {
            try {
                Path target = inboxTargetFor(inboxDir, file);
                Files.move(file, target);
            } catch (Exception e) {
                log.warn("[MemoryManager] Failed to release file back to inbox: {}: {}",
                    file.getFileName(), e.getMessage());
            }
        }
    }

    /**
     * Keeps the original name when it is free. Otherwise it appends "-" and System.nanoTime()
     * before the extension, so day.ndjson becomes day-N.ndjson.
     */
    private Path inboxTargetFor(Path inboxDir, Path file) {
        Path target = inboxDir.resolve(file.getFileName());
        if (!Files.exists(target)) {
            return target;
        }
        String name = file.getFileName().toString();
        // Safe to cut the suffix because both callers pass only files whose names end in .ndjson.
        String stem = name.substring(0, name.length() - ".ndjson".length());
        return inboxDir.resolve(stem + "-" + System.nanoTime() + ".ndjson");
    }

    /**
     * 查找指定 Topic 在指定日期的快照
     */
    private Optional<AgentMemorySnapshot> findSnapshotByTopicAndDate(String topicId, LocalDate date) {
        // Looks up the topic through the cached scan, so within one consolidation the whole loop
        // reuses a single directory scan. Any error is treated as "no snapshot", which leads the
        // caller to create a new one.
        try {
            String dateStr = date.format(DATE_FORMATTER);
            AgentMemoryTopic topic = getAgentMemoryTopic(topicId);
            if (topic == null || topic.getSnapshots() == null) {
                return Optional.empty();
            }
            return topic.getSnapshots().stream()
                .filter(s -> dateStr.equals(s.getSnapshotDate()))
                .findFirst();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * 创建新快照
     */
    private void createSnapshot(String topicId, AgentMemoryTopic.MemoryType type,
                                List<AgentMemoryEvent> events) throws Exception {

        // Fills a new snapshot from this run's events for one topic. The name and description come
        // from the first event's data only. Session ids are de-duplicated in order of first
        // appearance, and confidence comes from the event count. The file is written under the
        // type's directory, replacing any existing file at the generated path.
        AgentMemorySnapshot snapshot = new AgentMemorySnapshot();
        snapshot.setTopicId(topicId);
        snapshot.setType(type);

        // 从事件中提取名称和描述
        AgentMemoryEvent firstEvent = events.get(0);
        Map<String, Object> data = firstEvent.getData();

        String name = extractNameFromData(data, type);
        String description = extractDescriptionFromData(data, type);

        snapshot.setName(name);
        snapshot.setDescription(description);
        snapshot.setSnapshotDate(LocalDate.now().format(DATE_FORMATTER));
        snapshot.setCapturedAt(Instant.now().toString());
        snapshot.setSourceSessionIds(events.stream()
            .map(AgentMemoryEvent::getSessionId)
            .distinct()
            .collect(Collectors.toList()));
        // Based only on this run's event count, for example 3 events give 0.8.
        snapshot.setConfidence(calculateConfidence(events));
        snapshot.setStatus(AgentMemorySnapshot.SnapshotStatus.ACTIVE);

        // 生成快照内容
        String content = generateSnapshotContent(snapshot, events);
        snapshot.setContent(content);

        // 生成路径
        String typeDir = TYPE_DIRS.get(type);
        String fileName = snapshot.generateFileName();
        String relativePath = typeDir + "/" + fileName;
        snapshot.setPath(relativePath);

        // 写入文件
        java.nio.file.Path filePath = workspaceService.getWorkspaceRootPath()
            .resolve(relativePath);
        Files.createDirectories(filePath.getParent());
        // Files.writeString uses UTF-8 and overwrites an existing file of the same name.
        Files.writeString(filePath, formatSnapshotWithFrontmatter(snapshot, content));

        log.debug("[MemoryManager] Created snapshot: {}", relativePath);
    }

    /**
     * 更新现有快照
     */
    private void updateSnapshot(AgentMemorySnapshot snapshot,
                                List<AgentMemoryEvent> events) throws Exception {

        // 添加新的 sessionIds
        List<String> existingSessions = snapshot.getSourceSessionIds();
        // Adds new session ids to those already stored and raises confidence by a fixed 0.1,
        // capped at 1.0 (for example 0.95 becomes 1.0), however many events arrived. The body is
        // regenerated from this run's events only, so the previous event summary is replaced.
        // capturedAt and the snapshot date stay unchanged.
        if (existingSessions == null) {
            existingSessions = new ArrayList<>();
        }
        for (AgentMemoryEvent event : events) {
            // A linear contains check keeps the list free of duplicates and in order of first
            // appearance.
            if (!existingSessions.contains(event.getSessionId())) {
                existingSessions.add(event.getSessionId());
            }
        }
        snapshot.setSourceSessionIds(existingSessions);

        // 更新置信度
        snapshot.setConfidence(Math.min(1.0, snapshot.getConfidence() + 0.1));

        // 更新内容
        String content = generateSnapshotContent(snapshot, events);
        snapshot.setContent(content);

        // 写入文件
        java.nio.file.Path filePath = workspaceService.getWorkspaceRootPath()
            .resolve(snapshot.getPath());
        // Writes back to the path stored when the file was scanned; its directory already exists
        // because the file was read from it.
        Files.writeString(filePath, formatSnapshotWithFrontmatter(snapshot, content));

        log.debug("[MemoryManager] Updated snapshot: {}", snapshot.getPath());
    }

    /**
     * 计算距离 ISO 时间的小时数
     */
    private long calculateHoursSince(String isoTime) {
        // Missing, blank or unparsable times return Long.MAX_VALUE, so any hour threshold passes.
        // Integer division truncates, so 90 minutes gives 1. A time in the future gives a negative
        // value.
        if (isoTime == null || isoTime.isBlank()) {
            return Long.MAX_VALUE;
        }
        try {
            Instant instant = Instant.parse(isoTime);
            long millis = System.currentTimeMillis() - instant.toEpochMilli();
            return millis / (1000 * 60 * 60);
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * 解析字符串列表
     * 处理 [a, b, c] 格式
     */
    private List<String> parseStringList(String value) {
        // Reverses the List.toString form written into frontmatter: "[s1, s2]" gives [s1, s2],
        // "[]" or a blank value gives an empty list, and "[null]" gives the string "null". An id
        // containing a comma would be split in two.
        if (value == null || value.isBlank()) {
            return new ArrayList<>();
        }

        // 去除前后空格
        String trimmed = value.trim();

        // 去除数组方括号：[a, b, c]
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }

        // 空列表
        if (trimmed.isBlank()) {
            return new ArrayList<>();
        }

        // 分割并去除空格
        return Arrays.stream(trimmed.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * 从数据中提取名称
     */
    private String extractNameFromData(Map<String, Object> data, AgentMemoryTopic.MemoryType type) {
        // A null data map gives "unknown". Otherwise each type reads its own key, defaulting to
        // "unknown" when the key is absent.
        if (data == null) return "unknown";

        return switch (type) {
            case TABLE -> data.getOrDefault("table", "unknown").toString();
            case QUERY_PATTERN -> data.getOrDefault("name", "unknown").toString();
            case USER -> data.getOrDefault("preferenceType", "unknown").toString();
            case FEEDBACK -> data.getOrDefault("feedbackType", "unknown").toString();
        };
    }

    /**
     * 从数据中提取描述
     */
    private String extractDescriptionFromData(Map<String, Object> data, AgentMemoryTopic.MemoryType type) {
        if (data == null) return "";

        return switch (type) {
            // For tables the order is: a non-blank schema.description, then a non-blank top-level
            // description, then "project.table". For example, project "sales" and table "orders"
            // give "sales.orders", and with both keys missing the result is ".".
            case TABLE -> {
                // 优先从 schema.description 提取
                Object schemaObj = data.get("schema");
                if (schemaObj instanceof Map<?, ?> schema) {
                    Object desc = schema.get("description");
                    if (desc != null && !desc.toString().isBlank()) {
                        yield desc.toString();
                    }
                }
                // 兜底：顶层 description，否则用 project.table
                Object topLevelDesc = data.get("description");
                yield topLevelDesc != null && !topLevelDesc.toString().isBlank() ?
                    topLevelDesc.toString() : data.getOrDefault("project", "") + "." + data.getOrDefault("table", "");
            }
            case QUERY_PATTERN -> data.getOrDefault("description", "").toString();
            // For USER memories the description is "key: value"; with both keys missing it becomes
            // ": ".
            case USER -> data.getOrDefault("key", "") + ": " + data.getOrDefault("value", "");
            case FEEDBACK -> data.getOrDefault("content", "").toString();
        };
    }

    /**
     * 计算置信度
     */
    private double calculateConfidence(List<AgentMemoryEvent> events) {
        // 基于事件数量计算置信度
        int count = events.size();
        // One event gives 0.6, two give 0.7, four give 0.9, and five or more reach the 0.95 cap.
        return Math.min(0.95, 0.5 + (count * 0.1));
    }

    /**
     * 生成快照内容
     */
    private String generateSnapshotContent(AgentMemorySnapshot snapshot,
                                           List<AgentMemoryEvent> events) {
        // The body is a heading with the snapshot name, the type, the number of source sessions
        // and the confidence to two decimals, then one line per event with its event name and the
        // data map's toString form.
        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(snapshot.getName()).append("\n\n");
        sb.append("## 基本信息\n");
        sb.append("- 类型：").append(snapshot.getType()).append("\n");
        sb.append("- 来源会话：").append(snapshot.getSourceSessionIds() != null ?
            snapshot.getSourceSessionIds().size() : 0).append("\n");
        sb.append("- 置信度：").append(String.format("%.2f", snapshot.getConfidence())).append("\n\n");

        if (!events.isEmpty()) {
            sb.append("## 事件摘要\n");
            for (AgentMemoryEvent event : events) {
                sb.append("- ").append(event.getEvent()).append(": ");
                if (event.getData() != null) {
                    sb.append(event.getData().toString());
                }
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * 格式化快照内容（带 Frontmatter）
     */
    private String formatSnapshotWithFrontmatter(AgentMemorySnapshot snapshot, String content) {
        // Writes the key-value header that parseSnapshotFile reads back. Each value must stay on
        // one line, because the parser splits the header at newlines and each line at its first
        // colon. Type and status are written in lower case and parsed back in upper case, and the
        // session ids use List.toString, which parseStringList reverses.
        StringBuilder sb = new StringBuilder();
        sb.append("---\n");
        sb.append("topicId: ").append(snapshot.getTopicId()).append("\n");
        sb.append("type: ").append(snapshot.getType().name().toLowerCase()).append("\n");
        sb.append("name: ").append(snapshot.getName()).append("\n");
        sb.append("description: ").append(snapshot.getDescription()).append("\n");
        sb.append("snapshotDate: ").append(snapshot.getSnapshotDate()).append("\n");
        sb.append("capturedAt: ").append(snapshot.getCapturedAt()).append("\n");
        sb.append("sourceSessionIds: ").append(snapshot.getSourceSessionIds()).append("\n");
        sb.append("confidence: ").append(snapshot.getConfidence()).append("\n");
        sb.append("status: ").append(snapshot.getStatus().name().toLowerCase()).append("\n");
        sb.append("---\n\n");
        sb.append(content);
        return sb.toString();
    }

    /**
     * 更新 index.json
     */
    public void updateIndexJson() {
        // Built from scanAllTopics, which can return a cached scan up to a minute old unless the
        // cache was cleared just before. The file is written directly, not through the
        // temporary-file route used for state.json.
        try {
            List<AgentMemoryTopic> topics = scanAllTopics();

            Map<String, Object> index = new LinkedHashMap<>();
            List<Map<String, Object>> topicsData = new ArrayList<>();

            for (AgentMemoryTopic topic : topics) {
                Map<String, Object> topicMap = new LinkedHashMap<>();
                topicMap.put("topicId", topic.getTopicId());
                topicMap.put("type", topic.getType().name().toLowerCase());
                topicMap.put("name", topic.getName());
                topicMap.put("description", topic.getDescription());
                topicMap.put("latestSnapshotDate", topic.getLatestSnapshotDate());
                topicMap.put("snapshotCount", topic.getSnapshotCount());

                List<Map<String, Object>> snapshotsData = new ArrayList<>();
                // Only the date and path of each snapshot go into the index; names and
                // descriptions are stored once per topic.
                for (AgentMemorySnapshot snapshot : topic.getSnapshots()) {
                    Map<String, Object> snapshotMap = new LinkedHashMap<>();
                    snapshotMap.put("date", snapshot.getSnapshotDate());
                    snapshotMap.put("path", snapshot.getPath());
                    snapshotsData.add(snapshotMap);
                }
                topicMap.put("snapshots", snapshotsData);

                topicsData.add(topicMap);
            }

            index.put("topics", topicsData);
            index.put("updatedAt", Instant.now().toString());

            java.nio.file.Path indexPath = workspaceService.getWorkspaceRootPath()
                .resolve(INDEX_FILE);
            Files.createDirectories(indexPath.getParent());

            String content = objectMapper.writerWithDefaultPrettyPrinter()
                .writeValueAsString(index);
            Files.writeString(indexPath, content, StandardCharsets.UTF_8);

            log.debug("[MemoryManager] Updated index.json with {} topics", topics.size());

        } catch (Exception e) {
            log.error("[MemoryManager] Failed to update index.json", e);
        }
    }

    /**
     * 更新 MEMORY.md 总览
     */
    public void updateMemoryMd() {
        // Rebuilds MEMORY.md from the topic scan: a header with the update time and topic count,
        // then one section per memory type that has topics, each listing its topics with a link to
        // the latest snapshot and the topic description.
        try {
            List<AgentMemoryTopic> topics = scanAllTopics();

            StringBuilder sb = new StringBuilder();
            sb.append("# Agent Memory 总览\n\n");
            sb.append("> 最后更新：").append(DATETIME_FORMATTER.format(LocalDateTime.now())).append("\n");
            sb.append("> 主题数：").append(topics.size()).append("\n\n");

            // 按类型分组
            Map<AgentMemoryTopic.MemoryType, List<AgentMemoryTopic>> grouped = topics.stream()
                .collect(Collectors.groupingBy(AgentMemoryTopic::getType));

            for (Map.Entry<AgentMemoryTopic.MemoryType, List<AgentMemoryTopic>> entry : grouped.entrySet()) {
                String typeName = switch (entry.getKey()) {
                    case TABLE -> "表知识";
                    case QUERY_PATTERN -> "查询模式";
                    case USER -> "用户偏好";
                    case FEEDBACK -> "反馈记忆";
                };

                sb.append("## ").append(typeName).append("（").append(entry.getValue().size()).append("）\n");

                for (AgentMemoryTopic topic : entry.getValue()) {
                    AgentMemorySnapshot latest = topic.getLatestSnapshot();
                    // The link target is the snapshot path as stored, relative to the workspace
                    // root; a topic without a latest snapshot gets an empty target.
                    sb.append("- [").append(topic.getName()).append("](")
                        .append(latest != null ? latest.getPath() : "").append(")");
                    sb.append(" — ").append(topic.getDescription()).append("\n");
                }
                sb.append("\n");
            }

            java.nio.file.Path memoryMdPath = workspaceService.getWorkspaceRootPath()
                .resolve(MEMORY_MD_FILE);
            Files.createDirectories(memoryMdPath.getParent());
            Files.writeString(memoryMdPath, sb.toString(), StandardCharsets.UTF_8);

        } catch (Exception e) {
            log.error("[MemoryManager] Failed to update MEMORY.md", e);
        }
    }

    /**
     * 扫描所有主题（带缓存，避免频繁 IO）
     */
    private List<AgentMemoryTopic> scanAllTopics() {
        // Reads every .md file directly inside each type directory (Files.walk with depth 1) and
        // groups the parsed snapshots by topicId. Each topic takes its type from the directory and
        // its name and description from the first snapshot seen. The returned list is the cached
        // instance, shared by all callers for up to TOPICS_CACHE_TTL_MS.
        long now = System.currentTimeMillis();

        // 检查缓存是否有效
        if (cachedTopics != null && (now - topicsCacheTimestamp) < TOPICS_CACHE_TTL_MS) {
            log.debug("[MemoryManager] Returning cached topics (TTL valid)");
            return cachedTopics;
        }

        Map<String, AgentMemoryTopic> topicsMap = new LinkedHashMap<>();

        for (AgentMemoryTopic.MemoryType type : AgentMemoryTopic.MemoryType.values()) {
            String typeDir = TYPE_DIRS.get(type);
            // Every MemoryType has an entry in TYPE_DIRS, so this only matters if a type is added
            // without a directory.
            if (typeDir == null) continue;

            java.nio.file.Path dirPath = workspaceService.getWorkspaceRootPath()
                .resolve(typeDir);

            if (!Files.exists(dirPath)) continue;

            try (java.util.stream.Stream<java.nio.file.Path> stream =
                    Files.walk(dirPath, 1)) {
                stream.filter(p -> p.toString().endsWith(".md"))
                    .forEach(p -> {
                        try {
                            AgentMemorySnapshot snapshot = parseSnapshotFile(p);
                            // Files that parseSnapshotFile rejects, or that have no topicId, are
                            // silently left out of every topic.
                            if (snapshot != null && snapshot.getTopicId() != null) {
                                String topicId = snapshot.getTopicId();
                                // Files.walk does not define an order, so with several snapshots
                                // for one topic, which one names the topic can change between
                                // scans.
                                AgentMemoryTopic topic = topicsMap.computeIfAbsent(topicId,
                                    id -> new AgentMemoryTopic(id, type, snapshot.getName(), snapshot.getDescription()));
                                topic.addSnapshot(snapshot);
                            }
                        } catch (Exception e) {
                            // 单个解析失败不影响整体
                            log.warn("[MemoryManager] Failed to parse snapshot: {}", p);
                        }
                    });
            } catch (Exception e) {
                log.warn("[MemoryManager] Failed to scan directory: {}", typeDir);
            }
        }

        // 更新缓存
        cachedTopics = new ArrayList<>(topicsMap.values());
        // The timestamp is the time the scan started, so the TTL counts from before the
        // directories were read.
        topicsCacheTimestamp = now;

        log.debug("[MemoryManager] Scanned and cached {} topics", cachedTopics.size());
        return cachedTopics;
    }

    /**
     * 解析快照文件
     */
    private AgentMemorySnapshot parseSnapshotFile(java.nio.file.Path filePath) {
        // Accepts only files that start with "---\n" and contain a later "\n---\n". For
        // "---\nname: x\n---\n\nbody", the header is "name: x" and the body is "\nbody", keeping
        // the blank line the writer adds. Files with CRLF line endings, an empty header or any
        // unparsable value return null.
        try {
            String content = Files.readString(filePath, StandardCharsets.UTF_8);

            // 解析 Frontmatter（严格匹配 "---\n" 开头，"\n---\n" 结尾）
            if (!content.startsWith("---\n")) {
                return null;
            }

            // The search starts at index 4, after the opening marker, so the opening "---" is
            // never taken as the closing one.
            int endIndex = content.indexOf("\n---\n", 4);
            if (endIndex == -1) {
                return null;
            }

            // 从 frontmatter 开始位置到 body 开始位置（"\n---\n" 的结尾之后）
            String frontmatter = content.substring(4, endIndex);
            String body = content.substring(endIndex + 5);  // 跳过 "\n---\n"（5个字符）

            AgentMemorySnapshot snapshot = new AgentMemorySnapshot();

            // 解析各字段
            for (String line : frontmatter.split("\n")) {
                int colonIndex = line.indexOf(':');
                // Header lines without a colon are ignored, and so are keys not named in the
                // switch below.
                if (colonIndex == -1) continue;

                String key = line.substring(0, colonIndex).trim();
                String value = line.substring(colonIndex + 1).trim();

                switch (key) {
                    case "topicId" -> snapshot.setTopicId(value);
                    // valueOf throws for an unknown type or status name, and the outer catch turns
                    // that into a null result for the whole file.
                    case "type" -> snapshot.setType(AgentMemoryTopic.MemoryType.valueOf(value.toUpperCase()));
                    case "name" -> snapshot.setName(value);
                    case "description" -> snapshot.setDescription(value);
                    case "snapshotDate" -> snapshot.setSnapshotDate(value);
                    case "capturedAt" -> snapshot.setCapturedAt(value);
                    case "sourceSessionIds" -> snapshot.setSourceSessionIds(parseStringList(value));
                    case "confidence" -> snapshot.setConfidence(Double.parseDouble(value));
                    case "status" -> snapshot.setStatus(AgentMemorySnapshot.SnapshotStatus.valueOf(value.toUpperCase()));
                }
            }

            snapshot.setContent(body);
            // Stored relative to the workspace root, which is how the delete methods and
            // updateSnapshot resolve the path later.
            snapshot.setPath(workspaceService.getWorkspaceRootPath().relativize(filePath).toString());

            return snapshot;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 列出所有主题
     */
    public List<AgentMemoryTopic> listAgentMemoryTopics() {
        // Returns the shared cached list, so callers should not modify it.
        return scanAllTopics();
    }

    /**
     * 获取指定主题
     */
    public AgentMemoryTopic getAgentMemoryTopic(String topicId) {
        // A linear search over the cached scan; a blank or null id returns null without scanning.
        if (topicId == null || topicId.isBlank()) {
            return null;
        }
        return scanAllTopics().stream()
            .filter(t -> topicId.equals(t.getTopicId()))
            .findFirst()
            .orElse(null);
    }

    /**
     * 删除主题
     */
    public void deleteAgentMemoryTopic(String topicId) {
        // Deletes every snapshot file of the topic by its stored path, then clears the topic cache
        // and rebuilds the index and MEMORY.md. A delete error stops the loop, and the index is
        // then not rebuilt.
        if (topicId == null || topicId.isBlank()) {
            return;
        }
        try {
            AgentMemoryTopic topic = getAgentMemoryTopic(topicId);
            if (topic == null) {
                return;
            }

            // 删除所有快照文件
            for (AgentMemorySnapshot snapshot : topic.getSnapshots()) {
                java.nio.file.Path filePath = workspaceService.getWorkspaceRootPath()
                    .resolve(snapshot.getPath());
                if (Files.exists(filePath)) {
                    Files.delete(filePath);
                }
            }

            clearTopicsCache();  // 使缓存失效

            // 更新索引
            updateIndexJson();
            updateMemoryMd();

            log.info("[MemoryManager] Deleted topic: {}", topicId);
        } catch (Exception e) {
            log.error("[MemoryManager] Failed to delete topic: {}", topicId, e);
        }
    }

    /**
     * 删除快照
     */
    public void deleteAgentMemorySnapshot(String path) {
        if (path == null || path.isBlank()) {
            return;
        }
        try {
            java.nio.file.Path rootPath = workspaceService.getWorkspaceRootPath();
            // The path is normalised before the check, so "memory/agent/../x.md" becomes "x.md"
            // and is refused. Path.startsWith compares whole name elements, so a sibling directory
            // such as memory/agentX does not pass.
            java.nio.file.Path filePath = rootPath.resolve(path).normalize();
            // 只允许删除 memory/agent 目录下的文件
            if (!filePath.startsWith(rootPath.resolve(AGENT_MEMORY_BASE).normalize())) {
                log.warn("[MemoryManager] Refusing to delete snapshot outside memory directory: {}", path);
                return;
            }
            // A missing file is silently ignored, and the cache and index are then left untouched.
            if (Files.exists(filePath)) {
                Files.delete(filePath);

                clearTopicsCache();  // 使缓存失效

                // 更新索引
                updateIndexJson();
                updateMemoryMd();

                log.info("[MemoryManager] Deleted snapshot: {}", path);
            }
        } catch (Exception e) {
            log.error("[MemoryManager] Failed to delete snapshot: {}", path, e);
        }
    }

    // ========== Agent Memory 筛选功能 ==========

    /**
     * 筛选相关 Agent Memory（关键词匹配 + token 预算控制）
     */
    public List<AgentMemorySnapshot> selectRelevantAgentMemories(String goal, String context) {
        // The goal and context are joined and lower-cased. A topic matches when its name appears
        // in the text, when its whole description does, or when any 2 to 4 character window of the
        // description does. Only the latest snapshot of each matching topic is taken, in scan
        // order, before the token budget trims the list.
        List<AgentMemoryTopic> topics = scanAllTopics();
        String combined = (goal != null ? goal : "") + " " + (context != null ? context : "");
        String lowerCombined = combined.toLowerCase();

        List<AgentMemorySnapshot> selected = new ArrayList<>();

        for (AgentMemoryTopic topic : topics) {
            boolean matches = false;

            // 检查 name 是否出现（英文忽略大小写）
            if (lowerCombined.contains(topic.getName().toLowerCase())) {
                matches = true;
            }

            // 检查 description 是否出现（英文忽略大小写）
            String desc = topic.getDescription();
            if (desc != null && !desc.isBlank()) {
                String lowerDesc = desc.toLowerCase();
                if (lowerCombined.contains(lowerDesc)) {
                    matches = true;
                }

                // 中文支持：检查 description 中是否有连续的2-4个字符出现在文本中
                for (int len = 2; len <= Math.min(4, lowerDesc.length()); len++) {
                    for (int i = 0; i <= lowerDesc.length() - len; i++) {
                        String keyword = lowerDesc.substring(i, i + len);
                        if (lowerCombined.contains(keyword)) {
                            matches = true;
                            break;
                        }
                    }
                    // Stops at the first matching window; further windows cannot change the
                    // result.
                    if (matches) break;
                }
            }

            if (matches) {
                // 选择最新的快照
                AgentMemorySnapshot latest = topic.getLatestSnapshot();
                if (latest != null) {
                    selected.add(latest);
                }
            }
        }

        // Token 预算控制
        return applyTokenBudget(selected, MAX_MEMORY_TOKENS);
    }

    /**
     * 应用 token 预算
     */
    private List<AgentMemorySnapshot> applyTokenBudget(List<AgentMemorySnapshot> snapshots, int maxTokens) {
        // Takes snapshots in order until the next one would push the total past maxTokens, then
        // stops, even if a later, smaller one would fit. With a 1500 budget and sizes 800, 900 and
        // 100, only the first is kept.
        List<AgentMemorySnapshot> result = new ArrayList<>();
        int totalTokens = 0;

        for (AgentMemorySnapshot snapshot : snapshots) {
            int tokens = estimateTokens(snapshot.getContent());
            if (totalTokens + tokens > maxTokens) {
                break;
            }
            result.add(snapshot);
            totalTokens += tokens;
        }

        return result;
    }

    /**
     * 估算 token 数
     * 中文字符：1.5 tokens/字符
     * 英文/ASCII：0.25 tokens/字符（4字符≈1token）
     */
    private int estimateTokens(String text) {
        // Counts per UTF-16 char. Chars in 0x4E00 to 0x9FFF and any other non-ASCII char count
        // 1.5; ASCII chars count 0.25. The sum is truncated to an int: 2 CJK chars plus 4 ASCII
        // chars give 3 + 1 = 4, and a character stored as a surrogate pair counts as two chars, 3
        // in total.
        if (text == null) return 0;

        int cjkChars = 0;
        int asciiChars = 0;

        for (char c : text.toCharArray()) {
            // CJK 统一汉字范围
            if (c >= 0x4E00 && c <= 0x9FFF) {
                cjkChars++;
            } else if (c < 0x80) {
                asciiChars++;
            } else {
                // 其他多字节字符也算作 CJK
                cjkChars++;
            }
        }

        // 中文按 1.5 token/字符，英文按 4 字符/token
        return (int) (cjkChars * 1.5 + asciiChars * 0.25);
    }

    // ========== Agent Memory 提示词注入功能 ==========

    /**
     * 构建 Agent Memory 提示（带新鲜度警告）
     */
    public String buildMemoryPrompt(List<AgentMemorySnapshot> snapshots) {
        // Lays snapshots out like the memory section of buildContextPrompt, with the name heading,
        // content and staleness warning, but with a blank line after each block; null or empty
        // input gives an empty string.
        if (snapshots == null || snapshots.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## 相关记忆\n\n");

        for (AgentMemorySnapshot snapshot : snapshots) {
            sb.append("### ").append(snapshot.getName()).append("\n");
            sb.append(snapshot.getContent()).append("\n\n");

            if (snapshot.isStale()) {
                sb.append("⚠️ 此记忆快照日期：").append(snapshot.getSnapshotDate())
                  .append("，请验证后使用。\n\n");
            }
        }

        return sb.toString();
    }
}
