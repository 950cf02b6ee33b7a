/*
 * Holds the JSON part of a multipart upload: the connection, project, root and target directory,
 * plus a list that ties each uploaded file part, by index, to the path it should take under that
 * directory. All fields are plain bean properties filled by deserialization, with no checks of
 * their own.
 */
package com.mivelor.server.filebrowser;

import java.util.List;

/**
 * 上传清单（multipart 的 manifest 部分）：目标位置，以及每个文件部分对应的相对路径。
 */
public class UploadManifest {

    private String connectionId;
    private String project;
    private String rootId;
    /** 上传目标目录，null 或空串表示根目录。 */
    private String parentPath;
    /**
     * Stays null if the JSON omits it; entries are linked to file parts only through their index,
     * not through their position in this list.
     */
    private List<ManifestEntry> entries;

    /**
     * 一个清单条目：index 指向 files[] 中的部分，relativePath 如 sub/file.txt。
     */
    public static class ManifestEntry {
        private int index;
        /**
         * Slash-separated path below parentPath that may include subdirectories, as in
         * sub/file.txt.
         */
        private String relativePath;

        public int getIndex() { return index; }
        public void setIndex(int index) { this.index = index; }

        public String getRelativePath() { return relativePath; }
        public void setRelativePath(String relativePath) { this.relativePath = relativePath; }
    }

    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }

    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }

    public String getRootId() { return rootId; }
    public void setRootId(String rootId) { this.rootId = rootId; }

    public String getParentPath() { return parentPath; }
    public void setParentPath(String parentPath) { this.parentPath = parentPath; }

    public List<ManifestEntry> getEntries() { return entries; }
    public void setEntries(List<ManifestEntry> entries) { this.entries = entries; }
}
