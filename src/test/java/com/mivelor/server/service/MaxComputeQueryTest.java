/*
 * Runs SQL through ConnectionService and QueryService against the MaxCompute endpoint from
 * StandIns. The test creates a connection and fetches its Odps client. Each statement is then
 * submitted and polled until its instance reports TERMINATED, and only then is its result read. It
 * covers a partitioned CREATE TABLE, an INSERT into one partition, a SELECT with its rows and
 * column types, and a SELECT of an unknown column that must throw.
 */
package com.mivelor.server.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.aliyun.odps.Odps;
import com.mivelor.server.StandIns;
import com.mivelor.server.TestDataDir;
import com.mivelor.server.dto.ConnectionRequest;
import com.mivelor.server.dto.QueryResultDTO;

/** SQL through a connection to the MaxCompute stand-in: DDL, INSERT, SELECT, and a failing statement. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MaxComputeQueryTest extends TestDataDir {

    @Autowired
    ConnectionService connections;

    @Autowired
    QueryService queries;

    @Test
    void tableIsCreatedFilledAndReadBack() throws Exception {
        ConnectionRequest req = new ConnectionRequest();
        req.setName("stand-in");
        req.setEndpoint(StandIns.maxCompute().endpoint());
        req.setProject("query_test");
        req.setAccessKeyId("stand-in-key-id");
        req.setAccessKeySecret("stand-in-key-secret");
        Odps odps = connections.getClient(connections.createConnection(req).getId());

        run(odps, "CREATE TABLE `people` (id BIGINT, name STRING) PARTITIONED BY (dt STRING);");
        run(odps, "INSERT INTO people PARTITION (dt='2024-01-01') VALUES (1, 'Ann'), (2, 'Bob');");
        // The table is read back as `default`.`people` although the connection's project is
        // query_test. The partition column dt comes back as an ordinary value in each row.
        QueryResultDTO result = run(odps, "SELECT id, name, dt FROM `default`.`people` ORDER BY id LIMIT 10;");

        assertThat(result.getColumns()).extracting(QueryResultDTO.ColumnInfo::getOdpsType).containsExactly("BIGINT", "STRING", "STRING");
        assertThat(result.getRows()).containsExactly(
                Map.of("id", 1L, "name", "Ann", "dt", "2024-01-01"),
                Map.of("id", 2L, "name", "Bob", "dt", "2024-01-01"));
        // A call inside run throws for the unknown column, with the column name in its message.
        assertThatThrownBy(() -> run(odps, "SELECT nosuch FROM people;")).hasMessageContaining("nosuch");
    }

    private QueryResultDTO run(Odps odps, String sql) throws InterruptedException {
        String instanceId = queries.submitSQL(odps, sql, null);
        // The wait has no time limit and ends only when the status, compared ignoring case, is
        // TERMINATED.
        while (!"TERMINATED".equalsIgnoreCase(queries.getInstanceStatus(odps, instanceId).getStatus())) {
            Thread.sleep(100);
        }
        return queries.getQueryResult(odps, instanceId);
    }
}
