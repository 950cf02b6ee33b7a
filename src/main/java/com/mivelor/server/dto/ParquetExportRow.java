/*
 * Fixed-width row of twenty nullable string columns. fromValues maps a String array onto column1
 * to column20 by position, and getOrNull supplies null for any position the array lacks.
 */
package com.mivelor.server.dto;

public record ParquetExportRow(
        String column1,
        String column2,
        String column3,
        String column4,
        String column5,
        String column6,
        String column7,
        String column8,
        String column9,
        String column10,
        String column11,
        String column12,
        String column13,
        String column14,
        String column15,
        String column16,
        String column17,
        String column18,
        String column19,
        String column20) {

    /**
     * Equals the number of record components; fromValues reads only indices 0 to 19, so array
     * entries past index 19 are dropped.
     */
    public static final int MAX_COLUMNS = 20;

    public static ParquetExportRow fromValues(String[] values) {
        return new ParquetExportRow(
                getOrNull(values, 0), getOrNull(values, 1), getOrNull(values, 2), getOrNull(values, 3),
                getOrNull(values, 4), getOrNull(values, 5), getOrNull(values, 6), getOrNull(values, 7),
                getOrNull(values, 8), getOrNull(values, 9), getOrNull(values, 10), getOrNull(values, 11),
                getOrNull(values, 12), getOrNull(values, 13), getOrNull(values, 14), getOrNull(values, 15),
                getOrNull(values, 16), getOrNull(values, 17), getOrNull(values, 18), getOrNull(values, 19));
    }

    private static String getOrNull(String[] arr, int index) {
        // A null array gives an all-null row; for a three-element array, column1 to column3 get
        // its values and column4 to column20 are null.
        return (arr != null && index < arr.length) ? arr[index] : null;
    }
}
