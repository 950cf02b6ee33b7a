/*
 * Lists the permission codes that contract whitelists store. CompletionContractBuilder maps tool
 * names to these dotted strings, and whitelist checks compare the strings rather than the enum
 * constants.
 */
package com.mivelor.server.agent.core.contract;

/**
 * Capability tokens used to express permissions independent of concrete tool names.
 */
public enum ToolCapability {
    CATALOG_LIST_PROJECTS("catalog.list_projects"),
    CATALOG_LIST_TABLES("catalog.list_tables"),
    SCHEMA_READ("schema.read"),
    PARTITION_INSPECT("partition.inspect"),
    SQL_SNIPPET_SEARCH("sql.snippet.search"),
    SQL_SNIPPET_EXECUTE("sql.snippet.execute"),
    SQL_GENERATE("sql.generate"),
    /**
     * Read-only and write SQL execution are split so one executeQuery tool can be allowed for
     * queries but refused for mutating statements.
     */
    SQL_EXECUTE_READONLY("sql.execute.readonly"),
    SQL_EXECUTE_WRITE("sql.execute.write"),
    ARTIFACT_CHART_WRITE("artifact.chart.write"),
    ARTIFACT_REPORT_WRITE("artifact.report.write"),
    RUN_FINISH("run.finish");

    private final String code;

    ToolCapability(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }
}
