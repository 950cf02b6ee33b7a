/*
 * Upload response carrying a file id and sample rows of untyped cells. It can be built empty and
 * filled by setters, or built in one step by the two-argument constructor.
 */
package com.mivelor.server.dto;

import java.util.List;

/**
 * 文件上传响应 DTO
 */
public class UploadResponse {

    private String fileId;
    private List<List<Object>> sampleData;

    public UploadResponse() {
    }

    /**
     * Stores the sample list reference as passed, so later changes the caller makes to that list
     * show through.
     */
    public UploadResponse(String fileId, List<List<Object>> sampleData) {
        this.fileId = fileId;
        this.sampleData = sampleData;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public List<List<Object>> getSampleData() {
        return sampleData;
    }

    public void setSampleData(List<List<Object>> sampleData) {
        this.sampleData = sampleData;
    }
}
