/*
 * Finds MaxCompute error codes of the form "ODPS-" plus seven digits, either in a query result or
 * in a raw failure message, and turns each finding into an ErrorDetectionResult with an error
 * type, retry and SQL-fix flags, and a suggestion text. detectError and detectFromMessage feed any
 * match into buildErrorResult. buildErrorResult splits the code into module, error and severity
 * parts and classifies by module. For SQL modules it then refines the type from message keywords.
 * Last, applyStructuralSubtypeIfNeeded can override the result when a "table not found" token is
 * really a function, column, alias or CTE name, using the SqlIdentifierClassifier and a context
 * built from the SQL text and known schemas. The public static helpers give a reduced,
 * instance-free path through code extraction and keyword suggestions.
 */
package com.mivelor.server.agent.core;

import com.mivelor.server.dto.QueryResultDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ODPS 错误检测器
 * 
 * 能力：
 * 1. 从 QueryResultDTO 中检测错误（列名/数据）
 * 2. 解析 ODPS 错误码：ODPS-ABCDEFG
 * 3. 根据模块代码分类错误类型
 * 4. 针对 SQL 错误模块生成具体的修复建议
 */
@Component
public class OdpsErrorDetector {

    private static final Logger log = LoggerFactory.getLogger(OdpsErrorDetector.class);

    /**
     * May be null when the injecting constructor receives null; buildClassificationContext and
     * applyStructuralSubtypeIfNeeded then skip their work, and generateSqlFixSuggestion skips its
     * function check, so detection still runs without identifier analysis.
     */
    private final SqlIdentifierClassifier identifierClassifier;

    /**
     * Stores the supplied classifier as is; nothing here calls init on it.
     */
    public OdpsErrorDetector(SqlIdentifierClassifier identifierClassifier) {
        this.identifierClassifier = identifierClassifier;
    }

    /**
     * Builds a private classifier through createStandaloneClassifier, so init has already run
     * before any detection call.
     */
    public OdpsErrorDetector() {
        this.identifierClassifier = createStandaloneClassifier();
    }

    // ODPS 错误码格式: ODPS-{模块代码(2位)}{错误代码(4位)}{严重程度(1位)}
    // 例如: ODPS-0130211, ODPS-0123141
    // 注意：模块代码可以是 "00" 或 "01" 等
    private static final Pattern ODPS_ERROR_PATTERN = 
            Pattern.compile("ODPS-(\\d{2})(\\d{4})(\\d)");

    // 可重试的模块代码集合
    private static final Set<String> RETRYABLE_MODULES = Set.of("00");

    // 需要 SQL 修复的模块代码集合
    private static final Set<String> SQL_ERROR_MODULES = Set.of("01", "08");

    /**
     * 检测结果中的错误
     *
     * @param result 查询结果
     * @return 错误检测结果
     */
    public ErrorDetectionResult detectError(QueryResultDTO result) {
        // Passes no SQL and an empty schema map, so any classification context is built without
        // statement text.
        return detectError(result, null, Map.of());
    }

    /**
     * Column names are scanned before the first data row, and the first code found anywhere ends
     * the search. For example, a column named "ODPS-0130211: ..." yields module "01", error
     * "3021", severity "1".
     */
    public ErrorDetectionResult detectError(QueryResultDTO result, String sql, Map<String, AgentContext.TableSchema> knownSchemas) {
        // A null result counts as no error, unlike detectFromMessage, which reports an empty
        // message as an UNKNOWN error.
        if (result == null) {
            return ErrorDetectionResult.noError();
        }
        // Built once before scanning, even when nothing is found; only buildErrorResult uses it.
        SqlIdentifierClassifier.ClassificationContext context = buildClassificationContext(sql, knownSchemas);

        // 检查列名
        List<QueryResultDTO.ColumnInfo> columns = result.getColumns();
        // A null column list or a null column name is skipped. find() lets the code sit anywhere
        // inside the name, not only as the whole name.
        if (columns != null) {
            for (QueryResultDTO.ColumnInfo col : columns) {
                if (col.getName() != null) {
                    Matcher matcher = ODPS_ERROR_PATTERN.matcher(col.getName());
                    // Returning on the first hit means later columns and all row data go
                    // unexamined once a column name matches.
                    if (matcher.find()) {
                        log.warn("[OdpsErrorDetector] Error detected in column name: {}", col.getName());
                        return buildErrorResult(matcher, col.getName(), "column_name", context);
                    }
                }
            }
        }

        // 检查数据行（检查第一行）
        List<Map<String, Object>> rows = result.getRows();
        // Only row 0 is inspected; an error code appearing only in later rows is not detected. The
        // cell order depends on the map implementation the DTO returns.
        if (rows != null && !rows.isEmpty()) {
            Map<String, Object> firstRow = rows.get(0);
            for (Map.Entry<String, Object> entry : firstRow.entrySet()) {
                Object value = entry.getValue();
                if (value != null) {
                    // toString lets non-string cells be scanned too; null cells are skipped above.
                    String cellStr = value.toString();
                    Matcher matcher = ODPS_ERROR_PATTERN.matcher(cellStr);
                    if (matcher.find()) {
                        log.warn("[OdpsErrorDetector] Error detected in row data: {}", cellStr);
                        return buildErrorResult(matcher, cellStr, "row_data", context);
                    }
                }
            }
        }

        // Plain-text failures without an ODPS code inside the result are not detected here; they
        // need detectFromMessage.
        return ErrorDetectionResult.noError();
    }

