/*
 * Turns agent trajectory event maps into entries on a session's ConversationRecord: tool calls,
 * tool results, SQL executions, table accesses and insights. Direct record methods add the same
 * kinds of entries without an event map. saveIntermediateResult separately copies successful
 * observation results and periodic checkpoints into IntermediateStore. AgentSessionState supplies
 * the conversation for each session id, and every record method returns silently when there is
 * none. A tool_call or action event must be recorded before its matching tool_result or
 * observation, because the result only fills in a still-pending call record.
 */
package com.mivelor.server.agent.core.recording;

import com.mivelor.server.agent.core.AgentSessionState;
import com.mivelor.server.agent.core.AgentUtils;
import com.mivelor.server.agent.core.IntermediateStore;
import com.mivelor.server.dto.ConversationRecord;
import com.mivelor.server.dto.SQLRecord;
import com.mivelor.server.dto.TableReference;
import com.mivelor.server.dto.ToolCallRecord;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 从 ReAct/轨迹事件记录工具、观测及透传报告事件。
 */
@Component
public class EventRecorder {

    private static final Logger log = LoggerFactory.getLogger(EventRecorder.class);

    /**
     * Looked up per call by session id; recording methods do nothing when it has no conversation
     * for that id.
     */
    private final AgentSessionState state;
    private final IntermediateStore intermediateStore;

    /** 中间状态检查点间隔 */
    private static final int CHECKPOINT_INTERVAL = 2;

    public EventRecorder(AgentSessionState state, IntermediateStore intermediateStore) {
        this.state = state;
        this.intermediateStore = intermediateStore;
    }

