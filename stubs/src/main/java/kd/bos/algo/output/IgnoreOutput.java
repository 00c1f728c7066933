// Stand-in for the host API: runs a DataSetX for its side effects and drops the rows.
package kd.bos.algo.output;

import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class IgnoreOutput implements Output {
    private static final long serialVersionUID = 1L;

    @Override
    public void write(RowMeta rowMeta, List<Object[]> rows) {
        // the rows were computed; nothing keeps them
    }
}
