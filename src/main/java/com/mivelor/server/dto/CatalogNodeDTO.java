/*
 * Describes one node of the catalog tree. Its id, name and type are fixed by the constructor. The
 * expansion flag, metadata and children are filled in later through setters.
 */
package com.mivelor.server.dto;

import java.util.List;
import java.util.Map;

/**
 * A node of the catalog tree (project, schema, table group, table, column...). Children are
 * null until loaded.
 */
public class CatalogNodeDTO {

    private String id;
    private String name;
    private String type;
    /**
     * Boolean object rather than boolean, so an unset flag stays null and is distinct from false.
     */
    private Boolean isExpanded;
    private Map<String, Object> metadata;
    /**
     * Null means the children are not loaded yet, so callers must test for null before treating
     * the list as empty.
     */
    private List<CatalogNodeDTO> children;

    public CatalogNodeDTO(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getType() { return type; }

    public Boolean getIsExpanded() { return isExpanded; }
    public void setIsExpanded(Boolean isExpanded) { this.isExpanded = isExpanded; }

    public Map<String, Object> getMetadata() { return metadata; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }

    public List<CatalogNodeDTO> getChildren() { return children; }
    public void setChildren(List<CatalogNodeDTO> children) { this.children = children; }
}
