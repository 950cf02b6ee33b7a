/*
 * Reads and writes query_history rows through JdbcTemplate, turning each row into the nested
 * QueryHistoryEntity with one shared RowMapper. Both finders select the same eleven columns and
 * rely on MAPPER to read them back by name. save is an upsert, and trimToLimit is a separate call,
 * so the table keeps growing until a caller trims it.
 */
package com.mivelor.server.repository;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * 查询历史数据访问层。
 * 负责 query_history 表的读写；id 为实例 ID（或客户端给的 ID），同一 id 再次保存即覆盖。
 */
@Repository
public class QueryHistoryRepository {

    private final JdbcTemplate jdbcTemplate;

    public QueryHistoryRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 最近的历史记录，按 timestamp 降序，最多 limit 条。
     */
    public List<QueryHistoryEntity> findAll(int limit) {
        // Newest first by timestamp (milliseconds), and limit is bound as the LIMIT parameter:
        // with limit 20 at most 20 rows come back, and an empty table gives an empty list.
        return jdbcTemplate.query(
            "SELECT id, sql_text, columns_json, rows_json, row_count, duration, timestamp, status, error, connection_id, logview_url FROM query_history ORDER BY timestamp DESC LIMIT ?",
            MAPPER,
            limit
        );
    }

    /**
     * 按 ID 查询，不存在时返回 null。
     */
    public QueryHistoryEntity findById(String id) {
        // query returns a list rather than failing when nothing matches, so a missing id shows up
        // as an empty list, and LIMIT 1 caps the match at one row.
        List<QueryHistoryEntity> results = jdbcTemplate.query(
            "SELECT id, sql_text, columns_json, rows_json, row_count, duration, timestamp, status, error, connection_id, logview_url FROM query_history WHERE id = ? LIMIT 1",
            MAPPER,
            id
        );
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * 插入或整行替换。
     */
    public void save(QueryHistoryEntity entity) {
        // In SQLite, OR REPLACE deletes any row that clashes on a unique key and then inserts the
        // new one, so every column is overwritten. Fields never set on the entity are written as
        // null, or as 0 for rowCount, duration and timestamp.
        jdbcTemplate.update(
            "INSERT OR REPLACE INTO query_history (id, sql_text, columns_json, rows_json, row_count, duration, timestamp, status, error, connection_id, logview_url) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            entity.getId(), entity.getSqlText(), entity.getColumnsJson(), entity.getRowsJson(),
            entity.getRowCount(), entity.getDuration(), entity.getTimestamp(), entity.getStatus(),
            entity.getError(), entity.getConnectionId(), entity.getLogviewUrl()
        );
    }

    /**
     * 只保留最新的 maxCount 条。
     */
    public void trimToLimit(int maxCount) {
        // The subquery picks the ids of the maxCount newest rows and every other row is deleted.
        // With 5 rows and maxCount 3 the two oldest go, and with maxCount 0 the subquery is empty
        // and the table is cleared.
        jdbcTemplate.update(
            "DELETE FROM query_history WHERE id NOT IN (SELECT id FROM query_history ORDER BY timestamp DESC LIMIT ?)",
            maxCount
        );
    }

    public void deleteById(String id) {
        // An id that is not present affects zero rows and raises no error.
        jdbcTemplate.update("DELETE FROM query_history WHERE id = ?", id);
    }

    public void deleteAll() {
        jdbcTemplate.update("DELETE FROM query_history");
    }

    /**
     * Column labels here must match the SELECT lists above. A NULL in row_count, duration or
     * timestamp reads as 0, because JDBC getInt and getLong return 0 for SQL NULL, while NULL text
     * columns stay null.
     */
    private final RowMapper<QueryHistoryEntity> MAPPER = (rs, rowNum) -> {
        QueryHistoryEntity e = new QueryHistoryEntity();
        e.setId(rs.getString("id"));
        e.setSqlText(rs.getString("sql_text"));
        e.setColumnsJson(rs.getString("columns_json"));
        e.setRowsJson(rs.getString("rows_json"));
        e.setRowCount(rs.getInt("row_count"));
        e.setDuration(rs.getLong("duration"));
        e.setTimestamp(rs.getLong("timestamp"));
        e.setStatus(rs.getString("status"));
        e.setError(rs.getString("error"));
        e.setConnectionId(rs.getString("connection_id"));
        e.setLogviewUrl(rs.getString("logview_url"));
        return e;
    };

    /**
     * 查询历史实体类，对应 query_history 表。
     * columnsJson / rowsJson 为 JSON 文本；duration 与 timestamp 为毫秒。
     */
    public static class QueryHistoryEntity {

        private String id;
        private String sqlText;
        private String columnsJson;
        private String rowsJson;
        private int rowCount;
        private long duration;
        private long timestamp;
        private String status;
        private String error;
        private String connectionId;
        private String logviewUrl;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }

        public String getSqlText() { return sqlText; }
        public void setSqlText(String sqlText) { this.sqlText = sqlText; }

        public String getColumnsJson() { return columnsJson; }
        public void setColumnsJson(String columnsJson) { this.columnsJson = columnsJson; }

        public String getRowsJson() { return rowsJson; }
        public void setRowsJson(String rowsJson) { this.rowsJson = rowsJson; }

        public int getRowCount() { return rowCount; }
        public void setRowCount(int rowCount) { this.rowCount = rowCount; }

        public long getDuration() { return duration; }
        public void setDuration(long duration) { this.duration = duration; }

        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }

        public String getError() { return error; }
        public void setError(String error) { this.error = error; }

        public String getConnectionId() { return connectionId; }
        public void setConnectionId(String connectionId) { this.connectionId = connectionId; }

        public String getLogviewUrl() { return logviewUrl; }
        public void setLogviewUrl(String logviewUrl) { this.logviewUrl = logviewUrl; }
    }
}
