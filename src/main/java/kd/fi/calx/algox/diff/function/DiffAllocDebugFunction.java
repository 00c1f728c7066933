/*
 * Logs each row of a group as comma-separated field=value pairs under logDesc, then logs the
 * group's row count. Every row is collected as it came, and the output layout equals the input
 * layout.
 */
package kd.fi.calx.algox.diff.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 调试用：输出数据集内容。
 * <p>
 * Logs every row of the group with the description and its field names, then passes the row on
 * unchanged, so the data set keeps its layout and content.
 */
public class DiffAllocDebugFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 2203885412710893207L;

    private static final Log logger = LogFactory.getLog(DiffAllocDebugFunction.class);

    private RowMeta rowMeta;

    private String logDesc;

    public DiffAllocDebugFunction(RowMeta rowMeta, String logDesc) {
        this.rowMeta = rowMeta;
        this.logDesc = logDesc;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Values are read by position and paired with these names, so the log is only right when
        // rowMeta matches the rows.
        String[] fieldNames = rowMeta.getFieldNames();
        int count = 0;
        for (RowX row : rows) {
            StringBuilder rowStr = new StringBuilder();
            for (int i = 0; i < fieldNames.length; i++) {
                if (i > 0) {
                    rowStr.append(',');
                }
                rowStr.append(fieldNames[i]).append('=').append(row.get(i));
            }
            // Logs one info line per row, so large groups produce many lines.
            logger.info(logDesc + ":" + rowStr);
            collector.collect(row);
            count++;
        }
        // The count covers one reduce call, that is one group, not the whole data set.
        logger.info(logDesc + ":rowcount=" + count);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
