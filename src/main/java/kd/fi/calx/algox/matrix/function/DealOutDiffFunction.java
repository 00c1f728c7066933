/*
 * Spreads the rounding remainder of domain-price outbound costs onto a single row. reduce buffers
 * every row of the group and picks the qualifying OUT rows. When there are at least two of them,
 * dealOutDiff compares the rounded total against price times total quantity. It passes any
 * difference to helper.addCostDiff on the row with the largest absolute cost. Rows are emitted
 * only after dealOutDiff has run, so any change it makes to a row reaches the output.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;
import kd.fi.calx.algox.matrix.log.MatrixRemarkUtil;

/**
 * 按成本域、成本子要素处理出库尾差：按成本域单价出库的单据逐行四舍五入后，
 * 合计与 出库总数量 * 成本域单价 的差额调整到金额绝对值最大的一行，并记录调差信息。
 * <p>
 * Only OUT rows whose cost was taken from the domain price (divprice equals calprice) take part.
 * Amounts are compared at the amount precision of the rows.
 */
public class DealOutDiffFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 6080911318627946093L;

    private final CommonInfo commonInfo;

    private final RowMeta rowMeta;

    public DealOutDiffFunction(CommonInfo commonInfo, RowMeta rowMeta) {
        this.commonInfo = commonInfo;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        MatrixDesignCostHelper helper = new MatrixDesignCostHelper();
        List<RowX> allRows = new ArrayList<>(16);
        List<RowX> outRows = new ArrayList<>(16);
        // Holds the price of the last qualifying row. dealOutDiff uses this one price for the
        // whole group.
        BigDecimal calPrice = null;
        for (RowX row : rows) {
            allRows.add(row);
            if (!MatrixTypeEnum.OUT.getValue().equals(helper.getString(rowMeta, row, "matrixtype"))) {
                continue;
            }
            // calprice is optional. Without it no row qualifies, and the rows pass through
            // untouched.
            int calPriceIdx = rowMeta.getFieldIndex("calprice", false);
            BigDecimal rowCalPrice = calPriceIdx < 0 ? null : row.getBigDecimal(calPriceIdx);
            BigDecimal divPrice = helper.getBigDecimal(rowMeta, row, "divprice");
            // compareTo ignores scale, so 5.00 and 5.0 count as equal. DealUpdateBillFunctoin sets
            // divprice to calprice on the rows it costs at the domain price, which is what this
            // test picks out.
            if (rowCalPrice != null && rowCalPrice.compareTo(divPrice) == 0 && helper.isCurrentPeriod(commonInfo, rowMeta, row)) {
                calPrice = rowCalPrice;
                outRows.add(row);
            }
        }
        // With a single qualifying row there is nothing to spread, so that row is left as it is.
        if (outRows.size() > 1) {
            dealOutDiff(outRows, calPrice, helper);
        }
        for (RowX row : allRows) {
            collector.collect(row);
        }
    }

    private void dealOutDiff(List<RowX> outRows, BigDecimal calPrice, MatrixDesignCostHelper helper) {
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalCost = BigDecimal.ZERO;
        RowX maxRow = null;
        // Two decimals unless a row gives amtprecision. When several rows give one, the last
        // non-null value wins.
        int amtPrecision = 2;
        for (RowX row : outRows) {
            totalQty = totalQty.add(helper.getBigDecimal(rowMeta, row, "baseqty"));
            BigDecimal cost = helper.getBigDecimal(rowMeta, row, "cost");
            totalCost = totalCost.add(cost);
            // Strict greater-than, so on equal absolute costs the earliest row keeps the
            // difference.
            if (maxRow == null || cost.abs().compareTo(helper.getBigDecimal(rowMeta, maxRow, "cost").abs()) > 0) {
                maxRow = row;
            }
            int precisionIdx = rowMeta.getFieldIndex("amtprecision", false);
            Integer precision = precisionIdx < 0 ? null : row.getInteger(precisionIdx);
            if (precision != null) {
                amtPrecision = precision;
            }
        }
        // Example: price 3.333 and three rows of quantity 1 costed at 3.33 each give a total of
        // 9.99. 3.333 × 3 = 9.999 rounds to 10.00, so the difference is 0.01, and it goes to the
        // first row.
        BigDecimal diff = calPrice.multiply(totalQty).setScale(amtPrecision, RoundingMode.HALF_UP).subtract(totalCost);
        if (diff.signum() == 0 || maxRow == null) {
            return;
        }
        // The remark text is built from the difference in plain notation, so no exponent form
        // appears, e.g. "0.01".
        helper.addCostDiff(rowMeta, maxRow, diff, String.format(MatrixRemarkUtil.getSumOut(), diff.toPlainString()));
    }
}
