/*
 * Keeps per-file snapshot history in sql_file_versions, where each row has its own id and a
 * version_number within its file_path. Full reads go through MAPPER and include content, while the
 * summary read skips content and uses SUMMARY_MAPPER, so content stays null. trimToLimit deletes
 * in two passes, first pre-execution snapshots beyond the newest maxCount, then any snapshot
 * beyond the newest maxCount; with maxCount 3 and versions 1 to 6, of which 2, 4, 5 and 6 are
 * pre-execution, the passes remove 2, then 1 and 3. A maxCount of 0 removes every version of the
 * file.
 */
package com.mivelor.server.repository;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * SQL 文件版本历史数据访问层。
 * 负责 sql_file_versions 表的 CRUD 操作。
 */
@Repository
public class SqlFileVersionRepository {

    private final JdbcTemplate jdbcTemplate;

    public SqlFileVersionRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 插入或替换版本记录。
     */
    public void save(SqlFileVersionEntity entity) {
        // On an id that conflicts with a unique constraint, INSERT OR REPLACE overwrites that row,
        // so saving with an existing id replaces that version.
        jdbcTemplate.update(
            "INSERT OR REPLACE INTO sql_file_versions (id, file_path, content, version_number, snapshot_type, description, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            entity.getId(), entity.getFilePath(), entity.getContent(),
            entity.getVersionNumber(), entity.getSnapshotType(),
            entity.getDescription(), entity.getCreatedAt()
        );
    }

    /**
     * 查询指定文件的版本列表（含内容）。
     *
     * @param filePath 文件路径
     * @return 按版本号降序排列的版本列表
     */
    public List<SqlFileVersionEntity> findByFilePath(String filePath) {
        // Rows that share a version_number come back in no defined order.
        return jdbcTemplate.query(
            "SELECT id, file_path, content, version_number, snapshot_type, description, created_at FROM sql_file_versions WHERE file_path = ? ORDER BY version_number DESC",
            MAPPER,
            filePath
        );
    }

    /**
     * 查询指定文件的版本列表（不含 content，仅元数据）。
     *
     * @param filePath 文件路径
     * @return 不含 content 的版本列表
     */
    public List<SqlFileVersionEntity> findByFilePathSummary(String filePath) {
        // Skips the content column so lists stay small; the matching mapper must not read content,
        // because this SELECT does not return it.
        return jdbcTemplate.query(
            "SELECT id, file_path, version_number, snapshot_type, description, created_at FROM sql_file_versions WHERE file_path = ? ORDER BY version_number DESC",
            SUMMARY_MAPPER,
            filePath
        );
    }

