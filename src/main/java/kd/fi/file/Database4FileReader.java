/*
 * Loads every row of a local Parquet file into memory and converts each value to a requested
 * column type, giving parameter rows for database batch updates. readParquetWithColumnTypes walks
 * the file with ParquetFileInput and calls convert once per value.
 */
package kd.fi.file;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.file.parquet.read.ParquetFileInput;

/**
 * 读取数据文件中的行，按列类型转换后用作数据库批量更新的参数
 * <p>
 * The files are the List-form Parquet files written by SyncFileWriter: values are stored by
 * position, BigDecimal as plain text, strings as UTF-8 binary and longs as int64.
 */
public class Database4FileReader {

    private Database4FileReader() {
    }

    /**
     * 数据文件列类型
     */
    public enum ColumnType {
        STRING,
        LONG,
        BIG_DECIMAL
    }

    /**
     * Reads every row of a local Parquet file. Column i of a result row is the file's column i
     * converted to columnTypes[i]; the rows have exactly columnTypes.length values, and columns
     * missing from the file are null.
     *
     * @param localFileFullName 本地文件全路径
     * @param columnTypes       各列的目标类型
     * @return 转换后的行
     */
    public static List<Object[]> readParquetWithColumnTypes(String localFileFullName, ColumnType[] columnTypes) {
        // All rows are held in memory before returning, so memory use grows with the file.
        List<Object[]> rows = new ArrayList<>(1024);
        // No row meta is given: the rows come in the file's own column order.
        ParquetFileInput input = new ParquetFileInput(null, localFileFullName, null);
        try {
            Iterator<Object[]> it = input.createIterator();
            while (it.hasNext()) {
                Object[] values = it.next();
                Object[] row = new Object[columnTypes.length];
                for (int i = 0; i < columnTypes.length; i++) {
                    // File values beyond columnTypes.length are dropped; e.g. a 5-value row read
                    // with 3 types keeps values 0 to 2.
                    row[i] = i < values.length ? convert(values[i], columnTypes[i]) : null;
                }
                rows.add(row);
            }
        } finally {
            // Closing in finally also covers a conversion failure thrown mid-file, which then
            // propagates to the caller.
            input.close();
        }
        return rows;
    }

    private static Object convert(Object value, ColumnType columnType) {
        if (value == null) {
            return null;
        }
        switch (columnType) {
            case LONG:
                // Any Number is narrowed, so a Double 3.9 becomes 3.
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                // Text is trimmed first, so " 42 " gives 42; non-numeric text throws
                // NumberFormatException.
                return Long.valueOf(value.toString().trim());
            case BIG_DECIMAL:
                if (value instanceof BigDecimal) {
                    return value;
                }
                // Whole-number types convert exactly through longValue; other types, such as
                // Double or text, go through their string form, e.g. "12.50" gives a BigDecimal
                // with scale 2.
                if (value instanceof Long || value instanceof Integer) {
                    return BigDecimal.valueOf(((Number) value).longValue());
                }
                return new BigDecimal(value.toString().trim());
            case STRING:
            default:
                // Any value becomes its text, whatever its Java type.
                return value.toString();
        }
    }
}
