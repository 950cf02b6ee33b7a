/*
 * Writes and removes rows of the sql_files table through JdbcTemplate, with the nested
 * SqlFileEntity carrying one row's eight columns. save is an upsert that replaces any row clashing
 * on a unique key. deleteById removes a row by id, and no read methods are defined here.
 */
package com.mivelor.server.repository;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * SQL 文件数据访问层，负责 sql_files 表的写入与删除。
 */
@Repository
public class SqlFileRepository {

    private final JdbcTemplate jdbcTemplate;

    public SqlFileRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 插入或整行替换。
     */
    public void save(SqlFileEntity entity) {
        // OR REPLACE deletes the clashing row and inserts a new one, so nothing from the old row
        // survives. A caller updating a file must carry createdAt over, or the entity's own value
        // is stored, which is 0 if it was never set.
        jdbcTemplate.update(
            "INSERT OR REPLACE INTO sql_files (id, name, content, modified, created_at, updated_at, project_name, connection_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            entity.getId(), entity.getName(), entity.getContent(), entity.getModified(),
            entity.getCreatedAt(), entity.getUpdatedAt(), entity.getProjectName(), entity.getConnectionId()
        );
    }

    public void deleteById(String id) {
        // An absent id affects zero rows and raises no error.
        jdbcTemplate.update("DELETE FROM sql_files WHERE id = ?", id);
    }

    /**
     * SQL 文件实体类，对应 sql_files 表。
     */
    public static class SqlFileEntity {

        private String id;
        private String name;
        private String content;
        /**
         * modified, createdAt and updatedAt are plain longs, and any that were never set are
         * written as 0.
         */
        private long modified;
        private long createdAt;
        private long updatedAt;
        private String projectName;
        private String connectionId;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }

        public long getModified() { return modified; }
        public void setModified(long modified) { this.modified = modified; }

        public long getCreatedAt() { return createdAt; }
        public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

        public long getUpdatedAt() { return updatedAt; }
        public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

        public String getProjectName() { return projectName; }
        public void setProjectName(String projectName) { this.projectName = projectName; }

        public String getConnectionId() { return connectionId; }
        public void setConnectionId(String connectionId) { this.connectionId = connectionId; }
    }
}
