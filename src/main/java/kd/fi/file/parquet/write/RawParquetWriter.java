/*
 * Writes Parquet files directly to a local file stream, using the Parquet column writers to encode
 * rows and building the row-group and footer metadata itself. The constructor opens the file and
 * writes the leading magic bytes. write() buffers Group rows in pendingRows, and each full batch
 * goes through flushRowGroup(): the rows are encoded into a RawPageWriteStore, each column's bytes
 * are copied to the file, and a RowGroup entry is recorded. close() flushes any remaining rows,
 * then writeFooter() turns the collected rowGroups and the flattened schema into the trailing
 * metadata. The running byte count in position is what every recorded file offset comes from, so
 * every write to out before the footer must also advance it.
 */
package kd.fi.file.parquet.write;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.ColumnWriteStore;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.format.ColumnChunk;
import org.apache.parquet.format.ColumnMetaData;
import org.apache.parquet.format.CompressionCodec;
import org.apache.parquet.format.Encoding;
import org.apache.parquet.format.FieldRepetitionType;
import org.apache.parquet.format.FileMetaData;
import org.apache.parquet.format.RowGroup;
import org.apache.parquet.format.SchemaElement;
import org.apache.parquet.format.Util;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/**
 * 原始 Parquet 文件写入器，不依赖 Hadoop FileSystem。
 *
 * 文件结构：
 * <pre>
 *   [magic: "PAR1" 4字节]
 *   [row group 1 pages...]
 *   [row group 2 pages...]
 *   [...]
 *   [footer（thrift 序列化的 FileMetaData）]
 *   [footer_length: 4字节 little-endian int]
 *   [magic: "PAR1" 4字节]
 * </pre>
 *
 * 使用方式：
 * 1. 在构造时传入目标文件路径和消息类型（schema）
 * 2. 逐行调用 {@link #write(Group)} 写入数据
 * 3. 最后调用 {@link #close()} 完成写入（写入 footer）
 */
class RawParquetWriter implements Closeable {

    /**
     * 完成写入，生成 footer 并关闭文件。
     * <p>
     * 如果还有未 flush 的行，会先 flush 一个 row group。
     *
     * @throws IOException IO 异常
     */
    @Override
    public void close() throws IOException {
        try {
            // The pending rows must become a row group before the footer is written, because the
            // footer only lists the entries already in rowGroups.
            if (!pendingRows.isEmpty()) {
                flushRowGroup();
            }
            writeFooter();
        } finally {
            // The stream is closed in finally so the file handle is released even when flushing or
            // writing the footer throws; in that case the file has no valid footer.
            out.close();
        }
    }

    // ---------------------------------------------------------------

    private static final byte[] MAGIC = { 'P', 'A', 'R', '1' };

    private final MessageType schema;
    private final OutputStream out;
    private final ParquetProperties props;

    private final ColumnIOFactory ioFactory;
    /**
     * Holds references to the caller's Group objects until the next flush, so at most
     * ROW_GROUP_SIZE rows are kept in memory.
     */
    private final List<Group> pendingRows = new ArrayList<>(16);
    /**
     * Grows by one entry per flushed batch and is only read when the footer is written.
     */
    private final List<RowGroup> rowGroups = new ArrayList<>(16);
    /**
     * Absolute byte offset of the next byte written to out; it starts at 4 once the magic has been
     * written.
     */
    private long position = 0L;

    /**
     * 最大行组大小（行数），默认10000行。
     * <p>
     * 在达到此行数时会自动 flush。
     */
    private static final int ROW_GROUP_SIZE = 10000;

    /**
     * 创建写入器
     */
    RawParquetWriter(String filePath, MessageType schema) throws IOException {
        this.schema = schema;
        this.out = new BufferedOutputStream(new FileOutputStream(filePath));
        this.props = ParquetProperties.builder().build();
        this.ioFactory = new ColumnIOFactory();

        // Writing the magic here moves position to 4, so the first row group's recorded file
        // offset is 4.
        writeMagic();
    }

