/*
 * A plain mutable holder for the four identifiers of an analysis session. All four start null, and
 * nothing here checks that any of them is set before use.
 */
package com.mivelor.server.agent.insight;

/**
 * The agent-side identity an analysis session is started for: the agent session and user it
 * belongs to, and the connection and project its queries run against.
 */
public class AgentInsightContext {

    private String sessionId;
    private String userId;
    private String connectionId;
    private String project;

    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }

    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }
}
