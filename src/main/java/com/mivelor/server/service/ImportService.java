/*
 * Takes uploads into one shared temporary directory, samples tabular files, proposes CREATE TABLE
 * statements, and runs import tasks into MaxCompute on a background executor. uploadFile and
 * uploadBlobFiles store each file under a random id and write a .meta sidecar holding the original
 * name. previewFile and the DDL inference read those rows back. createImportTask validates the
 * request, saves a pending task, and submits executeImportTask or executeBlobImportTask. Those two
 * jobs create the table if needed, upload the data, and report progress, final status and a
 * collected log through the repository. A task's filePath links it to its temporary files, and
 * deleteImportTask and findTaskIdByFileId read it.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.dto.CreateImportTaskRequest;
import com.mivelor.server.dto.GenerateDDLRequest;
import com.mivelor.server.dto.ImportTaskResponse;
import com.mivelor.server.dto.UploadBlobResponse;
import com.mivelor.server.dto.UploadResponse;
import com.mivelor.server.entity.ImportTask;
import com.mivelor.server.repository.ImportTaskRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * A single Spring-managed instance whose fields are all final. Concurrent requests and background
 * jobs share only the repository, the executor and the temporary directory.
 */
@Service
public class ImportService {
    private static final Logger log = LoggerFactory.getLogger(ImportService.class);
    /**
     * Every upload, .meta sidecar and task file path sits directly in this one directory.
     * resolveTempFile treats it as the boundary that no file id may leave.
     */
    private static final String TEMP_STORAGE_DIR = System.getProperty("java.io.tmpdir") + "/maxquery-import/";

    private final ImportTaskRepository importTaskRepository;
    private final QueryService queryService;
    private final ConnectionService connectionService;
    /**
     * Pool selected by bean qualifier. createImportTask submits one job per task to it, so the
     * request returns while the import is still running.
     */
    private final ExecutorService importExecutor;
    private final FileParser fileParser;
    private final TableImporter tableImporter;
    private final TableValidator tableValidator;
    // AI 客户端
    private final AIClientService aiClientService;

    // MIME类型映射表（用于Blob导入）
    static String detectMimeType(String fileName) {
        // A null name or a name with no dot maps to the generic binary type. This method runs both
        // at upload time and again at import time on the name from the sidecar, so the two results
        // agree for the same name.
        if (fileName == null || !fileName.contains(".")) {
            return "application/octet-stream";
        }
        // Only the text after the last dot counts, lower-cased with the root locale. "photo.JPG"
        // gives "jpg" and image/jpeg, "backup.tar.gz" gives "gz" and application/gzip, and "name."
        // gives an empty extension that falls to the default.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
        return switch (ext) {
            // 图片类型
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "bmp" -> "image/bmp";
            case "svg" -> "image/svg+xml";
            case "ico" -> "image/x-icon";
            case "tiff", "tif" -> "image/tiff";
            case "heic" -> "image/heic";
            case "heif" -> "image/heif";
            // 文档类型
            case "pdf" -> "application/pdf";
            case "doc" -> "application/msword";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls" -> "application/vnd.ms-excel";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "ppt" -> "application/vnd.ms-powerpoint";
            case "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "odt" -> "application/vnd.oasis.opendocument.text";
            case "ods" -> "application/vnd.oasis.opendocument.spreadsheet";
            // 文本类型
            case "txt" -> "text/plain";
            case "csv" -> "text/csv";
            case "json" -> "application/json";
            case "xml" -> "application/xml";
            case "html", "htm" -> "text/html";
            case "md" -> "text/markdown";
            case "yaml", "yml" -> "application/x-yaml";
            // 音频类型
            case "mp3" -> "audio/mpeg";
            case "wav" -> "audio/wav";
            case "ogg" -> "audio/ogg";
            case "m4a" -> "audio/mp4";
            case "flac" -> "audio/flac";
            case "aac" -> "audio/aac";
            // 视频类型
            case "mp4" -> "video/mp4";
            case "avi" -> "video/x-msvideo";
            case "mov" -> "video/quicktime";
            case "mkv" -> "video/x-matroska";
            case "wmv" -> "video/x-ms-wmv";
            case "flv" -> "video/x-flv";
            case "webm" -> "video/webm";
            // 压缩包类型
            case "zip" -> "application/zip";
            case "gz", "gzip" -> "application/gzip";
            case "tar" -> "application/x-tar";
            case "rar" -> "application/vnd.rar";
            case "7z" -> "application/x-7z-compressed";
            case "bz2" -> "application/x-bzip2";
            case "xz" -> "application/x-xz";
            // 二进制类型
            case "bin", "dat" -> "application/octet-stream";
            case "parquet" -> "application/x-parquet";
            case "avro" -> "application/x-avro";
            case "protobuf", "pb" -> "application/x-protobuf";
            // 字体类型
            case "ttf" -> "font/ttf";
            case "otf" -> "font/otf";
            case "woff" -> "font/woff";
            case "woff2" -> "font/woff2";
            default -> "application/octet-stream";
        };
    }

    /**
     * Both patterns are applied with matches(), so the whole trimmed value must fit. "+42" is an
     * integer and "3.14" a decimal, while ".5", "1." and "1e5" match neither.
     */
    private static final Pattern INTEGER_PATTERN = Pattern.compile("[+-]?\\d+");
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("[+-]?\\d+\\.\\d+");
    /**
     * isDateTime tries these in list order and accepts the value on the first formatter that
     * parses it completely. The ISO formatter also accepts a 'T' between date and time.
     */
    private static final List<DateTimeFormatter> DATE_TIME_FORMATTERS = List.of(
        DateTimeFormatter.ISO_LOCAL_DATE_TIME,
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
    );
    /**
     * Plain dates with no time part. isDateTime tries these only after every date-time pattern
     * fails, and a value they accept is still typed DATETIME by inferColumnType.
     */
    private static final List<DateTimeFormatter> DATE_FORMATTERS = List.of(
        DateTimeFormatter.ISO_LOCAL_DATE,
        DateTimeFormatter.ofPattern("yyyy/MM/dd"),
        DateTimeFormatter.ofPattern("yyyyMMdd")
    );

