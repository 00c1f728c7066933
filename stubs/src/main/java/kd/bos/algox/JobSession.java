// Stand-in for the host API: collects DataSetX steps from inputs; commit runs them, in order, into
// their outputs, in this process.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.standin.Jobs;
import kd.bos.standin.RowsDataSet;

public class JobSession {
    private final String name;
    private final JobContext context = new JobContext();
    private final List<Object[]> outputs = new ArrayList<>();

    JobSession(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public JobContext getContext() {
        return context;
    }

    public DataSetX fromInput(Input input) {
        return fromInput(new Input[]{input});
    }

    public DataSetX fromInput(Input[] inputs) {
        RowsDataSet ds = (RowsDataSet) RowsDataSet.fromInputs(inputs);
        return new DataSetX(this, ds::table);
    }

    void addOutput(DataSetX dataSet, Output output) {
        outputs.add(new Object[]{dataSet, output});
    }

    /** Runs every DataSetX that has an output, in the order the outputs were added. */
    public void commit(long timeout, TimeUnit unit) {
        List<Object[]> pending = new ArrayList<>(outputs);
        outputs.clear();
        for (Object[] o : pending) {
            DataSetX ds = (DataSetX) o[0];
            ((Output) o[1]).write(ds.getRowMeta(), ds.table().rows);
        }
    }

    public DataSet readDataSet(String id) {
        return Jobs.takeResult(id);
    }
}
