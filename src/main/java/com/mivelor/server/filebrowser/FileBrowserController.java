/*
 * Serves the file browser's HTTP API by handing each request to a FileSourceAdapter and wrapping
 * the outcome in ApiResponse. Read handlers check SharedFileCache first: a hit is returned
 * directly, and a miss calls the adapter and stores the result. Write handlers call the adapter
 * first and only then invalidate the affected entry, directory or roots cache entries, so a write
 * that throws leaves the cache as it was. Most failures are logged and returned as an ApiResponse
 * error with HTTP 200. Rename and delete instead answer 409 for version conflicts and oversized
 * subtrees, and rename answers 400 for missing fields.
 */
package com.mivelor.server.filebrowser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.ApiResponse;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件浏览器 REST API 控制器。
 * <p>
 * 提供以下端点：
 * <ul>
 *   <li>{@code GET  /roots} - 列出文件根</li>
 *   <li>{@code GET  /entries} - 列出目录条目（游标分页）</li>
 *   <li>{@code GET  /entry} - 获取单个条目</li>
 *   <li>{@code GET  /resolve-blob-ref} - 解析 blobRef</li>
 *   <li>{@code POST /mkdir} - 创建目录</li>
 *   <li>{@code PUT  /rename} - 重命名条目</li>
 *   <li>{@code DELETE /delete} - 删除条目</li>
 *   <li>{@code POST /upload} - 批量上传</li>
 *   <li>{@code GET  /upload-status} - 上传进度查询</li>
 *   <li>{@code POST /create-root} - 创建文件卷</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/file-browser")
public class FileBrowserController {

    private static final Logger log = LoggerFactory.getLogger(FileBrowserController.class);

    /** 单文件大小上限：100MB */
    private static final long MAX_FILE_SIZE = 100L * 1024 * 1024;

    /**
     * Backend for every operation; the controller never touches storage directly.
     */
    private final FileSourceAdapter sourceAdapter;
    /**
     * Cache shared by all handlers, keyed by connectionId/project and, below roots level, by
     * rootId plus path or parent path.
     */
    private final SharedFileCache sharedCache;
    /**
     * Used only to parse the upload manifest part into UploadManifest.
     */
    private final ObjectMapper objectMapper;

    public FileBrowserController(FileSourceAdapter sourceAdapter,
                                 SharedFileCache sharedCache,
                                 ObjectMapper objectMapper) {
        this.sourceAdapter = sourceAdapter;
        this.sharedCache = sharedCache;
        this.objectMapper = objectMapper;
    }

    // ========================================================================
    // 读操作
    // ========================================================================

    /**
     * 列出所有可用文件根（存储卷）。
     *
     * @param connectionId 连接 ID
     * @param project      数据库名称
     * @return 文件根列表
     */
    @GetMapping("/roots")
    public ApiResponse<List<FileBrowserRoot>> listRoots(
            @RequestParam String connectionId,
            @RequestParam(required = false) String project) {
        // project is optional here and is passed as-is, possibly null, to both the cache lookup
        // and the adapter.
        try {
            Optional<List<FileBrowserRoot>> cached = sharedCache.getRoots(connectionId, project);
            if (cached.isPresent()) {
                log.debug("listRoots: cache hit for {}/{}", connectionId, project);
                return ApiResponse.ok(cached.get());
            }
            List<FileBrowserRoot> roots = sourceAdapter.listRoots(connectionId, project);
            // An empty list is cached too, so later calls hit the cache until createRoot
            // invalidates the roots for the same connectionId/project.
            sharedCache.putRoots(connectionId, project, roots);
            log.debug("listRoots: cached {} roots for {}/{}", roots.size(), connectionId, project);
            return ApiResponse.ok(roots);
        } catch (Exception e) {
            log.error("listRoots failed", e);
            // Any exception becomes an error body with HTTP 200, carrying only the exception
            // message.
            return ApiResponse.error(e.getMessage());
        }
    }