    /**
     * Spring supplies every collaborator. The directory is created during construction so the
     * first upload finds it, and a failure here stops the service from being built at all.
     */
    public ImportService(ImportTaskRepository importTaskRepository, QueryService queryService, 
                        ConnectionService connectionService, @Qualifier("importTaskExecutor") ExecutorService importExecutor,
                        FileParser fileParser, TableImporter tableImporter, TableValidator tableValidator,
                        AIClientService aiClientService) {
        this.importTaskRepository = importTaskRepository;
        this.queryService = queryService;
        this.connectionService = connectionService;
        this.importExecutor = importExecutor;
        this.fileParser = fileParser;
        this.tableImporter = tableImporter;
        this.tableValidator = tableValidator;
        this.aiClientService = aiClientService;
        // Ensure temp storage directory exists
        try {
            Files.createDirectories(Paths.get(TEMP_STORAGE_DIR));
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temp directory", e);
        }
    }

    public UploadResponse uploadFile(MultipartFile file) {
        // Every failure in this method, the size check included, is rethrown as a RuntimeException
        // carrying the cause's message, so callers see a single exception type.
        try {
            // 检查文件大小策略（100MB）
            if (file.getSize() > 100 * 1024 * 1024) {
                // The limit is 100 * 1024 * 1024 = 104857600 bytes, and a file of exactly that
                // size is accepted.
                throw new IllegalArgumentException("File size exceeds 100MB limit");
            }

            // Generate unique file ID
            String fileId = UUID.randomUUID().toString();
            // The stored copy has no extension. Its original name survives only in the sidecar
            // written next, which previewFile and the blob import read back.
            Path filePath = Paths.get(TEMP_STORAGE_DIR, fileId);
            
            // Transfer file to temp storage
            file.transferTo(filePath.toFile());
            
            // Save original filename as metadata
            Path metaPath = Paths.get(TEMP_STORAGE_DIR, fileId + ".meta");
            Files.write(metaPath, file.getOriginalFilename().getBytes(StandardCharsets.UTF_8));
            
            // 使用FileParser获取采样数据
            List<List<Object>> sampleData = fileParser.parseAndSampleFile(filePath, file.getOriginalFilename());
            
            // The sample rows are parsed from the stored copy using the original name. They are
            // returned with the id that the client later sends to createImportTask as fileId.
            return new UploadResponse(fileId, sampleData);
        } catch (Exception e) {
            throw new RuntimeException("Failed to upload file: " + e.getMessage(),e);
        }
    }

    // Upload files for blob import (raw file content)
    public UploadBlobResponse uploadBlobFiles(MultipartFile[] files) throws IOException {
        // Each file is checked, stored and described in turn. The response lists the files in
        // request order, each with its own generated id.
        List<UploadBlobResponse.BlobFileMetadata> metadataList = new ArrayList<>();
        
        for (MultipartFile file : files) {
            // 验证文件大小（100MB限制）
            if (file.getSize() > 100 * 1024 * 1024) {
                throw new IllegalArgumentException("文件 " + file.getOriginalFilename() + " 超出100MB大小限制");
            }
            
            // 生成唯一文件ID
            String fileId = UUID.randomUUID().toString();
            Path filePath = Paths.get(TEMP_STORAGE_DIR, fileId);
            
            // 确保目录存在
            Files.createDirectories(filePath.getParent());
            
            // 转换文件到临时存储
            file.transferTo(filePath.toFile());
            
            // 保存原始文件名作为元数据
            String originalName = file.getOriginalFilename() != null ? file.getOriginalFilename() : "unknown";
            // A missing original name is stored as "unknown", which maps to
            // application/octet-stream both here and when executeBlobImportTask reads the sidecar.
            Path metaPath = Paths.get(TEMP_STORAGE_DIR, fileId + ".meta");
            Files.write(metaPath, originalName.getBytes(StandardCharsets.UTF_8));
            
            // 检测MIME类型
            String mimeType = detectMimeType(originalName);
            
            // The size reported here is the multipart part's size. executeBlobImportTask later
            // measures the stored file itself.
            UploadBlobResponse.BlobFileMetadata metadata = new UploadBlobResponse.BlobFileMetadata(
                fileId, originalName, file.getSize(), mimeType
            );
            metadataList.add(metadata);
        }
        
        return new UploadBlobResponse(metadataList);
    }

    // Preview uploaded file
    public UploadResponse previewFile(String fileId) {
        try {
            // resolveTempFile confines the id to the temporary directory, so an id such as "../x"
            // throws IllegalArgumentException, which is wrapped like every other failure below.
            Path filePath = resolveTempFile(fileId);
            if (!Files.exists(filePath)) {
                throw new IllegalArgumentException("File not found: " + fileId);
            }
            
            // Read original filename from metadata
            Path metaPath = resolveTempFile(fileId + ".meta");
            String originalFileName;
            // Without a sidecar the bare id is passed on as the file name, so the parser gets a
            // name with no extension.
            if (Files.exists(metaPath)) {
                originalFileName = new String(Files.readAllBytes(metaPath), StandardCharsets.UTF_8);
            } else {
                originalFileName = fileId; // fallback to fileId
            }
            
            // 使用FileParser获取采样数据
            List<List<Object>> sampleData = fileParser.parseAndSampleFile(filePath, originalFileName);
            return new UploadResponse(fileId, sampleData);
        } catch (Exception e) {
            throw new RuntimeException("Failed to preview file: " + e.getMessage(),e);
        }
    }

    // Generate DDL for target table
    public String generateDDL(GenerateDDLRequest request) {
        // All checks run before any AI call. The table name is trimmed and lower-cased once, and
        // that form is used both in the prompt and in the syntax check.
        if (request == null) {
            throw new IllegalArgumentException("DDL generation request is required");
        }
        if (request.getFileName() == null || request.getFileName().trim().isEmpty()) {
            throw new IllegalArgumentException("File name is required");
        }
        if (request.getTargetTable() == null || request.getTargetTable().trim().isEmpty()) {
            throw new IllegalArgumentException("Target table is required");
        }
        if (request.getSampleData() == null || request.getSampleData().isEmpty()) {
            throw new IllegalArgumentException("Sample data is required");
        }
        String normalizedTableName = request.getTargetTable().trim().toLowerCase(Locale.ROOT);
        // A malformed table name throws outside the try below, so the error reaches the caller
        // instead of triggering the local fallback.
        tableValidator.validateTableNameFormat(normalizedTableName);
        
        // 优先使用 AI 生成 DDL，失败时回退到本地推断
        try {
            String ddl = aiClientService.generateMaxComputeDDL(
                request.getFileName(), 
                request.getSampleData(), 
                normalizedTableName
            );
            tableValidator.validateDDLSyntax(ddl, normalizedTableName);
            return ddl;
        } catch (Exception e) {
            // Any failure, including AI output that validateDDLSyntax rejects, falls back to local
            // inference from the same sample rows. The fallback result is returned without a
            // further syntax check.
            log.warn("AI DDL generation failed, falling back to local inference: {}", e.getMessage());
            return generateDDLFromSampleData(request.getFileName(), normalizedTableName, request.getSampleData());
        }
    }

