// Stand-in for the host API: a DataSet used as an Input.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DataSetInput implements Input {
    private static final long serialVersionUID = 1L;

    private final transient DataSet dataSet;
    private final RowMeta rowMeta;

    public DataSetInput(DataSet dataSet) {
        this(dataSet, dataSet.getRowMeta());
    }

    public DataSetInput(DataSet dataSet, RowMeta rowMeta) {
        this.dataSet = dataSet;
        this.rowMeta = rowMeta;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
