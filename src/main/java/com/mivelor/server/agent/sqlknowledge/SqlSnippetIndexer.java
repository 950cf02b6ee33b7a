/*
 * Keeps a SQLite snippet store in step with the .sql files listed by SqlFileSystemService.
 * syncIndex compares each file's mtime and size with snippet_file_meta, re-extracts new or changed
 * files through SqlSnippetExtractor and drops entries for vanished paths; it runs once after
 * startup and then on a fixed delay. syncFile, removeFile and renameFile apply the same per-file
 * steps on demand. Per file, the order is: remove old rows, insert the new snippets with a
 * full-text row each, then write the meta row last.
 */
package com.mivelor.server.agent.sqlknowledge;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.FileTreeNode;
import com.mivelor.server.service.SqlFileSystemService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * SQL 片段索引器 — 扫描 .sql 文件目录，提取 snippet 并写入 SQLite + 全文索引。
 * <p>
 * 索引策略：
 * - 启动 30 秒后全量扫描
 * - 定时同步（2 小时）
 * - 单文件增量更新（syncFile / removeFile / renameFile）
 */
@Service
public class SqlSnippetIndexer {

    private static final Logger log = LoggerFactory.getLogger(SqlSnippetIndexer.class);

    /** 提取器版本 — 修改提取逻辑后递增，自动触发重索引 */
    private static final int EXTRACTOR_VERSION = 3;

    /**
     * All four tables used here (sql_snippet, its full-text table sql_snippet_fts,
     * snippet_file_meta and schema_version) are reached through this template.
     */
    private final JdbcTemplate snippetJdbc;
    private final SqlFileSystemService sqlFileSystemService;
    private final SqlSnippetExtractor extractor;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Set for the length of syncIndex and cleared in its finally block, so a failed sync does not
     * block later ones.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    public SqlSnippetIndexer(@Qualifier("snippetJdbcTemplate") JdbcTemplate snippetJdbc,
                              SqlFileSystemService sqlFileSystemService,
                              SqlSnippetExtractor extractor) {
        this.snippetJdbc = snippetJdbc;
        this.sqlFileSystemService = sqlFileSystemService;
        this.extractor = extractor;
    }

    /**
     * 启动后 30 秒启动首次全量索引。
     */
    @Scheduled(initialDelay = 30_000L, fixedDelay = Long.MAX_VALUE)
    public void initSync() {
        // A fixedDelay of Long.MAX_VALUE pushes any second run that many milliseconds away, so in
        // practice this runs once, 30 seconds after startup.
        log.debug("SQL snippet index: initial sync starting...");
        int count = syncIndex();
        if (count > 0) {
            log.info("SQL snippet index: initial sync complete, {} files processed", count);
        } else {
            log.debug("SQL snippet index: initial sync complete, 0 files processed");
        }
    }

    /**
     * 每 2 小时定时同步。
     */
    @Scheduled(fixedDelay = 2 * 60 * 60 * 1000L, initialDelay = 2 * 60 * 60 * 1000L)
    public void periodicSync() {
        log.debug("SQL snippet index: periodic sync");
        syncIndex();
    }

    /**
     * 检查提取器版本。如与当前不同，清空文件元数据以强制全量重建。
     */
    private void checkExtractorVersion() {
        try {
            // queryForObject throws when the row or table is missing, and parseInt throws on a
            // non-numeric value; both cases count as version 0, which differs from
            // EXTRACTOR_VERSION and forces a rebuild.
            int storedVersion = 0;
            try {
                String val = snippetJdbc.queryForObject(
                        "SELECT value FROM schema_version WHERE key = 'extractor_version'",
                        String.class);
                if (val != null) storedVersion = Integer.parseInt(val);
            } catch (Exception e) {
                // 无记录 → 首次运行
                storedVersion = 0;
            }

            if (storedVersion != EXTRACTOR_VERSION) {
                log.info("SQL snippet extractor version changed ({} → {}), forcing full re-index",
                        storedVersion, EXTRACTOR_VERSION);
                // Only the meta rows are cleared: every scanned file then compares as new and is
                // re-extracted, and reindexFile removes that path's old rows before inserting.
                snippetJdbc.update("DELETE FROM snippet_file_meta");
                // Recorded at once, so the rebuild runs once per version change even if some files
                // then fail to reindex.
                snippetJdbc.update("INSERT OR REPLACE INTO schema_version (key, value) VALUES ('extractor_version', ?)",
                        String.valueOf(EXTRACTOR_VERSION));
            }
        } catch (Exception e) {
            log.warn("Failed to check extractor version: {}", e.getMessage());
        }
    }

