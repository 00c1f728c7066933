/*
 * Collects in memory the pages the Parquet column writers produce for one row group, and later
 * writes them out as column chunks. The constructor registers one ColPages per schema column, and
 * getPageWriter hands the matching ColPages to the column writer. Its page calls all end in
 * addDataPage or writeDictionaryPage, which copy the bytes and build an uncompressed thrift
 * header. flushTo then writes the dictionary and data pages with their headers and returns a
 * ColChunkInfo with value count, size and relative dictionary offset; RawParquetWriter fills in
 * the absolute offsets.
 */
package kd.fi.file.parquet.write;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.parquet.bytes.BytesInput;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.Encoding;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.page.PageWriteStore;
import org.apache.parquet.column.page.PageWriter;
import org.apache.parquet.column.statistics.SizeStatistics;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.format.DataPageHeader;
import org.apache.parquet.format.DictionaryPageHeader;
import org.apache.parquet.format.PageHeader;
import org.apache.parquet.format.PageType;
import org.apache.parquet.format.Util;
import org.apache.parquet.schema.MessageType;

/**
 * 在内存中缓存一个 RowGroup 各列页面的 PageWriteStore。
 * <p>
 * 每列对应一个 {@link ColPages}，以 '.' 连接的列路径为键登记在 {@link #colPagesMap} 中。
 * 写完一个 RowGroup 后，由 {@link RawParquetWriter} 逐列调用 {@link ColPages#flushTo} 写入文件。
 * 页面均为 UNCOMPRESSED，只支持 v1 数据页。
 */
class RawPageWriteStore implements PageWriteStore {

    /**
     * Entries follow the schema's column order. RawParquetWriter looks columns up here by the
     * same dot-joined path.
     */
    final Map<String, ColPages> colPagesMap = new LinkedHashMap<String, ColPages>();

    /**
     * Columns are keyed by their path joined with '.', e.g. the path [a, b] becomes "a.b".
     */
    RawPageWriteStore(MessageType schema) {
        for (ColumnDescriptor col : schema.getColumns()) {
            colPagesMap.put(String.join(".", col.getPath()), new ColPages());
        }
    }

    @Override
    public PageWriter getPageWriter(ColumnDescriptor path) {
        // A descriptor whose path is not in the schema given to the constructor gets null.
        return colPagesMap.get(String.join(".", path.getPath()));
    }

    /**
     * 单列的页面缓存：保存每个数据页的字节和页头，以及字典页。
     */
    static class ColPages implements PageWriter {

        /**
         * Page bodies in write order; index i belongs to pageHeaders entry i.
         */
        private final List<byte[]> pageBytes = new ArrayList<byte[]>();
        /** 与 pageBytes 一一对应的数据页页头 */
        private final List<PageHeader> pageHeaders = new ArrayList<PageHeader>();
        /**
         * One dictionary page per column is kept; a later call replaces the earlier bytes and
         * header.
         */
        private byte[] dictBytes;
        private PageHeader dictHeader;
        /** 已缓存的页面字节数（不含页头） */
        private long memSize = 0L;

        @Override
        public void writePage(BytesInput bytes, int valueCount, Statistics<?> statistics,
                Encoding rlEncoding, Encoding dlEncoding, Encoding valuesEncoding) throws IOException {
            // Every data page variant ends in addDataPage, which drops the statistics and row
            // count.
            addDataPage(bytes, valueCount, rlEncoding, dlEncoding, valuesEncoding);
        }

        @Override
        public void writePage(BytesInput bytes, int valueCount, int rowCount, Statistics<?> statistics,
                Encoding rlEncoding, Encoding dlEncoding, Encoding valuesEncoding) throws IOException {
            addDataPage(bytes, valueCount, rlEncoding, dlEncoding, valuesEncoding);
        }

        /**
         * The v1 column writer calls this variant. Statistics are not written to the page header.
         */
        @Override
        public void writePage(BytesInput bytes, int valueCount, int rowCount, Statistics<?> statistics,
                SizeStatistics sizeStatistics, Encoding rlEncoding, Encoding dlEncoding,
                Encoding valuesEncoding) throws IOException {
            addDataPage(bytes, valueCount, rlEncoding, dlEncoding, valuesEncoding);
        }

        /**
         * Only the v1 column writer (the ParquetProperties default) is used, which never writes v2
         * pages.
         */
        @Override
        public void writePageV2(int rowCount, int nullCount, int valueCount, BytesInput repetitionLevels,
                BytesInput definitionLevels, Encoding dataEncoding, BytesInput data,
                Statistics<?> statistics) throws IOException {
            throw new UnsupportedOperationException("writePageV2");
        }

        @Override
        public long getMemSize() {
            // Counts page bodies only, the same value that allocatedSize returns.
            return memSize;
        }

        @Override
        public long allocatedSize() {
            return memSize;
        }