    /**
     * 列出指定路径下的直接子项（游标分页）。
     *
     * @param connectionId  连接 ID
     * @param project       数据库名称
     * @param rootId        文件根 ID
     * @param parentPath    父路径（空串表示根目录）
     * @param afterEntryType 上一页最后一条的 entry_type（游标）
     * @param afterName     上一页最后一条的 name（游标）
     * @param pageSize      页大小
     * @return 条目列表及下一页游标
     */
    @GetMapping("/entries")
    public ApiResponse<ListEntriesResponse> listEntries(
            @RequestParam String connectionId,
            @RequestParam String project,
            @RequestParam String rootId,
            @RequestParam(defaultValue = "") String parentPath,
            @RequestParam(required = false) String afterEntryType,
            @RequestParam(required = false) String afterName,
            @RequestParam(defaultValue = "200") int pageSize) {
        try {
            // 仅当游标为空（首次加载）时使用缓存
            if (afterEntryType == null && afterName == null) {
                // A cursor means a later page, and later pages are always read from the adapter;
                // the cache only answers first-page requests.
                Optional<List<FileBrowserEntry>> cached = sharedCache.getDirectory(
                        connectionId, project, rootId, parentPath);
                if (cached.isPresent()) {
                    List<FileBrowserEntry> all = cached.get();
                    // Cached lists come from directories that had fewer entries than the page size
                    // of the request that cached them, but a later request may ask for a smaller
                    // page. For example, with 150 cached entries and pageSize 100, the handler
                    // returns the first 100 with hasMore true.
                    boolean hasMore = all.size() > pageSize;
                    // Copying the sublist keeps the response from being a view onto the cached
                    // list.
                    List<FileBrowserEntry> page = hasMore
                            ? new ArrayList<>(all.subList(0, pageSize))
                            : new ArrayList<>(all);
                    ListEntriesResponse.CursorInfo cursor = null;
                    // With pageSize 0 the page is empty and no cursor is built. A negative
                    // pageSize makes subList throw, and the catch below turns that into an error
                    // response.
                    if (hasMore && !page.isEmpty()) {
                        FileBrowserEntry last = page.get(page.size() - 1);
                        // The cursor is the last returned entry's type and name, which the adapter
                        // takes back as afterEntryType/afterName on the next call.
                        cursor = new ListEntriesResponse.CursorInfo(
                                last.getEntryType(), last.getName());
                    }
                    log.debug("listEntries: cache hit for {}/{}/{}", rootId, parentPath, all.size());
                    return ApiResponse.ok(new ListEntriesResponse(page, hasMore, cursor));
                }
            }
            // Reached on a cache miss or for any request carrying a cursor.
            ListEntriesResponse response = sourceAdapter.listEntries(
                    connectionId, project, rootId, parentPath,
                    afterEntryType, afterName, pageSize);
            // 仅缓存首次加载（无游标）且未满一页、即已完整的目录
            if (afterEntryType == null && afterName == null && !response.getEntries().isEmpty()
                    && response.getEntries().size() < pageSize) {
                // Only a non-empty first page shorter than pageSize is cached, because only then
                // is the whole directory known to fit. For example, 200 entries with pageSize 200
                // are not cached, since a further page may exist, and an empty directory is never
                // cached.
                sharedCache.putDirectory(connectionId, project, rootId, parentPath,
                        response.getEntries());
                log.debug("listEntries: cached {} entries for {}/{}",
                        response.getEntries().size(), rootId, parentPath);
            }
            return ApiResponse.ok(response);
        } catch (Exception e) {
            log.error("listEntries failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    /**
     * 查询单个条目信息。
     *
     * @param connectionId 连接 ID
     * @param project      数据库名称
     * @param rootId       文件根 ID
     * @param path         逻辑路径
     * @return 条目信息
     */
    @GetMapping("/entry")
    public ApiResponse<FileBrowserEntry> getEntry(
            @RequestParam String connectionId,
            @RequestParam String project,
            @RequestParam String rootId,
            @RequestParam String path) {
        try {
            // Lookup by exact path; a hit skips the adapter entirely.
            Optional<FileBrowserEntry> cached = sharedCache.getEntry(
                    connectionId, project, rootId, path);
            if (cached.isPresent()) {
                log.debug("getEntry: cache hit for {}/{}", rootId, path);
                return ApiResponse.ok(cached.get());
            }
            FileBrowserEntry entry = sourceAdapter.getEntry(connectionId, project, rootId, path);
            // Stores the fetched entry so the next getEntry, and resolveBlobRef, for this path can
            // be served from the cache.
            sharedCache.putEntry(connectionId, project, rootId, entry);
            log.debug("getEntry: cached entry for {}/{}", rootId, path);
            return ApiResponse.ok(entry);
        } catch (Exception e) {
            log.error("getEntry failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    /**
     * 解析文件的 blobRef 用于预览。
     *
     * @param connectionId 连接 ID
     * @param project      数据库名称
     * @param rootId       文件根 ID
     * @param path         逻辑路径
     * @return blobRef 信息
     */
    @GetMapping("/resolve-blob-ref")
    public ApiResponse<BlobRefInfo> resolveBlobRef(
            @RequestParam String connectionId,
            @RequestParam String project,
            @RequestParam String rootId,
            @RequestParam String path) {
        try {
            // 先查缓存中的 entry 是否已有 blobRef
            Optional<FileBrowserEntry> cachedEntry = sharedCache.getEntry(
                    connectionId, project, rootId, path);
            // A cached entry counts only if it already carries a non-blank blobRef; otherwise the
            // adapter is asked.
            if (cachedEntry.isPresent()) {
                FileBrowserEntry entry = cachedEntry.get();
                if (entry.getBlobRef() != null && !entry.getBlobRef().isBlank()) {
                    // A missing size is reported as 0 rather than null.
                    long size = entry.getSizeBytes() != null ? entry.getSizeBytes() : 0L;
                    BlobRefInfo info = new BlobRefInfo(
                            entry.getBlobRef(), entry.getName(), entry.getMimeType(), size);
                    log.debug("resolveBlobRef: cache hit for {}/{}", rootId, path);
                    return ApiResponse.ok(info);
                }
            }
            // On a cache miss nothing is stored afterwards, so repeated calls for an uncached path
            // always reach the adapter.
            BlobRefInfo info = sourceAdapter.resolveBlobRef(connectionId, project, rootId, path);
            // 将 blobRef 回填到缓存的 entry，后续 resolveBlobRef 可直接命中
            if (cachedEntry.isPresent()) {
                // The entry object taken from the cache is updated with the resolved blobRef and
                // written back, so the next call takes the hit path above.
                FileBrowserEntry entry = cachedEntry.get();
                entry.setBlobRef(info.getBlobRef());
                sharedCache.putEntry(connectionId, project, rootId, entry);
                log.debug("resolveBlobRef: cached blobRef for {}/{}", rootId, path);
            }
            return ApiResponse.ok(info);
        } catch (Exception e) {
            log.error("resolveBlobRef failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    // ========================================================================
    // 写操作
    // ========================================================================

    /**
     * 创建目录。
     *
     * @param body 请求体，需包含 connectionId、project、rootId、path
     * @return 操作结果
     */
    @PostMapping("/mkdir")
    public ApiResponse<Void> createDirectory(@RequestBody Map<String, String> body) {
        try {
            String connectionId = body.get("connectionId");
            String project = body.get("project");
            String rootId = body.get("rootId");
            String path = body.get("path");

            // A missing key and an explicit JSON null are treated alike; the error goes out with
            // HTTP 200.
            if (connectionId == null || project == null || rootId == null || path == null) {
                return ApiResponse.error("缺少必需参数: connectionId, project, rootId, path");
            }

            sourceAdapter.createDirectory(connectionId, project, rootId, path);

            // 失效父目录缓存
            String parentPath = extractParentPath(path);
            // Only the parent listing is invalidated, because the new directory appears there. For
            // example, path "docs/img" clears "docs", and path "top" clears the root listing "".
            sharedCache.invalidateDirectory(connectionId, project, rootId, parentPath);

            return ApiResponse.ok(null, "目录创建成功");
        } catch (Exception e) {
            log.error("createDirectory failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    /**
     * 重命名条目（含子树批量前缀更新）。
     *
     * @param body 请求体，需包含 connectionId、project、rootId、oldPath、newPath、version
     * @return 操作结果（HTTP 200 成功，400 缺少参数，409 版本冲突或子树过大，200 其他错误放在 ApiResponse.error）
     */
    @PutMapping("/rename")
    public ResponseEntity<ApiResponse<Void>> renameEntry(@RequestBody Map<String, Object> body) {
        try {
            // The casts throw ClassCastException for non-string values. The generic catch turns
            // that into an HTTP 200 error rather than a 400.
            String connectionId = (String) body.get("connectionId");
            String project = (String) body.get("project");
            String rootId = (String) body.get("rootId");
            String oldPath = (String) body.get("oldPath");
            String newPath = (String) body.get("newPath");
            // Any JSON number is accepted; longValue truncates, so 3.7 becomes version 3.
            Number versionValue = (Number) body.get("version");

            if (connectionId == null || project == null || rootId == null
                    || oldPath == null || newPath == null || versionValue == null) {
                // Only missing or null fields reach this 400 path.
                return ResponseEntity.badRequest()
                        .body(ApiResponse.error("缺少必需参数"));
            }

            sourceAdapter.renameEntry(connectionId, project, rootId,
                    oldPath, newPath, versionValue.longValue());

            // 失效相关缓存
            sharedCache.invalidateEntry(connectionId, project, rootId, oldPath);
            // Both old and new paths and both parents are invalidated. A move from "a/x" to "b/x"
            // clears listings "a" and "b"; a rename within one directory clears the same parent
            // twice.
            sharedCache.invalidateEntry(connectionId, project, rootId, newPath);
            sharedCache.invalidateDirectory(connectionId, project, rootId, extractParentPath(oldPath));
            sharedCache.invalidateDirectory(connectionId, project, rootId, extractParentPath(newPath));

            return ResponseEntity.ok(ApiResponse.ok(null, "重命名成功"));
        } catch (VersionConflictException | FsTableSourceAdapter.TooManyDescendantsException e) {
            // Version mismatch and too-large-subtree failures get HTTP 409 so clients can tell
            // them apart from other errors. They are not logged.
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("renameEntry failed", e);
            // 其他异常以 HTTP 200 返回错误信息
            return ResponseEntity.ok(ApiResponse.error(e.getMessage()));
        }
    }

    /**
     * 删除条目（含子树）。
     *
     * @param connectionId 连接 ID
     * @param project      数据库名称
     * @param rootId       文件根 ID
     * @param path         逻辑路径
     * @param version      乐观锁版本号
     * @return 操作结果
     */
    @DeleteMapping("/delete")
    public ResponseEntity<ApiResponse<Void>> deleteEntry(
            @RequestParam String connectionId,
            @RequestParam String project,
            @RequestParam String rootId,
            @RequestParam String path,
            @RequestParam long version) {
        try {
            // A missing or non-numeric version is rejected by Spring's parameter binding before
            // this method runs.
            sourceAdapter.deleteEntry(connectionId, project, rootId, path, version);

            // 失效相关缓存
            sharedCache.invalidateEntry(connectionId, project, rootId, path);
            // The deleted entry's own cache entry and its parent listing are cleared after the
            // adapter succeeds.
            sharedCache.invalidateDirectory(connectionId, project, rootId, extractParentPath(path));

            return ResponseEntity.ok(ApiResponse.ok(null, "删除成功"));
        } catch (VersionConflictException | FsTableSourceAdapter.TooManyDescendantsException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(ApiResponse.error(e.getMessage()));
        } catch (Exception e) {
            log.error("deleteEntry failed", e);
            // 其他异常以 HTTP 200 返回错误信息
            return ResponseEntity.ok(ApiResponse.error(e.getMessage()));
        }
    }

    /**
     * 批量上传文件。
     * <p>
     * 使用 {@code multipart/form-data} 格式：
     * <ul>
     *   <li>{@code manifest} - JSON 字符串，描述上传条目清单</li>
     *   <li>{@code files} - 文件列表（与 manifest.entries 中的 index 对应）</li>
     * </ul>
     *
     * @param manifestJson 清单 JSON 字符串
     * @param files        上传的文件列表
     * @return 包含 taskId 的响应
     */
    @PostMapping("/upload")
    public ApiResponse<Map<String, String>> uploadFiles(
            @RequestPart("manifest") String manifestJson,
            @RequestPart("files") MultipartFile[] files) {
        try {
            // 解析 manifest
            UploadManifest manifest = objectMapper.readValue(manifestJson, UploadManifest.class);

            // An empty or absent entry list is rejected before any file part is examined.
            if (manifest.getEntries() == null || manifest.getEntries().isEmpty()) {
                return ApiResponse.error("manifest 中无文件条目");
            }

            if (manifest.getConnectionId() == null || manifest.getProject() == null
                    || manifest.getRootId() == null) {
                return ApiResponse.error("manifest 缺少 connectionId/project/rootId");
            }

            // 校验文件大小
            for (MultipartFile file : files) {
                // Every part is checked before any temp file is written, so one oversized part
                // rejects the whole batch. The limit is inclusive: exactly 104,857,600 bytes
                // passes, and one byte more fails.
                if (file.getSize() > MAX_FILE_SIZE) {
                    return ApiResponse.error("文件超过 100MB 限制: " + file.getOriginalFilename());
                }
            }

            // 构建 UploadFileInfo 列表
            List<FileSourceAdapter.UploadFileInfo> uploadFiles = new ArrayList<>();
            for (UploadManifest.ManifestEntry entry : manifest.getEntries()) {
                // Each manifest entry names its file part by index into files. With three parts,
                // only indexes 0 to 2 are accepted.
                if (entry.getIndex() < 0 || entry.getIndex() >= files.length) {
                    return ApiResponse.error("manifest index 越界: " + entry.getIndex());
                }
                // Several entries may name the same part; each still gets its own UUID-named temp
                // file.
                MultipartFile file = files[entry.getIndex()];
                String fileId = UUID.randomUUID().toString();
                Path tempPath = TempFileCleanupService.createTempFile(fileId);
                // 通过 transferTo 复制到自定义临时目录
                file.transferTo(tempPath.toFile());

                // A missing or blank content type falls back to application/octet-stream.
                String mimeType = file.getContentType();
                if (mimeType == null || mimeType.isBlank()) {
                    mimeType = "application/octet-stream";
                }

                // relativePath is passed to the adapter exactly as the manifest gives it; this
                // handler does no path checks.
                uploadFiles.add(new FileSourceAdapter.UploadFileInfo(
                        tempPath,
                        entry.getRelativePath(),
                        file.getOriginalFilename(),
                        mimeType,
                        file.getSize()
                ));
            }

            // The adapter returns a task id right away; progress is then polled through
            // upload-status.
            String taskId = sourceAdapter.uploadEntries(
                    manifest.getConnectionId(), manifest.getProject(), manifest.getRootId(),
                    manifest.getParentPath(), uploadFiles);

            // 失效父目录缓存
            sharedCache.invalidateDirectory(
                    manifest.getConnectionId(), manifest.getProject(), manifest.getRootId(),
                    manifest.getParentPath() != null ? manifest.getParentPath() : "");

            // LinkedHashMap keeps the single taskId key in a stable JSON order.
            Map<String, String> result = new LinkedHashMap<>();
            result.put("taskId", taskId);
            return ApiResponse.ok(result, "上传任务已创建");
        } catch (Exception e) {
            log.error("uploadFiles failed", e);
            // Upload errors are prefixed, unlike the other handlers, and still return HTTP 200.
            return ApiResponse.error("上传失败: " + e.getMessage());
        }
    }

    /**
     * 查询上传任务进度。
     *
     * @param taskId 任务 ID
     * @return 任务状态
     */
    @GetMapping("/upload-status")
    public ApiResponse<UploadTaskStatus> getUploadStatus(@RequestParam String taskId) {
        try {
            // The adapter's task status is returned as-is; failures here are not logged.
            return ApiResponse.ok(sourceAdapter.getUploadStatus(taskId));
        } catch (Exception e) {
            return ApiResponse.error(e.getMessage());
        }
    }

    /**
     * 创建文件卷（fs_ 表）。
     * <p>
     * 支持两种存储模式：append（默认）与 managed。
     *
     * @param body 请求体，需包含 connectionId、project、storeName，
     *             可选 mode（append|managed，默认 append）
     * @return 操作结果
     */
    @PostMapping("/create-root")
    public ApiResponse<Void> createRoot(@RequestBody Map<String, String> body) {
        try {
            String connectionId = body.get("connectionId");
            String project = body.get("project");
            String storeName = body.get("storeName");
            // getOrDefault applies only when the key is absent. An explicit JSON null leaves mode
            // null, and the check below then rejects it as invalid.
            String mode = body.getOrDefault("mode", "append");

            if (connectionId == null || project == null || storeName == null) {
                return ApiResponse.error("缺少必需参数: connectionId, project, storeName");
            }

            // Only the exact lowercase strings append and managed pass.
            if (!"append".equals(mode) && !"managed".equals(mode)) {
                return ApiResponse.error("无效的 mode 参数，必须为 append 或 managed");
            }

            // storeName is passed to the adapter as given; this handler does not validate it.
            sourceAdapter.createRoot(connectionId, project, storeName, mode);

            // 失效 roots 缓存，使新根可见
            sharedCache.invalidateRoots(connectionId, project);

            // The message shows the fs_ prefix that the created volume's name carries.
            return ApiResponse.ok(null, "文件卷创建成功: fs_" + storeName + " (模式: " + mode + ")");
        } catch (Exception e) {
            log.error("createRoot failed", e);
            return ApiResponse.error(e.getMessage());
        }
    }

    // ========================================================================
    // 辅助方法
    // ========================================================================

    /** 提取父路径。 */
    private String extractParentPath(String path) {
        // Null or blank input gives "", the root listing, so callers can pass the result straight
        // to invalidateDirectory.
        if (path == null || path.isBlank()) return "";
        int slash = path.lastIndexOf('/');
        // Everything before the last slash is kept. "a/b/c" gives "a/b", "name" gives "", and
        // "a/b/" gives "a/b".
        return slash < 0 ? "" : path.substring(0, slash);
    }
}
