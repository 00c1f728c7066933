/*
 * Distributes the recalculated cost of a bill row over the child records split from it. The
 * constructor cuts the input layout down to the bill-row part. reduce takes the first row as the
 * parent and collects each distinct child, then checks through isRecalculated that the parent was
 * recosted this run. It allocates cost by quantity share, and createChildRow builds each output
 * row from the parent's leading values plus the child's own ids, quantity and cost.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 处理拆分记录：一组为一条已计算的单据行（分录+成本子要素）及其拆分生成的子记录，
 * 子记录成本按 子记录数量 / 原单数量 分得原单成本，子记录数量合计等于原单时尾差计入最后一条。
 * <p>
 * The input is the bill row followed by the child columns of the split join; the output has the
 * bill row layout, one row per child with the child's head id, entry id, quantity and cost, so it
 * can be written back like any bill row. Children with a voucher keep their cost, and bill rows
 * that were not recosted (no matrix type, excluded bills, other periods) or have no quantity give
 * no output.
 */
public class DealSplitRecordFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1692094372908611504L;

    private final CommonInfo commonInfo;

    private final RowMeta rowMeta;

    private final RowMeta resultMeta;

    public DealSplitRecordFunction(CommonInfo commonInfo, RowMeta rowMeta) {
        this.commonInfo = commonInfo;
        this.rowMeta = rowMeta;
        // 拆分关联追加的子记录字段从 writeoffperiod 开始
        Field[] fields = rowMeta.getFields();
        // Every field before writeoffperiod keeps the same index in both layouts. createChildRow
        // relies on this when it copies the parent's leading values by position.
        this.resultMeta = new RowMeta(Arrays.copyOf(fields, rowMeta.getFieldIndex("writeoffperiod")));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        MatrixDesignCostHelper helper = new MatrixDesignCostHelper();
        RowX parentRow = null;
        Map<Long, RowX> childRowMap = new LinkedHashMap<>(8);
        for (RowX row : rows) {
            // Every joined row repeats the parent columns, so the first one serves as the parent.
            if (parentRow == null) {
                parentRow = row;
            }
            Long childId = helper.getLong(rowMeta, row, "childid");
            // A childid of 0 is not treated as a child.
            if (childId != 0L) {
                // putIfAbsent keeps the first row of each child, so duplicate join rows for the
                // same child are counted once.
                childRowMap.putIfAbsent(childId, row);
            }
        }
        if (parentRow == null || childRowMap.isEmpty() || !isRecalculated(parentRow, helper)) {
            return;
        }
        BigDecimal parentQty = helper.getBigDecimal(rowMeta, parentRow, "baseqty");
        // A zero parent quantity would make the division below fail, so the group yields nothing.
        if (parentQty.signum() == 0) {
            return;
        }
        BigDecimal parentCost = helper.getBigDecimal(rowMeta, parentRow, "cost");
        int amtIdx = rowMeta.getFieldIndex("amtprecision", false);
        Integer amtPrecision = amtIdx < 0 ? null : parentRow.getInteger(amtIdx);
        // Amounts are rounded to amtprecision, or to 2 decimals when the field or its value is
        // missing.
        int scale = amtPrecision == null ? 2 : amtPrecision;

        List<RowX> children = new ArrayList<>(childRowMap.values());
        BigDecimal totalChildQty = BigDecimal.ZERO;
        for (RowX child : children) {
            totalChildQty = totalChildQty.add(helper.getBigDecimal(rowMeta, child, "childbaseqty"));
        }
        // Only an exact match of the summed quantities pushes the remainder onto the last child. A
        // partial split rounds every child on its own, and the unallocated cost stays with the
        // parent.
        boolean isWholeSplit = totalChildQty.compareTo(parentQty) == 0;
        BigDecimal allocatedCost = BigDecimal.ZERO;
        for (int i = 0; i < children.size(); i++) {
            RowX child = children.get(i);
            BigDecimal childQty = helper.getBigDecimal(rowMeta, child, "childbaseqty");
            BigDecimal childCost;
            // Example: a parent cost of 10.00 for quantity 3 and three children of 1 each give
            // 3.33 and 3.33, and then 10.00 − 6.66 = 3.34 for the last child.
            if (isWholeSplit && i == children.size() - 1) {
                childCost = parentCost.subtract(allocatedCost);
            } else {
                childCost = parentCost.multiply(childQty).divide(parentQty, scale, RoundingMode.HALF_UP);
            }
            // Added before the voucher check, so a skipped voucher child still uses up its share.
            // The last child's remainder is not inflated by it.
            allocatedCost = allocatedCost.add(childCost);
            if (helper.getBoolean(rowMeta, child, "childisvoucher")) {
                continue;
            }
            collector.collect(createChildRow(parentRow, child, childQty, childCost, helper));
        }
    }

    private RowX createChildRow(RowX parentRow, RowX child, BigDecimal childQty, BigDecimal childCost, MatrixDesignCostHelper helper) {
        Object[] values = new Object[resultMeta.getFieldCount()];
        // Copies only the leading fields of the parent row. The appended child columns are
        // dropped.
        System.arraycopy(parentRow.values(), 0, values, 0, values.length);
        setValue(values, "id", helper.getLong(rowMeta, child, "childheadid"));
        setValue(values, "entryid", helper.getLong(rowMeta, child, "childid"));
        setValue(values, "baseqty", childQty);
        setValue(values, "cost", childCost);
        // A null oricost makes DealUpdateBillToDBFunctoin.isNeedWrite treat the cost as changed,
        // so a recosted child row is written back.
        setValue(values, "oricost", null);
        setValue(values, "costpricesourcetype", null);
        setValue(values, "sub_unitactualcost", helper.getUnitPrice(childCost, childQty));
        String childEntity = helper.getString(rowMeta, child, "childbizentityobject");
        // The child's entity replaces the parent's only when the child gives a non-empty one.
        if (StringUtils.isNotEmpty(childEntity)) {
            setValue(values, "bizentityobject", childEntity);
        }
        // groupsignnum is read from the child's input row through the input layout and stored in
        // the result's signnum, when both are present.
        int signIdx = rowMeta.getFieldIndex("groupsignnum", false);
        if (signIdx >= 0 && child.get(signIdx) != null) {
            setValue(values, "signnum", child.getInteger(signIdx));
        }
        return new RowX(values);
    }

    /**
     * 原单本次重新计算了成本
     */
    private boolean isRecalculated(RowX parentRow, MatrixDesignCostHelper helper) {
        return helper.isCalculated(helper.getString(rowMeta, parentRow, "matrixtype"))
                && helper.isCurrentPeriod(commonInfo, rowMeta, parentRow);
    }

    private void setValue(Object[] values, String field, Object value) {
        // Fields absent from the result layout are silently skipped.
        int index = resultMeta.getFieldIndex(field, false);
        if (index >= 0) {
            values[index] = value;
        }
    }
}
