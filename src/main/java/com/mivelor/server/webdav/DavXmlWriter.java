/*
 * Builds the XML body of WebDAV PROPFIND multistatus replies for the virtual `/dav/` root, for a
 * directory with optional direct children, and for a single file. Each public entry point first
 * wraps its targets in a private DavResource record, then hands the list to writeMultiStatus,
 * which streams one response element per resource. For each resource, resolveProperties splits the
 * requested properties into a supported group and a not-found group, using supportedProperties for
 * allprop and isSupported otherwise. writeSupportedProperty then writes values taken from the
 * FileBrowserEntry, and writeRequestedProperty writes empty placeholders.
 */
package com.mivelor.server.webdav;

import com.mivelor.server.filebrowser.FileBrowserEntry;
import com.mivelor.server.filebrowser.FileBrowserRoot;

import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * 将 WebDAV 资源信息渲染为 multistatus XML。
 * 负责根目录、目录与文件 PROPFIND 响应体的统一输出。
 */
public final class DavXmlWriter {

    /**
     * 全局共享的 XML 输出工厂。
     */
    private static final XMLOutputFactory XML_OUTPUT_FACTORY = XMLOutputFactory.newFactory();

    /**
     * HTTP-date 输出格式（RFC 1123），用于 getlastmodified。
     * 例如：Thu, 01 Jan 2026 12:00:00 GMT
     */
    private static final DateTimeFormatter RFC1123 = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .withZone(ZoneOffset.UTC);

    /**
     * ISO-8601 输出格式，用于 creationdate。
     * 例如：2026-01-01T12:00:00Z
     */
    private static final DateTimeFormatter ISO8601 = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .withZone(ZoneOffset.UTC);

    private DavXmlWriter() {
    }

    /**
     * 构造 `/dav/` 的根级 multistatus 响应。
     * Depth: 0 时只包含根；Depth: 1 时再包含各个 rootId 节点。
     */
    public static String davRoot(int depth, List<FileBrowserRoot> roots, DavPropfindRequest request) {
        // The `/dav/` root always comes first and has no entry, so only displayname and
        // resourcetype can resolve for it; a null roots list yields just this one response.
        List<DavResource> resources = new ArrayList<>();
        resources.add(DavResource.virtualCollection("/dav/", "MaxQuery Files"));

        // Depth 1 下把每个目录根当作一级集合资源返回
        if (depth >= 1 && roots != null) {
            for (FileBrowserRoot root : roots) {
                // The true flag marks the href as a collection, matching the directory flag passed
                // when child hrefs are built in directory.
                String href = DavPathResolver.encodeHref(true, root.getRootId());
                resources.add(DavResource.virtualCollection(href, root.getRootId()));
            }
        }

        return writeMultiStatus(resources, request);
    }

    /**
     * 构造目录资源的 multistatus 响应。
     * 第一个响应项恒为当前目录本身；若 Depth: 1，再补充直接子项。
     */
    public static String directory(
            String selfHref,
            String selfName,
            FileBrowserEntry selfEntry,
            int depth,
            List<FileBrowserEntry> children,
            DavPropfindRequest request
    ) {
        List<DavResource> resources = new ArrayList<>();
        // A null selfEntry (for example, a rootId directory itself) makes a virtual collection, so
        // getlastmodified and getetag fall into the 404 group for it.
        resources.add(selfEntry == null
                ? DavResource.virtualCollection(selfHref, selfName)
                : DavResource.collection(selfHref, selfName, selfEntry));

        if (depth >= 1 && children != null) {
            // Every child href is built from the rootId taken from selfHref plus the child's own
            // path, so selfHref must start with that rootId segment after `/dav/`.
            String rootId = extractRootIdFromHref(selfHref);
            for (FileBrowserEntry child : children) {
                // Only the exact entry type "directory" yields a collection; any other type,
                // including null, is written as a file.
                boolean isDirectory = "directory".equals(child.getEntryType());
                String href = DavPathResolver.encodeHref(isDirectory, rootId, child.getPath());
                resources.add(isDirectory
                        ? DavResource.collection(href, child.getName(), child)
                        : DavResource.file(href, child));
            }
        }

        return writeMultiStatus(resources, request);
    }

    /**
     * 构造单文件资源的 multistatus 响应。
     */
    public static String singleFile(String href, FileBrowserEntry entry, DavPropfindRequest request) {
        return writeMultiStatus(List.of(DavResource.file(href, entry)), request);
    }

