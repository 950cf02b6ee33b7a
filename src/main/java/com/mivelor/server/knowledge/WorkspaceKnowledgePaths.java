/*
 * Builds and checks workspace-relative paths for the knowledge store. The store sits under fixed
 * roots: metadata, semantic domains, semantic runtime files, semantic suggestions and per-session
 * analysis logs. The builder methods join a root with identifiers passed through safe, so each
 * identifier ends up as one path segment. The two predicates first normalize the input, lowercase
 * it and collapse its dot segments, and only then test the root prefixes.
 */
package com.mivelor.server.knowledge;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

public final class WorkspaceKnowledgePaths {

    public static final String KNOWLEDGE_ROOT = "knowledge";
    public static final String METADATA_ROOT = KNOWLEDGE_ROOT + "/metadata";
    public static final String SEMANTIC_ROOT = KNOWLEDGE_ROOT + "/semantic";
    public static final String SEMANTIC_DOMAINS_ROOT = SEMANTIC_ROOT + "/domains";
    public static final String SEMANTIC_RUNTIME_ROOT = SEMANTIC_ROOT + "/runtime";
    public static final String SEMANTIC_SUGGESTIONS_ROOT = SEMANTIC_ROOT + "/suggestions";
    public static final String SESSIONS_ROOT = "sessions";

    private WorkspaceKnowledgePaths() {
    }

    /**
     * A null input gives an empty string. Backslashes become slashes first, then leading slashes
     * are stripped and repeated slashes are collapsed, so "//knowledge//metadata/x" gives
     * "knowledge/metadata/x". Dot segments are left for resolveDots.
     */
    public static String normalize(String relativePath) {
        if (relativePath == null) {
            return "";
        }
        String normalized = relativePath.replace('\\', '/').trim();
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/");
        }
        return normalized;
    }

    /**
     * For example, ("c1", "my proj") gives "knowledge/metadata/maxcompute/c1/my_proj".
     */
    public static String metadataBasePath(String connectionId, String project) {
        return METADATA_ROOT + "/maxcompute/"
                + safe(connectionId) + "/"
                + safe(project);
    }

    public static String semanticDomainPath(String domain) {
        return SEMANTIC_DOMAINS_ROOT + "/" + safe(domain);
    }

    public static String semanticRuntimeIndexPath() {
        return SEMANTIC_RUNTIME_ROOT + "/index.json";
    }

    public static String semanticValidationReportPath() {
        return SEMANTIC_RUNTIME_ROOT + "/validation-report.md";
    }

    public static String semanticSuggestionsBasePath(String domain, String timestamp) {
        return SEMANTIC_SUGGESTIONS_ROOT + "/" + safe(domain) + "/" + safe(timestamp);
    }

    public static String analysisSessionPath(String sessionId) {
        return SESSIONS_ROOT + "/" + safe(sessionId) + "/analysis.jsonl";
    }

    public static String analysisSessionDir(String sessionId) {
        return SESSIONS_ROOT + "/" + safe(sessionId);
    }

    public static String sessionsRoot() {
        return SESSIONS_ROOT;
    }

    /**
     * Lowercasing happens before the prefix test, so "Knowledge/METADATA/x" counts.
     * "knowledge/semantic/domains/../runtime/index.json" resolves into the runtime root and counts
     * too. The prefixes end in a slash, so a bare root such as "knowledge/metadata" is false
     * unless it is written with the trailing slash, which resolveDots keeps.
     */
    public static boolean isManagedReadOnlyPath(String relativePath) {
        String normalized = resolveDots(normalize(relativePath).toLowerCase(Locale.ROOT));
        if (normalized.isBlank()) {
            return false;
        }
        return normalized.startsWith(METADATA_ROOT + "/")
                || normalized.startsWith(SEMANTIC_RUNTIME_ROOT + "/")
                || normalized.startsWith(SEMANTIC_SUGGESTIONS_ROOT + "/");
    }

    /**
     * Uses the same normalization as isManagedReadOnlyPath, so
     * "knowledge/semantic/domains/../runtime/x" is not editable.
     */
    public static boolean isEditableSemanticDomainPath(String relativePath) {
        String normalized = resolveDots(normalize(relativePath).toLowerCase(Locale.ROOT));
        return normalized.startsWith(SEMANTIC_DOMAINS_ROOT + "/");
    }

    /**
     * Collapses segments with a stack. Empty and "." segments are dropped, and ".." pops the
     * previous segment. A ".." with nothing to pop is kept, so "a/../../b" becomes "../b". A
     * trailing slash survives unless the result is empty.
     */
    private static String resolveDots(String path) {
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals("..")) {
                parts.pollLast();
            } else {
                parts.addLast(part);
            }
        }
        String resolved = String.join("/", parts);
        return path.endsWith("/") && !resolved.isEmpty() ? resolved + "/" : resolved;
    }

    /**
     * Null or blank becomes "unknown". Otherwise the value is trimmed and backslash, slash, colon
     * and space become underscores, so "a/b c" gives "a_b_c". A bare "." or ".." becomes "_" or
     * "__".
     */
    private static String safe(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        String cleaned = value.trim()
                .replace('\\', '_')
                .replace('/', '_')
                .replace(':', '_')
                .replace(' ', '_');
        if (cleaned.equals(".") || cleaned.equals("..")) {
            return cleaned.replace('.', '_');
        }
        return cleaned;
    }
}
