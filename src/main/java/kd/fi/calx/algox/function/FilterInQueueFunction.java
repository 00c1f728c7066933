/*
 * Keeps rows whose groupno is negative and drops rows whose groupno is null, zero or positive.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * 挑选入队列数据：有排序结果但不属于出库排序组（组号小于0）的分录，按物料排序表核算
 */
public class FilterInQueueFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final int groupNoIdx;

    public FilterInQueueFunction(RowMeta rowMeta) {
        groupNoIdx = rowMeta.getFieldIndex("groupno");
    }

    @Override
    public boolean test(RowX row) {
        Long groupNo = row.getLong(groupNoIdx);
        // Null is checked first because unboxing a null groupno would throw.
        return groupNo != null && groupNo < 0L;
    }
}