    /**
     * 从 ODPS 返回的原始错误信息中检测错误码
     * 用于非列名/非数据行的错误
     *
     * @param rawMessage ODPS 原始错误信息
     * @return 错误检测结果
     */
    public ErrorDetectionResult detectFromMessage(String rawMessage) {
        // Passes no SQL and an empty schema map, matching the one-argument detectError.
        return detectFromMessage(rawMessage, null, Map.of());
    }

    /**
     * Meant for a failed execution, so it never returns a no-error result. The paths are: empty
     * input gives UNKNOWN, a code gives buildErrorResult, and any other text gives keyword
     * refinement plus the structural override.
     */
    public ErrorDetectionResult detectFromMessage(String rawMessage, String sql, Map<String, AgentContext.TableSchema> knownSchemas) {
        // Null and "" are treated alike. No code fields are set, and needsSqlFix is true so the
        // caller still attempts a rewrite.
        if (rawMessage == null || rawMessage.isEmpty()) {
            // 执行失败但返回空消息时，返回 UNKNOWN 错误而非 noError
            ErrorDetectionResult result = new ErrorDetectionResult();
            result.setHasError(true);
            result.setErrorType(ErrorType.UNKNOWN);
            result.setRawMessage("SQL 执行失败，ODPS 未返回详细错误信息");
            result.setNeedsSqlFix(true);
            result.setSuggestion("执行失败，无法获取详细错误信息。建议: 1) 检查 LogView 查看完整错误; 2) 简化 SQL 重试; 3) 检查表名和列名是否正确");
            return result;
        }

        Matcher matcher = ODPS_ERROR_PATTERN.matcher(rawMessage);
        if (matcher.find()) {
            // Only the first 100 characters are logged. A 250-character message logs characters 0
            // to 99, and a 40-character one logs whole.
            log.info("[OdpsErrorDetector] Error detected from message: {}", 
                     rawMessage.substring(0, Math.min(100, rawMessage.length())));
            // The classification context is built only in this branch and in the no-code branch
            // below, not for an empty message.
            return buildErrorResult(matcher, rawMessage, "instance_error",
                    buildClassificationContext(sql, knownSchemas));
        }

        // 无 ODPS 错误码，但 instance 失败了，可能是其他类型错误
        ErrorDetectionResult result = new ErrorDetectionResult();
        result.setHasError(true);
        // Without a code there is no module to classify by, so keyword refinement alone picks
        // PERMISSION_ERROR, RESOURCE_ERROR or SQL_ERROR.
        ErrorType refinedType = refineErrorType(rawMessage);
        result.setErrorType(refinedType);
        result.setRawMessage(rawMessage);
        // PERMISSION_ERROR and RESOURCE_ERROR leave needsSqlFix false, so they are not handed on
        // for an SQL rewrite.
        result.setNeedsSqlFix(refinedType == ErrorType.SQL_ERROR || refinedType == ErrorType.UNKNOWN);
        // Uses the keyword table directly, since no code is available for the code-specific table.
        result.setSuggestion(generateSqlFixSuggestion(rawMessage));
        // Runs last so that it can replace the keyword-based type and suggestion when a "table not
        // found" token is a non-table identifier.
        applyStructuralSubtypeIfNeeded(result, rawMessage, buildClassificationContext(sql, knownSchemas));
        return result;
    }

    /**
     * 构建错误检测结果
     */
    private ErrorDetectionResult buildErrorResult(Matcher matcher, String rawMessage, String source,
                                                 SqlIdentifierClassifier.ClassificationContext context) {
        // Reads the groups of the caller's last successful find(); the caller must have called
        // find() and got true first.
        String moduleCode = matcher.group(1);
        String errorCode = matcher.group(2);
        String severity = matcher.group(3);
        // Rebuilt from the three groups, so it equals the matched text. For example,
        // "ODPS-0123141" splits into "01", "2314" and "1" and rejoins unchanged.
        String fullErrorCode = "ODPS-" + moduleCode + errorCode + severity;

        ErrorDetectionResult result = new ErrorDetectionResult();
        result.setHasError(true);
        result.setFullErrorCode(fullErrorCode);
        result.setModuleCode(moduleCode);
        result.setErrorCode(errorCode);
        // The severity group is exactly one digit, so parseInt yields 0 to 9 and cannot throw
        // here.
        result.setSeverity(Integer.parseInt(severity));
        result.setRawMessage(rawMessage);
        result.setErrorSource(source);

        // 根据模块代码分类错误类型
        if (SQL_ERROR_MODULES.contains(moduleCode)) {
            // 先根据 ODPS 错误码生成修复建议
            result.setSuggestion(generateSqlFixSuggestionByCode(fullErrorCode, rawMessage));
            // 按错误信息细化类型
            ErrorType refinedType = refineErrorType(rawMessage);
            // Module "01" or "08" marks an SQL-side error, but message keywords can still turn it
            // into PERMISSION_ERROR or RESOURCE_ERROR. The code-based suggestion set above is kept
            // either way.
            result.setErrorType(refinedType);
            // PERMISSION/RESOURCE 不需要 SQL 修复，交给上层决策
            result.setNeedsSqlFix(refinedType == ErrorType.SQL_ERROR);
            // SQL-module errors are never retried unchanged; the SQL must change first.
            result.setNeedsRetry(false);
        } else if (RETRYABLE_MODULES.contains(moduleCode)) {
            // Module "00" sets retry and leaves needsSqlFix untouched, so a transient failure is
            // retried rather than rewritten.
            result.setErrorType(ErrorType.TRANSIENT_ERROR);
            result.setNeedsRetry(true);
            result.setSuggestion("临时性错误，建议稍后重试");
        } else {
            // Any other module, such as "04" in ODPS-0420095, gets this fixed text and not the
            // code table. The retry and fix flags stay at the result's own defaults.
            result.setErrorType(ErrorType.SYSTEM_ERROR);
            result.setSuggestion("系统错误，请联系管理员或查看日志");
        }

        // Runs after module classification, so a matching identifier token can turn a PERMISSION,
        // SYSTEM or TRANSIENT result into SQL_ERROR with retry off.
        applyStructuralSubtypeIfNeeded(result, rawMessage, context);

        log.info("[OdpsErrorDetector] Error detected: code={}, type={}, needsSqlFix={}",
                fullErrorCode, result.getErrorType(), result.isNeedsSqlFix());

        return result;
    }

