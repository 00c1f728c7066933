// Stand-in for the host API: a DataSet kept under an id so another service call can pick it up.
package kd.bos.algo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.RowsDataSet;

public class CachedDataSet {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final RowMeta rowMeta;
    private final java.util.List<Object[]> rows;

    private CachedDataSet(RowMeta rowMeta, java.util.List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** Keeps the rows of {@code dataSet} and returns the id to fetch them by. */
    public static String put(DataSet dataSet) {
        String id = UUID.randomUUID().toString();
        CACHE.put(id, new CachedDataSet(dataSet.getRowMeta(), RowsDataSet.rowsOf(dataSet)));
        return id;
    }

    static CachedDataSet get(String cacheId) {
        CachedDataSet cached = CACHE.get(cacheId);
        if (cached == null) {
            throw new AlgoException("no cached DataSet " + cacheId);
        }
        return cached;
    }

    /** A DataSet of the cached rows; {@code remove} drops them from the cache. */
    public DataSet toDataSet(Algo algo, boolean remove) {
        if (remove) {
            CACHE.values().remove(this);
        }
        return RowsDataSet.of(rowMeta, new java.util.ArrayList<>(rows));
    }
}
