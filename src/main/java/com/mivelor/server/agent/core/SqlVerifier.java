/*
 * Checks SQL before it runs: blank or block-comment-only input is rejected, the linter runs, and
 * optionally an LLM reviews the semantics. Linter entries with severity "error" block the SQL;
 * other entries, or a linter exception, only add warnings. verify asks verifySemantics for a JSON
 * verdict when the runtime sqlVerifier flag is on, and any issues it returns are attached to a
 * passing result as an advisory warning. quickVerify repeats just the static part and never calls
 * the LLM.
 */
package com.mivelor.server.agent.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentFeatureFlags;
import com.mivelor.server.agent.config.ThinkingBudgetConfig;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.agent.llm.OpenAICompatibleClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * SQL 验证器 — 对 SQL 进行静态分析 + 语义校验
 *
 * <p>双层验证策略：
 * <ol>
 *   <li><b>静态检查</b>（基于 MaxComputeSqlLinter 规则库）</li>
 *   <li><b>语义检查</b>（调用 LLM 判断，可选）</li>
 * </ol>
 *
 * <p>验证结果分为三级：
 * <ul>
 *   <li>PASS — 可以安全执行</li>
 *   <li>WARN — 可以执行但建议检查</li>
 *   <li>BLOCK — 不能执行，必须修正</li>
 * </ul>
 *
 */
@Component
public class SqlVerifier {

    private static final Logger log = LoggerFactory.getLogger(SqlVerifier.class);

    private final MaxComputeSqlLinter linter;
    private final AgentFeatureFlags featureFlags;
    /**
     * May be null, in which case verifySemantics returns no result.
     */
    private final LLMClient llmClient;
    /**
     * Optional bean that may be null; it is only read for the verifier thinking budget.
     */
    private final ThinkingBudgetConfig thinkingBudgetConfig;

    /** 空 SQL 或纯注释的正则 */
    private static final Pattern EMPTY_OR_COMMENT_ONLY =
        Pattern.compile("^\\s*(/\\*.*?\\*/\\s*)*$", Pattern.DOTALL);

    @Autowired
    public SqlVerifier(MaxComputeSqlLinter linter, AgentFeatureFlags featureFlags,
                        LLMClient llmClient, @Autowired(required = false) ThinkingBudgetConfig thinkingBudgetConfig) {
        this.linter = linter;
        this.featureFlags = featureFlags;
        this.llmClient = llmClient;
        this.thinkingBudgetConfig = thinkingBudgetConfig;
    }

    /** 不带 ThinkingBudgetConfig 的构造 */
    public SqlVerifier(MaxComputeSqlLinter linter, AgentFeatureFlags featureFlags, LLMClient llmClient) {
        // Passes null for the budget config, so this instance never adds a thinking budget.
        this(linter, featureFlags, llmClient, (ThinkingBudgetConfig) null);
    }

    /**
     * 验证结果
     */
    public static class VerificationResult {
        /**
         * fail() is the only factory that sets pass to false; warnings and a semantic warning can
         * accompany a passing result.
         */
        private final boolean pass;
        private final List<String> errors;
        private final List<String> warnings;
        private final String semanticWarning;
        /** 语义检查类别：performance/completeness/correctness/none */
        private final String semanticCategory;
        /** 语义警告严重度 */
        private final double semanticSeverity;

        /**
         * Leaves the category null and the severity at 0.0.
         */
        public VerificationResult(boolean pass, List<String> errors, List<String> warnings, String semanticWarning) {
            this(pass, errors, warnings, semanticWarning, null, 0.0);
        }

        public VerificationResult(boolean pass, List<String> errors, List<String> warnings, String semanticWarning,
                                   String semanticCategory, double semanticSeverity) {
            this.pass = pass;
            this.errors = errors;
            this.warnings = warnings;
            this.semanticWarning = semanticWarning;
            this.semanticCategory = semanticCategory;
            this.semanticSeverity = semanticSeverity;
        }

        public static VerificationResult pass() {
            return new VerificationResult(true, Collections.emptyList(), Collections.emptyList(), null);
        }

        public static VerificationResult fail(List<String> errors) {
            return new VerificationResult(false, errors, Collections.emptyList(), null);
        }

        /**
         * Still reports pass. hasWarnings is true when either list has entries or the semantic
         * warning is non-null.
         */
        public static VerificationResult warn(List<String> warnings, String semanticWarning) {
            return new VerificationResult(true, Collections.emptyList(), warnings, semanticWarning);
        }