    /**
     * 根据错误信息细化错误类型
     * 权限/资源问题不能提交给 AI 改 SQL
     */
    private ErrorType refineErrorType(String rawMessage) {
        // Null falls back to SQL_ERROR so callers still get a type.
        if (rawMessage == null) return ErrorType.SQL_ERROR;
        // Lower-casing makes every keyword test case-insensitive.
        String lower = rawMessage.toLowerCase();

        // 权限错误
        if (lower.contains("permission denied") || lower.contains("access denied")
                || lower.contains("authorization exception") || lower.contains("authorization failed")) {
            // Permission is tested before resource, so a message holding both "access denied" and
            // "out of quota" is classed PERMISSION_ERROR.
            return ErrorType.PERMISSION_ERROR;
        }
        // 资源错误
        if (lower.contains("resources exceeded") || lower.contains("out of quota")
                || (lower.contains("memory") && lower.contains("exceeded"))
                || lower.contains("buffer overflow")
                || lower.contains("worker oom")) {
            // "memory" and "exceeded" may sit anywhere in the message; both must be present.
            return ErrorType.RESOURCE_ERROR;
        }
        return ErrorType.SQL_ERROR;
    }

    /**
     * 根据完整 ODPS 错误码生成针对性的 SQL 修复建议
     * 给 AI 可操作的修复指导，而非泛泛原文
     */
    private String generateSqlFixSuggestionByCode(String fullErrorCode, String errorMessage) {
        // Matches the full code including the severity digit, so ODPS-0130012 does not hit the
        // ODPS-0130013 case and falls to default.
        return switch (fullErrorCode) {
            // ODPS-0010000: 系统内部错误
            case "ODPS-0010000" ->
                "系统内部错误，通常为临时性问题。建议：1) 稍后重试；" +
                "2) 如包含正则相关错误，检查 RLIKE 表达式语法；3) 如持续失败请联系技术支持";

            // ODPS-0110042: StreamTunnel 数据通道错误
            case "ODPS-0110042" ->
                "StreamTunnel 数据通道错误。建议：1) 使用 INSERT INTO/OVERWRITE 替代流式写入；" +
                "2) 检查网络连接稳定性；3) 确认目标表未被锁定";

            // ODPS-0110061: Schema Evolution 冲突
            case "ODPS-0110061" ->
                "Schema Evolution 冲突，表结构在操作期间被变更。建议：" +
                "1) 检查是否有并发 ALTER TABLE 操作；2) 重新 DESC table_name 获取最新结构后重试";

            // ODPS-0121096: MetaStore 并发冲突
            case "ODPS-0121096" ->
                "MetaStore 元数据并发冲突。建议：1) 避免对同一张表并发执行 DDL 操作；" +
                "2) 等待 30 秒后重试；3) 检查是否有其他作业正在修改该表";

            // ODPS-0123031: 分区操作错误
            case "ODPS-0123031" ->
                "分区操作错误。建议：1) 使用 getTablePartitions 工具确认分区是否存在；" +
                "2) 检查分区规格格式（如 pt=20240101）；3) 确认分区列类型匹配";

            // ODPS-0130013: DDL 语句错误
            case "ODPS-0130013" ->
                "DDL 执行失败。建议：1) 检查 CREATE/ALTER/DROP 语法是否符合 MaxCompute 规范；" +
                "2) 确认有操作权限；3) 检查表/列名是否合法（不使用保留字）";

            // ODPS-0420095: Worker 内存溢出
            case "ODPS-0420095" ->
                "Worker 内存溢出。建议：1) 减少 SELECT 列数或加 LIMIT 限制；" +
                "2) 优化 JOIN 条件减少数据膨胀；3) 添加 set odps.sql.mapper.memory=4096; 增大内存配额";

            // ODPS-1850001: 通用内部错误
            case "ODPS-1850001" ->
                "MaxCompute 内部未知错误。建议：1) 简化 SQL 重试（去掉复杂嵌套）；" +
                "2) 拆分为多步执行；3) 如持续失败请联系平台支持";

            default -> {
                // 根据错误信息内容进一步识别
                if (fullErrorCode.startsWith("ODPS-0130")) {
                    yield generateSqlFixSuggestion(errorMessage);
                } else if (fullErrorCode.startsWith("ODPS-0123")) {
                    if (errorMessage != null && errorMessage.toLowerCase().contains("timeout")) {
                        yield "作业执行超时。建议：1) 优化 SQL 减少数据量；" +
                              "2) 添加 set odps.sql.joiner.instances=... 调整并发度";
                    }
                    yield generateSqlFixSuggestion(errorMessage);
                }
                yield generateSqlFixSuggestion(errorMessage);
            }
        };
    }

