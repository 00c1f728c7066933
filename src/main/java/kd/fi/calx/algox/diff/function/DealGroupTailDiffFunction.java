/*
 * Settles the rounding gap between an outbound amount and the target shares that were rounded one
 * by one. Rows are buffered, and their target rows are grouped by bizgrouprecordid. For each group
 * and difference type the gap is added to the gdiffType_X of the target with the largest rate,
 * changing that row in place, and then all rows are emitted in input order.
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

/**
 * 处理目标单据的差异尾差。
 * <p>
 * One group is one outbound entry and cost subelement. Its target bills of one bill group record
 * share the outbound amount by their grouprate, each share rounded on its own. For every difference
 * type the shares must add up to the outbound amount times the record's total rate, rounded to
 * the amount's scale; what is missing goes to the target with the largest rate. Rows keep their
 * layout.
 */
public class DealGroupTailDiffFunction extends DealBaseFunction {

    private static final long serialVersionUID = -1205830372496618419L;

    public DealGroupTailDiffFunction(RowMeta rowMeta) {
        super(rowMeta, null, null);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<RowX> rowList = new ArrayList<>(16);
        Map<Object, List<RowX>> groupRows = new LinkedHashMap<>(16);
        for (RowX row : rows) {
            rowList.add(row);
            // Rows with gcostrecordentryid 0 have no target; they join no group but are still
            // emitted.
            if ((Long) getRowValue(row, "gcostrecordentryid") != 0L) {
                groupRows.computeIfAbsent(getRowValue(row, "bizgrouprecordid"), k -> new ArrayList<>(4)).add(row);
            }
        }
        for (List<RowX> targets : groupRows.values()) {
            BigDecimal totalRate = BigDecimal.ZERO;
            RowX tailRow = null;
            for (RowX target : targets) {
                BigDecimal groupRate = getAmount(target, "grouprate");
                totalRate = totalRate.add(groupRate);
                // Strict comparison keeps the earliest row among equal rates.
                if (tailRow == null || groupRate.compareTo(getAmount(tailRow, "grouprate")) > 0) {
                    tailRow = target;
                }
            }
            for (String diffType : DIFF_TYPES) {
                // All targets of the group come from one outbound row, so any of them carries its
                // outbound amount.
                BigDecimal outAmount = getAmount(tailRow, "diffType_" + diffType);
                BigDecimal shared = BigDecimal.ZERO;
                for (RowX target : targets) {
                    shared = shared.add(getAmount(target, "gdiffType_" + diffType));
                }
                // Example: outbound 10.00 and three rates of 0.3333333333 give 9.999999999,
                // rounded to 10.00; shares of 3.33 each sum to 9.99, so 0.01 goes to the first
                // target.
                BigDecimal tailDiff = outAmount.multiply(totalRate).setScale(outAmount.scale(), RoundingMode.HALF_UP)
                        .subtract(shared);
                if (tailDiff.compareTo(BigDecimal.ZERO) != 0) {
                    int index = rowMeta.getFieldIndex("gdiffType_" + diffType);
                    tailRow.set(index, getAmount(tailRow, "gdiffType_" + diffType).add(tailDiff));
                }
            }
        }
        for (RowX row : rowList) {
            collector.collect(row);
        }
    }
}