        public boolean isPass() { return pass; }
        public boolean hasErrors() { return !errors.isEmpty(); }
        public boolean hasWarnings() { return !warnings.isEmpty() || semanticWarning != null; }
        public List<String> getErrors() { return errors; }
        public List<String> getWarnings() { return warnings; }
        public String getSemanticWarning() { return semanticWarning; }
        public String getSemanticCategory() { return semanticCategory; }
        public double getSemanticSeverity() { return semanticSeverity; }

        /**
         * 获取第一个阻断错误信息
         */
        public String getBlockReason() {
            // Only the first error is reported; this returns null when the list is empty.
            if (errors.isEmpty()) return null;
            return errors.get(0);
        }
    }

    /**
     * 验证 SQL
     *
     * @param sql     要验证的 SQL
     * @param context Agent 上下文（用于语义检查）
     * @return 验证结果
     */
    public VerificationResult verify(String sql, AgentContext context) {
        if (sql == null || sql.isBlank()) {
            return VerificationResult.fail(List.of("SQL 参数为空，无法执行"));
        }

        // 检查空 SQL 或纯注释
        if (EMPTY_OR_COMMENT_ONLY.matcher(sql).matches()) {
            return VerificationResult.fail(List.of("SQL 只包含注释，缺少实际查询语句"));
        }

        // 第一步：静态分析（规则引擎）
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        try {
            List<MaxComputeSqlLinter.LintWarning> lintResults = linter.lint(sql, null);
            for (MaxComputeSqlLinter.LintWarning lint : lintResults) {
                // Only the exact lower-case "error" blocks. Any other severity, including null,
                // becomes a warning holding just the message, while blocking entries read as
                // message → suggestion.
                if ("error".equals(lint.getSeverity())) {
                    errors.add(lint.getMessage() + " → " + lint.getSuggestion());
                } else {
                    warnings.add(lint.getMessage());
                }
            }
        } catch (Exception e) {
            // Linter 失败不阻断执行，但记录警告
            log.warn("[SqlVerifier] Linter failed: {}", e.getMessage());
            // errors stays empty after a linter exception, so the SQL continues to the semantic
            // step carrying this warning.
            warnings.add("SQL 预检服务暂时不可用");
        }

        // 如果静态分析发现错误，直接阻断
        if (!errors.isEmpty()) {
            log.warn("[SqlVerifier] Static errors detected: {}", errors);
            // Blocking here skips the LLM call, and the linter warnings collected so far are not
            // returned with the errors.
            return VerificationResult.fail(errors);
        }

        // 第二步：语义检查（可选，消耗一次 LLM 调用）
        String semanticWarning = null;
        String semanticCategory = null;
        double semanticSeverity = 0.0;
        // Runs only with a non-null flags object whose runtime sqlVerifier setting is true. It
        // costs one LLM request, or two on the json_object retry.
        if (featureFlags != null && featureFlags.getRuntime().getSqlVerifier()) {
            SemanticCheckResult checkResult = verifySemantics(sql, context);
            // null covers a passing verdict, no issues, no client and any swallowed failure; all
            // of these leave the result without a semantic warning.
            if (checkResult != null) {
                semanticWarning = checkResult.warning;
                semanticCategory = checkResult.category;
                semanticSeverity = checkResult.severity;
            }
        }

        // errors is empty here, so the result always passes and the semantic finding stays
        // advisory.
        return new VerificationResult(true, errors, warnings, semanticWarning, semanticCategory, semanticSeverity);
    }

    /**
     * 语义检查结果（内部使用）
     */
    private static class SemanticCheckResult {
        /**
         * Built only when the JSON verdict fails with a non-empty issues array, or from the
         * non-JSON fallback.
         */
        final String warning;
        final String category;
        final double severity;
        SemanticCheckResult(String warning, String category, double severity) {
            this.warning = warning;
            this.category = category;
            this.severity = severity;
        }
    }

