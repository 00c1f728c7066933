/*
 * Moves certain outbound cost records onto the inbound queue before weighted-average or
 * planned-price costing, and rewrites only the queuetype column. The two switches are read from
 * CommonInfo once, at construction. The field indexes are also resolved once, so every row passed
 * in must match the same RowMeta. A row is changed only when each check passes: it is a cost
 * record, it has a qualifying account type, it is on the outbound queue, and it has an enabled
 * reason.
 */
package kd.fi.calx.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;

/**
 * 加权平均（含计划价）核算时处理指定成本的出库成本记录
 * <p>
 * With "designated outbound cost takes part in the weighted average" on, outbound cost records
 * with a designated cost are moved to the inbound queue, so their own cost enters the pool before
 * the weighted unit price is worked out. "Vouchered outbound takes part in the weighted average"
 * does the same for outbound cost records that already have a voucher. Other rows pass unchanged.
 */
public class CostPriceSourceAvtCostRecordFunction extends MapFunction {

    private static final long serialVersionUID = 4620392856134597703L;

    /**
     * 入库队列
     */
    private static final String IN_QUEUE = "0";

    /**
     * 出库队列
     */
    private static final String OUT_QUEUE = "1";

    private final RowMeta rowMeta;

    /**
     * Copied when the function is built, so a later change in CommonInfo does not reach an
     * existing function.
     */
    private final boolean desigoutweightedavgat;

    private final boolean voucherdutweightedavgat;

    private final int rowTypeIdx;

    private final int accountTypeIdx;

    private final int queueTypeIdx;

    private final int designatedCostIdx;

    private final int isVoucherIdx;

    public CostPriceSourceAvtCostRecordFunction(RowMeta rowMeta, CommonInfo commonInfo) {
        this.rowMeta = rowMeta;
        this.desigoutweightedavgat = commonInfo.isDesigoutweightedavgat();
        this.voucherdutweightedavgat = commonInfo.isVoucherdutweightedavgat();
        this.rowTypeIdx = rowMeta.getFieldIndex("rowtype");
        this.accountTypeIdx = rowMeta.getFieldIndex("accountType");
        this.queueTypeIdx = rowMeta.getFieldIndex("queuetype");
        this.designatedCostIdx = rowMeta.getFieldIndex("designatedcost");
        this.isVoucherIdx = rowMeta.getFieldIndex("isvoucher");
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public RowX map(RowX row) {
        // 只处理成本记录
        if (!"1".equals(row.getString(rowTypeIdx))) {
            return row;
        }
        // Account types other than WEIGHTAVG and SPPRICE are returned unchanged.
        String accountType = row.getString(accountTypeIdx);
        if (!AccountTypeEnum.WEIGHTAVG.getValue().equals(accountType)
                && !AccountTypeEnum.SPPRICE.getValue().equals(accountType)) {
            return row;
        }
        // Rows on the inbound queue, or on any queue other than "1", are returned as they are.
        if (!OUT_QUEUE.equals(row.getString(queueTypeIdx))) {
            return row;
        }
        // Boolean.TRUE.equals treats a null flag as false; with the switch on, a null
        // designatedcost leaves the row on the outbound queue.
        boolean designatedOut = desigoutweightedavgat && Boolean.TRUE.equals(row.getBoolean(designatedCostIdx));
        boolean voucherOut = voucherdutweightedavgat && Boolean.TRUE.equals(row.getBoolean(isVoucherIdx));
        if (designatedOut || voucherOut) {
            // The value keeps the kind the column already holds, text or number.
            Object queueType = row.get(queueTypeIdx);
            // The row is changed in place and the same object is returned.
            row.set(queueTypeIdx, queueType instanceof Number ? Integer.valueOf(0) : IN_QUEUE);
        }
        return row;
    }
}
