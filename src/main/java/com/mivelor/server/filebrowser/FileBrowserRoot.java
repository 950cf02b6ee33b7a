/*
 * A mutable bean describing one file root: its id, display name and the connection and project it
 * belongs to. listRoots returns and caches these. The NON_NULL annotation drops null fields from
 * the serialized JSON instead of emitting nulls.
 */
package com.mivelor.server.filebrowser;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 文件根元数据。
 * <p>
 * 每个文件根对应一个独立的存储命名空间（fs_&lt;storeName&gt;）。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FileBrowserRoot {

    private String rootId;
    private String displayName;
    private String connectionId;
    private String project;

    /**
     * The no-argument constructor and setters let Jackson build instances from JSON.
     */
    public FileBrowserRoot() {}

    public FileBrowserRoot(String rootId, String displayName, String connectionId, String project) {
        this.rootId = rootId;
        this.displayName = displayName;
        this.connectionId = connectionId;
        this.project = project;
    }

    // ==================== Getters / Setters ====================

    public String getRootId() { return rootId; }
    public void setRootId(String rootId) { this.rootId = rootId; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getConnectionId() { return connectionId; }
    public void setConnectionId(String connectionId) { this.connectionId = connectionId; }

    public String getProject() { return project; }
    public void setProject(String project) { this.project = project; }
}
