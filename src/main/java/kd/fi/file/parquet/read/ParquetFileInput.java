/*
 * An Algo CustomizedInput that streams rows from a local Parquet file without a Parquet file
 * reader class. readFooter parses the file tail by hand into Thrift FileMetaData. For each row
 * group, buildPageReadStore registers one RawPageReader per column over a single RandomAccessFile,
 * and parquet's ColumnIO assembles Group records from those pages. ParquetConverter then turns
 * each record into an Object[]. The schema is read lazily once per instance, and each
 * createIterator call opens its own file handle, which the iterator closes when exhausted.
 */
package kd.fi.file.parquet.read;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.file.FileUtils;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.format.ColumnChunk;
import org.apache.parquet.format.ColumnMetaData;
import org.apache.parquet.format.FileMetaData;
import org.apache.parquet.format.RowGroup;
import org.apache.parquet.format.SchemaElement;
import org.apache.parquet.format.Util;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/**
 * Parquet 文件的自定义输入源。
 * <ul>
 *   <li>通过 {@link RawPageReadStore} 直接从 RandomAccessFile 读取原始页面</li>
 *   <li>文件句柄在迭代器内保持打开，直到所有 RowGroup 读取完毕</li>
 *   <li>每个 RowGroup 创建新的 RecordReader</li>
 * </ul>
 * 本类实现 {@link CustomizedInput}。
 */