    /**
     * 写入一行数据。
     * <p>
     * 当待写入的行数达到 {@link #ROW_GROUP_SIZE} 时会自动触发 flush。
     *
     * @param group 一行数据
     * @throws IOException IO 异常
     */
    void write(Group group) throws IOException {
        pendingRows.add(group);
        // The check runs after adding, so a flush happens exactly when the 10000th pending row
        // arrives and the batch is then cleared.
        if (pendingRows.size() >= ROW_GROUP_SIZE) {
            flushRowGroup();
        }
    }

    // ---------------------------------------------------------------
    // 内部实现
    // ---------------------------------------------------------------

    private void writeMagic() throws IOException {
        out.write(MAGIC);
        // position must grow with every byte that reaches out, or all later column and row-group
        // offsets would be shifted.
        position += MAGIC.length;
    }

    /**
     * 将当前的 pendingRows 作为一个 RowGroup flush 到文件中。
     * <p>
     * 该方法会：
     * <ul>
     *   <li>使用 RawPageWriteStore 缓存所有页数据</li>
     *   <li>将页数据写入输出流，并记录每个列块的元数据</li>
     *   <li>构建并记录 RowGroup 元数据 {@link RowGroup}</li>
     * </ul>
     * 清空 pendingRows 列表。
     *
     * @throws IOException IO 异常
     */
    private void flushRowGroup() throws IOException {
        if (pendingRows.isEmpty()) {
            return;
        }

        // Captured before any column bytes are written so RowGroup.file_offset points at the first
        // byte of this batch.
        long rowGroupStart = position;

        // A fresh page store and column write store are built for each batch, so no pages carry
        // over from one row group to the next.
        RawPageWriteStore pageWriteStore = new RawPageWriteStore(schema);
        ColumnWriteStore writeStore = props.newColumnWriteStore(schema, pageWriteStore);
        MessageColumnIO columnIO = ioFactory.getColumnIO(schema);
        RecordConsumer recordConsumer = columnIO.getRecordWriter(writeStore);

        for (Group group : pendingRows) {
            recordConsumer.startMessage();
            writeGroup(recordConsumer, group, schema);
            // endMessage already ends the record in the column write store.
            recordConsumer.endMessage();
        }
        // Closing the write store pushes the values still buffered in the column writers into
        // pageWriteStore; the page cache is only read after this point.
        writeStore.close();

        // 把本批列数据写入文件，收集元数据
        List<RawPageWriteStore.ColChunkInfo> colInfos = flushColumnsToFile(pageWriteStore, rowGroupStart);

        // 构建 RowGroup 元数据
        rowGroups.add(buildRowGroupMeta(colInfos, pendingRows.size(), rowGroupStart));

        pendingRows.clear();
    }

