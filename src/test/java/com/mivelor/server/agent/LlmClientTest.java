/*
 * Checks the agent's LLMClient bean against an LlmStub server started once for the class.
 * configure() posts the stub's URL, a key and a model name to the AI-config endpoint, and the
 * client is then expected to report itself configured. The same tool list is sent twice: once as a
 * plain chatWithTools request and once streamed through a StreamHandler. Each time one tool call
 * is expected, and its JSON arguments carry the table or the SQL named in the prompt's goal line.
 */
package com.mivelor.server.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.TestDataDir;
import com.mivelor.server.agent.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import llm.LlmStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** The agent's LLM client (failover wrapper over the OpenAI-compatible client) against the LLM stand-in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LlmClientTest extends TestDataDir {

    static LlmStub stub;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    LLMClient llmClient;

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 lets the stub take a free port, and apiUrl() is read later so the saved config
        // points at whichever port it got.
        stub = LlmStub.start(0);
    }

    @AfterAll
    static void stopStub() {
        stub.close();
    }

    /**
     * Three tools, each with one required string parameter, named after the tools the stub is
     * expected to pick for each prompt.
     */
    private static final List<LLMClient.ToolDefinition> TOOLS = List.of(
            tool("getTableSchema", "table"), tool("executeQuery", "sql"), tool("finish", "summary"));

    /**
     * Builds a JSON-schema style parameter spec: an object with a single string property that is
     * also listed as required. The tool name doubles as its description.
     */
    private static LLMClient.ToolDefinition tool(String name, String param) {
        return new LLMClient.ToolDefinition(name, name, Map.of("type", "object",
                "properties", Map.of(param, Map.of("type", "string")), "required", List.of(param)));
    }

    private void configure() {
        Map<?, ?> saved = rest.postForObject("/api/v1/ai-config",
                Map.of("apiUrl", stub.apiUrl(), "apiKey", "test-key", "model", "stub-model"), Map.class);
        assertThat(saved.get("success")).isEqualTo(true);
    }

    @Test
    void plainAndStreamedToolCallsComeBack() throws Exception {
        // Must run before isConfigured() is checked and before any chat call, since the client's
        // endpoint is the stub URL saved here.
        configure();
        assertThat(llmClient.isConfigured()).isTrue();

        LLMClient.ChatCompletionResponse plain = llmClient.chatWithTools("You are a data agent.",
                "当前目标: orders表有多少行\n\n请思考下一步行动:\n", TOOLS);
        assertThat(plain.getToolCalls()).hasSize(1);
        assertThat(plain.getToolCalls().get(0).getFunction().getName()).isEqualTo("getTableSchema");
        // Arguments come back as a JSON string, so they are parsed before comparing. The expected
        // table is the one named in the prompt's goal line.
        assertThat(new ObjectMapper().readValue(plain.getToolCalls().get(0).getFunction().getArguments(), Map.class))
                .containsEntry("table", "orders");

        List<LLMClient.ToolCall> calls = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        // One-element arrays let the anonymous handler set values the test reads afterwards, since
        // an inner class can only capture effectively final locals.
        String[] finish = new String[1];
        Exception[] error = new Exception[1];
        llmClient.chatStreamWithTools("You are a data agent.",
                "当前目标: 执行 SELECT COUNT(*) AS c FROM orders\n\n请思考下一步行动:\n", TOOLS,
                new LLMClient.StreamHandler() {
                    public void onTextDelta(String delta) { text.append(delta); }
                    // The per-fragment callbacks are ignored; only the assembled call passed to
                    // onCompleteToolCall is checked.
                    public void onToolUseStart(String name, String id) { }
                    public void onToolUseInputDelta(String delta) { }
                    public void onToolUseEnd(String id) { }
                    public void onCompleteToolCall(LLMClient.ToolCall call) { calls.add(call); }
                    public void onComplete(String reason) { finish[0] = reason; }
                    public void onError(Exception e) { error[0] = e; }
                });
        // These checks run right after chatStreamWithTools returns, so they expect every callback
        // to have been delivered by then.
        assertThat(error[0]).isNull();
        // The streamed reply must end with finish reason tool_calls, carry text mentioning
        // executeQuery, and yield exactly one completed call.
        assertThat(finish[0]).isEqualTo("tool_calls");
        assertThat(text.toString()).contains("executeQuery");
        assertThat(calls).hasSize(1);
        assertThat(calls.get(0).getFunction().getName()).isEqualTo("executeQuery");
        assertThat(new ObjectMapper().readValue(calls.get(0).getFunction().getArguments(), Map.class))
                .containsEntry("sql", "SELECT COUNT(*) AS c FROM orders");
    }
}
