/*
 * Picks the cost adjustment rows whose cost results are deleted. A null create type is rejected
 * and group or tailing types are accepted. A "V" row is accepted only at a moving-average point in
 * time within the current period; any other type is rejected. Unlike the recalculation filter,
 * bill status is not checked.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CalOutDataRangeHolder;

/**
 * 挑选需要删除成本结果的成本调整单
 */
public class FilterCostAdjustForDeleteFunction extends AbstractFilterCostAdjustFunction {

    private static final long serialVersionUID = 1L;

    public FilterCostAdjustForDeleteFunction(RowMeta rowMeta, CalOutDataRangeHolder holder) {
        super(rowMeta, holder);
    }

    @Override
    public boolean test(RowX row) {
        String createType = row.getString(createTypeIdx);

        if (createType == null) {
            return false;
        }
        if (isGroupOrTailingType(createType)) {
            return true;
        }

        if ("V".equals(createType)) {
            // 移动平均法核算时点且属于核算期间的成本调整单需要删除
            return isMovedAvgIntime(row) && isCurrentPeriod(row);
        }
        return false;
    }
}
