/*
 * Builds the agent's tool set and registers it into a SkillRegistry in one registerAll call. Most
 * tools are ToolSkill instances wrapping a lambda that reads loosely named arguments through
 * getString, fills a missing connection or project from the execution context, and forwards to
 * AgentToolService or WorkspaceService; each tool carries its own capability set. Argument checks
 * here return a map with success=false and an error message instead of throwing, so the caller
 * receives failures as ordinary tool results. PlanSkill and the session archive tools are added
 * only when planGenerator and workspaceService are non-null at the moment registerAll runs.
 */
package com.mivelor.server.agent.skills;

import com.mivelor.server.agent.AgentToolService;
import com.mivelor.server.agent.core.contract.ExecutionContractRefresher;
import com.mivelor.server.agent.core.contract.ToolCapability;
import com.mivelor.server.agent.core.planning.PlanGenerator;
import com.mivelor.server.agent.core.planning.SemanticPlanRouter;
import com.mivelor.server.agent.session.SessionManager;
import com.mivelor.server.agent.skills.builtin.ChartGeneratorSkill;
import com.mivelor.server.agent.skills.builtin.PlanSkill;
import com.mivelor.server.agent.skills.builtin.ReportGeneratorSkill;
import com.mivelor.server.agent.skills.builtin.ReviseCurrentPlanSkill;
import com.mivelor.server.agent.skills.builtin.SQLGeneratorSkill;
import com.mivelor.server.agent.skills.builtin.SessionArchiveSkills;
import com.mivelor.server.agent.skills.builtin.SkipPlanStepSkill;
import com.mivelor.server.workspace.WorkspaceService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 工具技能注册器 —— 将所有工具 {@link ToolSkill} 及内置 Skill 注册到 {@link SkillRegistry}。
 *
 * @see SkillRegistry         技能注册表
 * @see SkipPlanStepSkill     Plan step skip skill
 */
@Component
public class ToolSkillRegistrar {
    private static final Logger log = LoggerFactory.getLogger(ToolSkillRegistrar.class);

    /**
     * Backs the catalog, schema, query, partition, relation and snippet tools; the lambdas capture
     * this registrar, so the service is used only when a tool actually runs, not during
     * registration.
     */
    private final AgentToolService toolService;
    /**
     * Used by the chart skill, saveReport and the three archive tools; only the archive tools are
     * skipped when it is null, the chart skill receives it as is.
     */
    private final WorkspaceService workspaceService;
    /**
     * A null value here makes registerAll skip PlanSkill entirely; no other tool depends on it.
     */
    private final PlanGenerator planGenerator;
    /**
     * This field and the two below are only handed to PlanSkill; each may be null, which
     * registerAll merely reports as "null" in its log line.
     */
    private final ExecutionContractRefresher contractRefresher;
    private final SessionManager sessionManager;
    private final SemanticPlanRouter semanticPlanRouter;

    /**
     * 构造注册器，通过 Spring 自动注入依赖。
     *
     * @param toolService         业务工具服务，包含 Catalog、SQL 执行等能力
     * @param workspaceService    工作区服务，读写会话 Archive、图表和报告
     * @param planGenerator       计划生成器，{@code null} 时不注册 PlanSkill
     * @param contractRefresher   契约刷新器，传给 PlanSkill
     * @param sessionManager      会话管理器，传给 PlanSkill
     * @param semanticPlanRouter  语义计划路由器，传给 PlanSkill
     */
    @Autowired
    public ToolSkillRegistrar(AgentToolService toolService, WorkspaceService workspaceService,
                               PlanGenerator planGenerator,
                               ExecutionContractRefresher contractRefresher,
                               SessionManager sessionManager,
                               SemanticPlanRouter semanticPlanRouter) {
        // Only stores the dependencies; nothing is built or registered until registerAll is called
        // with a registry.
        this.toolService = toolService;
        this.workspaceService = workspaceService;
        this.planGenerator = planGenerator;
        this.contractRefresher = contractRefresher;
        this.sessionManager = sessionManager;
        this.semanticPlanRouter = semanticPlanRouter;
    }

