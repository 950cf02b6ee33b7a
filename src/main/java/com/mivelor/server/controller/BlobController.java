/*
 * Streams binary objects from BlobService to HTTP clients, either as a download attachment or as
 * an inline preview. Both endpoints funnel into streamBlob. It picks the Content-Type from the
 * caller's mimeType, narrows it for inline use and builds a Content-Disposition header. The body
 * is a StreamingResponseBody, so the blob is opened and copied only when the response is written,
 * and the handle is closed after the copy.
 */
package com.mivelor.server.controller;

import com.mivelor.server.service.BlobService;

import java.nio.charset.StandardCharsets;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Blob 下载接口控制器
 */
@RestController
@RequestMapping("/api/v1/blob")
public class BlobController {

    private final BlobService blobService;

    public BlobController(BlobService blobService) {
        this.blobService = blobService;
    }

    /**
     * 流式下载 BLOB
     */
    @GetMapping("/download")
    public ResponseEntity<StreamingResponseBody> downloadBlob(
            @RequestParam String ref,
            @RequestParam String connectionId,
            @RequestParam(required = false) String filename,
            @RequestParam(required = false) String mimeType
    ) {
        return streamBlob(ref, connectionId, filename, mimeType, false);
    }

    /**
     * 预览 BLOB（inline）
     */
    @GetMapping("/preview")
    public ResponseEntity<StreamingResponseBody> previewBlob(
            @RequestParam String ref,
            @RequestParam String connectionId,
            @RequestParam(required = false) String mimeType
    ) {
        // Preview passes no filename because the inline disposition built below never carries one.
        return streamBlob(ref, connectionId, null, mimeType, true);
    }

    private ResponseEntity<StreamingResponseBody> streamBlob(
            String ref,
            String connectionId,
            String filename,
            String mimeType,
            boolean inline
    ) {
        // A missing, blank or unparsable mime type falls back to application/octet-stream.
        MediaType contentType = resolveContentType(mimeType);
        // Inline previews only keep types that browsers cannot run as script; anything else is shown as plain text.
        if (inline && !isSafeInlineType(contentType)) {
            contentType = MediaType.TEXT_PLAIN;
        }

        // This lambda runs after the method has returned the 200 ResponseEntity, when the response
        // body is written. Errors opening or copying the blob therefore surface during streaming
        // rather than here.
        StreamingResponseBody body = outputStream -> {
            try (BlobService.BlobDownloadHandle handle = blobService.downloadBlob(connectionId, ref)) {
                StreamUtils.copy(handle.getStream(), outputStream);
            }
        };

        // The nosniff header tells browsers to honour the declared Content-Type instead of
        // guessing one from the bytes.
        ResponseEntity.BodyBuilder builder = ResponseEntity.ok()
                .contentType(contentType)
                .header("X-Content-Type-Options", "nosniff")
                .header(HttpHeaders.CONTENT_DISPOSITION, buildDisposition(inline, filename));

        return builder.body(body);
    }

    private boolean isSafeInlineType(MediaType type) {
        // Kept inline are image types whose subtype lacks "svg", any audio or video type, PDF,
        // plain text and octet-stream. For example, image/png stays as it is, while image/svg+xml
        // and text/html become text/plain.
        return ("image".equals(type.getType()) && !type.getSubtype().contains("svg"))
                || "audio".equals(type.getType())
                || "video".equals(type.getType())
                || MediaType.APPLICATION_PDF.equalsTypeAndSubtype(type)
                || MediaType.TEXT_PLAIN.equalsTypeAndSubtype(type)
                || MediaType.APPLICATION_OCTET_STREAM.equalsTypeAndSubtype(type);
    }

    private MediaType resolveContentType(String mimeType) {
        if (mimeType == null || mimeType.isBlank()) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
        try {
            return MediaType.parseMediaType(mimeType);
        } catch (IllegalArgumentException ignored) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }

    private String buildDisposition(boolean inline, String filename) {
        String dispositionType = inline ? "inline" : "attachment";
        ContentDisposition.Builder builder = ContentDisposition.builder(dispositionType);
        // Only attachments get a filename, and it is encoded as UTF-8 so that non-ASCII names
        // survive.
        if (!inline) {
            builder.filename(resolveFilename(filename), StandardCharsets.UTF_8);
        }
        return builder.build().toString();
    }

    private String resolveFilename(String filename) {
        if (filename == null || filename.isBlank()) {
            return "blob-" + System.currentTimeMillis();
        }
        // Double quotes, CR and LF are stripped so the name cannot end the header value early. For
        // example, "rep\"ort.csv\n" becomes report.csv. A name made only of such characters or
        // whitespace falls back to a blob- timestamp name.
        String sanitized = filename.replace("\"", "").replace("\r", "").replace("\n", "").trim();
        return sanitized.isEmpty() ? "blob-" + System.currentTimeMillis() : sanitized;
    }
}