    /**
     * 将页级记录信息的 flush 数据写入输出流，并收集各列块的元数据。
     * <p>
     * 对于每一列：
     * <ul>
     *   <li>从 RawPageWriteStore 中获取该列的页数据缓存</li>
     *   <li>记录该列块在文件中的起始偏移</li>
     *   <li>将页数据写入输出流</li>
     *   <li>收集该列块的元数据（偏移、压缩大小、未压缩大小、值数等）</li>
     * </ul>
     *
     * @param pageWriteStore  当前 row group 的页数据缓存
     * @param rowGroupStart   row group 在文件中的起始偏移
     * @return 各列块的元数据列表
     * @throws IOException IO 异常
     */
    private List<RawPageWriteStore.ColChunkInfo> flushColumnsToFile(RawPageWriteStore pageWriteStore,
            long rowGroupStart) throws IOException {
        List<RawPageWriteStore.ColChunkInfo> result = new ArrayList<>(16);
        // Columns are written in schema column order, so chunks sit back to back in the file and
        // their offsets increase in that order.
        for (ColumnDescriptor col : schema.getColumns()) {
            // The map key is the column path joined with dots, so a column at path [g, b] is
            // looked up as "g.b".
            String key = String.join(".", col.getPath());
            RawPageWriteStore.ColPages cp = pageWriteStore.colPagesMap.get(key);
            long colStart = position;
            if (cp != null) {
                // Each column is first serialized into memory, so its byte length is known before
                // it is written and added to position.
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                RawPageWriteStore.ColChunkInfo info = cp.flushTo(buf, col);
                // The chunk start and data page offset are both the absolute file position. For
                // example, in a batch starting at 4 with a first column of 120 bytes, the second
                // column starts at 124.
                info.absoluteStartOffset = colStart;
                info.dataPageOffset = colStart;
                byte[] colBytes = buf.toByteArray();
                out.write(colBytes);
                position += colBytes.length;
                result.add(info);
            } else {
                // 该列无数据，写空 ColChunkInfo
                RawPageWriteStore.ColChunkInfo info = new RawPageWriteStore.ColChunkInfo(col, 0L, 0L, -1L);
                info.absoluteStartOffset = colStart;
                info.dataPageOffset = colStart;
                result.add(info);
            }
        }
        return result;
    }

    /**
     * 构建 Row Group 元数据。
     * <p>
     * 将各列块的元数据转换为 {@link RowGroup} 对象，用于构建文件 footer。
     *
     * @param colInfos 各列块的元数据列表
     * @param rowCount row group 的行数
     * @param rowGroupStart row group 在文件中的起始偏移
     * @return row group 元数据对象
     */
    private RowGroup buildRowGroupMeta(List<RawPageWriteStore.ColChunkInfo> colInfos, int rowCount,
            long rowGroupStart) {
        List<ColumnChunk> chunks = new ArrayList<>(16);
        long totalBytes = 0;
        for (RawPageWriteStore.ColChunkInfo info : colInfos) {
            ColumnDescriptor desc = info.descriptor;
            PrimitiveType pt = desc.getPrimitiveType();
            List<String> pathList = new ArrayList<>(16);
            // The column path is copied into a mutable list because ColumnMetaData takes a List of
            // path segments rather than the descriptor's array.
            Collections.addAll(pathList, desc.getPath());

            ColumnMetaData meta = new ColumnMetaData(toFormatType(pt.getPrimitiveTypeName()),
                Collections.singletonList(Encoding.PLAIN),
                pathList,
                CompressionCodec.UNCOMPRESSED,
                info.totalValues,
                info.totalCompressedSize, // total_uncompressed_size（未压缩=UNCOMPRESSED，两者相同）
                info.totalCompressedSize, // total_compressed_size
                info.dataPageOffset);

            // A negative dictionaryPageOffset means no dictionary was recorded; otherwise the
            // dictionary offset is set to the chunk's start offset.
            if (info.dictionaryPageOffset >= 0) {
                meta.setDictionary_page_offset(info.absoluteStartOffset);
            }

            ColumnChunk chunk = new ColumnChunk(info.absoluteStartOffset);
            chunk.setMeta_data(meta);
            chunks.add(chunk);
            // The row group's byte total is the sum of the chunk sizes, which equal the compressed
            // sizes because no codec is applied.
            totalBytes += info.totalCompressedSize;
        }

        RowGroup rg = new RowGroup(chunks, totalBytes, rowCount);
        // file_offset gives readers the absolute start of the row group, using the position
        // captured before its columns were written.
        rg.setFile_offset(rowGroupStart);
        return rg;
    }