    /**
     * 从轨迹事件映射记录工具调用或观测。
     *
     * @param sessionId 会话 ID
     * @param event 事件映射（键：type、data）
     */
    public void recordToolCallFromEvent(String sessionId, Map<String, Object> event) {
        ConversationRecord conversation = state.getConversation(sessionId);
        if (conversation == null) {
            return;
        }

        // The type is cast to String, so a non-String type throws ClassCastException to the
        // caller; events with an unmatched type or non-Map data fall through every branch and are
        // ignored.
        String type = (String) event.get("type");
        Object data = event.get("data");

        // "tool_call" and "action" are handled identically, as are "tool_result" and "observation"
        // below.
        if (("tool_call".equals(type) || "action".equals(type)) && data instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> toolData = (Map<String, Object>) data;
            // When neither name nor tool yields a usable string the call is dropped, so no pending
            // record exists for a later result to pair with.
            String toolName = AgentUtils.firstNonBlankString(toolData.get("name"), toolData.get("tool"));
            if (toolName != null) {
                ToolCallRecord record = new ToolCallRecord();
                record.setName(toolName);
                // "parameters" takes priority over "args"; if neither is a Map the record gets
                // null parameters.
                Map<String, Object> params =
                        toolData.get("parameters") instanceof Map<?, ?>
                                ? (Map<String, Object>) toolData.get("parameters")
                                : (toolData.get("args") instanceof Map<?, ?> ? (Map<String, Object>) toolData.get("args") : null);
                record.setParameters(params);
                // A null success flag is what marks the record as pending for
                // findPendingToolRecord.
                record.setSuccess(null);
                conversation.addTool(record);
            }
        } else if (("tool_result".equals(type) || "observation".equals(type)) && data instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> resultData = (Map<String, Object>) data;
            String toolName = AgentUtils.firstNonBlankString(resultData.get("name"), resultData.get("tool"));
            // A null tool name here matches any pending record, so a nameless result closes the
            // most recent pending call.
            ToolCallRecord tool = findPendingToolRecord(conversation.getTools(), toolName);
            if (tool != null) {
                // A missing or non-Boolean success value counts as failure.
                Boolean success =
                        resultData.get("success") instanceof Boolean b ? b : Boolean.FALSE;
                if (Boolean.TRUE.equals(success)) {
                    tool.markSuccess(resultData.get("result"));
                } else {
                    Object error =
                            AgentUtils.firstNonNull(resultData.get("error"), resultData.get("errorMessage"));
                    // The error falls back to "errorMessage", then to an empty string; the result
                    // is still stored on failure so partial output is kept.
                    tool.markFailed(error != null ? String.valueOf(error) : "");
                    tool.setResult(resultData.get("result"));
                }
            }
        } else if ("sql_executed".equals(type) && data instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> sqlData = (Map<String, Object>) data;
            SQLRecord sqlRecord = new SQLRecord();
            // sql, dataScanned and status must be Strings and executionTime and rowCount Numbers
            // when present, otherwise the cast throws; the error value is converted with toString.
            sqlRecord.setSql((String) sqlData.get("sql"));
            if (sqlData.get("executionTime") != null) {
                sqlRecord.setExecutionTime(((Number) sqlData.get("executionTime")).longValue());
            }
            if (sqlData.get("rowCount") != null) {
                sqlRecord.setRowCount(((Number) sqlData.get("rowCount")).intValue());
            }
            sqlRecord.setDataScanned((String) sqlData.get("dataScanned"));
            sqlRecord.setStatus((String) sqlData.get("status"));
            sqlRecord.setErrorMessage(sqlData.get("error") != null ? sqlData.get("error").toString() : null);
            conversation.addSql(sqlRecord);
        } else if ("table_accessed".equals(type) && data instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> tableData = (Map<String, Object>) data;
            TableReference tableRef = new TableReference();
            tableRef.setProject((String) tableData.get("project"));
            tableRef.setName((String) tableData.get("name"));
            @SuppressWarnings("unchecked")
            List<String> fields = (List<String>) tableData.get("fields");
            if (fields != null) {
                tableRef.setFields(fields);
            }
            tableRef.setPartitionRange((String) tableData.get("partitionRange"));
            tableRef.setComment((String) tableData.get("comment"));
            conversation.addTable(tableRef);
        } else if ("insight".equals(type) && data instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> insightData = (Map<String, Object>) data;
            // A missing content key adds nothing, so no null insight comes from this path.
            String insight = (String) insightData.get("content");
            if (insight != null) {
                conversation.addInsight(insight);
            }
        }
    }

    /**
     * Scans from newest to oldest so repeated calls of one tool pair with results in reverse
     * order; with two pending executeQuery records, the first result marks index 1 and the next
     * marks index 0.
     */
    private ToolCallRecord findPendingToolRecord(List<ToolCallRecord> tools, String toolName) {
        if (tools == null || tools.isEmpty()) {
            return null;
        }
        for (int i = tools.size() - 1; i >= 0; i--) {
            ToolCallRecord tool = tools.get(i);
            boolean pending = tool.getSuccess() == null;
            boolean toolMatches = toolName == null || toolName.equals(tool.getName());
            if (pending && toolMatches) {
                return tool;
            }
        }
        return null;
    }

    /**
     * 记录表访问。
     */
    public void recordTable(String sessionId, String project, String tableName, List<String> fields) {
        // Unlike the table_accessed event path, partition range and comment are left unset.
        ConversationRecord conversation = state.getConversation(sessionId);
        if (conversation == null) {
            return;
        }

        TableReference tableRef = new TableReference();
        tableRef.setProject(project);
        tableRef.setName(tableName);
        if (fields != null) {
            tableRef.setFields(fields);
        }
        conversation.addTable(tableRef);
    }

    /**
     * 记录 SQL 执行。
     */
    public void recordSQL(String sessionId, String sql, long executionTime, int rowCount, String status) {
        // Unlike the sql_executed event path, dataScanned and errorMessage are left unset.
        ConversationRecord conversation = state.getConversation(sessionId);
        if (conversation == null) {
            return;
        }

        SQLRecord sqlRecord = new SQLRecord();
        sqlRecord.setSql(sql);
        sqlRecord.setExecutionTime(executionTime);
        sqlRecord.setRowCount(rowCount);
        sqlRecord.setStatus(status);
        conversation.addSql(sqlRecord);
    }

