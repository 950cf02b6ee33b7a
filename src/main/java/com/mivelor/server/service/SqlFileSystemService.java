/*
 * Keeps a folder named SQL under the configured data directory and provides browsing, reading,
 * writing, folder creation, deletion and renaming on it. Every method that touches the filesystem
 * with a caller-supplied path first passes that path through resolvePath. init sets sqlDirectory,
 * and every operation resolves against it, so init has to run first. After a write, delete or
 * rename succeeds, the change is forwarded to the snippet indexer, and file deletes and renames
 * also drop or move the stored version rows. Failures in those follow-up steps are logged and
 * swallowed, so the filesystem change still stands.
 */
package com.mivelor.server.service;

import com.mivelor.server.agent.sqlknowledge.SqlSnippetIndexer;
import com.mivelor.server.dto.FileTreeNode;
import com.mivelor.server.repository.SqlFileVersionRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * SQL 文件系统服务：封装 SQL 文件目录的浏览 / 读 / 写 / 建目录 / 删除 / 改名。
 * <p>
 * 内置路径穿越防护：所有用户输入的相对路径 normalize 后必须仍位于 sqlDirectory 之下。
 * 写 / 删 / 改名 操作会同步 {@link SqlSnippetIndexer} 索引；删除文件与改名时
 * 还会处理 {@link SqlFileVersionRepository} 中的历史快照。
 */
@Service
public class SqlFileSystemService {

    private static final Logger log = LoggerFactory.getLogger(SqlFileSystemService.class);

    /**
     * Root data directory taken from the maxquery.data.dir property; the SQL folder is created
     * inside it.
     */
    @Value("${maxquery.data.dir}")
    private String dataDir;

    private final SqlSnippetIndexer sqlSnippetIndexer;
    private final SqlFileVersionRepository versionRepository;
    /**
     * Assigned once in init; every resolvePath call and every relativize uses it as the root.
     */
    private Path sqlDirectory;

    public SqlFileSystemService(@Lazy SqlSnippetIndexer sqlSnippetIndexer,
                                SqlFileVersionRepository versionRepository) {
        this.sqlSnippetIndexer = sqlSnippetIndexer;
        this.versionRepository = versionRepository;
    }

    @PostConstruct
    public void init() {
        sqlDirectory = Paths.get(dataDir, "SQL");
        // A failure to create the folder is only logged, and startup continues.
        try {
            if (!Files.exists(sqlDirectory)) {
                Files.createDirectories(sqlDirectory);
                log.info("Created SQL directory: {}", sqlDirectory.toAbsolutePath());
            }
        } catch (IOException e) {
            log.error("Failed to create SQL directory: {}", e.getMessage());
        }
    }

    /**
     * Returned in absolute form, so a relative data directory is reported resolved against the
     * working directory.
     */
    public String getSqlDirectory() {
        return sqlDirectory.toAbsolutePath().toString();
    }

    // ==================== 文件浏览 ====================

    public FileTreeNode getFileTree() {
        // The root node has the fixed name SQL and an empty path; child paths are relative to
        // sqlDirectory and use "/" separators.
        List<FileTreeNode> children = listDirectory(sqlDirectory, "");
        return new FileTreeNode("SQL", "", "folder", children);
    }

    /**
     * Returns null for a missing path, and resolvePath throws for an invalid one. size is the byte
     * length for a regular file and the count of direct entries for a folder. On an IO error the
     * node is still returned with whatever fields were already set, e.g. size filled but
     * lastModified null if only the timestamp read failed.
     */
    public FileTreeNode getFileInfo(String relativePath) {
        Path filePath = resolvePath(relativePath);
        if (!Files.exists(filePath)) {
            return null;
        }

        String name = filePath.getFileName().toString();
        String type = Files.isDirectory(filePath) ? "folder" : "file";
        Long size = null;
        Long lastModified = null;

        try {
            if (Files.isRegularFile(filePath)) {
                size = Files.size(filePath);
            } else if (Files.isDirectory(filePath)) {
                // The Files.list stream holds an open directory handle, so it is closed by
                // try-with-resources.
                try (Stream<Path> stream = Files.list(filePath)) {
                    size = stream.count();
                }
            }
            lastModified = Files.getLastModifiedTime(filePath).toMillis();
        } catch (IOException e) {
            log.error("Failed to get file info for {}: {}", relativePath, e.getMessage());
        }

        return new FileTreeNode(name, relativePath, type, null, size, lastModified);
    }

