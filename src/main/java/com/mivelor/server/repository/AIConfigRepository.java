/*
 * Reads and writes ai_config rows through a JdbcTemplate, turning each row into an AIConfig with
 * one shared row mapper. save chooses INSERT or UPDATE by whether the config already has an id,
 * and the database stamps created_at and updated_at as Unix seconds via SQLite strftime.
 */
package com.mivelor.server.repository;

import com.mivelor.server.entity.AIConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * AI配置数据访问层。
 * 使用 JdbcTemplate 操作 ai_config 表。
 */
@Repository
public class AIConfigRepository {

    private final JdbcTemplate jdbcTemplate;

    public AIConfigRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Shared by findAll and findById; getLong yields 0 when created_at or updated_at is NULL.
     */
    private final RowMapper<AIConfig> aiConfigRowMapper = new RowMapper<AIConfig>() {
        @Override
        public AIConfig mapRow(ResultSet rs, int rowNum) throws SQLException {
            AIConfig config = new AIConfig();
            config.setId(rs.getLong("id"));
            config.setApiUrl(rs.getString("api_url"));
            config.setApiKey(rs.getString("api_key"));
            config.setModelName(rs.getString("model_name"));
            config.setCreatedAt(rs.getLong("created_at"));
            config.setUpdatedAt(rs.getLong("updated_at"));
            return config;
        }
    };

    /**
     * 查询所有AI配置。
     */
    public List<AIConfig> findAll() {
        // Highest id first.
        return jdbcTemplate.query("SELECT * FROM ai_config ORDER BY id DESC", aiConfigRowMapper);
    }

    /**
     * 根据ID查询AI配置。
     */
    public AIConfig findById(Long id) {
        // queryForObject throws EmptyResultDataAccessException when no row matches, so an unknown
        // id surfaces as an exception rather than null.
        return jdbcTemplate.queryForObject("SELECT * FROM ai_config WHERE id = ?", aiConfigRowMapper, id);
    }

    /**
     * 保存AI配置。
     */
    public AIConfig save(AIConfig config) {
        // A null id means a new row; any non-null id is treated as an existing row, and if no such
        // row exists the UPDATE simply changes nothing.
        if (config.getId() == null) {
            String sql = "INSERT INTO ai_config (api_url, api_key, model_name, created_at, updated_at) " +
                    "VALUES (?, ?, ?, strftime('%s', 'now'), strftime('%s', 'now'))";
            jdbcTemplate.update(sql,
                    config.getApiUrl(),
                    config.getApiKey(),
                    config.getModelName());

            // SQLite: 使用 last_insert_rowid() 函数获取最后插入行的ID
            Long id = jdbcTemplate.queryForObject("SELECT last_insert_rowid()", Long.class);
            // The key read back is written into the caller's own object, so the same instance
            // carries the generated id after save returns.
            config.setId(id);
        } else {
            // created_at is left as it was; only updated_at is restamped.
            String sql = "UPDATE ai_config SET api_url = ?, api_key = ?, model_name = ?, " +
                    "updated_at = strftime('%s', 'now') WHERE id = ?";
            jdbcTemplate.update(sql,
                    config.getApiUrl(),
                    config.getApiKey(),
                    config.getModelName(),
                    config.getId());
        }
        return config;
    }

    /**
     * 删除AI配置。
     */
    public void deleteById(Long id) {
        jdbcTemplate.update("DELETE FROM ai_config WHERE id = ?", id);
    }

    /**
     * 检查是否已存在配置。
     */
    public boolean exists() {
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ai_config", Integer.class);
        // A null count is treated the same as an empty table.
        return count != null && count > 0;
    }
}