    /**
     * 语义检查（LLM 调用）
     *
     * <p>使用 json_schema 结构化输出约束返回格式，并在 OpenAI 客户端
     * 上走 VERIFIER lane 通过 chatWithMetadata 拿到完整响应。</p>
     *
     * <p>fallback 链：
     * <ol>
     *   <li>json_schema（strict=true）→ JSON 解析失败时按普通文本 PASS 检查</li>
     *   <li>Provider 返回 HTTP 400（不支持 json_schema）→ 降级到 json_object mode</li>
     *   <li>非 OpenAI 客户端 → 直接使用 json_object mode</li>
     * </ol>
     */
    private SemanticCheckResult verifySemantics(String sql, AgentContext context) {
        if (llmClient == null) {
            return null;
        }

        try {
            // The prompt and the schema below name the same four fields that the parser reads:
            // pass, issues, category and severity.
            String systemPrompt = """
                你是一个 SQL 校验助手。检查 SQL 的语义完整性，重点关注：
                1. SELECT 列是否明确（避免 SELECT *）
                2. WHERE 条件是否合理
                3. JOIN 条件是否完整
                4. 是否有明显的性能风险

                必须以 JSON 格式返回结果，格式如下：
                {"pass": true/false, "issues": ["问题1", "问题2"], "category": "performance|completeness|correctness|none", "severity": 0.0-1.0}
                如果没有问题，返回 {"pass": true, "issues": [], "category": "none", "severity": 0.0}
                """;

            String userPrompt = "校验以下 SQL:\n```sql\n" + sql + "\n```";

            // json_schema 约束输出格式
            Map<String, Object> jsonSchema = Map.of(
                "type", "object",
                "properties", Map.of(
                    "pass", Map.of("type", "boolean"),
                    "issues", Map.of("type", "array", "items", Map.of("type", "string")),
                    "category", Map.of("type", "string", "enum", List.of("performance", "completeness", "correctness", "none")),
                    "severity", Map.of("type", "number")
                ),
                "required", List.of("pass", "issues", "category", "severity")
            );

            // Caps the reply at 256 tokens, passes 30000 as the timeout, and asks for strict
            // json_schema output.
            LLMClient.RequestOptions options = LLMClient.RequestOptions
                .withMaxTokensAndTimeout(256, 30000)
                .withGroup(LLMClient.RequestGroup.VERIFIER)
                .withResponseFormat(Map.of(
                    "type", "json_schema",
                    "json_schema", Map.of(
                        "name", "sql_verification",
                        "strict", true,
                        "schema", jsonSchema
                    )
                ));

            // 设置 thinking budget
            if (thinkingBudgetConfig != null && thinkingBudgetConfig.getVerifierBudget() > 0
                    && (options.getResponseFormat() == null || options.getResponseFormat().isEmpty())) {
                // The budget is added only when the verifier budget is positive and the options
                // carry no response format.
                options = options.withThinkingBudget(thinkingBudgetConfig.getVerifierBudget());
            }

            // OpenAI 客户端走 VERIFIER lane，获取完整 metadata
            LLMClient.ChatCompletionResponse response;
            // Instances of OpenAICompatibleClient get the prompt as one user message on the
            // VERIFIER lane via chatWithMetadata.
            if (llmClient instanceof OpenAICompatibleClient openaiClient) {
                List<Map<String, String>> messages = List.of(
                    Map.of("role", "user", "content", userPrompt)
                );
                // A RuntimeException that passes the 400/schema test triggers one retry with
                // json_object. A failure of that retry, and any other RuntimeException, reaches
                // the outer catch and yields null.
                try {
                    response = openaiClient.chatWithMetadata(
                        systemPrompt, messages, options, OpenAICompatibleClient.RequestLane.VERIFIER);
                } catch (RuntimeException e) {
                    // 检测 Provider 是否不支持 json_schema → 降级到 json_object
                    if (isProvider400JsonSchemaError(e)) {
                        log.info("[SqlVerifier] json_schema not supported by provider, retrying with json_object");
                        // Only the response format is replaced; the token limit, timeout and group
                        // carry over.
                        LLMClient.RequestOptions fallbackOptions = options.withResponseFormat(Map.of("type", "json_object"));
                        response = openaiClient.chatWithMetadata(
                            systemPrompt, messages, fallbackOptions, OpenAICompatibleClient.RequestLane.VERIFIER);
                    } else {
                        throw e;
                    }
                }
            } else {
                // 非 OpenAI 客户端，使用普通 chat 调用
                LLMClient.RequestOptions nonOpenaiOptions = options;
                // Other clients get json_object in place of json_schema. Their text reply is
                // wrapped in a ChatCompletionResponse so that both paths are parsed alike.
                if (nonOpenaiOptions.getResponseFormat() != null
                        && nonOpenaiOptions.getResponseFormat().containsKey("type")
                        && "json_schema".equals(nonOpenaiOptions.getResponseFormat().get("type"))) {
                    // 非 OpenAI provider 不支持 json_schema，降级为 json_object
                    nonOpenaiOptions = nonOpenaiOptions.withResponseFormat(Map.of("type", "json_object"));
                }
                String content = llmClient.chat(systemPrompt, userPrompt, nonOpenaiOptions);
                response = new LLMClient.ChatCompletionResponse(content);
            }

            String result = response.getContent();
            if (result == null) return null;

            // 解析结构化 JSON 响应
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(result);

                // Missing fields default to pass true, category none and severity 0.0, so JSON
                // without a pass field counts as passing. Example: pass false, issues [SELECT *],
                // category performance and severity 0.4 give the warning SELECT *; with that
                // category and severity.
                boolean passed = node.path("pass").asBoolean(true);
                String category = node.path("category").asText("none");
                double severity = node.path("severity").asDouble(0.0);

                if (passed) {
                    return null; // PASS — 不附带警告
                }

                // BLOCK 或 WARN — 提取 issues 描述
                JsonNode issuesNode = node.path("issues");
                StringBuilder warningText = new StringBuilder();
                if (issuesNode.isArray() && !issuesNode.isEmpty()) {
                    for (JsonNode issue : issuesNode) {
                        // Each issue gets a trailing "; ", and the final trim leaves one semicolon
                        // at the end. An empty or missing issues array yields no warning.
                        warningText.append(issue.asText()).append("; ");
                    }
                }

                String warning = warningText.toString().trim();
                if (warning.isEmpty()) {
                    return null;
                }

                log.info("[SqlVerifier] Semantic warning: category={}, severity={}, text={}",
                    category, severity, warning);
                return new SemanticCheckResult(warning, category, severity);
            } catch (JsonProcessingException e) {
                // JSON 解析失败 → 降级为普通文本检查
                log.debug("[SqlVerifier] JSON parse fallback: {}", e.getMessage());
                // A non-JSON reply counts as passing if it contains PASS anywhere, matched
                // case-sensitively. Otherwise the whole trimmed text becomes a warning with
                // category unknown and severity 0.5.
                if (!result.contains("PASS")) {
                    log.info("[SqlVerifier] Semantic warning (non-JSON fallback): {}", result);
                    return new SemanticCheckResult(result.trim(), "unknown", 0.5);
                }
                return null;
            }
        } catch (Exception e) {
            // Any failure in calling the LLM or reading the reply is logged and gives null, so
            // verify continues without a semantic warning.
            log.warn("[SqlVerifier] Semantic verification failed: {}", e.getMessage());
        }

