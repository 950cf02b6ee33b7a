/*
 * Uploads a list of temporary files as rows of a table through the Arrow write API, one row per
 * file with its bytes in the content column. writeFiles first creates every missing parent
 * directory through the adapter. It then groups files into batches of roughly 100 MiB and writes
 * each batch as one Arrow record batch through a single writer. The session is committed only
 * after all batches succeed; any failure is wrapped in a RuntimeException, and the writer, session
 * and client are closed in finally either way.
 */
package com.mivelor.server.filebrowser;

import com.aliyun.odps.Odps;
import com.aliyun.odps.credentials.StaticCredentialProvider;
import com.aliyun.odps.storage.MaxStorageClient;
import com.aliyun.odps.storage.write.TableArrowWriter;
import com.aliyun.odps.storage.write.TableWriteSession;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.table.arrow.ArrowWriter;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用 Apache Arrow 格式写入文件元数据到 FS 表
 * 	该表应包含以下字段：path, parent_path, name, entry_type, content, version, updated_at_ms, size_bytes, mime_type, created_at_ms
 */
public final class FsTableArrowWriter {

	private static final Logger log = LoggerFactory.getLogger(FsTableArrowWriter.class);

	/**
	 * Soft cap on the summed file sizes of one batch: 100 * 1024 * 1024 = 104,857,600 bytes;
	 * splitIntoBatches can exceed it when a single file is larger.
	 */
	private static final long BATCH_SIZE_BYTES = 100 * 1024 * 1024;

	private FsTableArrowWriter() {
	}

	/**
	 * 使用 Arrow API 批量写入文件到 FS 表（主方法）
	 *
	 * @param connectionService    连接服务
	 * @param queryService         查询服务
	 * @param connectionId         连接ID
	 * @param project              项目名
	 * @param rootId               表名
	 * @param parentPath           父路径
	 * @param files                文件列表
     * @param adapter              FS 数据源适配器
	 * @param progressCallback  	进度回调
	 * @return 写入的文件路径列表
	 */
	public static List<String> writeFiles(
		ConnectionService connectionService,
		QueryService queryService,
		String connectionId,
		String project,
		String rootId,
		String parentPath,
		List<FileSourceAdapter.UploadFileInfo> files,
        FsTableSourceAdapter adapter,
		IntConsumer progressCallback
	) {
		List<String> writtenPaths = new ArrayList<>();
		// Null or empty input returns an empty list before any client or session is opened.
		if (files == null || files.isEmpty()) {
			return writtenPaths;
		}

		Odps odps = connectionService.getClient(connectionId);
		Set<String> createdDirs = new HashSet<>();
		// Directories are ensured for all files before any row is written; createdDirs is shared
		// across files so each directory is requested at most once per call.
		for (var uploadFile : files) {
			String normalizedRelativePath = FileNameValidator.validateRelativePath(uploadFile.getRelativePath());
			ensureDirectories(adapter, connectionId, project, rootId, parentPath, normalizedRelativePath, createdDirs);
		}

		List<List<FileSourceAdapter.UploadFileInfo>> batches = splitIntoBatches(files);
		log.info("writeFiles: project={}, rootId={}, parentPath={}, files={}, batches={}",
			project, rootId, parentPath, files.size(), batches.size());

		MaxStorageClient client = null;
		TableWriteSession session = null;
		ArrowWriter writer = null;
		try {
			// The table named rootId is addressed in the project's "default" schema.
			TableIdentifier tableId = TableIdentifier.of(project, "default", rootId);
			client = MaxStorageClient.builder()
				.endpoint(odps.getEndpoint())
				.tunnelEndpoint(odps.getTunnelEndpoint())
				.credentialsProvider(new StaticCredentialProvider(odps.getAccount().getCredentials()))
				.project(project)
				.build();
			session = client.createTableWriteSessionBuilder(tableId).build();
			writer = session.createWriterBuilder("stream-1", 1).withBatchBlobUploadEnabled(true).build();
			// The same writer object is used in two roles: as TableArrowWriter to build the vector
			// root, and as ArrowWriter to send batches.
			TableArrowWriter arrowWriter = (TableArrowWriter) writer;

			int processedCount = 0;
			for (List<FileSourceAdapter.UploadFileInfo> batch : batches) {
				List<String> batchPaths = writeBatch(arrowWriter, writer, rootId, parentPath, batch);
				writtenPaths.addAll(batchPaths);
				// processedCount counts rows actually written, so files skipped for read errors
				// are neither reported to progressCallback nor present in the returned list.
				processedCount += batchPaths.size();

				if (progressCallback != null) {
					progressCallback.accept(processedCount);
				}
				log.debug("Batch progress: {}/{} files", processedCount, files.size());
			}

			// The writer is closed and nulled before commit so closeQuietly does not close it a
			// second time; commit runs only after every batch was written.
			writer.close();
			writer = null;
			session.commit();
			log.info("writeFiles completed: rootId={}, total={}", rootId, writtenPaths.size());
			return writtenPaths;
		} catch (Exception e) {
			log.error("Arrow API file write failed: rootId={}", rootId, e);
			// Checked and unchecked failures alike leave the session uncommitted and reach callers
			// as one RuntimeException carrying the cause.
			throw new RuntimeException("文件写入失败: " + e.getMessage(), e);
		} finally {
			closeQuietly(writer, session, client);
		}
	}

