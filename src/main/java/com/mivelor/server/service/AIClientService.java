/*
 * Asks a chat completions endpoint to write a MaxCompute CREATE TABLE statement from sample rows
 * of an import file. generateMaxComputeDDL reads the latest AI settings from AIConfigService and
 * builds an English prompt with buildMaxComputeDDLPrompt. createMessages wraps that prompt as the
 * single user message, which is posted with the configured model and temperature. The first
 * choice's message content then goes through extractSQLFromResponse to strip code fences. Every
 * failure along the way reaches the caller as one RuntimeException whose message starts with
 * "Failed to generate MaxCompute DDL".
 */
package com.mivelor.server.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.config.AgentAdvancedConfig;
import com.mivelor.server.entity.AIConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * AI 客户端服务
 * 用于调用大模型API生成MaxCompute DDL
 */
@Service
public class AIClientService {

    /**
     * Source of the URL, key and model, read on every call so a saved change applies to the next
     * request.
     */
    private final AIConfigService aiConfigService;
    /**
     * Supplies the sampling temperature sent with each request.
     */
    private final AgentAdvancedConfig advancedConfig;
    /**
     * Created here with the no-argument constructor, so requests use RestTemplate's default
     * request factory and settings.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    private final ObjectMapper objectMapper = new ObjectMapper();

    public AIClientService(AIConfigService aiConfigService, AgentAdvancedConfig advancedConfig){
        this.aiConfigService = aiConfigService;
        this.advancedConfig = advancedConfig;
    }

    /**
     * 根据数据样本生成 MaxCompute DDL
     * 
     * @param fileName 文件名
     * @param sampleData 样本数据（前10行）
     * @param targetTable 目标表名
     * @return 生成的DDL语句
     */
    public String generateMaxComputeDDL(String fileName, List<List<Object>> sampleData, String targetTable) {
        try {
            // 获取AI配置
            AIConfig config = aiConfigService.getLatestConfig();
            // Thrown inside the try, so the catch re-wraps it and the caller sees the "Failed to
            // generate" prefix before this text.
            if (config == null) {
                throw new RuntimeException("AI configuration not found. Please configure AI settings first.");
            }

            // 构建提示词
            String prompt = buildMaxComputeDDLPrompt(fileName, sampleData, targetTable);
            
            // 构建请求体
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("model", config.getModelName());
            requestBody.put("messages", createMessages(prompt));
            requestBody.put("temperature", advancedConfig.getTemperature());
            // Requests one complete JSON body rather than a streamed response, which the single
            // readTree below depends on.
            requestBody.put("stream", false);
            
            // 设置请求头
            HttpHeaders headers = new HttpHeaders();
            headers.set("Content-Type", "application/json");
            // The API key travels as a bearer token on every request.
            headers.set("Authorization", "Bearer " + config.getApiKey());
            
            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(requestBody, headers);
            
            // 发送请求
            String apiUrl = config.getApiUrl().replaceFirst("/+$", "");
            // Trailing slashes are stripped first so this suffix check works: "base/v1/" becomes
            // "base/v1" and then "base/v1/chat/completions", while a URL already ending in
            // /chat/completions is used as is. Unlike AIConfigService's normalization, no /v1
            // segment is added.
            if (!apiUrl.endsWith("/chat/completions")) {
                apiUrl = apiUrl + "/chat/completions";
            }
            ResponseEntity<String> response = restTemplate.exchange(
                apiUrl, HttpMethod.POST, requestEntity, String.class);
            
            // RestTemplate's default error handler already throws on 4xx and 5xx, so this check
            // mainly catches other non-2xx codes such as 3xx.
            if (!response.getStatusCode().is2xxSuccessful()) {
                throw new RuntimeException("AI API returned error: " + response.getStatusCode());
            }
            
            // 解析响应
            JsonNode rootNode = objectMapper.readTree(response.getBody());
            // Only the first choice is used; if choices is absent, get(0) returns null and the
            // resulting exception is wrapped by the catch below.
            JsonNode messageNode = rootNode.path("choices").get(0).path("message").path("content");
            // asText on a missing content node yields an empty string rather than throwing.
            String ddlContent = messageNode.asText();
            
            // 提取SQL语句（去除可能的markdown格式）
            return extractSQLFromResponse(ddlContent);
            
        } catch (Exception e) {
            // The original exception is kept as the cause so the underlying error stays visible in
            // logs.
            throw new RuntimeException("Failed to generate MaxCompute DDL: " + e.getMessage(), e);
        }
    }

