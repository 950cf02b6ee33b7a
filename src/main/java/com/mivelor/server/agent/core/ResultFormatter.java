/*
 * Turns tool result maps into five kinds of output: markdown text for a chat transcript (format),
 * short summaries and size-budgeted plain text for a language model's context (summarizeForLLM,
 * formatForLLM), structured AgentDisplay cards for a UI (formatDisplay), and short UI captions
 * (formatSummary). Each entry point first handles a null result and a success flag of
 * Boolean.FALSE before it picks a branch. Most branches are chosen by tool name, but formatForLLM
 * chooses by which keys the map holds. All methods are static and share only a Jackson mapper and
 * small helpers that normalize loosely typed map values, so calls need no particular order.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.dto.AgentDisplay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具结果格式化器
 * 将原始的 JSON 数据格式化为人类可读的表格/列表/文本
 */
public class ResultFormatter {

    /**
     * Shared Jackson mapper, used only by the last-resort JSON branch of formatForLLMInternal.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /** 工具返回结果最大字符数 */
    private static final int MAX_RESULT_CHARS = 8000;

    /**
     * 格式化工具执行结果
     *
     * @param toolName 工具名称
     * @param result   工具返回结果
     * @return 格式化后的字符串
     */
    public static String format(String toolName, Map<String, Object> result) {
        // A null map yields the fixed "no result" text instead of an exception, so callers may
        // pass whatever a tool returned without checking it first.
        if (result == null) {
            return "无结果";
        }

        // 检查是否是错误
        Boolean success = (Boolean) result.get("success");
        // Only an explicit Boolean.FALSE counts as failure, and a missing success key falls
        // through to normal formatting. Because of the cast, a success value that is not a Boolean
        // throws ClassCastException.
        if (Boolean.FALSE.equals(success)) {
            Object errorObj = result.get("error");
            String error;
            // Tools report errors in two shapes. In one, error is a Boolean flag and the text is
            // in errorMessage, or failing that in sqlFixSuggestion. In the other, error holds the
            // text itself. For example, {success:false, error:true, sqlFixSuggestion:"add a
            // partition filter"} yields the failure prefix followed by that suggestion.
            if (errorObj instanceof Boolean) {
                error = (String) result.get("errorMessage");
                if (error == null) {
                    error = (String) result.get("sqlFixSuggestion");
                }
            } else {
                error = errorObj != null ? errorObj.toString() : null;
            }
            return "❌ 执行失败: " + (error != null ? error : "未知错误");
        }

        // Dispatches on the exact tool name. A switch on a null String throws
        // NullPointerException, so toolName must not be null here. Names without a dedicated
        // formatter go to formatDefault, which is also the fallback inside each formatter when the
        // expected key holds the wrong type.
        return switch (toolName) {
            case "listTables" -> formatTableList(result);
            case "listProjects" -> formatProjectList(result);
            case "getTableSchema" -> formatSchema(result);
            case "getMultiTableSchema" -> formatMultiSchema(result);
            case "getTablePartitions" -> formatPartitions(result);
            case "getTableStatistics" -> formatStatistics(result);
            case "executeQuery" -> formatQueryResult(result);
            case "searchSqlKnowledge" -> formatSnippetSearchResult(result);
            case "finish" -> formatFinishResult(result);
            default -> formatDefault(result);
        };
    }

