// Stand-in for the host API: the results of committed job sessions, by output id.
package kd.bos.standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public final class Jobs {
    private static final Map<String, Table> RESULTS = new ConcurrentHashMap<>();

    private Jobs() {
    }

    public static void putResult(String id, RowMeta meta, List<Object[]> rows) {
        RESULTS.put(id, new Table(meta, rows));
    }

    public static DataSet takeResult(String id) {
        Table t = RESULTS.remove(id);
        if (t == null) {
            throw new IllegalStateException("no job result " + id);
        }
        return RowsDataSet.of(t);
    }
}
