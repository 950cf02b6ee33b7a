/*
 * Exposes HTTP endpoints over four stores: the SQL file tree through SqlFileSystemService, plus
 * query history, user preferences and file version snapshots through their repositories. Handlers
 * check required inputs, delegate to the service or repository, and wrap the outcome in
 * ApiResponse. The file and folder mutation handlers catch exceptions and return the message as an
 * error, while the history, version and preference handlers have no catch. Version restore links
 * two stores: it reads a snapshot from the version repository and writes it back through the file
 * service's snapshot-writing call. Saving a history entry is always followed by a trim to fifty
 * entries.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.FileTreeNode;
import com.mivelor.server.repository.PreferenceRepository;
import com.mivelor.server.repository.QueryHistoryRepository;
import com.mivelor.server.repository.SqlFileVersionRepository;
import com.mivelor.server.service.SqlFileSystemService;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件存储、查询历史、用户偏好 API。
 */
@RestController
@RequestMapping("/api/v1/storage")
public class StorageController {

    /**
     * The file service covers both plain file I/O and the snapshot-writing path used by restore;
     * the three repositories each own one separate store.
     */
    private final SqlFileSystemService sqlFileSystemService;
    private final QueryHistoryRepository queryHistoryRepository;
    private final PreferenceRepository preferenceRepository;
    private final SqlFileVersionRepository versionRepository;

    public StorageController(SqlFileSystemService sqlFileSystemService,
                             QueryHistoryRepository queryHistoryRepository,
                             PreferenceRepository preferenceRepository,
                             SqlFileVersionRepository versionRepository) {
        this.sqlFileSystemService = sqlFileSystemService;
        this.queryHistoryRepository = queryHistoryRepository;
        this.preferenceRepository = preferenceRepository;
        this.versionRepository = versionRepository;
    }

    // ==================== SQL 目录 ====================

    /** 获取 SQL 目录路径 */
    @GetMapping("/sql-directory")
    public ApiResponse<String> getSqlDirectory() {
        return ApiResponse.ok(sqlFileSystemService.getSqlDirectory());
    }

    // ==================== 文件系统 ====================

    /** 获取完整文件树 */
    @GetMapping("/files/tree")
    public ApiResponse<FileTreeNode> getFileTree() {
        return ApiResponse.ok(sqlFileSystemService.getFileTree());
    }

    /** 读取文件内容 */
    @GetMapping("/files/content")
    public ApiResponse<String> getFileContent(@RequestParam String path) {
        // A null result from readFile is treated as "not found" and reported as an error response.
        String content = sqlFileSystemService.readFile(path);
        if (content == null) return ApiResponse.error("File not found: " + path);
        return ApiResponse.ok(content);
    }

    /** 获取文件/文件夹的树节点信息 */
    @GetMapping("/files/info")
    public ApiResponse<FileTreeNode> getFileInfo(@RequestParam String path) {
        // Works for both files and folders; null means neither exists at that path.
        FileTreeNode info = sqlFileSystemService.getFileInfo(path);
        if (info == null) return ApiResponse.error("File or folder not found: " + path);
        return ApiResponse.ok(info);
    }

    /** 保存文件内容 */
    @PostMapping("/files/save")
    public ApiResponse<Void> saveFileContent(@RequestBody Map<String, String> request) {
        // The body is a plain string map, so missing keys come back as null and are rejected
        // before any write. Empty-string content passes the check, so a file can be saved empty.
        String path = request.get("path");
        String content = request.get("content");
        if (path == null || content == null) return ApiResponse.error("Missing path or content");
        // Any failure inside writeFile is returned as an error with its message instead of
        // propagating to the caller.
        try {
            sqlFileSystemService.writeFile(path, content);
            return ApiResponse.ok(null);
        } catch (Exception e) {
            return ApiResponse.error("Failed to save file: " + e.getMessage());
        }
    }

