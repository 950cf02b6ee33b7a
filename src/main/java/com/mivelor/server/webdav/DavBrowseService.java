/*
 * Maps WebDAV requests onto the one connected data source. resolveContext picks that connection
 * and returns a DavContext, which every other public method takes. Root, directory and entry
 * lookups read SharedFileCache first and call FileSourceAdapter only on a miss, then write what
 * they fetched back into the cache; blob bytes come from BlobService. Each public method turns
 * failures into a DavException whose status (400, 404, 409, 503, 507 or 500) the protocol layer
 * maps to its HTTP response.
 */
package com.mivelor.server.webdav;

import com.mivelor.server.dto.ConnectionResponse;
import com.mivelor.server.exception.BlobNotFoundException;
import com.mivelor.server.filebrowser.BlobRefInfo;
import com.mivelor.server.filebrowser.FileBrowserEntry;
import com.mivelor.server.filebrowser.FileBrowserRoot;
import com.mivelor.server.filebrowser.FileNameValidator;
import com.mivelor.server.filebrowser.FileSourceAdapter;
import com.mivelor.server.filebrowser.ListEntriesResponse;
import com.mivelor.server.filebrowser.SharedFileCache;
import com.mivelor.server.service.BlobService;
import com.mivelor.server.service.ConnectionService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * WebDAV 层文件浏览服务：在 Controller 与 connection 层之间包一层薄适配。
 * <p>
 * 这里只关心 connectionId 单连接解析、列全量快照、解析 blobRef 三件事，由 WebDAV 协议层
 * 自己负责 HTTP 状态码映射与 XML 序列化。
 * <p>
 * 单连接约束：要求同一时间只能存在一个 active 连接，否则返回 409。
 */
@Service
public class DavBrowseService {

    private static final Logger log = LoggerFactory.getLogger(DavBrowseService.class);

    /** 单次 listAllEntries 的安全上限。 */
    private static final int MAX_ENTRIES_PER_PROPFIND = 10_000;

    /** 分页翻页步长。 */
    private static final int ENTRY_LOOKUP_PAGE_SIZE = 200;

    /**
     * The lookup methods consult sharedCache before sourceAdapter; blobService is used only by
     * downloadBlob.
     */
    private final ConnectionService connectionService;
    private final FileSourceAdapter sourceAdapter;
    private final BlobService blobService;
    private final SharedFileCache sharedCache;

    public DavBrowseService(ConnectionService connectionService,
                            FileSourceAdapter sourceAdapter,
                            BlobService blobService,
                            SharedFileCache sharedCache) {
        this.connectionService = connectionService;
        this.sourceAdapter = sourceAdapter;
        this.blobService = blobService;
        this.sharedCache = sharedCache;
    }

    /** 当前 WebDAV 操作绑定的单一连接上下文。 */
    public static final class DavContext {
        /**
         * The enclosing service reads these fields directly as ctx.connectionId and ctx.project,
         * and the pair keys every cache and adapter call.
         */
        private final String connectionId;
        private final String project;

        /**
         * Package-private, so code outside this package gets a context only from resolveContext.
         */
        DavContext(String connectionId, String project) {
            this.connectionId = connectionId;
            this.project = project;
        }

        public String getConnectionId() { return connectionId; }
        public String getProject() { return project; }
    }

    /** DAV 异常，自带 HTTP 状态码供 Controller 直接映射。 */
    public static final class DavException extends Exception {
        private final int statusCode;

        public DavException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int getStatusCode() { return statusCode; }
    }

    /**
     * 解析当前 active 连接，单连接模式守卫：
     * <ul>
     *   <li>连接尚未加载 → 503 Service Unavailable</li>
     *   <li>0 个 active → 503 Service Unavailable</li>
     *   <li>1 个 active → 正常上下文</li>
     *   <li>2+ 个 active → 409 Conflict</li>
     * </ul>
     */
    public DavContext resolveContext() throws DavException {
        // Checked first so that a connection list that has not loaded yet is not mistaken for zero
        // connections; both cases give 503.
        if (!connectionService.isConnectionsLoaded()) {
            throw new DavException(503, "连接尚未加载完毕");
        }
        List<ConnectionResponse> all = connectionService.listConnections();
        List<ConnectionResponse> connected = new ArrayList<>();
        // Only connections whose isConnected() is true count; listed but disconnected ones are
        // ignored.
        for (ConnectionResponse c : all) {
            if (c.isConnected()) connected.add(c);
        }
        if (connected.isEmpty()) {
            throw new DavException(503, "没有活跃连接");
        }
        // With two or more connected, a DAV path cannot say which one it refers to, so the call
        // fails with 409 instead of choosing one.
        if (connected.size() > 1) {
            throw new DavException(409,
                    "存在多个活跃连接，DAV 只支持单连接模式");
        }
        ConnectionResponse conn = connected.get(0);
        // Only the id and project are carried into the context.
        return new DavContext(conn.getId(), conn.getProject());
    }