    /**
     * 从错误消息中提取 table not found 的目标 token
     * 例如：table not found: 'TOOLUPPER' → 返回 "TOOLUPPER"
     */
    private String extractTableNotFoundToken(String errorMessage) {
        // Null input gives null, which both callers treat as no token.
        if (errorMessage == null) return null;
        // 格式通常是：table not found: 'xxx'
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                "table not found[^']*'(.*?)'", java.util.regex.Pattern.CASE_INSENSITIVE);
        // Case-insensitive. The capture is the text between the first pair of single quotes after
        // the phrase, so "Table not found: 'TOOLUPPER' in …" gives "TOOLUPPER", and "table not
        // found: ''" gives an empty string. A message with no quotes after the phrase gives null.
        java.util.regex.Matcher matcher = pattern.matcher(errorMessage);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private SqlIdentifierClassifier.ClassificationContext buildClassificationContext(
            String sql,
            Map<String, AgentContext.TableSchema> knownSchemas) {
        // Without a classifier there is no context, and applyStructuralSubtypeIfNeeded returns
        // early for the same reason.
        if (identifierClassifier == null) {
            return null;
        }
        // A null schema map is replaced with an empty one before it reaches the classifier.
        return identifierClassifier.buildContext(sql, knownSchemas != null ? knownSchemas : Map.of());
    }

    private void applyStructuralSubtypeIfNeeded(ErrorDetectionResult result,
                                                String rawMessage,
                                                SqlIdentifierClassifier.ClassificationContext context) {
        // Any missing piece leaves the result exactly as buildErrorResult or detectFromMessage set
        // it.
        if (result == null || rawMessage == null || identifierClassifier == null) {
            return;
        }
        String lower = rawMessage.toLowerCase();
        // This cheap phrase test avoids compiling and running the extraction pattern for unrelated
        // messages.
        if (!lower.contains("table not found")) {
            return;
        }
        String token = extractTableNotFoundToken(rawMessage);
        // A blank token, such as one from "''", carries nothing to classify.
        if (token == null || token.isBlank()) {
            return;
        }
        SqlIdentifierClassifier.IdentifierType type = identifierClassifier.classify(token, context);
        // UNKNOWN means the classifier could not place the token, so the original type and
        // suggestion stand.
        if (type == SqlIdentifierClassifier.IdentifierType.UNKNOWN) {
            return;
        }
        // Only these five kinds trigger the override. Any other type, such as a real table, keeps
        // the original result.
        if (type == SqlIdentifierClassifier.IdentifierType.FUNCTION
                || type == SqlIdentifierClassifier.IdentifierType.COLUMN
                || type == SqlIdentifierClassifier.IdentifierType.TABLE_ALIAS
                || type == SqlIdentifierClassifier.IdentifierType.CTE_NAME
                || type == SqlIdentifierClassifier.IdentifierType.SELECT_ALIAS) {
            // The override forces an SQL rewrite and replaces the suggestion with the classifier's
            // explanation for this token and context.
            result.setErrorType(ErrorType.SQL_ERROR);
            result.setNeedsSqlFix(true);
            result.setNeedsRetry(false);
            result.setErrorSubtype("IDENTIFIER_MISCLASSIFICATION");
            result.setSuggestion(
                    identifierClassifier.buildMisclassificationSuggestion(token, context));
        }
    }