    /**
     * 将资源列表写成完整的 RFC 4918 multistatus 文档。
     */
    private static String writeMultiStatus(List<DavResource> resources, DavPropfindRequest request) {
        // A StringWriter buffers the whole document in memory, and its text is returned only after
        // the writer has been closed.
        StringWriter out = new StringWriter();
        try {
            // XMLStreamWriter#close 不会关闭底层 StringWriter，
            // 因此可以在 close 之后仍然调用 out.toString()。
            XMLStreamWriter xml = XML_OUTPUT_FACTORY.createXMLStreamWriter(out);
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeCharacters("\n");
            // The multistatus element is the document root; declaring D for DAV: here lets every
            // nested D-prefixed element reuse the binding without redeclaring it.
            xml.writeStartElement("D", "multistatus", "DAV:");
            xml.writeNamespace("D", "DAV:");
            for (DavResource resource : resources) {
                writeResponse(xml, resource, request);
            }
            xml.writeCharacters("\n");
            xml.writeEndElement();
            xml.writeCharacters("\n");
            xml.writeEndDocument();
            xml.close();
        } catch (XMLStreamException exception) {
            // Any stream failure is rethrown unchecked, so callers of the public methods never see
            // XMLStreamException.
            throw new IllegalStateException("生成 DAV XML 失败", exception);
        }
        return out.toString();
    }

    /**
     * 输出单个 response 节点。
     * 每个 response 中先写一个 href，再根据请求情况输出 200/404 的 propstat。
     */
    private static void writeResponse(
            XMLStreamWriter xml,
            DavResource resource,
            DavPropfindRequest request
    ) throws XMLStreamException {
        // Properties are resolved before anything is written for this response, so the 200 group
        // always precedes the 404 group; if a request names no properties, the response holds only
        // its href.
        PropResolution resolution = resolveProperties(resource, request);
        xml.writeCharacters("\n");
        xml.writeStartElement("D", "response", "DAV:");
        writeDavTextElement(xml, "href", resource.href());
        if (!resolution.supported().isEmpty()) {
            writePropstat(xml, resource, resolution.supported(), 200, "OK");
        }
        if (!resolution.notFound().isEmpty()) {
            writePropstat(xml, resource, resolution.notFound(), 404, "Not Found");
        }
        xml.writeCharacters("\n");
        xml.writeEndElement();
    }

    /**
     * 输出单个 propstat 节点。
     * 200 组写出真实取值，404 组仅保留 requested property 的空壳。
     */
    private static void writePropstat(
            XMLStreamWriter xml,
            DavResource resource,
            List<DavPropfindRequest.RequestedProperty> properties,
            int statusCode,
            String reason
    ) throws XMLStreamException {
        xml.writeCharacters("\n");
        xml.writeStartElement("D", "propstat", "DAV:");
        xml.writeCharacters("\n");
        xml.writeStartElement("D", "prop", "DAV:");
        // Prefix bindings for foreign namespaces are fresh for each propstat, so numbering
        // restarts at X0 in every 404 group.
        Map<String, String> extraNamespaces = new LinkedHashMap<>();
        for (DavPropfindRequest.RequestedProperty property : properties) {
            // The status code alone picks the writer: 200 writes real values, and any other code
            // writes empty elements named after the request.
            if (statusCode == 200) {
                writeSupportedProperty(xml, resource, property.localName());
            } else {
                writeRequestedProperty(xml, property, extraNamespaces);
            }
        }
        xml.writeCharacters("\n");
        xml.writeEndElement();
        writeDavTextElement(xml, "status", "HTTP/1.1 " + statusCode + " " + reason);
        xml.writeCharacters("\n");
        xml.writeEndElement();
    }

    /**
     * 写出一个已支持的 DAV 属性值。
     * 所有属性都以 DAV: 命名空间 D:xxx 形式输出，数据来自 DavResource。
     */
    private static void writeSupportedProperty(
            XMLStreamWriter xml,
            DavResource resource,
            String localName
    ) throws XMLStreamException {
        FileBrowserEntry entry = resource.entry();
        switch (localName) {
            case "displayname" -> writeDavTextElement(xml, localName, resource.displayName());
            case "resourcetype" -> {
                xml.writeCharacters("\n");
                xml.writeStartElement("D", "resourcetype", "DAV:");
                // Collections get an empty D:collection child, while files get an empty
                // resourcetype element.
                if (resource.collection()) {
                    xml.writeEmptyElement("D", "collection", "DAV:");
                }
                xml.writeEndElement();
            }
            // This case and the length and content-type cases read entry without a null check;
            // they are reached only for non-collections, which always come from DavResource.file
            // with an entry.
            case "creationdate" -> writeDavTextElement(
                    xml,
                    localName,
                    ISO8601.format(Instant.ofEpochMilli(entry.getCreatedAtMs()))
            );
            case "getlastmodified" -> writeDavTextElement(
                    xml,
                    localName,
                    RFC1123.format(Instant.ofEpochMilli(entry.getUpdatedAtMs()))
            );
            case "getcontentlength" -> writeDavTextElement(
                    xml,
                    localName,
                    String.valueOf(entry.getSizeBytes())
            );
            case "getcontenttype" -> writeDavTextElement(xml, localName, resolveContentType(entry));
            case "getetag" -> writeDavTextElement(xml, localName, resolveEtag(entry));
            default -> throw new IllegalArgumentException("不支持的 DAV 属性: " + localName);
        }
    }

