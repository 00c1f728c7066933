/*
 * Turns the rows of one material into report rows: each outbound entry once, and each target share
 * as a row of its own, with the material's generated bill ids gathered onto its first row. Every
 * row is read through rowMeta, the joined layout, and results are built in resultRowMeta. toRow
 * fills the outbound-layout fields, the domain, the amounts and isinbill. The three leading id
 * columns are set only after all rows are read, since the id sets are complete only then.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;

/**
 * 处理入库单据：把目标(入库)单据转为与出库单据相同结构的行，并汇总生成的单据id。
 * <p>
 * One group is one material. Each outbound entry and subelement comes out once (an entry joined
 * with several targets repeats in the input), and each target bill share comes out as a row of its
 * own, its outbound-layout fields read from the target's "g"-prefixed fields where there are some
 * and its amounts from gdiffType_X, marked isinbill. The result layout starts with the job's result
 * columns stdcostdiffbillids, costadjustbillids and materialid: the first row of a material holds
 * the ids of all difference bills and cost adjust bills made for it, comma separated, the other
 * rows hold empty text there. The outbound layout, the cost domain of the outbound bill, the
 * amounts and isinbill follow.
 */
public class DealInBillToRowFunction extends DealBaseFunction {

    private static final long serialVersionUID = 6028433153340127219L;

    /**
     * The outbound layout the result rows take after the id columns.
     */
    private RowMeta outBillRowMeta;

    private RowMeta resultRowMeta;

    public DealInBillToRowFunction(RowMeta rowMeta, DiffAllocParamter allocParam, Map<String, BigDecimal> rateData,
            RowMeta outBillRowMeta) {
        super(rowMeta, allocParam, rateData);
        this.outBillRowMeta = outBillRowMeta;
        // The leading columns are new fields copied by name and type from outBillRowMeta, after
        // the three id columns.
        List<Field> fields = new ArrayList<>(64);
        fields.add(new Field("stdcostdiffbillids", DataType.StringType));
        fields.add(new Field("costadjustbillids", DataType.StringType));
        fields.add(new Field("materialid", DataType.LongType));
        for (Field field : outBillRowMeta.getFields()) {
            fields.add(new Field(field.getName(), field.getDataType()));
        }
        List<Field> addFields = new ArrayList<>(16);
        addFields.add(new Field("costDomain", DataType.StringType));
        for (String diffType : DIFF_TYPES) {
            addFields.add(new Field("diffType_" + diffType, DataType.BigDecimalType));
        }
        addFields.add(new Field("isinbill", DataType.BooleanType));
        this.resultRowMeta = appendFields(new RowMeta(fields.toArray(new Field[0])), addFields.toArray(new Field[0]));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Set<String> stdBillIds = new LinkedHashSet<>(16);
        Set<String> adjBillIds = new LinkedHashSet<>(16);
        Set<String> dealedEntrys = new HashSet<>(16);
        List<RowX> results = new ArrayList<>(16);
        Object materialId = null;
        for (RowX row : rows) {
            // The first row's material stands for the group, since a group is one material.
            if (materialId == null) {
                materialId = row.get(rowMeta.getFieldIndex("material"));
            }
            // Gathered from every row, so an id repeated across rows is kept once.
            addIds(stdBillIds, row.get(rowMeta.getFieldIndex("stdcostdiffbillid")));
            addIds(adjBillIds, row.get(rowMeta.getFieldIndex("adjsutbillid")));
            // costDomain@costrecordentryid, as the bill step counts each outbound entry once
            String entryKey = getRowValue(row, "costDomain").toString() + "@"
                    + getRowValue(row, "costrecordentryid").toString();
            // An entry joined with two targets arrives twice with the same key; only the first
            // gives an outbound row, while each gives its own target row below.
            if (dealedEntrys.add(entryKey)) {
                results.add(toRow(row, false));
            }
            // A nonzero gcostrecordentryid marks a joined target, as in DealGroupWeightFunction.
            if ((Long) getRowValue(row, "gcostrecordentryid") != 0L) {
                results.add(toRow(row, true));
            }
        }
        // An empty group emits nothing; otherwise result 0 is an outbound row, since a row's
        // outbound side is added before its target.
        for (int i = 0; i < results.size(); i++) {
            RowX result = results.get(i);
            result.set(0, i == 0 ? String.join(",", stdBillIds) : "");
            result.set(1, i == 0 ? String.join(",", adjBillIds) : "");
            // materialid is set on every row, unlike the id lists.
            result.set(2, materialId);
            collector.collect(result);
        }
    }

    /**
     * The outbound side of the row, or with isInBill its target bill, in the result layout.
     */
    private RowX toRow(RowX row, boolean isInBill) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        for (String field : outBillRowMeta.getFieldNames()) {
            // Values are copied unconverted, so a target's "g" value lands in a column typed after
            // the outbound field.
            result.set(resultRowMeta.getFieldIndex(field), getRawValue(isInBill, row, field));
        }
        // A target row keeps the outbound bill's costDomain; DealGenDiffAllocRptFunction takes no
        // domain from target rows.
        result.set(resultRowMeta.getFieldIndex("costDomain"), getRowValue(row, "costDomain"));
        for (String diffType : DIFF_TYPES) {
            String amountField = isInBill ? "gdiffType_" + diffType : "diffType_" + diffType;
            // Both kinds of rows write into diffType_X, so a target row's shares sit where an
            // outbound row's amounts do.
            result.set(resultRowMeta.getFieldIndex("diffType_" + diffType), getAmount(row, amountField));
        }
        result.set(resultRowMeta.getFieldIndex("isinbill"), isInBill);
        return result;
    }

    /**
     * The field's value as it is, from the "g"-prefixed field for a target bill when there is one.
     */
    private Object getRawValue(boolean isInBill, RowX row, String field) {
        // Example: for the field "material" a target row reads "gmaterial" when the joined layout
        // has it, and "material" otherwise; an outbound row always reads the field itself.
        int index = isInBill ? rowMeta.getFieldIndex("g" + field, false) : -1;
        if (index < 0) {
            index = rowMeta.getFieldIndex(field);
        }
        return row.get(index);
    }

    /**
     * Adds the ids of a comma separated list, skipping blank parts and the "0" a list without a
     * bill starts with.
     */
    private static void addIds(Set<String> ids, Object idList) {
        if (idList == null) {
            return;
        }
        for (String id : idList.toString().split(",")) {
            String billId = id.trim();
            if (!billId.isEmpty() && !"0".equals(billId)) {
                ids.add(billId);
            }
        }
    }
}