    /** 删除文件 */
    @DeleteMapping("/files")
    public ApiResponse<Void> deleteFile(@RequestParam String path) {
        try {
            // A false result means there was nothing to delete, which is reported separately from
            // exceptional failures caught below.
            boolean deleted = sqlFileSystemService.deleteFile(path);
            if (!deleted) return ApiResponse.error("File not found: " + path);
            return ApiResponse.ok(null);
        } catch (Exception e) {
            return ApiResponse.error("Failed to delete file: " + e.getMessage());
        }
    }

    /** 重命名文件或文件夹 */
    @PostMapping("/files/rename")
    public ApiResponse<Void> renameFile(@RequestBody Map<String, String> request) {
        // Both paths are required; the single rename call serves files and folders alike.
        String oldPath = request.get("oldPath");
        String newPath = request.get("newPath");
        if (oldPath == null || newPath == null) return ApiResponse.error("Missing oldPath or newPath");
        try {
            sqlFileSystemService.rename(oldPath, newPath);
            return ApiResponse.ok(null);
        } catch (Exception e) {
            return ApiResponse.error("Failed to rename: " + e.getMessage());
        }
    }

    /** 创建文件夹 */
    @PostMapping("/folders")
    public ApiResponse<Void> createFolder(@RequestBody Map<String, String> request) {
        String path = request.get("path");
        // Only the path key is required; other keys in the body are ignored.
        if (path == null) return ApiResponse.error("Missing path");
        try {
            sqlFileSystemService.createFolder(path);
            return ApiResponse.ok(null);
        } catch (Exception e) {
            return ApiResponse.error("Failed to create folder: " + e.getMessage());
        }
    }

    /** 删除文件夹 */
    @DeleteMapping("/folders")
    public ApiResponse<Void> deleteFolder(@RequestParam String path) {
        try {
            // As with files, false means the folder was absent, while thrown errors are reported
            // by the catch.
            boolean deleted = sqlFileSystemService.deleteFolder(path);
            if (!deleted) return ApiResponse.error("Folder not found: " + path);
            return ApiResponse.ok(null);
        } catch (Exception e) {
            return ApiResponse.error("Failed to delete folder: " + e.getMessage());
        }
    }

    // ==================== 查询历史 ====================

    /** 查询历史列表 */
    @GetMapping("/history")
    public ApiResponse<List<QueryHistoryRepository.QueryHistoryEntity>> listHistory(
            @RequestParam(defaultValue = "50") int limit
    ) {
        // The limit defaults to 50 and goes straight to the repository without bounds checks.
        return ApiResponse.ok(queryHistoryRepository.findAll(limit));
    }

    /** 获取单条历史 */
    @GetMapping("/history/{id}")
    public ApiResponse<QueryHistoryRepository.QueryHistoryEntity> getHistoryById(
            @PathVariable String id
    ) {
        QueryHistoryRepository.QueryHistoryEntity entity = queryHistoryRepository.findById(id);
        if (entity == null) return ApiResponse.error("History not found: " + id);
        return ApiResponse.ok(entity);
    }

    /** 保存查询历史 */
    @PostMapping("/history")
    public ApiResponse<Void> saveHistory(@RequestBody QueryHistoryRepository.QueryHistoryEntity entity) {
        // Saving before trimming means the new entry is counted within the fixed limit of 50,
        // which is independent of the list endpoint's limit parameter.
        queryHistoryRepository.save(entity);
        // 自动清理：保留最近 50 条
        queryHistoryRepository.trimToLimit(50);
        return ApiResponse.ok(null);
    }

    /** 删除单条历史 */
    @DeleteMapping("/history/{id}")
    public ApiResponse<Void> deleteHistory(@PathVariable String id) {
        // Reports success without checking whether the id existed.
        queryHistoryRepository.deleteById(id);
        return ApiResponse.ok(null);
    }

