// Stand-in for the host API: a table of rows with a RowMeta and the operations the plug-in uses.
package kd.bos.algo;

import java.util.Map;

/**
 * A DataSet is read once, like the host's: iteration and hasNext/next share one cursor. The
 * operations derive new DataSets from all rows and leave this one unread.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    boolean isEmpty();

    DataSet filter(String expr);

    DataSet filter(String expr, Map<String, Object> params);

    DataSet filter(FilterFunction function);

    DataSet where(String expr);

    DataSet select(String fields);

    DataSet select(String... fields);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet addFields(Field[] fields, Object[] values);

    DataSet removeFields(String... fields);

    GroupbyDataSet groupBy(String... fields);

    DataSet orderBy(String... fields);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    DataSet union(DataSet... others);

    DataSet distinct();

    DataSet copy();

    DataSet map(MapFunction function);

    DataSet top(int count);

    DataSet[] splitByFilter(String[] filters, boolean includeOther);

    @Override
    void close();
}
