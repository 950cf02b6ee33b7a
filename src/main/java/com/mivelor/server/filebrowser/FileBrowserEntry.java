/*
 * Mutable bean for one row of a file table, minus the content column, filled through setters by
 * FsTableSourceAdapter.toEntry and serialized with null fields omitted.
 */
package com.mivelor.server.filebrowser;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 文件浏览器条目：fs_&lt;storeName&gt; 表中的一行（不含 content），外加按需解析出的 blobRef。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FileBrowserEntry {

    private String path;
    private String parentPath;
    private String name;
    /** "file" 或 "directory" */
    private String entryType;
    /** content BLOB 的引用，列表查询不带，resolveBlobRef 后回填。 */
    private String blobRef;
    /**
     * Boxed so a missing column stays null and, under NON_NULL, drops out of the JSON; directories
     * are inserted without size_bytes, so theirs is null.
     */
    private Long sizeBytes;
    private String mimeType;
    private Long createdAtMs;
    /**
     * Primitive, so it is always serialized; toEntry turns a missing updated_at_ms into 0.
     */
    private long updatedAtMs;
    private String etag;
    /**
     * Checked against the caller's expected version before rename and delete, and raised by one on
     * every row a rename moves.
     */
    private long version;

    /**
     * Needed because construction happens field by field through the setters, as toEntry does.
     */
    public FileBrowserEntry() {}

    // ==================== Getters / Setters ====================

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    public String getParentPath() { return parentPath; }
    public void setParentPath(String parentPath) { this.parentPath = parentPath; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getEntryType() { return entryType; }
    public void setEntryType(String entryType) { this.entryType = entryType; }

    public String getBlobRef() { return blobRef; }
    public void setBlobRef(String blobRef) { this.blobRef = blobRef; }

    public Long getSizeBytes() { return sizeBytes; }
    public void setSizeBytes(Long sizeBytes) { this.sizeBytes = sizeBytes; }

    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public Long getCreatedAtMs() { return createdAtMs; }
    public void setCreatedAtMs(Long createdAtMs) { this.createdAtMs = createdAtMs; }

    public long getUpdatedAtMs() { return updatedAtMs; }
    public void setUpdatedAtMs(long updatedAtMs) { this.updatedAtMs = updatedAtMs; }

    public String getEtag() { return etag; }
    public void setEtag(String etag) { this.etag = etag; }

    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
}
