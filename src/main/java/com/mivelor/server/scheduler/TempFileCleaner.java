/*
 * Deletes expired upload files from the import service's temp directory once a day at 03:00.
 * cleanTempFiles walks only the top level of that directory and skips subdirectories and .meta
 * sidecars. It asks shouldDeleteFile about each remaining file, and a deleted file takes its name
 * + ".meta" sidecar with it. shouldDeleteFile weighs the file's last-modified age against the
 * status of the task the import service links to the file name. Files of running tasks are kept,
 * completed ones go after 24 hours, failed ones after 168, and files with no task after 24.
 */
package com.mivelor.server.scheduler;

import com.mivelor.server.service.ImportService;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 临时文件清理定时任务
 * 定期清理 temp 目录下的过期文件
 */
@Component
public class TempFileCleaner {

    private static final Logger log = LoggerFactory.getLogger(TempFileCleaner.class);
    
    // 文件保留时间（小时）
    private static final long MAX_FILE_AGE_HOURS = 24;
    
    // 失败任务的文件保留时间（小时）
    private static final long MAX_FAILED_FILE_AGE_HOURS = 168; // 7天
    
    /**
     * Supplies the temp directory path and the file-to-task lookups used when deciding deletions.
     */
    private final ImportService importService;

    public TempFileCleaner(ImportService importService) {
        this.importService = importService;
    }

    /**
     * 定时清理临时文件
     * 每天凌晨 3 点执行
     */
    @Scheduled(cron = "0 0 3 * * *")
    public void cleanTempFiles() {
        log.info("Starting temp file cleanup...");
        
        try {
            Path tempDir = Paths.get(importService.getTempStorageDir());
            
            // A missing directory is treated as a normal case and logged at info, not error.
            if (!Files.exists(tempDir)) {
                log.info("Temp directory does not exist: {}", tempDir);
                return;
            }

            long deletedCount = 0;
            long totalSize = 0;

            // Non-recursive, so files inside subdirectories are never examined; try-with-resources
            // closes the stream even if a deletion throws.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(tempDir)) {
                for (Path file : stream) {
                    if (Files.isDirectory(file)) {
                        continue;
                    }
                    
                    // 跳过 .meta 文件（依附于其他文件的元数据）
                    if (file.toString().endsWith(".meta")) {
                        continue;
                    }

                    // Sidecars are never judged on their own; they are only removed together with
                    // their owning file below.
                    boolean shouldDelete = shouldDeleteFile(file);
                    
                    if (shouldDelete) {
                        // Size is read before deleting because it can't be read afterwards; an
                        // IOException here or in the deletes ends the whole run through the outer
                        // catch, and later files wait for the next day.
                        long fileSize = Files.size(file);
                        Files.deleteIfExists(file);
                        
                        // 同时删除对应的 .meta 文件
                        Path metaFile = Paths.get(file.toString() + ".meta");
                        // For file "abc" the sidecar is "abc.meta"; deleteIfExists tolerates files
                        // that have none.
                        Files.deleteIfExists(metaFile);
                        
                        deletedCount++;
                        totalSize += fileSize;
                        
                        log.info("Deleted temp file: {} ({} bytes)", 
                            file.getFileName(), fileSize);
                    }
                }
            }

            // Integer division, so a total under 1 MB is reported as 0, e.g. 900000 bytes → 0 MB.
            log.info("Temp file cleanup completed. Deleted {} files, total size: {} MB", 
                deletedCount, totalSize / 1024 / 1024);

        } catch (IOException e) {
            log.error("Failed to clean temp files", e);
        }
    }

    /**
     * 判断文件是否应该被删除
     */
    private boolean shouldDeleteFile(Path file) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
            Instant lastModified = attrs.lastModifiedTime().toInstant();
            Instant now = Instant.now();
            
            // HOURS.between truncates, so a file 24h59m old has age 24 and needs 25 full hours to
            // pass the 24-hour limit.
            long ageHours = ChronoUnit.HOURS.between(lastModified, now);
            
            // 获取关联的任务ID（文件名为上传文件ID，取使用该文件的最新任务）
            String taskId = importService.findTaskIdByFileId(file.getFileName().toString());
            
            // 检查任务状态，只有已完成/失败的任务文件才可删除
            boolean isAssociatedWithTask = importService.isTaskExists(taskId);
            
            // Only an existing task decides by status; otherwise the default 24-hour rule at the
            // end applies.
            if (isAssociatedWithTask) {
                // Any status other than completed or failed, including null, counts as in progress
                // and keeps the file.
                String taskStatus = importService.getTaskStatus(taskId);
                if ("completed".equals(taskStatus) || "failed".equals(taskStatus)) {
                    // 任务已完成或失败，按状态选择保留时间
                    long maxAge = "completed".equals(taskStatus) 
                        ? MAX_FILE_AGE_HOURS 
                        : MAX_FAILED_FILE_AGE_HOURS;
                    // Strictly greater, so completed-task files go at 25 full hours and
                    // failed-task files at 169.
                    return ageHours > maxAge;
                }
                // 任务进行中，不删除
                return false;
            }
            
            // 没有关联任务的文件，按默认保留时间清理
            return ageHours > MAX_FILE_AGE_HOURS;
            
        } catch (IOException e) {
            log.warn("Failed to check file attributes: {}", file, e);
            // When attributes can't be read the file is kept, so one unreadable file doesn't stop
            // the sweep.
            return false;
        }
    }
}