    /**
     * 根据 ODPS 错误信息生成 SQL 修复建议
     * 这是 Agent 自我修复的核心输入
     */
    private String generateSqlFixSuggestion(String errorMessage) {
        // Null input gets a generic prompt rather than an exception.
        if (errorMessage == null) {
            return "SQL 执行出错，请检查 SQL 语句";
        }

        // Category detection uses the lower-cased text, but several sub-checks below test the
        // original case or an upper-cased copy. Categories are tried in order, and the first match
        // returns.
        String lowerMessage = errorMessage.toLowerCase();

        // 1. 解析错误 - 通常是语法问题
        if (lowerMessage.contains("parse exception") || lowerMessage.contains("invalid token")) {
            // Inside the parse branch the sub-checks also run in order. For example, "parse
            // exception: invalid token '::'" has no NOW, ILIKE, DISTINCT ON, NATURAL JOIN or
            // LIMIT/OFFSET, so it reaches the "::" cast advice.
            if (errorMessage.contains("NOW") || errorMessage.contains("now")) {
                return "SQL 语法错误：MaxCompute 不支持 NOW() 函数，请使用 GETDATE() 替代";
            }
            if (errorMessage.contains("ILIKE") || errorMessage.contains("ilike")) {
                return "SQL 语法错误：MaxCompute 不支持 ILIKE，请使用 TOLOWER(col) LIKE '%keyword%' 替代";
            }
            if (errorMessage.contains("DISTINCT ON")) {
                return "SQL 语法错误：MaxCompute 不支持 DISTINCT ON，请使用 ROW_NUMBER() OVER(PARTITION BY ... ORDER BY ...) 替代";
            }
            if (errorMessage.contains("NATURAL JOIN") || errorMessage.contains("natural join")) {
                return "SQL 语法错误：MaxCompute 不支持 NATURAL JOIN，请使用显式 JOIN ... ON 条件";
            }
            // Both words must appear in upper case; lower-case "limit … offset" falls through to
            // the general syntax text.
            if (errorMessage.contains("LIMIT") && errorMessage.contains("OFFSET")) {
                return "SQL 语法错误：MaxCompute 不支持 LIMIT ... OFFSET，请使用 ROW_NUMBER() 窗口函数实现分页";
            }
            if (errorMessage.contains("::")) {
                return "SQL 语法错误：MaxCompute 不支持 PostgreSQL ::type 强转，请使用 CAST(expr AS type)";
            }
            if (errorMessage.contains("AUTO_INCREMENT")) {
                return "SQL 语法错误：MaxCompute 不支持 AUTO_INCREMENT，请使用 ROW_NUMBER() 或 UUID()";
            }
            return "SQL 语法错误，请检查 SQL 语法后重试。常见原因：使用了 MaxCompute 不支持的函数或语法（如 NOW/ILIKE/QUALIFY/NATURAL JOIN）";
        }

        // 2. 函数不存在
        if (lowerMessage.contains("function or view") && lowerMessage.contains("cannot be resolved")) {
            // Function names are matched on an upper-cased copy, and the first listed name wins. A
            // message naming both IFNULL and GROUP_CONCAT gets the IFNULL advice.
            if (errorMessage.toUpperCase().contains("IFNULL")) {
                return "函数 IFNULL 不存在，MaxCompute 使用 NVL(a, b) 替代";
            }
            if (errorMessage.toUpperCase().contains("ISNULL")) {
                return "函数 ISNULL 不存在，MaxCompute 使用 NVL(a, b) 替代";
            }
            if (errorMessage.toUpperCase().contains("DATE_FORMAT")) {
                return "函数 DATE_FORMAT 不存在，MaxCompute 使用 TO_CHAR(date, 'yyyy-mm-dd') 替代";
            }
            if (errorMessage.toUpperCase().contains("STR_TO_DATE")) {
                return "函数 STR_TO_DATE 不存在，MaxCompute 使用 TO_DATE(str, 'yyyy-mm-dd') 替代";
            }
            if (errorMessage.toUpperCase().contains("GROUP_CONCAT")) {
                return "函数 GROUP_CONCAT 不存在，MaxCompute 使用 WM_CONCAT(',', col) 替代";
            }
            if (errorMessage.toUpperCase().contains("STRING_AGG")) {
                return "函数 STRING_AGG 不存在，MaxCompute 使用 WM_CONCAT(',', col) 替代";
            }
            if (errorMessage.toUpperCase().contains("CURDATE")) {
                return "函数 CURDATE 不存在，MaxCompute 使用 TO_CHAR(GETDATE(),'yyyy-mm-dd') 替代";
            }
            if (errorMessage.toUpperCase().contains("DATE_SUB")) {
                return "函数 DATE_SUB 不存在，MaxCompute 使用 DATEADD(date, -n, 'dd') 替代";
            }
            if (errorMessage.toUpperCase().contains("DATE_TRUNC")) {
                return "函数 DATE_TRUNC 不存在或语法不同，MaxCompute 使用 TRUNC(date, 'mm') 或 DATETRUNC(date, 'mm')";
            }
            return "函数不存在，请检查函数名是否为 MaxCompute 支持的内置函数。" +
                   "常见替代: NOW→GETDATE, IFNULL→NVL, DATE_FORMAT→TO_CHAR, GROUP_CONCAT→WM_CONCAT";
        }

        // 3. 表不存在
        if (lowerMessage.contains("table not found")) {
            // 提取错误中可能是函数名的 token（误识别场景）
            String misclassifiedToken = extractTableNotFoundToken(errorMessage);
            // Classifies with a null context, so only a FUNCTION result changes the text here. The
            // context-aware reclassification happens in applyStructuralSubtypeIfNeeded.
            if (misclassifiedToken != null && identifierClassifier != null) {
                SqlIdentifierClassifier.IdentifierType type =
                        identifierClassifier.classify(misclassifiedToken, null);
                if (type == SqlIdentifierClassifier.IdentifierType.FUNCTION) {
                    return identifierClassifier.buildMisclassificationSuggestion(misclassifiedToken, null);
                }
            }
            // Used when there is no token, no classifier, or the token is not a function.
            return "表不存在，请检查表名是否正确。可使用 listTables 工具查看可用表";
        }

        // 4. 列不存在
        if (lowerMessage.contains("column not found") || lowerMessage.contains("invalid column")
                || lowerMessage.contains("invalid column reference")) {
            // "invalid column reference" also contains "invalid column", so either phrase lands
            // here.
            return "字段不存在，请检查字段名是否正确。可使用 getTableSchema 工具查看表结构";
        }

        // 5. 分区不存在
        if (lowerMessage.contains("partition not found") || lowerMessage.contains("partition does not exist")) {
            return "分区不存在，请检查分区条件。可使用 getTablePartitions 工具查看可用分区";
        }

        // 6. 权限不足
        if (lowerMessage.contains("permission denied") || lowerMessage.contains("access denied")
                || lowerMessage.contains("authorization exception")) {
            return "权限不足，请检查是否有该表的查询权限。请联系项目管理员授权";
        }

        // 7. DATE 与 DATETIME 不匹配
        if (lowerMessage.contains("invalid operand type") && lowerMessage.contains("date")) {
            // Checked before the general type-mismatch branch because that branch also matches
            // "invalid operand type". An "invalid operand type" message mentioning "date"
            // therefore gets this advice instead.
            return "DATE 与 DATETIME 类型不匹配。"
                    + "DATE 列请用字符串比较 (WHERE dt = '2024-06-18') 或 DATE 字面量 (WHERE dt = DATE '2024-06-18')，"
                    + "不要使用 TO_DATE() 函数（其返回 DATETIME 类型）";
        }

        // 8. 类型不匹配
        if (lowerMessage.contains("type mismatch") || lowerMessage.contains("illegal implicit type cast")
                || lowerMessage.contains("illegal type cast") || lowerMessage.contains("invalid operand type")) {
            return "数据类型不匹配，请检查字段类型或使用显式类型转换 CAST()。" +
                    "注意: MaxCompute 1.0 默认无 INT/FLOAT/VARCHAR，使用 BIGINT/DOUBLE/STRING。" +
                    "可在 SQL 前添加 set odps.sql.type.system.odps2=true; 启用扩展类型";
        }

        // 9. GROUP BY 错误
        if (lowerMessage.contains("expression not in group by key")) {
            return "GROUP BY 语法错误：SELECT 中的非聚合列必须出现在 GROUP BY 子句中";
        }

        // 10. 函数参数个数错误或参数非法
        if (lowerMessage.contains("invalid number of arguments") || lowerMessage.contains("invalid arguments")) {
            // MaxCompute 参数顺序提示
            if (errorMessage.toUpperCase().contains("DATEDIFF")) {
                return "DATEDIFF 参数错误：MaxCompute DATEDIFF 需要三个参数 DATEDIFF(date1, date2, 'dd')，" +
                       "不同于 MySQL 的两参数形式";
            }
            if (errorMessage.toUpperCase().contains("PERCENTILE")) {
                return "PERCENTILE 参数错误：MaxCompute PERCENTILE 第一参数必须是 BIGINT 类型，" +
                       "不接受 DECIMAL/DOUBLE。先用 CAST(col AS BIGINT) 转换";
            }
            return "函数参数错误，请检查函数的参数个数和类型是否符合要求";
        }

        // 11. UDF 错误
        if (lowerMessage.contains("user defined function exception") || lowerMessage.contains("invalid udf reference")) {
            return "自定义函数异常，请检查 UDF 定义和参数";
        }

        // 12. 数据溢出
        if (lowerMessage.contains("data overflow")) {
            return "数据溢出，可能是聚合函数计算结果超出数据类型范围，或除法运算除数为0";
        }

        // 13. 内存不足
        if (lowerMessage.contains("buffer overflow") || lowerMessage.contains("memory")) {
            // The bare "memory" test is broad, so the more specific categories are placed before
            // it.
            return "内存溢出，可能是 JOIN 操作中相同 Key 的数据过多。建议: 使用 MAPJOIN hint（/*+mapjoin(小表)*/），或减少数据量";
        }

        // 14. 笛卡尔积
        if (lowerMessage.contains("cartesian product")) {
            return "不支持笛卡尔积。请在 JOIN 操作中添加关联条件（JOIN ... ON），或使用 /*+mapjoin()*/ 提示";
        }

        // 15. UNION 相关错误
        if (lowerMessage.contains("illegal union operation")) {
            return "UNION 操作错误，请确保两边的列数量和类型一致。MaxCompute 最多支持 256 个 UNION ALL";
        }

        // 16. 全表扫描禁止
        if (lowerMessage.contains("full scan") || lowerMessage.contains("specify partition predicates")) {
            return "项目禁止分区表全表扫描，请添加分区条件（如 WHERE dt='2024-01-01'）" +
                   "或在 SQL 前添加: set odps.sql.allow.fullscan=true;";
        }

        // 17. 实例数超限
        if (lowerMessage.contains("instance count exceeds limit")) {
            return "作业并发数超限，可在 SQL 前添加: set odps.sql.mapper.split.size=4096; 降低并发";
        }

        // 18. Type is not enabled 错误
        if (lowerMessage.contains("type is not enabled")) {
            return "数据类型未启用，请在 SQL 前添加: set odps.sql.type.system.odps2=true;";
        }

        // 19. 日期格式错误
        if (lowerMessage.contains("invalid datetime") || lowerMessage.contains("format string does not match")) {
            return "日期格式错误，请使用 MaxCompute 的 Java 风格日期格式: yyyy-mm-dd hh:mi:ss（非 MySQL 的 %Y-%m-%d）";
        }

        // 20. 标识符 / 别名非法
        if (lowerMessage.contains("unexpected token") && errorMessage.contains("'")) {
            // Needs a single quote in the original message as well as the phrase, which marks the
            // quoted-alias case.
            return "语法错误，可能是列别名使用了单引号。MaxCompute 列别名请使用裸标识符（AS col_name）或双引号（AS \"col_name\"），不支持单引号";
        }

        // 21. MAPJOIN 小表超限
        if (lowerMessage.contains("mapjoin") && (lowerMessage.contains("too large") || lowerMessage.contains("exceed"))) {
            // Both "mapjoin" and a size word must appear; "exceed" also covers "exceeds" and
            // "exceeded".
            return "MAPJOIN 小表数据量超限（最大 512MB），请减少小表数据量或改用普通 JOIN";
        }

        // 22. IN 列表超过 1024
        if (lowerMessage.contains("in list") && lowerMessage.contains("exceed")) {
            return "IN 列表参数超过 1024 个上限，请改用 JOIN 子查询或临时表替代";
        }

        // 23. SQL 长度超限
        if (lowerMessage.contains("sql text length exceeds") || lowerMessage.contains("exceeds the limit of sql length")) {
            return "SQL 文本长度超过 2MB 限制，请拆分为多条较短的 SQL 执行";
        }

        // 24. 系统内部错误
        if (lowerMessage.contains("system internal error") || lowerMessage.contains("fuxi job failed")) {
            return "系统内部错误，建议稍后重试。如持续出现请联系技术支持";
        }

        // 25. 资源超限
        if (lowerMessage.contains("resources exceeded") || lowerMessage.contains("out of quota")) {
            return "资源超限，建议优化 SQL 或联系管理员增加配额";
        }

        // 26. 返回数据超限
        if (lowerMessage.contains("fetched data is larger than the rendering limitation")) {
            return "返回数据超过屏显限制(10000行)，请添加 LIMIT 限制或减少查询列数";
        }

        // 默认：返回简洁的错误摘要
        return "SQL 执行出错。错误信息: " + truncateMessage(errorMessage, 150);
    }

