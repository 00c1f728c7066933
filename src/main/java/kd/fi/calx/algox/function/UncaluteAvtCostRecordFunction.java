/*
 * Maps each row in place: flag "1" turns enablejoincalute off and keeps the flag, while any other
 * value, null included, is overwritten with "0". The output layout equals the input layout.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 加权平均（含计划价）核算时，按单据筛选条件选中的成本记录不参与加权计算
 * <p>
 * Rows joined to an entry of the bill filter carry "1" in uncaluteentryname; they are marked as
 * not taking part in the calculation. Unmatched rows get "0", the value the rows outside any group
 * carry in the same column.
 */
public class UncaluteAvtCostRecordFunction extends MapFunction {

    private static final long serialVersionUID = -6794519650722170914L;

    private final RowMeta rowMeta;

    private final int unCaluteIdx;

    private final int enableJoinCaluteIdx;

    public UncaluteAvtCostRecordFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.unCaluteIdx = rowMeta.getFieldIndex("uncaluteentryname");
        this.enableJoinCaluteIdx = rowMeta.getFieldIndex("enablejoincalute");
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        if ("1".equals(row.getString(unCaluteIdx))) {
            // 不参与计算
            row.set(enableJoinCaluteIdx, Boolean.FALSE);
        } else {
            // enablejoincalute keeps its incoming value on this branch, so only flagged rows are
            // switched off.
            row.set(unCaluteIdx, "0");
        }
        return row;
    }
}
