/*
 * Groups the dated snapshots of one memory subject and answers which is newest, on what date, and
 * whether the topic is stale. The identity fields are fixed at construction. Snapshots are only
 * appended through addSnapshot, and getSnapshots exposes that same mutable list.
 * parseTypeFromTopicId is the static bridge from a topic id to its MemoryType.
 */
package com.mivelor.server.agent.memory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A memory subject (a table, a query pattern, a user preference or a piece of feedback) with the
 * daily snapshots found for it. Topic ids carry the type as a prefix: "table:sales.orders",
 * "query-pattern:...", "user:...", "feedback:...".
 */
public class AgentMemoryTopic {

    public enum MemoryType { TABLE, QUERY_PATTERN, USER, FEEDBACK }

    private final String topicId;
    private final MemoryType type;
    private final String name;
    private final String description;
    private final List<AgentMemorySnapshot> snapshots = new ArrayList<>();

    public AgentMemoryTopic(String topicId, MemoryType type, String name, String description) {
        this.topicId = topicId;
        this.type = type;
        this.name = name;
        this.description = description;
    }

    /**
     * The type named by the prefix before ':' (case-insensitive, '-' and '_' both accepted), or null
     * when the id has no prefix or names no known type.
     */
    public static MemoryType parseTypeFromTopicId(String topicId) {
        if (topicId == null) {
            return null;
        }
        int colon = topicId.indexOf(':');
        // colon == 0 means an empty prefix, as in ":x", which names no type.
        if (colon <= 0) {
            return null;
        }
        // e.g. " Query-Pattern :x" is trimmed, upper-cased and has '-' replaced, giving
        // QUERY_PATTERN, which matches the enum name.
        String prefix = topicId.substring(0, colon).trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (MemoryType type : MemoryType.values()) {
            if (type.name().equals(prefix)) {
                return type;
            }
        }
        return null;
    }

    public String getTopicId() { return topicId; }
    public MemoryType getType() { return type; }
    public String getName() { return name; }
    public String getDescription() { return description; }

    public void addSnapshot(AgentMemorySnapshot snapshot) {
        // Null snapshots are dropped, so getLatestSnapshot never calls getSnapshotDate on a null
        // element.
        if (snapshot != null) {
            snapshots.add(snapshot);
        }
    }

    public List<AgentMemorySnapshot> getSnapshots() { return snapshots; }

    public int getSnapshotCount() { return snapshots.size(); }

    /**
     * The snapshot with the latest date (yyyy-MM-dd compares correctly as text); null when there is
     * none. Snapshots without a date sort first.
     */
    public AgentMemorySnapshot getLatestSnapshot() {
        return snapshots.stream()
                .max(Comparator.comparing(AgentMemorySnapshot::getSnapshotDate,
                        Comparator.nullsFirst(Comparator.naturalOrder())))
                .orElse(null);
    }

    public String getLatestSnapshotDate() {
        AgentMemorySnapshot latest = getLatestSnapshot();
        return latest != null ? latest.getSnapshotDate() : null;
    }

    /**
     * Stale when the newest snapshot is more than a day old, i.e. the topic has not been updated
     * since.
     */
    public boolean isStale() {
        AgentMemorySnapshot latest = getLatestSnapshot();
        // A topic with no snapshots is never stale.
        return latest != null && latest.isStale();
    }
}
