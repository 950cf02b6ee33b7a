/*
 * A plain stand-in for MaxCompute (ODPS), for tests and local runs; not the real service.
 * This file: the Storage API (POST /api/storage/v2?Action=...) on the stand-in's port, for the
 * SDK's MaxStorageClient: table write sessions and streams taking Arrow batches (with blobs
 * uploaded in batches beforehand), commit, blob reads, and instance reads (the SDK reads query
 * results holding blobs this way). Arrow is read and written with Arrow's and the SDK's classes.
 */
package maxcompute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32C;

import org.apache.arrow.compression.CommonsCompressionFactory;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamReader;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.apache.arrow.vector.util.Text;

import com.aliyun.odps.Column;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.commons.util.ArrowUtils;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.table.arrow.constructor.ArrowBatchConstructor;
import com.aliyun.odps.table.record.constructor.RecordToArrowConverter;
import com.aliyun.odps.type.AbstractCharTypeInfo;
import com.aliyun.odps.type.DecimalTypeInfo;
import com.aliyun.odps.type.TypeInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.jpountz.lz4.LZ4FrameOutputStream;

import maxcompute.MaxComputeStub.OdpsError;
import maxcompute.MaxComputeStub.Req;
import maxcompute.MaxComputeStub.Resp;

/**
 * Sessions, streams and uploaded blobs live only in this object's in-memory maps. Nothing is kept
 * between runs, and no quota or expiry applies to them, unlike MaxCompute, whose Storage API keeps
 * write sessions on the service side, where any client holding the session id can reach them.
 */
final class StorageApi {

    /** A write session: its table, and the rows each stream wrote. */
    private record Session(String id, SqlEngine.TableMeta table, Map<String, List<Object[]>> streams, boolean[] committed) {
    }

    private final MaxComputeStub stub;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();

    StorageApi(MaxComputeStub stub) {
        this.stub = stub;
    }

