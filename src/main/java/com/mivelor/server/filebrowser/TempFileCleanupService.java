/*
 * Creates upload temp files under a fixed folder in the JVM temp directory, and deletes regular
 * files there whose last-modified time is over an hour old, once at startup and then hourly.
 */
package com.mivelor.server.filebrowser;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TempFileCleanupService {

	private static final Logger log = LoggerFactory.getLogger(TempFileCleanupService.class);

	private static final String TEMP_STORAGE_DIR = System.getProperty("java.io.tmpdir") + "/maxquery-filebrowser/";
	private static final int EXPIRATION_HOURS = 1;

	@PostConstruct
	public void cleanupOnStartup() {
		log.info("Performing startup cleanup of temp files in: {}", TEMP_STORAGE_DIR);

		cleanupExpiredFiles();
	}

	/**
	 * fixedRate 60 * 60 * 1000 = 3,600,000 ms, one run per hour measured between start times.
	 */
	@Scheduled(fixedRate = 60 * 60 * 1000)
	public void scheduledCleanup() {
		log.debug("Performing scheduled cleanup of temp files in: {}", TEMP_STORAGE_DIR);

		cleanupExpiredFiles();
	}

	private void cleanupExpiredFiles() {
		Path dir = Paths.get(TEMP_STORAGE_DIR);
		// Returns quietly when the folder does not exist yet.
		if (!Files.exists(dir)) {
			return;
		}

		Instant cutoff = Instant.now().minus(EXPIRATION_HOURS, ChronoUnit.HOURS);

		int deletedCount = 0;
		int errorCount = 0;

		// The listing stream is closed by try-with-resources; a listing failure is logged and the
		// run ends with zero deletions counted.
		try (Stream<Path> files = Files.list(dir)) {
			deletedCount = (int) files
				.filter(Files::isRegularFile)
				.filter(path -> {
					try {
						long lastModified = Files.getLastModifiedTime(path).toMillis();
						return Instant.ofEpochMilli(lastModified).isBefore(cutoff);
					} catch (Exception e) {
						log.warn("Failed to get last modified time for: {}", path, e);
						return false;
					}
				})
				.mapToInt(path -> {
					try {
						Files.delete(path);
						log.debug("Deleted expired temp file: {}", path);
						return 1;
					} catch (Exception e) {
						log.warn("Failed to delete temp file: {}", path, e);
						return 0;
					}
				})
				.sum();
		} catch (Exception e) {
			log.error("Failed to list temp directory: {}", dir, e);
		}

		if (deletedCount > 0 || errorCount > 0) {
			log.info("Temp file cleanup completed: {} deleted", deletedCount);
		}
	}

	public static Path createTempFile(String fileId) {
		try {
			Path dir = Paths.get(TEMP_STORAGE_DIR);
			Files.createDirectories(dir);
			Path tempPath = dir.resolve(fileId);
			// createFile fails if fileId already names a file, which surfaces as the
			// RuntimeException below; createDirectories makes the folder on first use.
			Files.createFile(tempPath);
			// deleteOnExit removes the file at normal JVM shutdown, in addition to the hourly
			// sweep.
			tempPath.toFile().deleteOnExit();
			log.debug("Created temp file: {}", tempPath);
			return tempPath;
		} catch (Exception e) {
			log.error("Failed to create temp file: {}", fileId, e);
			throw new RuntimeException("Failed to create temp file: " + fileId, e);
		}
	}

	public static String getTempStorageDir() {
		return TEMP_STORAGE_DIR;
	}
}
