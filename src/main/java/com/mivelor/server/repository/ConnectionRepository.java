/*
 * Persists connection settings in the connections table, encrypting the access key secret through
 * SecurityUtil on every write and decrypting it in the row mapper on every read. save inserts a
 * full row with a caller-supplied id, update rewrites the editable fields, and
 * updateConnectionStatus changes only the connected flag; all three stamp timestamps as ISO local
 * date-time text from the server clock. Every query method shares one row mapper that tolerates
 * tables lacking the connected, auth_type or process_command columns by falling back to defaults.
 */
package com.mivelor.server.repository;

import com.mivelor.server.util.SecurityUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * 连接配置数据访问层。
 * 负责将连接配置持久化到 connections 表，密钥加密存储。
 */
@Repository
public class ConnectionRepository {

    private static final Logger log = LoggerFactory.getLogger(ConnectionRepository.class);

    private final JdbcTemplate jdbcTemplate;

    public ConnectionRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Null and empty secrets are stored unchanged, so SecurityUtil.encrypt is never called with an
     * empty value.
     */
    private String encryptSecret(String secret) {
        if (secret == null || secret.isEmpty()) {
            return secret;
        }
        return SecurityUtil.encrypt(secret);
    }

    /**
     * Decodes in three tiers: SecurityUtil.decrypt first, plain Base64 decoding if that throws,
     * and the stored text itself if both throw. Rows written in other formats still load, but the
     * caller cannot tell which tier produced the result.
     */
    private String decryptSecret(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return encrypted;
        }
        try {
            return SecurityUtil.decrypt(encrypted);
        } catch (Exception e) {
            // Fallback: try Base64 decoding, otherwise return as-is
            try {
                // The decoded bytes become a String using the platform default charset.
                return new String(Base64.getDecoder().decode(encrypted));
            } catch (Exception ex) {
                log.debug("Failed to decrypt secret (may be plain text or incompatible format), returning as-is: {}", ex.getMessage());
                return encrypted;
            }
        }
    }

    /**
     * The id comes from the caller rather than the database; created_at and updated_at receive the
     * same timestamp.
     */
    public void save(ConnectionEntity entity) {
        // ISO_LOCAL_DATE_TIME yields text in the form yyyy-MM-ddTHH:mm:ss, with a fraction of a
        // second appended only when it is nonzero.
        String now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        jdbcTemplate.update(
                "INSERT INTO connections (id, name, endpoint, project, access_key_id, access_key_secret, connected, auth_type, process_command, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                entity.getId(), entity.getName(), entity.getEndpoint(), entity.getProject(),
                entity.getAccessKeyId(), encryptSecret(entity.getAccessKeySecret()), entity.isConnected(), entity.getAuthType(),
                entity.getProcessCommand(), now, now);
        // Only id, name, auth type and connected flag are logged; the secret itself is not written
        // to the log.
        log.info("Saved connection with encrypted credentials: id={}, name={}, authType={}, connected={}", 
                entity.getId(), entity.getName(), entity.getAuthType(), entity.isConnected());
    }

    /**
     * Newest first by the stored created_at text.
     */
    public List<ConnectionEntity> findAll() {
        return jdbcTemplate.query(
                "SELECT * FROM connections ORDER BY created_at DESC",
                MAPPER);
    }

    /**
     * Returns the first match or empty; unlike queryForObject, a query with zero rows does not
     * throw here.
     */
    public Optional<ConnectionEntity> findById(String id) {
        List<ConnectionEntity> results = jdbcTemplate.query(
                "SELECT * FROM connections WHERE id = ?",
                MAPPER, id);
        return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
    }

    public void deleteById(String id) {
        jdbcTemplate.update("DELETE FROM connections WHERE id = ?", id);
    }

    /**
     * All three values must match; in SQL a null argument never compares equal, so passing null
     * for any of them yields empty.
     */
    public Optional<ConnectionEntity> findByEndpointAndProjectAndName(String endpoint, String project, String name) {
        List<ConnectionEntity> results = jdbcTemplate.query(
                "SELECT * FROM connections WHERE endpoint = ? AND project = ? AND name = ?",
                MAPPER, endpoint, project, name);
        return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
    }

    /**
     * The secret is encrypted again on every update, so the entity must hold the plaintext secret
     * as returned by the mapper, not the stored ciphertext; connected and created_at are not
     * changed here.
     */
    public void update(ConnectionEntity entity) {
        String now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        jdbcTemplate.update(
                "UPDATE connections SET name = ?, endpoint = ?, project = ?, access_key_id = ?, access_key_secret = ?, auth_type = ?, process_command = ?, updated_at = ? WHERE id = ?",
                entity.getName(), entity.getEndpoint(), entity.getProject(),
                entity.getAccessKeyId(), encryptSecret(entity.getAccessKeySecret()), entity.getAuthType(), 
                entity.getProcessCommand(), now, entity.getId());
        log.info("Updated connection with encrypted credentials: id={}, name={}, authType={}", 
                entity.getId(), entity.getName(), entity.getAuthType());
    }

    /**
     * Leaves credentials and other fields untouched; an unknown id updates no row.
     */
    public void updateConnectionStatus(String id, boolean connected) {
        String now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        jdbcTemplate.update(
                "UPDATE connections SET connected = ?, updated_at = ? WHERE id = ?",
                connected, now, id);
        log.debug("Updated connection status: id={}, connected={}", id, connected);
    }

    /**
     * Declared after the methods but, as an instance field, it is initialised during construction,
     * before any query method can run.
     */
    private final RowMapper<ConnectionEntity> MAPPER = (rs, rowNum) -> {
        ConnectionEntity e = new ConnectionEntity();
        e.setId(rs.getString("id"));
        e.setName(rs.getString("name"));
        e.setEndpoint(rs.getString("endpoint"));
        e.setProject(rs.getString("project"));
        e.setAccessKeyId(rs.getString("access_key_id"));
        // 解密存储的密钥
        e.setAccessKeySecret(decryptSecret(rs.getString("access_key_secret")));
        // 读取 connected 字段（兼容旧数据库）
        try {
            // If the column is missing, getBoolean throws an SQLException that the catch turns
            // into false.
            e.setConnected(rs.getBoolean("connected"));
        } catch (Exception ex) {
            e.setConnected(false); // 旧数据库没有此字段，默认为 false
        }
        // 读取 auth_type 字段（兼容旧数据库）
        try {
            String authType = rs.getString("auth_type");
            // A NULL auth_type is handled the same as a missing column, falling back to AK_SK to
            // match the field default.
            e.setAuthType(authType != null ? authType : "AK_SK");
        } catch (Exception ex) {
            e.setAuthType("AK_SK"); // 旧数据库没有此字段，默认为 AK_SK
        }
        // 读取 process_command 字段（兼容旧数据库）
        try {
            e.setProcessCommand(rs.getString("process_command"));
        } catch (Exception ex) {
            e.setProcessCommand(null); // 旧数据库没有此字段，默认为 null
        }
        // Timestamps are kept as the stored text and not parsed.
        e.setCreatedAt(rs.getString("created_at"));
        e.setUpdatedAt(rs.getString("updated_at"));
        return e;
    };

    /**
     * Mutable holder for one connections row; accessKeySecret holds plaintext in memory because
     * the repository encrypts on write and decrypts on read.
     */
    public static class ConnectionEntity {
        private String id;
        private String name;
        private String endpoint;
        private String project;
        private String accessKeyId;
        private String accessKeySecret;
        private boolean connected;
        private String authType = "AK_SK"; // 默认值 AK_SK
        private String processCommand; // 登录凭证过程命令
        private String createdAt;
        private String updatedAt;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public void setEndpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public String getProject() {
            return project;
        }

        public void setProject(String project) {
            this.project = project;
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public void setAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public void setAccessKeySecret(String accessKeySecret) {
            this.accessKeySecret = accessKeySecret;
        }

        public boolean isConnected() {
            return connected;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        public String getAuthType() {
            return authType;
        }

        public void setAuthType(String authType) {
            this.authType = authType;
        }

        public String getProcessCommand() {
            return processCommand;
        }

        public void setProcessCommand(String processCommand) {
            this.processCommand = processCommand;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }
    }
}