    /**
     * 将所有 Skill 直接注册到 {@link SkillRegistry}。
     * <p>PlanSkill 仅在 planGenerator 存在时注册；Session Archive 工具仅在 workspaceService 存在时注册。</p>
     */
    public void registerAll(SkillRegistry registry) {
        // 业务工具注册
        registry.register(createListProjectsSkill());
        // Each factory call returns a new ToolSkill whose lambda reads the injected fields at call
        // time, so registering twice produces separate instances sharing the same services.
        registry.register(createListTablesSkill());
        registry.register(createGetTableSchemaSkill());
        registry.register(createGetMultiTableSchemaSkill());
        registry.register(createExecuteQuerySkill());
        registry.register(createGetTablePartitionsSkill());
        registry.register(createGetTableStatisticsSkill());
        registry.register(createAddPartitionSkill());
        registry.register(createFinishSkill());
        registry.register(createSaveReportSkill());
        // 图表生成
        registry.register(new ChartGeneratorSkill(workspaceService));
        // 报告生成
        registry.register(new ReportGeneratorSkill());
        // SQL 生成
        registry.register(new SQLGeneratorSkill());
        // ★ Plan Mode 控制工具
        registry.register(new SkipPlanStepSkill());
        // Both plan-control skills take no dependencies and are registered even when planGenerator
        // is null and PlanSkill is therefore absent.
        registry.register(new ReviseCurrentPlanSkill());
        // ★ PlanSkill
        if (planGenerator != null) {
            // The fourth constructor argument is always passed as null; the other collaborators
            // may also be null, which the log line below records as "null" rather than failing.
            registry.register(new PlanSkill(planGenerator, contractRefresher, sessionManager, null, semanticPlanRouter));
            log.info("[ToolSkillRegistrar] PlanSkill registered (contractRefresher={}, sessionManager={}, semanticPlanRouter={})",
                    contractRefresher != null ? "wired" : "null",
                    sessionManager != null ? "wired" : "null",
                    semanticPlanRouter != null ? "wired" : "null");
        }
        // ★ Session Archive 工具（list / read / grep）
        if (workspaceService != null) {
            // The three archive tools share one WorkspaceService; when it is null none of them is
            // registered, so the final count is three lower.
            registry.register(SessionArchiveSkills.list(workspaceService));
            registry.register(SessionArchiveSkills.read(workspaceService));
            registry.register(SessionArchiveSkills.grep(workspaceService));
            log.info("[ToolSkillRegistrar] Session Archive tools registered");
        }
        // 表关系与 SQL 知识库工具
        registry.register(createGetTableRelationsSkill());
        // These four come after the optional groups and are registered unconditionally, so they
        // exist whether or not PlanSkill or the archive tools were added.
        registry.register(createAddTableRelationSkill());
        registry.register(createSearchSqlKnowledgeSkill());
        registry.register(createExecuteSqlSnippetSkill());
        // The logged number is the size of getAvailableSkills(), not a count of the calls above,
        // so it reflects whatever the registry holds at this point. With both optional groups
        // present, this method itself registers 23 skills: 10 business tools, 3 generators, 2 plan
        // controls, PlanSkill, 3 archive tools and 4 knowledge tools.
        log.info("[ToolSkillRegistrar] Registered {} skills", registry.getAvailableSkills().size());
    }

    // ---- listProjects ----
    private ToolSkill createListProjectsSkill() {
        // Declares no parameters and ignores both the arguments and the context.
        return new ToolSkill(
                "listProjects",
                "列出所有已连接的 MaxCompute 项目",
                new SkillParameter[]{},
                (args, ctx) -> toolService.listProjects(),
                Set.of(ToolCapability.CATALOG_LIST_PROJECTS)
        );
    }

    // ---- listTables ----
    private ToolSkill createListTablesSkill() {
        // Both parameters are optional; a missing value falls back to the connection id or project
        // name of the current execution context.
        return new ToolSkill(
                "listTables",
                "列出指定项目下的所有表",
                new SkillParameter[] {
                        SkillParameter.string("connectionId", "连接 ID", false),
                        SkillParameter.string("project", "项目名称", false),
                },
                (args, ctx) -> toolService.listTables(
                        getString(args, "connectionId", ctx.getConnectionId()),
                        getString(args, "project", ctx.getProjectName())
                ),
                Set.of(ToolCapability.CATALOG_LIST_TABLES)
        );
    }

