/*
 * A plain stand-in for MaxCompute (ODPS), for tests and local runs; not the real service.
 * This file: the table tunnel on the stand-in's port (the SDK finds it through
 * GET /api/projects/{p}/tunnel?service). Table uploads (session, record blocks, commit) and
 * instance result downloads. Record blocks are read and written with the SDK's own protobuf record
 * stream classes.
 */
package maxcompute;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.aliyun.odps.Column;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.commons.proto.ProtobufRecordStreamReader;
import com.aliyun.odps.commons.proto.ProtobufRecordStreamWriter;
import com.aliyun.odps.data.AbstractChar;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Blob;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.io.CompressOption;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import maxcompute.MaxComputeStub.OdpsError;
import maxcompute.MaxComputeStub.Req;
import maxcompute.MaxComputeStub.Resp;

/**
 * Upload sessions exist only in this object's in-memory map and are lost with it. Blocks are kept
 * as decoded rows until commit, unlike MaxCompute, whose tunnel keeps upload sessions on the
 * service side so that other clients can reach them by id.
 */
final class Tunnel {

    /** An upload: the target table, the partition values, and the rows of each block written. */
    private record Upload(String id, SqlEngine.TableMeta table, Map<String, String> partition,
                          Map<Long, List<Object[]>> blocks, boolean[] committed) {
    }

    private final MaxComputeStub stub;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    Tunnel(MaxComputeStub stub) {
        this.stub = stub;
    }

    Resp handle(Req req) throws Exception {
        String[] p = req.path.substring(1).split("/");
        if (p.length == 4 && p[2].equals("tables")) {
            return table(req, p[1], req.param("curr_schema") != null ? req.param("curr_schema") : req.param("schema_name"), p[3]);
        }
        if (p.length == 4 && p[2].equals("instances")) {
            return instance(req, p[1], p[3]);
        }
        throw new OdpsError(404, "NoSuchObject", "Unknown tunnel resource " + req.path);
    }

    // ---------------------------------------------------------------- table upload

    private Resp table(Req req, String project, String schema, String name) throws Exception {
        if (req.method.equals("POST") && req.has("uploads")) {
            SqlEngine.TableMeta t = stub.engine.table(project, schema, name);
            if (t == null) {
                throw new OdpsError(404, "NoSuchTable", "Table not found: " + project + "." + name);
            }
            Map<String, String> partition = partitionSpec(req.param("partition"));
            for (SqlEngine.Col c : t.partitionColumns) {
                if (!partition.containsKey(c.name())) {
                    throw new OdpsError(400, "MissingPartitionSpec", "Partition spec required for table " + t.name);
                }
            }
            Upload u = new Upload(UUID.randomUUID().toString().replace("-", ""), t, partition,
                    new ConcurrentHashMap<>(), new boolean[1]);
            uploads.put(u.id, u);
            return Resp.json(201, status(u));
        }
        Upload u = uploads.get(req.param("uploadid"));
        if (u == null) {
            throw new OdpsError(404, "NoSuchUpload", "Upload session not found: " + req.param("uploadid"));
        }
        if (req.method.equals("PUT") && req.has("blockid")) {
            long block = Long.parseLong(req.param("blockid"));
            List<Object[]> rows = new ArrayList<>();
            List<SqlEngine.Col> cols = u.table.columns;
            try (ProtobufRecordStreamReader reader = new ProtobufRecordStreamReader(
                    dataSchema(u.table), decoded(req), compression(req.header("Content-Encoding")))) {
                Record r;
                while ((r = reader.read()) != null) {
                    Object[] row = new Object[cols.size() + u.table.partitionColumns.size()];
                    for (int i = 0; i < cols.size(); i++) {
                        row[i] = toJdbc(r, i, cols.get(i).type());
                    }
                    for (int i = 0; i < u.table.partitionColumns.size(); i++) {
                        row[cols.size() + i] = u.partition.get(u.table.partitionColumns.get(i).name());
                    }
                    rows.add(row);
                }
            } catch (Exception e) {
                throw new OdpsError(400, "MalformedDataStream", "Bad record block: " + e.getMessage());
            }
            u.blocks.put(block, rows);
            return Resp.json("{}");
        }
        // Commit takes every block uploaded so far, in block-id order. The request body is never
        // read, so a block list sent by the client is not checked against the uploaded blocks.
        if (req.method.equals("POST")) {
            synchronized (u) {
                if (!u.committed[0]) {
                    List<Object[]> all = new ArrayList<>();
                    u.blocks.keySet().stream().sorted().forEach(b -> all.addAll(u.blocks.get(b)));
                    stub.engine.insertRows(u.table, all);
                    if (!u.partition.isEmpty()) {
                        u.table.partitions.add(String.join("/", u.partition.entrySet().stream()
                                .map(e -> e.getKey() + "=" + e.getValue()).toList()));
                    }
                    u.committed[0] = true;
                }
            }
            return Resp.json(status(u));
        }
        return Resp.json(status(u));
    }

