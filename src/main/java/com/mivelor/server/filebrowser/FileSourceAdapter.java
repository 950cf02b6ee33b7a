package com.mivelor.server.filebrowser;

import java.nio.file.Path;
import java.util.List;

/**
 * 文件源适配器接口。
 * <p>
 * 定义文件浏览器所有数据操作的抽象契约，与具体存储实现解耦。
 * 实现之一为基于 fs_ 表存储的 {@link FsTableSourceAdapter}。
 */
public interface FileSourceAdapter {

    // ========================================================================
    // 读操作
    // ========================================================================

    /**
     * 列出所有可用文件根。
     *
     * @param connectionId 连接 ID
     * @param project      数据库名称（可为 null）
     * @return 文件根列表
     */
    List<FileBrowserRoot> listRoots(String connectionId, String project);

    /**
     * 列出指定根下某父路径的直接子项（游标分页）。
     *
     * @param connectionId      连接 ID
     * @param project           数据库名称
     * @param rootId            文件根 ID
     * @param parentPath        父路径（空串表示根目录）
     * @param afterEntryType    上一页最后一条的 entry_type（游标）
     * @param afterName         上一页最后一条的 name（游标）
     * @param pageSize          页大小
     * @return 条目列表 + 下一页游标 + hasMore 标志
     */
    ListEntriesResponse listEntries(String connectionId, String project, String rootId,
                                    String parentPath, String afterEntryType,
                                    String afterName, int pageSize);

    /**
     * 获取单个条目元数据。
     *
     * @param connectionId 连接 ID
     * @param project      数据库名称
     * @param rootId       文件根 ID
     * @param path         逻辑路径
     * @return 条目 DTO
     */
    FileBrowserEntry getEntry(String connectionId, String project, String rootId, String path);

    /**
     * 解析文件的 blobRef 用于预览。
     *
     * @param connectionId 连接 ID
     * @param project      数据库名称
     * @param rootId       文件根 ID
     * @param path         逻辑路径
     * @return blobRef 信息 DTO
     */
    BlobRefInfo resolveBlobRef(String connectionId, String project, String rootId, String path);

    // ========================================================================
    // 写操作
    // ========================================================================

    /**
     * 创建目录。
     *
     * @param connectionId 连接 ID
     * @param project      数据库名称
     * @param rootId       文件根 ID
     * @param path         逻辑路径
     */
    void createDirectory(String connectionId, String project, String rootId, String path);

    /**
     * 重命名条目（含子树前缀更新）。
     *
     * @param connectionId 连接 ID
     * @param project      数据库名称
     * @param rootId       文件根 ID
     * @param oldPath      原逻辑路径
     * @param newPath      新逻辑路径
     * @param expectedVersion 期望版本号（乐观锁）
     * @throws VersionConflictException 版本号不匹配
     */
    void renameEntry(String connectionId, String project, String rootId,
                     String oldPath, String newPath, long expectedVersion);

    /**
     * 删除条目（含子树）。
     *
     * @param connectionId 连接 ID
     * @param project      数据库名称
     * @param rootId       文件根 ID
     * @param path         逻辑路径
     * @param expectedVersion 期望版本号（乐观锁）
     * @throws VersionConflictException 版本号不匹配
     */
    void deleteEntry(String connectionId, String project, String rootId,
                     String path, long expectedVersion);

    /**
     * 批量上传文件到指定目录。
     * <p>
     * 上传文件已转存入临时目录，返回 taskId 供轮询进度。
     *
     * @param connectionId 连接 ID
     * @param project      数据库名称
     * @param rootId       文件根 ID
     * @param parentPath   父路径（上传目标）
     * @param files        上传文件列表
     * @return taskId
     */
    String uploadEntries(String connectionId, String project, String rootId,
                         String parentPath, List<UploadFileInfo> files);

    // ========================================================================
    // 文件卷管理
    // ========================================================================

    /**
     * 创建文件卷（fs_ 表）。
     *
     * @param connectionId 连接 ID
     * @param project      数据库/项目名称
     * @param storeName    存储名（仅小写字母、数字、下划线）
     * @param mode         存储模式：append 或 managed
     */
    void createRoot(String connectionId, String project, String storeName, String mode);

    // ========================================================================
    // 上传进度
    // ========================================================================

    /**
     * 查询上传任务进度。
     *
     * @param taskId 任务 ID
     * @return 任务状态 DTO
     */
    UploadTaskStatus getUploadStatus(String taskId);

    // ========================================================================
    // UploadFileInfo 内部类
    // ========================================================================

    /**
     * 单个上传文件信息。
     */
    class UploadFileInfo {
        /**
         * Points at the copy the controller writes with transferTo into its own temp file, not at
         * the multipart part itself.
         */
        private final Path tempFilePath;
        /**
         * Taken as sent in the manifest entry, for example sub/file.txt.
         */
        private final String relativePath;
        /**
         * The client-supplied file name of the part. It may be null when the client sends none.
         */
        private final String originalName;
        /**
         * As built by the controller, this is never null or blank, because a part without a
         * content type gets application/octet-stream.
         */
        private final String mimeType;
        /**
         * The part's size in bytes. The controller only builds this for parts of at most
         * 104,857,600 bytes.
         */
        private final long fileSize;

        /**
         * All fields are final and set only here, and the class has no setters, so an instance
         * never changes after construction.
         */
        public UploadFileInfo(Path tempFilePath, String relativePath,
                             String originalName, String mimeType, long fileSize) {
            this.tempFilePath = tempFilePath;
            this.relativePath = relativePath;
            this.originalName = originalName;
            this.mimeType = mimeType;
            this.fileSize = fileSize;
        }

        public Path getTempFilePath() { return tempFilePath; }
        public String getRelativePath() { return relativePath; }
        public String getOriginalName() { return originalName; }
        public String getMimeType() { return mimeType; }
        public long getFileSize() { return fileSize; }
    }
}