    /** 列出当前连接下全部根目录。 */
    public List<FileBrowserRoot> listRoots(DavContext ctx) throws DavException {
        try {
            // 先查共享缓存
            Optional<List<FileBrowserRoot>> cached = sharedCache.getRoots(ctx.connectionId, ctx.project);
            // A hit returns the cached list itself, whereas listAllEntries copies its cache hit.
            if (cached.isPresent()) {
                log.debug("DAV listRoots: cache hit for {}/{}", ctx.connectionId, ctx.project);
                return cached.get();
            }

            // 缓存未命中，调用适配器并缓存结果
            List<FileBrowserRoot> roots = sourceAdapter.listRoots(ctx.connectionId, ctx.project);
            // Only a successful adapter result is cached; if the adapter throws, putRoots is
            // skipped and the next call asks the adapter again.
            sharedCache.putRoots(ctx.connectionId, ctx.project, roots);
            log.debug("DAV listRoots: cached {} roots for {}/{}", roots.size(), ctx.connectionId, ctx.project);
            return roots;
        } catch (IllegalArgumentException e) {
            // Rejected input surfacing as IllegalArgumentException becomes 400; any other
            // exception is logged and becomes 500 with its message appended.
            throw new DavException(400, e.getMessage());
        } catch (Exception e) {
            log.error("listRoots failed: connectionId={}, project={}", ctx.connectionId, ctx.project, e);
            throw new DavException(500,
                    "获取根目录失败: " + e.getMessage());
        }
    }

    /** 在 listRoots 结果中查找 rootId；找不到返回 404。 */
    public FileBrowserRoot requireRoot(DavContext ctx, String rootId) throws DavException {
        try {
            // Validating before listRoots means a malformed rootId gives 400 without touching the
            // cache or the adapter.
            FileNameValidator.validateRootId(rootId);
        } catch (IllegalArgumentException e) {
            throw new DavException(400, e.getMessage());
        }
        // Linear scan over the possibly cached root list; the first root with an equal rootId is
        // returned.
        for (FileBrowserRoot root : listRoots(ctx)) {
            if (rootId.equals(root.getRootId())) return root;
        }
        throw new DavException(404, "根目录不存在: " + rootId);
    }

    /**
     * 分页拉取指定目录下的全部条目。
     * <p>
     * 条目总数超过上限时返回 507。
     */
    public List<FileBrowserEntry> listAllEntries(DavContext ctx,
                                                 String rootId,
                                                 String parentPath) throws DavException {
        try {
            FileNameValidator.validateRootId(rootId);
        } catch (IllegalArgumentException e) {
            throw new DavException(400, e.getMessage());
        }

        // 先查共享缓存
        Optional<List<FileBrowserEntry>> cached = sharedCache.getDirectory(ctx.connectionId, ctx.project, rootId, parentPath);
        if (cached.isPresent()) {
            // The cached list is copied so callers that add or remove items do not change the
            // cached directory.
            return new ArrayList<>(cached.get());
        }

        // 缓存未命中，分页拉取并缓存结果
        List<FileBrowserEntry> all = new ArrayList<>();
        // Null cursor values request the first page; after that they take the values from the
        // previous page's nextCursor.
        String afterType = null;
        String afterName = null;
        while (true) {
            ListEntriesResponse resp;
            try {
                resp = sourceAdapter.listEntries(
                        ctx.connectionId, ctx.project, rootId, parentPath,
                        afterType, afterName, ENTRY_LOOKUP_PAGE_SIZE);
            } catch (Exception e) {
                log.error("listAllEntries failed: rootId={}, parentPath={}", rootId, parentPath, e);
                throw new DavException(500,
                        "列目录失败: " + e.getMessage());
            }
            all.addAll(resp.getEntries());
            // The limit is checked after each page is appended, so a directory of exactly 10,000
            // entries passes (50 full pages of 200), while 10,001 entries makes the 51st page push
            // the total over and yields 507.
            if (all.size() > MAX_ENTRIES_PER_PROPFIND) {
                throw new DavException(507, "目录条目超过 " + MAX_ENTRIES_PER_PROPFIND + " 限制");
            }
            if (!resp.isHasMore()) break;
            ListEntriesResponse.CursorInfo cursor = resp.getNextCursor();
            // hasMore true without a cursor means paging cannot continue, so this reports 500
            // rather than reading fields of a null cursor.
            if (cursor == null) {
                throw new DavException(500,
                        "列目录失败: 缺少分页游标");
            }
            afterType = cursor.getAfterEntryType();
            afterName = cursor.getAfterName();
        }

        // 缓存结果
        sharedCache.putDirectory(ctx.connectionId, ctx.project, rootId, parentPath, all);
        // Only a complete listing reaches putDirectory; the 507, 500 and missing-cursor paths all
        // throw before it, so no partial directory is cached here.
        return all;
    }

