/*
 * Key-value store for user preferences in user_preferences: set upserts one pair, get reads a
 * single value, getAll loads every pair into a map, and delete removes one key.
 */
package com.mivelor.server.repository;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;

/**
 * 用户偏好数据访问层。
 * 轻量级持久化，使用 key-value 存储。
 */
@Repository
public class PreferenceRepository {

    private final JdbcTemplate jdbcTemplate;

    public PreferenceRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 保存偏好。
     * @param key 键
     * @param value 值
     */
    public void set(String key, String value) {
        // INSERT OR REPLACE is SQLite syntax; when the key conflicts with a unique constraint, the
        // old row is removed and the new one inserted.
        jdbcTemplate.update(
            "INSERT OR REPLACE INTO user_preferences (key, value) VALUES (?, ?)",
            key, value
        );
    }

    /**
     * 获取偏好值。
     * @param key 键
     * @return 值，若不存在返回 null
     */
    public String get(String key) {
        List<String> results = jdbcTemplate.queryForList(
            "SELECT value FROM user_preferences WHERE key = ?",
            String.class,
            key
        );
        // A missing key and a stored NULL value both return null, so callers cannot tell them
        // apart.
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * 获取所有偏好。
     * @return Map<key, value>
     */
    public Map<String, String> getAll() {
        Map<String, String> prefs = new HashMap<>();
        // The RowCallbackHandler cast selects the query overload that feeds each row into the
        // prefs map instead of building a result list; if a key appeared twice, the last row read
        // would win.
        jdbcTemplate.query(
            "SELECT key, value FROM user_preferences",
            (RowCallbackHandler) (ResultSet rs) -> {
                prefs.put(rs.getString("key"), rs.getString("value"));
            }
        );
        return prefs;
    }

    /**
     * 删除偏好。
     * @param key 键
     */
    public void delete(String key) {
        jdbcTemplate.update("DELETE FROM user_preferences WHERE key = ?", key);
    }
}