    // ---- getTableSchema ----
    private ToolSkill createGetTableSchemaSkill() {
        return new ToolSkill(
                "getTableSchema",
                "获取单张表的结构信息（列名、类型、注释）",
                new SkillParameter[] {
                        SkillParameter.string("connectionId", "连接 ID", false),
                        SkillParameter.string("project", "项目名称", false),
                        SkillParameter.string("table", "表名称，支持格式: table, schema.table, project.schema.table", true),
                },
                (args, ctx) -> {
                    // The nested calls make each alias the fallback for the one before it, so
                    // "table" is tried first, then "tableName", then "table_name", ending at null.
                    String tableName = getString(args, "table", getString(args, "tableName", getString(args, "table_name", null)));
                    // An absent or whitespace-only name returns an error map before any service
                    // call is made.
                    if (tableName == null || tableName.isBlank()) {
                        return Map.of("success", false, "error", "缺少必需参数: table (表名不能为空)");
                    }
                    // The context itself is passed to the service here, unlike getTableStatistics
                    // and getTablePartitions, which receive only names.
                    return toolService.getTableSchema(
                            getString(args, "connectionId", ctx.getConnectionId()),
                            getString(args, "project", ctx.getProjectName()),
                            tableName,
                            ctx);
                },
                Set.of(ToolCapability.SCHEMA_READ)
        );
    }

    // ---- getMultiTableSchema ----
    private ToolSkill createGetMultiTableSchemaSkill() {
        return new ToolSkill(
                "getMultiTableSchema",
                "批量获取多张表结构",
                new SkillParameter[] {
                        SkillParameter.string("tables", "表名列表，用逗号分隔，支持格式: table, schema.table, project.schema.table", true),
                },
                (args, ctx) -> {
                    // The raw "tables" value is converted by SkillArgUtils.asStringList rather
                    // than getString; only an empty resulting list is rejected here.
                    List<String> tableList = SkillArgUtils.asStringList(args.get("tables"));
                    if (tableList.isEmpty()) {
                        return Map.of("success", false, "error", "缺少必需参数: tables (表名列表不能为空)");
                    }
                    // connectionId and project are not declared parameters of this tool but are
                    // still read if sent, otherwise taken from the context.
                    return toolService.getMultiTableSchema(
                            getString(args, "connectionId", ctx.getConnectionId()),
                            getString(args, "project", ctx.getProjectName()),
                            tableList,
                            ctx);
                },
                Set.of(ToolCapability.SCHEMA_READ)
        );
    }

    // ---- executeQuery ----
    private ToolSkill createExecuteQuerySkill() {
        return new ToolSkill(
                "executeQuery",
                "同步执行 SQL 查询（限 1000 行，自动注入 LIMIT）",
                new SkillParameter[] {
                        SkillParameter.string("connectionId", "连接 ID", false),
                        SkillParameter.string("sql", "SQL 查询语句", true),
                },
                (args, ctx) -> {
                    // 从上下文获取中断检查器
                    AgentToolService.InterruptChecker checker = (AgentToolService.InterruptChecker) ctx.get("interruptChecker");
                    // The emitter and the interrupt checker come from the context so the query can
                    // report events and be stopped; a value of another type stored under
                    // "interruptChecker" makes the cast above throw ClassCastException.
                    java.util.function.Consumer<java.util.Map<String, Object>> eventEmitter =
                            ctx.getEventEmitter();
                    // "sql" is preferred and "query" is the fallback; if neither is given, null
                    // goes on to the service, since no blank check is made here.
                    String sql = getString(args, "sql", getString(args, "query", null));
                    // This lambda forwards the SQL text unchanged; any row cap or LIMIT handling
                    // named in the description is not applied in this class.
                    return toolService.executeQuery(
                            getString(args, "connectionId", ctx.getConnectionId()),
                            sql,
                            checker,
                            eventEmitter,
                            ctx);
                },
                Set.of(ToolCapability.SQL_EXECUTE_READONLY)
        );
    }

