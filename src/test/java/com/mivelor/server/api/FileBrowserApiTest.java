/*
 * Drives the file-browser REST API against one MaxCompute project, fb_test, whose connection is
 * made on first use and shared by every test. Small helpers build query strings, JSON bodies and
 * multipart parts. With them each test creates a volume root, then makes directories, pages
 * through entries, renames and deletes with version checks, or uploads files and previews one
 * through a blob reference. The last test checks that the upload temp-folder cleanup is scheduled
 * hourly from start-up, and that it removes an old file while keeping a new one.
 */
package com.mivelor.server.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivelor.server.filebrowser.TempFileCleanupService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.config.FixedRateTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/** File volumes on the MaxCompute stand-in: create and list, browse, read, mkdir, rename/delete, upload, preview, temp cleanup. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FileBrowserApiTest extends StandInApi {

    static final String FB = "/api/v1/file-browser";
    static final String PROJECT = "fb_test";
    /**
     * Static so one connection serves all tests, since JUnit creates a new instance for each.
     */
    static String connectionId;

    /**
     * Connects on first use; later calls, including those from other tests, return the same id.
     */
    private String conn() {
        if (connectionId == null) {
            connectionId = connect("file-browser", PROJECT);
        }
        return connectionId;
    }

    /** GET under the file browser with connectionId and project added. */
    private Map<?, ?> fb(String path, Object... params) {
        // Every request carries the shared connection and project. encode() escapes characters
        // that are not allowed in a query before the string is sent.
        UriComponentsBuilder uri = UriComponentsBuilder.fromPath(FB + path)
                .queryParam("connectionId", conn()).queryParam("project", PROJECT);
        // params are read as name, value pairs, so fb(path, "rootId", "x", "pageSize", 1) adds
        // rootId=x and pageSize=1.
        for (int i = 0; i < params.length; i += 2) {
            uri.queryParam((String) params[i], params[i + 1]);
        }
        return rest.getForObject(uri.encode().toUriString(), Map.class);
    }

    private Map<String, Object> body(String rootId, Object... pairs) {
        // Copied into a HashMap because Map.of is immutable and the extra pairs are added
        // afterwards.
        Map<String, Object> body = new HashMap<>(Map.of("connectionId", conn(), "project", PROJECT, "rootId", rootId));
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        return body;
    }

    /**
     * The mode string is sent as given; the tests use append and managed.
     */
    private Map<?, ?> createRoot(String storeName, String mode) {
        return rest.postForObject(FB + "/create-root",
                Map.of("connectionId", conn(), "project", PROJECT, "storeName", storeName, "mode", mode), Map.class);
    }

    private Map<?, ?> mkdir(String rootId, String path) {
        return rest.postForObject(FB + "/mkdir", body(rootId, "path", path), Map.class);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object list) {
        return (List<Map<String, Object>>) list;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object map) {
        return (Map<String, Object>) map;
    }

    /**
     * exchange is used because TestRestTemplate's put and delete return nothing, while the tests
     * need the status and body.
     */
    private ResponseEntity<Map> send(HttpMethod method, String url, Object body) {
        return rest.exchange(url, method, new HttpEntity<>(body), Map.class);
    }

    @Test
    void volumesAreCreatedInAppendAndManagedModeAndListed() {
        // The root id is the store name with an fs_ prefix, and the success message names that id
        // and the mode.
        assertThat(createRoot("vol_a", "append").get("message")).isEqualTo("文件卷创建成功: fs_vol_a (模式: append)");
        assertThat(createRoot("vol_m", "managed").get("success")).isEqualTo(true);
        // Creating the same store a second time fails instead of reusing it.
        assertThat(createRoot("vol_a", "append").get("success")).isEqualTo(false);

        assertThat(maps(list(fb("/roots")))).extracting(r -> r.get("rootId")).contains("fs_vol_a", "fs_vol_m");
    }

    @Test
    void directoriesAreMadeReadAndBrowsedPageByPage() {
        createRoot("browse", "append");
        // b is made before a, so the a-then-b order seen below comes from the listing, not from
        // creation order.
        mkdir("fs_browse", "b");
        mkdir("fs_browse", "a");
        // A nested directory can be made once its parent exists.
        assertThat(mkdir("fs_browse", "a/inner").get("success")).isEqualTo(true);
        // Repeating an existing path, or naming a missing parent, each fail with a message that
        // names the offending path.
        assertThat(mkdir("fs_browse", "a").get("message")).isEqualTo("路径已存在: a");
        assertThat(mkdir("fs_browse", "none/inner").get("message")).isEqualTo("父目录不存在: none");

        // With pageSize 1 over a and b, the first page holds a with hasMore true. Its nextCursor
        // carries the entry type and name to resume after.
        Map<?, ?> first = data(fb("/entries", "rootId", "fs_browse", "pageSize", 1));
        assertThat(maps(first.get("entries"))).extracting(e -> e.get("name")).containsExactly("a");
        assertThat(first.get("hasMore")).isEqualTo(true);
        Map<?, ?> cursor = (Map<?, ?>) first.get("nextCursor");
        // The cursor fields are sent back as query parameters; the next page holds b and ends the
        // listing.
        Map<?, ?> second = data(fb("/entries", "rootId", "fs_browse", "pageSize", 1,
                "afterEntryType", cursor.get("afterEntryType"), "afterName", cursor.get("afterName")));
        assertThat(maps(second.get("entries"))).extracting(e -> e.get("name")).containsExactly("b");
        assertThat(second.get("hasMore")).isEqualTo(false);

        Map<String, Object> entry = map(data(fb("/entry", "rootId", "fs_browse", "path", "a/inner")));
        // A new directory starts at version 1 and reports its parent path.
        assertThat(entry).containsEntry("parentPath", "a").containsEntry("entryType", "directory").containsEntry("version", 1);
    }

    @Test
    void renameAndDeleteRefuseAStaleVersion() {
        createRoot("moves", "managed");
        mkdir("fs_moves", "src");
        mkdir("fs_moves", "src/child");
        mkdir("fs_moves", "dst");

        // src is at version 1, so a rename claiming version 5 is refused with 409 CONFLICT.
        assertThat(send(HttpMethod.PUT, FB + "/rename", body("fs_moves", "oldPath", "src", "newPath", "dst/moved", "version", 5))
                .getStatusCode()).isEqualTo(HttpStatus.CONFLICT);
        assertThat(send(HttpMethod.PUT, FB + "/rename", body("fs_moves", "oldPath", "src", "newPath", "dst/moved", "version", 1))
                .getBody().get("success")).isEqualTo(true);
        // Renaming a directory moves its children with it: child now sits under dst/moved, and the
        // old path no longer resolves.
        assertThat(map(data(fb("/entry", "rootId", "fs_moves", "path", "dst/moved/child")))).containsEntry("parentPath", "dst/moved");
        assertThat(fb("/entry", "rootId", "fs_moves", "path", "src/child").get("success")).isEqualTo(false);

        String delete = FB + "/delete?connectionId=" + conn() + "&project=" + PROJECT + "&rootId=fs_moves&path=dst/moved&version=";
        // After the rename the moved directory is at version 2, so deleting with version 1
        // conflicts and deleting with version 2 succeeds.
        assertThat(send(HttpMethod.DELETE, delete + 1, null).getStatusCode()).isEqualTo(HttpStatus.CONFLICT);
        assertThat(send(HttpMethod.DELETE, delete + 2, null).getBody().get("success")).isEqualTo(true);
        // Removing dst/moved leaves dst with no entries.
        assertThat(maps(data(fb("/entries", "rootId", "fs_moves", "parentPath", "dst")).get("entries"))).isEmpty();
    }

    @Test
    void uploadIsFollowedToItsEndAndTheFileIsPreviewed() throws Exception {
        createRoot("uploads", "append");
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The manifest is a JSON string that pairs each file part, by its index in the order
        // added, with the path to write it to. Index 1 lands in sub/, a folder that was never made
        // with mkdir.
        form.add("manifest", "{\"connectionId\":\"" + conn() + "\",\"project\":\"" + PROJECT + "\",\"rootId\":\"fs_uploads\","
                + "\"entries\":[{\"index\":0,\"relativePath\":\"hello.txt\"},{\"index\":1,\"relativePath\":\"sub/note.txt\"}]}");
        form.add("files", file("hello.txt", "hello"));
        form.add("files", file("note.txt", "a nested note"));
        // The upload answers with a task id, and its progress is then read from upload-status.
        String taskId = (String) data(rest.postForObject(FB + "/upload", form, Map.class)).get("taskId");

        Map<?, ?> status = data(rest.getForObject(FB + "/upload-status?taskId=" + taskId, Map.class));
        // Polls while the status is running, at most 100 times at 200 ms, about 20 seconds. Any
        // other status ends the wait and is then required to be completed.
        for (int i = 0; i < 100 && "running".equals(status.get("status")); i++) {
            Thread.sleep(200);
            status = data(rest.getForObject(FB + "/upload-status?taskId=" + taskId, Map.class));
        }
        assertThat(status.get("status")).isEqualTo("completed");
        assertThat(status.get("writtenPaths")).isEqualTo(List.of("hello.txt", "sub/note.txt"));
        // sizeBytes is 13, the UTF-8 byte length of the note's text.
        assertThat(map(data(fb("/entry", "rootId", "fs_uploads", "path", "sub/note.txt"))))
                .containsEntry("sizeBytes", 13).containsEntry("mimeType", "text/plain");

        // The blob reference and mime type returned by resolve-blob-ref are passed to the preview
        // endpoint, which returns the file's text.
        Map<?, ?> ref = data(fb("/resolve-blob-ref", "rootId", "fs_uploads", "path", "sub/note.txt"));
        String preview = UriComponentsBuilder.fromPath("/api/v1/blob/preview").queryParam("ref", ref.get("blobRef"))
                .queryParam("connectionId", conn()).queryParam("mimeType", ref.get("mimeType")).encode().toUriString();
        assertThat(rest.getForObject(preview, String.class)).isEqualTo("a nested note");
    }

    private static ByteArrayResource file(String name, String content) {
        // ByteArrayResource has no filename of its own; overriding getFilename makes the multipart
        // part go out as a named file.
        return new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    @Test
    void uploadTempFolderIsCleanedAtStartUpAndHourly(@Autowired TempFileCleanupService cleanup,
                                         @Autowired ScheduledTaskHolder scheduled) throws Exception {
        // The scheduler registry must hold TempFileCleanupService.scheduledCleanup as a fixed-rate
        // task every hour with zero initial delay, so it also runs at start-up.
        assertThat(scheduled.getScheduledTasks()).anySatisfy(task -> {
            assertThat(task.getTask().toString()).isEqualTo(TempFileCleanupService.class.getName() + ".scheduledCleanup");
            assertThat(((FixedRateTask) task.getTask()).getIntervalDuration()).isEqualTo(Duration.ofHours(1));
            assertThat(((FixedRateTask) task.getTask()).getInitialDelayDuration()).isZero();
        });
        Path old = TempFileCleanupService.createTempFile(UUID.randomUUID().toString());
        // Backdating this file by two hours makes it old enough to be removed; the fresh file
        // keeps its current time.
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(Duration.ofHours(2))));
        Path fresh = TempFileCleanupService.createTempFile(UUID.randomUUID().toString());

        // The cleanup is called directly instead of waiting for the scheduler.
        cleanup.scheduledCleanup();

        assertThat(old).doesNotExist();
        assertThat(fresh).exists();
        // The kept file is deleted by hand so it does not stay in the temp folder after the test.
        Files.delete(fresh);
    }
}
