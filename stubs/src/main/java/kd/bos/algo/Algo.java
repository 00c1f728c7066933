// Stand-in for the host API: creates DataSets from inputs, rows and builders.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.standin.RowsDataSet;

public class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public String getName() {
        return name;
    }

    /**
     * The context returned here has a close that does nothing, so DataSets created while it is
     * open can still be read afterwards; in the platform, closing the context closes the DataSets
     * created in it.
     */
    public static AlgoContext newContext() {
        return () -> {
        };
    }

    /** DataSets hold their rows in memory, so there is nothing left to release. */
    public static void closeAllDataSet() {
        RowsDataSet.closeAll();
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }

    public DataSet createDataSet(Input input) {
        return createDataSet(new Input[]{input});
    }

    /** The rows of all inputs in order; they share the first input's RowMeta. */
    public DataSet createDataSet(Input[] inputs) {
        return RowsDataSet.fromInputs(inputs);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return RowsDataSet.of(rowMeta, list);
    }

    public DataSet createDataSet(List<Row> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        for (Row row : rows) {
            list.add(RowsDataSet.valuesOf(row));
        }
        return RowsDataSet.of(rowMeta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Object[] row) {
                rows.add(row.clone());
                return this;
            }

            @Override
            public DataSetBuilder append(Row row) {
                rows.add(RowsDataSet.valuesOf(row));
                return this;
            }

            @Override
            public DataSet build() {
                return RowsDataSet.of(rowMeta, new ArrayList<>(rows));
            }
        };
    }
}
