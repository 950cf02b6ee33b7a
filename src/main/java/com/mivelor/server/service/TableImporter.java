/*
 * Loads uploaded files into ODPS tables along two routes: parsed tabular files go through a Tunnel
 * upload session, and binary files go in as blob rows through Storage API write sessions. For
 * tabular data, uploadDataToTable checks the task's temp file and hands off to a partitioned or
 * non-partitioned upload. Either upload parses rows with FileParser, converts each cell by its
 * column type, writes records in blocks of 2000, commits every block, and reports progress through
 * the repository and the caller's StringBuilder log. The blob methods write one file, or many
 * files grouped into size-capped Arrow batches, into columns named by a caller-supplied mapping.
 * No state is kept between calls apart from the injected collaborators.
 */
package com.mivelor.server.service;

import com.aliyun.odps.Odps;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.mivelor.server.entity.ImportTask;
import com.mivelor.server.repository.ImportTaskRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TableImporter {

    /**
     * Only the blob methods and closeRecordWriterQuietly log here; the tabular upload paths report
     * into the caller's importLog instead.
     */
    private static final Logger log = LoggerFactory.getLogger(TableImporter.class);

    /**
     * Turns the temp file into a list of rows of cell objects, chosen by the task's file type; the
     * first row is treated as a header by both upload paths.
     */
    private final FileParser fileParser;
    /**
     * Receives progress and status updates keyed by taskId while a tabular upload runs and once it
     * completes.
     */
    private final ImportTaskRepository importTaskRepository;

    public TableImporter(FileParser fileParser, ImportTaskRepository importTaskRepository) {
        this.fileParser = fileParser;
        this.importTaskRepository = importTaskRepository;
    }

    /**
     * Order matters because parseDateTime stops at the first formatter that accepts the value.
     * Each pattern is parsed as a LocalDateTime (a date-only one at the start of the day) and then
     * placed in the system default zone.
     */
    private static final DateTimeFormatter[] DATE_FORMATTERS = {
            DateTimeFormatter.ISO_LOCAL_DATE_TIME,
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"),
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd"),
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH)
    };

    /**
     * Tries one parse strategy after another and returns the first success, so a value is read by
     * the earliest strategy that accepts it. Every strategy that yields local fields places them
     * in the system default zone. If nothing matches, it throws DateTimeParseException, which the
     * DATETIME branch catches and turns into a null field.
     */
    private ZonedDateTime parseDateTime(String value) {
        try {
            // Accepts only the UTC instant form ending in Z; the instant is then shown in the
            // system default zone, which leaves the moment itself unchanged.
            Instant instant = Instant.parse(value);
            return ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
        } catch (DateTimeParseException e) {
        }

        try {
            // Covers ISO text with an explicit offset such as +08:00; the resulting zone is that
            // offset, and the caller only uses the instant.
            return ZonedDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
        }

        // DATE_FORMATTERS is walked in order. A pattern must consume the whole string, so text
        // with milliseconds fails the plain seconds pattern and is caught by the .SSS one right
        // after it.
        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                // Date-only patterns yield a LocalDate, taken as the start of that day.
                TemporalAccessor parsed = formatter.parseBest(value, LocalDateTime::from, LocalDate::from);
                LocalDateTime dt = parsed instanceof LocalDate d ? d.atStartOfDay() : (LocalDateTime) parsed;
                return dt.atZone(ZoneId.systemDefault());
            } catch (DateTimeParseException e) {
            }
        }

        try {
            // Swapping a space for T lets ISO parsing accept "date time" text whose fraction has a
            // digit count other than the fixed .SSS pattern, for example one or six digits.
            LocalDateTime dt = LocalDateTime.parse(value.replace(" ", "T"));
            return dt.atZone(ZoneId.systemDefault());
        } catch (DateTimeParseException e) {
        }

        try {
            // Last resort before failing, using the JDK's English medium date-time style.
            // Exception is caught broadly because DateFormat.parse throws the checked
            // ParseException, not DateTimeParseException.
            Date date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.ENGLISH).parse(value);
            return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        } catch (Exception e) {
        }

        // The index 0 marks the whole input as unparsed.
        throw new DateTimeParseException("Unable to parse date: " + value, value, 0);
    }

    /**
     * Entry point for tabular imports. Before any session is opened it fails with a
     * RuntimeException when the task has no file path or the file is missing, and it records the
     * file size in importLog. The chosen upload method reads the path from the task again.
     */
    public void uploadDataToTable(Odps odps, ImportTask task, String taskId, StringBuilder importLog) throws Exception {
        String tempFilePath = task.getFilePath();
        
        // An empty path is rejected here too, because Paths.get("") would resolve to the working
        // directory rather than fail.
        if (tempFilePath == null || tempFilePath.isEmpty()) {
            throw new RuntimeException("File path not found in task");
        }
        
        importLog.append("Looking for temp file: ").append(tempFilePath).append("\n");
        Path filePath = Paths.get(tempFilePath);
        if (!Files.exists(filePath)) {
            throw new RuntimeException("Temp file not found: " + tempFilePath);
        }
        importLog.append("Temp file found, size: ").append(Files.size(filePath)).append(" bytes\n");

        // A task counts as partitioned when it carries any non-blank partition text; the table
        // itself is not inspected.
        boolean isPartitioned = isTablePartitioned(task);
        importLog.append("Table partitioned: ").append(isPartitioned).append("\n");

        if (isPartitioned) {
            uploadToPartitionedTable(odps, task, taskId, importLog);
        } else {
            uploadToNonPartitionedTable(odps, task, taskId, importLog);
        }
    }

    /**
     * Returns true only for non-null partition text that is not blank once trimmed. Any exception
     * from the getter is treated as not partitioned.
     */
    private boolean isTablePartitioned(ImportTask task) {
        try {
            return task.getPartitionInfo() != null && !task.getPartitionInfo().trim().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens a Tunnel upload session on the whole table and takes the column names and OdpsType
     * names from the session schema. It parses the file, drops the header row, and maps cells to
     * columns by position, so cell i goes to column i whatever the header says. Records go into
     * numbered blocks of 2000, and every block id is committed together at the end.
     */
    private void uploadToNonPartitionedTable(Odps odps, ImportTask task, String taskId, StringBuilder importLog) throws Exception {
        importLog.append("Starting upload to non-partitioned table...\n");
        
        String tempFilePath = task.getFilePath();
        Path filePath = Paths.get(tempFilePath);
        
        String projectName = task.getTargetProject();
        String tableName = task.getTargetTable();
        importLog.append("Project: ").append(projectName).append(", Table: ").append(tableName).append("\n");

        try {
            TableTunnel tunnel = new TableTunnel(odps);
            // The session's schema, not the file header, decides how many columns are filled and
            // how each cell is converted.
            TableTunnel.UploadSession uploadSession = tunnel.createUploadSession(projectName, tableName);
            importLog.append("Upload session created: ").append(uploadSession.getId()).append("\n");

            TableSchema schema = uploadSession.getSchema();
            List<String> columnNames = new ArrayList<>();
            List<String> columnTypes = new ArrayList<>();
            // columnNames and columnTypes are index-aligned with the schema, and the row loop
            // relies on that alignment.
            for (int i = 0; i < schema.getColumns().size(); i++) {
                columnNames.add(schema.getColumn(i).getName());
                columnTypes.add(schema.getColumn(i).getTypeInfo().getOdpsType().name());
            }
            importLog.append("Table columns: ").append(String.join(", ", columnNames)).append("\n");
            importLog.append("Table column types: ").append(String.join(", ", columnTypes)).append("\n");

            List<List<Object>> allData = fileParser.parseFileForImport(filePath, task.getFileType());
            importLog.append("Parsed ").append(allData.size()).append(" rows from file\n");
            
            // Skip the header row when there are rows after it
            List<List<Object>> dataRows = allData.size() > 1 ? allData.subList(1, allData.size()) : allData;
            
            // writer, recordCount and commitCount together track the open block: block ids run
            // 0..commitCount and the writer always belongs to block commitCount.
            RecordWriter writer = null;
            int recordCount = 0;
            int batchSize = 2000;
            int totalRows = dataRows.size();
            int commitCount = 0;
            try {
                // Block 0 is opened before the loop, so even an empty file yields one (empty)
                // block to commit.
                writer = uploadSession.openRecordWriter(0);
                
                for (List<Object> row : dataRows) {
                    com.aliyun.odps.data.Record record = uploadSession.newRecord();
                    // Extra cells beyond the table's column count are ignored, and columns past
                    // the end of a short row are left unset.
                    for (int i = 0; i < Math.min(row.size(), columnNames.size()); i++) {
                        Object objValue = row.get(i);
                        // Only a null cell or one whose trimmed text is exactly "NULL" is skipped,
                        // leaving the field unset. The check is case-sensitive, so "null" is still
                        // converted and, for a STRING column, stored as the text null.
                        if (objValue == null || "NULL".equals(String.valueOf(objValue).trim())) {
                            continue;
                        }
                        
                        String value = String.valueOf(objValue).trim();
                        String colType = columnTypes.get(i);
                        
                        // colType is the OdpsType enum name. Any type not listed here falls to
                        // the default branch and is sent as a string.
                        switch (colType) {
                            case "BIGINT":
                                try {
                                    // Text that is not a whole number in long range leaves the
                                    // field null rather than failing the row, as a bad INT,
                                    // DOUBLE, FLOAT or DATETIME cell does.
                                    record.setBigint(i, Long.parseLong(value));
                                } catch (NumberFormatException e) {
                                    record.set(i, null);
                                }
                                break;
                            case "INT":
                                try {
                                    // INT is stored as a boxed Integer through the generic set.
                                    record.set(i, Integer.parseInt(value));
                                } catch (NumberFormatException e) {
                                    record.set(i, null);
                                }
                                break;
                            case "DOUBLE":
                                try {
                                    record.setDouble(i, Double.parseDouble(value));
                                } catch (NumberFormatException e) {
                                    record.set(i, null);
                                }
                                break;
                            case "FLOAT":
                                try {
                                    record.set(i, Float.parseFloat(value));
                                } catch (NumberFormatException e) {
                                    record.set(i, null);
                                }
                                break;
                            case "BOOLEAN":
                                // Boolean.parseBoolean returns true only for "true" in any case,
                                // so any other text, "1" or "yes" included, is stored as false
                                // rather than null.
                                record.setBoolean(i, Boolean.parseBoolean(value));
                                break;
                            case "DECIMAL":
                                // DECIMAL, DATE, TINYINT and SMALLINT have no catch. Bad text
                                // throws a runtime exception that is neither a TunnelException nor
                                // an IOException, so it passes through the catches below and ends
                                // the upload before any commit.
                                record.set(i, new java.math.BigDecimal(value));
                                break;
                            case "DATE":
                                // java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d text; DATE
                                // cells are not passed through parseDateTime.
                                record.set(i, java.sql.Date.valueOf(value));
                                break;
                            case "TINYINT":
                                record.set(i, Byte.parseByte(value));
                                break;
                            case "SMALLINT":
                                record.set(i, Short.parseShort(value));
                                break;
                            case "DATETIME":
                                try {
                                    // Reuses the multi-format parser; the stored value is the
                                    // instant, so the zone the parser chose affects only text that
                                    // carried no offset.
                                    ZonedDateTime zdt = parseDateTime(value);
                                    
                                    record.setDatetime(i, Timestamp.from(zdt.toInstant()));
                                } catch (Exception e) {
                                    record.set(i, null);
                                }
                                break;
                            case "STRING":
                            default:
                                record.setString(i, value);
                                break;
                        }
                    }
                    // A record is written even when every field was skipped, so a row of all NULL
                    // cells still becomes a row of nulls.
                    writer.write(record);
                    recordCount++;
                    
                    // Every 2000th record closes the current block and opens the next. With 4500
                    // rows, blocks 0 and 1 hold 2000 each and block 2 holds 500. With exactly 4000
                    // rows, block 2 is opened after the 4000th record and stays empty.
                    if (recordCount % batchSize == 0) {
                        commitCount++;
                        closeRecordWriterQuietly(writer);
                        // Clearing the reference before reopening keeps the finally block from
                        // closing an already closed writer if openRecordWriter throws.
                        writer = null;
                        importLog.append("Batch ").append(commitCount).append(" written (").append(recordCount).append(" records)\n");
                        writer = uploadSession.openRecordWriter(commitCount);
                        // Progress runs from 30 to 90 while uploading: with 10000 rows, the first
                        // boundary at 2000 gives 30 + 12 = 42. The value cannot pass 90 because
                        // recordCount never exceeds totalRows, and the division is reached only
                        // after at least one record is written, so totalRows is never zero here.
                        int progress = 30 + (int)(recordCount * 60.0 / totalRows);
                        importTaskRepository.updateProgress(taskId, progress, "uploading");
                        importLog.append("Uploaded ").append(recordCount).append(" records (").append(progress).append("%)...\n");
                    }
                }
                
                // The last block is closed before commit; nulling the reference makes the finally
                // close a no-op on success.
                closeRecordWriterQuietly(writer);
                writer = null;
                
                importLog.append("Total records uploaded: ").append(recordCount).append("\n");
                // commitCount counts block switches, so the number of blocks is one more.
                importLog.append("Total blocks written: ").append(commitCount + 1).append("\n");
                
                List<Long> blockIds = new ArrayList<>();
                // Builds ids 0..commitCount inclusive, matching every openRecordWriter call,
                // including a trailing empty block.
                for (int i = 0; i <= commitCount; i++) {
                    blockIds.add((long)i);
                }
                importLog.append("Committing all blocks: ").append(blockIds).append("\n");
                
                // Nothing becomes visible in the table until this single commit. A failure earlier
                // leaves the session's blocks uncommitted.
                uploadSession.commit(blockIds.toArray(new Long[0]));
                importLog.append("Upload committed successfully\n");
                
                // Status moves to completed only after the commit returns.
                importTaskRepository.updateProgress(taskId, 100, "completed");
                importLog.append("Import completed successfully (100%)\n");
                
            } finally {
                // Closes the open block on any failure path; on success the writer is already
                // null.
                closeRecordWriterQuietly(writer);
            }
            
        } catch (TunnelException e) {
            // Tunnel errors are rewrapped unchecked with the cause attached. The IOException catch
            // below also receives I/O errors raised while writing records, not only parse errors.
            throw new RuntimeException("Tunnel upload failed: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse file: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the same steps as uploadToNonPartitionedTable except that the session is bound to the
     * task's partition. The type conversion, header skip, 2000-record blocks, progress formula and
     * commit of ids 0..commitCount are duplicated line for line, so a change to either path has to
     * be made in both.
     */
    private void uploadToPartitionedTable(Odps odps, ImportTask task, String taskId, StringBuilder importLog) throws Exception {
        importLog.append("Starting upload to partitioned table...\n");
        
        String tempFilePath = task.getFilePath();
        Path filePath = Paths.get(tempFilePath);
        
        String projectName = task.getTargetProject();
        String tableName = task.getTargetTable();
        String partitionSpec = task.getPartitionInfo();
        importLog.append("Project: ").append(projectName).append(", Table: ").append(tableName)
                .append(", Partition: ").append(partitionSpec).append("\n");

        try {
            TableTunnel tunnel = new TableTunnel(odps);
            // The partition text from the task is parsed by PartitionSpec, so it must be in the
            // form that class accepts.
            com.aliyun.odps.PartitionSpec partitionSpecObj = new com.aliyun.odps.PartitionSpec(partitionSpec);
            TableTunnel.UploadSession uploadSession = tunnel.createUploadSession(projectName, tableName, partitionSpecObj);
            importLog.append("Upload session created: ").append(uploadSession.getId()).append("\n");

            // The schema comes from the partition-bound session, so the data columns are what
            // cells map to by position.
            TableSchema schema = uploadSession.getSchema();
            List<String> columnNames = new ArrayList<>();
            List<String> columnTypes = new ArrayList<>();
            for (int i = 0; i < schema.getColumns().size(); i++) {
                columnNames.add(schema.getColumn(i).getName());
                columnTypes.add(schema.getColumn(i).getTypeInfo().getOdpsType().name());
            }
            importLog.append("Table columns: ").append(String.join(", ", columnNames)).append("\n");
            importLog.append("Table column types: ").append(String.join(", ", columnTypes)).append("\n");

            List<List<Object>> allData = fileParser.parseFileForImport(filePath, task.getFileType());
            importLog.append("Parsed ").append(allData.size()).append(" rows from file\n");
            
            // Skip the header row when there are rows after it
            List<List<Object>> dataRows = allData.size() > 1 ? allData.subList(1, allData.size()) : allData;
            
            RecordWriter writer = null;
            int recordCount = 0;
            int batchSize = 2000;
            int totalRows = dataRows.size();
            int commitCount = 0;
            try {
                // Block 0 is opened up front, so an empty file still commits one empty block.
                writer = uploadSession.openRecordWriter(0);
                
                for (List<Object> row : dataRows) {
                    com.aliyun.odps.data.Record record = uploadSession.newRecord();
                    for (int i = 0; i < Math.min(row.size(), columnNames.size()); i++) {
                        Object objValue = row.get(i);
                        if (objValue == null || "NULL".equals(String.valueOf(objValue).trim())) {
                            continue;
                        }
                        
                        String value = String.valueOf(objValue).trim();
                        String colType = columnTypes.get(i);
                        
                        switch (colType) {
                            case "BIGINT":
                                try {
                                    record.setBigint(i, Long.parseLong(value));
                                } catch (NumberFormatException e) {
                                    record.set(i, null);
                                }
                                break;
                            case "INT":
                                try {
                                    record.set(i, Integer.parseInt(value));
                                } catch (NumberFormatException e) {
                                    record.set(i, null);
                                }
                                break;
                            case "DOUBLE":
                                try {
                                    record.setDouble(i, Double.parseDouble(value));
                                } catch (NumberFormatException e) {
                                    record.set(i, null);
                                }
                                break;
                            case "FLOAT":
                                try {
                                    record.set(i, Float.parseFloat(value));
                                } catch (NumberFormatException e) {
                                    record.set(i, null);
                                }
                                break;
                            case "BOOLEAN":
                                record.setBoolean(i, Boolean.parseBoolean(value));
                                break;
                            case "DECIMAL":
                                record.set(i, new java.math.BigDecimal(value));
                                break;
                            case "DATE":
                                record.set(i, java.sql.Date.valueOf(value));
                                break;
                            case "TINYINT":
                                record.set(i, Byte.parseByte(value));
                                break;
                            case "SMALLINT":
                                record.set(i, Short.parseShort(value));
                                break;
                            case "DATETIME":
                                try {
                                    ZonedDateTime zdt = parseDateTime(value);
                                    
                                    record.setDatetime(i, Timestamp.from(zdt.toInstant()));
                                } catch (Exception e) {
                                    record.set(i, null);
                                }
                                break;
                            case "STRING":
                            default:
                                record.setString(i, value);
                                break;
                        }
                    }
                    writer.write(record);
                    recordCount++;
                    
                    // Same block switch as the non-partitioned path: close block commitCount, then
                    // open block commitCount + 1 under the new count.
                    if (recordCount % batchSize == 0) {
                        commitCount++;
                        closeRecordWriterQuietly(writer);
                        writer = null;
                        importLog.append("Batch ").append(commitCount).append(" written (").append(recordCount).append(" records)\n");
                        writer = uploadSession.openRecordWriter(commitCount);
                        int progress = 30 + (int)(recordCount * 60.0 / totalRows);
                        importTaskRepository.updateProgress(taskId, progress, "uploading");
                        importLog.append("Uploaded ").append(recordCount).append(" records (").append(progress).append("%)...\n");
                    }
                }
                
                closeRecordWriterQuietly(writer);
                writer = null;
                
                importLog.append("Total records uploaded: ").append(recordCount).append("\n");
                importLog.append("Total blocks written: ").append(commitCount + 1).append("\n");
                
                List<Long> blockIds = new ArrayList<>();
                for (int i = 0; i <= commitCount; i++) {
                    blockIds.add((long)i);
                }
                importLog.append("Committing all blocks: ").append(blockIds).append("\n");
                
                // The commit covers blocks 0..commitCount of the partition's session only.
                uploadSession.commit(blockIds.toArray(new Long[0]));
                importLog.append("Upload committed successfully\n");
                
                importTaskRepository.updateProgress(taskId, 100, "completed");
                importLog.append("Import completed successfully (100%)\n");
                
            } finally {
                closeRecordWriterQuietly(writer);
            }
            
        } catch (TunnelException e) {
            throw new RuntimeException("Tunnel upload failed: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse file: " + e.getMessage(), e);
        }
    }

    /**
     * Writes one file as a single row through the Storage API. The file content goes into the
     * content column, "content" unless the mapping names another, and name, MIME type and size go
     * in only when the mapping names a non-empty column for each. Any failure is logged and
     * rethrown as a RuntimeException, and the finally block closes the stream, writer, session and
     * client.
     */
    public void uploadBlobToTable(Odps odps, String projectName, String tableName,
                                   Path filePath, String originalName, String mimeType,
                                   long fileSize, Map<String, String> blobMapping) throws Exception {
        log.info("Starting blob upload via Storage API: file={}, size={}, mimeType={}",
                originalName, fileSize, mimeType);

        String contentColumn = blobMapping.getOrDefault("contentColumn", "content");
        String fileNameColumn = blobMapping.get("fileNameColumn");
        String mimeTypeColumn = blobMapping.get("mimeTypeColumn");
        String fileSizeColumn = blobMapping.get("fileSizeColumn");

        log.debug("Blob mapping - content: {}, fileName: {}, mimeType: {}, fileSize: {}",
                contentColumn, fileNameColumn, mimeTypeColumn, fileSizeColumn);

        // The Storage API client reuses the endpoints and account credentials of the given Odps
        // instance, so both APIs act as the same account.
        com.aliyun.odps.storage.MaxStorageClient client = com.aliyun.odps.storage.MaxStorageClient.builder()
                .endpoint(odps.getEndpoint())
                .tunnelEndpoint(odps.getTunnelEndpoint())
                .credentialsProvider(new com.aliyun.odps.credentials.StaticCredentialProvider(
                        odps.getAccount().getCredentials()))
                .project(projectName)
                .build();

        // A two-part identifier is used here; uploadBlobBatchToTable builds a three-part one with
        // "default" in the middle.
        com.aliyun.odps.table.TableIdentifier tableId = 
                com.aliyun.odps.table.TableIdentifier.of(projectName, tableName);

        com.aliyun.odps.storage.write.TableWriteSession session = null;
        com.aliyun.odps.table.arrow.ArrowWriter arrowWriter = null;
        com.aliyun.odps.data.RecordWriter recordWriter = null;
        java.io.InputStream fileInputStream = null;

        try {
            session = client.createTableWriteSessionBuilder(tableId).build();
            log.debug("TableWriteSession created for table: {}.{}", projectName, tableName);

            arrowWriter = session.createWriterBuilder("stream-1", 1L).build();
            recordWriter = ((com.aliyun.odps.storage.write.TableArrowWriter) arrowWriter)
                    .getAsRecordWriter(1000L);

            com.aliyun.odps.data.Record record = recordWriter.newRecord(false);
            
            // The stream stays open through the write and commit and is closed only in the finally
            // block.
            fileInputStream = new java.io.FileInputStream(filePath.toFile());
            record.set(contentColumn, com.aliyun.odps.data.Blob.fromInputStream(fileInputStream));

            if (fileNameColumn != null && !fileNameColumn.isEmpty()) {
                record.set(fileNameColumn, originalName);
            }
            if (mimeTypeColumn != null && !mimeTypeColumn.isEmpty()) {
                record.set(mimeTypeColumn, mimeType);
            }
            if (fileSizeColumn != null && !fileSizeColumn.isEmpty()) {
                // The size is stored as the long passed in by the caller, not re-read from the
                // file.
                record.set(fileSizeColumn, fileSize);
            }

            recordWriter.write(record);
            log.debug("Record written");

            // The Arrow writer is closed before the session commit; nulling it stops the finally
            // block from closing it a second time.
            arrowWriter.close();
            arrowWriter = null;

            session.commit();

            log.info("Blob upload completed via Storage API: file={}", originalName);

        } catch (Exception e) {
            // The stack trace is logged here, and the message is repeated in the rethrown
            // exception.
            log.error("Storage API blob upload failed for file: {}", originalName, e);
            throw new RuntimeException("Storage API upload failed for blob: " + e.getMessage(), e);
        } finally {
            if (fileInputStream != null) {
                try { fileInputStream.close(); } catch (java.io.IOException e) { 
                    log.warn("Failed to close file input stream", e); 
                }
            }
            if (arrowWriter != null) {
                try { arrowWriter.close(); } catch (Exception e) { 
                    log.warn("Failed to close arrow writer", e); 
                }
            }
            if (session != null) {
                try { session.close(); } catch (Exception e) { 
                    log.warn("Failed to close write session", e); 
                }
            }
            if (client != null) {
                try { client.close(); } catch (Exception e) { 
                    log.warn("Failed to close storage client", e); 
                }
            }
        }
    }

    /**
     * Immutable description of one file to upload; the path is read when the file's batch is
     * written, while the name, MIME type and size are copied into the mapped columns as given.
     */
    public static class BlobFileInfo {
        private final Path filePath;
        private final String originalName;
        private final String mimeType;
        private final long fileSize;

        public BlobFileInfo(Path filePath, String originalName, String mimeType, long fileSize) {
            this.filePath = filePath;
            this.originalName = originalName;
            this.mimeType = mimeType;
            this.fileSize = fileSize;
        }

        public Path getFilePath() { return filePath; }
        public String getOriginalName() { return originalName; }
        public String getMimeType() { return mimeType; }
        public long getFileSize() { return fileSize; }
    }

    /**
     * Outcome of a batch blob upload. failedFiles holds one "name: reason" entry for each failure
     * counted in failCount.
     */
    public static class BlobUploadResult {
        private final int successCount;
        private final int failCount;
        private final List<String> failedFiles;

        public BlobUploadResult(int successCount, int failCount, List<String> failedFiles) {
            this.successCount = successCount;
            this.failCount = failCount;
            this.failedFiles = failedFiles;
        }

        public int getSuccessCount() { return successCount; }
        public int getFailCount() { return failCount; }
        public List<String> getFailedFiles() { return failedFiles; }
    }

    /**
     * Groups files into batches by declared size, then writes each batch as one Arrow record batch
     * on a single writer and commits the session once at the end. A file or batch that fails is
     * recorded in the result and the next batch still runs. An exception outside the per-batch
     * handling is rethrown as a RuntimeException, and no result is returned.
     */
    public BlobUploadResult uploadBlobBatchToTable(Odps odps, String projectName, String tableName,
                                                    java.util.List<BlobFileInfo> files,
                                                    Map<String, String> blobMapping,
                                                    java.util.function.Consumer<Integer> progressCallback) throws Exception {
        // An empty or null list returns zero counts without creating a client or session.
        if (files == null || files.isEmpty()) {
            return new BlobUploadResult(0, 0, new java.util.ArrayList<>());
        }

        log.info("Starting batch blob upload via Arrow API (Mode A - auto batch upload): {} files to {}.{}",
                files.size(), projectName, tableName);

        int successCount = 0;
        int failCount = 0;
        java.util.List<String> failedFiles = new java.util.ArrayList<>();

        // The cap is 100 MiB, measured with the caller's declared file sizes, not the bytes
        // actually read.
        final long BATCH_SIZE_BYTES = 100L * 1024 * 1024;

        // Group files into batches no larger than BATCH_SIZE_BYTES (a single larger file gets its own batch)
        java.util.List<java.util.List<BlobFileInfo>> batches = new java.util.ArrayList<>();
        java.util.List<BlobFileInfo> currentBatch = new java.util.ArrayList<>();
        long currentBatchSize = 0;

        // Greedy grouping in list order: a batch is closed when adding the next file would pass
        // the cap. Sizes 60, 50, 120 and 10 MiB give four batches, because each sum with its
        // successor exceeds 100. Sizes 30, 40 and 20 give one batch of 90.
        for (BlobFileInfo file : files) {
            if (!currentBatch.isEmpty() && currentBatchSize + file.getFileSize() > BATCH_SIZE_BYTES) {
                batches.add(currentBatch);
                currentBatch = new java.util.ArrayList<>();
                currentBatchSize = 0;
            }
            currentBatch.add(file);
            currentBatchSize += file.getFileSize();
        }
        if (!currentBatch.isEmpty()) {
            batches.add(currentBatch);
        }

        log.info("Files grouped into {} batches based on size limit ({}MB)", 
                batches.size(), BATCH_SIZE_BYTES / (1024 * 1024));

        // Three-part identifier with "default" as its middle part, unlike the two-part one in
        // uploadBlobToTable.
        com.aliyun.odps.table.TableIdentifier tableId = com.aliyun.odps.table.TableIdentifier.of(projectName, "default", tableName);
        
        com.aliyun.odps.storage.MaxStorageClient client = null;
        com.aliyun.odps.storage.write.TableWriteSession session = null;
        com.aliyun.odps.table.arrow.ArrowWriter writer = null;
        
        try {
            client = com.aliyun.odps.storage.MaxStorageClient.builder()
                    .endpoint(odps.getEndpoint())
                    .tunnelEndpoint(odps.getTunnelEndpoint())
                    .credentialsProvider(new com.aliyun.odps.credentials.StaticCredentialProvider(
                            odps.getAccount().getCredentials()))
                    .project(projectName)
                    .build();

            session = client.createTableWriteSessionBuilder(tableId).build();
            // One writer and one session serve every batch, so all successfully written batches
            // become visible together at the single commit.
            writer = session.createWriterBuilder("stream-1", 1L)
                    .withBatchBlobUploadEnabled(true)
                    .build();
            
            com.aliyun.odps.storage.write.TableArrowWriter arrowWriter = 
                    (com.aliyun.odps.storage.write.TableArrowWriter) writer;
            log.debug("TableWriteSession created for Arrow batch upload (Mode A): {}.{}", projectName, tableName);

            String contentColumn = blobMapping.getOrDefault("contentColumn", "content");
            String fileNameColumn = blobMapping.get("fileNameColumn");
            String mimeTypeColumn = blobMapping.get("mimeTypeColumn");
            String fileSizeColumn = blobMapping.get("fileSizeColumn");

            log.debug("Blob mapping - content: {}, fileName: {}, mimeType: {}, fileSize: {}",
                    contentColumn, fileNameColumn, mimeTypeColumn, fileSizeColumn);

            int processedCount = 0;
            int batchIndex = 0;
            
            for (java.util.List<BlobFileInfo> batch : batches) {
                batchIndex++;
                // The total is used only for the log line below.
                long batchTotalSize = batch.stream().mapToLong(BlobFileInfo::getFileSize).sum();
                log.info("Processing batch {}/{}: {} files, total size {} bytes ({} MB)",
                        batchIndex, batches.size(), batch.size(), batchTotalSize,
                        String.format("%.2f", batchTotalSize / (1024.0 * 1024.0)));

                try {
                    java.util.List<byte[]> blobDataList = new java.util.ArrayList<>();
                    java.util.List<BlobFileInfo> validFiles = new java.util.ArrayList<>();
                    
                    for (BlobFileInfo fileInfo : batch) {
                        try {
                            // Whole files are read into memory, so a batch of up to about 100 MiB,
                            // or a single larger file, is held at once.
                            byte[] data = java.nio.file.Files.readAllBytes(fileInfo.getFilePath());
                            blobDataList.add(data);
                            validFiles.add(fileInfo);
                            log.debug("Read file: {} ({} bytes)", fileInfo.getOriginalName(), data.length);
                        } catch (Exception e) {
                            // A file that cannot be read is counted as failed right away and left
                            // out of validFiles, so the remaining files of the batch still go
                            // through.
                            failCount++;
                            failedFiles.add(fileInfo.getOriginalName() + ": 读取失败 - " + e.getMessage());
                            log.warn("Failed to read file {}: {}", fileInfo.getOriginalName(), e.getMessage());
                        }
                    }
                    
                    // Every file in the batch counts as processed, whether it was read, failed to
                    // read or later fails to write.
                    processedCount += batch.size();
                    
                    // When no file in the batch could be read, the progress callback still fires
                    // before moving on, and nothing is written for that batch.
                    if (blobDataList.isEmpty()) {
                        if (progressCallback != null) {
                            progressCallback.accept(processedCount);
                        }
                        continue;
                    }
                    
                    // The root takes its vectors from the writer's table schema and is closed
                    // after the batch is written.
                    try (org.apache.arrow.vector.VectorSchemaRoot root = arrowWriter.createVectorSchemaRoot()) {
                        root.allocateNew();
                        
                        // The casts assume binary content, varchar name and MIME type, and bigint
                        // size columns. Any other type, or a column name the schema lacks, throws
                        // inside the batch try and fails the whole batch.
                        org.apache.arrow.vector.VarBinaryVector contentVector = 
                                (org.apache.arrow.vector.VarBinaryVector) root.getVector(contentColumn);
                        
                        for (int i = 0; i < validFiles.size(); i++) {
                            BlobFileInfo fileInfo = validFiles.get(i);
                            // setSafe grows the vector buffers as needed, so blobs of any size fit
                            // after allocateNew. Index i keeps blobDataList and validFiles
                            // aligned.
                            contentVector.setSafe(i, blobDataList.get(i));
                            
                            if (fileNameColumn != null && !fileNameColumn.isEmpty()) {
                                org.apache.arrow.vector.VarCharVector fnVector = 
                                        (org.apache.arrow.vector.VarCharVector) root.getVector(fileNameColumn);
                                fnVector.setSafe(i, fileInfo.getOriginalName().getBytes(
                                        java.nio.charset.StandardCharsets.UTF_8));
                            }
                            if (mimeTypeColumn != null && !mimeTypeColumn.isEmpty()) {
                                org.apache.arrow.vector.VarCharVector mtVector = 
                                        (org.apache.arrow.vector.VarCharVector) root.getVector(mimeTypeColumn);
                                mtVector.setSafe(i, fileInfo.getMimeType().getBytes(
                                        java.nio.charset.StandardCharsets.UTF_8));
                            }
                            if (fileSizeColumn != null && !fileSizeColumn.isEmpty()) {
                                org.apache.arrow.vector.BigIntVector fsVector = 
                                        (org.apache.arrow.vector.BigIntVector) root.getVector(fileSizeColumn);
                                fsVector.setSafe(i, fileInfo.getFileSize());
                            }
                        }
                        
                        // The row count must be set before writeBatch so the writer sends exactly
                        // the filled rows.
                        root.setRowCount(validFiles.size());
                        
                        writer.writeBatch(root);
                        log.debug("Arrow batch written with {} rows (Mode A auto upload)", validFiles.size());
                    }
                    
                    // Success here means the batch was handed to the writer; the rows are
                    // committed only with the session below.
                    successCount += validFiles.size();
                    
                } catch (Exception e) {
                    log.error("Batch {} upload failed ({} files): {}", batchIndex, batch.size(), e.getMessage());
                    for (BlobFileInfo f : batch) {
                        failCount++;
                        failedFiles.add(f.getOriginalName() + ": " + e.getMessage());
                    }
                }
                
                // The callback receives the running total, not the batch size: batches of 3 and 2
                // files report 3 and then 5.
                if (progressCallback != null) {
                    progressCallback.accept(processedCount);
                }
                log.debug("Batch progress: {}/{} files processed", processedCount, files.size());
            }

            // Closing the writer before commit follows the same order as uploadBlobToTable;
            // nulling it leaves nothing for the finally block to close twice.
            writer.close();
            writer = null;
            
            // The commit runs even when some batches failed, so the rows from batches that were
            // written are kept.
            session.commit();
            
            log.info("Arrow batch blob upload (Mode A) completed: success={}, failed={}", 
                    successCount, failCount);

        } catch (Exception e) {
            log.error("Arrow API batch blob upload failed", e);
            throw new RuntimeException("Arrow API batch upload failed: " + e.getMessage(), e);
        } finally {
            if (writer != null) {
                try { writer.close(); } catch (Exception e) { 
                    log.warn("Failed to close arrow writer", e); 
                }
            }
            if (session != null) {
                try { session.close(); } catch (Exception e) { 
                    log.warn("Failed to close write session", e); 
                }
            }
            if (client != null) {
                try { client.close(); } catch (Exception e) { 
                    log.warn("Failed to close storage client", e); 
                }
            }
        }

        // Reached only after a successful commit; the counts include per-file read failures and
        // per-batch write failures.
        return new BlobUploadResult(successCount, failCount, failedFiles);
    }

    /**
     * A null writer is a no-op and close errors are only logged, so closing a block between
     * batches or in a finally block never throws.
     */
    private void closeRecordWriterQuietly(RecordWriter writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (Exception e) {
            log.warn("Failed to close record writer", e);
        }
    }
}
