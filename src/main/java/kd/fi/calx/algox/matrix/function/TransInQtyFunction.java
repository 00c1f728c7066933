/*
 * Splits one merge group's rows into sources (grouptype 0) and targets (grouptype 1). Each
 * current-period source is emitted once with its own matrix values. Each target then takes a
 * weighted share of every source. reduce builds a SrcInfo for every source first, because each
 * target's rows need the whole source list, so the source pass must finish before the target pass.
 * A target's share is its groupweight (or its absolute base quantity) over the total weight, or an
 * equal split when all weights are zero. Every row is built in the resultMeta layout: the input
 * columns copied by newValues, followed by the added and summary fields.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.matrix.log.MatrixRemarkUtil;

/**
 * 按归并组、组号、成本子要素计算归并组单据的流转：源单（分组类型0）按本成本域计入出入库，
 * 目标单（分组类型1）按权重分得各源单的数量，形成 来源成本域->目标成本域 的调入（目标为入库）
 * 或调出（目标为出库）数量。
 * <p>
 * A source whose cost is already settled (earlier period, voucher, in-queue bill, rework or
 * zero-cost inventory) passes its cost to the target instead of a quantity, so the target's share
 * of it becomes fixed cost. A target in a group without sources for this sub-element keeps its own
 * cost as a fixed fee. Only bills of the current period of their cost account are emitted, since
 * the values are summed per domain and period for this period's matrix. A target emits one row per
 * source; the entry-level values (quantities, fixed cost, type) repeat on each of its rows, so the
 * caller can collapse the copies with max.
 */
