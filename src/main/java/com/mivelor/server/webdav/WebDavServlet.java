/*
 * Answers read-only WebDAV requests by dispatching on the HTTP method in service(): OPTIONS
 * advertises class 1 and the allowed methods, while PROPFIND, GET and HEAD first turn the
 * undecoded request path into a DavPath and then ask DavBrowseService for the context, the root
 * check and the entries, with DavXmlWriter rendering the multistatus body. Every failure becomes a
 * plain-text error through sendError(), which needs the response still uncommitted; that is why
 * propfind builds its whole XML and getFile opens its blob before anything is written.
 */
package com.mivelor.server.webdav;

import com.mivelor.server.filebrowser.FileBrowserEntry;
import com.mivelor.server.service.BlobService;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 只读 WebDAV（class 1）入口：OPTIONS、PROPFIND（Depth 0/1）、GET、HEAD。
 * <p>
 * 路径解析、连接上下文、列目录与取 blob 都交给 {@link DavBrowseService}；这里只做协议：
 * 解析 PROPFIND 请求体、输出 multistatus XML、流式返回文件内容，以及把
 * {@link DavBrowseService.DavException} 的状态码原样写回。写操作一律 405。
 */
public class WebDavServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(WebDavServlet.class);

    private static final String ALLOW = "OPTIONS, GET, HEAD, PROPFIND";

    private final DavBrowseService browseService;

    public WebDavServlet(DavBrowseService browseService) {
        this.browseService = browseService;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            // The switch is on the exact method string, so any other method, including writes such
            // as PUT or DELETE, reaches the 405 branch with the Allow header set.
            switch (req.getMethod()) {
                case "OPTIONS" -> {
                    resp.setHeader("DAV", "1");
                    resp.setHeader("Allow", ALLOW);
                    resp.setContentLength(0);
                }
                case "PROPFIND" -> propfind(req, resp);
                case "GET" -> getFile(req, resp, true);
                case "HEAD" -> getFile(req, resp, false);
                default -> {
                    resp.setHeader("Allow", ALLOW);
                    sendError(resp, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "只读 WebDAV，不支持 " + req.getMethod());
                }
            }
        } catch (DavBrowseService.DavException e) {
            sendError(resp, e.getStatusCode(), e.getMessage());
        } catch (IllegalArgumentException e) {
            sendError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    private void propfind(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, DavBrowseService.DavException {
        // Depth 缺省或 infinity 按 1 处理，不做无限深度遍历
        int depth = "0".equals(req.getHeader("Depth")) ? 0 : 1;
        // The whole body is read and parsed before any lookup, so a malformed body is answered
        // with 400 whatever the path.
        DavPropfindRequest propfind = parsePropfind(req.getInputStream().readAllBytes());
        DavPathResolver.DavPath davPath = DavPathResolver.resolve(rawPath(req));
        DavBrowseService.DavContext ctx = browseService.resolveContext();

        String xml;
        if (davPath.isDavRoot()) {
            // Children are listed only for Depth 1; with Depth 0 the writer gets null and
            // describes just the resource itself.
            xml = DavXmlWriter.davRoot(depth, depth >= 1 ? browseService.listRoots(ctx) : null, propfind);
        } else {
            String rootId = davPath.getRootId();
            // requireRoot runs before any entry lookup under rootId, here and in getFile alike.
            browseService.requireRoot(ctx, rootId);
            if (davPath.isVolumeRoot()) {
                List<FileBrowserEntry> children = depth >= 1 ? browseService.listAllEntries(ctx, rootId, "") : null;
                xml = DavXmlWriter.directory(DavPathResolver.encodeHref(true, rootId), rootId, null, depth, children, propfind);
            } else {
                String path = davPath.getInnerPath();
                FileBrowserEntry entry = browseService.getEntry(ctx, rootId, path);
                // The entry type picks the answer: a directory gets a collection href plus its
                // children, anything else a single-file response.
                if ("directory".equals(entry.getEntryType())) {
                    List<FileBrowserEntry> children = depth >= 1 ? browseService.listAllEntries(ctx, rootId, entry.getPath()) : null;
                    xml = DavXmlWriter.directory(DavPathResolver.encodeHref(true, rootId, path), entry.getName(),
                            entry, depth, children, propfind);
                } else {
                    xml = DavXmlWriter.singleFile(DavPathResolver.encodeHref(false, rootId, path), entry, propfind);
                }
            }
        }
        // Content-Length is the UTF-8 byte count, not the string length, since names may contain
        // multi-byte characters; 207 is the WebDAV Multi-Status code.
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        resp.setStatus(207);
        resp.setContentType("application/xml; charset=utf-8");
        resp.setContentLength(body.length);
        resp.getOutputStream().write(body);
    }

    private void getFile(HttpServletRequest req, HttpServletResponse resp, boolean withBody)
            throws IOException, DavBrowseService.DavException {
        DavPathResolver.DavPath davPath = DavPathResolver.resolve(rawPath(req));
        if (davPath.isDavRoot() || davPath.isVolumeRoot()) {
            resp.setHeader("Allow", "OPTIONS, PROPFIND");
            sendError(resp, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "目录不支持 " + req.getMethod());
            return;
        }
        DavBrowseService.DavContext ctx = browseService.resolveContext();
        String rootId = davPath.getRootId();
        String path = davPath.getInnerPath();
        browseService.requireRoot(ctx, rootId);
        FileBrowserEntry entry = browseService.getEntry(ctx, rootId, path);
        if ("directory".equals(entry.getEntryType())) {
            resp.setHeader("Allow", "OPTIONS, PROPFIND");
            sendError(resp, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "目录不支持 " + req.getMethod());
            return;
        }
        // 先打开 blob 再写响应头，解析/下载失败时还能返回对应状态码
        BlobService.BlobDownloadHandle handle = withBody
                ? browseService.downloadBlob(ctx, browseService.resolveBlobRef(ctx, rootId, path).getBlobRef())
                : null;
        resp.setContentType(entry.getMimeType() != null && !entry.getMimeType().isBlank()
                ? entry.getMimeType() : "application/octet-stream");
        // Without a known size no Content-Length is set and framing of the body is left to the
        // container.
        if (entry.getSizeBytes() != null) {
            resp.setContentLengthLong(entry.getSizeBytes());
        }
        resp.setHeader("ETag", DavXmlWriter.resolveEtag(entry));
        // A timestamp of zero or less counts as unknown and no Last-Modified header is sent.
        if (entry.getUpdatedAtMs() > 0L) {
            resp.setDateHeader("Last-Modified", entry.getUpdatedAtMs());
        }
        if (handle != null) {
            // try-with-resources closes the blob handle after the copy, also when writing to the
            // client throws mid-transfer.
            try (handle) {
                handle.getStream().transferTo(resp.getOutputStream());
            }
        }
    }

    /**
     * 去掉 contextPath 与 servletPath 之后、尚未解码的请求路径。DavPathResolver 自己做 URL 解码，
     * 用已解码的 getPathInfo() 会二次解码（a%2Bb.txt → a+b.txt → a b.txt）。
     */
    private static String rawPath(HttpServletRequest req) {
        String prefix = req.getContextPath() + req.getServletPath();
        String uri = req.getRequestURI();
        // When the request URI does not start with the context and servlet path, the already
        // decoded getPathInfo() is used instead.
        return uri.startsWith(prefix) ? uri.substring(prefix.length()) : req.getPathInfo();
    }

    /** 空请求体按 allprop；否则取 DAV:propfind 下的 allprop / propname / prop。 */
    static DavPropfindRequest parsePropfind(byte[] body) {
        // A body that is empty or only whitespace, read as UTF-8, means allprop.
        if (new String(body, StandardCharsets.UTF_8).isBlank()) {
            return DavPropfindRequest.allProp();
        }
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getNamespaceURI() and getLocalName() in isDav() return
            // values instead of null; without it no element would match.
            factory.setNamespaceAware(true);
            // Any DOCTYPE makes parsing fail, and that failure is reported as a 400 like other
            // malformed XML.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("PROPFIND 请求体不是合法 XML: " + e.getMessage());
        }
        if (!isDav(root, "propfind")) {
            throw new IllegalArgumentException("PROPFIND 请求体缺少 DAV:propfind");
        }
        // The first recognised child decides the request and later ones are ignored; unknown
        // children are skipped, and a propfind with none of the three falls through to allprop.
        for (Element child : children(root)) {
            if (isDav(child, "allprop")) {
                return DavPropfindRequest.allProp();
            }
            if (isDav(child, "propname")) {
                return DavPropfindRequest.propName();
            }
            if (isDav(child, "prop")) {
                List<DavPropfindRequest.RequestedProperty> properties = new ArrayList<>();
                // Each child element of DAV:prop names one requested property by namespace and
                // local name; text and comment nodes are dropped by children().
                for (Element property : children(child)) {
                    properties.add(new DavPropfindRequest.RequestedProperty(property.getNamespaceURI(), property.getLocalName()));
                }
                return DavPropfindRequest.prop(properties);
            }
        }
        return DavPropfindRequest.allProp();
    }

    private static boolean isDav(Element element, String localName) {
        return DavPropfindRequest.DAV_NAMESPACE.equals(element.getNamespaceURI()) && localName.equals(element.getLocalName());
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                elements.add(e);
            }
        }
        return elements;
    }

    private static void sendError(HttpServletResponse resp, int status, String message) throws IOException {
        // Once the response is committed the status can no longer change, so the error is only
        // logged.
        if (resp.isCommitted()) {
            log.warn("DAV response already committed, dropping error {}: {}", status, message);
            return;
        }
        // resetBuffer() clears buffered body bytes but keeps headers, so an Allow header set just
        // before sendError() still goes out with the 405.
        resp.resetBuffer();
        resp.setStatus(status);
        resp.setContentType("text/plain; charset=utf-8");
        resp.getWriter().write(message == null ? "" : message);
    }
}
