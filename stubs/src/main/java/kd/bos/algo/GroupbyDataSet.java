// Stand-in for the host API: the grouped form of a DataSet, for aggregates or a reduce function.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String expr, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String expr, String alias);

    /** The value of {@code field} from the row with the largest {@code orderField}. */
    GroupbyDataSet maxP(String orderField, String field);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String expr, String alias);

    GroupbyDataSet avg(String field);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet count(String field, String alias);

    DataSet finish();

    DataSet reduceGroup(ReduceGroupFunction function);

    DataSet reduceGroup(ReduceGroupFunctionWithCollector function);
}
