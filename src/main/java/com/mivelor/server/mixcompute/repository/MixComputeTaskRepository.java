/*
 * Stores MixCompute task records in the mixcompute_tasks table through JdbcTemplate, converting
 * rows to task DTOs and back again. One shared row mapper serves both reads: it copies the plain
 * columns and parses four JSON text columns with a shared static ObjectMapper, leaving a field
 * unset when its column is null, empty or cannot be parsed. save first looks the id up through
 * findById, then serializes the same four fields to JSON and issues either an UPDATE or an INSERT.
 * Timestamps come from the system clock in milliseconds at write time, never from the DTO.
 */
package com.mivelor.server.mixcompute.repository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.mixcompute.dto.MixComputeExecutionStepDto;
import com.mivelor.server.mixcompute.dto.MixComputeTaskDto;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * MixCompute 任务仓库
 * 使用 JdbcTemplate 进行任务 CRUD
 */
@Repository
public class MixComputeTaskRepository {

    private static final Logger log = LoggerFactory.getLogger(MixComputeTaskRepository.class);
    /**
     * One mapper with default settings serves every JSON column in both directions; by default
     * Jackson rejects unknown properties, so such a document fails to parse and the row mapper
     * logs it and skips that field.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JdbcTemplate jdbcTemplate;
    /**
     * Builds one task per row for both findAll and findById, so both return objects filled the
     * same way.
     */
    private final RowMapper<MixComputeTaskDto> rowMapper = (rs, rowNum) -> {
        MixComputeTaskDto task = new MixComputeTaskDto();
        task.setId(rs.getString("id"));
        task.setName(rs.getString("name"));
        task.setConnectionId(rs.getString("connection_id"));
        task.setProject(rs.getString("project"));
        task.setTableName(rs.getString("table_name"));
        task.setSchemaName(rs.getString("schema_name"));
        task.setOperatorLibraryVersion(rs.getString("operator_library_version"));
        task.setStatus(rs.getString("status"));
        // getBoolean gives false for SQL NULL, so a missing flag reads as false, not null; getLong
        // likewise gives 0 for a NULL timestamp below.
        task.setIsDeltaTable(rs.getBoolean("is_delta_table"));
        task.setPublishStrategy(rs.getString("publish_strategy"));
        task.setLatestInstanceId(rs.getString("latest_instance_id"));
        task.setLatestLogviewUrl(rs.getString("latest_logview_url"));
        task.setLatestSql(rs.getString("latest_sql"));
        task.setLatestError(rs.getString("latest_error"));
        task.setCreatedAt(rs.getLong("created_at"));
        task.setUpdatedAt(rs.getLong("updated_at"));

        // Parse pk_columns JSON
        String pkColumnsJson = rs.getString("pk_columns");
        // Null and empty text both leave pkColumns unset; a parse failure only logs a warning, so
        // one bad column never fails the whole query and the row comes back without that field.
        // The other three JSON columns follow the same rule.
        if (pkColumnsJson != null && !pkColumnsJson.isEmpty()) {
            try {
                // The anonymous TypeReference keeps the List<String> element type that List.class
                // would lose; for example ["id","dt"] becomes a two-element string list.
                task.setPkColumns(MAPPER.readValue(pkColumnsJson, new TypeReference<List<String>>() {}));
            } catch (JsonProcessingException e) {
                log.warn("Failed to parse pk_columns JSON: {}", pkColumnsJson);
            }
        }

        // Parse pipeline_json
        String pipelineJson = rs.getString("pipeline_json");
        if (pipelineJson != null && !pipelineJson.isEmpty()) {
            try {
                MixComputeTaskDto.PipelineDto pipeline = MAPPER.readValue(pipelineJson, MixComputeTaskDto.PipelineDto.class);
                task.setPipeline(pipeline);
            } catch (JsonProcessingException e) {
                log.warn("Failed to parse pipeline_json: {}", pipelineJson);
            }
        }

        // Parse execution_steps_json
        String executionStepsJson = rs.getString("execution_steps_json");
        if (executionStepsJson != null && !executionStepsJson.isEmpty()) {
            try {
                // The TypeReference makes Jackson build MixComputeExecutionStepDto elements rather
                // than generic maps.
                task.setExecutionSteps(MAPPER.readValue(executionStepsJson, new TypeReference<List<MixComputeExecutionStepDto>>() {}));
            } catch (JsonProcessingException e) {
                log.warn("Failed to parse execution_steps_json: {}", executionStepsJson);
            }
        }

        // Parse worker_config_json
        String workerConfigJson = rs.getString("worker_config_json");
        if (workerConfigJson != null && !workerConfigJson.isEmpty()) {
            try {
                MixComputeTaskDto.WorkerConfigDto workerConfig = MAPPER.readValue(workerConfigJson, MixComputeTaskDto.WorkerConfigDto.class);
                task.setWorkerConfig(workerConfig);
            } catch (JsonProcessingException e) {
                log.warn("Failed to parse worker_config_json: {}", workerConfigJson);
            }
        }

        return task;
    };

    public MixComputeTaskRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 获取所有任务
     */
    public List<MixComputeTaskDto> findAll() {
        // Most recently updated first, so the task saved last is at index 0; an empty table gives
        // an empty list.
        return jdbcTemplate.query("SELECT * FROM mixcompute_tasks ORDER BY updated_at DESC", rowMapper);
    }