    /**
     * 输出一个请求过但服务端不支持的属性空节点（用于 404 组）。
     * DAV 属性使用 D 前缀；自定义属性根据 namespaceUri 做前缀绑定。
     */
    private static void writeRequestedProperty(
            XMLStreamWriter xml,
            DavPropfindRequest.RequestedProperty property,
            Map<String, String> extraNamespaces
    ) throws XMLStreamException {
        xml.writeCharacters("\n");
        if (property.isDav()) {
            xml.writeEmptyElement("D", property.localName(), "DAV:");
            return;
        }
        String namespaceUri = property.namespaceUri();
        if (namespaceUri == null || namespaceUri.isBlank()) {
            xml.writeEmptyElement(property.localName());
            return;
        }
        // Each new namespace gets a prefix numbered by the map's size at lookup time: the first
        // foreign URI becomes X0 and the second becomes X1, and a repeated URI reuses its prefix.
        String prefix = extraNamespaces.computeIfAbsent(
                namespaceUri,
                ignored -> "X" + extraNamespaces.size()
        );
        xml.writeEmptyElement(prefix, property.localName(), namespaceUri);
        // The declaration goes on this empty element itself, so it is written again for every
        // element, even when the prefix is reused.
        xml.writeNamespace(prefix, namespaceUri);
    }

    /**
     * 写出一个单值 DAV 属性元素。
     */
    private static void writeDavTextElement(
            XMLStreamWriter xml,
            String localName,
            String value
    ) throws XMLStreamException {
        xml.writeCharacters("\n");
        xml.writeStartElement("D", localName, "DAV:");
        // A null value becomes an empty text node instead of failing inside the stream writer.
        xml.writeCharacters(value == null ? "" : value);
        xml.writeEndElement();
    }

    /**
     * 把请求中的属性按"支持/不支持"拆分到两个结果集合。
     * allprop 时返回全部支持属性。
     */
    private static PropResolution resolveProperties(
            DavResource resource,
            DavPropfindRequest request
    ) {
        // Under allprop the 404 group is always empty, because only properties this resource can
        // supply are listed.
        if (request.isAllProp()) {
            return new PropResolution(supportedProperties(resource), List.of());
        }

        // 使用 LinkedHashSet 保持请求顺序并去重。
        LinkedHashSet<DavPropfindRequest.RequestedProperty> supported = new LinkedHashSet<>();
        LinkedHashSet<DavPropfindRequest.RequestedProperty> notFound = new LinkedHashSet<>();
        for (DavPropfindRequest.RequestedProperty property : request.getRequestedProperties()) {
            if (isSupported(resource, property)) {
                supported.add(property);
            } else {
                notFound.add(property);
            }
        }
        return new PropResolution(List.copyOf(supported), List.copyOf(notFound));
    }

    /**
     * 针对当前资源列出"应当返回给客户端"的属性集合。
     * creationdate / getcontentlength 仅在值有效时才展示。
     */
    private static List<DavPropfindRequest.RequestedProperty> supportedProperties(DavResource resource) {
        List<DavPropfindRequest.RequestedProperty> properties = new ArrayList<>();
        properties.add(DavPropfindRequest.dav("displayname"));
        properties.add(DavPropfindRequest.dav("resourcetype"));
        FileBrowserEntry entry = resource.entry();
        if (resource.collection()) {
            // Collections never list creationdate, getcontentlength or getcontenttype, and a
            // collection without an entry lists only displayname and resourcetype.
            if (entry != null && entry.getUpdatedAtMs() > 0L) {
                properties.add(DavPropfindRequest.dav("getlastmodified"));
            }
            if (entry != null) {
                properties.add(DavPropfindRequest.dav("getetag"));
            }
            return List.copyOf(properties);
        }
        // 文件资源：创建时间、大小等可选字段只在值有意义时才展示
        if (entry.getCreatedAtMs() != null && entry.getCreatedAtMs() > 0L) {
            properties.add(DavPropfindRequest.dav("creationdate"));
        }
        if (entry.getUpdatedAtMs() > 0L) {
            properties.add(DavPropfindRequest.dav("getlastmodified"));
        }
        if (entry.getSizeBytes() != null) {
            properties.add(DavPropfindRequest.dav("getcontentlength"));
        }
        properties.add(DavPropfindRequest.dav("getcontenttype"));
        properties.add(DavPropfindRequest.dav("getetag"));
        return List.copyOf(properties);
    }