    /**
     * 组装并写入文件末尾的 footer。
     * <p>
     * footer 结构：
     * <pre>
     *   [thrift 序列化的 FileMetaData]
     *   [4 字节 little-endian int: footer 长度]
     *   [4 字节 magic: "PAR1"]
     * </pre>
     *
     * @throws IOException IO 异常
     */
    private void writeFooter() throws IOException {
        List<SchemaElement> schemaElements = buildSchemaElements();
        FileMetaData fileMeta =
            new FileMetaData(1, schemaElements, rowGroups.stream().mapToLong(RowGroup::getNum_rows).sum(), rowGroups);

        ByteArrayOutputStream footerBuf = new ByteArrayOutputStream();
        Util.writeFileMetaData(fileMeta, footerBuf);
        byte[] footerBytes = footerBuf.toByteArray();

        out.write(footerBytes);

        // The length covers only the serialized metadata. For example, a 300-byte footer is
        // written as bytes 2C 01 00 00.
        ByteBuffer lenBuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        lenBuf.putInt(footerBytes.length);
        out.write(lenBuf.array());

        // position is not advanced here because nothing is written after the footer.
        out.write(MAGIC);
    }

    /**
     * The schema is flattened depth-first, with each group element followed by its children. For
     * example, a message with fields a and g{b, c} becomes root(2), a, g(2), b, c.
     */
    private List<SchemaElement> buildSchemaElements() {
        List<SchemaElement> elements = new ArrayList<>(16);
        SchemaElement root = new SchemaElement(schema.getName());
        // num_children tells readers how many following elements belong to this node; without it
        // the flat list could not be rebuilt into a tree.
        root.setNum_children(schema.getFieldCount());
        elements.add(root);

        for (Type field : schema.getFields()) {
            addSchemaElements(elements, field);
        }
        return elements;
    }

    private void addSchemaElements(List<SchemaElement> elements, Type field) {
        SchemaElement se = new SchemaElement(field.getName());
        se.setRepetition_type(toRepetition(field.getRepetition()));
        if (field.isPrimitive()) {
            PrimitiveType pt = field.asPrimitiveType();
            se.setType(toFormatType(pt.getPrimitiveTypeName()));
            // Only fixed-length byte arrays carry a type_length; other primitive types omit it.
            if (pt.getPrimitiveTypeName() == PrimitiveType.PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY) {
                se.setType_length(pt.getTypeLength());
            }
            elements.add(se);
            return;
        }
        GroupType gt = field.asGroupType();
        // The group element is added before recursing so that its children follow it directly in
        // the list.
        se.setNum_children(gt.getFieldCount());
        elements.add(se);
        for (Type child : gt.getFields()) {
            addSchemaElements(elements, child);
        }
    }

    /**
     * 写入一行 Group 数据。
     * <p>
     * 使用 RecordConsumer API 遍历 MessageType，逐字段写入。
     * 对于 REQUIRED 字段缺失的情况，写入零值。
     *
     * @param consumer 记录消费者
     * @param group    数据行
     * @param type     消息类型
     */
    private void writeGroup(RecordConsumer consumer, Group group, MessageType type) {
        for (int i = 0; i < type.getFieldCount(); i++) {
            Type field = type.getType(i);
            String name = field.getName();
            // The index is looked up by name and is passed both to the Group getters and to the
            // consumer's startField/endField.
            int idx = type.getFieldIndex(name);
            // The repetition count is 0 when the row never set the field, 1 for a single value,
            // and more for repeated fields.
            int valueCount = group.getFieldRepetitionCount(idx);

            boolean isRequired = field.getRepetition() == Type.Repetition.REQUIRED;
            // A missing optional or repeated field is skipped entirely, which the record writer
            // stores as null or as an empty repetition. A missing required field is filled with a
            // zero value so the row still has the required field.
            if (valueCount == 0) {
                if (isRequired) {
                    consumer.startField(name, idx);
                    // This default path assumes the missing required field is primitive, since it
                    // calls asPrimitiveType().
                    writeDefaultPrimitive(consumer, field.asPrimitiveType().getPrimitiveTypeName());
                    consumer.endField(name, idx);
                }
                continue;
            }

            consumer.startField(name, idx);
            // Each repeated value is written inside one startField/endField pair, in the order of
            // its value index.
            for (int j = 0; j < valueCount; j++) {
                if (!field.isPrimitive()) {
                    // 嵌套类型（GROUP）的值不写入
                    continue;
                }
                PrimitiveType.PrimitiveTypeName typeName = field.asPrimitiveType().getPrimitiveTypeName();
                writePrimitive(consumer, group, idx, j, typeName);
            }
            consumer.endField(name, idx);
        }
    }

