/*
 * Adapts the FIFO layer costing of FIFOCalAT to costing once per period by overriding three hooks:
 * the balance row type, the sort order of the records, and the step run after the end calculation.
 */
package kd.fi.calx.algox.accounttype;

import kd.bos.algo.DataSet;
import kd.fi.calx.algox.function.AccountTypeContext;

/**
 * *先进先出法（月末）*
 *
 * Costs one period at its end with the layers of FIFOCalAT. All in-bound records of the period
 * are put into stock before the first out-bound record, so an issue takes the oldest layers of the
 * whole period, whatever the date of the receipt.
 *
 * The opening layers are the begin figures of the period's records in cal_balance_fifo_period (row
 * type "4"), which FIFOPeriodDataCalculate carries over from the end of the period before. The
 * layers left at the end are written to the records of the same period as their end figures, so
 * a repeated calculation of the period starts again from the unchanged begin figures.
 */
public class FIFOPeriodCalAT extends FIFOCalAT {

    private static final long serialVersionUID = -3980470655123089164L;

    /**
     * 期间先进先出余额
     */
    protected static final String FIFO_PERIOD_BALANCE_ENTITY = "cal_balance_fifo_period";

    public FIFOPeriodCalAT(AccountTypeContext ctx, DataSet dataSet, int runningMode) {
        super(ctx, dataSet, runningMode);
    }

    @Override
    protected String getBalanceRowType() {
        return "4";
    }

    /**
     * queuetype comes first, so it outranks every date; bizdate, auditdate and entryseq only order
     * records within the same queue type.
     */
    @Override
    protected String[] getOrderByField() {
        // 先入库后出库，再按时间
        return new String[]{"queuetype", "bizdate", "auditdate", "entryseq"};
    }

    @Override
    protected void afterEndCalculated() {
        // Saving after the end calculation keys the remaining layers to this run's period id.
        saveLayers(FIFO_PERIOD_BALANCE_ENTITY, getPeriodId());
    }
}
