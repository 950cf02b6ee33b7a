/*
 * Splits one SQL file's text into named snippets and attaches search metadata to each. extract
 * runs a block-comment pass and then a line-comment pass over the stripped text, and appends their
 * results with block snippets first. Only when both passes return nothing is the whole file kept
 * as one snippet named after the file. Every snippet then goes through enrichMetadata, which adds
 * FROM/JOIN table names, Han-script keywords from the name and description, and date-like fields
 * compared to quoted digit literals.
 */
package com.mivelor.server.agent.sqlknowledge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * SQL 片段提取器 — 从 .sql 文件中提取注释式/文件级 SQL 片段。
 * <p>
 * 提取策略：
 * 1. 块注释式（/* *\/ 中含 名称/name）— 提取名称、描述、SQL
 * 2. 行注释式（-- 标题 / -- 名称 / -- 说明）— 提取名称、描述、SQL
 * 3. 文件级（前两种都没有结果）— 整个文件作为一个片段
 */
@Component
public class SqlSnippetExtractor {

    // 匹配 FROM/JOIN 后的表名
    private static final Pattern TABLE_NAME_PATTERN = Pattern.compile(
            "(?:FROM|JOIN)\\s+([a-zA-Z_][a-zA-Z0-9_]*(?:\\.[a-zA-Z_][a-zA-Z0-9_]*)?)\\s", Pattern.CASE_INSENSITIVE);

    // 匹配日期字面量: field = 'yyyy-MM-dd' 或 field = 'yyyyMMdd'
    private static final Pattern DATE_LITERAL_PATTERN = Pattern.compile(
            "(\\w*(?:date|dt|ds|pt|day)\\w*)\\s*=\\s*'(\\d{4}-?\\d{2}-?\\d{2})'", Pattern.CASE_INSENSITIVE);

    // 块注释模式: /* ... */ (支持跨行)
    private static final Pattern BLOCK_COMMENT_PATTERN = Pattern.compile(
            "/\\*([^*]|\\*(?!/))*\\*/", Pattern.DOTALL);

    // 从注释中提取名称行: -- 名称：xxx 或 名称：xxx
    private static final Pattern NAME_IN_COMMENT = Pattern.compile(
            "(?:名称|name)\\s*[:：]\\s*(.+)", Pattern.CASE_INSENSITIVE);

    // 从注释中提取描述行: 说明：xxx
    private static final Pattern DESC_IN_COMMENT = Pattern.compile(
            "(?:说明|desc|description)\\s*[:：]\\s*(.+)", Pattern.CASE_INSENSITIVE);

    /**
     * 从 SQL 文件内容中提取所有 SQL 片段。
     */
    public List<SqlSnippetModel> extract(String filePath, String content, long fileMtime, long fileSize) {
        // Null or whitespace-only content yields an empty list rather than a file-level snippet,
        // so such a file produces no rows.
        if (content == null || content.isBlank()) {
            return Collections.emptyList();
        }

        List<SqlSnippetModel> snippets = new ArrayList<>();
        String trimmed = content.strip();

        // 第一轮：块注释级（/* */ 格式，name 嵌在注释块中）
        List<SqlSnippetModel> blockSnippets = extractByBlockComments(filePath, trimmed, fileMtime, fileSize);
        if (!blockSnippets.isEmpty()) {
            snippets.addAll(blockSnippets);
        }

        // 第二轮：行注释级（-- name/desc 格式）— 即使第一轮有结果也要执行
        List<SqlSnippetModel> lineSnippets = extractByLineComments(filePath, trimmed, fileMtime, fileSize);
        // The two passes are independent: a file with both named block comments and titled line
        // comments yields snippets from each, and each pass numbers its own snippetOrder from 0.
        if (!lineSnippets.isEmpty()) {
            snippets.addAll(lineSnippets);
        }

        // 第三轮：文件级 — 前两轮都没有结果
        if (snippets.isEmpty()) {
            SqlSnippetModel fallback = new SqlSnippetModel();
            fallback.setFilePath(filePath);
            fallback.setFileMtime(fileMtime);
            fallback.setFileSize(fileSize);
            fallback.setSnippetName(extractFileNameWithoutExt(filePath));
            fallback.setSqlText(trimmed);
            fallback.setSnippetOrder(0);
            enrichMetadata(fallback);
            snippets.add(fallback);
        }

        return snippets;
    }

