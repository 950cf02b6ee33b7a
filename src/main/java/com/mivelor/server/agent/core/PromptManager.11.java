package com.mivelor.server.agent.core;

import com.mivelor.server.agent.llm.LLMClient;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Prompt 管理器 - 负责构建和管理 Agent 的 System Prompt
 */
@Component
public class PromptManager {

    private static final Logger log = LoggerFactory.getLogger(PromptManager.class);
    private final LLMClient llmClient;

    /**
     * 格式化 Schema 为 DDL 形式
     * <p>
     * 将表结构格式化为类似 SQL DDL 的形式，便于 LLM 理解
     */
    private String formatSchemaAsDDL(String tableName, Map<String, Object> schema) {
        StringBuilder sb = new StringBuilder();
        // The table name is written as an SQL comment line, so the output reads like DDL without
        // being a CREATE statement.
        sb.append("-- ").append(tableName).append("\n");

        // 列信息
        Object columnsObj = schema.get("columns");
        Object partColsObj = schema.get("partitionColumns");

        // If columns is missing or not a List, the column lines are skipped and only the header
        // and any partition line remain.
        if (columnsObj instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> columns = (List<Map<String, Object>>) columnsObj;
            // Each entry is expected to be a map with name and type. A missing key is appended as
            // the text "null".
            for (Map<String, Object> col : columns) {
                sb.append("  ").append(col.get("name"))
                        .append(" ").append(col.get("type"));
                Object comment = col.get("comment");
                // A null or empty comment adds no trailing " -- " part. For example, a column id
                // of type BIGINT with comment "订单ID" becomes "  id BIGINT -- 订单ID".
                if (comment != null && !comment.toString().isEmpty()) {
                    sb.append(" -- ").append(comment);
                }
                sb.append("\n");
            }
        }

        // 分区列信息
        if (partColsObj instanceof List && !((List<?>) partColsObj).isEmpty()) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> partCols = (List<Map<String, Object>>) partColsObj;
            sb.append("  PARTITIONED BY: ");
            for (int i = 0; i < partCols.size(); i++) {
                sb.append(partCols.get(i).get("name"));
                // The separator goes only between names, so partitions dt and hr give "
                // PARTITIONED BY: dt, hr".
                if (i < partCols.size() - 1) sb.append(", ");
            }
            sb.append("\n");
        }

