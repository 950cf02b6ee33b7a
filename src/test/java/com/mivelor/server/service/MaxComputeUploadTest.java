package com.mivelor.server.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.aliyun.odps.Odps;
import com.aliyun.odps.credentials.StaticCredentialProvider;
import com.aliyun.odps.data.Blob;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.storage.MaxStorageClient;
import com.aliyun.odps.storage.write.TableArrowWriter;
import com.aliyun.odps.storage.write.TableWriteSession;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.table.arrow.ArrowWriter;
import com.aliyun.odps.tunnel.TableTunnel;
import com.mivelor.server.StandIns;
import com.mivelor.server.TestDataDir;
import com.mivelor.server.dto.ConnectionRequest;
import com.mivelor.server.dto.QueryResultDTO;

/**
 * Rows through the table tunnel and a blob through the Storage API, read back with QueryService.
 * TableImporter and BlobService are not in the build yet, so the uploads make the SDK calls of
 * TableImporter.uploadToNonPartitionedTable and uploadBlobBatchToTable, and the download that of
 * BlobService.downloadBlob, in the same order.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MaxComputeUploadTest extends TestDataDir {

    @Autowired
    ConnectionService connections;

    @Autowired
    QueryService queries;

    @Test
    void tunnelRowsAndStorageApiBlobLandInTablesAndReadBack() throws Exception {
        ConnectionRequest req = new ConnectionRequest();
        req.setName("stand-in");
        req.setEndpoint(StandIns.maxCompute().endpoint());
        req.setProject("upload_test");
        req.setAccessKeyId("stand-in-key-id");
        req.setAccessKeySecret("stand-in-key-secret");
        Odps odps = connections.getClient(connections.createConnection(req).getId());
        run(odps, "CREATE TABLE people (id BIGINT, name STRING); CREATE TABLE files (content BLOB, file_name STRING, size BIGINT);");

        TableTunnel.UploadSession upload = new TableTunnel(odps).createUploadSession("upload_test", "people");
        RecordWriter rows = upload.openRecordWriter(0);
        for (long id = 1; id <= 2; id++) {
            Record record = upload.newRecord();
            record.setBigint(0, id);
            record.setString(1, "name" + id);
            rows.write(record);
        }
        rows.close();
        upload.commit(new Long[] {0L});

        byte[] content = "blob content".getBytes(StandardCharsets.UTF_8);
        try (MaxStorageClient client = MaxStorageClient.builder().endpoint(odps.getEndpoint()).tunnelEndpoint(odps.getTunnelEndpoint())
                .credentialsProvider(new StaticCredentialProvider(odps.getAccount().getCredentials())).project("upload_test").build()) {
            TableWriteSession session = client.createTableWriteSessionBuilder(TableIdentifier.of("upload_test", "default", "files")).build();
            ArrowWriter writer = session.createWriterBuilder("stream-1", 1L).withBatchBlobUploadEnabled(true).build();
            try (VectorSchemaRoot root = ((TableArrowWriter) writer).createVectorSchemaRoot()) {
                root.allocateNew();
                ((VarBinaryVector) root.getVector("content")).setSafe(0, content);
                ((VarCharVector) root.getVector("file_name")).setSafe(0, "a.txt".getBytes(StandardCharsets.UTF_8));
                ((BigIntVector) root.getVector("size")).setSafe(0, content.length);
                root.setRowCount(1);
                writer.writeBatch(root);
            }
            writer.close();
            session.commit();
            session.close();
        }

        assertThat(run(odps, "SELECT id, name FROM people ORDER BY id;").getRows())
                .containsExactly(Map.of("id", 1L, "name", "name1"), Map.of("id", 2L, "name", "name2"));
        QueryResultDTO files = run(odps, "SELECT file_name, size, content FROM files;");
        assertThat(files.getColumns()).extracting(QueryResultDTO.ColumnInfo::getType).containsExactly("STRING", "BIGINT", "BLOB");
        String reference = (String) files.getRows().get(0).get("content");
        try (MaxStorageClient client = MaxStorageClient.builder().endpoint(odps.getEndpoint()).tunnelEndpoint(odps.getTunnelEndpoint())
                .credentialsProvider(new StaticCredentialProvider(odps.getAccount().getCredentials())).project(odps.getDefaultProject()).build()) {
            assertThat(client.openBlobManager().download(Blob.fromReference(reference)).readAllBytes()).isEqualTo(content);
        }
    }

    private QueryResultDTO run(Odps odps, String sql) throws InterruptedException {
        String instanceId = queries.submitSQL(odps, sql, null);
        while (!"TERMINATED".equalsIgnoreCase(queries.getInstanceStatus(odps, instanceId).getStatus())) {
            Thread.sleep(100);
        }
        return queries.getQueryResult(odps, instanceId);
    }
}
