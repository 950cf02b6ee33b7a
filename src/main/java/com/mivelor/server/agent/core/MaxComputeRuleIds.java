/*
 * Holds the string keys that other code uses to look up MaxCompute rule records and ODPS
 * error-code records loaded by MaxComputeRuleLoader. The rule IDs have a lowercase, dot-separated
 * mc.<group>.<name> shape, and findRuleById matches them against each record's ruleId.
 * findErrorCodeRule matches the ODPS values against the errorCode field instead. Both lookups use
 * exact String.equals, so a constant works only while its text matches the JSON character for
 * character, including case and underscores. The class has no state or behaviour, only static
 * final String values.
 */
package com.mivelor.server.agent.core;

/**
 * MaxCompute 规则 ID 常量集中定义
 * 与 rules.json 中的 ruleId 一致
 */
public final class MaxComputeRuleIds {

    /**
     * The private constructor is the only one, so the class cannot be instantiated; every member
     * is a static constant read through the class name.
     */
    private MaxComputeRuleIds() {}

    // ========== 1. DDL 操作限制 ==========
    public static final String MC_DDL_AUTO_INCREMENT = "mc.ddl.auto_increment";
    /**
     * The group segment after "mc." is part of the key text only. The loader groups rules by each
     * record's own "category" field, not by this segment, so renaming the segment moves no rule
     * between categories.
     */
    public static final String MC_DDL_PRIMARY_KEY = "mc.ddl.primary_key";
    public static final String MC_DDL_FOREIGN_KEY = "mc.ddl.foreign_key";
    public static final String MC_DDL_UNIQUE_CONSTRAINT = "mc.ddl.unique_constraint";
    public static final String MC_DDL_CREATE_INDEX = "mc.ddl.create_index";
    public static final String MC_DDL_ALTER_COLUMN_TYPE = "mc.ddl.alter_column_type";
    public static final String MC_DDL_DEFAULT_VALUE = "mc.ddl.default_value";
    public static final String MC_DDL_TRUNCATE_TABLE = "mc.ddl.truncate_table";
    public static final String MC_DDL_CREATE_TEMPORARY_TABLE = "mc.ddl.create_temporary_table";
    public static final String MC_DDL_PARTITION_MAX_LEVELS = "mc.ddl.partition_max_levels";
    public static final String MC_DDL_COLUMN_NAME_MAX_128 = "mc.ddl.column_name_max_128";
    public static final String MC_DDL_MAX_COLUMNS_1200 = "mc.ddl.max_columns_1200";

    // ========== 2. MySQL 方言转换 ==========
    public static final String MC_DIALECT_MYSQL_BACKTICK_QUOTE = "mc.dialect.mysql_backtick_quote";
    /**
     * Dialect IDs for MySQL, PostgreSQL, Spark/Hive and standard output all share the
     * "mc.dialect." prefix; only the last segment tells them apart.
     */
    public static final String MC_DIALECT_MYSQL_LIMIT_COMMA = "mc.dialect.mysql_limit_comma";
    public static final String MC_DIALECT_MYSQL_ON_DUPLICATE_KEY = "mc.dialect.mysql_on_duplicate_key";
    public static final String MC_DIALECT_MYSQL_REPLACE_INTO = "mc.dialect.mysql_replace_into";
    public static final String MC_DIALECT_MYSQL_IF_FUNCTION = "mc.dialect.mysql_if_function";

    // ========== 3. PostgreSQL 方言转换 ==========
    public static final String MC_DIALECT_PG_SIMILAR_TO = "mc.dialect.pg_similar_to";
    /**
     * findRuleById returns the first record with a matching ruleId in load order, so a ruleId that
     * appears twice in the rule files hides its later copies from lookups by these constants.
     */
    public static final String MC_DIALECT_PG_ARRAY_AGG = "mc.dialect.pg_array_agg";
    public static final String MC_DIALECT_PG_STRING_AGG = "mc.dialect.pg_string_agg";
    public static final String MC_DIALECT_PG_GENERATE_SERIES = "mc.dialect.pg_generate_series";
    public static final String MC_DIALECT_PG_LATERAL_JOIN = "mc.dialect.pg_lateral_join";

    // ========== 4. Spark/Hive 方言转换 ==========
    public static final String MC_DIALECT_SPARK_COLLECT_LIST = "mc.dialect.spark_collect_list";
    /**
     * MC_DIALECT_HIVE_LATERAL_VIEW and MC_DQL_LATERAL_VIEW hold different strings, so they point
     * at two separate rule records rather than one shared rule.
     */
    public static final String MC_DIALECT_SPARK_EXPLODE = "mc.dialect.spark_explode";
    public static final String MC_DIALECT_HIVE_LATERAL_VIEW = "mc.dialect.hive_lateral_view";