        return null;
    }

    /**
     * 检测是否为 Provider 不支持 json_schema 导致的 400 错误。
     *
     * <p>判断依据：异常消息中包含 "400"，且包含 "json_schema"、"response_format"、"JSON Schema" 或 "schema" 之一。</p>
     */
    private boolean isProvider400JsonSchemaError(RuntimeException e) {
        // Tests the message text only: "400" may appear anywhere, not just as a status code,
        // alongside one of the schema words. A null message returns false.
        String msg = e.getMessage();
        if (msg == null) return false;
        return msg.contains("400") && (msg.contains("json_schema")
            || msg.contains("response_format")
            || msg.contains("JSON Schema")
            || msg.contains("schema"));
    }

    /**
     * 快速验证（仅静态分析，不调用 LLM）
     */
    public VerificationResult quickVerify(String sql) {
        // Makes the same blank and comment-only checks as verify, with shorter messages. Lint
        // warnings are discarded, and a linter exception is only logged, so that case ends in a
        // plain pass.
        if (sql == null || sql.isBlank()) {
            return VerificationResult.fail(List.of("SQL 参数为空"));
        }

        if (EMPTY_OR_COMMENT_ONLY.matcher(sql).matches()) {
            return VerificationResult.fail(List.of("SQL 只包含注释"));
        }

        try {
            List<MaxComputeSqlLinter.LintWarning> lintResults = linter.lint(sql, null);
            List<String> errors = lintResults.stream()
                .filter(l -> "error".equals(l.getSeverity()))
                .map(l -> l.getMessage() + " → " + l.getSuggestion())
                .toList();

            if (!errors.isEmpty()) {
                return VerificationResult.fail(errors);
            }
        } catch (Exception e) {
            log.warn("[SqlVerifier] Quick verify linter failed: {}", e.getMessage());
        }

        return VerificationResult.pass();
    }
}
