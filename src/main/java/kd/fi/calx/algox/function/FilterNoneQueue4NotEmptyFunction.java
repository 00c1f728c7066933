/*
 * Keeps only rows without a group number whose calculation range is not flagged empty, so they can
 * be costed as unqueued rows of a range that has conditions.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * 挑选空队列中属于非空计算范围的数据：没有排序结果（组号为空）且匹配到条件计算范围
 */
public class FilterNoneQueue4NotEmptyFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final int groupNoIdx;
    private final int isEmptyRangeIdx;

    public FilterNoneQueue4NotEmptyFunction(RowMeta rowMeta) {
        groupNoIdx = rowMeta.getFieldIndex("groupno");
        isEmptyRangeIdx = rowMeta.getFieldIndex("isEmptyRange");
    }

    @Override
    public boolean test(RowX row) {
        // A row with any group number, negative ones included, belongs to a queue and is dropped
        // here.
        if (row.getLong(groupNoIdx) != null) {
            return false;
        }
        // A missing flag counts as a range with conditions, so such rows are not lost between the
        // two none-queue filters.
        return !Boolean.TRUE.equals(row.getBoolean(isEmptyRangeIdx));
    }
}
