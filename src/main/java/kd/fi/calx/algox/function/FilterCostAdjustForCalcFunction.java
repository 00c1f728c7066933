/*
 * Keeps cost adjustment rows for recalculation. A row must have bill status "C" and a non-null
 * create type that is neither a group nor a tailing type. A "V" row is dropped only when it is at
 * a moving-average point in time and falls in the current period; other create types pass.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.CalOutDataRangeHolder;

public class FilterCostAdjustForCalcFunction extends AbstractFilterCostAdjustFunction {

    private static final long serialVersionUID = 1L;

    public FilterCostAdjustForCalcFunction(RowMeta rowMeta, CalOutDataRangeHolder holder) {
        super(rowMeta, holder);
    }

    @Override
    public boolean test(RowX row) {
        String billStatus = row.getString(billStatusIdx);
        if (!"C".equals(billStatus)) {
            return false;
        }
        String createType = row.getString(createTypeIdx);
        if (createType == null) {
            return false;
        }
        if (isGroupOrTailingType(createType)) {
            return false;
        }
        if ("V".equals(createType)) {
            // 非移动平均核算时点的调整单参与重跑
            if (!isMovedAvgIntime(row)) {
                return true;
            }
            // 核算期间的调整单不拿进行重跑计算
            return !isCurrentPeriod(row);
        }
        return true;
    }
}
