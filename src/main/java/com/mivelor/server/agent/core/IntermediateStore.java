/*
 * Appends one JSON line per event to a session's intermediate file through WorkspaceService. Each
 * public save method gets a map from newEntry that starts with the kind and the current time, adds
 * its own fields, and hands the map to append. append serializes the map and adds a newline. The
 * store keeps no state between calls, so a session's entries simply accumulate in its file.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 中间结果存储：把执行过程中的工具结果、查询结果与步骤检查点追加到会话目录下的
 * {@code sessions/<sessionId>/intermediate.ndjson}，一行一条，供事后回看与汇总。
 *
 * <p>每条记录带 kind（intermediate / query_result / checkpoint）、时间戳与各自的数据。
 * 写入失败抛给调用方（EventRecorder 会记录并吞掉）。</p>
 */
@Component
public class IntermediateStore {

    private static final Logger log = LoggerFactory.getLogger(IntermediateStore.class);

    private static final String FILE_NAME = "intermediate.ndjson";
    /** Query results keep at most this many rows, like the session's query result summaries. */
    private static final int MAX_QUERY_ROWS = 20;

    private final WorkspaceService workspaceService;
    /**
     * A plain mapper. A value in a data map that it cannot serialize makes writeValueAsString
     * throw before anything is appended.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public IntermediateStore(WorkspaceService workspaceService) {
        this.workspaceService = workspaceService;
    }

    /**
     * 保存一条工具中间结果。
     */
    public void saveIntermediate(String sessionId, String type, Map<String, Object> data, String description)
            throws IOException {
        Map<String, Object> entry = newEntry("intermediate");
        entry.put("type", type);
        entry.put("description", description);
        entry.put("data", data);
        append(sessionId, entry);
    }

    /**
     * 保存一条查询结果：SQL、列、行数与前 20 行。
     */
    public void saveQueryResult(String sessionId, Map<String, Object> result, String sql) throws IOException {
        Map<String, Object> entry = newEntry("query_result");
        entry.put("sql", sql);
        if (result != null) {
            entry.put("columns", result.get("columns"));
            Object rows = result.get("rows");
            if (rows instanceof List<?> rowList) {
                // A rowCount given in the result takes precedence over the list size, so a count
                // larger than the rows carried is kept. Otherwise the size of the row list is
                // used.
                entry.put("rowCount", result.get("rowCount") instanceof Number n ? n.intValue() : rowList.size());
                // The sublist is a view over the caller's list, read when append serializes the
                // entry. For example, 35 rows store rows 0 to 19 with truncated set to true.
                entry.put("rows", rowList.size() > MAX_QUERY_ROWS ? rowList.subList(0, MAX_QUERY_ROWS) : rowList);
                entry.put("truncated", rowList.size() > MAX_QUERY_ROWS);
            } else {
                // Without a row list, the columns and any given rowCount are still written, but
                // there are no rows and no truncated flag.
                entry.put("rowCount", result.get("rowCount"));
            }
        }
        append(sessionId, entry);
    }

    /**
     * 保存步骤检查点（步骤序号、标签与当时的步骤事件数据）。
     */
    public void saveCheckpoint(String sessionId, int stepIndex, String label, Object data) throws IOException {
        Map<String, Object> entry = newEntry("checkpoint");
        entry.put("stepIndex", stepIndex);
        entry.put("label", label);
        entry.put("data", data);
        append(sessionId, entry);
    }

    private Map<String, Object> newEntry(String kind) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("kind", kind);
        entry.put("timestamp", System.currentTimeMillis());
        return entry;
    }

    /**
     * Entries without a session are dropped, since there is no folder to file them under.
     */
    private void append(String sessionId, Map<String, Object> entry) throws IOException {
        if (sessionId == null || sessionId.isBlank()) {
            log.debug("[IntermediateStore] No session id, dropping {} entry", entry.get("kind"));
            return;
        }
        String path = WorkspaceKnowledgePaths.SESSIONS_ROOT + "/" + sessionId + "/" + FILE_NAME;
        // The trailing newline keeps each entry on its own line, so the file can be read back one
        // entry per line.
        workspaceService.appendFile(path, objectMapper.writeValueAsString(entry) + "\n");
    }
}