public class ParquetFileInput implements CustomizedInput, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(ParquetFileInput.class);

    // Parquet 魔数 "PAR1"
    private static final byte[] MAGIC = new byte[]{'P', 'A', 'R', '1'};
    /**
     * The magic is 4 bytes long, and the same 4 bytes end every valid file.
     */
    private static final int MAGIC_LEN = 4;
    // 文件尾: [...footer_thrift_bytes][4 bytes: footer_len][4 bytes: magic]
    private static final int FOOTER_LEN_SIZE = 4;
    /**
     * The tail read from the file is 8 bytes: a 4-byte footer length followed by the 4-byte magic.
     */
    private static final int FOOTER_TAIL = MAGIC_LEN + FOOTER_LEN_SIZE;

    /** 从远端下载到本地的文件路径 */
    private final String localFilePath;
    /**
     * Used only as the download source in createIterator, when downloading is switched on.
     */
    private final String remoteFilePath;
    /**
     * May be null, in which case getRowMeta derives one from the file's schema.
     */
    private final RowMeta rowMeta;

    /** 懒加载的 Parquet schema（transient，不参与序列化） */
    private transient MessageType cachedSchema;

    /**
     * The remote path comes first and the local path second, the reverse of the field order.
     */
    public ParquetFileInput(String remoteFilePath,String localFilePath, RowMeta rowMeta) {
        this.localFilePath = localFilePath;
        this.remoteFilePath=remoteFilePath;
        this.rowMeta=rowMeta;
    }

    /**
     * 获取 Parquet schema（仅在首次调用时读取文件元数据）。
     */
    private MessageType getSchema() {
        // cachedSchema is transient, so after deserialization it is null again and is re-read from
        // localFilePath on first use.
        if (cachedSchema == null) {
            MessageType schema = readSchemaFromFile(localFilePath);
            // 通过 toString → parse 重建 MessageType
            cachedSchema = MessageTypeParser.parseMessageType(schema.toString());
        }
        return cachedSchema;
    }

    @Override
    public RowMeta getRowMeta() {
        // With no supplied rowMeta, a new RowMeta is built from the schema on every call; only the
        // schema itself is cached.
        return rowMeta != null ? rowMeta : ParquetConverter.schemaToRowMeta(getSchema());
    }

    @Override
    public Iterator<Object[]> createIterator() {
        try {
            //获取是否开启从远程服务器下载文件的配置
            Boolean isDownLoadServerFile = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_DOWNLOAD_SERVERFILE);
            // When the parameter is true, the remote file is copied to localFilePath before
            // opening. Otherwise localFilePath must already hold the file.
            if(isDownLoadServerFile) {
                FileUtils.downLoadFile(remoteFilePath, localFilePath);
            }
            // The schema is fetched after the optional download, so on first use it is read from
            // the downloaded copy.
            return new ParquetRowIterator(localFilePath, getSchema());
        } catch (IOException e) {
            logger.error("创建 Parquet 迭代器失败: " + localFilePath, e);
            throw new RuntimeException(ResManager.loadKDString("创建 Parquet 迭代器失败:%1$s", "ParquetFileInput_1", "fi-calx-algox", localFilePath),e);
        }
    }

    /**
     * Nothing to release here, because the file handle is owned and closed by each
     * ParquetRowIterator.
     */
    @Override
    public void close() {
    }

    // ========== 行迭代器 ==========

    /**
     * 基于 {@link RawPageReadStore} 的 Parquet 行迭代器。
     * <p>
     * 文件句柄在构造时打开，由迭代器持有直到耗尽。每个 RowGroup 通过
     * {@link RawPageReadStore} 直接从 RandomAccessFile 读取原始页面，
     * 不按页面反复打开关闭文件。
     */
    private static class ParquetRowIterator implements Iterator<Object[]> {
        private transient RandomAccessFile raf;
        private transient MessageType schema;
        private transient ColumnIOFactory ioFactory;

        private transient List<RowGroup> rowGroups;
        /**
         * Index of the next row group to load, not of the one currently being read.
         */
        private int currentRowGroupIndex = 0;
        private RecordReader<Group> currentRecordReader;
        /**
         * Rows still unread in the loaded row group. It is set from num_rows when a group loads
         * and decremented by each next().
         */
        private long rowsRemainingInGroup = 0;
        private boolean closed = false;

        /**
         * The file is opened and the footer parsed immediately, and the first row group is loaded
         * before any hasNext call.
         */
        ParquetRowIterator(String filePath, MessageType schema) throws IOException {
            this.raf = new RandomAccessFile(filePath, "r");
            this.schema = schema;
            this.ioFactory = new ColumnIOFactory();

            // 解析 Footer 获取 RowGroup 元数据
            FileMetaData fileMeta = readFooter(raf);
            this.rowGroups = fileMeta.getRow_groups();

            // 预创建第一个 RowGroup 的 RecordReader
            advanceToNextRowGroup();
        }

        @Override
        public boolean hasNext() {
            if (closed) return false;
            if (rowsRemainingInGroup > 0) return true;
            // 当前 RowGroup 行已耗尽，尝试加载下一个
            while (currentRowGroupIndex < rowGroups.size()) {
                try {
                    advanceToNextRowGroup();
                } catch (IOException e) {
                    // The file is closed before the failure is rethrown as an unchecked exception
                    // with a localized message.
                    closeQuietly();
                    throw new RuntimeException(ResManager.loadKDString("读取 Parquet row group 失败。", "ParquetFileInput_2", "fi-calx-algox", new Object[0]), e);
                }
                if (rowsRemainingInGroup > 0) return true;
            }
            // 所有 RowGroup 已耗尽，关闭文件
            closeQuietly();
            // After this point closed is true, so every later hasNext returns false without
            // touching the file.
            return false;
        }

        @Override
        public Object[] next() {
            // hasNext is what loads the next row group when the current one runs out, so next()
            // works without an explicit hasNext call.
            if (!hasNext()) throw new NoSuchElementException();

            // The RecordReader assembles one full record from the column pages of the current row
            // group.
            Group group = currentRecordReader.read();
            rowsRemainingInGroup--;
            int fieldCount = schema.getFieldCount();
            Object[] row = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                // Uses the same per-field conversion as ParquetConverter.groupsToDataSet, so
                // streamed rows and built DataSets hold identical values.
                row[i] = ParquetConverter.getGroupValue(group, schema.getType(i), i);
            }
            return row;
        }

        // ---- 私有方法 ----

        /**
         * 加载下一个 RowGroup：构建 RawPageReadStore 并创建该 RowGroup 的 RecordReader。
         */
        private void advanceToNextRowGroup() throws IOException {
            if (currentRowGroupIndex >= rowGroups.size()) {
                return;
            }
            // Post-increment leaves the index pointing at the following group.
            RowGroup rowGroup = rowGroups.get(currentRowGroupIndex++);
            RawPageReadStore pageStore = buildPageReadStore(raf, rowGroup, schema);
            // A new page store and RecordReader are needed per row group, because each group's
            // column chunks sit at different file offsets.
            MessageColumnIO columnIO = ioFactory.getColumnIO(schema);
            currentRecordReader = columnIO.getRecordReader(pageStore, new GroupRecordConverter(schema));
            // The row group's num_rows caps how many records are read from this RecordReader.
            rowsRemainingInGroup = rowGroup.getNum_rows();
        }

        private void closeQuietly() {
            // The closed flag makes this idempotent. A close failure is only logged, so iteration
            // still ends normally.
            if (!closed) {
                closed = true;
                try {
                    raf.close();
                } catch (IOException e) {
                    logger.error("关闭 Parquet 文件失败", e);
                }
            }
        }
    }

    // ========== RawPageReadStore 构建 ==========

    /**
     * 为指定 RowGroup 构建 {@link RawPageReadStore}。
     * <p>
     * 遍历 RowGroup 中的每列 ColumnChunk，为每列创建独立的 {@link RawPageReader}，
     * 加入 store 中。{@link org.apache.parquet.io.MessageColumnIO} 在运行时按路径调用
     * {@link RawPageReadStore#getPageReader(org.apache.parquet.column.ColumnDescriptor)} 取出对应的 reader。
     */
    public static RawPageReadStore buildPageReadStore(RandomAccessFile raf, RowGroup rowGroup,
                                               MessageType schema) throws IOException {
        // The store's row count is the row group's num_rows.
        RawPageReadStore store = new RawPageReadStore(rowGroup.getNum_rows());

        for (ColumnChunk chunk : rowGroup.getColumns()) {
            ColumnMetaData meta = chunk.getMeta_data();
            // Chunks without metadata have no offsets to read from and are skipped.
            if (meta == null) {
                continue;
            }
            List<String> pathList = meta.getPath_in_schema();
            String[] pathArr = pathList.toArray(new String[0]);
            // The key format must match RawPageReadStore.getPageReader, which joins descriptor
            // paths the same way; a path of ["a","b"] gives "a.b".
            String dotPath = String.join(".", pathArr);

            // Chunks whose path is not in the schema, or that are not primitive leaves, get no
            // reader. A schema column left without a reader makes getPageReader throw later.
            if (!schema.containsPath(pathArr)) {
                continue;
            }
            Type fieldType = schema.getType(pathArr);
            if (!fieldType.isPrimitive()) {
                continue;
            }

            PrimitiveType primitiveType = fieldType.asPrimitiveType();

            // 确定起始偏移量：有字典页则用 dictionary_page_offset，否则用 data_page_offset
            long chunkStart = meta.isSetDictionary_page_offset()
                    ? meta.getDictionary_page_offset()
                    : meta.getData_page_offset();
            long compressedSize = meta.getTotal_compressed_size();
            long chunkRows = meta.getNum_values();

            RawPageReader pageReader = new RawPageReader(raf, chunkStart, compressedSize,
                    chunkRows, primitiveType);
            store.addPageReader(dotPath, pageReader);
        }
        return store;
    }

    // ========== Parquet Footer 解析 ==========

    /**
     * 读取 Parquet Footer 获取 FileMetaData，并校验尾部魔数。
     * <p>
     * 文件尾格式: [...footer_thrift_bytes][4 bytes: footer_len][4 bytes: magic "PAR1"]
     */
    public static FileMetaData readFooter(RandomAccessFile raf) throws IOException {
        // The file length locates the fixed 8-byte tail and, from it, the footer.
        long fileLen = raf.length();

        // 验证尾部魔数
        raf.seek(fileLen - FOOTER_TAIL);
        // The tail is the last 8 bytes: the footer length in bytes 0 to 3 and the magic in bytes 4
        // to 7.
        byte[] tail = new byte[FOOTER_TAIL];
        raf.readFully(tail);
        for (int i = 0; i < MAGIC_LEN; i++) {
            // The magic is compared starting at offset 4 of the tail, after the length field.
            if (tail[FOOTER_LEN_SIZE + i] != MAGIC[i]) {
                throw new IOException(ResManager.loadKDString("Parquet 文件尾部魔数不匹配。", "ParquetFileInput_4", "fi-calx-algox", new Object[0]));
            }
        }

        // The length is little-endian; tail bytes 0x10 0x02 0x00 0x00 give 528.
        int footerLen = ByteBuffer.wrap(tail, 0, FOOTER_LEN_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getInt();

        // The footer ends right before the tail. With a 10000-byte file and a footer length of
        // 528, it starts at 10000 - 8 - 528 = 9464.
        long footerStart = fileLen - FOOTER_TAIL - footerLen;
        byte[] footerBytes = new byte[footerLen];
        raf.seek(footerStart);
        raf.readFully(footerBytes);

        // The footer bytes are decoded from Thrift's compact encoding into FileMetaData.
        return Util.readFileMetaData(new ByteArrayInputStream(footerBytes));
    }

    /**
     * 从 FileMetaData Footer 构建 Parquet schema。
     * <p>
     * 入参：已解析的 {@link FileMetaData}
     * 返回值：解析得到的 {@link MessageType}
     */
    public static MessageType schemaFromFooter(FileMetaData fileMeta) {
        // The footer holds the schema as a flat element list with the root first.
        List<SchemaElement> elements = fileMeta.getSchema();
        if (elements == null || elements.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("Parquet footer 中没有 schema 信息。", "ParquetFileInput_5", "fi-calx-algox", new Object[0]));
        }
        // The root element's name becomes the message name.
        SchemaElement root = elements.get(0);
        StringBuilder sb = new StringBuilder();
        sb.append("message ").append(root.getName()).append(" {\n");
        // Each later element is written as one field line of the message, for example "  optional
        // int64 amount;".
        for (int i = 1; i < elements.size(); i++) {
            SchemaElement se = elements.get(i);
            // A missing repetition defaults to required. Enum names are lowercased, so OPTIONAL
            // becomes "optional".
            String repetition = se.isSetRepetition_type()
                    ? se.getRepetition_type().name().toLowerCase()
                    : "required";
            String typeName = se.isSetType()
                    ? formatTypeName(se.getType())
                    : "binary";
            // Fixed-length arrays need their byte length in the text, as in
            // "fixed_len_byte_array(16)".
            if (se.isSetType() && se.getType() == org.apache.parquet.format.Type.FIXED_LEN_BYTE_ARRAY) {
                typeName += "(" + se.getType_length() + ")";
            }
            sb.append("  ").append(repetition).append(" ")
              .append(typeName).append(" ")
              .append(se.getName()).append(";\n");
        }
        sb.append("}");
        return MessageTypeParser.parseMessageType(sb.toString());
    }

    /**
     * INT96 and FIXED_LEN_BYTE_ARRAY keep their own names; any other type is written as binary.
     */
    private static String formatTypeName(org.apache.parquet.format.Type t) {
        switch (t) {
            case INT32:         return "int32";
            case INT64:         return "int64";
            case FLOAT:         return "float";
            case DOUBLE:        return "double";
            case BOOLEAN:       return "boolean";
            case BYTE_ARRAY:    return "binary";
            case INT96:         return "int96";
            case FIXED_LEN_BYTE_ARRAY: return "fixed_len_byte_array";
            default:            return "binary";
        }
    }
    /**
     * 从文件中读取 Parquet schema。
     * <p>
     * 入参：本地文件路径
     * 返回值：解析得到的 {@link MessageType}
     */
    private static MessageType readSchemaFromFile(String filePath) {
        // This handle is separate from any iterator's and is closed once the schema has been read.
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
            FileMetaData fileMeta = readFooter(raf);
            return schemaFromFooter(fileMeta);
        } catch (IOException e) {
            throw new RuntimeException(ResManager.loadKDString("读取 Parquet schema 失败:%1$s", "ParquetFileInput_3", "fi-calx-algox", filePath), e);
        }
    }
}