    // Create import task
    public ImportTaskResponse createImportTask(CreateImportTaskRequest request) {
        // Validate request
        try {
            // Checks run in this order: project, table, connection, then the checks for the chosen
            // mode. Any IllegalArgumentException passes through unchanged at the bottom, while
            // other exceptions are wrapped.
            if (request.getTargetProject() == null || request.getTargetProject().trim().isEmpty()) {
                throw new IllegalArgumentException("Target project is required");
            }
            if (request.getTargetTable() == null || request.getTargetTable().trim().isEmpty()) {
                throw new IllegalArgumentException("Target table is required");
            }
            if (request.getConnectionId() == null || request.getConnectionId()
                .isEmpty()) {
                throw new IllegalArgumentException("Connection ID is required");
            }
            // 表名统一转为小写
            String normalizedTableName = request.getTargetTable().trim().toLowerCase();
            // From here on only the normalized name is stored, validated and checked for
            // existence; the raw request value is not used again.
            tableValidator.validateTableNameFormat(normalizedTableName);
            
            // Create task entity
            ImportTask task = new ImportTask();
            String taskId = UUID.randomUUID()
                .toString();
            task.setId(taskId);
            task.setFileType(request.getFileType());
            task.setTargetProject(request.getTargetProject());
            task.setTargetTable(normalizedTableName);
            task.setImportMode(request.getImportMode());
            task.setDdl(request.getDdl());
            task.setConnectionId(request.getConnectionId());
            // Every task starts as pending at 0. The background job later rewrites status and
            // progress through the repository.
            task.setStatus("pending");
            task.setProgress(0);
            task.setCreatedAt(System.currentTimeMillis());

            // 判断是文件导入还是Blob导入
            if ("blob".equals(request.getFileType())) {
                // Blob导入：使用fileIds
                if (request.getFileIds() == null || request.getFileIds().isEmpty()) {
                    throw new IllegalArgumentException("File IDs are required for blob import");
                }
                
                task.setFileName("batch-blob-import");
                // Blob tasks keep their comma-joined upload ids in filePath.
                // executeBlobImportTask, deleteImportTask and findTaskIdByFileId all split this
                // value on commas.
                task.setFilePath(String.join(",", request.getFileIds()));
                // The size comes from the request as sent and is not compared with the stored
                // files.
                task.setFileSize(request.getFileSize());
                
                // 保存Blob映射配置到partitionInfo字段
                if (request.getBlobMapping() != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    // The mapping is stored as JSON in partitionInfo, which blob tasks use for
                    // nothing else. parseBlobMapping turns it back into a map, or uses a default
                    // when this step was skipped.
                    task.setPartitionInfo(mapper.writeValueAsString(request.getBlobMapping()));
                }
                
                // 对于 new_table 模式，校验表是否存在并校验DDL
                if ("new_table".equals(request.getImportMode())) {
                    // A new table must not exist yet and needs DDL that validateDDLSyntax accepts
                    // for this table name. The background job checks existence again before
                    // running the DDL.
                    if (tableValidator.checkTableExists(request.getTargetProject(), normalizedTableName, request.getConnectionId())) {
                        throw new IllegalArgumentException("Table '" + normalizedTableName + "' already exists in project '" + request.getTargetProject() + "'. Please use a different table name.");
                    }
                    if (request.getDdl() == null || request.getDdl().trim().isEmpty()) {
                        throw new IllegalArgumentException("DDL statement is required for new table creation");
                    }
                    tableValidator.validateDDLSyntax(request.getDdl(), normalizedTableName);
                } else if ("existing_table".equals(request.getImportMode())) {
                    // In the blob branch only existing_table requires the table to exist, and
                    // other blob modes skip this check. In the file branch below, every mode other
                    // than new_table requires it.
                    if (!tableValidator.checkTableExists(request.getTargetProject(), normalizedTableName, request.getConnectionId())) {
                        throw new IllegalArgumentException("Table '" + normalizedTableName + "' does not exist in project '" + request.getTargetProject() + "'");
                    }
                }
                
                // 保存任务到数据库
                importTaskRepository.save(task);
                
                // 提交异步任务执行Blob导入
                importExecutor.submit(() -> {
                    // The task is saved before submission so that the job's findById finds it. The
                    // job runs on importExecutor and reports back only through the repository.
                    executeBlobImportTask(taskId);
                });
            } else {
                // Validate file name
                if (request.getFileName() == null || request.getFileName()
                    .trim()
                    .isEmpty()) {
                    throw new IllegalArgumentException("File name is required");
                }

                // 对于 new_table 模式，校验表是否存在并校验DDL
                if ("new_table".equals(request.getImportMode())) {
                    if (tableValidator.checkTableExists(request.getTargetProject(), normalizedTableName, request.getConnectionId())) {
                        throw new IllegalArgumentException("Table '" + normalizedTableName + "' already exists in project '" + request.getTargetProject() + "'. Please use a different table name.");
                    }
                    if (request.getDdl() == null || request.getDdl().trim().isEmpty()) {
                        throw new IllegalArgumentException("DDL statement is required for new table creation");
                    }
                    tableValidator.validateDDLSyntax(request.getDdl(), normalizedTableName);
                } else {
                    // 其他模式下，校验表是否存在
                    if (!tableValidator.checkTableExists(request.getTargetProject(), normalizedTableName, request.getConnectionId())) {
                        throw new IllegalArgumentException("Table '" + normalizedTableName + "' does not exist in project '" + request.getTargetProject() + "'");
                    }
                }
                
                // Get file info
                task.setFileName(request.getFileName());
                task.setPartitionInfo(request.getPartitionSpec());
                // A fileId that leaves the temporary directory throws here, before the task is
                // saved. An id that was never uploaded makes Files.size fail, and that surfaces as
                // a wrapped RuntimeException.
                Path uploadedFile = resolveTempFile(request.getFileId());
                // What is stored is the raw directory string plus the id, not the resolved path.
                // findTaskIdByFileId compares only the last path element, and deleteImportTask
                // resolves the path again.
                task.setFilePath(TEMP_STORAGE_DIR + request.getFileId());
                task.setFileSize(Files.size(uploadedFile));

                // 保存任务到数据库
                importTaskRepository.save(task);

                // 提交异步任务执行导入
                importExecutor.submit(() -> {
                    executeImportTask(taskId);
                });
            }

            // 构建返回结果
            ImportTaskResponse response = new ImportTaskResponse();
            // The response mirrors the saved task with status pending and progress 0. completedAt
            // and error stay unset because nothing has run yet.
            response.setId(taskId);
            response.setFileName(task.getFileName());
            response.setFileSize(task.getFileSize());
            response.setFileType(request.getFileType());
            response.setTargetTable(normalizedTableName);
            response.setTargetProject(request.getTargetProject());
            response.setImportMode(request.getImportMode());
            response.setStatus("pending");
            response.setProgress(0);
            response.setCreatedAt(System.currentTimeMillis());
            response.setDdl(request.getDdl());
            return response;
        } catch (IllegalArgumentException e) {
            // Validation messages reach the caller unchanged, so they can be told apart from
            // wrapped infrastructure failures.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to create import task: " + e.getMessage(),e);
        }
    }

