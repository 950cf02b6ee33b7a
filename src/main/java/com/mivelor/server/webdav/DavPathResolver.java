package com.mivelor.server.webdav;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * DAV 路径解析工具。将 URL path 拆为「rootId」+「相对内部路径」，并附带 href 编码。
 * <p>
 * URL 形如 {@code /dav/{rootId}/{relative/path...}}：
 * <ul>
 *   <li>{@code /dav/} → rootId=null（DAV 根集合：列出全部卷）</li>
 *   <li>{@code /dav/vol1} → rootId=vol1, innerPath=""（卷根）</li>
 *   <li>{@code /dav/vol1/dir/file.txt} → rootId=vol1, innerPath="dir/file.txt"</li>
 * </ul>
 * 注意：第一层是 rootId，rootId 不能包含 "/"。
 */
public final class DavPathResolver {

    private DavPathResolver() {
    }

    /**
     * 解析结果。{@link #isDavRoot()} 为 true 时 rootId 为 null、innerPath 为空。
     * {@link #isVolumeRoot()} 为 true 时表示命中卷根（rootId 非空，innerPath 空）。
     */
    public static final class DavPath {
        private final String rootId;
        private final String innerPath;

        DavPath(String rootId, String innerPath) {
            this.rootId = rootId;
            this.innerPath = innerPath;
        }

        /** 是否命中 DAV 根集合（列出全部卷）。 */
        public boolean isDavRoot() {
            return rootId == null;
        }

        public String getRootId() {
            return rootId;
        }

        public String getInnerPath() {
            return innerPath;
        }

        /** 是否命中卷根（rootId 非空、innerPath 为空）。 */
        public boolean isVolumeRoot() {
            return rootId != null && innerPath.isEmpty();
        }
    }

    /**
     * 解析 DAV URL 路径。
     *
     * @param pathInfo 去掉 contextPath / servletPath 后的残留路径，如 {@code /vol1/dir/file.txt}
     * @throws IllegalArgumentException 路径包含空段、{@code ..} 或 {@code .}
     */
    public static DavPath resolve(String pathInfo) {
        // Null, empty and "/" all mean the DAV root collection.
        if (pathInfo == null || pathInfo.isEmpty() || "/".equals(pathInfo)) {
            return new DavPath(null, "");
        }
        // URL 解码后去掉前导 / 与尾随 /
        String decoded = URLDecoder.decode(pathInfo.replace("+", "%2B"), StandardCharsets.UTF_8);
        if (decoded.startsWith("/")) {
            decoded = decoded.substring(1);
        }
        // Only one leading and one trailing slash are removed. "//vol1" or "vol1//" still leave an
        // empty segment and are rejected.
        if (decoded.endsWith("/")) {
            decoded = decoded.substring(0, decoded.length() - 1);
        }
        if (decoded.isEmpty()) {
            return new DavPath(null, "");
        }
        // 拒绝空段、.. 与 .
        String[] segments = decoded.split("/", -1);
        for (String seg : segments) {
            if (seg == null || seg.isEmpty()) {
                throw new IllegalArgumentException("路径包含空段");
            }
            if ("..".equals(seg)) {
                throw new IllegalArgumentException("路径包含非法 '..'");
            }
            if (".".equals(seg)) {
                throw new IllegalArgumentException("路径包含非法 '.'");
            }
        }
        // The first segment is always the rootId; the rest rejoin as the inner path.
        String rootId = segments[0];
        if (segments.length == 1) {
            return new DavPath(rootId, "");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < segments.length; i++) {
            if (i > 1) sb.append('/');
            sb.append(segments[i]);
        }
        return new DavPath(rootId, sb.toString());
    }

    /**
     * 把内部资源路径编码为 href。
     * 注意：{@code pathSegments} 中的 {@code /} 保留为目录分隔符，段内的空格/中文等字符做 URL 编码。
     *
     * @param isCollection true 时末尾追加 {@code /}
     * @param pathSegments 路径段，如 ("vol1", "dir", "file.txt")
     */
    public static String encodeHref(boolean isCollection, String... pathSegments) {
        StringBuilder sb = new StringBuilder("/dav");
        for (String seg : pathSegments) {
            // Null or empty segments are skipped, so encodeHref(true) with no segments returns
            // "/dav/".
            if (seg == null || seg.isEmpty()) continue;
            // seg 可能含 "/"；拆开后逐段编码
            for (String part : seg.split("/")) {
                if (part.isEmpty()) continue;
                sb.append('/');
                // URLEncoder does form encoding, which writes spaces as '+'. A literal '+' has
                // already become %2B, so only spaces turn into %20: "my file.txt" becomes
                // "my%20file.txt".
                sb.append(URLEncoder.encode(part, StandardCharsets.UTF_8)
                        .replace("+", "%20"));
            }
        }
        if (isCollection && (sb.length() == 0 || sb.charAt(sb.length() - 1) != '/')) {
            sb.append('/');
        }
        return sb.toString();
    }
}
