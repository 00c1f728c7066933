// Stand-in for the host API: where a DataSetX writes its rows when the job session commits.
package kd.bos.algo;

import java.io.Serializable;
import java.util.List;

public interface Output extends Serializable {
    /** Receives all rows of the DataSetX at commit. */
    void write(RowMeta rowMeta, List<Object[]> rows);
}
