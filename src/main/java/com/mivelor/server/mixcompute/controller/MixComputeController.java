/*
 * Exposes the mixed-compute operations over HTTP under one base path: managing tasks, listing and
 * reloading operator sets, setting or uploading the custom operator library, reading table
 * context, and previewing SQL for or publishing a task. Each handler passes its inputs straight to
 * the service and wraps the outcome in an ApiResponse. Most failures become an error response with
 * a message instead of an HTTP error status. Handlers without a try block let exceptions from the
 * service leave the method.
 */
package com.mivelor.server.mixcompute.controller;

import com.mivelor.server.dto.ApiResponse;
import com.mivelor.server.mixcompute.dto.CreateMixComputeTaskRequest;
import com.mivelor.server.mixcompute.dto.MixComputeTaskDto;
import com.mivelor.server.mixcompute.dto.OperatorDto;
import com.mivelor.server.mixcompute.dto.OperatorLibraryUploadResult;
import com.mivelor.server.mixcompute.dto.PreviewSqlResponse;
import com.mivelor.server.mixcompute.dto.PublishResult;
import com.mivelor.server.mixcompute.dto.TableContextDto;
import com.mivelor.server.mixcompute.dto.UpdateMixComputeTaskRequest;
import com.mivelor.server.mixcompute.service.MixComputeService;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/mixcompute")
public class MixComputeController {

    /**
     * Supplied by Spring through the single constructor; the controller keeps no other state, so
     * requests share only what the service holds.
     */
    private final MixComputeService mixComputeService;

    public MixComputeController(MixComputeService mixComputeService) {
        this.mixComputeService = mixComputeService;
    }

    @GetMapping("/tasks")
    public ApiResponse<List<MixComputeTaskDto>> listTasks() {
        List<MixComputeTaskDto> tasks = mixComputeService.listTasks();
        return ApiResponse.ok(tasks);
    }

    @GetMapping("/tasks/{taskId}")
    public ApiResponse<MixComputeTaskDto> getTask(@PathVariable String taskId) {
        MixComputeTaskDto task = mixComputeService.getTask(taskId);
        // The service's null for an unknown id is reported as an error response naming the id,
        // instead of an ok response with null data.
        if (task == null) {
            return ApiResponse.error("Task not found: " + taskId);
        }
        return ApiResponse.ok(task);
    }

    @PostMapping("/tasks")
    public ApiResponse<MixComputeTaskDto> createTask(@RequestBody CreateMixComputeTaskRequest request) {
        // Any exception from creation becomes an error response made of the fixed prefix plus the
        // exception message; a null message reads as "null".
        try {
            MixComputeTaskDto task = mixComputeService.createTask(request);
            return ApiResponse.ok(task);
        } catch (Exception e) {
            return ApiResponse.error("Failed to create task: " + e.getMessage());
        }
    }

    @PutMapping("/tasks/{taskId}")
    public ApiResponse<MixComputeTaskDto> updateTask(
            @PathVariable String taskId,
            @RequestBody UpdateMixComputeTaskRequest request) {
        try {
            MixComputeTaskDto task = mixComputeService.updateTask(taskId, request);
            return ApiResponse.ok(task);
        } catch (IllegalArgumentException e) {
            return ApiResponse.error(e.getMessage());
        } catch (Exception e) {
            return ApiResponse.error("Failed to update task: " + e.getMessage());
        }
    }

    @DeleteMapping("/tasks/{taskId}")
    public ApiResponse<Void> deleteTask(@PathVariable String taskId) {
        // With no try block, an exception from the service propagates out of the handler rather
        // than becoming an error response; on success the response carries null data.
        mixComputeService.deleteTask(taskId);
        return ApiResponse.ok(null);
    }

    @GetMapping("/operators")
    public ApiResponse<List<OperatorDto>> getOperators() {
        List<OperatorDto> operators = mixComputeService.getOperators();
        return ApiResponse.ok(operators);
    }