    // List all import tasks
    public List<ImportTaskResponse> listImportTasks() {
        try {
            // Loads every task, with no paging or filter, in whatever order the repository returns
            // them. Each task is copied into a response that also carries completion time, error
            // and DDL.
            List<ImportTask> tasks = importTaskRepository.findAll();
            List<ImportTaskResponse> responses = new ArrayList<>();
            for (ImportTask task : tasks) {
                ImportTaskResponse response = new ImportTaskResponse();
                response.setId(task.getId());
                response.setFileName(task.getFileName());
                response.setFileSize(task.getFileSize());
                response.setFileType(task.getFileType());
                response.setTargetTable(task.getTargetTable());
                response.setTargetProject(task.getTargetProject());
                response.setImportMode(task.getImportMode());
                response.setStatus(task.getStatus());
                response.setProgress(task.getProgress());
                response.setCreatedAt(task.getCreatedAt());
                response.setCompletedAt(task.getCompletedAt());
                response.setError(task.getErrorMessage());
                response.setDdl(task.getDdl());
                responses.add(response);
            }
            return responses;
        } catch (Exception e) {
            throw new RuntimeException("Failed to list import tasks: " + e.getMessage(),e);
        }
    }

    // Get import task log
    public String getImportLog(String taskId) {
        try {
            Optional<ImportTask> taskOpt = importTaskRepository.findById(taskId);
            if (taskOpt.isEmpty()) {
                // A missing task and a read failure both come back as plain text, not as
                // exceptions, so a caller cannot tell them from a real log by type.
                return "Task not found";
            }
            ImportTask task = taskOpt.get();
            String log = task.getImportLog();
            return log != null ? log : "No log available";
        } catch (Exception e) {
            return "Failed to get import log: " + e.getMessage();
        }
    }

    // Delete import task
    public void deleteImportTask(String taskId) {
        // The row is deleted before any file work, so a file error, which is swallowed below,
        // never keeps the task row alive.
        try {
            // The row is read first so that its filePath is still known after deleteById removes
            // it.
            Optional<ImportTask> task = importTaskRepository.findById(taskId);
            importTaskRepository.deleteById(taskId);
            // Clean up temp files: the task's uploads and their .meta, named by file id (blob tasks list several)
            for (String file : task.map(t -> t.getFilePath().split(",")).orElse(new String[0])) {
                // Each part is resolved again inside the temporary directory. A file task stores a
                // full path, and an absolute path resolves to itself, so it passes only if it lies
                // under the directory.
                Path filePath = resolveTempFile(file.trim());
                if (Files.exists(filePath)) {
                    Files.delete(filePath);
                }
                Files.deleteIfExists(resolveTempFile(file.trim() + ".meta"));
            }
        } catch (IOException | IllegalArgumentException e) {
            // Ignore cleanup failure, task is already deleted from DB
        }
    }

    // Get temp file by task ID
    public Resource getTempFile(String taskId) {
        try {
            Optional<ImportTask> taskOpt = importTaskRepository.findById(taskId);
            if (taskOpt.isEmpty()) {
                throw new RuntimeException("Import task not found: " + taskId);
            }
            // The stored filePath is turned into a file URI as it stands. A missing task is
            // reported through the same wrapping as any other failure.
            String filePath = taskOpt.get().getFilePath();
            return new UrlResource(Paths.get(filePath).toUri());
        } catch (Exception e) {
            throw new RuntimeException("Failed to get temp file: " + e.getMessage(),e);
        }
    }

    // Get temp storage directory
    public String getTempStorageDir() {
        return TEMP_STORAGE_DIR;
    }

    // Check if task exists
    public boolean isTaskExists(String taskId) {
        return importTaskRepository.findById(taskId)
            .isPresent();
    }

    // Latest task importing the uploaded file, or null
    public String findTaskIdByFileId(String fileId) {
        // Scans every task and matches when any comma-separated part of filePath ends in the given
        // id. This covers both the full path of a file task and the bare ids of a blob task. The
        // result is the first match in repository order, or null.
        return importTaskRepository.findAll().stream()
            .filter(t -> t.getFilePath() != null && Arrays.stream(t.getFilePath().split(","))
                .anyMatch(f -> Paths.get(f.trim()).getFileName().toString().equals(fileId)))
            .map(ImportTask::getId)
            .findFirst()
            .orElse(null);
    }

    // Get task status
    public String getTaskStatus(String taskId) {
        // An unknown id reports "unknown" instead of null.
        return importTaskRepository.findById(taskId)
            .map(ImportTask::getStatus)
            .orElse("unknown");
    }