    /**
     * 截断过长的错误信息
     */
    private String truncateMessage(String message, int maxLength) {
        // Null becomes "" so the caller's concatenation never prints "null".
        if (message == null) return "";
        if (message.length() <= maxLength) return message;
        // For example, a 200-character message becomes its first 150 characters plus "...", 153
        // characters in all.
        return message.substring(0, maxLength) + "...";
    }

    /**
     * 从错误信息中提取错误码（用于快速判断）
     */
    public static String extractErrorCode(String errorMessage) {
        // Uses the same pattern and rebuild as buildErrorResult, returning only the first code
        // found in the text.
        if (errorMessage == null) return null;
        Matcher matcher = ODPS_ERROR_PATTERN.matcher(errorMessage);
        if (matcher.find()) {
            return "ODPS-" + matcher.group(1) + matcher.group(2) + matcher.group(3);
        }
        return null;
    }

    /**
     * 快速获取错误的常见原因（单行摘要）
     * 用于需要简洁错误诊断的场景（如日志、列表展示）
     *
     * @param errorMessage 错误信息
     * @return 错误原因摘要
     */
    public static String getCommonCause(String errorMessage) {
        // An else-if chain checked top to bottom, so the first matching category wins. It covers
        // fewer categories than the full keyword table and falls back to a generic line.
        if (errorMessage == null) return "未知错误";

        String lower = errorMessage.toLowerCase();

        if (lower.contains("parse exception") || lower.contains("invalid token")) {
            return "SQL 语法错误（使用了 MaxCompute 不支持的语法或函数）";
        } else if (lower.contains("function or view") && lower.contains("cannot be resolved")) {
            return "函数不存在（可能需要替换为 MaxCompute 等效函数）";
        } else if (lower.contains("table not found")) {
            return "表不存在（表名错误或无权限）";
        } else if (lower.contains("column not found") || lower.contains("invalid column")) {
            return "字段不存在（字段名拼写错误，请核对表结构）";
        } else if (lower.contains("partition not found")) {
            return "分区不存在（分区条件错误）";
        } else if (lower.contains("type mismatch") || lower.contains("invalid operand type")
                || lower.contains("illegal implicit type cast")) {
            return "数据类型不匹配（需要显式 CAST 或检查 DATE/DATETIME 区别）";
        } else if (lower.contains("expression not in group by")) {
            return "GROUP BY 错误（非聚合列未包含在 GROUP BY 中）";
        } else if (lower.contains("full scan") || lower.contains("specify partition predicates")) {
            return "全表扫描被禁止（分区表缺少分区条件）";
        } else if (lower.contains("permission denied") || lower.contains("access denied")) {
            return "权限不足";
        } else if (lower.contains("buffer overflow") || lower.contains("memory")) {
            return "内存溢出（数据量过大或 JOIN 膨胀）";
        }

        return "SQL 执行失败";
    }