    /**
     * 根据版本ID查询完整版本记录（含 content）。
     *
     * @param id 版本ID
     * @return 版本记录，若不存在则返回 null
     */
    public SqlFileVersionEntity findById(String id) {
        List<SqlFileVersionEntity> results = jdbcTemplate.query(
            "SELECT id, file_path, content, version_number, snapshot_type, description, created_at FROM sql_file_versions WHERE id = ? LIMIT 1",
            MAPPER,
            id
        );
        // Returns null rather than throwing when no row matches.
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * 删除指定版本记录。
     *
     * @param id 版本ID
     */
    public void deleteById(String id) {
        jdbcTemplate.update("DELETE FROM sql_file_versions WHERE id = ?", id);
    }

    /**
     * 删除指定文件的所有版本记录。
     *
     * @param filePath 文件路径
     */
    public void deleteByFilePath(String filePath) {
        jdbcTemplate.update("DELETE FROM sql_file_versions WHERE file_path = ?", filePath);
    }

    /**
     * 获取指定文件的最大版本号。
     *
     * @param filePath 文件路径
     * @return 最大版本号，若无版本则返回 0
     */
    public int getMaxVersionNumber(String filePath) {
        // MAX over zero rows is NULL, and COALESCE turns that into 0, so a file with no versions
        // yields 0.
        Integer max = jdbcTemplate.queryForObject(
            "SELECT COALESCE(MAX(version_number), 0) FROM sql_file_versions WHERE file_path = ?",
            Integer.class,
            filePath
        );
        // Guards the Integer unboxing.
        return max != null ? max : 0;
    }

    /**
     * 更新指定文件的所有版本记录中的文件路径。
     *
     * @param oldPath 旧文件路径
     * @param newPath 新文件路径
     */
    public void updateFilePath(String oldPath, String newPath) {
        // Moves every version of oldPath; if newPath already has versions, both histories share
        // that path afterwards and their version numbers may repeat.
        jdbcTemplate.update(
            "UPDATE sql_file_versions SET file_path = ? WHERE file_path = ?",
            newPath, oldPath
        );
    }

    /**
     * 先清理 pre-execution 类型的版本，再清理该文件的全部版本，均保留最新 maxCount 条。
     *
     * @param filePath 文件路径
     * @param maxCount 最多保留的版本数
     */
    public void trimToLimit(String filePath, int maxCount) {
        // 清理 pre-execution 类型，保留最新 maxCount 条
        jdbcTemplate.update(
            "DELETE FROM sql_file_versions WHERE file_path = ? AND snapshot_type = 'pre-execution' AND id NOT IN (SELECT id FROM sql_file_versions WHERE file_path = ? AND snapshot_type = 'pre-execution' ORDER BY version_number DESC LIMIT ?)",
            filePath, filePath, maxCount
        );
        // 清理所有类型，保留最新 maxCount 条
        jdbcTemplate.update(
            "DELETE FROM sql_file_versions WHERE file_path = ? AND id NOT IN (SELECT id FROM sql_file_versions WHERE file_path = ? ORDER BY version_number DESC LIMIT ?)",
            filePath, filePath, maxCount
        );
    }

    /**
     * getInt and getLong give 0 when version_number or created_at is NULL.
     */
    private final RowMapper<SqlFileVersionEntity> MAPPER = (rs, rowNum) -> {
        SqlFileVersionEntity e = new SqlFileVersionEntity();
        e.setId(rs.getString("id"));
        e.setFilePath(rs.getString("file_path"));
        e.setContent(rs.getString("content"));
        e.setVersionNumber(rs.getInt("version_number"));
        e.setSnapshotType(rs.getString("snapshot_type"));
        e.setDescription(rs.getString("description"));
        e.setCreatedAt(rs.getLong("created_at"));
        return e;
    };

    /**
     * 不含 content 的 RowMapper，用于列表查询场景。
     */
    private final RowMapper<SqlFileVersionEntity> SUMMARY_MAPPER = (rs, rowNum) -> {
        // Mirrors MAPPER field by field except content, which is never read because the summary
        // SELECT leaves that column out.
        SqlFileVersionEntity e = new SqlFileVersionEntity();
        e.setId(rs.getString("id"));
        e.setFilePath(rs.getString("file_path"));
        e.setVersionNumber(rs.getInt("version_number"));
        e.setSnapshotType(rs.getString("snapshot_type"));
        e.setDescription(rs.getString("description"));
        e.setCreatedAt(rs.getLong("created_at"));
        return e;
    };

    /**
     * SQL 文件版本历史实体类。
     * 对应 sql_file_versions 表。
     */
    public static class SqlFileVersionEntity {

        /** 版本ID */
        private String id;

        /** 文件路径 */
        private String filePath;

        /** 快照内容 */
        private String content;

        /** 版本号 */
        private int versionNumber;

        /** 快照类型，如 pre-execution */
        private String snapshotType;

        /** 可选说明 */
        private String description;

        /** 快照创建时间 */
        private long createdAt;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getVersionNumber() {
            return versionNumber;
        }

        public void setVersionNumber(int versionNumber) {
            this.versionNumber = versionNumber;
        }

        public String getSnapshotType() {
            return snapshotType;
        }

        public void setSnapshotType(String snapshotType) {
            this.snapshotType = snapshotType;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
        }
    }
}
