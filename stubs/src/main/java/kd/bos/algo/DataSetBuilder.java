// Stand-in for the host API: collects rows into a new DataSet.
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] row);

    DataSetBuilder append(Row row);

    DataSet build();
}
