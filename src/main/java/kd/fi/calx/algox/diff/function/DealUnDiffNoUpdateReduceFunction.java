/*
 * Passes each row's value array to DealAlgoNoUpdateCalFields.clearNoUpdateFields together with the
 * field indexes and the noupdatecalfields position, then collects the same row object. The output
 * layout is the input layout.
 */
package kd.fi.calx.algox.diff.function;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 未分摊差异：处理差异单分录的不更新核算维度字段。
 * <p>
 * The dimensions named in a difference bill entry's noupdatecalfields (comma separated) are
 * cleared to their empty value before the bill rows are matched with balances by dimensions, as
 * the balance does not carry them for that entry. Every row is passed on in the input layout.
 */
public class DealUnDiffNoUpdateReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -1530468915720153341L;

    private static final String NO_UPDATE_FIELD = "noupdatecalfields";

    private RowMeta rowMeta;

    public DealUnDiffNoUpdateReduceFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The field indexes and the noupdatecalfields position are looked up once per group, not
        // once per row.
        Map<String, Integer> fieldIndexes = DealAlgoNoUpdateCalFields.getFieldIndexes(rowMeta);
        int noUpdateIndex = rowMeta.getFieldIndex(NO_UPDATE_FIELD);
        for (RowX row : rows) {
            // The row is collected after the call, so whatever the call left in its values array
            // is what flows on.
            DealAlgoNoUpdateCalFields.clearNoUpdateFields(rowMeta, fieldIndexes, noUpdateIndex, row.values());
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
