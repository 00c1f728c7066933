/*
 * Computes the transfer-in cost of a grouped target bill row and folds its source-domain rows back
 * into one row. The constructor widens the layout with three result fields. reduce copies the
 * first row into a value array of that wider size and accumulates quantities, fixed costs and the
 * transfer cost over all rows. It then clears the result for rows outside the current period and
 * applies any markup. It writes the sums through setValue, which uses resultMeta indexes, so the
 * original fields are assumed to keep their positions in resultMeta.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 计算归并组目标单的调入成本。一组是一条单据行按其关联的各来源成本域拆开的多行：
 * 成本已确定的来源取其固定成本（interperiodcost），其余按 (调入数量 + 调出数量) * 来源成本域单价。
 * 合计为 tranincost；有附加价格字段（加价百分比）时按 1 + 百分比/100 加价。
 * <p>
 * The group is folded back into one row: the first row's values are kept, the transfer
 * quantities and fixed costs are summed, isfixed is true only when every transfer row is fixed,
 * and istransbill tells whether the row has transfer rows at all; bills outside the current period
 * of their cost account are not recosted and get no transfer cost. groupadjcost starts at zero for
 * the group adjustments later in the flow.
 */
public class DealTranInPriceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -8187209349176552047L;

    /**
     * 34-digit precision for the per-row products and the markup. Rounding to PRICE_SCALE happens
     * only once, at the end.
     */
    private static final MathContext MC = MathContext.DECIMAL128;

    private static final int PRICE_SCALE = 10;

    private final CommonInfo commonInfo;

    private final RowMeta rowMeta;

    private final RowMeta resultMeta;

    public DealTranInPriceFunction(CommonInfo commonInfo, RowMeta rowMeta) {
        this.commonInfo = commonInfo;
        this.rowMeta = rowMeta;
        // tranincost, istransbill and groupadjcost are set on every output row. reduce copies only
        // rowMeta.getFieldCount() values, so the added fields start empty until set.
        this.resultMeta = MatrixDesignCostHelper.appendFields(rowMeta, new Field[] {
                new Field("tranincost", DataType.BigDecimalType),
                new Field("istransbill", DataType.BooleanType),
                new Field("groupadjcost", DataType.BigDecimalType)});
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        MatrixDesignCostHelper helper = new MatrixDesignCostHelper();
        Object[] values = null;
        BigDecimal tranInCost = BigDecimal.ZERO;
        BigDecimal transQty = BigDecimal.ZERO;
        BigDecimal calOutTransQty = BigDecimal.ZERO;
        BigDecimal interPeriodCost = BigDecimal.ZERO;
        boolean hasTrans = false;
        boolean allFixed = true;
        boolean isFixedFee = false;
        for (RowX row : rows) {
            if (values == null) {
                values = new Object[resultMeta.getFieldCount()];
                // Only the first row's values are kept. The later rows contribute nothing but the
                // summed and flagged fields.
                System.arraycopy(row.values(), 0, values, 0, rowMeta.getFieldCount());
            }
            // OR-ed over every row, including rows that have no source domain.
            isFixedFee = isFixedFee || helper.getBoolean(rowMeta, row, "isfixedfee");
            // A row without a source domain is not a transfer row. It adds nothing to the
            // quantities or the cost.
            if (helper.getString(rowMeta, row, "srcdomainid") == null) {
                continue;
            }
            hasTrans = true;
            BigDecimal rowTransQty = helper.getBigDecimal(rowMeta, row, "transqty");
            BigDecimal rowCalOutTransQty = helper.getBigDecimal(rowMeta, row, "calouttransqty");
            transQty = transQty.add(rowTransQty);
            calOutTransQty = calOutTransQty.add(rowCalOutTransQty);
            if (helper.getBoolean(rowMeta, row, "isfixed")) {
                BigDecimal rowFixedCost = helper.getBigDecimal(rowMeta, row, "interperiodcost");
                interPeriodCost = interPeriodCost.add(rowFixedCost);
                tranInCost = tranInCost.add(rowFixedCost);
            } else {
                allFixed = false;
                BigDecimal srcPrice = helper.getBigDecimal(rowMeta, row, "srccalprice");
                // Example: transqty 5, calouttransqty 2 and srccalprice 1.5 give (5 + 2) × 1.5 =
                // 10.5.
                tranInCost = tranInCost.add(rowTransQty.add(rowCalOutTransQty).multiply(srcPrice, MC));
            }
        }
        if (values == null) {
            return;
        }
        // 不在成本账簿当前期间的单据（往期源单）不重新计算成本
        if (!helper.isCurrentPeriod(commonInfo, resultMeta, new RowX(values))) {
            // Clearing hasTrans also leaves the transfer quantities and isfixed as the first row
            // had them, and marks the row as not a transfer bill.
            hasTrans = false;
            tranInCost = BigDecimal.ZERO;
        }
        if (hasTrans) {
            int addPriceIdx = rowMeta.getFieldIndex("addpricefield", false);
            // The markup percent is read from the first row's copied values.
            BigDecimal addPricePercent = addPriceIdx < 0 ? null : (BigDecimal) values[addPriceIdx];
            if (addPricePercent != null && addPricePercent.signum() != 0) {
                // Example: a cost of 10.5 with a markup of 20 becomes 10.5 × (1 + 0.2000000000) =
                // 12.6.
                tranInCost = tranInCost.multiply(BigDecimal.ONE.add(addPricePercent.divide(new BigDecimal(100), PRICE_SCALE,
                        RoundingMode.HALF_UP)), MC);
            }
            setValue(values, "transqty", transQty);
            setValue(values, "calouttransqty", calOutTransQty);
            setValue(values, "interperiodcost", interPeriodCost);
            // allFixed stays true when every transfer row was fixed. It is written only when there
            // were transfer rows.
            setValue(values, "isfixed", allFixed);
        }
        setValue(values, "isfixedfee", isFixedFee);
        values[resultMeta.getFieldIndex("tranincost")] = tranInCost.setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        values[resultMeta.getFieldIndex("istransbill")] = hasTrans;
        // Starts at zero. DealUpdateBillFunctoin later sets it on target bills that already have a
        // voucher.
        values[resultMeta.getFieldIndex("groupadjcost")] = BigDecimal.ZERO;
        collector.collect(new RowX(values));
    }

    private void setValue(Object[] values, String field, Object value) {
        int index = resultMeta.getFieldIndex(field, false);
        if (index >= 0) {
            values[index] = value;
        }
    }
}
