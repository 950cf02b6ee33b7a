/*
 * Builds a SELECT statement from table, column, filter and limit arguments without running it,
 * reading table schemas from the AgentContext. execute parses the arguments and falls back to
 * tables named in the description. It joins each extra table to the first one on the first column
 * name both schemas share, and warns about tables it cannot join and about partition columns the
 * filter leaves out. It then returns the SQL text with the join paths and warnings in the result
 * data. Nothing is stored between calls.
 */
package com.mivelor.server.agent.skills.builtin;

import com.mivelor.server.agent.core.AgentContext;
import com.mivelor.server.agent.skills.Skill;
import com.mivelor.server.agent.skills.SkillArgUtils;
import com.mivelor.server.agent.skills.SkillParameter;
import com.mivelor.server.agent.skills.SkillResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SQL 生成技能：根据目标表、字段与条件拼出 MaxCompute SELECT 语句，不执行。
 *
 * <p>多张表时按已知 Schema 中的同名字段生成 JOIN（即关联路径）；没有已知同名字段的表不参与关联，
 * 在结果中说明。分区表缺少分区条件时给出提示。</p>
 */
public class SQLGeneratorSkill implements Skill {

    /**
     * Used when no limit argument is given; an explicit limit of zero or below drops the LIMIT
     * clause entirely.
     */
    private static final int DEFAULT_LIMIT = 100;

    @Override
    public String getName() {
        return "generateSQL";
    }

    @Override
    public String getDescription() {
        return "根据需求描述、目标表和字段生成 MaxCompute SQL（只生成不执行），多表时按同名字段给出关联路径";
    }

    @Override
    public SkillParameter[] getParameters() {
        return new SkillParameter[]{
                SkillParameter.string("description", "SQL 需求描述", false),
                SkillParameter.string("tables", "目标表（多个用逗号分隔，第一张为主表）", false),
                SkillParameter.string("columns", "查询字段（多个用逗号分隔，留空为 *）", false),
                SkillParameter.string("where", "过滤条件（不含 WHERE 关键字）", false),
                SkillParameter.string("limit", "返回行数上限，默认 100", false)
        };
    }