    /**
     * Builds a CREATE TABLE statement from sample rows. The column count is the length of the
     * longest row, so shorter rows just give later columns fewer values. A detected header row
     * supplies names and comments and is not used for typing.
     */
    private String generateDDLFromSampleData(String fileName, String targetTable, List<List<Object>> sampleData) {
        int columnCount = sampleData.stream()
            .mapToInt(row -> row != null ? row.size() : 0)
            .max()
            .orElse(0);
        
        // If every row is null or empty the column count is 0, and the data is rejected because a
        // table needs at least one column.
        if (columnCount == 0) {
            throw new IllegalArgumentException("Sample data must contain at least one column");
        }
        
        boolean hasHeader = looksLikeHeaderRow(sampleData);
        List<Object> headerRow = hasHeader ? sampleData.get(0) : List.of();
        // When there is a header but no other row, the header itself is used for typing. So a
        // single row ['name','age'] yields two STRING columns.
        List<List<Object>> dataRows = hasHeader && sampleData.size() > 1
            ? sampleData.subList(1, sampleData.size())
            : sampleData;

        List<String> columnNames = buildColumnNames(headerRow, columnCount, hasHeader);
        List<String> columnDefinitions = new ArrayList<>();

        for (int index = 0; index < columnCount; index++) {
            List<Object> values = new ArrayList<>();
            for (List<Object> row : dataRows) {
                if (row != null && index < row.size()) {
                    values.add(row.get(index));
                }
            }

            String columnType = inferColumnType(values);
            // Comments keep the trimmed original header text, including characters that
            // sanitizeColumnName strips. A header "Order Date" becomes column order_date with the
            // comment "Source column: Order Date".
            String originalHeader = hasHeader && index < headerRow.size() && headerRow.get(index) != null
                ? headerRow.get(index).toString().trim()
                : "";
            String comment = originalHeader.isEmpty()
                ? "Auto inferred column"
                : "Source column: " + originalHeader;
            // Each line is indented two spaces. Column names contain only lower-case letters,
            // digits and underscores, and quotes in the comment are doubled.
            columnDefinitions.add(String.format("  %s %s COMMENT '%s'", columnNames.get(index), columnType, escapeSqlComment(comment)));
        }

        // A null or blank file name appears as "uploaded file" in the table comment.
        String tableComment = String.format("Imported from %s", requestSafeFileName(fileName));
        // Example: header ['id','name'] over row ['1','a'] for table t gives columns "id BIGINT
        // COMMENT 'Source column: id'" and "name STRING COMMENT 'Source column: name'", one per
        // line, followed by COMMENT 'Imported from x.csv' and a semicolon.
        return "CREATE TABLE " + targetTable + " (\n"
            + String.join(",\n", columnDefinitions)
            + "\n)\nCOMMENT '" + escapeSqlComment(tableComment) + "';";
    }

    /**
     * The first row counts as a header when enough of its cells are text that is not numeric,
     * boolean or a date, and it differs from the second row in at least one position.
     */
    private boolean looksLikeHeaderRow(List<List<Object>> sampleData) {
        if (sampleData.isEmpty() || sampleData.get(0) == null || sampleData.get(0).isEmpty()) {
            return false;
        }

        List<Object> firstRow = sampleData.get(0);
        int namedCells = 0;
        for (Object value : firstRow) {
            if (value == null) {
                continue;
            }
            String text = value.toString().trim();
            if (text.isEmpty() || isNumeric(text) || isBoolean(text) || isDateTime(text)) {
                continue;
            }
            namedCells++;
        }

        // A first row made only of numbers, booleans, dates or blanks, such as ['1','2'], is
        // treated as data.
        if (namedCells == 0) {
            return false;
        }

        // A single row with at least one text cell counts as a header.
        if (sampleData.size() == 1) {
            return true;
        }

        List<Object> secondRow = sampleData.get(1);
        int mismatchedCells = 0;
        // Only positions present in both rows are compared. A null second row compares nothing, so
        // mismatchedCells stays 0 and the result is false.
        int comparableCells = Math.min(firstRow.size(), secondRow != null ? secondRow.size() : 0);
        for (int index = 0; index < comparableCells; index++) {
            String headerCell = stringify(firstRow.get(index));
            String dataCell = stringify(secondRow.get(index));
            // The comparison ignores case, so a row that repeats the header, such as 'ID' over
            // 'id', produces no mismatch.
            if (!headerCell.isEmpty() && !headerCell.equalsIgnoreCase(dataCell)) {
                mismatchedCells++;
            }
        }

        // At least half the first row, rounded down and never below one, must be named: with 3
        // cells one named cell is enough, with 4 it takes two. For ['name','age'] over
        // ['Alice','30'], two named cells and two mismatches give true.
        return namedCells >= Math.max(1, firstRow.size() / 2) && mismatchedCells > 0;
    }

    /**
     * Names come from sanitized header cells. col_N (counting from 1) is used when there is no
     * header, the cell is missing, or the cell sanitizes to nothing. Header ['Name','name','']
     * gives name, name_2 and col_3.
     */
    private List<String> buildColumnNames(List<Object> headerRow, int columnCount, boolean hasHeader) {
        List<String> result = new ArrayList<>(columnCount);
        Set<String> usedNames = new HashSet<>();

        for (int index = 0; index < columnCount; index++) {
            String candidate = hasHeader && index < headerRow.size()
                ? sanitizeColumnName(stringify(headerRow.get(index)))
                : "";
            if (candidate.isEmpty()) {
                candidate = "col_" + (index + 1);
            }

            String uniqueName = candidate;
            int suffix = 2;
            // Set.add returns false for a name already taken, so the loop tries candidate_2,
            // candidate_3 and so on until one is free. A generated col_2 can also clash with a
            // header literally named col_2 and become col_2_2.
            while (!usedNames.add(uniqueName)) {
                uniqueName = candidate + "_" + suffix;
                suffix++;
            }
            result.add(uniqueName);
        }

        return result;
    }

