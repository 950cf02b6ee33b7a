package com.mivelor.server.agent.core;
import org.springframework.stereotype.Component;

@Component
public class PromptManager {

    /**
     * The same text is returned whatever the locale, unlike the other blocks. The tool names, the
     * cap of 4 and the serial rules are only instructions to the model; nothing in this method
     * checks calls against them.
     */
    private String buildParallelActionPromptBlock() {
        // Every block ends with a blank line. Text blocks are concatenated one after another, so
        // this keeps each "###" heading separated from the block before it.
        return """
                ### Parallel Native Tool Calls (并行原生工具调用规则)
                When you need multiple independent pieces of information, emit multiple 原生工具调用 (native tool_calls) in a single response. 不要在正文中输出 tool/args JSON, parallelActions, or fenced JSON in the assistant message body.

                **Parallel-safe tools (read-only, no side effects):**
                - listProjects, listTables, getTableSchema, getMultiTableSchema
                - getTablePartitions, getTableStatistics, searchSqlKnowledge, generateSQL
                - **executeQuery / executeSqlSnippet IF AND ONLY IF the SQL is read-only DQL** (starts with SELECT / WITH / SHOW / DESC / EXPLAIN) AND the WHERE / JOIN / SELECT clauses do NOT reference results from a previous step in this turn.

                **Always serial (side effects or stateful):**
                - executeQuery / executeSqlSnippet that perform DML/DDL (INSERT/UPDATE/DELETE/DROP/CREATE/ALTER/TRUNCATE)
                - saveReport, generateChart, addPartition, finish

                **Constraints:**
                - Per-turn cap: at most **4** read-only DQL queries in parallel; metadata tools share the same parallel batch.
                - Two queries are independent ONLY if neither's WHERE/JOIN/SELECT depends on the other's output. If query B's filter or join key comes from query A's result, run them sequentially.
                - finish must NEVER be combined with other tools in the same turn.
                - When in doubt, prefer sequential — a wrong parallel decision costs more than a correct serial one.

                **Examples:**
                - ✅ Parallel: 3 getTableSchema calls for 3 unrelated tables.
                - ✅ Parallel: 2-4 SELECTs against different metric dimensions of the same fact table (e.g., top-N by storage, top-N by partition count, top-N by query frequency) — each is independent.
                - ❌ Serial: query A returns top user IDs; query B filters by those IDs — B depends on A.
                - ❌ Serial: SELECT followed by INSERT/saveReport — side-effect tools never parallel.

                """;
    }

    /**
     * The English and Chinese variants must state the same rules. A rule added to only one of them
     * reaches only users on that locale.
     */
    private String buildResultRowCompletenessBlock() {
        // Any locale that is not English gets the Chinese text below. There is no third fallback.
        if (locale().isEnglish()) {
        // The closing quotes sit at the same indentation as the content, so Java strips those 16
        // spaces. Every line, including "###", then starts at column 0. Moving the closing quotes
        // further left would leave leading spaces on every line.
        return """
                ### Result Row Completeness (结果展示完整性)
                - When the user explicitly asks for "top N / first N / return N rows / top-K" (前 N 行 / TopN / 返回 N 条 / 返回前几名), the final answer table MUST list every row actually returned (cap = requested N or actual row count).
                - 不要把用户明确要求的结果行数压缩成 placeholders like "other X rows / other X items / ..." unless the user explicitly asks for a summary.

                """;
        }
        return """
                ### 结果展示完整性
                - 当用户明确要求“前 N 行 / TopN / 返回 N 条 / 返回前几名”时，最终回答中的表格必须完整列出实际返回的所有行（上限为请求的 N 或实际返回行数）
                - 不要把用户明确要求的结果行数压缩成“其他 X 行 / 其他 X 个媒体 / …”之类的省略写法，除非用户主动要求摘要

                """;
    }

