/*
 * Immutable holder for one file's content reference with its name, MIME type and byte size, built
 * by FsTableSourceAdapter.resolveBlobRef, which substitutes 0 when the row has no size.
 */
package com.mivelor.server.filebrowser;

/**
 * 文件预览用的 blobRef 信息；客户端据此调用 /api/v1/blob/download|preview。
 */
public class BlobRefInfo {

    private final String blobRef;
    private final String name;
    private final String mimeType;
    private final long size;

    public BlobRefInfo(String blobRef, String name, String mimeType, long size) {
        this.blobRef = blobRef;
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
    }

    public String getBlobRef() { return blobRef; }
    public String getName() { return name; }
    public String getMimeType() { return mimeType; }
    public long getSize() { return size; }
}
