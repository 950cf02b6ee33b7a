/*
 * Reads CSV uploads into lists of string cells through one shared parse routine. The preview path
 * stops after SAMPLE_ROWS rows and takes the type from the extension of the original name, while
 * the import path reads every row using the type it is given. Any type other than csv, after
 * trimming and lowercasing, is rejected before the file is opened.
 */
package com.mivelor.server.service;

import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * Reads uploaded data files into rows of cell values, the first row being the file's first line
 * (the header, if the file has one). CSV only, read as UTF-8 with an optional byte order mark.
 * Blank lines are skipped.
 */
@Component
public class FileParser {

    /** Rows returned for preview and DDL generation, the header line included. */
    static final int SAMPLE_ROWS = 10;

    /**
     * The first rows of an uploaded file; the format comes from the extension of its original
     * name.
     */
    public List<List<Object>> parseAndSampleFile(Path filePath, String originalName) throws IOException {
        return parse(filePath, typeOf(originalName), SAMPLE_ROWS);
    }

    /**
     * Every row of the file, for the table upload; fileType is the type the import task was
     * created with (an extension such as "csv").
     */
    public List<List<Object>> parseFileForImport(Path filePath, String fileType) throws IOException {
        return parse(filePath, fileType, Integer.MAX_VALUE);
    }

    private String typeOf(String fileName) {
        if (fileName == null || !fileName.contains(".")) {
            return "";
        }
        // Takes the text after the last dot, so report.v2.CSV gives CSV, which parse then
        // lowercases. A name ending in a dot gives an empty type and is rejected.
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    private List<List<Object>> parse(Path filePath, String fileType, int maxRows) throws IOException {
        String type = fileType == null ? "" : fileType.trim().toLowerCase(Locale.ROOT);
        if (!"csv".equals(type)) {
            throw new IllegalArgumentException("Unsupported file type: " + (type.isEmpty() ? "(none)" : type) + ", only CSV files can be imported");
        }
        List<List<Object>> rows = new ArrayList<>();
        try (BufferedReader in = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
            skipByteOrderMark(in);
            try (CSVReader reader = new CSVReader(in)) {
                String[] line;
                // The size check runs first, so no further line is read once maxRows rows are
                // kept, and skipped blank lines do not count toward the limit.
                while (rows.size() < maxRows && (line = reader.readNext()) != null) {
                    // A line made of one blank cell, which is how an empty line parses, is
                    // dropped, but a line of only commas has several cells and is kept.
                    if (line.length == 1 && line[0].isBlank()) {
                        continue;
                    }
                    // The copy is a resizable list, unlike the fixed-size view that Arrays.asList
                    // returns.
                    rows.add(new ArrayList<>(Arrays.asList((Object[]) line)));
                }
            }
        } catch (CsvException e) {
            throw new IOException("Invalid CSV at line " + e.getLineNumber() + ": " + e.getMessage(), e);
        }
        return rows;
    }

    private void skipByteOrderMark(Reader in) throws IOException {
        // Marking one character lets reset undo the read when the first character is not a BOM. An
        // empty file reads -1 and is reset too.
        in.mark(1);
        if (in.read() != '\uFEFF') {
            in.reset();
        }
    }
}