    /**
     * 全量同步：扫描所有 .sql 文件，与索引中的 mtime/size 比对，增量更新。
     */
    public synchronized int syncIndex() {
        // The method is synchronized, so concurrent callers wait on the monitor; the flag also
        // makes any call that finds it set return 0.
        if (!syncing.compareAndSet(false, true)) {
            log.debug("SQL snippet sync already in progress, skipping");
            return 0;
        }
        try {
            checkExtractorVersion();
            // scanSqlFiles rethrows its errors, so a failed scan ends this sync before any
            // indexed path is handled as deleted.
            Map<String, FileInfo> currentFiles = scanSqlFiles();
            // If meta cannot be read the map is empty, and every scanned file counts as changed.
            Map<String, FileInfo> indexedFiles = loadIndexedMeta();

            int processed = 0;
            for (Map.Entry<String, FileInfo> entry : currentFiles.entrySet()) {
                String path = entry.getKey();
                FileInfo current = entry.getValue();
                FileInfo indexed = indexedFiles.get(path);

                // Any difference in either value triggers a rebuild, an older mtime included; a
                // node that reports no mtime or size is compared as 0.
                if (indexed == null || indexed.mtime != current.mtime || indexed.size != current.size) {
                    reindexFile(path, current);
                    processed++;
                }
                // Removing each scanned path leaves in indexedFiles only the paths that have meta
                // but no file now.
                indexedFiles.remove(path);
            }

            // 清理已删除的文件
            for (String deletedPath : indexedFiles.keySet()) {
                removeFileIndex(deletedPath);
                // Counts the paths handed to reindexFile or removeFileIndex, e.g. two edits and
                // one deletion return 3; reindexFile swallows its own errors, so a failed file
                // still counts.
                processed++;
            }

            return processed;
        } catch (Exception e) {
            log.error("SQL snippet index sync failed", e);
            return 0;
        } finally {
            syncing.set(false);
        }
    }

    /**
     * 按需同步单个文件。
     */
    public void syncFile(String relativePath) {
        try {
            FileTreeNode info = sqlFileSystemService.getFileInfo(relativePath);
            if (info == null) {
                log.warn("SQL snippet index: file not found {}", relativePath);
                return;
            }
            // Unlike syncIndex, this reindexes whether or not mtime and size changed; missing
            // values are stored as 0.
            long mtime = info.getLastModified() != null ? info.getLastModified() : 0;
            long size = info.getSize() != null ? info.getSize() : 0;
            reindexFile(relativePath, new FileInfo(mtime, size));
            log.debug("SQL snippet index: synced file {}", relativePath);
        } catch (Exception e) {
            log.warn("SQL snippet index: failed to sync file {}: {}", relativePath, e.getMessage());
        }
    }

    /**
     * 从索引中移除单个文件。
     */
    public void removeFile(String relativePath) {
        try {
            removeFileIndex(relativePath);
            log.debug("SQL snippet index: removed file {}", relativePath);
        } catch (Exception e) {
            log.warn("SQL snippet index: failed to remove file {}: {}", relativePath, e.getMessage());
        }
    }

