/*
 * Buffers the group, keys entries by costrecordentryid and picks the entry with the largest
 * absolute quantity to take the tail. Then, for each type that has a rate, it compares the rounded
 * domain amount with the signed sum of the entry amounts and adds the gap to every row of that
 * entry. Rows are changed in place and emitted only after all corrections, so no row leaves before
 * its amounts are final.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.calx.algox.diff.DiffAllocParamter;

/**
 * 计算出库差异的尾差。
 * <p>
 * One group is one cost domain and subelement. Each outbound entry was rounded on its own, so for
 * every difference type the entries' amounts may miss the domain's amount, the rate times their
 * total quantity rounded once. Quantities and amounts count with the entry's signnum, as the rates
 * are built from signed quantities. The difference goes to the entry with the largest quantity; the
 * target bills' amounts of that entry follow from its new amount and their grouprate. An entry
 * joined with several target bills has one row per target, all carrying the same outbound amount,
 * so amounts are counted once per entry and corrected on all its rows. Rows keep their layout.
 */
public class DealAllocOutTailDiffFunction extends DealBaseFunction {

    private static final long serialVersionUID = 5215936012237471370L;

    public DealAllocOutTailDiffFunction(RowMeta rowMeta, DiffAllocParamter allocParam,
            Map<String, BigDecimal> rateData) {
        super(rowMeta, allocParam, rateData);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The scale to which both the domain amount and the corrected target amounts are rounded.
        int precision = allocParam.getPrecision();
        List<RowX> rowList = new ArrayList<>(16);
        Map<Object, List<RowX>> entryRows = new LinkedHashMap<>(16);
        for (RowX row : rows) {
            rowList.add(row);
            // Insertion order settles ties: among entries with the same largest quantity, the
            // first one seen takes the tail.
            entryRows.computeIfAbsent(getRowValue(row, "costrecordentryid"), k -> new ArrayList<>(4)).add(row);
        }
        if (rowList.isEmpty()) {
            return;
        }
        // All rows of a group share one cost domain, so the first row's domain is used for the
        // rate lookup.
        String costDomain = getRowValue(rowList.get(0), "costDomain").toString();
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal maxQty = null;
        List<RowX> tailRows = null;
        for (List<RowX> entry : entryRows.values()) {
            // The first row stands for the entry, since all its rows carry the same quantity and
            // amounts.
            BigDecimal qty = getAmount(entry.get(0), "baseqty");
            totalQty = totalQty.add(qty.multiply(getSign(entry.get(0))));
            if (maxQty == null || qty.abs().compareTo(maxQty) > 0) {
                maxQty = qty.abs();
                tailRows = entry;
            }
        }
        for (String diffType : DIFF_TYPES) {
            // Types with no rate in this domain are left untouched.
            BigDecimal rate = getRate(costDomain, diffType);
            if (rate == null) {
                continue;
            }
            String field = "diffType_" + diffType;
            BigDecimal allocated = BigDecimal.ZERO;
            for (List<RowX> entry : entryRows.values()) {
                allocated = allocated.add(getAmount(entry.get(0), field).multiply(getSign(entry.get(0))));
            }
            // Example at precision 2, rate 0.335, signnum 1: entries of 3 and 7 carry 1.01 and
            // 2.35, totalling 3.36; 10 * 0.335 rounds to 3.35, so tailDiff is -0.01 and the entry
            // of 7 ends at 2.34.
            BigDecimal tailDiff = totalQty.multiply(rate).setScale(precision, RoundingMode.HALF_UP).subtract(allocated);
            if (tailDiff.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            int index = rowMeta.getFieldIndex(field);
            // The target side of the same type, with the g prefix.
            int groupIndex = rowMeta.getFieldIndex("g" + field);
            for (RowX row : tailRows) {
                // Stored amounts are not multiplied by signnum, so the signed gap is turned back
                // with the row's sign: on a negative entry a gap of 0.01 lowers the stored amount
                // by 0.01.
                BigDecimal amount = getAmount(row, field).add(tailDiff.multiply(getSign(row)));
                row.set(index, amount);
                // The target amount is recomputed from the corrected outbound amount rather than
                // shifted by the gap, so it stays the amount times grouprate at this precision.
                row.set(groupIndex, amount.multiply(getAmount(row, "grouprate")).setScale(precision,
                        RoundingMode.HALF_UP));
            }
        }
        for (RowX row : rowList) {
            collector.collect(row);
        }
    }

    /**
     * -1 for an entry with a negative signnum, otherwise 1.
     */
    private BigDecimal getSign(RowX row) {
        // A signnum that is not numeric text makes the BigDecimal constructor throw
        // NumberFormatException.
        Object signNum = row.get(rowMeta.getFieldIndex("signnum"));
        if (isBlank(signNum)) {
            return BigDecimal.ONE;
        }
        return new BigDecimal(signNum.toString().trim()).signum() < 0 ? BigDecimal.ONE.negate() : BigDecimal.ONE;
    }
}
