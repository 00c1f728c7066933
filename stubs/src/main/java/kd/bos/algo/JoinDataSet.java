// Stand-in for the host API: a join of two DataSets being built.
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    /** Keeps these fields, each from whichever side has it. */
    JoinDataSet select(String[] leftFields);

    DataSet finish();
}
