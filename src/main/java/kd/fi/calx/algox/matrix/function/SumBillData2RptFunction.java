/*
 * Reduces each group of written-back bill rows to one report row per group. The key columns come
 * from the first row. Each text column takes the first non-empty value met, and amounts and
 * quantities are summed only from rows whose matrix type counts as calculated. Transfer rows that
 * are not fixed fees are summed into transfer in or out by queue type. Other rows of the OUT
 * matrix type are summed into the domain-price outbound totals.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 按成本域、成本子要素、期间汇总回写后的单据，供计算报告使用：
 * 调入金额与数量（归并组目标入库），调出金额与数量（归并组目标出库），按成本域单价出库的数量与金额，
 * 成本域的成本记录ID（期末差额调整用），以及矩阵结果的排序号、取价信息与单价类型。
 * <p>
 * Amounts and quantities carry their direction (signnum). The fixed part of a transfer
 * (interperiodcost) is left out, since the fixed cost totals of the domain already hold it, and
 * a pending group adjustment (groupadjcost) is counted in, since it is posted as a cost
 * adjustment.
 */
public class SumBillData2RptFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -7050384529932960261L;

    private final RowMeta rowMeta;

    private final RowMeta resultMeta;

    public SumBillData2RptFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.resultMeta = new RowMeta(new Field[] {
                new Field("domainid", DataType.StringType),
                new Field("subelementid", DataType.LongType),
                new Field("periodid", DataType.LongType),
                new Field("tranincost", DataType.BigDecimalType),
                new Field("tranoutcost", DataType.BigDecimalType),
                new Field("tgtbaseqty", DataType.BigDecimalType),
                new Field("outtgtbaseqty", DataType.BigDecimalType),
                new Field("domainoutqty", DataType.BigDecimalType),
                new Field("domainoutcost", DataType.BigDecimalType),
                new Field("billid", DataType.LongType),
                new Field("dysortlistid", DataType.StringType),
                new Field("priceinfostr", DataType.StringType),
                new Field("rpterrortype", DataType.StringType)});
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        MatrixDesignCostHelper helper = new MatrixDesignCostHelper();
        // The result stays null until the first row arrives, so an empty group emits nothing.
        Object[] result = null;
        BigDecimal tranInCost = BigDecimal.ZERO;
        BigDecimal tranOutCost = BigDecimal.ZERO;
        BigDecimal tgtBaseQty = BigDecimal.ZERO;
        BigDecimal outTgtBaseQty = BigDecimal.ZERO;
        BigDecimal domainOutQty = BigDecimal.ZERO;
        BigDecimal domainOutCost = BigDecimal.ZERO;
        Long billId = 0L;
        for (RowX row : rows) {
            if (result == null) {
                result = new Object[resultMeta.getFieldCount()];
                result[0] = helper.getString(rowMeta, row, "domainid");
                result[1] = helper.getLong(rowMeta, row, "subelementid");
                result[2] = helper.getLong(rowMeta, row, "periodid");
            }
            // Text columns are filled from the first row with a non-empty value and never
            // overwritten. This happens before the calculated check, so rows skipped from the
            // totals can still supply them.
            setIfEmpty(result, 10, helper.getString(rowMeta, row, "dysortlistid"));
            setIfEmpty(result, 11, helper.getString(rowMeta, row, "priceinfostr"));
            setIfEmpty(result, 12, helper.getString(rowMeta, row, "rpterrortype"));
            String matrixType = helper.getString(rowMeta, row, "matrixtype");
            if (!helper.isCalculated(matrixType)) {
                continue;
            }
            if ("1".equals(helper.getString(rowMeta, row, "rowtype"))) {
                // Only cost record rows (rowtype '1') supply billid, which keeps the largest id
                // seen and starts at 0 when none qualifies.
                billId = Math.max(billId, helper.getLong(rowMeta, row, "id"));
            }
            BigDecimal qty = helper.getSignedValue(rowMeta, row, "baseqty");
            // Cost includes the signed groupadjcost, so pending group adjustments count in every
            // total below.
            BigDecimal cost = helper.getSignedValue(rowMeta, row, "cost").add(helper.getSignedValue(rowMeta, row, "groupadjcost"));
            boolean outQueue = "1".equals(helper.getString(rowMeta, row, "queuetype"));
            // Queuetype '1' puts a transfer into the outbound totals and any other value into the
            // inbound totals. For example, a transfer with cost 100 and interperiodcost 30 adds
            // 70.
            if (helper.getBoolean(rowMeta, row, "istransbill") && !helper.getBoolean(rowMeta, row, "isfixedfee")) {
                BigDecimal transCost = cost.subtract(helper.getBigDecimal(rowMeta, row, "interperiodcost"));
                if (outQueue) {
                    tranOutCost = tranOutCost.add(transCost);
                    outTgtBaseQty = outTgtBaseQty.add(qty);
                } else {
                    tranInCost = tranInCost.add(transCost);
                    tgtBaseQty = tgtBaseQty.add(qty);
                }
            } else if (MatrixTypeEnum.OUT.getValue().equals(matrixType)) {
                domainOutQty = domainOutQty.add(qty);
                domainOutCost = domainOutCost.add(cost);
            }
        }
        if (result == null) {
            return;
        }
        result[3] = tranInCost;
        result[4] = tranOutCost;
        result[5] = tgtBaseQty;
        result[6] = outTgtBaseQty;
        result[7] = domainOutQty;
        result[8] = domainOutCost;
        result[9] = billId;
        collector.collect(new RowX(result));
    }

    /**
     * Writes the value only when the slot is still empty and the new value is not, so the first
     * non-empty value wins.
     */
    private void setIfEmpty(Object[] result, int index, String value) {
        if (StringUtils.isEmpty((String) result[index]) && StringUtils.isNotEmpty(value)) {
            result[index] = value;
        }
    }
}