    /**
     * 快速获取错误的修复建议（单行摘要）
     * 用于需要简洁修复建议的场景
     *
     * @param errorMessage 错误信息
     * @return 修复建议摘要
     */
    public static String getSuggestion(String errorMessage) {
        // Unlike buildErrorResult, this path does not look at the module. Any recognised code,
        // such as ODPS-0420095, gets its code-specific text, and unrecognised codes fall to the
        // keyword table.
        String errorCode = extractErrorCode(errorMessage);
        if (errorCode != null) {
            return generateSqlFixSuggestionByCodeStatic(errorCode, errorMessage);
        }
        return generateSqlFixSuggestionStatic(errorMessage);
    }

    /**
     * 静态版本的 SQL 修复建议生成方法
     * 用于静态诊断辅助方法
     */
    private static String generateSqlFixSuggestionByCodeStatic(String fullErrorCode, String errorMessage) {
        // Same exact-code cases as the instance table, but the default has no prefix or timeout
        // handling.
        return switch (fullErrorCode) {
            case "ODPS-0010000" ->
                "系统内部错误，通常为临时性问题。建议：1) 稍后重试；" +
                "2) 如包含正则相关错误，检查 RLIKE 表达式语法；3) 如持续失败请联系技术支持";

            case "ODPS-0110042" ->
                "StreamTunnel 数据通道错误。建议：1) 使用 INSERT INTO/OVERWRITE 替代流式写入；" +
                "2) 检查网络连接稳定性；3) 确认目标表未被锁定";

            case "ODPS-0110061" ->
                "Schema Evolution 冲突，表结构在操作期间被变更。建议：" +
                "1) 检查是否有并发 ALTER TABLE 操作；2) 重新 DESC table_name 获取最新结构后重试";

            case "ODPS-0121096" ->
                "MetaStore 元数据并发冲突。建议：1) 避免对同一张表并发执行 DDL 操作；" +
                "2) 等待 30 秒后重试；3) 检查是否有其他作业正在修改该表";

            case "ODPS-0123031" ->
                "分区操作错误。建议：1) 使用 getTablePartitions 工具确认分区是否存在；" +
                "2) 检查分区规格格式（如 pt=20240101）；3) 确认分区列类型匹配";

            case "ODPS-0130013" ->
                "DDL 执行失败。建议：1) 检查 CREATE/ALTER/DROP 语法是否符合 MaxCompute 规范；" +
                "2) 确认有操作权限；3) 检查表/列名是否合法（不使用保留字）";

            case "ODPS-0420095" ->
                "Worker 内存溢出。建议：1) 减少 SELECT 列数或加 LIMIT 限制；" +
                "2) 优化 JOIN 条件减少数据膨胀；3) 添加 set odps.sql.mapper.memory=4096; 增大内存配额";

            case "ODPS-1850001" ->
                "MaxCompute 内部未知错误。建议：1) 简化 SQL 重试（去掉复杂嵌套）；" +
                "2) 拆分为多步执行；3) 如持续失败请联系平台支持";

            default -> generateSqlFixSuggestionStatic(errorMessage);
        };
    }

