/*
 * A plain stand-in for MaxCompute (ODPS), for tests and local runs; not the real service.
 * A small HTTP server answering the REST resources the ODPS Java SDK (odps-sdk-core 0.57.1) calls:
 * projects, schemas, tables, SQL instances, plus the table tunnel (Tunnel) and the Storage API
 * (StorageApi) on the same port. Tables and SQL live in SqlEngine (H2). Signatures are not checked:
 * any access key works.
 *
 * Start: main(PORT), or MaxComputeStub.start(0) in-process; a connection then uses the endpoint
 * http://127.0.0.1:PORT/api. Set -Dmaxcompute.stub.log=true to print every request.
 */
package maxcompute;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MaxComputeStub implements AutoCloseable {

    static final String OWNER = "ALIYUN$maxcompute-stand-in";
    static final Gson GSON = new Gson();
    private static final boolean LOG = Boolean.getBoolean("maxcompute.stub.log");

    final SqlEngine engine = new SqlEngine();
    final Map<String, Inst> instances = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "maxcompute-stub");
        t.setDaemon(true);
        return t;
    });
    private final Tunnel tunnel = new Tunnel(this);
    private final StorageApi storage = new StorageApi(this);
    private final AtomicLong ids = new AtomicLong();

    private MaxComputeStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setExecutor(workers);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on the port (0: a free one). */
    public static MaxComputeStub start(int port) {
        try {
            return new MaxComputeStub(port);
        } catch (IOException e) {
            throw new IllegalStateException("MaxCompute stand-in could not start on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The ODPS endpoint a connection uses. */
    public String endpoint() {
        return "http://127.0.0.1:" + port() + "/api";
    }

    @Override
    public void close() {
        server.stop(0);
        workers.shutdownNow();
        engine.close();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        MaxComputeStub stub = start(port);
        System.out.println("MaxCompute stand-in at " + stub.endpoint() + " (any access key)");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One request, read whole. */
    static final class Req {
        final String method, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;
        final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    if (kv.isEmpty()) continue;
                    int eq = kv.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
                    params.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        boolean has(String param) {
            return params.containsKey(param);
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        InputStream bodyStream() {
            return new ByteArrayInputStream(body);
        }
    }

    /** An answer: status, headers, body. */
    static final class Resp {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) headers.put("Content-Type", contentType);
        }

        static Resp xml(String xml) {
            return new Resp(200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
        }

        static Resp json(Object json) {
            return json(200, json);
        }

        static Resp json(int status, Object json) {
            String text = json instanceof String s ? s : GSON.toJson(json);
            return new Resp(status, "application/json", text.getBytes(StandardCharsets.UTF_8));
        }

        static Resp text(String text) {
            return new Resp(200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
        }

        static Resp empty(int status) {
            return new Resp(status, null, new byte[0]);
        }

        Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An error as ODPS sends it (XML Error document). */
    static final class OdpsError extends RuntimeException {
        final int status;
        final String code;

        OdpsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        Req req = null;
        // The request id is the current nanoTime in hex, not an id in the service's own format.
        String requestId = Long.toHexString(System.nanoTime());
        try {
            req = new Req(ex);
            if (LOG) {
                System.err.println("[maxcompute-stub] " + req.method + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().entrySet()
                        + (req.body.length > 0 ? "\n  body(" + req.body.length + "): " + preview(req.body) : ""));
            }
            String path = req.path;
            if (path.startsWith("/api/storage/v2")) {
                resp = storage.handle(req);
            } else if (path.startsWith("/api/")) {
                resp = odps(req, path.substring(4));
            } else if (path.startsWith("/projects/")) {
                resp = tunnel.handle(req);
            } else {
                throw new OdpsError(404, "NoSuchObject", "Unknown resource " + path);
            }
        } catch (OdpsError e) {
            resp = errorResponse(req, e.status, e.code, e.getMessage(), requestId);
        } catch (Exception e) {
            if (LOG) e.printStackTrace();
            resp = errorResponse(req, 500, "InternalServerError", String.valueOf(e), requestId);
        }
        resp.headers.putIfAbsent("x-odps-request-id", requestId);
        resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (LOG) {
            System.err.println("[maxcompute-stub]   -> " + resp.status + " " + resp.headers + " " + preview(resp.body));
        }
        boolean noBody = resp.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
        }
        ex.close();
    }

    private static Resp errorResponse(Req req, int status, String code, String message, String requestId) {
        // The tunnel and the Storage API answer errors in JSON, the rest of ODPS in XML.
        boolean json = req != null && (req.path.startsWith("/projects/") || req.path.startsWith("/api/storage/"));
        if (json) {
            JsonObject o = new JsonObject();
            o.addProperty("Code", code);
            o.addProperty("Message", message);
            o.addProperty("RequestId", requestId);
            return Resp.json(status, o);
        }
        Resp r = Resp.xml("<Error><Code>" + esc(code) + "</Code><Message>" + esc(message) + "</Message><RequestId>"
                + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>");
        return new Resp(status, "application/xml", r.body);
    }

    private static String preview(byte[] body) {
        String s = new String(body, 0, Math.min(body.length, 1500), StandardCharsets.UTF_8);
        return s.chars().allMatch(c -> c >= 9 && c != 0xFFFD) ? s.replaceAll("\\s*\n\\s*", " ") : "<" + body.length + " bytes>";
    }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    static String cdata(String s) {
        return "<![CDATA[" + (s == null ? "" : s.replace("]]>", "]]]]><![CDATA[>")) + "]]>";
    }

    static String rfc822(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    // ---------------------------------------------------------------- ODPS REST (/api/...)

    private Resp odps(Req req, String path) throws Exception {
        String[] p = path.substring(1).split("/");
        // The logview host is this same server and the web console host is empty, so logview links
        // the SDK builds point back here.
        if (path.equals("/logview/host")) {
            return Resp.text("http://127.0.0.1:" + port());
        }
        if (path.equals("/webconsole/host")) {
            return Resp.text("");
        }
        if (p.length < 2 || !p[0].equals("projects")) {
            throw new OdpsError(404, "NoSuchObject", "Unknown resource " + path);
        }
        String project = p[1];
        // Any project name is accepted and created on first use, whereas the real service answers
        // a project that does not exist with a 404 error.
        engine.ensureProject(project);
        if (p.length == 2) {
            return project(project);
        }
        String schema = req.param("curr_schema");
        return switch (p[2]) {
            case "schemas" -> p.length == 3 ? schemaList(project) : schema(project, p[3]);
            case "tables" -> p.length == 3 ? tableList(req, project, schema) : table(req, project, schema, p[3]);
            case "instances" -> p.length == 3 ? submit(req, project) : instance(req, p[3]);
            // The authorization call returns a fixed token made from the project name and checks
            // no permission at all.
            case "authorization" -> Resp.xml("<Authorization><Result>stand-in-token-" + project + "</Result></Authorization>");
            case "tunnel" -> Resp.text("127.0.0.1:" + port());
            case "logs" -> Resp.empty(200); // the SDK's usage counters
            default -> throw new OdpsError(404, "NoSuchObject", "Unknown resource " + path);
        };
    }

    private Resp project(String project) {
        // The creation time is always one day before the call, worked out again on each request
        // rather than stored.
        long created = System.currentTimeMillis() - 86_400_000L;
        return Resp.xml("<Project><Name>" + esc(project) + "</Name><Type>managed</Type><Comment>MaxCompute stand-in project</Comment>"
                        + "<Owner>" + OWNER + "</Owner><State>AVAILABLE</State><ProjectGroupName></ProjectGroupName>"
                        // a project turns to the three-level (schema) model once it holds a schema besides default
                        + "<Properties><Property><Name>odps.schema.model.enabled</Name><Value>"
                        + (engine.schemas(project).size() > 1) + "</Value></Property>"
                        + "<Property><Name>odps.sql.type.system.odps2</Name><Value>true</Value></Property></Properties>"
                        + "<DefaultCluster>stand-in</DefaultCluster><Clusters></Clusters><Region>cn-stand-in</Region>"
                        + "<TenantId>0</TenantId></Project>")
                .header("x-odps-owner", OWNER)
                .header("x-odps-creation-time", rfc822(created))
                .header("Last-Modified", rfc822(created));
    }

    private Resp schemaList(String project) {
        StringBuilder x = new StringBuilder("<Schemas>");
        for (String s : engine.schemas(project)) {
            x.append(schemaXml(project, s));
        }
        // Listings always come in one page: the marker is empty and MaxItems is fixed at 1000
        // whatever the request asks, so a paging client stops after the first answer, whereas the
        // real service pages through long lists with a marker.
        return Resp.xml(x.append("<Marker></Marker><MaxItems>1000</MaxItems></Schemas>").toString());
    }

    private Resp schema(String project, String schema) {
        if (!engine.schemas(project).contains(schema.toLowerCase(Locale.ROOT))) {
            throw new OdpsError(404, "NoSuchObject", "Schema not found: " + project + "." + schema);
        }
        return Resp.xml(schemaXml(project, schema.toLowerCase(Locale.ROOT)));
    }

    private static String schemaXml(String project, String schema) {
        // Schema creation and modification times are both the time of the call, not stored values.
        String now = rfc822(System.currentTimeMillis());
        return "<Schema><Name>" + esc(schema) + "</Name><Project>" + esc(project) + "</Project><Owner>" + OWNER
                + "</Owner><Type>MANAGED</Type><Comment></Comment><CreateTime>" + now + "</CreateTime><ModifiedTime>" + now
                + "</ModifiedTime></Schema>";
    }

    private Resp tableList(Req req, String project, String schema) {
        String prefix = req.param("name");
        StringBuilder x = new StringBuilder("<Tables>");
        for (SqlEngine.TableMeta t : engine.tables(project, schema)) {
            if (t == null || prefix != null && !t.name.startsWith(prefix.toLowerCase(Locale.ROOT))) continue;
            x.append("<Table><Name>").append(esc(t.name)).append("</Name><TableId>").append(t.id).append("</TableId><Owner>")
                    .append(OWNER).append("</Owner><Type>").append(t.viewText != null ? "VIRTUAL_VIEW" : "MANAGED_TABLE")
                    .append("</Type><CreationTime>").append(rfc822(t.createTime)).append("</CreationTime><LastModifiedTime>")
                    .append(rfc822(t.lastModified)).append("</LastModifiedTime></Table>");
        }
        return Resp.xml(x.append("<Marker></Marker><MaxItems>1000</MaxItems></Tables>").toString());
    }

    private SqlEngine.TableMeta requireTable(String project, String schema, String name) {
        SqlEngine.TableMeta t = engine.table(project, schema, name);
        if (t == null) {
            throw new OdpsError(404, "NoSuchObject", "Table not found - " + project + "." + SqlEngine.h2Schema(project, schema)
                    .substring(project.length() + 1) + "." + name);
        }
        return t;
    }

    private Resp table(Req req, String project, String schema, String name) {
        SqlEngine.TableMeta t = requireTable(project, schema, name);
        if (req.has("tagging")) {
            // Tag requests get an empty JSON object; no tags are stored or returned.
            return Resp.json("{}");
        }
        if (req.has("partitions")) {
            return partitionList(t);
        }
        long records = engine.recordCount(t);
        JsonObject s = new JsonObject();
        if (req.has("extended")) {
            s.addProperty("IsArchived", false);
            // Sizes are estimates of 64 bytes per record and at most one file, not measured
            // storage as the real service reports it.
            s.addProperty("PhysicalSize", records * 64);
            s.addProperty("FileNum", records > 0 ? 1 : 0);
            s.addProperty("Reserved", "{\"Transactional\":\"false\"}");
        } else {
            s.addProperty("tableName", t.name);
            s.addProperty("owner", OWNER);
            s.addProperty("comment", t.comment);
            s.addProperty("createTime", t.createTime / 1000);
            s.addProperty("lastModifiedTime", t.lastModified / 1000);
            s.addProperty("lastDDLTime", t.createTime / 1000);
            s.addProperty("lastAccessTime", t.lastModified / 1000);
            s.addProperty("isVirtualView", t.viewText != null);
            // Materialized and external flags are always false; only managed tables and virtual
            // views are ever reported.
            s.addProperty("isMaterializedView", false);
            s.addProperty("isExternal", false);
            s.addProperty("lifecycle", t.lifecycle);
            s.addProperty("hubLifecycle", -1);
            if (t.viewText != null) s.addProperty("viewText", t.viewText);
            s.addProperty("size", records * 64);
            s.addProperty("recordNum", records);
            s.add("columns", columnsJson(t.columns, "isNullable"));
            if (!t.partitionColumns.isEmpty()) s.add("partitionKeys", columnsJson(t.partitionColumns, "isNullable"));
        }
        return Resp.xml("<Table><Name>" + esc(t.name) + "</Name><TableId>" + t.id + "</TableId><Project>" + esc(t.project)
                        + "</Project><SchemaName>" + esc(t.schema) + "</SchemaName><Owner>" + OWNER
                        + "</Owner><Type>" + (t.viewText != null ? "VIRTUAL_VIEW" : "MANAGED_TABLE") + "</Type><SchemaVersion>1</SchemaVersion>"
                        + "<Schema>" + cdata(GSON.toJson(s)) + "</Schema></Table>")
                .header("Last-Modified", rfc822(t.lastModified))
                .header("x-odps-creation-time", rfc822(t.createTime))
                .header("x-odps-owner", OWNER);
    }

    private Resp partitionList(SqlEngine.TableMeta t) {
        StringBuilder x = new StringBuilder("<Partitions>");
        for (String spec : engine.partitions(t)) {
            x.append("<Partition>");
            for (String kv : spec.split("/")) {
                int eq = kv.indexOf('=');
                x.append("<Column Name=\"").append(esc(kv.substring(0, eq))).append("\" Value=\"").append(esc(kv.substring(eq + 1))).append("\"/>");
            }
            x.append("<CreationTime>").append(t.createTime / 1000).append("</CreationTime><LastDDLTime>").append(t.createTime / 1000)
                    .append("</LastDDLTime><LastModifiedTime>").append(t.lastModified / 1000).append("</LastModifiedTime></Partition>");
        }
        return Resp.xml(x.append("<Marker></Marker><MaxItems>1000</MaxItems></Partitions>").toString());
    }

    static JsonArray columnsJson(List<SqlEngine.Col> cols, String nullableKey) {
        JsonArray a = new JsonArray();
        for (SqlEngine.Col c : cols) {
            JsonObject o = new JsonObject();
            o.addProperty("name", c.name());
            o.addProperty("type", c.type());
            o.addProperty("comment", c.comment());
            // Every column is reported as nullable, since no NOT NULL information is carried in
            // the column list.
            o.addProperty(nullableKey, true);
            a.add(o);
        }
        return a;
    }

    // ---------------------------------------------------------------- SQL instances

    /** An instance with its one SQL task. */
    static final class Inst {
        final String id, project, schema, taskName, sql;
        final long start = System.currentTimeMillis();
        volatile long end;
        volatile String taskStatus = "Running"; // Running, Success, Failed, Cancelled
        volatile SqlEngine.Result result;
        volatile String error;
        volatile Statement running;
        volatile Future<?> future;

        Inst(String id, String project, String schema, String taskName, String sql) {
            this.id = id;
            this.project = project;
            this.schema = schema;
            this.taskName = taskName;
            this.sql = sql;
        }

        boolean terminated() {
            return !taskStatus.equals("Running");
        }

        /** The task result as ODPS gives it: CSV for a query, else the message. */
        String resultText() {
            if (error != null) return error;
            if (result == null) return "";
            return result.isQuery() ? Tunnel.csv(result) : result.message();
        }
    }

    private Resp submit(Req req, String project) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc = f.newDocumentBuilder().parse(req.bodyStream());
        NodeList sqlTasks = doc.getElementsByTagName("SQL");
        if (sqlTasks.getLength() == 0) {
            throw new OdpsError(400, "InvalidArgument", "The stand-in runs SQL tasks only");
        }
        Element task = (Element) sqlTasks.item(0);
        String taskName = text(task, "Name");
        String query = text(task, "Query");
        String schema = null;
        NodeList props = task.getElementsByTagName("Property");
        for (int i = 0; i < props.getLength(); i++) {
            Element prop = (Element) props.item(i);
            if ("settings".equals(text(prop, "Name"))) {
                JsonObject settings = GSON.fromJson(text(prop, "Value"), JsonObject.class);
                if (settings != null && settings.has("odps.default.schema")) {
                    schema = settings.get("odps.default.schema").getAsString();
                }
            }
        }
        String id = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "g" + ids.incrementAndGet() + "stand-in";
        Inst inst = new Inst(id, project, schema, taskName == null ? "AnonymousSQLTask" : taskName, query);
        instances.put(id, inst);
        inst.future = workers.submit(() -> run(inst));
        try {
            // short statements end before the answer, as quick ones do on the real service
            inst.future.get(500, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
        return Resp.empty(201).header("Location", endpoint() + "/projects/" + project + "/instances/" + id);
    }

    private void run(Inst inst) {
        try {
            inst.result = engine.execute(inst.project, inst.schema, inst.sql, st -> inst.running = st);
            finish(inst, "Success");
        } catch (SQLException e) {
            if (!inst.terminated()) {
                String message = e.getMessage().replaceAll("(?s); SQL statement:.*", "");
                // Every SQL failure gets the semantic-analysis code ODPS-0130071 unless its
                // message already starts with an ODPS code, so syntax, runtime and other errors
                // all look alike here, unlike the varied codes of the real service.
                inst.error = message.startsWith("ODPS-") ? message : "ODPS-0130071:[0,0] Semantic analysis exception - " + message;
                finish(inst, "Failed");
            }
        } catch (RuntimeException e) {
            inst.error = "ODPS-0010000:System internal error - " + e;
            finish(inst, "Failed");
        }
    }

    private static synchronized void finish(Inst inst, String status) {
        if (!inst.terminated()) {
            inst.end = System.currentTimeMillis();
            inst.taskStatus = status;
        }
    }

    Inst requireInstance(String id) {
        Inst inst = instances.get(id);
        if (inst == null) {
            throw new OdpsError(404, "NoSuchObject", "Instance not found: " + id);
        }
        return inst;
    }

    private Resp instance(Req req, String id) {
        Inst inst = requireInstance(id);
        // Any PUT cancels the instance and its body is never read, whereas the real service
        // expects a body that asks for the Terminated status.
        if (req.method.equals("PUT")) {
            Statement st = inst.running;
            finish(inst, "Cancelled");
            if (st != null) {
                try {
                    st.cancel();
                } catch (SQLException ignored) {
                }
            }
            return Resp.empty(200);
        }
        String status = inst.terminated() ? "Terminated" : "Running";
        String taskTimes = "<StartTime>" + rfc822(inst.start) + "</StartTime>" + (inst.terminated() ? "<EndTime>" + rfc822(inst.end) + "</EndTime>" : "");
        if (req.has("taskstatus")) {
            // Histories are always empty, because no attempt records are kept for a task.
            return Resp.xml("<Instance><Status>" + status + "</Status><Tasks><Task Type=\"SQL\"><Name>" + esc(inst.taskName) + "</Name>"
                    + taskTimes + "<Status>" + inst.taskStatus + "</Status><Histories></Histories></Task></Tasks></Instance>");
        }
        if (req.has("result")) {
            boolean csv = inst.error == null && inst.result != null && inst.result.isQuery();
            return Resp.xml("<Instance><Tasks><Task Type=\"SQL\"><Name>" + esc(inst.taskName) + "</Name><Result Format=\""
                    + (csv ? "csv" : "text") + "\">" + cdata(inst.resultText()) + "</Result><Status>" + inst.taskStatus
                    + "</Status></Task></Tasks></Instance>");
        }
        if (req.has("instanceprogress")) {
            long rows = inst.result != null && inst.result.isQuery() ? inst.result.rows().size() : 0;
            // Progress is one fixed stage with one worker, reporting 0 or 100 percent and the
            // result row count as both input and output records, rather than the stages and
            // counters of a real job.
            return Resp.xml("<Progress><Stage ID=\"M1_job_0\"><Status>" + (inst.terminated() ? "TERMINATED" : "RUNNING")
                    + "</Status><BackupWorkers>0</BackupWorkers><TerminatedWorkers>" + (inst.terminated() ? 1 : 0)
                    + "</TerminatedWorkers><RunningWorkers>" + (inst.terminated() ? 0 : 1) + "</RunningWorkers><TotalWorkers>1</TotalWorkers>"
                    + "<InputRecords>" + rows + "</InputRecords><OutputRecords>" + rows + "</OutputRecords><FinishedPercentage>"
                    + (inst.terminated() ? 100 : 0) + "</FinishedPercentage></Stage></Progress>");
        }
        if (req.has("instancesummary")) {
            JsonObject summary = new JsonObject();
            // JsonSummary is always an empty object, so no execution statistics are given, only
            // the task status and any error text.
            summary.addProperty("JsonSummary", "{}");
            summary.addProperty("Summary", inst.terminated() ? "Task " + inst.taskStatus + (inst.error != null ? ": " + inst.error : "") : "");
            JsonObject o = new JsonObject();
            o.add("Instance", summary);
            return Resp.json(o);
        }
        if (req.has("instancedetail")) {
            JsonObject o = new JsonObject();
            o.addProperty("Status", inst.taskStatus);
            o.addProperty("Sql", inst.sql);
            return Resp.json(o);
        }
        return Resp.xml("<Instance><Status>" + status + "</Status></Instance>")
                .header("x-odps-owner", OWNER)
                .header("x-odps-start-time", rfc822(inst.start))
                .header("x-odps-end-time", inst.terminated() ? rfc822(inst.end) : "");
    }

    private static String text(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    static List<String> split(String s, char sep) {
        List<String> out = new ArrayList<>();
        for (String part : s.split(java.util.regex.Pattern.quote(String.valueOf(sep)))) {
            if (!part.isEmpty()) out.add(part);
        }
        return out;
    }
}
