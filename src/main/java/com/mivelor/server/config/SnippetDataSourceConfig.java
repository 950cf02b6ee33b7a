package com.mivelor.server.config;

import java.io.File;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.sqlite.SQLiteDataSource;

/**
 * Dedicated SQLite DataSource for SQL snippet storage.
 * Uses a separate .db file (sql-snippets.db) independent of the primary database.
 * Supports FTS5 full-text search and schema versioning.
 */
@Configuration
public class SnippetDataSourceConfig {

    private static final Logger log = LoggerFactory.getLogger(SnippetDataSourceConfig.class);

    @Value("${maxquery.data.dir:${user.home}/.maxquery}")
    private String dataDir;

    // Increment this whenever the schema changes
    private static final int LATEST_SCHEMA_VERSION = 1;

    @Bean(name = "dataSource")
    @Primary
    public DataSource dataSource(@Value("${spring.datasource.url}") String url) {
        SQLiteDataSource ds = new SQLiteDataSource();
        ds.setUrl(url);
        return ds;
    }

    @Bean
    @Primary
    public JdbcTemplate jdbcTemplate(@Qualifier("dataSource") DataSource ds) {
        return new JdbcTemplate(ds);
    }

    @Bean(name = "snippetDataSource")
    public DataSource snippetDataSource() {
        // The path is built under dataDir, which defaults to ${user.home}/.maxquery. That gives
        // ${user.home}/.maxquery/workspace/knowledge/sql-index/sql-snippets.db.
        String dbDir = dataDir + "/workspace/knowledge/sql-index";
        File dir = new File(dbDir);
        // SQLite creates the .db file but not its parent directories, so the directory must exist
        // before the first connection. A failed mkdirs is only logged as false.
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            log.info("Created sql-index directory {}: {}", dir.getAbsolutePath(), created);
        }
        SQLiteDataSource ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + dbDir + "/sql-snippets.db");
        return ds;
    }

    @Bean(name = "snippetJdbcTemplate")
    public JdbcTemplate snippetJdbcTemplate(@Qualifier("snippetDataSource") DataSource ds) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(ds);
        // Tables are created while this bean is built, so any bean that receives
        // snippetJdbcTemplate finds the schema in place.
        initTables(jdbcTemplate);
        return jdbcTemplate;
    }

    /**
     * Every statement uses IF NOT EXISTS, so this runs on each startup without harm. Any failure
     * is logged and swallowed, and startup continues.
     */
    private void initTables(JdbcTemplate jdbcTemplate) {
        try {
            // Create schema_version table first (used for version tracking)
            jdbcTemplate.execute("""
                CREATE TABLE IF NOT EXISTS schema_version (
                    key TEXT PRIMARY KEY,
                    value TEXT NOT NULL
                )
            """);

            // Read current version
            int currentVersion = getSchemaVersion(jdbcTemplate);

            // Core snippet metadata table
            jdbcTemplate.execute("""
                CREATE TABLE IF NOT EXISTS sql_snippet (
                    id TEXT PRIMARY KEY,
                    file_path TEXT NOT NULL,
                    file_mtime INTEGER NOT NULL,
                    file_size INTEGER NOT NULL,
                    snippet_name TEXT,
                    description TEXT,
                    sql_text TEXT NOT NULL,
                    tables_json TEXT,
                    keywords_json TEXT,
                    partition_fields_json TEXT,
                    has_date_literal INTEGER NOT NULL DEFAULT 0,
                    rewrite_policy TEXT,
                    snippet_order INTEGER NOT NULL DEFAULT 0,
                    updated_at INTEGER NOT NULL
                )
            """);

            // Speeds queries that filter snippets by their source file.
            jdbcTemplate.execute("CREATE INDEX IF NOT EXISTS idx_snippet_file_path ON sql_snippet(file_path)");

            // FTS5 virtual table for full-text search
            jdbcTemplate.execute("""
                CREATE VIRTUAL TABLE IF NOT EXISTS sql_snippet_fts USING fts5(
                    snippet_name,
                    description,
                    sql_text,
                    table_names,
                    keywords,
                    content='',
                    tokenize='unicode61'
                )
            """);

            // Per-file modification tracking table
            jdbcTemplate.execute("""
                CREATE TABLE IF NOT EXISTS snippet_file_meta (
                    file_path TEXT PRIMARY KEY,
                    file_mtime INTEGER NOT NULL,
                    file_size INTEGER NOT NULL,
                    snippet_count INTEGER DEFAULT 0,
                    last_synced_at INTEGER NOT NULL
                )
            """);

            // Run migrations if needed
            if (currentVersion < LATEST_SCHEMA_VERSION) {
                // The version is written only after migrate returns normally. If it throws, the
                // stored version stays old and migration runs again on the next start.
                migrate(jdbcTemplate, currentVersion);
                setSchemaVersion(jdbcTemplate, LATEST_SCHEMA_VERSION);
            }

            log.info("SQL snippet database initialized (schema v{})", LATEST_SCHEMA_VERSION);
        } catch (Exception e) {
            log.error("Failed to initialize SQL snippet database tables", e);
        }
    }

    /**
     * Read the current schema version from the version table.
     * Returns 0 if the version row doesn't exist yet.
     */
    private int getSchemaVersion(JdbcTemplate jdbcTemplate) {
        try {
            // A missing row makes queryForObject throw, and a non-numeric value makes parseInt
            // throw. Both fall through to version 0.
            String val = jdbcTemplate.queryForObject(
                "SELECT value FROM schema_version WHERE key = 'version'", String.class);
            return val != null ? Integer.parseInt(val) : 0;
        } catch (Exception e) {
            // Table might not exist yet or row missing
            return 0;
        }
    }

    /**
     * Write the schema version to the version table.
     */
    private void setSchemaVersion(JdbcTemplate jdbcTemplate, int version) {
        // INSERT OR REPLACE on the fixed key 'version' keeps exactly one version row.
        jdbcTemplate.update(
            "INSERT OR REPLACE INTO schema_version (key, value) VALUES ('version', ?)",
            String.valueOf(version)
        );
    }

    /**
     * Migrate from fromVersion to LATEST_SCHEMA_VERSION; currently only logs the step.
     */
    private void migrate(JdbcTemplate jdbcTemplate, int fromVersion) {
        log.info("SQL snippet DB migrated from v{} to v{}", fromVersion, LATEST_SCHEMA_VERSION);
    }

    /** Safely add a column — silently ignores failures such as an already existing column. */
    private void addColumn(JdbcTemplate jdbcTemplate, String table, String columnDef) {
        try {
            // SQLite cannot bind table or column names as parameters, so both are spliced directly
            // into the statement text.
            jdbcTemplate.execute("ALTER TABLE " + table + " ADD COLUMN " + columnDef);
        } catch (Exception e) {
            // Column likely already exists — safe to ignore
        }
    }
}