public class TransInQtyFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -1380729427683317540L;

    /**
     * DECIMAL128 keeps 34 significant digits for shares and their products until they are rounded
     * to PRICE_SCALE.
     */
    private static final MathContext MC = MathContext.DECIMAL128;

    /**
     * Ten decimal places for the transferred and fixed quantities and costs written on target
     * rows.
     */
    private static final int PRICE_SCALE = 10;

    /**
     * Supplies the param cache for the current-period checks and the parameter flags that decide a
     * source's matrix type.
     */
    private final CommonInfo commonInfo;

    /**
     * Layout of the incoming rows; its fields become the leading columns of every result row.
     */
    private final RowMeta rowMeta;

    /**
     * Input fields, then the extra fields below, then the helper's summary fields, with names
     * already in rowMeta skipped case-insensitively; look indexes up by name, never by position.
     */
    private final RowMeta resultMeta;

    public TransInQtyFunction(CommonInfo commonInfo, RowMeta rowMeta) {
        this.commonInfo = commonInfo;
        this.rowMeta = rowMeta;
        this.resultMeta = MatrixDesignCostHelper.appendMatrixValueFields(rowMeta,
                new Field("matrixtype", DataType.StringType),
                new Field("adjinfo", DataType.StringType),
                new Field("calremark", DataType.StringType),
                new Field("divprice", DataType.BigDecimalType),
                new Field("srcdomainid", DataType.StringType),
                new Field("transinqty", DataType.BigDecimalType),
                new Field("transoutqty", DataType.BigDecimalType),
                new Field("tranincost", DataType.BigDecimalType),
                new Field("tranoutcost", DataType.BigDecimalType),
                new Field("isfixed", DataType.BooleanType),
                new Field("isfixedfee", DataType.BooleanType));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The helper has no instance fields, so a fresh one per group carries nothing between
        // groups.
        MatrixDesignCostHelper helper = new MatrixDesignCostHelper();
        List<RowX> srcRows = new ArrayList<>(16);
        List<RowX> tgtRows = new ArrayList<>(16);
        // Rows with any other grouptype, null included, take part in neither pass and produce no
        // output.
        for (RowX row : rows) {
            String groupType = helper.getString(rowMeta, row, "grouptype");
            if ("0".equals(groupType)) {
                srcRows.add(row);
            } else if ("1".equals(groupType)) {
                tgtRows.add(row);
            }
        }
        List<SrcInfo> srcInfos = new ArrayList<>(srcRows.size());
        // Every source gets a SrcInfo, even one outside the current period, because current-period
        // targets still take shares of it; collectSrcRow alone decides whether the source row
        // itself is emitted.
        for (RowX srcRow : srcRows) {
            SrcInfo srcInfo = new SrcInfo(srcRow, helper);
            srcInfos.add(srcInfo);
            collectSrcRow(srcRow, srcInfo, helper, collector);
        }
        // The total covers all targets, including those collectTgtRows later skips as not current,
        // so the emitted targets' shares can add up to less than one.
        BigDecimal totalWeight = BigDecimal.ZERO;
        for (RowX tgtRow : tgtRows) {
            totalWeight = totalWeight.add(getWeight(tgtRow, helper));
        }
        for (RowX tgtRow : tgtRows) {
            BigDecimal share;
            // Example: weights 3 and 1 give shares 0.75 and 0.25; two targets with no groupweight
            // and zero base quantity both weigh 0 and get 1/2 each.
            if (totalWeight.signum() != 0) {
                share = getWeight(tgtRow, helper).divide(totalWeight, MC);
            } else {
                // This loop runs only when tgtRows is non-empty, so the divisor is never zero.
                share = BigDecimal.ONE.divide(new BigDecimal(tgtRows.size()), MC);
            }
            collectTgtRows(tgtRow, share, srcInfos, helper, collector);
        }
    }

    /**
     * 源单按本成本域的矩阵类型计入；成本已确定的源单标记固定并备注原因
     */
    private void collectSrcRow(RowX srcRow, SrcInfo srcInfo, MatrixDesignCostHelper helper, Collector collector) {
        // A source of another period emits no row of its own, but its SrcInfo still feeds the
        // targets.
        if (!srcInfo.isCurrentPeriod) {
            return;
        }
        Object[] values = newValues(srcRow);
        // With a null matrix type, fillMatrixValues leaves every summary field at zero, so an
        // excluded source contributes only its NOTCAL marker.
        if (srcInfo.isNotCal) {
            helper.fillMatrixValues(resultMeta, values, null, srcInfo.isOutQueue, srcInfo.qty, srcInfo.cost, srcInfo.billId, srcInfo.entryId);
            values[resultMeta.getFieldIndex("matrixtype")] = MatrixTypeEnum.NOTCAL.getValue();
        } else {
            // getBillMatrixType does not look at grouptype, so a source is classified exactly like
            // a bill outside any group.
            MatrixTypeEnum matrixType = helper.getBillMatrixType(rowMeta, srcRow, commonInfo);
            helper.fillMatrixValues(resultMeta, values, matrixType, srcInfo.isOutQueue, srcInfo.qty, srcInfo.cost, srcInfo.billId, srcInfo.entryId);
            values[resultMeta.getFieldIndex("matrixtype")] = matrixType.getValue();
        }
        String remark = "";
        // Example: an in-queue source (queuetype not 1) is fixed by itself, so the in-queue flag
        // passed for the remark is true.
        if (srcInfo.isFixedBySelf()) {
            remark = MatrixRemarkUtil.getFixedSrcBill(srcInfo.isVoucher, !srcInfo.isOutQueue, srcInfo.isRework, srcInfo.isZeroCost);
        }
        values[resultMeta.getFieldIndex("calremark")] = remark;
        // The share-adjusted cost; it equals the full cost unless groupoccupiedqty limits the
        // source.
        values[resultMeta.getFieldIndex("tranoutcost")] = srcInfo.shareCost;
        values[resultMeta.getFieldIndex("isfixed")] = srcInfo.isFixedBySelf();
        // The unit price uses the full signed cost and quantity, not the occupied share.
        values[resultMeta.getFieldIndex("divprice")] = helper.getUnitPrice(srcInfo.cost, srcInfo.qty);
        collector.collect(new RowX(values));
    }

    /**
     * 目标单按份额分得各源单：成本已确定的源单计入固定成本，其余按来源成本域形成调入或调出数量
     */
    private void collectTgtRows(RowX tgtRow, BigDecimal share, List<SrcInfo> srcInfos, MatrixDesignCostHelper helper,
                                Collector collector) {
        Long costAccountId = helper.getLong(rowMeta, tgtRow, "costaccount");
        Long periodId = helper.getLong(rowMeta, tgtRow, "periodid");
        // A target outside its account's current period emits nothing, although its weight was
        // already counted in the total.
        if (!helper.isCurrentPeriod(commonInfo, costAccountId, periodId)) {
            return;
        }
        boolean isOutQueue = "1".equals(helper.getString(rowMeta, tgtRow, "queuetype"));
        BigDecimal qty = helper.getSignedValue(rowMeta, tgtRow, "baseqty");
        BigDecimal cost = helper.getSignedValue(rowMeta, tgtRow, "cost");
        Long billId = helper.getLong(rowMeta, tgtRow, "id");
        Long entryId = helper.getLong(rowMeta, tgtRow, "entryid");
        boolean isNotCal = helper.isNotCal(rowMeta, tgtRow);
        // One row is emitted when there are no sources or the target itself is excluded;
        // fillMatrixValues gets outQueue false, so a FIXEDIN target keeps its signed quantity and
        // cost without negation.
        if (srcInfos.isEmpty() || isNotCal) {
            // 无源单的子要素保留目标单自身成本（非分项固定费用）
            Object[] values = newValues(tgtRow);
            MatrixTypeEnum matrixType = isOutQueue ? MatrixTypeEnum.FIXEDOUT : MatrixTypeEnum.FIXEDIN;
            helper.fillMatrixValues(resultMeta, values, isNotCal ? null : matrixType, false, qty, cost, billId, entryId);
            values[resultMeta.getFieldIndex("matrixtype")] = isNotCal ? MatrixTypeEnum.NOTCAL.getValue() : matrixType.getValue();
            values[resultMeta.getFieldIndex("calremark")] = isNotCal ? "" : MatrixRemarkUtil.getNotCalEleFixedFee();
            values[resultMeta.getFieldIndex("isfixed")] = Boolean.TRUE;
            // Only the no-source case counts as a fixed fee; an excluded target is fixed but not a
            // fee.
            values[resultMeta.getFieldIndex("isfixedfee")] = !isNotCal;
            values[resultMeta.getFieldIndex("divprice")] = helper.getUnitPrice(cost, qty);
            collector.collect(new RowX(values));
            return;
        }
        // 目标单分录级的固定数量金额
        BigDecimal fixedQty = BigDecimal.ZERO;
        BigDecimal fixedCost = BigDecimal.ZERO;
        boolean allFixed = true;
        // Adds this target's share of every source whose cost is settled for the target's period.
        // Example: share 0.5 and two settled sources with shareQty 10 and 4 and shareCost 100 and
        // 40 give fixedQty 7 and fixedCost 70.
        for (SrcInfo srcInfo : srcInfos) {
            if (srcInfo.isFixedFor(periodId)) {
                fixedQty = fixedQty.add(share.multiply(srcInfo.shareQty, MC));
                fixedCost = fixedCost.add(share.multiply(srcInfo.shareCost, MC));
            } else {
                allFixed = false;
            }
        }
        // Rounded once after summing, so the per-source values rounded later can differ from these
        // totals in the last digit.
        fixedQty = fixedQty.setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        fixedCost = fixedCost.setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        // The target is a fixed entry only when every source is settled; a single open source
        // makes it a transfer whose cost the matrix solves for.
        MatrixTypeEnum matrixType;
        if (isOutQueue) {
            matrixType = allFixed ? MatrixTypeEnum.FIXEDOUT : MatrixTypeEnum.TRANSOUT;
        } else {
            matrixType = allFixed ? MatrixTypeEnum.FIXEDIN : MatrixTypeEnum.TRANSIN;
        }
        // fillMatrixValues with a null type zeroes all summary fields; the in or out side is then
        // filled by hand, so a transfer row still carries its quantity and fixed values.
        for (SrcInfo srcInfo : srcInfos) {
            Object[] values = newValues(tgtRow);
            helper.fillMatrixValues(resultMeta, values, null, false, qty, cost, billId, entryId);
            if (isOutQueue) {
                values[resultMeta.getFieldIndex("outqty")] = qty;
                values[resultMeta.getFieldIndex("fixedoutqty")] = fixedQty;
                values[resultMeta.getFieldIndex("fixedoutcost")] = fixedCost;
            } else {
                values[resultMeta.getFieldIndex("inqty")] = qty;
                values[resultMeta.getFieldIndex("fixedinqty")] = fixedQty;
                values[resultMeta.getFieldIndex("fixedincost")] = fixedCost;
            }
            // The check uses the target's period, so a source from any other period always counts
            // as settled here.
            boolean isFixed = srcInfo.isFixedFor(periodId);
            BigDecimal transQty = share.multiply(srcInfo.shareQty, MC).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
            BigDecimal transCost = share.multiply(srcInfo.shareCost, MC).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
            values[resultMeta.getFieldIndex("matrixtype")] = matrixType.getValue();
            values[resultMeta.getFieldIndex("srcdomainid")] = srcInfo.domainId;
            // Only an open source yields a transfer quantity, and only on the side of the target's
            // queue; the other side stays zero.
            values[resultMeta.getFieldIndex("transinqty")] = !isFixed && !isOutQueue ? transQty : BigDecimal.ZERO;
            values[resultMeta.getFieldIndex("transoutqty")] = !isFixed && isOutQueue ? transQty : BigDecimal.ZERO;
            // tranincost is set for settled and open sources alike, while cost carries the amount
            // only when the source is settled.
            values[resultMeta.getFieldIndex("tranincost")] = transCost;
            values[resultMeta.getFieldIndex("cost")] = isFixed ? transCost : BigDecimal.ZERO;
            values[resultMeta.getFieldIndex("isfixed")] = isFixed;
            String remark = MatrixRemarkUtil.getGroupSrcBill(srcInfo.billNo);
            if (isFixed) {
                // The first flag is true when the source's period differs from the target's.
                remark = MatrixRemarkUtil.getFixedBySrcBill(!srcInfo.isSamePeriod(periodId), srcInfo.isVoucher, !srcInfo.isOutQueue,
                        srcInfo.isRework, srcInfo.isZeroCost) + remark;
            }
            values[resultMeta.getFieldIndex("calremark")] = remark;
            // Unit price of this single transfer, from the rounded share values; zero when the
            // share quantity is zero.
            values[resultMeta.getFieldIndex("divprice")] = helper.getUnitPrice(transCost, transQty);
            collector.collect(new RowX(values));
        }
    }

    private Object[] newValues(RowX row) {
        Object[] values = new Object[resultMeta.getFieldCount()];
        // Copies the input columns into the leading positions; this relies on resultMeta starting
        // with rowMeta's fields in the same order.
        System.arraycopy(row.values(), 0, values, 0, rowMeta.getFieldCount());
        // Defaults every added field; the summary fields stay unset here, and every caller fills
        // them through fillMatrixValues.
        values[resultMeta.getFieldIndex("matrixtype")] = "";
        values[resultMeta.getFieldIndex("adjinfo")] = "";
        values[resultMeta.getFieldIndex("calremark")] = "";
        values[resultMeta.getFieldIndex("divprice")] = BigDecimal.ZERO;
        values[resultMeta.getFieldIndex("transinqty")] = BigDecimal.ZERO;
        values[resultMeta.getFieldIndex("transoutqty")] = BigDecimal.ZERO;
        values[resultMeta.getFieldIndex("tranincost")] = BigDecimal.ZERO;
        values[resultMeta.getFieldIndex("tranoutcost")] = BigDecimal.ZERO;
        values[resultMeta.getFieldIndex("isfixed")] = Boolean.FALSE;
        values[resultMeta.getFieldIndex("isfixedfee")] = Boolean.FALSE;
        return values;
    }

    /**
     * 目标单权重，未设置时按数量绝对值
     */
    private BigDecimal getWeight(RowX tgtRow, MatrixDesignCostHelper helper) {
        BigDecimal weight = helper.getBigDecimal(rowMeta, tgtRow, "groupweight");
        // Example: no groupweight and baseqty -8 give weight 8; a non-zero groupweight is used as
        // it is, sign included.
        if (weight.signum() == 0) {
            weight = helper.getBigDecimal(rowMeta, tgtRow, "baseqty").abs();
        }
        return weight;
    }

    /**
     * 源单在归并组中的数量金额（有占用数量时按占用数量折算）及成本是否已确定
     */
    private class SrcInfo {
        private final String domainId;
        private final String billNo;
        private final Long billId;
        private final Long entryId;
        private final Long periodId;
        private final BigDecimal qty;
        private final BigDecimal cost;
        /**
         * shareQty and shareCost are the part of the source given to the group and keep the
         * source's sign.
         */
        private final BigDecimal shareQty;
        private final BigDecimal shareCost;
        private final boolean isOutQueue;
        private final boolean isVoucher;
        private final boolean isRework;
        private final boolean isZeroCost;
        private final boolean isNotCal;
        private final boolean isCurrentPeriod;

        SrcInfo(RowX srcRow, MatrixDesignCostHelper helper) {
            domainId = helper.getString(rowMeta, srcRow, "domainid");
            billNo = helper.getString(rowMeta, srcRow, "billno");
            billId = helper.getLong(rowMeta, srcRow, "id");
            entryId = helper.getLong(rowMeta, srcRow, "entryid");
            periodId = helper.getLong(rowMeta, srcRow, "periodid");
            qty = helper.getSignedValue(rowMeta, srcRow, "baseqty");
            cost = helper.getSignedValue(rowMeta, srcRow, "cost");
            BigDecimal occupiedQty = helper.getBigDecimal(rowMeta, srcRow, "groupoccupiedqty").abs();
            // Example: qty -10, cost -200 and groupoccupiedqty 4 give shareQty -4 and shareCost
            // -200 * -4 / -10 = -80. An occupied quantity of zero, or one at least as large as the
            // full quantity, leaves the whole source in the group.
            if (occupiedQty.signum() != 0 && qty.signum() != 0 && occupiedQty.compareTo(qty.abs()) < 0) {
                shareQty = qty.signum() < 0 ? occupiedQty.negate() : occupiedQty;
                shareCost = cost.multiply(shareQty).divide(qty, MC);
            } else {
                shareQty = qty;
                shareCost = cost;
            }
            isOutQueue = "1".equals(helper.getString(rowMeta, srcRow, "queuetype"));
            isVoucher = helper.getBoolean(rowMeta, srcRow, "isvoucher");
            isRework = helper.getBoolean(rowMeta, srcRow, "isrework");
            isZeroCost = helper.getBoolean(rowMeta, srcRow, "invzerocost");
            isNotCal = helper.isNotCal(rowMeta, srcRow);
            // Checked against the source's own cost account, which need not be the account of the
            // targets it feeds.
            isCurrentPeriod = helper.isCurrentPeriod(commonInfo, helper.getLong(rowMeta, srcRow, "costaccount"), periodId);
        }

        /**
         * 源单自身成本已确定：凭证、入库序列、返工、零成本，或本次不参与计算
         */
        boolean isFixedBySelf() {
            return isVoucher || !isOutQueue || isRework || isZeroCost || isNotCal;
        }

        boolean isSamePeriod(Long tgtPeriodId) {
            // periodId comes from getLong, which never returns null, so equals can always be
            // called; a missing period reads as 0.
            return periodId.equals(tgtPeriodId);
        }

        /**
         * 对目标单而言源单成本已确定：自身成本确定，或源单不在本期计算（往期单据）
         */
        boolean isFixedFor(Long tgtPeriodId) {
            return isFixedBySelf() || !isCurrentPeriod || !isSamePeriod(tgtPeriodId);
        }
    }
}