    /**
     * 解析单个条目：依次查条目缓存、父目录缓存，最后分页遍历父目录；找不到返回 404。
     */
    public FileBrowserEntry getEntry(DavContext ctx, String rootId, String path) throws DavException {
        // One try covers validation, path splitting and paging, so an IllegalArgumentException
        // from any of them gives 400.
        try {
            FileNameValidator.validateRootId(rootId);

            // 先查共享缓存
            Optional<FileBrowserEntry> cached = sharedCache.getEntry(ctx.connectionId, ctx.project, rootId, path);
            if (cached.isPresent()) {
                return cached.get();
            }

            // Example: "dir/sub/a.txt" splits into parent "dir/sub" and name "a.txt"; "a.txt"
            // gives parent "" and name "a.txt"; "dir/" has an empty name and ends as 400.
            String parentPath = extractParentPath(path);
            String targetName = extractEntryName(path);

            // 检查父目录缓存
            Optional<List<FileBrowserEntry>> dirCached = sharedCache.getDirectory(ctx.connectionId, ctx.project, rootId, parentPath);
            // A cached parent directory is treated as complete, so if the entry is absent there
            // the result is 404 without asking the adapter.
            if (dirCached.isPresent()) {
                for (FileBrowserEntry entry : dirCached.get()) {
                    if (matchesEntry(entry, parentPath, targetName, path)) {
                        return entry;
                    }
                }
                // 目录已缓存但未找到条目
                throw new DavException(404, "条目不存在: " + path);
            }

            // 分页遍历
            String afterType = null;
            String afterName = null;
            // Stops at the first page that contains a match, so the parent is not always fully
            // listed; this loop neither applies the 10,000 cap nor caches the directory, only the
            // matched entry.
            while (true) {
                ListEntriesResponse response = sourceAdapter.listEntries(
                        ctx.connectionId,
                        ctx.project,
                        rootId,
                        parentPath,
                        afterType,
                        afterName,
                        ENTRY_LOOKUP_PAGE_SIZE
                );
                // Pages with a null entry list are skipped, and paging continues while hasMore
                // holds.
                if (response.getEntries() != null) {
                    for (FileBrowserEntry entry : response.getEntries()) {
                        if (matchesEntry(entry, parentPath, targetName, path)) {
                            // 缓存找到的 entry
                            sharedCache.putEntry(ctx.connectionId, ctx.project, rootId, entry);
                            return entry;
                        }
                    }
                }
                if (!response.isHasMore()) {
                    throw new DavException(404, "条目不存在: " + path);
                }
                ListEntriesResponse.CursorInfo cursor = response.getNextCursor();
                // As in listAllEntries, hasMore without a cursor cannot advance and becomes 500.
                if (cursor == null) {
                    throw new DavException(500,
                            "读取条目失败: 缺少分页游标");
                }
                afterType = cursor.getAfterEntryType();
                afterName = cursor.getAfterName();
            }
        } catch (IllegalArgumentException e) {
            throw new DavException(400, e.getMessage());
        } catch (DavException e) {
            // Without this clause, the 404 and 500 DavExceptions raised inside the try would be
            // caught by the generic handler below and rewrapped as 500.
            throw e;
        } catch (Exception e) {
            log.error("getEntry failed: rootId={}, path={}", rootId, path, e);
            throw new DavException(500,
                    "读取条目失败: " + e.getMessage());
        }
    }

