/*
 * Serves a file browser over MaxCompute tables named fs_<store>, where each row is one file or
 * directory keyed by its relative path. Every metadata read and write is built as SQL text,
 * submitted through QueryService, and polled by query until the instance terminates, so each
 * public method is a blocking round trip. uploadEntries is the exception: it hands the work to a
 * virtual-thread executor and returns a task id at once. Writes first run lookup to check
 * existence, parent type and expected version, then issue INSERT or DELETE. Upload progress lives
 * in UploadTaskStatus objects held in uploadTasks, and every finished upload invalidates the
 * shared cache for its whole root.
 */
package com.mivelor.server.filebrowser;

import com.aliyun.odps.Odps;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableFilter;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

import jakarta.annotation.PreDestroy;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 基于 MaxCompute fs_&lt;storeName&gt; 表（schema default）的文件源。
 * <p>
 * 每行一个条目：path, parent_path, name, entry_type('file'|'directory'), content(BLOB), version,
 * updated_at_ms, size_bytes, mime_type, created_at_ms。元数据读写走服务端已有的 SQL 执行路径
 * （QueryService），文件内容经 Storage API 写入（{@link FsTableArrowWriter}），预览时按 content 的
 * blob 引用读取。SQL 中的字符串值一律经 {@link FileNameValidator} 转义。
 * <p>
 * 两种卷模式：append 为事务表，managed 为以 path 为主键的 Delta 表；两者都支持 DELETE，
 * 重命名统一为「插入新路径 + 删除旧路径」（主键列不能 UPDATE）。
 */
@Service
public class FsTableSourceAdapter implements FileSourceAdapter {

    private static final Logger log = LoggerFactory.getLogger(FsTableSourceAdapter.class);

    /**
     * Used only for listing roots; the SQL statements name the table without a schema qualifier.
     */
    private static final String SCHEMA = "default";
    private static final String ROOT_PREFIX = "fs_";
    /**
     * Every metadata column except content, so listings never carry the BLOB; toEntry reads
     * exactly these keys.
     */
    private static final String ENTRY_COLUMNS =
            "path, parent_path, name, entry_type, version, updated_at_ms, size_bytes, mime_type, created_at_ms";

    /** 重命名/删除时子树条目数上限。 */
    private static final int MAX_DESCENDANTS = 10_000;

    /**
     * Interval between status polls while query waits for a submitted instance to terminate.
     */
    private static final long SQL_POLL_INTERVAL_MS = 200;

    /** 子树过大，拒绝一次性重命名/删除。 */
    public static class TooManyDescendantsException extends RuntimeException {
        public TooManyDescendantsException(String message) {
            super(message);
        }
    }

    private final ConnectionService connectionService;
    private final QueryService queryService;
    private final SharedFileCache sharedCache;
    /**
     * Keyed by the task id returned to the client; this class adds an entry for each upload and
     * never removes one.
     */
    private final Map<String, UploadTaskStatus> uploadTasks = new ConcurrentHashMap<>();
    /**
     * Each upload gets its own virtual thread; shutdownNow at bean destruction interrupts running
     * uploads, whose polling in query then throws.
     */
    private final ExecutorService uploadExecutor = Executors.newVirtualThreadPerTaskExecutor();

    public FsTableSourceAdapter(ConnectionService connectionService,
                                QueryService queryService,
                                SharedFileCache sharedCache) {
        this.connectionService = connectionService;
        this.queryService = queryService;
        this.sharedCache = sharedCache;
    }

    @PreDestroy
    public void shutdown() {
        uploadExecutor.shutdownNow();
    }

    // ========================================================================
    // 读操作
    // ========================================================================