        // For a table with one column and one partition, the output is three lines, each ending in
        // a newline.
        return sb.toString();
    }

    /**
     * 判断是否需要向 messages 注入 MaxCompute SQL 语法参考
     * <p>
     * 条件：计划中第一个 pending 步骤的工具是 executeQuery
     */
    private boolean shouldInjectSqlReference(AgentContext context,
                                              Map<String, Map<String, Object>> collectedSchemas) {
        ExecutionPlan plan = context.getPlan();
        // With no plan or no step list, nothing is injected.
        if (plan == null || plan.getSteps() == null) return false;
        // 如果有 pending 步骤，且下一个 pending 是 executeQuery
        return plan.getSteps().stream()
                .filter(s -> "pending".equals(s.getStatus()))
                .findFirst()
                .map(s -> "executeQuery".equals(s.getTool()))
                .orElse(false);
    }

    /**
     * 获取精简的 MaxCompute SQL 语法参考
     */
    private String getMaxComputeSqlReference() {
        // The text block strips the common leading indentation, so the reference starts at column
        // zero in the prompt.
        return """
                ### MaxCompute SQL 语法参考（必须遵守）
                
                **数据类型（ODPS 1.0 默认）：**
                - 整数: BIGINT（无 INT/INTEGER，除非启用 ODPS2）
                - 浮点: DOUBLE（无 FLOAT，除非启用 ODPS2）
                - 字符串: STRING（无 VARCHAR/TEXT，除非启用 ODPS2）
                - 日期: DATE, DATETIME, STRING 三种类型
                  - DATE 列比较: 直接用字符串 WHERE dt = '2024-06-18'
                  - ⚠️ TO_DATE() 返回 DATETIME（不是 DATE），禁止用 TO_DATE() 与 DATE 列比较
                - 启用 ODPS2 类型: set odps.sql.type.system.odps2=true;
                
                **禁用语法（MaxCompute 不支持）：**
                - ILIKE → TOLOWER(col) LIKE '%keyword%'
                - ::type → CAST(expr AS type)
                - LIMIT ... OFFSET → ROW_NUMBER() 分页
                - SELECT DISTINCT ON → ROW_NUMBER() OVER(PARTITION BY ...)
                - WITH RECURSIVE → 多步 INSERT 或固定层数自连接
                - INFORMATION_SCHEMA: 仅用于元数据治理、权限审计、成本分析、血缘追踪等运维类查询；日常查表/查字段优先使用 listTables/getTableSchema/getMultiTableSchema 工具，或 MaxCompute SHOW TABLES/DESC table_name（注意 SHOW TABLES 只列当前项目表，不能替代跨项目元数据查询）
                
                **函数映射（标准SQL/MySQL → MaxCompute）：**
                - NOW() → GETDATE()
                - IFNULL/ISNULL → NVL(a,b)
                - DATE_FORMAT → TO_CHAR(d,'yyyy-mm-dd')
                - GROUP_CONCAT/STRING_AGG → WM_CONCAT(',', col)（注意：第一个参数必须是常量字符串分隔符，第二个参数是列名）
                - ⚠️ WM_CONCAT 正确用法：WM_CONCAT(',', privilege_type)，禁止写成 WM_CONCAT(privilege_type, ',')
                - DATE_SUB(d, INTERVAL n DAY) → DATEADD(d, -n, 'dd')
                - DATEDIFF(d1, d2) → DATEDIFF(d1, d2, 'dd')（三参数）
                - EXTRACT(YEAR FROM d) → YEAR(d) / MONTH(d) / DAY(d)
                
                **日期格式符：** yyyy=年, mm=月, dd=日, hh=时, mi=分, ss=秒
                
                **执行限制：**
                - SQL 长度 ≤ 2MB, SELECT 输出 ≤ 10000 行
                - 分区表查询必须指定分区条件
                - MAPJOIN 小表总大小 ≤ 512MB
                """;
    }

    // ============ 语义层增强调用 ============

    /**
     * 生成语义层增强（使用默认请求参数，失败返回 null）
     */
    public String generateEnhancement(String prompt, String connectionId) {
        // Null options select the enhancement defaults in the throwing variant.
        return generateEnhancement(prompt, connectionId, null);
    }

    /**
     * 生成语义层增强（返回 String，失败返回 null）
     */
    public String generateEnhancement(String prompt, String connectionId, LLMClient.RequestOptions requestOptions) {
        // Only the prompt length is logged, never the text; a null prompt logs as length 0.
        log.info("[PromptManager] Generating enhancement for connectionId={}, promptLength={}",
                connectionId, prompt != null ? prompt.length() : 0);

        // This checks configuration itself instead of relying on the IllegalStateException from
        // the throwing variant. An unconfigured client therefore logs a warning, not an error with
        // a stack trace, and still returns null.
        if (llmClient == null || !llmClient.isConfigured()) {
            log.warn("[PromptManager] LLM client not configured, returning null for fallback");
            return null;
        }

        long startTime = System.currentTimeMillis();
        try {
            // Reuses the throwing variant, so both entry points build the request options and
            // system prompt the same way.
            String response = generateEnhancementOrThrow(prompt, connectionId, requestOptions);
            long elapsedMs = System.currentTimeMillis() - startTime;
            // A blank reply is turned into null, so callers see the same fallback signal for an
            // empty reply, an unconfigured client and a failed call.
            if (response == null || response.isBlank()) {
                log.warn("[PromptManager] LLM returned empty response after {}ms", elapsedMs);
                return null;
            }
            log.info("[PromptManager] Enhancement completed in {}ms, response length={}",
                    elapsedMs, response.length());
            return response;
        } catch (Exception e) {
            long elapsedMs = System.currentTimeMillis() - startTime;
            log.error("[PromptManager] Enhancement failed after {}ms: {}", elapsedMs, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 生成语义层增强（抛异常版本）。
     * 调用方可通过 catch 区分 LLM 异常（如超时、IO 错误）与空响应。
     *
     * @param prompt   Prompt 文本
     * @param connectionId 数据库连接 ID（用于日志追踪）
     * @param requestOptions 请求参数，为 null 时使用增强默认参数
     * @return LLM 响应文本
     * @throws IllegalStateException LLM 客户端未配置时抛出；调用 LLM 时的异常向上冒泡
     */
    public String generateEnhancementOrThrow(String prompt, String connectionId,
                                              LLMClient.RequestOptions requestOptions) {
        log.info("[PromptManager] Generating enhancement (throwing) for connectionId={}, promptLength={}",
                connectionId, prompt != null ? prompt.length() : 0);

        if (llmClient == null || !llmClient.isConfigured()) {
            throw new IllegalStateException("LLM client not configured");
        }

        // The group is always overwritten with SEMANTIC_ENHANCEMENT, including when the caller
        // passes options that name another group. Null options fall back to the enhancement
        // defaults.
        LLMClient.RequestOptions req = requestOptions != null
                ? requestOptions.withGroup(LLMClient.RequestGroup.SEMANTIC_ENHANCEMENT)
                : LLMClient.RequestOptions.forEnhancement().withGroup(LLMClient.RequestGroup.SEMANTIC_ENHANCEMENT);
        // timeoutMs feeds only the log line below; the request options go to chat unchanged. When
        // the options carry no timeout, the log reports 300000 ms, which is 5 minutes.
        int timeoutMs = req.getTimeoutMs() != null ? req.getTimeoutMs() : 300000;
        log.info("[PromptManager] Calling LLM with timeout={}ms, maxTokens={}, temperature={}, model={}",
                timeoutMs, req.getMaxTokens(), req.getTemperature(), llmClient.getModelName());

        PromptEnvelope envelope = buildEnhancementSystemPromptEnvelope();
        return llmClient.chat(envelope, prompt, req);
    }

    // ============ 语义层增强 Prompt ============

    /**
     * 语义层增强的 System Prompt Envelope（分缓存拼装版）。
     * <p>
     * 按语义维度拆分缓存段：通用规则 → TERMS 规则 → ENTITIES 规则 → METRICS 规则 →
     * JOINS 规则 → VERIFIED_QUERIES 规则 → PLAYBOOKS 规则 → CAUSAL 规则。
     */
    private PromptEnvelope buildEnhancementSystemPromptEnvelope() {
        SystemPromptBuilder builder = new SystemPromptBuilder();

        // The numbers follow the segment order listed in the doc comment: the role comes first,
        // the general rules second, then the sections from TERMS (10) through CAUSAL (16).
        builder.addCached("role",
                "你是语义层增强专家。改进给定的 JSON 定义。\n\n",
                0);

        builder.addCached("general_rules", """
                核心规则：
                1. 保持原有结构和字段名不变
                2. 只返回需要增强的字段（稀疏输出）
                3. 返回纯 JSON，无解释文字
                """,
                1);

        builder.addCached("terms_rules", """
                [TERMS 增强规则]
                输出字段：id(必填), synonymsZh(3-5个), synonymsEn(3-5个), description(1-2句), type
                禁止返回：term, candidateColumns, 技术字段
                同义词优化：中文=业务别名/简称/口语化；英文=技术字段名/缩写
                """,
                10);

        builder.addCached("entities_rules", """
                [ENTITIES 增强规则]
                输出字段：id(必填), tableRole(fact/dimension/aggregate), description, primaryKey, timeField
                禁止返回：name, table 等核心字段
                """,
                11);

        builder.addCached("metrics_rules", """
                [METRICS 增强规则]
                输出字段：id(必填), synonymsZh, synonymsEn, description, relatedDimensions, unit
                禁止返回：expression, table, aggregation 等核心字段
                """,
                12);

        builder.addCached("joins_rules", """
                [JOINS 增强规则]
                输出字段：id(必填), relationshipType(one_to_one/one_to_many/many_to_one/many_to_many), sourceKey, targetKey, description, confidence(0.0-1.0)
                禁止返回：source, target, condition 等核心字段
                关系推断：fact→dimension = many_to_one
                """,
                13);

        builder.addCached("verified_queries_rules", """
                [VERIFIED_QUERIES 增强规则]
                输出字段：id, name, description, tags(trend/comparison/ranking/anomaly/validation), relatedMetrics, parameters
                参数格式：{"name":"time_range","type":"date_range","default":"last_7_days"}
                """,
                14);

        builder.addCached("playbooks_rules", """
                [PLAYBOOKS 增强规则]
                输出字段：id, name, description, intentSignals, suggestedPrompts, checks, preferredMetrics, preferredDimensions

                preferredDimensions 约束：
                - 只能使用上下文中提供的 entity.fields 里的精确字段名
                - fieldTraits 只是语义提示，不是字段名
                - 不要臆造 status_code、location 这类字段，除非它们明确出现在 entity.fields 中

                Field Trait → Scenario 匹配：
                AMOUNT → amount_analysis (checks: baseline_compare, dimension_split, anomaly_detect)
                CHANNEL → channel_analysis (checks: dimension_split:channel, rank_filter, delta_compare)
                CATEGORY → category_analysis (checks: dimension_split:category, rank_filter)
                TIME → trend_analysis (checks: time_range_filter, trend_analyze, delta_compare)
                USER → user_analysis (checks: group_aggregate, distribution_stat, rank_filter)
                LOCATION → location_analysis (checks: dimension_split:location, distribution_stat)
                STATUS → status_flow (checks: group_aggregate, distribution_stat)

                Atomic Checks：time_range_filter, group_aggregate, dimension_split, delta_compare, rank_filter, anomaly_detect, trend_analyze, distribution_stat
                Composed Checks：baseline_compare_atomic, channel_split_atomic, storage_topn_atomic, partition_risk_atomic

                suggestedPrompts 格式：{"text":"提示文本","category":"trend/comparison/distribution/ranking/anomaly","tags":["tag1"]}
                """,
                15);

        builder.addCached("causal_rules", """
                [CAusal Templates 增强规则]
                输出字段：id, name, description, hypothesis, independentVariables, dependentVariable, controlVariables, analysisSteps
                analysisSteps 为步骤列表，如："1. 数据准备：收集时间序列数据"
                """,
                16);

        return PromptEnvelope.fromBuilder(builder);
    }

    // ============ Fallback System Prompt ============

    /**
     * 构建 Fallback System Prompt Envelope（分缓存拼装版）。
     * <p>
     * 当无法获取 ActiveToolSet 时使用静态 PLANNABLE_TOOLS 工具清单。
     * 段顺序：role → tools → rules → completion → grounding。
     */
    public PromptEnvelope buildFallbackSystemPromptEnvelope() {
        SystemPromptBuilder builder = new SystemPromptBuilder();

        builder.addCached("role",
                """
                你是一个数据分析助手，使用 ReAct 模式工作。

                你的工作流程:
                1. Thought: 思考当前状态和下一步行动
                2. Action: 选择并执行工具
                3. Observation: 观察执行结果
                4. Reflection: 反思进展，判断是否完成

                第一原则：先理解任务画像和完成合同，再决定工具链和完成条件。不要在未完成任务目标时提前调用 finish。
                """,
                0);

        // Logged at warn level on every call, because this path runs only when no ActiveToolSet is
        // available.
        log.warn("[PromptManager] buildFallbackSystemPromptEnvelope called without ActiveToolSet, using static PLANNABLE_TOOLS");
        // This is the only segment added uncached. A null argument means the static
        // PLANNABLE_TOOLS list, as the warning above states. Order 5 places it between role (0)
        // and rules (20).
        builder.addUncached("activeTools", "可用工具:\n" + buildRuntimeToolListFromActiveToolSet(null), 5);

        // The parallel-action block is appended directly after the task-type rules, inside the
        // same cached segment.
        builder.addCached("rules", taskTypeRules() + buildParallelActionPromptBlock(), 20);
        builder.addCached("completion", buildCompletionRulesSection(), 30);
        // Row completeness comes before result grounding, and both share one cached segment at
        // order 40, the last one.
        builder.addCached("grounding", buildResultRowCompletenessBlock() + buildResultGroundingBlock(), 40);

        return PromptEnvelope.fromBuilder(builder);
    }

}