    /**
     * Like the row-completeness block, this exists in two variants with matching rules. Keep the
     * bullet order and meaning aligned when editing either one.
     */
    private String buildResultGroundingBlock() {
        if (locale().isEnglish()) {
        return """
                ### Result Table & Data Grounding (结果表格与数据锚定)
                - Detail tables in the final answer MUST come from executeQuery results — 逐行逐列复制维度和值; do NOT rewrite, fill in, substitute, or mix dimension values (media ID, date, name, etc.) from other queries.
                - 不要编造未在查询结果中出现的行、IDs, names, or metric values; do NOT stitch results from different queries into a single seemingly-complete-but-actually-distorted table.
                - Derived columns (e.g. CTR, ROI) are only allowed when the metric can be computed directly from raw values returned in the same row. 若未查询到可靠输入，宁可省略派生列，也不要猜测.
                - When a conclusion references a TopN/detail table, 排序字段、行顺序、行数和数值必须与支持该结论的查询结果保持一致.

                """;
        }
        return """
                ### 结果表格与数据锚定
                - 最终回答中的明细表必须以 executeQuery 返回结果为准，逐行逐列复制维度和值；媒体ID、日期、名称等维度值不得改写、补全、替换或混入其他查询的行
                - 不要编造未在查询结果中出现的行、ID、名称或指标值；不要把不同查询的结果拼成一张看似完整但实际失真的表
                - 只有当某个指标可以由同一行已返回的原始数值直接计算时，才允许增加派生列（如 CTR、ROI）；若未查询到可靠输入，宁可省略派生列，也不要猜测
                - 当结论引用 TopN/明细表时，排序字段、行顺序、行数和数值必须与支持该结论的查询结果保持一致

                """;
    }

