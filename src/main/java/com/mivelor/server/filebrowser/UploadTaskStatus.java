/*
 * Tracks one background upload for polling clients. The upload thread calls progress as files are
 * written and ends with complete or fail, while request threads read the getters at the same time.
 */
package com.mivelor.server.filebrowser;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * 上传任务进度（仅内存）。status: running → completed | failed。
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UploadTaskStatus {

    private final String taskId;
    private final int totalFiles;
    /**
     * All mutable fields are volatile so readers on other threads see each update without locking.
     */
    private volatile String status = "running";
    private volatile int processedFiles;
    private volatile List<String> writtenPaths;
    private volatile String error;

    public UploadTaskStatus(String taskId, int totalFiles) {
        this.taskId = taskId;
        this.totalFiles = totalFiles;
    }

    void progress(int processed) {
        this.processedFiles = processed;
    }

    void complete(List<String> paths) {
        // Copies the list and sets the count to the number actually written, overriding the last
        // progress value; status is set last, so a reader that sees "completed" also sees the
        // paths.
        this.writtenPaths = List.copyOf(paths);
        this.processedFiles = paths.size();
        this.status = "completed";
    }

    void fail(String message) {
        // The error is stored before the status changes, so a reader that sees "failed" also finds
        // the message.
        this.error = message;
        this.status = "failed";
    }

    public String getTaskId() { return taskId; }
    public String getStatus() { return status; }
    public int getTotalFiles() { return totalFiles; }
    public int getProcessedFiles() { return processedFiles; }
    public List<String> getWrittenPaths() { return writtenPaths; }
    public String getError() { return error; }
}