    @Override
    public SkillResult execute(Map<String, Object> args, AgentContext context) {
        String description = SkillArgUtils.asString(args.get("description"), "");
        List<String> tables = SkillArgUtils.asStringList(args.get("tables"));
        // An empty tables argument lets the description name the tables instead, matched against
        // schemas the context already knows.
        if (tables.isEmpty()) {
            tables = tablesNamedIn(description, context);
        }
        if (tables.isEmpty()) {
            return SkillResult.failure("无法确定目标表：请通过 tables 参数指定，或先用 getTableSchema 获取表结构");
        }

        List<String> columns = SkillArgUtils.asStringList(args.get("columns"));
        String where = SkillArgUtils.asString(args.get("where"), null);
        int limit = DEFAULT_LIMIT;
        String limitText = SkillArgUtils.asString(args.get("limit"), null);
        if (limitText != null) {
            try {
                // Whitespace is trimmed, so " 50 " gives LIMIT 50, while "fifty" ends the call
                // with a failure rather than falling back to the default.
                limit = Integer.parseInt(limitText.trim());
            } catch (NumberFormatException e) {
                return SkillResult.failure("limit 不是整数: " + limitText);
            }
        }

        boolean joined = tables.size() > 1;
        String primary = tables.get(0);
        StringBuilder from = new StringBuilder(primary).append(joined ? " t0" : "");
        List<String> joinPaths = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        for (int i = 1; i < tables.size(); i++) {
            String other = tables.get(i);
            // Each extra table is matched only against the primary table; an unknown schema on
            // either side counts as no shared column. The alias keeps the list position, so with
            // tables a, b, c where b cannot join, c still becomes t2 and no t1 appears.
            String joinColumn = commonColumn(schemaOf(context, primary), schemaOf(context, other));
            if (joinColumn == null) {
                warnings.add("表 " + other + " 与 " + primary + " 没有已知的同名字段，未加入关联；请先获取两表结构或在 where 中说明关联条件");
                continue;
            }
            String alias = "t" + i;
            from.append("\nJOIN ").append(other).append(' ').append(alias)
                    .append(" ON t0.").append(joinColumn).append(" = ").append(alias).append('.').append(joinColumn);
            // Join paths use the real table names, e.g. orders.user_id = users.user_id, while the
            // SQL text uses the t0/tN aliases.
            joinPaths.add(primary + "." + joinColumn + " = " + other + "." + joinColumn);
        }

        // Partitioned tables need a partition predicate in MaxCompute; name the partition columns
        // the condition does not mention.
        for (String table : tables) {
            AgentContext.TableSchema schema = schemaOf(context, table);
            if (schema == null || schema.getPartitionColumns() == null) continue;
            for (String partitionColumn : schema.getPartitionColumns()) {
                // A column counts as mentioned when its name appears anywhere in the where text,
                // compared case-insensitively. With no where at all, every partition column of
                // every listed table warns, including tables left out of the join.
                if (where == null || !where.toLowerCase(Locale.ROOT).contains(partitionColumn.toLowerCase(Locale.ROOT))) {
                    warnings.add("表 " + table + " 是分区表，建议在 where 中指定分区字段 " + partitionColumn);
                }
            }
        }

        StringBuilder sql = new StringBuilder("SELECT ");
        if (columns.isEmpty()) {
            // With joins the default is t0.*, the primary table's columns only; supplied columns
            // are copied verbatim, so with joins they need their own aliases where names clash.
            sql.append(joined ? "t0.*" : "*");
        } else {
            sql.append(String.join(", ", columns));
        }
        sql.append("\nFROM ").append(from);
        if (where != null) {
            sql.append("\nWHERE ").append(where);
        }
        if (limit > 0) {
            sql.append("\nLIMIT ").append(limit);
        }
        sql.append(';');

        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sql", sql.toString());
        data.put("description", description);
        data.put("tables", tables);
        if (!joinPaths.isEmpty()) {
            data.put("joinPaths", joinPaths);
        }
        if (!warnings.isEmpty()) {
            data.put("warnings", warnings);
        }
        return SkillResult.success("已生成 SQL（未执行）", data);
    }

    /**
     * Known tables whose name appears in the description, in the order the context knows them.
     */
    private List<String> tablesNamedIn(String description, AgentContext context) {
        // A blank description or missing context gives an empty list, which makes execute fail
        // with its cannot-determine-table message. Matching is a substring test, so a known name
        // inside a longer word also counts.
        List<String> named = new ArrayList<>();
        if (description == null || description.isBlank() || context == null) {
            return named;
        }
        String lower = description.toLowerCase(Locale.ROOT);
        for (AgentContext.TableSchema schema : context.getKnownTableSchemas().values()) {
            String name = schema.getTableName();
            if (name != null && lower.contains(name.toLowerCase(Locale.ROOT))) {
                named.add(name);
            }
        }
        return named;
    }

    private AgentContext.TableSchema schemaOf(AgentContext context, String table) {
        if (context == null || table == null) {
            return null;
        }
        // The exact name is tried first; e.g. proj.orders falls back to orders only when
        // proj.orders itself is unknown.
        AgentContext.TableSchema schema = context.getTableSchema(table);
        if (schema == null && table.contains(".")) {
            // Project-qualified names are also looked up by their bare table name.
            schema = context.getTableSchema(table.substring(table.lastIndexOf('.') + 1));
        }
        return schema;
    }

    /**
     * The first column of the left table that the right table also has, ignoring case.
     */
    private String commonColumn(AgentContext.TableSchema left, AgentContext.TableSchema right) {
        if (left == null || right == null || left.getColumns() == null || right.getColumns() == null) {
            return null;
        }
        // Order follows the left table's column map: with left (id, user_id) and right (user_id,
        // id) the result is id, spelled as in the left table.
        for (String column : left.getColumns().keySet()) {
            for (String candidate : right.getColumns().keySet()) {
                if (column.equalsIgnoreCase(candidate)) {
                    return column;
                }
            }
        }
        return null;
    }
}
