/*
 * Runs per group of rows as a reduce step. It buffers every row and splits them into source rows
 * (type "0") and target rows (type "1"). dealGroupDiff then puts the rounding difference onto one
 * target row, but only when the group has a groupid and every target is a transfer row or already
 * carries a group adjustment. Every input row, changed or not, is then emitted once, mapped to the
 * result metadata by field name.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 按归并组、成本子要素分摊尾差：归并组的源单（分组类型0）与目标单（分组类型1）数量相等时，
 * 目标单成本合计应等于源单成本合计，差额调到金额绝对值最大的目标单。
 * <p>
 * Only groups whose targets all take their cost from transfers at domain prices (TRANSIN or
 * TRANSOUT) are handled. A target with a voucher keeps its cost, so when every target has a
 * voucher the difference goes to groupadjcost of the largest one and is posted as a cost
 * adjustment later. Quantities and costs are compared with their direction (signnum).
 */
public class DealDiffFunctoin extends GroupReduceFunction {

    private static final long serialVersionUID = -4929718603116930384L;

    private final CommonInfo commonInfo;

    private final RowMeta rowMeta;

    private final RowMeta resultMeta;

    public DealDiffFunctoin(CommonInfo commonInfo, RowMeta rowMeta, RowMeta resultMeta) {
        this.commonInfo = commonInfo;
        this.rowMeta = rowMeta;
        this.resultMeta = resultMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        MatrixDesignCostHelper helper = new MatrixDesignCostHelper();
        // Rows are buffered because they are read twice: once to classify them and once to emit
        // them after any adjustment.
        List<RowX> allRows = new ArrayList<>(16);
        List<RowX> srcRows = new ArrayList<>(8);
        List<RowX> tgtRows = new ArrayList<>(8);
        boolean allTrans = true;
        for (RowX row : rows) {
            allRows.add(row);
            String type = helper.getString(rowMeta, row, "type");
            if ("0".equals(type)) {
                srcRows.add(row);
            } else if ("1".equals(type)) {
                tgtRows.add(row);
                String matrixType = helper.getString(rowMeta, row, "matrixtype");
                boolean isTrans = MatrixTypeEnum.TRANSIN.getValue().equals(matrixType)
                        || MatrixTypeEnum.TRANSOUT.getValue().equals(matrixType)
                        || helper.getBigDecimal(rowMeta, row, "groupadjcost").signum() != 0;
                allTrans = allTrans && isTrans;
            }
        }
        int groupIdIdx = rowMeta.getFieldIndex("groupid", false);
        // Only the first row's groupid is checked. When the input has no groupid field, or the
        // first row's groupid is null, every row passes through untouched.
        boolean hasGroup = groupIdIdx >= 0 && !allRows.isEmpty() && allRows.get(0).get(groupIdIdx) != null;
        if (hasGroup && allTrans && !srcRows.isEmpty() && !tgtRows.isEmpty()) {
            dealGroupDiff(srcRows, tgtRows, helper);
        }
        for (RowX row : allRows) {
            collector.collect(new RowX(copyToResult(row)));
        }
    }

    private void dealGroupDiff(List<RowX> srcRows, List<RowX> tgtRows, MatrixDesignCostHelper helper) {
        BigDecimal srcQty = BigDecimal.ZERO;
        BigDecimal srcCost = BigDecimal.ZERO;
        for (RowX row : srcRows) {
            srcQty = srcQty.add(helper.getSignedValue(rowMeta, row, "baseqty"));
            srcCost = srcCost.add(helper.getSignedValue(rowMeta, row, "cost"));
        }
        BigDecimal tgtQty = BigDecimal.ZERO;
        BigDecimal tgtCost = BigDecimal.ZERO;
        RowX maxRow = null;
        RowX maxVoucherRow = null;
        for (RowX row : tgtRows) {
            tgtQty = tgtQty.add(helper.getSignedValue(rowMeta, row, "baseqty"));
            BigDecimal groupAdjCost = helper.getBigDecimal(rowMeta, row, "groupadjcost");
            // Target cost includes any pending groupadjcost. Negative-sign rows are negated so the
            // totals compare in signed direction, like getSignedValue on the source side.
            BigDecimal cost = helper.getBigDecimal(rowMeta, row, "cost").add(groupAdjCost);
            tgtCost = tgtCost.add(helper.isNegativeSign(rowMeta, row) ? cost.negate() : cost);
            boolean isVoucher = helper.getBoolean(rowMeta, row, "isvoucher");
            if (isVoucher) {
                // Voucher and non-voucher targets keep separate maxima by absolute cost; on a tie
                // the row seen first is kept because the comparison is strict.
                if (maxVoucherRow == null || cost.abs().compareTo(getTgtCost(maxVoucherRow, helper).abs()) > 0) {
                    maxVoucherRow = row;
                }
            } else if (maxRow == null || cost.abs().compareTo(getTgtCost(maxRow, helper).abs()) > 0) {
                maxRow = row;
            }
        }
        // 源单与目标单数量不等时（部分占用）不分摊
        if (srcQty.compareTo(tgtQty) != 0) {
            return;
        }
        // Example: source cost 100.00 against three targets of 33.33 gives diff 0.01, which is
        // added to the largest non-voucher target, or to the first of equal ones.
        BigDecimal diff = srcCost.subtract(tgtCost);
        if (diff.signum() == 0) {
            return;
        }
        String adjInfo = String.format(ResManager.loadKDString("归并组尾差调整（%1$s）", "DealDiffFunctoin_1", "fi-calx-algox"),
                diff.toPlainString());
        // A non-voucher target takes the difference in its cost. Only when there is none does the
        // largest voucher target receive it in groupadjcost, and only if that row is in the
        // current period; otherwise the difference is left unassigned.
        if (maxRow != null) {
            // diff is in signed direction while a negative-sign row holds unsigned amounts, so
            // that row receives the negated difference.
            BigDecimal billDiff = helper.isNegativeSign(rowMeta, maxRow) ? diff.negate() : diff;
            helper.addCostDiff(rowMeta, maxRow, billDiff, adjInfo);
        } else if (maxVoucherRow != null && helper.isCurrentPeriod(commonInfo, rowMeta, maxVoucherRow)) {
            BigDecimal billDiff = helper.isNegativeSign(rowMeta, maxVoucherRow) ? diff.negate() : diff;
            BigDecimal groupAdjCost = helper.getBigDecimal(rowMeta, maxVoucherRow, "groupadjcost").add(billDiff);
            maxVoucherRow.set(rowMeta.getFieldIndex("groupadjcost"), groupAdjCost);
            maxVoucherRow.set(rowMeta.getFieldIndex("adjinfo"), adjInfo);
        }
    }

    /**
     * 目标单应有成本：单据成本加上待调整差额
     */
    private BigDecimal getTgtCost(RowX row, MatrixDesignCostHelper helper) {
        return helper.getBigDecimal(rowMeta, row, "cost").add(helper.getBigDecimal(rowMeta, row, "groupadjcost"));
    }

    /**
     * 按结果行元数据的字段名取值
     */
    private Object[] copyToResult(RowX row) {
        // With the same metadata instance the row's values are returned as they are. Otherwise
        // each result field is looked up by name, and a field absent from the input is null.
        if (resultMeta == rowMeta) {
            return row.values();
        }
        Object[] values = new Object[resultMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            int srcIdx = rowMeta.getFieldIndex(resultMeta.getField(i).getName(), false);
            values[i] = srcIdx < 0 ? null : row.get(srcIdx);
        }
        return values;
    }
}