    /**
     * 格式化表列表
     */
    private static String formatTableList(Map<String, Object> result) {
        // Falls back to formatDefault when tables is absent or not a List, so an unexpected
        // payload still renders as message, result, data or the raw map.
        Object tablesObj = result.get("tables");
        if (!(tablesObj instanceof List)) {
            return formatDefault(result);
        }

        List<Map<String, Object>> tables = (List<Map<String, Object>>) tablesObj;
        if (tables.isEmpty()) {
            return "📭 当前项目中没有表";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## 表列表\n\n");

        for (Map<String, Object> table : tables) {
            String name = (String) table.get("name");
            String comment = (String) table.get("comment");
            String type = (String) table.get("type");

            // Each table becomes a bold markdown bullet. A null name prints as the text null,
            // because that is what StringBuilder.append does with a null String.
            sb.append("- **").append(name).append("**");

            // Plain TABLE entries carry no tag, and any other type is shown in brackets after the
            // name, e.g. "- **orders** [VIEW] - daily orders".
            if (type != null && !"TABLE".equals(type)) {
                sb.append(" [").append(type).append("]");
            }

            if (comment != null && !comment.isEmpty()) {
                sb.append(" - ").append(comment);
            }
            sb.append("\n");
        }

        // The trailing count is the list size, so entries whose name was null are included.
        sb.append("\n共 ").append(tables.size()).append(" 张表");
        return sb.toString();
    }

    /**
     * 格式化项目列表
     */
    private static String formatProjectList(Map<String, Object> result) {
        // Same pattern as the table list: a non-List falls back to formatDefault, an empty list
        // returns a fixed notice, and otherwise each project is a bold bullet with its optional
        // comment, followed by a total count.
        Object projectsObj = result.get("projects");
        if (!(projectsObj instanceof List)) {
            return formatDefault(result);
        }

        List<Map<String, Object>> projects = (List<Map<String, Object>>) projectsObj;
        if (projects.isEmpty()) {
            return "📭 没有可用的项目";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## 项目列表\n\n");

        for (Map<String, Object> project : projects) {
            String name = (String) project.get("name");
            String comment = (String) project.get("comment");

            sb.append("- **").append(name).append("**");

            if (comment != null && !comment.isEmpty()) {
                sb.append(" - ").append(comment);
            }
            sb.append("\n");
        }

        sb.append("\n共 ").append(projects.size()).append(" 个项目");
        return sb.toString();
    }

    /**
     * 格式化表结构
     */
    private static String formatSchema(Map<String, Object> result) {
        String tableName = (String) result.get("table");
        Object columnsObj = result.get("columns");
        Object partColsObj = result.get("partitionColumns");
        // Cast to Boolean, so isPartitioned must be a Boolean or absent.
        Boolean isPartitioned = (Boolean) result.get("isPartitioned");

        if (!(columnsObj instanceof List)) {
            return formatDefault(result);
        }

        List<Map<String, Object>> columns = (List<Map<String, Object>>) columnsObj;
        // A missing or non-List partitionColumns is treated as empty, so the partition section
        // below is skipped instead of failing.
        List<Map<String, Object>> partitionColumns = partColsObj instanceof List ? (List<Map<String, Object>>) partColsObj : List.of();

        // The "no column info" notice appears only when both lists are empty. With only partition
        // columns, the regular-column table is still emitted with just its header row.
        if (columns.isEmpty() && partitionColumns.isEmpty()) {
            return "📭 表 " + tableName + " 没有列信息";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## 表结构: ").append(tableName).append("\n\n");
        if (Boolean.TRUE.equals(isPartitioned)) {
            sb.append("> 📁 分区表\n\n");
        }

        // 普通列
        sb.append("| 列名 | 类型 | 注释 |\n");
        sb.append("|------|------|------|\n");
        // Null name, type or comment fields become empty cells, so every row keeps three
        // pipe-delimited cells and the markdown table stays well formed.
        for (Map<String, Object> col : columns) {
            String name = (String) col.get("name");
            String type = (String) col.get("type");
            String comment = (String) col.get("comment");
            sb.append("| ").append(name != null ? name : "");
            sb.append(" | ").append(type != null ? type : "");
            sb.append(" | ").append(comment != null ? comment : "");
            sb.append(" |\n");
        }

        // 分区列
        if (!partitionColumns.isEmpty()) {
            // Partition columns get their own two-column table because no comment is read for
            // them.
            sb.append("\n### 分区列\n\n");
            sb.append("| 列名 | 类型 |\n");
            sb.append("|------|------|\n");
            for (Map<String, Object> col : partitionColumns) {
                String name = (String) col.get("name");
                String type = (String) col.get("type");
                sb.append("| ").append(name != null ? name : "");
                sb.append(" | ").append(type != null ? type : "");
                sb.append(" |\n");
            }
        }

        return sb.toString();
    }

    /**
     * 格式化批量表结构
     */
    private static String formatMultiSchema(Map<String, Object> result) {
        Object schemasObj = result.get("schemas");
        if (!(schemasObj instanceof Map)) {
            return formatDefault(result);
        }

        Map<String, Object> schemas = (Map<String, Object>) schemasObj;
        // A tableCount supplied by the tool takes precedence over schemas.size() in the heading.
        // When present, it must be an Integer because of the cast.
        Integer tableCount = (Integer) result.get("tableCount");

        StringBuilder sb = new StringBuilder();
        sb.append("## 批量表结构 (")
          .append(tableCount != null ? tableCount : schemas.size())
          .append(" 张表)\n\n");

        for (Map.Entry<String, Object> entry : schemas.entrySet()) {
            String tableName = entry.getKey();
            // Entries whose value is not a Map are skipped without a heading, although the
            // schemas.size() fallback in the heading still counts them.
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            Map<String, Object> schema = (Map<String, Object>) entry.getValue();

            Object columnsObj = schema.get("columns");
            Object partColsObj = schema.get("partitionColumns");

            sb.append("### ").append(tableName).append("\n");

            // A schema without a columns List still gets its heading and partition line, but no
            // column table.
            if (columnsObj instanceof List) {
                List<Map<String, Object>> columns = (List<Map<String, Object>>) columnsObj;

                // 普通列
                sb.append("| 列名 | 类型 | 注释 |\n");
                sb.append("|------|------|------|\n");
                for (Map<String, Object> col : columns) {
                    sb.append("| ").append(col.get("name") != null ? col.get("name") : "");
                    sb.append(" | ").append(col.get("type") != null ? col.get("type") : "");
                    sb.append(" | ").append(col.get("comment") != null ? col.get("comment") : "");
                    sb.append(" |\n");
                }
            }

            // Partition columns are summarized as a comma-separated name list instead of a table,
            // e.g. 分区列: ds, hh.
            if (partColsObj instanceof List && !((List<?>) partColsObj).isEmpty()) {
                List<Map<String, Object>> partCols = (List<Map<String, Object>>) partColsObj;
                sb.append("分区列: ");
                for (int i = 0; i < partCols.size(); i++) {
                    sb.append(partCols.get(i).get("name"));
                    if (i < partCols.size() - 1) {
                        sb.append(", ");
                    }
                }
                sb.append("\n");
            }

            sb.append("\n");
        }

        Object failedObj = result.get("failedTables");
        // Failed tables are appended through the list's toString, e.g. [t1, t2], and only when the
        // list is non-empty.
        if (failedObj instanceof List && !((List<?>) failedObj).isEmpty()) {
            sb.append("⚠️ 失败: ").append(failedObj).append("\n");
        }

        return sb.toString();
    }

    /**
     * 格式化查询结果
     */
    private static String formatQueryResult(Map<String, Object> result) {
        String type = (String) result.get("type");
        String sqlType = (String) result.get("sqlType");
        // When present, rowCount must be an Integer and duration a Long. Any other numeric type
        // throws ClassCastException at these casts.
        Integer rowCount = (Integer) result.get("rowCount");
        Long duration = (Long) result.get("duration");
        String logviewUrl = (String) result.get("logviewUrl");
        
        StringBuilder sb = new StringBuilder();

        // query_result 类型的查询
        if ("query_result".equals(type)) {
            // For query_result the rows themselves are left out. Only the count, the elapsed
            // milliseconds and a note that the data appears in a separate table are emitted, e.g.
            // 返回 **42** 行数据，耗时 350ms.
            sb.append("## 查询结果\n\n");
            if (rowCount != null) {
                sb.append("✅ 返回 **").append(rowCount).append("** 行数据");
            }
            if (duration != null) {
                sb.append("，耗时 ").append(duration).append("ms");
            }
            // 不打印具体数据，数据会在独立的区块展示
            sb.append("\n\n数据已在表格中展示。");
            
        } else if ("DESC".equals(type)) {
            // DESC results report rowCount as a number of columns and omit the duration.
            sb.append("## 表结构\n\n");
            if (rowCount != null) {
                sb.append("共 ").append(rowCount).append(" 列");
            }
            
        } else {
            // 其他类型
            sb.append("## 查询结果\n\n");
            // Any other type, including a missing one, gets the same header and count line as
            // query_result, but without the separate-table note.
            if (rowCount != null) {
                sb.append("✅ 返回 **").append(rowCount).append("** 行数据");
            }
            if (duration != null) {
                sb.append("，耗时 ").append(duration).append("ms");
            }
        }
        
        // An empty URL string is treated like a missing one, so no link with an empty target is
        // rendered.
        if (logviewUrl != null && !logviewUrl.isEmpty()) {
            sb.append("\n\n[查看 LogView](").append(logviewUrl).append(")");
        }
        
        return sb.toString();
    }

    /**
     * 格式化结束结果
     */
    private static String formatFinishResult(Map<String, Object> result) {
        // message takes precedence over result, and when both are absent the default completion
        // text is returned.
        Object message = result.get("message");
        if (message == null) {
            message = result.get("result");
        }
        return message != null ? message.toString() : "✅ 任务完成";
    }

    /**
     * 格式化分区列表
     */
    private static String formatPartitions(Map<String, Object> result) {
        Object partitionsObj = result.get("partitions");
        String table = (String) result.get("table");
        // The pattern binds partitions only when the value is a List; otherwise formatDefault
        // handles the map.
        if (!(partitionsObj instanceof List<?> partitions)) {
            return formatDefault(result);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## 分区信息");
        if (table != null && !table.isBlank()) {
            sb.append(": ").append(table);
        }
        sb.append("\n\n");

        if (partitions.isEmpty()) {
            sb.append("未找到可用分区。");
            return sb.toString();
        }

        sb.append("共 ").append(partitions.size()).append(" 个分区");
        // At most 20 partitions are listed. With 35 partitions, the header says 35, twenty spec
        // lines follow, and a "- ..." line stands for the rest.
        int previewCount = Math.min(partitions.size(), 20);
        for (int i = 0; i < previewCount; i++) {
            Object partition = partitions.get(i);
            // Entries that are not maps, or that have no spec, are skipped silently, but they
            // still count in the header and in previewCount.
            if (partition instanceof Map<?, ?> partitionMap) {
                Object spec = partitionMap.get("spec");
                if (spec != null) {
                    sb.append("\n- ").append(spec);
                }
            }
        }
        if (partitions.size() > previewCount) {
            sb.append("\n- ...");
        }
        return sb.toString();
    }

    /**
     * Builds a markdown report of table metadata in three blocks: basic info, storage statistics,
     * and a type-specific block chosen from tableType. Each optional field is printed only when it
     * is non-null and its string form is non-blank, so an absent field leaves no empty bullet.
     */
    private static String formatStatistics(Map<String, Object> result) {
        String table = (String) result.get("table");

        StringBuilder sb = new StringBuilder();
        sb.append("## 表统计信息");
        if (table != null && !table.isBlank()) {
            sb.append(": ").append(table);
        }
        sb.append("\n\n");

        // 基本信息
        sb.append("**基本信息:**\n");
        Object owner = result.get("owner");
        if (owner != null && !stringValue(owner).isBlank()) {
            sb.append("- 所有者: ").append(owner).append("\n");
        }
        Object tableType = result.get("tableType");
        if (tableType != null && !stringValue(tableType).isBlank()) {
            // The raw type is translated through formatTableType for display, while the raw value
            // is kept for the type checks further down.
            sb.append("- 表类型: ").append(formatTableType(stringValue(tableType))).append("\n");
        }
        Object comment = result.get("comment");
        if (comment != null && !stringValue(comment).isBlank()) {
            sb.append("- 表注释: ").append(comment).append("\n");
        }
        Object createdTime = result.get("createdTime");
        if (createdTime != null && !stringValue(createdTime).isBlank()) {
            sb.append("- 创建时间: ").append(createdTime).append("\n");
        }
        Object lastModifiedTime = result.get("lastModifiedTime");
        if (lastModifiedTime != null && !stringValue(lastModifiedTime).isBlank()) {
            sb.append("- 最后修改时间: ").append(lastModifiedTime).append("\n");
        }
        Object lifecycle = result.get("lifecycle");
        // Lifecycle is shown only for a Number greater than zero. Zero, negative and non-numeric
        // values are treated as unset.
        if (lifecycle instanceof Number && ((Number) lifecycle).longValue() > 0) {
            sb.append("- 生命周期: ").append(((Number) lifecycle).longValue()).append(" 天\n");
        }

        // 存储统计（优先展示逻辑大小）
        sb.append("\n**存储统计:**\n");
        // Only an explicit FALSE in recordCountKnown forces the "unknown" line, and a missing flag
        // trusts recordCount. nonNegativeLong turns a negative or non-Number count into null, so a
        // recordCount of -1 also prints as unknown.
        Boolean recordCountKnown = (Boolean) result.get("recordCountKnown");
        Long recordCount = nonNegativeLong(result.get("recordCount"));
        if (!Boolean.FALSE.equals(recordCountKnown) && recordCount != null) {
            sb.append("- 记录数: ").append(recordCount).append(" 条\n");
        } else {
            sb.append("- 记录数: 未知\n");
        }
        Object sizeReadable = result.get("sizeReadable");
        if (sizeReadable != null && !stringValue(sizeReadable).isBlank()) {
            sb.append("- 逻辑大小: ").append(sizeReadable).append("\n");
        }
        Object physicalSizeReadable = result.get("physicalSizeReadable");
        // Physical size is shown only when its text differs from the logical size. If sizeReadable
        // is absent, stringValue yields an empty string, so any non-blank physical size is shown.
        if (physicalSizeReadable != null && !stringValue(physicalSizeReadable).isBlank()) {
            String physicalStr = stringValue(physicalSizeReadable);
            String logicalStr = stringValue(sizeReadable);
            if (!physicalStr.equals(logicalStr)) {
                sb.append("- 物理大小: ").append(physicalSizeReadable).append("\n");
            }
        }
        Object fileNum = result.get("fileNum");
        if (fileNum instanceof Number && ((Number) fileNum).longValue() > 0) {
            sb.append("- 文件数量: ").append(((Number) fileNum).longValue()).append("\n");
        }

        // 物化视图特有信息
        String tableTypeStr = stringValue(tableType).toUpperCase();
        // Type checks compare both the upper-cased raw value and the Chinese labels that
        // formatTableType produces, so a tool that already returns a localized type still reaches
        // the right block. The materialized-view block appears only when
        // isMaterializedViewOutdated is a non-null Boolean.
        if ("MATERIALIZED_VIEW".equals(tableTypeStr) || "物化视图".equals(stringValue(tableType))) {
            Boolean isMaterializedViewOutdated = (Boolean) result.get("isMaterializedViewOutdated");
            if (isMaterializedViewOutdated != null) {
                sb.append("\n**物化视图状态:**\n");
                sb.append("- 是否过期: ").append(isMaterializedViewOutdated ? "是" : "否").append("\n");
            }
        }

        // 视图特有信息
        if ("VIEW".equals(tableTypeStr) || "VIRTUAL_VIEW".equals(tableTypeStr) || "虚拟视图".equals(stringValue(tableType))) {
            // A view definition longer than 200 characters is cut to its first 200 and marked with
            // an ellipsis inside the sql code fence; shorter definitions are shown whole.
            Object viewText = result.get("viewText");
            if (viewText != null && !stringValue(viewText).isBlank()) {
                sb.append("\n**视图定义:**\n");
                String viewTextStr = stringValue(viewText);
                if (viewTextStr.length() > 200) {
                    sb.append("```sql\n").append(viewTextStr.substring(0, 200)).append("...\n```\n");
                } else {
                    sb.append("```sql\n").append(viewTextStr).append("\n```\n");
                }
            }
        }

        // 外部表特有信息
        if ("EXTERNAL_TABLE".equals(tableTypeStr) || "外部表".equals(stringValue(tableType))) {
            // External tables add their storage location only when one is present. The heading is
            // printed inside the check, so it never appears alone.
            Object location = result.get("location");
            if (location != null && !stringValue(location).isBlank()) {
                sb.append("\n**外部表信息:**\n");
                sb.append("- 存储位置: ").append(location).append("\n");
            }
        }

        // trim drops the trailing newline left by the last bullet.
        return sb.toString().trim();
    }

    /**
     * Maps raw table-type codes to Chinese labels, ignoring case. Blank input counts as an
     * ordinary table, and unknown codes are returned unchanged in their original case. For
     * example, managed_table becomes 普通表, while custom_type stays custom_type.
     */
    private static String formatTableType(String tableType) {
        if (tableType == null || tableType.isBlank()) {
            return "普通表";
        }
        return switch (tableType.toUpperCase()) {
            case "TABLE", "MANAGED_TABLE" -> "普通表";
            case "VIEW", "VIRTUAL_VIEW" -> "虚拟视图";
            case "MATERIALIZED_VIEW" -> "物化视图";
            case "EXTERNAL_TABLE" -> "外部表";
            default -> tableType;
        };
    }

    /**
     * Renders snippet search matches as a numbered list. An absent, non-List or empty matches
     * value returns advice to use the normal schema workflow instead. Non-map entries are skipped
     * without using up a rank number.
     */
    private static String formatSnippetSearchResult(Map<String, Object> result) {
        Object matchesObj = result.get("matches");
        if (!(matchesObj instanceof List<?> matches) || matches.isEmpty()) {
            return "未找到匹配的 SQL 片段，建议走常规 schema 查询流程";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("## SQL 片段搜索结果\n\n");
        int rank = 1;
        for (Object matchObj : matches) {
            if (!(matchObj instanceof Map<?, ?> match)) {
                continue;
            }
            String snippetName = stringValue(match.get("snippetName"));
            // The usage line falls back from usageSummary to description to matchReason and takes
            // the first non-blank trimmed value. When it falls back to matchReason, that text also
            // appears on the match-reason line.
            String usageSummary = firstNonBlankString(match.get("usageSummary"), match.get("description"), match.get("matchReason"));
            // Only the last path segment of filePath is shown as the source.
            String fileName = shortFileName(stringValue(match.get("filePath")));
            String matchReason = stringValue(match.get("matchReason"));
            // A tool-supplied sqlPreview takes precedence. Otherwise the raw sql is collapsed to
            // one line and capped at 180 characters. The normalized fallback is computed even when
            // sqlPreview is present, because arguments are evaluated before the call.
            String sqlPreview = firstNonBlankString(match.get("sqlPreview"), normalizeSqlPreview(stringValue(match.get("sql"))));

            // Unnamed snippets get a placeholder title, and each optional line is indented three
            // spaces under its number.
            sb.append(rank++).append(". ").append(snippetName.isBlank() ? "未命名 SQL 片段" : snippetName).append("\n");
            if (!usageSummary.isBlank()) {
                sb.append("   用途: ").append(usageSummary).append("\n");
            }
            if (!fileName.isBlank()) {
                sb.append("   来源: ").append(fileName).append("\n");
            }
            if (!matchReason.isBlank()) {
                sb.append("   匹配原因: ").append(matchReason).append("\n");
            }
            if (!sqlPreview.isBlank()) {
                sb.append("   SQL 预览: ").append(sqlPreview).append("\n");
            }
            sb.append("\n");
        }
        return sb.toString().trim();
    }

    /**
     * 格式化默认结果
     */
    private static String formatDefault(Map<String, Object> result) {
        // 尝试提取关键字段
        Object message = result.get("message");
        // Tries message, then result, then data, and returns the toString of the first non-null
        // one, so tools that wrap their payload in any of these keys render as plain text.
        if (message != null) {
            return message.toString();
        }

        Object data = result.get("result");
        if (data != null) {
            return data.toString();
        }

        // If none of the three keys is present, the whole map is wrapped in a fence labelled json.
        // The body is Map.toString output such as {a=1}, not serialized JSON.
        Object dataField = result.get("data");
        if (dataField != null) {
            return dataField.toString();
        }

        // 否则打印原始结果
        return "```json\n" + result.toString() + "\n```";
    }

    /**
     * 生成适合 LLM 上下文的摘要
     *
     * @param toolName 工具名称
     * @param result   工具返回结果
     * @return 摘要字符串
     */
    public static String summarizeForLLM(String toolName, Map<String, Object> result) {
        // Delegates to the three-argument overload with 300; that overload's default branch
        // truncates at 300 characters.
        return summarizeForLLM(toolName, result, 300);
    }

    /**
     * 生成适合 LLM 上下文的摘要
     *
     * @param toolName   工具名称
     * @param result     工具返回结果
     * @param maxChars   最大返回字符数（当前未使用，默认摘要固定截断为 300 字符）
     * @return 摘要字符串
     */
    public static String summarizeForLLM(String toolName, Map<String, Object> result, int maxChars) {
        if (result == null) {
            return "无数据";
        }

        // Unlike format, only a String error is used, or errorMessage when error is a Boolean.
        // sqlFixSuggestion is not consulted, and any other error type yields 未知错误.
        Boolean success = (Boolean) result.get("success");
        if (Boolean.FALSE.equals(success)) {
            Object errorObj = result.get("error");
            String errorStr = errorObj instanceof String ? (String) errorObj : null;
            if (errorStr == null && errorObj instanceof Boolean) {
                errorStr = (String) result.get("errorMessage");
            }
            return "失败: " + (errorStr != null ? errorStr : "未知错误");
        }

        // 根据工具类型返回不同的摘要
        if ("listTables".equals(toolName) && result.get("tables") instanceof List) {
            // Each branch needs both the matching tool name and the expected collection type;
            // otherwise control falls to the generic 300-character summary. At most the first ten
            // table names are listed, with an ellipsis when there are more.
            List<Map<String, Object>> tables = (List<Map<String, Object>>) result.get("tables");
            StringBuilder sb = new StringBuilder();
            sb.append("找到 ").append(tables.size()).append(" 张表: ");
            for (int i = 0; i < Math.min(tables.size(), 10); i++) {
                sb.append(tables.get(i).get("name"));
                if (i < tables.size() - 1) sb.append(", ");
            }
            if (tables.size() > 10) sb.append("...");
            return sb.toString();
        }

        if ("listProjects".equals(toolName) && result.get("projects") instanceof List) {
            List<Map<String, Object>> projects = (List<Map<String, Object>>) result.get("projects");
            StringBuilder sb = new StringBuilder();
            sb.append("找到 ").append(projects.size()).append(" 个项目: ");
            // Projects are listed in full, with no cap.
            for (int i = 0; i < projects.size(); i++) {
                sb.append(projects.get(i).get("name"));
                if (i < projects.size() - 1) sb.append(", ");
            }
            return sb.toString();
        }

        if ("getTableSchema".equals(toolName) && result.get("columns") instanceof List) {
            List<Map<String, Object>> columns = (List<Map<String, Object>>) result.get("columns");
            String table = (String) result.get("table");
            StringBuilder sb = new StringBuilder();
            sb.append("表 ").append(table).append(" 有 ").append(columns.size()).append(" 列: ");
            // Shows the first five columns as name(type), e.g. id(bigint), ds(string), followed by
            // an ellipsis when there are more.
            for (int i = 0; i < Math.min(columns.size(), 5); i++) {
                Map<String, Object> c = columns.get(i);
                sb.append(c.get("name")).append("(").append(c.get("type")).append(")");
                if (i < columns.size() - 1) sb.append(", ");
            }
            if (columns.size() > 5) sb.append("...");
            return sb.toString();
        }

        if ("getMultiTableSchema".equals(toolName) && result.get("schemas") instanceof Map) {
            Map<String, Object> schemas = (Map<String, Object>) result.get("schemas");
            StringBuilder sb = new StringBuilder();
            sb.append("批量获取了 ").append(schemas.size()).append(" 张表结构: ");
            int i = 0;
            // Only table names are listed, in the iteration order of the schemas map, and column
            // details are left out.
            for (String tName : schemas.keySet()) {
                sb.append(tName);
                if (i < schemas.size() - 1) sb.append(", ");
                i++;
            }
            return sb.toString();
        }

        if ("executeQuery".equals(toolName)) {
            // Query summaries report only the row count. When present, rowCount must be an
            // Integer.
            Integer rowCount = (Integer) result.get("rowCount");
            return rowCount != null ? "查询返回 " + rowCount + " 行" : "查询完成";
        }

        // 默认摘要
        String json = result.toString();
        // Any other result is the map's toString, cut to its first 300 characters plus an
        // ellipsis.
        if (json.length() > 300) {
            return json.substring(0, 300) + "...";
        }
        return json;
    }

    /**
     * 将工具执行结果格式化为适合 LLM 上下文的字符串。
     * <p>
     * 使用 Object 类型以支持各种返回类型（Map 或 String 等）。
     * <p>
     * 查询结果策略：
     * - 小结果集（≤20行）：全部包含原始数据
     * - 中等结果集（21-100行）：前15行 + 后5行
     * - 大结果集（>100行）：前10行 + 后5行 + 数值列统计摘要
     * <p>
     * 使用默认上下文窗口大小（8000 tokens）计算输出上限。
     *
     * @param result 工具执行的返回结果
     * @return 格式化后的字符串摘要
     */
    public static String formatForLLM(Object result) {
        // Assumes an 8000-token window, which works out to a 6000-character cap.
        return formatForLLM(result, 8000);
    }

    /**
     * 将工具执行结果格式化为适合 LLM 上下文的字符串（自适应模式）。
     * <p>
     * 根据模型上下文窗口大小动态调整输出上限：
     * <ul>
     *   <li>工具结果预算为 context window 的 25%，按 3 chars/token 换算为字符数
     *   <li>字符上限限制在 4000 到 12000 之间
     * </ul>
     * 超出上限时保留头尾，省略中间部分。
     *
     * @param result              工具执行的返回结果
     * @param contextWindowTokens 模型上下文窗口大小（tokens）
     * @return 格式化后的字符串摘要
     */
    public static String formatForLLM(Object result, int contextWindowTokens) {
        // 预算按 25% 上下文窗口、3 chars/token 估算
        int budgetTokens = (int) (contextWindowTokens * 0.25);
        // Budget examples: 8000 tokens give 2000 tokens and 6000 characters. 128000 tokens give
        // 96000 characters, clamped to 12000. 4000 tokens give 3000 characters, raised to the 4000
        // floor. The int cast drops fractional tokens.
        int budgetChars = budgetTokens * 3;
        int maxChars = Math.max(4000, Math.min(budgetChars, 12000)); // 地板 4K，天花板 12K chars

        // The full text is built first and cut once afterwards, so no branch of
        // formatForLLMInternal needs to know the budget.
        String formatted = formatForLLMInternal(result);
        return truncateWithHeadTail(formatted, maxChars);
    }

    /**
     * 智能截断：保留头部（表头+统计+前N行）和尾部（后N行），
     * 中间用省略标记替代。让 LLM 既能看到数据全貌，又能理解数据范围。
     */
    private static String truncateWithHeadTail(String text, int maxChars) {
        // Text within the limit, or null, is returned unchanged.
        if (text == null || text.length() <= maxChars) return text;

        // The head gets 60% of the limit and the tail 30%, leaving room for the omission notice.
        // With maxChars 6000 that is 3600 and 1800 characters.
        int headSize = (int) (maxChars * 0.6);   // 60% 给头部
        int tailSize = (int) (maxChars * 0.3);   // 30% 给尾部
        // 留 10% 给省略标记

        String head = text.substring(0, headSize);
        // The tail is taken from the end of the original text. Head and tail cannot overlap,
        // because together they cover 90% of maxChars and the text is longer than maxChars here.
        String tail = text.substring(text.length() - tailSize);

        // 找到头部最后一个完整行结尾
        int headEnd = head.lastIndexOf('\n');
        // The head is cut back to its last newline only when that newline lies in its second half.
        // This drops a partial last row without discarding most of the head when lines are very
        // long.
        if (headEnd > headSize / 2) head = head.substring(0, headEnd);

        // 找到尾部第一个完整行开头
        int tailStart = tail.indexOf('\n');
        // Likewise, the tail skips its partial first line only when the first newline falls in its
        // first half. A newline at index 0 is left in place.
        if (tailStart > 0 && tailStart < tailSize / 2) tail = tail.substring(tailStart + 1);

        // 计算省略掉的行数
        int totalLines = countLines(text);
        int headLines = countLines(head);
        int tailLines = countLines(tail);
        // Example: a 500-line text with 60 lines kept in the head and 30 in the tail reports 410
        // omitted lines.
        int omittedLines = totalLines - headLines - tailLines;

        return head + "\n\n... （已省略 " + omittedLines + " 行，总计 " + totalLines
                + " 行。如需完整数据请用 LIMIT 限制查询行数）...\n\n" + tail;
    }

    private static int countLines(String text) {
        // Counts newline characters plus one, so "a", a newline and "b" is 2 lines, and a trailing
        // newline adds one more. Empty or null text counts as 0.
        if (text == null || text.isEmpty()) return 0;
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') count++;
        }
        return count;
    }

    /**
     * formatForLLM 的内部实现，返回完整结果，不做截断。
     */
    private static String formatForLLMInternal(Object result) {
        // Branches are tried in a fixed order on key presence, not on tool name. A map that
        // matches an earlier branch never reaches a later one, so reordering them changes the
        // output.
        if (result == null) {
            return "无数据";
        }

        if (result instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) result;

            // 错误结果
            Boolean success = (Boolean) map.get("success");
            // Error text follows the same rule as summarizeForLLM: a String error, or errorMessage
            // when error is a Boolean.
            if (Boolean.FALSE.equals(success)) {
                Object errorObj = map.get("error");
                String errorStr = errorObj instanceof String ? (String) errorObj : null;
                if (errorStr == null && errorObj instanceof Boolean) {
                    errorStr = (String) map.get("errorMessage");
                }
                return "失败: " + (errorStr != null ? errorStr : "未知错误");
            }

            // listTables 结果
            if (map.containsKey("tables")) {
                // Any map with a tables key is treated as a listTables result. The value is cast
                // to a list of maps, and up to 20 names are listed.
                List<Map<String, Object>> tables = (List<Map<String, Object>>) map.get("tables");
                StringBuilder sb = new StringBuilder();
                sb.append("找到 ").append(tables.size()).append(" 张表: ");
                for (int i = 0; i < Math.min(tables.size(), 20); i++) {
                    Map<String, Object> t = tables.get(i);
                    sb.append(t.get("name"));
                    if (i < tables.size() - 1) sb.append(", ");
                }
                if (tables.size() > 20) sb.append("...");
                return sb.toString();
            }

            // listProjects 结果
            if (map.containsKey("projects")) {
                // Any map with a projects key is listed in full.
                List<Map<String, Object>> projects = (List<Map<String, Object>>) map.get("projects");
                StringBuilder sb = new StringBuilder();
                sb.append("找到 ").append(projects.size()).append(" 个项目: ");
                for (int i = 0; i < projects.size(); i++) {
                    Map<String, Object> p = projects.get(i);
                    sb.append(p.get("name"));
                    if (i < projects.size() - 1) sb.append(", ");
                }
                return sb.toString();
            }

            // 查询结果（包含 columns + rows + rowCount）
            // 根据结果集大小，保留完整数据或提供统计摘要
            if (map.containsKey("rowCount") && map.containsKey("columns")
                    && !(map.containsKey("snippetName") && map.containsKey("wasRewritten"))) {
                // Query results need both rowCount and columns. Snippet-execution maps, which also
                // carry snippetName and wasRewritten, are excluded here so they reach their own
                // branch below with source and rewrite details. A non-Number rowCount prints as 0.
                Number rowCount = map.get("rowCount") instanceof Number n ? n : null;
                Object columnsObj = map.get("columns");
                Object rowsObj = map.get("rows");

                StringBuilder sb = new StringBuilder();
                sb.append("查询成功，返回 ").append(rowCount != null ? rowCount.intValue() : 0).append(" 行数据。\n");

                // 列名
                if (columnsObj instanceof List<?> columns && !columns.isEmpty()) {
                    sb.append("列: ");
                    // Up to ten column names are listed. Each column may be a map with a name key,
                    // or any other object printed through toString.
                    for (int i = 0; i < Math.min(columns.size(), 10); i++) {
                        Object col = columns.get(i);
                        if (col instanceof Map) {
                            sb.append(((Map<String, Object>) col).get("name"));
                        } else {
                            sb.append(col);
                        }
                        if (i < columns.size() - 1) sb.append(", ");
                    }
                    if (columns.size() > 10) sb.append("...");
                    sb.append("\n");
                }

                // === 智能数据摘要 ===
                if (rowsObj instanceof List<?> rows) {
                    // How rows are shown depends on rows.size(), not on rowCount. Up to 20 rows
                    // are shown in full. From 21 to 100 rows, the first 15 and last 5 are shown.
                    // Above 100, the first 10 and last 5 are shown, followed by per-column numeric
                    // statistics.
                    int dataRowCount = rows.size();
                    if (dataRowCount == 0) {
                        sb.append("无数据行\n");
                    } else if (dataRowCount <= 20) {
                        // 小结果集：全部包含
                        sb.append("数据预览 (全部 ").append(dataRowCount).append(" 行):\n");
                        for (Object row : rows) {
                            if (row instanceof Map) {
                                // Map rows print only their values collection, e.g. [a, 3]; the
                                // column names come from the 列 line above.
                                sb.append("  ").append(((Map<?, ?>) row).values()).append("\n");
                            } else {
                                sb.append("  ").append(row).append("\n");
                            }
                        }
                    } else if (dataRowCount <= 100) {
                        // 中等结果集：前15行 + 后5行
                        sb.append("数据预览 (共 ").append(dataRowCount).append(" 行，展示前15+后5):\n");
                        // 前15行
                        for (int i = 0; i < Math.min(15, dataRowCount); i++) {
                            // With 21 rows this prints indexes 0 to 14, the ellipsis, then 16 to
                            // 20, so index 15 is represented only by the ellipsis.
                            Object row = rows.get(i);
                            if (row instanceof Map) sb.append("  ").append(((Map<?, ?>) row).values()).append("\n");
                            else sb.append("  ").append(row).append("\n");
                        }
                        sb.append("  ...\n");
                        // 后5行
                        for (int i = Math.max(dataRowCount - 5, 15); i < dataRowCount; i++) {
                            Object row = rows.get(i);
                            if (row instanceof Map) sb.append("  ").append(((Map<?, ?>) row).values()).append("\n");
                            else sb.append("  ").append(row).append("\n");
                        }
                    } else {
                        // 大结果集：前10行 + 后5行 + 列统计摘要
                        sb.append("数据预览 (共 ").append(dataRowCount).append(" 行，展示前10+后5+统计):\n");
                        // 前10行
                        for (int i = 0; i < 10; i++) {
                            // Indexes 0 to 9 always exist, because this branch needs more than 100
                            // rows.
                            Object row = rows.get(i);
                            if (row instanceof Map) sb.append("  ").append(((Map<?, ?>) row).values()).append("\n");
                            else sb.append("  ").append(row).append("\n");
                        }
                        sb.append("  ...\n");
                        // 后5行
                        for (int i = dataRowCount - 5; i < dataRowCount; i++) {
                            // The last five rows follow, then computeBasicStats appends min, max
                            // and average for columns whose values parse as numbers.
                            Object row = rows.get(i);
                            if (row instanceof Map) sb.append("  ").append(((Map<?, ?>) row).values()).append("\n");
                            else sb.append("  ").append(row).append("\n");
                        }
                        // 列统计摘要
                        sb.append(computeBasicStats(rows));
                    }
                }
                return sb.toString();
            }

            // DESC / getTableSchema 结果（columns 列表）
            if (map.containsKey("columns") && !map.containsKey("rowCount")) {
                Object columnsObj = map.get("columns");
                // Reached for maps with columns but no rowCount, such as table schemas. table must
                // be a String, and without it the line starts with 查询.
                String table = (String) map.get("table");
                StringBuilder sb = new StringBuilder();
                if (columnsObj instanceof List<?> columnsList) {
                    sb.append(table != null ? "表 " + table : "查询").append(" 有 ").append(columnsList.size()).append(" 列: ");
                    for (int i = 0; i < Math.min(columnsList.size(), 10); i++) {
                        Object col = columnsList.get(i);
                        if (col instanceof Map) {
                            Map<String, Object> colMap = (Map<String, Object>) col;
                            sb.append(colMap.get("name")).append("(").append(colMap.get("type")).append(")");
                        } else if (col.getClass().getSimpleName().equals("ColumnInfo")) {
                            // ColumnInfo 对象：通过反射提取 name/type
                            try {
                                // Objects whose class simple name is ColumnInfo are read through
                                // getName and getType by reflection, so this class compiles
                                // without that type. Any reflective exception falls back to
                                // toString.
                                var nameMethod = col.getClass().getMethod("getName");
                                var typeMethod = col.getClass().getMethod("getType");
                                Object name = nameMethod.invoke(col);
                                Object type = typeMethod.invoke(col);
                                sb.append(name).append("(").append(type).append(")");
                            } catch (Exception e2) {
                                sb.append(String.valueOf(col));
                            }
                        } else {
                            sb.append(String.valueOf(col));
                        }
                        if (i < columnsList.size() - 1) sb.append(", ");
                    }
                    if (columnsList.size() > 10) sb.append("...");
                }
                return sb.toString();
            }

            // getMultiTableSchema 结果
            if (map.containsKey("schemas") && map.containsKey("tableCount")) {
                // Multi-schema maps must carry both schemas and tableCount. Each table gets one
                // heading line with all its columns and its partition names, e.g. ### orders (2
                // 列): id(bigint), amt(double) [分区: ds].
                Map<String, Object> schemas = (Map<String, Object>) map.get("schemas");
                StringBuilder sb = new StringBuilder();
                sb.append("批量获取了 ").append(schemas.size()).append(" 张表结构:\n");
                for (Map.Entry<String, Object> entry : schemas.entrySet()) {
                    String tName = entry.getKey();
                    if (!(entry.getValue() instanceof Map)) continue;
                    Map<String, Object> schema = (Map<String, Object>) entry.getValue();
                    Object cols = schema.get("columns");
                    Object partCols = schema.get("partitionColumns");
                    sb.append("\n### ").append(tName);
                    if (cols instanceof List) {
                        List<Map<String, Object>> colList = (List<Map<String, Object>>) cols;
                        sb.append(" (").append(colList.size()).append(" 列): ");
                        for (int i = 0; i < colList.size(); i++) {
                            Map<String, Object> c = colList.get(i);
                            sb.append(c.get("name")).append("(").append(c.get("type")).append(")");
                            if (i < colList.size() - 1) sb.append(", ");
                        }
                    }
                    if (partCols instanceof List && !((List<?>) partCols).isEmpty()) {
                        List<Map<String, Object>> partList = (List<Map<String, Object>>) partCols;
                        sb.append(" [分区: ");
                        for (int i = 0; i < partList.size(); i++) {
                            sb.append(partList.get(i).get("name"));
                            if (i < partList.size() - 1) sb.append(",");
                        }
                        sb.append("]");
                    }
                    sb.append("\n");
                }
                Object failed = map.get("failedTables");
                if (failed instanceof List && !((List<?>) failed).isEmpty()) {
                    sb.append("\n失败: ").append(failed);
                }
                return sb.toString();
            }

            // searchSqlKnowledge 结果（matches + count）
            if (map.containsKey("matches") && map.containsKey("count")) {
                // Snippet search needs matches and count. Each match prints name, score, id,
                // source, reason and the full SQL, whereas format shows only a one-line preview.
                List<?> matches = (List<?>) map.get("matches");
                if (matches == null || matches.isEmpty()) {
                    return "未找到匹配的 SQL 片段，建议走常规 schema 查询流程";
                }
                StringBuilder sb = new StringBuilder();
                sb.append("找到 ").append(matches.size()).append(" 个匹配的 SQL 片段:\n\n");
                for (Object m : matches) {
                    if (m instanceof Map<?, ?> mm) {
                        sb.append("### ").append(mm.get("snippetName")).append(" (score=").append(mm.get("score")).append(")\n");
                        sb.append("ID: ").append(mm.get("id")).append("\n");
                        sb.append("来源: ").append(mm.get("filePath")).append("\n");
                        sb.append("匹配原因: ").append(mm.get("matchReason")).append("\n");
                        // 日期改写提示
                        if (mm.get("rewriteHints") instanceof Map<?, ?> hints
                                && Boolean.TRUE.equals(hints.get("hasDateLiteral"))) {
                            // A rewrite hint is printed only when rewriteHints is a map whose
                            // hasDateLiteral is Boolean TRUE.
                            sb.append("日期改写: 支持（分区字段=").append(hints.get("partitionField")).append("）\n");
                        }
                        sb.append("```sql\n").append(mm.get("sql")).append("\n```\n\n");
                    }
                }
                return sb.toString();
            }

            // executeSqlSnippet 结果（完整字段，不走通用分支）
            if (map.containsKey("snippetName") && map.containsKey("wasRewritten")) {
                // Snippet execution output starts with the snippet name, then the rewrite reason
                // (only when wasRewritten is TRUE), then the source file. It then uses the same 20
                // and 100 row thresholds as the query branch.
                StringBuilder sb = new StringBuilder();
                sb.append("SQL 片段「").append(map.get("snippetName")).append("」已执行\n");
                if (Boolean.TRUE.equals(map.get("wasRewritten"))) {
                    sb.append("改写说明: ").append(map.get("rewriteReason")).append("\n");
                }
                sb.append("来源文件: ").append(map.get("sourceFile")).append("\n\n");

                // 走查询结果展示逻辑
                if (map.containsKey("rowCount") && map.containsKey("columns")) {
                    Number rowCount = map.get("rowCount") instanceof Number n ? n : null;
                    sb.append("查询成功，返回 ").append(rowCount != null ? rowCount.intValue() : 0).append(" 行数据。\n");

                    Object rowsObj = map.get("rows");
                    if (rowsObj instanceof List<?> rows && !rows.isEmpty()) {
                        int dataRowCount = rows.size();
                        if (dataRowCount <= 20) {
                            for (int i = 0; i < dataRowCount; i++) {
                                // Unlike the generic query branch, rows here are numbered from 1
                                // and printed whole through toString, so map rows show their keys
                                // as well.
                                sb.append("  行").append(i + 1).append(": ").append(rows.get(i)).append("\n");
                            }
                        } else if (dataRowCount <= 100) {
                            for (int i = 0; i < Math.min(15, dataRowCount); i++) {
                                sb.append("  行").append(i + 1).append(": ").append(rows.get(i)).append("\n");
                            }
                            sb.append("  ...\n");
                            for (int i = Math.max(dataRowCount - 5, 15); i < dataRowCount; i++) {
                                sb.append("  行").append(i + 1).append(": ").append(rows.get(i)).append("\n");
                            }
                        } else {
                            for (int i = 0; i < 10; i++) {
                                sb.append("  行").append(i + 1).append(": ").append(rows.get(i)).append("\n");
                            }
                            sb.append("  ...\n");
                            for (int i = dataRowCount - 5; i < dataRowCount; i++) {
                                sb.append("  行").append(i + 1).append(": ").append(rows.get(i)).append("\n");
                            }
                            sb.append(computeBasicStats(rows));
                        }
                    }
                }
                return sb.toString();
            }

            // getTablePartitions 结果
            if (map.containsKey("partitions") && map.containsKey("table")) {
                // Partition maps need both partitions and table. All specs are listed with no cap,
                // and non-map entries are skipped.
                String table = (String) map.get("table");
                List<?> parts = (List<?>) map.get("partitions");
                StringBuilder sb = new StringBuilder();
                sb.append("表 ").append(table).append(" 共有 ").append(parts.size()).append(" 个分区:\n");
                for (Object p : parts) {
                    if (p instanceof Map) {
                        sb.append("  ").append(((Map<String, Object>) p).get("spec")).append("\n");
                    }
                }
                return sb.toString();
            }

            // 并行执行结果 (Map: callId -> result)
            if (map.keySet().stream().anyMatch(k -> k.matches("\\w+_\\d+"))) {
                // If any key looks like a word followed by an underscore and digits, e.g.
                // executeQuery_1, the map is treated as a batch of parallel calls keyed by call
                // id. Every entry, matching or not, is formatted recursively through formatForLLM
                // with the default window, so each nested result is capped at 6000 characters
                // before the caller's own cap applies.
                StringBuilder sb = new StringBuilder();
                sb.append("并行执行了 ").append(map.size()).append(" 个工具:\n\n");
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    sb.append("### ").append(entry.getKey()).append("\n");
                    sb.append(formatForLLM(entry.getValue())).append("\n\n");
                }
                return sb.toString();
            }

            // 默认：尝试 JSON
            try {
                // Last resort: Jackson serialization cut to 500 characters. If serialization
                // throws, Map.toString is returned without any cut.
                String json = objectMapper.writeValueAsString(map);
                if (json.length() <= 500) return json;
                return json.substring(0, 500) + "...";
            } catch (Exception e) {
                return String.valueOf(map);
            }
        }

        // 非 Map 类型（如 String、List 等）直接转为字符串
        return String.valueOf(result);
    }

    /**
     * 生成人类可读的展示数据
     *
     * @param toolName 工具名称
     * @param result   工具返回结果
     * @return 展示数据，如果不需要展示则返回 null
     */
    public static AgentDisplay formatDisplay(String toolName, Map<String, Object> result) {
        // Returns null both for a null result and for tools that have no display, so callers must
        // treat null as nothing to show.
        if (result == null) {
            return null;
        }

        // 检查是否是错误
        Boolean success = (Boolean) result.get("success");
        // Any failed result gets the error card, whatever the tool name.
        if (Boolean.FALSE.equals(success)) {
            return formatErrorDisplay(result);
        }

        // A null toolName throws NullPointerException in this switch.
        return switch (toolName) {
            case "getTableSchema" -> formatSchemaDisplay(result);
            case "getMultiTableSchema" -> formatMultiSchemaDisplay(result);
            case "getTablePartitions" -> formatPartitionsDisplay(result);
            case "listProjects" -> formatListProjectsDisplay(result);
            case "listTables" -> formatListTablesDisplay(result);
            case "executeQuery" -> formatQueryDisplay(result);
            case "generateChart" -> formatChartDisplay(result);
            case "saveReport" -> formatReportDisplay(result);
            case "searchSqlKnowledge" -> formatSnippetSearchDisplay(result);
            case "executeSqlSnippet" -> formatSnippetExecuteDisplay(result);
            case "finish" -> null;  // finish 工具的消息通过 formatFinishResult 处理
            default -> null;  // 其他工具不需要展示
        };
    }

    /**
     * 格式化表列表展示数据
     */
    private static AgentDisplay formatListTablesDisplay(Map<String, Object> result) {
        Object tablesObj = result.get("tables");
        // A non-List or empty tables value yields no display card.
        if (!(tablesObj instanceof List<?> tables)) {
            return null;
        }
        if (tables.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object table : tables) {
            // Entries may be maps with a name, or bare values. stringValue turns null into an
            // empty string, which matters because Map.of rejects null values with
            // NullPointerException.
            if (table instanceof Map<?, ?> map) {
                rows.add(Map.of("表名", stringValue(map.get("name"))));
            } else {
                rows.add(Map.of("表名", stringValue(table)));
            }
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("columns", List.of(Map.of("name", "表名", "type", "STRING")));
        payload.put("rows", rows);
        // rowCount and totalRows both equal the list size, since every entry becomes a row.
        payload.put("rowCount", tables.size());
        payload.put("totalRows", tables.size());
        return AgentDisplay.table("项目表列表 (" + tables.size() + " 张表)", payload);
    }

    /**
     * 格式化项目列表展示数据
     */
    private static AgentDisplay formatListProjectsDisplay(Map<String, Object> result) {
        Object projectsObj = result.get("projects");
        if (!(projectsObj instanceof List<?> projects) || projects.isEmpty()) {
            return null;
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object projectObj : projects) {
            // Non-map project entries are dropped, so the counts here use rows.size(). If every
            // entry was dropped, no card is returned.
            if (projectObj instanceof Map<?, ?> project) {
                rows.add(Map.of(
                        "项目名", stringValue(project.get("name")),
                        "连接名", stringValue(project.get("connectionName")),
                        "连接ID", stringValue(project.get("connectionId"))
                ));
            }
        }
        if (rows.isEmpty()) {
            return null;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("columns", List.of(
                Map.of("name", "项目名", "type", "STRING"),
                Map.of("name", "连接名", "type", "STRING"),
                Map.of("name", "连接ID", "type", "STRING")
        ));
        payload.put("rows", rows);
        payload.put("rowCount", rows.size());
        payload.put("totalRows", rows.size());
        return AgentDisplay.table("项目列表 (" + rows.size() + " 个项目)", payload);
    }

    /**
     * 安全转字符串
     */
    private static String stringValue(Object value) {
        // Null becomes an empty string instead of the text null, so callers can test isBlank and
        // build Map.of entries.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * 格式化多表结构展示数据
     */
    private static AgentDisplay formatMultiSchemaDisplay(Map<String, Object> result) {
        Object schemasObj = result.get("schemas");
        if (!(schemasObj instanceof Map)) {
            return null;
        }

        Map<String, Object> schemas = (Map<String, Object>) schemasObj;
        List<Map<String, Object>> tableList = new ArrayList<>();

        // Each Map-valued entry becomes one table object. It holds the table name, the columns as
        // given (possibly null), partitionColumns only when that is a List, and isPartitioned,
        // where anything but Boolean TRUE becomes false.
        for (Map.Entry<String, Object> entry : schemas.entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            Map<String, Object> schema = (Map<String, Object>) entry.getValue();

            Map<String, Object> tableInfo = new LinkedHashMap<>();
            tableInfo.put("tableName", entry.getKey());
            tableInfo.put("columns", schema.get("columns"));

            if (schema.get("partitionColumns") instanceof List) {
                tableInfo.put("partitionColumns", schema.get("partitionColumns"));
            }

            tableInfo.put("isPartitioned", Boolean.TRUE.equals(schema.get("isPartitioned")));

            tableList.add(tableInfo);
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("tables", tableList);
        // tableCount counts the tables actually added, not the tool-supplied tableCount that the
        // text formatter prefers.
        payload.put("tableCount", tableList.size());

        if (result.get("failedTables") instanceof List) {
            payload.put("failedTables", result.get("failedTables"));
        }

        return new AgentDisplay("multi_schema", "批量表结构 (" + tableList.size() + " 张表)", payload);
    }

    /**
     * 格式化错误展示数据
     */
    private static AgentDisplay formatErrorDisplay(Map<String, Object> result) {
        // All four fields are cast to String and copied only when present. sqlFixSuggestion is
        // exposed under the key suggestion.
        String errorCode = (String) result.get("errorCode");
        String errorMessage = (String) result.get("errorMessage");
        String suggestion = (String) result.get("sqlFixSuggestion");
        String sql = (String) result.get("sql");

        Map<String, Object> payload = new LinkedHashMap<>();
        if (errorCode != null) payload.put("errorCode", errorCode);
        if (errorMessage != null) payload.put("errorMessage", errorMessage);
        if (suggestion != null) payload.put("suggestion", suggestion);
        if (sql != null) payload.put("sql", sql);

        return AgentDisplay.error("执行失败", payload);
    }

    /**
     * 格式化表结构展示数据
     */
    private static AgentDisplay formatSchemaDisplay(Map<String, Object> result) {
        String tableName = (String) result.get("table");
        Object columnsObj = result.get("columns");
        Object partitionColumnsObj = result.get("partitionColumns");

        // Columns and partition columns are passed through as they are, and only a non-List
        // columns value suppresses the card. A null table name leaves the title suffix empty.
        if (!(columnsObj instanceof List)) {
            return null;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("table", tableName);
        payload.put("columns", columnsObj);

        if (partitionColumnsObj instanceof List) {
            payload.put("partitionColumns", partitionColumnsObj);
        }

        return AgentDisplay.schema("表结构: " + (tableName != null ? tableName : ""), payload);
    }

    /**
     * 格式化分区列表展示数据
     */
    private static AgentDisplay formatPartitionsDisplay(Map<String, Object> result) {
        Object partitionsObj = result.get("partitions");
        String tableName = (String) result.get("table");

        // The partition card carries the list unchanged plus its size. A null table gives an empty
        // title.
        if (!(partitionsObj instanceof List)) {
            return null;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("table", tableName);
        payload.put("partitions", partitionsObj);
        payload.put("partitionCount", ((List<?>) partitionsObj).size());

        return AgentDisplay.partitions(tableName != null ? tableName : "", payload);
    }

    /**
     * 格式化查询结果展示数据
     */
    private static AgentDisplay formatQueryDisplay(Map<String, Object> result) {
        String type = (String) result.get("type");

        // 只处理 query_result 类型的查询结果
        if (!"query_result".equals(type)) {
            // Only query_result results become table cards. DESC and other types return null and
            // appear as text only.
            return null;
        }

        Object columnsObj = result.get("columns");
        Object rowsObj = result.get("rows");
        Integer rowCount = (Integer) result.get("rowCount");
        String logviewUrl = (String) result.get("logviewUrl");
        String sql = (String) result.get("sql");

        if (!(columnsObj instanceof List) || !(rowsObj instanceof List)) {
            return null;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("columns", columnsObj);
        payload.put("rows", rowsObj);
        // rowCount falls back to the number of rows carried when the tool leaves it out.
        payload.put("rowCount", rowCount != null ? rowCount : ((List<?>) rowsObj).size());
        if (logviewUrl != null) {
            payload.put("logviewUrl", logviewUrl);
        }
        if (sql != null) {
            payload.put("sql", sql);
        }

        AgentDisplay display = AgentDisplay.table("查询结果", payload);

        // 如果有 LogView URL，添加操作
        if (logviewUrl != null && !logviewUrl.isEmpty()) {
            // The open_url action is added only for a non-empty URL, while the payload keeps
            // logviewUrl whenever it is non-null, even if it is empty.
            display.setActions(List.of(
                    Map.of("type", "open_url", "label", "查看 LogView", "url", logviewUrl)
            ));
        }

        return display;
    }

    /**
     * 格式化图表展示数据
     */
    private static AgentDisplay formatChartDisplay(Map<String, Object> result) {
        String chartType = (String) result.get("chartType");
        Object config = result.get("config");

        // Both chartType and config are required. The axis, row and column fields are copied only
        // when they are non-null.
        if (chartType == null || config == null) {
            return null;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("chartType", chartType);
        payload.put("config", config);
        if (result.get("xAxis") != null) payload.put("xAxis", result.get("xAxis"));
        if (result.get("yAxis") != null) payload.put("yAxis", result.get("yAxis"));
        if (result.get("rows") != null) payload.put("rows", result.get("rows"));
        if (result.get("columns") != null) payload.put("columns", result.get("columns"));

        return AgentDisplay.chart("图表: " + chartType, payload);
    }

    /**
     * 格式化报告展示数据
     * <p>
     * 优先返回报告内容本身（markdown），
     * 文件路径仅作为内容为空时的降级展示。
     */
    private static AgentDisplay formatReportDisplay(Map<String, Object> result) {
        String reportContent = (String) result.get("reportContent");
        String reportTitle = (String) result.get("reportTitle");
        String filePath = (String) result.get("path");
        // path is preferred over filePath.
        if (filePath == null) {
            filePath = (String) result.get("filePath");
        }

        // 优先返回报告内容（markdown）
        if (reportContent != null && !reportContent.isBlank()) {
            // Non-blank content becomes a markdown card titled reportTitle, or 分析报告 when no title
            // is given.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("content", reportContent);
            if (filePath != null) {
                payload.put("filePath", filePath);
            }
            return AgentDisplay.markdown(reportTitle != null ? reportTitle : "分析报告", payload);
        }

        // 降级：内容为空时返回文件路径链接
        if (filePath == null) {
            // With neither content nor a path there is nothing to show.
            return null;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("filePath", filePath);
        String reportName = (String) result.get("reportName");
        if (reportName != null) {
            payload.put("reportName", reportName);
        }

        return AgentDisplay.link("报告已保存", payload);
    }

    private static AgentDisplay formatSnippetSearchDisplay(Map<String, Object> result) {
        Object matchesObj = result.get("matches");
        if (!(matchesObj instanceof List<?> matches) || matches.isEmpty()) {
            return null;
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("matches", matches);
        // Matches are passed through unchanged. count prefers a numeric count field and otherwise
        // uses the list size.
        payload.put("count", result.get("count") instanceof Number n ? n.intValue() : matches.size());
        return AgentDisplay.snippetSearch("SQL 片段搜索结果", payload);
    }

    private static AgentDisplay formatSnippetExecuteDisplay(Map<String, Object> result) {
        // 处理 SQL 拆分结果
        if ("snippet_split".equals(result.get("type"))) {
            // Split results of type snippet_split become a markdown card with the tool's message
            // under content. Any other result must pass formatQueryDisplay's query_result checks,
            // or no card is returned.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("content", result.get("message"));  // 统一字段为 content
            payload.put("snippetName", result.get("snippetName"));
            payload.put("totalStatements", result.get("totalStatements"));
            return AgentDisplay.markdown("SQL片段拆分", payload);
        }

        // 处理 SQL 执行结果（按 query_result 结构展示）
        AgentDisplay queryDisplay = formatQueryDisplay(result);
        if (queryDisplay != null) {
            // The snippet metadata is written into the map returned by getPayload. When that map
            // is null, the query card is returned without the metadata.
            Map<String, Object> payload = queryDisplay.getPayload();
            if (payload != null) {
                payload.put("snippetName", result.get("snippetName"));
                payload.put("sourceFile", result.get("sourceFile"));
                payload.put("wasRewritten", result.get("wasRewritten"));
                payload.put("rewriteReason", result.get("rewriteReason"));
                payload.put("originalSql", result.get("originalSql"));
                payload.put("rewrittenSql", result.get("rewrittenSql"));
            }
            return queryDisplay;
        }

        return null;
    }

    /**
     * 生成摘要信息（用于 UI 显示）
     */
    public static String formatSummary(String toolName, Map<String, Object> result) {
        // Returns null, meaning no caption, for null results, failures and tools without a rule.
        // Most tool blocks below also fall through to null when their expected field has the wrong
        // type.
        if (result == null) {
            return null;
        }

        Boolean success = (Boolean) result.get("success");
        if (Boolean.FALSE.equals(success)) {
            return null;
        }

        if ("getTablePartitions".equals(toolName)) {
            Object partitions = result.get("partitions");
            String table = (String) result.get("table");
            if (partitions instanceof List) {
                int count = ((List<?>) partitions).size();
                return String.format("表 %s 有 %d 个分区", table != null ? table : "", count);
            }
        }

        if ("listProjects".equals(toolName)) {
            Object projects = result.get("projects");
            if (projects instanceof List<?> projectList) {
                // A single project with a non-blank name gets a caption naming it as the default
                // analysis project. Otherwise, including a single unnamed project, the caption
                // reports the count.
                if (projectList.size() == 1 && projectList.get(0) instanceof Map<?, ?> project) {
                    String projectName = stringValue(project.get("name"));
                    if (!projectName.isBlank()) {
                        return String.format("当前共连接 1 个项目，默认分析项目为 %s", projectName);
                    }
                }
                return String.format("已列出 %d 个可用项目", projectList.size());
            }
        }

        if ("listTables".equals(toolName)) {
            Object tables = result.get("tables");
            String project = (String) result.get("project");
            // The project name is included in the caption when it is present and non-blank.
            if (tables instanceof List<?> tableList) {
                if (project != null && !project.isBlank()) {
                    return String.format("已列出项目 %s 的 %d 张表", project, tableList.size());
                }
                return String.format("已列出 %d 张表", tableList.size());
            }
        }

        if ("getTableSchema".equals(toolName)) {
            Object columns = result.get("columns");
            String table = (String) result.get("table");
            if (columns instanceof List<?> columnList) {
                return String.format("已返回 %s 的表结构（%d 列）", table != null ? table : "目标表", columnList.size());
            }
        }

        if ("getMultiTableSchema".equals(toolName)) {
            Object tableCount = result.get("tableCount");
            // Only a numeric tableCount produces a caption; the schemas map is not consulted.
            if (tableCount instanceof Number number) {
                return String.format("已返回 %d 张表的表结构", number.intValue());
            }
        }

        if ("getTableStatistics".equals(toolName)) {
            String table = (String) result.get("table");
            // Unlike formatStatistics, the record count here ignores recordCountKnown and relies
            // only on nonNegativeLong, and the comment comes last. The result is a multi-line
            // caption that follows the same field rules.
            Long recordCount = nonNegativeLong(result.get("recordCount"));
            Object sizeReadable = result.get("sizeReadable");
            Object physicalSizeReadable = result.get("physicalSizeReadable");
            Object tableType = result.get("tableType");
            // 获取表类型的中文描述
            String tableTypeStr = tableType != null && !stringValue(tableType).isBlank()
                    ? formatTableType(stringValue(tableType))
                    : "普通表";
            Object owner = result.get("owner");
            Object createdTime = result.get("createdTime");
            Object lastModifiedTime = result.get("lastModifiedTime");
            Object lifecycle = result.get("lifecycle");
            Object fileNum = result.get("fileNum");
            Object comment = result.get("comment");

            StringBuilder sb = new StringBuilder();
            // Example heading: 表 orders（普通表）统计信息： when tableType is TABLE or missing.
            sb.append("表 ").append(table != null ? table : "未知");
            sb.append("（").append(tableTypeStr).append("）统计信息：\n");
            
            // 基本信息
            if (owner != null && !stringValue(owner).isBlank()) {
                sb.append("- 所有者: ").append(owner).append("\n");
            }
            if (createdTime != null && !stringValue(createdTime).isBlank()) {
                sb.append("- 创建时间: ").append(createdTime).append("\n");
            }
            if (lastModifiedTime != null && !stringValue(lastModifiedTime).isBlank()) {
                sb.append("- 最后修改时间: ").append(lastModifiedTime).append("\n");
            }
            if (lifecycle instanceof Number && ((Number) lifecycle).longValue() > 0) {
                sb.append("- 生命周期: ").append(((Number) lifecycle).longValue()).append(" 天\n");
            }
            
            // 存储统计（优先展示逻辑大小）
            if (recordCount != null) {
                sb.append("- 记录数: ").append(recordCount).append(" 条\n");
            } else {
                sb.append("- 记录数: 未知\n");
            }
            if (sizeReadable != null && !stringValue(sizeReadable).isBlank()) {
                sb.append("- 逻辑大小: ").append(sizeReadable).append("\n");
            }
            if (physicalSizeReadable != null && !stringValue(physicalSizeReadable).isBlank()) {
                String physicalStr = stringValue(physicalSizeReadable);
                String logicalStr = stringValue(sizeReadable);
                if (!physicalStr.equals(logicalStr)) {
                    sb.append("- 物理大小: ").append(physicalSizeReadable).append("\n");
                }
            }
            if (fileNum instanceof Number && ((Number) fileNum).longValue() > 0) {
                sb.append("- 文件数量: ").append(((Number) fileNum).longValue()).append("\n");
            }
            if (comment != null && !stringValue(comment).isBlank()) {
                sb.append("- 表注释: ").append(comment).append("\n");
            }
            
            // 去掉最后多余的换行符
            String summaryText = sb.toString();
            // Only one trailing newline is removed. The header always ends with one, and each
            // bullet adds one.
            if (summaryText.endsWith("\n")) {
                summaryText = summaryText.substring(0, summaryText.length() - 1);
            }
            return summaryText;
        }

        if ("executeQuery".equals(toolName)) {
            String sql = result.get("sql") instanceof String ? (String) result.get("sql") : null;
            if (sql != null) {
                // The SQL is trimmed and lower-cased before matching, so table and column names in
                // the captions come out in lower case.
                String normalizedSql = sql.trim().toLowerCase();
                // Matches SELECT * FROM name with an optional LIMIT and semicolon, e.g. select *
                // from ods.user_log limit 10 captures ods.user_log. Any WHERE clause or explicit
                // column list makes it fall through.
                Matcher previewMatcher = Pattern.compile(
                        "^select\\s+\\*\\s+from\\s+([a-zA-Z][a-zA-Z0-9_\\.]*)(?:\\s+limit\\s+\\d+)?\\s*;?$",
                        Pattern.CASE_INSENSITIVE
                ).matcher(normalizedSql);
                if (previewMatcher.find()) {
                    Number rowCount = result.get("rowCount") instanceof Number n ? n : null;
                    if (rowCount != null) {
                        return String.format("已返回 %s 的 %d 条样例数据", previewMatcher.group(1), rowCount.intValue());
                    }
                    return String.format("已返回 %s 的样例数据", previewMatcher.group(1));
                }
                // Matches a single COUNT(DISTINCT col) with an optional alias. For example, select
                // count(distinct uid) as n from t captures uid and t, and the caption reads t.uid.
                Matcher distinctCountMatcher = Pattern.compile(
                        "^select\\s+count\\s*\\(\\s*distinct\\s+([a-zA-Z][a-zA-Z0-9_]*)\\s*\\)(?:\\s+as\\s+[a-zA-Z][a-zA-Z0-9_]*)?\\s+from\\s+([a-zA-Z][a-zA-Z0-9_\\.]*?)\\s*;?$",
                        Pattern.CASE_INSENSITIVE
                ).matcher(normalizedSql);
                if (distinctCountMatcher.find()) {
                    return String.format("已返回 %s.%s 的去重计数结果",
                            distinctCountMatcher.group(2), distinctCountMatcher.group(1));
                }
                // Matches one SUM, AVG, MAX or MIN over a bare column. For example, select
                // sum(amount) from orders; captures sum, amount and orders, and the caption names
                // orders.amount with the Chinese term for the aggregate.
                Matcher aggregateMatcher = Pattern.compile(
                        "^select\\s+(sum|avg|max|min)\\s*\\(\\s*([a-zA-Z][a-zA-Z0-9_]*)\\s*\\)(?:\\s+as\\s+[a-zA-Z][a-zA-Z0-9_]*)?\\s+from\\s+([a-zA-Z][a-zA-Z0-9_\\.]*?)\\s*;?$",
                        Pattern.CASE_INSENSITIVE
                ).matcher(normalizedSql);
                if (aggregateMatcher.find()) {
                    String aggregateName = switch (aggregateMatcher.group(1).toLowerCase()) {
                        case "sum" -> "总和";
                        case "avg" -> "平均值";
                        case "max" -> "最大值";
                        case "min" -> "最小值";
                        default -> "聚合";
                    };
                    return String.format("已返回 %s.%s 的%s结果",
                            aggregateMatcher.group(3), aggregateMatcher.group(2), aggregateName);
                }
            }
            // SQL that matches none of the patterns, or a missing sql, falls back to a plain row
            // count. With no numeric rowCount, the block yields null.
            Number rowCount = result.get("rowCount") instanceof Number n ? n : null;
            if (rowCount != null) {
                return String.format("查询返回 %d 行数据", rowCount.intValue());
            }
        }

        if ("searchSqlKnowledge".equals(toolName)) {
            Object matches = result.get("matches");
            // An empty matches list gets its own "nothing found" caption.
            if (matches instanceof List) {
                int count = ((List<?>) matches).size();
                return count > 0
                        ? String.format("找到 %d 个匹配的 SQL 片段", count)
                        : "未找到匹配片段";
            }
        }

        if ("executeSqlSnippet".equals(toolName)) {
            String name = (String) result.get("snippetName");
            Object total = result.get("totalStatements");
            // More than one statement means the snippet was split into a plan instead of being
            // run, and totalStatements must be an Integer for this check. A null snippetName
            // prints as null in the split caption but as empty in the executed caption.
            if (total instanceof Integer && ((Integer) total) > 1) {
                return "已拆分 SQL 片段: " + name + "（共 " + total + " 条SQL，已加入执行计划）";
            }
            return "已执行 SQL 片段: " + (name != null ? name : "");
        }

        return null;
    }

    /**
     * Accepts any Number and drops fractions through longValue. Negatives and non-numbers become
     * null so callers print unknown; for example, -1 and the string "5" both give null.
     */
    private static Long nonNegativeLong(Object value) {
        if (value instanceof Number number) {
            long normalized = number.longValue();
            return normalized >= 0 ? normalized : null;
        }
        return null;
    }

    /**
     * Returns the first candidate whose string form is non-empty after trimming, in trimmed form.
     * Nulls count as empty, and when no candidate qualifies the result is an empty string, never
     * null.
     */
    private static String firstNonBlankString(Object... candidates) {
        if (candidates == null) {
            return "";
        }
        for (Object candidate : candidates) {
            String value = stringValue(candidate).trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Cuts after the last slash or backslash, whichever comes later, so both separators work, e.g.
     * a/b\c.sql gives c.sql.
     */
    private static String shortFileName(String filePath) {
        if (filePath == null || filePath.isBlank()) {
            return "";
        }
        int slashIndex = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
        return slashIndex >= 0 ? filePath.substring(slashIndex + 1) : filePath;
    }

    /**
     * 计算基础统计摘要（用于大结果集）
     */
    private static String computeBasicStats(List<?> rows) {
        // Statistics need map rows. Column keys come from the first row only, so a column missing
        // from that row is never summarized.
        if (rows.isEmpty() || !(rows.get(0) instanceof Map)) return "";

        Map<?, ?> firstRow = (Map<?, ?>) rows.get(0);
        StringBuilder stats = new StringBuilder("统计摘要:\n");

        for (Object key : firstRow.keySet()) {
            String colName = String.valueOf(key);
            boolean isNumeric = true;
            // min starts at the largest double and max at the most negative one, so the first
            // parsed value replaces both.
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
            int numericCount = 0;

            // 采样前后各100行做统计（不足200行时逐行统计一次）
            for (int i = 0; i < rows.size() && i < 200; i++) {
                // At most 200 rows are sampled: the first 100 and the last 100. With 500 rows, i
                // from 0 to 99 reads indexes 0 to 99, and i from 100 to 199 reads 500-200+i, which
                // is indexes 400 to 499. With 200 rows or fewer, each row is read once in order.
                int idx = (i < 100 || rows.size() <= 200) ? i : (rows.size() - 200 + i);
                if (idx < 0 || idx >= rows.size()) continue;
                Object row = rows.get(idx);
                if (!(row instanceof Map)) continue;

                Object val = ((Map<?, ?>) row).get(key);
                // Null cells are skipped and do not count as samples.
                if (val == null) continue;

                try {
                    // Values are parsed from their string form, so numeric strings count too. The
                    // first value that fails to parse marks the whole column as non-numeric and
                    // stops its scan.
                    double d = Double.parseDouble(String.valueOf(val));
                    min = Math.min(min, d);
                    max = Math.max(max, d);
                    sum += d;
                    numericCount++;
                } catch (NumberFormatException e) {
                    isNumeric = false;
                    break;
                }
            }

            // A column is reported only if every sampled non-null value parsed and at least one
            // did. The average divides by the sample count; for example, values 2, 4 and 9 give
            // min=2.00, max=9.00, avg=5.00, samples=3.
            if (isNumeric && numericCount > 0) {
                stats.append("  ").append(colName)
                        .append(": min=").append(String.format("%.2f", min))
                        .append(", max=").append(String.format("%.2f", max))
                        .append(", avg=").append(String.format("%.2f", sum / numericCount))
                        .append(", samples=").append(numericCount)
                        .append("\n");
            }
        }
        return stats.toString();
    }

    private static String normalizeSqlPreview(String sql) {
        if (sql == null || sql.isBlank()) {
            return "";
        }
        // Every run of whitespace, newlines included, collapses to a single space, so the preview
        // stays on one line.
        String normalized = sql.replaceAll("\\s+", " ").trim();
        // Longer text keeps 177 characters plus three dots, exactly 180 characters in all.
        if (normalized.length() <= 180) {
            return normalized;
        }
        return normalized.substring(0, 177) + "...";
    }
}