    // ---- getTablePartitions ----
    private ToolSkill createGetTablePartitionsSkill() {
        return new ToolSkill(
                "getTablePartitions",
                "获取表的分区列表或快速统计分区数量（mode=sample/countOnly/full）",
                new SkillParameter[] {
                        SkillParameter.string("connectionId", "连接 ID", false),
                        SkillParameter.string("project", "项目名称", false),
                        SkillParameter.string("table", "表名称，支持格式: table, schema.table, project.schema.table", true),
                        SkillParameter.string("limit", "返回分区数量限制（可选，默认100，最大1000）", false),
                        SkillParameter.string("mode", "sample(默认)/countOnly/full", false),
                },
                (args, ctx) -> {
                    // Same three-alias chain and blank check as getTableSchema.
                    String tableName = getString(args, "table", getString(args, "tableName", getString(args, "table_name", null)));
                    if (tableName == null || tableName.isBlank()) {
                        return Map.of("success", false, "error", "缺少必需参数: table (表名不能为空)");
                    }
                    // Used when limit is absent, blank or not an integer.
                    int limit = 100;
                    String limitStr = getString(args, "limit", null);
                    if (limitStr != null && !limitStr.isBlank()) {
                        try {
                            // The parsed value is clamped to 1..1000: "5000" becomes 1000, "0" or
                            // "-7" becomes 1, "250" stays 250.
                            limit = Math.min(Math.max(Integer.parseInt(limitStr), 1), 1000);
                        } catch (NumberFormatException e) {
                            // The parse failure is only logged; limit keeps its default of 100 and
                            // the call still proceeds.
                            log.warn("[ToolSkill] Invalid limit parameter: {}, using default 100", limitStr);
                        }
                    }
                    String mode = getString(args, "mode", null);
                    // The countOnly flag counts only when it is a Boolean true and no mode was
                    // given: {"countOnly": true} selects "countOnly", while the string "true"
                    // leaves mode unset.
                    if ((mode == null || mode.isBlank()) && Boolean.TRUE.equals(args.get("countOnly"))) {
                        mode = "countOnly";
                    }
                    // mode may still be null or blank here; it is passed to the service as is.
                    return toolService.getTablePartitions(
                            getString(args, "connectionId", ctx.getConnectionId()),
                            getString(args, "project", ctx.getProjectName()),
                            tableName,
                            limit,
                            mode);
                },
                Set.of(ToolCapability.PARTITION_INSPECT)
        );
    }

    // ---- getTableStatistics ----
    private ToolSkill createGetTableStatisticsSkill() {
        return new ToolSkill(
                "getTableStatistics",
                "获取表的统计信息（行数、大小、更新时间）",
                new SkillParameter[] {
                        SkillParameter.string("connectionId", "连接 ID", false),
                        SkillParameter.string("project", "项目名称", false),
                        SkillParameter.string("table", "表名称，支持格式: table, schema.table, project.schema.table", true),
                },
                (args, ctx) -> {
                    // Same three-alias chain and blank check as getTableSchema.
                    String tableName = getString(args, "table", getString(args, "tableName", getString(args, "table_name", null)));
                    if (tableName == null || tableName.isBlank()) {
                        return Map.of("success", false, "error", "缺少必需参数: table (表名不能为空)");
                    }
                    // Only connection, project and table are forwarded; neither the context nor
                    // any other option is passed.
                    return toolService.getTableStatistics(
                            getString(args, "connectionId", ctx.getConnectionId()),
                            getString(args, "project", ctx.getProjectName()),
                            tableName);
                },
                Set.of(ToolCapability.SCHEMA_READ)
        );
    }

