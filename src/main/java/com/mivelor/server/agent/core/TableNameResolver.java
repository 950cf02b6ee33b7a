/*
 * Parses a dotted, user-typed table name into an immutable project/schema/table triple, then turns
 * that triple into an array for ODPS calls. resolve picks a branch by the number of dot-separated
 * parts and sends two-part names to resolveTwoParts. Any reference whose schema position holds
 * information_schema, in any case, is redirected to the SYSTEM_CATALOG project with the schema
 * spelled in upper case. toOdpsParams is the second step and fills a missing project from the
 * given Odps client's default project.
 */
package com.mivelor.server.agent.core;

import com.aliyun.odps.Odps;

import java.util.Objects;

/**
 * 表名解析器
 *
 * 用于智能识别和解析用户输入的表名，支持自动识别 information_schema 等特殊情况
 */
public class TableNameResolver {

    /**
     * 元数据虚拟项目名称
     */
    public static final String INFORMATION_SCHEMA_PROJECT = "SYSTEM_CATALOG";

    /**
     * 解析后的表引用
     */
    public static final class TableReference {
        private final String project;   // 项目名（可为 null 表示使用默认项目）
        private final String schema;    // Schema 名（可为 null）
        private final String table;     // 表名

        /**
         * Only table is required. A null project is left for toOdpsParams to replace with the
         * client default, and a null schema stays null.
         */
        public TableReference(String project, String schema, String table) {
            this.project = project;
            this.schema = schema;
            this.table = Objects.requireNonNull(table, "table cannot be null");
        }

        public String getProject() {
            return project;
        }

        public String getSchema() {
            return schema;
        }

        public String getTable() {
            return table;
        }

        public boolean hasSchema() {
            return schema != null && !schema.isEmpty();
        }

        public boolean hasProject() {
            return project != null && !project.isEmpty();
        }

        /**
         * Null parts are skipped, so (null, "ods", "t") gives "ods.t" and (p, null, t) gives
         * "p.t".
         */
        public String getFullName() {
            StringBuilder sb = new StringBuilder();
            if (project != null) {
                sb.append(project).append(".");
            }
            if (schema != null) {
                sb.append(schema).append(".");
            }
            sb.append(table);
            return sb.toString();
        }

        @Override
        public String toString() {
            return String.format("TableReference{project='%s', schema='%s', table='%s'}",
                project, schema, table);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TableReference that = (TableReference) o;
            return Objects.equals(project, that.project) &&
                   Objects.equals(schema, that.schema) &&
                   Objects.equals(table, that.table);
        }

        @Override
        public int hashCode() {
            return Objects.hash(project, schema, table);
        }
    }

    /**
     * 根据用户输入的表名智能识别 schema
     *
     * 支持的格式：
     * 1. "table" - 使用默认项目和 schema
     * 2. "schema.table" - 指定 schema，使用默认项目
     * 3. "project.schema.table" - 完整格式
     * 4. "information_schema.xxx" - 自动识别为 information_schema
     *
     * @param input 用户输入的表名
     * @param defaultProject 默认项目名
     * @return 解析后的表引用
     */
    public static TableReference resolve(String input, String defaultProject) {
        // Blank input is rejected up front. A null defaultProject is allowed and becomes a null
        // project in the result.
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("Table name cannot be null or blank");
        }

        String trimmed = input.trim();

        // 按点分隔符拆分
        String[] parts = trimmed.split("\\.");

        return switch (parts.length) {
            case 1 -> {
                // 只有表名: "table"
                yield new TableReference(defaultProject, null, parts[0]);
            }

            case 2 -> {
                // 可能是 "schema.table" 或 "project.table"
                yield resolveTwoParts(parts, defaultProject);
            }

            // The typed project is discarded when the middle part is information_schema, so
            // "p.information_schema.tables" yields (SYSTEM_CATALOG, INFORMATION_SCHEMA, tables).
            case 3 -> {
                // 完整格式: "project.schema.table"
                String schema = parts[1];

                // 检查 schema 是否为 information_schema
                if (isInformationSchema(schema)) {
                    yield new TableReference(
                        INFORMATION_SCHEMA_PROJECT,
                        "INFORMATION_SCHEMA",
                        parts[2]
                    );
                }
                yield new TableReference(parts[0], parts[1], parts[2]);
            }

            // For four or more parts only the last three are kept, so "a.b.c.d" yields (b, c, d)
            // and the leading parts are dropped. As in the three-part case, the information_schema
            // check looks at the second-to-last part.
            default -> {
                // 更复杂的情况，尝试识别 information_schema
                int len = parts.length;
                String lastSchema = parts[len - 2];
                if (isInformationSchema(lastSchema)) {
                    yield new TableReference(
                        INFORMATION_SCHEMA_PROJECT,
                        "INFORMATION_SCHEMA",
                        parts[len - 1]
                    );
                }
                // 取最后三部分作为项目、schema 和表名
                yield new TableReference(parts[len - 3], parts[len - 2], parts[len - 1]);
            }
        };
    }

    /**
     * 解析两部分表名
     */
    private static TableReference resolveTwoParts(String[] parts, String defaultProject) {
        // Checks run in order and the first match wins: information_schema, then the schema-name
        // heuristic, then a case-insensitive match against defaultProject, then the schema.table
        // fallback. Because the heuristic runs before the project check, with defaultProject
        // "public" the input "public.t" is read as schema public. With defaultProject "sales",
        // "SALES.orders" gives ("SALES", null, "orders") in the typed case, while "ods.orders"
        // gives ("sales", "ods", "orders").
        String first = parts[0];
        String second = parts[1];

        // 检查是否为 information_schema
        if (isInformationSchema(first)) {
            // information_schema.table
            return new TableReference(
                INFORMATION_SCHEMA_PROJECT,
                "INFORMATION_SCHEMA",
                second
            );
        }

        // 检查是否像 schema 名称
        if (looksLikeSchemaName(first)) {
            // schema.table
            return new TableReference(defaultProject, first, second);
        }

        // 检查是否为项目名（与 defaultProject 匹配）
        if (defaultProject != null && first.equalsIgnoreCase(defaultProject)) {
            // project.table
            return new TableReference(first, null, second);
        }

        // 默认：假设是 schema.table
        return new TableReference(defaultProject, first, second);
    }

    /**
     * 判断是否看起来像 schema 名称
     */
    private static boolean looksLikeSchemaName(String name) {
        // Matches default, public and information_schema, plus any name ending in _schema or
        // starting with schema_, ignoring case. For example, "Sales_Schema" matches but "sales"
        // does not.
        if (name == null) return false;

        String lower = name.toLowerCase();
        return lower.equals("default") ||
               lower.equals("public") ||
               lower.equals("information_schema") ||
               lower.endsWith("_schema") ||
               lower.startsWith("schema_");
    }

    /**
     * 检查是否为 information_schema
     *
     * @param schema Schema 名称
     * @return 如果是 information_schema 返回 true
     */
    public static boolean isInformationSchema(String schema) {
        if (schema == null) {
            return false;
        }
        // Surrounding whitespace and case are ignored, so " Information_Schema " counts.
        return "INFORMATION_SCHEMA".equalsIgnoreCase(schema.trim());
    }

    /**
     * 解析后的表名参数（String[] 格式）
     */
    public static String[] toOdpsParams(TableReference ref, Odps odps) {
        // An empty project string is treated like null and replaced by the client's default
        // project. The schema is passed on unchanged and may be null.
        String project = ref.hasProject() ? ref.getProject() : odps.getDefaultProject();
        String schema = ref.getSchema();
        String table = ref.getTable();

        return new String[]{project, schema, table};
    }
}