        @Override
        public void writeDictionaryPage(DictionaryPage dictionaryPage) throws IOException {
            // The bytes are copied now because the column writer releases the dictionary buffers
            // after this call.
            byte[] data = toBytes(dictionaryPage.getBytes());
            // Both sizes are the body length because the pages are not compressed.
            PageHeader header = new PageHeader(PageType.DICTIONARY_PAGE, data.length, data.length);
            header.setDictionary_page_header(new DictionaryPageHeader(dictionaryPage.getDictionarySize(),
                    toFormatEncoding(dictionaryPage.getEncoding())));
            dictBytes = data;
            dictHeader = header;
            memSize += data.length;
        }

        @Override
        public String memUsageString(String prefix) {
            return prefix + " ColPages " + memSize + " bytes";
        }

        /**
         * 将本列的页面写入输出流：先写字典页（如有），再按顺序写数据页，每页前写 thrift 页头。
         *
         * @param out 输出流
         * @param col 列描述
         * @return 列块信息，dictionaryPageOffset 为相对列块起点的偏移量（无字典页时为 -1）
         * @throws IOException IO 异常
         */
        ColChunkInfo flushTo(OutputStream out, ColumnDescriptor col) throws IOException {
            // written sums header and body bytes. E.g. a 15-byte dictionary header with a 100-byte
            // body, plus two data pages with 20-byte headers and 400-byte bodies, give 115 + 840 =
            // 955.
            long written = 0L;
            long dictionaryPageOffset = -1L;
            if (dictHeader != null) {
                // The dictionary page comes first, so the chunk starts with it.
                dictionaryPageOffset = 0L;
                written += writePageTo(out, dictHeader, dictBytes);
            }
            // totalValues adds up each data page header's value count, which includes nulls.
            long totalValues = 0L;
            for (int i = 0; i < pageHeaders.size(); i++) {
                PageHeader header = pageHeaders.get(i);
                written += writePageTo(out, header, pageBytes.get(i));
                totalValues += header.getData_page_header().getNum_values();
            }
            // The cached pages are not cleared by flushing.
            return new ColChunkInfo(col, totalValues, written, dictionaryPageOffset);
        }

        private void addDataPage(BytesInput bytes, int valueCount, Encoding rlEncoding, Encoding dlEncoding,
                Encoding valuesEncoding) throws IOException {
            // The bytes are copied now because the column writer reuses its buffers for the next
            // page.
            byte[] data = toBytes(bytes);
            PageHeader header = new PageHeader(PageType.DATA_PAGE, data.length, data.length);
            // Arguments follow the thrift field order: value count, value encoding,
            // definition-level encoding, repetition-level encoding.
            header.setData_page_header(new DataPageHeader(valueCount,
                    toFormatEncoding(valuesEncoding),
                    toFormatEncoding(dlEncoding),
                    toFormatEncoding(rlEncoding)));
            // Bytes and header are appended together so both lists keep the same length, since
            // flushTo pairs them by index.
            pageBytes.add(data);
            pageHeaders.add(header);
            memSize += data.length;
        }

        private static byte[] toBytes(BytesInput bytes) throws IOException {
            // The buffer is presized to the input's size so that it never has to grow.
            ByteArrayOutputStream buf = new ByteArrayOutputStream((int) bytes.size());
            bytes.writeAllTo(buf);
            return buf.toByteArray();
        }

        /**
         * Writes the header and then the page bytes, and returns the number of bytes written.
         */
        private static long writePageTo(OutputStream out, PageHeader header, byte[] data) throws IOException {
            // The header is serialized into a buffer first so its length is known for the returned
            // byte count.
            ByteArrayOutputStream headerBuf = new ByteArrayOutputStream();
            Util.writePageHeader(header, headerBuf);
            headerBuf.writeTo(out);
            out.write(data);
            return (long) headerBuf.size() + data.length;
        }

        private static org.apache.parquet.format.Encoding toFormatEncoding(Encoding encoding) {
            // Encodings map by enum name onto the thrift enum; a missing name throws
            // IllegalArgumentException.
            return org.apache.parquet.format.Encoding.valueOf(encoding.name());
        }
    }

    /**
     * 一个列块写入文件后的元数据。
     * <p>
     * absoluteStartOffset 与 dataPageOffset 由 {@link RawParquetWriter} 在写入时设置。
     */
    static class ColChunkInfo {
        /**
         * The column the chunk belongs to, as given to flushTo.
         */
        final ColumnDescriptor descriptor;
        /** 值个数（含 null） */
        final long totalValues;
        /** 列块总字节数（含页头），未压缩时即未压缩大小 */
        final long totalCompressedSize;
        /** 字典页相对列块起点的偏移量，无字典页时为 -1 */
        final long dictionaryPageOffset;
        /** 列块在文件中的绝对起始偏移量 */
        long absoluteStartOffset;
        /**
         * The constructor does not set it, so it stays 0 until assigned.
         */
        long dataPageOffset;

        ColChunkInfo(ColumnDescriptor descriptor, long totalValues, long totalCompressedSize,
                long dictionaryPageOffset) {
            this.descriptor = descriptor;
            this.totalValues = totalValues;
            this.totalCompressedSize = totalCompressedSize;
            this.dictionaryPageOffset = dictionaryPageOffset;
        }
    }
}
