/*
 * Computes grouprate for the rows of one group in two passes. The first pass buffers the rows and
 * sums the weights and the count of the rows with a target. The second pass widens each row and
 * divides. Rows are emitted in input order.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

/**
 * 按分组计算权重(出库单据)。
 * <p>
 * One group is one outbound entry, cost subelement and bill group record; its rows are the group's
 * target bills. Each target row gets grouprate, the share of the outbound difference it takes: its
 * weight over the weights of the group's targets, or an equal share when those add up to zero, as
 * the difference rates count the transferred differences. Rows without a target get zero. Rows
 * keep their layout, with grouprate appended.
 */
public class DealGroupWeightFunction extends DealBaseFunction {

    private static final long serialVersionUID = 3127728954419236647L;

    /**
     * Decimal places of a share.
     */
    private static final int RATE_SCALE = 10;

    private RowMeta resultRowMeta;

    public DealGroupWeightFunction(RowMeta rowMeta) {
        super(rowMeta, null, null);
        this.resultRowMeta = appendFields(rowMeta, new Field("grouprate", DataType.BigDecimalType));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<RowX> rowList = new ArrayList<>(16);
        BigDecimal totalWeight = BigDecimal.ZERO;
        int targetCount = 0;
        for (RowX row : rows) {
            rowList.add(row);
            // Rows without a target neither add weight nor count toward the equal share.
            if (hasTarget(row)) {
                totalWeight = totalWeight.add(getAmount(row, "weight"));
                targetCount++;
            }
        }
        int rateIndex = resultRowMeta.getFieldIndex("grouprate");
        for (RowX row : rowList) {
            RowX result = widenRow(row, resultRowMeta);
            BigDecimal groupRate = BigDecimal.ZERO;
            if (hasTarget(row)) {
                // Example: weights 2 and 6 give 0.2500000000 and 0.7500000000; weights 3 and -3
                // also sum to zero and get 0.5000000000 each; three equal shares of 0.3333333333
                // add up to slightly less than one.
                groupRate = totalWeight.compareTo(BigDecimal.ZERO) == 0
                        ? BigDecimal.ONE.divide(BigDecimal.valueOf(targetCount), RATE_SCALE, RoundingMode.HALF_UP)
                        : getAmount(row, "weight").divide(totalWeight, RATE_SCALE, RoundingMode.HALF_UP);
            }
            result.set(rateIndex, groupRate);
            collector.collect(result);
        }
    }

    /**
     * Whether the row was joined with a target bill.
     */
    private boolean hasTarget(RowX row) {
        // gcostrecordentryid 0 is the value of a row without a joined target.
        return (Long) getRowValue(row, "gcostrecordentryid") != 0L;
    }
}
