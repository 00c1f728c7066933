// Stand-in for the host API: keeps a DataSetX's rows under an id, read back by JobSession.readDataSet.
package kd.bos.algo.output;

import java.util.List;
import java.util.UUID;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.standin.Jobs;

public class DataSetOutput implements Output {
    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    @Override
    public void write(RowMeta meta, List<Object[]> rows) {
        Jobs.putResult(id, rowMeta, rows);
    }
}
