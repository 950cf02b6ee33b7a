/*
 * Collects a table's metadata for the client, filled through setters and read through getters.
 * TableACLDTO and its ACLEntry describe the table's grants separately. The basic figures are
 * primitives that default to 0 or false when unset, while the extended ones are boxed or object
 * types that can stay null. Some fields hold MaxCompute SDK types directly, and the fields ending
 * in Raw keep values in the form they were read, without reshaping them here.
 */
package com.mivelor.server.dto;

import com.aliyun.odps.Shard;
import com.aliyun.odps.Table;

import java.util.List;
import java.util.Map;

/**
 * Table metadata as read from MaxCompute. The boxed extended fields stay null when the service
 * could not read them.
 */
public class TableMetadataDTO {

    private String name;
    private String owner;
    private String comment;
    /**
     * size and recordNum are primitives, so an unset value reports 0, the same as an empty table.
     */
    private long size;
    private long recordNum;
    /**
     * A primitive int, so an unset lifecycle reads as 0 and cannot be told apart from an explicit
     * 0.
     */
    private int lifecycle;
    /**
     * The times are kept as preformatted strings; nothing here parses or orders them.
     */
    private String createdTime;
    private String lastModifiedTime;
    /**
     * tableType is a free string, not an enum, so any value read is passed through without checks.
     */
    private String tableType;

    /**
     * The table-kind flags are independent booleans. Nothing here prevents several from being true
     * at once or ties them to tableType.
     */
    private boolean virtualView;
    private boolean externalTable;
    private boolean materializedView;
    /**
     * Defaults to false, so an unset state reads as not outdated.
     */
    private boolean materializedViewOutdated;
    private boolean transactional;
    private boolean archived;

    /**
     * Boxed, so null can mean "not read", which is distinct from a real count of 0.
     */
    private Long fileNum;
    private Long physicalSize;
    private String lastMetaModifiedTime;
    /**
     * A boxed Integer, unlike lifecycle, so an unread value stays null.
     */
    private Integer hubLifecycle;
    private String tableId;
    private String viewText;
    /**
     * These SDK objects are held by reference. How they serialize depends on their own getters,
     * not on this class.
     */
    private Table.ClusterInfo clusterInfo;
    private Shard shard;
    private String storageHandler;
    private String location;
    /**
     * The Raw fields keep values as they were read: resourcesRaw as one string, serDePropertiesRaw
     * as a flat map and tagsRaw as a map of maps.
     */
    private String resourcesRaw;
    private Map<String, String> serDePropertiesRaw;
    /**
     * The outer keys group inner key/value maps. The outer map is null when unset, because no
     * empty map is created.
     */
    private Map<String, Map<String, String>> tagsRaw;
    private String tableLabel;
    private String cryptoAlgoName;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }

    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }

    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }

    public long getRecordNum() { return recordNum; }
    public void setRecordNum(long recordNum) { this.recordNum = recordNum; }

    public int getLifecycle() { return lifecycle; }
    public void setLifecycle(int lifecycle) { this.lifecycle = lifecycle; }

    public String getCreatedTime() { return createdTime; }
    public void setCreatedTime(String createdTime) { this.createdTime = createdTime; }

    public String getLastModifiedTime() { return lastModifiedTime; }
    public void setLastModifiedTime(String lastModifiedTime) { this.lastModifiedTime = lastModifiedTime; }

    public String getTableType() { return tableType; }
    public void setTableType(String tableType) { this.tableType = tableType; }

    public boolean isVirtualView() { return virtualView; }
    public void setVirtualView(boolean virtualView) { this.virtualView = virtualView; }

    public boolean isExternalTable() { return externalTable; }
    public void setExternalTable(boolean externalTable) { this.externalTable = externalTable; }

    public boolean isMaterializedView() { return materializedView; }
    public void setMaterializedView(boolean materializedView) { this.materializedView = materializedView; }

    public boolean isMaterializedViewOutdated() { return materializedViewOutdated; }
    public void setMaterializedViewOutdated(boolean materializedViewOutdated) { this.materializedViewOutdated = materializedViewOutdated; }

    public boolean isTransactional() { return transactional; }
    public void setTransactional(boolean transactional) { this.transactional = transactional; }

    public boolean isArchived() { return archived; }
    public void setArchived(boolean archived) { this.archived = archived; }

    public Long getFileNum() { return fileNum; }
    public void setFileNum(Long fileNum) { this.fileNum = fileNum; }

    public Long getPhysicalSize() { return physicalSize; }
    public void setPhysicalSize(Long physicalSize) { this.physicalSize = physicalSize; }

    public String getLastMetaModifiedTime() { return lastMetaModifiedTime; }
    public void setLastMetaModifiedTime(String lastMetaModifiedTime) { this.lastMetaModifiedTime = lastMetaModifiedTime; }

    public Integer getHubLifecycle() { return hubLifecycle; }
    public void setHubLifecycle(Integer hubLifecycle) { this.hubLifecycle = hubLifecycle; }

    public String getTableId() { return tableId; }
    public void setTableId(String tableId) { this.tableId = tableId; }

    public String getViewText() { return viewText; }
    public void setViewText(String viewText) { this.viewText = viewText; }

    public Table.ClusterInfo getClusterInfo() { return clusterInfo; }
    public void setClusterInfo(Table.ClusterInfo clusterInfo) { this.clusterInfo = clusterInfo; }

    public Shard getShard() { return shard; }
    public void setShard(Shard shard) { this.shard = shard; }

    public String getStorageHandler() { return storageHandler; }
    public void setStorageHandler(String storageHandler) { this.storageHandler = storageHandler; }

    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }

    public String getResourcesRaw() { return resourcesRaw; }
    public void setResourcesRaw(String resourcesRaw) { this.resourcesRaw = resourcesRaw; }

    public Map<String, String> getSerDePropertiesRaw() { return serDePropertiesRaw; }
    public void setSerDePropertiesRaw(Map<String, String> serDePropertiesRaw) { this.serDePropertiesRaw = serDePropertiesRaw; }

    public Map<String, Map<String, String>> getTagsRaw() { return tagsRaw; }
    public void setTagsRaw(Map<String, Map<String, String>> tagsRaw) { this.tagsRaw = tagsRaw; }

    public String getTableLabel() { return tableLabel; }
    public void setTableLabel(String tableLabel) { this.tableLabel = tableLabel; }

    public String getCryptoAlgoName() { return cryptoAlgoName; }
    public void setCryptoAlgoName(String cryptoAlgoName) { this.cryptoAlgoName = cryptoAlgoName; }

    /**
     * The access entries of a table.
     */
    public static class TableACLDTO {
        /**
         * The list is kept by reference as passed to the constructor and has no setter, so the
         * order of the entries is the caller's order.
         */
        private List<ACLEntry> entries;

        public TableACLDTO(List<ACLEntry> entries) {
            this.entries = entries;
        }

        public List<ACLEntry> getEntries() { return entries; }

        /**
         * One grantee with its type and privileges.
         */
        public static class ACLEntry {
            /**
             * principal names the grantee, type gives its kind and privileges lists what it holds;
             * all three are fixed at construction.
             */
            private String principal;
            private String type;
            private List<String> privileges;

            /**
             * No copies are made, so the privileges list is shared with the caller.
             */
            public ACLEntry(String principal, String type, List<String> privileges) {
                this.principal = principal;
                this.type = type;
                this.privileges = privileges;
            }

            public String getPrincipal() { return principal; }

            public String getType() { return type; }

            public List<String> getPrivileges() { return privileges; }
        }
    }
}