    // ========== 5. 标准 SQL 输出映射 ==========
    public static final String MC_DIALECT_STANDARD_BOOLEAN_LITERAL = "mc.dialect.standard_boolean_literal";
    /**
     * MC_DIALECT_MYSQL_DATE_FORMAT_PATTERNS uses the dialect segment while MC_FUNC_DATE_FORMAT
     * uses the func segment; the two keys are looked up independently.
     */
    public static final String MC_DIALECT_MYSQL_DATE_FORMAT_PATTERNS = "mc.dialect.mysql_date_format_patterns";
    public static final String MC_DIALECT_STANDARD_INFORMATION_SCHEMA = "mc.dialect.standard_information_schema";

    // ========== 5. 标准 SQL 输出映射（续） ==========
    public static final String MC_DIALECT_MYSQL_GROUP_CONCAT = "mc.dialect.mysql_group_concat";
    /**
     * This block repeats the section number of the block above. Grouping in this class has no
     * effect on lookups; only each value's text matters.
     */
    public static final String MC_DIALECT_MYSQL_AUTO_COMMIT = "mc.dialect.mysql_auto_commit";

    // ========== 6. DML 操作限制 ==========
    public static final String MC_DML_INSERT_VALUES_LIMIT = "mc.dml.insert_values_limit";
    /**
     * Digits at the end of some IDs, such as the trailing 256 here, are plain characters of the
     * key; no code in this class or the loader reads a number out of them.
     */
    public static final String MC_DML_INSERT_OVERWRITE = "mc.dml.insert_overwrite";
    public static final String MC_DML_UPDATE_DELETE_TRANSACTIONAL = "mc.dml.update_delete_transactional";
    public static final String MC_DML_MERGE_INTO_SYNTAX = "mc.dml.merge_into_syntax";
    public static final String MC_DML_VIEW_NOT_WRITABLE = "mc.dml.view_not_writable";
    public static final String MC_DML_MULTI_INSERT_MAX_256 = "mc.dml.multi_insert_max_256";

    // ========== 7. DQL 与 JOIN/子查询限制 ==========
    public static final String MC_DQL_ALIAS_SINGLE_QUOTE = "mc.dql.alias_single_quote";
    /**
     * Like every value here, these IDs must match the rule files exactly. A single-character
     * difference makes findRuleById return an empty Optional rather than throw.
     */
    public static final String MC_DQL_NATURAL_JOIN = "mc.dql.natural_join";
    public static final String MC_DQL_USING_JOIN = "mc.dql.using_join";
    public static final String MC_DQL_CROSS_JOIN_NO_MAPJOIN = "mc.dql.cross_join_no_mapjoin";
    public static final String MC_DQL_LIMIT_OFFSET = "mc.dql.limit_offset";
    public static final String MC_DQL_ILIKE = "mc.dql.ilike";
    public static final String MC_DQL_DISTINCT_ON = "mc.dql.distinct_on";
    public static final String MC_DQL_PG_TYPE_CAST = "mc.dql.pg_type_cast";
    public static final String MC_DQL_QUALIFY = "mc.dql.qualify";

    // ========== 7. DQL 与 JOIN/子查询限制（续） ==========
    public static final String MC_DQL_GROUPBY_NON_AGG = "mc.dql.groupby_non_agg";
    /**
     * This second DQL block shares the prefix "mc.dql." with the first, so moving a constant
     * between the two blocks changes nothing at runtime.
     */
    public static final String MC_DQL_SEMI_JOIN = "mc.dql.semi_join";
    public static final String MC_DQL_MAPJOIN_HINT = "mc.dql.mapjoin_hint";
    public static final String MC_DQL_SKEWJOIN_HINT = "mc.dql.skewjoin_hint";
    public static final String MC_DQL_LATERAL_VIEW = "mc.dql.lateral_view";
    public static final String MC_DQL_WINDOW_KEYWORD = "mc.dql.window_keyword";
    public static final String MC_DQL_TABLESAMPLE = "mc.dql.tablesample";
    public static final String MC_DQL_PIVOT_UNPIVOT = "mc.dql.pivot_unpivot";
    public static final String MC_DQL_CTE_RECURSIVE = "mc.dql.cte_recursive";

    // ========== 8. 关键硬限制 ==========
    public static final String MC_LIMIT_SQL_LENGTH_2MB = "mc.limit.sql_length_2mb";
    /**
     * These are compile-time constants, which Java inlines into every class that reads them.
     * Changing a value therefore needs those classes recompiled, or they keep the old text.
     */
    public static final String MC_LIMIT_SELECT_OUTPUT_10000 = "mc.limit.select_output_10000";
    public static final String MC_LIMIT_UNION_ALL_MAX_256 = "mc.limit.union_all_max_256";
    public static final String MC_LIMIT_MAPJOIN_MAX_128_TABLES = "mc.limit.mapjoin_max_128_tables";
    public static final String MC_LIMIT_MAPJOIN_MEMORY_512MB = "mc.limit.mapjoin_memory_512mb";
    public static final String MC_LIMIT_IN_PARAMS_1024 = "mc.limit.in_params_1024";
    public static final String MC_LIMIT_PARTITION_QUERY_MAX_10000 = "mc.limit.partition_query_max_10000";
    public static final String MC_LIMIT_PARTITION_SUBQUERY_1000 = "mc.limit.partition_subquery_1000";
    public static final String MC_LIMIT_EXECUTION_PLAN_1MB = "mc.limit.execution_plan_1mb";
    public static final String MC_LIMIT_MAX_JOB_TIME_72H = "mc.limit.max_job_time_72h";
    public static final String MC_LIMIT_CELL_MAX_8MB = "mc.limit.cell_max_8mb";
    public static final String MC_LIMIT_PARTITION_MAX_60000 = "mc.limit.partition_max_60000";

