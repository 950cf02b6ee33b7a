/*
 * Builds the local SQLite schema at startup. After construction, init makes sure the data
 * directory exists, creates every table with CREATE TABLE IF NOT EXISTS, adds later columns with
 * ALTER TABLE, then creates indexes. Each statement can be rerun on every start, so an existing
 * database keeps its rows while gaining missing columns. The steps must run in this order because
 * the ALTER and index statements need their tables to exist.
 */
package com.mivelor.server.config;

import jakarta.annotation.PostConstruct;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class DatabaseConfig {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConfig.class);

    /**
     * Read from maxquery.data.dir with no default, so Spring cannot create this bean if the
     * property is missing.
     */
    @Value("${maxquery.data.dir}")
    private String dataDir;

    private final JdbcTemplate jdbcTemplate;

    public DatabaseConfig(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Runs once after injection. Timestamp columns default to strftime('%s', 'now'), which is Unix
     * seconds stored as INTEGER. The exception is sql_file_versions.created_at, which has no
     * default and must be supplied on insert.
     */
    @PostConstruct
    public void init() {
        // 确保数据目录存在
        File dir = new File(dataDir);
        // A failed mkdirs is only logged as false, and init carries on.
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            log.info("Created directory {}: {}", dir.getAbsolutePath(), created);
        }

        // 创建连接表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS connections (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                endpoint TEXT NOT NULL,
                project TEXT NOT NULL,
                access_key_id TEXT NOT NULL,
                access_key_secret TEXT NOT NULL,
                connected BOOLEAN DEFAULT 0,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now'))
            )
        """);

        // 创建 SQL 文件表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS sql_files (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                content TEXT DEFAULT '',
                modified INTEGER DEFAULT 0,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now')),
                project_name TEXT,
                connection_id TEXT,
                FOREIGN KEY (connection_id) REFERENCES connections(id) ON DELETE SET NULL
            )
        """);

        // 创建查询历史表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS query_history (
                id TEXT PRIMARY KEY,
                sql_text TEXT NOT NULL,
                columns_json TEXT,
                rows_json TEXT,
                row_count INTEGER DEFAULT 0,
                duration INTEGER DEFAULT 0,
                timestamp INTEGER DEFAULT (strftime('%s', 'now')),
                status TEXT,
                error TEXT,
                connection_id TEXT,
                logview_url TEXT,
                FOREIGN KEY (connection_id) REFERENCES connections(id) ON DELETE SET NULL
            )
        """);

        // 创建用户偏好设置表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS user_preferences (
                key TEXT PRIMARY KEY,
                value TEXT
            )
        """);

        // 创建 AI 配置表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS ai_config (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                api_url TEXT NOT NULL,
                api_key TEXT NOT NULL,
                model_name TEXT,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now'))
            )
        """);

        // 创建导入任务表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS import_tasks (
                id TEXT PRIMARY KEY,
                file_name TEXT NOT NULL,
                file_path TEXT NOT NULL,
                file_size INTEGER NOT NULL,
                file_type TEXT NOT NULL,
                target_project TEXT NOT NULL,
                target_table TEXT NOT NULL,
                import_mode TEXT NOT NULL,
                ddl TEXT,
                partition_info TEXT,
                status TEXT NOT NULL,
                progress INTEGER DEFAULT 0,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                completed_at INTEGER,
                error_message TEXT,
                connection_id TEXT,
                FOREIGN KEY (connection_id) REFERENCES connections(id) ON DELETE SET NULL
            )
        """);

        // 创建 MixCompute 任务表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS mixcompute_tasks (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                connection_id TEXT NOT NULL,
                project TEXT NOT NULL,
                table_name TEXT,
                schema_name TEXT,
                operator_library_version TEXT DEFAULT '1.0.0',
                status TEXT NOT NULL DEFAULT 'draft',
                pk_columns TEXT,
                is_delta_table BOOLEAN DEFAULT 0,
                publish_strategy TEXT DEFAULT 'update_fallback',
                pipeline_json TEXT,
                latest_instance_id TEXT,
                latest_logview_url TEXT,
                latest_sql TEXT,
                latest_error TEXT,
                execution_steps_json TEXT,
                created_at INTEGER DEFAULT (strftime('%s', 'now')),
                updated_at INTEGER DEFAULT (strftime('%s', 'now')),
                FOREIGN KEY (connection_id) REFERENCES connections(id) ON DELETE SET NULL
            )
        """);

        // 创建 SQL 文件版本表
        jdbcTemplate.execute("""
            CREATE TABLE IF NOT EXISTS sql_file_versions (
                id TEXT PRIMARY KEY,
                file_path TEXT NOT NULL,
                content TEXT NOT NULL,
                version_number INTEGER NOT NULL,
                snapshot_type TEXT NOT NULL DEFAULT 'manual',
                description TEXT,
                created_at INTEGER NOT NULL
            )
        """);

        // 数据库迁移：为现有表添加新列
        try {
            // Each ALTER sits in its own try because SQLite has no ADD COLUMN IF NOT EXISTS. On a
            // database that already has the column the statement throws, and a shared try would
            // skip every later migration. On a fresh database project_name and connection_id
            // already come from CREATE TABLE, so there these two throw and the error is ignored.
            jdbcTemplate.execute("ALTER TABLE sql_files ADD COLUMN project_name TEXT");
        } catch (Exception ignored) {
            // 列已存在，忽略错误
        }
        try {
            jdbcTemplate.execute("ALTER TABLE sql_files ADD COLUMN connection_id TEXT");
        } catch (Exception ignored) {
        }
        try {
            // import_log appears in no CREATE TABLE above, so this ALTER is the only place it is
            // added; it succeeds on the first start of any database and throws on later starts.
            jdbcTemplate.execute("ALTER TABLE import_tasks ADD COLUMN import_log TEXT");
        } catch (Exception ignored) {
        }
        try {
            jdbcTemplate.execute("ALTER TABLE import_tasks ADD COLUMN connection_id TEXT");
        } catch (Exception ignored) {
        }
        try {
            // The info message follows the execute call, so it is logged only when the column was
            // really added; an exception jumps straight to the empty catch.
            jdbcTemplate.execute("ALTER TABLE connections ADD COLUMN connected BOOLEAN DEFAULT 0");
            log.info("Added connected column to connections table");
        } catch (Exception ignored) {
            // 列已存在，忽略错误
        }
        try {
            jdbcTemplate.execute("ALTER TABLE query_history ADD COLUMN logview_url TEXT");
            log.info("Added logview_url column to query_history table");
        } catch (Exception ignored) {
            // 列已存在，忽略错误
        }
        try {
            jdbcTemplate.execute("ALTER TABLE mixcompute_tasks ADD COLUMN execution_steps_json TEXT");
            log.info("Added execution_steps_json column to mixcompute_tasks table");
        } catch (Exception ignored) {
            // 列已存在，忽略错误
        }
        try {
            // worker_config_json, like auth_type and process_command below, exists only through
            // this migration.
            jdbcTemplate.execute("ALTER TABLE mixcompute_tasks ADD COLUMN worker_config_json TEXT");
            log.info("Added worker_config_json column to mixcompute_tasks table");
        } catch (Exception ignored) {
            // 列已存在，忽略错误
        }
        try {
            // SQLite fills the DEFAULT into existing rows when adding a column, so connections
            // saved before this migration read auth_type as 'AK_SK'.
            jdbcTemplate.execute("ALTER TABLE connections ADD COLUMN auth_type TEXT DEFAULT 'AK_SK'");
            log.info("Added auth_type column to connections table");
        } catch (Exception ignored) {
            // 列已存在，忽略错误
        }
        try {
            jdbcTemplate.execute("ALTER TABLE connections ADD COLUMN process_command TEXT");
            log.info("Added process_command column to connections table");
        } catch (Exception ignored) {
            // 列已存在，忽略错误
        }

        // 创建索引（性能优化）
        try {
            // All index statements share one try, unlike the ALTERs. If one throws, the ones after
            // it are not run on this start and only a warning with the message is logged; IF NOT
            // EXISTS lets them run again on the next start.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_connections_project ON connections(project)");
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_sql_files_connection ON sql_files(connection_id)");
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_query_history_timestamp ON query_history(timestamp)");
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_query_history_connection ON query_history(connection_id)");

            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_import_tasks_created ON import_tasks(created_at)");
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_import_tasks_status ON import_tasks(status)");
            // Composite index on (connection_id, timestamp) fits queries that filter by connection
            // and sort or range by time; its leading column also matches the single-column
            // connection index above.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_query_history_connection_modified ON query_history(connection_id, timestamp)");
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_sql_files_connection_modified ON sql_files(connection_id, updated_at)");

            // Pairs file_path with version_number; the index is not UNIQUE, so the database does
            // not reject duplicate version numbers for one path.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_sql_file_versions_path_version ON sql_file_versions(file_path, version_number)");
            log.info("数据库索引创建成功");
        } catch (Exception e) {
            log.warn("Failed to create indexes: {}", e.getMessage());
        }

        // Only reports a path built from dataDir; the database actually used is whatever the
        // injected JdbcTemplate is connected to.
        log.info("Database initialized at {}/connections.db", dataDir);
    }
}
