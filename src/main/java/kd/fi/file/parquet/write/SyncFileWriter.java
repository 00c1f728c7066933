/*
 * Writes Parquet files from four kinds of input (a DataSet, one DynamicObject, a
 * DynamicObjectCollection, or Object[] rows with a RowMeta) and can append rows to an existing
 * file. Each write path runs the same steps in order. resolveSchema takes the schema from the file
 * info or falls back to a one-column placeholder, and isDefaultSchema detects that placeholder so
 * a schema is derived from the input instead. resolveFilePath and ensureParentDirs fix the target,
 * and each record becomes a Group whose values addPrimitiveValue converts to the column's physical
 * type. append uses the size threshold, the only mutable field, to choose between a full rewrite
 * and a new numbered sibling file.
 */
package kd.fi.file.parquet.write;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.file.FileUtils;
import kd.fi.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.file.parquet.read.ParquetFileReader;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;

public class SyncFileWriter {
    /**
     * Returns true once every row is written. UnsupportedOperationException is rethrown as is; any
     * other failure is wrapped in a RuntimeException whose localized message carries the file
     * path.
     */
    public Boolean write(DataSet dataSet, FileInfoDTO fileInfo) throws IOException {
        MessageType schema = resolveSchema(fileInfo);
        // The placeholder means no usable filemeta was given, so the columns and their types come
        // from the DataSet's RowMeta.
        if (isDefaultSchema(schema)) {
            schema = buildSchemaFromDataSet(dataSet);
        } else {
            // Columns of the DataSet that the given schema lacks are added to it as text.
            for (String col : dataSet.getRowMeta().getFieldNames()) {
                // Each union appends one optional BINARY column after the existing ones. A given
                // schema a,b with DataSet columns b,c therefore ends as a,b,c, and c's values are
                // later written as text.
                if (this.findField(schema, col) == null) {
                    schema = schema.union(new MessageType(schema.getName(),
                            Types.optional(PrimitiveType.PrimitiveTypeName.BINARY).named(col)));
                }
            }
        }
        String filePath = resolveFilePath(fileInfo);
        // Missing parent directories are created before the writer opens the file.
        ensureParentDirs(filePath);
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        RawParquetWriter writer = null;
        try {
            writer = new RawParquetWriter(filePath, schema);
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();

            // Cells are looked up by column name, so the DataSet's column order need not match the
            // schema's.
            for (Row row : dataSet) {
                Group group = factory.newGroup();
                for (String col : fieldNames) {
                    Object value = row.get(col);
                    // A null cell leaves that column unset in this record rather than writing any
                    // placeholder value.
                    if (value == null) continue;
                    Type field = this.findField(schema, col);
                    // Columns that were not in the given schema were added to it as text.
                    if (field == null) {
                        group.add(col, value.toString());
                    } else if (field.isPrimitive()) {
                        this.addPrimitiveValue(group, col, field.asPrimitiveType().getPrimitiveTypeName(), value);
                    } else {
                        group.add(col, value.toString());
                    }
                }
                writer.write(group);
            }
            // Closing here and then nulling the reference keeps the finally block from closing
            // twice; the finally close only runs after a failure.
            writer.close();
            writer = null;
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("DataSet 写入 Parquet 失败:%1$s", "SyncFileWriter_1", "fi-calx-algox", new Object[]{filePath}), e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        return true;
    }

    /**
     * Writes the object as the file's only record. A derived schema has one column per property of
     * the object's type, and dynamicObjectToGroup reads the object back by those column names.
     */
    public void write(DynamicObject dynamicObject, FileInfoDTO fileInfo) throws IOException {
        MessageType schema = resolveSchema(fileInfo);
        if (isDefaultSchema(schema)) {
            schema = buildSchemaFromDynamicObject(dynamicObject);
        }
        String filePath = resolveFilePath(fileInfo);
        ensureParentDirs(filePath);
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        RawParquetWriter writer = null;
        try {
            writer = new RawParquetWriter(filePath, schema);
            writer.write(dynamicObjectToGroup(dynamicObject, schema, factory));
            writer.close();
            writer = null;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("DynamicObject 写入 Parquet 失败:%1$s", "SyncFileWriter_2", "fi-calx-algox", new Object[]{filePath}), e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * A null or empty collection returns before any file is created. A derived schema comes from
     * the first element only, so every later element is read by its property names and converted
     * to the types its values implied; one value that cannot be converted fails the whole write.
     */
    public void write(DynamicObjectCollection collection, FileInfoDTO fileInfo) throws IOException {
        if (collection == null || collection.isEmpty()) return;
        MessageType schema = resolveSchema(fileInfo);
        if (isDefaultSchema(schema) && !collection.isEmpty()) {
            schema = buildSchemaFromDynamicObject(collection.get(0));
        }
        String filePath = resolveFilePath(fileInfo);
        ensureParentDirs(filePath);
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        RawParquetWriter writer = null;
        try {
            writer = new RawParquetWriter(filePath, schema);
            for (DynamicObject obj : collection) {
                // All elements go into one file in collection order, one record each.
                writer.write(dynamicObjectToGroup(obj, schema, factory));
            }
            writer.close();
            writer = null;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("DynamicObjectCollection 写入 Parquet 失败:%1$s", "SyncFileWriter_3", "fi-calx-algox", new Object[]{filePath}), e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Returns false for null or empty input without creating a file, and true after writing and
     * the optional upload. Values are matched to columns by position, row[i] to the schema's i-th
     * field, so the RowMeta or filemeta column order must match the arrays.
     */
    public Boolean write(List<Object[]> dataRows, FileInfoDTO fileInfo, RowMeta rowMeta) {
        if (dataRows == null || dataRows.isEmpty()) return false;
        MessageType schema = resolveSchema(fileInfo);
        if (isDefaultSchema(schema)) {
            schema = buildSchemaFromRowMeta(rowMeta);
        }
        String filePath = resolveFilePath(fileInfo);
        ensureParentDirs(filePath);
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        int fieldCount = schema.getFieldCount();
        RawParquetWriter writer = null;
        try {
            writer = new RawParquetWriter(filePath, schema);
            for (Object[] row : dataRows) {
                Group group = factory.newGroup();
                // The loop stops at the shorter of schema width and row length. A 3-value row
                // under a 5-column schema fills columns 0 to 2 and leaves 3 and 4 unset; values
                // beyond the schema's width are ignored.
                for (int i = 0; i < fieldCount && i < row.length; ++i) {
                    Object value = row[i];
                    // Empty strings and a single space are treated like null, so they never reach
                    // the numeric parsers in addPrimitiveValue.
                    if (value == null || "".equals(value) || " ".equals(value)) continue;
                    Type field = schema.getType(i);
                    String colName = field.getName();
                    if (field.isPrimitive()) {
                        this.addPrimitiveValue(group, colName, field.asPrimitiveType().getPrimitiveTypeName(), value);
                        continue;
                    }
                    group.add(colName, value.toString());
                }
                writer.write(group);
            }
            writer.close();
            writer = null;

            // The upload runs only after the writer is closed and only when a file name is set.
            // Being inside the try, its failures are wrapped like write failures.
            if (fileInfo.getFileName() != null && !fileInfo.getFileName().isEmpty()) {
                FileUtils.uploadFile(fileInfo.getFileName(), fileInfo.getFilepath(), fileInfo.getFilepath());
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("List<Object[]> 写入 Parquet 失败:%1$s", "SyncFileWriter_4", "fi-calx-algox", new Object[]{filePath}), e);
        } finally {
            if (writer != null) {
                // Errors from this cleanup close are swallowed, so the caller sees the wrapped
                // write failure instead.
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    /**
     * Appends rows to the target file. Files below the size threshold are read back and rewritten
     * together with the new rows; larger files get a new numbered sibling file instead.
     */
    public String append(List<Object[]> dataRows, FileInfoDTO fileInfo, RowMeta rowMeta) {
        // Returns null and writes nothing for null or empty input; otherwise returns the path
        // actually written. A missing target goes through write(List, FileInfoDTO, RowMeta), the
        // only branch here that also uploads.
        if (dataRows == null || dataRows.isEmpty()) return null;
        String originalPath = resolveFilePath(fileInfo);
        File originalFile = new File(originalPath);
        if (!originalFile.exists()) {
            write(dataRows, fileInfo, rowMeta);
            return originalPath;
        }
        // With the default threshold of 134217728 bytes (128 MiB), a 200 MiB file gets a sibling
        // such as out_1.parquet, while a 10 MiB file is read back and rewritten in place.
        if (originalFile.length() >= this.appendFileSizeThreshold) {
            String appendPath = generateAppendFilePath(originalPath);
            return writeToPath(dataRows, fileInfo, rowMeta, appendPath);
        }
        return mergeAndRewrite(dataRows, fileInfo, rowMeta, originalPath);
    }

    /**
     * Existing rows come first and new rows after, so the rewritten file keeps the old order with
     * the new rows at the end. The whole merged list is held in memory; only files under the
     * append threshold reach this path.
     */
    private String mergeAndRewrite(List<Object[]> dataRows, FileInfoDTO fileInfo, RowMeta rowMeta, String filePath) {
        List<Object[]> existingRows = readExistingRows(filePath, rowMeta);
        List<Object[]> mergedRows = new ArrayList<>(existingRows.size() + dataRows.size());
        mergedRows.addAll(existingRows);
        mergedRows.addAll(dataRows);
        return writeToPath(mergedRows, fileInfo, rowMeta, filePath);
    }

    /**
     * Same per-row conversion as write(List, FileInfoDTO, RowMeta), but to an explicit path and
     * without the upload. The schema is resolved again on every call, so a merged rewrite matches
     * the earlier file's layout only if the file info and RowMeta are unchanged.
     */
    private String writeToPath(List<Object[]> dataRows, FileInfoDTO fileInfo, RowMeta rowMeta, String filePath) {
        MessageType schema = resolveSchema(fileInfo);
        if (isDefaultSchema(schema)) {
            schema = buildSchemaFromRowMeta(rowMeta);
        }
        ensureParentDirs(filePath);
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        int fieldCount = schema.getFieldCount();
        RawParquetWriter writer = null;
        try {
            writer = new RawParquetWriter(filePath, schema);
            for (Object[] row : dataRows) {
                Group group = factory.newGroup();
                for (int i = 0; i < fieldCount && i < row.length; ++i) {
                    Object value = row[i];
                    if (value == null || "".equals(value) || " ".equals(value)) continue;
                    Type field = schema.getType(i);
                    String colName = field.getName();
                    if (field.isPrimitive()) {
                        this.addPrimitiveValue(group, colName, field.asPrimitiveType().getPrimitiveTypeName(), value);
                    } else {
                        group.add(colName, value.toString());
                    }
                }
                writer.write(group);
            }
            writer.close();
            writer = null;
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(ResManager.loadKDString("List<Object[]> 追加写入 Parquet 失败:%1$s", "SyncFileWriter_5", "fi-calx-algox", new Object[]{filePath}), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
        return filePath;
    }

    /**
     * Reads the file through ParquetFileReader with the caller's RowMeta and copies each row into
     * an array in RowMeta field order, the positional layout writeToPath expects. Any exception
     * discards partial results and returns an empty list, so the following rewrite then holds only
     * the new rows.
     */
    private List<Object[]> readExistingRows(String filePath, RowMeta rowMeta) {
        List<Object[]> rows = new ArrayList<>();
        try {
            DataSet dataSet = ParquetFileReader.readAsDataSet(filePath, rowMeta);
            if (dataSet != null) {
                String[] fieldNames = rowMeta.getFieldNames();
                for (Row row : dataSet) {
                    Object[] rowData = new Object[fieldNames.length];
                    for (int i = 0; i < fieldNames.length; i++) {
                        rowData[i] = row.get(fieldNames[i]);
                    }
                    rows.add(rowData);
                }
                dataSet.close();
            }
        } catch (Exception e) {
            rows.clear();
        }
        return rows;
    }

    /**
     * Picks the next numbered sibling after the highest existing number. For /d/out.parquet with
     * siblings out_1.parquet, out_3.parquet and out_x.parquet, the prefix is out_ and the
     * extension .parquet, out_x is skipped as non-numeric, and the result is /d/out_4.parquet;
     * gaps such as 2 are not refilled.
     */
    private String generateAppendFilePath(String originalPath) {
        File originalFile = new File(originalPath);
        File parentDir = originalFile.getParentFile();
        String fileName = originalFile.getName();
        int dotIndex = fileName.lastIndexOf('.');
        // A dot at index 0, as in a hidden name, or no dot at all makes the whole name the base,
        // with an empty extension.
        String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        String extension = dotIndex > 0 ? fileName.substring(dotIndex) : "";
        int nextSeq = 1;
        if (parentDir != null && parentDir.exists()) {
            String prefix = baseName + "_";
            File[] existingFiles = parentDir.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(extension));
            if (existingFiles != null) {
                for (File f : existingFiles) {
                    String fName = f.getName();
                    // The text between prefix and extension must be a plain integer; anything
                    // else, including an empty string, is skipped by the catch below.
                    String seqStr = fName.substring(prefix.length(), fName.length() - extension.length());
                    try {
                        int seq = Integer.parseInt(seqStr);
                        if (seq >= nextSeq) {
                            nextSeq = seq + 1;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        // With no parent directory, the new name resolves against the working directory through
        // getAbsolutePath.
        return new File(parentDir, baseName + "_" + nextSeq + extension).getAbsolutePath();
    }

    /**
     * Size in bytes at or above which append writes a new sibling file instead of merging; the
     * default is 128 MiB.
     */
    private long appendFileSizeThreshold = 134217728L;

    /**
     * Takes effect on the next append call. A value of 0 or less sends every existing file to a
     * sibling, since a file's length is never negative.
     */
    public void setAppendFileSizeThreshold(long threshold) {
        this.appendFileSizeThreshold = threshold;
    }

    /**
     * Each RowMeta field becomes a required column of the mapped type, in RowMeta order, inside a
     * message named schema. A name whose index lookup is negative is left out.
     */
    private static MessageType buildSchemaFromRowMeta(RowMeta rowMeta) {
        Types.MessageTypeBuilder builder = Types.buildMessage();
        String[] fieldNames = rowMeta.getFieldNames();
        for (String fieldName : fieldNames) {
            int idx = rowMeta.getFieldIndex(fieldName);
            if (idx < 0) continue;
            Field field = rowMeta.getField(idx);
            PrimitiveType.PrimitiveTypeName type = mapToParquetType(field.getDataType());
            builder.required(type).named(fieldName);
        }
        return builder.named("schema");
    }

    /**
     * A filemeta that starts with message once trimmed is parsed as a Parquet schema string.
     * Anything else, including null or empty, yields the placeholder: one required BINARY column
     * named data, which callers detect with isDefaultSchema.
     */
    private MessageType resolveSchema(FileInfoDTO fileInfo) {
        if (fileInfo.getFilemeta() != null && !fileInfo.getFilemeta().isEmpty()) {
            String filemeta = fileInfo.getFilemeta().trim();
            if (filemeta.startsWith("message")) {
                return MessageTypeParser.parseMessageType(filemeta);
            }
        }
        return (MessageType) Types.buildMessage().required(PrimitiveType.PrimitiveTypeName.BINARY).named("data").named("schema");
    }

    /**
     * Matches by shape, not identity, so a filemeta schema with exactly one column named data also
     * counts as the placeholder and is replaced by a derived schema.
     */
    private boolean isDefaultSchema(MessageType schema) {
        return schema.getFields().size() == 1 && ((Type) schema.getFields().get(0)).getName().equals("data");
    }

    /**
     * Public counterpart of buildSchemaFromRowMeta that takes the RowMeta from the DataSet; both
     * build the same columns from the same metadata.
     */
    public static MessageType buildSchemaFromDataSet(DataSet dataSet) {
        Types.MessageTypeBuilder builder = Types.buildMessage();
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        for (String fieldName : fieldNames) {
            int idx = dataSet.getRowMeta().getFieldIndex(fieldName);
            if (idx < 0) continue;
            Field field = dataSet.getRowMeta().getField(idx);
            PrimitiveType.PrimitiveTypeName type = mapToParquetType(field.getDataType());
            builder.required(type).named(fieldName);
        }
        return builder.named("schema");
    }

    /**
     * BigDecimal maps to BINARY and is stored by addPrimitiveValue as its plain string, keeping
     * the exact digits. Dates map to INT64 holding epoch milliseconds. Any type not listed,
     * strings included, becomes BINARY text.
     */
    private static PrimitiveType.PrimitiveTypeName mapToParquetType(DataType dataType) {
        if (dataType == DataType.IntegerType) {
            return PrimitiveType.PrimitiveTypeName.INT32;
        } else if (dataType == DataType.LongType) {
            return PrimitiveType.PrimitiveTypeName.INT64;
        } else if (dataType == DataType.DoubleType) {
            return PrimitiveType.PrimitiveTypeName.DOUBLE;
        } else if (dataType == DataType.BooleanType) {
            return PrimitiveType.PrimitiveTypeName.BOOLEAN;
        } else if (dataType == DataType.BigDecimalType) {
            return PrimitiveType.PrimitiveTypeName.BINARY;
        } else if (dataType == DataType.DateType) {
            return PrimitiveType.PrimitiveTypeName.INT64;
        } else {
            return PrimitiveType.PrimitiveTypeName.BINARY;
        }
    }

    /**
     * Types come from each property's current runtime value, not its declared type. Integer and
     * Long both become INT64, Double and Float become DOUBLE, and a null value falls to BINARY, so
     * a column can end up as text only because the sample object had no value there. A null object
     * gets the placeholder schema.
     */
    private MessageType buildSchemaFromDynamicObject(DynamicObject dynamicObject) {
        Types.MessageTypeBuilder builder = Types.buildMessage();
        if (dynamicObject == null) {
            return (MessageType) builder.required(PrimitiveType.PrimitiveTypeName.BINARY).named("data").named("schema");
        } else {
            for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
                String fieldName = property.getName();
                Object value = dynamicObject.get(fieldName);
                PrimitiveType.PrimitiveTypeName type;
                if (!(value instanceof Double) && !(value instanceof Float)) {
                    if (value instanceof Long || value instanceof Integer) {
                        type = PrimitiveType.PrimitiveTypeName.INT64;
                    } else if (value instanceof Boolean) {
                        type = PrimitiveType.PrimitiveTypeName.BOOLEAN;
                    } else if (value instanceof Date) {
                        type = PrimitiveType.PrimitiveTypeName.INT64;
                    } else if (value instanceof BigDecimal) {
                        type = PrimitiveType.PrimitiveTypeName.BINARY;
                    } else {
                        type = PrimitiveType.PrimitiveTypeName.BINARY;
                    }
                } else {
                    type = PrimitiveType.PrimitiveTypeName.DOUBLE;
                }
                builder.required(type).named(fieldName);
            }
            return builder.named("schema");
        }
    }

    /**
     * Linear search by exact, case-sensitive name; returns null when no column matches.
     */
    private Type findField(MessageType schema, String name) {
        for (Type f : schema.getFields()) if (f.getName().equals(name)) return f;
        return null;
    }

    /**
     * Converts a value to the column's physical type, accepting either the natural Java type or
     * its string form. An unparseable string throws NumberFormatException, which the write methods
     * wrap. FLOAT is reachable only through a filemeta schema, since none of the derived schemas
     * produce it.
     */
    private void addPrimitiveValue(Group group, String col, PrimitiveType.PrimitiveTypeName typeName, Object value) {
        switch (typeName) {
            case INT32: {
                // Numbers are narrowed by intValue: a Double 3.9 is stored as 3, and a Long
                // outside the int range wraps around.
                if (value instanceof Number) group.add(col, ((Number) value).intValue());
                else group.add(col, Integer.parseInt(value.toString()));
                break;
            }
            case INT64: {
                // Dates become epoch milliseconds, and strings go through parseDateStringToMillis,
                // which also accepts plain digit strings.
                if (value instanceof Date) group.add(col, ((Date) value).getTime());
                else if (value instanceof Number) group.add(col, ((Number) value).longValue());
                else group.add(col, parseDateStringToMillis(value.toString()));
                break;
            }
            case FLOAT: {
                if (value instanceof Number) group.add(col, ((Number) value).floatValue());
                else group.add(col, Float.parseFloat(value.toString()));
                break;
            }
            case DOUBLE: {
                if (value instanceof Number) group.add(col, ((Number) value).doubleValue());
                else group.add(col, Double.parseDouble(value.toString()));
                break;
            }
            case BOOLEAN: {
                // Any string other than true, ignoring case, stores false, so yes or 1 become
                // false.
                if (value instanceof Boolean) group.add(col, ((Boolean) value).booleanValue());
                else group.add(col, Boolean.parseBoolean(value.toString()));
                break;
            }
            default: {
                // toPlainString stores a BigDecimal of 1E+3 as 1000 rather than in exponent form.
                // Every other value, including values for physical types not listed above, is
                // written as its toString text.
                if (value instanceof BigDecimal) group.add(col, ((BigDecimal) value).toPlainString());
                else group.add(col, value.toString());
                break;
            }
        }
    }

    /**
     * Tries three forms in turn: JDBC timestamp text (yyyy-[m]m-[d]d hh:mm:ss[.f...]), then a
     * yyyy-MM-dd date at midnight in the JVM default time zone, then a plain long. For 12345 the
     * first two fail and 12345 is returned; if all three fail, the last NumberFormatException
     * propagates.
     */
    private long parseDateStringToMillis(String str) {
        try {
            return Timestamp.valueOf(str).getTime();
        } catch (IllegalArgumentException e) {
            try {
                // A new formatter per call keeps the method free of shared mutable state. parse
                // reads only a leading match, so text after the date is ignored.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                return sdf.parse(str).getTime();
            } catch (Exception e2) {
                return Long.parseLong(str);
            }
        }
    }

    /**
     * Walks the schema's columns, not the object's properties, and reads each value by column
     * name. Every column is treated as primitive, so a group column in a filemeta schema makes
     * asPrimitiveType throw, which surfaces as a wrapped write failure.
     */
    private Group dynamicObjectToGroup(DynamicObject obj, MessageType schema, SimpleGroupFactory factory) {
        Group group = factory.newGroup();
        for (Type field : schema.getFields()) {
            String name = field.getName();
            Object value = obj.get(name);
            if (value == null) continue;

            this.addPrimitiveValue(group, name, field.asPrimitiveType().getPrimitiveTypeName(), value);
        }

        return group;
    }

    /**
     * Joins path and name by plain concatenation with no separator, so the filepath must end with
     * one: /out/ and a.parquet give /out/a.parquet, while /out gives /outa.parquet. Without a
     * name, the filepath is the whole path.
     */
    private String resolveFilePath(FileInfoDTO fileInfo) {
        String path = fileInfo.getFilepath();
        String name = fileInfo.getFileName();
        if (name != null && !name.isEmpty()) {
            return path + name;
        }
        return path;
    }

    /**
     * Creates all missing ancestor directories. A bare file name has no parent and needs nothing.
     */
    private void ensureParentDirs(String filePath) {
        File parent = (new File(filePath)).getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
    }
}
