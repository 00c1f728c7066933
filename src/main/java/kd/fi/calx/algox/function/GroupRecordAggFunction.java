/*
 * Splits each group into JSON batches emitted as (groupid, json) rows, with groupid taken from the
 * first row. Each row's groupauditdate is turned into epoch milliseconds, a batch index is
 * appended, and rows are serialized in chunks of at most bigGroupBatchSize. An empty group emits
 * nothing.
 */
package kd.fi.calx.algox.function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.calx.algox.util.ArrayUtils;

public class GroupRecordAggFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 4559609773580135129L;
    private final RowMeta srcMeta;
    private final Integer bigGroupBatchSize;

    public GroupRecordAggFunction(RowMeta srcMeta, Integer bigGroupBatchSize) {
        this.srcMeta = srcMeta;
        this.bigGroupBatchSize = bigGroupBatchSize;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Iterator<RowX> iterator = iterable.iterator();
        List<Object[]> billGroupBillInfoValuesList = new ArrayList<>(16);
        String groupId = null;
        int groupauditdateIndex =
            srcMeta.getFieldIndex("groupauditdate");
        while (iterator.hasNext()) {
            RowX row = iterator.next();
            if (groupId == null) {
                groupId = row
                    .getString(srcMeta.getFieldIndex("groupid"));
            }
            Object[] values = row.values();
            // The date is replaced in place in the row's value array; a null date here throws
            // NullPointerException.
            values[groupauditdateIndex] = row
                .getDate(groupauditdateIndex).getTime();
            billGroupBillInfoValuesList.add(values);
        }

        // Unboxing throws on a null batch size. A size of zero or less makes every row its own
        // batch. For example, 5 rows with size 2 give batches of 2, 2 and 1 rows with indexes 0, 1
        // and 2.
        int batchSizeParam = bigGroupBatchSize;
        int batchIndex = 0;
        int groupRowCount = billGroupBillInfoValuesList.size();
        List<Object[]> batchGroupInfoValuesList = new ArrayList<>(16);
        for (int i = 0; i < groupRowCount; i++) {
            Object[] rowInfos = billGroupBillInfoValuesList.get(i);
            Object[] values = ArrayUtils.concatAll(rowInfos, new Object[][]{{batchIndex}});
            batchGroupInfoValuesList.add(values);
            int curBatchCount = batchGroupInfoValuesList.size();
            boolean isBatch = curBatchCount >= batchSizeParam;
            boolean isLast = (i) == groupRowCount - 1;

            if (isBatch || isLast) {
                String billGroupBillInfoValuesListStr =
                    SerializationUtils.toJsonString(batchGroupInfoValuesList);
                collector.collect(new RowX(new Object[]{groupId, billGroupBillInfoValuesListStr}));
                // The list is cleared only after it has been serialized to a string, so the
                // emitted JSON keeps its rows.
                batchGroupInfoValuesList.clear();
                batchIndex++;
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(new Field[]{
            new Field("groupid", DataType.StringType),
            new Field("groupinfovalues", DataType.StringType)});
    }

}