    // ========== 9. 内置函数替换 ==========
    public static final String MC_FUNC_NOW_TO_GETDATE = "mc.func.now_to_getdate";
    /**
     * MC_FUNC_GROUP_CONCAT and MC_DIALECT_MYSQL_GROUP_CONCAT differ in their group segment, so
     * they name two distinct records even though their last segments overlap.
     */
    public static final String MC_FUNC_CURDATE_TO_GETDATE = "mc.func.curdate_to_getdate";
    public static final String MC_FUNC_IFNULL_TO_NVL = "mc.func.ifnull_to_nvl";
    public static final String MC_FUNC_ISNULL_TO_NVL = "mc.func.isnull_to_nvl";
    public static final String MC_FUNC_DATE_FORMAT = "mc.func.date_format";
    public static final String MC_FUNC_STR_TO_DATE = "mc.func.str_to_date";
    public static final String MC_FUNC_DATE_SUB = "mc.func.date_sub";
    public static final String MC_FUNC_DATE_ADD_MYSQL = "mc.func.date_add_mysql";
    public static final String MC_FUNC_DATEDIFF_SYNTAX = "mc.func.datediff_syntax";
    public static final String MC_FUNC_DATE_TRUNC = "mc.func.date_trunc";
    public static final String MC_FUNC_JSON_EXTRACT = "mc.func.json_extract";
    public static final String MC_FUNC_JSON_ARROW = "mc.func.json_arrow";
    public static final String MC_FUNC_SUBSTRING_FROM_FOR = "mc.func.substring_from_for";
    public static final String MC_FUNC_GROUP_CONCAT = "mc.func.group_concat";

    // ========== 9. 内置函数替换（续） ==========
    public static final String MC_FUNC_PERCENTILE_BIGINT = "mc.func.percentile_bigint";
    /**
     * Function-replacement IDs all start with "mc.func."; any new constant here needs a record
     * with the same ruleId in a non-error-code rule file to be found.
     */
    public static final String MC_FUNC_CONCAT_PIPE = "mc.func.concat_pipe";
    public static final String MC_FUNC_EXTRACT = "mc.func.extract";
    public static final String MC_FUNC_CURRENT_TIMESTAMP = "mc.func.current_timestamp";
    public static final String MC_FUNC_INTERVAL_SYNTAX = "mc.func.interval_syntax";
    public static final String MC_FUNC_FORMAT_PATTERN = "mc.func.format_pattern";

    // ========== 10. 数据类型映射 ==========
    public static final String MC_TYPE_INT_TO_BIGINT = "mc.type.int_to_bigint";
    /**
     * Type-mapping IDs use the "mc.type." segment and are resolved the same way as every other
     * ruleId, through findRuleById over the general rule list.
     */
    public static final String MC_TYPE_FLOAT_TO_DOUBLE = "mc.type.float_to_double";
    public static final String MC_TYPE_VARCHAR_TO_STRING = "mc.type.varchar_to_string";
    public static final String MC_TYPE_TINYINT_NEEDS_ODPS2 = "mc.type.tinyint_needs_odps2";
    public static final String MC_TYPE_DATETIME_FORMAT = "mc.type.datetime_format";

    // ========== 10. 数据类型映射（续） ==========
    public static final String MC_TYPE_BOOLEAN_NO_ARITHMETIC = "mc.type.boolean_no_arithmetic";
    public static final String MC_TYPE_INTEGER_DIVISION = "mc.type.integer_division";

    // ========== ODPS 错误码（对应 error-codes.rules.json 中的 errorCode） ==========
    public static final String ODPS_0010000 = "ODPS-0010000";
    /**
     * The ODPS values have a different shape from the rule IDs, "ODPS-" plus digits. The loader
     * keeps their records in a separate list, so only findErrorCodeRule can find them;
     * findRuleById never can.
     */
    public static final String ODPS_0110042 = "ODPS-0110042";
    public static final String ODPS_0110061 = "ODPS-0110061";
    public static final String ODPS_0121096 = "ODPS-0121096";
    public static final String ODPS_0123031 = "ODPS-0123031";
    public static final String ODPS_0123091 = "ODPS-0123091";
    public static final String ODPS_0123144 = "ODPS-0123144";
    public static final String ODPS_0130013 = "ODPS-0130013";
    public static final String ODPS_0130071 = "ODPS-0130071";
    public static final String ODPS_0130241 = "ODPS-0130241";
    public static final String ODPS_0130252 = "ODPS-0130252";
    public static final String ODPS_0420095 = "ODPS-0420095";
    public static final String ODPS_1850001 = "ODPS-1850001";
}
