/*
 * Returns the metadata of uploaded blob files, one immutable entry per file, built once and read
 * through getters.
 */
package com.mivelor.server.dto;

import java.util.List;

/**
 * Answer of the blob upload: one entry per stored file, in upload order.
 */
public class UploadBlobResponse {

    /**
     * The reference is final and has no setter, but the list itself belongs to the caller and is
     * not copied.
     */
    private final List<BlobFileMetadata> files;

    public UploadBlobResponse(List<BlobFileMetadata> files) {
        this.files = files;
    }

    public List<BlobFileMetadata> getFiles() {
        return files;
    }

    /**
     * One stored file: the id that names it in a blob import task, its original name, size in
     * bytes and the MIME type guessed from its extension.
     */
    public static class BlobFileMetadata {
        private final String fileId;
        private final String originalName;
        /**
         * A primitive long, so a zero-byte upload reports 0 and the value is never null.
         */
        private final long size;
        private final String mimeType;

        public BlobFileMetadata(String fileId, String originalName, long size, String mimeType) {
            this.fileId = fileId;
            this.originalName = originalName;
            this.size = size;
            this.mimeType = mimeType;
        }

        public String getFileId() { return fileId; }
        public String getOriginalName() { return originalName; }
        public long getSize() { return size; }
        public String getMimeType() { return mimeType; }
    }
}