    private JsonObject status(Upload u) {
        JsonObject o = new JsonObject();
        o.addProperty("UploadID", u.id);
        o.addProperty("Status", u.committed[0] ? "closed" : "normal");
        // The field size limit is a fixed 8 MiB here, whatever the project is configured with.
        o.addProperty("MaxFieldSize", 8 * 1024 * 1024);
        JsonObject schema = new JsonObject();
        schema.add("columns", MaxComputeStub.columnsJson(u.table.columns, "nullable"));
        schema.add("partitionKeys", MaxComputeStub.columnsJson(u.table.partitionColumns, "nullable"));
        o.add("Schema", schema);
        JsonArray blocks = new JsonArray();
        u.blocks.keySet().stream().sorted().forEach(b -> {
            JsonObject block = new JsonObject();
            block.addProperty("BlockID", b);
            // Every block is reported with version 0, even after the same block id has been
            // written again and its rows replaced.
            block.addProperty("Version", 0);
            blocks.add(block);
        });
        o.add("UploadedBlockList", blocks);
        return o;
    }

    private static TableSchema dataSchema(SqlEngine.TableMeta t) {
        TableSchema s = new TableSchema();
        t.columns.forEach(c -> s.addColumn(c.toColumn()));
        return s;
    }

    private static Map<String, String> partitionSpec(String spec) {
        Map<String, String> out = new LinkedHashMap<>();
        if (spec == null || spec.isBlank()) return out;
        for (String kv : spec.split("[,/]")) {
            int eq = kv.indexOf('=');
            if (eq < 0) continue;
            String v = kv.substring(eq + 1).trim();
            if (v.length() >= 2 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\""))) {
                v = v.substring(1, v.length() - 1);
            }
            out.put(kv.substring(0, eq).trim().toLowerCase(Locale.ROOT), v);
        }
        return out;
    }

    private static InputStream decoded(Req req) {
        // The body is passed on exactly as received; decompression happens in the record reader,
        // chosen by compression() from the Content-Encoding header.
        return req.bodyStream();
    }

    private static CompressOption compression(String contentEncoding) {
        if (contentEncoding == null) return new CompressOption(CompressOption.CompressAlgorithm.ODPS_RAW, 0, 0);
        return switch (contentEncoding.toLowerCase(Locale.ROOT)) {
            case "deflate" -> new CompressOption(CompressOption.CompressAlgorithm.ODPS_ZLIB, 1, 0);
            case "x-snappy-framed" -> new CompressOption(CompressOption.CompressAlgorithm.ODPS_SNAPPY, 1, 0);
            case "x-lz4-frame" -> new CompressOption(CompressOption.CompressAlgorithm.ODPS_LZ4_FRAME, 1, 0);
            case "zstd" -> new CompressOption(CompressOption.CompressAlgorithm.ODPS_ZSTD, 1, 0);
            default -> new CompressOption(CompressOption.CompressAlgorithm.ODPS_RAW, 0, 0);
        };
    }

    /** A record field as H2 takes it. */
    static Object toJdbc(Record r, int i, String odpsType) {
        Object v = r.get(i);
        if (v == null) return null;
        String base = odpsType.toUpperCase(Locale.ROOT).replaceAll("[(<].*", "");
        if (base.equals("STRING") || base.equals("JSON")) return r.getString(i);
        return toJdbc(v);
    }

    static Object toJdbc(Object v) {
        if (v instanceof byte[] b) return new String(b, StandardCharsets.UTF_8);
        if (v instanceof Binary b) return b.data();
        if (v instanceof AbstractChar c) return c.getValue();
        if (v instanceof Blob b) return b.getReference();
        if (v instanceof Timestamp || v instanceof java.sql.Date) return v;
        if (v instanceof Date d) return new Timestamp(d.getTime());
        if (v instanceof ZonedDateTime z) return Timestamp.from(z.toInstant());
        if (v instanceof Instant ins) return Timestamp.from(ins);
        if (v instanceof LocalDateTime l) return Timestamp.valueOf(l);
        if (v instanceof LocalDate d) return java.sql.Date.valueOf(d);
        if (v instanceof Number || v instanceof Boolean || v instanceof String) return v;
        return String.valueOf(v);
    }

    // ---------------------------------------------------------------- instance download

    private Resp instance(Req req, String project, String id) throws Exception {
        MaxComputeStub.Inst inst = stub.requireInstance(id);
        if (!inst.terminated()) {
            throw new OdpsError(400, "InstanceNotTerminate", "Instance " + id + " is not terminated");
        }
        if (inst.error != null || !inst.taskStatus.equals("Success")) {
            throw new OdpsError(400, "TaskFailed", inst.error != null ? inst.error : "Task " + inst.taskStatus);
        }
        if (inst.result == null || !inst.result.isQuery()) {
            throw new OdpsError(400, "InstanceTypeNotSupported", "Instance " + id + " has no result table");
        }
        SqlEngine.Result result = inst.result;
        if (result.columns().stream().anyMatch(c -> c.type().equals("BLOB"))) {
            throw new OdpsError(400, "InvalidArgument", "Please use storage api to download instance with blobs");
        }
        if (req.method.equals("POST") && req.has("downloads")) {
            JsonObject o = new JsonObject();
            o.addProperty("DownloadID", id);
            o.addProperty("Status", "normal");
            o.addProperty("RecordCount", result.rows().size());
            JsonObject schema = new JsonObject();
            schema.add("columns", MaxComputeStub.columnsJson(result.columns(), "nullable"));
            o.add("Schema", schema);
            return Resp.json(201, o);
        }
        if (req.has("downloadid") && req.has("data")) {
            long start = 0, count = result.rows().size();
            // When rowrange is missing or does not match "(start,count)", every row is sent. A
            // count that runs past the end is cut off at the last row.
            Matcher m = Pattern.compile("\\((\\d+),\\s*(\\d+)\\)").matcher(String.valueOf(req.param("rowrange")));
            if (m.matches()) {
                start = Long.parseLong(m.group(1));
                count = Long.parseLong(m.group(2));
            }
            // Every result column is written; any column selection in the request is ignored.
            Column[] columns = result.columns().stream().map(SqlEngine.Col::toColumn).toArray(Column[]::new);
            TableSchema schema = new TableSchema();
            for (Column c : columns) schema.addColumn(c);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ProtobufRecordStreamWriter writer = new ProtobufRecordStreamWriter(schema, out,
                    new CompressOption(CompressOption.CompressAlgorithm.ODPS_RAW, 0, 0))) {
                for (long i = start; i < Math.min(start + count, result.rows().size()); i++) {
                    Object[] row = result.rows().get((int) i);
                    ArrayRecord rec = new ArrayRecord(columns);
                    for (int c = 0; c < columns.length; c++) {
                        rec.set(c, SqlEngine.toOdpsValue(row[c], result.columns().get(c).type()));
                    }
                    writer.write(rec);
                }
            }
            return new Resp(200, "application/octet-stream", out.toByteArray());
        }
        throw new OdpsError(400, "InvalidArgument", "Unknown instance tunnel request");
    }

    // ---------------------------------------------------------------- CSV task result

    /** A query result as the CSV task result ODPS gives: a header line, then one line per row, \N for null. */
    static String csv(SqlEngine.Result r) {
        StringBuilder s = new StringBuilder();
        s.append(String.join(",", r.columns().stream().map(c -> csvField(c.name())).toList())).append('\n');
        for (Object[] row : r.rows()) {
            for (int i = 0; i < row.length; i++) {
                if (i > 0) s.append(',');
                s.append(row[i] == null ? "\\N" : csvField(format(row[i])));
            }
            s.append('\n');
        }
        return s.toString();
    }

    private static String format(Object v) {
        if (v instanceof Timestamp ts) {
            String text = ts.toLocalDateTime().toString().replace('T', ' ');
            return text.length() == 16 ? text + ":00" : text;
        }
        if (v instanceof byte[] b) return Base64.getEncoder().encodeToString(b);
        return v.toString();
    }

    private static String csvField(String v) {
        if (v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r")) {
            return '"' + v.replace("\"", "\"\"") + '"';
        }
        return v;
    }
}