	/**
	 * 写入一批文件
	 * 
	 * @param arrowWriter	Arrow 写入器
	 * @param writer		Arrow 流写入器
	 * @param rootId		挂载根ID
	 * @param parentPath	父路径
	 * @param batch			批量文件
	 * @return				写入的文件路径列表
	 */
	private static List<String> writeBatch(
		TableArrowWriter arrowWriter,
		ArrowWriter writer,
		String rootId,
		String parentPath,
		List<FileSourceAdapter.UploadFileInfo> batch
	) throws Exception {
		// dataList and validFiles are appended together only after a successful read, so index i
		// in both refers to the same file; all bytes of the batch are held in memory at once.
		List<byte[]> dataList = new ArrayList<>();
		List<FileSourceAdapter.UploadFileInfo> validFiles = new ArrayList<>();
		for (var uploadFile : batch) {
			try {
				byte[] data = Files.readAllBytes(uploadFile.getTempFilePath());
				dataList.add(data);
				validFiles.add(uploadFile);
			} catch (Exception e) {
				log.warn("Failed to read file {}: {}", uploadFile.getOriginalName(), e.getMessage());
			}
		}
		List<String> writtenPaths = new ArrayList<>();
		// If every file in the batch failed to read, no Arrow batch is sent at all.
		if (validFiles.isEmpty()) {
			return writtenPaths;
		}

		// One timestamp is taken per batch and used for both updated_at_ms and created_at_ms of
		// every row in it.
		long now = System.currentTimeMillis();
		try (VectorSchemaRoot root = arrowWriter.createVectorSchemaRoot()) {
			root.allocateNew();

			// Vectors are looked up by column name and cast, so the table's Arrow schema must
			// contain these columns with these vector types or the cast fails.
			VarCharVector pathVec = (VarCharVector) root.getVector("path");
			VarCharVector parentPathVec = (VarCharVector) root.getVector("parent_path");
			VarCharVector nameVec = (VarCharVector) root.getVector("name");
			VarCharVector entryTypeVec = (VarCharVector) root.getVector("entry_type");
			BigIntVector versionVec = (BigIntVector) root.getVector("version");
			BigIntVector updatedAtVec = (BigIntVector) root.getVector("updated_at_ms");
			VarBinaryVector contentVec = (VarBinaryVector) root.getVector("content");
			BigIntVector sizeBytesVec = (BigIntVector) root.getVector("size_bytes");
			VarCharVector mimeTypeVec = (VarCharVector) root.getVector("mime_type");
			BigIntVector createdAtVec = (BigIntVector) root.getVector("created_at_ms");

			for (int i = 0; i < validFiles.size(); i++) {
				var uploadFile = validFiles.get(i);
				String normalizedRelativePath = FileNameValidator.validateRelativePath(uploadFile.getRelativePath());
				// fullPath is stored in the path column and returned; the parent_path and name
				// columns are derived from it rather than from the upload's original name.
				String fullPath = buildFullPath(parentPath, normalizedRelativePath);
				String fileParentPath = FileNameValidator.extractParentPath(fullPath);
				String fileName = FileNameValidator.extractName(fullPath);

				pathVec.setSafe(i, fullPath.getBytes(StandardCharsets.UTF_8));
				parentPathVec.setSafe(i, fileParentPath.getBytes(StandardCharsets.UTF_8));
				nameVec.setSafe(i, fileName.getBytes(StandardCharsets.UTF_8));
				entryTypeVec.setSafe(i, "file".getBytes(StandardCharsets.UTF_8));
				// Every uploaded row starts at version 1 with entry_type file.
				versionVec.setSafe(i, 1L);
				updatedAtVec.setSafe(i, now);
				contentVec.setSafe(i, dataList.get(i));
				sizeBytesVec.setSafe(i, uploadFile.getFileSize());
				// A null MIME type leaves that cell unset, so the row holds a null mime_type.
				if (uploadFile.getMimeType() != null) {
					mimeTypeVec.setSafe(i, uploadFile.getMimeType().getBytes(StandardCharsets.UTF_8));
				}
				createdAtVec.setSafe(i, now);
				writtenPaths.add(fullPath);
			}

			// The row count must be set after filling the vectors; setSafe grows buffers but does
			// not fix how many rows writeBatch sends.
			root.setRowCount(validFiles.size());
			writer.writeBatch(root);
			log.debug("Arrow batch written: {} files for {}", validFiles.size(), rootId);
		}

		return writtenPaths;
	}