    /**
     * 重命名文件时更新索引（移除旧路径，新路径为 .sql 时同步新路径）。
     */
    public void renameFile(String oldPath, String newPath) {
        try {
            // The old path is cleared first, so when the new path lacks the .sql suffix (a
            // case-sensitive test), the file simply leaves the index.
            removeFileIndex(oldPath);
            if (newPath.endsWith(".sql")) {
                // syncFile catches its own errors, so a failure leaves the new path unindexed
                // until a full sync finds it.
                syncFile(newPath);
            }
            log.debug("SQL snippet index: renamed {} -> {}", oldPath, newPath);
        } catch (Exception e) {
            log.warn("SQL snippet index: failed to handle rename {} -> {}: {}", oldPath, newPath, e.getMessage());
        }
    }

    // ── 内部方法 ──

    private void reindexFile(String filePath, FileInfo fileInfo) {
        try {
            // The read and the extraction happen before anything is deleted, so a null read or an
            // extractor exception keeps the path's previous index.
            String content = sqlFileSystemService.readFile(filePath);
            if (content == null) {
                log.warn("SQL snippet index: file content is null for {}", filePath);
                return;
            }
            List<SqlSnippetModel> snippets = extractor.extract(filePath, content, fileInfo.mtime, fileInfo.size);

            // 删除旧索引
            removeFileIndex(filePath);

            // 插入新 snippets
            for (SqlSnippetModel snippet : snippets) {
                // Inserts run one at a time; if one throws, the catch below ends the loop, the
                // earlier snippets stay, and no meta row is written.
                insertSnippet(snippet);
            }

            // 更新文件元数据
            snippetJdbc.update("""
                        INSERT OR REPLACE INTO snippet_file_meta (file_path, file_mtime, file_size, snippet_count, last_synced_at)
                        VALUES (?, ?, ?, ?, ?)
                    """, filePath, fileInfo.mtime, fileInfo.size, snippets.size(), System.currentTimeMillis());

        } catch (Exception e) {
            // removeFileIndex already deleted the meta row, so a failure after it leaves this path
            // without meta and the next syncIndex retries it.
            log.warn("Failed to reindex file {}: {}", filePath, e.getMessage());
        }
    }

    /**
     * Full-text entries go first through SQLite's special 'delete' insert, which needs the rowid
     * and column values, so the base rows must still exist when they are read here.
     */
    private void removeFileIndex(String filePath) {
        // 先从全文索引删除相关 entries
        List<Map<String, Object>> rows = snippetJdbc.queryForList(
                "SELECT rowid, snippet_name, description, sql_text, tables_json, keywords_json FROM sql_snippet WHERE file_path = ?",
                filePath);
        // Each full-text delete is tried on its own and a failure only logs at debug level, so the
        // base and meta deletes still run.
        for (Map<String, Object> row : rows) {
            try {
                snippetJdbc.update("""
                            INSERT INTO sql_snippet_fts(sql_snippet_fts, rowid, snippet_name, description, sql_text, table_names, keywords)
                            VALUES('delete', ?, ?, ?, ?, ?, ?)
                        """,
                        row.get("rowid"),
                        row.get("snippet_name"),
                        row.get("description"),
                        row.get("sql_text"),
                        row.get("tables_json"),
                        row.get("keywords_json"));
            } catch (Exception e) {
                log.debug("FTS delete failed for rowid {}: {}", row.get("rowid"), e.getMessage());
            }
        }

        snippetJdbc.update("DELETE FROM sql_snippet WHERE file_path = ?", filePath);
        snippetJdbc.update("DELETE FROM snippet_file_meta WHERE file_path = ?", filePath);
    }

