/*
 * Turns each reduce group of domain bill rows into wider output rows: the input columns are copied
 * into the layout from `appendMatrixValueFields`, and matrix type, remark, unit price and matrix
 * values are filled in through `MatrixDesignCostHelper`. All kept rows are buffered, because the
 * OUT row with the largest entry id is only known after the whole group has been seen. A second
 * pass then stamps that row's ids onto every OUT row before emitting.
 */
package kd.fi.calx.algox.matrix;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 按成本域、成本子要素处理本期全量的域单据明细（成本记录与已审核成本调整单）：
 * 每行按矩阵类型计入固定入库、固定出库、入库出库数量等汇总字段，并标记矩阵类型与备注。
 * <p>
 * Rows that belong to a bill group (groupcostrecordentryid is set) are left out, because the
 * group calculation accounts for them. Rows of bills excluded by the bill filter (notcalentryid is
 * set) are kept for the report with type NOTCAL and count nothing. Every OUT row of the domain
 * carries the bill and entry id of the OUT row with the largest entry id, the row used for price
 * lookups.
 */
public class DealDomainBalXFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 4417905219530377382L;

    /**
     * Input layout; its fields occupy the leading positions of `resultMeta`, which the `arraycopy`
     * below relies on.
     */
    private final RowMeta rowMeta;

    private final RowMeta resultMeta;

    private final CommonInfo commonInfo;

    public DealDomainBalXFunction(RowMeta rowMeta, CommonInfo commonInfo) {
        this.rowMeta = rowMeta;
        this.commonInfo = commonInfo;
        this.resultMeta = MatrixDesignCostHelper.appendMatrixValueFields(rowMeta);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        MatrixDesignCostHelper helper = new MatrixDesignCostHelper();
        // A negative index means the column is absent, and then no row is skipped as a group row.
        int groupEntryIdx = rowMeta.getFieldIndex("groupcostrecordentryid", false);
        List<Object[]> results = new ArrayList<>(16);
        // Both start at 0, so the first OUT row with a positive entry id takes over. For OUT entry
        // ids 101, 305 and 207, the result is 305 with its bill id.
        Long maxRowBillId = 0L;
        Long maxRowEntryId = 0L;
        for (RowX row : rows) {
            if (groupEntryIdx >= 0 && row.get(groupEntryIdx) != null) {
                continue;
            }
            Object[] values = new Object[resultMeta.getFieldCount()];
            // The appended matrix fields start as null and are filled by the steps below.
            System.arraycopy(row.values(), 0, values, 0, rowMeta.getFieldCount());
            // Quantity and cost for the matrix values go through `getSignedValue`, while
            // `divprice` below uses the plain `getBigDecimal` of the same fields.
            BigDecimal qty = helper.getSignedValue(rowMeta, row, "baseqty");
            BigDecimal cost = helper.getSignedValue(rowMeta, row, "cost");
            // A `queuetype` of "1" marks the row as an out-queue row for `fillMatrixValues`.
            boolean outQueue = "1".equals(helper.getString(rowMeta, row, "queuetype"));
            Long billId = helper.getLong(rowMeta, row, "id");
            Long entryId = helper.getLong(rowMeta, row, "entryid");
            MatrixTypeEnum matrixType;
            String remark;
            if (helper.isNotCal(rowMeta, row)) {
                matrixType = MatrixTypeEnum.NOTCAL;
                remark = "";
                // Excluded rows pass a null matrix type and get an empty remark.
                helper.fillMatrixValues(resultMeta, values, null, outQueue, qty, cost, billId, entryId);
            } else {
                matrixType = helper.getBillMatrixType(rowMeta, row, commonInfo);
                remark = helper.getBillRemark(rowMeta, row, commonInfo);
                helper.fillMatrixValues(resultMeta, values, matrixType, outQueue, qty, cost, billId, entryId);
            }
            // The comparison is strict, so when entry ids are equal the first row seen keeps the
            // maximum.
            if (matrixType == MatrixTypeEnum.OUT && entryId > maxRowEntryId) {
                maxRowEntryId = entryId;
                maxRowBillId = billId;
            }
            values[resultMeta.getFieldIndex("matrixtype")] = matrixType.getValue();
            values[resultMeta.getFieldIndex("calremark")] = remark;
            // 单据原单价，成本调整单无数量时为0
            values[resultMeta.getFieldIndex("divprice")] = helper.getUnitPrice(helper.getBigDecimal(rowMeta, row, "cost"),
                    helper.getBigDecimal(rowMeta, row, "baseqty"));
            results.add(values);
        }
        // Second pass over the buffered group; rows whose matrix type is not OUT leave
        // `maxrowbillid` and `maxrowentryid` unset.
        int matrixTypeIdx = resultMeta.getFieldIndex("matrixtype");
        for (Object[] values : results) {
            if (MatrixTypeEnum.OUT.getValue().equals(values[matrixTypeIdx])) {
                values[resultMeta.getFieldIndex("maxrowbillid")] = maxRowBillId;
                values[resultMeta.getFieldIndex("maxrowentryid")] = maxRowEntryId;
            }
            collector.collect(new RowX(values));
        }
    }
}
