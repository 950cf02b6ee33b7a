/*
 * Checks the read-only WebDAV view under /dav over a file volume that is built through the
 * file-browser API. The connection id is static, so the one-time setup runs once per class even
 * though JUnit makes a new instance for each test. That setup connects, creates the root, makes
 * docs, uploads two files and waits for the upload task. Every test still disconnects all other
 * connected connections first. dav sends raw requests with any method name, including PROPFIND,
 * and an optional Depth header. The tests cover protocol headers, listing depth, names with spaces
 * and plus signs, content, length and ETag, and the 404 and 405 codes.
 */
package com.mivelor.server.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;

/** A file volume mounted read-only at /dav: OPTIONS, PROPFIND depth 0 and 1, GET, HEAD, 404 and 405. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebDavApiTest extends StandInApi {

    /**
     * Base path of the file-browser API used to build the volume.
     */
    static final String FB = "/api/v1/file-browser";
    static final String PROJECT = "dav_test";
    /**
     * Static, so it outlives each per-test instance; it is null only until the first setup has
     * run.
     */
    static String connectionId;

    @LocalServerPort
    int port;

    final HttpClient http = HttpClient.newHttpClient();

    /** One active connection (DAV serves only that one) holding fs_davvol with docs/read me.txt and docs/a+b.txt. */
    @BeforeEach
    void volume() throws Exception {
        if (connectionId == null) {
            connectionId = connect("dav", PROJECT);
            // The store name davvol is addressed as rootId fs_davvol in every later call, and in
            // the /dav paths too.
            rest.postForObject(FB + "/create-root", Map.of("connectionId", connectionId, "project", PROJECT, "storeName", "davvol"), Map.class);
            rest.postForObject(FB + "/mkdir", Map.of("connectionId", connectionId, "project", PROJECT, "rootId", "fs_davvol", "path", "docs"), Map.class);
            LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            // The manifest is built by string concatenation; entry indexes 0 and 1 match the order
            // in which the two files parts are added below.
            form.add("manifest", "{\"connectionId\":\"" + connectionId + "\",\"project\":\"" + PROJECT + "\",\"rootId\":\"fs_davvol\","
                    + "\"parentPath\":\"docs\",\"entries\":[{\"index\":0,\"relativePath\":\"read me.txt\"},{\"index\":1,\"relativePath\":\"a+b.txt\"}]}");
            // The anonymous subclass supplies a filename, so the multipart part goes as a named
            // file upload instead of a bare byte array.
            form.add("files", new ByteArrayResource("dav bytes".getBytes(StandardCharsets.UTF_8)) {
                @Override
                public String getFilename() {
                    return "read me.txt";
                }
            });
            // The name contains a plus sign so that the GET test can check that a literal plus in
            // a path is not read as a space.
            form.add("files", new ByteArrayResource("plus".getBytes(StandardCharsets.UTF_8)) {
                @Override
                public String getFilename() {
                    return "a+b.txt";
                }
            });
            String taskId = (String) data(rest.postForObject(FB + "/upload", form, Map.class)).get("taskId");
            // Polls at most 100 times, 200 ms apart (up to 20 s), and stops as soon as the status
            // is anything other than running; the loop makes no assertion on the final status.
            for (int i = 0; i < 100 && "running".equals(data(rest.getForObject(FB + "/upload-status?taskId=" + taskId, Map.class)).get("status")); i++) {
                Thread.sleep(200);
            }
        }
        // Runs before every test, not only the first, so a connection left connected by another
        // test in the shared context cannot change what /dav serves.
        for (Object c : list(rest.getForObject("/api/v1/connections", Map.class))) {
            Map<?, ?> other = (Map<?, ?>) c;
            if (!connectionId.equals(other.get("id")) && Boolean.TRUE.equals(other.get("connected"))) {
                rest.postForObject("/api/v1/connections/" + other.get("id") + "/disconnect", null, Map.class);
            }
        }
    }

    /**
     * A null body becomes noBody and a null depth sends no Depth header, so OPTIONS, GET and HEAD
     * go out bare.
     */
    private HttpResponse<String> dav(String method, String path, String depth, String body) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (depth != null) {
            req.header("Depth", depth);
        }
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void propfindListsVolumesDirectoriesAndFiles() throws Exception {
        HttpResponse<String> options = dav("OPTIONS", "/dav/", null, null);
        // DAV compliance class 1 only; the Allow list names no write method.
        assertThat(options.headers().firstValue("DAV")).hasValue("1");
        assertThat(options.headers().firstValue("Allow")).hasValue("OPTIONS, GET, HEAD, PROPFIND");

        // Depth 0 on the root must describe only the root itself, so the volume must not appear in
        // this listing.
        HttpResponse<String> root = dav("PROPFIND", "/dav", "0", null);
        assertThat(root.statusCode()).isEqualTo(207);
        // The request had no trailing slash, but the href is expected with one.
        assertThat(root.body()).contains("<D:href>/dav/</D:href>").doesNotContain("fs_davvol");
        // Depth 1 adds the immediate children, which are the volumes, each with a trailing slash.
        assertThat(dav("PROPFIND", "/dav/", "1", null).body()).contains("<D:href>/dav/fs_davvol/</D:href>");

        // The body asks for only two properties; the missing displayname below shows that only the
        // requested properties are returned.
        String prop = "<?xml version=\"1.0\"?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:getcontentlength/><D:resourcetype/></D:prop></D:propfind>";
        HttpResponse<String> docs = dav("PROPFIND", "/dav/fs_davvol/docs", "1", prop);
        assertThat(docs.statusCode()).isEqualTo(207);
        // 9 is the UTF-8 length of "dav bytes", and the space in the file name is percent-encoded
        // as %20 in the href.
        assertThat(docs.body()).contains("<D:href>/dav/fs_davvol/docs/</D:href>", "<D:href>/dav/fs_davvol/docs/read%20me.txt</D:href>",
                "<D:getcontentlength>9</D:getcontentlength>").doesNotContain("displayname");
    }

    @Test
    void getAndHeadServeTheFile() throws Exception {
        HttpResponse<String> get = dav("GET", "/dav/fs_davvol/docs/read%20me.txt", null, null);
        assertThat(get.statusCode()).isEqualTo(200);
        assertThat(get.body()).isEqualTo("dav bytes");
        // Only the prefix is checked, so a charset parameter after text/plain is allowed.
        assertThat(get.headers().firstValue("Content-Type")).hasValueSatisfying(t -> assertThat(t).startsWith("text/plain"));

        // The plus sign is sent unencoded and must still resolve to the file named a+b.txt.
        assertThat(dav("GET", "/dav/fs_davvol/docs/a+b.txt", null, null).body()).isEqualTo("plus");

        HttpResponse<String> head = dav("HEAD", "/dav/fs_davvol/docs/read%20me.txt", null, null);
        assertThat(head.statusCode()).isEqualTo(200);
        // HEAD reports the same length as GET, 9, while its body is empty.
        assertThat(head.headers().firstValue("Content-Length")).hasValue("9");
        // A weak ETag is expected, beginning with W/"v1-.
        assertThat(head.headers().firstValue("ETag")).hasValueSatisfying(e -> assertThat(e).startsWith("W/\"v1-"));
    }

    @Test
    void missingPathsAre404AndWritesAre405() throws Exception {
        // Both a missing file under an existing directory and a missing file at the volume root
        // give 404.
        assertThat(dav("PROPFIND", "/dav/fs_davvol/docs/nope.txt", "0", null).statusCode()).isEqualTo(404);
        assertThat(dav("GET", "/dav/fs_davvol/nope.txt", null, null).statusCode()).isEqualTo(404);
        // A volume id that does not exist also gives 404, not an empty listing.
        assertThat(dav("PROPFIND", "/dav/fs_novol/", "0", null).statusCode()).isEqualTo(404);
        // A write method is answered with 405 rather than 404, even though the target path does
        // not exist.
        assertThat(dav("PUT", "/dav/fs_davvol/new.txt", null, "x").statusCode()).isEqualTo(405);
    }
}