    /**
     * 判断单个 requested property 对当前资源是否可返回。
     */
    private static boolean isSupported(
            DavResource resource,
            DavPropfindRequest.RequestedProperty property
    ) {
        // Properties outside DAV: never match, even when their local name equals a supported one.
        if (!property.isDav()) {
            // 非 DAV 命名空间的属性一律返回 404
            return false;
        }
        FileBrowserEntry entry = resource.entry();
        return switch (property.localName()) {
            case "displayname", "resourcetype" -> true;
            // The collection test comes first, so for a virtual collection with a null entry the
            // expression short-circuits before entry is read.
            case "creationdate" -> !resource.collection()
                    && entry.getCreatedAtMs() != null
                    && entry.getCreatedAtMs() > 0L;
            case "getlastmodified" -> entry != null
                    && entry.getUpdatedAtMs() > 0L;
            case "getcontentlength" -> !resource.collection()
                    && entry.getSizeBytes() != null;
            case "getcontenttype" -> !resource.collection();
            case "getetag" -> entry != null;
            default -> false;
        };
    }

    /**
     * 解析文件类型。若 mime 无效则降级为 application/octet-stream，防止 null 写入 XML。
     */
    private static String resolveContentType(FileBrowserEntry entry) {
        if (entry.getMimeType() != null && !entry.getMimeType().isBlank()) {
            return entry.getMimeType();
        }
        return "application/octet-stream";
    }

    /**
     * 优先使用底层提供的 etag；缺失时退化成基于 version/mtime/size 组合的弱 etag。
     * 弱 etag 以 W/ 前缀标识。
     */
    static String resolveEtag(FileBrowserEntry entry) {
        if (entry.getEtag() != null && !entry.getEtag().isBlank()) {
            String etag = entry.getEtag();
            // An etag that already starts with a quote or with W/" is returned unchanged; any
            // other value is wrapped in quotes, so abc becomes "abc".
            if (etag.startsWith("\"") || etag.startsWith("W/\"")) {
                return etag;
            }
            return "\"" + etag + "\"";
        }
        // A missing size counts as zero; with version 3, mtime 1000 and size 42 the weak tag is
        // W/"v3-m1000-s42".
        long size = entry.getSizeBytes() != null ? entry.getSizeBytes() : 0L;
        return "W/\"v" + entry.getVersion() + "-m" + entry.getUpdatedAtMs() + "-s" + size + "\"";
    }

    /**
     * 从目录 href 中提取 rootId。
     * 用于在 Depth: 1 PROPFIND 根级目录下为其子项生成 href。
     */
    private static String extractRootIdFromHref(String href) {
        // For example, /dav/r1/docs/ loses the /dav/ prefix to become r1/docs/, then is cut at the
        // first slash to give r1; a bare /dav/r1 returns r1 whole.
        String value = href;
        if (value.startsWith("/dav/")) {
            value = value.substring("/dav/".length());
        }
        if (value.startsWith("/")) {
            value = value.substring(1);
        }
        int slash = value.indexOf('/');
        // A slash at position 0 or no slash at all returns the whole remaining value.
        return slash > 0 ? value.substring(0, slash) : value;
    }

    /**
     * Holds the two property groups for one resource in request order, with the 200 group first
     * and the 404 group second.
     */
    private record PropResolution(
            List<DavPropfindRequest.RequestedProperty> supported,
            List<DavPropfindRequest.RequestedProperty> notFound
    ) {
    }

    /**
     * 内部资源描述对象，屏蔽虚拟集合和持久化集合之间的差异。
     */
    private record DavResource(String href, String displayName, boolean collection, FileBrowserEntry entry) {
        /**
         * 构造一个没有持久化 entry 的虚拟目录（如 `/dav/` 根或 rootId 目录本身）。
         */
        static DavResource virtualCollection(String href, String displayName) {
            return new DavResource(href, displayName, true, null);
        }

        static DavResource collection(String href, String displayName, FileBrowserEntry entry) {
            return new DavResource(href, displayName, true, entry);
        }

        static DavResource file(String href, FileBrowserEntry entry) {
            // The display name of a file always comes from the entry, while collections take an
            // explicit name from the caller.
            return new DavResource(href, entry.getName(), false, entry);
        }
    }
}
