/*
 * Drives the import endpoints end to end against the MaxCompute endpoint from StandIns. Files are
 * sent as multipart uploads and sampled, DDL is generated either by a model served from LlmStub or
 * by local inference, and import tasks are posted and then polled until they end. The imported
 * rows are read back through the query endpoint. A @BeforeAll registers one connection whose id
 * every task request and the rows helper use. upload, awaitTask and rows are static and take the
 * template as a parameter. The cleanup test writes files and tasks directly into the temp
 * directory and the repository, then runs the cleaner once.
 */
package com.mivelor.server.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.StandIns;
import com.mivelor.server.TestDataDir;
import com.mivelor.server.entity.AIConfig;
import com.mivelor.server.entity.ImportTask;
import com.mivelor.server.repository.ImportTaskRepository;
import com.mivelor.server.scheduler.TempFileCleaner;
import com.mivelor.server.service.AIConfigService;
import com.mivelor.server.service.ImportService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import llm.LlmStub;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/** Import into the MaxCompute stand-in: upload and preview, DDL generation, file and blob import tasks, blob download, temp-file cleanup. */
@SuppressWarnings("unchecked")
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ImportApiTest extends TestDataDir {

    /**
     * The same name serves both as the connection's project and as every request's targetProject.
     */
    static final String PROJECT = "import_test";
    /**
     * The header cells contain spaces and capitals, which checks name normalisation. A quoted
     * field holding a comma checks CSV quoting. The second row's Created value has no time part,
     * which is later read back as midnight.
     */
    static final String ORDERS = "Order ID,Customer,Amount,Paid,Created\n"
            + "1,Ann,12.5,true,2024-01-02 10:00:00\n2,\"Bob, Jr.\",7.25,false,2024-01-03\n";

    @Autowired
    TestRestTemplate rest;

    static String connectionId;

    @BeforeAll
    static void connect(@Autowired TestRestTemplate rest) {
        // Responses wrap their payload in a data entry. Here that entry is the created connection,
        // and its id is kept.
        Map<String, Object> conn = (Map<String, Object>) rest.postForObject("/api/v1/connections", Map.of("name", "import", "endpoint", StandIns.maxCompute().endpoint(),
                "project", PROJECT, "accessKeyId", "stand-in-key", "accessKeySecret", "stand-in-secret"), Map.class).get("data");
        connectionId = (String) conn.get("id");
    }

    static Map<String, Object> upload(TestRestTemplate rest, String url, String part, String name, String content) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // getFilename is overridden because a ByteArrayResource has no filename, and Spring's form
        // writer would then send the part as a plain field rather than as a file.
        form.add(part, new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        // The headers are left empty so the form converter picks the multipart content type,
        // boundary included, from the map of parts.
        return rest.postForObject(url, new HttpEntity<>(form, new HttpHeaders()), Map.class);
    }

    private Map<String, Object> data(Map<String, Object> response) {
        return (Map<String, Object>) response.get("data");
    }

    /**
     * fileName is fixed as orders.csv, which is why the local DDL ends with that name in its table
     * comment.
     */
    private String ddlFor(String table, Object sample) {
        return (String) rest.postForObject("/api/v1/import/generate-ddl",
                Map.of("fileName", "orders.csv", "targetTable", table, "sampleData", sample), Map.class).get("data");
    }

    /** Polls the task list until the task has ended; returns its last state. */
    static Map<String, Object> awaitTask(TestRestTemplate rest, String taskId) throws InterruptedException {
        // After 30 seconds the last state is returned instead of an exception, so the caller's
        // status assertion is what fails and it shows the task as it stood.
        Instant deadline = Instant.now().plusSeconds(30);
        while (true) {
            List<Object> tasks = (List<Object>) rest.getForObject("/api/v1/import/tasks", Map.class).get("data");
            // orElseThrow fails at once if the task id is missing from the list.
            Map<String, Object> task = tasks.stream().map(t -> (Map<String, Object>) t).filter(t -> taskId.equals(t.get("id"))).findFirst().orElseThrow();
            // completed and failed are the only end states. Any other status is polled again after
            // 200 ms.
            if (List.of("completed", "failed").contains(task.get("status")) || Instant.now().isAfter(deadline)) {
                return task;
            }
            Thread.sleep(200);
        }
    }

    /**
     * Statements are sent with the X-Connection-Id header and the fixed project. For DDL
     * statements the returned rows are simply ignored.
     */
    static List<Object> rows(TestRestTemplate rest, String sql) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Connection-Id", connectionId);
        Map<String, Object> result = (Map<String, Object>) rest.postForObject("/api/v1/queries/execute-async",
                new HttpEntity<>(Map.of("sql", sql, "project", PROJECT), headers), Map.class).get("data");
        return (List<Object>) result.get("rows");
    }

    @Test
    void uploadedCsvIsSampledAndPreviewed() {
        // The header line is returned as the first sample row, and the quoted field comes back
        // unquoted with its comma kept.
        Map<String, Object> uploaded = data(upload(rest, "/api/v1/import/upload", "file", "orders.csv", ORDERS));
        assertThat((List<Object>) uploaded.get("sampleData")).containsExactly(
                List.of("Order ID", "Customer", "Amount", "Paid", "Created"),
                List.of("1", "Ann", "12.5", "true", "2024-01-02 10:00:00"),
                List.of("2", "Bob, Jr.", "7.25", "false", "2024-01-03"));

        // A preview looked up by fileId must repeat exactly the sample that the upload returned.
        Map<String, Object> preview = data(rest.getForObject("/api/v1/import/preview/" + uploaded.get("fileId"), Map.class));
        assertThat(preview.get("sampleData")).isEqualTo(uploaded.get("sampleData"));
    }

    @Test
    void ddlComesFromTheModelAndFallsBackToLocalInference(@Autowired AIConfigService aiConfigs) throws Exception {
        List<List<String>> sample = List.of(List.of("Order ID", "Amount", "Created"), List.of("1", "12.5", "2024-01-02"));
        try (LlmStub llm = LlmStub.start(0)) {
            // Registering an AI config sends DDL generation to the LlmStub URL for as long as the
            // config exists.
            rest.postForObject("/api/v1/ai-config", Map.of("apiUrl", llm.apiUrl(), "apiKey", "sk-test", "model", "stand-in"), Map.class);
            // The table name is lower-cased and "Order ID" becomes order_id. The other expected
            // text must appear in the DDL produced through the model path.
            assertThat(ddlFor("Orders_AI", sample)).startsWith("CREATE TABLE orders_ai (").contains("order_id BIGINT").contains("例如");
        } finally {
            // Every AI config is removed in finally, even after a failure, so the next call and
            // later tests fall back to local inference.
            for (AIConfig c : aiConfigs.getAllConfigs()) {
                rest.delete("/api/v1/ai-config/" + c.getId());
            }
        }
        // no AI config: types inferred locally, header cells become comments
        assertThat(ddlFor("orders_local", sample)).isEqualTo("CREATE TABLE orders_local (\n"
                + "  order_id BIGINT COMMENT 'Source column: Order ID',\n"
                + "  amount DOUBLE COMMENT 'Source column: Amount',\n"
                + "  created DATETIME COMMENT 'Source column: Created'\n"
                + ")\nCOMMENT 'Imported from orders.csv';");
    }

    @Test
    void csvIsImportedIntoNewAndExistingTableAndTasksAreListedAndDeleted(@Autowired ImportService importService) throws Exception {
        // The returned fileId names the temp file that is checked for deletion at the end.
        Map<String, Object> first = data(upload(rest, "/api/v1/import/upload", "file", "orders.csv", ORDERS));
        String ddl = ddlFor("orders", first.get("sampleData"));
        // A mutable copy lets the second request reuse these fields while changing and removing
        // some of them.
        Map<String, Object> request = new HashMap<>(Map.of("connectionId", connectionId, "targetProject", PROJECT, "targetTable", "orders",
                "importMode", "new_table", "ddl", ddl, "fileType", "csv", "fileId", first.get("fileId"), "fileName", "orders.csv"));
        String newTableTask = (String) data(rest.postForObject("/api/v1/import/tasks", request, Map.class)).get("id");
        // A finished task reports progress 100.
        assertThat(awaitTask(rest, newTableTask)).containsEntry("status", "completed").containsEntry("progress", 100);

        // The second file has only three of the columns and a NULL literal for amount. Both amount
        // and the missing created column end up null.
        Map<String, Object> second = data(upload(rest, "/api/v1/import/upload", "file", "more.csv", "order_id,customer,amount\n3,Cy,NULL\n"));
        // ORDERS in upper case still resolves to the table created as orders. The ddl entry is
        // removed because existing_table mode does not create a table.
        request.putAll(Map.of("importMode", "existing_table", "targetTable", "ORDERS", "fileId", second.get("fileId"), "fileName", "more.csv"));
        request.remove("ddl");
        String existingTableTask = (String) data(rest.postForObject("/api/v1/import/tasks", request, Map.class)).get("id");
        assertThat(awaitTask(rest, existingTableTask)).containsEntry("status", "completed");

        // The date-only value is stored as a datetime at midnight, and row 3 keeps nulls for
        // amount and created.
        assertThat(rows(rest, "SELECT order_id, customer, amount, created FROM orders ORDER BY order_id;")).containsExactly(
                row(1, "Ann", 12.5, "2024-01-02 10:00:00"), row(2, "Bob, Jr.", 7.25, "2024-01-03 00:00:00"), row(3, "Cy", null, null));
        // The log of the first task records both the DDL step and a count of two uploaded records.
        assertThat((String) rest.getForObject("/api/v1/import/tasks/" + newTableTask + "/log", Map.class).get("data"))
                .contains("DDL completed successfully", "Total records uploaded: 2");

        // the original file can be downloaded; deleting the task removes it
        assertThat(rest.getForObject("/api/v1/import/tasks/" + newTableTask + "/download", String.class)).isEqualTo(ORDERS);
        // The upload is stored under its fileId in the temp directory. This path must disappear
        // once its task is deleted.
        Path upload = Paths.get(importService.getTempStorageDir(), (String) first.get("fileId"));
        // Deleting the task removes its stored upload but leaves the other task in the list.
        rest.delete("/api/v1/import/tasks/" + newTableTask);
        assertThat(upload).doesNotExist();
        List<Object> left = (List<Object>) rest.getForObject("/api/v1/import/tasks", Map.class).get("data");
        assertThat(left).extracting(t -> ((Map<String, Object>) t).get("id")).contains(existingTableTask).doesNotContain(newTableTask);
    }

    @Test
    void csvIsImportedIntoThePartitionTheRequestNames() throws Exception {
        // The target table is created first, partitioned by ds, through the query endpoint.
        rows(rest, "CREATE TABLE visits (id BIGINT, page STRING) PARTITIONED BY (ds STRING);");
        Map<String, Object> uploaded = data(upload(rest, "/api/v1/import/upload", "file", "visits.csv", "id,page\n1,home\n2,cart\n"));
        // partitionSpec names the partition for every row, because the CSV itself has no ds
        // column.
        Map<String, Object> request = Map.of("connectionId", connectionId, "targetProject", PROJECT, "targetTable", "visits", "importMode", "existing_table",
                "fileType", "csv", "fileId", uploaded.get("fileId"), "fileName", "visits.csv", "partitionSpec", "ds=20240101");
        String task = (String) data(rest.postForObject("/api/v1/import/tasks", request, Map.class)).get("id");
        assertThat(awaitTask(rest, task)).containsEntry("status", "completed");
        assertThat(rows(rest, "SELECT id, page, ds FROM visits ORDER BY id;"))
                .containsExactly(Map.of("id", 1, "page", "home", "ds", "20240101"), Map.of("id", 2, "page", "cart", "ds", "20240101"));
    }

    @Test
    void intDecimalDateAndSmallNumberColumnsAreImportedWithAndWithoutPartitionAndTextInANumberColumnAsNull() throws Exception {
        // The same file goes into an unpartitioned table and a partitioned one, so both write
        // paths face the same typed values.
        for (String table : List.of("typed", "typed_pt")) {
            rows(rest, "CREATE TABLE " + table + " (n INT, d DECIMAL(10,2), day DATE, t TINYINT, s SMALLINT, f FLOAT)"
                    + (table.endsWith("_pt") ? " PARTITIONED BY (ds STRING);" : ";"));
            // In the second row, x in the INT column and abc in the FLOAT column cannot be parsed,
            // and both become null while the row is still imported.
            Map<String, Object> uploaded = data(upload(rest, "/api/v1/import/upload", "file", "typed.csv", "n,d,day,t,s,f\n7,12.50,2024-01-02,3,4,1.5\nx,1.00,2024-01-03,1,1,abc\n"));
            Map<String, Object> request = new HashMap<>(Map.of("connectionId", connectionId, "targetProject", PROJECT, "targetTable", table,
                    "importMode", "existing_table", "fileType", "csv", "fileId", uploaded.get("fileId"), "fileName", "typed.csv"));
            if (table.endsWith("_pt")) {
                request.put("partitionSpec", "ds=20240101");
            }
            String task = (String) data(rest.postForObject("/api/v1/import/tasks", request, Map.class)).get("id");
            assertThat(awaitTask(rest, task)).as(table).containsEntry("status", "completed");
            // Decimal values keep their scale of two (12.50, 1.00), and the DATE column comes back
            // without a time part.
            assertThat(rows(rest, "SELECT n, d, day, t, s, f FROM " + table + ";")).as(table).hasToString("[{n=7, d=12.50, day=2024-01-02, t=3, s=4, f=1.5}, {n=null, d=1.00, day=2024-01-03, t=1, s=1, f=null}]");
        }
    }

    @Test
    void blobFilesAreImportedThenDownloadedAndPreviewed() throws Exception {
        rows(rest, "CREATE TABLE docs (file_name STRING, mime STRING, file_size BIGINT, content BLOB);");
        // Blob uploads use the part name files and return a list of stored files. Each call here
        // sends one file, hence get(0).
        Map<String, Object> a = ((List<Map<String, Object>>) data(upload(rest, "/api/v1/import/upload-blob", "files", "a.txt", "hello blob")).get("files")).get(0);
        Map<String, Object> b = ((List<Map<String, Object>>) data(upload(rest, "/api/v1/import/upload-blob", "files", "b.png", "PNG bytes")).get("files")).get(0);
        // size is the byte count of "hello blob", which is 10, and the MIME type follows the .txt
        // extension.
        assertThat(a).containsEntry("originalName", "a.txt").containsEntry("size", 10).containsEntry("mimeType", "text/plain");

        // fileSize 19 is the sum of the two uploads, 10 + 9 bytes. blobMapping names the table
        // columns that receive the content, file name, MIME type and size.
        Map<String, Object> request = Map.of("connectionId", connectionId, "targetProject", PROJECT, "targetTable", "docs", "importMode", "existing_table",
                "fileType", "blob", "fileIds", List.of(a.get("fileId"), b.get("fileId")), "fileSize", 19,
                "blobMapping", Map.of("contentColumn", "content", "fileNameColumn", "file_name", "mimeTypeColumn", "mime", "fileSizeColumn", "file_size"));
        String task = (String) data(rest.postForObject("/api/v1/import/tasks", request, Map.class)).get("id");
        assertThat(awaitTask(rest, task)).containsEntry("status", "completed").containsEntry("progress", 100);

        // The cast goes through List<?> because rows is declared as List<Object>.
        List<Map<String, Object>> docs = (List<Map<String, Object>>) (List<?>) rows(rest, "SELECT file_name, mime, file_size, content FROM docs ORDER BY file_name;");
        // The second file gets image/png from its extension and size 9 from "PNG bytes".
        assertThat(docs).extracting(d -> d.get("file_name") + " " + d.get("mime") + " " + d.get("file_size"))
                .containsExactly("a.txt text/plain 10", "b.png image/png 9");

        // The content column holds a reference, which is passed as the ref URI variable so it is
        // encoded in the query string.
        ResponseEntity<byte[]> download = rest.getForEntity("/api/v1/blob/download?ref={ref}&connectionId={c}&filename=a.txt&mimeType=text/plain",
                byte[].class, docs.get(0).get("content"), connectionId);
        assertThat(new String(download.getBody(), StandardCharsets.UTF_8)).isEqualTo("hello blob");
        // A download is sent as an attachment.
        assertThat(download.getHeaders().getContentDisposition().getType()).isEqualTo("attachment");
        ResponseEntity<byte[]> preview = rest.getForEntity("/api/v1/blob/preview?ref={ref}&connectionId={c}&mimeType=image/png",
                byte[].class, docs.get(1).get("content"), connectionId);
        assertThat(new String(preview.getBody(), StandardCharsets.UTF_8)).isEqualTo("PNG bytes");
        assertThat(preview.getHeaders().getContentType()).hasToString("image/png");
        // A preview is sent inline, with the requested content type.
        assertThat(preview.getHeaders().getContentDisposition().isInline()).isTrue();
        // Asking to preview the text file as text/html still yields text/plain, so the requested
        // type is not simply echoed back.
        assertThat(rest.getForEntity("/api/v1/blob/preview?ref={ref}&connectionId={c}&mimeType=text/html", byte[].class,
                docs.get(0).get("content"), connectionId).getHeaders().getContentType()).hasToString("text/plain");
    }

    /**
     * A HashMap is used because Map.of rejects null values, and row 3 expects nulls.
     */
    private static Map<String, Object> row(int id, String customer, Double amount, String created) {
        Map<String, Object> row = new HashMap<>();
        row.put("order_id", id);
        row.put("customer", customer);
        row.put("amount", amount);
        row.put("created", created);
        return row;
    }

    @Test
    void dailyCleanupDropsOldUploadsButKeepsFailedTasksFilesForAWeek(@Autowired TempFileCleaner cleaner,
            @Autowired ImportService importService, @Autowired ImportTaskRepository tasks) throws Exception {
        Path dir = Paths.get(importService.getTempStorageDir());
        // Three uploads are dated 30 hours back and one is dated 1 hour back. Each also gets a
        // .meta companion file.
        Path orphan = oldUpload(dir, 30), completed = oldUpload(dir, 30), failed = oldUpload(dir, 30), fresh = oldUpload(dir, 1);
        // Tasks point to their files by path, and the task status decides what the cleaner keeps.
        saveTask(tasks, completed, "completed");
        saveTask(tasks, failed, "failed");

        // The cleanup is called directly instead of waiting for its schedule.
        cleaner.cleanTempFiles();

        // The orphan has no task and is removed together with its .meta file, even though only the
        // data file was back-dated.
        assertThat(orphan).doesNotExist();
        assertThat(Paths.get(orphan + ".meta")).doesNotExist();
        assertThat(completed).doesNotExist();
        // A failed task's file that is 30 hours old is kept, since that is under a week. The
        // completed task's old file is not kept.
        assertThat(failed).exists();
        assertThat(fresh).exists();
    }

    /**
     * Only the data file's modification time is moved back. The .meta file, holding the original
     * name, keeps the current time.
     */
    private Path oldUpload(Path dir, int hours) throws Exception {
        Path file = dir.resolve(UUID.randomUUID().toString());
        Files.writeString(file, "a,b\n1,2\n");
        Files.writeString(Paths.get(file + ".meta"), "x.csv");
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(Duration.ofHours(hours))));
        return file;
    }

    /**
     * Only the fields set here are filled in. filePath links the task to the file on disk, and
     * status drives the cleanup rule.
     */
    private void saveTask(ImportTaskRepository tasks, Path file, String status) {
        ImportTask task = new ImportTask();
        task.setId(UUID.randomUUID().toString());
        task.setFileName("x.csv");
        task.setFilePath(file.toString());
        task.setFileSize(8L);
        task.setFileType("csv");
        task.setTargetProject(PROJECT);
        task.setTargetTable("t");
        task.setImportMode("existing_table");
        task.setStatus(status);
        task.setCreatedAt(System.currentTimeMillis());
        tasks.save(task);
    }
}
