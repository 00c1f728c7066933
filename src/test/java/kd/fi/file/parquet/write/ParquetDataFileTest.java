/*
 * Writes rows to parquet files under the JUnit temp directory with SyncFileWriter and
 * RawParquetWriter, then reads them back with ParquetFileReader and ParquetFileInput and compares
 * them value by value. META covers a long, int, string, decimal, double, boolean and date column.
 * row(id) builds a deterministic row from an id, so the expected rows and the written rows come
 * from one list. The raw-writer test also opens the file's footer and page store to check row
 * groups and dictionary pages directly.
 */
package kd.fi.file.parquet.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.format.FileMetaData;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.file.parquet.fileinfo.FileInfoDTO;
import kd.fi.file.parquet.read.ParquetFileInput;
import kd.fi.file.parquet.read.ParquetFileReader;
import kd.fi.file.parquet.read.RawPageReadStore;

/**
 * Job J20: parquet data files written by SyncFileWriter / RawParquetWriter read back equal through
 * ParquetFileReader and ParquetFileInput.
 */
class ParquetDataFileTest {

    private static final RowMeta META = new RowMeta(new Field[]{
            new Field("id", DataType.LongType),
            new Field("seq", DataType.IntegerType),
            new Field("name", DataType.StringType),
            new Field("qty", DataType.BigDecimalType),
            new Field("rate", DataType.DoubleType),
            new Field("enabled", DataType.BooleanType),
            new Field("bizdate", DataType.DateType)});

    @TempDir
    Path dir;

    /**
     * Every field follows from the id. For id 5: seq 50, name mat-2, qty 5.25, rate 1.25, enabled
     * false, and a timestamp five days of milliseconds after the base instant.
     */
    private static Object[] row(long id) {
        return new Object[]{id, (int) id * 10, "mat-" + (id % 3), new BigDecimal(id + ".25"), id / 4.0, id % 2 == 0,
                new Timestamp(1700000000000L + id * 86400000L)};
    }

    /**
     * Only the path is set on the descriptor, and each test reads back from that same path.
     */
    private static FileInfoDTO file(String path) {
        return FileInfoDTO.builder().filepath(path).build();
    }

    /**
     * Reads the fields in the same order as row() builds them, so assertRows can compare by
     * position.
     */
    private static List<Object[]> read(DataSet ds) {
        List<Object[]> out = new ArrayList<>();
        for (Row r : ds) {
            out.add(new Object[]{r.getLong("id"), r.getInteger("seq"), r.getString("name"), r.getBigDecimal("qty"),
                    r.getDouble("rate"), r.getBoolean("enabled"), r.getDate("bizdate")});
        }
        return out;
    }