    // ---- addPartition ----
    private ToolSkill createAddPartitionSkill() {
        return new ToolSkill(
                "addPartition",
                "为分区表添加新分区",
                new SkillParameter[] {
                        SkillParameter.string("connectionId", "连接 ID", false),
                        SkillParameter.string("project", "项目名称", false),
                        SkillParameter.string("table", "表名称", true),
                        SkillParameter.string("partitionSpec", "分区规格，如 pt=20240101", true),
                },
                (args, ctx) -> {
                    // Same alias chain and blank check as getTableSchema. addPartition checks the
                    // format of the table name and partitionSpec.
                    String tableName = getString(args, "table", getString(args, "tableName", getString(args, "table_name", null)));
                    if (tableName == null || tableName.isBlank()) {
                        return Map.of("success", false, "error", "缺少必需参数: table (表名不能为空)");
                    }
                    // partitionSpec is not checked here and is passed as null when missing,
                    // although it is declared as required.
                    return toolService.addPartition(
                            getString(args, "connectionId", ctx.getConnectionId()),
                            getString(args, "project", ctx.getProjectName()),
                            tableName,
                            getString(args, "partitionSpec", null));
                },
                Set.of(ToolCapability.SQL_EXECUTE_WRITE)
        );
    }

    // ---- finish ----
    private ToolSkill createFinishSkill() {
        return new ToolSkill(
                "finish",
                "可选：用自定义结构化文本结束任务（已在最近文本回复中给出完整结论时可直接停止调用工具，系统会自动收口）",
                new SkillParameter[] {
                        SkillParameter.string("summary", "任务总结和结果说明", true),
                },
                (args, ctx) -> {
                    // The summary falls back to a fixed text when missing; "result" and
                    // "finalAnswer" carry the same string, and "taskComplete" is always true.
                    String summary = getString(args, "summary", "任务完成");
                    return Map.of(
                            "success", true,
                            "result", summary,
                            "taskComplete", true,
                            "finalAnswer", summary
                    );
                },
                Set.of(ToolCapability.RUN_FINISH)
        );
    }

    // ---- saveReport ----
    private ToolSkill createSaveReportSkill() {
        return new ToolSkill(
                "saveReport",
                "保存分析报告到本地文件",
                new SkillParameter[] {
                        SkillParameter.string("title", "报告标题", true),
                        SkillParameter.string("content", "报告内容", true),
                },
                (args, ctx) -> {
                    // Any exception while building or saving the report, including from
                    // workspaceService, is turned into an error map instead of propagating.
                    try {
                        String title = getString(args, "title", "报告");
                        String content = getString(args, "content", "");
                        // The title becomes a Markdown heading: title "Sales" with content "x"
                        // yields "# Sales", a blank line, then "x".
                        String fullContent = "# " + title + "\n\n" + content;
                        // The report is stored under the current session id; the returned path is
                        // what the context and the result expose.
                        String path = workspaceService.saveReport(ctx.getSessionId(), fullContent);
                        // Path and title are put into the context only after a successful save, so
                        // later steps in the same run can locate the report.
                        ctx.put("savedReportPath", path);
                        ctx.put("savedReportTitle", title);
                        // LinkedHashMap keeps the result keys in insertion order, which Map.of
                        // does not guarantee.
                        Map<String, Object> result = new LinkedHashMap<>();
                        result.put("success", true);
                        result.put("path", path);
                        // The message names finish as the next call, steering the model to end the
                        // task after saving.
                        result.put("message", "报告已保存到 " + path + "。请调用 finish 工具完成任务并输出总结。");
                        result.put("reportTitle", title);
                        result.put("saved", true);
                        return result;
                    } catch (Exception e) {
                        return Map.of("success", false, "error", e.getMessage());
                    }
                },
                Set.of(ToolCapability.ARTIFACT_REPORT_WRITE)
        );
    }

    // ---- getTableRelations ----
    private ToolSkill createGetTableRelationsSkill() {
        return new ToolSkill(
                "getTableRelations",
                "查询表间的 JOIN 关系知识。用于了解哪些表可以关联以及如何关联。",
                new SkillParameter[] {
                        SkillParameter.string("table", "表名称（可选，指定后只返回与该表相关的关系）", false),
                },
                (args, ctx) -> {
                    // Only "table" and "tableName" are accepted here, not "table_name"; with
                    // neither, null is passed and the service decides what to return.
                    String tableName = getString(args, "table", getString(args, "tableName", null));
                    return toolService.getTableRelations(tableName);
                },
                Set.of(ToolCapability.SCHEMA_READ)
        );
    }