    /**
     * 提取行注释级片段: 单 -- 注释块包含 name/desc，后面紧跟 SQL。
     * 格式: -- 标题\n-- 说明：xxx\nSELECT ...;\n
     */
    private List<SqlSnippetModel> extractByLineComments(String filePath, String content, long fileMtime, long fileSize) {
        List<SqlSnippetModel> snippets = new ArrayList<>();
        // Splitting on \n keeps a trailing \r on CRLF lines; strip() removes it before every test,
        // while SQL lines are appended unstripped.
        String[] lines = content.split("\n");
        int order = 0;

        int i = 0;
        while (i < lines.length) {
            String line = lines[i].strip();

            // 空行跳过
            if (line.isEmpty()) {
                i++;
                continue;
            }

            // 检查是否是注释块的开始（以 -- 开头，但不是 --- 分隔线）
            if (line.startsWith("--") && !line.startsWith("---")) {
                // A header must carry text: a bare -- or one followed only by dashes, e.g. -- ---,
                // is skipped as a separator.
                String commentText = line.substring(2).strip();
                if (commentText.isEmpty() || commentText.matches("-+")) {
                    i++;
                    continue;
                }

                // 收集连续的注释行
                StringBuilder titleBuilder = new StringBuilder();
                StringBuilder descBuilder = new StringBuilder();
                String snippetName = null;

                // i has not been advanced, so this loop re-reads the header's first line and then
                // takes every following line that starts with --.
                while (i < lines.length && lines[i].strip().startsWith("--")) {
                    String cLine = lines[i].strip().substring(2).strip();
                    Matcher nameMatcher = NAME_IN_COMMENT.matcher(cLine);
                    Matcher descMatcher = DESC_IN_COMMENT.matcher(cLine);

                    // Each line fills one role: a name line sets snippetName (a later one
                    // overwrites it), a description line adds to descBuilder, and any other text
                    // joins the title. E.g. -- 日订单量 then -- 说明：按天统计 gives the title 日订单量 and the
                    // description 按天统计.
                    if (nameMatcher.matches()) {
                        snippetName = nameMatcher.group(1).strip();
                    } else if (descMatcher.matches()) {
                        descBuilder.append(descMatcher.group(1).strip()).append(" ");
                    } else if (!cLine.isEmpty()) {
                        titleBuilder.append(cLine).append(" ");
                    }
                    i++;
                }

                // 收集 SQL 语句（直到遇到下一个注释块、连续空行、或文件末尾）
                StringBuilder sqlBuilder = new StringBuilder();
                while (i < lines.length) {
                    String sLine = lines[i].strip();

                    // 片段结束判断：
                    // - 空行：后面是新注释块时停止
                    // - 多个连续空行（≥2）→ 停止，防止合并多个片段
                    // - 新的 -- 注释且当前 SQL 已以 ; 结尾 → 停止
                    if (sLine.isEmpty() && sqlBuilder.length() > 0) {
                        // 往前看：跳过后续空行，检查是否跟新注释或多段空行
                        int lookAhead = i + 1;
                        // Cases with a blank at i: blank then SQL gives lookAhead = i+1, a
                        // difference of 1, and the blank is kept; two blanks then SQL give
                        // lookAhead = i+2, a difference of 2, and collection stops; blank then --
                        // stops at once. A blank seen before any SQL is appended without this
                        // check.
                        while (lookAhead < lines.length && lines[lookAhead].strip().isEmpty()) {
                            lookAhead++;
                        }
                        // Breaking without advancing i leaves the blank lines to the outer loop,
                        // which skips them before it reads the next header.
                        if ((lookAhead < lines.length && lines[lookAhead].strip().startsWith("--"))
                                || lookAhead - i >= 2) {
                            // 空行后是新注释块或连续多个空行 → 停止收集，不消费空行
                            break;
                        }
                        // 单个空行后是 SQL → 保留空行继续收集
                    }

                    // 遇到新的 -- 注释 → 当前 SQL 已完整时作为新片段
                    if (sLine.startsWith("--") && !sLine.startsWith("---") && sqlBuilder.length() > 0) {
                        // A -- line that comes after SQL not yet ending in ; is kept as part of
                        // that SQL, so comments inside a statement stay with it; after a finished
                        // statement, the -- line starts the next snippet.
                        String currentSql = sqlBuilder.toString().strip();
                        if (currentSql.endsWith(";")) {
                            // 已完整 SQL，新注释是下一个片段的开始
                            break;
                        }
                        // 不完整 SQL 的注释行加入 SQL 内容
                    }

                    // SQL 语句以分号结尾，且下一行是新注释行 → 不含后续标题注释
                    if (sLine.endsWith(";") && i + 1 < lines.length) {
                        // Looking one line ahead includes the ;-terminated line and closes the
                        // snippet before the next header; a following --- line does not count as a
                        // header here.
                        String nextLine = lines[i + 1].strip();
                        if (nextLine.startsWith("--") && !nextLine.startsWith("---")) {
                            // 下一行是标题注释 → 包含分号行，停止收集
                            sqlBuilder.append(lines[i]).append("\n");
                            i++;
                            break;
                        }
                    }

                    sqlBuilder.append(lines[i]).append("\n");
                    i++;
                }

                // A header at the end of the file leaves empty SQL, which isValidSql rejects, so
                // those comment lines produce no snippet.
                String sql = sqlBuilder.toString().strip();
                if (isValidSql(sql)) {
                    SqlSnippetModel snippet = new SqlSnippetModel();
                    snippet.setFilePath(filePath);
                    snippet.setFileMtime(fileMtime);
                    snippet.setFileSize(fileSize);
                    // Without a name line, the title lines joined by single spaces become the
                    // name; with neither, the name is an empty string.
                    snippet.setSnippetName(snippetName != null ? snippetName : titleBuilder.toString().strip());
                    snippet.setDescription(descBuilder.toString().strip());
                    snippet.setSqlText(sql);
                    snippet.setSnippetOrder(order++);
                    enrichMetadata(snippet);
                    snippets.add(snippet);
                }
            } else {
                // 不是注释行 → 跳过（可能是文件开头的裸 SQL）
                i++;
            }
        }

        return snippets;
    }

