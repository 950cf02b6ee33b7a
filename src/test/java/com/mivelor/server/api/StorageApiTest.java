/*
 * Drives the storage REST endpoints end to end against a server on a random port, with the data
 * directory that TestDataDir provides. Each test takes one resource through its whole lifecycle.
 * SQL files go from save through rename to delete. Query history goes through the trim to the
 * newest 50 and through clearing. Preferences get two upserts and a key delete. Every assertion
 * reads either the success flag or the data field of the JSON envelope, and the post and data
 * helpers unwrap that envelope.
 */
package com.mivelor.server.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.TestDataDir;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/** SQL files in the data dir, their versions, query history and preferences. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class StorageApiTest extends TestDataDir {

    @Autowired
    TestRestTemplate rest;

    /**
     * Returns the whole envelope rather than its data, so callers can assert on the success flag.
     */
    private Map<?, ?> post(String url, Object body) {
        return rest.postForObject(url, body, Map.class);
    }

    /**
     * Keeps only the data field, so an item that is not found shows up as null here rather than as
     * an exception.
     */
    private Object data(String url) {
        return rest.getForObject(url, Map.class).get("data");
    }

    @Test
    void sqlFilesAreSavedListedReadRenamedAndDeleted() {
        assertThat(post("/api/v1/storage/files/save", Map.of("path", "st/a.sql", "content", "select 1;")).get("success")).isEqualTo(true);
        assertThat(data("/api/v1/storage/files/content?path=st/a.sql")).isEqualTo("select 1;");
        assertThat(data("/api/v1/storage/files/tree").toString()).contains("path=st/a.sql", "type=file");

        // The rename result is not checked; the reads below prove it through content at the new
        // path and a failure at the old one.
        post("/api/v1/storage/files/rename", Map.of("oldPath", "st/a.sql", "newPath", "st/b.sql"));
        assertThat(data("/api/v1/storage/files/content?path=st/b.sql")).isEqualTo("select 1;");
        // The old path no longer resolves, so the content call reports success false instead of
        // returning content.
        assertThat(rest.getForObject("/api/v1/storage/files/content?path=st/a.sql", Map.class).get("success")).isEqualTo(false);

        rest.delete("/api/v1/storage/files?path=st/b.sql");
        // Info on a deleted path is expected to come back with null data, not with an error
        // envelope.
        assertThat(data("/api/v1/storage/files/info?path=st/b.sql")).isNull();
    }

    @Test
    void historyIsSavedReadTrimmedAndCleared() {
        long now = System.currentTimeMillis();
        // Timestamps run from now+1 to now+52, so h52 is the newest entry and h1 and h2 are the
        // two that fall outside the newest 50.
        for (int i = 1; i <= 52; i++) {
            post("/api/v1/storage/history", Map.of("id", "h" + i, "sqlText", "select " + i, "timestamp", now + i, "status", "success"));
        }
        // saving trims to the newest 50
        assertThat((List<?>) data("/api/v1/storage/history?limit=100")).hasSize(50);
        assertThat(((Map<?, ?>) data("/api/v1/storage/history/h52")).get("sqlText")).isEqualTo("select 52");
        // h1 is one of the two oldest entries, so the trim has already dropped it.
        assertThat(data("/api/v1/storage/history/h1")).isNull();

        // Deleting a single entry by id comes before clearing everything, so both delete routes
        // are covered.
        rest.delete("/api/v1/storage/history/h52");
        assertThat(data("/api/v1/storage/history/h52")).isNull();
        rest.delete("/api/v1/storage/history");
        assertThat((List<?>) data("/api/v1/storage/history")).isEmpty();
    }

    @Test
    void preferencesAreUpsertedAndDeleted() {
        // The first upsert sets two keys, theme and font.
        rest.exchange("/api/v1/storage/preferences", HttpMethod.PUT, new HttpEntity<>(Map.of("theme", "dark", "font", "12")), Map.class);
        // This body holds only theme, and font is still removed by an explicit delete afterwards,
        // so a PUT is expected to change only the keys it sends.
        rest.exchange("/api/v1/storage/preferences", HttpMethod.PUT, new HttpEntity<>(Map.of("theme", "light")), Map.class);
        rest.delete("/api/v1/storage/preferences/font");
        Map<?, ?> prefs = (Map<?, ?>) data("/api/v1/storage/preferences");
        assertThat(prefs.get("theme")).isEqualTo("light");
        // After deleting font, the key must be absent, not merely null.
        assertThat(prefs.containsKey("font")).isFalse();
    }
}