    @GetMapping("/operators/builtin")
    public ApiResponse<List<OperatorDto>> getBuiltinOperators() {
        List<OperatorDto> operators = mixComputeService.getBuiltinOperators();
        return ApiResponse.ok(operators);
    }

    @GetMapping("/operators/ai")
    public ApiResponse<List<OperatorDto>> getAiOperators() {
        List<OperatorDto> operators = mixComputeService.getAiOperators();
        return ApiResponse.ok(operators);
    }

    @GetMapping("/operators/custom")
    public ApiResponse<List<OperatorDto>> getCustomOperators() {
        List<OperatorDto> operators = mixComputeService.getCustomOperators();
        return ApiResponse.ok(operators);
    }

    @PostMapping("/operators/reload")
    public ApiResponse<Void> reloadOperators() {
        mixComputeService.reloadOperators();
        return ApiResponse.ok(null);
    }

    @PostMapping("/operators/custom-path")
    public ApiResponse<Void> setCustomOperatorLibraryPath(@RequestBody Map<String, String> request) {
        // Only the "path" entry of the JSON body is read, and a missing, empty or whitespace-only
        // value is rejected before the service is called, e.g. {"path": "   "} returns "Path is
        // required".
        String path = request.get("path");
        if (path == null || path.isBlank()) {
            return ApiResponse.error("Path is required");
        }
        mixComputeService.setCustomOperatorLibraryPath(path);
        return ApiResponse.ok(null);
    }

    @GetMapping("/operators/custom-path")
    public ApiResponse<String> getCustomOperatorLibraryPath() {
        String path = mixComputeService.getCustomOperatorLibraryPath();
        // A null path from the service is sent as an empty string, so clients receive "" instead
        // of null data.
        return ApiResponse.ok(path != null ? path : "");
    }

    @GetMapping("/operators/default-path")
    public ApiResponse<String> getDefaultWorkspaceKnowledgePath() {
        String path = mixComputeService.getDefaultWorkspaceKnowledgePath();
        return ApiResponse.ok(path);
    }

    @PostMapping("/operators/upload")
    public ApiResponse<OperatorLibraryUploadResult> uploadCustomOperatorLibrary(@RequestBody String jsonContent) {
        OperatorLibraryUploadResult result = mixComputeService.uploadCustomOperatorLibrary(jsonContent);
        if (result.isSuccess()) {
            return ApiResponse.ok(result);
        }
        return ApiResponse.error(result.getError());
    }

    @GetMapping("/tables/{tableName}/context")
    public ApiResponse<TableContextDto> getTableContext(
            @PathVariable String tableName,
            @RequestParam(required = false) String connectionId,
            @RequestParam(required = false) String project,
            @RequestParam(required = false) String schemaName) {
        try {
            // connectionId, project and schemaName are optional query parameters and reach the
            // service as null when omitted. The service takes the table name third, after
            // connectionId and project, not in URL order.
            TableContextDto context = mixComputeService.getTableContext(connectionId, project, tableName, schemaName);
            return ApiResponse.ok(context);
        } catch (Exception e) {
            return ApiResponse.error("Failed to get table context: " + e.getMessage());
        }
    }

    @PostMapping("/tasks/{taskId}/preview-sql")
    public ApiResponse<PreviewSqlResponse> previewSql(@PathVariable String taskId) {
        try {
            PreviewSqlResponse response = mixComputeService.previewSql(taskId);
            return ApiResponse.ok(response);
        } catch (IllegalArgumentException e) {
            return ApiResponse.error(e.getMessage());
        } catch (Exception e) {
            return ApiResponse.error("Failed to preview SQL: " + e.getMessage());
        }
    }

    @PostMapping("/tasks/{taskId}/publish")
    public ApiResponse<PublishResult> publish(@PathVariable String taskId) {
        try {
            PublishResult result = mixComputeService.publish(taskId);
            return ApiResponse.ok(result);
        } catch (IllegalArgumentException e) {
            return ApiResponse.error(e.getMessage());
        } catch (Exception e) {
            return ApiResponse.error("Failed to publish: " + e.getMessage());
        }
    }
}
