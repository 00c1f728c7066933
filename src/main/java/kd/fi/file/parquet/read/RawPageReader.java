/*
 * Reads the pages of one Parquet column chunk straight from an open RandomAccessFile so the
 * Parquet column readers can decode them. The constructor fixes the chunk's byte range and sets
 * offset to its start. readDictionaryPage may take a leading dictionary page, and readPage then
 * returns data pages one by one until offset reaches chunkEnd. Both parse the thrift page header
 * through a non-buffering channel stream and read the body with readPageData, the only place
 * offset advances.
 */
package kd.fi.file.parquet.read;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

import kd.bos.dataentity.resource.ResManager;

import org.apache.parquet.bytes.BytesInput;
import org.apache.parquet.column.Encoding;
import org.apache.parquet.column.page.DataPage;
import org.apache.parquet.column.page.DataPageV1;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.format.DataPageHeader;
import org.apache.parquet.format.DictionaryPageHeader;
import org.apache.parquet.format.PageHeader;
import org.apache.parquet.format.PageType;
import org.apache.parquet.format.Util;
import org.apache.parquet.schema.PrimitiveType;

/**
 * 直接从 RandomAccessFile 读取单个列块（ColumnChunk）原始页面的 PageReader。
 * <p>
 * 只支持未压缩（UNCOMPRESSED）的字典页和 v1 数据页。文件句柄由同一 RowGroup 的所有列共享，
 * 因此每次读取前都按本列自己的偏移量重新 seek。
 */
public class RawPageReader implements PageReader {

    /**
     * Not closed here; every read changes the shared handle's position, hence the seek before each
     * one.
     */
    private final RandomAccessFile raf;
    private final long chunkStart;
    /**
     * The chunk occupies the bytes from chunkStart up to, but not including, chunkEnd.
     */
    private final long chunkEnd;
    /**
     * Taken from the constructor as is and not checked against the pages read.
     */
    private final long totalValueCount;
    private final PrimitiveType primitiveType;
    /** 下一个未读页面（页头）在文件中的绝对偏移量 */
    private long offset;

    /**
     * @param raf            已打开的文件句柄（与其他列共享）
     * @param chunkStart     列块起始偏移量（有字典页时为字典页偏移量）
     * @param compressedSize 列块总字节数，含页头
     * @param chunkRows      列块的值个数（含 null）
     * @param primitiveType  列的基本类型
     */
    RawPageReader(RandomAccessFile raf, long chunkStart, long compressedSize, long chunkRows,
            PrimitiveType primitiveType) {
        this.raf = raf;
        this.chunkStart = chunkStart;
        // E.g. chunkStart 4 and compressedSize 1000 give chunkEnd 1004, the first byte after the
        // chunk.
        this.chunkEnd = chunkStart + compressedSize;
        this.totalValueCount = chunkRows;
        this.primitiveType = primitiveType;
        // Starting at chunkStart lets readDictionaryPage tell whether any page has been read yet.
        this.offset = chunkStart;
    }

    /**
     * 读取字典页。
     * <p>
     * 字典页只可能是列块的第一页；第一页不是字典页时返回 null，且不移动偏移量。
     */
    @Override
    public DictionaryPage readDictionaryPage() {
        // Once any page has been consumed, the dictionary page (if any) is behind us.
        if (offset != chunkStart || offset >= chunkEnd) {
            return null;
        }
        try {
            // The seek is needed because another column's reader may have moved the shared file
            // pointer.
            raf.seek(offset);
            PageHeader header = Util.readPageHeader(fileStream());
            if (header.getType() != PageType.DICTIONARY_PAGE) {
                // The offset stays at the chunk start, so readPage reads this header again.
                return null;
            }
            // Reading the body moves offset past the dictionary page, so the next readPage starts
            // at the first data page.
            byte[] data = readPageData(header);
            DictionaryPageHeader dictHeader = header.getDictionary_page_header();
            // The dictionary size is the header's num_values, and the encoding name is mapped onto
            // the reading library's enum.
            return new DictionaryPage(BytesInput.from(data), header.getUncompressed_page_size(),
                    dictHeader.getNum_values(), toEncoding(dictHeader.getEncoding()));
        } catch (IOException e) {
            // PageReader methods declare no checked exceptions, so the IOException is wrapped in a
            // message that names the column.
            throw new RuntimeException(ResManager.loadKDString("读取 Parquet 字典页失败:%1$s", "RawPageReader_1", "fi-calx-algox", primitiveType.getName()), e);
        }
    }

    @Override
    public long getTotalValueCount() {
        return totalValueCount;
    }

    /**
     * 按顺序读取下一个 v1 数据页，列块读完时返回 null。
     * <p>
     * 未经 {@link #readDictionaryPage()} 读取的字典页会被跳过。
     */
    @Override
    public DataPage readPage() {
        try {
            // Pages are read back to back. With a dictionary page and two data pages, and no
            // earlier readDictionaryPage call, the first call skips the dictionary and returns the
            // first data page. The second call returns the next one, and the third finds offset at
            // chunkEnd and returns null.
            while (offset < chunkEnd) {
                raf.seek(offset);
                PageHeader header = Util.readPageHeader(fileStream());
                // The page body is read even for a skipped page, so offset always lands on the
                // next page header.
                byte[] data = readPageData(header);
                if (header.getType() == PageType.DICTIONARY_PAGE) {
                    continue;
                }
                // Any other page type, such as a v2 data page, is rejected.
                if (header.getType() != PageType.DATA_PAGE) {
                    throw new UnsupportedOperationException(ResManager.loadKDString("不支持的 Parquet 页面类型:%1$s", "RawPageReader_2", "fi-calx-algox", header.getType()));
                }
                DataPageHeader dataHeader = header.getData_page_header();
                // Statistics are not used when reading rows, so an empty instance is passed.
                return new DataPageV1(BytesInput.from(data),
                        dataHeader.getNum_values(),
                        header.getUncompressed_page_size(),
                        Statistics.getBuilderForReading(primitiveType).build(),
                        toEncoding(dataHeader.getRepetition_level_encoding()),
                        toEncoding(dataHeader.getDefinition_level_encoding()),
                        toEncoding(dataHeader.getEncoding()));
            }
            // null tells the caller the chunk holds no more data pages.
            return null;
        } catch (IOException e) {
            throw new RuntimeException(ResManager.loadKDString("读取 Parquet 数据页失败:%1$s", "RawPageReader_3", "fi-calx-algox", primitiveType.getName()), e);
        }
    }

    // ---- 私有方法 ----

    /**
     * The stream reads from the file's current position without buffering ahead, so after a
     * page header is parsed the file pointer sits right on the page body. It must not be closed,
     * since closing it would close the shared file.
     */
    private InputStream fileStream() {
        return Channels.newInputStream(raf.getChannel());
    }

    /**
     * Reads the page body that follows the header just parsed, and moves offset past it.
     */
    private byte[] readPageData(PageHeader header) throws IOException {
        // compressed_page_size gives the body length; parsing the header has left the file pointer
        // on the first body byte.
        byte[] data = new byte[header.getCompressed_page_size()];
        raf.readFully(data);
        // The file pointer, now past the body, becomes the next header's offset.
        offset = raf.getFilePointer();
        return data;
    }

    private static Encoding toEncoding(org.apache.parquet.format.Encoding formatEncoding) {
        // Enums are matched by name; a name the reading library lacks throws
        // IllegalArgumentException.
        return Encoding.valueOf(formatEncoding.name());
    }
}
