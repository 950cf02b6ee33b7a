/*
 * Records one agent turn. Scalar fields are read and written through plain setters. The four lists
 * are final, start empty and are never replaced; the add methods append to them and ignore null,
 * and the getters hand out the live lists. The plan may stay null when none was set.
 */
package com.mivelor.server.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * One user turn with the agent and what happened in it: the messages, the plan, the tools called,
 * the SQL run, the tables touched and the insights noted. duration is in milliseconds.
 */
public class ConversationRecord {

    private String id;
    private String title;
    private String type;
    private String status;
    private String userMessage;
    private String assistantMessage;
    private long createdAt;
    private long updatedAt;
    private long duration;
    /**
     * Null until a plan is set for the turn.
     */
    private ExecutionPlan plan;
    /**
     * Final and created here, so these lists are never null and serialize as empty lists when
     * nothing was added.
     */
    private final List<ToolCallRecord> tools = new ArrayList<>();
    private final List<SQLRecord> sqls = new ArrayList<>();
    private final List<TableReference> tables = new ArrayList<>();
    private final List<String> insights = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getUserMessage() { return userMessage; }
    public void setUserMessage(String userMessage) { this.userMessage = userMessage; }

    public String getAssistantMessage() { return assistantMessage; }
    public void setAssistantMessage(String assistantMessage) { this.assistantMessage = assistantMessage; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }

    public ExecutionPlan getPlan() { return plan; }
    public void setPlan(ExecutionPlan plan) { this.plan = plan; }

    /**
     * The live list, in call order; EventRecorder scans it for the pending call a result belongs to.
     */
    public List<ToolCallRecord> getTools() { return tools; }
    /**
     * These getters return the live lists too, so anything added through them bypasses the null
     * checks of the add methods.
     */
    public List<SQLRecord> getSqls() { return sqls; }
    public List<TableReference> getTables() { return tables; }
    public List<String> getInsights() { return insights; }

    public void addTool(ToolCallRecord tool) {
        // Null is ignored, so lists filled only through the add methods never hold null entries.
        if (tool != null) tools.add(tool);
    }

    public void addSql(SQLRecord sql) {
        if (sql != null) sqls.add(sql);
    }

    public void addTable(TableReference table) {
        if (table != null) tables.add(table);
    }

    public void addInsight(String insight) {
        // Same rule for insights: a null is dropped rather than stored.
        if (insight != null) insights.add(insight);
    }
}