	/**
	 * 确保所有父目录已创建
	 * 
	 * @param adapter			FS 数据源适配器
	 * @param connectionId		连接ID
	 * @param project			项目名
	 * @param rootId			挂载根ID
	 * @param parentPath		父路径
	 * @param relativePath		相对路径
	 * @param createdDirs		已创建的目录集合
	 */
	private static void ensureDirectories(
        FsTableSourceAdapter adapter,
		String connectionId,
		String project,
		String rootId,
		String parentPath,
		String relativePath,
		Set<String> createdDirs
	) {
		// A bare file name needs no directories.
		if (!relativePath.contains("/")) {
			return;
		}
		// Every segment but the last is a directory: for parentPath docs and relativePath
		// a/b/c.txt the loop ensures docs/a then docs/a/b; with an empty or null parentPath it
		// ensures a then a/b.
		String[] segments = relativePath.split("/");
		StringBuilder current = new StringBuilder(parentPath != null ? parentPath : "");
		for (int i = 0; i < segments.length - 1; i++) {
			// The separator is skipped while current is empty so built paths never start with a
			// slash.
			if (!current.isEmpty()) {
				current.append("/");
			}
			current.append(segments[i]);
			String dirPath = current.toString();
			if (!createdDirs.contains(dirPath)) {
				try {
					adapter.createDirectory(connectionId, project, rootId, dirPath);
				} catch (RuntimeException e) {
					// Only an already-exists error is tolerated; any other creation failure
					// propagates and aborts the whole upload before rows are written.
					if (!e.getMessage().contains("路径已存在")) {
						throw e;
					}
					// 目录已存在，检查是否是同名文件
					FileBrowserEntry existing = adapter.getEntry(connectionId, project, rootId, dirPath);
					if (!"directory".equals(existing.getEntryType())) {
						throw new RuntimeException("上传目标路径下存在同名文件，无法创建目录: " + dirPath);
					}
				}
				// Recorded whether created or found, so later files with the same prefix skip the
				// remote call.
				createdDirs.add(dirPath);
			}
		}
	}

	/**
	 * 构建完整路径
	 * 
	 * @param parentPath	父路径
	 * @param relativePath	相对路径
	 * @return				完整路径
	 */
	static String buildFullPath(String parentPath, String relativePath) {
		String normalizedRelativePath = FileNameValidator.validateRelativePath(relativePath);
		// docs with a/b.txt gives docs/a/b.txt; a null or empty parent yields the relative path
		// alone.
		if (parentPath == null || parentPath.isEmpty()) {
			return normalizedRelativePath;
		}
		return parentPath + "/" + normalizedRelativePath;
	}

	/**
	 * 将文件列表分批
	 * 
	 * @param files		文件列表
	 * @return			分批后的文件列表
	 */
	private static List<List<FileSourceAdapter.UploadFileInfo>> splitIntoBatches(
		List<FileSourceAdapter.UploadFileInfo> files
	) {
		List<List<FileSourceAdapter.UploadFileInfo>> batches = new ArrayList<>();
		List<FileSourceAdapter.UploadFileInfo> current = new ArrayList<>();
		long currentSize = 0;
		for (var f : files) {
			// A file that alone exceeds the cap still forms its own batch, because a split needs
			// current to be non-empty: sizes 60, 50 and 30 MiB give batches [60] and [50, 30].
			if (!current.isEmpty() && currentSize + f.getFileSize() > BATCH_SIZE_BYTES) {
				batches.add(current);
				current = new ArrayList<>();
				currentSize = 0;
			}
			current.add(f);
			currentSize += f.getFileSize();
		}
		if (!current.isEmpty()) {
			batches.add(current);
		}
		return batches;
	}

	/**
	 * 安全关闭资源
	 * 
	 * @param writer	Arrow 写入器
	 * @param session	表写入会话
	 * @param client	MaxStorage 客户端
	 */
	private static void closeQuietly(ArrowWriter writer, TableWriteSession session, MaxStorageClient client) {
		// Each resource is closed in its own try, in writer, session, client order, so a failure
		// closing one is logged and the rest still close.
		if (writer != null) {
			try {
				writer.close();
			} catch (Exception e) {
				log.warn("close writer", e);
			}
		}
		if (session != null) {
			try {
				session.close();
			} catch (Exception e) {
				log.warn("close session", e);
			}
		}
		if (client != null) {
			try {
				client.close();
			} catch (Exception e) {
				log.warn("close client", e);
			}
		}
	}
}
