/*
 * Keeps the workspace as plain files under one root directory: every public method turns its
 * relative path into an absolute one through resolve(), which rejects paths outside the root, then
 * reads or writes text. Whole-file writes go through writeFile()'s temp-file-and-rename and
 * appends through the synchronized appendFile(); the JSON and NDJSON helpers build on these two.
 * Session state, messages, plan versions, query results, checkpoints, reports, preferences, table
 * contexts and bundled starter packs sit on top as fixed relative paths.
 */
package com.mivelor.server.workspace;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;

/**
 * Text-file store rooted at ${maxquery.data.dir}/workspace. Every path argument is relative to that
 * root and may not leave it. Sessions live under sessions/&lt;id&gt;/, reports under outputs/reports/,
 * semantic packs under knowledge/semantic/domains/.
 */
@Service
public class WorkspaceService {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceService.class);
    private static final String STARTER_PACKS = "starter-packs/";
    /**
     * Deserialises into LinkedHashMap so JSON object keys keep their file order when maps are
     * written back.
     */
    private static final TypeReference<LinkedHashMap<String, Object>> MAP = new TypeReference<>() {};

    private final Path root;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public WorkspaceService(@Value("${maxquery.data.dir:${user.home}/.maxquery}") String dataDir) throws IOException {
        // The root is absolute and normalized so the startsWith() check in resolve() compares like
        // with like; the directory is created at construction.
        this.root = Path.of(dataDir, "workspace").toAbsolutePath().normalize();
        Files.createDirectories(root);
    }

    public Path getWorkspaceRootPath() {
        return root;
    }

    private Path resolve(String relativePath) {
        // Example: with root /data/workspace, "reports/a.md" resolves inside it, while a path that
        // normalizes to /data/secret fails startsWith(root), which compares whole path components,
        // and is rejected.
        Path path = root.resolve(WorkspaceKnowledgePaths.normalize(relativePath)).normalize();
        if (!path.startsWith(root)) {
            throw new IllegalArgumentException("Path escapes the workspace: " + relativePath);
        }
        return path;
    }

    // ---- files ----

    /** Returns null when the file does not exist. */
    public String readFile(String relativePath) throws IOException {
        Path path = resolve(relativePath);
        // A directory and a missing path both give null rather than an exception.
        return Files.isRegularFile(path) ? Files.readString(path, StandardCharsets.UTF_8) : null;
    }

    public void writeFile(String relativePath, String content) throws IOException {
        Path path = resolve(relativePath);
        Files.createDirectories(path.getParent());
        // The content goes to a sibling .tmp file first and is then moved over the target in one
        // atomic step, so a reader sees either the old or the new file, never a half-written one.
        // Null content writes an empty file.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(tmp, content == null ? "" : content, StandardCharsets.UTF_8);
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * synchronized serializes appends made through this instance, so lines written concurrently
     * are not interleaved; the file and its parent directories are created on first append.
     */
    public synchronized void appendFile(String relativePath, String content) throws IOException {
        Path path = resolve(relativePath);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public boolean deleteFile(String relativePath) throws IOException {
        return Files.deleteIfExists(resolve(relativePath));
    }

    /** Deletes the directory and everything in it; false when it did not exist. */
    public boolean deleteDirectory(String relativePath) throws IOException {
        Path dir = resolve(relativePath);
        // The workspace root itself is never deleted, even when the path resolves to it.
        if (!Files.isDirectory(dir) || dir.equals(root)) {
            return false;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // All paths are collected first, then deleted in reverse order so each child precedes
            // its parent: a, a/b and a/b/c.txt are deleted as a/b/c.txt, a/b, a, leaving each
            // directory empty when its turn comes.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
        return true;
    }

    /** Names of the direct subdirectories, sorted; empty when the directory is missing. */
    public List<String> listDirectories(String relativePath) throws IOException {
        Path dir = resolve(relativePath);
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(Files::isDirectory).map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    /** Tree node {name, path, type: "directory"|"file", children}; paths are workspace-relative. */
    public Map<String, Object> getTree(String relativePath) throws IOException {
        return treeNode(resolve(relativePath));
    }

    private Map<String, Object> treeNode(Path path) throws IOException {
        Map<String, Object> node = new LinkedHashMap<>();
        // The root node gets an empty name and path, and paths use '/' on every platform.
        node.put("name", path.equals(root) ? "" : path.getFileName().toString());
        node.put("path", root.relativize(path).toString().replace('\\', '/'));
        boolean dir = Files.isDirectory(path);
        node.put("type", dir ? "directory" : "file");
        // Files get no children key; directories always get one, possibly empty, built by
        // recursing into each entry in sorted order.
        if (dir) {
            List<Map<String, Object>> children = new ArrayList<>();
            try (Stream<Path> list = Files.list(path)) {
                for (Path child : list.sorted().toList()) {
                    children.add(treeNode(child));
                }
            }
            node.put("children", children);
        }
        return node;
    }

    private Map<String, Object> readJsonMap(String relativePath) throws IOException {
        String content = readFile(relativePath);
        // Missing, empty and blank files all read as null; malformed JSON throws.
        return content == null || content.isBlank() ? null : objectMapper.readValue(content, MAP);
    }

    private void writeJson(String relativePath, Object value) throws IOException {
        writeFile(relativePath, objectMapper.writeValueAsString(value));
    }

    private List<Map<String, Object>> readNdjson(String relativePath) throws IOException {
        List<Map<String, Object>> items = new ArrayList<>();
        String content = readFile(relativePath);
        if (content != null) {
            // One JSON object per line; blank lines are skipped, and a single malformed line makes
            // the whole read throw.
            for (String line : content.split("\n")) {
                if (!line.isBlank()) {
                    items.add(objectMapper.readValue(line, MAP));
                }
            }
        }
        return items;
    }

    private void writeNdjson(String relativePath, List<Map<String, Object>> items) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> item : items) {
            // Each item becomes one newline-terminated line and the whole file is replaced through
            // writeFile, unlike the append methods, which add a single line.
            sb.append(objectMapper.writeValueAsString(item)).append('\n');
        }
        writeFile(relativePath, sb.toString());
    }

    // ---- sessions ----

    private static String sessionFile(String sessionId, String name) {
        // Callers pass the result to resolve(), so it stays confined to the workspace.
        return WorkspaceKnowledgePaths.SESSIONS_ROOT + "/" + sessionId + "/" + name;
    }

    /** Writes state.json, keeping the snapshot it replaces as state.prev.json. */
    public void saveSessionState(String sessionId, Map<String, Object> state) throws IOException {
        Path current = resolve(sessionFile(sessionId, "state.json"));
        // The existing snapshot is copied to state.prev.json before state.json is replaced, so
        // after two saves prev holds the first state and state.json the second.
        if (Files.isRegularFile(current)) {
            Files.copy(current, resolve(sessionFile(sessionId, "state.prev.json")), StandardCopyOption.REPLACE_EXISTING);
        }
        writeJson(sessionFile(sessionId, "state.json"), state);
    }

    /** Rewrites state.json from a recovered snapshot without touching state.prev.json. */
    public void restorePrimarySessionState(String sessionId, Map<String, Object> state) throws IOException {
        // Skips the copy, so restoring from state.prev.json does not overwrite it with the
        // state.json being replaced.
        writeJson(sessionFile(sessionId, "state.json"), state);
    }

    public Map<String, Object> loadSessionState(String sessionId) throws IOException {
        return readJsonMap(sessionFile(sessionId, "state.json"));
    }

    public Map<String, Object> loadPreviousSessionState(String sessionId) throws IOException {
        return readJsonMap(sessionFile(sessionId, "state.prev.json"));
    }

    /** Every readable session snapshot; unreadable ones are skipped. */
    public List<Map<String, Object>> listSessionStates() throws IOException {
        List<Map<String, Object>> states = new ArrayList<>();
        for (String sessionId : listDirectories(WorkspaceKnowledgePaths.SESSIONS_ROOT)) {
            try {
                // Jackson's parse errors are IOExceptions, so a corrupt state.json is skipped
                // along with unreadable files; a session without state.json reads as null and is
                // left out.
                Map<String, Object> state = loadSessionState(sessionId);
                if (state != null) {
                    states.add(state);
                }
            } catch (IOException e) {
                log.debug("[Workspace] Skipping unreadable session state {}: {}", sessionId, e.getMessage());
            }
        }
        return states;
    }

    public boolean sessionArchiveExists(String sessionId, String archiveName) {
        // archiveName is a path relative to the session directory; any existing file or directory
        // counts.
        return Files.exists(resolve(sessionFile(sessionId, archiveName)));
    }

    public void appendSessionMessage(String sessionId, Map<String, Object> message) throws IOException {
        // Adds one serialized line per call; saveSessionMessages rewrites the whole file instead.
        appendFile(sessionFile(sessionId, "messages.ndjson"), objectMapper.writeValueAsString(message) + "\n");
    }

    public void saveSessionMessages(String sessionId, List<Map<String, Object>> messages) throws IOException {
        writeNdjson(sessionFile(sessionId, "messages.ndjson"), messages);
    }

    public List<Map<String, Object>> loadSessionMessages(String sessionId) throws IOException {
        return readNdjson(sessionFile(sessionId, "messages.ndjson"));
    }

    public void appendSessionPlanVersion(String sessionId, Map<String, Object> planVersion) throws IOException {
        appendFile(sessionFile(sessionId, "plan-versions.ndjson"), objectMapper.writeValueAsString(planVersion) + "\n");
    }

    public void saveSessionPlanVersions(String sessionId, List<Map<String, Object>> planVersions) throws IOException {
        writeNdjson(sessionFile(sessionId, "plan-versions.ndjson"), planVersions);
    }

    public List<Map<String, Object>> loadSessionPlanVersions(String sessionId) throws IOException {
        return readNdjson(sessionFile(sessionId, "plan-versions.ndjson"));
    }

    public void saveSessionQueryResult(String sessionId, String resultRef, Map<String, Object> result) throws IOException {
        writeJson(sessionFile(sessionId, "query-results/" + resultRef + ".json"), result);
    }

    public Map<String, Object> loadSessionQueryResult(String sessionId, String resultRef) throws IOException {
        return readJsonMap(sessionFile(sessionId, "query-results/" + resultRef + ".json"));
    }

    /** One {ref, path} entry per archived query result of the session. */
    public List<Map<String, Object>> listSessionQueryResultRefs(String sessionId) throws IOException {
        List<Map<String, Object>> refs = new ArrayList<>();
        Path dir = resolve(sessionFile(sessionId, "query-results"));
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                for (Path file : list.sorted().toList()) {
                    String name = file.getFileName().toString();
                    if (name.endsWith(".json")) {
                        Map<String, Object> ref = new LinkedHashMap<>();
                        // The ref is the file name minus ".json", five characters:
                        // query-results/r42.json gives ref r42.
                        ref.put("ref", name.substring(0, name.length() - 5));
                        ref.put("path", root.relativize(file).toString().replace('\\', '/'));
                        refs.add(ref);
                    }
                }
            }
        }
        return refs;
    }

    public void saveSessionExecutionView(String sessionId, Map<String, Object> executionView) throws IOException {
        writeJson(sessionFile(sessionId, "execution-view.json"), executionView);
    }

    /** Null when the session has no archived execution view. */
    public Map<String, Object> loadSessionExecutionView(String sessionId) throws IOException {
        return readJsonMap(sessionFile(sessionId, "execution-view.json"));
    }

    // ---- checkpoints: sessions/<sessionId>/checkpoints/<id>.json, keyed by the map's "id" and "sessionId" ----

    public void saveCheckpoint(Map<String, Object> checkpoint) throws IOException {
        Object sessionId = checkpoint.get("sessionId");
        // A checkpoint without sessionId is stored under the session directory named unknown; the
        // file name comes from the map's id.
        writeJson(sessionFile(sessionId == null ? "unknown" : sessionId.toString(),
                "checkpoints/" + checkpoint.get("id") + ".json"), checkpoint);
    }

    /** Null when no session holds a checkpoint with this id. */
    public Map<String, Object> loadCheckpoint(String checkpointId) throws IOException {
        // Sessions are scanned in sorted order and the first file with this id wins, so an id
        // present in two sessions returns the earlier session's copy.
        for (String sessionId : listDirectories(WorkspaceKnowledgePaths.SESSIONS_ROOT)) {
            Map<String, Object> checkpoint = readJsonMap(sessionFile(sessionId, "checkpoints/" + checkpointId + ".json"));
            if (checkpoint != null) {
                return checkpoint;
            }
        }
        return null;
    }

    public void clearSessionCheckpoints(String sessionId) throws IOException {
        // A missing checkpoints directory is not an error; the false result is ignored.
        deleteDirectory(sessionFile(sessionId, "checkpoints"));
    }

    // ---- reports, preferences, table contexts ----

    /** Writes the Markdown report and returns its workspace-relative path. */
    public String saveReport(String sessionId, String markdown) throws IOException {
        String folder = sessionId == null || sessionId.isBlank() ? "adhoc" : sessionId;
        // A null or blank sessionId files the report under adhoc; the current time in milliseconds
        // names the file, as in outputs/reports/adhoc/report-<millis>.md.
        String path = "outputs/reports/" + folder + "/report-" + System.currentTimeMillis() + ".md";
        writeFile(path, markdown);
        return path;
    }

    public String getPreferences() throws IOException {
        String content = readFile("memory/preferences.md");
        // No preferences file reads as an empty string rather than null.
        return content == null ? "" : content;
    }

    public void savePreferences(String content) throws IOException {
        writeFile("memory/preferences.md", content);
    }

    public List<Map<String, Object>> getTableContexts() throws IOException {
        String content = readFile("memory/table-contexts.json");
        if (content == null || content.isBlank()) {
            // A missing or blank file gives an empty mutable list.
            return new ArrayList<>();
        }
        return objectMapper.readValue(content, new TypeReference<List<Map<String, Object>>>() {});
    }

    /** Replaces the context of the same table (name and project) or adds it. */
    public synchronized void saveTableContext(Map<String, Object> context) throws IOException {
        // synchronized makes this read-modify-write atomic against other calls of the method. An
        // entry matches when name and project, compared as strings, are both equal, so absent
        // values compare as "null"; the new context is appended, which moves a replaced table to
        // the end of the list.
        List<Map<String, Object>> contexts = new ArrayList<>(getTableContexts());
        contexts.removeIf(c -> String.valueOf(c.get("name")).equals(String.valueOf(context.get("name")))
                && String.valueOf(c.get("project")).equals(String.valueOf(context.get("project"))));
        contexts.add(context);
        writeJson("memory/table-contexts.json", contexts);
    }

    // ---- starter packs ----

    /**
     * Copies the bundled semantic packs (classpath starter-packs/&lt;domain&gt;/*) into
     * knowledge/semantic/domains/, file by file, where a file is not there yet.
     */
    public void ensureStarterPacksComplete() throws IOException {
        Resource[] resources = new PathMatchingResourcePatternResolver(getClass().getClassLoader()).getResources("classpath*:" + STARTER_PACKS + "*/*");
        for (Resource resource : resources) {
            String url = resource.getURL().toString();
            // The relative part is taken after the last starter-packs/ in the URL, so jar: and
            // file: URLs map alike: .../starter-packs/sales/model.yml becomes sales/model.yml
            // under SEMANTIC_DOMAINS_ROOT.
            int at = url.lastIndexOf(STARTER_PACKS);
            if (at < 0 || !resource.isReadable()) {
                continue;
            }
            String relative = url.substring(at + STARTER_PACKS.length());
            String target = WorkspaceKnowledgePaths.SEMANTIC_DOMAINS_ROOT + "/" + relative;
            // Existing files are never overwritten, so local edits survive and only missing files
            // are added; contents are read and written as UTF-8 text.
            if (!Files.exists(resolve(target))) {
                try (InputStream in = resource.getInputStream()) {
                    writeFile(target, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
    }
}