    /**
     * 记录分析洞察。
     */
    public void recordInsight(String sessionId, String insight) {
        ConversationRecord conversation = state.getConversation(sessionId);
        if (conversation == null) {
            return;
        }

        // Unlike the insight event path, a null insight is passed straight to addInsight.
        conversation.addInsight(insight);
    }

    /**
     * 保存中间执行结果（如查询结果、表结构等）
     * 在工具执行成功后调用，保存关键数据供后续步骤或最终汇总使用
     *
     * @param sessionId 会话 ID
     * @param event 工具执行事件
     * @param stepIndex 当前步骤索引
     */
    public void saveIntermediateResult(String sessionId, Map<String, Object> event, int stepIndex) {
        // No conversation check here, so intermediate data is saved even for sessions without a
        // ConversationRecord.
        String type = (String) event.get("type");
        Object data = event.get("data");

        // Null data stops both the observation save and the checkpoint below.
        if (data == null) return;

        // Any exception, including failed casts of success or tool, is logged at warn level and
        // swallowed so saving never fails the caller.
        try {
            // 1. 保存工具执行结果作为中间状态
            if ("observation".equals(type) && data instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> obsData = (Map<String, Object>) data;

                Boolean success = (Boolean) obsData.get("success");
                Object result = obsData.get("result");

                // Failed results and non-Map results are not stored.
                if (Boolean.TRUE.equals(success) && result instanceof Map<?, ?>) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> resultMap = (Map<String, Object>) result;

                    String toolName = (String) resultMap.get("tool");
                    String resultType = determineResultType(toolName, resultMap);

                    // determineResultType returns a value for every non-null map, so this branch
                    // runs for every successful map result.
                    if (resultType != null) {
                        // The label is 1-based: stepIndex 0 with tool executeQuery gives "Step 1:
                        // executeQuery".
                        String description = "Step " + (stepIndex + 1) + ": " +
                                (toolName != null ? toolName : "unknown");
                        intermediateStore.saveIntermediate(sessionId, resultType, resultMap, description);

                        // 如果是查询结果，额外保存到 query_result 类型
                        if ("query_result".equals(resultType) && resultMap.containsKey("rows")) {
                            String sql = (String) resultMap.get("sql");
                            intermediateStore.saveQueryResult(sessionId, resultMap, sql);
                        }

                        log.debug("[EventRecorder] Saved intermediate result: {} for session: {}", resultType, sessionId);
                    }
                }
            }

            // 2. 保存检查点（每 N 步）
            if ("step_complete".equals(type) && stepIndex > 0 && stepIndex % CHECKPOINT_INTERVAL == 0) {
                intermediateStore.saveCheckpoint(sessionId, stepIndex,
                        "Step " + stepIndex, data);
            }
        } catch (Exception e) {
            log.warn("[EventRecorder] Failed to save intermediate result: {}", e.getMessage());
        }
    }

    /**
     * 根据工具名称和结果确定中间结果类型
     */
    private String determineResultType(String toolName, Map<String, Object> result) {
        if (result == null) return null;

        // 根据结果内容判断类型
        if (result.containsKey("rows") && result.containsKey("columns")) {
            return "query_result";
        }

        // 根据工具名称映射
        if (toolName != null) {
            // Unlisted tool names map to tool_result, while a null name without rows and columns
            // yields unknown.
            switch (toolName) {
                case "executeQuery":
                    return "query_result";
                case "getTableSchema":
                    return "table_schema";
                case "generateChart":
                    return "chart";
                case "getTableStatistics":
                    return "statistics";
                default:
                    return "tool_result";
            }
        }

        return "unknown";
    }
}