    private void insertSnippet(SqlSnippetModel snippet) {
        String tablesJson = toJson(snippet.getTables());
        String keywordsJson = toJson(snippet.getKeywords());
        String partitionFieldsJson = toJson(snippet.getPartitionFields());

        snippetJdbc.update("""
                    INSERT INTO sql_snippet (id, file_path, file_mtime, file_size, snippet_name, description,
                        sql_text, tables_json, keywords_json, partition_fields_json,
                        has_date_literal, rewrite_policy, snippet_order, updated_at)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """,
                snippet.getId(), snippet.getFilePath(), snippet.getFileMtime(), snippet.getFileSize(),
                snippet.getSnippetName(), snippet.getDescription(),
                snippet.getSqlText(), tablesJson, keywordsJson, partitionFieldsJson,
                snippet.isHasDateLiteral() ? 1 : 0, snippet.getRewritePolicy(),
                snippet.getSnippetOrder(), snippet.getUpdatedAt());

        // 同步到全文索引
        Long rowid = snippetJdbc.queryForObject(
                "SELECT rowid FROM sql_snippet WHERE id = ?", Long.class, snippet.getId());
        // rowid was read back by id after the insert; the full-text row reuses it, so
        // removeFileIndex can address both rows by one rowid.
        if (rowid != null) {
            // The full-text table gets table names and keywords as space-separated words, while
            // sql_snippet keeps them as JSON arrays.
            String tableNames = snippet.getTables() != null ? String.join(" ", snippet.getTables()) : "";
            String keywords = snippet.getKeywords() != null ? String.join(" ", snippet.getKeywords()) : "";
            snippetJdbc.update("""
                        INSERT INTO sql_snippet_fts(rowid, snippet_name, description, sql_text, table_names, keywords)
                        VALUES (?, ?, ?, ?, ?, ?)
                    """,
                    rowid,
                    snippet.getSnippetName(),
                    snippet.getDescription(),
                    snippet.getSqlText(),
                    tableNames,
                    keywords);
        }
    }

    /**
     * 扫描所有 .sql 文件。
     */
    private Map<String, FileInfo> scanSqlFiles() {
        Map<String, FileInfo> files = new LinkedHashMap<>();
        try {
            FileTreeNode tree = sqlFileSystemService.getFileTree();
            collectSqlFiles(tree, files);
        } catch (Exception e) {
            log.debug("SQL directory scan failed: {}", e.getMessage());
            throw new IllegalStateException("SQL directory scan failed", e);
        }
        return files;
    }

    private void collectSqlFiles(FileTreeNode node, Map<String, FileInfo> files) {
        if (node == null) return;
        // Directories are walked but never recorded; a file counts only if its path ends in
        // lower-case .sql, and a missing size or mtime becomes 0.
        if (node.isFile() && node.getPath() != null && node.getPath().endsWith(".sql")) {
            long size = node.getSize() != null ? node.getSize() : 0;
            long mtime = node.getLastModified() != null ? node.getLastModified() : 0;
            files.put(node.getPath(), new FileInfo(mtime, size));
        }
        if (node.getChildren() != null) {
            for (FileTreeNode child : node.getChildren()) {
                collectSqlFiles(child, files);
            }
        }
    }

    private Map<String, FileInfo> loadIndexedMeta() {
        Map<String, FileInfo> indexed = new LinkedHashMap<>();
        try {
            List<Map<String, Object>> rows = snippetJdbc.queryForList(
                    "SELECT file_path, file_mtime, file_size FROM snippet_file_meta");
            for (Map<String, Object> row : rows) {
                String path = (String) row.get("file_path");
                // Casting through Number accepts whichever integer type the driver returns; a NULL
                // throws, and the catch keeps the rows loaded so far.
                long mtime = ((Number) row.get("file_mtime")).longValue();
                long size = ((Number) row.get("file_size")).longValue();
                indexed.put(path, new FileInfo(mtime, size));
            }
        } catch (Exception e) {
            log.debug("No existing snippet index meta: {}", e.getMessage());
        }
        return indexed;
    }

    private String toJson(Object obj) {
        if (obj == null) return null;
        try {
            return objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    private record FileInfo(long mtime, long size) {}
}
