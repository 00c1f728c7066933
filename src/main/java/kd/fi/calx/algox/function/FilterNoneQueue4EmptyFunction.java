/*
 * Keeps rows that have no group number and whose isEmptyRange is true, dropping every row that has
 * a group number.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * 挑选空队列中属于空计算范围的数据：没有排序结果（组号为空）且匹配到账簿的空计算范围
 */
public class FilterNoneQueue4EmptyFunction extends FilterFunction {

    private static final long serialVersionUID = 1L;

    private final int groupNoIdx;
    private final int isEmptyRangeIdx;

    public FilterNoneQueue4EmptyFunction(RowMeta rowMeta) {
        groupNoIdx = rowMeta.getFieldIndex("groupno");
        isEmptyRangeIdx = rowMeta.getFieldIndex("isEmptyRange");
    }

    @Override
    public boolean test(RowX row) {
        if (row.getLong(groupNoIdx) != null) {
            return false;
        }
        // Boolean.TRUE.equals treats a null isEmptyRange as false, so such rows are dropped.
        return Boolean.TRUE.equals(row.getBoolean(isEmptyRangeIdx));
    }
}