    /**
     * 根据 ID 获取任务
     */
    public Optional<MixComputeTaskDto> findById(String id) {
        // query is used instead of queryForObject so an unknown id yields an empty list, not an
        // EmptyResultDataAccessException.
        List<MixComputeTaskDto> results = jdbcTemplate.query(
                "SELECT * FROM mixcompute_tasks WHERE id = ?",
                rowMapper,
                id);
        // If more than one row matched, only the first one returned is kept.
        return results.isEmpty() ? Optional.empty() : Optional.of(results.get(0));
    }

    /**
     * 保存任务
     */
    public MixComputeTaskDto save(MixComputeTaskDto task) {
        // Whether a row with this id already exists picks the UPDATE or INSERT branch below; a
        // null id matches no row in SQL and so leads to the insert.
        Optional<MixComputeTaskDto> existing = findById(task.getId());

        // Serialize JSON fields
        String pkColumnsJson = null;
        // A null collection stays null and is written as SQL NULL; a serialization failure also
        // leaves null, so the column is cleared and the save still goes ahead.
        if (task.getPkColumns() != null) {
            try {
                pkColumnsJson = MAPPER.writeValueAsString(task.getPkColumns());
            } catch (JsonProcessingException e) {
                log.warn("Failed to serialize pk_columns", e);
            }
        }

        String pipelineJson = null;
        if (task.getPipeline() != null) {
            try {
                pipelineJson = MAPPER.writeValueAsString(task.getPipeline());
            } catch (JsonProcessingException e) {
                log.warn("Failed to serialize pipeline", e);
            }
        }

        String executionStepsJson = null;
        if (task.getExecutionSteps() != null) {
            try {
                executionStepsJson = MAPPER.writeValueAsString(task.getExecutionSteps());
            } catch (JsonProcessingException e) {
                log.warn("Failed to serialize execution steps", e);
            }
        }

        String workerConfigJson = null;
        if (task.getWorkerConfig() != null) {
            try {
                workerConfigJson = MAPPER.writeValueAsString(task.getWorkerConfig());
            } catch (JsonProcessingException e) {
                log.warn("Failed to serialize worker config", e);
            }
        }

        // On update created_at is left as it was and only updated_at is refreshed; every other
        // listed column takes the DTO's current value, nulls included, so a partly filled DTO
        // clears the columns it lacks.
        if (existing.isPresent()) {
            jdbcTemplate.update(
                    "UPDATE mixcompute_tasks SET\n" +
                            "    name = ?, connection_id = ?, project = ?, table_name = ?, schema_name = ?,\n" +
                            "    operator_library_version = ?, status = ?, pk_columns = ?, is_delta_table = ?,\n" +
                            "    publish_strategy = ?, pipeline_json = ?, latest_instance_id = ?,\n" +
                            "    latest_logview_url = ?, latest_sql = ?, latest_error = ?, execution_steps_json = ?,\n" +
                            "    worker_config_json = ?, updated_at = ?\nWHERE id = ?\n",
                    task.getName(), task.getConnectionId(), task.getProject(), task.getTableName(), task.getSchemaName(),
                    task.getOperatorLibraryVersion(), task.getStatus(), pkColumnsJson, task.getIsDeltaTable(),
                    task.getPublishStrategy(), pipelineJson, task.getLatestInstanceId(),
                    task.getLatestLogviewUrl(), task.getLatestSql(), task.getLatestError(), executionStepsJson,
                    workerConfigJson, System.currentTimeMillis(), task.getId());
        } else {
            // On insert created_at and updated_at come from two separate clock reads, so they can
            // differ by a millisecond.
            jdbcTemplate.update(
                    "INSERT INTO mixcompute_tasks (\n" +
                            "    id, name, connection_id, project, table_name, schema_name,\n" +
                            "    operator_library_version, status, pk_columns, is_delta_table,\n" +
                            "    publish_strategy, pipeline_json, latest_instance_id,\n" +
                            "    latest_logview_url, latest_sql, latest_error, execution_steps_json,\n" +
                            "    worker_config_json, created_at, updated_at\n" +
                            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n",
                    task.getId(), task.getName(), task.getConnectionId(), task.getProject(), task.getTableName(),
                    task.getSchemaName(), task.getOperatorLibraryVersion(), task.getStatus(), pkColumnsJson,
                    task.getIsDeltaTable(), task.getPublishStrategy(), pipelineJson, task.getLatestInstanceId(),
                    task.getLatestLogviewUrl(), task.getLatestSql(), task.getLatestError(), executionStepsJson,
                    workerConfigJson, System.currentTimeMillis(), System.currentTimeMillis());
        }
        // Returns the same instance it was given; its createdAt and updatedAt are not set to the
        // values just written, so reload with findById to see them.
        return task;
    }

    /**
     * 删除任务
     */
    public void deleteById(String id) {
        // An id with no matching row deletes nothing and raises no error.
        jdbcTemplate.update("DELETE FROM mixcompute_tasks WHERE id = ?", id);
    }

    /**
     * 根据连接 ID 删除任务
     */
    public void deleteByConnectionId(String connectionId) {
        // Removes every task tied to the connection, whether none, one or many.
        jdbcTemplate.update("DELETE FROM mixcompute_tasks WHERE connection_id = ?", connectionId);
    }
}