    /**
     * This is the longest block. The SQL examples inside the fences keep their extra two-space
     * indentation relative to the heading, because text-block stripping removes only the common
     * 16-space margin.
     */
    private String buildSqlHardConstraintsBlock() {
        if (locale().isEnglish()) {
        // The English and Chinese variants carry identical SQL samples. If a sample query changes,
        // change both so the two locales see the same patterns.
        return """
                ### 🚫 SQL Hard Constraints (violations are blocked — do not attempt)

                **1. CROSS JOIN / Cartesian product is FORBIDDEN**
                Not a suggestion — a hard ban. The following are 100% blocked:
                - ❌ `SELECT ... FROM t1 CROSS JOIN t2`
                - ❌ `SELECT ... FROM t1, t2 WHERE ...` (implicit Cartesian product)
                - ❌ `SELECT ... FROM t1 JOIN t2 ON 1=1`
                - ❌ Anything with `CROSS JOIN`, even with a `/*+mapjoin(...)*/` hint

                **Correct alternatives (pick one):**
                - ✅ **Scalar subquery** (recommended for adding a global baseline column):
                  ```sql
                  SELECT campaign_id, cost, ctr,
                    (SELECT AVG(ctr) FROM campaign_stats) AS baseline_ctr
                  FROM campaign_stats
                  ```
                - ✅ **Window function** (recommended for adding global totals/ratios on aggregates):
                  ```sql
                  SELECT campaign_id, cost, ctr,
                    SUM(cost) OVER() AS total_cost,
                    SUM(click_cnt) OVER() * 1.0 / SUM(impression_cnt) OVER() AS global_ctr
                  FROM campaign_agg
                  ```

                **2. TopN: aggregate first, then sort**
                - ❌ `SELECT ... FROM dws_campaign_detail ORDER BY cost DESC LIMIT 5` (ordering raw rows)
                - ✅ `SELECT campaign_id, SUM(cost) AS total_cost FROM dws_campaign_detail GROUP BY campaign_id ORDER BY total_cost DESC LIMIT 5` (aggregate first)

                **2.1 ORDER BY + LIMIT is forbidden inside a CTE / subquery (MaxCompute hard constraint)**
                - ❌ Wrong (ORDER BY + LIMIT inside a CTE will error):
                  ```sql
                  WITH top5 AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary
                    GROUP BY campaign_id
                    ORDER BY cost DESC LIMIT 5  -- ❌ rejected inside CTE
                  )
                  SELECT * FROM top5;
                  ```
                - ✅ Fix 1: use ROW_NUMBER() window function:
                  ```sql
                  WITH agg AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary GROUP BY campaign_id
                  ), ranked AS (
                    SELECT *, ROW_NUMBER() OVER (ORDER BY cost DESC) AS rn FROM agg
                  )
                  SELECT * FROM ranked WHERE rn <= 5;
                  ```
                - ✅ Fix 2: ORDER BY ... LIMIT in the outer query (CTE only aggregates, no sort/limit):
                  ```sql
                  WITH agg AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary GROUP BY campaign_id
                  )
                  SELECT * FROM agg ORDER BY cost DESC LIMIT 5;
                  ```

                **3. Ratio metrics: use weighted aggregation, NOT AVG**
                - ❌ `SELECT AVG(ctr) AS avg_ctr FROM ...` (arithmetic mean of per-row ratios — distorted)
                - ✅ `SELECT SUM(click_cnt)*1.0/SUM(impression_cnt) AS weighted_ctr FROM ...` (weighted average)

                """;
        }
        // This mirrors the English block rule for rule. Section numbers 1, 2, 2.1 and 3 must stay
        // in step with it.
        return """
                ### 🚫 SQL 硬性约束（违反必被拦截，请勿尝试）

                **1. 绝对禁止 CROSS JOIN / 笛卡尔积**
                这不是建议，是硬性禁止。以下写法 100% 被拦截：
                - ❌ `SELECT ... FROM t1 CROSS JOIN t2`
                - ❌ `SELECT ... FROM t1, t2 WHERE ...`（隐式笛卡尔积）
                - ❌ `SELECT ... FROM t1 JOIN t2 ON 1=1`
                - ❌ 任何带 `CROSS JOIN` 的写法，即使加了 `/*+mapjoin(...)*/` hint 也不行

                **正确写法（二选一）：**
                - ✅ **标量子查询**（推荐用于添加全局基线列）：
                  ```sql
                  SELECT campaign_id, cost, ctr,
                    (SELECT AVG(ctr) FROM campaign_stats) AS baseline_ctr
                  FROM campaign_stats
                  ```
                - ✅ **窗口函数**（推荐用于在聚合结果中添加全局总量/比率）：
                  ```sql
                  SELECT campaign_id, cost, ctr,
                    SUM(cost) OVER() AS total_cost,
                    SUM(click_cnt) OVER() * 1.0 / SUM(impression_cnt) OVER() AS global_ctr
                  FROM campaign_agg
                  ```

                **2. TopN 必须先聚合再排序**
                - ❌ `SELECT ... FROM dws_campaign_detail ORDER BY cost DESC LIMIT 5`（对明细行排序）
                - ✅ `SELECT campaign_id, SUM(cost) AS total_cost FROM dws_campaign_detail GROUP BY campaign_id ORDER BY total_cost DESC LIMIT 5`（先聚合）

                **2.1 CTE / 子查询内禁止同时使用 ORDER BY 和 LIMIT（MaxCompute 硬约束）**
                - ❌ 错误写法（CTE 内 ORDER BY + LIMIT 会报错）：
                  ```sql
                  WITH top5 AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary
                    GROUP BY campaign_id
                    ORDER BY cost DESC LIMIT 5  -- ❌ CTE 内 ORDER BY + LIMIT 被拒
                  )
                  SELECT * FROM top5;
                  ```
                - ✅ 正确写法一：用 ROW_NUMBER() 窗口函数：
                  ```sql
                  WITH agg AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary GROUP BY campaign_id
                  ), ranked AS (
                    SELECT *, ROW_NUMBER() OVER (ORDER BY cost DESC) AS rn FROM agg
                  )
                  SELECT * FROM ranked WHERE rn <= 5;
                  ```
                - ✅ 正确写法二：在外层主查询 ORDER BY ... LIMIT（CTE 内只聚合，不排序不截断）：
                  ```sql
                  WITH agg AS (
                    SELECT campaign_id, SUM(cost) AS cost
                    FROM dws_campaign_day_summary GROUP BY campaign_id
                  )
                  SELECT * FROM agg ORDER BY cost DESC LIMIT 5;
                  ```

                **3. 比率指标用加权计算，不要用 AVG**
                - ❌ `SELECT AVG(ctr) AS avg_ctr FROM ...`（行的算术平均，失真）
                - ✅ `SELECT SUM(click_cnt)*1.0/SUM(impression_cnt) AS weighted_ctr FROM ...`（加权平均）

                """;
    }

    /**
     * This uses no mode, no context and the default output style. Callers with neither a mode nor
     * a context get the same prompt as passing nulls explicitly.
     */
    public String getBaseSystemPrompt() {
        return getBaseSystemPrompt(null, null, OutputStyle.DEFAULT);
    }

    /**
     * This keeps the caller's mode and context and fills only the output style with DEFAULT.
     */
    public String getBaseSystemPrompt(String mode, AgentContext context) {
        return getBaseSystemPrompt(mode, context, OutputStyle.DEFAULT);
    }

    /**
     * This is the last overload before the four-argument form. It passes null for the final
     * argument, so every shorter overload ends up in the same method with the remaining defaults.
     */
    public String getBaseSystemPrompt(String mode, AgentContext context, OutputStyle outputStyle) {
        return getBaseSystemPrompt(mode, context, outputStyle, null);
    }

}