    @Override
    public List<FileBrowserRoot> listRoots(String connectionId, String project) {
        // A null or blank project falls back to the client's default project, and that resolved
        // value is stored in every returned root.
        Odps odps = connectionService.getClient(connectionId);
        String targetProject = project == null || project.isBlank() ? odps.getDefaultProject() : project;
        TableFilter filter = new TableFilter();
        // The name filter lets through tables beyond valid roots, so each name is still checked by
        // validateRootId below.
        filter.setName(ROOT_PREFIX);
        List<FileBrowserRoot> roots = new ArrayList<>();
        for (Table table : odps.tables().iterable(targetProject, SCHEMA, filter, false)) {
            String rootId = table.getName();
            // 前缀过滤之外，只认合法 rootId（如 fs_Abc、fs_ 之类不算文件卷）
            try {
                FileNameValidator.validateRootId(rootId);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // The display name is the table name without the fs_ prefix, e.g. fs_docs becomes
            // docs.
            roots.add(new FileBrowserRoot(rootId, rootId.substring(ROOT_PREFIX.length()), connectionId, targetProject));
        }
        return roots;
    }

    @Override
    public ListEntriesResponse listEntries(String connectionId, String project, String rootId,
                                           String parentPath, String afterEntryType,
                                           String afterName, int pageSize) {
        // table() validates rootId before any SQL is built; a null or empty parent means the root,
        // whose children have parent_path ''.
        String table = table(rootId);
        String parent = normalizeOptionalPath(parentPath);
        StringBuilder sql = new StringBuilder("SELECT ").append(ENTRY_COLUMNS).append(" FROM ").append(table)
                .append(" WHERE parent_path = ").append(lit(parent));
        // 游标为 (entry_type, name)，与排序键一致
        if (afterEntryType != null || afterName != null) {
            // Keyset condition for rows strictly after the cursor in (entry_type, name) order,
            // e.g. cursor ('directory', 'b') keeps directories named after b plus every row whose
            // type sorts after 'directory', such as 'file'.
            sql.append(" AND (entry_type > ").append(lit(afterEntryType))
                    .append(" OR (entry_type = ").append(lit(afterEntryType))
                    .append(" AND name > ").append(lit(afterName)).append("))");
        }
        // 多取一条用来判断是否还有下一页
        sql.append(" ORDER BY entry_type, name LIMIT ").append(pageSize + 1).append(';');

        List<FileBrowserEntry> entries = new ArrayList<>();
        for (Map<String, Object> row : query(connectionId, project, sql.toString())) {
            entries.add(toEntry(row));
        }
        // With pageSize 50 the query asks for 51 rows; if a 51st row comes back, hasMore is set
        // and that row is dropped.
        boolean hasMore = entries.size() > pageSize;
        if (hasMore) {
            entries = new ArrayList<>(entries.subList(0, pageSize));
        }
        ListEntriesResponse.CursorInfo cursor = null;
        // The cursor is the last row kept, so the next call resumes right after it; on the final
        // page no cursor is returned.
        if (hasMore && !entries.isEmpty()) {
            FileBrowserEntry last = entries.get(entries.size() - 1);
            cursor = new ListEntriesResponse.CursorInfo(last.getEntryType(), last.getName());
        }
        return new ListEntriesResponse(entries, hasMore, cursor);
    }

    @Override
    public FileBrowserEntry getEntry(String connectionId, String project, String rootId, String path) {
        // The normalized path, not the raw input, is what must equal the stored path column.
        String normalized = FileNameValidator.validateRelativePath(path);
        List<Map<String, Object>> rows = query(connectionId, project,
                "SELECT " + ENTRY_COLUMNS + " FROM " + table(rootId) + " WHERE path = " + lit(normalized) + ";");
        if (rows.isEmpty()) {
            throw new RuntimeException("条目不存在: " + normalized);
        }
        return toEntry(rows.get(0));
    }

    @Override
    public BlobRefInfo resolveBlobRef(String connectionId, String project, String rootId, String path) {
        String normalized = FileNameValidator.validateRelativePath(path);
        // Only file rows qualify, so a directory at this path gets the same "not found" as a
        // missing path.
        List<Map<String, Object>> rows = query(connectionId, project,
                "SELECT content, name, mime_type, size_bytes FROM " + table(rootId)
                        + " WHERE path = " + lit(normalized) + " AND entry_type = 'file';");
        // 没有该文件，或文件行没有内容，都按「文件不存在」报告（WebDAV 据此映射 404）
        if (rows.isEmpty() || rows.get(0).get("content") == null) {
            throw new RuntimeException("文件不存在: " + normalized);
        }
        Map<String, Object> row = rows.get(0);
        Long size = toLong(row.get("size_bytes"));
        // content is returned in its string form, which is the reference the client passes back to
        // the blob endpoints; a null size becomes 0.
        return new BlobRefInfo(row.get("content").toString(), str(row.get("name")), str(row.get("mime_type")),
                size != null ? size : 0L);
    }

    // ========================================================================
    // 写操作
    // ========================================================================

    @Override
    public void createDirectory(String connectionId, String project, String rootId, String path) {
        String table = table(rootId);
        String dir = FileNameValidator.validateRelativePath(path);
        String parent = FileNameValidator.extractParentPath(dir);
        // One query fetches both the target and its parent, so the existence check and the
        // parent-type check read the same result.
        Map<String, Map<String, Object>> found = lookup(connectionId, project, table, dir, parent);
        // FsTableArrowWriter 依赖这句「路径已存在」来容忍已有目录
        if (found.containsKey(dir)) {
            throw new RuntimeException("路径已存在: " + dir);
        }
        // The parent must exist as a directory unless it is the root, i.e. the empty path.
        requireDirectory(found, parent);
        long now = System.currentTimeMillis();
        // New directories start at version 1 with equal created and updated times; content, size
        // and MIME type stay null.
        execute(connectionId, project, "INSERT INTO TABLE " + table
                + " (path, parent_path, name, entry_type, version, updated_at_ms, created_at_ms) VALUES ("
                + lit(dir) + ", " + lit(parent) + ", " + lit(FileNameValidator.extractName(dir)) + ", 'directory', 1, "
                + now + ", " + now + ");");
    }

    @Override
    public void renameEntry(String connectionId, String project, String rootId,
                            String oldPath, String newPath, long expectedVersion) {
        String table = table(rootId);
        String from = FileNameValidator.validateRelativePath(oldPath);
        String to = FileNameValidator.validateRelativePath(newPath);
        // Rejects moving a path onto itself or beneath itself; the trailing '/' keeps a/bc from
        // counting as inside a/b.
        if (to.equals(from) || to.startsWith(from + "/")) {
            throw new IllegalArgumentException("不能移动到自身或其子目录: " + to);
        }
        String toParent = FileNameValidator.extractParentPath(to);
        Map<String, Map<String, Object>> found = lookup(connectionId, project, table, from, to, toParent);
        // Optimistic lock: the caller's version must equal the stored one, otherwise
        // VersionConflictException is thrown and nothing is written.
        Map<String, Object> entry = requireVersion(found.get(from), from, expectedVersion);
        if (found.containsKey(to)) {
            throw new RuntimeException("路径已存在: " + to);
        }
        requireDirectory(found, toParent);
        // Only directories are counted; more than MAX_DESCENDANTS rows below one aborts the rename
        // before any write.
        checkDescendants(connectionId, project, table, entry, from);

        // 条目自身换 parent_path/name 并刷新 updated_at_ms；子孙只替换路径前缀。每行 version + 1。
        String self = "path = " + lit(from);
        // SUBSTR is 1-based, so starting at LENGTH(from)+1 keeps the rest of the path including
        // its leading slash; with from a/b and to c, a/b/x.txt becomes c/x.txt, its parent a/b
        // becomes c, and a/b itself becomes c.
        String fromLength = "LENGTH(" + lit(from) + ") + 1";
        long now = System.currentTimeMillis();
        // The insert copies rows, content included, from the old subtree, so it has to run while
        // those rows still exist, before the delete.
        execute(connectionId, project, "INSERT INTO TABLE " + table
                + " (path, parent_path, name, entry_type, content, version, updated_at_ms, size_bytes, mime_type, created_at_ms)"
                + " SELECT CONCAT(" + lit(to) + ", SUBSTR(path, " + fromLength + ")),"
                + " CASE WHEN " + self + " THEN " + lit(toParent)
                + " ELSE CONCAT(" + lit(to) + ", SUBSTR(parent_path, " + fromLength + ")) END,"
                + " CASE WHEN " + self + " THEN " + lit(FileNameValidator.extractName(to)) + " ELSE name END,"
                + " entry_type, content, version + 1,"
                + " CASE WHEN " + self + " THEN " + now + " ELSE updated_at_ms END,"
                + " size_bytes, mime_type, created_at_ms"
                + " FROM " + table + " WHERE " + subtree(from) + ";");
        // The same subtree predicate now matches only the old rows, because the new paths are
        // never inside from (ensured by the check at the top).
        execute(connectionId, project, "DELETE FROM " + table + " WHERE " + subtree(from) + ";");
    }

    @Override
    public void deleteEntry(String connectionId, String project, String rootId,
                            String path, long expectedVersion) {
        String table = table(rootId);
        String target = FileNameValidator.validateRelativePath(path);
        // Looks up only the target, to confirm it exists and that its version matches.
        Map<String, Object> entry = requireVersion(
                lookup(connectionId, project, table, target).get(target), target, expectedVersion);
        checkDescendants(connectionId, project, table, entry, target);
        // Removes the entry and every row whose path starts with target/, so a directory goes
        // together with its whole subtree.
        execute(connectionId, project, "DELETE FROM " + table + " WHERE " + subtree(target) + ";");
    }

    @Override
    public String uploadEntries(String connectionId, String project, String rootId,
                                String parentPath, List<UploadFileInfo> files) {
        String table = table(rootId);
        String parent = normalizeOptionalPath(parentPath);
        // The status is registered before the task starts, so getUploadStatus answers for the
        // returned id straight away.
        String taskId = UUID.randomUUID().toString();
        UploadTaskStatus status = new UploadTaskStatus(taskId, files.size());
        uploadTasks.put(taskId, status);
        uploadExecutor.execute(() -> {
            try {
                // Runs on the upload thread: if any target path already exists, the whole task
                // fails before anything is written.
                rejectExisting(connectionId, project, table, parent, files);
                // The adapter passes itself to the writer (its createDirectory error for an
                // existing path is relied on there) and reports per-file progress into the status.
                List<String> written = FsTableArrowWriter.writeFiles(connectionService, queryService,
                        connectionId, project, rootId, parent, files, this, status::progress);
                status.complete(written);
                log.info("upload {} completed: {} files into {}/{}", taskId, written.size(), rootId, parent);
            } catch (Throwable e) {
                // Arrow 初始化失败等 Error 也要落到任务状态里，否则客户端会一直看到 running
                log.error("upload {} failed: rootId={}, parentPath={}", taskId, rootId, parent, e);
                status.fail(e.getMessage());
            } finally {
                // Temporary upload files are deleted whether the upload succeeded or failed; a
                // failed delete is only logged.
                for (UploadFileInfo file : files) {
                    try {
                        Files.deleteIfExists(file.getTempFilePath());
                    } catch (Exception e) {
                        log.warn("Failed to delete upload temp file {}", file.getTempFilePath(), e);
                    }
                }
                // 目录与子目录在任务期间可能已被重新缓存，完成后整卷失效
                sharedCache.invalidateRoot(connectionId, project, rootId);
            }
        });
        // Returns before any work is done; clients poll getUploadStatus with this id.
        return taskId;
    }

    // ========================================================================
    // 文件卷管理 / 上传进度
    // ========================================================================

    @Override
    public void createRoot(String connectionId, String project, String storeName, String mode) {
        FileNameValidator.validateStoreName(storeName);
        // Any mode other than "managed" gives the append layout, with no primary key on path.
        boolean managed = "managed".equals(mode);
        // The store name is validated first because it is spliced into the backquoted table name;
        // both layouts are created as transactional tables.
        execute(connectionId, project, "CREATE TABLE `" + ROOT_PREFIX + storeName + "` ("
                + "path STRING NOT NULL" + (managed ? " PRIMARY KEY" : "") + ", "
                + "parent_path STRING, name STRING, entry_type STRING, content BLOB, version BIGINT, "
                + "updated_at_ms BIGINT, size_bytes BIGINT, mime_type STRING, created_at_ms BIGINT"
                + ") TBLPROPERTIES (\"transactional\"=\"true\");");
    }

    @Override
    public UploadTaskStatus getUploadStatus(String taskId) {
        UploadTaskStatus status = uploadTasks.get(taskId);
        if (status == null) {
            // An unknown id raises IllegalArgumentException, not a not-found error.
            throw new IllegalArgumentException("上传任务不存在: " + taskId);
        }
        return status;
    }

    // ========================================================================
    // 内部辅助
    // ========================================================================

    /** 已存在的目标路径会在表里留下重复行，上传前整体拒绝。 */
    private void rejectExisting(String connectionId, String project, String table, String parent,
                                List<UploadFileInfo> files) {
        // Each target is the upload's parent path joined with the file's relative path, built the
        // same way the writer builds it.
        List<String> targets = new ArrayList<>();
        for (UploadFileInfo file : files) {
            targets.add(FsTableArrowWriter.buildFullPath(parent, file.getRelativePath()));
        }
        Map<String, Map<String, Object>> existing = lookup(connectionId, project, table, targets.toArray(new String[0]));
        if (!existing.isEmpty()) {
            throw new RuntimeException("路径已存在: " + String.join(", ", existing.keySet()));
        }
    }

    /** 按 path 取若干条目的 entry_type 与 version，结果以 path 为键。 */
    private Map<String, Map<String, Object>> lookup(String connectionId, String project, String table, String... paths) {
        // Paths become an IN list of escaped literals; paths with no row are simply absent from
        // the returned map.
        StringJoiner in = new StringJoiner(", ", "(", ")");
        for (String p : paths) {
            in.add(lit(p));
        }
        Map<String, Map<String, Object>> found = new HashMap<>();
        for (Map<String, Object> row : query(connectionId, project,
                "SELECT path, entry_type, version FROM " + table + " WHERE path IN " + in + ";")) {
            found.put(str(row.get("path")), row);
        }
        return found;
    }

    private Map<String, Object> requireVersion(Map<String, Object> entry, String path, long expectedVersion) {
        if (entry == null) {
            throw new RuntimeException("条目不存在: " + path);
        }
        // The comparison uses a boxed Long, so a row whose stored version is null never equals the
        // expected value and always conflicts.
        Long current = toLong(entry.get("version"));
        if (!Objects.equals(current, expectedVersion)) {
            throw new VersionConflictException("版本冲突: " + path + " 当前版本 " + current
                    + "，期望版本 " + expectedVersion + "，请刷新后重试");
        }
        return entry;
    }

    private void requireDirectory(Map<String, Map<String, Object>> found, String dir) {
        // The empty path is the root, which has no row of its own and always passes as a
        // directory.
        if (dir.isEmpty()) {
            return;
        }
        Map<String, Object> row = found.get(dir);
        if (row == null || !"directory".equals(row.get("entry_type"))) {
            throw new RuntimeException("父目录不存在: " + dir);
        }
    }

    private void checkDescendants(String connectionId, String project, String table,
                                  Map<String, Object> entry, String path) {
        // Files have no descendants, so for them no count query is issued.
        if (!"directory".equals(entry.get("entry_type"))) {
            return;
        }
        List<Map<String, Object>> rows = query(connectionId, project,
                "SELECT COUNT(*) AS cnt FROM " + table + " WHERE path LIKE " + likeChildren(path) + ";");
        // Counts strict descendants only (path LIKE dir/%); an empty result is treated as under
        // the limit.
        Long count = rows.isEmpty() ? null : toLong(rows.get(0).get("cnt"));
        if (count != null && count > MAX_DESCENDANTS) {
            throw new TooManyDescendantsException("目录下条目过多（" + count + "，上限 " + MAX_DESCENDANTS + "）: " + path);
        }
    }

    /** 条目自身及其全部子孙。 */
    private static String subtree(String path) {
        // Matches the path itself or any path below it, at any depth.
        return "(path = " + lit(path) + " OR path LIKE " + likeChildren(path) + ")";
    }

    private static String likeChildren(String path) {
        // Escapes the path for LIKE through FileNameValidator, then appends /% so the pattern
        // matches everything beneath that directory.
        return "'" + FileNameValidator.escapeLikePattern(path) + "/%'";
    }

    private static String table(String rootId) {
        // Every SQL builder goes through here, so rootId is validated before it is backquoted into
        // a statement.
        FileNameValidator.validateRootId(rootId);
        return "`" + rootId + "`";
    }

    private static String normalizeOptionalPath(String path) {
        // Both null and empty mean the root, which is represented as the empty string.
        return path == null || path.isEmpty() ? "" : FileNameValidator.validateRelativePath(path);
    }

    private static String lit(String value) {
        // Every string value enters SQL as a single-quoted literal escaped by FileNameValidator.
        return "'" + FileNameValidator.escapeSqlValue(value) + "'";
    }

    private void execute(String connectionId, String project, String sql) {
        query(connectionId, project, sql);
    }

    /** 提交 SQL 并等待实例结束，返回结果行（DDL/DML 为空列表）；失败时抛出带 MaxCompute 错误信息的异常。 */
    private List<Map<String, Object>> query(String connectionId, String project, String sql) {
        // Submits the SQL, polls the instance status until it reads TERMINATED (compared
        // case-insensitively), and then fetches the result rows.
        Odps odps = connectionService.getClient(connectionId);
        String instanceId = queryService.submitSQL(odps, sql, project);
        try {
            while (!"TERMINATED".equalsIgnoreCase(queryService.getInstanceStatus(odps, instanceId).getStatus())) {
                Thread.sleep(SQL_POLL_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so callers such as the
            // upload thread still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("SQL 执行被中断", e);
        }
        return queryService.getQueryResult(odps, instanceId).getRows();
    }

    /**
     * Builds an entry without blobRef, which only resolveBlobRef supplies; a missing updated time
     * or version defaults to 0, while other missing numbers stay null.
     */
    private static FileBrowserEntry toEntry(Map<String, Object> row) {
        FileBrowserEntry entry = new FileBrowserEntry();
        entry.setPath(str(row.get("path")));
        entry.setParentPath(str(row.get("parent_path")));
        entry.setName(str(row.get("name")));
        entry.setEntryType(str(row.get("entry_type")));
        entry.setSizeBytes(toLong(row.get("size_bytes")));
        entry.setMimeType(str(row.get("mime_type")));
        entry.setCreatedAtMs(toLong(row.get("created_at_ms")));
        Long updatedAt = toLong(row.get("updated_at_ms"));
        entry.setUpdatedAtMs(updatedAt != null ? updatedAt : 0L);
        Long version = toLong(row.get("version"));
        entry.setVersion(version != null ? version : 0L);
        return entry;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        // Accepts numeric column values or their string form; a non-numeric string throws
        // NumberFormatException.
        return value instanceof Number n ? n.longValue() : Long.valueOf(value.toString());
    }
}
