/*
 * Pass-through group reduce step that compares each row's width with rowMeta.getFieldCount, warns
 * on every mismatch and logs the group's totals. Rows and layout flow on unchanged.
 */
package kd.fi.calx.algox.diff.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 校验用：检查数据集的行与行元数据是否一致。
 * <p>
 * Passes every row on unchanged. A row whose width differs from the layout is logged, and the
 * number of rows and of such mismatches is logged at the end.
 */
public class TestFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -6102379125463020331L;

    private static final Log logger = LogFactory.getLog(TestFunction.class);

    private RowMeta rowMeta;

    public TestFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int count = 0;
        int mismatch = 0;
        for (RowX row : rows) {
            // Only the width is compared, not the value types.
            if (row.size() != rowMeta.getFieldCount()) {
                mismatch++;
                logger.warn("TestFunction row size " + row.size() + " differs from " + rowMeta + ": " + row);
            }
            collector.collect(row);
            count++;
        }
        // The totals cover one reduce call, so one line is logged per group.
        logger.info("TestFunction rows:" + count + ", mismatched:" + mismatch);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