    private List<SqlSnippetModel> extractByBlockComments(String filePath, String content, long fileMtime, long fileSize) {
        List<SqlSnippetModel> snippets = new ArrayList<>();
        Matcher matcher = BLOCK_COMMENT_PATTERN.matcher(content);

        int order = 0;
        while (matcher.find()) {
            String commentBlock = matcher.group();
            int commentEnd = matcher.end();

            // 从注释块中提取名称和描述
            String snippetName = null;
            String description = null;

            String commentInner = commentBlock.substring(2, commentBlock.length() - 2);
            Matcher nameMatcher = NAME_IN_COMMENT.matcher(commentInner);
            // The pattern's . does not cross line ends, so find() takes the rest of the first name
            // line; e.g. name: 订单明细 gives 订单明细. The first description line is read the same way.
            if (nameMatcher.find()) {
                snippetName = nameMatcher.group(1).strip();
            }
            Matcher descMatcher = DESC_IN_COMMENT.matcher(commentInner);
            if (descMatcher.find()) {
                description = descMatcher.group(1).strip();
            }

            if (snippetName == null) {
                // 注释块中没有名称行，跳过
                continue;
            }

            // 提取注释块后面紧跟的 SQL（到下一个注释块或文件末尾）
            String sql = content.substring(commentEnd);

            // 处理下一个注释块的起始位置，只取注释块之间的 SQL
            int nextBlockStart = sql.indexOf("/*");
            while (nextBlockStart >= 0 && sql.startsWith("/*+", nextBlockStart)) {
                nextBlockStart = sql.indexOf("/*", nextBlockStart + 3);
            }
            String sqlPart = nextBlockStart > 0 ? sql.substring(0, nextBlockStart) : sql;

            sql = sqlPart.strip();

            if (!isValidSql(sql)) {
                continue;
            }

            SqlSnippetModel snippet = new SqlSnippetModel();
            snippet.setFilePath(filePath);
            snippet.setFileMtime(fileMtime);
            snippet.setFileSize(fileSize);
            snippet.setSnippetName(snippetName);
            snippet.setDescription(description != null ? description : "");
            snippet.setSqlText(sql);
            snippet.setSnippetOrder(order++);
            enrichMetadata(snippet);
            snippets.add(snippet);
        }

        return snippets;
    }

    // ── 内部方法 ──

    private void enrichMetadata(SqlSnippetModel snippet) {
        String sql = snippet.getSqlText();

        // 提取表名
        List<String> tables = extractTableNames(sql);
        snippet.setTables(tables);

        // 提取关键词
        String text = (snippet.getSnippetName() != null ? snippet.getSnippetName() : "")
                + " " + (snippet.getDescription() != null ? snippet.getDescription() : "");
        List<String> keywords = extractKeywords(text);
        snippet.setKeywords(keywords);

        // 日期字面量检测
        DateLiteralInfo dateInfo = detectDateLiterals(sql);
        snippet.setHasDateLiteral(dateInfo.hasDateLiteral);
        snippet.setPartitionFields(dateInfo.partitionFields);
        snippet.setRewritePolicy(dateInfo.primaryField);
    }

