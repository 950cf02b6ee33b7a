/*
 * Represents one node of a directory tree for the client, built through one of two constructors
 * and serialized through its getters.
 */
package com.mivelor.server.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * A file or folder under the SQL directory. path is relative to it, joined with "/"; type is
 * "file" or "folder". size and lastModified are null when not read.
 */
public class FileTreeNode {

    private String name;
    private String path;
    private String type;
    /**
     * Holds the child nodes of a folder. The list is kept by reference and may be null, because
     * the four-argument constructor accepts whatever it is given.
     */
    private List<FileTreeNode> children;
    private Long size;
    private Long lastModified;

    public FileTreeNode(String name, String path, String type, List<FileTreeNode> children) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.children = children;
    }

    /**
     * Delegates to the short constructor so the shared fields are set in one place, then adds the
     * optional file details.
     */
    public FileTreeNode(String name, String path, String type, List<FileTreeNode> children,
                        Long size, Long lastModified) {
        this(name, path, type, children);
        this.size = size;
        this.lastModified = lastModified;
    }

    public String getName() { return name; }

    public String getPath() { return path; }

    public String getType() { return type; }

    public List<FileTreeNode> getChildren() { return children; }

    public Long getSize() { return size; }

    public Long getLastModified() { return lastModified; }

    /**
     * Excluded from JSON, so clients see only type; a null or "folder" type gives false.
     */
    @JsonIgnore
    public boolean isFile() {
        return "file".equals(type);
    }
}
