/*
 * Holds one consolidated memory snapshot as a mutable bean and derives two things from its fields:
 * the Markdown file name it is stored under and whether it has aged out. generateFileName needs
 * topicId and snapshotDate to be set first. isStale reads only snapshotDate against the current
 * local date. type reuses AgentMemoryTopic.MemoryType, so a snapshot and its topic share one set
 * of types.
 */
package com.mivelor.server.agent.memory;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * One consolidated memory file: a topic's summary for one day, stored as Markdown with a
 * frontmatter block under the type directory. path is relative to the workspace root.
 */
public class AgentMemorySnapshot {

    /**
     * The status is stored as set; isStale computes age separately and never changes it.
     */
    public enum SnapshotStatus { ACTIVE, STALE, ARCHIVED }

    private String topicId;
    private AgentMemoryTopic.MemoryType type;
    private String name;
    private String description;
    /** yyyy-MM-dd, the day the snapshot was consolidated. */
    private String snapshotDate;
    /** ISO-8601 instant of creation. */
    private String capturedAt;
    /**
     * Starts empty rather than null; setSourceSessionIds replaces the list object itself.
     */
    private List<String> sourceSessionIds = new ArrayList<>();
    private double confidence;
    /**
     * New snapshots default to ACTIVE.
     */
    private SnapshotStatus status = SnapshotStatus.ACTIVE;
    private String content;
    private String path;

    public String getTopicId() { return topicId; }
    public void setTopicId(String topicId) { this.topicId = topicId; }

    public AgentMemoryTopic.MemoryType getType() { return type; }
    public void setType(AgentMemoryTopic.MemoryType type) { this.type = type; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getSnapshotDate() { return snapshotDate; }
    public void setSnapshotDate(String snapshotDate) { this.snapshotDate = snapshotDate; }

    public String getCapturedAt() { return capturedAt; }
    public void setCapturedAt(String capturedAt) { this.capturedAt = capturedAt; }

    public List<String> getSourceSessionIds() { return sourceSessionIds; }
    public void setSourceSessionIds(List<String> sourceSessionIds) { this.sourceSessionIds = sourceSessionIds; }

    public double getConfidence() { return confidence; }
    public void setConfidence(double confidence) { this.confidence = confidence; }

    public SnapshotStatus getStatus() { return status; }
    public void setStatus(SnapshotStatus status) { this.status = status; }

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    /**
     * File name inside the type directory: the topic id without its type prefix, then the date,
     * e.g. "table:sales.orders" on 2024-05-01 gives "sales.orders_2024-05-01.md". Characters that
     * are not safe in file names become '_', so each topic and day maps to one file.
     */
    public String generateFileName() {
        String base = topicId != null ? topicId : "unknown";
        int colon = base.indexOf(':');
        if (colon >= 0) {
            base = base.substring(colon + 1);
        }
        // Replaces backslash, slash, colon, star, question mark, double quote, angle brackets,
        // pipe and whitespace, e.g. table:sales orders/2024 becomes sales_orders_2024. Only the
        // first colon was stripped above, so any later colon turns into '_' here.
        base = base.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        // An id that is only a prefix, such as table:, leaves an empty base, which would otherwise
        // give a name starting with '_'.
        if (base.isBlank()) {
            base = "unknown";
        }
        // A null snapshotDate is appended as the text null, so the date must be set before
        // calling.
        return base + "_" + snapshotDate + ".md";
    }

    /**
     * True once the snapshot is more than one day old. A missing date is not stale; a date that
     * cannot be read is, since its age cannot be checked.
     */
    public boolean isStale() {
        if (snapshotDate == null || snapshotDate.isBlank()) {
            return false;
        }
        try {
            // Uses the system default time zone. On 2024-05-03 the cutoff is 2024-05-02, so
            // 2024-05-01 is stale and 2024-05-02 is not.
            return LocalDate.parse(snapshotDate).isBefore(LocalDate.now().minusDays(1));
        } catch (DateTimeParseException e) {
            return true;
        }
    }
}
