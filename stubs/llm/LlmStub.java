/*
 * Answers chat completions by turning each request into an LlmReplies.Chat and writing the
 * LlmReplies answer as one JSON completion or as an SSE stream; it accepts any model name and
 * echoes it back.
 */
package llm;

/*
 * A plain stand-in for an OpenAI-compatible chat-completions service, NOT a language model.
 *
 * It serves POST /v1/chat/completions on 127.0.0.1 for the server's LLM client, DDL generation,
 * plan generation, the ReAct loop and the semantic-layer enhancement. Replies are computed from
 * the request text by fixed rules (LlmReplies): it reads the goal, the steps already taken and
 * their results from the prompt, picks the next tool and fills its arguments, or returns the JSON
 * shape the caller asks for. Nothing is learned or generated beyond those rules.
 *
 * Wire format: non-streamed JSON replies and SSE streams ("data: " lines ending in
 * "data: [DONE]", the last chunk carrying finish_reason), tool calls in the OpenAI format, chunked
 * request bodies (decoded by the JDK HTTP server). Any "Authorization: Bearer ..." key is accepted.
 * Like a slow service, it can hold each reply back by a latency (setLatency, or -Dllm.stub.latencyMs).
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=llm.LlmStub -Dexec.args=18090
 * In tests: LlmStub stub = LlmStub.start(0); ... stub.apiUrl() ... stub.close();
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class LlmStub implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicLong ids = new AtomicLong();
    private volatile long latencyMs = Long.getLong("llm.stub.latencyMs", 0);

    private LlmStub(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static LlmStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "llm-stub");
            t.setDaemon(true);
            return t;
        });
        LlmStub stub = new LlmStub(server, executor);
        server.createContext("/", stub::handle);
        server.setExecutor(executor);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Milliseconds each reply is held back. */
    public void setLatency(long ms) {
        latencyMs = ms;
    }

    /** The value for the server's AI config apiUrl. */
    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/v1";
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 18090;
        LlmStub stub = start(port);
        System.out.println("LLM stand-in listening on " + stub.apiUrl() + " (POST /chat/completions)");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod()) || !path.endsWith("/chat/completions")) {
                sendJson(ex, 404, error("not found: " + ex.getRequestMethod() + " " + path, "invalid_request_error"));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any key that is not blank passes here, whereas the hosted API rejects keys it does
            // not know with a 401 authentication error.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                sendJson(ex, 401, error("missing API key", "authentication_error"));
                return;
            }
            JsonNode body;
            try (InputStream in = ex.getRequestBody()) {
                body = JSON.readTree(in.readAllBytes());
            } catch (Exception e) {
                sendJson(ex, 400, error("invalid JSON body: " + e.getMessage(), "invalid_request_error"));
                return;
            }
            if (body == null || !body.path("messages").isArray()) {
                sendJson(ex, 400, error("messages is required", "invalid_request_error"));
                return;
            }

            Thread.sleep(latencyMs);
            LlmReplies.Chat chat = parse(body);
            LlmReplies.Reply reply = LlmReplies.reply(chat);
            String id = "chatcmpl-stub-" + ids.incrementAndGet();
            if (chat.stream()) {
                stream(ex, id, chat, reply);
            } else {
                sendJson(ex, 200, completion(id, chat, reply));
            }
        } catch (Exception e) {
            try {
                sendJson(ex, 500, error("stand-in failure: " + e, "server_error"));
            } catch (IOException ignored) {
                // connection already gone
            }
        } finally {
            ex.close();
        }
    }

    private static LlmReplies.Chat parse(JsonNode body) {
        StringBuilder system = new StringBuilder();
        String user = "";
        // Only system and user messages are read, and only the last user message is kept;
        // assistant and tool messages in the history are dropped, whereas the real service reads
        // the whole conversation.
        for (JsonNode m : body.path("messages")) {
            String text = contentText(m.path("content"));
            if ("system".equals(m.path("role").asText())) {
                if (system.length() > 0) system.append("\n\n");
                system.append(text);
            } else if ("user".equals(m.path("role").asText())) {
                user = text;
            }
        }
        List<LlmReplies.Tool> tools = new ArrayList<>();
        for (JsonNode t : body.path("tools")) {
            JsonNode f = t.path("function");
            List<String> required = new ArrayList<>();
            f.path("parameters").path("required").forEach(r -> required.add(r.asText()));
            Map<String, String> props = new LinkedHashMap<>();
            f.path("parameters").path("properties").fields()
                    .forEachRemaining(p -> props.put(p.getKey(), p.getValue().path("type").asText("string")));
            tools.add(new LlmReplies.Tool(f.path("name").asText(), required, props));
        }
        JsonNode tc = body.path("tool_choice");
        String toolChoice = tc.isObject() ? "named:" + tc.path("function").path("name").asText()
                : tc.isTextual() ? tc.asText() : "auto";
        // A json_schema format only switches on JSON mode here; the schema itself is not passed
        // on, whereas the real service can hold the reply to that schema.
        boolean json = "json_object".equals(body.path("response_format").path("type").asText())
                || "json_schema".equals(body.path("response_format").path("type").asText());
        // Sampling settings such as temperature, max_tokens and n are never read, so exactly one
        // choice comes back and finish_reason is never length.
        return new LlmReplies.Chat(body.path("model").asText("stub"), system.toString(), user, tools, toolChoice,
                json, body.path("stream").asBoolean(false));
    }

    /** Content is a string, or an array of {type:text,text} parts. */
    private static String contentText(JsonNode content) {
        if (content.isTextual()) return content.asText();
        StringBuilder sb = new StringBuilder();
        if (content.isArray()) {
            for (JsonNode part : content) sb.append(part.path("text").asText(""));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- replies

    private ObjectNode completion(String id, LlmReplies.Chat chat, LlmReplies.Reply reply) {
        ObjectNode root = JSON.createObjectNode();
        root.put("id", id);
        root.put("object", "chat.completion");
        root.put("created", System.currentTimeMillis() / 1000);
        root.put("model", chat.model());
        ObjectNode choice = root.putArray("choices").addObject();
        choice.put("index", 0);
        ObjectNode message = choice.putObject("message");
        message.put("role", "assistant");
        message.put("content", reply.content());
        if (!reply.calls().isEmpty()) {
            ArrayNode calls = message.putArray("tool_calls");
            for (int i = 0; i < reply.calls().size(); i++) {
                LlmReplies.Call call = reply.calls().get(i);
                ObjectNode c = calls.addObject();
                c.put("id", id + "-call-" + i);
                c.put("type", "function");
                c.putObject("function").put("name", call.name()).put("arguments", argsJson(call));
            }
        }
        choice.put("finish_reason", reply.calls().isEmpty() ? "stop" : "tool_calls");
        root.set("usage", usage(chat, reply));
        return root;
    }

    private void stream(HttpExchange ex, String id, LlmReplies.Chat chat, LlmReplies.Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();

        ObjectNode first = chunk(id, chat);
        first.withArray("choices").addObject().put("index", 0).putObject("delta").put("role", "assistant");
        send(out, first);

        for (String piece : pieces(reply.content(), 24)) {
            ObjectNode c = chunk(id, chat);
            c.withArray("choices").addObject().put("index", 0).putObject("delta").put("content", piece);
            send(out, c);
        }
        for (int i = 0; i < reply.calls().size(); i++) {
            LlmReplies.Call call = reply.calls().get(i);
            ObjectNode head = chunk(id, chat);
            ObjectNode tc = head.withArray("choices").addObject().put("index", 0).putObject("delta")
                    .putArray("tool_calls").addObject();
            tc.put("index", i).put("id", id + "-call-" + i).put("type", "function");
            tc.putObject("function").put("name", call.name()).put("arguments", "");
            send(out, head);
            for (String piece : pieces(argsJson(call), 16)) {
                ObjectNode c = chunk(id, chat);
                ObjectNode d = c.withArray("choices").addObject().put("index", 0).putObject("delta")
                        .putArray("tool_calls").addObject();
                d.put("index", i);
                d.putObject("function").put("arguments", piece);
                send(out, c);
            }
        }
        ObjectNode last = chunk(id, chat);
        ObjectNode lastChoice = last.withArray("choices").addObject().put("index", 0);
        lastChoice.putObject("delta");
        lastChoice.put("finish_reason", reply.calls().isEmpty() ? "stop" : "tool_calls");
        // Usage is attached to the finish chunk of every stream, whereas the real service sends it
        // only when stream_options.include_usage is set, and then in a separate last chunk whose
        // choices array is empty.
        last.set("usage", usage(chat, reply));
        send(out, last);
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static ObjectNode chunk(String id, LlmReplies.Chat chat) {
        ObjectNode c = JSON.createObjectNode();
        c.put("id", id);
        c.put("object", "chat.completion.chunk");
        c.put("created", System.currentTimeMillis() / 1000);
        c.put("model", chat.model());
        return c;
    }

    private static void send(OutputStream out, JsonNode chunk) throws IOException {
        out.write(("data: " + JSON.writeValueAsString(chunk) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Splits text into pieces of about size characters. A piece never consists of whitespace
     * only, since clients drop such fragments.
     */
    static List<String> pieces(String text, int size) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            current.append(text.charAt(i));
            if (current.length() >= size && !current.toString().isBlank()) {
                out.add(current.toString());
                current.setLength(0);
            }
        }
        if (current.length() > 0) {
            if (current.toString().isBlank() && !out.isEmpty()) {
                out.set(out.size() - 1, out.get(out.size() - 1) + current);
            } else {
                out.add(current.toString());
            }
        }
        return out;
    }

    private static String argsJson(LlmReplies.Call call) {
        try {
            return JSON.writeValueAsString(call.args());
        } catch (Exception e) {
            return "{}";
        }
    }

    /** Rough counts: about four characters per token. */
    private static ObjectNode usage(LlmReplies.Chat chat, LlmReplies.Reply reply) {
        int prompt = (chat.system().length() + chat.user().length()) / 4 + 1;
        int completion = (reply.content() != null ? reply.content().length() : 0) / 4 + 1;
        for (LlmReplies.Call call : reply.calls()) completion += argsJson(call).length() / 4 + 1;
        ObjectNode usage = JSON.createObjectNode();
        usage.put("prompt_tokens", prompt);
        usage.put("completion_tokens", completion);
        usage.put("total_tokens", prompt + completion);
        return usage;
    }

    private static ObjectNode error(String message, String type) {
        ObjectNode root = JSON.createObjectNode();
        root.putObject("error").put("message", message).put("type", type);
        return root;
    }

    private static void sendJson(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