    /**
     * Builds nodes recursively, folders first and then .sql files, each group sorted by lowercase
     * name, so "b.sql" and "A.sql" come out as "A.sql", "b.sql". Every subfolder is listed, even
     * an empty one, while non-.sql files are left out. relativePath is "" at the root, which makes
     * child paths "name" there and "parent/name" below.
     */
    private List<FileTreeNode> listDirectory(Path dir, String relativePath) {
        List<FileTreeNode> nodes = new ArrayList<>();
        if (!Files.exists(dir)) {
            return nodes;
        }

        try (Stream<Path> stream = Files.list(dir)) {
            List<Path> entries = stream.collect(Collectors.toList());

            List<Path> folders = entries.stream()
                    .filter(Files::isDirectory)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase()))
                    .collect(Collectors.toList());

            // The suffix test is case-sensitive and runs on the whole path string, so "x.SQL" is
            // excluded.
            List<Path> files = entries.stream()
                    .filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith(".sql"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase()))
                    .collect(Collectors.toList());

            for (Path folder : folders) {
                String name = folder.getFileName().toString();
                String path = relativePath.isEmpty() ? name : relativePath + "/" + name;
                List<FileTreeNode> children = listDirectory(folder, path);
                nodes.add(new FileTreeNode(name, path, "folder", children));
            }

            for (Path file : files) {
                String name = file.getFileName().toString();
                String path = relativePath.isEmpty() ? name : relativePath + "/" + name;
                // If reading the metadata fails, the entry is kept with 0 values instead of being
                // dropped.
                long size = 0;
                long lastModified = 0;
                try {
                    size = Files.size(file);
                    lastModified = Files.getLastModifiedTime(file).toMillis();
                } catch (IOException ignored) {
                }
                nodes.add(new FileTreeNode(name, path, "file", null, size, lastModified));
            }
        } catch (IOException e) {
            // Logs the error and returns the nodes gathered so far, which is an empty list if the
            // listing itself failed.
            log.error("Failed to list directory {}: {}", dir, e.getMessage());
        }

        return nodes;
    }

    // ==================== 文件读写 ====================

    public String readFile(String relativePath) {
        // Callers must handle three outcomes: null for a missing path, IllegalArgumentException
        // for a folder, and RuntimeException wrapping a read error.
        Path filePath = resolvePath(relativePath);
        if (!Files.exists(filePath)) {
            return null;
        }
        if (!Files.isRegularFile(filePath)) {
            throw new IllegalArgumentException("Not a file: " + relativePath);
        }
        try {
            return Files.readString(filePath, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Failed to read file {}: {}", relativePath, e.getMessage());
            throw new RuntimeException("Failed to read file: " + e.getMessage());
        }
    }

    /**
     * Creates missing parent folders, then creates or overwrites the file in UTF-8; "a/b/new.sql"
     * creates a and b first. The indexer is synced only after the write succeeds.
     */
    public void writeFile(String relativePath, String content) {
        Path filePath = resolvePath(relativePath);
        Path parentDir = filePath.getParent();

        try {
            if (!Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }
            Files.writeString(filePath, content, StandardCharsets.UTF_8);
            log.debug("Wrote file: {}", relativePath);
            notifySnippetIndex(relativePath, false);
        } catch (IOException e) {
            log.error("Failed to write file {}: {}", relativePath, e.getMessage());
            throw new RuntimeException("Failed to write file: " + e.getMessage());
        }
    }

    /**
     * 写入文件并创建带类型 / 备注的版本快照。
     */
    public void writeFileAndSnapshot(String relativePath, String content,
                                     String snapshotType, String description) {
        // The file is written first, so if writeFile throws, no snapshot is recorded.
        writeFile(relativePath, content);
        createSnapshot(relativePath, content, snapshotType, description);
    }

    /**
     * 创建版本快照但不写入文件。
     */
    public void createSnapshot(String relativePath, String content,
                               String snapshotType, String description) {
        try {
            // Numbers are per path, so an existing maximum of 7 gives version 8.
            int nextVersion = versionRepository.getMaxVersionNumber(relativePath) + 1;
            SqlFileVersionRepository.SqlFileVersionEntity version =
                    new SqlFileVersionRepository.SqlFileVersionEntity();
            version.setId(UUID.randomUUID().toString());
            version.setFilePath(relativePath);
            version.setContent(content);
            version.setVersionNumber(nextVersion);
            version.setSnapshotType(snapshotType);
            version.setDescription(description);
            version.setCreatedAt(System.currentTimeMillis());
            versionRepository.save(version);
            // Passes the per-file limit of 50 to the repository after each save.
            versionRepository.trimToLimit(relativePath, 50);
        } catch (Exception e) {
            log.warn("Failed to create version snapshot for {}: {}", relativePath, e.getMessage());
        }
    }

    /**
     * Returns false only when the path is absent. Files.delete on a non-empty folder throws, and
     * that surfaces as a RuntimeException.
     */
    public boolean deleteFile(String relativePath) {
        Path filePath = resolvePath(relativePath);
        if (!Files.exists(filePath)) {
            return false;
        }
        try {
            Files.delete(filePath);
            log.debug("Deleted file: {}", relativePath);
            // The index entry is removed before the version rows, and both happen only after the
            // delete succeeded.
            notifySnippetIndex(relativePath, true);
            try {
                versionRepository.deleteByFilePath(relativePath);
            } catch (Exception e) {
                log.warn("Failed to delete versions for {}: {}", relativePath, e.getMessage());
            }
            return true;
        } catch (IOException e) {
            log.error("Failed to delete file {}: {}", relativePath, e.getMessage());
            throw new RuntimeException("Failed to delete file: " + e.getMessage());
        }
    }

    // ==================== 目录操作 ====================

    public void createFolder(String relativePath) {
        Path folderPath = resolvePath(relativePath);
        try {
            // createDirectories does not fail when the folder already exists, so repeated calls
            // have no further effect.
            Files.createDirectories(folderPath);
            log.debug("Created folder: {}", relativePath);
        } catch (IOException e) {
            log.error("Failed to create folder {}: {}", relativePath, e.getMessage());
            throw new RuntimeException("Failed to create folder: " + e.getMessage());
        }
    }

    /**
     * Returns false both for a missing path and for a path that is a regular file.
     */
    public boolean deleteFolder(String relativePath) {
        Path folderPath = resolvePath(relativePath);
        if (!Files.exists(folderPath) || !Files.isDirectory(folderPath)) {
            return false;
        }
        try {
            try (Stream<Path> walk = Files.walk(folderPath)) {
                // Reverse natural order puts children before their parents, because a path sorts
                // after its own prefix. For example "x/y/z.sql" comes before "x/y", which comes
                // before "x", so each folder is already empty when it is deleted.
                List<Path> pathsToDelete = walk.sorted(Comparator.reverseOrder()).toList();
                for (Path p : pathsToDelete) {
                    if (Files.isRegularFile(p) && p.toString().endsWith(".sql")) {
                        // Converts the path to a forward-slash form relative to the root, so
                        // "x\y\z.sql" becomes "x/y/z.sql", matching the path form used elsewhere.
                        String relPath = sqlDirectory.relativize(p).toString().replace('\\', '/');
                        notifySnippetIndex(relPath, true);
                    }
                    // If deletion fails partway, the entries already deleted stay deleted and a
                    // RuntimeException is thrown.
                    Files.delete(p);
                }
            }
            log.debug("Deleted folder recursively: {}", relativePath);
            return true;
        } catch (IOException e) {
            log.error("Failed to delete folder {}: {}", relativePath, e.getMessage());
            throw new RuntimeException("Failed to delete folder: " + e.getMessage());
        }
    }

    /**
     * Works for both files and folders and creates the target's parent folders. Both existence
     * checks throw IllegalArgumentException before anything is moved.
     */
    public void rename(String oldPath, String newPath) {
        Path oldFilePath = resolvePath(oldPath);
        Path newFilePath = resolvePath(newPath);

        if (!Files.exists(oldFilePath)) {
            throw new IllegalArgumentException("Source does not exist: " + oldPath);
        }
        if (Files.exists(newFilePath)) {
            throw new IllegalArgumentException("Target already exists: " + newPath);
        }

        try {
            Path newParent = newFilePath.getParent();
            if (!Files.exists(newParent)) {
                Files.createDirectories(newParent);
            }
            Files.move(oldFilePath, newFilePath, StandardCopyOption.REPLACE_EXISTING);
            log.debug("Renamed {} to {}", oldPath, newPath);
            // Unlike notifySnippetIndex, the rename is sent to the indexer whatever the file
            // extension.
            notifySnippetIndexRename(oldPath, newPath);
            try {
                versionRepository.updateFilePath(oldPath, newPath);
            } catch (Exception e) {
                log.warn("Failed to migrate versions {} -> {}: {}", oldPath, newPath, e.getMessage());
            }
        } catch (IOException e) {
            log.error("Failed to rename {} to {}: {}", oldPath, newPath, e.getMessage());
            throw new RuntimeException("Failed to rename: " + e.getMessage());
        }
    }

    /**
     * Returns false for folders and missing paths; invalid paths throw from resolvePath.
     */
    public boolean fileExists(String relativePath) {
        Path filePath = resolvePath(relativePath);
        return Files.exists(filePath) && Files.isRegularFile(filePath);
    }

    // ==================== 内部辅助 ====================

    /**
     * 路径穿越防护：拒绝 ../ / 绝对路径，校验 normalize 后仍然在 sqlDirectory 下。
     */
    private Path resolvePath(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Path cannot be empty");
        }
        // Any ".." substring is rejected, even inside a name such as "a..b.sql", as is any path
        // starting with a slash or backslash.
        if (relativePath.contains("..") || relativePath.startsWith("/") || relativePath.startsWith("\\")) {
            throw new IllegalArgumentException("Invalid path: " + relativePath);
        }
        Path resolved = sqlDirectory.resolve(relativePath).normalize();
        // Path.startsWith compares whole name components, so a sibling folder such as SQL2 does
        // not count as being inside SQL.
        if (!resolved.startsWith(sqlDirectory)) {
            throw new IllegalArgumentException("Path traversal detected: " + relativePath);
        }
        return resolved;
    }

    /**
     * Paths that are null or not .sql are ignored, and indexer failures are logged only at debug
     * level.
     */
    private void notifySnippetIndex(String relativePath, boolean deleted) {
        if (relativePath == null || !relativePath.endsWith(".sql")) {
            return;
        }
        if (sqlSnippetIndexer == null) {
            return;
        }
        try {
            if (deleted) {
                sqlSnippetIndexer.removeFile(relativePath);
            } else {
                sqlSnippetIndexer.syncFile(relativePath);
            }
        } catch (Exception e) {
            log.debug("Snippet index sync failed for {}: {}", relativePath, e.getMessage());
        }
    }

    private void notifySnippetIndexRename(String oldPath, String newPath) {
        if (sqlSnippetIndexer == null) {
            return;
        }
        try {
            sqlSnippetIndexer.renameFile(oldPath, newPath);
        } catch (Exception e) {
            log.debug("Snippet index rename failed {} -> {}: {}", oldPath, newPath, e.getMessage());
        }
    }
}