    private String sanitizeColumnName(String rawName) {
        if (rawName == null) {
            return "";
        }

        // Lower-cases, replaces each run of other characters with one underscore, then trims
        // underscores at both ends: "  Order-Date (UTC) " becomes "order_date_utc". Letters
        // outside a-z, such as accented or CJK letters, are replaced too, so a header made only of
        // them sanitizes to empty.
        String sanitized = rawName.trim()
            .toLowerCase(java.util.Locale.ROOT)
            .replaceAll("[^a-z0-9_]+", "_")
            .replaceAll("_+", "_")
            .replaceAll("^_+|_+$", "");

        if (sanitized.isEmpty()) {
            return "";
        }

        // A leading digit gets a col_ prefix, so "1st place" becomes "col_1st_place".
        if (Character.isDigit(sanitized.charAt(0))) {
            sanitized = "col_" + sanitized;
        }

        // Only these nine words are renamed, so "Select" becomes "select_col"; other SQL keywords
        // pass through unchanged.
        List<String> reserved = Arrays.asList("select", "from", "where", "insert", "update", "delete", "create", "drop", "alter");
        if (reserved.contains(sanitized)) {
            sanitized = sanitized + "_col";
        }

        return sanitized;
    }

    /**
     * Tests run from narrowest to widest, and the first test that every non-blank value passes
     * decides: BOOLEAN, BIGINT, DOUBLE, DATETIME, otherwise STRING. ['1','2.5'] gives DOUBLE,
     * ['yes','no'] BOOLEAN and ['true','1'] STRING; an all-blank column is STRING.
     */
    private String inferColumnType(List<Object> values) {
        List<String> nonEmptyValues = values.stream()
            .map(this::stringify)
            .filter(value -> !value.isEmpty())
            .toList();

        if (nonEmptyValues.isEmpty()) {
            return "STRING";
        }

        if (nonEmptyValues.stream().allMatch(this::isBoolean)) {
            return "BOOLEAN";
        }

        // Integers are checked before dates, so an eight-digit value that would also fit yyyyMMdd
        // is typed BIGINT.
        if (nonEmptyValues.stream().allMatch(this::isInteger)) {
            return "BIGINT";
        }

        if (nonEmptyValues.stream().allMatch(this::isDecimal)) {
            return "DOUBLE";
        }

        // Date-only values also pass isDateTime, so a column of plain dates becomes DATETIME.
        if (nonEmptyValues.stream().allMatch(this::isDateTime)) {
            return "DATETIME";
        }

        return "STRING";
    }

    /**
     * Accepts true/false/yes/no in any case; "1" and "0" are not booleans and go on to BIGINT.
     */
    private boolean isBoolean(String value) {
        return "true".equalsIgnoreCase(value)
            || "false".equalsIgnoreCase(value)
            || "yes".equalsIgnoreCase(value)
            || "no".equalsIgnoreCase(value);
    }

    private boolean isInteger(String value) {
        return INTEGER_PATTERN.matcher(value).matches();
    }

    /**
     * Integers pass too, so a column mixing "3" and "3.5" passes the DOUBLE test.
     */
    private boolean isDecimal(String value) {
        return isInteger(value) || DECIMAL_PATTERN.matcher(value).matches();
    }

    /**
     * Used only in header detection, where any integer or decimal cell marks the row as data.
     */
    private boolean isNumeric(String value) {
        return isDecimal(value);
    }

