/*
 * Sets the calculated flag on cost record entries in t_cal_calcostrecordentry, with batched JDBC
 * updates. reduce gathers the distinct entry ids of a group, along with their cost accounts and
 * the range of their bizdates. These values fill a sharding hint on t_cal_calcostrecord, which
 * stays set while every batch runs. Each batch commits in its own transaction. The returned row
 * meta is only the input meta, since no rows are collected.
 */
package kd.fi.calx.algox.function;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 已核算的分录只更新核算标志
 * <p>
 * Sets the calculated flag of every entry in the group in batches of the given size. Nothing is
 * emitted; the caller discards the output.
 */
public class CostRecordUpdateCalFlagFunction extends GroupReduceFunction {
    protected static Log log = LogFactory.getLog(CostRecordUpdateCalFlagFunction.class);
    private static final long serialVersionUID = -2893507251336862034L;
    /**
     * The flag comes first and the entry id last, matching the parameter arrays built in reduce.
     */
    private static final String UPDATE_CALFLAG = "update t_cal_calcostrecordentry set fiscalculated = ? where fentryid = ?";
    private RowMeta rowMeta;
    /**
     * The constructor always overwrites this default.
     */
    private int BATCH_SIZE = 1000;

    /**
     * BATCH_SIZE is unboxed and used for Lists.partition, so it must be non-null and positive.
     */
    public CostRecordUpdateCalFlagFunction(RowMeta rowMeta, Integer BATCH_SIZE) {
        this.rowMeta = rowMeta;
        // The Integer is unboxed here.
        this.BATCH_SIZE = BATCH_SIZE;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int entryIdIdx = rowMeta.getFieldIndex("entryid");
        int costAccountIdx = rowMeta.getFieldIndex("costaccount");
        int bizDateIdx = rowMeta.getFieldIndex("bizdate");
        Iterator<RowX> it = rows.iterator();
        List<Object[]> recordUpdate_list = new ArrayList<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        Set<Long> costAccountIDs = new HashSet<>(4);
        Date stDate = null;
        Date edDate = null;
        while (it.hasNext()) {
            RowX row = it.next();
            Long entryid = row.getLong(entryIdIdx);
            // An entry can come once per calculation range or sub-element; it is updated once.
            if (entryid == null || !entryIds.add(entryid)) {
                continue;
            }
            // The cost accounts of all kept entries form the in_range condition on fcostaccountid.
            costAccountIDs.add(row.getLong(costAccountIdx));
            Date bizDate = row.getDate(bizDateIdx);
            // The smallest and largest bizdate of the group bound fbookdate in the sharding hint.
            if (bizDate != null) {
                // For bizdates d3, d1 and d7, stDate ends as d1 and edDate as d7; null bizdates
                // are ignored.
                if (stDate == null || stDate.after(bizDate)) {
                    stDate = bizDate;
                }
                if (edDate == null || edDate.before(bizDate)) {
                    edDate = bizDate;
                }
            }
            // The flag is passed as the string "1" and fills the first placeholder.
            recordUpdate_list.add(new Object[]{"1", entryid});
        }
        // With no ids there is nothing to update, so no hint context or transaction is opened.
        if (recordUpdate_list.isEmpty()) {
            return;
        }
        DBRoute route = new DBRoute("cal");
        List<ShardingHintContext.ShardingHintCondition> conditions = new ArrayList<>(3);
        conditions.add(new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountIDs));
        // The date bounds are added only if at least one bizdate was found; stDate and edDate are
        // always set together.
        if (stDate != null) {
            conditions.add(new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, stDate));
            conditions.add(new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, edDate));
        }
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                conditions.toArray(new ShardingHintContext.ShardingHintCondition[0]))) {
            // The hint conditions apply only after set(), and the try-with-resources closes the
            // context once every batch has run.
            ctx.set();
            // Each batch runs in its own new transaction, and a failure stops the remaining
            // batches.
            Lists.partition(recordUpdate_list, this.BATCH_SIZE).forEach(recordBatch -> {
                Long startTime = System.currentTimeMillis();
                // requiresNew commits each batch separately, so batches that finished before a
                // failure stay committed.
                try (TXHandle handler = TX.requiresNew()) {
                    try {
                        DB.executeBatch(route, UPDATE_CALFLAG, recordBatch);
                    } catch (Throwable e) {
                        // The batch is marked for rollback before the handle closes; the
                        // KDBizException carries only the cause's message, and the full error is
                        // logged.
                        handler.markRollback();
                        log.error("CostRecordUpdateCalFlagFunction->recordUpdate_list erro", e);
                        throw new KDBizException(e.getMessage());
                    }
                }
                Long endTime = System.currentTimeMillis();
                // Integer division truncates, so 1999 ms is logged as 1 second.
                log.info("#################CostRecordUpdateCalFlagFunction—>更新COSTRECORDEntry分录："
                        + recordBatch.size() + "条,耗时" + (endTime - startTime) / 1000 + "秒");
            });
        }
    }
}
