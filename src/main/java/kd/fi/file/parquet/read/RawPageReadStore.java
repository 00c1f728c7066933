/*
 * A per-row-group PageReadStore that maps '.'-joined column paths to PageReaders.
 * ParquetFileInput.buildPageReadStore fills it, and parquet's ColumnIO looks readers up by
 * ColumnDescriptor while assembling records.
 */
package kd.fi.file.parquet.read;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.column.page.PageReader;

/**
 * 按列路径保存 PageReader 的 Parquet 页面读取存储。
 * <p>
 * 每个 RowGroup 对应一个实例，各列的 PageReader 以 '.' 连接的列路径为键登记。
 */
public class RawPageReadStore implements PageReadStore {

    /**
     * Insertion order follows the row group's column chunks. Adding the same path twice keeps only
     * the later reader.
     */
    private final Map<String, PageReader> readers = new LinkedHashMap<String, PageReader>();
    private final long rowCount;

    /**
     * Package-private, so only classes in this package create stores.
     */
    RawPageReadStore(long rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * 添加一列的 PageReader。
     *
     * @param columnPath 按 '.' 连接的列路径（如 "price.min.value"）
     * @param reader 该列的 PageReader
     */
    void addPageReader(String columnPath, PageReader reader) {
        readers.put(columnPath, reader);
    }

    @Override
    public PageReader getPageReader(ColumnDescriptor descriptor) {
        // Joined the same way as the keys built in buildPageReadStore; a descriptor path of
        // ["a","b"] looks up "a.b".
        String key = String.join(".", descriptor.getPath());
        PageReader reader = readers.get(key);
        // A column with no registered reader fails with an IllegalArgumentException instead of
        // returning null.
        if (reader == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("未找到列的 PageReader: %1$s", "RawPageReadStore_1", "fi-calx-algox", new Object[]{key}));
        }
        return reader;
    }

    @Override
    public long getRowCount() {
        return rowCount;
    }
}