    Resp handle(Req req) throws Exception {
        String action = String.valueOf(req.param("Action"));
        return switch (action) {
            case "TableCreateWriteSession" -> {
                SqlEngine.TableMeta t = target(req.param("Target"));
                Session s = new Session(UUID.randomUUID().toString().replace("-", ""), t, new ConcurrentHashMap<>(), new boolean[1]);
                sessions.put(s.id, s);
                JsonObject o = new JsonObject();
                o.addProperty("SessionId", s.id);
                yield Resp.json(o);
            }
            case "TableCreateWriteStream" -> {
                Session s = session(req);
                JsonObject body = MaxComputeStub.GSON.fromJson(req.bodyText(), JsonObject.class);
                s.streams.putIfAbsent(body.get("StreamId").getAsString(), new ArrayList<>());
                JsonObject o = new JsonObject();
                o.add("TableSchema", writeSchema(s.table.columns));
                o.addProperty("TableId", s.table.id);
                // The schema version is always 0 here, whatever the table has been through, unlike
                // MaxCompute, which reports the table's current schema version.
                o.addProperty("SchemaVersion", 0);
                yield Resp.json(o);
            }
            case "TableWriteBlob" -> {
                session(req);
                // Batch mode: items of [LE long length, header JSON][LE long length, data][LE long length, footer JSON]
                ByteBuffer in = ByteBuffer.wrap(req.body).order(ByteOrder.LITTLE_ENDIAN);
                JsonArray refs = new JsonArray();
                long size = 0;
                while (in.remaining() > 0) {
                    // The header, with its partition values and column index, is skipped unread,
                    // so a blob is never tied to a partition or column here.
                    skip(in); // header: partition values, column index
                    byte[] data = new byte[(int) in.getLong()];
                    in.get(data);
                    // The footer's checksum is skipped without being compared against the data.
                    skip(in); // footer: checksum
                    // the answer gives each reference base64-encoded; the table column holds its bytes
                    String ref = "stand-in-blob:" + UUID.randomUUID();
                    blobs.put(ref, data);
                    refs.add(Base64.getEncoder().encodeToString(ref.getBytes(StandardCharsets.UTF_8)));
                    size += data.length;
                }
                JsonObject o = new JsonObject();
                o.add("BlobReferences", refs);
                o.addProperty("Size", size);
                yield Resp.json(o);
            }
            case "TableWrite" -> {
                Session s = session(req);
                List<Object[]> rows = readArrow(s.table, req.body);
                List<Object[]> stream = s.streams.get(req.param("StreamId"));
                if (stream == null) {
                    throw new OdpsError(404, "NoSuchStream", "Write stream not found: " + req.param("StreamId"));
                }
                synchronized (stream) {
                    stream.addAll(rows);
                }
                yield Resp.json("{}");
            }
            // Closing only checks that the session exists. The stream stays in the session and
            // TableWrite still appends to it afterwards.
            case "TableCloseWriteStream" -> {
                session(req);
                yield Resp.json("{}");
            }
            case "TableAbortWriteSession" -> {
                // Aborting drops the session and its streamed rows, but blobs uploaded under it
                // stay in the blobs map.
                sessions.remove(session(req).id);
                yield Resp.json("{}");
            }
            case "TableCommitWriteSession" -> {
                Session s = session(req);
                synchronized (s) {
                    // A second commit of the same session inserts nothing and again answers
                    // COMMITTED.
                    if (!s.committed[0]) {
                        List<Object[]> all = new ArrayList<>();
                        s.streams.values().forEach(all::addAll);
                        stub.engine.insertRows(s.table, all);
                        s.committed[0] = true;
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("SessionId", s.id);
                o.addProperty("Status", "COMMITTED");
                yield Resp.json(o);
            }
            case "BlobRead" -> blobRead(req);
            case "InstanceRead" -> instanceRead(instance(req.param("Target")));
            case "InstanceCreateReadSession" -> {
                MaxComputeStub.Inst inst = instance(req.param("Target"));
                JsonObject o = new JsonObject();
                o.addProperty("DownloadId", inst.id);
                o.addProperty("RecordCount", inst.result.rows().size());
                o.addProperty("Status", "NORMAL");
                o.add("TableSchema", writeSchema(inst.result.columns()));
                yield Resp.json(o);
            }
            default -> throw new OdpsError(404, "NoSuchAction", "Unknown action " + action);
        };
    }

    private static void skip(ByteBuffer in) {
        int length = (int) in.getLong();
        in.position(in.position() + length);
    }

    private Session session(Req req) {
        Session s = sessions.get(req.param("SessionId"));
        if (s == null) {
            throw new OdpsError(404, "NoSuchSession", "Write session not found: " + req.param("SessionId"));
        }
        return s;
    }

    /** Rows of an Arrow stream (compressed buffers allowed) in the table's column order. */
    private static List<Object[]> readArrow(SqlEngine.TableMeta t, byte[] body) throws IOException {
        List<Object[]> rows = new ArrayList<>();
        try (BufferAllocator allocator = new RootAllocator();
             ArrowStreamReader reader = new ArrowStreamReader(new ByteArrayInputStream(body), allocator, CommonsCompressionFactory.INSTANCE)) {
            VectorSchemaRoot root = reader.getVectorSchemaRoot();
            while (reader.loadNextBatch()) {
                for (int r = 0; r < root.getRowCount(); r++) {
                    Object[] row = new Object[t.columns.size()];
                    for (int c = 0; c < row.length; c++) {
                        SqlEngine.Col col = t.columns.get(c);
                        FieldVector v = root.getVector(col.name());
                        row[c] = v == null ? null : value(v.getObject(r), col.type());
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static Object value(Object v, String odpsType) {
        if (v == null) return null;
        String base = odpsType.toUpperCase(Locale.ROOT).replaceAll("[(<].*", "");
        if (v instanceof byte[] b) {
            // a blob column carries the reference (its bytes) the blob upload gave
            return base.equals("BINARY") ? b : new String(b, StandardCharsets.UTF_8);
        }
        if (v instanceof Text text) return text.toString();
        if (base.equals("DATE") && v instanceof Integer days) return java.sql.Date.valueOf(java.time.LocalDate.ofEpochDay(days));
        return Tunnel.toJdbc(v);
    }

    /** A query result as an Arrow stream, written with the SDK's record-to-Arrow converter. */
    private static Resp instanceRead(MaxComputeStub.Inst inst) throws IOException {
        SqlEngine.Result result = inst.result;
        // the SDK's converter has no BLOB: a blob column travels as binary, its reference bytes
        List<SqlEngine.Col> cols0 = result.columns().stream()
                .map(c -> c.type().equals("BLOB") ? new SqlEngine.Col(c.name(), "BINARY", c.comment()) : c).toList();
        List<Column> columns = cols0.stream().map(SqlEngine.Col::toColumn).toList();
        TableSchema schema = new TableSchema();
        columns.forEach(schema::addColumn);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BufferAllocator allocator = new RootAllocator();
             VectorSchemaRoot root = VectorSchemaRoot.create(ArrowUtils.tableSchemaToArrowSchema(schema), allocator);
             ArrowStreamWriter writer = new ArrowStreamWriter(root, null, out)) {
            ArrowBatchConstructor<ArrayRecord> batch = RecordToArrowConverter.createRecordArrowBatchConstructor(columns, root);
            Column[] cols = columns.toArray(new Column[0]);
            for (Object[] row : result.rows()) {
                ArrayRecord rec = new ArrayRecord(cols);
                for (int c = 0; c < cols.length; c++) {
                    Object v = result.columns().get(c).type().equals("BLOB") && row[c] != null
                            ? row[c].toString().getBytes(StandardCharsets.UTF_8) : row[c];
                    rec.set(c, SqlEngine.toOdpsValue(v, cols0.get(c).type()));
                }
                batch.write(rec);
            }
            batch.finish();
            writer.start();
            writer.writeBatch();
            writer.end();
        }
        return new Resp(200, "application/vnd.apache.arrow.stream", out.toByteArray());
    }

    /**
     * Blobs by reference, as one LZ4 frame cut into 4096-byte chunks, each chunk followed by its
     * CRC32C (4 bytes, little-endian).
     */
    private Resp blobRead(Req req) throws IOException {
        JsonArray refs = MaxComputeStub.GSON.fromJson(req.bodyText(), JsonObject.class).getAsJsonArray("BlobReferences");
        if (refs == null || refs.size() != 1) {
            // Only a single reference per request is accepted, though the BlobReferences array in
            // the request can list several.
            throw new OdpsError(400, "InvalidArgument", "The stand-in reads one blob per request");
        }
        byte[] data = blobs.get(refs.get(0).getAsString());
        if (data == null) {
            throw new OdpsError(404, "NoSuchBlob", "Blob not found: " + refs.get(0).getAsString());
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try (LZ4FrameOutputStream lz4 = new LZ4FrameOutputStream(frame)) {
            lz4.write(data);
        }
        byte[] compressed = frame.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < compressed.length; off += 4096) {
            int len = Math.min(4096, compressed.length - off);
            CRC32C crc = new CRC32C();
            crc.update(compressed, off, len);
            out.write(compressed, off, len);
            int v = (int) crc.getValue();
            out.write(new byte[]{(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)});
        }
        return new Resp(200, "application/octet-stream", out.toByteArray()).header("Content-Encoding", "x-lz4-frame");
    }

    /** Target=projects.{p}.instances.{id}: a query instance that ended well. */
    private MaxComputeStub.Inst instance(String target) {
        String[] p = String.valueOf(target).split("\\.");
        if (p.length != 4 || !p[0].equals("projects") || !p[2].equals("instances")) {
            throw new OdpsError(400, "InvalidArgument", "Bad target " + target);
        }
        MaxComputeStub.Inst inst = stub.requireInstance(p[3]);
        if (!"Success".equals(inst.taskStatus) || inst.result == null || !inst.result.isQuery()) {
            throw new OdpsError(400, "InstanceNotReadable", "Instance " + p[3] + " has no result to read");
        }
        return inst;
    }

    /** Target=projects.{p}.schemas.{s}.tables.{t} */
    private SqlEngine.TableMeta target(String target) {
        String[] p = String.valueOf(target).split("\\.");
        if (p.length != 6 || !p[0].equals("projects") || !p[2].equals("schemas") || !p[4].equals("tables")) {
            throw new OdpsError(400, "InvalidArgument", "Bad target " + target);
        }
        stub.engine.ensureProject(p[1]);
        SqlEngine.TableMeta t = stub.engine.table(p[1], p[3], p[5]);
        if (t == null) {
            throw new OdpsError(404, "NoSuchTable", "Table not found: " + p[1] + "." + p[3] + "." + p[5]);
        }
        return t;
    }

    /** The table's columns as the SDK's write schema reads them. */
    private static JsonObject writeSchema(List<SqlEngine.Col> columns) {
        JsonArray cols = new JsonArray();
        long id = 0;
        for (SqlEngine.Col c : columns) {
            TypeInfo info = c.toColumn().getTypeInfo();
            JsonObject type = new JsonObject();
            type.addProperty("MemberName", c.name());
            type.addProperty("ColumnId", id++);
            // Every column is reported as nullable, whatever the table defines, unlike MaxCompute,
            // which reports each column's own nullability.
            type.addProperty("Nullable", true);
            type.addProperty("Type", info.getOdpsType().getValue());
            if (info instanceof DecimalTypeInfo d) {
                type.addProperty("Precision", d.getPrecision());
                type.addProperty("Scale", d.getScale());
            } else if (info instanceof AbstractCharTypeInfo ch) {
                type.addProperty("SpecifiedLength", ch.getLength());
            }
            JsonObject col = new JsonObject();
            col.addProperty("comment", c.comment());
            col.add("columnType", type);
            cols.add(col);
        }
        JsonObject schema = new JsonObject();
        schema.add("DataColumns", cols);
        return schema;
    }
}
