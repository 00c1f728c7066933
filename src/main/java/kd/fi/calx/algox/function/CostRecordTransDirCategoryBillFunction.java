/*
 * Reduces each group to the rows whose business bill entry id equals the first one accepted,
 * dropping the rest, and keeps the source row layout for its output.
 */
package kd.fi.calx.algox.function;

import java.util.Iterator;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CostRecordTransDirCategoryBillFunction extends GroupReduceFunction {

    private static final Log logger = LogFactory.getLog(CostRecordTransDirCategoryBillFunction.class);

    private RowMeta srcRowMeta;

    private RowMeta resultRowMeta;

    public CostRecordTransDirCategoryBillFunction(RowMeta srcRowMeta) {
        this.srcRowMeta = srcRowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcRowMeta;
    }


    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Iterator<RowX> it = rows.iterator();
        Long collectedBizBillEntryId = null;
        // 只输出与第一行业务单据分录相同的行
        while (it.hasNext()) {
            RowX row = it.next();
            Long currROwBillEntryId = row.getLong(this.srcRowMeta.getFieldIndex("bizbillentryid"));
            // A null id does not fix the reference, so for ids null, 7, 8, 7 the rows with null, 7
            // and the last 7 are collected, and 8 is dropped.
            if (collectedBizBillEntryId == null
                    || (currROwBillEntryId != null && collectedBizBillEntryId.compareTo(currROwBillEntryId) == 0)) {
                collectedBizBillEntryId = currROwBillEntryId;
                collector.collect(row);
            }
        }
    }
}
