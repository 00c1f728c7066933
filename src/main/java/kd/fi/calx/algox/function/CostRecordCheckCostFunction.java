/*
 * Passes every row through unchanged with the source layout, but first aborts with a business
 * exception when an inbound record outside any group, not flagged as present, has a zero cost,
 * zero quantity, or cost and quantity of opposite sign. Each field is looked up by name in the
 * source row meta on every call, and the error names the cost account and bill number of the
 * failing row.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class CostRecordCheckCostFunction extends FlatMapFunction {

    private static final long serialVersionUID = 5762722982258256085L;

    /**
     * Serves both as the output layout and for field lookups, so it must contain groupid,
     * calbilltype, ispresent, actualcost, baseqty, costaccountname and billno.
     */
    private RowMeta srcRowMeta;

    public CostRecordCheckCostFunction(RowMeta srcRowMeta) {
        this.srcRowMeta = srcRowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcRowMeta;
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        // 不在组内时需要校验
        if (!this.isInGroup(row)) {
            // 只校验入库单据类型
            if ("IN".equals(this.getCalBillType(row))) {
                // ispresent 为否且单位实际成本不正确时报错
                if (!this.isPresent(row)) {
                    // isPresent returns a Boolean that is unboxed here, so a null ispresent value
                    // throws a NullPointerException.
                    if (!this.isUnitActualCostCorrect(row)) {
                        StringBuilder errorMsg = new StringBuilder();
                        errorMsg.append(String.format(ResManager.loadKDString("成本账簿【%1$s】的入库类型核算成本记录，存在分录单位实际成本小于等于0的记录，请检查。单据编号为：%2$s",
                                "CostRecordCheckCostFunction_3", "fi-calx-algox", new Object[0]),
                                this.getCostAccountName(row), this.getBillno(row)));
                        throw new KDBizException(errorMsg.toString());
                    }
                }
            }
        }
        collector.collect(row);
    }

    /**
     * A null or 0 groupid counts as not grouped.
     */
    private boolean isInGroup(RowX row) {
        Long groupid = row.getLong(this.srcRowMeta.getFieldIndex("groupid"));
        return groupid != null && !groupid.equals(0L);
    }

    private String getCostAccountName(RowX row) {
        return row.getString(this.srcRowMeta.getFieldIndex("costaccountname"));
    }

    private String getBillno(RowX row) {
        return row.getString(this.srcRowMeta.getFieldIndex("billno"));
    }

    private BigDecimal getActualCost(RowX row) {
        return row.getBigDecimal(this.srcRowMeta.getFieldIndex("actualcost"));
    }

    private BigDecimal getQty(RowX row) {
        return row.getBigDecimal(this.srcRowMeta.getFieldIndex("baseqty"));
    }

    private String getCalBillType(RowX row) {
        return row.getString(this.srcRowMeta.getFieldIndex("calbilltype"));
    }

    private Boolean isPresent(RowX row) {
        return row.getBoolean(this.srcRowMeta.getFieldIndex("ispresent"));
    }

    /**
     * Zero cost or zero quantity gives false; otherwise the signs must match, so cost 50 with
     * quantity 5 or cost -50 with quantity -5 passes, while cost 50 with quantity -5 fails.
     */
    private Boolean isUnitActualCostCorrect(RowX row) {
        BigDecimal actualCost = this.getActualCost(row);
        BigDecimal qty = this.getQty(row);
        if (actualCost.compareTo(BigDecimal.ZERO) == 0 || qty.compareTo(BigDecimal.ZERO) == 0) {
            return Boolean.FALSE;
        }
        return actualCost.signum() == qty.signum() ? Boolean.TRUE : Boolean.FALSE;
    }
}