    /**
     * 构建发送给AI的提示词
     */
    private String buildMaxComputeDDLPrompt(String fileName, List<List<Object>> sampleData, String targetTable) {
        StringBuilder prompt = new StringBuilder();
        
        prompt.append("You are an expert MaxCompute (ODPS) data engineer. ");
        prompt.append("Analyze the following 10 rows of sample data and generate an optimal CREATE TABLE statement.\n\n");
        
        prompt.append("Source file: ").append(fileName).append("\n");
        prompt.append("Target table: ").append(targetTable).append("\n\n");
        
        prompt.append("Sample data (10 rows with business-value column names):\n");
        // With null or empty samples the header line is still sent, followed directly by the
        // requirements.
        if (sampleData != null && !sampleData.isEmpty()) {
            // 最多发送10行样本给AI
            int rowsToSend = Math.min(sampleData.size(), 10);
            for (int i = 0; i < rowsToSend; i++) {
                List<Object> row = sampleData.get(i);
                prompt.append("Row ").append(i + 1).append(": [");
                for (int j = 0; j < row.size(); j++) {
                    if (j > 0) prompt.append(", ");
                    Object value = row.get(j);
                    // Null cells appear as bare NULL, so the model can tell them apart from the
                    // string "NULL", which is quoted.
                    if (value == null) {
                        prompt.append("NULL");
                    } else {
                        // 转义特殊字符
                        String strValue = value.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                        // Backslashes are escaped before quotes on the line above; the reverse
                        // order would double the backslashes added for quotes. For example, a"b\c
                        // is sent as "a\"b\\c".
                        prompt.append("\"").append(strValue).append("\"");
                    }
                }
                prompt.append("]\n");
            }
        }
        
        prompt.append("\nRequirements for the CREATE TABLE statement:\n");
        prompt.append("1. Analyze the 10 rows of sample data to understand business context and data patterns\n");
        prompt.append("2. Use meaningful column names that reflect business semantics (not generic col1, col2)\n");
        prompt.append("3. Select appropriate MaxCompute data types (STRING, BIGINT, DOUBLE, BOOLEAN, DATETIME, DECIMAL)\n");
        prompt.append("4. Add descriptive COMMENT for both table and each column based on data content understanding\n");
        prompt.append("5. DO NOT include PARTITIONED BY (dt STRING) or LIFECYCLE 365 clauses\n");
        prompt.append("6. Return ONLY the CREATE TABLE SQL statement\n");
        prompt.append("7. No markdown formatting, no explanations, no additional text\n\n");
        
        prompt.append("Expected output format:\n");
        prompt.append("CREATE TABLE business_meaningful_table_name (\n");
        prompt.append("  business_column_name1 STRING COMMENT 'descriptive column comment based on data analysis',\n");
        prompt.append("  business_column_name2 BIGINT COMMENT 'descriptive column comment based on data analysis'\n");
        prompt.append(")\n");
        prompt.append("COMMENT 'comprehensive table description based on 10-row data analysis';\n\n");
        
        prompt.append("Generate the optimal CREATE TABLE statement now:");

        return prompt.toString();
    }

    /**
     * 创建消息列表
     */
    private List<Map<String, String>> createMessages(String prompt) {
        // The request carries no system message; all instructions sit in this one user turn.
        List<Map<String, String>> messages = new ArrayList<>();
        
        Map<String, String> userMessage = new HashMap<>();
        userMessage.put("role", "user");
        userMessage.put("content", prompt);
        
        messages.add(userMessage);
        return messages;
    }

    /**
     * 从AI响应中提取SQL语句
     */
    private String extractSQLFromResponse(String content) {
        // 移除markdown代码块标记
        if (content.trim().startsWith("```sql")) {
            // Adding 6 skips the opening fence and its "sql" tag, so "```sql\nCREATE TABLE t
            // (...);\n```" yields "CREATE TABLE t (...);" after trimming. indexOf finds the
            // leading fence because the trimmed content starts with it.
            int start = content.indexOf("```sql") + 6;
            int end = content.indexOf("```", start);
            // Without a closing fence this branch falls through to the next one, which also
            // matches; if it finds no closing fence either, the whole trimmed text is returned.
            if (end > start) {
                return content.substring(start, end).trim();
            }
        }
        
        // Handles fences with no "sql" tag, e.g. "```\nSELECT 1\n```" yields "SELECT 1".
        if (content.trim().startsWith("```")) {
            int start = content.indexOf("```") + 3;
            int end = content.indexOf("```", start);
            if (end > start) {
                return content.substring(start, end).trim();
            }
        }
        
        // 如果没有markdown标记，返回清理后的内容
        return content.trim();
    }
}