    List<String> extractTableNames(String sql) {
        Set<String> tables = new LinkedHashSet<>();
        // The appended space lets a name at the very end of the text meet the pattern's required
        // trailing whitespace; e.g. SELECT * FROM dw.orders yields dw.orders.
        Matcher matcher = TABLE_NAME_PATTERN.matcher(sql + " ");
        while (matcher.find()) {
            String table = matcher.group(1).toLowerCase();
            // 过滤 SQL 关键词误匹配
            if (!isKeyword(table)) {
                tables.add(table);
            }
        }
        return new ArrayList<>(tables);
    }

    DateLiteralInfo detectDateLiterals(String sql) {
        DateLiteralInfo info = new DateLiteralInfo();
        Matcher matcher = DATE_LITERAL_PATTERN.matcher(sql);
        Set<String> fields = new LinkedHashSet<>();
        // Each match compares a field whose name contains date, dt, ds, pt or day with a quoted
        // eight-digit value, dashes optional; e.g. biz_dt = '...' records biz_dt, lower-cased and
        // deduplicated.
        while (matcher.find()) {
            info.hasDateLiteral = true;
            fields.add(matcher.group(1).toLowerCase());
        }
        info.partitionFields = new ArrayList<>(fields);
        // The first field in text order becomes primaryField, which enrichMetadata stores as the
        // rewrite policy; it is null when no literal is found.
        info.primaryField = fields.isEmpty() ? null : fields.iterator().next();
        return info;
    }

    private List<String> extractKeywords(String text) {
        if (text == null || text.isBlank()) return Collections.emptyList();
        // 简单的中文分词：提取连续中文字符组
        Set<String> keywords = new LinkedHashSet<>();

        // 提取连续中文片段（2+ 字的 bi-gram）
        StringBuilder chinese = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Only Han-script characters build runs; any other character, spaces included, ends a
            // run, and one-character runs are dropped.
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                chinese.append(c);
            } else {
                if (chinese.length() >= 2) {
                    addBigrams(chinese.toString(), keywords);
                }
                chinese.setLength(0);
            }
        }
        if (chinese.length() >= 2) {
            addBigrams(chinese.toString(), keywords);
        }

        return new ArrayList<>(keywords);
    }

    private void addBigrams(String text, Set<String> keywords) {
        // For 日订单量 this adds 日订单量, 日订, 订单 and 单量; the set drops repeats across runs.
        keywords.add(text); // 整个片段也是关键词
        for (int i = 0; i < text.length() - 1; i++) {
            keywords.add(text.substring(i, i + 2));
        }
    }

    private boolean isValidSql(String sql) {
        if (sql == null || sql.isBlank()) return false;
        // A case-insensitive substring test rather than a parse, so any text that contains one of
        // these words anywhere counts as SQL.
        String upper = sql.toUpperCase();
        return upper.contains("SELECT") || upper.contains("INSERT") || upper.contains("CREATE")
                || upper.contains("UPDATE") || upper.contains("DELETE") || upper.contains("WITH")
                || upper.contains("ALTER") || upper.contains("DROP");
    }

    private String extractFileNameWithoutExt(String filePath) {
        String name = filePath;
        // Only / counts as a separator, and the last dot starts the extension: a/b/x.v1.sql gives
        // x.v1, and a name without a dot is kept whole.
        int lastSlash = name.lastIndexOf('/');
        if (lastSlash >= 0) {
            name = name.substring(lastSlash + 1);
        }
        int lastDot = name.lastIndexOf('.');
        if (lastDot >= 0) {
            name = name.substring(0, lastDot);
        }
        return name;
    }

    private boolean isKeyword(String word) {
        return Set.of("select", "from", "where", "and", "or", "not", "in", "on", "join",
                "left", "right", "inner", "outer", "cross", "full", "group", "order", "by",
                "having", "limit", "offset", "union", "insert", "update", "delete", "create",
                "drop", "alter", "as", "set", "into", "values", "table", "view", "index",
                "exists", "between", "like", "is", "null", "true", "false", "case", "when",
                "then", "else", "end", "distinct", "all").contains(word);
    }

    static class DateLiteralInfo {
        boolean hasDateLiteral;
        List<String> partitionFields = new ArrayList<>();
        String primaryField;
    }
}
