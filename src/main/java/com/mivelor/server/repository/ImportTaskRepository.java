/*
 * Stores import jobs in import_tasks, mapping every column to an ImportTask through one shared row
 * mapper. save decides between INSERT and UPDATE by first looking the id up with findById, so each
 * save costs a read plus a write. Narrow updates change progress and status, the final status
 * together with an appended log entry, or the whole log text. updateStatus reads the current log
 * before writing, so its result depends on what findById returns for that row.
 */
package com.mivelor.server.repository;

import com.mivelor.server.entity.ImportTask;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * 导入任务数据访问层。
 * 使用JdbcTemplate操作import_tasks表，提供增删改查、进度更新、日志管理等功能。
 */
@Repository
public class ImportTaskRepository {

    private final JdbcTemplate jdbcTemplate;

    public ImportTaskRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    private final RowMapper<ImportTask> importTaskRowMapper = new RowMapper<ImportTask>() {
        @Override
        public ImportTask mapRow(ResultSet rs, int rowNum) throws SQLException {
            ImportTask task = new ImportTask();
            task.setId(rs.getString("id"));
            task.setFileName(rs.getString("file_name"));
            task.setFilePath(rs.getString("file_path"));
            // getLong and getInt return 0 for NULL, so a NULL file_size, progress or created_at
            // arrives as 0.
            task.setFileSize(rs.getLong("file_size"));
            task.setFileType(rs.getString("file_type"));
            task.setTargetProject(rs.getString("target_project"));
            task.setTargetTable(rs.getString("target_table"));
            task.setImportMode(rs.getString("import_mode"));
            task.setDdl(rs.getString("ddl"));
            task.setPartitionInfo(rs.getString("partition_info"));
            task.setStatus(rs.getString("status"));
            task.setProgress(rs.getInt("progress"));
            task.setCreatedAt(rs.getLong("created_at"));
            // Because getLong also returns 0 for NULL, wasNull is checked immediately after it so
            // completedAt is left unset instead of becoming 0; no other column may be read between
            // the two calls.
            Long completedAt = rs.getLong("completed_at");
            if (!rs.wasNull()) {
                task.setCompletedAt(completedAt);
            }
            task.setErrorMessage(rs.getString("error_message"));
            task.setImportLog(rs.getString("import_log"));
            task.setConnectionId(rs.getString("connection_id"));
            return task;
        }
    };

    /**
     * 查询所有导入任务。
     */
    public List<ImportTask> findAll() {
        // Newest tasks first.
        return jdbcTemplate.query("SELECT * FROM import_tasks ORDER BY created_at DESC", importTaskRowMapper);
    }

    /**
     * 根据ID查询导入任务。
     */
    public Optional<ImportTask> findById(String id) {
        // Any exception, both the EmptyResultDataAccessException that queryForObject throws for
        // zero rows and any database error, becomes Optional.empty(), so a failed lookup looks the
        // same as a missing task.
        try {
            ImportTask task = jdbcTemplate.queryForObject("SELECT * FROM import_tasks WHERE id = ?", importTaskRowMapper, id);
            return Optional.ofNullable(task);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * 保存导入任务。
     * 如果任务已存在（根据ID判断），则更新；否则插入新任务。
     */
    public ImportTask save(ImportTask task) {
        // The existence check and the write are separate statements; whenever findById returns
        // empty, including after a swallowed database error, an INSERT is attempted.
        boolean exists = findById(task.getId()).isPresent();
        if (!exists) {
            jdbcTemplate.update(
                "INSERT INTO import_tasks (id, file_name, file_path, file_size, file_type, target_project, target_table, import_mode, ddl, partition_info, status, progress, created_at, completed_at, error_message, import_log, connection_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                task.getId(),
                task.getFileName(),
                task.getFilePath(),
                task.getFileSize(),
                task.getFileType(),
                task.getTargetProject(),
                task.getTargetTable(),
                task.getImportMode(),
                task.getDdl(),
                task.getPartitionInfo(),
                task.getStatus(),
                task.getProgress(),
                task.getCreatedAt(),
                task.getCompletedAt(),
                task.getErrorMessage(),
                task.getImportLog(),
                task.getConnectionId()
            );
        } else {
            // Every column is rewritten, created_at included, so the object must still carry its
            // original creation time or that value is replaced.
            jdbcTemplate.update(
                "UPDATE import_tasks SET file_name = ?, file_path = ?, file_size = ?, file_type = ?, target_project = ?, target_table = ?, import_mode = ?, ddl = ?, partition_info = ?, status = ?, progress = ?, created_at = ?, completed_at = ?, error_message = ?, import_log = ?, connection_id = ? WHERE id = ?",
                task.getFileName(),
                task.getFilePath(),
                task.getFileSize(),
                task.getFileType(),
                task.getTargetProject(),
                task.getTargetTable(),
                task.getImportMode(),
                task.getDdl(),
                task.getPartitionInfo(),
                task.getStatus(),
                task.getProgress(),
                task.getCreatedAt(),
                task.getCompletedAt(),
                task.getErrorMessage(),
                task.getImportLog(),
                task.getConnectionId(),
                task.getId()
            );
        }
        return task;
    }

    /**
     * 删除导入任务。
     */
    public void deleteById(String id) {
        jdbcTemplate.update("DELETE FROM import_tasks WHERE id = ?", id);
    }

    /**
     * 更新任务进度。
     */
    public void updateProgress(String id, int progress, String status) {
        // Leaves completed_at, error_message and the log as they were.
        jdbcTemplate.update(
            "UPDATE import_tasks SET progress = ?, status = ? WHERE id = ?",
            progress, status, id
        );
    }

    /**
     * 更新任务状态。
     */
    public void updateStatus(String id, String status, Long completedAt, String errorMessage) {
        // 先获取现有日志内容
        Optional<ImportTask> taskOpt = findById(id);
        // A missing task and a NULL log both start from an empty string; for a missing task the
        // final UPDATE matches no row.
        String existingLog = "";
        if (taskOpt.isPresent() && taskOpt.get().getImportLog() != null) {
            existingLog = taskOpt.get().getImportLog();
        }

        // 追加状态更新信息到日志
        String newLog = existingLog + "[Status Update] " + (status.equals("completed") ? "Task completed at " : "Task failed at ") + new Date().toString() + "\n";
        // Only the status completed is written as a completion line; any other value is logged as
        // a failure, and a null status throws NullPointerException at the equals call above.
        // Example: status failed with error message timeout appends a failure line with the
        // current Date text, then the line Error: timeout.
        if (errorMessage != null) {
            newLog = newLog + "Error: " + errorMessage + "\n";
        }

        // error_message is set even when null, which clears any earlier message.
        jdbcTemplate.update(
            "UPDATE import_tasks SET status = ?, completed_at = ?, error_message = ?, import_log = ? WHERE id = ?",
            status, completedAt, errorMessage, newLog, id
        );
    }

    /**
     * 更新任务日志。
     */
    public void updateLog(String id, String log) {
        // Replaces the whole log text; unlike updateStatus, it does not append.
        jdbcTemplate.update(
            "UPDATE import_tasks SET import_log = ? WHERE id = ?",
            log, id
        );
    }
}