    /**
     * 写入默认值（REQUIRED 字段缺失时使用）。
     * <p>
     * 对于不同类型使用对应的零值：
     * <ul>
     *   <li>INT32: 0</li>
     *   <li>INT64: 0</li>
     *   <li>FLOAT: 0f</li>
     *   <li>DOUBLE: 0d</li>
     *   <li>BOOLEAN: false</li>
     *   <li>其他: 空二进制</li>
     * </ul>
     *
     * @param consumer 记录消费者
     * @param typeName 基本类型
     */
    private void writeDefaultPrimitive(RecordConsumer consumer, PrimitiveType.PrimitiveTypeName typeName) {
        switch (typeName) {
            case INT32:
                consumer.addInteger(0);
                break;
            case INT64:
                consumer.addLong(0L);
                break;
            case FLOAT:
                consumer.addFloat(0f);
                break;
            case DOUBLE:
                consumer.addDouble(0d);
                break;
            case BOOLEAN:
                consumer.addBoolean(false);
                break;
            // BINARY, FIXED_LEN_BYTE_ARRAY and any other type name get Binary.EMPTY.
            default:
                consumer.addBinary(Binary.EMPTY);
        }
    }

    private void writePrimitive(RecordConsumer consumer, Group group, int fieldIndex, int valueIndex,
            PrimitiveType.PrimitiveTypeName typeName) {
        switch (typeName) {
            case INT32:
                consumer.addInteger(group.getInteger(fieldIndex, valueIndex));
                break;
            case INT64:
                consumer.addLong(group.getLong(fieldIndex, valueIndex));
                break;
            case FLOAT:
                consumer.addFloat(group.getFloat(fieldIndex, valueIndex));
                break;
            case DOUBLE:
                consumer.addDouble(group.getDouble(fieldIndex, valueIndex));
                break;
            case BOOLEAN:
                consumer.addBoolean(group.getBoolean(fieldIndex, valueIndex));
                break;
            case BINARY:
            case FIXED_LEN_BYTE_ARRAY:
                consumer.addBinary(group.getBinary(fieldIndex, valueIndex));
                break;
            // Any type name without its own case is read with getBinary, the same as BINARY.
            default:
                consumer.addBinary(group.getBinary(fieldIndex, valueIndex));
        }
    }

    private static org.apache.parquet.format.Type toFormatType(PrimitiveType.PrimitiveTypeName name) {
        switch (name) {
            case INT32:
                return org.apache.parquet.format.Type.INT32;
            case INT64:
                return org.apache.parquet.format.Type.INT64;
            case FLOAT:
                return org.apache.parquet.format.Type.FLOAT;
            case DOUBLE:
                return org.apache.parquet.format.Type.DOUBLE;
            case BOOLEAN:
                return org.apache.parquet.format.Type.BOOLEAN;
            case FIXED_LEN_BYTE_ARRAY:
                return org.apache.parquet.format.Type.FIXED_LEN_BYTE_ARRAY;
            case BINARY:
            // BINARY and every type name not listed above map to BYTE_ARRAY in the footer.
            default:
                return org.apache.parquet.format.Type.BYTE_ARRAY;
        }
    }

    private static FieldRepetitionType toRepetition(Type.Repetition r) {
        switch (r) {
            case REQUIRED:
                return FieldRepetitionType.REQUIRED;
            case OPTIONAL:
                return FieldRepetitionType.OPTIONAL;
            case REPEATED:
                return FieldRepetitionType.REPEATED;
            // Any repetition without its own case is written as OPTIONAL.
            default:
                return FieldRepetitionType.OPTIONAL;
        }
    }
}
