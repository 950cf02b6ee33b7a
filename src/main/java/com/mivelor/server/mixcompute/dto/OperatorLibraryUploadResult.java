/*
 * Reports an upload either as success with the written file path and operator count, or as failure
 * with a message. There are no setters, so the two static factories are the only places fields are
 * set.
 */
package com.mivelor.server.mixcompute.dto;

/** Outcome of POST /operators/upload: where the library was written and how many operators it has. */
public class OperatorLibraryUploadResult {

    private boolean success;
    private String error;
    private String path;
    private int operatorCount;

    public static OperatorLibraryUploadResult ok(String path, int operatorCount) {
        OperatorLibraryUploadResult result = new OperatorLibraryUploadResult();
        result.success = true;
        result.path = path;
        result.operatorCount = operatorCount;
        return result;
    }

    /**
     * success stays false, path null and operatorCount zero.
     */
    public static OperatorLibraryUploadResult failure(String error) {
        OperatorLibraryUploadResult result = new OperatorLibraryUploadResult();
        result.error = error;
        return result;
    }

    public boolean isSuccess() { return success; }

    public String getError() { return error; }

    public String getPath() { return path; }

    public int getOperatorCount() { return operatorCount; }
}
