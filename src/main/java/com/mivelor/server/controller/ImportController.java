/*
 * Routes import requests under /api/v1/import to ImportService. These cover uploading a single
 * file or a batch of blob files, creating, listing and deleting import tasks, downloading a task's
 * file, previewing an uploaded file, generating DDL and reading a task log. Table existence checks
 * go to TableValidator instead. Most handlers pass results straight through without catching, so
 * service exceptions propagate out of the controller; only the blob upload turns failures into an
 * error response.
 */
package com.mivelor.server.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.dto.CreateImportTaskRequest;
import com.mivelor.server.dto.GenerateDDLRequest;
import com.mivelor.server.dto.ImportTaskResponse;
import com.mivelor.server.dto.UploadBlobResponse;
import com.mivelor.server.dto.UploadResponse;
import com.mivelor.server.service.ImportService;
import com.mivelor.server.service.TableValidator;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v1/import")
public class ImportController {

    private final ImportService importService;
    private final TableValidator tableValidator;

    public ImportController(ImportService importService, TableValidator tableValidator) {
        this.importService = importService;
        this.tableValidator = tableValidator;
    }

    @PostMapping("/upload")
    public ApiResponse<UploadResponse> uploadFile(@RequestParam("file") MultipartFile file) {
        UploadResponse response = importService.uploadFile(file);
        return ApiResponse.ok(response);
    }

    /**
     * files is optional, so a request without that part reaches the empty check below and gets a
     * readable error instead of a parameter binding failure.
     */
    @PostMapping("/upload-blob")
    public ApiResponse<UploadBlobResponse> uploadBlob(@RequestParam(value = "files", required = false) MultipartFile[] files) {
        // The whole body is wrapped, so any exception from the service comes back as
        // ApiResponse.error with the exception message appended.
        try {
            // Both a missing parameter (null) and an empty array count as no file selected.
            if (files == null || files.length == 0) {
                return ApiResponse.error("请至少选择一个文件上传");
            }
            UploadBlobResponse response = importService.uploadBlobFiles(files);
            return ApiResponse.ok(response);
        } catch (Exception e) {
            return ApiResponse.error("Blob文件上传失败: " + e.getMessage());
        }
    }

    @PostMapping("/tasks")
    public ApiResponse<ImportTaskResponse> createImportTask(@RequestBody CreateImportTaskRequest request) {
        ImportTaskResponse response = importService.createImportTask(request);
        return ApiResponse.ok(response);
    }

    @GetMapping("/tasks")
    public ApiResponse<List<ImportTaskResponse>> listImportTasks() {
        List<ImportTaskResponse> tasks = importService.listImportTasks();
        return ApiResponse.ok(tasks);
    }

    @DeleteMapping("/tasks/{taskId}")
    public ApiResponse<Void> deleteImportTask(@PathVariable String taskId) {
        importService.deleteImportTask(taskId);
        return ApiResponse.ok(null);
    }

    @GetMapping("/tasks/{taskId}/download")
    public ResponseEntity<Resource> downloadOriginalFile(@PathVariable String taskId) {
        // The Resource is sent as the body with HTTP 200 and no explicit content type; the
        // attachment filename is the taskId itself, not the name of the uploaded file.
        Resource file = importService.getTempFile(taskId);
        return ResponseEntity.ok()
                .header("Content-Disposition", "attachment; filename=\"" + taskId + "\"")
                .body(file);
    }

    @GetMapping("/preview/{fileId}")
    public ApiResponse<UploadResponse> previewFile(@PathVariable String fileId) {
        UploadResponse response = importService.previewFile(fileId);
        return ApiResponse.ok(response);
    }

    @PostMapping("/generate-ddl")
    public ApiResponse<String> generateDDL(@RequestBody GenerateDDLRequest request) {
        // The generated DDL comes back as a plain string payload; this endpoint does not run it.
        String ddl = importService.generateDDL(request);
        return ApiResponse.ok(ddl);
    }

    @GetMapping("/tasks/{taskId}/log")
    public ApiResponse<String> getImportLog(@PathVariable String taskId) {
        String log = importService.getImportLog(taskId);
        return ApiResponse.ok(log);
    }

    /**
     * 检查表是否存在
     */
    @GetMapping("/check-table-exists")
    public ApiResponse<Boolean> checkTableExists(
            @RequestParam String projectName,
            @RequestParam String tableName,
            @RequestParam String connectionId) {
        // Format validation runs first, so the existence lookup for the given project and
        // connection is reached only when validateTableNameFormat returns normally.
        tableValidator.validateTableNameFormat(tableName);
        boolean exists = tableValidator.checkTableExists(projectName, tableName, connectionId);
        return ApiResponse.ok(exists);
    }
}