    /**
     * 按 path 解析 blobRef；缓存中的 entry 已带 blobRef 时直接使用。
     */
    public BlobRefInfo resolveBlobRef(DavContext ctx, String rootId, String path) throws DavException {
        try {
            // 先检查共享缓存中的 entry
            Optional<FileBrowserEntry> cachedEntry = sharedCache.getEntry(ctx.connectionId, ctx.project, rootId, path);
            if (cachedEntry.isPresent()) {
                FileBrowserEntry entry = cachedEntry.get();
                // A cached entry whose blobRef is null or blank falls through to the adapter, the
                // same as a cache miss.
                if (entry.getBlobRef() != null && !entry.getBlobRef().isBlank()) {
                    return toBlobRefInfo(entry);
                }
            }

            BlobRefInfo info = sourceAdapter.resolveBlobRef(ctx.connectionId, ctx.project, rootId, path);

            // 解析成功后更新缓存中的 entry（补充 blobRef）
            if (cachedEntry.isPresent()) {
                FileBrowserEntry e = cachedEntry.get();
                e.setBlobRef(info.getBlobRef());
                sharedCache.putEntry(ctx.connectionId, ctx.project, rootId, e);
            }
            return info;
        } catch (IllegalArgumentException e) {
            throw new DavException(400, e.getMessage());
        } catch (Exception e) {
            // mapFailure returns the exception rather than throwing it, so this throw is what
            // leaves the method.
            throw mapFailure("解析文件引用失败", "文件不存在", path, e);
        }
    }

    /**
     * 下载指定 blobRef 的字节流。
     */
    public BlobService.BlobDownloadHandle downloadBlob(DavContext ctx, String blobRef)
            throws DavException {
        try {
            // Goes straight to BlobService with only the connection id; project and rootId play no
            // part and nothing is cached.
            return blobService.downloadBlob(ctx.connectionId, blobRef);
        } catch (IllegalArgumentException e) {
            throw new DavException(400, e.getMessage());
        } catch (BlobNotFoundException e) {
            // A missing blob becomes 404; any other failure is logged and becomes 500.
            throw new DavException(404, e.getMessage());
        } catch (Exception e) {
            log.error("downloadBlob failed: connectionId={}, blobRef={}", ctx.connectionId, blobRef, e);
            throw new DavException(500,
                    "下载文件失败: " + e.getMessage());
        }
    }

    // === 内部辅助 ===

    private DavException mapFailure(String action, String notFoundLabel, String path, Exception e) {
        // Classifies by message text: a message containing notFoundLabel becomes 404 naming the
        // path, and anything else is logged and becomes 500 with the original message, which reads
        // "null" if the exception has none.
        String message = e.getMessage();
        if (message != null && message.contains(notFoundLabel)) {
            return new DavException(404, notFoundLabel + ": " + path);
        }
        log.error("{}: path={}", action, path, e);
        return new DavException(500, action + ": " + message);
    }

    private String extractParentPath(String path) {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("路径不能为空");
        }
        // Everything before the last '/' is the parent; a path with no '/' lies directly in the
        // root, whose parent path is "".
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    private String extractEntryName(String path) {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("路径不能为空");
        }
        int slash = path.lastIndexOf('/');
        String name = slash < 0 ? path : path.substring(slash + 1);
        // Catches paths that end in '/', such as "dir/", where the part after the last slash is
        // empty.
        if (name.isBlank()) {
            throw new IllegalArgumentException("路径不能为空");
        }
        return name;
    }

    private boolean matchesEntry(FileBrowserEntry entry, String parentPath, String targetName, String path) {
        if (entry == null) {
            return false;
        }
        // An exact path match wins; otherwise the name and parent must both match, with a null
        // entry parent treated as "". Example: path "a.txt" matches an entry named "a.txt" whose
        // parent path is null.
        if (path.equals(entry.getPath())) {
            return true;
        }
        String entryParentPath = entry.getParentPath() == null ? "" : entry.getParentPath();
        return targetName.equals(entry.getName()) && parentPath.equals(entryParentPath);
    }

    private BlobRefInfo toBlobRefInfo(FileBrowserEntry entry) {
        // A missing size is reported as 0 instead of failing when the Long is unboxed.
        long size = entry.getSizeBytes() != null ? entry.getSizeBytes() : 0L;
        return new BlobRefInfo(
                entry.getBlobRef(),
                entry.getName(),
                entry.getMimeType(),
                size
        );
    }
}
