/*
 * Passes rows whose group number is present and zero or greater, so each kept row can later be
 * grouped by that number.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * 挑选出队列数据：匹配到出库排序组（组号不小于0）的分录，按组号分组核算
 */
public class FilterOutQueueFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final int groupNoIdx;

    public FilterOutQueueFunction(RowMeta rowMeta) {
        groupNoIdx = rowMeta.getFieldIndex("groupno");
    }

    @Override
    public boolean test(RowX row) {
        // A null group number means the row has no sort result; a negative one marks a material
        // sorted on its own, which the in queue handles.
        Long groupNo = row.getLong(groupNoIdx);
        // Zero is a valid group; only null and values below zero are rejected.
        return groupNo != null && groupNo >= 0L;
    }
}