    // ---- addTableRelation ----
    private ToolSkill createAddTableRelationSkill() {
        // All three arguments are forwarded without checks; each is null when missing, including
        // the two declared as required.
        return new ToolSkill(
                "addTableRelation",
                "添加表间 JOIN 关系知识到知识库。用于记录表间的关联关系，方便后续查询。",
                new SkillParameter[] {
                        SkillParameter.string("table1", "表1（格式：project.table）", true),
                        SkillParameter.string("table2", "表2（格式：project.table）", true),
                        SkillParameter.string("joinCondition", "JOIN 条件（如：table1.id = table2.id）", false),
                },
                (args, ctx) -> toolService.addTableRelation(
                        getString(args, "table1", null),
                        getString(args, "table2", null),
                        getString(args, "joinCondition", null)
                ),
                Set.of(ToolCapability.SCHEMA_READ)
        );
    }

    // ---- searchSqlKnowledge ----
    private ToolSkill createSearchSqlKnowledgeSkill() {
        return new ToolSkill(
                "searchSqlKnowledge",
                "搜索 SQL 片段知识库",
                new SkillParameter[] {
                        SkillParameter.string("query", "搜索关键词或用户意图描述", true),
                        SkillParameter.string("topK", "最大返回数量（默认5）", false),
                },
                (args, ctx) -> {
                    // Five aliases are tried in order, "query", "keyword", "keywords", "search",
                    // then "q", each one the fallback of the one before it.
                    String query = getString(args, "query",
                            getString(args, "keyword",
                                    getString(args, "keywords",
                                            getString(args, "search",
                                                    getString(args, "q", null)))));
                    // A missing or blank query returns an error map before the service is called.
                    if (query == null || query.isBlank()) {
                        return Map.of("success", false, "error", "缺少搜索关键词");
                    }
                    // topK starts at 5 and the string default is also "5"; a non-numeric value
                    // such as "ten" throws NumberFormatException, which is ignored so 5 remains.
                    // No range is applied, so "0" or "-3" reaches the service as parsed.
                    int topK = 5;
                    try {
                        String topKStr = getString(args, "topK", "5");
                        topK = Integer.parseInt(topKStr);
                    } catch (NumberFormatException ignored) {}
                    return toolService.searchSqlKnowledge(query, topK);
                },
                Set.of(ToolCapability.SQL_SNIPPET_SEARCH)
        );
    }

    // ---- executeSqlSnippet ----
    private ToolSkill createExecuteSqlSnippetSkill() {
        return new ToolSkill(
                "executeSqlSnippet",
                "执行知识库中的 SQL 片段，支持日期改写",
                new SkillParameter[]{
                        SkillParameter.string("connectionId", "连接 ID", false),
                        SkillParameter.string("snippetId", "SQL 片段 ID（必须使用 searchSqlKnowledge 返回结果中的 'id' 字段，不要使用 snippetName）", true),
                        SkillParameter.string("rewriteMode", "日期改写模式: original(默认,原样执行)/today/yesterday/latestPartition。除非用户明确要求，否则不要传此参数", false),
                },
                (args, ctx) -> {
                    // snippetId is required; an absent or blank value returns an error before the
                    // checker is read from the context.
                    String snippetId = getString(args, "snippetId", null);
                    if (snippetId == null || snippetId.isBlank()) {
                        return Map.of("success", false, "error", "缺少 SQL 片段 ID");
                    }
                    AgentToolService.InterruptChecker checker =
                            (AgentToolService.InterruptChecker) ctx.get("interruptChecker");
                    // project is read from the arguments although not declared, rewriteMode
                    // defaults to "original", and the checker, emitter and context are passed just
                    // as in executeQuery.
                    return toolService.executeSqlSnippet(
                            getString(args, "connectionId", ctx.getConnectionId()),
                            getString(args, "project", ctx.getProjectName()),
                            snippetId,
                            getString(args, "rewriteMode", "original"),
                            checker, ctx.getEventEmitter(), ctx);
                },
                Set.of(ToolCapability.SQL_SNIPPET_EXECUTE)
        );
    }

    // ======================== 工具方法 ========================

    private static String getString(Map<String, Object> args, String key, String defaultValue) {
        // Most argument reads in this class go through here, so how missing keys and non-string
        // values are converted is decided by SkillArgUtils.asString.
        return SkillArgUtils.asString(args.get(key), defaultValue);
    }

}