    /** 清空全部历史 */
    @DeleteMapping("/history")
    public ApiResponse<Void> clearHistory() {
        queryHistoryRepository.deleteAll();
        return ApiResponse.ok(null);
    }

    // ==================== SQL 文件版本快照 ====================

    /** 列出指定文件的版本快照（摘要） */
    @GetMapping("/files/versions")
    public ApiResponse<List<SqlFileVersionRepository.SqlFileVersionEntity>> listVersions(
            @RequestParam String path
    ) {
        // Returns summary entities for the path; a client fetches /files/versions/{id} for a
        // single version's details.
        return ApiResponse.ok(versionRepository.findByFilePathSummary(path));
    }

    /** 获取单个版本详情 */
    @GetMapping("/files/versions/{id}")
    public ApiResponse<SqlFileVersionRepository.SqlFileVersionEntity> getVersion(
            @PathVariable String id
    ) {
        SqlFileVersionRepository.SqlFileVersionEntity entity = versionRepository.findById(id);
        if (entity == null) return ApiResponse.error("Version not found: " + id);
        return ApiResponse.ok(entity);
    }

    /** 恢复指定版本 */
    @PostMapping("/files/versions/restore/{id}")
    public ApiResponse<Void> restoreVersion(@PathVariable String id) {
        // The snapshot must exist before anything is written back.
        SqlFileVersionRepository.SqlFileVersionEntity version = versionRepository.findById(id);
        if (version == null) return ApiResponse.error("Version not found: " + id);
        // Writes the stored content back to its original path and records a new snapshot tagged
        // "manual" with a note such as "Restored from v3" for version number 3.
        sqlFileSystemService.writeFileAndSnapshot(
                version.getFilePath(), version.getContent(),
                "manual", "Restored from v" + version.getVersionNumber());
        return ApiResponse.ok(null);
    }

    /** 删除指定版本 */
    @DeleteMapping("/files/versions/{id}")
    public ApiResponse<Void> deleteVersion(@PathVariable String id) {
        // Like history deletion, this reports success whether or not the id existed.
        versionRepository.deleteById(id);
        return ApiResponse.ok(null);
    }

    /** 获取两个版本的内容用于 Diff 对比 */
    @GetMapping("/files/versions/diff")
    public ApiResponse<Map<String, SqlFileVersionRepository.SqlFileVersionEntity>> diffVersions(
            @RequestParam String id1,
            @RequestParam String id2
    ) {
        SqlFileVersionRepository.SqlFileVersionEntity v1 = versionRepository.findById(id1);
        SqlFileVersionRepository.SqlFileVersionEntity v2 = versionRepository.findById(id2);
        // Both versions must exist; the message does not say which one is missing.
        if (v1 == null || v2 == null) return ApiResponse.error("One or both versions not found");
        // Map.of rejects null values, which the check above rules out; the keys left and right
        // tell the client which side each version goes on.
        return ApiResponse.ok(Map.of("left", v1, "right", v2));
    }

    // ==================== 用户偏好 ====================

    /** 获取全部偏好 */
    @GetMapping("/preferences")
    public ApiResponse<Map<String, String>> getPreferences() {
        return ApiResponse.ok(preferenceRepository.getAll());
    }

    /** 保存偏好 */
    @PutMapping("/preferences")
    public ApiResponse<Void> setPreferences(@RequestBody Map<String, String> prefs) {
        // Entries are written one at a time, so keys absent from the body keep their stored values
        // and an empty body writes nothing.
        for (Map.Entry<String, String> entry : prefs.entrySet()) {
            preferenceRepository.set(entry.getKey(), entry.getValue());
        }
        return ApiResponse.ok(null);
    }

    /** 删除单个偏好 */
    @DeleteMapping("/preferences/{key}")
    public ApiResponse<Void> deletePreference(@PathVariable String key) {
        // Removes a single key; the other preferences stay untouched.
        preferenceRepository.delete(key);
        return ApiResponse.ok(null);
    }
}