    /**
     * Decimals are compared with compareTo, so 1.25 and 1.250 count as equal. Dates are compared
     * by epoch milliseconds, so a Timestamp written and a Date read back can match. All other
     * columns must be equal as objects.
     */
    private static void assertRows(List<Object[]> expected, List<Object[]> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            Object[] e = expected.get(i);
            Object[] a = actual.get(i);
            assertEquals(e[0], a[0]);
            assertEquals(e[1], a[1]);
            assertEquals(e[2], a[2]);
            assertEquals(0, ((BigDecimal) e[3]).compareTo((BigDecimal) a[3]));
            assertEquals(e[4], a[4]);
            assertEquals(e[5], a[5]);
            assertEquals(((Date) e[6]).getTime(), ((Date) a[6]).getTime());
        }
    }

    @Test
    void rowsWrittenInEveryFormReadBackEqual() throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (long i = 1; i <= 12; i++) {
            rows.add(row(i));
        }
        SyncFileWriter writer = new SyncFileWriter();

        String listPath = dir.resolve("list.parquet").toString();
        // The List form must report true for a successful write.
        assertTrue(writer.write(rows, file(listPath), META));
        assertRows(rows, read(ParquetFileReader.readAsDataSet(listPath, META)));

        DataSetBuilder builder = Algo.create("test").createDataSetBuilder(META);
        rows.forEach(builder::append);
        String dsPath = dir.resolve("ds.parquet").toString();
        // The DataSet form takes no RowMeta of its own. Its file is read back through an Input
        // wrapped in a new DataSet.
        writer.write(builder.build(), file(dsPath));
        assertRows(rows, read(Algo.create("test").createDataSet(ParquetFileReader.readAsInput(dsPath, META))));

        // The three properties are written under their names, not the fid-style aliases, as the
        // field names asserted below show.
        DynamicObjectType type = new DynamicObjectType("t", null);
        type.addProperty(new DynamicProperty("id", "fid", Long.class));
        type.addProperty(new DynamicProperty("name", "fname", String.class));
        type.addProperty(new DynamicProperty("qty", "fqty", BigDecimal.class));
        DynamicObject obj = new DynamicObject(type);
        obj.set("id", 7L);
        obj.set("name", "single");
        obj.set("qty", new BigDecimal("3.50"));
        String objPath = dir.resolve("obj.parquet").toString();
        writer.write(obj, file(objPath));
        // Without a RowMeta the input derives one from the file's schema.
        ParquetFileInput input = new ParquetFileInput(null, objPath, null);
        assertEquals("[id, name, qty]", java.util.Arrays.toString(input.getRowMeta().getFieldNames()));
        Iterator<Object[]> it = input.createIterator();
        // The decimal keeps its scale: it reads back as 3.50, not 3.5.
        assertEquals("[7, single, 3.50]", java.util.Arrays.toString(it.next()));
        assertFalse(it.hasNext());
    }

    @Test
    void appendRewritesSmallFilesAndStartsNumberedSiblingsForLargeOnes() {
        String path = dir.resolve("data.parquet").toString();
        SyncFileWriter writer = new SyncFileWriter();
        List<Object[]> first = new ArrayList<>();
        first.add(row(1));
        List<Object[]> second = new ArrayList<>();
        second.add(row(2));

        // Both appends land in the file itself, below the default size threshold. The second one
        // rewrites the file so that it holds both rows.
        assertEquals(path, writer.append(first, file(path), META));
        assertEquals(path, writer.append(second, file(path), META));
        List<Object[]> both = new ArrayList<>(first);
        both.addAll(second);
        assertRows(both, read(ParquetFileReader.readAsDataSet(path, META)));

        // With a one-byte threshold any existing file counts as large. Appends then start numbered
        // siblings beside it and leave the original untouched.
        writer.setAppendFileSizeThreshold(1);
        String sibling = writer.append(second, file(path), META);
        assertEquals(new File(dir.toFile(), "data_1.parquet").getAbsolutePath(), sibling);
        assertRows(second, read(ParquetFileReader.readAsDataSet(sibling, META)));
        assertRows(both, read(ParquetFileReader.readAsDataSet(path, META)));
        // The next append takes data_2, since data_1 already exists.
        assertEquals(new File(dir.toFile(), "data_2.parquet").getAbsolutePath(), writer.append(second, file(path), META));
    }

    @Test
    void rawWriterKeepsEmptyAndDictionaryColumnsAcrossRowGroups() throws Exception {
        // The optional column never is never set, so every value must read back as null. code
        // takes only four distinct values, and its dictionary page is checked below.
        MessageType schema = MessageTypeParser.parseMessageType(
                "message m { required int64 id; optional binary code; optional int32 never; }");
        String path = dir.resolve("raw.parquet").toString();
        // The footer must show exactly two row groups for these 10,005 rows.
        int count = 10_005;
        SimpleGroupFactory factory = new SimpleGroupFactory(schema);
        // Closing the writer writes the parquet footer, so the file can only be read after this
        // block.
        try (RawParquetWriter writer = new RawParquetWriter(path, schema)) {
            for (int i = 0; i < count; i++) {
                Group g = factory.newGroup();
                g.add("id", (long) i);
                g.add("code", "c" + (i % 4));
                writer.write(g);
            }
        }
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            // Column 1 of the first row group, code, must record a dictionary page offset in the
            // footer.
            FileMetaData meta = ParquetFileInput.readFooter(raf);
            assertEquals(2, meta.getRow_groups().size());
            assertEquals(count, meta.getNum_rows());
            assertTrue(meta.getRow_groups().get(0).getColumns().get(1).getMeta_data().isSetDictionary_page_offset());
            MessageType fileSchema = ParquetFileInput.schemaFromFooter(meta);
            // Builds a page store for the first row group only, to confirm that the code column's
            // reader really yields a dictionary page.
            RawPageReadStore store = ParquetFileInput.buildPageReadStore(raf, meta.getRow_groups().get(0), fileSchema);
            ColumnDescriptor code = fileSchema.getColumns().get(1);
            PageReader reader = store.getPageReader(code);
            assertTrue(reader.readDictionaryPage() != null);
        }
        // Reading without a RowMeta across both row groups must return every row in write order,
        // with id and code intact and never null.
        Iterator<Object[]> it = new ParquetFileInput(null, path, null).createIterator();
        int n = 0;
        while (it.hasNext()) {
            Object[] r = it.next();
            assertEquals((long) n, r[0]);
            assertEquals("c" + (n % 4), r[1]);
            assertNull(r[2]);
            n++;
        }
        assertEquals(count, n);
    }
}
