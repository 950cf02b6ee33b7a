/*
 * Gathers the facts that goal-driven routing rules decide on, in one object built through the
 * nested Builder. The static from method is the usual entry point: it reads the plan and signs of
 * earlier query results from the agent context, then scans the goal text with a regular expression
 * for table names and with a fixed keyword list for business terms. The boolean accessors and
 * getters then expose these facts. Extra values can be added only through the Builder's attribute
 * method.
 */
package com.mivelor.server.agent.core.profile;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.core.ExecutionPlan;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routing context for goal-driven routing rules.
 * Encapsulates decision-relevant facts about a goal and its context.
 */
public class RoutingContext {

    private final String goal;
    private final AgentContext agentContext;
    private final ExecutionPlan plan;
    private final boolean hasExplicitTableName;
    private final boolean hasBusinessIntent;
    private final boolean hasExistingQueryResults;
    private final String userSpecifiedTable;
    private final Set<String> explicitTableNames;
    private final Map<String, Object> attributes;

    /**
     * Four alternatives, each with its own capture group: a name after "table" or "表" with an
     * optional colon, full-width colon or underscore; a name after "from" or "join"; a name ending
     * in "_table"; a name ending in "Table". Matching ignores case. For "query table: orders",
     * group 1 captures "orders".
     */
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile(
        "(?:table|表)\\s*[：:_]?\\s*([a-zA-Z_][a-zA-Z0-9_]*)" +
        "|(?:from|join)\\s+([a-zA-Z_][a-zA-Z0-9_]*)" +
        "|([a-zA-Z_][a-zA-Z0-9_]*_table)" +
        "|([a-zA-Z_][a-zA-Z0-9_]*Table)",
        Pattern.CASE_INSENSITIVE
    );

    private RoutingContext(Builder builder) {
        this.goal = builder.goal;
        this.agentContext = builder.agentContext;
        this.plan = builder.plan;
        this.hasExplicitTableName = builder.hasExplicitTableName;
        this.hasBusinessIntent = builder.hasBusinessIntent;
        this.hasExistingQueryResults = builder.hasExistingQueryResults;
        this.userSpecifiedTable = builder.userSpecifiedTable;
        this.explicitTableNames = builder.explicitTableNames;
        this.attributes = builder.attributes;
    }

    /**
     * Creates a RoutingContext from the goal text and the agent context.
     */
    public static RoutingContext from(String goal, AgentContext context) {
        Builder builder = new Builder()
            .goal(goal)
            .agentContext(context);

        // A null context leaves the plan null and the existing-results flag false.
        if (context != null) {
            builder.plan(context.getPlan());
            builder.hasExistingQueryResults(hasExistingResults(context));
        }

        // Analyze goal text
        if (goal != null && !goal.isBlank()) {
            Set<String> tables = extractTableNames(goal);
            builder.explicitTableNames(tables);
            builder.hasExplicitTableName(!tables.isEmpty());
            builder.hasBusinessIntent(hasBusinessIntentKeywords(goal));

            // A single table is recorded only when exactly one distinct name was found. "from
            // orders join users" yields two names, so the user-specified table stays null.
            if (tables.size() == 1) {
                builder.userSpecifiedTable(tables.iterator().next());
            }
        }

        return builder.build();
    }

    /**
     * Also true when a Builder caller set a user-specified table without setting the flag.
     */
    public boolean hasExplicitTableName() {
        return hasExplicitTableName || userSpecifiedTable != null;
    }

    public boolean hasBusinessIntent() {
        return hasBusinessIntent;
    }

    public boolean hasExistingQueryResults() {
        return hasExistingQueryResults;
    }

    /**
     * True if "previousQueryResults" holds a non-empty List, or if "lastQuerySuccess" holds
     * Boolean true. Values of any other type count as no results.
     */
    private static boolean hasExistingResults(AgentContext context) {
        Object results = context.get("previousQueryResults");
        if (results instanceof List<?> list && !list.isEmpty()) return true;
        return context.get("lastQuerySuccess") instanceof Boolean b && b;
    }

    private static Set<String> extractTableNames(String goal) {
        Set<String> tables = new HashSet<>();
        Matcher matcher = TABLE_NAME_PATTERN.matcher(goal);
        while (matcher.find()) {
            // Every non-null group of each match is added in lower case. Because the target is a
            // set, "FROM Orders" and "from orders" collapse into the single entry "orders".
            for (int i = 1; i <= matcher.groupCount(); i++) {
                String group = matcher.group(i);
                if (group != null && !group.isEmpty()) {
                    tables.add(group.toLowerCase());
                }
            }
        }
        return tables;
    }

    /**
     * Plain substring test on the lowercased goal, so a keyword inside a longer word also counts.
     * Lowercasing affects only the Latin keyword "gmv".
     */
    private static boolean hasBusinessIntentKeywords(String goal) {
        String lower = goal.toLowerCase();
        String[] businessKeywords = {
            "gmv", "收入", "营收", "订单", "用户", "转化率", "留存", "活跃",
            "付费", "成本", "利润", "趋势", "对比", "占比", "分布", "异常"
        };
        for (String keyword : businessKeywords) {
            if (lower.contains(keyword)) return true;
        }
        return false;
    }

    // Getters
    public String getGoal() { return goal; }
    public AgentContext getAgentContext() { return agentContext; }
    public ExecutionPlan getPlan() { return plan; }
    public String getUserSpecifiedTable() { return userSpecifiedTable; }
    public Set<String> getExplicitTableNames() { return explicitTableNames; }
    public Map<String, Object> getAttributes() { return attributes; }

    /**
     * Unset flags default to false, the table name to null, and the collections to empty.
     */
    public static class Builder {
        private String goal;
        private AgentContext agentContext;
        private ExecutionPlan plan;
        private boolean hasExplicitTableName;
        private boolean hasBusinessIntent;
        private boolean hasExistingQueryResults;
        private String userSpecifiedTable;
        private Set<String> explicitTableNames = new HashSet<>();
        private Map<String, Object> attributes = new LinkedHashMap<>();

        public Builder goal(String goal) { this.goal = goal; return this; }
        public Builder agentContext(AgentContext agentContext) { this.agentContext = agentContext; return this; }
        public Builder plan(ExecutionPlan plan) { this.plan = plan; return this; }
        public Builder hasExplicitTableName(boolean hasExplicitTableName) { this.hasExplicitTableName = hasExplicitTableName; return this; }
        public Builder hasBusinessIntent(boolean hasBusinessIntent) { this.hasBusinessIntent = hasBusinessIntent; return this; }
        public Builder hasExistingQueryResults(boolean val) { this.hasExistingQueryResults = val; return this; }
        public Builder userSpecifiedTable(String table) { this.userSpecifiedTable = table; return this; }
        public Builder explicitTableNames(Set<String> tables) {
            // Copies the given set so later changes to the caller's set do not reach the built
            // context. A null argument becomes an empty set.
            this.explicitTableNames = tables != null ? new HashSet<>(tables) : new HashSet<>();
            return this;
        }
        /**
         * Attributes keep insertion order, and a repeated key replaces its earlier value.
         */
        public Builder attribute(String key, Object value) { this.attributes.put(key, value); return this; }

        public RoutingContext build() { return new RoutingContext(this); }
    }
}
