/*
 * Serializes a request's row maps into an in-memory Parquet file. Each cell is turned into its
 * String form and placed by column index in a ParquetExportRow, using at most MAX_COLUMNS columns,
 * and the exported column names and types are stored as extra file metadata. Missing or empty rows
 * or columns give an empty byte array rather than a Parquet file.
 */
package com.mivelor.server.service;

import com.jerolba.carpet.CarpetWriter;
import com.mivelor.server.dto.ExportRequest;
import com.mivelor.server.dto.ParquetExportRow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Parquet 导出服务
 * 使用 carpet 库自动从 POJO 生成 Parquet
 */
@Service
public class ParquetExportService {

    private static final Logger log = LoggerFactory.getLogger(ParquetExportService.class);

    /** 最大列数限制 */
    public static final int MAX_COLUMNS = 20;

    /**
     * 导出结果集为 Parquet 字节数组
     */
    public byte[] exportToParquet(ExportRequest request) throws IOException {
        List<Map<String, Object>> rows = request.getRows();
        List<ExportRequest.ColumnDef> columns = request.getColumns();

        if (columns == null || columns.isEmpty() || rows == null || rows.isEmpty()) {
            return new byte[0];
        }

        // 限制列数
        int actualColumns = Math.min(columns.size(), MAX_COLUMNS);
        if (columns.size() > MAX_COLUMNS) {
            log.warn("Parquet export: columns ({}) exceed max limit ({}), truncating",
                columns.size(), MAX_COLUMNS);
        }

        // 转换为 ParquetExportRow 列表
        List<ParquetExportRow> exportRows = rows.stream()
                .map(row -> convertToExportRow(row, columns, actualColumns))
                .toList();

        // 构建自定义元数据
        Map<String, String> extraMetaData = buildMetaData(columns, actualColumns);

        // 输出到字节数组
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // 使用 Builder + withExtraMetaData 添加自定义元数据
            CarpetWriter.Builder<ParquetExportRow> builder = new CarpetWriter.Builder<>(baos, ParquetExportRow.class)
                    .withExtraMetaData(extraMetaData);
            // The writer must be closed before toByteArray so that everything it writes, including
            // the Parquet footer, is in the buffer.
            try (var writer = builder.build()) {
                writer.write(exportRows);
            }
            byte[] bytes = baos.toByteArray();
            log.info("Parquet export: {} rows, {} columns (of {}), {} bytes",
                rows.size(), actualColumns, columns.size(), bytes.length);
            return bytes;
        }
    }

    private ParquetExportRow convertToExportRow(Map<String, Object> row, List<ExportRequest.ColumnDef> columns,
            int actualColumns) {
        String[] values = new String[actualColumns];
        for (int i = 0; i < actualColumns; i++) {
            // Cells are looked up by column name; a missing key and a null value both give null,
            // and the position in the array is the column's index.
            Object value = row.get(columns.get(i).getName());
            values[i] = value != null ? String.valueOf(value) : null;
        }
        return ParquetExportRow.fromValues(values);
    }

    private Map<String, String> buildMetaData(List<ExportRequest.ColumnDef> columns, int actualColumns) {
        Map<String, String> metaData = new HashMap<>();

        // 列元数据（只记录实际导出的列）
        StringBuilder columnsJson = new StringBuilder("[");
        for (int i = 0; i < actualColumns; i++) {
            ExportRequest.ColumnDef col = columns.get(i);
            if (i > 0) columnsJson.append(",");
            // Builds entries such as {"name":"id","type":"BIGINT","index":0}, one per exported
            // column, in column order.
            columnsJson.append("{\"name\":\"").append(col.getName())
                       .append("\",\"type\":\"").append(col.getType())
                       .append("\",\"index\":").append(i)
                       .append("}");
        }
        columnsJson.append("]");
        // The column count stored next to it equals the number of entries in this array.
        metaData.put("maxquery.columns", columnsJson.toString());
        metaData.put("maxquery.column_count", String.valueOf(actualColumns));

        return metaData;
    }
}
