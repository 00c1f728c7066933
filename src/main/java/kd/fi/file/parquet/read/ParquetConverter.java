/*
 * Turns Parquet example Group records into Algo rows. schemaToRowMeta maps each top-level schema
 * field to an Algo Field. getGroupValue pulls one field of one record into a Java value whose type
 * matches that mapping. groupsToDataSet combines both to build an in-memory DataSet from records
 * already read. ParquetFileInput's row iterator calls getGroupValue directly for streamed rows.
 */
package kd.fi.file.parquet.read;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/**
 * Parquet Group 到 Algo 类型的转换器。
 * <p>
 * 负责将 Parquet 的 Group 对象转换为 DataSet 行数据。
 */
public class ParquetConverter {

    /**
     * The fully qualified class name serves as the Algo name for every DataSet built here.
     */
    private static final String ALGO_NAME = ParquetConverter.class.getName();

    private ParquetConverter() {}

    /**
     * 将 Parquet Group 列表转换为 DataSet。
     *
     * @param groups 已读取的 Group 列表
     * @param schema Parquet schema
     * @param rowMeta 目标 RowMeta，可为 null（会根据 schema 自动创建）
     * @return 转换后的 DataSet
     */
    public static DataSet groupsToDataSet(List<Group> groups, MessageType schema, RowMeta rowMeta) {
        if (rowMeta == null) {
            rowMeta = schemaToRowMeta(schema);
        }
        Algo algo = Algo.create(ALGO_NAME);
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        // Row width and value positions come from the schema's top-level fields; the rowMeta only
        // types the builder. A supplied rowMeta therefore has to list its fields in schema order
        // for values to land in the right columns.
        final int fieldCount = schema.getFieldCount();

        for (Group group : groups) {
            Object[] row = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                // Values are fetched by position, so column i of the row is schema field i.
                row[i] = getGroupValue(group, schema.getType(i), i);
            }
            builder.append(row);
        }
        return builder.build();
    }

    /**
     * 将 Parquet Group 列表转换为 Input。
     */
    public static Input groupsToInput(List<Group> groups, MessageType schema) {
        RowMeta rowMeta = schemaToRowMeta(schema);
        // The same rowMeta object types the DataSet and is handed to DataSetInput, so both
        // describe identical columns.
        DataSet ds = groupsToDataSet(groups, schema, rowMeta);
        return new DataSetInput(ds, rowMeta);
    }

    /**
     * 根据 Parquet schema 创建 RowMeta。
     */
    public static RowMeta schemaToRowMeta(MessageType schema) {
        Field[] fields = new Field[schema.getFieldCount()];
        for (int i = 0; i < schema.getFieldCount(); i++) {
            Type type = schema.getType(i);
            fields[i] = new Field(type.getName(), parquetTypeToDataType(type));
        }
        return new RowMeta(fields);
    }

    /**
     * Must agree with getGroupValue. Non-primitive (group) fields and BINARY, INT96 and
     * FIXED_LEN_BYTE_ARRAY all become StringType. FLOAT is widened to DoubleType because
     * getGroupValue casts floats to double.
     */
    private static DataType parquetTypeToDataType(Type type) {
        if (!type.isPrimitive()) {
            return DataType.StringType;
        }
        PrimitiveType.PrimitiveTypeName typeName = type.asPrimitiveType().getPrimitiveTypeName();
        switch (typeName) {
            case INT32:   return DataType.IntegerType;
            case INT64:   return DataType.LongType;
            case FLOAT:
            case DOUBLE:  return DataType.DoubleType;
            case BOOLEAN: return DataType.BooleanType;
            default:      return DataType.StringType;
        }
    }

    /**
     * 从 Group 中获取指定类型的值。
     */
    public static Object getGroupValue(Group group, Type type, int fieldIndex) {
        // A repetition count of 0 means the optional field is absent in this record, which yields
        // null. Only index 0 is read below, so a repeated field contributes just its first value.
        if (group.getFieldRepetitionCount(fieldIndex) == 0) {
            return null;
        }
        if (!type.isPrimitive()) {
            // Nested groups are returned as their string form, matching the StringType chosen in
            // parquetTypeToDataType.
            return group.getValueToString(fieldIndex, 0);
        }
        PrimitiveType.PrimitiveTypeName typeName = type.asPrimitiveType().getPrimitiveTypeName();
        switch (typeName) {
            case INT32:
                return group.getInteger(fieldIndex, 0);
            case INT64:
                return group.getLong(fieldIndex, 0);
            case FLOAT:
                // Cast to double so the Java value matches the DoubleType column.
                return (double) group.getFloat(fieldIndex, 0);
            case DOUBLE:
                return group.getDouble(fieldIndex, 0);
            case BOOLEAN:
                return group.getBoolean(fieldIndex, 0);
            case BINARY: {
                Binary binary = group.getBinary(fieldIndex, 0);
                // Binary values are decoded as UTF-8 text; a null Binary stays null.
                return binary != null ? binary.toStringUsingUTF8() : null;
            }
            default:
                // INT96, FIXED_LEN_BYTE_ARRAY and any other primitive fall back to the value's
                // string form.
                return group.getValueToString(fieldIndex, 0);
        }
    }

    /**
     * 从 Parquet schema 提取列名列表。
     */
    public static List<String> getColumnNames(MessageType schema) {
        // 16 is only an initial capacity; the list grows to the real field count.
        List<String> names = new ArrayList<>(16);
        for (Type field : schema.getFields()) {
            names.add(field.getName());
        }
        return names;
    }
}