    /**
     * A value counts as temporal if any formatter parses it completely. Failed attempts are caught
     * and the next formatter is tried.
     */
    private boolean isDateTime(String value) {
        for (DateTimeFormatter formatter : DATE_TIME_FORMATTERS) {
            try {
                LocalDateTime.parse(value, formatter);
                return true;
            } catch (DateTimeParseException ignored) {
            }
        }

        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                LocalDate.parse(value, formatter);
                return true;
            } catch (DateTimeParseException ignored) {
            }
        }

        return false;
    }

    /**
     * Null-safe trim used for every cell comparison, so whitespace-only cells count as empty.
     */
    private String stringify(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    private String requestSafeFileName(String fileName) {
        return fileName == null || fileName.isBlank() ? "uploaded file" : fileName.trim();
    }

    /**
     * Escapes single quotes for a SQL string literal and nothing else: "it's" becomes "it''s".
     */
    private String escapeSqlComment(String value) {
        return value.replace("'", "''");
    }

    /**
     * Resolves a name against the normalized absolute temporary directory and rejects anything
     * that leaves it or is the directory itself. "abc" and "a/../abc" are accepted; "../abc", an
     * absolute path elsewhere, "" and "." throw IllegalArgumentException.
     */
    private static Path resolveTempFile(String name) {
        Path base = Paths.get(TEMP_STORAGE_DIR).toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalArgumentException("Invalid file ID: " + name);
        }
        return resolved;
    }

    // Private method to execute import task asynchronously
    private void executeImportTask(String taskId) {
        // Runs on importExecutor. The log is built in memory and written to the task once at the
        // end, so getImportLog shows nothing from this run until it finishes.
        StringBuilder importLog = new StringBuilder();
        importLog.append("=== Import Task Started: ").append(taskId).append(" ===\n");
        
        try {
            // Get task from database
            Optional<ImportTask> taskOpt = importTaskRepository.findById(taskId);
            // A vanished task ends the job without any repository write, because there is no row
            // to update.
            if (taskOpt.isEmpty()) {
                importLog.append("ERROR: Task not found\n");
                log.info(importLog.toString());
                return;
            }

            ImportTask task = taskOpt.get();
            final String normalizedTableName = task.getTargetTable().toLowerCase().trim();
            final String connectionId = task.getConnectionId();
            importLog.append("Task Details: file=").append(task.getFileName())
                    .append(", table=").append(task.getTargetProject()).append(".").append(normalizedTableName)
                    .append(", mode=").append(task.getImportMode()).append("\n");
            
            // 更新任务状态
            importTaskRepository.updateProgress(taskId, 5, "importing");
            importLog.append("Status: Starting import...\n");
            
            // Get ODPS client (used for both DDL and data upload)
            Odps odps = null;
            // A missing connection id is thrown into the outer catch, which marks the task failed
            // with this message.
            if (connectionId == null || connectionId.isEmpty()) {
                throw new RuntimeException("Connection ID is required for import task");
            }
            try {
                odps = connectionService.getClient(connectionId);
                importLog.append("Using connection from task: ").append(connectionId).append("\n");
            } catch (Exception e) {
                importLog.append("Failed to get client for ").append(connectionId).append(": ").append(e.getMessage()).append("\n");
                throw new RuntimeException("Connection not available: " + e.getMessage(), e);
            }
            
            // 对于 new_table 模式，先执行 DDL（如果表不存在）
            if ("new_table".equals(task.getImportMode()) && task.getDdl() != null && !task.getDdl().trim().isEmpty()) {
                // Check if table already exists before executing DDL
                if (tableValidator.checkTableExists(task.getTargetProject(), normalizedTableName, connectionId)) {
                    // The table may have appeared since createImportTask checked. In that case the
                    // job imports into it without running the DDL.
                    importLog.append("WARNING: Table already exists, skipping DDL execution\n");
                } else {
                    importLog.append("Executing DDL...\n");
                    importTaskRepository.updateProgress(taskId, 15, "creating_table");
                    
                    // Submit DDL
                    Map<String, String> hints = new java.util.HashMap<>();
                    // Session hint passed along with the DDL submission to enable the MaxCompute
                    // 2.0 type system for this statement.
                    hints.put("odps.sql.type.system.odps2", "true");
                    
                    String instanceId = queryService.submitSQL(odps, task.getDdl(), task.getTargetProject(), hints);
                    importLog.append("DDL submitted, instanceId: ").append(instanceId).append("\n");
                    
                    // Wait for DDL to complete
                    importLog.append("Waiting for DDL to complete...\n");
                    // Blocks this worker thread until the DDL instance finishes; a failed instance
                    // throws into the outer catch. The existence check afterwards confirms the
                    // table is visible before any data is sent.
                    queryService.getInstance(odps, instanceId).waitForSuccess();
                    
                    // Verify table was created
                    if (!tableValidator.checkTableExists(task.getTargetProject(), normalizedTableName, connectionId)) {
                        throw new RuntimeException("Table creation failed or timed out");
                    }
                    importLog.append("DDL completed successfully\n");
                }
            }
            
            // Upload data using TableImporter with retry mechanism
            importLog.append("Starting data upload...\n");
            // Progress checkpoints written here are fixed: 5 at start, 15 while creating the
            // table, 30 before upload. Nothing further is written by this method until the final
            // status.
            importTaskRepository.updateProgress(taskId, 30, "uploading");
            
            boolean uploadSuccess = false;
            String lastError = null;
            int maxRetries = 3;
            
            // Only the upload is retried, up to three attempts with a 3-second pause between them;
            // the DDL above runs once. Each attempt calls uploadDataToTable with the same task and
            // the same log.
            for (int retry = 1; retry <= maxRetries; retry++) {
                importLog.append("Upload attempt ").append(retry).append(" of ").append(maxRetries).append("\n");
                try {
                    tableImporter.uploadDataToTable(odps, task, taskId, importLog);
                    uploadSuccess = true;
                    importLog.append("Data uploaded successfully on attempt ").append(retry).append("\n");
                    break;
                } catch (Exception e) {
                    lastError = e.getMessage();
                    importLog.append("Upload attempt ").append(retry).append(" failed: ").append(e.getMessage()).append("\n");
                    if (retry < maxRetries) {
                        importLog.append("Retrying in 3 seconds...\n");
                        // An interrupt during this sleep leaves the loop through the outer catch
                        // and marks the task failed.
                        Thread.sleep(3000);
                    }
                }
            }
            
            if (uploadSuccess) {
                importLog.append("=== Import Task Completed Successfully ===\n");
                // The error message is cleared on success; on failure it is set to the last
                // attempt's message.
                importTaskRepository.updateStatus(taskId, "completed", System.currentTimeMillis(), null);
            } else {
                importLog.append("=== Import Task Failed after ").append(maxRetries).append(" attempts ===\n");
                importLog.append("Final error: ").append(lastError).append("\n");
                importTaskRepository.updateStatus(taskId, "failed", System.currentTimeMillis(), lastError);
            }
            
        } catch (Exception e) {
            // Any earlier failure lands here and records its message: a missing connection, a DDL
            // error or an interrupted pause. The log is still saved afterwards.
            importLog.append("=== Import Task Failed ===\n");
            importLog.append("Error: ").append(e.getMessage()).append("\n");
            
            importTaskRepository.updateStatus(taskId, "failed", 
                System.currentTimeMillis(), e.getMessage());
        }
        
        // 更新任务日志
        importTaskRepository.updateLog(taskId, importLog.toString());
        // The full log is also written to the application log at info level, for failed runs as
        // well.
        log.info(importLog.toString());
    }
    
    // Execute Blob import task asynchronously
    private void executeBlobImportTask(String taskId) {
        // Follows the same steps as executeImportTask up to the upload, but without retries. All
        // stored files go to TableImporter in one batch call, and a partial failure still ends as
        // completed.
        StringBuilder importLog = new StringBuilder();
        importLog.append("=== Import Task Started: ").append(taskId).append(" ===\n");
        
        try {
            // Get task from database
            Optional<ImportTask> taskOpt = importTaskRepository.findById(taskId);
            if (taskOpt.isEmpty()) {
                importLog.append("ERROR: Task not found\n");
                log.info(importLog.toString());
                return;
            }

            ImportTask task = taskOpt.get();
            final String normalizedTableName = task.getTargetTable().toLowerCase().trim();
            final String connectionId = task.getConnectionId();
            importLog.append("Task Details: file=").append(task.getFileName())
                    .append(", table=").append(task.getTargetProject()).append(".").append(normalizedTableName)
                    .append(", mode=").append(task.getImportMode()).append("\n");
            
            importTaskRepository.updateProgress(taskId, 5, "importing");
            importLog.append("Status: Starting import...\n");
            
            // Get ODPS client
            Odps odps = null;
            if (connectionId == null || connectionId.isEmpty()) {
                throw new RuntimeException("Connection ID is required for import task");
            }
            try {
                odps = connectionService.getClient(connectionId);
                importLog.append("Using connection from task: ").append(connectionId).append("\n");
            } catch (Exception e) {
                importLog.append("Failed to get client for ").append(connectionId).append(": ").append(e.getMessage()).append("\n");
                throw new RuntimeException("Connection not available: " + e.getMessage(), e);
            }
            
            // Execute DDL if creating new table
            if ("new_table".equals(task.getImportMode()) && task.getDdl() != null && !task.getDdl().trim().isEmpty()) {
                if (tableValidator.checkTableExists(task.getTargetProject(), normalizedTableName, connectionId)) {
                    importLog.append("WARNING: Table already exists, skipping DDL execution\n");
                } else {
                    importLog.append("Executing DDL...\n");
                    importTaskRepository.updateProgress(taskId, 15, "creating_table");
                    
                    Map<String, String> hints = new java.util.HashMap<>();
                    hints.put("odps.sql.type.system.odps2", "true");
                    
                    String instanceId = queryService.submitSQL(odps, task.getDdl(), task.getTargetProject(), hints);
                    importLog.append("DDL submitted, instanceId: ").append(instanceId).append("\n");
                    
                    importLog.append("Waiting for DDL to complete...\n");
                    queryService.getInstance(odps, instanceId).waitForSuccess();
                    
                    if (!tableValidator.checkTableExists(task.getTargetProject(), normalizedTableName, connectionId)) {
                        throw new RuntimeException("Table creation failed or timed out");
                    }
                    importLog.append("DDL completed successfully\n");
                }
            }
            
            importLog.append("Starting data upload...\n");
            importTaskRepository.updateProgress(taskId, 30, "uploading");
            
            // 准备批量上传数据
            String[] fileIds = task.getFilePath().split(",");
            // Missing or unreadable mapping JSON yields the default contentColumn=content mapping.
            Map<String, String> blobMapping = parseBlobMapping(task.getPartitionInfo());
            
            // 收集所有文件信息
            List<TableImporter.BlobFileInfo> blobFiles = new ArrayList<>();
            for (String fileId : fileIds) {
                // Ids are trimmed and confined to the temporary directory again. An id that leaves
                // it throws and fails the whole task, while an id whose file is gone is only
                // logged and skipped.
                Path filePath = resolveTempFile(fileId.trim());
                if (!Files.exists(filePath)) {
                    importLog.append("Warning: file not exists:" ).append(fileId).append("\n");
                    continue;
                }
                
                // 读取原始文件名
                Path metaPath = resolveTempFile(fileId.trim() + ".meta");
                // The sidecar name sets the MIME type, so it matches what uploadBlobFiles
                // reported. Without a sidecar the name is "unknown" and the type is generic
                // binary.
                String originalName = Files.exists(metaPath) 
                    ? new String(Files.readAllBytes(metaPath), StandardCharsets.UTF_8) 
                    : "unknown";
                
                String mimeType = detectMimeType(originalName);
                // The size is measured from the stored file here, not taken from the task's
                // fileSize.
                long fileSize = Files.size(filePath);
                
                blobFiles.add(new TableImporter.BlobFileInfo(filePath, originalName, mimeType, fileSize));
            }
            
            if (blobFiles.isEmpty()) {
                // Thrown when every listed file is missing, so the task is marked failed without
                // calling the uploader.
                throw new RuntimeException("没有有效的文件可以导入");
            }
            
            importLog.append("准备批量导入 ").append(blobFiles.size()).append(" 个文件（共享 Session）").append("\n");
            
            // 批量上传所有文件
            final int totalFiles = blobFiles.size();
            // One call uploads every file. It passes task.getTargetTable(), which createImportTask
            // already stored lower-cased.
            TableImporter.BlobUploadResult result = tableImporter.uploadBlobBatchToTable(
                odps, 
                task.getTargetProject(), 
                task.getTargetTable(), 
                blobFiles, 
                blobMapping,
                progress -> {
                    // Maps the number of files done onto 5 to 100. With 4 files, 2 done gives 5 +
                    // (int)(2 * 95.0 / 4) = 5 + 47 = 52, and all 4 done gives 100; the status
                    // written is importing.
                    int pct = 5 + (int) (progress.intValue() * 95.0 / totalFiles);
                    importTaskRepository.updateProgress(taskId, pct, "importing");
                }
            );
            
            importLog.append("\n=== 导入完成（批量模式）===").append("\n");
            importLog.append("成功: ").append(result.getSuccessCount()).append(", 失败: ").append(result.getFailCount()).append("\n");
            
            if (!result.getFailedFiles().isEmpty()) {
                importLog.append("失败文件详情:\n");
                for (String failInfo : result.getFailedFiles()) {
                    importLog.append("  - ").append(failInfo).append("\n");
                }
            }
            
            // 更新任务状态
            String status = result.getFailCount() == 0 ? "completed" : 
                           (result.getSuccessCount() > 0 ? "completed" : "failed");
            // A task is failed only when no file succeeded. With 3 successes and 1 failure the
            // status is completed and the error text counts the one failure; with no failures the
            // error is cleared.
            String errorMessage = result.getFailCount() > 0 
                ? result.getFailCount() + " 个文件导入失败" 
                : null;
            importTaskRepository.updateStatus(taskId, status, System.currentTimeMillis(), errorMessage);
            
        } catch (Exception e) {
            // Unlike executeImportTask, this method has no retry loop, so the message of the first
            // exception becomes the task error.
            importLog.append("=== Blob 导入失败 ===").append("\n");
            importLog.append("Error: ").append(e.getMessage()).append("\n");
            
            importTaskRepository.updateStatus(taskId, "failed", 
                System.currentTimeMillis(), e.getMessage());
        }
        
        // 更新任务日志
        importTaskRepository.updateLog(taskId, importLog.toString());
        log.info(importLog.toString());
    }
    
    /**
     * 解析 Blob 字段映射
     */
    private Map<String, String> parseBlobMapping(String json) {
        // Returns the mapping stored by createImportTask. When nothing was stored, or the JSON
        // cannot be read as string-to-string pairs, it returns the single default entry
        // contentColumn=content. A parse failure leaves the fresh map empty before the default is
        // added, so no partial mapping is returned.
        Map<String, String> mapping = new HashMap<>();
        if (json == null || json.isEmpty()) {
            mapping.put("contentColumn", "content");
            return mapping;
        }
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapping = mapper.readValue(json, new TypeReference<Map<String, String>>() {});
        } catch (Exception e) {
            mapping.put("contentColumn", "content");
        }
        
        return mapping;
    }
    
}
