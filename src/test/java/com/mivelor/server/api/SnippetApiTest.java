package com.mivelor.server.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.TestDataDir;
import com.mivelor.server.agent.sqlknowledge.SqlSnippetIndexer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** The snippet index built from the SQL files, and search over it. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SnippetApiTest extends TestDataDir {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    SqlSnippetIndexer indexer;

    @Test
    void scheduledIndexerPicksUpFilesAndSearchFindsThem() throws Exception {
        // DATA_DIR comes from TestDataDir; the indexer reads SQL files below its SQL folder.
        Path file = DATA_DIR.resolve("SQL/snip/metrics.sql");
        Files.createDirectories(file.getParent());
        // Two statements in one file: the first is named by its first comment line, the second by
        // its "-- name:" comment.
        Files.writeString(file, """
                -- 日活跃用户统计
                -- 说明：按天统计活跃用户数
                SELECT dt, count(DISTINCT uid) FROM ods.user_log WHERE dt = '2024-01-01' GROUP BY dt;

                -- name: order_amount
                SELECT sum(amount) FROM dwd.orders WHERE ds = '20240101';
                """);
        // A block-comment name plus an optimizer hint inside the SELECT, to check that the hint
        // does not cut the stored SQL or hide the joined table.
        Files.writeString(file.resolveSibling("paid.sql"), """
                /* name: paid_orders */
                SELECT /*+ MAPJOIN(u) */ o.id FROM dwd.paid o JOIN dim.buyers u ON o.uid = u.id;
                """);

        // Indexes at once instead of waiting for the schedule, so the searches below see both
        // files.
        indexer.initSync();

        // Only the snippet whose comment contains the phrase matches, and its table is taken from
        // the FROM clause.
        List<?> hits = (List<?>) rest.getForObject("/api/v1/snippets/search?q=活跃用户", Map.class).get("data");
        assertThat(hits).hasSize(1);
        Map<?, ?> hit = (Map<?, ?>) hits.get(0);
        assertThat(hit.get("snippetName")).isEqualTo("日活跃用户统计");
        assertThat(hit.get("tables")).isEqualTo(List.of("ods.user_log"));
        assertThat((Double) hit.get("score")).isGreaterThan(0.5);

        Map<?, ?> byTable = (Map<?, ?>) ((List<?>) rest.getForObject("/api/v1/snippets/search?q=orders amount", Map.class).get("data")).get(0);
        assertThat(byTable.get("snippetName")).isEqualTo("order_amount");

        Map<?, ?> detail = (Map<?, ?>) rest.getForObject("/api/v1/snippets/" + byTable.get("id"), Map.class).get("data");
        // The partition field comes from the ds filter in the WHERE clause.
        assertThat(detail.get("partitionFields")).isEqualTo(List.of("ds"));

        // Three snippets were indexed, so a page of 1 reports more to come.
        Map<?, ?> page = (Map<?, ?>) rest.getForObject("/api/v1/snippets?limit=1", Map.class).get("data");
        assertThat(page.get("hasMore")).isEqualTo(true);
        // This search term appears only as the joined dim.buyers table.
        Map<?, ?> hinted = (Map<?, ?>) ((List<?>) rest.getForObject("/api/v1/snippets/search?q=buyers", Map.class).get("data")).get(0);
        assertThat(hinted.get("snippetName")).isEqualTo("paid_orders");
        assertThat(((Map<?, ?>) rest.getForObject("/api/v1/snippets/" + hinted.get("id"), Map.class).get("data")).get("sqlText").toString())
                .endsWith("JOIN dim.buyers u ON o.uid = u.id;");
        // An unmatched query returns an empty list, not null.
        assertThat(rest.getForObject("/api/v1/snippets/search?q=nothing_like_this", Map.class).get("data")).isEqualTo(List.of());
    }
}