    /**
     * 静态版本的简单 SQL 修复建议生成方法
     */
    private static String generateSqlFixSuggestionStatic(String errorMessage) {
        // A reduced keyword table with seven categories in fixed order, without the sub-checks or
        // the identifier classifier the instance version uses.
        if (errorMessage == null) {
            return "SQL 执行出错，请检查 SQL 语句";
        }

        String lowerMessage = errorMessage.toLowerCase();

        // 1. 解析错误 - 通常是语法问题
        if (lowerMessage.contains("parse exception") || lowerMessage.contains("invalid token")) {
            return "SQL 语法错误，请检查 SQL 语法后重试。常见原因：使用了 MaxCompute 不支持的函数或语法（如 NOW/ILIKE/QUALIFY/NATURAL JOIN）";
        }

        // 2. 函数不存在
        if (lowerMessage.contains("function or view") && lowerMessage.contains("cannot be resolved")) {
            return "函数不存在，请检查函数名是否为 MaxCompute 支持的内置函数。" +
                   "常见替代: NOW→GETDATE, IFNULL→NVL, DATE_FORMAT→TO_CHAR, GROUP_CONCAT→WM_CONCAT";
        }

        // 3. 表不存在
        if (lowerMessage.contains("table not found")) {
            return "表不存在，请检查表名是否正确。可使用 listTables 工具查看可用表";
        }

        // 4. 列不存在
        if (lowerMessage.contains("column not found") || lowerMessage.contains("invalid column")) {
            return "字段不存在，请检查字段名是否正确。可使用 getTableSchema 工具查看表结构";
        }

        // 5. 分区不存在
        if (lowerMessage.contains("partition not found")) {
            return "分区不存在，请检查分区条件。可使用 getTablePartitions 工具查看可用分区";
        }

        // 6. 权限不足
        if (lowerMessage.contains("permission denied") || lowerMessage.contains("access denied")) {
            return "权限不足，请检查是否有该表的查询权限。请联系项目管理员授权";
        }

        // 7. 类型不匹配
        if (lowerMessage.contains("type mismatch") || lowerMessage.contains("invalid operand type")) {
            return "数据类型不匹配，请检查字段类型或使用显式类型转换 CAST()";
        }

        // 默认：返回简洁的错误摘要
        return "SQL 执行出错。错误信息: " + (errorMessage.length() > 150 ? errorMessage.substring(0, 150) + "..." : errorMessage);
    }

    /**
     * Calls init before returning, so the no-argument constructor gets a classifier ready for
     * buildContext and classify.
     */
    private static SqlIdentifierClassifier createStandaloneClassifier() {
        SqlIdentifierClassifier classifier = new SqlIdentifierClassifier();
        classifier.init();
        return classifier;
    }
}
